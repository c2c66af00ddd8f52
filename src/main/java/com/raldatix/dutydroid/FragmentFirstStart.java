/*
 * Shows the first-start screen, whose floating action button opens the Preferences activity. Apart
 * from the Context captured in onAttach and the last instance kept statically by newInstance, the
 * fragment holds no state.
 */
package com.raldatix.dutydroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FragmentFirstStart extends Fragment
{
    // define context for later use
    Context mCtx;

    // define which sections for fragment and bundle
    private static final String ARG_SECTION_NUMBER = "section_number_1st_start";

    // static reference to the last created fragment
    static FragmentFirstStart fragment;



    /**
     * sets section number to fragment and bundle, returns instance
     */
    public static FragmentFirstStart newInstance(int sectionNumber)
    {
        // Each call overwrites this static field, so it refers only to the most recently created
        // instance.
        fragment = new FragmentFirstStart();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The button handler in onCreateView uses this Context, so it relies on onAttach having
        // run before any click.
        mCtx = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.frag_first_start, container, false);

        setHasOptionsMenu(true);

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab_firststart);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Starts the Preferences screen on top of the current activity, using the Context
                // stored in onAttach.
                Intent intent = new Intent(mCtx, Preferences.class);
                startActivity(intent);
            }
        });

        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

    }

    @Override
    public void onStop()
    {
        super.onStop();


    }
}
