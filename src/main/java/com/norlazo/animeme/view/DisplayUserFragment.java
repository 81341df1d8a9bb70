/*
 * Shows the profile of the user held as the search user in the ObjectHolder singleton: avatar,
 * username, status and up to four horizontal strips of that user's collected and uploaded memes
 * and wallpapers. onCreateView wires the mail, report and block buttons, fills the header from the
 * search user's properties, then starts four asynchronous Backendless queries, one per strip. Each
 * query callback reveals its strip only when the first page comes back non-empty. Tapping a
 * strip's title or "view all" label stores a one-entry SetupFragmentData list in ObjectHolder
 * before opening SingleActivity. Blocking records the user in a local friend-list table through
 * DBHelper, which is created in onCreate and closed in onDestroy.
 */
package com.norlazo.animeme.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.squareup.picasso.Picasso;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Meme;
import com.norlazo.animeme.model.MemeCollection;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.model.Wallpaper;
import com.norlazo.animeme.model.WallpaperCollection;
import com.norlazo.animeme.utilities.BackendlessHelper;
import com.norlazo.animeme.utilities.DBHelper;
import com.norlazo.animeme.utilities.DateHelper;
import com.norlazo.animeme.utilities.MessageHelper;

import java.util.ArrayList;
import java.util.List;

