/*
 * Checks a remote JSON manifest for a newer release of the installed app, downloads the APK on one
 * background thread into a cache subdirectory, verifies it against the manifest and the installed
 * package's signers, and hands it to the system installer. The flags, release, state string,
 * progress, code and message are guarded by the instance monitor, and each change is pushed to
 * Events as an "appUpdate" snapshot. Callers normally run check, then download, then install.
 * download refuses to start without a manifest fetched within the TTL, and install rereads the
 * verified record from disk and revalidates the APK. close stops publishing, drops the live
 * connection and shuts the worker down.
 */
package com.talrenia.mirrorbear;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one activity; check, download, install, activityResult and close all read
 * and write the shared fields below under this object's monitor.
 */
final class AppUpdater {
    /**
     * Request codes passed to startActivityForResult; activityResult uses them to recognize
     * results that belong to this class and returns false for any other code.
     */
    static final int INSTALL_REQUEST = 8927;
    static final int PERMISSION_REQUEST = 8928;
    /**
     * Fifteen minutes: 15 × 60 × 1000 = 900,000 ms. download rejects a manifest fetched longer ago
     * than this, measured on the elapsed-realtime clock.
     */
    static final long MANIFEST_TTL_MS = 15L * 60L * 1000L;
    /**
     * Static, so it is shared across instances; it guards the verified APK and record pair so a
     * reader never validates while the pair is being replaced.
     */
    static final Object FILE_LOCK = new Object();

    /**
     * publish calls emit while holding this object's monitor and swallows any exception it throws.
     */
    interface Events {
        void emit(String event, JSONObject payload);
    }

    private final Activity activity;
    private final Events events;
    /**
     * One thread, so queued downloads run one at a time; the downloading flag already stops a
     * second request before it is queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final String currentVersion;
    private final long currentCode;
    /**
     * checking and downloading mark in-flight network work, installBusy marks an install launch
     * awaiting its result, verified means a validated APK on disk matches release, and closed,
     * once set by close, makes alive throw.
     */
    private boolean closed, checking, downloading, installBusy, verified;
    /**
     * elapsedRealtime of the last successful manifest fetch; zero means no fetch yet, which
     * download treats as needing a check.
     */
    private long fetchedAt;
    private int progress;
    private JSONObject release;
    /**
     * state takes the values "current", "available", "ready", "downloading", "verifying",
     * "installing", "permission-required" or "error" as set below; empty code and message are left
     * out of snapshots.
     */
    private String state = "current", downloadId = "", code = "", message = "";

    AppUpdater(Activity activity, Events events) {
        this.activity = activity;
        this.events = events;
        try {
            // Flags 0 is enough here because only version data is read; validateApk fetches
            // signatures separately.
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            currentCode = versionCode(info);
            currentVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            // The final fields must be assigned on every path, so the lookup failure is rethrown
            // instead of being swallowed.
            throw new IllegalStateException("Installed app metadata unavailable", exception);
        }
    }

    @SuppressWarnings("deprecation")
    private static long versionCode(PackageInfo info) {
        // From API 28 the long version code is read; older platforms only expose the int
        // versionCode, which is widened to long.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Creates the cache subdirectory on demand, then compares canonical paths so that a directory
     * whose real parent is not the cache directory, such as one reached through a symlink, is
     * rejected with the same storage error as a failed mkdirs.
     */
    static File directory(android.content.Context context) throws IOException {
        File result = new File(context.getCacheDir(), "mirrorbear-update");
        if (!result.exists() && !result.mkdirs()) throw new IOException("UPDATE_STORAGE_ERROR");
        if (!result.getCanonicalFile().getParentFile().equals(context.getCacheDir().getCanonicalFile()))
            throw new IOException("UPDATE_STORAGE_ERROR");
        return result;
    }

    static File apkFile(android.content.Context context) throws IOException {
        return new File(directory(context), "verified.apk");
    }

    /**
     * The record holds the manifest JSON that the APK in the same directory was verified against.
     */
    private static File recordFile(android.content.Context context) throws IOException {
        return new File(directory(context), "verified.json");
    }

    /**
     * Reads in 4 KB chunks and throws before the buffer would pass maximum, so an oversized
     * response fails without being fully buffered; with maximum 16,384, after 16,000 bytes a
     * further 500-byte read throws. The bytes are decoded as UTF-8 and malformed JSON surfaces as
     * JSONException.
     */
    private static JSONObject readJson(InputStream input, int maximum) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (;;) {
            int read = input.read(chunk);
            if (read == -1) break;
            if (output.size() + read > maximum) throw new IOException("UPDATE_MANIFEST_TOO_LARGE");
            output.write(chunk, 0, read);
        }
        return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
    }

