/*
 * Hosts a CommentFragment set up for thread comments and offers deletion of the thread held in
 * ObjectHolder. onCreate adds the fragment only on first creation, and onCreateOptionsMenu decides
 * whether the delete item is shown. onOptionsItemSelected sends a logged-in user's delete through
 * a confirmation dialog. There, confirming marks the thread as banned and saves it through
 * Backendless. mLoading stays true while that save is in flight, so a second delete request is
 * ignored until a callback clears it.
 */
package com.norlazo.animeme.view;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.Thread;
import com.norlazo.animeme.utilities.MessageHelper;

public class DisplayThreadActivity extends AppCompatActivity {

    private MenuItem mDelete;
    /**
     * Set to true when the save starts and back to false in both the response and the fault
     * callbacks.
     */
    private boolean mLoading = false;
    private CommentFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single);

        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle("Thread");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // On recreation, the fragment manager restores the existing fragment, so adding another
        // would stack a second copy; mFragment therefore stays null in that case.
        if(savedInstanceState == null) {
            Bundle b = new Bundle();

            mFragment = new CommentFragment();

            // These arguments switch the shared comment fragment into thread-comment mode, ordered
            // by creation time.
            b.putBoolean("isThreadCommentPage", true);
            b.putString("sortBy", "created");
            mFragment.setArguments(b);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.single_fragment_container, mFragment)
                    .commit();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_display_thread, menu);

        mDelete = menu.findItem(R.id.menu_delete_thread);
        // Hidden by default and shown to the thread's creator, or to a user whose type is above 1
        // when the creator is not the one excluded name; for example, a type 2 user sees it on
        // another user's thread.
        mDelete.setVisible(false);

        //  Show the delete button if the current user is the owner of the thread or has mod level and above
        if(ObjectHolder.getInstance().getUser() != null &&
                (ObjectHolder.getInstance().getThread().getCreator().equals(ObjectHolder.getInstance().getUser().getProperty("username").toString()) ||
                        (!ObjectHolder.getInstance().getThread().getCreator().equals("Aniconnex") &&
                        (int)ObjectHolder.getInstance().getUser().getProperty("type") > 1))) {
            mDelete.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_delete_thread:

                if(ObjectHolder.getInstance().getUser() != null) {
                    // Ignores the tap while a delete save is already running.
                    if(!mLoading)
                        deleteThread();
                }
                else {
                    MessageHelper.showToast(this, "You have to login first in order to perform this action");
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void deleteThread() {
        MaterialDialog.Builder deleteMessage = new MaterialDialog.Builder(this)
                .title("Delete Thread")
                .content("Are you sure deleting this thread")
                .positiveText("Yes")
                .negativeText("No")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        mLoading = true;

                        Thread t = ObjectHolder.getInstance().getThread();
                        // The thread is soft-deleted by setting its banned flag and saving, rather
                        // than removing the row.
                        t.setBanned(true);

                        dialog.dismiss();

                        MessageHelper.showLongToast(getApplicationContext(), "Deleting thread.....");

                        Backendless.Persistence.save(t, new AsyncCallback<Thread>() {
                            @Override
                            public void handleResponse(Thread response) {
                                mLoading = false;

                                MessageHelper.showLongToast(getApplicationContext(), "Thread have been deleted, please refresh your page");
                                // On success, the activity closes, since the thread it shows is
                                // gone.
                                finish();
                            }

                            @Override
                            public void handleFault(BackendlessFault fault) {
                                mLoading = false;

                                dialog.dismiss();
                                MessageHelper.showToast(getApplicationContext(), "Failed to delete, please try again later");
                            }
                        });
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });

        deleteMessage.show();
    }

    @Override
    public void onBackPressed() {
        // Back always closes this activity directly.
        finish();
    }
}
