/*
 * Builds the on-screen airport block for one airport code and, when enabled, refreshes its weather
 * text from aviationweather.gov. getAirportInfo reads the airport's record from
 * AirportsSQL_OpenFlights and shows the ID, name, UTC offset and DST flag for the given date, and
 * the coordinates. It also shows the METAR and TAF already held in the database, in grey. If
 * weather is enabled it starts GetWx: that fetches a fresh report in the background, stores it
 * back with putWx and recolours the views black. The view fields, lrowID and ErrorString are
 * written by getAirportInfo and read later by the task, so they always refer to the most recent
 * call.
 */
package com.raldatix.dutydroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one open AirportsSQL_OpenFlights helper for its whole life; call close() when done with
 * it.
 */
public class AirportInfo {

	static final String LOG_TAG = "ARP_INF";
	static final String NA = "N/A";

	/**
	 * Read again on every getAirportInfo call, so preference changes apply to the next block
	 * built.
	 */
	private SharedPreferences savedData;

    AirportsSQL_OpenFlights myAirports;

    /**
     * Views from the latest getAirportInfo call, which GetWx updates when it finishes on the UI
     * thread.
     */
    ProgressBar myProgress;
    TextView tvMETAR, tvTAF, tvStatus;

	String ErrorString = "";  // stores any errors in a table row view
	boolean abort = false;    // is an abort currently in progress?

	/**
	 * Database row id of the last airport found; GetWx passes it to putWx so fresh weather is
	 * stored against that row.
	 */
	Long lrowID = null;

	Context myCtx;

    public AirportInfo(Context myContext){

		myCtx = myContext;

        myAirports = new AirportsSQL_OpenFlights(myCtx);
    }
    
    // call when closing
	public void close(){
        myAirports.close();
	}

	// strips a leading *, # or @ from a three-letter code, e.g. "#CXA" -> "CXA"
	static String removePrefix(String sIn){
		// The input is returned as is unless the whole string is one prefix character followed by
		// exactly three capitals, so "#CXAB" and "*abc" stay unchanged.
		String sOut = sIn;

		if ((sIn != null) && (sIn.matches("^[*#@][A-Z]{3}")))
			sOut = sIn.substring(1);

		return sOut;
	}

	LinearLayout getAirportInfo(String arptcode, long dateInEpochMillis, String label) {

		// The weather fetch and the stored error text both start from this reset, so errors from
		// an earlier airport never appear under this one.
		arptcode = removePrefix(arptcode);

		// clear any previous errors
		ErrorString = "";
		abort = false;
		// get preferences
		savedData = myCtx.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
		// Both switches default to on when the preference has never been saved.
		boolean bShowAirportDetails = savedData.getBoolean("airport_details_enabled", true); // but can turn off
		boolean bShowWx = savedData.getBoolean("airport_weather_enabled", true); // but can turn off


		LinearLayout linLayBody = new LinearLayout(myCtx);
		LayoutParams lpLL = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linLayBody.setLayoutParams(lpLL);
		linLayBody.setPadding(0, 10, 0, 0);
		linLayBody.setTag("AirportLayout");
		linLayBody.setOrientation(LinearLayout.VERTICAL);

        myAirports.nofAirports();

		TreeMap<String, String> amap = myAirports.getAirportDetails(arptcode);
		// A null or empty map means the code is not in the database; the else branch then shows a
		// red notice instead.
		if ((amap != null) && (amap.size() > 0)){
			// Kept in a field because the background weather task needs it later to write results
			// back to this row.
			lrowID = Long.parseLong(amap.get("_id"));
			String iata = amap.get("IATA");
			String icao = amap.get("ICAO");
			String metar = amap.get("METAR");
			String taf = amap.get("TAF");
			String tzNumbersAndDST = amap.get("TzData");

			// The database marks a missing ICAO code with "\N" or "N". Showing N/A also makes
			// GetWx reject the code, since it is not four capitals.
			if ((icao.equals("\\N")) || (icao.equals("N")))
				icao = NA;

            // get tz name
            String tzName = "";
            TimeZone arptTimezone = getAirportTimeZone(amap);
            if (arptTimezone != null){
                tzName = arptTimezone.getDisplayName();
            }

            String localTimeTxt = "";
			String localTimeDSTTxt = "";
            if (arptTimezone != null){

				// get offset in hours and if DST at this Date/time
				int iOffset = arptTimezone.getOffset(dateInEpochMillis);

				DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.UK);
				DecimalFormat df = new DecimalFormat("+0.#;-0.#", dfs);
				localTimeTxt = df.format(iOffset / 3600000.0f);

				tzName = arptTimezone.getDisplayName();

                // get daylight at given Date (not now)
                Date myDate=new Date();
                myDate.setTime(dateInEpochMillis);
                if (arptTimezone.inDaylightTime(myDate))
                    localTimeDSTTxt = " (DST)";

            } else {
				log("not found: " + arptcode);
				localTimeTxt = NA;
			}

			String lat = amap.get("Latitude");
			String longitude = amap.get("Longitude");
			String type = amap.get("Type");

			// These placeholders stay on screen if either coordinate fails to parse.
			String latStr = "##.###";
			String longStr = "###.###";
			try {
				float x = Float.parseFloat(lat);
				float y = Float.parseFloat(longitude);

				DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.UK);
				// Always three decimals with an explicit sign, e.g. 51.4706 becomes "+51.471" and
				// -0.4619 becomes "-0.462".
				DecimalFormat df = new DecimalFormat("+0.000;-0.000", dfs);
				latStr = df.format(x);
				longStr = df.format(y);
			} catch (Exception e) {
				log("error parsing lat/long: "+lat+" / "+longitude);
			}


