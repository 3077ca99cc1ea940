/*
 * Downloads JSON descriptions from a server and keeps them. downloadIndex() fetches an index from
 * an address stored in shared preferences, and later calls read that index to get the
 * meter-resource address for a meter type or the Android table file address. The calls must follow
 * that order: downloadMeterResource() and downloadTableFile() give false or null until an index is
 * loaded, and getMeterResourceInfo() and getIndexInfo() throw until the matching download
 * succeeds. Every request is a blocking GET on a fresh HttpClient and is skipped when
 * AppUtils.isNetworkAvailable reports no network.
 */
package com.OBDELIN.android.PBGM;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.OBDELIN.android.PBGM.data.IndexInfoObj;
import com.OBDELIN.android.PBGM.data.MeterResourceInfoObj;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CompatibleInfoManager {

	/**
	 * Maps a meter type to its parsed resource info. An entry is written only after a successful
	 * download and parse, replacing any earlier one.
	 */
	private Map<Integer, MeterResourceInfoObj> cache = new HashMap<Integer, MeterResourceInfoObj>();
	private IndexInfoObj indexInfo;
	private Context context;

	/**
	 * Initialize a new CompatibleInfoManager.
	 * @param context used for the network check and the cache directory.
	 */
	public CompatibleInfoManager(Context context) {	
		this.context = context;
	}
	
	/**
	 * Saves the body of a GET to a new temp file in the cache directory and returns it. It returns
	 * null when there is no network, the status is not 200, the URI is malformed or an I/O error
	 * occurs; a partly written file is deleted in that case.
	 */
	public File downloadFile(String url){
		File cacheFile = null;
		if(AppUtils.isNetworkAvailable(context)){
			
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet();
				get.setURI(new URI(url));
				HttpResponse response = client.execute(get);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					Logger.logDebug("DownloadHelper", "Http response: " + response.getStatusLine().getReasonPhrase());
					return null;
				}
				// createTempFile picks a unique name, so repeated downloads do not overwrite each
				// other.
				cacheFile = File.createTempFile("pbgm", ".tmp", context.getCacheDir());
				BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(cacheFile));
				try {
					response.getEntity().writeTo(output);
				} finally {
					output.close();
				}
				
	            // The file is also deleted when the VM exits.
	            cacheFile.deleteOnExit();
	            return cacheFile;
			} catch (URISyntaxException e) {
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			//do not use finally to clear this, since it use for return 
			if(cacheFile != null){
				cacheFile.delete();
			}
		}
		return null;
	}

	/**
	 * download key index
	 * use this before compatible action
	 */
	public boolean downloadIndex() {
		if(AppUtils.isNetworkAvailable(context)){
			//read from server
			String infoString = null;
			
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet();
				// The index address is a setting; every later address comes from the index.
				get.setURI(new URI(PreferenceManager.getDefaultSharedPreferences(context).getString(
						"pref_download_index_url", "http://downloads.example/Public/pbgm_download_index.json")));
				HttpResponse result = client.execute(get);
				if (result.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					Logger.logDebug("DownloadHelper", "Http response: " + result.getStatusLine().getReasonPhrase());
					return false;
				}
				// The whole body is read as UTF-8 before parsing.
				infoString = EntityUtils.toString(result.getEntity(),"UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			//translate to object
			com.google.gson.Gson gson = new com.google.gson.Gson();
			try {
				// indexInfo changes only here, on success; a failed download or parse returns
				// false and keeps the previous index.
				indexInfo = gson.fromJson(infoString, IndexInfoObj.class);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * download meter resources info of the given meter type.
	 */
	public boolean downloadMeterResource(int meterType) {
		if(AppUtils.isNetworkAvailable(context)){
			// Without a loaded index there is no address to fetch from.
			if (indexInfo == null) {
				return false;
			}
			if (indexInfo.meter_resources_info == null) {
				return false;
			}
			
			// Keys are meter types padded to three digits, so 7 looks up "007" and 123 looks up
			// "123".
			com.google.gson.JsonElement je = indexInfo.meter_resources_info.getAsJsonObject().get(String.format("%03d", meterType));
			if (je == null) {
				Log.e("DownloadHelper", "addr error");
				return false;
			}
			String meterUrl = je.getAsString();
			//read from server
			String infoString = null;
			
			try {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet();
				get.setURI(new URI(meterUrl));
				HttpResponse result = client.execute(get);
				if (result.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					Logger.logDebug("DownloadHelper", "Http response: " + result.getStatusLine().getReasonPhrase());
					return false;
				}
				infoString = EntityUtils.toString(result.getEntity(),"UTF-8");
				Logger.logWarning("DownloadHelper", "json : " + infoString );
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			
			//translate to object
			com.google.gson.Gson gson = new com.google.gson.Gson();
			MeterResourceInfoObj data;
			try {
				data = gson.fromJson(infoString, MeterResourceInfoObj.class);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			// Cached only after parsing, so a failure leaves any earlier entry for this type in
			// place.
			cache.put(meterType, data);
			return true;
		}
		return false;
	}

	/**
	 * get Android compatible information version
	 */
	public long getCompatibleVersion(){
		if(indexInfo != null){
			if(indexInfo.compatible_info != null){
                if (indexInfo.compatible_info.android != null) {
                    return indexInfo.compatible_info.android.version;
                }
			}
		}
		// -1 marks a missing index or a missing Android section.
		return -1;
	}

	/**
	 * get stored meter resource, should use it after downloadMeterResource()
	 * @throws RuntimeException if the resource was not downloaded
	 * @return the stored resource, never null
	 */
	public MeterResourceInfoObj getMeterResourceInfo(int meterType){
		// Reads the cache only and never downloads.
		MeterResourceInfoObj data = cache.get(meterType);
		if(data == null){
			throw new RuntimeException("Meter resource is not exist, please call downloadMeterResource() first.");
		}
		return data;
	}

	/**
	 * download table file
	 */
	public File downloadTableFile(){
		//read from server

		if(indexInfo == null){
			// Each missing level of the index, or an empty table_url, gives null without any
			// request; the network check happens in downloadFile().
			return null;
		}else if(indexInfo.compatible_info == null){
			return null;
		}else if(indexInfo.compatible_info.android == null){
			return null;
		}else if(indexInfo.compatible_info.android.table_url == null || indexInfo.compatible_info.android.table_url.isEmpty()){
			return null;
		}
		return downloadFile(indexInfo.compatible_info.android.table_url);
	}

	/**
	 * @throws RuntimeException if the index was not downloaded
	 * @return the downloaded index, never null
	 */
	public IndexInfoObj getIndexInfo() {
		if (indexInfo == null) {
			throw new RuntimeException("index is not exist, please call downloadIndex() first.");
		}
		return indexInfo;
	}
}
