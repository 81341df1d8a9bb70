/*
 * Shows a paged list of comments attached to one post, thread, meme, wallpaper or parent comment,
 * and lets a logged-in user post, quote, copy, report, reply to, delete or block. onCreate builds
 * one Backendless where clause from the post id held in ObjectHolder and the local block list.
 * setUpCommentList, loadNextList and refreshComment all query with that clause and change only the
 * offset and sort order. The single mLoading flag is shared by every network action: it gates the
 * buttons and paging, and each callback path clears it when its chain ends. Posting saves the
 * comment, then updates a counter or time on the parent record; reply and report screens are
 * opened through SingleActivity after their setup is stored in ObjectHolder.
 */
package com.norlazo.animeme.view;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;
import com.github.clans.fab.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.victor.loading.rotate.RotateLoading;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Comment;
import com.norlazo.animeme.model.Friend;
import com.norlazo.animeme.model.Meme;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.model.Thread;
import com.norlazo.animeme.model.Wallpaper;
import com.norlazo.animeme.utilities.BackendlessHelper;
import com.norlazo.animeme.utilities.DBHelper;
import com.norlazo.animeme.utilities.DateHelper;
import com.norlazo.animeme.utilities.MessageHelper;
import com.norlazo.animeme.utilities.Validation;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The inner adapter reads and changes this fragment's fields (offset, loading flag, sort
 * direction), so the two must be changed together.
 */
public class CommentFragment extends Fragment {

    /**
     * Object id the comments hang off; read from ObjectHolder in onCreate, written into new
     * comments and used to find the parent record for counter updates.
     */
    private String mPostCommentId;
    private String mSortBy;
    /**
     * Built once in onCreate and never rebuilt, so users blocked later are not excluded by this
     * instance's queries.
     */
    private String mWhereClause;

    /**
     * Offset of the last page requested; advanced by loadNextList, rolled back if that load fails,
     * and reset to 0 after a successful refresh.
     */
    private int mOffset;
    /**
     * 50 by default and 100 on thread pages; it is also the threshold that decides whether another
     * page may exist.
     */
    private int mPageSize;

    private boolean mIsThreadCommentPage;
    /**
     * Set before a request and cleared on every callback path; refresh, send, reorder, delete and
     * paging all check it before starting.
     */
    private boolean mLoading;
    /**
     * True means newest first; it decides where a sent comment is inserted locally and which way
     * the floating button flips the order.
     */
    private boolean mSortDesc;
    /**
     * Taken from ObjectHolder; when true, posting raises and deleting lowers the parent comment's
     * reply count.
     */
    private boolean mIsReplyComment;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mCommentRecycleView;
    private LinearLayoutManager mLayoutManager;
    private CommentRecyclerViewAdapter mCommentRecyclerViewAdapter;

    private EditText mCommentEditText;
    private Button mSendButton;
    private RotateLoading mProgressbar;
    private FloatingActionButton mActionButton;
    private DBHelper mDbHelper;
    private BackendlessUser mUser;


    /**
     * Fragments are recreated through this no-argument constructor, so the defaults are set here
     * and arguments are read later in onCreate.
     */
    public CommentFragment() {
        // Required empty public constructor
        mOffset = 0;
        mPageSize = 50;
        mLoading = false;
        mIsThreadCommentPage = false;
        mSortDesc = true;
        mIsReplyComment = false;
        mSortBy = "created DESC";
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDbHelper = new DBHelper(getActivity());
        // Block list read once here; each username in it becomes an exclusion in the where clause
        // below.
        List<Friend> blackList = mDbHelper.getAllBlackList();
        StringBuilder stringBuilder = new StringBuilder();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // An empty or absent sortBy argument keeps the default of created DESC.
            if (!bundle.getString("sortBy", "").isEmpty()) {
                mSortBy = bundle.getString("sortBy", "");
            }
            mIsThreadCommentPage = bundle.getBoolean("isThreadCommentPage");
            // Thread pages start oldest first; mSortDesc follows the page type alone, while
            // mSortBy keeps whatever sortBy argument was passed.
            mSortDesc = !mIsThreadCommentPage;
        }

        // Values left in the shared ObjectHolder by the opening screen, such as the reply option
        // below, which stores a comment's id and sets the reply flag.
        mPostCommentId = ObjectHolder.getInstance().getPostCommentId();
        mIsReplyComment = ObjectHolder.getInstance().isReplyComment();
        // The base clause keeps only this parent's comments that are not flagged deleted and whose
        // aniconnexOnly field is false.
        stringBuilder.append("postCommentId = '" + mPostCommentId + "' AND deleted = false AND aniconnexOnly = false");

