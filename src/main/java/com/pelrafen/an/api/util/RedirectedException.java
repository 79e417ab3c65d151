/*
 * Checked exception that carries an address string in a public final field.
 */
package com.pelrafen.an.api.util;

public class RedirectedException extends Exception {
    public final String address;

    public RedirectedException(String address) {
        super();
        this.address = address;
    }
}
