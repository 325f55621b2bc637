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
     * Maps supported MIME types to the extension used in the result name, for example "image/jpeg"
     * gives "clipboard.jpg".
     */
    public static final Object imageExtensions = MapsKt.mapOf(new Pair("image/png", "png"), new Pair("image/jpeg", "jpg"), new Pair("image/webp", "webp"), new Pair("image/gif", "gif"));

    public static final Map readImage(ContentResolver contentResolver, Uri uri) throws IOException {
        String str;
        AssetFileDescriptor openTypedAssetFileDescriptor;
        InputStream inputStream;
        Pair pair;
        Map result;
        String type = contentResolver.getType(uri);
        Object obj = imageExtensions;
        boolean z = false;
        // A supported declared type lets the URI be opened directly. Otherwise the first offered
        // image stream type found in the map is used, in the order the provider lists them.
        if (((Map) obj).containsKey(type)) {
            z = true;
            str = type;
        } else {
            str = null;
            String[] streamTypes = contentResolver.getStreamTypes(uri, "image/*");
            if (streamTypes != null) {
                int length = streamTypes.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        str = null;
                        break;
                    }
                    str = streamTypes[i];
                    if (((Map) obj).containsKey(str)) {
                        break;
                    }
                    i++;
                }
            }
        }
        // An unsupported or missing type yields no extension, and the method returns null without
        // opening anything.
        String str2 = (String) ((Map) obj).get(str);
        if (str2 == null) {
            return null;
        }
        String concat = "clipboard.".concat(str2);
        if (z) {
            inputStream = contentResolver.openInputStream(uri);
        } else {
            Intrinsics.checkNotNull(str);
            openTypedAssetFileDescriptor = contentResolver.openTypedAssetFileDescriptor(uri, str, null);
            inputStream = openTypedAssetFileDescriptor == null ? null : openTypedAssetFileDescriptor.createInputStream();
        }
        // A null descriptor or stream also returns null.
        if (inputStream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] bArr = new byte[16384];
            while (true) {
                int read = inputStream.read(bArr);
                if (read < 0) {
                    // An empty stream returns null rather than a zero-size result.
                    if (byteArrayOutputStream.size() == 0) {
                        result = null;
                    } else {
                        result = MapsKt.mapOf(new Pair("name", concat), new Pair("size", Integer.valueOf(byteArrayOutputStream.size())), new Pair("bytes", byteArrayOutputStream.toByteArray()));
                    }
                    break;
                }
                // Larger images are reported with a size just above the limit and without bytes.
                if (byteArrayOutputStream.size() + read > 20971520) {
                    pair = new Pair("name", concat);
                    Pair pair2 = new Pair("size", 20971521);
                    Pair[] pairArr = new Pair[2];
                    pairArr[0] = pair;
                    pairArr[1] = pair2;
                    result = MapsKt.mapOf(pairArr);
                    break;
                }
                // Writing only after the check keeps the buffer at or below 20971520 bytes (20
                // MiB).
                byteArrayOutputStream.write(bArr, 0, read);
            }
        } catch (Throwable th) {
            try {
                // The stream is closed whether reading succeeds or throws, and the throwable is
                // rethrown.
                throw th;
            } finally {
                CloseableKt.closeFinally(inputStream, th);
            }
        }
        CloseableKt.closeFinally(inputStream, null);
        return result;
    }
}
