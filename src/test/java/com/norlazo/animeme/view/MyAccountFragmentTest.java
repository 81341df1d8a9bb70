/*
 * Robolectric tests drive the profile screen through the running app and check the results on the
 * Backendless server. Each test calls startApp, logs a fresh user in, and opens the screen with
 * openMyAccount; onServer reads that user back by username, so assertions see what was saved
 * rather than local state. pickPicture fakes a gallery round trip: it inserts a MediaStore row,
 * writes a real JPEG at that row's DATA path, and feeds the Uri back as the picker's result. The
 * storage permission must be granted before the picture is tapped, because without it the tap only
 * requests the permission.
 */
package com.norlazo.animeme.view;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.utilities.BackendlessHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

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
public class MyAccountFragmentTest {

    /** The drawer's Profile entry: SingleActivity hosting MyAccountFragment. */
    private static SingleActivity openMyAccount() {
        // Returns the activity itself, so tests find the fragment's views on it directly.
        return openScreen("Profile", "MyAccountFragment", "", "");
    }

    /**
     * Finds the user by username and returns the first row of the first page; it throws
     * IndexOutOfBoundsException when no user has that name. The name is placed inside the quoted
     * where clause as is, so it must not contain a single quote.
     */
    private static BackendlessUser onServer(String username) {
        return Backendless.Persistence.of(BackendlessUser.class)
                .find(BackendlessHelper.setUpQuery("", "username = '" + username + "'")).getCurrentPage().get(0);
    }

