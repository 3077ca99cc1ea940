/*
 * Runs the server login page against a local SyncServer whose URL is written into the app's prefs
 * after the activity starts. Tests register, log in, log out and upload by going through settings
 * row 4 to page 23 and filling in the latest AlertDialog. The server's users map, keyed by phone
 * number, and each user's records map show what reached it. refuseRecords and stop() make the
 * server fail. Upload results are read from the page's status text, which upload() waits on for
 * either outcome.
 */
package com.OBDELIN.android.PBGM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.OBDELIN.android.PBGM2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private final SyncServer server = new SyncServer();
    private PbgmActivity app;

    @Before
    public void pointTheAppAtTheStandIn() throws Exception {
        // The server starts first because its URL is the value the pref is set to; commit() writes
        // it before any test clicks.
        String url = server.start();
        app = App.start();
        app.getPrefs().edit().putString("pref_server_1_info", url).commit();
    }

    @After
    public void stop() {
        server.stop();
        App.close();
    }

    /**
     * Goes to settings, then row 4 of its list, then the Server 1 button on page 21; the
     * half-second idle lets page 23 come up before it is returned.
     */
    private View openServer1() {
        App.click(app, R.id.settings);
        App.clickRow(app, R.id.lv_settings, 4);
        App.page(app, 21).findViewById(R.id.btnServer1).performClick();
        App.idle(java.time.Duration.ofMillis(500));
        return App.page(app, 23);
    }

    /**
     * Writes texts into editText1 to editText3 of the newest dialog, in order; with no texts it
     * just returns that dialog, and more than three would run past ids.
     */
    private static AlertDialog fill(String... texts) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        int[] ids = { R.id.editText1, R.id.editText2, R.id.editText3 };
        for (int i = 0; i < texts.length; i++)
            ((EditText) dialog.findViewById(ids[i])).setText(texts[i]);
        return dialog;
    }

    private String account(View page) {
        return ((TextView) page.findViewById(R.id.textAccount)).getText().toString();
    }

    private void register(String tel, String password) {
        openServer1();
        // The first dialog's button1 is clicked unchanged, then the next dialog takes the phone
        // number, the password and its repeat before button2.
        fill().findViewById(R.id.button1).performClick();
        fill(tel, password, password).findViewById(R.id.button2).performClick();
        App.idle(java.time.Duration.ofMillis(100));
    }

    @Test
    public void registerThenLogOutAndLogInAgain() {
        register("0912345678", "secret");
        assertTrue(server.users.containsKey("0912345678"));
        assertEquals("0912345678", account(App.page(app, 23)));
        assertEquals(View.VISIBLE, App.page(app, 23).findViewById(R.id.btnUpload).getVisibility());

        App.page(app, 23).findViewById(R.id.btnLogout).performClick();
        View page = openServer1();
        // Logging in from the page that openServer1 returned updates that same view, and the
        // password is then kept in prefs.
        fill("0912345678", "secret").findViewById(R.id.button2).performClick();
        assertEquals("0912345678", account(page));
        assertEquals("secret", app.getPrefs().getString("pref_server_password", null));
    }

    @Test
    public void aWrongPasswordShowsTheLoginFailure() {
        register("0911111111", "right");
        App.page(app, 23).findViewById(R.id.btnLogout).performClick();
        openServer1();
        fill("0911111111", "wrong").findViewById(R.id.button2).performClick();
        App.idle(java.time.Duration.ofMillis(100));
        assertEquals(app.getString(R.string.str_error_3),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the failed login no password has been stored.
        assertEquals(null, app.getPrefs().getString("pref_server_password", null));
    }

    private void upload(View page) throws InterruptedException {
        page.findViewById(R.id.btnUpload).performClick();
        final TextView status = (TextView) page.findViewById(R.id.textStatus);
        // Either status ends the wait, so callers assert which one was reached.
        App.waitFor(() -> status.getText().toString().equals(app.getString(R.string.str_update_finish))
                || status.getText().toString().equals(app.getString(R.string.str_update_fail)), 20);
    }

    @Test
    public void uploadMergesThePhoneAndTheServer() throws Exception {
        register("0922222222", "pw");
        SyncServer.User user = server.users.get("0922222222");
        // The server already holds one record the phone lacks, while the phone holds two the
        // server lacks; on the server, value and type are strings keyed by time.
        user.records.put("20261201081500", new String[] { "110", "65281" });
        App.insert(app, "20261202123000", 150, 30466);
        App.insert(app, "20261203190000", 95, 65284);
        View page = App.page(app, 23);
        upload(page);
        assertEquals(app.getString(R.string.str_update_finish), ((TextView) page.findViewById(R.id.textStatus)).getText().toString());
        // After the upload both sides hold all three records, and the phone's list is ordered by
        // time key.
        assertEquals(List.of("20261201081500 110 65281", "20261202123000 150 30466", "20261203190000 95 65284"), App.records(app));
        assertEquals(3, user.records.size());
        assertEquals("150", user.records.get("20261202123000")[0]);
    }

    @Test
    public void aRecordTheServerRefusesFailsTheUpload() throws Exception {
        register("0944444444", "pw");
        App.insert(app, "20261202123000", 150, 30466);
        // Set after registering, so only the record upload is refused.
        server.refuseRecords = true;
        View page = App.page(app, 23);
        upload(page);
        assertEquals(app.getString(R.string.str_update_fail), ((TextView) page.findViewById(R.id.textStatus)).getText().toString());
        assertTrue(server.users.get("0944444444").records.isEmpty());
    }

    @Test
    public void withTheServerDownUploadFails() throws Exception {
        register("0933333333", "pw");
        App.insert(app, "20261202123000", 150, 30466);
        // Stopped after registering, so the upload finds no server and also raises the timeout
        // dialog checked below.
        server.stop();
        View page = App.page(app, 23);
        upload(page);
        App.idle(java.time.Duration.ofMillis(100));
        assertEquals(app.getString(R.string.str_update_fail), ((TextView) page.findViewById(R.id.textStatus)).getText().toString());
        assertEquals(app.getString(R.string.str_timeout),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
