/*
 * Shows one image full screen from an "imageUrl" intent extra. Picasso loads still images with
 * pinch zoom, and Glide loads URLs ending in ".gif" as animated GIFs. The option icon opens a
 * menu: share the URL as text, download the file through DownloadManager into the public Pictures
 * folder, or set the shown still image as wallpaper. Setting the wallpaper can go straight to the
 * system or through a crop screen first. The crop result comes back through onActivityResult,
 * which applies it. When the ObjectHolder ad flag is set, an interstitial ad is loaded at creation
 * and shown when the activity is destroyed.
 */
package com.norlazo.animeme.view;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.utilities.MessageHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewImageActivity extends Activity {

    /**
     * Data and constant needed by the activity
     */
    private Activity mActivity;
    /**
     * Its current drawable is what the wallpaper options read back as a bitmap, so it must hold
     * the loaded still image.
     */
    private ImageView mImage;
    /**
     * Drives loading, sharing, the download file extension and the GIF check; it stays empty when
     * the extra is absent.
     */
    private String imageUrl = "";
    private InterstitialAd mInterstitialAd;
    /**
     * Request code attached to the storage permission request.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 0;


    /**
     * Overrides
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        mActivity = this;

        // Collects only the permissions not yet granted, so the request dialog appears only when
        // something is missing.
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(ViewImageActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
        }

        // Extras must be present. "displayOption" defaults to true, so the option icon shows
        // unless the caller passes false.
        imageUrl = getIntent().getExtras().getString("imageUrl", "");
        boolean isMenuVissible = getIntent().getExtras().getBoolean("displayOption",true);
        ImageView option = findViewById(R.id.view_image_option_icon);

        if (!isMenuVissible) {
            option.setVisibility(View.GONE);
        }

        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });
        mImage = findViewById(R.id.view_image_full_screen_image);

        // The suffix test is case-sensitive: "a.gif" goes to Glide, while "a.GIF" goes to Picasso.
        if (!imageUrl.endsWith(".gif")) {
            Picasso.with(ViewImageActivity.this).load(imageUrl).error(R.drawable.image_not_found).into(mImage);
            // Adds pinch and double-tap zoom to the still image only.
            new PhotoViewAttacher(mImage);

        } else {
            Glide
                    .with(this)
                    .asGif()
                    .load(imageUrl)
                    .apply(new RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.RESOURCE).error(R.drawable.image_not_found))
                    .into(mImage);
        }

        // The ad is requested at creation so it has time to load before onDestroy tries to show
        // it; mInterstitialAd stays null when ads are off.
        if(ObjectHolder.getInstance().isLoadAds()){
            //initialize and request ad
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
            if(!mInterstitialAd.isLoading()&&!mInterstitialAd.isLoaded()){
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
            }
        }
    }

    //Displaying dialog
    void showDialog() {
        MaterialDialog dialog = new
                MaterialDialog
                        .Builder(mActivity)
                .items(R.array.view_image_option)
                        .negativeText("Cancel")
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // which is the index into R.array.view_image_option, so these branches
                        // must follow that array's order: share, download, wallpaper.
                        if (which == 0) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                            sendIntent.putExtra(Intent.EXTRA_TEXT, imageUrl);
                            startActivity(Intent.createChooser(sendIntent, "Share"));
                        } else if (which == 1) {

                            // Creates the app-named folder under the external storage root before
                            // the download is queued into it.
                            File direct = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));

                            if (!direct.exists()) {
                                direct.mkdirs();
                            }
                            DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                            Uri uri = Uri.parse(imageUrl);

                            DownloadManager.Request downloadRequest = new DownloadManager.Request(uri);

                            // The extension is the text after the last dot of the URL, so a URL
                            // ending "cat.png" saves as Pictures/<app name>/<random UUID>.png. The
                            // random name keeps repeated downloads from overwriting each other.
                            downloadRequest
                                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                                    .setAllowedOverRoaming(false).setTitle("Downloading Image")
                                    .setDescription("Please wait")
                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, getString(R.string.app_name) + "/" + UUID.randomUUID().toString() + "." + imageUrl.split("\\.")[imageUrl.split("\\.").length - 1]
                                    );

                            try {
                                // Only queues the download. The toast confirms the request, not
                                // that the file arrived.
                                mgr.enqueue(downloadRequest);

                                MessageHelper.showToast(getApplicationContext(), "Downloading.....");
                            } catch (SecurityException e) {
                                // Older devices refuse public storage without the permission.
                                MessageHelper.showToast(getApplicationContext(), "Failed to download, please allow the storage permission");
                            }

                        } else if (which == 2) {
                            if (!imageUrl.endsWith(".gif")) {
                                showWallpaperOption();
                            } else {
                                MessageHelper.showToast(getApplicationContext(), "GIF images cannot be set as wallpaper");
                            }

                        }
                    }
                }).show();
    }

    //wallpaper option
    void showWallpaperOption() {

        MaterialDialog dialog = new MaterialDialog
                .Builder(mActivity)
                .items(R.array.wallpaper_option)
                .negativeText("Cancel")
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Wallpaper is offered only for non-GIF URLs, so the drawable here is the
                        // bitmap Picasso placed in mImage.
                        Bitmap image = ((BitmapDrawable) mImage.getDrawable()).getBitmap();
                        // Adding the image to the gallery can fail, leaving nothing to set.
                        Uri imageUri = getImageUri(getApplicationContext(), image);
                        if (imageUri == null) {
                            MessageHelper.showToast(getApplicationContext(), "Failed to set wallpaper");
                            return;
                        }

                        // Item 0 sends the gallery copy to the crop screen, whose result is
                        // applied in onActivityResult; item 1 applies the uncropped image at once.
                        if (which == 0) {
                            CropImage.activity(imageUri)
                                    .start(mActivity);
                        } else if (which == 1) {
                            WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());

                            try (InputStream stream = getContentResolver().openInputStream(imageUri)) {
                                // On API 24 and later the image goes to both the home and lock
                                // screens. The null crop hint uses the whole image, and true
                                // allows the wallpaper to be backed up.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    myWallpaperManager.setStream(stream, null, true, WallpaperManager.FLAG_LOCK | WallpaperManager.FLAG_SYSTEM);
                                } else {
                                    myWallpaperManager.setStream(stream);
                                }
                                MessageHelper.showToast(getApplicationContext(), "Wallpaper has been set");
                            } catch (IOException e) {
                                MessageHelper.showToast(getApplicationContext(), "Failed to set wallpaper");
                            }
                        }
                    }
                })
                .show();

    }

    //getting image uri
    public Uri getImageUri(Context inContext, Bitmap image) {
        // Returns a content URI that the crop library and getContentResolver can both open, which
        // is why the bitmap is routed through the gallery.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // Each call adds a new image to the device gallery and returns its content URI, or null
        // when the gallery refuses it.
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), image, "Title", null);
        return path == null ? null : Uri.parse(path);
    }

    //Activity result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results from the crop screen are handled; other request codes are ignored.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();

                WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getApplicationContext());

                // try-with-resources closes the cropped image stream whether the wallpaper call
                // succeeds or throws.
                try (InputStream stream = getContentResolver().openInputStream(resultUri)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        myWallpaperManager.setStream(stream, null, true, WallpaperManager.FLAG_LOCK | WallpaperManager.FLAG_SYSTEM);
                    } else {
                        myWallpaperManager.setStream(stream);
                    }
                    MessageHelper.showToast(getApplicationContext(), "Wallpaper has been set");
                } catch (IOException e) {
                    MessageHelper.showToast(getApplicationContext(), "Failed to set wallpaper");
                }

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                MessageHelper.showToast(getApplicationContext(), "Unable to crop this image");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu_main items show.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        
        return super.onOptionsItemSelected(item);
    }

    /** Called when leaving the activity */
    @Override
    public void onDestroy() {
        // Shows the ad only if it finished loading; ads that are still loading or disabled are
        // skipped.
        if(mInterstitialAd!=null){
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Ends the activity at once, which in turn reaches onDestroy and its ad display.
        finish();
    }
}
