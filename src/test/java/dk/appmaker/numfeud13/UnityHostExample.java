/*
 * Drives the media and deep-link services through one Robolectric test the way a Unity host would,
 * printing each callback's result instead of asserting. The test builds the manifest's launcher
 * activity, opens links through the redirect activity before and after a deep-link listener is
 * registered, asks for camera and gallery access and answers each dialog, then feeds pick and
 * capture results back to the activity. All result delivery goes through the shared activity
 * field, so it must be set before any other step. The gallery save needs the media store provider
 * registered first.
 */
package dk.appmaker.numfeud13;

import static android.os.Looper.getMainLooper;
import static com.priterex.essentialkit.mediaservices.MediaAccessTest.answerPermissionDialog;
import static com.priterex.essentialkit.mediaservices.PickAndCaptureTest.writeImage;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.priterex.android.essentialkit.features.deeplinkservices.DeepLinkRedirectActivity;
import com.priterex.android.essentialkit.features.deeplinkservices.DeepLinkServices;
import com.priterex.essentialkit.mediaservices.IMediaServices;
import com.priterex.essentialkit.mediaservices.MediaServices;
import com.priterex.essentialkit.utilities.ApplicationUtil;
import com.priterex.essentialkit.utilities.common.Asset;
import com.priterex.essentialkit.utilities.common.BytesWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import mediastore.MediaStoreProvider;

/**
 * Plays Unity's part once for every job: it starts the app's launcher activity, creates
 * MediaServices and DeepLinkServices as Unity does, calls them with listeners that print what
 * comes back, and plays the user, the gallery and the camera app. Run: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Set once in playUnity; answer and printGalleryEntries read it.
     */
    private Activity activity;

    /**
     * Serves both pick and capture. It decodes the returned bytes only to report their size, so
     * the 2000x1000 PNG prints as 2000x1000 along with its byte count.
     */
    private final IMediaServices.IMediaAssetSelectionListener printAsset = new IMediaServices.IMediaAssetSelectionListener() {
        @Override
        public void onSuccess(Asset data) {
            byte[] bytes = data.getData().getBytes();
            Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            System.out.println("  got " + data.getMimeType() + " " + image.getWidth() + "x" + image.getHeight() + ", " + bytes.length + " bytes");
        }

        @Override
        public void onFailure(String error) {
            System.out.println("  failed: " + error);
        }
    };

    @Test
    public void playUnity() throws IOException {
        Class<?> launcher = ApplicationUtil.getMainLauncherActivity(RuntimeEnvironment.getApplication());
        System.out.println("Launcher: " + launcher.getName());
        // setup drives the activity through create, start and resume, so it can start activities
        // for result and later receive their results.
        activity = Robolectric.buildActivity(launcher.asSubclass(Activity.class)).setup().get();

        System.out.println("Deep link opened before the game listens:");
        // Opened before initialise, to show what happens to a link that arrives while no listener
        // is set.
        openLink("numfeud13://game/join?code=1");
        DeepLinkServices deepLinks = new DeepLinkServices(activity);
        deepLinks.initialise(link -> System.out.println("  game opens " + link));
        System.out.println("Deep link opened while the game listens:");
        openLink("numfeud13://game/join?code=2");

        MediaServices media = new MediaServices(activity);
        System.out.println("Camera access " + media.getCameraAccessStatus() + "; user allows:");
        media.requestCameraAccess("To take your profile photo", status -> System.out.println("  camera " + status));
        // Answered after the request, so that the permission dialog is already pending.
        answerPermissionDialog(activity, true);
        System.out.println("Gallery access " + media.getGalleryReadWriteAccessStatus() + "; user allows:");
        media.requestGalleryReadWriteAccess("To pick a photo", status -> System.out.println("  gallery " + status));
        answerPermissionDialog(activity, true);

        System.out.println("Pick a 2000x1000 PNG from the gallery:");
        File picked = new File(activity.getFilesDir(), "picked.png");
        writeImage(new FileOutputStream(picked), 2000, 1000, Bitmap.CompressFormat.PNG);
        media.pickAssetFromGallery("image/*", "Choose a photo", printAsset);
        // The picked file's URI is the result's data, as a gallery app would return it.
        answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        System.out.println("Capture a 3000x1500 photo:");
        // Makes the package manager report a camera before capture is requested.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        media.captureImageFromCamera("Take a photo", printAsset);
        // Idling lets the capture request start the camera intent. Peek leaves that intent queued,
        // so answer can take it later.
        shadowOf(getMainLooper()).idle();
        Intent camera = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // Acts as the camera app by writing a 3000x1500 JPEG to the URI the intent named. That is
        // why the result below carries no data.
        writeImage(activity.getContentResolver().openOutputStream(output), 3000, 1500, Bitmap.CompressFormat.JPEG);
        answer(Activity.RESULT_OK, null);

        System.out.println("Save a 64x64 PNG to the gallery:");
        // Registered before the save, so that the media authority resolves to MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        writeImage(png, 64, 64, Bitmap.CompressFormat.PNG);
        media.saveAssetToGallery("Scores", new BytesWrapper(png.toByteArray()), new IMediaServices.ISaveAssetToGalleryListener() {
            @Override
            public void onSuccess() {
                printGalleryEntries();
            }

            @Override
            public void onFailure(String error) {
                System.out.println("  failed: " + error);
            }
        });
    }

    /**
     * Sends the view intent to the redirect activity and prints the short class name of the
     * activity it starts next.
     */
    private void openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Activity redirect = Robolectric.buildActivity(DeepLinkRedirectActivity.class, view).setup().get();
        System.out.println("  redirect starts " + shadowOf(redirect).getNextStartedActivity().getComponent().getShortClassName());
    }

    /**
     * Taking the next started-for-result intent consumes it, so answers pair with requests in
     * order. The idle before lets a pending start get queued, and the idle after runs the
     * listener.
     */
    private void answer(int resultCode, Intent data) {
        shadowOf(getMainLooper()).idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Lists every row in the primary external images collection.
     */
    private void printGalleryEntries() {
        String[] columns = {MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.DISPLAY_NAME};
        try (Cursor entry = activity.getContentResolver().query(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), columns, null, null, null)) {
            while (entry.moveToNext()) {
                // Prints the relative path immediately followed by the display name.
                System.out.println("  saved to gallery: " + entry.getString(0) + entry.getString(1));
            }
        }
    }
}
