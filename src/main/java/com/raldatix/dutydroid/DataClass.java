/*
 * Plain data holders for duty-roster events and their text renderings. SqlDataAIMS carries one
 * imported row and builds a compact comma-separated summary. EventData carries a stored event with
 * separate start and end time zones and renders it in debug or export layouts, showing times in a
 * primary zone next to UTC times with day-shift markers. EventViewData bundles the strings and int
 * values for one displayed row. Constructors assign their arguments without checking them.
 */
package com.raldatix.dutydroid;

import com.raldatix.dutydroid.tools.TimeTools;

import java.util.TimeZone;

public class DataClass {

	public static class SqlDataAIMS {
		public Long lDate;
		public Boolean bAllDay;
		public String sColour;
		public String sType;
		public String sDetails;

		public String sDepPlace;
		public Long lDepTime;
		public String sArrPlace;
		public Long lArrTime;

		public String sAC;
		public String sRemark;
		public String sInfo;
		public String sRank;
		public Long lTimestamp;

		public SqlDataAIMS() {
		}

		@Override
		public String toString() {
			String sMyPrint = "";
			if (sType != null && !sType.isEmpty())
				sMyPrint += "type: " + sType + ", ";
			if (sDetails != null && !sDetails.isEmpty())
				sMyPrint += "details: " + sDetails + ", ";

			String sDate = TimeTools.s_Long2ddMMyyyyHHmm_Z(lDate);
			if (sDate != null && !sDate.isEmpty())
				sMyPrint += "date: " + sDate + ", ";

			String sDep = TimeTools.s_Long2ddMMyyyyHHmm_Z(lDepTime);
			if (sDep != null && !sDep.isEmpty())
				sMyPrint += "start: " + sDep + ", ";

			String sArr = TimeTools.s_Long2ddMMyyyyHHmm_Z(lArrTime);
			if (sArr != null && !sArr.isEmpty())
				sMyPrint += "end: " + sArr + ", ";

			// bAllDay is unboxed here, so it must be non-null before toString is called.
			if (bAllDay)
				sMyPrint += "all day, ";

			// With an arrival place, the places combine as a route: "FRA" and "JFK" give
			// "FRA-JFK", and a missing departure gives "N/A-JFK"; a departure place alone gives "
			// location: FRA".
			if (sArrPlace != null && !sArrPlace.isEmpty()) {
				if (sDepPlace != null && !sDepPlace.isEmpty())
					sMyPrint += sDepPlace + "-" + sArrPlace + ", ";
				else
					sMyPrint += "N/A" + "-" + sArrPlace + ", ";
			} else if (sDepPlace != null && !sDepPlace.isEmpty())
				sMyPrint += " location: " + sDepPlace + ", ";
			if (sAC != null && !sAC.isEmpty())
				sMyPrint += "AC: " + sAC + ", ";
			if (sRemark != null && !sRemark.isEmpty())
				sMyPrint += "remark: " + sRemark + ", ";
			if (sInfo != null && !sInfo.isEmpty())
				sMyPrint += "info: " + sInfo + ", ";
			if (sRank != null && !sRank.isEmpty())
				sMyPrint += "rank: " + sRank + ", ";
			if (sMyPrint.endsWith(", "))
				sMyPrint = sMyPrint.substring(0, sMyPrint.length() - 2);
			return sMyPrint;
		}

		public SqlDataAIMS(Long lDate, String sColour, Boolean bAllDay,
		                   String sType, String sDetails, String sDepPlace,
		                   Long lDepTime, String sArrPlace, Long lArrTime,
		                   String sAC, String sRemark, String sInfo,
		                   String sRank, Long lTimestamp) {
			super();
			this.lDate = lDate;
			this.bAllDay = bAllDay;
			this.sColour = sColour;
			this.sType = sType;
			this.sDetails = sDetails;
			this.sDepPlace = sDepPlace;
			this.lDepTime = lDepTime;
			this.sArrPlace = sArrPlace;
			this.lArrTime = lArrTime;
			this.sAC = sAC;
			this.sRemark = sRemark;
			this.sInfo = sInfo;
			this.sRank = sRank;
			this.lTimestamp = lTimestamp;
		}
	}

