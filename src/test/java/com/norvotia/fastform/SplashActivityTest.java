/*
 * Robolectric tests that start SplashActivity inside RacingApplication and check it against
 * RacingApiServer. They cover the language choice on first start, loading the race calendar and
 * picking the next race, the swipe bar and the fling into MainActivity, and the error dialog for
 * an unreachable server or an unsuccessful answer. Loading runs in the background, so each test
 * waits with Host.waitUntil on a view condition before it asserts what comes after the load. Tests
 * that skip the language dialog call setLanguage(0) before the activity starts.
 */
package com.norvotia.fastform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.norvotia.fastform.model.RaceCalendar;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import racingapi.RacingApiServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private RacingApplication app;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        // The cast needs RacingApplication to be the application class that Robolectric builds for
        // the test.
        app = (RacingApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void applicationStartsWithPushSoundsAndSilksCache() {
        // onCreate ran through: the push stand-in handed out an APID and the silks fetcher exists.
        assertNotNull(com.urbanairship.push.PushManager.shared().getAPID());
        assertNotNull(app.getSilksImageFetcher());
    }

    @Test
    public void firstStartAsksForTheLanguageAndRestartsInIt() throws Exception {
        // No Language preference is stored yet, so setup() (create, start, resume) is expected to
        // end on the language dialog instead of loading.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getCount());
        // Item 1 is the second of the two languages; the restart below shows that it selects
        // locale "zh".
        shadowOf(dialog).clickOnItem(1);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("Language", -1));
        assertTrue(splash.isFinishing());
        // The restarted splash must come up in Chinese and still reach the swipe bar, so the
        // stored choice takes effect on restart.
        SplashActivity restarted = Host.startNext(splash);
        assertEquals("zh", restarted.getResources().getConfiguration().locale.getLanguage());
        Host.waitUntil("swipe bar", () -> restarted.findViewById(R.id.swipe_bar).getVisibility() == View.VISIBLE);
    }

    @Test
    public void loadsTheCalendarPicksTheNextRaceAndShowsTheSwipeBar() throws Exception {
        // Language 0 is stored before start, so the splash goes straight to loading instead of
        // asking.
        app.setLanguage(0);
        SplashActivity splash = Host.startSplash(null);
        View swipeBar = splash.findViewById(R.id.swipe_bar);
        // Before the calendar arrives the swipe bar is hidden and the progress bar shown; once the
        // wait succeeds the two are swapped.
        assertEquals(View.GONE, swipeBar.getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progressBar).getVisibility());
        Host.waitUntil("swipe bar", () -> swipeBar.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, splash.findViewById(R.id.progressBar).getVisibility());
        // Sepang's first race (25 minutes from the stand-in's start) is the earliest still to run.
        assertEquals(201, app.getMeetingId());
        assertEquals(2001, app.getRaceId());
        assertNotNull(app.getRaceAdvertisement());
        assertEquals(4, RacingApplication.advertisementInterval);
        assertFalse(RacingApplication.advertisementNameList.isEmpty());
        // Every advertisement name must already have a non-empty file in adImageStorage by the
        // time the swipe bar shows.
        for (String name : RacingApplication.advertisementNameList)
            assertTrue(new java.io.File(RacingApplication.adImageStorage, name).length() > 0);
        // A fling opens the main screen.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0);
        // The same event serves as start and end; only the negative x velocity of -2000 (a
        // leftward fling) matters, and the call must report it handled.
        assertTrue(splash.onFling(down, down, -2000, 0));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nextRacePassesAStartedFirstRaceAndAMeetingWithoutRaces() throws Exception {
        app.setLanguage(0);
        long now = System.currentTimeMillis();
        // Kranji's first race has started and its second is in an hour; the next meeting lists
        // no races; Sepang's race in 20 minutes is the next to run.
        RaceCalendar calendar = app.getGson().create().fromJson(String.format("{'Success':true,'Meetings':["
                + "{'MeetingId':101,'Races':[{'RaceId':1001,'UtcRaceTime':'/Date(%d)/'},{'RaceId':1002,'UtcRaceTime':'/Date(%d)/'}]},"
                + "{'MeetingId':102},{'MeetingId':201,'Races':[{'RaceId':2001,'UtcRaceTime':'/Date(%d)/'}]}]}",
                now - 600000, now + 3600000, now + 1200000), RaceCalendar.class);
        // setRaceCalendar is private, so reflection stores the calendar before the splash starts.
        Method store = RacingApplication.class.getDeclaredMethod("setRaceCalendar", RaceCalendar.class);
        store.setAccessible(true);
        store.invoke(app, calendar);
        SplashActivity splash = Host.startSplash(null);
        // The ids are asserted before any wait, so the splash picks the race from the stored
        // calendar while it starts.
        assertEquals(201, app.getMeetingId());
        assertEquals(2001, app.getRaceId());
        Host.waitUntil("swipe bar", () -> splash.findViewById(R.id.swipe_bar).getVisibility() == View.VISIBLE);
    }

    @Test
    public void unreachableServerShowsTheErrorDialog() throws Exception {
        app.setLanguage(0);
        // With the server stopped the calendar request fails; the finally block restarts the
        // server even if the wait throws, so the retry and any later test find it running.
        RacingApiServer.stop();
        SplashActivity splash;
        try {
            splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            Host.waitUntil("error dialog", () -> ShadowDialog.getLatestDialog() != null);
        } finally {
            RacingApiServer.start();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(app.getString(R.string.retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(app.getString(R.string.close), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // Retry reaches the server, now back, and the splash goes on to the swipe bar.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitUntil("swipe bar after retry", () -> splash.findViewById(R.id.swipe_bar).getVisibility() == View.VISIBLE);
    }

    @Test
    public void failureAnswerShowsTheErrorDialog() throws Exception {
        app.setLanguage(0);
        // Locale 99 is expected to get an answer with Success false from the server.
        app.setLocale(99);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Host.waitUntil("error dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // An unsuccessful answer is not cached, so it reads as the network error.
        assertEquals(app.getString(R.string.error_network),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
