/*
 * Provides a search dialog over stored duty events, with one simple text mode and one clause-based
 * mode that are switched by a toggle. A free-text term goes to SQL.searchAll, and the matching
 * EventData list is shown through DutiesArrayAdapter. Tapping a result row opens SQL_View details
 * for that event. In clause mode, SearchArrayAdapter edits a shared list of SearchData rows in
 * place, and advancedSearch reads those rows back. SearchData builds its spinner adapters from the
 * outer mCtx, so onCreate must run before any row is drawn.
 */
package com.raldatix.dutydroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.raldatix.dutydroid.DataClass.EventData;
import com.raldatix.dutydroid.DataClass.EventViewData;
import com.raldatix.dutydroid.tools.TimeTools;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Dialog fragment that reports back to its target fragment, which must implement
 * DialogClickListener.
 */
public class DialogSearchDuty extends DialogFragment
{

   //result specific vars
   private     DialogClickListener callback;

   //general vars
   static      final String LOG_TAG      = "SearchDty";
   /**
    * Set in onCreate from getActivity(), and used by SearchData to build its spinner adapters.
    */
   Context     mCtx;

   //Dlg specific vars
   AlertDialog dialog                    = null;

   //Data specific vars
   TimeTools                 myTimeTools;
   /**
    * Opened in onCreateDialog from Activity_Main.PREFS_FILE in private mode.
    */
   SharedPreferences         savedData;
   SharedPreferences.Editor  sp_editor;

   //View vars
   SearchArrayAdapter        searchBarAdapter;
   /**
    * Free-text field shown in simple mode, and hidden in clause mode.
    */
   AutoCompleteTextView      actvSearch;
   /**
    * Holds one row per SearchData clause, and is visible only in clause mode.
    */
   ListView                  lvAdvancedSearch;
   /**
    * Results for both search modes go here; a null adapter empties it.
    */
   ListView                  lvSearchResults;


   /**
    * Callback contract for the target fragment that receives the dialog result.
    */
   public interface DialogClickListener {   //Used for onClick event result.
      void onClickOK();
   }

