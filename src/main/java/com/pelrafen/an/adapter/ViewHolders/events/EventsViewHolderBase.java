/*
 * Common base for event item holders in a sticky-header grid. It keeps the bound event, collects
 * disposables for work tied to the holder, and holds the view unbinder that subclasses set.
 * Subclasses supply the image size and both setImage forms.
 */
package com.pelrafen.an.adapter.ViewHolders.events;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.pelrafen.an.model.AlarmEvent;
import com.codewaves.stickyheadergrid.StickyHeaderGridAdapter;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import org.apache.commons.lang3.NotImplementedException;

public abstract class EventsViewHolderBase extends StickyHeaderGridAdapter.ItemViewHolder {

    protected AlarmEvent item;
    /**
     * Disposables added through setLoading stay here until the holder is recycled.
     */
    protected CompositeDisposable loading = new CompositeDisposable();
    protected Unbinder unbinder;


    public EventsViewHolderBase(View itemView) {
        super(itemView);
    }

    public abstract void setImage(Bitmap bitmap);
    public abstract void setImage(int resourceId);

    public abstract int getImageSize();

    public void onRecycled(){
        // clear disposes every pending task, so a late result cannot reach a holder that now shows
        // another event.
        loading.clear();
        loading = new CompositeDisposable();
    }

    /**
     * Subclasses that offer an info click must override this; the default throws
     * NotImplementedException.
     */
    public View getInfoClickableView() {
        throw new NotImplementedException("this method must be overriden");
    }

    public void setLoading(Disposable event) {
        loading.add(event);
    }

    public void bind(AlarmEvent item){
        // Subclasses call this first, so item is set before they read it.
        this.item = item;
    }

    protected void correctTextViewVisibility(TextView textView) {
        // Whitespace-only text counts as empty, so "  " gives GONE, which hides the view and frees
        // its layout space.
        int value = String.valueOf(textView.getText()).trim().isEmpty() ? View.GONE : View.VISIBLE;
        textView.setVisibility(value);
    }
}
