package com.raldatix.dutydroid;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.raldatix.dutydroid.tools.TimeTools;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Supplies the widget's list rows from the events that SQL returns for the next year.
 */
class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    final static String	LOG_TAG = "WdgSrv";
    private final Context mContext;
    private final int mAppWidgetId;

    Long lCurDay, lThisDay;
    EventView widgetEventView;
    List<DataClass.EventData> myevents;

    static TimeTools myTimeTools;
    String	timeSuffix = "";
    SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;
    TimeZone outputTimeZone;

    /**
     * Loads the list here, so getCount works even before the first onDataSetChanged.
     */
    public StackRemoteViewsFactory(Context context, Intent intent) {
        log ("StackRemoteViewsFactory");
        lCurDay = lThisDay = 0L;
        mContext = context;
        myTimeTools = new TimeTools( mContext );
        widgetEventView = new EventView(mContext);

        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);

        SQL sql_handler = new SQL(context);

        long lFromDate = TimeTools.lToday;
        // TODO: X-intCfg
        long lToDate = lFromDate + (long) 365 * 24 * 60 * 60 * 1000;
        log("getEventList: " + lFromDate + " - " + lToDate);
        myevents = sql_handler.getEventList(lFromDate, lToDate);
        log ("received lsit: " + myevents.size());
        sql_handler.close();
    }

    @Override
    public void onCreate() {
        log (  "onCreate()" );

        savedData = mContext.getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE);
        sp_editor = savedData.edit();
    }

    @Override
    public void onDestroy() {
        // In onDestroy() you should tear down anything that was
        // setup for your data source, eg. cursors, connections, etc.
        log ( "onDestroy()" );
    }

    @Override
    public int getCount() {
        int icount = myevents.size();
        log ( "getCount() returns " + icount );
        return	icount;
    }

    @Override
    public RemoteViews getViewAt(int position) {

        // Here we define the layout for the row in the list.
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.listview_item_widget);

        // Set the text based on the position.
        DataClass.EventData event = myevents.get(position);
        DataClass.EventViewData viewData = new EventView(mContext).getFromEvent(event);

        int iBgColorMaster = ContextCompat.getColor(mContext, R.color.black);
        // 255 * 0.75 = 191.25, rounded to 191, so each entry is 75% opaque over the black master
        // background.
        int iBgColor = ColorUtils.setAlphaComponent(viewData.iBgColor, Math.round(255 * 0.75f));

        rv.setInt(R.id.llMaster, "setBackgroundColor", iBgColorMaster);
        rv.setInt(R.id.llEntry, "setBackgroundColor", iBgColor);

        // A day header is shown only when the event carries both a date and a weekday. Otherwise
        // the thin divider is shown.
        boolean bAddDivider = (viewData.sDate != null && viewData.sDayOfWeek != null);
        if (bAddDivider) {
            lCurDay = lThisDay;

            rv.setTextViewText(R.id.tvDayOfWeek, viewData.sDayOfWeek);
            rv.setTextViewText(R.id.tvDate, viewData.sDate);

            rv.setViewVisibility(R.id.llNewDay, View.VISIBLE);
            rv.setViewVisibility(R.id.llDivider, View.GONE);




        } else {
            rv.setViewVisibility(R.id.llNewDay, View.GONE);
            rv.setViewVisibility(R.id.llDivider, View.VISIBLE);
        }

        String sTitle = viewData.tv1;
        String sSubTitle = viewData.tv2;
        String sTimeInfo = viewData.tv3;
        // A title that is empty or only a newline falls back to the subtitle, so the subtitle then
        // shows twice.
        if (sTitle.isEmpty() || sTitle.equals("\n")) {
            sTitle = sSubTitle;
        }


        // put end time on its own line below start time
        String str0Cnt = "(\\d{2}:\\d{2}.*)\\s-\\s(\\d{2}:\\d{2}.*)\\s*(.*)";
        Pattern pattern0Cnt = Pattern.compile(str0Cnt);
        Matcher matcher0Cnt = pattern0Cnt.matcher(sTimeInfo);
        if (matcher0Cnt.find()) {
            sTimeInfo = matcher0Cnt.group(1) + "\n" + matcher0Cnt.group(2);
        }



        // Zero means no resource, and the layout's default is kept. The RemoteViews is new for
        // every row, so nothing carries over.
        if (viewData.iIconBackground > 0){
            rv.setInt(R.id.iv_icon,
                    "setBackgroundResource",
                    viewData.iIconBackground);
        }
        if (viewData.iIconDrawable > 0) {
            rv.setImageViewResource(R.id.iv_icon, viewData.iIconDrawable);
        }

        rv.setTextViewText(R.id.tv_1, sTitle);
        rv.setTextViewText(R.id.tv_2, sSubTitle);
        rv.setTextViewText(R.id.tv_3, sTimeInfo);


        // Next, we set a fill-intent which will be used to fill-in the pending intent template.
        Bundle extras = new Bundle();
        // The extras are empty, so a click fires the template intent with nothing filled in.
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        rv.setOnClickFillInIntent(R.id.llEntry, fillInIntent);

        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // You can create a custom loading view (for instance when getViewAt() is slow.) If you
        // return null here, you will get the default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onDataSetChanged() {
        // This is triggered when you call AppWidgetManager notifyAppWidgetViewDataChanged
        // on the collection view corresponding to this factory. You can do heaving lifting in
        // here, synchronously. The widget will remain in its current state while work is
        // being done here, so you don't need to worry about locking up the widget.
        log ( "onDataSetChanged" );
        Long lTime = new Date().getTime();

        SQL sql_handler = new SQL(mContext);

        // Reloads the same one-year window, starting from TimeTools.lToday as it stands now.
        long lFromDate = TimeTools.lToday;
        // TODO: X-intCfg
        long lToDate = lFromDate + (long) 365 * 24 * 60 * 60 * 1000;
        log("getEventList: " + lFromDate + " - " + lToDate);
        myevents = sql_handler.getEventList(lFromDate, lToDate);
        log ("received lsit: " + myevents.size());
        sql_handler.close();
    }

    public void log (String sMessage) {
        Activity_Main.writelog(LOG_TAG, sMessage);
    }
}
