/*
 * Stand-in for the device calendar provider (android.provider.CalendarContract, authority
 * "com.android.calendar"), which Robolectric does not have. It really stores calendars and events
 * in an in-memory SQLite database and answers the queries, inserts, updates and deletes that
 * CalendarClass makes on content://com.android.calendar/calendars[/id] and .../events[/id].
 * Selections and sort orders go to SQLite as given, as the real provider takes them; query
 * parameters (account, caller_is_syncadapter) are accepted and ignored.
 * It is not in the app's manifest (the authority belongs to the system): tests register it with
 * Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar").
 */
package calendarprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;

public class CalendarProviderStandIn extends ContentProvider {

    public static final String AUTHORITY = "com.android.calendar";

    private static final int CALENDARS = 1, CALENDAR_ID = 2, EVENTS = 3, EVENT_ID = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(AUTHORITY, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(AUTHORITY, "events", EVENTS);
        MATCHER.addURI(AUTHORITY, "events/#", EVENT_ID);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
                + " calendar_access_level INTEGER, ownerAccount TEXT, sync_events INTEGER, visible INTEGER,"
                + " calendar_timezone TEXT)");
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                + " description TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER NOT NULL DEFAULT 0,"
                + " eventTimezone TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == CALENDARS || match == CALENDAR_ID) return "Calendars";
        if (match == EVENTS || match == EVENT_ID) return "Events";
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /** For .../calendars/# and .../events/# the row id is added to the selection, as a parameter (see args). */
    private static String where(Uri uri, String selection) {
        if (!byId(uri)) return selection;
        return (selection == null || selection.isEmpty()) ? "_id=?" : "(" + selection + ") AND _id=?";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!byId(uri)) return selectionArgs;
        String[] args = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        args[args.length - 1] = String.valueOf(ContentUris.parseId(uri));
        return args;
    }

    private static boolean byId(Uri uri) {
        int match = MATCHER.match(uri);
        return match == CALENDAR_ID || match == EVENT_ID;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
