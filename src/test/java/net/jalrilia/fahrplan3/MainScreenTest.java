/*
 * Drives the main activity under Robolectric and checks what each gesture or menu choice leads to:
 * the screen it opens, the extras or search URL it passes on, and what ButtonDAO stores
 * afterwards. Most tests start the screen through the inherited startMain, whose arguments the
 * assertions read as caption and station pairs for buttons 0, 1 and so on. They then act with the
 * inherited drag, tap or longPress helpers on the mainLayout container and take the next started
 * intent from the activity's shadow. Reading an intent removes it from that queue, so a null
 * result shows that no earlier step started anything. SettingsTest reuses the static helpers
 * button and openFromMenu.
 */
package net.jalrilia.fahrplan3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import net.jalrilia.fahrplan3.activities.AdWebView;
import net.jalrilia.fahrplan3.activities.ButtonConfigurationDialog;
import net.jalrilia.fahrplan3.activities.CreditsScreen;
import net.jalrilia.fahrplan3.activities.JokerScreen;
import net.jalrilia.fahrplan3.activities.SetTimeDialog;
import net.jalrilia.fahrplan3.dao.ButtonConfiguration;
import net.jalrilia.fahrplan3.dao.ButtonDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen: its start, the drag and long-press gestures on its buttons, and its menu.
 */
@RunWith(AppTestRunner.class)
public class MainScreenTest extends AppTestSupport {

    /**
     * Buttons carry their index 0 to 11 as a string tag, so index 7 finds the view tagged "7". An
     * index with no such tag gives null.
     */
    static Button button(Fahrplan3 main, int index) {
        return layout(main).findViewWithTag(String.valueOf(index));
    }

    static View layout(Fahrplan3 main) {
        return main.findViewById(R.id.mainLayout);
    }

