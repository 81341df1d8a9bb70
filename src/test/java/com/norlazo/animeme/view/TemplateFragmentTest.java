/*
 * Tests the template grid: paging, sorting through the filter dialog, recovery after a failed
 * first load, and making a meme from a chosen template. Templates are saved straight to the
 * server, and ObjectHolder's totalTemplate is set by hand because the fragment uses that total to
 * choose its first page. chooseInDialog stands in for a tap on a row of a MaterialDialog list; it
 * serves both the sort menu and a template's option menu. The first test also checks the server
 * side effects: the new Meme row and the template's raised used count.
 */
package com.norlazo.animeme.view;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.backendless.Backendless;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Meme;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.Template;
import com.norlazo.animeme.utilities.BackendlessHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

import static com.norlazo.animeme.AppTestSupport.loginNewUser;
import static com.norlazo.animeme.AppTestSupport.openScreen;
import static com.norlazo.animeme.AppTestSupport.serverDown;
import static com.norlazo.animeme.AppTestSupport.startApp;
import static com.norlazo.animeme.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TemplateFragmentTest {

    /** Picks an item of the latest MaterialDialog's list, as a tap on it does. */
    private void chooseInDialog(int position) {
        // Idling lets the dialog show and lay out its list; without it, the view holder lookup
        // returns null.
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void listSortPageAndCreateAMemeFromATemplate() throws Exception {
        startApp();
        loginNewUser("TemplateUser");
        // Templates are admin rows that the app never creates; the used counts give "Most Used" its order.
        for (int i = 0; i < 51; i++) {
            // 51 templates, one more than a page, so scrolling loads a second page of exactly one.
            // The used counts run from 0 to 50, which makes t50 the most used.
            Template template = new Template();
            template.setUrl("http://127.0.0.1:9/templates/t" + i + ".png");
            template.setTags("tpl" + i);
            template.setUsed(i);
            template.setUpdatedTime(new Date());
            template.setDisplay(true);
            Backendless.Persistence.save(template);
        }
        // MainActivity copies the MemeMessage row's totalTemplate, the number of templates, into ObjectHolder.
        ObjectHolder.getInstance().setTotalTemplate(Backendless.Persistence.of(Template.class)
                .find(BackendlessHelper.setUpQuery("", "display = true AND deleted = false")).getTotalObjects());

        // The drawer's Template entry.
        ObjectHolder.getInstance().setStartCreateMemeFragment(true);
        // With the flag set above, choosing a template opens the create screen next.
        SingleActivity activity = openScreen("Template", "TemplateFragment", "", "");
        RecyclerView grid = activity.findViewById(R.id.template_recycler_view);
        View progress = activity.findViewById(R.id.template_progress_bar);

        // Random mode first: a page of 50 from a random offset below the total minus 50.
        waitUntil(() -> progress.getVisibility() != View.VISIBLE);
        // With 51 templates the random offset must lie below 1, so the page starts at 0 and holds
        // 50 items.
        assertEquals(50, grid.getAdapter().getItemCount());

        // Sort by "Most Used", then scroll to the end for the next page.
        activity.findViewById(R.id.template_filter_image_view).performClick();
        // Position 3 of the sort dialog is "Most Used".
        chooseInDialog(3);
        waitUntil(() -> progress.getVisibility() != View.VISIBLE);
        // Reaching the last row loads the next page, which adds the single remaining template.
        grid.scrollToPosition(49);
        waitUntil(() -> grid.getAdapter().getItemCount() == 51);

        // The most used template, first in the list, brings the create screen up with it.
        grid.scrollToPosition(0);
        // Idling lays out row 0 after the scroll back, so its holder can be found.
        shadowOf(Looper.getMainLooper()).idle();
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Option 0 uses the template for a new meme: its URL goes into ObjectHolder and the grid
        // activity finishes.
        chooseInDialog(0);
        assertEquals("http://127.0.0.1:9/templates/t50.png", ObjectHolder.getInstance().getTemplateUrl());
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleActivity.class.getName(), next.getComponent().getClassName());

        SingleActivity create = Robolectric.buildActivity(SingleActivity.class, next).setup().get();
        // The fragment loads its template asynchronously; the field is read by reflection because
        // no view signals that the load is done.
        waitUntil(() -> ReflectionHelpers.getField(create.getSupportFragmentManager().getFragments().get(0), "mTemplate") != null);
        ((EditText) create.findViewById(R.id.create_meme_top_meme)).setText("Top of the template");
        create.findViewById(R.id.create_meme_create_button).performClick();
        // The create screen starts another activity only once saving has finished.
        waitUntil(() -> shadowOf(create).getNextStartedActivity() != null);

        Meme meme = Backendless.Persistence.of(Meme.class)
                .find(BackendlessHelper.setUpQuery("", "owner = 'TemplateUser'")).getCurrentPage().get(0);
        assertEquals("http://127.0.0.1:9/templates/t50.png", meme.getMemeUrl());
        // A meme made from a template is saved with type 1 and with the template's tags as its
        // otherTag.
        assertEquals(1, meme.getType());
        assertEquals("Top of the template", meme.getTopText());
        assertEquals("tpl50", meme.getOtherTag());
        Template used = Backendless.Persistence.of(Template.class)
                .find(BackendlessHelper.setUpQuery("", "tags = 'tpl50'")).getCurrentPage().get(0);
        // The count was 50 and rises by one for the single use.
        assertEquals(51, used.getUsed());
    }

    @Test
    public void fewTemplatesOpenOnTheFirstPageAndAFailedFirstLoadCanBeSortedAgain() throws Exception {
        startApp();
        // No login here, and no used count is set on this template.
        Template template = new Template();
        template.setUrl("http://127.0.0.1:9/templates/few.png");
        template.setTags("fewTemplate");
        template.setUpdatedTime(new Date());
        template.setDisplay(true);
        template = Backendless.Persistence.save(template);
        // A new server: totalTemplate at most the page size of 50.
        ObjectHolder.getInstance().setTotalTemplate(1);

        // With a total of 1 the fragment loads the first page instead of picking a random offset.
        SingleActivity activity = openScreen("Template", "TemplateFragment", "", "");
        RecyclerView grid = activity.findViewById(R.id.template_recycler_view);
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);

        // The first query fails (the SDK's client, made anew, meets a closed port); sorting afterwards loads the list.
        serverDown(true);
        SingleActivity failed;
        try {
            failed = openScreen("Template", "TemplateFragment", "", "");
            View progress = failed.findViewById(R.id.template_progress_bar);
            // The progress bar hiding shows that the failed load has ended.
            waitUntil(() -> progress.getVisibility() != View.VISIBLE);
        } finally {
            serverDown(false);
        }
        failed.findViewById(R.id.template_filter_image_view).performClick();
        // Picking a sort entry reruns the query, which now reaches the server.
        chooseInDialog(0);
        RecyclerView sorted = failed.findViewById(R.id.template_recycler_view);
        waitUntil(() -> sorted.getAdapter().getItemCount() > 0);
        // The other test counts the displayed templates.
        template.setDeleted(true);
        // Saving sends the deleted flag to the server.
        Backendless.Persistence.save(template);
    }
}
