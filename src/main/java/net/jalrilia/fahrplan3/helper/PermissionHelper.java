/*
 * Checks and requests the write-external-storage and fine-location runtime permissions. Each
 * handle method returns the current grant state at once. When the permission is missing, it first
 * shows a rationale dialog, and only tapping OK there calls ActivityCompat.requestPermissions. The
 * user's answer arrives later in the activity's onRequestPermissionsResult, with request code 0
 * for storage or 1 for location, so the activity must handle it there.
 */
package net.jalrilia.fahrplan3.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import net.jalrilia.fahrplan3.R;

public class PermissionHelper
{
    /**
     * These request codes tell apart which request a permission result belongs to, so they must
     * stay distinct.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST = 0;
    private static final int LOCATION_PERMISSION_REQUEST = 1;

    public static boolean hasPermissionForExternalStorage(Activity activity)
    {
        return ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissionForLocation(Activity activity)
    {
        return ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static void explainRationaleForExternalStorage(final Activity activity,
            DialogInterface.OnClickListener onClickOk)
    {
        DialogHelper.showInfoDialog(activity,
                R.string.dialog_permission_storage_title,
                R.string.dialog_permission_storage_text,
                onClickOk);
    }

    private static void explainRationaleForLocation(final Activity activity,
                                                    DialogInterface.OnClickListener onClickOk)
    {
        DialogHelper.showInfoDialog(activity,
                R.string.dialog_permission_location_title,
                R.string.dialog_permission_location_text,
                onClickOk);
    }

    private static void requestPermissionForExternalStorage(Activity activity)
    {
        String[] permissions = new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };

        ActivityCompat.requestPermissions(activity, permissions, EXTERNAL_STORAGE_PERMISSION_REQUEST);
    }

    private static void requestPermissionForLocation(Activity activity)
    {
        String[] permissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION };

        ActivityCompat.requestPermissions(activity, permissions, LOCATION_PERMISSION_REQUEST);
    }

    /**
     * A false result means the permission is not granted yet, not that it was refused, so the
     * caller should wait for the permission result. Cancelling the rationale dialog sends no
     * request, and a later call shows the dialog again.
     */
    public static boolean handleStoragePermission(final Activity activity)
    {
        boolean hasPermission = hasPermissionForExternalStorage(activity);

        if (!hasPermission)
        {
            // The request runs from the OK listener, so it happens only after the user has read
            // the rationale.
            explainRationaleForExternalStorage(activity, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    requestPermissionForExternalStorage(activity);
                }
            });
        }

        return hasPermission;
    }

    /**
     * Follows the same flow as the storage variant, using the location rationale texts and request
     * code 1.
     */
    public static boolean handleLocationPermission(final Activity activity)
    {
        boolean hasPermission = hasPermissionForLocation(activity);

        if (!hasPermission)
        {
            explainRationaleForLocation(activity, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    requestPermissionForLocation(activity);
                }
            });
        }

        return hasPermission;
    }
}
