package com.sellario.resQ.model;

/**
 * What the server tells of a button seen nearby: its name, description, map marker and near-me text.
 */
public class ButtonInfo {

    private String name;
    private String description;
    private String marker;
    private String nearMeDisplay;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public String getNearMeDisplay() {
        return nearMeDisplay;
    }

    public void setNearMeDisplay(String nearMeDisplay) {
        this.nearMeDisplay = nearMeDisplay;
    }
}
