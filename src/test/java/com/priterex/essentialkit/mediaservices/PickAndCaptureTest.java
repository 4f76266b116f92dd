/*
 * Robolectric tests of MediaServices picking an image through a chooser and capturing one with the
 * camera. Each is answered by feeding an activity result to the host UnityPlayerActivity. The
 * tests expect the returned Asset scaled so its longer side is 1024, with the source format kept,
 * and one copy left in the cache sharing folder. They expect an onFailure message for cancels, a
 * missing camera, and a camera result with nothing written.
 */
package com.priterex.essentialkit.mediaservices;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.priterex.essentialkit.utilities.common.Asset;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PickAndCaptureTest {
    private Activity activity;
    private MediaServices mediaServices;
    private final List<Asset> assets = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();
    /**
     * Successes and failures go into separate lists, so a test can check that only one of them was
     * used.
     */
    private final IMediaServices.IMediaAssetSelectionListener listener = new IMediaServices.IMediaAssetSelectionListener() {
        @Override
        public void onSuccess(Asset data) {
            assets.add(data);
        }

        @Override
        public void onFailure(String error) {
            failures.add(error);
        }
    };

    @Before
    public void startHost() throws ReflectiveOperationException {
        // Each test gets its own cache directory, but FileProvider keeps the roots it read first.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is static, hence get(null). setAccessible lets the test reach it despite its
        // access level.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();

        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        mediaServices = new MediaServices(activity);
    }

    private Intent startedIntent() {
        // Idling runs the queued fragment transaction, so the intent started in the fragment's
        // onCreate is recorded before it is read.
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void answer(Intent request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request, resultCode, data);
        shadowOf(getMainLooper()).idle();
    }

    public static void writeImage(OutputStream out, int width, int height, Bitmap.CompressFormat format) throws IOException {
        // try (out) closes the caller's stream even when compress throws, so no call leaves a
        // stream open.
        try (out) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        }
    }

    private static void assertImage(Asset asset, int width, int height, String mimeType) {
        byte[] bytes = asset.getData().getBytes();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
        assertEquals(mimeType, asset.getMimeType());
    }

    @Test
    public void pickedImageIsCopiedToTheSharingFolderScaledTo1024() throws IOException {
        File picked = new File(activity.getFilesDir(), "picked.png");
        writeImage(new FileOutputStream(picked), 2000, 1000, Bitmap.CompressFormat.PNG);

        mediaServices.pickAssetFromGallery("image/*", "Choose a photo", listener);
        Intent chooser = startedIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Choose a photo", chooser.getStringExtra(Intent.EXTRA_TITLE));
        answer(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        assertEquals(1, assets.size());
        // 2000×1000 scaled by 1024/2000 gives 1024×512, keeping the 2:1 ratio; the PNG source
        // stays image/png.
        assertImage(assets.get(0), 1024, 512, "image/png");
        // Exactly one file is in the sharing folder: the picked image is copied once and no other
        // file stays behind.
        assertEquals(1, new File(activity.getCacheDir(), "sharing").list().length);
    }

    @Test
    public void capturedPhotoIsReturnedScaledTo1024() throws IOException {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);

        mediaServices.captureImageFromCamera("Take a photo", listener);
        Intent camera = startedIntent();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The camera is handed a FileProvider content uri, not a file uri, so it writes through
        // the granted uri permission.
        assertTrue(output.toString().startsWith("content://dk.appmaker.numfeud13.fileprovider/"));
        // The test plays the camera app: it writes a 3000×1500 JPEG through the content uri before
        // sending the result.
        writeImage(activity.getContentResolver().openOutputStream(output), 3000, 1500, Bitmap.CompressFormat.JPEG);
        answer(camera, Activity.RESULT_OK, null);

        assertEquals(1, assets.size());
        // 3000×1500 scaled by 1024/3000 gives 1024×512, and the JPEG source stays image/jpeg.
        assertImage(assets.get(0), 1024, 512, "image/jpeg");
    }

    @Test
    public void backingOutNothingWrittenOrNoCameraFail() {
        mediaServices.pickAssetFromGallery("image/*", "Choose a photo", listener);
        // A cancelled chooser is the first failure and carries the gallery message.
        answer(startedIntent(), Activity.RESULT_CANCELED, null);

        mediaServices.captureImageFromCamera("Take a photo", listener);
        // With no camera feature reported, no capture activity starts at all, yet a failure is
        // still expected.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        mediaServices.captureImageFromCamera("Take a photo", listener);
        // RESULT_OK with nothing written to the output uri is expected to fail just like a cancel.
        answer(startedIntent(), Activity.RESULT_OK, null);
        mediaServices.captureImageFromCamera("Take a photo", listener);
        answer(startedIntent(), Activity.RESULT_CANCELED, null);

        assertTrue(assets.isEmpty());
        // Four failures, in order: the gallery cancel, then three camera cases (no camera, empty
        // result, cancel), all sharing the camera message.
        assertEquals(List.of("Failed getting image from gallery!", "Failed capturing image from camera",
                "Failed capturing image from camera", "Failed capturing image from camera"), failures);
    }
}
