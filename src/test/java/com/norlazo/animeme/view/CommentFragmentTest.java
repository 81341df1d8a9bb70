/*
 * Robolectric tests for the comment page, run against Backendless. Comments are saved straight to
 * the server, the page is opened the way the app opens it, and the tests drive it by scrolling,
 * typing, tapping rows and picking entries from a comment's options dialog. The page reads what to
 * show from the ObjectHolder singleton, so each test sets the post id, and the meme or wallpaper
 * flag where it needs one, before openCommentPage. Loading is asynchronous, so list checks go
 * through waitUntil, and row() scrolls and then waits for the row to be bound. The tests cover
 * paging in 50s, posting and its counts, replies, the options dialog, and refreshing after a
 * failed or empty load.
 */
package com.norlazo.animeme.view;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.backendless.Backendless;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Comment;
import com.norlazo.animeme.model.Meme;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.model.Wallpaper;
import com.norlazo.animeme.utilities.BackendlessHelper;
import com.norlazo.animeme.utilities.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.norlazo.animeme.AppTestSupport.loginNewUser;
import static com.norlazo.animeme.AppTestSupport.openScreen;
import static com.norlazo.animeme.AppTestSupport.serverDown;
import static com.norlazo.animeme.AppTestSupport.startApp;
import static com.norlazo.animeme.AppTestSupport.waitUntil;
import static com.norlazo.animeme.view.MemeListFragmentTest.confirm;
import static com.norlazo.animeme.view.MemeListFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommentFragmentTest {

    /**
     * Writes a comment straight to the server so the list has data before the page opens. The url
     * field gets the literal string "null", not Java null. The saved copy, carrying its server
     * objectId, is returned.
     */
    private static Comment saveComment(String postCommentId, String owner, String text) {
        Comment comment = new Comment();
        comment.setPostCommentId(postCommentId);
        comment.setOwner(owner);
        comment.setComment(text);
        comment.setUrl("null");
        return Backendless.Persistence.save(comment);
    }

    private static Comment findComment(String where) {
        // Runs a raw where clause and returns the first match on the first page, so callers pass
        // clauses that match a single row.
        return Backendless.Persistence.of(Comment.class).find(BackendlessHelper.setUpQuery("", where)).getCurrentPage().get(0);
    }

    // The comment count that the server holds for a meme or wallpaper
    private static int commentCount(Class<?> table, String objectId) {
        // The objectId is spliced into the where clause, and the row is read fresh on every call,
        // so waitUntil can poll it until the page's asynchronous update arrives.
        Object item = Backendless.Persistence.of(table).find(BackendlessHelper.setUpQuery("", "objectId = '" + objectId + "'")).getCurrentPage().get(0);
        // Only Meme and Wallpaper are handled; any other class falls into the Wallpaper cast and
        // throws.
        return item instanceof Meme ? ((Meme) item).getComment() : ((Wallpaper) item).getComment();
    }

    // The comment page as the item's comment button (or a comment's Reply) opens it from the list in ObjectHolder
    private static SingleActivity openCommentPage(String title) {
        return openScreen(title, "CommentFragment", "", "");
    }

    private static View row(SingleActivity page, int position) throws Exception {
        RecyclerView list = page.findViewById(R.id.comment_recycler_view);
        // The adapter appears only after the page's asynchronous setup, so the test waits for it
        // before scrolling.
        waitUntil(() -> list.getAdapter() != null);
        list.scrollToPosition(position);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // test waits for binding after the scroll. Binding the last loaded row is also what makes
        // the page fetch its next batch.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    // as a user does, once the list is on screen
    private static void send(SingleActivity page, String text) throws Exception {
        RecyclerView list = page.findViewById(R.id.comment_recycler_view);
        // Waiting for the adapter first makes the send happen after the page's first load.
        waitUntil(() -> list.getAdapter() != null);
        ((EditText) page.findViewById(R.id.comment_edit_text)).setText(text);
        page.findViewById(R.id.send_comment_button).performClick();
    }

    // Taps the comment and picks an entry of its options list
    private static void chooseOption(SingleActivity page, int position, int option) throws Exception {
        row(page, position).performClick();
        // The tap opens a MaterialDialog, taken here as the latest dialog Robolectric recorded.
        MaterialDialog options = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Idling the main looper lets the dialog's list lay out its rows before one is looked up
        // by position.
        shadowOf(Looper.getMainLooper()).idle();
        // In these tests, option 0 is Reply, 1 Quote, 3 Report and 4 Block, as the assertions
        // after each call show.
        options.getRecyclerView().findViewHolderForAdapterPosition(option).itemView.performClick();
    }

    @Test
    public void memeCommentsPageAndAPostedCommentCountsOnTheMeme() throws Exception {
        startApp();
        loginNewUser("MemeCommenter");
        Meme meme = Backendless.Persistence.save(MemeListFragmentTest.meme("MemeMaker", "commented", "null"));
        // 0 through 50 inclusive makes 51 comments, one more than a page of 50, so a second page
        // holding only "Comment 0" must be fetched.
        for (int i = 0; i <= 50; i++) {
            saveComment(meme.getObjectId(), "OtherFan", "Comment " + i);
        }

        ObjectHolder.getInstance().setPostCommentId(meme.getObjectId());
        ObjectHolder.getInstance().setMemeComment(true);
        SingleActivity page = openCommentPage("Comment");
        RecyclerView list = page.findViewById(R.id.comment_recycler_view);
        // The list is newest first, so the last one saved, "Comment 50", heads it.
        assertEquals("Comment 50", text(row(page, 0), R.id.list_view_comment));
        assertEquals(50, list.getAdapter().getItemCount());
        // Binding position 49, the last row of the first page, triggers the fetch of the one
        // remaining comment.
        row(page, 49);
        waitUntil(() -> list.getAdapter().getItemCount() == 51);
        assertEquals("Comment 0", text(row(page, 50), R.id.list_view_comment));

        // The filtered word is refused with a toast and never posted, which the count of 1 below
        // confirms.
        send(page, "shit");
        assertEquals("Comment contain inappropriate words", ShadowToast.getTextOfLatestToast());
        send(page, "Nice meme");
        String memeId = meme.getObjectId();
        // Only the accepted comment raises the comment count stored on the meme.
        waitUntil(() -> commentCount(Meme.class, memeId) == 1);
        // The new comment goes to the top of the list, and the count grows from 51 to 52.
        assertEquals("Nice meme", text(row(page, 0), R.id.list_view_comment));
        assertEquals(52, list.getAdapter().getItemCount());
        // The server row is stored under the logged-in user as owner.
        assertEquals("Nice meme", findComment("postCommentId = '" + memeId + "' AND owner = 'MemeCommenter'").getComment());
    }

    @Test
    public void wallpaperCommentCountsAndAReplyCountsOnItsComment() throws Exception {
        startApp();
        loginNewUser("WallpaperFan");
        String wallpaperId = Backendless.Persistence.save(WallpaperListFragmentTest.wallpaper("WallpaperMaker", "commented")).getObjectId();
        // A parent comment by another user, for the reply below to target.
        String parentId = saveComment(wallpaperId, "ReplyTarget", "Great wallpaper").getObjectId();

        ObjectHolder.getInstance().setPostCommentId(wallpaperId);
        // The wallpaper flag makes the post count against the Wallpaper table instead of Meme.
        ObjectHolder.getInstance().setWallpaperComment(true);
        SingleActivity page = openCommentPage("Comment");
        send(page, "Agreed");
        waitUntil(() -> commentCount(Wallpaper.class, wallpaperId) == 1);

        // The new "Agreed" comment sits at row 0 and pushes the parent to row 1; option 0 replies
        // to it.
        chooseOption(page, 1, 0);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(SingleActivity.class.getName(), next.getComponent().getClassName());
        // The reply screen is described to the next SingleActivity through ObjectHolder, with the
        // parent owner's name in the title.
        assertEquals("Reply to ReplyTarget", ObjectHolder.getInstance().getSetupFragmentDataList().get(0).getTitle());
        // Robolectric only records the intent, so the reply page is built from it here.
        SingleActivity replyPage = Robolectric.buildActivity(SingleActivity.class, next).setup().get();
        assertEquals("Reply to ReplyTarget", replyPage.getSupportActionBar().getTitle());
        send(replyPage, "Thanks");
        // A reply raises the parent's reply count and is stored with the parent's objectId as its
        // postCommentId.
        waitUntil(() -> findComment("objectId = '" + parentId + "'").getReply() == 1);
        assertEquals("Thanks", findComment("postCommentId = '" + parentId + "'").getComment());
        // The reply is not counted on the wallpaper, which stays at 1.
        assertEquals(1, commentCount(Wallpaper.class, wallpaperId));

        // a refresh of the wallpaper's comments shows the reply count
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(page.findViewById(R.id.comment_swipe_refresh_layout), "mListener");
        refresh.onRefresh();
        // getChildAt counts laid-out children, not adapter positions; with the list still at its
        // top, child 1 is the parent comment.
        waitUntil(() -> text(((RecyclerView) page.findViewById(R.id.comment_recycler_view)).getChildAt(1), R.id.comment_reply_text_view).equals("1 reply"));
    }

    @Test
    public void commentOptionsQuoteReportBlockAndOpenTheOwner() throws Exception {
        startApp();
        loginNewUser("OptionUser");
        // The post id belongs to no saved meme; the page loads comments by it all the same.
        String postId = "OPTIONS-MEME";
        String commentId = saveComment(postId, "Rude Poster", "You are wrong").getObjectId();
        ObjectHolder.getInstance().setPostCommentId(postId);
        SingleActivity page = openCommentPage("Comment");

        // Quoting fills the input with "owner: text" wrapped in double quotes.
        chooseOption(page, 0, 1);
        assertEquals("\"Rude Poster: You are wrong\"", ((EditText) page.findViewById(R.id.comment_edit_text)).getText().toString());

        // Reporting prepares a ReportFragment screen whose text is "CommentID: " and the id, then
        // the quote, then a newline.
        chooseOption(page, 0, 3);
        assertEquals("ReportFragment", ObjectHolder.getInstance().getSetupFragmentDataList().get(0).getFragmentName());
        assertEquals("CommentID: " + commentId + "\"Rude Poster: You are wrong\"\n", ObjectHolder.getInstance().getReportContent());
        // getNextStartedActivity removes the intent it returns, so each check reads the screen
        // opened by the step just before.
        assertEquals(SingleActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // Tapping the owner's name opens a user list filtered to that username.
        row(page, 0).findViewById(R.id.list_view_owner).performClick();
        SetupFragmentData owner = ObjectHolder.getInstance().getSetupFragmentDataList().get(0);
        assertEquals("UserListFragment", owner.getFragmentName());
        assertEquals("username = 'Rude Poster'", owner.getWhereClause());
        assertEquals(SingleActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // The block list is kept on the device in DBHelper's friend-list table, checked below.
        DBHelper blackList = new DBHelper(RuntimeEnvironment.getApplication());
        // Blocking asks for confirmation, which confirm() accepts.
        chooseOption(page, 0, 4);
        confirm();
        assertEquals("User has been blocked, please refresh the page", ShadowToast.getTextOfLatestToast());
        assertTrue(blackList.isRowExistById(blackList.getFriendListTableName(), "Rude Poster"));
        // A second block of the same user is caught by the existing row and gets a different
        // toast.
        chooseOption(page, 0, 4);
        assertEquals("User has been blocked already", ShadowToast.getTextOfLatestToast());

        // the blocked user's comments are left out when the page opens again
        RecyclerView again = openCommentPage("Comment").findViewById(R.id.comment_recycler_view);
        // The only comment is by the blocked user, so the reopened list is empty although the
        // server still holds it.
        waitUntil(() -> again.getAdapter() != null);
        assertEquals(0, again.getAdapter().getItemCount());
    }

    @Test
    public void aFailedFirstLoadAndAnEmptyLastPageLeaveRefreshWorking() throws Exception {
        startApp();
        loginNewUser("PageEndReader");
        String postId = "PAGE-END-MEME";
        // Exactly 50 comments fill one page, so the request for a second page returns nothing.
        for (int i = 0; i < 50; i++) {
            saveComment(postId, "OtherFan", "Comment " + i);
        }
        ObjectHolder.getInstance().setPostCommentId(postId);
        SingleActivity page;
        try {
            // The server is down for the first open only; finally brings it back even if a wait
            // fails, so later tests are not affected.
            serverDown(true);
            page = openCommentPage("Comment");
            View spinner = page.findViewById(R.id.comment_list_view_progress_bar);
            // The spinner leaving the screen marks the end of the failed load.
            waitUntil(() -> spinner.getVisibility() != View.VISIBLE);
        } finally {
            serverDown(false);
        }
        // a pull after the failed first load loads the list
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(page.findViewById(R.id.comment_swipe_refresh_layout), "mListener");
        // After the failure, the refresh loads the first page, with the newest, "Comment 49", on
        // top.
        refresh.onRefresh();
        assertEquals("Comment 49", text(row(page, 0), R.id.list_view_comment));

        // the page after exactly 50 comments is empty; a refresh still works after it
        row(page, 49);
        View spinner = page.findViewById(R.id.comment_list_view_progress_bar);
        waitUntil(() -> spinner.getVisibility() != View.VISIBLE);
        // A comment saved afterwards must show after a refresh, proving the empty page did not
        // stop refreshing.
        saveComment(postId, "OtherFan", "Newest");
        RecyclerView list = page.findViewById(R.id.comment_recycler_view);
        // Scrolling back to 0 makes child 0 the first row for getChildAt.
        list.scrollToPosition(0);
        refresh.onRefresh();
        waitUntil(() -> text(list.getChildAt(0), R.id.list_view_comment).equals("Newest"));
    }
}
