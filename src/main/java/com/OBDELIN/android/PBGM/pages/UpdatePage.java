/*
 * Runs a page that checks for and downloads document resources. The constructor locks touch and,
 * if the network is up, starts a background index sync. Each worker thread reports back with a
 * numbered message to a Handler callback. When getMeterType() returns 0xFF, that callback goes
 * straight to refreshState; otherwise it first runs a resource-info sync. refreshState then
 * chooses between the no-update screen and the download list. Pressing download runs a chain of
 * AsyncTasks, one per pending directory and URL pair taken by index, each installing its archive
 * and recording its version before starting the next. Every ending path posts message 1 to leave
 * the page after two seconds.
 */
package com.OBDELIN.android.PBGM.pages;

import android.support.v4.view.ViewPager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.AppUtils;
import com.OBDELIN.android.PBGM.CompatibleInfoManager;
import com.OBDELIN.android.PBGM.DocManager;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.PbgmApp;
import com.OBDELIN.android.PBGM.PbgmPrefs;
import com.OBDELIN.android.PBGM.data.MeterResourceInfoObj;
import com.OBDELIN.android.PBGM2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class UpdatePage extends BasePage {

	private static final String TAG = UpdatePage.class.getSimpleName();
	
	private TextView checkingView, noUpdateView, updateFailedView, updatingView;
	private LinearLayout dlInfoLayout;
	private TextView meterAboutView, appAboutView, companyAboutView, agreementView, instructionView, compatibilityView;
	private TextView downloadButton, cancelButton;
	
	/**
	 * True when the index sync saw meter type 0xFF. In that case the resource-info sync is
	 * skipped, resInfo is never loaded, and needsUpdate returns false.
	 */
	private boolean meterMatched;
	/**
	 * Loaded by refreshState from getMeterInfo only when meterMatched is false. applyVersion reads
	 * the per-document versions from it after each successful install.
	 */
	private MeterResourceInfoObj resInfo;
	
	/**
	 * Returned by canGoBack, so true means leaving is allowed. It starts true, startIndexSync and
	 * startDownload set it false, and IndexSyncThread, finishWithDone and onUpdateFailed set it
	 * back to true.
	 */
	private boolean downloading = true;
	
	/**
	 * Built with no Looper argument, so it binds to the constructing thread's Looper; worker
	 * threads send codes here so that view changes run on that thread.
	 */
	private Handler handler;
	
	private CompatibleInfoManager compatibleInfoManager;
	private DocManager resourceManager;

	public UpdatePage(PbgmActivity pbgmActivity,
			ViewPager pager, int position, int returnPosition) {
		super(pbgmActivity, pager, position, returnPosition);
		// Touch stays disabled until the cancel button or onClose turns it back on.
		activity.setTouchEnabled(false);
		bindViews();
		bindListeners();
		
		// The handler must exist before startIndexSync, because with no network it calls
		// onUpdateFailed at once, which posts to the handler.
		handler = new Handler( new MessageHandler());
		resourceManager = PbgmApp.docManager;
		compatibleInfoManager = resourceManager.getResourceRepo();
		startIndexSync();
	}
	
	private void bindViews(){
		checkingView = (TextView)getRootView().findViewById(R.id.view_check_connectivity);
		noUpdateView = (TextView)getRootView().findViewById(R.id.view_no_update);
		updateFailedView = (TextView)getRootView().findViewById(R.id.view_update_failed);
		updatingView = (TextView)getRootView().findViewById(R.id.view_updating);
		dlInfoLayout = (LinearLayout)getRootView().findViewById(R.id.layout_dl_info);
		
		meterAboutView = (TextView)getRootView().findViewById(R.id.view_dl_meter_about);
		appAboutView = (TextView)getRootView().findViewById(R.id.view_dl_app_about);
		companyAboutView = (TextView)getRootView().findViewById(R.id.view_dl_company_about);
		agreementView = (TextView)getRootView().findViewById(R.id.view_dl_agreement);
		instructionView = (TextView)getRootView().findViewById(R.id.view_dl_instruction);
		compatibilityView = (TextView)getRootView().findViewById(R.id.view_dl_compatibility);
		
		downloadButton = (TextView)getRootView().findViewById(R.id.view_dl_btn);
		cancelButton = (TextView)getRootView().findViewById(R.id.view_cancel_btn);

	}
	
	private void bindListeners(){
		downloadButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				startDownload();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.setTouchEnabled(true);
				goBack();
			}
		});
	}
	
	private void showDownloadItems(){
		checkingView.setVisibility(View.GONE);
		noUpdateView.setVisibility(View.GONE);
		updateFailedView.setVisibility(View.GONE);
		updatingView.setVisibility(View.GONE);
		dlInfoLayout.setVisibility(View.VISIBLE);

		// The pending directory names decide which rows show. An empty list hides every row but
		// still leaves dlInfoLayout visible.
		List<String> list = resourceManager.getPendingDirs();
		if(meterMatched){
			// only compatibility is applicable.
			if(list.contains("compatibility")){
				compatibilityView.setVisibility(View.VISIBLE);
			}else{
				compatibilityView.setVisibility(View.GONE);
			}
			agreementView.setVisibility(View.GONE);
			instructionView.setVisibility(View.GONE);
			meterAboutView.setVisibility(View.GONE);
			appAboutView.setVisibility(View.GONE);
			companyAboutView.setVisibility(View.GONE);
		}else{
			if(list.contains("agreement")){
				agreementView.setVisibility(View.VISIBLE);
			}else{
				agreementView.setVisibility(View.GONE);
			}
			
			if(list.contains("instruction")){
				instructionView.setVisibility(View.VISIBLE);
			}else{
				instructionView.setVisibility(View.GONE);
			}
			
			if(list.contains("meter-about")){
				meterAboutView.setVisibility(View.VISIBLE);
			}else{
				meterAboutView.setVisibility(View.GONE);
			}
			
			if(list.contains("app-about")){
				appAboutView.setVisibility(View.VISIBLE);
			}else{
				appAboutView.setVisibility(View.GONE);
			}		
			
			if(list.contains("company-about")){
				companyAboutView.setVisibility(View.VISIBLE);
			}else{
				companyAboutView.setVisibility(View.GONE);
			}
		}
	}
	
	class MessageHandler implements Handler.Callback{
		public boolean handleMessage(Message msg) {
			// Codes 2 and 4 come from IndexSyncThread and codes 8 and 22 from ResInfoSyncThread.
			// Code 1 is the delayed finish posted by showNoUpdateDelayed, finishWithDone and
			// onUpdateFailed. Any other code throws.
			switch(msg.what){
			case 2: { // index sync succeeded
				Log.d(TAG, "getMeterType() : " + resourceManager.getMeterType());
				Log.d(TAG, "equal? : " + (resourceManager.getMeterType() == 0xFF));
				if(resourceManager.getMeterType() == 0xFF){
					// match
					meterMatched = true;
					refreshState();
				}else{
					// do not match
					meterMatched = false;
					startResInfoSync();
				}
				break;
			}
			case 4: { // index sync failed

				onUpdateFailed();
				break;
			}
			case 8: { // resource info sync succeeded

				refreshState();
				break;
			}
			case 22: { // resource info sync failed

				onUpdateFailed();
				break;
			}
			case 1:{ // finish
				goBack();
				break;
			}
			default: throw new IllegalArgumentException("unknown event");
			}
			return true;
		}
	};
	
	private void startResInfoSync(){
		new ResInfoSyncThread().start();
	}
	
	class ResInfoSyncThread extends Thread{
		public void run() {
			// Runs off the UI thread; only the result code crosses back through the handler.
			if(resourceManager.refreshMeterResource()){
				handler.sendEmptyMessage(8);
			}else{
				Log.e(TAG, "refreshMeterResource failed");
				handler.sendEmptyMessage(22);
			}
		}
	};
	
	private void startIndexSync(){
		// Without network the page goes straight to the failed screen and closes after two
		// seconds, and downloading stays true so going back remains allowed.
		if(AppUtils.isNetworkAvailable(activity)){
			downloading = false;
			new IndexSyncThread().start();
		}else{
			onUpdateFailed();
		}
	}
	
	class IndexSyncThread extends Thread{
		public void run(){
			if(resourceManager.refreshIndex()){
				handler.sendEmptyMessage(2);
			}else{
				Log.e(TAG, "refreshIndex failed");
				handler.sendEmptyMessage(4);
			}
			downloading = true;
		}
	}
	
	/**
	 * Starts at index 0 of the pending lists, and later items are chained from handleResult, so
	 * only one DownloadTask runs at a time. It expects getPendingDirs and getPendingUrls to be
	 * non-empty and aligned by index.
	 */
	private void startDownload(){
		downloading = false;
        showDownloading();
		String dir = resourceManager.getPendingDirs().get(0);
		String url = resourceManager.getPendingUrls().get(0);
		new DownloadTask(activity, dir, 0).execute(url);
	}
	
	// download multiple files sequentially
	private class DownloadTask extends AsyncTask<String, Integer, String> {

		private Context context;
		private PowerManager.WakeLock wakeLock;
		private File tempFile = null;
		private String resName;
		private int index;
		
		/**
		 * index is this item's position in the pending lists; it offsets the progress value and
		 * selects the next item to fetch.
		 */
		public DownloadTask(Context context, String resName, int index) {
			this.context = context;
			this.resName = resName;
			this.index = index;
		}

		/**
		 * Empties the target directory and unzips the temp file into it, and success means the
		 * directory ends with at least one entry. The compatibility archive goes to
		 * importHtmlArchive instead, whose result is returned directly. An unrecognised name
		 * leaves dir null and yields false.
		 */
		private boolean installResource() {
			boolean success = false;
			File dir = null;
			if(resName.equals("agreement")) {
				dir = resourceManager.getAgreementDir();
				AppUtils.deleteRecursive(dir,false);
				AppUtils.unzip(tempFile, dir);
			} else if(resName.equals("instruction")){
				dir = resourceManager.getInstructionDir();
				AppUtils.deleteRecursive(dir,false);
				AppUtils.unzip(tempFile, dir);
				
			} else if(resName.equals("meter-about")){
				dir = resourceManager.getMeterAboutDir();
				AppUtils.deleteRecursive(dir,false);
				AppUtils.unzip(tempFile, dir);
			} else if(resName.equals("app-about")){
				dir = resourceManager.getAppAboutDir();
				AppUtils.deleteRecursive(dir,false);
				AppUtils.unzip(tempFile, dir);
			} else if(resName.equals("company-about")){
				dir = resourceManager.getCompanyAboutDir();
				AppUtils.deleteRecursive(dir,false);
				AppUtils.unzip(tempFile, dir);
			} else if(resName.equals("compatibility")){
				if(PbgmApp.dataStore.importHtmlArchive(tempFile)==true){
					return true;
				}
				Log.e(TAG, "importHtmlArchive failed");
				return false;
			}
			if( dir == null || dir.listFiles() == null || dir.listFiles().length == 0){
				Log.e(TAG, "File unzip failed");
			} else {
				success = true;
			}
			return success; 
		}
		
		/**
		 * Runs before the compatibility archive is fetched. It downloads and imports the external
		 * profile table, then reloads profiles. It resets the stored profile to "none" when
		 * external profiles are disabled and the stored name matches no profile. Any failure makes
		 * download return early without an HTTP request.
		 */
		private boolean prepareCompatibleInfo(){
			boolean success = false;
			SharedPreferences settings = activity.getPrefs();
			File extFile = compatibleInfoManager.downloadTableFile();
			if(extFile==null){
				Log.e(TAG, "downloadTableFile failed");
			} else if(PbgmApp.dataStore.importExternalProfile(extFile)==false){
				Log.e(TAG, "importExternalProfile failed");
			} else{
				PbgmApp.dataStore.reloadProfiles();
				// If the user has a profile selected at this time...
				// let's ensure it's still selected/allowed.
				String selectedProfile = settings.getString("pref_user_selected_profile", "none");
				if (!PbgmApp.dataStore.isExtProfileEnabled() && !selectedProfile.equals("none")
						&& PbgmApp.dataStore.findProfile(selectedProfile) == null) {
					// Wipe the stored name
					settings.edit().putString("pref_user_selected_profile", "none").commit();
				}
				success = true;
			}
			return success;
		}
		
		/**
		 * Called only after a successful install, so a stored version advances only once its files
		 * are in place. The agreement case also clears the licence flag through
		 * setSwLicense(false). Instruction is skipped when resInfo has no movie_manual.
		 */
		private void applyVersion(){
			if(resName.equals("agreement")){
				PbgmPrefs.setSwLicense(activity, false);
				resourceManager.setAgreementVersion(resInfo.agreement.version);
			}else if(resName.equals("instruction")){
				if(resInfo.movie_manual != null)
				resourceManager.setInstructionVersion(resInfo.movie_manual.version);
			}else if(resName.equals("meter-about")){
				resourceManager.setMeterAboutVersion(resInfo.meter_about.version);
			}else if(resName.equals("app-about")){
				resourceManager.setAppAboutVersion(resInfo.app_about.version);
			}else if(resName.equals("company-about")){
				resourceManager.setCompanyAboutVersion(resInfo.company_about.version);
			}else if(resName.equals("compatibility")){
				SharedPreferences settings = activity.getPrefs();
				long ver = compatibleInfoManager.getCompatibleVersion();
				settings.edit().putLong("pref_compatible_info_ver", ver).commit();
			}
		}
		
		/**
		 * Returns null on success or a short error text; handleResult treats any non-null value as
		 * failure.
		 */
		protected String download(String... sUrl) {
			HttpURLConnection urlConnection = null;
			InputStream is = null;
			OutputStream os = null;
			
			boolean dl_ok = true;
			boolean unzip_ok = true;
			
			if(resName.equals("compatibility")){
				if(prepareCompatibleInfo()==false){
					return "compatible error";
				}
			}
			
			try {
				URL url = new URL(sUrl[0]);
				urlConnection = (HttpURLConnection)url.openConnection();
				// Both timeouts are 15 s, and a timeout exception lands in the catch as "download
				// failed".
				urlConnection.setConnectTimeout(15000);
				urlConnection.setReadTimeout(15000);
				urlConnection.setDoInput(true);
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();
				
				// if not responded with a valid response code, error out
				if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK){
					return "Server returned HTTP " + urlConnection.getResponseCode() 
	    					+ " " + urlConnection.getResponseMessage();
				}
				
		    	// getContentLength gives -1 when the length is unknown. Any length below 1 marks
		    	// the download as failed, so the finally block skips installResource.
		    	int fileLength = urlConnection.getContentLength();
		    	if(fileLength >=1){
		    		dl_ok = true;
		    	}else{
		    		dl_ok = false;
		    	}
		    	tempFile = File.createTempFile("pbgm", ".tmp", context.getCacheDir());
		    	is = urlConnection.getInputStream();
		    	os = new FileOutputStream(tempFile);
		        
		        byte data[] = new byte[2048];
		        
		        long total = 0;
		        int count;
		        // step is each item's share of 100 %. With 4 pending URLs it is
		        // round(0.25*100)=25. For index 1 with 500 of 1000 bytes read, 25*500/1000 is 12
		        // by integer division, plus 1*25, giving 37 %.
		        int step = Math.round(1f / resourceManager.getPendingUrls().size() * 100); 
		        // without a known length the read stops after the first chunk
		        while((count = is.read(data)) != -1 && fileLength > 0){
		        	if(fileLength > 0){
		        		total += count;
			        	publishProgress(Math.round(step * total / fileLength + index * step));
		        	}
		        	os.write(data, 0, count);
		        }
		        
			} catch(Exception e){
				Log.e(TAG, "download exception: " + e.toString());
				dl_ok = false;
			} finally {
				// Installation happens here only when a temp file was created and dl_ok is still
				// true. The temp file is deleted afterwards either way, and IOExceptions from
				// closing are ignored.
				try{
					if(tempFile != null){
						if(dl_ok)unzip_ok = installResource();
						tempFile.delete();
					}
					if(os != null){
						os.close();
					}
					if(is != null){
						is.close();
					}
				} catch (IOException ignored) {
					
				}
				if(urlConnection != null) urlConnection.disconnect();
			}

			// A download failure is reported ahead of an install failure.
			if(!dl_ok){
				return "download failed";
			}
			
			if(!unzip_ok){
				return "unzip failed";
			}
			
			return null;
		}
		
		@Override
		protected String doInBackground(String... sUrl) {
			return download(sUrl);
		}

		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			// A partial wake lock keeps the CPU running for the whole task, and handleResult
			// releases it on both the success and the error path.
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
			wakeLock.acquire();
			
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			updateProgress(progress);
		}

		protected void updateProgress(Integer... progress) {
			// Runs on the UI thread through onProgressUpdate, so the view can be updated directly.
			updatingView.setText(progress[0] + " %");
		}

		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}

		/**
		 * On error the resource directory is cleaned by name and the chain stops, leaving earlier
		 * items installed with their versions recorded. On success the version is applied, then
		 * the next index is started, or the done screen shows once every pending URL is handled.
		 */
		protected void handleResult(String result) {
			
			wakeLock.release();
			if(result != null){
				Log.e(TAG, "Download error:" + result);
				resourceManager.cleanDocDir(resName);
				onUpdateFailed();
			}else{
				int nextIndex = index + 1;
				List<String> urls = resourceManager.getPendingUrls();
				List<String> dirs = resourceManager.getPendingDirs();
				applyVersion();
				if(nextIndex < urls.size()){
					String dir = dirs.get(nextIndex);
					String url = urls.get(nextIndex);
					new DownloadTask(activity, dir, nextIndex).execute(url);
				}else{
					// done.
					finishWithDone();
				}
			}
		}
	}
	
    /**
     * True only when all five document checks pass. needsUpdate uses it so that missing files
     * bring up the download list even when no newer version exists.
     */
    private boolean isAllDownloaded() {
        boolean agreement = resourceManager.checkAgreementDoc();
        boolean instruction = resourceManager.checkInstructionDoc();     
        boolean meterAbout = resourceManager.checkMeterAboutDoc();
        boolean appAbout = resourceManager.checkAppAboutDoc();
        boolean companyAbout = resourceManager.checkCompanyAboutDoc();
        
		Log.i("updatepage", agreement + "," + instruction + "," + meterAbout + "," + appAbout + ","
				+ companyAbout );
        
        return (agreement && instruction && meterAbout && appAbout && companyAbout);
    }

	/**
	 * needsNoUpdate overrides the five outdated flags: when it is true the result is false
	 * whatever they say.
	 */
	private boolean hasAnyUpdate(){
		boolean agreement = resourceManager.isAgreementOutdated();
		boolean instruction = resourceManager.isInstructionOutdated();
		boolean meterAbout = resourceManager.isMeterAboutOutdated();
		boolean appAbout = resourceManager.isAppAboutOutdated();
		boolean companyAbout = resourceManager.isCompanyAboutOutdated();
		boolean noUpdate = resourceManager.needsNoUpdate();
		
		Log.i("updatepage", agreement + "," + instruction + "," + meterAbout + "," + appAbout + ","
				+ companyAbout + "," + noUpdate );
		
		return !noUpdate && (agreement||instruction||meterAbout||appAbout||companyAbout);
	}
	
	/**
	 * Reached from code 2 when matched, or code 8 otherwise. On the unmatched path it loads
	 * resInfo before any download can start.
	 */
	private void refreshState(){
		if(!meterMatched){
			resInfo = resourceManager.getMeterInfo();
		}
		
		if(needsUpdate()){
			showDownloadItems();
		}else{
			showNoUpdateDelayed();
		}
	}
	
	/**
	 * Always false when the meter matched, so that path ends on the no-update screen.
	 */
	private boolean needsUpdate(){
		if(!meterMatched){
			return (hasAnyUpdate() || !isAllDownloaded());
		}
		return false;
	}
	
	private void showUpdateFailed(){
		
		checkingView.setVisibility(View.GONE);
		noUpdateView.setVisibility(View.GONE);
		updateFailedView.setVisibility(View.VISIBLE);
		updatingView.setVisibility(View.GONE);
		dlInfoLayout.setVisibility(View.GONE);
	}
	
	private void showNoUpdate(){
		checkingView.setVisibility(View.GONE);
		noUpdateView.setVisibility(View.VISIBLE);
		updateFailedView.setVisibility(View.GONE);
		updatingView.setVisibility(View.GONE);
		dlInfoLayout.setVisibility(View.GONE);
	}
	
	private void showNoUpdateDelayed(){
		showNoUpdate();
		// Message 1 makes handleMessage call goBack after two seconds.
		handler.sendEmptyMessageDelayed(1, 2 * 1000);
	}
	
	private void showDownloading(){
		checkingView.setVisibility(View.GONE);
		noUpdateView.setVisibility(View.GONE);
		updateFailedView.setVisibility(View.GONE);
		updatingView.setVisibility(View.VISIBLE);
		dlInfoLayout.setVisibility(View.GONE);
		
		updatingView.setText("0 %");
	}
	
	/**
	 * Reuses checkingView to show the done text.
	 */
	private void showDownloadDone(){
		checkingView.setVisibility(View.VISIBLE);
		noUpdateView.setVisibility(View.GONE);
		updateFailedView.setVisibility(View.GONE);
		updatingView.setVisibility(View.GONE);
		dlInfoLayout.setVisibility(View.GONE);
		
        String strDlComplete = activity.getString(R.string.str_download_done);
        checkingView.setText(strDlComplete);
	}
	
	/**
	 * Sets downloading true so canGoBack allows leaving before the finish message fires two
	 * seconds later.
	 */
	private void finishWithDone(){
		downloading = true;
		showDownloadDone();
		handler.sendEmptyMessageDelayed(1, 2 * 1000);
	}
	
	private void onUpdateFailed(){
		downloading = true;
		showUpdateFailed();
		handler.sendEmptyMessageDelayed(1, 2 * 1000);
	}
	
	@Override
	public void onResume() {
		
	}

	@Override
	public void onClose() {
		activity.setTouchEnabled(true);
		// Clearing every queued message stops a pending finish code 1 from calling goBack after
		// the page has closed.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected boolean canGoBack() {
		// False only while a sync or a download chain is in progress.
		return downloading;
	}
}
