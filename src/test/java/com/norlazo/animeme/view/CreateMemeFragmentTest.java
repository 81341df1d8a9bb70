/*
 * Robolectric tests for the Create/Upload screen. Each test logs in a new user, fills in the
 * screen as a user would and presses create, and most then query Backendless for what was saved. A
 * meme or wallpaper comes either from a gallery pick, which pickImage answers with a real PNG in
 * Robolectric's media store, or from a typed URL. The successful cases check the stored fields,
 * that an uploaded file downloads again, and that the screen hands over to the matching list. The
 * other tests check each validation toast in the order the screen reaches them, the storage
 * permission asked for before the gallery opens, and that a save started just before the screen
 * closes still completes.
 */
package com.norlazo.animeme.view;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.backendless.Backendless;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Meme;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.Wallpaper;
import com.norlazo.animeme.utilities.BackendlessHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import static com.norlazo.animeme.AppTestSupport.loginNewUser;
import static com.norlazo.animeme.AppTestSupport.openScreen;
import static com.norlazo.animeme.AppTestSupport.startApp;
import static com.norlazo.animeme.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateMemeFragmentTest {

    /** Logs a new user in and opens the drawer's Create/Upload screen as MainActivity does. */
    private SingleActivity openCreateScreen(String username) throws Exception {
        startApp();
        loginNewUser(username);
        return openScreen("Create/Upload", "CreateMemeFragment", "", "");
    }

    /** Taps the sample image and answers the gallery's pick with an image file, then waits for its upload. */
    private void pickImage(SingleActivity activity) throws Exception {
        // Granting storage access first makes the tap open the gallery and not a permission
        // request, as the permission test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageView image = activity.findViewById(R.id.create_meme_sample_image);
        image.performClick();
        // The tap must start a gallery pick; its intent is kept so the result can be sent back
        // against it.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A photo in the device's gallery (Robolectric's media provider), as the picker answers with it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Inserting a row yields a content URI, and its DATA column gives the file path the
        // provider assigned.
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        String path;
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            path = cursor.getString(0);
        }
        // The parent folder may be missing in the test file system, and FileOutputStream cannot
        // create a file without it.
        new File(path).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(path)) {
            // A 16 by 16 bitmap encoded as PNG gives a small but valid image to read and upload.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result goes back to the screen as the gallery would send it: RESULT_OK with the
        // picked URI as data.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The sample image changing to FIT_XY is the visible sign the test polls for.
        waitUntil(() -> image.getScaleType() == ImageView.ScaleType.FIT_XY);
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits for the next screen and checks that it is SingleActivity on the given list fragment. */
    private void assertNextScreen(SingleActivity activity, String fragmentName) throws Exception {
        // A lambda can capture only effectively final locals, so the started intent is caught in a
        // one-element array while waitUntil polls.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(SingleActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals(fragmentName, ObjectHolder.getInstance().getSetupFragmentDataList().get(0).getFragmentName());
        // The create screen must be finishing once it has handed over to the list.
        assertTrue(activity.isFinishing());
    }

    /**
     * Reads the whole body at a URL, which is used to show that an uploaded file is really stored.
     */
    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void createMemeFromPickedImage() throws Exception {
        SingleActivity activity = openCreateScreen("MemeCreator");
        pickImage(activity);
        type(activity, R.id.create_meme_description, "My first meme");
        // The switch turns on the top and bottom text fields typed next.
        activity.findViewById(R.id.create_meme_switch_button).performClick();
        type(activity, R.id.create_meme_top_meme, "When it builds");
        type(activity, R.id.create_meme_bot_meme, "on the first try");
        type(activity, R.id.create_meme_tag_one, "naruto");
        activity.findViewById(R.id.create_meme_create_button).performClick();
        assertNextScreen(activity, "MemeListFragment");

        // The owner clause matches only this test's new user, so exactly one row is expected.
        List<Meme> memes = Backendless.Persistence.of(Meme.class)
                .find(BackendlessHelper.setUpQuery("", "owner = 'MemeCreator'")).getCurrentPage();
        assertEquals(1, memes.size());
        Meme meme = memes.get(0);
        assertEquals(1, meme.getType());
        assertEquals("My first meme", meme.getDescription());
        assertEquals("When it builds", meme.getTopText());
        assertEquals("on the first try", meme.getBotText());
        assertEquals("naruto", meme.getTagOne());
        // Fields the screen leaves unset are stored as the string "null", not as Java null.
        assertEquals("null", meme.getTagTwo());
        assertEquals("null", meme.getVideoUrl());
        assertEquals("null", meme.getProfileUrl());
        // New users may not post yet (allowPost false), so the meme waits hidden.
        assertFalse(meme.getDisplay());
        // The URL is the assertion message, so a failure prints it; the path segment shows the
        // file went to the meme folder.
        assertTrue(meme.getMemeUrl(), meme.getMemeUrl().contains("/meme/"));
        assertTrue(download(meme.getMemeUrl()).length > 0);
    }

    @Test
    public void createMemesFromImageAndYouTubeLinks() throws Exception {
        SingleActivity activity = openCreateScreen("LinkMaker");
        // The URL radio button makes create read the typed link instead of a picked image.
        activity.findViewById(R.id.create_meme_url_radio_button).performClick();
        type(activity, R.id.create_meme_url, "http://example.com/funny.png");
        activity.findViewById(R.id.create_meme_create_button).performClick();
        assertNextScreen(activity, "MemeListFragment");

        // A second screen is opened without a new login, so both memes belong to LinkMaker.
        SingleActivity second = openScreen("Create/Upload", "CreateMemeFragment", "", "");
        second.findViewById(R.id.create_meme_url_radio_button).performClick();
        type(second, R.id.create_meme_url, "https://www.youtube.com/watch?v=abcdefghijk");
        second.findViewById(R.id.create_meme_create_button).performClick();
        assertNextScreen(second, "MemeListFragment");

        List<Meme> memes = Backendless.Persistence.of(Meme.class)
                .find(BackendlessHelper.setUpQuery("type", "owner = 'LinkMaker'")).getCurrentPage();
        // An image link is stored as memeUrl and a YouTube link as videoUrl, with the other field
        // left as "null"; the rows are checked by position, type 0 first.
        assertEquals(2, memes.size());
        assertEquals(0, memes.get(0).getType());
        assertEquals("http://example.com/funny.png", memes.get(0).getMemeUrl());
        assertEquals("null", memes.get(0).getVideoUrl());
        assertEquals(3, memes.get(1).getType());
        assertEquals("null", memes.get(1).getMemeUrl());
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk", memes.get(1).getVideoUrl());
    }

    @Test
    public void createWallpaperFromPickedImage() throws Exception {
        SingleActivity activity = openCreateScreen("WallMaker");
        // Choosing wallpaper before the pick makes the upload a wallpaper, stored under the
        // wallpaper folder as asserted below.
        activity.findViewById(R.id.create_meme_wallpaper_radio_button).performClick();
        pickImage(activity);
        type(activity, R.id.create_meme_tag_one, "scenery");
        activity.findViewById(R.id.create_meme_create_button).performClick();
        assertNextScreen(activity, "WallpaperListFragment");

        List<Wallpaper> wallpapers = Backendless.Persistence.of(Wallpaper.class)
                .find(BackendlessHelper.setUpQuery("", "owner = 'WallMaker'")).getCurrentPage();
        assertEquals(1, wallpapers.size());
        assertEquals("scenery", wallpapers.get(0).getTagOne());
        // Like the meme, a new user's wallpaper is saved hidden.
        assertFalse(wallpapers.get(0).getDisplay());
        assertTrue(wallpapers.get(0).getWallpaperUrl().contains("/wallpaper/"));
        assertTrue(download(wallpapers.get(0).getWallpaperUrl()).length > 0);
    }

    @Test
    public void refusesBadInputBeforeSaving() throws Exception {
        SingleActivity activity = openCreateScreen("RefusedMaker");
        // Each step fixes the last problem, so the screen's next check is the one that fires and
        // its toast is the one read.
        View create = activity.findViewById(R.id.create_meme_create_button);

        // Nothing picked and no URL typed.
        create.performClick();
        assertEquals("Please upload an image or enter an URL", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.create_meme_url_radio_button).performClick();
        // An HTML page link is neither an accepted image type nor a YouTube link.
        type(activity, R.id.create_meme_url, "http://example.com/page.html");
        create.performClick();
        assertEquals("Currently we only support gif/jpg/jepg/png/bmp image formats and Youtube video URL",
                ShadowToast.getTextOfLatestToast());

        type(activity, R.id.create_meme_url, "http://example.com/funny.png");
        // With a valid URL in place, the description filter is the next check.
        type(activity, R.id.create_meme_description, "shit");
        create.performClick();
        assertEquals("Description contains inappropriate word(s)", ShadowToast.getTextOfLatestToast());

        // Captions switched on but left empty.
        activity.findViewById(R.id.create_meme_switch_button).performClick();
        create.performClick();
        assertEquals("Please write something for top or bottom text", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.create_meme_top_meme, "hello");
        // Template mode with no template chosen.
        activity.findViewById(R.id.create_meme_template_radio_button).performClick();
        create.performClick();
        assertEquals("Please choose a template", ShadowToast.getTextOfLatestToast());

        // In wallpaper mode the format message leaves out YouTube, since only images are accepted
        // there.
        activity.findViewById(R.id.create_meme_wallpaper_radio_button).performClick();
        activity.findViewById(R.id.create_meme_url_radio_button).performClick();
        type(activity, R.id.create_meme_url, "http://example.com/page.html");
        create.performClick();
        assertEquals("Currently we only support gif/jpg/jepg/png/bmp image formats", ShadowToast.getTextOfLatestToast());
        // A refused attempt leaves the create button enabled for another try.
        assertTrue(create.isEnabled());

        // None of the refused attempts reached the server, for either table.
        assertEquals(0, Backendless.Persistence.of(Meme.class)
                .find(BackendlessHelper.setUpQuery("", "owner = 'RefusedMaker'")).getTotalObjects());
        assertEquals(0, Backendless.Persistence.of(Wallpaper.class)
                .find(BackendlessHelper.setUpQuery("", "owner = 'RefusedMaker'")).getTotalObjects());
    }

    @Test
    public void theGalleryOpensOnlyOnceTheStoragePermissionIsGranted() throws Exception {
        SingleActivity activity = openCreateScreen("PermissionAsker");
        // With the permission denied, Robolectric records the runtime permission request as a
        // started activity with this action.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.create_meme_sample_image).performClick();
        // only the permission request starts
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        // Nothing else started, so the gallery did not open.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // granted, the next tap opens the gallery and the picked image is uploaded
        pickImage(activity);
    }

    @Test
    public void aMemeSavedAfterTheScreenIsLeftIsKept() throws Exception {
        SingleActivity activity = openCreateScreen("LeavingMaker");
        activity.findViewById(R.id.create_meme_url_radio_button).performClick();
        type(activity, R.id.create_meme_url, "http://example.com/leaving.png");
        // The progress bar is looked up before the fragment goes, so its visibility can still be
        // watched afterwards.
        View progress = activity.findViewById(R.id.create_item_progress_bar);
        activity.findViewById(R.id.create_meme_create_button).performClick();
        // commitNow removes the fragment synchronously, right after create is pressed and before
        // the save can finish.
        activity.getSupportFragmentManager().beginTransaction().remove(activity.getSupportFragmentManager().getFragments().get(0)).commitNow();
        // Once the bar hides the save is over, and exactly one meme must exist.
        waitUntil(() -> progress.getVisibility() != View.VISIBLE);
        assertEquals(1, Backendless.Persistence.of(Meme.class)
                .find(BackendlessHelper.setUpQuery("", "owner = 'LeavingMaker'")).getTotalObjects());
    }
}
