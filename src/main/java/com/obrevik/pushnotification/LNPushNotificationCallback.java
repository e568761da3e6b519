/*
 * Callback contract receiving a push message's ID and its string key-value data.
 */
package com.obrevik.pushnotification;

import java.util.Map;

public interface LNPushNotificationCallback {
    void onMessageReceived(String messageId, final Map<String, String> data);
}
