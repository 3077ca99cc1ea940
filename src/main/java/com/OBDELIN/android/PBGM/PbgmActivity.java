/*
 * Runs the main screen of a blood glucose meter app. A ViewPager holds four tab pages plus
 * sub-pages that are inflated when first needed. Meter events arrive through one of three play
 * modes: 0 is the headset-jack meter driven by ProtocolHandler, 1 is Bluetooth through BleManager,
 * and 2 is manual entry. Both transports report to this activity as listener callbacks, and the
 * callbacks move a single MeterState through changeCurrentState. updateIcon then renders that
 * state on the measurement page as an animation, a countdown, a reading or a text line. Readings
 * are inserted through the ContentResolver, and a reading marked deleted is removed again by
 * clearInsertedRecord. onResume registers the headset receiver and restarts the saved mode, and
 * onPause unregisters the receiver and stops the transport.
 */
package com.OBDELIN.android.PBGM;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.OBDELIN.android.PBGM.ProtocolHandler.MeterRecord;
import com.OBDELIN.android.PBGM.ProtocolHandler.ProtocolListener;
import com.OBDELIN.android.PBGM.ProtocolHandler.ProtocolListener.StripState;
import com.OBDELIN.android.PBGM.pages.BasePage;
import com.OBDELIN.android.PBGM.pages.ConfigListPage;
import com.OBDELIN.android.PBGM.pages.DeviceInfoPage;
import com.OBDELIN.android.PBGM.pages.DoctorListPage;
import com.OBDELIN.android.PBGM.pages.GlucoseHistoryScreen;
import com.OBDELIN.android.PBGM.pages.MealGraphPage;
import com.OBDELIN.android.PBGM.pages.PersonalInfoPage;
import com.OBDELIN.android.PBGM.pages.RecordEntryPage;
import com.OBDELIN.android.PBGM.pages.ServerSelectScreen;
import com.OBDELIN.android.PBGM.pages.UpdatePage;
import com.OBDELIN.android.PBGM.pages.WebPage;
import com.OBDELIN.android.PBGM.providers.InformationContract;
import com.OBDELIN.android.PBGM.ui.GlucoseAlertView;
import com.OBDELIN.android.PBGM.ui.MyViewPager;
import com.OBDELIN.android.PBGM2.R;
import com.OBDELIN.android.lib.ui.CheckableImageView;
import com.b.a.BleManager;
import com.b.a.DeviceListener;
import com.vellanor.meter.link.sdk.core.model.MeasurementRecord;
import com.vellanor.meter.link.sdk.core.model.StripStatus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is at once the click handler for its own buttons, the ProtocolListener of the audio
 * meter link and the DeviceListener of the Bluetooth manager. Because of this, both transports
 * feed the same state machine and the same record store.
 */
