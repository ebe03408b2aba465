/*
 * Holds one tracker's distance figure and the time it was last updated, with a signal-strength
 * value and an update counter that the caller raises with IncrementNoofUpdates and clears with
 * ResetNoofUpdates.
 */
package com.sellario.resQ.model;

/**
 * The distance of a tracker in range, averaged over its readings, with when it was last seen.
 */
public class TrackerDistance {

    private double averageDistance;
    private long updatedTime;
    private int RSSI;
    /**
     * Starts at zero and changes only through the increment and reset methods, so it counts calls
     * since the last reset.
     */
    private int noofUpdates;

    public TrackerDistance(double averageDistance, long updatedTime) {
        this.averageDistance = averageDistance;
        this.updatedTime = updatedTime;
    }

    public double getAverageDistance() {
        return averageDistance;
    }

    public void setAverageDistance(double averageDistance) {
        this.averageDistance = averageDistance;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setRSSI(int RSSI) {
        this.RSSI = RSSI;
    }

    public void IncrementNoofUpdates() {
        noofUpdates++;
    }

    public int getNoofUpdates() {
        return noofUpdates;
    }

    public void ResetNoofUpdates() {
        noofUpdates = 0;
    }
}
