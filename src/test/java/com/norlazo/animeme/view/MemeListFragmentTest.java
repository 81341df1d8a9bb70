/*
 * Tests the meme lists under Robolectric against the Backendless store: the main tab and the
 * random page, the gif and tag-search lists, likes, the option dialog of each meme, and recovery
 * from empty or failed loads. Rows are built with meme and saved with save. A screen is opened
 * with open or through MainActivity, and items are read by scrolling each into view with itemAt.
 * The static helpers are visible to the package so other tests can reuse them, as MailTest does
 * with confirm. Results are checked on the views, on server rows read by row, on the local
 * DBHelper tables and on intents recorded by Robolectric.
 */
package com.norlazo.animeme.view;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.backendless.Backendless;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Meme;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.utilities.BackendlessHelper;
import com.norlazo.animeme.utilities.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.norlazo.animeme.AppTestSupport.loginNewUser;
import static com.norlazo.animeme.AppTestSupport.openScreen;
import static com.norlazo.animeme.AppTestSupport.serverDown;
import static com.norlazo.animeme.AppTestSupport.startApp;
import static com.norlazo.animeme.AppTestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MemeListFragmentTest {
    // Nothing listens there: image loads fail at once and show the error art.
    static final String IMAGE_URL = "http://127.0.0.1:9/meme.png";
    /**
     * The description text view of a list item, which most list checks read.
     */
    static final int DESCRIPTION = R.id.meme_item_two_description_text_view;

    /** A shown meme row with the fields that CreateMemeFragment sets. */
    static Meme meme(String owner, String description, String tag) {
        // Text fields the tests do not use are set to the string "null", not to null. Tests that
        // need a hidden or deleted row change display or deleted after calling this.
        Meme meme = new Meme();
        meme.setOwner(owner);
        meme.setProfileUrl("null");
        meme.setMemeUrl(IMAGE_URL);
        meme.setVideoUrl("null");
        meme.setDescription(description);
        meme.setTopText("null");
        meme.setBotText("null");
        meme.setTagOne(tag);
        meme.setTagTwo("null");
        meme.setTagThree("null");
        meme.setOtherTag("null");
        meme.setDisplay(true);
        return meme;
    }

    /**
     * Generic so that a row of any table can be saved; callers keep the returned row for its
     * objectId.
     */
    static <T> T save(T row) {
        return Backendless.Persistence.save(row);
    }

    static <T> T row(Class<T> table, String where) {
        // Sorts newest first and takes the first match; get(0) throws when nothing matches.
        return Backendless.Persistence.of(table).find(BackendlessHelper.setUpQuery("created DESC", where)).getCurrentPage().get(0);
    }

    /** SingleActivity as the lists' tag search opens it. */
    static SingleActivity open(String fragment, String tag) {
        // For example, the tag opttag matches any row whose tagOne, tagTwo, tagThree or otherTag
        // contains opttag, as long as the row is displayed and not deleted.
        String where = "(tagOne LIKE '%" + tag + "%' OR tagTwo LIKE '%" + tag + "%' OR tagThree LIKE '%" + tag
                + "%' OR otherTag LIKE '%" + tag + "%') AND display = true AND deleted = false";
        return openScreen("Search Result", fragment, where, "created DESC");
    }

    static RecyclerView loaded(RecyclerView list) throws InterruptedException {
        // Returns only once the list has an adapter, so callers never read a null adapter.
        waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    static RecyclerView memes(Activity activity) throws InterruptedException {
        return loaded(activity.findViewById(R.id.meme_list_recycler_view));
    }

    static RecyclerView wallpapers(Activity activity) throws InterruptedException {
        return loaded(activity.findViewById(R.id.wallpaper_list_recycler_view));
    }

    /** The item view at this position, scrolled into view and laid out. */
    static View itemAt(RecyclerView list, int position) {
        // scrollToPosition only asks for a scroll. The measure and layout at the list's own size
        // make RecyclerView bind the holder now; without them findViewHolderForAdapterPosition
        // gives null for a row that has not been laid out.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Reads every loaded position in order, scrolling each into view, so the result follows
     * adapter order, for example newest first in the meme tab.
     */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(text(itemAt(list, i), id));
        }
        return texts;
    }

    /** The drawable resource that Picasso put into the image view. */
    static int iconOf(View view, int id) {
        Drawable drawable = ((ImageView) view.findViewById(id)).getDrawable();
        // Returns 0 when the drawable is not a BitmapDrawable, for example when it is null, so
        // callers poll until the expected resource appears.
        return drawable instanceof BitmapDrawable ? shadowOf(((BitmapDrawable) drawable).getBitmap()).getCreatedFromResId() : 0;
    }

    /** What a pull on the list does. */
    static void pull(View page) {
        pull((SwipeRefreshLayout) page.findViewById(R.id.meme_list_swipe_refresh_layout));
    }

    static void pull(SwipeRefreshLayout swipe) {
        // setRefreshing(true) shows the spinner but does not call the refresh listener. The
        // listener is therefore read from the private mListener field and called as a swipe would
        // call it.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    /** Taps an item of the list dialog on screen; answers all its items. */
    static List<CharSequence> choose(String item) {
        // Idling the main looper lets the dialog's RecyclerView bind its rows before one is
        // clicked. An item that is not in the list gives index -1 and a null holder.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        List<CharSequence> items = dialog.getItems();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getRecyclerView().findViewHolderForAdapterPosition(items.indexOf(item)).itemView.performClick();
        return items;
    }

    static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /**
     * Reading from the application's shadow sees a start made from any activity, and each call
     * removes the intent it returns.
     */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String shared() {
        // Share goes through a chooser, so the shared text sits in the target intent wrapped under
        // EXTRA_INTENT.
        return ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    static String downloaded(long id) {
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // Reads the URI of the download request the app enqueued under that id.
        return shadowOf(shadowOf(manager).getRequest(id)).getUri().toString();
    }

    static SetupFragmentData setup() {
        return ObjectHolder.getInstance().getSetupFragmentDataList().get(0);
    }

    /** The fragment of the SingleActivity just started. */
    static String opened() {
        // Asserts that the started activity is SingleActivity, then reads from ObjectHolder which
        // fragment it was told to show.
        assertEquals(SingleActivity.class.getName(), started().getComponent().getClassName());
        return setup().getFragmentName();
    }

    static DBHelper db() {
        return new DBHelper(RuntimeEnvironment.getApplication());
    }

    @Test
    public void memeTabAndRandomPage() throws Exception {
        startApp();
        loginNewUser("MemeTabUser");
        // A row in the friend list table keeps MemeTabBlocked's memes out of the list, as the
        // expected list shows.
        db().insertFriendList("MemeTabBlocked", "MemeTabBlocked", "null", "2020-01-01", 0);
        List<String> expected = new ArrayList<>();
        // expected is built newest first by inserting at index 0, so after the loop
        // expected.get(0) is meme 39.
        for (int i = 0; i < 40; i++) {
            // the user's own memes show to them before they are displayed
            Meme meme = meme(i == 20 ? "MemeTabUser" : "MemeTabOther", "meme " + i, "null");
            meme.setDisplay(i != 20);
            expected.add(0, save(meme).getDescription());
        }
        // The hidden, deleted and blocked rows are saved after the 40 memes, so they would top the
        // list if they were not filtered out.
        Meme hidden = meme("MemeTabOther", "hidden", "null");
        hidden.setDisplay(false);
        save(hidden);
        Meme deleted = meme("MemeTabOther", "deleted", "null");
        deleted.setDeleted(true);
        save(deleted);
        save(meme("MemeTabBlocked", "blocked", "null"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = activity.mMemeTabFragment.getView();
        RecyclerView list = loaded(tab.findViewById(R.id.meme_list_recycler_view));
        // The first page holds 30 rows, meme 39 down to meme 10.
        assertEquals(expected.subList(0, 30), texts(list, DESCRIPTION));
        // Scrolling far past the end loads the next page: positions 30 to 39, meme 9 down to meme
        // 0.
        list.scrollBy(0, 100000);
        waitUntil(() -> list.getAdapter().getItemCount() > 30);
        for (int i = 30; i < 40; i++) {
            assertEquals(expected.get(i), text(itemAt(list, i), DESCRIPTION));
        }
        // After a new meme, a pull reloads from the start: the count drops back to one page of 30,
        // with newest at the top.
        expected.add(0, save(meme("MemeTabOther", "newest", "null")).getDescription());
        pull(tab);
        waitUntil(() -> list.getAdapter().getItemCount() == 30);
        assertEquals("newest", text(itemAt(list, 0), DESCRIPTION));

        // MemeMessage's totalMeme 31 leaves the random page offset 0
        waitUntil(() -> ObjectHolder.getInstance().getTotalMeme() == 31);
        // Item 1 of the bottom navigation is the random page.
        activity.bottomNavigation.setCurrentItem(1);
        View random = activity.mRandomFragment.getView();
        RecyclerView randomList = loaded(random.findViewById(R.id.meme_list_recycler_view));
        pull(random);
        waitUntil(() -> !((SwipeRefreshLayout) random.findViewById(R.id.meme_list_swipe_refresh_layout)).isRefreshing());
        List<String> shown = texts(randomList, DESCRIPTION);
        // The random page shows the same 30 newest rows as the first tab, compared as sets, but in
        // an order other than newest first.
        assertEquals(new HashSet<>(expected.subList(0, 30)), new HashSet<>(shown));
        assertNotEquals(expected.subList(0, 30), shown);
    }

    @Test
    public void gifListAndEmptyList() throws Exception {
        startApp();
        loginNewUser("GifUser");
        // Both rows carry giftag. The row whose URL ends in .gif is the one checked at position 0
        // of the Gif list.
        Meme gif = meme("GifOther", "a gif", "giftag");
        gif.setMemeUrl("http://127.0.0.1:9/dance.gif");
        gif = save(gif);
        save(meme("GifOther", "not a gif", "giftag"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.mNavigationView.getMenu().performIdentifierAction(R.id.drawer_menu_gif, 0);
        SingleActivity activity = Robolectric.buildActivity(SingleActivity.class, started()).setup().get();
        View item = itemAt(memes(activity), 0);
        assertEquals("a gif", text(item, DESCRIPTION));
        View play = item.findViewById(R.id.meme_item_two_gif_image);
        // The play overlay hides once it is tapped.
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertEquals(View.GONE, play.getVisibility());
        // Tapping the image opens DisplayFullMemeFragment with this meme stored in ObjectHolder.
        item.findViewById(R.id.meme_item_two_image_view).performClick();
        assertEquals("DisplayFullMemeFragment", opened());
        assertEquals(gif.getObjectId(), ObjectHolder.getInstance().getMeme().getObjectId());

        // A tag with no rows shows the empty-list image and leaves the adapter empty.
        SingleActivity empty = open("MemeListFragment", "nosuchtag");
        waitUntil(() -> empty.findViewById(R.id.meme_list_empty_list_image_view).getVisibility() == View.VISIBLE);
        assertEquals(0, memes(empty).getAdapter().getItemCount());
    }

    @Test
    public void likeOnceAndVideoPlayer() throws Exception {
        startApp();
        loginNewUser("LikeUser");
        // The video is saved before the image, so the newest-first list puts the image at 0 and
        // the video at 1.
        Meme video = meme("LikeOther", "a video", "liketag");
        video.setType(3);
        video.setMemeUrl("null");
        video.setVideoUrl("http://127.0.0.1:9/watch?v=abc123");
        save(video);
        Meme image = save(meme("LikeOther", "an image", "liketag"));
        RecyclerView list = memes(open("MemeListFragment", "liketag"));
        assertEquals(View.VISIBLE, itemAt(list, 1).findViewById(R.id.meme_item_two_youtube_player_view).getVisibility());

        View item = itemAt(list, 0);
        item.findViewById(R.id.meme_item_two_suki_button_container).performClick();
        DBHelper db = db();
        // The like is checked in three places: a row in the local liked table, liked at 1 on the
        // server row, and the count and icon on the item.
        waitUntil(() -> db.isRowExistById(db.getLikedTableName(), image.getObjectId()));
        String where = "objectId = '" + image.getObjectId() + "'";
        assertEquals(1, row(Meme.class, where).getLiked());
        assertEquals("1", text(item, R.id.meme_item_two_suki_text_view));
        waitUntil(() -> iconOf(item, R.id.meme_item_two_suki_image_view) == R.drawable.like_icon);
        // a liked meme is not liked again
        item.findViewById(R.id.meme_item_two_suki_button_container).performClick();
        waitUntil(() -> true);
        // The server count is still 1 after the second tap.
        assertEquals(1, row(Meme.class, where).getLiked());
    }

    @Test
    public void memeOptionsByUserKind() throws Exception {
        startApp();
        loginNewUser("OptUser");
        // The rows are saved in the order third's, own, other's, so the list shows other's at 0,
        // own at 1 and third's at 2.
        save(meme("OptThird", "third's", "opttag"));
        Meme own = save(meme("OptUser", "own", "opttag"));
        Meme other = save(meme("OptOther", "other's", "opttag"));
        RecyclerView list = memes(open("MemeListFragment", "opttag"));
        View option = itemAt(list, 0).findViewById(R.id.meme_item_two_option_image_view);
        option.performClick();
        // Another user's meme offers four options; choose returns them for this check and taps
        // Share.
        assertEquals(Arrays.asList("Share", "Download", "Report", "Block User"), choose("Share"));
        assertEquals(IMAGE_URL, shared());
        option.performClick();
        choose("Download");
        // The download request's URI is the meme's image URL.
        assertEquals(IMAGE_URL, downloaded(0));
        option.performClick();
        choose("Report");
        assertEquals("ReportFragment", opened());
        // The report text names the meme's objectId.
        assertEquals("Report Meme, ObjectID: " + other.getObjectId() + " \n", ObjectHolder.getInstance().getReportContent());

        option.performClick();
        choose("Block User");
        confirm();
        DBHelper db = db();
        // Block User, once confirmed, adds the owner to the local friend list table.
        assertTrue(db.isRowExistById(db.getFriendListTableName(), "OptOther"));

        itemAt(list, 1).findViewById(R.id.meme_item_two_option_image_view).performClick();
        // The user's own meme adds Delete as a fifth option.
        assertEquals(Arrays.asList("Share", "Download", "Report", "Block User", "Delete"), choose("Delete"));
        confirm();
        // the refresh after the delete leaves out the blocked owner too
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        // The delete sets deleted on the server row, and the row itself is still there.
        assertTrue(row(Meme.class, "objectId = '" + own.getObjectId() + "'").isDeleted());
        View third = itemAt(list, 0);
        assertEquals("third's", text(third, DESCRIPTION));

        // Tapping the owner name opens a user list filtered to that username.
        third.findViewById(R.id.meme_item_two_owner_text_view).performClick();
        assertEquals("UserListFragment", opened());
        assertEquals("username = 'OptThird'", setup().getWhereClause());
        // With no user set, only Share and Download are offered.
        ObjectHolder.getInstance().setUser(null);
        third.findViewById(R.id.meme_item_two_option_image_view).performClick();
        assertEquals(Arrays.asList("Share", "Download"), choose("Share"));
    }

    @Test
    public void emptyPagesAndAFailedFirstLoadLeaveTheListUsable() throws Exception {
        startApp();
        loginNewUser("EmptyPageUser");
        SingleActivity activity;
        try {
            // serverDown is reset in finally, so a failure here does not leave the server down for
            // later tests.
            serverDown(true);
            activity = open("MemeListFragment", "emptypagetag");
            // The first load fails while the server is down; the test only needs the progress bar
            // to go away.
            waitUntil(() -> activity.findViewById(R.id.meme_list_progress_bar).getVisibility() != View.VISIBLE);
        } finally {
            serverDown(false);
        }
        // a pull on an empty page stops its spinner, and the next pull brings the rows
        View page = activity.findViewById(android.R.id.content);
        SwipeRefreshLayout swipe = page.findViewById(R.id.meme_list_swipe_refresh_layout);
        pull(page);
        waitUntil(() -> !swipe.isRefreshing());
        // Thirty rows fill exactly one page, so the next page asked for after the scroll is empty.
        List<Meme> memes = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            memes.add(save(meme("EmptyPageOther", "page " + i, "emptypagetag")));
        }
        pull(page);
        RecyclerView list = memes(activity);
        waitUntil(() -> list.getAdapter().getItemCount() == 30);
        assertEquals(View.GONE, activity.findViewById(R.id.meme_list_empty_list_image_view).getVisibility());

        // the next page is empty: a like still works
        list.scrollBy(0, 100000);
        waitUntil(() -> activity.findViewById(R.id.meme_list_progress_bar).getVisibility() != View.VISIBLE);
        // Item 29 is the oldest row, memes.get(0), because the list is newest first. Its like must
        // still reach the liked table after the empty page load.
        itemAt(list, 29).findViewById(R.id.meme_item_two_suki_button_container).performClick();
        DBHelper db = db();
        waitUntil(() -> db.isRowExistById(db.getLikedTableName(), memes.get(0).getObjectId()));
    }
}
