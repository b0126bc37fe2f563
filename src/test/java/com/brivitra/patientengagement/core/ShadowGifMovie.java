/*
 * Replaces android.graphics.Movie under Robolectric. decodeStream reads the whole stream and
 * checks the GIF signature. It then builds a Movie by reflection and stores the size and the
 * summed frame delays on that Movie's shadow. width, height, duration and draw later read back
 * those three fields from the same shadow.
 */
package com.brivitra.patientengagement.core;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stands in for the GIF renderer Robolectric lacks: a GIF's size and duration (its frames'
 * delays) are read from the file, and a frame is drawn as a solid red rectangle of that size.
 */
@Implements(Movie.class)
public class ShadowGifMovie {
    private int _width;
    private int _height;
    private int _duration;

    @Implementation
    protected static Movie decodeStream(InputStream in) {
        byte[] gif;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies until read returns 0 or -1, so the whole GIF is in memory before any header
            // byte is read.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            gif = out.toByteArray();
        } catch (IOException e) {
            return null;
        }
        // The width and height sit in bytes 6 to 9, so fewer than 10 bytes, or a missing "GIF"
        // signature, gives null as a failed decode would.
        if (gif.length < 10 || gif[0] != 'G' || gif[1] != 'I' || gif[2] != 'F') {
            return null;
        }
        // Movie has no public constructor, so it is built by reflection; Shadow.extract then
        // returns the shadow whose fields this method fills.
        Movie movie = ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
        ShadowGifMovie shadow = Shadow.extract(movie);
        // Logical screen size is a 16-bit little-endian value; for example, bytes 0x40 and 0x01
        // give 64 + 256 = 320.
        shadow._width = (gif[6] & 0xFF) | (gif[7] & 0xFF) << 8;
        shadow._height = (gif[8] & 0xFF) | (gif[9] & 0xFF) << 8;
        // Scans for each graphic control extension (0x21 0xF9 with block size 4). Its delay, in
        // hundredths of a second, is at offsets 4 and 5, so delay bytes 0x0A 0x00 add 10 * 10 =
        // 100 ms. The i + 5 bound keeps that read inside the array.
        for (int i = 0; i + 5 < gif.length; i++) {
            if ((gif[i] & 0xFF) == 0x21 && (gif[i + 1] & 0xFF) == 0xF9 && gif[i + 2] == 4) {
                shadow._duration += 10 * ((gif[i + 4] & 0xFF) | (gif[i + 5] & 0xFF) << 8);
            }
        }
        return movie;
    }

    @Implementation
    protected int width() {
        return _width;
    }

    @Implementation
    protected int height() {
        return _height;
    }

    @Implementation
    protected int duration() {
        return _duration;
    }

    /**
     * Reports success for any time, since every frame draws the same rectangle.
     */
    @Implementation
    protected boolean setTime(int time) {
        return true;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(x, y, x + _width, y + _height, paint);
    }

    @Implementation
    protected void finalize() {
    }
}
