// Stand-in for a device camera's capture session (Robolectric's delivers nothing): a still capture
// draws one frame into each target surface, and a repeating request keeps drawing frames into its
// targets, about 30 a second of the clock, until the session closes; a stalled camera draws none.
package com.talrenia.mirrorbear.host;

import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class CameraSessionStandIn extends ShadowCameraCaptureSessionImpl {
    @RealObject private CameraCaptureSessionImpl session;
    private volatile boolean closed;
    private int sequence;

    @Override @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        handler.post(() -> frame(request));
        return ++sequence;
    }

    @Override @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) {
        Runnable[] next = new Runnable[1];
        next[0] = () -> {
            if (closed) return;
            frame(request);
            handler.postDelayed(next[0], 33);
        };
        handler.post(next[0]);
        return ++sequence;
    }

    @Override @Implementation
    protected void close() {
        closed = true;
        super.close();
    }

    private void frame(CaptureRequest request) {
        if (closed || CameraManagerStandIn.stalled(session.getDevice().getId())) return;
        for (Surface target : request.getTargets()) {
            try {
                Canvas canvas = target.lockCanvas(null);
                canvas.drawRGB(230, 120, 40);
                target.unlockCanvasAndPost(canvas);
            } catch (RuntimeException released) {
                // The target went away with its pipeline.
            }
        }
    }
}
