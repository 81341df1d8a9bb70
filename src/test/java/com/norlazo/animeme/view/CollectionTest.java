package com.norlazo.animeme.view;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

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

import static com.norlazo.animeme.AppTestSupport.loginNewUser;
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
        waitUntil(() -> db.isRowExistById(db.getCollectionTableName(), objectId) == collected);
    }

    @Test
    public void collectUncollectAndCollectionScreen() throws Exception {
        startApp();
        loginNewUser("CollectUser");
        Meme meme = save(meme("CollectOwner", "collected meme", "collecttag"));
        Wallpaper wallpaper = save(wallpaper("CollectOwner", "collecttag"));
        String memeRow = "memeObjectId = '" + meme.getObjectId() + "' AND collector = 'CollectUser'";
        String wallpaperRow = "wallpaperObjectId = '" + wallpaper.getObjectId() + "' AND collector = 'CollectUser'";

        RecyclerView memeList = memes(open("MemeListFragment", "collecttag"));
        tapCollect(memeList, R.id.meme_item_two_fav_button_container, meme.getObjectId(), true);
        assertFalse(row(MemeCollection.class, memeRow).isDeleted());
        waitUntil(() -> iconOf(itemAt(memeList, 0), R.id.meme_item_two_collection_image_view) == R.drawable.meme_fav_icon);
        tapCollect(memeList, R.id.meme_item_two_fav_button_container, meme.getObjectId(), false);
        assertTrue(row(MemeCollection.class, memeRow).isDeleted());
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
        assertEquals(1, memeTab.getAdapter().getItemCount());
        View memeItem = itemAt(memeTab, 0);
        assertEquals("collected meme", text(memeItem, DESCRIPTION));
        memeItem.findViewById(R.id.meme_item_two_image_view).performClick();
        Intent view = started();
        assertEquals(ViewImageActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(IMAGE_URL, view.getStringExtra("imageUrl"));
        memeItem.findViewById(R.id.meme_item_two_option_image_view).performClick();
        assertEquals(Arrays.asList("Share", "Download"), choose("Download"));
        assertEquals(IMAGE_URL, downloaded(0));
        memeItem.findViewById(R.id.meme_item_two_fav_button_container).performClick();
        waitUntil(() -> memeTab.getAdapter().getItemCount() == 0);
        assertTrue(row(MemeCollection.class, memeRow).isDeleted());

        RecyclerView wallpaperTab = wallpapers(activity);
        View wallpaperItem = itemAt(wallpaperTab, 0);
        wallpaperItem.findViewById(R.id.wallpaper_item_image_view).performClick();
        wallpaperItem.findViewById(R.id.wallpaper_item_view_button_container).performClick();
        assertEquals(IMAGE_URL, started().getStringExtra("imageUrl"));
        wallpaperItem.findViewById(R.id.wallpaper_item_option_image_view).performClick();
        choose("Download");
        assertEquals(IMAGE_URL, downloaded(1));
        wallpaperItem.findViewById(R.id.wallpaper_item_fav_button_container).performClick();
        waitUntil(() -> wallpaperTab.getAdapter().getItemCount() == 0);
        assertTrue(row(WallpaperCollection.class, wallpaperRow).isDeleted());
    }
}
