/*
 * Checked exception with no message or fields; its type alone signals the condition.
 */
package com.pelrafen.an.api.util;

public class WrongServerKindException extends Exception {
    public WrongServerKindException() {
        super();
    }
}
