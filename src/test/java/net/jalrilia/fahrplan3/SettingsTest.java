/*
 * Changes preferences on the settings screen, reached from the main menu, and checks that the main
 * screen's text size, the vibration on drag, the search URL and the cookie setting all follow
 * them.
 */
package net.jalrilia.fahrplan3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.webkit.CookieManager;

import de.selmerix.bahnlib.impl.dbahn.DBUrlBuilder;

import net.jalrilia.fahrplan3.activities.AdWebView;
import net.jalrilia.fahrplan3.activities.SetTimeDialog;
import net.jalrilia.fahrplan3.activities.SettingsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The settings screen, opened from the main screen's menu, and the code that reads what it stores.
 */
@RunWith(AppTestRunner.class)
public class SettingsTest extends AppTestSupport {

    /**
     * Sets a list preference by its key resource. The length check makes sure the list offers a
     * real choice, and setValue stores the value under the key as a user's selection would.
     */
    @SuppressWarnings("deprecation")
    static void choose(SettingsScreen settings, int key, String value) {
        ListPreference list = (ListPreference) settings.findPreference(settings.getString(key));
        assertTrue(list.getEntryValues().length > 1);
        list.setValue(value);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void chosenSettingsReachButtonsSearchAndWebView() {
        // The ActivityController is kept so the main screen can be paused and resumed after the
        // settings change.
        ActivityController<Fahrplan3> main = mainController("Heim", "Berlin Hbf", "Arbeit", "Köln Hbf");
        SettingsScreen settings = MainScreenTest.openFromMenu(main.get(), R.id.menu_item_settings, SettingsScreen.class);
        choose(settings, R.string.KEY_JOURNEY_PRODUCT, DBUrlBuilder.JOURNEY_PRODUCT_ONLY_LOCAL);
        choose(settings, R.string.KEY_TARIFF_CLASS, DBUrlBuilder.TARIFF_CLASS_1);
        choose(settings, R.string.KEY_REDUCTION_CLASS, DBUrlBuilder.REDUCTION_BAHNCARD_50_2);
        choose(settings, R.string.KEY_BUTTON_TEXT_SIZE, "22");
        choose(settings, R.string.KEY_VIBRATION_STRENGTH, "40");
        ((CheckBoxPreference) settings.findPreference(settings.getString(R.string.KEY_ALLOW_COOKIES))).setChecked(true);

        // After the pause and resume the main screen uses the new settings, so the button text
        // size becomes 22.
        main.pause().resume();
        assertEquals(22f, MainScreenTest.button(main.get(), 0).getTextSize(), 0.01f);

        drag(main.get().findViewById(R.id.mainLayout), MainScreenTest.button(main.get(), 0), MainScreenTest.button(main.get(), 1));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
        SetTimeDialog setTime = startNext(main.get(), SetTimeDialog.class);
        // Cookies are switched off just before the search, so the final check passes only if the
        // search turns them on from the stored setting.
        CookieManager.getInstance().setAcceptCookie(false);
        setTime.onSetTimeClicked(null);
        String url = startNext(setTime, AdWebView.class).getIntent().getStringExtra("url");
        // Each choice shows in the tail: local trains give product list 4%3A0001111111000000,
        // first class gives Tariff_Class=1, the reduction choice gives class 4, and departure
        // search stays at HafasSearchForw=1.
        assertTrue(url, url.endsWith("&REQ0JourneyProduct_prod_list=4%3A0001111111000000&REQ0Tariff_Class=1"
                + "&REQ0Tariff_TravellerReductionClass.1=4&REQ0HafasSearchForw=1"));
        assertTrue(CookieManager.getInstance().acceptCookie());
    }
}
