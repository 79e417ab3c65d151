package com.pelrafen.an.model.axxonnext.cloud;

/**
 * Names the provider a login came through, with Unknown as a catch-all.
 */
public enum LoginProvider {
    Unknown,
    AxxonNet,
    Google,
    VKontakte,
    Facebook
}
