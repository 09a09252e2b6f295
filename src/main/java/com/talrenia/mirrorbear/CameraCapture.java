/*
 * Takes one JPEG still through Camera2 and hands it to a Result as base64 inside a JSON object.
 * capture claims the busy flag, then posts all camera work to its own handler thread: choose a
 * camera, choose a size, build an ImageReader, open the device, configure a session and issue one
 * still request whose image the reader listener encodes. Success, each failure callback and a
 * 12-second timeout all go through closeCapture, which clears pending and busy and releases the
 * session, camera and reader. Only one capture runs at a time, and calls made while busy fail at
 * once.
 */
package com.talrenia.mirrorbear;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Captures a single JPEG frame through Camera2. */
final class CameraCapture {
    /**
     * For an accepted capture at most one method is called, because pending is cleared before
     * either is called.
     */
    interface Result {
        void done(JSONObject capture);
        void fail(String message);
    }

    private final Context context;
    /**
     * Holds the text set of the latest accepted capture so close can word its background message;
     * before any capture it uses the "ko" set.
     */
    private NativeCopy activeCopy = NativeCopy.forTag("ko");
    /**
     * Camera callbacks, the image listener and the timeout all run on this thread's looper, as
     * does every call to fail and closeCapture except the direct rejections in capture.
     */
    private final HandlerThread thread = new HandlerThread("MirrorBear-camera");
    private final Handler handler;
    /**
     * True from an accepted capture until closeCapture; late camera callbacks check it to tell
     * whether their capture is still live.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private CameraDevice camera;
    private CameraCaptureSession session;
    private ImageReader reader;
    private Result pending;

    CameraCapture(Context context) {
        this.context = context;
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    void capture(JSONObject options, NativeCopy copy, Result result) {
        // A missing permission or a capture already running is rejected without touching busy,
        // pending or any camera state.
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            result.fail(copy.text(NativeCopy.Message.CAMERA_ACCESS));
            return;
        }
        if (!busy.compareAndSet(false, true)) {
            result.fail(copy.text(NativeCopy.Message.SHOT_BUSY));
            return;
        }
        activeCopy = copy;
        pending = result;
        handler.post(() -> {
            try {
                CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                if (manager == null) throw new IllegalStateException(copy.text(NativeCopy.Message.NO_CAMERA_SERVICE));
                // An empty or absent cameraId asks for automatic selection.
                String id = options.optString("cameraId", "");
                String selected = "";
                if (id.isEmpty()) {
                    // Prefer an external camera, then a front camera, then the first listed one.
                    String external = "";
                    String front = "";
                    for (String candidate : manager.getCameraIdList()) {
                        if (selected.isEmpty()) selected = candidate;
                        CameraCharacteristics info =
                            manager.getCameraCharacteristics(candidate);
                        Integer lens = info.get(CameraCharacteristics.LENS_FACING);
                        // front keeps the last front-facing id seen, while the first external id
                        // stops the loop. Example: ids "0" back and "1" front give "1", and adding
                        // "2" external gives "2".
                        if (lens != null && lens == CameraCharacteristics.LENS_FACING_FRONT) front = candidate;
                        if (lens != null && lens == CameraCharacteristics.LENS_FACING_EXTERNAL) {
                            external = candidate;
                            break;
                        }
                    }
                    id = !external.isEmpty() ? external : !front.isEmpty() ? front : selected;
                    // Empty only when the camera list itself is empty.
                    if (id.isEmpty()) throw new IllegalStateException(copy.text(NativeCopy.Message.NO_DEVICE_CAMERA));
                }
                CameraCharacteristics characteristics =
                    manager.getCameraCharacteristics(id);
                StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.JPEG);
                if (sizes == null || sizes.length == 0) {
                    throw new IllegalStateException(copy.text(NativeCopy.Message.NO_JPEG));
                }
                // Largest JPEG size not exceeding 1920x1080 pixels.
                Size size = sizes[0];
                // Starts from sizes[0] even when it is too large, and any size within the budget
                // replaces a too-large one. Example: 4000x3000, 1280x720, 1920x1080 ends at
                // 1920x1080, since 2,073,600 equals the budget. If none fits, sizes[0] is kept.
                for (Size candidate : sizes) {
                    if (candidate.getWidth() * candidate.getHeight() <= 1920 * 1080
                        && (size.getWidth() * size.getHeight() > 1920 * 1080
                            || candidate.getWidth() * candidate.getHeight()
                            > size.getWidth() * size.getHeight())) size = candidate;
                }
                reader = ImageReader.newInstance(
                    size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
                // Final copies so the listener lambda can capture them.
                String capturedId = id;
                Size capturedSize = size;
                reader.setOnImageAvailableListener(imageReader -> {
                    // The image is closed by try-with-resources; a null image means nothing is
                    // ready and the capture keeps waiting.
                    try (Image image = imageReader.acquireLatestImage()) {
                        if (image == null) return;
                        // A JPEG image has one plane that holds the whole compressed file.
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        byte[] bytes = new byte[buffer.remaining()];
                        buffer.get(bytes);
                        JSONObject frame = new JSONObject()
                            .put("cameraId", capturedId).put("mime", "image/jpeg")
                            .put("jpegBase64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                            .put("width", capturedSize.getWidth())
                            .put("height", capturedSize.getHeight())
                            .put("source", "camera2").put("capturedAt", System.currentTimeMillis());
                        // pending is read before closeCapture clears it, and the result is
                        // delivered only after the camera is released.
                        Result done = pending;
                        closeCapture();
                        if (done != null) done.done(frame);
                    } catch (Exception error) {
                        fail(error.getMessage());
                    }
                }, handler);
                manager.openCamera(id, new CameraDevice.StateCallback() {
                    @Override public void onOpened(CameraDevice opened) {
                        // If the capture already ended through a timeout or failure, a device that
                        // opens late is closed at once and not stored.
                        if (!busy.get()) { opened.close(); return; }
                        camera = opened;
                        try {
                            // The session has the reader's surface as its only output, so the
                            // still request below targets that one surface.
                            camera.createCaptureSession(Collections.singletonList(reader.getSurface()),
                                new CameraCaptureSession.StateCallback() {
                                    @Override public void onConfigured(CameraCaptureSession configured) {
                                        if (!busy.get()) { configured.close(); return; }
                                        session = configured;
                                        try {
                                            CaptureRequest.Builder request =
                                                camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                                            request.addTarget(reader.getSurface());
                                            request.set(CaptureRequest.JPEG_QUALITY, (byte) 90);
                                            Integer sensor = characteristics.get(
                                                CameraCharacteristics.SENSOR_ORIENTATION);
                                            // The sensor orientation is used as the JPEG rotation,
                                            // with 0 when it is not reported.
                                            request.set(CaptureRequest.JPEG_ORIENTATION,
                                                sensor == null ? 0 : sensor);
                                            configured.capture(request.build(),
                                                new CameraCaptureSession.CaptureCallback() {
                                                    @Override public void onCaptureFailed(
                                                        CameraCaptureSession ignored, CaptureRequest request,
                                                        CaptureFailure failure) {
                                                        // The numeric failure reason is appended to the
                                                        // localized text.
                                                        fail(copy.text(NativeCopy.Message.FRAME_FAILED) + failure.getReason());
                                                    }
                                                }, handler);
                                        } catch (Exception error) { fail(error.getMessage()); }
                                    }
                                    @Override public void onConfigureFailed(CameraCaptureSession failed) {
                                        fail(copy.text(NativeCopy.Message.OUTPUT_FAILED));
                                    }
                                }, handler);
                        } catch (Exception error) { fail(error.getMessage()); }
                    }
                    @Override public void onDisconnected(CameraDevice disconnected) {
                        disconnected.close();
                        fail(copy.text(NativeCopy.Message.DISCONNECTED));
                    }
                    @Override public void onError(CameraDevice errored, int error) {
                        errored.close();
                        fail(cameraError(error, copy));
                    }
                }, handler);
                // The 12-second timeout counts from the open request. closeCapture removes it, and
                // the busy check drops it if it still runs after the capture ended.
                handler.postDelayed(() -> {
                    if (busy.get()) fail(copy.text(NativeCopy.Message.FRAME_TIMEOUT));
                }, 12_000);
            } catch (Exception error) { fail(error.getMessage()); }
        });
    }

    /**
     * Both in-use codes share one message; any other code is appended to the generic text and
     * followed by ")".
     */
    private static String cameraError(int code, NativeCopy copy) {
        switch (code) {
            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                return copy.text(NativeCopy.Message.CAMERA_IN_USE);
            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                return copy.text(NativeCopy.Message.CAMERA_DISABLED);
            default: return copy.text(NativeCopy.Message.DIRECT_START_ERROR) + code + ")";
        }
    }

    /**
     * Same order as the success path: take pending, release everything, then report.
     */
    private void fail(String message) {
        Result result = pending;
        closeCapture();
        if (result != null) result.fail(message);
    }

    private void closeCapture() {
        // Drops the pending timeout and every other queued post on this handler, before busy is
        // cleared, so that a capture accepted right after keeps its posted work.
        handler.removeCallbacksAndMessages(null);
        pending = null;
        busy.set(false);
        // Each resource is nulled after closing, so a second closeCapture from a late callback
        // does nothing.
        if (session != null) { session.close(); session = null; }
        if (camera != null) { camera.close(); camera = null; }
        if (reader != null) { reader.close(); reader = null; }
    }

    /**
     * Posted so it runs after camera work already queued; it fails the capture only if one is
     * still running, using the latest copy.
     */
    void close() { handler.post(() -> { if (busy.get()) fail(activeCopy.text(NativeCopy.Message.BACKGROUND)); }); }
    /**
     * quitSafely still runs the close post queued just before it, because that post is already due
     * when the looper stops.
     */
    void destroy() { close(); thread.quitSafely(); }
}
