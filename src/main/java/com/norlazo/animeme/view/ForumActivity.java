/*
 * Hosts a single fragment for the discussion screen and handles its action-bar menu. On first
 * creation it reads the first SetupFragmentData from ObjectHolder and asks FragmentHelper for the
 * fragment named there, passing its where clause, sort order and page flags. After a configuration
 * change the fragment manager restores the existing fragment, so none is added again. The menu's
 * create item opens CreateThreadActivity only for a logged-in user, and both Up and Back simply
 * finish the activity.
 */
package com.norlazo.animeme.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.norlazo.animeme.R;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.utilities.FragmentHelper;
import com.norlazo.animeme.utilities.MessageHelper;

public class ForumActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle("Discussion Post");

        // Index 0 is read, so the setup list must hold at least one entry before this activity
        // starts.
        final SetupFragmentData data = ObjectHolder.getInstance().getSetupFragmentDataList().get(0);

        if (savedInstanceState == null) {
            Fragment forumListFragment = new ForumListFragment();
            Bundle args = new Bundle();
            forumListFragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.single_fragment_container,
                            FragmentHelper.getFragmentByName(data.getFragmentName(),
                                    data.getWhereClause(), data.getSortBy(),
                                    data.isCollectionPage(), data.isRandomPage()))
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_forum, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if(id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_forum_create) {
            // A null user means nobody is logged in; the item is reported as handled either way.
            if(ObjectHolder.getInstance().getUser() != null)
                startActivity(new Intent(this, CreateThreadActivity.class));
            else
                MessageHelper.showToast(this, "You have to login first in order to perform this action");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
