/*
 * Robolectric tests of the MediaServices access checks built on PermissionUtil. Each test hosts
 * UnityPlayerActivity, requests camera or gallery access and answers the system permission request
 * by hand. It then checks the status passed to the callback and the status read back afterwards.
 */
package com.priterex.essentialkit.mediaservices;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaAccessTest {
    private Activity activity;
    private MediaServices mediaServices;
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void startHost() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        mediaServices = new MediaServices(activity);
    }

    /** Answers the system's permission dialog as the user would and returns what it asked for. */
    public static String[] answerPermissionDialog(Activity activity, boolean grant) {
        // Idling first runs the pending fragment transaction, whose onCreate issues the permission
        // request this helper then inspects.
        shadowOf(getMainLooper()).idle();
        // Robolectric records the permission request as an ACTION_REQUEST_PERMISSIONS activity
        // started for result, so the requested names are read from its extras.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting in the shadow application as well makes later checkSelfPermission calls
            // agree with the answered dialog.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        // Feeding back a result with these two extras makes the framework call the fragment's
        // onRequestPermissionsResult, with the names and one result for each name.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // A second idle lets the queued fragment removal finish before the caller asserts.
        shadowOf(getMainLooper()).idle();
        return names;
    }

    @Test
    public void cameraAccessGrantedByTheUserIsAuthorized() {
        assertEquals(CameraAccessStatus.NotDetermined, mediaServices.getCameraAccessStatus());

        mediaServices.requestCameraAccess("To take your profile photo", answers::add);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, answerPermissionDialog(activity, true));

        assertEquals(List.of(CameraAccessStatus.Authorized), answers);
        assertEquals(CameraAccessStatus.Authorized, mediaServices.getCameraAccessStatus());
    }

    @Test
    public void galleryReadWriteAccessDeniedByTheUserStaysDenied() {
        mediaServices.requestGalleryReadWriteAccess("To pick a photo", answers::add);
        // Android 15 needs no write permission, so only the read one is asked for.
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, answerPermissionDialog(activity, false));

        assertEquals(List.of(GalleryAccessStatus.Denied), answers);
        assertEquals(GalleryAccessStatus.Denied, mediaServices.getGalleryReadAccessStatus());
        assertEquals(GalleryAccessStatus.Denied, mediaServices.getGalleryReadWriteAccessStatus());
        // A new MediaServices still reports Denied. The denial therefore comes from the stored
        // preferences record, not from state held in the first instance.
        assertEquals(GalleryAccessStatus.Denied, new MediaServices(activity).getGalleryReadWriteAccessStatus());
    }

    @Test
    public void statusMapsNeverAskedAndNoPermissionNeededAndCombinesReadWithWrite() {
        assertEquals(GalleryAccessStatus.NotDetermined, mediaServices.getGalleryReadAccessStatus());
        assertEquals(GalleryAccessStatus.Authorized, mediaServices.getGalleryWriteAccessStatus());
        // Write access reads as Authorized without any request, so the read-write status equals
        // the read status: NotDetermined now, Authorized once read is granted below.
        assertEquals(GalleryAccessStatus.NotDetermined, mediaServices.getGalleryReadWriteAccessStatus());

        mediaServices.requestGalleryReadAccess("To pick a photo", answers::add);
        answerPermissionDialog(activity, true);
        assertEquals(List.of(GalleryAccessStatus.Authorized), answers);
        assertEquals(GalleryAccessStatus.Authorized, mediaServices.getGalleryReadWriteAccessStatus());
    }

    @Test
    public void requestSkipsTheSystemDialogWhenGrantedAndExplainsFirstWhenARationaleIsDue() {
        // With the only gallery permission already granted, nothing is pending. Authorized is
        // answered without starting any system request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        mediaServices.requestGalleryReadWriteAccess("To pick a photo", answers::add);
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of(GalleryAccessStatus.Authorized), answers);

        // A due rationale for CAMERA makes the request show the caller's description in a dialog
        // first. No system request starts until OK is pressed.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        mediaServices.requestCameraAccess("To take your profile photo", answers::add);
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("To take your profile photo", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        answerPermissionDialog(activity, false);
        // The list holds the answers from both runs: Authorized from the gallery request, then
        // Denied from the camera request refused after the dialog.
        assertEquals(List.of(GalleryAccessStatus.Authorized, CameraAccessStatus.Denied), answers);
    }
}
