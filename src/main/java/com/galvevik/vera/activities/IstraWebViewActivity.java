/*
 * Takes urlLogin from the first entry of WebApplication's webApps. If there is no instance, no
 * entry or no url, it shows a server-error toast and closes. The WebViewClient hands tel: links to
 * the dialer and lets the WebView load every other url itself. The page can call loadedByVera on
 * the "Vera" JavaScript object. The WebView is destroyed in onBackPressed or in onDestroy,
 * whichever runs first; nulling the field stops a second destroy.
 */
package com.galvevik.vera.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.galvevik.vera.R;
import com.galvevik.vera.models.WebApplication;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.Logger;

/**
 * Shows the login page of the first web application in a WebView.
 */
public class IstraWebViewActivity extends BaseActivity {
    /**
     * Both stay null when onCreate returns early, which is why onDestroy checks them before use.
     */
    private FrameLayout mContainer = null;
    private WebView webview = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String urlLogin;
        if (WebApplication.getInstance() != null) {
            final WebApplication webapps = WebApplication.getInstance();
            urlLogin = webapps.webApps.length > 0 ? webapps.webApps[0].urlLogin : null;
        } else {
            urlLogin = null;
        }

        // finish() and return happen before setContentView, so no views are looked up on this
        // path.
        if (urlLogin == null) {
            ErrorManager.showToast(this, R.string.error_dialog_500, false);
            finish();
            return;
        }

        Logger.d("loaded web view with url WebApplication.urlLogin = " + urlLogin);
        setContentView(R.layout.activity_webview);

        mContainer = findViewById(R.id.activity_webview);
        webview = findViewById(R.id.webview);
        webview.setWebViewClient(new WebViewClient() {

            // The String overload and the WebResourceRequest overload below apply the same rule;
            // returning true keeps the WebView from loading the tel: url itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.startsWith("tel:")) {
                    openIntentDialer(url);
                    return true;
                }

                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();

                if (url.startsWith("tel:")) {
                    openIntentDialer(url);
                    return true;
                }

                return false;
            }
        });
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);

        final WebSettings webSettings = webview.getSettings();

        // JavaScript must be on for the page to reach the interface added below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webview.setWebChromeClient(new WebChromeClient());
        // The page sees this object under the name Vera; only methods marked @JavascriptInterface
        // can be called from script.
        webview.addJavascriptInterface(new WebAppInterface(), "Vera");
        webview.loadUrl(urlLogin);
    }

    @Override
    public void onBackPressed() {
        Logger.d("Back pressed!");

        try {
            // The WebView is detached from its container before it is cleared and destroyed. Any
            // exception is only logged, and back navigation still goes ahead.
            mContainer.removeAllViews();
            if (webview != null) {
                webview.clearHistory();
                webview.clearCache(true);
                webview.clearView();
                webview.destroy();
                // With the field null, onDestroy does not destroy the WebView a second time.
                webview = null;

                Logger.in("WebView destroyed!");
            }
        } catch (Throwable e) {
            Logger.w("Unexpected error destoying webview " + e.getMessage());
            // ignore, webview was not destroyed properly
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (webview != null) {
            if (mContainer != null) {
                mContainer.removeAllViews();
            }
            webview.destroy();
            webview = null;
        }
        super.onDestroy();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call.
     */
    private void openIntentDialer(String url) {
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Exposed to the page's JavaScript as {@code Vera}.
     */
    private class WebAppInterface {

        /**
         * Tells the page that it was loaded by the app.
         */
        @JavascriptInterface
        public boolean loadedByVera() {
            // Always true, so the page can detect that it is inside this WebView by checking for
            // the Vera object.
            return true;
        }
    }
}
