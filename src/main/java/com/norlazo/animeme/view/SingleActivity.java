package com.norlazo.animeme.view;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.norlazo.animeme.R;
import com.norlazo.animeme.model.ObjectHolder;
import com.norlazo.animeme.model.SetupFragmentData;
import com.norlazo.animeme.utilities.FragmentHelper;

/**
 * Shows the one screen that the first SetupFragmentData in ObjectHolder names, titled by it. The
 * list must be set before this activity starts.
 */
public class SingleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The first entry of the shared setup list decides which fragment is shown, with what
        // query, and the title.
        final SetupFragmentData data = ObjectHolder.getInstance().getSetupFragmentDataList().get(0);

        getSupportActionBar().setTitle(data.getTitle());

        // Only on first creation. After a configuration change the fragment manager restores the
        // existing fragment, and adding again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.single_fragment_container,
                            FragmentHelper.getFragmentByName(data.getFragmentName(),
                                    data.getWhereClause(), data.getSortBy(),
                                    data.isCollectionPage(), data.isRandomPage()))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity directly, the same as the home arrow.
        finish();
    }
}
