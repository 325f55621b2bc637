/*
 * Keeps one encrypted session record for pilot builds of the app, which are builds whose package
 * name ends in ".pilot". saveSession turns a map into JSON and encrypts it with an AES-GCM key
 * held in the Android keystore. It stores the ciphertext and its IV in the "mira-local-pilot"
 * preferences, and loadSession reverses these steps. getSession and getAccessToken add the pilot
 * check and the expiry check on top of loadSession, and expireSession rewrites the stored record
 * with its expiry set to zero. The same preferences file also holds a generated installation id.
 */
package app.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import app.background.PilotHandler;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionStore {

    /**
     * Shared instance; the synchronized methods lock on it, so calls made through this one object
     * are serialized with each other.
     */
    public static final SessionStore instance = new SessionStore();

    /**
     * The local loopback fallback is chosen only when the configured literal is empty; with the
     * literal shown, the configured service address is used.
     */
    public static final String BASE_URL = "https://service.example".length() == 0
            ? "http://127.0.0.1:18792"
            : "https://service.example";

    /**
     * Alias of the keystore key; the preferences file used below has the same literal name.
     */
    private static final String KEY_ALIAS = "mira-local-pilot";

    /**
     * Does nothing outside pilot builds; otherwise it installs a handler on the engine's
     * "mira/pilot" channel and passes the full flag through to it.
     */
    public static void startSync(FlutterActivity activity, FlutterEngine engine, boolean full) {
        Intrinsics.checkNotNullParameter(engine, "engine");
        if (!isPilotApp(activity)) return;
        // The handler receives the application context, not the activity itself.
        final Context ctx = activity.getApplicationContext();
        MethodChannel channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "mira/pilot");
        channel.setMethodCallHandler(new PilotHandler(ctx, full));
    }

    public static boolean isPilotApp(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        String pkg = ctx.getPackageName();
        Intrinsics.checkNotNullExpressionValue(pkg, "getPackageName(...)");
        // Example: "com.x.pilot" passes, while "com.x" and "com.x.pilotx" do not.
        return pkg.endsWith(".pilot");
    }

    /**
     * Returns the key under KEY_ALIAS and creates it only when create is true; loadSession passes
     * false, so reading never replaces a lost key with a new one that could not decrypt the stored
     * data.
     */
    public static SecretKey getSessionKey(boolean create)
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
                   NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
                   CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The keystore must be loaded before any lookup; the Android keystore takes no stream.
        ks.load(null);
        Key existing = ks.getKey(KEY_ALIAS, null);
        // A missing alias and an entry that is not a secret key both count as absent.
        SecretKey key = existing instanceof SecretKey ? (SecretKey) existing : null;
        if (key != null) return key;
        if (!create) throw new IllegalStateException("Local session key is missing");
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Purpose 3 combines encrypt and decrypt; GCM without padding matches the
        // "AES/GCM/NoPadding" cipher used to save and load, and the generated key is kept under
        // the alias for later calls.
        generator.init(
                new KeyGenParameterSpec.Builder(KEY_ALIAS, 3)
                        .setBlockModes("GCM")
                        .setEncryptionPaddings("NoPadding")
                        .build());
        SecretKey generated = generator.generateKey();
        Intrinsics.checkNotNullExpressionValue(generated, "generateKey(...)");
        return generated;
    }

    // Returns the stored session while it has not expired; any failure yields null.
    public final JSONObject getSession(Context ctx) {
        JSONObject r;
        try {
            if (!isPilotApp(ctx)) {
                r = null;
            } else {
                // A missing key, failed decryption or bad JSON throws here, and the catch below
                // turns that into null.
                JSONObject session = loadSession(ctx);
                // expires_at is compared with the current time in epoch milliseconds; a record
                // without it reads as 0 and counts as expired, as does one zeroed by
                // expireSession.
                if (session == null) {
                    r = null;
                } else if (session.optLong("expires_at") <= System.currentTimeMillis()) {
                    r = null;
                } else {
                    r = session;
                }
            }
        } catch (Throwable th) {
            r = null;
        }
        return r;
    }

    // setApi stores its values only while there is no live session.
    public static boolean hasSession(Context ctx) {
        return instance.getSession(ctx) != null;
    }

    /**
     * Synchronized so that two first calls cannot each generate and store a different id.
     */
    public final synchronized String getInstallationId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("mira-local-pilot", 0);
        String existing = preferences.getString("installation_id", null);
        if (existing != null) {
            return existing;
        }
        String raw = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(raw, "toString(...)");
        // A random UUID written in five dash-separated hex groups becomes 32 hex characters once
        // its dashes are removed.
        String generated = raw.replace("-", "");
        // The new id is returned only after commit reports that it was stored; otherwise this
        // throws.
        if (preferences.edit().putString("installation_id", generated).commit()) {
            return generated;
        }
        throw new IllegalStateException("Check failed.");
    }

    /**
     * optString gives an empty string when the field is absent, and the length check turns that
     * into null, the same result as having no live session.
     */
    public final String getAccessToken(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        JSONObject session = getSession(ctx);
        if (session != null) {
            String token = session.optString("access_token");
            if (token != null && token.length() > 0) {
                return token;
            }
        }
        return null;
    }

    /**
     * Acts only when token equals the stored access_token; a missing, already expired or different
     * session leaves storage untouched.
     */
    public final synchronized void expireSession(Context ctx, String token) {
        try {
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            Intrinsics.checkNotNullParameter(token, "token");
            JSONObject session = getSession(ctx);
            if (session == null) return;
            if (!Intrinsics.areEqual(session.optString("access_token"), token)) return;
            // A zero expiry makes every later getSession return null, which also makes a repeated
            // call here a no-op.
            session.put("expires_at", 0);
            Iterator<String> keys = session.keys();
            Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
            // saveSession takes a map, so every field of the updated record, including the zeroed
            // expiry, is copied over in key iteration order.
            Map map = new LinkedHashMap();
            Iterator it = keys;
            while (it.hasNext()) {
                Object key = it.next();
                map.put(key, session.get((String) key));
            }
            saveSession(ctx, map);
        } catch (Throwable th) {
            // Checked exceptions from storage or encryption reach the caller unwrapped, even
            // though this method declares none.
            throw sneakyThrow(th);
        }
    }

    public final synchronized void saveSession(Context context, Map map)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
                   KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
                   UnrecoverableKeyException, CertificateException, BadPaddingException,
                   IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject current = loadSession(context);
        JSONObject payload = new JSONObject(map);
        // A stored session for a different account_id blocks the write, and getString throws
        // JSONException if either record lacks account_id; with nothing stored, any account may be
        // saved.
        if (current != null
                && !Intrinsics.areEqual(current.getString("account_id"), payload.getString("account_id"))) {
            throw new IllegalStateException("Check failed.");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Mode 1 is encryption; no IV is supplied, so the cipher makes a fresh one on every save,
        // which is read back with getIV and stored beside the ciphertext.
        cipher.init(1, getSessionKey(true));
        String json = payload.toString();
        Intrinsics.checkNotNullExpressionValue(json, "toString(...)");
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        byte[] encrypted = cipher.doFinal(bytes);
        // The IV and ciphertext go in one commit so they never mismatch; flag 2 omits line breaks,
        // and loadSession decodes with the same flag.
        boolean commit = context.getSharedPreferences("mira-local-pilot", 0).edit()
                .putString("iv", Base64.encodeToString(cipher.getIV(), 2))
                .putString("session", Base64.encodeToString(encrypted, 2))
                .commit();
        if (!commit) throw new IllegalStateException("Check failed.");
    }

    /**
     * Returns null when nothing has been saved; otherwise it decrypts with the existing key and
     * throws if the key is missing, the data was altered or the plaintext is not a JSON object.
     */
    public final synchronized JSONObject loadSession(Context context)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
                   KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
                   UnrecoverableKeyException, CertificateException, BadPaddingException,
                   IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        SharedPreferences preferences = context.getSharedPreferences("mira-local-pilot", 0);
        String encrypted = preferences.getString("session", null);
        if (encrypted == null) return null;
        byte[] iv = Base64.decode(preferences.getString("iv", null), 2);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Mode 2 is decryption, using the stored IV and a 128-bit authentication tag.
        cipher.init(2, getSessionKey(false), new GCMParameterSpec(128, iv));
        byte[] decrypted = cipher.doFinal(Base64.decode(encrypted, 2));
        Intrinsics.checkNotNullExpressionValue(decrypted, "doFinal(...)");
        String plain = new String(decrypted, StandardCharsets.UTF_8);
        return new JSONObject(plain);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
