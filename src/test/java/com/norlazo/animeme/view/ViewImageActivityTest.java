/*
 * Uploads a real PNG to Backendless Files, opens ViewImageActivity on its URL and walks the option
 * menu: Share, Download, then Set as Wallpaper with and without cropping. The choose, shared and
 * downloaded helpers come from MemeListFragmentTest; choose's return value is compared with the
 * entries each menu offers.
 */
package com.norlazo.animeme.view;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.backendless.Backendless;
import com.norlazo.animeme.R;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.norlazo.animeme.AppTestSupport.startApp;
import static com.norlazo.animeme.AppTestSupport.waitUntil;
import static com.norlazo.animeme.view.MemeListFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewImageActivityTest {

    @Test
    public void shareDownloadAndSetAsWallpaper() throws Exception {
        startApp();
        Context app = RuntimeEnvironment.getApplication();
        File png = File.createTempFile("wallpaper", ".png");
        // The placeholder drawable's bytes are written to a temp file and uploaded under
        // "wallpaper", so the URL points to a file that really decodes.
        Files.write(png.toPath(), app.getResources().openRawResource(R.drawable.image_placeholder).readAllBytes());
        String url = Backendless.Files.upload(png, "wallpaper").getFileURL();

        ViewImageActivity activity = Robolectric.buildActivity(ViewImageActivity.class,
                new Intent(app, ViewImageActivity.class).putExtra("imageUrl", url)).setup().get();
        ImageView image = activity.findViewById(R.id.view_image_full_screen_image);
        // A BitmapDrawable alone is not enough, because the image_not_found fallback is one too.
        // The load counts as done only once the bitmap was made from some other resource.
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId() != R.drawable.image_not_found);

        activity.findViewById(R.id.view_image_option_icon).performClick();
        assertEquals(Arrays.asList("Share", "Download", "Set as Wallpaper"), choose("Share"));
        assertEquals(url, shared());

        activity.findViewById(R.id.view_image_option_icon).performClick();
        choose("Download");
        assertEquals(url, downloaded(0));

        activity.findViewById(R.id.view_image_option_icon).performClick();
        choose("Set as Wallpaper");
        assertEquals(Arrays.asList("Crop and Set", "Set Without Cropping"), choose("Set Without Cropping"));
        assertEquals("Wallpaper has been set", ShadowToast.getTextOfLatestToast());
        // Robolectric's WallpaperManager shadow keeps the bitmap set for the system screen, so a
        // non-null value shows the wallpaper was applied.
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));

        // cropping first: the cropper crops the image saved to the gallery, its result sets the wallpaper
        activity.findViewById(R.id.view_image_option_icon).performClick();
        choose("Set as Wallpaper");
        choose("Crop and Set");
        // The crop is started for a result, so the request Intent is taken from the for-result
        // queue and reused below to deliver the answer.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        ((ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // The toast count is taken before the result is delivered, because the earlier toast
        // already has the same text. Exactly one new toast proves the crop result itself set the
        // wallpaper.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Wallpaper has been set", ShadowToast.getTextOfLatestToast());
    }
}
