/*
 * Exposes the information table through a content provider: a URI ending in information addresses
 * every row, and information/<number> addresses one row by _id. Each operation gets the database
 * from the helper built in onCreate, maps the URI through the static matcher, and for a single row
 * folds the id into the caller's selection. Insert, update and delete then notify observers of the
 * table URI; insert also notifies the new row's URI. Unmatched URIs give a null cursor, a -1 count
 * or a -1 row segment.
 */
package com.OBDELIN.android.PBGM.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class PbgmProvider extends ContentProvider
{
    private final static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final static int ALL_INFORMATIONS = 1;
    private final static int INFORMATION_ID = 2;

    /**
     * Built in onCreate; every operation asks it for the database, which SQLiteOpenHelper opens on
     * first use.
     */
    private DatabaseHelper dbHelper;
    /**
     * Reassigned at the start of each operation, so it only holds the handle from the most recent
     * call.
     */
    private SQLiteDatabase database;

    /**
     * Appends an _id equality clause to the caller's selection. For example, null and 5 give "_id
     * = 5", and "type = 1" and 5 give "(type = 1) and _id = 5".
     */
    private String appendIdSelection(String selection, long id)
    {
        if (selection == null)
            selection = InformationContract._ID + " = " + String.valueOf(id);
        else
            selection = "(" + selection + ") and " + InformationContract._ID + " = " + String.valueOf(id);

        return selection;
    }

    protected void notifyInformationChanged()
    {
        // Observers of the table URI hear of every change, whichever row URI the caller used.
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(InformationContract.CONTENT_URI, null, false);
    }

    protected void notifyUriChanged(Uri uri)
    {
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(uri, null, false);
    }

    /**
     * Both patterns use the authority from InformationContract.CONTENT_URI; # matches only a
     * numeric last segment, so information/abc is unmatched.
     */
    static
    {
        uriMatcher.addURI("com.OBDELIN.android.PBGM2.smartpbgm", "information", ALL_INFORMATIONS);
        uriMatcher.addURI("com.OBDELIN.android.PBGM2.smartpbgm", "information/#", INFORMATION_ID);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int deleteCount = -1;

        database = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri))
        {
            case ALL_INFORMATIONS:
                deleteCount = database.delete("information", selection, selectionArgs);
                break;

            case INFORMATION_ID:
                // parseId reads the last path segment as a long, e.g. information/5 gives 5.
                long id = ContentUris.parseId(uri);
                selection = appendIdSelection(selection, id);
                deleteCount = database.delete("information", selection, selectionArgs);
                break;

            default:
                break;
        }

        // Runs even when the URI matched nothing and no row changed.
        notifyInformationChanged();

        return deleteCount;
    }

    @Override
    public String getType(Uri uri)
    {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        long rowId = -1;

        database = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri))
        {
            case ALL_INFORMATIONS:
                rowId = database.insert("information", null, values);
                break;

            // Only the whole-table URI accepts inserts; a row URI lands here and leaves rowId at
            // -1.
            default:
                break;
        }

        // Builds the returned row URI, e.g. information with row 7 gives information/7; an
        // unmatched URI or an insert returning -1 gives a -1 segment.
        uri = Uri.withAppendedPath(uri, String.valueOf(rowId));
        notifyUriChanged(uri);
        notifyInformationChanged();

        return uri;
    }

    @Override
    public boolean onCreate()
    {
        dbHelper = new DatabaseHelper(getContext());
        // Returning true reports successful startup; the database itself is not opened until the
        // first operation.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor cursor = null;

        // Queries also take the writable handle, so a first query can create the table through the
        // helper's onCreate.
        database = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri))
        {
            case ALL_INFORMATIONS:
                cursor = database.query("information", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case INFORMATION_ID:
                long id = ContentUris.parseId(uri);
                selection = appendIdSelection(selection, id);
                cursor = database.query("information", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            default:
                break;
        }

        // Null for an unmatched URI, so callers must check before reading.
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // Stays -1 for an unmatched URI; observers are notified either way, as for delete.
        int updateCount = -1;

        database = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri))
        {
            case ALL_INFORMATIONS:
                updateCount = database.update("information", values, selection, selectionArgs);
                break;

            case INFORMATION_ID:
                long id = ContentUris.parseId(uri);
                selection = appendIdSelection(selection, id);
                updateCount = database.update("information", values, selection, selectionArgs);
                break;

            default:
                break;
        }

        notifyInformationChanged();

        return updateCount;
    }
}