			String ID = label + ": " + iata + " / " + icao;
			String NameCityCty = amap.get("Name") + ", " + amap.get("City") + ", " + amap.get("Country");
			// With a zone name the coordinates go on a new line after it; with no name they follow
			// a ", " on the same line.
			String Details = "UTC" + localTimeTxt + localTimeDSTTxt + (!tzName.isEmpty() ? " ("+tzName+")\n" : ", ")+"Lat: "+latStr+" Long: "+longStr;
			// Ordinary airports and unknown types show no type suffix; anything else, such as a
			// heliport, is appended.
			if (!type.toLowerCase().equals("airport") && !type.toLowerCase().equals("unknown"))
                Details += " , type: "+type;

			TextView tvID = new TextView(myCtx);
			tvID.setText(ID);
			tvID.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Title);
			tvID.setGravity(Gravity.LEFT);
			TableRow.LayoutParams lpID = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
			tvID.setLayoutParams(lpID);

			View vDivider1 = new View(myCtx);
			vDivider1.setBackgroundResource(R.color.black);
			LinearLayout.LayoutParams lpDivider = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 2, 1f);
			vDivider1.setLayoutParams(lpDivider);


			TextView tvNameCityCty = new TextView(myCtx);
			tvNameCityCty.setText(NameCityCty);
			tvNameCityCty.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Body2);
			tvNameCityCty.setGravity(Gravity.LEFT);
			LinearLayout.LayoutParams lpDetails = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
			tvNameCityCty.setLayoutParams(lpDetails);

			View vDivider2 = new View(myCtx);
			vDivider2.setBackgroundResource(R.color.colorDivider);
			LinearLayout.LayoutParams lpDivider2 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 1, 1f);
			vDivider2.setLayoutParams(lpDivider2);


			TextView tvDetails = new TextView(myCtx);
			tvDetails.setText(Details);
			tvDetails.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Body1);
			tvDetails.setGravity(Gravity.LEFT);
			tvDetails.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));

			View vDivider3 = new View(myCtx);
			vDivider3.setBackgroundResource(R.color.colorDivider);
			LinearLayout.LayoutParams lpDivider3 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 1, 1f);
			vDivider3.setLayoutParams(lpDivider3);


			LinearLayout linWxLay = new LinearLayout(myCtx);
			linWxLay.setOrientation(LinearLayout.VERTICAL);
			LayoutParams lpWxLay = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			linWxLay.setLayoutParams(lpWxLay);

			TextView tvCaption = new TextView(myCtx);
			tvCaption.setText("Airport Weather Information:");
			tvCaption.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Caption);
			tvCaption.setGravity(Gravity.LEFT);
			LinearLayout.LayoutParams lpCaption = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
			tvCaption.setLayoutParams(lpCaption);

            tvMETAR = new TextView(myCtx);
            // The airport code is kept as the view tag so the caller can find the view again and
            // reload it.
            tvMETAR.setTag(arptcode); // to reload on change, keep tag
            tvMETAR.setText(Html.fromHtml(metar));
            tvMETAR.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Caption);
            tvMETAR.setTextColor(Color.GRAY);
            tvMETAR.setGravity(Gravity.LEFT);
            LinearLayout.LayoutParams lpMETAR = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
            tvMETAR.setLayoutParams(lpMETAR);

            tvTAF = new TextView(myCtx);
            tvTAF.setTag(arptcode); // to reload on change, keep tag
            tvTAF.setText(Html.fromHtml(taf));
            tvTAF.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Caption);
            tvTAF.setTextColor(Color.GRAY);
            tvTAF.setGravity(Gravity.LEFT);
            LinearLayout.LayoutParams lpTAF = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
            tvTAF.setLayoutParams(lpTAF);


            LinearLayout linHorizontal = new LinearLayout(myCtx);
            linHorizontal.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams lpHor = new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            linHorizontal.setLayoutParams(lpHor);
            linHorizontal.setGravity(Gravity.LEFT);

			tvStatus = new TextView(myCtx);
			// The stored weather stays visible under this status until GetWx replaces it or
			// reports an error.
			tvStatus.setText("old wx loaded");
			tvStatus.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Caption);
			tvStatus.setTextColor(Color.GRAY);
			TableRow.LayoutParams lpStatus = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f);
			tvStatus.setLayoutParams(lpStatus);

			myProgress = new ProgressBar(myCtx, null, android.R.attr.progressBarStyleSmall);

            // divider
            View vDivider4 = new View(myCtx);
            vDivider4.setBackgroundResource(R.color.colorDivider);
            LinearLayout.LayoutParams lpDivider4 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 1, 1f);
            vDivider4.setLayoutParams(lpDivider4);


            // assemble
            linLayBody.addView(tvID);
            linLayBody.addView(vDivider1);
            linLayBody.addView(tvNameCityCty);

            // With details switched off, the offset and coordinates line and its divider are left
            // out.
            if (bShowAirportDetails){
                linLayBody.addView(tvDetails);
                linLayBody.addView(vDivider3);
            }

            if (bShowWx){
                linLayBody.addView(linWxLay);
                linWxLay.addView(tvMETAR);
                linWxLay.addView(tvTAF);
                linWxLay.addView(linHorizontal);
                linHorizontal.addView(tvStatus);
                linHorizontal.addView(myProgress);
                // Runs asynchronously, so the layout is returned before any weather arrives; the
                // task fills in the views later.
                new GetWx().execute(icao);
            }

        }
        else{

            // The prefix was already stripped, so the notice shows the bare three-letter code.
            TextView tvError = new TextView(myCtx);
            tvError.setText("(" + arptcode + " not in database)");
            tvError.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Body1);
            tvError.setTextColor(myCtx.getResources().getColor(android.R.color.holo_red_light));
            tvError.setGravity(Gravity.CENTER);
            TableRow.LayoutParams lpErr = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
            tvError.setLayoutParams(lpErr);

            linLayBody.addView(tvError);
        }

		return linLayBody;
	}

    /**
     * Null or empty codes give null without a database lookup; otherwise this resolves the zone
     * the same way as getAirportInfo.
     */
    public TimeZone getAirportTimeZone(String arptcode){

        TimeZone retTz = null;

        if ((arptcode != null) && (!arptcode.isEmpty())){

            arptcode = removePrefix(arptcode);

            retTz = getAirportTimeZone(myAirports.getAirportDetails(arptcode));
        }

        return retTz;
    }

	/**
	 * A static entry point that passes the array unchanged to getAirportTimeZone.
	 */
	static TimeZone s_getAirportTimeZone(String[] tzDetails){

		return getAirportTimeZone(tzDetails);
	}

	/**
	 * Element 0 is a zone ID such as "Europe/London" and element 1 is a numeric hour offset. Any
	 * exception, such as an array with fewer than two entries or an unparsable offset, leaves the
	 * result null.
	 */
	static TimeZone getAirportTimeZone(String[] tzDetails){

		TimeZone retTz = null;

		try {
			String tzData = tzDetails[0];
			String tz = tzDetails[1];

			// A named zone wins because it carries DST rules; the plain offset below is only a
			// fallback.
			if (!((tzData == null) || (tzData.isEmpty()) || (tzData.equals("\\N")) || (tzData.equals("N")))){
				retTz = TimeZone.getTimeZone(tzData);
			}
			else if (!((tz == null) || (tz.isEmpty()) || (tz.equals("\\N")))) {

				// The offset is in hours and may be fractional: "-3.5" gives a raw offset of
				// -12600000 ms and the ID "UTC -3.5", with no DST.
				float fZ = Float.parseFloat(tz);

				DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.UK);
				DecimalFormat df = new DecimalFormat("+0.#;-0.#", dfs);
				String localTimeTxt = df.format(fZ);

				retTz = TimeZone.getTimeZone("UTC");
				retTz.setRawOffset((int) (fZ * 60 * 60 * 1000));
				retTz.setID("UTC " + localTimeTxt);
			}
		}
		catch (Exception e){}

		return retTz;
	}

	/**
	 * Maps the database columns onto the two-element form above; a null or empty map gives null.
	 */
	static TimeZone getAirportTimeZone(TreeMap<String, String> amap){

		TimeZone retTz = null;

		if ((amap != null) && (amap.size() > 0)){
			String tzData = amap.get("TzData");
			String tz = amap.get("TimeZone");

			retTz = getAirportTimeZone(new String[]{tzData, tz});
		}

		return retTz;
	}

   /**
    * Called from both the background thread and the UI thread. Messages build up, each followed by
    * a space, and onPostExecute shows the whole string.
    */
   void SetErr(String errmsg) {
		log("AirportInfo Error: "+errmsg);
		ErrorString +=  (errmsg + " ");
        abort = true;
    }

    public void log(String lmsg) {
        Activity_Main.writelog(LOG_TAG, lmsg);
    }

    /**
     * Takes the ICAO code as its only argument. The result is the raw report HTML, or "" after any
     * failure, which is recorded through SetErr instead.
     */
    private class GetWx extends AsyncTask<String, Integer, String> {

		/**
		 * onPostExecute searches the error text for this exact string, so changing it changes
		 * which errors keep the old weather visible.
		 */
		String sNoInternet="No internet con";

        @Override
        protected void onPreExecute() {
            tvStatus.setText("updating..");
            myProgress.setVisibility(View.VISIBLE);

            super.onPreExecute();
        }

        @Override	// background thread here
        protected String doInBackground(String... sAirport) {

            String sReturn = "";
            String aw = sAirport[0];

            // confirm internet connection
            ConnectivityManager myConnMgr = (ConnectivityManager)myCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo myInfo = myConnMgr.getActiveNetworkInfo();

            // No active network means no request is made; the stored weather stays shown because
            // of the check in onPostExecute.
            if ((myInfo == null) || (!myInfo.isConnectedOrConnecting())){
                SetErr(sNoInternet);
            }
            else {

                // if not a bona-fide 4-letter airport
                if (!aw.matches("[A-Z]{4}")) {
                    SetErr("(no valid airport)");
                } else {

                    BufferedReader reader = null;
                    HttpURLConnection httpClient = null;

                    try {

                        URL url = new URL("https://aviationweather.gov/metar/data?ids="+aw+"&format=raw&date=&hours=0&taf=on");

                        httpClient = (HttpURLConnection) url.openConnection();

                        // fix user agent string..
                        String oldUserAgent = System.getProperty("http.agent");
                        // Everything from the first "(" of the system agent is kept as group 2. An
                        // agent such as "Dalvik/2.1.0 (Linux; ...)" becomes "Mozilla/5.0
                        // DutyDroid/<version> (Linux; ...)"; an agent with no "(" keeps only the
                        // new prefix.
                        Pattern userAgentPattern = Pattern.compile("([^(]+)(.*)");
                        Matcher matcher = userAgentPattern.matcher(oldUserAgent);
						String httpUserAgent = "DutyDroid/" + Activity_Main.curVersion;
						String httpListenerUserAgent = matcher.matches() ? "Mozilla/5.0 " + httpUserAgent + " " + matcher.group(2) : oldUserAgent;
						httpClient.setRequestProperty("User-Agent", httpListenerUserAgent);

                        // This call sends the request, so the User-Agent must be set before it.
                        int responseCode = httpClient.getResponseCode();

                        if (responseCode == HttpURLConnection.HTTP_OK) {

                            reader = new BufferedReader(new InputStreamReader(httpClient.getInputStream()));

                            StringBuilder strBuf = new StringBuilder();

                            String line;
                            // readLine drops line breaks, so the page becomes one line; the later
                            // regex needs this because '.' does not match newlines.
                            while ((line = reader.readLine()) != null) {
                                strBuf.append(line);
                            }

                            String allWx = strBuf.toString();

                            String sBegin="<!-- Data starts here -->";
                            String sEnd="<!-- Data ends here -->";

                            // The report sits between these two HTML comment markers; bIndex
                            // points just past the start marker.
                            int sIndex = allWx.indexOf(sBegin);
                            int bIndex = sIndex+sBegin.length();
                            int eIndex = allWx.indexOf(sEnd);

                            if (allWx.contains("Sorry,")){
                                SetErr("no wx data available");
                            }

                            else if ((sIndex < 0) || (eIndex < 0) || (eIndex <= bIndex)){

                                // Reached when either marker is missing or the end marker does not
                                // come after the start marker's text.
                                SetErr("confusing wx format loaded");
                            }

                            else {

                                log("all ok, new format");
                                // Keeps only the text between the markers, without either marker.
                                allWx = allWx.substring(bIndex, eIndex);

                                sReturn = allWx;
                            }

                        } else if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                            SetErr("server unavailable");
                        } else {
                            SetErr("http con problem (code: " + responseCode + ")");
                        }
                    } catch (Exception e) {
                        SetErr("Exception: " + e.getMessage());
                        e.printStackTrace();
                    } finally {

                        // Runs after success and failure alike, so the connection and reader are
                        // released every time.
                        httpClient.disconnect();

                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            return sReturn;
        }

        @Override	// since runs on UI thread, can update
        protected void onPostExecute(String result) {

            // Parsing only runs when no error was recorded, so a failed fetch never overwrites the
            // stored weather.
            if (ErrorString.length() <= 0) {

                try {

                    // start tag
                    String regexStart = "(<code>.*?</code>)";

                    // parse on start of <CODE> tag
                    Pattern patStart = Pattern.compile(regexStart);
                    // The lazy match takes each <code>...</code> block separately. The first block
                    // found is treated as the METAR and the second as the TAF.
                    Matcher matcStart = patStart.matcher(result);

                    // get metar
                    String sMetar = "METAR " + NA;
                    // If the block lacks the word "METAR" it is prefixed, so the line always says
                    // what it is; no block leaves "METAR N/A".
                    if (matcStart.find()) {
                        sMetar = matcStart.group(1);

                        if (!sMetar.contains("METAR"))
                            sMetar = "METAR "+sMetar;
                    }

                    // get taf
                    String sTaf = "TAF " + NA;
                    // The same find() continues after the METAR match, so the TAF is always the
                    // second block on the page.
                    if (matcStart.find()) {
                        sTaf = matcStart.group(1);

                        if (!sTaf.contains("TAF"))
                            sTaf = "TAF "+sTaf;
                    }


                    // change multiple whitespace characters in the taf with one space character
                    String regexDoubleSpace = "(\\s+)";
                    Pattern pat2 = Pattern.compile(regexDoubleSpace);
                    Matcher matc2 = pat2.matcher(sTaf);

                    // Only the TAF has its whitespace collapsed. The METAR and this TAF are then
                    // stored against lrowID through putWx before the views change.
                    sTaf = matc2.replaceAll(" ");


                    // add measurement to db
                    myAirports.putWx(lrowID, sMetar, sTaf);

                    // Html.fromHtml renders the kept <code> tags rather than showing them as text.
                    tvTAF.setText(Html.fromHtml(sTaf));
                    tvTAF.setTextColor(Color.BLACK);

                    tvMETAR.setText(Html.fromHtml(sMetar));
                    tvMETAR.setTextColor(Color.BLACK);

                    tvStatus.setText("");
                    tvStatus.setTextAppearance(myCtx, android.R.style.TextAppearance_Material_Caption);
                    tvStatus.setTextColor(Color.BLACK);

                } catch (Exception e) {
                    SetErr("Exception: " + e.getMessage());
                }
            }

            // Checked again rather than using else, so a parse exception caught just above is also
            // displayed.
            if (ErrorString.length() > 0) {

                tvStatus.setText(ErrorString);
                tvStatus.setTextColor(myCtx.getResources().getColor(android.R.color.holo_red_light));

				// When the only problem is no internet, the old stored weather stays visible. Any
				// other error hides both lines.
				if (!ErrorString.contains(sNoInternet)) {
					tvTAF.setVisibility(View.GONE);
					tvMETAR.setVisibility(View.GONE);
				}
            }

            // INVISIBLE rather than GONE keeps the status row's layout steady after each run.
            myProgress.setVisibility(View.INVISIBLE);
        }

    }


}
