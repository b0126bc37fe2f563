/*
 * Plays a GIF resource in a 400 by 160 GifView, with the GIF movie shadowed and native graphics
 * enabled, and samples pixels to check that the frame is scaled to fit and centred. After release,
 * drawing the view is expected to leave the bitmap white.
 */
package com.brivitra.patientengagement.core.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.ShadowGifMovie;
import com.brivitra.patientengagement.core.TestHostActivity;
import com.brivitra.patientengagement.core.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGifMovie.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifViewTest {

    @Test
    public void gifPlaysScaledToFitAndCentredInTheView() {
        TestHostActivity activity = Robolectric.setupActivity(TestHostActivity.class);
        final GifView gif = new GifView(activity);
        // Measure and layout are done by hand because the view is never attached to a window, so
        // nothing else would give it a size.
        gif.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
        gif.layout(0, 0, 400, 160);
        final Bitmap frame = Bitmap.createBitmap(400, 160, Bitmap.Config.ARGB_8888);

        // the 32x16 GIF is scaled 10x to 320x160 and centred: from x = 40 to x = 360
        gif.playGifResource(R.raw.wp_mychartnow_bedside_welcome, GifView.REPEAT_LOOP);
        // Each poll clears the bitmap to white and redraws until the centre pixel turns red, which
        // shows that a frame has been drawn.
        TestSession.await(() -> {
            frame.eraseColor(Color.WHITE);
            gif.draw(new Canvas(frame));
            return frame.getPixel(200, 80) == Color.RED;
        });
        // Probes 10 px outside and 5 px inside each edge of the expected 40 to 360 span: x = 30
        // and 370 must stay background, while 45 and 355 must be GIF.
        assertEquals(Color.WHITE, frame.getPixel(30, 80));
        assertEquals(Color.RED, frame.getPixel(45, 80));
        assertEquals(Color.RED, frame.getPixel(355, 80));
        assertEquals(Color.WHITE, frame.getPixel(370, 80));

        gif.release();
        frame.eraseColor(Color.WHITE);
        gif.draw(new Canvas(frame));
        // The centre, red before, must stay white after release, so the released view draws
        // nothing.
        assertEquals(Color.WHITE, frame.getPixel(200, 80));
    }
}
