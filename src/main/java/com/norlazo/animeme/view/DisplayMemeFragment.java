/*
 * Shows one meme with a carousel of alternative top and bottom captions written for it, and lets a
 * logged-in user add, report, block or delete captions. onCreate builds a Backendless where clause
 * from the meme held in ObjectHolder and the local blacklist, and onCreateView wires the views
 * before calling getAllCustomList. The fetch's response fills mCustomList with the meme's own text
 * at index 0, followed by the fetched captions. mIndex selects the entry shown, and displayMeme
 * redraws every caption-dependent view from mCustomList.get(mIndex). switchButtons toggles between
 * browsing and a create mode, whose save runs through createText and then updateMemeMore; the
 * option icon's dialog routes to the report screen, blockUser or deleteText.
 */
package com.norlazo.animeme.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.picasso.Picasso;
import com.victor.loading.rotate.RotateLoading;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Custom;
import com.norlazo.animeme.model.Friend;
import com.norlazo.animeme.model.Meme;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.utilities.BackendlessHelper;
import com.norlazo.animeme.utilities.DBHelper;
import com.norlazo.animeme.utilities.DateHelper;
import com.norlazo.animeme.utilities.MessageHelper;
import com.norlazo.animeme.utilities.Validation;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DisplayMemeFragment extends Fragment {

    /**
     * The meme being shown, read from ObjectHolder in onCreate; its objectId keys both the caption
     * query and the counter update in updateMemeMore.
     */
    private Meme mMeme;
    /**
     * Position in mCustomList of the entry currently shown; index 0 is always the meme's own text,
     * and saved captions are inserted from index 1.
     */
    private int mIndex = 0;
    /**
     * Empty until getAllCustomList's response replaces it, which is why the create button stays
     * disabled until then.
     */
    private List<Custom> mCustomList = new ArrayList<>();

    //  View variables
    private RotateLoading mProgressBar;
    private CircleImageView mProfileImage;
    private TextView mOwner;
    private ImageView mMemeImage;
    private EditText mTopText, mBotText;
    private ImageView mOptionIcon;
    private LinearLayout mCreateButton, mPrevButton, mNextButton, mSaveButton, mCancelButton, mButtonContainer;

    //  Constants
    private static final int PAGE_SIZE = 100;

    //  Local Database Variable
    private DBHelper mDbHelper;

    //  Create button switch variable
    private boolean mShowCreate = false;

    //  Query variable
    private String mWhereClause = "deleted = false AND ";
    /**
     * Newest captions come first, so a freshly saved caption is inserted right after the original
     * at index 1 to keep that order without refetching.
     */
    private String mSortBy = "created DESC";


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper is opened here and closed in onDestroy; it supplies the blacklist now and the
        // already-blocked check in blockUser later.
        mDbHelper = new DBHelper(getActivity());
        List<Friend> blackList = mDbHelper.getAllBlackList();

        mMeme = ObjectHolder.getInstance().getMeme();

        // The base clause ends in "AND ", so this append completes it; for objectId abc the clause
        // reads "deleted = false AND  memeObjectId = 'abc'".
        mWhereClause += " memeObjectId = '" + mMeme.getObjectId() + "'";

        // Each blacklisted username adds one more AND condition, so captions by blocked owners are
        // filtered out by the server; two blocked users add two conditions.
        for(Friend friend: blackList) {
            String username = friend.getUsername();
            if(username.contains("'")) {
                //  Escape apostrophes in string literal for query
                username = username.replace("'", "''");
            }
            // Doubling the quote keeps it inside the literal, so a user named O'Neil is appended
            // as "owner != 'O''Neil'".
            mWhereClause += " AND owner != '" + username + "'";

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.display_meme_fragment, container, false);

        mProgressBar = (RotateLoading) view.findViewById(R.id.display_meme_progress_bar);

        //  Profile Image
        mProfileImage = (CircleImageView) view.findViewById(R.id.display_meme_profile_image_view);
        if(mMeme.getProfileUrl().equals("null")) { //  "null" means there is no profile image
            Picasso.with(getContext()).load(R.drawable.no_profile_image).into(mProfileImage);
        }
        else {
            Picasso.with(getContext())
                    .load(mMeme.getProfileUrl())
                    .error(R.drawable.no_profile_image)
                    .fit()
                    .into(mProfileImage);
        }

        //  Owner Text View
        mOwner = (TextView) view.findViewById(R.id.display_meme_owner_text_view);
        mOwner.setText(mMeme.getOwner());

        //  Meme Image View
        mMemeImage = (ImageView) view.findViewById(R.id.display_meme_image_view);
        // URLs ending in ".gif" are loaded through Glide's asGif so they play as animations, while
        // everything else goes through Picasso with a placeholder; the suffix check is
        // case-sensitive, so ".GIF" takes the Picasso path.
        if(!mMeme.getMemeUrl().endsWith(".gif")) {
            Picasso.with(getContext())
                    .load(mMeme.getMemeUrl())
                    .placeholder(R.drawable.image_placeholder)
                    .error(R.drawable.image_not_found)
                    .into(mMemeImage);
        }
        else {
            Glide.with(getContext())
                    .asGif()
                    .load(mMeme.getMemeUrl())
                    .apply(new RequestOptions()
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .error(R.drawable.no_profile_image))
                    .into(mMemeImage);
        }

        //  Option Image Icon
        mOptionIcon = (ImageView) view.findViewById(R.id.display_meme_option_image_view);
        mOptionIcon.setOnClickListener(new View.OnClickListener() {
            // The menu is chosen from the caption at mIndex: a non-owner whose type is 2 or lower
            // gets the array without delete, while owners and higher types also get delete, which
            // listAlertBuilder reaches at any position above 1.
            @Override
            public void onClick(View v) {
                //  If the current user is not the owner of the meme text and the user is random user less than mod level
                if(!mCustomList.get(mIndex).getOwner().equals(ObjectHolder.getInstance().getUser().getProperty("username").toString()) &&
                        (Integer)ObjectHolder.getInstance().getUser().getProperty("type") <= 2) {
                    //  Option icon display without delete option
                    listAlertBuilder(R.array.display_image_without_delete_option);
                }
                else { //  the user is the owner of the meme text or the user have mod level or higher
                    //  Option icon display with delete option
                    listAlertBuilder(R.array.display_image_with_delete_option);
                }

            }
        });

        //  Top edit text
        mTopText = (EditText) view.findViewById(R.id.display_meme_top_meme_edit_text);
        // The string "null" marks a missing caption side, so the field is hidden instead of
        // showing that word.
        if(mMeme.getTopText().equals("null")) {
            mTopText.setVisibility(View.GONE);
        }
        else {
            mTopText.setText(mMeme.getTopText());
        }

        mBotText = (EditText) view.findViewById(R.id.display_meme_bot_meme_edit_text);
        if(mMeme.getBotText().equals("null")) {
            mBotText.setVisibility(View.GONE);
        }
        else {
            mBotText.setText(mMeme.getBotText());
        }

        mButtonContainer = (LinearLayout) view.findViewById(R.id.display_meme_button_container);

        mPrevButton = (LinearLayout) view.findViewById(R.id.display_meme_prev_button);
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard keeps the index at 0 or above, and displayMeme then recomputes the
                // visibility of both arrows from the new index.
                if(mIndex > 0) {
                    mIndex -= 1;
                    mPrevButton.setVisibility(View.INVISIBLE);
                    displayMeme();
                }
            }
        });

        mCreateButton = (LinearLayout) view.findViewById(R.id.display_meme_create_button);
        mCreateButton.setEnabled(false); //  Disabled the button until the data is been fetched
        // Guests get a toast; a logged-in user flips into create mode through switchButtons.
        mCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //  If the user is not logged in
                if(ObjectHolder.getInstance().getUser() == null) {
                    String denyAccess = "Please login first to perform this action";
                    MessageHelper.showToast(DisplayMemeFragment.this.getContext(), denyAccess);
                }
                else {
                    //  If the user have logged in
                    switchButtons();
                }
            }
        });

        mNextButton = (LinearLayout) view.findViewById(R.id.display_meme_next_button);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three entries, next stops once mIndex reaches 2, the last valid index.
                if (mIndex < mCustomList.size() - 1) {
                    ++mIndex;
                    // displayMeme only ever makes the next button visible and never hides it, so
                    // it must be hidden here; otherwise the arrow would stay shown on the last
                    // entry.
                    mNextButton.setVisibility(View.INVISIBLE);
                    displayMeme();
                }
            }
        });

        mSaveButton = (LinearLayout) view.findViewById(R.id.display_meme_save_button);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // createText validates the two fields and performs the save; the create mode's own
                // layout stays in place until the user leaves it.
                createText();
            }
        });

        mCancelButton = (LinearLayout) view.findViewById(R.id.display_meme_cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because mShowCreate is true in create mode, this call flips it back to false and
                // redraws the current entry through displayMeme, discarding any typed text.
                switchButtons();
            }
        });

        // The fetch starts only after every view and listener is set, because its callback touches
        // mCreateButton and mNextButton.
        getAllCustomList();

        return view;
    }

    @Override
    public void onDestroy() {
        // Closes the helper opened in onCreate, so both ends of its lifetime match the fragment's
        // create and destroy.
        mDbHelper.closeDB();
        super.onDestroy();
    }

    /*------------------------Query data functions-----------------*/
    private void getAllCustomList() {
        // The spinner is stopped in both the response and the fault callbacks.
        mProgressBar.start();

        // Requests a single page of at most PAGE_SIZE (100) captions from offset 0, filtered by
        // mWhereClause and sorted by mSortBy; no later pages are requested.
        BackendlessDataQuery dataQuery = BackendlessHelper.setUpQueryWithOffset(PAGE_SIZE, 0, mSortBy, mWhereClause);

        Backendless.Persistence.of(Custom.class).find(dataQuery, new AsyncCallback<BackendlessCollection<Custom>>() {
            @Override
            public void handleResponse(BackendlessCollection<Custom> response) {
                mProgressBar.stop();

                // Replaces the list wholesale with the fetched page before the original text is
                // prepended.
                mCustomList = response.getCurrentPage();

                //  Create a custom object that copy the original data
                Custom firstData = new Custom();
                // Wrapping the meme's own text as a Custom lets index 0 render through the same
                // displayMeme path as every fetched caption.
                firstData.setProfileUrl(mMeme.getProfileUrl());
                firstData.setBotText(mMeme.getBotText());
                firstData.setTopText(mMeme.getTopText());
                firstData.setOwner(mMeme.getOwner());

                mCustomList.add(0, firstData); //  Put it in the first of the array of custom object

                //  Enabled the create button
                mCreateButton.setEnabled(true);

                //  If there are more texts, enable the next button
                if (mCustomList.size() > 1)
                    mNextButton.setVisibility(View.VISIBLE);

            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressBar.stop();

                // The toast is shown only when the fault carries a message.
                String message = fault.getMessage();

                if (message != null) {
                    MessageHelper.showToast(getActivity(), message);
                }
            }
        });
    }

    /*--------------------Button Functions-------------------------*/
    private void switchButtons() {

        // Each call flips the mode: true enters create mode, and false returns to browsing through
        // displayMeme.
        mShowCreate = !mShowCreate;

        if (mShowCreate) {
            // Only Cancel and Save remain visible, so the container divides its weight in two,
            // where browsing mode uses three for prev, create and next.
            mButtonContainer.setWeightSum(2);

            //  Button everything else to gone
            mCreateButton.setVisibility(View.GONE);
            mPrevButton.setVisibility(View.GONE);
            mNextButton.setVisibility(View.GONE);

            //  Button that can be use by user
            mCancelButton.setVisibility(View.VISIBLE);
            mSaveButton.setVisibility(View.VISIBLE);

            //  Initialize the edit text display
            mTopText.setVisibility(View.VISIBLE);
            // The fields are cleared and made editable for a new caption; displayMeme disables
            // them again on the way back.
            mTopText.setText("");
            mTopText.setEnabled(true);
            mBotText.setVisibility(View.VISIBLE);
            mBotText.setText("");
            mBotText.setEnabled(true);

            //  Hide all the other unneeded section
            mProfileImage.setVisibility(View.GONE);
            mOwner.setVisibility(View.GONE);
            mOptionIcon.setVisibility(View.GONE);
        } else {
            displayMeme();
        }

    }


    /* ---------------------Display Image Functions-----------------------*/
    private void displayMeme() {
        // This restores the three-button layout that create mode reduced to two.
        mButtonContainer.setWeightSum(3);

        mCreateButton.setVisibility(View.VISIBLE);

        // The previous button is reset first and shown only when there is an earlier entry;
        // INVISIBLE keeps its slot in the row so the other buttons do not shift.
        mPrevButton.setVisibility(View.INVISIBLE);
        if (mIndex > 0)
            mPrevButton.setVisibility(View.VISIBLE);

        // Next is only ever made visible here; the callers that can land on the last entry hide it
        // beforehand.
        if (mIndex < mCustomList.size() - 1)
            mNextButton.setVisibility(View.VISIBLE);

        mCancelButton.setVisibility(View.GONE);
        mSaveButton.setVisibility(View.GONE);

        // The same "null" marker as in onCreateView hides a missing side, and an existing side is
        // re-shown in case create mode or an earlier entry had hidden it.
        if (mCustomList.get(mIndex).getTopText().equals("null")) {
            mTopText.setVisibility(View.GONE);
        } else {
            mTopText.setText(mCustomList.get(mIndex).getTopText());
            mTopText.setVisibility(View.VISIBLE);
        }
        mTopText.setEnabled(false);

        if (mCustomList.get(mIndex).getBotText().equals("null")) {
            mBotText.setVisibility(View.GONE);
        } else {
            mBotText.setText(mCustomList.get(mIndex).getBotText());
            mBotText.setVisibility(View.VISIBLE);
        }
        mBotText.setEnabled(false);

        mProfileImage.setVisibility(View.VISIBLE);
        if (!mCustomList.get(mIndex).getProfileUrl().equals("null")) //  "null" means there is no profile image
            Picasso.with(getContext())
                    .load(mCustomList.get(mIndex).getProfileUrl())
                    .error(R.drawable.no_profile_image)
                    .fit()
                    .into(mProfileImage);
        else
            Picasso.with(getContext())
                    .load(R.drawable.no_profile_image)
                    .into(mProfileImage);

        mOwner.setVisibility(View.VISIBLE);
        mOwner.setText(mCustomList.get(mIndex).getOwner());

        // The icon is hidden on the meme's own text at index 0 and for guests, so the option
        // menu's owner and type checks only run with a logged-in user and a fetched caption.
        if (mIndex == 0 || ObjectHolder.getInstance().getUser() == null)
            mOptionIcon.setVisibility(View.INVISIBLE);
        else
            mOptionIcon.setVisibility(View.VISIBLE);
    }

    private void createText() {
        // The spinner starts and Save is disabled so the caption cannot be submitted twice; every
        // branch below stops the spinner and re-enables Save.
        mProgressBar.start();
        mSaveButton.setEnabled(false);

        String topText = mTopText.getText().toString().trim();
        String botText = mBotText.getText().toString().trim();

        if (((int) ObjectHolder.getInstance().getUser().getProperty("banned") == 1)) {
            System.exit(0);
        }
        else {
            //  Send data to DB
            if (topText.equals("") && botText.equals("")) {
                // At least one trimmed side must be non-empty; for example, a top of "  " with a
                // bottom of "hi" passes, and the top is then stored as "null".
                String warning = "Please write something for top text or bottom text";
                MessageHelper.showLongToast(getActivity(), warning);
                mProgressBar.stop();
                mSaveButton.setEnabled(true);
            }
            else if (Validation.containInappropriateWord(topText)) {
                String error = "Top Text contains inappropriate word(s)";
                MessageHelper.showLongToast(getActivity(), error);
                mProgressBar.stop();
                mSaveButton.setEnabled(true);
            }
            else if (Validation.containInappropriateWord(botText)) {
                String error = "Bottom Text contains inappropriate word(s)";
                MessageHelper.showLongToast(getActivity(), error);
                mProgressBar.stop();
                mSaveButton.setEnabled(true);
            }
            else {
                //  Create object to be saved to DB
                Custom c = new Custom();
                c.setProfileUrl(ObjectHolder.getInstance().getUser().getProperty("profileUrl").toString());
                // An empty side is stored as the string "null", the same marker that onCreateView
                // and displayMeme read as a missing side.
                c.setBotText(botText.equals("") ? "null" : botText);
                c.setTopText(topText.equals("") ? "null" : topText);
                c.setOwner(ObjectHolder.getInstance().getUser().getProperty("username").toString());
                // Linking the caption to the meme's objectId is what lets getAllCustomList's
                // memeObjectId filter find it on the next load.
                c.setMemeObjectId(mMeme.getObjectId());

                //  Save text to DB
                Backendless.Persistence.save(c, new AsyncCallback<Custom>() {
                    @Override
                    public void handleResponse(Custom response) {
                        MessageHelper.showToast(getActivity(), "Saved");

                        mProgressBar.stop();
                        mSaveButton.setEnabled(true);

                        // The saved caption goes right after the original at index 1, matching the
                        // newest-first order; moving mIndex to 1 shows it straight away.
                        mCustomList.add(1, response);

                        mIndex = 1;
                        displayMeme();

                        //  Count the new custom text in the meme's more field
                        updateMemeMore();

                    }

                    @Override
                    public void handleFault(BackendlessFault fault) {
                        MessageHelper.showToast(getActivity(), "Failed to create, please try again later");
                        mProgressBar.stop();
                        mSaveButton.setEnabled(true);
                    }
                });
            }
        }
    }

    private void updateMemeMore() {

        // The meme is fetched fresh by objectId, with a page size of 1, so the counter is
        // incremented from the server's current value.
        String whereClause = "objectId = '" + mMeme.getObjectId() + "'";

        BackendlessDataQuery dataQuery = BackendlessHelper.setUpQueryWithOffset(1, 0, "objectId", whereClause);

        Backendless.Persistence.of(Meme.class).find(dataQuery, new AsyncCallback<BackendlessCollection<Meme>>() {
            @Override
            public void handleResponse(BackendlessCollection<Meme> response) {

                //  if found the meme that the group is suppose to contain
                if(response.getCurrentPage().size() > 0) {
                    Meme m = response.getCurrentPage().get(0);
                    // Adds one to the fetched count for the new caption and stamps the update time
                    // before saving the meme back.
                    m.setMore(m.getMore() + 1);
                    m.setUpdatedTime(new Date());

                    Backendless.Persistence.save(m, new AsyncCallback<Meme>() {
                        @Override
                        public void handleResponse(Meme response) {

                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            MessageHelper.showToast(getContext(), fault.getMessage());
                        }
                    });
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                MessageHelper.showToast(getContext(), fault.getMessage());
            }
        });
    }

    /* ---------------------- Block and Delete Functions---------------*/
    private void deleteText() {
        mProgressBar.start();

        // The caption is soft-deleted: the "deleted = false" part of mWhereClause keeps it out of
        // later fetches, while its row remains stored.
        Custom c = mCustomList.get(mIndex);
        c.setDeleted(true); //  Make it deleted so it will not been seen by users

        //  Save change to DB
        Backendless.Persistence.save(c, new AsyncCallback<Custom>() {
            @Override
            public void handleResponse(Custom response) {
                MessageHelper.showToast(getContext(), "Your text has been deleted");

                //  Handle UI
                mCustomList.remove(mIndex);

                mProgressBar.stop();

                // After the removal, the index steps back one so it points to an existing entry;
                // for example, deleting index 2 of three entries leaves mIndex at 1.
                if (mIndex > 0) {
                    --mIndex;
                    mPrevButton.setVisibility(View.INVISIBLE);
                    displayMeme();
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressBar.stop();

                MessageHelper.showToast(getContext(), fault.getMessage());
            }
        });
    }

    private void blockUser() {

        // Captured as final so the confirmation callback below blocks the owner of the caption
        // that was shown when the dialog opened.
        final Custom currentText = mCustomList.get(mIndex); //  Get the current selected text

        //  If the owner is the current user
        if (ObjectHolder.getInstance().getUser().getProperty("username").equals(currentText.getOwner())) {
            // A user whose username equals the caption owner's is refused, so nobody can add
            // themselves to the block list.
            String warning = "You cannot block yourself";
            MessageHelper.showToast(getContext(), warning);
        }
        //  If the owner is some other user
        else {
            //  Check if the user is blocked already
            if (!mDbHelper.isRowExistById(mDbHelper.getFriendListTableName(), currentText.getOwner())) {
                // The dialog is only offered when the owner is not yet a row in the local friend
                // list table, looked up by username.
                MaterialDialog.Builder blockMessage = new MaterialDialog
                        .Builder(getContext())
                        .title("Blocking User")
                        .content("You won't be able to see ANY of the posts/mails/comments from this user, are you sure? ")
                        .positiveText("Yes")
                        .negativeText("No")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Stores the owner as both identifier and display name, with the
                                // profile URL, the current date and 0; the shown list is not
                                // changed here, which is why the toast asks for a refresh.
                                mDbHelper.insertFriendList(currentText.getOwner(),
                                        currentText.getOwner(), currentText.getProfileUrl(),
                                        DateHelper.getDate(), 0);
                                MessageHelper.showToast(getContext(), "User has been blocked, please refresh the page");

                                dialog.dismiss();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        });

                blockMessage.show();
            } else {
                String alreadyBlockedMessage = "User has been blocked already";
                MessageHelper.showToast(getContext(), alreadyBlockedMessage);
            }
        }
    }

    /*------------------------- List Dialog---------------------*/
    private void listAlertBuilder(int itemArray) {

        // itemArray holds either the menu with delete or the menu without it; selections map to
        // position 0 for report, 1 for block, and anything else for delete.
        MaterialDialog.Builder dialog = new MaterialDialog
                .Builder(getContext())
                .items(itemArray)
                .negativeText("Cancel")
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        //  Report
                        if (position == 0) {
                            //  Prefill the report content
                            ObjectHolder.getInstance().setReportContent("Report Custom Text, ObjectID: " + mCustomList.get(mIndex).getObjectId() + " \n");

                            //  Open report activity
                            List<SetupFragmentData> list = new ArrayList<>();
                            // The report screen is set up entirely through ObjectHolder, with
                            // prefilled content naming the caption's objectId and a one-entry list
                            // naming ReportFragment, and no intent extras are used.
                            SetupFragmentData data = new SetupFragmentData("Report", "ReportFragment", "", "");
                            list.add(data);
                            ObjectHolder.getInstance().setSetupFragmentDataList(list);
                            startActivity(new Intent(getContext(), SingleActivity.class));
                        }
                        //  Block
                        else if (position == 1) {
                            //  Save the user to blocked list

                            blockUser();
                        }
                        //  Delete
                        else {
                            // Delete asks for confirmation in a second dialog, and deleteText runs
                            // only when the user picks Yes.
                            MaterialDialog.Builder deleteMessage = new MaterialDialog
                                    .Builder(getContext())
                                    .title("Delete")
                                    .content("Are you sure?")
                                    .positiveText("Yes")
                                    .negativeText("No")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            //  Call the delete function
                                            deleteText();

                                            dialog.dismiss();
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
                    }
                });

        dialog.show();
    }
}
