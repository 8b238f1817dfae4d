/*
 * Runs the main screen, which holds a ConPointLinearLayout of buttons whose captions come from a
 * ButtonDAO, plus a switch mode that the menu item, the stop button and Back all toggle. onCreate
 * sets up the views and, when not ad-free, stores a user id and the app version in PandaSession.
 * On a first run, while the showHelp preference is still true, it either reports a found backup or
 * offers the help page in AdWebView. onRequestPermissionsResult retries the backup reload while
 * firstStart is set, because the storage permission may only be granted later. Switch mode
 * survives recreation through the instance Bundle, and a connectivity receiver, live from onResume
 * to onPause, shows or hides an offline note.
 */
package net.jalrilia.fahrplan3;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.UUID;

import net.jalrilia.fahrplan3.activities.AdWebView;
import net.jalrilia.fahrplan3.activities.BasicActivity;
import net.jalrilia.fahrplan3.activities.ConPointLinearLayout;
import net.jalrilia.fahrplan3.activities.PandaSession;
import net.jalrilia.fahrplan3.dao.ButtonConfiguration;
import net.jalrilia.fahrplan3.dao.ButtonDAO;
import net.jalrilia.fahrplan3.helper.ConnectivityUtil;
import net.jalrilia.fahrplan3.helper.DialogHelper;
import net.jalrilia.fahrplan3.helper.LogHelper;
import net.jalrilia.fahrplan3.helper.PermissionHelper;

public class Fahrplan3 extends BasicActivity {
	/**
	 * Bundle key that onSaveInstanceState writes the switch-mode flag under and
	 * onRestoreInstanceState reads back.
	 */
	private static final String IN_SWITCH_MODE = "InSwitchMode";

	private ButtonDAO mDao;
	private Button mStopSwitchModeButton;
	private Button mJokerButton;
	private View mSwitchModeNote;
	private TextView mInfoNote;
	private ConnectivityUpdateReceiver mConnectivityUpdateReceiver;
	private ConPointLinearLayout mConPointLinearLayout;
	/**
	 * Copy of showHelp taken in onCreate; onRequestPermissionsResult clears it after a successful
	 * reload, so later permission results in the same activity do not reload the backup again.
	 */
	private boolean firstStart = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		updateAdFreeState();

		setContentView(R.layout.main);

		mDao = new ButtonDAO(this);

		mConPointLinearLayout = findViewById(R.id.mainLayout);
		mStopSwitchModeButton = findViewById(R.id.stop_switch_mode_button);
		mJokerButton = findViewById(R.id.joker_button);
		mSwitchModeNote = findViewById(R.id.switchModeNote);
		mInfoNote = findViewById(R.id.infoNote);
		mConnectivityUpdateReceiver = new ConnectivityUpdateReceiver();

		if (!PandaSession.isAdFree()) {
			LogHelper.log("Track: AppStart");
			// A random UUID is stored once under userId and reused on every later start; the
			// getString default below only applies if the preference is missing.
			if(!mSettings.contains("userId")) {
				mSettings.edit().putString("userId", UUID.randomUUID().toString()).apply();
			}
			PandaSession.setUserId(mSettings.getString("userId", "<noUserId>"));
			PandaSession.setAppVersion(getVersionName(Fahrplan3.this, Fahrplan3.class));
		}

		// showHelp defaults to true, so a fresh install counts as a first start.
		boolean showHelp = mSettings.getBoolean("showHelp", true);
		firstStart = showHelp;
		// When this returns false the backup info dialog below is withheld, and
		// onRequestPermissionsResult can show it once the permission is present.
		boolean hasPermission = PermissionHelper.handleStoragePermission(this);

