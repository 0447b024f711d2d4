/*
 * Runs a portrait camera capture session. It saves full JPEG stills with a JSON record for each
 * frame into timestamped folders, and later packs one folder into a ZIP at a location the user
 * picks. A 250 ms UI tick samples the preview to score quality and evidence, sends a larger
 * grayscale frame to a single tracking worker, and fires automatic shots when every gate passes;
 * manual shots take the same path. Each JPEG is paired with its capture result by sensor timestamp
 * on the camera thread, and a frame counts only once its image and record are both written.
 * UI-thread flags (recording, capturing, closingCapture, exporting, historyReadOnly) drive the
 * button states through updateButtons. Epoch counters let late camera and tracking callbacks drop
 * themselves after a pause or reset.
 */
package cn.dalranor.spatialcapture;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for the gyroscope and the attitude sensor; the sensor fields
 * written in onSensorChanged are volatile or replaced as whole arrays, so the UI tick reads
 * consistent values.
 */
public final class MainActivity extends Activity implements SensorEventListener {
    /**
     * Request codes that tell the camera permission prompt and the ZIP destination picker apart in
     * their result callbacks.
     */
    private static final int CAMERA_PERMISSION = 10;
    private static final int EXPORT_DOCUMENT = 20;
    /**
     * Opaque ARGB colour applied to the status and navigation bars in onCreate.
     */
    private static final int BG = 0xff0b1013;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Single-thread executor: review scans and ZIP writes run one at a time, in the order they
     * were submitted.
     */
    private final ExecutorService exportWorker = Executors.newSingleThreadExecutor();
    private EditText title;
    private AspectTexture preview;
    private TextView hint;
    private TextView stats;
    private TextView mode;
    private Button startButton;
    private Button shotButton;
    private Button stopButton;
    private Button exportButton;
    private Button historyButton;
    private GuidancePanel guidance;
    /**
     * Name of the current guidance step. It is copied into each FrameJob and turned back into an
     * index when review flags are computed.
     */
    private String stage = GuidancePolicy.STAGES[0];
    private final CaptureEvidence evidence = new CaptureEvidence();
    /**
     * The tracker is only ever touched through trackingWorker (process, reset, saved, close), so
     * its state needs no locking.
     */
    private final SparseTracker tracker = new SparseTracker();
    private final ExecutorService trackingWorker = Executors.newSingleThreadExecutor();
    /**
     * Latest tracking snapshot, replaced only on the UI thread; the tick marks it stale after 1200
     * ms, and shots ignore it after 900 ms.
     */
    private SparseTracker.Snapshot tracking;
    /**
     * SurfaceTexture timestamp of the last frame handed to the tracker, so an unchanged frame is
     * not processed twice; zero lets the next frame through.
     */
    private long lastPreviewTimestamp;
    private CaptureEvidence.Observation observation;

    private File sessionsRoot;
    private File currentFolder;
    private String currentId;
    /**
     * True while a folder picked from history is loaded; it blocks recording into that folder and
     * stops tracking results from being applied.
     */
    private boolean historyReadOnly;
    /**
     * Busy flag for the finish wait and for the review scan; while set it disables start, stop,
     * export and history.
     */
    private boolean closingCapture;
    /**
     * These flags are read from camera or worker callbacks as well as the UI thread, hence
     * volatile.
     */
    private volatile boolean recording;
    private volatile boolean exporting;
    private volatile boolean foreground;
    /**
     * Incremented on the camera thread after a frame record is written and read by the UI tick; it
     * counts saved frames only.
     */
    private volatile int frameCount;
    /**
     * Highest frame id handed out. Ids keep rising even when a shot fails, so gaps are possible
     * while frameCount counts only saved records.
     */
    private int frameSequence;
    private long startedElapsed;
    /**
     * Elapsed-realtime of the last shot request, used for the 1400 ms auto-shot spacing and the 8
     * s timeout; zero lets the first tick after starting shoot at once.
     */
    private long lastAuto;
    /**
     * Length of the gyroscope vector in rad/s.
     */
    private volatile float angularSpeed;
    /**
     * True from a shot request until its files are written or a failure is reported, so only one
     * still is in flight at a time.
     */
    private volatile boolean capturing;
    private Size photoSize;
    private Size previewSize;
    private CapturePolicy.Quality quality;
    /**
     * Previous 160x120 preview sample, passed to quality analysis as the frame to compare against;
     * null after a pause or a new capture.
     */
    private int[] lastPixels;

    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private CameraDevice camera;
    private CameraCaptureSession cameraSession;
    private ImageReader jpegReader;
    private String cameraId;
    private CameraCharacteristics characteristics;
    private SensorManager sensors;
    private Sensor gyro;
    private Sensor attitudeSensor;
    private volatile float cameraYaw;
    private volatile float cameraPitch;
    /**
     * Row-major 3x3 rotation matrix from the rotation-vector sensor, replaced by a new array on
     * each event.
     */
    private double[] cameraAttitude;
    /**
     * Elapsed-realtime of the last attitude update; zero means no reading since resume, so
     * orientation counts as stale.
     */
    private volatile long orientationUpdated;
    /**
     * True while one tracking job is queued or running, so at most one preview frame is processed
     * at a time.
     */
    private boolean trackingBusy;
    /**
     * Incremented by resetTracking; a job whose captured value differs when it returns is
     * discarded.
     */
    private int trackingEpoch;
    private volatile boolean cameraOpening;
    /**
     * Incremented on each open attempt and on close, so callbacks from an earlier device can
     * recognise they are stale and close it.
     */
    private int cameraEpoch;

    /**
     * TextureView that shrinks one measured side so the view keeps ratioW:ratioH inside the space
     * it is offered.
     */
    private static final class AspectTexture extends TextureView {
        /**
         * Portrait 3:4 until openCamera sets the rotated aspect of the chosen preview size.
         */
        int ratioW = 3, ratioH = 4;
        AspectTexture(Context c) { super(c); }
        @Override protected void onMeasure(int width, int height) {
            int w = MeasureSpec.getSize(width), h = MeasureSpec.getSize(height);
            // Keeps the side that fits. Offered 1080x2000 at 3:4, 2000*3/4=1500 exceeds 1080, so
            // the height becomes 1080*4/3=1440 and the view measures 1080x1440.
            if (w < h * ratioW / ratioH) h = w * ratioH / ratioW;
            else w = h * ratioW / ratioH;
            setMeasuredDimension(w, h);
        }
    }

