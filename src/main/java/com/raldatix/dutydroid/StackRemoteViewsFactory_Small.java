/*
 * Supplies the rows of a small home-screen widget list built from the events of the next duty
 * period. The events are loaded from SQL when the factory is built and loaded again on each
 * onDataSetChanged. getViewAt turns one event into a RemoteViews row through
 * EventView.getFromEvent. Each row shows a day header when the event data carries both a date and
 * a weekday, and a thin divider otherwise, and its "start - end" time text is split onto two
 * lines. Every row uses one layout type, and the row position serves as its id.
 */
package com.raldatix.dutydroid;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.graphics.ColorUtils;

import com.raldatix.dutydroid.tools.TimeTools;

import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class StackRemoteViewsFactory_Small implements RemoteViewsService.RemoteViewsFactory {

    static final String LOG_TAG = "WdgSrvSmall";
    Long lCurDay = 0L;
    Long lThisDay = lCurDay;
    String timeSuffix = "";
    static TimeTools myTimeTools;
    List<DataClass.EventData> myevents;
    EventView widgetEventView;
    SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;
    TimeZone outputTimeZone;
    private final int mAppWidgetId;
    private final Context mContext;

    public StackRemoteViewsFactory_Small(Context context, Intent intent) {
        log("StackRemoteViewsFactory");
        this.mContext = context;
        myTimeTools = new TimeTools(context);
        widgetEventView = new EventView(context);

        // Falls back to AppWidgetManager.INVALID_APPWIDGET_ID when the intent carries no widget
        // id.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        final SQL isql = new SQL(context);
        // The list is loaded here as well as in onDataSetChanged, so getCount has data before the
        // first refresh; the SQL helper is closed right after the query.
        myevents = isql.getEventListNextDutyPeriod();
        log("received lsit: "+myevents.size());
        isql.close();
    }

    public void onCreate() {
        log("onCreate()");

        // initialize the saved data structure
        savedData = mContext.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        sp_editor = savedData.edit();
    }

    public void onDestroy() {
        log("onDestroy()");
    }


    public int getCount() {
        log("getCount() returns "+myevents.size());
        return (myevents.size());
    }

    /*
     *  Similar to getView of Adapter where instead of View
     *  we return RemoteViews
     *
     */
    public RemoteViews getViewAt(int position) {

        // setup return view from widget-layout
        RemoteViews row = new RemoteViews(mContext.getPackageName(), R.layout.listview_item_widget_small);
        // The position is expected in [0, getCount()). A new EventView per row turns the raw event
        // into display data: texts, colours and icon resources.
        final DataClass.EventData myEvent = myevents.get(position);
        final EventView myEventView = new EventView(mContext);
        final DataClass.EventViewData myEventData = myEventView.getFromEvent(myEvent);

        // The outer frame is painted black, and the inner cell gets the event's colour with alpha
        // 191 (255 × 0.75 = 191.25, rounded), so a quarter of the black shows through.
        row.setInt(R.id.llMaster, "setBackgroundResource", R.color.black);

        // ***
        // * set the inner cells background color (same as in listview cells)
        // **

        // "alpha" (transparency) level, in the range [0..255]
        final int alpha = Math.round(255 * .75f);

        // set transparent color
        row.setInt(R.id.llEntry, "setBackgroundColor", ColorUtils.setAlphaComponent(myEventData.iBgColor, alpha));

        // ***
        // * prepare & paint new day header, if necessary
        // **

        boolean isNewDay = myEventData.sDate != null && myEventData.sDayOfWeek != null;
        // Both visibilities are set in each branch, so a row never relies on the layout's defaults
        // for header or divider.
        if (isNewDay) {
            lCurDay = lThisDay;
            row.setTextViewText(R.id.tvDayOfWeek, myEventData.sDayOfWeek);
            row.setTextViewText(R.id.tvDate, myEventData.sDate);

            row.setViewVisibility(R.id.llNewDay, View.VISIBLE);
            row.setViewVisibility(R.id.llDivider, View.GONE);
        } else {
            row.setViewVisibility(R.id.llNewDay, View.GONE);
            row.setViewVisibility(R.id.llDivider, View.VISIBLE);
        }

        // ***
        // * replace/prepare text for row
        // **

        // prepare text for row

        String tv1text = myEventData.tv1;
        String tv2text = myEventData.tv2;
        String tv3 = myEventData.tv3;
        String tv3text = tv3;
        // When tv1 is empty or only a newline, tv2 is shown in its place.
        if (tv1text.isEmpty() || tv1text.equals("\n")) { tv1text = tv2text; }

        // split "HH:mm... - HH:mm..." into two lines
        String sRegex = "(\\d{2}:\\d{2}.*)\\s-\\s(\\d{2}:\\d{2}.*)\\s*(.*)";
        // Group 1 is greedy, so the split falls at the last " - " that is followed by HH:mm. For
        // example, "08:30 - 16:45" becomes "08:30\n16:45". Text that does not match is shown
        // unchanged.
        Pattern p = Pattern.compile(sRegex);

        Matcher m = p.matcher(tv3);
        if (m.find()) {
            String s1 = m.group(1);
            String s2 = m.group(2);
            tv3text = s1+"\n"+s2;
        }

        // ***
        // * add row data to cells
        // **

        if (myEventData.iIconBackground >0) {
            // Zero means no resource, so the icon background and drawable are set only for
            // positive ids; otherwise the layout's own icon stays.
            row.setInt(R.id.iv_icon, "setBackgroundResource",myEventData.iIconBackground);
        }
        if (myEventData.iIconDrawable >0) {
            row.setImageViewResource(R.id.iv_icon, myEventData.iIconDrawable);
        }
        row.setTextViewText(R.id.tv_1, tv1text);
        row.setTextViewText(R.id.tv_3, tv3text);

        // An empty fill-in intent makes a tap on the entry fire the list's click template; with no
        // extras, every row sends the same intent.
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        intent.putExtras(extras);

        row.setOnClickFillInIntent(R.id.llEntry, intent);

        return (row);
    }

    /**
     * Returning null lets the widget host show its default loading view.
     */
    public RemoteViews getLoadingView() {
        return (null);
    }

    public int getViewTypeCount() {
        return (1);
    }

    public long getItemId(int position) {
        return (position);
    }

    public boolean hasStableIds() {
        // Ids are plain positions, which shift whenever the list is reloaded, so they are reported
        // as unstable.
        return (false);
    }

    public void onDataSetChanged() {
        // if do some heavy lifting, call this on worker thread not here
        log("onDataSetChanged");

        // Replaces the whole list with a fresh query; it runs synchronously in this callback.
        final SQL isql = new SQL(mContext);
        myevents = isql.getEventListNextDutyPeriod();
        log("received lsit: "+myevents.size());
        isql.close();
    }

    public void log(String sMsg) {
        Activity_Main.writelog(LOG_TAG,sMsg);
    }
}
