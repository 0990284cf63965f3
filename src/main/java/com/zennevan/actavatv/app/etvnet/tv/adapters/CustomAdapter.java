/*
 * getView inflates a row only when the list offers no recycled view, then hands the row and the
 * item at that position to the subclass's populateView. Both ArrayAdapter and the inflater get the
 * same layout id.
 */
package com.zennevan.actavatv.app.etvnet.tv.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Rows inflated from one layout and filled by populateView.
 */
public abstract class CustomAdapter<T> extends ArrayAdapter<T> {
    private final int mLayoutId;

    public CustomAdapter(Context context, int layoutId, List<T> objects) {
        super(context, layoutId, objects);
        mLayoutId = layoutId;
    }

    protected abstract void populateView(View rowView, T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(mLayoutId, parent, false);
        }
        // Recycled rows arrive holding the previous item's content, so populateView must set every
        // view in the row, not only the ones that differ.
        populateView(rowView, getItem(position));
        return rowView;
    }
}
