/*
 * Stand-in for the phone's back camera and for the host's part of a run, under Robolectric.
 * Not part of the app: it registers one back camera with Robolectric's CameraManager and
 * serves preview frames and JPEG stills from a folder of portrait .jpg files, sorted by name.
 * The current frame advances every FRAME_STEP_MS of the Robolectric clock and holds on the
 * last one; with no folder it is a plain mid-grey frame.
 */
package camerastub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.util.SizeF;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class BackCamera {
    /** 4.25 mm on a 5.76 × 4.32 mm sensor: about 26.6 mm equivalent. */
    public static final float FOCAL_MM = 4.25f, SENSOR_WIDTH_MM = 5.76f, SENSOR_HEIGHT_MM = 4.32f;
    public static final long FRAME_STEP_MS = 250;
    /** HAL formats of Robolectric's StreamConfigurationMapBuilder: BLOB (JPEG), and the SurfaceTexture one. */
    private static final int HAL_JPEG = 0x21, HAL_PREVIEW = 0x22;

    private static final List<byte[]> frames = new ArrayList<>();
    private static long started;
    private static int decodedIndex = -1;
    private static Bitmap decoded;

    private BackCamera() { }

    /** Registers the back camera, in place of an earlier one, and loads the frames; call before the activity is built. */
    public static synchronized void install(Context context, File folder) throws Exception {
        frames.clear(); decodedIndex = -1; decoded = null;
        File[] files = folder == null ? null : folder.listFiles((dir, name) -> name.endsWith(".jpg"));
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) frames.add(Files.readAllBytes(file.toPath()));
        }
        if (frames.isEmpty()) {
            Bitmap grey = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
            grey.eraseColor(0xff808080);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            grey.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            frames.add(jpeg.toByteArray());
        }
        started = SystemClock.uptimeMillis();
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics values = Shadow.extract(camera);
        values.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        values.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{FOCAL_MM});
        values.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(SENSOR_WIDTH_MM, SENSOR_HEIGHT_MM));
        values.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        values.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{
                CameraCharacteristics.CONTROL_AF_MODE_AUTO, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        values.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(HAL_JPEG, new Size(4000, 3000)).addOutputSize(HAL_JPEG, new Size(2048, 1536))
                .addOutputSize(HAL_JPEG, new Size(640, 480))
                .addOutputSize(HAL_PREVIEW, new Size(1920, 1080)).addOutputSize(HAL_PREVIEW, new Size(1440, 1080))
                .addOutputSize(HAL_PREVIEW, new Size(1280, 720)).build());
        CameraManager manager = context.getSystemService(CameraManager.class);
        if (Arrays.asList(manager.getCameraIdList()).contains("0")) shadowOf(manager).removeCamera("0");
        shadowOf(manager).addCamera("0", camera);
    }

    private static int index() {
        return (int) Math.min(frames.size() - 1, (SystemClock.uptimeMillis() - started) / FRAME_STEP_MS);
    }

    static synchronized byte[] jpeg() { return frames.get(index()); }

    static synchronized long timestamp() { return (index() + 1) * FRAME_STEP_MS * 1_000_000L; }

    static synchronized Bitmap bitmap() {
        int index = index();
        if (index != decodedIndex) {
            byte[] jpeg = frames.get(index);
            decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            decodedIndex = index;
        }
        return decoded;
    }

    /** The host's part: the preview surface becomes available and the app's listener hears of it. */
    public static void showPreview(Activity activity) {
        TextureView preview = find(activity.getWindow().getDecorView());
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(
                texture, preview.getWidth(), preview.getHeight());
        run(0);
    }

    /** Answers the app's camera permission request, if it made one, as a user tapping Allow or Deny would. */
    public static void answerPermission(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        if (allow) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, new String[]{Manifest.permission.CAMERA},
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        run(0);
    }

    /**
     * Runs the main looper for the given time of the Robolectric clock in 50 ms steps, letting the
     * app's camera thread and tracking worker finish their work after each step.
     */
    public static void run(long millis) {
        long step = 0;
        do {
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            try { Thread.sleep(15); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - step)));
            step += 50;
        } while (step < millis);
    }

    private static TextureView find(View view) {
        if (view instanceof TextureView) return (TextureView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextureView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
