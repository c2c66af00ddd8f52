/*
 * Tests the Preferences activity as reached from the main screen's Settings drawer item, and
 * supplies the helpers the other job tests use. openSettings() gives the agreement, starts
 * Activity_Main, selects Settings and builds Preferences from the intent that was started.
 * choose(), enterSecret() and tap() then act as a dialog's ok, the password form or a tap would,
 * and each drains the main looper afterwards. Many checks read the app's SharedPreferences file
 * directly, often after pausing or destroying the activity, because some values are written only
 * when the screen is left.
 */
package com.raldatix.dutydroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raldatix.dutydroid.tools.StaticTools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Settings and stored credentials, from the drawer item Settings of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /**
     * Same project rule as in the other job tests, applied around each test method.
     */
    @Rule
    public final AppState appState = new AppState();

    static Context app() {
        // Robolectric's application context; within one test every call returns the same
        // application.
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // The app's own preferences file, Activity_Main.PREFS_FILE, where the tests look for
        // stored settings.
        return app().getSharedPreferences(Activity_Main.PREFS_FILE, Context.MODE_PRIVATE);
    }

    static void idle() {
        // Drains every task queued on the main looper, so dialogs, listeners and posted UI updates
        // have run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Main screen (agreement given), drawer item Settings: the Preferences activity it starts. */
    static ActivityController<Preferences> openSettings() {
        // Written synchronously before the main screen is built, so the agreement is already given
        // when it starts.
        prefs().edit().putBoolean("bAgreement", true).commit();
        Activity_Main m = Robolectric.buildActivity(Activity_Main.class).setup().get();
        idle();
        // nav_Menu is the drawer's menu; the idle() after it lets the item's handler start the
        // next activity.
        m.nav_Menu.performIdentifierAction(R.id.idSettings, 0);
        idle();
        // The shadow captures the start intent instead of launching it; the class check catches a
        // drawer item that starts the wrong screen.
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), next.getComponent().getClassName());
        // The controller, not the activity, is returned so callers can drive pause, resume, stop
        // and destroy themselves.
        ActivityController<Preferences> c = Robolectric.buildActivity(Preferences.class, next).setup();
        idle();
        return c;
    }

    /** What a list or text dialog does on "ok": the change listener, then the stored value. */
    static void choose(Preference p, String value) {
        // The listener must accept the value; calling it does not store anything, so the value is
        // set by hand on the next lines.
        assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, value));
        // Anything that is not a ListPreference is cast to EditTextPreference, so any other
        // preference type makes this throw.
        if (p instanceof ListPreference) ((ListPreference) p).setValue(value);
        else ((android.preference.EditTextPreference) p).setText(value);
        idle();
    }

    /** A tap on a password entry opens EncryptedInputForm; type the text and press save. */
    static void enterSecret(Preferences s, String key, String text) {
        Preference p = s.findPreference(key);
        // The click listener starts EncryptedInputForm; the start intent is taken from the shadow
        // and the form is built from it.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        Intent form = shadowOf(s).getNextStartedActivity();
        assertEquals(EncryptedInputForm.class.getName(), form.getComponent().getClassName());
        ActivityController<EncryptedInputForm> fc = Robolectric.buildActivity(EncryptedInputForm.class, form).setup();
        EncryptedInputForm f = fc.get();
        // ET gets focus before the text is set, as it would when a user types.
        f.ET.requestFocus();
        ((EditText) f.findViewById(R.id.eT_InputForm)).setText(text);
        // b2_InputForm is the save button; after it the form must be finishing.
        f.findViewById(R.id.b2_InputForm).performClick();
        assertTrue(f.isFinishing());
        // The form is taken through pause, stop and destroy, so whatever it does on leaving also
        // runs before the preferences are read.
        fc.pause().stop().destroy();
        idle();
    }

    static boolean shown(PreferenceGroup g, Preference p) {
        // Compares identity over direct children only, so a preference nested one group deeper is
        // not found.
        for (int i = 0; i < g.getPreferenceCount(); i++) if (g.getPreference(i) == p) return true;
        return false;
    }

    @Test
    public void airlineAndCredentialsReachTheUpdate() {
        ActivityController<Preferences> c = openSettings();
        Preferences s = c.get();

        // XXX is the airline code with a custom server: the custom URL entry is shown and the
        // server list hidden.
        choose(s.pref_airline, "XXX");
        assertTrue(shown(s.prefscr_logindata, s.pref_etCustomUrl));
        assertFalse(shown(s.prefscr_logindata, s.pref_airline_server_url));
        assertTrue(prefs().getBoolean("bRefreshAirline", false));

        choose(s.pref_etCustomUrl, "http://127.0.0.1:8080/wtouch/wtouch.exe/");
        // a mistyped address (no http://) is refused, and the valid one stays
        assertFalse(s.pref_etCustomUrl.getOnPreferenceChangeListener().onPreferenceChange(s.pref_etCustomUrl, "e-crew.myairline.com"));
        // Spaces are padded on purpose; the stored crew ID checked below is 4711 without them.
        choose(s.pref_aims_crewid, " 4711 ");
        enterSecret(s, "aims_password", "s3cret");
        // Pause and resume rebuild the summaries from stored values, so the password summary
        // reflects the save.
        c.pause().resume();
        assertEquals("entry encrypted and saved", s.pref_aims_password.getSummary().toString());

        // Destroying the activity lets anything saved on leaving reach the preferences before they
        // are read.
        c.pause().stop().destroy();

        String stored = prefs().getString("sAIMS_Password", "");
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains("s3cret"));
        assertEquals("s3cret", new StaticTools.obfuscate2(app()).decrypt(stored));
        assertEquals("4711", prefs().getString("sAIMS_CrewID", ""));
        assertEquals("XXX", prefs().getString("sAirline", ""));
        assertEquals("http://127.0.0.1:8080", StaticTools.getBaseURL(app(), "XXX"));
        // With null as second argument, none of the returned messages may name the credentials or
        // the URL.
        String problems = StaticTools.getSetupProblems(app(), null).getString(StaticTools.BUNDLE_MSG);
        assertFalse(problems, problems.contains("e-Crew"));
        assertFalse(problems, problems.contains("url"));

        // opening and closing the settings again keeps the trimmed address
        openSettings().pause().stop().destroy();
        // After a second open and close of Settings the base URL is still only scheme, host and
        // port.
        assertEquals("http://127.0.0.1:8080", StaticTools.getBaseURL(app(), "XXX"));
    }

    @Test
    public void passwordFormSurvivesRotation() {
        Preferences s = openSettings().get();
        choose(s.pref_airline, "XXX");
        Preference p = s.findPreference("aims_password");
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        ActivityController<EncryptedInputForm> fc =
                Robolectric.buildActivity(EncryptedInputForm.class, shadowOf(s).getNextStartedActivity()).setup();
        // recreate() destroys and rebuilds the form, as a rotation would; its title and input must
        // still work afterwards.
        fc.recreate();
        EncryptedInputForm f = fc.get();
        assertEquals("AIMS e-Crew Password", f.TV.getText().toString());
        f.ET.requestFocus();
        f.ET.setText("s3cret");
        f.findViewById(R.id.b2_InputForm).performClick();
        assertTrue(f.isFinishing());
        // Saving writes straight to the preferences, so no pause or destroy of Settings is needed
        // before this read.
        assertEquals("s3cret", new StaticTools.obfuscate2(app()).decrypt(prefs().getString("sAIMS_Password", "")));
    }

    @Test
    public void serverListAndDateFormatFollowTheAirline() {
        ActivityController<Preferences> c = openSettings();
        Preferences s = c.get();

        // PIA uses a server list: the list entry is shown, the custom URL entry hidden, and the
        // password entry sits in the login category.
        choose(s.pref_airline, "PIA");
        assertTrue(shown(s.prefscr_logindata, s.pref_airline_server_url));
        assertFalse(shown(s.prefscr_logindata, s.pref_etCustomUrl));
        assertTrue(shown(s.prefcat_logindata, s.pref_aims_password));
        String[] servers = s.getResources().getStringArray(R.array.ServersPIA);
        // The list's values come from R.array.ServersPIA; the first entry is compared.
        assertEquals(servers[0], s.pref_airline_server_url.getEntryValues()[0].toString());
        choose(s.pref_airline_server_url, servers[0]);
        // The default is true, so only a stored false passes.
        assertFalse(prefs().getBoolean("bUSDateFormat", true));

        // Atlas Air: no server list, U.S. date format; the chosen PIA server does not carry over
        choose(s.pref_airline, "GTI");
        assertFalse(shown(s.prefscr_logindata, s.pref_airline_server_url));
        // The default is false, so only a stored true passes.
        assertTrue(prefs().getBoolean("bUSDateFormat", false));
        assertEquals("", s.pref_airline_server_url.getValue());

        choose(s.pref_airline, "PIA");
        c.pause().stop().destroy();
        // With null as default, the empty string shows the key was written as empty and not left
        // out, so the earlier PIA server is not restored.
        assertEquals("", prefs().getString("sSpecialServerUrl", null));

        // A fresh Settings session picks the server again; this time getBaseURL returns it
        // unchanged.
        c = openSettings();
        s = c.get();
        choose(s.pref_airline_server_url, servers[0]);
        c.pause().stop().destroy();
        assertEquals(servers[0], StaticTools.getBaseURL(app(), "PIA"));
    }

    @Test
    public void condorTakesPkNumberAndOtpSeedAndAnEmptyEntryClearsASecret() {
        ActivityController<Preferences> c = openSettings();
        Preferences s = c.get();
        // CFG swaps the password entry for a PK number and an OTP seed, and keeps the server list.
        choose(s.pref_airline, "CFG");
        assertTrue(shown(s.prefcat_logindata, s.pref_pk_number));
        assertTrue(shown(s.prefcat_logindata, s.pref_otp_seed));
        assertFalse(shown(s.prefcat_logindata, s.pref_aims_password));
        assertTrue(shown(s.prefscr_logindata, s.pref_airline_server_url));

        // Each enterSecret call drives the form for its key and saves; both values end up
        // encrypted in the preferences.
        enterSecret(s, "otp-seed", "JBFHX9CSUMMI2IFV");
        enterSecret(s, "autoupdate_password", "pw1");
        c.pause().resume();
        assertEquals("entry encrypted and saved", s.pref_otp_seed.getSummary().toString());
        StaticTools.obfuscate2 ob = new StaticTools.obfuscate2(app());
        assertEquals("JBFHX9CSUMMI2IFV", ob.decrypt(prefs().getString("sSecret", "")));
        assertEquals("pw1", ob.decrypt(prefs().getString("sAutoUpdatePassword", "")));
        assertFalse(prefs().getString("sAutoUpdatePassword", "").contains("pw1"));

        // a seed that gives no one-time code is not kept
        enterSecret(s, "otp-seed", "not a seed!");
        // With null as default, this shows the seed key was written as empty and not left out.
        assertEquals("", prefs().getString("sSecret", null));
        // an empty entry clears the stored password instead of storing an empty secret
        enterSecret(s, "autoupdate_password", "");
        assertEquals("", prefs().getString("sAutoUpdatePassword", null));
        c.pause().resume();
        // With no seed stored, the summary falls back to the prompt text.
        assertTrue(s.pref_otp_seed.getSummary().toString().startsWith("enter your alpha numeric otp seed"));
        // The second argument is a preference key; with bAutoStart the problems must include the
        // auto update password that was just cleared.
        String problems = StaticTools.getSetupProblems(app(), "bAutoStart").getString(StaticTools.BUNDLE_MSG);
        assertTrue(problems, problems.contains("auto update password missing"));
    }

    static void tap(Preferences s, String key) {
        Preference p = s.findPreference(key);
        // Unlike choose(), this asserts that the click listener reports the click as handled.
        assertTrue(p.getOnPreferenceClickListener().onPreferenceClick(p));
        idle();
    }

    static String latestDialogText() {
        // getLatestDialog returns the last dialog created; the assert makes sure it is actually
        // showing.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        String text = textOf(d);
        // Dismissed after reading, so no dialog is left open before the next tap.
        d.dismiss();
        return text;
    }

    static String textOf(Dialog d) {
        StringBuilder sb = new StringBuilder();
        // Starts at the decor view, so title, message and button texts are all gathered.
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void collect(View v, StringBuilder sb) {
        // Each TextView's text is followed by a newline; buttons are included, since Button
        // extends TextView.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    @Test
    public void infoEntriesOpen() {
        // One auto update log entry stamped 30 hours ago, with its message after the '|'
        // separator; 30 hours count as one whole day in the dialog checked below.
        prefs().edit().putStringSet("autoupdatelog", new HashSet<>(Arrays.asList(
                (System.currentTimeMillis() - 30L * 3600 * 1000) + "|gate refused"))).commit();
        ActivityController<Preferences> c = openSettings();
        Preferences s = c.get();
        choose(s.pref_airline, "XXX");

        // Each tap opens a dialog; latestDialogText() collects all of its texts and dismisses it.
        tap(s, "airline_setup_info");
        assertTrue(latestDialogText().contains("custom server URL"));
        tap(s, "cookies");
        assertTrue(latestDialogText().contains("Cookie Info XXX"));
        tap(s, "about");
        assertTrue(latestDialogText().contains("DutyDroid v" + BuildConfig.VERSION_NAME));
        tap(s, "disclaimer");
        // Only the first 20 characters of the agreement text are matched.
        assertTrue(latestDialogText().contains(s.getString(R.string.text_agreement).substring(0, 20)));
        tap(s, "updatehistory");
        assertTrue(latestDialogText().contains("Version History"));   // shown only with an entry to list
        tap(s, "autoupdate_status");
        String log = latestDialogText();
        assertTrue(log, log.contains("gate refused"));
        assertTrue(log, log.contains("\u207d\u207b\u00b9\u207e"));   // one day old

        tap(s, "pref_support");
        // The support dialog is kept open so its positive button can start the mail.
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(textOf(help).contains("Help Desk"));
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(s).getNextStartedActivity();
        // The started activity is a chooser; the mail intent itself travels as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("XXX"));
    }

    @Test
    public void debugModeUnlocksOnTheEleventhTry() {
        ActivityController<Preferences> c = openSettings();
        Preferences s = c.get();
        // debug_mode is a checkbox whose change listener refuses the first ten tries.
        CheckBoxPreference debug = (CheckBoxPreference) s.findPreference("debug_mode");
        try {
            // Each of the first ten tries returns false, so the checkbox stays unchecked.
            for (int i = 1; i <= 10; i++) {
                assertFalse(debug.getOnPreferenceChangeListener().onPreferenceChange(debug, true));
                assertFalse(debug.isChecked());
            }
            assertEquals("DEBUG MODE N/A", ShadowToast.getTextOfLatestToast());
            // The eleventh try is accepted and turns on the static Activity_Main.DEBUG.
            debug.getOnPreferenceChangeListener().onPreferenceChange(debug, true);
            assertTrue(debug.isChecked());
            assertTrue(Activity_Main.DEBUG);
            assertEquals("DEBUG MODE UNLOCKED", ShadowToast.getTextOfLatestToast());
            c.pause().stop().destroy();
            // Read after destroy, under debug_mode_enabled rather than the checkbox's own key.
            assertTrue(prefs().getBoolean("debug_mode_enabled", false));
        } finally {
            // DEBUG is static and outlives the test, so it is reset even when an assert fails.
            Activity_Main.DEBUG = false;
        }
    }

    @Test
    public void listenersMirrorAtOnceUnderTheirOwnNames() {
        ActivityController<Preferences> c = openSettings();
        Preferences s = c.get();
        choose(s.pref_airline, "XXX");

        // the preference key is output-timeformat, the app reads output_timeformat
        choose(s.pref_outputtimeformat, "Local FRA");
        assertEquals("Local FRA", prefs().getString("output_timeformat", ""));
        assertTrue(prefs().getBoolean("bRefreshViews", false));
        assertFalse(prefs().contains("output-timeformat"));

        // a short interval restarts the interval clock; the interval lives only in the app's file
        ListPreference interval = s.pref_autoupdateinterval;
        // Returning false means the preference framework stores nothing itself; the listener has
        // already written the value to the app's file, as the next lines show.
        assertFalse(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "3.0"));
        assertEquals("3.0", prefs().getString("autoupdate_interval", ""));
        assertTrue(prefs().contains("autoupdate_interval_timestamp"));
        c.pause().resume();
        // After resume the entry shows 3.0, read back from the app's file.
        assertEquals("3.0", interval.getValue());

        // PDF time format: the shown name is stored as its number on leaving
        choose(s.pref_pdf_print_timeformat, "Local time");
        ((CheckBoxPreference) s.findPreference("autoupdate_enabled")).setChecked(true);
        // Leaving the screen turns the shown name Local time into its number 1 and writes the auto
        // update settings.
        c.pause().stop().destroy();
        assertEquals(1, prefs().getInt("load_pdf_print_timeformat", -1));
        assertTrue(prefs().getBoolean("autoupdate_enabled", false));
        // Enabling auto update also leaves a period of 1 and a length of 31 stored, values this
        // test never set.
        assertEquals(1, prefs().getInt("autoupdate_period", 0));
        assertEquals(31, prefs().getInt("autoupdate_length", 0));
    }
}