    /**
     * getString, getLong and getInt throw JSONException when a field is missing or has the wrong
     * type, so each listed field is required; notes is optional but capped at 6,000 characters.
     */
    private static void validateManifest(JSONObject value) throws Exception {
        AppUpdatePolicy.manifest(value.getString("version"), value.getLong("versionCode"),
                value.getString("packageName"), value.getString("url"), value.getLong("bytes"),
                value.getString("sha256"), value.getInt("minSdk"), Build.VERSION.SDK_INT);
        if (value.optString("notes", "").length() > 6_000) throw new IOException("UPDATE_MANIFEST_TOO_LARGE");
    }

    /**
     * Streams the file through SHA-256 in 64 KB blocks so a large APK is never held in memory, and
     * returns lowercase hex.
     */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] chunk = new byte[65_536];
        try (InputStream input = new FileInputStream(file)) {
            for (int read; (read = input.read(chunk)) != -1;) digest.update(chunk, 0, read);
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] value) {
        StringBuilder result = new StringBuilder();
        // Masking with 0xff maps the signed byte to 0..255, so -1 prints as "ff" rather than a
        // sign-extended value; Locale.ROOT keeps the digits ASCII.
        for (byte item : value) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return result.toString();
    }

    @SuppressWarnings("deprecation")
    private static int signatureFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    @SuppressWarnings("deprecation")
    private static String[] signers(PackageInfo info) throws Exception {
        android.content.pm.Signature[] values = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
                : info.signatures;
        if (values == null || values.length == 0) throw new IOException("UPDATE_SIGNATURE_INVALID");
        String[] result = new String[values.length];
        for (int index = 0; index < values.length; index++)
            result[index] = hex(MessageDigest.getInstance("SHA-256").digest(values[index].toByteArray()));
        return result;
    }

    /**
     * Runs the checks in order: manifest fields, exact size and hash, then the package manager's
     * parse of the archive. The candidate's package name must equal AppUpdatePolicy.PACKAGE and
     * the installed name, its version code and name must match the manifest exactly,
     * AppUpdatePolicy.newer gets the candidate and installed codes, its minSdk must equal the
     * manifest's and not exceed the device level, and both signer lists go to sameSigners. Each of
     * the checks written here throws an IOException carrying an UPDATE_ code, which safeCode
     * keeps.
     */
    static void validateApk(android.content.Context context, File apk, JSONObject expected) throws Exception {
        validateManifest(expected);
        // Case is ignored because sha256 returns lowercase hex while the manifest value may be
        // uppercase.
        if (!apk.isFile() || apk.length() != expected.getLong("bytes")
                || !sha256(apk).equalsIgnoreCase(expected.getString("sha256")))
            throw new IOException("UPDATE_HASH_MISMATCH");
        PackageManager manager = context.getPackageManager();
        PackageInfo current = manager.getPackageInfo(context.getPackageName(), signatureFlags());
        PackageInfo candidate = manager.getPackageArchiveInfo(apk.getAbsolutePath(), signatureFlags());
        if (candidate == null || !AppUpdatePolicy.PACKAGE.equals(candidate.packageName)
                || !candidate.packageName.equals(current.packageName))
            throw new IOException("UPDATE_PACKAGE_MISMATCH");
        if (versionCode(candidate) != expected.getLong("versionCode")
                || !expected.getString("version").equals(candidate.versionName))
            throw new IOException("UPDATE_VERSION_MISMATCH");
        AppUpdatePolicy.newer(versionCode(candidate), versionCode(current));
        if (candidate.applicationInfo == null
                || candidate.applicationInfo.minSdkVersion != expected.getInt("minSdk")
                || candidate.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
            throw new IOException("UPDATE_ANDROID_UNSUPPORTED");
        if (!AppUpdatePolicy.sameSigners(signers(current), signers(candidate)))
            throw new IOException("UPDATE_SIGNATURE_MISMATCH");
    }

    /**
     * Holds FILE_LOCK across reading and validating so performDownload cannot swap the APK or
     * record midway. It throws UPDATE_NOT_DOWNLOADED when no record exists and passes any
     * validation failure on, so a caller only ever receives a record whose APK passes validateApk
     * at that moment.
     */
    static JSONObject verifiedRecord(android.content.Context context) throws Exception {
        synchronized (FILE_LOCK) {
            File record = recordFile(context);
            if (!record.isFile()) throw new IOException("UPDATE_NOT_DOWNLOADED");
            JSONObject value;
            try (InputStream input = new FileInputStream(record)) {
                value = readJson(input, 16_384);
            }
            validateApk(context, apkFile(context), value);
            return value;
        }
    }

    private boolean permission() {
        // Reports whether the user has allowed this app to request package installs; install picks
        // the settings page or the installer from it.
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * available is true only when a release is known and its code exceeds the installed one; a
     * missing versionCode reads as 0 through optLong and so never counts as available.
     */
    private synchronized JSONObject snapshot() throws JSONException {
        JSONObject result = new JSONObject()
                .put("state", state)
                .put("currentVersion", currentVersion)
                .put("currentVersionCode", currentCode)
                .put("progress", progress)
                .put("available", release != null && release.optLong("versionCode") > currentCode)
                .put("canInstall", verified)
                .put("installPermissionGranted", permission());
        if (release != null) result.put("latestVersion", release.optString("version"))
                .put("latestVersionCode", release.optLong("versionCode"))
                .put("bytes", release.optLong("bytes"))
                .put("notes", release.optString("notes"));
        if (!downloadId.isEmpty()) result.put("downloadId", downloadId);
        if (!code.isEmpty()) result.put("code", code);
        if (!message.isEmpty()) result.put("message", message);
        return result;
    }

    private synchronized void publish() {
        if (closed) return;
        // Failures from emit or from building the snapshot are ignored so a listener problem
        // cannot interrupt a state transition.
        try { events.emit("appUpdate", snapshot()); } catch (Exception ignored) { }
    }

    private synchronized void alive() throws IOException {
        if (closed) throw new IOException("UPDATE_CLOSED");
    }

    /**
     * volatile so close, running on another thread, sees the request now blocking a worker or
     * check and can disconnect it to unblock the read.
     */
    private volatile HttpURLConnection connection;

    /**
     * Redirects are not followed, so any 3xx becomes UPDATE_REDIRECT_REJECTED and every other
     * non-200 status becomes UPDATE_SERVER_UNAVAILABLE. The connection is stored before
     * getResponseCode so close can break a stalled handshake, and identity encoding asks for
     * uncompressed bytes so Content-Length and the streamed count refer to the raw APK size.
     */
    private HttpURLConnection connect(String url) throws Exception {
        alive();
        HttpURLConnection request = (HttpURLConnection) new URL(url).openConnection();
        request.setInstanceFollowRedirects(false);
        request.setConnectTimeout(15_000);
        request.setReadTimeout(20_000);
        // Only a URL string exactly equal to the manifest URL gets the JSON Accept type; any other
        // URL is treated as an APK download.
        request.setRequestProperty("Accept", url.equals(AppUpdatePolicy.MANIFEST_URL)
                ? "application/json" : "application/vnd.android.package-archive");
        request.setRequestProperty("Accept-Encoding", "identity");
        request.setRequestProperty("Cache-Control", "no-cache");
        connection = request;
        int status = request.getResponseCode();
        if (status != 200) {
            request.disconnect();
            throw new IOException(status >= 300 && status < 400
                    ? "UPDATE_REDIRECT_REJECTED" : "UPDATE_SERVER_UNAVAILABLE");
        }
        return request;
    }

    /**
     * Works in three phases: under the lock it marks checking and clears old errors; outside the
     * lock it loads any verified record and fetches the manifest; back under the lock it merges
     * both. A call made while a check or download runs returns the current snapshot without
     * fetching.
     */
    JSONObject check() throws Exception {
        synchronized (this) {
            alive();
            if (downloading || checking) return snapshot();
            checking = true;
            installBusy = false;
            code = ""; message = "";
        }
        JSONObject fetched = null; Exception error = null;
        JSONObject previous = null;
        // A record that is missing or fails revalidation is treated as no previous download.
        try { previous = verifiedRecord(activity); } catch (Exception ignored) { }
        try {
            HttpURLConnection request = connect(AppUpdatePolicy.MANIFEST_URL);
            try (InputStream input = request.getInputStream()) {
                fetched = readJson(input, 16_384);
                validateManifest(fetched);
            } finally { request.disconnect(); connection = null; }
        } catch (Exception exception) { error = exception; }
        synchronized (this) {
            checking = false;
            // checking is cleared first, so if close ran during the fetch, alive throws with the
            // flag already reset and the fetched result is dropped.
            alive();
            verified = previous != null;
            if (fetched != null) {
                release = fetched;
                fetchedAt = SystemClock.elapsedRealtime();
                // A previously verified APK stays usable only when it is the exact release just
                // fetched; a different hash or version code drops verified, so the state falls to
                // available or current.
                if (previous != null && (!previous.getString("sha256").equalsIgnoreCase(fetched.getString("sha256"))
                        || previous.getLong("versionCode") != fetched.getLong("versionCode"))) {
                    verified = false;
                }
                // With fetched versionCode 12, installed 10 and no matching record, state becomes
                // "available" with progress 0; with a matching record it becomes "ready" with
                // progress 100.
                state = verified ? "ready" : fetched.getLong("versionCode") > currentCode
                        ? "available" : "current";
                progress = verified ? 100 : 0;
            } else if (previous != null) {
                release = previous; state = "ready"; progress = 100;
                code = "UPDATE_CHECK_OFFLINE";
                message = "최신 버전을 확인하지 못했습니다. 이미 검증한 업데이트는 설치할 수 있습니다.";
            } else {
                state = "error"; code = "UPDATE_CHECK_FAILED";
                message = "업데이트 정보를 가져오지 못했습니다. 연결을 확인한 뒤 다시 시도해 주세요.";
                publish();
                // The error state is published before throwing, and the fetch failure is kept as
                // the cause.
                throw new IOException(code, error);
            }
            publish();
            return snapshot();
        }
    }

    /**
     * Returns the snapshot if a download is already running, throws while a check or install
     * launch is in progress, and only reports ready when an APK is verified. An absent or stale
     * manifest requires a new check. Otherwise it sets downloading and a fresh downloadId, queues
     * the worker and returns at once with state "downloading".
     */
    JSONObject download() throws Exception {
        final JSONObject selected;
        synchronized (this) {
            alive();
            if (downloading) return snapshot();
            if (checking || installBusy) throw new IOException("UPDATE_CHECK_IN_PROGRESS");
            if (verified) {
                state = "ready"; return snapshot();
            }
            if (release == null || fetchedAt == 0L
                    || SystemClock.elapsedRealtime() - fetchedAt > MANIFEST_TTL_MS)
                throw new IOException("UPDATE_CHECK_REQUIRED");
            validateManifest(release);
            AppUpdatePolicy.newer(release.getLong("versionCode"), currentCode);
            // The copy, made through a toString round trip, keeps what the worker downloads
            // unchanged if a later check replaces release.
            selected = new JSONObject(release.toString());
            downloading = true; downloadId = UUID.randomUUID().toString();
            state = "downloading"; progress = 0; code = ""; message = "";
            publish();
            worker.execute(() -> performDownload(selected));
            return snapshot();
        }
    }

    /**
     * Streams to download.part while enforcing the declared length, the running size against both
     * expected bytes and MAX_BYTES, and a 180-second overall deadline, then validates the part
     * file and moves it into place. The outcome is recorded in state; the finally block always
     * disconnects, deletes any leftover part file and clears downloading with a publish.
     */
    private void performDownload(JSONObject selected) {
        File part = null;
        HttpURLConnection request = null;
        try {
            part = new File(directory(activity), "download.part");
            request = connect(selected.getString("url"));
            long expected = selected.getLong("bytes");
            long declared = request.getContentLengthLong();
            // A declared length of -1 means the server sent none; then only the streamed count is
            // checked.
            if (declared != -1 && declared != expected) throw new IOException("UPDATE_SIZE_MISMATCH");
            long started = SystemClock.elapsedRealtime();
            byte[] buffer = new byte[65_536];
            long downloaded = 0;
            try (InputStream input = request.getInputStream();
                 FileOutputStream output = new FileOutputStream(part)) {
                for (int read; (read = input.read(buffer)) != -1;) {
                    // alive throws once close has run, so a cancelled download stops at the next
                    // chunk.
                    alive();
                    if (SystemClock.elapsedRealtime() - started > 180_000)
                        throw new IOException("UPDATE_DOWNLOAD_TIMEOUT");
                    downloaded += read;
                    if (downloaded > expected || downloaded > AppUpdatePolicy.MAX_BYTES)
                        throw new IOException("UPDATE_SIZE_MISMATCH");
                    output.write(buffer, 0, read);
                    // Capped at 99 so 100 is shown only after verification; 3,000,000 of 4,000,000
                    // bytes gives 75. A publish happens only when the integer percent changes.
                    int percent = (int) Math.min(99, downloaded * 100L / expected);
                    synchronized (this) {
                        if (percent != progress) { progress = percent; publish(); }
                    }
                }
                // Flushes the file to storage before it is hashed and moved.
                output.getFD().sync();
            }
            // Catches a stream that ends before the expected byte count.
            if (downloaded != expected) throw new IOException("UPDATE_SIZE_MISMATCH");
            synchronized (this) { state = "verifying"; progress = 99; publish(); }
            validateApk(activity, part, selected);
            alive();
            // The record is written to its own part file and synced, then the APK and record are
            // moved atomically within one directory, all under FILE_LOCK, so verifiedRecord never
            // runs between the two moves.
            synchronized (FILE_LOCK) {
                File apk = apkFile(activity), record = recordFile(activity);
                File recordPart = new File(directory(activity), "verified.json.part");
                byte[] payload = selected.toString().getBytes(StandardCharsets.UTF_8);
                try (FileOutputStream output = new FileOutputStream(recordPart)) {
                    output.write(payload); output.getFD().sync();
                }
                Files.move(part.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                Files.move(recordPart.toPath(), record.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            }
            synchronized (this) {
                release = selected; verified = true; state = "ready";
                progress = 100; code = ""; message = "";
            }
        } catch (Exception exception) {
            synchronized (this) {
                // Only messages in the UPDATE_ code form reach code; anything else is reported as
                // UPDATE_DOWNLOAD_FAILED.
                state = "error"; code = safeCode(exception);
                message = "업데이트를 준비하지 못했습니다. 연결을 확인한 뒤 다시 시도해 주세요.";
            }
        } finally {
            if (request != null) request.disconnect();
            connection = null;
            // After success the part file has been moved away, so this only removes a partial
            // download left by a failure.
            if (part != null && part.exists()) part.delete();
            synchronized (this) { downloading = false; publish(); }
        }
    }

    /**
     * Keeps the message only when it is UPDATE_ followed by 1 to 50 uppercase letters or
     * underscores, so "UPDATE_HASH_MISMATCH" passes while a library message such as "Connection
     * reset" becomes UPDATE_DOWNLOAD_FAILED.
     */
    private static String safeCode(Exception exception) {
        String value = exception.getMessage();
        return value != null && value.matches("UPDATE_[A-Z_]{1,50}") ? value : "UPDATE_DOWNLOAD_FAILED";
    }

    /**
     * Revalidates the APK from disk rather than trusting the verified flag, then on the UI thread
     * opens either the unknown-sources settings page or the installer, waiting up to 5 seconds for
     * the launch. installBusy stays set after a successful launch until activityResult clears it;
     * on failure the state returns to ready when verified and the exception is rethrown.
     */
    JSONObject install() throws Exception {
        synchronized (this) {
            alive();
            if (downloading || checking) throw new IOException("UPDATE_BUSY");
            if (installBusy) return snapshot();
            installBusy = true;
        }
        try {
            JSONObject verifiedRelease = verifiedRecord(activity);
            synchronized (this) { release = verifiedRelease; verified = true; progress = 100; code = ""; message = ""; }
            boolean granted = permission();
            CountDownLatch completed = new CountDownLatch(1);
            // A one-element array carries an exception out of the lambda because captured locals
            // must be effectively final; countDown and await order the write before the read.
            Exception[] launchError = new Exception[1];
            synchronized (this) {
                state = granted ? "installing" : "permission-required";
                message = granted ? "Android 설치 화면에서 업데이트를 확인해 주세요."
                        : "이 앱의 업데이트 설치를 허용한 뒤 돌아와 설치 계속을 눌러 주세요.";
                publish();
            }
            activity.runOnUiThread(() -> {
                try {
                    // Checks closed again on the UI thread, since close may have run while the
                    // runnable waited in the queue.
                    synchronized (this) { alive(); }
                    if (!granted) {
                        Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivityForResult(settings, PERMISSION_REQUEST);
                    } else {
                        Uri uri = Uri.parse("content://com.talrenia.mirrorbear.updates/verified.apk");
                        // The installer reads the APK through a content URI with a read grant; the
                        // same URI is also set as ClipData so the grant covers it there too.
                        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .putExtra(Intent.EXTRA_RETURN_RESULT, true);
                        intent.setClipData(ClipData.newRawUri("MirrorBear update", uri));
                        activity.startActivityForResult(intent, INSTALL_REQUEST);
                    }
                } catch (Exception exception) { launchError[0] = exception; }
                finally { completed.countDown(); }
            });
            // A timeout only stops the wait; the posted runnable may still launch later.
            if (!completed.await(5, TimeUnit.SECONDS)) throw new IOException("UPDATE_INSTALL_LAUNCH_TIMEOUT");
            if (launchError[0] != null) throw new IOException("UPDATE_INSTALLER_UNAVAILABLE", launchError[0]);
            synchronized (this) { return snapshot(); }
        } catch (Exception exception) {
            synchronized (this) {
                installBusy = false; state = verified ? "ready" : "error";
                code = safeCode(exception);
                message = "설치 화면을 열지 못했습니다. 다시 시도해 주세요.";
                publish();
            }
            throw exception;
        }
    }

    /**
     * Returns false for foreign request codes so the caller can route them elsewhere, and true
     * otherwise, even when closed. It clears installBusy but leaves the state alone if a check or
     * download started in the meantime; a cancelled install, a permission return and a successful
     * install each get a different message.
     */
    boolean activityResult(int requestCode, int resultCode) {
        if (requestCode != INSTALL_REQUEST && requestCode != PERMISSION_REQUEST) return false;
        synchronized (this) {
            if (closed) return true;
            installBusy = false;
            if (!downloading && !checking) {
                state = verified ? "ready" : "available";
                code = "";
                message = requestCode == INSTALL_REQUEST && resultCode != Activity.RESULT_OK
                        ? "설치가 완료되지 않았습니다. 준비된 업데이트를 다시 설치할 수 있습니다."
                        : requestCode == PERMISSION_REQUEST
                        ? "설치 계속을 눌러 업데이트를 진행해 주세요." : "설치 결과를 확인해 주세요.";
                publish();
            }
        }
        return true;
    }

    /**
     * Sets closed so later calls throw UPDATE_CLOSED and publish stays silent. Disconnecting the
     * live connection and shutdownNow interrupting the worker unblock any read in progress, and a
     * check still waiting on its fetch throws at its next alive call.
     */
    synchronized void close() {
        closed = true;
        HttpURLConnection active = connection;
        if (active != null) active.disconnect();
        worker.shutdownNow();
    }
}
