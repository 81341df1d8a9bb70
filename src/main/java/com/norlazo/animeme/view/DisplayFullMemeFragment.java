/*
 * Shows one meme, read from the shared ObjectHolder, as the full-width header of a two-column
 * staggered grid whose items are other memes that share its tags, and lets the user share,
 * download, report, comment on and collect it. onCreate reads the meme and builds the similar-meme
 * where clause. onCreateView starts the first similar query, and its callback installs the adapter
 * plus a scroll listener that pages further results by offset. Binding the header starts a
 * separate query for more uploads by the same owner, shown in a horizontal strip. Navigation
 * writes SetupFragmentData lists and other values into ObjectHolder before starting
 * SingleActivity, and the single mLoading flag is shared by paging and by collection toggling.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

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
import com.google.android.gms.ads.InterstitialAd;
import com.mikhaellopez.hfrecyclerview.HFRecyclerView;
import com.squareup.picasso.Picasso;
import com.victor.loading.rotate.RotateLoading;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Meme;
import com.norlazo.animeme.model.MemeCollection;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.utilities.BackendlessHelper;
import com.norlazo.animeme.utilities.DBHelper;
import com.norlazo.animeme.utilities.MessageHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DisplayFullMemeFragment extends Fragment {
    /**
     * Limit for the owner's upload strip, which fetches a single page at offset 0 and never pages
     * further.
     */
    private final int USER_UPLOADED_PAGE_SIZE = 8;
    /**
     * Page size of every similar-meme query and the step by which mOffset moves, so it also feeds
     * the paging condition in the scroll listener.
     */
    private final int SIMILAR_PAGE_SIZE = 25;
    /**
     * Created only when the owner query returns at least one meme.
     */
    private DisplayUserUploadedRecyclerViewAdapter mUserUploadedRecyclerViewAdapter;
    private RecyclerView mSimilarRecycleView;
    /**
     * The meme on show, taken from ObjectHolder in onCreate. The header binding and every query in
     * this class are built from it.
     */
    private Meme mMeme;
    /**
     * Local table of collected meme ids. It picks the favourite icon and decides between add and
     * remove, and it is closed in onDestroy, so it must not be used after that.
     */
    private DBHelper mDbHelper;
    private RotateLoading mProgressBar;
    private SimilarRecyclerViewAdapter mSimilarRecyclerViewAdapter;
    private StaggeredGridLayoutManager mGridLayoutManager;
    /**
     * Backing list of the similar adapter. The first page is shuffled in place, and later pages
     * are appended to it in server order.
     */
    private List<Meme> mMemeList;
    /**
     * Offset of the most recently requested similar page. It rises by SIMILAR_PAGE_SIZE before
     * each next-page query and drops back by the same amount if that query fails.
     */
    private int mOffset = 0;
    /**
     * True while a similar query or a collection add or remove is running. Scroll paging and
     * favourite clicks both check it, so neither can start while the other is in flight.
     */
    private boolean mLoading = false;
    /**
     * Sort order used for the similar queries, the owner strip and the View All list.
     */
    private String mSortBy = "created DESC";
    /**
     * Replaced in onCreate and again when the search is widened. loadNextList pages with whichever
     * clause is current at that moment.
     */
    private String mWhereClause = "";
    /**
     * Set once a first result was too small. The next response is then accepted whatever its size,
     * so the widened retry happens at most once.
     */
    private boolean mWiderSimilar = false;
    /**
     * Created only when ObjectHolder reports that ads load. It is loaded in onCreateView and shown
     * in onDestroy if it has finished loading by then.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Request code passed with the storage permission request in the option menu.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 0;

    // Doubles single quotes so a value can be placed inside a quoted where-clause literal
    private static String escapeQuotes(String value) {
        // Example: O'Neil becomes O''Neil. A null input returns null, which string concatenation
        // would then write into a clause as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDbHelper = new DBHelper(getActivity());
        // ObjectHolder must already hold a meme when this fragment is created. The tag getters on
        // the next line would throw on a null meme.
        mMeme = ObjectHolder.getInstance().getMeme();
        // Narrow clause, with the last argument false. setSimilarList rebuilds it with true when
        // fewer than six memes match.
        mWhereClause = BackendlessHelper.getSimilarMemeWhereClause(mMeme.getTagOne(),
                                                                   mMeme.getTagTwo(),
                                                                   mMeme.getTagThree(),
                                                                   mMeme.getOtherTag(),
                                                                   mMeme.getObjectId(),
                                                                   false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.display_full_meme_fragment, container, false);
        mSimilarRecycleView = (RecyclerView) v.findViewById(R.id.display_full_meme_similar_recycler_view);
        mProgressBar = (RotateLoading) v.findViewById(R.id.display_full_meme_progress_bar);
        // Spins until one of the similar-query callbacks stops it.
        mProgressBar.start();
        // Two vertical columns. The header is made to span both columns in the adapter's
        // onBindViewHolder.
        mGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mSimilarRecycleView.setLayoutManager(mGridLayoutManager);
        // The header that shows the meme itself belongs to the similar adapter, which is attached
        // only in this query's success callback, so the whole page waits on it.
        setSimilarList();

        // The ad is requested here but displayed only when the fragment is destroyed.
        if (ObjectHolder.getInstance().isLoadAds()) {
            mInterstitialAd = new InterstitialAd(getContext());
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequest);
            }
        }

        return v;
    }

    /**
     * Matches the tag as a substring of any of the four tag columns, limited to displayed,
     * non-deleted memes. Example: the tag cat matches a meme tagged catgirl through LIKE '%cat%'.
     */
    private void searchTag(String tag) {
        String safeTag = escapeQuotes(tag);
        // The parentheses keep the OR group together. Without them, the display and deleted
        // filters would bind only to the otherTag test.
        String where =
                "(tagOne LIKE '%" + safeTag + "%'" + " OR tagTwo" + " LIKE '%" + safeTag + "%'" + " OR tagThree" +
                        " LIKE '%" +
                        safeTag + "%'" + " OR otherTag" +
                        " LIKE '%" + safeTag + "%') AND display = true AND deleted = false";
        List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
        setupFragmentDataList.add(new SetupFragmentData("Search Result", "MemeListFragment", where, "created DESC"));
        // SingleActivity reads its setup from the ObjectHolder singleton, so the list must be
        // stored before startActivity.
        ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
        Intent i = new Intent(getActivity(), SingleActivity.class);
        startActivity(i);

    }

    /**
     * Fetches up to eight newest memes by the same owner, excluding this one. The four views are
     * made visible only when at least one meme comes back, and otherwise they keep their layout
     * visibility.
     */
    void setUpUploadedMeme(final RecyclerView recyclerView, final View hr, final TextView uploadedText, final TextView viewAll) {
        // The owner name is quote-escaped, and the objectId is inserted as it is.
        String whereClause = "owner = '" + escapeQuotes(mMeme.getOwner()) + "' " +
                "AND objectId != '" + mMeme.getObjectId() + "' " +
                "AND deleted = false " +
                "AND display = true";
        BackendlessDataQuery dataQuery = BackendlessHelper.setUpQueryWithOffset(USER_UPLOADED_PAGE_SIZE,
                0,
                mSortBy,
                whereClause);
        Backendless.Persistence
                .of(Meme.class)
                .find(dataQuery, new AsyncCallback<BackendlessCollection<Meme>>() {
                    @Override
                    public void handleResponse(BackendlessCollection<Meme> result) {
                        if (result.getCurrentPage().size() > 0) {
                            mUserUploadedRecyclerViewAdapter = new DisplayUserUploadedRecyclerViewAdapter(result.getCurrentPage());
                            recyclerView.setAdapter(mUserUploadedRecyclerViewAdapter);
                            hr.setVisibility(View.VISIBLE);
                            uploadedText.setVisibility(View.VISIBLE);
                            viewAll.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void handleFault(BackendlessFault fault) {
                        MessageHelper.showToast(getActivity(), fault.getMessage());
                    }
                });
    }

    /**
     * Always queries from offset 0 with the current clause. The else branch can call this method
     * once more with the wider clause, but mWiderSimilar makes the second response final.
     */
    private void setSimilarList() {
        mLoading = true;
        BackendlessDataQuery dataQuery = BackendlessHelper.setUpQueryWithOffset(SIMILAR_PAGE_SIZE,
                0,
                mSortBy,
                mWhereClause);
        Backendless.Persistence
                .of(Meme.class)
                .find(dataQuery, new AsyncCallback<BackendlessCollection<Meme>>() {
                    @Override
                    public void handleResponse(BackendlessCollection<Meme> result) {
                        // Six or more matches are needed to show this result, or any number from
                        // the wider clause. With five or fewer, the else branch rebuilds the clause
                        // with the last argument set to true and queries again.
                        if (result.getCurrentPage().size() > 5 || mWiderSimilar) {
                            // Keeps the library's result list as the backing list, so the shuffle
                            // and the later addAll change that same list.
                            mMemeList = result.getCurrentPage();
                            Collections.shuffle(mMemeList);
                            mSimilarRecyclerViewAdapter = new SimilarRecyclerViewAdapter();
                            mSimilarRecyclerViewAdapter.setData(mMemeList);
                            mSimilarRecycleView.setAdapter(mSimilarRecyclerViewAdapter);
                            mSimilarRecycleView.setVisibility(View.VISIBLE);
                            mProgressBar.stop();
                            // Attached only once results are shown, so no paging can happen before
                            // the first page has arrived.
                            mSimilarRecycleView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                                @Override
                                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                    // Loads more only at the bottom, when idle, and when the
                                    // previous page filled up. Example: a full first page brings
                                    // the count to at least 25, so the bottom triggers offset 25.
                                    // A first page of ten memes keeps the count under 25, and no
                                    // more pages are requested.
                                    if (mSimilarRecycleView.getAdapter().getItemCount() >= mOffset + SIMILAR_PAGE_SIZE
                                            &&
                                            !mSimilarRecycleView.canScrollVertically(1) && !mLoading) {
                                        loadNextList();
                                    }
                                }
                            });
                        } else {
                            // Trace: the narrow query returns three memes, this branch builds the
                            // wider clause and queries again, and that response is shown whatever
                            // its size.
                            mWiderSimilar = true;
                            mWhereClause = BackendlessHelper.getSimilarMemeWhereClause(mMeme.getTagOne(),
                                                                                       mMeme.getTagTwo(),
                                                                                       mMeme.getTagThree(),
                                                                                       mMeme.getOtherTag(),
                                                                                       mMeme.getObjectId(),
                                                                                       true);
                            setSimilarList();
                        }
                        // This also runs right after the retry is issued in the else branch, so
                        // the spinner stops and mLoading is cleared while the wider query is still
                        // pending.
                        mProgressBar.stop();
                        mLoading = false;
                    }

                    @Override
                    public void handleFault(BackendlessFault fault) {
                        // On failure no adapter is attached, so neither the header nor the grid
                        // appears, and no message is shown.
                        mProgressBar.stop();
                        mLoading = false;
                    }
                });
    }

    /**
     * Moves the offset forward before querying, so the request asks for the next slice of
     * SIMILAR_PAGE_SIZE memes under the current clause.
     */
    private void loadNextList() {
        mLoading = true;
        mOffset = mOffset + SIMILAR_PAGE_SIZE;
        BackendlessDataQuery dataQuery = BackendlessHelper
                .setUpQueryWithOffset(SIMILAR_PAGE_SIZE, mOffset, mSortBy, mWhereClause);
        Backendless.Persistence.
                of(Meme.class).
                find(dataQuery, new AsyncCallback<BackendlessCollection<Meme>>() {
                    @Override
                    public void handleResponse(BackendlessCollection<Meme> result) {
                        // An empty page leaves the list unchanged but keeps the advanced offset.
                        // Example: at offset 25, an empty page holds the count below 50, so the
                        // scroll condition stops further paging.
                        if (result != null && result.getCurrentPage().size() > 0) {
                            mMemeList.addAll(result.getCurrentPage());
                            // Hands the same list back and refreshes the whole adapter, which
                            // rebinds the visible header as well.
                            mSimilarRecyclerViewAdapter.setData(mMemeList);
                            mSimilarRecyclerViewAdapter.notifyDataSetChanged();
                        }
                        mLoading = false;
                    }

                    @Override
                    public void handleFault(BackendlessFault fault) {
                        MessageHelper.showToast(getActivity(), fault.getMessage());
                        // Rolls the offset back, so the next scroll to the bottom asks for the
                        // same page again.
                        mOffset = mOffset - SIMILAR_PAGE_SIZE;
                        mLoading = false;
                    }
                });
    }

    /**
     * Updates the icon first to the collected state, then checks the server for a live collection
     * record of this meme by the current user. The local table gains the id only after the server
     * confirms or already has the record, and every path clears mLoading.
     */
    private void addToCollection(final Meme meme, final ImageView favButton) {
        mLoading = true;
        // Filled icon shown in advance. Both failure callbacks put the empty icon back.
        Picasso.with(getContext()).load(R.drawable.meme_fav_icon)
                .into(favButton);

        // Only existence matters, so one row is enough. Deleted records are excluded, so a
        // previously removed entry leads to a new record.
        BackendlessDataQuery dataQuery =
                BackendlessHelper.setUpQueryWithOffset(1, 0, "objectId",
                        "memeObjectId = '" + meme.getObjectId() + "' AND deleted = false" +
                                " AND collector = '" + escapeQuotes(ObjectHolder.getInstance().getUser()
                                .getProperty("username").toString())
                                + "'");

        Backendless.Persistence
                .of(MemeCollection.class)
                .find(dataQuery,
                        new AsyncCallback<BackendlessCollection<MemeCollection>>() {
                            @Override
                            public void handleResponse(BackendlessCollection<MemeCollection> result) {
                                if (result.getCurrentPage().size() < 1) {
                                    // Copies the meme's display fields into a new collection
                                    // record owned by the current user.
                                    MemeCollection mc = new MemeCollection();
                                    mc.setMemeObjectId(meme.getObjectId());
                                    mc.setCollector(ObjectHolder.getInstance().getUser()
                                            .getProperty("username").toString());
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
                                            mLoading = false;
                                            mDbHelper.insertTableWithId(mDbHelper.getCollectionTableName(),
                                                    mDbHelper.getCollectionColumnId(), meme.getObjectId());
                                        }

                                        @Override
                                        public void handleFault(BackendlessFault fault) {
                                            mLoading = false;
                                            MessageHelper.showToast(getContext(), fault.getMessage());
                                            Picasso.with(getContext()).load(R.drawable.meme_fav_two_icon)
                                                    .into(favButton);
                                        }
                                    });
                                } else {
                                    // The server already has a live record, so only the local
                                    // table is brought in line and no duplicate is saved.
                                    mLoading = false;
                                    mDbHelper.insertTableWithId(mDbHelper.getCollectionTableName(),
                                            mDbHelper.getCollectionColumnId(), meme.getObjectId());
                                }
                            }

                            @Override
                            public void handleFault(BackendlessFault fault) {
                                mLoading = false;
                                MessageHelper.showToast(getContext(), fault.getMessage());
                                Picasso.with(getContext()).load(R.drawable.meme_fav_two_icon)
                                        .into(favButton);
                            }
                        });


    }

    /**
     * Mirror of addToCollection. It updates the icon first to the empty state, then marks the
     * server record as deleted instead of removing it, and drops the local row once that save
     * succeeds.
     */
    private void removeFromCollection(final Meme meme, final ImageView favButton) {
        mLoading = true;
        Picasso.with(getContext()).load(R.drawable.meme_fav_two_icon)
                .into(favButton);
        BackendlessDataQuery dataQuery =
                BackendlessHelper.setUpQueryWithOffset(1, 0, "objectId",
                        "memeObjectId = '" + meme.getObjectId() + "' AND deleted = false" +
                                " AND collector = '" + escapeQuotes(ObjectHolder.getInstance().getUser()
                                .getProperty("username").toString())
                                + "'");

        Backendless.Persistence
                .of(MemeCollection.class)
                .find(dataQuery,
                        new AsyncCallback<BackendlessCollection<MemeCollection>>() {
                            @Override
                            public void handleResponse(BackendlessCollection<MemeCollection> result) {
                                if (result.getCurrentPage().size() > 0) {
                                    MemeCollection m = result.getCurrentPage().get(0);
                                    // Soft delete: later lookups filter on deleted = false, so
                                    // this record no longer counts as collected.
                                    m.setDeleted(true);
                                    Backendless.Persistence.save(m, new AsyncCallback<MemeCollection>() {
                                        @Override
                                        public void handleResponse(MemeCollection response) {
                                            mLoading = false;
                                            mDbHelper.deleteRowById(mDbHelper.getCollectionTableName(),
                                                    meme.getObjectId());
                                        }

                                        @Override
                                        public void handleFault(BackendlessFault fault) {
                                            mLoading = false;
                                            MessageHelper.showToast(getContext(), fault.getMessage());
                                            Picasso.with(getContext()).load(R.drawable.meme_fav_icon)
                                                    .into(favButton);
                                        }
                                    });
                                } else {
                                    // No live record on the server, so only the local row is
                                    // removed.
                                    mLoading = false;
                                    mDbHelper.deleteRowById(mDbHelper.getCollectionTableName(),
                                            meme.getObjectId());
                                }
                            }

                            @Override
                            public void handleFault(BackendlessFault fault) {
                                mLoading = false;
                                MessageHelper.showToast(getContext(), fault.getMessage());
                                Picasso.with(getContext()).load(R.drawable.meme_fav_icon)
                                        .into(favButton);
                            }
                        });

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Clears the flag the comment button sets before opening the comment screen, so
            // returning here resets it. If this call throws, every activity in the task is
            // finished and the process exits.
            ObjectHolder.getInstance().setMemeComment(false);
        } catch (Exception e) {
            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }

    }

    @Override
    public void onDestroy() {
        // The database is closed first. The interstitial is then shown as the user leaves this
        // screen, but only if it loaded in time.
        mDbHelper.closeDB();
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        super.onDestroy();
    }


    /**
     * Grid adapter whose header is the full meme view and whose items are the similar memes in
     * mMemeList.
     */
    private class SimilarRecyclerViewAdapter extends HFRecyclerView<Meme> {

        private SimilarRecyclerViewAdapter() {
            super(true, false);
        }

        @Override
        protected RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent) {
            return new ItemViewHolder(inflater.inflate(R.layout.template_item, parent, false));
        }

        @Override
        protected RecyclerView.ViewHolder getHeaderView(LayoutInflater inflater, ViewGroup parent) {
            return new HeaderViewHolder(inflater.inflate(R.layout.display_full_meme_header, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                ((ItemViewHolder) holder).bind(getItem(position));
            } else if (holder instanceof HeaderViewHolder) {
                // Stretches the header across both grid columns. Item cells take one column each.
                StaggeredGridLayoutManager.LayoutParams layoutParams =
                        (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
                ((HeaderViewHolder) holder).bind();
            }
        }

        @Override
        protected RecyclerView.ViewHolder getFooterView(LayoutInflater inflater, ViewGroup parent) {
            // Inflates an item layout but binds nothing into it.
            return new FooterViewHolder(inflater.inflate(R.layout.template_item, parent, false));
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            FooterViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Holds every view of the full-meme header, including the owner strip and its labels.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            CircleImageView profileImage;
            ImageView memeImage;
            TextView owner;
            TextView topTextView;
            TextView botTextView;
            TextView description;
            ImageView option;
            ImageView favButton;
            TextView tagOne;
            TextView tagTwo;
            TextView tagThree;
            Button commentButton;
            View uploadedBreak;
            TextView uploadedTextView;
            TextView viewAllTextView;
            View similarBreak;
            TextView similarTextView;


            RecyclerView uploadedRecyclerView;

            HeaderViewHolder(View itemView) {
                super(itemView);
                profileImage = (CircleImageView) itemView.findViewById(R.id.display_full_meme_profile_image_view);
                memeImage = (ImageView) itemView.findViewById(R.id.display_full_meme_image_view);
                owner = (TextView) itemView.findViewById(R.id.display_full_meme_owner_text_view);
                topTextView = (TextView) itemView.findViewById(R.id.display_full_meme_top_meme_text_view);
                botTextView = (TextView) itemView.findViewById(R.id.display_full_meme_bot_meme_text_view);
                description = (TextView) itemView.findViewById(R.id.display_full_meme_description_text_view);
                option = (ImageView) itemView.findViewById(R.id.display_full_meme_option_image_view);
                favButton = (ImageView) itemView.findViewById(R.id.display_full_meme_collection_image_view);
                tagOne = (TextView) itemView.findViewById(R.id.display_full_meme_tag_one_text_view);
                tagTwo = (TextView) itemView.findViewById(R.id.display_full_meme_tag_two_text_view);
                tagThree = (TextView) itemView.findViewById(R.id.display_full_meme_tag_three_text_view);
                commentButton = (Button) itemView.findViewById(R.id.display_full_meme_comment_button);
                uploadedBreak = itemView.findViewById(R.id.display_full_meme_uploaded_hr);
                uploadedTextView = (TextView) itemView.findViewById(R.id.display_full_meme_uploaded_text_view);
                viewAllTextView = (TextView) itemView.findViewById(R.id.display_full_meme_view_all_text_view);
                similarBreak = itemView.findViewById(R.id.display_full_meme_similar_hr);
                similarTextView = (TextView) itemView.findViewById(R.id.display_full_meme_similar_text_view);
                uploadedRecyclerView = (RecyclerView) itemView.findViewById(R.id.display_full_meme_uploaded_recycler_view);

                // The owner's uploads scroll horizontally inside the vertical grid.
                uploadedRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            }

            /**
             * Each bind loads the images, reattaches every listener and calls setUpUploadedMeme.
             * Any rebind of the header, such as the refresh after a new page arrives, therefore
             * issues another owner query.
             */
            void bind() {
                // Picks the loader by extension. A URL ending in .gif goes to Glide as an animated
                // GIF with resource disk caching, and anything else goes to Picasso. The test is
                // case-sensitive, so .GIF goes to Picasso.
                if (!mMeme.getMemeUrl().endsWith(".gif")) {
                    Picasso.with(getContext())
                            .load(mMeme.getMemeUrl())
                            .error(R.drawable.image_not_found)
                            .placeholder(R.drawable.image_placeholder)
                            .into(memeImage);
                } else {
                    RequestOptions requestOptions = new RequestOptions()
                            .fitCenter()
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .error(R.drawable.image_not_found)
                            .placeholder(R.drawable.image_placeholder);
                    Glide.with(getContext())
                            .asGif()
                            .load(mMeme.getMemeUrl())
                            .apply(requestOptions)
                            .into(memeImage);

                }

                memeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getContext(), ViewImageActivity.class);
                        i.putExtra("imageUrl", mMeme.getMemeUrl());
                        // Increments the shared open counter before the full-screen viewer starts.
                        ObjectHolder.getInstance().setOpenCount(ObjectHolder.getInstance().getOpenCount() + 1);
                        startActivity(i);
                    }
                });


                option.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<String> listPermissionsNeeded = new ArrayList<>();
                        // Requests write access only if it is not granted. The dialog opens
                        // straight away without waiting for the user's answer.
                        if (ContextCompat.checkSelfPermission(getContext(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED) {
                            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                        if (!listPermissionsNeeded.isEmpty()) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                                    REQUEST_ID_MULTIPLE_PERMISSIONS);
                        }

                        new MaterialDialog.Builder(getContext())
                                .items(R.array.display_full_meme_option)
                                .negativeText("Cancel")
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                        // Positions follow the order of the option array. 0 shares
                                        // the image URL as plain text, 1 downloads the image, and
                                        // any other position opens the report screen.
                                        if (position == 0) {
                                            Intent share = new Intent(android.content.Intent.ACTION_SEND);
                                            share.setType("text/plain");
                                            share.putExtra(Intent.EXTRA_SUBJECT,
                                                    getString(R.string.app_name));
                                            share.putExtra(Intent.EXTRA_TEXT, mMeme.getMemeUrl());
                                            startActivity(Intent.createChooser(share, "Share"));
                                        } else if (position == 1) {
                                            // Creates a folder named after the app on
                                            // external storage.
                                            File file = new File(Environment.getExternalStorageDirectory()
                                                    + "/"
                                                    + getString(R.string.app_name));
                                            if (!file.exists()) {
                                                file.mkdirs();
                                            }
                                            DownloadManager downloadmanager = (DownloadManager) getActivity().
                                                    getSystemService(Context.DOWNLOAD_SERVICE);
                                            Uri uri = Uri.parse(mMeme.getMemeUrl());
                                            DownloadManager.Request request = new DownloadManager.Request(uri);
                                            // Allows Wi-Fi and mobile data but not roaming.
                                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                                                    .setAllowedOverRoaming(false)
                                                    .setTitle("Downloading Image")
                                                    .setDescription("Please wait")
                                                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES,
                                                            getString(R.string.app_name) + "/" + UUID.randomUUID().toString() + "." + mMeme.getMemeUrl().split("\\.")[mMeme.getMemeUrl()
                                                            .split("\\.").length - 1]);

                                            try {
                                                downloadmanager.enqueue(request);
                                                MessageHelper.showToast(getContext(),
                                                        "Downloading.....");
                                            } catch (SecurityException e) {
                                                // Older devices refuse public storage without the permission.
                                                MessageHelper.showToast(getContext(), "Failed to download, please allow the storage permission");
                                            }
                                        } else {
                                            // Stores the report text, including the meme id,
                                            // before the report screen opens.
                                            ObjectHolder.getInstance().setReportContent("Report Meme, ObjectID: " + mMeme.getObjectId() + " \n");
                                            List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                                            setupFragmentDataList.add(new SetupFragmentData("Report", "ReportFragment", "", ""));
                                            ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                                            startActivity(new Intent(getContext(), SingleActivity.class));
                                        }
                                    }
                                })
                                .show();
                    }
                });

                commentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The post id and the comment flag are read by the comment screen.
                        // onResume sets the flag back to false on return.
                        ObjectHolder.getInstance().setPostCommentId(mMeme.getObjectId());
                        ObjectHolder.getInstance().setMemeComment(true);
                        List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                        setupFragmentDataList.add(new SetupFragmentData("Comment", "CommentFragment", "", ""));
                        ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                        startActivity(new Intent(getContext(), SingleActivity.class));
                    }
                });


                viewAllTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same owner filter as the upload strip, but this one does not exclude the
                        // current meme. The owner's name becomes the screen title.
                        String whereClause = "owner = '" + escapeQuotes(mMeme.getOwner()) + "'" + " AND deleted =" +
                                " false AND display = true";
                        List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                        setupFragmentDataList.add(new SetupFragmentData(mMeme.getOwner(), "MemeListFragment", whereClause, mSortBy));
                        ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                        startActivity(new Intent(getActivity(), SingleActivity.class));
                    }
                });
                // The icon reflects the local table, not the server. The table is updated in the
                // add and remove callbacks.
                if (mDbHelper.isRowExistById(mDbHelper.getCollectionTableName(), mMeme.getObjectId())) {
                    Picasso.with(getContext()).load(R.drawable.meme_fav_icon)
                            .into(favButton);
                } else {
                    Picasso.with(getContext()).load(R.drawable.meme_fav_two_icon)
                            .into(favButton);
                }

                favButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks are ignored while mLoading is set, which covers a pending similar
                        // page as well as a pending add or remove.
                        if (!mLoading) {
                            if (ObjectHolder.getInstance().getUser() != null) {
                                // Add or remove is decided from the local table, which changes
                                // only after the server replies.
                                if (!mDbHelper.isRowExistById(mDbHelper.getCollectionTableName(), mMeme.getObjectId())) {
                                    addToCollection(mMeme, favButton);
                                } else {
                                    removeFromCollection(mMeme, favButton);
                                }
                            } else {
                                MessageHelper.showToast(getContext(), "Please login first");
                            }
                        }

                    }
                });

                owner.setText(mMeme.getOwner());
                owner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens a user list filtered by exact username match, using the trimmed
                        // and quote-escaped owner name. The profile image below does the same.
                        List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                        setupFragmentDataList.add(new SetupFragmentData("Search Result",
                                "UserListFragment",
                                "username = '"
                                        + escapeQuotes(mMeme.getOwner().trim()) + "'",
                                "username"));
                        ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                        Intent i = new Intent(getActivity(), SingleActivity.class);
                        startActivity(i);
                    }
                });
                // The text null counts as no profile picture, and the default avatar is shown
                // instead. Calling equals requires the field itself not to be a Java null.
                if (!mMeme.getProfileUrl().equals("null")) {
                    Picasso.with(getContext())
                            .load(mMeme.getProfileUrl())
                            .error(R.drawable.no_profile_image)
                            .fit()
                            .into(profileImage);
                } else {
                    Picasso.with(getContext())
                            .load(R.drawable.no_profile_image)
                            .into(profileImage);
                }
                profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                        setupFragmentDataList.add(new SetupFragmentData("Search Result",
                                "UserListFragment",
                                "username = '"
                                        + escapeQuotes(mMeme.getOwner().trim()) + "'",
                                "username"));
                        ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                        Intent i = new Intent(getActivity(), SingleActivity.class);
                        startActivity(i);
                    }
                });
                // Description and caption views become visible only for values other than the text
                // null. Otherwise they keep their layout state.
                if (!mMeme.getDescription().equals("null")) {
                    description.setVisibility(View.VISIBLE);
                    description.setText(mMeme.getDescription());
                }
                if (!mMeme.getTopText().equals("null")) {
                    topTextView.setVisibility(View.VISIBLE);
                    topTextView.setText(mMeme.getTopText());
                }
                if (!mMeme.getBotText().equals("null")) {
                    botTextView.setVisibility(View.VISIBLE);
                    botTextView.setText(mMeme.getBotText());
                }

                // Each visible tag searches for its trimmed text. otherTag has no view of its own
                // but is still matched by searchTag.
                if (!mMeme.getTagOne().equals("null")) {
                    tagOne.setVisibility(View.VISIBLE);
                    tagOne.setText(mMeme.getTagOne());
                    tagOne.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            searchTag(mMeme.getTagOne().trim());
                        }
                    });
                }
                if (!mMeme.getTagTwo().equals("null")) {
                    tagTwo.setVisibility(View.VISIBLE);
                    tagTwo.setText(mMeme.getTagTwo());
                    tagTwo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            searchTag(mMeme.getTagTwo().trim());
                        }
                    });
                }
                if (!mMeme.getTagThree().equals("null")) {
                    tagThree.setVisibility(View.VISIBLE);
                    tagThree.setText(mMeme.getTagThree());
                    tagThree.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            searchTag(mMeme.getTagThree().trim());
                        }
                    });
                }

                // The header owns the views the owner query fills in, so this query starts from
                // the header binding.
                setUpUploadedMeme(uploadedRecyclerView,
                        uploadedBreak,
                        uploadedTextView,
                        viewAllTextView);

            }
        }

        /**
         * Grid cell for one similar meme. It always loads through Picasso and always hides the GIF
         * marker.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            CardView cv;
            ImageView image;
            ImageView playGif;

            ItemViewHolder(View _view) {
                super(_view);
                cv = (CardView) _view.findViewById(R.id.template_item_card_view);
                image = (ImageView) _view.findViewById(R.id.template_item_image_view);
                playGif = (ImageView) _view.findViewById(R.id.template_item_gif_image);
            }

            void bind(final Meme item) {
                playGif.setVisibility(View.GONE);
                Picasso.with(getContext())
                        .load(item.getMemeUrl())
                        .error(R.drawable.image_not_found)
                        .placeholder(R.drawable.image_placeholder)
                        .into(image);
                // Opens another full view of the tapped meme in a new SingleActivity. The meme is
                // stored in ObjectHolder, and the new fragment's onCreate reads it from there.
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                        setupFragmentDataList.add(new SetupFragmentData("Animeme", "DisplayFullMemeFragment", "", ""));
                        ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                        ObjectHolder.getInstance().setMeme(item);
                        ObjectHolder.getInstance().setOpenCount(ObjectHolder.getInstance().getOpenCount() + 1);
                        startActivity(new Intent(getContext(), SingleActivity.class));
                    }
                });

            }
        }
    }

    /**
     * Adapter for the owner's horizontal strip. It shows the list from the owner query as it is
     * and opens a meme's full view when tapped.
     */
    private class DisplayUserUploadedRecyclerViewAdapter extends RecyclerView.Adapter<DisplayUserUploadedRecyclerViewAdapter.DisplayUserViewHolder> {
        List<Meme> memeList;
        int type = 0;

        DisplayUserUploadedRecyclerViewAdapter(List<Meme> _meme) {
            this.memeList = _meme;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public DisplayUserViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.display_user_item, viewGroup, false);
            return new DisplayUserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DisplayUserViewHolder displayViewHolder, final int position) {
            // fit sizes the image to the cell, so it loads only after the view has been measured.
            Picasso.with(getContext())
                    .load(memeList.get(position).getMemeUrl())
                    .fit()
                    .into(displayViewHolder.image);
            displayViewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                    setupFragmentDataList.add(new SetupFragmentData("Animeme", "DisplayFullMemeFragment", "", ""));
                    ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                    // Uses the position captured when this holder was bound, which matches the
                    // meme shown because the list is never changed after construction.
                    ObjectHolder.getInstance().setMeme(memeList.get(position));
                    ObjectHolder.getInstance().setOpenCount(ObjectHolder.getInstance().getOpenCount() + 1);
                    startActivity(new Intent(getContext(), SingleActivity.class));
                }
            });

        }

        @Override
        public int getItemCount() {
            return memeList.size();
        }

        public int getType() {
            return type;
        }

        public void setType(int _type) {
            this.type = _type;
        }

        class DisplayUserViewHolder extends RecyclerView.ViewHolder {
            CardView cv;
            ImageView image;

            DisplayUserViewHolder(View _view) {
                super(_view);
                cv = (CardView) _view.findViewById(R.id.display_user_card_view);
                image = (ImageView) _view.findViewById(R.id.display_user_image_view);


            }
        }
    }
}
