package com.talrenia.mirrorbear;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.talrenia.mirrorbear.host.Screen;

import java.time.Duration;

/** Runs a job the way a user does: taps a control, then lets the app run until the screen shows a result. */
final class Jobs {
    private Jobs() {}

    static int count(Activity activity, String text) {
        return Screen.text(activity).split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** Taps the control and waits until the screen shows expected once more than before. */
    static String tap(Activity activity, String control, String expected) throws InterruptedException {
        int before = count(activity, expected);
        Screen.tap(activity, control);
        return until(activity, expected, before);
    }

    /** Lets the app and the clock run until expected appears more than before times. */
    static String until(Activity activity, String expected, int before) throws InterruptedException {
        for (int step = 0; step < 600; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (count(activity, expected) > before) return Screen.text(activity);
            Thread.sleep(10);
        }
        fail("never shown: " + expected + "\n" + Screen.text(activity));
        return null;
    }
}
