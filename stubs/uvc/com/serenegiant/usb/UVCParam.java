// Stand-in for the UVC driver library (not served by any registry): open parameters.
package com.serenegiant.usb;

public class UVCParam {
    private int quirks;

    public void setQuirks(int quirks) { this.quirks = quirks; }
}
