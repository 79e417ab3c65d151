/*
 * Shows screenshots with a tap to open a details dialog and a long press to enter selection mode,
 * in which taps toggle the selection. Selection is stored in each Screenshot's isSelected, so it
 * survives rebinding. setItems replaces the list without notifying the view.
 */
package com.pelrafen.an.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.annimon.stream.Stream;
import com.pelrafen.an.R;
import com.pelrafen.an.adapter.ViewHolders.ScreenshotViewHolder;
import com.pelrafen.an.model.Screenshot;
import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;
import com.pelrafen.an.util.Screenshoter;
import com.pelrafen.an.view.ZoomView;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ScreenshotAdapter extends RecyclerView.Adapter<ScreenshotViewHolder> {
    /**
     * Deletion removes items from this same list, so the list given to setItems is modified in
     * place and must support removal.
     */
    private List<Screenshot> items = Collections.emptyList();
    private boolean isSelectionMode = false;
    private ActionModeListener actionModeListener;

    public void setActionModeListener(ActionModeListener actionModeListener) {
        this.actionModeListener = actionModeListener;
    }

    public void setItems(List<Screenshot> items) {
        this.items = items;
    }

    @Override
    public ScreenshotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.screenshot_list_item,
                null);
        return new ScreenshotViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ScreenshotViewHolder holder, int position) {
        Screenshot screenshot = items.get(position);
        holder.rootView.setOnClickListener(v -> {
            Context context = holder.rootView.getContext();


            if (isSelectionMode) {
                // The model is toggled first and the holder then redraws from it, so the view and
                // the data stay in step.
                screenshot.isSelected = !screenshot.isSelected;
                holder.setSelected(screenshot.isSelected);
            } else {
                showDetails(context, screenshot.imageFile);
            }
        });

        holder.rootView.setOnLongClickListener(v -> {
            if (!isSelectionMode) {
                isSelectionMode = true;
                // Selection mode is switched on before the click is simulated, so the long-pressed
                // item becomes the first selected one instead of opening the dialog.
                holder.rootView.callOnClick();
                if (actionModeListener != null) {
                    actionModeListener.onEnterActionMode();
                }
            }
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        });

        holder.ivImage.setImageURI(Uri.fromFile(screenshot.imageFile));
        holder.tvTitle.setText(new AxxonNextDateTime(screenshot.time).toLocalDateTimeString());
        holder.setSelected(screenshot.isSelected);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns true only when selection mode was active, so a caller can tell whether anything was
     * undone; every item's selection is also cleared.
     */
    public boolean exitSelectionMode() {
        if (isSelectionMode) {
            isSelectionMode = false;
            for (Screenshot s : items) {
                s.isSelected = false;
            }
            notifyDataSetChanged();
            if (actionModeListener != null) {
                actionModeListener.onExitActionMode();
            }
            return true;
        }

        return false;
    }

    private void showDetails(Context ctx, File f) {
        // Reuses the screenshot dialog layout with the saved-path text and the checkbox hidden.
        // The positive button shares the file, the negative button opens it and the neutral button
        // closes the dialog.
        View customView = LayoutInflater.from(ctx).inflate(R.layout.dialog_screenshot, null);
        ImageView ivScreenshot = customView.findViewById(R.id.iv_screenshot);
        ZoomView zoomView = customView.findViewById(R.id.zoom_view);
        zoomView.setListner(new ZoomView.SimpleZoomViewListener());
        ivScreenshot.setImageURI(Uri.fromFile(f));
        customView.findViewById(R.id.tv_screenshot_saved_path).setVisibility(View.GONE);
        customView.findViewById(R.id.cbx_not_ask_again).setVisibility(View.GONE);

        new MaterialDialog.Builder(ctx)
                .title(R.string.screenshot)
                .positiveText(R.string.share_content)
                .onPositive((dialog, which) -> Screenshoter.sendImage(ctx, f))
                .negativeText(R.string.open_content)
                .onNegative((dialog, which) -> Screenshoter.openImage(ctx, f))
                .neutralText(android.R.string.cancel)
                .onNeutral((dialog, which) -> dialog.dismiss())
                .customView(customView, false)
                .build()
                .show();
    }

    public void onActionItemDeleteClicked() {
        List<Screenshot> selected = Stream.of(items)
                .filter(i -> i.isSelected)
                .toList();

        // The files are deleted before the entries leave the list; selection mode stays active
        // afterwards.
        Screenshoter.delete(selected);

        items.removeAll(selected);
        notifyDataSetChanged();
    }

    public interface ActionModeListener {
        void onEnterActionMode();
        void onExitActionMode();
    }
}
