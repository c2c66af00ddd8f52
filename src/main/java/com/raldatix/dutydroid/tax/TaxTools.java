/*
 * Holds lookup maps from localized country display names to ISO codes, converts German country
 * names to codes, and writes tax rows to a CSV file. The constructor fills mCountriesDE and
 * mCountriesEN from every ISO country plus "XK", so both maps are ready before any method runs.
 * sGetCountryCode reads the German map, while TaxPauschData reads the English one.
 */
package com.raldatix.dutydroid.tax;

import android.os.Environment;

import com.raldatix.dutydroid.Activity_Main;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Utility code. Mostly to help with converting various country naming conventions and writing a spreadsheet file.
 */

public class TaxTools {
    static final String LOG_TAG = "TAX_TOOLS";
    /**
     * Keys are display names and values are two-letter codes. If two codes share a display name,
     * the one inserted later wins.
     */
    Map<String, String> mCountriesDE = null;
    Map<String, String> mCountriesEN = null;

    public TaxTools() {
        List<String> countries = new ArrayList<>(Arrays.asList(Locale.getISOCountries()));
        if (!countries.contains("XK")) countries.add("XK"); // add Kosovo even though no ISO code exists for it
        String sCode;
        String sCountryDE;
        String sCountryEN;

        // TreeMaps keep keys sorted, which fixes the order of the partial-match loop in
        // sGetCountryCode.
        mCountriesDE = new TreeMap<>();
        mCountriesEN = new TreeMap<>();
        Iterator it = countries.iterator();
        while (it.hasNext()) {
            sCode = (String)it.next();
            Locale loc = new Locale("",sCode);
            sCountryDE = loc.getDisplayName(Locale.GERMANY);
            sCountryEN = loc.getDisplayName(Locale.ENGLISH);
            mCountriesDE.put(sCountryDE,sCode);
            mCountriesEN.put(sCountryEN, sCode);
        }
    }

    /**
     * Index-matched with aJavaNamen: each name here is swapped for the entry at the same index
     * there before lookup.
     */
    String[] aBundesNamen = {"Kap Verde","Kongo, Republik","Kongo, Demokratische Republik","Korea, Demokratische Volksrepublik","Korea, Republik",
            "Russische F\u00f6deration","Slowakische Republik","Tschechische Republik","Vatikanstaat","Wei\u00dfrussland"};
    String[] aJavaNamen = {"Cabo Verde","Kongo-Brazzaville","Kongo-Kinshasa","Nordkorea","S\u00fcdkorea",
            "Russland", "Slowakei", "Tschechien", "Vatikanstadt", "Belarus"};

    ArrayList<String> alBundesNamen = new ArrayList<>(Arrays.asList(aBundesNamen));
    ArrayList<String> alJavaNamen = new ArrayList<>(Arrays.asList(aJavaNamen));

    /**
     * Returns "" when nothing matches. When several keys match, it returns the code of the last
     * one in sorted order and logs the ambiguity.
     */
    String sGetCountryCode(String sCountryNameDE) {
        String sCountryCode = "";
        int icount = 0;

        if (sCountryNameDE.contains("Guadeloupe") || sCountryNameDE.contains("Martinique")) log("break!");

        if (alBundesNamen.contains(sCountryNameDE)) sCountryNameDE = alJavaNamen.get(alBundesNamen.indexOf(sCountryNameDE)); // convert name from Bundesamt to common name used by Java

        // exact match
        if (mCountriesDE.keySet().contains(sCountryNameDE)) {
            sCountryCode = mCountriesDE.get(sCountryNameDE);
            icount++;
        }

        // create a list of the words in the country name
        else {
            // Splits on non-word characters; without Unicode mode, letters such as umlauts also
            // act as separators, so such names break into fragments.
            String[] aCountryNameWords = sCountryNameDE.split("\\W");
            ArrayList<String> alCountryNameWords = new ArrayList<>();
            String sWord;
            for (int jj = 0; jj < aCountryNameWords.length; jj++) {
                sWord = aCountryNameWords[jj].toLowerCase().trim();
                if (!sWord.isEmpty()) alCountryNameWords.add(sWord);
            }

            // run matches against all known country names
            for (Map.Entry<String, String> country : mCountriesDE.entrySet()) {
                boolean partialMatch;
                boolean bTwoLetterCode;
                boolean wordwise = false;

                // A substring match in either direction: the input inside a known name, or a known
                // name inside the input.
                partialMatch = country.getKey().contains(sCountryNameDE);
                partialMatch = partialMatch || sCountryNameDE.contains(country.getKey());

                // check all words of first(!) parameter against second
                if (!alCountryNameWords.isEmpty()) {
                    // True only if every lowercased word of the input occurs somewhere in the
                    // candidate name. An input with no words never matches this way.
                    wordwise = true;
                    for (String sCountryNameWord : alCountryNameWords) {
                        bTwoLetterCode = country.getKey().toLowerCase().contains(sCountryNameWord);
                        if (!bTwoLetterCode) wordwise = false;
                    }
                }

                if (partialMatch || wordwise) {
                    // write out comment message if this was a stricter wordwise match
                    if (wordwise && !partialMatch) {
                        log("found wordwise match: " + alCountryNameWords.toString());
                    }

                    // bookkeeping
                    icount++;
                    // Each hit overwrites the code, e.g. if "Inselland" matched both "Inselland
                    // Nord" and "Inselland Süd", the code for "Inselland Süd" is returned with a
                    // count of 2.
                    sCountryCode = country.getValue();
                }
            }
        }

        // A count of one is silent, more than one is logged as multiple matches, and zero is
        // logged as no match.
        if (icount > 0) {
            if (icount > 1) {
                log("# multiple matches: "+sCountryNameDE);
            }
        }
        else log("# no match: "+sCountryNameDE);
        return sCountryCode;
    }

    void exportSpreadsheet() {
    }

    /**
     * Writes one CSV record per array, in list order, as UTF-8 to
     * DutyDroid/Taxes/DutyDroidTAX_<year>.csv on external storage.
     */
    void exportCsv(ArrayList<String[]> taxRows, int year) {

        try {
            File file;
            boolean created;
            File folder = new File(Environment.getExternalStorageDirectory().toString() + "/DutyDroid/Taxes/");
            created = folder.mkdirs();

            file = new File(folder, "DutyDroidTAX_" + year + ".csv");
            // An existing file for the same year is deleted and recreated, so each export replaces
            // it whole.
            if (file.exists()) created = file.delete();
            created = file.createNewFile();

            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter out = new OutputStreamWriter(fos, StandardCharsets.UTF_8);

            // The streams are closed in order: writer, then writer stream, then file stream.
            CSVWriter writer = new CSVWriter(out);
            for (String[] row2 : taxRows) {
                writer.writeNext(row2);
            }
            writer.close();
            out.close();
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Logged after the try block, so it also appears when an IOException stopped the write.
        log("finished writing csv file");
    }

    /**
     * Every message goes to the app log under the TAX_TOOLS tag.
     */
    static void log (String texttolog) {
        Activity_Main.writelog(LOG_TAG, texttolog);
    }
}
