package com.milerio.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Useful stuff for checking the network connection state.
 */
public class NetworkUtils 
{

    /**
     * Determines whether a Wifi or mobile network connection is available.
     * 
     * @see ConnectivityManager#getAllNetworkInfo()
     * @see NetworkInfo#isConnected()
     * @see Manifest.permission#ACCESS_NETWORK_STATE
     * 
     * @param context
     *            the context.
     * @return {@code true} if there is network available; {@code false}
     *         otherwise.
     */
    public static boolean isWifiOrMobileConnected(Context context)
    {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only networks whose type name is "WIFI" or "MOBILE" (any case) count. A device connected
        // only through another type, such as ethernet, reports false.
        NetworkInfo[] networkInfos = conn.getAllNetworkInfo();
        boolean wifi = false;
        boolean mobile = false;
        for (NetworkInfo info : networkInfos)
        {
            if (info.getTypeName().equalsIgnoreCase("WIFI"))
            {
                if (info.isConnected())
                {
                    wifi = true;
                }
            }
            if (info.getTypeName().equalsIgnoreCase("MOBILE"))
            {
                if (info.isConnected())
                {
                    mobile = true;
                }
            }
        }
        // Either kind of network being connected is enough.
        return wifi || mobile;
    }
}
