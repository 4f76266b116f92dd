/*
 * Wraps Android runtime permissions, gallery picking, camera capture and gallery saving behind
 * listener callbacks. Permission requests go through PermissionUtil, and the answers are turned
 * into GalleryAccessStatus or CameraAccessStatus. Picker and camera intents are launched through
 * ConnectorFragment, whose result callback resizes the image and wraps it in an Asset. Saving
 * writes the bytes as a PNG file, then publishes it either through a MediaStore insert on Android
 * Q and later or through a media scanner broadcast on older versions. Every operation uses the
 * single Activity passed to the constructor.
 */
package com.priterex.android.essentialkit.features.mediaservices;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.priterex.essentialkit.mediaservices.CameraAccessStatus;
import com.priterex.essentialkit.mediaservices.GalleryAccessStatus;
import com.priterex.essentialkit.mediaservices.IMediaServices;
import com.priterex.essentialkit.utilities.common.Asset;
import com.priterex.essentialkit.utilities.common.BytesWrapper;
import com.priterex.essentialkit.utilities.common.ConnectorFragment;
import com.priterex.essentialkit.utilities.common.annotations.RunOnUiThread;
import com.priterex.essentialkit.utilities.common.interfaces.IFeature;
import com.priterex.essentialkit.utilities.common.interfaces.IFragmentResultListener;
import com.priterex.essentialkit.utilities.defines.CommonDefines;
import com.priterex.essentialkit.utilities.helpers.interfaces.IPermissionRequestCallback;
import com.priterex.essentialkit.utilities.ApplicationUtil;
import com.priterex.essentialkit.utilities.FileUtil;
import com.priterex.essentialkit.utilities.IntentUtil;
import com.priterex.essentialkit.utilities.Logger;
import com.priterex.essentialkit.utilities.PermissionStatus;
import com.priterex.essentialkit.utilities.PermissionUtil;
import com.priterex.essentialkit.utilities.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MediaServices implements IFeature
{
    private Activity context;
    /**
     * The size limit passed to FileUtil.limitImageToMaxResolution for both gallery picks and
     * camera captures.
     */
    private final int MAX_IMAGE_SIZE = 1024;

    public MediaServices(Activity context)
    {
        this.context = context;
    }

    @RunOnUiThread
    public void requestGalleryReadAccess(String reason,final IMediaServices.IRequestGalleryAccessListener listener)
    {
        // The listener only learns grant or deny. NotDetermined is never passed to it by this
        // request.
        PermissionUtil.requestPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE, reason, new IPermissionRequestCallback()
        {
            @Override
            public void onPermissionGrant() {
                listener.onComplete(GalleryAccessStatus.Authorized);
            }

            @Override
            public void onPermissionDeny() {
                listener.onComplete(GalleryAccessStatus.Denied);
            }
        });
    }

    public GalleryAccessStatus getGalleryReadAccessStatus()
    {
        return convertPermissionStatusToGalleryAccessStatus(PermissionUtil.getPermissionStatus(context, Manifest.permission.READ_EXTERNAL_STORAGE));
    }

    /**
     * Combines both permissions: Authorized only when both are granted, Denied when either is
     * denied, otherwise NotDetermined. For example, read Authorized with write Denied gives
     * Denied, while read NotDetermined with write Authorized gives NotDetermined.
     */
    public GalleryAccessStatus getGalleryReadWriteAccessStatus()
    {
        boolean readAccess = getGalleryReadAccessStatus() == GalleryAccessStatus.Authorized;
        boolean writeAccess = getGalleryWriteAccessStatus() == GalleryAccessStatus.Authorized;
        if (readAccess && writeAccess){
            return GalleryAccessStatus.Authorized;
        }
        else if (!readAccess && getGalleryReadAccessStatus() == GalleryAccessStatus.Denied ||
                !writeAccess && getGalleryWriteAccessStatus() == GalleryAccessStatus.Denied){
            return GalleryAccessStatus.Denied;
        }
        return GalleryAccessStatus.NotDetermined;
    }

    public void requestGalleryReadWriteAccess(String reason, final IMediaServices.IRequestGalleryAccessListener listener)
    {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both permissions go in one request, and the callback reports a single grant or deny for
        // the pair.
        PermissionUtil.requestPermissions(context, permissions, reason, new IPermissionRequestCallback()
        {
            @Override
            public void onPermissionGrant() {
                listener.onComplete(GalleryAccessStatus.Authorized);
            }

            @Override
            public void onPermissionDeny() {
                listener.onComplete(GalleryAccessStatus.Denied);
            }
        });
    }

    public GalleryAccessStatus getGalleryWriteAccessStatus()
    {
        return convertPermissionStatusToGalleryAccessStatus(PermissionUtil.getPermissionStatus(context, Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }


    @RunOnUiThread
    public void requestCameraAccess(String reason, final IMediaServices.IRequestCameraAccessListener listener)
    {
        PermissionUtil.requestPermission(context, Manifest.permission.CAMERA, reason, new IPermissionRequestCallback()
        {
            @Override
            public void onPermissionGrant() {
                listener.onComplete(CameraAccessStatus.Authorized);
            }

            @Override
            public void onPermissionDeny() {
                listener.onComplete(CameraAccessStatus.Denied);
            }
        });
    }

    public CameraAccessStatus getCameraAccessStatus()
    {
        return convertPermissionStatusToCameraAccessStatus(PermissionUtil.getPermissionStatus(context, Manifest.permission.CAMERA));
    }

    @RunOnUiThread
    public void pickAssetFromGallery(String mimeTypeFilter, String title, final IMediaServices.IMediaAssetSelectionListener listener)
    {
        // build the gallery picker Intent
        Intent photoPickerIntent = IntentUtil.getGalleryIntent(mimeTypeFilter);

        //check whether activity present or not in a package manager
        int activityCount =  context.getPackageManager().queryIntentActivities(photoPickerIntent,0).size();
        // With exactly one matching app the picker opens directly. With none or several, it is
        // wrapped in a chooser that shows the given title.
        if (activityCount > 1 || activityCount == 0) {
            photoPickerIntent = Intent.createChooser(photoPickerIntent, title);
        }

        if (photoPickerIntent != null) {
            ConnectorFragment.launchIntent(photoPickerIntent,context,new IFragmentResultListener()
            {
                @Override
                public void onResult(int resultCode, Intent data, boolean intentLaunchedSuccessfully)
                {
                    // Failure is reported both when the user cancels and when ConnectorFragment
                    // could not launch the intent.
                    if (resultCode == Activity.RESULT_OK && intentLaunchedSuccessfully)
                    {
                        Uri selectedImageURI = data.getData();
                        Logger.debug("Image uri : "+selectedImageURI);
                        // The current time in milliseconds names the copy, so each pick gets its
                        // own file in the sharing directory.
                        File imageFileDestination = FileUtil.getLocalFile(context, CommonDefines.SHARING_DIR, String.valueOf(System.currentTimeMillis()));
                        // The picked image is written, resized to the limit, into the local file.
                        // The Asset points to that copy, not to the source URI.
                        FileUtil.limitImageToMaxResolution(context, MAX_IMAGE_SIZE, selectedImageURI, imageFileDestination);
                        Asset assetDetails =  new Asset.Builder(context).withUri(Uri.fromFile(imageFileDestination)).build();
                        if(listener != null)
                            listener.onSuccess(assetDetails);
                    }
                    else
                    {
                        if(listener != null)
                            listener.onFailure("Failed getting image from gallery!");
                    }
                }
            });
        }else {
            if(listener != null)
                listener.onFailure("Failed getting image from gallery!");
        }
    }

    @RunOnUiThread
    public void captureImageFromCamera(String title, final IMediaServices.IMediaAssetSelectionListener listener)
    {
        // The output URI is created before launch, using the same directory and fixed name that
        // the result callback looks up at 298.
        final Uri imageUri = FileUtil.createLocalCacheFileUri(context, null, 0, CommonDefines.SHARING_DIR, "camera_capture_image");
        Intent cameraIntent = IntentUtil.getCameraIntent(context, imageUri);

        if (cameraIntent != null)
        {
            ConnectorFragment.launchIntent(cameraIntent, context, new IFragmentResultListener() {
                @Override
                public void onResult(int resultCode, Intent data, boolean intentLaunchedSuccessfully)
                {
                    File imageFileDestination = FileUtil.getLocalFile(context, CommonDefines.SHARING_DIR, "camera_capture_image");
                    // Success needs RESULT_OK, a successful launch and an existing file at the
                    // expected path. A camera app that returns OK without writing the file still
                    // ends in onFailure.
                    if (resultCode == Activity.RESULT_OK && intentLaunchedSuccessfully && imageFileDestination.exists())
                    {
                        // The capture is resized in place. The Asset then uses the original
                        // content URI rather than a file URI.
                        FileUtil.limitImageToMaxResolution(context, MAX_IMAGE_SIZE, imageUri, imageFileDestination);
                        Logger.debug("onResult(imageUri) : "+imageUri+" Result : "+resultCode+" Data : "+data);
                        Logger.debug("onResult(imageFileDestination) : "+imageFileDestination);

                        Asset assetDetails = new Asset.Builder(context).withUri(imageUri).build();
                        if(listener != null)
                            listener.onSuccess(assetDetails);
                    }
                    else
                    {
                        if(listener != null)
                            listener.onFailure("Failed capturing image from camera");
                    }
                }
            });
        } else {
            if(listener != null)
                listener.onFailure("Failed capturing image from camera");
        }
    }

    @RunOnUiThread
    public void saveAssetToGallery(String albumName, BytesWrapper imageData, final IMediaServices.ISaveAssetToGalleryListener listener)
    {
        String finalLocation = null;
        // On Q and later the PNG is first written to the app's own documents folder and later
        // copied into MediaStore. Older versions write straight into the public Pictures folder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            finalLocation = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getPath();
        }else{
            finalLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        }

        // Append folder name if one is given
        if(!StringUtil.isNullOrEmpty(albumName)){
            // For example, albumName "Trips" gives ".../Pictures/Trips/", while a null or empty
            // name gives ".../Pictures/".
            finalLocation += "/"+albumName+"/";
        }else{
            finalLocation += "/";
        }

        // Write the bytes to a file in the chosen folder
		byte[] data = imageData.getBytes();
        // The file is named after the current time with a .png extension. A null path means the
        // write failed, and the listener gets onFailure.
        String filePath = FileUtil.getSavedFile(data,data.length,new File(finalLocation),System.currentTimeMillis() + ".png",false);
        if(filePath != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                // Get file from document folder then save it to gallery
                String name = System.currentTimeMillis() + ".png";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, name);
                values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                // IS_PENDING 1 hides the entry from other apps until the copy finishes; after a
                // successful copy the finally block clears it.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String appName = ApplicationUtil.getApplicationName(context);
                    // Puts the gallery entry under Pictures/ followed by the application's name,
                    // not under albumName.
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + appName);
                }

                ContentResolver resolver = context.getContentResolver();
                Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                // MediaStore allocates the new image entry here. The bytes are streamed into it
                // through a writable file descriptor below.
                Uri uriSavedImage = resolver.insert(collection, values);

                // Copying
                File file = new File(filePath);
                // try-with-resources closes all three streams before the catch or finally block
                // runs, so the pending flag is cleared only after the data is flushed and closed.
                try (InputStream inputStream = new FileInputStream(file);
                     ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uriSavedImage, "w");
                     FileOutputStream outputStream = new FileOutputStream(pfd.getFileDescriptor())) {
                    byte[] buf = new byte[2048];
                    int len;
                    // Copies in 2048-byte chunks until read reports end of stream.
                    while ((len = inputStream.read(buf)) > 0) {
                        outputStream.write(buf, 0, len);
                    }
                }catch (Exception e){
                    // On a copy error the inserted entry is removed. The finally block then sees
                    // null and skips the update, and the early return means onSuccess is never
                    // called.
                    e.printStackTrace();
                    // An unfinished entry is deleted, so the finally block has nothing to publish.
                    if (uriSavedImage != null) {
                        resolver.delete(uriSavedImage, null, null);
                        uriSavedImage = null;
                    }
                    listener.onFailure("Failed inserting image to gallery!");
                    return;
                }finally {
                    if (uriSavedImage != null) {
                        values.clear();
                        values.put(MediaStore.Images.Media.IS_PENDING, 0);
                        // Clearing IS_PENDING makes the finished image visible to other apps.
                        context.getContentResolver().update(uriSavedImage, values, null, null);
                    }
                }
            }else{
                final Uri fileUri = Uri.fromFile(new File(filePath));
                // Before Q, the broadcast asks the media scanner to index the new file so it
                // appears in the gallery.
                final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(fileUri);
                context.sendBroadcast(intent);
            }
			// Reached after either branch. On Q it only runs when the copy did not throw.
			listener.onSuccess();
        }
        else
        {
                listener.onFailure("Failed creating image from byte array");
        }
    }

    @Override
    public String getFeatureName() {
        return "Media Gallery";
    }


    /* Private methods */
    private GalleryAccessStatus convertPermissionStatusToGalleryAccessStatus(PermissionStatus permissionStatus)
    {
        // Any PermissionUtil status other than Authorized or Denied maps to NotDetermined.
        if(permissionStatus == PermissionStatus.Authorized)
            return GalleryAccessStatus.Authorized;
        else if(permissionStatus == PermissionStatus.Denied)
            return GalleryAccessStatus.Denied;
        else
            return GalleryAccessStatus.NotDetermined;
    }

    private CameraAccessStatus convertPermissionStatusToCameraAccessStatus(PermissionStatus permissionStatus)
    {
        // Follows the same mapping as the gallery conversion, but for the camera status type.
        if(permissionStatus == PermissionStatus.Authorized)
            return CameraAccessStatus.Authorized;
        else if(permissionStatus == PermissionStatus.Denied)
            return CameraAccessStatus.Denied;
        else
            return CameraAccessStatus.NotDetermined;
    }
}
