/*
 * Drives MainActivity's WebView client, new intents, back handling and network callback under
 * Robolectric, and checks where each URL ends up. Every test starts from an online activity built
 * in startOnline. It then calls the client callbacks directly and answers the scripts the activity
 * evaluates through TestShell.answerScript, so each script result comes from the test rather than
 * from page code. Outcomes are read back from the last loaded URL, the next started activity, the
 * overlay's views, toasts and the WebView's history list.
 */
package ai.jalvivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SITE = "https://app-host.example";
    /**
     * The site's consent path. Although it is on the site's own host, the tests expect it to leave
     * the WebView for an external browser rather than load in place.
     */
    private static final String CONSENT = SITE + "/.lovable/oauth/consent?x=1";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    /**
     * Runs before every test with the network up, so the activity's first load is the site and the
     * overlay starts hidden.
     */
    @Before
    public void startOnline() {
        TestShell.setOnline(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = TestShell.webView(activity);
        client = TestShell.client(activity);
    }

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Imitates the WebView committing a navigation to url. Nothing is loaded, but the activity
     * reacts as if the page had been reached, which in these tests means running a probe script.
     */
    private void land(String url) {
        client.doUpdateVisitedHistory(webView, url, false);
    }

    @Test
    public void linksInsideTheWebViewAreRouted() {
        // An off-site link is taken from the WebView and started as a VIEW intent that carries the
        // Custom Tabs session extra.
        assertTrue(client.shouldOverrideUrlLoading(webView, TestShell.request("https://example.org/page", true)));
        Intent offSite = nextStarted();
        assertEquals(Intent.ACTION_VIEW, offSite.getAction());
        assertEquals("https://example.org/page", offSite.getDataString());
        assertTrue(offSite.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // A path on the site stays in the WebView: the call returns false and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, TestShell.request(SITE + "/app/x", true)));
        assertNull(nextStarted());

        // The consent path shares the site's host, yet it is still overridden and opened outside
        // the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, TestShell.request(CONSENT, true)));
        assertEquals(CONSENT, nextStarted().getDataString());
    }

    @Test
    public void consentOpensInTheBestBrowserTabThereIs() {
        // No activity at all to take it: back to the dashboard. A device resolves the browser
        // selector, not the VIEW intent that Robolectric matches against the app's own filter.
        shadowOf(app().getPackageManager()).clearIntentFilterForActivity(new ComponentName(activity, MainActivity.class));
        // checkActivities(true) makes Robolectric throw when no activity resolves, and the
        // activity handles that by loading /app. Checking is switched off again so that later
        // starts succeed without a matching filter.
        shadowOf(app()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, TestShell.request(CONSENT, true));
        assertNull(nextStarted());
        assertEquals(SITE + "/app", TestShell.lastLoaded(activity));
        shadowOf(app()).checkActivities(false);

        // No browser and no Custom Tabs service: the browser selector, carrying the URL.
        client.shouldOverrideUrlLoading(webView, TestShell.request(CONSENT, true));
        Intent fallback = nextStarted();
        // The selector asks for an app-browser category while the URL rides on the outer intent,
        // so the system picks a browser and hands it the URL.
        assertEquals(Intent.ACTION_MAIN, fallback.getSelector().getAction());
        assertTrue(fallback.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        assertEquals(CONSENT, fallback.getDataString());

        // A default browser: pinned to it.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        // An activity with a browsable https VIEW filter is what the activity resolves as the
        // default browser.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("https");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, web);
        client.shouldOverrideUrlLoading(webView, TestShell.request(CONSENT, true));
        Intent pinned = nextStarted();
        assertEquals("org.example.browser", pinned.getPackage());
        assertEquals(CONSENT, pinned.getDataString());

        // Chrome installed: pinned to Chrome.
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.applicationInfo = new ApplicationInfo();
        chrome.applicationInfo.packageName = chrome.packageName;
        // Installing the com.android.chrome package alone, with no intent filter, is enough to win
        // over the default browser added above.
        shadowOf(app().getPackageManager()).installPackage(chrome);
        client.shouldOverrideUrlLoading(webView, TestShell.request(CONSENT, true));
        assertEquals("com.android.chrome", nextStarted().getPackage());
    }

    @Test
    public void siteLinksLoadInTheWebView() {
        // The www host is folded into the bare site host, so the same path loads on SITE.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-host.example/app/debates/7")));
        assertEquals(SITE + "/app/debates/7", TestShell.lastLoaded(activity));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/app")));
        assertEquals(SITE + "/app", TestShell.lastLoaded(activity));

        // Neither a foreign host nor a non-VIEW action is loaded; the last loaded URL checked
        // below is still /app.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/app")));
        controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse(SITE + "/other")));
        // Site links that are not https are dropped, consent links included: no load, no session.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-host.example/other")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-host.example/.lovable/oauth/consent")));
        assertEquals(SITE + "/app", TestShell.lastLoaded(activity));
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        assertNull(nextStarted());
    }

    @Test
    public void consentIsHandedTheWebViewSession() throws Exception {
        String consent = SITE + "/.lovable/oauth/consent?client=c";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(consent + "#old"));
        // Puts the WebView on the site first, because the session is only read when the current
        // page is on the site (compare the about:blank case at the end).
        webView.loadUrl(SITE + "/app");
        // Taken before the intent is delivered, so the computed expires_in is 3600, or 3599 if a
        // second ticks over before the activity reads the clock.
        long now = System.currentTimeMillis() / 1000;

        controller.newIntent(view);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("expires_at"));
        // A WebView hands script results back as a JSON value, so the session object arrives as a
        // quoted string. In the expected URL, a's value becomes access_token, r's becomes
        // refresh_token, and e feeds expires_in.
        TestShell.answerScript(activity, JSONObject.quote("{\"a\":\"tok a\",\"r\":\"ref 1\",\"e\":" + (now + 3600) + "}"));
        String opened = nextStarted().getDataString();
        // The old #old fragment is replaced, not appended to, and values are percent-encoded: "tok
        // a" becomes tok%20a, and e = now + 3600 gives expires_in=3600.
        assertTrue(opened, opened.matches(java.util.regex.Pattern.quote(consent)
            + "#access_token=tok%20a&refresh_token=ref%201&expires_in=(3600|3599)&token_type=bearer"));

        controller.newIntent(view);
        // An expiry ten seconds in the past still yields expires_in=60.
        TestShell.answerScript(activity, JSONObject.quote("{\"a\":\"t\",\"r\":\"r\",\"e\":" + (now - 10) + "}"));
        assertTrue(nextStarted().getDataString().contains("&expires_in=60&"));

        // A session that is not JSON opens the bare consent URL.
        controller.newIntent(view);
        TestShell.answerScript(activity, JSONObject.quote("{broken"));
        assertEquals(consent, nextStarted().getDataString());

        controller.newIntent(view);
        // An empty string counts as no session: nothing is launched, a toast asks the user to sign
        // in, and the WebView goes to /auth.
        TestShell.answerScript(activity, "\"\"");
        assertNull(nextStarted());
        assertEquals("Sign in to Verdict, then retry connecting from Claude", ShadowToast.getTextOfLatestToast());
        assertEquals(SITE + "/auth", TestShell.lastLoaded(activity));

        // Not on the site: the consent URL opens as it is, with no script run.
        webView.loadUrl("about:blank");
        // Kept so the check below can show that no new script was evaluated while the current page
        // is off the site.
        ValueCallback<String> lastScript = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        controller.newIntent(view);
        assertEquals(consent + "#old", nextStarted().getDataString());
        assertSame(lastScript, shadowOf(webView).getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void authPagesAreKeptOutOfHistory() {
        // Landing on consent runs a probe; a true answer sends the WebView to /app, so the consent
        // page does not stay as the current entry.
        land(CONSENT);
        TestShell.answerScript(activity, "true");
        assertEquals(SITE + "/app", TestShell.lastLoaded(activity));
        // These two entries imitate the history built up to /app. The first finished load after
        // the redirect clears it to size 0, and the next finished load leaves it alone at size 1.
        shadowOf(webView).pushEntryToHistory(SITE);
        shadowOf(webView).pushEntryToHistory(SITE + "/app");
        client.onPageFinished(webView, SITE + "/app");
        assertEquals(0, webView.copyBackForwardList().getSize());
        shadowOf(webView).pushEntryToHistory(SITE + "/app");
        client.onPageFinished(webView, SITE + "/app");
        assertEquals(1, webView.copyBackForwardList().getSize());

        // A path under the same dot-prefixed area on a subdomain is probed as well; a false answer
        // sends the WebView to /auth instead of /app.
        land("https://sub.app-host.example/.lovable/resume");
        TestShell.answerScript(activity, "false");
        assertEquals(SITE + "/auth", TestShell.lastLoaded(activity));

        webView.loadUrl(CONSENT);
        // Resuming the activity while on the consent page runs the probe again, and the JSON
        // string "true" counts the same as the boolean.
        controller.pause().resume();
        TestShell.answerScript(activity, "\"true\"");
        assertEquals(SITE + "/app", TestShell.lastLoaded(activity));

        // Back jumps over every consent entry in one step.
        webView.clearHistory();
        // The current index is 3 (/app/x); one back press skips both consent entries and lands on
        // index 0.
        for (String url : new String[] {SITE + "/app", CONSENT, CONSENT, SITE + "/app/x"}) {
            shadowOf(webView).pushEntryToHistory(url);
        }
        activity.onBackPressed();
        assertEquals(0, webView.copyBackForwardList().getCurrentIndex());

        webView.clearHistory();
        shadowOf(webView).pushEntryToHistory(CONSENT);
        shadowOf(webView).pushEntryToHistory(SITE + "/app/x");
        // Here back would reach only a consent entry, so the activity probes instead; on true it
        // loads /app and stays open.
        webView.loadUrl("about:blank");
        activity.onBackPressed();
        TestShell.answerScript(activity, "true");
        assertEquals(SITE + "/app", TestShell.lastLoaded(activity));
        assertFalse(activity.isFinishing());

        webView.clearHistory();
        shadowOf(webView).pushEntryToHistory(SITE + "/app");
        // A single non-consent entry has nothing to go back to, so back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void repeatedSignInBouncesResetTheSession() {
        // Sets a site cookie so the reset below can be seen clearing it.
        CookieManager.getInstance().setCookie(SITE, "sb=1");
        land(SITE + "/auth");
        TestShell.answerScript(activity, "false");
        // The trailing-slash form counts as the same sign-in page; this is the second false answer
        // in a row.
        land(SITE + "/auth/");
        TestShell.answerScript(activity, "false");

        // Neither a token callback nor another path runs the probe.
        ValueCallback<String> probe = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // A token fragment and a longer path share the /auth prefix but are not treated as the
        // sign-in page.
        land(SITE + "/auth#access_token=abc");
        land(SITE + "/authx");
        assertSame(probe, shadowOf(webView).getLastEvaluatedJavascriptCallback());

        // A session starts the count again.
        land(SITE + "/auth");
        // A true answer starts the count again, so the next two false answers show no toast.
        TestShell.answerScript(activity, "true");
        for (int i = 0; i < 2; i++) {
            land(SITE + "/auth");
            TestShell.answerScript(activity, "false");
        }
        assertEquals(0, ShadowToast.shownToastCount());

        // The third false answer in a row triggers the reset: a toast, cleared cookies, and a
        // script that calls removeItem.
        land(SITE + "/auth");
        TestShell.answerScript(activity, "false");
        assertEquals("Resetting session — try signing in again", ShadowToast.getTextOfLatestToast());
        assertNull(CookieManager.getInstance().getCookie(SITE));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("removeItem"));
        // Once that script answers (here "2"), the site root is loaded, and its first finished
        // load clears history.
        TestShell.answerScript(activity, "2");
        assertEquals(SITE, TestShell.lastLoaded(activity));
        shadowOf(webView).pushEntryToHistory(SITE);
        client.onPageFinished(webView, SITE);
        assertEquals(0, webView.copyBackForwardList().getSize());
    }

    @Test
    public void failedLoadsShowTheMatchingCard() {
        View overlay = TestShell.overlay(activity);
        // A sub-frame failure and a main-frame 404 both leave the overlay hidden; only the cases
        // below show a card.
        client.onReceivedError(webView, TestShell.request(SITE + "/app.js", false), TestShell.hostLookupError());
        client.onReceivedHttpError(webView, TestShell.request(SITE + "/nope", true), response(404));
        assertEquals(View.GONE, overlay.getVisibility());

        // A main-frame host lookup failure while online shows the sign-in card; its first button
        // hides the card and loads /auth.
        client.onReceivedError(webView, TestShell.request(SITE, true), TestShell.hostLookupError());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("That didn't go through. Sign in to Verdict, or head back home.", TestShell.overlayText(activity));
        TestShell.overlayButton(activity, 0).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(SITE + "/auth", TestShell.lastLoaded(activity));

        // A main-frame 503 shows a card whose second button goes home to /app.
        client.onReceivedHttpError(webView, TestShell.request(SITE, true), response(503));
        assertEquals("Verdict Home", TestShell.overlayButton(activity, 1).getText().toString());
        TestShell.overlayButton(activity, 1).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(SITE + "/app", TestShell.lastLoaded(activity));

        // A finished load of the consent page runs a script that mentions authorization; a true
        // answer shows the card with a Sign in button.
        client.onPageFinished(webView, CONSENT);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("authorization"));
        TestShell.answerScript(activity, "true");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Sign in", TestShell.overlayButton(activity, 0).getText().toString());

        // Offline, the same failure shows the offline card instead. Retry keeps it up while the
        // network is still down, and the second button loads /app.
        TestShell.setOnline(false);
        client.onReceivedError(webView, TestShell.request(SITE, true), TestShell.hostLookupError());
        assertEquals("Retry", TestShell.overlayButton(activity, 0).getText().toString());
        TestShell.overlayButton(activity, 0).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        TestShell.overlayButton(activity, 1).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(SITE + "/app", TestShell.lastLoaded(activity));

        client.onReceivedError(webView, TestShell.request(SITE, true), TestShell.hostLookupError());
        // Once the network is back, Retry hides the card and loads the site root.
        TestShell.setOnline(true);
        TestShell.overlayButton(activity, 0).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(SITE, TestShell.lastLoaded(activity));
    }

    @Test
    public void networkChangesMoveTheOfflineCard() {
        View overlay = TestShell.overlay(activity);
        // The activity registers a network callback, and the test calls it directly rather than
        // waiting for the system.
        ConnectivityManager cm = TestShell.connectivity();
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();

        webView.loadUrl(SITE + "/app");
        TestShell.setOnline(false);
        callback.onLost(ShadowNetwork.newInstance(1));
        // The offline card waits 500 ms after onLost: at 499 ms it is still hidden, and one more
        // millisecond shows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(View.GONE, overlay.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.VISIBLE, overlay.getVisibility());

        TestShell.setOnline(true);
        // Regaining a network hides the offline card and reloads the site root.
        callback.onAvailable(ShadowNetwork.newInstance(1));
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(SITE, TestShell.lastLoaded(activity));

        client.onReceivedHttpError(webView, TestShell.request(SITE, true), response(503));
        // A card raised by an HTTP error is not the offline card, so onAvailable leaves it
        // showing.
        callback.onAvailable(ShadowNetwork.newInstance(1));
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // Destroying the activity unregisters its callback, leaving none on the manager.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    /**
     * An HTTP error response with the given status and an empty body.
     */
    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "status", Collections.emptyMap(),
            new ByteArrayInputStream(new byte[0]));
    }
}
