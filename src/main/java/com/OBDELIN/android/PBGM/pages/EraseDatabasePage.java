/*
 * Deletes every row of the InformationContract content provider after the user confirms. The
 * delete runs on a new thread. The done image is then set through runOnUiThread, because the view
 * may only be changed on the UI thread.
 */
package com.OBDELIN.android.PBGM.pages;

import android.content.ContentResolver;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM.providers.InformationContract;
import com.OBDELIN.android.PBGM2.R;

public class EraseDatabasePage extends BasePage
	implements View.OnClickListener {
	
	private ContentResolver resolver;
	
	public EraseDatabasePage(PbgmActivity activity,
			ViewPager pager, int position, int returnPosition)
	{
		super(activity, pager, position, returnPosition);
		initViews();
	}
	
	private void initViews() {
		resolver = activity.getContentResolver();
		View viewBack = getRootView().findViewById(R.id.btnBack);
		if (viewBack != null) {
			viewBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					goBack();
				}
			});
		}
		mainImage = (ImageView) getRootView().findViewById(R.id.mainView);
		mainImage.setImageResource(R.drawable.ic_erase_database_confirm);
		
		yesButton = (ImageView) getRootView().findViewById(R.id.yesBtn);
		yesButton.setOnClickListener(this);
		yesButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onResume() {
		
	}
	
	@Override
	public void onClose() {
		
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(yesButton)) {
			// Hides the button before starting, so a second tap cannot start another delete.
			yesButton.setVisibility(View.INVISIBLE);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Null selection and arguments delete all rows, not a filtered set.
					resolver.delete(InformationContract.CONTENT_URI, null, null);
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mainImage.setImageResource(R.drawable.ic_erase_database_done);
						}
						
					});
				}
				
			}).start();
		}
	}

	private ImageView mainImage; 
	private ImageView yesButton;
}
