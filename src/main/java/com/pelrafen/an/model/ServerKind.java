/*
 * Product kinds derived by Server.getServerKind; Unknown when nothing matches.
 */
package com.pelrafen.an.model;

public enum ServerKind {
    Unknown,
    AxxonNext,
    Intellect
}
