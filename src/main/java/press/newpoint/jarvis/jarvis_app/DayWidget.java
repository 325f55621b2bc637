package press.newpoint.jarvis.jarvis_app;

import app.background.WidgetUtils;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public final class DayWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids)
            manager.updateAppWidget(id, WidgetUtils.buildDayViews(context));
    }
}
