/*
 * Builds an intent that opens a calendar app with a new event already filled in from the given
 * times, title, description and location. Two candidate intents are built, and the package manager
 * is asked which of them some installed activity can handle. The caller receives the first one
 * that resolves, or null when neither does.
 */
package net.jalrilia.fahrplan3.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;

public class CalendarHelper
{
    /**
     * startTime and endTime are passed on unchanged as the begin and end extras, and the insert
     * intent also marks the event as busy. Callers must check the result for null before starting
     * it.
     */
    public static Intent createBestAddEventIntent(Context context, long startTime, long endTime,
                                                  String title, String description, String location)
    {
        // Prefer the insert intent, fall back to the edit intent if no app handles it
        Intent primaryIntent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        // The fallback names the event by MIME type and plain extra keys instead of the events
        // content URI.
        Intent fallbackIntent = new Intent(Intent.ACTION_EDIT)
                .setType("vnd.android.cursor.item/event")
                .putExtra("beginTime", startTime)
                .putExtra("endTime", endTime)
                .putExtra("title", title)
                .putExtra("description", description)
                .putExtra("eventLocation", location);

        PackageManager packageManager = context.getPackageManager();
        Intent intent = null;
        // Both candidates are queried up front, and an empty list means no activity matches. The
        // insert intent is therefore chosen whenever it resolves.
        boolean primaryIntentAvailable = !packageManager.queryIntentActivities(primaryIntent, 0).isEmpty();
        boolean fallbackIntentAvailable = !packageManager.queryIntentActivities(fallbackIntent, 0).isEmpty();
        if (primaryIntentAvailable)
        {
            intent = primaryIntent;
        }
        else if (fallbackIntentAvailable)
        {
            intent = fallbackIntent;
        }

        return intent;
    }
}
