/*
 * Shows a settings menu as an icon-and-text list, and opens a sub-page for the row the user taps.
 * The list has six rows when PbgmApp.smartBgmBuild is set and four otherwise. setupViews fills
 * both the row list and the click handler from that same flag, so row positions and switch cases
 * line up. The meter-dependent rows open their pages only while PbgmActivity.sCurrentState is
 * WAIT_STRIP. Otherwise showNoMeterTemporarily swaps the list for a notice, and the shared
 * showListTask swaps it back either after one second or when the page closes.
 */
package com.OBDELIN.android.PBGM.pages;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.PbgmApp;
import com.OBDELIN.android.PBGM.IconTextAdapter;
import com.OBDELIN.android.PBGM2.R;

public class ConfigListPage extends BasePage {
    private ListView configList;
    private View noMeterView;

    /**
     * Builds the views before touching the pager adapter, so the list and its click handler exist
     * by the time the page is marked as pending.
     */
    public ConfigListPage(PbgmActivity activity, android.support.v4.view.ViewPager pager, int position, int returnPosition) {
        super(activity, pager, position, returnPosition);

        setupViews();

        android.support.v4.view.PagerAdapter pagerAdapter = pager.getAdapter();
        // setPendingPage is called only when the pager's adapter is the activity's own PageAdapter
        // type; with any other adapter the page is still built but this step is skipped.
        if (pagerAdapter instanceof PbgmActivity.PageAdapter) {
            ((PbgmActivity.PageAdapter) pagerAdapter).setPendingPage(position);
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onClose() {
        // Drops any restore still queued by showNoMeterTemporarily and then runs it at once, so
        // the page never closes with the list hidden behind the no-meter notice.
        activity.uiHandler.removeCallbacks(showListTask);
        showListTask.run();
    }

    /**
     * Restore step shared by the delayed post and onClose: hides the notice and shows the list
     * again, which undoes showNoMeterTemporarily.
     */
    Runnable showListTask = new Runnable() {
        @Override
        public void run() {
            noMeterView.setVisibility(View.GONE);
            configList.setVisibility(View.VISIBLE);
        }
    };

    public void setupViews() {
        View backButton = getRootView().findViewById(R.id.btnBack);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }
        noMeterView = getRootView().findViewById(R.id.imageNotifyNoMeter);
        // The list is looked up through the activity rather than through this page's root view,
        // unlike the back button and the notice image.
        configList = (ListView) activity.findViewById(R.id.lv_configpage);
        CharSequence[] configListItems;
        int[] imageRIDs;
        // The label array and the icon array must keep the same length and order, because the
        // adapter pairs them by index; the switch in onItemClick relies on this order too.
        if (PbgmApp.smartBgmBuild) {
            configListItems = new CharSequence[] {
                    activity.getString(R.string.str_config_unit),
                    activity.getString(R.string.str_config_glucose_level_judgment),
                    activity.getString(R.string.str_config_schedule_setting),
                    activity.getString(R.string.str_config_settings_download),
                    activity.getString(R.string.str_config_settings_del_meter_records),
                    activity.getString(R.string.str_config_settings_erase_database) };

            imageRIDs = new int[] {
                    R.drawable.ic_config_settings_unit,             // unit setting
                    R.drawable.ic_config_settings_glucose,          // glucose_level_judgment
                    R.drawable.ic_config_settings_schedule,         // schedule_setting
                    R.drawable.ic_config_settings_download,         // download_meter_records
                    R.drawable.ic_config_settings_delete,           // del_Meter_records
                    R.drawable.ic_config_settings_delete_all        // erase_database
            };
        } else {
            configListItems = new CharSequence[] {
                    activity.getString(R.string.str_config_unit),
                    activity.getString(R.string.str_config_glucose_level_judgment),
                    activity.getString(R.string.str_config_schedule_setting),
                    activity.getString(R.string.str_config_settings_erase_database) };

            imageRIDs = new int[] {
                    R.drawable.ic_config_settings_unit,             // unit setting
                    R.drawable.ic_config_settings_glucose,          // glucose_level_judgment
                    R.drawable.ic_config_settings_schedule,         // schedule_setting
                    R.drawable.ic_config_settings_delete_all        // erase_database
            };
        }

        IconTextAdapter configListAdapter = new IconTextAdapter(activity, R.layout.settings_list, configListItems, imageRIDs);
        configList.setAdapter(configListAdapter);
        configList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each position must match the index of its label in configListItems for the same
                // build flag; in the four-row build, position 3 is erase database rather than
                // download.
                if (PbgmApp.smartBgmBuild) {
                    switch (position) {
                        case 0:
                            // Every sub-page receives a fixed pager slot (6, 7, 9, 11, 12 or 13)
                            // and the current pager item as its return position, so its back
                            // action comes back to this list.
                            new UnitPage(activity, pager, 6, pager.getCurrentItem()).setBackLabel(R.string.str_config).setTitle(R.string.str_config_unit).show();
                            break;

                        case 1:
                            new GlucoseTargetScreen(activity, pager, 7, pager.getCurrentItem()).setBackLabel(R.string.str_config).setTitle(R.string.str_config_glucose_level_judgment).show();
                            break;

                        case 2:
                            new MealSchedulePage(activity, pager, 9, pager.getCurrentItem()).setBackLabel(R.string.str_config).setTitle(R.string.str_config_schedule_setting).show();
                            break;

                        case 3:
                            // Download and delete of meter records need a meter that is in the
                            // WAIT_STRIP state; in any other state the tap only flashes the
                            // no-meter notice and no page opens.
                            if (PbgmActivity.sCurrentState.equals(PbgmActivity.MeterState.WAIT_STRIP)) {
                                new DownloadRecordsPage(activity, pager, 11, pager.getCurrentItem()).setBackLabel(R.string.str_config).setTitle(R.string.str_config_settings_download).show();
                            } else {
                                showNoMeterTemporarily();
                            }
                            break;

                        case 4:
                            if (PbgmActivity.sCurrentState.equals(PbgmActivity.MeterState.WAIT_STRIP)) {
                                new DeleteRecordsPage(activity, pager, 12, pager.getCurrentItem()).setBackLabel(R.string.str_config).setTitle(R.string.str_config_settings_del_meter_records).show();
                            } else {
                                showNoMeterTemporarily();
                            }
                            break;

                        case 5:
                            new EraseDatabasePage(activity, pager, 13, pager.getCurrentItem()).setBackLabel(R.string.str_config).setTitle(R.string.str_config_settings_erase_database).show();
                            break;
                    }
                } else {
                    switch (position) {
                        case 0:
                            new UnitPage(activity, pager, 6, pager.getCurrentItem()).setBackLabel(R.string.str_config).setTitle(R.string.str_config_unit).show();
                            break;

                        case 1:
                            new GlucoseTargetScreen(activity, pager, 7, pager.getCurrentItem()).setBackLabel(R.string.str_config).setTitle(R.string.str_config_glucose_level_judgment).show();
                            break;

                        case 2:
                            new MealSchedulePage(activity, pager, 9, pager.getCurrentItem()).setBackLabel(R.string.str_config).setTitle(R.string.str_config_schedule_setting).show();
                            break;

                        case 3:
                            new EraseDatabasePage(activity, pager, 13, pager.getCurrentItem()).setBackLabel(R.string.str_config).setTitle(R.string.str_config_settings_erase_database).show();
                            break;
                    }
                }
            }
        });
    }

    /**
     * Hides the list and shows the notice on the UI thread, then posts showListTask to undo this
     * after 1000 ms; each call posts its own restore, and onClose removes every pending one.
     */
    void showNoMeterTemporarily() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                configList.setVisibility(View.GONE);
                noMeterView.setVisibility(View.VISIBLE);
            }
        });

        activity.uiHandler.postDelayed(showListTask, 1000);
    }
}
