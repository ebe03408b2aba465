/*
 * A plain value holder: every field is a String or an int, each read and written only through its
 * getter and setter, with no checks, no logic and no defaults beyond Java's null and 0. Being
 * Serializable with only such fields, a whole place can ride in an Intent extra, as SafePlaces
 * passes it under "Data". Whether a place is Wi-Fi or button based is not stored as a flag;
 * screens tell by whether mSerialNo is null.
 */
package com.sellario.resQ.model;

import java.io.Serializable;

/**
 * A safe place: a Wi-Fi network (or, with a serial number, a ResQ button) whose contacts hear when the user arrives or leaves.
 */
public class MySafePlace implements Serializable {

    /**
     * 0 until set; nothing here keeps it unique.
     */
    private int id;
    /**
     * The first line of a SafePlaces row.
     */
    private String locationName;
    /**
     * Shown after "Wi-Fi " on rows with no serial number.
     */
    private String wifiSSID;
    private String wifiBSSID;
    private String message;
    private String address;
    private String floorAPT;
    /**
     * Coordinates are kept as text; nothing here checks that they parse as numbers.
     */
    private String latitude;
    private String longitude;
    /**
     * Up to three addresses; any of them may stay null.
     */
    private String email1;
    private String email2;
    private String email3;
    /**
     * Kept as int, not boolean; this class puts no range on it or on notifyEnter.
     */
    private int notifyExit;
    private int notifyEnter;
    private String wifiStatus;
    private String notificationStatus;
    private String userName;
    private String identifier;
    /**
     * Null means a Wi-Fi place; any other value, even "", makes it a button place in SafePlaces,
     * shown as "ResQ button" plus this text.
     */
    private String mSerialNo;
    private String processSafePlaceMessage;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getWifiSSID() {
        return wifiSSID;
    }

    public void setWifiSSID(String wifiSSID) {
        this.wifiSSID = wifiSSID;
    }

    public String getWifiBSSID() {
        return wifiBSSID;
    }

    public void setWifiBSSID(String wifiBSSID) {
        this.wifiBSSID = wifiBSSID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getFloorAPT() {
        return floorAPT;
    }

    public void setFloorAPT(String floorAPT) {
        this.floorAPT = floorAPT;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getEmail1() {
        return email1;
    }

    public void setEmail1(String email1) {
        this.email1 = email1;
    }

    public String getEmail2() {
        return email2;
    }

    public void setEmail2(String email2) {
        this.email2 = email2;
    }

    public String getEmail3() {
        return email3;
    }

    public void setEmail3(String email3) {
        this.email3 = email3;
    }

    public int getNotifyExit() {
        return notifyExit;
    }

    public void setNotifyExit(int notifyExit) {
        this.notifyExit = notifyExit;
    }

    public int getNotifyEnter() {
        return notifyEnter;
    }

    public void setNotifyEnter(int notifyEnter) {
        this.notifyEnter = notifyEnter;
    }

    public String getWifiStatus() {
        return wifiStatus;
    }

    public void setWifiStatus(String wifiStatus) {
        this.wifiStatus = wifiStatus;
    }

    public String getNotificationStatus() {
        return notificationStatus;
    }

    public void setNotificationStatus(String notificationStatus) {
        this.notificationStatus = notificationStatus;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getmSerialNo() {
        return mSerialNo;
    }

    public void setmSerialNo(String mSerialNo) {
        this.mSerialNo = mSerialNo;
    }

    public String getProcessSafePlaceMessage() {
        return processSafePlaceMessage;
    }

    public void setProcessSafePlaceMessage(String processSafePlaceMessage) {
        this.processSafePlaceMessage = processSafePlaceMessage;
    }
}
