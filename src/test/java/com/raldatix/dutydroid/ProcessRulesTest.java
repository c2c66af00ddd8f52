package com.raldatix.dutydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.TimeZone;

/** Rules of Process.processHTML on the AVIASO duty-plan page (src/test/resources/aviaso, expected rows in its README). */
@RunWith(RobolectricTestRunner.class)
public class ProcessRulesTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    static String page(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/test/resources/aviaso/" + name)), "UTF-8");
    }

    ArrayList<String[]> parse(String html, long timestamp) {
        return new Process(ctx).processHTML(html, timestamp);
    }

    static String v(String[] row, String column) {
        return row[SQL.alStructure.indexOf(column)];
    }

    @Test
    public void planTimesAreUtcWhateverTheDeviceZone() throws Exception {
        TimeZone device = TimeZone.getDefault();
        ArrayList<String[]> rows;
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            rows = parse(page("dutyplan.html"), 42L);
        } finally {
            TimeZone.setDefault(device);
        }
        // Tue, 01-12-2020, FRA 05:45 -> HER 08:55
        assertEquals("1606780800000", v(rows.get(0), "date"));
        assertEquals("1606801500000", v(rows.get(0), "dep_time"));
        assertEquals("1606812900000", v(rows.get(0), "arr_time"));
        assertEquals("42", v(rows.get(0), "timestamp"));
        assertEquals("operation$browseFlightDetails$legId$3001", v(rows.get(0), "command"));
    }

    @Test
    public void overnightDutiesAndHotelsSpanTheNight() throws Exception {
        ArrayList<String[]> rows = parse(page("dutyplan.html"), 42L);
        // separator skipped, the arrival-only row merged, nothing after "Total BH:" read
        assertEquals(12, rows.size());
        assertEquals("OFF", v(rows.get(11), "details"));
        // "FLT (cont)" listed under 07-12 keeps 06-12, the day it departs (22:30 06-12), and lands 00:40 07-12
        String[] cont = rows.get(5);
        assertEquals("FLT", v(cont, "type"));
        assertEquals("1607212800000", v(cont, "date"));
        assertEquals("1607293800000", v(cont, "dep_time"));
        assertEquals("1607301600000", v(cont, "arr_time"));
        // the hotel after it runs from that arrival to the next departure
        assertEquals("1607301600000", v(rows.get(6), "dep_time"));
        assertEquals("1607414400000", v(rows.get(6), "arr_time"));
        // "FLT (print GenDec)" takes its arrival (SEA 07:20 11-12) from the arrival-only row of the next day
        String[] genDec = rows.get(8);
        assertEquals("FLT", v(genDec, "type"));
        assertEquals("SEA", v(genDec, "arr_place"));
        assertEquals("1607671200000", v(genDec, "arr_time"));
        assertEquals("10:35", v(genDec, "bh"));
        // an arrival with its own date (04:15 13-12) is taken as given
        assertEquals("1607832900000", v(rows.get(10), "arr_time"));
    }

    @Test
    public void aPageWithoutThePlanTableGivesNullAndALockedPlanNoDuties() throws Exception {
        assertNull(parse(page("unknown.html"), 42L));
        assertTrue(parse(page("dutyplan.html").replace("<h2>", "<p>Your duty plan is locked for editing by the crew planners and might change.</p><h2>"), 42L).isEmpty());
    }
}
