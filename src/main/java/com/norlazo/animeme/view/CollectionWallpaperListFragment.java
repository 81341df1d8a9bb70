/*
 * Shows a paged list of wallpaper collection entries loaded from Backendless, by default the
 * signed-in user's own undeleted entries, with swipe refresh, scroll paging and per-row actions.
 * onCreate settles the where clause and sort order, onCreateView wires the views and requests the
 * first page, and that page's callback installs the adapter and a scroll listener that calls
 * loadNextList at the bottom. refreshWallpaperList reloads from row 0 and removeFromCollection
 * soft-deletes one entry. The callbacks share mLoading, which the refresh, scroll and remove
 * triggers check before starting a request, and mOffset, the paging position. The adapter binds
 * each row and sends taps to tag search, user search, comments, the viewer, removal or the
 * share/download dialog.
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.squareup.picasso.Picasso;
import com.victor.loading.rotate.RotateLoading;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.model.WallpaperCollection;
import com.norlazo.animeme.utilities.BackendlessHelper;
import com.norlazo.animeme.utilities.DBHelper;
import com.norlazo.animeme.utilities.MessageHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CollectionWallpaperListFragment extends Fragment {
    /**
     * Local database helper: opened in onCreate, used by removeFromCollection to delete the
     * matching local row, and closed in onDestroy.
     */
    private DBHelper mDbHelper;
    /**
     * Request code sent with the storage permission request in listAlertBuilder.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 0;

    private RotateLoading mProgressbar;
    private WallpaperRecyclerViewAdapter mWallpaperRecyclerViewAdapter;
    private RecyclerView mWallpaperRecycleView;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ImageView mCollectionEmptyImageView;
    /**
     * mOffset is the row index of the last page requested. It grows by mPageSize for each extra
     * page and falls by one for each removal.
     */
    private int mPageSize = 50, mOffset = 0;
    /**
     * Starts true so that refresh, paging and removal stay blocked until the first page's callback
     * clears it.
     */
    private boolean mLoading = true;

    /**
     * Defaults: no filter and newest first. onCreate replaces them from the arguments, or builds
     * the per-user filter when there are no arguments.
     */
    private String mWhereClause = "",
            mSortBy = "created DESC";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper is created per fragment, and onDestroy must close it.
        mDbHelper = new DBHelper(getActivity());

        // With arguments, each value replaces its default only when it is non-empty. Without
        // arguments, the filter is built from the current user.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (!bundle.getString("whereClause", "").isEmpty() &&
                    !bundle.getString("whereClause", "").equals("")) {
                mWhereClause = bundle.getString("whereClause", "");
            }
            if (!bundle.getString("sortBy", "").isEmpty()) {
                mSortBy = bundle.getString("sortBy", "");
            }
        } else {
            // getUser().getProperty("username").toString() is called with no checks, so this
            // branch needs a signed-in user with a username. Quotes are doubled: the username
            // O'Neil becomes collector = 'O''Neil' AND deleted = false.
            mWhereClause = "collector = '" + ObjectHolder.getInstance().getUser()
                    .getProperty("username").toString().replace("'", "''") + "' AND " + "deleted = false";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wallpaper_list_fragment, container, false);

        // Swipe to refresh
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView
                .findViewById(R.id.wallpaper_list_swipe_refresh_layout);
        // A pull while any request is in flight just stops the spinner, so two list loads never
        // overlap.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (!mLoading) {
                            refreshWallpaperList();
                        } else {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }
        );

        // Started here and stopped by whichever callback of setupWallpaperList answers first.
        mProgressbar = (RotateLoading) rootView.findViewById(R.id.wallpaper_list_progress_bar);
        mProgressbar.start();

        mWallpaperRecycleView = (RecyclerView) rootView.findViewById(R.id.wallpaper_list_recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mWallpaperRecycleView.setLayoutManager(mLayoutManager);

        mCollectionEmptyImageView = (ImageView) rootView.findViewById(R.id.wallpaper_list_empty_list_image_view);

        // Any exception thrown while building or sending the first query ends every activity in
        // the task and then the whole process.
        try {
            setupWallpaperList();
        } catch (Exception e) {
            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }

        return rootView;
    }

    /**
     * Fetches the first page, starting at mOffset, which is 0 at this point. The response sets up
     * the adapter and paging, and a fault leaves an empty adapter, so the refresh and paging code
     * can always rely on mWallpaperRecyclerViewAdapter being set once mLoading is false.
     */
    private void setupWallpaperList() throws Exception {
        BackendlessDataQuery query = BackendlessHelper.setUpQueryWithOffset(mPageSize, mOffset, mSortBy,
                mWhereClause);

        Backendless.Persistence.of(WallpaperCollection.class)
                .find(query, new AsyncCallback<BackendlessCollection<WallpaperCollection>>() {
                    @Override
                    public void handleResponse(BackendlessCollection<WallpaperCollection> wallpaperCollection) {
                        // Clearing mLoading here is what first enables swipe refresh, paging and
                        // removal.
                        mProgressbar.stop();
                        mLoading = false;

                        // An empty first page also gets the adapter and the scroll listener, so a
                        // later refresh can fill the list; it shows the empty-collection image besides.
                        // Pass the result to an adapter
                        mWallpaperRecyclerViewAdapter = new WallpaperRecyclerViewAdapter(wallpaperCollection.getCurrentPage());
                        mWallpaperRecycleView.setAdapter(mWallpaperRecyclerViewAdapter);

                        // Pagination
                        mWallpaperRecycleView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                // The item count reaches mOffset + mPageSize only when the last
                                // request filled a whole page. Example: 50 rows with mOffset 0
                                // gives 50 >= 50, so a new page is requested. A second page of 30
                                // gives 80 < 100, so paging stops.
                                if (mWallpaperRecycleView.getAdapter().getItemCount() >= mOffset + mPageSize) {
                                    // canScrollVertically(1) is false only at the bottom edge, and
                                    // mLoading stops repeated scroll events from sending duplicate
                                    // requests.
                                    if (!mWallpaperRecycleView.canScrollVertically(1) && !mLoading) {
                                        loadNextList();
                                    }
                                }
                            }
                        });

                        // A null result would already have failed on getCurrentPage above, so only
                        // an empty page reaches this check.
                        if (wallpaperCollection.getCurrentPage().size() < 1) {
                            // Show empty image
                            mCollectionEmptyImageView.setVisibility(View.VISIBLE);
                            Picasso.with(getContext()).load(R.drawable.collection_is_empty).into(mCollectionEmptyImageView);
                        }
                    }

                    @Override
                    public void handleFault(BackendlessFault fault) {
                        // mLoading must be cleared even on failure, or refresh and paging would
                        // stay blocked for good.
                        mProgressbar.stop();
                        MessageHelper.showToast(getActivity(), fault.getMessage());
                        // An empty adapter lets a later refresh fill the list.
                        mLoading = false;
                        mWallpaperRecyclerViewAdapter = new WallpaperRecyclerViewAdapter(new ArrayList<WallpaperCollection>());
                        mWallpaperRecycleView.setAdapter(mWallpaperRecyclerViewAdapter);
                    }
                });
    }

    /**
     * Requests the page after the last one and appends it to the adapter. mOffset moves forward
     * before the query is built so the query asks for the next rows.
     */
    private void loadNextList() {
        mProgressbar.start();
        mLoading = true;
        // Example: from 0 this becomes 50, so the query asks for rows 50 to 99.
        mOffset += mPageSize;

        BackendlessDataQuery query = BackendlessHelper.setUpQueryWithOffset(mPageSize, mOffset, mSortBy,
                mWhereClause);
        Backendless.Persistence.of(WallpaperCollection.class)
                .find(query, new AsyncCallback<BackendlessCollection<WallpaperCollection>>() {
                    @Override
                    public void handleResponse(BackendlessCollection<WallpaperCollection> wallpaperCollection) {
                        mProgressbar.stop();
                        if (wallpaperCollection != null && wallpaperCollection.getCurrentPage().size() > 0) {

                            // After a null or empty page the item count stays below mOffset +
                            // mPageSize, so onScrolled requests no further pages.
                            mWallpaperRecyclerViewAdapter.addItems(wallpaperCollection.getCurrentPage());
                        }
                        // Cleared after the list is updated, so the next onScrolled sees the new
                        // item count before it can ask for more.
                        mLoading = false;
                    }

                    @Override
                    public void handleFault(BackendlessFault fault) {
                        mProgressbar.stop();
                        MessageHelper.showToast(getActivity(), fault.getMessage());
                        // Rolls the offset back so the next scroll to the bottom asks for the same
                        // page again. Example: 50 returns to 0.
                        mOffset = mOffset - mPageSize;
                        mLoading = false;
                    }
                });
    }

    /**
     * Reloads from row 0 whatever mOffset is. It shares mLoading with paging and removal, so the
     * swipe handler does not start it while they run.
     */
    private void refreshWallpaperList() {
        mLoading = true;

        // The offset is fixed at 0 here, so the first page is reloaded even after several pages
        // have been appended.
        BackendlessDataQuery query = BackendlessHelper.setUpQueryWithOffset(mPageSize, 0, mSortBy,
                mWhereClause);
        Backendless.Persistence.of(WallpaperCollection.class)
                .find(query, new AsyncCallback<BackendlessCollection<WallpaperCollection>>() {
                    @Override
                    public void handleResponse(BackendlessCollection<WallpaperCollection> wallpaperCollection) {

                        // Only a non-empty result replaces the rows. An empty or null result
                        // leaves the old list, the empty-image state and mOffset as they were.
                        if (wallpaperCollection != null && wallpaperCollection.getCurrentPage().size() > 0) {
                            mWallpaperRecyclerViewAdapter.replaceList(wallpaperCollection.getCurrentPage());
                            mCollectionEmptyImageView.setVisibility(View.GONE);
                            // Paging starts again after the fresh first page. The next scroll
                            // checks the item count against 0 + mPageSize.
                            mOffset = 0;
                        }

                        mLoading = false;
                        mProgressbar.stop();

                        // Called on both paths; otherwise the pull spinner would keep turning.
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

    /**
     * Runs again when the user comes back from the comment screen, which the comment button opens
     * after setting the flag to true.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            // Clears the flag the comment button set, so it does not carry over past this screen.
            // Any exception ends the task and the process.
            ObjectHolder.getInstance().setWallpaperComment(false);
        } catch (Exception e) {
            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }
    }

    /**
     * Releases the helper opened in onCreate before the fragment is torn down.
     */
    @Override
    public void onDestroy() {
        mDbHelper.closeDB();

        super.onDestroy();
    }

    /**
     * Soft-deletes one entry by saving it with deleted set to true. The default filter asks for
     * deleted = false, so a later refresh does not bring it back.
     */
    private void removeFromCollection(final WallpaperCollection wallpaperCollection) {
        // mLoading blocks further fav taps, swipe refresh and paging until the save answers.
        mLoading = true;
        mProgressbar.start();
        // The flag is changed on the object in memory before the save, so the request carries the
        // new value.
        wallpaperCollection.setDeleted(true);

        Backendless.Persistence.save(wallpaperCollection, new AsyncCallback<WallpaperCollection>() {
            @Override
            public void handleResponse(WallpaperCollection response) {
                mProgressbar.stop();
                mLoading = false;

                // The local row is keyed by the wallpaper's object id, not the collection entry's
                // id, and it is deleted only after the server accepts the save.
                mDbHelper.deleteRowById(mDbHelper.getCollectionTableName(), wallpaperCollection.getWallpaperObjectId());
                mWallpaperRecyclerViewAdapter.removeWallpaper(wallpaperCollection);
                // The rows after it move up one on the server, and so does the paging offset.
                mOffset--;
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                // On failure the row stays in the list and mOffset is unchanged, so paging lines
                // up with the server as before.
                mProgressbar.stop();
                mLoading = false;
                MessageHelper.showToast(getContext(), fault.getMessage());
            }
        });
    }

    /**
     * Opens a new screen that lists displayed, undeleted wallpapers with the tag in any of the
     * four tag columns. The query is handed over through ObjectHolder as a single
     * SetupFragmentData entry that SingleActivity reads.
     */
    private void searchTag(String tag) {
        // Quotes are doubled so the tag stays inside the string literal
        String escapedTag = tag.replace("'", "''");
        // Example: the tag a'b gives tagOne LIKE '%a''b%' and the same pattern for tagTwo,
        // tagThree and otherTag, so it matches as a substring in any of them.
        String whereClause = "(tagOne LIKE '%" + escapedTag + "%' OR tagTwo LIKE '%" + escapedTag + "%' OR tagThree LIKE '%"
                + escapedTag + "%' OR otherTag LIKE '%" + escapedTag + "%') AND display = true AND deleted = false";
        List<SetupFragmentData> dataList = new ArrayList<>();
        // The holder list must be set before startActivity, because the new activity takes its
        // setup from there.
        dataList.add(new SetupFragmentData("Search Result", "WallpaperListFragment", whereClause, "created DESC"));
        ObjectHolder.getInstance().setSetupFragmentDataList(dataList);
        startActivity(new Intent(getActivity(), SingleActivity.class));
    }

    /**
     * Shows the options dialog for one wallpaper. Position 0 shares its URL and position 1
     * downloads it. Any further entries in itemsArrayRes do nothing when picked.
     */
    private void listAlertBuilder(int itemsArrayRes, final WallpaperCollection wallpaper) {

        List<String> permissionList = new ArrayList<>();

        // Asks for storage permission only when it is missing. The dialog below opens right away
        // and does not wait for the user's answer.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(getActivity(), permissionList.toArray(new String[permissionList.size()]),
                    REQUEST_ID_MULTIPLE_PERMISSIONS);
        }

        // Entries come from the array resource, and the callback handles positions 0 and 1 by
        // index, so the array order must match.
        new MaterialDialog.Builder(getContext())
                .items(itemsArrayRes)
                .negativeText("Cancel")
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // Sharing sends only the image URL as plain text, with the app name as the
                        // subject.
                        if (position == 0) {
                            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, wallpaper.getWallpaperUrl());
                            startActivity(Intent.createChooser(shareIntent, "Share"));
                        } else if (position == 1) {

                            // Create folder
                            File folder = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name));
                            // The folder sits at the external storage root, but the download goes
                            // to the public Pictures directory under the same app-name folder.
                            if (!folder.exists()) {
                                folder.mkdirs();
                            }

                            // Download the wallpaper
                            DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                            // The download uses the stored wallpaper URL directly.
                            Uri downloadUri = Uri.parse(wallpaper.getWallpaperUrl());
                            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                            // Without the storage permission the destination or the enqueue can fail; a toast says so.
                            try {
                                // Allows Wi-Fi and mobile networks but not roaming. The file name
                                // is a random UUID plus the text after the URL's last dot.
                                // Example: a URL ending in image.png is saved as Pictures/<app
                                // name>/<uuid>.png, so repeated downloads never overwrite each
                                // other.
                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                                        .setAllowedOverRoaming(false).setTitle("Downloading Image")
                                        .setDescription("Please wait")
                                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES,
                                                getString(R.string.app_name) + "/" + UUID.randomUUID().toString() + "." +
                                                        wallpaper.getWallpaperUrl().split("\\.")[wallpaper.getWallpaperUrl().split("\\.").length - 1]);
                                // The download manager runs the download in the background. The
                                // toast below only confirms that it was queued.
                                manager.enqueue(request);

                                MessageHelper.showToast(getContext(), "Downloading.....");
                            } catch (SecurityException | IllegalStateException e) {
                                MessageHelper.showToast(getContext(), e.getMessage());
                            }
                        }
                    }
                })
                .show();
    }

    // Recycler View Adapter
    private class WallpaperRecyclerViewAdapter extends RecyclerView.Adapter<WallpaperRecyclerViewAdapter.ViewHolder> {

        /**
         * Backing list for the rows. replaceList swaps this reference and addItems appends into
         * whatever list it holds, so that list must allow adding elements.
         */
        List<WallpaperCollection> wallpaperList;

        /**
         * Keeps the list it is given, not a copy.
         */
        WallpaperRecyclerViewAdapter(List<WallpaperCollection> wallpaperList) {
            this.wallpaperList = wallpaperList;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            ViewHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Each row gets a WallpaperViewHolder, which onBindViewHolder casts back to reach its
         * views.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wallpaper_item, parent, false);
            itemView.setOnClickListener(new MyOnClickListener());

            return new WallpaperViewHolder(itemView);
        }

        class MyOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                mWallpaperRecycleView.getChildPosition(v);
            }
        }

        /**
         * Rebuilds the whole row each time a holder is bound. Every list change goes through
         * notifyDataSetChanged, which rebinds all rows, so the position captured by each listener
         * below matches wallpaperList when the row is tapped.
         */
        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

            final WallpaperViewHolder holder = (WallpaperViewHolder) viewHolder;

            // Recycler view view components
            holder.visible = false;
            // Holders are recycled, so the overlay is hidden and the visible flag reset on every
            // bind. Otherwise a row could show the overlay left open on the row that used the
            // holder before.
            holder.profileImage.setVisibility(View.GONE);
            holder.owner.setVisibility(View.GONE);
            holder.optionIcon.setVisibility(View.GONE);
            holder.tagContainer.setVisibility(View.GONE);
            holder.buttonContainer.setVisibility(View.GONE);
            // The suki button is always hidden in this list. The container gets a weight sum of 3
            // for the remaining buttons.
            holder.buttonContainer.setWeightSum(3);
            holder.sukiButton.setVisibility(View.GONE);

            holder.owner.setText(wallpaperList.get(position).getOwner());
            // Tapping the owner opens a user search whose filter is the exact, trimmed,
            // quote-doubled username, sorted by username. The profile image below does the same.
            holder.owner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    List<SetupFragmentData> dataList = new ArrayList<>();
                    dataList.add(new SetupFragmentData("Search Result", "UserListFragment",
                            "username = '" + wallpaperList.get(position).getOwner().trim().replace("'", "''") + "'", "username"));
                    ObjectHolder.getInstance().setSetupFragmentDataList(dataList);
                    startActivity(new Intent(getActivity(), SingleActivity.class));
                }
            });

            // A missing profile URL is stored as the text "null", not a null reference. Such rows
            // get the default image, and a failed load falls back to it too.
            if (!wallpaperList.get(position).getProfileUrl().equals("null")) {
                Picasso.with(getContext()).load(wallpaperList.get(position).getProfileUrl())
                        .error(R.drawable.no_profile_image).fit().into(holder.profileImage);
            } else {
                Picasso.with(getContext()).load(R.drawable.no_profile_image).into(holder.profileImage);
            }
            holder.profileImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    List<SetupFragmentData> dataList = new ArrayList<>();
                    dataList.add(new SetupFragmentData("Search Result", "UserListFragment",
                            "username = '" + wallpaperList.get(position).getOwner().trim().replace("'", "''") + "'", "username"));
                    ObjectHolder.getInstance().setSetupFragmentDataList(dataList);
                    startActivity(new Intent(getActivity(), SingleActivity.class));
                }
            });

            // The placeholder shows while the image loads, and image_not_found replaces it if the
            // load fails.
            Picasso.with(getContext()).load(wallpaperList.get(position).getWallpaperUrl())
                    .error(R.drawable.image_not_found).placeholder(R.drawable.image_placeholder)
                    .into(holder.wallpaperImage);
            // Tapping the image shows or hides the overlay, with holder.visible recording which
            // state it is in.
            holder.wallpaperImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hiding covers all five overlay views, including the tag and button
                    // containers, which may not have been shown.
                    if (holder.visible) {
                        holder.visible = false;
                        holder.profileImage.setVisibility(View.GONE);
                        holder.owner.setVisibility(View.GONE);
                        holder.optionIcon.setVisibility(View.GONE);
                        holder.tagContainer.setVisibility(View.GONE);
                        holder.buttonContainer.setVisibility(View.GONE);
                    } else {
                        holder.visible = true;
                        holder.profileImage.setVisibility(View.VISIBLE);
                        holder.profileImage.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
                        holder.owner.setVisibility(View.VISIBLE);
                        holder.owner.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
                        holder.optionIcon.setVisibility(View.VISIBLE);
                        holder.optionIcon.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));

                        // Tags and buttons appear only when the signed-in user's username equals
                        // the row's collector. The null check keeps a signed-out user from failing
                        // here.
                        if (ObjectHolder.getInstance().getUser() != null
                                && wallpaperList.get(position).getCollector()
                                .equals(ObjectHolder.getInstance().getUser().getProperty("username").toString())) {
                            holder.tagContainer.setVisibility(View.VISIBLE);
                            holder.tagContainer.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
                            holder.buttonContainer.setVisibility(View.VISIBLE);
                            holder.buttonContainer.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
                        }
                    }
                }
            });

            // Tags
            if (!wallpaperList.get(position).getTagOne().equals("null")) {
                // Each of the three tags uses the same rule: the text "null" hides the view, and
                // any other value shows it and starts a search for the trimmed tag on tap.
                holder.tagOne.setVisibility(View.VISIBLE);
                holder.tagOne.setText(wallpaperList.get(position).getTagOne());
                holder.tagOne.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchTag(wallpaperList.get(position).getTagOne().trim());
                    }
                });
            } else {
                holder.tagOne.setVisibility(View.GONE);
            }
            if (!wallpaperList.get(position).getTagTwo().equals("null")) {
                holder.tagTwo.setVisibility(View.VISIBLE);
                holder.tagTwo.setText(wallpaperList.get(position).getTagTwo());
                holder.tagTwo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchTag(wallpaperList.get(position).getTagTwo().trim());
                    }
                });
            } else {
                holder.tagTwo.setVisibility(View.GONE);
            }
            if (!wallpaperList.get(position).getTagThree().equals("null")) {
                holder.tagThree.setVisibility(View.VISIBLE);
                holder.tagThree.setText(wallpaperList.get(position).getTagThree());
                holder.tagThree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        searchTag(wallpaperList.get(position).getTagThree().trim());
                    }
                });
            } else {
                holder.tagThree.setVisibility(View.GONE);
            }


            // Options
            holder.optionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every row uses the same option array, whatever the user's login state.
                    listAlertBuilder(R.array.without_login_option, wallpaperList.get(position));
                }
            });

            // Comment
            holder.commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The holder gets the wallpaper's object id, not the collection entry's, as
                    // the comment target.
                    ObjectHolder.getInstance().setPostCommentId(wallpaperList.get(position).getWallpaperObjectId());
                    // Set before the comment screen opens. onResume clears it again when this
                    // screen returns.
                    ObjectHolder.getInstance().setWallpaperComment(true);
                    List<SetupFragmentData> dataList = new ArrayList<>();
                    dataList.add(new SetupFragmentData("Comment", "CommentFragment", "", ""));
                    ObjectHolder.getInstance().setSetupFragmentDataList(dataList);
                    startActivity(new Intent(getContext(), SingleActivity.class));
                }
            });

            // Fav
            Picasso.with(getContext()).load(R.drawable.meme_fav_icon).into(holder.collectionImage);
            // Every row loads the same fav icon, since every row here is a collection entry. A tap
            // removes the entry.
            holder.favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignored while any request is running, so two removals never overlap with
                    // each other or with a page load.
                    if (!mLoading) {
                        removeFromCollection(wallpaperList.get(position));
                    }
                }
            });

            // View
            holder.viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The viewer gets only the image URL as an intent extra.
                    Intent intent = new Intent(getContext(), ViewImageActivity.class);
                    intent.putExtra("imageUrl", wallpaperList.get(position).getWallpaperUrl());
                    // The shared open counter goes up by one before each launch of the viewer.
                    ObjectHolder.getInstance().setOpenCount(ObjectHolder.getInstance().getOpenCount() + 1);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return wallpaperList.size();
        }

        /**
         * Swaps in the new list by reference and redraws every row. Used only for refresh results.
         */
        private void replaceList(List<WallpaperCollection> wallpaperList) {
            this.wallpaperList = wallpaperList;
            notifyDataSetChanged();
        }

        /**
         * Appends to the current list, so the rows before it keep their positions.
         */
        private void addItems(List<WallpaperCollection> wallpaperList) {
            this.wallpaperList.addAll(wallpaperList);
            notifyDataSetChanged();
        }

        /**
         * Removes the first element equal to the given entry and redraws every row. The later rows
         * move up one position.
         */
        private void removeWallpaper(WallpaperCollection wallpaperCollection) {
            this.wallpaperList.remove(wallpaperCollection);
            notifyDataSetChanged();
        }

        // View Holder
        class WallpaperViewHolder extends ViewHolder {

            TextView owner, tagOne, tagTwo, tagThree, suki;
            ImageView wallpaperImage, optionIcon, sukiImage, collectionImage;
            CircleImageView profileImage;
            /**
             * True while the overlay is shown. It is per holder, and onBindViewHolder resets it.
             */
            boolean visible = false;
            LinearLayout tagContainer, buttonContainer, sukiButton,commentButton, favButton,
                    viewButton;

            /**
             * Looks up every child view once, so binding does not repeat findViewById for each
             * row.
             */
            WallpaperViewHolder(View v) {
                super(v);

                owner = (TextView) v.findViewById(R.id.wallpaper_item_owner_text_view);
                wallpaperImage = (ImageView) v.findViewById(R.id.wallpaper_item_image_view);
                profileImage = (CircleImageView) v.findViewById(R.id.wallpaper_item_profile_image_view);
                optionIcon = (ImageView) v.findViewById(R.id.wallpaper_item_option_image_view);
                tagOne = (TextView) v.findViewById(R.id.wallpaper_item_tag_one_text_view);
                tagTwo = (TextView) v.findViewById(R.id.wallpaper_item_tag_two_text_view);
                tagThree = (TextView) v.findViewById(R.id.wallpaper_item_tag_three_text_view);
                suki = (TextView) v.findViewById(R.id.wallpaper_item_suki_text_view);
                sukiImage = (ImageView) v.findViewById(R.id.wallpaper_item_suki_image_view);
                collectionImage = (ImageView) v.findViewById(R.id.wallpaper_item_collection_image_view);
                tagContainer = (LinearLayout) v.findViewById(R.id.wallpaper_item_tag_container);
                buttonContainer = (LinearLayout) v.findViewById(R.id.wallpaper_item_button_container);
                sukiButton = (LinearLayout) v.findViewById(R.id.wallpaper_item_suki_button_container);
                commentButton = (LinearLayout) v.findViewById(R.id.wallpaper_item_comment_button_container);
                favButton = (LinearLayout) v.findViewById(R.id.wallpaper_item_fav_button_container);
                viewButton = (LinearLayout) v.findViewById(R.id.wallpaper_item_view_button_container);
            }
        }
    }
}
