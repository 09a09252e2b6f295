// Host part: the start command. Runs MainActivity in its host, Robolectric, with the stand-ins
// from Host; taps the controls named in -Dtaps="a;b;name=choice" one by one, letting the app run a
// moment after each; prints what the screen shows and writes target/screen.png. Taps starting
// with @ are the user's acts outside the app: @allow-installs (switches the install permission
// on in the system settings), @back (returns from the screen the app started), @usb-allow and
// @usb-deny (answer the USB permission prompt). Screens the app starts are printed.
package com.talrenia.mirrorbear.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.talrenia.mirrorbear.MainActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w400dp-h780dp")
public class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Lets the app run a moment: the main looper, the clock and the other threads. */
    public static void settle() throws InterruptedException {
        for (int step = 0; step < 20; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    @Test public void start() throws Exception {
        try (Host host = Host.install()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle();
            ShadowActivity.IntentForResult started = null;
            for (String tap : System.getProperty("taps", "").split(";")) {
                if (tap.isBlank()) continue;
                System.out.println("> " + tap.trim());
                if (tap.trim().equals("@allow-installs"))
                    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                else if (tap.trim().equals("@back") && started != null)
                    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
                else if (tap.trim().startsWith("@usb-"))
                    ((UsbPermissionStandIn) Shadow.extract(activity.getSystemService(UsbManager.class)))
                        .answer(tap.trim().equals("@usb-allow"));
                else Screen.tap(activity, tap.trim());
                settle();
                for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null;) {
                    System.out.println("started: " + next.intent.getAction() + " " + next.intent.getDataString()
                        + " for request " + next.requestCode);
                    started = next;
                }
            }
            System.out.println(Screen.text(activity));
            Screen.png(Screen.windows(activity).get(0), new File("target/screen.png"));
            System.out.println("screen: target/screen.png");
        }
    }
}
