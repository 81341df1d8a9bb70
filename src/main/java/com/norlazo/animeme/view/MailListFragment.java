/*
 * Shows the signed-in user's received mail as a paged list loaded from Backendless, PAGE_SIZE rows
 * at a time, sorted by created DESC unless the arguments give another sort. onCreate builds one
 * where clause from the optional arguments, the current username and the local blacklist.
 * setUpMail then loads the first page, and only after it arrives does it install a scroll listener
 * that calls loadNextList when the user reaches the end of a full page. The static mMailList is
 * shared by the fragment and its adapter, so rows added by paging and removed by deletes appear
 * after notifyDataSetChanged. mOffset, mLoading and mUpdating keep paging and delete requests from
 * overlapping or skipping rows.
 */
package com.norlazo.animeme.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.victor.loading.rotate.RotateLoading;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Friend;
import com.norlazo.animeme.model.Mail;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.utilities.BackendlessHelper;
import com.norlazo.animeme.utilities.DBHelper;
import com.norlazo.animeme.utilities.MessageHelper;

import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

public class MailListFragment extends Fragment {

    /**
     * Serves both as the query limit and as the test for whether the last page came back full.
     */
    private static final int PAGE_SIZE = 50;
    private ListView mMailListView;

    mailListViewAdapter mMailListViewAdapter;
    RotateLoading mProgressBar;

    /**
     * Public and static, so the list outlives this fragment instance; once the first page arrives,
     * the adapter holds this same list object.
     */
    public static List<Mail> mMailList;
    /**
     * Set to the tapped mail just before MailActivity starts; the launch intent carries only a
     * marker extra, not the mail.
     */
    public static Mail mMail;

    /**
     * Offset of the last requested page: it grows by PAGE_SIZE for each page, shrinks by one for
     * each delete, and rolls back when a page load fails.
     */
    private int mOffset = 0;
    private String mWhereClause;
    private String mSortBy = "created DESC";
    /**
     * True while a next-page request is in flight, so repeated onScroll calls start only one
     * request.
     */
    private boolean mLoading = false;
    private DBHelper mDbHelper;

    /**
     * True from a delete tap until the dialog is declined or cancelled or the save finishes, so
     * only one delete runs at a time.
     */
    boolean mUpdating = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StringBuilder stringBuilder = new StringBuilder();

        mDbHelper = new DBHelper(getActivity());
        // The blacklist is read only here, so senders added to it later are filtered only when the
        // fragment is created again.
        List<Friend> blackList = mDbHelper.getAllBlackList();

        Bundle bundle = getArguments();
        if(bundle != null){
            String rawWhereClause = bundle.getString("whereClause","");
            String rawSortBy = bundle.getString("sortBy","");

            // The caller's clause goes first and is joined with AND, so it narrows the receiver
            // filter rather than replacing it.
            if(!rawWhereClause.isEmpty()){
                stringBuilder.append(rawWhereClause);
                stringBuilder.append(" AND ");
            }
            if(!rawSortBy.isEmpty()){
                mSortBy = rawSortBy;
            }
        }
        // quotes are doubled so the name stays inside the SQL string literal
        String receiver = ObjectHolder.getInstance().getUser().getProperty("username").toString().replace("'", "''");
        stringBuilder.append("receiver = '" + receiver +"'").append(" AND ");
        stringBuilder.append("receiverDisplay = True");
        // Example: with argument x = 1, user a'b and one blacklisted sender c, the loop below ends
        // with: x = 1 AND receiver = 'a''b' AND receiverDisplay = True AND sender != 'c'.
        mWhereClause = stringBuilder.toString();

