/*
 * Reads an image from a content URI into memory for clipboard use, returning a map or null. It
 * picks a supported MIME type: the URI's own type if the map has it, or else the first type from
 * the provider's image stream types that the map has. The stream is opened to match how the type
 * was found and copied in 16 KiB chunks. The result holds name, size and bytes; past 20 MiB it
 * holds only the name and an over-limit size; with no supported type, no stream or no content it
 * is null.
 */
package app.alarm;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import collections.MapBuilder;
import kotlin.Pair;

public abstract class ClipboardImageReader {

  // Supported image MIME types and the file extension used for each.
  public static final Map<String, String> imageExtensions = MapBuilder.of(
    new Pair("image/png", "png"),
    new Pair("image/jpeg", "jpg"),
    new Pair("image/webp", "webp"),
    new Pair("image/gif", "gif")
  );

  public static Map<String, Object> readImageClip(ContentResolver contentResolver, Uri uri) throws IOException {
    String mimeType = contentResolver.getType(uri);
    Map map = imageExtensions;
    boolean hasKnownType = map.containsKey(mimeType);
    if (!hasKnownType) {
      // Fall back to the first supported image type the provider can stream.
      String[] streamTypes = contentResolver.getStreamTypes(uri, "image/*");
      if (streamTypes != null) {
        int length = streamTypes.length;
        String str = null;
        for (int i = 0; i < length; i++) {
          if (map.containsKey(streamTypes[i])) {
            str = streamTypes[i];
            break;
          }
        }
        mimeType = str;
      } else {
        mimeType = null;
      }
    }
    // When neither path finds a supported type, mimeType is null, the lookup yields null and the
    // method returns null.
    String stringValueOf = (String) map.get(mimeType);
    if (stringValueOf != null) {
      String str2 = "clipboard." + stringValueOf;
      InputStream inputStream;
      // A type found only among the stream types must be requested explicitly through a typed
      // descriptor, while a type the URI reports directly is opened as a plain stream.
      if (!hasKnownType) {
        Intrinsics.checkNotNull(mimeType);
        AssetFileDescriptor descriptor = contentResolver.openTypedAssetFileDescriptor(uri, mimeType, null);
        inputStream = descriptor != null ? descriptor.createInputStream() : null;
      } else {
        inputStream = contentResolver.openInputStream(uri);
      }

      if (inputStream != null) {
        Map result = null;
        try {
          ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
          byte[] bArr = new byte[16384];
          while (true) {
            int read = inputStream.read(bArr);
            if (read < 0) {
              // An empty stream gives null rather than an entry of size zero.
              if (byteArrayOutputStream.size() != 0) {
                result = MapBuilder.of(new Pair("name", str2), new Pair("size", byteArrayOutputStream.size()), new Pair("bytes", byteArrayOutputStream.toByteArray()));
              }
              break;
            } else if (byteArrayOutputStream.size() + read > 20971520) {
              // Too large: report only the name and a size just over the limit.
              result = MapBuilder.of(new Pair("name", str2), new Pair("size", 20971521));
              break;
            } else {
              byteArrayOutputStream.write(bArr, 0, read);
            }
          }
        } catch (Throwable e) {
          // Kotlin's closeFinally closes the stream and adds any close failure to e as suppressed,
          // so the original error is the one rethrown.
          CloseableKt.closeFinally(inputStream, e);
          throw e;
        }
        // On the normal path the stream is closed here, and result may still be null if the
        // content was empty.
        inputStream.close();
        return result;
      }
    }
    return null;
  }
}
