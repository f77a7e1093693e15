/*
 * Gives the activity tests access to MainActivity's views and to Robolectric's connectivity state.
 * The helpers assume the content frame holds the WebView at index 0 and the overlay at index 1.
 * They also assume the overlay holds a message TextView followed by its buttons, so they stop
 * matching if that view order changes. setOnline switches the shadow connectivity manager on and
 * off, saving the active network so it can be put back.
 */
package ai.jalvivia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Reaches the shell's views and the Android host's network state the way the app sees them. */
final class TestShell {

    /**
     * The active network saved by the last switch to offline; it survives between calls so it can
     * be restored later.
     */
    private static NetworkInfo savedNetwork;

    private TestShell() {}

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = connectivity();
        if (!online) {
            if (cm.getActiveNetworkInfo() != null) {
                // Only a non-null network is saved, so a second offline call in a row keeps the
                // earlier one rather than overwriting it with null.
                savedNetwork = cm.getActiveNetworkInfo();
            }
            shadowOf(cm).setActiveNetworkInfo(null);
            return;
        }
        // Restores the saved network; with none saved, the shadow's default active network stays
        // in place.
        if (savedNetwork != null) {
            shadowOf(cm).setActiveNetworkInfo(savedNetwork);
        }
        // Marks the active network as having internet access, so a check of its capabilities finds
        // the device online.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    // The bridge's WebView is the content view; the overlay is added above it.
    static WebView webView(Activity activity) {
        return (WebView) content(activity).getChildAt(0);
    }

    static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    static LinearLayout overlay(Activity activity) {
        return (LinearLayout) content(activity).getChildAt(1);
    }

    static String overlayText(Activity activity) {
        return ((TextView) overlay(activity).getChildAt(0)).getText().toString();
    }

    static Button overlayButton(Activity activity, int index) {
        // Buttons follow the message TextView, so button 0 is child 1 of the overlay.
        return (Button) overlay(activity).getChildAt(1 + index);
    }

    static String lastLoaded(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    // Answers the script that the WebView ran last, as a WebView hands a result back.
    static void answerScript(Activity activity, String result) {
        // Only the most recent callback can be reached, so each answer must be given before the
        // activity evaluates another script.
        shadowOf(webView(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // A fixed request: not a redirect, with a user gesture, GET and no headers. Only the URL
        // and the main-frame flag vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static WebResourceError hostLookupError() {
        // The error a WebView reports when a host name cannot be resolved.
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    private static ViewGroup content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }
}
