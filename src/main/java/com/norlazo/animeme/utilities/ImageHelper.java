/*
 * Loads an image file as a smaller Bitmap by having BitmapFactory subsample it towards a requested
 * size. shrink does the decoding and calcSize picks the sample factor from the bounds read in the
 * first pass.
 */
package com.norlazo.animeme.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageHelper {
    /**
     * Decodes in two passes: the first reads only the size, the second decodes with the sample
     * size from calcSize.
     */
    public static Bitmap shrink(final String selectedImagePath, int reqWidth, int reqHeight){
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag the first decode only fills outWidth and outHeight and returns no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(selectedImagePath, options);

        options.inSampleSize = calcSize(options,reqWidth,reqHeight);
        options.inJustDecodeBounds = false;
        final Bitmap shrinkBitmap = BitmapFactory.decodeFile(selectedImagePath, options);

        return shrinkBitmap;
    }

    /**
     * Divides the shorter side by its requested counterpart and rounds. A 4000x3000 image with
     * 800x600 requested gives round(3000/600)=5. An image within both limits keeps 1.
     */
    public static int calcSize(BitmapFactory.Options options,int reqWidth , int reqHeight){
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if(height > reqHeight || width > reqWidth){
            if(width > height){
                inSampleSize = Math.round((float)height/reqHeight);
            } else {
                inSampleSize = Math.round((float)width/reqWidth);
            }
        }

        return inSampleSize;
    }
}
