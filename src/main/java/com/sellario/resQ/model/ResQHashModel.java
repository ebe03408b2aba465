/*
 * Mutable state record holding a hash key, a serial number, button type and position, signal
 * readings, several long values, boolean flags and optional safe-place details. Each accessor
 * stores or returns its field unchanged, with no validation or derivation, so no field is computed
 * from another. Unset fields keep Java defaults: false for the booleans, 0 for the ints and longs,
 * 0.0 for the doubles, and null for the strings, the list and buttonInfo.
 */
package com.sellario.resQ.model;

import java.util.List;

public class ResQHashModel {

    private long REPORT_ON_EXIT;
    /**
     * IGNOREUNTIL and IGNORE_UNTIL_EXIT are independent fields, and setting one never updates or
     * clears the other, so callers must keep them consistent themselves.
     */
    private long IGNOREUNTIL;
    private boolean IGNORE_UNTIL_EXIT;
    private String PROCESS_SAFEPLACE_ENTRY;
    /**
     * Held by reference: the list given to the setter is the same one the getter returns, so
     * changes made through either side are shared. It is null until set.
     */
    private List<String> PROCESS_SAFEPLACE_SERIAL_NO;
    private long LAST_REPORT_TIME;
    private long REPORT_LOCATION;
    private long LAST_SEEN_TIME;
    private String SERIAL_NO;
    private String BUTTON_TYPE;
    private double BUTTON_LATITUDE;
    private double BUTTON_LONGITUDE;
    /**
     * DISTANCE is not derived from TX_POW or RSSI here and holds only what the caller last set.
     */
    private double DISTANCE;
    private int TX_POW;
    private int RSSI;
    private String HASH_KEY;
    private boolean REPORT_BLE_SCAN;
    private boolean PROCESS_SAFE_PLACE;
    private String INCIDENT_CODE;
    private String PROCESS_SAFE_PLACE_MESSAGE;
    /**
     * ButtonInfo has no import, so it resolves to a type in this same package.
     */
    private ButtonInfo buttonInfo;
    /**
     * Defaults to false, so a new instance reports nothing pending until setREPORT_PENDING(true)
     * is called.
     */
    private boolean REPORT_PENDING;

    public double getDISTANCE() {
        return DISTANCE;
    }

    public void setDISTANCE(double DISTANCE) {
        this.DISTANCE = DISTANCE;
    }

    public int getTX_POW() {
        return TX_POW;
    }

    public void setTX_POW(int TX_POW) {
        this.TX_POW = TX_POW;
    }

    public int getRSSI() {
        return RSSI;
    }

    public void setRSSI(int RSSI) {
        this.RSSI = RSSI;
    }

    public String getHASH_KEY() {
        return HASH_KEY;
    }

    public void setHASH_KEY(String HASH_KEY) {
        this.HASH_KEY = HASH_KEY;
    }

    public boolean isREPORT_PENDING() {
        return REPORT_PENDING;
    }

    public void setREPORT_PENDING(boolean REPORT_PENDING) {
        this.REPORT_PENDING = REPORT_PENDING;
    }

    public long getLAST_SEEN_TIME() {
        return LAST_SEEN_TIME;
    }

    public void setLAST_SEEN_TIME(long LAST_SEEN_TIME) {
        this.LAST_SEEN_TIME = LAST_SEEN_TIME;
    }

    public long getLAST_REPORT_TIME() {
        return LAST_REPORT_TIME;
    }

    public void setLAST_REPORT_TIME(long LAST_REPORT_TIME) {
        this.LAST_REPORT_TIME = LAST_REPORT_TIME;
    }

    public boolean isIGNORE_UNTIL_EXIT() {
        return IGNORE_UNTIL_EXIT;
    }

    public void setIGNORE_UNTIL_EXIT(boolean IGNORE_UNTIL_EXIT) {
        this.IGNORE_UNTIL_EXIT = IGNORE_UNTIL_EXIT;
    }

    public long getREPORT_ON_EXIT() {
        return REPORT_ON_EXIT;
    }

    public void setREPORT_ON_EXIT(long REPORT_ON_EXIT) {
        this.REPORT_ON_EXIT = REPORT_ON_EXIT;
    }

