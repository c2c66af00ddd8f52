/*
 * Builds personal flight statistics from the stored flight list and shows them as small tables,
 * with a dialog per section listing the full data. onCreateView creates the empty section tables;
 * refreshView then starts a background task that loads every flight and fills sorted maps: longest
 * and furthest sectors, latest landings, and visit counts for destinations, aircraft registrations
 * and colleagues. Progress updates redraw the tables on the UI thread, one section more after each
 * scan phase. Taps on rows and tables are turned off while a scan runs, then turned back on, and
 * onClick builds its dialog from whichever maps the last scan filled.
 */
package com.raldatix.dutydroid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.raldatix.dutydroid.DataClass.EventData;
import com.raldatix.dutydroid.tools.TimeTools;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * The fragment acts as its own click and touch listener. After each refresh the same instance is
 * handed to the sector rows and section tables, and onClick chooses the dialog contents by the
 * tapped view's string tag.
 */
public class FragmentStatsAnalysis extends Fragment implements View.OnClickListener, View.OnTouchListener {
	static final String LOG_TAG = "FrgStAn";
	public static final String ARG_PAGE = "ARG_PAGE";
	
	// treemaps
	TreeMap<Long,EventData> tmLongestFlight;
	/**
	 * Keys are distances in metres from Location.distanceBetween. A flight with the same distance
	 * as an earlier one replaces it, so each distinct value holds one flight.
	 */
	TreeMap<Float,EventData> tmFarthestFlight;
	/**
	 * Keyed by arrival time in epoch milliseconds, so lastKey is the most recent landing and the
	 * keys, walked backwards, run newest first.
	 */
	TreeMap<Long,EventData> tmLastLandings;
	/**
	 * Counts flights per arrival place. tmTopAircraft counts per registration and tmTopColleague
	 * per crew key (TLC, or the name when TLC is missing).
	 */
	TreeMap<String,Integer> tmTopDestination;
	TreeMap<String,Integer> tmTopAircraft;
	TreeMap<String,Integer> tmTopColleague;
	/**
	 * Maps the same crew key used in tmTopColleague to "Rank Name" for display. The last flight
	 * seen for a key supplies the text.
	 */
	TreeMap<String,String> tmColleagueDictionary;

	TimeTools myTimeTools;
	Context mCtx;
	SharedPreferences savedData;
	SharedPreferences.Editor sp_editor;
	
	TableLayout tlFlights;
	TableLayout tlLandings;
	TableLayout tlDestinations;
	TableLayout tlAircraft;
	TableLayout tlColleagues;
	TableRow trLongestSector;
	TableRow trFurthestSector;
	
	TextView tvStatus;

	/**
	 * These tags link views to the onClick branches. The four table tags must match the literal
	 * strings set in onCreateView.
	 */
	final String TagLongestSector = "LongestFlights";
	final String TagFurthestSector = "FurthestFlights";
	final String TagLandings = "Landings";
	final String TagDestinations = "Destinations";
	final String TagAircraft = "Aircraft";
	final String TagColleagues = "Colleagues";
	
	private int mPage;

	LinearLayout llBody;
	
	/**
	 * -1 until a refresh has run, 0 while one is in progress, and the completion time in epoch
	 * milliseconds afterwards.
	 */
	long lRefreshTime = -1;
	
	/**
	 * Stored so the inner task can restore the listeners after it has cleared them with
	 * setListeners(null, null).
	 */
	View.OnClickListener onClickThis;
	View.OnTouchListener onTouchThis;

	/**
	 * Phase numbers travel through publishProgress. setViews draws a section only when a later
	 * phase has been published (strict greater-than), so each section appears once its scan loop
	 * has finished.
	 */
	static int
		PHASE_INIT = 0,
		PHASE_FLIGHTS = 1,
		PHASE_DESTINATIONS = 3,
		PHASE_AIRCRAFT = 4,
		PHASE_COLLEAGUES = 5,
		PHASE_FINISHED = 10;
	
