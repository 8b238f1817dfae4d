package net.jalrilia.fahrplan3.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import net.jalrilia.fahrplan3.R;

/**
 * The settings that the app reads, stored in the shared panda_prefs preferences.
 */
@SuppressWarnings("deprecation")
public class SettingsScreen extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(getString(R.string.panda_prefs));
        addPreferencesFromResource(R.xml.preferences);
    }
}
