/*
 * Gives a Unity game Android-side tamper and root checks. It starts the root-check task and
 * forwards its verdict to a Unity object as "1" or "0", reads whether developer options are on,
 * and computes a CRC32 of the installed APK, a signature hash code and a SHA-1 of the signing
 * certificate. GenerateAPKChecksum starts a background thread that stores the checksum and hash
 * code in two fields. Callers poll GetCheckSumThreadStatus until it returns true and only then
 * read GetApkCheckSum and GetAppSignatureHashCode. The methods take their context from
 * UnityPlayer.currentActivity rather than from this instance.
 */
package com.obrevik.hackdetection;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class HackDetectionUtility extends UnityPlayerActivity implements CheckRootAsyncTask.OnCheckRootFinishedListener
{
    /**
     * Shared instance returned by getInstance; the checksum thread and result fields live on it,
     * so polling and reading must go through the same instance that started the work.
     */
    private final static HackDetectionUtility sInstance = new HackDetectionUtility();

    /**
     * Null until GenerateAPKChecksum runs, which GetCheckSumThreadStatus reports as false.
     */
    private Thread      m_CheckSumThread;
    /**
     * 0 until the background thread finishes; -1 afterwards if the APK could not be read.
     */
    private long        m_CheckSum;
    /**
     * 0 until the background thread finishes; -1 afterwards if no signature was found.
     */
    private long        m_SignatureHashCode;

    public static HackDetectionUtility getInstance()
    {
        return sInstance;
    }


    /**
     * Hashes the input with SHA-1 and returns the 20-byte digest as 40 uppercase hex characters.
     */
    private static String getSHA1(byte[] input) {
        MessageDigest mdSha1 = null;
        try
        {
            mdSha1 = MessageDigest.getInstance("SHA1");
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }

        mdSha1.update(input);

        byte[] digest = mdSha1.digest();

        return bytesToHex(digest);
    }

    /**
     * Each byte becomes two characters, high nibble first. Example: byte 0xAB gives v = 171, so
     * 171 >>> 4 = 10 picks 'A' and 171 & 0x0F = 11 picks 'B'.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexArray = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // The mask maps a signed byte to 0–255, e.g. -1 becomes 255 and prints as "FF";
            // without it the high nibble of a negative byte would index outside the table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns at once; the verdict arrives later through onCheckRootFinished, which the task calls
     * on the main thread.
     */
    public void CheckIfAndroidDeviceRooted()
    {
        Activity        _activity           = UnityPlayer.currentActivity;

        CheckRootAsyncTask rootAsyncTask    = new CheckRootAsyncTask( _activity, this );
        rootAsyncTask.execute(true);
    }

    public boolean IsDevModeEnabled()
    {
        Context     _activity           = UnityPlayer.currentActivity;

        boolean result = false;
        // Reads the global developer-options flag and treats a missing setting as 0; below Jelly
        // Bean the method returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            result = Settings.Secure.getInt(_activity.getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            result = Settings.Secure.getInt(_activity.getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED , 0) != 0;
        }

        return result;
    }

    /**
     * The object and method names must match the receiving Unity object and method for the message
     * to arrive.
     */
    private void AndroidRootDetectionUnityCallback( String aValue )
    {
        UnityPlayer.UnitySendMessage("AndroidUtilityPlugin", "OnAndroidRootStatusDetectionCallback", aValue );
    }

    /**
     * Returns the path of the installed APK as readable by other apps, or null when the package
     * lookup fails.
     */
    private String GetAppsApkPath()
    {
        Context context         = UnityPlayer.currentActivity;
        PackageManager pm 	    = context.getPackageManager();
        String packageName      = context.getPackageName();
        String path             = null;
        try
        {
            path 		        = pm.getApplicationInfo(packageName, 0).publicSourceDir;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        return path;
    }

    public long GetApkCheckSum()
    {
        return m_CheckSum;
    }

    /**
     * Runs synchronously on the calling thread; GenerateAPKChecksum calls it from its worker
     * thread.
     */
    public long GenerateApkChecksumAsync()
    {
        // CRC32 values lie in 0 to 2^32−1, so -1 can never be a real checksum and marks a missing
        // path or a read failure.
        long chk_sum 		= -1;
        String packagePath  = GetAppsApkPath();

        if ( packagePath != null )
        {
            try
            {
                /* Create FileInputStream object for apk file */
                File file = new File(packagePath);
                FileInputStream 	fileInputStream = new FileInputStream(file);

                /* Create CRC32 Object to calculate CRC32 Checksum for apk file */
                CRC32 checksum = new CRC32();

                /* Create Checked Input Stream to read data from file */
                CheckedInputStream checkedInputStream 	= new CheckedInputStream(fileInputStream, checksum);
                byte[] buffer = new byte[80];
                try (checkedInputStream) {
                    // The loop body is empty because CheckedInputStream updates the CRC32 on every
                    // read; reading until read returns -1 covers the whole APK, 80 bytes at a
                    // time.
                    while (checkedInputStream.read(buffer) >= 0) {
                    }
                }

                // Assigned only after the stream has been read to the end, so an exception partway
                // through leaves -1.
                chk_sum = checksum.getValue();
            }
            catch (Exception e)
            {
                e.printStackTrace();

            }


            return chk_sum;
        }
        else
        {
            return chk_sum;
        }
    }

    public long GetAppSignatureHashCode()
    {
        return m_SignatureHashCode;
    }

    /**
     * Also synchronous. Walks the signatures and keeps the hash code of the last one, widened from
     * int to long; with an empty array, as after a failed lookup, the loop never runs and -1 is
     * returned.
     */
    public long GetAppSignatureHashCodeAsync()
    {
        Signature[]     signatures  = new Signature[0];
        Context         context     = UnityPlayer.currentActivity;

        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            signatures      = info.signatures;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        long hash = -1;
        for (Signature signature : signatures)
        {
            hash = signature.hashCode();
        }

        return hash;
    }

    /**
     * Uses signing-certificate info on Android P and later and the older signature list before
     * that; in both branches only the first signer is hashed. Any exception is caught and null is
     * returned, the same result as when no signer is found.
     */
    public String GetAppSignatureSHA1() throws PackageManager.NameNotFoundException
    {
        Signature[]     signatures;
        Context         context     = UnityPlayer.currentActivity;
        String sha1                 = null;

        try
        {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                android.content.pm.SigningInfo signingInfo = pm.getPackageInfo(packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                 signatures = signingInfo.getApkContentsSigners();

                if (signatures != null && signatures.length > 0)
                    sha1 = getSHA1(signatures[0].toByteArray());

            }
            else
            {
                signatures = pm.getPackageInfo(packageName,
                        PackageManager.GET_SIGNATURES).signatures;

                if (signatures != null && signatures.length > 0)
                    sha1 = getSHA1(signatures[0].toByteArray());
            }
        }
        catch (Exception e)
        {
        }
        return sha1;
    }


    /**
     * Each call starts a new worker thread and replaces the reference to any earlier one. The
     * checksum is computed before the signature hash, and both fields are written before the
     * thread ends.
     */
    public void GenerateAPKChecksum()
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run() {
                m_CheckSum = GenerateApkChecksumAsync();
                m_SignatureHashCode = GetAppSignatureHashCodeAsync();
            }
        };
        m_CheckSumThread = new Thread(runnable);
        m_CheckSumThread.start();
    }

    /**
     * False before GenerateAPKChecksum has ever been called and while its thread runs; true once
     * the thread has finished, when both result fields are set.
     */
    public boolean GetCheckSumThreadStatus()
    {
        boolean     status = false;
        if (m_CheckSumThread != null)
            status = !m_CheckSumThread.isAlive();

        return status;
    }

    @Override
    public void onCheckRootFinished( final boolean           aIsDeviceRooted )
    {
        // Unity receives the verdict as a string: "1" for rooted, "0" otherwise.
        int      iStatus                            = aIsDeviceRooted ? 1 : 0;

        AndroidRootDetectionUnityCallback( Integer.toString( iStatus ) );
    }

}
