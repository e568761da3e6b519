/*
 * Lets app code receive message data while the app is in the foreground.
 */
package com.obrevik.firebasehelper;

import java.util.Map;

public interface PushNotificationCallback {
    void onMessageReceived(String from, Map<String, String> data);
}
