/*
 * Captures microphone audio on Android for two logical sessions, A and B, and reports status,
 * level, audio chunks and errors through the Events callback. start checks the request and the
 * selected devices and creates Recorder objects: one stereo recorder carrying both sessions in
 * stereo-split mode, otherwise one mono recorder per session. If a Bluetooth device is chosen,
 * start routes it as the communication device, then launches each new recorder. Each recorder runs
 * a reader thread and a watchdog thread. The reader holds back audio until the actual input route
 * matches the selection, then emits fixed-length segments. The recorder list, enabled sessions,
 * mode and communication route are shared with those threads under this object's lock; stop,
 * stopAll, devicesRemoved and each reader's finally block tear them down.
 */
package com.talrenia.mirrorbear;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class AudioCapture {
    /**
     * Receives event names "audioStatus", "audioLevel", "audioChunk" and "audioError" with JSON
     * payloads; most calls are made while holding this object's lock.
     */
    interface Events { void send(String event, JSONObject data); }

    private final Context context;
    private final Events events;
    private final AudioManager manager;
    /**
     * Sessions the caller currently wants delivered; only key presence matters. Recorder threads
     * skip any session missing here, so removing a key silences it even while a stereo recorder
     * keeps running.
     */
    private final ConcurrentHashMap<String, Boolean> enabled = new ConcurrentHashMap<>();
    /**
     * Read and changed only inside synchronized methods or synchronized(AudioCapture.this) blocks,
     * because recorder threads also remove themselves from it.
     */
    private final List<Recorder> recorders = new ArrayList<>();
    /**
     * Mode of the running recorders, or "" when none run; start refuses a different mode while any
     * recorder exists.
     */
    private String mode = "";
    /**
     * Id of the Bluetooth device set as the communication device, or -1; at most one is held at a
     * time.
     */
    private int communicationId = -1;
    /**
     * Audio mode saved before switching to MODE_IN_COMMUNICATION, restored when the Bluetooth
     * route is released.
     */
    private int previousMode = AudioManager.MODE_NORMAL;

    AudioCapture(Context context, Events events) {
        this.context = context; this.events = events;
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Validates and applies a start request, returning at once with state "starting"; route checks
     * and audio delivery happen later on the recorder threads. A repeat call may add the missing
     * session to running capture or relabel running sessions with a new captureId, but may not
     * change mode, device or diagnostic run.
     */
    synchronized JSONObject start(JSONObject request) throws Exception {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("먼저 마이크 권한을 허용해 주세요.");
        }
        // Defaults are stereo-split mode and session "both", which is upper-cased to "BOTH".
        String requestedMode = request.optString("mode", "stereo-split");
        String session = request.optString("sessionId", "both").toUpperCase(Locale.ROOT);
        boolean diagnosticOnly = request.optBoolean("diagnosticOnly", false);
        String captureId = request.optString("captureId", UUID.randomUUID().toString());
        String diagnosticRunId = request.optString("diagnosticRunId", captureId);
        // Both ids are echoed in every event payload, so their length is bounded here.
        if (captureId.length() > 100 || diagnosticRunId.length() > 100) throw new IllegalArgumentException("오디오 요청 ID가 너무 깁니다.");
        int deviceA = request.optInt("deviceA", -1);
        int deviceB = request.optInt("deviceB", -1);
        // Drops the device that the mode will not use: single-input keeps only the named session's
        // device, and stereo-split keeps only deviceA, since one stereo device carries both
        // sessions. For example, stereo-split with deviceA 7 and deviceB 9 continues with deviceB
        // -1.
        if (requestedMode.equals("single-input")) {
            if (session.equals("A")) deviceB = -1;
            else if (session.equals("B")) deviceA = -1;
        } else if (requestedMode.equals("stereo-split")) deviceB = -1;
        // Negative ids skip the lookup and leave the device null.
        AudioDeviceInfo a = deviceA < 0 ? null : AudioDevices.selected(context, manager, deviceA);
        AudioDeviceInfo b = deviceB < 0 ? null : AudioDevices.selected(context, manager, deviceB);
        // The policy check runs before any state is touched, so a rejected selection leaves
        // running capture as it was.
        AudioPolicy.validateSelection(requestedMode, session, deviceA, deviceB, a != null && AudioDevices.usb(a), b != null && AudioDevices.usb(b),
                a != null && AudioDevices.bluetooth(a), b != null && AudioDevices.bluetooth(b), a == null ? new int[0] : a.getChannelCounts());
        if (!recorders.isEmpty() && !mode.equals(requestedMode)) throw new IllegalStateException("모드를 바꾸기 전에 모든 입력을 중지해 주세요.");
        // Live capture and a diagnostic test never share recorders, and two diagnostic runs with
        // different ids cannot overlap.
        for (Recorder recorder : recorders) {
            if (recorder.diagnosticOnly != diagnosticOnly || (diagnosticOnly && !recorder.diagnosticRunId.equals(diagnosticRunId)))
                throw new IllegalStateException("진행 중인 마이크 입력을 중지한 뒤 테스트를 시작해 주세요.");
        }
        // While something runs in single-input mode, only a session that already has its own
        // recorder is accepted. "BOTH" never matches a recorder session, so it is refused too.
        if (requestedMode.equals("single-input") && !recorders.isEmpty() && find(session) == null)
            throw new IllegalStateException("단일 마이크는 한쪽씩 사용합니다. 다른 쪽 입력을 먼저 중지해 주세요.");
        // Diagnostic segments are clamped to 100–400 ms (default 200) and live segments to
        // 400–5000 ms (default 1200). For example, a diagnostic 50 becomes 100 and a live 9000
        // becomes 5000.
        int segmentMs = diagnosticOnly
                ? Math.max(100, Math.min(400, request.optInt("segmentMs", 200)))
                : Math.max(400, Math.min(5000, request.optInt("segmentMs", 1200)));
        boolean wantA = session.equals("A") || session.equals("BOTH");
        boolean wantB = session.equals("B") || session.equals("BOTH");
        List<Recorder> created = new ArrayList<>();
        // Stereo-split uses a single two-channel recorder labelled "AB". A later start is accepted
        // only if it names that same device.
        if (requestedMode.equals("stereo-split")) {
            if (recorders.isEmpty()) created.add(new Recorder(a, 2, "AB", segmentMs, requestedMode, diagnosticOnly, diagnosticRunId));
            else if (recorders.get(0).requested.getId() != deviceA) throw new IllegalStateException("수신기를 바꾸기 전에 입력을 중지해 주세요.");
        } else {
            // Running mono recorders must keep their devices. Because && binds tighter than ||,
            // each side checks one session. Recorders are then created only for wanted sessions
            // that lack one.
            if (find("A") != null && find("A").requested.getId() != deviceA || find("B") != null && find("B").requested.getId() != deviceB)
                throw new IllegalStateException("장치를 바꾸기 전에 입력을 중지해 주세요.");
            if (wantA && find("A") == null) created.add(new Recorder(a, 1, "A", segmentMs, requestedMode, diagnosticOnly, diagnosticRunId));
            if (wantB && find("B") == null) created.add(new Recorder(b, 1, "B", segmentMs, requestedMode, diagnosticOnly, diagnosticRunId));
        }
        // Bluetooth routing happens before the new recorders are stored, so a failure here leaves
        // them unlisted and never launched.
        for (Recorder recorder : created) if (AudioDevices.bluetooth(recorder.requested)) selectCommunication(recorder.requested);
        // Recorders are listed before launch because their threads drop status and audio for any
        // recorder not in the list.
        mode = requestedMode; recorders.addAll(created);
        if (wantA) enabled.put("A", true);
        if (wantB) enabled.put("B", true);
        // Every listed recorder is relabelled, including running ones, so events for a wanted
        // session carry the newest captureId.
        for (Recorder recorder : recorders) {
            if (wantA && (recorder.session.equals("A") || recorder.session.equals("AB"))) recorder.captureIds.put("A", captureId);
            if (wantB && (recorder.session.equals("B") || recorder.session.equals("AB"))) recorder.captureIds.put("B", captureId);
        }
        // Only new recorders get threads; running ones keep reading.
        for (Recorder recorder : created) recorder.launch();
        return new JSONObject().put("state", "starting").put("mode", mode).put("captureId", captureId)
                .put("diagnosticOnly", diagnosticOnly).put("diagnosticRunId", diagnosticOnly ? diagnosticRunId : JSONObject.NULL)
                .put("routeVerified", false).put("channelSeparationVerified", false)
                .put("note", "실제 입력 경로와 무음 처리 여부를 검사한 뒤에만 오디오를 전달합니다.");
    }

    /**
     * Makes the Bluetooth device the communication device in MODE_IN_COMMUNICATION. The current
     * mode is saved first so it can be restored, and the same device is accepted again without
     * change.
     */
    private void selectCommunication(AudioDeviceInfo device) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) throw new IllegalArgumentException("Bluetooth 선택은 Android 12 이상에서 지원합니다. USB 수신기 또는 유선 입력을 사용해 주세요.");
        if (!AudioDevices.permission(context)) throw new SecurityException("Bluetooth 입력을 사용하려면 근처 기기 권한을 허용해 주세요.");
        if (!device.isSink()) throw new IllegalArgumentException("Bluetooth 통신 장치를 다시 선택해 주세요.");
        if (communicationId == device.getId()) return;
        if (communicationId != -1) throw new IllegalStateException("Bluetooth 통신 경로는 하나만 사용할 수 있습니다.");
        int currentMode = manager.getMode();
        // Refuses to take over audio while a call or communication session already holds the mode.
        if (currentMode == AudioManager.MODE_IN_CALL || currentMode == AudioManager.MODE_IN_COMMUNICATION)
            throw new IllegalStateException("다른 통화가 오디오를 사용 중입니다. 통화를 마친 뒤 시작해 주세요.");
        previousMode = currentMode; manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Catches the IllegalStateException thrown just below as well as platform errors, undoes
        // the device and mode change, and rethrows.
        try {
            if (!manager.setCommunicationDevice(device)) throw new IllegalStateException("선택한 Bluetooth 통신 장치를 연결하지 못했습니다.");
            communicationId = device.getId();
        } catch (RuntimeException e) {
            manager.clearCommunicationDevice(); manager.setMode(previousMode); throw e;
        }
    }

    /**
     * Releases the communication route only when no listed recorder still uses Bluetooth. It
     * restores the saved mode only if the mode is still MODE_IN_COMMUNICATION, ignores platform
     * errors, and always clears the id.
     */
    private void releaseCommunicationIfUnused() {
        if (communicationId < 0) return;
        for (Recorder recorder : recorders) if (AudioDevices.bluetooth(recorder.requested)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) try {
            manager.clearCommunicationDevice(); if (manager.getMode() == AudioManager.MODE_IN_COMMUNICATION) manager.setMode(previousMode);
        } catch (RuntimeException ignored) {}
        communicationId = -1;
    }

    /**
     * Matches session labels exactly, so the stereo "AB" recorder is never returned for "A" or
     * "B".
     */
    private Recorder find(String session) { for (Recorder recorder : recorders) if (recorder.session.equals(session)) return recorder; return null; }

    /**
     * Works in two passes. First it removes sessions from enabled; then it closes each recorder
     * that has no enabled session left. A stereo recorder ends only when neither A nor B remains.
     * For example, if stereo capture runs A and B and A is stopped, B stays enabled, the recorder
     * keeps running and the state is "partial".
     */
    synchronized JSONObject stop(JSONObject request) throws Exception {
        String session = request.optString("sessionId", "both").toUpperCase(Locale.ROOT);
        String captureId = request.optString("captureId", "");
        for (String target : new String[]{"A", "B"}) {
            // "A" or "B" targets only that session; any other value, such as "BOTH", targets both.
            if (!session.equals(target) && (session.equals("A") || session.equals("B"))) continue;
            for (Recorder recorder : recorders) {
                // An empty captureId stops any capture of the session; otherwise only the matching
                // current id does, so a stale stop cannot end a newer capture.
                if (recorder.captureIds.containsKey(target)
                        && (captureId.isEmpty() || captureId.equals(recorder.captureIds.get(target))))
                    enabled.remove(target);
            }
        }
        // close only signals the thread; its finally block releases the AudioRecord. That block
        // finds the recorder already unlisted here and leaves enabled alone.
        recorders.removeIf(recorder -> {
            boolean remove = recorder.session.equals("AB") ? enabled.isEmpty() : !enabled.containsKey(recorder.session);
            if (remove) recorder.close();
            return remove;
        });
        if (recorders.isEmpty()) mode = "";
        releaseCommunicationIfUnused();
        return new JSONObject().put("state", enabled.isEmpty() ? "stopped" : "partial");
    }

    /**
     * Ends every recorder without sending an event; each thread releases its own AudioRecord.
     */
    synchronized void stopAll() {
        enabled.clear();
        for (Recorder recorder : recorders) recorder.close();
        recorders.clear(); mode = ""; releaseCommunicationIfUnused();
    }

    /**
     * Builds the error payload from the first recorder before stopAll clears the recorders and ids
     * it reads, then sends one "audioError" with code CAPTURE_STOPPED. With nothing running, no
     * event is sent.
     */
    synchronized void stopAll(String message) {
        if (recorders.isEmpty()) { stopAll(); return; }
        JSONObject details = failureDetails(recorders.get(0),
                "CAPTURE_STOPPED", message);
        stopAll();
        events.send("audioError", details);
    }

    /**
     * A recorder is hit if the removed device is either the device it asked for or the device its
     * last segment was routed to. The method returns right after stopAll, because stopAll clears
     * the list being iterated.
     */
    synchronized void devicesRemoved(AudioDeviceInfo[] removed) {
        for (AudioDeviceInfo removedDevice : removed) {
            for (Recorder recorder : recorders) {
                if (recorder.requested.getId() != removedDevice.getId()
                        && recorder.lastRoutedId != removedDevice.getId()) continue;
                stopAll("사용 중인 마이크 연결이 해제되었습니다. 장치를 다시 선택해 주세요."); return;
            }
        }
    }

    /**
     * Details the failing recorder, plus a "routes" array for every recorder and the captureIds of
     * all sessions merged together. The sessionId is "AB" for dual- modes or stereo capture. Any
     * JSON failure yields an empty object.
     */
    private JSONObject failureDetails(Recorder recorder, String code, String message) {
        try {
            JSONObject details = recorder.details(recorder.session, recorder.routed())
                    .put("sessionId", mode.startsWith("dual-") || recorder.channels == 2 ? "AB" : recorder.session)
                    .put("code", code)
                    .put("message", message).put("mode", recorder.captureMode);
            JSONArray routes = new JSONArray();
            JSONObject captureIds = new JSONObject();
            for (Recorder item : recorders) {
                routes.put(item.details(item.session, item.routed()));
                for (Map.Entry<String, String> entry : item.captureIds.entrySet())
                    captureIds.put(entry.getKey(), entry.getValue());
            }
            return details.put("routes", routes).put("captureIds", captureIds);
        } catch (Exception ignored) {}
        return new JSONObject();
    }

    /**
     * Skips recorders that are already closed or unlisted, so a failure seen by both the reader
     * and the watchdog tears down and reports only once.
     */
    private synchronized void failed(Recorder recorder, Exception error) {
        if (!recorder.active || !recorders.contains(recorder)) return;
        String code = error instanceof CaptureFailure ? ((CaptureFailure) error).code
                : "AUDIO_CAPTURE_FAILED";
        JSONObject details = failureDetails(recorder, code,
                error.getMessage() == null ? "마이크 입력 실패" : error.getMessage());
        stopAll();
        events.send("audioError", details);
    }

    /**
     * Called by a reader once its own segment is ready. Outside dual- modes, or with fewer than
     * two recorders, it passes at once. Otherwise every member must be ready and still routed to
     * its own device, and consecutive members must use distinct routes. A collision throws into
     * the caller's loop, which reports it through failed.
     */
    private synchronized boolean verifyTogether(Recorder recorder) {
        if (!recorder.active || !recorders.contains(recorder)) return false;
        if (!mode.startsWith("dual-") || recorders.size() < 2) return true;
        int previousRoute = -1;
        for (Recorder member : recorders) {
            if (!member.routeReady) return false;
            AudioDeviceInfo routed = member.routed();
            if (routed == null || !member.matches(routed)) {
                // Clearing the member's flag makes its own reader verify the route again before it
                // delivers.
                member.routeReady = false;
                return false;
            }
            if (previousRoute >= 0 && !AudioPolicy.distinctRoutes(previousRoute, routed.getId()))
                throw new CaptureFailure("AUDIO_DUAL_ROUTE_COLLISION",
                        "두 입력이 같은 마이크로 연결됐습니다. 이 기기의 독립 입력 지원을 확인해 주세요.");
            previousRoute = routed.getId();
        }
        return true;
    }

    /**
     * Carries the error code placed in "audioError" payloads; other exceptions are reported as
     * AUDIO_CAPTURE_FAILED.
     */
    private static final class CaptureFailure extends IllegalStateException {
        final String code;
        CaptureFailure(String code, String message) { super(message); this.code = code; }
    }

    /**
     * Owns one AudioRecord with mono or stereo channels, plus its reader and watchdog threads. Its
     * session is "A", "B" or "AB".
     */
    private final class Recorder implements Runnable {
        final AudioDeviceInfo requested; final int channels; final String session, captureMode;
        final int segmentMs;
        final boolean diagnosticOnly;
        final String diagnosticRunId;
        /**
         * Per logical session: captureIds holds the current capture id, states the last status
         * sent (so repeats are suppressed), and signals the level monitor, which is reset on each
         * "starting" status.
         */
        final ConcurrentHashMap<String, String> captureIds = new ConcurrentHashMap<>(), states = new ConcurrentHashMap<>();
        final ConcurrentHashMap<String, AudioInputMonitor> signals = new ConcurrentHashMap<>();
        /**
         * rate is set by prepare; hardwareChannels and audioSessionId stay -1 until known.
         */
        int rate, hardwareChannels = -1, audioSessionId = -1; volatile AudioRecord audio; volatile boolean active;
        /**
         * sequence counts delivered segments; both halves of a stereo segment share the same
         * number.
         */
        Thread thread, watchdog; AudioInputMonitor monitor; long sequence; volatile boolean routeReady;
        /**
         * Route of the last delivered segment, read by devicesRemoved on another thread.
         */
        volatile int lastRoutedId = -1;
        Recorder(AudioDeviceInfo device, int channels, String session, int segmentMs, String captureMode,
                boolean diagnosticOnly, String diagnosticRunId) {
            requested = device; this.channels = channels; this.session = session; this.segmentMs = segmentMs;
            this.captureMode = captureMode; this.diagnosticOnly = diagnosticOnly;
            this.diagnosticRunId = diagnosticRunId;
        }

        /**
         * Tries sample rates in the order 48000, 16000, 44100, 32000, 8000 and keeps the first
         * record that initializes with the requested channel count. Non-Bluetooth records must
         * also accept the preferred device; Bluetooth relies on the communication route instead.
         * The buffer is the larger of four minimum buffers and one second of 16-bit audio, for
         * example 48000×2×2 = 192000 bytes for stereo at 48 kHz.
         */
        void prepare() {
            int mask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            for (int sampleRate : new int[]{48000, 16000, 44100, 32000, 8000}) {
                int minimum = AudioRecord.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT);
                if (minimum <= 0) continue;
                try {
                    AudioRecord.Builder builder = new AudioRecord.Builder()
                            .setAudioSource(AudioDevices.bluetooth(requested) ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.VOICE_RECOGNITION)
                            .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(mask).build())
                            .setBufferSizeInBytes(Math.max(minimum * 4, sampleRate * channels * 2));
                    // setPrivacySensitive exists only from API 30, so older versions skip it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) builder.setPrivacySensitive(false);
                    AudioRecord record = builder.build();
                    if (record.getState() != AudioRecord.STATE_INITIALIZED || record.getChannelCount() != channels
                            || (!AudioDevices.bluetooth(requested) && !record.setPreferredDevice(requested))) { record.release(); continue; }
                    audio = record; rate = record.getSampleRate(); return;
                } catch (RuntimeException ignored) {}
            }
            throw new IllegalStateException("선택 장치의 " + channels + "채널 PCM 입력을 열 수 없습니다. 수신기 모드·USB 전원·통화 사용 여부를 확인해 주세요.");
        }

        /**
         * active is set before either thread starts, because both loops end once it is false. The
         * monitor starts timing at launch. The watchdog checks every 100 ms and reports
         * AUDIO_INPUT_TIMEOUT once input is overdue. It runs as a daemon so it never keeps the
         * process alive.
         */
        void launch() {
            active = true;
            monitor = new AudioInputMonitor(SystemClock.elapsedRealtime());
            thread = new Thread(this, "MirrorBear-audio-" + session);
            watchdog = new Thread(() -> {
                try {
                    while (active) {
                        Thread.sleep(100);
                        if (active && monitor.inputTimedOut(SystemClock.elapsedRealtime())) {
                            failed(this, new CaptureFailure("AUDIO_INPUT_TIMEOUT",
                                    "마이크에서 8초 동안 음성 데이터가 들어오지 않았습니다. "
                                            + "마이크 연결·음소거·Android 마이크 권한을 확인해 주세요."));
                            return;
                        }
                    }
                } catch (InterruptedException ignored) {}
            }, "MirrorBear-audio-watch-" + session);
            watchdog.setDaemon(true);
            thread.start(); watchdog.start();
        }
        /**
         * Signals and unblocks the threads without waiting for them. Releasing the AudioRecord is
         * left to the reader's finally block.
         */
        void close() {
            active = false; routeReady = false;
            if (watchdog != null) watchdog.interrupt();
            if (thread != null) thread.interrupt();
            AudioRecord record = audio;
            if (record != null) try { record.stop(); } catch (RuntimeException ignored) {}
        }
        /**
         * Returns null before prepare succeeds or when the platform query throws.
         */
        AudioDeviceInfo routed() { try { return audio == null ? null : audio.getRoutedDevice(); } catch (RuntimeException e) { return null; } }

        /**
         * A non-Bluetooth route must have the requested id. A Bluetooth route needs API 31, and is
         * judged from the requested and current communication device ids, the device types and the
         * addresses.
         */
        boolean matches(AudioDeviceInfo routed) {
            if (!AudioDevices.bluetooth(requested)) return routed.getId() == requested.getId();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
            AudioDeviceInfo current = AudioCapture.this.manager.getCommunicationDevice();
            return AudioPolicy.communicationRouteMatches(requested.getId(),
                    current == null ? -1 : current.getId(), requested.getType(), routed.getType(),
                    AudioDevices.address(requested), AudioDevices.address(routed));
        }

        /**
         * Waits for Bluetooth routing, opens and starts recording, then loops: it reads without
         * blocking into pcm and checks the route before and after each read. Audio from an
         * unverified route is drained and discarded. Each full segment is checked for silencing
         * and hardware channels, waits for the other dual- member, and is sent per session.
         */
        @Override public void run() {
            try {
                // Wait until the Bluetooth communication device is actually active.
                if (AudioDevices.bluetooth(requested) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Allows 30 seconds, polled every 100 ms, for the Bluetooth device to become
                    // the current communication device.
                    long commsDeadline = System.nanoTime() + 30_000_000_000L;
                    while (active) {
                        AudioDeviceInfo current = AudioCapture.this.manager.getCommunicationDevice();
                        if (current != null && current.getId() == requested.getId()) break;
                        if (System.nanoTime() > commsDeadline) throw new IllegalStateException(
                                "Bluetooth 통신 경로 연결 시간이 초과되었습니다. 다시 연결하거나 USB 수신기를 사용해 주세요.");
                        Thread.sleep(100);
                    }
                }
                status("starting", null);
                // A close during the wait or during prepare ends the thread before recording
                // starts.
                if (!active) return;
                prepare();
                if (!active) return;
                audioSessionId = audio.getAudioSessionId();
                audio.startRecording();
                if (audio.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IllegalStateException("녹음을 시작할 수 없습니다.");
                }
                // Counts interleaved shorts per segment. For example, 48000 Hz × 1200 ms / 1000 ×
                // 2 channels = 115200.
                int samples = rate * segmentMs / 1000 * channels;
                short[] pcm = new short[samples];
                // At least one second of audio, so each drain pass empties a large backlog.
                short[] drainBuffer = new short[Math.max(samples, rate * channels)];
                int filled = 0;
                while (active) {
                    long now = SystemClock.elapsedRealtime();
                    AudioDeviceInfo preRoute = routed();
                    // The route is checked both before and after the read, and the segment counts
                    // only if the monitor allows both.
                    boolean routePreviouslyVerified = monitor.routeAllowed(
                            preRoute != null && matches(preRoute), now);
                    int read = audio.read(pcm, filled, samples - filled,
                            AudioRecord.READ_NON_BLOCKING);
                    if (!active) return;
                    if (read < 0) throw new CaptureFailure("AUDIO_READ_FAILED",
                            "오디오 읽기 실패: " + read);
                    // Any data read refreshes the monitor, which keeps the watchdog from timing
                    // out.
                    if (read > 0) monitor.read(now);
                    AudioDeviceInfo postRoute = routed();
                    boolean routeReadyForThisSegment = monitor.routeAllowed(
                            postRoute != null && matches(postRoute), SystemClock.elapsedRealtime());
                    // On an unverified route this drains up to four buffers, reports "starting",
                    // and fails with AUDIO_ROUTE_MISMATCH once the monitor's route wait expires.
                    // Resetting filled drops any partial segment.
                    if (!routePreviouslyVerified || !routeReadyForThisSegment) {
                        routeReady = false;
                        // Drop audio captured on an unverified route.
                        int discarded = 0;
                        while (active && discarded < 4) {
                            int drained = audio.read(drainBuffer, 0, drainBuffer.length,
                                    AudioRecord.READ_NON_BLOCKING);
                            if (drained < 0) throw new CaptureFailure("AUDIO_READ_FAILED",
                                    "오디오 읽기 실패: " + drained);
                            if (drained == 0) break;
                            monitor.read(SystemClock.elapsedRealtime());
                            discarded++;
                        }
                        status("starting", postRoute);
                        if (monitor.routeTimedOut(SystemClock.elapsedRealtime())) {
                            throw new CaptureFailure("AUDIO_ROUTE_MISMATCH",
                                    "선택한 마이크와 실제 입력 경로가 다릅니다. 선택: "
                                            + safeName(requested) + " / 실제: "
                                            + (postRoute == null ? "확인되지 않음"
                                            : safeName(postRoute)) + ". "
                                            + (captureMode.startsWith("dual-")
                                                    ? "두 입력을 동시에 사용할 때 Android가 경로를 합치는지 입력 테스트에서 확인해 주세요."
                                                    : "마이크 연결과 선택한 장치를 다시 확인해 주세요."));
                        }
                        Thread.sleep(20);
                        filled = 0;
                        continue;
                    }
                    // Waits 20 ms when nothing is available instead of spinning on non-blocking
                    // reads.
                    if (read == 0) { Thread.sleep(20); continue; }
                    filled += read;
                    if (filled < samples) continue;
                    // From API 29 the record's own configuration shows silencing and hardware
                    // channels. Older versions find the configuration by matching the audio
                    // session id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        AudioRecordingConfiguration config = audio.getActiveRecordingConfiguration();
                        if (config != null) {
                            if (config.isClientSilenced()) throw new CaptureFailure("AUDIO_INPUT_SILENCED",
                                        "Android가 입력을 무음 처리했습니다. 다른 녹음·통화 앱과 시스템 마이크 차단 상태를 확인해 주세요.");
                            hardwareChannels = config.getFormat().getChannelCount();
                        }
                    } else {
                        for (AudioRecordingConfiguration config : AudioCapture.this.manager.getActiveRecordingConfigurations())
                            if (config.getClientAudioSessionId() == audio.getAudioSessionId())
                                hardwareChannels = config.getFormat().getChannelCount();
                    }
                    // Stereo capture delivers nothing unless the hardware is confirmed to provide
                    // two channels.
                    if (channels == 2 && !AudioPolicy.stereoHardwareVerified(hardwareChannels))
                        throw new IllegalStateException("실제 하드웨어의 2채널 입력을 확인할 수 없습니다. 모노·안전트랙 대신 송신기별 STEREO/SPLIT 모드를 설정해 주세요.");
                    lastRoutedId = postRoute.getId();
                    routeReady = true;
                    // Until every dual- member is ready, the completed segment is discarded and
                    // "starting" is shown.
                    if (!verifyTogether(this)) {
                        status("starting", postRoute);
                        filled = 0;
                        continue;
                    }
                    // Stereo splits channel 0 to session A and channel 1 to session B; mono sends
                    // channel 0 under its own session.
                    if (channels == 2) { sendChannel("A", 0, pcm, filled, postRoute); sendChannel("B", 1, pcm, filled, postRoute); }
                    else sendChannel(session, 0, pcm, filled, postRoute);
                    sequence++; filled = 0;
                }
            } catch (Exception error) { if (active) failed(this, error); }
            finally {
                // Runs on every exit. enabled is changed only if this recorder is still listed,
                // meaning the thread ended by itself rather than through stop; a stereo recorder
                // clears both sessions.
                active = false; routeReady = false; if (watchdog != null) watchdog.interrupt();
                if (audio != null) audio.release();
                synchronized (AudioCapture.this) {
                    if (recorders.remove(this)) {
                        if (channels == 2) enabled.clear();
                        else enabled.remove(session);
                    }
                    if (recorders.isEmpty()) mode = "";
                    releaseCommunicationIfUnused();
                }
            }
        }

        /**
         * routeVerified is true only while the route matches and the reader has marked itself
         * ready.
         */
        JSONObject details(String session, AudioDeviceInfo routed) throws Exception {
            return new JSONObject().put("sessionId", session)
                    .put("captureId", captureIds.get(session) == null ? JSONObject.NULL : captureIds.get(session))
                    .put("diagnosticOnly", diagnosticOnly)
                    .put("diagnosticRunId", diagnosticOnly ? diagnosticRunId : JSONObject.NULL)
                    .put("mode", captureMode)
                    .put("selectedDeviceId", requested.getId()).put("selectedDeviceName", safeName(requested))
                    .put("selectedDeviceType", requested.getType()).put("routedDeviceId", routed == null ? -1 : routed.getId())
                    .put("routedDeviceName", routed == null ? "" : safeName(routed)).put("routedDeviceType", routed == null ? -1 : routed.getType())
                    .put("routeVerified", routed != null && matches(routed) && routeReady)
                    .put("audioSessionId", audioSessionId);
        }

        /**
         * String.valueOf turns a null name into "null". Control characters are removed and the
         * result is capped at 160 characters.
         */
        String safeName(AudioDeviceInfo device) {
            String name = String.valueOf(device.getProductName()).replaceAll("[\\p{Cntrl}]", "");
            return name.length() > 160 ? name.substring(0, 160) : name;
        }

        /**
         * A "starting" status clears the level monitors, so quiet or active state is judged afresh
         * after a route change. Both keys are tried, and sendStatus filters out the ones this
         * recorder does not carry.
         */
        void status(String state, AudioDeviceInfo routed) throws Exception {
            synchronized (AudioCapture.this) {
                if (!active || !recorders.contains(this)) return;
                if (state.equals("starting")) {
                    signals.clear();
                }
                for (String key : new String[]{"A", "B"}) sendStatus(key, state, routed);
            }
        }

        void sendStatus(String session, String state, AudioDeviceInfo routed) throws Exception {
            // Sends only for enabled sessions this recorder carries, and only when the state
            // differs from the last one sent.
            if (!enabled.containsKey(session) || !captureIds.containsKey(session) || state.equals(states.get(session))) return;
            states.put(session, state);
            events.send("audioStatus", details(session, routed).put("state", state)
                    .put("message", state.equals("quiet")
                            ? "입력은 연결됐지만 소리가 작습니다. 마이크 가까이에서 말하거나 음소거를 확인해 주세요."
                            : state.equals("starting") ? "선택한 마이크의 실제 입력 경로를 확인하고 있습니다."
                            : "마이크 입력이 확인됐습니다."));
        }

        /**
         * Extracts one channel as bytes, measures its level, updates that session's monitor and
         * status, and sends a mono payload. Diagnostic runs send "audioLevel" without audio; live
         * capture sends "audioChunk" with base64 PCM.
         */
        void sendChannel(String session, int physicalChannel, short[] pcm, int frames, AudioDeviceInfo routed) throws Exception {
            synchronized (AudioCapture.this) {
                if (!active || !recorders.contains(this) || !enabled.containsKey(session)) return;
                byte[] chunk = Pcm.channel(pcm, frames, channels, physicalChannel); double level = Pcm.level(chunk);
                long now = SystemClock.elapsedRealtime();
                AudioInputMonitor signal = signals.get(session);
                if (signal == null) { signal = new AudioInputMonitor(now); signals.put(session, signal); }
                signal.verifiedPcm(now, level); sendStatus(session, signal.state(now), routed);
                JSONObject data = details(session, routed).put("sampleRate", rate).put("channels", 1)
                        .put("encoding", "pcm_s16le").put("sequence", sequence).put("level", level)
                        .put("hardwareChannels", hardwareChannels)
                        .put("channelSeparationVerified", false)
                        .put("physicalChannel", physicalChannel)
                        .put("segmentMs", segmentMs);
                if (!diagnosticOnly) data.put("pcmBase64", Base64.encodeToString(chunk, Base64.NO_WRAP));
                events.send(diagnosticOnly ? "audioLevel" : "audioChunk", data);
            }
        }
    }
}
