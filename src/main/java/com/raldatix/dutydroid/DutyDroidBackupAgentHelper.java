/*
 * Registers a SharedPreferencesBackupHelper for the app's main preferences file under a fixed key,
 * so BackupAgentHelper handles key/value backup and restore of that file. Each overridden callback
 * first defers to the superclass and then records its own name through log. log writes to the app
 * log and also appends a timestamped line to a "backupagentlog" string held in the same
 * preferences file.
 */
package com.raldatix.dutydroid;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import com.raldatix.dutydroid.tools.TimeTools;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class DutyDroidBackupAgentHelper extends BackupAgentHelper {

    // An arbitrary string used within the BackupAgentHelper implementation to
    // identify the SharedPreferenceBackupHelper's data.
    static final String PREFS_BACKUP_KEY = "DutyDroid_Prefs_Backup";
    static final String LOG_TAG = "BackupAgent";

    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {
        // The helper is bound to the same preferences file that log writes into, so the
        // accumulated log entries are part of the backed-up data.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(DutyDroidBackupAgentHelper.this, Activity_Main.PREFS_FILE);
        addHelper(PREFS_BACKUP_KEY, helper);
        log("BackupAgent: onCreate");
    }

    @Override
    public void onFullBackup(FullBackupDataOutput data) throws IOException {
        super.onFullBackup(data);
        log("BackupAgent: onFullBackup"); }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        super.onBackup(oldState, data, newState);
        log("BackupAgent: onBackup"); }

    @Override
    public void onQuotaExceeded(long backupDataBytes, long quotaBytes) {
        // The superclass handles the event first; the two sizes are then logged as raw byte
        // counts, one entry each.
        super.onQuotaExceeded(backupDataBytes, quotaBytes);
        log("BackupAgent: onQuotaExceeded");
        log("backupDataBytes: " + backupDataBytes);
        log("quotaBytes: " + quotaBytes); }

    @Override
    public void onRestoreFile(ParcelFileDescriptor data, long size, File destination, int type, long mode, long mtime) throws IOException {
        super.onRestoreFile(data, size, destination, type, mode, mtime);
        log("BackupAgent: onRestoreFile"); }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        super.onRestore(data, appVersionCode, newState);
        log("BackupAgent: onRestore"); }

    @Override
    public void onRestoreFinished() {
        super.onRestoreFinished();
        log("BackupAgent: onRestoreFinished"); }


    /**
     * Does a read-modify-write: reads the current "backupagentlog" value (empty if absent),
     * appends "<timestamp>: text" plus a newline, and commits synchronously, so the stored string
     * grows by one line per call.
     */
    public void log(String sText){
        Activity_Main.writelog(LOG_TAG, sText);

        SharedPreferences savedData = getSharedPreferences(Activity_Main.PREFS_FILE, MODE_PRIVATE);
        SharedPreferences.Editor sp_editor = savedData.edit();
        sp_editor
                .putString(
                        "backupagentlog",
                        savedData.getString("backupagentlog", "") +
                                TimeTools.s_Long2ddMMyyyyHHmm_Z(new Date().getTime()) + ": " +
                                sText + "\n")
                .commit();
    }


    }