        if (mIsThreadCommentPage) {
            mPageSize = 100;
        }

        // May be null for a guest; onCreateView then hides the input area and the adapter skips
        // its delete-button rule.
        mUser = ObjectHolder.getInstance().getUser();

        for (Friend friend : blackList) {
            String black = friend.getUsername();
            // Single quotes are doubled so the name stays inside its quoted literal; a blocked
            // user a'b adds AND owner != 'a''b'.
            if (black.contains("'")) {
                black = black.replace("'", "''");
            }
            stringBuilder.append(" AND owner != '" + black + "'");
        }

        // Example: id x1 and no blocked users give postCommentId = 'x1' AND deleted = false AND
        // aniconnexOnly = false.
        mWhereClause = stringBuilder.toString();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.comment_list_fragment, container, false);

        // With no logged-in user the input area is hidden, so sending is reachable only when mUser
        // is set.
        if (mUser == null) {
            ((RelativeLayout) view.findViewById(R.id.comment_container)).setVisibility(View.GONE);
        }

        // Setup widget
        mProgressbar = (RotateLoading) view.findViewById(R.id.comment_list_view_progress_bar);
        mProgressbar.start();
        mSwipeRefreshLayout = view.findViewById(R.id.comment_swipe_refresh_layout);
        // A swipe is ignored while another request runs; refreshComment(false) relies on the swipe
        // spinner instead of the rotating bar.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            if (!mLoading) {
                refreshComment(false);
            }
        });

        mCommentRecycleView = (RecyclerView) view.findViewById(R.id.comment_recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mCommentRecycleView.setLayoutManager(mLayoutManager);

        mCommentEditText = (EditText) view.findViewById(R.id.comment_edit_text);
        mSendButton = (Button) view.findViewById(R.id.send_comment_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mLoading) {
                    sendComment();
                }
            }
        });

        mActionButton = (FloatingActionButton) view.findViewById(R.id.comment_list_view_action_button);
        // Flips the order and reloads from the first page; mSortBy and mSortDesc change together
        // so the query and local insertion agree.
        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mLoading) {
                    MessageHelper.showToast(getContext(), "Reversing display order");
                    mSortDesc = !mSortDesc;
                    mSortBy = mSortDesc ? "created DESC" : "created";
                    refreshComment(true);
                }
            }
        });

        // Setup the list
        setUpCommentList();

        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Keeps the keyboard from opening over the list when the screen appears.
        imm.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);

        return view;
    }

    @Override
    public void onDestroy() {
        // Closes the database opened in onCreate and clears the shared reply flag, so a later
        // comment screen does not start in reply mode.
        mDbHelper.closeDB();
        ObjectHolder.getInstance().setReplyComment(false);
        super.onDestroy();
    }

    /**
     * Loads the page at mOffset and creates the adapter only on success; until then
     * mCommentRecyclerViewAdapter stays null, which refreshComment and sendComment test for.
     */
    private void setUpCommentList() {
        BackendlessDataQuery backendlessDataQuery = BackendlessHelper.setUpQueryWithOffset(mPageSize, mOffset, mSortBy, mWhereClause);
        Backendless.Persistence.of(Comment.class).find(backendlessDataQuery, new AsyncCallback<BackendlessCollection<Comment>>() {
            @Override
            public void handleResponse(BackendlessCollection<Comment> response) {
                mProgressbar.stop();
                mCommentRecyclerViewAdapter = new CommentRecyclerViewAdapter(response.getCurrentPage());
                mCommentRecycleView.setAdapter(mCommentRecyclerViewAdapter);
                // Paging and the floating button both depend on this listener, which is attached
                // only after the first page arrives.
                mCommentRecycleView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // Fetches more only when the list holds at least offset plus page size
                        // items (each page so far was full), cannot scroll further down, and
                        // nothing else is loading. With size 50: 50 items load offset 50; if that
                        // page brings 30, 80 is below 100 and paging stops.
                        if ((mCommentRecycleView.getAdapter().getItemCount() >= (mOffset + mPageSize)) && !mCommentRecycleView.canScrollVertically(1) && !mLoading) {
                            mProgressbar.start();
                            // Set before the request so repeated scroll events at the bottom do
                            // not start a second load.
                            mLoading = true;
                            loadNextList();
                        }
                        // Scrolling down hides the button; scrolling up shows it again only when
                        // more than 8 comments are listed.
                        if (dy > 0) {
                            mActionButton.setVisibility(View.GONE);
                        } else if (mCommentRecyclerViewAdapter.getItemCount() > 8) {
                            mActionButton.setVisibility(View.VISIBLE);
                        }
                    }

                });
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                // A null fault message shows no toast; the adapter stays null, so a later refresh
                // retries this first load.
                String message = fault.getMessage();
                if (message != null) {
                    MessageHelper.showToast(getActivity(), message);
                }
            }
        });
    }

    private void loadNextList() {
        // The offset moves forward before the request; the fault handler subtracts it again so the
        // same page is requested next time.
        mOffset += mPageSize;
        BackendlessDataQuery backendlessDataQuery = BackendlessHelper.setUpQueryWithOffset(mPageSize, mOffset, mSortBy, mWhereClause);
        Backendless.Persistence.of(Comment.class).find(backendlessDataQuery, new AsyncCallback<BackendlessCollection<Comment>>() {
            @Override
            public void handleResponse(BackendlessCollection<Comment> response) {
                mProgressbar.stop();
                mLoading = false;
                if (response != null) {
                    // An empty page appends nothing, so the count stays below offset plus page
                    // size and paging stops.
                    if (response.getCurrentPage().size() > 0) {
                        mCommentRecyclerViewAdapter.addItems(response.getCurrentPage());
                    }
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                MessageHelper.showToast(getActivity(), fault.getMessage());
                mOffset -= mPageSize;
                mLoading = false;
            }
        });
    }


    /**
     * Reloads page 0 with the current sort and filter and replaces the whole list; the bar is
     * shown only on request, since a swipe already shows its own indicator.
     */
    private void refreshComment(boolean showProgressbar) {
        // The first load failed, so there is no list yet: load it as the first load does
        if (mCommentRecyclerViewAdapter == null) {
            // Clears the swipe spinner here because this path never reaches the callbacks below
            // that would clear it.
            mSwipeRefreshLayout.setRefreshing(false);
            mProgressbar.start();
            setUpCommentList();
            return;
        }
        mLoading = true;
        if (showProgressbar) {
            mProgressbar.start();
        }
        BackendlessDataQuery backendlessDataQuery = BackendlessHelper.setUpQueryWithOffset(mPageSize, 0, mSortBy, mWhereClause);
        Backendless.Persistence.of(Comment.class).find(backendlessDataQuery, new AsyncCallback<BackendlessCollection<Comment>>() {
            @Override
            public void handleResponse(BackendlessCollection<Comment> response) {
                if (response != null) {
                    if (response.getCurrentPage().size() > 0) {
                        // Replaces rather than appends, so rows inserted or marked deleted locally
                        // give way to the server's data; an empty page clears the list.
                        mCommentRecyclerViewAdapter.replaceList(response.getCurrentPage());
                    } else {
                        mCommentRecyclerViewAdapter.replaceList(new ArrayList<Comment>());
                    }
                }
                mSwipeRefreshLayout.setRefreshing(false);
                mProgressbar.stop();
                mLoading = false;
                // Paging restarts from the first page only after a successful reload; on a fault
                // the old list and offset remain.
                mOffset = 0;
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mSwipeRefreshLayout.setRefreshing(false);
                mProgressbar.stop();
                mLoading = false;
                MessageHelper.showToast(getActivity(), fault.getMessage());
            }
        });
    }

    /**
     * Validates the typed text, shows it in the list at once, clears the box, saves it, then
     * updates the parent record; mLoading stays true until the last step of that chain finishes.
     */
    private void sendComment() {
        if (((int) ObjectHolder.getInstance().getUser()
                .getProperty("banned")) == 1) {
            System.exit(0);
            return;
        }
        mProgressbar.start();
        mLoading = true;

        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCommentEditText.getWindowToken(), 0);

        // Text is trimmed first, so input made only of spaces is checked as an empty string.
        String comment = mCommentEditText.getText().toString().trim();
        // The check uses Validation with the bounds 1 and 2000; on failure the busy state is
        // released before returning so the button works again.
        if (!Validation.isInputValid(comment, 1, 2000)) {
            MessageHelper.showToast(getActivity(), Validation.inputInvalidMessage("Comment", comment, false, 1, 2000));
            mLoading = false;
            mProgressbar.stop();
            return;
        }

        final Comment myComment = new Comment();
        // Stored with Java escapes, which the adapter reverses with unescapeJava when showing or
        // copying; a line break is stored as a backslash followed by n.
        myComment.setComment(StringEscapeUtils.escapeJava(comment));
        myComment.setOwner(ObjectHolder.getInstance().getUser().getProperty("username").toString());
        myComment.setPostCommentId(mPostCommentId);
        myComment.setUrl(ObjectHolder.getInstance().getUser()
                .getProperty("profileUrl").toString());
        int type = (int) ObjectHolder.getInstance().getUser().getProperty("type");
        // A user type above 2 marks the post as an admin post, which the adapter draws with the
        // admin logo and blue text.
        if (type > 2) {
            myComment.setAdminPost(true);
        } else {
            myComment.setAdminPost(false);
        }

        // Add to list first so user can see they have sent it (once the list has loaded)
        if (mCommentRecyclerViewAdapter != null) {
            // An oldest-first list gets the new comment at the end and scrolls to it; a
            // newest-first list gets it at index 0 and scrolls to the top.
            if (!mSortDesc) {
                mCommentRecyclerViewAdapter.addItem(false, myComment);
                mLayoutManager.scrollToPositionWithOffset(mCommentRecyclerViewAdapter.getItemCount() - 1, 0);
            } else {
                mCommentRecyclerViewAdapter.addItem(true, myComment);
                mLayoutManager.scrollToPositionWithOffset(0, 0);
            }
        }

        mCommentEditText.setText("");
        mCommentEditText.clearFocus();

        // After the save, exactly one follow-up runs, chosen in this order: reply count, thread,
        // meme, wallpaper. Only the final branch ends the busy state here; the others end it in
        // their own callbacks.
        Backendless.Persistence.save(myComment, new AsyncCallback<Comment>() {
            @Override
            public void handleResponse(Comment response) {
                if (mIsReplyComment) {
                    updateCommentReply();
                } else if (mIsThreadCommentPage) {
                    updateThreadComment(response.getOwner());
                } else if (ObjectHolder.getInstance().isMemeComment()) {
                    updateMemeComment();
                } else if (ObjectHolder.getInstance().isWallpaperComment()) {
                    updateWallpaperComment();
                } else {
                    mProgressbar.stop();
                    mLoading = false;
                    MessageHelper.showToast(getActivity(), "Sent");
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                mLoading = false;
                MessageHelper.showToast(getActivity(), "Comment failed to send, please try again later");
            }
        });
    }

    /**
     * Stores the poster's name on the thread held in ObjectHolder and saves it; both callbacks end
     * the busy state and report the result.
     */
    private void updateThreadComment(String lastPostBy) {

        final Thread myThread = ObjectHolder.getInstance().getThread();
        myThread.setLastPostBy(lastPostBy);

        // Sticky threads keep their update time; only others get the current time.
        if (!myThread.isSticky()) {
            myThread.setUpdateThreadTime(new Date());
        }

        Backendless.Persistence.save(myThread, new AsyncCallback<Thread>() {
            @Override
            public void handleResponse(Thread response) {
                mProgressbar.stop();
                mLoading = false;
                MessageHelper.showToast(getActivity(), "Sent");
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                mLoading = false;
                MessageHelper.showToast(getActivity(), "Failed to send, please try again later");
            }

        });
    }

    /**
     * In reply mode mPostCommentId is the parent comment's objectId, so a one-row query fetches it
     * and its reply count is raised by one, then saved.
     */
    private void updateCommentReply() {
        BackendlessDataQuery backendlessDataQuery = BackendlessHelper.setUpQueryWithOffset(1, 0, "objectId", "objectId = '" + mPostCommentId + "'");
        Backendless.Persistence.of(Comment.class).find(backendlessDataQuery, new AsyncCallback<BackendlessCollection<Comment>>() {
            @Override
            public void handleResponse(BackendlessCollection<Comment> response) {
                // If no parent is found nothing is saved, but the busy state still ends.
                if (response.getCurrentPage().size() > 0) {
                    Comment comment = response.getCurrentPage().get(0);
                    comment.setReply(comment.getReply() + 1);
                    Backendless.Persistence.save(comment, new AsyncCallback<Comment>() {
                        @Override
                        public void handleResponse(Comment response) {
                            mProgressbar.stop();
                            mLoading = false;
                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            MessageHelper.showToast(getContext(), fault.getMessage());
                            mProgressbar.stop();
                            mLoading = false;
                        }
                    });
                } else {
                    mProgressbar.stop();
                    mLoading = false;
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                MessageHelper.showToast(getContext(), fault.getMessage());
                mProgressbar.stop();
                mLoading = false;
            }
        });
    }

    /**
     * Counterpart of updateCommentReply, run after a delete in reply mode; the count is lowered
     * only when above 0, so it never goes negative.
     */
    private void removeCommentReply() {
        BackendlessDataQuery backendlessDataQuery = BackendlessHelper.setUpQueryWithOffset(1, 0, "objectId", "objectId = '" + mPostCommentId + "'");
        Backendless.Persistence.of(Comment.class).find(backendlessDataQuery, new AsyncCallback<BackendlessCollection<Comment>>() {
            @Override
            public void handleResponse(BackendlessCollection<Comment> response) {
                if (response.getCurrentPage().size() > 0) {
                    Comment comment = response.getCurrentPage().get(0);
                    if (comment.getReply() > 0) {
                        comment.setReply(comment.getReply() - 1);
                        Backendless.Persistence.save(comment, new AsyncCallback<Comment>() {
                            @Override
                            public void handleResponse(Comment response) {
                                mProgressbar.stop();
                                mLoading = false;
                            }

                            @Override
                            public void handleFault(BackendlessFault fault) {
                                MessageHelper.showToast(getContext(), fault.getMessage());
                                mProgressbar.stop();
                                mLoading = false;
                            }
                        });
                    } else {
                        mProgressbar.stop();
                        mLoading = false;
                    }
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                MessageHelper.showToast(getContext(), fault.getMessage());
                mProgressbar.stop();
                mLoading = false;
            }
        });
    }

    /**
     * Same fetch-and-increment as the reply count, applied to the Meme whose objectId is
     * mPostCommentId; its update time is also set to now.
     */
    private void updateMemeComment() {
        BackendlessDataQuery backendlessDataQuery = BackendlessHelper.setUpQueryWithOffset(1, 0, "objectId", "objectId = '" + mPostCommentId + "'");
        Backendless.Persistence.of(Meme.class).find(backendlessDataQuery, new AsyncCallback<BackendlessCollection<Meme>>() {
            @Override
            public void handleResponse(BackendlessCollection<Meme> response) {
                if (response.getCurrentPage().size() > 0) {
                    Meme meme = response.getCurrentPage().get(0);
                    meme.setComment(meme.getComment() + 1);
                    meme.setUpdatedTime(new Date());
                    Backendless.Persistence.save(meme, new AsyncCallback<Meme>() {
                        @Override
                        public void handleResponse(Meme response) {
                            mProgressbar.stop();
                            mLoading = false;
                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            MessageHelper.showToast(getContext(), fault.getMessage());
                            mProgressbar.stop();
                            mLoading = false;
                        }
                    });
                } else {
                    mProgressbar.stop();
                    mLoading = false;
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                MessageHelper.showToast(getContext(), fault.getMessage());
                mProgressbar.stop();
                mLoading = false;
            }
        });
    }

    /**
     * Wallpaper version of updateMemeComment, matched by the same objectId.
     */
    private void updateWallpaperComment() {
        BackendlessDataQuery backendlessDataQuery = BackendlessHelper.setUpQueryWithOffset(1, 0, "objectId", "objectId = '" + mPostCommentId + "'");
        Backendless.Persistence.of(Wallpaper.class).find(backendlessDataQuery, new AsyncCallback<BackendlessCollection<Wallpaper>>() {
            @Override
            public void handleResponse(BackendlessCollection<Wallpaper> response) {
                if (response.getCurrentPage().size() > 0) {
                    Wallpaper wallpaper = response.getCurrentPage().get(0);
                    wallpaper.setComment(wallpaper.getComment() + 1);
                    wallpaper.setUpdatedTime(new Date());
                    Backendless.Persistence.save(wallpaper, new AsyncCallback<Wallpaper>() {
                        @Override
                        public void handleResponse(Wallpaper response) {
                            mProgressbar.stop();
                            mLoading = false;
                        }

                        @Override
                        public void handleFault(BackendlessFault fault) {
                            MessageHelper.showToast(getContext(), fault.getMessage());
                            mProgressbar.stop();
                            mLoading = false;
                        }
                    });
                } else {
                    mProgressbar.stop();
                    mLoading = false;
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                MessageHelper.showToast(getContext(), fault.getMessage());
                mProgressbar.stop();
                mLoading = false;
            }
        });
    }

    /**
     * Soft delete: the comment is saved with its deleted flag set, and the where clause filters it
     * out on the next load; until then the row's text and delete button are changed in place.
     */
    private void deleteComment(final Comment commentTobeDeleted, final TextView textView, final ImageView deleteButton) {
        mProgressbar.start();
        mLoading = true;

        commentTobeDeleted.setDeleted(true);
        Backendless.Persistence.save(commentTobeDeleted, new AsyncCallback<Comment>() {
            @Override
            public void handleResponse(Comment response) {
                mProgressbar.stop();
                mLoading = false;
                textView.setText("<This comment has been deleted, please refresh the page>");
                deleteButton.setVisibility(View.GONE);
                MessageHelper.showToast(getActivity(), "Comment deleted");

                // In reply mode the parent's reply count is lowered afterwards; mLoading is
                // already false here, and removeCommentReply only clears it again.
                if (mIsReplyComment) {
                    removeCommentReply();
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                mProgressbar.stop();
                mLoading = false;
                MessageHelper.showToast(getActivity(), "Failed to delete comment, please try again later");
            }
        });
    }

    /**
     * Records the comment's owner through DBHelper after confirmation; mWhereClause was built in
     * onCreate, so this screen's list is not filtered again by this call.
     */
    private void blockUser(final Comment comment) {
        // Compares the logged-in username with the owner so users cannot block themselves.
        if (ObjectHolder.getInstance().getUser().getProperty("username").equals(comment.getOwner())) {
            MessageHelper.showToast(getContext(), "You cannot block yourself");
            return;
        }

        // An owner already in the friend list table gets a toast instead of the dialog.
        if (!mDbHelper.isRowExistById(mDbHelper.getFriendListTableName(), comment.getOwner())) {
            new MaterialDialog.Builder(getContext())
                    .title("Blocking User")
                    .content("You won't be able to see ANY of the posts/mails/comments from this user, are you sure? ")
                    .positiveText("Yes")
                    .negativeText("No")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            mDbHelper.insertFriendList(comment.getOwner(), comment.getOwner(), comment.getUrl(), DateHelper.getDate(), 0);
                            MessageHelper.showToast(getContext(), "User has been blocked, please refresh the page");
                            dialog.dismiss();
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            })
                    .show();
        } else {
            MessageHelper.showToast(getContext(), "User has been blocked already");
        }
    }

    /**
     * The tapped position indexes R.array.comment_option, so that array's order must match these
     * branches: 0 reply, 1 quote, 2 copy, 3 report, any other block.
     */
    private void listAlertBuilder(final String quotedComment, final String commentText, final String commentInfo, final Comment comment) {
        new MaterialDialog.Builder(getContext())
                .items(R.array.comment_option)
                .negativeText("Cancel")
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int position, CharSequence text) {
                        if (position == 0) {
                            // The setup entry names CommentFragment, whose onCreate reads this id
                            // and flag to list replies to this comment; its onDestroy clears the
                            // flag again.
                            ObjectHolder.getInstance().setPostCommentId(comment.getObjectId());
                            ObjectHolder.getInstance().setReplyComment(true);

                            List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                            SetupFragmentData setupFragmentData = new SetupFragmentData(
                                    "Reply to " + comment.getOwner(), "CommentFragment", "", "");
                            setupFragmentDataList.add(setupFragmentData);
                            ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                            startActivity(new Intent(getContext(), SingleActivity.class));

                        } else if (position == 1) {
                            // The quote arrives still escaped, so it is unescaped for editing and
                            // escaped again on send; the cursor moves to the end so typing follows
                            // the quote.
                            mCommentEditText.setText(StringEscapeUtils.unescapeJava(quotedComment));
                            mCommentEditText.requestFocus();
                            // Show keyboard
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(mCommentEditText, InputMethodManager.SHOW_IMPLICIT);
                            mCommentEditText.setSelection(mCommentEditText.getText().length());
                        } else if (position == 2) {
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
                            // Unescaped so the clipboard holds the text as shown in the list.
                            ClipData clip = ClipData.newPlainText("Copied Text", StringEscapeUtils.unescapeJava(commentText));
                            clipboard.setPrimaryClip(clip);
                            MessageHelper.showToast(getActivity(), "Text has been copied to clipboard");
                        } else if (position == 3) {
                            // Report text is the CommentID line, then the quoted owner and
                            // comment, then a newline, with the comment still escaped.
                            ObjectHolder.getInstance().setReportContent(commentInfo + quotedComment + "\n");
                            List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                            SetupFragmentData setupFragmentData = new SetupFragmentData(
                                    "Report Inappropriate Comment", "ReportFragment", "", "");
                            setupFragmentDataList.add(setupFragmentData);
                            ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                            startActivity(new Intent(getContext(), SingleActivity.class));
                        } else {
                            blockUser(comment);
                        }
                    }
                }).show();
    }

    /**
     * Starts with the list from the first query and changes it in place; after replaceList,
     * addItem and addItems act on the new list.
     */
    private class CommentRecyclerViewAdapter extends RecyclerView.Adapter<CommentRecyclerViewAdapter.CommentViewHolder> {

        List<Comment> commentList;

        CommentRecyclerViewAdapter(List<Comment> commentList) {
            this.commentList = commentList;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.comment_item, parent, false);
            // Each row view gets its own listener, which looks up the row's position at click
            // time.
            view.setOnClickListener(new MyOnClickListener());
            CommentViewHolder commentViewHolder = new CommentViewHolder(view);
            return commentViewHolder;
        }

        @Override
        public void onBindViewHolder(final CommentViewHolder commentViewHolder, final int position) {
            commentViewHolder.commentOwner.setText(commentList.get(position).getOwner());
            commentViewHolder.commentOwner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                    SetupFragmentData setupFragmentData = new SetupFragmentData(
                            "Search Result", "UserListFragment", "username = '" + commentList.get(position).getOwner().trim().replace("'", "''") + "'", "username");
                    setupFragmentDataList.add(setupFragmentData);
                    ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                    startActivity(new Intent(getActivity(), SingleActivity.class));
                }
            });
            // Deleted comments show a placeholder instead of their text.
            if (!commentList.get(position).isDeleted()) {
                commentViewHolder.comment.setText(StringEscapeUtils.unescapeJava(commentList.get(position).getComment()));
            } else {
                commentViewHolder.comment.setText("<This comment has been deleted, please refresh the page>");
            }
            // Any failure to format the creation date falls back to the label Today.
            try {
                commentViewHolder.date.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(commentList.get(position).getCreated()));
            } catch (Exception ex) {
                commentViewHolder.date.setText("Today");
            }
            // A stored URL equal to the text null gets the default profile image.
            if (!commentList.get(position).getUrl().equals("null")) {
                Picasso.with(getContext()).load(commentList.get(position).getUrl()).fit().into(commentViewHolder.image);
            } else {
                Picasso.with(getContext()).load(R.drawable.no_profile_image).into(commentViewHolder.image);
            }
            commentViewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                    SetupFragmentData setupFragmentData = new SetupFragmentData(
                            "Search Result", "UserListFragment", "username = '" + commentList.get(position).getOwner().trim().replace("'", "''") + "'", "username");
                    setupFragmentDataList.add(setupFragmentData);
                    ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                    startActivity(new Intent(getActivity(), SingleActivity.class));
                }
            });

            // The reply label shows only for a positive count, using the plural resource with the
            // count as both quantity and format argument.
            if (commentList.get(position).getReply() > 0) {
                commentViewHolder.reply.setVisibility(View.VISIBLE);
                commentViewHolder.reply.setText(getResources().getQuantityString(R.plurals.comment_reply, 
                        commentList.get(position).getReply(), commentList.get(position).getReply()));
            } else {
                commentViewHolder.reply.setVisibility(View.GONE);
            }
            // Opens the reply list in the same way as option 0 of the options menu.
            commentViewHolder.reply.setOnClickListener(v -> {
                ObjectHolder.getInstance().setPostCommentId(commentList.get(position).getObjectId());
                ObjectHolder.getInstance().setReplyComment(true);

                List<SetupFragmentData> setupFragmentDataList = new ArrayList<>();
                SetupFragmentData setupFragmentData = new SetupFragmentData(
                        "Reply to " + commentList.get(position).getOwner(), "CommentFragment", "", "");
                setupFragmentDataList.add(setupFragmentData);
                ObjectHolder.getInstance().setSetupFragmentDataList(setupFragmentDataList);
                startActivity(new Intent(getContext(), SingleActivity.class));
            });
            commentViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored while any request runs, so a delete cannot overlap another action.
                    if (!mLoading) {
                        new MaterialDialog.Builder(getContext())
                                .title("Delete Comment")
                                .content("Are you sure?")
                                .positiveText("Yes")
                                .negativeText("No")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        deleteComment(commentList.get(position), commentViewHolder.comment, commentViewHolder.deleteButton);
                                        dialog.dismiss();
                                    }
                                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                                .show();
                    }
                }
            });

            // With no user, the button keeps the visibility set in the layout.
            if (ObjectHolder.getInstance().getUser() != null) {
                // Hidden only when all three hold: the comment is someone else's, the viewer's
                // type is 2 or below or the owner is the fixed name checked here, and the viewer
                // is not the creator of the thread on a thread page. A type 1 thread creator sees
                // the button on every comment in the thread.
                if (!commentList.get(position).getOwner().equals(
                        ObjectHolder.getInstance().getUser().getProperty("username").toString())
                        && ((int) ObjectHolder.getInstance().getUser()
                        .getProperty("type") <= 2 || commentList.get(position).getOwner().equals("Aniconnex"))
                        && !(mIsThreadCommentPage && ObjectHolder.getInstance().getThread().getCreator().equals(mUser.getProperty("username").toString()))) {
                    commentViewHolder.deleteButton.setVisibility(View.GONE);
                } else {
                    commentViewHolder.deleteButton.setVisibility(View.VISIBLE);
                }
            }

            // Admin posts get the logo and blue text; others are reset to black because a recycled
            // view keeps the previous row's style.
            if (commentList.get(position).isAdminPost()) {
                commentViewHolder.adminLogo.setVisibility(View.VISIBLE);
                commentViewHolder.comment.setTextColor(Color.rgb(0, 149, 249));
            } else {
                commentViewHolder.adminLogo.setVisibility(View.GONE);
                commentViewHolder.comment.setTextColor(Color.BLACK);
            }
        }


        @Override
        public int getItemCount() {
            return commentList.size();
        }

        /**
         * sortDesc true inserts at index 0 to match a newest-first list; false appends.
         */
        private void addItem(boolean sortDesc, Comment comment) {
            if (sortDesc) {
                commentList.add(0, comment);
            } else {
                commentList.add(comment);
            }
            notifyDataSetChanged();
        }

        /**
         * Appends the next page at the end.
         */
        private void addItems(List<Comment> comments) {
            commentList.addAll(comments);
            notifyDataSetChanged();
        }

        private void replaceList(List<Comment> commentList) {
            this.commentList = commentList;
            notifyDataSetChanged();
        }

        class MyOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                // getChildPosition gives the clicked view's position in the list; guests get no
                // options menu.
                int position = mCommentRecycleView.getChildPosition(view);
                if (ObjectHolder.getInstance().getUser() != null) {
                    listAlertBuilder("\"" + commentList.get(position).getOwner() + ": " + commentList.get(position).getComment() + "\"",
                            commentList.get(position).getComment(), "CommentID: " + commentList.get(position).getObjectId(), commentList.get(position));
                }
            }
        }

        /**
         * Caches the row's views so binding does not search the layout each time.
         */
        class CommentViewHolder extends RecyclerView.ViewHolder {
            CardView cv;
            TextView commentOwner;
            TextView comment;
            TextView date;
            TextView reply;
            CircleImageView image;
            ImageView deleteButton;
            ImageView adminLogo;

            CommentViewHolder(View itemView) {
                super(itemView);

                cv = (CardView) itemView.findViewById(R.id.comment_card_view);
                commentOwner = (TextView) itemView.findViewById(R.id.list_view_owner);
                comment = (TextView) itemView.findViewById(R.id.list_view_comment);
                date = (TextView) itemView.findViewById(R.id.list_view_date);
                reply = (TextView) itemView.findViewById(R.id.comment_reply_text_view);
                image = (CircleImageView) itemView.findViewById(R.id.comment_profile_image);
                deleteButton = (ImageView) itemView.findViewById(R.id.comment_delete_button);
                adminLogo = (ImageView) itemView.findViewById(R.id.comment_admin_image);
            }
        }
    }

    /**
     * Lets the hosting screen drive the bar, which exists only after onCreateView has run.
     */
    public void displayProgressbar() {
        mProgressbar.start();
    }

    public void hideProgressbar() {
        mProgressbar.stop();
    }
}
