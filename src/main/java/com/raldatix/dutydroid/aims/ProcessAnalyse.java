/*
 * Turns the roster elements that ProcessMain has already split into per-duty token lists into a
 * flat list of DataClass.SqlDataAIMS events. The constructor takes references to ProcessMain's
 * static lists and maps and adds absence codes to ProcessMain.alABS. analyzeDutyStream then walks
 * three sources in order: the duty elements, the all-day code entries and the hotel entries. Every
 * event it finds goes through addEvent into alDuties. Duty elements are classified by scanning
 * their tokens for times, airports and codes, and check-in and check-out times are peeled off
 * before the rest is read as a flight or a ground or absence event. The hotel pass reads back the
 * events collected so far, so it depends on the duty and all-day passes having run first.
 */
package com.raldatix.dutydroid.aims;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.DataClass;
import com.raldatix.dutydroid.tools.TimeTools;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds the state of one analysis run. alDuties starts empty at construction and grows with each
 * analyzeDutyStream call, so a second call on the same instance appends a second set of events.
 * Tokens consumed as check-in or check-out are removed from the element lists, and those lists are
 * shared with ProcessMain.
 */
public class ProcessAnalyse {

    /**
     * Tag passed by each logging helper at the end of the class; SetErr also puts it at the start
     * of its error message.
     */
    public final static String LOG_TAG = "ANALYSIS";

    Context ctx;
    SharedPreferences savedData;
    SharedPreferences.Editor sp_editor;

    /**
     * Instance helper used here for the airport and dead-head-airport tests; the other token tests
     * called in this class are static ProcessTools methods.
     */
    ProcessTools myProcessTools;
    /**
     * Used in this class only to format dates and times into log text.
     */
    TimeTools myTimeTools;

    /**
     * alDate, alElements, alAc, alRank and alColour are parallel lists indexed by duty element.
     * analyzeDutyStream reads all five at the same index i and loops over alElements.size(), so
     * the other four need at least that many entries.
     */
    ArrayList<Long> alDate = null;
    ArrayList<ArrayList<String>> alElements = null;
    ArrayList<String> alAc = null;
    ArrayList<String> alRank = null;
    ArrayList<String> alColour = null;
    /**
     * alCodeDate, alCodeDateLcl, alCodeElements and alCodeColour are the parallel lists of all-day
     * entries, one code per index. alCodeDate.size() drives the all-day loop, alCodeDate holds the
     * schedule-local day and alCodeDateLcl becomes the event's start time.
     */
    ArrayList<Long> alCodeDate = null;
    ArrayList<Long> alCodeDateLcl = null;
    ArrayList<String> alCodeElements = null;
    ArrayList<String> alCodeColour = null;
    /**
     * Maps each roster code to its description; the constructor scans both for absence words, and
     * events build "code: description" remarks from it.
     */
    LinkedHashMap<String, String> Codes = null;
    LinkedHashMap<String, String> Totals = null;
    LinkedHashMap<String, String> Indicators = null;
    LinkedHashMap<String, String> Memos = null;
    /**
     * Each hotel entry is a map whose "date" value parses as a long and whose "port" value names
     * the place; all other keys end up in the hotel event's info text.
     */
    ArrayList<LinkedHashMap<String, String>> Hotels = null;
    ArrayList<LinkedHashMap<String, String>> DeadHeading = null;
    LinkedHashMap<String, String> Expiries = null;
    /**
     * Crew JSON keyed first by flight date, which getCrew must match exactly, then by leg name or
     * "All"; leg keys starting with "*" hold dead-heading crew.
     */
    LinkedHashMap<Long, LinkedHashMap<String, String>> Crews = null;
    /**
     * Result of the run: addEvent appends to it, the hotel pass reads it back by index, and
     * analyzeDutyStream returns it.
     */
    ArrayList<DataClass.SqlDataAIMS> alDuties;
    /**
     * Stamp copied into every event that this instance creates.
     */
    Long timestamp;

    public ProcessAnalyse(Context context) {
        this.ctx = context;

        savedData = ctx.getSharedPreferences(Activity_Main.PREFS_FILE, ctx.MODE_PRIVATE);
        sp_editor = savedData.edit();

        myProcessTools = new ProcessTools(ctx);
        myTimeTools = new TimeTools(ctx);

        // These assignments copy references, not contents. Removing a check-in or check-out token
        // from an element here also changes the list that ProcessMain holds.
        alDate = ProcessMain.alDate;
        alElements = ProcessMain.alElements;
        alAc = ProcessMain.alAircraft;
        alRank = ProcessMain.alRanks;
        alColour = ProcessMain.alTextColour;
        alCodeDate = ProcessMain.alCodeDate;
        alCodeDateLcl = ProcessMain.alCodeDateLcl;
        alCodeElements = ProcessMain.alCodeElements;
        alCodeColour = ProcessMain.alCodeTextColour;
        timestamp = ProcessMain.timestamp;

        Codes = ProcessMain.Codes;
        Totals = ProcessMain.Totals;
        Indicators = ProcessMain.Indicators;
        DeadHeading = ProcessMain.DeadHeading;
        Memos = ProcessMain.Memos;
        Expiries = ProcessMain.Expiries;
        Crews = ProcessMain.Crews;
        Hotels = ProcessMain.Hotels;

        //  detect absence codes
        ArrayList<String> absence_keywords = new ArrayList<>(Arrays.asList("off", "leave", "holiday", "vacation", "libre", "ausencia", "folga"));
        // A code is marked as absence when either the code or its description contains any
        // keyword, ignoring case; for example, a description "Annual Leave" matches "leave". The
        // contains check on alABS keeps a code from being added twice when several keywords match
        // it.
        for (String code : Codes.keySet()) {
            String chop = Codes.get(code);

            for (String word : absence_keywords) {
                if (!ProcessMain.alABS.contains(code) && (code.toLowerCase().contains(word) || chop.toLowerCase().contains(word))) {
                    ProcessMain.alABS.add(code);
                    ProcessRosterLog("found absence code: " + code + " - " + chop);
                }
            }
        }

        alDuties = new ArrayList<>();
    }

