/*
 * Displays a three-column grid of buttons whose names, descriptions and QR codes the caller
 * supplies through setUpAdapter. The grid is built in onViewCreated, so setUpAdapter only works
 * once the view exists, and the host activity must implement Interactor.SellaRio.
 */
package com.sellario.resQ.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellario.resQ.R;
import com.sellario.resQ.adapter.ButtonGridViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class SellaRioDisplayFragment extends Fragment {
    public static final String TAG = SellaRioDisplayFragment.class
            .getSimpleName();
    private GridLayoutManager lLayout;
    private RecyclerView sellario_grid_view;
    private Interactor.SellaRio callback;
    ButtonGridViewAdapter mButtonGridViewAdapter;


    /**
     * Attaches an empty argument bundle; the fragment reads no arguments, so all content arrives
     * later through setUpAdapter.
     */
    public static SellaRioDisplayFragment newInstance() {

        Bundle args = new Bundle();

        SellaRioDisplayFragment fragment = new SellaRioDisplayFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(
                R.layout.fragment_resq_button_display, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Three columns per row; no adapter is set here, so the grid stays empty until
        // setUpAdapter runs.
        lLayout = new GridLayoutManager(getActivity(), 3);
        sellario_grid_view = (RecyclerView) view.findViewById(R.id.sellario_grid_view);
        // Tells the RecyclerView its own size does not depend on the adapter contents, so item
        // changes don't force a relayout of the grid itself.
        sellario_grid_view.setHasFixedSize(true);
        sellario_grid_view.setLayoutManager(lLayout);


    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Interactor.SellaRio, or this cast throws
        // ClassCastException on attach.
        callback = (Interactor.SellaRio) context;
    }

    @Override
    public void onDetach() {
        callback = null;
        super.onDetach();
    }

    /**
     * Each call builds a fresh ButtonGridViewAdapter from the three lists and swaps it in,
     * replacing any earlier one rather than merging; it reads sellario_grid_view, so it must
     * follow onViewCreated.
     */
    public void setUpAdapter(List<String> bName, List<String> bDesc, ArrayList<String> qrCode) {
        sellario_grid_view.invalidate();
        mButtonGridViewAdapter = new ButtonGridViewAdapter(getActivity(), bName,bDesc,qrCode);
        sellario_grid_view.setAdapter(mButtonGridViewAdapter);
    }
}
