/*
 * Checks a microphone selection and audio routes as plain rules with no Android calls.
 * validateSelection throws IllegalArgumentException with a Korean message for the user on the
 * first rule broken, and the boolean helpers test route distinctness, stereo confirmation and
 * communication-route identity. A negative device id means no device is chosen.
 */
package com.talrenia.mirrorbear;

public final class AudioPolicy {
    private AudioPolicy() {}

    /** Validates single-input, stereo-split, dual-input and dual-usb selections. */
    public static void validateSelection(
        String requestedMode, String requestedPrimary,
        int aId, int bId, boolean aUsb, boolean bUsb,
        boolean aBluetooth, boolean bBluetooth, int[] aChannels) {
        // requestedPrimary and requestedMode must not be null, since equals is called on them
        // directly.
        if (!requestedPrimary.equals("A") && !requestedPrimary.equals("B")
                && !requestedPrimary.equals("BOTH")) {
            throw new IllegalArgumentException("A 또는 B 입력을 선택해 주세요.");
        }
        if (requestedMode.equals("single-input")) {
            if (requestedPrimary.equals("BOTH")) {
                throw new IllegalArgumentException("단일 마이크는 A 또는 B 한쪽만 시작할 수 있습니다.");
            }
            // Only the id for the chosen side is checked, so the other side may be unset.
            int selected = requestedPrimary.equals("A") ? aId : bId;
            if (selected < 0) throw new IllegalArgumentException("사용할 마이크를 선택해 주세요.");
        } else if (requestedMode.equals("stereo-split")) {
            if (aId < 0 || !aUsb)
                throw new IllegalArgumentException("좌우 분리는 USB 오디오 수신기를 선택해 주세요.");
            // Same rule as AudioDevices.describe: an empty channel list passes, otherwise one
            // listed count must be 2.
            boolean stereo = aChannels.length == 0;
            for (int channels : aChannels) if (channels == 2) stereo = true;
            if (!stereo) throw new IllegalArgumentException("이 USB 입력은 2채널을 제공하지 않습니다. 모노 수신기로 두 사람을 분리할 수 없습니다.");
        } else if (requestedMode.equals("dual-input") || requestedMode.equals("dual-usb")) {
            // Both sides must hold real, different ids; one stereo receiver used for both sides
            // belongs to stereo-split.
            if (aId < 0 || bId < 0 || aId == bId) {
                throw new IllegalArgumentException("서로 다른 입력을 A와 B에 지정해 주세요. 수신기 하나의 좌우 분리는 2채널 모드를 사용하세요.");
            }
            // At most one side may be Bluetooth, while one Bluetooth plus one wired or USB input
            // is allowed.
            if (aBluetooth && bBluetooth)
                throw new IllegalArgumentException("Android 통신 경로는 Bluetooth 장치 하나를 선택합니다. 독립 Bluetooth 마이크 2개 대신 2채널 USB 수신기를 사용해 주세요.");
            if (requestedMode.equals("dual-usb") && (!aUsb || !bUsb))
                throw new IllegalArgumentException("USB 두 입력 모드에는 서로 다른 USB 장치가 필요합니다.");
        } else throw new IllegalArgumentException("지원하지 않는 마이크 모드입니다.");
    }

    public static boolean distinctRoutes(int a, int b) { return a >= 0 && b >= 0 && a != b; }
    public static boolean stereoHardwareVerified(int verifiedChannelCount) { return verifiedChannelCount == 2; }

    /**
     * Matches the route by id and type; addresses are compared only when both are known.
     */
    public static boolean communicationRouteMatches(
        int requestedId, int deviceId,
        int requestedType, int deviceType,
        String requestedAddress, String deviceAddress) {
        // Id and type must both match and the requested id must be set. The addresses must not be
        // null, and an empty address on either side skips the address check, so "" against any
        // address passes.
        if (requestedId < 0 || requestedId != deviceId || requestedType != deviceType) return false;
        return requestedAddress.isEmpty() || deviceAddress.isEmpty()
            || requestedAddress.equals(deviceAddress);
    }

}
