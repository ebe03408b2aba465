// Stand-in for the places library's PlaceAutocompleteFragment: a search field whose text is looked up with the platform Geocoder.
// Pressing the keyboard's search action looks the text up; the first address found goes to the PlaceSelectionListener,
// and no address (or a failed lookup) goes to its onError.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.List;

public class PlaceAutocompleteFragment extends Fragment {

    private static final int ERROR = 13;

    private EditText input;
    private CharSequence text;
    private LatLngBounds boundsBias;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This is a plain text field that looks the text up on the search action, unlike the
        // library's fragment, which opens an autocomplete screen with suggestions.
        input = new EditText(inflater.getContext());
        input.setHint("Search");
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setText(text);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                lookUp(view.getText().toString());
                return true;
            }
        });
        return input;
    }

    /** Kept; the lookup here is not biased by it. */
    public void setBoundsBias(LatLngBounds bounds) {
        boundsBias = bounds;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    public void setText(CharSequence text) {
        this.text = text;
        if (input != null) {
            input.setText(text);
        }
    }

    private void lookUp(String query) {
        if (listener == null) {
            return;
        }
        List<Address> found;
        try {
            // The Geocoder lookup blocks the main thread here; only the first match is taken, and
            // a failed lookup counts as no match.
            found = new Geocoder(getActivity()).getFromLocationName(query, 1);
        } catch (IOException e) {
            found = null;
        }
        if (found == null || found.isEmpty()) {
            listener.onError(new Status(ERROR, null));
            return;
        }
        Address address = found.get(0);
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0) {
                lines.append(", ");
            }
            lines.append(address.getAddressLine(i));
        }
        String name = address.getFeatureName() != null ? address.getFeatureName() : query;
        setText(name);
        listener.onPlaceSelected(new PickedPlace(name, lines.toString(),
                new LatLng(address.getLatitude(), address.getLongitude())));
    }
}