    //region analyzeDutyStream(): analyze duty, all-day and hotel events
    ArrayList<DataClass.SqlDataAIMS> analyzeDutyStream() throws ProcessMain.ProcessException {
        // Runs three passes in a fixed order: duty elements, then all-day codes, then hotels. The
        // hotel pass must come last because it searches the events added by the first two passes
        // for arrivals and departures at the hotel place.
        setPhase("analysing duty stream..");

        // lLatestDate is the running maximum of element dates, so an element dated earlier than
        // one before it is filed under the later date. lCheckInTime holds the last open check-in
        // across elements, or 0 when none is open, and links a C/I event to the next C/O.
        long lLatestDate = 0L, lCheckInTime = 0L;

        for (int i = 0; i < alElements.size(); i++) {

            ArrayList<String> element = alElements.get(i);

            // The first and last elements get their own handling because an event can be cut off
            // at either end of the roster. A roster with a single element counts only as first,
            // because the last-event branch is an else.
            boolean bLastEvent = (i + 1 >= alElements.size());
            boolean bFirstEvent = (i == 0);

            String sColour = alColour.get(i);
            String sRank = alRank.get(i);
            String sAC = alAc.get(i);
            long lDate = alDate.get(i);
            lLatestDate = (lDate > lLatestDate) ? lDate : lLatestDate;
            if (!bLastEvent) {
                Long lNextDate = alDate.get(i + 1);
                int iDateOrder = lNextDate.compareTo(lLatestDate);
            }
            String sLatestDate = myTimeTools.Long2ddMMyyyy(lLatestDate, TimeTools.scheduleTimeZone);

            log("Duty " + (i + 1) + "/" + alElements.size() + ": " + sLatestDate + " => " + element.toString());

            boolean bElementFound = false;

            // An empty element only raises a warning; it still goes on to the regular branch
            // below.
            if (element.isEmpty())
                addWarning("found empty element! " + TimeTools.s_Long2ShortDate(alDate.get(i), TimeZone.getTimeZone("utc")) + " (i=" + i + ")");

            if (element.contains("CSX") || element.contains("FR"))
                log("GotYa! :o) " + element.toString());

//region ## FIRST FR event, Type B (only with time)
            if (bFirstEvent) {
                // Scans forward for the tail of an event that began before the roster: a lone time
                // (end of a type B event), an airport followed by one time (destination and on
                // time), or an airport, a time and a final time (destination, on time, check-out).
                // found_x marks the leading airport and found_event the skipped on time. Any other
                // token sequence stops the scan and leaves the element to the regular branch.
                int found_event = 0, found_x = 0;
                for (int j = 0; j < element.size(); j++) {
                    String sElem = element.get(j);
                    boolean bFirstElem = (j == 0), bLastElem = (j == element.size() - 1);
                    if (ProcessTools.isTime(sElem)) {
                        if (bFirstElem && bLastElem) {
                            addWarning("found first element as remainder of TypeB event (end_time only: " + TimeTools.s_Long2ShortDate(alDate.get(i), TimeZone.getTimeZone("utc")) + " " + element.toString() + ")");
                            // The cut-off event keeps only its end time; its start is 0, and the
                            // type "</>" marks it as open.
                            addEvent(lLatestDate, sColour, 0L, ProcessTools.convertTimeString(sElem, lLatestDate), false, "</>", "", "", "", "", "", "", "", "", timestamp, "");
                            bElementFound = true;
                            break;
                        } else if (found_x == 1 && bLastElem && found_event == 0) {
                            ProcessRosterLog("found first element as remainder of TypeA event (dest, on only: " + TimeTools.s_Long2ShortDate(alDate.get(i), TimeZone.getTimeZone("utc")) + " " + element.toString() + ")");
                            Long l_on_time = ProcessTools.convertTimeString(sElem, lLatestDate);
                            addEvent(lLatestDate, sColour, 0L, l_on_time, false, "</>", "", "", "", "", "", "", "", "", timestamp, "");
                            bElementFound = true;
                            break;
                        } else if (found_x == 1 && !bLastElem && found_event == 0) {
                            // For a destination, on-time and check-out tail, the on time is
                            // skipped and only the check-out after it is recorded. For example,
                            // ["LIS", "10:05", "10:50"] yields a C/O at 10:50.
                            found_event = 1;
                            continue;
                        } else if (found_event == 1 && bLastElem) {
                            Long l_ci_time = ProcessTools.convertTimeString(sElem, lLatestDate);
                            // Like every C/O event in this class, the check-out time is stored as
                            // the departure time and 0 as the arrival; the hotel pass reads it
                            // back through lDepTime.
                            addEvent(lLatestDate, sColour, l_ci_time, 0L, false, "C/O", "", "", "", "", "", "", "", "", timestamp, "Ci");
                            log("found CO: " + myTimeTools.Long2ddMMyyHHmm(l_ci_time));
                            // The consumed time is removed before the warning, so the logged
                            // element no longer shows it. Because bElementFound is set, the
                            // regular branch skips this element.
                            element.remove(j);
                            addWarning("found first element as remainder of TypeA event (dest, on, (co) only: " + TimeTools.s_Long2ShortDate(alDate.get(i), TimeZone.getTimeZone("utc")) + " " + element.toString() + ")");
                            bElementFound = true;
                            break;
                        }
                    } else if (myProcessTools.isAirport(sElem) && !ProcessTools.isCode(sElem) && bFirstElem) {
                        found_x = 1;
                        continue;
                    }
                    // no remainder pattern matched
                    break;
                }
            }
            //endregion

//region ## LAST FR event, Type A (flight, off, origin only)
            else if (bLastEvent) {
                // Scans backward for the head of an event that runs past the roster end. When the
                // last token is an airport (found_dest), the time before it is the off time,
                // unless the token in front of that time is neither a time nor a code; in that
                // case the element is a flight with no check-in, and only a warning is raised. A
                // further time to the left of the off time is taken as check-in, so ["08:00",
                // "09:00", "LIS"] gives a C/I at 08:00.
                int found_time = 0, found_dest = 0, found_off = 0;
                for (int j = element.size() - 1; j >= 0; j--) {
                    String sElem = element.get(j);
                    boolean bFirstElem = (j == 0), bLastElem = (j == element.size() - 1);
                    if (ProcessTools.isTime(sElem)) {
                        // A time as the last token rules out found_dest, because the airport test
                        // also requires the last token; found_time only leads to the
                        // code-then-time case.
                        if (bLastElem) {
                            found_time = 1;
                            continue;
                        } else if (found_dest == 1 && found_off == 0 && !bFirstElem && !ProcessTools.isTime(element.get(j - 1)) && !ProcessTools.isCode(element.get(j - 1))) {
                            addWarning("found last element as beginning of incomplete TypeA event (flight, off, origin only: " + TimeTools.s_Long2ShortDate(alDate.get(i), TimeZone.getTimeZone("utc")) + " " + element.toString() + ")");
                            bElementFound = true;
                            break;
                        } else if (found_dest == 1 && found_off == 0) {
                            found_off = 1;
                            continue;
                        } else if (found_off == 1) {
                            Long l_ci_time = ProcessTools.convertTimeString(sElem, lLatestDate);
                            addEvent(lLatestDate, sColour, l_ci_time, 0L, false, "C/I", "", "", "", "", "", "", "", "", timestamp, "Ci");
                            log("found CI: " + myTimeTools.Long2ddMMyyHHmm(l_ci_time));

                            element.remove(j);
                            addWarning("found last element as beginning of incomplete TypeA event (flight, (ci), off, origin only: " + TimeTools.s_Long2ShortDate(alDate.get(i), TimeZone.getTimeZone("utc")) + " " + element.toString() + ")");
                            bElementFound = true;
                            break;
                        } else
                            break;
                    } else if (ProcessTools.isCode(sElem)) {
                        // A code that isn't first, or one without a trailing time, doesn't stop
                        // this scan; the loop moves on to the next token to the left.
                        if (found_time == 1 && bFirstElem) {
                            addWarning("Found last element as beginning of incomplete TypeB event (code and start time only: " + TimeTools.s_Long2ShortDate(alDate.get(i), TimeZone.getTimeZone("utc")) + " " + element.toString() + ")");
                            bElementFound = true;
                            break;
                        }
                    } else if (myProcessTools.isAirport(sElem) && bLastElem) {
                        found_dest = 1;
                        continue;
                    } else {
                        break;
                    }
                }
            }
            //endregion

//region ## REGULAR FR events (A+B)
            if (!bElementFound) {
                // no_times_described starts with the value ProcessTools.noTimes gives for the
                // element. It is decreased for each check-in or check-out token removed below, so
                // the later "> 2" test looks only at what is left.
                int no_times_described = ProcessTools.noTimes(element);

                //## Behandlung von CI und/oder CO events:
                if (no_times_described > 2) {
                    // Reading right to left, this scan expects a final time, then a second time
                    // before any airport (its right neighbour, index j+1, is the check-out). After
                    // that come a destination and an origin airport, the off time (which sets
                    // found_co), and one more time, which is the check-in. For [AB123, 06:00,
                    // 07:00, LIS, OPO, 08:00, 08:30] it gives found_co_time 6 and found_ci_time 1,
                    // and AB123 then ends the scan.
                    boolean bTimeFirst = false, bAirportSecondFirst = false, bCoCandidate = false, found_airportFirst = false, bCiCandidate = false, bTimeAfterOrigin = false, found_ci = false, found_co = false;
                    int found_ci_time = -1, found_co_time = -1;
                    for (int j = element.size() - 1; j >= 0; j--) {
                        String sElem = element.get(j);
                        boolean bLastElem = (j == element.size() - 1);

                        if (ProcessTools.isTime(sElem)) {
                            if (!bTimeFirst && bLastElem) {
                                bTimeFirst = true;
                            } else if (bTimeFirst && !bCoCandidate && !bAirportSecondFirst) {
                                found_co_time = j + 1;
                                bCoCandidate = true;
                            } else if (found_airportFirst && !bTimeAfterOrigin) {
                                bTimeAfterOrigin = true;
                                found_co = true;
                            } else if (bTimeAfterOrigin && !bCiCandidate) {
                                found_ci_time = j;
                                bCiCandidate = true;
                                found_ci = true;
                            } else
                                break;
                        } else if (myProcessTools.isAirport(sElem)) {
                            if (bTimeFirst && !bAirportSecondFirst) {
                                bAirportSecondFirst = true;
                            } else if (bAirportSecondFirst && !found_airportFirst) {
                                found_airportFirst = true;
                            } else
                                break;
                        } else {
                            break;
                        }
                    }
                    // Runs when the pattern gave no check-in and no complete check-out. It reads
                    // the leading run of consecutive times from left to right instead: the first
                    // time is the check-in, a third time confirms it, and a fourth time that is
                    // also the last token is the check-out. A non-time token after the first time
                    // ends the run; a fifth time, or a fourth that isn't last, warns and stops.
                    if ((found_co_time < 0 || !found_co) && found_ci_time < 0) {
                        //## could also be a flight event with 2 x codes, and 4 times!
                        ArrayList<String> a_6_no_codes = new ArrayList<>();
                        boolean bTime1 = false, bTime2 = false, bTime3 = false, bTime4 = false;
                        int found_third_time = -1;
                        found_co = false;
                        found_ci = false;
                        found_ci_time = -1;
                        found_co_time = -1;
                        for (int j = 0; j < element.size(); j++) {
                            String sElem = element.get(j);
                            boolean bLastElem = (j == element.size() - 1);
                            if (ProcessTools.isTime(sElem)) {
                                a_6_no_codes.add(sElem);
                                if (!bTime1) {
                                    found_ci_time = j;
                                    bTime1 = true;
                                } else if (!bTime2) {
                                    bTime2 = true;
                                } else if (!bTime3) {
                                    found_third_time = j;
                                    bTime3 = true;
                                    found_ci = true;
                                } else if (!bTime4 && bLastElem) {
                                    found_co_time = j;
                                    bTime4 = true;
                                    found_co = true;
                                } else {
                                    addWarning("found more than 4 times in one element?! (" + TimeTools.s_Long2ShortDate(alDate.get(i), TimeZone.getTimeZone("utc")) + element.toString() + ")");
                                    break;
                                }
                            } else if (bTime1) {
                                break;
                            }
                        }
                        // With exactly three times, the third can instead be a check-out that has
                        // no new check-in. This is chosen when the second and third times are
                        // equal strings, or when an open check-in lies less than 24 h (86400000
                        // ms) before the third time. Example: an open check-in at 06:00 and times
                        // 10:00, 11:00, 12:00 on the same day give 12:00 - 06:00 = 6 h, so 12:00
                        // becomes the C/O and no C/I is added.
                        if (a_6_no_codes.size() == 3) {
                            //## only for 3 remaining time entries (ambiguous B/C event): treat the last time as check-out
                            //## indicate in log file!
                            Long l_three = 0L;
                            if (found_third_time > 0) l_three = ProcessTools.convertTimeString(element.get(found_third_time), lLatestDate);
                            boolean b_dhf = (a_6_no_codes.get(1).equals(a_6_no_codes.get(2)));
                            boolean b_dhf_outbound = (lCheckInTime > 0L && l_three > 0L && l_three - lCheckInTime < 86400000L);
                            if (b_dhf_outbound || b_dhf) {
                                if (b_dhf_outbound) {
                                    ProcessRosterLog("detected last time of ambiguous type B event (3 time elements) as checkout time, correct?! (missing CO time) (" + TimeTools.s_Long2ShortDate(alDate.get(i), TimeZone.getTimeZone("utc")) + element.toString() + ")");
                                } else if (b_dhf) {
                                    ProcessRosterLog("detected last time of ambiguous type B event (3 time elements) as checkout time, correct?! (found equal times) (" + TimeTools.s_Long2ShortDate(alDate.get(i), TimeZone.getTimeZone("utc")) + element.toString() + ")");
                                }
                                found_co_time = found_third_time;
                                found_ci_time = -1;
                                found_ci = false;
                                found_co = true;
                            }
                        }
                    }
                    // The check-in is removed first, which shifts every later token one place to
                    // the left, so found_co_time is decreased to keep pointing at the check-out.
                    // In the pattern example the check-out moves from index 6 to 5. A new check-in
                    // while one is still open means a check-out is missing, which is why the
                    // warning is raised.
                    if (found_ci && found_ci_time >= 0) {
                        Long l_ci_time = ProcessTools.convertTimeString(element.get(found_ci_time), lLatestDate);
                        addEvent(lLatestDate, sColour, l_ci_time, 0L, false, "C/I", "", "", "", "", "", "", "", "", timestamp, "Co");
                        log("found CI: " + myTimeTools.Long2ddMMyyHHmm(l_ci_time));
                        element.remove(found_ci_time);
                        --found_co_time;
                        --no_times_described;
                        if (lCheckInTime > 0L) addWarning("missing a CO time ?! (previous CI: " + TimeTools.s_Long2ShortDate(lCheckInTime, TimeZone.getTimeZone("utc")) + " new CI: " + TimeTools.s_Long2ShortDate(l_ci_time, TimeZone.getTimeZone("utc")) + ")");

                        lCheckInTime = l_ci_time;
                    }
                    if (found_co && found_co_time >= 0) {
                        Long l_co_time = ProcessTools.convertTimeString(element.get(found_co_time), lLatestDate);
                        // The check-out is dated by its own day in ProcessMain.planTimeZone rather
                        // than by lLatestDate, because it can fall on a later day than the
                        // element's date.
                        addEvent(TimeTools.s_getDayMillis(l_co_time, ProcessMain.planTimeZone), sColour, l_co_time, 0L, false, "C/O", "", "", "", "", "", "", "", "", timestamp, "Ci");
                        log("found CO: " + myTimeTools.Long2ddMMyyHHmm(l_co_time));
                        element.remove(found_co_time);
                        --no_times_described;
                        if (lCheckInTime > 0L && l_co_time - lCheckInTime > 86400000L) addWarning("found duty period > 24h !? (CI: " + TimeTools.s_Long2ShortDate(lCheckInTime, TimeZone.getTimeZone("utc")) + " CO: " + TimeTools.s_Long2ShortDate(l_co_time, TimeZone.getTimeZone("utc")) + ")");

                        // Closing the duty period here means the next check-in doesn't trigger the
                        // missing-CO warning; a period longer than 24 h only produces a warning.
                        lCheckInTime = 0L;
                    }
                }

                if (no_times_described > 2) {
                    addWarning("found duty which still contains more than 2 time entries after removin CI & CO times!? (" + TimeTools.s_Long2ShortDate(lLatestDate, TimeZone.getTimeZone("utc")) + ": " + element.toString() + ")");
                }

                //## ### ### ###

                String sFlight = "", sFlightInfo = "", sFlightCodes = "";
                String sFinalDest = "", sOrigin = "";
                boolean bOriginSet = false, bFlightFound = false, bOnTimeFound = false, bDestSet = false, bOffTimeFound = false, bOffFirst = false;
                Long l_on_time = 0L, l_off_time = 0L;

                // Backward scan for a type A (flight) event. The last token, if it is a time, is
                // the on time; then come the destination airport, the origin airport and the off
                // time, and everything left of the off time is the header. For [AB123, 07:00, LIS,
                // OPO, 08:00] this gives flight AB123 from LIS to OPO, off 07:00 and on 08:00. Any
                // token that fits none of these steps ends the scan.
                for (int j = element.size() - 1; j >= 0; j--) {
                    String sElem = element.get(j);
                    boolean bFirstElem = (j == 0), bLastElem = (j == element.size() - 1);

                    if (ProcessTools.isTime(sElem)) {
                        if (bLastElem) {
                            l_on_time = ProcessTools.convertTimeString(sElem, lLatestDate);
                            bOnTimeFound = true;
                            continue;
                        } else if (bOriginSet && !bOffTimeFound) {
                            l_off_time = ProcessTools.convertTimeString(sElem, lLatestDate);
                            bOffTimeFound = true;
                            if (bFirstElem)
                                bOffFirst = true;
                            continue;
                        } else if (bOffTimeFound) {
                            // A time found after the off time is reported, and then the break
                            // below ends the scan.
                            addWarning("found 3rd time in entry!? (" + TimeTools.s_Long2ShortDate(lLatestDate, TimeZone.getTimeZone("utc")) + " " + element.toString() + ")");
                        }
                    } else if (bOffTimeFound) {
                        // header of the flight (flight number, codes) preceding the off time
                        if (j > 1 && !element.get(0).matches("[a-zA-Z]")) {
                            addWarning("found TypeA event header longer than 2 lines!? j=" + j + " (" + TimeTools.s_Long2ShortDate(lLatestDate, TimeZone.getTimeZone("utc")) + " " + element.toString() + ")");
                        }
                        // A code inside the header is added to the flight info as "code:
                        // description", so its meaning travels with the event.
                        if (ProcessTools.isCode(sElem)) {
                            addWarning("found Code in TypeA event! j=" + j + " (" + TimeTools.s_Long2ShortDate(lLatestDate, TimeZone.getTimeZone("utc")) + " " + element.toString() + ")");
                            sFlightInfo = ProcessTools.addCSV(sFlightInfo, sElem + ": " + ProcessMain.Codes.get(sElem));
                        }
                        // sFlight keeps only the token next to the off time, which is the first
                        // one met scanning backward. sFlightCodes joins all header tokens in their
                        // original order, with no separator.
                        if (!bFlightFound)
                            sFlight = sElem;
                        sFlightCodes = sElem + sFlightCodes;
                        bFlightFound = true;
                        continue;
                    } else if (myProcessTools.isAirport(sElem)) {
                        if (bOnTimeFound && !bDestSet) {
                            sFinalDest = sElem;
                            bDestSet = true;
                            continue;
                        } else if (bDestSet && !bOriginSet) {
                            sOrigin = sElem;
                            bOriginSet = true;
                            continue;
                        }
                    }
                    break;
                }

                // The flight is filed under the day ProcessTools.s_getDayUTC gives for the off
                // time when that day is later than lLatestDate. The crew and dead-head lookups use
                // the same date, so both must be keyed the same way.
                long lFlightDate = lLatestDate;
                if (ProcessTools.s_getDayUTC(l_off_time) > lLatestDate) lFlightDate = ProcessTools.s_getDayUTC(l_off_time);

                if (bFlightFound) {
                    String sType;
                    // A flight that matches a dead-heading entry gets that entry's description as
                    // its remark. Otherwise it is DHF when ProcessTools treats the origin as a
                    // dead-head airport, and FLT in every other case.
                    if (ProcessTools.isDeadHead(sFlight, lFlightDate)) {
                        sFlightInfo = getDeadHead(sFlight, lFlightDate);
                        sType = "DHF";
                    } else {
                        sType = myProcessTools.isDeadHeadAirport(sOrigin) ? "DHF" : "FLT";
                    }
                    String sFlightCrew = getCrew(sFlight, lFlightDate);
                    // The header codes go into sDetails, the code or dead-head text into sRemark
                    // and the crew JSON into sInfo.
                    addEvent(lFlightDate, sColour, l_off_time, l_on_time, false, sType, sFlightCodes, sFlightInfo, sOrigin, sFinalDest, "", sFlightCrew, sRank, sAC, timestamp, "A");
                } else if (!bOffFirst) {

                    if (element.contains("24/7") || element.contains("FR"))
                        log("breakpoint: " + element.toString());
                    // No flight header was found and the off time is not the first token, so the
                    // element is read as a timed (type B) or untimed event. The backward scan
                    // collects up to two times, a trailing airport, and the code (sGND, with its
                    // description in sSpare). Other tokens right of the times become
                    // comma-separated extras in sSpare, and tokens left of a time are put in front
                    // of sGND.
                    String sSpare = "", sGND = "", sAirport = "";
                    long l_firstTime = 0L, l_secondTime = 0L;
                    boolean bFirstTime = false, bSecTime = false;
                    for (int j = element.size() - 1; j >= 0; j--) {
                        String sElem = element.get(j);
                        boolean bLastElem = (j == element.size() - 1);
                        // Scanning from the right, the later time is met first. For [X, 06:00,
                        // 14:00], 14:00 is stored first and then moved to l_secondTime when 06:00
                        // arrives, so the event runs from 06:00 to 14:00.
                        if (ProcessTools.isTime(sElem)) {
                            if (!bFirstTime) {
                                l_firstTime = ProcessTools.convertTimeString(sElem, lLatestDate);
                                bFirstTime = true;
                            } else if (!bSecTime) {
                                // scanning backwards: the earlier time becomes the start, the later one the end
                                bSecTime = true;
                                l_secondTime = l_firstTime;
                                l_firstTime = ProcessTools.convertTimeString(sElem, lLatestDate);
                            } else {
                                addWarning("found 3rd time in TypeB/C event!? (" + TimeTools.s_Long2ShortDate(lLatestDate, TimeZone.getTimeZone("utc")) + " " + element.toString() + ")");
                                break;
                            }
                        } else if (ProcessTools.isCode(sElem)) {
                            sSpare = sElem + ": " + ProcessMain.Codes.get(sElem);
                            sGND = sElem;
                        } else if (element.size() == 1) {
                            if (!myProcessTools.isAirport(sElem)) {
                                sGND = sElem;
                            } else
                                sAirport = sElem;
                        } else if (bFirstTime) {
                            sGND = sElem + sGND;
                        } else if (bLastElem && myProcessTools.isAirport(sElem)) {
                            sAirport = sElem;
                        } else {
                            if (!sSpare.isEmpty()) sSpare = ", " + sSpare;
                            sSpare = sElem + sSpare;
                        }
                    }

                    String sType;
                    boolean bAllDay;
                    // Without any time, the event is all-day: ABS for a code in alABS, GND for
                    // another code, FX for a bare airport, and "??" with a warning otherwise.
                    if (l_secondTime <= 0L && l_firstTime <= 0L) {
                        if (ProcessMain.alABS.contains(sGND))
                            sType = "ABS";
                        else if (ProcessTools.isCode(sGND))
                            sType = "GND";
                        else if (sGND.isEmpty() && !sAirport.isEmpty())
                            sType = "FX";
                        else {
                            addWarning("found single unknown code only without associated time!? (" + TimeTools.s_Long2ShortDate(lLatestDate, TimeZone.getTimeZone("utc")) + " " + element.toString() + ")");
                            sType = "??";
                        }
                        bAllDay = true;
                    } else {
                        // With only a start time, the event stays open ("</>"). Outside the last
                        // element this raises a warning. If an airport sits next to a time at
                        // either end, the element is flagged as an incomplete flight and a note is
                        // added to sSpare.
                        if (l_secondTime <= 0L) {
                            if (!bLastEvent) {
                                if (element.size() >= 2 && ((myProcessTools.isAirport(element.get(element.size() - 1)) && ProcessTools.isTime(element.get(element.size() - 2)))
                                        || (myProcessTools.isAirport(element.get(0)) && ProcessTools.isTime(element.get(1))))) {
                                    sSpare = ProcessTools.addCSV(sSpare, "incomplete flight event: " + element.toString());
                                    addWarning("found incomplete flight event!? (" + TimeTools.s_Long2ShortDate(lLatestDate, TimeZone.getTimeZone("utc")) + " " + element.toString() + ")");
                                } else
                                    addWarning("found TypeB event without end time!? (" + TimeTools.s_Long2ShortDate(lLatestDate, TimeZone.getTimeZone("utc")) + " " + element.toString() + ")");
                            }
                            sType = "</>";
                        } else if (ProcessTools.isCode(sGND)) {
                            // With two times and a code, the type is GND, or ABS when the extras
                            // contain either of the two literal phrases; alABS is checked only in
                            // the untimed case above. If sGND is not a code, the type is "??".
                            if (sSpare.contains("FOLGA REGULAMENTAR") || sSpare.contains("FOLGA PEDIDA"))
                                sType = "ABS";
                            else
                                sType = "GND";
                        } else
                            sType = "??";
                        bAllDay = false;
                    }

                    log("=> TypeB: " + myTimeTools.Long2ddMMyyyyHHmmss_Z(lLatestDate) + " Type: " + sType + ", sCode " + sGND + ", sEXTRA: " + sSpare + ", sAIRPORT: " + sAirport);

                    // The start goes into the departure field and the end into the arrival field;
                    // both are 0 for an untimed all-day event.
                    addEvent(lLatestDate, sColour, l_firstTime, l_secondTime, bAllDay, sType, sGND, sSpare, sAirport, "", "", "", sRank, "", timestamp, "B");
                } else {
                    // Reached when the off time is the first token: the element is kept as a
                    // flight with no header and no crew lookup, typed DHF for a dead-head origin
                    // and "??" otherwise.
                    addEvent(lLatestDate, sColour, l_off_time, l_on_time, false, myProcessTools.isDeadHeadAirport(sOrigin) ? "DHF" : "??", sFlightCodes, sFlightInfo, sOrigin, sFinalDest, "", "", sRank, sAC, timestamp, "A");
                }
            }
            else {
                // Every element handled by the first- or last-event scans is logged here,
                // including those for which an event was already added.
                ProcessRosterLog("skipping special element which cannot be processed (" + TimeTools.s_Long2ShortDate(alDate.get(i), TimeZone.getTimeZone("utc")) + element.toString() + ")");
            }
            //endregion
        }  // next i (duty element)

//region ## HANDLE ALL-DAY DATA
        for (int i = 0; i < alCodeDate.size(); i++) {
            // Each all-day entry becomes one all-day event dated at the start of its day in
            // ProcessMain.planTimeZone, with alCodeDateLcl as its start time. The place defaults
            // to ProcessMain.sBase unless the code itself is an airport.
            long lDate = alCodeDate.get(i); //schedule local date
            long lDateLcl = alCodeDateLcl.get(i);
            String sCode = alCodeElements.get(i);
            String sColour = alCodeColour.get(i);
            long lDay64 = TimeTools.s_getDayMillis(lDate, ProcessMain.planTimeZone);
            // lDate is expected to be a day start already; a mismatch is only logged, and lDay64
            // is used in either case.
            if (lDate != lDay64)
                log("how can this be?!");

            String sAirport = ProcessMain.sBase, sExtra, sType;
            // The absence check comes first, so a code listed in alABS becomes ABS even though it
            // would also pass isCode.
            if (ProcessMain.alABS.contains(sCode)) {
                sExtra = (ProcessTools.isCode(sCode)) ? sCode + ": " + ProcessMain.Codes.get(sCode) : "";
                sType = "ABS";
            } else if (ProcessTools.isCode(sCode)) {
                sExtra = sCode + ": " + ProcessMain.Codes.get(sCode);
                sType = "GND";
            } else if (myProcessTools.isAirport(sCode)) {
                sExtra = "";
                sAirport = sCode;
                sType = "FX";
            } else {
                addWarning("found unknown code!? (" + TimeTools.s_Long2ShortDate(lDate, TimeZone.getTimeZone("utc")) + " " + sCode + ")");
                sExtra = "";
                sType = "??";
            }
            log("=> allDay:  sCode: " + sCode + ", sEXTRA: " + sExtra + ", sAIRPORT: " + sAirport + " dayZ: " + myTimeTools.Long2ddMMyyyyHHmmss_Z(lDay64) + " start: " + myTimeTools.Long2ddMMyyyyHHmmss_Z(lDateLcl));
            addEvent(lDay64, sColour, lDateLcl, 0L, true, sType, sCode, sExtra, sAirport, "", "", "", "", "", timestamp, "C");
        }
        //endregion

//region ## DETERMINE HOTELS
        int i_max = alDuties.size();
        // Keys are matched ignoring case. Every entry except "date", including "port", is appended
        // to s_info as a "key:|value|" line, with newlines in the value turned into "|".
        for (HashMap<String, String> hotelEntry : Hotels) {
            long l_hotel = -1L, l_sa, l_so;
            String s_info = "", s_where = "";
            for (String key : hotelEntry.keySet()) {
                String val = hotelEntry.get(key);
                if (key.toLowerCase().equals("date")) {
                    l_hotel = Long.parseLong(val);
                } else {
                    if (key.toLowerCase().equals("port")) { s_where = val; }
                    s_info += key + ":|" + val.replace("\n", "|") + "|\n";
                }
            }
            // Without a positive date and a port, the hotel event is still added below, with start
            // and end set to 0.
            if (l_hotel > 0L && !s_where.isEmpty()) {
                TimeZone hotel_timezone = ProcessTools.getAirportTimezone(ctx, s_where);
                // l_date is the hotel day as ProcessTools.convertDatefromPlanToLocalTimezone gives
                // it for the port. Below it is compared with event days taken in the port's time
                // zone.
                long l_date = ProcessTools.convertDatefromPlanToLocalTimezone(ctx, l_hotel, ProcessMain.planTimeZone, s_where);
                long l_prev_duty_end = 0L;
                l_sa = 0L;
                l_so = 0L;
                // Walks the collected events to find the arrival that starts the stay (l_sa) and
                // the departure that ends it (l_so) on the hotel day.
                for (int counter = 0; counter < i_max; counter++) {
                    DataClass.SqlDataAIMS mDuty = alDuties.get(counter);
                    if (counter == i_max - 1)
                        log("last duty element");
                    if (mDuty.sDetails.contains("733") && mDuty.sDepPlace.equals("CGH"))
                        log("break");

                    // only events with departure and arrival place are relevant
                    if (mDuty.sDepPlace.isEmpty() || mDuty.sArrPlace.isEmpty()) {
                        continue;
                    }
                    long l_date_adjusted = mDuty.lDate;
                    long l_depTime = mDuty.lDepTime;
                    long l_arrTime = mDuty.lArrTime;
                    long lDepTimeDayZ = TimeTools.s_getDayMillis(mDuty.lDepTime, hotel_timezone);
                    long lArrTimeDayZ = TimeTools.s_getDayMillis(mDuty.lArrTime, hotel_timezone);

                    // The gap runs from the end of the previous event that has both places (the
                    // largest of its date, departure and arrival) to this departure, or to this
                    // event's date when it has no departure time. Only events with both places
                    // update l_prev_duty_end, so the first one measures from 0 and always passes
                    // the gap test.
                    long l_gap_before = l_date_adjusted - l_prev_duty_end;
                    if (l_depTime > 0L)
                        l_gap_before = l_depTime - l_prev_duty_end;
                    l_prev_duty_end = Math.max(l_date_adjusted, Math.max(l_depTime, l_arrTime));

                    // Time from this arrival to the next event's departure. The last event, or
                    // one followed by an all-day event, defaults to 24 h, so an arrival there
                    // always passes the 3 h test.
                    long l_arr_to_check_out = 86400000L;
                    // Otherwise the gap is the next event's departure minus this arrival. For
                    // example, an arrival at 18:00 and a departure at 09:00 the next day give 15
                    // h, which is above the 3 h (10800000 ms) limit.
                    if (counter < i_max - 1 && !alDuties.get(counter + 1).bAllDay) {
                        DataClass.SqlDataAIMS mDuty_after = alDuties.get(counter + 1);
                        l_arr_to_check_out = mDuty_after.lDepTime - mDuty.lArrTime;
                    }

                    DataClass.SqlDataAIMS mDuty_before;
                    DataClass.SqlDataAIMS check_in_date = null, check_out_date = null;
                    // Looks one and two events back for a check-in or check-out. The event two
                    // back is read last, so it overrides one of the same type found one back.
                    // These times replace the raw flight times, so the stay starts after the
                    // check-out and ends at the check-in.
                    if (counter > 0) {
                        mDuty_before = alDuties.get(counter - 1);
                        if (mDuty_before.sType.equals("C/I"))
                            check_in_date = mDuty_before;
                        else if (mDuty_before.sType.equals("C/O"))
                            check_out_date = mDuty_before;
                    }
                    if (counter > 1) {
                        mDuty_before = alDuties.get(counter - 2);
                        if (mDuty_before.sType.equals("C/I"))
                            check_in_date = mDuty_before;
                        else if (mDuty_before.sType.equals("C/O"))
                            check_out_date = mDuty_before;
                    }

                    // If a check-in precedes the departure, the stay ends at the check-in time
                    // instead; for example, a check-in at 07:00 before an 08:00 departure ends the
                    // stay at 07:00.
                    if (lDepTimeDayZ == l_date && mDuty.sDepPlace.contains(s_where)) {
                        // departure from the hotel place after a break of at least 3h => hotel check-out
                        if (l_gap_before >= 10800000L) {
                            l_so = mDuty.lDepTime;
                            if (check_in_date != null) {
                                l_so = check_in_date.lDepTime;
                            }
                        }
                    } else if (lArrTimeDayZ == l_date && mDuty.sArrPlace.contains(s_where) && l_arr_to_check_out >= 10800000L) {
                        // An arrival at the port on the hotel day, with at least 3 h before the
                        // next departure, starts the stay. A second such arrival means more than
                        // one stay that day. The earlier stay is added as its own HTL event if its
                        // end is known, and l_so is cleared so the later stay can get its own end.
                        if (l_sa > 0L) {
                            addWarning("found multiple solutions for putting hotel entry: " + s_where + ": " + myTimeTools.Long2ddMMyyHHmm(l_sa) + " - " + myTimeTools.Long2ddMMyyHHmm(l_so));
                            if (l_so > 0L) {
                                ProcessRosterLog("adding this solution: " + s_where + ": " + myTimeTools.Long2ddMMyyHHmm(l_sa) + " - " + myTimeTools.Long2ddMMyyHHmm(l_so));
                                addEvent(l_hotel, "", l_sa, l_so, true, "HTL", "", "", s_where, "", "", s_info, "", "", timestamp, "Hx");
                                l_so = 0L;
                            }
                        }
                        l_sa = mDuty.lArrTime;
                        if (check_out_date != null) {
                            // Starting one second (1000 ms) after the preceding check-out keeps
                            // the hotel start strictly after the end of the duty.
                            l_sa = check_out_date.lDepTime + 1000L;
                        }
                    }
                } //next counter
                // Missing bounds default to the whole hotel day: start at l_date and end 24 h
                // (86400000 ms) later.
                if (l_sa <= 0L) l_sa = l_date;
                if (l_so <= 0L) l_so = l_date + 86400000L;
            } else {
                l_sa = 0L;
                l_so = 0L;
            }
            log("adding hotel in " + s_where + ": " + myTimeTools.Long2ddMMyyyyHHmmss_Z(l_sa) + " - " + myTimeTools.Long2ddMMyyyyHHmmss_Z(l_so));
            // Added in every case, dated with the raw hotel date, with the port as departure place
            // and the collected text in sInfo.
            addEvent(l_hotel, "", l_sa, l_so, true, "HTL", "", "", s_where, "", "", s_info, "", "", timestamp, "Hx");
        } //next
        //endregion

        ProcessRosterLog("analysis finished: " + alDuties.size() + " duty events extracted");
        return alDuties;
    }

