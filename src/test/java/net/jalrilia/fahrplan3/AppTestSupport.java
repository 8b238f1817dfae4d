/*
 * Shared base of the Robolectric tests. setUpApp runs before each test: it calls
 * RailStandIn.start(), clears the button cache and prepares storage, permissions and location
 * providers. The static helpers start screens and replay gestures. Each next screen is built from
 * the intent the previous one started, and the gesture helpers and waitFor run the main looper, so
 * posted work is done before the next assertion.
 */
package net.jalrilia.fahrplan3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.BooleanSupplier;

import net.jalrilia.fahrplan3.dao.ButtonConfiguration;
import net.jalrilia.fahrplan3.dao.ButtonDAO;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import railserver.RailStandIn;

/**
 * What the app's tests share: the rail stand-in, a clean button store, and the user's gestures.
 */
public abstract class AppTestSupport {

    @Before
    public void setUpApp() throws Exception {
        RailStandIn.start();
        // Cleared before every test so that buttons stored by one test do not carry over into the
        // next.
        new ButtonDAO(RuntimeEnvironment.getApplication()).clearCache();
        // Mounted storage and the WRITE_EXTERNAL_STORAGE grant let ButtonDAO's backup on external
        // storage be written and read back, as ButtonConfigurationTest does.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric's API 35 refuses GpsStatus, which a device keeps for apps that target 28: no GPS here.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    /** Starts the main screen after its first start, with the given buttons (caption, station, ...). */
    protected static Fahrplan3 startMain(String... captionsAndStations) {
        return mainController(captionsAndStations).get();
    }

    protected static ActivityController<Fahrplan3> mainController(String... captionsAndStations) {
        // Saved with commit, which writes before returning, so the value is in place before
        // Fahrplan3 starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("panda_prefs", 0).edit()
                .putBoolean("showHelp", false).commit();
        ButtonDAO dao = new ButtonDAO(RuntimeEnvironment.getApplication());
        // Arguments are taken in pairs: ("A", "Hamburg Hbf", "B", "München Hbf") stores button 0
        // as A/Hamburg Hbf and button 1 as B/München Hbf. Callers must pass an even count.
        for (int i = 0; i < captionsAndStations.length; i += 2) {
            dao.updateButtonConfiguration(new ButtonConfiguration(i / 2, captionsAndStations[i], captionsAndStations[i + 1]));
        }
        // setup() takes the activity through create, start, post-create and resume. visible()
        // attaches its window, so views have positions for touch events.
        return Robolectric.buildActivity(Fahrplan3.class).setup().visible();
    }

    protected static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        // Takes the next intent the activity started, so this is called once per expected screen,
        // in order.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + expected.getSimpleName() + ", got " + next,
                next != null && next.getComponent().getClassName().equals(expected.getName()));
        // The new activity is built from that intent, so it sees the extras the app sent.
        return Robolectric.buildActivity(expected, next).setup().visible().get();
    }

    /** Runs the main looper until the condition holds, while background jobs go on. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 20 ms, about 10 s. The looper is idled each round so that results
        // posted by background threads are delivered before the condition is checked.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    protected static void drag(View layout, View from, View to) {
        // Events go to the layout at the buttons' centres, so the layout's own touch handling
        // decides what was hit.
        touch(layout, MotionEvent.ACTION_DOWN, from);
        touch(layout, MotionEvent.ACTION_MOVE, to);
        touch(layout, MotionEvent.ACTION_UP, to);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void longPress(View layout, View button) {
        touch(layout, MotionEvent.ACTION_DOWN, button);
        try {
            // The 600 ms of real time between the down and up events is what makes this press long
            // rather than a tap.
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        touch(layout, MotionEvent.ACTION_UP, button);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void tap(View layout, View button) {
        touch(layout, MotionEvent.ACTION_DOWN, button);
        touch(layout, MotionEvent.ACTION_UP, button);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View layout, int action, View target) {
        Point at = centerIn(layout, target);
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, and the last argument is the meta state, 0 for no
        // modifier keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, at.x, at.y, 0);
        layout.dispatchTouchEvent(event);
        event.recycle();
    }

    private static Point centerIn(View layout, View target) {
        int[] outer = new int[2];
        int[] inner = new int[2];
        layout.getLocationInWindow(outer);
        target.getLocationInWindow(inner);
        // Coordinates are relative to the layout: the target's window position minus the layout's,
        // plus half its size. A 100×50 button at (30,200) in a layout at (0,100) gives (80,125).
        return new Point(inner[0] - outer[0] + target.getWidth() / 2, inner[1] - outer[1] + target.getHeight() / 2);
    }
}
