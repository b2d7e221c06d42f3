/*
 * On each widget update it only starts MainService with the widgetfilldetails extra and returns.
 * The widget's contents come from the service, and appWidgetIds are not used.
 */
package renvania.musicplayer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The larger home-screen widget. MainService fills it (updateWidget1); this only asks for that.
 */
public class MainWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            Intent launchIntent = new Intent(context, MainService.class);
            launchIntent.putExtra("widgetfilldetails", true);
            // Any failure to start the service is caught and ignored, so that update leaves the
            // widget as it was.
            context.startService(launchIntent);
        } catch (Exception e) {
        }
    }
}
