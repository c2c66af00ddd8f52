/*
 * Posts and manages the app's status-bar notifications for schedule changes, new messages, new
 * roster periods, update errors and a running-update progress bar. The constructor looks up the
 * system notification manager, registers five channels on Android 8.0 and later, and decodes the
 * shared large icon, so any put method can be called right after construction. Each kind is posted
 * under a fixed ID, so a new post replaces the one already shown with that ID; the new-messages,
 * roster-period and acknowledge notices share one ID and replace each other. Sounds come from a
 * preference read by getUriSound, and the schedule-change builder is kept between calls so later
 * changes update one notification quietly.
 */
package com.raldatix.dutydroid.tools;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;

import com.raldatix.dutydroid.Activity_Main;
import com.raldatix.dutydroid.R;

import java.util.Date;

/**
 * Extends ContextWrapper so that getSystemService, getSharedPreferences and the PendingIntent
 * calls all run against the wrapped context.
 */
public class NotificationUtils extends ContextWrapper {

    private NotificationManager mManager;
    /**
     * Preference key whose value is either the marker "DEFAULT_SOUND" or a URI string, as
     * interpreted by getUriSound.
     */
    static final String NOTIFICATIONSSOUND = "notifications_sound";

    /**
     * Channel IDs must match between createChannels and the builders that post to them, or a post
     * targets a channel that was never registered.
     */
    String CHANNEL_ID_DUTYPLAN_CHANGES = "com.raldatix.DutyDroid.ScheduleChanges";
    String CHANNEL_ID_NEW_MESSAGES = "com.raldatix.DutyDroid.NewMessages";
    String CHANNEL_ID_NEW_ROSTERPERIOD = "com.raldatix.DutyDroid.NewRosterPeriod";
    String CHANNEL_ID_PROGRESSBAR = "com.raldatix.DutyDroid.UpdateProgressBar";
    String CHANNEL_ID_UPDATE_ERRROR = "com.raldatix.DutyDroid.UpdateErrorMessage";
    /**
     * Fixed IDs: notify with an ID that is already shown replaces that notification instead of
     * adding a second one.
     */
    public final int NOTIFICATION_ID_CHANGES = 371324;
    public final int NOTIFICATION_ID_MESSAGES = 371325;
    public final int NOTIFICATION_ID_PROGRESSBAR = 371326;
    public final int NOTIFICATION_ID_UPDATE_ERROR = 371327;

    /**
     * Channel names are the labels the user sees in the system notification settings.
     */
    String NOTIFICATION_CHANNEL_DUTYPLAN_CHANGES = "Schedule Changes Notification";
    String NOTIFICATION_CHANNEL_NEW_MESSAGES = "New Messages Notification";
    String NOTIFICATION_CHANNEL_NEW_ROSTERPERIOD = "New Roster Period Notification";
    String NOTIFICATION_CHANNEL_PROGRESSBAR = "Update Progress Notification";
    String NOTIFICATION_CHANNEL_UPDATE_ERRROR = "Update Errror Notification";
    /**
     * Decoded once in the constructor and reused as the large icon by every builder.
     */
    Bitmap bLargeIcon;

    /**
     * Holds the most recent progress notification; putUpdateProgressNotification overwrites it on
     * each call.
     */
    Notification progressNotification = null;
    /**
     * Null until the first putChangesNotification; kept afterwards so later schedule changes reuse
     * the same builder.
     */
    NotificationCompat.Builder changesNotificationBuilder = null;
    NotificationManager notificationManager = null;

