/*
 * Gathers integrity signals about the running app and device for a Unity game: root status,
 * developer-options state, a CRC32 checksum of the installed APK, and the signing certificate's
 * hash code and SHA-1. Every lookup goes through UnityPlayer.currentActivity, so a Unity activity
 * must be current when it runs. Root status comes from CheckRootAsyncTask and is pushed back to
 * Unity through UnitySendMessage as "1" or "0". GenerateAPKChecksum starts a worker thread that
 * computes the checksum and signature hash code; callers poll GetCheckSumThreadStatus and then
 * read the stored values, which are 0 until the thread writes them.
 */
package com.obrevik.platformutils.hackdetection;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.provider.Settings;

import com.obrevik.platformutils.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class HackDetectionUtility extends UnityPlayerActivity implements CheckRootAsyncTask.OnCheckRootFinishedListener {

    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static final HackDetectionUtility sInstance = new HackDetectionUtility();

    public static HackDetectionUtility getInstance() {
        return sInstance;
    }
    /**
     * Set by the worker thread in GenerateAPKChecksum; -1 after that run means the APK could not
     * be read.
     */
    private long m_CheckSum;
    /**
     * Set by the same worker thread; -1 after the run means no signatures were found.
     */
    private long m_SignatureHashCode;
    private Thread m_CheckSumThread;



    /**
     * Hashes the raw certificate bytes with SHA-1 and returns 40 uppercase hex characters, two for
     * each of the 20 digest bytes.
     */
    private static String getSHA1(byte[] sig) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        digest.update(sig);
        byte[] hashtext = digest.digest();
        return bytesToHex(hashtext);
    }

    private static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns a signed byte into 0 to 255; for example byte -1 becomes 255, whose
            // high and low nibbles are both 15, written as "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public void CheckIfAndroidDeviceRooted()
    {
        Activity activity = UnityPlayer.currentActivity;
        // The result does not come back here; it arrives later in onCheckRootFinished on the main
        // thread.
        new CheckRootAsyncTask(activity, this).execute(true);
    }

    public boolean IsDevModeEnabled() {
        final Context _context = UnityPlayer.currentActivity;
        boolean isEnabled = false;
        // From API 17 the flag is read from Settings.Global, on API 16 from Settings.Secure, and
        // below that the method reports false; a missing setting counts as 0, meaning disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isEnabled = (Settings.Global.getInt(_context.getContentResolver(), "development_settings_enabled", 0) != 0);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            isEnabled = (Settings.Secure.getInt(_context.getContentResolver(), "development_settings_enabled", 0) != 0);
        }

        return isEnabled;
    }

    private void AndroidRootDetectionUnityCallback(String result)
    {
        // Unity calls OnAndroidRootStatusDetectionCallback on the GameObject named
        // AndroidUtilityPlugin, so that object must exist in the loaded scene.
        UnityPlayer.UnitySendMessage("AndroidUtilityPlugin", "OnAndroidRootStatusDetectionCallback", result);

    }

    private String GetAppsApkPath()
    {
        Context context = UnityPlayer.currentActivity;
        final PackageManager pm = context.getPackageManager();
        String sourceDir = null;

        try {

            ApplicationInfo applicationInfo =
                    pm.getApplicationInfo(context.getPackageName(), 0);

            sourceDir = applicationInfo.publicSourceDir;
        }
        catch (PackageManager.NameNotFoundException e) {
        }

        // Null when the package lookup fails, which makes GenerateApkChecksumAsync return -1.
        return sourceDir;
    }

    public long GetApkCheckSum()
    {
        return m_CheckSum;
    }

    public long GenerateApkChecksumAsync() {

        // -1 marks failure: either no APK path or an exception while reading.
        long checksum = -1;
        String sourceDir = GetAppsApkPath();
        if(sourceDir != null)
        {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream( new File (sourceDir));
                CRC32 crc = new CRC32();
                CheckedInputStream cis = new CheckedInputStream( fis, crc );
                // The buffer size only sets how much is read per call; the CRC still covers the
                // whole file.
                byte[] buf = new byte[80];
                // Reading through the whole file feeds every byte into the CRC
                try (cis) {
                    while(cis.read(buf) >= 0) {
                    }
                }
                // CRC32 values lie between 0 and 2^32 - 1, so a real checksum is never -1.
                checksum = crc.getValue();
            }
            catch( Exception e ) {
                e.printStackTrace();
            }
        }
        return checksum;
    }

    public long GetAppSignatureHashCode() {
        return m_SignatureHashCode;
    }

    public long GetAppSignatureHashCodeAsync() {
        long hashCode = -1;
        // Starts empty so that, if the package lookup fails, the loop is skipped and -1 is
        // returned.
        Signature[] sigs = new Signature[0];
        Context context = UnityPlayer.currentActivity;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            sigs = packageInfo.signatures;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        final int N = sigs.length;
        // Each pass overwrites hashCode, so the result is the hash code of the last signature;
        // with two signers only the second counts.
        for (int i =0; i < N; ++i) {
            Signature sig = sigs[i];
            hashCode = sig.hashCode();
        }
        return hashCode;
    }

    public String GetAppSignatureSHA1()
            throws NameNotFoundException {
        Context context = UnityPlayer.currentActivity;
        Signature[] sigs = null;
        String key = null;
        try {
            String packageName = context.getPackageName();

            PackageManager packageManager = context.getPackageManager();
            // API 28 and later read SigningInfo, older versions read the signatures field; both
            // hash only the first signer, and any exception leaves key null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = packageInfo.signingInfo;
                sigs = signingInfo.getApkContentsSigners();
                if (sigs != null && sigs.length > 0) {
                    key = getSHA1(sigs[0].toByteArray());
                }
            } else {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                sigs = packageInfo.signatures;
                if (sigs != null && sigs.length > 0) {
                    key = getSHA1(sigs[0].toByteArray());
                }
            }
        } catch (Exception e) {
        }
        return key;
    }

    public void GenerateAPKChecksum()
    {
        Runnable checksumDetectionThread = new Runnable() {
            @Override
            public void run() {
                // The checksum is stored first, then the signature hash; both are written before
                // the thread ends, so a finished thread means both values are ready.
                m_CheckSum = GenerateApkChecksumAsync();
                m_SignatureHashCode = GetAppSignatureHashCodeAsync();
            }
        };

        // Each call starts a new thread and replaces this reference, so the status check follows
        // only the latest run.
        m_CheckSumThread = new Thread(checksumDetectionThread);
        m_CheckSumThread.start();

    }

    public boolean GetCheckSumThreadStatus()
    {
        // True only after a thread has been started and has ended; false before the first call and
        // while the thread is still running.
        return (m_CheckSumThread != null)? !m_CheckSumThread.isAlive() : false;
    }

    @Override
    public void onCheckRootFinished(boolean result) {
        // Sends "1" for rooted and "0" for not rooted.
        AndroidRootDetectionUnityCallback(Integer.toString(result?1:0));
    }


}
