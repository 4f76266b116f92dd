package com.priterex.essentialkit.mediaservices;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.priterex.essentialkit.utilities.ApplicationUtil;
import com.priterex.essentialkit.utilities.FileUtil;
import com.priterex.essentialkit.utilities.IntentUtil;
import com.priterex.essentialkit.utilities.Logger;
import com.priterex.essentialkit.utilities.PermissionStatus;
import com.priterex.essentialkit.utilities.PermissionUtil;
import com.priterex.essentialkit.utilities.StringUtil;
import com.priterex.essentialkit.utilities.common.Asset;
import com.priterex.essentialkit.utilities.common.BytesWrapper;
import com.priterex.essentialkit.utilities.common.ConnectorFragment;
import com.priterex.essentialkit.utilities.common.annotations.RunOnUiThread;
import com.priterex.essentialkit.utilities.common.interfaces.IFeature;
import com.priterex.essentialkit.utilities.common.interfaces.IFragmentResultListener;
import com.priterex.essentialkit.utilities.defines.CommonDefines;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Provides simple interface for media services eg., camera and gallery
 */
public class MediaServices implements IFeature {

    /**
     * Longest side in pixels that picked and captured images are scaled down to before being
     * handed out.
     */
    private final int MAX_IMAGE_SIZE = 1024;
    private Activity context;

    public MediaServices(Activity activity) {
        this.context = activity;
    }

    @Override
    public String getFeatureName() {
        return "Media Gallery";
    }

    /**
     * Returns whether app has camera permission or not.
     * @return Camera access status.
     */
    public CameraAccessStatus getCameraAccessStatus() {
        // Anything PermissionUtil reports other than Authorized or Denied becomes NotDetermined.
        return convertPermissionStatusToCameraAccessStatus(PermissionUtil.getPermissionStatus(context, Manifest.permission.CAMERA));
    }

    /**
     * Returns whether app has read external storage permission or not. A user can allow/deny/(dont ask again) or not determined about this permission.
     * @return Gallery read access status.
     */
    public GalleryAccessStatus getGalleryReadAccessStatus() {
        // The permission checked depends on the Android version; see getGalleryReadPermission.
        return convertPermissionStatusToGalleryAccessStatus(PermissionUtil.getPermissionStatus(context, getGalleryReadPermission()));
    }

    /**
     * Returns whether app has write external storage permission or not. A user can allow/deny/(dont ask again) or not determined about this permission.
     * @return Gallery write access status.
     */
    public GalleryAccessStatus getGalleryWriteAccessStatus() {
        // On Android 10 and above the write permission is null, so the result depends on how
        // PermissionUtil treats a null permission.
        return convertPermissionStatusToGalleryAccessStatus(PermissionUtil.getPermissionStatus(context, getGalleryWritePermission()));
    }

    /**
     * Returns whether app has both read and write external storage permission or not. A user can allow/deny/(dont ask again) or not determined about this permission.
     * @return Gallery read/write access status.
     */
    public GalleryAccessStatus getGalleryReadWriteAccessStatus() {
        GalleryAccessStatus readAccess = getGalleryReadAccessStatus();
        GalleryAccessStatus writeAccess = getGalleryWriteAccessStatus();

        // Both must be Authorized; a single Denied wins over NotDetermined, so one denial reports
        // Denied even if the other was never asked.
        if(readAccess == GalleryAccessStatus.Authorized && writeAccess == GalleryAccessStatus.Authorized) {
            return GalleryAccessStatus.Authorized;
        } else if(readAccess == GalleryAccessStatus.Denied || writeAccess == GalleryAccessStatus.Denied){
            return GalleryAccessStatus.Denied;
        } else
            return GalleryAccessStatus.NotDetermined;
    }

