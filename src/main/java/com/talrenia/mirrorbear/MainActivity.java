/*
 * Builds a single screen in code whose buttons drive update checks, microphone capture, photo
 * capture and live preview, and writes every result as a line in a scrolling log. onCreate creates
 * the helper objects before build(), because the camera buttons read copy while they are built. It
 * then fills the input pickers and registers audio-device and USB attach/detach listeners, which
 * refresh the pickers or notify an open preview. Update steps run on one background thread, and
 * show() posts to the main looper so any thread can log. Lifecycle callbacks forward to the
 * helpers: pause closes the cameras, stop halts audio, and destroy unregisters the listeners and
 * releases everything.
 */
package com.talrenia.mirrorbear;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start: one programmatic screen that creates the updater, audio and camera classes, shows
 * every event they send and forwards the lifecycle and device callbacks to them.
 */
public final class MainActivity extends Activity implements AppUpdater.Events, AudioCapture.Events,
        CameraCapture.Result, CameraPreviewDialog.Listener {
    /**
     * Request code that tags the runtime permission prompt raised at the end of onCreate.
     */
    private static final int PERMISSIONS_REQUEST = 8930;

    /**
     * One worker thread, so check, download and install run one at a time in tap order and never
     * on the main thread; onDestroy stops it with shutdownNow.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler: it receives the audio-device callbacks and carries work from show() and
     * showPhoto() back to the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Matches the input spinners' adapter positions: index 0 holds -1 for the "없음" entry, and
     * later indexes hold the device ids from AudioDevices.inputs. refreshInputs rebuilds it and
     * inputId reads it.
     */
    private final List<Integer> inputIds = new ArrayList<>();
    private NativeCopy copy;
    private AppUpdater updater;
    private AudioCapture audio;
    private CameraCapture camera;
    private UvcCapture uvc;
    private CameraPreviewDialog preview;
    private AudioManager audioManager;
    private Spinner mode, inputA, inputB, session;
    private CheckBox inputTest;
    private ImageView photo;
    private TextView log;

    /**
     * Registered with the main handler, so both callbacks run on the UI thread and may rebuild the
     * spinners directly. On removal, audio is told about the removed devices before the pickers
     * are rebuilt.
     */
    private final AudioDeviceCallback audioDevices = new AudioDeviceCallback() {
        @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) { refreshInputs(); }

        @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
            audio.devicesRemoved(removed);
            refreshInputs();
        }
    };

    /**
     * Any USB attach or detach only notifies an open preview dialog; the intent's device is not
     * inspected.
     */
    private final BroadcastReceiver usbDevices = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (preview != null) preview.devicesChanged();
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Button text follows the default locale's language tag, and build() reads it, so it must
        // exist first.
        copy = NativeCopy.forTag(Locale.getDefault().toLanguageTag());
        updater = new AppUpdater(this, this);
        audio = new AudioCapture(this, this);
        camera = new CameraCapture(this);
        uvc = new UvcCapture(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        build();
        // Needs the spinners that build() creates, and fills both pickers before the device
        // callback below is registered.
        refreshInputs();
        audioManager.registerAudioDeviceCallback(audioDevices, main);
        IntentFilter usb = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usb.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The overload that takes an export flag exists from Android 13 (TIRAMISU), so older
        // versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(usbDevices, usb, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(usbDevices, usb);
        List<String> missing = new ArrayList<>();
        List<String> wanted = new ArrayList<>(List.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA));
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so it is added only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) wanted.add(Manifest.permission.BLUETOOTH_CONNECT);
        for (String permission : wanted)
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        // Only permissions not yet granted are requested; when all are granted, no dialog appears.
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), PERMISSIONS_REQUEST);
    }

    /**
     * Converts density-independent pixels to rounded pixels; for example, 12 at density 2.75 gives
     * round(33.0) = 33.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * White rounded-corner button with black text that is not capitalized; a click ignores the
     * view and runs action.
     */
    private Button button(String text, Runnable action) {
        Button item = new Button(this);
        item.setText(text);
        item.setAllCaps(false);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xffffffff);
        shape.setCornerRadius(dp(12));
        item.setBackground(shape);
        item.setTextColor(0xff000000);
        item.setOnClickListener(view -> action.run());
        return item;
    }

    /**
     * The content description labels the control; inputA and inputB start with no values until
     * refreshInputs gives them adapters.
     */
    private Spinner spinner(String description, String... values) {
        Spinner item = new Spinner(this);
        item.setBackgroundColor(0xffffffff);
        item.setContentDescription(description);
        item.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        return item;
    }

    /**
     * Each view gets an equal share of the row width (width 0, weight 1) and a 4dp margin on every
     * side.
     */
    private void row(LinearLayout layout, android.view.View... views) {
        LinearLayout row = new LinearLayout(this);
        for (android.view.View view : views) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dp(4), dp(4), dp(4), dp(4));
            row.addView(view, params);
        }
        layout.addView(row);
    }

    /**
     * Stacks the rows top to bottom: update buttons, mode and session pickers, input pickers, the
     * test toggle with the record buttons, camera buttons, diagnostics, a 96dp photo strip, and
     * the log. The log takes all leftover height through weight 1.
     */
    private void build() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xff0f0f0f);
        layout.setPadding(dp(14), dp(10), dp(14), dp(12));
        // Each update button queues its AppUpdater step on the background thread instead of
        // running it inside the click.
        row(layout, button("업데이트 확인", () -> update(updater::check)),
                button("업데이트 다운로드", () -> update(updater::download)),
                button("업데이트 설치", () -> update(updater::install)));
        // These choice strings are sent as they are, as the mode value in startAudio and as
        // sessionId in startAudio and stopAudio.
        mode = spinner("마이크 모드", "single-input", "stereo-split", "dual-input", "dual-usb");
        session = spinner("세션", "A", "B", "BOTH");
        inputA = spinner("입력 A");
        inputB = spinner("입력 B");
        row(layout, mode, session);
        row(layout, inputA, inputB);
        inputTest = new CheckBox(this);
        inputTest.setText("입력 테스트");
        inputTest.setTextColor(0xffffffff);
        row(layout, inputTest, button("녹음 시작", this::startAudio), button("녹음 중지", this::stopAudio));
        // The built-in camera gets an empty options object; the USB button passes the first
        // video-class device name, which is an empty string when none is attached.
        row(layout, button(copy.text(NativeCopy.Message.TAKE_PHOTO),
                        () -> camera.capture(new JSONObject(), copy, this)),
                button(copy.text(NativeCopy.Message.USB_CAMERA), () -> uvc.capture(usbCamera(), copy, this)),
                button(copy.text(NativeCopy.Message.LIVE_PREVIEW), this::openPreview));
        row(layout, button("진단", this::diagnostics));
        photo = new ImageView(this);
        photo.setContentDescription("사진");
        photo.setAdjustViewBounds(true);
        layout.addView(photo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(96)));
        log = new TextView(this);
        log.setTextColor(0xffffffff);
        log.setTextSize(13);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(log);
        layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    /** Shows one line on screen; safe to call from any thread. */
    private void show(String line) {
        // Splitting with limit -1 counts every line. Once more than 40 pieces exist, the oldest
        // line is dropped before appending, so the log settles at 41 lines. An empty log takes the
        // new line alone, so it never starts with a newline.
        main.post(() -> {
            String text = log.getText().toString();
            String[] lines = text.split("\n", -1);
            if (lines.length > 40) text = text.substring(text.indexOf('\n') + 1);
            log.setText(text.isEmpty() ? line : text + "\n" + line);
        });
    }

    /**
     * Falls back to the class's simple name when the exception has no message, so a log line never
     * reads null.
     */
    private static String message(Exception error) {
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }

    /** Runs a blocking update step off the main thread; its events arrive through emit. */
    private void update(Callable<JSONObject> step) {
        // The step's returned JSON is discarded; only an exception thrown by the step is logged
        // here, with the appUpdate error prefix.
        background.execute(() -> {
            try {
                step.call();
            } catch (Exception error) {
                show("appUpdate error: " + message(error));
            }
        });
    }

    /**
     * Rebuilds both pickers as "name · id", adding "· 2채널" for stereo candidates or "· " plus the
     * disabled reason for unselectable inputs, then restores each selection by device id. If
     * reading the inputs fails partway, the entries read so far stay and the error is logged.
     */
    private void refreshInputs() {
        Spinner[] spinners = {inputA, inputB};
        // Read before inputIds.clear(), because inputId looks positions up in the old list.
        int[] previous = {inputId(inputA), inputId(inputB)};
        List<String> labels = new ArrayList<>();
        inputIds.clear();
        labels.add("없음");
        inputIds.add(-1);
        try {
            JSONArray inputs = AudioDevices.inputs(this, audioManager);
            for (int index = 0; index < inputs.length(); index++) {
                JSONObject input = inputs.getJSONObject(index);
                labels.add(input.getString("name") + " · " + input.getInt("id")
                        + (input.getBoolean("stereoCandidate") ? " · 2채널" : "")
                        + (input.getBoolean("selectable") ? "" : " · " + input.getString("disabledReason")));
                inputIds.add(input.getInt("id"));
            }
        } catch (Exception error) {
            show("inputs error: " + message(error));
        }
        for (int index = 0; index < spinners.length; index++) {
            spinners[index].setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
            // A device id that has vanished gives indexOf -1, which is clamped to 0, the none
            // entry; for example, a selected id of 30 that was removed becomes selection 0.
            spinners[index].setSelection(Math.max(0, inputIds.indexOf(previous[index])));
        }
    }

    /**
     * Maps a spinner position to its device id; no selection (-1) or a stale position past the end
     * of the list gives -1.
     */
    private int inputId(Spinner input) {
        int position = input.getSelectedItemPosition();
        return position < 0 || position >= inputIds.size() ? -1 : inputIds.get(position);
    }

    private void startAudio() {
        try {
            // Builds the start request from the current screen choices, with an unselected input
            // sent as -1; a refusal thrown by audio.start is logged with its message.
            JSONObject result = audio.start(new JSONObject()
                    .put("mode", mode.getSelectedItem().toString())
                    .put("sessionId", session.getSelectedItem().toString())
                    .put("deviceA", inputId(inputA)).put("deviceB", inputId(inputB))
                    .put("diagnosticOnly", inputTest.isChecked()));
            show("audioStart: " + result.getString("state") + " " + result.getString("mode"));
        } catch (Exception error) {
            show("audioStart error: " + message(error));
        }
    }

    private void stopAudio() {
        try {
            // Stops only the session chosen in the session picker and logs the resulting state,
            // for example stopped or partial.
            show("audioStop: " + audio.stop(new JSONObject()
                    .put("sessionId", session.getSelectedItem().toString())).getString("state"));
        } catch (Exception error) {
            show("audioStop error: " + message(error));
        }
    }

    /** The first attached USB device with a video interface, or "" when there is none. */
    private String usbCamera() {
        UsbManager usb = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Checks every interface of every device, and the first video-class match ends both loops.
        for (UsbDevice device : usb.getDeviceList().values())
            for (int index = 0; index < device.getInterfaceCount(); index++)
                if (device.getInterface(index).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO)
                    return device.getDeviceName();
        return "";
    }

    private void openPreview() {
        // Keeps one preview at a time: a new dialog with a random UUID is created only when none
        // exists or the last one reports closed.
        if (preview != null && !preview.isClosed()) return;
        preview = new CameraPreviewDialog(this, UUID.randomUUID().toString(), false, copy, this);
        preview.show();
    }

    private void diagnostics() {
        try {
            show("diagnostics: " + RuntimeCompatibility.describe(this));
        } catch (Exception error) {
            show("diagnostics error: " + message(error));
        }
    }

    /**
     * optString gives an empty string for any absent key, so missing fields leave gaps in the line
     * instead of failing.
     */
    @Override public void emit(String event, JSONObject payload) {
        show(event + ": " + payload.optString("state") + " " + payload.optString("latestVersion")
                + " " + payload.optString("code")
                + " " + payload.optString("message"));
    }

    @Override public void send(String event, JSONObject data) {
        // Chunk and level events print, for example, "audioChunk: A #0 level=0.200 48000Hz";
        // Locale.ROOT keeps the decimal point a dot in every locale. Other events print session,
        // state, code and message, with state and code joined without a separator.
        if (event.equals("audioChunk") || event.equals("audioLevel")) {
            show(event + ": " + data.optString("sessionId") + " #" + data.optLong("sequence")
                    + String.format(Locale.ROOT, " level=%.3f", data.optDouble("level"))
                    + " " + data.optInt("sampleRate") + "Hz");
        } else {
            show(event + ": " + data.optString("sessionId") + " " + data.optString("state")
                    + data.optString("code") + " " + data.optString("message"));
        }
    }

    /** Shows the JPEG of a captured photo. */
    private void showPhoto(JSONObject capture) {
        // Decodes on the calling thread and posts only the bitmap update. A missing key decodes to
        // zero bytes, decodeByteArray then returns null, and the image is cleared.
        byte[] jpeg = Base64.decode(capture.optString("jpegBase64"), Base64.DEFAULT);
        main.post(() -> photo.setImageBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length)));
    }

    @Override public void done(JSONObject capture) {
        showPhoto(capture);
        // The byte count is estimated as base64 length × 3 / 4, with any padding or line-break
        // characters included; for example, 1,336 characters report 1,002 bytes.
        show("photo: " + capture.optString("source") + " " + capture.optString("cameraId") + " "
                + capture.optInt("width") + "x" + capture.optInt("height") + " JPEG "
                + capture.optString("jpegBase64").length() * 3 / 4 + " bytes");
    }

    @Override public void fail(String message) {
        show("photo error: " + message);
    }

    @Override public void result(JSONObject result) {
        // A preview result may or may not carry a photo, and only one that does replaces the image
        // strip.
        if (result.has("jpegBase64")) showPhoto(result);
        show("preview: " + result.optString("status") + " " + result.optString("source") + " "
                + result.optString("cameraId"));
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AppUpdater gets the first look at every activity result; only results it does not claim
        // reach the default handling.
        if (!updater.activityResult(requestCode, resultCode)) super.onActivityResult(requestCode, resultCode, data);
    }

    @Override protected void onPause() {
        // Both cameras close whenever the screen pauses, while an open preview is only paused so
        // onResume can restart it.
        super.onPause();
        camera.close();
        uvc.close();
        if (preview != null) preview.pause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (preview != null) preview.resume();
    }

    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Passes the configuration change to an open preview so it can follow the new rotation.
        if (preview != null) preview.rotationChanged();
    }

    @Override protected void onStop() {
        super.onStop();
        // Microphone capture ends whenever the screen stops being visible, and the given message
        // is passed on as the reason.
        audio.stopAll("앱이 화면에서 벗어나 마이크 입력을 중지했습니다.");
    }

    @Override protected void onDestroy() {
        // The listeners are removed first so no device callback reaches helpers being torn down;
        // shutdownNow then interrupts any update step still running.
        audioManager.unregisterAudioDeviceCallback(audioDevices);
        unregisterReceiver(usbDevices);
        updater.close();
        audio.stopAll();
        camera.destroy();
        uvc.destroy();
        if (preview != null) preview.close(true);
        background.shutdownNow();
        super.onDestroy();
    }
}
