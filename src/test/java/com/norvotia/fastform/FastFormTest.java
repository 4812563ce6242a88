/*
 * Checks both fast form screens against the local racing API. The embedded page inside the main
 * screen is checked for its panels, its not-available state, runner highlighting, the wet track
 * category and flings that turn the main screen's page. The table activity is checked for the same
 * data and its tap outlining, including after a restart with an empty answer. Each test waits on
 * the main looper for data that arrives asynchronously.
 */
package com.norvotia.fastform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norvotia.fastform.model.RaceFastForm;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FastFormTest {
    private RacingApplication app;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        app = (RacingApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Text of the TextView with the given id under parent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A finger going down on the view at x and up at toX shortly after. */
    private static void swipe(View view, float x, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        // Equal x makes a tap, just down and up; a real swipe adds one move at the midpoint.
        if (toX != x)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x + toX) / 2, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 5, 0));
    }

    @Test
    public void embeddedPageFillsSixPanelsAndHighlightsATappedRunner() throws Exception {
        // Goes through the splash in English and returns once the race card is shown.
        MainActivity main = Host.openMain();
        FastFormActivityNew page = (FastFormActivityNew) Host.page(main, R.string.fast_form);
        // Row 0 of each panel is its title, so the wait ends once the first runner row has a
        // number.
        Host.waitUntil("fast form", () -> !text(page.containers.get(0).getChildAt(1), R.id.left_text).isEmpty());
        // Distance for Sepang race 1: Lion City (4) 59%, Golden Arrow (5) 58%, Silver Tide (2) 53% ...
        ViewGroup blue = page.containers.get(0);
        assertEquals("Distance", text(blue.getChildAt(0), R.id.middle_text));
        assertEquals("4", text(blue.getChildAt(1), R.id.left_text));
        assertEquals("Lion City", text(blue.getChildAt(1), R.id.middle_text));
        assertEquals("59%", text(blue.getChildAt(1), R.id.right_text));
        // Every runner of the "Jockey" category is at 0%: not available.
        assertEquals(View.VISIBLE, page.noDataContainers.get(4).getVisibility());
        assertEquals(app.getString(R.string.not_available), page.noDataTexts.get(4).getText().toString());
        // A panel with data hides its no-data overlay as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, page.noDataContainers.get(0).getVisibility());
        // The build's locale shows the dry track category in the last panel on a dry track.
        assertEquals("Dry track", text(page.containers.get(5).getChildAt(0), R.id.middle_text));

        // Blue row 3 is Silver Tide, runner 2, so this tap should select runner 2 in every panel
        // that lists it.
        swipe(blue.getChildAt(3), 20, 20);
        // Panel 4 is skipped because it shows no runners.
        for (int panel : new int[] { 0, 1, 2, 3, 5 }) {
            int selected = 0;
            for (int row = 1; row <= 5; row++) {
                View r = page.containers.get(panel).getChildAt(row);
                assertEquals(r.isSelected(), text(r, R.id.left_text).equals("2"));
                selected += r.isSelected() ? 1 : 0;
            }
            // Runner 2 may be missing from a panel's top five, so each panel has at most one
            // selected row.
            assertTrue(selected <= 1);
        }
        assertTrue(blue.getChildAt(3).isSelected());

        // A fling on a row turns the main screen's page.
        ViewFlipper flipper = main.findViewById(R.id.viewFlipper);
        // Makes the fast form the current page, so the fling below moves forward from it.
        main.gotoActivity(R.string.fast_form, false);
        // Moving from x 300 to x 20 is a fling to the left, which turns forward to the prediction
        // page.
        swipe(blue.getChildAt(1), 300, 20);
        assertEquals(String.valueOf(R.string.prediction), flipper.getCurrentView().getTag());
    }

    @Test
    public void wetTrackShowsTheWetCategory() throws Exception {
        MainActivity main = Host.openMain();
        FastFormActivityNew page = (FastFormActivityNew) Host.page(main, R.string.fast_form);
        // The track is set wet after the page has loaded, and updateData reloads it.
        app.setTrackDryOrWet(false);
        page.updateData(true);
        Host.waitUntil("wet", () -> text(page.containers.get(5).getChildAt(0), R.id.middle_text).equals("Wet track"));
        assertFalse(page.isSelectedTrack());
    }

    @Test
    public void tableVersionShowsTheSameData() throws Exception {
        // The table activity takes language, meeting and race from the application, so these are
        // set before it is built.
        app.setLanguage(0);
        app.setMeetingId(201);
        app.setRaceId(2001);
        ActivityController<FastFormActivity> controller = Robolectric.buildActivity(FastFormActivity.class).setup();
        FastFormActivity activity = controller.get();
        ViewGroup fastform = activity.findViewById(R.id.fastform);
        // Path to the blue table: first block of fastform, then its first panel, then that panel's
        // first child.
        ViewGroup blue = (ViewGroup) ((ViewGroup) fastform.getChildAt(0)).getChildAt(0);
        ViewGroup blueTable = (ViewGroup) blue.getChildAt(0);
        // Waits until the number cell of the first data row has text.
        Host.waitUntil("table", () -> ((TextView) ((ViewGroup) blueTable.getChildAt(1)).getChildAt(0)).getText().length() > 0);
        ViewGroup title = (ViewGroup) blueTable.getChildAt(0);
        assertEquals("Distance", ((TextView) title.getChildAt(1)).getText().toString());
        ViewGroup first = (ViewGroup) blueTable.getChildAt(1);
        assertEquals("4", ((TextView) first.getChildAt(0)).getText().toString());
        assertEquals("Lion City", ((TextView) first.getChildAt(1)).getText().toString().trim());
        ViewGroup orange = (ViewGroup) ((ViewGroup) fastform.getChildAt(1)).getChildAt(1);
        assertEquals(View.VISIBLE, orange.getChildAt(1).getVisibility());

        // A tap outlines runner 4 wherever it appears.
        swipe(first, 20, 20);
        // A selected row's background is built from bkg_selected_border, and other rows have no
        // background.
        assertEquals(R.drawable.bkg_selected_border, shadowOf(first.getBackground()).getCreatedFromResId());
        ViewGroup otherRow = (ViewGroup) blueTable.getChildAt(2);
        assertNull(otherRow.getBackground());

        // A restart reloads, and an answer without categories leaves the rows on screen: a tap
        // on one still outlines its runner (Golden Arrow, 5).
        RaceFastForm empty = app.getGson().create().fromJson("{\"Success\":true,\"Categories\":[]}", RaceFastForm.class);
        empty.raceId = 2001;
        // setRaceFastForm is private, so reflection stores the empty answer for race 2001, the
        // race set above.
        Method store = RacingApplication.class.getDeclaredMethod("setRaceFastForm", RaceFastForm.class);
        store.setAccessible(true);
        store.invoke(app, empty);
        // A full stop and restart cycle runs onRestart, onStart and onResume again.
        controller.pause().stop().restart().start().resume();
        // The rows on screen are still the earlier views with their data, so row 2 still shows
        // runner 5.
        assertEquals("5", ((TextView) otherRow.getChildAt(0)).getText().toString());
        swipe(otherRow, 20, 20);
        assertEquals(R.drawable.bkg_selected_border, shadowOf(otherRow.getBackground()).getCreatedFromResId());
    }
}
