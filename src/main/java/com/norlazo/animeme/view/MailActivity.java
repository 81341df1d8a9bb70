/*
 * Shows, composes, replies to and deletes in-app mail stored through Backendless persistence,
 * choosing its mode from the "Fragment" intent extra, which defaults to "SendMail". For
 * "MailListFragment" and "SentMailListFragment" it shows the mail held in that fragment's static
 * mMail field read-only. "ReplyFragment" prefills recipient and subject from the inbox mail, and
 * "SendDirectMail" prefills the recipient from the held search user. sendMail, called from the
 * layout, validates and saves a new Mail; deleteMail saves the shown mail with one side's display
 * flag cleared and then removes it from the fragment's static list. Subject and content are
 * Java-escaped on save and unescaped for display.
 */
package com.norlazo.animeme.view;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.victor.loading.rotate.RotateLoading;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Mail;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.utilities.MessageHelper;
import com.norlazo.animeme.utilities.Validation;

import org.apache.commons.lang3.StringEscapeUtils;

public class MailActivity extends AppCompatActivity {
    private EditText mReceiver;
    private EditText mFrom;
    private EditText mSubject;
    private EditText mContent;
    private Button mSendButton;
    private RotateLoading mProgressBar;
    /**
     * Guards against opening a second delete confirmation while a delete save is running; cleared
     * in both callbacks.
     */
    private boolean deleting = false;
    private String mFragment;
    /**
     * Set when a send starts and cleared only on failure; on success the activity finishes, so
     * each screen saves at most one mail.
     */
    private boolean mLoading = false;
    private Mail mMail;
    private TextView mTextViewContent;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail);

        if(getSupportActionBar()!= null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setTitle("Mail");
        Intent intent = getIntent();
        // A missing extra falls back to "SendMail", which matches none of the branches in initUi
        // and leaves every field empty and editable.
        mFragment = intent.getStringExtra("Fragment") == null ? "SendMail" : intent.getStringExtra("Fragment");
        initUi();
    }
    private void initUi(){
        mReceiver = (EditText)findViewById(R.id.mail_to_edit_text);
        mFrom = (EditText)findViewById(R.id.mail_from_edit_text);
        mSubject = (EditText)findViewById(R.id.mail_subject_edit_text);
        mContent = (EditText)findViewById(R.id.mail_content_edit_text);
        mSendButton = (Button)findViewById(R.id.mail_send_button);
        mTextViewContent = (TextView)findViewById(R.id.mail_content_text_view);

        mProgressBar = (RotateLoading)findViewById(R.id.mail_progress_bar);
        if(mFragment.equals("MailListFragment") || mFragment.equals("SentMailListFragment")){
            // Read-only view of an existing mail
            mMail = mFragment.equals("SentMailListFragment") ? SentMailListFragment.mMail : MailListFragment.mMail;
            mReceiver.setText("To: " + mMail.getReceiver());
            mReceiver.setTextIsSelectable(true);
            // Input type 0 stops the field from being edited, while setTextIsSelectable still lets
            // the text be selected and copied.
            mReceiver.setInputType(0);

            mFrom.setVisibility(View.VISIBLE);
            mFrom.setText("From: " + mMail.getSender());
            mFrom.setTextIsSelectable(true);
            mFrom.setInputType(0);

            mSubject.setText(StringEscapeUtils.unescapeJava(mMail.getSubject()));
            mSubject.setTextIsSelectable(true);
            mSubject.setInputType(0);

            mTextViewContent.setText(StringEscapeUtils.unescapeJava(mMail.getContent()));
            mTextViewContent.setTextIsSelectable(true);
            mTextViewContent.setVisibility(View.VISIBLE);

            mContent.setVisibility(View.GONE);
            mSendButton.setVisibility(View.GONE);
        }else if(mFragment.equals("ReplyFragment")){
            mMail = MailListFragment.mMail;
            mReceiver.setText(mMail.getSender());
            // The prefix is added only if the stored subject doesn't already contain "RE: ", so
            // replying to "RE: Hi" keeps "RE: Hi" instead of "RE: RE: Hi".
            if(!mMail.getSubject().contains("RE: ")) {
                mSubject.setText("RE: " + StringEscapeUtils.unescapeJava(mMail.getSubject()));
            }
            else
                mSubject.setText(StringEscapeUtils.unescapeJava(mMail.getSubject()));
        }else if(mFragment.equals("SendDirectMail")) {
            // This mode expects ObjectHolder to hold a search user with a username property.
            mReceiver.setText(ObjectHolder.getInstance().getSearchUser().getProperty("username").toString());
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Reply is shown only for inbox mail and delete only for inbox or sent mail; compose modes
        // show neither.
        getMenuInflater().inflate(R.menu.menu_display_mail, menu);
        if(!mFragment.equals("MailListFragment")){
            menu.findItem(R.id.menu_display_mail_reply).setVisible(false);
        }
        if(!mFragment.equals("MailListFragment") && !mFragment.equals("SentMailListFragment")){
            menu.findItem(R.id.menu_display_mail_delete).setVisible(false);
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        Intent intent;
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_display_mail_reply:
                // Replying opens a new MailActivity on top in ReplyFragment mode, leaving this
                // screen on the back stack.
                intent = new Intent(this,MailActivity.class);
                intent.putExtra("Fragment", "ReplyFragment");
                startActivity(intent);
                return true;
            case R.id.menu_display_mail_delete:
                // While a delete is in progress the menu item does nothing but still reports the
                // event as handled.
                if(!deleting) {
                    new MaterialDialog.Builder(this).title("Confirmation").content("Are you sure deleting this mail?")
                            .positiveText("Yes")
                            .negativeText("No")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    deleteMail();
                                    dialog.dismiss();
                                }
                            }).onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    }).show();

                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @SuppressWarnings("UnusedParameters")
    public void sendMail(View view){
        if(!Validation.isInputValid(mReceiver.getText().toString().trim(), 5, 20)){
            MessageHelper.showToast(this, Validation.inputInvalidMessage("Mail recipient", mReceiver.getText().toString().trim(), false, 5, 20));
            return;
        }

        if(!Validation.isInputValid(mSubject.getText().toString().trim(), 1, 50)){
            MessageHelper.showToast(this, Validation.inputInvalidMessage("Mail Subject", mSubject.getText().toString().trim(), false, 1, 50));
            return;
        }

        if(!Validation.isInputValid(mContent.getText().toString().trim(), 1, 2000)){
            MessageHelper.showToast(this, Validation.inputInvalidMessage("Mail content", mContent.getText().toString().trim(), false, 1, 2000));
            return;
        }
        // Banned users are shut out of the app
        if(((Integer) (ObjectHolder.getInstance().getUser().getProperty("banned"))) == 1){
            System.exit(0);
            return;
        }
        if(!mLoading) {
            mLoading = true;
            mProgressBar.start();
            Mail mail = new Mail();
            mail.setReceiver(mReceiver.getText().toString().trim());
            mail.setSender(ObjectHolder.getInstance().getUser().getProperty("username").toString());
            // Subject and content are stored Java-escaped; the display paths in initUi unescape
            // them again.
            mail.setSubject(StringEscapeUtils.escapeJava(mSubject.getText().toString().trim()));
            mail.setContent(StringEscapeUtils.escapeJava(mContent.getText().toString().trim()));
            mail.setReceiverDisplay(true);
            mail.setSenderDisplay(true);
            Backendless.Persistence.save(mail, new AsyncCallback<Mail>() {
                @Override
                public void handleResponse(Mail response) {
                    mProgressBar.stop();

                    // Only mails sent from the list screens are added to the front of the sent
                    // list; direct and friend sends skip it. A failing add is only logged, and the
                    // send is still reported as done.
                    if(!mFragment.equals("SendDirectMail") && !mFragment.equals("SendFriendMail")) {
                        try {
                            SentMailListFragment.mSentMailList.add(0, response);
                        } catch (Exception e) {
                            Log.v("Error", "Mail List cannot be add");
                        }
                    }
                    MessageHelper.showToast(getBaseContext(), "Mail Sent");
                    finish();
                }

                @Override
                public void handleFault(BackendlessFault fault) {
                    mProgressBar.stop();
                    mLoading = false;
                    MessageHelper.showToast(getBaseContext(), "Mail failed to send, please try again later");
                }
            });
        }
    }
    /**
     * mail and mMail are the same object, so the display flag is changed on the instance held by
     * the list before the server answers.
     */
    private void deleteMail(){
        deleting = true;
        mProgressBar.start();
        Mail mail = mMail;
        // A mail is only hidden for the deleting side, not removed from the server
        if(mFragment.equals("SentMailListFragment")){
            mail.setSenderDisplay(false);
        }else{
            mail.setReceiverDisplay(false);
        }

        Backendless.Persistence.save(mail, new AsyncCallback<Mail>() {
            @Override
            public void handleResponse(Mail response) {
                deleting = false;
                mProgressBar.stop();
                // Taken off the list only once the server has saved the change
                if(mFragment.equals("SentMailListFragment")){
                    // The sent-list and inbox static lists are the same ones the list fragments
                    // use, so the change shows up when the user returns to them.
                    SentMailListFragment.mSentMailList.remove(mMail);
                }else{
                    MailListFragment.mMailList.remove(mMail);
                }
                MessageHelper.showToast(getBaseContext(), "Mail deleted");
                finish();
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                deleting = false;
                mProgressBar.stop();
                MessageHelper.showToast(getBaseContext(), "Mail failed to delete, please try again later");
            }
        });
    }
    @Override
    public void onBackPressed(){
        // Back only finishes this screen, the same as the home button.
        finish();
    }
}
