/*
 * Handles a tap on a notification action button in a broadcast receiver; the helper routes buttons
 * here on Android versions before S and to the trampoline activity from S on. onReceive reads the
 * end, a_url, d_url and n_id extras the helper put on the intent. It pings the endpoint with an
 * asynchronous GET when it is an http or https URL, opens the app URL with the default URL as
 * fallback, cancels the notification and asks the system to close the shade. The steps match the
 * trampoline activity, so a change to one usually belongs in the other.
 */
package com.obrevik.firebasehelper;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.safedk.android.utils.Logger;

import cz.msebera.android.httpclient.Header;

public class PushActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // getStringExtra returns null for a missing key, so an action without an endpoint just
        // skips the ping.
        String ep = intent.getStringExtra("end");
        // The scheme check excludes empty, relative and non-web endpoints before any request is
        // made.
        if (ep != null && (ep.startsWith("http://") || ep.startsWith("https://"))) {
            PingEndpoint(ep);
        }

        String aURL = intent.getStringExtra("a_url");
        String dURL = intent.getStringExtra("d_url");
        // onReceive does not wait for the ping above; the request completes on its own after this
        // method returns.
        OpenURL(aURL, dURL, context);

        // Cancelling uses the n_id extra, which matches the ID the helper passed to notify for the
        // same message.
        ClearCorrespondingNotification(context, intent);

        try {
            // The close request is best effort: any exception is logged and swallowed, so
            // onReceive always returns normally from here.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Exception ex) {
            Log.d("PUSH", "Could not close drawer : " + ex);
        }
    }

    private void LogIntentKeys(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value == null) {
                    value = "NULL";
                }
                Log.e("PUSH", key + " : " + value );
            }
        }
    }

    private void PingEndpoint(String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams param = new RequestParams();

        Log.d("PUSH", "FCM Java : PingEndpoint : " + url);

        // Requests carry no parameters; the handlers only log, on success the code and body as a
        // platform-default string, on failure the code.
        client.get(url, param, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }
            @Override
            public void onSuccess(int code, Header[] headers, byte[] response) {
                Log.d("PUSH", "FCM Java : API success : " + code + " " + (response == null ? "" : new String(response)));
            }

            @Override
            public void onFailure(int code, Header[] headers, byte[] errResponse, Throwable error) {
                Log.d("PUSH", "FCM Java : API fail : " + code);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    private void ClearCorrespondingNotification(Context context, Intent notIntent) {
        String notificationID = notIntent.getStringExtra( "n_id" );
        if (notificationID != null) {
            // n_id holds String.valueOf of the posted int ID, so this parse turns it back into the
            // exact value given to notify.
            int number = Integer.parseInt(notificationID);
            Log.d("PUSH", "FCM Java : Clear notification with ID: " + number);
            NotificationManagerCompat.from(context).cancel(number);
        }
    }

    public static void OpenURL(String aURL, String dURL, Context ctx) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aURL));
            // A receiver's context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required for
            // startActivity to succeed.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent dIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(dURL));
            dIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                safedk_Context_startActivity(ctx, browserIntent);
            } catch (ActivityNotFoundException e) {
                Log.d("PUSH", "FCM Java : trying to open default web URL\n" + dURL + "\nException : " + e);
                safedk_Context_startActivity(ctx, dIntent);
            }
        } catch (Exception ex) {
            Log.d("PUSH", "FCM Java Error opening URL(s):\n" + aURL + "\n" + dURL + "\n" + ex);
        }
    }

    public static void safedk_Context_startActivity(Context ctx, Intent intent) {
        // The marker message is logged for every call, including one with a null intent, which
        // then returns without starting anything.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        ctx.startActivity(intent);
    }
}
