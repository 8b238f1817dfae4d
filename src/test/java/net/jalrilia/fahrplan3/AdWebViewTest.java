/*
 * Drives a whole search through the app and checks the calendar entry that AdWebView builds from a
 * connection's details page. openDetails drags from the first button to the second, confirms
 * SetTimeDialog, and feeds the details URL to the WebView's client as a page start. calendarItem
 * then calls onPrepareOptionsMenu until the calendar item shows, and the tests select it.
 */
package net.jalrilia.fahrplan3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.CalendarContract;
import android.view.MenuItem;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.jalrilia.fahrplan3.activities.AdWebView;
import net.jalrilia.fahrplan3.activities.SetTimeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * AdWebView on the connection pages of a search that the app started: the calendar entry.
 */
@RunWith(AppTestRunner.class)
public class AdWebViewTest extends AppTestSupport {

    /** Searches from the first to the second button and opens the given connection's details. */
    static AdWebView openDetails(String from, String to) throws Exception {
        Fahrplan3 main = startMain("A", from, "B", to);
        // Dragging from button 0 to button 1 starts a search from the first station to the second.
        drag(main.findViewById(R.id.mainLayout), MainScreenTest.button(main, 0), MainScreenTest.button(main, 1));
        SetTimeDialog setTime = startNext(main, SetTimeDialog.class);
        setTime.onSetTimeClicked(null);
        AdWebView web = startNext(setTime, AdWebView.class);
        WebView page = web.findViewById(R.id.webview);
        // CONNECTION=1 with details opened selects the connection after the one at index 0.
        String details = web.getIntent().getStringExtra("url") + "&CONNECTION=1&details=opened";
        // Calling onPageStarted directly hands AdWebView the URL, with no page loaded under
        // Robolectric.
        shadowOf(page).getWebViewClient().onPageStarted(page, details, null);
        return web;
    }

    static MenuItem calendarItem(AdWebView web) throws Exception {
        RoboMenu menu = new RoboMenu(web);
        web.onCreateOptionsMenu(menu);
        // The refresh item is visible at once. The calendar item is checked only after waiting.
        assertTrue(menu.findItem(R.id.menu_item_refesh).isVisible());
        MenuItem calendar = menu.findItem(R.id.menu_item_calendar);
        // onPrepareOptionsMenu runs again in each round, as it would each time the menu opens,
        // until it returns true with the calendar item visible.
        waitFor(() -> web.onPrepareOptionsMenu(menu) && calendar.isVisible());
        return calendar;
    }

    @Test
    public void connectionGoesToTheCalendar() throws Exception {
        // Registers an activity for the calendar insert intent, so that the package manager
        // resolves it when the app starts it.
        Intent insert = new Intent("android.intent.action.INSERT").setData(CalendarContract.Events.CONTENT_URI);
        ResolveInfo calendarApp = new ResolveInfo();
        calendarApp.activityInfo = new ActivityInfo();
        calendarApp.activityInfo.packageName = "calendar";
        calendarApp.activityInfo.name = "calendar.Insert";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(insert, calendarApp);

        AdWebView web = openDetails("Hamburg Hbf", "München Hbf");
        web.onOptionsItemSelected(calendarItem(web));

        Intent event = shadowOf(web).getNextStartedActivity();
        assertEquals("android.intent.action.INSERT", event.getAction());
        // The title is "Fahrt nach: " plus the destination, and the event's location is the
        // departure station.
        assertEquals("Fahrt nach: München Hbf", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Hamburg Hbf", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        String rides = event.getStringExtra(CalendarContract.Events.DESCRIPTION);
        // The description lists each ride: the means of travel, then departure time, station and
        // platform followed by "  ->", down to the arrival station with its platform. (?s) lets .*
        // span the lines.
        assertTrue(rides, rides.matches("(?s).*ICE \\d+\\n\\d\\d:\\d\\d - Hamburg Hbf, Gl\\. \\d+  ->\\n.*- München Hbf, Gl\\. \\d+\\n.*"));

        // The times are those that the stand-in's page gives for the first departure and last arrival.
        String page;
        // Reads the same page directly so that the event's times can be compared with its text.
        try (InputStream in = new URL(web.getIntent().getStringExtra("url") + "&CONNECTION=1&details=opened").openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Only hours and minutes are compared, so the dates of the begin and end times are not
        // checked here.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        String departure = time.format(new Date(event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)));
        String arrival = time.format(new Date(event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)));
        assertTrue(page, page.contains("Hamburg Hbf</span><br />ab " + departure + " "));
        // The page keeps the destination as a character reference, while the event shows it
        // decoded, as the title check above expects.
        assertTrue(page, page.matches(".*<br />an " + arrival + " Gl\\. \\d+<br /><span class=\"bold\">M&#252;nchen Hbf</span></div></div>.*"));
    }

    @Test
    public void errorPageOffersReload() throws Exception {
        // The search cannot find this destination, so the details page is an error page, and
        // choosing the calendar item shows the update problem dialog.
        AdWebView web = openDetails("Hamburg Hbf", "Atlantis");
        web.onOptionsItemSelected(calendarItem(web));
        assertEquals("Aktualisierungs-Problem", MainScreenTest.title(ShadowDialog.getLatestDialog()));
    }
}
