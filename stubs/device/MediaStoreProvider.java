/*
 * Stands in for the platform's media provider: each call maps its uri through MATCHER to a match
 * code, which indexes TABLES and ID_COLUMNS, where and args narrow it to the uri's id, and member
 * queries read the joined views.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;

/**
 * A small stand-in for Android's media provider (authority "media"), used only under Robolectric
 * where the real one is absent. It serves only the URIs, columns and operations this app uses:
 * audio media, playlists and their members, genres and their members, and album art, kept in an
 * in-memory SQLite database. Songs enter it by insert, as the phone's media scanner would.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final int MEDIA = 1, MEDIA_ID = 2, PLAYLISTS = 3, PLAYLIST_MEMBERS = 4,
            GENRES = 5, GENRE_MEMBERS = 6, ALBUMART = 7, ALBUMART_ID = 8;
    // Indexed by the match codes above. The id column is filled from path segment 3 of the uri.
    private static final String[] TABLES = {null, "audio", "audio", "playlists", "playlist_members",
            "genres", "genre_members", "albumart", "albumart"};
    private static final String[] ID_COLUMNS = {null, null, "_id", null, "playlist_id",
            null, "genre_id", null, "album_id"};
    // Members are read with the song's own columns, as on the phone. Their _id is the song's id.
    private static final String PLAYLIST_MEMBERS_VIEW = "(SELECT audio.*, m.audio_id, m.play_order, m.playlist_id"
            + " FROM playlist_members m JOIN audio ON audio._id = m.audio_id)";
    private static final String GENRE_MEMBERS_VIEW = "(SELECT audio.*, m.audio_id, m.genre_id"
            + " FROM genre_members m JOIN audio ON audio._id = m.audio_id)";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("media", "external/audio/media", MEDIA);
        MATCHER.addURI("media", "external/audio/media/#", MEDIA_ID);
        MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI("media", "external/audio/genres", GENRES);
        MATCHER.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "external/audio/albumart", ALBUMART);
        MATCHER.addURI("media", "external/audio/albumart/#", ALBUMART_ID);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives in memory, so each new provider instance starts empty, unlike the
        // phone's provider, which keeps its database on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT, album TEXT,"
                + " album_id INTEGER, duration INTEGER, _data TEXT, date_added INTEGER, track INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE genre_members (genre_id INTEGER, audio_id INTEGER)");
        db.execSQL("CREATE TABLE albumart (album_id INTEGER PRIMARY KEY, _data TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        String table = match == PLAYLIST_MEMBERS ? PLAYLIST_MEMBERS_VIEW
                : match == GENRE_MEMBERS ? GENRE_MEMBERS_VIEW : TABLES[match];
        return db.query(table, projection, where(match, selection), args(match, uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // No change is notified here or in update and delete, so content observers never fire,
        // unlike the platform's provider.
        int match = match(uri);
        ContentValues row = new ContentValues(values);
        if (ID_COLUMNS[match] != null) {
            row.put(ID_COLUMNS[match], Long.parseLong(uri.getPathSegments().get(3)));
        }
        addColumns(TABLES[match], row);
        // The row id is _id, or album_id for album art.
        return ContentUris.withAppendedId(uri, db.replace(TABLES[match], null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        return db.update(TABLES[match], values, where(match, selection), args(match, uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        return db.delete(TABLES[match], where(match, selection), args(match, uri, selectionArgs));
    }

    /** Opens the file in the item's _data: the album's art for albumart/#. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[]{"_data"}, null, null, null);
        String path = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        // The mode argument is ignored and the file always opens read-only, whereas the platform's
        // provider honours write modes.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub, whereas the platform's media provider gives a MIME type for
        // its audio uris.
        return null;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /** The caller's selection, narrowed to the id in the uri where it has one. */
    private static String where(int match, String selection) {
        if (ID_COLUMNS[match] == null) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? ID_COLUMNS[match] + "=?"
                : ID_COLUMNS[match] + "=? AND (" + selection + ")";
    }

    private static String[] args(int match, Uri uri, String[] selectionArgs) {
        if (ID_COLUMNS[match] == null) {
            return selectionArgs;
        }
        String[] all = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
        all[0] = uri.getPathSegments().get(3);
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
        }
        return all;
    }

    /** Keeps any column the inserter gives, as the phone's tables have many more than these. */
    private void addColumns(String table, ContentValues values) {
        Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
        List<String> columns = Arrays.asList(c.getColumnNames());
        c.close();
        for (String key : values.keySet()) {
            if (!columns.contains(key)) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + key + "\"");
            }
        }
    }
}
