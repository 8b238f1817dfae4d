/*
 * Walks through the setup of button 4. A tap on the empty button opens ButtonConfigurationDialog.
 * The station is first typed with suggestions and then replaced by a pick from JokerScreen, which
 * comes back as an activity result. The save is then checked on the main screen, in ButtonDAO and
 * in the external backup.
 */
package net.jalrilia.fahrplan3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;


import net.jalrilia.fahrplan3.activities.ButtonConfigurationDialog;
import net.jalrilia.fahrplan3.activities.JokerScreen;
import net.jalrilia.fahrplan3.dao.ButtonConfiguration;
import net.jalrilia.fahrplan3.dao.ButtonDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Setting up an empty station button from the main screen.
 */
@RunWith(AppTestRunner.class)
public class ButtonConfigurationTest extends AppTestSupport {

    @Test
    public void emptyButtonIsSetUpWithTypedOrNearbyStationAndSaved() throws Exception {
        // The position is set before anything opens, so JokerScreen finds nearby stations straight
        // away.
        JokerScreenTest.positionNearDresden();
        ActivityController<Fahrplan3> main = mainController();
        // mainController() with no arguments stores no buttons, so button 4 is empty.
        tap(main.get().findViewById(R.id.mainLayout), MainScreenTest.button(main.get(), 4));
        ButtonConfigurationDialog setUp = startNext(main.get(), ButtonConfigurationDialog.class);
        ((EditText) setUp.findViewById(R.id.caption)).setText("Uni");

        AutoCompleteTextView station = setUp.findViewById(R.id.station);
        station.setText("südkr");
        // Waits until the adapter holds the one match before the drop-down is opened.
        waitFor(() -> station.getAdapter().getCount() == 1);
        station.showDropDown();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        station.setListSelection(0);
        // performCompletion copies the selected row into the field.
        station.performCompletion();
        assertEquals("Berlin Südkreuz", station.getText().toString());

        setUp.findViewById(R.id.nearby_button).performClick();
        JokerScreen nearby = startNext(setUp, JokerScreen.class);
        ListView list = nearby.findViewById(R.id.near_stations);
        waitFor(() -> list.getAdapter().getCount() == 5);
        list.getAdapter().getView(0, null, list).performClick();
        assertTrue(nearby.isFinishing());
        // The result intent is handed to the dialog by hand, which delivers the pick to its
        // onActivityResult.
        shadowOf(setUp).receiveResult(nearby.getIntent(),
                Activity.RESULT_OK, shadowOf(nearby).getResultIntent());
        assertEquals("Dresden Hbf", station.getText().toString());

        setUp.findViewById(R.id.save_button).performClick();
        assertTrue(setUp.isFinishing());
        // The new caption shows only after the main screen goes through pause and resume.
        main.pause().resume();
        assertEquals("Uni", MainScreenTest.button(main.get(), 4).getText().toString());
        ButtonConfiguration stored = new ButtonDAO(RuntimeEnvironment.getApplication()).readButtonConfigurations().get(4);
        assertEquals("Dresden Hbf", stored.STATION);
        // The backup on external storage holds the same caption and station as the stored list.
        ButtonConfiguration backup = new ButtonDAO(RuntimeEnvironment.getApplication()).readFromExternalStorage().get(4);
        assertEquals("Uni", backup.CAPTION);
        assertEquals("Dresden Hbf", backup.STATION);
    }
}
