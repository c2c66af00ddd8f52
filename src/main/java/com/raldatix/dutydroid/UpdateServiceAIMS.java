/*
 * Foreground service that hosts one UpdateAIMS run at a time. The helper is created in onCreate,
 * or again in onStartCommand if it was cleared, and each start command passes the intent extras to
 * its run method. Completion is reported back through onUpdateAimsListener.
 */
package com.raldatix.dutydroid;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class UpdateServiceAIMS extends Service implements UpdateAIMS.UpdateAimsListener {
    UpdateAIMS updAims;
    private int lastStartId;

    public UpdateServiceAIMS() { }

    @Override
    public void onCreate() {
        super.onCreate();
        updAims = new UpdateAIMS(this);
        updAims.onCreate();
        updAims.mNotificationUtils.getClass();
        // Notification id 371326 is also used by UpdateServiceAVIASO.
        startForeground(371326, updAims.progNotificaiton);
    }

    @Override
    public void onDestroy() {
        if (updAims!=null) {
            updAims.onCancel();
        }
        super.onDestroy();
    }

    public void onUpdateAimsListener(Bundle bundle) {
        String msg = bundle.getString("STATUS"); // status
        String phase = bundle.getString("PHASE");
        updAims =null;
        // stopSelf with the latest start id stops only if no newer start arrived. If one did, the
        // service keeps running, and onStartCommand rebuilds the helper because the field is now
        // null.
        this.stopSelf(lastStartId);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();
        lastStartId = startId;
        if (updAims == null) {
            updAims = new UpdateAIMS(this);
            updAims.onCreate();
            startForeground(371326, updAims.progNotificaiton);
        }
        updAims.run(extras);
        return START_NOT_STICKY;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }
}