    /**
     * Request permission to capture an image from camera.
     * @param permissionDescription Permission description.
     * @param cameraAccessListener Camera access result callback.
     */
    @RunOnUiThread
    public void requestCameraAccess(String permissionDescription, IMediaServices.IRequestCameraAccessListener cameraAccessListener){
        // The listener is wrapped so the generic grant/deny result is reported as a
        // CameraAccessStatus.
        PermissionUtil.requestPermission(context, Manifest.permission.CAMERA, permissionDescription, new CameraAccessCallback(cameraAccessListener));
    }

    /**
     * Request permission to read image from gallery.
     * @param permissionDescription Permission description.
     * @param galleryAccessListener Gallery read access result callback.
     */
    @RunOnUiThread
    public void requestGalleryReadAccess(String permissionDescription, IMediaServices.IRequestGalleryAccessListener galleryAccessListener) {
        PermissionUtil.requestPermission(context, getGalleryReadPermission(), permissionDescription, new GalleryReadAccessCallback(galleryAccessListener));
    }

    /**
     * Request permission for gallery read/write
     * @param permissionDescription permission description
     * @param galleryAccessListener gallery permission result callback.
     */
    public void requestGalleryReadWriteAccess(String permissionDescription, IMediaServices.IRequestGalleryAccessListener galleryAccessListener) {
        // Read is added before write; on Android 10 and above the write entry is null and still
        // goes into the list.
        ArrayList<String> permissionCollection = new ArrayList<>();
        permissionCollection.add(getGalleryReadPermission());
        permissionCollection.add(getGalleryWritePermission());
        PermissionUtil.requestPermissions(context, permissionCollection, permissionDescription, new GalleryReadWriteAccessCallback(galleryAccessListener));
    }


    /**
     * Initiate an intent to open gallery for selecting an image. Caller must have read permission for accessing gallery.
     * @param mimeType         image mime type
     * @param chooserTitle      image picker title
     * @param resultListener    image picker result callback
     */
    @RunOnUiThread
    public void pickAssetFromGallery(String mimeType, final String chooserTitle, final IMediaServices.IMediaAssetSelectionListener resultListener) {
        Intent intent = IntentUtil.getGalleryIntent(mimeType);
        int activityCount = context.getPackageManager().queryIntentActivities(intent, 0).size();
        // A chooser is shown when there are several handlers, and also when there are none, so the
        // user sees the system's empty chooser instead of a crash.
        if (activityCount > 1 || activityCount == 0)
            intent = Intent.createChooser(intent,chooserTitle);

        // start fragment to get results
        if (intent != null) {
            ConnectorFragment.launchIntent(intent, context, new IFragmentResultListener() {
                @Override
                public void onResult(int result, Intent data, boolean status) {
                    // Both the activity result and the fragment status must succeed before data is
                    // read.
                    if (result == Activity.RESULT_OK && status) {
                        Uri imageUri = data.getData();
                        Logger.debug("Image uri : " + imageUri);
                        // The current time in milliseconds is the file name, so each pick gets a
                        // new file and earlier picks are not overwritten.
                        File imageFileDestination = FileUtil.getLocalFile(context, CommonDefines.SHARING_DIR, System.currentTimeMillis() + "");
                        // The picked image is copied into app storage while being limited to
                        // MAX_IMAGE_SIZE, so callers never hold the source uri.
                        FileUtil.limitImageToMaxResolution(context, MAX_IMAGE_SIZE, imageUri, imageFileDestination);
                        Uri localFileUri = Uri.fromFile(imageFileDestination);
                        Asset asset = new Asset.Builder(context).withUri(localFileUri).build();
                        if (resultListener != null) {
                            resultListener.onSuccess(asset);
                        }
                    } else {
                        // handle failure case
                        if (resultListener != null) {
                            resultListener.onFailure("Failed getting image from gallery!");
                        }
                    }
                }
            });
        } else if (resultListener != null) {
            resultListener.onFailure("Failed getting image from gallery!");
        }
    }

