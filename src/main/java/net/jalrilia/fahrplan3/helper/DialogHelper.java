/*
 * Shows simple cancelable alert dialogs with the app's dialog icon and a single OK button, taking
 * the title and message either as strings or as resource ids.
 */
package net.jalrilia.fahrplan3.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.jalrilia.fahrplan3.R;

public class DialogHelper
{
    public static void showInfoDialog(Context context, String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(R.drawable.ic_dialog_icon);
        builder.setCancelable(true);
        // A null listener means OK just dismisses the dialog.
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }



    /**
     * Reuses the string overload with fixed German text rather than string resources.
     */
    public static void showNoInternetDialog(Activity c) {
        showInfoDialog(c, "Keine Internetverbindung!", "Ohne Internetverbindung bin ich leider ein sehr nutzloser Panda. :(");
    }

    public static void showInfoDialog(Context c, int  title, int msg) {
        showInfoDialog(c, title, msg, null);

    }

    /**
     * The ok listener runs only when OK is pressed, and cancelling the dialog skips it.
     * PermissionHelper relies on this to send its request only after OK.
     */
    public static void showInfoDialog(Context c, int  title, int msg, DialogInterface.OnClickListener ok) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setIcon(R.drawable.ic_dialog_icon);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, ok);
        builder.create().show();
    }


}
