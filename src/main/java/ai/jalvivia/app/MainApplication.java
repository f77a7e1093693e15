/*
 * Sets up the OneSignal push SDK when the application process starts, then asks for notification
 * permission without waiting on the answer.
 */
package ai.jalvivia.app;

import android.app.Application;

import com.onesignal.Continue;
import com.onesignal.OneSignal;

public class MainApplication extends Application {

  private static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

  @Override
  public void onCreate() {
    super.onCreate();
    // Initialization comes first because the next line uses the SDK's notifications API.
    OneSignal.initWithContext(this, ONESIGNAL_APP_ID);
    // Request notification permission asynchronously.
    OneSignal.getNotifications().requestPermission(false, Continue.none());
  }
}
