/*
 * Reports whether the device lacks an active network, reaching the connectivity service through
 * the context given at construction.
 */
package com.lannevan.indianrailapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class InternetConnectionCheck {

    private Context mContext;

    InternetConnectionCheck(Context mContext) {
        this.mContext = mContext;
    }

    boolean isNotConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Having no active network counts as not connected, and so does a network that is neither
        // connected nor connecting.
        return networkInfo == null || !networkInfo.isConnectedOrConnecting();
    }

}
