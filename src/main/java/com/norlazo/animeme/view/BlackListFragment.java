/*
 * Lists the users stored in the local blacklist and lets the user unblock one. onCreateView opens
 * a DBHelper, loads the rows through SetUpBlackList and binds them to a RecyclerView. onResume
 * then reloads them from the database into the same adapter. Tapping a row opens an action menu
 * whose only entry leads to a confirmation dialog. Confirming deletes the row from the friend list
 * table and removes it from the adapter. Any exception while loading ends the whole app.
 */
package com.norlazo.animeme.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.norlazo.animeme.R;
import com.norlazo.animeme.model.Friend;
import com.norlazo.animeme.utilities.DBHelper;
import com.norlazo.animeme.utilities.MessageHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class BlackListFragment extends Fragment {
    private RecyclerView mBlackListRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private List<Friend> mBlackList;
    private DBHelper mDbHelper;
    private BlacklistRecyclerViewAdapter mBlackListRecyclerViewAdapter;

    public BlackListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.user_list_fragment, container, false);
        // Opened here once, also when the view is made again, and closed in onDestroy, so every
        // call in between uses this one connection.
        if (mDbHelper == null) {
            mDbHelper = new DBHelper(getActivity());
        }
        mBlackListRecyclerView = (RecyclerView) root.findViewById(R.id.user_list_recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mBlackListRecyclerView.setLayoutManager(mLayoutManager);

        try {
            // An exception from the first load finishes every activity of this task and then ends
            // the process.
            SetUpBlackList();
        }catch(Exception e){
            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }
        return root;
    }

    private void SetUpBlackList() {
        // This needs mDbHelper and the recycler view to be set already, since it reads both. The
        // adapter keeps the very list object returned here.
        mBlackList = mDbHelper.getAllBlackList();
        mBlackListRecyclerViewAdapter = new BlacklistRecyclerViewAdapter(mBlackList);
        mBlackListRecyclerView.setAdapter(mBlackListRecyclerViewAdapter);
    }

    public void onResume() {
        super.onResume();
        try {
            // onResume also runs right after the view is first created, so the first display
            // queries the database twice. Each reload swaps in a new list object. A failure takes
            // the same exit path as onCreateView.
            mBlackListRecyclerViewAdapter.replaceList(mDbHelper.getAllBlackList());
        } catch (Exception e) {
            ActivityCompat.finishAffinity(getActivity());
            System.exit(0);
        }
    }

    /**
     * The database is closed first. A callback that fires after this point and uses mDbHelper
     * opens it again.
     */
    public void onDestroy() {
        mDbHelper.closeDB();
        super.onDestroy();
    }

    /**
     * Keeps its list by reference. replaceList swaps the list and removeItem edits it in place,
     * and both then redraw every row.
     */
    private class BlacklistRecyclerViewAdapter extends RecyclerView.Adapter<BlacklistRecyclerViewAdapter.BlacklistViewHolder> {
        List<Friend> blackList;

        BlacklistRecyclerViewAdapter(List<Friend> blackList) {
            super();
            this.blackList = blackList;

        }

        public class BlacklistViewHolder extends RecyclerView.ViewHolder {
            TextView blockedUserName;
            CircleImageView blockedUserProfile;
            CardView cv;

            BlacklistViewHolder(View itemView) {
                super(itemView);
                cv = (CardView) itemView.findViewById(R.id.user_list_card_view);
                blockedUserName = (TextView) itemView.findViewById(R.id.user_list_view_username);
                blockedUserProfile = (CircleImageView) itemView.findViewById(R.id.user_list_view_profile_image);
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public BlacklistRecyclerViewAdapter.BlacklistViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.user_item, viewGroup, false);
            // The listener looks up the tapped row's position at click time, so a recycled view
            // maps to the row it currently shows.
            v.setOnClickListener(new MyOnClickListener());
            BlacklistViewHolder viewHolder = new BlacklistViewHolder(v);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final BlacklistViewHolder viewHolder, int i) {
            viewHolder.blockedUserName.setText(blackList.get(i).getUsername());
            // A stored URL equal to the text "null" means no picture, so the bundled placeholder
            // is loaded. A real null from getUrl would throw here.
            if (!blackList.get(i).getUrl().equals("null")) {
                Picasso.with(getContext()).load(blackList.get(i).getUrl()).fit().into(viewHolder.blockedUserProfile);
            } else {
                Picasso.with(getContext()).load(R.drawable.no_profile_image).into(viewHolder.blockedUserProfile);
            }
        }

        @Override
        public int getItemCount() {
            return blackList.size();
        }

        public void removeItem(Friend item) {
            // Removes the first element that Friend.equals treats as equal to item.
            blackList.remove(item);
            notifyDataSetChanged();

        }

        public void replaceList(List<Friend> blackList) {
            this.blackList = blackList;
            notifyDataSetChanged();
        }

        //item click event
        class MyOnClickListener implements View.OnClickListener {

            @Override
            public void onClick(View view) {
                // The adapter position of the tapped view indexes the adapter's current list,
                // including one set by replaceList.
                int position = mBlackListRecyclerView.getChildPosition(view);
                listAlertBuilder(blackList.get(position));
            }


        }
    }

    /**
     * The list has a single entry, so any tap on it goes to the unblock confirmation. Cancel only
     * dismisses.
     */
    private void listAlertBuilder(final Friend blockedUser) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Action");

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item);
        arrayAdapter.add("Unblock User");

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                new MaterialDialog.Builder(getContext())
                        .title("Unblock User")
                        .content("Are you sure?")
                        .positiveText("Yes")
                        .negativeText("No")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Deletes by the user's id, then removes the same object from the
                                // adapter so the row disappears without another query. The toast
                                // uses the username captured when the menu opened.
                                mDbHelper.deleteRowById(mDbHelper.getFriendListTableName(), blockedUser.getId());
                                mBlackListRecyclerViewAdapter.removeItem(blockedUser);
                                dialog.dismiss();
                                MessageHelper.showToast(getActivity(), blockedUser.getUsername() + " has been unblocked");

                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        }).show();

            }
        });
        builder.show();
    }

}
