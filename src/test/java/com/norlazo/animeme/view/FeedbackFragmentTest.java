/*
 * Checks the feedback screen opened through openScreen: the send button refuses blank text and
 * filtered words with toasts, then stores a valid message on the server under the logged-in user's
 * name and clears the field.
 */
package com.norlazo.animeme.view;

import android.widget.EditText;

import com.backendless.Backendless;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Feedback;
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

@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentTest {
    @Test
    public void feedbackIsSavedAndEmptyOrBadTextRefused() throws Exception {
        startApp();
        loginNewUser("FeedbackTester");
        SingleActivity activity = openScreen("Feedback", "FeedbackFragment", "", "");
        EditText text = activity.findViewById(R.id.feedback_edit_text);

        // Three spaces count as empty, so the text is trimmed before the emptiness check.
        text.setText("   ");
        activity.findViewById(R.id.feedback_send_button).performClick();
        assertEquals("Feedback cannot be empty", ShadowToast.getTextOfLatestToast());
        text.setText("Shit");
        activity.findViewById(R.id.feedback_send_button).performClick();
        assertEquals("Feedback contain inappropriate words", ShadowToast.getTextOfLatestToast());

        // Traced: the trailing space is trimmed and the text gets a prefix, so the stored value is
        // "Animeme: Great app".
        text.setText("Great app ");
        activity.findViewById(R.id.feedback_send_button).performClick();
        waitUntil(() -> "Feedback have been sent successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text.getText().toString());
        // Querying by creator and finding exactly one row proves the two refused attempts saved
        // nothing.
        List<Feedback> saved = Backendless.Persistence.of(Feedback.class)
                .find(BackendlessHelper.setUpQuery("", "creator = 'FeedbackTester'")).getCurrentPage();
        assertEquals(1, saved.size());
        assertEquals("Animeme: Great app", saved.get(0).getFeedback());
    }
}
