// Stand-in for OneSignal's push SDK: its POM does not resolve from Maven Central as it comes, and
// push needs Google Play services and OneSignal's servers, which these machines lack. It keeps
// the context and app id it is started with and answers the notification permission request
// from the context's grant.
package com.onesignal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public final class OneSignal {

    private static Context context;
    private static String appId;
    private static final Notifications NOTIFICATIONS = new Notifications();

    private OneSignal() {}

    public static void initWithContext(Context context, String appId) {
        OneSignal.context = context.getApplicationContext();
        OneSignal.appId = appId;
    }

    public static String getAppId() {
        return appId;
    }

    public static Notifications getNotifications() {
        return NOTIFICATIONS;
    }

    public static final class Notifications {

        private boolean permissionRequested;

        public void requestPermission(boolean fallbackToSettings, Continue<Boolean> continuation) {
            permissionRequested = true;
            continuation.resume(context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED);
        }

        public boolean wasPermissionRequested() {
            return permissionRequested;
        }
    }
}
