/*
 * Stand-in for the device's media store, which Robolectric lacks: its own fake answers empty and
 * refuses file paths. Each row is a video file on external storage, found afresh on every call, with
 * an _id that stays the same while the file is there. Deleting a row deletes its file, as on a
 * device. Registered by the host runner and the tests, not by the app's manifest.
 */
package com.fenrevel.slowfastmotionvideo.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Path;

public class MediaStoreProvider extends ContentProvider {

    private static final String TABLE = "video";

    private SQLiteDatabase db;

    /**
     * Makes storage the device's external storage, public folders included, and registers the
     * provider for MediaStore's authority.
     */
    public static void install(Path storage) {
        storage.toFile().mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (" + MediaStore.Video.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MediaStore.Video.Media.DATA + " TEXT UNIQUE, " + MediaStore.Video.Media.DISPLAY_NAME + " TEXT, "
                + MediaStore.Video.Media.SIZE + " INTEGER, " + MediaStore.Video.Media.DATE_TAKEN + " INTEGER)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan();
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        scan();
        try (Cursor rows = db.query(TABLE, new String[]{MediaStore.Video.Media.DATA}, selection, selectionArgs, null, null, null)) {
            while (rows.moveToNext()) {
                new File(rows.getString(0)).delete();
            }
        }
        return db.delete(TABLE, selection, selectionArgs);
    }

    /**
     * Brings the rows in line with the video files now on storage.
     */
    private void scan() {
        try (Cursor rows = db.query(TABLE, new String[]{MediaStore.Video.Media.DATA}, null, null, null, null, null)) {
            while (rows.moveToNext()) {
                if (!new File(rows.getString(0)).isFile()) {
                    db.delete(TABLE, MediaStore.Video.Media.DATA + "=?", new String[]{rows.getString(0)});
                }
            }
        }
        addVideos(Environment.getExternalStorageDirectory());
    }

    private void addVideos(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            if (file.isDirectory()) {
                addVideos(file);
            } else if (type != null && type.startsWith("video/")) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
                values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
                values.put(MediaStore.Video.Media.SIZE, file.length());
                values.put(MediaStore.Video.Media.DATE_TAKEN, file.lastModified());
                if (db.update(TABLE, values, MediaStore.Video.Media.DATA + "=?", new String[]{file.getAbsolutePath()}) == 0) {
                    db.insert(TABLE, null, values);
                }
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the media store adds files when it scans storage");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media store takes sizes and dates from the files");
    }
}
