/*
 * Turns a Picasso image load into an Observable. The result goes into an ImageView, a progress
 * view is hidden, and the Observable emits true on success or false on failure before completing.
 * The load starts when subscribed, on the main thread, and getInstance hands out one shared
 * instance.
 */
package com.pelrafen.an.rx;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.lang.ref.WeakReference;

public class RxPicasso {

    private static RxPicasso sharedInstance;

    /**
     * Creates the shared instance lazily under the class lock, so concurrent first calls get the
     * same object.
     */
    public static RxPicasso getInstance() {
        synchronized (RxPicasso.class) {
            if (sharedInstance == null)
                sharedInstance = new RxPicasso();
        }
        return sharedInstance;
    }

    public Observable<Boolean> loadImage(final RequestCreator creator,
                                         final ImageView view, final View progress) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> observableEmitter) throws Exception {
                // The loaded and failed callbacks skip every view update once the subscriber has
                // disposed, so a cancelled load leaves the image and progress views as they were.
                Target target = new Target() {
                    public void onBitmapLoaded(Bitmap bitmap,
                                               Picasso.LoadedFrom from) {
                        if (!observableEmitter.isDisposed()) {
                            view.setImageBitmap(bitmap);
                            view.setTag(null);
                            progress.setVisibility(View.GONE);
                            observableEmitter.onNext(true);
                            observableEmitter.onComplete();
                        }
                    }

                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        if (!observableEmitter.isDisposed()) {
                            view.setImageDrawable(errorDrawable);
                            view.setTag(null);
                            progress.setVisibility(View.GONE);
                            observableEmitter.onNext(false);
                            observableEmitter.onComplete();
                        }
                    }

                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        // This runs even after disposal, and only the loaded or failed callback
                        // hides the progress view again.
                        progress.setVisibility(View.VISIBLE);
                    }
                };
                // The view's tag holds a strong reference to the target while the load runs, and
                // both completion callbacks clear it.
                view.setTag(target);
                WeakReference<Target> reference = new WeakReference<>(target);
                creator.into(reference.get());
            }
        })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
