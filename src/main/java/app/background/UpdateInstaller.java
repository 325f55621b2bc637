/*
 * Checks and installs a downloaded update APK through a PackageInstaller session, keeping the
 * in-flight install in static fields and in the update preferences file. install checks the file's
 * location, version and SHA-256 digest, streams it into a session, and records the session id,
 * pending version and UI texts. It then commits the session with a broadcast to UpdateReceiver for
 * status. reportFailure clears that recorded state and tells the listener or stores the error.
 * showPendingConfirmation starts a saved confirmation intent on the weakly held activity.
 */
package app.background;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import press.newpoint.jarvis.jarvis_app.MainActivity;
import press.newpoint.jarvis.jarvis_app.UpdateReceiver;

public abstract class UpdateInstaller {

    public static final AtomicBoolean installing = new AtomicBoolean(false);

    /**
     * A weak reference, so a finished activity can still be collected; showPendingConfirmation
     * treats a cleared reference as having no activity.
     */
    public static WeakReference activityRef;

    public static Intent pendingConfirmIntent;

    public static MethodChannel listener;

    public static void reportFailure(Context context, String message) {
        pendingConfirmIntent = null;
        installing.set(false);
        // Removing the session id and pending version clears exactly the keys install writes
        // before committing the session, so no install appears to be in flight.
        context.getSharedPreferences("jarvis_update", 0).edit().remove("yalmi_install_session_id").remove("upd_pending").apply();
        MethodChannel listener = UpdateInstaller.listener;
        // Without a listener the error is stored under upd_error so it can be read later. install
        // removes that key when a new session starts.
        if (listener != null) {
            listener.invokeMethod("failed", message, null);
        } else {
            context.getSharedPreferences("jarvis_update", 0).edit().putString("upd_error", message).apply();
        }
    }

