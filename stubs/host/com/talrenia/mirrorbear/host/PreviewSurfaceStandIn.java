// Stand-in for the display pipeline (Robolectric draws no hardware layers): a TextureView gets its
// SurfaceTexture when attached to a window and reports it available, and a frame posted to a
// Surface made from that SurfaceTexture is reported to the view's listener as an update.
package com.talrenia.mirrorbear.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public final class PreviewSurfaceStandIn {
    private PreviewSurfaceStandIn() {}

    @Implements(value = TextureView.class, isInAndroidSdk = false)
    public static class View extends ShadowTextureView {
        @RealObject private TextureView texture;

        @Implementation protected void onAttachedToWindow() {
            reflector(TextureViewReflector.class, texture).onAttachedToWindow();
            if (texture.getSurfaceTexture() != null) return;
            // Unlike the real view, which makes its SurfaceTexture while drawing with hardware
            // acceleration and reports updates as it draws, this one makes it on attach and
            // reports each frame as it arrives.
            SurfaceTexture output = new SurfaceTexture(false);
            texture.setSurfaceTexture(output);
            Handler main = new Handler(Looper.getMainLooper());
            output.setOnFrameAvailableListener(frame -> {
                TextureView.SurfaceTextureListener listener = texture.getSurfaceTextureListener();
                if (listener != null && texture.getSurfaceTexture() == frame) listener.onSurfaceTextureUpdated(frame);
            }, main);
            main.post(() -> {
                TextureView.SurfaceTextureListener listener = texture.getSurfaceTextureListener();
                if (listener != null && texture.isAvailable())
                    listener.onSurfaceTextureAvailable(output, texture.getWidth(), texture.getHeight());
            });
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct void onAttachedToWindow();
    }

    @Implements(value = Surface.class, isInAndroidSdk = false)
    public static class Output extends ShadowSurface {
        @Override @Implementation protected void unlockCanvasAndPost(Canvas canvas) {
            super.unlockCanvasAndPost(canvas);
            SurfaceTexture texture = getSurfaceTexture();
            if (texture == null) return;
            try {
                Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
                post.setAccessible(true);
                // Raises the frame-available event that native code raises for a real Surface, so
                // the listener set on attach hears of the posted frame.
                post.invoke(null, new WeakReference<>(texture));
            } catch (ReflectiveOperationException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }
}
