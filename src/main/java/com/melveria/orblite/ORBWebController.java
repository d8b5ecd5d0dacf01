/*
 * Wraps an inflated layout's WebView and reports its page events to the hosting screen. The
 * constructor wires a chrome client that forwards load progress to the Activity and a view client
 * that tracks isLoading and watches for the timeout page. testReload loads the model's current URL
 * with isTestLoad set, so the next finished non-timeout page reports browserSessionDidStart. Any
 * finished page or clicked link matching the timeout prefix reports logoutDidOccur instead. The
 * context must be both an Activity and an ORBViewManager, since it is cast to each.
 */
package com.melveria.orblite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ORBWebController {

    public View view;

    Context context;

    public WebView webView;

    boolean isLoading;

    boolean isTestLoad;

    public ORBWebController(Context c) {

        context = c;

        view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.web, null);

        webView = ((WebView) view.findViewById(R.id.web));

        webView.setWebChromeClient(new WebChromeClient() {
            // WebView reports 0 to 100 while Activity progress runs to 10000, so 100 * progress
            // scales it; 45 becomes 4500.
            public void onProgressChanged(WebView view, int progress) {
                Log.e("ORBLite", "Progress: " + progress);
                ((Activity) context).setProgress(100 * progress);
            }
        });

        webView.setWebViewClient(new ORBWebViewClient(context));

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        webView.requestFocus();
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void stopLoading() {
        // Clearing the flag keeps an aborted test reload from later reporting a session start.
        isTestLoad = false;
        webView.stopLoading();
        isLoading = false;
    }

    public void testReload() {
        isTestLoad = true;
        webView.loadUrl(ORBModel.theModel().currentBrowserUrl);
    }

    private class ORBWebViewClient extends WebViewClient {

        Context delegate;

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e("ORBLite", "error: " + description);
        }

        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.e("ORB", "Recieved SSL Error");
            // Cancelling abandons the load on any certificate error.
            handler.cancel();
        }

        public ORBWebViewClient(Context del) {
            delegate = del;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            isLoading = true;
        }

        public void onPageFinished(WebView view, String url) {

            // Saved so testReload can load this page again later.
            ORBModel.theModel().currentBrowserUrl = new String(url);

            isLoading = false;

            String timeoutURL = ORBModel.theModel().timeoutUrl + "?ReturnURL";

            // The timeout check is a case-insensitive prefix match on timeoutUrl plus ?ReturnURL,
            // so any query value after it still matches. It runs before the isTestLoad check, so a
            // timeout page never reports a session start.
            if (url.toLowerCase().startsWith(timeoutURL.toLowerCase())) {
                Log.w("ORBLite", "timeout: " + url);
                ((ORBViewManager) delegate).logoutDidOccur();
            } else if (isTestLoad) {
                // The flag is cleared before the callback, so only one session start is reported
                // per testReload.
                isTestLoad = false;
                ((ORBViewManager) delegate).browserSessionDidStart();
            }
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            String timeoutURL = ORBModel.theModel().timeoutUrl + "?ReturnURL";

            if (url.toLowerCase().startsWith(timeoutURL.toLowerCase())) {
                ((ORBViewManager) delegate).logoutDidOccur();
            } else {

                view.loadUrl(url);
            }

            // Returning true stops the WebView from loading the URL on its own. Non-timeout links
            // were loaded above, and timeout links are not loaded at all.
            return true;
        }
    }
}
