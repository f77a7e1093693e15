package ai.jalvivia.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Native shell around the live site.
 *
 * 1. Connector consent pages open in a browser tab, carrying the WebView's
 *    session when one exists; without one the user is sent to sign-in.
 * 2. Other off-site links open in a Custom Tab.
 * 3. Auth artifact URLs are kept out of the WebView's history.
 * 4. A branded offline/recovery overlay covers dead network and failed loads.
 */
public class MainActivity extends BridgeActivity {

    private static final String SITE_URL = "https://app-host.example";
    private static final String SIGNIN_URL = SITE_URL + "/auth";
    private static final String DASHBOARD_URL = SITE_URL + "/app";
    // Reads the Supabase session out of localStorage for the consent
    // browser-tab hand-off.
    private static final String SESSION_EXTRACT_JS =
        "(function(){try{for(var i=0;i<localStorage.length;i++){var k=localStorage.key(i);"
        + "if(/^sb-.*-auth-token$/.test(k)){var s=JSON.parse(localStorage.getItem(k));"
        + "if(s&&s.access_token&&s.refresh_token){return JSON.stringify({a:s.access_token,r:s.refresh_token,e:s.expires_at||0})}}}"
        + "return ''}catch(e){return ''}})()";

    // Reports whether a Supabase auth token is stored in localStorage.
    private static final String SESSION_PROBE_JS =
        "(function(){try{for(var i=0;i<localStorage.length;i++){var k=localStorage.key(i);"
        + "if(/^sb-.*-auth-token$/.test(k)&&localStorage.getItem(k))return true}return false}"
        + "catch(e){return false}})()";
    // Removes every sb-* key from localStorage.
    private static final String CLEAR_SB_STORAGE_JS =
        "(function(){try{var d=[];for(var i=0;i<localStorage.length;i++){var k=localStorage.key(i);"
        + "if(/^sb-/.test(k))d.push(k)}d.forEach(function(k){localStorage.removeItem(k)});return d.length}"
        + "catch(e){return -1}})()";
    // Repeated sign-in page loads without a session inside this window
    // trigger a local session reset.
    private static final int AUTH_STRIKE_LIMIT = 3;
    /**
     * 3 * 60 * 1000 = 180000 ms, three minutes; the int product fits before widening to long.
     */
    private static final long AUTH_STRIKE_WINDOW_MS = 3 * 60 * 1000;
    // Detects a page body reporting that the authorization could not be found
    // or loaded.
    private static final String ERROR_MARKER_JS =
        "(function(){try{var t=(document.body&&document.body.innerText)||'';"
        + "return /authorization/i.test(t)&&/(not found|could not load|couldn.t load)/i.test(t)}"
        + "catch(e){return false}})()";
    private static final String OFFLINE_TEXT =
        "Verdict needs a connection to run the debate. Reconnect and try again later.";
    private static final String RECOVERY_TEXT =
        "That didn't go through. Sign in to Verdict, or head back home.";
    // Brand colors.
    private static final int COLOR_BG = Color.parseColor("#0E141B");
    private static final int COLOR_FG = Color.parseColor("#E7E7EE");
    private static final int COLOR_BTN = Color.parseColor("#1E2733");

    private LinearLayout offlineOverlay;
    private TextView overlayMessage;
    private Button overlayPrimary;
    private Button overlaySecondary;
    /**
     * Records which card is showing, so a returning network retries only after an offline failure.
     */
    private boolean overlayIsOffline;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Counts sign-in loads without a session, used together with firstStrikeAtMs.
     */
    private int authStrikes;
    private long firstStrikeAtMs;
    private boolean pendingHistoryClear;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        WebView webView = bridge.getWebView();
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Ignore the system font scale inside the WebView.
        settings.setTextZoom(100);

        // The overlay must exist before the error and network callbacks, which touch it, are
        // installed.
        buildOfflineOverlay();
        hookLoadErrors();
        watchConnectivity();

