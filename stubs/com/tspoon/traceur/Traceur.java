// Stand-in for the Traceur library (not served): only what this app calls, written from its callers.
package com.tspoon.traceur;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Maybe;
import io.reactivex.MaybeObserver;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Keeps, for each Observable, Single, Maybe and Completable, the stack trace of the place where it
 * was assembled, and adds it (as a suppressed exception) to an error passing through it, so that a
 * logged Rx error shows which app code built the failing chain.
 */
public final class Traceur {

    private Traceur() {
    }

    public static void enableLogging() {
        // Only these four types are hooked, so errors in Flowable chains get no assembly trace,
        // whereas the real Traceur also hooks Flowable and other assembly types.
        RxJavaPlugins.setOnObservableAssembly(TracedObservable::new);
        RxJavaPlugins.setOnSingleAssembly(TracedSingle::new);
        RxJavaPlugins.setOnMaybeAssembly(TracedMaybe::new);
        RxJavaPlugins.setOnCompletableAssembly(TracedCompletable::new);
    }

    /** The stack trace where a source was assembled. */
    static final class AssemblyTrace extends Throwable {
        AssemblyTrace() {
            // The whole stack trace is kept here, while the real library can filter RxJava's own
            // frames out of it.
            super("Rx chain assembled here");
        }
    }

    /** Adds the assembly trace to an error unless one nearer its source already did. */
    static Throwable traced(Throwable error, AssemblyTrace trace) {
        for (Throwable t : error.getSuppressed()) {
            if (t instanceof AssemblyTrace) return error;
        }
        error.addSuppressed(trace);
        return error;
    }

    static final class TracedObservable<T> extends Observable<T> {
        private final Observable<T> source;
        private final AssemblyTrace trace = new AssemblyTrace();

        TracedObservable(Observable<T> source) {
            this.source = source;
        }

        @Override
        protected void subscribeActual(Observer<? super T> observer) {
            source.subscribe(new Observer<T>() {
                @Override public void onSubscribe(Disposable d) { observer.onSubscribe(d); }
                @Override public void onNext(T t) { observer.onNext(t); }
                @Override public void onError(Throwable e) { observer.onError(traced(e, trace)); }
                @Override public void onComplete() { observer.onComplete(); }
            });
        }
    }

    static final class TracedSingle<T> extends Single<T> {
        private final Single<T> source;
        private final AssemblyTrace trace = new AssemblyTrace();

        TracedSingle(Single<T> source) {
            this.source = source;
        }

        @Override
        protected void subscribeActual(SingleObserver<? super T> observer) {
            source.subscribe(new SingleObserver<T>() {
                @Override public void onSubscribe(Disposable d) { observer.onSubscribe(d); }
                @Override public void onSuccess(T t) { observer.onSuccess(t); }
                @Override public void onError(Throwable e) { observer.onError(traced(e, trace)); }
            });
        }
    }

    static final class TracedMaybe<T> extends Maybe<T> {
        private final Maybe<T> source;
        private final AssemblyTrace trace = new AssemblyTrace();

        TracedMaybe(Maybe<T> source) {
            this.source = source;
        }

        @Override
        protected void subscribeActual(MaybeObserver<? super T> observer) {
            source.subscribe(new MaybeObserver<T>() {
                @Override public void onSubscribe(Disposable d) { observer.onSubscribe(d); }
                @Override public void onSuccess(T t) { observer.onSuccess(t); }
                @Override public void onError(Throwable e) { observer.onError(traced(e, trace)); }
                @Override public void onComplete() { observer.onComplete(); }
            });
        }
    }

    static final class TracedCompletable extends Completable {
        private final Completable source;
        private final AssemblyTrace trace = new AssemblyTrace();

        TracedCompletable(Completable source) {
            this.source = source;
        }

        @Override
        protected void subscribeActual(CompletableObserver observer) {
            source.subscribe(new CompletableObserver() {
                @Override public void onSubscribe(Disposable d) { observer.onSubscribe(d); }
                @Override public void onError(Throwable e) { observer.onError(traced(e, trace)); }
                @Override public void onComplete() { observer.onComplete(); }
            });
        }
    }
}
