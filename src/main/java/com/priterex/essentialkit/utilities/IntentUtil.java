/*
 * Builds the two intents used to get an image: a content picker for a mime type, and a camera
 * capture aimed at a uri the caller supplies.
 */
package com.priterex.essentialkit.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

public class IntentUtil {
    public static Intent getGalleryIntent(String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        return intent;
    }

    /**
     * Returns an image capture intent that writes to the given uri, or null when the device has no
     * camera.
     */
    public static Intent getCameraIntent(Context context, Uri output) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return null;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The camera app writes into a uri it doesn't own, so these flags grant it read and write
        // access to that uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }
}
