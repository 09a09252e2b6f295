/*
 * Validates an update before it is used, with no Android I/O: the release manifest fields, the
 * version order, whether signer sets match, and incoming content-provider requests. Each check
 * either throws IllegalArgumentException carrying a fixed code string or returns a boolean, so
 * callers can run them in any order and stop at the first rejection.
 */
package com.talrenia.mirrorbear;

import java.net.URI;
import java.util.Arrays;

/** Pure validation of update manifests, signers and provider requests, without Android I/O. */
public final class AppUpdatePolicy {
    public static final String MANIFEST_URL =
        "https://updates.example/api/releases/latest";
    public static final String ORIGIN = "https://updates.example";
    public static final String PACKAGE = "com.talrenia.mirrorbear";
    /**
     * 40 MiB, that is 41,943,040 bytes; manifest rejects any size above it and any size of zero or
     * less.
     */
    public static final long MAX_BYTES = 40L * 1024L * 1024L;
    public static final String AUTHORITY = "com.talrenia.mirrorbear.updates";

    private AppUpdatePolicy() {}

    /**
     * Checks run in a fixed order and the first failure throws, so a manifest with several faults
     * reports only the earliest code; returning normally means every check passed.
     */
    public static void manifest(
        String version, long versionCode, String packageName,
        String apkUrl, long size, String sha256, int androidMinimum, int deviceSdk) {
        // Accepts "1.2.3" or "1.2.3-beta.1"; the optional suffix must start with a letter or digit
        // and holds at most 40 characters after the hyphen.
        if (version == null || !version.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}(?:-[a-zA-Z0-9][a-zA-Z0-9.-]{0,39})?")) {
            throw new IllegalArgumentException("UPDATE_VERSION_INVALID");
        }
        if (versionCode <= 0 || versionCode > Integer.MAX_VALUE || !PACKAGE.equals(packageName)) {
            throw new IllegalArgumentException("UPDATE_PACKAGE_INVALID");
        }
        if (size <= 0 || size > MAX_BYTES) {
            throw new IllegalArgumentException("UPDATE_SIZE_INVALID");
        }
        if (sha256 == null || !sha256.matches("[a-fA-F0-9]{64}")) {
            throw new IllegalArgumentException("UPDATE_HASH_INVALID");
        }
        // Minimum must be at least API 26 and not above the device's SDK level.
        if (androidMinimum < 26 || androidMinimum > deviceSdk) {
            throw new IllegalArgumentException("UPDATE_ANDROID_UNSUPPORTED");
        }
        String expected = ORIGIN + "/downloads/MirrorBear-" + version + ".apk";
        if (!expected.equals(apkUrl)) {
            throw new IllegalArgumentException("UPDATE_URL_INVALID");
        }
        URI uri = URI.create(apkUrl);
        if (!"https".equals(uri.getScheme()) || uri.getPort() != -1
                || uri.getUserInfo() != null || uri.getQuery() != null
                || uri.getFragment() != null) {
            throw new IllegalArgumentException("UPDATE_URL_INVALID");
        }
    }

    public static void newer(long candidate, long current) {
        if (candidate <= current) throw new IllegalArgumentException("UPDATE_NOT_NEWER");
    }

    /**
     * Compares the two signer lists as multisets, ignoring order but counting duplicates. It sorts
     * clones so the callers' arrays keep their order, and null or empty input on either side gives
     * false.
     */
    public static boolean sameSigners(String[] candidate, String[] installed) {
        if (candidate == null || installed == null) return false;
        if (candidate.length == 0 || installed.length == 0) return false;
        String[] left = candidate.clone(), right = installed.clone();
        Arrays.sort(left); Arrays.sort(right);
        return Arrays.equals(left, right);
    }

    /**
     * Admits only a read-mode "content" request for /verified.apk under AUTHORITY, with no query
     * or fragment; any other value of any argument gives false.
     */
    public static boolean providerRequest(
        String scheme, String authority, String path, String query, String fragment, String mode) {
        return "content".equals(scheme) && AUTHORITY.equals(authority)
            && "/verified.apk".equals(path)
            && query == null && fragment == null
            && "r".equals(mode);
    }
}
