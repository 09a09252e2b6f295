/*
 * Drives MainActivity's camera jobs through its screen: photos from device and USB cameras, the
 * live preview with a chosen camera, refusals without camera permission, busy, timeout and
 * background endings, camera service errors, USB permission prompts and a preview that waits for a
 * camera. Each test gets a freshly installed Host and an activity built by Robolectric, and both
 * are torn down after it. Jobs.tap and Jobs.until tap a control, then run the main looper until an
 * expected line appears in the screen text. shownPhoto reads the size of the displayed bitmap, and
 * previewPhoto chains opening the preview, picking a camera, waiting for the shutter and
 * capturing. UvcReleaseHook shadows Handler so that one test can re-enter UvcCapture.capture at
 * the moment the USB thread clears its queue.
 */
package com.talrenia.mirrorbear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;

import com.talrenia.mirrorbear.host.CameraManagerStandIn;
import com.talrenia.mirrorbear.host.Host;
import com.talrenia.mirrorbear.host.Screen;
import com.talrenia.mirrorbear.host.UsbPermissionStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
    /**
     * The preview screen shows this line once it is open; previewReady and the USB permission test
     * wait for it.
     */
    private static final String READY = "Live preview · Photos are saved without mirroring.";
    private Host host;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * The host is installed before the activity is built, and setup() then drives the activity
     * through create, start and resume.
     */
    @Before public void start() throws Exception {
        host = Host.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After public void stop() {
        // Runs the activity down through pause, stop and destroy before the host closes.
        controller.pause().stop().destroy();
        host.close();
    }

    /**
     * Returns {width, height} of the bitmap in the first view whose content description contains
     * the given text. The main looper is drained first so the last posted result is on screen. If
     * no view matches, get(0) throws, and a drawable that is not a BitmapDrawable fails the cast.
     */
    private int[] shownPhoto() {
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, "사진", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) found.get(0)).getDrawable()).getBitmap();
        return new int[]{bitmap.getWidth(), bitmap.getHeight()};
    }

    /** Waits until the preview's shutter is on. */
    private void previewReady() throws InterruptedException {
        // Polls up to 300 times with a 10 ms sleep between tries. Each Jobs.until call also
        // advances the looper clock by at least 50 ms.
        for (int step = 0; step < 300; step++) {
            String screen = Jobs.until(activity, READY, 0);
            // Only the text before the "Confirm the customer" marker is searched, so a "Take
            // photo" line further down does not count. If the marker is absent, indexOf gives -1
            // and substring throws.
            if (screen.substring(0, screen.indexOf("Confirm the customer")).contains("\nTake photo\n")) return;
            Thread.sleep(10);
        }
        // After every try has run out, fails with the whole screen text.
        throw new AssertionError(Screen.text(activity));
    }

    private UsbManager usb() {
        return activity.getSystemService(UsbManager.class);
    }

    @Test public void photoFromThePreferredDeviceCamera() throws Exception {
        // With no camera chosen, the photo comes from camera2 id 1 at 1600x1200.
        Jobs.tap(activity, "Take photo", "photo: camera2 1 1600x1200 JPEG");
        assertArrayEquals(new int[]{1600, 1200}, shownPhoto());
    }

    @Test public void photoFromTheUsbCameraAtTheLargestSizeWithin720p() throws Exception {
        // The direct USB photo is 1280x720, while a preview capture from the same camera gives
        // 1920x1080.
        Jobs.tap(activity, "USB camera", "photo: uvc usb:/dev/bus/usb/001/002 1280x720 JPEG");
        assertArrayEquals(new int[]{1280, 720}, shownPhoto());
    }

    /** Opens the live preview, picks a camera unless null, takes a photo and checks the result shown. */
    private String previewPhoto(String camera, String result, int width, int height) throws Exception {
        Screen.tap(activity, "Live camera preview");
        // A camera is picked by tapping the control labelled "Capture camera=" followed by its
        // name.
        if (camera != null) Screen.tap(activity, "Capture camera=" + camera);
        // Drains the looper so work queued by the taps runs before polling starts.
        shadowOf(Looper.getMainLooper()).idle();
        previewReady();
        // The screen is read before the capture so that callers can check which camera the preview
        // picked.
        String screen = Screen.text(activity);
        Jobs.tap(activity, "Take photo", result);
        assertArrayEquals(new int[]{width, height}, shownPhoto());
        return screen;
    }

    @Test public void previewCapturesFromDeviceAndUsbCamerasAndCancels() throws Exception {
        // By default the preview picks Front camera id 1. Choosing UVC cam afterwards captures
        // from the USB device at 1920x1080.
        assertTrue(previewPhoto(null, "preview: captured camera2 1", 1600, 1200)
                .contains("[Capture camera: Front camera · 1]"));
        previewPhoto("UVC cam", "preview: captured uvc usb:/dev/bus/usb/001/002", 1920, 1080);
        // Opening the preview again and closing it must report a cancel.
        Screen.tap(activity, "Live camera preview");
        Jobs.tap(activity, "Close", "preview: cancelled");
    }

    @Test public void previewPhotoSizeIsTheLargestWithinFullHdElseTheSmallest() throws Exception {
        // Adds external camera 2. Neither 4000x3000 nor 3840x2160 fits within 1920x1080, so the
        // smaller one, 3840x2160, is expected. The preview also picks this new camera by default.
        shadowOf(activity.getSystemService(CameraManager.class)).addCamera("2", Host.camera(
                CameraCharacteristics.LENS_FACING_EXTERNAL, 0, new Size[]{new Size(4000, 3000), new Size(3840, 2160)},
                new Size[]{new Size(1280, 720)}));
        assertTrue(previewPhoto(null, "preview: captured camera2 2", 3840, 2160)
                .contains("[Capture camera: External camera · 2]"));
        // Rear camera id 0 is expected at 1920x1080.
        previewPhoto("Rear camera", "preview: captured camera2 0", 1920, 1080);
    }

    @Test public void everyCameraJobNeedsThePermission() throws Exception {
        // With CAMERA denied, each of the three camera entry points reports the refusal. The two
        // photo jobs share one message and the preview has its own.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Jobs.tap(activity, "Take photo", "photo error: Allow camera access first.");
        Jobs.tap(activity, "USB camera", "photo error: Allow camera access first.");
        Jobs.tap(activity, "Live camera preview", "Camera access is off. Allow it in device settings.");
    }

    @Test public void busyTimeoutAndBackgroundEndACapture() throws Exception {
        // The front camera stalls, so the first capture never finishes. A second tap is refused as
        // busy and the first capture then ends by timeout. A third capture is ended when pause
        // sends the activity to the background.
        CameraManagerStandIn.stall(Host.FRONT);
        Screen.tap(activity, "Take photo");
        Jobs.tap(activity, "Take photo", "photo error: The previous capture is still in progress.");
        // before is 0, so this waits for the first timeout line. Jobs.until advances the clock 50
        // ms per step for at most 600 steps, 30 s in all.
        Jobs.until(activity, "photo error: Camera capture timed out.", 0);
        Screen.tap(activity, "Take photo");
        controller.pause();
        Jobs.until(activity, "photo error: Capture stopped because the app moved to the background.", 0);
    }

    @Test public void cameraErrorsFromTheService() throws Exception {
        // First the front camera is reported as used by another app, then a device admin disables
        // cameras; each case shows its own code in parentheses.
        CameraManagerStandIn.usedByOtherApp(Host.FRONT);
        Jobs.tap(activity, "Take photo", "(CAMERA_IN_USE)");
        DevicePolicyManager policy = activity.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(activity, MainActivity.class);
        // The admin is marked active before setCameraDisabled is called with it.
        shadowOf(policy).setActiveAdmin(admin);
        policy.setCameraDisabled(admin, true);
        Jobs.tap(activity, "Take photo", "(CAMERA_DISABLED)");
    }

    /** Runs hook, once, when the USB camera thread starts dropping its queued work. */
    @Implements(Handler.class)
    public static class UvcReleaseHook {
        /**
         * The test sets this and the shadow clears it on use, so it runs at most once. It is
         * volatile because the USB thread reads it.
         */
        static volatile Runnable hook;
        @RealObject private Handler handler;

        /**
         * Every Handler's removeCallbacksAndMessages passes through here, but the hook is taken
         * only on the thread named MirrorBear-UVC.
         */
        @Implementation protected void removeCallbacksAndMessages(Object token) {
            Runnable run = hook;
            if (run != null && Thread.currentThread().getName().equals("MirrorBear-UVC")) {
                // The field is cleared before the hook runs, so a capture started by the hook
                // cannot fire it again.
                hook = null;
                run.run();
            }
            // The real Handler method still runs after the hook, so the queued work is removed as
            // usual.
            reflector(HandlerReflector.class, handler).removeCallbacksAndMessages(token);
        }

        @ForType(Handler.class) interface HandlerReflector {
            @Direct void removeCallbacksAndMessages(Object token);
        }
    }

    /**
     * The Config annotation installs the Handler shadow for this test only.
     */
    @Test @Config(shadows = UvcReleaseHook.class)
    public void usbCaptureAskedWhileTheLastOneIsReleasedIsAnsweredAndLaterOnesRun() throws Exception {
        UvcCapture uvc = new UvcCapture(activity);
        NativeCopy copy = NativeCopy.forTag("en");
        LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
        // Collects outcomes from any thread: done adds "done", and fail adds its message.
        CameraCapture.Result result = new CameraCapture.Result() {
            @Override public void done(JSONObject capture) { results.add("done"); }
            @Override public void fail(String message) { results.add(message); }
        };
        // When the first capture's thread clears its queue, the hook starts a second capture. That
        // capture must be answered USB_BUSY before the first capture reports done.
        UvcReleaseHook.hook = () -> uvc.capture(Host.USB_CAMERA, copy, result);
        uvc.capture(Host.USB_CAMERA, copy, result);
        // Each poll waits up to 10 s. A missing result comes back as null and fails the
        // comparison.
        assertEquals(Arrays.asList(copy.text(NativeCopy.Message.USB_BUSY), "done"),
                Arrays.asList(results.poll(10, TimeUnit.SECONDS), results.poll(10, TimeUnit.SECONDS)));
        // After the release, a new capture must still run to done.
        uvc.capture(Host.USB_CAMERA, copy, result);
        assertEquals("done", results.poll(10, TimeUnit.SECONDS));
        uvc.destroy();
    }

    @Test public void usbCameraWithoutPermissionAsksFirst() throws Exception {
        // Replaces the default USB camera with one at 003 that is attached without permission
        // (false).
        shadowOf(usb()).removeUsbDevice(usb().getDeviceList().get(Host.USB_CAMERA));
        Host.attachUsbCamera(Host.usbCamera("/dev/bus/usb/001/003", "Locked cam"), false);
        // The direct USB photo is refused at once, while picking the camera in the preview raises
        // a permission prompt.
        Jobs.tap(activity, "USB camera", "photo error: Allow USB camera access first.");
        Jobs.tap(activity, "Live camera preview", READY);
        Jobs.tap(activity, "Capture camera=Locked cam", "Allow access to the USB camera.");
        UsbPermissionStandIn prompt = Shadow.extract(usb());
        // Denies the pending prompt; assertTrue requires answer to report true. Reconnect must
        // then prompt again, and granting access makes the preview ready.
        assertTrue(prompt.answer(false));
        Jobs.until(activity, "USB camera access was denied. Tap Reconnect to grant permission.", 0);
        Jobs.tap(activity, "Reconnect", "Allow access to the USB camera.");
        assertTrue(prompt.answer(true));
        previewReady();
        Jobs.tap(activity, "Take photo", "preview: captured uvc usb:/dev/bus/usb/001/003");
    }

    @Test public void previewWithNoCameraWaitsForAttachedOne() throws Exception {
        // Removes both device cameras and the USB camera, so the preview opens with nothing to
        // use. Attaching Late cam with permission (true) must make the preview ready and select
        // it.
        shadowOf(activity.getSystemService(CameraManager.class)).removeCamera(Host.FRONT);
        shadowOf(activity.getSystemService(CameraManager.class)).removeCamera(Host.REAR);
        shadowOf(usb()).removeUsbDevice(usb().getDeviceList().get(Host.USB_CAMERA));
        Jobs.tap(activity, "Live camera preview",
                "No camera connected. Check the USB connection and device camera settings.");
        Host.attachUsbCamera(Host.usbCamera("/dev/bus/usb/001/004", "Late cam"), true);
        previewReady();
        assertTrue(Screen.text(activity).contains("[Capture camera: Late cam · USB]"));
    }
}
