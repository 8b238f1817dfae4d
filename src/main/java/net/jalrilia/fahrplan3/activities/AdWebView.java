/*
 * Shows a web page and, when it is a connection-details query, fetches the same URL again in the
 * background, parses it into an IRoute and offers a calendar entry from the menu. The listener's
 * onLoad passes each URL from CustomWebViewClient to loadAndParseHtml, which clears both boxes,
 * cancels the previous fetch and starts a new one; its callback fills mRouteHtml and mRoute and
 * refreshes the menu. onPrepareOptionsMenu shows the calendar item while either box is full.
 * onOptionsItemSelected then builds the entry from the route, offers a reload when the HTML holds
 * an error heading, or shows a failure toast. The client is attached only between onResume and
 * onPause.
 */
package net.jalrilia.fahrplan3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import de.selmerix.bahnlib.IRide;
import de.selmerix.bahnlib.IRoute;
import de.selmerix.bahnlib.async.AsyncUtil;
import de.selmerix.bahnlib.async.CancelHandle;
import de.selmerix.bahnlib.async.FetchHtmlJob;
import de.selmerix.bahnlib.async.IAsyncCallback;
import de.selmerix.bahnlib.impl.dbahn.DBRouteParser;
import de.selmerix.bahnlib.util.Box;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.jalrilia.fahrplan3.R;
import net.jalrilia.fahrplan3.helper.CalendarHelper;
import net.jalrilia.fahrplan3.helper.DialogHelper;

/**
 * Loads and shows a single html page and parses Routes from DeutscheBahn.
 */
public class AdWebView extends BasicActivity {

    private WebView mWebView;
    private CustomWebViewClient mCustomWebViewClient;
    /**
     * mRouteHtml is filled whenever a fetch finishes, but mRoute only when parsing succeeds, so
     * HTML can be present without a route.
     */
    private Box<IRoute> mRoute = new Box<>();
    private Box<String> mRouteHtml = new Box<>();
    /**
     * Formats only hours and minutes, in the default time zone, for each ride's departure and
     * arrival lines.
     */
    private SimpleDateFormat mSimpleFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Handle of the one running fetch, kept so onPause and the next loadAndParseHtml can cancel
	 * it.
	 */
	private Box<CancelHandle> mParseRouteHandle = new Box<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cookie acceptance follows a stored preference that defaults to false; CookieManager is
        // process-wide, so the setting also reaches other WebViews.
        boolean cookiesEnabled = getSharedPreferences(getString(R.string.panda_prefs),
                Context.MODE_PRIVATE).getBoolean(getString(R.string.KEY_ALLOW_COOKIES), false);

        CookieManager.getInstance().setAcceptCookie(cookiesEnabled);

        setContentView(R.layout.ad_web_view);

