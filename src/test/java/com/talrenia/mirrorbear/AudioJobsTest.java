/*
 * Robolectric tests that drive MainActivity through its on-screen controls and check the log lines
 * the audio classes produce. Each test installs Host before building the activity and closes it
 * after the activity is paused, stopped and destroyed. Controls are picked by label text such as
 * "입력 A=USB mic", and Jobs.tap and Jobs.until are given the log text that each step expects.
 */
package com.talrenia.mirrorbear;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Looper;

import com.talrenia.mirrorbear.host.AudioRecordStandIn;
import com.talrenia.mirrorbear.host.Host;
import com.talrenia.mirrorbear.host.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {
    private Host host;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowAudioManager audio;

    @Before public void start() throws Exception {
        // Installed before buildActivity, so its setup is in place when onCreate lists the inputs.
        host = Host.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        audio = shadowOf(activity.getSystemService(AudioManager.class));
    }

    @After public void stop() {
        // Pause, stop and destroy run the activity's teardown, which stops capture and unregisters
        // the listeners before host.close.
        controller.pause().stop().destroy();
        host.close();
    }

    private void choose(String... controls) {
        for (String control : controls) Screen.tap(activity, control);
    }

    /**
     * Looks up the current AudioDeviceInfo by id so the shadow can remove it; fails the test when
     * no input has that id.
     */
    private AudioDeviceInfo input(int id) {
        for (AudioDeviceInfo device : activity.getSystemService(AudioManager.class).getDevices(AudioManager.GET_DEVICES_INPUTS))
            if (device.getId() == id) return device;
        throw new AssertionError("no input " + id);
    }

    /**
     * Selects one option and returns the whole screen text, which includes the label the picker
     * now shows.
     */
    private String chosen(String control) {
        Screen.tap(activity, control);
        return Screen.text(activity);
    }

    @Test public void inputListShowsWhatAudioDevicesComputes() throws Exception {
        // Labels follow refreshInputs' format: name and id, then 2채널 for a stereo candidate or the
        // disabled reason. After Bluetooth permission is revoked and a remote-submix input is
        // added, both the headset and the submix show disabled reasons.
        assertTrue(chosen("입력 A=Built-in mic").contains("[입력 A: Built-in mic · 10]"));
        assertTrue(chosen("입력 A=USB receiver").contains("[입력 A: USB receiver · 20 · 2채널]"));
        assertTrue(chosen("입력 A=USB mic").contains("[입력 A: USB mic · 30]"));
        assertTrue(chosen("입력 A=BT headset").contains("[입력 A: BT headset · 40]"));
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        audio.addInputDevice(Host.audioDevice(50, AudioDeviceInfo.TYPE_REMOTE_SUBMIX, true, "Submix", "",
                AudioFormat.CHANNEL_IN_STEREO), true);
        // Device callbacks are posted to the main handler, so the looper must idle before the
        // picker shows the new device.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chosen("입력 B=BT headset").contains("[입력 B: BT headset · 41 · Bluetooth 입력은 Android 12 이상과"));
        assertTrue(chosen("입력 B=Submix").contains("[입력 B: Submix · 50 · 일반 마이크 입력으로 사용할 수 없는 시스템 장치입니다.]"));
    }

    @Test public void singleInputDeliversTheSourcePcm() throws Exception {
        choose("마이크 모드=single-input", "입력 A=Built-in mic", "세션=A");
        // Expects session A's first chunk at 48000 Hz with level 0.200, followed by a recording
        // status line.
        String screen = Jobs.tap(activity, "녹음 시작", "audioChunk: A #0 level=0.200 48000Hz");
        assertTrue(screen.contains("audioStatus: A recording"));
    }

    @Test public void bluetoothInputRecordsThroughTheCommunicationDevice() throws Exception {
        // Starting on a Bluetooth input must set it as the communication device and switch to
        // MODE_IN_COMMUNICATION; stopping must clear the device and return to MODE_NORMAL.
        AudioManager manager = activity.getSystemService(AudioManager.class);
        choose("마이크 모드=single-input", "입력 A=BT headset", "세션=A");
        Jobs.tap(activity, "녹음 시작", "audioChunk: A #0 level=0.500");
        assertTrue(manager.getCommunicationDevice().getId() == Host.HEADSET
                && manager.getMode() == AudioManager.MODE_IN_COMMUNICATION);
        Jobs.tap(activity, "녹음 중지", "audioStop: stopped");
        assertTrue(manager.getCommunicationDevice() == null && manager.getMode() == AudioManager.MODE_NORMAL);
    }

    @Test public void stereoSplitSendsLeftAsAAndRightAsB() throws Exception {
        choose("마이크 모드=stereo-split", "입력 A=USB receiver", "세션=BOTH");
        // Splitting the two-channel USB receiver gives B at level 0.600 and A at 0.300, so each
        // session carries its own channel.
        Jobs.tap(activity, "녹음 시작", "audioChunk: B #0 level=0.600");
        assertTrue(Screen.text(activity).contains("audioChunk: A #0 level=0.300"));
    }

    @Test public void dualModesDeliverBothInputsUntilStopped() throws Exception {
        choose("마이크 모드=dual-input", "입력 A=Built-in mic", "입력 B=USB mic", "세션=BOTH");
        Jobs.tap(activity, "녹음 시작", "audioChunk: B #0 level=0.400");
        Jobs.until(activity, "audioChunk: A #0 level=0.200", 0);
        choose("세션=A");
        // Stopping A alone reports partial while B keeps running; stopping B then reports stopped,
        // which allows the switch to dual-usb.
        Jobs.tap(activity, "녹음 중지", "audioStop: partial");
        choose("세션=B");
        Jobs.tap(activity, "녹음 중지", "audioStop: stopped");
        choose("마이크 모드=dual-usb", "입력 A=USB receiver", "세션=BOTH");
        Jobs.tap(activity, "녹음 시작", "audioChunk: A #0 level=0.300");
        Jobs.until(activity, "audioChunk: B #0 level=0.400", 1);
    }

    @Test public void inputTestSendsLevelsOnly() throws Exception {
        choose("입력 테스트", "마이크 모드=single-input", "입력 A=Built-in mic", "세션=A");
        // With the test box checked, only audioLevel events arrive and no audioChunk line appears.
        Jobs.tap(activity, "녹음 시작", "audioLevel: A #1 level=0.200");
        assertFalse(Screen.text(activity).contains("audioChunk"));
    }

    @Test public void removingTheDeviceInUseEndsCapture() throws Exception {
        choose("마이크 모드=single-input", "입력 A=USB mic", "세션=A");
        Jobs.tap(activity, "녹음 시작", "audioChunk: A #0");
        // true notifies the device callbacks, so the activity's removal handling and picker
        // refresh both run.
        audio.removeInputDevice(input(Host.USB_MIC), true);
        Jobs.until(activity, "audioError: A CAPTURE_STOPPED 사용 중인 마이크 연결이 해제되었습니다.", 0);
        // Picker A falls back to the none entry because the removed device's id no longer exists.
        assertTrue(Screen.text(activity).contains("[입력 A: 없음]"));
    }

    @Test public void startRefusesConflictingSelections() throws Exception {
        // Checks refusals through the screen: two Bluetooth inputs, the same USB mic twice, a mono
        // USB input for stereo split, a mode change while A records, and a revoked microphone
        // permission.
        audio.addAvailableCommunicationDevice(Host.audioDevice(60, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, false,
                "BT earbuds", "66:77:88:99:AA:BB", AudioFormat.CHANNEL_OUT_MONO), false);
        audio.addInputDevice(Host.audioDevice(61, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, true, "BT earbuds",
                "66:77:88:99:AA:BB", AudioFormat.CHANNEL_IN_MONO), true);
        shadowOf(Looper.getMainLooper()).idle();
        choose("마이크 모드=dual-input", "입력 A=BT headset", "입력 B=BT earbuds", "세션=BOTH");
        Jobs.tap(activity, "녹음 시작", "audioStart error: Android 통신 경로는 Bluetooth 장치 하나를 선택합니다.");
        choose("입력 A=USB mic", "입력 B=USB mic");
        Jobs.tap(activity, "녹음 시작", "audioStart error: 서로 다른 입력을 A와 B에 지정해 주세요.");
        choose("마이크 모드=stereo-split");
        Jobs.tap(activity, "녹음 시작", "audioStart error: 이 USB 입력은 2채널을 제공하지 않습니다.");
        choose("마이크 모드=single-input", "입력 A=Built-in mic", "세션=A");
        Jobs.tap(activity, "녹음 시작", "audioStatus: A recording");
        choose("마이크 모드=stereo-split", "입력 A=USB receiver");
        Jobs.tap(activity, "녹음 시작", "audioStart error: 모드를 바꾸기 전에 모든 입력을 중지해 주세요.");
        Jobs.tap(activity, "녹음 중지", "audioStop: stopped");
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Jobs.tap(activity, "녹음 시작", "audioStart error: 먼저 마이크 권한을 허용해 주세요.");
    }

    @Test public void silentInputTimesOut() throws Exception {
        AudioRecordStandIn.source(Host.BUILT_IN_MIC);
        choose("마이크 모드=single-input", "입력 A=Built-in mic", "세션=A");
        // Expects the start to end with AUDIO_INPUT_TIMEOUT, the eight-second no-input limit.
        Jobs.tap(activity, "녹음 시작", "audioError: A AUDIO_INPUT_TIMEOUT 마이크에서 8초 동안");
    }

    @Test public void routeThatNeverSettlesIsRefused() throws Exception {
        choose("마이크 모드=single-input", "입력 A=USB mic", "세션=A");
        Screen.tap(activity, "녹음 시작");
        // false skips the device callbacks, so the activity is not told and the route never
        // settles; the start must fail with AUDIO_ROUTE_MISMATCH before any chunk arrives.
        audio.removeInputDevice(input(Host.USB_MIC), false);
        String screen = Jobs.until(activity, "audioError: A AUDIO_ROUTE_MISMATCH", 0);
        assertFalse(screen.contains("audioChunk"));
    }
}
