/*
 * Foreground service that hosts one UpdateAVIASO run at a time. The helper is created in onCreate,
 * or again in onStartCommand after completion cleared it. Each start command, including the
 * "sMonth" extra sent by the auto-update job, goes to its run method, and completion arrives
 * through onUpdateAviasoListener.
 */
package com.raldatix.dutydroid;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class UpdateServiceAVIASO extends Service implements UpdateAVIASO.UpdateAviasoListener {
    UpdateAVIASO updAviaso;
    private int lastStartId;

    public UpdateServiceAVIASO() { }

    @Override
    public void onCreate() {
        super.onCreate();
        updAviaso = new UpdateAVIASO(this);
        updAviaso.onCreate();
        updAviaso.mNotificationUtils.getClass();
        // Shares notification id 371326 with UpdateServiceAIMS.
        startForeground(371326, updAviaso.progNotificaiton);
    }

    @Override
    public void onDestroy() {
        if (updAviaso!=null) {
            updAviaso.onCancel();
        }
        super.onDestroy();
    }

    public void onUpdateAviasoListener(Bundle bundle) {
        String msg = bundle.getString("STATUS"); // status
        String phase = bundle.getString("PHASE");
        updAviaso =null;
        // The service stops only when lastStartId is the newest start request. A newer start keeps
        // it alive, and the next onStartCommand creates a fresh helper because the field was
        // cleared.
        this.stopSelf(lastStartId);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();
        lastStartId = startId;
        if (updAviaso == null) {
            updAviaso = new UpdateAVIASO(this);
            updAviaso.onCreate();
            startForeground(371326, updAviaso.progNotificaiton);
        }
        updAviaso.run(extras);
        return START_NOT_STICKY;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

}
