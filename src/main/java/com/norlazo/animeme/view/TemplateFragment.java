/*
 * Shows Backendless Template records in a two-column staggered grid and lets the user page through
 * them, search by tag, show only GIFs, and change the sort order. onCreateView builds the views
 * and calls setTemplateList, which runs the first query and creates the adapter and scroll
 * listener. Scrolling to the bottom then calls loadNextList, and filter or sort changes call
 * refreshTemplateList to replace the list. The fields mWhereClause, mSortBy, mRandom and mOffset
 * hold the query state all three loaders read. mLoading blocks user actions while a query is
 * pending. Tapping a grid item either passes its URL on through ObjectHolder or opens it in
 * ViewImageActivity.
 */
package com.norlazo.animeme.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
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
import com.squareup.picasso.Picasso;
import com.victor.loading.rotate.RotateLoading;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.model.Template;
import com.norlazo.animeme.utilities.BackendlessHelper;
import com.norlazo.animeme.utilities.MessageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class TemplateFragment extends Fragment {

    private Context mContext;
    private Activity mActivity;
    private RotateLoading mProgressbar;
    private ImageView mListEmptyImage;
    private StaggeredGridLayoutManager mGridLayoutManager;
    private TemplateRecyclerViewAdapter mTemplateRecyclerViewAdapter;
    private RecyclerView mTemplateRecyclerView;
    private ImageView mGifImage;
    private AppCompatEditText mSearchEditText;

    /**
     * Also limits the random offset, which is below the total minus this value (0 when the total
     * is at most this value).
     */
    private int mPageSize = 50;
    /**
     * Row offset of the last page requested. In sequential mode it grows by mPageSize per page. In
     * random mode it is replaced by a new random start. refreshTemplateList resets it to 0, but
     * only after a successful response.
     */
    private int mOffset = 0;
    /**
     * True while a query is pending. It starts true because onCreateView runs the first query at
     * once. The search, GIF toggle, sort dialog and scroll paging all check it before doing
     * anything.
     */
    private boolean mLoading = true;
    /**
     * Whether the GIF-only clause is currently appended to mWhereClause.
     */
    private boolean mDisplayGif = false;
    /**
     * Random mode: each page starts at a random offset and is shuffled. Sort choices 0, 2 and 3
     * turn it off, and so does the GIF toggle. refreshTemplateList also turns it off when there is
     * search text or the GIF filter is on.
     */
    private boolean mRandom = true;
    /**
     * Where clause sent with every query. searchAction rebuilds it from the base filter, and
     * displayGifOnly appends or strips the GIF suffix.
     */
    private String mWhereClause = "";
    /**
     * Passed unchanged to every query, even in random mode, where the returned page is shuffled
     * afterwards.
     */
    private String mSortBy = "created DESC";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        mActivity = getActivity();
        // Sets the base filter before onCreateView runs the first query. searchAction rebuilds the
        // clause from this same prefix.
        mWhereClause = "display = true AND deleted = false";

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.template_fragment, container, false);

        mListEmptyImage = (ImageView) view.findViewById(R.id.template_empty_list_image_view);
        // Loaded once here. Only the load callbacks change its visibility afterwards.
        Picasso.with(getContext()).load(R.drawable.list_is_empty).into(mListEmptyImage);

        mTemplateRecyclerView = (RecyclerView) view.findViewById(R.id.template_recycler_view);
        // Two vertical columns whose items may have different heights.
        mGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mTemplateRecyclerView.setLayoutManager(mGridLayoutManager);

        mSearchEditText = (AppCompatEditText) view.findViewById(R.id.template_search);
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the search action is consumed. Any other editor action returns false and
                // gets the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Hides the keyboard before the list reloads.
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
                    searchAction(mSearchEditText.getText().toString().trim());
                    handled = true;
                }
                return handled;
            }
        });

        mGifImage = (ImageView) view.findViewById(R.id.template_gif_image_view);
        mGifImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while a query is pending, so the filter does not change under a load
                // that is still running.
                if (!mLoading) {
                    // The icon shows the state the toggle is about to enter: gif_one when the
                    // filter turns on, gif_two when it turns off.
                    if (mDisplayGif) {
                        Picasso.with(getContext()).load(R.drawable.gif_two).into(mGifImage);
                    } else {
                        Picasso.with(getContext()).load(R.drawable.gif_one).into(mGifImage);
                    }
                    // The GIF filter always reloads in sequential order.
                    mRandom = false;
                    mDisplayGif = !mDisplayGif;
                    displayGifOnly(mDisplayGif);
                }

            }
        });

        ImageView filterImage = (ImageView) view.findViewById(R.id.template_filter_image_view);
        filterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mLoading) {
                    // Like the other controls, the sort dialog is only offered when no query is
                    // pending.
                    new MaterialDialog.Builder(mContext)
                            .items(R.array.template_sort_by_option)
                            .title("Sort By")
                            .negativeText("Cancel")
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    // which is the index in template_sort_by_option. 0 sorts by
                                    // newest created, 1 switches to random, 2 sorts by
                                    // updatedTime, and any other index sorts by used.
                                    if (which == 0) {
                                        mRandom = false;
                                        mSortBy = "created Desc";
                                    } else if (which == 1) {
                                        // Random leaves mSortBy as it was. refreshTemplateList may
                                        // still turn random off if there is search text or the GIF
                                        // filter is on.
                                        mRandom = true;
                                    } else if (which == 2) {
                                        mRandom = false;
                                        mSortBy = "updatedTime Desc";
                                    } else {
                                        mRandom = false;
                                        mSortBy = "used Desc";
                                    }
                                    refreshTemplateList();
                                }
                            })
                            .show();
                }
            }
        });

        mProgressbar = (RotateLoading) view.findViewById(R.id.template_progress_bar);
        // Started before the first query. Both callbacks of every load stop it.
        mProgressbar.start();

        // Any exception thrown while building the first query finishes every activity in this
        // task and ends the process.
        try {
            setTemplateList();
        } catch (Exception ex) {
            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }

        return view;
    }

    private void setTemplateList() {

        if (mRandom) {
            // Random mode picks a start row so that a full page still fits. For example, with 300
            // templates and a page size of 50, the offset falls in 0..249. With 50 or fewer the
            // bound is kept at 1, since Random.nextInt throws on a bound of zero or less, and the
            // offset is 0.
            mOffset = (new Random()).nextInt(Math.max(1, ObjectHolder.getInstance().getTotalTemplate() - mPageSize));
        }

        // The page size, offset, sort and where clause are packed into one query by the helper.
        final BackendlessDataQuery query = BackendlessHelper.setUpQueryWithOffset(mPageSize, mOffset, mSortBy, mWhereClause);

        Backendless.Persistence.of(Template.class).find(query, new AsyncCallback<BackendlessCollection<Template>>() {
            @Override
            public void handleResponse(BackendlessCollection<Template> response) {
                // An empty first page shows the placeholder image in place of the grid.
                if (response.getCurrentPage().size() < 1) {
                    mListEmptyImage.setVisibility(View.VISIBLE);
                }

                if (mRandom) {
                    // The shuffle only reorders rows within this page. The random offset decides
                    // which rows are fetched.
                    Collections.shuffle(response.getCurrentPage());
                }

                // Only this first load creates the adapter. loadNextList and refreshTemplateList
                // call addItems and replaceList on it. They are reached only when mLoading is
                // false, and that first happens below, so the adapter exists by then.
                mTemplateRecyclerViewAdapter = new TemplateRecyclerViewAdapter(response.getCurrentPage());
                mTemplateRecyclerView.setAdapter(mTemplateRecyclerViewAdapter);
                // Setting the listener here replaces any listener set before.
                mTemplateRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // Loads more only at the bottom, with no query pending, and only if the
                        // last page was full. For example, with offset 50 and page size 50, a list
                        // of 100 loads offset 100 next, but a list of 80 stops paging. In random
                        // mode, any list holding at least one page size of rows fetches a new
                        // random page.
                        if ((mTemplateRecyclerView.getAdapter().getItemCount() >= (mOffset + mPageSize) || (mRandom && mTemplateRecyclerView.getAdapter().getItemCount() >= (mPageSize)))
                                && !mTemplateRecyclerView.canScrollVertically(1)
                                && !mLoading) {
                            loadNextList();
                        }
                    }
                });

                mProgressbar.stop();
                // mLoading starts as true, so search, the GIF toggle and sorting are ignored until
                // this first load ends.
                mLoading = false;
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                MessageHelper.showToast(getActivity(), fault.getMessage());
                // Sets up the list as an empty first page does, so search, the GIF toggle and
                // sorting can load it again.
                BackendlessCollection<Template> emptyPage = new BackendlessCollection<>();
                emptyPage.setData(new ArrayList<Template>());
                handleResponse(emptyPage);
            }
        });
    }

    private void loadNextList() {

        // mLoading is set before the query so further scroll events cannot start a second load.
        mProgressbar.start();
        mLoading = true;

        // Sequential mode moves one page forward. Random mode picks a new start with the same
        // bound as setTemplateList.
        if (!mRandom) {
            mOffset = mOffset + mPageSize;
        } else {
            mOffset = (new Random()).nextInt(Math.max(1, ObjectHolder.getInstance().getTotalTemplate() - mPageSize));
        }

        final BackendlessDataQuery query = BackendlessHelper.setUpQueryWithOffset(mPageSize, mOffset, mSortBy, mWhereClause);

        Backendless.Persistence.of(Template.class).find(query, new AsyncCallback<BackendlessCollection<Template>>() {
            @Override
            public void handleResponse(BackendlessCollection<Template> response) {
                mProgressbar.stop();
                // An empty page leaves the list as it is, but the advanced offset stays. For
                // example, with 100 rows and mOffset now 100, 100 < 150 stops further paging.
                if (response != null && response.getCurrentPage().size() > 0) {
                    if (!mRandom) {
                        // Sequential pages are appended. A random page replaces the whole list and
                        // the grid scrolls back to the top.
                        mTemplateRecyclerViewAdapter.addItems(response.getCurrentPage());
                    } else {
                        Collections.shuffle(response.getCurrentPage());
                        mTemplateRecyclerViewAdapter.replaceList(response.getCurrentPage());
                        mGridLayoutManager.scrollToPositionWithOffset(0, 0);
                    }
                }

                mLoading = false;
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                MessageHelper.showToast(getActivity(), fault.getMessage());

                // The sequential offset is rolled back, so the next scroll to the bottom asks for
                // the same page again.
                if (!mRandom) {
                    mOffset = mOffset - mPageSize;
                }

                mLoading = false;
            }
        });
    }

    private void refreshTemplateList() {
        mLoading = true;
        mProgressbar.start();

        // A local offset is used here; mOffset is only reset once the query succeeds.
        int offset = 0;

        // The text is read from the field at refresh time, so a sort choice made with text in the
        // box also forces sequential order.
        if (mSearchEditText.getText().toString().trim().length() > 0 || mDisplayGif) {
            mRandom = false;
        }

        if (mRandom) {
            // Same bound as the first load: with 50 or fewer templates the offset is 0.
            offset = (new Random()).nextInt(Math.max(1, ObjectHolder.getInstance().getTotalTemplate() - mPageSize));
        }

        final BackendlessDataQuery query = BackendlessHelper.setUpQueryWithOffset(mPageSize, offset, mSortBy, mWhereClause);
        Backendless.Persistence.of(Template.class).find(query, new AsyncCallback<BackendlessCollection<Template>>() {
            @Override
            public void handleResponse(BackendlessCollection<Template> response) {
                if (response != null) {

                    if (mRandom) {
                        Collections.shuffle(response.getCurrentPage());
                    }

                    mTemplateRecyclerViewAdapter.replaceList(response.getCurrentPage());
                    // Reset to 0 so the scroll check counts full pages from the first one, even
                    // after a random start.
                    mOffset = 0;
                    // The empty image is hidden or shown to match the new page, and a non-empty
                    // list scrolls to the top.
                    if (response.getCurrentPage().size() > 0) {
                        mListEmptyImage.setVisibility(View.GONE);
                        mGridLayoutManager.scrollToPositionWithOffset(0, 0);
                    } else {
                        mListEmptyImage.setVisibility(View.VISIBLE);
                    }
                }

                mLoading = false;
                mProgressbar.stop();
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                // On failure the current list, offset and mode stay as they were.
                MessageHelper.showToast(getActivity(), fault.getMessage());
                mLoading = false;
                mProgressbar.stop();
            }
        });

    }

    private void searchAction(String searchValue) {
        // Each search rebuilds the clause from the base filter, so an earlier search term is
        // dropped. The GIF suffix is added back if the filter is on.
        if (!mLoading) {
            // Quotes are doubled so the search text stays inside the string literal
            mWhereClause = "display = true AND deleted = false AND tags LIKE '%" + searchValue.replace("'", "''") + "%'";

            if (mDisplayGif) {
                // Must be the exact text displayGifOnly strips, or the GIF filter could not be
                // removed later.
                mWhereClause += " AND url LIKE '%.gif'";
            }

            refreshTemplateList();
        }
    }

    private void displayGifOnly(boolean isGif) {
        if (isGif) {
            mWhereClause += " AND url LIKE '%.gif'";
        } else {
            // Removes every copy of the suffix. This works only because the suffix appended here
            // and in searchAction is the same text.
            mWhereClause = mWhereClause.replace(" AND url LIKE '%.gif'", "");
        }

        refreshTemplateList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the list reference it is given. addItems changes that list in place, and replaceList
     * swaps it for another one.
     */
    private class TemplateRecyclerViewAdapter extends RecyclerView.Adapter<TemplateRecyclerViewAdapter.TemplateViewHolder> {

        List<Template> templateList;

        TemplateRecyclerViewAdapter(List<Template> templateList) {
            this.templateList = templateList;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public TemplateViewHolder onCreateViewHolder(final ViewGroup viewGroup, int viewType) {

            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.template_item, viewGroup, false);
            // One listener is set per created view. The position is looked up at click time
            // because views are recycled for other rows.
            v.setOnClickListener(new MyOnClickListener());
            return new TemplateViewHolder(v);
        }

        class MyOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                // Finds which row the tapped view shows right now.
                final int itemPosition = mTemplateRecyclerView.getChildPosition(view);

                new MaterialDialog.Builder(mContext)
                        .items(R.array.template_image_option)
                        .negativeText("Cancel")
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // Index 0 of template_image_option uses the template. Any other
                                // index opens the image viewer without options.
                                if (which == 0) {
                                    // Using a template needs a logged-in user. Otherwise only a
                                    // toast is shown and the activity stays open.
                                    if (ObjectHolder.getInstance().getUser() != null) {
                                        // Add template image url to ObjectHolder
                                        // Start CreateMemeFragment if requested
                                        // Close current template activity
                                        ObjectHolder.getInstance().setTemplateUrl(templateList.get(itemPosition).getUrl());

                                        // The flag is cleared as it is used, so this request opens
                                        // CreateMemeFragment only once. The current activity
                                        // finishes either way.
                                        if (ObjectHolder.getInstance().isStartCreateMemeFragment()) {
                                            ObjectHolder.getInstance().setStartCreateMemeFragment(false);
                                            List<SetupFragmentData> setupFragmentDataList = new ArrayList<SetupFragmentData>();
                                            setupFragmentDataList.add(new SetupFragmentData("Create/Upload", "CreateMemeFragment", "", ""));
                                            ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                                            startActivity(new Intent(mContext, SingleActivity.class));
                                        }

                                        mActivity.finish();
                                    } else {
                                        MessageHelper.showToast(getContext(), "Please login first to perform this action");
                                    }

                                } else {
                                    Intent intent = new Intent(getContext(), ViewImageActivity.class);
                                    intent.putExtra("imageUrl", templateList.get(itemPosition).getUrl());
                                    intent.putExtra("displayOption", false);
                                    // Counts each opening of the image viewer in the shared
                                    // holder.
                                    ObjectHolder.getInstance().setOpenCount(ObjectHolder.getInstance().getOpenCount() + 1);
                                    startActivity(intent);
                                }
                            }
                        })
                        .show();
            }
        }

        @Override
        public void onBindViewHolder(final TemplateViewHolder holder, final int position) {

            // A GIF first shows as a still bitmap with a play overlay. Tapping the overlay loads
            // the animated version into the same view.
            if (templateList.get(position).getUrl().endsWith(".gif")) {
                holder.playGif.setVisibility(View.VISIBLE);

                Glide.with(getContext())
                        .asBitmap()
                        .load(templateList.get(position).getUrl())
                        .apply(new RequestOptions()
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .error(R.drawable.image_not_found)
                                .placeholder(R.drawable.image_placeholder))
                        .into(holder.image);

                // The listener keeps the position from this bind. It is replaced each time the
                // holder is bound again.
                holder.playGif.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hides the overlay while the animation plays. The next bind of this
                        // holder sets it again.
                        holder.playGif.setVisibility(View.GONE);
                        Glide.with(getContext())
                                .asGif()
                                .load(templateList.get(position).getUrl())
                                .apply(new RequestOptions()
                                        .fitCenter()
                                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                        .error(R.drawable.image_not_found)
                                        .placeholder(R.drawable.image_placeholder))
                                .into(holder.image);

                    }
                });
            } else {
                // The overlay is hidden because a recycled holder may last have shown a GIF.
                holder.playGif.setVisibility(View.GONE);
                Picasso.with(getContext())
                        .load(templateList.get(position).getUrl())
                        .error(R.drawable.image_not_found)
                        .placeholder(R.drawable.image_placeholder)
                        .into(holder.image);
            }

        }

        @Override
        public int getItemCount() {
            return templateList.size();
        }

        public class TemplateViewHolder extends RecyclerView.ViewHolder {
            CardView cv;
            ImageView image;
            ImageView playGif;

            TemplateViewHolder(View itemView) {
                super(itemView);
                cv = (CardView) itemView.findViewById(R.id.template_item_card_view);
                image = (ImageView) itemView.findViewById(R.id.template_item_image_view);
                playGif = (ImageView) itemView.findViewById(R.id.template_item_gif_image);
            }
        }

        public void addItems(List<Template> templates) {
            // Appends to the list the adapter already holds and redraws all items.
            this.templateList.addAll(templates);
            notifyDataSetChanged();
        }

        public void replaceList(List<Template> templates) {
            // Swaps in the new list object, so later addItems calls append to it.
            this.templateList = templates;
            notifyDataSetChanged();
        }
    }
}
