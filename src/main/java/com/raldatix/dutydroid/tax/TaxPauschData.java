/*
 * Builds an in-memory table of per-country, per-city allowance pairs for one year from a bundled
 * asset and resolves an airport record to one of its entries. loadPauschData fills the static
 * hmPausch map, keyed by German country or region name and then by city, where "" holds a
 * country-wide value. getPauschData, and testCondor through it, read that same static map, so
 * loadPauschData must run first. Country names are bridged through TaxTools.mCountriesEN and the
 * German display name of the ISO code.
 */
package com.raldatix.dutydroid.tax;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.AirportsSQL_OpenFlights;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaxPauschData {
    static final String LOG_TAG = "PAUSCHDATA";

    /**
     * Parallel lists matched by index: an English airport country found in the first list is
     * replaced by the entry at the same position in the second.
     */
    ArrayList<String> alCountriesENOld = new ArrayList<>(Arrays.asList("Puerto Rico", "Martinique", "Guadeloupe", "Trinidad and Tobago", "Netherlands Antilles","Seychelles"));
    ArrayList<String> alCountriesENNew = new ArrayList<>(Arrays.asList("United States", "France", "France", "Trinidad & Tobago", "Netherlands", "Luxembourg"));
    /**
     * Parallel lists matched by index: a name in the allowance file (second list) is stored under
     * the German name at the same index in the first.
     */
    ArrayList<String> alCountriesDEdata = new ArrayList<>(Arrays.asList("S\u00fcdkorea","Nordkorea"));
    ArrayList<String> alCountriesDEpausch = new ArrayList<>(Arrays.asList("Korea, Republik","Korea, Demokratische Volksrepublik"));
    /**
     * Static, so every instance shares the last loaded year; each load replaces the whole map.
     */
    static LinkedHashMap<String, LinkedHashMap<String, int[]>> hmPausch;

    Context mCtx;
    TaxTools myTaxTools;

    public TaxPauschData(Context myContext) {
        mCtx = myContext;
        myTaxTools = new TaxTools();
    }

    /**
     * Names absent from alCountriesDEpausch come back unchanged.
     */
    String FixCountryNameDE(String CountryNameDE) {
        if (alCountriesDEpausch.contains(CountryNameDE)) CountryNameDE = alCountriesDEdata.get(alCountriesDEpausch.indexOf(CountryNameDE));
        return CountryNameDE;
    }

    /**
     * Lines that don't yet end in three numbers are buffered and joined to the next lines until
     * they do. Each complete record is then read as a country line or a region/town line. Only the
     * first two numbers are stored, as {i[0], i[1]}.
     */
    Map loadPauschData(int year) {

        String sCountry = "";
        String sCity = "";
        String sCountryGlobal = "";
        int i[];
        hmPausch = new LinkedHashMap<>();

        // default values for Germany
        LinkedHashMap<String, int[]> lmCities = new LinkedHashMap<>();
        // Seeded before the file is read, so Germany has values even when the file lacks it,
        // unless a missing file clears the map.
        lmCities.put("", new int[]{24, 12});
        hmPausch.put("Deutschland", lmCities);

        // check whether we have privileges to write files
        boolean haveStoragePermission = (ContextCompat.checkSelfPermission(mCtx,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        // Reading the bundled asset needs no storage permission, so the file is read either way.
        if (!haveStoragePermission) {
            log("missing file permission");
        }
        {
            String pathPrefix = "pauschdata/";
            // The year picks the asset, e.g. 2023 reads "pauschdata/Pauschalen2023.txt".
            String sFileName = pathPrefix + "Pauschalen"+year+".txt";
            // Completeness test: the buffered text must end with whitespace and three numbers of
            // one to three digits, each separated by a single space.
            String pattern2 = "^[\\w\\W]*?\\s+\\d{1,3}\\s\\d{1,3}\\s\\d{1,3}\\s*";                                                                 // complete line
            // The name may hold a dash only between two word characters, so a hyphenated country
            // name still counts as a single country.
            String pattern3 = "^([^–-]*?(?:\\w[–-]\\w[^–-]*?)?)\\s+(\\d{1,3})\\s(\\d{1,3})\\s(\\d{1,3})\\s*";                                      // single country 24/8 (country name, not two tiers: town OR region)
            // Text before the dash is the country, which may be empty, and text after it is the
            // town or region.
            String pattern4 = "^([^–-]*?(?:\\w[–-]\\w[^–-]*?)?)\\s*?[–-]([\\w\\W]*?)\\s+(\\d{1,3})\\s(\\d{1,3})\\s(\\d{1,3})\\s*";            // region + town 24/8
            String pattern5 = "^[–-]([\\w\\W]*?)\\s+(\\d{1,3})\\s(\\d{1,3})\\s(\\d{1,3})\\s*";                                                    // town 24/8
            Pattern mPattern2 = Pattern.compile(pattern2);
            Pattern mPattern3 = Pattern.compile(pattern3);
            Pattern mPattern4 = Pattern.compile(pattern4);
            Pattern mPattern5 = Pattern.compile(pattern5);

            BufferedReader input = null;
            try {
                // open input stream and feed lines to BufferedReader
                input = new BufferedReader(new InputStreamReader(mCtx.getAssets().open(sFileName)));
                String line;
                String sLine = "";

                // Continuation lines are appended with no separator between them.
                while ((line = input.readLine()) != null) {
                    // append latest line to string
                    sLine += line;
                    sCountry = "";
                    sCity = "";
                    Matcher m2 = mPattern2.matcher(sLine);
                    boolean l2 = m2.matches();

                    // check on the accumulated data if the line is complete
                    if (l2) {
                        Matcher m3 = mPattern3.matcher(sLine);
                        Matcher m4 = mPattern4.matcher(sLine);
                        Matcher m5 = mPattern5.matcher(sLine);
                        boolean l3 = m3.matches();
                        boolean l4 = m4.matches();
                        // Each record gets a new array, because the map stores this reference.
                        i = new int[2];

                        // at this point it could be a single country data line or a country/city line
                        if (l3) {
                            // single country
                            sCountry = FixCountryNameDE(m3.group(1).trim());
                            // For example "Beispielland 39 26 120" stores {"" -> [39, 26]} under
                            // "Beispielland", and 120 is not kept.
                            i[0] = Integer.parseInt(m3.group(2).trim());
                            i[1] = Integer.parseInt(m3.group(3).trim());
                            LinkedHashMap<String, int[]> temp = new LinkedHashMap<>();
                            temp.put("", i);
                            hmPausch.put(sCountry, temp);
                            // Cleared so a later town line with an empty country part is not filed
                            // under this country.
                            sCountryGlobal = "";
                        }
                        // a Country/City combination?
                        else if (l4) {
                            sCountry = FixCountryNameDE(m4.group(1).trim());
                            sCity = m4.group(2).trim();
                            i[0] = Integer.parseInt(m4.group(3).trim());
                            i[1] = Integer.parseInt(m4.group(4).trim());
                            // For example "– Paris 58 39 159" has an empty country part, so Paris
                            // is added to the city map of the last country named on a region/town
                            // line. Because pattern3 is tried first, a hyphenated name like
                            // "Guinea-Bissau" is never split here, even though pattern4 would
                            // match it.
                            if (!sCountry.isEmpty()) sCountryGlobal=sCountry;

                            // an empty country part continues the last named country
                            if (hmPausch.containsKey(sCountryGlobal)) {
                                lmCities = hmPausch.get(sCountryGlobal);
                            } else {
                                lmCities = new LinkedHashMap<>();
                            }
                            lmCities.put(sCity, i);
                            hmPausch.put(sCountryGlobal, lmCities);
                        } else log("### error don't know how to interpret this line:\n" + sLine);

                        // reinitialize this accumulator
                        sLine = "";
                    }
                }

                // The count includes the seeded Germany entry.
                log("completed import of Pausch Data: " + hmPausch.size() + " countries");
            } catch (FileNotFoundException e) {
                log("FileNotFoundException");
                hmPausch.clear(); // no table for this year: the run reports the failed load
                e.printStackTrace();
            } catch (IOException e) {
                // Entries read before the failure stay in the map and are returned.
                log("IOException");
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return hmPausch;
    }

    /**
     * Resolves a fixed list of IATA codes through the airport database and the loaded table and
     * logs each result. Codes with no airport record or no allowance entry are gathered and listed
     * at the end.
     */
    void testCondor() {
        String[] aCondorMEU = {"AGA", "AYT", "CAG", "CHQ", "DBV", "DUS", "FUE", "FNC", "LPA", "HER", "HRG", "IBZ", "XRY", "KLX", "KVA", "EFL", "CFU", "KGS", "SUF"};
        String[] aCondorWinter = {"ACE", "LCA", "RMF", "JMK", "OLB", "PMI", "PFO", "PVK", "RHO", "RJK", "SMI", "SPC", "JTR", "JSI", "SPU", "TFS", "SKG", "TIV", "TLN", "VOL", "GWT", "ZAD", "ZTH"};
        String[] aLongHaul = {"ANC", "BWI", "YYC", "FAI", "YHZ", "BGI", "CUN", "CUR", "GND", "HAV", "HOG", "CPT", "JRO", "KUL", "LAS", "MLE", "MRU", "MSP", "MBA", "MBJ",
                "PHX", "PIT", "PDX", "POP", "PUJ", "AZS", "SJO", "SJU", "ZNZ", "SDQ", "SEA", "SEZ", "YYZ", "YVR", "TAB", "VRA", "YXY", "WDH", "ZNZ", "ALA","ICN"};

        ArrayList<String> test = new ArrayList<>(Arrays.asList(aCondorMEU));
        test.addAll(Arrays.asList(aCondorWinter));
        test.addAll(new ArrayList<>(Arrays.asList(aLongHaul)));

        // Closed after the loop; the database stays open for every lookup.
        AirportsSQL_OpenFlights AirportData = new AirportsSQL_OpenFlights(mCtx);
        String sIATA;
        ArrayList<String> noAirportData = new ArrayList<>();
        ArrayList<String> noPauschData = new ArrayList<>();


        log("\n--- KURZ- & LANGFLIEGEN TEST ---");
        for (int ii = 0; ii < test.size(); ii++) {
            sIATA = test.get(ii);
            TreeMap<String, String> myAirportData = AirportData.getAirportDetails(sIATA);
            if (myAirportData == null || myAirportData.isEmpty()) {
                log(""+ii+": "+sIATA+") no airport data found!");
                noAirportData.add(sIATA);
            }
            else {
                String city = myAirportData.get("City");
                String country = myAirportData.get("Country");
                String tz = myAirportData.get("TimeZone");
                String tzid = myAirportData.get("TzData");
                log(""+ii+": "+sIATA+") Country: " + country+" City: "+city+" Tz: "+tz);
                // Depends on hmPausch having been loaded for the wanted year.
                PauschData pauschData = getPauschData(myAirportData);
                if (pauschData==null) noPauschData.add(sIATA);
                else {
                    log("   -> Land: "+pauschData.sCountryDE+" Stadt: "+pauschData.sCity+" Pauschalen: "+pauschData.i8+" / "+pauschData.i24);
                }
            }
        }
        log("--- --- --- --- ---");
        if (!noAirportData.isEmpty()) log(" No airport data found:\n"+noAirportData.toString());
        if (!noPauschData.isEmpty()) log(" No pausch data found:\n"+noPauschData.toString());
        log("--- TEST COMPLETE ---\n");

        AirportData.close();
    }

    /**
     * Maps an airport record (keys "IATA", "City", "Country") to an allowance entry. The steps are
     * English country name to ISO code to German display name to table key, then city. It returns
     * null when the country is missing or unknown, or when no key is found. Must run after
     * loadPauschData.
     */
    PauschData getPauschData(TreeMap<String,String> myAirportData) {
        String sIATA = myAirportData.get("IATA");
        String sCity = myAirportData.get("City");
        String sCountryEN = myAirportData.get("Country");
        String[] aSpaniaIATA = {"ACE", "TFS", "FUE", "LPA", "SPC"};
        ArrayList<String> alSpaniaIATA = new ArrayList<>(Arrays.asList(aSpaniaIATA));
        // The listed airports are looked up under the city "Kanarische Inseln" rather than their
        // own city.
        if (alSpaniaIATA.contains(sIATA)) sCity = "Kanarische Inseln";
        PauschData errData = null;

        if (alCountriesENOld.contains(sCountryEN)) {
            sCountryEN = alCountriesENNew.get(alCountriesENOld.indexOf(sCountryEN));
        }

        if (sCity==null) sCity="";
        if (sCountryEN==null) log("### error: no country associated with airport: ");

        // The English name must match a Java English display name exactly, after the replacements
        // above.
        if (sCountryEN != null && myTaxTools.mCountriesEN.containsKey(sCountryEN)) {
            String sTwoLetterCode = myTaxTools.mCountriesEN.get(sCountryEN);
            String sRegionDE;
            String sCityFound = "";
            String sCityKey;
            // The German display name of this code is the name the table key is searched for.
            Locale loc = new Locale("", sTwoLetterCode);
            loc.getDisplayCountry(Locale.GERMANY);
            sRegionDE = loc.getDisplayName(Locale.GERMANY);

            // exact key, else the first key containing the German country name
            sCityKey = sRegionDE;
            // Iteration follows file order, so the first key containing the name wins, e.g. a
            // search for "Spanien" would take a key "Spanien – Festland" if that key came first.
            if (!hmPausch.containsKey(sRegionDE)) for (String regionDE : hmPausch.keySet()) {
                if (regionDE.contains(sRegionDE)) {
                    sCityKey = regionDE;
                    break;
                }
            }

            if (hmPausch.containsKey(sCityKey)) {
                LinkedHashMap<String, int[]> lmCities = hmPausch.get(sCityKey);
                int i[] = null;
                if (lmCities != null) {
                    // Three cases decide the entry. A country with a single entry gives that entry
                    // whatever the city, and sCityFound stays "". Otherwise an exact city key is
                    // used. Failing that, the fallback entry "im Übrigen" is used.
                    if (lmCities.size() == 1) {
                        Object entry = lmCities.entrySet().iterator().next();
                        String key = ((Map.Entry<String, int[]>) entry).getKey();
                        i = ((Map.Entry<String, int[]>) entry).getValue();
                    } else if (lmCities.containsKey(sCity)) {
                        i = lmCities.get(sCity);
                        sCityFound = sCity;
                    } else {
                        log("choosing 'im Übrigen' for "+sCityKey+" - "+sCity+": "+lmCities.keySet().toString());
                        sCityFound = "im Übrigen";
                        // TODO: decide if we should really go with defaults and, if true, try other match options first.
                        i = lmCities.get("im Übrigen");
                    }
                    int i24;
                    int i8;
                    // A missing fallback entry gives zeros rather than null, so the caller still
                    // gets an object.
                    if (i == null) {
                        log("### error: no pausch values found for: " + sCityFound);
                        i24 = 0;
                        i8 = 0;
                    } else {
                        i24 = i[0];
                        i8 = i[1];
                    }
                    // sCountryDE receives the matched table key, which may be a longer region key
                    // rather than the plain German country name.
                    PauschData data = new PauschData(sCityKey, sCountryEN, sCityFound, i24, i8);
                    return data;
                } else {
                    log("error getting pauschData for "+sIATA);
                    return errData;
                }
            } else {
                log("error getting pauschData for "+sIATA);
                return errData;
            }
        }
        else {
            log("error getting pauschData for "+sIATA);
            return errData;
        }
    }


    /**
     * Every message goes to the app log under the PAUSCHDATA tag.
     */
    static void log (String texttolog) {
        Activity_Main.writelog(LOG_TAG, texttolog);
    }

    /**
     * Result holder: i24 is taken from the first stored number and i8 from the second.
     */
    static final class PauschData {
        String sCountryDE;
        String sCountryEN;
        String sCity;
        int i24;
        int i8;

        public PauschData(String sCountryDE, String sCountryEN, String sCity, int i24, int i8) {
            this.sCountryDE = sCountryDE;
            this.sCountryEN = sCountryEN;
            this.sCity = sCity;
            this.i24=i24;
            this.i8=i8;
        }
    }
}
