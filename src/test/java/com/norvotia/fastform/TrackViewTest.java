/*
 * Robolectric test, run with native graphics so that drawing really fills pixels, that renders a
 * TrackView with a red 400×100 track and a 400×40 city image into a 200×300 bitmap and checks by
 * pixel where the stretched track lands.
 */
package com.norvotia.fastform;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackViewTest {

    @Test
    public void trackStretchedShortOfTheViewMeetsItsBottom() {
        TrackView track = new TrackView(RuntimeEnvironment.getApplication());
        Bitmap image = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        track.setBitmap(TrackView.ImageCategory.Track, image);
        track.setBitmap(TrackView.ImageCategory.City, Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888));
        // The view has no parent, so layout sets its 200×300 size directly.
        track.layout(0, 0, 200, 300);
        Bitmap screen = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        track.draw(new Canvas(screen));
        // Stretched to 276 px, the track runs from 24 px down to the bottom.
        assertEquals(Color.TRANSPARENT, screen.getPixel(5, 20));
        assertEquals(Color.RED, screen.getPixel(5, 40));
        assertEquals(Color.RED, screen.getPixel(5, 299));
    }
}
