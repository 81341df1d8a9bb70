/*
 * Shows a paged, pull-to-refresh list of wallpaper records fetched from Backendless, where each
 * card offers like, comment, collection, full-screen view, share, download, report, block and
 * delete actions. onCreate builds the where clause from the logged-in user, the fragment arguments
 * and the local block list. The first page is loaded by setUserVisibleHint or by onCreateView;
 * after that, scrolling to the bottom calls loadNextList and a swipe calls refreshWallpaperList.
 * The shared mLoading flag is checked by the swipe, paging, like, collection and delete entry
 * points, so those are refused while a request is marked in flight. Local DBHelper tables record
 * which wallpapers this device liked or collected, and onBindViewHolder draws icons from them;
 * navigation elsewhere stores a setup list in ObjectHolder and then starts SingleActivity.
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
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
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
import com.squareup.picasso.Picasso;
import com.victor.loading.rotate.RotateLoading;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Friend;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.model.Wallpaper;
import com.norlazo.animeme.model.WallpaperCollection;
import com.norlazo.animeme.utilities.BackendlessHelper;
import com.norlazo.animeme.utilities.DBHelper;
import com.norlazo.animeme.utilities.DateHelper;
import com.norlazo.animeme.utilities.MessageHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class WallpaperListFragment extends Fragment {
    /**
     * Request code passed along with the storage permission request made in listAlertBuilder.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 0;

    // ui
    private RecyclerView mWallpaperRecycleView;
    /**
     * Created anew by setupWallpaperList on both its success and fault paths; loadNextList and
     * refreshWallpaperList call into it and so depend on that first load having finished.
     */
    private WallpaperRecyclerViewAdapter mWallpaperRecyclerViewAdapter;
    /**
     * Made visible when the first page comes back empty; only a refresh that returns rows hides it
     * again.
     */
    private ImageView mEmptyListImageView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Spinner started when the view is created and by paging or reloads, and stopped in each
     * request callback.
     */
    RotateLoading mProgressbar;

    /**
     * Kept as a field so a successful refresh can jump the list back to the first row.
     */
    private LinearLayoutManager mLayoutManager;

    /**
     * Rows asked for per request; the scroll listener also uses it to tell whether the last page
     * was full.
     */
    private int mPageSize = 30;
    /**
     * Start row of the most recently requested page: loadNextList moves it forward before querying
     * and moves it back on a fault, and a successful refresh resets it to 0.
     */
    private int mOffset = 0;
    /**
     * Starts as true so swipes, likes, collection taps and deletes are refused until the first
     * page has arrived.
     */
    boolean mLoading = true;

    /**
     * Local store for liked ids, collected ids and the friend/block list; opened in onCreate and
     * closed in onDestroy.
     */
    private DBHelper mDbHelper;

    /**
     * Set the first time the fragment becomes visible, so later visibility changes never load
     * again.
     */
    private boolean mFragmentLoaded = false;
    /**
     * Records whether the view already existed at that first visibility; when it did not,
     * onCreateView starts the load instead.
     */
    private boolean mIsViewShown = false;
    /**
     * Backendless where clause shared by every list query; built in onCreate and extended by
     * blockUser.
     */
    private String mWhereClause = "";
    /**
     * Newest rows first unless the arguments supply a sortBy.
     */
    private String mSortBy = "created DESC";



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be created before the block list is read a few lines below.
        mDbHelper = new DBHelper(getActivity());

        Bundle bundle = getArguments();
        // Read now but applied only after the argument clause is chosen, so the exclusions are
        // appended to whichever clause wins.
        List<Friend> blackList = mDbHelper.getAllBlackList();

        // Because AND binds tighter than OR, the clause means (own rows not deleted) OR (displayed
        // rows not deleted); a quote in the username is doubled, so a'b becomes a''b inside the
        // literal.
        if (ObjectHolder.getInstance().getUser() != null) {
            mWhereClause = "owner = '" + ObjectHolder.getInstance().getUser().getProperty("username").toString().replace("'", "''") + "' AND deleted = false OR display = true AND deleted = false";
        } else {
            // Without a logged-in user only rows that are displayed and not deleted are listed.
            mWhereClause = "display = true AND deleted = false";
        }

        if (bundle != null) {
            // A non-empty whereClause argument replaces the default clause entirely instead of
            // being combined with it.
            if (!bundle.getString("whereClause", "").isEmpty() && !bundle.getString("whereClause", "").equals("")) {
                mWhereClause = bundle.getString("whereClause", "");
            }
            // A non-empty sortBy argument replaces the newest-first default.
            if (!bundle.getString("sortBy", "").isEmpty()) {
                mSortBy = bundle.getString("sortBy", "");
            }
        }

        // hide posts of blocked users; quotes are doubled for the where clause
        for (Friend friend : blackList) {
            String username = friend.getUsername();
            if (username.contains("'")) {
                username = username.replace("'", "''");
            }

            // Example: with one blocked user x and no user logged in, the clause becomes "display
            // = true AND deleted = false AND owner != 'x'".
            mWhereClause += " AND owner != '" + username + "'";
        }
    }

    /**
     * Loads the first page only on the first time the fragment becomes visible. If the view does
     * not exist yet, it leaves mIsViewShown false so onCreateView performs the load.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && mFragmentLoaded == false) {
            mFragmentLoaded = true;
            if (getView() != null) {
                mIsViewShown = true;
                setupWallpaperList();
            } else {
                mIsViewShown = false;

            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wallpaper_list_fragment, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.wallpaper_list_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshes only when no request is flagged; otherwise the indicator is turned off
                // at once so the gesture does not spin with nothing behind it.
                if (!mLoading) {
                    refreshWallpaperList(false);
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        mProgressbar = (RotateLoading) rootView.findViewById(R.id.wallpaper_list_progress_bar);
        // Started before any request is sent; the setupWallpaperList callbacks stop it.
        mProgressbar.start();

        // Recycler View
        mWallpaperRecycleView = (RecyclerView) rootView.findViewById(R.id.wallpaper_list_recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mWallpaperRecycleView.setLayoutManager(mLayoutManager);

        mEmptyListImageView = (ImageView) rootView.findViewById(R.id.wallpaper_list_empty_list_image_view);

        try {
            // Screen titles for which the list loads as soon as its view is built, without waiting
            // for a visibility call.
            String titleList[] = {"Search Result", "Upload", "New", "Uploaded"};

            // Loads now when the fragment became visible before its view existed, or when the
            // first entry of ObjectHolder's setup list has one of the titles above.
            if ((!mIsViewShown && mFragmentLoaded)
                    || Arrays.asList(titleList).contains(ObjectHolder.getInstance().getSetupFragmentDataList().get(0).getTitle())) {
                setupWallpaperList();
            }
        } catch (Exception e) {
            // Any exception here, for example get(0) on an empty setup list, finishes the task and
            // ends the process.
            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }

        return rootView;
    }

    // ---------------------------- ADAPTER --------------------------------
    private class WallpaperRecyclerViewAdapter extends RecyclerView.Adapter<WallpaperRecyclerViewAdapter.ViewHolder> {
        /**
         * Adapter that binds one Wallpaper per card; it holds this list reference directly,
         * replaceList swaps it and addItems appends to it.
         */
        List<Wallpaper> wallpaperList;

        WallpaperRecyclerViewAdapter(List<Wallpaper> wallpaperList) {
            this.wallpaperList = wallpaperList;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recycleView) {
            super.onAttachedToRecyclerView(recycleView);
        }

        class MyOnClickListener implements View.OnClickListener {
            MyOnClickListener() {}

            @Override
            public void onClick(View view) {
                mWallpaperRecycleView.getChildPosition(view);
            }
        }

        @Override
        public WallpaperRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each card is inflated from wallpaper_item; the click listener is attached to the
            // whole card.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.wallpaper_item, parent, false);
            v.setOnClickListener(new MyOnClickListener());

            // Every holder created is a WallpaperViewHolder, and the cast in onBindViewHolder
            // relies on that.
            WallpaperRecyclerViewAdapter.WallpaperViewHolder holder = new WallpaperRecyclerViewAdapter.WallpaperViewHolder(v);

            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // Holders are recycled, so the overlay is reset to hidden here; otherwise a card
            // expanded for an earlier row would appear expanded for this one.
            final WallpaperViewHolder wallpaperHolder = (WallpaperViewHolder) holder;
            wallpaperHolder.visible = false;
            wallpaperHolder.profileImage.setVisibility(View.GONE);
            wallpaperHolder.owner.setVisibility(View.GONE);
            wallpaperHolder.optionIcon.setVisibility(View.GONE);
            wallpaperHolder.tagContainer.setVisibility(View.GONE);
            wallpaperHolder.buttonContainer.setVisibility(View.GONE);

            wallpaperHolder.owner.setText(wallpaperList.get(position).getOwner());
            // Tapping the owner name opens a user search for exactly that username, passed as
            // title, fragment name, where clause and sort key.
            wallpaperHolder.owner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                    setupFragmentDataList.add(new SetupFragmentData("Search Result", "UserListFragment", "username = '" + wallpaperList.get(position).getOwner().trim().replace("'", "''") + "'", "username"));
                    ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                    startActivity(new Intent(getActivity(), SingleActivity.class));
                }
            });

            // A literal "null" string marks a missing profile URL, which gets the default avatar;
            // a URL that fails to load falls back to the same drawable.
            if (!wallpaperList.get(position).getProfileUrl().equals("null")) {
                Picasso.with(getContext()).load(wallpaperList.get(position).getProfileUrl())
                        .error(R.drawable.no_profile_image).fit().into(wallpaperHolder.profileImage);
            } else {
                Picasso.with(getContext()).load(R.drawable.no_profile_image).into(wallpaperHolder.profileImage);
            }
            wallpaperHolder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                    setupFragmentDataList.add(new SetupFragmentData("Search Result", "UserListFragment", "username = '" + wallpaperList.get(position).getOwner().trim().replace("'", "''") + "'", "username"));
                    ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                    startActivity(new Intent(getActivity(), SingleActivity.class));
                }
            });

            // The placeholder shows while the image downloads, and image_not_found replaces it if
            // loading fails.
            Picasso.with(getContext()).load(wallpaperList.get(position).getWallpaperUrl()).error(R.drawable.image_not_found)
                    .placeholder(R.drawable.image_placeholder).into(wallpaperHolder.wallpaperImage);
            wallpaperHolder.wallpaperImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the image toggles the overlay, and the holder's visible flag
                    // records its state. Showing fades in each part, while hiding is immediate.
                    if (wallpaperHolder.visible) {
                        wallpaperHolder.visible = false;
                        wallpaperHolder.profileImage.setVisibility(View.GONE);
                        wallpaperHolder.owner.setVisibility(View.GONE);
                        wallpaperHolder.optionIcon.setVisibility(View.GONE);
                        wallpaperHolder.tagContainer.setVisibility(View.GONE);
                        wallpaperHolder.buttonContainer.setVisibility(View.GONE);
                    } else {
                        wallpaperHolder.visible = true;
                        wallpaperHolder.profileImage.setVisibility(View.VISIBLE);
                        wallpaperHolder.profileImage.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
                        wallpaperHolder.owner.setVisibility(View.VISIBLE);
                        wallpaperHolder.owner.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
                        wallpaperHolder.optionIcon.setVisibility(View.VISIBLE);
                        wallpaperHolder.optionIcon.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
                        wallpaperHolder.tagContainer.setVisibility(View.VISIBLE);
                        wallpaperHolder.tagContainer.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
                        wallpaperHolder.buttonContainer.setVisibility(View.VISIBLE);
                        wallpaperHolder.buttonContainer.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));

                    }
                }
            });

            // TAG
            if (!wallpaperList.get(position).getTagOne().equals("null")) {
                // A tag equal to "null" is hidden; otherwise a tap runs searchTag on the trimmed
                // text. Both branches set visibility because holders are recycled.
                wallpaperHolder.tagOne.setVisibility(View.VISIBLE);
                wallpaperHolder.tagOne.setText(wallpaperList.get(position).getTagOne());
                wallpaperHolder.tagOne.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchTag(wallpaperList.get(position).getTagOne().trim());
                    }
                });
            } else {
                wallpaperHolder.tagOne.setVisibility(View.GONE);
            }
            if (!wallpaperList.get(position).getTagTwo().equals("null")) {
                wallpaperHolder.tagTwo.setVisibility(View.VISIBLE);
                wallpaperHolder.tagTwo.setText(wallpaperList.get(position).getTagTwo());
                wallpaperHolder.tagTwo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchTag(wallpaperList.get(position).getTagTwo().trim());
                    }
                });
            } else {
                wallpaperHolder.tagTwo.setVisibility(View.GONE);
            }
            if (!wallpaperList.get(position).getTagThree().equals("null")) {
                wallpaperHolder.tagThree.setVisibility(View.VISIBLE);
                wallpaperHolder.tagThree.setText(wallpaperList.get(position).getTagThree());
                wallpaperHolder.tagThree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchTag(wallpaperList.get(position).getTagThree().trim());
                    }
                });
            } else {
                wallpaperHolder.tagThree.setVisibility(View.GONE);
            }

            // LIST ICON
            wallpaperHolder.optionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Chooses the menu. No user gives without_login_option; a user who is not the
                    // owner and whose type is 2 or less gives without_delete_option; the owner, or
                    // any user with type above 2, gets with_delete_option. Example: type 1 user a
                    // on b's post gets no delete entry, and on a's own post gets it.
                    if (ObjectHolder.getInstance().getUser() == null) {
                        listAlertBuilder(R.array.without_login_option, wallpaperList.get(position));

                    } else if (!ObjectHolder.getInstance().getUser().getProperty("username").equals(wallpaperList.get(position).getOwner())
                            && (int)ObjectHolder.getInstance().getUser().getProperty("type") <= 2) {

                        listAlertBuilder(R.array.without_delete_option, wallpaperList.get(position));
                    } else {
                        listAlertBuilder(R.array.with_delete_option, wallpaperList.get(position));
                    }
                }
            });

            // The filled heart means this device has a liked row for the wallpaper in the local
            // table, not that the server says so.
            if (mDbHelper.isRowExistById(mDbHelper.getLikedTableName(), wallpaperList.get(position).getObjectId())) {
                Picasso.with(getContext()).load(R.drawable.like_icon).into(wallpaperHolder.sukiImage);
            } else {
                Picasso.with(getContext()).load(R.drawable.like_two_icon).into(wallpaperHolder.sukiImage);
            }
            // Counts of zero or less leave the label blank instead of showing 0.
            if (wallpaperList.get(position).getLiked() > 0) {
                wallpaperHolder.suki.setText(String.valueOf(wallpaperList.get(position).getLiked()));
            } else {
                wallpaperHolder.suki.setText("");
            }
            if (wallpaperList.get(position).getComment() > 0) {
                wallpaperHolder.comment.setText(String.valueOf(wallpaperList.get(position).getComment()));
            } else {
                wallpaperHolder.comment.setText("");
            }

            wallpaperHolder.sukiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A like is accepted once per wallpaper per device, because the local liked
                    // table blocks repeats, and never while another request is flagged; there is
                    // no unlike path.
                    if (!mDbHelper.isRowExistById(mDbHelper.getLikedTableName(), wallpaperList.get(position).getObjectId())
                            && !mLoading) {
                        // The displayed count is passed so addLike can show count plus one at once
                        // and restore the old number on failure.
                        addLike(wallpaperList.get(position).getObjectId(), wallpaperHolder.sukiImage, wallpaperHolder.suki, wallpaperList.get(position).getLiked());
                    }
                }
            });
            wallpaperHolder.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The target id and the wallpaper-comment flag are stored in ObjectHolder
                    // before the comment screen starts; onResume clears the flag when this screen
                    // returns.
                    ObjectHolder.getInstance().setPostCommentId(wallpaperList.get(position).getObjectId());
                    ObjectHolder.getInstance().setWallpaperComment(true);

                    List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                    setupFragmentDataList.add(new SetupFragmentData("Comment", "CommentFragment", "", ""));
                    ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                    startActivity(new Intent(getContext(), SingleActivity.class));
                }
            });
            // admin accounts can make a wallpaper visible with a long press
            wallpaperHolder.commentButton.setOnLongClickListener(view -> {
                // Only a logged-in user whose username matches one of the two names below gets the
                // confirmation dialog; returning true consumes the long press either way, so the
                // normal comment click does not also fire.
                if (ObjectHolder.getInstance().getUser() != null) {
                    if (ObjectHolder.getInstance().getUser().getProperty("username").equals("AdminOne")
                            || ObjectHolder.getInstance().getUser().getProperty("username").equals("AdminTwo")) {

                        updateWallpaper(wallpaperList.get(position));
                    }
                }

                return true;
            });


            // The collection icon also reflects only the local collection table.
            if (mDbHelper.isRowExistById(mDbHelper.getCollectionTableName(), wallpaperList.get(position).getObjectId())) {
                Picasso.with(getContext()).load(R.drawable.meme_fav_icon).into(wallpaperHolder.collectionImage);
            } else {
                Picasso.with(getContext()).load(R.drawable.meme_fav_two_icon).into(wallpaperHolder.collectionImage);
            }
            wallpaperHolder.favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between adding and removing based on the local table; a login is
                    // required because collection rows on the server are keyed by the collector's
                    // username.
                    if (!mLoading) {
                        if(ObjectHolder.getInstance().getUser() != null) {
                            if (!mDbHelper.isRowExistById(mDbHelper.getCollectionTableName(), wallpaperList.get(position).getObjectId())) {
                                addToCollection(wallpaperList.get(position), wallpaperHolder.collectionImage);
                            } else {
                                removeFromCollection(wallpaperList.get(position), wallpaperHolder.collectionImage);
                            }
                        } else {
                            MessageHelper.showToast(getContext(), "Please login first");
                        }
                    }
                }
            });

            wallpaperHolder.viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The viewer receives only the image URL; a shared open counter in
                    // ObjectHolder is incremented on each view.
                    Intent intent = new Intent(getContext(), ViewImageActivity.class);
                    intent.putExtra("imageUrl", wallpaperList.get(position).getWallpaperUrl());
                    ObjectHolder.getInstance().setOpenCount(ObjectHolder.getInstance().getOpenCount() + 1);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return wallpaperList.size();
        }

        class WallpaperViewHolder extends WallpaperRecyclerViewAdapter.ViewHolder {
            /**
             * Per-card overlay state read by the image tap; onBindViewHolder resets it to false.
             */
            boolean visible = false;
            TextView owner;
            ImageView wallpaperImage;
            CircleImageView profileImage;
            ImageView optionIcon;
            TextView tagOne;
            TextView tagTwo;
            TextView tagThree;
            TextView suki, comment;
            ImageView sukiImage;
            ImageView collectionImage;
            LinearLayout tagContainer;
            LinearLayout buttonContainer;
            LinearLayout sukiButton;
            LinearLayout commentButton;
            LinearLayout favButton;
            LinearLayout viewButton;

            WallpaperViewHolder(View itemView) {
                super(itemView);

                owner = itemView.findViewById(R.id.wallpaper_item_owner_text_view);
                wallpaperImage = itemView.findViewById(R.id.wallpaper_item_image_view);
                profileImage = itemView.findViewById(R.id.wallpaper_item_profile_image_view);
                optionIcon = itemView.findViewById(R.id.wallpaper_item_option_image_view);
                tagOne = itemView.findViewById(R.id.wallpaper_item_tag_one_text_view);
                tagTwo = itemView.findViewById(R.id.wallpaper_item_tag_two_text_view);
                tagThree = itemView.findViewById(R.id.wallpaper_item_tag_three_text_view);
                suki = itemView.findViewById(R.id.wallpaper_item_suki_text_view);
                comment = itemView.findViewById(R.id.wallpaper_item_comment_text_view);
                sukiImage = itemView.findViewById(R.id.wallpaper_item_suki_image_view);
                collectionImage = itemView.findViewById(R.id.wallpaper_item_collection_image_view);
                tagContainer = itemView.findViewById(R.id.wallpaper_item_tag_container);
                buttonContainer = itemView.findViewById(R.id.wallpaper_item_button_container);
                sukiButton = itemView.findViewById(R.id.wallpaper_item_suki_button_container);
                commentButton = itemView.findViewById(R.id.wallpaper_item_comment_button_container);
                favButton = itemView.findViewById(R.id.wallpaper_item_fav_button_container);
                viewButton = itemView.findViewById(R.id.wallpaper_item_view_button_container);

            }
        }

        /**
         * Base holder type named in the adapter's generic signature; WallpaperViewHolder is its
         * only subclass here.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Used by refresh: replaces the list reference and redraws every row, so the new first
         * page replaces all earlier pages.
         */
        private void replaceList(List<Wallpaper> list) {
            this.wallpaperList = list;
            this.notifyDataSetChanged();
        }

        /**
         * Used by paging: appends to the current list in place, so that list must support addAll;
         * the whole data set is redrawn afterwards.
         */
        private void addItems(List<Wallpaper> list) {
            this.wallpaperList.addAll(list);
            this.notifyDataSetChanged();
        }
    }

    // -------------------------------------------------------------------------


    private void setupWallpaperList() {
        // Asks for mPageSize rows from mOffset with the shared sort and where clause; the adapter
        // and scroll listener are installed only when the response arrives.
        BackendlessDataQuery getWallpaperListQuery = BackendlessHelper.setUpQueryWithOffset(mPageSize, mOffset, mSortBy, mWhereClause);
        Backendless.Persistence.of(Wallpaper.class).find(getWallpaperListQuery, new AsyncCallback<BackendlessCollection<Wallpaper>>() {
            @Override
            public void handleResponse(BackendlessCollection<Wallpaper> response) {
                // An empty first page shows the empty image, but an adapter is still installed so
                // a later refresh has one to fill.
                if (response.getCurrentPage().size() < 1) {
                    mEmptyListImageView.setVisibility(View.VISIBLE);
                    Picasso.with(getContext()).load(R.drawable.list_is_empty)
                            .resize(200, 200).into(mEmptyListImageView);
                }

                mProgressbar.stop();
                // Cleared before the adapter goes in, which enables swipes, taps and paging.
                mLoading = false;
                mWallpaperRecyclerViewAdapter = new WallpaperRecyclerViewAdapter(response.getCurrentPage());
                mWallpaperRecycleView.setAdapter(mWallpaperRecyclerViewAdapter);
                // load the next page when the end of the list is reached
                mWallpaperRecycleView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // Pages only after a full page: at offset 30 with page size 30, 60 items
                        // are needed. If the last page brought 12 (42 items), 42 < 60 stops
                        // paging. canScrollVertically(1) false means the bottom was reached, and
                        // !mLoading stops repeated scroll events from sending duplicate requests.
                        if ((mWallpaperRecycleView.getAdapter().getItemCount() >= mOffset + mPageSize) && (!mWallpaperRecycleView.canScrollVertically(1)) && !mLoading) {
                            loadNextList();
                        }
                    }
                });
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                MessageHelper.showToast(getActivity(), fault.getMessage());
                // an empty adapter lets a later refresh fill the list
                mLoading = false;
                mWallpaperRecyclerViewAdapter = new WallpaperRecyclerViewAdapter(new ArrayList<Wallpaper>());
                mWallpaperRecycleView.setAdapter(mWallpaperRecyclerViewAdapter);
            }
        });
    }

    /**
     * Sets the flag before moving the offset so scroll events during the request cannot start a
     * second one.
     */
    private void loadNextList() {
        mProgressbar.start();
        mLoading = true;
        // Example: after the first page, offset 0 becomes 30, so rows 30 to 59 are requested.
        mOffset = mOffset + mPageSize;
        BackendlessDataQuery getWallpaperListQuery = BackendlessHelper.setUpQueryWithOffset(mPageSize, mOffset, mSortBy, mWhereClause);
        Backendless.Persistence.of(Wallpaper.class).find(getWallpaperListQuery, new AsyncCallback<BackendlessCollection<Wallpaper>>() {
            @Override
            public void handleResponse(BackendlessCollection<Wallpaper> response) {
                mProgressbar.stop();
                // An empty page adds nothing, and the item count then stays below offset plus page
                // size, so the scroll listener stops asking for more.
                if (response != null && response.getCurrentPage().size() > 0) {
                    mWallpaperRecyclerViewAdapter.addItems(response.getCurrentPage());
                }
                mLoading = false;
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                MessageHelper.showToast(getActivity(), fault.getMessage());
                // Rolls the offset back so the next scroll to the bottom requests the same page
                // again.
                mOffset -= mPageSize;
                mLoading = false;
            }
        });
    }

    /**
     * Fetches the first page again and replaces the list. The spinner is shown only when
     * isReloadList is true, as after a delete or display change; a swipe relies on its own
     * indicator.
     */
    final void refreshWallpaperList(boolean isReloadList) {
        mLoading = true;
        if (isReloadList) {
            mProgressbar.start();
        }

        // Offset 0 is passed directly; mOffset itself is reset only once rows actually arrive.
        BackendlessDataQuery getWallpaperListQuery = BackendlessHelper.setUpQueryWithOffset(mPageSize, 0, mSortBy, mWhereClause);
        Backendless.Persistence.of(Wallpaper.class).find(getWallpaperListQuery, new AsyncCallback<BackendlessCollection<Wallpaper>>() {
            @Override
            public void handleResponse(BackendlessCollection<Wallpaper> response) {
                // A response with no rows leaves the current list, offset and empty image as they
                // were.
                if (response != null && response.getCurrentPage().size() > 0) {
                    mWallpaperRecyclerViewAdapter.replaceList(response.getCurrentPage());
                    mEmptyListImageView.setVisibility(View.GONE);
                    mOffset = 0;

                    // Jumping to the top puts the paging check back at the start of the new first
                    // page.
                    mLayoutManager.scrollToPositionWithOffset(0, 0);
                }
                mLoading = false;
                mProgressbar.stop();
                // The swipe indicator is stopped on both the success and fault paths.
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
        try{
            // Clears the wallpaper-comment flag set before the comment screen opened; any
            // exception finishes the task and ends the process.
            ObjectHolder.getInstance().setWallpaperComment(false);
        } catch (Exception e) {
            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }

    }

    @Override
    public void onDestroy() {
        // Closes the local database opened in onCreate.
        mDbHelper.closeDB();

        super.onDestroy();
    }

    /**
     * Builds a search clause that matches the tag text anywhere within any of the four tag
     * columns, limited to displayed, non-deleted rows. For example, "cat" matches "black cat". It
     * then opens this list type in SingleActivity, sorted newest first.
     */
    private void searchTag(String text) {
        text = text.replace("'", "''");
        String whereClause = "(tagOne LIKE '%" + text + "%' OR tagTwo LIKE '%" + text + "%' OR tagThree LIKE '%" + text + "%' OR otherTag LIKE '%" + text + "%') AND display = true AND deleted = false";

        List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
        setupFragmentDataList.add(new SetupFragmentData("Search Result", "WallpaperListFragment", whereClause, "created DESC"));
        ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);

        startActivity(new Intent(getActivity(), SingleActivity.class));
    }

    /**
     * Shows the like immediately, then re-reads the wallpaper from the server and saves its
     * current liked value plus one, so the increment starts from the server count rather than the
     * count shown on the card. Success records the id locally; every failure path restores the
     * empty icon and currentLike.
     */
    private void addLike(String objectId, final ImageView sukiButtonImageView,
                         final TextView sukiTextView, final int currentLike) {
        mLoading = true;

        Picasso.with(getContext()).load(R.drawable.like_icon).into(sukiButtonImageView);
        sukiTextView.setText(String.valueOf(currentLike + 1));

        // At most one row, matched by objectId.
        BackendlessDataQuery getWallpaper = BackendlessHelper.setUpQueryWithOffset(1, 0, "objectId", "objectId = '" + objectId + "'");
        Backendless.Persistence.of(Wallpaper.class).find(getWallpaper, new AsyncCallback<BackendlessCollection<Wallpaper>>() {
            @Override
            public void handleResponse(BackendlessCollection<Wallpaper> response) {
                // If the row no longer exists, the optimistic change is undone without a toast.
                if (response.getCurrentPage().size() > 0) {
                    final Wallpaper wallpaper = response.getCurrentPage().get(0);
                    wallpaper.setLiked(
                            wallpaper.getLiked() + 1
                    );

                    Backendless.Persistence.save(wallpaper, new AsyncCallback<Wallpaper>() {
                        @Override
                        public void handleResponse(Wallpaper response) {
                            // The locally stored id is taken from the saved row, which is what
                            // later binds check for.
                            mDbHelper.insertTableWithId(mDbHelper.getLikedTableName(), mDbHelper.getLikedColumnId(), response.getObjectId());
                            mLoading = false;
                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            Picasso.with(getContext()).load(R.drawable.like_two_icon).into(sukiButtonImageView);
                            sukiTextView.setText(String.valueOf(currentLike));
                            mLoading = false;
                            MessageHelper.showToast(getContext(), fault.getMessage());
                        }
                    });

                } else {
                    Picasso.with(getContext()).load(R.drawable.like_two_icon).into(sukiButtonImageView);
                    sukiTextView.setText(String.valueOf(currentLike));
                    mLoading = false;
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                Picasso.with(getContext()).load(R.drawable.like_two_icon).into(sukiButtonImageView);
                sukiTextView.setText(String.valueOf(currentLike));
                mLoading = false;
                MessageHelper.showToast(getContext(), fault.getMessage());
            }
        });

    }

    /**
     * Deletes by setting the deleted flag and saving; the list clauses all require deleted =
     * false, so the refresh drops the row.
     */
    private void deleteWallpaper(final Wallpaper wallpaper) {
        mProgressbar.start();
        mLoading = true;

        wallpaper.setDeleted(true);
        Backendless.Persistence.save(wallpaper, new AsyncCallback<Wallpaper>() {
            @Override
            public void handleResponse(Wallpaper response) {

                mProgressbar.stop();
                // Clears the flag before refreshWallpaperList, which sets it again and restarts
                // the spinner for the reload.
                mLoading = false;
                refreshWallpaperList(true);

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
     * After a Yes, sets display to true, saves and refreshes the list; No only closes the dialog.
     */
    private void updateWallpaper(final Wallpaper wallpaper) {
        new MaterialDialog.Builder(getContext())
                .title("")
                .content("Are you sure?")
                .positiveText("Yes")
                .negativeText("No")
                .onPositive((dialog, which) -> {
                    wallpaper.setDisplay(true);
                    Backendless.Persistence.save(wallpaper, new AsyncCallback<Wallpaper>() {
                        @Override
                        public void handleResponse(Wallpaper response) {

                            mProgressbar.stop();
                            mLoading = false;
                            refreshWallpaperList(true);

                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            mProgressbar.stop();
                            mLoading = false;
                            MessageHelper.showToast(getContext(), fault.getMessage());

                        }
                    });

                    // The dialog closes right away, without waiting for the save to finish.
                    dialog.dismiss();
                }).onNegative((dialog, which) -> {
                    dialog.dismiss();
                }).
                show();
    }

    /**
     * Shows the collected icon first, then looks for a non-deleted collection row for this
     * wallpaper and user. If none exists it creates one; if one already exists it only records the
     * id locally. Failures restore the empty icon.
     */
    private void addToCollection(final Wallpaper wallpaper, final ImageView collectionButtonImageView) {
        mLoading = true;
        Picasso.with(getContext()).load(R.drawable.meme_fav_icon).into(collectionButtonImageView);

        // At most one matching row; the collector's username has its quotes doubled like the other
        // clauses.
        BackendlessDataQuery getWallpapers = BackendlessHelper.setUpQueryWithOffset(1, 0, "objectId",
                "wallpaperObjectId = '" + wallpaper.getObjectId() + "' AND deleted = false AND collector = '" +
                        ObjectHolder.getInstance().getUser().getProperty("username").toString().replace("'", "''") + "'");
        Backendless.Persistence.of(WallpaperCollection.class).find(getWallpapers, new AsyncCallback<BackendlessCollection<WallpaperCollection>>() {
            @Override
            public void handleResponse(BackendlessCollection<WallpaperCollection> response) {
                if (response.getCurrentPage().size() < 1) {
                    // The wallpaper's display fields are copied into the collection row, along
                    // with its id and the collector's username.
                    WallpaperCollection wallpaperCollection = new WallpaperCollection();
                    wallpaperCollection.setWallpaperObjectId(wallpaper.getObjectId());
                    wallpaperCollection.setCollector(ObjectHolder.getInstance().getUser().getProperty("username").toString());
                    wallpaperCollection.setOwner(wallpaper.getOwner());
                    wallpaperCollection.setProfileUrl(wallpaper.getProfileUrl());
                    wallpaperCollection.setTagOne(wallpaper.getTagOne());
                    wallpaperCollection.setTagTwo(wallpaper.getTagTwo());
                    wallpaperCollection.setTagThree(wallpaper.getTagThree());
                    wallpaperCollection.setWallpaperUrl(wallpaper.getWallpaperUrl());

                    Backendless.Persistence.save(wallpaperCollection, new AsyncCallback<WallpaperCollection>() {
                        @Override
                        public void handleResponse(WallpaperCollection response) {
                            mProgressbar.stop();
                            mLoading = false;
                            mDbHelper.insertTableWithId(mDbHelper.getCollectionTableName(), mDbHelper.getCollectionColumnId(), wallpaper.getObjectId());
                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            mProgressbar.stop();
                            mLoading = false;
                            MessageHelper.showToast(getContext(), fault.getMessage());
                            Picasso.with(getContext()).load(R.drawable.meme_fav_two_icon).into(collectionButtonImageView);
                        }
                    });
                } else {
                    // The server already has the row, so only the local table is brought in line
                    // and the icon stays filled.
                    mProgressbar.stop();
                    mLoading = false;
                    mDbHelper.insertTableWithId(mDbHelper.getCollectionTableName(), mDbHelper.getCollectionColumnId(), wallpaper.getObjectId());
                }

            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                mLoading = false;
                MessageHelper.showToast(getContext(), fault.getMessage());
                Picasso.with(getContext()).load(R.drawable.meme_fav_two_icon).into(collectionButtonImageView);
            }
        });

    }

    /**
     * Mirror of addToCollection: shows the empty icon first, flags the first matching server row
     * as deleted, and removes the local id on success or when the server has no row; failures
     * restore the filled icon.
     */
    private void removeFromCollection(final Wallpaper wallpaper, final ImageView collectionButtonImageView) {
        mLoading = true;
        Picasso.with(getContext()).load(R.drawable.meme_fav_two_icon).into(collectionButtonImageView);

        BackendlessDataQuery getWallpapers = BackendlessHelper.setUpQueryWithOffset(1, 0, "objectId",
                "wallpaperObjectId = '" + wallpaper.getObjectId() + "' AND deleted = false AND collector = '" +
                        ObjectHolder.getInstance().getUser().getProperty("username").toString().replace("'", "''") + "'");
        Backendless.Persistence.of(WallpaperCollection.class).find(getWallpapers, new AsyncCallback<BackendlessCollection<WallpaperCollection>>() {
            @Override
            public void handleResponse(BackendlessCollection<WallpaperCollection> response) {
                if (response.getCurrentPage().size() > 0) {
                    WallpaperCollection wallpaperCollection = response.getCurrentPage().get(0);
                    wallpaperCollection.setDeleted(true);

                    Backendless.Persistence.save(wallpaperCollection, new AsyncCallback<WallpaperCollection>() {
                        @Override
                        public void handleResponse(WallpaperCollection response) {
                            mProgressbar.stop();
                            mLoading = false;
                            // The local row is removed only after the server save succeeds, so the
                            // icon logic in onBindViewHolder matches the server.
                            mDbHelper.deleteRowById(mDbHelper.getCollectionTableName(), wallpaper.getObjectId());
                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            mProgressbar.stop();
                            mLoading = false;
                            MessageHelper.showToast(getContext(), fault.getMessage());
                            Picasso.with(getContext()).load(R.drawable.meme_fav_icon).into(collectionButtonImageView);
                        }
                    });
                } else {
                    mProgressbar.stop();
                    mLoading = false;
                    mDbHelper.deleteRowById(mDbHelper.getCollectionTableName(), wallpaper.getObjectId());
                }

            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                mLoading = false;
                MessageHelper.showToast(getContext(), fault.getMessage());
                Picasso.with(getContext()).load(R.drawable.meme_fav_icon).into(collectionButtonImageView);
            }
        });
    }

    /**
     * Refuses to block the current user, and refuses again if the owner already has a row in the
     * local friend-list table. Otherwise, after confirmation, it inserts that row and excludes the
     * owner from later queries.
     */
    private void blockUser(final Wallpaper wallpaper) {
        if (ObjectHolder.getInstance().getUser().getProperty("username").equals(wallpaper.getOwner())) {
            MessageHelper.showToast(getContext(), "You cannot block yourself");
        } else if (!mDbHelper.isRowExistById(mDbHelper.getFriendListTableName(), wallpaper.getOwner())) {
            new MaterialDialog.Builder(getContext())
                    .title("Blocking User")
                    .content("You won't be able to see ANY of the posts/mails/comments from this user, are you sure? ")
                    .positiveText("Yes")
                    .negativeText("No")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            mDbHelper.insertFriendList(wallpaper.getOwner(), wallpaper.getOwner(), wallpaper.getProfileUrl(), DateHelper.getDate(), 0);
                            MessageHelper.showToast(getContext(), "User has been blocked");

                            // Only the next request uses the new exclusion; rows already shown
                            // stay until a refresh or another page loads.
                            mWhereClause += " AND owner != '" + String.valueOf(wallpaper.getOwner()).replace("'", "''") + "'";

                            dialog.dismiss();
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            MessageHelper.showToast(getContext(), "User has been blocked already");
        }


    }

    /**
     * Asks for the storage permission when it is missing without waiting for the answer, then
     * shows the menu at once. Item index 0 shares, 1 downloads, 2 reports, 3 blocks and any higher
     * index deletes, so the string arrays must list their entries in that order.
     */
    private void listAlertBuilder(int itemsArrayRes, final Wallpaper wallpaper) {
        List<String> permissionsList = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }

        if (!permissionsList.isEmpty()) {
            ActivityCompat.requestPermissions(getActivity(), permissionsList.toArray(new String[permissionsList.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
        }

        new MaterialDialog.Builder(getContext())
                .items(itemsArrayRes)
                .negativeText("Cancel")
                .itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                if (which == 0) {
                    // Shares the image URL as plain text, with the app name as the subject.
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, wallpaper.getWallpaperUrl());
                    startActivity(Intent.createChooser(sharingIntent, "Share"));

                } else if (which == 1) {
                    // Makes an app-named folder under the external storage root, while the
                    // download itself is written under Pictures in an app-named subfolder.
                    File folder = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

                    Uri downloadUri = Uri.parse(wallpaper.getWallpaperUrl());

                    DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                    // Without the storage permission the destination or the enqueue can fail; a toast says so.
                    try {
                        // Allows Wi-Fi or mobile data but not roaming. The file gets a random UUID
                        // name plus the text after the URL's last dot; for example, a URL ending
                        // in photo.jpg gives a .jpg file, and random names keep repeated downloads
                        // from colliding.
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                                | DownloadManager.Request.NETWORK_MOBILE)
                                .setAllowedOverRoaming(false).setTitle("Downloading Image")
                                .setDescription("Please wait")
                                .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES,
                                        getString(R.string.app_name) + "/" + UUID.randomUUID().toString()
                                                + "."
                                                + wallpaper.getWallpaperUrl().split("\\.")[wallpaper.getWallpaperUrl().split("\\.").length - 1]);

                        dm.enqueue(request);
                        MessageHelper.showToast(getContext(), "Downloading.....");
                    } catch (SecurityException | IllegalStateException e) {
                        MessageHelper.showToast(getContext(), e.getMessage());
                    }

                } else if (which == 2) {
                    // The report text, prefixed with the object id, is left in ObjectHolder for
                    // the report screen to pick up.
                    ObjectHolder.getInstance().setReportContent("Report Wallpaper, ObjectID: " + wallpaper.getObjectId() + " \n");
                    List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                    setupFragmentDataList.add(new SetupFragmentData("Report", "ReportFragment", "", ""));
                    ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                    startActivity(new Intent(getContext(), SingleActivity.class));

                } else if (which == 3) {
                    blockUser(wallpaper);

                } else {
                    // Delete is offered only while no request is flagged, and only after a
                    // confirmation dialog.
                    if (!mLoading) {
                        new MaterialDialog.Builder(getContext())
                                .title("Delete")
                                .content("Are you sure?")
                                .positiveText("Yes")
                                .negativeText("No")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                deleteWallpaper(wallpaper);
                                dialog.dismiss();
                            }
                        }).onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                }
            }
        }).show();
    }
}
