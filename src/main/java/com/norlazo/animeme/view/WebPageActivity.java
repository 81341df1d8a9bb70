package com.norlazo.animeme.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norlazo.animeme.model.ObjectHolder;

/**
 * Shows the web page at ObjectHolder's URL, which must be set before this activity starts.
 */
public class WebPageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        // Links open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(ObjectHolder.getInstance().getURL());
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
