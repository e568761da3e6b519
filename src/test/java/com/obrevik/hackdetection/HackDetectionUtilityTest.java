/*
 * Runs each integrity check through two singletons, this package's HackDetectionUtility and the
 * com.obrevik.platformutils one, and expects both to give the same answer. setUp launches the app
 * and keeps the installed PackageInfo, which tests change to set the APK path, the signatures or
 * the signing info. Root results arrive asynchronously as a "Unity" log line; awaitUnityMessage
 * reads it and clears the log, so the second check waits for its own line.
 */
package com.obrevik.hackdetection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.obrevik.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.CRC32;

/** Root, developer-options, checksum and signature checks, each through both versions: this package's and com.obrevik.platformutils'. */
@RunWith(RobolectricTestRunner.class)
public class HackDetectionUtilityTest {
    /**
     * The certificate bytes used for the signature hash code and the SHA-1 checks below.
     */
    private static final byte[] CERTIFICATE = {0x30, (byte) 0x82, 0x01, 0x0a, (byte) 0xc0, (byte) 0xff, (byte) 0xee};
    private final HackDetectionUtility current = HackDetectionUtility.getInstance();
    private final com.obrevik.platformutils.hackdetection.HackDetectionUtility platform =
            com.obrevik.platformutils.hackdetection.HackDetectionUtility.getInstance();
    private PackageInfo installed;

    @Before
    public void setUp() {
        Host.launch();
        installed = shadowOf(Host.app().getPackageManager()).getInternalMutablePackageInfo(Host.app().getPackageName());
    }

    /**
     * Waits at most ten seconds, and get(0) throws if no line came. The reset matters: without it,
     * the second check would read the first check's line.
     */
    private static String awaitUnityMessage() throws InterruptedException {
        Host.await(() -> !ShadowLog.getLogsForTag("Unity").isEmpty());
        String message = ShadowLog.getLogsForTag("Unity").get(0).msg;
        ShadowLog.reset();
        return message;
    }

    @Test
    public void rootCheckSendsOneWhenARootManagerIsInstalled() throws Exception {
        // Installs a package that both checks are expected to treat as a root manager; the
        // trailing "1" in the message means rooted.
        PackageInfo rootManager = new PackageInfo();
        rootManager.packageName = "eu.chainfire.supersu";
        shadowOf(Host.app().getPackageManager()).installPackage(rootManager);

        current.CheckIfAndroidDeviceRooted();
        assertEquals("AndroidUtilityPlugin OnAndroidRootStatusDetectionCallback 1", awaitUnityMessage());
        platform.CheckIfAndroidDeviceRooted();
        assertEquals("AndroidUtilityPlugin OnAndroidRootStatusDetectionCallback 1", awaitUnityMessage());
    }

    @Test
    public void devModeFollowsTheDeveloperOptionsSetting() {
        // This version reads the key from Secure; a device redirects that read to Global.
        Settings.Secure.putInt(Host.app().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        // Both tables are set, so each version finds the value wherever it reads it.
        Settings.Global.putInt(Host.app().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        assertEquals(true, current.IsDevModeEnabled());
        assertEquals(true, platform.IsDevModeEnabled());

        Settings.Secure.putInt(Host.app().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        Settings.Global.putInt(Host.app().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        assertEquals(false, current.IsDevModeEnabled());
        assertEquals(false, platform.IsDevModeEnabled());
    }

    @Test
    public void checksumIsTheCrc32OfTheInstalledApkWithTheSignatureHash() throws Exception {
        // target/app.ap_ must exist. The expected checksum is the CRC32 of all of its bytes.
        File apk = new File("target/app.ap_");
        installed.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        installed.signatures = new Signature[] {new Signature(CERTIFICATE)};
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(apk.toPath()));

        current.GenerateAPKChecksum();
        // The checksum is computed on another thread, so await polls the status flag for up to ten
        // seconds.
        Host.await(current::GetCheckSumThreadStatus);
        assertEquals(crc.getValue(), current.GetApkCheckSum());
        // The expected value is the hashCode of a new Signature built from the same bytes.
        assertEquals(new Signature(CERTIFICATE).hashCode(), current.GetAppSignatureHashCode());

        platform.GenerateAPKChecksum();
        Host.await(platform::GetCheckSumThreadStatus);
        assertEquals(crc.getValue(), platform.GetApkCheckSum());
        assertEquals(new Signature(CERTIFICATE).hashCode(), platform.GetAppSignatureHashCode());
    }

    @Test
    public void sha1IsFortyUpperCaseHexDigitsOfTheFirstSigner() throws Exception {
        installed.signingInfo = new SigningInfo();
        // Two signers are set; the expected value comes from the first alone.
        shadowOf(installed.signingInfo).setSignatures(new Signature[] {new Signature(CERTIFICATE), new Signature("00")});
        StringBuilder expected = new StringBuilder();
        // Each digest byte becomes two uppercase hex digits, so the 20-byte SHA-1 gives 40
        // characters.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(CERTIFICATE)) {
            expected.append(String.format("%02X", b));
        }

        assertEquals(expected.toString(), current.GetAppSignatureSHA1());
        assertEquals(expected.toString(), platform.GetAppSignatureSHA1());
    }
}
