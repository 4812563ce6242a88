/*
 * Checks the prediction page: the ratings tables, the horse lanes and their order along the track,
 * the horse info panel, the dry and wet switch, a race run right to left, and a race with no
 * predictions. show sets a meeting and race on the application, asks main to go to the prediction
 * page, and waits for it to finish loading. The other helpers read table cells, private fields by
 * reflection, and the right margin that places each horse on the track.
 */
package com.norvotia.fastform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.norvotia.fastform.lib.FileCache;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PredictionActivityTest {
    private RacingApplication app;
    private MainActivity main;
    private PredictionActivity page;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        app = (RacingApplication) RuntimeEnvironment.getApplication();
        main = Host.openMain();
        page = (PredictionActivity) Host.page(main, R.string.prediction);
    }

    /**
     * The ids are set on the application before the page is asked to show; the wait needs both the
     * progress bar gone and the given layout visible.
     */
    private void show(int meetingId, int raceId, int layout) throws Exception {
        app.setMeetingId(meetingId);
        app.setRaceId(raceId);
        main.gotoActivity(R.string.prediction, false);
        Host.waitUntil("the race", () -> page.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && page.findViewById(layout).getVisibility() == View.VISIBLE);
    }

    /**
     * In the ratings tables, column 0 is the padded runner number, column 1 the horse name and
     * column 2 the rating percent.
     */
    private String cell(int table, int row, int column) {
        ViewGroup r = (ViewGroup) ((TableLayout) page.findViewById(table)).getChildAt(row);
        return ((TextView) r.getChildAt(column)).getText().toString();
    }

    /**
     * getDeclaredField searches only the object's own class, so a field declared on a superclass
     * throws NoSuchFieldException here.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * A smaller right margin places the horse nearer the finish.
     */
    private int margin(int id) {
        return ((ViewGroup.MarginLayoutParams) page.findViewById(id).getLayoutParams()).rightMargin;
    }

    @Test
    public void tablesAndHorsesFollowTheRatings() throws Exception {
        show(201, 2001, R.id.horse_animation_layout);
        // Dry ratings of Sepang race 1: Lion City (4) 43%, Golden Arrow (5) 41%, Red Lantern (1) 38% ...
        assertEquals("  4", cell(R.id.predictiondata, 0, 0));
        assertEquals("Lion City", cell(R.id.predictiondata, 0, 1));
        assertEquals("43%", cell(R.id.predictiondata, 0, 2));
        // Row 5 is the last of the six rows in the large table.
        assertEquals("Monsoon", cell(R.id.predictiondata_large, 5, 1));
        // Lanes follow the barrier draw (6 - entry order): horse1 is runner 6, horse6 runner 1.
        assertEquals("6", ((TextView) page.findViewById(R.id.horse1_no)).getText().toString());
        assertEquals("Red Lantern", ((TextView) page.findViewById(R.id.horse6)).getText().toString());
        // The best rated is nearest the finish: Lion City (horse3) before Red Lantern before Monsoon.
        assertTrue(margin(R.id.horse3) < margin(R.id.horse6));
        // Lion City (horse3), Red Lantern (horse6) and Monsoon (horse1, runner 6) are placed in
        // rating order.
        assertTrue(margin(R.id.horse6) < margin(R.id.horse1));
        assertNotNull(page.findViewById(R.id.horse3).getAnimation());
        assertEquals(View.VISIBLE, page.findViewById(R.id.prediction).getVisibility());

        TrackView track = page.findViewById(R.id.trackView);
        // getCreatedFromResId ties the track drawable to the resource it was loaded from.
        assertEquals(R.drawable.track_image_green, shadowOf((Drawable) field(track, "mTrackDrawable")).getCreatedFromResId());
        // The image URL is built from the racingapi_image_url format and the file name; the first
        // wait sees the file cached, the second sees the track holding it as a bitmap.
        String city = String.format(app.getString(R.string.racingapi_image_url), "3_City_small.jpg");
        Host.waitUntil("city image", () -> new FileCache(app).getFile(city).length() > 0);
        Host.waitUntil("city drawn", () -> {
            try {
                return field(track, "mCityDrawable") instanceof BitmapDrawable;
            } catch (Exception e) {
                // The lambda cannot throw the checked exception from field, so it is wrapped in an
                // AssertionError.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aRowOpensTheHorseInfo() throws Exception {
        show(201, 2001, R.id.horse_animation_layout);
        page.findViewById(R.id.prediction).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.prediction_large).getVisibility());
        ((ViewGroup) page.findViewById(R.id.predictiondata_large)).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.horseinfo).getVisibility());
        assertEquals("4 Lion City (3)", ((TextView) page.findViewById(R.id.horseinfo_horsename)).getText().toString());
        assertEquals("1st", cell(R.id.horseinfo_table, 0, 1));
        assertEquals("Distance", cell(R.id.horseinfo_table, 1, 0));
        assertEquals("1st", cell(R.id.horseinfo_table, 1, 1));
        // On a dry track the wet category is left out.
        assertEquals("Dry track", cell(R.id.horseinfo_table, 6, 0));
        page.findViewById(R.id.horseinfo).performClick();
        assertEquals(View.INVISIBLE, page.findViewById(R.id.horseinfo).getVisibility());
    }

    @Test
    public void dryWetSwitchRefetchesAndMakesItRain() throws Exception {
        show(201, 2001, R.id.horse_animation_layout);
        page.findViewById(R.id.switchDryWet).performClick();
        assertFalse(app.getTrackDryOrWet());
        // tick on the rain view is non-zero while rain is running and back to 0 once it stops.
        assertNotEquals(0L, field(page.findViewById(R.id.raining), "tick"));
        // Wet ratings: Monsoon (6) 49% leads.
        Host.waitUntil("wet table", () -> cell(R.id.predictiondata, 0, 2).equals("49%"));
        assertEquals("Monsoon", cell(R.id.predictiondata, 0, 1));
        page.findViewById(R.id.switchDryWet).performClick();
        assertTrue(app.getTrackDryOrWet());
        assertEquals(0L, field(page.findViewById(R.id.raining), "tick"));
    }

    @Test
    public void reverseRaceRunsRightToLeft() throws Exception {
        // Meeting 101 race 1002 runs right to left, so the reverse layout and finish line show and
        // the normal layout is hidden.
        show(101, 1002, R.id.horse_animation_layout_reverse);
        assertEquals(View.VISIBLE, page.findViewById(R.id.prediction_reverse).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.horse_animation_layout).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.finish_line_reverse).getVisibility());
    }

    @Test
    public void raceWithoutPredictionsIsHidden() throws Exception {
        app.setMeetingId(102);
        app.setRaceId(1013);
        main.gotoActivity(R.string.prediction, false);
        // The wait also needs an answer stored for race 1013, so a race with no predictions cannot
        // be mistaken for one still loading.
        Host.waitUntil("answer", () -> app.getRacePrediction(1013) != null
                && page.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.horse_animation_layout).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.prediction).getVisibility());
    }
}
