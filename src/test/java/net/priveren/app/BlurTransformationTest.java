package net.priveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlurTransformationTest {

    @Test
    public void transformReturnsABitmapOfTheInputsSizeAndLeavesTheInputToGlide() {
        Bitmap input = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);

        Bitmap blurred = new BlurTransformation(AppTestSupport.context()).transform(new BitmapPoolAdapter(), input, 40, 40);

        // Robolectric's RenderScript computes no blur (its native calls do nothing), so no pixel
        // values are asserted.
        assertEquals(40, blurred.getWidth());
        assertEquals(40, blurred.getHeight());
        // The input is Glide's, which may still show or reuse it.
        assertFalse(input.isRecycled());
    }
}
