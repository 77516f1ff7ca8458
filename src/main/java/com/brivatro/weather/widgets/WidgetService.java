/*
 * Supplies the RemoteViewsFactory that fills the widget's flipper with views when the host binds
 * its adapter.
 */
package com.brivatro.weather.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The factory gets the application context rather than the service, along with the intent
        // that set the adapter, which in onUpdate carries the widget id.
        return new WidgetViewFactory(getApplicationContext(), intent);
    }

}
