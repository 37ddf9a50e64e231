/*
 * Shows each list item as text in a row inflated from layoutRes, and reuses recycled rows by
 * resetting only their text.
 */
package com.renleren.common.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** ArrayAdapter whose rows (layoutRes, a TextView) show getItemText of each item. */
public class CFArrayAdapter<T> extends ArrayAdapter<T> {

    private final int layoutRes;

    public CFArrayAdapter(Context ctx, int layoutRes, List<T> items) {
        super(ctx, layoutRes, items);
        this.layoutRes = layoutRes;
    }

    /**
     * Subclasses override this to change the row text. The default String.valueOf shows "null" for
     * a null item.
     */
    protected CharSequence getItemText(T item) {
        return String.valueOf(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The layout's root must itself be a TextView, because the row is cast to one.
        View v = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        ((TextView) v).setText(getItemText(getItem(position)));
        return v;
    }
}
