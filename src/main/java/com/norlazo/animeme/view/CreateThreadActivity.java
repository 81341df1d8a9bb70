/*
 * Collects a title, body and category for a new forum thread, checks them, then stores the thread
 * and its opening comment with Backendless. createThread runs the checks and chains two
 * asynchronous saves: first the thread, then, only if that succeeds, a Comment whose postCommentId
 * is the thread's objectId. The author's name, avatar URL and rank come from the user held by the
 * ObjectHolder singleton. While a save runs, the loading spinner turns and the create button is
 * disabled. Either fault re-enables the button, and success hands the saved thread to ObjectHolder
 * and closes the screen.
 */
package com.norlazo.animeme.view;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.victor.loading.rotate.RotateLoading;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Comment;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.Thread;
import com.norlazo.animeme.utilities.MessageHelper;
import com.norlazo.animeme.utilities.Validation;

import java.util.Date;

public class CreateThreadActivity extends AppCompatActivity {

    private EditText mTitle;
    private EditText mContent;
    private Button mCreateButton;
    private RotateLoading mProgressBar;
    private Spinner mCategorySpinner;
    // The thread once saved, so that a retry after its first comment failed saves no second thread
    private Thread mThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_thread);
        // initUi must run after setContentView, because findViewById looks the views up in the
        // layout just inflated.
        initUi();
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Create a new post");
    }

    private void initUi() {
        mTitle = findViewById(R.id.create_thread_title);
        mContent = findViewById(R.id.create_thread_content);
        mCreateButton = findViewById(R.id.create_thread_create_button);
        mProgressBar = findViewById(R.id.create_thread_progress_bar);
        mCategorySpinner = findViewById(R.id.create_thread_category_spinner);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in onCreate arrives as android.R.id.home and closes the activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The checks run in order and stop at the first failure: the trimmed title against the limits
     * 10 and 50, then the trimmed content against 1 and 2000. A failing title shows only its
     * message and nothing is saved. The View parameter is unused.
     */
    public void createThread(View view) {
        if (!Validation.isInputValid(mTitle.getText().toString().trim(), 10, 50)) {
            MessageHelper.showToast(this, Validation.inputInvalidMessage("Title", mTitle.getText().toString().trim(), false, 10, 50));
        } else if (!Validation.isInputValid(mContent.getText().toString().trim(), 1, 2000)) {
            MessageHelper.showToast(this, Validation.inputInvalidMessage("Thread Content", mContent.getText().toString().trim(), false, 1, 2000));
        } else if ((int) ObjectHolder.getInstance().getUser().getProperty("banned") == 1) {
            System.exit(0);
        } else {
            mProgressBar.start();
            // With the button disabled, a second tap can't start another save while this one is
            // pending.
            mCreateButton.setEnabled(false);
            final Thread thread = mThread != null ? mThread : new Thread();
            thread.setUrl(ObjectHolder.getInstance().getUser().getProperty("profileUrl").toString());
            thread.setLastPostBy(ObjectHolder.getInstance().getUser().getProperty("username").toString());
            // The stored category is the spinner's position index, so reordering the spinner
            // entries changes the value each choice saves.
            thread.setCategory(mCategorySpinner.getSelectedItemPosition());
            thread.setPrivates(0);
            // The title was validated after trimming but is stored as typed, including any
            // surrounding spaces.
            thread.setTitle(mTitle.getText().toString());
            thread.setBanned(false);
            thread.setCreator(ObjectHolder.getInstance().getUser().getProperty("username").toString());
            thread.setUpdateThreadTime(new Date());
            Backendless.Persistence.save(thread, new AsyncCallback<Thread>() {
                @Override
                public void handleResponse(Thread response) {
                    final Comment comment = new Comment();
                    comment.setComment(mContent.getText().toString());
                    comment.setOwner(ObjectHolder.getInstance().getUser().getProperty("username").toString());
                    // Links the comment to its thread through the objectId that the save response
                    // carries.
                    comment.setPostCommentId(response.getObjectId());
                    comment.setUrl(ObjectHolder.getInstance().getUser().getProperty("profileUrl").toString());
                    // A user type above 2 marks the post as an admin post: type 3 gives true, and
                    // type 2 gives false.
                    if ((int) ObjectHolder.getInstance().getUser().getProperty("type") > 2)
                        comment.setAdminPost(true);
                    else
                        comment.setAdminPost(false);
                    // This is set before the comment is saved, so if the comment fails, a later
                    // tap passes this saved thread back to save instead of building a new one.
                    mThread = response;
                    Backendless.Persistence.save(comment, new AsyncCallback<Comment>() {
                        @Override
                        public void handleResponse(Comment response) {
                            mProgressBar.stop();
                            // The thread and the created flag are left in the singleton for
                            // whatever reads them after this activity finishes.
                            ObjectHolder.getInstance().setThread(mThread);
                            ObjectHolder.getInstance().setCreatedThread(true);
                            MessageHelper.showToast(getBaseContext(), "Thread Created");
                            finish();
                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            // Only the comment failed here; the thread already exists on the
                            // server and stays in mThread for the retry.
                            mProgressBar.stop();
                            mCreateButton.setEnabled(true);
                            MessageHelper.showToast(getBaseContext(), "Thread failed to create, please try again later");
                        }
                    });
                }

                @Override
                public void handleFault(BackendlessFault fault) {
                    mProgressBar.stop();
                    mCreateButton.setEnabled(true);
                    MessageHelper.showToast(getBaseContext(), "Thread failed to create, please try again later");
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back does the same as the up arrow and closes without saving.
        finish();
    }
}
