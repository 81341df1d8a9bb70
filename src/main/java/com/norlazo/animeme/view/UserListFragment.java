/*
 * Shows a scrolling list of users read from Backendless, 25 per page, sorted by username and
 * filtered by an optional where clause taken from the fragment arguments. onCreateView resets the
 * offset and runs the first query. That query's reply builds the adapter and adds a scroll
 * listener. The listener calls loadNextList when the list is at its bottom, which appends further
 * pages. mOffset and mLoading are shared by both queries and the listener, and they keep only one
 * page request in flight at a time. Tapping a row puts that user in ObjectHolder and opens
 * SingleActivity.
 */
package com.norlazo.animeme.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.squareup.picasso.Picasso;
import com.victor.loading.rotate.RotateLoading;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.utilities.BackendlessHelper;
import com.norlazo.animeme.utilities.MessageHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class UserListFragment extends Fragment{

    /**
     * Data and constant needed by the fragment
     */
    private RecyclerView mUserListRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private UserListRecyclerViewAdapter mUserListRecyclerViewAdapter;
    private RotateLoading mProgressbar;
    /**
     * Sort column passed with every query, so each page comes back in username order and appended
     * pages continue that order.
     */
    private String mSortBy = "username";
    /**
     * Never null after onCreate: missing arguments or a missing "whereClause" key both leave an
     * empty string.
     */
    private String mWhereClause;
    /**
     * Index of the first row of the most recently requested page: 0, 25, 50 and so on.
     */
    private int mOffset = 0;
    /**
     * Set while a next-page query is running so that more scroll events do not ask for the same
     * page twice.
     */
    private boolean mLoading = false;
    private static final int PAGE_SIZE = 25;


    /**
     * Overrides
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        StringBuilder builder = new StringBuilder();
        if (args != null) {
            builder.append(args.getString("whereClause", ""));
        }
        mWhereClause = builder.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.user_list_fragment, container, false);
        mProgressbar = rootView.findViewById(R.id.user_list_progress_bar);
        mProgressbar.start();
        mUserListRecyclerView = rootView.findViewById(R.id.user_list_recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mUserListRecyclerView.setLayoutManager(mLayoutManager);
        // A view made again (e.g. back from the back stack) loads from the first page again
        mOffset = 0;
        // Runs only once the recycler view and progress bar exist, because the reply handler uses
        // both.
        SetUpUserList();
        return rootView;
    }

    /**
     * Set up user list that loads first time.
     */
    private void SetUpUserList() {
        BackendlessDataQuery dataQuery = BackendlessHelper.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, mWhereClause);

        Backendless.Persistence.of(BackendlessUser.class).find(dataQuery, new AsyncCallback<BackendlessCollection<BackendlessUser>>() {
            @Override
            public void handleResponse(BackendlessCollection<BackendlessUser> response) {
                // A reply replaces any earlier adapter with one that holds just the first page.
                mProgressbar.stop();
                mLoading = false;
                mUserListRecyclerViewAdapter = new UserListRecyclerViewAdapter(response.getCurrentPage());
                mUserListRecyclerView.setAdapter(mUserListRecyclerViewAdapter);
                mUserListRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // The count check fires only after the last page came back full. With a
                        // full first page, offset 0 and 25 rows gives 25 >= 25, so it loads. If
                        // the next page has 10 rows, the count is 35 against 50, so it stops. A
                        // first page under 25 rows never pages. canScrollVertically(1) being false
                        // means the last row is visible.
                        if (mUserListRecyclerView.getAdapter().getItemCount() >= mOffset + PAGE_SIZE && !mUserListRecyclerView.canScrollVertically(1) && mLoading == false) {
                            loadNextList();
                        }
                    }
                });
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                mLoading = false;
                MessageHelper.showToast(getContext(), fault.getMessage());
            }
        });
    }


    /**
     * Loading the next user list
     */
    private void loadNextList() {
        mProgressbar.start();
        // Set before the query starts, so the scroll listener stays blocked until a reply or fault
        // clears it.
        mLoading = true;
        //Increase offset
        mOffset += PAGE_SIZE;

        BackendlessDataQuery dataQuery = BackendlessHelper.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, mWhereClause);

        Backendless.Persistence.of(BackendlessUser.class).find(dataQuery, new AsyncCallback<BackendlessCollection<BackendlessUser>>() {
            @Override
            public void handleResponse(BackendlessCollection<BackendlessUser> response) {
                mProgressbar.stop();
                mLoading = false;
                // A null or empty page adds nothing, so the count stays below mOffset + PAGE_SIZE
                // and no further page is requested after the end of the results.
                if (response != null && response.getCurrentPage().size() > 0) {
                    mUserListRecyclerViewAdapter.addItems(response.getCurrentPage());
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                MessageHelper.showToast(getActivity(), fault.getMessage());
                // Rolls the offset back so the next scroll to the bottom asks for the same page
                // again rather than skipping it.
                mOffset -= PAGE_SIZE;
                mLoading = false;
            }
        });

    }


    /**
     * UserListRecyclerViewAdapter
     */
    private class UserListRecyclerViewAdapter extends RecyclerView.Adapter<UserListRecyclerViewAdapter.UserListViewHolder> {
        List<BackendlessUser> userList;

        UserListRecyclerViewAdapter(List<BackendlessUser> list) {
            userList = list;
        }

        /**
         * Add items on scroll.
         */
        private void addItems(List<BackendlessUser> list) {
            // Appends to the list the adapter was built with, then redraws every row; paging only
            // ever adds rows at the end.
            userList.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public UserListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item, parent, false);
            // One listener per created row view; the row's position is looked up only at click
            // time, so recycled views still resolve to the right user.
            v.setOnClickListener(new MyOnClickListener());
            UserListViewHolder vh = new UserListViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(UserListViewHolder holder, int position) {
            holder.username.setText(userList.get(position).getProperty("username").toString());
            // A profileUrl that is unset or whose text is "null" gets the placeholder image.
            if (!String.valueOf(userList.get(position).getProperty("profileUrl")).equals("null")) {
                // fit() scales the download to the size of the circular image view.
                Picasso.with(getContext()).load(userList.get(position).getProperty("profileUrl").toString()).fit().into(holder.userProfile);
            } else {
                Picasso.with(getContext()).load(R.drawable.no_profile_image).into(holder.userProfile);
            }
        }

        @Override
        public int getItemCount() {
            return userList.size();
        }

        public class UserListViewHolder extends RecyclerView.ViewHolder {
            CardView cv;
            TextView username;
            CircleImageView userProfile;

            UserListViewHolder(View itemView) {
                super(itemView);
                cv = (CardView) itemView.findViewById(R.id.user_list_card_view);
                username = (TextView) itemView.findViewById(R.id.user_list_view_username);
                userProfile = (CircleImageView) itemView.findViewById(R.id.user_list_view_profile_image);
            }
        }

        class MyOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                // Maps the tapped row view back to its adapter position, which indexes userList
                // directly.
                int itemPosition = mUserListRecyclerView.getChildPosition(view);
                // The user and the one-entry setup list go into the shared holder before
                // startActivity, so both are in place when SingleActivity starts.
                ObjectHolder.getInstance().setSearchUser(userList.get(itemPosition));
                List<SetupFragmentData> list = new ArrayList<>();

                SetupFragmentData fragmentData = new SetupFragmentData("Profile",
                        "DisplayUserFragment", "", "");
                list.add(fragmentData);

                ObjectHolder.getInstance().setSetupFragmentDataList(list);
                startActivity(new Intent(getActivity(), SingleActivity.class));

            }
        }
    }
}
