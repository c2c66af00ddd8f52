package com.raldatix.dutydroid;

import android.Manifest;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import static com.raldatix.dutydroid.DataJobsTest.click;
import static com.raldatix.dutydroid.DataJobsTest.external;
import static com.raldatix.dutydroid.DataJobsTest.latest;
import static com.raldatix.dutydroid.DataJobsTest.preferences;
import static com.raldatix.dutydroid.DataJobsTest.press;
import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: builds src/main/assets/AIRPORT_DB from an OpenFlights airports.dat (README, "Data that ships with the
 * app"). -Dairports=FILE names the file (default target/airports.dat). It goes the app's way, Settings -> Airport
 * Database -> "build new" -> "airports.dat", into an empty database, and copies the database file to the assets.
 */
@RunWith(RobolectricTestRunner.class)
public class AirportDbBuild {

    @Test
    public void build() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Files.copy(Paths.get(System.getProperty("airports", "target/airports.dat")),
                external("DutyDroid/DataBase/airports.dat").toPath());
        // an empty database file, in which the app makes its table, instead of the copy of the shipped one
        File db = RuntimeEnvironment.getApplication().getDatabasePath("AIRPORT_DB");
        db.getParentFile().mkdirs();
        SQLiteDatabase.openOrCreateDatabase(db, null).close();

        Preferences p = preferences();
        click(p, Preferences.PREF_AIRPORTS);
        press(latest(), "build new");
        press(latest(), "airports.dat");
        String done = ShadowToast.getTextOfLatestToast();
        if (done == null || !done.startsWith("Database successfully created.")) throw new IllegalStateException(DataJobsTest.text(latest()));
        System.out.println("[airports] " + done);
        Files.copy(db.toPath(), Paths.get("src/main/assets/AIRPORT_DB"), StandardCopyOption.REPLACE_EXISTING);
    }
}
