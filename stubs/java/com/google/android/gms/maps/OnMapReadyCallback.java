// Stand-in for the maps library's OnMapReadyCallback: receives the map of a MapFragment once its view exists.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