    public long getIGNOREUNTIL() {
        return IGNOREUNTIL;
    }

    public void setIGNOREUNTIL(long IGNOREUNTIL) {
        this.IGNOREUNTIL = IGNOREUNTIL;
    }

    public long getREPORT_LOCATION() {
        return REPORT_LOCATION;
    }

    public void setREPORT_LOCATION(long REPORT_LOCATION) {
        this.REPORT_LOCATION = REPORT_LOCATION;
    }

    public boolean isPROCESS_SAFE_PLACE() {
        return PROCESS_SAFE_PLACE;
    }

    public void setPROCESS_SAFE_PLACE(boolean PROCESS_SAFE_PLACE) {
        this.PROCESS_SAFE_PLACE = PROCESS_SAFE_PLACE;
    }

    public String getINCIDENT_CODE() {
        return INCIDENT_CODE;
    }

    public void setINCIDENT_CODE(String INCIDENT_CODE) {
        this.INCIDENT_CODE = INCIDENT_CODE;
    }

    public String getSERIAL_NO() {
        return SERIAL_NO;
    }

    public void setSERIAL_NO(String SERIAL_NO) {
        this.SERIAL_NO = SERIAL_NO;
    }

    public String getBUTTON_TYPE() {
        return BUTTON_TYPE;
    }

    public void setBUTTON_TYPE(String BUTTON_TYPE) {
        this.BUTTON_TYPE = BUTTON_TYPE;
    }

    public double getBUTTON_LATITUDE() {
        return BUTTON_LATITUDE;
    }

    public void setBUTTON_LATITUDE(double BUTTON_LATITUDE) {
        this.BUTTON_LATITUDE = BUTTON_LATITUDE;
    }

    public double getBUTTON_LONGITUDE() {
        return BUTTON_LONGITUDE;
    }

    public void setBUTTON_LONGITUDE(double BUTTON_LONGITUDE) {
        this.BUTTON_LONGITUDE = BUTTON_LONGITUDE;
    }

    public String getPROCESS_SAFEPLACE_ENTRY() {
        return PROCESS_SAFEPLACE_ENTRY;
    }

    public void setPROCESS_SAFEPLACE_ENTRY(String PROCESS_SAFEPLACE_ENTRY) {
        this.PROCESS_SAFEPLACE_ENTRY = PROCESS_SAFEPLACE_ENTRY;
    }

    /**
     * Returns null when the setter was never called, so callers should check before iterating.
     */
    public List<String> getPROCESS_SAFEPLACE_SERIAL_NO() {
        return PROCESS_SAFEPLACE_SERIAL_NO;
    }

    public void setPROCESS_SAFEPLACE_SERIAL_NO(List<String> PROCESS_SAFEPLACE_SERIAL_NO) {
        this.PROCESS_SAFEPLACE_SERIAL_NO = PROCESS_SAFEPLACE_SERIAL_NO;
    }

    public String getPROCESS_SAFE_PLACE_MESSAGE() {
        return PROCESS_SAFE_PLACE_MESSAGE;
    }

    public void setPROCESS_SAFE_PLACE_MESSAGE(String PROCESS_SAFE_PLACE_MESSAGE) {
        this.PROCESS_SAFE_PLACE_MESSAGE = PROCESS_SAFE_PLACE_MESSAGE;
    }

    /**
     * This boolean accessor is named with get, unlike the is-prefixed ones for the other flags, so
     * callers must use getREPORT_BLE_SCAN.
     */
    public boolean getREPORT_BLE_SCAN() {
        return REPORT_BLE_SCAN;
    }

    public void setREPORT_BLE_SCAN(boolean REPORT_BLE_SCAN) {
        this.REPORT_BLE_SCAN = REPORT_BLE_SCAN;
    }

    public ButtonInfo getButtonInfo() {
        return buttonInfo;
    }

    /**
     * Stores the given ButtonInfo reference as it is; null is accepted and is then returned by
     * getButtonInfo.
     */
    public void setButtonInfo(ButtonInfo buttonInfo) {
        this.buttonInfo = buttonInfo;
    }
}
