/*
 * Boots the app under Robolectric and checks its first screen. Push is started with the app id,
 * and notification permission is asked for, before any activity exists. An online start then loads
 * the site with its viewport settings and the overlay hidden, while an offline start shows the
 * offline card with two buttons.
 */
package ai.jalvivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebSettings;

import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsPushThenShowsTheSiteOnline() {
        // Robolectric creates the manifest's application before the test body runs, so push
        // start-up has already happened by this point.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertEquals("YOUR_ONESIGNAL_APP_ID", OneSignal.getAppId());
        assertTrue(OneSignal.getNotifications().wasPermissionRequested());

        // Connectivity is set before the activity is built, because setup is when the activity
        // chooses between the site load and the offline card.
        TestShell.setOnline(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("https://app-host.example", TestShell.lastLoaded(activity));
        WebSettings settings = TestShell.webView(activity).getSettings();
        assertTrue(settings.getUseWideViewPort());
        assertTrue(settings.getLoadWithOverviewMode());
        assertEquals(100, settings.getTextZoom());
        assertEquals(View.GONE, TestShell.overlay(activity).getVisibility());
    }

    @Test
    public void coldStartOfflineShowsTheOfflineCard() {
        TestShell.setOnline(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, TestShell.overlay(activity).getVisibility());
        assertEquals("Verdict needs a connection to run the debate. Reconnect and try again later.",
            TestShell.overlayText(activity));
        assertEquals("Retry", TestShell.overlayButton(activity, 0).getText().toString());
        assertEquals("Back to Verdict", TestShell.overlayButton(activity, 1).getText().toString());
    }
}
