package com.raldatix.dutydroid;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.raldatix.dutydroid.tools.TimeTools;

import java.util.Date;

/**
 * Large widget: a list of rows served through WidgetService, a tap that opens the app, and a
 * refresh button that starts an update service.
 */
public class WidgetProvider extends AppWidgetProvider {

    static final String LOG_TAG = "WdgPrv";
    public static String CLICK_ACTION = "com.raldatix.dutydroid.widget.CLICK";
    public static String TODAY_ACTION = "com.raldatix.dutydroid.widget.TODAY";
    TimeTools myTimeTools = null;
    SharedPreferences savedData;

    /**
     * Fields are set here on each broadcast. savedData must be assigned before super.onReceive,
     * which dispatches to onUpdate, where it is read.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (myTimeTools == null) myTimeTools = new TimeTools(context);
        savedData = context.getSharedPreferences(Activity_Main.PREFS_FILE, 0);

        final Vibrator vb = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        if (action.equals(CLICK_ACTION)) {
            log("CLICK_ACTION");
            vb.vibrate(20);

            Toast.makeText(context, "starting app..", Toast.LENGTH_SHORT).show();
            Intent newIntent = new Intent(context, Activity_Main.class);
            // Starting an activity from a receiver context requires a new task.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(newIntent);
        }
        else if (action.equals(TODAY_ACTION)) {
            log("TODAY_ACTION");
        }
        else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            log("android.appwidget.action.APPWIDGET_UPDATE");
        }

        // Kept last so the fields above are set before dispatch to onUpdate and the other
        // callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        log ("onUpdate");
        if (myTimeTools == null) myTimeTools = new TimeTools(context);
        // Update each of the widgets with the remote adapter
        for (int i = 0; i < appWidgetIds.length; ++i) {
            // Here we setup the intent which points to the WidgetService which will
            // provide the views for this collection.
            Intent intentService = new Intent(context, WidgetService.class);
            intentService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // When intents are compared, the extras are ignored, so we need to embed the extras
            // into the data so that the extras will not be ignored.
            intentService.setData(Uri.parse(intentService.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews rv = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout);
            rv.setRemoteAdapter(R.id.lvWidget, intentService);

            // The empty view is displayed when the collection has no items. It should be a sibling
            // of the collection view.
            rv.setEmptyView(R.id.lvWidget, R.id.empty_view);

            // Here we setup the a pending intent template. Individuals items of a collection
            // cannot setup their own pending intents, instead, the collection as a whole can
            // setup a pending intent template, and the individual items can set a fillInIntent
            // to create unique behavior on an item to item basis.
            Intent clickIntentTemplate = new Intent(context, WidgetProvider.class);
            clickIntentTemplate.setAction(CLICK_ACTION);
            clickIntentTemplate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Per-widget data keeps each widget's PendingIntent distinct. Otherwise, with request
            // code 0 and FLAG_UPDATE_CURRENT, they would collapse into one and share the last
            // extras.
            clickIntentTemplate.setData(Uri.parse(clickIntentTemplate.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent pendingOpenIntent =
                    PendingIntent.getBroadcast(context, 0, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setPendingIntentTemplate(R.id.lvWidget, pendingOpenIntent);

            // setup intent go to dayview:
            Intent todayIntentTemplate = new Intent(context, WidgetProvider.class);
            todayIntentTemplate.setAction(TODAY_ACTION);
            todayIntentTemplate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            todayIntentTemplate.setData(Uri.parse(todayIntentTemplate.toUri(Intent.URI_INTENT_SCHEME)));

            // Without savedData, the refresh button gets no click action.
            if (savedData != null) {
                Intent update_intent;
                // "CFG" selects the AVIASO service with month "0"; any other value, including
                // none, uses the AIMS service.
                if (savedData.getString("sAirline", "").equals("CFG")) {
                    update_intent = new Intent(context, UpdateServiceAVIASO.class);
                    update_intent.putExtra("sMonth", "0");
                }
                else
                    update_intent = new Intent(context, UpdateServiceAIMS.class);
                update_intent.putExtra("bWidgetStart", true);

                int UID = 0;
                // Fixed request code 0 and no per-widget data mean every widget shares this
                // PendingIntent, and FLAG_UPDATE_CURRENT keeps the latest extras.
                PendingIntent pi = PendingIntent.getService(context, UID, update_intent, PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setOnClickPendingIntent(R.id.bRefresh, pi);
            }


            // display last refresh info:
            String sRefreshInfo = "refreshed";
            setWidgetStatusLine(rv, sRefreshInfo);

            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
            // Makes the list fetch its rows again through the factory.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.lvWidget);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


    /**
     * Prefixes the current time in TimeTools.outputTimeZone. The status bar is hidden when the
     * text is empty or contains "refreshed", so onUpdate always hides it.
     */
    void setWidgetStatusLine (RemoteViews rv, String sNew) {
        String s = TimeTools.Long2Time(new Date().getTime(), TimeTools.outputTimeZone) + ": " + sNew;
        rv.setTextViewText(R.id.tvWidgetStatus, s);
        if (sNew.isEmpty() || sNew.contains("refreshed")) rv.setViewVisibility(R.id.llStatusBar, View.GONE);
        else rv.setViewVisibility(R.id.llStatusBar, View.VISIBLE);
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    /**
     * Shares the tag "WdgPrv" with WidgetProvider_Small.
     */
    public static void log (String s) {
        Activity_Main.writelog(LOG_TAG, s);
    }

}
