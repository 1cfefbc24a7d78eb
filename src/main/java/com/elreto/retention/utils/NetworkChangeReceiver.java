/*
 * Restarts the home-screen check whenever a broadcast reports a connected network, but only while
 * the user is not registered. It reads the same isRegistered flag the service uses and returns
 * early when the flag is set. It then takes the NetworkInfo stored under
 * WifiManager.EXTRA_NETWORK_INFO and starts HomeScreenChecker only when that info says connected.
 * A broadcast without this extra starts nothing.
 */
package com.elreto.retention.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.elreto.waveapp.R;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // check whether the user is registered or not, if yes block the start service
        String pref = context.getString(R.string.pref_name);
        SharedPreferences sp = context.getSharedPreferences(pref, Context.MODE_PRIVATE);
        boolean isRegistered = sp.getBoolean("isRegistered", false);
        if (isRegistered) {
            return;
        }

        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        //start service if internet connection is established
        if (networkInfo != null) {
            if (networkInfo.isConnected()) {
                Intent service = new Intent(context, HomeScreenChecker.class);
                service.putExtra("KEY1", "Value to be used by the service");
                context.startService(service);
            }
        }
    }
}
