/*
 * Lists the profiles held by PbgmApp.dataStore as tappable rows and switches the current profile
 * when one is tapped. populateProfiles clears and rebuilds the rows and shows the current
 * profile's name. onClick treats the tapped row's text as the profile name: it shows it, commits
 * it under pref_user_selected_profile and passes it to dataStore.selectProfile. A profile is
 * identified only by its displayed name.
 */
package com.OBDELIN.android.PBGM.pages;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.PbgmApp;
import com.OBDELIN.android.PBGM.ProfileManager;
import com.OBDELIN.android.PBGM2.R;

public class ProfilePage extends BasePage implements View.OnClickListener {
    private LinearLayout profilesLayout;
    private TextView     currentProfileView;

    public ProfilePage(PbgmActivity activity, android.support.v4.view.ViewPager pager, int position, int returnPosition) {
        super(activity, pager, position, returnPosition);
        populateProfiles();
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onClose() {

    }

    public void populateProfiles() {
        View backButton = getRootView().findViewById(R.id.btnBack);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }

        profilesLayout = (LinearLayout) getRootView().findViewById(R.id.layoutProfiles);
        currentProfileView = (TextView) getRootView().findViewById(R.id.textCurrentProf);

        // Row height and text color come from resources; the 10 passed to setMargins is in pixels,
        // not dp.
        int minHeight = activity.getResources().getDimensionPixelSize(R.dimen.item_min_height);
        int textColor = activity.getResources().getColor(R.color.title_dark_blue);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, 10, 0, 10);
        // Clearing first lets populateProfiles run again without duplicating rows.
        profilesLayout.removeAllViews();

        for (ProfileManager.Profile p : PbgmApp.dataStore.getProfiles()) {
            TextView item = new TextView(activity);
            item.setGravity(Gravity.CENTER);
            item.setMinHeight(minHeight);
            item.setTextColor(textColor);
            item.setText(p.name);
            item.setBackgroundColor(Color.WHITE);
            profilesLayout.addView(item, rowParams);
            // This page is the click listener for every row, so onClick receives these TextViews;
            // the cast there depends on that.
            item.setOnClickListener(this);
        }

        currentProfileView.setText( PbgmApp.dataStore.getCurrentProfile().name );
    }

    @Override
    public void onClick(View v) {
        TextView item = (TextView) v;
        String str = item.getText().toString();
        currentProfileView.setText(str);

        // The name is committed to preferences before the data store switches.
        activity.getPrefs().edit().putString("pref_user_selected_profile", str).commit();
        PbgmApp.dataStore.selectProfile(str);
    }
}
