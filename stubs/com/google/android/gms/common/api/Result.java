// Stand-in for Google Play services (needs the Play services app and Google's servers): only what this app calls.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