        for(Friend friend: blackList){
            String blackListedFriendName = friend.getUsername();

            // escape single quotes for the where clause
            if(blackListedFriendName.contains("'")) {
                blackListedFriendName = blackListedFriendName.replace("'", "''");
            }
            mWhereClause += " AND sender != '" + blackListedFriendName + "'";
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // The adapter exists only after the first page arrives, so before that there is nothing to
        // refresh.
        if(mMailListViewAdapter != null) {
            mMailListViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        // Closes the helper opened in onCreate; the blacklist has already been copied into
        // mWhereClause.
        mDbHelper.closeDB();
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mail_list_fragment, container, false);
        mProgressBar = (RotateLoading) view.findViewById(R.id.mail_list_view_progress_bar);
        // The spinner runs until setUpMail's callback stops it, on success or on fault.
        mProgressBar.start();

        mMailListView = (ListView) view.findViewById(R.id.mail_list_view);

        mMailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The click position indexes mMailList directly because the adapter renders that
                // same list.
                mMail = mMailList.get(position);
                Intent mailIntent = new Intent(getActivity(), MailActivity.class);
                mailIntent.putExtra("Fragment", "MailListFragment");
                startActivity(mailIntent);
            }
        });

        setUpMail();
        return view;
    }

    private void setUpMail(){
        BackendlessDataQuery backendlessDataQuery;
        // Uses the current mOffset, which is 0 for a new fragment.
        backendlessDataQuery = BackendlessHelper.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, mWhereClause);

        Backendless.Persistence.of(Mail.class).find(backendlessDataQuery, new AsyncCallback<BackendlessCollection<Mail>>() {
            @Override
            public void handleResponse(BackendlessCollection<Mail> response) {
                mProgressBar.stop();

                // Replaces the static list with the returned page; the adapter is given this same
                // object, which later addAll and remove calls change in place.
                mMailList = response.getCurrentPage();

                mMailListViewAdapter = new mailListViewAdapter(getActivity(), mMailList);
                mMailListView.setAdapter(mMailListViewAdapter);

                // The listener is installed only here, so loadNextList can never run before the
                // first page has been stored.
                mMailListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int i) {

                    }

                    @Override
                    public void onScroll(AbsListView absListView, int i, int i1, int i2) {

                        // load the next page once the last item of a full page is completely visible
                        if (mMailListView.getAdapter().getCount() == mOffset + PAGE_SIZE
                                && mMailListView.getLastVisiblePosition() == mMailListView.getAdapter().getCount() - 1
                                && mMailListView.getChildAt(mMailListView.getChildCount() - 1).getBottom() <= mMailListView.getHeight()) {
                            // Example: the first page gives 50 rows at mOffset 0, so 50 == 0 + 50
                            // and page two is requested at offset 50; if that page returns 20
                            // rows, the count becomes 70, not 100, and paging stops.
                            if (!mLoading) {
                                mProgressBar.start();
                                mLoading = true;
                                loadNextList();
                            }
                        }
                    }
                });
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressBar.stop();

                String errorMsg = fault.getMessage();
                if (errorMsg != null) {
                    // A host-resolution failure is replaced with a readable hint; other messages
                    // are shown as they come, and a null message shows no toast.
                    if (errorMsg.toLowerCase().contains("unable to resolve host")) {
                        errorMsg = "Please check your internet connection";
                    }
                    MessageHelper.showToast(getActivity(), errorMsg);
                }
            }
        });
    }

    private void loadNextList(){
        // The offset is advanced before the request, so the query asks for the rows after those
        // already shown.
        mOffset += PAGE_SIZE;
        BackendlessDataQuery backendlessDataQuery;
        backendlessDataQuery = BackendlessHelper.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, mWhereClause);

        Backendless.Persistence.of(Mail.class).find(backendlessDataQuery, new AsyncCallback<BackendlessCollection<Mail>>() {
            @Override
            public void handleResponse(BackendlessCollection<Mail> response) {
                mProgressBar.stop();
                // Cleared on every response, empty or not, so the guard never stays set once the
                // request is done.
                mLoading = false;

                // An empty page adds nothing, so the count stays below mOffset + PAGE_SIZE and no
                // further page is requested.
                if(response != null && response.getCurrentPage().size() > 0) {
                    mMailList.addAll(response.getCurrentPage());
                    mMailListViewAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressBar.stop();

                String errorMsg = fault.getMessage();
                if (errorMsg != null && errorMsg.toLowerCase().contains("unable to resolve host")) {
                    errorMsg = "Please check your internet connection";
                }
                MessageHelper.showToast(getActivity(), errorMsg);

                // Undoes the advance made at the start, so the next scroll to the end asks for the
                // same page again.
                mOffset -= PAGE_SIZE;
                mLoading = false;
            }
        });
    }

    /**
     * Renders whatever list it is given; the fragment passes its static list, so both see the same
     * rows.
     */
    class mailListViewAdapter extends BaseAdapter {

        private Context mContext;
        List<Mail> mMailList;

        public mailListViewAdapter(Context mContext, List<Mail> mMailList) {
            this.mContext = mContext;
            this.mMailList = mMailList;
        }

        @Override
        public int getCount() {
            return mMailList.size();
        }

        @Override
        public Mail getItem(int i) {
            return mMailList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; clicks and deletes work from the position instead.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View viewToUse = view;
            // Only a null convertView is inflated; recycled rows are refilled below, so every
            // field must be set on each call.
            if (viewToUse == null) {
                LayoutInflater mailsInflater = LayoutInflater.from(getActivity());
                viewToUse = mailsInflater.inflate(R.layout.mail_item, null);
            }

            final TextView sender = (TextView) viewToUse.findViewById(R.id.mail_list_view_sender);
            final TextView subject = (TextView) viewToUse.findViewById(R.id.mail_list_view_subject);
            final TextView date = (TextView) viewToUse.findViewById(R.id.mail_list_view_date);
            ImageView deleteButton = (ImageView) viewToUse.findViewById(R.id.mail_list_view_delete_button);

            sender.setText("From: " + mMailList.get(i).getSender());
            // unescapeJava turns Java escape sequences stored in the subject back into characters,
            // for example a backslash followed by n into a newline.
            String checkSubject = StringEscapeUtils.unescapeJava(mMailList.get(i).getSubject());
            subject.setText(checkSubject);

            // Shows only the creation date, as a four-digit year, month and day joined by dashes.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String strDate = dateFormat.format(mMailList.get(i).getCreated());
            date.setText(strDate);

            // Rows are recycled, so the position is stored on the button at bind time and read
            // back from the clicked view when the delete is confirmed.
            deleteButton.setTag(R.id.position, i);
            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A second tap while a dialog or save is pending is ignored.
                    if (!mUpdating) {
                        mUpdating = true;
                        new MaterialDialog.Builder(getContext())
                                .title("Confirmation")
                                .content("Are you sure deleting this mail?")
                                .positiveText("Yes")
                                .negativeText("No")
                                .onPositive((dialog, which) -> {
                                    final int position = (int) view.getTag(R.id.position);
                                    mProgressBar.start();
                                    Mail updateMail = mMailList.get(position);
                                    // the mail is only hidden for the receiver, not removed from the server
                                    updateMail.setReceiverDisplay(false);
                                    // With receiverDisplay false, the receiverDisplay = True
                                    // filter in mWhereClause leaves this mail out of later page
                                    // queries.
                                    Backendless.Persistence.save(updateMail, new AsyncCallback<Mail>() {
                                        @Override
                                        public void handleResponse(Mail response) {
                                            mProgressBar.stop();
                                            mUpdating = false;
                                            // Example: with 50 rows and mOffset 0, a delete leaves
                                            // 49 rows and mOffset -1, so 49 == -1 + 50 and the
                                            // scroll check can still request the next page.
                                            mMailList.remove(position);
                                            // the later mails move up one on the server, so the next page starts one earlier
                                            mOffset--;
                                            MessageHelper.showToast(getActivity(), "Mail deleted");
                                            mMailListViewAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void handleFault(BackendlessFault fault) {
                                            mProgressBar.stop();
                                            // The row stays in the list and mOffset is unchanged,
                                            // because nothing moved on the server.
                                            mUpdating = false;
                                            MessageHelper.showToast(getActivity(), "Mail failed to delete, please try again later");
                                        }
                                    });
                                    // The dialog closes at once, without waiting for the save;
                                    // only the spinner shows that the save is in progress.
                                    dialog.dismiss();
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        // Declining, like cancelling below, frees the guard
                                        // without touching the mail.
                                        mUpdating = false;
                                        dialog.dismiss();
                                    }
                                })
                                .cancelListener(dialog -> mUpdating = false)
                                .show();
                    }
                }
            });
            return viewToUse;
        }
    }
}
