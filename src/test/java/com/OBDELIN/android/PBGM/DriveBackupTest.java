/*
 * Runs Drive backup against a local DriveServer whose root URL goes into pref_drive_root_url, with
 * one Google account on the phone and three readings stored before each test. open() goes through
 * settings row 4 and page 21 to page 23, answering the account chooser when asked. backup() taps
 * upload and waits for the expected status. The server's files map and find() by title show what
 * was uploaded, and its failing name forces failures. The ViewPager's current item shows whether
 * the page closed.
 */
package com.OBDELIN.android.PBGM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.providers.InformationContract;
import com.OBDELIN.android.PBGM2.R;
import com.OBDELIN.android.drive.GoogleDriveAccess;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    private final DriveServer drive = new DriveServer();
    private PbgmActivity app;

    @Before
    public void phoneWithAnAccount() throws Exception {
        // The server is started first, since the pref needs its root URL.
        String root = drive.start();
        app = App.start();
        shadowOf(AccountManager.get(app)).addAccount(new Account("pat@example.com", "com.google"));
        app.getPrefs().edit().putString("pref_drive_root_url", root).commit();
        // Types are given in hex and read back as ints: 0xFF01 is 65281, 0x7702 is 30466 and
        // 0xFF04 is 65284.
        App.insert(app, "20261201081500", 110, 0xFF01);
        App.insert(app, "20261202123000", 150, 0x7702);
        App.insert(app, "20261203190000", 95, 0xFF04);
    }

    @After
    public void stop() {
        drive.stop();
        App.close();
    }

    /** Opens Drive backup; the first time, the chooser's answer arrives as request 257. */
    private View open(boolean choose) {
        App.click(app, R.id.settings);
        App.clickRow(app, R.id.lv_settings, 4);
        App.page(app, 21).findViewById(R.id.btnServer2).performClick();
        App.idle(Duration.ofMillis(500));
        if (choose) {
            // The chooser is the activity started for result; answering it with RESULT_OK and an
            // account name acts as the user picking that account.
            Intent chooser = shadowOf(app).getNextStartedActivityForResult().intent;
            shadowOf(app).receiveResult(chooser, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "pat@example.com"));
            App.idle(Duration.ofMillis(100));
        }
        return App.page(app, 23);
    }

    /** Taps upload and waits until the status shows the outcome. */
    private void backup(View page, int outcome) throws InterruptedException {
        final TextView status = (TextView) page.findViewById(R.id.textStatus);
        page.findViewById(R.id.btnUpload).performClick();
        // Only the named outcome ends the wait, so an unexpected status runs until the wait gives
        // up.
        App.waitFor(() -> status.getText().toString().equals(app.getString(outcome)), 30);
        // The extra idle lets any page change that follows the status happen before shown() is
        // read.
        App.idle(Duration.ofMillis(500));
    }

    private int shown() {
        return ((ViewPager) app.findViewById(R.id.slidepager)).getCurrentItem();
    }

    private JSONObject dataJson() throws Exception {
        return new JSONObject(new String(drive.find("data.json").content, StandardCharsets.UTF_8));
    }

    @Test
    public void backupExportsTheCsvAndUploadsDataJson() throws Exception {
        View page = open(true);
        // The page shows the account name only up to the @.
        assertEquals("pat", ((TextView) page.findViewById(R.id.textAccount)).getText().toString());
        backup(page, R.string.str_update_finish);

        DriveServer.File csv = null;
        // The CSV is found by its extension, and its parent folder's title is a time stamp
        // followed by _BGHD.
        for (DriveServer.File f : drive.files.values())
            if (f.title.endsWith(".csv"))
                csv = f;
        assertNotNull(csv);
        DriveServer.File folder = drive.files.get(csv.parents.get(0));
        assertTrue(folder.title, folder.title.matches("\\d{8}_\\d{4}_BGHD"));
        assertEquals("time,blood_sugar,type\n20261201081500,110,65281\n20261202123000,150,30466\n20261203190000,95,65284\n",
                new String(csv.content, StandardCharsets.UTF_8));
        DriveServer.File data = drive.find("data.json");
        // data.json's parent is the pbgmdata folder, and it holds one object per record keyed by
        // time.
        assertEquals(drive.find("pbgmdata").id, data.parents.get(0));
        JSONObject json = dataJson();
        // One entry per stored reading, with types as plain ints, so 0x7702 reads back as 30466.
        assertEquals(3, json.length());
        assertEquals(30466, json.getJSONObject("20261202123000").getInt("type"));
    }

    @Test
    public void aSecondBackupMergesTheRecordsOnDrive() throws Exception {
        backup(open(true), R.string.str_update_finish);
        JSONObject json = dataJson();
        json.put("20261130070000", new JSONObject().put("value", 101).put("type", 0xFF01));
        // This entry's type is the hex string "0x7708", which the merge turns into 30472, as
        // checked below.
        json.put("20261130210000", new JSONObject().put("value", 180).put("type", "0x7708"));
        // Replacing the file's content on the server makes the next backup read the edited JSON.
        drive.find("data.json").content = json.toString().getBytes(StandardCharsets.UTF_8);

        // open(false) because the account was already chosen on the first open.
        backup(open(false), R.string.str_update_finish);
        assertEquals(List.of("20261130070000 101 65281", "20261130210000 180 30472", "20261201081500 110 65281",
                "20261202123000 150 30466", "20261203190000 95 65284"), App.records(app));
        JSONObject uploaded = dataJson();
        assertEquals(5, uploaded.length());
        assertEquals(30472, uploaded.getJSONObject("20261130210000").getInt("type"));
    }

    @Test
    public void aFailureOnDriveShowsOnThePageAndLetsTheUserLeave() throws Exception {
        View page = open(true);
        // Failing the pbgmdata folder and then data.json each fail the backup; the page stays on
        // 23 and no data.json is stored.
        drive.failing = "pbgmdata";
        backup(page, R.string.str_update_fail);
        drive.failing = "data.json";
        backup(page, R.string.str_update_fail);
        assertNull(drive.find("data.json"));
        assertEquals(23, shown());

        drive.failing = null;
        backup(page, R.string.str_update_finish);
        // A successful backup moves the pager to page 21; after a failure, Back is what returns
        // there.
        assertEquals(21, shown());
        drive.failing = "data.json";
        page = open(false);
        backup(page, R.string.str_update_fail);
        page.findViewById(R.id.btnBack).performClick();
        assertEquals(21, shown());
    }

    @Test
    public void aDataJsonThatCannotBeWrittenFailsAndNoRecordsAtAllFinish() throws Exception {
        View page = open(true);
        File folder = new File(Environment.getExternalStorageDirectory(), "PBGM_json");
        // An ordinary file is created at the PBGM_json path, so the JSON can't be written there
        // and the backup fails before data.json is uploaded.
        assertTrue(folder.createNewFile());
        backup(page, R.string.str_update_fail);
        assertNull(drive.find("data.json"));

        assertTrue(folder.delete());
        // With every record deleted, the backup finishes but uploads no data.json.
        app.getContentResolver().delete(InformationContract.CONTENT_URI, null, null);
        backup(page, R.string.str_update_finish);
        assertNull(drive.find("data.json"));
        page.findViewById(R.id.btnBack).performClick();
        assertEquals(21, shown());
    }

    @Test
    public void anUploadWithNoParentGoesIntoTheLastFolderMade() throws Exception {
        GoogleDriveAccess access = new GoogleDriveAccess(app);
        access.setAccountName("pat@example.com");
        access.connect();
        // The callbacks may add from another thread while waitFor reads, hence a
        // CopyOnWriteArrayList.
        List<Boolean> results = new CopyOnWriteArrayList<Boolean>();
        access.createDirectory("backups", (ok, file, response) -> results.add(ok));
        App.waitFor(() -> results.size() == 1, 10);
        File note = new File(app.getCacheDir(), "note.csv");
        Files.write(note.toPath(), "time\n".getBytes(StandardCharsets.UTF_8));
        // A null parent puts the upload into the folder created just before, as the last assert
        // shows.
        access.upload(Uri.fromFile(note), null, (ok, file, response) -> results.add(ok));
        App.waitFor(() -> results.size() == 2, 10);
        assertEquals(List.of(true, true), results);
        assertEquals(List.of(drive.find("backups").id), drive.find("note.csv").parents);
    }

    @Test
    public void logoutForgetsTheAccount() {
        View page = open(true);
        // Choosing an account stores it in prefs; logout clears it and returns to page 21.
        assertEquals("pat@example.com", app.getPrefs().getString("pref_google_drive_account", null));
        page.findViewById(R.id.btnLogout).performClick();
        App.idle(Duration.ofMillis(500));
        assertNull(app.getPrefs().getString("pref_google_drive_account", null));
        assertEquals(21, shown());
    }
}
