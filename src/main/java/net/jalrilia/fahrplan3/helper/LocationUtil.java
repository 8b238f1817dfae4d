/*
 * Finds the most recent cached position across location providers without asking for a new fix.
 */
package net.jalrilia.fahrplan3.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

public class LocationUtil
{
    public static Location getLastKnownLocation(Context context)
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // getProviders(true) limits the search to enabled providers.
        return getLastKnownLocation(locationManager.getProviders(true), locationManager);
    }

    /**
     * Keeps the fix with the largest getTime, so with fixes stamped 1000 and 2000 the 2000 one
     * wins. On a tie the earlier provider's fix stays, because the test is strict. Returns null
     * for an empty list or when no provider has a cached fix.
     */
    public static Location getLastKnownLocation(List<String> locationProviders, LocationManager locationManager)
    {
        Location lastKnownLocation = null;
        Location bestLastKnownLocation = null;

        if (!locationProviders.isEmpty())
        {
            for (String provider : locationProviders)
            {
                lastKnownLocation = locationManager.getLastKnownLocation(provider);

                if (lastKnownLocation != null)
                {
                    if (bestLastKnownLocation == null || lastKnownLocation.getTime() > bestLastKnownLocation.getTime())
                    {
                        bestLastKnownLocation = lastKnownLocation;
                    }
                }
            }
        }

        return bestLastKnownLocation;
    }
}
