/*
 * Base receiver that keeps the bus subscription handle in a field, so subclasses only implement
 * event handling; the handle stays set after it is disposed.
 */
package com.pelrafen.an.rx.events;

import io.reactivex.disposables.Disposable;

public abstract class RxEventReceiver implements IRxEventReceiver {

    private Disposable rxEventBusSubscryption;

    abstract public void onRxEventReceived(RxEvent rxEvent);

    @Override
    public void onSubscribeToRxEventBus(Disposable disposable) {
        rxEventBusSubscryption = disposable;
    }

    @Override
    public Disposable getRxEventBusDisposable() {
        return rxEventBusSubscryption;
    }

}