    /**
     * Uses intent to open camera for clicking an image. Caller must have camera permission.
     * @param directory              unused
     * @param resultListener         image capture result callback
     */
    @RunOnUiThread
    public void captureImageFromCamera(final String directory, final IMediaServices.IMediaAssetSelectionListener resultListener) {
        // get sharable file uri
        final Uri imageUri = FileUtil.createLocalCacheFileUri(context, null, 0, CommonDefines.SHARING_DIR, "camera_capture_image");

        // get image capture intent
        final Intent intent = IntentUtil.getCameraIntent(context, imageUri);

        // start fragment to get results
        if (intent != null) {
            // The camera writes to imageUri, which points at the same fixed-name file read back
            // below, so each capture replaces the last.
            ConnectorFragment.launchIntent(intent, context, new IFragmentResultListener() {
                @Override
                public void onResult(int result, Intent data, boolean status) {
                    File imageFileDestination = FileUtil.getLocalFile(context, CommonDefines.SHARING_DIR, "camera_capture_image");
                    // Some camera apps report RESULT_OK without writing a file, so the file's
                    // existence is checked too.
                    if (result == Activity.RESULT_OK && status && imageFileDestination.exists()) {
                        // The capture is resized in place; source uri and destination are the same
                        // file.
                        FileUtil.limitImageToMaxResolution(context, MAX_IMAGE_SIZE, imageUri, imageFileDestination);
                        Logger.debug("onResult(imageUri) : " + imageUri + " Result : " + result + " Data : " + data);
                        Logger.debug("onResult(imageFileDestination) : " + imageFileDestination);
                        // The shareable uri the camera wrote to is returned, not a file uri as in
                        // pickAssetFromGallery.
                        Asset asset = new Asset.Builder(context).withUri(imageUri).build();
                        if (resultListener != null) {
                            resultListener.onSuccess(asset);
                        }
                    } else {
                        // handle failure case
                        if (resultListener != null) {
                            resultListener.onFailure("Failed capturing image from camera");
                        }
                    }
                }
            });
        } else if (resultListener != null) {
            resultListener.onFailure("Failed capturing image from camera");
        }

    }