	public static class EventData{
		/**
		 * Format selectors for toStringFormat: the debug format (-1) prefixes the date and the
		 * three export formats leave it out, while iExportFormatStart and iExportFormatEnd change
		 * how an event flagged bDayBreak is printed.
		 */
		public static final int iDebugFormat = -1;
		public static final int iExportFormat = 0;
		public static final int iExportFormatStart = 1;
		public static final int iExportFormatEnd = 2;
		public Long lDisplayDate;
		public int _id;
		public String sStar;
		public Long lEventDateLcl;
		public Long lEventStartDateLcl;
		public Long lEventEndDateLcl;
		public TimeZone tzStart;
		public TimeZone tzEnd;
		public Boolean bAllDay;
		public Boolean bNewDay;
		public Boolean bDayBreak;
		public String sType;
		public String sDetails;
		public String sReq;
		public String sRank;
		public String sDepPlace;
		public Long lDepTime;
		public String sArrPlace;
		public Long lArrTime;
		public String sReg;
		public String sAC;
		public String sBH;
		public String sRemark;
		public String sInfo;
		public Long lTimestamp;
		public Long lTimecreated;
		public Long lTimemodified;
		public java.lang.Long lEventID;
		public String sTracker;
		/**
		 * The three event date arguments are stored in the fields ending in Lcl.
		 */
		public EventData(int _id, String sStar, Long lEventDate, Long lEventStartDate, Long lEventEndDate, TimeZone tzStart, TimeZone tzEnd,
		 Boolean bAllDay, Boolean bNewDay, Boolean bDayBreak,
		 String sType, String sDetails, String sReq, String sRank, String sDepPlace, Long lDepTime,
		 String sArrPlace, Long lArrTime, String sReg, String sAC, String sBH, String sRemark,
		          String sInfo, Long lTimestamp, Long lTimecreated, Long lTimemodified, java.lang.Long lEventID, String sTracker) {
			this._id = _id;
			this.sStar = sStar;
			this.lEventDateLcl = lEventDate;
			this.lEventStartDateLcl = lEventStartDate;
			this.lEventEndDateLcl = lEventEndDate;
			this.tzStart = tzStart;
			this. tzEnd = tzEnd;
			this.bAllDay = bAllDay;
			this.bNewDay = bNewDay;
			this.bDayBreak = bDayBreak;
			this.sType = sType;
			this.sDetails = sDetails;
			this.sReq = sReq;
			this.sRank = sRank;
			this.sDepPlace = sDepPlace;
			this.lDepTime = lDepTime;
			this.sArrPlace = sArrPlace;
			this.lArrTime = lArrTime;
			this.sReg = sReg;
			this.sAC = sAC;
			this.sBH = sBH;
			this.sRemark = sRemark;
			this.sInfo = sInfo;
			this.lTimestamp = lTimestamp;
			this.lTimecreated = lTimecreated;
			this.lTimemodified = lTimemodified;
			this.lEventID = lEventID;
			this.sTracker = sTracker;
			}

		/**
		 * Formats Time in TimeZone; when CompareTimeZone is given, it appends a superscript ⁺¹ or
		 * ⁻¹ if TimeTools reports that the calendar day differs between the two zones. A Time of
		 * zero or below yields "N/A".
		 */
		String sGetTime(long Time, TimeZone TimeZone, TimeZone CompareTimeZone)
		{
			String sTime = TimeTools.s_Long2Time(Time, TimeZone);
			if (Time <= 0)
				return "N/A";
			if (CompareTimeZone != null)
			{
				// mark a day shift relative to the compared time zone
				int iDiff = TimeTools.s_iCompareCalendarDays(Time, CompareTimeZone, TimeZone);
				if (iDiff > 0) sTime += "⁺¹";
				else if (iDiff < 0) sTime += "⁻¹";
			}
			return sTime;
		}

		@Override
		public String toString() {
			// The default rendering uses UTC as the primary zone, which drops the bracketed UTC
			// times.
			return toStringFormat(TimeZone.getTimeZone("UTC"), iDebugFormat);
		}

		public String toStringWithTimeZone(TimeZone PrimaryTimeZone) {
			return toStringFormat(PrimaryTimeZone, iDebugFormat);
		}

		/**
		 * Requires sDetails, sDepPlace and sArrPlace to be non-null; for example empty details
		 * with type "FLT" and places "FRA" and "JFK" give the date followed by " (FLT FRA-JFK)".
		 */
		public String toShortStringFormat(TimeZone PrimaryTimeZone) {
			String sDate = TimeTools.s_Long2Date(lDepTime, PrimaryTimeZone);
			String sDetails;
			if (this.sDetails.isEmpty())
				sDetails = "" + sType;
			else
				sDetails = "" + this.sDetails;

			if (!bAllDay) {
				if (!sDepPlace.isEmpty())
					sDetails = sDetails + " " + sDepPlace;
				if (!sArrPlace.isEmpty())
					sDetails = sDetails + "-" + sArrPlace;
			}

			String sMyPrint = sDate + " (" + sDetails + ")";
			return sMyPrint;
		}

