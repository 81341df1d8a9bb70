/*
 * Shows the current user's sent mails in a paged Backendless list of 50 rows, loading the next
 * page when the user scrolls to the bottom. A row tap stores the mail in the static mMail and
 * opens MailActivity marked with "SentMailListFragment". The trash icon asks for confirmation and
 * then hides the mail by saving senderDisplay as false. mOffset, mLoading and mUpdating are shared
 * between the scroll listener, the page loaders and the delete callbacks, and they keep paging and
 * deletion in step.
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
import com.norlazo.animeme.model.Mail;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.utilities.BackendlessHelper;
import com.norlazo.animeme.utilities.MessageHelper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;

public class SentMailListFragment extends Fragment {
    /**
     * Serves both as the query page size and as part of the end-of-list test in the scroll
     * listener.
     */
    private static final int PAGE_SIZE = 50;

    private RotateLoading mProgressBar;

    private ListView mSentMailListView;
    private sentMailListViewAdapter mSentMailListViewAdapter;
    private String mWhereClause;
    /**
     * The server offset of the last page requested: raised by loadNextList, rolled back when that
     * load fails, and lowered by one for each successful delete.
     */
    private int mOffset = 0;
    private String mSortBy = "created DESC";

    /**
     * Set when a next-page load starts and cleared by both of its callbacks, because onScroll
     * fires many times while the list sits at its end.
     */
    private boolean mLoading = false;
    private boolean mUpdating = false; //prevents opening another delete confirmation while one is pending

    /**
     * Static, so it is shared by all instances and outlives this one; a row click sets it just
     * before MailActivity starts.
     */
    public static Mail mMail;
    /**
     * The adapter holds this same list object, so rows appended by loadNextList and rows removed
     * by a delete change both views of it, and click positions stay aligned.
     */
    public static List<Mail> mSentMailList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Quotes in the username are doubled, so a name such as a'b becomes 'a''b' inside the
        // literal.
        String whereClause = "sender = '" + ObjectHolder.getInstance().getUser().getProperty("username").toString().replace("'", "''") + "'";
        // Mails the sender has hidden are left out; a delete sets senderDisplay false, so that
        // mail never comes back in later pages.
        mWhereClause = whereClause + " AND senderDisplay = True";
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until the first page arrives; otherwise the rows are redrawn, for
        // example after returning from MailActivity.
        if (mSentMailListViewAdapter != null){
            mSentMailListViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mail_list_fragment, container, false);
        mProgressBar = view.findViewById(R.id.mail_list_view_progress_bar);
        // Stopped by whichever callback of the first query runs.
        mProgressBar.start();
        mSentMailListView = view.findViewById(R.id.mail_list_view);

        mSentMailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mMail = mSentMailList.get(position);
                Intent intent = new Intent(getActivity(), MailActivity.class);
                intent.putExtra("Fragment", "SentMailListFragment");
                startActivity(intent);
            }
        });

        setUpMail();
        return view;
    }

    private void setUpMail() {
        // The first load uses mOffset 0; the response replaces the list and the adapter, and the
        // scroll listener is attached only after this first page is shown.
        BackendlessDataQuery query = BackendlessHelper.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, mWhereClause);

        Backendless.Persistence.of(Mail.class).find(query, new AsyncCallback<BackendlessCollection<Mail>>() {
            @Override
            public void handleResponse(BackendlessCollection<Mail> mailBackendlessCollection) {
                mProgressBar.stop();
                mSentMailList = mailBackendlessCollection.getCurrentPage();
                mSentMailListViewAdapter = new sentMailListViewAdapter(getActivity(), mSentMailList);

                mSentMailListView.setAdapter(mSentMailListViewAdapter);

                mSentMailListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    // A new page is requested only when the last page came back full (count ==
                    // mOffset + 50, for example 50 == 0 + 50), the last row is fully on screen and
                    // no load is pending. After one delete, 49 == -1 + 50 still passes, and
                    // loadNextList then asks for offset 49.
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        //Check if list reach the end
                        if (mSentMailListView.getAdapter().getCount() == mOffset + PAGE_SIZE &&
                                mSentMailListView.getLastVisiblePosition() == mSentMailListView.getAdapter().getCount() -1 &&
                                mSentMailListView.getChildAt(mSentMailListView.getChildCount() - 1).getBottom() <= mSentMailListView.getHeight()
                                && !mLoading) {

                            mProgressBar.start();
                            mLoading = true;
                            loadNextList();
                        }
                    }
                });
            }

            @Override
            public void handleFault(BackendlessFault backendlessFault) {
                mProgressBar.stop();
                String errorMessage = backendlessFault.getMessage();
                MessageHelper.showToast(getActivity(), errorMessage);
            }
        });
    }

    //Load Next List
    private void loadNextList() {
        mProgressBar.start();
        // The offset moves ahead before the request, for example from 0 to 50; handleFault moves
        // it back.
        mOffset += PAGE_SIZE;
        BackendlessDataQuery query = BackendlessHelper.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, mWhereClause);

        Backendless.Persistence.of(Mail.class).find(query, new AsyncCallback<BackendlessCollection<Mail>>() {
            @Override
            public void handleResponse(BackendlessCollection<Mail> mailBackendlessCollection) {
                mProgressBar.stop();
                mLoading = false;
                // An empty or null page adds nothing, so the count stays below mOffset + PAGE_SIZE
                // and no further page is requested.
                if (mailBackendlessCollection != null && mailBackendlessCollection.getCurrentPage().size() > 0) {
                    // Appends to the list the adapter already holds, so no new adapter is needed.
                    mSentMailList.addAll(mailBackendlessCollection.getCurrentPage());
                    mSentMailListViewAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void handleFault(BackendlessFault backendlessFault) {
                mProgressBar.stop();
                String errorMessage = backendlessFault.getMessage();
                MessageHelper.showToast(getActivity(), errorMessage);
                // The offset goes back to the last loaded page, so the next scroll to the end
                // requests the same page again.
                mOffset = mOffset - PAGE_SIZE;
                mLoading = false;
            }
        });
    }

    /**
     * Wraps the list by reference rather than copying it, so changes made through mSentMailList
     * show up here.
     */
    private class sentMailListViewAdapter extends BaseAdapter{

        private Context mContext;
        private List<Mail> mMailList;

        public sentMailListViewAdapter(Context context, List<Mail> mailList) {
            mContext = context;
            mMailList = mailList;
        }

        @Override
        public int getCount() {
            return mMailList.size();
        }

        @Override
        public Mail getItem(int position) {
            return mMailList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and only a missing row is inflated, with no parent.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.mail_item, null);
            }

            TextView sender = (TextView) convertView.findViewById(R.id.mail_list_view_sender);
            TextView subject = (TextView) convertView.findViewById(R.id.mail_list_view_subject);
            TextView date = (TextView) convertView.findViewById(R.id.mail_list_view_date);
            ImageView deleteButton = (ImageView) convertView.findViewById(R.id.mail_list_view_delete_button);

            sender.setText("To: " + mMailList.get(position).getReceiver());
            // The stored subject is passed through StringEscapeUtils.unescapeJava, so an escape
            // sequence such as \n is shown as the character it stands for.
            subject.setText(StringEscapeUtils.unescapeJava(mMailList.get(position).getSubject()));
            // Each row formats the created time as a year-month-day date in the device's default
            // locale.
            date.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(mMailList.get(position).getCreated()));
            // The row's position is saved on the icon so that the Yes callback can read it when
            // the user confirms.
            deleteButton.setTag(R.id.position, position);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Cleared by the No button, by cancelling the dialog and by both save
                    // callbacks.
                    if (!mUpdating) {
                        mUpdating = true;
                        new MaterialDialog.Builder(getContext())
                                .title("Confirmation")
                                .content("Are you sure deleting this mail?")
                                .positiveText("Yes")
                                .negativeText("No")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        final int position = (int) v.getTag(R.id.position);
                                        mProgressBar.start();

                                        final Mail mail = mMailList.get(position);
                                        // The mail is not removed on the server; it is hidden by
                                        // saving senderDisplay false, which the where clause
                                        // filters out.
                                        mail.setSenderDisplay(false);
                                        Backendless.Persistence.save(mail, new AsyncCallback<Mail>() {
                                            @Override
                                            public void handleResponse(Mail mail) {
                                                mProgressBar.stop();
                                                mUpdating = false;
                                                // The row is removed from the shared list only after
                                                // the save succeeds, at the position read when the
                                                // user confirmed.
                                                mMailList.remove(position);
                                                // the later mails move up one on the server, so the
                                                // next page starts one earlier
                                                mOffset--;
                                                MessageHelper.showToast(getActivity(), "Mail deleted");
                                                mSentMailListViewAdapter.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void handleFault(BackendlessFault backendlessFault) {
                                                mProgressBar.stop();
                                                mUpdating = false;
                                                MessageHelper.showToast(getActivity(), "Mail failed to delete, please try again later");
                                            }
                                        });
                                        // The dialog closes at once while the save is still
                                        // running; mUpdating stays true until a save callback
                                        // clears it, so further trash taps are ignored in the
                                        // meantime.
                                        dialog.dismiss();
                                    }
                                })
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        mUpdating = false;
                                        dialog.dismiss();
                                    }
                                })
                                .cancelListener(dialog -> mUpdating = false)
                                .show();
                    }
                }
            });

            return convertView;
        }
    }

}
