/*
 * Mutable record for one queued item, holding an int ID, several status and identifier strings,
 * and a JSON payload with its type string. Accessors store and return values unchanged with no
 * checks. ID defaults to 0 and the other fields to null until they are set.
 */
package com.sellario.resQ.model;

import org.json.JSONObject;

public class QueueData {

    private int ID;
    private String status;
    private JSONObject blobData;
    private String HashID;
    private String RSSID;
    private String notificationStatus;
    private String blobType;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns the held JSONObject itself, so edits made by the caller change this record's
     * payload.
     */
    public JSONObject getBlobData() {
        return blobData;
    }

    /**
     * Keeps the caller's reference, so later changes the caller makes to that object also show
     * through getBlobData.
     */
    public void setBlobData(JSONObject blobData) {
        this.blobData = blobData;
    }

    public String getHashID() {
        return HashID;
    }

    public void setHashID(String HashID) {
        this.HashID = HashID;
    }

    public String getRSSID() {
        return RSSID;
    }

    public void setRSSID(String RSSID) {
        this.RSSID = RSSID;
    }

    public String getNotificationStatus() {
        return notificationStatus;
    }

    public void setNotificationStatus(String notificationStatus) {
        this.notificationStatus = notificationStatus;
    }

    public String getBlobType() {
        return blobType;
    }

    public void setBlobType(String blobType) {
        this.blobType = blobType;
    }
}
