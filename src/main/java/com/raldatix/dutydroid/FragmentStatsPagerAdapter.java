/*
 * Supplies the two stats pages: position 0 is an overview fragment and any other position an
 * analysis fragment, each given its position plus 10 as section number, with tab titles taken from
 * tabTitles.
 */
package com.raldatix.dutydroid;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class FragmentStatsPagerAdapter extends FragmentPagerAdapter
{
    final int PAGE_COUNT = 2;
    private final String tabTitles[] = new String[] {"Overview", "Analysis"};
    private final Context context;

    public FragmentStatsPagerAdapter(FragmentManager fm, Context context)
    {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position)
    {
        if (position == 0)
            return FragmentStatsOverview.newInstance(position + 10);
        else
            return FragmentStatsAnalysis.newInstance(position + 10);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Valid positions are 0 and 1, matching getCount; any larger index would run past
        // tabTitles.
        return tabTitles[position];
    }

    @Override
    public int getCount()
    {
        return PAGE_COUNT;
    }
}
