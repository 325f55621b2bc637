/*
 * Reads one image from a content URI into a map for the Flutter side. A supported image MIME type
 * is taken from the URI's declared type or, failing that, from the image stream types the provider
 * offers. The stream is then read in 16 KiB chunks. The result holds a file name built from the
 * type's extension, the byte count and the bytes. It is null when no supported type, stream or
 * data is found, and it holds only the name and size when the image passes the size limit.
 */
package app.background;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class ClipboardImageReader {
    /**
     * Maps supported MIME types to their extensions; any other type is never read. The field is
     * typed Object and cast to Map at each use.
     */
    public static final Object imageExtensions = MapsKt.mapOf(new Pair("image/png", "png"), new Pair("image/jpeg", "jpg"), new Pair("image/webp", "webp"), new Pair("image/gif", "gif"));

    public static final Map readImage(ContentResolver contentResolver, Uri uri) throws IOException {
        String mimeType;
        AssetFileDescriptor descriptor;
        InputStream inputStream;
        Pair namePair;
        Map result;
        String type = contentResolver.getType(uri);
        Object extensions = imageExtensions;
        boolean openDirectly = false;
        if (((Map) extensions).containsKey(type)) {
            openDirectly = true;
            mimeType = type;
        } else {
            mimeType = null;
            String[] streamTypes = contentResolver.getStreamTypes(uri, "image/*");
            if (streamTypes != null) {
                int length = streamTypes.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        // When no supported stream type is found, mimeType stays null, and the
                        // extension lookup below returns null.
                        mimeType = null;
                        break;
                    }
                    mimeType = streamTypes[i];
                    if (((Map) extensions).containsKey(mimeType)) {
                        break;
                    }
                    i++;
                }
            }
        }
        String extension = (String) ((Map) extensions).get(mimeType);
        if (extension == null) {
            // This also covers a null declared type, because a null key is not in the map.
            return null;
        }
        String name = "clipboard.".concat(extension);
        if (openDirectly) {
            inputStream = contentResolver.openInputStream(uri);
        } else {
            Intrinsics.checkNotNull(mimeType);
            descriptor = contentResolver.openTypedAssetFileDescriptor(uri, mimeType, null);
            inputStream = descriptor == null ? null : descriptor.createInputStream();
        }
        if (inputStream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] readBuffer = new byte[16384];
            while (true) {
                int read = inputStream.read(readBuffer);
                if (read < 0) {
                    // An empty stream yields null rather than a map with zero bytes.
                    if (byteArrayOutputStream.size() == 0) {
                        result = null;
                    } else {
                        result = MapsKt.mapOf(new Pair("name", name), new Pair("size", Integer.valueOf(byteArrayOutputStream.size())), new Pair("bytes", byteArrayOutputStream.toByteArray()));
                    }
                    break;
                }
                // Larger images are reported with a size just above the limit and without bytes.
                if (byteArrayOutputStream.size() + read > 20971520) {
                    // The limit is 20971520 bytes, which is 20 MiB. Example: with 20971000 bytes
                    // buffered, a further read of 16384 bytes exceeds it, so the map holds only
                    // the name and a size of 20971521, and reading stops.
                    namePair = new Pair("name", name);
                    Pair sizePair = new Pair("size", 20971521);
                    Pair[] pairs = new Pair[2];
                    pairs[0] = namePair;
                    pairs[1] = sizePair;
                    result = MapsKt.mapOf(pairs);
                    break;
                }
                byteArrayOutputStream.write(readBuffer, 0, read);
            }
        } catch (Throwable e) {
            // The stream is closed on both the error path and the normal path, and an error is
            // rethrown after closing.
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(inputStream, e);
            }
        }
        CloseableKt.closeFinally(inputStream, null);
        return result;
    }
}
