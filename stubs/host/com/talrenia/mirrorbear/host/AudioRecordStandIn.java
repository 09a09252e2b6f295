// Stand-in for the device's audio input (Robolectric's AudioRecord has no route and no recording
// configuration): a record reads PCM from the source that the run set for the device it is routed
// to, as fast as the clock moves; it is routed to its preferred device while that is attached,
// else to the Bluetooth input of the communication device, else to the built-in microphone.
package com.talrenia.mirrorbear.host;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(AudioRecord.class)
public class AudioRecordStandIn {
    private static final Map<Integer, double[]> SOURCES = new ConcurrentHashMap<>();
    @RealObject private AudioRecord record;
    private long startedAt;
    private long frames;

    /**
     * The device with this id plays a square wave of these levels (0..1), one per channel; with no
     * level it is attached but silent.
     */
    public static void source(int deviceId, double... levels) {
        SOURCES.put(deviceId, levels);
    }

    @Resetter public static void reset() {
        SOURCES.clear();
    }

    @Implementation protected static int native_get_min_buff_size(int rate, int channels, int format) {
        return rate / 50 * channels * 2;
    }

    @Implementation protected int native_start(int syncEvent, int sessionId) {
        startedAt = SystemClock.uptimeMillis();
        frames = 0;
        return AudioRecord.SUCCESS;
    }

    @Implementation protected boolean native_setInputDevice(int deviceId) {
        return true;
    }

    @Implementation protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
        AudioDeviceInfo device = getRoutedDevice();
        double[] levels = device == null ? null : SOURCES.get(device.getId());
        if (levels == null || levels.length == 0) return 0;
        int channels = record.getChannelCount();
        long due = (SystemClock.uptimeMillis() - startedAt) * record.getSampleRate() / 1000 - frames;
        int count = (int) Math.max(0, Math.min(due, size / channels));
        for (int frame = 0; frame < count; frame++) {
            int sign = (frames + frame) % 2 == 0 ? 1 : -1;
            for (int channel = 0; channel < channels; channel++)
                data[offset + frame * channels + channel] =
                    (short) (sign * Math.round(levels[Math.min(channel, levels.length - 1)] * 32767));
        }
        frames += count;
        return count * channels;
    }

    @Implementation protected AudioDeviceInfo getRoutedDevice() {
        AudioManager manager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        List<AudioDeviceInfo> inputs = Arrays.asList(manager.getDevices(AudioManager.GET_DEVICES_INPUTS));
        AudioDeviceInfo preferred = record.getPreferredDevice();
        if (preferred != null && inputs.contains(preferred)) return preferred;
        AudioDeviceInfo communication = manager.getCommunicationDevice();
        for (AudioDeviceInfo input : inputs)
            if (communication != null && input.getType() == communication.getType()
                    && input.getAddress().equals(communication.getAddress())) return input;
        for (AudioDeviceInfo input : inputs)
            if (input.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) return input;
        return null;
    }

    @Implementation protected AudioRecordingConfiguration getActiveRecordingConfiguration() {
        AudioDeviceInfo device = getRoutedDevice();
        if (device == null) return null;
        int channels = 1;
        for (int count : device.getChannelCounts()) channels = Math.max(channels, count);
        AudioFormat hardware = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(record.getSampleRate())
            .setChannelMask(channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO).build();
        return new AudioRecordingConfiguration(0, record.getAudioSessionId(), record.getAudioSource(),
            record.getFormat(), hardware, 0, RuntimeEnvironment.getApplication().getPackageName());
    }
}
