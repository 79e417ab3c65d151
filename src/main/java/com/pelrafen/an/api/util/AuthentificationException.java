/*
 * Checked exception with no message, raised by connection probing after HTTP 401.
 */
package com.pelrafen.an.api.util;

public class AuthentificationException extends Exception {
}
