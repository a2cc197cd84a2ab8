/*
 * Starts PSService when the receiver fires, unless a running service's process name contains
 * "velvelia.pushservice". If such a service is found, it calls PSService.PSRunApp instead.
 */
package com.velvelia.pushservice;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class PSBootReceiver extends BroadcastReceiver {
    static final String LOG_TAG = "psvpush_UnityPlugin";
    private static boolean TurnOnLog = true;

    //Автозапуск сервиса
    @Override
    public void onReceive(Context context, Intent intent) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 200 running services are checked. A matching service past that count is
        // not seen, and the receiver then calls startService.
        List<ActivityManager.RunningServiceInfo> runservices = am.getRunningServices(200);
        Iterator<ActivityManager.RunningServiceInfo> psi = runservices.iterator();
        ActivityManager.RunningServiceInfo processinform;
        boolean flag = false;
        while(psi.hasNext()){
            processinform = psi.next();
            if (processinform.process.contains("velvelia.pushservice")) {
                flag = true;
                if(TurnOnLog) Log.d(LOG_TAG, "PSBootReceiver.onReceive.Сервис уже запущен");
                // This call runs once for each matching entry, so several matches give several
                // calls.
                PSService.PSRunApp(context, true, 2700000);
            }
        }
        if( !flag) {
            Log.d(LOG_TAG, "PSBootReceiver.onReceive.Запускаю новый сервис");
            Intent myIntent = new Intent(context, PSService.class);
            context.startService(myIntent);
        }

        if(TurnOnLog) Log.d(LOG_TAG, "PSBootReceiver.onReceive.ok");
    }
}
