/*
 * Shows a paged, pull-to-refresh list of forum threads fetched from the Backendless Thread table.
 * onCreate builds the where clause once from an optional argument, a fixed filter and the local
 * block list. initUi then sets up the views, and setUpForum fetches the first page sorted by
 * updateThreadTime descending. Reaching the bottom of a full page calls loadNextList, which
 * advances mOffset and appends. A swipe calls refreshForumList, which reloads from offset 0.
 * mLoading keeps these two loads from overlapping, and tapping a row stores the thread in
 * ObjectHolder before DisplayThreadActivity opens.
 */
package com.norlazo.animeme.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.github.clans.fab.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.victor.loading.rotate.RotateLoading;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Friend;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.model.Thread;
import com.norlazo.animeme.utilities.BackendlessHelper;
import com.norlazo.animeme.utilities.DBHelper;
import com.norlazo.animeme.utilities.MessageHelper;

import java.util.List;

public class ForumListFragment extends Fragment {

    /**
     * Rows per query, the step mOffset moves by, and the count that marks a page as full.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Always appended, so every query leaves out rows where either flag is true.
     */
    private static final String WHERE_CLAUSE = "banned = False AND aniconnexOnly = False";
    /**
     * Built once in onCreate and reused unchanged by every query.
     */
    private String mWhereClause;
    /**
     * Row offset of the last page asked for: it moves up by PAGE_SIZE per next page, falls back on
     * failure and returns to 0 on refresh. For example, after two next-page loads it is 100.
     */
    private int mOffset = 0;
    private String mSortBy = "updateThreadTime DESC";
    private RotateLoading mProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FloatingActionButton mActionButton;
    /**
     * onBindViewHolder reads this field while getItemCount reads the adapter's own list, so the
     * two must stay the same list. Every replaceList call here passes mThreadList. Each fragment
     * has its own, so a search result list beside the forum list does not share it.
     */
    private List<Thread> mThreadList;
    private ForumRecyclerViewAdapter mForumRecyclerViewAdapter;
    private RecyclerView mRecyclerListView;
    private LinearLayoutManager mLayoutManager;
    /**
     * True while a next-page or refresh query runs; paging, swipe refresh and the create button
     * all check it.
     */
    private boolean mLoading = false;
    /**
     * Opened in onCreate and closed in onDestroy.
     */
    private DBHelper mDbHelper;

    public ForumListFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDbHelper = new DBHelper(getActivity());
        List<Friend> blackList = mDbHelper.getAllBlackList();
        StringBuilder whereClause = new StringBuilder();

        Bundle arguments = getArguments();
        if(arguments != null) {
            // A non-empty whereClause argument comes first and is joined with AND. For example,
            // "category = 2" yields "category = 2 AND banned = False AND aniconnexOnly = False".
            if(!arguments.getString("whereClause", "").isEmpty()) {
                whereClause.append(arguments.getString("whereClause", ""));
                whereClause.append(" AND ");
            }
        }

        whereClause.append(WHERE_CLAUSE);
        mWhereClause = whereClause.toString();

        for(Friend friend : blackList) {
            String username = friend.getUsername();
            if(username.contains("'")) {
                // escape every quote for the where clause
                username = username.replace("'", "''");
            }
            // Each blocked user adds one more term. With one blocked name a'b the clause ends in
            // AND creator != 'a''b'.
            mWhereClause = mWhereClause + " AND creator != '" + username + "'";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_fragment, container, false);

        initUi(view);

