/*
 * Edits one stored button. onCreate loads its caption and station from ButtonDAO. The station
 * field gets suggestions through LocationSuggestBoxController only between onResume and onPause. A
 * station picked from JokerScreen comes back through onActivityResult into the same field. Save
 * writes a new ButtonConfiguration under the same id and closes the screen, while cancel closes it
 * without writing.
 */
package net.jalrilia.fahrplan3.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import net.jalrilia.fahrplan3.R;
import net.jalrilia.fahrplan3.dao.ButtonConfiguration;
import net.jalrilia.fahrplan3.dao.ButtonDAO;
import net.jalrilia.fahrplan3.widget.LocationAutoCompleteTextView;
import net.jalrilia.fahrplan3.widget.LocationSuggestBoxController;

/**
 * Edits the caption and station of the button given by the int extra "button_id". The station is
 * typed with suggestions or picked from nearby stations in JokerScreen.
 */
public class ButtonConfigurationDialog extends BasicActivity {

    /**
     * Request code that onActivityResult checks, so that only the JokerScreen pick can change the
     * station field.
     */
    private static final int PICK_STATION_REQUEST = 1;

    private int mButtonId;
    private ButtonDAO mDao;
    private EditText mCaption;
    private LocationAutoCompleteTextView mStation;
    private ProgressBar mProgressBar;
    private LocationSuggestBoxController mLocationSuggestBoxController = new LocationSuggestBoxController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.button_configuration_dialog);

        mCaption = findViewById(R.id.caption);
        mStation = findViewById(R.id.station);
        mProgressBar = findViewById(R.id.station_progress);

        mDao = new ButtonDAO(this);
        // Without the extra the id falls back to 0, so the first stored button is the one edited.
        mButtonId = getIntent().getIntExtra("button_id", 0);
        // The id also serves as the index into the list ButtonDAO returns, so it must lie within
        // that list.
        ButtonConfiguration config = mDao.readButtonConfigurations().get(mButtonId);
        mCaption.setText(config.CAPTION);
        mStation.setText(config.STATION);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attached on every resume and detached on every pause, so suggestion lookups run only
        // while this screen is in front.
        mLocationSuggestBoxController.attach(this, mStation, mProgressBar);
    }

    @Override
    protected void onPause() {
        mLocationSuggestBoxController.detach();
        super.onPause();
    }

    public void onNearbyClicked(View view) {
        Intent intent = new Intent(this, JokerScreen.class);
        // With resultMode, JokerScreen finishes with the chosen station as its result, which
        // onActivityResult reads from the "station" extra.
        intent.putExtra("resultMode", true);
        startActivityForResult(intent, PICK_STATION_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the typed station as it was.
        if (requestCode == PICK_STATION_REQUEST && resultCode == Activity.RESULT_OK) {
            mStation.setText(data.getStringExtra("station"));
        }
    }

    public void onSaveClicked(View view) {
        // Both texts are saved exactly as typed, empty ones included, and the same id overwrites
        // this button's entry.
        mDao.updateButtonConfiguration(new ButtonConfiguration(mButtonId,
                mCaption.getText().toString(), mStation.getText().toString()));
        finish();
    }

    public void onCancelClicked(View view) {
        finish();
    }
}
