// Stand-in for the camera service's open rules: a camera that device policy disables, or that
// another app holds (usedByOtherApp), is refused with the error the service gives
// (CAMERA_DISABLED, CAMERA_IN_USE) instead of being opened. A stalled camera opens but its
// sessions deliver no frames, as a hung camera does.
package com.talrenia.mirrorbear.host;

import android.app.admin.DevicePolicyManager;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCameraManager;

@Implements(value = CameraManager.class, isInAndroidSdk = false)
public class CameraManagerStandIn extends ShadowCameraManager {
    private static final Set<String> HELD_ELSEWHERE = ConcurrentHashMap.newKeySet();
    private static final Set<String> STALLED = ConcurrentHashMap.newKeySet();

    @Resetter public static void reset() {
        HELD_ELSEWHERE.clear();
        STALLED.clear();
    }

    /** Another app on the device opens this camera and keeps it. */
    public static void usedByOtherApp(String id) {
        HELD_ELSEWHERE.add(id);
    }

    /** This camera stops delivering frames. */
    public static void stall(String id) {
        STALLED.add(id);
    }

    static boolean stalled(String id) {
        return STALLED.contains(id);
    }

    @Override @Implementation
    protected CameraDevice openCameraDeviceUserAsync(String id, CameraDevice.StateCallback callback, Executor executor,
            int uid, int oomScoreOffset, int rotationOverride) {
        boolean disabled = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class)
            .getCameraDisabled(null);
        int refusal = disabled ? CameraDevice.StateCallback.ERROR_CAMERA_DISABLED
            : HELD_ELSEWHERE.contains(id) ? CameraDevice.StateCallback.ERROR_CAMERA_IN_USE : 0;
        CameraDevice.StateCallback answer = refusal == 0 ? callback : new CameraDevice.StateCallback() {
            @Override public void onOpened(CameraDevice device) {
                device.close();
                callback.onError(device, refusal);
            }

            @Override public void onDisconnected(CameraDevice device) { callback.onDisconnected(device); }

            @Override public void onError(CameraDevice device, int error) { callback.onError(device, error); }
        };
        return super.openCameraDeviceUserAsync(id, answer, executor, uid, oomScoreOffset, rotationOverride);
    }
}
