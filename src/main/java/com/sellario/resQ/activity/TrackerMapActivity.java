/*
 * Combines a map drawn once from the launching intent with a list that follows live scans.
 * onCreate adds the list fragment and asks for the map asynchronously, and onMapReady places the
 * marker. While the screen is in the foreground, onResume registers a local receiver that hands
 * each scan intent to the fragment and starts its observing; onPause stops the two in the opposite
 * order.
 */
package com.sellario.resQ.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sellario.resQ.R;
import com.sellario.resQ.fragment.Interactor;
import com.sellario.resQ.fragment.TrackerButtonDisplayFragment;

/**
 * A tracker's last known place as a marker on the map, from its details screen or a tracker notification ("Latitude",
 * "Longitude", "UUID", and from the details also "Name", "serialno", "address"). Below the map, the trackers in range
 * now, from each scan ResQWatchService broadcasts as "BleDetectedReceiver", nearest first.
 */
public class TrackerMapActivity extends AppCompatActivity implements Interactor.TrackerButton, OnMapReadyCallback {

    private TrackerButtonDisplayFragment mTrackerList;

    /**
     * Runs on the main thread for each "BleDetectedReceiver" broadcast and passes the whole intent
     * on; mTrackerList must already be set, which onCreate does before onResume can register this.
     */
    private final BroadcastReceiver bleDetectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mTrackerList.updateCurrentIntent(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracker_map);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getIntent().hasExtra("Name")) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("Name"));
        }
        // A missing "address" extra gives a null subtitle, so none shows.
        getSupportActionBar().setSubtitle(getIntent().getStringExtra("address"));
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would give two lists.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.tracker_list_layout, TrackerButtonDisplayFragment.newInstance(), TrackerButtonDisplayFragment.TAG)
                    .commitNow();
        }
        // Works only because commitNow, unlike commit, attaches the fragment before this lookup by
        // tag.
        mTrackerList = (TrackerButtonDisplayFragment) getSupportFragmentManager().findFragmentByTag(TrackerButtonDisplayFragment.TAG);
        ((MapFragment) getFragmentManager().findFragmentById(R.id.tracker_map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Missing coordinates fall back to 0, so an intent without them puts the marker at
        // latitude 0, longitude 0.
        LatLng tracker = new LatLng(getIntent().getDoubleExtra("Latitude", 0), getIntent().getDoubleExtra("Longitude", 0));
        // Jumps straight to zoom level 16 without animation.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(tracker, 16));
        // Without "Name", as from a notification, the marker has no title.
        googleMap.addMarker(new MarkerOptions().position(tracker).title(getIntent().getStringExtra("Name")));
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(bleDetectedReceiver, new IntentFilter("BleDetectedReceiver"));
        mTrackerList.startObservingCurrentIntent();
    }

    @Override
    protected void onPause() {
        // Stops observing before unregistering, the reverse of onResume.
        mTrackerList.StopObservingCurrentIntent();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bleDetectedReceiver);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like back, returning to whichever screen opened this one rather
            // than a fixed parent.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
