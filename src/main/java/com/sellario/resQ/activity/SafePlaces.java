/*
 * Lists safe places and routes taps and the two add buttons to other screens. onCreate wires the
 * list, its empty view and the click handlers once. onResume then reads the places for the user
 * name stored under "UNAME" and installs a fresh adapter, so the list has rows only after the
 * first onResume. The row click reads back the same MySafePlace objects the adapter holds and
 * hands the chosen one on under the extra "Data".
 */
package com.sellario.resQ.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sellario.resQ.R;
import com.sellario.resQ.app.App;
import com.sellario.resQ.model.MySafePlace;

import java.util.List;

/**
 * The signed-in user's safe places stored on this phone. A tap opens the place's details (a button place when it has
 * a serial number, a Wi-Fi place otherwise); the two buttons add a Wi-Fi or a button safe place.
 */
public class SafePlaces extends AppCompatActivity {

    private ListView safePlacesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_places);
        setTitle("Safe places");
        safePlacesList = (ListView) findViewById(R.id.safe_places_list);
        // While the adapter has no rows, including before onResume sets one, the list is hidden
        // and this empty view shows instead.
        safePlacesList.setEmptyView(findViewById(R.id.safe_places_empty));
        safePlacesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MySafePlace place = (MySafePlace) parent.getItemAtPosition(position);
                Intent details = new Intent(SafePlaces.this,
                        place.getmSerialNo() != null ? SafePlaceDetailButton.class : SafePlacesDetails.class);
                details.putExtra("Data", place);
                startActivity(details);
            }
        });
        findViewById(R.id.add_wifi_safe_place).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SafePlaces.this, AddSafePlace.class));
            }
        });
        findViewById(R.id.add_button_safe_place).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SafePlaces.this, AddSafePlaceButtonBased.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every return, so a place added, changed or deleted on another screen shows here.
        String userName = getSharedPreferences("CreateUser", MODE_PRIVATE).getString("UNAME", "");
        List<MySafePlace> places = App.mDBHandler.getSafePlaceByUname(userName);
        // text1 is the field ArrayAdapter would fill with toString(); getView overwrites it right
        // after, so toString() never shows.
        safePlacesList.setAdapter(new ArrayAdapter<MySafePlace>(this, android.R.layout.simple_list_item_2, android.R.id.text1, places) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                MySafePlace place = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(place.getLocationName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(place.getmSerialNo() != null
                        ? "ResQ button " + place.getmSerialNo() : "Wi-Fi " + place.getWifiSSID());
                return row;
            }
        });
    }
}
