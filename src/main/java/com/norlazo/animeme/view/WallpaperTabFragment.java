package com.norlazo.animeme.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norlazo.animeme.R;
import com.norlazo.animeme.utilities.FragmentHelper;

/**
 * MainActivity's Wallpaper page: the wallpaper list with its own default query and sort. The
 * list loads only once it is told it is visible, so this page passes its own visibility hint from
 * MainActivity's pager on to it.
 */
public class WallpaperTabFragment extends Fragment {
    private Fragment mWallpaperListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation. Later the child fragment manager restores the list itself.
        if (savedInstanceState == null) {
            mWallpaperListFragment = FragmentHelper.getFragmentByName("WallpaperListFragment", "", "", false, false);
            mWallpaperListFragment.setUserVisibleHint(getUserVisibleHint());
            getChildFragmentManager().beginTransaction()
                    .add(R.id.single_fragment_container, mWallpaperListFragment)
                    .commit();
        } else {
            mWallpaperListFragment = getChildFragmentManager().findFragmentById(R.id.single_fragment_container);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_single, container, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The pager may send the hint before this page has created its list; onCreate passes it
        // on then.
        if (mWallpaperListFragment != null) {
            mWallpaperListFragment.setUserVisibleHint(isVisibleToUser);
        }
    }
}
