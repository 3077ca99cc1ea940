/*
 * Reads and writes the app's settings in the default SharedPreferences: document version numbers,
 * a license flag, the last meter code and model, the last strip model and a seven-point schedule.
 * It also maps a time value onto a code using that schedule, and builds log file paths.
 * getSchedule's array is the intended input to getSlotCode. updateLogDate has to run before
 * getLogZipFile for the zip name to carry a date. Every write uses commit, which finishes before
 * the setter returns.
 */
package com.OBDELIN.android.PBGM;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.OBDELIN.android.PBGM2.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PbgmPrefs {
	public static final String profileNames[] = { "P1" };
	/**
	 * Written only by updateLogDate and read by getLogZipFile; it stays null until the first
	 * update.
	 */
	private static String logDate;

	/**
	 * 根据当前时间即schedule参数返回条带代码
	 * @param schedule	条带更换时刻表 as {@link #getSchedule(Context)}
	 * @param t			当前时间
	 * @return 		条带代码 2字节(0x0000 to 0xFFFF)
	 */
	public static int getSlotCode(int[] schedule, int t){
		// Arrays shorter than seven return 0xFF00 before any test, which getSchedule's output
		// never triggers. Each later test checks whether t lies strictly between schedule[k-1] and
		// schedule[k]. When schedule[k] is smaller than schedule[k-1], the window wraps past the
		// top, so t matches if it is above the start or below the end. Tests run in order and the
		// first match wins.
		if(schedule.length < 7){
			return 0xFF00;
		}else
		if((schedule[1] > schedule[0] && t > schedule[0] && t < schedule[1]) ||
			(schedule[1] < schedule[0] && (t > schedule[0] || t < schedule[1])) ){
			// With getSchedule's defaults, t = 400 lies in (300, 420) and returns 0xFF01. t = 700
			// fails the first two windows and lands in (660, 780), returning 0xFF02.
			return 0xFF01;
		}else
		if((schedule[2] > schedule[1] && t > schedule[1] && t < schedule[2]) ||
			(schedule[2] < schedule[1] && (t > schedule[1] || t < schedule[2])) ){
			return 0x7701;
		}else
		if((schedule[3] > schedule[2] && t > schedule[2] && t < schedule[3]) ||
			(schedule[3] < schedule[2] && (t > schedule[2] || t < schedule[3])) ){
			return 0xFF02;
		}else
		if((schedule[4] > schedule[3] && t > schedule[3] && t < schedule[4]) ||
			(schedule[4] < schedule[3] && (t > schedule[3] || t < schedule[4])) ){
			return 0x7702;
		}else
		if((schedule[5] > schedule[4] && t > schedule[4] && t < schedule[5]) ||
			(schedule[5] < schedule[4] && (t > schedule[4] || t < schedule[5])) ){
			return 0xFF04;
		}else
		if((schedule[6] > schedule[5] && t > schedule[5] && t < schedule[6]) ||
			(schedule[6] < schedule[5] && (t > schedule[5] || t < schedule[6])) ){
			return 0x7704;
		}
		// Reached when no window matched. That happens when t equals any boundary, since the
		// comparisons are strict, when adjacent boundaries are equal, or when t is outside every
		// window. With the defaults, 200 and 1400 both land here, because the span from
		// schedule[6] back to schedule[0] is never tested.
		return 0x7708;
	}

	public static File getLogDir(){
		// AppUtils decides. When external storage is not mounted, the path sits under the private
		// files dir of the static PbgmActivity.sAppContext. Only a File is built; no directory is
		// created.
		if(AppUtils.isExternalStorageMounted()){
			return new File(Environment.getExternalStorageDirectory(), "pbgm_log");
		}else{
			return new File(PbgmActivity.sAppContext.getFilesDir(), "pbgm_log");
		}
	}

	public static File getLogZipFile(File dir){
		// A null dir means the default location from getLogDir.
		if(dir == null){
			dir = getLogDir();
		}
		// Dots are removed from the release only, so 4.4.2 becomes 442, and the return below then
		// strips every space from the whole name. If updateLogDate was never called, the date part
		// reads null.
		String logName = String.format("%s_%s_%s_%s_logs.zip", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE.replace(".", ""), logDate);

		return new File(dir, logName.replace(" ",""));
	}

	public static String join(String[] parts, String separator){
		// No separator goes before the first part, so {a,b,c} joined with a comma gives a,b,c. An
		// empty array gives an empty string.
		StringBuffer stringBuffer = new StringBuffer();
		for(int index = 0; index < parts.length; index++){
			if(index != 0){
				stringBuffer.append(separator);
			}
			stringBuffer.append(parts[index]);
		}
		return stringBuffer.toString();
	}

	/**
	 * 设置协议文档版本
	 */
	public static void setAgreementVersion(Context context, long version){
		// saveLong's commit result is not passed on to the caller; the other version setters do
		// the same.
		saveLong(context,"pref_document_agreement_ver", version);
	}

	/**
	 * 设置许可状态
	 */
	public static void setSwLicense(Context context, boolean licensed){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("pref_sw_license", licensed);
		// The boolean from commit is discarded here, unlike setMeterCode and setMeterModel, which
		// return it.
		editor.commit();
	}

	/**
	 * 获取是否记录日志设置
	 */
	public static boolean isRecordLogEnabled(Context context){
		// The key comes from a string resource rather than a literal. The result is false when
		// nothing was stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				context.getString(R.string.pref_debug_record_log), false);
	}

	/**
	 * 将读测到的表类型code值保存到偏好设置
	 * @param context 环境
	 * @param code 表类型code
	 */
	public static boolean setMeterCode(Context context, int code){
		SharedPreferences.Editor defaultSp = PreferenceManager.getDefaultSharedPreferences(context).edit();
		defaultSp.putInt("pref_meter_code", code);
		// Returns whether the commit succeeded; getMeterCode reads the same key with 255 as its
		// default.
		return defaultSp.commit();
	}

	/**
	 * 设置最近一次测量表型号
	 * @param context 应用环境
	 * @param model 表型号
	 */
	public static boolean setMeterModel(Context context, String model){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("pref_meter_model", model);
		// Returns commit's result; getMeterModel reads the value back, giving an empty string when
		// unset.
		return editor.commit();
	}

	/**
	 * Shared writer for every document version key; loadLong reads them back.
	 */
	private static boolean saveLong(Context context, String key, long value){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putLong(key, value);
		return editor.commit();
	}

	/** 获取系统当前日期时间，用于日志命名 */
	public static void updateLogDate(){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
		// Minute resolution, so zips named within the same minute get the same name.
		logDate = sdf.format(new Date(new Date().getTime()));
	}

	/**
	 * 设置说明书版本
	 */
	public static void setInstructionVersion(Context context, long version){
		saveLong(context,"pref_document_instruction_ver", version);
	}

	/**
	 * 保存最近使用条带型号
	 */
	public static boolean setStripModel(Context context, String model){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("pref_strip_model", model);
		// getStripModel reads this back, giving an empty string when unset.
		return editor.commit();
	}

	public static int[] getSchedule(Context context){
		// Always seven entries, each falling back to its own default when unset. Values are
		// returned as stored, with no check that they ascend.
		int[] schedule = new int[7];
		SharedPreferences defaultSp = PreferenceManager.getDefaultSharedPreferences(context);
		schedule[0] = defaultSp.getInt("pref_schedule_a", 300);
		schedule[1] = defaultSp.getInt("pref_schedule_b", 420);
		schedule[2] = defaultSp.getInt("pref_schedule_c", 660);
		schedule[3] = defaultSp.getInt("pref_schedule_d", 780);
		schedule[4] = defaultSp.getInt("pref_schedule_e", 1020);
		schedule[5] = defaultSp.getInt("pref_schedule_f", 1140);
		schedule[6] = defaultSp.getInt("pref_schedule_g", 1320);
		return schedule;
	}

	public final static int getMeterCode(Context context){
		SharedPreferences defaultSp = PreferenceManager.getDefaultSharedPreferences(context);
		// 255 comes back when setMeterCode never stored a code.
		return defaultSp.getInt("pref_meter_code", 255);
	}

	private final static long loadLong(Context context,String key){
		SharedPreferences defaultSp = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 stands for "never saved", so a caller cannot tell it apart from a stored -1.
		return defaultSp.getLong(key, -1);
	}

	/**
	 * 设置表相关信息版本
	 */
	public static void setMeterAboutVersion(Context context, long version){
		saveLong(context,"pref_document_meter_about_ver", version);
	}

	/**
	 * 获取最近一次测量表型号
	 * @param context 应用环境
	 * @return 表型号
	 */
	public final static String getMeterModel(Context context){
		SharedPreferences defaultSp = PreferenceManager.getDefaultSharedPreferences(context);
		return defaultSp.getString("pref_meter_model", "");
	}

	/**
	 * 设置应用相关信息版本
	 */
	public static void setAppAboutVersion(Context context, long version){
		saveLong(context,"pref_document_app_about_ver", version);
	}

	/**
	 * 获取最近一次使用条带型号
	 * @param context 应用环境
	 * @return 条带型号
	 */
	public final static String getStripModel(Context context){
		SharedPreferences defaultSp = PreferenceManager.getDefaultSharedPreferences(context);
		return defaultSp.getString("pref_strip_model", "");
	}

	/**
	 * 设置公司相关信息版本
	 */
	public static void setCompanyAboutVersion(Context context, long version){
		// The key is spelled pref_document_compacy_about_ver here and in getCompanyAboutVersion,
		// so reads and writes stay paired. Changing only one spelling would orphan the stored
		// value.
		saveLong(context,"pref_document_compacy_about_ver", version);
	}

	/**
	 * 获取协议文档版本
	 */
	public final static long getAgreementVersion(Context context){
		// Returns -1 until setAgreementVersion has stored a value.
		return loadLong(context, "pref_document_agreement_ver");
	}

	/**
	 * 获取说明书版本
	 */
	public final static long getInstructionVersion(Context context){
		return loadLong(context, "pref_document_instruction_ver");
	}

	/**
	 * 获取表相关信息版本
	 */
	public final static long getMeterAboutVersion(Context context){
		return loadLong(context, "pref_document_meter_about_ver");
	}

	/**
	 * 获取APP相关信息版本
	 */
	public final static long getAppAboutVersion(Context context){
		return loadLong(context, "pref_document_app_about_ver");
	}

	/**
	 * 获取公司相关信息版本
	 */
	public final static long getCompanyAboutVersion(Context context){
		return loadLong(context, "pref_document_compacy_about_ver");
	}

	/**
	 * 获取许可状态
	 */
	public static boolean isSwLicensed(Context context){
		// False until setSwLicense(true) has been committed.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_sw_license", false);
	}
}
