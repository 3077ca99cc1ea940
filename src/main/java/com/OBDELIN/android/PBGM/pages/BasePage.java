/*
 * Manages full-screen pages that each take one slot of a shared ViewPager. Building a page moves
 * the pager to its slot, fetches the slot's view from the activity's PageAdapter, routes the back
 * action to the page and pushes the page on a stack shared by every page. goBack closes the page,
 * pops the stack, hands back handling and an onResume call to the page below, then moves the pager
 * to the slot it came from. The title and back label are set with chained setters and reach the
 * screen through show or updateTitles.
 */
package com.OBDELIN.android.PBGM.pages;

import android.view.View;
import android.widget.TextView;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM2.R;

import java.util.Stack;

//A page is a subview of the activity
//consisting of a single screen
//with its own title and back button
public abstract class BasePage {
	protected android.support.v4.view.ViewPager pager;
	protected PbgmActivity activity;
	protected View rootView;
	protected int position;
	protected int returnPosition;
	protected String title;
	protected String backLabel;
	
	/**
	 * Shared by every page; the top entry is the page that last received the back handler.
	 */
	protected static Stack<BasePage> pageStack = new Stack<BasePage>();
	
	public static Stack<BasePage> getPageStack() {
		return pageStack;
	}
	
	/**
	 * Stack iterates from bottom to top, so pages are closed in the order they were opened before
	 * the stack is emptied.
	 */
	public static synchronized void closeAll() {
		if (pageStack != null) {
			for (BasePage page : pageStack) {
				page.onClose();
			}
			pageStack.clear();
		}
	}
	
	public abstract void onResume();
	public abstract void onClose();
	
	public BasePage setTitle(int id) {
		title = activity.getString(id);
		return this;
	}
	
	public BasePage setBackLabel(int id) {
		backLabel = activity.getString(id);
		return this;
	}
	
	public BasePage setTitle(String str) {
		title = str;
		return this;
	}
	
	public BasePage setBackLabel(String str) {
		backLabel = str;
		return this;
	}
	
	protected boolean canGoBack() {
		return true;
	}
	
	public void redraw() {
		pager.setCurrentItem(position, false);
		pager.invalidate();
	}
	
	public View getRootView() {
		return rootView;
	}
	
	public BasePage(PbgmActivity act, android.support.v4.view.ViewPager pager, int position, int returnPosition) {
		this.activity = act;
		this.position = position;
		this.returnPosition = returnPosition;
		this.pager = pager;
		// The pager must already show this slot before the adapter inflates it; rootView is only
		// set when the adapter is a PbgmActivity.PageAdapter, and subclasses that call
		// getRootView() rely on that.
		pager.setCurrentItem(position, false);
		pager.invalidate();
		android.support.v4.view.PagerAdapter adapter = pager.getAdapter();
		if(adapter instanceof PbgmActivity.PageAdapter) {
			((PbgmActivity.PageAdapter)adapter).inflatePage(position);
			rootView = ((PbgmActivity.PageAdapter)adapter).getPageView(position);
		}
		// Installed before the push so the newest page answers the back action.
		registerBackListener();
		synchronized(BasePage.class) {
			if(pageStack == null) {
				pageStack = new Stack<BasePage>();
			}
			pageStack.push(this);
		}
	}
	
	/**
	 * Does nothing when canGoBack is false. Pops the top entry, then the new top reinstalls its
	 * back handler before its onResume runs.
	 */
	public void goBack() {
		if (canGoBack()) {
			onClose();
			synchronized (BasePage.class) {
				if (pageStack != null && !pageStack.empty()) {
					pageStack.pop();
					if (!pageStack.empty()) {
						pageStack.peek().registerBackListener();
						pageStack.peek().onResume();
					}
				}
			}
			// The pager goes back to returnPosition after the stack work, whatever page is now on
			// top.
			pager.setCurrentItem(returnPosition, false);
		}
	}
	
	public int getPosition() {
		return position;
	}
	
	/**
	 * Wraps this page's goBack in the activity's back handler, so canGoBack decides whether the
	 * action has any effect.
	 */
	protected void registerBackListener() {
		activity.setBackHandler(new PbgmActivity.BackHandler() {
			@Override
			public void onBackPressed() {
				goBack();
			}
		});
	}
	
	/**
	 * Called once a page is built and titled: applies the title and back label.
	 */
	public void show() {
		updateTitles();
	}
	
	/**
	 * Views are looked up on each call; a null title or label leaves the current text as it is.
	 */
	public void updateTitles() {
		TextView tv = (TextView)getRootView().findViewById(R.id.textTitle);
		if (tv != null && title != null) {
			tv.setText(title);
		}
		
		View b = getRootView().findViewById(R.id.btnBack);
		if (b != null && b instanceof TextView && backLabel != null) {
			((TextView)b).setText(backLabel);
		}
	}
}
