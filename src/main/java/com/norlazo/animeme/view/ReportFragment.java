/*
 * Lets the user give a reason for a report and saves it as a Feedback record in Backendless, then
 * closes the hosting activity. The reported text is taken from ObjectHolder's report content;
 * sendReport puts it before the reason, caps the result at 1999 characters and tags it with the
 * current username. The click handler starts the spinner and disables the button, and each failure
 * path in sendReport undoes both.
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

public class ReportFragment extends Fragment {


    private EditText mFeedbackContent;
    private Button mSendButton;
    private RotateLoading mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.feedback_fragment, container, false);
        mSendButton = (Button) view.findViewById(R.id.feedback_send_button);
        mProgressBar = (RotateLoading) view.findViewById(R.id.feedback_progress_bar);
        mFeedbackContent = (EditText) view.findViewById(R.id.feedback_edit_text);
        mFeedbackContent.setHint("Please state the reason (Max 250 characters)");

        mSendButton.setText("Submit");

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The UI is locked before validation, so the invalid-input path in sendReport has
                // to unlock it again.
                mProgressBar.start();
                mSendButton.setEnabled(false);
                sendReport();
            }
        });


        return view;
    }

    private void sendReport() {

        // The keyboard is closed before the text is checked, so it closes on every path.
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(mFeedbackContent.getWindowToken(), 0);

        String content = mFeedbackContent.getText().toString().trim();

        // The trimmed reason is checked by Validation with bounds 1 and 250, matching the hint.
        if (!Validation.isInputValid(content, 1, 250)) {
            MessageHelper.showToast(getActivity(), Validation.inputInvalidMessage("Reason", content, false, 1, 250));
            mSendButton.setEnabled(true);
            mProgressBar.stop();
            return;
        }


        // The combined text is cut to its first 1999 characters; for example, a 1900-character
        // report content plus " Reason: " (9 characters) plus a 150-character reason totals 2059
        // and loses its last 60.
        content = ObjectHolder.getInstance().getReportContent() + " Reason: " + content;
        if (content.length() > 1999) {
            content = content.substring(0,1999);
        }
        // A user whose banned property is 1 ends the app process instead of sending.
        Integer banned = (Integer) ObjectHolder.getInstance().getUser().getProperty("banned");

        if (banned == 1) {
            System.exit(0);
            return;
        }

        Feedback feedback = new Feedback();
        feedback.setFeedback(content);
        feedback.setCreator(ObjectHolder.getInstance().getUser().getProperty("username").toString());
        Backendless.Persistence.save(feedback, new AsyncCallback<Feedback>() {
            @Override
            public void handleResponse(Feedback response) {
                MessageHelper.showToast(getActivity(), "Report have been sent");
                // The report screen closes after a save, so the button is left disabled.
                getActivity().finish();
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                MessageHelper.showToast(getActivity(), "Failed to send report, please try again later");
                mProgressBar.stop();
                mSendButton.setEnabled(true);
            }
        });
    }
}