    public static void showUpdateNotification(Context context, String title, String text) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification.Builder builder;
        // Channels exist only from API 26. Older versions use a builder without a channel, set to
        // low priority to match the channel's low importance.
        if (Build.VERSION.SDK_INT >= 26) {
            // The channel name is a localized text from widget preferences under
            // txt_channel_updates. A missing or empty value falls back to the built-in name.
            String channelName = WidgetUtils.getWidgetPrefs(context).getString("txt_".concat("channel_updates"), null);
            if (channelName == null || channelName.length() <= 0) {
                channelName = "Обновления";
            }
            manager.createNotificationChannel(NotificationFactory.createUpdatesChannel(channelName));
            builder = NotificationFactory.createUpdatesBuilder(context);
        } else {
            builder = new Notification.Builder(context).setPriority(Notification.PRIORITY_LOW);
        }
        // The same number is both the request code and the notification id, so each call replaces
        // the single update notification instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 7301, new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            manager.notify(7301, builder.setSmallIcon(2131165308).setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(pendingIntent).setAutoCancel(true).build());
        } catch (SecurityException e) {
            Log.w("JarvisUpdate", "no notification permission");
        }
    }

    public static boolean showPendingConfirmation() {
        Activity activity;
        Reference reference = activityRef;
        if (reference == null || (activity = (Activity) reference.get()) == null) {
            return false;
        }
        Intent pendingIntent = UpdateInstaller.pendingConfirmIntent;
        // Nothing is started unless the activity is alive and has window focus. The intent stays
        // saved, so a later call can try again.
        if (pendingIntent == null || activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()) {
            return false;
        }
        try {
            activity.startActivity(pendingIntent);
            // Cleared only after a successful start, so the confirmation is shown at most once. An
            // exception keeps the intent for another attempt.
            pendingConfirmIntent = null;
            MethodChannel listener = UpdateInstaller.listener;
            if (listener != null) {
                listener.invokeMethod("confirmShown", null, null);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void install(MainActivity activity, File file, String sha256, long versionCode, Map texts) throws IOException, NoSuchAlgorithmException {
        // Comparing canonical paths accepts only the exact file named for versionCode in the
        // cache's update directory. For example, versionCode 42 needs the file ending -42.apk, and
        // if the installed version is already 42 or higher the call throws invalid_update.
        File expectedFile = new File(activity.getCacheDir(), "update/jarvis-" + versionCode + ".apk").getCanonicalFile();
        File apkFile = file.getCanonicalFile();
        if (!apkFile.equals(expectedFile) || !apkFile.isFile() || versionCode <= getInstalledVersionCode(activity)) {
            throw new IllegalStateException("invalid_update");
        }
        PackageInfo packageArchiveInfo = activity.getPackageManager().getPackageArchiveInfo(apkFile.getPath(), 0);
        // The archive must parse, carry this app's package name and declare exactly versionCode.
        // Otherwise control skips to deleting the file.
        if (packageArchiveInfo != null && Objects.equals(packageArchiveInfo.packageName, activity.getPackageName()) && (Build.VERSION.SDK_INT >= 28 ? packageArchiveInfo.getLongVersionCode() : packageArchiveInfo.versionCode) == versionCode) {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            try (FileInputStream fileInputStream = new FileInputStream(apkFile)) {
                // Hashes in 262144-byte (256 KiB) chunks, so the whole APK never has to sit in
                // memory at once.
                byte[] buffer = new byte[262144];
                while (true) {
                    int read = fileInputStream.read(buffer);
                    if (read < 0) {
                        break;
                    } else {
                        messageDigest.update(buffer, 0, read);
                    }
                }
            }
            StringBuilder hexBuilder = new StringBuilder();
            for (byte b : messageDigest.digest()) hexBuilder.append(String.format(Locale.ROOT, "%02x", b));
            String hex = hexBuilder.toString();
            // Lowercased with Locale.ROOT, so case mapping does not depend on the device's locale.
            String lowerCase = sha256.toLowerCase(Locale.ROOT);
            if (hex.equals(lowerCase)) {
                PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
                // setAppPackageName ties the session to this app's own package.
                PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                sessionParams.setAppPackageName(activity.getPackageName());
                sessionParams.setSize(apkFile.length());
                if (Build.VERSION.SDK_INT >= 31) {
                    NotificationFactory.configureSessionParams(sessionParams);
                }
                int sessionId = installer.createSession(sessionParams);
                try {
                    try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                        try (OutputStream outputStream = session.openWrite("jarvis.apk", 0L, apkFile.length())) {
                            try (FileInputStream input = new FileInputStream(apkFile)) {
                                byte[] copyBuffer = new byte[262144];
                                for (int read = input.read(copyBuffer); read >= 0; read = input.read(copyBuffer)) {
                                    outputStream.write(copyBuffer, 0, read);
                                }
                            }
                            // fsync forces the written bytes to storage before the session is
                            // committed.
                            session.fsync(outputStream);
                        }
                        Intent statusIntent = new Intent(activity, UpdateReceiver.class).setAction("press.newpoint.jarvis.UPDATE_STATUS").putExtra("yalmi_install_session_id", sessionId);
                        // From API 31 the PendingIntent must be mutable so the installer can add
                        // its status extras. The session id as request code gives each session its
                        // own PendingIntent.
                        int flags = (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT;
                        // Records the session id and pending version and drops any old error. Each
                        // text is stored with a txt_ prefix, which getLocalizedText reads back.
                        SharedPreferences.Editor editor = activity.getSharedPreferences("jarvis_update", 0).edit().putInt("yalmi_install_session_id", sessionId).putLong("upd_pending", versionCode).remove("upd_error");
                        for (Map.Entry entry : (Set<Map.Entry>) texts.entrySet()) {
                            String key = (String) entry.getKey();
                            editor.putString("txt_" + key, (String) entry.getValue());
                        }
                        // commit writes synchronously, so these records are saved before the
                        // session commit can set off a status broadcast.
                        editor.commit();
                        session.commit(PendingIntent.getBroadcast(activity, sessionId, statusIntent, flags).getIntentSender());
                    }
                    return;
                } catch (Exception e) {
                    // A failure after the session exists abandons it and clears the recorded keys
                    // before rethrowing, so no stale session id remains. A failure in
                    // abandonSession itself is ignored so that the original exception propagates.
                    try {
                        installer.abandonSession(sessionId);
                    } catch (Throwable ignored) {
                    }
                    activity.getSharedPreferences("jarvis_update", 0).edit().remove("yalmi_install_session_id").remove("upd_pending").apply();
                    throw e;
                }
            }
        }
        // Reached when the archive check or the digest check fails: the rejected file is deleted
        // before invalid_apk is thrown.
        apkFile.delete();
        throw new IllegalStateException("invalid_apk");
    }

    public static long getInstalledVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode exists from API 28; older versions only have the int versionCode
            // field.
            return Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The checked NameNotFoundException is rethrown unwrapped through sneakyThrow, so this
            // method declares no checked exception.
            throw sneakyThrow(e);
        }
    }

    public static String getLocalizedText(Context context, String key, String fallback) {
        String text = context.getSharedPreferences("jarvis_update", 0).getString("txt_" + key, null);
        // Empty strings count as missing at both levels, so lookup order is update preferences,
        // then widget preferences, then fallback.
        if (text != null && text.length() > 0) return text;
        text = WidgetUtils.getWidgetPrefs(context).getString("txt_" + key, null);
        if (text != null && text.length() > 0) return text;
        return fallback;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable passes through unchanged. The RuntimeException
        // return type lets callers write throw sneakyThrow(e) to end a code path.
        throw (T) thrown;
    }
}
