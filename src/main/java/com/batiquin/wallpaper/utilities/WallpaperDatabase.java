/*
 * Keeps two SQLite tables with identical columns in wallpapers.db, both created together the first
 * time the file is opened. Replacing a table's contents takes deleteAll followed by one
 * insertWallpaper per wallpaper. Reading it back yields Wallpaper objects in insertion order, and
 * getRandomWallpapers is the same read as getRecentWallpapers.
 */
package com.batiquin.wallpaper.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import app.wallpaper.models.Wallpaper;

/**
 * Offline cache of the first page of each grid, one table per grid: "tbl_recent" and
 * "tbl_random".
 */
public class WallpaperDatabase extends SQLiteOpenHelper {

    /**
     * The column order matters: getRecentWallpapers reads cursor indices 0 to 9 in exactly this
     * order.
     */
    private static final String COLUMNS = "image_id TEXT, image_upload TEXT, image_url TEXT, type TEXT, "
            + "view_count INTEGER, download_count INTEGER, featured TEXT, tags TEXT, category_id TEXT, category_name TEXT";

    public WallpaperDatabase(Context context) {
        super(context, "wallpapers.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet.
        db.execSQL("CREATE TABLE tbl_recent (" + COLUMNS + ")");
        db.execSQL("CREATE TABLE tbl_random (" + COLUMNS + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void deleteAll(String table) {
        // A null where clause deletes every row of the table.
        getWritableDatabase().delete(table, null, null);
    }

    public void insertWallpaper(Wallpaper wallpaper, String table) {
        ContentValues values = new ContentValues();
        values.put("image_id", wallpaper.image_id);
        values.put("image_upload", wallpaper.image_upload);
        values.put("image_url", wallpaper.image_url);
        values.put("type", wallpaper.type);
        values.put("view_count", wallpaper.view_count);
        values.put("download_count", wallpaper.download_count);
        values.put("featured", wallpaper.featured);
        values.put("tags", wallpaper.tags);
        values.put("category_id", wallpaper.category_id);
        values.put("category_name", wallpaper.category_name);
        // There is no key or unique constraint, so inserting the same wallpaper twice stores two
        // rows.
        getWritableDatabase().insert(table, null, values);
    }

    /**
     * The rows of the table in the order they were stored.
     */
    public ArrayList<Wallpaper> getRecentWallpapers(String table) {
        ArrayList<Wallpaper> wallpapers = new ArrayList<>();
        // A null column list selects all columns in table order. Ordering by rowid, which grows
        // with each insert, returns rows inserted as 30, 29, 28 in that same order, 30, 29, 28.
        Cursor cursor = getReadableDatabase().query(table, null, null, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            wallpapers.add(new Wallpaper(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getInt(4), cursor.getInt(5), cursor.getString(6),
                    cursor.getString(7), cursor.getString(8), cursor.getString(9)));
        }
        cursor.close();
        return wallpapers;
    }

    public ArrayList<Wallpaper> getRandomWallpapers(String table) {
        return getRecentWallpapers(table);
    }
}