        return view;
    }

    private void initUi(View view) {
        mProgressBar = (RotateLoading)view.findViewById(R.id.forum_progress_bar);
        // The spinner starts before the first fetch; the setUpForum callbacks stop it.
        mProgressBar.start();
        mRecyclerListView = (RecyclerView) view.findViewById(R.id.forum_recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerListView.setLayoutManager(mLayoutManager);

        // The create button is shown only to a logged-in user and not when the setup title is
        // "Search Result". Otherwise mActionButton stays null, which is why the scroll listener
        // repeats these same checks before touching it.
        if(ObjectHolder.getInstance().getUser() != null) {
            SetupFragmentData data = ObjectHolder.getInstance().getSetupFragmentDataList().get(0);
            if (!data.getTitle().equals("Search Result")) {
                mActionButton = (FloatingActionButton) view.findViewById(R.id.forum_action_button);
                mActionButton.setVisibility(View.VISIBLE);
                mActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!mLoading)
                            startActivity(new Intent(getContext(), CreateThreadActivity.class));
                    }
                });
            }
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.forum_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe is ignored while another load runs. It passes false, so the bar spinner
                // is not started; only the swipe layout's own indicator shows.
                if (!mLoading) {
                    refreshForumList(false);
                }
            }
        });

        setUpForum();
    }

    private void setUpForum() {
        // mOffset is still 0 on every call here, because paging needs the adapter that this call's
        // response creates.
        BackendlessDataQuery query = BackendlessHelper.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, mWhereClause);

        Backendless.Persistence.of(Thread.class).find(query, new AsyncCallback<BackendlessCollection<Thread>>() {
            @Override
            public void handleResponse(BackendlessCollection<Thread> response) {
                mProgressBar.stop();
                // The response's page list becomes mThreadList itself and is handed to the
                // adapter, so later appends change the one list in place.
                mThreadList = response.getCurrentPage();
                // An empty result still gets an adapter, so refresh and onResume work afterwards.
                if (mThreadList.size() == 0) {
                    MessageHelper.showNormalDialog(getActivity(), "Un Oh", "Sorry, no results found");
                }
                mForumRecyclerViewAdapter = new ForumRecyclerViewAdapter(mThreadList);
                mRecyclerListView.setAdapter(mForumRecyclerViewAdapter);
                mRecyclerListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // limit the query with the page-size and move to the next page in the onScrollListener
                        if (mRecyclerListView.getAdapter().getItemCount() >= mOffset + PAGE_SIZE) {
                            if (!mRecyclerListView.canScrollVertically(1) && !mLoading) {
                                mProgressBar.start();
                                // mLoading is set before the query so further scroll events at the
                                // same bottom position do not start another load.
                                mLoading = true;
                                loadNextList();
                            }
                        }

                        if(ObjectHolder.getInstance().getUser() != null) {
                            final SetupFragmentData data = ObjectHolder.getInstance().getSetupFragmentDataList().get(0);
                            if (!data.getTitle().equals("Search Result")) {
                                // Scrolling down (dy > 0) hides the button; scrolling up or not
                                // moving shows it.
                                if (dy > 0)
                                    mActionButton.setVisibility(View.GONE);
                                else
                                    mActionButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressBar.stop();
                // A fault with a null message shows nothing. The adapter stays null, so a later
                // swipe retries the first load through refreshForumList.
                String errorMsg = fault.getMessage();
                if (errorMsg != null)
                    MessageHelper.showToast(getActivity(), errorMsg);
            }
        });
    }

    private void loadNextList() {
        // The offset moves before the query. From 0 it becomes 50 and asks for rows 50 to 99.
        mOffset += PAGE_SIZE;
        BackendlessDataQuery query = BackendlessHelper.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, mWhereClause);

        Backendless.Persistence.of(Thread.class).find(query, new AsyncCallback<BackendlessCollection<Thread>>() {
            @Override
            public void handleResponse(BackendlessCollection<Thread> response) {
                mProgressBar.stop();
                mLoading = false;
                // An empty page leaves the list as it is while the offset stays advanced. With
                // offset 50 and 50 items, 50 < 100, so the scroll check stops paging.
                if (response != null && response.getCurrentPage().size() > 0) {
                    // Appends to the list the adapter already holds; replaceList then redraws.
                    mThreadList.addAll(response.getCurrentPage());
                    mForumRecyclerViewAdapter.replaceList(mThreadList);
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressBar.stop();
                MessageHelper.showToast(getActivity(), fault.getMessage());
                // On failure the offset is rolled back, so the same page is asked for again the
                // next time the bottom is reached.
                mOffset = mOffset - PAGE_SIZE;
                mLoading = false;
            }
        });
    }

    private void refreshForumList(boolean showProgress) {
        // The first load failed, so there is no list yet: load it as the first load does
        if (mForumRecyclerViewAdapter == null) {
            mSwipeRefreshLayout.setRefreshing(false);
            mProgressBar.start();
            setUpForum();
            return;
        }
        // Set before the query, so paging is blocked while the refresh runs.
        mLoading = true;
        if(showProgress)
            mProgressBar.start();
        // Offset 0 each time: a refresh brings back only the first page.
        BackendlessDataQuery query = BackendlessHelper.setUpQueryWithOffset(PAGE_SIZE, 0, mSortBy, mWhereClause);

        Backendless.Persistence.of(Thread.class).find(query, new AsyncCallback<BackendlessCollection<Thread>>() {
            @Override
            public void handleResponse(BackendlessCollection<Thread> response) {
                if (response != null) {
                    // On success the new page replaces the list, the offset returns to 0 so paging
                    // restarts from page one, and the view jumps to the top.
                    mThreadList = response.getCurrentPage();
                    mForumRecyclerViewAdapter.replaceList(mThreadList);
                    mLoading = false;
                    mProgressBar.stop();
                    mOffset = 0;
                    mSwipeRefreshLayout.setRefreshing(false);
                    mLayoutManager.scrollToPositionWithOffset(0, 0);
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                // On failure the old list and offset are kept; only the indicators and flag are
                // reset.
                MessageHelper.showToast(getActivity(), fault.getMessage());
                mLoading = false;
                mProgressBar.stop();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onDestroy() {
        mDbHelper.closeDB();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a thread is created elsewhere, the flag is cleared, the new thread (handed over
        // as ObjectHolder's thread) heads the list and the adapter is rebuilt from it. This needs
        // the first load to have finished, since the adapter is null until then.
        if(mForumRecyclerViewAdapter != null && ObjectHolder.getInstance().isCreatedThread()) {
            ObjectHolder.getInstance().setCreatedThread(false);
            // The thread is inserted into mThreadList itself, so a later next-page append keeps
            // it; mOffset is not changed.
            mThreadList.add(0, ObjectHolder.getInstance().getThread());
            mForumRecyclerViewAdapter = new ForumRecyclerViewAdapter(mThreadList);
            mRecyclerListView.setAdapter(mForumRecyclerViewAdapter);
        }
    }

    /**
     * Binds thread rows to cards. It keeps its own list reference for counting and for click
     * lookup, while binding reads the fragment's mThreadList.
     */
    private class ForumRecyclerViewAdapter extends RecyclerView.Adapter<ForumRecyclerViewAdapter.ForumViewHolder> {
        List<Thread> threadList;

        ForumRecyclerViewAdapter(List<Thread> threadList) {
            this.threadList = threadList;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public ForumViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.forum_item, viewGroup, false);
            // One listener is set per created view; the row is found at click time because views
            // are recycled across positions.
            v.setOnClickListener(new MyOnClickListener());

            ForumViewHolder pvh = new ForumViewHolder(v);
            return pvh;
        }

        @Override
        public void onBindViewHolder(ForumViewHolder forumViewHolder, int i) {
            forumViewHolder.title.setText(mThreadList.get(i).getTitle());
            forumViewHolder.lastPostBy.setText(mThreadList.get(i).getLastPostBy());
            forumViewHolder.creator.setText(mThreadList.get(i).getCreator());

            // Category codes map 0 anime, 1 game, 2 general, 3 manga, 4 music, 6 chat and 7 issue.
            // Any other value, 5 included, gets thread_other.
            switch (mThreadList.get(i).getCategory()) {
                case 0:
                    forumViewHolder.category.setBackgroundResource(R.drawable.thread_anime);
                    break;
                case 1:
                    forumViewHolder.category.setBackgroundResource(R.drawable.thread_game);
                    break;
                case 2:
                    forumViewHolder.category.setBackgroundResource(R.drawable.thread_general);
                    break;
                case 3:
                    forumViewHolder.category.setBackgroundResource(R.drawable.thread_manga);
                    break;
                case 4:
                    forumViewHolder.category.setBackgroundResource(R.drawable.thread_music);
                    break;
                case 6:
                    forumViewHolder.category.setBackgroundResource(R.drawable.thread_chat);
                    break;
                case 7:
                    forumViewHolder.category.setBackgroundResource(R.drawable.thread_issue);
                    break;
                default:
                    forumViewHolder.category.setBackgroundResource(R.drawable.thread_other);
                    break;
            }

            // A url equal to the text "null" is treated as no image and loads the default
            // drawable; getUrl() must not return a null reference.
            if(!mThreadList.get(i).getUrl().equals("null")) {
                Picasso.with(getContext())
                        .load(mThreadList.get(i).getUrl())
                        .fit()
                        .into(forumViewHolder.profileImage);
            } else {
                Picasso.with(getContext())
                        .load(R.drawable.no_profile_image)
                        .into(forumViewHolder.profileImage);
            }
        }

        @Override
        public int getItemCount() {
            return threadList.size();
        }

        public void addItems(List<Thread> newThreadList) {
            threadList.addAll(newThreadList);
            notifyDataSetChanged();
        }

        /**
         * Swaps the reference and redraws every row.
         */
        public void replaceList(List<Thread> newList) {
            this.threadList = newList;
            notifyDataSetChanged();
        }

        public class ForumViewHolder extends RecyclerView.ViewHolder {
            CardView cv;
            TextView creator;
            TextView title;
            TextView lastPostBy;
            ImageView category;
            ImageView profileImage;

            ForumViewHolder(View itemView) {
                super(itemView);
                cv = (CardView)itemView.findViewById(R.id.comment_card_view);
                creator = (TextView)itemView.findViewById(R.id.forum_list_view_creator);
                title = (TextView)itemView.findViewById(R.id.forum_list_view_title);
                lastPostBy = (TextView)itemView.findViewById(R.id.forum_list_view_last_post_by);
                category = (ImageView)itemView.findViewById(R.id.forum_list_view_category);
                profileImage = (ImageView)itemView.findViewById(R.id.forum_list_view_profile_image);
            }
        }

        class MyOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                // The tapped view's position indexes the adapter's threadList. Both the id and the
                // thread are stored in ObjectHolder before DisplayThreadActivity starts.
                int itemPosition = mRecyclerListView.getChildPosition(view);
                ObjectHolder.getInstance().setPostCommentId(threadList.get(itemPosition).getObjectId());
                ObjectHolder.getInstance().setThread(threadList.get(itemPosition));
                startActivity(new Intent(getActivity(), DisplayThreadActivity.class));
            }
        }
    }
}
