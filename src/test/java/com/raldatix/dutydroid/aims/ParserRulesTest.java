/*
 * Runs the AIMS roster parser on HTML text and checks what it stores. process() puts the HTML
 * under AimsRosterUTC, together with a run timestamp, and returns the error text from
 * ProcessMain.doit(), which is empty on success. event() looks through all non-arrival events for
 * a type and details pair. The tracking test processes twice with timestamps 1000 and 2000, so the
 * second run is compared against the events the first one stored.
 */
package com.raldatix.dutydroid.aims;

import android.app.Application;
import android.content.SharedPreferences;

import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.DataClass;
import com.raldatix.dutydroid.SQL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules of the AIMS roster parser (ProcessMain -> PreProcess_new -> ProcessInterm -> ProcessAnalyse -> SQL). */
@RunWith(RobolectricTestRunner.class)
public class ParserRulesTest {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = app.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
    String roster;

    @Before
    public void setUp() throws Exception {
        // DEBUG is static and another test class may leave it on, so it is switched off before
        // each parse.
        Activity_Main.DEBUG = false;
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);   // the airport database
        roster = new String(Files.readAllBytes(new File("src/test/resources/roster/roster_aims.html").toPath()), "UTF-8");
    }

    String process(String html, long timestamp) {
        // Committed before ProcessMain runs because the parser reads both values from preferences;
        // the timestamp becomes the events' modification time and their tracker key.
        prefs.edit().putString("AimsRosterUTC", html).putLong("timestamp", timestamp).commit();
        return new ProcessMain(app).doit();
    }

    DataClass.EventData event(String type, String details) {
        SQL sql = new SQL(app);
        ArrayList<DataClass.EventData> all = sql.getEventListWithoutArrEvents(0L, Long.MAX_VALUE);
        sql.close();
        // Returns the first match, or null when the event is missing, as for the deleted standby.
        for (DataClass.EventData e : all) if (e.sType.equals(type) && e.sDetails.equals(details)) return e;
        return null;
    }

    @Test
    public void timesAreUtcOvernightDutiesJoinAndAllDayEventsStartAtLocalMidnight() {
        // An empty result means the parse stored the roster without error.
        assertEquals("", process(roster, 1000L));
        DataClass.EventData night = event("FLT", "ZZ4720");                  // 04Dec column, landing in the 05Dec column
        assertEquals(1607117400000L, (long) night.lDepTime);
        assertEquals(1607134500000L, (long) night.lArrTime);
        assertEquals(1606950000000L, (long) event("ABS", "OFF").lDepTime);   // 03Dec 00:00 at FRA (UTC+1)
        assertEquals(1607212800000L, (long) event("FX", "LPA").lDepTime);    // 06Dec 00:00 at LPA (UTC+0)
        assertEquals("C", event("GND", "SBY").sStar);                         // yellow cell
        assertEquals("POSITIONING LPA-FRA", event("DHF", "ZZ4721").sRemark);  // listed in DEAD HEADING
    }

    @Test
    public void unknownHomeBaseFallsBackToUtc() {
        // With QQQ the day starts at UTC midnight, one hour later than at FRA: 1606953600000 -
        // 1606950000000 = 3600000 ms.
        assertEquals("", process(roster.replace("(FRA CP 320)", "(QQQ CP 320)"), 1000L));
        assertEquals(1606953600000L, (long) event("ABS", "OFF").lDepTime);
        assertTrue(prefs.getString(ProcessMain.PRCSRST_LOG, "").contains("Unable to generate timezone of HomeBase: QQQ"));
    }

    @Test
    public void changedDutyIsTrackedAndVanishedDutyDeleted() {
        process(roster, 1000L);
        // Arrival 11:15 becomes 11:40, so ZZ4712 lands 25 minutes later and its block time goes
        // from 02:15 to 02:40.
        String changed = roster.replace("<td class=\"s1\">11:15</td>", "<td class=\"s1\">11:40</td>")
                .replaceAll("<td class=\"s2\">[^<]+</td>", "<td class=\"s2\"></td>");     // the standby is gone
        assertEquals("", process(changed, 2000L));
        String log = prefs.getString(ProcessMain.PRCSRST_LOG, "");
        assertTrue(log, log.contains("  1 updated events") && log.contains("  1 entries deleted."));
        DataClass.EventData flight = event("FLT", "ZZ4712");
        assertEquals(1606821300000L + 25 * 60000L, (long) flight.lArrTime);
        assertEquals(2000L, (long) flight.lTimemodified);
        // The tracker is JSON keyed by run timestamp, so each run adds one entry for the event.
        assertTrue(flight.sTracker, flight.sTracker.contains("\"1000\":\"entry created\"") && flight.sTracker.contains("\"2000\":\"BH: 02:15 \u21d2 02:40\\nArr_Time: "));
        assertEquals(null, event("GND", "SBY"));
        assertTrue(event("FLT", "ZZ4711").sTracker.contains("\"2000\":\"nothing changed\""));
    }

    @Test
    public void malformedRosterStoresNothing() throws Exception {
        String broken = new String(Files.readAllBytes(new File("src/test/resources/roster/roster_malformed.html").toPath()), "UTF-8");
        // A roster with a broken duty table is rejected whole, so even ZZ4711 from its valid part
        // is not stored.
        assertTrue(process(broken, 1000L).contains("Unable to find end of duty table"));
        assertEquals(null, event("FLT", "ZZ4711"));
    }

    @Test
    public void pagesWithoutARosterAreToldApart() {
        // Each kind of non-roster page gets its own message: a page with no roster, a page of
        // unknown format (for example a login page) and empty input.
        assertTrue(process("<html>No roster stored.</html>", 1000L).contains("No info stored in roster."));
        assertTrue(process("<html>Login</html>", 1000L).contains("Unable to determin format version"));
        assertTrue(process("", 1000L).contains("Empty Roster"));
    }

    @Test
    public void rosterNotInUtcIsSkipped() {
        assertTrue(process(roster.replace("All times in UTC", "All times local"), 1000L).contains("Roster time format is not UTC"));
    }
}
