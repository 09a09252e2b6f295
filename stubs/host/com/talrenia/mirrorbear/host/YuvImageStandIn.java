// Stand-in for the device's YUV encoder (Robolectric's YuvImage.compressToJpeg fails): encodes the
// NV21 picture to JPEG with javax.imageio.
package com.talrenia.mirrorbear.host;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class YuvImageStandIn {
    @RealObject private YuvImage yuv;

    /**
     * Unlike the real encoder, this reads the data as NV21 whatever getYuvFormat reports and
     * ignores getStrides. It takes each luma row as width bytes and the chroma as interleaved V,U
     * pairs after the luma plane.
     */
    @Implementation protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        int width = yuv.getWidth(), height = yuv.getHeight();
        byte[] nv21 = yuv.getYuvData();
        BufferedImage picture = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rectangle.top; y < rectangle.bottom; y++)
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = nv21[y * width + x] & 0xff;
                int chroma = width * height + (y / 2) * width + (x / 2) * 2;
                int v = (nv21[chroma] & 0xff) - 128, u = (nv21[chroma + 1] & 0xff) - 128;
                int red = clamp(luma + 1.402 * v), green = clamp(luma - 0.344 * u - 0.714 * v), blue = clamp(luma + 1.772 * u);
                picture.setRGB(x - rectangle.left, y - rectangle.top, red << 16 | green << 8 | blue);
            }
        try {
            stream.write(jpeg(picture, quality));
            return true;
        } catch (IOException failed) {
            return false;
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    static BufferedImage solid(int width, int height, int rgb) {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D canvas = picture.createGraphics();
        canvas.setColor(new java.awt.Color(rgb));
        canvas.fillRect(0, 0, width, height);
        canvas.dispose();
        return picture;
    }

    static byte[] jpeg(BufferedImage picture, int quality) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream output = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(output);
            ImageWriteParam parameters = writer.getDefaultWriteParam();
            parameters.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            parameters.setCompressionQuality(quality / 100f);
            writer.write(null, new IIOImage(picture, null, null), parameters);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }
}
