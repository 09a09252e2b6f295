// Host part (Robolectric stands in for the device): sets up, for the start command and the tests,
// the stand-ins for what this machine lacks: granted permissions, the release signer, the update
// server and its route, microphones, cameras and a USB video device.
package com.talrenia.mirrorbear.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.content.pm.SigningInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioDevicePort;
import android.media.AudioFormat;
import android.media.AudioGain;
import android.media.AudioManager;
import android.util.Size;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class Host implements AutoCloseable {
    public static final String PACKAGE = "com.talrenia.mirrorbear";
    public static final File UPDATE_APK = new File("target/update/update.apk");
    public static final int BUILT_IN_MIC = 10, USB_RECEIVER = 20, USB_MIC = 30, HEADSET = 40, HEADSET_INPUT = 41;
    public static final double MIC_LEVEL = 0.2, RECEIVER_LEFT = 0.3, RECEIVER_RIGHT = 0.6, USB_MIC_LEVEL = 0.4,
        HEADSET_LEVEL = 0.5;
    public static final String REAR = "0", FRONT = "1", USB_CAMERA = "/dev/bus/usb/001/002";
    /** Camera2 codes for JPEG (BLOB) and for preview surfaces (IMPLEMENTATION_DEFINED). */
    private static final int BLOB = 0x21, PREVIEW = 0x22;
    private static final char[] STORE_PASSWORD = "mirrorbear".toCharArray();

    public final SSLContext tls;
    public UpdateServer updates;

    private Host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(PACKAGE).signingInfo = releaseSigning();
        AudioRecordStandIn.reset();
        CameraManagerStandIn.reset();
        AudioManager audio = app.getSystemService(AudioManager.class);
        shadowOf(audio).setInputDevices(List.of(
            audioDevice(BUILT_IN_MIC, AudioDeviceInfo.TYPE_BUILTIN_MIC, true, "Built-in mic", "", AudioFormat.CHANNEL_IN_MONO),
            audioDevice(USB_RECEIVER, AudioDeviceInfo.TYPE_USB_DEVICE, true, "USB receiver", "", AudioFormat.CHANNEL_IN_STEREO),
            audioDevice(USB_MIC, AudioDeviceInfo.TYPE_USB_DEVICE, true, "USB mic", "", AudioFormat.CHANNEL_IN_MONO),
            audioDevice(HEADSET_INPUT, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, true, "BT headset", "00:11:22:33:44:55",
                AudioFormat.CHANNEL_IN_MONO)));
        shadowOf(audio).setAvailableCommunicationDevices(List.of(audioDevice(HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            false, "BT headset", "00:11:22:33:44:55", AudioFormat.CHANNEL_OUT_MONO)));
        AudioRecordStandIn.source(BUILT_IN_MIC, MIC_LEVEL);
        AudioRecordStandIn.source(USB_RECEIVER, RECEIVER_LEFT, RECEIVER_RIGHT);
        AudioRecordStandIn.source(USB_MIC, USB_MIC_LEVEL);
        AudioRecordStandIn.source(HEADSET_INPUT, HEADSET_LEVEL);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera(REAR, camera(CameraCharacteristics.LENS_FACING_BACK, 90,
            new Size[]{new Size(4000, 3000), new Size(1920, 1080), new Size(1280, 720)},
            new Size[]{new Size(1920, 1080), new Size(1280, 720), new Size(640, 480)}));
        shadowOf(cameras).addCamera(FRONT, camera(CameraCharacteristics.LENS_FACING_FRONT, 270,
            new Size[]{new Size(1600, 1200), new Size(640, 480)},
            new Size[]{new Size(1280, 720), new Size(640, 480)}));
        attachUsbCamera(usbCamera(USB_CAMERA, "UVC cam"), true);
        tls = tls();
        UpdateHostRoute.install(tls);
        serve(UpdateServer.serve(tls, UPDATE_APK, "1.1.0", 2, 26));
    }

    /** Sets up every stand-in; close() stops the update server. */
    public static Host install() throws Exception {
        return new Host();
    }

    /** Points updates.example at this server, stopping the one served before. */
    public void serve(UpdateServer server) {
        if (updates != null) updates.stop();
        updates = server;
        System.setProperty(UpdateHostRoute.PROPERTY, "127.0.0.1:" + server.port());
    }

    /** The key that signs both the installed app and its updates. */
    public static SigningInfo releaseSigning() {
        return signing("MirrorBear release key");
    }

    public static SigningInfo signing(String key) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{new Signature(key.getBytes())});
        return info;
    }

    /** A microphone or, with input false, a communication device, with real id, name and channels. */
    public static AudioDeviceInfo audioDevice(int id, int type, boolean input, String name, String address,
            int channelMask) throws Exception {
        Class<?> handle = Class.forName("android.media.AudioHandle");
        Constructor<?> handleOf = handle.getDeclaredConstructor(int.class);
        handleOf.setAccessible(true);
        Constructor<AudioDevicePort> port = AudioDevicePort.class.getDeclaredConstructor(handle, String.class,
            int[].class, int[].class, int[].class, int[].class, AudioGain[].class, int.class, String.class,
            int[].class, int[].class);
        port.setAccessible(true);
        int internal = input ? AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type)
            : AudioDeviceInfo.convertDeviceTypeToInternalDevice(type);
        // Every device built here offers only 48000 Hz, 16-bit PCM and the one channel mask passed
        // in, with no gains. AudioRecordStandIn reads its hardware channel count from that mask,
        // so a stereo mask gives a stereo hardware format.
        return new AudioDeviceInfo(port.newInstance(handleOf.newInstance(id), name, new int[]{48000},
            new int[]{channelMask}, new int[0], new int[]{AudioFormat.ENCODING_PCM_16BIT}, new AudioGain[0],
            internal, address, new int[0], new int[0]));
    }

    /** A device camera: its facing, sensor orientation, JPEG and preview sizes, and autofocus modes. */
    public static CameraCharacteristics camera(int facing, int orientation, Size[] photos, Size[] previews) {
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : photos) sizes.addOutputSize(BLOB, size);
        for (Size size : previews) sizes.addOutputSize(PREVIEW, size);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(camera).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        shadowOf(camera).set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{0, 4});
        return camera;
    }

    /** A USB device with one video-class interface. */
    public static UsbDevice usbCamera(String name, String product) {
        UsbConfiguration configuration = new UsbConfiguration(1, "video", 0, 250);
        configuration.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "video", UsbConstants.USB_CLASS_VIDEO, 1, 0)});
        return new UsbDevice.Builder(name, 0x1234, 0x5678, UsbConstants.USB_CLASS_MISC, 2, 1, "MirrorBear host",
            product, "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, true)
            .build(new IUsbSerialReader.Stub() {
                @Override public String getSerial(String packageName) { return "0001"; }
            });
    }

    /** Attaches the device and, as the system does, broadcasts that it is attached. */
    public static void attachUsbCamera(UsbDevice device, boolean permitted) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permitted);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/update/server.p12")) {
            keys.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, STORE_PASSWORD);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("update", keys.getCertificate("update"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    @Override public void close() {
        if (updates != null) updates.stop();
        System.clearProperty(UpdateHostRoute.PROPERTY);
    }
}
