/*
 * Builds MainActivity with Robolectric and checks the first screen. It covers the permissions
 * requested at start and their order, the presence of each control label in the screen text, and
 * the app version and version code that the diagnostics control shows as JSON.
 */
package com.talrenia.mirrorbear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.talrenia.mirrorbear.host.Screen;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startsWithEveryControlAsksForPermissionsAndShowsDiagnostics() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the last permission request is compared, so all three permissions must go out
        // together in this order.
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_CONNECT), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        String screen = Screen.text(activity);
        for (String control : new String[]{"업데이트 확인", "업데이트 다운로드", "업데이트 설치", "마이크 모드",
                "입력 A", "입력 B", "세션", "입력 테스트", "녹음 시작", "녹음 중지", "Take photo", "USB camera",
                "Live camera preview", "진단"})
            assertTrue(control, screen.contains(control));
        Screen.tap(activity, "진단");
        // Idles the main looper so that work queued by the diagnostics tap has run before the
        // screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        String shown = Screen.text(activity);
        assertTrue(shown, shown.contains("\"appVersion\":\"1.0.0\"") && shown.contains("\"versionCode\":1"));
    }
}
