/*
 * Plain JUnit tests for the rules behind capture: AudioPolicy's per-mode selection checks and
 * route comparisons, AudioInputMonitor's timing thresholds, and Pcm's channel extraction and
 * level. refusal() calls validateSelection and returns the message of the IllegalArgumentException
 * it must throw.
 */
package com.talrenia.mirrorbear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioRulesTest {
    private static String refusal(String mode, String primary, int a, int b, boolean aUsb, boolean bUsb,
                                  boolean aBluetooth, boolean bBluetooth, int... channels) {
        return assertThrows(IllegalArgumentException.class, () -> AudioPolicy.validateSelection(mode, primary, a, b,
                aUsb, bUsb, aBluetooth, bBluetooth, channels)).getMessage();
    }

    @Test public void selectionsPerMode() {
        // Arguments are mode, session, ids A and B (-1 for none), USB flags, Bluetooth flags, then
        // channel counts. stereo-split may use one USB device for both A and B when it reports 2
        // channels; an empty channel list is not refused, but a lone 1 is.
        AudioPolicy.validateSelection("single-input", "B", -1, 4, false, false, false, false, new int[0]);
        AudioPolicy.validateSelection("stereo-split", "BOTH", 3, 3, true, false, false, false, new int[]{1, 2});
        AudioPolicy.validateSelection("stereo-split", "A", 3, -1, true, false, false, false, new int[0]);
        AudioPolicy.validateSelection("dual-input", "BOTH", 1, 2, false, false, true, false, new int[]{1});
        AudioPolicy.validateSelection("dual-usb", "A", 1, 2, true, true, false, false, new int[]{1});
        assertEquals("A 또는 B 입력을 선택해 주세요.", refusal("single-input", "C", 1, 2, false, false, false, false));
        assertEquals("단일 마이크는 A 또는 B 한쪽만 시작할 수 있습니다.", refusal("single-input", "BOTH", 1, 2, false, false, false, false));
        assertEquals("사용할 마이크를 선택해 주세요.", refusal("single-input", "A", -1, 2, false, false, false, false));
        assertEquals("좌우 분리는 USB 오디오 수신기를 선택해 주세요.", refusal("stereo-split", "A", 3, -1, false, false, false, false, 2));
        assertTrue(refusal("stereo-split", "A", 3, -1, true, false, false, false, 1).startsWith("이 USB 입력은 2채널을"));
        assertTrue(refusal("dual-input", "BOTH", 2, 2, false, false, false, false).startsWith("서로 다른 입력을"));
        assertTrue(refusal("dual-input", "BOTH", 1, -1, false, false, false, false).startsWith("서로 다른 입력을"));
        assertTrue(refusal("dual-input", "BOTH", 1, 2, false, false, true, true).startsWith("Android 통신 경로는"));
        assertEquals("USB 두 입력 모드에는 서로 다른 USB 장치가 필요합니다.", refusal("dual-usb", "A", 1, 2, true, false, false, false));
        assertEquals("지원하지 않는 마이크 모드입니다.", refusal("mono", "A", 1, 2, false, false, false, false));
    }

    @Test public void routeRules() {
        // distinctRoutes needs two different ids, neither of them -1; id 0 counts as valid.
        assertTrue(AudioPolicy.distinctRoutes(0, 1));
        assertFalse(AudioPolicy.distinctRoutes(1, 1));
        assertFalse(AudioPolicy.distinctRoutes(-1, 1));
        assertTrue(AudioPolicy.stereoHardwareVerified(2));
        assertFalse(AudioPolicy.stereoHardwareVerified(1));
        // Both id pairs must match and not be -1; an empty first address is not compared, but two
        // non-empty addresses must be equal.
        assertTrue(AudioPolicy.communicationRouteMatches(5, 5, 7, 7, "", "aa"));
        assertTrue(AudioPolicy.communicationRouteMatches(5, 5, 7, 7, "aa", "aa"));
        assertFalse(AudioPolicy.communicationRouteMatches(5, 5, 7, 7, "aa", "bb"));
        assertFalse(AudioPolicy.communicationRouteMatches(5, 6, 7, 7, "", ""));
        assertFalse(AudioPolicy.communicationRouteMatches(5, 5, 7, 8, "", ""));
        assertFalse(AudioPolicy.communicationRouteMatches(-1, -1, 7, 7, "", ""));
    }

    @Test public void inputTimesOutEightSecondsAfterTheLastRead() {
        // Created at 1,000 ms. At 8,999 only 7,999 ms have passed, so there is no timeout; 9,000
        // is exactly 8,000 ms and times out. A read at 5,000 moves the limit to 13,000, so 12,999
        // passes.
        AudioInputMonitor monitor = new AudioInputMonitor(1_000);
        assertFalse(monitor.inputTimedOut(8_999));
        assertTrue(monitor.inputTimedOut(9_000));
        monitor.read(5_000);
        assertFalse(monitor.inputTimedOut(12_999));
    }

    @Test public void routeMustStaySettledAndAFlappingRouteStillTimesOut() {
        // The route must match for 120 ms without a break, so the first true at 1,000 is allowed
        // only at 1,120. Losing it at 2,000 restarts the wait, yet routeTimedOut(5,000) is true,
        // 5,000 ms after creation at 0, so flapping cannot extend the deadline. Being allowed at
        // 5,200, 1,200 ms after the restart at 4,000, clears the timeout.
        AudioInputMonitor monitor = new AudioInputMonitor(0);
        assertFalse(monitor.routeAllowed(true, 1_000));
        assertFalse(monitor.routeAllowed(true, 1_119));
        assertTrue(monitor.routeAllowed(true, 1_120));
        assertFalse(monitor.routeAllowed(false, 2_000));
        assertFalse(monitor.routeTimedOut(4_999));
        assertFalse(monitor.routeAllowed(true, 4_000));
        assertTrue(monitor.routeTimedOut(5_000));
        assertTrue(monitor.routeAllowed(true, 5_200));
        assertFalse(monitor.routeTimedOut(9_000));
    }

    @Test public void quietIsMeasuredFromVerificationAndAudiblePeaks() {
        // The state stays starting until verified PCM arrives. It turns quiet 6,000 ms after
        // verification at 1,000, because a peak of 0.0029 does not reset the clock. A peak of
        // 0.003 at 7,500 does reset it, and a route loss returns the state to starting.
        AudioInputMonitor monitor = new AudioInputMonitor(0);
        assertEquals("starting", monitor.state(0));
        monitor.verifiedPcm(1_000, 0.0);
        assertEquals("recording", monitor.state(6_999));
        monitor.verifiedPcm(2_000, 0.0029);
        assertEquals("quiet", monitor.state(7_000));
        monitor.verifiedPcm(7_500, 0.003);
        assertEquals("recording", monitor.state(8_000));
        monitor.routeAllowed(false, 8_000);
        assertEquals("starting", monitor.state(8_000));
    }

    @Test public void pcmChannelAndLevel() {
        // channel(samples, count, channels, index) takes channel index from the first count
        // samples as little-endian 16-bit bytes: channel 1 gives -2 and -4 as fe ff and fc ff. A
        // count that is not a multiple of channels, an index of at least channels, a count past
        // the array and zero channels are all refused.
        short[] samples = {1, -2, 3, -4, 99};
        assertArrayEquals(new byte[]{(byte) 0xfe, (byte) 0xff, (byte) 0xfc, (byte) 0xff}, Pcm.channel(samples, 4, 2, 1));
        assertArrayEquals(new byte[]{1, 0, 3, 0}, Pcm.channel(samples, 4, 2, 0));
        assertThrows(IllegalArgumentException.class, () -> Pcm.channel(samples, 5, 2, 0));
        assertThrows(IllegalArgumentException.class, () -> Pcm.channel(samples, 4, 2, 2));
        assertThrows(IllegalArgumentException.class, () -> Pcm.channel(samples, 6, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> Pcm.channel(samples, 4, 0, 0));
        // Level scales sample magnitude by 32,768: 0x8000 is -32,768, giving 1.0; 0x4000 and
        // 0xc000 are ±16,384, giving 0.5; an empty buffer gives 0.
        assertEquals(1.0, Pcm.level(new byte[]{0, (byte) 0x80, 0, (byte) 0x80}), 1e-9);
        assertEquals(0.5, Pcm.level(new byte[]{0, 0x40, 0, (byte) 0xc0}), 1e-9);
        assertEquals(0.0, Pcm.level(new byte[0]), 0);
    }
}
