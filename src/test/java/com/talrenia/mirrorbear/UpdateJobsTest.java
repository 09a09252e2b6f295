/*
 * Drives MainActivity's app-update flow against a local update server over TLS. It covers checking
 * for a newer version, downloading and verifying the apk, asking for install permission, and
 * handing the apk to the installer through a content provider. It also covers refusing changed,
 * resized, differently signed, stale, not-newer or redirected downloads. Each job is a tap on a
 * Korean control label, after which Jobs.until waits for an appUpdate status line. servedCopy lets
 * a test alter the served file between check and download, and host.serve swaps what the server
 * answers.
 */
package com.talrenia.mirrorbear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;

import com.talrenia.mirrorbear.host.Host;
import com.talrenia.mirrorbear.host.UpdateServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobsTest {
    /**
     * The provider exposes the verified apk under this URI. The installer intent and the provider
     * test both use it.
     */
    private static final Uri APK = Uri.parse("content://com.talrenia.mirrorbear.updates/verified.apk");
    private Host host;
    private MainActivity activity;

    @Before public void start() throws Exception {
        host = Host.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After public void stop() {
        host.close();
    }

    /**
     * A check followed by a download leaves a verified update ready for install or provider tests.
     */
    private void ready() throws Exception {
        Jobs.tap(activity, "업데이트 확인", "appUpdate: available 1.1.0");
        Jobs.tap(activity, "업데이트 다운로드", "appUpdate: ready");
    }

    /** Serves a copy of the update apk that the test may change. */
    private File servedCopy() throws Exception {
        // A temporary copy, deleted when the JVM exits, is served as version 1.1.0 with version
        // code 2, so the test can edit it without touching Host.UPDATE_APK.
        File copy = File.createTempFile("update", ".apk");
        copy.deleteOnExit();
        Files.copy(Host.UPDATE_APK.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        host.serve(UpdateServer.serve(host.tls, copy, "1.1.0", 2, 26));
        return copy;
    }

    @Test public void checkShowsTheLatestVersion() throws Exception {
        Jobs.tap(activity, "업데이트 확인", "appUpdate: available 1.1.0");
    }

    @Test public void downloadVerifiesAndKeepsTheApkWithItsRecord() throws Exception {
        ready();
        // The download keeps verified.apk, byte-identical to the served file, and verified.json
        // with versionCode 2 in the cache folder. A verifying status must also have been shown.
        File folder = new File(activity.getCacheDir(), "mirrorbear-update");
        assertArrayEquals(Files.readAllBytes(Host.UPDATE_APK.toPath()),
                Files.readAllBytes(new File(folder, "verified.apk").toPath()));
        assertTrue(new String(Files.readAllBytes(new File(folder, "verified.json").toPath())).contains("\"versionCode\":2"));
        assertTrue(Jobs.count(activity, "appUpdate: verifying") > 0);
    }

    @Test public void installAsksForPermissionThenOpensTheInstaller() throws Exception {
        ready();
        // Without install permission, the app opens unknown-app-sources settings for its own
        // package. After RESULT_OK it prompts the user to continue.
        Jobs.tap(activity, "업데이트 설치", "appUpdate: permission-required");
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:com.talrenia.mirrorbear", settings.intent.getDataString());
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Jobs.until(activity, "설치 계속을 눌러 업데이트를 진행해 주세요.", 0);

        // Once permission is granted, install starts ACTION_INSTALL_PACKAGE on the provider URI
        // with a read grant, the apk MIME type and AppUpdater.INSTALL_REQUEST. A cancelled result
        // reports that the install did not complete.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        Jobs.tap(activity, "업데이트 설치", "appUpdate: installing");
        ShadowActivity.IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.getAction());
        assertEquals(APK, install.intent.getData());
        assertEquals("application/vnd.android.package-archive", install.intent.getType());
        assertTrue((install.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(AppUpdater.INSTALL_REQUEST, install.requestCode);
        shadowOf(activity).receiveResult(install.intent, Activity.RESULT_CANCELED, null);
        Jobs.until(activity, "설치가 완료되지 않았습니다.", 0);
    }

    @Test public void providerHandsOutTheVerifiedApkReadOnly() throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        // Before any download, the provider has no apk to open.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(APK, "r"));
        ready();
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(APK, "r");
             FileInputStream input = new FileInputStream(file.getFileDescriptor())) {
            assertArrayEquals(Files.readAllBytes(Host.UPDATE_APK.toPath()), input.readAllBytes());
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(APK));
        try (Cursor cursor = resolver.query(APK, null, null, null, null)) {
            cursor.moveToFirst();
            // The display name is fixed, and the size must equal the apk's length exactly.
            assertEquals("MirrorBear-update.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(Host.UPDATE_APK.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Only verified.apk is exposed. The JSON record has no type and can be neither opened nor
        // queried. Write mode is refused, and insert and delete are unsupported.
        Uri other = Uri.parse("content://com.talrenia.mirrorbear.updates/verified.json");
        assertNull(resolver.getType(other));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(other, "r"));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(APK, "w"));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(APK, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(APK, null, null));
    }

    @Test public void downloadRefusesAChangedFileOrAnotherSigner() throws Exception {
        // Each refusal follows a fresh check. A changed byte gives a hash mismatch, and 10 extra
        // zero bytes give a size mismatch. Restoring the bytes but changing the installed
        // package's signing info gives a signature mismatch.
        File apk = servedCopy();
        byte[] original = Files.readAllBytes(apk.toPath());
        Jobs.tap(activity, "업데이트 확인", "appUpdate: available 1.1.0");
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            // XOR with 1 flips the low bit of the middle byte, so the length stays the same and
            // only the hash differs.
            file.seek(original.length / 2);
            file.write(original[original.length / 2] ^ 1);
        }
        Jobs.tap(activity, "업데이트 다운로드", "UPDATE_HASH_MISMATCH");

        Files.write(apk.toPath(), original);
        Jobs.tap(activity, "업데이트 확인", "appUpdate: available 1.1.0");
        Files.write(apk.toPath(), new byte[original.length + 10]);
        Jobs.tap(activity, "업데이트 다운로드", "UPDATE_SIZE_MISMATCH");

        Files.write(apk.toPath(), original);
        // Changes the signer recorded for the installed package so the downloaded apk's signer no
        // longer matches it.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(Host.PACKAGE).signingInfo =
                Host.signing("someone else's key");
        Jobs.tap(activity, "업데이트 확인", "appUpdate: available 1.1.0");
        Jobs.tap(activity, "업데이트 다운로드", "UPDATE_SIGNATURE_MISMATCH");
    }

    @Test public void downloadNeedsANewerFreshManifest() throws Exception {
        Jobs.tap(activity, "업데이트 확인", "appUpdate: available 1.1.0");
        // Advancing the main-looper clock by 16 minutes makes the last check too old, so the
        // download demands a new one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        Jobs.tap(activity, "업데이트 다운로드", "appUpdate error: UPDATE_CHECK_REQUIRED");

        // Serving version 1.0.0 with code 1 makes the check report current, and the download then
        // refuses it as not newer.
        host.serve(UpdateServer.serve(host.tls, new File("target/resources.ap_"), "1.0.0", 1, 26));
        Jobs.tap(activity, "업데이트 확인", "appUpdate: current 1.0.0");
        Jobs.tap(activity, "업데이트 다운로드", "appUpdate error: UPDATE_NOT_NEWER");
    }

    @Test public void redirectsAreRefused() throws Exception {
        Jobs.tap(activity, "업데이트 확인", "appUpdate: available 1.1.0");
        // The download address answers with a move to another host, and the download must refuse
        // to follow it.
        host.serve(UpdateServer.moved(host.tls, "https://updates.example/mirror/MirrorBear-1.1.0.apk"));
        Jobs.tap(activity, "업데이트 다운로드", "UPDATE_REDIRECT_REJECTED");
    }

    @Test public void serverDownFailsTheCheckUnlessAVerifiedUpdateIsReady() throws Exception {
        // With the server stopped and nothing downloaded, the check fails. Once a verified update
        // is ready, a failed check still reports 1.1.0 as ready and adds an offline code.
        host.updates.stop();
        Jobs.tap(activity, "업데이트 확인", "appUpdate: error  UPDATE_CHECK_FAILED");
        host.serve(UpdateServer.serve(host.tls, Host.UPDATE_APK, "1.1.0", 2, 26));
        ready();
        host.updates.stop();
        Jobs.tap(activity, "업데이트 확인", "appUpdate: ready 1.1.0 UPDATE_CHECK_OFFLINE");
    }
}
