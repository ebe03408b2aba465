// Stand-in for the maps library's Polyline: the app only declares a field of this type and never draws one.
package com.google.android.gms.maps.model;

public final class Polyline {

    private Polyline() {
    }
}
