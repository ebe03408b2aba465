/*
 * Keeps the app's saved places, a queue of pending JSON payloads and a per-user notification
 * history in one local SQLite database, using the Android SQLiteOpenHelper lifecycle. Callers pass
 * in MySafePlace, QueueData and NotificationHistory objects. Each method maps their getters onto
 * columns through ContentValues, or walks a Cursor and rebuilds new objects through the matching
 * setters. Every data method gets the database from getWritableDatabase and closes it before
 * returning normally, so no handle is kept between calls. Places are matched for updates by Wi-Fi
 * SSID, serial number or row id, queued payloads by hash id, and tracker history rows by the uuid,
 * major and minor triple.
 */
package com.sellario.resQ.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sellario.resQ.app.Constants;
import com.sellario.resQ.model.MySafePlace;
import com.sellario.resQ.model.NotificationHistory;
import com.sellario.resQ.model.QueueData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Columns are always looked up by name with getColumnIndex, so the column order inside the CREATE
 * strings can change without touching the readers. Any new column needs its constant, its place in
 * the CREATE string and its matching put and get calls.
 */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * Raising this number makes the framework call onUpgrade on existing installs, passing the
     * stored version as oldVersion. A fresh install goes straight to onCreate.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Name of the database file. Changing it makes the helper open a different, empty database.
     */
    private static final String DATABASE_NAME = "SafeLocations";

    /**
     * Saved places: one row per place, with its Wi-Fi SSID unique across rows.
     */
    private static final String TABLE_LOCATION = "mySafeLocation";
    /**
     * Queue of JSON payloads, found again by their hash id.
     */
    private static final String TABLE_QUEUE = "mySafeLocationQueue";
    /**
     * Notification history rows, filtered per user and ordered by timestamp.
     */
    private static final String TABLE_HISTORY = "notificationHistory";

    // mySafeLocation Table - column names
    private static final String KEY_ID = "id";
    private static final String KEY_LOC_NAME = "locName";
    private static final String KEY_WIFI_SSID = "wifiSSID";
    private static final String KEY_WIFI_BSSID = "wifiBSSID";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_EMAIL_1 = "email1";
    private static final String KEY_EMAIL_2 = "email2";
    private static final String KEY_EMAIL_3 = "email3";
    private static final String KEY_FLOOR_APT = "floorapt";
    private static final String KEY_NOTIFY_ENTER = "notifyEnter";
    private static final String KEY_NOTIFY_EXIT = "notifyExit";
    /**
     * Shared by the place table and the queue table. Place rows store the Wi-Fi status here; queue
     * rows store the item status.
     */
    private static final String KEY_HASH_STATUS = "Status";
    /**
     * Also shared by the place and queue tables, with the same name in both.
     */
    private static final String KEY_HASH_NOTIFICATION_STATUS = "NotificationStatus";
    /**
     * Used in both the place table and the history table, and serves as the per-user filter for
     * getSafePlaceByUname and getNotifications.
     */
    private static final String UNAME = "userName";
    private static final String IDENTIFIER = "Identifier";
    /**
     * Holds the serial number from getmSerialNo. Only addMyPlaces, addMyPlacesButton and
     * updateMyPlacesButton write it. Only getSafePlaceBySerialNo and getSafePlaceByUname read it
     * back; the other place readers leave it unset.
     */
    private static final String DUMMY2 = "DUMMY2";
    private static final String DUMMY3 = "DUMMY3";
    private static final String DUMMY4 = "DUMMY4";
    private static final String DUMMY5 = "DUMMY5";
    private static final String DUMMY6 = "DUMMY6";

    // blob queue Table - column names
    private static final String KEY_ID_HASH = "HashID";
    /**
     * Stores JSONObject.toString() output. getAllBlobData parses it back, and any row that does
     * not parse is skipped there.
     */
    private static final String KEY_HASH_DATA = "BlobData";
    /**
     * Filled from QueueData.getRSSID and read back with setRSSID.
     */
    private static final String KEY_HASH_SSID = "SSID";
    private static final String KEY_TYPE = "blobType";

    // History Table - Column names
    private static final String HISTORY_ID = "Id";
    private static final String HISTORY_NOTIFICATION_TYPE = "notificationType";
    private static final String HISTORY_TITLE = "title";
    private static final String HISTORY_DATA = "data";
    /**
     * Declared INTEGER so that the ORDER BY in getNotifications sorts by number rather than by
     * text.
     */
    private static final String HISTORY_TIMESTAMP = "timeStamp";
    /**
     * Key used by deleteNotifications and checkNotification_IncidentID to find and remove rows.
     */
    private static final String HISTORY_INCIDENT_CODE = "incidentCode";

    /**
     * Columns HISTORY_DUMMY2 through HISTORY_DUMMY6 hold latitude, longitude, uuid, major and
     * minor as text. They are set only on tracker-type rows, and the last three together identify
     * a tracker for updateHistory, getTrackerByID and deleteTrackerNotification.
     */
    private static final String HISTORY_DUMMY2 = "HISTORYDUMMY2";
    private static final String HISTORY_DUMMY3 = "HISTORYDUMMY3";
    private static final String HISTORY_DUMMY4 = "HISTORYDUMMY4";
    private static final String HISTORY_DUMMY5 = "HISTORYDUMMY5";
    private static final String HISTORY_DUMMY6 = "HISTORYDUMMY6";

    /**
     * The SSID column is UNIQUE. Inserting a second row with the same SSID fails, and insert
     * reports this only by returning -1. SQLite still allows several NULL SSIDs. Because of IF NOT
     * EXISTS, editing this string never changes a table that already exists.
     */
    String CREATE_SAFELOCATION_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_LOCATION + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_LOC_NAME
            + " TEXT," + KEY_WIFI_SSID + " TEXT UNIQUE , " + KEY_WIFI_BSSID + " TEXT, " + KEY_MESSAGE + " TEXT, "
            + KEY_FLOOR_APT + " TEXT, "
            + KEY_ADDRESS + " TEXT, "
            + KEY_LATITUDE + " TEXT, "
            + KEY_LONGITUDE + " TEXT, "
            + KEY_EMAIL_1 + " TEXT, "
            + KEY_EMAIL_2 + " TEXT, "
            + KEY_EMAIL_3 + " TEXT, "
            + KEY_NOTIFY_EXIT + " INTEGER, "
            + KEY_NOTIFY_ENTER + " INTEGER , "
            + KEY_HASH_STATUS + " TEXT , "
            + KEY_HASH_NOTIFICATION_STATUS + " TEXT , "
            + UNAME + " TEXT , "
            + IDENTIFIER + " TEXT , "
            + DUMMY2 + " TEXT , "
            + DUMMY3 + " TEXT , "
            + DUMMY4 + " TEXT , "
            + DUMMY5 + " TEXT , "
            + DUMMY6 + " TEXT"
            + ")";

    /**
     * Queue rows get their id from INTEGER PRIMARY KEY, which aliases the rowid. Nothing in this
     * table is declared UNIQUE.
     */
    String CREATE_LOCATION_QUEUE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_QUEUE + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_HASH_DATA + " TEXT, "
            + KEY_HASH_SSID + " TEXT, "
            + KEY_HASH_STATUS + " TEXT , "
            + KEY_ID_HASH + " TEXT , "
            + KEY_HASH_NOTIFICATION_STATUS + " TEXT , "
            + KEY_TYPE + " TEXT"
            + ")";

    /**
     * Stores the timestamp as INTEGER and reuses the UNAME column name so that history can be
     * filtered per user.
     */
    String CREATE_HISTORY_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_HISTORY + "(" + HISTORY_ID + " INTEGER PRIMARY KEY, "
            + HISTORY_NOTIFICATION_TYPE + " TEXT ,  "
            + HISTORY_TITLE + " TEXT , "
            + HISTORY_TIMESTAMP + " INTEGER , "
            + UNAME + " TEXT , "
            + HISTORY_DATA + " TEXT, "
            + HISTORY_INCIDENT_CODE + " TEXT , "
            + HISTORY_DUMMY2 + " TEXT , "
            + HISTORY_DUMMY3 + " TEXT , "
            + HISTORY_DUMMY4 + " TEXT , "
            + HISTORY_DUMMY5 + " TEXT ,"
            + HISTORY_DUMMY6 + " TEXT "
            + ")";

    /**
     * Opens or creates the file named by DATABASE_NAME at DATABASE_VERSION with the default cursor
     * factory. The file is only opened when getWritableDatabase is first called.
     */
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The framework calls this once when the database file is new.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // All three statements use IF NOT EXISTS, so running them again has no effect on tables
        // that already exist. onUpgrade relies on that when it calls this method.
        db.execSQL(CREATE_SAFELOCATION_TABLE);
        db.execSQL(CREATE_LOCATION_QUEUE_TABLE);
        db.execSQL(CREATE_HISTORY_TABLE);
    }


    /**
     * Existing tables are never dropped or altered here, so stored rows survive an upgrade.
     * Columns added to a CREATE string later will not appear in tables that already exist.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("DB", "onUpgrade:oldVersion " + oldVersion + " newVersion " + newVersion);
        // When the stored version is 2, the history table is created first. Every other version
        // falls through to the onCreate call below.
        switch (oldVersion) {
            case 2:
                db.execSQL(CREATE_HISTORY_TABLE);
                break;
            default:
                break;
        }
        // Re-running every CREATE IF NOT EXISTS adds whichever of the three tables is missing,
        // whatever the old version was.
        onCreate(db);
    }

    /**
     * The row id is left to SQLite, which assigns the next rowid. If the SSID already exists,
     * insert returns -1, and since the result is discarded the caller gets no signal. The serial
     * number goes into DUMMY2.
     */
    public void addMyPlaces(MySafePlace data) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LOC_NAME, data.getLocationName());
        values.put(KEY_WIFI_SSID, data.getWifiSSID());
        values.put(KEY_WIFI_BSSID, data.getWifiBSSID());
        values.put(KEY_MESSAGE, data.getMessage());
        values.put(KEY_ADDRESS, data.getAddress());
        values.put(KEY_FLOOR_APT, data.getFloorAPT());
        values.put(KEY_LATITUDE, data.getLatitude());
        values.put(KEY_LONGITUDE, data.getLongitude());
        values.put(KEY_EMAIL_1, data.getEmail1());
        values.put(KEY_EMAIL_2, data.getEmail2());
        values.put(KEY_EMAIL_3, data.getEmail3());
        values.put(KEY_NOTIFY_EXIT, data.getNotifyExit());
        values.put(KEY_NOTIFY_ENTER, data.getNotifyEnter());
        values.put(KEY_HASH_STATUS, data.getWifiStatus());
        values.put(KEY_HASH_NOTIFICATION_STATUS, data.getNotificationStatus());
        values.put(UNAME, data.getUserName());
        values.put(IDENTIFIER, data.getIdentifier());
        values.put(DUMMY2, data.getmSerialNo());
        db.insert(TABLE_LOCATION, null, values);
        db.close();
    }

    /**
     * Writes exactly the same columns as addMyPlaces, including the serial number in DUMMY2, into
     * the same table.
     */
    public void addMyPlacesButton(MySafePlace data) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LOC_NAME, data.getLocationName());
        values.put(KEY_WIFI_SSID, data.getWifiSSID());
        values.put(KEY_WIFI_BSSID, data.getWifiBSSID());
        values.put(KEY_MESSAGE, data.getMessage());
        values.put(KEY_ADDRESS, data.getAddress());
        values.put(KEY_FLOOR_APT, data.getFloorAPT());
        values.put(KEY_LATITUDE, data.getLatitude());
        values.put(KEY_LONGITUDE, data.getLongitude());
        values.put(KEY_EMAIL_1, data.getEmail1());
        values.put(KEY_EMAIL_2, data.getEmail2());
        values.put(KEY_EMAIL_3, data.getEmail3());
        values.put(KEY_NOTIFY_EXIT, data.getNotifyExit());
        values.put(KEY_NOTIFY_ENTER, data.getNotifyEnter());
        values.put(KEY_HASH_STATUS, data.getWifiStatus());
        values.put(KEY_HASH_NOTIFICATION_STATUS, data.getNotificationStatus());
        values.put(UNAME, data.getUserName());
        values.put(IDENTIFIER, data.getIdentifier());
        values.put(DUMMY2, data.getmSerialNo());
        db.insert(TABLE_LOCATION, null, values);
        db.close();
    }

    /**
     * Returns every place row in no guaranteed order, since there is no ORDER BY, and returns an
     * empty list when the table is empty. DUMMY2 is not read, so each object's serial number stays
     * unset.
     */
    public List<MySafePlace> getAllMyPlaces() {
        List<MySafePlace> contactList = new ArrayList<MySafePlace>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_LOCATION;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                MySafePlace data = new MySafePlace();
                data.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
                data.setLocationName(cursor.getString(cursor.getColumnIndex(KEY_LOC_NAME)));
                data.setWifiSSID(cursor.getString(cursor.getColumnIndex(KEY_WIFI_SSID)));
                data.setWifiBSSID(cursor.getString(cursor.getColumnIndex(KEY_WIFI_BSSID)));
                data.setMessage(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE)));
                data.setAddress(cursor.getString(cursor.getColumnIndex(KEY_ADDRESS)));
                data.setFloorAPT(cursor.getString(cursor.getColumnIndex(KEY_FLOOR_APT)));
                data.setLatitude(cursor.getString(cursor.getColumnIndex(KEY_LATITUDE)));
                data.setLongitude(cursor.getString(cursor.getColumnIndex(KEY_LONGITUDE)));
                data.setEmail1(cursor.getString(cursor.getColumnIndex(KEY_EMAIL_1)));
                data.setEmail2(cursor.getString(cursor.getColumnIndex(KEY_EMAIL_2)));
                data.setEmail3(cursor.getString(cursor.getColumnIndex(KEY_EMAIL_3)));
                data.setNotifyExit(cursor.getInt(cursor.getColumnIndex(KEY_NOTIFY_EXIT)));
                data.setNotifyEnter(cursor.getInt(cursor.getColumnIndex(KEY_NOTIFY_ENTER)));
                data.setWifiStatus(cursor.getString(cursor.getColumnIndex(KEY_HASH_STATUS)));
                data.setNotificationStatus(cursor.getString(cursor.getColumnIndex(KEY_HASH_NOTIFICATION_STATUS)));
                data.setUserName(cursor.getString(cursor.getColumnIndex(UNAME)));
                data.setIdentifier(cursor.getString(cursor.getColumnIndex(IDENTIFIER)));

                // Adding place to list
                contactList.add(data);
            } while (cursor.moveToNext());
        }
        // By this point the cursor is never null, because rawQuery returned it and it was already
        // used above; the check only guards the close call.
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return contactList;
    }

    // Getting single place by SSID; the last matching row wins
    public MySafePlace getMyPlacesBySSID(String ssid) {
        // Always returns an object, never null. When no row matches, the caller gets the freshly
        // built MySafePlace from below with its default values, so callers must check its fields
        // to detect a miss. The SSID column is UNIQUE, so at most one row can match a given SSID.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_LOCATION + " WHERE " + KEY_WIFI_SSID + " = ? ", new String[]{ssid});

        MySafePlace data = new MySafePlace();
        // Logs the match count, which is 0 or 1 for any given SSID.
        Log.d("getCurrentSsid", "" + cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                // A new object is made for each row, so after the loop data holds the values from
                // the last row the cursor visited.
                data = new MySafePlace();
                data.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
                data.setLocationName(cursor.getString(cursor.getColumnIndex(KEY_LOC_NAME)));
                data.setWifiSSID(cursor.getString(cursor.getColumnIndex(KEY_WIFI_SSID)));
                data.setWifiBSSID(cursor.getString(cursor.getColumnIndex(KEY_WIFI_BSSID)));
                data.setMessage(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE)));
                data.setAddress(cursor.getString(cursor.getColumnIndex(KEY_ADDRESS)));
                data.setFloorAPT(cursor.getString(cursor.getColumnIndex(KEY_FLOOR_APT)));
                data.setLatitude(cursor.getString(cursor.getColumnIndex(KEY_LATITUDE)));
                data.setLongitude(cursor.getString(cursor.getColumnIndex(KEY_LONGITUDE)));
                data.setEmail1(cursor.getString(cursor.getColumnIndex(KEY_EMAIL_1)));
                data.setEmail2(cursor.getString(cursor.getColumnIndex(KEY_EMAIL_2)));
                data.setEmail3(cursor.getString(cursor.getColumnIndex(KEY_EMAIL_3)));
                data.setNotifyExit(cursor.getInt(cursor.getColumnIndex(KEY_NOTIFY_EXIT)));
                data.setNotifyEnter(cursor.getInt(cursor.getColumnIndex(KEY_NOTIFY_ENTER)));
                data.setWifiStatus(cursor.getString(cursor.getColumnIndex(KEY_HASH_STATUS)));
                data.setNotificationStatus(cursor.getString(cursor.getColumnIndex(KEY_HASH_NOTIFICATION_STATUS)));
                data.setUserName(cursor.getString(cursor.getColumnIndex(UNAME)));
                data.setIdentifier(cursor.getString(cursor.getColumnIndex(IDENTIFIER)));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return data;
    }

    // Getting all places that have a serial number
    public List<MySafePlace> getSafePlaceBySerialNo() {
        SQLiteDatabase db = this.getWritableDatabase();

        // Passing null as the columns argument selects all columns. There are no selection
        // arguments, grouping or ordering.
        Cursor cursor = db.query(TABLE_LOCATION,
                null
                , DUMMY2 + " IS NOT NULL"
                , null
                , null, null, null);


        List<MySafePlace> dataList = new ArrayList<>();
        Log.d("getCurrentSsid", "" + cursor.getCount());
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                MySafePlace data = new MySafePlace();
                data.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
                data.setLocationName(cursor.getString(cursor.getColumnIndex(KEY_LOC_NAME)));
                data.setWifiSSID(cursor.getString(cursor.getColumnIndex(KEY_WIFI_SSID)));
                data.setWifiBSSID(cursor.getString(cursor.getColumnIndex(KEY_WIFI_BSSID)));
                data.setMessage(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE)));
                data.setAddress(cursor.getString(cursor.getColumnIndex(KEY_ADDRESS)));
                data.setFloorAPT(cursor.getString(cursor.getColumnIndex(KEY_FLOOR_APT)));
                data.setLatitude(cursor.getString(cursor.getColumnIndex(KEY_LATITUDE)));
                data.setLongitude(cursor.getString(cursor.getColumnIndex(KEY_LONGITUDE)));
                data.setEmail1(cursor.getString(cursor.getColumnIndex(KEY_EMAIL_1)));
                data.setEmail2(cursor.getString(cursor.getColumnIndex(KEY_EMAIL_2)));
                data.setEmail3(cursor.getString(cursor.getColumnIndex(KEY_EMAIL_3)));
                data.setNotifyExit(cursor.getInt(cursor.getColumnIndex(KEY_NOTIFY_EXIT)));
                data.setNotifyEnter(cursor.getInt(cursor.getColumnIndex(KEY_NOTIFY_ENTER)));
                data.setWifiStatus(cursor.getString(cursor.getColumnIndex(KEY_HASH_STATUS)));
                data.setNotificationStatus(cursor.getString(cursor.getColumnIndex(KEY_HASH_NOTIFICATION_STATUS)));
                data.setUserName(cursor.getString(cursor.getColumnIndex(UNAME)));
                data.setIdentifier(cursor.getString(cursor.getColumnIndex(IDENTIFIER)));
                // Unlike getAllMyPlaces, this reader also fills in the serial number from DUMMY2.
                data.setmSerialNo(cursor.getString(cursor.getColumnIndex(DUMMY2)));

                // Adding place to list
                dataList.add(data);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return dataList;
    }


    // Updating place by its SSID
    public int updateMyPlaces(MySafePlace data) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LOC_NAME, data.getLocationName());
        values.put(KEY_WIFI_SSID, data.getWifiSSID());
        values.put(KEY_WIFI_BSSID, data.getWifiBSSID());
        values.put(KEY_MESSAGE, data.getMessage());
        values.put(KEY_ADDRESS, data.getAddress());
        values.put(KEY_FLOOR_APT, data.getFloorAPT());
        values.put(KEY_LATITUDE, data.getLatitude());
        values.put(KEY_LONGITUDE, data.getLongitude());
        values.put(KEY_EMAIL_1, data.getEmail1());
        values.put(KEY_EMAIL_2, data.getEmail2());
        values.put(KEY_EMAIL_3, data.getEmail3());
        values.put(KEY_NOTIFY_EXIT, data.getNotifyExit());
        values.put(KEY_NOTIFY_ENTER, data.getNotifyEnter());
        values.put(KEY_HASH_STATUS, data.getWifiStatus());
        values.put(KEY_HASH_NOTIFICATION_STATUS, data.getNotificationStatus());
        values.put(UNAME, data.getUserName());
        values.put(IDENTIFIER, data.getIdentifier());


        // updating row
        int n = db.update(TABLE_LOCATION, values, KEY_WIFI_SSID + " = ? ",
                new String[]{String.valueOf(data.getWifiSSID())});
        db.close();
        return n;
    }

    // Updating place found by its old SSID
    public int updateMyPlacesAddPlace(MySafePlace data, String oldSSID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LOC_NAME, data.getLocationName());
        values.put(KEY_WIFI_SSID, data.getWifiSSID());
        values.put(KEY_WIFI_BSSID, data.getWifiBSSID());
        values.put(KEY_MESSAGE, data.getMessage());
        values.put(KEY_ADDRESS, data.getAddress());
        values.put(KEY_FLOOR_APT, data.getFloorAPT());
        values.put(KEY_LATITUDE, data.getLatitude());
        values.put(KEY_LONGITUDE, data.getLongitude());
        values.put(KEY_EMAIL_1, data.getEmail1());
        values.put(KEY_EMAIL_2, data.getEmail2());
        values.put(KEY_EMAIL_3, data.getEmail3());
        values.put(KEY_NOTIFY_EXIT, data.getNotifyExit());
        values.put(KEY_NOTIFY_ENTER, data.getNotifyEnter());
        values.put(KEY_HASH_STATUS, data.getWifiStatus());
        values.put(KEY_HASH_NOTIFICATION_STATUS, data.getNotificationStatus());
        values.put(UNAME, data.getUserName());
        values.put(IDENTIFIER, data.getIdentifier());


        // updating row
        int n = db.update(TABLE_LOCATION, values, KEY_WIFI_SSID + " = ?",
                new String[]{String.valueOf(oldSSID)});
        db.close();
        return n;
    }

    // Updating place by its serial number
    public int updateMyPlacesButton(MySafePlace data, String serialNo) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_LOC_NAME, data.getLocationName());
        values.put(KEY_WIFI_SSID, data.getWifiSSID());
        values.put(KEY_WIFI_BSSID, data.getWifiBSSID());
        values.put(KEY_MESSAGE, data.getMessage());
        values.put(KEY_ADDRESS, data.getAddress());
        values.put(KEY_FLOOR_APT, data.getFloorAPT());
        values.put(KEY_LATITUDE, data.getLatitude());
        values.put(KEY_LONGITUDE, data.getLongitude());
        values.put(KEY_EMAIL_1, data.getEmail1());
        values.put(KEY_EMAIL_2, data.getEmail2());
        values.put(KEY_EMAIL_3, data.getEmail3());
        values.put(KEY_NOTIFY_EXIT, data.getNotifyExit());
        values.put(KEY_NOTIFY_ENTER, data.getNotifyEnter());
        values.put(KEY_HASH_STATUS, data.getWifiStatus());
        values.put(KEY_HASH_NOTIFICATION_STATUS, data.getNotificationStatus());
        values.put(UNAME, data.getUserName());
        values.put(IDENTIFIER, data.getIdentifier());
        values.put(DUMMY2, data.getmSerialNo());


        // updating row
        int n = db.update(TABLE_LOCATION, values, DUMMY2 + " = ?",
                new String[]{String.valueOf(serialNo)});
        db.close();
        return n;
    }

    // Deleting single place
    public void deleteMyPlaces(MySafePlace data) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_LOCATION, KEY_ID + " = ?",
                new String[]{String.valueOf(data.getId())});
        db.close();
    }

    // Adding blob to the queue
    public void addBlobData(QueueData data) {
        Log.d("getCurrentSsid", "addBlobData: " + data.getBlobData());
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_HASH_STATUS, data.getStatus());
        // The payload is saved as JSON text. A null blob throws NullPointerException here, before
        // anything is inserted.
        values.put(KEY_HASH_DATA, data.getBlobData().toString());
        values.put(KEY_ID_HASH, data.getHashID());
        values.put(KEY_HASH_SSID, data.getRSSID());
        values.put(KEY_HASH_NOTIFICATION_STATUS, data.getNotificationStatus());
        values.put(KEY_TYPE, data.getBlobType());


        // Inserting Row
        db.insert(TABLE_QUEUE, null, values);
        db.close(); // Closing database connection
    }

    // Deleting queued blob by its hash id
    public void deleteBlobData(QueueData data) {
        Log.d("getCurrentSsid", "deleteBlobData: " + data.getBlobData());
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_QUEUE, KEY_ID_HASH + " = ?", new String[]{String.valueOf(data.getHashID())});
        db.close();
    }

    // Getting all queued blobs
    public List<QueueData> getAllBlobData() {
        List<QueueData> dataList = new ArrayList<QueueData>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_QUEUE;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                try {
                    QueueData data = new QueueData();
                    data.setID(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
                    data.setStatus(cursor.getString(cursor.getColumnIndex(KEY_HASH_STATUS)));
                    // If the stored text is not valid JSON, a JSONException is thrown and the
                    // catch below skips the whole row. The row stays in the table and is skipped
                    // again on every later read.
                    data.setBlobData(new JSONObject(cursor.getString(cursor.getColumnIndex(KEY_HASH_DATA))));
                    data.setHashID(cursor.getString(cursor.getColumnIndex(KEY_ID_HASH)));
                    data.setRSSID(cursor.getString(cursor.getColumnIndex(KEY_HASH_SSID)));
                    data.setNotificationStatus(cursor.getString(cursor.getColumnIndex(KEY_HASH_NOTIFICATION_STATUS)));
                    data.setBlobType(cursor.getString(cursor.getColumnIndex(KEY_TYPE)));
                    // Adding blob to list
                    dataList.add(data);
                } catch (JSONException e) {
                    // Only the stack trace is printed. The loop carries on with the next row, so
                    // the returned list can be shorter than the table.
                    e.printStackTrace();
                }
            }

            while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        db.close();
        return dataList;
    }

    // Removes the queued blob with this hash id, if present; always returns true
    public boolean getBlobForUpdateLocation(String hashID) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cur = db.rawQuery("SELECT  * FROM " + TABLE_QUEUE + " WHERE " + KEY_ID_HASH + " = ? ", new String[]{hashID});
        int count = cur.getCount();
        // The cursor is closed before the delete runs, so no open read cursor remains on the table
        // while it is changed.
        cur.close();
        if (count < 1) {
            db.close();
            return true;
        } else {
            db.delete(TABLE_QUEUE, KEY_ID_HASH + " = ?",
                    new String[]{String.valueOf(hashID)});
            db.close();
            return true;
        }
    }

    /**
     * Returns every place row whose UNAME equals userName, including its serial number from
     * DUMMY2. Rows stored with a NULL user name never match the equality test.
     */
    public List<MySafePlace> getSafePlaceByUname(String userName) {
        List<MySafePlace> contactList = new ArrayList<MySafePlace>();

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM " + TABLE_LOCATION + " WHERE " + UNAME + " = ? ", new String[]{userName});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                MySafePlace data = new MySafePlace();
                data.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
                data.setLocationName(cursor.getString(cursor.getColumnIndex(KEY_LOC_NAME)));
                data.setWifiSSID(cursor.getString(cursor.getColumnIndex(KEY_WIFI_SSID)));
                data.setWifiBSSID(cursor.getString(cursor.getColumnIndex(KEY_WIFI_BSSID)));
                data.setMessage(cursor.getString(cursor.getColumnIndex(KEY_MESSAGE)));
                data.setAddress(cursor.getString(cursor.getColumnIndex(KEY_ADDRESS)));
                data.setFloorAPT(cursor.getString(cursor.getColumnIndex(KEY_FLOOR_APT)));
                data.setLatitude(cursor.getString(cursor.getColumnIndex(KEY_LATITUDE)));
                data.setLongitude(cursor.getString(cursor.getColumnIndex(KEY_LONGITUDE)));
                data.setEmail1(cursor.getString(cursor.getColumnIndex(KEY_EMAIL_1)));
                data.setEmail2(cursor.getString(cursor.getColumnIndex(KEY_EMAIL_2)));
                data.setEmail3(cursor.getString(cursor.getColumnIndex(KEY_EMAIL_3)));
                data.setNotifyExit(cursor.getInt(cursor.getColumnIndex(KEY_NOTIFY_EXIT)));
                data.setNotifyEnter(cursor.getInt(cursor.getColumnIndex(KEY_NOTIFY_ENTER)));
                data.setWifiStatus(cursor.getString(cursor.getColumnIndex(KEY_HASH_STATUS)));
                data.setNotificationStatus(cursor.getString(cursor.getColumnIndex(KEY_HASH_NOTIFICATION_STATUS)));
                data.setUserName(cursor.getString(cursor.getColumnIndex(UNAME)));
                data.setIdentifier(cursor.getString(cursor.getColumnIndex(IDENTIFIER)));
                data.setmSerialNo(cursor.getString(cursor.getColumnIndex(DUMMY2)));

                // Adding place to list
                contactList.add(data);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return contactList;
    }

    // Notification History table functions and queries

    public void addHistory(NotificationHistory data) {
        // Inserts a history row. The Id column is assigned by SQLite, and the timestamp comes from
        // data.getTIME_STAMP().
        SQLiteDatabase db = this.getWritableDatabase();
        Log.d("History", "addHistory: inserting");
        ContentValues values = new ContentValues();
        values.put(HISTORY_NOTIFICATION_TYPE, data.getHISTORY_NOTIFICATION_TYPE());
        values.put(HISTORY_DATA, data.getHISTORY_DATA());
        values.put(HISTORY_TITLE, data.getHISTORY_TITLE());
        values.put(HISTORY_INCIDENT_CODE, data.getHISTORY_INCIDENT_CODE());
        values.put(HISTORY_TIMESTAMP, data.getTIME_STAMP());
        values.put(UNAME, data.getUserName());
        // The notification type must not be null, or equalsIgnoreCase throws before insert. Only
        // tracker rows get values in the five HISTORY_DUMMY columns; other rows leave them NULL.
        // Appending "" turns each value into text, so a null value is stored as the text "null".
        if (data.getHISTORY_NOTIFICATION_TYPE().equalsIgnoreCase(Constants.TRACKER_OPCODE)){
            values.put(HISTORY_DUMMY2, data.getLATITUDE() + "");
            values.put(HISTORY_DUMMY3, data.getLONGITUDE() + "");
            values.put(HISTORY_DUMMY4, data.getUUID() + "");
            values.put(HISTORY_DUMMY5, data.getMAJOR() + "");
            values.put(HISTORY_DUMMY6, data.getMINOR() + "");
        }
        // Inserting Row
        db.insert(TABLE_HISTORY, null, values);
        db.close(); // Closing database connection
    }

    /**
     * Overwrites type, data, title, incident code, timestamp and user on every row whose uuid,
     * major and minor all equal data's. Rows without a tracker triple hold NULL there and never
     * match the equality test. The result of update is not returned.
     */
    public void updateHistory(NotificationHistory data) {
        SQLiteDatabase db = this.getWritableDatabase();
        Log.d("History", "addHistory: inserting");
        ContentValues values = new ContentValues();
        values.put(HISTORY_NOTIFICATION_TYPE, data.getHISTORY_NOTIFICATION_TYPE());
        values.put(HISTORY_DATA, data.getHISTORY_DATA());
        values.put(HISTORY_TITLE, data.getHISTORY_TITLE());
        values.put(HISTORY_INCIDENT_CODE, data.getHISTORY_INCIDENT_CODE());
        values.put(HISTORY_TIMESTAMP, data.getTIME_STAMP());
        values.put(UNAME, data.getUserName());
        // If data is not of tracker type, the HISTORY_DUMMY columns are left out of the update, so
        // the matched rows keep their old coordinates and ids while their type changes.
        if (data.getHISTORY_NOTIFICATION_TYPE().equalsIgnoreCase(Constants.TRACKER_OPCODE)){
            values.put(HISTORY_DUMMY2, data.getLATITUDE() + "");
            values.put(HISTORY_DUMMY3, data.getLONGITUDE() + "");
            values.put(HISTORY_DUMMY4, data.getUUID() + "");
            values.put(HISTORY_DUMMY5, data.getMAJOR() + "");
            values.put(HISTORY_DUMMY6, data.getMINOR() + "");
        }

        // the tracker row is matched by uuid, major and minor
        db.update(TABLE_HISTORY, values, HISTORY_DUMMY4 + " = ? AND "
                + HISTORY_DUMMY5 + " = ? AND " + HISTORY_DUMMY6 + " = ?",
                new String[]{data.getUUID(), data.getMAJOR(), data.getMINOR()});
        db.close(); // Closing database connection
    }


    /**
     * Returns this user's history, newest first. Tracker rows get their latitude and longitude
     * parsed back into doubles from the text written by addHistory.
     */
    public List<NotificationHistory> getNotifications(String userName) {
        List<NotificationHistory> dataList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        // DESC on the INTEGER timestamp puts the largest value first. For example, timestamps 300,
        // 100 and 200 come back in the order 300, 200, 100.
        Cursor cur = db.rawQuery("SELECT  * FROM " + TABLE_HISTORY + " WHERE  " + UNAME + " = ?  ORDER BY " + HISTORY_TIMESTAMP + " DESC ", new String[]{userName});
        if (cur.moveToFirst()) {
            do {
                NotificationHistory data = new NotificationHistory();
                // The integer primary key is read as a string to fit the setter.
                data.setHISTORY_ID(cur.getString(cur.getColumnIndex(HISTORY_ID)));
                data.setHISTORY_TITLE(cur.getString(cur.getColumnIndex(HISTORY_TITLE)));
                data.setHISTORY_DATA(cur.getString(cur.getColumnIndex(HISTORY_DATA)));
                data.setHISTORY_INCIDENT_CODE(cur.getString(cur.getColumnIndex(HISTORY_INCIDENT_CODE)));
                data.setHISTORY_NOTIFICATION_TYPE(cur.getString(cur.getColumnIndex(HISTORY_NOTIFICATION_TYPE)));
                data.setTIME_STAMP(cur.getInt(cur.getColumnIndex(HISTORY_TIMESTAMP)));
                data.setUserName(cur.getString(cur.getColumnIndex(UNAME)));
                // The stored type must not be NULL, or equalsIgnoreCase throws. On tracker rows,
                // Double.parseDouble throws NumberFormatException if the stored latitude or
                // longitude text is not a number, including the text "null".
                if (cur.getString(cur.getColumnIndex(HISTORY_NOTIFICATION_TYPE)).equalsIgnoreCase(Constants.TRACKER_OPCODE)){
                    data.setLATITUDE(Double.parseDouble(cur.getString(cur.getColumnIndex(HISTORY_DUMMY2))));
                    data.setLONGITUDE(Double.parseDouble(cur.getString(cur.getColumnIndex(HISTORY_DUMMY3))));
                    data.setUUID(cur.getString(cur.getColumnIndex(HISTORY_DUMMY4)));
                    data.setMAJOR(cur.getString(cur.getColumnIndex(HISTORY_DUMMY5)));
                    data.setMINOR(cur.getString(cur.getColumnIndex(HISTORY_DUMMY6)));
                }
                dataList.add(data);

            } while (cur.moveToNext());
        }
        if (cur != null) cur.close();
        db.close();
        return dataList;
    }

    /**
     * Finds history rows by the full uuid, major and minor triple, regardless of user name.
     */
    public List<NotificationHistory> getTrackerByID(String uuid, String major, String minor) {
        List<NotificationHistory> dataList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cur = db.rawQuery("SELECT  * FROM " + TABLE_HISTORY + " WHERE  " + HISTORY_DUMMY4 + " = ? AND "
                + HISTORY_DUMMY5 + " = ? AND " + HISTORY_DUMMY6 + " = ?", new String[]{uuid, major, minor});
        if (cur.moveToFirst()) {
            do {
                NotificationHistory data = new NotificationHistory();
                data.setHISTORY_ID(cur.getString(cur.getColumnIndex(HISTORY_ID)));
                data.setHISTORY_TITLE(cur.getString(cur.getColumnIndex(HISTORY_TITLE)));
                data.setHISTORY_DATA(cur.getString(cur.getColumnIndex(HISTORY_DATA)));
                data.setHISTORY_INCIDENT_CODE(cur.getString(cur.getColumnIndex(HISTORY_INCIDENT_CODE)));
                data.setHISTORY_NOTIFICATION_TYPE(cur.getString(cur.getColumnIndex(HISTORY_NOTIFICATION_TYPE)));
                data.setTIME_STAMP(cur.getInt(cur.getColumnIndex(HISTORY_TIMESTAMP)));
                data.setUserName(cur.getString(cur.getColumnIndex(UNAME)));
                // A row can carry a tracker triple while having a different type if updateHistory
                // changed its type. Such rows come back without coordinates or ids set.
                if (cur.getString(cur.getColumnIndex(HISTORY_NOTIFICATION_TYPE)).equalsIgnoreCase(Constants.TRACKER_OPCODE)){
                    data.setLATITUDE(Double.parseDouble(cur.getString(cur.getColumnIndex(HISTORY_DUMMY2))));
                    data.setLONGITUDE(Double.parseDouble(cur.getString(cur.getColumnIndex(HISTORY_DUMMY3))));
                    data.setUUID(cur.getString(cur.getColumnIndex(HISTORY_DUMMY4)));
                    data.setMAJOR(cur.getString(cur.getColumnIndex(HISTORY_DUMMY5)));
                    data.setMINOR(cur.getString(cur.getColumnIndex(HISTORY_DUMMY6)));
                }
                dataList.add(data);
            } while (cur.moveToNext());
        }
        cur.close();
        db.close();
        return dataList;
    }

    /**
     * Deletes every history row with this uuid, major and minor, for any user.
     */
    public void deleteTrackerNotification(String uuid, String major, String minor) {
        SQLiteDatabase db = this.getWritableDatabase();
        Log.d("history", "deleteNotifications: ");
        db.delete(TABLE_HISTORY,  HISTORY_DUMMY4 + " = ? AND "
                + HISTORY_DUMMY5 + " = ? AND " + HISTORY_DUMMY6 + " = ?" ,new String[]{
                uuid, major, minor});
        db.close();

    }

    /**
     * Removes all history rows with this incident code. A null code becomes the text "null"
     * through String.valueOf, so it never matches rows whose code is SQL NULL.
     */
    public void deleteNotifications(String incidentCode) {
        SQLiteDatabase db = this.getWritableDatabase();
        Log.d("history", "deleteNotifications: ");
        db.delete(TABLE_HISTORY, HISTORY_INCIDENT_CODE + " = ?",
                new String[]{String.valueOf(incidentCode)});
        db.close();
    }

    // Returns true and deletes the matching notifications if the incident code is already stored
    public boolean checkNotification_IncidentID(String incidentID) {
        List<NotificationHistory> dataList = new ArrayList<>();
        // When the incident code is found, it returns true and also deletes every row carrying
        // that code. A second call with the same code therefore returns false. For example, two
        // rows with code "X" give true on the first call and remove both rows, then false on the
        // next call.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cur = db.rawQuery("SELECT  * FROM " + TABLE_HISTORY + " WHERE "
                + HISTORY_INCIDENT_CODE + " = ? ", new String[]{incidentID});
        // moveToFirst succeeds only when at least one row matched, which is what decides between
        // true and false.
        if (cur.moveToFirst()) {
            Log.d("history", "checkNotification_IncidentID: " + cur.getCount());
            if (cur.getCount() > 0) {
                cur.close();
                db.close();
                // The cursor and database are closed first. deleteNotifications then gets and
                // closes its own handle.
                deleteNotifications(incidentID);
                return true;
            } else {
                if (cur != null) {
                    cur.close();
                }
                db.close();
                return false;
            }
        } else {
            if (cur != null)
                cur.close();
            db.close();
            return false;
        }
    }
}