    /** Taps the picture and answers the picker as the gallery does: a MediaStore Uri whose DATA is the file. */
    private static void pickPicture(SingleActivity account, int width, int height) throws Exception {
        // The display name includes the width, so each call inserts its own row.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked" + width + ".jpg");
        // The inserted row gets a DATA path on the shadow file system, but no file exists there
        // yet.
        Uri picked = account.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File image;
        // Reads that DATA path back; the parent directories are created below before the image is
        // written to it.
        try (Cursor cursor = account.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            cursor.moveToFirst();
            image = new File(cursor.getString(0));
        }
        image.getParentFile().mkdirs();
        // A blank RGB image of the requested size is enough here; two different sizes give
        // different JPEG bytes, which the first test relies on to tell the two uploads apart.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", image);

        // Clearing the toasts first means the wait below can only end on this pick's toast, and
        // callers can count the toasts from this pick alone.
        ShadowToast.reset();
        account.findViewById(R.id.profile_image).performClick();
        // The tap must start a pick intent for result; reading it consumes it, so the next tap
        // produces a fresh one.
        ShadowActivity.IntentForResult pick = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Delivers the picked Uri as RESULT_OK to the fragment's result handler, as the gallery
        // would.
        shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The upload runs asynchronously, so the method returns only after the fragment shows its
        // success toast.
        waitUntil(() -> "Profile image updated".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void changingThePictureUploadsItAndKeepsItsUrlOnTheUser() throws Exception {
        startApp();
        BackendlessUser user = loginNewUser("PictureTester");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SingleActivity account = openMyAccount();

        pickPicture(account, 40, 30);
        // The server holds the string "null" until a picture is uploaded, so the wait compares
        // against that string, not against a Java null.
        waitUntil(() -> !onServer("PictureTester").getProperty("profileUrl").equals("null"));
        String url = onServer("PictureTester").getProperty("profileUrl").toString();
        // The file is named after the user's objectId, so the URL stays the same for this user
        // across uploads.
        assertTrue(url, url.endsWith("/files/profileimgs/" + user.getObjectId() + ".jpeg"));
        byte[] first;
        try (InputStream in = new URL(url).openStream()) {
            // Keeps the first upload's bytes to compare with what the same URL serves after the
            // second pick.
            first = in.readAllBytes();
        }

        // a second picture removes the old file and takes its place under the same name
        pickPicture(account, 80, 60);
        // Exactly one toast since the reset in pickPicture: the replacement showed the success
        // toast and nothing else.
        assertEquals(1, ShadowToast.shownToastCount());
        try (InputStream in = new URL(url).openStream()) {
            assertFalse(Arrays.equals(first, in.readAllBytes()));
        }
    }

    @Test
    public void statusIsCheckedThenSavedAndUploadsOpen() throws Exception {
        startApp();
        loginNewUser("StatusTester");
        SingleActivity account = openMyAccount();
        EditText status = account.findViewById(R.id.my_account_status_edit_text);

        // A word the status filter rejects; the check refuses it with a toast.
        status.setText("retard");
        account.findViewById(R.id.update_account_button).performClick();
        assertEquals("Status contain inappropriate words", ShadowToast.getTextOfLatestToast());
        // A 101-character string of 'a's, one over the limit: the array starts as 101 NUL chars,
        // which are then replaced.
        status.setText(new String(new char[101]).replace('\0', 'a'));
        account.findViewById(R.id.update_account_button).performClick();
        assertEquals("Status cannot be over 100 characters", ShadowToast.getTextOfLatestToast());

        status.setText("Loving it");
        account.findViewById(R.id.update_account_button).performClick();
        // Only a valid status is sent, and the wait ends on the success toast.
        waitUntil(() -> "Update Successful".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Loving it", onServer("StatusTester").getProperty("status"));

        // The uploads button starts TabActivity and leaves the tab setup in ObjectHolder for that
        // activity to read.
        account.findViewById(R.id.my_account_my_post_button).performClick();
        Intent uploads = shadowOf(account).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), uploads.getComponent().getClassName());
        assertEquals("Uploaded", uploads.getStringExtra("AppTitle"));
        List<SetupFragmentData> tabs = ObjectHolder.getInstance().getSetupFragmentDataList();
        assertEquals("MemeListFragment", tabs.get(0).getFragmentName());
        assertEquals("WallpaperListFragment", tabs.get(1).getFragmentName());
        // The wallpaper tab filters on the logged-in username and leaves out rows marked deleted.
        assertEquals("owner = 'StatusTester' AND deleted = false", tabs.get(1).getWhereClause());
    }

    @Test
    public void aPictureWithoutAFilePathIsRefusedAndANewPasswordIsKeptAfterLeaving() throws Exception {
        startApp();
        loginNewUser("PathlessTester");
        SingleActivity account = openMyAccount();
        // Before the storage permission is granted, a tap only asks for it.
        account.findViewById(R.id.profile_image).performClick();
        // The first tap starts only the permission request; the null that follows shows that no
        // picker was started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(account).getNextStartedActivity().getAction());
        assertNull(shadowOf(account).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        account.findViewById(R.id.profile_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(account).getNextStartedActivityForResult();
        // A provider whose rows have no file path column
        Uri picked = Uri.parse("content://com.example.photos/1");
        // One row, but getColumnIndex returns -1 for every column, so the DATA path cannot be
        // found.
        shadowOf(account.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getCount() { return 1; }
            @Override public int getColumnIndex(String column) { return -1; }
            @Override public void close() { }
        });
        shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The fragment reports the unreadable image with a toast.
        waitUntil(() -> "Unable to read this image, please choose another image".equals(ShadowToast.getTextOfLatestToast()));
        // profileUrl keeps its initial "null" string, so nothing was uploaded.
        assertEquals("null", onServer("PathlessTester").getProperty("profileUrl"));

        // The screen is left before the server answers a password change.
        SharedPreferences preferences = account.getSharedPreferences("com.animeme", Context.MODE_PRIVATE);
        // Seeds the locally stored password with the value typed into the old password field
        // below.
        preferences.edit().putString("app_password", "secret1").commit();
        ((EditText) account.findViewById(R.id.my_account_old_password_edit_text)).setText("secret1");
        ((EditText) account.findViewById(R.id.my_account_password_edit_text)).setText("secret2");
        ((EditText) account.findViewById(R.id.my_account_confirm_password_edit_text)).setText("secret2");
        account.findViewById(R.id.update_account_button).performClick();
        // The fragment is removed right after the click, so the server's answer arrives after it
        // is gone; the wait then checks that the stored password still changes.
        account.getSupportFragmentManager().beginTransaction()
                .remove(account.getSupportFragmentManager().getFragments().get(0)).commitNow();
        waitUntil(() -> "secret2".equals(preferences.getString("app_password", "")));
        // Login throws if the server did not take the new password, so this call is the final
        // assertion.
        Backendless.UserService.login("PathlessTester", "secret2");
    }
}
