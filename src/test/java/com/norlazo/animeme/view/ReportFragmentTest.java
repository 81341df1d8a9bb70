/*
 * Tests the report page. ObjectHolder holds the text that describes the reported item. An empty
 * reason is refused with a toast and the page stays open. A filled reason is saved as one Feedback
 * row whose text is the item text followed by the reason, and then the activity finishes.
 */
package com.norlazo.animeme.view;

import android.widget.EditText;

import com.backendless.Backendless;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Feedback;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.utilities.BackendlessHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.norlazo.animeme.AppTestSupport.loginNewUser;
import static com.norlazo.animeme.AppTestSupport.openScreen;
import static com.norlazo.animeme.AppTestSupport.startApp;
import static com.norlazo.animeme.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ReportFragmentTest {
    @Test
    public void reportSavesTheItemsTextWithTheReasonAndCloses() throws Exception {
        startApp();
        loginNewUser("ReportTester");
        // what a meme's option dialog hands on before it starts the page
        ObjectHolder.getInstance().setReportContent("Report Meme, ObjectID: M-1 \n");
        // Opened only after the report content is set, as the option dialog does.
        SingleActivity activity = openScreen("Report", "ReportFragment", "", "");
        EditText reason = activity.findViewById(R.id.feedback_edit_text);

        activity.findViewById(R.id.feedback_send_button).performClick();
        assertEquals("Reason cannot be empty", ShadowToast.getTextOfLatestToast());
        // The empty send leaves the page open.
        assertFalse(activity.isFinishing());

        reason.setText("Stolen picture");
        activity.findViewById(R.id.feedback_send_button).performClick();
        // Sending is asynchronous; the activity finishing shows that the save has returned.
        waitUntil(activity::isFinishing);
        assertEquals("Report have been sent", ShadowToast.getTextOfLatestToast());
        List<Feedback> saved = Backendless.Persistence.of(Feedback.class)
                .find(BackendlessHelper.setUpQuery("", "creator = 'ReportTester'")).getCurrentPage();
        // Exactly one row for this user, so the refused empty send saved nothing.
        assertEquals(1, saved.size());
        // The saved text is the content, which already ends in a newline, then " Reason: ", then
        // the typed reason.
        assertEquals("Report Meme, ObjectID: M-1 \n Reason: Stolen picture", saved.get(0).getFeedback());
    }
}
