/*
 * Stand-in for the Android Image Cropper library's activity
 * (com.theartofdev.edmodo:android-image-cropper), which no registry serves: it shows the image
 * that CropImage.activity(uri) names and, on "Crop", cuts out the centred square, writes it as a
 * JPEG in the cache directory and returns its Uri with RESULT_OK. An image that cannot be read
 * returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE; back returns RESULT_CANCELED. Its views are
 * made in code.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity {

    private Bitmap mImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE_URI);
        try (InputStream in = getContentResolver().openInputStream(source)) {
            mImage = BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            mImage = null;
        }
        if (mImage == null) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE);
            finish();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(mImage);
        layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button cropButton = new Button(this);
        cropButton.setText("Crop");
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
        layout.addView(cropButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }

    private void crop() {
        int side = Math.min(mImage.getWidth(), mImage.getHeight());
        Bitmap cropped = Bitmap.createBitmap(mImage,
                (mImage.getWidth() - side) / 2, (mImage.getHeight() - side) / 2, side, side);

        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE);
            finish();
            return;
        }

        Intent result = new Intent();
        result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file));
        setResult(RESULT_OK, result);
        finish();
    }
}