public class PbgmActivity extends Activity implements View.OnClickListener,
        ProtocolListener, DeviceListener {

    /**
     * Shared through the static field so that the tab listener, the headset receiver and the UI
     * runnables all read one current state. Within this class only changeCurrentState assigns it,
     * so every transition passes through its timeout, notify-revert and strip-listener logic.
     */
    public static MeterState sCurrentState = MeterState.NO_METER;
    /**
     * onCreate fills this with the activity's class name. The headset receiver answers a broadcast
     * whose action equals this name by setting RESULT_OK on it.
     */
    public static String sActivityName = "";
    /**
     * True from onResume until onPause. updateIcon and the 800 ms headset runnables test it, so no
     * icon work or meter request happens while the activity is in the background.
     */
    public static boolean sResumed = false;
    /**
     * Holds the activity itself, set in onCreate, and is used for string lookups and list adapters
     * across the inner classes.
     */
    public static Context sAppContext;

    public static final float[] sCurveParams = { -1.1f, 0.7f, 0.6f, 0f, 60f, -1.1f,
            0.6f, 0.8f, 0f, 50f, -1.1f, 1.2f, 0.8f, 1f, 40f, 0f, 0f, 0f, 1f, 0f };

    /**
     * The meal schedule, loaded from PbgmPrefs.getSchedule when first needed or by
     * loadGlucoseSettings. PbgmPrefs.getSlotCode uses it to turn a minute of the day into the slot
     * code stored with each reading.
     */
    int[] cachedTimeSlots;
    public ProtocolHandler meterController;

    /**
     * Indexed by tab page 0 to 3 and filled by initTabs. onPageSelected unchecks the entry at
     * currentPage and checks the new one, so exactly one tab stays checked.
     */
    private CheckableImageView[] tabs = new CheckableImageView[4];
    private CheckableImageView measurementTab, historyTab, settingsTab, aboutTab;
    /**
     * Each adapter is built the first time its list is shown. A null value means the list has no
     * adapter and no click handler yet.
     */
    private IconTextAdapter aboutAdapter, historyAdapter, settingsAdapter,
            playModeAdapter;
    /**
     * When set, the back key goes here first (see onKeyDown). Selecting any top tab clears it, so
     * a sub-page must register it again after it opens.
     */
    private BackHandler backHandler;
    private ModeListener modeListener;
    private MeasureListener measureListener;
    private SleepListener sleepListener;
    private StripListener stripListener;
    private ToggleListener toggleListener;
    private ResultListener resultListener;
    /**
     * While set, onPause leaves the meter link running and onResume only calls this page's
     * onResume instead of restarting the saved play mode.
     */
    private BasePage returningPage;
    private MyViewPager viewPager;
    private ImageView stateIcon, deleteButton;
    private ListView playModeList;
    private TextView playModeText, measurementText, miscText, measurementHigh,
            measurementLow, countdownText, unitText;
    private ProgressBar syncProgressBar;
    private TextView syncProgressText;
    private View progressLayout;
    private LinearLayout page, glucoseOutput;
    private LinearLayout notifyPage, mainPage;
    private ImageView notifyImage;

    /**
     * Copied from the "state" and "microphone" extras of the headset plug broadcast. A value of
     * 1/1 counts as a plugged meter, 1/0 as a wrong device, and state 0 as unplugged.
     */
    private int headsetState, headsetMicState;
    /**
     * A persisted counter, bumped and committed each time a plug-in starts a new link from
     * NO_METER or the blood-not-enough notice.
     */
    private int meterPluginTimes = 0;
    private int meterLinkedTimes = 0;
    /**
     * The sync step counter. Entering METER_SYNCING resets it to 0 and adds one, and each sync
     * callback adds one more, for example plugged, handshake, serial, info, code card and strip
     * wait give 1 to 6.
     */
    private int syncProgress = 0;

    private List<View> pageViews;
    private PageAdapter pageAdapter;
    /**
     * -1 means no mode chosen, and 0, 1 and 2 match the positions in the play mode list (audio,
     * Bluetooth, manual). The value is saved to preferences, but onCreate turns a saved value
     * above 1 back to -1, so manual mode is not restored at startup.
     */
    int playMode = -1;
    /**
     * The last selected top tab, 0 to 3. Sub-pages get it as the position to return to.
     */
    private int currentPage = 0;
    /**
     * Flipped by the delete button. While it is true the display shows 0, and clearInsertedRecord
     * deletes the row at insertedRecordUri and clears the flag.
     */
    private boolean glucoseDeleted = false;
    /**
     * The latest reading as handed to saveGlucoseRecord. The RECEIVE_GLUCOSE rendering compares it
     * to 600 and 20 and formats it.
     */
    private int glucoseValue = 0;
    private String glucoseUnit;
    public Handler uiHandler = new Handler();

    /**
     * The pending revert from a notify state to the state before it. changeCurrentState sets it to
     * null to cancel the revert.
     */
    private Runnable stateResetRunnable;
    private CountDownTimer countdownTimer;
    /**
     * The 15 second sync watchdog posted on uiHandler. startSyncTimeout replaces it and
     * cancelSyncTimeout removes it.
     */
    private Runnable syncTimeoutRunnable;

    private ContentResolver contentResolver;
    private SharedPreferences prefs;

    /**
     * Gathers serial number, firmware, slot and code card over the sync callbacks. It is created
     * on demand by each of them and reset to null on unplug and in onPause, so each link starts
     * empty.
     */
    private MeterInfo meterInfo;
    private GlucoseAlertView glucoseAlertView;
    private ImageView mainWindow;
    private Button emailRecordButton, emailButton;

    private int pageIndexBase;

    /**
     * Gives the 14-digit yyyyMMddHHmmss form written to the "time" column. saveTimedRecord builds
     * the same shape by hand.
     */
    private SimpleDateFormat compactDateFormat = new SimpleDateFormat(
            "yyyyMMddHHmmss");
    private SimpleDateFormat displayDateFormat = new SimpleDateFormat(
            "yyyy/MM/dd HH:mm:ss");
    private Process logProcess = null;
    /**
     * True while a LicenseActivity started by checkLicenseAndStart is pending. It keeps onPause
     * from stopping the meter, and onResume then reloads settings once and clears it. The launch
     * in onCreate does not set it.
     */
    private boolean licenseRequested = false;
    /**
     * When false, TabClickListener drops every tab tap before any state check.
     */
    private boolean touchEnabled = true;
    /**
     * The last strip verdict, from onStripState or the Bluetooth blood-not-enough status. It
     * chooses the STRIP_STATED icon and lets a tab tap raise the strip removal notice.
     */
    private StripState lastStripResult;
    /**
     * The row URI returned by the last insert. clearInsertedRecord deletes it only when
     * glucoseDeleted is set, and otherwise the row stays.
     */
    private Uri insertedRecordUri;
    /**
     * The number that onValue stores and the CC_VALID rendering formats into
     * R.string.format_cc_valid.
     */
    private int ccValue = 0;

    /**
     * onModeStart is called when a strip is inserted and onModeStop when it is removed, if a
     * listener is set.
     */
    public interface ModeListener {
        void onModeStart();

        void onModeStop();
    }

    /**
     * Receives single meter records from onRecordRead and batches from onRecordsDownloaded.
     * bIsLast marks the final batch.
     */
    public interface MeasureListener {
        void onMeasure(MeterRecord record, int index);

        void onMeasures(ArrayList<MeterRecord> records, boolean bIsLast);
    }

    /**
     * Gets the outcome of an activity started with request code 257 (with its Intent) or 258 (flag
     * only). onActivityResult clears the listener after one delivery.
     */
    public interface ResultListener {
        void onResult(boolean bOk);

        void onResultWithIntent(boolean bOk, Intent intent);
    }

    /**
     * onUnitResult forwards its success flag here.
     */
    public interface SleepListener {
        void onSleep(boolean bIsSleeping);
    }

    /**
     * onDeleteResult forwards its success flag here.
     */
    public interface ToggleListener {
        void onToggle(boolean bIsEnabled);
    }

    public interface BackHandler {
        void onBackPressed();
    }

    /**
     * changeCurrentState posts these on the UI thread, and only in play mode 0: onStripWait on
     * entering WAIT_STRIP, and onStripNoMeter when a working meter falls back to NO_METER.
     */
    public interface StripListener {
        void onStripWait();

        void onStripNoMeter();
    }

    /**
     * Filled field by field as the sync callbacks arrive. The fields stay null or 0 until their
     * callback runs.
     */
    public class MeterInfo {
        public String codeCard;
        public String serialNumber;
        public String firmwareVersion;
        public int meterSlot;
    }

    /**
     * Decides whether a tap on a top tab may change the page. Outside manual mode some meter
     * states block the tap, and some turn it into a removal notice. For example, during
     * RECEIVE_GLUCOSE a tap shows NOTIFY_REMOVING_STRIP for one second and then returns to the
     * reading, without switching tabs.
     */
    public class TabClickListener implements View.OnClickListener {

        private int pageIndex = 0;

        public TabClickListener(int index) {
            pageIndex = index;
        }

        @Override
        public void onClick(View v) {
            Log.i("PbgmActivity", "click click");
            if (!touchEnabled)
                return;
            // Manual mode skips all of these checks, since no meter state can be in progress
            // there.
            if (playMode != 2) {
                // During sync, date display or sync timeout the tap is dropped, so a running link
                // is not disturbed.
                if (sCurrentState.equals(MeterState.METER_SYNCING)
                        || sCurrentState.equals(MeterState.SHOW_CURRENT_DATE)
                        || sCurrentState
                                .equals(MeterState.METER_SYNC_TIMEOUT)) {
                    return;
                } else if (sCurrentState.equals(MeterState.OVER_TEMPERTURE)
                        || sCurrentState.equals(MeterState.LOW_BATTERY)) {
                    // A battery or temperature warning answers a tap with the meter removal
                    // notice, which reverts after one second.
                    requestRemoveMeterNotify();
                    return;
                } else if (isStripState()) {
                    // Inside a strip state the tap never switches tabs. It only prompts strip
                    // removal when a reading is shown or the last strip had too little blood.
                    if (sCurrentState.equals(MeterState.RECEIVE_GLUCOSE)
                            || lastStripResult == StripState.BOOLD_NOT_ENOUGH) {
                        requestRemoveStripNotify();
                    }
                    return;
                } else if (sCurrentState.equals(MeterState.NOTIFY_REMOVING_STRIP)
                        || sCurrentState.equals(MeterState.NOTIFY_REMOVING_METER)) {
                    return;
                }
                // Position 23 holds the cloud upload layout. While it is on screen and a
                // ResultListener waits, tabs stay locked so the pending result still reaches that
                // page.
                if (viewPager.getCurrentItem() == 23
                        && resultListener != null) {
                    return;
                }
            }
            // Position 0 is the measurement tab. Returning there shows the play mode list again,
            // even when a mode is already running.
            viewPager.setCurrentItem(pageIndex);
            if (pageIndex == 0) {
                // back to the first page
                showPlayModeSelect();
            }
        }
    }

    /**
     * Serves 30 pager positions. Positions 0 to 3 are the tab views built in initPages, and the
     * first four numbers in the layout table are placeholders that are not inflated. Positions 4
     * to 29 are inflated from the table when first instantiated and cached in inflatedViews.
     */
    public class PageAdapter extends PagerAdapter {
        private LayoutInflater inflater = getLayoutInflater();
        private final int[] pageLayoutIds = { 0, // vMeasurement
                1, // vHistory
                2, // vSettings
                3, // vAbout
                R.layout.activity_personal_info_editor, R.layout.activity_configpage,
                R.layout.activity_config_settings_unit,
                R.layout.activity_glucose_setting, R.layout.activity_glucose_picker,
                R.layout.activity_schedule_settings, R.layout.activity_schedule_picker,
                R.layout.activity_download_records, R.layout.activity_del_meter_records,
                R.layout.activity_erase_database, R.layout.activity_meter_info,
                R.layout.activity_doctor_list, R.layout.activity_unit_picker,
                R.layout.activity_diabetes_picker, R.layout.activity_doctor_info_editor,
                R.layout.html_layout, R.layout.activity_profile_picker,
                R.layout.activity_cloud_list, R.layout.activity_cloud_info_editor,
                R.layout.activity_cloud_upload, R.layout.activity_comp_download,
                R.layout.activity_check_update, R.layout.activity_meter_code_change,
                R.layout.activity_history, R.layout.activity_history_list,
                R.layout.activity_manual_input };

        /**
         * A null entry means the page is not inflated. destroyItem drops entries only for pages
         * that are no longer needed.
         */
        private View[] inflatedViews = new View[pageLayoutIds.length];

        /**
         * One extra position that destroyItem keeps alive, set through setPendingPage. It starts
         * at 0, which is a tab page and is kept anyway.
         */
        private int pendingPage;

        /**
         * The list passed in must hold at least four views, in the order measurement, history,
         * settings, about.
         */
        public PageAdapter(List<View> initViews) {
            for (int i = 0; i <= 3; i++)
                inflatedViews[i] = initViews.get(i);
        }

        @Override
        public int getCount() {
            return inflatedViews.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so identity is the
            // match.
            return view == object;
        }

        @Override
        public Object instantiateItem(View view, int position) {
            View pageView;
            if (inflatedViews[position] == null) {
                if (position == 0 || position == 1
                        || position == 2
                        || position == 3) {
                    throw new RuntimeException(
                            "This position of view couldn't be null: "
                                    + position);
                }
                pageView = inflater.inflate(pageLayoutIds[position], viewPager,
                        false);
                inflatedViews[position] = pageView;
            } else {
                pageView = inflatedViews[position];
            }
            ((ViewPager) view).addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(View view, int position, Object object) {
            ((ViewPager) view).removeView(inflatedViews[position]);
            if (position == 0 || position == 1
                    || position == 2
                    || position == 3) {
                return;
            }
            if (position == pendingPage) {
                return;
            }
            for (BasePage page : BasePage.getPageStack()) {
                if (page.getPosition() == position) {
                    return;
                }
            }
            inflatedViews[position] = null;
        }

        /**
         * Can return null for a sub-page that has not been inflated yet; inflatePage creates it
         * first.
         */
        public View getPageView(int position) {
            return inflatedViews[position];
        }

        /**
         * Lets a page obtain its view before the pager instantiates it. It keeps the same tab-page
         * rule as instantiateItem.
         */
        public void inflatePage(int position) {
            if (inflatedViews[position] == null) {
                if (position == 0 || position == 1
                        || position == 2
                        || position == 3) {
                    throw new RuntimeException(
                            "This position of view couldn't be null: "
                                    + position);
                }
                View pageView = inflater.inflate(pageLayoutIds[position], viewPager,
                        false);
                inflatedViews[position] = pageView;
            }
        }

        public void setPendingPage(int pageIndex) {
            pendingPage = pageIndex;
        }
    }

    /**
     * Reacts only to the four top tabs. It marks the selected tab, clears any sub-page stack and
     * back handler, and builds each tab's list the first time it appears.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        int base = pageIndexBase;
        int two = base * 2;
        int three = base * 3;

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Sub-page positions 4 and above are moved to by the pages themselves and must not
            // close the page stack.
            if (position > 3)
                return;
            BasePage.closeAll();
            backHandler = null; // disable all back handlers
            // The old tab is unchecked before currentPage is updated below, so the old index is
            // still the previous tab.
            tabs[currentPage].setChecked(false);
            tabs[position].setChecked(true);
            switch (position) {
            case 1:
                // Built once. Later visits reuse the adapter and click handler.
                if (historyAdapter == null) {
                    CharSequence[] j = new CharSequence[] {
                            sAppContext
                                    .getString(R.string.str_history_graph),
                            sAppContext.getString(R.string.str_history_data) };
                    ListView lv = (ListView) findViewById(R.id.lv_historys);
                    historyAdapter = new IconTextAdapter(sAppContext,
                            R.layout.settings_list, j, new int[] {
                                    R.drawable.history_graph,
                                    R.drawable.history_graph2 });
                    lv.setAdapter(historyAdapter);
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                int index, long id) {
                            switch (index) {
                            case 0:
                                // Opens the meal graph on position 27 (history layout).
                                // currentPage is still the history tab here, so back returns to
                                // it.
                                new MealGraphPage(PbgmActivity.this, viewPager,
                                        27, currentPage)
                                        .setBackLabel(R.string.menu_history)
                                        .setTitle(R.string.str_history_graph)
                                        .show();
                                break;
                            case 1:
                                // Position 28 holds the history list layout.
                                new GlucoseHistoryScreen(PbgmActivity.this,
                                        viewPager, 28, currentPage)
                                        .setBackLabel(R.string.menu_history)
                                        .show();
                                break;
                            }
                        }
                    });
                }
                break;
            case 2:
                if (settingsAdapter == null) {
                    CharSequence[] j = new CharSequence[] {
                            sAppContext.getString(R.string.str_personal),
                            sAppContext.getString(R.string.str_config),
                            sAppContext.getString(R.string.str_information),
                            sAppContext.getString(R.string.str_family_doctor),
                            sAppContext.getString(R.string.str_health_cloud) };
                    ListView lv = (ListView) findViewById(R.id.lv_settings);
                    settingsAdapter = new IconTextAdapter(sAppContext,
                            R.layout.settings_list, j, new int[] {
                                    R.drawable.ic_setting_personal,
                                    R.drawable.ic_setting_config,
                                    R.drawable.ic_setting_information,
                                    R.drawable.ic_setting_family_doctor,
                                    R.drawable.ic_setting_health_cloud });
                    lv.setAdapter(settingsAdapter);
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v,
                                int index, long id) {
                            switch (index) {
                            case 0:
                                // Each settings entry opens its page at a fixed pager position: 4
                                // personal editor, 5 config, 14 meter info, 15 doctor list, 21
                                // cloud list.
                                new PersonalInfoPage(PbgmActivity.this,
                                        viewPager, 4, currentPage)
                                        .setBackLabel(R.string.menu_settings)
                                        .setTitle(R.string.str_personal).show();
                                break;
                            case 1:
                                new ConfigListPage(PbgmActivity.this, viewPager,
                                        5, currentPage)
                                        .setBackLabel(R.string.menu_settings)
                                        .setTitle(R.string.str_config).show();
                                break;
                            case 2:
                                new DeviceInfoPage(PbgmActivity.this,
                                        viewPager, 14, currentPage)
                                        .setBackLabel(R.string.menu_settings)
                                        .setTitle(R.string.str_information).show();
                                break;
                            case 3:
                                new DoctorListPage(PbgmActivity.this,
                                        viewPager, 15, currentPage)
                                        .setBackLabel(R.string.menu_settings)
                                        .setTitle(R.string.str_family_doctor).show();
                                break;
                            case 4:
                                new ServerSelectScreen(PbgmActivity.this,
                                        viewPager, 21, currentPage)
                                        .setBackLabel(R.string.menu_settings)
                                        .setTitle(R.string.str_health_cloud)
                                        .show();
                                break;
                            }
                        }
                    });
                }
                break;
            case 3:
                if (aboutAdapter == null) {
                    CharSequence[] j = null;
                    int[] icons = null;
                    // The list depends on the build flags. glucomailBuild has five entries ending
                    // in update check, smartBgmBuild has four without it, and the other builds
                    // have six with instructions before update check. The click handler below
                    // relies on these orders.
                    if (PbgmApp.glucomailBuild) {
                        j = new CharSequence[] {
                                sAppContext
                                        .getString(R.string.str_meter_manual),
                                sAppContext
                                        .getString(R.string.str_app_manual),
                                sAppContext
                                        .getString(R.string.str_about_company),
                                sAppContext
                                        .getString(R.string.str_license_title),
                                sAppContext
                                        .getString(R.string.str_check_update) };
                        icons = new int[] { R.drawable.ic_meter_manual,
                                R.drawable.ic_app_manual,
                                R.drawable.ic_about_company,
                                R.drawable.ic_about_policy,
                                R.drawable.ic_app_compatibility };
                    } else if (PbgmApp.smartBgmBuild) {
                        j = new CharSequence[] {
                                sAppContext
                                        .getString(R.string.str_meter_manual),
                                sAppContext
                                        .getString(R.string.str_app_manual),
                                sAppContext
                                        .getString(R.string.str_about_company),
                                sAppContext
                                        .getString(R.string.str_license_title) };
                        icons = new int[] { R.drawable.ic_meter_manual,
                                R.drawable.ic_app_manual,
                                R.drawable.ic_about_company,
                                R.drawable.ic_about_policy };
                    } else {
                        j = new CharSequence[] {
                                sAppContext
                                        .getString(R.string.str_meter_manual),
                                sAppContext
                                        .getString(R.string.str_app_manual),
                                sAppContext
                                        .getString(R.string.str_about_company),
                                sAppContext
                                        .getString(R.string.str_license_title),
                                sAppContext
                                        .getString(R.string.str_instruction_title),
                                sAppContext
                                        .getString(R.string.str_check_update) };
                        icons = new int[] { R.drawable.ic_meter_manual,
                                R.drawable.ic_app_manual,
                                R.drawable.ic_about_company,
                                R.drawable.ic_about_policy,
                                R.drawable.ic_about_tutorial,
                                R.drawable.ic_app_compatibility };
                    }

                    ListView lv = (ListView) findViewById(R.id.lv_abouts);
                    aboutAdapter = new IconTextAdapter(sAppContext,
                            R.layout.settings_list, j, icons);
                    lv.setAdapter(aboutAdapter);
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v,
                                int index, long id) {
                            switch (index) {
                            case 0:
                                // Document entries all use the HTML page at position 19 and return
                                // to tab 3.
                                new WebPage(PbgmActivity.this, viewPager,
                                        19, 3,
                                        PbgmApp.docManager.getMeterManualUri());
                                break;
                            case 1:
                                new WebPage(PbgmActivity.this, viewPager,
                                        19, 3,
                                        PbgmApp.docManager.getAppManualUri());
                                break;
                            case 2:
                                new WebPage(PbgmActivity.this, viewPager,
                                        19, 3,
                                        PbgmApp.docManager.getCompanyAboutUri());
                                break;
                            case 3:
                                new WebPage(PbgmActivity.this, viewPager,
                                        19, 3,
                                        PbgmApp.docManager.getAgreementUri());
                                break;
                            case 4:
                                // Index 4 is the update check in the five-entry list and the
                                // instructions page in the six-entry one. smartBgmBuild has no
                                // index 4.
                                if (PbgmApp.glucomailBuild) {
                                    new UpdatePage(PbgmActivity.this, viewPager,
                                            25, 3);
                                } else {
                                    new WebPage(PbgmActivity.this, viewPager,
                                            19, 3,
                                            PbgmApp.docManager
                                                    .getInstructionUri());
                                }
                                break;
                            // Index 5 exists only in the six-entry list, where it is the update
                            // check at position 25.
                            case 5:
                                new UpdatePage(PbgmActivity.this, viewPager,
                                        25, 3);
                                break;
                            }
                        }
                    });
                }
                break;
            }
            if (currentPage != position) {
                currentPage = position;
            }
            // Leaving the measurement tab frees the decoded icon bitmaps. loadDrawables decodes
            // them again when tab 0 animates.
            if (position != 0) {
                drawableCache.clear();
                System.gc();
            }
        }
    }

    /**
     * Selects which measurement-page views are visible; showDisplayMode applies the choice.
     */
    enum DisplayMode {
        Animation,
        Countdown,
        ShowGlucose,
        ShowMisc,
        PlayMode
    }

    public enum MeterState {
        NO_METER, METER_SYNCING, SHOW_CURRENT_DATE, WAIT_STRIP, STRIP_INSERTED, STRIP_REMOVED, STRIP_BLOOD_IN, STRIP_STATED, RECEIVE_GLUCOSE, METER_WRONG, OVER_TEMPERTURE, LOW_BATTERY, NOTIFY_REMOVING_STRIP, NOTIFY_REMOVING_METER, METER_SYNC_TIMEOUT, CC_INSERTED, CC_VALID, CC_INVALID, CC_COPYING, NOTIFY_THE_BLOOD_NOT_ENOUGH
    }

    /**
     * Handles headset plug events for the audio meter, plus a foreground query sent under the
     * activity's class name. Plug events act only in play mode 0, and then a plug-in either starts
     * a new link or asks an existing one for its status.
     */
    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                headsetState = intent.getIntExtra("state", 0);
                headsetMicState = intent.getIntExtra("microphone", 0);
                // In Bluetooth and manual modes the plug event is ignored entirely, including
                // updateHeadsetState.
                if (playMode == 0) {
                    if (headsetState == 1 && headsetMicState == 1) {
                        Log.d("PbgmActivity", "Headset plug-in");
                        meterController.setEnabled(true);
                        // A fresh link is requested only from NO_METER or the blood-not-enough
                        // notice. In any other state the meter is assumed linked, so status is
                        // queried and the 15 s watchdog armed.
                        if (sCurrentState.equals(MeterState.NO_METER)
                                || sCurrentState
                                        .equals(MeterState.NOTIFY_THE_BLOOD_NOT_ENOUGH)) {
                            Log.d("PbgmActivity", "Headset plug-in reqCreateLink");
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("pref_meter_plugin_times",
                                    ++meterPluginTimes);
                            editor.commit();
                            // After an 800 ms delay the music stream is set to its maximum and the
                            // link request sent, but only if the activity is still resumed by
                            // then.
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                    am.setStreamVolume(AudioManager.STREAM_MUSIC,
                                            am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                                    if (sResumed)
                                        meterController.requestPlugin();
                                }
                            }, 800);
                        } else {
                            Log.d("PbgmActivity", "Headset plug-in reqNoise");
                            uiHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (sResumed) {
                                        meterController.requestStatus();
                                        startSyncTimeout();
                                    }
                                }
                            }, 800);
                        }
                    } else if (headsetState == 0) {
                        Log.d("PbgmActivity", "Headset plug-out");
                        // On unplug the meter info is dropped, the controller disabled, a reading
                        // marked deleted is removed, and rdTestBuild sends its log.
                        meterInfo = null;
                        meterController.setEnabled(false);
                        clearInsertedRecord();
                        sendEmailIfEnabled();
                    }
                    // Runs for every plug event in mode 0 and turns the new headset state into a
                    // page or meter state.
                    updateHeadsetState();
                }
            } else if (action.equals(sActivityName)) {
                Log.d("PbgmActivity", "i'm in the foreground");
                setResultCode(Activity.RESULT_OK);
            }
        }
    };

    /**
     * Keyed by array identity, since int[] uses Object equals and hashCode, so each icon field
     * below is its own entry. waitStripIcons and waitStripIconsAlt hold the same ids yet decode
     * separately. Cleared when leaving tab 0 and on OutOfMemoryError.
     */
    HashMap<int[], Drawable[]> drawableCache = new HashMap<int[], Drawable[]>();

    /**
     * Each array lists the frames of one state animation. loadDrawables decodes them and
     * animateIcons plays them one second per frame.
     */
    int[] overTempIcons = { R.drawable.over_temperture };
    int[] lowBatteryIcons = { R.drawable.low_battery };
    int[] meterSyncIcons = { R.drawable.meter_sync, R.drawable.meter_sync2,
            R.drawable.meter_sync3 };
    int[] meterWrongIcons = { R.drawable.meter_wrong_1, R.drawable.meter_wrong_2 };
    int[] warningMeterWrongIcons = { R.drawable.warning_meter_wrong_1,
            R.drawable.warning_meter_wrong_2 };
    int[] plugMeterIcons = { R.drawable.plug_meter_1, R.drawable.plug_meter_2 };
    int[] warningPlugMeterIcons = { R.drawable.warning_plug_meter_1,
            R.drawable.warning_plug_meter_2 };
    int[] meterNa2Icons = { R.drawable.meter_na_21, R.drawable.meter_na_22 };
    int[] meterNa3Icons = { R.drawable.meter_na_31, R.drawable.meter_na_32 };
    int[] waitStripIcons = { R.drawable.meter_info_wait_strip_1,
            R.drawable.meter_info_wait_strip_2 };
    int[] warningWaitStripIcons = { R.drawable.warning_meter_info_wait_strip_1,
            R.drawable.warning_meter_info_wait_strip_2 };
    int[] stripInsertedIcons = { R.drawable.strip_inserted_1, R.drawable.strip_inserted_2,
            R.drawable.strip_inserted_3 };
    int[] warningStripInsertedIcons = { R.drawable.warning_strip_inserted_1,
            R.drawable.warning_strip_inserted_2,
            R.drawable.warning_strip_inserted_3 };
    int[] waitStripIconsAlt = { R.drawable.meter_info_wait_strip_1,
            R.drawable.meter_info_wait_strip_2 };
    int[] warningWaitStripIconsAlt = { R.drawable.warning_meter_info_wait_strip_1,
            R.drawable.warning_meter_info_wait_strip_2 };
    int[] invalidStripIcons = { R.drawable.invalid_strip_1, R.drawable.invalid_strip_2 };
    int[] warningInvalidStripIcons = { R.drawable.warning_invalid_strip_1,
            R.drawable.warning_invalid_strip_2 };
    int[] invalidStripIconsAlt = { R.drawable.invalid_strip_1, R.drawable.invalid_strip_2 };
    int[] warningInvalidStripIconsAlt = { R.drawable.warning_invalid_strip_1,
            R.drawable.warning_invalid_strip_2 };
    int[] stripWithdrawIcons = { R.drawable.ic_strip_withdraw };
    int[] warningStripWithdrawIcons = { R.drawable.warning_ic_strip_withdraw };
    int[] meterWithdrawIcons = { R.drawable.ic_meter_withdraw };
    int[] lowBloodIcons = { R.drawable.lowblood };
    int[] blePlugMeterIcons = { R.drawable.ble_plug_meter_1, R.drawable.ble_plug_meter_2 };
    int[] bleStripInsertedIcons = { R.drawable.ble_strip_inserted_1,
            R.drawable.ble_strip_inserted_2,
            R.drawable.ble_strip_inserted_3 };
    int[] bleStripWithdrawIcons = { R.drawable.ble_strip_withdraw };
    int[] bleLowBloodIcons = { R.drawable.ble_lowblood };

    /**
     * Maps the last headset extras to a page or state. A meter with mic returns to page 0 when
     * nothing is linked, a plug without mic is METER_WRONG, and unplug depends on the mode. For
     * example, in mode 1 a failed Bluetooth start sets -1 and the mode list appears.
     */
    private void updateHeadsetState() {
        if (headsetState == 1 && headsetMicState == 1) {
            if (sCurrentState.equals(MeterState.NO_METER)) {
                viewPager.setCurrentItem(0, false);
            }
        } else if (headsetState == 1 && headsetMicState == 0) {
            changeCurrentState(MeterState.METER_WRONG);
        } else if (headsetState == 0) {
            // Manual mode gives up its selection on unplug, so the user picks a mode again.
            if (playMode == 2) {
                playMode = -1;
            } else if (playMode == 1) {
                if (!bluetoothHelper.start())
                    playMode = -1;
            }
            if (playMode == -1) {
                showPlayModeSelect();
            } else if (playMode == 0) {
                changeCurrentState(MeterState.NO_METER);
            }
        }
    }

    /**
     * The four states in which a strip is in the meter and a measurement is under way or shown.
     */
    private boolean isStripState() {
        return sCurrentState.equals(MeterState.STRIP_INSERTED)
                || sCurrentState.equals(MeterState.RECEIVE_GLUCOSE)
                || sCurrentState.equals(MeterState.STRIP_BLOOD_IN)
                || sCurrentState.equals(MeterState.STRIP_STATED);
    }

    private void requestRemoveStripNotify() {
        changeCurrentState(MeterState.NOTIFY_REMOVING_STRIP);
    }

    private void requestRemoveMeterNotify() {
        changeCurrentState(MeterState.NOTIFY_REMOVING_METER);
    }

    /**
     * Skips a repeated insert while already in STRIP_INSERTED, since both onConnected and the
     * strip status callback call this. It also toasts the name of the connected Bluetooth device.
     */
    private void onStripInsertedAction() {
        if (!sCurrentState.equals(MeterState.STRIP_INSERTED)) {
            onStripInserted();
            showToast(bluetoothDeviceName);
        }
    }

    /**
     * The single place where sCurrentState changes. It is synchronized because meter callbacks, UI
     * runnables and delayed reverts can all call it.
     */
    private synchronized void changeCurrentState(MeterState newState) {
        Runnable stripActionRunnable = null;
        Log.i("PbgmActivity", "changeCurrentState to " + newState);
        // A repeat of the current state is dropped, except NO_METER and RECEIVE_GLUCOSE. Those run
        // again so the display refreshes, for example when the delete button toggles a shown
        // reading.
        if (!newState.equals(MeterState.NO_METER)
                && !newState.equals(MeterState.RECEIVE_GLUCOSE)
                && sCurrentState.equals(newState))
            return;

        // if entering syncing state, set timeout
        if (newState.equals(MeterState.METER_SYNCING)) {
            // The watchdog stays armed only while syncing. Any other state cancels it, though
            // STRIP_BLOOD_IN arms it again in updateIcon.
            startSyncTimeout();
        } else {
            cancelSyncTimeout();
        }

        // notify states fall back to the previous state after a short delay
        if (newState.equals(MeterState.NOTIFY_REMOVING_STRIP)
                || newState.equals(MeterState.NOTIFY_REMOVING_METER)
                || newState.equals(MeterState.NOTIFY_THE_BLOOD_NOT_ENOUGH)) {
            // The old state is captured before the assignment below. One second later, or three
            // for blood not enough, the runnable restores it. Example: LOW_BATTERY, then a tab tap
            // gives NOTIFY_REMOVING_METER, and one second later the state is back to LOW_BATTERY.
            final MeterState previousState = sCurrentState;
            stateResetRunnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (PbgmActivity.this) {
                        // The revert runs only if no later state change has nulled the field in
                        // between. The lock keeps that check and the reset together.
                        if (stateResetRunnable != null) {
                            stateResetRunnable = null;
                            changeCurrentState(previousState);
                        }
                    }
                }
            };
            int delay = 1000;
            if (newState.equals(MeterState.NOTIFY_THE_BLOOD_NOT_ENOUGH)) {
                delay = 3000;
            }
            uiHandler.postDelayed(stateResetRunnable, delay);
        } else if (stateResetRunnable != null) {
            uiHandler.removeCallbacks(stateResetRunnable);
            stateResetRunnable = null;
        }

        if (stripListener != null && playMode == 0) {
            if (newState.equals(MeterState.WAIT_STRIP)) {
                stripActionRunnable = new Runnable() {
                    @Override
                    public void run() {
                        stripListener.onStripWait();
                    }
                };
            } else if (!sCurrentState.equals(MeterState.NO_METER)
                    && !sCurrentState.equals(MeterState.METER_SYNCING)
                    && !sCurrentState.equals(MeterState.METER_SYNC_TIMEOUT)
                    && !sCurrentState.equals(MeterState.METER_WRONG)
                    && newState.equals(MeterState.NO_METER)) {
                stripActionRunnable = new Runnable() {
                    @Override
                    public void run() {
                        stripListener.onStripNoMeter();
                    }
                };
            }
            if (stripActionRunnable != null)
                uiHandler.post(stripActionRunnable);
        }
        // Assigned after the checks above, which compare against the old state.
        sCurrentState = newState;
        Log.i("PbgmActivity", "changeCurrentState() sCurrentState = "
                + sCurrentState);

        updateIcon();
    }

    /**
     * Draws the current state on the UI thread. sResumed is checked again inside the runnable
     * because onPause can run between posting and running.
     */
    private void updateIcon() {
        if (!sResumed) {
            Log.i("PbgmActivity", "updateIcon fail, in BG now.");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!sResumed)
                    return;
                // The progress bar shows only while syncing. Resetting to 0 and adding one shows 1
                // at once.
                if (sCurrentState.equals(MeterState.METER_SYNCING)) {
                    syncProgress = 0;
                    incrementSyncProgress();
                    progressLayout.setVisibility(View.VISIBLE);
                } else {
                    progressLayout.setVisibility(View.GONE);
                }
                switch (sCurrentState) {
                case NO_METER:
                    // Bluetooth mode has its own plug picture. Otherwise an unknown meter type
                    // picks meterNa2 or meterNa3 by isBleMode, and a known type picks the plain or
                    // warning plug frames.
                    if (playMode == 1) {
                        animateIcons(loadDrawables(blePlugMeterIcons));
                    } else if (!PbgmApp.docManager.isMeterTypeValid()) {
                        if (PbgmApp.dataStore.isBleMode()) {
                            animateIcons(loadDrawables(meterNa2Icons));
                        } else {
                            animateIcons(loadDrawables(meterNa3Icons));
                        }
                    } else {
                        if (PbgmApp.dataStore.isBleMode())
                            animateIcons(loadDrawables(plugMeterIcons));
                        else
                            animateIcons(loadDrawables(warningPlugMeterIcons));
                    }
                    break;
                case METER_SYNCING:
                    animateIcons(loadDrawables(meterSyncIcons));
                    break;
                case SHOW_CURRENT_DATE:
                    showDisplayMode(DisplayMode.ShowMisc);
                    Date date = new Date();
                    String strDate = displayDateFormat.format(date.getTime());
                    miscText.setText(strDate);
                    break;
                case WAIT_STRIP:
                    if (PbgmApp.dataStore.isBleMode()) {
                        animateIcons(loadDrawables(waitStripIcons));
                    } else {
                        animateIcons(loadDrawables(warningWaitStripIcons));
                    }
                    break;
                case STRIP_INSERTED:
                    if (playMode == 1) {
                        animateIcons(loadDrawables(bleStripInsertedIcons));
                    }
                    else if (PbgmApp.dataStore.isBleMode())
                        animateIcons(loadDrawables(stripInsertedIcons));
                    else
                        animateIcons(loadDrawables(warningStripInsertedIcons));
                    break;
                case STRIP_BLOOD_IN:
                    // Shows a countdown of whole seconds from a 7 s timer and re-arms the 15 s
                    // watchdog. If no reading arrives, the meter is reset and METER_SYNC_TIMEOUT
                    // shown. A reading moves to RECEIVE_GLUCOSE, which cancels the watchdog.
                    showDisplayMode(DisplayMode.Countdown);
                    startSyncTimeout();
                    countdownTimer = new CountDownTimer(7000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            countdownText.setText(Long
                                    .toString(millisUntilFinished / 1000));
                        }

                        @Override
                        public void onFinish() {
                        }
                    }.start();
                    break;
                case STRIP_STATED:
                    if (lastStripResult == StripState.INVALID) {
                        if (PbgmApp.dataStore.isBleMode())
                            animateIcons(loadDrawables(invalidStripIcons));
                        else
                            animateIcons(loadDrawables(warningInvalidStripIcons));
                    } else if (lastStripResult == StripState.USED) {
                        if (PbgmApp.dataStore.isBleMode())
                            animateIcons(loadDrawables(invalidStripIconsAlt));
                        else
                            animateIcons(loadDrawables(warningInvalidStripIconsAlt));
                    } else if (lastStripResult == StripState.BOOLD_NOT_ENOUGH) {
                        if (playMode == 1) {
                            animateIcons(loadDrawables(bleLowBloodIcons));
                        } else {
                            animateIcons(loadDrawables(lowBloodIcons));
                        }
                    }
                    break;
                case RECEIVE_GLUCOSE:
                    // The alert view gets the reading again here, because this case also runs on
                    // redraws such as the delete toggle.
                    glucoseAlertView.setCurrentGlucose(glucoseValue);
                    glucoseAlertView.invalidate();
                    showDisplayMode(DisplayMode.ShowGlucose);
                    String strGlucose = "-";
                    // The raw value is checked first. Above 600 only the high label shows and
                    // below 20 only the low label, with no number. Otherwise mgdl shows the
                    // integer, for example 132, and the other unit shows AppUtils.unitsToFloat of
                    // it.
                    if (glucoseValue > 600) {
                        measurementHigh.setVisibility(View.VISIBLE);
                        measurementLow.setVisibility(View.GONE);
                        measurementText.setVisibility(View.GONE);
                    } else if (glucoseValue < 20) {
                        measurementHigh.setVisibility(View.GONE);
                        measurementLow.setVisibility(View.VISIBLE);
                        measurementText.setVisibility(View.GONE);
                    } else if (glucoseUnit.equals("mgdl")) {
                        strGlucose = Integer.toString(glucoseValue);
                        measurementHigh.setVisibility(View.GONE);
                        measurementLow.setVisibility(View.GONE);
                        measurementText.setVisibility(View.VISIBLE);
                    } else {
                        float fGlucose = AppUtils.unitsToFloat(glucoseValue);
                        measurementHigh.setVisibility(View.GONE);
                        measurementLow.setVisibility(View.GONE);
                        measurementText.setVisibility(View.VISIBLE);
                        strGlucose = Float.toString(fGlucose);
                    }
                    // A reading marked deleted shows 0. In manual mode the row is deleted right
                    // away, since no strip removal will follow to call clearInsertedRecord.
                    if (glucoseDeleted) {
                        strGlucose = "0";
                        measurementHigh.setVisibility(View.GONE);
                        measurementLow.setVisibility(View.GONE);
                        measurementText.setVisibility(View.VISIBLE);
                        if (playMode == 2) {
                            clearInsertedRecord();
                        }
                    }
                    measurementText.setText(strGlucose);
                    if (glucoseUnit.equals("mgdl")) {
                        unitText.setText(R.string.str_unit_mgdl);
                    } else {
                        unitText.setText(R.string.str_unit_mmoll);
                    }
                    break;
                // A sync timeout and a wrong device share the same frames.
                case METER_SYNC_TIMEOUT:
                case METER_WRONG:
                    if (PbgmApp.dataStore.isBleMode())
                        animateIcons(loadDrawables(meterWrongIcons));
                    else
                        animateIcons(loadDrawables(warningMeterWrongIcons));
                    break;
                case OVER_TEMPERTURE:
                    animateIcons(loadDrawables(overTempIcons));
                    break;
                case LOW_BATTERY:
                    animateIcons(loadDrawables(lowBatteryIcons));
                    break;
                case NOTIFY_REMOVING_STRIP:
                    if (playMode == 1) {
                        animateIcons(loadDrawables(bleStripWithdrawIcons));
                    } else if (PbgmApp.dataStore.isBleMode()) {
                        animateIcons(loadDrawables(stripWithdrawIcons));
                    } else {
                        animateIcons(loadDrawables(warningStripWithdrawIcons));
                    }
                    break;
                case NOTIFY_REMOVING_METER:
                    animateIcons(loadDrawables(meterWithdrawIcons));
                    break;
                case NOTIFY_THE_BLOOD_NOT_ENOUGH:
                    if (playMode == 1) {
                        animateIcons(loadDrawables(bleLowBloodIcons));
                    } else {
                        animateIcons(loadDrawables(lowBloodIcons));
                    }
                    break;
                // The code card states show a text line instead of an animation. CC_VALID formats
                // ccValue into its string.
                case CC_INSERTED:
                    showDisplayMode(DisplayMode.ShowMisc);
                    miscText.setText(R.string.str_cc_inserted);
                    break;
                case CC_VALID:
                    showDisplayMode(DisplayMode.ShowMisc);
                    String strValue = String.format(
                            getString(R.string.format_cc_valid), ccValue);
                    miscText.setText(strValue);
                    break;
                case CC_INVALID:
                    showDisplayMode(DisplayMode.ShowMisc);
                    miscText.setText(R.string.str_cc_invalid);
                    break;
                case CC_COPYING:
                    showDisplayMode(DisplayMode.ShowMisc);
                    miscText.setText(R.string.str_cc_copying);
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * The counter changes on the calling thread and the bar update is posted. This keeps the count
     * in callback order even when the UI lags.
     */
    private void incrementSyncProgress() {
        syncProgress++;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressLayout.getVisibility() != View.VISIBLE)
                    progressLayout.setVisibility(View.VISIBLE);
                syncProgressBar.setProgress(syncProgress);
                syncProgressText.setText("" + syncProgress);
            }
        });
    }

    /**
     * First hides the mode list and shows the mode text, then shows the one view the mode needs.
     * PlayMode alone reverses that first step.
     */
    private void showDisplayMode(DisplayMode mode) {
        playModeList.setVisibility(View.GONE);
        playModeText.setVisibility(View.VISIBLE);
        switch (mode) {
        case PlayMode:
            playModeList.setVisibility(View.VISIBLE);
            playModeText.setVisibility(View.GONE);
            mainWindow.setVisibility(View.GONE);
            glucoseOutput.setVisibility(View.GONE);
            countdownText.setVisibility(View.GONE);
            miscText.setVisibility(View.GONE);
            break;
        case Animation:
            mainWindow.setVisibility(View.VISIBLE);
            glucoseOutput.setVisibility(View.GONE);
            countdownText.setVisibility(View.GONE);
            miscText.setVisibility(View.GONE);
            break;
        case Countdown:
            mainWindow.setVisibility(View.GONE);
            glucoseOutput.setVisibility(View.GONE);
            countdownText.setVisibility(View.VISIBLE);
            miscText.setVisibility(View.GONE);
            break;
        case ShowGlucose:
            mainWindow.setVisibility(View.GONE);
            glucoseOutput.setVisibility(View.VISIBLE);
            countdownText.setVisibility(View.GONE);
            miscText.setVisibility(View.GONE);
            break;
        case ShowMisc:
            mainWindow.setVisibility(View.GONE);
            glucoseOutput.setVisibility(View.GONE);
            countdownText.setVisibility(View.GONE);
            miscText.setVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * Builds a looping animation at 1000 ms per frame from the loaded drawables, skipping null
     * frames. It uses setBackground on API 16 and up and the older setBackgroundDrawable before
     * that.
     */
    @SuppressLint("NewApi")
    private void animateIcons(Drawable[] drawables) {
        showDisplayMode(DisplayMode.Animation);
        AnimationDrawable animation = new AnimationDrawable();
        for (int i = 0; i < drawables.length; i++) {
            if (drawables[i] != null) {
                animation.addFrame(drawables[i], 1000);
            }
        }
        animation.setOneShot(false);

        if (Build.VERSION.SDK_INT >= 16) {
            mainWindow.setBackground(animation);
        } else {
            mainWindow.setBackgroundDrawable(animation);
        }
        animation.start();

        // The comparison is on array identity. It holds when the same cached waitStripIcons array
        // is passed, so in smartBgmBuild the email button appears only during the wait-strip
        // animation. The call also decodes that set if it is missing.
        if (PbgmApp.smartBgmBuild) {
            emailButton.setVisibility((drawables == loadDrawables(waitStripIcons)) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Purgeable, input-shareable decoding with the given sample size. A size of 2 decodes at half
     * width and half height, and 4 at a quarter.
     */
    public BitmapFactory.Options createBitmapOptions(int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inSampleSize = sampleSize;
        return options;
    }

    /**
     * Returns the cached frames for this array, or decodes each raw resource. Decoding uses sample
     * size 1, or 2 below API 15. An OutOfMemoryError clears the whole cache, requests GC and
     * retries that frame at size 4. A second failure propagates.
     */
    private Drawable[] loadDrawables(int[] drawableRes) {
        Drawable[] result = drawableCache.get(drawableRes);
        if (result == null) {
            result = new Drawable[drawableRes.length];
            int samplesize = 1;
            if (Build.VERSION.SDK_INT < 15)
                samplesize = 2;
            for (int i = 0; i < drawableRes.length; i++) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(getResources()
                            .openRawResource(drawableRes[i]), null,
                            createBitmapOptions(samplesize));
                    result[i] = new BitmapDrawable(getResources(), bitmap);
                } catch (OutOfMemoryError e) {
                    drawableCache.clear();
                    System.gc();
                    Log.i("PbgmActivity", "OOM, call GC");
                    Bitmap bitmap = BitmapFactory.decodeStream(getResources()
                            .openRawResource(drawableRes[i]), null,
                            createBitmapOptions(4));
                    result[i] = new BitmapDrawable(getResources(), bitmap);
                }
            }
            // The array is cached only after every frame is decoded, so a clear during the loop
            // does not remove it.
            drawableCache.put(drawableRes, result);
            Log.i("PbgmActivity", "No Cache");
        } else {
            Log.i("PbgmActivity", "Cache");
        }
        return result;
    }

    /**
     * Callable from meter callback threads because the toast is posted to the UI thread.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs only while the meter type is unknown. It plays the identify animation for 3 s and then
     * hides the notify page.
     */
    private void showNotifyPage() {
        if (!PbgmApp.docManager.isMeterTypeValid()) {
            notifyPage.setVisibility(View.VISIBLE);
            notifyImage.setImageResource(R.drawable.notify_identify_meter_anim);
            final AnimationDrawable animation = (AnimationDrawable) notifyImage.getDrawable();
            animation.start();
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animation.stop();
                    notifyPage.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }

    /**
     * Builds the four tab views, binds the measurement page widgets and attaches the pager. It
     * must run after initTabs because it checks tabs[0]. Swiping is turned off so pages change
     * only through code and tab taps.
     */
    private void initPages() {
        viewPager = (MyViewPager) findViewById(R.id.slidepager);
        viewPager.setSaveEnabled(false);
        pageViews = new ArrayList<View>();
        LayoutInflater inflater = getLayoutInflater();
        View measurementView = inflater.inflate(R.layout.activity_measurement, viewPager, false);
        View historyView = inflater.inflate(R.layout.activity_historys, viewPager, false);
        View settingsView = inflater.inflate(R.layout.activity_settings, viewPager, false);
        View aboutView = inflater.inflate(R.layout.activity_abouts, viewPager, false);
        pageViews.add(measurementView);
        pageViews.add(historyView);
        pageViews.add(settingsView);
        pageViews.add(aboutView);
        playModeList = (ListView) pageViews.get(0).findViewById(R.id.lv_playmodes);
        playModeText = (TextView) pageViews.get(0).findViewById(R.id.playmode_text);
        mainWindow = (ImageView) pageViews.get(0).findViewById(R.id.main_window);
        emailButton = (Button) pageViews.get(0).findViewById(R.id.btnEmailRec);
        emailButton.setOnClickListener(this);
        emailRecordButton = (Button) pageViews.get(0).findViewById(R.id.btnEmailRecord);
        emailRecordButton.setOnClickListener(this);
        // The record email button is kept for smartBgmBuild only, and INVISIBLE keeps its space in
        // the layout.
        if (!PbgmApp.smartBgmBuild) {
            emailRecordButton.setVisibility(View.INVISIBLE);
        }

        progressLayout = pageViews.get(0).findViewById(R.id.layoutProgress);
        syncProgressBar = (ProgressBar) pageViews.get(0)
                .findViewById(R.id.progressOfSync);
        syncProgressText = (TextView) pageViews.get(0).findViewById(
                R.id.textProgress);
        glucoseOutput = (LinearLayout) pageViews.get(0).findViewById(
                R.id.glucoseOutput);
        measurementText = (TextView) pageViews.get(0).findViewById(
                R.id.measurement_text);
        measurementHigh = (TextView) pageViews.get(0).findViewById(
                R.id.measurement_high);
        measurementLow = (TextView) pageViews.get(0).findViewById(
                R.id.measurement_low);
        unitText = (TextView) pageViews.get(0).findViewById(R.id.unit_text);
        countdownText = (TextView) pageViews.get(0).findViewById(R.id.countdown_text);
        miscText = (TextView) pageViews.get(0).findViewById(R.id.misc_text);
        glucoseAlertView = (GlucoseAlertView) pageViews.get(0).findViewById(
                R.id.viewGlucoseAlert);
        stateIcon = (ImageView) pageViews.get(0).findViewById(R.id.iconState);
        deleteButton = (ImageView) pageViews.get(0).findViewById(R.id.btnDelete);
        deleteButton.setOnClickListener(this);

        // The adapter copies the four prebuilt views. The page change listener is attached after
        // setCurrentItem(0), so that first selection does not rebuild lists.
        pageAdapter = new PageAdapter(pageViews);
        viewPager.setAdapter(pageAdapter);
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        viewPager.setPagingEnabled(false);
        tabs[0].setChecked(true);
    }

    /**
     * Binds the tab bar, giving each tab a TabClickListener with its page index. rdTestBuild hides
     * the page layout.
     */
    private void initTabs() {
        notifyPage = (LinearLayout) findViewById(R.id.notify_page);
        notifyImage = (ImageView) findViewById(R.id.notify);
        mainPage = (LinearLayout) findViewById(R.id.main_page);
        page = (LinearLayout) findViewById(R.id.page);
        measurementTab = (CheckableImageView) findViewById(R.id.measurement);
        historyTab = (CheckableImageView) findViewById(R.id.history);
        settingsTab = (CheckableImageView) findViewById(R.id.settings);
        aboutTab = (CheckableImageView) findViewById(R.id.about);
        measurementTab.setOnClickListener(new TabClickListener(0));
        historyTab.setOnClickListener(new TabClickListener(1));
        settingsTab.setOnClickListener(new TabClickListener(2));
        aboutTab.setOnClickListener(new TabClickListener(3));
        tabs[0] = measurementTab;
        tabs[1] = historyTab;
        tabs[2] = settingsTab;
        tabs[3] = aboutTab;
        if (PbgmApp.rdTestBuild) {
            page.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the mode list and wires its clicks once. Picking a row stops the previous transport,
     * starts the new one, saves the mode and resets to NO_METER. If Bluetooth cannot start, the
     * handler shows a toast, asks to enable Bluetooth and returns, leaving playMode unchanged.
     */
    public void showPlayModeSelect() {
        showDisplayMode(DisplayMode.PlayMode);
        if (playModeAdapter == null) {
            CharSequence[] j = new CharSequence[] {
                    sAppContext.getString(R.string.str_playmode_normal),
                    sAppContext.getString(R.string.str_playmode_bluetooth),
                    sAppContext.getString(R.string.str_playmode_manual) };
            final ListView lv = playModeList;
            playModeAdapter = new IconTextAdapter(sAppContext,
                    R.layout.settings_list, j, null);
            lv.setAdapter(playModeAdapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    // The audio controller starts only when switching into mode 0. It is enabled
                    // at once if a meter with mic is already plugged.
                    if (position == 0) {
                        if (playMode != 0) {
                            meterController.start();
                            if (headsetState==1 && headsetMicState==1)
                                meterController.setEnabled(true);
                        }
                    } else {
                        if (playMode == 0)
                            meterController.stop();
                    }
                    if (position == 1) {
                        if (playMode != 1) {
                            if (!bluetoothHelper.start()) {
                                Toast.makeText(PbgmActivity.this,
                                        sAppContext.getString(R.string.str_ble_error),
                                        Toast.LENGTH_LONG).show();
                                Intent requestBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(requestBT, 0);
                                return;
                            }
                        }
                    } else {
                        if (playMode == 1)
                            bluetoothHelper.stop();
                    }
                    // The list position becomes the mode directly, and saving it lets onResume
                    // restart it.
                    playMode = position;
                    saveMeterMode();
                    changeCurrentState(MeterState.NO_METER);
                    switch (position) {
                    case 0:
                        playModeText.setText(sAppContext
                                .getString(R.string.str_playmode_normal));
                        // Audio mode goes through the license check, which also loads unit and
                        // schedule.
                        checkLicenseAndStart();
                        break;
                    case 1:
                        playModeText.setText(sAppContext
                                .getString(R.string.str_playmode_bluetooth));
                        break;
                    case 2:
                        // Like checkLicenseAndStart for the meter modes: current unit and schedule.
                        loadGlucoseSettings();
                        new RecordEntryPage(PbgmActivity.this, viewPager,
                                29,
                                currentPage).setBackLabel(R.string.str_previous_page)
                                .setTitle(R.string.str_playmode_manual).show();
                        break;
                    }
                }
            });
        }
    }

    /**
     * commit writes synchronously, so the saved mode is in place before onResume can read it.
     */
    private void saveMeterMode() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_meter_state_mode", playMode);
        editor.commit();
    }

    /**
     * Each of these setters keeps one listener. A new call replaces the old one and null
     * unregisters it.
     */
    public void setBackHandler(BackHandler backHandler) {
        this.backHandler = backHandler;
    }

    public void setSleepListener(SleepListener sleepListener) {
        this.sleepListener = sleepListener;
    }

    public void setMeasureListener(MeasureListener measureListener) {
        this.measureListener = measureListener;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void setStripListener(StripListener stripListener) {
        this.stripListener = stripListener;
    }

    public void setToggleListener(ToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    public void setReturningPage(BasePage returningPage) {
        this.returningPage = returningPage;
    }

    /**
     * Pages turn tab taps off and on with this. When it is false, TabClickListener returns before
     * any state check.
     */
    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Regaining focus re-applies the headset state, except in manual mode, which uses no
        // headset and stays when a dialog closes. Losing focus stops Bluetooth in mode 1.
        if (hasFocus && playMode != 2) {
            updateHeadsetState();
        }
        else {
            if (playMode == 1)
                bluetoothHelper.stop();
        }
        super.onWindowFocusChanged(hasFocus);
    }
    
    @Override
    public void onStripState(StripState result) {
        // The verdict is stored before the state change, because the STRIP_STATED rendering reads
        // it.
        lastStripResult = result;
        changeCurrentState(MeterState.STRIP_STATED);
    }

    @Override
    public void onRecordRead(MeterRecord record, int recordIndex) {
        if (measureListener != null) {
            measureListener.onMeasure(record, recordIndex);
        }
    }

    @Override
    public void onRecordsDownloaded(ArrayList<MeterRecord> records, boolean bIsLast) {
        if (measureListener != null) {
            measureListener.onMeasures(records, bIsLast);
        }
    }

    /**
     * The value is truncated toward zero, for example 123.9 becomes 123, and then handled as a
     * live reading by onGlucosePattern, which stamps it with the current time.
     */
    @Override
    public void onTimedValue(Date date, float value) {
        int bloodGlucose = (int) value;
        onGlucosePattern(bloodGlucose);
    }

    /**
     * Counts as a sync step. The serial is kept for onMeterInfo, which writes it to preferences.
     */
    @Override
    public void onSerialNumber(String serialNumber) {
        incrementSyncProgress();
        Log.d("PbgmActivity", "onReceiveMeterSn" + ": " + serialNumber);
        if (meterInfo == null) {
            meterInfo = new MeterInfo();
        }
        meterInfo.serialNumber = serialNumber;
    }

    @Override
    public void onMeterInfo(String firmwareVersion, int meterSlot) {
        incrementSyncProgress();
        if (meterInfo == null)
            meterInfo = new MeterInfo();
        meterInfo.firmwareVersion = firmwareVersion;
        meterInfo.meterSlot = meterSlot;

        // Serial and firmware are committed together. If no serial arrived yet, null is written
        // for it.
        SharedPreferences.Editor editor = prefs.edit();
        PbgmApp.docManager.getMeterType();
        editor.putString("pref_meter_sn", meterInfo.serialNumber);
        editor.putString("pref_meter_fw_ver", meterInfo.firmwareVersion);
        editor.commit();
    }

    /**
     * Sets the meter type from meterSlot, which onMeterInfo fills. If this callback comes first,
     * slot 0 is used.
     */
    @Override
    public void onCodeCardRead(String codeCard) {
        incrementSyncProgress();
        if (meterInfo == null)
            meterInfo = new MeterInfo();
        meterInfo.codeCard = codeCard;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_meter_code_card", meterInfo.codeCard);
        PbgmApp.docManager.setMeterType(meterInfo.meterSlot);
        editor.commit();
    }

    /**
     * Entering METER_SYNCING arms the 15 s watchdog and resets the progress bar.
     */
    @Override
    public void onMeterPlugged() {
        changeCurrentState(MeterState.METER_SYNCING);
        if (meterInfo == null)
            meterInfo = new MeterInfo();
    }

    @Override
    public void onHandshake() {
        incrementSyncProgress();
    }

    /**
     * A pending battery or temperature warning is kept on screen instead of moving to WAIT_STRIP.
     */
    @Override
    public void onStripWait() {
        Log.i("PbgmActivity", "onFinishCreateLink");
        if (!sCurrentState.equals(MeterState.LOW_BATTERY)
            && !sCurrentState.equals(MeterState.OVER_TEMPERTURE)) {
            incrementSyncProgress();
            changeCurrentState(PbgmActivity.MeterState.WAIT_STRIP);

        } else {
            Log.i("PbgmActivity", "" + sCurrentState);
        }
    }

    /**
     * A strip brings the user back to the measurement page from any tab before the state changes.
     */
    @Override
    public void onStripInserted() {
        if (modeListener != null) {
            modeListener.onModeStart();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(0);
            }
        });
        changeCurrentState(MeterState.STRIP_INSERTED);
    }

    /**
     * Removing the strip ends the shown reading. A reading marked deleted is removed, the
     * countdown stops, and the meter waits for the next strip.
     */
    @Override
    public void onStripRemoved() {
        if (modeListener != null) {
            modeListener.onModeStop();
        }
        clearInsertedRecord();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        changeCurrentState(MeterState.WAIT_STRIP);
    }

    /**
     * Deletes the last inserted row only if the user marked it deleted. Unmarked readings are
     * kept, and the URI stays until the next insert replaces it.
     */
    public void clearInsertedRecord() {
        if (glucoseDeleted && insertedRecordUri != null) {
            contentResolver.delete(insertedRecordUri, null, null);
            glucoseDeleted = false;
            insertedRecordUri = null;
        }
    }

    @Override
    public void onStripMeasuring() {
        startBloodCountdown();
    }

    public void startBloodCountdown() {
        changeCurrentState(MeterState.STRIP_BLOOD_IN);
    }

    public void onWaitStrip() {
        changeCurrentState(MeterState.WAIT_STRIP);
    }

    /**
     * The code card results map to display states. Ok is inserted, error is invalid and low is
     * copying.
     */
    @Override
    public void onMeasureOk() {
        changeCurrentState(MeterState.CC_INSERTED);
    }

    @Override
    public void onMeasureErr() {
        changeCurrentState(MeterState.CC_INVALID);
    }

    @Override
    public void onMeasureLow() {
        changeCurrentState(MeterState.CC_COPYING);
    }

    /**
     * A code card read above its range has no state of its own and shows as invalid.
     */
    @Override
    public void onMeasureHigh() {
        changeCurrentState(MeterState.CC_INVALID);
    }

    @Override
    public void onTemperature(float temperature, boolean isOverRange) {
        // Temperature, voltage and several Bluetooth acknowledgements below are only shown as
        // toasts and do not change state.
        showToast("Ack Temp: =" + temperature + " IsOverRange=" + isOverRange);
    }

    @Override
    public void onOverTemperature(int temperature, int over) {
        // temperature from 0 to 400 inclusive is accepted. A value outside that range, or over
        // 1, shows over-temperature on page 0 and, in audio mode, resets the meter.
        if (temperature < 0 || temperature > 400 || over == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(0);
                }
            });
            if (playMode == 0) {
                meterController.requestReset();
            }
            changeCurrentState(MeterState.OVER_TEMPERTURE);
        }
    }

    @Override
    public void onVoltage(float voltage, boolean isLow) {
        showToast("Ack Voltage: =" + voltage + " IsTooLow=" + isLow);
    }

    @Override
    public void onLowBattery(int voltage, int low) {
        // voltage below 270, or low 1, shows low battery on page 0 and, in audio mode, resets the
        // meter.
        if (voltage < 270 || low == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(0);
                }
            });
            if (playMode == 0) {
                meterController.requestReset();
            }
            changeCurrentState(MeterState.LOW_BATTERY);
        }
    }

    @Override
    public void onRecordDeleted(int code) {
        showToast("Delete Record: Index=" + code);
    }

    @Override
    public void onInfo(com.vellanor.meter.link.sdk.core.model.MeterInfo info) {
        showToast("Ack Info Model=" + info.getType() + " FWVer="
                + info.getVersion() + " CodeCard="
                + info.getSerialNumber());
    }

    /**
     * Bluetooth strip events. Insert and blood-in drive the same states as the audio path, and all
     * other statuses are toasted. Not enough blood goes to STRIP_STATED with the low-blood
     * verdict. Removal is treated as a disconnect after 2 s, leaving the last screen visible that
     * long.
     */
    @Override
    public void onStripStatus(StripStatus status) {
        if (status != StripStatus.STRIP_INSERTED && status != StripStatus.BLOOD_IS_IN)
            showToast(status.toString());
        if (status == StripStatus.STRIP_INSERTED) {
            onStripInsertedAction();
        } else if (status == StripStatus.BLOOD_IS_IN) {
            startBloodCountdown();
        } else if (status == StripStatus.BLOOD_NOT_ENOUGH) {
            lastStripResult = StripState.BOOLD_NOT_ENOUGH;
            changeCurrentState(MeterState.STRIP_STATED);
        } else if (status == StripStatus.STRIP_REMOMVED) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onDisconnected();
                }
            }, 2000);
        }
    }

    @Override
    public void onUnitResult(boolean success) {
        if (sleepListener != null) {
            sleepListener.onSleep(success);
        }
    }

    @Override
    public void onSleepSetAck() {
        showToast("Ack  Request Sleep");
    }

    @Override
    public void onConnectTimeout() {
        showToast("Connect Error");
    }

    @Override
    public void onRecord(MeasurementRecord record) {
        showToast("Ack Record: Index=" + record.getStatus() + " Value="
                + record.getValue() + " Time="
                + record.getDate().toString());
    }

    private long lastRecordTime = 0;

    /**
     * Drops a reading that comes less than 5 s after the last one kept, for example two values 3 s
     * apart store only the first. The slot comes from the minute of the day, for example 13:45
     * gives 825.
     */
    @Override
    public void onGlucosePattern(int glucoseValue) {
        long thisRecordTime = new Date().getTime();
        // ignore readings that arrive within 5 seconds of the previous one
        if (thisRecordTime - lastRecordTime >= 5000) {
            lastRecordTime = thisRecordTime;
            Date date = new Date();
            String strDate = compactDateFormat.format(date.getTime());
            Calendar cal = Calendar.getInstance();
            int minutes = cal.get(Calendar.HOUR_OF_DAY) * 60
                    + cal.get(Calendar.MINUTE);
            if (cachedTimeSlots == null)
                cachedTimeSlots = PbgmPrefs.getSchedule(this);
            int type = PbgmPrefs.getSlotCode(cachedTimeSlots, minutes);
            saveGlucoseRecord(type, strDate, glucoseValue);
        }
    }

    /**
     * Builds the same 14-digit time string as compactDateFormat, with seconds fixed at 00, so the
     * month must already be 1 to 12. For example hour 7 and minute 5 give minute 425 for slot
     * lookup. The pager jumps to page 0 so the saved reading is visible.
     */
    public void saveTimedRecord(int year, int month, int dayOfMonth,
            int hourOfDay, int minute, int glucoseValue) {
        String strDate = String.format("%04d%02d%02d%02d%02d00", year,
                month, dayOfMonth, hourOfDay, minute);
        int minutes = hourOfDay * 60 + minute;
        if (cachedTimeSlots == null)
            cachedTimeSlots = PbgmPrefs.getSchedule(this);
        int slotCode = PbgmPrefs.getSlotCode(cachedTimeSlots, minutes);
        viewPager.setCurrentItem(0, false);
        saveGlucoseRecord(slotCode, strDate, glucoseValue);
    }

    /**
     * Inserts one row with type, time and blood_sugar columns and keeps its URI for a later
     * delete. The deleted flag is reset so the new reading starts as kept. The meal thresholds
     * come from preferences, and for example type 0x7701 shifted right by 8 is 0x77, which picks
     * the after-meal range with defaults 90 and 180.
     */
    public void saveGlucoseRecord(final int type, String strDate, int glucoseValue) {
        this.glucoseValue = glucoseValue;
        glucoseDeleted = false;
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("time", strDate);
        values.put("blood_sugar", glucoseValue);
        insertedRecordUri = contentResolver.insert(InformationContract.CONTENT_URI, values);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // after-meal slot codes have 0x77 as their high byte, before-meal ones 0xFF
                if ((type >> 8) == 0x77) {
                    glucoseAlertView.setThresholds(
                            prefs.getInt("pref_glucose_after_meal_low", 90),
                            prefs.getInt("pref_glucose_after_meal_high", 180));
                    stateIcon.setImageResource(R.drawable.ic_after_meal);
                } else {
                    glucoseAlertView.setThresholds(
                            prefs.getInt("pref_glucose_before_meal_low", 70),
                            prefs.getInt("pref_glucose_before_meal_high", 130));
                    stateIcon.setImageResource(R.drawable.ic_before_meal);
                }
            }
        });
        // Set on the calling thread as well as in updateIcon, so the alert view holds the value
        // even when the redraw is skipped in the background.
        glucoseAlertView.setCurrentGlucose(glucoseValue);
        changeCurrentState(MeterState.RECEIVE_GLUCOSE);
    }

    @Override
    public void onDeleteResult(boolean success) {
        if (toggleListener != null) {
            toggleListener.onToggle(success);
        }
    }

    @Override
    public void onValue(int value) {
        ccValue = value;
        changeCurrentState(MeterState.CC_VALID);
    }

    /**
     * Connects to the first device in the list. An empty list is ignored and no connection starts.
     */
    @Override
    public void onDevicesFound(List<BluetoothDevice> devices) {
        if (devices.size() > 0) {
            bluetoothDeviceName = devices.get(0).getName();
            bluetoothHelper.connect(devices.get(0));
        }
    }

    @Override
    public void onSerialNumber(byte[] value) {
        Log.d("PbgmActivity", "OnAckReadSN");
        // Only a four-byte reply is shown, with each signed byte printed in decimal and run
        // together.
        if (value.length == 4) {
            showToast("Ack SN: =" + value[0] + value[1] + value[2]
                    + value[3]);
        }
    }

    /**
     * Loads unit and schedule, then either starts the license activity (result code 15) or checks
     * the linked meter. A known meter slot that differs from the configured type gives
     * METER_WRONG, and the unit is read before the icon is redrawn.
     */
    public void checkLicenseAndStart() {
        loadGlucoseSettings();
        if (!PbgmPrefs.isSwLicensed(this)) {
            licenseRequested = true;
            Intent i = new Intent(this, LicenseActivity.class);
            startActivityForResult(i, 15);
        } else {
            if (meterInfo != null && meterInfo.meterSlot != PbgmApp.docManager.getMeterType())
                changeCurrentState(MeterState.METER_WRONG);
            glucoseUnit = prefs.getString("pref_glucose_unit", "mgdl");
            updateIcon();
        }
    }

    /**
     * 15 is the license result: success shows the meter notice and refusal closes the activity.
     * 119 follows the email chooser and deletes the log directory. 257 and 258 deliver to the one
     * waiting ResultListener and then clear it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean bIsKindaOk;
        switch (requestCode) {
        case 15:
            if (resultCode == RESULT_OK) {
                showNotifyPage();
            } else {
                finish();
            }
            break;
        case 63:
            Log.i("PbgmActivity", "take camera" + resultCode);
            break;
        case 119:
            AppUtils.deleteRecursive(PbgmPrefs.getLogDir(), false);
            AppUtils.hideKeyboard(this);
            break;
        case 257:
            if (resultListener != null) {
                bIsKindaOk = resultCode == RESULT_OK;
                resultListener.onResultWithIntent(bIsKindaOk, data);
            }
            resultListener = null;
            break;
        case 258:
            if (resultListener != null) {
                bIsKindaOk = resultCode == RESULT_OK;
                resultListener.onResult(bIsKindaOk);
            }
            resultListener = null;
            break;
        }
    }

    public void cancelSyncTimeout() {
        uiHandler.removeCallbacks(syncTimeoutRunnable);
    }

    /**
     * Only one watchdog is pending at a time. After 15000 ms without a state that cancels it, the
     * meter is reset and METER_SYNC_TIMEOUT shown.
     */
    public void startSyncTimeout() {
        if (syncTimeoutRunnable != null) {
            cancelSyncTimeout();
        }
        syncTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                meterController.requestReset();
                changeCurrentState(MeterState.METER_SYNC_TIMEOUT);
            }
        };
        uiHandler.postDelayed(syncTimeoutRunnable, 15000);
    }

    private String bluetoothDeviceName;

    /**
     * Waits 2 s after the Bluetooth link comes up, then treats it as a strip insert.
     */
    @Override
    public void onConnected() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onStripInsertedAction();
            }
        }, 2000);
    }

    @Override
    public void onDisconnected() {
        // The NO_METER guard makes repeated disconnects, such as strip removal followed by the
        // link dropping, act once.
        if (!sCurrentState.equals(MeterState.NO_METER)) {
            clearInsertedRecord();
            changeCurrentState(MeterState.NO_METER);
        }
    }

    /**
     * Reads the unit preference, defaulting to mgdl, into both the field and the alert view, and
     * reloads the schedule. Manual mode and the license paths call it before any reading is shown.
     */
    public void loadGlucoseSettings() {
        glucoseUnit = prefs.getString("pref_glucose_unit", "mgdl");
        if (glucoseUnit.equals("mgdl")) {
            glucoseAlertView.setType(GlucoseAlertView.GlucoseUnit.mgdl);
        } else {
            glucoseAlertView.setType(GlucoseAlertView.GlucoseUnit.mmoll);
        }
        cachedTimeSlots = PbgmPrefs.getSchedule(this);
    }

    /**
     * In rdTestBuild an unplug sends the log through EmailTask with a single empty address.
     */
    void sendEmailIfEnabled() {
        if (PbgmApp.rdTestBuild) {
            new EmailTask(false).execute(new String[] { "" });
        }
    }

    ////////////////////////////////////////////////
    // Activity lifecycle
    ////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("PbgmActivity", "onCreate()");
        // Above API 9 the thread policy is relaxed so that disk or network calls on the main
        // thread are not flagged.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        sActivityName = getClass().getName();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_main);
        sAppContext = PbgmActivity.this;
        contentResolver = getContentResolver();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        meterPluginTimes = prefs.getInt("pref_meter_plugin_times", 0);
        meterLinkedTimes = prefs.getInt("pref_meter_linked_times", 0);
        // Restores the last mode, but a saved 2 (manual) becomes -1 so the mode list is shown.
        playMode = prefs.getInt("pref_meter_state_mode", -1);
        if (playMode > 1)
            playMode = -1;

        // Tabs first, because initPages marks tabs[0]. The controller and Bluetooth manager are
        // created after the pages that their callbacks update.
        initTabs();
        initPages();
        WaveDecoder.debugMode = PbgmApp.rdTestBuild;
        meterController = new ProtocolHandler(this, 2);
        // An unlicensed install opens the license screen with request code 15. This path does not
        // set licenseRequested, so the next onPause and onResume run their usual steps.
        if (!PbgmPrefs.isSwLicensed(this)) {
            Intent i = new Intent(this, LicenseActivity.class);
            startActivityForResult(i, 15);
        } else {
            showNotifyPage();
        }
        bluetoothHelper = new BleManager(this);
        bluetoothHelper.setListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (logProcess != null)
            logProcess.destroy();
    }

    /**
     * The back key goes first to a page's BackHandler, then returns from another tab to the
     * measurement tab. On the measurement tab the default handling applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // process custom key
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backHandler != null) {
                backHandler.onBackPressed();
                return true;
            } else if (currentPage != 0) {
                viewPager.setCurrentItem(0);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("PbgmActivity", "onPause");
        // A reading marked deleted is removed before leaving, and the receiver is unregistered to
        // match the registration in onResume.
        clearInsertedRecord();
        unregisterReceiver(headsetReceiver);
        sResumed = false;
        // Skipped while a returning page is set or the license screen is pending, so the
        // meter link survives those.
        if (returningPage == null && !licenseRequested) {
            changeCurrentState(MeterState.NO_METER);
            if (playMode == 0)
                meterController.stop();
            else if (playMode == 1)
                bluetoothHelper.stop();
        }
        // Dropped even when the link survives, so the next sync collects fresh values.
        meterInfo = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("PbgmActivity", "onResume");
        // Set before registering the receiver, so plug events that arrive right away can reach the
        // meter.
        sResumed = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
        // A returning page only resumes. A license return reloads settings once. Otherwise
        // the mode saved in playMode restarts, and a failed Bluetooth scan or no saved mode shows
        // the picker.
        if (returningPage != null) {
            returningPage.onResume();
        } else if (licenseRequested) {
            viewPager.setCurrentItem(0, false);
            loadGlucoseSettings();
            licenseRequested = false;
        } else {
            changeCurrentState(MeterState.NO_METER);
            viewPager.setCurrentItem(0, false);
            loadGlucoseSettings();
            if (playMode == 0) {
                playModeText.setText(sAppContext
                        .getString(R.string.str_playmode_normal));
                meterController.start();
            } else if (playMode == 1) {
                playModeText.setText(sAppContext
                        .getString(R.string.str_playmode_bluetooth));
                if (!bluetoothHelper.start())
                    playMode = -1;
            } else
                playMode = -1;
            if (playMode == -1)
                showPlayModeSelect();
        }
    }

    /**
     * The delete button toggles the mark and redraws through the RECEIVE_GLUCOSE exception in
     * changeCurrentState, so a second tap brings the value back. The email buttons look for an
     * address in the five doctor entries.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(deleteButton)) {
            glucoseDeleted = !glucoseDeleted;
            changeCurrentState(MeterState.RECEIVE_GLUCOSE);
        }  else if (v.equals(emailRecordButton) || v.equals(emailButton)) {
            String[] emailPrefs = {"pref_doctor_1_info", "pref_doctor_2_info", "pref_doctor_3_info",
                    "pref_doctor_4_info", "pref_doctor_5_info"};

            SharedPreferences myPreference = getPrefs();
            String email = null;

            // Each entry is split on ",@,". Within the first entry that has any non-empty field,
            // the last such field is taken, for example "X,@,Y" gives Y. An empty preference
            // splits to one empty field and is skipped.
            outer:
            for (String item : emailPrefs) {
                String[] arr = myPreference.getString(item, "").split(",@,");
                if (arr.length > 0) {
                    for (int i = 0; i < arr.length; i++) {
                        if (!arr[i].isEmpty()) {
                            email = arr[i];
                        }
                    }
                }
                if (email != null)
                    break outer;
            }
            // With no address found, the user is told to set one up and no task starts.
            if (email == null || email.isEmpty()) {
                AlertDialog alertDialog = new AlertDialog.Builder(PbgmActivity.this).create();
                alertDialog.setTitle("Info");
                alertDialog.setMessage(getResources().getString(R.string.need_setup_email));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            } else {
                new EmailTask(false).execute(new String[] { email });
            }
        }
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /* Bluetooth */
    private BleManager bluetoothHelper = null;

    /*
     * Email and Upload
     */
    private class EmailTask extends AsyncTask {
        /**
         * A non-cancelable, indeterminate spinner shown from onPreExecute until onPostExecute
         * cancels it.
         */
        ProgressDialog progressDialog;
        private boolean includeRecords = false;

        /**
         * includeRecords goes to CsvExporter.exportRecords and decides what the attachments
         * contain.
         */
        public EmailTask(boolean includeRecords) {
            this.includeRecords = includeRecords;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(PbgmActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Params arrive as the String array passed to execute and serve as the email
            // recipients.
            return sendInBackground((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            dismissProgress((Boolean)result);
        }

        protected void dismissProgress(Boolean result) {
            progressDialog.cancel();
            progressDialog = null;
        }

        /**
         * In smartBgmBuild this builds a multi-attachment mail intent with CSV exports and opens a
         * chooser with code 119, whose result clears the log directory. Other builds upload the
         * log zip when a network is available and recording stops, then delete the logs. Without a
         * network a dialog is shown instead. The result is always true.
         */
        protected Boolean sendInBackground(String... params) {
            if (PbgmApp.smartBgmBuild) {
                final Date now = new Date();
                CsvExporter exporter = new CsvExporter(PbgmActivity.this);
                // The same 14-digit timestamp read as a long; 14 digits fit easily in a long.
                long times = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(now));
                Intent send = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                send.setType("message/rfc822");
                send.putExtra(android.content.Intent.EXTRA_EMAIL, params);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
                String infoStr [] = getPrefs().getString("personal_info_textview_pref", "").split(",@,");
                String name = "";
                if (infoStr.length > 0) {
                    for (int i = 0; i < infoStr.length; i++) {
                        // Only the first two personal info fields go into the name, and empty ones
                        // are skipped. For example "A,@,B,@,C" gives "A B ".
                        if (i == 2)
                            break;
                        String value = infoStr[i];
                        if (value == null || value.isEmpty())
                            continue;

                        name += value + " ";
                    }
                }
                String subject = String.format("%s_Blood Glucose History of %s", sdf.format(now), name);
                String body = "";
                send.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                send.putExtra(android.content.Intent.EXTRA_TEXT, body);
                send.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, exporter.exportRecords(PbgmActivity.this, times, includeRecords));
                try {
                    startActivityForResult(Intent.createChooser(send, "Send Mail"), 119);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

            } else {
                if (AppUtils.isNetworkAvailable(PbgmActivity.this)) {
                    // The upload runs only when stopping the recorder succeeds. The log directory
                    // is deleted only after an upload attempt.
                    if (WaveDecoder.instance.stopRecording()) {
                        // upload file to server
                        File logZip = PbgmPrefs.getLogZipFile(null);
                        int responseCode = HttpUploader.upload("test", logZip);
                        Log.v("httpPost", "file :"+logZip.getPath()+" response code: "+responseCode);
                        AppUtils.deleteRecursive(PbgmPrefs.getLogDir(), false);
                    }
                } else {
                    // dialogs must be created on the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog alertDialog = new AlertDialog.Builder(PbgmActivity.this).create();
                            alertDialog.setTitle("Info");
                            alertDialog.setMessage(getResources().getString(R.string.str_network_fail));
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                        }
                    });
                }
            }
            return true;
        }
    }
}
