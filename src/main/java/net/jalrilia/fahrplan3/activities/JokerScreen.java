/*
 * Lets the user choose a start and then a stop station, either by typing or by tapping a nearby
 * station found from the device location, and then opens SetTimeDialog with both; in result mode
 * it instead returns the tapped station to its caller. findNearStation queries stations at once
 * for the last known location and registers network and GPS listeners, and each listener's first
 * fix starts another query through mLocationFinder. FindLocationsCallback fills the list adapter
 * and hides the progress view. Pending listeners and search handles are kept in two sets so that
 * onPause can cancel them, and onResume restores the start/stop flags that came with the launching
 * intent.
 */
package net.jalrilia.fahrplan3.activities;

import android.app.Activity;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.javadocmd.simplelatlng.LatLng;

import de.selmerix.bahnlib.ILocation;
import de.selmerix.bahnlib.ILocationFinder;
import de.selmerix.bahnlib.async.CancelHandle;
import de.selmerix.bahnlib.async.IAsyncCallback;
import de.selmerix.bahnlib.impl.dbahn.DBLocationFinder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jalrilia.fahrplan3.R;
import net.jalrilia.fahrplan3.activities.listadapter.FilterableLocationListAdapter;
import net.jalrilia.fahrplan3.activities.listadapter.LocationListAdapter;
import net.jalrilia.fahrplan3.helper.ConnectivityUtil;
import net.jalrilia.fahrplan3.helper.DialogHelper;
import net.jalrilia.fahrplan3.helper.LocationUtil;
import net.jalrilia.fahrplan3.helper.LogHelper;
import net.jalrilia.fahrplan3.helper.PermissionHelper;
import net.jalrilia.fahrplan3.widget.LocationSuggestBoxController;

public class JokerScreen extends BasicActivity {

    private TextView mLocatingMsg;
    private View mSearchingProgressView;
    private TextView mInfoNote;
    private AutoCompleteTextView mFreeInput;
    private LinearLayout mFreeInputContainer;
    private LocationSuggestBoxController mLocationSuggestBoxController;

    /**
     * Limits the no-internet dialog to one showing per activity instance, however many queries
     * fail.
     */
    private boolean mNoInternetDialogAlreadyShown = false;
    /**
     * The mIs flags track choices made on this screen; the mWas flags hold only what the launching
     * intent supplied, so that onResume can roll back to it.
     */
    private boolean mIsStartSet = false;
    private boolean mWasStartSet = false;
    private boolean mIsStopSet = false;
    private boolean mWasStopSet = false;
    /**
     * In result mode a tapped station is returned to the caller instead of being stored as start
     * or stop.
     */
    private boolean mResultMode = false;
    private String mStartStation;
    private String mStopStation;
    private String mStartCaption;
    private String mStopCaption;

