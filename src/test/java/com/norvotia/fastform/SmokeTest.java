package com.norvotia.fastform;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void splashOpens() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RacingApplication);
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.swipe_bar).getVisibility());
    }
}
