/*
 * Turns timestamps stored as yyyyMMddHHmmss longs into chart axis windows at six zoom levels:
 * minute ticks over an hour, hourly ticks over a day, daily ticks over eight and thirty days,
 * five-day ticks over about ninety days, and monthly ticks over a year. Each scale parses a key
 * with keyFormat, steps its own Calendar in its unit, and formats the result back into a key.
 * windowCentered or windowEnding refills the labels map and sets firstKey and lastKey, which label
 * then reads, so label describes whichever window was built last. In each scale, shift and diff
 * move and measure keys in the same unit the window steps by.
 */
package com.OBDELIN.android.PBGM;

import android.content.Context;

import com.OBDELIN.android.PBGM2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class TimeScales {
	/**
	 * Shared contract: align snaps a key onto the scale's grid, shift moves a key by a count of
	 * units, diff counts whole units from key1 to key2, and the window methods fill labels with
	 * one entry per tick.
	 */
	public static abstract class BaseScale {
		// keys are timestamps written as yyyyMMddHHmmss numbers
		public SimpleDateFormat keyFormat;
		/**
		 * Maps tick key to tick text in ascending time order, because insertion order is kept.
		 * Every window call clears and refills it and returns the same object, so a result
		 * returned earlier changes when a new window is built.
		 */
		protected LinkedHashMap<Long,String> labels;
		/**
		 * Inclusive bounds of the last built window; both stay 0 until a window method runs.
		 */
		public long firstKey=0,lastKey=0;
		/**
		 * String resource id of the unit name; label fills the last placeholder of its pattern
		 * with it.
		 */
		int unitRes=0;
		public BaseScale(){
			// Parses and formats in the device's default time zone, so keys are local wall-clock
			// times.
			keyFormat=new SimpleDateFormat("yyyyMMddHHmmss");
			labels=new LinkedHashMap<Long,String>();
		}
		public abstract long align(long key);
		public abstract long shift(long key,int size);
		public abstract long diff(long key1,long key2);
		public abstract String label(Context context);
		/**
		 * windowCentered puts the aligned key near the middle of the window, while windowEnding
		 * makes it the last tick.
		 */
		public abstract Map<Long,String> windowCentered(long key);
		public abstract Map<Long,String> windowEnding(long key);
		public Map<Long,String> getLabels(){
			return labels;
		}
		public int getUnitRes() {
			return unitRes;
		}
	}
	/**
	 * One-hour window of sixty minute ticks.
	 */
	public static class HourScale extends BaseScale {
		private String labelPattern;
		private SimpleDateFormat format;
		/**
		 * Shared by shift and both window methods; each call resets it from the parsed key before
		 * stepping.
		 */
		private Calendar calendar;
		public HourScale(){
			calendar=Calendar.getInstance();
			format=new SimpleDateFormat("yyyy/MM/dd HH:mm");
			labelPattern="%s-%s     %s (%s)";
			unitRes=R.string.str_unit_hour;
		}
		@Override
		public long align(long key) {
			// Drops the seconds, so a key ending in 143527 becomes one ending in 143500.
			return (key/100)*100;
		}
		@Override
		public long shift(long key,int size){
			// Calendar.add carries across hour, day and month boundaries. If the key does not
			// parse, it is returned unchanged.
			try {
				Date date=keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				calendar.add(Calendar.MINUTE,size);
				key=Long.parseLong(keyFormat.format(calendar.getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return key;
		}
		@Override
		public long diff(long key1,long key2){
			long result=0;
			try {
				Date date1=keyFormat.parse(Long.toString(key1));
				Date date2=keyFormat.parse(Long.toString(key2));
				// Whole minutes from key1 to key2, negative when key2 is earlier. Integer division
				// truncates toward zero, and an unparseable key gives 0.
				result=(date2.getTime()-date1.getTime())/(60*1000);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		public String label(Context context){
			String result=null;
			try {
				String begin,end,center;
				// Needs a built window because it reads firstKey. For a window starting at 14:00,
				// begin is the full date and time, end is 15:00 and the centre is 14:30.
				// Characters 11 to 16 of the yyyy/MM/dd HH:mm text are the HH:mm part.
				Date date=keyFormat.parse(Long.toString(firstKey));
				begin=format.format(date);
				date.setTime(date.getTime()+1*60*60*1000);
				end=format.format(date).substring(11,16);
				date.setTime(date.getTime()-30*60*1000);
				center=format.format(date).substring(11,16);
				result=String.format(labelPattern, begin,end,center,context.getString(getUnitRes()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return result;
		}
		/**
		 * Whole hours read like 14:00, other multiples of five minutes show only the minute, such
		 * as 35, and the remaining ticks get empty text, so only every fifth tick carries a label.
		 */
		public String formatTick(Calendar calendar){
			int hour,minutes;
			hour=calendar.get(Calendar.HOUR_OF_DAY);
			minutes=calendar.get(Calendar.MINUTE);
			if(minutes==0){
				return hour+":00";
			}else
			if(minutes%5==0){
				return Integer.toString(minutes);
			}else{
				return "";
			}
		}
		@Override
		public Map<Long, String> windowCentered(long key) {
			labels.clear();
			// An aligned key of 14:30 gives ticks from 14:00 through 14:59, so firstKey is 30
			// minutes before the key and lastKey is 29 minutes after it.
			key=align(key);
			Long nextKey=0L;
			try {
				Date date=keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				calendar.add(Calendar.MINUTE, -30);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// If the key did not parse, the calendar still holds the time from its previous use,
			// and the window is built from that time.
			firstKey=Long.parseLong(keyFormat.format(calendar.getTime()));
			nextKey=firstKey;
			for(int i=0;i<60;i++){
				nextKey=Long.parseLong(keyFormat.format(calendar.getTime()));
				labels.put(nextKey, formatTick(calendar));
				calendar.add(Calendar.MINUTE, 1);
			}
			lastKey=nextKey;
			return labels;
		}
		@Override
		public Map<Long, String> windowEnding(long key){
			labels.clear();
			// Starting 59 minutes back makes the aligned key the sixtieth and last tick.
			key=align(key);
			Long nextKey=0L;
			try {
				lastKey=key;
				Date date=keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				calendar.add(Calendar.MINUTE,-59);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			firstKey=Long.parseLong(keyFormat.format(calendar.getTime()));
			nextKey=firstKey;
			for(int i=0;i<60;i++){
				nextKey=Long.parseLong(keyFormat.format(calendar.getTime()));
				labels.put(nextKey, formatTick(calendar));
				calendar.add(Calendar.MINUTE, 1);
			}
			lastKey=nextKey;
			return labels;
		}
	}
	/**
	 * One-day window of 24 hourly ticks.
	 */
	public static class DayScale extends BaseScale {
		private String labelPattern;
		private SimpleDateFormat format;
		private Calendar calendar;
		public DayScale(){
			super();
			calendar=Calendar.getInstance();
			format=new SimpleDateFormat("yyyy/MM/dd HH:mm");
			labelPattern="%s-%s     %s (%s)";
			unitRes=R.string.str_unit_day;
		}
		@Override
		public long diff(long key1,long key2){
			long result=0;
			try {
				Date date1=keyFormat.parse(Long.toString(key1));
				Date date2=keyFormat.parse(Long.toString(key2));
				// Whole hours between the two keys, truncated toward zero.
				result=(date2.getTime()-date1.getTime())/(60*60*1000);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		public long shift(long key,int size){
			try {
				Date date=keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				calendar.add(Calendar.HOUR_OF_DAY,size);
				key=Long.parseLong(keyFormat.format(calendar.getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return key;
		}
		@Override
		public long align(long key) {
			// Drops minutes and seconds but keeps the hour, so a key ending in 143527 becomes one
			// ending in 140000.
			return (key/10000)*10000;
		}
		@Override
		public String label(Context context){
			String result=null;
			try {
				String begin,end,center;
				Date date=keyFormat.parse(Long.toString(firstKey));
				// begin and end are the yyyy/MM/dd part of firstKey and of firstKey plus 24 hours.
				// The centre, 12 hours after firstKey, keeps month, day and time through
				// substring(5).
				begin=format.format(date).substring(0,10);
				date.setTime(date.getTime()+24*60*60*1000);
				end=format.format(date).substring(0,10);
				date.setTime(date.getTime()-12*60*60*1000);
				center=format.format(date).substring(5);
				result=String.format(labelPattern, begin,end,center,context.getString(getUnitRes()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return result;
		}
		public String formatTick(Calendar calendar){
			// Midnight ticks show month/day, with +1 because MONTH is zero-based. Other even hours
			// show the hour number, and odd hours stay blank.
			if (calendar.get(Calendar.HOUR_OF_DAY)==0){
				return (calendar.get(Calendar.MONTH)+1)+"/"+calendar.get(Calendar.DAY_OF_MONTH);
			}else {
				if ((calendar.get(Calendar.HOUR_OF_DAY)%2)==0)
					return Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
				else return "";
			}
		}
		@Override
		public Map<Long, String> windowCentered(long key) {
			labels.clear();
			key=align(key);
			Long nextKey=0L;
			try {
				Date date=keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				// Going twelve hours back, the 24 ticks cover key minus 12 hours through key plus
				// 11 hours.
				calendar.add(Calendar.HOUR_OF_DAY, -12);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			firstKey=Long.parseLong(keyFormat.format(calendar.getTime()));
			nextKey=firstKey;
			for(int i=0;i<24;i++){
				nextKey=Long.parseLong(keyFormat.format(calendar.getTime()));
				labels.put(nextKey, formatTick(calendar));
				calendar.add(Calendar.HOUR_OF_DAY,1);
			}
			lastKey=nextKey;
			return labels;
		}
		@Override
		public Map<Long, String> windowEnding(long key){
			labels.clear();
			key=align(key);
			Long nextKey=0L;
			try {
				lastKey=key;
				Date date=keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				// Going 23 hours back makes the aligned key the last of the 24 ticks.
				calendar.add(Calendar.HOUR_OF_DAY,-23);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			firstKey=Long.parseLong(keyFormat.format(calendar.getTime()));
			nextKey=firstKey;
			for(int i=0;i<24;i++){
				nextKey=Long.parseLong(keyFormat.format(calendar.getTime()));
				labels.put(nextKey, formatTick(calendar));
				calendar.add(Calendar.HOUR_OF_DAY,1);
			}
			lastKey=nextKey;
			return labels;
		}
	}
	/**
	 * Eight-day window of daily ticks at midnight.
	 */
	public static class WeekScale extends BaseScale {
		private String labelPattern;
		private SimpleDateFormat format;
		private Calendar calendar;
		public WeekScale(){
			calendar=Calendar.getInstance();
			format=new SimpleDateFormat("yyyy/MM/dd HH:mm");
			labelPattern="%s-%s     %s (%s)";
			unitRes=R.string.str_unit_week;
		}
		@Override
		public long align(long key) {
			// Drops HHmmss so the key lands on midnight of its day.
			return (key/1000000)*1000000;
		}
		@Override
		public long shift(long key,int size){
			try {
				Date date=keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				// Adding to DAY_OF_YEAR rolls into the next or previous year as needed.
				calendar.add(Calendar.DAY_OF_YEAR,size);
				key=Long.parseLong(keyFormat.format(calendar.getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return key;
		}
		@Override
		public long diff(long key1,long key2){
			long result=0;
			try {
				Date date1=keyFormat.parse(Long.toString(key1));
				Date date2=keyFormat.parse(Long.toString(key2));
				result=(date2.getTime()-date1.getTime())/(24*60*60*1000);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		public String label(Context context){
			String result=null;
			try {
				String begin,end,center;
				Date date=keyFormat.parse(Long.toString(firstKey));
				begin=format.format(date).substring(0,10);
				// end is firstKey plus eight days, one day past lastKey, and the centre lies four
				// days after firstKey. All three keep only the yyyy/MM/dd part.
				date.setTime(date.getTime()+24*60*60*1000*8);
				end=format.format(date).substring(0,10);
				date.setTime(date.getTime()-24*60*60*1000*4);
				center=format.format(date).substring(0,10);
				result=String.format(labelPattern, begin,end,center,context.getString(getUnitRes()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return result;
		}
		public String formatTick(Calendar calendar){
			// The first of a month shows month/day; other days show just the day number.
			if (calendar.get(Calendar.DAY_OF_MONTH)==1){
				return (calendar.get(Calendar.MONTH)+1)+"/"+calendar.get(Calendar.DAY_OF_MONTH);
			}else{
				return  Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
			}
		}
		@Override
		public Map<Long, String> windowCentered(long key) {
			labels.clear();
			key=align(key);
			Long nextKey=0L;
			try {
				Date date=keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				// Going four days back, the eight ticks run from key minus 4 to key plus 3 days.
				calendar.add(Calendar.DAY_OF_YEAR, -4);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			firstKey=Long.parseLong(keyFormat.format(calendar.getTime()));
			nextKey=firstKey;
			for(int i=0;i<8;i++){
				nextKey=Long.parseLong(keyFormat.format(calendar.getTime()));
				labels.put(nextKey, formatTick(calendar));
				calendar.add(Calendar.DAY_OF_YEAR,1);
			}
			lastKey=nextKey;
			return labels;
		}
		@Override
		public Map<Long, String> windowEnding(long key){
			labels.clear();
			key=align(key);
			Long nextKey=0L;
			try {
				Date date=keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				// Going seven days back, the eight ticks put the aligned day last.
				calendar.add(Calendar.DAY_OF_YEAR,-7);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			firstKey=Long.parseLong(keyFormat.format(calendar.getTime()));
			nextKey=firstKey;
			for(int i=0;i<8;i++){
				nextKey=Long.parseLong(keyFormat.format(calendar.getTime()));
				labels.put(nextKey, formatTick(calendar));
				calendar.add(Calendar.DAY_OF_YEAR,1);
			}
			lastKey=nextKey;
			return labels;
		}
	}
	/**
	 * Thirty-day window of daily ticks.
	 */
	public static class MonthScale extends BaseScale {
		private String labelPattern;
		private SimpleDateFormat format;
		private Calendar calendar;
		public MonthScale(){
			calendar=Calendar.getInstance();
			format=new SimpleDateFormat("yyyy/MM/dd HH:mm");
			labelPattern="%s-%s     %s (%s)";
			unitRes=R.string.str_unit_month;
		}
		@Override
		public long align(long key) {
			return (key/1000000)*1000000;
		}
		@Override
		public long shift(long key,int size){
			try {
				Date date=keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				// size counts days here, not months.
				calendar.add(Calendar.DAY_OF_YEAR,size);
				key=Long.parseLong(keyFormat.format(calendar.getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return key;
		}
		@Override
		public long diff(long key1,long key2){
			long result=0;
			try {
				Date date1=keyFormat.parse(Long.toString(key1));
				Date date2=keyFormat.parse(Long.toString(key2));
				result=(date2.getTime()-date1.getTime())/(24*60*60*1000);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		public String label(Context context){
			String result=null;
			try {
				String begin,end,center;
				Date date=keyFormat.parse(Long.toString(firstKey));
				begin=format.format(date).substring(0,10);
				// The 30L keeps the product in long range, since thirty days in milliseconds
				// exceeds int. end is firstKey plus 30 days, and the centre falls 15 days after
				// firstKey.
				date.setTime(date.getTime()+30L*24*60*60*1000);
				end=format.format(date).substring(0,10);
				date.setTime(date.getTime()-15*24*60*60*1000);
				center=format.format(date).substring(0,10);
				result=String.format(labelPattern, begin,end,center,context.getString(getUnitRes()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return result;
		}
		public String formatTick(Calendar calendar){
			// Day 1 shows month/day, even days show the day number, and odd days after the first
			// stay blank.
			if (calendar.get(Calendar.DAY_OF_MONTH)==1){
				return (calendar.get(Calendar.MONTH)+1)+"/"+calendar.get(Calendar.DAY_OF_MONTH);
			}else{
				if (calendar.get(Calendar.DAY_OF_MONTH)%2==0)
					return  Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
				else return "";
			}
		}
		@Override
		public Map<Long, String> windowCentered(long key) {
			labels.clear();
			key=align(key);
			Long nextKey=0L;
			try {
				Date date=keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				// Going fifteen days back, the thirty ticks run from key minus 15 to key plus 14
				// days.
				calendar.add(Calendar.DAY_OF_YEAR, -15);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			firstKey=Long.parseLong(keyFormat.format(calendar.getTime()));
			nextKey=firstKey;
			for(int i=0;i<30;i++){
				nextKey=Long.parseLong(keyFormat.format(calendar.getTime()));
				labels.put(nextKey, formatTick(calendar));
				calendar.add(Calendar.DAY_OF_YEAR,1);
			}
			lastKey=nextKey;
			return labels;
		}
		@Override
		public Map<Long, String> windowEnding(long key){
			labels.clear();
			key=align(key);
			Long nextKey=0L;
			try {
				Date date=keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				// Going 29 days back puts the aligned day last among the thirty ticks.
				calendar.add(Calendar.DAY_OF_YEAR,-29);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			firstKey=Long.parseLong(keyFormat.format(calendar.getTime()));
			nextKey=firstKey;
			for(int i=0;i<30;i++){
				nextKey=Long.parseLong(keyFormat.format(calendar.getTime()));
				labels.put(nextKey, formatTick(calendar));
				calendar.add(Calendar.DAY_OF_YEAR,1);
			}
			lastKey=nextKey;
			return labels;
		}
	}
	/**
	 * About ninety days shown as eighteen ticks five days apart. Its grid is pinned to the
	 * window's first tick rather than to calendar dates.
	 */
	public static class QuarterScale extends BaseScale {
		private String labelPattern;
		private SimpleDateFormat format;
		private Calendar calendar;
		/**
		 * Epoch milliseconds of the current window's firstKey. Only the window methods set it and
		 * align reads it, so align snaps to the grid of the last built window and uses 0 before
		 * any window exists.
		 */
		long anchor;
		public QuarterScale(){
			calendar=Calendar.getInstance();
			format=new SimpleDateFormat("yyyy/MM/dd HH:mm");
			labelPattern="%s-%s     %s-%s (%s)";
			unitRes=R.string.str_unit_quarter;
		}
		@Override
		public long align(long key) {
			// snap to the 5-day grid that starts one step before the anchor
			long nextKey=0L;
			try {
				Date date=keyFormat.parse(Long.toString(key));
				// The origin is anchor minus five days. The offset from it is divided by the
				// five-day length in whole steps and multiplied back. For example, a key 12 days
				// after the origin gives 12/5 = 2 steps and snaps to origin plus 10 days.
				date.setTime((date.getTime()-(anchor-5*24*60*60*1000))/(5*24*60*60*1000)*(5*24*60*60*1000)+(anchor-5*24*60*60*1000));
				nextKey=Long.parseLong(keyFormat.format(date));
				// A key before the origin rounds up; it goes back one 5-day step.
				if(nextKey>key) {
					date.setTime(date.getTime()-5*24*60*60*1000);
					nextKey=Long.parseLong(keyFormat.format(date));
				}
			} catch (ParseException e) {
				e.printStackTrace();
				// An unparseable key is returned as given.
				nextKey=key;
			}
			return nextKey;
		}
		@Override
		public long shift(long key,int size){
			try {
				Date date=keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				// One unit is five days, so size 2 moves ten days.
				calendar.add(Calendar.DAY_OF_YEAR,5*size);
				key=Long.parseLong(keyFormat.format(calendar.getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return key;
		}
		@Override
		public long diff(long key1,long key2){
			long result=0;
			try {
				Date date1=keyFormat.parse(Long.toString(key1));
				Date date2=keyFormat.parse(Long.toString(key2));
				// Whole five-day steps between the keys, truncated toward zero.
				result=(date2.getTime()-date1.getTime())/(5*24*60*60*1000);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		public String label(Context context){
			String result=null;
			try {
				String begin,end,center,centerEnd;
				Date date=keyFormat.parse(Long.toString(firstKey));
				begin=format.format(date).substring(0,10);
				// end is firstKey plus 90 days. The centre step spans from 45 to 50 days after
				// firstKey, shown as MM/dd to MM/dd.
				date.setTime(date.getTime()+30L*24*60*60*1000*3);
				end=format.format(date).substring(0,10);
				date.setTime(date.getTime()-15L*24*60*60*1000*3);
				center=format.format(date).substring(5,10);
				date.setTime(date.getTime()+5*24*60*60*1000);
				centerEnd=format.format(date).substring(5,10);
				result=String.format(labelPattern, begin,end,center,centerEnd,context.getString(getUnitRes()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return result;
		}
		public String formatTick(Calendar calendar){
			// With five-day steps, every month gets exactly one tick on days 1 to 5, and that tick
			// shows month/day; later days show the day number alone.
			int date=calendar.get(Calendar.DAY_OF_MONTH);
			if (date>5){
				return  Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
			}else{
				return (calendar.get(Calendar.MONTH)+1)+"/"+calendar.get(Calendar.DAY_OF_MONTH);
			}
		}
		@Override
		public Map<Long, String> windowCentered(long key) {
			labels.clear();
			// Uses plain midnight truncation instead of align, since align depends on the anchor
			// that this call is about to set.
			key=(key/1000000)*1000000;
			Long nextKey=0L;
			try {
				Date date=keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				// Going nine five-day steps back, the 18 ticks run from key minus 45 to key plus
				// 40 days, and the anchor is then taken from the first tick.
				calendar.add(Calendar.DAY_OF_YEAR, 5*-9);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			anchor=calendar.getTime().getTime();
			firstKey=Long.parseLong(keyFormat.format(calendar.getTime()));
			nextKey=firstKey;
			for(int i=0;i<18;i++){
				nextKey=Long.parseLong(keyFormat.format(calendar.getTime()));
				labels.put(nextKey, formatTick(calendar));
				calendar.add(Calendar.DAY_OF_YEAR,5);
			}
			lastKey=nextKey;
			return labels;
		}
		@Override
		public Map<Long, String> windowEnding(long key){
			labels.clear();
			key=(key/1000000)*1000000;
			Long nextKey=0L;
			try {
				Date date=keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				// Going seventeen steps back puts the truncated key on the eighteenth and last
				// tick.
				calendar.add(Calendar.DAY_OF_YEAR,5*-17);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			anchor=calendar.getTime().getTime();
			firstKey=Long.parseLong(keyFormat.format(calendar.getTime()));
			nextKey=firstKey;
			for(int i=0;i<18;i++){
				nextKey=Long.parseLong(keyFormat.format(calendar.getTime()));
				labels.put(nextKey, formatTick(calendar));
				calendar.add(Calendar.DAY_OF_YEAR,5);
			}
			lastKey=nextKey;
			return labels;
		}
	}
	/**
	 * Twelve monthly ticks, each on the first of its month at midnight.
	 */
	public static class YearScale extends BaseScale {
		private String labelPattern;
		private SimpleDateFormat format;
		private Calendar calendar;
		public YearScale(){
			calendar=Calendar.getInstance();
			format=new SimpleDateFormat("yyyy/MM");
			labelPattern="%s-%s     %s (%s)";
			unitRes=R.string.str_unit_year;
		}
		@Override
		public long align(long key) {
			// Dividing by 100000000 drops ddHHmmss, and adding 1000000 sets the day to 01, so a
			// key ending in MM15143527 becomes one ending in MM01000000.
			return (key/100000000)*100000000+1000000;
		}
		@Override
		public long shift(long key,int size){
			try {
				Date date=keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				// size counts months, and Calendar.add clamps a day that the target month lacks.
				calendar.add(Calendar.MONTH,size);
				key=Long.parseLong(keyFormat.format(calendar.getTime()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return key;
		}
		@Override
		public long diff(long key1,long key2){
			long result=0;
			try {
				Date date1=keyFormat.parse(Long.toString(key1));
				Date date2=keyFormat.parse(Long.toString(key2));
				// Counts calendar months from the year and month fields alone, ignoring day and
				// time. A key in March and one in January of the next year give 12 + 0 - 2 = 10.
				result=(date2.getYear()-date1.getYear())*12+date2.getMonth()-date1.getMonth();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		public String label(Context context){
			String result=null;
			try {
				String begin,end,center;
				Date date=keyFormat.parse(Long.toString(firstKey));
				begin=format.format(date);
				// end is 366 days after firstKey and the centre 186 days after it, both shown as
				// yyyy/MM. The long literals keep these products out of int overflow.
				date.setTime(date.getTime()+366L*24*60*60*1000);
				end=format.format(date);
				date.setTime(date.getTime()-180L*24*60*60*1000);
				center=format.format(date);
				result=String.format(labelPattern, begin,end,center,context.getString(getUnitRes()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return result;
		}
		public String formatTick(Calendar calendar){
			// January ticks show year/month so the change of year is labelled; other months show
			// the month number.
			if (calendar.get(Calendar.MONTH)==0){
				return (calendar.get(Calendar.YEAR))+"/"+(calendar.get(Calendar.MONTH)+1);
			}else{
				return  Integer.toString((calendar.get(Calendar.MONTH)+1));
			}
		}
		@Override
		public Map<Long, String> windowCentered(long key) {
			labels.clear();
			key=align(key);
			Long nextKey=0L;
			try {
				Date date=keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				// Going six months back, the 12 ticks run from key minus 6 to key plus 5 months.
				calendar.add(Calendar.MONTH, -6);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			firstKey=Long.parseLong(keyFormat.format(calendar.getTime()));
			nextKey=firstKey;
			for(int i=0;i<12;i++){
				nextKey=Long.parseLong(keyFormat.format(calendar.getTime()));
				labels.put(nextKey, formatTick(calendar));
				calendar.add(Calendar.MONTH,1);
			}
			lastKey=nextKey;
			return labels;
		}
		@Override
		public Map<Long, String> windowEnding(long key) {
			labels.clear();
			key=align(key);
			Long nextKey=0L;
			try {
				Date date=keyFormat.parse(Long.toString(key));
				calendar.setTime(date);
				// Going eleven months back puts the aligned month last.
				calendar.add(Calendar.MONTH,-11);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			firstKey=Long.parseLong(keyFormat.format(calendar.getTime()));
			nextKey=firstKey;
			for(int i=0;i<12;i++){
				nextKey=Long.parseLong(keyFormat.format(calendar.getTime()));
				labels.put(nextKey, formatTick(calendar));
				calendar.add(Calendar.MONTH,1);
			}
			lastKey=nextKey;
			return labels;
		}
	}
}