public class DisplayUserFragment extends Fragment {
    /**
     * Row limit for each strip query, so a strip shows at most the first 8 matches; the longer
     * lists are opened through the title and "view all" labels.
     */
    private final int PAGE_SIZE = 8;
    /**
     * Nothing in this class changes it, so every strip query starts at the first row.
     */
    private int mOffset = 0;
    /**
     * Sort order shared by the strip queries and the list screens they open, so both put the most
     * recently created rows first.
     */
    private String mSortBy = "created DESC";
    private RecyclerView mUserMemeCollectionRecycleView;
    private DisplayUserRecyclerViewAdapter mUserMemeCollectionRecyclerViewAdapter;
    private LinearLayout mButtonContainer;
    private LinearLayout mSendMailButton;
    private LinearLayout mReportButton;
    private LinearLayout mBlockUserButton;
    private RecyclerView mUserUploadedMemeRecycleView;
    private DisplayUserRecyclerViewAdapter mUserUploadedMemeRecyclerViewAdapter;
    private RecyclerView mUserWallpaperCollectionRecycleView;
    private DisplayUserRecyclerViewAdapter mUserWallpaperCollectionRecyclerViewAdapter;
    private RecyclerView mUserUploadedWallpaperRecycleView;
    private DisplayUserRecyclerViewAdapter mUserUploadedWallpaperRecyclerViewAdapter;
    /**
     * Created in onCreate, used for the blocked-user check and insert, and closed in onDestroy, so
     * it lives as long as the fragment does.
     */
    private DBHelper mDbHelper;
    /**
     * One divider per strip, shown together with that strip once its query returns rows.
     */
    private View mBreakOne;
    private View mBreakTwo;
    private View mBreakThree;
    private View mBreakFour;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here rather than in onCreateView because onCreateView already needs it for the
        // friend-list lookup, and onDestroy closes this same instance.
        mDbHelper = new DBHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment machinery adds the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.display_user_fragment, container, false);

        mButtonContainer = (LinearLayout) view.findViewById(R.id.display_user_button_container);

        mSendMailButton = (LinearLayout) view.findViewById(R.id.display_user_mail_button);

        mSendMailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null current user in ObjectHolder is treated as not logged in; such users get
                // only a toast and no mail screen.
                if (ObjectHolder.getInstance().getUser() != null) {
                    Intent intent = new Intent(getActivity(), MailActivity.class);
                    intent.putExtra("Fragment", "SendDirectMail");
                    startActivity(intent);
                } else {
                    MessageHelper.showToast(getActivity(), "Please login first to perform this action");
                }
            }
        });

        mReportButton = (LinearLayout) view.findViewById(R.id.display_user_report_button);
        mReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same login gate as the mail button; reportUser below is the profile being shown,
                // not the current user.
                if (ObjectHolder.getInstance().getUser() != null) {

                    BackendlessUser reportUser = ObjectHolder.getInstance().getSearchUser();
                    // The report text is seeded with the reported user's object id, so an id of
                    // abc gives "User:abc \n", stored in ObjectHolder before the report screen
                    // opens.
                    ObjectHolder.getInstance().setReportContent("User:" + reportUser.getObjectId() + " \n");

                    // A single entry titled "Report User" naming ReportFragment, with empty
                    // where-clause and sort strings since no list query is involved.
                    List<SetupFragmentData> setupFragmentDatas = new ArrayList<>();
                    setupFragmentDatas.add(new SetupFragmentData("Report User", "ReportFragment", "", ""));
                    ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDatas);
                    Intent intent = new Intent(getContext(), SingleActivity.class);
                    startActivity(intent);
                } else {
                    MessageHelper.showToast(getActivity(), "Please login first to perform this action");
                }
            }
        });

        mBlockUserButton = (LinearLayout) view.findViewById(R.id.display_user_blacklist_button);
        mBlockUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login check must come first because the next branch calls getProperty on
                // getUser(); the username comparison then stops users blocking their own profile.
                if (ObjectHolder.getInstance().getUser() == null) {
                    MessageHelper.showToast(getContext(), "Please login first to perform this action");
                } else if (ObjectHolder.getInstance().getUser().getProperty("username").toString().equals(ObjectHolder.getInstance().getSearchUser().getProperty("username").toString())) {
                    MessageHelper.showToast(getContext(), "You cannot block yourself");
                } else {
                    // Blocking only happens after the user confirms with "Yes"; "No" just
                    // dismisses the dialog and changes nothing.
                    new MaterialDialog.Builder(getContext())
                            .title("Blocking User")
                            .content("You won't be able to see ANY of the posts/mails/comments from this user, are you sure? ")
                            .positiveText("Yes")
                            .negativeText("No")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // The search user's username is written both as the row id and
                                    // as the name, and onCreateView looks the row up by that same
                                    // username, so the two places must use the same property.
                                    BackendlessUser user = ObjectHolder.getInstance().getSearchUser();
                                    String userId = user.getProperty("username").toString();
                                    String username = user.getProperty("username").toString();
                                    String profileUrl = user.getProperty("profileUrl").toString();
                                    String date = DateHelper.getDate();

                                    mDbHelper.insertFriendList(userId, username, profileUrl, date, 0);
                                    MessageHelper.showToast(getContext(), "User has been blocked, please refresh the page");
                                    // The block button is hidden at once so the screen matches the
                                    // stored state; the toast asks for a refresh because the
                                    // strips already loaded are not reloaded here.
                                    hideButtons();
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
        });

        ImageView profileImageView = (ImageView) view.findViewById(R.id.display_user_profile_image);
        // A profileUrl whose string form is "null" counts as no picture and gets the bundled
        // placeholder instead of a network load.
        if (!ObjectHolder.getInstance().getSearchUser().getProperty("profileUrl").toString().equals("null")) {
            Picasso.with(getContext()).load(ObjectHolder.getInstance().getSearchUser().getProperty("profileUrl").toString()).fit().into(profileImageView);
            // Only a real picture is clickable; each tap bumps ObjectHolder's open count by one
            // before the full-size viewer starts, the same as a strip item tap.
            profileImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ViewImageActivity.class);
                    intent.putExtra("imageUrl", ObjectHolder.getInstance().getSearchUser().getProperty("profileUrl").toString());
                    ObjectHolder.getInstance().setOpenCount(ObjectHolder.getInstance().getOpenCount() + 1);
                    startActivity(intent);
                }
            });
        } else {
            Picasso.with(getContext()).load(R.drawable.no_profile_image).into(profileImageView);
        }

        TextView usernameLabel = (TextView) view.findViewById(R.id.display_user_username_label);
        usernameLabel.setText(ObjectHolder.getInstance().getSearchUser().getProperty("username").toString());

        TextView statusLabel = (TextView) view.findViewById(R.id.display_user_status_label);
        // A status whose string form is "null" shows as empty text rather than the word null.
        statusLabel.setText(ObjectHolder.getInstance().getSearchUser().getProperty("status").toString().equals("null") ? "" : ObjectHolder.getInstance().getSearchUser().getProperty("status").toString());

        // A user already in the friend-list table was blocked earlier, so the block button starts
        // hidden and cannot add a second row for the same username.
        if (mDbHelper.isRowExistById(mDbHelper.getFriendListTableName(), ObjectHolder.getInstance().getSearchUser().getProperty("username").toString())) {
            hideButtons();
        }

        // The dividers are looked up before the queries below start because the callbacks make
        // them visible.
        mBreakOne = (View) view.findViewById(R.id.display_user_break_one);
        mBreakTwo = (View) view.findViewById(R.id.display_user_break_two);
        mBreakThree = (View) view.findViewById(R.id.display_user_break_three);
        mBreakFour = (View) view.findViewById(R.id.display_user_break_four);

        mUserMemeCollectionRecycleView = (RecyclerView) view.findViewById(R.id.display_user_meme_collection_recycler_view);
        // Each strip scrolls sideways in normal left-to-right order.
        mUserMemeCollectionRecycleView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        mUserUploadedMemeRecycleView = (RecyclerView) view.findViewById(R.id.display_user_uploaded_meme_recycler_view);
        mUserUploadedMemeRecycleView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        mUserWallpaperCollectionRecycleView = (RecyclerView) view.findViewById(R.id.display_user_wallpaper_collection_recycler_view);
        mUserWallpaperCollectionRecycleView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        mUserUploadedWallpaperRecycleView = (RecyclerView) view.findViewById(R.id.display_user_uploaded_wallpaper_recycler_view);
        mUserUploadedWallpaperRecycleView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        // Each strip has a title and a "view all" label, and both open the same full list; they
        // are passed to the setUp methods, which show them only when data exists.
        final TextView memeCollectionTextView = (TextView) view.findViewById(R.id.display_user_meme_collection_text_view);
        memeCollectionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewMemeCollection();
            }
        });

        final TextView uploadedMemeTextView = (TextView) view.findViewById(R.id.display_user_uploaded_meme_text_view);
        uploadedMemeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewUploadedMeme();
            }
        });

        final TextView wallpaperCollectionTextView = (TextView) view.findViewById(R.id.display_user_wallpaper_collection_text_view);
        wallpaperCollectionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewWallpaperCollection();
            }
        });

        final TextView uploadedWallpaperTextView = (TextView) view.findViewById(R.id.display_user_uploaded_wallpaper_text_view);
        uploadedWallpaperTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewUploadedWallpaper();
            }
        });

        final TextView memeCollectionViewAllTextView = (TextView) view.findViewById(R.id.display_user_meme_collection_view_all_text_view);
        memeCollectionViewAllTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewMemeCollection();
            }
        });

        final TextView uploadedMemeViewAllTextView = (TextView) view.findViewById(R.id.display_user_uploaded_meme_view_all_text_view);
        uploadedMemeViewAllTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewUploadedMeme();
            }
        });

        final TextView wallpaperCollectionViewAllTextView = (TextView) view.findViewById(R.id.display_user_wallpaper_collection_view_all_text_view);
        wallpaperCollectionViewAllTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewWallpaperCollection();
            }
        });

        final TextView uploadedWallpaperViewAllTextView = (TextView) view.findViewById(R.id.display_user_uploaded_wallpaper_view_all_text_view);
        uploadedWallpaperViewAllTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewUploadedWallpaper();
            }
        });

        // The four queries run asynchronously and can finish in any order; each callback touches
        // only its own adapter, strip, labels and divider, so the order does not matter, and the
        // view is returned before any results arrive.
        setUpMemeCollection(memeCollectionTextView, memeCollectionViewAllTextView);
        setUpUploadedMeme(uploadedMemeTextView, uploadedMemeViewAllTextView);
        setUpWallpaperCollection(wallpaperCollectionTextView, wallpaperCollectionViewAllTextView);
        setUpUploadedWallpaper(uploadedWallpaperTextView, uploadedWallpaperViewAllTextView);

        return view;
    }

    /**
     * Removes the block button and lowers the container's weight sum to 2 so the row is laid out
     * for the buttons that remain.
     */
    private void hideButtons() {
        mButtonContainer.setWeightSum(2);
        mBlockUserButton.setVisibility(View.GONE);
    }

    /**
     * Wraps the value in single quotes and doubles each embedded quote, so a username O'Neil
     * becomes 'O''Neil' and stays one literal inside the where clauses below.
     */
    private static String quoteLiteral(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Opens the full meme collection list for the search user, excluding deleted rows; unlike the
     * strip query this clause has no type filter.
     */
    private void viewMemeCollection() {
        String whereClause = "collector = " + quoteLiteral(ObjectHolder.getInstance().getSearchUser().getProperty("username").toString()) + " AND deleted = false";
        List<SetupFragmentData> setupFragmentDatas = new ArrayList<>();
        setupFragmentDatas.add(new SetupFragmentData("Collection", "CollectionMemeListFragment", whereClause, mSortBy));
        ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDatas);
        Intent intent = new Intent(getActivity(), SingleActivity.class);
        startActivity(intent);
    }

    private void viewUploadedMeme() {
        // Uploaded lists also require display = true, so uploads with display false appear neither
        // here nor in the strip.
        String whereClause = "owner = " + quoteLiteral(ObjectHolder.getInstance().getSearchUser().getProperty("username").toString()) + " AND deleted = false AND display = true";
        List<SetupFragmentData> setupFragmentDatas = new ArrayList<>();
        setupFragmentDatas.add(new SetupFragmentData("Uploaded", "MemeListFragment", whereClause, mSortBy));
        ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDatas);
        Intent intent = new Intent(getActivity(), SingleActivity.class);
        startActivity(intent);
    }

    /**
     * Same pattern as the meme collection list, but names CollectionWallpaperListFragment so the
     * wallpaper collection is listed.
     */
    private void viewWallpaperCollection() {
        String whereClause = "collector = " + quoteLiteral(ObjectHolder.getInstance().getSearchUser().getProperty("username").toString()) + " AND deleted = false";
        List<SetupFragmentData> setupFragmentDatas = new ArrayList<>();
        setupFragmentDatas.add(new SetupFragmentData("Collection", "CollectionWallpaperListFragment", whereClause, mSortBy));
        ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDatas);
        Intent intent = new Intent(getActivity(), SingleActivity.class);
        startActivity(intent);
    }

    /**
     * Full list of the search user's own wallpapers, with the same deleted and display filters as
     * the strip query.
     */
    private void viewUploadedWallpaper() {
        String whereClause = "owner = " + quoteLiteral(ObjectHolder.getInstance().getSearchUser().getProperty("username").toString()) + " AND deleted = false AND display = true";
        List<SetupFragmentData> setupFragmentDatas = new ArrayList<>();
        setupFragmentDatas.add(new SetupFragmentData("Uploaded", "WallpaperListFragment", whereClause, mSortBy));
        ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDatas);
        Intent intent = new Intent(getActivity(), SingleActivity.class);
        startActivity(intent);
    }


    /**
     * Queries the first PAGE_SIZE MemeCollection rows collected by the search user, skipping type
     * 3 and deleted rows, sorted by mSortBy. On success it maps each row to its meme URL in page
     * order, builds a fresh adapter and shows the strip with its title, "view all" label and first
     * divider.
     */
    void setUpMemeCollection(final TextView title, final TextView viewAll) {
        String whereClause = "collector = " + quoteLiteral(ObjectHolder.getInstance().getSearchUser().getProperty("username").toString()) + " AND type != 3 AND deleted = false";
        BackendlessDataQuery dataQuery = BackendlessHelper.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, whereClause);

        Backendless.Persistence.of(MemeCollection.class).find(dataQuery, new AsyncCallback<BackendlessCollection<MemeCollection>>() {
            @Override
            public void handleResponse(BackendlessCollection<MemeCollection> memeCollectionBackendlessCollection) {
                // An empty page leaves the strip's views untouched, so they keep whatever
                // visibility the layout gave them.
                if (memeCollectionBackendlessCollection.getCurrentPage().size() > 0) {
                    List<String> images = new ArrayList<>();

                    for (MemeCollection memeCollection : memeCollectionBackendlessCollection.getCurrentPage()) {
                        images.add(memeCollection.getMemeUrl());
                    }

                    // A new adapter is built on every response instead of updating an old one,
                    // since each strip is filled once per view creation.
                    mUserMemeCollectionRecyclerViewAdapter = new DisplayUserRecyclerViewAdapter(images);
                    mUserMemeCollectionRecycleView.setAdapter(mUserMemeCollectionRecyclerViewAdapter);

                    title.setVisibility(View.VISIBLE);
                    viewAll.setVisibility(View.VISIBLE);
                    mBreakOne.setVisibility(View.VISIBLE);
                    mUserMemeCollectionRecycleView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void handleFault(BackendlessFault backendlessFault) {
                // A failed query only shows the fault message as a toast; the strip is left as it
                // was.
                MessageHelper.showToast(getActivity(), backendlessFault.getMessage());
            }
        });
    }

    /**
     * Same flow as the collection strip, but over Meme rows owned by the search user, with the
     * extra display = true filter, and it reveals the second divider.
     */
    void setUpUploadedMeme(final TextView title, final TextView viewAll) {
        String whereClause = "owner = " + quoteLiteral(ObjectHolder.getInstance().getSearchUser().getProperty("username").toString()) + " AND type != 3 AND deleted = false AND display = true";
        BackendlessDataQuery dataQuery = BackendlessHelper.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, whereClause);

        Backendless.Persistence.of(Meme.class).find(dataQuery, new AsyncCallback<BackendlessCollection<Meme>>() {
            @Override
            public void handleResponse(BackendlessCollection<Meme> memeBackendlessCollection) {
                if (memeBackendlessCollection.getCurrentPage().size() > 0) {
                    List<String> images = new ArrayList<>();

                    for (Meme meme : memeBackendlessCollection.getCurrentPage()) {
                        images.add(meme.getMemeUrl());
                    }

                    mUserUploadedMemeRecyclerViewAdapter = new DisplayUserRecyclerViewAdapter(images);
                    mUserUploadedMemeRecycleView.setAdapter(mUserUploadedMemeRecyclerViewAdapter);

                    title.setVisibility(View.VISIBLE);
                    viewAll.setVisibility(View.VISIBLE);
                    mBreakTwo.setVisibility(View.VISIBLE);
                    mUserUploadedMemeRecycleView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void handleFault(BackendlessFault backendlessFault) {
                MessageHelper.showToast(getActivity(), backendlessFault.getMessage());
            }
        });
    }

    /**
     * Wallpaper collection strip: WallpaperCollection rows collected by the search user, mapped to
     * wallpaper URLs, revealing the third divider; no type filter is applied here.
     */
    void setUpWallpaperCollection(final TextView title, final TextView viewAll) {
        String whereClause = "collector = " + quoteLiteral(ObjectHolder.getInstance().getSearchUser().getProperty("username").toString()) + " AND deleted = false";
        BackendlessDataQuery dataQuery = BackendlessHelper.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, whereClause);

        Backendless.Persistence.of(WallpaperCollection.class).find(dataQuery, new AsyncCallback<BackendlessCollection<WallpaperCollection>>() {
            @Override
            public void handleResponse(BackendlessCollection<WallpaperCollection> wallpaperCollectionBackendlessCollection) {
                // Only a non-empty page makes this strip visible.
                if (wallpaperCollectionBackendlessCollection.getCurrentPage().size() > 0) {
                    List<String> images = new ArrayList<>();

                    for (WallpaperCollection wallpaperCollection : wallpaperCollectionBackendlessCollection.getCurrentPage()) {
                        images.add(wallpaperCollection.getWallpaperUrl());
                    }

                    mUserWallpaperCollectionRecyclerViewAdapter = new DisplayUserRecyclerViewAdapter(images);
                    mUserWallpaperCollectionRecycleView.setAdapter(mUserWallpaperCollectionRecyclerViewAdapter);

                    title.setVisibility(View.VISIBLE);
                    viewAll.setVisibility(View.VISIBLE);
                    mBreakThree.setVisibility(View.VISIBLE);
                    mUserWallpaperCollectionRecycleView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void handleFault(BackendlessFault backendlessFault) {
                MessageHelper.showToast(getActivity(), backendlessFault.getMessage());
            }
        });
    }

    /**
     * Uploaded wallpaper strip: Wallpaper rows owned by the search user that are not deleted and
     * have display = true, revealing the fourth divider.
     */
    void setUpUploadedWallpaper(final TextView title, final TextView viewAll) {
        String whereClause = "owner = " + quoteLiteral(ObjectHolder.getInstance().getSearchUser().getProperty("username").toString()) + " AND deleted = false AND display = true";
        BackendlessDataQuery dataQuery = BackendlessHelper.setUpQueryWithOffset(PAGE_SIZE, mOffset, mSortBy, whereClause);

        Backendless.Persistence.of(Wallpaper.class).find(dataQuery, new AsyncCallback<BackendlessCollection<Wallpaper>>() {
            @Override
            public void handleResponse(BackendlessCollection<Wallpaper> wallpaperBackendlessCollection) {
                // As in the other strips, an empty page shows nothing.
                if (wallpaperBackendlessCollection.getCurrentPage().size() > 0) {
                    List<String> images = new ArrayList<>();

                    for (Wallpaper wallpaper : wallpaperBackendlessCollection.getCurrentPage()) {
                        images.add(wallpaper.getWallpaperUrl());
                    }

                    mUserUploadedWallpaperRecyclerViewAdapter = new DisplayUserRecyclerViewAdapter(images);
                    mUserUploadedWallpaperRecycleView.setAdapter(mUserUploadedWallpaperRecyclerViewAdapter);

                    title.setVisibility(View.VISIBLE);
                    viewAll.setVisibility(View.VISIBLE);
                    mBreakFour.setVisibility(View.VISIBLE);
                    mUserUploadedWallpaperRecycleView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void handleFault(BackendlessFault backendlessFault) {
                MessageHelper.showToast(getActivity(), backendlessFault.getMessage());
            }
        });
    }


    /**
     * Adapter shared by all four strips; it holds only the list of image URLs, draws one card per
     * URL and opens the full-size viewer when a card is tapped.
     */
    private class DisplayUserRecyclerViewAdapter extends RecyclerView.Adapter<DisplayUserRecyclerViewAdapter.DisplayUserViewHolder> {
        List<String> displayUserImageList;

        int type = 0;

        /**
         * The list is kept as given and not copied, and the adapter reads it for binding, counting
         * and click lookups.
         */
        DisplayUserRecyclerViewAdapter(List<String> displayUserImageList) {
            this.displayUserImageList = displayUserImageList;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public DisplayUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each created item view gets its own listener, and the position is looked up at click
            // time because recycled views are rebound to other positions.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.display_user_item, parent, false);
            v.setOnClickListener(new MyOnClickListener());
            return new DisplayUserViewHolder(v);
        }

        class MyOnClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                // Resolve the position within the list whose card was tapped
                RecyclerView parentList = (RecyclerView) v.getParent();
                // The child's adapter position is the index into displayUserImageList, the same
                // list onBindViewHolder loads from, so a tap opens the URL that card shows.
                int position = parentList.getChildPosition(v);
                Intent intent = new Intent(getContext(), ViewImageActivity.class);
                intent.putExtra("imageUrl", displayUserImageList.get(position));
                // Same open-count bump as the profile picture before starting the viewer.
                ObjectHolder.getInstance().setOpenCount(ObjectHolder.getInstance().getOpenCount() + 1);
                startActivity(intent);
            }
        }

        @Override
        public void onBindViewHolder(DisplayUserViewHolder holder, int position) {
            // fit() scales the image to the ImageView's laid-out size, so Picasso waits until the
            // view has been measured before loading.
            Picasso.with(getContext()).load(displayUserImageList.get(position)).fit().into(holder.image);
        }

        @Override
        public int getItemCount() {
            // One card per URL taken from the fetched page.
            return displayUserImageList.size();
        }

        /**
         * Caches the card and image lookups once per created view so binding does not repeat
         * findViewById.
         */
        class DisplayUserViewHolder extends RecyclerView.ViewHolder {
            CardView cv;
            ImageView image;

            DisplayUserViewHolder(View itemView) {
                super(itemView);
                cv = (CardView) itemView.findViewById(R.id.display_user_card_view);
                image = (ImageView) itemView.findViewById(R.id.display_user_image_view);
            }

        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

    @Override
    public void onDestroy() {
        // The database helper is closed before the fragment finishes being destroyed, after which
        // no view callback here should use it.
        mDbHelper.closeDB();
        super.onDestroy();
    }
}
