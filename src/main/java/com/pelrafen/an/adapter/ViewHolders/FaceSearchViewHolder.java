/*
 * Row holder for face search results: an image, a title, a subtitle, a header view and a progress
 * bar, plus the image download that the caller runs for this row. create inflates the row layout
 * and records its root, recycled cancels a download that is still running, and setHighlighted
 * switches the row's colours and font weight.
 */
package com.pelrafen.an.adapter.ViewHolders;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelrafen.an.R;
import com.pelrafen.an.util.ViewUtil;

import io.reactivex.disposables.Disposable;

public class FaceSearchViewHolder extends RecyclerView.ViewHolder {
    /**
     * Assigned by the caller and cancelled in recycled, so a late download cannot land in a row
     * that shows another item.
     */
    public Disposable imageDownloading;
    public View rootView;
    @BindView(R.id.top_view)
    public View contentView;
    @BindView(R.id.ivFace)
    public ImageView ivFace;
    @BindView(R.id.title)
    public TextView tvTitle;
    @BindView(R.id.subtitle)
    public TextView tvSubtitle;
    @BindView(R.id.header_view)
    public View headerView;
    @BindView(R.id.pbWaiter)
    public ProgressBar pbWaiter;

    public FaceSearchViewHolder(View view) {
        super(view);
        ButterKnife.bind(this, view);
    }

    public static FaceSearchViewHolder create(Context context) {
        // With a null parent the root's layout_ attributes are not applied, so the RecyclerView
        // gives the row its default layout params.
        View rootView = LayoutInflater.from(context).inflate(R.layout.face_search_list_item, null);
        FaceSearchViewHolder vh = new FaceSearchViewHolder(rootView);
        // Only create sets rootView; a holder built directly through the constructor leaves it
        // null.
        vh.rootView = rootView;
        return vh;
    }

    public void recycled() {
        // The download may never have been assigned, or may already have finished.
        if (imageDownloading != null && !imageDownloading.isDisposed()) {
            imageDownloading.dispose();
        }
    }

    public void setHighlighted(boolean isHighlighted) {
        // A colour of 0 is fully transparent, so an unhighlighted row shows whatever lies behind
        // it.
        contentView.setBackgroundColor(isHighlighted ? ViewUtil.getThemeColorByAttr(contentView.getContext(), android.R.attr.textColorSecondaryInverse) : 0);
        tvTitle.setTextColor(ViewUtil.getThemeColorByAttr(contentView.getContext(), isHighlighted ? R.attr.colorPrimary : android.R.attr.textColorPrimary));
        tvTitle.setTypeface(null, isHighlighted ? Typeface.BOLD : Typeface.NORMAL);
        tvSubtitle.setTypeface(null, isHighlighted ? Typeface.BOLD : Typeface.NORMAL);
    }
}
