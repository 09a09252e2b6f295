/*
 * Unit tests for AppUpdatePolicy's static checks: manifest validation with a fixed order of error
 * codes, the rule that a candidate must be newer, signer comparison, and the content-provider
 * request filter. code() calls manifest with target SDK 35 and returns the message of the
 * IllegalArgumentException it must throw.
 */
package com.talrenia.mirrorbear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppUpdatePolicyTest {
    /**
     * 64 hex characters, the length of a SHA-256 digest written in hex.
     */
    private static final String HASH = "0123456789abcdef".repeat(4);
    /**
     * APK address on the policy origin whose file name carries version 1.2.3, the version most
     * cases below use.
     */
    private static final String URL = AppUpdatePolicy.ORIGIN + "/downloads/MirrorBear-1.2.3.apk";

    private static String code(String version, long versionCode, String packageName, String url, long size,
                               String sha256, int minimum) {
        return assertThrows(IllegalArgumentException.class, () -> AppUpdatePolicy.manifest(version, versionCode,
                packageName, url, size, sha256, minimum, 35)).getMessage();
    }

    @Test public void acceptsAValidManifest() {
        // Accepted at the edges: size exactly MAX_BYTES with minimum SDK 26, then a pre-release
        // suffix, an Integer.MAX_VALUE version code, a 1-byte size, an uppercase hash and a
        // minimum equal to SDK 35.
        AppUpdatePolicy.manifest("1.2.3", 2, AppUpdatePolicy.PACKAGE, URL, AppUpdatePolicy.MAX_BYTES, HASH, 26, 35);
        AppUpdatePolicy.manifest("1.2.3-rc.1", Integer.MAX_VALUE, AppUpdatePolicy.PACKAGE,
                AppUpdatePolicy.ORIGIN + "/downloads/MirrorBear-1.2.3-rc.1.apk", 1, HASH.toUpperCase(), 35, 35);
    }

    @Test public void reportsTheFirstFailedCheckInOrder() {
        // Each case breaks only the named check once the earlier ones pass, which fixes the order:
        // version, package, size, hash, Android level, URL. The first case is wrong in every field
        // but reports only the version.
        assertEquals("UPDATE_VERSION_INVALID", code("1.2", 0, "x", "x", 0, "x", 0));
        assertEquals("UPDATE_PACKAGE_INVALID", code("1.2.3", 0, AppUpdatePolicy.PACKAGE, "x", 0, "x", 0));
        // 2,147,483,648 is one more than Integer.MAX_VALUE, so a version code that overflows an
        // int is reported as a package error.
        assertEquals("UPDATE_PACKAGE_INVALID", code("1.2.3", 2_147_483_648L, AppUpdatePolicy.PACKAGE, URL, 1, HASH, 26));
        assertEquals("UPDATE_PACKAGE_INVALID", code("1.2.3", 2, "com.other", "x", 0, "x", 0));
        assertEquals("UPDATE_SIZE_INVALID", code("1.2.3", 2, AppUpdatePolicy.PACKAGE, "x", 0, "x", 0));
        assertEquals("UPDATE_SIZE_INVALID", code("1.2.3", 2, AppUpdatePolicy.PACKAGE, URL, AppUpdatePolicy.MAX_BYTES + 1, HASH, 26));
        assertEquals("UPDATE_HASH_INVALID", code("1.2.3", 2, AppUpdatePolicy.PACKAGE, "x", 1, HASH.substring(1), 0));
        // Minimums of 25 and 36 both fail against SDK 35, which brackets the accepted range of 26
        // to 35.
        assertEquals("UPDATE_ANDROID_UNSUPPORTED", code("1.2.3", 2, AppUpdatePolicy.PACKAGE, "x", 1, HASH, 25));
        assertEquals("UPDATE_ANDROID_UNSUPPORTED", code("1.2.3", 2, AppUpdatePolicy.PACKAGE, URL, 1, HASH, 36));
        // A file name that names another version, or another host over http, fails even when
        // everything else is valid.
        assertEquals("UPDATE_URL_INVALID", code("1.2.3", 2, AppUpdatePolicy.PACKAGE,
                AppUpdatePolicy.ORIGIN + "/downloads/MirrorBear-1.2.4.apk", 1, HASH, 26));
        assertEquals("UPDATE_URL_INVALID", code("1.2.3", 2, AppUpdatePolicy.PACKAGE,
                "http://updates.example/downloads/MirrorBear-1.2.3.apk", 1, HASH, 26));
    }

    @Test public void newerAndSigners() {
        // newer requires a strictly greater candidate. sameSigners matches regardless of order
        // without reordering the caller's array, and rejects duplicates, different entries, empty
        // arrays and null.
        AppUpdatePolicy.newer(2, 1);
        assertEquals("UPDATE_NOT_NEWER", assertThrows(IllegalArgumentException.class,
                () -> AppUpdatePolicy.newer(1, 1)).getMessage());
        String[] candidate = {"b", "a"};
        assertTrue(AppUpdatePolicy.sameSigners(candidate, new String[]{"a", "b"}));
        assertArrayEquals(new String[]{"b", "a"}, candidate);
        assertFalse(AppUpdatePolicy.sameSigners(new String[]{"a", "a"}, new String[]{"a"}));
        assertFalse(AppUpdatePolicy.sameSigners(new String[]{"a"}, new String[]{"c"}));
        assertFalse(AppUpdatePolicy.sameSigners(new String[0], new String[0]));
        assertFalse(AppUpdatePolicy.sameSigners(null, new String[]{"a"}));
    }

    @Test public void providerServesOnlyTheVerifiedApkForReading() {
        // Only a content URI on AUTHORITY for exactly /verified.apk, with nothing in the fourth
        // argument and read-only mode "r", is accepted; changing any one of these is refused.
        assertTrue(AppUpdatePolicy.providerRequest("content", AppUpdatePolicy.AUTHORITY, "/verified.apk", null, null, "r"));
        assertFalse(AppUpdatePolicy.providerRequest("content", AppUpdatePolicy.AUTHORITY, "/verified.apk", null, null, "rw"));
        assertFalse(AppUpdatePolicy.providerRequest("content", AppUpdatePolicy.AUTHORITY, "/verified.json", null, null, "r"));
        assertFalse(AppUpdatePolicy.providerRequest("content", AppUpdatePolicy.AUTHORITY, "/verified.apk", "x", null, "r"));
        assertFalse(AppUpdatePolicy.providerRequest("content", "other", "/verified.apk", null, null, "r"));
        assertFalse(AppUpdatePolicy.providerRequest("file", AppUpdatePolicy.AUTHORITY, "/verified.apk", null, null, "r"));
    }
}
