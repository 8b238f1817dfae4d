/*
 * Tests the rail library directly: DBLocationFinder's name and position searches, FetchHtmlJob run
 * through the shared SingletonConfig.mAsyncUtil, DBRouteParser on fetched connection pages,
 * coordinate parsing in DBUrlBuilder, and the cancel rules of AsyncJob. Each job reports to a
 * Recorder. waitFor from AppTestSupport keeps running the main looper until the recorder holds a
 * second event, because results are delivered through that looper.
 */
package de.selmerix.bahnlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import de.selmerix.bahnlib.async.AsyncJob;
import de.selmerix.bahnlib.async.CancelHandle;
import de.selmerix.bahnlib.async.FetchHtmlJob;
import de.selmerix.bahnlib.async.IAsyncCallback;
import de.selmerix.bahnlib.impl.dbahn.DBLocationFinder;
import de.selmerix.bahnlib.impl.dbahn.DBRouteParser;
import de.selmerix.bahnlib.impl.dbahn.DBUrlBuilder;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.jalrilia.fahrplan3.AppTestRunner;
import net.jalrilia.fahrplan3.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

/**
 * The rail-data library's own classes against the rail stand-in.
 */
@RunWith(AppTestRunner.class)
public class LibraryTest extends AppTestSupport {

    /** Records what a job reports, in order. */
    static class Recorder<R, U> implements IAsyncCallback<R, U> {
        /**
         * Only lifecycle callbacks go into events. Updates are kept apart so that a test can
         * compare them with the final result list.
         */
        final List<String> events = new ArrayList<>();
        final List<U> updates = new ArrayList<>();
        /**
         * Stays null unless onFinished runs.
         */
        R result;

        public void onError(Exception e) { events.add("error " + e); }
        public void onPreStart() { events.add("preStart"); }
        public void onFinished(R pResult) { result = pResult; events.add("finished"); }
        public void onCancel() { events.add("cancel"); }
        public void onUpdate(U pChange) { updates.add(pChange); }
    }

    @Test
    public void nameSearchGivesMatchingStationsWithTheirCoordinates() throws Exception {
        Recorder<List<ILocation>, ILocation> recorder = new Recorder<>();
        new DBLocationFinder().suggestLocations("südkreuz", recorder);
        // A second event means the job got past onPreStart to finished, error or cancel, and the
        // next line checks which one it was.
        waitFor(() -> recorder.events.size() > 1);
        assertEquals(List.of("preStart", "finished"), recorder.events);

        // Lower-case input matches Berlin Südkreuz and nothing else.
        assertEquals(1, recorder.result.size());
        ILocation station = recorder.result.get(0);
        assertEquals("Berlin Südkreuz", station.getLabel());
        // The coordinates are checked to 1e-6 degrees, the precision that six decimal places
        // carry.
        assertEquals(52.475468, station.getCoordinates().getLatitude(), 1e-6);
        assertEquals(13.365579, station.getCoordinates().getLongitude(), 1e-6);
        // Every station in the result was also reported as an update, in the same order.
        assertEquals(recorder.result, recorder.updates);
    }

    @Test
    public void positionSearchGivesNearestStationsFirst() throws Exception {
        // The position is 51.05 N, 13.74 E.
        android.location.Location position = new android.location.Location("gps");
        position.setLatitude(51.05);
        position.setLongitude(13.74);
        Recorder<List<ILocation>, ILocation> recorder = new Recorder<>();
        new DBLocationFinder().suggestLocations(position, recorder);
        waitFor(() -> recorder.events.size() > 1);
        assertEquals(List.of("preStart", "finished"), recorder.events);

        // Five stations come back for this position, ordered by distance, so Dresden Hbf ranks
        // before Leipzig Hbf.
        assertEquals(5, recorder.result.size());
        assertEquals("Dresden Hbf", recorder.result.get(0).getLabel());
        assertEquals("Leipzig Hbf", recorder.result.get(1).getLabel());
        assertEquals(51.040562, recorder.result.get(0).getCoordinates().getLatitude(), 1e-6);
    }

