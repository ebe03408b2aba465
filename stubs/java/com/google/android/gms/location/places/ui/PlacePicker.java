// Stand-in for the places library's PlacePicker: the picked place is whatever the picker's result intent carries.
// The pick intent has the action "com.google.android.gms.location.places.ui.PICK_PLACE". Its result intent carries the
// extras "place_name" (String), "place_address" (String), "place_latitude" and "place_longitude" (double).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public final class PlacePicker {

    private static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";

    private PlacePicker() {
    }

    public static final class IntentBuilder {

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION_PICK_PLACE);
        }
    }

    public static Place getPlace(Intent intent, Context context) {
        LatLng latLng = new LatLng(intent.getDoubleExtra("place_latitude", 0), intent.getDoubleExtra("place_longitude", 0));
        return new PickedPlace(intent.getStringExtra("place_name"), intent.getStringExtra("place_address"), latLng);
    }
}
