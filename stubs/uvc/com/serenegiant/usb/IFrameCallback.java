// Stand-in for the UVC driver library (not served by any registry): receives preview frames.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
