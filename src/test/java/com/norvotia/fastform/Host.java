package com.norvotia.fastform;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.norvotia.fastform.common.Utils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import racingapi.RacingApiServer;

/**
 * The host's side of a run under Robolectric, shared by the tests and the launcher: the racing
 * API stand-in, a fresh process state for the app's statics, and the SDK 35 sandbox flag that
 * LocalActivityManager trips over.
 */
public class Host {

    public static void prepare() throws Exception {
        RacingApiServer.start();
        // ActivityThread's sdk-sandbox check needs a system context Robolectric lacks: switch the
        // check off, as on a device without the SDK sandbox.
        Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
        Class<?> featureFlags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
        Field field = flags.getDeclaredField("FEATURE_FLAGS");
        field.setAccessible(true);
        field.set(null, Proxy.newProxyInstance(featureFlags.getClassLoader(), new Class<?>[] { featureFlags },
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        // Robolectric answers getParent() from its shadow, not from the parent that
        // LocalActivityManager attached: hand the attached one on, as a device would, with the
        // application's resources.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ParentLink());
        // A new process: the app's statics start over.
        setStatic(RacingApplication.class, "currentLanguage", -1);
        setStatic(RacingApplication.class, "currentNotificationTime", -1);
        RacingApplication.advertisementNameList.clear();
        RacingApplication.advertisementInterval = 5;
        RacingApplication.adImageStorage = Files.createTempDirectory("ads").toString() + File.separator;
        Utils.numberOfSwips = 0;
        Utils.predictionShown = false;
        Utils.reverseAnimation = false;
        Utils.actionDownXValue = 0;
        NextToGoActivity.refreshNextMeeting = true;
    }

    static class ParentLink implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
            try {
                Field parent = Activity.class.getDeclaredField("mParent");
                parent.setAccessible(true);
                if (parent.get(activity) != null) {
                    shadowOf(activity).setParent((Activity) parent.get(activity));
                    // On the devices of its time an embedded page shared the application's
                    // resources, so the language the app sets on them reached every page.
                    Field resources = ContextThemeWrapper.class.getDeclaredField("mResources");
                    Field theme = ContextThemeWrapper.class.getDeclaredField("mTheme");
                    resources.setAccessible(true);
                    theme.setAccessible(true);
                    resources.set(activity, activity.getApplication().getResources());
                    theme.set(activity, null);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }

        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper, as a device would, until the condition holds (10 s at most). */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Starts the splash with its window laid out before onResume asks for the calendar: the
     * splash measures itself when the calendar arrives, and on a device the layout pass is far
     * quicker than the network, which in a test it need not be.
     */
    public static SplashActivity startSplash(Intent intent) {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class, intent);
        c.create().start().postCreate(null).visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return c.resume().postResume().topActivityResumed(true).get();
    }

    /** Goes through the splash into the main screen, in English, and waits for the race card. */
    public static MainActivity openMain() throws Exception {
        RacingApplication app = (RacingApplication) RuntimeEnvironment.getApplication();
        app.setLanguage(0);
        SplashActivity splash = startSplash(null);
        waitUntil("swipe bar", () -> splash.findViewById(R.id.swipe_bar).getVisibility() == View.VISIBLE);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0);
        splash.onFling(down, down, -2000, 0);
        MainActivity main = startNext(splash);
        ViewFlipper flipper = main.findViewById(R.id.viewFlipper);
        waitUntil("main screen", () -> flipper.getChildCount() == 4);
        waitUntil("race card", () -> ((ViewGroup) page(main, R.string.next_to_go).findViewById(R.id.ntg)).getChildCount() > 1);
        return main;
    }

    /** Taps a side menu item that opens its own screen, and gives the intent it started. */
    public static Intent openFromMenu(MainActivity main, int position) {
        ListView menu = main.findViewById(R.id.mainMenu);
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    /** Flings the main screen's pages forward (to the left) or back (to the right). */
    public static void swipe(MainActivity main, boolean forward) {
        MotionEvent start = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0);
        MotionEvent end = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, forward ? 50 : 550, 200, 0);
        main.onFling(start, end, forward ? -1000 : 1000, 0);
    }

    /** The embedded page of the main screen registered under the given id. */
    public static Activity page(MainActivity main, int id) {
        return main.getLocalActivityManager().getActivity(String.valueOf(id));
    }

    /** Starts the activity that the given one asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        try {
            Class<T> c = (Class<T>) Class.forName(next.getComponent().getClassName());
            if (c == SplashActivity.class)
                return (T) startSplash(next);
            return Robolectric.buildActivity(c, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
