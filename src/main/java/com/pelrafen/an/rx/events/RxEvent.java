package com.pelrafen.an.rx.events;

/**
 * marker interface for events published to bus
 */
public interface RxEvent {}
