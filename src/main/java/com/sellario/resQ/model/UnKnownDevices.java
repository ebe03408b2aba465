package com.sellario.resQ.model;

/**
 * A Bluetooth device in range that is not a ResQ button; its scan record is kept as hex text for the server.
 */
public class UnKnownDevices {

    private String name;
    private String MACAddress;
    private String scanRecords;
    private long timeStamp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMACAddress() {
        return MACAddress;
    }

    public void setMACAddress(String MACAddress) {
        this.MACAddress = MACAddress;
    }

    public String getScanRecords() {
        return scanRecords;
    }

    public void setScanRecords(byte[] scanRecords) {
        StringBuilder hex = new StringBuilder();
        for (byte b : scanRecords) {
            hex.append(String.format("%02X", b));
        }
        this.scanRecords = hex.toString();
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
