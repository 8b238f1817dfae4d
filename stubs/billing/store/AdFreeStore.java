package store;

import android.content.Context;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here: the ad-free purchase
 * is never owned.
 */
public class AdFreeStore {

    public static boolean ownsAdFree(Context context) {
        return false;
    }
}
