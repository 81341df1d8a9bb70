/*
 * Checks ImageHelper.calcSize, the subsampling factor for a bitmap, when only outWidth and
 * outHeight are set on the options.
 */
package com.norlazo.animeme.utilities;

import android.graphics.BitmapFactory;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ImageHelperTest {
    @Test
    public void calcSizeDividesTheShorterSideRounded() {
        assertEquals(1, calcSize(1000, 800, 1000, 1000));
        // The shorter side 2500 divided by 1000 is 2.5, which rounds to 3; 800 / 1000 gives 1, and
        // 1000 / 500 gives 2.
        assertEquals(3, calcSize(4000, 2500, 1000, 1000));
        assertEquals(2, calcSize(1000, 4000, 500, 500));
    }

    private static int calcSize(int width, int height, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return ImageHelper.calcSize(options, reqWidth, reqHeight);
    }
}
