// Stand-in for Capacitor's BridgeActivity: no registry here serves Capacitor's Android library.
// It only hosts the WebView, wraps it in a Bridge and loads the start URL of the app's
// Capacitor config (assets/capacitor.config.json, server.url).
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class BridgeActivity extends Activity {

    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // The site's scripts, and the shell's scripts that read its localStorage, need both.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        bridge = new Bridge(webView);
        setContentView(webView);
        webView.loadUrl(readServerUrl());
    }

    private String readServerUrl() {
        try (InputStream in = getAssets().open("capacitor.config.json")) {
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new JSONObject(json).getJSONObject("server").getString("url");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("capacitor.config.json has no server.url", e);
        }
    }
}
