// Stand-in for the location library's LocationSettingsStates: the app asks for it with a settings result but reads nothing from it.
package com.google.android.gms.location;

public final class LocationSettingsStates {

    LocationSettingsStates() {
    }
}
