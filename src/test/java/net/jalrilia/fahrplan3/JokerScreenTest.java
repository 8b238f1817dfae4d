/*
 * Tests JokerScreen, opened by a long-press on the joker button. The cases are the nearby list fed
 * by the last known network location, the long-click menu leading to a departure board, start and
 * stop picked by two taps or two free-input entries, location listeners following pause and
 * resume, and the no-network dialog. Location is set through the shadow LocationManager, with GPS
 * kept off by setUpApp.
 */
package net.jalrilia.fahrplan3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import net.jalrilia.fahrplan3.activities.JokerScreen;
import net.jalrilia.fahrplan3.activities.SetTimeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * JokerScreen, reached by a long-press on the joker: nearby stations, free input, no network.
 */
@RunWith(AppTestRunner.class)
public class JokerScreenTest extends AppTestSupport {

    /** Puts the device near Dresden, as the network provider last saw it. */
    static void positionNearDresden() {
        // 51.05 N, 13.74 E, the position for which the search gives five stations with Dresden Hbf
        // first.
        Location position = new Location(LocationManager.NETWORK_PROVIDER);
        position.setLatitude(51.05);
        position.setLongitude(13.74);
        position.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled and holds the fix as its last known location. GPS stays
        // off from setUpApp.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, position);
    }

    static JokerScreen openJoker() {
        Fahrplan3 main = startMain();
        // startMain with no arguments stores no buttons, so the joker is the only thing pressed
        // here.
        longPress(main.findViewById(R.id.mainLayout), main.findViewById(R.id.joker_button));
        return startNext(main, JokerScreen.class);
    }

    /** A row of the list as the screen's own adapter makes it. */
    static View row(JokerScreen joker, int position) {
        ListView list = joker.findViewById(R.id.near_stations);
        // getView with a null convertView builds a fresh row, as the list itself would.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void nearbyStationsAreListedNearestFirstAndPassedOn() throws Exception {
        positionNearDresden();
        JokerScreen joker = openJoker();
        ListAdapter stations = ((ListView) joker.findViewById(R.id.near_stations)).getAdapter();
        // Waits for all five rows before reading any of them.
        waitFor(() -> stations.getCount() == 5);

        assertEquals("Dresden Hbf", ((android.widget.Button) row(joker, 0)).getText().toString());
        assertEquals("Leipzig Hbf", ((android.widget.Button) row(joker, 1)).getText().toString());
        // The searching indicator is hidden once the results are listed.
        assertEquals(View.GONE, joker.findViewById(R.id.joker_searching_near_stations).getVisibility());

        row(joker, 1).performLongClick();
        // Item 1 of the long-click menu leads to the departure board for that station. Its URL
        // holds the station name, with + for the space, and boardType=Abfahrt.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        String board = MainScreenTest.startNextUrl(joker);
        assertTrue(board, board.contains("&input=Leipzig+Hbf&") && board.contains("&boardType=Abfahrt&"));

        row(joker, 0).performClick();
        // The first tap stores the start, and the title switches to asking for the stop.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.joker_choose_stop_station), joker.getTitle().toString());
        // The second tap picks the stop and opens SetTimeDialog with both stations as extras.
        row(joker, 1).performClick();
        Intent setTime = startNext(joker, SetTimeDialog.class).getIntent();
        assertEquals("Dresden Hbf", setTime.getStringExtra("start_station"));
        assertEquals("Leipzig Hbf", setTime.getStringExtra("stop_station"));
    }

    @Test
    public void freeInputTakesStartThenStopFromSuggestions() throws Exception {
        JokerScreen joker = openJoker();
        AutoCompleteTextView input = joker.findViewById(R.id.joker_free_input);
        input.setText("Köln Hbf");
        // Done on the keyboard takes the typed text as the start, confirms it in a dialog and
        // empties the field for the stop.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.joker_alert_title_start_stored), MainScreenTest.title(ShadowDialog.getLatestDialog()));
        assertEquals("", input.getText().toString());

        input.setText("münch");
        waitFor(() -> input.getAdapter().getCount() == 1);
        // The row is built by the adapter and passed straight to the click listener, as a tap on
        // the drop-down row would pass it.
        View suggestion = input.getAdapter().getView(0, null, new ListView(joker));
        input.getOnItemClickListener().onItemClick(null, suggestion, 0, 0);

        // Choosing a suggestion as the stop goes straight on to SetTimeDialog.
        Intent setTime = startNext(joker, SetTimeDialog.class).getIntent();
        assertEquals("Köln Hbf", setTime.getStringExtra("start_station"));
        assertEquals("München Hbf", setTime.getStringExtra("stop_station"));
    }

    /**
     * A device keeps GpsStatus for apps that target SDK 28, but Robolectric's API 35 refuses it, also
     * when onPause removes the listener that, with GPS off here, was never added.
     */
    @Implements(LocationManager.class)
    public static class ShadowLocationManagerForSdk28 extends ShadowLocationManager {
        /**
         * Does nothing, so a pause no longer reaches the call that Robolectric refuses.
         */
        @Implementation
        @Override
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }
    }

    @Test
    @Config(shadows = ShadowLocationManagerForSdk28.class)
    public void locationUpdatesStopOnPauseAndStartAgainOnResume() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Fahrplan3 main = startMain();
        longPress(main.findViewById(R.id.mainLayout), main.findViewById(R.id.joker_button));
        // Built with setup() alone, since only the lifecycle is needed here.
        ActivityController<JokerScreen> joker = Robolectric.buildActivity(JokerScreen.class, shadowOf(main).getNextStartedActivity()).setup();
        joker.pause();
        // Pausing removes every location listener.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // Left before a fix, the search starts again on return.
        joker.resume();
        List<LocationListener> listeners = shadowOf(locations).getLocationUpdateListeners();
        // On resume exactly one listener is registered again, since GPS is off and only the
        // network provider is enabled.
        assertEquals(1, listeners.size());
        assertEquals(View.VISIBLE, joker.get().findViewById(R.id.joker_searching_near_stations).getVisibility());

        // A provider that is not available lets its listener go, and the next pause finds none.
        listeners.get(0).onStatusChanged(LocationManager.NETWORK_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
        joker.pause();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutNetworkTheDialogShowsOnce() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        JokerScreen joker = openJoker();
        // Delivering a permission result after the screen has started must not show the dialog a
        // second time.
        joker.onRequestPermissionsResult(1, new String[0], new int[0]);

        int shown = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs are counted by title, so other dialogs shown along the way do not count.
            shown += MainScreenTest.title(dialog).equals("Keine Internetverbindung!") ? 1 : 0;
        }
        assertEquals(1, shown);
    }
}
