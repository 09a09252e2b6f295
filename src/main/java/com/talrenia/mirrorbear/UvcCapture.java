/*
 * Takes one JPEG still from a USB video-class camera and hands it to a caller's result as a JSON
 * payload. `capture` checks permissions and the device on the caller's thread, then claims `busy`
 * and does all camera work on a private handler thread. There it opens the camera, chooses a
 * preview size and keeps the first full frame from the frame callback. The frame is compressed and
 * delivered. Every outcome, whether success, error, a 12-second timeout or `close`, passes through
 * `release`, which clears `pending`, `busy`, the camera and the preview reader.
 */
package com.talrenia.mirrorbear;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usb.UVCParam;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class UvcCapture {
  private final HandlerThread thread = new HandlerThread("MirrorBear-UVC");
  private final Handler handler;
  /**
   * Allows one capture at a time. `capture` claims it with compareAndSet and `release` clears it;
   * queued work checks it to tell whether its capture is still live.
   */
  private final AtomicBoolean busy = new AtomicBoolean();
  private final Context context;
  private UVCCamera camera;
  private ImageReader previewSink;
  private CameraCapture.Result pending;
  /**
   * The message set used by `close`, replaced by each call to `capture`.
   */
  private NativeCopy activeCopy = NativeCopy.forTag("ko");
  UvcCapture(Context context) {
    this.context = context;
    thread.start();
    handler = new Handler(thread.getLooper());
  }
  void capture(String device, NativeCopy copy, CameraCapture.Result result) {
    // These checks fail on the caller's thread before `busy` is claimed, so there is nothing to
    // release.
    if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      result.fail(copy.text(NativeCopy.Message.CAMERA_ACCESS));
      return;
    }
    UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    UsbDevice target = usb.getDeviceList().get(device);
    if (target == null) {
      result.fail(copy.text(NativeCopy.Message.USB_DISCONNECTED));
      return;
    }
    if (!usb.hasPermission(target)) {
      result.fail(copy.text(NativeCopy.Message.USB_ACCESS_FIRST));
      return;
    }
    // A second call made while a capture is in flight fails at once with USB_BUSY rather than
    // waiting.
    if (!busy.compareAndSet(false, true)) {
      result.fail(copy.text(NativeCopy.Message.USB_BUSY));
      return;
    }
    activeCopy = copy;
    pending = result;
    handler.post(() -> {
      try {
        UVCParam param = new UVCParam();
        param.setQuirks(UVCCamera.getRecommendedPlatformQuirks());
        camera = new UVCCamera(param);
        // A non-zero open code becomes an exception, which the outer catch turns into `fail` with
        // that code inside the message.
        int openError = camera.open(new USBMonitor.UsbControlBlock(usb, target));
        if (openError != 0) {
          throw new IllegalStateException(copy.text(NativeCopy.Message.UVC_OPEN) + openError + copy.text(NativeCopy.Message.UVC_CHECK));
        }
        // Pick the largest supported size that fits within 1280x720.
        Size size = null;
        for (Size candidate : camera.getSupportedSizeList()) {
          // Given 640x480, 1280x720 and 1920x1080, the last is too large, and 1280x720 wins with
          // 921600 pixels against 307200. If no size fits, `size` stays null and the camera keeps
          // its own preview size.
          if (candidate.width <= 1280 && candidate.height <= 720 && (size == null || candidate.width * candidate.height > size.width * size.height)) {
            size = candidate;
          }
        }
        if (size != null) camera.setPreviewSize(size);
        Size actual = camera.getPreviewSize();
        int width = actual.width, height = actual.height;
        previewSink = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3);
        // The reader only gives the preview a surface to draw into. Each image is closed at once,
        // so the reader's three slots never fill.
        previewSink.setOnImageAvailableListener(reader -> {
          Image image = reader.acquireLatestImage();
          if (image != null) image.close();
        }, handler);
        camera.setPreviewDisplay(previewSink.getSurface());
        AtomicBoolean captured = new AtomicBoolean();
        camera.setFrameCallback(buffer -> {
          // An NV21 frame needs width*height*3/2 bytes, so 1280x720 needs 1382400; shorter buffers
          // are skipped. `captured` lets only the first full frame through.
          if (!busy.get() || buffer.remaining() < width * height * 3 / 2 || !captured.compareAndSet(false, true)) {
            return;
          }
          byte[] frame = new byte[width * height * 3 / 2];
          // The frame is copied into its own array so that compression can run later on the
          // handler thread.
          buffer.get(frame);
          handler.post(() -> {
            try {
              // A timeout or `close` that ran first has already released this capture, so the
              // frame is dropped.
              if (!busy.get()) return;
              ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
              if (!new YuvImage(frame, ImageFormat.NV21, width, height, null)
                  .compressToJpeg(new Rect(0, 0, width, height), 90, jpeg)) {
                throw new IllegalStateException(copy.text(NativeCopy.Message.UVC_JPEG));
              }
              JSONObject payload = new JSONObject()
                  .put("cameraId", "usb:" + device)
                  .put("source", "uvc")
                  .put("mime", "image/jpeg")
                  .put("jpegBase64", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP))
                  .put("width", width)
                  .put("height", height)
                  .put("capturedAt", System.currentTimeMillis());
              // `pending` is read before `release` nulls it. The callback runs after `busy` is
              // cleared, so it may start another capture.
              CameraCapture.Result complete = pending;
              release();
              if (complete != null) complete.done(payload);
            } catch (Exception error) {
              fail(error.getMessage());
            }
          });
        }, 3);
        camera.startPreview();
        // A capture that gets no frame fails after 12 seconds. A finished capture drops this check
        // through `release`.
        handler.postDelayed(() -> {
          if (busy.get()) fail(copy.text(NativeCopy.Message.USB_TIMEOUT));
        }, 12000);
      } catch (Exception | LinkageError error) {
        fail(error.getMessage());
      }
    });
  }
  private void fail(String message) {
    // Read before `release` clears it. A later `fail` for the same capture finds null and reports
    // nothing, so each result is settled at most once.
    CameraCapture.Result failed = pending;
    release();
    if (failed != null) failed.fail(message);
  }
  private void release() {
    // Drops the timeout and any queued JPEG work from this capture, before `busy` is cleared, so
    // that a capture claimed right after keeps its posted work.
    handler.removeCallbacksAndMessages(null);
    pending = null;
    busy.set(false);
    if (camera != null) {
      // Errors during teardown are ignored so that the reader is still closed and the fields are
      // still reset.
      try { camera.setFrameCallback(null, 0); camera.destroy(); } catch (Exception ignored) {}
      camera = null;
    }
    if (previewSink != null) { previewSink.close(); previewSink = null; }
  }
  void close() {
    // Posted so that it runs in order with the capture work on the handler thread. It does nothing
    // when no capture is in flight.
    handler.post(() -> { if (busy.get()) fail(activeCopy.text(NativeCopy.Message.USB_STOP)); });
  }
  void destroy() {
    close();
    // `quitSafely` lets the close posted just before it run before the looper stops.
    thread.quitSafely();
  }
}
