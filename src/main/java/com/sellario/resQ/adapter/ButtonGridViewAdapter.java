/*
 * Binds three parallel lists, index by index, into grid cells and turns a tap into a details
 * screen chosen by kind. The caller owns the lists; the adapter keeps the references and reads
 * them at each bind, so changes to them show after the caller notifies the adapter.
 */
package com.sellario.resQ.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellario.resQ.R;
import com.sellario.resQ.activity.LocationButtonDetails;
import com.sellario.resQ.activity.ResQSwitchDetails;
import com.sellario.resQ.activity.SellaRioDetails;
import com.sellario.resQ.activity.TrackerButtonDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's devices in the My devices grid: name, kind and serial number; a tap opens the details screen of that kind.
 */
public class ButtonGridViewAdapter extends RecyclerView.Adapter<ButtonGridViewAdapter.ButtonViewHolder> {

    private final Context context;
    /**
     * names, kinds and serialNumbers share positions; kinds and serialNumbers must be at least as
     * long as names, which sets the count.
     */
    private final List<String> names;
    private final List<String> kinds;
    private final ArrayList<String> serialNumbers;

    public ButtonGridViewAdapter(Context context, List<String> names, List<String> kinds, ArrayList<String> serialNumbers) {
        this.context = context;
        this.names = names;
        this.kinds = kinds;
        this.serialNumbers = serialNumbers;
    }

    @Override
    public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ButtonViewHolder(LayoutInflater.from(context).inflate(R.layout.item_button_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(ButtonViewHolder holder, int position) {
        final String kind = kinds.get(position);
        final String serialNo = serialNumbers.get(position);
        holder.name.setText(names.get(position));
        holder.kind.setText(kind);
        holder.serial.setText(serialNo);
        // Set on every bind so a recycled holder opens the device now at this position, not the
        // one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The serial number goes along as "SerialNo"; e.g. kind "Tracker" with serial "T1"
                // opens TrackerButtonDetails with SerialNo "T1".
                context.startActivity(new Intent(context, detailsScreen(kind)).putExtra("SerialNo", serialNo));
            }
        });
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    /** The details screen for a kind of device as the server names it. */
    static Class<?> detailsScreen(String kind) {
        // Matching ignores case, so "tracker" and "TRACKER" both pick TrackerButtonDetails; the
        // literal is the receiver, so a null kind is allowed.
        if ("ResQSwitch".equalsIgnoreCase(kind)) {
            return ResQSwitchDetails.class;
        } else if ("LocationButton".equalsIgnoreCase(kind)) {
            return LocationButtonDetails.class;
        } else if ("Tracker".equalsIgnoreCase(kind)) {
            return TrackerButtonDetails.class;
        }
        // Any other kind, null included, falls back here.
        return SellaRioDetails.class;
    }

    /**
     * Looks up the three text views once per inflated cell so binding does not search the view
     * tree again.
     */
    static class ButtonViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView kind;
        final TextView serial;

        ButtonViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.button_name);
            kind = (TextView) itemView.findViewById(R.id.button_kind);
            serial = (TextView) itemView.findViewById(R.id.button_serial);
        }
    }
}