        // A cold start with no connection shows the offline card at once.
        if (!isOnline()) {
            showOffline();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only VIEW intents are handled, and only after the bridge exists.
        if (bridge == null || intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        String host = uri.getHost();
        // Only https links on the site host and its www form are accepted; VIEW intents for any
        // other scheme or host are dropped.
        if (!"https".equals(uri.getScheme())
            || (!"app-host.example".equals(host) && !"www.app-host.example".equals(host))) {
            return;
        }
        if ("www.app-host.example".equals(host)) {
            // Normalize the www host.
            uri = uri.buildUpon().authority("app-host.example").build();
        }
        if (isConnectorAuthUrl(uri)) {
            final String currentUrl = bridge.getWebView().getUrl();
            // The WebView must currently be on the site for its localStorage to hold a site
            // session.
            if (currentUrl == null || !currentUrl.startsWith(SITE_URL)) {
                // No site session in the WebView to hand over; open the
                // consent page directly.
                openInBrowserTab(uri);
                return;
            }
            // Hand the WebView's session to the consent page in a browser tab.
            final Uri consentUri = uri;
            bridge.getWebView().evaluateJavascript(SESSION_EXTRACT_JS, session -> {
                // The session arrives as a JSON *string literal* — decode it,
                // otherwise the quoted payload breaks the bridging fragment.
                String jsonSession = unwrapJsString(session);
                if (!jsonSession.isEmpty()) {
                    openInBrowserTab(Uri.parse(bridgedConsentUrl(consentUri, jsonSession)));
                } else {
                    // Not signed in yet — prompt and load the sign-in page.
                    Toast.makeText(this, "Sign in to Verdict, then retry connecting from Claude", Toast.LENGTH_LONG).show();
                    // The consent page is not opened here; the user has to start the connection
                    // again after signing in.
                    bridge.getWebView().loadUrl(SIGNIN_URL);
                }
            });
            return;
        }
        bridge.getWebView().loadUrl(uri.toString());
    }

    // Lovable OAuth consent / resume endpoints.
    private boolean isConnectorAuthUrl(Uri uri) {
        String path = uri.getPath() == null ? "" : uri.getPath();
        // Both consent and resume endpoints share this path prefix.
        return path.startsWith("/.lovable/");
    }

    // First-party connector auth URLs that must never stay in navigation
    // history.
    private boolean isAuthArtifactUrl(String raw) {
        if (raw == null) {
            return false;
        }
        Uri uri = Uri.parse(raw);
        String host = uri.getHost();
        // A hostless URL falls through to the path check, and subdomains of the site count as
        // first-party.
        if (host != null && !"app-host.example".equals(host) && !host.endsWith(".app-host.example")) {
            return false;
        }
        return isConnectorAuthUrl(uri);
    }

    private void enforceCleanState() {
        bridge.getWebView().evaluateJavascript(SESSION_PROBE_JS, signedIn -> {
            // The probe result arrives as true or false, possibly quoted; anything else counts as
            // signed out.
            boolean authed = "true".equals(stripQuotes(signedIn));
            replaceWithClean(authed ? DASHBOARD_URL : SIGNIN_URL);
        });
    }

    private void replaceWithClean(String url) {
        // clearHistory() only clears entries before the current one, so arm
        // the clear and let onPageFinished apply it once the clean page loaded.
        pendingHistoryClear = true;
        bridge.getWebView().loadUrl(url);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Leave an auth artifact page when returning to the app.
        if (bridge != null && isAuthArtifactUrl(bridge.getWebView().getUrl())) {
            // Returning from the browser tab can leave the WebView on a consent page; this
            // replaces it.
            enforceCleanState();
        }
    }

    @Override
    public void onBackPressed() {
        // Never allow hardware back to return to a consent/resume URL.
        WebView webView = bridge == null ? null : bridge.getWebView();
        if (webView == null) {
            super.onBackPressed();
            return;
        }
        WebBackForwardList history = webView.copyBackForwardList();
        int current = history.getCurrentIndex();
        int prior = current - 1;
        // Walk back past every artifact entry. For example, with current at 5 and entries 4 and 3
        // being artifacts, prior ends at 2 and the jump offset is -3.
        while (prior >= 0 && isAuthArtifactUrl(history.getItemAtIndex(prior).getUrl())) {
            prior--;
        }
        // A negative offset jumps straight to the nearest non-artifact entry in one step.
        if (prior >= 0) {
            webView.goBackOrForward(prior - current);
        } else if (current > 0) {
            // Every earlier entry is an authentication artifact; stay in the
            // app on a clean page instead of exiting.
            enforceCleanState();
        } else {
            // Exits only when there is no earlier entry at all.
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    private void hookLoadErrors() {
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // This runs before the external check, so first-party consent URLs reach a browser
                // tab rather than the plain Custom Tab.
                if (isConnectorAuthUrl(uri) && !isExternalHttp(uri)) {
                    // First-party connector consent opens in a browser tab.
                    openInBrowserTab(uri);
                    return true;
                }
                if (isExternalHttp(uri)) {
                    openInCustomTab(uri);
                    return true;
                }
                // Site pages and non-http schemes are left to the bridge's own handling.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                if (isAuthArtifactUrl(url)) {
                    // An artifact that enters history is immediately replaced with the dashboard
                    // or the sign-in page.
                    runOnUiThread(MainActivity.this::enforceCleanState);
                    return;
                }
                // Count landings on the sign-in page that carry no tokens.
                if (url == null) {
                    return;
                }
                Uri uri = Uri.parse(url);
                String path = uri.getPath() == null ? "" : uri.getPath();
                // Only the exact site host counts. The path must be /auth or under /auth/, so
                // /authx is ignored.
                if (!"app-host.example".equals(uri.getHost())
                    || !(path.equals("/auth") || path.startsWith("/auth/"))) {
                    return;
                }
                // A sign-in URL carrying access_token is a callback in progress, not a bounce.
                if (!url.contains("access_token=")) {
                    runOnUiThread(MainActivity.this::trackAuthBounce);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Subresource failures are ignored; only a failed page load covers the screen.
                if (request.isForMainFrame()) {
                    // Update the overlay on the UI thread.
                    runOnUiThread(() -> {
                        if (isOnline()) {
                            showRecovery();
                        } else {
                            showOffline();
                        }
                    });
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Only a main-frame server error shows the recovery card.
                if (request.isForMainFrame() && errorResponse.getStatusCode() >= 500) {
                    runOnUiThread(MainActivity.this::showRecovery);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // This is a one-shot flag, lowered before clearing, so only the first finished
                // load after replaceWithClean drops history.
                if (pendingHistoryClear) {
                    pendingHistoryClear = false;
                    view.clearHistory();
                }
                if (url == null) {
                    return;
                }
                Uri uri = Uri.parse(url);
                String path = uri.getPath() == null ? "" : uri.getPath();
                // Only consent and resume pages are scanned for error text.
                if (!"app-host.example".equals(uri.getHost()) || !path.startsWith("/.lovable/")) {
                    return;
                }
                // A consent page can render an error body instead of an HTTP
                // error — catch it so it lands on the recovery card.
                view.evaluateJavascript(ERROR_MARKER_JS, result -> {
                    if ("true".equals(stripQuotes(result))) {
                        runOnUiThread(MainActivity.this::showRecovery);
                    }
                });
            }
        });
    }

    // Drops the quotes from an evaluateJavascript result.
    private static String stripQuotes(String result) {
        // Removes every double quote. It suits only boolean results; payloads that contain quotes
        // go through unwrapJsString instead.
        return result == null ? "" : result.replace("\"", "");
    }

    // evaluateJavascript hands strings back as JSON literals — decode one back
    // to the raw value.
    private static String unwrapJsString(String result) {
        // A null or undefined script result comes back as the text null. An empty-string result
        // decodes to "" below, and both mean no session.
        if (result == null || result.isEmpty() || "null".equals(result)) {
            return "";
        }
        try {
            Object value = new JSONTokener(result).nextValue();
            // A JSON value that is not a string, such as a number or an object, is treated as no
            // session.
            return value instanceof String ? (String) value : "";
        } catch (JSONException e) {
            return "";
        }
    }

    // Builds the consent URL carrying the WebView's Supabase session in the
    // fragment in supabase-js implicit callback format (access_token,
    // refresh_token, expires_in).
    private String bridgedConsentUrl(Uri consentUri, String jsonSession) {
        String base = consentUri.toString();
        // Any existing fragment is dropped so the token fragment is the only one on the URL.
        int hash = base.indexOf('#');
        if (hash >= 0) {
            base = base.substring(0, hash);
        }
        try {
            JSONObject session = new JSONObject(jsonSession);
            // e is expires_at in epoch seconds, 0 when absent. expires_in is the seconds left, but
            // never below 60: e = now+3600 gives 3600, while an expired or missing e gives 60.
            long expiresIn = Math.max(60, session.optLong("e", 0) - (System.currentTimeMillis() / 1000));
            return base
                + "#access_token=" + Uri.encode(session.getString("a"))
                + "&refresh_token=" + Uri.encode(session.getString("r"))
                + "&expires_in=" + expiresIn
                + "&token_type=bearer";
        } catch (JSONException e) {
            // If the session JSON is malformed, the bare consent URL opens without tokens.
            return base;
        }
    }

    private void trackAuthBounce() {
        bridge.getWebView().evaluateJavascript(SESSION_PROBE_JS, signedIn -> {
            if ("true".equals(stripQuotes(signedIn))) {
                // A session exists, so this load is not a bounce.
                authStrikes = 0;
                return;
            }
            long now = System.currentTimeMillis();
            // firstStrikeAtMs starts at 0, so the first strike always opens a new window. With
            // strikes at 0s, 60s and 120s the reset fires; a second strike at 200s would restart
            // the count at 1.
            if (now - firstStrikeAtMs > AUTH_STRIKE_WINDOW_MS) {
                authStrikes = 0;
                firstStrikeAtMs = now;
            }
            authStrikes++;
            if (authStrikes >= AUTH_STRIKE_LIMIT) {
                // The counter is zeroed before the reset, so the reload that follows starts a
                // fresh count.
                authStrikes = 0;
                selfHeal();
            }
        });
    }

    private void selfHeal() {
        Toast.makeText(this, "Resetting session — try signing in again", Toast.LENGTH_LONG).show();
        CookieManager.getInstance().removeAllCookies(null);
        // Cookies are cleared first. The reload happens whatever the storage clear returns,
        // including -1 on failure.
        bridge.getWebView().evaluateJavascript(CLEAR_SB_STORAGE_JS,
            value -> replaceWithClean(SITE_URL));
    }

    private boolean isExternalHttp(Uri uri) {
        String scheme = uri.getScheme();
        if (!"https".equals(scheme) && !"http".equals(scheme)) {
            return false;
        }
        String host = uri.getHost();
        // An http(s) URL with no host counts as external, while the site and its subdomains stay
        // in the WebView.
        return host == null
            || (!host.equals("app-host.example") && !host.endsWith(".app-host.example"));
    }

    // Plain branded Custom Tab for off-site links.
    private void openInCustomTab(Uri uri) {
        new CustomTabsIntent.Builder()
            .setShowTitle(true)
            .setDefaultColorSchemeParams(
                new CustomTabColorSchemeParams.Builder().setToolbarColor(COLOR_BG).build())
            .build()
            .launchUrl(this, uri);
    }

    // Browser tab for connector consent. Pins the resolved browser package
    // (Chrome when installed) and otherwise falls back to a browser selector.
    private void openInBrowserTab(Uri uri) {
        String target = resolveBrowserPackage();
        if (target != null) {
            CustomTabsIntent intent = new CustomTabsIntent.Builder()
                .setShowTitle(true)
                .setDefaultColorSchemeParams(
                    new CustomTabColorSchemeParams.Builder().setToolbarColor(COLOR_BG).build())
                .build();
            // Pinning the package stops another app from claiming the consent URL.
            intent.intent.setPackage(target);
            intent.launchUrl(this, uri);
            return;
        }
        // The CATEGORY_APP_BROWSER selector resolves to the device's default
        // browser, which then receives the VIEW intent carrying the link.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setSelector(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No browser at all — return to the dashboard.
            bridge.getWebView().loadUrl(DASHBOARD_URL);
        }
    }

    // com.android.chrome when installed, else the user's default browser,
    // else any browser that provides a Custom Tabs service.
    private String resolveBrowserPackage() {
        try {
            getPackageManager().getPackageInfo("com.android.chrome", 0);
            return "com.android.chrome";
        } catch (PackageManager.NameNotFoundException ignored) {
            // Chrome absent — fall through to default-browser / CT resolution.
        }
        // This URL is only a probe to find which app handles web links; it is never loaded.
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"));
        probe.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = getPackageManager().resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
        if (info != null && info.activityInfo != null) {
            String pkg = info.activityInfo.packageName;
            // "android" is the chooser fallback and our own package is not a
            // browser; neither is used. Fall through to Custom Tab resolution.
            if (pkg != null && !"android".equals(pkg) && !pkg.equals(getPackageName())) {
                return pkg;
            }
        }
        // This can return null, in which case the caller falls back to the browser selector.
        return CustomTabsClient.getPackageName(this, null);
    }

    // ---- Connectivity watcher -> retry ----

    private void watchConnectivity() {
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                runOnUiThread(() -> {
                    // Auto-retry happens only for the offline card; the recovery card waits for
                    // the user.
                    if (offlineOverlay.getVisibility() == View.VISIBLE && overlayIsOffline) {
                        retry();
                    }
                });
            }

            @Override
            public void onLost(Network network) {
                // Re-check shortly before surfacing the offline message.
                offlineOverlay.postDelayed(() -> {
                    if (!isOnline()) {
                        showOffline();
                    }
                }, 500);
            }
        };
        // This callback is unregistered in onDestroy.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    private boolean isOnline() {
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void retry() {
        if (!isOnline()) {
            return;
        }
        hideOverlay();
        // Retry reloads the site root, not the URL that failed.
        bridge.getWebView().loadUrl(SITE_URL);
    }

