/*
 * Checks the Next To Go race card for Sepang race 1: its rows and columns in both languages, and
 * the alert tick box on each runner. Ticking a box writes an alarm, a calendar event with its
 * reminder, and preference entries; unticking removes them. The card reloads when Horse Alerts
 * returns, and the alarm posts a notification. setUp opens the main screen and keeps the page
 * activity and its table, which each test reads through cell.
 */
package com.norvotia.fastform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.norvotia.fastform.model.Race;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class NextToGoActivityTest {
    private RacingApplication app;
    private MainActivity main;
    private NextToGoActivity ntg;
    private TableLayout table;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        app = (RacingApplication) RuntimeEnvironment.getApplication();
        main = Host.openMain();
        ntg = (NextToGoActivity) Host.page(main, R.string.next_to_go);
        table = ntg.findViewById(R.id.ntg);
    }

    /**
     * Row 0 is the header and runners start at row 1; findViewById searches only that row's
     * subtree.
     */
    private String cell(int row, int id) {
        return ((TextView) table.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void raceCardListsTheRunnersPerLanguage() throws Exception {
        // Header row, six runners of Sepang race 1, the bottom line.
        assertEquals(8, table.getChildCount());
        TableRow header = ntg.findViewById(R.id.ntgHeaderRow);
        assertEquals(13, header.getChildCount());
        assertEquals("Horse", ((TextView) header.getChildAt(3)).getText().toString());
        assertEquals("1", cell(1, R.id.ntg_no));
        assertEquals("Red Lantern", cell(1, R.id.ntg_horsename));
        assertEquals("54", cell(1, R.id.ntg_kg));
        assertEquals("9", cell(1, R.id.ntg_wp));
        app.setLanguage(1);
        // Language 1 is set before main receives Settings' language-changed result; the wait
        // covers the reload that follows.
        shadowOf(main).receiveResult(Host.openFromMenu(main, 5), R.integer.resultcode_language_changed, null);
        Host.waitUntil("Chinese names", () -> table.getChildCount() == 8 && cell(1, R.id.ntg_horsename).equals("红灯笼"));
    }

    @Test
    public void tickingARunnerSchedulesItsAlertAndUntickingRemovesIt() throws Exception {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ntg.getSystemService(Context.ALARM_SERVICE));
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        Race race = app.getRaceCalendar().getMeetingById(201).getRaceById(2001);
        // The preference key is "#3" followed by the race's UTC time in ms; the entries below put
        // a digit in front of it: 0 the English name, 1 the Chinese name, 2 the race time, 6 the
        // calendar event URI.
        String key = "#3" + race.UtcRaceTime.getTime();

        app.setNotificationTime(10);
        ((CheckBox) table.getChildAt(1).findViewById(R.id.ntg_bb)).setChecked(true);
        // With a notification time of 10 minutes, a race at T ms gets an alarm at T - 600000.
        assertEquals(race.UtcRaceTime.getTime() - 10 * 60000, alarms.peekNextScheduledAlarm().triggerAtTime);
        // The first insert is the calendar event, titled with the horse name; the second is its
        // reminder with the same 10 minutes.
        assertEquals(CalendarContract.Events.CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        assertEquals("Red Lantern", resolver.getInsertStatements().get(0).getContentValues().getAsString("title"));
        assertEquals(10, (int) resolver.getInsertStatements().get(1).getContentValues().getAsInteger(CalendarContract.Reminders.MINUTES));
        assertTrue(sp.getBoolean(key, false));
        assertEquals("Red Lantern", sp.getString("0" + key, null));
        assertEquals("红灯笼", sp.getString("1" + key, null));
        assertEquals(String.valueOf(race.UtcRaceTime.getTime()), sp.getString("2" + key, null));
        // The stored event URI is kept so it can be matched against the delete after unticking.
        String event = sp.getString("6" + key, null);

        // The container toggles its box: this unticks it.
        table.getChildAt(1).findViewById(R.id.ntg_bb_container).performClick();
        // Unticking cancels the alarm, deletes that same event, and drops both the key and its
        // event entry.
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(event, resolver.getDeleteStatements().get(0).getUri().toString());
        assertFalse(sp.contains(key));
        assertFalse(sp.contains("6" + key));
    }

    @Test
    public void horseRemovedInHorseAlertsIsUntickedOnReturn() throws Exception {
        CheckBox box = table.getChildAt(1).findViewById(R.id.ntg_bb);
        box.setChecked(true);
        Intent blackBook = Host.openFromMenu(main, 4);
        Race race = app.getRaceCalendar().getMeetingById(201).getRaceById(2001);
        // The key is removed from preferences before the result arrives, so the reload reads this
        // runner as not ticked.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("#3" + race.UtcRaceTime.getTime()).commit();
        shadowOf(main).receiveResult(blackBook, R.integer.resultcode_notificaton_removed, null);
        Host.waitUntil("race card reloaded", () -> table.getChildCount() == 8
                && !((CheckBox) table.getChildAt(1).findViewById(R.id.ntg_bb)).isChecked());
    }

    @Test
    public void alarmPostsTheHorseNotification() throws Exception {
        ((CheckBox) table.getChildAt(2).findViewById(R.id.ntg_bb)).setChecked(true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ntg.getSystemService(Context.ALARM_SERVICE));
        // The alarm's PendingIntent wraps an intent for IntentReceiver; calling onReceive directly
        // runs what the alarm would deliver.
        Intent alarm = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(IntentReceiver.class.getName(), alarm.getComponent().getClassName());
        new IntentReceiver().onReceive(app, alarm);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // Row 2 of the table is Silver Tide, so the notification is titled with that horse.
        assertEquals("Silver Tide", n.extras.getString(Notification.EXTRA_TITLE));
        Race race = app.getRaceCalendar().getMeetingById(201).getRaceById(2001);
        // Expected text: RACE, the race number, the venue and the race's display time, joined with
        // dashes.
        assertEquals("RACE 1 - Sepang - " + race.DisplayTime, n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
