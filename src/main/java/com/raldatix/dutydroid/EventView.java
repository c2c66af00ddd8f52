/*
 * Turns one stored roster event (DataClass.EventData) into the texts, icon ids and colours a list
 * row needs (DataClass.EventViewData). The constructor loads the preferences, the last update
 * timestamp and the airline code. getFromEvent builds the time line, the detail and place lines,
 * the new-day header and the row background, and asks getEventIcon for the event icon, the circle
 * and the colour. getEventIcon and getEventName map type codes, with airline-specific rules for
 * ground duties, to drawables and display names. mContext, savedData and myTimeTools are static
 * and overwritten by every construction; getEventIcon reads mContext, so an EventView must exist
 * before it is called.
 */
package com.raldatix.dutydroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;

import com.raldatix.dutydroid.tools.TimeTools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EventView {
	/**
	 * Static context set by the constructor; the static getEventIcon resolves its colour through
	 * it.
	 */
	static Context mContext = null;

	/**
	 * Values of EventData.sStar that select the row background in getFromEvent; STAR_PUBLISHED is
	 * not tested there and falls through to the today and timestamp rules.
	 */
	static final String STAR_CHANGED = "C",
            STAR_UNPUBLISHED = "U",
            STAR_PUBLISHED = "P",
            STAR_INCOMPLETE = "?";

	static TimeTools myTimeTools;
	static SharedPreferences savedData;
	SharedPreferences.Editor sp_editor;
	long lLastUpdateTimeStamp = 0;
	String sAirline = "";

	EventView(Context ctx){
		mContext = ctx;
		savedData = mContext.getSharedPreferences(Activity_Main.PREFS_FILE,
				Context.MODE_PRIVATE);
		sp_editor = savedData.edit();
		myTimeTools = new TimeTools(mContext);
		// Time of the last roster update, compared with each event's timestamp; when none is
		// stored, the construction time is used.
		lLastUpdateTimeStamp = savedData.getLong("timestamp", new Date().getTime());
		sAirline = savedData.getString("sAirline", "");
	}

    DataClass.EventViewData getFromEvent(DataClass.EventData inputEventData) {
        int _id = inputEventData._id;
        String sStar = inputEventData.sStar;
        Long lEventDateLcl = inputEventData.lEventDateLcl,
                lEventStartDateLcl = inputEventData.lEventStartDateLcl,
                lEventEndDateLcl = inputEventData.lEventEndDateLcl,
                lDepTime = inputEventData.lDepTime,
                lArrTime = inputEventData.lArrTime;
        String sDepPlace = inputEventData.sDepPlace,
                sArrPlace = inputEventData.sArrPlace,
                sType = inputEventData.sType,
                sDetails = inputEventData.sDetails,
                sRemark=inputEventData.sRemark;
        Long lTimestamp = inputEventData.lTimestamp,
                lTimemodified = inputEventData.lTimemodified;
        Boolean bAllDay = inputEventData.bAllDay,
                bNewDay = inputEventData.bNewDay,
                bDayBreak = inputEventData.bDayBreak;
        String sTime_text = "",
                sDetail_text = "",
                sNewday_text = "",
                sNewdate_text = "";

        int iEvent_draw_id, iCircle_draw_id, iEventColor;
        int iBackground_color_id;

        // Each flag is true only when its date is strictly after TimeTools.lToday; e.g. with
        // lToday = 100, a start of 101 gives true, while 100 or 99 give false.
        boolean bPlaceIsBase = (lEventStartDateLcl < TimeTools.lToday) ? false : ((lEventStartDateLcl.longValue() == TimeTools.lToday.longValue()) ? false : true),
                bPlaceIsFinal = (lEventEndDateLcl < TimeTools.lToday) ? false : ((lEventEndDateLcl.longValue() == TimeTools.lToday.longValue()) ? false : true);

        // Details that begin with the type followed by ": " (e.g. "FLT: ...") mark the event as
        // carrying flight details.
        String sLUS = sType + ": ";
        boolean bFlightevent_detailspresent = false;
		boolean bArr = false, bDep = false;
		if (sDetails.startsWith(sLUS)) {
			bFlightevent_detailspresent = true;
		}

		// A type may carry a "~|~ARR" or "~|~DEP" suffix, e.g. "FLT~|~ARR" sets bArr and leaves
		// "FLT"; all later type tests use the stripped value, except the final "WARN EVENT" check,
		// which reads inputEventData.sType.
		if (sType.endsWith("~|~ARR")) {
			bArr = true;

			sType = sType.substring(0, sType.indexOf("~|~") );
		}
		else if (sType.endsWith("~|~DEP")) {
			bDep = true;

			sType = sType.substring(0, sType.indexOf("~|~") );
		}

		// Time text rules: the all-day flag or both times 0 give "all day"; two non-empty strings
		// give "dep - arr"; a departure with lArrTime -1 gives the departure plus the &#8594;
		// symbol; otherwise whichever string is non-empty is used, an arrival being prefixed by
		// that symbol; with neither, the text stays empty.
		String sDepTime = myTimeTools.Long2Time(lDepTime),
                sArrTime = myTimeTools.Long2ArrTime(lArrTime);
		if (bAllDay || (lArrTime==0 && lDepTime==0)) {
			sTime_text = "all day";
		}
		else {
			if ((sDepTime.length()>0) && (sArrTime.length()>0)) {
				sTime_text = sDepTime + " - " + sArrTime;
			}
			else {
				if ((sDepTime.length()>0) && (lArrTime==-1)) {
					sTime_text = sDepTime + Html.fromHtml("&#8594;");
				}
				else {
					if (sDepTime.length()>0)
						sTime_text = sDepTime;
					else {
						if (sArrTime.length()>0)
							sTime_text = Html.fromHtml("&#8594;") + sArrTime;
					}
				}
			}
		}

        String sPlaceLine = "";
        // An arrival place with no departure time is shown after the &#8618; symbol; otherwise
        // both places give "dep - arr", a departure alone is shown as is, and an arrival alone
        // with a departure time leaves the line empty.
        if (sArrPlace.length()>0 && sDepTime.length()<=0) {
            sPlaceLine=Html.fromHtml("&#8618;") + sArrPlace;
        }
        else {
            if ((sDepPlace.length()>0) && (sArrPlace.length()>0))
                sPlaceLine = sDepPlace+" - "+sArrPlace;
            else if (sDepPlace.length()>0)
                sPlaceLine = sDepPlace;
        }
		sDetail_text = sDetails + "\n" + sPlaceLine;

        // Hotel rows, types "H" plus one or two digits (e.g. "H3", "H12") or "HTL", replace the
        // details with a blank line and the departure place and drop the time.
        if (sType.matches("H\\d{1,2}") || sType.equals("HTL")  ) {
            sDetail_text="\n"+sDepPlace;
            sTime_text="";
        }

        // A non-empty remark other than "landing" (in any letter case) adds a new line holding the
        // &#128206; symbol under the time.
        if (sRemark.length()>0) {
            if (!sRemark.toLowerCase().equals("landing")) {
                sTime_text += "\n" + Html.fromHtml("&#128206;");
            }
        }

        // getEventIcon returns three values in a fixed order: event drawable, circle drawable,
        // resolved colour.
        int iPointer = 0;
        int[] iEventKeyCodes = getEventIcon(sType, sDetails, bDep, bArr, sAirline);

        iEvent_draw_id = iEventKeyCodes[iPointer];
        iPointer++;
        iCircle_draw_id = iEventKeyCodes[iPointer];
        iPointer++;
        iEventColor = iEventKeyCodes[iPointer];

        // A null bNewDay counts as false; new-day rows get a weekday abbreviation ("EEE" in the
        // default locale) and a date, both formatted in TimeTools.outputTimeZone.
        if (bNewDay!=null && bNewDay) {
            SimpleDateFormat formatter7 = new SimpleDateFormat("EEE");
            formatter7.setTimeZone(TimeTools.outputTimeZone);
            sNewdate_text = TimeTools.s_Long2Date(lEventDateLcl, TimeTools.outputTimeZone);
            sNewday_text = formatter7.format(lEventDateLcl);
        }

        // True only when the airline is not Activity_Main.ICAO_CONDOR and the event's timestamp is
        // older than the stored update time; e.g. update 1000 and timestamp 900 give true, while
        // timestamp 1000 gives false.
        boolean bNewTimestamp = ! (sAirline.equals(Activity_Main.ICAO_CONDOR) || lTimestamp >= lLastUpdateTimeStamp);

		// Background precedence is unpublished, changed, incomplete, today, new timestamp,
		// otherwise normal; both airline branches choose the same colour, and the new-timestamp
		// rule reuses the unpublished colour.
		iBackground_color_id = mContext.getResources().getColor(R.color.bgNormal);
		if (sStar.equals(STAR_UNPUBLISHED))
            iBackground_color_id = mContext.getResources().getColor(R.color.bgUnpublished);
		else if (sStar.equals(STAR_CHANGED)) {
            if (sAirline.equals(Activity_Main.ICAO_CONDOR)) {
                iBackground_color_id = mContext.getResources().getColor(R.color.bgChanged);
            }
            else {
                iBackground_color_id = mContext.getResources().getColor(R.color.bgChanged);
            }
        }
        else if (sStar.equals(STAR_INCOMPLETE))
            iBackground_color_id = mContext.getResources().getColor(R.color.bgUncomplete);
        else if (lEventDateLcl.longValue() == TimeTools.lToday.longValue()) {
            if (sAirline.equals(Activity_Main.ICAO_CONDOR)) {
                iBackground_color_id = mContext.getResources().getColor(R.color.bgToday);
            }
            else {
                iBackground_color_id = mContext.getResources().getColor(R.color.bgToday);
            }
        }
        else if (bNewTimestamp)
            iBackground_color_id = mContext.getResources().getColor(R.color.bgUnpublished);


        // Warning events get placeholder day and date text and blank type and time; the test uses
        // the type before any suffix was stripped.
        if (inputEventData.sType.equals("WARN EVENT")) {
            sNewday_text = "###";
            sNewdate_text = "##/##/####";
            sType = "";
            sTime_text = "";
        }
        return new DataClass.EventViewData(
                sDetail_text,
                sType,
                sTime_text,
                iEvent_draw_id,
                iCircle_draw_id,
                iEventColor,
                sNewday_text, sNewdate_text,
                iBackground_color_id);
    }

	/**
	 * Starts from a green assignment icon and replaces it by the first matching type branch;
	 * "DHF.*" matches any type starting with "DHF". ABS and SICK change only the icon and keep the
	 * green circle and colour. Ground duties pick icons from detail prefixes for
	 * Activity_Main.ICAO_CONDOR, and for Activity_Main.ICAO_QATAR from details of one capital
	 * letter plus "SBY" (e.g. "ASBY"); other airlines get the plain event icon.
	 */
	static int[] getEventIcon(String sType, String sDetails, boolean bDep, boolean bArr, String sAirline)
	{
        int iEvent_draw_id = R.drawable.ic_assignment_black_36dp;
        int iCircle_draw_id = R.drawable.a_icon_circle_green;
        int iEventColor = R.color.colorIconGreen;

        boolean bCondorMode = sAirline.equals(Activity_Main.ICAO_CONDOR);
        boolean bQatarMode = sAirline.equals(Activity_Main.ICAO_QATAR);

        if (sType.equals("WARN EVENT")) {
            iEvent_draw_id = R.drawable.ic_code_black_24dp;
            iCircle_draw_id = R.drawable.a_icon_circle_grey;
            iEventColor = R.color.colorIconGrey;
        }
        else if (sType.equals("P/U")) {
            iEvent_draw_id = R.drawable.ic_airport_shuttle_black_24dp;
            iCircle_draw_id = R.drawable.a_icon_circle_deeporange;
            iEventColor = R.color.colorIconDeepOrange;
        }
		else if (sType.equals("C/I")) {
            iEvent_draw_id = R.drawable.ic_alarm_black_36dp;
            iCircle_draw_id = R.drawable.a_icon_circle_deeporange;
            iEventColor = R.color.colorIconDeepOrange;
        }
		else if (sType.equals("C/O")) {
            iEvent_draw_id = R.drawable.ic_navigate_next_black_24dp;
            iCircle_draw_id = R.drawable.a_icon_circle_deeporange;
            iEventColor = R.color.colorIconDeepOrange;
        }
		else if (sType.equals("FLT")) {
            iEvent_draw_id = R.drawable.ic_local_airport_black_36dp;
            iCircle_draw_id = R.drawable.a_icon_circle_blue;
            iEventColor = R.color.colorIconBlue;

			if (bArr) {
                iEvent_draw_id = R.drawable.ic_flight_land_black_24dp;
            }
			else if (bDep) {
                iEvent_draw_id = R.drawable.ic_flight_takeoff_black_24dp;
            }
			else
                iEvent_draw_id = R.drawable.ic_local_airport_black_36dp;
		}
		else if (sType.matches("DHF.*") ) {
            if(sDetails.startsWith("IC"))
                iEvent_draw_id = R.drawable.ic_directions_train_black_36dp;
            else
                iEvent_draw_id = R.drawable.ic_wallet_travel_black_36dp;
            iCircle_draw_id = R.drawable.a_icon_circle_amber;
            iEventColor = R.color.colorIconAmber;
		}
		else if (sType.equals("TSP")) {
            if (sDetails.startsWith("PRIV"))
                iEvent_draw_id = R.drawable.ic_navigation_black_36dp;
            else
                iEvent_draw_id = R.drawable.ic_local_taxi_black_36dp;
            iCircle_draw_id = R.drawable.a_icon_circle_amber;
            iEventColor = R.color.colorIconAmber;
		}
		else if (sType.equals("SIM")) {
            iEvent_draw_id = R.drawable.ic_videogame_asset_black_24dp;
            iCircle_draw_id = R.drawable.a_icon_circle_purple;
            iEventColor = R.color.colorIconPurple;
		}
		else if (sType.equals("GND")) {
            if (bCondorMode) {
				if (sDetails.startsWith("EM"))
                    iEvent_draw_id = R.drawable.ic_school_black_36dp;
				else if (sDetails.startsWith("CPS"))
                    iEvent_draw_id = R.drawable.ic_gesture_black_36dp;
                else if (sDetails.startsWith("G"))
                    iEvent_draw_id = R.drawable.ic_school_black_36dp;
                else if (sDetails.startsWith("D4") || sDetails.startsWith("DT"))
                    iEvent_draw_id = R.drawable.ic_assignment_black_36dp;
                else if (sDetails.startsWith("MED"))
                    iEvent_draw_id = R.drawable.ic_local_hospital_black_36dp;
				else if (sDetails.startsWith("RE") || sDetails.startsWith("SB"))
                    iEvent_draw_id = R.drawable.ic_phone_in_talk_black_36dp;
				else if (sDetails.startsWith("GR"))
                    iEvent_draw_id = R.drawable.ic_local_library_black_36dp;
				else
                    iEvent_draw_id = R.drawable.ic_event_black_24dp;
			}
            else if (bQatarMode) {
				if (sDetails.matches("[A-Z]SBY"))
                    iEvent_draw_id = R.drawable.ic_phone_in_talk_black_36dp;
				else
                    iEvent_draw_id = R.drawable.ic_event_black_24dp;
			}
            else
                iEvent_draw_id = R.drawable.ic_event_black_24dp;
            iCircle_draw_id = R.drawable.a_icon_circle_purple;
            iEventColor = R.color.colorIconPurple;
		}
		else if (sType.equals("ABS")) {
			// "OFF" anywhere or an "ORT" prefix is tested first, so e.g. "KOFF" gets the home icon
			// rather than the "K" icon.
			if (sDetails.contains("OFF") || sDetails.startsWith("ORT"))
                iEvent_draw_id = R.drawable.ic_home_black_36dp;
			else if (sDetails.startsWith("U"))
                iEvent_draw_id = R.drawable.ic_more_horiz_black_36dp;
			else if (sDetails.startsWith("K"))
                iEvent_draw_id = R.drawable.ic_local_hospital_black_36dp;
            else if (sDetails.equals("-"))
                iEvent_draw_id = R.drawable.ic_remove_black_36dp;
            else
                iEvent_draw_id = R.drawable.ic_more_horiz_black_36dp;
		}
        else if (sType.matches("H\\d{1,2}") || sType.equals("HTL")) {
            iEvent_draw_id = R.drawable.ic_hotel_black_36dp;
            iCircle_draw_id = R.drawable.a_icon_circle_amber;
            iEventColor = R.color.colorIconAmber;
        }
		else if (sType.equals("SICK"))
            iEvent_draw_id = R.drawable.ic_local_hospital_black_36dp;
		else if (sType.equals("FX")) {
            iEvent_draw_id = R.drawable.ic_beach_access_black_36dp;
            iCircle_draw_id = R.drawable.a_icon_circle_amber;
            iEventColor = R.color.colorIconAmber;
		}
		else if (sType.equals("??")) {
            iEvent_draw_id = R.drawable.ic_more_horiz_black_36dp;
            iCircle_draw_id = R.drawable.a_icon_circle_grey;
            iEventColor = R.color.colorIconAmber;
		}
		else if (sType.equals("</>")) {
            iEvent_draw_id = R.drawable.ic_insert_link_24_white;
            iCircle_draw_id = R.drawable.a_icon_circle_grey;
            iEventColor = R.color.colorIconAmber;
		}
		else {
            iEvent_draw_id = R.drawable.ic_more_horiz_black_36dp;
            iCircle_draw_id = R.drawable.a_icon_circle_grey;
            iEventColor = R.color.colorIconGrey;
        }

        // for arrivals, use tag icon except for flight events
        if ((bArr) && ! (sType.equals("FLT"))) {
            iEvent_draw_id = R.drawable.ic_label_outline_black_36dp;
        }
		
		// draw_id, circle_id, circle_color
		int[] iTemp = {
                iEvent_draw_id,
                iCircle_draw_id,
                mContext.getResources().getColor(iEventColor)
        };

		return iTemp;
	}
	
	/**
	 * Builds a display name from the type; unmatched types return sText unchanged. HTL falls back
	 * to the place when the text is empty, and FX always uses the place. The inner HTL if/else
	 * already has its own else, so the next "else if" belongs to the HTL test and the chain
	 * continues as intended.
	 */
	public static String getEventName(String sType, String sText, String sPlace) {
        String sEventName = sText;

		if (sType.equals("P/U"))
            sEventName = "Pick Up";
		else if (sType.equals("C/I"))
            sEventName = "Check In";
		else if (sType.equals("C/O"))
            sEventName = "Check Out";
		else if (sType.equals("FLT"))
            sEventName = "Flight "+sText;
		else if (sType.matches("DHF.*"))
            sEventName = "DeadHead "+sText;
		else if (sType.equals("TSP"))
            sEventName = "Transport "+sText;
		else if (sType.equals("SIM"))
            sEventName = "Simulator "+sText;
        else if (sType.equals("GND"))
            sEventName = "Ground Duty "+sText;
        else if (sType.equals("ABS"))
            sEventName = "ABS "+sText;
        else if (sType.matches("H\\d{1,2}"))
            sEventName = "Hotel "+sText;

        else if (sType.equals("HTL"))
            if (! sText.isEmpty())
                sEventName = "Hotel "+sText;
            else
                sEventName = "Hotel "+sPlace;

		else if (sType.equals("</>"))
            sEventName = "Fractured Event "+sText;
        else if (sType.equals("??"))
            sEventName = "Unknown Event "+sText;
        else if (sType.equals("FX"))
            sEventName = "Layover "+sPlace;

        return sEventName;
	}
}
