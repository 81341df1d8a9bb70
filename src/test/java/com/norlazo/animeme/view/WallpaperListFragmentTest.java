package com.norlazo.animeme.view;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.norlazo.animeme.AppTestSupport.loginNewUser;
import static com.norlazo.animeme.AppTestSupport.startApp;
import static com.norlazo.animeme.AppTestSupport.waitUntil;
import static com.norlazo.animeme.view.MemeListFragmentTest.*;
import static org.junit.Assert.*;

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
        for (int i = 0; i < 35; i++) {
            expected.add(0, save(wallpaper("WpTabOther", "wp " + i)).getTagOne());
        }
        Wallpaper hidden = wallpaper("WpTabOther", "wp hidden");
        hidden.setDisplay(false);
        save(hidden);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        loaded(activity.mMemeTabFragment.getView().findViewById(R.id.meme_list_recycler_view));
        RecyclerView list = activity.mWallpaperTabFragment.getView().findViewById(R.id.wallpaper_list_recycler_view);
        assertNull(list.getAdapter());

        activity.bottomNavigation.setCurrentItem(2);
        loaded(list);
        assertEquals(expected.subList(0, 30), texts(list, R.id.wallpaper_item_tag_one_text_view));
        list.scrollBy(0, 100000);
        waitUntil(() -> list.getAdapter().getItemCount() > 30);
        for (int i = 30; i < 35; i++) {
            assertEquals(expected.get(i), text(itemAt(list, i), R.id.wallpaper_item_tag_one_text_view));
        }
    }

    @Test
    public void adminsOtherTabs() throws Exception {
        startApp();
        loginNewUser("OtherTabsUser");
        Meme waiting = meme("OtherTabsOwner", "waiting", "null");
        waiting.setDisplay(false);
        save(waiting);
        save(meme("OtherTabsOwner", "shown", "null"));
        Wallpaper waitingWallpaper = wallpaper("OtherTabsOwner", "waiting wallpaper");
        waitingWallpaper.setDisplay(false);
        save(waitingWallpaper);
        save(wallpaper("OtherTabsOwner", "shown wallpaper"));

        // as the drawer's "Other" entry starts it
        ObjectHolder.getInstance().setSetupFragmentDataList(new ArrayList<>(Arrays.asList(
                new SetupFragmentData("Meme", "MemeListFragment", "display = false AND maxLiked = 0 AND deleted = false", "created DESC"),
                new SetupFragmentData("Wallpaper", "WallpaperListFragment", "display = false AND deleted = false", "created DESC"))));
        TabActivity activity = Robolectric.buildActivity(TabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabActivity.class).putExtra("AppTitle", "Other")).setup().get();
        assertEquals("waiting", text(itemAt(memes(activity), 0), DESCRIPTION));

        RecyclerView wallpapers = activity.findViewById(R.id.wallpaper_list_recycler_view);
        assertNull(wallpapers.getAdapter());
        activity.viewPager.setCurrentItem(1);
        assertEquals("waiting wallpaper", text(itemAt(loaded(wallpapers), 0), R.id.wallpaper_item_tag_one_text_view));
    }

    @Test
    public void wallpaperOptionsByUserKind() throws Exception {
        startApp();
        loginNewUser("WpOptUser");
        save(wallpaper("WpOptThird", "wpopttag"));
        Wallpaper own = save(wallpaper("WpOptUser", "wpopttag"));
        save(wallpaper("WpOptOther", "wpopttag"));
        RecyclerView list = wallpapers(open("WallpaperListFragment", "wpopttag"));

        View item = itemAt(list, 0);
        View option = item.findViewById(R.id.wallpaper_item_option_image_view);
        item.findViewById(R.id.wallpaper_item_image_view).performClick();
        assertEquals(View.VISIBLE, option.getVisibility());
        option.performClick();
        assertEquals(Arrays.asList("Share", "Download", "Report", "Block User"), choose("Download"));
        assertEquals(IMAGE_URL, downloaded(0));

        option.performClick();
        choose("Block User");
        confirm();
        DBHelper db = db();
        assertTrue(db.isRowExistById(db.getFriendListTableName(), "WpOptOther"));

        itemAt(list, 1).findViewById(R.id.wallpaper_item_option_image_view).performClick();
        assertEquals(Arrays.asList("Share", "Download", "Report", "Block User", "Delete"), choose("Delete"));
        confirm();
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(row(Wallpaper.class, "objectId = '" + own.getObjectId() + "'").isDeleted());
        assertEquals("WpOptThird", text(itemAt(list, 0), R.id.wallpaper_item_owner_text_view));
    }
}
