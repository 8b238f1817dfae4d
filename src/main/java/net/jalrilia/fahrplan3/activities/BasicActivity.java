package net.jalrilia.fahrplan3.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import net.jalrilia.fahrplan3.R;

import store.AdFreeStore;

/**
 * Base of every screen: opens the shared preferences, reports the first creation, asks the store
 * for the ad-free state and opens the settings and credits from the menu.
 */
public class BasicActivity extends AppCompatActivity {

    protected SharedPreferences mSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettings = getSharedPreferences(getString(R.string.panda_prefs), MODE_PRIVATE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A creation that restores saved state is not the first one.
        if (savedInstanceState == null) {
            afterFirstOnCreate();
        }
    }

    public void afterFirstOnCreate() {
    }

    protected void updateAdFreeState() {
        PandaSession.setAdFree(AdFreeStore.ownsAdFree(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_item_settings) {
            startActivity(new Intent(this, SettingsScreen.class));
            return true;
        } else if (itemId == R.id.menu_item_credits) {
            startActivity(new Intent(this, CreditsScreen.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