    private ConnectivityUtil mConnectivityUtil;
    /**
     * Listeners still registered with the location manager; onPause unregisters every one, and
     * each removes itself after its first fix or when its provider goes away.
     */
    private Set<LocationUpdateListener> mLocationUpdateListeners;
    /**
     * Handles of every station query started; they are only removed when onPause cancels them all.
     */
    private Set<CancelHandle> mFindStationsCancelHandles;
    /**
     * Set by onPause when it stopped a search that had found no station yet, so that onResume
     * starts it again.
     */
    private boolean mResumeSearch = false;
    private ListView mNearStationsListView;
    private ILocationFinder mLocationFinder;
    private LocationManager mLocationManager;
    private GpsStatusListener mGpsStatusListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LogHelper.log("onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.joker_view);
        setTitle("Panda Joker");

        mNearStationsListView = findViewById(R.id.near_stations);
        // Each location is shown as a Button holding its label; a recycled row is reused as is and
        // only gets its text replaced.
        mNearStationsListView.setAdapter(new LocationListAdapter(this) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Button view;
                if (convertView != null) {
                    view = (Button) convertView;
                } else {
                    LayoutInflater inflater = JokerScreen.this.getLayoutInflater();
                    view = (Button) inflater.inflate(R.layout.near_stations_list_item, parent, false);
                    // Clears the button's text transformation so the label shows as set; recycled
                    // rows already had this done when inflated.
                    view.setTransformationMethod(null);
                }
                view.setText(getLocations().get(position).getLabel());
                return view;
            }
        });
        mSearchingProgressView = findViewById(R.id.joker_searching_near_stations);

        mFreeInput = findViewById(R.id.joker_free_input);
        mFreeInputContainer = findViewById(R.id.joker_free_input_container);

        mLocatingMsg = findViewById(R.id.joker_locating_msg);
        mInfoNote = findViewById(R.id.infoNote);
        mLocationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        mLocationFinder = new DBLocationFinder();
        mConnectivityUtil = new ConnectivityUtil();

        mLocationSuggestBoxController = new LocationSuggestBoxController();
        // Tapping a suggestion puts its text into the field and chooses it at once, as if OK had
        // been pressed.
        mFreeInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is detached while the text is set so that no new filtering is triggered
                FilterableLocationListAdapter adapter = (FilterableLocationListAdapter) mFreeInput.getAdapter();
                mFreeInput.setAdapter(null);
                mFreeInput.setText(((TextView) view).getText());
                mFreeInput.setAdapter(adapter);
                onFreeInputOkClicked(mFreeInput);
            }
        });
        mFreeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed; returning false for other actions leaves them
                // to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onFreeInputOkClicked(mFreeInput);
                    handled = true;
                }
                return handled;
            }
        });
        mLocationUpdateListeners = new HashSet<>();
        mFindStationsCancelHandles = new HashSet<>();
        mGpsStatusListener = new GpsStatusListener();

        // When the helper returns false, the search is started later from
        // onRequestPermissionsResult once the permission is held.
        if (PermissionHelper.handleLocationPermission(this)) {
            findNearStation();
        }

        if (getIntent().getExtras() != null) {

            // Without extras the screen stays in its default mode and asks for the start station
            // first.
            mResultMode = getIntent().getExtras().getBoolean("resultMode", false);
            if (mResultMode) {

                // In result mode only list taps can pick a station, so the typed input is hidden.
                mFreeInputContainer.setVisibility(View.GONE);
                setTitle("Haltestelle wählen");

            } else {

                // A start station from the intent sets both flags, so the next choice fills the
                // stop and onResume keeps the start; the same holds for a stop station below.
                if (getIntent().getExtras().containsKey("start_station"))
                {
                    mStartStation = getIntent().getExtras().getString("start_station");
                    mStartCaption = getIntent().getExtras().getString("start_caption");
                    mIsStartSet = true;
                    mWasStartSet = true;
                }

                if (getIntent().getExtras().containsKey("stop_station"))
                {
                    mStopStation = getIntent().getExtras().getString("stop_station");
                    mStopCaption = getIntent().getExtras().getString("stop_caption");
                    mIsStopSet = true;
                    mWasStopSet = true;
                }

                if(!mIsStartSet)
                {
                    setTitle(R.string.joker_choose_start_station);
                }
                else
                {
                    setTitle(R.string.joker_choose_stop_station);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void afterFirstOnCreate() {
        super.afterFirstOnCreate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request code and grant results are ignored; the method checks the permission itself
        // and searches only if it is now held.
        if (PermissionHelper.hasPermissionForLocation(this))
            findNearStation();
    }

    @Override
    protected void onResume() {

        // Rolls back choices made before leaving, e.g. launched without extras, the user picks A
        // and then B, SetTimeDialog opens, and after coming back the next pick is a start again.
        if(!mResultMode) {
            mIsStartSet = mWasStartSet;
            mIsStopSet = mWasStopSet;

            if (!mIsStartSet) {
                setTitle(R.string.joker_choose_start_station);
            } else {
                setTitle(R.string.joker_choose_stop_station);
            }
        }

        // The suggestion controller is attached here and detached in onPause, so it only works
        // while the screen is in the foreground.
        mLocationSuggestBoxController.attach(JokerScreen.this, mFreeInput);
        // Restarts the search that onPause interrupted before any station arrived.
        if (mResumeSearch) {
            findNearStation();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must be evaluated before the sets are cleared below; afterwards both would be empty and
        // the flag would always be false.
        mResumeSearch = mSearchingProgressView.getVisibility() == View.VISIBLE
                && !(mLocationUpdateListeners.isEmpty() && mFindStationsCancelHandles.isEmpty());
        // Stops every pending fix and cancels every station query, so that no callback reaches
        // this screen while it is paused.
        for (LocationUpdateListener l: mLocationUpdateListeners) {
            mLocationManager.removeUpdates(l);
        }
        mLocationUpdateListeners.clear();
        for (CancelHandle handle: mFindStationsCancelHandles) {
            handle.cancel(true);
        }
        mFindStationsCancelHandles.clear();
        // The GPS status listener is registered again by findNearStation when the search resumes.
        mLocationManager.removeGpsStatusListener(mGpsStatusListener);
        mLocationSuggestBoxController.detach();
    }

    /**
     * The tapped view is a list row Button from the adapter above, and its text is the station
     * label.
     */
    public void onItemClicked(View view) {
        String station = ((Button)view).getText().toString();
        if (mResultMode) {
            // Reuses the launching intent as the result, with the label under "station".
            Intent result = getIntent();
            result.putExtra("station", station);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
        else {
            onStationChosen(station);
        }
    }

    public void onFreeInputOkClicked(View view) {
        String freeInput = mFreeInput.getText().toString();
        onStationChosen(freeInput);
    }

    /**
     * Later calls do nothing once the dialog has been shown on this screen.
     */
    public void showNoInternetDialog() {
        if (!mNoInternetDialogAlreadyShown) {
            DialogHelper.showNoInternetDialog(this);
            mNoInternetDialogAlreadyShown = true;
        }
    }

    /**
     * The first choice fills the start and the next one the stop; a caption set here equals the
     * station text, while captions from the intent may differ.
     */
    private void onStationChosen(String station) {

        if(!mIsStartSet)
        {
            mStartStation = station;
            mStartCaption = station;
            mIsStartSet = true;
        }
        else
        {
            mStopStation = station;
            mStopCaption = station;
            mIsStopSet = true;
        }

        // Once a stop is set, the journey is passed on; e.g. if the intent carried only a stop,
        // the first choice sets the start and opens SetTimeDialog at once.
        if(mIsStopSet)
        {
            Intent dbIntent = new Intent(this, SetTimeDialog.class);

            dbIntent.putExtra("start_station", mStartStation);
            dbIntent.putExtra("start_caption", mStartCaption);
            dbIntent.putExtra("stop_station", mStopStation);
            dbIntent.putExtra("stop_caption", mStopCaption);

            startActivity(dbIntent);
        }
        else
        {
            // Only the start is known yet: the field is cleared for the stop entry and the user is
            // told that the start was stored.
            mFreeInput.setText("");
            setTitle(R.string.joker_choose_stop_station);
            DialogHelper.showInfoDialog(this, R.string.joker_alert_title_start_stored, R.string.joker_alert_msg_start_stored);
        }
    }

    /**
     * Searches for stations around the user in up to three ways: a query on the last known
     * location right away, then one single network fix and GPS fixes, each of which starts its own
     * query when it arrives.
     */
    private void findNearStation() {

        // Without connectivity no query can run, so the spinner is hidden and the no-internet
        // dialog shown instead.
        if (mConnectivityUtil.hasConnectivity(this)) {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            mLocatingMsg.setText("Sehe mich mal um ...");
            boolean couldLocate = false;
            if (lm != null) {
                // Only enabled providers are returned, so an empty list means every location
                // source is switched off.
                List<String> providers = lm.getProviders(true);
                if (!providers.isEmpty()) {
                    boolean onlyLastKnownLocation = false;
                    // try to find a location asap using a previous one
                    Location lastKnownLocation = LocationUtil.getLastKnownLocation(providers, lm);
                    if (lastKnownLocation != null) {
                        // The handle is kept so that onPause can cancel the query; the adapter
                        // also gets the coordinates to go with the results.
                        mFindStationsCancelHandles.add(mLocationFinder.suggestLocations(lastKnownLocation, new FindLocationsCallback()));
                        ((LocationListAdapter) mNearStationsListView.getAdapter()).setLatestCoordinates(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()));
                        couldLocate = true;
                        onlyLastKnownLocation = true;
                    }
                    // enhance precision using the network provider
                    if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                        LocationUpdateListener locationListener = new LocationUpdateListener();
                        mLocationUpdateListeners.add(locationListener);
                        // Network gives one fix and then ends, and its presence means the search
                        // does not rely on the last known location alone.
                        lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
                        onlyLastKnownLocation = false;
                        couldLocate = true;
                    }
                    // enhance precision using the GPS provider
                    if (providers.contains(LocationManager.GPS_PROVIDER)) {
                        LocationUpdateListener locationListener = new LocationUpdateListener();
                        mLocationUpdateListeners.add(locationListener);
                        mLocationManager.addGpsStatusListener(mGpsStatusListener);
                        // A minimum time of 1 ms and distance 0 ask for every fix the provider
                        // has; the listener unregisters itself after the first one.
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 0, locationListener);
                        // The note stays visible until a GPS fix arrives or the GPS status reports
                        // that it stopped.
                        mInfoNote.setVisibility(View.VISIBLE);
                        couldLocate = true;
                    }
                    else {
                        // Warns only when neither network nor GPS is available but a last known
                        // location was used.
                        if (onlyLastKnownLocation)
                            DialogHelper.showInfoDialog(this, "Ortungsdienste deaktiviert?", "Ich konnte nur deinen letzten bekannten Standort verwenden.");
                    }
                }
            }
            // Reached with nothing started, e.g. no enabled provider, or only other providers and
            // no last known location; the spinner would otherwise run forever.
            if (!couldLocate) {
                mSearchingProgressView.setVisibility(View.GONE);
                DialogHelper.showInfoDialog(this, R.string.joker_alert_title_where_am_i, R.string.joker_alert_msg_locating_failed);
            }
        }
        else {
            mSearchingProgressView.setVisibility(View.GONE);
            showNoInternetDialog();
        }
    }

    class GpsStatusListener implements GpsStatus.Listener {
        @Override
        public void onGpsStatusChanged(int event) {
            // When GPS stops, the note is hidden and this listener unregisters itself;
            // findNearStation adds it again on the next search.
            if (GpsStatus.GPS_EVENT_STOPPED == event) {
                mInfoNote.setVisibility(View.GONE);
                mLocationManager.removeGpsStatusListener(this);
            }
        }
    }

    /**
     * Each instance handles one fix. After the first non-null location, or when its provider is
     * no longer available, it stops its own updates and leaves the tracked set.
     */
    class LocationUpdateListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // A null location is ignored and the listener stays registered for the next fix.
            if (location != null) {
                ((LocationListAdapter)mNearStationsListView.getAdapter()).setLatestCoordinates(new LatLng(location.getLatitude(), location.getLongitude()));
                // Each fix starts its own query, all feeding the same list; the handle goes into
                // the set so that onPause can cancel it.
                mFindStationsCancelHandles.add(mLocationFinder.suggestLocations(location, new FindLocationsCallback()));
                mLocationManager.removeUpdates(this);
                mLocationUpdateListeners.remove(this);
                // Only a GPS fix ends the GPS note, since a network fix may arrive while GPS is
                // still searching.
                if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                    mInfoNote.setVisibility(View.GONE);
                    mLocationManager.removeGpsStatusListener(mGpsStatusListener);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            LogHelper.log("onStatusChanged");
            // Any status other than AVAILABLE, whether out of service or temporarily unavailable,
            // drops the listener for good.
            if (status != LocationProvider.AVAILABLE) {
                mLocationManager.removeUpdates(this);
                mLocationUpdateListeners.remove(this);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            LogHelper.log("onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            LogHelper.log("onProviderDisabled");
            // A provider switched off while waiting will deliver nothing, so the listener is
            // dropped.
            mLocationManager.removeUpdates(this);
            mLocationUpdateListeners.remove(this);
        }
    }

    /**
     * One instance per query, but every query writes into the same list adapter and the same
     * progress view.
     */
    class FindLocationsCallback implements IAsyncCallback<List<ILocation>, ILocation> {
        @Override
        public void onPreStart() {
            Log.d("Test", "onPreStart");
            // Shown as the query starts, replacing the locating message set by findNearStation.
            mLocatingMsg.setText("Hole Bambus ...");
        }

        @Override
        public void onUpdate(ILocation item) {
            Log.d("Test", "onUpdate");
            ((LocationListAdapter)mNearStationsListView.getAdapter()).addLocation(item);
            // Hides the spinner as soon as the first station arrives, which also keeps onPause
            // from marking the search for a restart.
            mSearchingProgressView.setVisibility(View.GONE);
        }

        @Override
        public void onCancel() {
            Log.d("Test", "onCancel");
        }

        @Override
        public void onFinished(List<ILocation> result) {
            Log.d("Test", "onFinished");
            mSearchingProgressView.setVisibility(View.GONE);
        }

        @Override
        public void onError(Exception e) {
            Log.d("Test", "onError");
            mSearchingProgressView.setVisibility(View.GONE);
            // The dialog appears at most once per screen, even if several queries fail.
            showNoInternetDialog();
        }
    }
}