        mWebView = findViewById(R.id.webview);
        mCustomWebViewClient = new CustomWebViewClient();
        mWebView.setWebViewClient(mCustomWebViewClient);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);

        // Only onLoad triggers parsing; onLoaded does nothing.
        mCustomWebViewClient.setOnLoadedListener(new CustomWebViewClient.OnLoadedListener() {
            @Override
            public void onLoad(final String url) {
                loadAndParseHtml(url);
            }

            @Override
            public void onLoaded(String url) {
            }
        });

        // The launching intent must carry a "url" extra, as Fahrplan3 supplies for the help page.
        mWebView.loadUrl(getIntent().getExtras().getString("url"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with detach in onPause, so the client only reports loads while this activity is
        // in the foreground.
        mCustomWebViewClient.attach(this);
    }

    @Override
    protected void onPause() {
        mCustomWebViewClient.detach();
        // A fetch still running is cancelled on pause; a later page load starts a fresh one.
        if(mParseRouteHandle.isFull()) {
            mParseRouteHandle.getContent().cancel(true);
        }
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            // Going back leaves the page the parsed data came from, so both boxes are cleared and
            // the menu is rebuilt to hide the calendar item.
            mWebView.goBack();
            mRoute.clear();
            mRouteHtml.clear();
            ActivityCompat.invalidateOptionsMenu(this);
            return true;
        } else if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        // Other keys are not handled here
        return false;
    }

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_item_calendar) {
            // Each ride adds a block such as its means of travel, then "08:15 - A, details  ->"
            // and "09:02 - B", so the entry lists every leg.
            if (mRoute.isFull()) {
                StringBuilder desc = new StringBuilder();
                desc.append("----------\n");
                desc.append("Verbindungsdetails");
                desc.append("\n----------\n");

                for (IRide ride : mRoute.getContent().getRides()) {
                    desc.append(ride.getMeansOfTravel()).append("\n");

                    desc.append(mSimpleFormat.format(new Date(ride.getDepartureTime())));
                    desc.append(" - ");
                    desc.append(ride.getDepartureStation());
                    if (!ride.getDepartureDetails().isEmpty()) {
                        desc.append(", ");
                        desc.append(ride.getDepartureDetails());
                    }
                    desc.append("  ->").append("\n");

                    desc.append(mSimpleFormat.format(new Date(ride.getArrivalTime())));
                    desc.append(" - ");
                    desc.append(ride.getArrivalStation());
                    if (!ride.getArrivalDetails().isEmpty()) {
                        desc.append(", ");
                        desc.append(ride.getArrivalDetails());
                    }
                    desc.append("\n----------\n");
                }
                desc.append("Kalendereintrag von PendelPanda erstellt").append("\n----------\n");

                // Title and location come from the last ride's arrival station and the first
                // ride's departure station; a null intent means no suitable calendar app was
                // found.
                Intent intent = CalendarHelper.createBestAddEventIntent(this,
                        mRoute.getContent().getDepartureTime(),
                        mRoute.getContent().getArrivalTime(),
                        "Fahrt nach: " + mRoute.getContent().getLastRide().getArrivalStation(),
                        desc.toString(),
                        mRoute.getContent().getFirstRide().getDepartureStation());

                if (intent != null) {
                    startActivity(intent);
                } else {
                    DialogHelper.showInfoDialog(this, "Kein Kalender?", "Es konnte leider keine passende Kalender-App gefunden werden.");
                }
            } else if (mRouteHtml.isFull() && mRouteHtml.getContent().contains("<h1>Fehler</h1>")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Aktualisierungs-Problem");
                builder.setMessage("Darf ich die Ergebnisse neu laden um das Problem zu beheben?");
                builder.setIcon(R.drawable.ic_dialog_icon);
                builder.setPositiveButton("Neu laden!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        mWebView.reload();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                Toast.makeText(AdWebView.this, "Aktion fehlgeschlagen", Toast.LENGTH_SHORT).show();
            }
            return true;
		} else if (itemId == R.id.menu_item_refesh) {
			mWebView.reload();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The existing WebView loads the new intent's url extra; that intent must also carry it.
		mWebView.loadUrl(intent.getExtras().getString("url"));
		super.onNewIntent(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ad_web_view, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Visible while either box is full, so the item also appears for an error page to offer
		// the reload.
		menu.findItem(R.id.menu_item_calendar).setVisible(mRoute.isFull() || mRouteHtml.isFull());
		return true;
	}

    /**
     * Clears previous results and cancels a running fetch first, so the menu hides on pages that
     * are not connection details. Only matching mobile.bahn.de connection URLs are fetched again
     * and parsed, separately from the WebView's own load.
     */
    public void loadAndParseHtml(String url) {
        mRoute.clear();
        mRouteHtml.clear();
        ActivityCompat.invalidateOptionsMenu(AdWebView.this);
        // Only one fetch handle is kept, so an older fetch is cancelled before another page is
        // shown.
        if (mParseRouteHandle.isFull()) {
            mParseRouteHandle.getContent().cancel(true);
        }

        // Both tests must pass: the URL must be a connection query, then carry details=opened or
        // section=. Any other page leaves both boxes empty.
        if (url.startsWith("https://mobile.bahn.de/bin/mobil/query.exe") &&
                url.contains("CONNECTION")) {
            if (url.contains("details=opened") ||
                    url.contains("section=")) {

                AsyncUtil asyncUtil = new AsyncUtil();
                FetchHtmlJob fetchRouteHtmlJob = new FetchHtmlJob(url);

                fetchRouteHtmlJob.setCallback(new IAsyncCallback<String, String>() {
                    @Override
                    public void onFinished(String s) {
                        // The HTML is stored before parsing, so the error-heading check still
                        // works when the parser throws; a failure is only logged and leaves mRoute
                        // empty.
                        mRouteHtml.setContent(s);

                        try {
                            DBRouteParser dbRouteParser = new DBRouteParser();
                            mRoute.setContent(dbRouteParser.getRouteFromRouteHtml(s));
                        } catch (Exception e) {
                            Log.e("AdWebView", "Parsing Route failed!", e);
                        }

						ActivityCompat.invalidateOptionsMenu(AdWebView.this);
					}

					@Override
					public void onPreStart() {

					}

					@Override
					public void onError(Exception exception) {

					}

					@Override
					public void onCancel() {

					}

					@Override
					public void onUpdate(String s) {

					}
				});

				// The handle replaces the previous one, which was cancelled above.
				mParseRouteHandle.setContent(asyncUtil.run(fetchRouteHtmlJob));
			}
		}
	}
}
