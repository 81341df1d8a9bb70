/*
 * Exercises the forum screens: the thread list with its paging, category icons and swipe refresh,
 * creating a thread with its first comment, posting and deleting inside a thread, and the list's
 * recovery from failed loads. Threads are saved straight to Backendless with chosen categories and
 * update times, so their order on screen is known. Screens are reached either by real navigation,
 * whose next started intent builds the following activity, or by putting setup data, a thread or a
 * user into the ObjectHolder singleton before building an activity without an intent. serverDown
 * switches server failure on and is always switched off again in a finally block, so later tests
 * see a working server.
 */
package com.norlazo.animeme.view;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.google.android.material.navigation.NavigationView;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Comment;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.model.Thread;
import com.norlazo.animeme.utilities.BackendlessHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.norlazo.animeme.AppTestSupport.loginNewUser;
import static com.norlazo.animeme.AppTestSupport.openScreen;
import static com.norlazo.animeme.AppTestSupport.serverDown;
import static com.norlazo.animeme.AppTestSupport.startApp;
import static com.norlazo.animeme.AppTestSupport.waitUntil;
import static com.norlazo.animeme.view.MemeListFragmentTest.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {

    /**
     * The time becomes the update time, which decides the thread's place in the newest-first list;
     * banned marks the thread as deleted.
     */
    private static Thread saveThread(String title, String creator, int category, boolean banned, long time) {
        Thread thread = new Thread();
        thread.setTitle(title);
        thread.setCreator(creator);
        thread.setLastPostBy(creator);
        thread.setUrl("null");
        thread.setCategory(category);
        thread.setBanned(banned);
        thread.setUpdateThreadTime(new Date(time));
        return Backendless.Persistence.save(thread);
    }

    private static List<Thread> threadsBy(String creator) {
        return Backendless.Persistence.of(Thread.class).find(BackendlessHelper.setUpQuery("", "creator = '" + creator + "'")).getCurrentPage();
    }

    /**
     * Scrolls first because holders exist only for laid-out rows; scrolling to the last loaded row
     * is also what makes the list fetch its next page.
     */
    private static View row(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.forum_list_view_title)).getText().toString();
    }

    private static int icon(View row) {
        // Reads the drawable resource the category badge was created from, so tests compare it
        // with R.drawable ids.
        return shadowOf(row.findViewById(R.id.forum_list_view_category).getBackground()).getCreatedFromResId();
    }

    // the delete item in the app bar's menu
    private static boolean deleteItemShown(DisplayThreadActivity activity) throws Exception {
        // The menu is looked up on the app bar and may be filled in only after setup returns,
        // hence the wait for the item.
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        waitUntil(() -> bar.getMenu().findItem(R.id.menu_delete_thread) != null);
        return bar.getMenu().findItem(R.id.menu_delete_thread).isVisible();
    }

    @Test
    public void discussionEntryListsThreadsNewestFirstWithIconsPagesAndRefreshes() throws Exception {
        startApp();
        loginNewUser("ForumReader");
        // 51 threads newer than any other test's, one more than a page; a deleted (banned) one newest of all
        long future = System.currentTimeMillis() + 86400000L;
        for (int i = 0; i <= 50; i++) {
            // Categories cycle through 0 to 7: Topic 50 gets 50 % 8 = 2, Topic 49 gets 1 and Topic
            // 45 (row 5) gets 5, matching the icons asserted below.
            saveThread("Topic " + i, "ForumPoster", i % 8, false, future + i * 60000L);
        }
        // An hour ahead of every topic, it would head the list if banned threads were shown; row 0
        // must still be Topic 50.
        saveThread("Deleted topic", "ForumPoster", 0, true, future + 3600000L);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.drawer_menu)).getMenu().performIdentifierAction(R.id.drawer_menu_forum, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ForumActivity.class.getName(), next.getComponent().getClassName());

        ForumActivity forum = Robolectric.buildActivity(ForumActivity.class, next).setup().get();
        RecyclerView list = forum.findViewById(R.id.forum_recycler_view);
        waitUntil(() -> list.getAdapter() != null);
        // One page holds 50 of the 51 listable threads.
        assertEquals(50, list.getAdapter().getItemCount());
        assertEquals("Topic 50", title(row(list, 0)));
        assertEquals(R.drawable.thread_general, icon(row(list, 0)));
        assertEquals(R.drawable.thread_game, icon(row(list, 1)));
        assertEquals(R.drawable.thread_other, icon(row(list, 5)));
        assertEquals(View.VISIBLE, forum.findViewById(R.id.forum_action_button).getVisibility());

        // scrolling to the end loads the next page
        row(list, 49);
        waitUntil(() -> list.getAdapter().getItemCount() > 50);
        // Row 50 is the oldest, Topic 0, which arrives with the second page.
        assertEquals("Topic 0", title(row(list, 50)));

        // a swipe refresh reloads the first page with what is new on the server
        saveThread("Fresh topic", "ForumPoster", 6, false, future + 7200000L);
        // Calls the listener stored in the layout's private mListener field, running the same
        // reload a swipe would.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(forum.findViewById(R.id.forum_swipe_refresh_layout), "mListener");
        refresh.onRefresh();
        // The count returning to 50 shows the reload replaced both pages with one; Fresh topic,
        // category 6, carries the chat icon.
        waitUntil(() -> list.getAdapter().getItemCount() == 50);
        assertEquals("Fresh topic", title(row(list, 0)));
        assertEquals(R.drawable.thread_chat, icon(row(list, 0)));
    }

    @Test
    public void createThreadFromTheMenuThenPostInItAndDeleteItAsItsOwner() throws Exception {
        startApp();
        loginNewUser("ThreadStarter");
        // ForumActivity reads which fragment to show from this setup list in ObjectHolder.
        List<SetupFragmentData> setup = new ArrayList<>();
        setup.add(new SetupFragmentData("Discussion", "ForumListFragment", "", ""));
        ObjectHolder.getInstance().setSetupFragmentDataList(setup);
        // The controller is kept so the activity can be paused and resumed later.
        ActivityController<ForumActivity> forumController = Robolectric.buildActivity(ForumActivity.class).setup();
        ForumActivity forum = forumController.get();
        RecyclerView list = forum.findViewById(R.id.forum_recycler_view);
        waitUntil(() -> list.getAdapter() != null);

        shadowOf(forum).clickMenuItem(R.id.menu_forum_create);
        Intent next = shadowOf(forum).getNextStartedActivity();
        assertEquals(CreateThreadActivity.class.getName(), next.getComponent().getClassName());
        CreateThreadActivity create = Robolectric.buildActivity(CreateThreadActivity.class, next).setup().get();

        ((EditText) create.findViewById(R.id.create_thread_title)).setText("Short");
        ((EditText) create.findViewById(R.id.create_thread_content)).setText("Which songs do you like?");
        // "Short" has 5 characters, under the 10 the screen requires, so no thread is saved.
        create.findViewById(R.id.create_thread_create_button).performClick();
        assertEquals("Title have to be at least 10 characters", ShadowToast.getTextOfLatestToast());
        assertTrue(threadsBy("ThreadStarter").isEmpty());

        ((EditText) create.findViewById(R.id.create_thread_title)).setText("Anime openings");
        ((Spinner) create.findViewById(R.id.create_thread_category_spinner)).setSelection(4);
        create.findViewById(R.id.create_thread_create_button).performClick();
        waitUntil(create::isFinishing);
        assertEquals("Thread Created", ShadowToast.getTextOfLatestToast());
        Thread thread = threadsBy("ThreadStarter").get(0);
        assertEquals(4, thread.getCategory());
        // The content is saved as the thread's first Comment, linked to the thread through
        // postCommentId.
        List<Comment> first = Backendless.Persistence.of(Comment.class)
                .find(BackendlessHelper.setUpQuery("", "postCommentId = '" + thread.getObjectId() + "'")).getCurrentPage();
        assertEquals("Which songs do you like?", first.get(0).getComment());

        // back in the forum the new thread heads the list; opening it shows its first comment
        forumController.pause().resume();
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        View top = row(list, 0);
        assertEquals("Anime openings", title(top));
        assertEquals(R.drawable.thread_music, icon(top));
        top.performClick();
        next = shadowOf(forum).getNextStartedActivity();
        assertEquals(DisplayThreadActivity.class.getName(), next.getComponent().getClassName());
        DisplayThreadActivity display = Robolectric.buildActivity(DisplayThreadActivity.class, next).setup().get();
        RecyclerView comments = display.findViewById(R.id.comment_recycler_view);
        waitUntil(() -> comments.getAdapter() != null && comments.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Which songs do you like?", ((TextView) comments.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.list_view_comment)).getText().toString());

        ((EditText) display.findViewById(R.id.comment_edit_text)).setText("Mine is Gurenge");
        display.findViewById(R.id.send_comment_button).performClick();
        waitUntil(() -> "Sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, comments.getAdapter().getItemCount());
        // Posting a comment also moves the thread's update time forward, so the thread rises in
        // the newest-first list.
        assertTrue(threadsBy("ThreadStarter").get(0).getUpdateThreadTime().after(thread.getUpdateThreadTime()));

        assertTrue(deleteItemShown(display));
        shadowOf(display).clickMenuItem(R.id.menu_delete_thread);
        confirm();
        waitUntil(display::isFinishing);
        assertEquals("Thread have been deleted, please refresh your page", ShadowToast.getTextOfLatestToast());
        // Deletion flags the thread as banned instead of removing its row; banned threads are left
        // out of the list.
        assertTrue(threadsBy("ThreadStarter").get(0).isBanned());
    }

    @Test
    public void onlyTheOwnerOrAUserOfTypeAboveOneMayDeleteAThread() throws Exception {
        startApp();
        // The thread belongs to another user; both activities built below read it and its comment
        // id from ObjectHolder.
        Thread thread = saveThread("Someone else's thread", "ThreadOwner", 2, false, System.currentTimeMillis());
        ObjectHolder.getInstance().setThread(thread);
        ObjectHolder.getInstance().setPostCommentId(thread.getObjectId());

        loginNewUser("PlainMember");
        DisplayThreadActivity asMember = Robolectric.buildActivity(DisplayThreadActivity.class).setup().get();
        assertFalse(deleteItemShown(asMember));

        // Setting type to 2 on the user record makes the delete item visible even though this user
        // doesn't own the thread.
        BackendlessUser moderator = loginNewUser("ForumModerator");
        moderator.setProperty("type", 2);
        ObjectHolder.getInstance().setUser(Backendless.UserService.update(moderator));
        DisplayThreadActivity asModerator = Robolectric.buildActivity(DisplayThreadActivity.class).setup().get();
        assertTrue(deleteItemShown(asModerator));
    }

    /**
     * Opens a ForumListFragment screen filtered to one creator and waits until its adapter is set.
     */
    private static RecyclerView forum(String title, String creator) throws Exception {
        RecyclerView list = openScreen(title, "ForumListFragment", "creator = '" + creator + "'", "").findViewById(R.id.forum_recycler_view);
        waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void aFailedFirstLoadAndAnEmptyLastPageLeaveRefreshWorking() throws Exception {
        startApp();
        loginNewUser("PageEndForumReader");
        long now = System.currentTimeMillis();
        // Exactly 50 threads fill one page, so the next-page load triggered at row 49 returns
        // nothing.
        for (int i = 0; i < 50; i++) {
            saveThread("Even topic " + i, "EvenPoster", 2, false, now + i);
        }
        SingleActivity page;
        try {
            // With the server down the first load fails; the progress bar hiding shows the
            // fragment has given up.
            serverDown(true);
            page = openScreen("Discussion", "ForumListFragment", "creator = 'EvenPoster'", "");
            waitUntil(() -> page.findViewById(R.id.forum_progress_bar).getVisibility() != View.VISIBLE);
        } finally {
            serverDown(false);
        }
        RecyclerView list = page.findViewById(R.id.forum_recycler_view);
        // The SwipeRefreshLayout is the list's parent; its listener is called directly.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(list.getParent(), "mListener");
        // After the failed first load, a refresh must still fill the list.
        refresh.onRefresh();
        waitUntil(() -> list.getAdapter() != null);
        row(list, 49);
        View spinner = page.findViewById(R.id.forum_progress_bar);
        // The empty next-page load must still end with the progress bar hidden.
        waitUntil(() -> spinner.getVisibility() != View.VISIBLE);
        // now + 100 is newer than every now + i with i under 50, so after the refresh it is the
        // first child.
        saveThread("Even topic new", "EvenPoster", 2, false, now + 100);
        refresh.onRefresh();
        waitUntil(() -> title(list.getChildAt(0)).equals("Even topic new"));
    }

    @Test
    public void aSearchResultListKeepsItsOwnRowsAndAnEmptyRefreshEmptiesIt() throws Exception {
        startApp();
        loginNewUser("TwoListReader");
        saveThread("Own topic one", "ListOwnerA", 2, false, 1000L);
        saveThread("Own topic two", "ListOwnerA", 2, false, 2000L);
        Thread hit = saveThread("Search hit", "ListOwnerB", 2, false, 3000L);
        // Two lists open one after the other; redrawing the first after the second has loaded must
        // still show A's two threads, newest first, and not the search hit.
        RecyclerView forum = forum("Discussion", "ListOwnerA");
        RecyclerView result = forum("Search Result", "ListOwnerB");
        forum.getAdapter().notifyDataSetChanged();
        assertEquals("Own topic two", title(row(forum, 0)));
        assertEquals("Own topic one", title(row(forum, 1)));

        // Banning the only hit leaves the search's reload with no rows, which must empty the list
        // instead of keeping the old row.
        hit.setBanned(true);
        Backendless.Persistence.save(hit);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) result.getParent();
        // The refreshing flag is set by hand because the listener is called without a gesture; it
        // turning off shows the load has finished.
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitUntil(() -> !swipe.isRefreshing());
        assertEquals(0, result.getAdapter().getItemCount());
    }

    @Test
    public void aRetryAfterTheFirstCommentFailedSavesNoSecondThread() throws Exception {
        startApp();
        loginNewUser("RetryStarter");
        List<SetupFragmentData> setup = new ArrayList<>();
        setup.add(new SetupFragmentData("Discussion", "ForumListFragment", "creator = 'RetryStarter'", ""));
        ObjectHolder.getInstance().setSetupFragmentDataList(setup);
        ActivityController<ForumActivity> forum = Robolectric.buildActivity(ForumActivity.class).setup();
        RecyclerView list = forum.get().findViewById(R.id.forum_recycler_view);
        waitUntil(() -> list.getAdapter() != null);
        CreateThreadActivity create = Robolectric.buildActivity(CreateThreadActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.create_thread_title)).setText("Retried thread");
        ((EditText) create.findViewById(R.id.create_thread_content)).setText("First words");
        create.findViewById(R.id.create_thread_create_button).performClick();
        try {
            // the thread is saved; its first comment then meets a closed port
            for (int i = 0; i < 200 && threadsBy("RetryStarter").isEmpty(); i++) {
                java.lang.Thread.sleep(50);
            }
            serverDown(true);
            // The create button becoming enabled again marks the failed attempt as finished.
            waitUntil(() -> create.findViewById(R.id.create_thread_create_button).isEnabled());
        } finally {
            serverDown(false);
        }
        assertEquals("Thread failed to create, please try again later", ShadowToast.getTextOfLatestToast());
        // The retry with the server back must reuse the saved thread: one row afterwards, both in
        // storage and in the reloaded list.
        create.findViewById(R.id.create_thread_create_button).performClick();
        waitUntil(create::isFinishing);
        assertEquals(1, threadsBy("RetryStarter").size());
        forum.pause().resume();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Retried thread", title(row(list, 0)));
    }
}
