/*
 * Robolectric tests for the About tab. Each list row should open its document in a WebView, and
 * the update check should compare the documents published by DownloadServer with the stored ones.
 * Before each test the server starts, its index address is stored in pref_download_index_url and
 * the About tab is opened; after each test the server stops and the app is closed. Several tests
 * set the meter type through PbgmApp.docManager before a check, because what the check offers
 * depends on it. Background work is driven with App.waitFor and App.idle.
 */
package com.OBDELIN.android.PBGM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.OBDELIN.android.PBGM2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import stubs.DownloadServer;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets a fresh server.
     */
    private final DownloadServer server = new DownloadServer();
    private PbgmActivity app;

    @Before
    public void pointTheAppAtTheStandIn() throws Exception {
        // start returns the index address, which the app is then told to use.
        String index = server.start();
        app = App.start();
        // commit writes synchronously, so the app can read the address before the tab opens.
        app.getPrefs().edit().putString("pref_download_index_url", index).commit();
        App.click(app, R.id.about);
    }

    @After
    public void stop() {
        server.stop();
        App.close();
    }

    private String openRow(int row) {
        App.clickRow(app, R.id.lv_abouts, row);
        // Page 19 is the document page; its WebView is the first child of the context frame.
        WebView web = (WebView) ((FrameLayout) App.page(app, 19).findViewById(R.id.context)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        // Going back and waiting half a second of looper time returns to the list, so the next row
        // can be opened.
        App.page(app, 19).findViewById(R.id.btnBack).performClick();
        App.idle(Duration.ofMillis(500));
        return url;
    }

    @Test
    public void eachRowShowsItsDocument() {
        // Rows 0 to 4 map in order to these string resources; row 5 is the update check.
        int[] uris = { R.string.uri_meter_manual, R.string.uri_app_manual, R.string.uri_about_company,
                R.string.uri_agreement, R.string.uri_instruction };
        for (int row = 0; row < uris.length; row++)
            assertEquals(app.getString(uris[row]), openRow(row));
    }

    private View checkUpdate() throws InterruptedException {
        App.clickRow(app, R.id.lv_abouts, 5);
        final View page = App.page(app, 25);
        // The check is over once the connectivity status view is hidden; the wait gives up after
        // 20 seconds.
        App.waitFor(() -> page.findViewById(R.id.view_check_connectivity).getVisibility() == View.GONE, 20);
        return page;
    }

    @Test
    public void checkUpdateDownloadsTheNewerDocuments() throws Exception {
        // Published versions: meter manual 2, agreement 3 and the rest 1. No instruction document
        // is published, so its download row must stay hidden.
        server.document("meter_about", 2, "<html><body>Meter manual, edition 2</body></html>");
        server.document("company_about", 1, "<html><body>Company</body></html>");
        server.document("app_about", 1, "<html><body>App</body></html>");
        server.document("agreement", 3, "<html><body>Agreement 3</body></html>");
        // Meter type 0 selects the meter resource the server publishes, /meter/0.json.
        PbgmApp.docManager.setMeterType(0);
        final View page = checkUpdate();
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_dl_info).getVisibility());
        for (int id : new int[] { R.id.view_dl_meter_about, R.id.view_dl_app_about, R.id.view_dl_company_about, R.id.view_dl_agreement })
            assertEquals(View.VISIBLE, page.findViewById(id).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.view_dl_instruction).getVisibility());

        page.findViewById(R.id.view_dl_btn).performClick();
        final TextView status = (TextView) page.findViewById(R.id.view_check_connectivity);
        // The end of the download is seen only through the status text matching str_download_done.
        App.waitFor(() -> status.getText().toString().equals(app.getString(R.string.str_download_done)), 30);
        assertEquals(2, PbgmPrefs.getMeterAboutVersion(app));
        assertEquals(3, PbgmPrefs.getAgreementVersion(app));
        // Lets the page's delayed work finish before rows are opened again.
        App.idle(Duration.ofSeconds(3));

        String manual = openRow(0);
        assertTrue(manual, manual.startsWith("file://") && manual.endsWith("meter-about/index.html"));
        assertEquals("<html><body>Meter manual, edition 2</body></html>",
                new String(Files.readAllBytes(new File(Uri.parse(manual).getPath()).toPath())));

        // The new agreement has to be accepted again at the next start.
        assertFalse(PbgmPrefs.isSwLicensed(app));
        // A fresh main screen is built to check that it starts LicenseActivity for result.
        PbgmActivity next = Robolectric.buildActivity(PbgmActivity.class).setup().get();
        Intent licence = shadowOf(next).getNextStartedActivityForResult().intent;
        assertEquals(LicenseActivity.class.getName(), licence.getComponent().getClassName());
    }

    @Test
    public void withoutAKnownMeterThereIsNoUpdate() throws Exception {
        // Meter type 255 must lead to the no-update view instead of an offer.
        PbgmApp.docManager.setMeterType(255);
        assertEquals(View.VISIBLE, checkUpdate().findViewById(R.id.view_no_update).getVisibility());
    }

    @Test
    public void aBrokenIndexOrMeterResourceFailsTheUpdate() throws Exception {
        // garbled makes the server send unreadable content for the given path. The first round
        // breaks the index; the second breaks the resource for meter type 0.
        server.garbled = "/Public/pbgm_download_index.json";
        PbgmApp.docManager.setMeterType(255);
        assertEquals(View.VISIBLE, checkUpdate().findViewById(R.id.view_update_failed).getVisibility());
        // Lets the page settle between the two checks.
        App.idle(Duration.ofSeconds(3));
        server.garbled = "/meter/0.json";
        PbgmApp.docManager.setMeterType(0);
        assertEquals(View.VISIBLE, checkUpdate().findViewById(R.id.view_update_failed).getVisibility());
    }

    @Test
    public void documentsRemovedFromStorageAreOfferedAgain() throws Exception {
        // All four documents are published at version 1.
        for (String name : new String[] { "meter_about", "company_about", "app_about", "agreement" })
            server.document(name, 1, "<html><body>" + name + "</body></html>");
        PbgmApp.docManager.setMeterType(0);
        View page = checkUpdate();
        page.findViewById(R.id.view_dl_btn).performClick();
        final TextView status = (TextView) page.findViewById(R.id.view_check_connectivity);
        App.waitFor(() -> status.getText().toString().equals(app.getString(R.string.str_download_done)), 30);
        App.idle(Duration.ofSeconds(3));

        // Removing the downloaded folder leaves the stored versions in place, yet the next check
        // must still offer the documents, the agreement included.
        AppUtils.deleteRecursive(new File(Environment.getExternalStorageDirectory(), "PBGM_DOC"), true);
        page = checkUpdate();
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_dl_info).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.view_dl_agreement).getVisibility());
    }

    @Test
    public void aProfileListWithoutThePhonesProfileFallsBackToTheBuiltInOne() throws Exception {
        File table = new File(app.getCacheDir(), "table.json");
        // The table holds one profile, P1, and no matches; the import still reports success.
        Files.write(table.toPath(), "{\"profile_list\":[{\"name\":\"P1\"}],\"match_table\":[]}".getBytes(StandardCharsets.UTF_8));
        assertTrue(PbgmApp.dataStore.importExternalProfile(table));
        PbgmApp.dataStore.reloadProfiles();
        // After the reload the current profile is P0, and selecting an unknown name returns false
        // and changes nothing.
        assertEquals("P0", PbgmApp.dataStore.getCurrentProfile().name);
        assertFalse(PbgmApp.dataStore.selectProfile("Q7"));
        assertEquals("P0", PbgmApp.dataStore.getCurrentProfile().name);
    }

    @Test
    public void withTheServerDownTheUpdateFails() throws Exception {
        PbgmApp.docManager.setMeterType(0);
        // With the server stopped before the check, the check must end on the update-failed view.
        server.stop();
        assertEquals(View.VISIBLE, checkUpdate().findViewById(R.id.view_update_failed).getVisibility());
    }
}