    //endregion analyzeDutyStream

    //region addEvent: add any event
    private int addEvent(Long date, String sColour, Long lDepTime, Long lArrTime, boolean allDay, String sType, String sDetails, String sRemark, String sDepPlace, String sArrPlace, String sRemark1, String sInfo, String sRank, String sAC, Long lTimestamp, String sBreak) {
        // Except for all-day events, the stored date moves to the UTC day of the departure time
        // when that day is later than the given date. For example, given day D and a departure at
        // 00:30 UTC on D+1, the event is filed under D+1.
        Long lDate_CorrectedUTC2startTime = date;
        if (ProcessTools.s_getDayUTC(lDepTime) > date && !allDay) {
            lDate_CorrectedUTC2startTime = ProcessTools.s_getDayUTC(lDepTime);
        }

        DataClass.SqlDataAIMS mTour = new DataClass.SqlDataAIMS();
        mTour.lDate = lDate_CorrectedUTC2startTime;
        mTour.sColour = sColour;
        mTour.bAllDay = allDay;
        mTour.sType = sType;
        mTour.sDetails = sDetails ;
        mTour.sDepPlace = sDepPlace;
        mTour.lDepTime = lDepTime;
        mTour.sArrPlace = sArrPlace;
        mTour.lArrTime = lArrTime;
        mTour.sAC =sAC;
        mTour.sInfo = sInfo;
        mTour.sRank = sRank;
        mTour.sRemark = sRemark;
        // sRemark1 fills sRemark when no remark was given. Otherwise both remarks are joined with
        // a blank line and replace sInfo.
        if (!sRemark1.isEmpty()) {
            if (sRemark.isEmpty())
                mTour.sRemark = sRemark1;
            else
                mTour.sInfo = sRemark +"\n\n"+ sRemark1;
        }
        mTour.lTimestamp = lTimestamp;
        alDuties.add(mTour);
        return 0;
    }
    //endregion

