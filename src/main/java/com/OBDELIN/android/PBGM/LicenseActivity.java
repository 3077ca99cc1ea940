/*
 * Shows the software license agreement in a WebView. It returns RESULT_OK only after the user
 * ticks the accept box and presses done, which also stores the acceptance in preferences. Any
 * other way out leaves the result as RESULT_CANCELED.
 */
package com.OBDELIN.android.PBGM;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.OBDELIN.android.PBGM2.R;

public class LicenseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_sw_license);

		// Set before any interaction, so leaving by back or any other route reports cancellation.
		setResult(RESULT_CANCELED);

		FrameLayout licenseContent = (FrameLayout) findViewById(R.id.licenseContent);
		WebView webView = new WebView(getApplicationContext());

		WebSettings ws = webView.getSettings();
		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(true);
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		ws.setAllowFileAccess(true);

		String uri;
		// The agreement address comes from the document manager when the meter type is valid, and
		// otherwise from a string resource.
		if (PbgmApp.docManager.isMeterTypeValid())
			uri = PbgmApp.docManager.getAgreementUri();
		else
			uri = getString(R.string.uri_agreement);

		webView.loadUrl(uri);
		licenseContent.addView(webView);

		final View doneButton = findViewById(R.id.btnDone);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PbgmPrefs.setSwLicense(LicenseActivity.this, true);
				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		CheckBox acceptCheckbox = (CheckBox) findViewById(R.id.btnAccept);
		acceptCheckbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Unticking disables done again, so acceptance is saved only while the box
						// is ticked.
						doneButton.setEnabled(isChecked);
					}
				});
	}
}
