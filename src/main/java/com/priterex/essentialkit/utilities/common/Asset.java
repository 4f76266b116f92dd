/*
 * Holds image bytes read from a content uri together with the mime type detected from those bytes.
 * The Builder takes a context and a uri. build() copies the whole stream into memory, then decodes
 * only the image header to learn the type.
 */
package com.priterex.essentialkit.utilities.common;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.priterex.essentialkit.utilities.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An image handed to the host: its bytes and the mime type read from them.
 */
public class Asset {
    private final BytesWrapper data;
    private final String mimeType;

    private Asset(BytesWrapper data, String mimeType) {
        this.data = data;
        this.mimeType = mimeType;
    }

    public BytesWrapper getData() {
        return data;
    }

    public String getMimeType() {
        return mimeType;
    }

    public static class Builder {
        private final Context context;
        private Uri uri;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder withUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Asset build() {
            byte[] bytes = new byte[0];
            // A read failure is only logged. build still returns an Asset, holding the empty array
            // from above and a null mime type.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                bytes = out.toByteArray();
            } catch (IOException e) {
                Logger.debug("Failed reading asset " + uri + " : " + e);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds fills outMimeType and the image size without allocating pixels,
            // so finding the type needs no full decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, options);
            return new Asset(new BytesWrapper(bytes), options.outMimeType);
        }
    }
}
