/*
 * Shows a preference screen built from the debug_switch_activity XML resource, with values stored
 * by the standard preference framework.
 */
package com.OBDELIN.android.PBGM;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.OBDELIN.android.PBGM2.R;

public class DebugSwitchActivity extends PreferenceActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.debug_switch_activity);
	}
}
