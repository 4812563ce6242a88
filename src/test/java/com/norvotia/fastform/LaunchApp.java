/*
 * Drives the app through its first screens and records each one as it settles. The launcher intent
 * starts the splash through Host, the first-start language dialog is answered when one is showing,
 * the test waits for the swipe bar, then flings to the main screen, waits for the Next To Go race
 * card, and swipes until the advertisement page appears. Host supplies the activity starts, the
 * waits and the page lookups. show prints each screen's visible text and writes a PNG of it, using
 * collect to walk the view tree. Each wait has to pass before the next screen's views are read.
 */
package com.norvotia.fastform;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): the racing API stand-in comes up, then the app starts from its
 * launcher activity as on a device, the main looper runs until each screen settles, and each screen
 * is printed as text and written as a PNG to target/screens/. -Dlanguage=0|1 answers the first-start
 * language question.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        Host.prepare();
        RacingApplication app = (RacingApplication) RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the activity the manifest marks as launcher, so the
        // run starts from whatever class the manifest names; null means there is no such activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity", launch);
        Activity splash = Host.startSplash(launch);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing AlertDialog is taken as the language question; when none is up, the
        // splash is read as it is.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            // The dialog lays itself out on the main looper's next turn.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("the language choices are not shown", show("language", splash).contains("English"));
            // Integer.getInteger reads the system property named language and falls back to item 0
            // when it is unset or not a number.
            shadowOf((AlertDialog) dialog).clickOnItem(Integer.getInteger("language", 0));
            // splash is rebound to the activity Host.startNext returns after the choice, so later
            // lookups use the screen now on top.
            splash = Host.startNext(splash);
        }
        View swipeBar = splash.findViewById(R.id.swipe_bar);
        // The wait ends when the swipe bar shows or when some dialog is up in its place, so a
        // dialog ends it instead of letting it time out.
        Host.waitUntil("the splash to load", () -> swipeBar.getVisibility() == View.VISIBLE
                || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        show("splash", splash);
        // A hidden swipe bar means the splash stopped at a dialog; that screen has been saved and
        // the run ends here without failing.
        if (swipeBar.getVisibility() != View.VISIBLE)
            return;

        // A left fling: the finger moves from x 300 to x 50 on the same row within 100 ms, and the
        // velocity passed below is -2000 in x, so the positions and the velocity both describe a
        // swipe to the left.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0);
        MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 50, 300, 0);
        ((SplashActivity) splash).onFling(down, up, -2000, 0);
        Activity main = Host.startNext(splash);
        ViewFlipper flipper = main.findViewById(R.id.viewFlipper);
        // Both conditions must hold: the flipper has its four pages and the progress view is gone.
        Host.waitUntil("the main screen", () -> flipper.getChildCount() == 4
                && main.findViewById(R.id.progress).getVisibility() == View.GONE);
        Activity nextToGo = Host.page((MainActivity) main, R.string.next_to_go);
        // More than one child means rows beyond the first have been added to the race card table.
        Host.waitUntil("the race card", () -> ((ViewGroup) nextToGo.findViewById(R.id.ntg)).getChildCount() > 1);
        show("main", main);

        // Swipe to the prediction page and back: AdInterval is 4, so the fifth swipe brings in the
        // advertisement page.
        for (boolean forward : new boolean[] { true, true, false, false, true })
            Host.swipe((MainActivity) main, forward);
        Activity ad = Host.page((MainActivity) main, R.string.advertisement);
        assertNotNull("no advertisement page", ad);
        ImageView image = ad.findViewById(R.id.advertisement_image);
        // The image view holds a BitmapDrawable only once the stored image has been decoded and
        // set.
        Host.waitUntil("the advertisement image", () -> image.getDrawable() instanceof BitmapDrawable);
        show("advertisement", main);
    }

    /**
     * Prints the visible text of the top window and saves a PNG named after the screen, returning
     * the text so callers can assert on it. When a dialog is showing, the text comes from the
     * dialog's window, and the PNG draws the activity first with the dialog centred over it.
     * Math.max(1, ...) keeps createBitmap from getting a zero size when the decor view has not
     * been measured, which it rejects with an exception.
     */
    private static String show(String name, Activity activity) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")" + text);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        if (root != screen) {
            Canvas canvas = new Canvas(bitmap);
            // Centring offset: on a 1080 by 1920 screen, a 900 by 600 dialog is drawn after moving
            // the canvas by (90, 660).
            canvas.translate((screen.getWidth() - root.getWidth()) / 2f, (screen.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
        }
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists; the result is ignored, and the
        // stream below throws if the folder could not be made.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return text.toString();
    }

    /**
     * Depth-first walk that appends the text of each visible, non-empty TextView on its own
     * indented line. A view that is not VISIBLE, or is laid out with zero width, is skipped
     * together with its whole subtree. For a ViewFlipper only the current child is walked, so
     * pages kept off screen do not show up in the text.
     */
    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE || (view.isLaidOut() && view.getWidth() == 0))
            return;
        // Subclasses of TextView, such as buttons, are picked up here as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append("\n  ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            if (view instanceof ViewFlipper) {
                ViewFlipper flipper = (ViewFlipper) view;
                if (flipper.getCurrentView() != null)
                    collect(flipper.getCurrentView(), text);
                return;
            }
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
