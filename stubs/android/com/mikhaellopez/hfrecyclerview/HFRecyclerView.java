/*
 * Stand-in for the HFRecyclerView library (com.mikhaellopez:hfrecyclerview), which no registry
 * serves: a RecyclerView adapter over a list of items with an optional header at position 0 and
 * an optional footer after the last item. Only the members that the app calls or overrides.
 */
package com.mikhaellopez.hfrecyclerview;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class HFRecyclerView<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;

    private final boolean mWithHeader;
    private final boolean mWithFooter;
    private List<T> mData = new ArrayList<>();

    public HFRecyclerView(boolean withHeader, boolean withFooter) {
        mWithHeader = withHeader;
        mWithFooter = withFooter;
    }

    public void setData(List<T> data) {
        mData = data;
    }

    /** The item shown at this adapter position; the header, when there is one, takes position 0. */
    public T getItem(int position) {
        return mData.get(mWithHeader ? position - 1 : position);
    }

    protected abstract RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent);

    protected abstract RecyclerView.ViewHolder getHeaderView(LayoutInflater inflater, ViewGroup parent);

    protected abstract RecyclerView.ViewHolder getFooterView(LayoutInflater inflater, ViewGroup parent);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            return getHeaderView(inflater, parent);
        } else if (viewType == TYPE_FOOTER) {
            return getFooterView(inflater, parent);
        }
        return getItemView(inflater, parent);
    }

    @Override
    public int getItemViewType(int position) {
        if (mWithHeader && position == 0) {
            return TYPE_HEADER;
        } else if (mWithFooter && position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return mData.size() + (mWithHeader ? 1 : 0) + (mWithFooter ? 1 : 0);
    }
}
