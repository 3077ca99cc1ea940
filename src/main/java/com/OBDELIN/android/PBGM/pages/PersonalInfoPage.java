/*
 * Edits and stores the user's personal details in the default SharedPreferences. The five text
 * fields are saved as one string joined with ",@,". Gender and smoking are ints (0 none, 1 first
 * button, 2 second button) and are written the moment a radio changes. Weight unit, height unit
 * and diabetes type are stored as string resource IDs, which loadPersonalInfo turns into text.
 * Text fields and the debug-only reserved fields are written only in onClose. onResume calls
 * loadPersonalInfo again, so a value picked on a ChoicePage or DiabetesTypePage shows up on
 * return.
 */
package com.OBDELIN.android.PBGM.pages;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.AppUtils;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.PbgmApp;
import com.OBDELIN.android.PBGM.PbgmPrefs;
import com.OBDELIN.android.PBGM2.R;

public class PersonalInfoPage extends BasePage
        implements View.OnClickListener, View.OnTouchListener, RadioGroup.OnCheckedChangeListener {
    private TextView diabetesTypeView;
    private TextView weightUnitView;
    private TextView heightUnitView;
    /**
     * Display text of the current weight unit, filled by loadPersonalInfo and passed to ChoicePage
     * as the preselected label.
     */
    String mStrWeightUnit;
    /**
     * Display text of the current height unit, used the same way as mStrWeightUnit.
     */
    String mHeightUnit;

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText ageField;
    private EditText weightField;
    private EditText heightField;
    private RadioGroup genderGroup;
    private RadioGroup smokeGroup;
    private RadioButton maleButton;
    private RadioButton femaleButton;
    private RadioButton yesButton;
    private RadioButton noButton;
    private LinearLayout reservedLayout;
    /**
     * Default preferences of the activity; every key this page reads or writes lives here.
     */
    private SharedPreferences preferences;

    public PersonalInfoPage(PbgmActivity activity, android.support.v4.view.ViewPager pager, int position, int returnPosition) {
        super(activity, pager, position, returnPosition);
        View backButton = getRootView().findViewById(R.id.btnBack);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goBack();
                }
            });
        }

        // Installs the hide-keyboard touch listener on every non-EditText view in the tree before
        // the individual fields are looked up.
        bindTouchListeners(getRootView());

        firstNameField = (EditText) getRootView().findViewById(R.id.edFirstName);
        lastNameField = (EditText)  getRootView().findViewById(R.id.edLastName);
        ageField = (EditText) getRootView().findViewById(R.id.edAge);
        weightField = (EditText) getRootView().findViewById(R.id.edWeight);
        heightField = (EditText) getRootView().findViewById(R.id.edHeight);
        diabetesTypeView = (TextView) getRootView().findViewById(R.id.edDiabetesType);
        weightUnitView = (TextView) getRootView().findViewById(R.id.textWeightUnit);
        heightUnitView = (TextView) getRootView().findViewById(R.id.textHeightUnit);
        genderGroup = (RadioGroup) getRootView().findViewById(R.id.genderRadioGroup);
        smokeGroup = (RadioGroup) getRootView().findViewById(R.id.smokeRadioGroup);
        maleButton = (RadioButton) getRootView().findViewById(R.id.radioMale);
        femaleButton = (RadioButton) getRootView().findViewById(R.id.radioFemale);
        yesButton = (RadioButton) getRootView().findViewById(R.id.radioYes);
        noButton = (RadioButton) getRootView().findViewById(R.id.radioNo);
        reservedLayout = (LinearLayout) getRootView().findViewById(R.id.reservedLayout);

        // The radio listeners are set before the stored choice is restored below, so restoring a
        // checked button fires onCheckedChanged and writes the same value back.
        genderGroup.setOnCheckedChangeListener(this);
        smokeGroup.setOnCheckedChangeListener(this);

        // Order here must match the order of the values array in onClose, since both sides map
        // fields to split positions by index.
        TextView[] fields = new TextView[] {
                firstNameField,
                lastNameField,
                ageField,
                weightField,
                heightField
        };

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // String.split drops trailing empty strings. "Ann,@,Lee,@,,@,,@," splits to two values, so
        // only the first two fields are set and the rest keep their layout text. With no stored
        // value, "" splits to one empty string, which clears the first field.
        String values[] = preferences.getString("personal_info_textview_pref", "").split(",@,");
        if (values.length > 0) {
            for (int i = 0; i < values.length; ++i) {
                fields[i].setText(values[i]);
            }
        }

        // 0 means no choice, and both buttons are unchecked; 1 checks the first button and 2 the
        // second; any other value leaves the buttons as they are.
        int genderPref = preferences.getInt("personal_info_gender_pref", 0);
        switch (genderPref) {
        case 0:
            maleButton.setChecked(false);
            femaleButton.setChecked(false);
            break;
        case 1:
            maleButton.setChecked(true);
            break;
        case 2:
            femaleButton.setChecked(true);
            break;
        }

        int smokePref = preferences.getInt("personal_info_smoke_pref", 0);
        switch (smokePref) {
        case 0:
            yesButton.setChecked(false);
            noButton.setChecked(false);
            break;
        case 1:
            yesButton.setChecked(true);
            break;
        case 2:
            noButton.setChecked(true);
            break;
        }

        // These touch listeners replace the ones bindTouchListeners did not set on EditTexts;
        // onTouch does nothing for an EditText, so touching a field keeps the keyboard open.
        firstNameField.setOnTouchListener(this);
        lastNameField.setOnTouchListener(this);
        ageField.setOnTouchListener(this);
        weightField.setOnTouchListener(this);
        heightField.setOnTouchListener(this);
        // These three views are not edited in place; a click opens a chooser page, handled in
        // onClick.
        diabetesTypeView.setOnClickListener(this);
        weightUnitView.setOnClickListener(this);
        heightUnitView.setOnClickListener(this);

        loadPersonalInfo();
    }

    /**
     * Runs its work on the UI thread because it writes to views, and it is also called from
     * onResume.
     */
    private void loadPersonalInfo() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The stored value is a resource ID. If it no longer resolves, getString throws
                // and the default unit text is used instead, though that default is not written
                // back to preferences.
                int resId = preferences.getInt("pref_weight_unit", R.string.str_weight_unit_kg);
                Log.i("personInfo", "resId:" + resId);
                String tmp;
                try {
                    tmp = activity.getString(resId);
                } catch (Exception e) {
                    e.printStackTrace();
                    tmp = activity.getString(R.string.str_weight_unit_kg);
                }
                mStrWeightUnit = tmp;
                weightUnitView.setText(mStrWeightUnit);
                Log.i("personInfo", "mStrWeightUnit:" + mStrWeightUnit);

                resId = preferences.getInt("pref_height_unit", R.string.str_height_unit_fitin);
                Log.i("personInfo", "resId:" + resId);
                try {
                    tmp = activity.getString(resId);
                } catch (Exception e) {
                    e.printStackTrace();
                    tmp = activity.getString(R.string.str_height_unit_fitin);
                }
                mHeightUnit = tmp;
                heightUnitView.setText(mHeightUnit);
                Log.i("personInfo", "mHeightUnit:" + heightUnitView);

                resId = preferences.getInt("pref_diabetes_type", R.string.str_none);
                Log.i("personInfo", "resId:" + resId);
                try {
                    tmp = activity.getString(resId);
                } catch (Exception e) {
                    e.printStackTrace();
                    tmp = activity.getString(R.string.str_none);
                }
                diabetesTypeView.setText(tmp);
                Log.i("personInfo", "tmp:" + tmp);

                // Outside debug builds the reserved section is hidden and nothing after this point
                // is loaded.
                if (!PbgmApp.debugEnabled) {
                    reservedLayout.setVisibility(View.GONE);
                    return;
                }
                String account = preferences.getString("pref_server_account", "");
                findTextView(R.id.edMobile).setText(account);

                String tel = preferences.getString("pref_personal_telphone", "");
                findTextView(R.id.edPhone).setText(tel);

                String email = preferences.getString("pref_personal_email", "");
                findTextView(R.id.edEmail).setText(email);

                // Runs from 1 to 20 because index 0 of numericFieldIds and stringFieldIds is a
                // placeholder; key suffixes and array slots share the same number.
                for (int i = 1; i <= 20; ++i) {
                    int val = preferences.getInt("pref_personal_reserved_numerics" + i, 0);
                    findTextView(numericFieldIds[i]).setText("" + val);
                    String text = preferences.getString("pref_personal_reserved_strings" + i, "");
                    findTextView(stringFieldIds[i]).setText(text);
                }

            }
        });
    }

    /**
     * Looks the ID up under this page's root view; the caller casts the result, so the ID must
     * name a TextView or subclass.
     */
    TextView findTextView(int id) {
        return (TextView) getRootView().findViewById(id);
    }

    /**
     * Walks the whole view tree depth-first. Each non-EditText view, groups included, gets a
     * listener that hides the keyboard and returns false, so taps still reach the view's own click
     * handling.
     */
    public void bindTouchListeners(View root) {
        // Hide the keyboard whenever a view other than an EditText is touched.
        if (!(root instanceof EditText)) {
            root.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    AppUtils.hideKeyboard(activity);
                    return false;
                }
            });
        }

        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)root).getChildCount(); ++i) {
                bindTouchListeners(((ViewGroup)root).getChildAt(i));
            }
        }
    }

    @Override
    public void onResume() {
        loadPersonalInfo();
    }

    @Override
    public void onClose() {
        // Saves everything typed on the page. Radio choices were already committed as they
        // changed, and unit and type choices are committed by their chooser pages.
        AppUtils.hideKeyboard(activity);

        SharedPreferences.Editor editor = preferences.edit();
        String[] values = new String[] {
                firstNameField.getText().toString(),
                lastNameField.getText().toString(),
                ageField.getText().toString(),
                weightField.getText().toString(),
                heightField.getText().toString()
        };

        // The separator must be the same ",@," used by split in the constructor, or the fields
        // will be misassigned on the next load. A field that itself contains ",@," would also
        // split apart.
        editor.putString("personal_info_textview_pref", PbgmPrefs.join(values, ",@,"));
        // Reserved fields are saved only in debug builds, mirroring loadPersonalInfo, which only
        // fills them when debugEnabled is set.
        if (PbgmApp.debugEnabled) {
            String tel = findTextView(R.id.edPhone).getText().toString();
            editor.putString("pref_personal_telphone", tel);

            String email = findTextView(R.id.edEmail).getText().toString();
            editor.putString("pref_personal_email", email);

            for (int i = 1; i <= 20; ++i) {
                // Integer.valueOf throws for "" or text such as "12a", which the catch below
                // handles per field, so one bad entry does not stop the loop.
                String val = findTextView(numericFieldIds[i]).getText().toString();
                try {
                    editor.putInt("pref_personal_reserved_numerics" + i, Integer.valueOf(val));
                } catch (NumberFormatException e) {
                    // Empty or non-numeric text keeps the stored number; the other fields are saved.
                    e.printStackTrace();
                }
                String text = findTextView(stringFieldIds[i]).getText().toString();
                editor.putString("pref_personal_reserved_strings" + i, text);
            }
        }

        // commit writes synchronously and all the puts above land together.
        editor.commit();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both radio groups share this listener, so the button ID alone decides which key is
        // written. When a group is cleared, checkedId matches none of the buttons and nothing is
        // stored.
        if (checkedId == R.id.radioMale) {
            preferences.edit().putInt("personal_info_gender_pref", 1).commit();
        }
        else if (checkedId == R.id.radioFemale) {
            preferences.edit().putInt("personal_info_gender_pref", 2).commit();
        }
        else if (checkedId == R.id.radioYes) {
            preferences.edit().putInt("personal_info_smoke_pref", 1).commit();
        }
        else if (checkedId == R.id.radioNo) {
            preferences.edit().putInt("personal_info_smoke_pref", 2).commit();
        }
    }

    @Override
    public void onClick(View v) {
        // ChoicePage gets pager slot 16, the current item to return to, the current label, and the
        // two unit string IDs. The listener maps choice 1 to the first ID and choice 2 to the
        // second and ignores any other value; the new text appears through onResume.
        if(v.equals(weightUnitView)){
            new ChoicePage(activity, pager, 16,
                    pager.getCurrentItem(), mStrWeightUnit,
                    R.string.str_weight_unit_kg, R.string.str_weight_unit_lbs, new ChoicePage.ChoiceListener() {
                        @Override
                        public void onChoose(int choice) {
                            if (choice == 1) {
                                preferences.edit()
                                        .putInt("pref_weight_unit", R.string.str_weight_unit_kg)
                                        .commit();
                            } else if (choice == 2) {
                                preferences.edit()
                                        .putInt("pref_weight_unit", R.string.str_weight_unit_lbs)
                                        .commit();
                            }
                        }
                    }
            )
            .setBackLabel(this.title)
            .show();
        }
        // Same pattern as the weight unit: choice 1 stores the ft/in string ID and choice 2 the cm
        // string ID.
        if(v.equals(heightUnitView)){
            new ChoicePage(activity, pager, 16,
                    pager.getCurrentItem(), mHeightUnit,
                    R.string.str_height_unit_fitin, R.string.str_height_unit_cm, new ChoicePage.ChoiceListener() {
                        @Override
                        public void onChoose(int choice) {
                            if (choice == 1) {
                                preferences.edit()
                                        .putInt("pref_height_unit", R.string.str_height_unit_fitin)
                                        .commit();
                            } else if (choice == 2) {
                                preferences.edit()
                                        .putInt("pref_height_unit", R.string.str_height_unit_cm)
                                        .commit();
                            }
                        }
                    }
            )
            .setBackLabel(this.title)
            .show();
        }
        // DiabetesTypePage writes pref_diabetes_type itself; this page only reads it back in
        // loadPersonalInfo.
        if(v.equals(diabetesTypeView)){
            new DiabetesTypePage(activity, pager, 17, pager.getCurrentItem())
                    .setBackLabel(this.title)
                    .show();
        }
    }

    /**
     * Returns false so the touch is never consumed and the normal focus and click handling still
     * happens.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!(v instanceof EditText)) {
            AppUtils.hideKeyboard(activity);
        }

        return false;
    }

    /**
     * Index 0 is unused so that index i matches key suffix i; the array needs 21 entries for the
     * 1..20 loops.
     */
    int[] numericFieldIds = new int[] {
            0,
            R.id.edreserved_numerics1,
            R.id.edreserved_numerics2,
            R.id.edreserved_numerics3,
            R.id.edreserved_numerics4,
            R.id.edreserved_numerics5,
            R.id.edreserved_numerics6,
            R.id.edreserved_numerics7,
            R.id.edreserved_numerics8,
            R.id.edreserved_numerics9,
            R.id.edreserved_numerics10,
            R.id.edreserved_numerics11,
            R.id.edreserved_numerics12,
            R.id.edreserved_numerics13,
            R.id.edreserved_numerics14,
            R.id.edreserved_numerics15,
            R.id.edreserved_numerics16,
            R.id.edreserved_numerics17,
            R.id.edreserved_numerics18,
            R.id.edreserved_numerics19,
            R.id.edreserved_numerics20,
    };

    /**
     * Same layout as numericFieldIds, with 0 as a placeholder and slots 1 to 20 matching the
     * string key suffixes.
     */
    int[] stringFieldIds = new int[] {
            0,
            R.id.edreserved_strings1,
            R.id.edreserved_strings2,
            R.id.edreserved_strings3,
            R.id.edreserved_strings4,
            R.id.edreserved_strings5,
            R.id.edreserved_strings6,
            R.id.edreserved_strings7,
            R.id.edreserved_strings8,
            R.id.edreserved_strings9,
            R.id.edreserved_strings10,
            R.id.edreserved_strings11,
            R.id.edreserved_strings12,
            R.id.edreserved_strings13,
            R.id.edreserved_strings14,
            R.id.edreserved_strings15,
            R.id.edreserved_strings16,
            R.id.edreserved_strings17,
            R.id.edreserved_strings18,
            R.id.edreserved_strings19,
            R.id.edreserved_strings20,
    };
}
