/*
 * Handles a tap on a push notification's action button inside an activity that closes itself at
 * once. onCreate reads the extras the notification helper put on the intent and fires a GET at the
 * endpoint when it is an http or https URL. It then opens the app URL, falling back to the default
 * URL, cancels the notification by its ID and asks the system to close the notification shade. The
 * GET runs asynchronously and is not awaited, so only its outcome is logged after the activity has
 * finished.
 */
package com.obrevik.firebasehelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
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

/**
 * This is necessary to support ACTION Buttons on the push notification.
 */
public class NotificationTrampolineActivity extends Activity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();
        Bundle mBundle = intent.getExtras();
        // Extras are read under the same keys the helper wrote for this button: end, a_url, d_url
        // and n_id.
        String endPoint = mBundle.getString("end");

        Log.d("PUSH", "FCM Java : NotificationTrampolineActivity, endpoint = " + endPoint);
        // Only absolute http or https endpoints are pinged; a null or other-scheme value skips the
        // ping while opening the URL and clearing still run.
        if (endPoint != null && (endPoint.startsWith("http://") || endPoint.startsWith("https://"))) {
            PingEndpoint(endPoint);
        }

        String aURL = mBundle.getString("a_url");
        String dURL = mBundle.getString("d_url");
        // Passing this activity as context still works with the NEW_TASK flag OpenURL sets, since
        // the activity finishes right after.
        OpenURL(aURL, dURL, this);

        ClearCorrespondingNotification(this, getIntent());

        try {
            // The broadcast collapses the notification shade; any exception from sending it is
            // only logged so the activity still reaches finish.
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (Exception ex) {
            Log.d("PUSH", "Could not close drawer : " + ex);
        }

        super.onCreate(savedInstanceState);
        // Finishing inside onCreate means no UI is drawn, and the NO_HISTORY flag the helper sets
        // keeps the activity out of the back stack.
        finish();
    }

    private void PingEndpoint(String url) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams param = new RequestParams();

        Log.d("PUSH", "FCM Java : PingEndpoint : " + url);

        // The GET has no parameters; success logs the status code and the body decoded with the
        // platform default charset, failure logs only the code.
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
            // The helper stores the ID as the decimal string of the int it posted with, so parsing
            // recovers that same int for cancel.
            int number = Integer.parseInt(notificationID);
            Log.d("PUSH", "FCM Java : Clear notification with ID: " + number);
            NotificationManagerCompat.from(context).cancel(number);
        }
    }

    public static void OpenURL(String aURL, String dURL, Context ctx) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aURL));
            // NEW_TASK is needed because ctx may be a non-activity context, from which
            // startActivity requires it.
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
        // Logs a fixed marker message first, then returns without starting anything when intent is
        // null.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        ctx.startActivity(intent);
    }
}
