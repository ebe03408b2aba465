/*
 * Mutable record of one past notification. It holds identifying and descriptive strings, a long
 * timestamp, a latitude and longitude pair, and three more identifier strings. Every field has a
 * plain getter and setter that store and return the value unchanged, with no validation, so null
 * strings and any numbers are accepted. A field that is never set keeps the Java default: null for
 * the strings, 0 for TIME_STAMP and 0.0 for the coordinates.
 */
package com.sellario.resQ.model;

public class NotificationHistory {

    private String HISTORY_ID;
    private String HISTORY_DATA;
    private String HISTORY_TITLE;
    private String HISTORY_INCIDENT_CODE;
    private String HISTORY_NOTIFICATION_TYPE;
    /**
     * Kept as a raw long, and nothing here fixes its unit or epoch, so readers must agree with
     * whoever set it.
     */
    private long TIME_STAMP;
    private String UserName;
    /**
     * With the 0.0 default, an unset position reads back as latitude 0, longitude 0, so a caller
     * cannot tell it apart from a real point there by value alone.
     */
    private double LATITUDE;
    private double LONGITUDE;
    private String UUID;
    private String MAJOR;
    private String MINOR;

    public String getHISTORY_ID() {
        return HISTORY_ID;
    }

    public void setHISTORY_ID(String HISTORY_ID) {
        this.HISTORY_ID = HISTORY_ID;
    }

    public String getHISTORY_DATA() {
        return HISTORY_DATA;
    }

    public void setHISTORY_DATA(String HISTORY_DATA) {
        this.HISTORY_DATA = HISTORY_DATA;
    }

    public String getHISTORY_TITLE() {
        return HISTORY_TITLE;
    }

    public void setHISTORY_TITLE(String HISTORY_TITLE) {
        this.HISTORY_TITLE = HISTORY_TITLE;
    }

    public String getHISTORY_INCIDENT_CODE() {
        return HISTORY_INCIDENT_CODE;
    }

    public void setHISTORY_INCIDENT_CODE(String HISTORY_INCIDENT_CODE) {
        this.HISTORY_INCIDENT_CODE = HISTORY_INCIDENT_CODE;
    }

    public String getHISTORY_NOTIFICATION_TYPE() {
        return HISTORY_NOTIFICATION_TYPE;
    }

    public void setHISTORY_NOTIFICATION_TYPE(String HISTORY_NOTIFICATION_TYPE) {
        this.HISTORY_NOTIFICATION_TYPE = HISTORY_NOTIFICATION_TYPE;
    }

    public long getTIME_STAMP() {
        return TIME_STAMP;
    }

    public void setTIME_STAMP(long TIME_STAMP) {
        this.TIME_STAMP = TIME_STAMP;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        // The parameter is lowercase userName, so the bare UserName on the left names the field
        // and no this. prefix is needed to avoid assigning the parameter to itself.
        UserName = userName;
    }

    public double getLATITUDE() {
        return LATITUDE;
    }

    public void setLATITUDE(double LATITUDE) {
        this.LATITUDE = LATITUDE;
    }

    public double getLONGITUDE() {
        return LONGITUDE;
    }

    public void setLONGITUDE(double LONGITUDE) {
        this.LONGITUDE = LONGITUDE;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getMAJOR() {
        return MAJOR;
    }

    public void setMAJOR(String MAJOR) {
        this.MAJOR = MAJOR;
    }

    public String getMINOR() {
        return MINOR;
    }

    public void setMINOR(String MINOR) {
        this.MINOR = MINOR;
    }

}
