/*
 * Maps one row of the contents table to a Content object. find reads a row by urid into a new
 * instance, save writes every field back as a whole row, and serializableHash turns the record
 * into JSON for a page. Errors from Android's SQLite calls are rethrown wrapped in
 * java.sql.SQLException, so callers handle one checked type.
 */
package com.tortarix.mobile.content.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored content: the record of a urid, its state and the file that holds it on the device.
 * Database errors reach callers as java.sql.SQLException.
 */
public class Content {
    public static final String TABLE = "contents";
    /**
     * urid is the primary key, which is what lets save replace an existing row instead of adding a
     * second one.
     */
    public static final String CREATE_SQL = "CREATE TABLE " + TABLE + " (urid TEXT PRIMARY KEY, state INTEGER,"
            + " file_name TEXT, original_file_name TEXT, mime_type TEXT, size INTEGER, created_at INTEGER)";

    public static final int STATE_DOWNLOADING = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_FAILED = 2;
    /**
     * Indexed by the state value, so the order here must match STATE_DOWNLOADING (0), STATE_READY
     * (1) and STATE_FAILED (2).
     */
    static final String[] STATE_NAMES = {"downloading", "ready", "failed"};

    String urid;
    int state;
    String fileName;
    String originalFileName;
    String mimeType;
    long size;
    long createdAt;

    public Content(String urid, int state, String fileName, String originalFileName, String mimeType, long size) {
        this.urid = urid;
        this.state = state;
        this.fileName = fileName;
        this.originalFileName = originalFileName;
        this.mimeType = mimeType;
        this.size = size;
        this.createdAt = System.currentTimeMillis();
    }

    /**
     * The record of urid, or null when there is none.
     */
    public static Content find(SQLiteDatabase db, String urid) throws SQLException {
        try {
            // A null column list selects every column; urid is bound as an argument rather than
            // spliced into the SQL.
            Cursor c = db.query(TABLE, null, "urid = ?", new String[]{urid}, null, null, null);
            try {
                // An empty result means no record, reported as null rather than as an error.
                if (!c.moveToFirst()) {
                    return null;
                }
                Content content = new Content(urid, c.getInt(c.getColumnIndexOrThrow("state")),
                        c.getString(c.getColumnIndexOrThrow("file_name")),
                        c.getString(c.getColumnIndexOrThrow("original_file_name")),
                        c.getString(c.getColumnIndexOrThrow("mime_type")),
                        c.getLong(c.getColumnIndexOrThrow("size")));
                // The constructor stamped the current time, so this overwrite keeps the time the
                // record was first created.
                content.createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"));
                return content;
            } finally {
                // Closing in finally also covers getColumnIndexOrThrow failing when a column is
                // missing.
                c.close();
            }
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    /**
     * Inserts the record, or replaces the one with the same urid.
     */
    public void save(SQLiteDatabase db) throws SQLException {
        ContentValues values = new ContentValues();
        values.put("urid", urid);
        values.put("state", state);
        values.put("file_name", fileName);
        values.put("original_file_name", originalFileName);
        values.put("mime_type", mimeType);
        values.put("size", size);
        values.put("created_at", createdAt);
        try {
            // On a duplicate urid the old row is deleted and this one inserted, so every column
            // takes this object's values.
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (android.database.SQLException e) {
            throw new SQLException(e);
        }
    }

    public int getState() {
        return state;
    }

    public String getStateName() {
        // Only states 0 to 2 have a name; any other value makes this index lookup throw.
        return STATE_NAMES[state];
    }

    public boolean isDownloading() {
        return state == STATE_DOWNLOADING;
    }

    public boolean isReady() {
        return state == STATE_READY;
    }

    public String getFileName() {
        return fileName;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * What a page receives for this record.
     */
    public JSONObject serializableHash() {
        JSONObject hash = new JSONObject();
        try {
            hash.put("urid", urid);
            hash.put("state", getStateName());
            // Pages get the original file name, not the name the file is stored under on the
            // device.
            hash.put("fileName", originalFileName);
            hash.put("mimeType", mimeType);
            hash.put("size", size);
            hash.put("createdAt", createdAt);
        } catch (JSONException e) {
            // On failure the hash keeps only the keys put before the error.
            e.printStackTrace();
        }
        return hash;
    }
}
