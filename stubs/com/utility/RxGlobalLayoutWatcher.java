// Stand-in for the RxGlobalLayoutWatcher utility (not served): only what this app calls, written from its callers.
package com.utility;

import android.view.View;
import android.view.ViewTreeObserver;

import io.reactivex.Observable;

/** Watches a view's global layout passes and emits the view once a mission is met. */
public class RxGlobalLayoutWatcher {

    /** The view has been laid out with a non-zero width and height. */
    public static final int OBJECTIVE_NONZEROAREA = 1;

    private static final RxGlobalLayoutWatcher INSTANCE = new RxGlobalLayoutWatcher();

    public static RxGlobalLayoutWatcher instance() {
        return INSTANCE;
    }

    /**
     * Emits the view at the first global layout pass that meets the mission, then completes.
     * Disposing before that removes the layout listener.
     */
    public Observable<View> addGlobalLayoutWatch(View view, Mission mission) {
        return Observable.create(emitter -> {
            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!mission.isAccomplished(view)) return;
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    emitter.onNext(view);
                    emitter.onComplete();
                }
            };
            view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            emitter.setCancellable(() -> view.getViewTreeObserver().removeOnGlobalLayoutListener(listener));
        });
    }

    public static class Mission {
        private final int objective;

        public Mission(int objective) {
            this.objective = objective;
        }

        boolean isAccomplished(View view) {
            return objective != OBJECTIVE_NONZEROAREA || (view.getWidth() > 0 && view.getHeight() > 0);
        }
    }
}
