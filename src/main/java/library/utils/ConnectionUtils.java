package library.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Reads the state of the active network.
 */
public final class ConnectionUtils {

    /**
     * Returns the active network, or null when there is none.
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        // Null when there is no active network, e.g. in airplane mode.
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // Also false while the network is still connecting.
        return info != null && info.isConnected();
    }

    /**
     * Any network but a mobile one counts as fast; a mobile one is slow on 2G-class links
     * (GPRS, EDGE, CDMA, 1xRTT, iDEN) and when its kind is unknown.
     */
    public static boolean isConnectionFast(int type, int subType) {
        // Wi-Fi, Ethernet and other non-mobile types count as fast whatever the subtype.
        if (type != ConnectivityManager.TYPE_MOBILE)
            return true;
        // subType is a TelephonyManager NETWORK_TYPE_ value. Any type not listed, such as LTE,
        // counts as fast.
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            default:
                return true;
        }
    }
}
