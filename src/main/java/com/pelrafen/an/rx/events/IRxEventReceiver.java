/*
 * Lets a receiver keep the bus subscription handle and get each posted event.
 */
package com.pelrafen.an.rx.events;

import io.reactivex.disposables.Disposable;

public interface IRxEventReceiver {
    void onSubscribeToRxEventBus(Disposable disposable);

    Disposable getRxEventBusDisposable();

    void onRxEventReceived(RxEvent rxEvent);

}
