/*
 * Runs a page that logs a user into a remote sync service, then on request pushes profile and
 * device details to it, pulls the server's blood-sugar records into the local content provider,
 * and posts back the local records the server lacks. The constructor either logs in with saved
 * preferences or opens a login dialog, which can lead on to a register dialog. Only a successful
 * login or registration calls initViews, which wires the buttons. Pressing upload starts a
 * background thread that runs updateUser, fetchDiabeteReport and uploadDiabeteRecords in that
 * order; the last two share the syncedDates map. Every server call goes through postForm as a
 * URL-encoded POST, and each JSON reply carries a status field.
 */
package com.OBDELIN.android.PBGM.pages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.AppUtils;
import com.OBDELIN.android.PBGM.MeterModels;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.PbgmApp;
import com.OBDELIN.android.PBGM.PbgmPrefs;
import com.OBDELIN.android.PBGM.providers.InformationContract;
import com.OBDELIN.android.PBGM2.R;

import java.security.MessageDigest;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerUploadPage extends BasePage {
	/**
	 * Drives which buttons are enabled and what the status text and progress bar show; uploading
	 * is the only state that disables the buttons.
	 */
	public enum SyncState {
	    none,
	    uploading,
		success,
		fail,
		login_fail
	};
   
    private ContentResolver resolver;
    private Uri uri = null;
    private SyncState state;	// 目前同步的狀態
	/**
	 * Created for each upload in startUpload; showProgress and the upload thread's setState both
	 * use it, so they must only run after an upload has started.
	 */
	private ProgressDialog progressDialog;
	
	ImageView mainImage;		//主要的圖片
	
	View uploadButton;
	View logoutButton;
	TextView accountText;		//顯示帳戶的視窗
	TextView statusText;
	ProgressBar progressBar;
	
	// Server 1's address is the setting pref_server_1_info (see ServerSelectScreen).
	final String baseUrl = activity.getPrefs().getString("pref_server_1_info", "http://sync-server.example/api/");
	
	/**
	 * Each endpoint is baseUrl followed by a script name, so baseUrl must end with a slash. Field
	 * initializers run after super(...) returns, which is why the activity's preferences can be
	 * read for baseUrl.
	 */
	final String addUserUrl 		= baseUrl+"add_user.php";		//註冊新用戶網址
	final String loginUrl 			= baseUrl+"user_login.php";		//登入網址
	final String modifyUserUrl 		= baseUrl+"modify_user.php";	//修改用戶網址
	final String profileUrl 		= baseUrl+"user_profile.php";	// 取得用戶資料網址
	final String meterLinkedUrl 	= baseUrl+"meter_linked.php";	//發送連接資訊網址
	final String diabeteReportUrl 	= baseUrl+"diabete_report.php";	//取得血糖資訊網址
	
	/**
	 * True only while setState is in the uploading state; canGoBack reads it to keep the page
	 * open.
	 */
	private boolean uploading = false;
	/**
	 * Working credentials sent to the server; a dialog submit replaces them before the server has
	 * accepted them.
	 */
	private String account;			//登入用的帳號
	private String password;		//登入用的密碼
	/**
	 * Used as a set of the record times the server reported in the last fetch, with every value 1.
	 * insertRecords fills it and uploadDiabeteRecords skips rows whose time is present, so the
	 * fetch must run before the upload.
	 */
	private HashMap<String, Integer> syncedDates = new HashMap<String, Integer>();
	/**
	 * Account last stored or accepted; initViews shows it only when it is non-empty.
	 */
	private String savedAccount;	//記錄在表單上的使用者帳號資訊
	private String savedPassword;	//記錄在表單上的使用者密碼資訊
	
	/**
	 * Without a network only an error is shown, and its extra argument makes dismissing it leave
	 * the page. Otherwise the saved credentials decide the path: when both are present, login runs
	 * at once with no dialog; when either is missing, the login dialog opens prefilled with
	 * whatever was saved.
	 */
	public ServerUploadPage(PbgmActivity activity, android.support.v4.view.ViewPager pager, int position,
            int returnPosition) {
        super(activity, pager, position, returnPosition);
        
        if(!AppUtils.isNetworkAvailable(activity))
        {
        	showStringRes(R.string.str_network_fail, true);
        }
        else
        {
	        savedAccount 	= activity.getPrefs().getString("pref_server_account", "");
	        savedPassword 	= activity.getPrefs().getString("pref_server_password", "");
	        
	        // A saved password is never used without its account, so a password alone still leads
	        // to the login dialog.
	        if(savedAccount.isEmpty()) 
	        	savedPassword = "";
	        
	        account 	= savedAccount;
	        password 	= savedPassword;
	        
	        Log.i("ServerUploadPage","mAccount:"+savedAccount);
	        // The password is logged only as a mask, never as its text.
	        Log.i("ServerUploadPage","mPassword:"+(savedPassword.isEmpty() ? "" : "***"));
	              
	        if(account.isEmpty() || password.isEmpty())
	        {
	        	showLoginDialog();
	        }else{
	        	login(null);
	        }
        }
    }

	//顯示進度
	private void showProgress(final int progress)
	{
		// Called from the upload thread, so the dialog text is changed on the UI thread; for
		// example, progress 43 shows as 43%.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.setMessage(String.format("%d%%", progress));
			}
		});
	}
	
	/**
	 * The extra goBack arguments are passed on to showError, where only their count matters.
	 */
	private void showStringRes(int strId, Object... goBack)
	{
		showError(rootView.getResources().getString(strId), goBack);
	}
	
	/**
	 * Button state and the uploading flag are updated for every state before the switch picks the
	 * status display.
	 */
	private void setState(SyncState state)
	{
		this.state = state;
		
		if(state.equals(SyncState.uploading))
		{
			logoutButton.setEnabled(false);
			uploadButton.setEnabled(false);
		}
		else
		{
			logoutButton.setEnabled(true);
			uploadButton.setEnabled(true);
		}
			
		// Cleared first, so every state except uploading leaves the page free to go back.
		this.uploading = false;
		switch(state)
		{
			case none:
				statusText.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				break;
			case uploading:
				this.uploading = true;
				// The progress format string is filled with 0 at the start, and the bar is reset
				// to 0 as well.
				String uploadText = String.format(activity.getString(R.string.str_update_progress), 0);	
				statusText.setText(uploadText);
				statusText.setTextColor(Color.BLUE);
				progressBar.setProgress(0);
				statusText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				break;
			case success:
				statusText.setText(R.string.str_update_finish);
				statusText.setTextColor(Color.BLUE);
				statusText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				break;
			case fail:
				statusText.setText(R.string.str_update_fail);
				statusText.setTextColor(Color.RED);
				statusText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				break;
			case login_fail:
				statusText.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Server codes E001 to E005 are replaced by matching string resources, which come back here as
	 * plain text. Any other message, including another code that contains E00, is shown as given.
	 */
	private void showError(final String msg, final Object... goBack) 
	{
		boolean showed = false;
		
		if(msg.indexOf("E00")>=0)
		{
			showed = true;
			
			if(msg.equals("E001"))
				showStringRes(R.string.str_error_1);
			else if(msg.equals("E002"))
				showStringRes(R.string.str_error_2);
			else if(msg.equals("E003"))
				showStringRes(R.string.str_error_3);
			else if(msg.equals("E004"))
				showStringRes(R.string.str_error_4);
			else if(msg.equals("E005"))
				showStringRes(R.string.str_error_5);
			else
				showed = false;
		}
		
		if(!showed)
		{
			// Reached from the upload thread too, so the dialog is built on the UI thread.
			activity.runOnUiThread(new Runnable() { public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
			builder.setMessage(msg);
			
			// Passing any goBack argument, whatever its value, makes cancelling the alert leave
			// the page.
			if(goBack.length>0)
			{
				builder.setOnCancelListener(new OnCancelListener() {
					
					public void onCancel(DialogInterface dialog) {
						goBack();
					}
				});
			}
			
			AlertDialog dialog = builder.create();
			dialog.show();
			}});
		}
	}
	
	/**
	 * Parses the reply's data field as a JSON array of objects with Type, Value and Date. Each
	 * Date goes into syncedDates, and a row is inserted only when no local row has the same time,
	 * so repeated fetches add no duplicates. Any parse or provider error returns false, leaving
	 * syncedDates holding only the records read so far.
	 */
	private boolean insertRecords(JSONObject reply)
	{
		// Cleared so that syncedDates reflects only this reply.
		syncedDates.clear();
		try{
			String data = reply.getString("data");
			
			JSONArray records = new JSONArray(data);
			for (int i = 0; i < records.length(); i++) 
			{ 
				JSONObject record = records.getJSONObject(i);
				String type = record.getString("Type");
				String value = record.getString("Value");
				String time = record.getString("Date");
				
				Log.i("ServerUploadPage","insertJsonToDb time:"+time+",value:"+value+",type:"+type);
				
				// Recorded even when the local row already exists, so the upload step never posts
				// that record back.
				syncedDates.put(time, 1);
				
				ContentValues values = new ContentValues();
				values.put("type", type);
				values.put("time", time);
				values.put("blood_sugar", value);
				
				String where =  "time" + " = ?";
				String[] whereArgs = new String[] { time };
				
				String[] projection = null;
				
				Cursor cursor = resolver.query(InformationContract.CONTENT_URI, projection, where, whereArgs, null);
				if(cursor!=null)
				{
					if(cursor.getCount()==0)
					{
						resolver.insert(InformationContract.CONTENT_URI, values);
						Log.i("ServerUploadPage","insert");
					}
					
					cursor.close();
				}
				
				// Maps this step onto 10 to 54 percent: with 4 records, i=3 gives 3*45/4 = 33,
				// plus 10 = 43.
				int progress = (int)((i*45)/records.length()+10);
				showProgress(progress);
			} 
		}catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Runs after each successful login or registration, so the listeners are set again each time.
	 * It ends in the none state and only then assigns the content resolver that the sync steps
	 * use.
	 */
	private void initViews() {
		View btnBack = this.getRootView().findViewById(R.id.btnBack);  
        if(btnBack!=null)
        {
        	btnBack.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					goBack();
				}
			});
        }
		
		mainImage = (ImageView)this.getRootView().findViewById(R.id.mainView);

		uploadButton = this.getRootView().findViewById(R.id.btnUpload);
		if(uploadButton!=null)
		{
			uploadButton.setOnClickListener(new OnClickListener() {
				 public void onClick(View v) {
					startUpload();
				}
			});
		}
		
		logoutButton = this.getRootView().findViewById(R.id.btnLogout);
		if(logoutButton!=null)
		{
			logoutButton.setOnClickListener(new OnClickListener() {
	
				public void onClick(View v) {
					// 清除Password
					Editor e = activity.getPrefs().edit();
					// Only the password is removed, so the next visit prefills the account and
					// asks for the password again.
					e.remove("pref_server_password");
					e.commit();
					
					goBack();
				}
			});
		}
		
		accountText = (TextView) this.getRootView().findViewById(R.id.textAccount);
		
		if(savedAccount!=null && !savedAccount.isEmpty())
			showAccount(savedAccount);
		
		statusText = (TextView) this.getRootView().findViewById(R.id.textStatus);
		progressBar = (ProgressBar) this.getRootView().findViewById(R.id.progressBar);
		setState(SyncState.none);
		
		// 設定DB連結資料
	    resolver = activity.getContentResolver();
	}
	
	/**
	 * The first button closes this dialog and opens registration instead, while dismissing with
	 * back leaves the page. Empty fields show an error and keep the dialog open. Otherwise the
	 * entered values replace account and password before login, which dismisses the dialog only on
	 * success.
	 */
	private void showLoginDialog() 
	{
		Context context = rootView.getContext();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.loginbox, null);
		builder.setView(dialogView);

		final EditText accountInput = (EditText) dialogView.findViewById(R.id.editText1);
		accountInput.setText(account);
		
		final EditText passwordInput = (EditText) dialogView.findViewById(R.id.editText2);
		passwordInput.setText(password);
		
		final Button cancelButton = (Button) dialogView.findViewById(R.id.button1);
		final Button loginButton = (Button) dialogView.findViewById(R.id.button2);

		final AlertDialog dialog = builder.create();
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);                
		dialog.setCanceledOnTouchOutside(false);
		
		dialog.setOnCancelListener(new OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				goBack();
			}
		});
		
		dialog.show();
		accountInput.requestFocus();
		
		// One listener serves both buttons and tells them apart by identity; the keyboard is
		// hidden first in either case.
		OnClickListener listener = new OnClickListener() {
			public void onClick(final View btn) {
				InputMethodManager imm = (InputMethodManager)ServerUploadPage.this.rootView.getContext()
		                .getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
				
				if(btn==cancelButton)
				{
					dialog.dismiss();
					showRegisterDialog();
				}
				else
				{
					String strAccount = accountInput.getText().toString();
					String strPassword = passwordInput.getText().toString();
					
					if(strAccount.isEmpty() || strPassword.isEmpty())
					{
						showStringRes(R.string.str_field_blank_error);
					}
					else
					{
						account = strAccount;
						password = strPassword;
						
						login(dialog);
					}
				}
			}// onClick
		};// listener
		
		cancelButton.setOnClickListener(listener);
		loginButton.setOnClickListener(listener);
	}
	
	/**
	 * Built like the login dialog but with a repeated password, and here the first button leaves
	 * the page. All three fields must be filled and both passwords equal before register runs.
	 */
	private void showRegisterDialog() 
	{
		Context context = rootView.getContext();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.simpleinfobox, null);
		builder.setView(dialogView);

		final EditText accountInput = (EditText) dialogView.findViewById(R.id.editText1);
		
		final EditText passwordInput = (EditText) dialogView.findViewById(R.id.editText2);
		
		final EditText repasswordInput = (EditText) dialogView.findViewById(R.id.editText3);
		
		final Button cancelButton = (Button) dialogView.findViewById(R.id.button1);
		final Button registerButton = (Button) dialogView.findViewById(R.id.button2);

		final AlertDialog dialog = builder.create();
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);    
		
		dialog.setOnCancelListener(new OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				goBack();
			}
		});
		
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		accountInput.requestFocus();
		
		OnClickListener listener = new OnClickListener() {
			public void onClick(final View btn) {
				InputMethodManager imm = (InputMethodManager)ServerUploadPage.this.rootView.getContext()
		                .getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
				
				if(btn==cancelButton)
				{
					dialog.dismiss();
					goBack();

				}
				else
				{
					String strAccount = accountInput.getText().toString();
					String strPassword = passwordInput.getText().toString();
					String strRePassword = repasswordInput.getText().toString();

					
					if(strAccount.isEmpty() || strPassword.isEmpty() || strRePassword.isEmpty())
					{
						showStringRes(R.string.str_field_blank_error);
					}
					else if(!strPassword.equals(strRePassword))
					{
						showStringRes(R.string.str_repassword_fail);
					}
					else
					{
						account = strAccount;
						password = strPassword;
						
						register(dialog);
					}
				}
			}// onClick
		};// listener
		
		cancelButton.setOnClickListener(listener);
		registerButton.setOnClickListener(listener);
	}
	
	/**
	 * Walks every local record, newest first by numeric time, and posts each one whose time the
	 * server did not report to the linked endpoint, one request per record. The first failed post
	 * shows a sync error, closes the cursor and returns false. An empty table goes straight to 100
	 * percent.
	 */
	private boolean uploadDiabeteRecords()
	{
		/*
		 * 上傳血糖紀錄
		 */

		List<NameValuePair> parameters = new ArrayList<NameValuePair>();

		// The cast makes times order numerically rather than as text.
		String sortOrder = "CAST( " + "time"+ " AS INTEGER) DESC";
		String[] projection = null;
		
		Cursor cursor = resolver.query(InformationContract.CONTENT_URI, 
				projection,
				null, null, sortOrder);

		if (cursor != null) {

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				
				int index = 0;

				do {
					int time_index 	= cursor.getColumnIndex("time");
					int value_index = cursor.getColumnIndex("blood_sugar");
					int type_index 	= cursor.getColumnIndex("type");

					String  time = cursor.getString(time_index);				// 紀錄時間
					int     value 	= cursor.getInt(value_index);			// 血糖值
					int		type 	= cursor.getInt(type_index);				// 血糖類型
					
					Log.i("ServerUploadPage","upDiabete time:"+time+",value:"+value+",type:"+type);
					
					if(syncedDates.get(time)==null)
					{
						// The list is reused and must be cleared each time, because checkLinked
						// appends Mobile_Tel to it on every call.
						parameters.clear();
						parameters.add(new BasicNameValuePair("Date", time));
						parameters.add(new BasicNameValuePair("Value", String.valueOf(value)));
						parameters.add(new BasicNameValuePair("Type", String.valueOf(type)));
						
						if (!checkLinked(parameters)) {
							showStringRes(R.string.str_sync_fail);
							cursor.close();
							return false;
						}
					}
					
					// Covers 55 to 99 percent: with 10 rows, index 9 gives 9*45/10 = 40, plus 55 =
					// 95. The 100 is shown after the loop.
					int progress = (int)(index*45/cursor.getCount()+55);
					showProgress(progress);
					index++;
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		showProgress(100);
		return true;
	}
	
	/**
	 * The three steps run in order on a background thread and stop at the first failure. 0 to 10
	 * percent belongs to updateUser, 10 to 55 to the fetch, and 55 to 100 to the upload.
	 */
	private void startUpload() {
		// 顯示正在更新中的對話方塊
		// 開始更新
		progressDialog = ProgressDialog.show(activity.sAppContext, "", "0%", true);
		new Thread(new Runnable() {
			// Shadows the page's setState so the final state is applied on the UI thread, and the
			// progress dialog is always dismissed along with it.
			private void setState(final SyncState state) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						ServerUploadPage.this.setState(state);
						progressDialog.dismiss();
					}
				});
			}

			public void run() {
				if (!(updateUser()) ) {
					setState(SyncState.fail);
				}else{
					showProgress(10);
			        if(!fetchDiabeteReport()){
			        	setState(SyncState.fail);
			        }else{
						if(uploadDiabeteRecords())
							setState(SyncState.success);
						else
							setState(SyncState.fail);
			        }
				}
			}
		}).start();
	}

	//將表單上的資訊轉成POST資料使用後等待後端傳回結果
	String postForm(String apiUrl, List<NameValuePair> parameters)
	{		
		// Holds the response body; it becomes fail when the response has no entity and timeout
		// when any exception occurs.
		String result;
		
		Log.i("ServerUploadPage","connect:"+apiUrl);
				
		try{
			
			HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(apiUrl);
            
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(parameters, HTTP.UTF_8);             
            httpPost.setEntity(entity);
            HttpResponse response = httpclient.execute(httpPost);   
            
            HttpEntity resEntity = response.getEntity();

            if (resEntity != null) {          
            	result = EntityUtils.toString(resEntity, "utf-8");
            }else{
            	result = "fail";
            }
		}catch(Exception ex){
			result = "timeout";
			ex.printStackTrace();
		}
		
		Log.i("ServerUploadPage",result);
		
		// Both markers, and also a server body that is literally one of those words, show a
		// timeout message and become an empty string, which every caller treats as failure without
		// parsing.
		if(result.equals("fail") || result.equals("timeout"))	//發生不明問題或逾時
		{
			showStringRes(R.string.str_timeout);
			result = "";
		}
		
       return result;
	}
	
	/**
	 * Sends the account and password to the login script on the calling thread. An empty reply
	 * returns with the error already shown, and unparseable JSON shows a login failure. On success
	 * the dialog, if any, is closed, the credentials are saved and the views are wired; otherwise
	 * the server's message goes through showError.
	 */
	void login(final AlertDialog dialog)
	{
		//按下登入按鈕後的動作
		String status = "fail";
		String message = "-1";

		Log.i("ServerUploadPage","runLogin");
		
		// login
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("Mobile_Tel", account));
		parameters.add(new BasicNameValuePair("Password", password));
		
		String sResult = postForm(loginUrl,parameters);

		Log.i("ServerUploadPage","result="+sResult);
		
		if(sResult.isEmpty())
			return;
		
		try {
			JSONObject obj = new JSONObject(sResult);
			status = obj.getString("status");
			if (status.equals("success"))
				message = "success"; 
			else
				message = obj.getString("message");

		} catch (JSONException e) {

			e.printStackTrace();
			
			showStringRes(R.string.str_login_fail);
			return;
		}
		
		if (status.equals("success")) {
			
			if(dialog!=null)
				dialog.dismiss();
			
			SharedPreferences prefs = activity.getPrefs();
			Editor editor = prefs.edit();
            editor.putString("pref_server_account", account);
            editor.putString("pref_server_password", password);
            editor.commit();
            
            savedAccount = account;

			initViews();
			
		} else {
			Log.i("ServerUploadPage","status:fail, message:"+message);
			showError(message);
		}
	}
	
	public void showAccount(String account)
	{
		savedAccount = account;
		// Shows only the part before the first @, so user@host shows user; text without an @ is
		// shown whole.
		String label = savedAccount.split("@")[0];
		accountText.setText(label);
	}
	
	//將個人資料加入參數
	boolean addPersonalInfo(List<NameValuePair> params){
		
		// Returns false and adds nothing when the stored personal info is empty or its first field
		// is empty.
		SharedPreferences prefs = activity.getPrefs();
		
		boolean result=false;
		
		String tmp = prefs.getString("personal_info_textview_pref", "");
		
		if(!tmp.isEmpty())
		{
			// The fields are stored joined by ,@, in the order first name, family name, age,
			// weight, height; missing trailing fields are simply not sent.
			String personalInfos[] = tmp.split(",@,");

			if(personalInfos.length!=0 && !personalInfos[0].isEmpty())
			{		
				if(personalInfos.length>0)
					params.add(new BasicNameValuePair("First_Name",personalInfos[0]));

				if(personalInfos.length>1)
					params.add(new BasicNameValuePair("Family_Name",personalInfos[1]));

				if(personalInfos.length>2)
					params.add(new BasicNameValuePair("Age",personalInfos[2]));
				
				if(personalInfos.length>3)
					params.add(new BasicNameValuePair("Weight",personalInfos[3]));
				
				if(personalInfos.length>4)
					params.add(new BasicNameValuePair("Hight",personalInfos[4]));

				// Choice 2 is sent as 0 and any other positive choice as 1, while 0 means unset
				// and sends nothing. saveProfile reverses this mapping.
				int index=prefs.getInt("personal_info_gender_pref", 0);
				if(index>0)
				{
					Integer iValue;
					
					if(index==2)
						iValue = 0;
					else
						iValue = 1;
					
					params.add(new BasicNameValuePair("Gender",iValue.toString()));
				}
				
				index = prefs.getInt("personal_info_smoke_pref", 0);
				if(index>0)
				{
					Integer iValue;
					
					if(index==2)
						iValue = 0;
					else
						iValue = 1;
					
					params.add(new BasicNameValuePair("Smoke",iValue.toString()));
				}
				
				// Only when debugEnabled are phone, email and the 20 reserved number and text
				// slots sent, with defaults of 0 and empty.
				if(PbgmApp.debugEnabled)
				{
					String value;
					int iValue;
					
					value = prefs.getString("pref_personal_telphone", "");
					params.add(new BasicNameValuePair("Home_Tel",value));
					
					value = prefs.getString("pref_personal_email", "");
					params.add(new BasicNameValuePair("Email",value));
				
					for(int i=1;i<=20;i++)
					{
						iValue = prefs.getInt("pref_personal_reserved_numerics"+i, 0);
						params.add(new BasicNameValuePair("Reserved_numerics"+i,Integer.toString(iValue)));
						
						value = prefs.getString("pref_personal_reserved_strings"+i, "");
						params.add(new BasicNameValuePair("Reserved_Strings"+i,value));						
					}
				}
				
				int rid;
				String text;

				// The preference holds a string resource id. The value sent is that string, a
				// dash, and the id's last three decimal digits; for example, text kg with id
				// 1234567 gives kg-567. An id that no longer resolves falls back to the default's
				// text but keeps the stored id's digits.
				rid = prefs.getInt("pref_weight_unit", R.string.str_weight_unit_kg);
				try {
					text = activity.getString(rid);
				} catch (Exception ex) {
					ex.printStackTrace();
					text = activity.getString(R.string.str_weight_unit_kg);
				}
				
				tmp = rid+"";
				String weightUnit = text+"-"+tmp.substring(tmp.length()-3);
				params.add(new BasicNameValuePair("Weight_Unit",weightUnit));

				rid = prefs.getInt("pref_height_unit", R.string.str_height_unit_fitin);
				try {
					text = activity.getString(rid);
				} catch (Exception ex) {
					ex.printStackTrace();
					text = activity.getString(R.string.str_height_unit_fitin);
				}
				
				tmp = rid+"";
				String heightUnit = text+"-"+tmp.substring(tmp.length()-3);
				params.add(new BasicNameValuePair("Hight_Unit",heightUnit));
				
				rid = prefs.getInt("pref_diabetes_type", R.string.str_none);
				try {
					text = activity.getString(rid);
				} catch (Exception ex) {
					ex.printStackTrace();
					text = activity.getString(R.string.str_none);
				}
				
				tmp = rid+"";
				String type = text+"-"+tmp.substring(tmp.length()-3);
				params.add(new BasicNameValuePair("Diabete_Type",type));

				// True means the personal fields were added, so updateUser goes on to post to the
				// modify endpoint.
				result = true;
			}
		}
		
		return result;
	}

	//將取回的個人資料儲存
	boolean saveProfile(JSONObject obj){
		 // Reads the data field as a JSON object and writes the personal fields back into
		 // preferences. A missing key throws JSONException, which returns false with nothing
		 // committed, since commit is the last step.
		 boolean result = false;
		SharedPreferences prefs = activity.getPrefs();
		Editor edt = prefs.edit();
		
		try {
			String data = obj.getString("data");
			
			if(data!=null)
			{
				JSONObject attr = new JSONObject(data);
				
				edt.putString("personal_info_textview_pref", PbgmPrefs.join(
						new String[]{
								attr.getString("First_Name"),
								attr.getString("Family_Name"),
								attr.getString("Age"),
								attr.getString("Weight"),
								attr.getString("Hight")
						},
						",@,"));
				
				String tmp;
				int iTmp;

				tmp = attr.getString("Gender");
				if(!tmp.isEmpty())
				{
					iTmp = Integer.valueOf(tmp);
					// Server value 0 becomes choice 2 and anything else becomes choice 1,
					// mirroring addPersonalInfo.
					edt.putInt("personal_info_gender_pref", ((iTmp==0) ? 2 : 1));
				}
				
				tmp = attr.getString("Smoke");
				if(!tmp.isEmpty())
				{
					iTmp = Integer.valueOf(tmp);
					edt.putInt("personal_info_smoke_pref", ((iTmp!=0) ? 1 : 2));
				}
				
				if(PbgmApp.debugEnabled)
				{
					edt.putString("pref_personal_telphone", 
							attr.getString("Home_Tel")			);
					
					edt.putString("pref_personal_email", 
							attr.getString("Email")			);
					
					for(int i=1;i<=20;i++)
					{
						edt.putInt("pref_personal_reserved_numerics"+i, 
								attr.getInt("Reserved_numerics"+i));
						
						edt.putString("pref_personal_reserved_strings"+i, 
								attr.getString("Reserved_Strings"+i)			);
					}
				}
				
				tmp = attr.getString("Weight_Unit");
				if(!tmp.isEmpty())
				{
					// The digits after the dash are appended to a fixed numeric prefix and stored
					// as an int. Without a dash, the whole text is parsed. A value that does not
					// parse is logged and the previous preference stays.
					String parts[] = tmp.split("-");
					
					if(parts.length>1)
						tmp = "2131099"+parts[1];
					
					Log.i("ServerUploadPage","tmp:"+tmp);
					
					try {
						edt.putInt("pref_weight_unit",Integer.valueOf(tmp));
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				
				tmp = attr.getString("Hight_Unit");
				if(!tmp.isEmpty())
				{
					// Unlike the weight and type cases, this takes the last dash-separated part,
					// so a unit name that itself contains a dash still yields the digits.
					String parts[] = tmp.split("-");
					
					if(parts.length>1)
						tmp = "2131099"+parts[parts.length-1];
					else
						tmp = parts[0];
					
					Log.i("ServerUploadPage","tmp:"+tmp);
					
					try {
						edt.putInt("pref_height_unit",Integer.valueOf(tmp));
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				
				tmp = attr.getString("Diabete_Type");
				if(!tmp.isEmpty())
				{
					String parts[] = tmp.split("-");
					
					if(parts.length>1)
						tmp = "2131099"+parts[1];
					
					Log.i("ServerUploadPage","tmp:"+tmp);

					try {
						edt.putInt("pref_diabetes_type",Integer.valueOf(tmp));
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				
				result = true;
				edt.commit();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Leaves the page on resume if the last state was login_fail.
	 */
	@Override
	public void onResume() {		
		redraw();
		
		if(state == SyncState.login_fail)
			goBack();
	}
	
	/**
	 * Hashes the text's bytes in the platform default charset and returns lowercase hex, two
	 * digits per byte, so a 16-byte digest gives 32 characters. Any failure returns an empty
	 * string.
	 */
	public String md5(String password) 
	{
		String result = "";
		
		try 
		{ 
            //拿到一個MD5轉換器
            MessageDigest messageDigest = MessageDigest.getInstance("MD5"); 
             
            //輸入的字串轉換成位元組陣列 
            messageDigest.update(password.getBytes()); 
            byte b[] = messageDigest.digest(); 
            
            //每個byte轉成兩位十六進制字元
            for (int i = 0; i < b.length; i++) { 
                String hex = Integer.toHexString(b[i] & 0xff);
                // Pads bytes below 0x10, such as 0x0a, to two digits so the length stays fixed.
                if (hex.length() == 1)
                    hex = "0" + hex;
                result += hex;
            } 
            
        } catch (Exception ex) { 
        	ex.printStackTrace(); 
        	result = "";
        }
        
        return result;
    }
	
	/**
	 * Follows the same flow as login but against the add-user script. The dialog must be non-null
	 * because success dismisses it unconditionally. On success a created message is shown, the
	 * credentials are saved and the views are wired, with no separate login call.
	 */
	void register(final AlertDialog dialog)
	{
		boolean result = false;
		String data;

		Log.i("ServerUploadPage","runAdduser");
		
		Log.i("ServerUploadPage","account:"+account);
		Log.i("ServerUploadPage","password:"+(password.isEmpty() ? "" : "***"));
		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("Mobile_Tel", account));
		parameters.add(new BasicNameValuePair("Password", password));
		String sResult = postForm(addUserUrl,parameters);

		Log.i("ServerUploadPage","result="+sResult);
		
		if(sResult.isEmpty())
			return;
		
		try {
			JSONObject obj = new JSONObject(sResult);
			String status = obj.getString("status");
			if (status.equals("success")) 
			{
				data = "success"; 
				result = true;
			}
			else
				data = obj.getString("message");

		} catch (JSONException e) {

			e.printStackTrace();
			
			showStringRes(R.string.str_create_fail);
			return;
		}	
		
		if(!result)
		{
			Log.i("ServerUploadPage","status:fail, message:"+data);
			showError(data);
		}
		else
		{
			dialog.dismiss();
			showStringRes(R.string.str_create_success);
			
			SharedPreferences prefs = activity.getPrefs();
			Editor editor = prefs.edit();
            editor.putString("pref_server_account", account);
            editor.putString("pref_server_password", password);
            editor.commit();
            
            savedAccount = account;
            
			initViews();
		}		
	}
	
	/**
	 * Appends one name/value pair per row of the table below, after the loop fixes up the rows
	 * whose value needs more work.
	 */
	void addDeviceInfo(List<NameValuePair> parameters)
	{
		SharedPreferences prefs = activity.getPrefs();
		
		// Meter must stay directly before Meter_CodeCard, because the Meter case also writes the
		// row that follows it.
		String deviceInfos[][] = { 		
				{
					"Mobile_OS_Ver", 
					activity.getString(R.string.str_android)+" "+Build.VERSION.RELEASE
				},
				{
					"Mobile_Model", 
					Build.MODEL
				},
		        {
			        "Mobile_Profile", 
				        PbgmApp.dataStore.getCurrentProfile().name
		        },						
				{
					"App_Ver", 
					"NA"
				},
				{
					"Meter_FW_Ver", 
					prefs.getString("pref_meter_fw_ver", "NA")
				}				,
				{
					"Meter", 
					"NA"
				},
				{
					"Meter_CodeCard", 
					"NA"
				},
				{
					"Plugin_Times", 
					String.valueOf(prefs.getInt("pref_meter_plugin_times", 0))
				},
				{
					"Linked_Times", 
					String.valueOf(prefs.getInt("pref_meter_linked_times", 0))
				},
		};
		
		for(int i=0;i<deviceInfos.length;i++)
		{
			String value = "";
			String name = "";
			
			if(deviceInfos[i][0].equals("App_Ver"))
			{
				// If the package lookup fails, the value stays NA.
				try {
					PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
					deviceInfos[i][1] = packageInfo.versionName;
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}	
			}		
			else if(deviceInfos[i][0].equals("Meter_FW_Ver"))
			{
				// The saved code card is appended to the firmware version, but only when a version
				// was saved.
				if(!deviceInfos[i][1].equals("NA"))
					deviceInfos[i][1] = deviceInfos[i][1]+" "+prefs.getString("pref_meter_code_card", "NA");
			}
			else if(deviceInfos[i][0].equals("Meter"))
			{
				// 血糖機型號與試片代碼 (下一項)
				int num = PbgmApp.docManager.getMeterType();
				// A meter type of 0xFF sends NA for both the meter and the code card rows.
				if(num==0xFF)
				{
					deviceInfos[i][1] = "NA";
					deviceInfos[i+1][1] = "NA";
				}
				else
				{
					// The code is padded to at least three digits, so type 7 gives #007, and that
					// text serves as the fallback for both rows.
					NumberFormat codeFormat = NumberFormat.getInstance();
				    codeFormat.setMinimumIntegerDigits(3);
					deviceInfos[i+1][1] = "#"+codeFormat.format(num);

					MeterModels.MeterModel model =
						MeterModels.models.get(num);
					
					// The model name comes from preferences, else from the MeterModels entry, else
					// the code text. The strip row uses its preference, else the entry's label,
					// else keeps the code.
					deviceInfos[i][1] =
						PbgmPrefs.getMeterModel(activity);
					
					if(deviceInfos[i][1].isEmpty())
					{
						if(model!=null)
						{
							deviceInfos[i][1] = model.name;
						}
						else
						{						
							deviceInfos[i][1] = deviceInfos[i+1][1];
						}
					}
					
					String stripModel =
						PbgmPrefs.getStripModel(activity);
					
					if(stripModel.isEmpty())
					{
						if(model!=null)
						{
							deviceInfos[i+1][1] = model.label;
						}
					}
					else
					{
						deviceInfos[i+1][1] = stripModel;
					}
				}
			}
			value = deviceInfos[i][1];
			name = deviceInfos[i][0];
			parameters.add(new BasicNameValuePair(name,value));
		}
	}
	
	@Override
	public void onClose(){
	}
	
	@Override
	protected boolean canGoBack() {
	
		// Blocks leaving the page while an upload is running.
		if(uploading)
			return false;
		else
			return true;
	}
	
	/**
	 * Adds Mobile_Tel to the caller's list and returns true only when the reply's status is
	 * success. An empty reply from postForm fails to parse and gives false.
	 */
	boolean checkLinked(List<NameValuePair> parameters)
	{
		parameters.add(new BasicNameValuePair("Mobile_Tel", account));
			
		String result =  postForm(meterLinkedUrl,parameters);
		
		try {
			return new JSONObject(result).getString("status").equals("success");
		} catch (JSONException e) {
			return false;
		}
	}
	
	//更新用戶資料
	//無關帳號註冊或登入操作
	boolean updateUser()
	{
		// Starts as true, so when no personal info is stored this returns true after fetchProfile,
		// whatever that call returns, and the upload goes on.
		boolean result = true;
		
		String status = "fail";
		String message = "-1";
		
		String sResult;
		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("Mobile_Tel", account));
		
		if(!addPersonalInfo(parameters))	//若無個人資料, 取回個人資料
		{
			fetchProfile();
		}
		else
		{
			addDeviceInfo(parameters);						
			
			if(!(sResult=postForm(modifyUserUrl,parameters)).isEmpty())
			{
				try {
					JSONObject obj = new JSONObject(sResult);
					status = obj.getString("status");
					// A failure here carries its message under Data, not under message as in the
					// other replies.
					if (status.equals("success"))
						message = "success"; 
					else
						message = obj.getString("Data");

				} catch (JSONException e) {

					e.printStackTrace();
					
					showStringRes(R.string.str_sync_fail);
					return false;
				}
				
				if (status.equals("success")) 
				{
					result = true;					
				} else {
					Log.i("ServerUploadPage","status:fail, Data:"+message);
					showError(message);
					
					result = false;
				}
			}
			else
			{
				result = false;
			}
		}
		
		return result;
	}
	
	//由網路取回用戶資料
	boolean fetchProfile()
	{
		boolean result = false;
		
		String status = "fail";
		String message = "-1";
		String checkvalue = "";
		String sResult;
		
		// chkValue is the MD5 of the account, today's local date as yyyyMMdd and a fixed suffix,
		// so it changes once a day and depends on the device clock.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd"); 
		
		checkvalue = md5(account+df.format(new Date())+"<CHECK_VALUE_SALT>");

		Log.i("ServerUploadPage","runGetuser");
		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("Mobile_Tel", account));
		parameters.add(new BasicNameValuePair("chkValue", checkvalue));
		sResult = postForm(profileUrl, parameters);
		
		Log.i("ServerUploadPage","result="+sResult);
		
		if(!sResult.isEmpty())
		{
			JSONObject obj;
			
			try {
				obj = new JSONObject(sResult);
				status = obj.getString("status");
				if (status.equals("success"))
					message = "success"; 
				else {
					message = obj.getString("message");
					if(message==null)
						message = obj.getString("Data");
				}

				Log.i("ServerUploadPage",(status.equals("success"))?"status:success, data:"+obj.getString("data"):"status:fail, message:"+message);

			} catch (JSONException e) {

				e.printStackTrace();
				
				showStringRes(R.string.str_create_fail);
				return false;
			}
			
			if (status.equals("success")) 
			{
				// saveProfile's result is ignored; a success status alone makes this method return
				// true.
				saveProfile(obj);
				result = true;
			} else {
				showError(message);
				
				result = false;
			}
		}
		else
		{
			result = false;
		}
		
		return result;
	}
	
	//由網路更新血糖資料
	boolean fetchDiabeteReport()
	{
		// Asks for the account's records and, on success, hands the reply to insertRecords, whose
		// result becomes this method's result. An empty reply or a non-success status returns
		// false.
		boolean result = false;
		
		String status = "fail";
		String message = "-1";
		String sResult;
		
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("Mobile_Tel", account));
		
		if(!(sResult = postForm(diabeteReportUrl,parameters)).isEmpty())
		{
			JSONObject obj;
			
			try {
				obj = new JSONObject(sResult);
				status = obj.getString("status");
				if (status.equals("success"))
					message = "success"; 
				else
					message = obj.getString("message");

			} catch (JSONException e) {

				e.printStackTrace();
				
				showStringRes(R.string.str_sync_fail);
				return false;
			}
			
			if (status.equals("success")) 
			{
				result = insertRecords(obj);	//取回血糖紀錄
			} else {
				Log.i("ServerUploadPage","status:fail, message:"+message);
				showError(message);
				
				result = false;
			}
		}
		else
		{
			result = false;
		}
		
		return result;
	}
}
