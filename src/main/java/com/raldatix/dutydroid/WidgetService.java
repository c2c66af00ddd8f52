/*
 * Supplies the widget's list rows by handing each bound intent to a new StackRemoteViewsFactory
 * built on the application context.
 */
package com.raldatix.dutydroid;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
