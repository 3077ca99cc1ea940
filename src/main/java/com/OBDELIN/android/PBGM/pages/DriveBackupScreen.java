/*
 * Backs up the local records to Google Drive and merges them with the records already stored
 * there. An upload click runs startBackup, which exports the records to files with CsvExporter and
 * creates a dated folder; uploadListener then uploads those files one by one and creates the
 * pbgmdata folder. syncListener downloads the remote data, importRecords adds the records missing
 * locally, and exportDataJson and uploadDataJson write all local records to data.json and upload
 * it. Callbacks arrive off the UI thread, so view changes are posted with runOnUiThread. busy
 * blocks back navigation until endBackup.
 */
package com.OBDELIN.android.PBGM.pages;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.CsvExporter;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.providers.InformationContract;
import com.OBDELIN.android.PBGM2.R;
import com.OBDELIN.android.drive.DriveResultHelper;
import com.OBDELIN.android.drive.DriveSyncHelper;
import com.OBDELIN.android.drive.GoogleDriveAccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveBackupScreen extends BasePage implements PbgmActivity.ResultListener {

    /**
     * none and login_fail hide the status text and the progress bar; onResume leaves the page when
     * the state is login_fail.
     */
    public enum UploadState {none, uploading, success, fail, login_fail}
    /**
     * Written only on the UI thread, by setState.
     */
    private UploadState state;

    ImageView mainView;
    ProgressBar progressBar;
    TextView statusText;
    TextView accountText;
    private String accountName;
    /**
     * Name of the current backup folder, set in startBackup.
     */
    private String backupName;
    /**
     * Files exported for the current backup. Their count is the progress bar maximum, with one
     * step per uploaded file.
     */
    private ArrayList<Uri> backupFiles;
    View uploadButton;
    View logoutButton;

    private GoogleDriveAccess driveClient;
    private DriveSyncHelper uploader;
    private DriveResultHelper dataSync;
    private ContentResolver contentResolver;
    /**
     * True from the start of the export until endBackup; canGoBack returns its negation.
     */
    private boolean busy=false;

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");

    /**
     * Called once the backup folder has been created. On success the per-file waits below run on
     * their own new thread rather than on the callback's.
     */
    private DriveSyncHelper.HelperListener uploadListener = new DriveSyncHelper.HelperListener() {

        @Override
        public void onComplete(boolean success) {
            if(success) {
                Thread postThread = new Thread() {

                    @Override
                    public void run() {

                        // Files upload strictly one at a time. Each upload callback sets done and
                        // notifies lock; this thread waits until done, which a callback may have
                        // set before the wait began, before starting the next file.
                        final Object lock = new Object();
                        // An array, because the callback can capture only final locals but must
                        // change the flag.
                        final boolean[] done = new boolean[1];
                        for (int i = 0; i < backupFiles.size(); i++) {
                            done[0] = false;

                            uploader.upload(backupFiles.get(i), new DriveSyncHelper.HelperListener() {

                                @Override
                                public void onComplete(boolean success) {

                                    synchronized (lock) {
                                        done[0] = true;
                                        lock.notify();
                                    }
                                }
                            });
                            try {
                                synchronized (lock) {
                                    while (!done[0])
                                        lock.wait();
                                }
                            }
                            catch (InterruptedException e) {
                                // An interrupt gives up the wait for this file, and the loop moves
                                // on to the next one.
                                e.printStackTrace();
                            }

                            final int uploaded = i+1;
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Capped at 99 so that 100 appears only after data.json is
                                    // uploaded: 3 of 3 files gives 100, which is shown as 99.
                                    int percent = (int)((float)uploaded/backupFiles.size()*100f);
                                    if (percent == 100)
                                        percent = 99;
                                    String text = String.format(activity.getString(R.string.str_update_progress), percent);
                                    statusText.setText(text);
                                    progressBar.setProgress(uploaded);
                                }
                            });
                        }

                        // Sync files on server.
                        dataSync.createFolder("pbgmdata", syncListener);
                    }
                };
                postThread.start();
            }
            else {
                endBackup(UploadState.fail);
            }
        }
    };

    /**
     * Called once the pbgmdata folder exists. On success the merge runs on its own thread in a
     * fixed order: download, import, export, upload. The uploaded data.json therefore includes the
     * remote records that the import added locally.
     */
    private DriveResultHelper.ResultListener syncListener = new DriveResultHelper.ResultListener() {

        @Override
        public void onResult(boolean success, final com.google.api.services.drive.model.File file, final com.google.api.client.http.HttpResponse content) {
            if(success) {

                Thread syncThread = new Thread() {

                    @Override
                    public void run() {

                        dataSync.downloadData(new DriveResultHelper.ResultListener() {

                            @Override
                            public void onResult(boolean success, com.google.api.services.drive.model.File file, com.google.api.client.http.HttpResponse content) {

                                // A failed download must not be overwritten by the local records.
                                if(!success) {
                                    endBackup(UploadState.fail);
                                    return;
                                }
                                // No content counts as no remote data, and the local records are
                                // exported and uploaded as they are.
                                if(content != null) {

                                    // Save appended records.
                                    importRecords(content);
                                }

                                // Must run before uploadDataJson, which reads the jsonUri and
                                // hasData set here.
                                exportDataJson();

                                uploadDataJson();

                            }
                        });
                    }
                };
                syncThread.start();
            }
            else {
                endBackup(UploadState.fail);
            }
        }
    };

    /**
     * Posts to the UI thread, so the upload and sync threads may call it; the state field changes
     * only when the posted runnable runs. Both buttons are disabled only while uploading.
     */
    private void setState(final UploadState newState) {

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                state = newState;

                if(newState.equals(UploadState.uploading)) {
                    logoutButton.setEnabled(false);
                    uploadButton.setEnabled(false);
                }
                else {
                    logoutButton.setEnabled(true);
                    uploadButton.setEnabled(true);
                }

                switch(newState) {
                    case none:
                        statusText.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        break;
                    case uploading:
                        String text = String.format(activity.getString(R.string.str_update_progress), 0);
                        statusText.setText(text);
                        statusText.setTextColor(Color.BLUE);
                        progressBar.setProgress(0);
                        statusText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    case success:
                        statusText.setText(R.string.str_update_finish);
                        statusText.setTextColor(Color.BLUE);
                        statusText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        break;
                    case fail:
                        statusText.setText(R.string.str_update_fail);
                        statusText.setTextColor(Color.RED);
                        statusText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        break;
                    case login_fail:
                        statusText.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        break;
                }
            }
        });

    }

    /**
     * Ends a backup in the given state: results are no longer taken and back navigation is free.
     */
    private void endBackup(UploadState end) {
        // setState only posts the view change, while busy is cleared at once.
        setState(end);
        activity.setResultListener(null);
        busy = false;
    }

    /**
     * Joins lines without line breaks, which JSON parsing tolerates. On an IOException, the text
     * read so far is returned.
     */
    private static String readStream(InputStream in) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    // Insert downloaded records that are not stored locally yet.
    private void importRecords(com.google.api.client.http.HttpResponse content) {
        try {
            String jsonString = readStream(content.getContent());
            try {
                JSONObject json = new JSONObject(jsonString);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String ts = keys.next();
                    JSONObject recordJson = (JSONObject) json.get(ts);
                    String measure = recordJson.getString("value");
                    String type = recordJson.getString("type");
                    ContentValues values = new ContentValues();
                    // Integer.decode also reads the hex text ("0x7701") of older backups.
                    values.put("type", Integer.decode(type));
                    values.put("time", ts);
                    values.put("blood_sugar", measure);
                    Cursor cursor = contentResolver.query(InformationContract.CONTENT_URI, null, "time = ?", new String[]{ts}, null);
                    boolean exists = false;
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            exists = true;
                        }
                        cursor.close();
                    }
                    if (!exists) {
                        contentResolver.insert(InformationContract.CONTENT_URI, values);
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by exportDataJson and read by uploadDataJson; null means no data.json was written on
     * this run.
     */
    private Uri jsonUri=null;
    private boolean hasData;

    /**
     * Restores the saved account. When there is none, or connect fails, the page is made the
     * activity's returning page and result listener before the account chooser starts, so the
     * chosen account comes back to onResultWithIntent.
     */
    public DriveBackupScreen(PbgmActivity activity, android.support.v4.view.ViewPager pager, int position, int returnPosition) {
        super(activity, pager, position, returnPosition);

        accountName = activity.getPrefs().getString("pref_google_drive_account", "");

        driveClient = new GoogleDriveAccess(activity);
        uploader = new DriveSyncHelper(driveClient);
        dataSync = new DriveResultHelper(driveClient);

        if(accountName != null && accountName.isEmpty() == false) {
            driveClient.setAccountName(accountName);
            if(driveClient.connect() == false) {
                activity.setReturningPage(this);
                activity.setResultListener(this);
                driveClient.chooseAccount();
            }
        }
        else {
            activity.setReturningPage(this);
            activity.setResultListener(this);
            driveClient.chooseAccount();
        }
        // setAccount needs accountText, which is looked up only in setupViews.
        setupViews();
    }

    private void setupViews() {

        View backButton = getRootView().findViewById(R.id.btnBack);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }

        mainView = (ImageView) getRootView().findViewById(R.id.mainView);

        uploadButton = getRootView().findViewById(R.id.btnUpload);
        if (uploadButton != null) {
            uploadButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // startBackup returns at once and exports on its own thread, while the screen
                    // switches to uploading right away.
                    startBackup();
                    uploadButton.setEnabled(false);
                    setState(UploadState.uploading);
                }
            });
        }

        logoutButton = getRootView().findViewById(R.id.btnLogout);
        if (logoutButton != null) {
            logoutButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    accountName = null;
                    // commit writes synchronously, so the stored account is removed before the
                    // page closes.
                    activity.getPrefs().edit().remove("pref_google_drive_account").commit();
                    accountText.setText("");
                    goBack();
                }
            });
        }

        accountText = (TextView) getRootView().findViewById(R.id.textAccount);
        if (accountName != null && accountName.isEmpty() == false) {
            setAccount(accountName);
        }

        statusText = (TextView) getRootView().findViewById(R.id.textStatus);
        progressBar = (ProgressBar) getRootView().findViewById(R.id.progressBar);
        setState(UploadState.none);

        contentResolver = activity.getContentResolver();
    }

    /**
     * Only the text before the first @ is shown; a name with no @ is shown whole.
     */
    public void setAccount(String name) {
        this.accountName = name;
        String[] split = accountName.split("@");
        String text = split[0];
        accountText.setText(text);
    }

    /**
     * Runs the export off the UI thread. It then registers this page for activity results and
     * creates the backup folder, whose completion reaches uploadListener.
     */
    private void startBackup() {
        Thread exportThread = new Thread() {

            @Override
            public void run() {

                busy=true;
                CsvExporter exporter = new CsvExporter(activity);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                SimpleDateFormat dateName = new SimpleDateFormat("yyyyMMdd_HHmm");
                Date date = new Date();
                // The current time as digits, year first, parsed as a long and passed to
                // exportRecords.
                String lastTs = dateFormat.format(date);
                // The current minute in yyyyMMdd_HHmm form followed by _BGHD, so backups started
                // in the same minute share a name.
                backupName = dateName.format(date) + "_BGHD";
                backupFiles = exporter.exportRecords(activity, Long.parseLong(lastTs), true);
                progressBar.setMax(backupFiles.size());
                activity.setResultListener(DriveBackupScreen.this);
                activity.setReturningPage(DriveBackupScreen.this);
                uploader.createFolder(backupName, uploadListener);
            }
        };

        exportThread.start();
    }

    /**
     * Writes every local record, newest time first, into one JSON object keyed by time, each entry
     * holding value and type. A later row with the same time replaces the earlier entry, so the
     * older one is kept. The output is PBGM_json/data.json under external storage, overwritten on
     * each run.
     */
    private void exportDataJson() {
        // Export whole data as a json file.
        Cursor cursor = contentResolver.query(InformationContract.CONTENT_URI, null, null, null, "CAST( time AS INTEGER) DESC");
        hasData = false;

        JSONObject json = new JSONObject();

        jsonUri=null;
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                hasData = true;
                cursor.moveToFirst();
                do {
                    int measureCol = cursor.getColumnIndex("blood_sugar");
                    int tsCol = cursor.getColumnIndex("time");
                    int typeCol = cursor.getColumnIndex("type");
                    // The measurement is read and written as an int.
                    int measure = cursor.getInt(measureCol);
                    String ts = cursor.getString(tsCol);
                    // Type is written as its number, the slot code importRecords stores back.
                    int type = cursor.getInt(typeCol);
                    JSONObject recordJson = new JSONObject();
                    try {
                        recordJson.put("value", measure);
                        recordJson.put("type", type);
                        json.put(ts, recordJson);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while(cursor.moveToNext());
            }
            cursor.close();
        }

        // With no rows, or when the file cannot be written, jsonUri stays null and nothing is
        // uploaded.
        if(hasData) {

            File root = Environment.getExternalStorageDirectory();
            File outputDir = new File(root.getAbsolutePath() + "/" + "PBGM_json");
            if(outputDir.exists() == false)
                outputDir.mkdirs();
            File outputFile = new File(outputDir, "data.json");

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(outputFile);
                fos.write(json.toString().getBytes());
                fos.flush();
                fos.close();
                // Set only after the write and close have succeeded.
                jsonUri = Uri.fromFile(outputFile);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

    }

    /**
     * exportDataJson must have run first. After the upload, the progress shows its full value:
     * with 4 files, index is 4 and percent is 100; with no files, 0/0 gives NaN, which the cast
     * turns into 0.
     */
    private void uploadDataJson() {
        if(jsonUri!=null) {

            dataSync.upload(jsonUri, new DriveResultHelper.ResultListener() {
                @Override
                public void onResult(boolean success, com.google.api.services.drive.model.File file, com.google.api.client.http.HttpResponse content) {

                    final int index = backupFiles.size();
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            int percent = (int)((float)index/backupFiles.size()*100f);
                            String text = String.format(activity.getString(R.string.str_update_progress), percent);
                            statusText.setText(text);
                            progressBar.setProgress(index);
                        }
                    });

                    // Any upload result ends the backup; only success also returns to the previous
                    // page.
                    endBackup(success ? UploadState.success : UploadState.fail);

                    if(success)
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                goBack();
                            }
                        });
                }
            });
        }
        else {
            // Nothing to upload: done when there are no records, failed when data.json was not
            // written.
            endBackup(hasData ? UploadState.fail : UploadState.success);
        }
    }

    @Override
    public void onResult(boolean success) {
        if(success) {
            startBackup();
        }
        else {
            endBackup(UploadState.login_fail);
        }
    }

    @Override
    public void onResultWithIntent(boolean success, Intent data) {
        if(success) {
            String name = driveClient.handleAuthResult(data);
            if(name != null) {
                activity.getPrefs().edit().putString("pref_google_drive_account", name).commit();
                setAccount(name);
            }
        }
        else {
            setState(UploadState.login_fail);
            activity.setResultListener(null);
        }
    }

    @Override
    public void onResume() {

        // Clears the returning page that was set for the account chooser or for the backup.
        activity.setReturningPage(null);
        redraw();

        if(state.equals(UploadState.login_fail)) {
            goBack();
        }
    }

    @Override
    public void onClose() {
        // Unregisters the page so results arriving after it closes do not reach it.
        activity.setResultListener(null);
        activity.setReturningPage(null);
    }

    @Override
    protected boolean canGoBack() {
        // Back navigation is refused while a backup is running.
        return !busy;
    }
}
