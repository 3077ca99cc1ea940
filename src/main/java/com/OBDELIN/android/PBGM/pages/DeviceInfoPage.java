/*
 * Fills a device information page once, at construction, from saved meter preferences, the app's
 * package info, the document manager's meter type and the phone's build values. populateInfo looks
 * up each TextView under the root view and writes one value into it, falling back to "NA" where a
 * preference, the package lookup or the meter type gives nothing. The back button returns through
 * goBack. Tapping the phone model line opens a ProfilePage only while the activity state is
 * NO_METER and either record logging is enabled or the data store is not licensed.
 */
package com.OBDELIN.android.PBGM.pages;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.MeterModels;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.PbgmApp;
import com.OBDELIN.android.PBGM.PbgmPrefs;
import com.OBDELIN.android.PBGM2.R;

import java.text.NumberFormat;

public class DeviceInfoPage extends BasePage implements View.OnClickListener {

    TextView firmwareView ;
    TextView softwareView ;
    TextView modelView;
    TextView stripView;
    TextView serialView;
    TextView phoneModelView;

    public DeviceInfoPage(PbgmActivity activity, ViewPager pager, int position, int returnPosition) {
        super(activity, pager, position, returnPosition);

        // Runs after the super call because it reads activity and getRootView(), which the base
        // constructor receives.
        populateInfo();
    }

    private void populateInfo() {
        SharedPreferences settings = activity.getPrefs();
        View backView = getRootView().findViewById(R.id.btnBack);
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }

        firmwareView = (TextView) getRootView().findViewById(R.id.fwVerView);
        softwareView = (TextView) getRootView().findViewById(R.id.swVerView);
        modelView = (TextView) getRootView().findViewById(R.id.modelView);
        stripView = (TextView) getRootView().findViewById(R.id.stripView);
        serialView = (TextView) getRootView().findViewById(R.id.serialNumView);
        phoneModelView = (TextView) getRootView().findViewById(R.id.phoneModelView);
        TextView txtPlatform = (TextView) getRootView().findViewById(R.id.txtPlatform);

        String firmware = settings.getString("pref_meter_fw_ver", "NA");
        // The code card is appended only when a firmware version is stored. A missing code card
        // still shows as the literal NA, so a stored version "1.2" with no card displays "1.2 NA".
        if (!firmware.equals("NA"))
            firmware = firmware + " " + settings.getString("pref_meter_code_card", "NA");
        firmwareView.setText(firmware);

        String softwareVer = "NA";
        // If the package lookup throws, the version text stays "NA" and the page still fills in.
        try {
            softwareVer = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        softwareView.setText(softwareVer);

        String model = "NA";
        String strip = "NA";
        int meterCode = PbgmApp.docManager.getMeterType();
        // A meter type of 0xFF skips this block, so both the model and the strip views show "NA".
        if (meterCode != 0xFF) {
            NumberFormat format = NumberFormat.getInstance();
            format.setMinimumIntegerDigits(3);
            // A minimum of three integer digits zero-pads short codes: meter type 7 gives "#007",
            // and 123 gives "#123".
            strip = "#" + format.format(meterCode);

            MeterModels.MeterModel meterModel = MeterModels.models.get(meterCode);
            // Model precedence: the saved meter model preference, then the known model's name,
            // then the padded strip code such as "#007".
            model = PbgmPrefs.getMeterModel(activity);
            if (model.isEmpty()) {
                if (meterModel != null)
                    model = meterModel.name;
                else
                    model = strip;
            }
            // Strip precedence: the saved strip model preference, then the known model's label,
            // otherwise the padded code built above.
            String stripModel = PbgmPrefs.getStripModel(activity);
            if (stripModel.isEmpty()) {
                if (meterModel != null)
                    strip = meterModel.label;
            } else {
                strip = stripModel;
            }
        }
        modelView.setText(model);
        stripView.setText(strip);

        String serial = settings.getString("pref_meter_sn", "NA");
        serialView.setText(serial);

        phoneModelView.setText(Build.MANUFACTURER + " / " + Build.MODEL);
        // Only this line is clickable; onClick below decides whether the tap does anything.
        phoneModelView.setOnClickListener(this);


        txtPlatform.setText(activity.getString(R.string.str_android) + " " + Build.VERSION.RELEASE);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onClick(View view) {
        // The tap is ignored unless no meter is connected according to the activity's shared
        // state.
        if (PbgmActivity.sCurrentState.equals(PbgmActivity.MeterState.NO_METER)) {

            if (PbgmPrefs.isRecordLogEnabled(activity) || ! PbgmApp.dataStore.isLicensed()) {
                // Built with position 20 and the pager's current item as its return position; no
                // reference to the new page is kept here.
                new ProfilePage(activity, pager, 20, pager.getCurrentItem());
            }
        }
    }
}