    public NotificationUtils(Context context) {
        super(context);

        // Must be set before createChannels runs, because channel creation and every cancel or
        // notify call go through this manager.
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        createChannels();
        bLargeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher_fin);

    }

    /**
     * Cancels by the four IDs only, so notifications posted under any other ID stay visible.
     */
    public void cancelAll() {
        notificationManager.cancel(NOTIFICATION_ID_CHANGES);
        notificationManager.cancel(NOTIFICATION_ID_MESSAGES);
        notificationManager.cancel(NOTIFICATION_ID_PROGRESSBAR);
        notificationManager.cancel(NOTIFICATION_ID_UPDATE_ERROR);
    }

    public void cancelProgressNotification() {
        notificationManager.cancel(NOTIFICATION_ID_PROGRESSBAR);
    }

    /**
     * Returns true only when a progress notification older than 180000 ms (3 minutes) was found
     * and cancelled. Below API 23 it always returns false. Example: posted at 10:00:00 and checked
     * at 10:02:30 gives 150000, so it stays; checked at 10:03:01 gives 181000, so it is cancelled.
     */
    public boolean clearInactiveNotification() {
        StatusBarNotification nProgressNotification = null;

        boolean result = false;
        // Guard needed because getProgressNotification uses getActiveNotifications, which exists
        // only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check for an old not cancelled progress notification
            nProgressNotification = getProgressNotification();
            if (nProgressNotification != null) {
                long postTime = nProgressNotification.getPostTime();
                // Both values are milliseconds since the epoch, so their difference is the age in
                // milliseconds.
                long currTime = new Date().getTime();
                long nDiff = currTime - postTime;

                if (nDiff > 180000) {
                    cancelProgressNotification();
                    result = true;
                }
            }
            nProgressNotification = getProgressNotification();
        }

        return result;

    }

    /**
     * Returns the first active notification of this app carrying the progress ID, or null if none
     * is shown. It calls getActiveNotifications, which needs API 23, so callers on older versions
     * must guard as clearInactiveNotification does.
     */
    public StatusBarNotification getProgressNotification() {
        StatusBarNotification nProgressNotification = null;
        for (StatusBarNotification n : notificationManager.getActiveNotifications()) {

            if (n.getId() == NOTIFICATION_ID_PROGRESSBAR) {
                nProgressNotification = n;
                break;
            }
        }
        return nProgressNotification;
    }

    /**
     * Channels exist only from Android 8.0, so older versions return at once and the channel IDs
     * given to the builders have no effect there. Registering a channel whose ID already exists is
     * allowed, which lets every construction call this.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void createChannels() {
        // create android channel
        NotificationChannel androidChannel;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // One attribute set shared by every channel that has a sound, marking it as a notification
        // sound.
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        // Only the schedule-change channel uses IMPORTANCE_HIGH; the other four are
        // IMPORTANCE_LOW.
        androidChannel = new NotificationChannel(CHANNEL_ID_DUTYPLAN_CHANGES,
                NOTIFICATION_CHANNEL_DUTYPLAN_CHANGES, NotificationManager.IMPORTANCE_HIGH);

        androidChannel.setDescription("This notifies you about changes to your schedule.");
        // Sets whether notifications posted to this channel should display notification lights, on devices that support that feature.
        androidChannel.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        androidChannel.enableVibration(true);
        androidChannel.setSound(getUriSound(), attributes);

        androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(androidChannel);

        // create android channel
        NotificationChannel androidChannel2;

        androidChannel2 = new NotificationChannel(CHANNEL_ID_NEW_MESSAGES,
                NOTIFICATION_CHANNEL_NEW_MESSAGES, NotificationManager.IMPORTANCE_LOW);

        androidChannel2.setDescription("This notifies you about new messages.");
        // Sets whether notifications posted to this channel should display notification lights, on devices that support that feature.
        androidChannel2.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        androidChannel2.enableVibration(true);
        androidChannel2.setSound(getUriSound(), attributes);

        androidChannel2.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(androidChannel2);

        // create android channel
        NotificationChannel androidChannel3;

        androidChannel3 = new NotificationChannel(CHANNEL_ID_NEW_ROSTERPERIOD,
                NOTIFICATION_CHANNEL_NEW_ROSTERPERIOD, NotificationManager.IMPORTANCE_LOW);

        androidChannel3.setDescription("This notifies you about new messages.");
        // Sets whether notifications posted to this channel should display notification lights, on devices that support that feature.
        androidChannel3.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        androidChannel3.enableVibration(true);
        androidChannel3.setSound(getUriSound(), attributes);

        androidChannel3.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(androidChannel3);

        // create android channel
        NotificationChannel androidChannel4;

        // No sound, lights or vibration are set on the progress channel, and VISIBILITY_PRIVATE
        // hides its content on a secure lock screen.
        androidChannel4 = new NotificationChannel(CHANNEL_ID_PROGRESSBAR,
                NOTIFICATION_CHANNEL_PROGRESSBAR, NotificationManager.IMPORTANCE_LOW);

        androidChannel4.setDescription("This is a progress notification which informs you about a currently running a dutyplan update.");

        androidChannel4.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        notificationManager.createNotificationChannel(androidChannel4);

        // create android channel
        NotificationChannel androidChannel5;

        androidChannel5 = new NotificationChannel(CHANNEL_ID_UPDATE_ERRROR,
                NOTIFICATION_CHANNEL_UPDATE_ERRROR, NotificationManager.IMPORTANCE_LOW);

        androidChannel5.setDescription("This notifies you about any error which occured while trying to update your schedule.");

        androidChannel5.enableLights(true);
        // Sets whether notification posted to this channel should vibrate.
        androidChannel5.enableVibration(true);
        androidChannel5.setSound(getUriSound(), attributes);

        androidChannel5.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        notificationManager.createNotificationChannel(androidChannel5);

    }

    /**
     * When the key is absent it falls back to "DEFAULT_SOUND", which maps to the system default
     * notification sound; any other stored string is parsed as a URI as is.
     */
    public Uri getUriSound() {
        // get Sound
        SharedPreferences settings = this.getSharedPreferences(Activity_Main.PREFS_FILE, 0);
        String sSound = settings.getString(NOTIFICATIONSSOUND, "DEFAULT_SOUND");

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Uri soundUri;
        if (sSound.equals("DEFAULT_SOUND")) {
            soundUri = defaultSoundUri;
        } else {
           soundUri = Uri.parse(sSound);
        }
        return soundUri;
    }

    /**
     * Opens Activity_Main; CLEAR_TOP with SINGLE_TOP brings an existing instance to the front
     * instead of stacking a new one. Request code 0 and no flags are used on every call.
     */
    public PendingIntent getPendingAppintent() {
        Intent intent = new Intent(this, Activity_Main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,0);

        return pendingIntent;
    }

    /**
     * The first call builds a titled notification with sound; later calls keep the builder, only
     * swap the text and drop the sound, so each follow-up replaces the same notification under
     * NOTIFICATION_ID_CHANGES. setOnlyAlertOnce keeps an update from alerting again while the
     * notification is still shown.
     */
    public void putChangesNotification(String message) {
        // Changes in your schedule
        String redTitle = "<font color=\"red\">" + "There are changes to your duty plan." + "</font>";
        // Html.fromHtml turns the font tag into spans so the title renders in red.
        Spanned stitle = Html.fromHtml(redTitle);

        if (changesNotificationBuilder == null) {
             changesNotificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID_DUTYPLAN_CHANGES)
                            .setContentTitle(stitle)
                            .setContentText(message)
                            .setSound(getUriSound())
                            .setSmallIcon(R.drawable.notif_ic_gavel)
                            .setLargeIcon(bLargeIcon)
                            .setOnlyAlertOnce(true)
                            .setContentIntent(getPendingAppintent())
                            .setAutoCancel(true);
        } else {
            // Clearing the builder's sound keeps follow-up updates silent.
            changesNotificationBuilder.setSound(null);
            changesNotificationBuilder.setContentText(message);
        }
        notificationManager.notify(NOTIFICATION_ID_CHANGES ,changesNotificationBuilder.build());
    }

    public void putNewMessagesNotification() {
        // Info: There are new messages

        NotificationCompat.Builder messagesNotificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID_NEW_MESSAGES)
                        .setContentTitle("Info:")
                        .setContentText("There are new messages")
                        .setSound(getUriSound())
                        .setSmallIcon(R.drawable.notif_ic_unread_mail)
                        .setLargeIcon(bLargeIcon)
                        .setContentIntent(getPendingAppintent())
                        .setAutoCancel(true);

            // Shares NOTIFICATION_ID_MESSAGES with the roster-period and acknowledge notices, so
            // whichever is posted last is the one shown.
            notificationManager.notify(NOTIFICATION_ID_MESSAGES, messagesNotificationBuilder.build());
    }

    public void putNewRosterPeriodNotification() {
        // A new roster period has been added

        NotificationCompat.Builder messagesNotificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID_NEW_ROSTERPERIOD)
                        .setContentTitle("Info:")
                        .setContentText("New roster period published")
                        .setSound(getUriSound())
                        .setSmallIcon(R.drawable.notif_ic_unread_mail)
                        .setLargeIcon(bLargeIcon)
                        .setContentIntent(getPendingAppintent())
                        .setAutoCancel(true);

        notificationManager.notify(NOTIFICATION_ID_MESSAGES, messagesNotificationBuilder.build());
    }

    public void putPleaseAcknowledgeMessagesNotification() {
        NotificationCompat.Builder messagesNotificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID_NEW_MESSAGES)
                        .setContentTitle("Aims Message:")
                        .setContentText("Please acknowledge your notifications")
                        .setSound(getUriSound())
                        .setSmallIcon(R.drawable.notif_ic_unread_mail)
                        .setLargeIcon(bLargeIcon)
                        .setContentIntent(getPendingAppintent())
                        .setAutoCancel(true);

        notificationManager.notify(NOTIFICATION_ID_MESSAGES, messagesNotificationBuilder.build());
    }

    /**
     * No sound is set on this builder; on Android 8.0 and later the error channel's own sound
     * applies.
     */
    public void putUpdateErrrorNotification(String errorMessage) {
        // Put a notification with an update error code
        NotificationCompat.Builder messagesNotificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID_UPDATE_ERRROR)
                        .setContentTitle("Update Error:")
                        .setContentText(errorMessage)
                        .setSmallIcon(R.drawable.notif_ic_sync_problem_white_24dp)
                        .setLargeIcon(bLargeIcon)
                        .setContentIntent(getPendingAppintent())
                        .setAutoCancel(true);

        notificationManager.notify(NOTIFICATION_ID_UPDATE_ERROR, messagesNotificationBuilder.build());
    }

    /**
     * setProgress(100, iProgress, false) draws a determinate bar, so iProgress is read as a
     * percentage, e.g. 40 fills two fifths. setTimeoutAfter(300000) lets the system remove it
     * after 5 minutes. No content intent or auto-cancel is set, so tapping does nothing and
     * cancelProgressNotification or the timeout removes it.
     */
    public Notification putUpdateProgressNotification(String message, int iProgress) {
        // Info: There is an update running
        progressNotification =
                new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID_PROGRESSBAR)
                        .setContentTitle("Update Running..")
                        .setContentText(message)
                        .setSmallIcon(R.drawable.notif_ic_sync_white_24dp)
                        .setLargeIcon(bLargeIcon)
                        .setTimeoutAfter(300000)
                        .setProgress(100, iProgress, false)
                        .build();

        // Each call reuses NOTIFICATION_ID_PROGRESSBAR, so the bar updates in place rather than
        // stacking.
        notificationManager.notify(NOTIFICATION_ID_PROGRESSBAR ,progressNotification);

        return progressNotification;
    }
}