    static void repairMidNightBreak(ArrayList<String> alEventElements){
        // Rewrites, in place, any time that goes backwards as an hour past 24, so times across
        // midnight keep rising. After 23:10, "01:30" becomes "25:30", because 1 + 24 is added as
        // an integer before the string is appended. Later times are compared with the rewritten
        // value, so a following "02:00" becomes "26:00". Each time token needs its hour in the
        // first two characters and at least five characters.
        Long l_test=0L, l_old=0L;
        for (int i = 0; i < alEventElements.size(); i++) {
            String el = alEventElements.get(i);
            if (ProcessTools.isTime(el)){
                l_test = ProcessTools.convertTimeString(el, 0L);
                if (l_test<l_old) {	// Checks if it was a midnight break => 24h + time
                    el = Integer.parseInt(el.substring(0,2))+24 + el.substring(2,5);
                    alEventElements.remove(i);
                    alEventElements.add(i, el);
                    l_old = ProcessTools.convertTimeString(el, 0L);
                } else {
                    l_old = l_test;
                }
            }
        }
    }

    /**
     * Removes and returns the last token shaped like "(word)", searching from the end of the list;
     * returns an empty string and leaves the list unchanged when no token matches.
     */
    private String getAircraft(ArrayList<String> alRoster) {

        String sAircraft = "";
        String Aircraft_Pattern = "^[(]\\w+[)]$";  // aircraft type begins with ( and ends with ), e.g. (12) or (Cre)
        // remove possible aircraft type (315)
        for (int i = alRoster.size()-1; i >= 0; i--){
            String temp = alRoster.get(i);
            if (temp.matches(Aircraft_Pattern)) {
                sAircraft = temp;
                alRoster.remove(i);
                break;
            }
        }
        return sAircraft;
    }

