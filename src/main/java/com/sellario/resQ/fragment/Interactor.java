package com.sellario.resQ.fragment;

/**
 * A hosting activity must implement the nested interface that matches the fragment it attaches.
 */
public interface Interactor {
    /**
     * List fragment being used for ResQ Buttons
     *
     */
    interface SellaRio {

    }

    /**
     * List Fragment being used for Tracker Buttons
     */
    interface TrackerButton {

    }

}
