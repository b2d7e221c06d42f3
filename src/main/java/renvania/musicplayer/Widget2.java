/*
 * Asks MainService to fill this widget. Each update starts the service with the widgetfilldetails2
 * extra set, ignores the given widget ids, and drops any exception from starting it.
 */
package renvania.musicplayer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The smaller home-screen widget. MainService fills it (updateWidget2); this only asks for that.
 */
public class Widget2 extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            Intent launchIntent = new Intent(context, MainService.class);
            launchIntent.putExtra("widgetfilldetails2", true);
            context.startService(launchIntent);
        } catch (Exception e) {
        }
    }
}
