// Stand-in for the camera's JPEG output (Robolectric's images have no planes): an image that a
// camera drew into an ImageReader holds one plane, a JPEG of the image's size in one solid colour.
// As on a device, a reader that is closed hands out no more images (Robolectric's throws from the
// image listener that a frame queued before the close).
package com.talrenia.mirrorbear.host;

import android.media.Image;
import android.media.ImageReader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class JpegImageStandIn extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject private Object image;

    @Implements(value = ImageReader.class, isInAndroidSdk = false)
    public static class Reader extends ShadowImageReader {
        private volatile boolean closed;

        @Override @Implementation protected void close() {
            closed = true;
            super.close();
        }

        @Override @Implementation protected int nativeImageSetupFromU(Image image) {
            return closed ? 1 /* no buffer */ : super.nativeImageSetupFromU(image);
        }
    }

    @Implementation protected Object nativeCreatePlanes(int count, int readerFormat, long usage) throws Exception {
        Image real = (Image) image;
        byte[] jpeg = YuvImageStandIn.jpeg(YuvImageStandIn.solid(real.getWidth(), real.getHeight(), 0xe67828), 90);
        Class<?> planeType = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Constructor<?> plane = planeType.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
        plane.setAccessible(true);
        Object planes = Array.newInstance(planeType, 1);
        Array.set(planes, 0, plane.newInstance(image, 0, 0, ByteBuffer.wrap(jpeg)));
        return planes;
    }
}