    // ---- Branded offline / retry overlay ----

    private void showOffline() {
        overlayIsOffline = true;
        overlayMessage.setText(OFFLINE_TEXT);
        overlayPrimary.setText("Retry");
        overlayPrimary.setOnClickListener(v -> retry());
        overlaySecondary.setText("Back to Verdict");
        overlaySecondary.setOnClickListener(v -> {
            hideOverlay();
            bridge.getWebView().loadUrl(DASHBOARD_URL);
        });
        offlineOverlay.setVisibility(View.VISIBLE);
    }

    // Content-level failure while online: same card as offline, but offers
    // sign-in or home instead of a retry.
    private void showRecovery() {
        overlayIsOffline = false;
        overlayMessage.setText(RECOVERY_TEXT);
        overlayPrimary.setText("Sign in");
        overlayPrimary.setOnClickListener(v -> {
            hideOverlay();
            bridge.getWebView().loadUrl(SIGNIN_URL);
        });
        overlaySecondary.setText("Verdict Home");
        overlaySecondary.setOnClickListener(v -> {
            hideOverlay();
            bridge.getWebView().loadUrl(DASHBOARD_URL);
        });
        offlineOverlay.setVisibility(View.VISIBLE);
    }

    private void hideOverlay() {
        offlineOverlay.setVisibility(View.GONE);
    }

