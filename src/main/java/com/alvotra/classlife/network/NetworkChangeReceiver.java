/*
 * Broadcast receiver that checks Wi-Fi and mobile availability on each delivery. It rebroadcasts
 * the result inside the app as a com.alvotra.classlife.NETWORK_AVAILABLE intent with a boolean
 * net_available extra.
 */
package com.alvotra.classlife.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.alvotra.classlife.utils.NetworkUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean isConnected = false;
        
        // Either interface being available is enough; getNetworkInfo returns null for a network
        // type the device does not support.
        if ((wifi != null && wifi.isAvailable()) || (mobile != null && mobile.isAvailable())){
        	isConnected = true;
        }
        Intent netIntent = new Intent("com.alvotra.classlife.NETWORK_AVAILABLE");
        if(isConnected){
        	// Availability is not connectivity, so NetworkUtils gives the final value when a radio
        	// is available.
        	netIntent.putExtra("net_available", NetworkUtils.isNetworkAvailable(context));
        }else{
        	netIntent.putExtra("net_available", false);
        }
        // A local broadcast keeps the intent inside this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(netIntent);
	}

}
