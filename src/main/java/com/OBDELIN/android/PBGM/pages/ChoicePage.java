/*
 * Shows a two-option chooser. The screen shows the current value and two option labels taken from
 * string resources. A tap on an option reports 1 or 2 to the ChoiceListener and copies that
 * option's text into the current-value line. The back button calls goBack.
 */
package com.OBDELIN.android.PBGM.pages;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM2.R;

public class ChoicePage extends BasePage implements OnClickListener {


	public interface ChoiceListener {
		void onChoose(int choice);
	}
	
	private ChoiceListener listener;
	
	private TextView currentText;
	private TextView option1View;
	private TextView option2View;
	
	public ChoicePage(PbgmActivity act, android.support.v4.view.ViewPager pager,
			int position, int returnPosition, String current, int option1TextId, int option2TextId,
			ChoiceListener listener) {
		super(act, pager, position, returnPosition);
		this.listener = listener;
		
		View backButton = getRootView().findViewById(R.id.btnBack);
		if(backButton != null) {
			backButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack();
				}
			});
		}
		
		currentText = (TextView)getRootView().findViewById(R.id.textCurrentUnit);
		option1View = (TextView)getRootView().findViewById(R.id.textOption1);
		option2View = (TextView)getRootView().findViewById(R.id.textOption2);

		currentText.setText(current);
		option1View.setText(option1TextId);
		option2View.setText(option2TextId);

		option1View.setOnClickListener(this);
		option2View.setOnClickListener(this);
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onClose() {

	}

	@Override
	public void onClick(View clicked) {
		// Only the two option views use this listener, so any click that is not option1View counts
		// as choice 2.
		TextView tv = (TextView)clicked;
		if(clicked.equals(option1View)) {
			listener.onChoose(1);
		}
		else {
			listener.onChoose(2);
		}
		// Runs after the listener, so the listener still sees the old current-value text.
		currentText.setText(tv.getText());
	}

}
