/*
 * Holds process-wide static session values: the ad-free flag (on by default), a user id that
 * starts as a placeholder, and an app version that stays null until set.
 */
package net.jalrilia.fahrplan3.activities;

public class PandaSession {

    private static boolean isAdFree = true;
    private static String userId = "<noUserId>";
    private static String appVersion;

    public static boolean isAdFree() {
        return isAdFree;
    }

    public static void setAdFree(boolean val) {
        PandaSession.isAdFree = val;
    }

    public static String getUserId() { return userId; }

    public static void setUserId(String val) { PandaSession.userId = val; }

    public static String getAppVersion() { return appVersion; }

    public static void setAppVersion(String val) { PandaSession.appVersion = val; }
}
