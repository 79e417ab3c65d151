// Stand-in for Google Play services (needs the Play services app and Google's servers): only what this app calls.
package com.google.android.gms.common.api;

/**
 * Names an API that a GoogleApiClient is built with; O is the type of its options.
 */
public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
