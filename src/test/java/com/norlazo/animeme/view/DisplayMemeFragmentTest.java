/*
 * Drives the meme-captions screen against the test server. Helpers save a customised meme and its
 * captions through Backendless, open the meme from a one-row search result list, and then click
 * views and option dialogs on the SingleActivity that opens. ObjectHolder carries the fragment
 * setup from the list to the captions screen, so openFromTheMemeList must run before a bare
 * SingleActivity can be rebuilt onto the same screen. Each test calls startApp and loginNewUser
 * first, because the logged-in user's name decides who owns a written caption and which options
 * the menu offers.
 */
package com.norlazo.animeme.view;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.backendless.Backendless;
import com.norlazo.animeme.R;
import com.norlazo.animeme.TestServer;
import com.norlazo.animeme.model.Custom;
import com.norlazo.animeme.model.Meme;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.utilities.BackendlessHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.norlazo.animeme.AppTestSupport.loginNewUser;
import static com.norlazo.animeme.AppTestSupport.openScreen;
import static com.norlazo.animeme.AppTestSupport.startApp;
import static com.norlazo.animeme.AppTestSupport.waitUntil;
import static com.norlazo.animeme.view.MemeListFragmentTest.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DisplayMemeFragmentTest {

    // A customised meme (type 1) with its own top and bottom text, as CreateMemeFragment leaves one
    private static Meme saveCustomisedMeme(String file) throws Exception {
        Meme meme = new Meme();
        meme.setOwner("MemeMaker");
        // Fields the screen doesn't need hold the string "null", the same marker a caption with no
        // bottom text is stored with, as the later assertion on getBotText shows.
        meme.setProfileUrl("null");
        // TestServer.start() yields the base address of the local server that serves the image; a
        // name ending in .gif makes openFromTheMemeList click the gif view before the image.
        meme.setMemeUrl(TestServer.start() + "/files/memes/" + file);
        meme.setVideoUrl("null");
        meme.setType(1);
        meme.setDescription("null");
        meme.setTopText("When the build");
        meme.setBotText("finally passes");
        meme.setTagOne("null");
        meme.setTagTwo("null");
        meme.setTagThree("null");
        meme.setOtherTag("null");
        meme.setDisplay(true);
        return Backendless.Persistence.save(meme);
    }

    /**
     * Saves a caption directly, without the app: deleted=true stores one the screen must skip, and
     * "null" as a text means no text, which hides that edit text.
     */
    private static Custom saveCaption(Meme meme, String owner, String top, String bot, boolean deleted) {
        Custom caption = new Custom();
        caption.setMemeObjectId(meme.getObjectId());
        caption.setOwner(owner);
        caption.setProfileUrl("null");
        caption.setTopText(top);
        caption.setBotText(bot);
        caption.setDeleted(deleted);
        return Backendless.Persistence.save(caption);
    }

    private static List<Custom> captionsBy(String owner) {
        // Only the first page of results is read; each test has one caption per writer, so index 0
        // is that caption.
        return Backendless.Persistence.of(Custom.class).find(BackendlessHelper.setUpQuery("", "owner = '" + owner + "'")).getCurrentPage();
    }

    // The meme in a list, as a search shows it; a tap on its image (a gif's after it plays) opens the captions screen
    private static SingleActivity openFromTheMemeList(Meme meme) throws Exception {
        // Filtering on the meme's objectId makes it the only row, at position 0.
        SingleActivity list = openScreen("Search Result", "MemeListFragment", "objectId = '" + meme.getObjectId() + "'", "created DESC");
        RecyclerView memes = list.findViewById(R.id.meme_list_recycler_view);
        // A view holder exists only once the list has loaded and laid out its first row, so the
        // test polls for it.
        waitUntil(() -> memes.findViewHolderForAdapterPosition(0) != null);
        View item = memes.findViewHolderForAdapterPosition(0).itemView;
        if (meme.getMemeUrl().endsWith(".gif")) {
            item.findViewById(R.id.meme_item_two_gif_image).performClick();
        }
        item.findViewById(R.id.meme_item_two_image_view).performClick();
        // The tap starts a new activity; its intent, together with the DisplayMemeFragment entry
        // ObjectHolder now holds, builds the captions screen.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals("DisplayMemeFragment", ObjectHolder.getInstance().getSetupFragmentDataList().get(0).getFragmentName());
        return Robolectric.buildActivity(SingleActivity.class, next).setup().get();
    }

    private static String text(SingleActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void click(SingleActivity page, int id) {
        page.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted, such as showing a dialog or
        // toast, before the caller asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Opens the option icon's list and picks an entry; returns how many entries it offered
    private static int chooseOption(SingleActivity page, int option) {
        click(page, R.id.display_meme_option_image_view);
        MaterialDialog options = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Entries index from 0: for the user's own caption 2 is Delete in a list of 3; for another
        // user's caption 1 is Block in a list of 2.
        options.getRecyclerView().findViewHolderForAdapterPosition(option).itemView.performClick();
        return options.getItems().size();
    }

    @Test
    public void tappingACustomisedMemeShowsItsCaptionsAndLetsAUserWriteAndDeleteOne() throws Exception {
        startApp();
        loginNewUser("CaptionWriter");
        Meme meme = saveCustomisedMeme("custom.png");
        saveCaption(meme, "CaptionFan", "Old top", "null", false);
        saveCaption(meme, "CaptionFan", "Removed top", "null", true);
        saveCaption(meme, "CaptionFan", "New top", "New bottom", false);

        SingleActivity page = openFromTheMemeList(meme);

        // The next button becoming visible marks the captions as loaded.
        waitUntil(() -> page.findViewById(R.id.display_meme_next_button).getVisibility() == View.VISIBLE);
        assertEquals("MemeMaker", text(page, R.id.display_meme_owner_text_view));
        assertEquals("When the build", text(page, R.id.display_meme_top_meme_edit_text));
        // Traced order: the meme's own text first, then "New top", then "Old top"; the deleted
        // "Removed top" is skipped even though it was saved between them.
        click(page, R.id.display_meme_next_button);
        assertEquals("CaptionFan", text(page, R.id.display_meme_owner_text_view));
        assertEquals("New top", text(page, R.id.display_meme_top_meme_edit_text));
        assertEquals("New bottom", text(page, R.id.display_meme_bot_meme_edit_text));
        click(page, R.id.display_meme_next_button);
        assertEquals("Old top", text(page, R.id.display_meme_top_meme_edit_text));
        // "Old top" was saved with bottom text "null", so the bottom field is hidden, and as the
        // last caption it hides the next button.
        assertEquals(View.GONE, page.findViewById(R.id.display_meme_bot_meme_edit_text).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.display_meme_next_button).getVisibility());
        click(page, R.id.display_meme_prev_button);
        assertEquals("New top", text(page, R.id.display_meme_top_meme_edit_text));

        click(page, R.id.display_meme_create_button);
        // Save refuses an empty caption and then one holding a filtered word, each with its own
        // toast, before the valid text is saved.
        click(page, R.id.display_meme_save_button);
        assertEquals("Please write something for top text or bottom text", ShadowToast.getTextOfLatestToast());
        ((EditText) page.findViewById(R.id.display_meme_top_meme_edit_text)).setText("shit");
        click(page, R.id.display_meme_save_button);
        assertEquals("Top Text contains inappropriate word(s)", ShadowToast.getTextOfLatestToast());
        ((EditText) page.findViewById(R.id.display_meme_top_meme_edit_text)).setText("Me at 3 am");
        click(page, R.id.display_meme_save_button);
        waitUntil(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        // After saving, the screen shows the new caption as the current one, owned by the
        // logged-in user.
        assertEquals("CaptionWriter", text(page, R.id.display_meme_owner_text_view));
        assertEquals("Me at 3 am", text(page, R.id.display_meme_top_meme_edit_text));
        Custom mine = captionsBy("CaptionWriter").get(0);
        assertEquals(meme.getObjectId(), mine.getMemeObjectId());
        assertEquals("null", mine.getBotText());
        String where = "objectId = '" + meme.getObjectId() + "'";
        // The app also counts the caption on the meme row: its more field reaches 1, while the
        // three captions saved directly above left it untouched.
        waitUntil(() -> Backendless.Persistence.of(Meme.class).find(BackendlessHelper.setUpQuery("", where)).getCurrentPage().get(0).getMore() == 1);

        // its writer may delete it: the option list has Delete as its third entry
        assertEquals(3, chooseOption(page, 2));
        confirm();
        waitUntil(() -> "Your text has been deleted".equals(ShadowToast.getTextOfLatestToast()));
        // Deleting only flags the caption; its row remains, and the screen returns to the meme's
        // own owner and text.
        assertTrue(captionsBy("CaptionWriter").get(0).isDeleted());
        assertEquals("MemeMaker", text(page, R.id.display_meme_owner_text_view));
    }

    @Test
    public void blockingACaptionsWriterHidesTheirCaptions() throws Exception {
        startApp();
        loginNewUser("CaptionBlocker");
        // A gif meme exercises the extra click that starts playback in openFromTheMemeList.
        Meme meme = saveCustomisedMeme("custom.gif");
        saveCaption(meme, "SpamWriter", "Buy my stuff", "null", false);
        SingleActivity page = openFromTheMemeList(meme);
        waitUntil(() -> page.findViewById(R.id.display_meme_next_button).getVisibility() == View.VISIBLE);
        // Moves from the meme onto SpamWriter's caption, so the options apply to that writer.
        click(page, R.id.display_meme_next_button);

        // another user's caption offers Report and Block only
        assertEquals(2, chooseOption(page, 1));
        confirm();
        assertEquals("User has been blocked, please refresh the page", ShadowToast.getTextOfLatestToast());

        // Built with no intent, the new activity reuses the DisplayMemeFragment setup still in
        // ObjectHolder, acting as the refresh the toast asks for.
        SingleActivity again = Robolectric.buildActivity(SingleActivity.class).setup().get();
        // An enabled create button marks the reload as done; with the blocked writer's only
        // caption hidden, there is nothing to step to.
        waitUntil(() -> again.findViewById(R.id.display_meme_create_button).isEnabled());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.display_meme_next_button).getVisibility());
    }
}
