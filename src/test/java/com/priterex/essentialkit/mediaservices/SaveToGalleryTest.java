/*
 * Robolectric tests of saving image bytes to the gallery, with MediaStoreProvider registered under
 * MediaStore.AUTHORITY. A successful save must leave one finished gallery entry under Pictures/
 * followed by the app name, holding the exact bytes. It must also leave a copy in the app's
 * external Documents folder. A store that refuses either the entry or its bytes must produce the
 * insert failure message. The MediaServices classes from both the mediaservices and the
 * features.mediaservices packages are run against these checks.
 */
package com.priterex.essentialkit.mediaservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.priterex.essentialkit.utilities.ApplicationUtil;
import com.priterex.essentialkit.utilities.common.BytesWrapper;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mediastore.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SaveToGalleryTest {
    /**
     * Fixed bytes that each save writes and that the checks read back for an exact comparison.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
    /**
     * The primary external images collection, queried for the single expected entry.
     */
    private static final Uri GALLERY = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    /**
     * Column order matters: the checks read these columns by index 0 to 3.
     */
    private static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.RELATIVE_PATH,
            MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.IS_PENDING};

    private Activity activity;
    private final List<String> results = new ArrayList<>();
    private final IMediaServices.ISaveAssetToGalleryListener listener = new IMediaServices.ISaveAssetToGalleryListener() {
        @Override
        public void onSuccess() {
            results.add("saved");
        }

        @Override
        public void onFailure(String error) {
            results.add(error);
        }
    };

    @Before
    public void startHost() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    private File documents(String folder) {
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), folder);
    }

    /** Checks the one gallery entry and returns its relative path. */
    private String assertGalleryHoldsTheImage() throws IOException {
        assertEquals(List.of("saved"), results);
        try (Cursor entry = activity.getContentResolver().query(GALLERY, COLUMNS, null, null, null)) {
            // Exactly one row: a save must not leave a second entry behind.
            assertEquals(1, entry.getCount());
            entry.moveToFirst();
            assertEquals("image/png", entry.getString(2));
            // An IS_PENDING value of 0 means the entry is no longer pending and so is visible to
            // other apps.
            assertEquals(0, entry.getInt(3));
            // The bytes are read back through the entry's own uri, built from its _ID.
            try (InputStream in = activity.getContentResolver().openInputStream(Uri.withAppendedPath(GALLERY, entry.getString(0)))) {
                assertArrayEquals(IMAGE, in.readAllBytes());
            }
            return entry.getString(1);
        }
    }

    @Test
    public void imageBytesAreSavedToTheGallery() throws IOException {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

        new MediaServices(activity).saveAssetToGallery("Scores", new BytesWrapper(IMAGE), listener);

        String appName = ApplicationUtil.getApplicationName(activity);
        // The MediaServices in this package stores under Pictures/ plus the app name with a
        // trailing slash, and copies the same bytes into Documents/Scores.
        assertEquals("Pictures/" + appName + "/", assertGalleryHoldsTheImage());
        File[] saved = documents("Scores").listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(IMAGE, Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void imageBytesAreSavedToTheGalleryByTheOtherVersion() throws IOException {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

        new com.priterex.android.essentialkit.features.mediaservices.MediaServices(activity)
                .saveAssetToGallery("", new BytesWrapper(IMAGE), listener);

        String appName = ApplicationUtil.getApplicationName(activity);
        // The features.mediaservices class, given an empty folder, is expected to store under
        // Pictures/ plus the app name with no trailing slash, and to write a .png file directly
        // under Documents.
        assertEquals("Pictures/" + appName, assertGalleryHoldsTheImage());
        File[] saved = documents("").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
    }

    /** A media store whose storage is full: it takes the entry but can't take the bytes. */
    public static class FullMediaStore extends MediaStoreProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Failing openFile lets insert succeed while any attempt to write the bytes fails.
            throw new FileNotFoundException("No space left on device");
        }
    }

    @Test
    public void failedCopyIntoTheMediaStoreIsReported() {
        Robolectric.setupContentProvider(FullMediaStore.class, MediaStore.AUTHORITY);

        new MediaServices(activity).saveAssetToGallery("Scores", new BytesWrapper(IMAGE), listener);

        // A store that takes the entry but not its bytes still yields the insert failure message,
        // through exactly one callback.
        assertEquals(List.of("Failed inserting image to gallery!"), results);
    }

    /** A media store that rejects every new entry: insert gives no uri. */
    public static class RejectingMediaStore extends MediaStoreProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A null return from insert reaches the caller of ContentResolver.insert as a null
            // uri, meaning the entry was refused.
            return null;
        }
    }

    @Test
    public void rejectedGalleryEntryIsReportedByBothVersions() {
        Robolectric.setupContentProvider(RejectingMediaStore.class, MediaStore.AUTHORITY);

        new com.priterex.android.essentialkit.features.mediaservices.MediaServices(activity)
                .saveAssetToGallery("", new BytesWrapper(IMAGE), listener);
        new MediaServices(activity).saveAssetToGallery("Scores", new BytesWrapper(IMAGE), listener);

        // Both classes report the same message, each exactly once, in call order.
        assertEquals(List.of("Failed inserting image to gallery!", "Failed inserting image to gallery!"), results);
        // A device's resolver throws on an update without a uri; Robolectric's only records it.
        assertTrue(shadowOf(activity.getContentResolver()).getUpdateStatements().isEmpty());
    }
}