    /**
     * Moves the last token into the comma-separated appendix text when the list has more than one
     * token and that token is neither a time, a code nor an airport; otherwise sAppendix comes
     * back unchanged. The list must not be empty.
     */
    private String getAppendix(ArrayList<String> alEventElements, String sAppendix) {

        final String sFirst = alEventElements.get(alEventElements.size()-1);
        boolean bFirstElem = (alEventElements.size()<=1);
        boolean bTime = ProcessTools.isTime(sFirst);
        boolean bAirport = myProcessTools.isAirport(sFirst);
        boolean bIndicator = ProcessTools.isIndicator(sFirst);
        boolean bCode = ProcessTools.isCode(sFirst);
        if (!bFirstElem && !bTime && !bCode && !bAirport)
        {
            log("removing appendix: "+sFirst);
            if (!sAppendix.isEmpty()){ sAppendix += ", ";}
            sAppendix += sFirst;
            alEventElements.remove(alEventElements.size()-1);
        }
        return sAppendix;
    }

    /**
     * Returns the description of a dead-heading entry for the same flight and day, or an empty
     * string. Dates match when they differ by less than one second after lDate is reduced to its
     * UTC day. The flight matches if it equals the entry code, contains both the entry code and
     * the entry flight, or is contained in the entry flight. Every entry is checked, so the last
     * match wins.
     */
    private String getDeadHead(String sCode, Long lDate){
        String sReturn = "";
        if (ProcessMain.DeadHeading != null && !ProcessMain.DeadHeading.isEmpty())
        for (HashMap<String, String> dhf : ProcessMain.DeadHeading){
            String sDH_Code = dhf.containsKey("code") ? dhf.get("code") : "no dead-head code found";
            String sDH_Flt = dhf.containsKey("flt") ? dhf.get("flt") : "no dead-head flight found";
            String sDH_Descr = dhf.containsKey("description") ? dhf.get("description") : "no dead-head flight found";

            Long lInDate = ProcessTools.s_getDayUTC(lDate);
            Boolean bDate_equal = false;
            if (dhf.containsKey("date") && lInDate != null){
                Long lDhDate = ProcessTools.getDate(dhf.get("date"));
                if (lDhDate != null && Math.abs(lDhDate - lInDate) < 1000L)
                    bDate_equal = true;
            }
            if (bDate_equal && (sCode.equals(sDH_Code)
                    || (sCode.contains(sDH_Code) && sCode.contains(sDH_Flt))
                    || sDH_Flt.contains(sCode)) ){
                log("found deadhead: "+ sCode +" => "+ sDH_Descr);
                sReturn = sDH_Descr;
            }
        }
        return sReturn;
    }

