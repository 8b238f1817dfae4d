/*
 * Lets the user pick a date and time for a journey between the two stations passed in the intent,
 * then builds a timetable query URL with DBUrlBuilder and opens it in AdWebView. The chosen moment
 * lives in mCalendar; hour and minute pickers write to it on user selection, while the radial time
 * dialog and the date dialog write to it and then call updateButtonLabels to sync all widgets.
 * While the screen is resumed a Timer moves the pickers' reference marks to the current time at
 * each full minute. mCalendar is saved in the instance state and restored in onCreate.
 */
package net.jalrilia.fahrplan3.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioGroup;

import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;

import de.selmerix.bahnlib.impl.dbahn.DBUrlBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.jalrilia.fahrplan3.R;
import net.jalrilia.fahrplan3.widget.HorizontalNumberPicker;

public class SetTimeDialog extends BasicActivity {

    /**
     * 24 h × 60 min × 60 s × 1000 ms.
     */
    private static final long MILLIS_OF_A_DAY = 86400000L;

    private HorizontalNumberPicker mHourPicker;
    private HorizontalNumberPicker mMinutePicker;
    private Button mDateButton;

    private String startStation;
    private String stopStation;
    private Timer mTimer;
    private Calendar mCalendar;
    private AudioManager mAudioManager;
    private Vibrator mVibrator;
    /**
     * Read from preferences on each resume, so a changed setting applies once the screen is shown
     * again.
     */
    private boolean mIsHapticEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.time_and_date_picker_dialog);
        setTitle(R.string.choose_time_and_date_text);

        mCalendar = Calendar.getInstance();
        // A saved "time" from onSaveInstanceState replaces the current time the calendar starts
        // with.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("time")) {
                mCalendar.setTimeInMillis(savedInstanceState.getLong("time"));
            }
        }

        mHourPicker = findViewById(R.id.hourPicker);
        mMinutePicker = findViewById(R.id.minutePicker);

        mHourPicker.setNumberRange(0, 24, 1);
        mHourPicker.addLeadingZeroes(2);

        // The minute picker moves in steps of 5, and its elements are indexed by minute / 5.
        mMinutePicker.setNumberRange(0, 12, 5);
        mMinutePicker.addLeadingZeroes(2);
        mMinutePicker.setPickPositionShift(1);

        mHourPicker.setSelectedElement(mCalendar.get(Calendar.HOUR_OF_DAY));
        // Element indices, e.g. 14:37 selects hour element 14 and minute element 7 (37 / 5).
        mMinutePicker.setSelectedElement(mCalendar.get(Calendar.MINUTE) / 5);

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Set the time when the value of the related picker changes
        mHourPicker.setOnItemSelectedListener(new HorizontalNumberPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String selected, boolean userSelect) {
                // Only selections made by the user change mCalendar; the vibration of 3 ms also
                // needs the haptic setting and a ringer that is not silent.
                if (userSelect) {
                    mCalendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(selected));
                }
                if (mIsHapticEnabled && userSelect && mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                    mVibrator.vibrate(3);
                }
            }

            // Tapping the selected hour opens the radial time dialog.
            @Override
            public void onSelectedTap() {
                openTimeDialog(false);
            }
        });

        mMinutePicker.setOnItemSelectedListener(new HorizontalNumberPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String selected, boolean userSelect) {
                if (userSelect) {
                    mCalendar.set(Calendar.MINUTE, Integer.valueOf(selected));
                }
                if (mIsHapticEnabled && userSelect && mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                    mVibrator.vibrate(3);
                }
            }

            @Override
            public void onSelectedTap() {
                openTimeDialog(true);
            }
        });

        // The launching intent must carry extras; JokerScreen supplies both stations.
        startStation = getIntent().getExtras().getString("start_station");
        stopStation = getIntent().getExtras().getString("stop_station");

        mDateButton = findViewById(R.id.dateButton);

        // First sync of the date button and pickers with mCalendar.
        updateButtonLabels();
    }

   @Override
    public void afterFirstOnCreate() {
        super.afterFirstOnCreate();
    }

    public void openTimeDialog(boolean minutesFirst) {
        // The dialog opens on the calendar's hour and minute in 24-hour mode; on set, both fields
        // are written and updateButtonLabels moves the pickers, e.g. 09:43 selects minute element
        // 8.
        RadialTimePickerDialog timePicker = RadialTimePickerDialog.newInstance(new RadialTimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialTimePickerDialog dialog, int hour, int minute) {
                mCalendar.set(Calendar.HOUR_OF_DAY, hour);
                mCalendar.set(Calendar.MINUTE, minute);
                updateButtonLabels();
            }
        }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true);
        timePicker.show(getSupportFragmentManager(), "timePickerDialog");
    }

    public void openDateDialog(View v) {
        // Pre-filled with the calendar's date; the month is zero-based as in Calendar, and the
        // time of day is kept.
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mCalendar.set(Calendar.YEAR, year);
                mCalendar.set(Calendar.MONTH, monthOfYear);
                mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateButtonLabels();
            }
        }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Pushes mCalendar into every visible widget; called after each dialog change and once from
     * onCreate.
     */
    private void updateButtonLabels() {
        mDateButton.setText(getFormattedDate());
        mHourPicker.setSelectedElement(mCalendar.get(Calendar.HOUR_OF_DAY));
        mMinutePicker.setSelectedElement(mCalendar.get(Calendar.MINUTE) / 5);
    }

    /**
     * Counts whole days from today's local midnight; e.g. tomorrow at 08:00 is 32 h = 115200000 ms
     * ahead, giving 1, and yesterday at 10:00 is 50400000 ms behind, giving 0 - 1 = -1.
     */
    private int getDeltaInDays(Calendar otherDay) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);

        long startDate = otherDay.getTimeInMillis();
        long referenceDate = calendar.getTimeInMillis();

        long deltaMillis = startDate - referenceDate;
        if (deltaMillis >= 0) {
            return (int) (deltaMillis / MILLIS_OF_A_DAY);
        }
        else {
            // Subtract 1 so that negative deltas count as the previous day.
            // E.g. it lets the result of -130552627L millis be -2 instead of -1.
            return (int) (deltaMillis / MILLIS_OF_A_DAY) - 1;
        }
    }

    /**
     * The formats use the default locale; only today gets the full weekday name.
     */
    SimpleDateFormat mFullDayFormat = new SimpleDateFormat("EEEE");
    SimpleDateFormat mSimpleFormat = new SimpleDateFormat("EE dd. MMM");
    SimpleDateFormat mDateFormat = new SimpleDateFormat("EE dd. MMMM yy");
    String getFormattedDate() {
        String result;
        // Days from -2 to 2 get a relative prefix, e.g. a delta of 1 gives "Morgen, " plus short
        // weekday, day and short month; any other date gets the full format with a two-digit year.
        switch (getDeltaInDays(mCalendar)) {
            case 0:
                result = "Heute, " + mFullDayFormat.format(mCalendar.getTime());
                break;
            case 1:
                result = "Morgen, " + mSimpleFormat.format(mCalendar.getTime());
                break;
            case 2:
                result = "Übermorgen, " + mSimpleFormat.format(mCalendar.getTime());
                break;
            case -1:
                result = "Gestern, " + mSimpleFormat.format(mCalendar.getTime());
                break;
            case -2:
                result = "Vorgestern, " + mSimpleFormat.format(mCalendar.getTime());
                break;
            default:
                result = mDateFormat.format(mCalendar.getTime());
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        // The timer exists only between onResume and onPause; cancelling it stops the minute ticks
        // while the screen is hidden.
        mTimer.cancel();
        mTimer = null;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The reference is updated at once, and the timer keeps it current from then on.
        super.onResume();
        updateReferenceTime();
        // Reference time updater, first tick is the remaining milliseconds to the next full minute
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the picker update is posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateReferenceTime();
                    }
                });
            }
        }, 60000L - (System.currentTimeMillis() % 60000L), 60000L);

        SharedPreferences preferences = getSharedPreferences(getString(R.string.panda_prefs), MODE_PRIVATE);
        mIsHapticEnabled = preferences.getBoolean(getString(R.string.KEY_TIME_PICKER_HAPTIC), false);
    }

    private void updateReferenceTime() {
        Calendar now = Calendar.getInstance();
        // Set the current time as reference
        mHourPicker.setReferenceElement(now.get(Calendar.HOUR_OF_DAY));
        // The reference marks the current time; like the selection it is indexed by minute / 5.
        mMinutePicker.setReferenceElement(now.get(Calendar.MINUTE) / 5);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore the chosen date and time.
        outState.putLong("time", mCalendar.getTimeInMillis());
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onSetTimeClicked(View button) {
        DBUrlBuilder dbUrlBuilder = new DBUrlBuilder();
        SharedPreferences preferences = getSharedPreferences(getString(R.string.panda_prefs), MODE_PRIVATE);
        // Product, tariff and reduction come from preferences, falling back to all products, 2nd
        // class and no reduction.
        String productClass = preferences.getString(getString(R.string.KEY_JOURNEY_PRODUCT), DBUrlBuilder.JOURNEY_PRODUCT_ALL);
        String tariffClass = preferences.getString(getString(R.string.KEY_TARIFF_CLASS), DBUrlBuilder.TARIFF_CLASS_2);
        String reduction = preferences.getString(getString(R.string.KEY_REDUCTION_CLASS), DBUrlBuilder.REDUCTION_NONE);

        RadioGroup timeRule = findViewById(R.id.radio_group_time_rule);
        // Any selection other than arrival searches by departure.
        int dbRule = timeRule.getCheckedRadioButtonId() == R.id.radio_arrival
                ? DBUrlBuilder.TIME_RULE_ARRIVAL : DBUrlBuilder.TIME_RULE_DEPARTURE;
        // Builds the query from the intent's stations, the chosen moment and these settings, and
        // passes it to AdWebView under "url".
        String dbUrl = dbUrlBuilder.buildDbUrl(startStation, stopStation, mCalendar, productClass, tariffClass, reduction, dbRule);
        Intent intent = new Intent(this, AdWebView.class);
        intent.putExtra("url", dbUrl);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key starts the query like the button does; onSetTimeClicked does not use its
        // view, so null is passed.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            onSetTimeClicked(null);
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
