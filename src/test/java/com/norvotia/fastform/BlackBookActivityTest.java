/*
 * Runs the black book screen under Robolectric against horse alerts written straight into default
 * SharedPreferences. One test covers listing by language, unticking, long-click delete and saving
 * on close. The other covers swipe-to-delete, tap-to-reset and a close with no changes. Each test
 * starts from setUp's two ticked horses for the same race time, after Host.prepare has reset the
 * app's statics.
 */
package com.norvotia.fastform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlackBookActivityTest {
    /**
     * Race time in milliseconds: it ends every stored key and is formatted into the row titles.
     */
    private static final long RACE = 1797524340000L;
    private RacingApplication app;
    private SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        // Starts the local racing API server and resets the app's statics before the activity is
        // built.
        Host.prepare();
        app = (RacingApplication) RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        // Two ticked horses, stored as Next to go stores them.
        store("#3" + RACE, "Red Lantern", "红灯笼");
        store("#6" + RACE, "Silver Tide", "银潮");
    }

    /**
     * Writes one alert as the screen reads it: the tick under the key itself, then the English
     * name, Chinese name, race time and a content URI under the key prefixed with 0, 1, 2 and 6.
     * commit() writes synchronously, so the activity sees the entries when it is created.
     */
    private void store(String key, String english, String chinese) {
        sp.edit().putBoolean(key, true).putString("0" + key, english).putString("1" + key, chinese)
                .putString("2" + key, String.valueOf(RACE)).putString("6" + key, "content://x/1").commit();
    }

    /**
     * Text of the title view in the given row of the book list.
     */
    private String title(LinearLayout book, int row) {
        return ((TextView) book.getChildAt(row).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void listsTheHorsesAndSavesTheChanges() throws Exception {
        // A horse with no Chinese name is not listed in Chinese, and a save keeps it.
        store("#9" + RACE, "Morning Dew", "");
        // In Chinese, Morning Dew (empty Chinese name) gets no row, so only two rows remain.
        app.setLanguage(1);
        BlackBookActivity activity = Robolectric.buildActivity(BlackBookActivity.class).setup().get();
        LinearLayout book = activity.findViewById(R.id.blackbook);
        assertEquals(2, book.getChildCount());
        // The expected date is formatted in the test JVM's default time zone.
        String date = new SimpleDateFormat("dd/MM/yyyy").format(new Date(RACE));
        assertEquals("红灯笼 " + date, title(book, 0));
        // The screen's own title also follows language 1.
        assertEquals("马匹提醒", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        // Untick the first, delete the second, close: the first keeps its row unticked, the
        // second is gone.
        ((CheckBox) book.getChildAt(0).findViewById(R.id.checkbox)).setChecked(false);
        View second = book.getChildAt(1);
        // A long click puts the row in delete mode, swapping the checkbox for the delete button.
        assertTrue(second.performLongClick());
        assertEquals(View.VISIBLE, second.findViewById(R.id.btnDelete).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.checkbox).getVisibility());
        second.findViewById(R.id.btnDelete).performClick();
        assertEquals(1, book.getChildCount());
        // Deleting sets the result code at once, before the screen is closed.
        assertEquals(R.integer.resultcode_notificaton_removed, shadowOf(activity).getResultCode());

        activity.findViewById(R.id.btnClose).performClick();
        // The main looper is run until the close has finished the activity.
        Host.waitUntil("saved", activity::isFinishing);
        // An unticked horse keeps its entries with the tick stored as false; a deleted horse loses
        // every key, prefixed or not.
        assertFalse(sp.getBoolean("#3" + RACE, true));
        assertEquals("Red Lantern", sp.getString("0#3" + RACE, null));
        assertFalse(sp.contains("#6" + RACE));
        assertFalse(sp.contains("0#6" + RACE));
        assertFalse(sp.contains("2#6" + RACE));
        // The horse hidden in Chinese is saved untouched.
        assertTrue(sp.getBoolean("#9" + RACE, false));
        assertEquals("Morning Dew", sp.getString("0#9" + RACE, null));
    }

    @Test
    public void aSwipeRevealsDeleteAndATapHidesIt() {
        app.setLanguage(0);
        BlackBookActivity activity = Robolectric.buildActivity(BlackBookActivity.class).setup().get();
        LinearLayout book = activity.findViewById(R.id.blackbook);
        // The English list keeps the same order, with Silver Tide in the second row.
        assertTrue(title(book, 1).startsWith("Silver Tide "));
        View row = book.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // Down at x 100 and up at x 160: a 60 px move to the right on the first row reveals its
        // delete button.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 160, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 160, 10, 0));
        assertEquals(View.VISIBLE, row.findViewById(R.id.btnDelete).getVisibility());
        // A tap on a row puts the boxes back first.
        book.getChildAt(1).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.btnDelete).getVisibility());
        // The tap only reset the other row, so the second row's box stays ticked.
        assertTrue(((CheckBox) book.getChildAt(1).findViewById(R.id.checkbox)).isChecked());
        // Closing without a change saves nothing.
        activity.findViewById(R.id.btnClose).performClick();
        // With nothing changed, close finishes the activity without waiting, and the stored tick
        // is unchanged.
        assertTrue(activity.isFinishing());
        assertTrue(sp.getBoolean("#3" + RACE, false));
    }
}
