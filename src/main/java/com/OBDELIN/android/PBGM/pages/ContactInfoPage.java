/*
 * Edits and stores one contact record, made of hospital, doctor name, phone, mobile and email,
 * under a preference key passed in by the caller. The key's stored string is split on ",@," to
 * fill the five inputs. onClose joins them back in the same order and commits the string. The call
 * and mail buttons hand the current phone number or address to another app through an Intent. The
 * glucose button saves the record first, then a SendMailTask exports records to CSV off the UI
 * thread and opens a mail chooser with the files attached.
 */
package com.OBDELIN.android.PBGM.pages;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.AppUtils;
import com.OBDELIN.android.PBGM.CsvExporter;
import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.PbgmPrefs;
import com.OBDELIN.android.PBGM2.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ContactInfoPage extends BasePage
	implements View.OnClickListener, TextView.OnEditorActionListener {
	
	String prefKey;
	
	/**
	 * A null or empty key makes the page go back at once and return before initViews, so no views,
	 * inputs or listeners are set up in that case.
	 */
	public ContactInfoPage(PbgmActivity activity,
			ViewPager pager, int position, int returnPosition,
			String prefKey)
	{
		super(activity, pager, position, returnPosition);
		if (prefKey == null || prefKey.length() < 1) {
			goBack();
			return;
		}
		this.prefKey = prefKey;
		initViews();
	}
	
	private void initViews() {
		// Runs over the whole view tree first, so every non-text view already hides the keyboard
		// before the inputs are looked up.
		hideKeyboardOnTouch(getRootView());
		
		View viewBack = getRootView().findViewById(R.id.btnBack);
		if (viewBack != null) {
			viewBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					goBack();
				}
			});
		}
		hospitalInput = (EditText) getRootView().findViewById(R.id.EdHospital);
		doctorNameInput = (EditText) getRootView().findViewById(R.id.edDrName);
		telInput = (EditText) getRootView().findViewById(R.id.edTelNumber);
		mobileInput = (EditText) getRootView().findViewById(R.id.edMobileNumber);
		emailInput = (EditText) getRootView().findViewById(R.id.edEmail);
		callTelButton = getRootView().findViewById(R.id.btnCallTel);
		callMobButton = getRootView().findViewById(R.id.btnCallMob);
		sendMailButton = getRootView().findViewById(R.id.btnSendMail);
		sendGlucoseButton = getRootView().findViewById(R.id.btnSendGlucoseInfo);
		
		TextView[] textInputs = {hospitalInput, doctorNameInput, telInput,
				mobileInput, emailInput};
		String inputStr = activity.getPrefs().getString(prefKey, "");
		// split drops trailing empty fields, so strs can have fewer than five parts. Inputs
		// without a part keep the empty text set just above; parts past the fifth, from a field
		// that held the separator, are not shown. The order must match the join in onClose.
		String[] strs = inputStr.split(",@,");
		// Clears all five inputs first, so a stored string with fewer parts never leaves old text
		// in the remaining inputs.
		for (TextView temp : textInputs) {
			temp.setText("");
		}
		if (strs.length > 0) {
			for (int i = 0; i < strs.length && i < textInputs.length; i++) {
				textInputs[i].setText(strs[i]);
			}
		}
		
		// Registered only on the email input; onEditorAction returns false, so the editor's
		// default action still runs.
		emailInput.setOnEditorActionListener(this);
		
		callTelButton.setOnClickListener(this);
		callMobButton.setOnClickListener(this);
		sendMailButton.setOnClickListener(this);
		sendGlucoseButton.setOnClickListener(this);
	}

	/**
	 * Walks the tree depth-first: every view that is not an EditText gets a touch listener, and
	 * every ViewGroup passes the call on to each of its children.
	 */
	public void hideKeyboardOnTouch (View view) {
	    //Set up touch listener for non-text box views to hide keyboard.
		if(!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					AppUtils.hideKeyboard(activity);
					// Returning false leaves the touch unconsumed, so buttons under the touch
					// still get their clicks after the keyboard is hidden.
					return false;
				}
			});
	    }
	    
	    //If a layout container, iterate over children and seed recursion.
	    if(view instanceof ViewGroup) {
	        for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
	            View innerView = ((ViewGroup)view).getChildAt(i);

	            hideKeyboardOnTouch(innerView);
	        }
	    }
	}
	
	@Override
	public void onResume() {
		
	}
	
	@Override
	public void onClose() {
		// The field order here is the order initViews reads back by index, so a new field must be
		// added at the same place in both lists.
		String joined = PbgmPrefs.join(new String[] {
				hospitalInput.getText().toString(),
				doctorNameInput.getText().toString(),
				telInput.getText().toString(),
				mobileInput.getText().toString(),
				emailInput.getText().toString()}, ",@,");
		// commit() writes synchronously, so the saved string is already in place when a page
		// opened next reads the same key.
		activity.getPrefs().edit().putString(prefKey, joined)
			.commit();
	}

	@Override
	public void onClick(View v) {	
		// The call path reads the phone field of the button that was pressed; an empty number
		// makes the method return without starting anything.
		if (v.equals(callTelButton) || v.equals(callMobButton)) {
			String phoneNo = "";
			if (v.equals(callTelButton)) {
				phoneNo = telInput.getText().toString();
			} else {
				phoneNo = mobileInput.getText().toString();
			}
			
			if (phoneNo == null || phoneNo.isEmpty()) {
				return;
			}
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + phoneNo));
			try {
				// Registers this page with the activity before the external app takes over.
				activity.setReturningPage(this);
				activity.startActivity(callIntent);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		} else if (v.equals(sendMailButton)) {
			// Saves the inputs before leaving the app, so the address typed here is already stored
			// when the mail app opens.
			onClose();
			String addr = emailInput.getText().toString();
			if (addr == null || addr.isEmpty()) {
				return;
			}
			
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
			emailIntent.setData(Uri.fromParts("mailto", addr, null));
			try {
				activity.setReturningPage(this);
				activity.startActivity(Intent.createChooser(emailIntent, "Send mail"));
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		} else if (v.equals(sendGlucoseButton)) {
			// Saves first, then needs a non-empty address; the export and the chooser run only
			// when there is one.
			onClose();
			String addr = emailInput.getText().toString();
			if (addr == null || addr.isEmpty()) {
				return;
			}
			
			new SendMailTask().execute(addr);
		}
	}
	

	/**
	 * Its steps run in this order: onPreExecute shows the dialog on the UI thread, doInBackground
	 * builds and sends the mail, and onPostExecute closes the dialog.
	 */
	private class SendMailTask extends AsyncTask<String, Void, Boolean> {

		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = new ProgressDialog(activity);
			// The dialog cannot be cancelled, so it blocks the page until onPostExecute runs.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			
			progressDialog.show();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			dismissProgress(result);
		}
		
		protected void dismissProgress(Boolean result) {
			progressDialog.cancel();
			progressDialog = null;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			return buildAndSendMail(params);
		}
		
		/**
		 * Always returns true; a failure to start the chooser is only printed.
		 */
		protected Boolean buildAndSendMail(String... addrs) {
			/**
			 * Build mail with the exported records and send it
			 */
			CsvExporter exporter = new CsvExporter(activity);
			// Produces a 14-digit number, which Long.parseLong below passes to exportRecords.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			Date now = new Date();
			String dateNow = format.format(now);

			Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
	        /* Fill it with Data */
	        i.setType("message/rfc822");
	        i.putExtra(android.content.Intent.EXTRA_EMAIL, addrs);
	        
	        // The subject uses a shorter minute-level stamp, built from the same now as the export
	        // number.
	        format = new SimpleDateFormat("yyyyMMdd_HHmm");
	        
	        String[] strs = activity.getPrefs().getString(
	        		"personal_info_textview_pref", "")
	        		.split(",@,");
	        String title = "";
	        if (strs.length > 0) {
	        	// Only the first two personal info fields go into the subject
	        	for (int j = 0; j < strs.length && j != 2; j++) {
	        		String str = strs[j];
	        		if (str != null && !str.isEmpty()) {
	        			title += str + " ";
	        		}
	        	}
	        }
	        
	        i.putExtra(Intent.EXTRA_SUBJECT, 
	        		String.format("%s_Blood Glucose History of %s",
	        				format.format(now), title)
	        	);
	        i.putExtra(Intent.EXTRA_TEXT, "");
	           
	        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
	           	exporter.exportRecords(activity, Long.parseLong(dateNow), true)
	        );
	        try {
	        	activity.setReturningPage(ContactInfoPage.this);
	            activity.startActivity(Intent.createChooser(i, "Send mail"));
	        } catch (RuntimeException e) {
	        	e.printStackTrace();
	        }
	        return true;
		}
	}
	
	/**
	 * Consumes no editor action.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}
	
	private EditText hospitalInput; 
	private EditText doctorNameInput;
	private EditText telInput;
	private EditText mobileInput;
	private EditText emailInput;
	private View callTelButton;
	private View callMobButton;
	private View sendMailButton;
	private View sendGlucoseButton;
}
