/*
 * Tests of the wallpaper list. They cover its lazy loading as a MainActivity tab, 30-row paging,
 * admin approval of hidden rows from the drawer's "Other" tabs, the option menu for one's own
 * wallpapers and for other users', and pull-to-refresh after an empty page. Rows are saved
 * straight to Backendless with the wallpaper builder. The list helpers (save, loaded, itemAt,
 * text, row, open, pull, confirm, choose) come from MemeListFragmentTest.
 */
package com.norlazo.animeme.view;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.backendless.Backendless;
import com.backendless.exceptions.BackendlessException;
import com.google.android.material.navigation.NavigationView;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Meme;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.model.Wallpaper;
import com.norlazo.animeme.utilities.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.norlazo.animeme.AppTestSupport.loginNewUser;
import static com.norlazo.animeme.AppTestSupport.startApp;
import static com.norlazo.animeme.AppTestSupport.waitUntil;
import static com.norlazo.animeme.view.MemeListFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WallpaperListFragmentTest {

    /** A shown wallpaper row with the fields that CreateMemeFragment sets. */
    static Wallpaper wallpaper(String owner, String tag) {
        Wallpaper wallpaper = new Wallpaper();
        wallpaper.setOwner(owner);
        wallpaper.setProfileUrl("null");
        wallpaper.setWallpaperUrl(IMAGE_URL);
        wallpaper.setTagOne(tag);
        wallpaper.setTagTwo("null");
        wallpaper.setTagThree("null");
        wallpaper.setDisplay(true);
        return wallpaper;
    }

    @Test
    public void wallpaperTabLoadsWhenShown() throws Exception {
        startApp();
        loginNewUser("WpTabUser");
        List<String> expected = new ArrayList<>();
        // Inserting at index 0 keeps the expected list newest first; after the loop expected[0] is
        // "wp 34". Thirty-five rows are one 30-row page plus 5 more.
        for (int i = 0; i < 35; i++) {
            expected.add(0, save(wallpaper("WpTabOther", "wp " + i)).getTagOne());
        }
        // The hidden row is saved last, so it would come first if shown. Because positions 0 to 34
        // match the 35 shown rows, it is absent.
        Wallpaper hidden = wallpaper("WpTabOther", "wp hidden");
        hidden.setDisplay(false);
        save(hidden);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The meme tab loads as soon as the activity starts, but the wallpaper tab has no adapter
        // until it is selected.
        loaded(activity.mMemeTabFragment.getView().findViewById(R.id.meme_list_recycler_view));
        RecyclerView list = activity.mWallpaperTabFragment.getView().findViewById(R.id.wallpaper_list_recycler_view);
        assertNull(list.getAdapter());

        // Selecting bottom-navigation item 2 shows the wallpaper tab, which starts its first load.
        activity.bottomNavigation.setCurrentItem(2);
        loaded(list);
        assertEquals(expected.subList(0, 30), texts(list, R.id.wallpaper_item_tag_one_text_view));
        // Scrolling far past the last row fetches the next page, which brings rows 30 to 34.
        list.scrollBy(0, 100000);
        waitUntil(() -> list.getAdapter().getItemCount() > 30);
        for (int i = 30; i < 35; i++) {
            assertEquals(expected.get(i), text(itemAt(list, i), R.id.wallpaper_item_tag_one_text_view));
        }
    }

    @Test
    public void adminsApproveWhatWaitsInOtherAndPlainUsersCannot() throws Exception {
        // The login screen is kept so the admin can sign in through it later in this test.
        LoginActivity login = startApp();
        loginNewUser("OtherTabsUser");
        // One hidden and one shown row of each kind are saved. Only the hidden ones match the
        // "display = false" clauses of the Other tabs.
        Meme waiting = meme("OtherTabsOwner", "waiting", "null");
        waiting.setDisplay(false);
        String memeId = save(waiting).getObjectId();
        save(meme("OtherTabsOwner", "shown", "null"));
        Wallpaper waitingWallpaper = wallpaper("OtherTabsOwner", "waiting wallpaper");
        waitingWallpaper.setDisplay(false);
        String wallpaperId = save(waitingWallpaper).getObjectId();
        save(wallpaper("OtherTabsOwner", "shown wallpaper"));

        // a plain user's long-press on the comment button, on the lists that the drawer's "Other" entry sets
        ObjectHolder.getInstance().setSetupFragmentDataList(new ArrayList<>(Arrays.asList(
                new SetupFragmentData("Meme", "MemeListFragment", "display = false AND maxLiked = 0 AND deleted = false", "created DESC"),
                new SetupFragmentData("Wallpaper", "WallpaperListFragment", "display = false AND deleted = false", "created DESC"))));
        TabActivity plain = Robolectric.buildActivity(TabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabActivity.class).putExtra("AppTitle", "Other")).setup().get();
        // No dialog at all after long presses on both tabs shows that a plain user gets no
        // approval prompt.
        itemAt(memes(plain), 0).findViewById(R.id.meme_item_two_comment_button_container).performLongClick();
        plain.viewPager.setCurrentItem(1);
        itemAt(wallpapers(plain), 0).findViewById(R.id.wallpaper_item_comment_button_container).performLongClick();
        assertNull(ShadowDialog.getLatestDialog());

        // the server is shared by the tests of one run: an earlier one may have made the account
        try {
            loginNewUser("AdminOne");
        } catch (BackendlessException alreadyRegistered) {
        }
        // Logging out leaves no session, so the login form below signs AdminOne in through the
        // app's own flow.
        Backendless.UserService.logout();
        ((EditText) login.findViewById(R.id.username_edit_text)).setText("AdminOne");
        ((EditText) login.findViewById(R.id.password_edit_text)).setText("secret1");
        login.findViewById(R.id.login_button).performClick();
        // A one-element array lets the lambda keep the Intent it polls for, since a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        ((NavigationView) main.findViewById(R.id.drawer_menu)).getMenu().performIdentifierAction(R.id.drawer_menu_other, 0);
        TabActivity other = Robolectric.buildActivity(TabActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        View item = itemAt(memes(other), 0);
        assertEquals("waiting", text(item, DESCRIPTION));
        item.findViewById(R.id.meme_item_two_comment_button_container).performLongClick();
        // Confirming the first prompt opens a second dialog that asks for the like count.
        confirm();
        // the count is a whole number: the keyboard types no decimal point
        EditText count = ((MaterialDialog) ShadowDialog.getLatestDialog()).getInputEditText();
        // Typing a period into the number field leaves it empty.
        count.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PERIOD));
        assertEquals("", count.getText().toString());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getInputEditText().setText("7");
        confirm();
        // Approval first makes the meme visible, so the test waits for display to turn true before
        // reading maxLiked.
        waitUntil(() -> row(Meme.class, "objectId = '" + memeId + "'").getDisplay());
        assertEquals(7, row(Meme.class, "objectId = '" + memeId + "'").getMaxLiked());

        RecyclerView wallpapers = other.findViewById(R.id.wallpaper_list_recycler_view);
        // The wallpaper page has no adapter until the pager moves to it, as in the main screen.
        assertNull(wallpapers.getAdapter());
        other.viewPager.setCurrentItem(1);
        item = itemAt(loaded(wallpapers), 0);
        assertEquals("waiting wallpaper", text(item, R.id.wallpaper_item_tag_one_text_view));
        item.findViewById(R.id.wallpaper_item_comment_button_container).performLongClick();
        confirm();
        waitUntil(() -> row(Wallpaper.class, "objectId = '" + wallpaperId + "'").getDisplay());
    }

    @Test
    public void wallpaperOptionsByUserKind() throws Exception {
        startApp();
        loginNewUser("WpOptUser");
        save(wallpaper("WpOptThird", "wpopttag"));
        Wallpaper own = save(wallpaper("WpOptUser", "wpopttag"));
        save(wallpaper("WpOptOther", "wpopttag"));
        RecyclerView list = wallpapers(open("WallpaperListFragment", "wpopttag"));

        // Rows come newest first, so position 0 is WpOptOther's wallpaper and position 1 is the
        // viewer's own.
        View item = itemAt(list, 0);
        View option = item.findViewById(R.id.wallpaper_item_option_image_view);
        item.findViewById(R.id.wallpaper_item_image_view).performClick();
        assertEquals(View.VISIBLE, option.getVisibility());
        option.performClick();
        // Another user's wallpaper offers four entries; the viewer's own offers Delete as well.
        assertEquals(Arrays.asList("Share", "Download", "Report", "Block User"), choose("Download"));
        assertEquals(IMAGE_URL, downloaded(0));

        option.performClick();
        choose("Block User");
        confirm();
        DBHelper db = db();
        // Blocking writes the owner's username into the local friend_list table.
        assertTrue(db.isRowExistById(db.getFriendListTableName(), "WpOptOther"));

        itemAt(list, 1).findViewById(R.id.wallpaper_item_option_image_view).performClick();
        assertEquals(Arrays.asList("Share", "Download", "Report", "Block User", "Delete"), choose("Delete"));
        confirm();
        // A count of 1 after deleting shows that the blocked owner's row is gone as well, leaving
        // only WpOptThird.
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        // The row can still be found on the server with its deleted flag set, so Delete marks the
        // row rather than removing it.
        assertTrue(row(Wallpaper.class, "objectId = '" + own.getObjectId() + "'").isDeleted());
        assertEquals("WpOptThird", text(itemAt(list, 0), R.id.wallpaper_item_owner_text_view));
    }

    @Test
    public void emptyPagesLeaveTheWallpaperListUsable() throws Exception {
        startApp();
        loginNewUser("WpEmptyUser");
        SingleActivity activity = open("WallpaperListFragment", "wpemptytag");
        RecyclerView list = wallpapers(activity);
        View empty = activity.findViewById(R.id.wallpaper_list_empty_list_image_view);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.wallpaper_list_swipe_refresh_layout);
        // The first pull runs on an empty result, and the test waits for it to finish before
        // adding rows.
        pull(swipe);
        waitUntil(() -> !swipe.isRefreshing());
        // Thirty rows fill exactly one page, so the empty-list image must hide.
        for (int i = 0; i < 30; i++) {
            save(wallpaper("WpEmptyOther", "wpemptytag"));
        }
        pull(swipe);
        waitUntil(() -> list.getAdapter().getItemCount() == 30);
        assertEquals(View.GONE, empty.getVisibility());

        // the next page is empty: a pull still refreshes
        list.scrollBy(0, 100000);
        // The hidden progress bar marks the end of the page-two fetch, which finds no rows.
        waitUntil(() -> activity.findViewById(R.id.wallpaper_list_progress_bar).getVisibility() != View.VISIBLE);
        save(wallpaper("WpEmptyNewest", "wpemptytag"));
        pull(swipe);
        // The newest row appearing at the top shows that the empty page did not stop a later
        // refresh from loading.
        waitUntil(() -> text(itemAt(list, 0), R.id.wallpaper_item_owner_text_view).equals("WpEmptyNewest"));
    }
}
