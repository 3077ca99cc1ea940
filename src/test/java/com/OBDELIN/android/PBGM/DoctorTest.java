/*
 * Exercises the doctor pages reached from settings row 3: openDoctor1 goes to page 15 and its
 * first doctor button leads to page 18, where saveDoctor types five fields. Leaving with Back
 * keeps the entry, so the list page shows the name and a reopened page reads the fields back.
 * Other tests check the call and mail intents, the CSV of stored readings attached to a mail, and
 * CsvExporter's time cutoff.
 */
package com.OBDELIN.android.PBGM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DoctorTest {
    private PbgmActivity app;

    @Before
    public void start() {
        app = App.start();
    }

    @After
    public void leave() {
        App.close();
    }

    private View openDoctor1() {
        App.click(app, R.id.settings);
        App.clickRow(app, R.id.lv_settings, 3);
        App.page(app, 15).findViewById(R.id.btnDr1).performClick();
        App.idle(Duration.ofMillis(500));
        return App.page(app, 18);
    }

    /**
     * ids and values are paired by index: hospital, doctor name, phone, mobile, email. Nothing is
     * kept here; the fields are kept only once Back is pressed later.
     */
    private View saveDoctor(String email) {
        View page = openDoctor1();
        String[] values = { "City Hospital", "Dr Chen", "0223456789", "0912000111", email };
        int[] ids = { R.id.EdHospital, R.id.edDrName, R.id.edTelNumber, R.id.edMobileNumber, R.id.edEmail };
        for (int i = 0; i < ids.length; i++)
            ((EditText) page.findViewById(ids[i])).setText(values[i]);
        return page;
    }

    /**
     * Reads the exported file straight from the uri's path, which works only for a file uri.
     */
    private static String csv(Uri uri) throws Exception {
        return new String(Files.readAllBytes(new File(uri.getPath()).toPath()));
    }

    @Test
    public void aSavedDoctorShowsOnTheListAndCanBeCalled() {
        View page = saveDoctor("chen@example.com");
        page.findViewById(R.id.btnCallMob).performClick();
        // The call button dials the mobile number, not the phone number.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0912000111", call.getDataString());
        page.findViewById(R.id.btnSendMail).performClick();
        // The mail is wrapped in a chooser, so the real intent is its EXTRA_INTENT, and its data's
        // scheme-specific part is the address.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("chen@example.com", mail.getData().getSchemeSpecificPart());

        page.findViewById(R.id.btnBack).performClick();
        App.idle(Duration.ofMillis(500));
        assertEquals("Dr Chen", ((TextView) App.page(app, 15).findViewById(R.id.btnDr1Name)).getText().toString());
    }

    @Test
    public void aFieldHoldingTheSeparatorStillOpens() {
        View page = saveDoctor("chen@example.com");
        ((EditText) page.findViewById(R.id.EdHospital)).setText("North,@,South");
        page.findViewById(R.id.btnBack).performClick();
        App.idle(Duration.ofMillis(500));
        App.page(app, 15).findViewById(R.id.btnDr1).performClick();
        App.idle(Duration.ofMillis(500));
        assertEquals("North", ((TextView) App.page(app, 18).findViewById(R.id.EdHospital)).getText().toString());
    }

    @Test
    public void sendGlucoseInfoAttachesTheReadingsAsCsv() throws Exception {
        // The pref holds first name, last name and a number joined by ",@,"; the subject below
        // uses the first two.
        app.getPrefs().edit().putString("personal_info_textview_pref", "Ann,@,Lee,@,41").commit();
        App.insert(app, "20261201081500", 110, 0xFF01);
        App.insert(app, "20261202123000", 150, 0x7702);
        View page = saveDoctor("chen@example.com");
        page.findViewById(R.id.btnSendGlucoseInfo).performClick();
        App.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("chen@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject is an eight-digit and four-digit stamp, then the fixed text and the two
        // names, ending with a space.
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_SUBJECT)
                .matches("\\d{8}_\\d{4}_Blood Glucose History of Ann Lee "));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        // Types come out in decimal: 0xFF01 is 65281 and 0x7702 is 30466.
        assertEquals("time,blood_sugar,type\n20261201081500,110,65281\n20261202123000,150,30466\n", csv(files.get(0)));
    }

    @Test
    public void csvHoldsTheRecordsUpToTheGivenTime() throws Exception {
        // Inserted out of order; the export sorts by time and keeps keys up to and including the
        // cutoff, so the later record is left out.
        App.insert(app, "20261203190000", 95, 0xFF04);
        App.insert(app, "20261201081500", 110, 0xFF01);
        App.insert(app, "20261204070000", 120, 0xFF01);
        List<Uri> files = new CsvExporter(app).exportRecords(app, 20261203190000L, true);
        assertEquals("time,blood_sugar,type\n20261201081500,110,65281\n20261203190000,95,65284\n", csv(files.get(0)));
        // With the last argument false, the same data gives no files.
        assertTrue(new CsvExporter(app).exportRecords(app, 20261203190000L, false).isEmpty());
    }

    @Test
    public void theEmailButtonAsksForADoctorsEmailFirst() {
        // No doctor email has been saved in this test, so the button shows a prompt instead.
        app.findViewById(R.id.btnEmailRecord).performClick();
        assertEquals(app.getString(R.string.need_setup_email),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