    /** Fetches the page at the URL as the app does, returning the text the job finished with. */
    private static String fetch(String url) throws Exception {
        Recorder<String, String> recorder = new Recorder<>();
        FetchHtmlJob job = new FetchHtmlJob(url);
        job.setCallback(recorder);
        SingletonConfig.mAsyncUtil.run(job);
        waitFor(() -> recorder.events.size() > 1);
        assertEquals(List.of("preStart", "finished"), recorder.events);
        return recorder.result;
    }

    /** The first connection from Hamburg to München (two rides, changing at Nürnberg) from 5 March 2027 at the time given. */
    private static IRoute routeFromHamburg(int hour, int minute) throws Exception {
        Calendar when = Calendar.getInstance();
        // Calendar.set with five arguments leaves the seconds and milliseconds at the current
        // clock's values. Only the day, hour and minute are checked below.
        when.set(2027, Calendar.MARCH, 5, hour, minute);
        // The search URL is built as the app builds it. The two appended parameters select
        // connection 0 with its details opened, the page that the parser reads rides from.
        String url = new DBUrlBuilder().buildDbUrl("Hamburg Hbf", "München Hbf", when,
                DBUrlBuilder.JOURNEY_PRODUCT_ALL, DBUrlBuilder.TARIFF_CLASS_2, DBUrlBuilder.REDUCTION_NONE,
                DBUrlBuilder.TIME_RULE_DEPARTURE) + "&CONNECTION=0&details=opened";
        return new DBRouteParser().getRouteFromRouteHtml(fetch(url));
    }

    @Test
    public void routePageIsParsedIntoRidesWithDecodedNames() throws Exception {
        IRoute route = routeFromHamburg(23, 20);
        assertEquals(2, route.getRides().size());
        assertEquals("Hamburg Hbf", route.getFirstRide().getDepartureStation());
        // The change station ends the first ride and starts the second, so the two names must be
        // equal.
        assertEquals(route.getFirstRide().getArrivalStation(), route.getLastRide().getDepartureStation());
        assertEquals("München Hbf", route.getLastRide().getArrivalStation());
        assertTrue(route.getFirstRide().getMeansOfTravel().matches("ICE \\d+"));
        // The platform is given after "Gl. " in the departure details.
        assertTrue(route.getFirstRide().getDepartureDetails().startsWith("Gl. "));
        // Departs 23:27 on the day asked; the later ride is after midnight.
        Calendar departure = Calendar.getInstance();
        departure.setTimeInMillis(route.getDepartureTime());
        assertEquals(5, departure.get(Calendar.DAY_OF_MONTH));
        // Compares minutes since midnight: 23 * 60 + 27 = 1407.
        assertEquals(23 * 60 + 27, departure.get(Calendar.HOUR_OF_DAY) * 60 + departure.get(Calendar.MINUTE));
        // Times must rise ride by ride across midnight, which holds only if the later times are
        // stamped on the next day.
        assertTrue(route.getArrivalTime() > route.getLastRide().getDepartureTime());
        assertTrue(route.getLastRide().getDepartureTime() > route.getFirstRide().getArrivalTime());
    }

    @Test
    public void changeAfterMidnightStampsTheNextRideOnTheNextDay() throws Exception {
        // The first ride arrives at 23:50, the second departs at 00:02.
        IRoute route = routeFromHamburg(19, 42);
        Calendar departure = Calendar.getInstance();
        departure.setTimeInMillis(route.getLastRide().getDepartureTime());
        // The 00:02 departure after the 23:50 arrival must carry day 6, not 5. Kept on the search
        // day, it would come before the arrival.
        assertEquals(6, departure.get(Calendar.DAY_OF_MONTH));
        assertTrue(route.getLastRide().getDepartureTime() > route.getFirstRide().getArrivalTime());
    }

