package press.newpoint.jarvis.jarvis_app;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.alarm.ContentWatcherCallback;
import app.tasks.JobTask;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accessibility service that notes what the user watches: the title of the active media session
 * (readable once MediaAccess is enabled) and the title on screen in the apps seen playing media
 * (trackedPackages). The notes
 * ({t, package, title, artist}) are kept ten days in the "content_watcher" preferences, under
 * "log", and go to Dart with the usage days.
 */
public class ContentWatcher extends AccessibilityService {
    /** The packages whose media sessions the watcher has seen; their screens are read too. */
    public static final Set<String> trackedPackages = new HashSet<>();
    /** Packages whose screen is due to be read; JobTask kind 4 takes each one out and reads it. */
    public final Set<String> pending = new HashSet<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ContentWatcherCallback mediaCallback = new ContentWatcherCallback(this);
    public MediaController mediaController;
    public MediaSessionManager.OnActiveSessionsChangedListener sessionsListener;

    @Override
    protected void onServiceConnected() {
        // The user has turned the watcher on, so contentStatus nudges if it is switched off later.
        getSharedPreferences("content_watcher", MODE_PRIVATE).edit().putBoolean("wanted", true).apply();
        watchMedia();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // MediaAccess may have been enabled since: try again when the user changes screens.
        if (this.sessionsListener == null && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            watchMedia();
        }
        CharSequence packageName = event.getPackageName();
        if (packageName == null || !trackedPackages.contains(packageName.toString())) {
            return;
        }
        String pkg = packageName.toString();
        // Content changes come in bursts: the screen is read once, after it has settled.
        if (this.pending.add(pkg)) {
            this.handler.postDelayed(new JobTask(this, pkg, 4), 2000);
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        this.handler.removeCallbacksAndMessages(null);
        this.pending.clear();
        if (this.sessionsListener != null) {
            getSystemService(MediaSessionManager.class).removeOnActiveSessionsChangedListener(this.sessionsListener);
            this.sessionsListener = null;
        }
        follow(null);
        super.onDestroy();
    }

    /** Reads the title on screen if the package is still in front. */
    public void process(String pkg) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null || root.getPackageName() == null || !pkg.equals(root.getPackageName().toString())) {
            return;
        }
        String title = findTitle(root, new String[1], 0);
        if (title != null) {
            note(pkg, title, null);
        }
    }

    public void reportMediaMetadata(MediaMetadata metadata) {
        MediaController controller = this.mediaController;
        if (metadata == null || controller == null) {
            return;
        }
        trackedPackages.add(controller.getPackageName());
        String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
        if (title != null && !title.trim().isEmpty()) {
            note(controller.getPackageName(), title.trim(), metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        }
    }

    /** Follows the active media sessions; without MediaAccess the system refuses and nothing changes. */
    public void watchMedia() {
        MediaSessionManager manager = getSystemService(MediaSessionManager.class);
        ComponentName listener = new ComponentName(this, MediaAccess.class);
        try {
            MediaSessionManager.OnActiveSessionsChangedListener sessions = this::follow;
            manager.addOnActiveSessionsChangedListener(sessions, listener, this.handler);
            this.sessionsListener = sessions;
            follow(manager.getActiveSessions(listener));
        } catch (SecurityException e) {
            this.sessionsListener = null;
        }
    }

    /** Watches the first (most recently active) session of the list, or none. */
    public void follow(List<MediaController> controllers) {
        MediaController previous = this.mediaController;
        if (previous != null) {
            previous.unregisterCallback(this.mediaCallback);
        }
        MediaController controller = controllers == null || controllers.isEmpty() ? null : controllers.get(0);
        this.mediaController = controller;
        if (controller != null) {
            controller.registerCallback(this.mediaCallback, this.handler);
            reportMediaMetadata(controller.getMetadata());
        }
    }

    /** The first heading's text, depth first, else the first text seen (kept in firstText[0]). */
    public static String findTitle(AccessibilityNodeInfo node, String[] firstText, int depth) {
        CharSequence text = node.getText();
        if (text != null && !text.toString().trim().isEmpty()) {
            if (node.isHeading()) {
                return text.toString().trim();
            }
            if (firstText[0] == null) {
                firstText[0] = text.toString().trim();
            }
        }
        if (depth < 30) {
            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                String heading = child != null ? findTitle(child, firstText, depth + 1) : null;
                if (heading != null) {
                    return heading;
                }
            }
        }
        return depth == 0 ? firstText[0] : null;
    }

    /** Adds a note unless it repeats the package's last title; notes older than ten days go. */
    public void note(String pkg, String title, String artist) {
        long now = System.currentTimeMillis();
        JSONArray log = readLog(this);
        JSONArray kept = new JSONArray();
        JSONObject last = null;
        for (int i = 0; i < log.length(); i++) {
            JSONObject entry = log.optJSONObject(i);
            if (entry != null && now - entry.optLong("t") < 864000000L) {
                kept.put(entry);
                if (pkg.equals(entry.optString("package"))) {
                    last = entry;
                }
            }
        }
        if (last != null && title.equals(last.optString("title"))) {
            return;
        }
        try {
            kept.put(new JSONObject().put("t", now).put("package", pkg).put("title", title).putOpt("artist", artist));
        } catch (JSONException e) {
            return;
        }
        getSharedPreferences("content_watcher", MODE_PRIVATE).edit().putString("log", kept.toString()).apply();
    }

    public static JSONArray readLog(Context ctx) {
        try {
            return new JSONArray(ctx.getSharedPreferences("content_watcher", Context.MODE_PRIVATE).getString("log", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
