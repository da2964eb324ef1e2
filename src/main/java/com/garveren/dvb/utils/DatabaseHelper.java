package com.garveren.dvb.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garveren.modellibrary.model.Connection;
import com.garveren.modellibrary.model.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own database: the stored headend connections and their playback profiles.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "tvhclient";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_CONN = "connections";
    private static final String TABLE_PROFILE = "profiles";
    private static final String[] CONN_COLUMNS = {"_id", "name", "address", "port", "streaming_port",
            "username", "password", "wol_mac_address", "wol_port", "wol_broadcast", "selected",
            "playback_profile_id"};
    private static DatabaseHelper instance;

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CONN + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                + "address TEXT, port INTEGER, streaming_port INTEGER, username TEXT, password TEXT, "
                + "wol_mac_address TEXT, wol_port INTEGER, wol_broadcast INTEGER, selected INTEGER, "
                + "playback_profile_id INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_PROFILE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "enabled INTEGER, name TEXT, container TEXT, transcode INTEGER, resolution TEXT, "
                + "audio_codec TEXT, video_codec TEXT, subtitle_codec TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private ContentValues values(Connection c) {
        ContentValues v = new ContentValues();
        v.put("name", c.name);
        v.put("address", c.address);
        v.put("port", c.port);
        v.put("streaming_port", c.streaming_port);
        v.put("username", c.username);
        v.put("password", c.password);
        v.put("wol_mac_address", c.wol_mac_address);
        v.put("wol_port", c.wol_port);
        v.put("wol_broadcast", c.wol_broadcast ? 1 : 0);
        v.put("selected", c.selected ? 1 : 0);
        v.put("playback_profile_id", c.playback_profile_id);
        return v;
    }

    public long addConnection(Connection conn) {
        return getWritableDatabase().insert(TABLE_CONN, null, values(conn));
    }

    public boolean updateConnection(Connection conn) {
        return getWritableDatabase().update(TABLE_CONN, values(conn), "_id = ?",
                new String[]{String.valueOf(conn.id)}) > 0;
    }

    public boolean removeConnection(long id) {
        return getWritableDatabase().delete(TABLE_CONN, "_id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    public List<Connection> getConnections() {
        return queryConnections(null, null);
    }

    public Connection getSelectedConnection() {
        List<Connection> list = queryConnections("selected = ?", new String[]{"1"});
        return list.isEmpty() ? null : list.get(0);
    }

    private List<Connection> queryConnections(String where, String[] args) {
        List<Connection> list = new ArrayList<Connection>();
        Cursor c = getReadableDatabase().query(TABLE_CONN, CONN_COLUMNS, where, args, null, null, "_id");
        while (c.moveToNext()) {
            Connection conn = new Connection();
            conn.id = c.getLong(0);
            conn.name = c.getString(1);
            conn.address = c.getString(2);
            conn.port = c.getInt(3);
            conn.streaming_port = c.getInt(4);
            conn.username = c.getString(5);
            conn.password = c.getString(6);
            conn.wol_mac_address = c.getString(7);
            conn.wol_port = c.getInt(8);
            conn.wol_broadcast = c.getInt(9) > 0;
            conn.selected = c.getInt(10) > 0;
            conn.playback_profile_id = c.getLong(11);
            list.add(conn);
        }
        c.close();
        return list;
    }

    public Profile getProfile(long id) {
        Profile p = null;
        Cursor c = getReadableDatabase().query(TABLE_PROFILE, new String[]{"_id", "enabled", "name",
                        "container", "transcode", "resolution", "audio_codec", "video_codec", "subtitle_codec"},
                "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (c.moveToFirst()) {
            p = new Profile();
            p.id = c.getLong(0);
            p.enabled = c.getInt(1) > 0;
            p.name = c.getString(2);
            p.container = c.getString(3);
            p.transcode = c.getInt(4) > 0;
            p.resolution = c.getString(5);
            p.audio_codec = c.getString(6);
            p.video_codec = c.getString(7);
            p.subtitle_codec = c.getString(8);
        }
        c.close();
        return p;
    }
}
