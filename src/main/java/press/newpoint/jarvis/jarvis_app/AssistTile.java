package press.newpoint.jarvis.jarvis_app;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.background.WidgetUtils;

import java.util.List;

public final class AssistTile extends TileService {
    @Override
    public final void onClick() {
        super.onClick();
        // From API 34 the PendingIntent overload of startActivityAndCollapse is used; older
        // versions take the Intent.
        if (Build.VERSION.SDK_INT >= 34) {
            boolean z = AssistActivity.isRunning;
            PendingIntent assistPendingIntent = WidgetUtils.buildAssistPendingIntent(this, false);
            startActivityAndCollapse(assistPendingIntent);
            return;
        }
        boolean z2 = AssistActivity.isRunning;
        Intent assistIntent = WidgetUtils.buildAssistIntent(this, false);
        startActivityAndCollapse(assistIntent);
    }

    @Override
    public final void onStartListening() {
        String str;
        super.onStartListening();
        Tile qsTile = getQsTile();
        if (qsTile != null) {
            SharedPreferences widgetPrefs = WidgetUtils.getWidgetPrefs(this);
            List list = TodayWidget.widgetKeys;
            String str2 = "txt_" + "say_to";
            String string = widgetPrefs.getString(str2, null);
            // An empty or missing txt_say_to value falls back to the default label.
            if (string != null) {
                if (string.length() <= 0) {
                    string = null;
                }
                str = string != null ? string : "Сказать PlanMe";
            } else {
                str = "Сказать PlanMe";
            }
            // Label and state are reset each time the tile starts listening, so a changed label
            // shows the next time the panel opens.
            qsTile.setLabel(str);
            qsTile.setState(1);
            qsTile.updateTile();
        }
    }
}
