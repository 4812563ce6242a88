/*
 * Checks MainActivity's header, side menu, swipes, country and date pickers, today's meeting list
 * and the language reload against the race calendar the app holds after Host.prepare. Every test
 * starts from the main screen Host.openMain returns and reads the flipper, whose visible child's
 * tag tells which page is shown. The expected names and ids (Sepang, Kranji, meetings 101, 102 and
 * 201, races 1011, 2001 and 2002) come from that calendar data, so they have to change along with
 * it.
 */
package com.norvotia.fastform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.norvotia.fastform.model.Meeting;
import com.norvotia.fastform.model.RaceCalendar;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private RacingApplication app;
    private MainActivity main;
    private ViewFlipper flipper;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        app = (RacingApplication) RuntimeEnvironment.getApplication();
        main = Host.openMain();
        flipper = main.findViewById(R.id.viewFlipper);
    }

    /**
     * The cast fails with ClassCastException if the id names a view that is not a TextView.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The page on screen: the flipper's one visible child. */
    private String shown() {
        // Each page's tag is its title string id stored as a String, so callers compare it with
        // String.valueOf(R.string...). The assertNull stops the test if a second page is visible,
        // and null is returned when no page is visible.
        String tag = null;
        for (int i = 0; i < flipper.getChildCount(); i++) {
            if (flipper.getChildAt(i).getVisibility() == View.VISIBLE) {
                assertNull("two pages visible", tag);
                tag = (String) flipper.getChildAt(i).getTag();
            }
        }
        return tag;
    }

    private void click(ListView list, int position) {
        // performItemClick needs a row view, so one is built from the adapter; position is also
        // passed as the id, so a listener that reads the id sees the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void headerShowsTheSelectedRaceAndCountdown() {
        // The starting page is Next To Go, showing Sepang race 1 of meeting 201.
        assertEquals(String.valueOf(R.string.next_to_go), shown());
        assertEquals("1", text(R.id.raceNumber));
        assertEquals("1100m", text(R.id.distance));
        assertEquals("Sepang", text(R.id.location));
        assertEquals(" - Maiden", text(R.id.description));
        assertTrue(text(R.id.course).endsWith(" - Turf"));
        assertEquals("Malaysia", text(R.id.country));
        assertEquals("0", text(R.id.cd_days));
        // The countdown is read as hours plus minutes: 0 hours and 18 minutes give 18, which
        // passes, while 1 hour and 5 minutes give 65, which fails the 25-minute bound.
        int minutes = Integer.parseInt(text(R.id.cd_minutes)) + 60 * Integer.parseInt(text(R.id.cd_hours));
        assertTrue(minutes > 0 && minutes <= 25);
    }

    @Test
    public void sideMenuFlipsPagesAndOpensScreens() throws Exception {
        main.findViewById(R.id.btnMenu).performClick();
        assertTrue(main.isMenuVisible());
        ListView menu = main.findViewById(R.id.mainMenu);
        // Seven menu entries: per the asserts below, position 2 flips to Fast Form, 4 starts
        // BlackBookActivity and 6 starts a view of link_url.
        assertEquals(7, menu.getAdapter().getCount());
        click(menu, 2);
        assertEquals(String.valueOf(R.string.fast_form), shown());
        // The menu is not hidden at once after a choice, so the test waits before the next click.
        Host.waitUntil("menu closed", () -> !main.isMenuVisible());

        click(menu, 4);
        Intent blackBook = shadowOf(main).getNextStartedActivity();
        assertEquals(BlackBookActivity.class.getName(), blackBook.getComponent().getClassName());
        click(menu, 6);
        assertEquals(app.getString(R.string.link_url), shadowOf(main).getNextStartedActivity().getDataString());
        // The meeting dates of the current country sit under the menu.
        ListView races = main.findViewById(R.id.racesList);
        assertEquals(1, races.getAdapter().getCount());
        // Meeting 101's country has two meeting dates, against one for the starting meeting;
        // reinitSideMenu rebuilds the list from the new meeting id.
        app.setMeetingId(101);
        main.reinitSideMenu();
        assertEquals(2, races.getAdapter().getCount());
        click(races, 1);
        // Choosing the second date selects meeting 102 and, with it, race 1011.
        assertEquals(102, app.getMeetingId());
        assertEquals(1011, app.getRaceId());
    }

    @Test
    public void swipesFlipPagesAndInsertTheAdvertisement() throws Exception {
        Host.swipe(main, true);
        // Forward swipes step through Next To Go, Fast Form and Prediction; two backward swipes
        // return to Next To Go.
        assertEquals(String.valueOf(R.string.fast_form), shown());
        Host.swipe(main, true);
        assertEquals(String.valueOf(R.string.prediction), shown());
        Host.swipe(main, false);
        Host.swipe(main, false);
        assertEquals(String.valueOf(R.string.next_to_go), shown());
        // AdInterval is 4: the fifth swipe shows the advertisement page with a stored image.
        Host.swipe(main, true);
        assertEquals(String.valueOf(R.string.advertisement), shown());
        Activity ad = Host.page(main, R.string.advertisement);
        ImageView image = ad.findViewById(R.id.advertisement_image);
        Host.waitUntil("ad image", () -> image.getDrawable() instanceof BitmapDrawable);
        // The next swipe moves on and takes the advertisement out again.
        Host.swipe(main, true);
        assertEquals(String.valueOf(R.string.fast_form), shown());
        // Taking the advertisement out leaves the flipper with its four regular pages again.
        assertEquals(4, flipper.getChildCount());
    }

    @Test
    public void advertisementPageClosesWithoutImages() throws Exception {
        // The splash cached the ad settings, but no image was stored.
        assertNotNull(app.getRaceAdvertisement());
        // Emptying the static list of stored image names is what makes the advertisement activity
        // finish during setup.
        RacingApplication.advertisementNameList.clear();
        AdvertisementActivity ad = org.robolectric.Robolectric.buildActivity(AdvertisementActivity.class).setup().get();
        assertTrue(ad.isFinishing());
    }

    @Test
    public void countryPickerChangesTheMeeting() throws Exception {
        main.findViewById(R.id.country).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two countries in the calendar give two choices; item 0 is Singapore, whose meeting is
        // 101.
        assertEquals(2, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(0);
        assertEquals(101, app.getMeetingId());
        Host.waitUntil("Singapore header", () -> text(R.id.country).equals("Singapore"));
        assertEquals("Kranji", text(R.id.location));
    }

    @Test
    public void datePickerOffersTheCountrysOtherMeetingDates() throws Exception {
        // Sepang has a single meeting.
        main.findViewById(R.id.currentmeeting).performClick();
        // Starting from Sepang, the toast replaces the dialog because there is no other date to
        // choose.
        assertEquals("No other meeting dates available.", ShadowToast.getTextOfLatestToast());
        app.setMeetingId(101);
        main.findViewById(R.id.currentmeeting).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(1);
        assertEquals(102, app.getMeetingId());
        assertEquals(1011, app.getRaceId());
    }

    @Test
    public void countryPickerWithOneCountryToasts() {
        RaceCalendar calendar = app.getRaceCalendar();
        ArrayList<Meeting> singapore = calendar.getMeetingsByCountry("Singapore");
        // Cutting the calendar's meetings down to Singapore's leaves a single country, so the
        // picker shows a toast instead of a list.
        calendar.Meetings = singapore.toArray(new Meeting[0]);
        main.findViewById(R.id.country).performClick();
        assertEquals("No other countries available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void todaysMeetingSelectsARaceAndReturnsToNextToGo() throws Exception {
        main.findViewById(R.id.raceNumber).performClick();
        assertEquals(String.valueOf(R.string.todays_meeting), shown());
        Activity today = Host.page(main, R.string.todays_meeting);
        ListView races = today.findViewById(R.id.meetings);
        // The list is filled later, so the wait is for the adapter to exist and to hold both races
        // of the meeting.
        Host.waitUntil("races", () -> races.getAdapter() != null && races.getAdapter().getCount() == 2);
        assertTrue(((TextView) today.findViewById(R.id.firstrace)).getText().toString().startsWith("Sepang - "));
        click(races, 1);
        // Row 1 is race 2002; choosing it also flips back to Next To Go and the header moves to
        // race 2.
        assertEquals(2002, app.getRaceId());
        assertEquals(String.valueOf(R.string.next_to_go), shown());
        Host.waitUntil("race 2 header", () -> text(R.id.raceNumber).equals("2"));
    }

    @Test
    public void countryAndNextToGoWaitForTheNewLanguagesCalendar() {
        // Settings has switched to Chinese, whose calendar has not come yet.
        app.setLanguage(1);
        main.findViewById(R.id.country).performClick();
        // No dialog appears while the new language's calendar is missing; menu item 0 still shows
        // Next To Go, and the race id stays 2001.
        assertNull(ShadowDialog.getLatestDialog());
        Host.openFromMenu(main, 0);
        assertEquals(String.valueOf(R.string.next_to_go), shown());
        assertEquals(2001, app.getRaceId());
    }

    @Test
    public void languageResultReloadsTheHeader() throws Exception {
        // Menu item 5 starts SettingsActivity; receiveResult then hands the language-changed code
        // to main as if Settings had finished with it.
        Intent settings = Host.openFromMenu(main, 5);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        app.setLanguage(1);
        shadowOf(main).receiveResult(settings, R.integer.resultcode_language_changed, null);
        Host.waitUntil("Chinese header", () -> text(R.id.location).equals("雪邦"));
        assertEquals("场次", text(R.id.race));
        // The page on screen reloads too: the race card's titles and names.
        Activity ntg = Host.page(main, R.string.next_to_go);
        android.widget.TableRow titles = ntg.findViewById(R.id.ntgHeaderRow);
        // Column 3 of the header row is the horse name title.
        Host.waitUntil("Chinese race card", () -> ((TextView) titles.getChildAt(3)).getText().toString().equals("马名"));
    }
}
