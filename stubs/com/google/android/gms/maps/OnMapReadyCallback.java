// Stand-in for Google Maps (needs the Play services app and Google's servers): only what this app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
