/*
 * Hosts the statistics screen as two swipeable tabs, Overview and Analysis, which
 * FragmentStatsPagerAdapter serves through this fragment's child fragment manager. The pager and
 * tab strip are looked up in the activity's view tree in onActivityCreated, so they must already
 * be part of the attached layout. A page-change listener added in onStart and removed in onStop
 * refreshes the Analysis page when it is selected and its data is stale. The Overview page can
 * call removeTabLayout to hide the tabs and lock swiping.
 */
package com.raldatix.dutydroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Date;

public class FragmentStats extends Fragment implements FragmentStatsOverview.removeTabLayoutListener
{
    // log tag
    final static String LOG_TAG = "FrgStats";

    // define context for later use
    Context mCtx;

    // define which sections for fragment and bundle
    private static final String ARG_SECTION_NUMBER = "section_number";

    // static reference to the last created fragment
    static FragmentStats fragment;

    // savedData = shared preference
    static SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;

    // members to update tab pager
    TabLayout tlSlidingTabs;
    ViewPager viewPager;
    FragmentStatsPagerAdapter pagerAdapter;
    ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * sets section number to fragment and bundle; returns instance
     */
    public static FragmentStats newInstance(int sectionNumber)
    {
        fragment = new FragmentStats();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }
    public FragmentStats()
    {
        // Runs for every construction, including the one made by newInstance and any made by the
        // framework when it recreates the fragment.
        log("FragmentStats(): without newInstance");
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        log("onAttach()");
        mCtx = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        log("onCreateView()");

        View rootView = inflater.inflate(R.layout.frag_stats, container, false);

        // get shared preferences for editing and storing it
        savedData = mCtx.getSharedPreferences(Activity_Main.PREFS_FILE, 0); // mode private
        sp_editor = savedData.edit();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        log("onActivityCreated()");

        // enable option menu
        setHasOptionsMenu(true);

        // setup viewPager and tabs
        pagerAdapter = new FragmentStatsPagerAdapter(getChildFragmentManager(), getActivity());
        // Found through the activity rather than rootView, so this relies on the pager being in
        // the activity's current view hierarchy; the child fragment manager passed to the adapter
        // keeps the pages owned by this fragment.
        viewPager = (ViewPager) getActivity().findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);

        tlSlidingTabs = (TabLayout) getActivity().findViewById(R.id.sliding_tabs);
        // Links the tabs to the pager, so tab titles come from getPageTitle and tapping a tab
        // switches pages.
        tlSlidingTabs.setupWithViewPager(viewPager);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        pageChangeListener = new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                if (position == 0)
                {
                    log("pos 0");
                }
                else
                {
                    log("pos 1");
                    // Reaches the Analysis page in two steps: it finds this stats fragment in the
                    // activity by its tag, then finds the child fragment under the tag
                    // FragmentPagerAdapter gives its pages, "android:switcher:" plus pager id plus
                    // position. The cast holds because the adapter's only page other than 0 is
                    // FragmentStatsAnalysis.
                    FragmentManager fmMainFragments = getActivity().getSupportFragmentManager(); // find FrgStats
                    Fragment frgFragmentStats = fmMainFragments.findFragmentByTag(Activity_Main.fragmentTAGS[5]);
                    FragmentManager fmSubFragment = frgFragmentStats.getChildFragmentManager();
                    FragmentStatsAnalysis pageFragment = (FragmentStatsAnalysis) fmSubFragment.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + viewPager.getCurrentItem());
                    long lCurrentTime = new Date().getTime();
                    long lRefreshDiff = lCurrentTime - pageFragment.lRefreshTime;

                    // Refreshes when lRefreshTime is negative, or when it is positive and more
                    // than 15 minutes (900000 ms) old. For example, a refresh 20 minutes ago gives
                    // 1200000 ms and triggers refreshView, one 10 minutes ago does not, and a
                    // value of exactly 0 never does.
                    if ((pageFragment.lRefreshTime < 0) || (pageFragment.lRefreshTime > 0 && lRefreshDiff > (1000 * 60 * 15)))
                    {
                        pageFragment.refreshView();
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        };
        // Added here and removed in onStop, so the listener is registered once per started period
        // instead of piling up across restarts.
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onStop()
    {
        super.onStop();
        viewPager.removeOnPageChangeListener(pageChangeListener);
    }

    public void log(String message)
    {
        Activity_Main.writelog(LOG_TAG, message);
    }

    /**
     * implementation of removeTabLayoutListener
     * @param bLargeMap boolean if a large map is selected
     */
    @Override
    public void removeTabLayout(final boolean bLargeMap)
    {
        log("removeTabLayout: " + bLargeMap);
        if (bLargeMap)
        {
            tlSlidingTabs.setVisibility(View.GONE);
        }
        else
        {
            tlSlidingTabs.setVisibility(View.VISIBLE);
        }

        // Each call installs a new touch listener over the previous one. Returning true consumes
        // every touch on the pager, so it cannot be swiped to another page while bLargeMap is set;
        // returning false lets the pager handle touches normally.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (bLargeMap)
                    return true; // disable swiping between pages
                else
                    return false; // enables swiping between pages
            }
        });
    }
}