    private void buildOfflineOverlay() {
        offlineOverlay = new LinearLayout(this);
        offlineOverlay.setOrientation(LinearLayout.VERTICAL);
        offlineOverlay.setGravity(Gravity.CENTER);
        offlineOverlay.setBackgroundColor(COLOR_BG);
        // Being clickable stops touches from reaching the WebView underneath.
        offlineOverlay.setClickable(true);
        offlineOverlay.setVisibility(View.GONE);
        int pad = dp(32);
        offlineOverlay.setPadding(pad, pad, pad, pad);

        overlayMessage = new TextView(this);
        overlayMessage.setTextColor(COLOR_FG);
        overlayMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        overlayMessage.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        overlayMessage.setGravity(Gravity.CENTER);
        overlayMessage.setLineSpacing(0, 1.25f);
        offlineOverlay.addView(overlayMessage,
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        overlayPrimary = makeOverlayButton("", true);
        LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        primaryParams.topMargin = dp(28);
        offlineOverlay.addView(overlayPrimary, primaryParams);

        overlaySecondary = makeOverlayButton("", false);
        LinearLayout.LayoutParams secondaryParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        secondaryParams.topMargin = dp(12);
        offlineOverlay.addView(overlaySecondary, secondaryParams);

        // The overlay is added above the bridge layout and fills the screen.
        addContentView(offlineOverlay,
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private Button makeOverlayButton(String text, boolean filled) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(COLOR_FG);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(12));
        if (filled) {
            shape.setColor(COLOR_BTN);
        } else {
            shape.setColor(Color.TRANSPARENT);
            shape.setStroke(dp(1), COLOR_BTN);
        }
        button.setBackground(shape);
        button.setPadding(dp(48), dp(12), dp(48), dp(12));
        return button;
    }

    private int dp(int value) {
        // The result is truncated to whole pixels; for example, dp(32) at density 2.0 gives 64.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
