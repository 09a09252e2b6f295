// Stand-in for the UVC driver library (not served by any registry). It plays a USB video device:
// it opens only a device that is attached and permitted, offers a few sizes and, once the preview
// runs, delivers solid NV21 frames to the frame callback on its own thread.
package com.serenegiant.usb;

import android.graphics.Canvas;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class UVCCamera {
    private static final List<Size> SIZES =
        Arrays.asList(new Size(640, 480), new Size(1280, 720), new Size(1920, 1080));

    private Size preview = SIZES.get(0);
    private Surface display;
    private volatile IFrameCallback callback;
    private volatile Thread frames;

    public UVCCamera(UVCParam param) {}

    public static int getRecommendedPlatformQuirks() { return 0; }

    /** Returns 0 when the device is attached and permitted, else a negative error code. */
    public synchronized int open(USBMonitor.UsbControlBlock block) {
        if (!block.manager.getDeviceList().containsValue(block.device)) return -4;
        return block.manager.hasPermission(block.device) ? 0 : -3;
    }

    public List<Size> getSupportedSizeList() { return SIZES; }

    public synchronized void setPreviewSize(Size size) { preview = size; }

    public synchronized Size getPreviewSize() { return preview; }

    public synchronized void setPreviewDisplay(Surface surface) { display = surface; }

    public void setFrameCallback(IFrameCallback callback, int pixelFormat) { this.callback = callback; }

    public synchronized void startPreview() {
        if (frames != null) return;
        frames = new Thread(this::run, "UVC-stand-in-frames");
        frames.setDaemon(true);
        frames.start();
    }

    private void run() {
        Size size = getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 150);
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 90);
        while (frames == Thread.currentThread()) {
            synchronized (this) {
                if (display != null && display.isValid()) {
                    try {
                        Canvas canvas = display.lockCanvas(null);
                        canvas.drawRGB(40, 150, 220);
                        display.unlockCanvasAndPost(canvas);
                    } catch (RuntimeException ignored) {
                        // The display went away; frames still reach the callback.
                    }
                }
            }
            IFrameCallback target = callback;
            if (target != null) target.onFrame(ByteBuffer.wrap(nv21));
            try {
                Thread.sleep(33);
            } catch (InterruptedException stopped) {
                return;
            }
        }
    }

    public synchronized void destroy() {
        callback = null;
        Thread running = frames;
        frames = null;
        display = null;
        if (running != null) running.interrupt();
    }
}
