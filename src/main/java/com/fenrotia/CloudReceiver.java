/*
 * Starts the background cloud service for every broadcast this receiver gets, whatever the
 * intent's action or extras.
 */
package com.fenrotia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CloudReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, CloudService.class);
        context.startService(service);
    }
}