   /**
    * Runs before onCreateDialog in the fragment lifecycle, so mCtx and callback are ready when the
    * view is built.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      try
      {
         // A target that does not implement the interface fails here, and is rethrown with a
         // clearer message; a missing target leaves callback null, because casting null succeeds.
         callback = (DialogClickListener) getTargetFragment();   //Result will be sent to target fragment
      }
      catch (ClassCastException e)
      {
         throw new ClassCastException("Calling fragment must implement DialogClickListener interface");
      }

      mCtx = getActivity();
   }




      //**************************** Dialog creation ********************************************************
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState)
   {
      //initialize vars
      Activity mActivity      = getActivity();
      // Preferences and editor are read from the host activity each time the dialog is built.
      savedData               = mActivity.getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE);
      sp_editor               = savedData.edit();
      myTimeTools             = new TimeTools(mActivity);

      AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.MyAppCompatAlertDialogStyle);
      LayoutInflater      inflater = mActivity.getLayoutInflater();

      // Inflated with a null parent, because the AlertDialog supplies the container later through
      // setView.
      final View dialogView   = inflater.inflate(R.layout.dialog_search_duty, null);  //Load Dialog content from layout file
      View customTitleView    = inflater.inflate(R.layout.alertdialog_title, null);  //Load Dialog title from layout file
      builder.setCustomTitle(customTitleView);
      TextView titleText      = customTitleView.findViewById(R.id.tvTitle);           //get Dialog title
      titleText.setText("Event simpleSearch");
      ImageView titleIcon     = customTitleView.findViewById(R.id.ivTitle);           //get Dialog Icon
      titleIcon.setImageResource(R.drawable.ic_search_white_36dp);


      // Clause mode always starts with a single empty clause. This list is the same object that
      // SearchArrayAdapter edits, so rows added or removed there show up here.
      List<SearchData> searchClauses = new ArrayList<>();                          //Create Layout for first search bar
      searchClauses.add(new SearchData());
      searchBarAdapter = new SearchArrayAdapter(mActivity, searchClauses);
      lvAdvancedSearch = dialogView.findViewById(R.id.lvAdvancedSearch);
      lvAdvancedSearch.setAdapter(searchBarAdapter);


      lvSearchResults            = dialogView.findViewById(R.id.lvSearch);
      actvSearch                 = dialogView.findViewById(R.id.actvSearch);

      // Declared final so the anonymous listener can refer to the switch itself.
      final Switch swAdvancedSearch    = dialogView.findViewById(R.id.swAdvancedSearch);
      swAdvancedSearch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            // The switch is forced back to unchecked on every change. Only debug builds actually
            // change the mode; other builds show a Snackbar instead.
            swAdvancedSearch.setChecked(false);
            if(Activity_Main.DEBUG) setSearchOption(isChecked);
            else
               Snackbar.make(swAdvancedSearch, "feature under development..", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
         }
      });

      // Starts the dialog in simple text mode, which also runs a first search on whatever text the
      // field holds.
      setSearchOption(false);
      //Config dialog
      builder.setView(dialogView);
      builder.setTitle("Event simpleSearch");
      builder.setIcon(R.drawable.ic_search_white_36dp);


      //Create dialog
      dialog = builder.create();
      // Lets the dialog shrink when the soft keyboard opens, so the results list stays reachable
      // while typing.
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      return dialog;
   }



   /**
    * Switches visibility between the text field and the clause list, then runs the search that
    * matches the chosen mode.
    */
   void setSearchOption(boolean mode)
   {

      if (mode)
      {
         actvSearch.setVisibility(View.GONE);
         lvAdvancedSearch.setVisibility(View.VISIBLE);
         // Passes the adapter's live clause list, so the search sees whatever the clause rows
         // currently hold.
         advancedSearch(searchBarAdapter.searchClauses);
      }
      else
      {
         actvSearch.setVisibility(View.VISIBLE);
         lvAdvancedSearch.setVisibility(View.GONE);

         //Set Text Search bar
         String[] COUNTRIES = new String[]{"Belgium", "France", "Italy", "Germany", "Spain"};  //init auto suggest adapter
         // The suggestion list is a fixed array of words and does not come from stored events.
         ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, COUNTRIES);
         actvSearch.setAdapter(adapter);   //Set available suggestions
         // Every edit triggers a fresh database query through afterTextChanged.
         actvSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s){
               simpleSearch(actvSearch.getText().toString());
            }
         });

         // Runs once right away, so text already in the field gives results without waiting for an
         // edit.
         simpleSearch(actvSearch.getText().toString());
      }

   }

   /**
    * Queries every stored event for the term and replaces the result list. An empty term skips the
    * database and just clears the list.
    */
   void simpleSearch(String sTerm)
   {
      if(sTerm.length() <= 0)
      {
         lvSearchResults.setAdapter(null);
         return;
      }

      // A new SQL helper is opened for each query and closed as soon as the list comes back.
      SQL MySQL = new SQL(getActivity());
      ArrayList<EventData> result = MySQL.searchAll(sTerm);
      MySQL.close();

      // Dividers are removed so that each row's own layout draws the separation between rows.
      DutiesArrayAdapter MyAdapter = new DutiesArrayAdapter(getActivity(), result);
      lvSearchResults.setAdapter(MyAdapter);
      lvSearchResults.setDivider(null);
      lvSearchResults.setDividerHeight(0);
   }



   /**
    * Walks the clause list and reads each clause's selected attribute, operator and AND/OR joiner,
    * using the stored indices into its arrays.
    */
   void advancedSearch(List<SearchData> searchClauses)
   {
      String sSelection       = "";
      String sAndOr           = "";


      //the selection string is not assembled yet, only the clause elements are looked up
      for(SearchData sd : searchClauses)
      {
         // iSelAttribute comes from the attribute spinner position, so it stays within the
         // ten-entry saSearchAttribute array.
         String sAttribute       = sd.saSearchAttribute[sd.iSelAttribute];
         if( sd.saSearchOperator.length > sd.iSelOperator+1)
         {
            String sOperator     = sd.saSearchOperator[sd.iSelOperator];
         }


         if(sAndOr.isEmpty())
         sSelection              += "";
         // The joiner is kept for the next clause; index 0 selects the empty string, index 1 " AND
         // ", index 2 " OR ".
         sAndOr                  = sd.saAndOr[sd.iSelAndOr];
      }

      // The result list is cleared whenever the assembled selection is empty.
      if(sSelection.isEmpty())
      {
         lvSearchResults.setAdapter(null);
         return;
      }

      SQL MySQL = new SQL(getActivity());
      ArrayList<EventData> result = MySQL.searchAll("test");
      MySQL.close();

      DutiesArrayAdapter MyAdapter = new DutiesArrayAdapter(getActivity(), result);
      lvSearchResults.setAdapter(MyAdapter);
      lvSearchResults.setDivider(null);
      lvSearchResults.setDividerHeight(0);
   }



      //**************************** List of duties array adapter ********************************************************
   public class DutiesArrayAdapter extends ArrayAdapter<EventData>
   {
      /**
       * Same list as the ArrayAdapter holds; the helper methods below scan it.
       */
      private final Context        pCtx;
      private final List<EventData> events;

      /**
       * Each row is inflated from listview_item.
       */
      public DutiesArrayAdapter(Context pContext, ArrayList<EventData> events)
      {
         super(pContext, R.layout.listview_item, events);
         pCtx = pContext;
         this.events = events;
      }


      /**
       * Returns the index of the first event whose local date falls within today, or -1 if none
       * does. For example, today's start T covers T up to T + 86,400,000 ms, and an event at T +
       * 3,600,000 qualifies.
       */
      public int getTodaysPosition()
      {
         // Start of the current day in milliseconds, in TimeTools.outputTimeZone.
         Long lToday       = TimeTools.s_getDayMillis(new Date().getTime(), TimeTools.outputTimeZone);
         for (EventData event : events)
         {
            // 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day; the lower bound is inclusive
            // and the upper bound exclusive.
            if (event.lEventDateLcl >= lToday && event.lEventDateLcl < (lToday + 24L * 60L * 60L * 1000L)){
               return events.indexOf( event );
            }
         }

         return -1;
      }


      /**
       * Smallest lTimestamp in the list, or 0 when the list is empty.
       */
      public long getOldestTimestamp()
      {
         long lReturnvalue = 0L;
         for (EventData event : events)
         {
            // The check on lReturnvalue <= 0 lets the first event seed the minimum. Because of it,
            // a zero or negative value is replaced by the next event: timestamps 500, 300, 800
            // give 300, but 0 followed by 700 gives 700.
            if (event.lTimestamp < lReturnvalue || lReturnvalue <= 0)
               lReturnvalue = event.lTimestamp;
         }
         return lReturnvalue;
      }

      /**
       * Largest lTimemodified in the list. It returns 0 when the list is empty or when every value
       * is 0 or below.
       */
      public long getLastTimeModified()
      {
         long lReturnvalue = 0L;
         for (EventData event : events)
         {
            if (event.lTimemodified > lReturnvalue)
               lReturnvalue = event.lTimemodified;
         }
         return lReturnvalue;
      }

      /**
       * Builds a result row from the EventView mapping of its event, and wires press feedback plus
       * a tap that opens the details.
       */
      @SuppressLint("SetTextI18n")
      @Override
      public View getView(final int position, View convertView, ViewGroup parent)
      {
         LayoutInflater inflater = (LayoutInflater) pCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // A new row is inflated on every call, so convertView is not reused.
         View rowView = inflater.inflate(R.layout.listview_item, parent, false);

         TextView tv_1 = (TextView)rowView.findViewById(R.id.tv_1);
         TextView tv_2 = (TextView)rowView.findViewById(R.id.tv_2);
         TextView tv_3 = (TextView)rowView.findViewById(R.id.tv_3);
         ImageView iv_icon =(ImageView)rowView.findViewById(R.id.iv_icon);
         LinearLayout llRow = (LinearLayout)rowView.findViewById(R.id.llMaster);
         RelativeLayout llEntry = (RelativeLayout)rowView.findViewById(R.id.llEntry);


         final EventData dr            = events.get(position);
         // EventView turns the raw event into display texts, icon ids, colour and optional
         // day-header strings.
         EventViewData   evEventData   = new EventView(pCtx).getFromEvent(dr);
         tv_1.setText(evEventData.tv1);
         tv_2.setText(evEventData.tv2);
         tv_3.setText(evEventData.tv3);
         // A value of 0 or below means no icon background and no icon drawable, and the row keeps
         // its layout defaults.
         if(evEventData.iIconBackground > 0)
         iv_icon.setBackgroundResource(evEventData.iIconBackground);
         if(evEventData.iIconDrawable > 0)
         {
            iv_icon.setImageResource(evEventData.iIconDrawable);
            //scale some icons
            if(evEventData.iIconDrawable == R.drawable.ic_action_gamepad_grey ||
                  evEventData.iIconDrawable == R.drawable.ic_action_gamepad_white)
            {
               Drawable d1 = getResources().getDrawable(R.drawable.ic_beenhere_black_24dp);
               Drawable d2 = getResources().getDrawable(evEventData.iIconDrawable);

               // Scales the gamepad icons to 1.25 times the reference icon's minimum size. For
               // example, a reference height of 24 and a gamepad height of 48 give 1.25 × 24 / 48
               // = 0.625.
               float hfactor = (float)(1.25f*d1.getMinimumHeight())/d2.getMinimumHeight();
               float wfactor = (float)(1.25f*d1.getMinimumWidth())/d2.getMinimumWidth();

               iv_icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
               iv_icon.setScaleX(wfactor);
               iv_icon.setScaleY(hfactor);
            }
         }


         //Day header
         boolean bHasDayLineValue   = !(evEventData.sDate == null) && !(evEventData.sDayOfWeek == null);
         // The day header appears only when both the date and the weekday are set, and it replaces
         // the plain divider.
         if(bHasDayLineValue)
         {
            ((LinearLayout)rowView.findViewById(R.id.llNewDay)).setVisibility(View.VISIBLE);
            ((LinearLayout)rowView.findViewById(R.id.llDivider)).setVisibility(View.GONE);

            TextView tvDow = (TextView)rowView.findViewById(R.id.tvDayOfWeek);
            TextView tvDate = (TextView)rowView.findViewById(R.id.tvDate);

            tvDow.setText(evEventData.sDayOfWeek);
            tvDate.setText(evEventData.sDate);
         }

         //Colors
         llRow.setBackgroundColor(getResources().getColor(R.color.black));
         // The entry colour comes from the event, while the row behind it stays black.
         llEntry.setBackgroundColor(evEventData.iBgColor);

         // Starts fully opaque, so the press feedback always dims from 255.
         llEntry.getBackground().setAlpha(255);
         // Dims the entry to alpha 170 while pressed and restores it on release or cancel.
         llEntry.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
               if(event.getAction() == MotionEvent.ACTION_DOWN)
                  v.getBackground().setAlpha(170);
               else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                  v.getBackground().setAlpha(255);
               // Returning false leaves the event unconsumed, so the click listener below still
               // fires.
               return false;
            }
         });

         llEntry.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               log("onClick: " + dr.sDetails);
               // Gives a 25 ms vibration through the shared vibrator in Activity_Main before the
               // details open.
               Activity_Main.vibe.vibrate(25L);
               viewDetails(dr._id);
            }

         });

         return rowView;

      }
   }

   /**
    * Shows the stored event with this id through SQL_View.
    */
   void viewDetails(int id)
   {
      SQL_View svView = new SQL_View(getActivity());
      svView.showDetails(id);
   }


   //**************************** Search filter array adapter ********************************************************
   public class SearchArrayAdapter extends ArrayAdapter<SearchData>
   {
      /**
       * Used only to get the layout inflater for each row.
       */
      private final Context pCtx;
      /**
       * Shared with the dialog's clause list, so edits made here change what advancedSearch reads.
       */
      private final List<SearchData> searchClauses;


      public SearchArrayAdapter(Context pContext, List<SearchData> searchClauses)
      {
         super(pContext, R.layout.listview_item_search, searchClauses);
         pCtx = pContext;
         this.searchClauses = searchClauses;
      }


      /**
       * Builds one clause row with attribute, operator and AND/OR spinners. Each listener writes
       * the chosen index back into the SearchData at this position.
       */
      @SuppressLint("ClickableViewAccessibility")
      @Override
      public View getView(final int position, View convertView, ViewGroup parent)
      {
         LayoutInflater inflater = (LayoutInflater) pCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // A new row is inflated on every call, and the spinners are set again from the stored
         // indices.
         View rowView = inflater.inflate(R.layout.listview_item_search, parent, false);

         final Spinner spAndOr            = (Spinner)rowView.findViewById(R.id.spSearchAndOr);
         final Spinner spAttribute        = (Spinner)rowView.findViewById(R.id.spSearchAttribute);
         final Spinner spOperator         = (Spinner)rowView.findViewById(R.id.spSearchOperator);
         final AutoCompleteTextView actvSearchString        = (AutoCompleteTextView)rowView.findViewById(R.id.actvSearch);
         final Button bSearchDate         = (Button)rowView.findViewById(R.id.bSearchDate);


         // The clause this row edits; the listeners look it up again by position when they fire.
         final SearchData sSearchClauses            = searchClauses.get(position);


         // Restores the stored attribute, so redrawing a row keeps the user's choice.
         spAttribute.setAdapter(sSearchClauses.getAttributeArrayAdapter());   //Attribute Spinner init
         spAttribute.setSelection(sSearchClauses.iSelAttribute);
         // The first callback after setSelection reports the stored position, so the
         // changed-attribute branch stays idle.
         spAttribute.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
               int oldAttribute= searchClauses.get(position).iSelAttribute;
               searchClauses.get(position).iSelAttribute = pos;
               if(oldAttribute != pos)
               {
                  // Only a switch between string and time attributes changes the operator set. For
                  // example, going from Type to Dep_Time swaps contains/equals for >, <, ≥, ≤ and
                  // resets the operator to the first entry.
                  if( searchClauses.get(position).saSearchAttributeType[oldAttribute] != searchClauses.get(position).saSearchAttributeType[pos])
                  {
                     searchClauses.get(position).iSelOperator = 0;
                     spOperator.setAdapter(searchClauses.get(position).getOperatorArrayAdapter());   //Search Operator Spinner init
                     // A redraw shows the text field or the date button to match the new attribute
                     // type.
                     notifyDataSetChanged();
                  }
               }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
         } );


         // getOperatorArrayAdapter also sets saSearchOperator to the list that matches the current
         // attribute type.
         spOperator.setAdapter(sSearchClauses.getOperatorArrayAdapter());   //Search Operator Spinner init
         spOperator.setSelection(sSearchClauses.iSelOperator);
         spOperator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
               if(searchClauses.get(position).iSelOperator != pos)
                  searchClauses.get(position).iSelOperator =  pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
         } );


         // String attributes take typed text, and time attributes take a date button instead.
         if(sSearchClauses.saSearchAttributeType[sSearchClauses.iSelAttribute] == sSearchClauses.TYPE_STRING)
         {
            actvSearchString.setVisibility(View.VISIBLE);
            bSearchDate.setVisibility(View.GONE);
         }
         else
         {
            actvSearchString.setVisibility(View.GONE);
            bSearchDate.setVisibility(View.VISIBLE);
         }


         // No adapter is set on this spinner here, so its entries come from the row layout.
         spAndOr.setSelection(sSearchClauses.iSelAndOr);
         // Choosing an AND/OR joiner adds or removes the clauses after this row.
         spAndOr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
               if(searchClauses.get(position).iSelAndOr != pos)
               {
                  searchClauses.get(position).iSelAndOr = pos;
                  // Position 0 ends the chain: every clause after this row is dropped. For
                  // example, with three clauses, setting row 0 to 0 removes rows 1 and 2.
                  if(pos == 0)
                  {
                     while(searchClauses.size() > position+1)
                     {
                        searchClauses.remove(searchClauses.size()-1);
                     }
                  }
                  else if(searchClauses.size() <= position+1)
                  {
                     // A new empty clause is added only when this row is the last one, so changing
                     // an inner joiner does not add rows.
                     SearchData sdNew = new SearchData();
                     searchClauses.add(sdNew);
                  }
                  notifyDataSetChanged();
               }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
         } );

         return rowView;

      }
   }

   /**
    * One search clause, storing the chosen spinner indices and the option arrays they point into.
    * As an inner class, it reads mCtx from the dialog when it builds its adapters.
    */
   public class SearchData
   {
      static final String  OP_SMALLER             = "<";
      static final String  OP_SMALLER_OR_EQUAL    = "\u2264";
      static final String  OP_LARGER              = ">";
      static final String  OP_LARGER_OR_EQUAL     = "\u2265";
      static final String  OP_EQUALS              = "equals";
      static final String  OP_CONTAINS            = "contains";

      /**
       * Type codes for saSearchAttributeType; they decide which operator list and which input
       * widget a clause uses.
       */
      static final int  TYPE_STRING                = 0;
      static final int  TYPE_TIME                  = 1;


      /**
       * Spinner positions. iSelAttribute indexes saSearchAttribute, iSelOperator indexes
       * saSearchOperator, and iSelAndOr indexes saAndOr.
       */
      int iSelAndOr        = 0;
      int iSelAttribute    = 0;
      int iSelOperator     = 0;

      ArrayList<String>    alAndOr = new ArrayList<>(Arrays.asList("AND","OR"));

      final String   saSearchAttribute[]        = {"Dep_Time", "Arr_Time", "Type", "Details", "Dep_Place", "Arr_Place", "Reg", "AC", "Remark", "AddInfo"};
      /**
       * Parallel to saSearchAttribute, with one type per attribute: the first two are time
       * attributes and the other eight are string attributes.
       */
      final int      saSearchAttributeType[]    = {TYPE_TIME,  TYPE_TIME,  TYPE_STRING, TYPE_STRING, TYPE_STRING, TYPE_STRING, TYPE_STRING, TYPE_STRING, TYPE_STRING, TYPE_STRING};

      /**
       * Joiner texts indexed by iSelAndOr; position 0 gives the empty string for a clause with no
       * follower.
       */
      final String   saAndOr[]                  = {"", " AND ", " OR "};

      String         saSearchOperatorString[]   = {OP_CONTAINS, OP_EQUALS};
      String         saSearchOperatorTime[]     = {OP_LARGER, OP_SMALLER, OP_LARGER_OR_EQUAL, OP_SMALLER_OR_EQUAL};
      /**
       * Empty until getOperatorArrayAdapter points it at the string or time operator list.
       */
      String         saSearchOperator[]         = {};   // place holder, do not fill

      ArrayAdapter<String>    attributeArrayAdapter         = null;   //Spinner adapter for search attribute
      ArrayAdapter<String>    operatorArrayAdapter          = null;   //Spinner adapter for search operator



      SearchData()
      {
      }

      /**
       * Returns a fresh spinner adapter on each call, and also stores it in attributeArrayAdapter.
       */
      ArrayAdapter getAttributeArrayAdapter()
      {
         attributeArrayAdapter = new ArrayAdapter<>(mCtx, android.R.layout.simple_spinner_item, saSearchAttribute);   //Spinner adapter
         attributeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         return attributeArrayAdapter;
      }

      ArrayAdapter getOperatorArrayAdapter()
      {
         // The current attribute's type picks the operator list, so iSelOperator has to be reset
         // when the type changes.
         if(saSearchAttributeType[iSelAttribute] == TYPE_STRING)
            saSearchOperator = saSearchOperatorString;
         else
            saSearchOperator = saSearchOperatorTime;

         operatorArrayAdapter = new ArrayAdapter<>(mCtx, android.R.layout.simple_spinner_item, saSearchOperator);   //Spinner adapter
         operatorArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         return operatorArrayAdapter;
      }

   }

   /**
    * Writes the message to the shared app log with this dialog's tag.
    */
   public void log(String sMessage)
   {
      Activity_Main.writelog(LOG_TAG, sMessage);
   }

}
