/*
 * Robolectric tests of the user search list and of a user's profile page, run against the
 * Backendless backend the app uses. Each test starts the app and logs in a viewer, then creates
 * users and rows directly through Backendless. It opens screens with the AppTestSupport helpers
 * and checks views, started Intents and the ObjectHolder singleton. That singleton carries the
 * SetupFragmentData for the next SingleActivity and the user whose page is shown, so each check on
 * it must follow the click that set it. The blocking test also reads the local friend_list table
 * through DBHelper.
 */
package com.norlazo.animeme.view;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.MemeCollection;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.model.WallpaperCollection;
import com.norlazo.animeme.utilities.BackendlessHelper;
import com.norlazo.animeme.utilities.DBHelper;
import com.norlazo.animeme.utilities.DateHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.norlazo.animeme.AppTestSupport.loginNewUser;
import static com.norlazo.animeme.AppTestSupport.openScreen;
import static com.norlazo.animeme.AppTestSupport.startApp;
import static com.norlazo.animeme.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** UserListFragment and DisplayUserFragment. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

    /**
     * Builds the email from the username and gives every account the password "secret1". Callers
     * pass the text "null", not Java null, for a user without a status.
     */
    private static BackendlessUser register(String username, String status) {
        BackendlessUser user = new BackendlessUser();
        user.setEmail(username + "@example.com");
        user.setPassword("secret1");
        user.setProperty("username", username);
        user.setProperty("status", status);
        return Backendless.UserService.register(user);
    }

    /** SingleActivity with one page, as the calling screens start it. */
    private static Intent next(SingleActivity activity, Class<?> expected) {
        // Robolectric removes the Intent from its queue as it returns it, so two calls yield two
        // different Intents. With nothing started the result is null and next.getComponent()
        // throws NullPointerException.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void userListPagesAndOpensAUsersPageWithTheirStrips() throws Exception {
        startApp();
        loginNewUser("ListViewer");
        // Twenty-six users is one more than a 25-row page, so exactly one lands on page two. The
        // %02d format gives Pager00 to Pager25, so sorting by username puts Pager00, the only one
        // with a real status, first.
        for (int i = 0; i < 26; i++) {
            register(String.format("Pager%02d", i), i == 0 ? "Hello there" : "null");
        }
        // One uploaded meme, one collected meme, one uploaded wallpaper and one collected
        // wallpaper, all for Pager00, so each of the four strips on its page later holds exactly
        // one item.
        Backendless.Persistence.save(MemeListFragmentTest.meme("Pager00", "null", "null"));
        MemeCollection memeCollection = new MemeCollection();
        memeCollection.setCollector("Pager00");
        memeCollection.setMemeUrl("http://h/mc.jpg");
        Backendless.Persistence.save(memeCollection);
        Backendless.Persistence.save(WallpaperListFragmentTest.wallpaper("Pager00", "null"));
        WallpaperCollection wallpaperCollection = new WallpaperCollection();
        wallpaperCollection.setCollector("Pager00");
        wallpaperCollection.setWallpaperUrl("http://h/wc.jpg");
        Backendless.Persistence.save(wallpaperCollection);

        // the user search's results: 25 a page, the next page at the bottom
        SingleActivity users = openScreen("Search Result", "UserListFragment", "username LIKE '%Pager%'", "username");
        RecyclerView list = users.findViewById(R.id.user_list_recycler_view);
        waitUntil(() -> list.getAdapter() != null);
        // Scrolling to row 24, the last of page one, fetches page two with the one remaining user:
        // 25 + 1 = 26.
        assertEquals(25, list.getAdapter().getItemCount());
        list.scrollToPosition(24);
        waitUntil(() -> list.getAdapter().getItemCount() == 26);

        // Rows far from the top may have no bound holder, so the list scrolls back until position
        // 0 has one.
        list.scrollToPosition(0);
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Pager00", ((TextView) first.findViewById(R.id.user_list_view_username)).getText().toString());
        first.performClick();
        Intent profile = next(users, SingleActivity.class);
        // The row click stores the profile screen as the first SetupFragmentData before starting
        // SingleActivity.
        assertEquals("DisplayUserFragment", ObjectHolder.getInstance().getSetupFragmentDataList().get(0).getFragmentName());

        // The profile page is built from the captured Intent, while the user it shows comes from
        // the state ObjectHolder holds.
        SingleActivity page = Robolectric.buildActivity(SingleActivity.class, profile).setup().get();
        assertEquals("Pager00", ((TextView) page.findViewById(R.id.display_user_username_label)).getText().toString());
        assertEquals("Hello there", ((TextView) page.findViewById(R.id.display_user_status_label)).getText().toString());
        int[] strips = {R.id.display_user_uploaded_meme_recycler_view, R.id.display_user_meme_collection_recycler_view,
                R.id.display_user_uploaded_wallpaper_recycler_view, R.id.display_user_wallpaper_collection_recycler_view};
        for (int id : strips) {
            RecyclerView strip = page.findViewById(id);
            // Each strip is shown only once its data has arrived, so the test polls its visibility
            // before counting.
            waitUntil(() -> strip.getVisibility() == View.VISIBLE);
            assertEquals(1, strip.getAdapter().getItemCount());
        }

        page.findViewById(R.id.display_user_uploaded_meme_view_all_text_view).performClick();
        next(page, SingleActivity.class);
        SetupFragmentData all = ObjectHolder.getInstance().getSetupFragmentDataList().get(0);
        assertEquals("MemeListFragment", all.getFragmentName());
        // The "view all" link restricts the list to the owner's shown rows that are not deleted.
        assertEquals("owner = 'Pager00' AND deleted = false AND display = true", all.getWhereClause());
        page.findViewById(R.id.display_user_wallpaper_collection_view_all_text_view).performClick();
        next(page, SingleActivity.class);
        assertEquals("CollectionWallpaperListFragment", ObjectHolder.getInstance().getSetupFragmentDataList().get(0).getFragmentName());

        // the result list's view made again (as back from the back stack) loads from the first page
        FragmentManager manager = users.getSupportFragmentManager();
        Fragment fragment = manager.getFragments().stream().filter(UserListFragment.class::isInstance).findFirst().get();
        // Detaching and then attaching with commitNow destroys and recreates the fragment's view
        // at once. A count of 25 rather than 26 shows the new view loads page one again instead of
        // keeping both pages.
        manager.beginTransaction().detach(fragment).commitNow();
        manager.beginTransaction().attach(fragment).commitNow();
        RecyclerView again = users.findViewById(R.id.user_list_recycler_view);
        waitUntil(() -> again.getAdapter() != null);
        assertEquals(25, again.getAdapter().getItemCount());
    }

    @Test
    public void aUserWithoutAProfileUrlIsListed() throws Exception {
        startApp();
        loginNewUser("NoPictureViewer");
        BackendlessUser user = new BackendlessUser();
        user.setEmail("NoPictureUser@example.com");
        user.setPassword("secret1");
        user.setProperty("username", "NoPictureUser");
        // The profile URL is set to Java null rather than the text "null", so the row must bind
        // without any image URL.
        user.setProperty("profileUrl", null);
        Backendless.UserService.register(user);
        RecyclerView list = openScreen("Search Result", "UserListFragment", "username = 'NoPictureUser'", "username")
                .findViewById(R.id.user_list_recycler_view);
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        // getChildAt(0) is the first laid-out row; the wait above makes sure it exists before it
        // is read.
        assertEquals("NoPictureUser", ((TextView) list.getChildAt(0).findViewById(R.id.user_list_view_username)).getText().toString());
    }

    @Test
    public void aUsersPageSendsMailReportsAndBlocks() throws Exception {
        startApp();
        BackendlessUser viewer = loginNewUser("PageViewer");
        register("Blockable", "null");
        // Fetching the registered user back from the Users table gives the object with its server
        // objectId, which the report text below needs.
        BackendlessUser target = Backendless.Persistence.of(BackendlessUser.class)
                .find(BackendlessHelper.setUpQuery("", "username = 'Blockable'")).getCurrentPage().get(0);

        // one's own page refuses blocking
        ObjectHolder.getInstance().setSearchUser(viewer);
        SingleActivity own = openScreen("Profile", "DisplayUserFragment", "", "");
        own.findViewById(R.id.display_user_blacklist_button).performClick();
        assertEquals("You cannot block yourself", ShadowToast.getTextOfLatestToast());

        ObjectHolder.getInstance().setSearchUser(target);
        SingleActivity page = openScreen("Profile", "DisplayUserFragment", "", "");
        page.findViewById(R.id.display_user_mail_button).performClick();
        // The mail screen is told which fragment to show through the "Fragment" extra, and its To
        // field is filled with the target's username.
        Intent mail = next(page, MailActivity.class);
        assertEquals("SendDirectMail", mail.getStringExtra("Fragment"));
        MailActivity mailActivity = Robolectric.buildActivity(MailActivity.class, mail).setup().get();
        assertEquals("Blockable", ((EditText) mailActivity.findViewById(R.id.mail_to_edit_text)).getText().toString());

        page.findViewById(R.id.display_user_report_button).performClick();
        next(page, SingleActivity.class);
        assertEquals("ReportFragment", ObjectHolder.getInstance().getSetupFragmentDataList().get(0).getFragmentName());
        // The report text has the form "User:" plus the objectId, a space and a newline.
        assertEquals("User:" + target.getObjectId() + " \n", ObjectHolder.getInstance().getReportContent());

        page.findViewById(R.id.display_user_blacklist_button).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("User has been blocked, please refresh the page", ShadowToast.getTextOfLatestToast());
        // Once the dialog is confirmed the block button is hidden, so the same user cannot be
        // blocked twice from this page.
        assertEquals(View.GONE, page.findViewById(R.id.display_user_blacklist_button).getVisibility());
        DBHelper db = new DBHelper(page);
        // The friend_list row is keyed by username. Its url column holds the text "null", created
        // is today's DateHelper date, and is_friend is 0 for this blocked entry.
        try (Cursor row = db.getReadableDatabase().rawQuery("select name, url, created, is_friend from friend_list where id = ?", new String[]{"Blockable"})) {
            row.moveToFirst();
            assertEquals("Blockable", row.getString(0));
            assertEquals("null", row.getString(1));
            assertEquals(DateHelper.getDate(), row.getString(2));
            assertEquals(0, row.getInt(3));
        }
    }
}