    /**
     * Saves given byte array content as an image to gallery. Caller must have write permission to save to gallery.
     * @param albumName         album name for image
     * @param byteArrayWrapper  byte array wrapper containing bytes of an image
     * @param resultListener    save result callback
     */
    @RunOnUiThread
    public void saveAssetToGallery(final String albumName, BytesWrapper byteArrayWrapper, IMediaServices.ISaveAssetToGalleryListener resultListener) {

        // Used both for the file name and, divided by 1000, for the MediaStore second-based dates;
        // for example 1700000000123 gives 1700000000.
        final long dateTaken = System.currentTimeMillis();
        File albumDirectory = null;

        int sdkVersion = Build.VERSION.SDK_INT;
        // From Android 10 the image is first written to app-specific storage, then copied into
        // MediaStore below.
        if (sdkVersion >= Build.VERSION_CODES.Q) {
            albumDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        }else{
            albumDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        }
        String albumDirPath = albumDirectory.getPath();

        // getting cached directory path
        String cacheDirPath = null;
        if(!StringUtil.isNullOrEmpty(albumName)) {
            // An empty or null album name saves straight into the base directory with no
            // subfolder.
            File saveDirectory = new File(albumDirPath + "/" + albumName + "/");
            cacheDirPath = saveDirectory.getPath()+ "/";
        }else{
            cacheDirPath = albumDirPath + "/";
        }

        byte[] byteArray = byteArrayWrapper.getBytes();

        // save cache file
        String cacheFilePath = FileUtil.getSavedFile(byteArray, byteArray.length, new File(cacheDirPath), dateTaken+".png", false);

        if(cacheFilePath != null) {
            // content retriever
            if(sdkVersion >= Build.VERSION_CODES.Q) {
                // building file details
                String fileName = dateTaken+".png";
                // On Android 10 and above the gallery entry goes under Pictures/<app name>/ and
                // albumName affects only the cached copy.
                String relativeLocation = Environment.DIRECTORY_PICTURES + "/" + ApplicationUtil.getApplicationName(context) + "/";

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, fileName);
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                // Marks the entry pending so other apps do not see a half-written image; after a
                // successful copy the finally block clears it.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                values.put(MediaStore.Images.Media.RELATIVE_PATH, relativeLocation);
                values.put(MediaStore.Images.Media.DATE_ADDED, dateTaken/1000);
                values.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken/1000);

                ContentResolver resolver = context.getContentResolver();
                Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                Uri targetAssetUri = resolver.insert(collection, values);
                Logger.debug("Gallery Uri : " + targetAssetUri);
                Logger.debug("Target Asset Uri : " + targetAssetUri);

                File cachedFile = new File(cacheFilePath);

                try (InputStream in = new FileInputStream(cachedFile);
                     ParcelFileDescriptor pfd = resolver.openFileDescriptor(targetAssetUri, "w");
                     OutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {

                    int readBytes = 0;
                    byte[] bytes = new byte[2048];
                    // Copies in 2048-byte chunks until the stream is exhausted.
                    while ((readBytes = in.read(bytes)) > 0) {
                        out.write(bytes, 0, readBytes);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // The finally block still runs after this return; the unfinished entry is
                    // deleted first, so it has nothing to publish.
                    if (targetAssetUri != null) {
                        resolver.delete(targetAssetUri, null, null);
                        targetAssetUri = null;
                    }
                    resultListener.onFailure("Failed inserting image to gallery!");
                    return;
                } finally{
                    if (targetAssetUri != null) {
                        // complete - remove processing
                        values.clear();
                        // Clearing first means only IS_PENDING is updated and the other columns stay
                        // as inserted.
                        values.put(MediaStore.Images.Media.IS_PENDING, 0);
                        resolver.update(targetAssetUri, values, null, null);
                        MediaScannerConnection.scanFile(context, new String[]{targetAssetUri.toString()}, null, null);
                    }
                }
            } else {
                Uri localFileUri = Uri.fromFile(new File(cacheFilePath));
                // scan image to update gallery
                Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScannerIntent.setData(localFileUri);
                context.sendBroadcast(mediaScannerIntent);
            }

            // Reached only when the cached file was written and, on Android 10 and above, the copy
            // did not throw.
            resultListener.onSuccess();
        }else{
            resultListener.onFailure("Failed creating image from byte array");
        }

    }


    /**
     * Check for Android version and get corresponding read permissions
     * @return Read permission.
     */
    private String getGalleryReadPermission() {
       // Android 13 replaced the broad storage read permission with a per-media-type one for
       // images.
       if(VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) {
           return Manifest.permission.READ_MEDIA_IMAGES;
       }else{
           return Manifest.permission.READ_EXTERNAL_STORAGE;
       }
    }

    /**
     * Check for Android version and get corresponding write permissions
     * @return Write permission, or null when none is needed.
     */
    private String getGalleryWritePermission() {
        // From Android 10 no write permission is needed to add images through MediaStore, so null
        // is returned.
        if(VERSION.SDK_INT < VERSION_CODES.Q) {
            return Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        return null;
    }

    /**
     * Conversion of permission status to camera access permission
     * @param status Generalised status of native permission.
     * @return Camera access status.
     */
    private CameraAccessStatus convertPermissionStatusToCameraAccessStatus(PermissionStatus status) {
        if(status == PermissionStatus.Authorized) {
            return CameraAccessStatus.Authorized;
        }else if(status == PermissionStatus.Denied) {
            return CameraAccessStatus.Denied;
        }
        return CameraAccessStatus.NotDetermined;
    }

    /**
     * Conversion of permission status to gallery access permission
     * @param status Generalised status of native permission.
     * @return Gallery access status.
     */
    private GalleryAccessStatus convertPermissionStatusToGalleryAccessStatus(PermissionStatus status) {
        if(status == PermissionStatus.Authorized) {
            return GalleryAccessStatus.Authorized;
        }else if(status == PermissionStatus.Denied) {
            return GalleryAccessStatus.Denied;
        }
        return GalleryAccessStatus.NotDetermined;
    }
}
