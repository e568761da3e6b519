/*
 * Runs the RootBeer root checks off the main thread and hands one verdict back through a listener.
 * doInBackground performs nine checks on a worker thread, logging each result, and reports the
 * device as rooted unless every check came back false. onPostExecute then runs on the main thread,
 * passes that verdict to the listener and drops its reference to the listener.
 */
package com.obrevik.hackdetection;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.kimchangyoun.rootbeerFresh.RootBeer;

public class CheckRootAsyncTask extends AsyncTask<Boolean, Integer, Boolean>
{
    /**
     * Context handed to RootBeer when the checks run; the task holds it for its whole lifetime.
     */
    private final Context       mContext;

    private static final String TAG = "CheckRootAsyncTask";
    /**
     * Not final because onPostExecute clears it after the single callback.
     */
    private OnCheckRootFinishedListener mListener;

    public CheckRootAsyncTask(Context  context, final OnCheckRootFinishedListener        aListener )
    {
        mListener   = aListener;
        mContext     = context;
    }

    @Override
    protected void onPreExecute() 
    {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... progresses)
    {
        super.onProgressUpdate(progresses);
    }


    @Override
    protected Boolean doInBackground(final Boolean... bool)
    {
        Log.d(TAG, "doInBackground is called");

        // Starts as rooted; only the all-false case below switches it to false.
        boolean        bRooted = true;

        RootBeer rootBeer = new RootBeer(mContext);

        rootBeer.setLogging(true);

        // Each check is run and stored separately instead of stopping at the first hit, so every
        // result shows up in the log.
        boolean detectRootManagementApps = rootBeer.detectRootManagementApps();
        Log.d(TAG, "detectRootManagementApps : " + detectRootManagementApps);

        boolean detectPotentiallyDangerousApps = rootBeer.detectPotentiallyDangerousApps();
        Log.d(TAG, "detectPotentiallyDangerousApps : " + detectPotentiallyDangerousApps);

        boolean checkForBinarySU = rootBeer.checkForBinary("su");
        Log.d(TAG, "checkForBinarySU : " + checkForBinarySU);

        boolean checkForDangerousProps = rootBeer.checkForDangerousProps();
        Log.d(TAG, "checkForDangerousProps : " + checkForDangerousProps);

        boolean checkForRWPaths = rootBeer.checkForRWPaths();
        Log.d(TAG, "checkForRWPaths : " + checkForRWPaths);

        boolean detectTestKeys = rootBeer.detectTestKeys();
        Log.d(TAG, "detectTestKeys : " + detectTestKeys);

        boolean checkSuExists = rootBeer.checkSuExists();
        Log.d(TAG, "checkSuExists : " + checkSuExists);

        boolean checkForRootNative = rootBeer.checkForRootNative();
        Log.d(TAG, "checkForRootNative : " + checkForRootNative);

        boolean checkForMagiskBinary = rootBeer.checkForMagiskBinary();
        Log.d(TAG, "checkForMagiskBinary : " + checkForMagiskBinary);


        // A single positive is enough: a device where only detectTestKeys is true still returns
        // true.
        if ( !detectRootManagementApps && !detectPotentiallyDangerousApps && !checkForBinarySU &&
                !checkForDangerousProps && !checkForRWPaths && !detectTestKeys && !checkSuExists &&
                !checkForRootNative && !checkForMagiskBinary )
        {
            bRooted = false;
        }

        return bRooted;
    }

    @Override
    protected void onPostExecute(Boolean isRooted )
    {
        super.onPostExecute(isRooted);

        Log.d(TAG, "Device os Rooted Status: "  + isRooted );

        // AsyncTask calls onPostExecute on the main thread, so the listener receives the verdict
        // there.
        mListener.onCheckRootFinished( isRooted );

        // Clearing the field releases the listener once it has been told; the task delivers its
        // result only once.
        mListener = null;
    }

    /**
     * Receives one call per task, with true when any of the checks flagged the device.
     */
    public interface OnCheckRootFinishedListener
    {
        void onCheckRootFinished( boolean           aIsDeviceRooted );
    }

}
