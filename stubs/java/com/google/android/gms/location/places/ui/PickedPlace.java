// Stand-in for the places library's place data: the Place handed out by the place picker and the autocomplete field.
package com.google.android.gms.location.places.ui;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

final class PickedPlace implements Place {

    private final String name;
    private final String address;
    private final LatLng latLng;

    PickedPlace(String name, String address, LatLng latLng) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    @Override
    public CharSequence getName() {
        return name;
    }

    @Override
    public CharSequence getAddress() {
        return address;
    }

    @Override
    public LatLng getLatLng() {
        return latLng;
    }
}
