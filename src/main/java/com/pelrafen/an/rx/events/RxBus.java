package com.pelrafen.an.rx.events;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import timber.log.Timber;

public class RxBus {

    /**
     * A PublishSubject delivers only events posted after a receiver subscribes; earlier events are
     * not replayed.
     */
    private final PublishSubject<RxEvent> _bus = PublishSubject.create();

    private CompositeDisposable disposables = new CompositeDisposable();

    /*
    * Send Object to this bus
    * */
    public void post(RxEvent o) {
        _bus.onNext(o);
    }

    /*
    * Subscribe to this bus on the main thread; errors thrown by the consumer are logged
    * */
    private Disposable subscribe(Consumer<RxEvent> consumer) {
        Disposable disposable = _bus
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, e -> Timber.e(e, "UNHANDLED EXCEPTION IN RX_EVENT_BUS!"));

        // Every subscription is also added to this composite, and unregister removes it again.
        disposables.add(disposable);
        return disposable;
    }

    public void register(IRxEventReceiver eventReceiver) {
        Disposable disposable = eventReceiver.getRxEventBusDisposable();
        // A live subscription means the receiver is already registered. Registering again would
        // deliver every event twice.
        if (disposable != null && !disposable.isDisposed())
            return;

        eventReceiver.onSubscribeToRxEventBus(
                subscribe((event) -> {
                    eventReceiver.onRxEventReceived(event);
                })
        );
    }

    public void unregister(IRxEventReceiver eventReceiver) {
        Disposable disposable = eventReceiver.getRxEventBusDisposable();
        // Disposes only the receiver's own subscription. The receiver keeps the disposed
        // reference, and register treats that as not registered.
        if (disposable != null && !disposable.isDisposed()) {
            disposables.delete(disposable);
            disposable.dispose();
        }
    }

}
