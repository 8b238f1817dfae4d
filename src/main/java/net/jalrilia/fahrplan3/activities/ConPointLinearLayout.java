/*
 * Implements a grid of twelve station buttons plus a joker button on which the user picks a start
 * and a destination to open a timetable query, a realtime board, an editor or a swap of two slots.
 * The overridden selection callbacks share the views first, hover and second, each disabled while
 * held, and reset() re-enables and clears all three and restores the title. A selection begins
 * with onFirstSelected, may pass through onHover, and ends with onSecondSelected or
 * onAbortSelection. Button configurations come from ButtonDAO, indexed by each button's integer
 * tag, and preference changes update the vibration length.
 */
package net.jalrilia.fahrplan3.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Vibrator;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import de.selmerix.bahnlib.impl.dbahn.DBUrlBuilder;

import java.util.List;

import net.jalrilia.fahrplan3.R;
import net.jalrilia.fahrplan3.dao.ButtonConfiguration;
import net.jalrilia.fahrplan3.dao.ButtonDAO;
import net.jalrilia.fahrplan3.helper.LogHelper;

public class ConPointLinearLayout extends AbstractConnectionPointLinearLayout
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Multiplier for the abort vibration: with the default strength "3" an abort vibrates for 6 ms
     * instead of 3 ms.
     */
    private static final int VIBRATION_HARD_FACTOR = 2;
    /**
     * Vibration length in milliseconds, parsed from a string preference and refreshed in
     * onSharedPreferenceChanged.
     */
    private int mVibrationStrength;

    private ButtonDAO mDao;
    private SharedPreferences mSettings;

    /**
     * When true, a completed two-button selection swaps the two slots' configurations instead of
     * opening a connection query.
     */
    private boolean mSwitchModeActive;
    private Vibrator mVibrator;
    private AudioManager mAudioManager;


    /**
     * Field initializers run after the superclass constructor, so getContext() is already
     * available here.
     */
    final Animation mFadeOutAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
    final Animation mFadeInAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);

    /**
     * Order must match the indices 0 to 3 handled in the onLongClick dialog listener.
     */
    final String[] longClickOptions = {
            getContext().getString(R.string.caption_long_click_option_ingoing),
            getContext().getString(R.string.caption_long_click_option_outgoing),
            getContext().getString(R.string.caption_long_click_option_edit),
            getContext().getString(R.string.caption_long_click_option_delete)};

    DBUrlBuilder dbUrlBuilder = new DBUrlBuilder();
    
    /**
     * Views of the current selection; each is disabled while held and reset() re-enables it and
     * sets it back to null.
     */
    View first;
    View second;
    View hover;

    int markerColors[];

    public ConPointLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public ConPointLinearLayout(Context context, AttributeSet attrib) {
        super(context, attrib);
        init(context);
    }

    private void init(Context context) {
        mDao = new ButtonDAO(context);
        mConnectionPoint =
                ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.panda_paw)).getBitmap();

        mSettings = context.getSharedPreferences(context.getString(R.string.panda_prefs), Context.MODE_PRIVATE);

        // In the layout editor the listener and system services are skipped, so mVibrator and
        // mAudioManager stay null there.
        if (!isInEditMode()) {
            mSettings.registerOnSharedPreferenceChangeListener(this);
            // The preference is stored as a string, so it is parsed to an int; a missing value
            // falls back to "3", meaning 3 ms.
            mVibrationStrength = Integer.parseInt(
                    mSettings.getString(getContext().getString(R.string.KEY_VIBRATION_STRENGTH), "3")
            );
            mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    @Override
    public void onAbortSelection() {
        vibrate(mVibrationStrength * VIBRATION_HARD_FACTOR);
        LogHelper.log("onAbortSelection");
        reset();
    }

    @Override
    public void onFirstSelected(View v) {
        vibrate(mVibrationStrength);
        LogHelper.log("onFirstSelected");
        first = v;
        if (first != null) {
            // Disabling the start button marks it as chosen until reset() enables it again.
            first.setEnabled(false);
            ((Activity) getContext())
                    .setTitle(getContext().getString(R.string.dynamic_title_bar_from)
                            + " " + ((Button)first).getText() + " "
                            + getContext().getString(R.string.dynamic_title_bar_to_which_station));
            
            // The joker has no stored configuration, so only real slots are checked for an empty
            // caption.
            if (first != this.findViewById(R.id.joker_button)) {
                int id = Integer.parseInt(first.getTag().toString());
                List<ButtonConfiguration> configs = mDao.readButtonConfigurations();
                // Tapping a slot without a caption outside switch mode opens its editor and ends
                // the selection at once.
                if (!mSwitchModeActive && configs.get(id).CAPTION.equals("")) {
                    invokeEditButton(first);
                    reset();
                }
            }
        }
    }

    @Override
    public void onHover(View v) {
        vibrate(mVibrationStrength);
        LogHelper.log("onHover");
        // The start button stays disabled even when the finger leaves it; only an intermediate
        // hover target is re-enabled.
        if (hover != null && hover != v) {
            if (hover != first) {
                // hover moved on to another station, re-enable the previous widget
                hover.setEnabled(true);
            }
        }

        hover = v;
        hover.setEnabled(false);

        // The title reads "from A to B ?" while hovering another button, and falls back to "from A
        // to which station" when hovering the start again.
        if (first != null && hover != first) {
            ((Activity) getContext()).setTitle(
                    getContext().getString(R.string.dynamic_title_bar_from)
                            + " " + ((Button) first).getText() + " "
                            + getContext().getString(R.string.dynamic_title_bar_to)
                            + " " + ((Button) hover).getText() + " ?");
        } else if (first != null){
            ((Activity) getContext()).setTitle(
                    getContext().getString(R.string.dynamic_title_bar_from)
                            + " " + ((Button) first).getText() + " "
                            + getContext().getString(R.string.dynamic_title_bar_to_which_station));
        }
    }

    /**
     * Empty here means the slot has no station, not that its caption is blank.
     */
    private boolean isEmptyButton(Button b) {
        ButtonConfiguration c = mDao.readButtonConfigurations()
                .get(Integer.parseInt((String) b.getTag()));
        return (c.STATION == null || c.STATION.length() == 0);
    }

    @Override
    public void onSecondSelected(View second) {
        vibrate(mVibrationStrength);
        LogHelper.log("onSecondSelected");
        this.second = second;

        List<ButtonConfiguration> configs = mDao.readButtonConfigurations();

        if (first != null && this.second != null) {
            ButtonConfiguration startConfig = null;
            ButtonConfiguration stopConfig = null;

            // A joker end leaves its config null, and later checks use null to recognise it.
            Button joker = findViewById(R.id.joker_button);

            if (first != joker) {
                startConfig = configs.get(Integer.parseInt((String) first.getTag()));
            }

            if (this.second != joker) {
                stopConfig = configs.get(Integer.parseInt((String) this.second.getTag()));
            }

            // Swapping needs two real and distinct slots, and at least one of them must hold a
            // station; moving a station into an empty slot is allowed.
            if (mSwitchModeActive) {
                if (startConfig == null || stopConfig == null) {
                    Snackbar.make(this, "Das kann ich nicht tauschen! :(", Snackbar.LENGTH_LONG).show();
                } else {
                    if (startConfig.ID == stopConfig.ID) {
                        Snackbar.make(this, "Zum Tauschen geh\u00f6ren immer Zwei! :)", Snackbar.LENGTH_LONG).show();
                    } else {
                        if (startConfig.STATION.equals("") && stopConfig.STATION.equals("")) {

                            Snackbar.make(this, "Du doofer Panda :)\nDas ergibt doch gar keinen Sinn!", Snackbar.LENGTH_LONG).show();
                        } else {
                            switchButtons(startConfig, stopConfig, first, this.second);
                        }
                    }
                }
            } else {
                // Outside switch mode both real ends must have a station; each failure shows a
                // message, resets and returns early.
                if (startConfig != null && startConfig.STATION.equals("")) {
                    Snackbar.make(this, "Du hast gerade einen Fehler in der Panda-Matrix gefunden!", Snackbar.LENGTH_LONG).show();
                    reset();
                    return;
                }
                if (stopConfig != null && stopConfig.STATION.equals("")) {
                    Snackbar.make(this, "Ziellose Pandas sollten lieber zu Hause bleiben :)", Snackbar.LENGTH_LONG).show();
                    reset();
                    return;
                }

                // Choosing the same slot twice is rejected, while a joker end still passes through
                // to the query.
                if (startConfig != null && stopConfig != null &&
                        startConfig.ID == stopConfig.ID && first != joker) {
                    Snackbar.make(this, "Verbinde zwei Stationen, nich nur eine! .. Im Kreis fahren macht Pandas schwindelig :(", Snackbar.LENGTH_LONG).show();
                    reset();
                    return;
                }

                invokeSetTimeActivity(startConfig, stopConfig);
            }
        }

        // Also reached after a swap or a completed query, so every finished selection clears its
        // state.
        reset();
    }
    
    /**
     * Opens SetTimeDialog when both ends are real slots, otherwise JokerScreen; extras are added
     * only for the ends that are present, so JokerScreen may receive one end or none.
     */
    private void invokeSetTimeActivity(ButtonConfiguration startConfig, ButtonConfiguration stopConfig) {
        Intent intent;
        if (startConfig != null && stopConfig != null) {
            intent = new Intent(getContext(), SetTimeDialog.class);
        } else {
            intent = new Intent(getContext(), JokerScreen.class);
        }

        if (startConfig != null) {
            intent.putExtra("start_station", startConfig.STATION);
            intent.putExtra("start_caption", startConfig.CAPTION);
        }
        if (stopConfig != null) {
            intent.putExtra("stop_station", stopConfig.STATION);
            intent.putExtra("stop_caption", stopConfig.CAPTION);
        }
        getContext().startActivity(intent);
    }

    /**
     * Fades both buttons out and stores the swapped data at once; when the fade-out ends the
     * captions are reloaded from the DAO and both buttons fade back in, so the swapped text
     * appears while they are invisible.
     */
    private void switchButtons(ButtonConfiguration startConfig, ButtonConfiguration stopConfig,
                               final View pFirstView, final View pSecondView) {
        // The listener is set on the shared animation, so each swap replaces the previous
        // listener.
        mFadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadCaptionsForButtons();
                pFirstView.startAnimation(mFadeInAnim);
                pSecondView.startAnimation(mFadeInAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        pFirstView.startAnimation(mFadeOutAnim);
        pSecondView.startAnimation(mFadeOutAnim);

        // Example: slot 2 with caption A and station X, and slot 5 with B and Y, end up as 2 with
        // B/Y and 5 with A/X.
        mDao.updateButtonConfiguration(
                new ButtonConfiguration(
                        startConfig.ID, stopConfig.CAPTION, stopConfig.STATION));

        mDao.updateButtonConfiguration(
                new ButtonConfiguration(
                        stopConfig.ID, startConfig.CAPTION, startConfig.STATION));
    }

    @Override
    public void onLongClick(final View v) {
        // Acts only while a start button is held and no destination is chosen yet.
        if (first != null && second == null) {
            LogHelper.log("onLongClick");

            Button button = (Button) v;
            Button joker = findViewById(R.id.joker_button);

            // A long press on the joker opens JokerScreen with no stations.
            if (button == joker) {
                invokeSetTimeActivity(null, null);
            } else {
                // Slots without a station get no menu, and the selection is just reset.
                if (!isEmptyButton(button)) {

                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setTitle(R.string.caption_long_click_option_title)
                            .setCancelable(true)
                            .setItems(longClickOptions,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            invokeRealtimeMonitor(DBUrlBuilder.REALTIME_BOARD_TYPE_INGOING, v);
                                            break;
                                        case 1:
                                            invokeRealtimeMonitor(DBUrlBuilder.REALTIME_BOARD_TYPE_OUTGOING, v);
                                            break;
                                        case 2:
                                            invokeEditButton(v);
                                            break;
                                        case 3:
                                            deleteButton(v);
                                            break;
                                    }
                                }
                            }).create();
                    dialog.show();
                }
            }

            // The dialog listener uses the captured v, so clearing the selection here does not
            // affect the chosen action.
            reset();
        }
    }

    @Override
    protected void reset() {
        super.reset();
        
        ((Activity) getContext()).setTitle(R.string.app_name);
        if (first != null) {
            first.setEnabled(true);
            first = null;
        }
        if (second != null) {
            second.setEnabled(true);
            second = null;
        }
        if (hover != null) {
            hover.setEnabled(true);
            hover = null;
        }
    }

    private void invokeEditButton(View view) {
        Intent editButtonIntent = new Intent();
        editButtonIntent.setClass(getContext(), ButtonConfigurationDialog.class);
        editButtonIntent.setAction(Intent.ACTION_EDIT);
        // The tag is passed as the slot index that the editor should edit.
        editButtonIntent.putExtra("button_id", Integer.parseInt((String) view.getTag()));
        getContext().startActivity(editButtonIntent);
    }

    private void invokeRealtimeMonitor(String type, View v) {
        List<ButtonConfiguration> configs = mDao.readButtonConfigurations();
        ButtonConfiguration config = configs.get(Integer.parseInt((String) v.getTag()));

        Intent realtimeIntent = new Intent(getContext(), AdWebView.class);
        realtimeIntent.putExtra("url", dbUrlBuilder.buildRealtimeUrl(config.STATION, type));
        getContext().startActivity(realtimeIntent);
    }

    private void deleteButton(View view) {
        int buttonId = Integer.parseInt((String) view.getTag());
        // Deleting writes blank caption and station into the slot, which loadCaptionsForButtons
        // then shows as an inactive button.
        mDao.updateButtonConfiguration(new ButtonConfiguration(buttonId, "", ""));
        Toast toast = Toast.makeText(getContext(), R.string.station_was_deleted, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        loadCaptionsForButtons();
    }

    public ButtonDAO getDao() {
        return mDao;
    }

    /**
     * Relies on configs having at least twelve entries, with entry i shown on button i.
     */
    public void loadCaptionsForButtons() {
        Button joker = findViewById(R.id.joker_button);
        Button buttons[] = new Button[12];
        List<ButtonConfiguration> configs = mDao.readButtonConfigurations();
        buttons[0] = findViewById(R.id.button0);
        buttons[1] = findViewById(R.id.button1);
        buttons[2] = findViewById(R.id.button2);
        buttons[3] = findViewById(R.id.button3);
        buttons[4] = findViewById(R.id.button4);
        buttons[5] = findViewById(R.id.button5);
        buttons[6] = findViewById(R.id.button6);
        buttons[7] = findViewById(R.id.button7);
        buttons[8] = findViewById(R.id.button8);
        buttons[9] = findViewById(R.id.button9);
        buttons[10] = findViewById(R.id.button10);
        buttons[11] = findViewById(R.id.button11);

        int buttonTextColor = getResources().getColor(R.color.station_button_text_color_black);

        int inputTextSizeType = TypedValue.COMPLEX_UNIT_SP;

        // read the prefs for the textsize
        int inputTextSize = Integer.valueOf(
                mSettings.getString(getContext().getString(R.string.KEY_BUTTON_TEXT_SIZE), "-1"));
        // The default "-1" means the dimension resource, which is already in pixels, so the unit
        // switches from sp to px; any other value such as 18 is used as 18 sp.
        if (inputTextSize == -1) {
            inputTextSize = getResources().getDimensionPixelSize(R.dimen.station_button_text_size);
            inputTextSizeType = TypedValue.COMPLEX_UNIT_PX;
        }

        for (int i = 0; i < 12; i++) {
            // A blank caption gives an empty, inactive-looking button, whatever the stored
            // station.
            if (configs.get(i).CAPTION.equals("")) {
                buttons[i].setText("");
                buttons[i].setBackgroundResource(R.drawable.con_point_inactive_button);
            } else {
                buttons[i].setText(configs.get(i).CAPTION);
                buttons[i].setBackgroundResource(R.drawable.con_point_button);
            }

            buttons[i].setTextSize(inputTextSizeType, inputTextSize);
            buttons[i].setTextColor(buttonTextColor);
           
        }

        joker.setTextColor(buttonTextColor);
    }
    
    /**
     * Returns the new state so callers can update their UI.
     */
    public boolean toggleSwitchMode() {
        mSwitchModeActive = !mSwitchModeActive;
        return mSwitchModeActive;
    }

    public void setSwitchMode(boolean switchMode) {
        mSwitchModeActive = switchMode;
    }

    public boolean isSwitchModeActive() {
        return mSwitchModeActive;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the vibration length is cached; the text size preference is read again on each
        // loadCaptionsForButtons call.
        if (getContext().getString(R.string.KEY_VIBRATION_STRENGTH).equals(key)) {
            // set the new vibration level
            mVibrationStrength = Integer.parseInt(
                    sharedPreferences.getString(key, "3") 
            );
        }
        
    }

    /**
     * Skips vibration only in silent ringer mode; vibrate-only and normal modes still vibrate.
     */
    private void vibrate(int duration) {
        int ringerMode = mAudioManager.getRingerMode(); 
        if( ringerMode != AudioManager.RINGER_MODE_SILENT ) {
                mVibrator.vibrate(duration);
        }
    }
}
