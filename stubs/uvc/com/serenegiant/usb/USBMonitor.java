// Stand-in for the UVC driver library (not served by any registry): the opened-device handle.
package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class USBMonitor {
    public static class UsbControlBlock {
        final UsbManager manager;
        final UsbDevice device;

        public UsbControlBlock(UsbManager manager, UsbDevice device) {
            this.manager = manager;
            this.device = device;
        }
    }
}
