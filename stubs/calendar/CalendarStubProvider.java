// Stand-in for the device's calendar provider (a host the app runs on, not part of it). It keeps
// calendars and events in an in-memory SQLite database: inserting into Calendars.CONTENT_URI
// adds a calendar, inserting into Events.CONTENT_URI takes an event, and both can be queried.
// Runs and tests register it under CalendarContract.AUTHORITY (see README.md).
package calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

public class CalendarStubProvider extends ContentProvider {
    private static final UriMatcher TABLES = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Only bare table URIs match; an id-appended URI such as events/5, which the device
        // calendar provider accepts for update and delete, throws IllegalArgumentException here.
        TABLES.addURI(CalendarContract.AUTHORITY, "calendars", 0);
        TABLES.addURI(CalendarContract.AUTHORITY, "events", 1);
    }
    private static final String[] NAMES = {"calendars", "events"};
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null name makes the database in-memory, so calendars and events vanish with the
        // process, unlike the device provider, which keeps them.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY, "
                        + Calendars.CALENDAR_DISPLAY_NAME + " TEXT)");
                db.execSQL("CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY, "
                        + Events.CALENDAR_ID + " INTEGER, " + Events.TITLE + " TEXT, "
                        + Events.DESCRIPTION + " TEXT, " + Events.DTSTART + " INTEGER, "
                        + Events.DTEND + " INTEGER, " + Events.EVENT_TIMEZONE + " TEXT, "
                        + Events.ALL_DAY + " INTEGER, " + Events.AVAILABILITY + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        }.getWritableDatabase();
        return true;
    }

    private String table(Uri uri) {
        int match = TABLES.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return NAMES[match];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