		public String toStringFormat(TimeZone PrimaryTimeZone, int iFormat) {
			String sMyPrint;
			String sDate;
			String sDate_start;
			String sDate_end;
			TimeZone tzGMT = TimeZone.getTimeZone("UTC");
			// A null PrimaryTimeZone means each end is shown in the event's own zone: the start in
			// tzStart and the arrival in tzEnd, falling back to tzStart and then to UTC when those
			// are missing.
			boolean bGMTOnly = PrimaryTimeZone == null;
			// When the primary zone is UTC itself, the bracketed UTC time would repeat the same
			// value, so it is skipped.
			boolean bLcl = PrimaryTimeZone != null && PrimaryTimeZone.equals(tzGMT);

			if (bGMTOnly)
				PrimaryTimeZone = tzStart;
			if (PrimaryTimeZone == null)
				PrimaryTimeZone = tzGMT;

			sDate = TimeTools.s_Long2ddMMyyyy(lDepTime, PrimaryTimeZone);
			sDate_start = sGetTime(lDepTime, PrimaryTimeZone, null);
			// The bracketed UTC time is compared against the primary zone and gets a ⁺¹ or ⁻¹
			// marker when its calendar day differs.
			if (!bLcl) sDate_start += " " + "(" + sGetTime(lDepTime, tzGMT, PrimaryTimeZone) + ")";
			if (bGMTOnly && tzEnd != null)
				PrimaryTimeZone = tzEnd;
			sDate_end = sGetTime(lArrTime, PrimaryTimeZone, null);
			if (!bLcl) sDate_end += " " + "(" + sGetTime(lArrTime, tzGMT, PrimaryTimeZone) + ")";

			sMyPrint = "";
			if (iFormat != iExportFormat && iFormat != iExportFormatStart && iFormat != iExportFormatEnd)
				sMyPrint += sDate;
			// Type and details are left out only for iExportFormatEnd on an event flagged
			// bDayBreak.
			if (iFormat != iExportFormatEnd || !bDayBreak) {
				sMyPrint += " " + sType;
				if (!sDetails.isEmpty())
					sMyPrint += " " + sDetails;
			}

			String sMyTime = "";
			if (!bAllDay) {
				sMyTime += sDate_start;
				// A departure place without an arrival place goes before the time, as in "FRA
				// 08:00"; otherwise it follows the time.
				if (!sDepPlace.isEmpty() && sArrPlace.isEmpty())
					sMyTime = sDepPlace + " " + sMyTime;
				else
					sMyTime += " " + sDepPlace;
			}

			String sMyArrTime = "";
			// Arrival appears only for timed events whose arrival is positive and differs from the
			// departure; the arrival place leads it unless it equals the departure place.
			if (!bAllDay && lArrTime > 0 && lArrTime.longValue() != lDepTime.longValue()) {
				sMyArrTime += sDate_end;
				if (!sArrPlace.isEmpty() && !sArrPlace.equals(sDepPlace) )
					sMyArrTime = sArrPlace + " " + sMyArrTime;
			}

			// A day-break event ends with ".." in the start export; otherwise the ⤳ arrow joins
			// departure and arrival.
			if (bDayBreak) {
				if (iFormat == iExportFormatStart) {
					sMyPrint += " " + sMyTime + "..";
				} else {
					sMyPrint += " " + sMyTime + " \u2933 " + sMyArrTime;
				}
			} else if (lDepTime <= 0) {
				sType.contains("ARR");
				if (lDepTime > 0 && iFormat != iExportFormatEnd) {
					sMyPrint += " " + sMyTime + " \u2933 " + sMyArrTime;
				} else {
					// This replaces the text built so far, so only the ↪ arrow and the arrival
					// part remain.
					sMyPrint = " \u21AA " + sMyArrTime;
				}
			} else {
				// An ordinary event prints "departure - arrival", or the departure alone when no
				// arrival part was built.
				sMyPrint += " " + sMyTime;
				if (!sMyArrTime.isEmpty())
					sMyPrint += " - " + sMyArrTime;
			}
			return sMyPrint;
		}
	}

	/**
	 * Holds the prepared values for one displayed row: three text strings, weekday and date
	 * strings, and int values for the icon, its backgrounds and the row background.
	 */
	public static class EventViewData {
		String tv1;
		String tv2;
		String tv3;
		String sDayOfWeek;
		String sDate;
		int iIconDrawable;
		int iIconBackground;
		int iIconBackgroundColor;
		int iBgColor;

		EventViewData(String tv1, String tv2, String tv3, int iIconDrawable, int iIconBackground, int iIconBackgroundColor, String sDayOfWeek, String sDate, int iBgColor)
		{
			this.tv1 = tv1;
			this.tv2 = tv2;
			this.tv3 = tv3;
			this.iIconDrawable = iIconDrawable;
			this.iIconBackground = iIconBackground;
			this.iIconBackgroundColor = iIconBackgroundColor;
			this.sDayOfWeek = sDayOfWeek;
			this.sDate = sDate;
			this.iBgColor = iBgColor;
		}

	}
}
