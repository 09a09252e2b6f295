// Stand-in for the system's USB permission prompt (Robolectric does not shadow requestPermission):
// the request waits for the user's answer, which answer() gives; the answer then arrives as the
// system sends it, through the caller's PendingIntent with the device and the grant.
package com.talrenia.mirrorbear.host;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(value = UsbManager.class, isInAndroidSdk = false)
public class UsbPermissionStandIn extends ShadowUsbManager {
    private UsbDevice asked;
    private PendingIntent reply;

    @Implementation protected void requestPermission(UsbDevice device, PendingIntent intent) {
        asked = device;
        reply = intent;
    }

    /** The user answers the open prompt; returns false when none is open. */
    public boolean answer(boolean granted) throws PendingIntent.CanceledException {
        if (reply == null) return false;
        if (granted) grantPermission(asked);
        reply.send(RuntimeEnvironment.getApplication(), 0, new Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, asked).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        reply = null;
        return true;
    }
}
