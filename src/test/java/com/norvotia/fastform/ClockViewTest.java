/*
 * Draws a ClockView into a bitmap with Robolectric's native graphics and checks that setting a
 * value adds light pixels, meaning digits were painted.
 */
package com.norvotia.fastform;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockViewTest {

    /**
     * Counts pixels whose red and green are both above 200 across the view's measured size; blue
     * is not checked.
     */
    private static int whitePixels(ClockView clock) {
        Bitmap b = Bitmap.createBitmap(clock.getMeasuredWidth(), clock.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        clock.draw(new Canvas(b));
        int white = 0;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (Color.red(b.getPixel(x, y)) > 200 && Color.green(b.getPixel(x, y)) > 200)
                    white++;
        return white;
    }

    @Test
    public void drawsItsNumberOnTheClockFace() {
        ClockView clock = new ClockView(RuntimeEnvironment.getApplication());
        // UNSPECIFIED specs let the view pick its own size, which must be 60 px wide.
        clock.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(60, clock.getMeasuredWidth());
        int blank = whitePixels(clock);
        clock.setValue(88);
        assertEquals(88, clock.getValue());
        // The exact count depends on font rendering, so the test asks only for more than 20 extra
        // light pixels.
        assertTrue(whitePixels(clock) > blank + 20);
    }
}
