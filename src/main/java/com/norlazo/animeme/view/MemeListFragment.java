/*
 * Shows a scrolling, paged feed of memes read from Backendless, with actions on each item for
 * liking, starring, sharing, downloading, reporting, blocking and deleting. onCreate builds the
 * where clause from the signed-in user, the fragment arguments and the local blacklist, and it
 * reads the sort order from the arguments. onCreateView wires the views and runs the first query.
 * After that, scrolling to the bottom loads more pages, and a swipe or a flag in ObjectHolder
 * replaces the list. The shared mLoading flag is set while a request here is pending and gates
 * swipe refresh, paging and several item buttons, so each callback clears it on success and on
 * fault. To reach another screen, the code stores a one-entry SetupFragmentData list (sometimes
 * with a meme or URL) in the ObjectHolder singleton and then starts SingleActivity.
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
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.squareup.picasso.Picasso;
import com.victor.loading.rotate.RotateLoading;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Friend;
import com.norlazo.animeme.model.Meme;
import com.norlazo.animeme.model.MemeCollection;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.utilities.BackendlessHelper;
import com.norlazo.animeme.utilities.DBHelper;
import com.norlazo.animeme.utilities.DateHelper;
import com.norlazo.animeme.utilities.MessageHelper;
import com.norlazo.animeme.utilities.UrlOpener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;

public class MemeListFragment extends Fragment {

    /**
     * Request code passed with the storage permission request that listAlertBuilder makes before
     * it shows the item options.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 0;

    /**
     * Number of memes asked for per query. It is also subtracted from the total meme count when a
     * random offset is drawn, so a random page of 30 never starts inside the last 30 rows: with a
     * total of 100 the offset falls between 0 and 69.
     */
    private int mPageSize = 30;
    /**
     * Row offset of the last page requested in sequential mode. loadNextList advances it by
     * mPageSize, a failed page rolls it back, and a successful refresh resets it to 0. The scroll
     * listener compares the item count with mOffset + mPageSize to decide whether another page can
     * exist.
     */
    private int mOffset = 0;

    /**
     * True while a request started here is pending. It starts true, so neither swipe refresh nor
     * the scroll listener can fire before the first query returns. The like, star and delete
     * actions also check it, so those requests do not overlap.
     */
    boolean mLoading = true;

    /**
     * Turned off only when the arguments pass isLoadAds as false; the banner is then hidden
     * instead of loaded.
     */
    private boolean mDisplayAds = true;
    /**
     * Set by isRandomPage. Each query then uses a random offset and shuffles its page, and paging
     * replaces the list instead of appending to it.
     */
    private boolean mRandomMeme = false;
    /**
     * Where clause used by every list query in this class. It is built in onCreate and grows by
     * one owner exclusion each time a user is blocked from the options menu.
     */
    private String mWhereClause = "";
    /**
     * Newest memes come first unless the arguments supply sortBy.
     */
    private String mSortBy = "created DESC";

    private RecyclerView mMemeRecycleView;
    private LinearLayoutManager mLayoutManager;
    private ImageView mEmptyListImageView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MemeRecyclerViewAdapter mMemeRecyclerViewAdapter;
    RotateLoading mProgressbar;
    private AdView mAdView;
    /**
     * Local store queried for liked ids, collected ids and the blacklist. It is created in
     * onCreate and closed in onDestroy, and both the bind code and the network callbacks read and
     * write it in between.
     */
    private DBHelper mDbHelper;

    //load the fragment with bundle data
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDbHelper = new DBHelper(getActivity());
        // The arguments may be null when the fragment is created without a bundle; the defaults
        // above then stay in force apart from the blacklist terms.
        Bundle bundle = this.getArguments();
        //get blacklist
        List<Friend> blackList = mDbHelper.getAllBlackList();

        // A signed-in user also sees their own memes that are not marked for display, as long as
        // they are not deleted; guests see only displayed, non-deleted memes. Single quotes in the
        // username are doubled, so a name a'b is sent as 'a''b' and does not end the quoted
        // literal.
        if(ObjectHolder.getInstance().getUser()!=null)
            mWhereClause = "owner = '"+ ObjectHolder.getInstance().getUser().getProperty("username").toString().replace("'", "''")+"' AND deleted = false OR display = true AND deleted = false";
        else
            mWhereClause = "display = true AND deleted = false";

        // Arguments override the defaults only when they carry a usable value. An empty
        // whereClause or sortBy keeps the defaults, isLoadAds counts only when it is false, and
        // isRandomPage counts only when it is true.
        if (bundle != null) {
            if(!bundle.getString("whereClause", "").isEmpty() && !bundle.getString("whereClause", "").equals(""))
                mWhereClause = bundle.getString("whereClause", "");

            if(!bundle.getString("sortBy", "").isEmpty())
                mSortBy = bundle.getString("sortBy", "");

            if(!bundle.getBoolean("isLoadAds", true))
                mDisplayAds = bundle.getBoolean("isLoadAds");

            if(bundle.getBoolean("isRandomPage", false))
                mRandomMeme = bundle.getBoolean("isRandomPage",false);
        }

        //blacklist, ensure not display by changing the where clause
        for (Friend f : blackList) {
            // Each blacklisted name is quoted with its single quotes doubled and added as another
            // AND owner != term. A blacklist of two users adds two such terms to whatever clause
            // was chosen above, including one passed in through the arguments.
            String bl = f.getUsername();
            if (bl.contains("'"))
                bl = bl.replace("'", "''");

            mWhereClause = mWhereClause.concat(" AND owner != '" + bl + "'");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.meme_list_fragment, container, false);

        mAdView = view.findViewById(R.id.meme_list_ads_view);

        mSwipeRefreshLayout = view.findViewById(R.id.meme_list_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A refresh starts only when nothing else is pending. Otherwise the
                        // indicator is turned off at once, because no callback would be left to
                        // stop it.
                        if (!mLoading) {
                            refreshMemeList(false);
                        } else {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }
        );

        // The banner request is built only when ads are enabled; otherwise the view is set to GONE
        // so it takes no space.
        if (mDisplayAds) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }else
            mAdView.setVisibility(View.GONE);

        mProgressbar = view.findViewById(R.id.meme_list_progress_bar);
        // The animation runs until a callback of the first query stops it.
        mProgressbar.start();

        mMemeRecycleView = view.findViewById(R.id.meme_list_recycler_view);

        // The layout manager is kept in a field because refresh and random paging use it to jump
        // back to the first item.
        mLayoutManager = new LinearLayoutManager(getActivity());
        mMemeRecycleView.setLayoutManager(mLayoutManager);

        mEmptyListImageView = view.findViewById(R.id.meme_list_empty_list_image_view);

        // Any exception thrown while the first query is being started closes every activity in the
        // task and ends the process. Errors that arrive later through the network callback go to
        // handleFault instead and are not caught here.
        try {
            setMemeList();
        } catch (Exception e) {

            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }
        return view;
    }

    //using Backendless Querying to load the list of meme
    private void setMemeList() {

        // In random mode even the first page starts at a random row. Random.nextInt needs a
        // positive bound, so the total kept in ObjectHolder must be larger than mPageSize.
        if( mRandomMeme)
            mOffset = new Random().nextInt(ObjectHolder.getInstance().getTotalMeme() - mPageSize);

        // BackendlessHelper builds the query from the page size, offset, sort order and where
        // clause. loadNextList and refreshMemeList build their queries the same way, so they page
        // through the same result set.
        BackendlessDataQuery query = BackendlessHelper.setUpQueryWithOffset(mPageSize, mOffset, mSortBy, mWhereClause);

        //make sure query network in background thread
        Backendless.Persistence.of(Meme.class).find(query, new AsyncCallback<BackendlessCollection<Meme>>() {
            @Override
            public void handleResponse(BackendlessCollection<Meme> response) {

                // An empty first page shows the empty-list picture at 200 by 200. The adapter and
                // the scroll listener are still installed below, and a successful refresh hides
                // the picture again.
                if (response.getCurrentPage().size() < 1) {
                    mEmptyListImageView.setVisibility(View.VISIBLE);
                    Picasso.with(getContext())
                            .load(R.drawable.list_is_empty)
                            .resize(200, 200)
                            .into(mEmptyListImageView);
                }

                // Clearing mLoading here is what first allows swipe refresh and paging.
                mProgressbar.stop();
                mLoading = false;

                // The page is shuffled in place, so a random page is not shown in the server's
                // sort order.
                if( mRandomMeme)
                    Collections.shuffle(response.getCurrentPage());

                // The adapter keeps this page list itself, and later addItems calls append into
                // the same list object.
                mMemeRecyclerViewAdapter = new MemeRecyclerViewAdapter(response.getCurrentPage(), getLifecycle());
                mMemeRecycleView.setAdapter(mMemeRecyclerViewAdapter);

                mMemeRecycleView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    // Paging starts when the list cannot scroll further down, nothing is loading,
                    // and the list looks full. In sequential mode full means at least mOffset +
                    // mPageSize items. After the first page the offset is 0 and 30 items meet the
                    // target of 30. If a later page brings only 12, the count of 42 stays below
                    // the new target of 60, and no further page is asked for. In random mode any
                    // list of at least 30 items qualifies.
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // check if scrolled to bottom, and request for more data
                        if ((mMemeRecycleView.getAdapter().getItemCount() >= mOffset + mPageSize || (mRandomMeme && mMemeRecycleView.getAdapter().getItemCount() >= mPageSize))
                                && !mMemeRecycleView.canScrollVertically(1) && !mLoading) {

                            //download more data
                            loadNextList();
                        }
                    }
                });
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                // A failed first query shows the server's message and clears mLoading, so a swipe
                // refresh is accepted afterwards. The empty adapter installed below gives
                // refreshMemeList something to replace.
                mProgressbar.stop();
                MessageHelper.showToast(getActivity(), fault.getMessage());
                // an empty adapter lets a later refresh fill the list
                mLoading = false;
                mMemeRecyclerViewAdapter = new MemeRecyclerViewAdapter(new ArrayList<Meme>(), getLifecycle());
                mMemeRecycleView.setAdapter(mMemeRecyclerViewAdapter);
            }
        });
    }

    /**
     * Fetches the page after the current one and appends it; in random mode it fetches a new
     * random page and replaces the list. Example: starting from offset 0, the offset becomes 30
     * and rows 30 to 59 are requested.
     */
    private void loadNextList() {
        mProgressbar.start();
        // mLoading is set before the request because onScrolled fires many times during one fling.
        // Without the flag, each of those calls would start its own request for the same rows.
        mLoading = true;
        if (!mRandomMeme)
            mOffset = mOffset + mPageSize;
        else
            mOffset = new Random().nextInt(ObjectHolder.getInstance().getTotalMeme() - mPageSize);

        BackendlessDataQuery query = BackendlessHelper.setUpQueryWithOffset(mPageSize, mOffset, mSortBy, mWhereClause);
        Backendless.Persistence.of(Meme.class).find(query, new AsyncCallback<BackendlessCollection<Meme>>() {
            @Override
            public void handleResponse(BackendlessCollection<Meme> response) {
                mProgressbar.stop();

                // A null or empty response adds nothing and keeps the advanced offset. With 30
                // items and an offset of 30, the count no longer reaches the target of 60, so the
                // scroll listener stops asking for pages.
                if (response != null && response.getCurrentPage().size() > 0) {
                    if (mRandomMeme == false)
                        mMemeRecyclerViewAdapter.addItems(response.getCurrentPage());
                    else {
                        // A random page replaces the whole list and the view jumps to the top,
                        // because the old scroll position refers to items that are gone.
                        Collections.shuffle(response.getCurrentPage());
                        mMemeRecyclerViewAdapter.replaceList(response.getCurrentPage());
                        mLayoutManager.scrollToPositionWithOffset(0, 0);
                    }
                }
                mLoading = false;
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                MessageHelper.showToast(getActivity(), fault.getMessage());

                // Rolling the offset back after a failed sequential page restores its earlier
                // value, so the next scroll to the bottom retries the same rows. Random mode draws
                // a new offset on each call and needs no rollback.
                if (!mRandomMeme)
                    mOffset = mOffset - mPageSize;

                mLoading = false;
            }
        });
    }

    /**
     * Reloads the first page, or a random page, into the existing adapter. Callers pass true to
     * show the progress animation, while the swipe gesture passes false because the swipe layout
     * shows its own indicator. mMemeRecyclerViewAdapter must already be set, and only the first
     * query's callbacks set it.
     */
    final void refreshMemeList(boolean menuItem) {
        mLoading = true;
        if (menuItem)
            mProgressbar.start();

        // The random offset stays local to this query; mOffset itself is changed below only if
        // results arrive.
        int random = 0;
        if(mRandomMeme)
            random = new Random().nextInt(ObjectHolder.getInstance().getTotalMeme() - mPageSize);

        BackendlessDataQuery query = BackendlessHelper.setUpQueryWithOffset(mPageSize, random, mSortBy, mWhereClause);

        Backendless.Persistence.of(Meme.class).find(query, new AsyncCallback<BackendlessCollection<Meme>>() {
            //set offset zero to ensure everything is correct position
            @Override
            public void handleResponse(BackendlessCollection<Meme> response) {

                // Only a non-empty result replaces the list. An empty or failed refresh leaves the
                // current items, and the empty-list picture, as they were.
                if (response != null && response.getCurrentPage().size() > 0) {

                    if(mRandomMeme)
                        Collections.shuffle(response.getCurrentPage());

                    mMemeRecyclerViewAdapter.replaceList(response.getCurrentPage());
                    mEmptyListImageView.setVisibility(View.GONE);

                    // Resetting the offset restarts sequential paging from the new first page: the
                    // scroll check then compares the item count with 0 + 30.
                    mOffset = 0;
                    mLayoutManager.scrollToPositionWithOffset(0, 0);
                }

                // Both the success path and the fault path clear the pending flag, the progress
                // animation and the swipe indicator, so none of them stays on after a refresh.
                mLoading = false;
                mProgressbar.stop();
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
            // The meme-comment flag, which the comment button sets before opening the comment
            // screen, is cleared each time this fragment returns to the foreground.
            ObjectHolder.getInstance().setMemeComment(false);

            // Other screens ask for a reload by setting this flag in ObjectHolder. It is cleared
            // before the reload starts, so the next resume does not reload again.
            if (ObjectHolder.getInstance().isRefreshMemeList()) {
                ObjectHolder.getInstance().setRefreshMemeList(false);

                refreshMemeList(true);
            }
        } catch (Exception e) {

            // As in onCreateView, an exception thrown synchronously here closes every activity in
            // the task and ends the process.
            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }
    }

    @Override
    public void onDestroy() {
        // The local store is closed before the base class tears the fragment down.
        mDbHelper.closeDB();

        super.onDestroy();
    }

    //searching meme based on Meme Tag, passing search result into a Setup List
    private void searchTag(final String tag) {
        // The tag, with its single quotes doubled, is matched as a substring of the three tag
        // fields and otherTag, and results are limited to displayed, non-deleted memes. A tap on a
        // tag it's therefore searches LIKE '%it''s%'.
        String safeTag = tag.replace("'", "''");
        String whereClause = "(tagOne LIKE '%" + safeTag + "%' OR tagTwo LIKE '%" + safeTag + "%' OR tagThree LIKE '%" + safeTag + "%' OR otherTag LIKE '%" + safeTag + "%') AND display = true AND deleted = false";

        List<SetupFragmentData> setupList = new ArrayList<>();
        // The new screen gets a title, the fragment to show, the where clause and a newest-first
        // sort; SingleActivity is started only after the list is stored in ObjectHolder.
        setupList.add(new SetupFragmentData("Search Result", "MemeListFragment", whereClause, "created DESC"));
        ObjectHolder.getInstance().setSetupFragmentDataList(setupList);

        startActivity(new Intent(getActivity(), SingleActivity.class));
    }

    //add like/suki
    private void addLike(final String memeObjectId, final ImageView sukiImageView, final TextView sukiTextView, final int sukiTvNumber) {
        // The icon and the count change before the server answers, and every failure path below
        // puts back the like_two icon and the old number. With 4 likes the text shows 5 at once
        // and returns to 4 if the save fails. While mLoading is set, other likes and stars are
        // ignored.
        mLoading = true;
        Picasso.with(getContext())
                .load(R.drawable.like_icon)
                .into(sukiImageView);
        sukiTextView.setText(String.valueOf(sukiTvNumber + 1));

        // The meme is read again by objectId, so the increment applies to the server's current
        // count and not to the list's copy. A page size of 1 returns at most that one record.
        BackendlessDataQuery query = BackendlessHelper.setUpQueryWithOffset(1, 0, "objectId", "objectId = '" + memeObjectId + "'");

        Backendless.Persistence.of(Meme.class).find(query, new AsyncCallback<BackendlessCollection<Meme>>() {
            //just get 1 record
            @Override
            public void handleResponse(final BackendlessCollection<Meme> response) {
                if (response.getCurrentPage().size() > 0) {
                    final Meme ml = response.getCurrentPage().get(0);

                    ml.setLiked(ml.getLiked() + 1);

                    Backendless.Persistence.save(ml, new AsyncCallback<Meme>() {
                        @Override
                        public void handleResponse(Meme response) {
                            // Recording the id in the local liked table is what makes later binds
                            // show the filled icon and makes the like button ignore further taps
                            // on this meme.
                            mDbHelper.insertTableWithId(mDbHelper.getLikedTableName(), mDbHelper.getLikedColumnId(), response.getObjectId());
                            mLoading = false;
                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            Picasso.with(getContext())
                                    .load(R.drawable.like_two_icon)
                                    .into(sukiImageView);
                            sukiTextView.setText(String.valueOf(sukiTvNumber));
                            mLoading = false;
                            MessageHelper.showToast(getContext(), fault.getMessage());
                        }
                    });
                } else {
                    // No meme matched the id, so the icon and count are put back without a
                    // message.
                    Picasso.with(getContext())
                            .load(R.drawable.like_two_icon)
                            .into(sukiImageView);
                    sukiTextView.setText(String.valueOf(sukiTvNumber));
                    mLoading = false;
                }
            }
            //if any fault, return like icon to default
            @Override
            public void handleFault(BackendlessFault fault) {
                Picasso.with(getContext())
                        .load(R.drawable.like_two_icon)
                        .into(sukiImageView);
                sukiTextView.setText(String.valueOf(sukiTvNumber));
                mLoading = false;
                MessageHelper.showToast(getContext(), fault.getMessage());
            }
        });
    }

    //delete meme, only a flag will be set
    private void deleteMeme(Meme meme) {
        // Deleting only sets the deleted flag and saves the meme. The default clauses and the tag
        // search require deleted = false, so the refresh after a successful save leaves the meme
        // out.
        mProgressbar.start();
        mLoading = true;
        meme.setDeleted(true);

        Backendless.Persistence.save(meme, new AsyncCallback<Meme>() {
            @Override
            public void handleResponse(Meme response) {
                mProgressbar.stop();
                mLoading = false;

                refreshMemeList(true);
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                mLoading = false;
                MessageHelper.showToast(getContext(), fault.getMessage());
            }
        });
    }

    //ask whether the meme should be displayed, then update it
    private void displayMeme(final Meme meme) {
        // Both answers lead to updateMeme: Yes saves the meme with display set to true, and No
        // saves it with display set to false. Each first asks for a number.
        new MaterialDialog.Builder(getContext())
                .title("")
                .content("Are you sure?")
                .positiveText("Yes")
                .negativeText("No")
                .onPositive((dialog, which) -> {
                    updateMeme(meme, true);
                    dialog.dismiss();
                })
                .onNegative((dialog, which) -> {
                    updateMeme(meme, false);
                    dialog.dismiss();
                })
                .show();
    }

    private void updateMeme(final Meme meme, final boolean show) {
        // The number field takes digits only, and its input range of 1 to 100 limits the length of
        // the entry, not its value. The parsed number is stored as maxLiked together with the
        // display flag, and a successful save refreshes the list.
        new MaterialDialog.Builder(getContext())
                .title("how many?")
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .inputRangeRes(1, 100, R.color.colorPrimary)
                .input("number", "", (dialog, input) -> {
                    meme.setDisplay(show);
                    meme.setMaxLiked(Integer.parseInt(String.valueOf(input)));

                    Backendless.Persistence.save(meme, new AsyncCallback<Meme>() {
                        @Override
                        public void handleResponse(Meme response) {
                            mProgressbar.stop();
                            mLoading = false;

                            refreshMemeList(true);
                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            mProgressbar.stop();
                            mLoading = false;
                            MessageHelper.showToast(getContext(), fault.getMessage());
                        }
                    });
                })
                .show();
    }

    //add to Collection/Starred
    private void addToCollection(final Meme meme, final ImageView collectionImageView) {
        // The star is filled at once and put back if any step fails. The query looks for a
        // collection record for this meme and this user that is not deleted. A new record is
        // created only when none exists, so repeated taps do not add duplicate server records.
        mLoading = true;
        Picasso.with(getContext())
                .load(R.drawable.meme_fav_icon)
                .into(collectionImageView);

        BackendlessDataQuery query = BackendlessHelper.setUpQueryWithOffset(1, 0, "objectId", "memeObjectId = '" + meme.getObjectId() + "' AND deleted = false AND collector = '" + ObjectHolder.getInstance().getUser().getProperty("username").toString().replace("'", "''") + "'");

        Backendless.Persistence.of(MemeCollection.class).find(query, new AsyncCallback<BackendlessCollection<MemeCollection>>() {
            @Override
            public void handleResponse(BackendlessCollection<MemeCollection> response) {
                if (response.getCurrentPage().size() < 1) {
                    // The new record copies the meme's owner, texts, tags, type and URLs, and it
                    // stores the current user as collector. The memeObjectId and collector pair is
                    // what the lookup above matches.
                    final MemeCollection mc = new MemeCollection();

                    mc.setMemeObjectId(meme.getObjectId());
                    mc.setCollector(ObjectHolder.getInstance().getUser().getProperty("username").toString());
                    mc.setOwner(meme.getOwner());
                    mc.setProfileUrl(meme.getProfileUrl());
                    mc.setBotText(meme.getBotText());
                    mc.setTopText(meme.getTopText());
                    mc.setTagOne(meme.getTagOne());
                    mc.setTagTwo(meme.getTagTwo());
                    mc.setTagThree(meme.getTagThree());
                    mc.setOtherTag(meme.getOtherTag());
                    mc.setType(meme.getType());
                    mc.setDescription(meme.getDescription());
                    mc.setMemeUrl(meme.getMemeUrl());
                    mc.setVideoUrl(meme.getVideoUrl());

                    Backendless.Persistence.save(mc, new AsyncCallback<MemeCollection>() {
                        @Override
                        public void handleResponse(MemeCollection response) {
                            mProgressbar.stop();
                            mLoading = false;

                            // Only after the server save succeeds is the id written to the local
                            // collection table, which drives the star on later binds.
                            mDbHelper.insertTableWithId(mDbHelper.getCollectionTableName(), mDbHelper.getCollectionColumnId(), meme.getObjectId());
                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            mProgressbar.stop();
                            mLoading = false;
                            MessageHelper.showToast(getContext(), fault.getMessage());

                            Picasso.with(getContext())
                                    .load(R.drawable.meme_fav_two_icon)
                                    .into(collectionImageView);
                        }
                    });
                } else {
                    mProgressbar.stop();
                    mLoading = false;

                    // A record already existed on the server, so only the local table is brought
                    // in line with it.
                    mDbHelper.insertTableWithId(mDbHelper.getCollectionTableName(), mDbHelper.getCollectionColumnId(), meme.getObjectId());
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                mLoading = false;
                MessageHelper.showToast(getContext(), fault.getMessage());

                Picasso.with(getContext())
                        .load(R.drawable.meme_fav_two_icon)
                        .into(collectionImageView);
            }
        });
    }

    //remove from collection
    private void removeFromCollection(final Meme meme, final ImageView collectionImageView) {
        // Works like addToCollection in reverse. The star is cleared at once, the matching record
        // is marked deleted rather than removed, and the local row is removed. Any failure
        // restores the filled star.
        mLoading = true;
        Picasso.with(getContext())
                .load(R.drawable.meme_fav_two_icon)
                .into(collectionImageView);

        BackendlessDataQuery query = BackendlessHelper.setUpQueryWithOffset(1, 0, "objectId", "memeObjectId = '" + meme.getObjectId() + "' AND deleted = false AND collector = '" + ObjectHolder.getInstance().getUser().getProperty("username").toString().replace("'", "''") + "'");

        Backendless.Persistence.of(MemeCollection.class).find(query, new AsyncCallback<BackendlessCollection<MemeCollection>>() {
            @Override
            public void handleResponse(BackendlessCollection<MemeCollection> response) {
                if (response.getCurrentPage().size() > 0) {

                    MemeCollection mc = response.getCurrentPage().get(0);
                    mc.setDeleted(true);

                    Backendless.Persistence.save(mc, new AsyncCallback<MemeCollection>() {
                        @Override
                        public void handleResponse(MemeCollection response) {
                            mProgressbar.stop();
                            mLoading = false;

                            mDbHelper.deleteRowById(mDbHelper.getCollectionTableName(), meme.getObjectId());
                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            mProgressbar.stop();
                            mLoading = false;
                            MessageHelper.showToast(getContext(), fault.getMessage());

                            Picasso.with(getContext())
                                    .load(R.drawable.meme_fav_icon)
                                    .into(collectionImageView);
                        }
                    });
                } else {
                    mProgressbar.stop();
                    mLoading = false;

                    // With no live record on the server, the local row is still removed, so the
                    // local star state matches the server again.
                    mDbHelper.deleteRowById(mDbHelper.getCollectionTableName(), meme.getObjectId());
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                mLoading = false;
                MessageHelper.showToast(getContext(), fault.getMessage());

                Picasso.with(getContext())
                        .load(R.drawable.meme_fav_icon)
                        .into(collectionImageView);
            }
        });
    }

    //block user
    private void blockUser(final Meme meme) {
        // Users are stopped from blocking themselves by comparing their username with the meme's
        // owner.
        if (ObjectHolder.getInstance().getUser().getProperty("username").equals(meme.getOwner())) {
            MessageHelper.showToast(getContext(), "You cannot block yourself");
        } else {
            // A user already in the local friend list table is not inserted twice; the user just
            // gets a toast instead.
            if (!mDbHelper.isRowExistById(mDbHelper.getFriendListTableName(), meme.getOwner())) {

                new MaterialDialog.Builder(getContext())
                        .title("Blocking User")
                        .content("You won't be able to see ANY of the posts/mails/comments from this user, are you sure? ")
                        .positiveText("Yes")
                        .negativeText("No")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The owner's name is stored as both the username and the display
                                // name in the local table, with the profile URL and today's date.
                                mDbHelper.insertFriendList(meme.getOwner(), meme.getOwner(), meme.getProfileUrl(), DateHelper.getDate(), 0);

                                MessageHelper.showToast(getContext(), "User has been blocked");
                                // The new exclusion affects only later queries, such as a refresh
                                // or the next page. Items already in the list stay visible until
                                // then.
                                mWhereClause += " AND owner != '" + meme.getOwner().replace("'", "''") + "'";
                                dialog.dismiss();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();

            } else
                MessageHelper.showToast(getContext(), "User has been blocked already");
        }
    }

    //list option when user tap on the option/more button, if user owned the Meme or is an admin then an extra delete option will appear
    private void listAlertBuilder(int itemsArrayRes, final Meme meme) {
        List<String> permissionsNeeded = new ArrayList<>();

        // A missing storage permission is requested here, but the option dialog opens at once
        // without waiting for the answer. A download chosen before the permission is granted may
        // fail and is reported by the catch below.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (!permissionsNeeded.isEmpty())
            // Request for missing permissions
            ActivityCompat.requestPermissions(getActivity(), permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);

        new MaterialDialog.Builder(getContext())
                .items(itemsArrayRes)
                .negativeText("Cancel")
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // Entries are handled by position: 0 shares, 1 downloads, 2 reports, 3
                        // blocks, and any later position leads to the delete confirmation.
                        if (position == 0) {
                            Intent sendIntent = new Intent();

                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                            // The shared plain text is the video URL for YouTube memes and the
                            // image URL for all other types.
                            if(meme.getType() != MemeRecyclerViewAdapter.YOUTUBE)
                                sendIntent.putExtra(Intent.EXTRA_TEXT, meme.getMemeUrl());
                            else
                                sendIntent.putExtra(Intent.EXTRA_TEXT, meme.getVideoUrl());

                            startActivity(Intent.createChooser(sendIntent, "Share"));
                        } else if (position == 1) {

                            if(meme.getType() != MemeRecyclerViewAdapter.YOUTUBE) {// video type cannot be downloaded
                                // A folder named after the app is created at the root of external
                                // storage if it is missing.
                                File file = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));
                                if (!file.exists())
                                    file.mkdirs();

                                //ensure that download unique, using system download manager
                                DownloadManager mManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                                Uri uri_getFile = Uri.parse(meme.getMemeUrl());
                                DownloadManager.Request request = new DownloadManager.Request(uri_getFile);

                                // Without the storage permission the destination or the enqueue can fail; a toast says so.
                                try {
                                    // The system DownloadManager fetches the file over mobile data
                                    // or Wi-Fi, but not while roaming. It saves the file in the
                                    // public Pictures directory under the app's name, with a
                                    // random UUID as the name and the text after the URL's last
                                    // dot as the extension. A URL ending in cat.png becomes
                                    // <uuid>.png, so two downloads of the same meme never
                                    // overwrite each other.
                                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                                            .setAllowedOverRoaming(false)
                                            .setTitle("Downloading Image")
                                            .setDescription("Please wait")
                                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, getString(R.string.app_name) + "/" + UUID.randomUUID().toString() + "." + meme.getMemeUrl().split("\\.")[meme.getMemeUrl().split("\\.").length - 1]);

                                    mManager.enqueue(request);

                                    MessageHelper.showToast(getContext(), "Downloading.....");
                                } catch (SecurityException | IllegalStateException e) {
                                    // A SecurityException or IllegalStateException from setting
                                    // the destination or from enqueueing is shown as a toast, and
                                    // nothing is downloaded.
                                    MessageHelper.showToast(getContext(), e.getMessage());
                                }
                            }
                            else
                                MessageHelper.showToast(getContext(), "Sorry, download is not available for video at the moment");

                        } else if (position == 2) {

                            // The report text names the meme's objectId, and the report screen
                            // then opens with it in ObjectHolder.
                            ObjectHolder.getInstance().setReportContent("Report Meme, ObjectID: " + meme.getObjectId() + " \n");

                            List<SetupFragmentData> setupList = new ArrayList<>();
                            setupList.add(new SetupFragmentData("Report", "ReportFragment", "", ""));
                            ObjectHolder.getInstance().setSetupFragmentDataList(setupList);

                            startActivity(new Intent(getContext(), SingleActivity.class));
                        } else if (position == 3) {
                            blockUser(meme);
                        }  else {
                            // The delete confirmation appears only when no request is pending, and
                            // a confirmed delete goes through deleteMeme's flag-only delete.
                            if(!mLoading) {
                                new MaterialDialog.Builder(getContext())
                                        .title("Delete")
                                        .content("Are you sure?")
                                        .positiveText("Yes")
                                        .negativeText("No")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                deleteMeme(meme);
                                                dialog.dismiss();
                                            }
                                        })
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        }
                    }
                })
                .show();
    }

    //recycler view adapter, the view holder is chosen by the meme type
    private class MemeRecyclerViewAdapter extends RecyclerView.Adapter<MemeRecyclerViewAdapter.ViewHolder> {
        //ViewType for generic text with image/gif/video
        private static final int NORMAL = 0;
        /**
         * A meme's stored type is used directly as the RecyclerView view type, so these constants
         * must match the type values saved on the server. CUSTOMISED_MEME differs from NORMAL only
         * in which fragment a tap opens.
         */
        private static final int CUSTOMISED_MEME = 1;
        private static final int ADS = 2;
        private static final int YOUTUBE = 3;

        /**
         * The list is replaced by replaceList and grows through addItems. The lifecycle is the
         * fragment's own, handed to each YouTube player view.
         */
        List<Meme> memeList;
        Lifecycle lifecycle;

        MemeRecyclerViewAdapter(List<Meme> memeList, Lifecycle lifecycle) {
            this.memeList = memeList;
            this.lifecycle = lifecycle;
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public MemeRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Types 0, 1 and 3 share the meme_item_two layout, and binding then chooses between
            // image, GIF and video inside it. Type 2 gets the ad layout. Any other value falls
            // through to meme_item_one, which onBindViewHolder does not fill.
            if (viewType == NORMAL || viewType == CUSTOMISED_MEME || viewType == YOUTUBE) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.meme_item_two, parent, false);
                v.setOnClickListener(new MyOnClickListener());

                return new MemeTwoViewHolder(v);
            } else if (viewType == ADS) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.meme_item_three, parent, false);
                v.setOnClickListener(new AdViewOnClickListener());

                return new MemeThreeViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.meme_item_one, parent, false);
                v.setOnClickListener(new AdViewOnClickListener());

                return new MemeOneViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(MemeRecyclerViewAdapter.ViewHolder holder, int position) {

            // Holders are recycled between memes, so each branch below sets the visibility and
            // click listeners of every view it uses rather than relying on an earlier bind.
            if (holder.getItemViewType() == NORMAL || holder.getItemViewType() == CUSTOMISED_MEME || holder.getItemViewType() == YOUTUBE) {
                MemeTwoViewHolder mTwoHolder = (MemeTwoViewHolder) holder;
                //the player follows the fragment lifecycle
                lifecycle.addObserver(mTwoHolder.youTubePlayerView);

                //top level view all with text/url that hold a data
                mTwoHolder.owner.setText(memeList.get(position).getOwner());
                // Tapping the owner's name opens a user search for that exact username, trimmed
                // and with single quotes doubled; the profile picture below does the same.
                mTwoHolder.owner.setOnClickListener(view -> {

                    List<SetupFragmentData> setupList = new ArrayList<>();
                    setupList.add(new SetupFragmentData("Search Result", "UserListFragment", "username = '" + memeList.get(position).getOwner().trim().replace("'", "''") + "'", "username"));
                    ObjectHolder.getInstance().setSetupFragmentDataList(setupList);

                    startActivity(new Intent(getActivity(), SingleActivity.class));
                });

                // A profile URL equal to the text null means there is no picture, and a failed
                // load falls back to the same default image.
                if (!memeList.get(position).getProfileUrl().equals("null")) {
                    Picasso.with(getContext())
                            .load(memeList.get(position).getProfileUrl())
                            .error(R.drawable.no_profile_image)
                            .fit()
                            .into(mTwoHolder.profileImage);
                } else {
                    Picasso.with(getContext())
                            .load(R.drawable.no_profile_image)
                            .into(mTwoHolder.profileImage);
                }

                //profile Image same method as Owner textView
                mTwoHolder.profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        List<SetupFragmentData> setupList = new ArrayList<>();
                        setupList.add(new SetupFragmentData("Search Result", "UserListFragment", "username = '" + memeList.get(position).getOwner().trim().replace("'", "''") + "'", "username"));
                        ObjectHolder.getInstance().setSetupFragmentDataList(setupList);

                        startActivity(new Intent(getActivity(), SingleActivity.class));
                    }
                });
                //check Meme type, change ui accordingly
                if(memeList.get(position).getType() == YOUTUBE) {

                    // YouTube memes hide both image views and show the embedded player instead.
                    mTwoHolder.playGif.setVisibility(View.GONE);
                    mTwoHolder.memeImage.setVisibility(View.GONE);

                    mTwoHolder.youTubePlayerView.setVisibility(View.VISIBLE);

                    try{
                        //if contain shorter browser url
                        if(memeList.get(position).getVideoUrl().contains("youtu.be") && !memeList.get(position).getVideoUrl().contains("v="))
                            mTwoHolder.videoId = memeList.get(position).getVideoUrl().split("/")[3].split("&")[0];
                        else
                            mTwoHolder.videoId = memeList.get(position).getVideoUrl().split("v=")[1].split("&")[0];
                    }catch (Exception e){
                        // Any parse failure leaves a fixed dummy id, so the player still receives
                        // a value to cue.
                        mTwoHolder.videoId = "xxxxxx";
                    }

                    //one listener per holder, it cues the holder's current video id
                    if (!mTwoHolder.playerListened) {
                        // The flag is set when the listener is added, so rebinding the same holder
                        // never stacks listeners. onReady reads videoId at the moment the player
                        // is ready, so a holder rebound before then still cues the newest id.
                        mTwoHolder.playerListened = true;
                        mTwoHolder.youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
                            @Override
                            public void onReady(YouTubePlayer youTubePlayer) {
                                mTwoHolder.initializedYouTubePlayer = youTubePlayer;
                                mTwoHolder.initializedYouTubePlayer.cueVideo(mTwoHolder.videoId, 0);
                            }
                        });
                    }
                    //player already initialized for a recycled holder, cue the video directly
                    if(mTwoHolder.initializedYouTubePlayer != null)
                        mTwoHolder.initializedYouTubePlayer.cueVideo(mTwoHolder.videoId, 0);
                }
                else if (!memeList.get(position).getMemeUrl().endsWith(".gif")) {
                    // Any memeUrl that does not end in .gif is loaded as a still image with
                    // Picasso, with a placeholder while loading and an error picture on failure.
                    mTwoHolder.playGif.setVisibility(View.GONE);
                    mTwoHolder.youTubePlayerView.setVisibility(View.GONE);
                    mTwoHolder.memeImage.setVisibility(View.VISIBLE);

                    Picasso.with(getContext())
                            .load(memeList.get(position).getMemeUrl())
                            .error(R.drawable.image_not_found)
                            .placeholder(R.drawable.image_placeholder)
                            .into(mTwoHolder.memeImage);

                    // Tapping the image stores the meme in ObjectHolder, raises the shared open
                    // counter by one and opens the full view. Customised memes open in
                    // DisplayMemeFragment and all others in DisplayFullMemeFragment.
                    mTwoHolder.memeImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            List<SetupFragmentData> setupList = new ArrayList<>();
                            setupList.add(new SetupFragmentData("Animeme", memeList.get(position).getType() == CUSTOMISED_MEME ? "DisplayMemeFragment" : "DisplayFullMemeFragment", "", ""));
                            ObjectHolder.getInstance().setSetupFragmentDataList(setupList);
                            ObjectHolder.getInstance().setMeme(memeList.get(position));
                            ObjectHolder.getInstance().setOpenCount(ObjectHolder.getInstance().getOpenCount() + 1);

                            startActivity(new Intent(getContext(), SingleActivity.class));
                        }
                    });
                } else {
                    // This empty listener replaces any open-on-tap listener the recycled view may
                    // still hold from an earlier still image, so a tap does nothing until the GIF
                    // has been started.
                    mTwoHolder.memeImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //do nothing until the gif is played
                        }
                    });

                    // The GIF is first loaded asBitmap, which shows a still frame under the play
                    // overlay. DiskCacheStrategy.RESOURCE keeps the decoded result in Glide's disk
                    // cache.
                    mTwoHolder.playGif.setVisibility(View.VISIBLE);
                    mTwoHolder.youTubePlayerView.setVisibility(View.GONE);
                    mTwoHolder.memeImage.setVisibility(View.VISIBLE);
                    //using Glide to load gif
                    Glide.with(getContext())
                            .asBitmap()
                            .load(memeList.get(position).getMemeUrl())
                            .apply(new RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.RESOURCE).error(R.drawable.image_not_found).placeholder(R.drawable.image_placeholder))
                            .into(mTwoHolder.memeImage);

                    mTwoHolder.playGif.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Play reloads the same URL as an animated GIF into the image view and
                            // hides the overlay; only then does the image get its open-on-tap
                            // listener.
                            Glide.with(getContext())
                                    .asGif()
                                    .load(memeList.get(position).getMemeUrl())
                                    .apply(new RequestOptions().fitCenter().diskCacheStrategy(DiskCacheStrategy.RESOURCE).error(R.drawable.image_not_found).placeholder(R.drawable.image_placeholder))
                                    .into(mTwoHolder.memeImage);

                            mTwoHolder.playGif.setVisibility(View.GONE);
                            mTwoHolder.memeImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    List<SetupFragmentData> setupList = new ArrayList<>();
                                    setupList.add(new SetupFragmentData("Animeme", memeList.get(position).getType() == CUSTOMISED_MEME ? "DisplayMemeFragment" : "DisplayFullMemeFragment", "", ""));
                                    ObjectHolder.getInstance().setSetupFragmentDataList(setupList);
                                    ObjectHolder.getInstance().setMeme(memeList.get(position));
                                    ObjectHolder.getInstance().setOpenCount(ObjectHolder.getInstance().getOpenCount() + 1);

                                    startActivity(new Intent(getContext(), SingleActivity.class));
                                }
                            });
                        }
                    });
                }

                // Description, top text and bottom text equal to the string null are hidden. The
                // others are unescaped from Java escapes, so a stored \n sequence is shown as a
                // line break.
                if (!memeList.get(position).getDescription().equals("null")) {
                    mTwoHolder.description.setVisibility(View.VISIBLE);
                    mTwoHolder.description.setText(StringEscapeUtils.unescapeJava(memeList.get(position).getDescription()));
                } else
                    mTwoHolder.description.setVisibility(View.GONE);

                if (!memeList.get(position).getTopText().equals("null")) {
                    mTwoHolder.topMeme.setVisibility(View.VISIBLE);
                    mTwoHolder.topMeme.setText(StringEscapeUtils.unescapeJava(memeList.get(position).getTopText()));
                } else
                    mTwoHolder.topMeme.setVisibility(View.GONE);

                if (!memeList.get(position).getBotText().equals("null")) {
                    mTwoHolder.botMeme.setVisibility(View.VISIBLE);
                    mTwoHolder.botMeme.setText(StringEscapeUtils.unescapeJava(memeList.get(position).getBotText()));
                } else
                    mTwoHolder.botMeme.setVisibility(View.GONE);

                // Each tag that is present is shown and runs searchTag with its trimmed value on
                // tap; tags equal to null are hidden. The same pattern repeats for tagTwo and
                // tagThree.
                if (!memeList.get(position).getTagOne().equals("null")) {
                    mTwoHolder.tagOne.setVisibility(View.VISIBLE);
                    mTwoHolder.tagOne.setText(StringEscapeUtils.unescapeJava(memeList.get(position).getTagOne()));

                    mTwoHolder.tagOne.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            searchTag(memeList.get(position).getTagOne().trim());
                        }
                    });

                } else
                    mTwoHolder.tagOne.setVisibility(View.GONE);


                if (!memeList.get(position).getTagTwo().equals("null")) {
                    mTwoHolder.tagTwo.setVisibility(View.VISIBLE);
                    mTwoHolder.tagTwo.setText(StringEscapeUtils.unescapeJava(memeList.get(position).getTagTwo()));

                    mTwoHolder.tagTwo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            searchTag(memeList.get(position).getTagTwo().trim());
                        }
                    });
                } else
                    mTwoHolder.tagTwo.setVisibility(View.GONE);

                if (!memeList.get(position).getTagThree().equals("null")) {
                    mTwoHolder.tagThree.setVisibility(View.VISIBLE);
                    mTwoHolder.tagThree.setText(StringEscapeUtils.unescapeJava(memeList.get(position).getTagThree()));

                    mTwoHolder.tagThree.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            searchTag(memeList.get(position).getTagThree().trim());
                        }
                    });
                } else
                    mTwoHolder.tagThree.setVisibility(View.GONE);

                // The option list depends on the viewer. Guests get without_login_option. The
                // owner, or a user whose type property is above 2, gets with_delete_option, and
                // everyone else gets without_delete_option. The type property is cast to int, so
                // it must hold an Integer.
                mTwoHolder.optionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //ability of different option according to username

                        if (ObjectHolder.getInstance().getUser() == null) {
                            listAlertBuilder(R.array.without_login_option, memeList.get(position));
                        } else if (ObjectHolder.getInstance().getUser().getProperty("username").equals(memeList.get(position).getOwner()) || (int) ObjectHolder.getInstance().getUser().getProperty("type") > 2) {
                            listAlertBuilder(R.array.with_delete_option, memeList.get(position));
                        } else {
                            listAlertBuilder(R.array.without_delete_option, memeList.get(position));
                        }
                    }
                });

                //like icon state from the local db
                if (mDbHelper.isRowExistById(mDbHelper.getLikedTableName(), memeList.get(position).getObjectId())) {
                    Picasso.with(getContext())
                            .load(R.drawable.like_icon)
                            .into(mTwoHolder.sukiImage);
                } else {
                    Picasso.with(getContext())
                            .load(R.drawable.like_two_icon)
                            .into(mTwoHolder.sukiImage);
                }

                // A count of zero likes, and likewise of zero comments below, is shown as empty
                // text rather than 0.
                if (memeList.get(position).getLiked() > 0)
                    mTwoHolder.suki.setText(String.valueOf(memeList.get(position).getLiked()));
                else
                    mTwoHolder.suki.setText("");


                if (memeList.get(position).getComment() > 0)
                    mTwoHolder.comment.setText(String.valueOf(memeList.get(position).getComment()));
                else
                    mTwoHolder.comment.setText("");

                // A like is sent only when the local liked table lacks this meme and nothing is
                // pending. The current count is passed along so addLike can show one more and put
                // the old number back on failure.
                mTwoHolder.sukiButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!mDbHelper.isRowExistById(mDbHelper.getLikedTableName(), memeList.get(position).getObjectId()) && !mLoading) {
                            addLike(memeList.get(position).getObjectId(), mTwoHolder.sukiImage, mTwoHolder.suki, memeList.get(position).getLiked());
                        }
                    }
                });

                mTwoHolder.commentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The meme's id and the meme-comment flag are stored in ObjectHolder for
                        // the comment screen; onResume clears the flag when this list comes back.
                        ObjectHolder.getInstance().setPostCommentId(memeList.get(position).getObjectId());
                        ObjectHolder.getInstance().setMemeComment(true);

                        List<SetupFragmentData> setupList = new ArrayList<>();
                        setupList.add(new SetupFragmentData("Comment", "CommentFragment", "", ""));
                        ObjectHolder.getInstance().setSetupFragmentDataList(setupList);

                        startActivity(new Intent(getContext(), SingleActivity.class));

                    }
                });
                // Only two fixed admin usernames get the display dialog on a long press. Returning
                // true consumes the long press, so no ordinary click follows it.
                mTwoHolder.commentButton.setOnLongClickListener(view -> {
                    //admin accounts can mark the meme
                    if (ObjectHolder.getInstance().getUser() != null && (ObjectHolder.getInstance().getUser().getProperty("username").equals("AdminOne") || ObjectHolder.getInstance().getUser().getProperty("username").equals("AdminTwo"))) {
                        displayMeme(memeList.get(position));
                    }
                    return true;
                });

                // The star's state comes from the local collection table, which addToCollection
                // and removeFromCollection keep in step with the server.
                if (mDbHelper.isRowExistById(mDbHelper.getCollectionTableName(), memeList.get(position).getObjectId())) {
                    Picasso.with(getContext())
                            .load(R.drawable.meme_fav_icon)
                            .into(mTwoHolder.collectionImage);
                } else {
                    Picasso.with(getContext())
                            .load(R.drawable.meme_fav_two_icon)
                            .into(mTwoHolder.collectionImage);
                }

                // The star toggles on the local table: a meme already present is removed, and
                // otherwise it is added. Guests get a login prompt, and taps while a request is
                // pending are ignored.
                mTwoHolder.favButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (!mLoading) {

                            if (ObjectHolder.getInstance().getUser() != null) {
                                if (!mDbHelper.isRowExistById(mDbHelper.getCollectionTableName(), memeList.get(position).getObjectId())) {

                                    addToCollection(memeList.get(position), mTwoHolder.collectionImage);
                                } else {
                                    removeFromCollection(memeList.get(position), mTwoHolder.collectionImage);
                                }
                            } else {
                                MessageHelper.showToast(getContext(), "Please login first");
                            }
                        }
                    }
                });

                mTwoHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The inner callback's index is named position1 so the adapter position of
                        // the outer bind stays reachable inside it.
                        new MaterialDialog.Builder(getContext())
                                .items(R.array.template_button_option)
                                .negativeText("Cancel")
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int position1, CharSequence text) {

                                        if (position1 == 0) {
                                            if (ObjectHolder.getInstance().getUser() != null) {
                                                // The first entry stores the meme's URL as the
                                                // template (the video URL for YouTube memes) and
                                                // opens the create screen, for signed-in users only.
                                                if(memeList.get(position).getType() == YOUTUBE)
                                                    ObjectHolder.getInstance().setTemplateUrl(memeList.get(position).getVideoUrl());
                                                else
                                                    ObjectHolder.getInstance().setTemplateUrl(memeList.get(position).getMemeUrl());

                                                List<SetupFragmentData> setupList = new ArrayList<>();
                                                setupList.add(new SetupFragmentData("Create/Upload", "CreateMemeFragment", "", ""));
                                                ObjectHolder.getInstance().setSetupFragmentDataList(setupList);

                                                startActivity(new Intent(getContext(), SingleActivity.class));
                                            } else {
                                                MessageHelper.showToast(getContext(), "Please login first to perform this action");
                                            }
                                        } else {
                                            // Any other entry opens a new MemeListFragment, sorted
                                            // newest first, whose clause BackendlessHelper builds
                                            // from this meme's four tag fields and its objectId.
                                            String whereClause = BackendlessHelper.getSimilarMemeWhereClause(memeList.get(position).getTagOne(), memeList.get(position).getTagTwo(), memeList.get(position).getTagThree(), memeList.get(position).getOtherTag(), memeList.get(position).getObjectId(), false);

                                            List<SetupFragmentData> setupList = new ArrayList<>();
                                            setupList.add(new SetupFragmentData("Animeme", "MemeListFragment", whereClause, "created DESC"));
                                            ObjectHolder.getInstance().setSetupFragmentDataList(setupList);

                                            startActivity(new Intent(getActivity(), SingleActivity.class));
                                        }
                                    }
                                })
                                .show();
                    }
                });

            } else if (holder.getItemViewType() == ADS) {
                // Ad items use only two fields: memeUrl is the picture, and description holds the
                // link that UrlOpener opens on tap.
                MemeThreeViewHolder mThreeHolder = (MemeThreeViewHolder) holder;

                //ad item, opens the url held in the description on tap
                Picasso.with(getContext())
                        .load(memeList.get(position).getMemeUrl())
                        .error(R.drawable.image_not_found)
                        .placeholder(R.drawable.image_placeholder)
                        .fit()
                        .into(mThreeHolder.memeImage);

                mThreeHolder.memeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UrlOpener.openUrl(getActivity(), memeList.get(position).getDescription());
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            return memeList.size();
        }

        //replace the whole adapter list
        private void replaceList(List<Meme> memeList) {
            // The adapter takes the given list object itself, so later addItems calls append into
            // it. notifyDataSetChanged then rebinds every visible row.
            this.memeList = memeList;

            notifyDataSetChanged();
        }

        //pagination support
        private void addItems(List<Meme> listMore) {
            // The new page is appended in place. notifyDataSetChanged makes all visible rows
            // rebind, not only the new ones.
            memeList.addAll(listMore);

            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the meme's type is what lets onCreateViewHolder choose a layout for each
            // row.
            return memeList.get(position).getType();
        }

        class MemeTwoViewHolder extends ViewHolder {

            CardView cv;
            TextView owner;
            ImageView memeImage;
            YouTubePlayerView youTubePlayerView;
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
            TextView comment;
            ImageView sukiImage;
            ImageView collectionImage;
            LinearLayout sukiButton;
            LinearLayout commentButton;
            LinearLayout favButton;
            LinearLayout moreButton;
            /**
             * The player handed over in onReady. It stays null until the embedded player is ready,
             * and after that a rebind cues new videos on it directly.
             */
            YouTubePlayer initializedYouTubePlayer = null;
            /**
             * Set when the ready listener is attached, so each holder registers only one such
             * listener however often it is rebound.
             */
            boolean playerListened = false;
            /**
             * Id the ready listener cues; every bind of a YouTube meme overwrites it.
             */
            String videoId = "xxx";

            MemeTwoViewHolder(View itemView) {
                super(itemView);
                cv = itemView.findViewById(R.id.meme_item_two_card_view);
                owner = itemView.findViewById(R.id.meme_item_two_owner_text_view);
                memeImage = itemView.findViewById(R.id.meme_item_two_image_view);

                youTubePlayerView = itemView.findViewById(R.id.meme_item_two_youtube_player_view);

                profileImage = itemView.findViewById(R.id.meme_item_two_profile_image_view);
                optionIcon = itemView.findViewById(R.id.meme_item_two_option_image_view);
                playGif = itemView.findViewById(R.id.meme_item_two_gif_image);
                description = itemView.findViewById(R.id.meme_item_two_description_text_view);
                topMeme = itemView.findViewById(R.id.meme_item_two_top_meme_text_view);
                botMeme = itemView.findViewById(R.id.meme_item_two_bot_meme_text_view);
                tagOne = itemView.findViewById(R.id.meme_item_two_tag_one_text_view);
                tagTwo = itemView.findViewById(R.id.meme_item_two_tag_two_text_view);
                tagThree = itemView.findViewById(R.id.meme_item_two_tag_three_text_view);
                suki = itemView.findViewById(R.id.meme_item_two_suki_text_view);
                comment = itemView.findViewById(R.id.meme_item_two_comment_text_view);
                sukiImage = itemView.findViewById(R.id.meme_item_two_suki_image_view);
                collectionImage = itemView.findViewById(R.id.meme_item_two_collection_image_view);
                sukiButton = itemView.findViewById(R.id.meme_item_two_suki_button_container);
                commentButton = itemView.findViewById(R.id.meme_item_two_comment_button_container);
                favButton = itemView.findViewById(R.id.meme_item_two_fav_button_container);
                moreButton = itemView.findViewById(R.id.meme_item_two_more_button_container);
            }
        }

        /**
         * Common base type that lets the adapter be declared with one holder class while creating
         * three different layouts.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            ViewHolder(View itemView) {
                super(itemView);
            }
        }

        class MemeThreeViewHolder extends ViewHolder {
            CardView cv;
            ImageView memeImage;

            /**
             * Ad rows keep only the card and its image; the image is filled and made clickable in
             * onBindViewHolder.
             */
            MemeThreeViewHolder(View itemView) {
                super(itemView);
                cv = itemView.findViewById(R.id.meme_item_three_card_view);
                memeImage = itemView.findViewById(R.id.meme_item_three_image_view);
            }
        }

        class MemeOneViewHolder extends ViewHolder {
            ImageView memeImage;
            CardView cv;

            MemeOneViewHolder(View itemView) {
                super(itemView);
                cv = itemView.findViewById(R.id.meme_item_one_card_view);

            }
        }

        class AdViewOnClickListener implements View.OnClickListener {

            @Override
            public void onClick(View view) {
                mMemeRecycleView.getChildPosition(view);
            }
        }

        class MyOnClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                // Get the position of the item that was clicked.
                mMemeRecycleView.getChildPosition(v);
            }
        }
    }
}
