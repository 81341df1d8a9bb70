/*
 * Robolectric tests for the full meme screen, built on MemeListFragmentTest's helpers. Memes are
 * saved to Backendless, and the screen is reached either by tapping a meme in a list or by putting
 * the meme in ObjectHolder first. Position 0 of the grid is a header with the meme's owner,
 * description, a nested list of the owner's other uploads and buttons to collect, share or
 * download, and search by tag. The rows after it are similar memes, loaded 25 at a time as the
 * grid is scrolled.
 */
package com.norlazo.animeme.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Meme;
import com.norlazo.animeme.model.MemeCollection;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.utilities.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.norlazo.animeme.AppTestSupport.loginNewUser;
import static com.norlazo.animeme.AppTestSupport.openScreen;
import static com.norlazo.animeme.AppTestSupport.startApp;
import static com.norlazo.animeme.AppTestSupport.waitUntil;
import static com.norlazo.animeme.view.MemeListFragmentTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DisplayFullMemeFragmentTest {

    @Test
    public void fullViewWithUploadsSimilarPagesAndCollect() throws Exception {
        startApp();
        loginNewUser("FullUser");
        // 26 other memes share the tag, more than one page of 25 similar memes.
        for (int i = 0; i < 26; i++) {
            save(meme("FullSimilar", "similar " + i, "fulltag"));
        }
        save(meme("FullOwner", "uploaded 1", "fullowntag"));
        save(meme("FullOwner", "uploaded 2", "fullowntag"));
        // The test relies on this meme being item 0 of the fulltag list opened next.
        Meme meme = save(meme("FullOwner", "full meme", "fulltag"));

        itemAt(memes(open("MemeListFragment", "fulltag")), 0).findViewById(R.id.meme_item_two_image_view).performClick();
        // The tap only records an intent, so the screen is built from it here.
        SingleActivity activity = Robolectric.buildActivity(SingleActivity.class, started()).setup().get();

        RecyclerView grid = loaded(activity.findViewById(R.id.display_full_meme_similar_recycler_view));
        View header = itemAt(grid, 0);
        assertEquals("FullOwner", text(header, R.id.display_full_meme_owner_text_view));
        assertEquals("full meme", text(header, R.id.display_full_meme_description_text_view));
        RecyclerView uploaded = loaded(header.findViewById(R.id.display_full_meme_uploaded_recycler_view));
        // The owner has three memes, and the nested list shows two.
        assertEquals(2, uploaded.getAdapter().getItemCount());
        // the header and the first page of 25 similar memes, then the next page at the end
        assertEquals(26, grid.getAdapter().getItemCount());
        // Scrolling far past the end binds the last row, which loads another page: 1 header + 25 +
        // 1 = 27.
        grid.scrollBy(0, 100000);
        waitUntil(() -> grid.getAdapter().getItemCount() == 27);

        View top = itemAt(grid, 0);
        top.findViewById(R.id.display_full_meme_collection_image_view).performClick();
        DBHelper db = db();
        // Collecting writes a local row keyed by the meme's objectId and a MemeCollection row on
        // the server that copies its video URL.
        waitUntil(() -> db.isRowExistById(db.getCollectionTableName(), meme.getObjectId()));
        String where = "memeObjectId = '" + meme.getObjectId() + "' AND collector = 'FullUser'";
        MemeCollection collected = row(MemeCollection.class, where);
        assertFalse(collected.isDeleted());
        assertEquals(meme.getVideoUrl(), collected.getVideoUrl());
        waitUntil(() -> iconOf(top, R.id.display_full_meme_collection_image_view) == R.drawable.meme_fav_icon);
        top.findViewById(R.id.display_full_meme_collection_image_view).performClick();
        // Collecting again removes the local row but only marks the server row as deleted.
        waitUntil(() -> !db.isRowExistById(db.getCollectionTableName(), meme.getObjectId()));
        assertTrue(row(MemeCollection.class, where).isDeleted());

        top.findViewById(R.id.display_full_meme_option_image_view).performClick();
        assertEquals(Arrays.asList("Share", "Download", "Report"), choose("Download"));
        // Download takes the meme's image, IMAGE_URL from the list test.
        assertEquals(IMAGE_URL, downloaded(0));

        top.findViewById(R.id.display_full_meme_tag_one_text_view).performClick();
        assertEquals("MemeListFragment", opened());
        // A tag opens the meme list with a LIKE search that starts with tagOne.
        assertTrue(setup().getWhereClause().startsWith("(tagOne LIKE '%fulltag%'"));
    }

    @Test
    public void fewSimilarMemesStillShowTheMeme() throws Exception {
        startApp();
        loginNewUser("FewUser");
        Meme meme = save(meme("FewOwner", "few similar", "fewtag"));
        // fewer than six similar memes, with the wider clause too
        save(meme("FewOther", "the one similar", "fewtag"));
        // The fragment takes its meme from ObjectHolder, so it is set before the screen opens.
        ObjectHolder.getInstance().setMeme(meme);
        SingleActivity activity = openScreen("Animeme", "DisplayFullMemeFragment", "", "");
        // With a single similar meme, the header at position 0 still shows the meme itself.
        assertEquals("few similar", text(itemAt(loaded(activity.findViewById(R.id.display_full_meme_similar_recycler_view)), 0), R.id.display_full_meme_description_text_view));
    }
}
