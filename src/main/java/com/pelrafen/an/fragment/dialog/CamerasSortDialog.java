package com.pelrafen.an.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.adapter.CamerasSortingAdapter;

/**
 * Manual camera order for the current server: cameras are dragged up and down and switched on or
 * off. Save stores the order and the switches as the server's ServerSetting, which
 * MulticamFragment.applyManualSorting reads; cancel leaves the stored setting as it was; clear
 * switches every camera on again.
 */
public class CamerasSortDialog extends BaseDialogFragment {

    @BindView(R.id.rvItems)
    RecyclerView rvItems;
    @BindView(R.id.btnSave)
    Button btnSave;
    @BindView(R.id.btnCancel)
    Button btnCancel;
    @BindView(R.id.btnClear)
    Button btnClear;

    private final CamerasSortingAdapter adapter = new CamerasSortingAdapter();
    private Runnable onDismiss;

    /**
     * The callback runs when the user closes the dialog, whether saved or not.
     */
    public CamerasSortDialog doOnDissmiss(Runnable onDismiss) {
        this.onDismiss = onDismiss;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_cameras_sort, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rvItems.setLayoutManager(new LinearLayoutManager(getContext()));
        rvItems.setAdapter(adapter);
        new ItemTouchHelper(dragCallback).attachToRecyclerView(rvItems);

        btnSave.setOnClickListener(v -> {
            adapter.saveConfig();
            dismiss();
        });
        btnCancel.setOnClickListener(v -> dismiss());
        btnClear.setOnClickListener(v -> adapter.turnOnAll());

        // The list is loaded from the connected server; without one the dialog stays empty.
        if (App.hasClient()) {
            adapter.start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        forceWrapContent(getView(), WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The dialog is also dismissed when its view goes with a configuration change; the
        // callback then belongs to a screen that is going away, and is not run.
        if (onDismiss != null && isResumed()) {
            onDismiss.run();
        }
    }

    /**
     * Rows move by dragging, up or down; there is no swipe.
     */
    private final ItemTouchHelper.Callback dragCallback = new ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView,
                              @NonNull RecyclerView.ViewHolder from,
                              @NonNull RecyclerView.ViewHolder to) {
            adapter.itemMoved(from.getAdapterPosition(), to.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // The switch listeners capture the position they were bound at, so the rows are bound
            // again once a drag ends.
            recyclerView.post(adapter::notifyDataSetChanged);
        }
    };
}
