package com.priterex.essentialkit.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    /**
     * Returns a file in the app's cache directory under the given folder, creating the folder.
     */
    public static File getLocalFile(Context context, String directory, String name) {
        File folder = new File(context.getCacheDir(), directory);
        // The result is ignored: an existing folder is fine, and a folder that can't be made shows
        // up later when the file is written.
        folder.mkdirs();
        return new File(folder, name);
    }

    /**
     * Writes data, when given, to the local cache file of that name and returns the file's
     * shareable content uri. With no data any earlier file is removed, so that a later exists()
     * check tells whether someone wrote to the uri.
     */
    public static Uri createLocalCacheFileUri(Context context, byte[] data, int length, String directory, String name) {
        File file = getLocalFile(context, directory, name);
        if (data != null) {
            // Same path as file; append is off, so an older file is overwritten.
            getSavedFile(data, length, file.getParentFile(), name, false);
        } else {
            file.delete();
        }
        // The authority must match the provider declared in the manifest, and the cache folder
        // must be among its paths, or getUriForFile throws.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Writes the image at source to destination, scaled down to maxSize on its longer side when
     * it is larger. Source and destination may be the same file.
     */
    public static void limitImageToMaxResolution(Context context, int maxSize, Uri source, File destination) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(source)) {
            // Decoding also fills options.outMimeType, which picks the output format below.
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Logger.debug("Failed reading image " + source + " : " + e);
            return;
        }
        if (bitmap == null) {
            Logger.debug("Failed decoding image " + source);
            return;
        }

        int longerSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longerSide > maxSize) {
            // Keeps the aspect ratio: 2000x1000 with maxSize 1024 gives 1024x512. Max with 1 stops
            // a thin side from reaching zero: 3000x2 gives 1024x1, not 1024x0.
            int width = Math.max(1, bitmap.getWidth() * maxSize / longerSide);
            int height = Math.max(1, bitmap.getHeight() * maxSize / longerSide);
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }

        // JPEG stays JPEG; every other type, an unknown one included, is written as PNG.
        Bitmap.CompressFormat format = "image/jpeg".equals(options.outMimeType) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        // The input stream is closed by now, so destination may overwrite the source file.
        try (OutputStream out = new FileOutputStream(destination)) {
            bitmap.compress(format, 100, out);
        } catch (IOException e) {
            Logger.debug("Failed writing image " + destination + " : " + e);
        }
    }

    /**
     * Writes length bytes of data to directory/fileName and returns the file's path, or null when
     * it could not be written.
     */
    public static String getSavedFile(byte[] data, int length, File directory, String fileName, boolean append) {
        directory.mkdirs();
        File file = new File(directory, fileName);
        try (OutputStream out = new FileOutputStream(file, append)) {
            // length must not exceed data.length; with append off the file is truncated first.
            out.write(data, 0, length);
            return file.getPath();
        } catch (IOException e) {
            Logger.debug("Failed saving file " + file + " : " + e);
            return null;
        }
    }
}
