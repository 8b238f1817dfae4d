/*
 * Writes debug log lines under one fixed tag, optionally with an exception's stack trace, but only
 * while mLoggingActive is true.
 */
package net.jalrilia.fahrplan3.helper;

import android.util.Log;

public class LogHelper
{
    private static boolean mLoggingActive;

    public static void log(String msg)
    {
        if (mLoggingActive)
        {
            Log.d("PendelPanda", msg);
        }
    }

    public static void log(String msg, Exception e)
    {
        if (mLoggingActive)
        {
            Log.d("PendelPanda", msg, e);
        }

    }
}