	public static FragmentStatsAnalysis newInstance(int page) {
	    Bundle args = new Bundle();
	    // Storing the page in the arguments bundle lets onCreate read it again when the system
	    // recreates the fragment.
	    args.putInt(ARG_PAGE, page);
	    FragmentStatsAnalysis fragment = new FragmentStatsAnalysis();
	    fragment.setArguments(args);
	    return fragment;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The context is kept for the SQL helpers and the dialog builder, which run after the
		// fragment is attached.
		mCtx = context;
		savedData = getActivity().getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE);
		sp_editor = savedData.edit();
		myTimeTools = new TimeTools(mCtx);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    mPage = getArguments().getInt(ARG_PAGE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

       // Inflate the layout
        View rootView = (ViewGroup) inflater.inflate(R.layout.frag_stats_analysis, container, false);
        llBody = (LinearLayout) rootView.findViewById(R.id.llBody);
		tvStatus = (TextView) rootView.findViewById(R.id.tvStatus);
		tvStatus.setText("initialising..");

        // Sections are appended to llBody in call order, so this sequence sets their order on
        // screen. Each call returns the inner table that later rows go into.
        tlFlights = createSection( "Flights", llBody);

        tlLandings = createSection( "Last Landings", llBody);
        // The tag set here is what onClick compares against TagLandings; the other three tables
        // follow the same pattern.
        tlLandings.setTag("Landings");
        tlDestinations = createSection( "Top 5 Destinations", llBody);
        tlDestinations.setTag("Destinations");
        tlAircraft = createSection( "Top 5 Aircraft", llBody);
        tlAircraft.setTag("Aircraft");
        tlColleagues = createSection( "Top 5 Colleagues", llBody);
        tlColleagues.setTag("Colleagues");

        // The view holding the landings table starts hidden. setViews shows it only once at least
        // five landings have been found.
        View vParent = ((View) tlLandings.getParent());
        vParent.setVisibility(View.GONE);

        // Kept as fields because the task's setListeners needs listener references to reattach
        // after a scan.
        onClickThis = this;
        onTouchThis = this;
		return rootView;

	}

    /**
     * Inflates a titled block with no parent, sets its heading, and attaches it to llParent. It
     * returns the block's tlSection table so callers can fill it.
     */
    TableLayout createSection(String sTitle, LinearLayout llParent) {
    	LinearLayout ll1 = (LinearLayout) getActivity().getLayoutInflater().
    			inflate(R.layout.stats_tablerow_title, null, false);
    	
    	((TextView) ll1.findViewById(R.id.tvTitle)).setText(sTitle);

    	llParent.addView(ll1);
    	TableLayout tl = (TableLayout) ll1.findViewById(R.id.tlSection);
    	return tl;
    }

    /**
     * Adds one two-column row to tlAddTo and returns it, so callers can tag it or attach listeners
     * to it.
     */
    TableRow addSectionItem(String sItem1, String sItem2, TableLayout tlAddTo) {
    	TableRow tr1 = (TableRow) getActivity().getLayoutInflater().
    			inflate(R.layout.stats_tablerow_item, null, false);
    	
    	((TextView) tr1.findViewById(R.id.tvItem1)).setText(sItem1);
    	((TextView) tr1.findViewById(R.id.tvItem2)).setText(sItem2);
    	tlAddTo.addView(tr1);
    	return tr1;
    }
    
    /**
     * Builds a row containing a progress indicator. It is placed in each table while a scan runs
     * and removed when setViews clears that table.
     */
    TableRow trProgBar() {
    	return (TableRow) getActivity().getLayoutInflater().
    			inflate(R.layout.statls_tablerow_progbar, null, false);
    }
    
