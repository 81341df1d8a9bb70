/*
 * Lets a user type feedback and saves it to the Backendless data store as a Feedback object. A tap
 * on the send button starts the spinner and disables the button, then sendFeedback hides the
 * keyboard, validates the trimmed text, checks the current user's banned property and saves
 * asynchronously. Each path that stays on the screen stops the spinner and enables the button
 * again. The user is read from the ObjectHolder singleton, so a logged-in user must be set there
 * before sending.
 */
package com.norlazo.animeme.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.victor.loading.rotate.RotateLoading;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Feedback;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.utilities.MessageHelper;
import com.norlazo.animeme.utilities.Validation;

@SuppressWarnings("ConstantConditions")
public class FeedbackFragment extends Fragment {
    private Button mSendButton;
    private RotateLoading mProgressBar;
    private EditText mFeedbackContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feedback_fragment, container, false);

        mSendButton = (Button)view.findViewById(R.id.feedback_send_button);
        mProgressBar = (RotateLoading)view.findViewById(R.id.feedback_progress_bar);
        mFeedbackContent = (EditText)view.findViewById(R.id.feedback_edit_text);

        // The spinner starts and the button is disabled before sendFeedback runs, so a second tap
        // cannot start another save while one is in flight; sendFeedback and its callbacks are
        // what undo both.
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mProgressBar.start();
                mSendButton.setEnabled(false);
                sendFeedback();
            }
        });

        return view;
    }

    @SuppressWarnings("ConstantConditions")
    private void sendFeedback() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first, so it closes on the invalid path as well as the sending
        // path.
        inputManager.hideSoftInputFromWindow(mFeedbackContent.getWindowToken(), 0);

        // Trimming turns whitespace-only input into an empty string, which is then checked against
        // the minimum of 1.
        String feedback = mFeedbackContent.getText().toString().trim();

        // The same bounds, 1 and 2000, go to the check and to the message so the toast matches the
        // rule. No callback will run on this path, so the spinner and button are restored here.
        if(!Validation.isInputValid(feedback, 1, 2000)) {
            MessageHelper.showToast(getActivity(), Validation.inputInvalidMessage("Feedback", feedback, false, 1, 2000));
            mProgressBar.stop();
            mSendButton.setEnabled(true);
            return;
        }

        // The banned property is cast to Integer and compared with 1. A banned user ends the whole
        // process with System.exit(0) instead of saving.
        if ((Integer) ObjectHolder.getInstance().getUser().getProperty("banned") == 1) {
            System.exit(0);
            return;
        }

        Feedback feedbackObject = new Feedback();
        // The stored text carries the "Animeme: " prefix, and the creator is the user's username
        // property as a string.
        feedbackObject.setFeedback("Animeme: " + feedback);
        feedbackObject.setCreator(ObjectHolder.getInstance().getUser().getProperty("username").toString());
        // Success and failure both restore the button; only success clears the field, so text that
        // failed to send can be sent again.
        Backendless.Persistence.save(feedbackObject, new AsyncCallback<Feedback>() {
            @Override
            public void handleResponse(Feedback response) {
                MessageHelper.showToast(getActivity(), "Feedback have been sent successfully");
                mProgressBar.stop();
                mSendButton.setEnabled(true);
                mFeedbackContent.setText("");
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                MessageHelper.showToast(getActivity(), "Failed to send feedback, please try again later");
                mProgressBar.stop();
                mSendButton.setEnabled(true);
            }
        });
    }
}
