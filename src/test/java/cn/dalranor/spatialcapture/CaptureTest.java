/*
 * Drives MainActivity under Robolectric through App, with JPEG frames rendered by Scene and served
 * by BackCamera, and checks what shows on screen and what is written under the captures folder.
 * Each test opens a fresh App and usually starts a capture through the route card. It then moves
 * BackCamera's clock forward with run, so that served frames, timers and background work can
 * proceed. Finally it reads the screen texts, the latest dialog, or the JSON and image files. The
 * helpers shoot, face, drawnGrid and export wrap the tap, sensor and document-request sequences
 * that several tests repeat.
 */
package cn.dalranor.spatialcapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.widget.PopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;

import camerastub.BackCamera;

/** Capturing: stills, auto-capture, the local map, directions, review, export, history, leaving. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * Gives each test its own directory, removed afterwards, for rendered frames and export
     * targets.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Tapping alone is not enough: the 300 ms of clock lets the save happen, so a caller can read
     * the capture folder right after this returns.
     */
    private static void shoot(App app) {
        app.tap("手动补拍");
        BackCamera.run(300);
    }

    /**
     * Keeps only the names CaptureFiles.isFrameRecord accepts, so manifest.json and the images
     * folder are skipped. Because the names are zero-padded, sorting by path puts 000001.json
     * before 000002.json. If capture is not a directory, listFiles returns null and the sort
     * throws.
     */
    private static File[] records(File capture) {
        File[] records = capture.listFiles((dir, name) -> CaptureFiles.isFrameRecord(name));
        java.util.Arrays.sort(records);
        return records;
    }

    /**
     * One frame with step 0 is rendered, so every served frame is 000.jpg. The saved image must
     * equal those bytes exactly, which shows the app stores the JPEG as received rather than
     * re-encoding it.
     */
    @Test
    public void manualShotSavesTheServedJpegAndItsRecord() throws Exception {
        File frames = Scene.jpegs(folder.newFolder(), 1, 0);
        App app = App.open(frames);
        app.tap("开始采集");
        // The first tap does not start recording; it opens the route dialog, and a route must be
        // chosen before the second start tap.
        assertEquals("拍前先看怎么走", shadowOf(App.dialog()).getTitle());
        app.tap("桌椅 / 局部空间");
        app.tap("开始采集");
        shoot(app);
        File capture = app.captures()[0];
        byte[] served = Files.readAllBytes(new File(frames, "000.jpg").toPath());
        assertArrayEquals(served, Files.readAllBytes(new File(capture, "images/000001.jpg").toPath()));
        JSONObject record = App.json(new File(capture, "000001.json"));
        assertEquals(served.length, record.getLong("bytes"));
        // FRAME_STEP_MS is in milliseconds and the record holds nanoseconds, hence the factor of
        // 1,000,000; the expected value is exactly one frame step.
        assertEquals(BackCamera.FRAME_STEP_MS * 1_000_000L, record.getLong("sensor_timestamp_ns"));
        assertEquals("平视环绕", record.getString("guidance_stage"));
        assertTrue(record.getBoolean("manual"));
        // The 2048×1536 in the status line is not the 288×384 size of the served JPEG, so the
        // shown size is not read from the frame.
        assertTrue(app.screen().contains("1 张已保存 · 采集中 · 2048×1536"));
    }

    @Test
    public void routeCardSetsTheSceneModeBeforeStarting() throws Exception {
        App app = App.open(null);
        app.tap("开始采集");
        // The positive button stays disabled until a route is picked, so starting without a choice
        // is impossible.
        assertFalse(App.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).isEnabled());
        app.tap("一个房间");
        assertTrue(app.screen().contains(GuidancePolicy.route("room")));
        app.tap("开始采集");
        assertTrue(app.screen().containsAll(List.of("整间房间 · 查看拍前路线", "暂停采集")));
        // The chosen route reaches the manifest as guidance_mode "room"; startCapture(false) in
        // other tests yields "local".
        assertEquals("room", App.json(new File(app.captures()[0], "manifest.json")).getString("guidance_mode"));
    }

    @Test
    public void startPauseAndResumeKeepOneCapture() throws Exception {
        App app = App.open(null);
        app.startCapture(false);
        JSONObject manifest = App.json(new File(app.captures()[0], "manifest.json"));
        // These defaults come from a capture started without a scene name and with the local
        // route; sensor orientation 90 and the first listed focal length are compared with
        // BackCamera's values.
        assertEquals("", manifest.getString("scene_name"));
        assertEquals("local", manifest.getString("guidance_mode"));
        assertEquals(90, manifest.getJSONObject("camera_metadata").getInt("sensor_orientation"));
        assertEquals(BackCamera.FOCAL_MM, manifest.getJSONObject("camera_metadata")
                .getJSONArray("available_focal_lengths_mm").getDouble(0), 1e-6);
        app.tap("暂停采集");
        app.tap("继续采集");
        assertTrue(app.screen().contains("暂停采集"));
        // Pausing and resuming must reuse the same folder rather than start a second capture.
        assertEquals(1, app.captures().length);
    }

    @Test
    public void recordingOnGoodFramesSavesPhotosByItself() throws Exception {
        // 24 frames, each with the camera shifted 0.06 sideways, give a moving scene. Over 6 s
        // with no taps, at least two records must appear, all marked non-manual.
        App app = App.open(Scene.jpegs(folder.newFolder(), 24, 0.06));
        app.startCapture(false);
        BackCamera.run(6000);
        File capture = app.captures()[0];
        File[] records = records(capture);
        assertTrue(records.length >= 2);
        for (File record : records) {
            JSONObject json = App.json(record);
            assertFalse(json.getBoolean("manual"));
            // The record's byte count must match the image file it names, so a record never
            // describes a partly written image.
            assertEquals(new File(capture, json.getString("image")).length(), json.getLong("bytes"));
        }
    }

    @Test
    public void movingFramesBuildTheLocalMapAndANewSegmentClearsIt() throws Exception {
        // No capture is started here: the position tracking runs on the open preview alone.
        App app = App.open(Scene.jpegs(folder.newFolder(), 24, 0.06));
        List<String> states = new ArrayList<>();
        // Samples the screen every 250 ms for 4 s. indexOf gives the first time each state
        // appeared, so the tracking state must first show after the sideways-move prompt.
        for (int tick = 0; tick < 16; tick++) {
            BackCamera.run(250);
            states.addAll(app.screen());
        }
        assertTrue(states.indexOf("侧移建立位置") >= 0);
        assertTrue(states.indexOf("位置跟踪中") > states.indexOf("侧移建立位置"));
        app.find(MiniMapView.class).performClick();
        String info = shadowOf(App.dialog()).getMessage().toString();
        // The pattern [1-9][0-9]* requires a reference-point count of at least 1 with no leading
        // zero.
        assertTrue(info, info.matches("(?s)本段参照点：[1-9][0-9]*\n.*"));
        app.tap("建立新定位段");
        app.find(MiniMapView.class).performClick();
        // A new segment drops the earlier points, so the map dialog falls back to the no-position
        // text.
        assertTrue(shadowOf(App.dialog()).getMessage().toString().startsWith("尚未建立位置"));
    }

    /** Sends the rotation vector of an upright phone whose camera faces the given heading, for a while. */
    private static void face(float heading, long millis) {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // Builds the quaternion Rz(−heading)·Rx(90°) as (x, y, z, w), with tilt = √0.5 ≈ 0.7071.
        // For heading 0 it is (0.7071, 0, 0, 0.7071), a 90° turn about x that stands the phone
        // upright. For heading 90, half = −π/4, which gives (0.5, −0.5, −0.5, 0.5).
        double half = Math.toRadians(-heading) / 2, tilt = Math.sqrt(0.5);
        float[] vector = {(float) (Math.cos(half) * tilt), (float) (Math.sin(half) * tilt),
                (float) (Math.sin(half) * tilt), (float) (Math.cos(half) * tilt)};
        // Sends one event per 100 ms step, so face(0, 400) sends four events. The event timestamps
        // restart at 0 on every call.
        for (long time = 0; time < millis; time += 100) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR))
                    .setValues(vector).setTimestamp(time).build());
            BackCamera.run(100);
        }
    }

    /** What the direction record grid draws: its texts, and the colours of its cells row by row. */
    private static List<Object> drawnGrid(App app) {
        // The Canvas subclass records the paint colour of each rounded rectangle and each text
        // string in draw order, so the test reads cells and labels without inspecting pixels.
        // Other draw calls are not recorded.
        DirectionRecordView view = app.find(DirectionRecordView.class);
        List<Object> drawn = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawRoundRect(float l, float t, float r, float b, float x, float y, Paint paint) {
                drawn.add(paint.getColor());
            }
            @Override public void drawText(String text, float x, float y, Paint paint) { drawn.add(text); }
        });
        return drawn;
    }

    @Test
    public void directionGridShowsTheRecordedHeadings() throws Exception {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // The sensor is added before the app opens, so the app finds a game rotation vector sensor
        // when it looks for one.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
        App app = App.open(Scene.jpegs(folder.newFolder(), 1, 0));
        app.startCapture(false);
        face(0, 400);
        shoot(app);
        face(90, 400);
        shoot(app);
        face(90, 300);
        List<Object> drawn = drawnGrid(app);
        assertTrue(drawn.contains("镜头朝向记录 · 估计"));
        // Drops the first recorded item and then every text, leaving only cell colours in row
        // order.
        List<Object> cells = new ArrayList<>(drawn.subList(1, drawn.size()));
        cells.removeIf(String.class::isInstance);
        List<Integer> filled = new ArrayList<>();
        for (int i = 0; i < cells.size(); i++) if (cells.get(i).equals(0xFFA0E9CF)) filled.add(i);
        // If the grid is 8 sectors wide, heading 0 falls in sector 0 and heading 90 in sector 2,
        // both at the middle level 1 (level(0) is 1 in RulesTest). That gives indices 1·8+0 = 8
        // and 1·8+2 = 10.
        assertEquals(List.of(8, 10), filled);
        // The last event came from face(90, 300); after 1.5 s with no new events, the grid shows
        // the text for an unavailable heading.
        BackCamera.run(1500);
        assertTrue(drawnGrid(app).contains("朝向暂不可用"));
    }

    @Test
    public void finishOpensTheReviewWithStageCountsAndFlaggedPhotos() throws Exception {
        // Scene.flat adds a plain grey-8 frame as 001.jpg after the one textured frame.
        File frames = Scene.flat(Scene.jpegs(folder.newFolder(), 1, 0), 8);
        App app = App.open(frames);
        app.startCapture(false);
        shoot(app);
        app.tap("2 补上沿");
        // The 600 ms lets the served frame move on before the second shot. That shot, taken in the
        // high stage, is flagged for light and for detail, as a flat frame of mean 8 and sharpness
        // 0 would be.
        BackCamera.run(600);
        shoot(app);
        app.tap("结束 / 检查");
        // The review appears only after some clock time, so until polls in 100 ms steps for up to
        // 5 s.
        App.until(() -> App.dialog() != null && "结束前检查一下".equals(shadowOf(App.dialog()).getTitle()));
        assertTrue(app.screen().containsAll(List.of("已保存 2 张 · 待查看 1 张", "平视环绕：1 张",
                "高处补拍：1 张", "低处补拍：0 张  · 可考虑补拍")));
        app.tap("查看待检查照片（1）");
        assertTrue(app.screen().contains("1 / 1 · 高处补拍\n光线异常 细节较少／可能模糊"));
    }

    /** Answers the app's create-document request with a file, and waits for the export to finish. */
    private static File export(App app, File zip) {
        // Checks that the app asks for a new document of type application/zip. It then answers
        // RESULT_OK with a file Uri and waits for the completion dialog, so the returned zip is
        // complete when the caller opens it.
        app.tap("导出 ZIP");
        ShadowActivity.IntentForResult request = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("application/zip", request.intent.getType());
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        App.until(() -> "导出完成".equals(shadowOf(App.dialog()).getTitle()));
        return zip;
    }

    @Test
    public void exportWritesManifestRecordsImagesAndReadme() throws Exception {
        App app = App.open(Scene.jpegs(folder.newFolder(), 1, 0));
        app.startCapture(false);
        shoot(app);
        shoot(app);
        app.tap("结束 / 检查");
        App.until(() -> App.dialog() != null && App.dialog().isShowing());
        try (ZipFile zip = new ZipFile(export(app, folder.newFile("capture.zip")))) {
            List<String> names = new ArrayList<>();
            for (ZipEntry entry : Collections.list(zip.entries())) names.add(entry.getName());
            // Entries come in a fixed order: manifest, records as frames.jsonl, images by number,
            // then README. Two shots give two JSON lines.
            assertEquals(List.of("manifest.json", "frames.jsonl", "images/000001.jpg", "images/000002.jpg", "README.txt"), names);
            String lines = new String(zip.getInputStream(zip.getEntry("frames.jsonl")).readAllBytes(), "UTF-8");
            assertEquals(2, lines.split("\n").length);
            assertTrue(new String(zip.getInputStream(zip.getEntry("manifest.json")).readAllBytes(), "UTF-8")
                    .contains("scope_checklist_manual"));
        }
        // Leaving while an export still runs shows no dialog on the closed screen.
        app.tap("保留本次");
        // Reopens the review, to start a second export and leave before it finishes.
        app.tap("结束 / 检查");
        App.until(() -> "结束前检查一下".equals(shadowOf(App.dialog()).getTitle()));
        app.tap("导出 ZIP");
        File late = folder.newFile("late.zip");
        shadowOf(app.activity).receiveResult(shadowOf(app.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(late)));
        // Kept so that the final assertSame can show that no newer dialog, such as the completion
        // one, was made after the screen closed.
        AlertDialog review = App.dialog();
        app.activity.onBackPressed();
        app.controller.pause().stop().destroy();
        // The clock still runs after destroy, and late.zip gaining bytes shows the export carried
        // on to the end.
        BackCamera.run(2000);
        assertTrue(late.length() > 0);
        assertSame(review, App.dialog());
    }

    @Test
    public void historyLoadsReadOnlyExportsAndNewLeavesItUntouched() throws Exception {
        App app = App.open(Scene.jpegs(folder.newFolder(), 1, 0));
        app.startCapture(false);
        shoot(app);
        app.tap("暂停采集");
        File past = app.captures()[0];
        byte[] manifest = Files.readAllBytes(new File(past, "manifest.json").toPath());
        app.tap("···");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // findItem looks up the menu item by id 3, not by position.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(3));
        // Each history entry shows the folder name and its photo count.
        assertEquals(past.getName() + " · 1 张", shadowOf(App.dialog()).getItems()[0].toString());
        shadowOf(App.dialog()).clickOnItem(0);
        App.until(() -> "结束前检查一下".equals(shadowOf(App.dialog()).getTitle()));
        assertTrue(app.screen().contains("关闭"));
        try (ZipFile zip = new ZipFile(export(app, folder.newFile("past.zip")))) {
            assertTrue(zip.getEntry("images/000001.jpg") != null);
        }
        app.tap("保留本次");
        // Loading and exporting a past capture must not rewrite its manifest; the bytes are
        // compared exactly.
        assertArrayEquals(manifest, Files.readAllBytes(new File(past, "manifest.json").toPath()));
        app.tap("继续采集");
        app.tap("新建");
        assertTrue(app.screen().containsAll(List.of("0 张 · 未开始", "对准新的区域，点击开始采集")));
        app.startCapture(false);
        // New starts a second folder, while the past one keeps its single record and its unchanged
        // manifest.
        assertEquals(2, app.captures().length);
        assertEquals(1, records(past).length);
        assertArrayEquals(manifest, Files.readAllBytes(new File(past, "manifest.json").toPath()));
    }

    @Test
    public void leavingWhileRecordingAsksFirstAndPausingStops() throws Exception {
        App app = App.open(null);
        app.startCapture(false);
        app.activity.onBackPressed();
        assertEquals("暂停拍摄？", shadowOf(App.dialog()).getTitle());
        app.tap("继续拍摄");
        assertTrue(app.screen().contains("暂停采集"));
        // An activity pause during recording pauses the capture, and it stays paused after resume:
        // after 300 ms, the button offers to continue.
        app.controller.pause().resume();
        BackCamera.run(300);
        assertTrue(app.screen().contains("继续采集"));
        app.tap("继续采集");
        app.activity.onBackPressed();
        app.tap("暂停并返回");
        assertTrue(app.activity.isFinishing());
    }
}
