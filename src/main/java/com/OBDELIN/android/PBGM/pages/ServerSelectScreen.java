/*
 * Settings page with two server buttons: the second opens DriveBackupScreen and the first opens
 * ServerUploadPage, each at pager position 23 and returning to the item showing now. SmartBGM and
 * glucomail builds hide the second row, relabel the first, and send every click to the Drive
 * backup.
 */
package com.OBDELIN.android.PBGM.pages;

import android.view.View;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.PbgmApp;
import com.OBDELIN.android.PBGM2.R;

/**
 * 【Settings】ServerSelect選擇介面。
 * */
public class ServerSelectScreen extends BasePage implements View.OnClickListener {

    String serverInfoKeys[] = {
        "pref_server_1_info",
        "pref_server_2_info",
        "pref_server_3_info",
        "pref_server_4_info",
        "pref_server_5_info"
    };

    View server1Button;
    View server2Button;

    public ServerSelectScreen(PbgmActivity activity, android.support.v4.view.ViewPager pager, int position, int returnPosition) {

        super(activity, pager, position, returnPosition);
        setupViews();
    }

    private void setupViews() {

        View backButton = getRootView().findViewById(R.id.btnBack);
        if(backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }

        server1Button = getRootView().findViewById(R.id.btnServer1);
        server2Button = getRootView().findViewById(R.id.btnServer2);

        // Both build flags give the same layout changes, which match the click handling below.
        if(PbgmApp.smartBgmBuild || PbgmApp.glucomailBuild) {

            /*SmartBGM和glucomail版本不顯示Host(2)*/
            getRootView().findViewById(R.id.server2).setVisibility(View.GONE);

            /*Host(1)改顯示另一個伺服器名稱*/
            ((TextView)rootView.findViewById(R.id.server1)).setText(R.string.str_server_name2);
        }

        server1Button.setOnClickListener(this);
        server2Button.setOnClickListener(this);
    }

    @Override
    public void onResume() {}

    @Override
    public void onClose() {
    }

    @Override
    public void onClick(View view) {

        // In those builds either button leads to the Drive page, so the first button's label is
        // the only difference the user sees.
        View finalView = view;

        // When app is built for SMART-BGM or glucomail only server 2 is available.
        if(PbgmApp.smartBgmBuild || PbgmApp.glucomailBuild)
            finalView = server2Button;

        if(finalView == server2Button) {
            // Both pages take their back label from this page's title and return to the current
            // pager item.
            new DriveBackupScreen(activity, pager, 23, pager.getCurrentItem()).setBackLabel(title).show();
        }
        else {
            new ServerUploadPage(activity, pager, 23, pager.getCurrentItem()).setBackLabel(title).show();
        }
    }
}
