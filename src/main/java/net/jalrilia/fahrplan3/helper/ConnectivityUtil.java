/*
 * Reports whether the active network is connected or still connecting, and returns false when the
 * system reports no active network.
 */
package net.jalrilia.fahrplan3.helper;

import android.content.Context;
import android.net.ConnectivityManager;

public class ConnectivityUtil
{
    public boolean hasConnectivity(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting());
    }
}