		// With a backup present the help dialog is skipped and showHelp is cleared immediately,
		// even when the info dialog itself is withheld for lack of permission.
		if (showHelp && mDao.backupFileExists()) {
			if (hasPermission) {
				DialogHelper.showInfoDialog(Fahrplan3.this, R.string.panda_power, R.string.found_and_loaded_backup);
			}
			mSettings.edit().putBoolean("showHelp", false).apply();
		} else if (showHelp) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.hint);
			builder.setMessage(R.string.help_on_first_start_message);
			builder.setIcon(R.drawable.ic_dialog_icon);
			// Both buttons clear showHelp; dismissing the dialog without pressing a button leaves
			// it true, so the hint appears again on the next start.
			builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent(Fahrplan3.this, AdWebView.class);
					intent.putExtra("url", getString(R.string.help_url));
					startActivity(intent);
					mSettings.edit().putBoolean("showHelp", false).apply();
				}
			});
			builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mSettings.edit().putBoolean("showHelp", false).apply();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		mConPointLinearLayout.loadCaptionsForButtons();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {

		// requestCode and the result arrays are ignored and the permission is checked directly.
		// The layout's DAO cache is cleared before reloading captions, so loadCaptionsForButtons
		// reads the restored backup instead of cached data.
		if (firstStart && PermissionHelper.hasPermissionForExternalStorage(this) && mDao.reloadFromExternalStorage()) {
			mConPointLinearLayout.getDao().clearCache();
			mConPointLinearLayout.loadCaptionsForButtons();
			firstStart = false;
			// only tell people on first start and when a backup was reloaded
			DialogHelper.showInfoDialog(Fahrplan3.this, R.string.panda_power, R.string.found_and_loaded_backup);
		}
	}

	@Override
	public void afterFirstOnCreate() {
		super.afterFirstOnCreate();
	}

	/**
	 * Counts stored configurations whose caption is not the empty string; for example, captions
	 * "A", "" and "B" give 2.
	 */
	private int countUsedButtons() {
		int amountCaptions = 0;

		for (ButtonConfiguration buttonConfiguration : mDao.readButtonConfigurations()) {
			if (!buttonConfiguration.CAPTION.equals("")) {
				amountCaptions++;
			}
		}

		return amountCaptions;
	}

	@Override
	protected void onResume() {
		// Captions are reloaded on every resume, not only in onCreate, so the buttons match the
		// stored configuration whenever the screen returns.
		mConPointLinearLayout.loadCaptionsForButtons();
		super.onResume();

		// Register receiver for connectivity to easily update no internet note
		IntentFilter intentFilter = new IntentFilter();
		// Registered here and unregistered in onPause so the two calls stay paired; unregistering
		// a receiver that is not registered throws IllegalArgumentException.
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mConnectivityUpdateReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		//Unregister receiver
		unregisterReceiver(mConnectivityUpdateReceiver);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(IN_SWITCH_MODE, mConPointLinearLayout.isSwitchModeActive());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		// Restores the mode and syncs the button and note visibility without a Snackbar, because
		// this is not a user action.
		mConPointLinearLayout.setSwitchMode(savedInstanceState.getBoolean(IN_SWITCH_MODE));
		updateSwitchModeNoteVisibility(false);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_item_switch_mode) {
			mConPointLinearLayout.toggleSwitchMode();
			// Toggle first, then update: updateSwitchModeNoteVisibility reads the layout's new
			// state rather than taking it as an argument.
			updateSwitchModeNoteVisibility(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Turns switch mode off from the stop button, which updateSwitchModeNoteVisibility makes
	 * visible only while the mode is active.
	 */
	public void onCancelSwitchMode(View view) {
		mConPointLinearLayout.toggleSwitchMode();
		updateSwitchModeNoteVisibility(true);
	}

	@Override
	protected void onDestroy() {
		LogHelper.log("Fahrplan3.onDestroy");
		super.onDestroy();
	}

	/**
	 * Derives everything from the layout's current flag: active shows the stop button and the note
	 * and hides the joker button, and inactive does the reverse.
	 */
	private void updateSwitchModeNoteVisibility(boolean showSnackbar) {
		boolean switchModeActive = mConPointLinearLayout.isSwitchModeActive();
		int visibility = View.GONE;
		String infoText;

		if (switchModeActive) {
			infoText = "Tauschmodus aktiviert!";
			mStopSwitchModeButton.setVisibility(View.VISIBLE);
			mJokerButton.setVisibility(View.GONE);
			visibility = View.VISIBLE;
		} else {
			infoText = "Tauschmodus deaktiviert!";
			mStopSwitchModeButton.setVisibility(View.GONE);
			mJokerButton.setVisibility(View.VISIBLE);
		}

		if (showSnackbar) {
			Snackbar.make(findViewById(R.id.mainLayout), infoText, Snackbar.LENGTH_LONG).show();
		}

		if (mSwitchModeNote != null) {
			mSwitchModeNote.setVisibility(visibility);
		}
	}

	@Override
	public void onBackPressed() {
		// The first Back press leaves switch mode; only a press with the mode off reaches super
		// and closes the screen.
		if (mConPointLinearLayout.isSwitchModeActive()) {
			mConPointLinearLayout.toggleSwitchMode();
			updateSwitchModeNoteVisibility(true);
		} else {
			super.onBackPressed();
		}
	}

    /**
     * Gets the version name from the AndroidManifest.xml
     *
     * @param context Context of the activity
     * @param cls     Class to determine the package whose version name is read
     * @return Version name or null
     */
    String getVersionName(Context context, Class<Fahrplan3> cls) {
        // Only the package name of cls is used, so any class of this app yields the same version
        // name.
        try {
            ComponentName comp = new ComponentName(context, cls);
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            return pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

	/**
	 * Non-static inner receiver so it can reach mInfoNote; it runs only between onResume and
	 * onPause.
	 */
	class ConnectivityUpdateReceiver extends BroadcastReceiver {
		ConnectivityUtil mConnectivityUtil = new ConnectivityUtil();

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mConnectivityUtil.hasConnectivity(context)) {
				mInfoNote.setVisibility(View.GONE);
			} else {
				mInfoNote.setText("Keine Internetverbindung");
				mInfoNote.setVisibility(View.VISIBLE);
			}
		}
	}
}
