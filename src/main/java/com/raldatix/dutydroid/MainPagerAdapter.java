package com.raldatix.dutydroid;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * A page's position is its index in views, and views stays sorted by each view's integer tag, the
 * month offset.
 */
public class MainPagerAdapter extends PagerAdapter {

    static final String LOG_TAG = "MainPagerAd";

    // Contains all FrgDtyView views that are already in or are to be placed in the ViewPager
    private final ArrayList<View> views = new ArrayList<>();

    @Override
    public int getItemPosition(Object object) {
        // Returns POSITION_NONE if the view is not in the list, otherwise its index
        int index = views.indexOf(object);
        // A view still in the list reports its current index, so an insert shifts existing pages
        // instead of recreating them.
        if (index == -1) {
            index = POSITION_NONE; // index at -2
        }
        return index;
    }

    /**
     * The page views are put as children of the container view, so the pager can sort out which are the pages.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.d(LOG_TAG, "destroyItem: position " + position);
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The tag is a month offset from the current month. A four-digit year keeps its last two
        // digits.
        int m_monthOffset = (int) this.getView(position).getTag();
        Calendar newcal = Calendar.getInstance();
        newcal.add(newcal.MONTH, m_monthOffset);
        int year = newcal.get(Calendar.YEAR);
        String b = String.valueOf(year);
        b = b.substring(2);

        return newcal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + " '" + b;
    }

    /**
     * Inserts in ascending tag order and replaces any view with an equal tag. With tags [-1,0,2],
     * adding tag 1 returns 2 and gives [-1,0,1,2]. The loop stops right after removing, so it
     * never iterates a modified list.
     */
    public int addView(View view) {

        int i = 0;
        int tag = (int) view.getTag();
        for (View v : views) {
            int newtag = (int) v.getTag();
            if (tag > newtag) i++;
            else {
                // If we have same MonthOffset pager already, delete it
                if (tag == newtag) views.remove(i);
                break;
            }
        }
        views.add(i, view);
        return i;
    }

    public int removeView(ViewPager pager, View view) {
        // A view not in the list gives -1, which views.remove rejects with an exception.
        Log.d(LOG_TAG, "removeView with index " + views.indexOf(view));
        return removeView(pager, views.indexOf(view));
    }

    public int removeView(ViewPager pager, int position) {
        Log.d(LOG_TAG, "removeView. position " + position);

        // Detaching the adapter first lets the pager destroy its pages while views still holds
        // them at their old positions. Reattaching then rebuilds the pages from the shortened
        // list.
        pager.setAdapter(null);
        views.remove(position);
        pager.setAdapter(this);
        return position;
    }

    public View getView(int position) {
        log("getView. position " + position);
        // These checks only log. An out-of-range position still throws from get.
        if (views != null && !views.isEmpty()) {
            if (views.size() <= position)
                log("### ### ### views only size ### ### ###" + views.size() + ", position " + position);
        } else log("!! views is null or empty!");

        return views.get(position);
    }

    public static void log(String message){
        Activity_Main.writelog(LOG_TAG, message);
    }
}
