/*
 * Shows a URL in a WebView created in code and placed into the page's context container. The view
 * is made on each loadPage call and torn down in onClose, which removes it from the container
 * before destroying it.
 */
package com.OBDELIN.android.PBGM.pages;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.OBDELIN.android.PBGM.PbgmActivity;
import com.OBDELIN.android.PBGM2.R;

/**
 *
 * WebPage類，用來在WebView中顯示指定URL的內容
 * */
public class WebPage extends BasePage {

    private FrameLayout container;
    private WebView webView;

    public WebPage(PbgmActivity activity, android.support.v4.view.ViewPager pager, int position, int returnPosition, String url) {

        super(activity, pager, position, returnPosition);
        // Loads the URL at once, so the page already shows it when construction ends.
        loadPage(url);
    }

    public void loadPage(String url) {

        View backButton = getRootView().findViewById(R.id.btnBack);
        if(backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }

        // Init web view
        container = (FrameLayout) getRootView().findViewById(R.id.context);
        webView = new WebView(activity.getApplicationContext());


        WebSettings ws = webView.getSettings();
        // Zoom needs both calls: zoom support enabled and the built-in controls turned on.
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        // SINGLE_COLUMN lays page content out to fit the width of the view.
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // JavaScript runs for whatever URL is loaded.
        ws.setJavaScriptEnabled(true);
        // Downloaded documents are file:// pages in the document folders.
        ws.setAllowFileAccess(true);

        webView.loadUrl(url);

        container.addView(webView);
    }

    @Override
    public void onResume() {}

    @Override
    public void onClose() {

        // Detached from its parent first, since destroy is meant for a WebView that is no longer
        // in a view tree.
        container.removeAllViews();
        webView.destroy();
    }
}