    /**
     * Adds a "*" in front of the Rank of every crew member that has one, changing the maps in
     * place; the returned list is the one passed in.
     */
    ArrayList<Map<String, String>> markCrewAsDeadHead(ArrayList<Map<String, String>> aCrew){
        for (Map<String, String> mCrewMember : aCrew ) {
            if (mCrewMember.containsKey("Rank")) {
                String sRank = (String)mCrewMember.get("Rank") ;
                sRank = "*" + sRank ;
                mCrewMember.put("Rank", sRank);
            }
        }
        return aCrew ;
    }

    /**
     * Builds the crew JSON for a flight from the lists stored under that exact date. The "All"
     * list is always included. To it are added the lists whose leg key equals the flight code, or
     * "*" plus the code; if no key matches exactly, the lists whose key contains the code or its
     * flight number are used instead. Crew from "*" legs get a starred rank, and the result is an
     * empty string when no crew is found.
     */
    private String getCrew(String sCode, Long lCrewDate){
        String sCrew = "", sFlt = ProcessTools.getFlightNumber(sCode);
        Gson gson = new Gson();
        ArrayList<Map<String, String>> alCrew = new ArrayList<>();
        ArrayList<Map<String, String>> alCrewAll = new ArrayList<>(), alCrewFlt = new ArrayList<>(), alCrewFlight = new ArrayList<>();
        if ( ProcessMain.Crews != null && ! ProcessMain.Crews.isEmpty() && ProcessMain.Crews.containsKey( lCrewDate )){
            LinkedHashMap<String, String> FltCodeCrewJson = ProcessMain.Crews.get( lCrewDate );
            if (FltCodeCrewJson.containsKey("All")){
                String sJson = FltCodeCrewJson.get("All");
                // Gson parses into a raw ArrayList, so the Map<String, String> element type is not
                // checked during parsing.
                alCrewAll = gson.fromJson(sJson, ArrayList.class);
            }
            for (String sLeg : FltCodeCrewJson.keySet()){
                // legs starting with "*" hold dead-heading crew
                boolean bDeadHeadLeg = sLeg.startsWith("*");
                boolean bFullCrewList = (bDeadHeadLeg && sLeg.substring(1).equals(sCode));
                if (sLeg.equals(sCode) || bFullCrewList) {
                    String sJson = FltCodeCrewJson.get(sLeg);
                    ArrayList<Map<String, String>> alLegCrew = gson.fromJson(sJson, ArrayList.class);
                    if (bDeadHeadLeg)
                        markCrewAsDeadHead(alLegCrew);
                    if (!alCrew.isEmpty()) log("adding crew to existing flight: " + sCode + " <= " + sJson);
                    alCrewFlight.addAll(alLegCrew);
                } else if (sLeg.contains(sCode)) {
                    String sJson = FltCodeCrewJson.get(sLeg);
                    ArrayList<Map<String, String>> alLegCrew = gson.fromJson(sJson, ArrayList.class);
                    if (bDeadHeadLeg)
                        markCrewAsDeadHead(alLegCrew);
                    if (!alCrew.isEmpty()) log("adding crew to existing flight: " + sCode + " <= " + sJson);
                    alCrewFlt.addAll(alLegCrew);
                } else if (!sFlt.isEmpty() && sLeg.contains(sFlt)) {
                    String sJson = FltCodeCrewJson.get(sLeg);
                    ArrayList<Map<String, String>> alLegCrew = gson.fromJson(sJson, ArrayList.class);
                    if (bDeadHeadLeg)
                        markCrewAsDeadHead(alLegCrew);
                    if (!alCrew.isEmpty()) log("adding crew to existing flight: " + sFlt + " <= " + sJson);
                    alCrewFlt.addAll(alLegCrew);
                }
            }
            if (!alCrewAll.isEmpty()) {
                alCrew.addAll(alCrewAll);
            }
            // Exact matches take precedence. For code AB123 with keys "AB123" and "AB1234", the
            // first goes to alCrewFlight and the second to alCrewFlt, and only AB123's crew is
            // used.
            if (!alCrewFlight.isEmpty()){
                alCrew.addAll(alCrewFlight);
            } else if (!alCrewFlt.isEmpty()){
                alCrew.addAll(alCrewFlt);
            } else
                log("no crew data found for: "+ sCode );
        }

        if (alCrew.size()>0) {
            sCrew = gson.toJson( alCrew );
        } else
            log("No crew info found for: "+ sCode);
        return sCrew;
    }

    //region LOG_MESSAGE
    private void addWarning (String e) {
        // Warnings go through ProcessMain so that they are collected under this class's tag.
        ProcessMain.addWarningWithLogTag(LOG_TAG, e);
    }

    void setPhase(String sPhase) {
        ProcessMain.setPhaseWithLogTag(LOG_TAG, sPhase);
    }

    void log(String sMsg){
        Activity_Main.writelog(LOG_TAG, sMsg);
    }

    void ProcessRosterLog(String sMsg){
        ProcessMain.ProcessRosterLog(LOG_TAG, sMsg);
    }

    /**
     * Always throws; the message starts with the tag and the current ProcessMain phase.
     */
    void SetErr (String sErr) throws ProcessMain.ProcessException {
        sErr = LOG_TAG+"|" + ProcessMain.sPhase + ": Error Message:\n"+ sErr;
        throw new ProcessMain.ProcessException( sErr );
    }
    //endregion LOG_MESSAGE

}
