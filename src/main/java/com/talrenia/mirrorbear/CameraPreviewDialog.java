/*
 * Runs a full-screen camera dialog. It lists the device's Camera2 cameras and attached USB
 * video-class devices, streams the chosen one into a TextureView, and turns one still frame into a
 * JPEG that goes to the Listener as JSON. UI changes and watchdog timers run on the main looper.
 * Opening, capturing and releasing cameras run on a private HandlerThread. The shared generation
 * counter ties the two threads together: every stop bumps it, and each asynchronous callback
 * carries the ticket it started with and does nothing once that ticket is stale. The caller builds
 * the dialog, calls show(), and then forwards pause, resume, rotation and device-change events.
 * close() ends the session and reports cancellation unless a photo was already delivered.
 */
package com.talrenia.mirrorbear;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.serenegiant.usb.UVCParam;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class CameraPreviewDialog {
    /**
     * Action of the broadcast that the USB permission prompt sends back. show() registers the
     * receiver for it, and restart() pins the intent to this app's package.
     */
    private static final String USB_PERMISSION = "com.talrenia.mirrorbear.PREVIEW_USB_PERMISSION";

    /**
     * Receives the session's JSON outcome: either the captured photo built in finishPhoto or the
     * cancelled status sent by close.
     */
    interface Listener { void result(JSONObject result); }

    private final Activity activity;
    private final String requestId;
    private final NativeCopy copy;
    private final Listener listener;
    /**
     * UI updates, both watchdog timers and every failIf hop go through this handler. close()
     * clears all of its pending messages at once.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Camera objects (camera, session, jpeg, usbCamera, surface) are opened and released on this
     * thread, so blocking camera calls stay off the UI thread and run in posting order.
     */
    private final HandlerThread thread = new HandlerThread("MirrorBear-live-camera");
    private final Handler worker;
    /**
     * Backs the spinner through the ArrayAdapter, so list indexes equal spinner positions.
     * refreshDevices clears and refills it before installing a new adapter.
     */
    private final List<Device> devices = new ArrayList<>();

    private Dialog dialog;
    private Spinner selection;
    private FrameLayout viewport;
    private TextureView texture;
    private Surface surface;
    private ImageReader jpeg;
    private TextView message;
    private Button take;
    private CheckBox mirror;
    private DisplayManager displays;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private UVCCamera usbCamera;
    private Device selected;
    /**
     * Written on the main thread and read inside worker callbacks, hence volatile, like the other
     * flags below.
     */
    private volatile boolean paused;
    /**
     * Size of the current preview buffer. Each camera open replaces it, and layoutPreview and
     * captureUsb compute from it.
     */
    private int previewWidth = 1280;
    private int previewHeight = 720;
    /**
     * Display rotation in degrees (0, 90, 180 or 270). restart samples it on the main thread, and
     * the worker reads it for orientation math.
     */
    private volatile int displayDegrees;
    private volatile boolean front;
    private volatile boolean streaming;
    /**
     * Counts frames drawn while a generation is streaming. It is reported by frameCount and is not
     * reset here.
     */
    private int previewFrames;
    /**
     * Set by the first preview frame of the current generation; it gates the Take photo button and
     * capture().
     */
    private volatile boolean ready;
    private volatile boolean capturing;
    private volatile int sensorOrientation;
    private int previewRotation;
    /**
     * Example: restart bumps it from 4 to 5, and the open task runs with ticket 5. If Reconnect is
     * pressed before onOpened, it becomes 6, so onOpened with ticket 5 closes the device, and
     * watchdogs or failIf posts carrying 5 do nothing.
     */
    private volatile int generation;
    /**
     * True between a USB permission request and its broadcast. While set, restart does not open a
     * second system prompt and resume does not restart.
     */
    private boolean waitingUsb;
    /**
     * Marks that a photo was delivered, so a later close must not also send a cancelled result.
     */
    private boolean completed;
    /**
     * Lets close unregister the permission receiver only once.
     */
    private boolean registered;
    /**
     * One-way flag; close sets it first, and most callbacks check it before touching UI or
     * cameras.
     */
    private volatile boolean closed;

    /**
     * Starts the worker thread and builds the views. No camera opens until the dialog is shown and
     * the texture's surface exists.
     */
    CameraPreviewDialog(
        final Activity activity,
        final String requestId,
        final boolean mirrored,
        final NativeCopy copy,
        final Listener listener
    ) {
        this.copy = copy;
        this.activity = activity;
        this.requestId = requestId;
        this.listener = listener;
        // The thread must be started first; HandlerThread.getLooper returns null for a thread that
        // has not started.
        thread.start();
        worker = new Handler(thread.getLooper());
        build(mirrored);
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, dp(14) = round(38.5) = 39
     * px.
     */
    private int dp(final int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private Button button(final String text) {
        final Button item = new Button(activity);
        item.setText(text);
        item.setTextSize(16);
        item.setAllCaps(false);
        item.setMinWidth(0);
        item.setMinimumWidth(0);
        // Clearing the state-list animator and elevation removes the default raised shadow, so
        // only the flat rounded drawable shows.
        item.setStateListAnimator(null);
        item.setElevation(0);
        final GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xffffffff);
        shape.setCornerRadius(dp(12));
        item.setBackground(shape);
        item.setTextColor(0xff000000);
        return item;
    }

    private void build(final boolean mirrored) {
        dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        dialog.setTitle(copy.text(NativeCopy.Message.CAMERA_TITLE));
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xff0f0f0f);
        layout.setPadding(dp(14), dp(10), dp(14), dp(12));
        // On Android 11 and later, the system bar and cutout insets are added to the base padding
        // so controls stay clear of bars in this full-screen window. Older versions keep the base
        // padding. The insets are returned unconsumed.
        layout.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                final Insets ends = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                );
                view.setPadding(
                    dp(14) + ends.left,
                    dp(10) + ends.top,
                    dp(14) + ends.right,
                    dp(12) + ends.bottom
                );
            }
            return insets;
        });

        final LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        final TextView heading = new TextView(activity);
        heading.setText(copy.text(NativeCopy.Message.CAMERA_TITLE));
        heading.setTextSize(21);
        heading.setTextColor(0xffffffff);
        // Weight 1 with zero width makes the heading take whatever width the Close button leaves.
        bar.addView(heading, new LinearLayout.LayoutParams(0, dp(48), 1));
        final Button close = button(copy.text(NativeCopy.Message.CLOSE));
        close.setContentDescription(copy.text(NativeCopy.Message.CLOSE_CAMERA));
        // Closing with the button counts as a cancellation.
        close.setOnClickListener(view -> close(true));
        bar.addView(close, new LinearLayout.LayoutParams(dp(72), dp(44)));
        layout.addView(bar);

        selection = new Spinner(activity);
        selection.setBackgroundColor(0xffffffff);
        selection.setContentDescription(copy.text(NativeCopy.Message.CAMERA_SELECTOR));
        final LinearLayout.LayoutParams selectParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        selectParams.topMargin = dp(8);
        layout.addView(selection, selectParams);

        viewport = new FrameLayout(activity);
        // Keeps the matrix-transformed preview from drawing outside the black viewport box.
        viewport.setClipChildren(true);
        viewport.setBackgroundColor(0xff000000);
        texture = new TextureView(activity);
        texture.setContentDescription(copy.text(NativeCopy.Message.LIVE_PREVIEW));
        viewport.addView(
            texture,
            new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
        );
        // Zero height with weight 1 lets the viewport fill the space left by the fixed rows above
        // and below.
        final LinearLayout.LayoutParams viewportParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        viewportParams.topMargin = dp(12);
        viewportParams.bottomMargin = dp(8);
        layout.addView(viewport, viewportParams);

        message = new TextView(activity);
        message.setText(copy.text(NativeCopy.Message.CONNECTING));
        message.setTextColor(0xffffffff);
        message.setTextSize(14);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, dp(4), 0, dp(6));
        layout.addView(message, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        mirror = new CheckBox(activity);
        mirror.setText(copy.text(NativeCopy.Message.MIRROR_IMAGE));
        mirror.setTextColor(0xffffffff);
        mirror.setTextSize(14);
        mirror.setChecked(mirrored);
        // Mirroring only flips the on-screen viewport with scaleX -1; the JPEG bytes produced
        // later are not flipped by this code.
        mirror.setOnCheckedChangeListener((button, checked) ->
            viewport.setScaleX(checked ? -1 : 1)
        );
        viewport.setScaleX(mirrored ? -1 : 1);
        actions.addView(mirror, new LinearLayout.LayoutParams(0, dp(52), 1));
        final Button reconnect = button(copy.text(NativeCopy.Message.RECONNECT));
        // Reconnect reopens the selected device under a new generation.
        reconnect.setOnClickListener(view -> restart());
        actions.addView(reconnect, new LinearLayout.LayoutParams(dp(98), dp(48)));
        take = button(copy.text(NativeCopy.Message.TAKE_PHOTO));
        take.setContentDescription(copy.text(NativeCopy.Message.TAKE_PHOTO));
        // Stays disabled until onSurfaceTextureUpdated sees the first frame of a streaming
        // generation.
        take.setEnabled(false);
        take.setOnClickListener(view -> capture());
        final LinearLayout.LayoutParams takeParams = new LinearLayout.LayoutParams(dp(114), dp(48));
        takeParams.leftMargin = dp(8);
        actions.addView(take, takeParams);
        layout.addView(actions);

        final TextView consent = new TextView(activity);
        consent.setText(copy.text(NativeCopy.Message.CONSENT));
        consent.setTextColor(0xffcccccc);
        consent.setTextSize(12);
        consent.setGravity(Gravity.CENTER);
        consent.setPadding(0, dp(8), 0, 0);
        layout.addView(consent);

        dialog.setContentView(layout);
        // Back or outside taps cancel. The dismiss listener checks closed because close itself
        // dismisses the dialog, which fires this listener again.
        dialog.setOnCancelListener(value -> close(true));
        dialog.setOnDismissListener(value -> {
            if (!closed) close(true);
        });
        texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(
                final SurfaceTexture value,
                final int width,
                final int height
            ) {
                // The texture becoming available is the first moment restart's texture.isAvailable
                // precondition holds.
                restart();
            }

            @Override
            public void onSurfaceTextureSizeChanged(
                final SurfaceTexture value,
                final int width,
                final int height
            ) {
                // A new surface size means the fit transform must be recomputed.
                layoutPreview();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(final SurfaceTexture value) {
                // Stops the camera when its output surface goes away. Returning true lets
                // TextureView release the SurfaceTexture itself.
                stopPipeline();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(final SurfaceTexture value) {
                // Frames drawn before setRepeatingRequest or startPreview succeeds, or after a
                // stop, do not count.
                if (!streaming) return;
                previewFrames++;
                // Only the first streamed frame flips ready. The other checks keep the button off
                // during a capture, after close or pause, and with no device selected.
                if (!ready && !capturing && !closed && !paused && selected != null) {
                    ready = true;
                    take.setEnabled(true);
                    message.setText(copy.text(NativeCopy.Message.PREVIEW_READY));
                }
            }
        });
        // Rotation or inset changes resize the viewport, so the preview is fitted again.
        viewport.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> layoutPreview());
        selection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                final AdapterView<?> parent,
                final View view,
                final int position,
                final long id
            ) {
                // Positions past the list are ignored, since the spinner and list can briefly
                // disagree while the adapter is swapped.
                if (position < devices.size()) {
                    selected = devices.get(position);
                    restart();
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });
    }

    /**
     * Registers the permission receiver and display listener before showing, so broadcasts and
     * rotations during startup are seen. Without the CAMERA permission the dialog stays open
     * showing the message and lists no devices.
     */
    void show() {
        final IntentFilter filter = new IntentFilter(USB_PERMISSION);
        // Android 13 and later require an export flag on runtime receivers. NOT_EXPORTED accepts
        // only this app's own broadcasts, which matches the package set on the request intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(
                usbPermission,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            );
        } else activity.registerReceiver(usbPermission, filter);
        registered = true;
        displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        if (displays != null) displays.registerDisplayListener(displayListener, main);
        dialog.show();
        // The window exists only after show(), so it is made full screen and kept awake here.
        dialog.getWindow().setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        dialog.getWindow().addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            fail(copy.text(NativeCopy.Message.PERMISSION_OFF));
            return;
        }
        refreshDevices();
    }

    String id() {
        return requestId;
    }

    boolean isClosed() {
        return closed;
    }

    int frameCount() {
        return previewFrames;
    }

    TextureView previewView() {
        return texture;
    }

    /**
     * Rebuilds the list from Camera2 ids first and then USB video devices, installs a fresh
     * adapter, picks a selection and restarts the pipeline.
     */
    private void refreshDevices() {
        // An empty string means there was no earlier choice, which the preferred-device rule below
        // relies on.
        final String previous = selected == null ? "" : selected.id;
        devices.clear();
        final CameraManager manager = (CameraManager) activity
            .getSystemService(Context.CAMERA_SERVICE);
        try {
            if (manager != null) for (final String id : manager.getCameraIdList()) {
                try {
                    final CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                    final Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    final String kind = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT
                        ? copy.text(NativeCopy.Message.FRONT)
                        : facing != null && facing == CameraCharacteristics.LENS_FACING_EXTERNAL
                            ? copy.text(NativeCopy.Message.EXTERNAL)
                            : copy.text(NativeCopy.Message.REAR);
                    // Front and external lenses are preferred when nothing was selected before.
                    final boolean preferred = facing != null && (
                        facing == CameraCharacteristics.LENS_FACING_FRONT
                            || facing == CameraCharacteristics.LENS_FACING_EXTERNAL
                    );
                    devices.add(new Device(id, kind + " · " + id, false, preferred));
                } catch (final Exception ignored) {
                    // A camera whose characteristics cannot be read is skipped.
                }
            }
        } catch (final Exception ignored) {
            // Camera listing failed; USB cameras are still listed below.
        }
        final UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        if (usb != null) {
            // A USB device counts as a camera if any of its interfaces has the video class; one
            // such interface is enough.
            for (final UsbDevice item : usb.getDeviceList().values()) {
                boolean video = false;
                for (int index = 0; index < item.getInterfaceCount(); index++) {
                    video |= item.getInterface(index).getInterfaceClass()
                        == UsbConstants.USB_CLASS_VIDEO;
                }
                if (video) {
                    // The "usb:" prefix is four characters long, which is why restart and openUsb
                    // use substring(4) to get the device name back for the UsbManager lookup.
                    devices.add(new Device(
                        "usb:" + item.getDeviceName(),
                        (item.getProductName() == null
                            ? copy.text(NativeCopy.Message.USB_CAMERA)
                            : item.getProductName()) + " · USB",
                        true,
                        false
                    ));
                }
            }
        }
        final ArrayAdapter<Device> adapter = new ArrayAdapter<>(
            activity,
            android.R.layout.simple_spinner_dropdown_item,
            devices
        );
        selection.setAdapter(adapter);
        // With no devices, any running pipeline stops and only the no-camera message remains.
        if (devices.isEmpty()) {
            selected = null;
            stopPipeline();
            message.setText(copy.text(NativeCopy.Message.NO_CAMERA));
            return;
        }
        // A match on the previous id wins and stops the loop. With no previous choice and devices
        // [rear "0", front "1", external "2"], the position becomes 1 and then 2, so the last
        // preferred device wins. If the previous device is gone, position stays 0.
        int position = 0;
        for (int index = 0; index < devices.size(); index++) {
            final Device device = devices.get(index);
            if (device.id.equals(previous)) {
                position = index;
                break;
            }
            if (previous.isEmpty() && device.preferred) position = index;
        }
        selected = devices.get(position);
        selection.setSelection(position);
        restart();
    }

    /**
     * Hook for attach or detach events; it is ignored once closed.
     */
    void devicesChanged() {
        if (!closed) refreshDevices();
    }

    /**
     * stopPipeline alone is not enough: paused also blocks restart, the display listener and the
     * timers until resume.
     */
    void pause() {
        paused = true;
        stopPipeline();
    }

    void resume() {
        if (closed) return;
        paused = false;
        // While a USB prompt is pending, the permission broadcast restarts instead of resume.
        if (!waitingUsb) restart();
    }

    void rotationChanged() {
        if (closed) return;
        restart();
    }

    /**
     * Bumping generation makes every callback of the old pipeline see a stale ticket. release is
     * posted, not called, so it runs on the worker after any open task already queued there.
     * Calling this repeatedly only bumps the counter again.
     */
    private void stopPipeline() {
        generation++;
        ready = false;
        capturing = false;
        streaming = false;
        // Cancels a USB frame grab that was armed but not yet served.
        usbCapture.set(false);
        if (take != null) {
            take.setEnabled(false);
            take.setText(copy.text(NativeCopy.Message.TAKE_PHOTO));
        }
        if (selection != null) selection.setEnabled(true);
        worker.post(this::release);
    }

    /**
     * Each call that passes the guards starts a new generation. A USB device without permission
     * triggers at most one prompt and waits; otherwise the open runs on the worker, guarded by a
     * no-frames watchdog.
     */
    private void restart() {
        if (closed || paused || selected == null || !texture.isAvailable()) return;
        stopPipeline();
        final int ticket = generation;
        final Device device = selected;
        message.setText(copy.text(NativeCopy.Message.CONNECTING));
        if (device.usb) {
            final UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
            // The device may have been unplugged since the list was built; the lookup is by device
            // name.
            final UsbDevice item = usb.getDeviceList().get(device.id.substring(4));
            if (item == null) {
                fail(copy.text(NativeCopy.Message.USB_DISCONNECTED));
                return;
            }
            if (!usb.hasPermission(item)) {
                if (!waitingUsb) {
                    waitingUsb = true;
                    final Intent approval = new Intent(USB_PERMISSION)
                        .setPackage(activity.getPackageName());
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    // Android 12 and later require an explicit mutability flag. Mutable lets the
                    // system add the device and granted extras that the receiver reads.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
                    usb.requestPermission(
                        item,
                        PendingIntent.getBroadcast(
                            activity,
                            item.getDeviceId() + 113,
                            approval,
                            flags
                        )
                    );
                }
                message.setText(copy.text(NativeCopy.Message.ALLOW_USB_ACCESS));
                return;
            }
        }
        final SurfaceTexture output = texture.getSurfaceTexture();
        if (output == null) return;
        // Rotation constants 0 to 3 times 90 give degrees; for example, ROTATION_270 (3) gives
        // 270.
        displayDegrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        worker.post(() -> {
            // The task may run after another stop or a pause; a stale ticket means nothing is
            // opened.
            if (closed || paused || ticket != generation) return;
            try {
                if (device.usb) openUsb(device, output, ticket);
                else openCamera(device, output, ticket);
            } catch (final Exception | LinkageError error) {
                failIf(ticket,
                    copy.text(NativeCopy.Message.OPEN_FAILED) +
                        error.getClass().getSimpleName() + ")"
                );
            }
        });
        // After 15 seconds the watchdog fails the session if this generation is still current and
        // no frame has made it ready. Any later stop makes it a no-op.
        main.postDelayed(() -> {
            if (
                ticket == generation && !closed && !paused && !ready
            ) {
                fail(copy.text(NativeCopy.Message.NO_FRAMES));
            }
        }, 15000);
    }

    /**
     * Runs on the worker. It picks the photo and preview sizes, records the orientation data,
     * creates the output Surface and the JPEG reader, then opens the device. The session and
     * repeating preview request follow in callbacks on the same thread.
     */
    private void openCamera(
        final Device device,
        final SurfaceTexture output,
        final int ticket
    ) throws Exception {
        final CameraManager manager = (CameraManager) activity
            .getSystemService(Context.CAMERA_SERVICE);
        final CameraCharacteristics characteristics = manager.getCameraCharacteristics(device.id);
        final StreamConfigurationMap configuration = characteristics.get(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
        );
        if (configuration == null) {
            throw new IllegalStateException(copy.text(NativeCopy.Message.NO_FORMAT));
        }
        // The photo aims at the largest JPEG size up to 1920×1080 pixels in area, and the preview
        // at the largest up to 1280×720.
        final Size photoSize = chooseSize(configuration.getOutputSizes(ImageFormat.JPEG), 1920 * 1080);
        final Size previewSize = chooseSize(configuration.getOutputSizes(SurfaceTexture.class), 1280 * 720);
        final Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        final Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        front = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        sensorOrientation = orientation == null ? 0 : orientation;
        previewWidth = previewSize.getWidth();
        previewHeight = previewSize.getHeight();
        // Front lenses add the display angle and others subtract it; +360 keeps the result
        // non-negative. For a rear sensor at 90 with the display at 270: (90 − 270 + 360) % 360 =
        // 180. For a front sensor at 270 with the display at 90: (270 + 90 + 360) % 360 = 0.
        previewRotation = (sensorOrientation - (front ? -displayDegrees : displayDegrees) + 360) % 360;
        // The buffer size must be set before the Surface is created so the camera streams at the
        // chosen preview size.
        output.setDefaultBufferSize(previewWidth, previewHeight);
        surface = new Surface(output);
        // layoutPreview touches views, so it runs on the main thread with the new preview size.
        main.post(this::layoutPreview);
        // Up to two JPEG images can be held, and acquireLatestImage takes the newest.
        jpeg = ImageReader.newInstance(
            photoSize.getWidth(),
            photoSize.getHeight(),
            ImageFormat.JPEG,
            2
        );
        jpeg.setOnImageAvailableListener(reader -> {
            try (Image image = reader.acquireLatestImage()) {
                // Images arriving after a stop, or outside a capture request, are dropped unread;
                // try-with-resources still closes them.
                if (image == null || ticket != generation || !capturing) return;
                // A JPEG Image has one plane holding the whole compressed file.
                final ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                final byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                finishPhoto(
                    ticket,
                    device.id,
                    "camera2",
                    bytes,
                    photoSize.getWidth(),
                    photoSize.getHeight()
                );
            } catch (final Exception error) {
                failIf(ticket, copy.text(NativeCopy.Message.READ_FAILED));
            }
        }, worker);
        // All state and session callbacks are delivered on the worker, the same thread where
        // release clears these fields.
        manager.openCamera(device.id, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(final CameraDevice value) {
                // A device that finishes opening after a stop, close or pause is closed at once
                // instead of being kept.
                if (ticket != generation || closed || paused) {
                    value.close();
                    return;
                }
                camera = value;
                try {
                    // Both the preview surface and the JPEG reader must be outputs of this
                    // session, because capture() later targets the reader within it.
                    value.createCaptureSession(
                        Arrays.asList(surface, jpeg.getSurface()),
                        new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(final CameraCaptureSession configured) {
                                if (ticket != generation || closed || paused) {
                                    configured.close();
                                    return;
                                }
                                session = configured;
                                try {
                                    final CaptureRequest.Builder request = value.createCaptureRequest(
                                        CameraDevice.TEMPLATE_PREVIEW
                                    );
                                    request.addTarget(surface);
                                    final int[] availableFocus =
                                        characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                                    // Continuous-picture autofocus is used when the device lists
                                    // it; otherwise autofocus stays off.
                                    int focusMode = CaptureRequest.CONTROL_AF_MODE_OFF;
                                    if (availableFocus != null) for (final int mode : availableFocus) {
                                        if (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                                            focusMode = mode;
                                        }
                                    }
                                    request.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
                                    // A null callback is passed because repeating preview frames
                                    // need no per-frame result. streaming is set only after the
                                    // request is accepted.
                                    configured.setRepeatingRequest(request.build(), null, worker);
                                    streaming = true;
                                } catch (final Exception error) {
                                    failIf(ticket, copy.text(NativeCopy.Message.PREVIEW_FAILED));
                                }
                            }

                            @Override
                            public void onConfigureFailed(final CameraCaptureSession configured) {
                                configured.close();
                                failIf(ticket, copy.text(NativeCopy.Message.CONFIG_FAILED));
                            }
                        },
                        worker
                    );
                } catch (final Exception error) {
                    failIf(ticket, copy.text(NativeCopy.Message.PREVIEW_CONNECT_FAILED));
                }
            }

            @Override
            public void onDisconnected(final CameraDevice value) {
                // The device is closed before the failure is reported; failIf drops the report if
                // the ticket is already stale.
                value.close();
                failIf(ticket, copy.text(NativeCopy.Message.DISCONNECTED));
            }

            @Override
            public void onError(final CameraDevice value, final int code) {
                value.close();
                // The two in-use codes map to the busy message; any other code is appended to the
                // generic start error.
                failIf(ticket, code == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE
                    || code == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE
                    ? copy.text(NativeCopy.Message.CAMERA_BUSY)
                    : copy.text(NativeCopy.Message.START_ERROR) + code + ")");
            }
        }, worker);
    }

    /**
     * Picks the largest area at or below target, or the smallest one if all exceed it. Trace with
     * target 2073600 and [4000×3000, 1920×1080, 1280×720]: start at 4000×3000, take 1920×1080
     * (fits and the current one is over target), then keep it because 921600 is smaller. With
     * [4000×3000, 3000×2000], 3000×2000 is taken as the smaller oversize.
     */
    private Size chooseSize(final Size[] values, final int target) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException(copy.text(NativeCopy.Message.NO_RESOLUTION));
        }
        Size selected = values[0];
        for (final Size candidate : values) {
            // Areas are computed as long so the width times height multiplication cannot overflow
            // int.
            final long area = (long) candidate.getWidth() * candidate.getHeight();
            final long selectedArea = (long) selected.getWidth() * selected.getHeight();
            if ((
                area <= target && (selectedArea > target || area > selectedArea)
            ) || (
                selectedArea > target && area < selectedArea
            )) selected = candidate;
        }
        return selected;
    }

    /**
     * Runs on the worker. It opens the UVC device through the granted USB connection, picks a
     * preview size and starts streaming into the TextureView surface. USB previews get no
     * rotation.
     */
    private void openUsb(
        final Device device,
        final SurfaceTexture output,
        final int ticket
    ) throws Exception {
        final UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        final UsbDevice item = usb.getDeviceList().get(device.id.substring(4));
        if (item == null || !usb.hasPermission(item)) {
            throw new IllegalStateException(copy.text(NativeCopy.Message.CHECK_USB));
        }
        final UVCParam parameters = new UVCParam();
        parameters.setQuirks(UVCCamera.getRecommendedPlatformQuirks());
        usbCamera = new UVCCamera(parameters);
        final int openError = usbCamera.open(new USBMonitor.UsbControlBlock(usb, item));
        // A nonzero open result becomes an exception, which restart's worker task turns into the
        // open-failed message.
        if (openError != 0) throw new IllegalStateException("UVC_" + openError);
        com.serenegiant.usb.Size best = null;
        // The largest area within 1920×1080 wins. For example, from 640×480, 1280×720 and
        // 2592×1944, 1280×720 is chosen. If none fit, best stays null and the device keeps its
        // current preview size.
        for (final com.serenegiant.usb.Size size : usbCamera.getSupportedSizeList()) {
            if (
                size.width <= 1920 && size.height <= 1080 &&
                    (best == null || size.width * size.height > best.width * best.height)
            ) best = size;
        }
        if (best != null) usbCamera.setPreviewSize(best);
        // The size is read back from the camera because it is what the buffer and NV21 math must
        // use.
        final com.serenegiant.usb.Size size = usbCamera.getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        previewRotation = 0;
        output.setDefaultBufferSize(previewWidth, previewHeight);
        surface = new Surface(output);
        usbCamera.setPreviewDisplay(surface);
        main.post(this::layoutPreview);
        usbCamera.startPreview();
        // UVC has no session callback, so streaming is set as soon as startPreview returns.
        streaming = true;
    }

    /**
     * captureUsb arms it, the first frame claims it with compareAndSet, and stopPipeline and
     * release clear it. Together these let at most one frame per arming become a photo.
     */
    private final AtomicBoolean usbCapture = new AtomicBoolean();

    /**
     * Called on the worker from capture(). It registers a frame callback that copies one frame and
     * hands JPEG encoding back to the worker.
     */
    private void captureUsb(final Device device, final int ticket) {
        // The size is captured now so the callback uses the dimensions the stream was opened with.
        final int width = previewWidth;
        final int height = previewHeight;
        usbCapture.set(true);
        usbCamera.setFrameCallback(frame -> {
            if (ticket != generation || !usbCapture.compareAndSet(true, false)) return;
            final int size = frame.remaining();
            // An NV21 frame needs width × height × 3/2 bytes. For 1280×720 that is 921600 luma
            // plus 460800 chroma, 1382400 in total. A shorter frame means a different layout,
            // which is reported as a format error.
            if (size < width * height * 3 / 2) {
                failIf(ticket, copy.text(NativeCopy.Message.USB_FORMAT));
                return;
            }
            final byte[] bytes = new byte[width * height * 3 / 2];
            frame.get(bytes);
            // The frame callback is removed first so no further frames arrive. Encoding then runs
            // on the worker, and only if the generation is still current.
            worker.post(() -> {
                if (ticket != generation) return;
                try {
                    if (usbCamera != null) usbCamera.setFrameCallback(null, 0);
                    final ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                    final YuvImage yuv = new YuvImage(
                        bytes,
                        ImageFormat.NV21,
                        width,
                        height,
                        null
                    );
                    // Encodes at quality 92; a false result is turned into the USB conversion
                    // failure.
                    if (!yuv.compressToJpeg(
                        new Rect(0, 0, width, height),
                        92,
                        encoded
                    )) throw new IllegalStateException();
                    finishPhoto(ticket, device.id, "uvc", encoded.toByteArray(), width, height);
                } catch (final Exception error) {
                    failIf(ticket, copy.text(NativeCopy.Message.USB_CONVERT));
                }
            });
        }, 3);
    }

    /**
     * Fits the preview buffer inside the viewport with its aspect ratio kept, letterboxing any
     * leftover space. Example: a 1080×1920 viewport with a 1280×720 buffer, sensor at 90 and
     * display at 0. This swaps the buffer to 720×1280 and gives scale = min(1080/720, 1920/1280) =
     * 1.5, so each axis ends at exactly 1.0 and fills the view.
     */
    private void layoutPreview() {
        if (closed || viewport == null || texture == null) return;
        final int width = viewport.getWidth();
        final int height = viewport.getHeight();
        if (width <= 0 || height <= 0 || previewWidth <= 0 || previewHeight <= 0) return;
        final boolean usb = selected != null && selected.usb;
        // Sensors mounted at 90 or 270 deliver frames sideways, so the buffer's width and height
        // swap; USB frames are never swapped.
        final boolean swapped = !usb && sensorOrientation % 180 != 0;
        final float bufferWidth = swapped ? previewHeight : previewWidth;
        final float bufferHeight = swapped ? previewWidth : previewHeight;
        // Camera2 previews are counter-rotated by the display angle. A 90 or 270 turn also swaps
        // which buffer side is compared with the view width.
        final int rotation = usb ? 0 : displayDegrees;
        final boolean turned = rotation % 180 != 0;
        final float scale = Math.min(
            width / (turned ? bufferHeight : bufferWidth),
            height / (turned ? bufferWidth : bufferHeight)
        );
        final ViewGroup.LayoutParams existing = texture.getLayoutParams();
        // The texture stays at match_parent; all fitting is done by the matrix below.
        if (
            existing.width != ViewGroup.LayoutParams.MATCH_PARENT ||
                existing.height != ViewGroup.LayoutParams.MATCH_PARENT
        ) {
            texture.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            ));
        }
        // View rotation is reset so the matrix is the only rotation applied.
        texture.setRotation(0);
        final Matrix transform = new Matrix();
        // The steps are: move the view centre to the origin, undo TextureView's stretch so units
        // become buffer pixels, rotate, scale uniformly to fit, then move back to the centre.
        transform.postTranslate(-width / 2f, -height / 2f);
        transform.postScale(bufferWidth / width, bufferHeight / height);
        transform.postRotate(-rotation);
        transform.postScale(scale, scale);
        transform.postTranslate(width / 2f, height / 2f);
        texture.setTransform(transform);
    }

    /**
     * Locks the UI and asks the worker for one still, from the UVC frame callback or a Camera2
     * capture, with a 12-second timeout.
     */
    private void capture() {
        if (!ready || capturing || closed || paused) return;
        capturing = true;
        take.setEnabled(false);
        take.setText(copy.text(NativeCopy.Message.CAPTURING));
        // The spinner is locked so a device change cannot interrupt the shot; stopPipeline unlocks
        // it again.
        selection.setEnabled(false);
        message.setText(copy.text(NativeCopy.Message.SAVING));
        final int ticket = generation;
        worker.post(() -> {
            if (ticket != generation) return;
            try {
                if (usbCamera != null) {
                    // A live UVC camera means the selected device is USB; Camera2 capture is
                    // skipped.
                    captureUsb(selected, ticket);
                    return;
                }
                if (camera == null || session == null || jpeg == null) {
                    failIf(ticket, copy.text(NativeCopy.Message.NOT_READY));
                    return;
                }
                final CaptureRequest.Builder request = camera.createCaptureRequest(
                    CameraDevice.TEMPLATE_STILL_CAPTURE
                );
                request.addTarget(jpeg.getSurface());
                // Camera2 quality is 94. The orientation uses the same formula as the preview
                // rotation, so the saved image is tagged upright for the current display angle.
                request.set(CaptureRequest.JPEG_QUALITY, (byte) 94);
                request.set(
                    CaptureRequest.JPEG_ORIENTATION,
                    (sensorOrientation - (front ? -displayDegrees : displayDegrees) + 360) % 360
                );
                session.capture(request.build(), new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureFailed(
                        final CameraCaptureSession value,
                        final CaptureRequest item,
                        final CaptureFailure failure
                    ) {
                        failIf(ticket, copy.text(NativeCopy.Message.SHOT_FAILED));
                    }
                }, worker);
            } catch (final Exception error) {
                failIf(ticket, copy.text(NativeCopy.Message.SHOT_INCOMPLETE));
            }
        });
        // If the capture is still pending after 12 seconds in the same generation, the pipeline
        // stops with a timeout message.
        main.postDelayed(() -> {
            if (ticket == generation && capturing && !closed) {
                fail(copy.text(NativeCopy.Message.SHOT_TIMEOUT));
            }
        }, 12000);
    }

    /**
     * Builds the JSON on the calling thread and posts delivery to the main thread. The ticket is
     * checked again there, because a stop or pause may land in between.
     */
    private void finishPhoto(
        final int ticket,
        final String cameraId,
        final String source,
        final byte[] bytes,
        final int width,
        final int height
    ) throws Exception {
        if (ticket != generation || closed || paused) return;
        // NO_WRAP keeps the Base64 text on one line; capturedAt is milliseconds since the epoch.
        final JSONObject response = new JSONObject()
            .put("sessionId", requestId)
            .put("status", "captured")
            .put("cameraId", cameraId)
            .put("source", source)
            .put("mime", "image/jpeg")
            .put("jpegBase64", Base64.encodeToString(bytes, Base64.NO_WRAP))
            .put("width", width)
            .put("height", height)
            .put("capturedAt", System.currentTimeMillis());
        main.post(() -> {
            if (ticket == generation && !closed && !paused) {
                // completed is set before close so this path can never also report a cancellation.
                // close(false) runs before the listener sees the photo.
                completed = true;
                close(false);
                listener.result(response);
            }
        });
    }

    /**
     * Moves failures found on the worker to the main thread and drops them if the ticket has gone
     * stale.
     */
    private void failIf(final int ticket, final String text) {
        main.post(() -> {
            if (ticket == generation && !closed) fail(text);
        });
    }

    /**
     * Stops the camera but keeps the dialog open with the message, so the user can Reconnect or
     * pick another device.
     */
    private void fail(final String text) {
        if (closed) return;
        stopPipeline();
        if (message != null) message.setText(text);
    }

    /**
     * Runs on the worker, closing the session before the camera and then the reader. Close errors
     * are swallowed and fields are nulled, so a repeated call does nothing. The Surface is
     * released last, after every producer writing to it is gone.
     */
    private void release() {
        usbCapture.set(false);
        if (session != null) {
            try { session.close(); } catch (final Exception ignored) { }
            session = null;
        }
        if (camera != null) {
            try { camera.close(); } catch (final Exception ignored) { }
            camera = null;
        }
        if (jpeg != null) {
            try { jpeg.close(); } catch (final Exception ignored) { }
            jpeg = null;
        }
        if (usbCamera != null) {
            try {
                usbCamera.setFrameCallback(null, 0);
                usbCamera.destroy();
            } catch (final Exception | LinkageError ignored) { }
            usbCamera = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Only the first call acts. It marks closed, invalidates the generation, clears main-thread
     * work, unregisters listeners, dismisses the dialog, tears down the worker, and reports
     * cancellation when asked and no photo was delivered.
     */
    void close(final boolean cancelled) {
        if (closed) return;
        closed = true;
        generation++;
        ready = false;
        capturing = false;
        // Drops pending watchdogs and any failIf or photo delivery already posted to the main
        // thread.
        main.removeCallbacksAndMessages(null);
        if (displays != null) {
            displays.unregisterDisplayListener(displayListener);
            displays = null;
        }
        if (registered) {
            try { activity.unregisterReceiver(usbPermission); } catch (final Exception ignored) { }
            registered = false;
        }
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        // Resources are released on the worker, which then quits.
        worker.post(() -> {
            // release is the last task posted to the worker; quitSafely lets earlier tasks finish
            // first, and posts after it are not run.
            release();
            thread.quitSafely();
        });
        // A photo already handed to the listener suppresses the cancelled result.
        if (cancelled && !completed) {
            try {
                listener.result(new JSONObject()
                    .put("sessionId", requestId)
                    .put("status", "cancelled"));
            } catch (final Exception ignored) {
                // The cancellation result could not be built.
            }
        }
    }

    /**
     * Catches rotation changes that do not recreate the activity. Only Camera2 previews restart,
     * and only when the rotation in degrees differs from the last sampled value.
     */
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(final int id) {
        }

        @Override
        public void onDisplayChanged(final int id) {
            if (
                !closed && !paused && selected != null && !selected.usb &&
                    activity.getWindowManager().getDefaultDisplay().getRotation() * 90
                        != displayDegrees
            ) restart();
        }

        @Override
        public void onDisplayRemoved(final int id) {
        }
    };

    /**
     * Any response clears waitingUsb, even one for another device. A denial fails the session; a
     * grant restarts unless paused, in which case resume will restart because waitingUsb is now
     * false.
     */
    private final BroadcastReceiver usbPermission = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!USB_PERMISSION.equals(intent.getAction()) || closed) return;
            waitingUsb = false;
            final UsbDevice item = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (
                item == null || selected == null ||
                    !selected.id.equals("usb:" + item.getDeviceName())
            ) return;
            if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                fail(copy.text(NativeCopy.Message.USB_DENIED));
            } else if (!paused) {
                restart();
            }
        }
    };

    /**
     * One spinner entry. id is the Camera2 id or "usb:" plus the USB device name, and preferred
     * marks front and external lenses for the first selection.
     */
    private static final class Device {
        final String id;
        final String label;
        final boolean usb;
        final boolean preferred;

        Device(
            final String id,
            final String label,
            final boolean usb,
            final boolean preferred
        ) {
            this.id = id;
            this.label = label;
            this.usb = usb;
            this.preferred = preferred;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
