/*
 * Supplies the small widget's list rows by handing each bound intent to a new
 * StackRemoteViewsFactory_Small on the application context.
 */
package com.raldatix.dutydroid;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService_Small extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackRemoteViewsFactory_Small(this.getApplicationContext(), intent);
    }
}
