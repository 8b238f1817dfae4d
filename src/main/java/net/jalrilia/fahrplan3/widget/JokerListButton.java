/*
 * A button whose long press opens a dialog with two choices. Choosing one builds a realtime board
 * URL from the button's current text and the matching direction constant, then opens AdWebView
 * with that URL in the url extra.
 */
package net.jalrilia.fahrplan3.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import de.selmerix.bahnlib.impl.dbahn.DBUrlBuilder;

import net.jalrilia.fahrplan3.R;
import net.jalrilia.fahrplan3.activities.AdWebView;

public class JokerListButton extends Button {

    /**
     * Field initialisers run after the superclass constructor, so getContext is already set here.
     * The option order must match the switch indices 0 and 1.
     */
    final String[] longClickOptions = {
            getContext().getString(R.string.caption_long_click_option_ingoing),
            getContext().getString(R.string.caption_long_click_option_outgoing) };
    /**
     * One builder serves each button and is reused for every choice.
     */
    private DBUrlBuilder mDbUrlBuilder = new DBUrlBuilder();

    public JokerListButton(Context context) {
        super(context);
        init();
    }

    public JokerListButton(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    public JokerListButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.caption_long_click_option_title)
                        .setCancelable(true)
                        .setItems(longClickOptions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any other index does nothing.
                                switch(which) {
                                    case 0:
                                        invokeRealtimeMonitor(DBUrlBuilder.REALTIME_BOARD_TYPE_INGOING);
                                        break;
                                    case 1:
                                        invokeRealtimeMonitor(DBUrlBuilder.REALTIME_BOARD_TYPE_OUTGOING);
                                        break;
                                }
                            }
                        })
                        .create()
                        .show();
                // Returning true consumes the long press, so the normal click does not also fire.
                return true;
            }
        });
    }

    /**
     * Reads the button's text at the moment of the choice, so the URL follows later changes to the
     * label.
     */
    private void invokeRealtimeMonitor(String trainDirection) {
        Intent intent = new Intent(getContext(), AdWebView.class);
        intent.putExtra("url", mDbUrlBuilder.buildRealtimeUrl(getText().toString(), trainDirection));
        getContext().startActivity(intent);
    }
}
