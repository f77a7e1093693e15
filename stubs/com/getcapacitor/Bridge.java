// Stand-in for Capacitor's Bridge: holds the app's WebView and sets its client.
package com.getcapacitor;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Bridge {

    private final WebView webView;

    public Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }
}
