/*
 * Quick Settings tile that opens the assistant screen on tap and takes its label from widget
 * preferences. On API 34 and later it passes a PendingIntent to startActivityAndCollapse, and on
 * earlier versions it passes a plain Intent, both built by WidgetUtils.
 */
package press.newpoint.jarvis.jarvis_app;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.background.WidgetUtils;

public final class AssistTile extends TileService {
    @Override
    public final void onClick() {
        super.onClick();
        // From API 34 the platform expects the PendingIntent form of startActivityAndCollapse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PendingIntent assistPendingIntent = WidgetUtils.buildAssistPendingIntent(this, false);
            startActivityAndCollapse(assistPendingIntent);
            return;
        }
        Intent assistIntent = WidgetUtils.buildAssistIntent(this, false);
        startActivityAndCollapse(assistIntent);
    }

    @Override
    public final void onStartListening() {
        String label;
        super.onStartListening();
        Tile qsTile = getQsTile();
        if (qsTile != null) {
            SharedPreferences widgetPrefs = WidgetUtils.getWidgetPrefs(this);
            // Reads the key "txt_say_to". An empty saved value is treated as missing, so the
            // built-in label is used.
            String key = "txt_" + "say_to";
            String saved = widgetPrefs.getString(key, null);
            if (saved != null) {
                if (saved.length() <= 0) {
                    saved = null;
                }
                label = saved != null ? saved : "Сказать PlanMe";
            } else {
                label = "Сказать PlanMe";
            }
            qsTile.setLabel(label);
            // The tile always stays inactive, so it works as a button rather than a toggle.
            qsTile.setState(Tile.STATE_INACTIVE);
            qsTile.updateTile();
        }
    }
}
