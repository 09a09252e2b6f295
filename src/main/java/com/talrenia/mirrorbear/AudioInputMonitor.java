/*
 * Tracks input health from timestamps the caller supplies, so the same calls give the same answers
 * in tests. read marks the arrival of audio data for the input timeout, routeAllowed and
 * routeTimedOut follow whether the audio route matches, and verifiedPcm with state tells starting,
 * recording and quiet apart. Every method is synchronized on the instance, so one monitor can be
 * shared by the capture and status threads.
 */
package com.talrenia.mirrorbear;

/** Deterministic audio-health state: input timeouts, route stability and quiet detection. */
public final class AudioInputMonitor {
    public static final long INPUT_TIMEOUT_MS = 8_000;
    public static final long ROUTE_SETTLE_MS = 3_000;
    public static final long ROUTE_STABLE_MS = 120;
    public static final long QUIET_MS = 6_000;

    /**
     * A value of -1 marks a timestamp that has not been set yet.
     */
    private long lastAudible = -1, mismatchSince = -1, matchingSince = -1, lastRead;
    private boolean verified;

    public AudioInputMonitor(long now) { lastRead = now; }

    public synchronized void read(long now) { lastRead = now; }
    public synchronized boolean inputTimedOut(long now) {
        return now - lastRead >= INPUT_TIMEOUT_MS;
    }

    /** Returns true after the route has remained healthy for ROUTE_STABLE_MS. */
    public synchronized boolean routeAllowed(boolean healthy, long now) {
        // An unhealthy report starts the mismatch clock only once, resets the stable run and
        // clears verified, so state returns "starting" again.
        if (!healthy) {
            if (mismatchSince < 0) mismatchSince = now;
            matchingSince = -1;
            verified = false;
            return false;
        }
        if (matchingSince < 0) matchingSince = now;
        // Example: healthy at 1000 gives false, at 1050 still false, at 1120 true, since 120 ms
        // have passed; only then is the mismatch clock cleared.
        if (now - matchingSince < ROUTE_STABLE_MS) return false;
        mismatchSince = -1;
        return true;
    }

    public synchronized boolean routeTimedOut(long now) {
        return mismatchSince >= 0 && now - mismatchSince >= ROUTE_SETTLE_MS;
    }

    public synchronized void verifiedPcm(long now, double peak) {
        // The first verified buffer counts as audible whatever its peak, so a quiet start is not
        // reported as quiet at once; after that a peak of at least 0.003 is needed.
        if (!verified || peak >= 0.003) lastAudible = now;
        verified = true;
    }

    public synchronized String state(long now) {
        if (!verified) return "starting";
        return now - lastAudible >= QUIET_MS ? "quiet" : "recording";
    }

}
