/*
 * Tests the search screen across its categories. For each one the test fills the fields, taps
 * search, and calls results, which checks that a SingleActivity was started with a "Search Result"
 * setup naming the expected list fragment. results then runs that setup's sort and where clause
 * against the server, so assertions compare real rows by objectId rather than the clause text.
 * meme saves rows shaped like those the create screen saves, with the string "null" in empty
 * fields, so the clauses meet the same data as in use.
 */
package com.norlazo.animeme.view;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Meme;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.model.Thread;
import com.norlazo.animeme.model.Wallpaper;
import com.norlazo.animeme.utilities.BackendlessHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

import static com.norlazo.animeme.AppTestSupport.loginNewUser;
import static com.norlazo.animeme.AppTestSupport.openScreen;
import static com.norlazo.animeme.AppTestSupport.startApp;
import static com.norlazo.animeme.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    /** The drawer's Search entry: SingleActivity hosting SearchFragment. */
    private static SingleActivity openSearch() {
        return openScreen("Search", "SearchFragment", "", "");
    }

    /** The results page that the search started, and the rows its query finds on the server. */
    private static <T> List<T> results(SingleActivity search, Class<T> table, String fragmentName) {
        // Consumes the started intent, so each search is followed by exactly one call here; the
        // setup list read below belongs to the latest search.
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(SingleActivity.class.getName(), next.getComponent().getClassName());
        SetupFragmentData data = ObjectHolder.getInstance().getSetupFragmentDataList().get(0);
        assertEquals("Search Result", data.getTitle());
        assertEquals(fragmentName, data.getFragmentName());
        // Running the clause on the server shows which rows the results page would list.
        return Backendless.Persistence.of(table).find(BackendlessHelper.setUpQuery(data.getSortBy(), data.getWhereClause())).getCurrentPage();
    }

    /** A meme row as CreateMemeFragment saves one, "null" in the fields left empty. */
    private static Meme meme(String memeUrl, String videoUrl, int type, String otherTag) {
        Meme meme = new Meme();
        meme.setOwner("SearchOwner");
        meme.setProfileUrl("null");
        meme.setMemeUrl(memeUrl);
        meme.setVideoUrl(videoUrl);
        meme.setType(type);
        meme.setDescription("null");
        meme.setTopText("null");
        meme.setBotText("null");
        meme.setTagOne("null");
        meme.setTagTwo("null");
        meme.setTagThree("null");
        meme.setOtherTag(otherTag);
        meme.setDisplay(true);
        // Returns the saved copy, which carries the objectId the server assigned.
        return Backendless.Persistence.save(meme);
    }

    @Test
    public void eachCategorySearchesTheServerAndOpensTheResultsPage() throws Exception {
        startApp();
        loginNewUser("SearchTester");
        // A type 0 row with a gif URL and a type 3 row with a YouTube link share the same
        // otherTag, so only the switches tell the two searches apart.
        Meme gif = meme("http://h/zorblax.gif", "null", 0, "zorblax");
        Meme video = meme("null", "https://youtu.be/zorblax0001", 3, "zorblax");
        Wallpaper wallpaper = new Wallpaper();
        wallpaper.setWallpaperUrl("http://h/w.jpg");
        wallpaper.setTagTwo("zorblax");
        wallpaper.setDisplay(true);
        wallpaper = Backendless.Persistence.save(wallpaper);
        Thread thread = new Thread();
        thread.setTitle("All about zorblax");
        thread.setCreator("SearchTester");
        thread.setUpdateThreadTime(new Date());
        thread = Backendless.Persistence.save(thread);

        SingleActivity search = openSearch();
        // memes: the text with the gif switch, then with the video switch
        ((EditText) search.findViewById(R.id.search_meme_tag)).setText("zorblax");
        // Turns the gif switch on before the first search.
        search.findViewById(R.id.search_meme_switch_button).performClick();
        search.findViewById(R.id.search_search_button).performClick();
        // peek leaves the intent in place for results to consume, and the same intent builds the
        // real results page below.
        Intent resultPage = shadowOf(search).peekNextStartedActivity();
        List<Meme> gifs = results(search, Meme.class, "MemeListFragment");
        assertEquals(1, gifs.size());
        assertEquals(gif.getObjectId(), gifs.get(0).getObjectId());

        // the results page lists what the where clause finds
        SingleActivity results = Robolectric.buildActivity(SingleActivity.class, resultPage).setup().get();
        RecyclerView list = results.findViewById(R.id.meme_list_recycler_view);
        // The adapter is set only once the page's query has returned.
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());

        // Turns the gif switch off again and the video switch on, so the second search covers
        // videos alone.
        search.findViewById(R.id.search_meme_switch_button).performClick();
        search.findViewById(R.id.search_video_meme_switch_button).performClick();
        search.findViewById(R.id.search_search_button).performClick();
        List<Meme> videos = results(search, Meme.class, "MemeListFragment");
        assertEquals(1, videos.size());
        assertEquals(video.getObjectId(), videos.get(0).getObjectId());

        // Switching category brings up its own tag field, which is filled after the tap.
        search.findViewById(R.id.search_wallpaper_category).performClick();
        ((EditText) search.findViewById(R.id.search_wallpaper_tag)).setText("zorblax");
        search.findViewById(R.id.search_search_button).performClick();
        assertEquals(wallpaper.getObjectId(), results(search, Wallpaper.class, "WallpaperListFragment").get(0).getObjectId());

        search.findViewById(R.id.search_thread_category).performClick();
        ((EditText) search.findViewById(R.id.search_thread_title)).setText("zorblax");
        ((EditText) search.findViewById(R.id.search_thread_owner)).setText("SearchTester");
        // The thread search combines the title text with the creator name.
        search.findViewById(R.id.search_search_button).performClick();
        assertEquals(thread.getObjectId(), results(search, Thread.class, "ForumListFragment").get(0).getObjectId());

        // users: a name under 3 characters is refused, a valid one finds the account
        search.findViewById(R.id.search_user_category).performClick();
        ((EditText) search.findViewById(R.id.search_user_username)).setText("Se");
        search.findViewById(R.id.search_search_button).performClick();
        assertEquals("Username have to be at least 3 characters", ShadowToast.getTextOfLatestToast());
        // A two-character name is refused on the spot and no results page is started.
        assertNull(shadowOf(search).getNextStartedActivity());
        ((EditText) search.findViewById(R.id.search_user_username)).setText("SearchTest");
        // A partial name is enough to find the account.
        search.findViewById(R.id.search_search_button).performClick();
        List<BackendlessUser> users = results(search, BackendlessUser.class, "UserListFragment");
        assertEquals("SearchTester", users.get(0).getProperty("username"));
    }

    @Test
    public void popularTagsFromTheMemeMessageSearchOnTap() throws Exception {
        startApp();
        loginNewUser("TagTester");
        Meme tagged = meme("http://h/tag.jpg", "null", 0, "null");
        tagged.setTagThree("one piece");
        tagged = Backendless.Persistence.save(tagged);

        SingleActivity search = openSearch();
        LinearLayout tags = search.findViewById(R.id.search_popular_tag_container);
        waitUntil(() -> tags.getChildCount() > 0);
        // Once the popular tags arrive, the container holds five tag views.
        assertEquals(5, tags.getChildCount());
        // Tapping the third tag must start a meme search whose results include the row tagged
        // above.
        tags.getChildAt(2).performClick();
        // Copied into a local because tagged is reassigned and so cannot be used in the lambda.
        String taggedId = tagged.getObjectId();
        assertTrue(results(search, Meme.class, "MemeListFragment").stream().anyMatch(m -> m.getObjectId().equals(taggedId)));
    }
}