    @Test
    public void pageWithoutCharsetIsReadInTheDefaultCharset() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress() reads back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The page is encoded in the default charset and served with no charset in
            // Content-Type, so the job must fall back to the default charset to read it back
            // unchanged.
            byte[] page = "<html>\n<h1>Fahrplan</h1>\n</html>".getBytes(Charset.defaultCharset());
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            // The newlines are gone: the fetched text is the page's lines joined with nothing
            // between them.
            assertEquals("<html><h1>Fahrplan</h1></html>", fetch("http://localhost:" + server.getAddress().getPort() + "/"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pageWithoutRouteIsRefused() {
        try {
            // A page without a connection must throw IllegalPageException rather than give an
            // empty route.
            new DBRouteParser().getRouteFromRouteHtml("<html><body><h1>Fehler</h1></body></html>");
            fail();
        } catch (DBRouteParser.IllegalPageException expected) {
        }
    }

    @Test
    public void dbCoordinatesKeepEveryDigitAndTheSign() {
        // The DB format is degrees times 10^6 written as digits: "52520000" / 1e6 = 52.52, the
        // leading zero in "08500000" still gives 8.5, and the minus sign in "-8500000" is kept,
        // giving -8.5.
        assertEquals(52.52, DBUrlBuilder.makeDoubleFromDBCoordinate("52520000"), 1e-9);
        assertEquals(8.5, DBUrlBuilder.makeDoubleFromDBCoordinate("08500000"), 1e-9);
        assertEquals(-8.5, DBUrlBuilder.makeDoubleFromDBCoordinate("-8500000"), 1e-9);
    }

    @Test
    public void cancelledJobReportsOnCancelAndNothingAfter() throws Exception {
        // release is never counted down, so doJob blocks until the cancel interrupts it. done
        // signals that doJob has emitted its update and is returning.
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        AsyncJob<String, String> job = new AsyncJob<String, String>() {
            @Override
            protected String doJob() throws Exception {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // The cancel interrupts; the job still ends with a result.
                }
                emitUpdate("late");
                done.countDown();
                return "late";
            }
        };
        Recorder<String, String> recorder = new Recorder<>();
        job.setCallback(recorder);
        CancelHandle handle = SingletonConfig.mAsyncUtil.run(job);
        // Cancelling only after the start makes the cancel hit a running job rather than a queued
        // one.
        waitFor(job::hasBeenStarted);

        handle.cancel();
        // Waiting for done makes sure the late update and the result were produced before the test
        // checks that both were dropped.
        done.await();
        waitFor(job::hasBeenFinished);

        // After onCancel, neither the update emitted after the cancel nor the result reaches the
        // callback.
        assertEquals(List.of("preStart", "cancel"), recorder.events);
        assertTrue(recorder.updates.isEmpty());
        // The result field is still null, so onFinished never ran.
        assertFalse(recorder.result != null);
    }

    @Test
    public void cancelAfterTheResultIsPostedReportsNothingAfterOnCancel() throws Exception {
        AsyncJob<String, String> job = new AsyncJob<String, String>() {
            @Override
            protected String doJob() {
                return "done";
            }
        };
        Recorder<String, String> recorder = new Recorder<>();
        job.setCallback(recorder);
        CancelHandle handle = SingletonConfig.mAsyncUtil.run(job);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Polls up to 500 × 20 ms, about 10 s, until a message is queued on the main looper but
        // not yet run.
        for (int i = 0; i < 500 && main.isIdle(); i++) {
            Thread.sleep(20);
        }
        // A busy looper at this point means the result was posted but not yet delivered.
        assertFalse("the result was posted", main.isIdle());

        // The cancel comes after the result was posted. Once the looper runs the queued message,
        // the job must still report onCancel instead of finished.
        handle.cancel();
        main.idle();

        assertEquals(List.of("preStart", "cancel"), recorder.events);
    }
}
