/*
 * Lists the device's audio inputs as JSON for selection and finds the device behind a chosen id.
 * On Android 12 and later, with the Bluetooth connect permission, Bluetooth inputs come from the
 * AudioManager communication-device list instead of the plain input list, so the two sources are
 * merged without listing a Bluetooth device twice. describe turns each device into one JSON entry
 * that records its transport, whether it can be selected and why not, its channel counts and
 * sample rates, and whether it may carry stereo. Missing permission or an older SDK quietly
 * narrows the list rather than failing.
 */
package com.talrenia.mirrorbear;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Enumerates, selects and describes USB, Bluetooth and other audio inputs. */
final class AudioDevices {
    static boolean usb(AudioDeviceInfo device) {
        return device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE
            || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET
            || device.getType() == AudioDeviceInfo.TYPE_USB_ACCESSORY;
    }

    /**
     * Only SCO and BLE headset types count as Bluetooth here; every other type goes down the
     * non-Bluetooth paths in describe and selected.
     */
    static boolean bluetooth(AudioDeviceInfo device) {
        return device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
            || device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET;
    }

    /**
     * Below Android 12 no runtime permission is needed, so this returns true there.
     */
    static boolean permission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns an empty list when the SDK is below Android 12, when permission is missing, or when
     * the call throws SecurityException, so callers can iterate without checks.
     */
    static List<AudioDeviceInfo> communication(Context context, AudioManager audio) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !permission(context)) {
            return Collections.emptyList();
        }
        try { return audio.getAvailableCommunicationDevices(); }
        catch (SecurityException denied) { return Collections.emptyList(); }
    }

    static String address(AudioDeviceInfo device) {
        // Below Android 9 this returns an empty address, which
        // AudioPolicy.communicationRouteMatches treats as unknown and skips in its comparison.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? device.getAddress() : "";
    }

    /**
     * Searches the Bluetooth communication devices first, then every input, so an id found in both
     * resolves to the communication entry; an id found in neither throws.
     */
    static AudioDeviceInfo selected(Context context, AudioManager audio, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            for (AudioDeviceInfo device : communication(context, audio)) {
                if (device.getId() == id && bluetooth(device)) return device;
            }
        }
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            if (device.getId() == id) return device;
        }
        throw new IllegalArgumentException("선택한 마이크가 없거나 권한이 필요합니다. 장치 목록을 다시 확인해 주세요: " + id);
    }

    static JSONArray inputs(Context context, AudioManager audio) throws Exception {
        JSONArray result = new JSONArray();
        List<AudioDeviceInfo> communicationDevices = communication(context, audio);
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            boolean bluetooth = bluetooth(device);
            // Bluetooth inputs are listed from the communication devices when those are available.
            if (bluetooth && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && permission(context) && !communicationDevices.isEmpty()) {
                continue;
            }
            result.put(describe(device, false));
        }
        // Communication entries are appended after the plain inputs and marked with
        // communication=true, so each one is selectable and reports mono.
        for (AudioDeviceInfo device : communicationDevices) {
            if (bluetooth(device)) result.put(describe(device, true));
        }
        return result;
    }

    /**
     * selectable starts true for non-Bluetooth devices and for communication entries, then drops
     * to false for submix, telephony and tuner inputs whatever their transport.
     */
    private static JSONObject describe(AudioDeviceInfo device, boolean communication)
        throws Exception {
        boolean bluetooth = bluetooth(device);
        boolean selectable = !bluetooth || communication;
        int type = device.getType();
        String transport = usb(device) ? "usb" : bluetooth ? "bluetooth"
            : type == AudioDeviceInfo.TYPE_BUILTIN_MIC ? "built-in"
            : type == AudioDeviceInfo.TYPE_WIRED_HEADSET ? "wired" : "other";
        if (type == AudioDeviceInfo.TYPE_REMOTE_SUBMIX || type == AudioDeviceInfo.TYPE_TELEPHONY
            || type == AudioDeviceInfo.TYPE_FM_TUNER || type == AudioDeviceInfo.TYPE_TV_TUNER) {
            selectable = false;
        }
        // Communication routes are reported as one channel, so they never count as stereo.
        int[] channels = communication ? new int[]{1} : device.getChannelCounts();
        // An empty channel list counts as a possible stereo device; otherwise a listed count of 2
        // is needed, as in AudioPolicy.validateSelection. Only USB devices can be flagged
        // stereoCandidate.
        boolean stereo = channels.length == 0;
        for (int channel : channels) {
            if (channel == 2) stereo = true;
        }
        return new JSONObject()
            .put("id", device.getId()).put("name", device.getProductName().toString())
            .put("type", type).put("usb", usb(device))
            .put("bluetooth", bluetooth).put("transport", transport)
            .put("selectable", selectable)
            .put("selectionKind", communication ? "communication" : "input")
            .put("communicationDeviceId", communication ? device.getId() : JSONObject.NULL)
            .put("channelCounts", new JSONArray(channels))
            .put("sampleRates", new JSONArray(device.getSampleRates()))
            .put("stereoCandidate", usb(device) && stereo)
            .put("routeVerified", false)
            .put("disabledReason", selectable ? ""
                : bluetooth
                    ? "Bluetooth 입력은 Android 12 이상과 근처 기기 권한, 사용 가능한 통신 장치가 필요합니다."
                    : "일반 마이크 입력으로 사용할 수 없는 시스템 장치입니다.");
    }
}
