/*
 * Loads sets of audio and timing parameters from JSON, either the bundled asset profiles.json or a
 * copy imported into files/profile/extprofile.json. It picks the current set by a static mode: 2
 * selects P0 and 1 selects P1. The constructor prepares the profile and html directories and
 * publishes itself through getInstance. A caller must construct a manager and then call
 * loadProfiles or reloadProfiles before getCurrentProfile returns anything. Importing only copies
 * a file; the next reload parses it, and a broken external file falls back to the asset. A
 * model-to-profile table from the same JSON backs isBleMode.
 */
package com.OBDELIN.android.PBGM;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileManager {
	/**
	 * Static and overwritten by each constructor call, so the most recently built manager decides
	 * which profile name loadProfiles picks.
	 */
	private static int mode = 2;
	private ArrayList<Profile> profiles = new ArrayList<Profile>();
	private HashMap<String, String> modelProfileMap = new HashMap<String, String>();

	private Profile currentProfile;

	private Context context;
	private File externalProfileFile;
	private ArrayList<ProfileListener> listeners = new ArrayList<ProfileListener>();
	private File htmlDir;

	/**
	 * Set by the constructor; getInstance returns null before any manager exists and the newest
	 * one after that.
	 */
	private static ProfileManager instance;

	public ProfileManager(Context context, int modeVal) {
		instance = this;
		this.context = context;
		mode = modeVal;
		File homeDir = this.context.getFilesDir();
		// 检查Profile目录
		File profileDir = new File(homeDir, "profile");
		// A single mkdir suffices because the files directory already exists. A plain file with
		// the same name is deleted so the directory can be made.
		if (!profileDir.exists()) {
			profileDir.mkdir();
		} else if (profileDir.isFile()) {
			// 文件存在但不是目录，则删除文件后新建目录
			profileDir.delete();
			profileDir.mkdir();
		}
		externalProfileFile = new File(profileDir, "extprofile.json");

		// 检查html目录
		htmlDir = new File(profileDir, "html");
		// Created only when nothing exists at that path.
		if (!htmlDir.exists()) {
			htmlDir.mkdir();
		}
	}

	private int readInt(JSONObject jo, String name, int defVal) {
		// optInt yields defVal when the key is missing or its value cannot be converted to an int.
		return jo.optInt(name, defVal);
	}

	public static ProfileManager getInstance() {
		return instance;
	}

	private static void copyFile(File src, File dst) throws IOException {
		FileChannel inChannel = null, outChannel = null;
		try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			// Copies the whole source in one transfer starting at position 0. The output stream
			// truncates dst first, and the finally block closes the channels even when the
			// transfer throws.
			outChannel.transferFrom(inChannel, 0, inChannel.size());
		} finally {
			if (inChannel != null) {
				inChannel.close();
			}
			if (outChannel != null) {
				outChannel.close();
			}
		}
	}

	private String readDefaultProfile() {
		String fileBody = null;
		try {
			InputStream is = context.getAssets().open("profiles.json");
			// The buffer is sized from available(), filled by one read and decoded as UTF-8. Any
			// IOException returns null, which loadProfiles treats as nothing to load.
			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			fileBody = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return fileBody;
	}

	private String readExternalProfile() {
		String fileBody = null;
		try {
			// A missing file raises FileNotFoundException, which is an IOException, so that also
			// yields null. loadProfiles calls this only when the file exists.
			InputStream is = new FileInputStream(externalProfileFile);
			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			fileBody = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return fileBody;
	}

	public Profile findProfile(String name) {
		// Null or empty names match nothing.
		if (name == null || name.isEmpty()) {
			return null;
		}

		// An exact match, ignoring case, takes priority over the prefix pass below.
		for (Profile profile : profiles) {
			if (profile.name.equalsIgnoreCase(name)) {
				return profile;
			}
		}

		// Otherwise the first listed profile whose name begins the query wins, so p1-rev2 resolves
		// to P1. List order decides when several names are prefixes.
		for (Profile profile : profiles) {
			if (name.toLowerCase().startsWith(profile.name.toLowerCase())) {
				return profile;
			}
		}
		return null;
	}

	public void loadProfiles(boolean forceDefault) {
		String fileBody = null;
		// The external file is read only when it exists and forceDefault is false.
		if (forceDefault || !externalProfileFile.exists()) {
			fileBody = readDefaultProfile();
			Log.i("profileMgr", "Load default profile.");
		} else {
			fileBody = readExternalProfile();
			Log.i("profileMgr", "Load external profile.");
		}
		// A null body, or one under two characters, returns at once. That keeps the old state and
		// skips the default fallback.
		if (fileBody == null || fileBody.length() < 2) {
			return;
		}
		try {
			// Results go into temporaries so a parse failure leaves the previous list and map in
			// place. A list without the mode's profile is broken too.
			ArrayList<Profile> tmpProfiles = new ArrayList<Profile>();
			Profile current = null;

			JSONObject joConfig = new JSONObject(fileBody);
			JSONArray jaProfiles = joConfig.getJSONArray("profile_list");
			// Profiles are kept in file order, and the loop stops at the first one matching mode.
			// Entries after it never reach the list or findProfile.
			for (int i = 0; i < jaProfiles.length(); i++) {
				JSONObject jo = jaProfiles.getJSONObject(i);

				Profile pf = new Profile();
				pf.name = jo.getString("name");
				Log.i("profileMgr", "Profile: " + pf.name);

				pf.sampleRate = readInt(jo, "sample_rate", 44100);
				pf.clock = readInt(jo, "clock", 1000);
				pf.fakeByteNum = readInt(jo, "fake_byte_num", 0);
				pf.intervalBetweenBytes = readInt(jo, "interval_between_bytes", 0);
				pf.intervalPrefixCmd = readInt(jo, "interval_prefix_cmd", 0);
				pf.intervalPostfixCmd = readInt(jo, "interval_postfix_cmd", 0);
				pf.splitCmd = readInt(jo, "split_cmd", 1);
				pf.filter = readInt(jo, "filter", 0);
				pf.initValRedPer = readInt(jo, "init_val_red_per",1);
				pf.switchThreshold = readInt(jo, "switch_threshold",10000);
				pf.dctNum = readInt(jo, "dctnum",4);
				pf.audioSource = readInt(jo, "rres",6);
				pf.validVolMin = readInt(jo, "valid_vol_min",3000);
				pf.validVolMax =readInt(jo,"valid_vol_max",10000);
				pf.triggerThreshold = readInt(jo,"trigger_threshold",13500);
				pf.fixVolumnType = readInt(jo,"fix_volumn_type",1);
				pf.intervalPrefixGain = readInt(jo,"interval_prefix_gain",3000);

				tmpProfiles.add(pf);

				// Mode 2 wants P0 and mode 1 wants P1. Any other mode matches nothing, and the
				// load then fails below.
				if ((mode == 2 && pf.name.equals("P0")) ||
						(mode == 1 && pf.name.equals("P1"))) {
					current = pf;
					break;
				}
			}

			HashMap<String, String> tmpMap = new HashMap<String, String>();
			JSONArray jaMatches = joConfig.getJSONArray("match_table");
			JSONObject joMatch;
			for (int i = 0; i < jaMatches.length(); i++) {
				joMatch = jaMatches.getJSONObject(i);
				// Model keys are upper-cased for isBleMode's lookup; a repeated model keeps its
				// last entry.
				tmpMap.put(joMatch.getString("model").toUpperCase(), joMatch.getString("profile"));
			}

			// The new list and map replace the old ones together, and only after the match table
			// has also parsed. Listeners are then told about the new current profile.
			if (current == null)
				throw new JSONException("No profile for mode " + mode);
			profiles = tmpProfiles;
			modelProfileMap = tmpMap;
			setCurrentProfile(current);
		} catch (JSONException ex) {
			ex.printStackTrace();
			// The default reload passes forceDefault true, so it cannot recurse again. If the
			// asset is broken too, the previous profiles stay.
			if(!forceDefault){
				Log.w("profileMgr", "External profile broken, Re-load default profile.");
				loadProfiles(true);
			}
			return;
		}
	}

	public boolean setCurrentProfile(Profile profile) {
		// profile must be non-null because its name is read first. Listeners are called
		// synchronously in list order, and the result is always true.
		Log.i("profileMgr", "Current profile: " + profile.name);
		currentProfile = profile;
		for (ProfileListener pl : listeners) {
			pl.onProfileChanged();
		}
		return true;
	}

	public boolean importExternalProfile(File file) {
		if (!file.exists() || !file.isFile()) {
			return false;
		}
		// The old import is removed before copying and a failed copy does not bring it back.
		// Nothing is reloaded here, so reloadProfiles must follow for the new file to take effect.
		if (externalProfileFile.exists()) {
			externalProfileFile.delete();
		}
		try {
			copyFile(file, externalProfileFile);
		} catch (IOException ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean isAvailable() {
		// Always true, and isLicensed passes that result on.
		return true;
	}

	/**
	 * True while an imported external profile file is in place.
	 */
	public boolean isExtProfileEnabled() {
		return externalProfileFile.exists();
	}

	public boolean isLicensed() {
		return isAvailable();
	}

	/**
	 * True when this phone's model is listed in the match table; the keys are upper-cased, so the
	 * model is too.
	 */
	public boolean isBleMode() {
		// The map is empty before the first successful load, so this is false until then.
		return modelProfileMap.containsKey(Build.MODEL.toUpperCase());
	}

	public boolean importHtmlArchive(File file) {
		// 清除原内容
		AppUtils.deleteRecursive(htmlDir, false);

		// The unzip result becomes the method's result; the clearing above runs first either way.
		return AppUtils.unzip(file, htmlDir);
	}

	public boolean selectProfile(String profileName) {
		// A null or empty name clears the selection without notifying listeners and counts as
		// success.
		if (profileName == null || profileName.isEmpty()) {
			currentProfile = null;
			return true;
		}

		Profile profile = findProfile(profileName);
		// An unknown name returns false and leaves the current profile unchanged.
		if (profile == null)
			return false;
		return setCurrentProfile(profile);
	}

	public ArrayList<Profile> getProfiles() {
		// Returns the live list. Each successful load assigns a new list to the field, so a
		// reference held from earlier does not see the reload.
		return profiles;
	}

	public Profile getCurrentProfile() {
		return currentProfile;
	}

	public void reloadProfiles() {
		loadProfiles(false);
	}

	/**
	 * Fired by setCurrentProfile after every change, including each successful load.
	 */
	public interface ProfileListener {
		public void onProfileChanged();
	}

	/**
	 * One parameter set from profile_list. loadProfiles assigns every field from the key named in
	 * its readInt call, with audioSource read from rres. These initial values therefore apply only
	 * to a Profile that loadProfiles did not build.
	 */
	public static class Profile {
		public String name;

		public int sampleRate = -1;		//音频采样率
		public int clock = -1;
		public int fakeByteNum = -1;
		public int intervalBetweenBytes = -1;	//字节间延时
		public int intervalPrefixCmd = -1;	//命令前延时
		public int intervalPostfixCmd = -1;	//命令后延时
		public int splitCmd = -1;		//命令间是否停顿

		//数据采集的控制参数
		public int filter = -1;		//滤波器
		public int initValRedPer = 1;
		public int switchThreshold =1;
		public int dctNum =1 ;
		public int audioSource = 1;
		public int validVolMin = 1;
		public int validVolMax = 1;
		public int triggerThreshold = 1;
		public int fixVolumnType = 1;
		public int intervalPrefixGain = 1;

	}
}
