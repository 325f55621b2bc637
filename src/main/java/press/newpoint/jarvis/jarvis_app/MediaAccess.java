package press.newpoint.jarvis.jarvis_app;

import android.service.notification.NotificationListenerService;

/**
 * The notification listener the user enables so that ContentWatcher may read the active media
 * sessions; it handles no notifications itself.
 */
public class MediaAccess extends NotificationListenerService {
}
