/*
 * Runs once per process before any activity. It sets up the shared profile store and document
 * manager as static fields, then writes default reminder times into the default shared
 * preferences.
 */
package com.OBDELIN.android.PBGM;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PbgmApp extends Application {

	public static DocManager docManager;
	public static ProfileManager dataStore;

	/**
	 * Each flag compares the fixed string "PBGM2" with a build name, so with this value all three
	 * are false.
	 */
	public static boolean rdTestBuild = "PBGM2".equals("RDTest");
	public static boolean glucomailBuild = "PBGM2".equals("Glucomail");
	public static boolean smartBgmBuild = "PBGM2".equals("smartBGM");

	public static boolean debugEnabled = false;

	@Override
	public void onCreate() {
		super.onCreate();

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// All defaults go through this one editor. -1 marks a missing key, so only unset times are
		// written and times the user chose are kept.
		SharedPreferences.Editor ed = pref.edit();

		dataStore = new ProfileManager(getApplicationContext(), 2);
		dataStore.reloadProfiles();

		docManager = new DocManager(this);

		// initial reminder times:

		if (pref.getInt("pref_schedule_a", -1) == -1) {
			ed.putInt("pref_schedule_a", 300);
		}
		if (pref.getInt("pref_schedule_b", -1) == -1) {
			ed.putInt("pref_schedule_b", 420);
		}
		if (pref.getInt("pref_schedule_c", -1) == -1) {
			ed.putInt("pref_schedule_c", 660);
		}
		if (pref.getInt("pref_schedule_d", -1) == -1) {
			ed.putInt("pref_schedule_d", 780);
		}
		if (pref.getInt("pref_schedule_e", -1) == -1) {
			ed.putInt("pref_schedule_e", 1020);
		}
		if (pref.getInt("pref_schedule_f", -1) == -1) {
			ed.putInt("pref_schedule_f", 1140);
		}
		if (pref.getInt("pref_schedule_g", -1) == -1) {
			ed.putInt("pref_schedule_g", 1320);
		}
		// commit writes synchronously before onCreate returns, even when no default was added.
		ed.commit();

	}

}
