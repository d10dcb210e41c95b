package es.eldanix.responde.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Esta funcion sirve para comprobar el estado de la red
 */
public class NetworkReceiver extends BroadcastReceiver {

    /**
     * Static state shared by all instances and refreshed by whichever instance last called
     * updateConnectionType.
     */
    private static String sMobileProtocol = "";

    //Para saber si ya se conecto el smart-phone a la Wifi o a las datos;
    private static boolean sWifiConnected = false;
    private static boolean sMobileConnected = false;

    // used to reach the connectivity service
    private Context context;

    public NetworkReceiver(Context cx) {
        context = cx;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        updateConnectionType("NetworkReceiver.onReceive");
    }


    /**
     * Only the active network counts, once connected, and any type other than Wi-Fi or mobile is
     * treated as having no connection.
     */
    public void updateConnectionType(String source) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conn.getActiveNetworkInfo();
        // Cleared first so that the protocol stays empty unless the active network is mobile.
        sMobileProtocol = "";
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                sWifiConnected = true;
                sMobileConnected = false;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                sMobileConnected = true;
                sWifiConnected = false;
                sMobileProtocol = networkInfo.getSubtypeName();
            } else {
                sWifiConnected = false;
                sMobileConnected = false;
            }
        } else {
            // Sin conexion.
            sWifiConnected = false;
            sMobileConnected = false;
        }
    }

    /**
     * Only Wi-Fi counts as fast; mobile of any subtype does not.
     */
    public boolean isAFastConnection() {
        updateConnectionType("isAFastConnection");
        return sWifiConnected;
    }

    public boolean haveConnection() {
        updateConnectionType("haveConnection");
        return (sWifiConnected || sMobileConnected);
    }

    /**
     * Returns the last stored value without refreshing it, unlike haveConnection.
     */
    public boolean issWifiConnected() {
        return sWifiConnected;
    }

    public boolean issMobileConnected() {
        return sMobileConnected;
    }

    public static String getsMobileProtocol() { return sMobileProtocol; }
}
