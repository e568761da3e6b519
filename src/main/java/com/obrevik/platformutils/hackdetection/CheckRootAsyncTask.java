/*
 * Runs a set of RootBeer root checks on a background thread and reports one combined verdict to a
 * listener on the main thread. doInBackground runs nine checks in turn, logs each result, and ORs
 * them, so any single positive marks the device as rooted. onPostExecute then passes the verdict
 * to the listener and drops its reference, so each task instance reports once.
 */
package com.obrevik.platformutils.hackdetection;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.kimchangyoun.rootbeerFresh.RootBeer;

public class CheckRootAsyncTask extends AsyncTask<Boolean, Integer, Boolean> {
    private static final String TAG = "CheckRootAsyncTask";
    private final Context mContext;
    /**
     * Must be non-null, since onPostExecute calls it without a check; it is cleared after that
     * single callback.
     */
    private OnCheckRootFinishedListener mListener;

    public CheckRootAsyncTask(Context context, OnCheckRootFinishedListener listener) {
        mListener = listener;
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
        Log.d(TAG, "doInBackground is called");

        RootBeer rootBeer = new RootBeer(mContext);

        // Turns on RootBeer's own logging in addition to the per-check log lines below.
        rootBeer.setLogging(true);
        boolean result = false;

        boolean detectRootManagementApps = rootBeer.detectRootManagementApps();
        Log.d(TAG, "detectRootManagementApps : "+detectRootManagementApps);

        boolean detectPotentiallyDangerousApps = rootBeer.detectPotentiallyDangerousApps();
        Log.d(TAG, "detectPotentiallyDangerousApps : "+detectPotentiallyDangerousApps);

        // Looks specifically for a binary named su on the device.
        boolean checkForBinary = rootBeer.checkForBinary("su");
        Log.d(TAG, "checkForBinarySU : "+checkForBinary);

        boolean checkForDangerousProps = rootBeer.checkForDangerousProps();
        Log.d(TAG, "checkForDangerousProps : "+checkForDangerousProps);

        boolean checkForRWPaths = rootBeer.checkForRWPaths();
        Log.d(TAG, "checkForRWPaths : "+checkForRWPaths);

        boolean detectTestKeys = rootBeer.detectTestKeys();
        Log.d(TAG, "detectTestKeys : "+detectTestKeys);

        boolean checkSuExists = rootBeer.checkSuExists();
        Log.d(TAG, "checkSuExists : "+checkSuExists);

        boolean checkForRootNative = rootBeer.checkForRootNative();
        Log.d(TAG, "checkForRootNative : "+checkForRootNative);

        boolean checkForMagiskBinary = rootBeer.checkForMagiskBinary();
        Log.d(TAG, "checkForMagiskBinary : "+checkForMagiskBinary);

        // Example: if only checkForRWPaths is true, the whole condition is true and the task
        // reports rooted; all nine must be false for the result to stay false.
        if (detectRootManagementApps ||
                detectPotentiallyDangerousApps ||
                checkForBinary ||
                checkForDangerousProps ||
                checkForRWPaths ||
                detectTestKeys ||
                checkSuExists ||
                checkForRootNative ||
                checkForMagiskBinary) {
            result = true;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        Log.d(TAG, "Device os Rooted Status: " + result);
       mListener.onCheckRootFinished(result);
       // Releasing the listener lets the caller be collected once the task is done; AsyncTask runs
       // an instance only once, so no second callback is expected.
       mListener = null;
    }

    public interface  OnCheckRootFinishedListener {
        void onCheckRootFinished(boolean result);
    }
}
