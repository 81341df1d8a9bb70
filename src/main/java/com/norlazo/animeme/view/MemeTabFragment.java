package com.norlazo.animeme.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.norlazo.animeme.R;
import com.norlazo.animeme.utilities.FragmentHelper;

/**
 * MainActivity's Meme page: the meme list with its own default query and sort.
 */
public class MemeTabFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on first creation. Later the child fragment manager restores the list itself.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.single_fragment_container,
                            FragmentHelper.getFragmentByName("MemeListFragment", "", "", false, false))
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_single, container, false);
    }
}
