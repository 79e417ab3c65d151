/*
 * Lists PTZ preset names held in a SparseArray keyed by preset number, so rows follow key order
 * and a row's position is an index into the array, not a key. Taps and long presses report the
 * holder's adapter position to the listener.
 */
package com.pelrafen.an.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.pelrafen.an.adapter.ViewHolders.SimpleTextViewHolder;

public class PtzPresetsAdapter extends RecyclerView.Adapter<SimpleTextViewHolder> {

	private SparseArray<String> presets = new SparseArray<>();
	private OnPresetItemLsr listener;

	private PtzPresetsAdapter() {

	}

	public PtzPresetsAdapter(@NonNull SparseArray<String> presets) {
		this.presets = presets;
	}

	@Override
	public SimpleTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return SimpleTextViewHolder.create(parent.getContext());
	}

	@Override
	public void onBindViewHolder(SimpleTextViewHolder holder, int position) {
		int key = presets.keyAt(position);
		String value = presets.valueAt(position);
		holder.name.setText(value);

		// The listener must be set through setOnPresetLsr before the first tap. The position is
		// read when the tap happens, so it reflects any earlier removals.
		holder.body.setOnClickListener(v -> listener.onClk(holder.getAdapterPosition()));
		holder.body.setOnLongClickListener(v -> listener.onLongClick(holder.getAdapterPosition()));
	}

	@Override
	public int getItemCount() {
		return presets.size();
	}

	private int getItemPosition(String value) {
		// SparseArray.indexOfValue compares values with == and returns only one match, so remove
		// needs the same String instance that was stored.
		return presets.indexOfValue(value);
	}

	public void clear() {
		presets.clear();
		notifyDataSetChanged();
	}

	public void remove(String value) {
		int position = getItemPosition(value);
		if (position != -1) {
			presets.removeAt(position);
			notifyItemRemoved(position);
		}
	}

	/**
	 * append keeps key order; a smaller key is inserted in the middle, so the notification names
	 * the slot where the key actually landed.
	 */
	public void add(int key, String value) {
		presets.append(key, value);
		notifyItemInserted(presets.indexOfKey(key));
	}

	public void set(SparseArray<String> items) {
		// The array passed in is kept by reference, so the caller and the adapter share it.
		presets = items;

		notifyDataSetChanged();
	}

	public void setOnPresetLsr(@NonNull OnPresetItemLsr listener) {
		this.listener = listener;
	}

	public interface OnPresetItemLsr {
		void onClk(int position);

		boolean onLongClick(int position);
	}
}