    /**
     * Keeps the screen on, prepares the captures folder, looks up sensors and builds the UI; the
     * camera opens later, once the preview surface exists.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        File root = getExternalFilesDir(null);
        // Falls back to internal storage when external app storage is unavailable.
        if (root == null) root = getFilesDir();
        sessionsRoot = new File(root, "captures");
        // The result is ignored, since an existing folder is fine.
        sessionsRoot.mkdirs();
        sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        gyro = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Prefers the game rotation vector and falls back to the standard rotation vector; both
        // may be missing, which leaves orientation unavailable.
        attitudeSensor = sensors.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (attitudeSensor == null) attitudeSensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        buildUi();
    }

    /**
     * Takes the widgets from GuidancePanel and wires them to activity actions. The panel's two
     * callbacks update the stage from its step index and stop recording.
     */
    private void buildUi() {
        title = new EditText(this);
        preview = new AspectTexture(this);
        guidance = new GuidancePanel(this, preview, title,
                () -> { stage = GuidancePolicy.STAGES[guidance.step]; },
                () -> { recording = false; updateButtons(); });
        hint = guidance.hint; stats = guidance.stats; mode = guidance.mode;
        startButton = guidance.start; shotButton = guidance.shot; stopButton = guidance.finish;
        exportButton = guidance.export; historyButton = guidance.history;
        startButton.setOnClickListener(v -> {
            // The first start shows the route unless it was already confirmed; resuming, or having
            // an open folder, starts at once.
            if (recording || currentFolder != null || guidance.routeConfirmed) toggleRecording();
            else guidance.showRoute(this::toggleRecording);
        });
        // Manual shot; requestShot repeats the recording and busy checks itself.
        shotButton.setOnClickListener(v -> { if (recording) requestShot(true); });
        stopButton.setOnClickListener(v -> finishCapture());
        exportButton.setOnClickListener(v -> showCaptureReview());
        historyButton.setOnClickListener(v -> chooseHistory());

        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            // The camera opens only once the texture exists and closes with it; returning true
            // lets the view release the SurfaceTexture.
            @Override public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) { openCamera(); }
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) { closeCamera(); return true; }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) { }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture s) { }
        });
        // Lets the panel ask for a tracking restart through the same epoch-bumping reset.
        guidance.restartMap = this::resetTracking;
        setContentView(guidance.root);
        updateButtons();
    }

    /**
     * Recomputes every button's enabled state and the start label from the shared flags. It must
     * run on the UI thread, and the tick also calls it every 250 ms.
     */
    private void updateButtons() {
        boolean cameraReady = cameraSession != null;
        guidance.session(currentFolder != null, exporting || closingCapture || capturing, historyReadOnly);
        startButton.setEnabled(cameraReady && !exporting && !closingCapture);
        // Three labels: pause while recording, start with no folder, continue for an open folder.
        startButton.setText(recording ? "暂停采集" : currentFolder == null ? "开始采集" : "继续采集");
        shotButton.setEnabled(recording && cameraReady && !capturing);
        stopButton.setEnabled(currentFolder != null && !exporting && !closingCapture);
        // Export needs at least one saved frame and nothing recording, capturing, closing or
        // exporting.
        exportButton.setEnabled(currentFolder != null && frameCount > 0 && !recording && !capturing && !closingCapture && !exporting);
        historyButton.setEnabled(!recording && !capturing && !exporting && !closingCapture);
        // The title is editable only before a folder exists, because it is written into the
        // manifest when the folder is created.
        title.setEnabled(currentFolder == null);
    }

    /**
     * Starts a fresh camera thread on each resume, because the closeCamera call in onPause quits
     * the previous one.
     */
    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        cameraThread = new HandlerThread("capture-camera");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        // Breaks the orientation segment and resets tracking, so motion across the pause is not
        // treated as continuous.
        evidence.breakOrientationSegment();
        resetTracking();
        orientationUpdated = 0;
        if (gyro != null) sensors.registerListener(this, gyro, SensorManager.SENSOR_DELAY_GAME);
        if (attitudeSensor != null)
            sensors.registerListener(this, attitudeSensor, SensorManager.SENSOR_DELAY_GAME);
        // When the surface already exists, its available callback has already run, so the camera
        // is opened here.
        if (preview.isAvailable()) openCamera();
        // Starts the 250 ms analysis loop.
        ui.post(tick);
    }

    /**
     * Stops recording, sensors, the tick and the panel before releasing the camera; saved photos
     * stay on disk and the folder stays open for resume.
     */
    @Override protected void onPause() {
        foreground = false; recording = false;
        ui.removeCallbacks(tick); sensors.unregisterListener(this);
        guidance.pause();
        // Clears readings so stale motion or an old preview frame are not used after resuming.
        orientationUpdated = 0; angularSpeed = 0; lastPixels = null;
        closeCamera(); super.onPause();
    }

    /**
     * tracker.close is queued behind any pending tracking work, and shutdown still runs tasks
     * already queued before the workers end.
     */
    @Override protected void onDestroy() {
        guidance.destroy();
        trackingWorker.execute(tracker::close);
        trackingWorker.shutdown();
        exportWorker.shutdown(); super.onDestroy();
    }

    @Override public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // Gyroscope magnitude: values of (0.3, 0.4, 0) rad/s give sqrt(0.09+0.16)=0.5 rad/s.
            angularSpeed = (float) Math.sqrt(event.values[0] * event.values[0] +
                    event.values[1] * event.values[1] + event.values[2] * event.values[2]);
        } else {
            // Any other event comes from the attitude sensor, the only other sensor registered.
            float[] rotation = new float[9];
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
            // A new array is built for each event, so a tracking job that already captured the old
            // reference keeps a stable matrix.
            cameraAttitude = new double[9]; for (int i = 0; i < 9; i++) cameraAttitude[i] = rotation[i];
            float[] angles = CaptureEvidence.cameraAngles(rotation);
            cameraYaw = angles[0]; cameraPitch = angles[1];
            orientationUpdated = SystemClock.elapsedRealtime();
        }
    }
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /**
     * UI-thread loop every 250 ms while in the foreground. It scores a small preview sample,
     * updates guidance, queues tracking and decides on automatic shots.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!foreground) return;
            try {
                if (preview.isAvailable() && cameraSession != null) {
                    // The 160x120 sample is scaled from the preview whatever the view size is.
                    Bitmap bitmap = preview.getBitmap(160, 120);
                    if (bitmap != null) {
                        int[] pixels = new int[160 * 120];
                        bitmap.getPixels(pixels, 0, 160, 0, 0, 160, 120); bitmap.recycle();
                        quality = CapturePolicy.analyze(pixels, 160, 120, lastPixels);
                        lastPixels = pixels;
                        // Orientation counts only if it was updated within the last 1200 ms.
                        boolean orientationFresh = orientationUpdated > 0 &&
                                SystemClock.elapsedRealtime() - orientationUpdated < 1200;
                        observation = evidence.observe(
                                pixels, 160, 120, orientationFresh, cameraYaw, cameraPitch);
                        analyzePosition();
                        // A snapshot older than 1200 ms is shown as stale without waiting for a
                        // new tracking result.
                        if (tracking != null && SystemClock.elapsedRealtime() - tracking.time > 1200) {
                            tracking = tracking.stale();
                            guidance.tracking(tracking);
                        }
                        guidance.update(quality, angularSpeed, gyro != null, recording,
                                observation, evidence.grid());
                        // An auto shot needs all of these: at least 1400 ms since the last shot,
                        // acceptable quality at the current angular speed, no near duplicate, and
                        // tracking that is absent, has no landmarks, or is valid and under 900 ms
                        // old. At t=5000 with lastAuto=3700, the 1300 ms gap blocks the shot.
                        if (recording && SystemClock.elapsedRealtime() - lastAuto >= 1400 &&
                                quality.acceptable(angularSpeed) &&
                                (observation == null || !observation.nearDuplicate) &&
                                (tracking == null || tracking.landmarks == 0 ||
                                        tracking.valid && SystemClock.elapsedRealtime() - tracking.time < 900))
                            requestShot(false);
                    }
                }
                if (currentFolder != null)
                    stats.setText(frameCount + " 张已保存 · " + (recording ? "采集中" : "已暂停") + " · " +
                            (photoSize == null ? "" : photoSize.getWidth() + "×" + photoSize.getHeight()));
                updateButtons();
            } catch (Exception error) {
                // Any analysis error only replaces the hint; the loop keeps rescheduling.
                hint.setText("预览分析暂不可用；可尝试手动补拍");
            }
            // Reschedules itself until onPause clears foreground.
            if (foreground) ui.postDelayed(this, 250);
        }
    };

    /**
     * Sends one new preview frame as 8-bit grayscale to the tracker on trackingWorker, and applies
     * the result on the UI thread only if nothing reset tracking in the meantime.
     */
    private void analyzePosition() {
        // Skips while a job is in flight, for history folders, before camera characteristics
        // exist, and before the view has been laid out.
        if (trackingBusy || historyReadOnly || characteristics == null || preview.getWidth() == 0) return;
        long stamp = preview.getSurfaceTexture().getTimestamp();
        if (stamp <= 0 || stamp == lastPreviewTimestamp) return;
        lastPreviewTimestamp = stamp;
        // The bitmap is 288 wide with the view's aspect, its height clamped to 160..640: a
        // 1080x1440 view gives 288*1440/1080=384.
        int width = 288, height = Math.max(160, Math.min(640,
                Math.round(width * (float) preview.getHeight() / preview.getWidth())));
        Bitmap bitmap = preview.getBitmap(width, height);
        if (bitmap == null) return;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height); bitmap.recycle();
        byte[] gray = new byte[width * height];
        // Luma in 8-bit fixed point (weights sum to 256)
        for (int i = 0; i < gray.length; i++) {
            int p = pixels[i];
            // White (255,255,255) gives 255*256>>8=255; pure red gives 255*77>>8=76.
            gray[i] = (byte) ((((p >> 16) & 255) * 77 + ((p >> 8) & 255) * 150 + (p & 255) * 29) >> 8);
        }
        float[] focal = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        SizeF sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // Tracking needs a reported focal length and physical size and a sensor mounted at 90
        // degrees, because the focal conversion below relies on that rotation.
        if (focal == null || focal.length == 0 || sensor == null ||
                orientation == null || orientation != 90) {
            guidance.hint.setText("此相机暂不支持定位标定，仍可拍摄原片");
            return;
        }
        // Focal length in bitmap pixels. At 90 degrees the sensor width lies along the bitmap
        // height, so 4.0 mm over a 6.4 mm wide sensor at height 384 gives 0.625*384=240 px; fy
        // equals fx, which treats pixels as square.
        double fx = focal[0] / sensor.getWidth() * height, fy = fx;
        long updated = SystemClock.elapsedRealtime();
        // Attitude is attached only if it is under 250 ms old, stricter than the 1200 ms used for
        // guidance.
        double[] attitude = orientationUpdated > 0 && updated - orientationUpdated < 250
                ? cameraAttitude : null;
        // The epoch is captured now and compared when the result returns.
        int epoch = trackingEpoch;
        trackingBusy = true;
        trackingWorker.execute(() -> {
            SparseTracker.Snapshot result = tracker.process(
                    gray, width, height, fx, fy, attitude, updated);
            ui.post(() -> {
                // Busy is cleared even when the result is dropped, so the next tick can queue
                // another frame.
                trackingBusy = false;
                if (foreground && epoch == trackingEpoch && !historyReadOnly) {
                    tracking = result; guidance.tracking(result);
                }
            });
        });
    }

    /**
     * Bumping the epoch drops any in-flight result. reset runs on the same single worker, so it
     * follows that job, and the next frame is not skipped as a duplicate.
     */
    private void resetTracking() {
        trackingEpoch++; tracking = null; lastPreviewTimestamp = 0;
        if (guidance != null) guidance.tracking(null);
        trackingWorker.execute(tracker::reset);
    }

    /**
     * Picks the back camera nearest a 26 mm equivalent focal length, sizes the JPEG reader and the
     * preview, then opens the device asynchronously; createPreview continues on success.
     */
    private void openCamera() {
        // Returns if paused, already open or opening, or if there is no surface yet.
        if (!foreground || camera != null || cameraOpening || !preview.isAvailable()) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Asks for permission once per activity instance; after that only a hint is shown, and
            // a grant in the result callback reopens the camera.
            if (!permissionRequested) {
                permissionRequested = true;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            } else {
                hint.setText("需要相机权限；可在系统应用设置中开启");
            }
            return;
        }
        try {
            CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
            cameraId = null;
            double bestFocalError = Double.MAX_VALUE;
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics current = manager.getCameraCharacteristics(id);
                if (Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK)
                        .equals(current.get(CameraCharacteristics.LENS_FACING))) {
                    float[] focals = current.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                    SizeF sensor = current.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                    // 35 mm equivalent focal length: 4.25 mm on a 5.6 mm wide sensor gives
                    // 4.25*36/5.6≈27.3 mm, an error of 1.3. A camera without data counts as
                    // exactly 26 mm, and with equal errors the first camera wins.
                    double focal = focals != null && focals.length > 0 && sensor != null ?
                            focals[0] * 36.0 / sensor.getWidth() : 26.0;
                    double error = Math.abs(focal - 26);
                    if (error < bestFocalError) { bestFocalError = error; cameraId = id; characteristics = current; }
                }
            }
            if (cameraId == null) throw new IOException("未找到后置相机");
            StreamConfigurationMap streams = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (streams == null) throw new IOException("相机未报告输出格式");
            // choosePhoto and choosePreview may throw, which ends in the catch below with a
            // failure hint.
            photoSize = choosePhoto(streams.getOutputSizes(ImageFormat.JPEG));
            previewSize = choosePreview(streams.getOutputSizes(SurfaceTexture.class), photoSize);
            // Stream sizes are landscape sensor sizes, so width and height are swapped for the
            // portrait view: 1280x960 makes the view 960:1280.
            preview.ratioW = previewSize.getHeight(); preview.ratioH = previewSize.getWidth();
            preview.requestLayout();
            // Up to 3 JPEGs can be held; each is copied out and closed at once by the
            // try-with-resources below.
            jpegReader = ImageReader.newInstance(
                    photoSize.getWidth(), photoSize.getHeight(), ImageFormat.JPEG, 3);
            // Runs on the camera thread. It stores the bytes under their sensor timestamp and
            // saves at once if the matching capture result has already arrived.
            jpegReader.setOnImageAvailableListener(reader -> {
                try (Image image = reader.acquireNextImage()) {
                    if (image == null) return;
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] data = new byte[buffer.remaining()]; buffer.get(data);
                    long timestamp = image.getTimestamp();
                    images.put(timestamp, data); saveIfComplete(timestamp);
                    // More than 4 unmatched images means results are not pairing up, so all
                    // pending bytes are dropped and a failure is reported.
                    if (images.size() > 4) {
                        images.clear(); reportFailure("照片与元数据未匹配，请重试");
                    }
                } catch (Exception error) {
                    reportFailure("照片读取失败：" + error.getMessage());
                }
            }, cameraHandler);
            // Set before the asynchronous open, so another openCamera call cannot start a second
            // one.
            cameraOpening = true;
            int epoch = ++cameraEpoch;
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice opened) {
                    cameraOpening = false;
                    // A device that opens after a pause, or after a newer attempt, is closed
                    // immediately.
                    if (!foreground || epoch != cameraEpoch) { opened.close(); return; }
                    camera = opened; createPreview();
                }
                @Override public void onDisconnected(CameraDevice opened) {
                    opened.close();
                    // Errors from a stale device leave the current state alone.
                    if (epoch != cameraEpoch) return;
                    camera = null; cameraOpening = false; reportFailure("相机已断开，请返回后重试");
                }
                @Override public void onError(CameraDevice opened, int error) {
                    opened.close();
                    if (epoch != cameraEpoch) return;
                    camera = null; cameraOpening = false;
                    reportFailure("相机打开失败（" + error + "），请检查是否被其他应用占用");
                }
            }, cameraHandler);
        } catch (Exception error) {
            cameraOpening = false;
            reportFailure("无法启动相机：" + error.getMessage());
        }
    }

    /**
     * Largest JPEG size between 1.0 and 4.2 megapixels, or the smallest size if none falls in that
     * band. From 4000x3000, 2304x1728 and 1920x1080 it picks 2304x1728 (3.98 MP); from only
     * 4000x3000 and 640x480 it picks 640x480.
     */
    static Size choosePhoto(Size[] sizes) {
        if (sizes == null || sizes.length == 0) throw new IllegalArgumentException("No JPEG output");
        Size best = null;
        for (Size size : sizes) {
            long area = (long) size.getWidth() * size.getHeight();
            if (area <= 4_200_000L && area >= 1_000_000L &&
                    (best == null || area > (long) best.getWidth() * best.getHeight())) best = size;
        }
        if (best == null) {
            best = sizes[0];
            for (Size size : sizes) if ((long) size.getWidth() * size.getHeight() <
                    (long) best.getWidth() * best.getHeight()) best = size;
        }
        return best;
    }

    /**
     * For a 2304x1728 photo (ratio 1.333), 1280x960 scores 0 + 307200/921600≈0.33 and 1280x720
     * scores about 44.4, so 1280x960 wins. sizes[0] is returned when every size exceeds the bound.
     */
    static Size choosePreview(Size[] sizes, Size photo) {
        double ratio = photo.getWidth() / (double) photo.getHeight();
        Size best = null; double error = Double.MAX_VALUE;
        for (Size size : sizes) {
            // Portrait-shaped sizes such as 1080x1920 fail the height bound.
            if (size.getWidth() > 1920 || size.getHeight() > 1080) continue;
            // Aspect match dominates; closeness to 1280x720 breaks ties
            double score = Math.abs(size.getWidth() / (double) size.getHeight() - ratio) * 100 +
                    Math.abs((long) size.getWidth() * size.getHeight() - 1280L * 720) / (1280.0 * 720);
            if (score < error) { error = score; best = size; }
        }
        return best == null ? sizes[0] : best;
    }

    /**
     * Kept so closeCamera can release it.
     */
    private Surface previewSurface;

    /**
     * Configures one session with both the preview and the JPEG surfaces, so stills need no
     * reconfiguration, then starts a repeating request that targets only the preview.
     */
    private void createPreview() {
        try {
            SurfaceTexture texture = preview.getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewSurface = new Surface(texture);
            CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(previewSurface); applyCameraSettings(request);
            camera.createCaptureSession(Arrays.asList(previewSurface, jpegReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession session) {
                            // The camera was closed or the activity paused while the session was
                            // being configured.
                            if (camera == null || !foreground) { session.close(); return; }
                            cameraSession = session;
                            try {
                                // Preview frames need no per-frame callback.
                                session.setRepeatingRequest(request.build(), null, cameraHandler);
                                ui.post(() -> {
                                    hint.setText("对准区域，点击开始采集");
                                    mode.setText("离线采集 · 原片保留 · 局部定位为估计");
                                    updateButtons();
                                });
                            } catch (Exception error) {
                                reportFailure(error.getMessage());
                            }
                        }
                        @Override public void onConfigureFailed(CameraCaptureSession session) {
                            session.close(); reportFailure("相机输出组合不支持，请使用历史导出或重新打开应用");
                        }
                    }, cameraHandler);
        } catch (Exception error) {
            reportFailure("预览失败：" + error.getMessage());
        }
    }

    /**
     * Shared by preview and still requests, so both get the same automatic exposure, white balance
     * and focus. Continuous-picture AF is set only if it is listed, and each stabilization key
     * only when its capability list is reported.
     */
    private void applyCameraSettings(CaptureRequest.Builder request) {
        request.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        request.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        request.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (afModes != null) for (int mode : afModes)
            if (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                request.set(CaptureRequest.CONTROL_AF_MODE, mode); break;
            }
        int[] video = characteristics.get(
                CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        if (video != null) request.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        int[] optical = characteristics.get(
                CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        if (optical != null && optical.length > 0)
            request.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                    CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
    }

    /**
     * Pauses, or starts recording. In a history folder it offers a new capture instead; with no
     * folder it first creates one with a manifest.
     */
    private void toggleRecording() {
        if (recording) {
            recording = false; toast("已暂停，照片保留在手机"); updateButtons(); return;
        }
        if (exporting || cameraSession == null) return;
        if (historyReadOnly) {
            new AlertDialog.Builder(this).setTitle("新建采集？")
                    .setMessage("历史记录仅供导出，新的拍摄将保存在独立目录。")
                    .setPositiveButton("新建", (dialog, which) -> newCapture())
                    .setNegativeButton("取消", null).show();
            return;
        }
        if (currentFolder == null) {
            // The folder name is a millisecond timestamp, so names sort in chronological order.
            String id = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date());
            File folder = new File(sessionsRoot, id);
            // mkdirs returns false if the images folder already exists, so a name clash aborts
            // instead of mixing two captures.
            if (!new File(folder, "images").mkdirs()) { toast("无法建立采集目录"); return; }
            try {
                // The manifest is written before currentFolder is set, so a failed write leaves no
                // half-started capture.
                JSONObject manifest = new JSONObject();
                manifest.put("schema_version", 1);
                manifest.put("app_version", "0.5.0-demo");
                manifest.put("guidance_version", 3);
                manifest.put("assistance",
                        "sparse monocular VO + attitude consistency gate; arbitrary scale; no metric VIO or complete surface coverage");
                manifest.put("experimental_local_map", true);
                manifest.put("local_map_scale", "arbitrary per segment, not metres");
                manifest.put("attitude_sensor_available", attitudeSensor != null);
                manifest.put("guidance_mode", guidance.sceneMode);
                manifest.put("capture_id", id);
                manifest.put("scene_name", title.getText().toString());
                manifest.put("created_utc", utcNow());
                manifest.put("manufacturer", Build.MANUFACTURER);
                manifest.put("device_model", Build.MODEL);
                manifest.put("android_api", Build.VERSION.SDK_INT);
                manifest.put("camera_id", cameraId);
                manifest.put("jpeg_width", photoSize.getWidth());
                manifest.put("jpeg_height", photoSize.getHeight());
                manifest.put("pose_available", false);
                manifest.put("quality_source", "160x120 preview heuristic; not geometric coverage");
                manifest.put("gyro_available", gyro != null);
                manifest.put("camera_metadata", cameraMetadata());
                writeJson(new File(folder, "manifest.json"), manifest);
                currentFolder = folder; currentId = id;
                // Evidence and tracking start fresh for the new folder.
                evidence.reset(); resetTracking(); observation = null;
                frameCount = 0; frameSequence = 0; startedElapsed = SystemClock.elapsedRealtime();
            } catch (Exception error) { toast("初始化保存失败：" + error.getMessage()); return; }
        }
        // lastAuto of zero lets the next tick take an automatic shot at once.
        recording = true; lastAuto = 0; updateButtons();
    }

    /**
     * Static camera facts copied into the manifest; absent keys are left out instead of written as
     * null.
     */
    private JSONObject cameraMetadata() throws JSONException {
        JSONObject json = new JSONObject();
        put(json, "sensor_orientation", characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
        put(json, "hardware_level", characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
        float[] focals = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (focals != null) json.put("available_focal_lengths_mm", new JSONArray(focals));
        SizeF sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        if (sensor != null) {
            json.put("sensor_width_mm", sensor.getWidth());
            json.put("sensor_height_mm", sensor.getHeight());
        }
        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (active != null) json.put("active_array", new JSONArray(new int[]{
                active.left, active.top, active.right, active.bottom}));
        float[] intrinsic = characteristics.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION);
        if (intrinsic != null) json.put("reported_active_array_intrinsics", new JSONArray(intrinsic));
        json.put("intrinsics_note",
                "Reported calibration uses sensor coordinates, not automatically JPEG pixels. " +
                "Server must validate camera model/crop and solve SfM. No metric pose is captured.");
        return json;
    }

    /**
     * Omits the key entirely when the value is null.
     */
    private static void put(JSONObject json, String key, Object value) throws JSONException {
        if (value != null) json.put(key, value);
    }

    /**
     * Timestamp in UTC with milliseconds and a literal Z suffix.
     */
    private static String utcNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * Writes to a .tmp sibling, syncs it to storage, then renames it onto the target, so the
     * target name never holds a partly written file; a failed rename throws.
     */
    private static void writeJson(File target, JSONObject json) throws IOException {
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(tmp)) {
            stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            stream.getFD().sync();
        }
        if (!tmp.renameTo(target)) throw new IOException("无法保存 " + target.getName());
    }

    /**
     * Freezes the current guidance context into a FrameJob and issues one still capture on the
     * camera thread; the JPEG and its capture result meet later in saveIfComplete.
     */
    private void requestShot(boolean manual) {
        if (!recording || capturing || cameraSession == null || currentFolder == null) return;
        // Hard cap of 1200 saved frames per capture; reaching it pauses recording.
        if (frameCount >= 1200) { recording = false; toast("本次已达到 1200 张，请结束并导出"); return; }
        // Needs 250 MiB free on the volume of the capture folder.
        if (currentFolder.getUsableSpace() < 250 * 1024 * 1024L) {
            recording = false; toast("存储不足，已暂停，请导出素材"); return;
        }
        FrameJob job = new FrameJob();
        // Only a snapshot under 900 ms old is attached to the frame.
        job.tracking = tracking != null && SystemClock.elapsedRealtime() - tracking.time < 900
                ? tracking : null;
        job.evidence = observation;
        job.folder = currentFolder;
        // Six-digit zero-padded id: the seventh request gives 000007, which keeps file names in id
        // order.
        job.id = String.format(Locale.ROOT, "%06d", ++frameSequence);
        job.manual = manual; job.stage = stage; job.rotation = angularSpeed;
        job.quality = quality; job.elapsed = SystemClock.elapsedRealtime() - startedElapsed;
        // capturing blocks further shots until the save finishes or a failure clears it.
        capturing = true; lastAuto = SystemClock.elapsedRealtime(); updateButtons();
        // No camera thread while paused: clear busy and drop the shot.
        if (cameraHandler == null) {
            capturing = false;
            return;
        }
        // Request building and capture run on the camera thread, the same thread that closeCamera
        // uses to close the session.
        cameraHandler.post(() -> {
            try {
                if (camera == null || cameraSession == null) throw new IOException("相机已暂停");
                CaptureRequest.Builder request = camera.createCaptureRequest(
                        CameraDevice.TEMPLATE_STILL_CAPTURE);
                request.addTarget(jpegReader.getSurface());
                applyCameraSettings(request);
                Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                // Uses 90 when the sensor orientation is not reported.
                request.set(CaptureRequest.JPEG_ORIENTATION,
                        orientation == null ? 90 : orientation);
                request.set(CaptureRequest.JPEG_QUALITY, (byte) 95);
                cameraSession.capture(request.build(), new CameraCaptureSession.CaptureCallback() {
                    @Override public void onCaptureCompleted(CameraCaptureSession session,
                            CaptureRequest request, TotalCaptureResult result) {
                        // SENSOR_TIMESTAMP is the key that pairs this result with the Image
                        // timestamp of the JPEG.
                        Long timestamp = result.get(CaptureResult.SENSOR_TIMESTAMP);
                        if (timestamp == null) {
                            reportFailure("相机没有返回帧时间戳");
                            return;
                        }
                        job.result = result;
                        results.put(timestamp, job); saveIfComplete(timestamp);
                    }
                    @Override public void onCaptureFailed(CameraCaptureSession session,
                            CaptureRequest request, CaptureFailure failure) {
                        reportFailure("补拍失败，请重试");
                    }
                }, cameraHandler);
            } catch (Exception error) {
                reportFailure("拍摄失败：" + error.getMessage());
            }
        });
        // Watchdog: if capture is still busy 8.5 s later and no newer shot started within 8 s,
        // recording stops and the user is told.
        ui.postDelayed(() -> {
            if (capturing && SystemClock.elapsedRealtime() - lastAuto > 8000) {
                recording = false; hint.setText("拍摄响应超时，已暂停；请结束后重新打开相机");
                updateButtons();
            }
        }, 8500);
    }

    /**
     * Pending capture results and JPEG bytes keyed by sensor timestamp; both maps are touched only
     * on the camera thread.
     */
    private final HashMap<Long, FrameJob> results = new HashMap<>();
    private final HashMap<Long, byte[]> images = new HashMap<>();

    /**
     * Called when either half arrives and does nothing until both exist, so arrival order does not
     * matter.
     */
    private void saveIfComplete(long stamp) {
        FrameJob job = results.get(stamp); byte[] data = images.get(stamp);
        if (job == null || data == null) return;
        // Both entries are removed before writing, so a failing write cannot save the same frame
        // twice.
        results.remove(stamp); images.remove(stamp);
        try {
            File image = new File(new File(job.folder, "images"), job.id + ".jpg");
            File tmp = new File(image.getParentFile(), job.id + ".jpg.tmp");
            try (FileOutputStream stream = new FileOutputStream(tmp)) {
                stream.write(data); stream.getFD().sync();
            }
            // The image is in place before its record is written.
            if (!tmp.renameTo(image)) throw new IOException("照片保存失败");
            JSONObject json = new JSONObject();
            json.put("frame_id", job.id); json.put("image", "images/" + job.id + ".jpg");
            json.put("bytes", data.length); json.put("sensor_timestamp_ns", stamp);
            json.put("elapsed_ms", job.elapsed); json.put("saved_utc", utcNow());
            json.put("manual", job.manual);
            if (job.evidence != null) {
                CaptureEvidence.Observation observed = job.evidence;
                JSONObject assistance = new JSONObject();
                assistance.put("comparable", observed.comparable);
                assistance.put("visual_correlation", observed.correlation);
                assistance.put("near_duplicate", observed.nearDuplicate);
                assistance.put("orientation_available", observed.orientationAvailable);
                assistance.put("orientation_segment", observed.orientationSegment);
                if (observed.orientationAvailable) {
                    assistance.put("camera_heading_deg", observed.yaw);
                    assistance.put("camera_pitch_deg", observed.pitch);
                }
                // Review flags: 8 = near duplicate, 16 = orientation does not fit the guidance step
                int duplicateFlag = observed.nearDuplicate ? 8 : 0;
                // A near-duplicate shot whose pitch does not fit its step gets 16|8=24.
                assistance.put("review_flags",
                        (CaptureEvidence.stepMismatch(guidance.sceneMode,
                                Arrays.asList(GuidancePolicy.STAGES).indexOf(job.stage),
                                observed.orientationAvailable, observed.pitch) ? 16 : 0) | duplicateFlag);
                json.put("capture_assistance", assistance);
            }
            if (job.tracking != null) {
                SparseTracker.Snapshot snapshot = job.tracking;
                JSONObject odometry = new JSONObject();
                odometry.put("state", snapshot.state);
                odometry.put("segment", snapshot.segment);
                odometry.put("valid", snapshot.valid);
                odometry.put("scale", "arbitrary; not metric");
                odometry.put("inliers", snapshot.inliers);
                odometry.put("landmarks", snapshot.landmarks);
                odometry.put("multiple_saved_views", snapshot.supported());
                odometry.put("preview_elapsed_realtime_ms", snapshot.time);
                odometry.put("source",
                        "preview VO, not synchronized JPEG pose; attitude consistency gate");
                // A camera centre is written only for a valid snapshot.
                if (snapshot.valid) {
                    odometry.put("camera_center_relative", new JSONArray(snapshot.center));
                }
                json.put("experimental_visual_odometry", odometry);
            }
            json.put("guidance_stage", job.stage);
            json.put("angular_speed_rad_s", job.rotation);
            json.put("pose_available", false);
            json.put("orientation_policy",
                    "portrait; JPEG_ORIENTATION=sensor orientation; decode EXIF before SfM");
            // Result keys the device did not report are left out.
            put(json, "exposure_ns", job.result.get(CaptureResult.SENSOR_EXPOSURE_TIME));
            put(json, "iso", job.result.get(CaptureResult.SENSOR_SENSITIVITY));
            put(json, "focal_length_mm", job.result.get(CaptureResult.LENS_FOCAL_LENGTH));
            put(json, "af_state", job.result.get(CaptureResult.CONTROL_AF_STATE));
            Rect crop = job.result.get(CaptureResult.SCALER_CROP_REGION);
            if (crop != null) json.put("crop_region_sensor", new JSONArray(new int[]{
                    crop.left, crop.top, crop.right, crop.bottom}));
            if (job.quality != null) {
                JSONObject quality = new JSONObject();
                quality.put("brightness", job.quality.mean);
                quality.put("dark_fraction", job.quality.darkFraction);
                quality.put("bright_fraction", job.quality.brightFraction);
                quality.put("laplacian_variance", job.quality.sharpness);
                quality.put("preview_difference", job.quality.difference);
                json.put("preview_quality", quality);
            }
            // The JSON record is written last; its presence marks a complete frame for review,
            // export and history, which also check the image length against bytes.
            writeJson(new File(job.folder, job.id + ".json"), json);
            frameCount++;
            // The busy flag, evidence and tracker bookkeeping go back to their own threads after
            // the save.
            ui.post(() -> {
                capturing = false; evidence.saved(job.evidence);
                if (job.tracking != null) trackingWorker.execute(() -> tracker.saved(job.tracking));
                guidance.saved(image); updateButtons();
            });
        } catch (Exception error) {
            reportFailure("写入失败：" + error.getMessage());
        }
    }

    /**
     * Stops recording and then waits for any in-flight shot before opening review.
     */
    private void finishCapture() {
        if (currentFolder == null) return;
        recording = false; closingCapture = true; updateButtons();
        // Allows up to 9 s for an in-flight shot to finish.
        long deadline = SystemClock.elapsedRealtime() + 9000;
        awaitCaptureEnd(deadline);
    }

    /**
     * Polls every 150 ms until the shot finishes or the deadline passes. On timeout the folder
     * stays open and review is not shown.
     */
    private void awaitCaptureEnd(long deadline) {
        if (capturing && SystemClock.elapsedRealtime() < deadline) {
            ui.postDelayed(() -> awaitCaptureEnd(deadline), 150); return;
        }
        boolean unfinished = capturing;
        closingCapture = false;
        if (unfinished) {
            toast("相机仍在处理，照片未删除。请稍后重试或从历史导出"); updateButtons();
            return;
        }
        hint.setText("采集已结束，先检查照片再导出");
        showCaptureReview(); updateButtons();
    }

    /**
     * Reads every frame record on exportWorker, keeps frames whose image exists with the recorded
     * byte length, and passes them with their flags to the panel. closingCapture marks the scan as
     * busy.
     */
    private void showCaptureReview() {
        if (currentFolder == null || recording || capturing || exporting || closingCapture) return;
        closingCapture = true; updateButtons();
        File folder = currentFolder;
        exportWorker.execute(() -> {
            try {
                File[] frames = folder.listFiles((dir, name) -> CaptureFiles.isFrameRecord(name));
                if (frames == null) throw new IOException("无法读取拍摄记录");
                // Sorting by file name gives frame id order thanks to the zero-padded ids.
                Arrays.sort(frames);
                ArrayList<GuidancePanel.Photo> photos = new ArrayList<>();
                for (File frame : frames) {
                    JSONObject json = new JSONObject(readText(frame));
                    String relative = json.getString("image");
                    File image = new File(folder, relative);
                    // Incomplete frames are skipped here, whereas export fails on them.
                    if (!image.isFile() || image.length() != json.getLong("bytes")) continue;
                    CapturePolicy.Quality quality = null;
                    JSONObject item = json.optJSONObject("preview_quality");
                    // Missing fields get fixed defaults: brightness 128, both fractions 0,
                    // sharpness 100, difference 255.
                    if (item != null) quality = new CapturePolicy.Quality(
                            item.optDouble("brightness", 128), item.optDouble("dark_fraction", 0),
                            item.optDouble("bright_fraction", 0),
                            item.optDouble("laplacian_variance", 100),
                            item.optDouble("preview_difference", 255));
                    String shotStage = json.optString("guidance_stage", "未标记步骤");
                    double rotation = json.optDouble("angular_speed_rad_s", 0);
                    // Preview-quality flags and saved assistance flags are merged by bitwise or.
                    int flags = GuidancePolicy.reviewFlags(quality, (float) rotation) |
                            (json.optJSONObject("capture_assistance") == null ? 0 :
                                    json.optJSONObject("capture_assistance").optInt("review_flags", 0));
                    photos.add(new GuidancePanel.Photo(image, shotStage, flags));
                }
                ui.post(() -> {
                    closingCapture = false;
                    // The busy flag is cleared even if the activity is going away.
                    if (isFinishing() || isDestroyed()) return;
                    updateButtons();
                    // Review offers to resume recording or to go on to export.
                    guidance.review(photos,
                            () -> { if (!recording) toggleRecording(); }, this::chooseExport);
                });
            } catch (Exception error) {
                ui.post(() -> {
                    closingCapture = false; hint.setText("检查照片失败：" + error.getMessage());
                    updateButtons();
                });
            }
        });
    }

    /**
     * Checks that there are frames and that nothing is busy, then asks the system file picker for
     * a ZIP destination; the result arrives in onActivityResult.
     */
    private void chooseExport() {
        if (currentFolder == null || frameCount == 0) { toast("还没有保存照片"); return; }
        if (recording || capturing || exporting) { toast("请先暂停并等待照片保存"); return; }
        // The manual checklist is saved into the manifest before export, except for read-only
        // history folders.
        if (!historyReadOnly) {
            try {
                File manifest = new File(currentFolder, "manifest.json");
                JSONObject json = new JSONObject(readText(manifest));
                json.put("scope_checklist_manual", new JSONObject(guidance.reviewChecks));
                writeJson(manifest, json);
            } catch (Exception error) {
                toast("自查记录保存失败，请重试"); return;
            }
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        // The suggested ZIP name contains the capture id.
        intent.putExtra(Intent.EXTRA_TITLE, "dalranor-space-" + currentId + ".zip");
        try { startActivityForResult(intent, EXPORT_DOCUMENT); }
        catch (ActivityNotFoundException error) {
            toast("手机缺少文件选择器；可通过 USB 复制应用 captures 目录");
        }
    }

    /**
     * Runs the export on exportWorker once the user has picked a destination; cancellation or
     * missing data does nothing.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != EXPORT_DOCUMENT || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri target = data.getData();
        // The folder is captured now, so later changes to currentFolder do not switch the export
        // target.
        File folder = currentFolder;
        exporting = true; updateButtons();
        hint.setText("正在导出照片和拍摄记录，请稍候…");
        exportWorker.execute(() -> {
            try {
                int exported = exportZip(folder, target);
                ui.post(() -> {
                    exporting = false;
                    if (isFinishing() || isDestroyed()) return;
                    hint.setText("已导出 " + exported + " 张照片；可从文件管理器拷贝 ZIP");
                    toast("ZIP 已保存");
                    new AlertDialog.Builder(this).setTitle("导出完成")
                            .setMessage("照片和元数据已保存到你选择的位置。现在可以拷贝到电脑做重建。")
                            .setPositiveButton("新建采集", (dialog, which) -> newCapture())
                            .setNegativeButton("保留本次", null).show();
                    updateButtons();
                });
            } catch (Exception error) {
                ui.post(() -> {
                    exporting = false; hint.setText("导出失败，原始照片仍保留：" + error.getMessage());
                    updateButtons();
                });
            }
        });
    }

    /**
     * Checks every record against its image before opening the destination, so any incomplete
     * frame fails the export before anything is written. It then passes manifest, images and
     * record texts to CaptureArchive and returns the image count.
     */
    private int exportZip(File folder, Uri target) throws Exception {
        File[] frames = folder.listFiles((dir, name) -> CaptureFiles.isFrameRecord(name));
        if (frames == null || frames.length == 0) throw new IOException("没有可导出的完整照片");
        Arrays.sort(frames);
        ArrayList<File> images = new ArrayList<>();
        ArrayList<JSONObject> records = new ArrayList<>();
        for (File frame : frames) {
            JSONObject json = new JSONObject(readText(frame));
            File image = new File(folder, json.getString("image"));
            if (!image.isFile() || image.length() != json.getLong("bytes"))
                throw new IOException("照片不完整：" + frame.getName());
            images.add(image); records.add(json);
        }
        try (OutputStream raw = getContentResolver().openOutputStream(target, "w")) {
            if (raw == null) throw new IOException("无法打开导出文件");
            List<String> texts = new ArrayList<>();
            for (JSONObject record : records) texts.add(record.toString());
            // Progress callbacks come from the worker and are posted to the UI thread.
            CaptureArchive.write(new File(folder, "manifest.json"), images, texts, raw,
                    (written, total) -> ui.post(() ->
                            hint.setText("正在导出 " + written + " / " + total + " 张…")));
            return images.size();
        }
    }

    /**
     * Reads the whole file in 8 KB chunks and decodes it as UTF-8.
     */
    private static String readText(File file) throws IOException {
        try (InputStream stream = new FileInputStream(file);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192]; int read;
            while ((read = stream.read(chunk)) != -1) bytes.write(chunk, 0, read);
            return bytes.toString("UTF-8");
        }
    }

    /**
     * Lists capture folders newest first (timestamp names sorted descending) with their frame
     * counts; choosing one loads it read-only and opens review.
     */
    private void chooseHistory() {
        File[] captures = sessionsRoot.listFiles(File::isDirectory);
        if (captures == null || captures.length == 0) { toast("暂无历史采集"); return; }
        Arrays.sort(captures, Comparator.comparing(File::getName).reversed());
        String[] names = new String[captures.length];
        for (int i = 0; i < captures.length; i++) {
            File[] frames = captures[i].listFiles((dir, name) -> CaptureFiles.isFrameRecord(name));
            names[i] = captures[i].getName() + " · " + (frames == null ? 0 : frames.length) + " 张";
        }
        new AlertDialog.Builder(this).setTitle("本机采集记录")
                .setItems(names, (dialog, which) -> {
                    // Tracking is reset so results from live preview are not mixed with the
                    // history folder.
                    historyReadOnly = true; resetTracking();
                    currentFolder = captures[which]; currentId = currentFolder.getName();
                    frameCount = 0; frameSequence = 0;
                    File[] frames = currentFolder.listFiles();
                    if (frames != null) for (File frame : frames) {
                        if (CaptureFiles.isFrameRecord(frame.getName())) {
                            frameCount++;
                            // frameSequence continues from the highest id, parsed from the first
                            // six characters of each record name.
                            frameSequence = Math.max(frameSequence,
                                    Integer.parseInt(frame.getName().substring(0, 6)));
                        }
                    }
                    try {
                        JSONObject json = new JSONObject(
                                readText(new File(currentFolder, "manifest.json")));
                        title.setText(json.optString("scene_name"));
                        guidance.sceneMode = json.optString("guidance_mode", "local");
                    } catch (Exception unreadable) {
                        // An unreadable manifest leaves an empty title and local mode.
                        title.setText(""); guidance.sceneMode = "local";
                    }
                    hint.setText("历史记录已载入，可导出 ZIP；新拍摄请新建采集");
                    updateButtons(); showCaptureReview();
                })
                .setNegativeButton("新建采集", (dialog, which) -> newCapture()).show();
    }

    /**
     * Detaches the current folder without deleting files and returns guidance, evidence and
     * tracking to their starting state.
     */
    private void newCapture() {
        recording = false; guidance.reset(); evidence.reset(); resetTracking(); observation = null;
        stage = GuidancePolicy.STAGES[0];
        historyReadOnly = false; currentFolder = null; currentId = null; frameCount = 0;
        frameSequence = 0; lastPixels = null; title.setText("");
        stats.setText("0 张 · 未开始"); hint.setText("对准新的区域，点击开始采集");
        updateButtons();
    }

    /**
     * Limits the system permission prompt to one request per activity instance.
     */
    private boolean permissionRequested;

    /**
     * Detaches the camera objects on the UI thread first, so other code sees the camera as gone at
     * once. It then closes them on the camera thread after the callbacks already queued there, and
     * lets that thread quit.
     */
    private void closeCamera() {
        cameraEpoch++; cameraOpening = false;
        CameraCaptureSession session = cameraSession;
        CameraDevice opened = camera;
        ImageReader reader = jpegReader;
        Surface surface = previewSurface;
        cameraSession = null; camera = null; jpegReader = null; previewSurface = null;
        HandlerThread thread = cameraThread;
        Handler handler = cameraHandler;
        cameraThread = null; cameraHandler = null;
        if (handler != null) handler.post(() -> {
            if (session != null) session.close();
            if (opened != null) opened.close();
            if (reader != null) reader.close();
            if (surface != null) surface.release();
            // Pending half-pairs are dropped; those frames are never saved.
            results.clear(); images.clear(); capturing = false;
            // quitSafely lets messages already due on the thread run before it stops.
            if (thread != null) thread.quitSafely();
            ui.post(this::updateButtons);
        });
        else {
            // Without a camera thread the objects are closed directly on the calling thread.
            if (session != null) session.close();
            if (opened != null) opened.close();
            if (reader != null) reader.close();
            if (surface != null) surface.release();
            capturing = false;
        }
        updateButtons();
    }

    /**
     * Callable from camera or worker threads because it posts to the UI: it stops recording,
     * clears the busy flag and shows the message or a default.
     */
    private void reportFailure(String message) {
        ui.post(() -> {
            recording = false; capturing = false;
            hint.setText(message == null ? "相机操作失败，请重试" : message);
            updateButtons();
        });
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    /**
     * Opens the camera on a grant; on a denial it offers the app settings screen, since history
     * export still works without the camera.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == CAMERA_PERMISSION && results.length > 0 &&
                results[0] == PackageManager.PERMISSION_GRANTED) openCamera();
        else if (request == CAMERA_PERMISSION) {
            new AlertDialog.Builder(this).setTitle("需要相机权限")
                    .setMessage("拍摄空间需要相机权限。历史素材仍可导出。")
                    .setPositiveButton("应用设置", (dialog, which) -> startActivity(
                            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()))))
                    .setNegativeButton("取消", null).show();
        }
    }

    /**
     * While recording or capturing, asks for confirmation; confirming pauses recording before
     * leaving.
     */
    @Override public void onBackPressed() {
        if (recording || capturing) new AlertDialog.Builder(this)
                .setTitle("暂停拍摄？").setMessage("已保存的照片会保留，可稍后从历史记录导出。")
                .setPositiveButton("暂停并返回", (dialog, which) -> { recording = false; super.onBackPressed(); })
                .setNegativeButton("继续拍摄", null).show();
        else super.onBackPressed();
    }

    /**
     * Per-shot context taken when the shot is requested. The capture result is added on the camera
     * thread, and saveIfComplete consumes the whole job.
     */
    static class FrameJob {
        File folder; String id, stage; long elapsed; boolean manual; float rotation;
        CapturePolicy.Quality quality; TotalCaptureResult result;
        SparseTracker.Snapshot tracking; CaptureEvidence.Observation evidence;

        /**
         * Created only by requestShot.
         */
        private FrameJob() { }
    }
}
