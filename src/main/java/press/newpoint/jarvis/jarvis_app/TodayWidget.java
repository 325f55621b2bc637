/*
 * Home-screen widget provider that redraws every placed instance from
 * WidgetUtils.buildSummaryViews on each update broadcast.
 */
package press.newpoint.jarvis.jarvis_app;

import app.background.WidgetUtils;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class TodayWidget extends AppWidgetProvider {
    /**
     * Public list of widget data key names for use by other code; its order and contents are fixed
     * here.
     */
    public static final List<String> widgetKeys = CollectionsKt.listOf(new String[]{
            "headline", "rows", "next", "updated", "goal",
            "moment", "date", "plan", "deadline",
            "week", "hero_level", "hero_frac", "spheres",
            "progress_on",
            "lbl_plan", "lbl_deadline", "lbl_step",
            "lbl_week", "lbl_level"});

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Each id gets its own freshly built views; an empty ids array updates nothing.
        for (int id : ids)
            manager.updateAppWidget(id, WidgetUtils.buildSummaryViews(context));
    }
}
