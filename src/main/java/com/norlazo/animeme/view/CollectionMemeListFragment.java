/*
 * Shows a paged list of memes fetched from Backendless and lets the collector remove, share,
 * download or reuse them. By default it lists the signed-in user's own collection; the arguments
 * may pass another where clause and sort order. onCreate fixes the query, and onCreateView builds
 * the views and calls setMemeList for the first page. Scrolling to the bottom calls loadNextList,
 * a swipe calls refreshMemeList, and the fav button calls removeFromCollection. These share
 * mOffset, mPageSize and the mLoading flag, which stops a second request or a removal from
 * starting while one is pending. The inner adapter binds each row to one card layout and passes
 * taps to other screens through ObjectHolder and SingleActivity.
 */
package com.norlazo.animeme.view;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.squareup.picasso.Picasso;
import com.victor.loading.rotate.RotateLoading;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.MemeCollection;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.utilities.BackendlessHelper;
import com.norlazo.animeme.utilities.DBHelper;
import com.norlazo.animeme.utilities.MessageHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Keeps the public no-argument constructor below so the framework can recreate the fragment; its
 * arguments bundle may carry "whereClause" and "sortBy" strings.
 */
public class CollectionMemeListFragment extends Fragment {
    private AdView mAdView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mMemeRecycleView;
    private MemeRecyclerViewAdapter mMemeRecyclerViewAdapter;
    private RotateLoading mProgressbar;
    private LinearLayoutManager mLayoutManager;
    /**
     * Rows per request. loadNextList also moves mOffset forward by this amount, and the scroll
     * listener compares the row count against it.
     */
    private int mPageSize = 50;
    /**
     * First row of the most recently requested page, less one for each removal since.
     */
    private int mOffset = 0;
    /**
     * True from creation until the first query answers, and again while a page fetch, refresh or
     * save is pending. The swipe, scroll, fav and more-button handlers each check it before
     * acting.
     */
    private boolean mLoading = true;
    /**
     * Backendless where clause; onCreate sets it from the arguments or builds the default
     * collection filter.
     */
    private String mWhereClause = "";
    /**
     * Newest rows first unless the arguments give a non-empty "sortBy".
     */
    private String mSortBy = "created DESC";
    private ImageView mCollectionEmptyImageView;
    private DBHelper mDbHelper;
    /**
     * Request code sent with the storage permission request in listAlertBuilder.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 0;

    public CollectionMemeListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local database helper: removeFromCollection uses it to delete a removed row, and
        // onDestroy closes it.
        mDbHelper = new DBHelper(getActivity());
        Bundle bundle = this.getArguments();

        // Without arguments the list is the signed-in user's non-deleted collection. Each single
        // quote in the username is doubled so it stays inside the quoted literal, e.g. O'Neil
        // becomes O''Neil. This branch needs a user in ObjectHolder.
        if (bundle == null) {
            mWhereClause = "collector = '" +
                    ObjectHolder.getInstance().getUser().getProperty("username").toString().replace("'", "''") +
                    "' AND deleted = false";
        } else {
            // A missing or empty "whereClause" keeps mWhereClause as it is, and an empty "sortBy"
            // keeps "created DESC".
            if (!bundle.getString("whereClause", "").isEmpty()) {
                if (!bundle.getString("whereClause", "").equals("")) {
                    mWhereClause = bundle.getString("whereClause", "");
                }
            }
            if (!bundle.getString("sortBy", "").isEmpty()) {
                mSortBy = bundle.getString("sortBy", "");
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meme_list_fragment, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.meme_list_swipe_refresh_layout);
        // The listener is attached before the first load answers, but mLoading starts true, so an
        // early swipe cannot call refreshMemeList before an adapter exists.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swipes are ignored, and their spinner stopped, while a load, page fetch or save
                // is in flight.
                if (!CollectionMemeListFragment.this.mLoading) {
                    refreshMemeList(false);
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        // Spins until a setMemeList callback stops it.
        mProgressbar = (RotateLoading) view.findViewById(R.id.meme_list_progress_bar);
        mProgressbar.start();
        mMemeRecycleView = (RecyclerView) view.findViewById(R.id.meme_list_recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mMemeRecycleView.setLayoutManager(mLayoutManager);
        mCollectionEmptyImageView = (ImageView) view.findViewById(R.id.meme_list_empty_list_image_view);

        mAdView = (AdView) view.findViewById(R.id.meme_list_ads_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loads the banner ad independently of the meme query.
        mAdView.loadAd(adRequest);

        // setMemeList only starts an asynchronous query. If it throws while the query is built or
        // sent, every activity in the task is finished and the process ends, so no view is
        // returned.
        try {
            setMemeList();
        } catch (Exception e) {
            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }
        return view;
    }

    /**
     * Fetches the page at mOffset (0 on the first call) and installs a new adapter over the
     * result. The adapter is created only in these two callbacks, and the scroll listener only on
     * success. refreshMemeList, loadNextList and removeFromCollection all depend on that adapter.
     */
    private void setMemeList() throws Exception {

        // BackendlessHelper builds the query from the page size, offset, sort order and where
        // clause.
        BackendlessDataQuery query = BackendlessHelper.setUpQueryWithOffset(mPageSize, mOffset, mSortBy, mWhereClause);

        Backendless.Persistence.of(MemeCollection.class).find(query, new AsyncCallback<BackendlessCollection<MemeCollection>>() {
            @Override
            public void handleResponse(BackendlessCollection<MemeCollection> response) {
                mProgressbar.stop();
                mLoading = false;

                // An empty first result also gets the adapter and the paging listener, so a later
                // refresh can fill the list; it shows the empty-collection image besides.
                mMemeRecyclerViewAdapter = new MemeRecyclerViewAdapter(response.getCurrentPage(), getLifecycle());
                mMemeRecycleView.setAdapter(mMemeRecyclerViewAdapter);
                mMemeRecycleView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // Asks for the next page only when three things hold: the list has at
                        // least mOffset + mPageSize rows, it cannot scroll further down, and
                        // nothing is loading. Example: after a full first page of 50, mOffset is 0
                        // and 50 >= 50, so reaching the bottom fetches offset 50. A first page of
                        // 30 gives 30 < 50, so nothing more is fetched.
                        if (mMemeRecycleView.getAdapter().getItemCount() >= (mOffset + mPageSize) && !mMemeRecycleView.canScrollVertically(1) && !mLoading) {
                            CollectionMemeListFragment.this.loadNextList();
                        }
                    }
                });
                // Only a later refresh that returns rows hides this image again.
                if (response.getCurrentPage().size() < 1) {
                    mCollectionEmptyImageView.setVisibility(View.VISIBLE);
                    Picasso.with(getContext())
                            .load(R.drawable.collection_is_empty)
                            .into(mCollectionEmptyImageView);
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                MessageHelper.showToast(getActivity(), fault.getMessage());
                // An empty adapter lets a later refresh fill the list.
                mLoading = false;
                // No scroll listener is set here, so paging only starts after a successful load.
                mMemeRecyclerViewAdapter = new MemeRecyclerViewAdapter(new ArrayList<MemeCollection>(), getLifecycle());
                mMemeRecycleView.setAdapter(mMemeRecyclerViewAdapter);
            }
        });
    }

    /**
     * Moves mOffset forward one page before querying. With 50-row pages the second fetch asks for
     * offset 50, the third for offset 100.
     */
    private void loadNextList() {
        mProgressbar.start();
        mLoading = true;
        mOffset += mPageSize;

        BackendlessDataQuery query = BackendlessHelper.setUpQueryWithOffset(mPageSize, mOffset, mSortBy, mWhereClause);
        Backendless.Persistence.of(MemeCollection.class).find(query, new AsyncCallback<BackendlessCollection<MemeCollection>>() {
            @Override
            public void handleResponse(BackendlessCollection<MemeCollection> response) {
                mProgressbar.stop();
                if (response != null) {
                    // After an empty page the item count stays below mOffset + mPageSize, which
                    // keeps the scroll listener from asking for further pages.
                    if (response.getCurrentPage().size() > 0) {
                        // Appends to the adapter's current list in place and redraws every row.
                        mMemeRecyclerViewAdapter.addItems(response.getCurrentPage());
                    }
                }
                mLoading = false;
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                MessageHelper.showToast(getActivity(), fault.getMessage());
                // Steps back so the next scroll to the bottom asks for the same offset again.
                mOffset -= mPageSize;
                mLoading = false;
            }
        });
    }

    /**
     * Fetches the first page again (offset 0) and swaps it in as the adapter's list.
     * isFragmentInitial only decides whether the center spinner also shows; the swipe handler
     * passes false, so only the pull spinner shows. It needs the adapter created by setMemeList.
     */
    private void refreshMemeList(boolean isFragmentInitial) {
        mLoading = true;
        if (isFragmentInitial) {
            mProgressbar.start();
        }

        BackendlessDataQuery query = BackendlessHelper.setUpQueryWithOffset(mPageSize, 0, mSortBy, mWhereClause);
        Backendless.Persistence.of(MemeCollection.class).find(query, new AsyncCallback<BackendlessCollection<MemeCollection>>() {
            @Override
            public void handleResponse(BackendlessCollection<MemeCollection> response) {
                if (response != null) {
                    // A null or empty result leaves the old rows, the empty image and mOffset
                    // unchanged. Only a non-empty first page replaces them and restarts paging
                    // from offset 0.
                    if (response.getCurrentPage().size() > 0) {
                        mMemeRecyclerViewAdapter.replaceList(response.getCurrentPage());
                        mCollectionEmptyImageView.setVisibility(View.GONE);
                        mOffset = 0;
                    }
                }
                mLoading = false;
                mProgressbar.stop();
                // Both callbacks stop the pull spinner that the swipe started.
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                MessageHelper.showToast(getActivity(), fault.getMessage());
                mLoading = false;
                mProgressbar.stop();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Clears the comment flag that the comment button sets before opening CommentFragment,
            // so it is false whenever this fragment resumes. A failure here ends the app the same
            // way as in onCreateView.
            ObjectHolder.getInstance().setMemeComment(false);
        } catch (Exception e) {
            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }
    }

    @Override
    public void onDestroy() {
        // Closes the local database before the base class finishes destruction.
        mDbHelper.closeDB();
        super.onDestroy();
    }

    /**
     * Binds each fetched row to a card. getItemViewType returns the row's stored type, but
     * onCreateViewHolder inflates the same layout and MemeTwoViewHolder for every type, and bind
     * decides what each card shows.
     */
    private class MemeRecyclerViewAdapter extends RecyclerView.Adapter<MemeRecyclerViewAdapter.ViewHolder> {
        /**
         * The fragment lifecycle that each bound YouTube player view observes.
         */
        Lifecycle lifecycle;

        /**
         * The backing rows. replaceList swaps this list, addItems appends to it and removeMeme
         * shrinks it; each then calls notifyDataSetChanged.
         */
        List<MemeCollection> memeList;
        private static final int NORMAL = 0;
        private static final int CUSTOMISED_MEME = 1;
        private static final int ADS = 2;
        private static final int YOUTUBE = 3;

        MemeRecyclerViewAdapter(List<MemeCollection> memeList, Lifecycle lifecycle) {
            this.memeList = memeList;
            this.lifecycle = lifecycle;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public MemeRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            ViewHolder holder;

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meme_item_two, parent, false);
            // The item view gets a click listener of its own; the buttons inside get theirs in
            // onBindViewHolder.
            view.setOnClickListener(new CollectionMemeListFragment.MemeRecyclerViewAdapter.MyOnClickListener());
            holder = new MemeTwoViewHolder(view);

            return holder;
        }

        @Override
        public void onBindViewHolder(MemeRecyclerViewAdapter.ViewHolder viewHolder, int position) {

            MemeTwoViewHolder holder = (MemeTwoViewHolder) viewHolder;
            // Ties the holder's player view to the fragment lifecycle on every bind. Lifecycle
            // observers that are already registered are not added twice.
            lifecycle.addObserver(holder.youTubePlayerView);

            // The action row shows only when a user is signed in and that user's username equals
            // the row's collector. It gets a weight sum of 3; sukiButton is hidden just below,
            // which leaves the comment, fav and more buttons.
            if (ObjectHolder.getInstance().getUser() == null) {
                holder.buttonContainer.setVisibility(View.GONE);
            } else {
                if (!memeList.get(position).getCollector()
                        .equals(ObjectHolder.getInstance().getUser().getProperty("username").toString())) {
                    holder.buttonContainer.setVisibility(View.GONE);
                } else {
                    holder.buttonContainer.setVisibility(View.VISIBLE);
                    holder.buttonContainer.setWeightSum(3f);
                }
            }

            holder.sukiButton.setVisibility(View.GONE);

            holder.owner.setText(memeList.get(position).getOwner());

            // Tapping the owner name opens SingleActivity with a UserListFragment search for that
            // exact username, quotes doubled. The profile image below does the same.
            holder.owner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<SetupFragmentData> setupFragmentDataList = new ArrayList<SetupFragmentData>();
                    setupFragmentDataList.add(new SetupFragmentData("Search Result", "UserListFragment", "username = '" + memeList.get(position).getOwner().trim().replace("'", "''") + "'", "username"));
                    ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                    startActivity(new Intent(getActivity(), SingleActivity.class));
                }
            });

            // The literal string "null" marks an absent value in these rows. Absent URLs and
            // failed loads both show the no-profile drawable.
            if (!memeList.get(position).getProfileUrl().equals("null")) {
                Picasso.with(getContext())
                        .load(memeList.get(position).getProfileUrl())
                        .error(R.drawable.no_profile_image)
                        .fit()
                        .into(holder.profileImage);
            } else {
                Picasso.with(getContext())
                        .load(R.drawable.no_profile_image)
                        .into(holder.profileImage);
            }

            holder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                    setupFragmentDataList.add(new SetupFragmentData("Search Result", "UserListFragment", "username = '" + memeList.get(position).getOwner().trim().replace("'", "''") + "'", "username"));
                    ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                    startActivity(new Intent(getActivity(), SingleActivity.class));

                }
            });


            // Rows of type YOUTUBE show only the player. Other rows show the image view, plus a
            // play overlay when the URL ends in ".gif".
            if (memeList.get(position).getType() == YOUTUBE) {

                holder.playGif.setVisibility(View.GONE);
                holder.memeImage.setVisibility(View.GONE);
                holder.youTubePlayerView.setVisibility(View.VISIBLE);

                // Extract the video id from youtu.be or watch?v= links
                try {
                    if (memeList.get(position).getVideoUrl().contains("youtu.be") && (!memeList.get(position).getVideoUrl().contains("v="))) {
                        holder.videoId = memeList.get(position).getVideoUrl().split("/")[3].split("&")[0];
                    } else {
                        holder.videoId = memeList.get(position).getVideoUrl().split("v=")[1].split("&")[0];
                    }
                } catch (Exception e) {
                    holder.videoId = "xxxxxx";
                }

                // One listener per holder; it cues the holder's current video id.
                if (!holder.playerListened) {
                    holder.playerListened = true;
                    holder.youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
                        @Override
                        public void onReady(YouTubePlayer initializedYouTubePlayer) {
                            holder.initializedYouTubePlayer = initializedYouTubePlayer;
                            holder.initializedYouTubePlayer.cueVideo(holder.videoId, 0);
                        }
                    });
                }

                // A recycled holder whose player is already ready gets no new onReady, so the new
                // id is cued here. On a first bind the player is still null and onReady does the
                // cueing.
                if (holder.initializedYouTubePlayer != null) {
                    holder.initializedYouTubePlayer.cueVideo(holder.videoId, 0);
                }
            } else {
                if (!memeList.get(position).getMemeUrl().endsWith(".gif")) {

                    holder.playGif.setVisibility(View.GONE);
                    holder.youTubePlayerView.setVisibility(View.GONE);
                    holder.memeImage.setVisibility(View.VISIBLE);

                    Picasso.with(getContext())
                            .load(memeList.get(position).getMemeUrl())
                            .error(R.drawable.image_not_found)
                            .placeholder(R.drawable.image_placeholder)
                            .into(holder.memeImage);

                    // Tapping a still image opens ViewImageActivity with its URL and adds one to
                    // the open count in ObjectHolder.
                    holder.memeImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), ViewImageActivity.class);
                            intent.putExtra("imageUrl", memeList.get(position).getMemeUrl());
                            ObjectHolder.getInstance().setOpenCount(ObjectHolder.getInstance().getOpenCount() + 1);
                            startActivity(intent);
                        }
                    });
                } else {

                    // For GIFs the image tap does nothing. This replaces any listener left on a
                    // recycled holder from a still-image row.
                    holder.memeImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });

                    holder.playGif.setVisibility(View.VISIBLE);
                    holder.youTubePlayerView.setVisibility(View.GONE);
                    holder.memeImage.setVisibility(View.VISIBLE);

                    // Shows only the GIF's first frame as a bitmap; the play overlay loads the
                    // animation.
                    Glide.with(getContext()).asBitmap().load(memeList.get(position).getMemeUrl())
                            .apply(new RequestOptions()
                                    .fitCenter()
                                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                    .error(R.drawable.image_not_found)
                                    .placeholder(R.drawable.image_placeholder))
                            .into(holder.memeImage);

                    holder.playGif.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Loads the same URL as an animated GIF into the same view, then hides
                            // the overlay. The next bind makes the overlay visible again.
                            Glide.with(getContext()).asGif().load(memeList.get(position).getMemeUrl())
                                    .apply(new RequestOptions()
                                            .fitCenter()
                                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                            .error(R.drawable.image_not_found)
                                            .placeholder(R.drawable.image_placeholder))
                                    .into(holder.memeImage);

                            holder.playGif.setVisibility(View.GONE);
                        }
                    });
                }
            }


            // Present text is Java-unescaped before display, so a stored backslash followed by n
            // becomes a line break. The value "null" hides the field.
            if (!memeList.get(position).getDescription().equals("null")) {
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(StringEscapeUtils.unescapeJava(memeList.get(position).getDescription()));
            } else {
                holder.description.setVisibility(View.GONE);
            }

            if (!memeList.get(position).getTopText().equals("null")) {
                holder.topMeme.setVisibility(View.VISIBLE);
                holder.topMeme.setText(StringEscapeUtils.unescapeJava(memeList.get(position).getTopText()));
            } else {
                holder.topMeme.setVisibility(View.GONE);
            }

            if (!memeList.get(position).getBotText().equals("null")) {
                holder.botMeme.setVisibility(View.VISIBLE);
                holder.botMeme.setText(StringEscapeUtils.unescapeJava(memeList.get(position).getBotText()));
            } else {
                holder.botMeme.setVisibility(View.GONE);
            }

            // Each present tag is shown and tappable; a tap runs searchTag with the trimmed tag
            // text.
            if (!memeList.get(position).getTagOne().equals("null")) {
                holder.tagOne.setVisibility(View.VISIBLE);
                holder.tagOne.setText(StringEscapeUtils.unescapeJava(memeList.get(position).getTagOne()));
                holder.tagOne.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchTag(memeList.get(position).getTagOne().trim());
                    }
                });
            } else {
                holder.tagOne.setVisibility(View.GONE);
            }

            if (!memeList.get(position).getTagTwo().equals("null")) {
                holder.tagTwo.setVisibility(View.VISIBLE);
                holder.tagTwo.setText(StringEscapeUtils.unescapeJava(memeList.get(position).getTagTwo()));
                holder.tagTwo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchTag(memeList.get(position).getTagTwo().trim());
                    }
                });
            } else {
                holder.tagTwo.setVisibility(View.GONE);
            }

            if (!memeList.get(position).getTagThree().equals("null")) {
                holder.tagThree.setVisibility(View.VISIBLE);
                holder.tagThree.setText(StringEscapeUtils.unescapeJava(memeList.get(position).getTagThree()));
                holder.tagThree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchTag(memeList.get(position).getTagThree().trim());
                    }
                });
            } else {
                holder.tagThree.setVisibility(View.GONE);
            }

            // The option icon always opens the without_login_option list. listAlertBuilder treats
            // item 0 as share and item 1 as download.
            holder.optionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listAlertBuilder(R.array.without_login_option, memeList.get(position));
                }
            });

            // Stores the meme id and sets the comment flag in ObjectHolder, then opens
            // CommentFragment. onResume clears the flag when this fragment shows again.
            holder.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ObjectHolder.getInstance().setPostCommentId(memeList.get(position).getMemeObjectId());
                    ObjectHolder.getInstance().setMemeComment(true);
                    List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                    setupFragmentDataList.add(new SetupFragmentData("Comment", "CommentFragment", "", ""));
                    ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                    startActivity(new Intent(getContext(), SingleActivity.class));
                }
            });

            // The collection icon always shows the fav drawable here.
            Picasso.with(getContext())
                    .load(R.drawable.meme_fav_icon)
                    .into(holder.collectionImage);

            // A fav tap removes the row from the collection, unless a load or save is pending.
            holder.favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!CollectionMemeListFragment.this.mLoading) {
                        removeFromCollection(memeList.get(position));
                    }
                }
            });

            // For signed-in users, item 0 stores the meme as a template and opens
            // CreateMemeFragment; YouTube rows pass their video URL and others their image URL.
            // Any other item opens a MemeListFragment, newest first, with a where clause that
            // BackendlessHelper builds from the three tags, the other tag and the meme id.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!CollectionMemeListFragment.this.mLoading) {
                        new MaterialDialog.Builder(getContext())
                                .items(R.array.template_button_option)
                                .negativeText("Cancel")
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                        if (which == 0) {
                                            if (ObjectHolder.getInstance().getUser() != null) {
                                                if (memeList.get(position).getType() == YOUTUBE){
                                                    ObjectHolder.getInstance().setTemplateUrl(memeList.get(position).getVideoUrl());
                                                } else {
                                                    ObjectHolder.getInstance().setTemplateUrl(memeList.get(position).getMemeUrl());
                                                }
                                                List<SetupFragmentData> objectList = new ArrayList<SetupFragmentData>();
                                                objectList.add(new SetupFragmentData("Create/Upload", "CreateMemeFragment", "", ""));
                                                ObjectHolder.getInstance().setSetupFragmentDataList(objectList);
                                                startActivity(new Intent(getContext(), SingleActivity.class));
                                            } else {
                                                MessageHelper.showToast(getContext(), "Please login first to perform this action");
                                            }
                                        } else {
                                            String whereClause = BackendlessHelper.getSimilarCollectionMemeWhereClause(
                                                    memeList.get(position).getTagOne(), memeList.get(position).getTagTwo(),
                                                    memeList.get(position).getTagThree(), memeList.get(position).getOtherTag(),
                                                    memeList.get(position).getMemeObjectId());

                                            List<SetupFragmentData> setupFragmentDataList = new ArrayList<SetupFragmentData>();
                                            setupFragmentDataList.add(new SetupFragmentData("Animeme", "MemeListFragment", whereClause, "created DESC"));
                                            ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                                            startActivity(new Intent(getActivity(), SingleActivity.class));
                                        }
                                    }
                                })
                                .show();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return memeList.size();
        }


        /**
         * Uses the refreshed page as the new backing list rather than copying into the old one.
         */
        private void replaceList(List<MemeCollection> newList) {

            memeList = newList;

            notifyDataSetChanged();
        }

        /**
         * Later pages are added to the end in the order the server returned them.
         */
        private void addItems(List<MemeCollection> newList) {
            memeList.addAll(newList);
            notifyDataSetChanged();
        }

        /**
         * List.remove(Object) drops the first element equal to the given row, here the row bound
         * to the tapped card.
         */
        private void removeMeme(MemeCollection meme) {
            memeList.remove(meme);
            notifyDataSetChanged();
        }

        class MemeTwoViewHolder extends ViewHolder {
            CardView cv;
            TextView owner;
            ImageView memeImage;
            CircleImageView profileImage;
            ImageView optionIcon;
            ImageView playGif;
            TextView description;
            TextView topMeme;
            TextView botMeme;
            TextView tagOne;
            TextView tagTwo;
            TextView tagThree;
            TextView suki;
            ImageView sukiImage;
            ImageView collectionImage;
            LinearLayout buttonContainer;
            LinearLayout sukiButton;
            LinearLayout commentButton;
            LinearLayout favButton;
            LinearLayout moreButton;

            /**
             * The player view, and the player it hands over once ready, stay with the holder
             * across rebinds.
             */
            YouTubePlayerView youTubePlayerView;
            YouTubePlayer initializedYouTubePlayer;
            /**
             * Set once the player listener is added, so a rebind adds no other.
             */
            boolean playerListened;

            /**
             * Placeholder id until a YOUTUBE bind sets a real one. onReady cues whatever id the
             * holder has at that moment.
             */
            String videoId = "xxx";


            MemeTwoViewHolder(View itemView) {
                super(itemView);
                cv = (CardView) itemView.findViewById(R.id.meme_item_two_card_view);
                owner = (TextView) itemView.findViewById(R.id.meme_item_two_owner_text_view);
                memeImage = (ImageView) itemView.findViewById(R.id.meme_item_two_image_view);
                youTubePlayerView = (YouTubePlayerView) itemView.findViewById(R.id.meme_item_two_youtube_player_view);
                profileImage = (CircleImageView) itemView.findViewById(R.id.meme_item_two_profile_image_view);
                optionIcon = (ImageView) itemView.findViewById(R.id.meme_item_two_option_image_view);
                playGif = (ImageView) itemView.findViewById(R.id.meme_item_two_gif_image);
                description = (TextView) itemView.findViewById(R.id.meme_item_two_description_text_view);
                topMeme = (TextView) itemView.findViewById(R.id.meme_item_two_top_meme_text_view);
                botMeme = (TextView) itemView.findViewById(R.id.meme_item_two_bot_meme_text_view);
                tagOne = (TextView) itemView.findViewById(R.id.meme_item_two_tag_one_text_view);
                tagTwo = (TextView) itemView.findViewById(R.id.meme_item_two_tag_two_text_view);
                tagThree = (TextView) itemView.findViewById(R.id.meme_item_two_tag_three_text_view);
                suki = (TextView) itemView.findViewById(R.id.meme_item_two_suki_text_view);
                sukiImage = (ImageView) itemView.findViewById(R.id.meme_item_two_suki_image_view);
                collectionImage = (ImageView) itemView.findViewById(R.id.meme_item_two_collection_image_view);
                buttonContainer = (LinearLayout) itemView.findViewById(R.id.meme_item_two_button_container);
                sukiButton = (LinearLayout) itemView.findViewById(R.id.meme_item_two_suki_button_container);
                commentButton = (LinearLayout) itemView.findViewById(R.id.meme_item_two_comment_button_container);
                favButton = (LinearLayout) itemView.findViewById(R.id.meme_item_two_fav_button_container);
                moreButton = (LinearLayout) itemView.findViewById(R.id.meme_item_two_more_button_container);

                // Stays null until the onReady listener added in onBindViewHolder stores the ready
                // player.
                initializedYouTubePlayer = null;
            }
        }

        /**
         * Common base type that onCreateViewHolder returns and onBindViewHolder casts to
         * MemeTwoViewHolder.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            ViewHolder(View itemView) {
                super(itemView);

            }
        }

        class AdViewOnClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {

                mMemeRecycleView.getChildPosition(v);
            }
        }

        class MyOnClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {

                mMemeRecycleView.getChildPosition(v);
            }
        }

        /**
         * Returns the row's stored type. Since every type uses the same holder, this only makes
         * RecyclerView pool and recycle holders separately per type.
         */
        @Override
        public int getItemViewType(int position) {
            return memeList.get(position).getType();
        }
    }

    /**
     * Removal is a soft delete: the row is marked deleted and saved. Only after the server
     * confirms is the local copy deleted by meme object id and the row dropped from the list.
     * mLoading stays true meanwhile, so no second removal or page fetch starts.
     */
    private void removeFromCollection(MemeCollection memeCollection) {
        mLoading = true;
        mProgressbar.start();
        memeCollection.setDeleted(true);

        Backendless.Persistence.save(memeCollection, new AsyncCallback<MemeCollection>() {
            @Override
            public void handleResponse(MemeCollection response) {
                mProgressbar.stop();
                mLoading = false;
                // The local collection table is keyed by meme object id, not by the collection
                // row.
                mDbHelper.deleteRowById(mDbHelper.getCollectionTableName(), memeCollection.getMemeObjectId());
                mMemeRecyclerViewAdapter.removeMeme(memeCollection);
                // The rows after it move up one on the server, and so does the paging offset.
                mOffset--;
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
     * Opens a MemeListFragment, newest first, listing displayed, non-deleted memes whose tagOne,
     * tagTwo, tagThree or otherTag contains the search text anywhere. Example: searching "naruto"
     * also matches a tag of "naruto shippuden".
     */
    private void searchTag(String search) {

        // Double single quotes so the tag can't break out of the string literal
        String escapedSearch = search.replace("'", "''");

        String whereClause = "(tagOne LIKE '%" + escapedSearch + "%' " +
                "OR tagTwo LIKE '%" + escapedSearch + "%' " +
                "OR tagThree LIKE '%" + escapedSearch + "%' " +
                "OR otherTag LIKE '%" + escapedSearch + "%') " +
                "AND display = true " +
                "AND deleted = false";

        List<SetupFragmentData> setupFragmentDataList = new ArrayList<SetupFragmentData>();
        setupFragmentDataList.add(new SetupFragmentData("Search Result", "MemeListFragment", whereClause, "created DESC"));
        ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
        startActivity(new Intent(getActivity(), SingleActivity.class));
    }

    /**
     * Asks for storage write permission if it is missing, then shows the share/download dialog
     * straight away. The dialog does not wait for the user's answer to the permission request.
     */
    private void listAlertBuilder(int itemsArrayRes, MemeCollection meme) {

        List<String> listPermissionsNeeded = new ArrayList<>();

        int writePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(getActivity(), listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), CollectionMemeListFragment.REQUEST_ID_MULTIPLE_PERMISSIONS);
        }

        new MaterialDialog.Builder(getContext())
                .items(itemsArrayRes)
                .negativeText("Cancel")
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        if (which == 0) {

                            // The share sends only a plain-text link with the app name as subject,
                            // not the image itself.
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                            // Videos share their video link, everything else its image link.
                            if (meme.getType() != MemeRecyclerViewAdapter.YOUTUBE) {
                                shareIntent.putExtra(Intent.EXTRA_TEXT, meme.getMemeUrl());
                            } else {
                                shareIntent.putExtra(Intent.EXTRA_TEXT, meme.getVideoUrl());
                            }
                            startActivity(Intent.createChooser(shareIntent, "Share"));

                        } else if (which == 1) {

                            // Videos have no download. Images are saved to a folder named after
                            // the app under Pictures.
                            if (meme.getType() != MemeRecyclerViewAdapter.YOUTUBE) {
                                // Creates an app-named folder at the root of external storage if
                                // it is missing.
                                final File file = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));
                                if (!file.exists()) {
                                    file.mkdirs();
                                }

                                // The image is downloaded by the system DownloadManager, which
                                // keeps working after this dialog closes.
                                DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                                Uri downloadUri = Uri.parse(meme.getMemeUrl());
                                DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                                // Without the storage permission the destination or the enqueue can fail; a toast says so.
                                try {
                                    // Downloads over Wi-Fi or mobile data but not while roaming.
                                    // The file gets a random UUID name with the text after the
                                    // URL's last dot as its extension: ".../cat.jpg" is saved as
                                    // Pictures/<app name>/<uuid>.jpg.
                                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                                            .setAllowedOverRoaming(false)
                                            .setTitle("Downloading Image")
                                            .setDescription("Please wait")
                                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, getString(R.string.app_name) + "/" + UUID.randomUUID().toString() + "." + meme.getMemeUrl().split("\\.")[meme.getMemeUrl().split("\\.").length - 1]);
                                    dm.enqueue(request);
                                    // This toast only confirms the request was queued, not that
                                    // the download finished.
                                    MessageHelper.showToast(getContext(), "Downloading.....");
                                } catch (SecurityException | IllegalStateException e) {
                                    MessageHelper.showToast(getContext(), e.getMessage());
                                }

                            } else {
                                MessageHelper.showToast(getContext(), "Sorry, download is not available for video at the moment");
                            }

                        }
                    }
                })
                .show();
    }


}
