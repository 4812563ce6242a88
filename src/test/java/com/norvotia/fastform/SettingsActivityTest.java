/*
 * Checks SettingsActivity against the application's settings. The language choice reloads the
 * labels in Chinese and returns the language-changed result. The notification time is stored in
 * preferences and sent to RacingApiServer as a registration, and a failed registration shows its
 * error in a toast. The sound switch stops SoundPool playback, and neither the sound switch nor
 * the notification time blocks while another thread holds the application's monitor. Each test
 * sets language 0 before building the activity, so the labels start in English.
 */
package com.norvotia.fastform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norvotia.fastform.lib.SoundPlayer;
import com.urbanairship.push.PushManager;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import racingapi.RacingApiServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private RacingApplication app;
    private SettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        app = (RacingApplication) RuntimeEnvironment.getApplication();
        app.setLanguage(0);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Taps a settings row, which opens a list dialog, then picks an item in it; notification item
     * 3, for example, is 60 minutes.
     */
    private void choose(int row, int item) {
        activity.findViewById(row).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    @Test
    public void languageReloadsTheLabelsInChinese() {
        assertEquals("Settings", text(R.id.title));
        assertEquals("10 minutes", text(R.id.value_notification));
        choose(R.id.language, 1);
        // The main looper is drained so that the relabelling has run before the labels are read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(1, app.getLanguage());
        assertEquals("设置", text(R.id.title));
        assertEquals("语言", text(R.id.title_language));
        assertEquals("中文", text(R.id.value_language));
        assertEquals("10 分钟", text(R.id.value_notification));
        assertEquals(R.integer.resultcode_language_changed, shadowOf(activity).getResultCode());
    }

    @Test
    public void notificationTimeIsStoredAndRegistered() throws Exception {
        choose(R.id.notification, 3);
        assertEquals(60, app.getNotificationTime());
        assertEquals(60, PreferenceManager.getDefaultSharedPreferences(app).getInt("NotificationTime", 0));
        assertEquals("1 hour", text(R.id.value_notification));
        // The registration is keyed by the push APID and arrives in the background, hence the wait
        // until the server holds 60 for it.
        String apid = PushManager.shared().getAPID();
        Host.waitUntil("registration", () -> RacingApiServer.registration(apid) != null
                && Integer.valueOf(60).equals(RacingApiServer.registration(apid).get("NotificationTime")));
    }

    @Test
    public void registrationFailureShowsItsMessage() throws Exception {
        // With the server stopped the request cannot connect; finally restarts it so later tests
        // still reach it.
        RacingApiServer.stop();
        try {
            choose(R.id.notification, 1);
            Host.waitUntil("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            RacingApiServer.start();
        }
        // The toast carries the connection error's own message.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Connection refused"));
    }

    @Test
    public void soundEffectsSwitchSilencesTheSounds() throws Exception {
        // soundPlayer and its soundPool are private, so reflection is used to get the SoundPool
        // the application plays through.
        Field player = RacingApplication.class.getDeclaredField("soundPlayer");
        player.setAccessible(true);
        Field pool = SoundPlayer.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(player.get(app)));
        assertTrue(((CheckBox) activity.findViewById(R.id.value_soundeffects)).isChecked());
        app.play(R.raw.click);
        assertTrue(sounds.wasResourcePlayed(R.raw.click));

        activity.findViewById(R.id.soundeffects).performClick();
        assertFalse(app.getSoundEffects());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SoundEffects", true));
        // Clearing the record makes the check below see only what was played after the switch.
        sounds.clearPlayed();
        app.play(R.raw.swoosh);
        assertFalse(sounds.wasResourcePlayed(R.raw.swoosh));
    }

    @Test
    public void soundAndNotificationTimeDoNotWaitForABackgroundFetch() throws Exception {
        // A fetch holds the application's lock for as long as its request takes.
        CountDownLatch held = new CountDownLatch(1);
        // This thread takes the application's monitor and keeps it for 5 s; the latch makes the
        // test act only once the lock is held.
        Thread fetch = new Thread(() -> {
            synchronized (app) {
                held.countDown();
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        fetch.start();
        held.await();
        long start = System.currentTimeMillis();
        activity.findViewById(R.id.soundeffects).performClick();
        choose(R.id.notification, 3);
        // Finishing both actions within 2500 ms, half the hold time, shows that neither waited for
        // the monitor.
        assertTrue(System.currentTimeMillis() - start < 2500);
        assertFalse(app.getSoundEffects());
        assertEquals(60, app.getNotificationTime());
        // join keeps the holding thread from outliving the test.
        fetch.join();
    }
}
