/*
 * Builds the "what's new" dialog from the UpdateHistory string array and applies one-time data
 * changes after an upgrade. show parses every history entry and keeps only versions newer than the
 * previous install. It assembles each entry's text from untagged lines plus lines tagged for all
 * users, for AIMS airlines or for the selected airline. MyAdapter renders the kept VersionInfo
 * rows in a ListView inside an AlertDialog. After building the dialog, show runs
 * updatemodifications when a previous version is known, then checkSelectedAirline, which clears
 * the stored airline when it is missing from airline_list; convertVersion formats versions for
 * both the rows and the title.
 */
package com.raldatix.dutydroid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import androidx.appcompat.app.AlertDialog;

import com.raldatix.dutydroid.tools.Dialogs;
import com.raldatix.dutydroid.tools.FireBaseAnalyticTools;
import com.raldatix.dutydroid.tools.StaticDialogs;
import com.raldatix.dutydroid.tools.StaticTools;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionHistory {

    /**
     * One displayed history row: the version number, the date text exactly as it appears in the
     * resource entry, and the assembled update text, which show always ends with a newline.
     */
    static class VersionInfo {
        Float fVersion;
        String sDate;
        String sUpdateText;

        VersionInfo (Float fVersion, String sDate, String sUpdateText) {
            this.fVersion = fVersion;
            this.sDate = sDate;
            this.sUpdateText = sUpdateText;
        }

        public float getVersion() {
            return fVersion;
        }

        public String getDate() {
            return sDate;
        }

        public String getUpdateText() {
            return sUpdateText;
        }

    }

    /**
     * Adapter over the filtered list built by show, rendering each row with the platform two-line
     * item; deprecation warnings for TwoLineListItem and the older setTextAppearance and getColor
     * calls are suppressed.
     */
    @SuppressWarnings("deprecation")
    static class MyAdapter extends BaseAdapter {

        private final Context context;
        private final ArrayList<VersionInfo> updateinfo;

        public MyAdapter(Context context, ArrayList<VersionInfo> updateinfo) {
            this.context = context;
            this.updateinfo = updateinfo;
        }

        @Override
        public int getCount() {
            return updateinfo.size();
        }

        @Override
        public Object getItem(int position) {
            return updateinfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflate or find the view for the `ListView`
            TwoLineListItem twoLineListItem;
            // A recycled row is cast straight back to TwoLineListItem, so convertView is expected
            // to come from this adapter; a new row is inflated without a parent view.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                twoLineListItem = (TwoLineListItem) inflater.inflate(android.R.layout.simple_list_item_2, null);
            } else {
                twoLineListItem = (TwoLineListItem) convertView;
            }
            TextView text1 = twoLineListItem.getText1();
            TextView text2 = twoLineListItem.getText2();
            // Styles and colour are applied on every call, not only on inflation, so a recycled
            // row always ends up with the same look.
            text1.setTextAppearance(context, android.R.style.TextAppearance_Material_Body2);
            text2.setTextAppearance(context, android.R.style.TextAppearance_Material_Body1);
            text2.setTextColor(text2.getResources().getColor(R.color.secondary_text_default_material_light));

            VersionInfo vi = updateinfo.get(position);
            // For example, version 2.6f renders as "v2.60 (" followed by the date and ")".
            text1.setText("v" + convertVersion(vi.fVersion) + " (" + vi.sDate + ")");
            text2.setText(vi.sUpdateText);
            return twoLineListItem;
        }
    }


    /**
     * oldVersion is the previously installed version, or zero or less when the full history is
     * wanted; the AlertDialog is built on context, so it needs a context that can show dialogs.
     */
    static void show(float oldVersion, final Context context) {
        // The stored airline is used in two forms: the original value decides whether the AIMS
        // section is hidden, and the upper-cased copy matches airline-tagged lines and heads their
        // section.
        String sAirline = context.getSharedPreferences(Activity_Main.PREFS_FILE, 0).getString("sAirline", "");
        String sAirlineCheck = sAirline.toUpperCase();
        // This flag only suppresses the "AIMS:" section; untagged, all-user and airline-tagged
        // text still appear.
        final boolean bAviasoUpdate = sAirline.equals(Activity_Main.ICAO_CONDOR);

        // to check if 3 or 4 digit identifier is used (but not a 3char Month), e.g. ETD, UAL or OGLE:
        Pattern text3or4 = Pattern.compile("([A-Z]{3,4}).?\\s");

        // Each array entry has the form version|date|line|line..., split on "|"; a non-numeric
        // version throws NumberFormatException and an entry without a date field throws
        // ArrayIndexOutOfBoundsException.
        String[] ListResID = context.getResources().getStringArray(R.array.UpdateHistory);
        ArrayList<VersionInfo> newUpdates = new ArrayList<>();

        // Iterates from the last entry to the first, so the dialog lists entries in the reverse of
        // their resource order.
        for (int i=ListResID.length-1; i>=0; i--) {
            String[] entry = ListResID[i].split("\\|");
            Float fVersionNew = Float.valueOf(entry[0]);
            String sDate = entry[1];
            // Separate buffers let the tagged sections be appended after the untagged text in a
            // fixed order, whatever order the lines had in the entry.
            String sUpdateAll = "";
            String sUpdateAIMS = "";
            String sUpdateAirline = "";
            String sUpdateText = "";
            // Fields from index 2 on are text lines; a tagged line loses only its tag, so "AIMS:
            // fixed sync" adds ": fixed sync" to the AIMS buffer, and tagged pieces are joined
            // without any separator.
            for (int a=2; a<entry.length; a++) {
                String line = entry[a];
                // lookingAt() matches only at the start, so a run of three or four upper-case letters
                // followed by whitespace at the beginning of the line marks it as tagged.
                Matcher m = text3or4.matcher(line);
                // A tagged line matching none of the three cases, such as one carrying another
                // airline's code, is dropped entirely.
                if (m.lookingAt()) {
                    // found msg affecting all airlines:
                    if (line.startsWith("ALL"))
                        sUpdateAll += line.substring(3);
                    // found msg affecting AIMS airlines:
                    else if (line.startsWith("AIMS"))
                        sUpdateAIMS += line.substring(4);
                    // found msg for current airline:
                    else if (!sAirlineCheck.isEmpty() && line.startsWith(sAirlineCheck))
                        sUpdateAirline += line.substring(sAirlineCheck.length());
                } else {
                    // Separator rule used for every paragraph: text ending in one newline gets one
                    // more, other non-empty text gets two, text already ending in a blank line
                    // gets none. Example: "A" then "B" gives "A\n\nB", and "A\n" then "B" gives
                    // the same.
                    if (!sUpdateText.isEmpty() && !sUpdateText.endsWith("\n\n"))
                        sUpdateText += sUpdateText.endsWith("\n") ? "\n" : "\n\n";
                    sUpdateText += line;
                }
            }
            // Sections follow the untagged text in the order all users, AIMS, selected airline;
            // the last two get a heading line such as "AIMS:\n".
            if (!sUpdateAll.isEmpty()) {
                if (!sUpdateText.isEmpty() && !sUpdateText.endsWith("\n\n"))
                    sUpdateText += sUpdateText.endsWith("\n") ? "\n" : "\n\n";
                sUpdateText += sUpdateAll;
            }
            if (!bAviasoUpdate && !sUpdateAIMS.isEmpty()) {
                if (!sUpdateText.isEmpty() && !sUpdateText.endsWith("\n\n"))
                    sUpdateText += sUpdateText.endsWith("\n") ? "\n" : "\n\n";
                sUpdateText += "AIMS:\n" + sUpdateAIMS;
            }
            // The airline section is headed with the upper-cased airline code, so a stored "xyz"
            // yields the heading "XYZ:\n".
            if (!sUpdateAirline.isEmpty()) {
                if (!sUpdateText.isEmpty() && !sUpdateText.endsWith("\n\n"))
                    sUpdateText += sUpdateText.endsWith("\n") ? "\n" : "\n\n";
                sUpdateText += sAirlineCheck + ":\n" + sUpdateAirline;
            }

            // Only versions strictly newer than oldVersion with some text survive; with oldVersion
            // 0 every positive version with text is listed, and an entry equal to oldVersion is
            // excluded.
            if (fVersionNew > oldVersion) {
                if (!sUpdateText.isEmpty()) {
                    if (!sUpdateText.endsWith("\n"))
                        sUpdateText += "\n";
                    newUpdates.add(new VersionInfo(fVersionNew, sDate, sUpdateText));
                }
            }
        }

        AlertDialog.Builder updateBuilder = new AlertDialog.Builder(context, R.style.MyAppCompatAlertDialogStyle);
        // A non-positive oldVersion means a plain history view rather than an upgrade, which also
        // decides below whether updatemodifications runs.
        if (oldVersion <= 0)
            updateBuilder.setTitle("Version History");
        else
            updateBuilder.setTitle("Updated v" + convertVersion(oldVersion) + " to v" + convertVersion(Activity_Main.curVersion));

        ListView listView = new ListView(context);
        MyAdapter adapter = new MyAdapter(context, newUpdates);
        listView.setAdapter(adapter);

        updateBuilder.setView(listView);

        updateBuilder.setIcon(R.drawable.ic_stars_black_36dp);
        // An empty listener is enough because AlertDialog dismisses itself after a button click.
        updateBuilder.setPositiveButton("Roger", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        Dialog updateDialog = updateBuilder.create();
        // The dialog is shown only when at least one entry survived filtering; the data changes
        // and the airline check below still run either way.
        if (newUpdates.size() > 0)
            updateDialog.show();

        // if opened on update, make any needed modifications:
        if (oldVersion > 0)
            updatemodifications(oldVersion, context);

        // reset the airline setting if it is no longer in the airline list (as stored after the upgrade steps):
        checkSelectedAirline(context.getSharedPreferences(Activity_Main.PREFS_FILE, 0).getString("sAirline", ""), context);
    }




    /**
     * Compares sAirline with the first "|"-separated field of each airline_list entry. Without an
     * exact, case-sensitive match, the stored airline is reset to the empty string with a
     * synchronous commit. An empty sAirline matches only if some entry's first field is empty.
     */
    static void checkSelectedAirline(String sAirline, Context context) {
        boolean bFound = false;
        String[] strAirlines = context.getResources().getStringArray(R.array.airline_list);
        for (int i=0; i<strAirlines.length; i++) {
            String sAirlineTest = strAirlines[i].split("\\|")[0];
            if (sAirlineTest.equals(sAirline)) {
                bFound = true;
                break;
            }
        }
        if (!bFound) {
            context.getSharedPreferences(Activity_Main.PREFS_FILE, 0).edit().putString("sAirline", "").commit();
        }
    }




    /**
     * Runs, in the order written, each block whose version threshold the previous install falls
     * under, so an upgrade from a very old version runs all of them. Each block commits its own
     * edits. Most thresholds are inclusive, while the auto-update and test-phase ones are strict.
     */
    static void updatemodifications(float oldVersion, Context context) {
        // update GA user Properties with app version & device info:
        FireBaseAnalyticTools.UpdateUserProperties(context);

        // Two stores are touched: this app's preferences file, through prefs_editor reused across
        // blocks, and the default shared preferences.
        SharedPreferences prefs = context.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        SharedPreferences.Editor prefs_editor = prefs.edit();

        if (oldVersion <= 0.17F) {
            // get existing seed from general saved preferences:
            String encoded = Activity_Main.savedData.getString("sSecret", "");
            // re-encrypt OTP_seed with new obfuscator:
            String encoded_new = new StaticTools.obfuscate2(context).encrypt(encoded);
            // copy back into preferences:
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putString("otp-seed", encoded_new);
            editor.commit();
            // store seed in general preferences:
            prefs_editor.putString("sSecret", encoded_new);
            prefs_editor.commit();
        }


        // if update was updating from an old version, update events & link DB:
        if (oldVersion <= 1.06F)
            SQL_Tools.updateHotelEvents(context);


        // reset autoupdate on version change:
        final float version_autoupdate = 1.68F;
        // Resets auto-update settings in both stores. The default-preferences key
        // "autoupdate_loaddetails" and the app-file key "autoupdate_details" become false, both
        // intervals become the string "24.0", and "autoupdatelog" becomes an empty set.
        if (oldVersion < version_autoupdate) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("autoupdate_loaddetails", false);
            editor.putString("autoupdate_interval", "24.0");
            editor.commit();

            prefs_editor.putBoolean("autoupdate_details", false);
            prefs_editor.putString("autoupdate_interval", "24.0");
            prefs_editor.putStringSet("autoupdatelog", new HashSet<String>());
            prefs_editor.commit();
        }


        // update airport database on update:
        if (oldVersion <= 2.7741F) {
            // copy airport database from assets:
            AirportsSQL_OpenFlights myDB = new AirportsSQL_OpenFlights(context);
            // The count uses a second helper instance opened after the copy is closed; a negative
            // status from copyAssetsDataBase is reported as a failed copy.
            int status = myDB.copyAssetsDataBase();
            myDB.close();

            // check number of entries:
            int nofEntries;
            myDB = new AirportsSQL_OpenFlights(context);
            nofEntries = myDB.nofAirports();
            myDB.close();

            String sMsg = "";
            // Both checks can add to the toast; for example, status -1 with 500 entries gives "new
            // db contains only 500 entries\nairport db copy failed (500 entries)".
            if (nofEntries < 1000) sMsg += "new db contains only " + nofEntries + " entries\n";
            if (status < 0) sMsg += "airport db copy failed (" + nofEntries + " entries)";
            else sMsg += "updated airport database (" + nofEntries + " entries)";
            Toast.makeText(context, sMsg, Toast.LENGTH_LONG).show();
        }


        // Uses the static Activity_Main.sAirline, not the preference value read from prefs
        // elsewhere in this method.
        if (oldVersion < 2.0F) {
            if (!Activity_Main.sAirline.equals(Activity_Main.ICAO_CONDOR))
                Dialogs.endOfTestPhaseDialog(context);
        }

        // A stored airline of "PIA_OLD" is rewritten to its replacement constant;
        // checkSelectedAirline in show later reads the value after this commit.
        if (oldVersion <= 2.453f) {
            // remove PIA_OLD settings:
            String sAirline = prefs.getString("sAirline", "");
            if (sAirline.equals("PIA_OLD")) {
                prefs_editor.putString("sAirline", Activity_Main.ICAO_PAKISTAN_INT);
                prefs_editor.commit();
            }
        }

        if (oldVersion <= 2.475f) {
            // disable easyJet direct link:
            prefs_editor.putBoolean("bUseEzyDirectLink", false);
            prefs_editor.commit();
        }

        // This block and the next show a notice dialog only when Activity_Main.sAirline equals one
        // of the listed airline constants.
        if (oldVersion <= 2.6f) {
            // show info message on easyJet:
            if (Activity_Main.sAirline.equals(Activity_Main.ICAO_EASYJET_F5) || Activity_Main.sAirline.equals(Activity_Main.ICAO_EASYJET_CON)) {
                String shortMsg = "New easyJet server";
                String longMsg = "Dear easyJet user,\n" +
                        "a new aims e-crew server has been announced which is expected to become available on 28.11.2019. It looks like the new server will allow a direct connection to the aims e-crew portal without the detour over the connected portal or the necessity to esablish a vpn connection with the F5 access tool. This will be an increase in terms of connection speed and convenience :o)\n" +
                        "\n" +
                        "Your action required:\n" +
                        "To make use of it, please switch to the new server in the DutyDroid Settings Menu:\n" +
                        "Login Settings -> Airline -> EasyJet (new)\n" +
                        "\n" +
                        "That's it. Make sure you typed in your Crew Id and the aims e-crew Password correctly (NOT the connected portal password!)";
                StaticDialogs.SimpleAlertDialog(context, shortMsg, longMsg, R.drawable.ic_info_outline_black_36dp);
            }
        }

        if (oldVersion <= 2.626f) {
            // show info message on Qatar:
            if (Activity_Main.sAirline.equals(Activity_Main.ICAO_QATAR)) {
                String shortMsg = "QTR login issue";
                String longMsg = "Dear Qatar Crew,\n\n" +
                                    "currently there seems to be a login problem for the TOPS login. Despite highest efforts to analyse and solve this login issue, no successful solution could be found until today.\n\n" +
                                    "The issue is caused by recent changes made to the Qatar TOPS login. Currently suspected is a used Javascript class of the TOPS login, which is incompatible with the Google Chrome WebView DutyDroid does use. Google Chrome app itself seems to handle the script code correctly, however it has not been possible so far to get this script running correctly in the WebView.\n\n" +
                                    "Thank you for all the incoming reports. The number of emails is simply too high to send individual answers to everybody and I apologies for inconvenience. Making DutyDroid compatible with the new TOPS website was a very challenging and labor intensive project, so I am myself very unhappy with the situation\n\n" +
                                    "So, what is next? From today’s view, I cannot make any promises to get DutyDroid working again in future. However, next approach to the issue will be made beginning of February. Further updates will be given at the same location here in the app. Once again sorry for inconvenience and safe landings\n\n" +
                        "Sam";
                StaticDialogs.SimpleAlertDialog(context, shortMsg, longMsg, R.drawable.ic_info_outline_black_36dp);
            }
        }
    }



    /**
     * Uses UK symbols so the decimal separator is always a dot. The pattern "0.00#" gives two or
     * three decimals: 2.0f becomes "2.00", 2.6f becomes "2.60" and 2.7741f becomes "2.774".
     */
    static String convertVersion (Float fVersion) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.UK);    // to prevent conversion to commas for German languages
        DecimalFormat df = new DecimalFormat("0.00#", otherSymbols);
        return df.format(fVersion);
    }


}
