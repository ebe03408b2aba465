/*
 * Tests LocationButtonDetails, the detail screen of a location button, opened by tapping the
 * button in the MyDevices grid. For this class the Places shadow replaces the phone's Geocoder
 * with a fixed table of two places, so any address lookup gives a known answer. A screen counts as
 * ready once shown sees the expected nickname, and texts then reads several views in one pass for
 * list comparison. The second test drives the screen through its controller so that pause, resume
 * and delete can run under AddSafePlaceTest.offline.
 */
package com.sellario.resQ.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.TextView;

import com.sellario.resQ.R;
import com.sellario.resQ.Run;
import com.sellario.resQ.ServerBacked;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationButtonDetailsTest.Places.class)
public class LocationButtonDetailsTest extends ServerBacked {

    @Test
    public void showsEveryFieldWithTheAddressOfItsPlace() throws Exception {
        MyDevices.addLocationButton(server, Run.signedInAs(server, "ann@example.com"), "LB-1", "Front desk");
        Activity grid = MyDevices.open().get();
        MyDevices.tap(grid, "LB-1");
        Activity screen = shown(Run.follow(grid), "Front desk");

        // The expected address is Places' line for its first position, 40.7128/-74.006.
        assertEquals(Arrays.asList("Acme", "Lobby", "G-3", "Welcome", "Goodbye", "http://acme.example/logo.png", "http://acme.example",
                "1 Centre St, New York"), texts(screen, R.id.device_companyname, R.id.device_locDes, R.id.device_companySerialNo,
                R.id.device_entryMsg, R.id.device_exitMsg, R.id.device_imageLink, R.id.device_onclickLink, R.id.device_address));
        assertTrue(((com.rey.material.widget.Switch) screen.findViewById(R.id.device_location_vehicle_switch)).isChecked());
        assertEquals(Arrays.asList("Dan Fox", "+15550005", "dan@example.com", "Eve Hill", "+15550006"), texts(screen,
                R.id.device_emergency_name, R.id.device_emergency_phone, R.id.device_emergency_email,
                R.id.device_emergency_name1, R.id.device_emergency_phone1));
        // Two contacts are filled, so the second contact title shows and the third slot stays
        // gone.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emergencyContact_title1).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.device_emergency_name2).getVisibility());
    }

    @Test
    public void offlineAResumeAndDeleteCloseTheirDialogs() throws Exception {
        MyDevices.addLocationButton(server, Run.signedInAs(server, "ann@example.com"), "LB-1", "Front desk");
        Activity grid = MyDevices.open().get();
        MyDevices.tap(grid, "LB-1");
        // The screen is built from the intent the grid started, and its controller is kept so that
        // pause and resume can be driven later.
        ActivityController<LocationButtonDetails> details =
                Robolectric.buildActivity(LocationButtonDetails.class, shadowOf(grid).getNextStartedActivity()).setup();
        shown(details.get(), "Front desk");

        AddSafePlaceTest.offline(() -> details.pause().resume());
        AddSafePlaceTest.offline(() -> SafePlacesDetailsTest.askToDelete(details.get()));
    }

    /** The location button's details screen once the server's reply has filled it. */
    static Activity shown(Activity details, String nickName) {
        // A single id is passed, so the list has one entry, the nickname's text.
        Run.until(() -> texts(details, R.id.device_nickname).get(0).equals(nickName));
        return details;
    }

    /**
     * Returns the views' texts in the order of the ids; with no ids it returns an empty list.
     * Every id must name a TextView on the screen.
     */
    static List<String> texts(Activity screen, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) screen.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The phone's geocoder, which knows two places by name and by position. */
    @Implements(Geocoder.class)
    public static class Places {

        /**
         * The three arrays run in parallel: index i of each describes the same place.
         */
        static final String[] NAMES = {"City Hall", "Harbor"};
        static final double[][] POSITIONS = {{40.7128, -74.006}, {40.7033, -74.017}};
        static final String[] LINES = {"1 Centre St, New York", "9 Dock Rd, New York"};

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Positions must match exactly as doubles. For example, 40.7128/-74.006 gives "1
            // Centre St, New York", while 40.71281 gives an empty list. maxResults is not used,
            // and at most one address comes back.
            for (int i = 0; i < NAMES.length; i++) {
                if (POSITIONS[i][0] == latitude && POSITIONS[i][1] == longitude) {
                    return Collections.singletonList(address(i));
                }
            }
            return Collections.emptyList();
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            // The name must match exactly, case included: "Harbor" finds index 1, but "harbor"
            // gives -1 and so an empty list.
            int i = Arrays.asList(NAMES).indexOf(locationName);
            return i < 0 ? Collections.emptyList() : Collections.singletonList(address(i));
        }

        private static Address address(int i) {
            Address address = new Address(Locale.US);
            address.setFeatureName(NAMES[i]);
            address.setAddressLine(0, LINES[i]);
            address.setLatitude(POSITIONS[i][0]);
            address.setLongitude(POSITIONS[i][1]);
            return address;
        }
    }
}
