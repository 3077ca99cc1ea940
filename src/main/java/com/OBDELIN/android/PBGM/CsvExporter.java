/*
 * Exports stored readings to a CSV file on external storage and returns the file's Uri in a list
 * that callers can attach. exportRecords queries the content provider, writes a header and one
 * line per row, and adds the Uri only after the writer has closed without error.
 */
package com.OBDELIN.android.PBGM;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.OBDELIN.android.PBGM.providers.InformationContract;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Writes the provider's records to a CSV file under PBGM_CSV on external storage, for mail
 * attachments and Drive backups.
 */
public class CsvExporter {
    private Context context;

    public CsvExporter(Context context) {
        this.context = context;
    }

    /**
     * Exports the records up to the yyyyMMddHHmmss stamp, oldest first, as "time,blood_sugar,type"
     * rows into BGHD_<stamp>.csv. Returns the file:// Uri of the file, or an empty list when
     * includeRecords is false or the file cannot be written.
     */
    public ArrayList<Uri> exportRecords(Context context, long until, boolean includeRecords) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (!includeRecords)
            return uris;
        // The folder is created when it is missing; mkdirs does nothing when it already exists.
        File dir = new File(Environment.getExternalStorageDirectory(), "PBGM_CSV");
        dir.mkdirs();
        // A second export with the same stamp replaces the earlier file, because the writer below
        // is opened without append.
        File file = new File(dir, "BGHD_" + until + ".csv");
        // time is cast to integer so that the yyyyMMddHHmmss strings compare and sort as numbers;
        // the until stamp itself is included.
        Cursor c = context.getContentResolver().query(InformationContract.CONTENT_URI, null,
                "CAST( time AS INTEGER) <= ?", new String[] { Long.toString(until) },
                "CAST( time AS INTEGER) ASC");
        try {
            FileWriter writer = new FileWriter(file, false);
            writer.write("time,blood_sugar,type\n");
            // A null cursor still leaves a file holding only the header line, and that file's Uri
            // is returned.
            while (c != null && c.moveToNext()) {
                // For a row with blood_sugar 123 and type 2, the line is the time string followed
                // by ,123,2.
                writer.write(c.getString(c.getColumnIndex("time")) + ","
                        + c.getInt(c.getColumnIndex("blood_sugar")) + ","
                        + c.getInt(c.getColumnIndex("type")) + "\n");
            }
            writer.close();
            uris.add(Uri.fromFile(file));
        } catch (IOException e) {
            // After an IOException uris stays empty, so callers see a failed write the same way as
            // a skipped export.
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return uris;
    }
}
