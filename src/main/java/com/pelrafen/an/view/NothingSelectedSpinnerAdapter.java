package com.pelrafen.an.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Wraps a SpinnerAdapter and puts a prompt row in front of its items, so a spinner can show
 * "nothing selected". Row 0 is the prompt, drawn from the given layout (a TextView, or a layout
 * with a TextView android:id/text1); row n is item n - 1 of the wrapped adapter. The prompt is
 * not offered in the drop-down list.
 */
public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter {

    private static final int PROMPT_POSITION = 0;

    private final SpinnerAdapter adapter;
    private final int nothingSelectedLayout;
    private final String prompt;
    private final LayoutInflater layoutInflater;

    public NothingSelectedSpinnerAdapter(SpinnerAdapter spinnerAdapter, int nothingSelectedLayout, String prompt, Context context) {
        this.adapter = spinnerAdapter;
        this.nothingSelectedLayout = nothingSelectedLayout;
        this.prompt = prompt;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == PROMPT_POSITION) {
            return getNothingSelectedView(parent);
        }
        // All rows share one view type, so a recycled view may be the prompt row; the wrapped
        // adapter always makes a new view.
        return adapter.getView(position - 1, null, parent);
    }

    private View getNothingSelectedView(ViewGroup parent) {
        View view = layoutInflater.inflate(nothingSelectedLayout, parent, false);
        TextView text = view instanceof TextView ? (TextView) view : view.findViewById(android.R.id.text1);
        if (text != null) {
            text.setText(prompt);
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == PROMPT_POSITION) {
            // An empty row keeps the prompt out of the list.
            return new View(parent.getContext());
        }
        return adapter.getDropDownView(position - 1, null, parent);
    }

    @Override
    public int getCount() {
        return adapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == PROMPT_POSITION ? null : adapter.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position >= 1 ? adapter.getItemId(position - 1) : -1;
    }

    /** A spinner takes adapters of one view type only. */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        // The prompt row is always there.
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position != PROMPT_POSITION;
    }
}