    /**
     * String.valueOf turns a missing title into the text "null", so a dialog without a title fails
     * the comparison instead of throwing.
     */
    static String title(Dialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    @Test
    public void firstStartShowsEmptyButtonsPermissionNoteAndHelp() {
        // Storage permission is denied before the activity is built, so startup shows the
        // permission note as the first dialog and the help hint as the second.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Fahrplan3 main = Robolectric.buildActivity(Fahrplan3.class).setup().visible().get();

        for (int i = 0; i < 12; i++) {
            assertEquals("", button(main, i).getText().toString());
            assertEquals(R.drawable.con_point_inactive_button, shadowOf(button(main, i).getBackground()).getCreatedFromResId());
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.joker_button).getVisibility());
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_permission_storage_title), title(dialogs.get(0)));
        AlertDialog help = (AlertDialog) dialogs.get(1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.hint), title(help));

        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click left queued, so the help page's intent is
        // in place before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent helpPage = shadowOf(main).getNextStartedActivity();
        assertEquals(AdWebView.class.getName(), helpPage.getComponent().getClassName());
        assertEquals("file:///android_asset/help.html", helpPage.getStringExtra("url"));

        // The store answers unpaid, so the start is tracked under a user id that is kept.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("panda_prefs", 0);
        // Confirming the help clears showHelp. The user id must be 36 hex digits and dashes, the
        // length of a standard UUID string.
        assertFalse(prefs.getBoolean("showHelp", true));
        String userId = prefs.getString("userId", null);
        assertTrue(userId.matches("[0-9a-f-]{36}"));
        // A second start must reuse the stored id rather than create a new one.
        Robolectric.buildActivity(Fahrplan3.class).setup();
        assertEquals(userId, prefs.getString("userId", null));
    }

    @Test
    public void firstStartLoadsTheBackup() {
        // Twelve records, "Knopf 0" to "Knopf 11", are written only to external storage before the
        // activity starts, so the buttons can only be filled from that backup.
        java.util.LinkedList<ButtonConfiguration> saved = new java.util.LinkedList<>();
        for (int i = 0; i < 12; i++) {
            saved.add(new ButtonConfiguration(i, "Knopf " + i, "Station " + i));
        }
        new ButtonDAO(RuntimeEnvironment.getApplication()).writeToExternalStorage(saved);

        Fahrplan3 main = Robolectric.buildActivity(Fahrplan3.class).setup().visible().get();

        assertEquals("Knopf 7", button(main, 7).getText().toString());
        assertEquals(R.drawable.con_point_button, shadowOf(button(main, 7).getBackground()).getCreatedFromResId());
        // The latest dialog must be the note that the backup was found and loaded.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.found_and_loaded_backup),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void withoutNetworkTheNoteShows() {
        // With a network present at start the note stays hidden. Clearing the active network
        // changes nothing until the connectivity broadcast is sent and the looper runs its
        // receivers.
        Fahrplan3 main = startMain();
        TextView note = main.findViewById(R.id.infoNote);
        assertEquals(View.GONE, note.getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals("Keine Internetverbindung", note.getText().toString());
    }

    @Test
    public void dragBetweenTwoButtonsSearchesWithDateTimeAndRule() {
        // Button 0 is Arbeit at Hamburg Hbf and button 1 is Heim at Berlin Hbf. Dragging from 1 to
        // 0 makes the dragged button the start, so the URL has S0G=Berlin+Hbf and Z0G=Hamburg+Hbf.
        Fahrplan3 main = startMain("Arbeit", "Hamburg Hbf", "Heim", "Berlin Hbf");
        drag(layout(main), button(main, 1), button(main, 0));
        SetTimeDialog setTime = startNext(main, SetTimeDialog.class);

        setTime.findViewById(R.id.dateButton).performClick();
        android.app.DatePickerDialog datePicker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so month 0 is January and the URL shows
        // 15.1.2027.
        datePicker.updateDate(2027, 0, 15);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // A tap on the hour strip opens the radial time picker.
        View hours = setTime.findViewById(R.id.hourPicker);
        hours.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                hours.getWidth(), hours.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // The tap lands half the strip's height left of its centre and vertically centred. For a
        // strip 300 by 60 pixels that is x = 120, y = 30.
        tapAt(hours, hours.getWidth() / 2f - hours.getHeight() / 2f, hours.getHeight() / 2f);
        // Pending fragment transactions are run first, so the picker can be found by its tag.
        setTime.getSupportFragmentManager().executePendingTransactions();
        android.support.v4.app.Fragment picker = setTime.getSupportFragmentManager().findFragmentByTag("timePickerDialog");
        ((com.doomonafireball.betterpickers.radialtimepicker.RadialPickerLayout) picker.getView()
                .findViewById(com.doomonafireball.betterpickers.R.id.time_picker)).setTime(8, 15);
        picker.getView().findViewById(com.doomonafireball.betterpickers.R.id.done_button).performClick();

        // Choosing arrival gives REQ0HafasSearchForw=0. The product list, tariff class 2 and
        // reduction 0 in the expected tail are what the search sends with no settings changed.
        setTime.findViewById(R.id.radio_arrival).performClick();
        setTime.onSetTimeClicked(null);

        String url = startNextUrl(setTime);
        assertTrue(url, url.startsWith("https://mobile.bahn.de/bin/mobil/query.exe/dox?"));
        assertTrue(url, url.contains("&REQ0JourneyStopsS0G=Berlin+Hbf&REQ0JourneyStopsZ0G=Hamburg+Hbf"
                + "&REQ0JourneyDate=15.1.2027&REQ0JourneyTime=8%3A15&"));
        assertTrue(url, url.endsWith("&REQ0JourneyProduct_prod_list=1%3A1111111111000000&REQ0Tariff_Class=2"
                + "&REQ0Tariff_TravellerReductionClass.1=0&REQ0HafasSearchForw=0"));
    }

    /**
     * Sends a down event and then an up event 50 ms later in event time, both at the same point,
     * straight to the view's touch dispatch.
     */
    private static void tapAt(View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }

    /**
     * Takes the next started intent off the queue, checks that it opens AdWebView and returns its
     * url extra. A second call returns the intent after that one.
     */
    static String startNextUrl(android.app.Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(AdWebView.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("url");
    }

    @Test
    public void dragRulesRefuseButtonsWithoutStationAndTheSameButton() {
        // Button 0 has a caption but no station and button 2 is blank. The three drags therefore
        // cover a start without a station, a target without a station and a blank target, and none
        // of them may start anything.
        Fahrplan3 main = startMain("Leer", "", "Heim", "Berlin Hbf");
        drag(layout(main), button(main, 0), button(main, 1));
        drag(layout(main), button(main, 1), button(main, 0));
        drag(layout(main), button(main, 1), button(main, 2));
        assertNull(shadowOf(main).getNextStartedActivity());
        // An empty button opens its set-up instead of starting a drag.
        tap(layout(main), button(main, 2));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(ButtonConfigurationDialog.class.getName(), edit.getComponent().getClassName());
        // The set-up screen is told which button to edit through the button_id extra, here 2.
        assertEquals(2, edit.getIntExtra("button_id", -1));
    }

    @Test
    public void dragToTheJokerAsksOnlyForTheStop() {
        Fahrplan3 main = startMain("Heim", "Berlin Hbf");
        // Dropping on the joker passes only the dragged button's station as start_station and
        // leaves stop_station out, so the joker screen asks for the stop.
        drag(layout(main), button(main, 0), main.findViewById(R.id.joker_button));
        Intent joker = shadowOf(main).getNextStartedActivity();
        assertEquals("Berlin Hbf", joker.getStringExtra("start_station"));
        assertFalse(joker.hasExtra("stop_station"));
        // The joker screen is built from the captured intent. A free-text stop then leads to
        // SetTimeDialog with both stations.
        JokerScreen screen = Robolectric.buildActivity(JokerScreen.class, joker).setup().visible().get();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.joker_choose_stop_station), screen.getTitle().toString());

        ((TextView) screen.findViewById(R.id.joker_free_input)).setText("Potsdam Hbf");
        screen.onFreeInputOkClicked(null);
        Intent setTime = shadowOf(screen).getNextStartedActivity();
        assertEquals(SetTimeDialog.class.getName(), setTime.getComponent().getClassName());
        assertEquals("Berlin Hbf", setTime.getStringExtra("start_station"));
        assertEquals("Potsdam Hbf", setTime.getStringExtra("stop_station"));
    }

    @Test
    public void longPressOffersBoardsEditAndDelete() {
        Fahrplan3 main = startMain("Heim", "Berlin Hbf", "Arbeit", "Köln Hbf");
        // The long-press list is checked by position. Item 1 opens the departure board for the
        // pressed station, item 2 opens the edit screen filled with its caption and station, and
        // item 3 deletes it.
        longPress(layout(main), button(main, 0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        String board = startNextUrl(main);
        assertTrue(board, board.startsWith("https://mobile.bahn.de/bin/mobil/bhftafel.exe/dox?"));
        assertTrue(board, board.contains("&input=Berlin+Hbf&") && board.endsWith("&boardType=Abfahrt&ao=yes"));

        longPress(layout(main), button(main, 1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ButtonConfigurationDialog edit = startNext(main, ButtonConfigurationDialog.class);
        assertEquals("Arbeit", ((TextView) edit.findViewById(R.id.caption)).getText().toString());
        assertEquals("Köln Hbf", ((TextView) edit.findViewById(R.id.station)).getText().toString());

        longPress(layout(main), button(main, 1));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // Deleting clears both the screen and the stored record: the caption goes blank, the
        // background turns inactive and the stored station becomes empty.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.station_was_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("", button(main, 1).getText().toString());
        assertEquals(R.drawable.con_point_inactive_button, shadowOf(button(main, 1).getBackground()).getCreatedFromResId());
        ButtonConfiguration deleted = new ButtonDAO(RuntimeEnvironment.getApplication()).readButtonConfigurations().get(1);
        assertEquals("", deleted.STATION);
    }

    @Test
    public void switchModeSwapsTwoButtonsUntilBack() {
        Fahrplan3 main = startMain("Heim", "Berlin Hbf", "Arbeit", "Köln Hbf");
        // The menu is inflated into a RoboMenu only to check that the switch item is visible. The
        // click itself goes through the activity's shadow.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_item_switch_mode).isVisible());

        shadowOf(main).clickMenuItem(R.id.menu_item_switch_mode);
        // Switch mode shows its note and hides the joker. A drag between two buttons then swaps
        // their stored records instead of starting a search.
        assertEquals(View.VISIBLE, main.findViewById(R.id.switchModeNote).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.joker_button).getVisibility());
        drag(layout(main), button(main, 0), button(main, 1));

        List<ButtonConfiguration> stored = new ButtonDAO(RuntimeEnvironment.getApplication()).readButtonConfigurations();
        assertEquals("Arbeit", stored.get(0).CAPTION);
        assertEquals("Köln Hbf", stored.get(0).STATION);
        assertEquals("Berlin Hbf", stored.get(1).STATION);
        assertNull(shadowOf(main).getNextStartedActivity());

        // Back leaves switch mode without finishing the activity, and after that the same drag
        // starts a search again.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.joker_button).getVisibility());
        drag(layout(main), button(main, 0), button(main, 1));
        assertEquals(SetTimeDialog.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuOpensCreditsWithTheVersion() {
        Fahrplan3 main = startMain();
        CreditsScreen credits = openFromMenu(main, R.id.menu_item_credits, CreditsScreen.class);
        assertEquals("v30-3.0", ((TextView) credits.findViewById(R.id.deviceInfo)).getText().toString());
    }

    /**
     * Opens a screen through the main menu. The item must be visible in a freshly inflated menu;
     * it is then clicked, and startNext returns the next started activity of the given class.
     */
    static <T extends android.app.Activity> T openFromMenu(Fahrplan3 main, int item, Class<T> screen) {
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(item).isVisible());
        shadowOf(main).clickMenuItem(item);
        return startNext(main, screen);
    }
}