	void refreshView() {
		// A new task is created on every call because an AsyncTask instance can only be executed
		// once. Its onPreExecute discards all previous results.
		refreshAnalysisTask taskRefreshAnalysis = new refreshAnalysisTask();
		taskRefreshAnalysis.execute();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Greys the view while the finger is down. Any other action, including move, clears it to
		// fully transparent.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			v.setBackgroundColor(getResources().getColor(R.color.grey300));
		else
			v.setBackgroundColor(0x00000000);
		v.invalidate();
		// Returning false leaves the event unconsumed, so the same touch still produces the
		// onClick dialog.
		return false;
	}

	@Override
	public void onClick(View v) {
		log("onClick: " + v.getId());
		String sTag = (String) v.getTag();
		AlertDialog.Builder dlgAlert = null;
		String sTitle = "";
		String sMessage = "";
		TreeMap<String,Integer> tmShow = null;
		List<EventData> listShow = null;
		List<String> listKeys = null;
		
		if (sTag.equals(TagLongestSector)) {
			listShow = new ArrayList<EventData>();
			listKeys = new ArrayList<String>();
			// TreeMap keys are ascending, so walking the list backwards puts the longest sector
			// first. listKeys holds the formatted duration at the same index as its flight in
			// listShow.
			List<Long> listLongest = new ArrayList(tmLongestFlight.keySet());

			// get list of longest flight as EventData
			for(int i=listLongest.size()-1; i>=0; i--) {
				long lKey = listLongest.get(i);
				String sTime =  TimeTools.s_Long2TimeSpanHHMM(lKey);
				EventData evData = tmLongestFlight.get(lKey);
				
				listShow.add(evData);
				listKeys.add(sTime);
			}
			sTitle = "Longest Sectors";
			
		} else if (sTag.equals(TagFurthestSector)) {
			
			listShow = new ArrayList<EventData>();
			listKeys = new ArrayList<String>();
			List<Float> listFurthest = new ArrayList(tmFarthestFlight.keySet());

			// get list of furthest flights as EventData
			for(int i=listFurthest.size()-1; i>=0; i--) {
				float fKey = listFurthest.get(i);
				// The key is in metres. For example, 1852000 m gives "1,852 km | 1,000 NM".
				String sDist = String.format("%,.0f km | %,.0f NM", fKey/1000,fKey/1852);
				EventData evData = tmFarthestFlight.get(fKey);
				
				listShow.add(evData);
				listKeys.add(sDist);
			}
			sTitle = "Furthest Sectors";
			
		} else if (sTag.equals(TagLandings)) {
			// With no landings sMessage stays empty, so no dialog is shown.
			if (tmLastLandings == null || tmLastLandings.isEmpty()){
			} else {
				sTitle = "Landings";
				listShow = new ArrayList<EventData>();
				listKeys = new ArrayList<String>();
				List<Long> listLast = new ArrayList(tmLastLandings.keySet());

				// get list of last landings as EventData
				for(int i=listLast.size()-1; i>=0; i--) {
					long lKey = listLast.get(i);
					EventData evData = tmLastLandings.get(lKey);
					String sDest = evData.sArrPlace;

					listShow.add(evData);
					listKeys.add(sDest);
				}
			}				

		} else if (sTag.equals(TagDestinations)) {
			sTitle = "Destinations";

			tmShow = tmTopDestination;
			
		} else if (sTag.equals(TagAircraft)) {
			sTitle = "Aircraft";

			tmShow = tmTopAircraft;
			
		} else if (sTag.equals(TagColleagues)) {
			sTitle = "Colleagues";

			tmShow = tmTopColleague;
			
		}
		
		// The count maps are listed in descending count order. Lists of flights are handled in the
		// next branch, and an unknown tag leaves both null, so nothing happens.
		if (tmShow != null && !tmShow.isEmpty()){
			Map<String, Integer> sortedMap = sortByValues(tmShow);
			List<String> listSorted = new ArrayList(sortedMap.keySet());
			// The first sorted key has the highest count. Its value is read from tmShow, the map
			// that was passed in.
			int iMaxEntry = tmShow.get(listSorted.get(0));
			// Gives the width to pad counts to. For example, a maximum of 42 gives 1 + 1.62, which
			// truncates to 2, so the format is "%2d" and the counts line up in the dialog.
			int iLogMaxEntry = (int) (1 + Math.log10(iMaxEntry));
				// number of digits needed for the biggest count
			
			for (String s : listSorted) {
				int iEntriesForDestination = tmShow.get(s);
				String sFormat = "%" + iLogMaxEntry + "d";
				String sNbrSectors = String.format(sFormat,iEntriesForDestination);
				String sItemName = "";
				// Colleague keys are replaced by their "Rank Name" text when the dictionary has
				// one; otherwise the raw key is shown.
				if (sTag.equals(TagColleagues) && tmColleagueDictionary.containsKey(s)) {
					sItemName = tmColleagueDictionary.get(s);
				} else {
					sItemName = s;
				}
				if(!sMessage.isEmpty())
					sMessage += "\n";
				sMessage += sNbrSectors + " - " + sItemName;
			}
			
		} else if (listShow != null && !listShow.isEmpty()){ // list of EventData

			for (int i=0; i<listShow.size(); i++) {
				EventData evData = listShow.get(i);
				// listKeys runs parallel to listShow, so index i gives the formatted label for the
				// same flight.
				String sPlace = listKeys.get(i);
				
				if(!sMessage.isEmpty())
					sMessage += "\n";
				sMessage += sPlace + " - " + evData.toShortStringFormat(TimeTools.outputTimeZone);
			}

		}
		
		// The dialog appears only if one of the branches above produced text.
		if (!sMessage.isEmpty()){
			dlgAlert  = new AlertDialog.Builder(mCtx, R.style.Theme_AppCompat_Light_Dialog_Alert);
			dlgAlert.setTitle(sTitle);
			dlgAlert.setMessage(sMessage);
			dlgAlert.setIcon(R.drawable.ic_equalizer_black_36dp);
			dlgAlert.setPositiveButton("OK",  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// nothing more
								dialog.cancel();
							}});
			dlgAlert.show();
		}
	}
	
	/**
	 * Does the scan off the UI thread. onPreExecute and onProgressUpdate/onPostExecute run on the
	 * UI thread and share the outer fragment's maps and tables with doInBackground.
	 */
	private class refreshAnalysisTask extends AsyncTask<Void, Integer, Long> {

		String sProgress = "";
		
		@Override
		protected void onPreExecute() {

			// A value of 0 marks the refresh as in progress; onPostExecute replaces it with the
			// finish time.
			lRefreshTime = 0;
			
			tvStatus.setVisibility(View.VISIBLE);
			// Fresh maps replace the previous results before any scanning, so counts from an
			// earlier refresh never add up.
			tmLongestFlight = new TreeMap<Long,EventData>();
			tmFarthestFlight = new TreeMap<Float,EventData>();
			tmLastLandings = new TreeMap<Long,EventData>();
			tmTopDestination = new TreeMap<String,Integer>();
			tmTopAircraft = new TreeMap<String,Integer>();
			tmTopColleague = new TreeMap<String,Integer>();
			tmColleagueDictionary = new TreeMap<String,String>();
			tlFlights.removeAllViews();
			tlLandings.removeAllViews();
			tlDestinations.removeAllViews();
			tlAircraft.removeAllViews();
			tlColleagues.removeAllViews();

			// Every table shows a progress row until setViews clears and redraws it in its phase.
			tlFlights.addView(trProgBar());
			tlLandings.addView(trProgBar());
			tlDestinations.addView(trProgBar());
			tlAircraft.addView(trProgBar());
			tlColleagues.addView(trProgBar());
			
			// Taps are disabled during the scan so onClick cannot open a dialog on maps that are
			// still being filled.
			setListeners(null, null);
		}

		@Override
		protected Long doInBackground(Void... params) {
			sProgress = "query db..";
			this.publishProgress(PHASE_INIT);

			long lStartTime = new Date().getTime();
			// The airport database stays open for the whole flight loop and is closed only after
			// the final progress publish.
			AirportsSQL_OpenFlights airportSQL = new AirportsSQL_OpenFlights(mCtx);
			SQL mySQL = new SQL(mCtx);
			List<EventData> listFlights = mySQL.getAllFlights();
			mySQL.close();

			if (listFlights != null && listFlights.size() > 0) {

				// Starting at -1 makes the first flight publish progress.
				int nextProgress = -1;
				
				for (int i=0; i < listFlights.size() && !isCancelled(); i++) {
					EventData evData = listFlights.get(i);
					if(i>=nextProgress) {
						sProgress = "scanning flights.. (" + (i + 1) + "/" + listFlights.size() + " " 
							+ evData.sDetails + ")";
						publishProgress(PHASE_FLIGHTS);
						// Throttles status updates to about one per tenth of the list. For 250
						// flights the text updates at flights 1, 26, 51 and so on. With fewer than
						// 10 flights the step is 0, so every flight updates.
						nextProgress = i + (listFlights.size()/10);
					}
					
					// Both times are epoch milliseconds, so the key is the duration in ms. Two
					// flights with the same duration keep only the later one in the list.
					long lFlightDuration = evData.lArrTime - evData.lDepTime;
					// Locks the task object, the same monitor that setViews takes, so a redraw
					// from onProgressUpdate never reads this map while it is being changed.
					synchronized (this) {
						tmLongestFlight.put(lFlightDuration, evData);
					}
					
					// A flight counts as a landing when its remark contains "landing" in any
					// letter case.
					if (evData.sRemark.toLowerCase().contains("landing")) {
						synchronized (this) {
							tmLastLandings.put(evData.lArrTime, evData);
						}
					}

					/**
					 * process distance for furthest sector
					 */
					TreeMap<String, String> tmDepAirport = airportSQL.getAirportDetails(evData.sDepPlace);
					TreeMap<String, String> tmArrAirport = airportSQL.getAirportDetails(evData.sArrPlace);

					// A flight is left out of the furthest-sector map when either airport lookup
					// returns null.
					if (tmDepAirport != null && tmArrAirport != null) {
						// A missing or non-numeric coordinate throws here. The exception is logged
						// and the flight gets no distance entry.
						try {
							// process departure airport
							String sAirportName = tmDepAirport.get("Name");
							float fLat = Float.parseFloat(tmDepAirport.get("Latitude"));
							float fLong = Float.parseFloat(tmDepAirport.get("Longitude"));
							LatLng gpDepAirport = new LatLng(fLat,fLong);

							// process destination airport
							sAirportName = tmArrAirport.get("Name");
							fLat = Float.parseFloat(tmArrAirport.get("Latitude"));
							fLong = Float.parseFloat(tmArrAirport.get("Longitude"));
							LatLng gpArrAirport = new LatLng(fLat,fLong);

							float[] fDistance = new float[1];
							// Writes the distance in metres into fDistance[0].
							android.location.Location.distanceBetween(gpDepAirport.latitude, gpDepAirport.longitude,
									gpArrAirport.latitude, gpArrAirport.longitude, fDistance);

							synchronized (this) {
								tmFarthestFlight.put(fDistance[0], evData);
							}
						} catch (Exception e) {
							log("caught Exception: " + e.getMessage());
							log("for " + i + ": " + evData.sType + " - " + evData.sDetails);
						}
					}
				}

				// The three counting loops below run without the lock. setViews reads each count
				// map only after the next phase is published, which happens once that loop is
				// complete.
				sProgress = "scanning destinations..";
				publishProgress(PHASE_DESTINATIONS);
				for (int i=0; i < listFlights.size() && !isCancelled(); i++) {
					EventData evData = listFlights.get(i);
					String sArrPlace = evData.sArrPlace;
					
					if (sArrPlace == null || sArrPlace.isEmpty()) {
						
					} else {
						
						// The first occurrence stores 1 and later ones increment. For example,
						// three flights to the same place give a count of 3.
						if(!tmTopDestination.containsKey(sArrPlace))
							tmTopDestination.put(sArrPlace, 1);
						else {
							int iDests = tmTopDestination.get(sArrPlace);
							tmTopDestination.put(sArrPlace, ++iDests);
						}
					}
				}

				sProgress = "scanning aircraft..";
				publishProgress(PHASE_AIRCRAFT);
				for (int i=0; i < listFlights.size() && !isCancelled(); i++) {
					EventData evData = listFlights.get(i);
					String sReg = evData.sReg;
					
					if (sReg == null || sReg.isEmpty()) {
						
					} else {
						
						if(!tmTopAircraft.containsKey(sReg))
							tmTopAircraft.put(sReg, 1);
						else {
							int iDests = tmTopAircraft.get(sReg);
							tmTopAircraft.put(sReg, ++iDests);
						}
					}
					
				}

				sProgress = "scanning colleagues..";
				publishProgress(PHASE_COLLEAGUES);
				for (int i=0; i < listFlights.size() && !isCancelled(); i++) {
					EventData evData = listFlights.get(i);
					Gson gson = new Gson();
					String sInfo = evData.sInfo;
					// Only info text containing "Rank" is treated as a JSON crew list. Other
					// flights add no colleagues.
					if (sInfo == null || !sInfo.contains("Rank")) {
						
					} else {
						try {
							// Gson parses the text as a JSON array of objects, read here as maps
							// of field name to value. Text that is not such an array throws into
							// the catch below.
							ArrayList<Map<String,String>> mapCrew = gson.fromJson(sInfo, ArrayList.class);
							// Skips a flight whose crew list is null or empty.
							if (mapCrew == null || mapCrew.isEmpty()) continue;
							for (Map<String,String> l : mapCrew) {
								String sTLC = "";
								String sRank = "";
								String sName = "";

								if(l.containsKey("TLC"))
									sTLC = l.get("TLC");
								if(l.containsKey("Rank"))
									sRank = l.get("Rank");
								if(l.containsKey("Name"))
									sName = l.get("Name");

								/*
								 * tolerate missing fields TLC or Name
								 */
								if (sTLC == null || sTLC.isEmpty()) {
									// When TLC is missing, the name is used as the key. An entry
									// with neither is skipped by the next check.
									sTLC = sName;
								}
								if (sTLC == null || sTLC.isEmpty())
									continue;
								if(!tmTopColleague.containsKey(sTLC))
									tmTopColleague.put(sTLC, 1);
								else {
									int iEntries = tmTopColleague.get(sTLC);
									tmTopColleague.put(sTLC, ++iEntries);
								}
								// Overwritten on each occurrence, so the most recent flight's rank
								// and name spelling is shown for a key.
								tmColleagueDictionary.put(sTLC, sRank + " " + sName);
							}
						} catch (Exception e) {
							log("caught Exception: " + e.getMessage());
							log("for " + i + ": " + evData.sType + " - " + evData.sDetails);
						}
					}
				}

			} // listFlights contains flights

			// "finished" is published even when no flights were found or the task was cancelled,
			// so the status line always reaches its final state.
			sProgress = "finished";
			this.publishProgress(PHASE_FINISHED);
			airportSQL.close();
			return (long) PHASE_FINISHED;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread. sProgress is read when the update is handled, so it shows the
			// latest text set by the background thread.
			int iProgress = values[0];
			int iCompleted = PHASE_FINISHED;
			tvStatus.setText(sProgress);
			if (values[0] >= PHASE_INIT)
				setViews(values[0]);
		}
		
		@Override
		protected void onPostExecute(Long result) {
			// Marks completion time, then hides the status line and does a final full redraw with
			// every section.
			lRefreshTime = new Date().getTime();
			tvStatus.setText("");
			tvStatus.setVisibility(View.GONE);
			setViews(PHASE_FINISHED);
			// Reattaches the fragment as listener now that all maps are complete.
			setListeners(onClickThis, onTouchThis);
		}
		
		/**
		 * Passing null removes the listeners. The sector rows are null-checked because they exist
		 * only after setViews has created them.
		 */
		void setListeners(View.OnClickListener oclThis, View.OnTouchListener otlThis){
			if (trLongestSector != null) {
				trLongestSector.setOnClickListener(oclThis);
				trLongestSector.setOnTouchListener(otlThis);
			}
			if (trFurthestSector != null) {
				trFurthestSector.setOnClickListener(oclThis);
				trFurthestSector.setOnTouchListener(otlThis);
			}
			tlLandings.setOnClickListener(oclThis);
			tlLandings.setOnTouchListener(otlThis);
			tlDestinations.setOnClickListener(oclThis);
			tlDestinations.setOnTouchListener(otlThis);
			tlAircraft.setOnClickListener(oclThis);
			tlAircraft.setOnTouchListener(otlThis);
			tlColleagues.setOnClickListener(oclThis);
			tlColleagues.setOnTouchListener(otlThis);
		}
		
		/**
		 * Synchronized on the task, matching the locked puts in doInBackground. The flights table
		 * is rebuilt on every call; the other sections are rebuilt only once their phase has
		 * passed.
		 */
		protected synchronized void setViews(int iProgress){
			
			
			tlFlights.removeAllViews();

			Date dNow = new Date();
			long lNow = dNow.getTime();
			
			// Shows "no data" when neither sector map has entries, for example when the database
			// has no flights.
			if (tmLongestFlight.isEmpty() && tmFarthestFlight.isEmpty()) {
				addSectionItem("", "no data", tlFlights);
			}
			if (!tmLongestFlight.isEmpty()) {
				// lastKey gives the largest duration. trLongestSector is replaced on each redraw,
				// and setListeners later attaches to the newest row.
				long lKeyLongest = tmLongestFlight.lastKey();
				EventData evLongest = tmLongestFlight.get(lKeyLongest);
				String sText = TimeTools.s_Long2TimeSpanHHMM(lKeyLongest) + " - "
						+ evLongest.toShortStringFormat(TimeTools.outputTimeZone);
				trLongestSector = addSectionItem("Longest Sector:", sText, tlFlights);
				trLongestSector.setTag(TagLongestSector);
			}
			
			if (!tmFarthestFlight.isEmpty()) {
				float fDistance = tmFarthestFlight.lastKey();
				EventData evFurthest = tmFarthestFlight.get(fDistance);
				String sText = String.format("%,.0f km | %,.0f NM",fDistance/1000,fDistance/1852);
				sText += " - " + evFurthest.toShortStringFormat(TimeTools.outputTimeZone);
				trFurthestSector = addSectionItem("Furthest Sector:", sText, tlFlights);
				trFurthestSector.setTag(TagFurthestSector);
			}

			if (iProgress > PHASE_FLIGHTS) {
				tlLandings.removeAllViews();
				
				// The newest five keys are the last five in ascending order. With fewer than five
				// landings the whole section stays hidden.
				if (tmLastLandings.size() >= 5) {
					View vParent = ((View) tlLandings.getParent());
					vParent.setVisibility(View.VISIBLE);

						// get latest 5 entries
					List<Long> listKeys = new ArrayList(tmLastLandings.keySet());
					// k from 1 to 5 reads indices size-1 down to size-5. With 7 landings that is
					// indices 6, 5, 4, 3, 2, newest first.
					for (int k=1; k <= 5; k++){
						long lKey = listKeys.get(listKeys.size() - k);
						EventData evFullSector = tmLastLandings.get(lKey);

						// Age since arrival in milliseconds, truncated to whole days. For example,
						// 36 hours shows "1 d ago".
						long lAge = lNow - lKey;
						String sText = TimeUnit.MILLISECONDS.toDays(lAge) + " d ago";
						String sDest = evFullSector.sArrPlace;
						
						sText = evFullSector.toShortStringFormat(TimeTools.outputTimeZone);
						// The row shows the flight summary on the left and the age in days on the
						// right.
						addSectionItem(sText, sText=TimeUnit.MILLISECONDS.toDays(lAge)+" d ago", tlLandings);
					}
				} else {
					View vParent = ((View) tlLandings.getParent());
					vParent.setVisibility(View.GONE);
				}
			}
			
			if (iProgress > PHASE_DESTINATIONS) {
				tlDestinations.removeAllViews();
				
				// A section needs at least five distinct keys; otherwise it shows "no data". This
				// guarantees the five reads below stay in range.
				if (tmTopDestination.size() < 5) {
					addSectionItem("", "no data", tlDestinations);
				} else {
					// Sorted by descending count, so the first five keys are the most visited
					// places.
					Map<String, Integer> sortedMap = sortByValues(tmTopDestination);
					List<String> listSorted = new ArrayList(sortedMap.keySet());
					for (int i = 0; i < 5; i++) {
						// iterate over the first 5 entries
						String sDestName = listSorted.get(i);
						Integer iDests = tmTopDestination.get(sDestName);
						addSectionItem(sDestName, "" + iDests, tlDestinations);
					}
				}
			}
			
			if (iProgress > PHASE_AIRCRAFT) {
				tlAircraft.removeAllViews();
				
				if (tmTopAircraft.size() < 5) {
					addSectionItem("", "no data", tlAircraft);
				} else {
					Map<String, Integer> sortedMap = sortByValues(tmTopAircraft);
					List<String> listSorted = new ArrayList(sortedMap.keySet());
					for (int i = 0; i < 5; i++) {
						// iterate over the first 5 entries
						String sRegName = listSorted.get(i);
						Integer iEntries = tmTopAircraft.get(sRegName);
						addSectionItem(sRegName, "" + iEntries, tlAircraft);
					}
				}
			}
			
			if (iProgress > PHASE_COLLEAGUES) {
				tlColleagues.removeAllViews();
				
				if (tmTopColleague.size() < 5) {
					addSectionItem("", "no data", tlColleagues);
				} else {
					Map<String, Integer> sortedMap = sortByValues(tmTopColleague);
					List<String> listSorted = new ArrayList(sortedMap.keySet());
					// Starting at index 1 leaves the highest-counted key out of this table. The
					// onClick dialog still lists every colleague.
					for (int i = 1; i < 5; i++) {
						// iterate over entries 2 to 5
						String sName = listSorted.get(i);
						Integer iNbr = tmTopColleague.get(sName);
						// The displayed name comes from the dictionary entry written during the
						// colleague scan.
						sName = tmColleagueDictionary.get(sName);
						addSectionItem(sName, "" + iNbr, tlColleagues);
					}
				}
			}
		}
	}
	
	/**
	 * Returns a new map whose iteration order is by value, highest first. The input map is only
	 * read.
	 */
	public static <K, V extends Comparable<V>> Map<K, V> sortByValues(final Map<K, V> map) {
		Comparator<K> valueComparator =  new Comparator<K>() {
			public int compare(K k1, K k2) {
				// Comparing k2 against k1 reverses the natural order, which gives the descending
				// sort.
				int compare = map.get(k2).compareTo(map.get(k1));
				// Ties return 1 rather than 0, so keys with equal values are all kept instead of
				// merging. Inserted from a key-sorted TreeMap, ties stay in key order: {A=2, B=5,
				// C=2} iterates B, A, C.
				if (compare == 0) return 1;
				else return compare;
			}
		};
	
		Map<K, V> sortedByValues = new TreeMap<K, V>(valueComparator);
		// Every lookup during putAll uses the captured source map, so the comparator stays
		// consistent while the new map is built.
		sortedByValues.putAll(map);
		return sortedByValues;
	}

	public void log(String sMsg) {
		// Sends the message to the main activity's log writer under this fragment's tag.
		Activity_Main.writelog(LOG_TAG, sMsg);
	}
}
