/*
 * Tests collecting memes and wallpapers against the replacement server. Tapping an item's collect
 * button keeps the local collection table and a server row in step, and uncollecting marks that
 * row deleted. The two-tab Collection screen then shows, opens, downloads and removes collected
 * items. A second test builds one Collection screen while the server is down and one with no rows.
 * It adds 51 rows of each kind and checks refresh, 50-row pages, and paging after a removal on
 * both screens.
 */
package com.norlazo.animeme.view;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Meme;
import com.norlazo.animeme.model.MemeCollection;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.model.Wallpaper;
import com.norlazo.animeme.model.WallpaperCollection;
import com.norlazo.animeme.utilities.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

import static com.norlazo.animeme.AppTestSupport.loginNewUser;
import static com.norlazo.animeme.AppTestSupport.serverDown;
import static com.norlazo.animeme.AppTestSupport.startApp;
import static com.norlazo.animeme.AppTestSupport.waitUntil;
import static com.norlazo.animeme.view.MemeListFragmentTest.*;
import static com.norlazo.animeme.view.WallpaperListFragmentTest.wallpaper;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

    /** Taps the item's collection button and waits until the local collection table follows. */
    static void tapCollect(RecyclerView list, int buttonId, String objectId, boolean collected) throws Exception {
        itemAt(list, 0).findViewById(buttonId).performClick();
        DBHelper db = db();
        // The tap's server call answers later on the main looper, so the test polls until the
        // local row's presence matches the expected state.
        waitUntil(() -> db.isRowExistById(db.getCollectionTableName(), objectId) == collected);
    }

    @Test
    public void collectUncollectAndCollectionScreen() throws Exception {
        startApp();
        loginNewUser("CollectUser");
        Meme meme = save(meme("CollectOwner", "collected meme", "collecttag"));
        Wallpaper wallpaper = save(wallpaper("CollectOwner", "collecttag"));
        // Server where clauses for the user's own collection row of each item, passed to row() to
        // read its deleted flag.
        String memeRow = "memeObjectId = '" + meme.getObjectId() + "' AND collector = 'CollectUser'";
        String wallpaperRow = "wallpaperObjectId = '" + wallpaper.getObjectId() + "' AND collector = 'CollectUser'";

        RecyclerView memeList = memes(open("MemeListFragment", "collecttag"));
        tapCollect(memeList, R.id.meme_item_two_fav_button_container, meme.getObjectId(), true);
        assertFalse(row(MemeCollection.class, memeRow).isDeleted());
        // The icon changes only after the answer arrives, so it is also waited for.
        waitUntil(() -> iconOf(itemAt(memeList, 0), R.id.meme_item_two_collection_image_view) == R.drawable.meme_fav_icon);
        tapCollect(memeList, R.id.meme_item_two_fav_button_container, meme.getObjectId(), false);
        // Uncollecting keeps the server row but marks it deleted.
        assertTrue(row(MemeCollection.class, memeRow).isDeleted());
        // Collected again, so the Collection screen below has this meme to show.
        tapCollect(memeList, R.id.meme_item_two_fav_button_container, meme.getObjectId(), true);

        tapCollect(wallpapers(open("WallpaperListFragment", "collecttag")), R.id.wallpaper_item_fav_button_container, wallpaper.getObjectId(), true);
        assertFalse(row(WallpaperCollection.class, wallpaperRow).isDeleted());

        // as the drawer's "Collection" entry starts it
        ObjectHolder.getInstance().setSetupFragmentDataList(new ArrayList<>(Arrays.asList(
                new SetupFragmentData("Meme", "CollectionMemeListFragment", "", ""),
                new SetupFragmentData("Wallpaper", "CollectionWallpaperListFragment", "", ""))));
        TabActivity activity = Robolectric.buildActivity(TabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabActivity.class).putExtra("AppTitle", "Collection")).setup().get();
        RecyclerView memeTab = memes(activity);
        // The collect, uncollect and collect cycle leaves one listed item, not two.
        assertEquals(1, memeTab.getAdapter().getItemCount());
        View memeItem = itemAt(memeTab, 0);
        assertEquals("collected meme", text(memeItem, DESCRIPTION));
        memeItem.findViewById(R.id.meme_item_two_image_view).performClick();
        Intent view = started();
        assertEquals(ViewImageActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(IMAGE_URL, view.getStringExtra("imageUrl"));
        memeItem.findViewById(R.id.meme_item_two_option_image_view).performClick();
        // The collection item's menu offers only Share and Download.
        assertEquals(Arrays.asList("Share", "Download"), choose("Download"));
        assertEquals(IMAGE_URL, downloaded(0));
        // Uncollecting from the Collection tab drops the item from the list, and its server row is
        // marked deleted.
        memeItem.findViewById(R.id.meme_item_two_fav_button_container).performClick();
        waitUntil(() -> memeTab.getAdapter().getItemCount() == 0);
        assertTrue(row(MemeCollection.class, memeRow).isDeleted());

        RecyclerView wallpaperTab = wallpapers(activity);
        View wallpaperItem = itemAt(wallpaperTab, 0);
        wallpaperItem.findViewById(R.id.wallpaper_item_image_view).performClick();
        // The image and the view button are both tapped before the started intent's image URL is
        // checked.
        wallpaperItem.findViewById(R.id.wallpaper_item_view_button_container).performClick();
        assertEquals(IMAGE_URL, started().getStringExtra("imageUrl"));
        wallpaperItem.findViewById(R.id.wallpaper_item_option_image_view).performClick();
        choose("Download");
        // Index 1 is the second download, after the meme's at index 0.
        assertEquals(IMAGE_URL, downloaded(1));
        wallpaperItem.findViewById(R.id.wallpaper_item_fav_button_container).performClick();
        waitUntil(() -> wallpaperTab.getAdapter().getItemCount() == 0);
        assertTrue(row(WallpaperCollection.class, wallpaperRow).isDeleted());
    }

    /**
     * Builds a fresh Collection screen in the same way as the first test, once for each screen the
     * second test needs.
     */
    static TabActivity collectionScreen() {
        ObjectHolder.getInstance().setSetupFragmentDataList(new ArrayList<>(Arrays.asList(
                new SetupFragmentData("Meme", "CollectionMemeListFragment", "", ""),
                new SetupFragmentData("Wallpaper", "CollectionWallpaperListFragment", "", ""))));
        return Robolectric.buildActivity(TabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabActivity.class).putExtra("AppTitle", "Collection")).setup().get();
    }

    /** The user's collection rows as the lists' collect buttons save them. */
    static void collectMeme(String owner) {
        // The tag text null is the literal that the where-clause builders skip, as
        // BackendlessHelperTest shows.
        Meme meme = save(meme(owner, owner, "null"));
        MemeCollection row = new MemeCollection();
        row.setMemeObjectId(meme.getObjectId());
        // The collector is always the user logged in by the second test, whatever the owner.
        row.setCollector("EmptyCollectUser");
        row.setOwner(owner);
        row.setProfileUrl(meme.getProfileUrl());
        row.setBotText(meme.getBotText());
        row.setTopText(meme.getTopText());
        row.setTagOne(meme.getTagOne());
        row.setTagTwo(meme.getTagTwo());
        row.setTagThree(meme.getTagThree());
        row.setOtherTag(meme.getOtherTag());
        row.setType(meme.getType());
        row.setDescription(meme.getDescription());
        row.setMemeUrl(meme.getMemeUrl());
        row.setVideoUrl(meme.getVideoUrl());
        save(row);
    }

    static void collectWallpaper(String owner) {
        Wallpaper wallpaper = save(wallpaper(owner, "null"));
        WallpaperCollection row = new WallpaperCollection();
        row.setWallpaperObjectId(wallpaper.getObjectId());
        row.setCollector("EmptyCollectUser");
        row.setOwner(owner);
        row.setProfileUrl(wallpaper.getProfileUrl());
        row.setTagOne(wallpaper.getTagOne());
        row.setTagTwo(wallpaper.getTagTwo());
        row.setTagThree(wallpaper.getTagThree());
        row.setWallpaperUrl(wallpaper.getWallpaperUrl());
        save(row);
    }

    /** One tab of a collection screen whose first load failed and one whose first page was empty. */
    static void emptyPagesAndAFailedLoad(TabActivity failed, TabActivity empty, Consumer<String> collect, int listId,
                                         int swipeId, int progressId, int emptyId, int ownerId, int favId) throws Exception {
        // The empty screen first shows its empty-list image; a pull with still no rows must also
        // end the refresh.
        waitUntil(() -> empty.findViewById(emptyId).getVisibility() == View.VISIBLE);
        SwipeRefreshLayout swipe = empty.findViewById(swipeId);
        pull(swipe);
        waitUntil(() -> !swipe.isRefreshing());
        // CollOldest is saved first, then 50 CollOwner rows, 51 in all; the list shows newest
        // first, so a first page of 50 leaves CollOldest out.
        collect.accept("CollOldest");
        for (int i = 0; i < 50; i++) {
            collect.accept("CollOwner");
        }
        // The screen whose first load failed recovers on a pull once the server is reachable.
        pull((SwipeRefreshLayout) failed.findViewById(swipeId));
        RecyclerView failedList = loaded(failed.findViewById(listId));
        waitUntil(() -> failedList.getAdapter().getItemCount() == 50);
        pull(swipe);
        RecyclerView list = empty.findViewById(listId);
        waitUntil(() -> list.getAdapter().getItemCount() == 50);
        // The empty-list image hides once rows arrive.
        assertEquals(View.GONE, empty.findViewById(emptyId).getVisibility());

        // after a removal the next page starts one row earlier
        itemAt(list, 0).findViewById(favId).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 49);
        // Scrolling far down asks for the next page. Of 51 rows one is deleted and 49 are shown,
        // so the page begins at 49 and brings only CollOldest, making the count 50.
        list.scrollBy(0, 1000000);
        waitUntil(() -> list.getAdapter().getItemCount() == 50);
        assertEquals("CollOldest", text(itemAt(list, 49), ownerId));

        // the other list's next page is empty: a removal still works
        failedList.scrollBy(0, 1000000);
        // This list's 50 items already cover the 50 live rows, so its next page is empty; the wait
        // lasts until the progress bar is gone.
        waitUntil(() -> failed.findViewById(progressId).getVisibility() != View.VISIBLE);
        itemAt(failedList, 1).findViewById(favId).performClick();
        waitUntil(() -> failedList.getAdapter().getItemCount() == 49);
    }

    @Test
    public void emptyPagesAndAFailedFirstLoadLeaveTheCollectionsUsable() throws Exception {
        startApp();
        loginNewUser("EmptyCollectUser");
        TabActivity failed;
        try {
            // Pointing the SDK at a closed port makes both tabs' first loads fail; the wait lasts
            // until both progress bars are gone.
            serverDown(true);
            failed = collectionScreen();
            waitUntil(() -> failed.findViewById(R.id.meme_list_progress_bar).getVisibility() != View.VISIBLE
                    && failed.findViewById(R.id.wallpaper_list_progress_bar).getVisibility() != View.VISIBLE);
        } finally {
            // Runs even if the wait times out, so later requests in this JVM reach the server
            // again.
            serverDown(false);
        }
        TabActivity empty = collectionScreen();
        emptyPagesAndAFailedLoad(failed, empty, CollectionTest::collectMeme, R.id.meme_list_recycler_view,
                R.id.meme_list_swipe_refresh_layout, R.id.meme_list_progress_bar, R.id.meme_list_empty_list_image_view,
                R.id.meme_item_two_owner_text_view, R.id.meme_item_two_fav_button_container);
        // The same two screens are reused; the wallpaper pass adds its own 51 wallpaper rows after
        // the meme pass.
        emptyPagesAndAFailedLoad(failed, empty, CollectionTest::collectWallpaper, R.id.wallpaper_list_recycler_view,
                R.id.wallpaper_list_swipe_refresh_layout, R.id.wallpaper_list_progress_bar, R.id.wallpaper_list_empty_list_image_view,
                R.id.wallpaper_item_owner_text_view, R.id.wallpaper_item_fav_button_container);
    }
}
