/*
 * Drives MainActivity under Robolectric up to the first capture. Each test opens the app through
 * App helpers and uses the BackCamera stub to make the preview surface available, answer the
 * permission request and advance the clock. It then checks screen texts, dialogs, started intents,
 * toasts, spoken text and the manifest.json in the first capture folder. MainActivity's static
 * size rules are checked on plain arrays, with no activity.
 */
package cn.dalranor.spatialcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Size;
import android.util.SizeF;
import android.view.TextureView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;


import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import camerastub.BackCamera;

/** The capture screen before any photo: start, permission, camera, steps, guidance, voice, name. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Gives each test a fresh folder for the frames Scene writes; JUnit deletes it after the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startShowsLogoTitleStepsAndStartButton() throws Exception {
        App app = App.created(null);
        // getIdentifier gives 0 when no resource has that name, so this proves the logo drawable
        // is packaged with the app.
        assertNotEquals(0, app.activity.getResources().getIdentifier(
                "dalranor_logo", "drawable", app.activity.getPackageName()));
        assertNotNull(app.find(ImageView.class).getDrawable());
        // containsAll ignores order and position, so only the presence of each text is checked.
        assertTrue(app.screen().containsAll(List.of("空间采集", "1 拍整体", "2 补上沿", "3 补下方", "开始采集", "等待相机")));
    }

    @Test
    public void refusedPermissionOffersAppSettings() throws Exception {
        App app = App.created(null);
        // Order matters here: the surface becomes available first, then the denial reaches
        // onRequestPermissionsResult as PERMISSION_DENIED.
        BackCamera.showPreview(app.activity);
        BackCamera.answerPermission(app.activity, false);
        assertEquals("需要相机权限", shadowOf(App.dialog()).getTitle());
        app.tap("应用设置");
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI is "package:" followed by the application id, which tells the app details
        // settings screen which app to show.
        assertEquals("package:cn.dalranor.spatialcapture", settings.getDataString());
    }

    @Test
    public void cameraOpensTheBackCameraNearest26mm() throws Exception {
        // Listed before the stand-in's main camera: a front camera at 26 mm and a 14 mm ultra-wide.
        camera("1", CameraCharacteristics.LENS_FACING_FRONT, 4.25f);
        // At 36 mm over the 5.76 mm sensor width, 4.25 mm works out to about 26.6 mm and 2.2 mm to
        // about 13.8 mm. Camera "1" is ruled out as front facing and "2" is farther from 26 mm, so
        // "0" is expected to win.
        camera("2", CameraCharacteristics.LENS_FACING_BACK, 2.2f);
        App app = App.open(null);
        assertTrue(app.screen().contains("对准区域，点击开始采集"));
        TextureView preview = app.find(TextureView.class);
        // Width over height must be 0.75 within 0.01, the portrait 3:4 shape of a 4:3 stream.
        assertEquals(3 / 4.0, preview.getWidth() / (double) preview.getHeight(), 0.01);
        app.startCapture(false);
        JSONObject manifest = App.json(new java.io.File(app.captures()[0], "manifest.json"));
        assertEquals("0", manifest.getString("camera_id"));
        // 2048 × 1536 lies between BackCamera's 4000 × 3000 and 640 × 480 JPEG sizes, the same
        // kind of pick that photoAndPreviewSizeRules expects from choosePhoto.
        assertEquals(2048, manifest.getInt("jpeg_width"));
        assertEquals(1536, manifest.getInt("jpeg_height"));
    }

    /**
     * Registers an extra camera with Robolectric's CameraManager. It has the given facing, a
     * single focal length and the same 5.76 × 4.32 mm sensor as BackCamera, but no stream
     * configuration map.
     */
    private static void camera(String id, int facing, float focal) {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics values = Shadow.extract(camera);
        values.set(CameraCharacteristics.LENS_FACING, facing);
        values.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{focal});
        values.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(5.76f, 4.32f));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera(id, camera);
    }

    @Test
    public void photoAndPreviewSizeRules() {
        Size[] none = {new Size(4000, 3000), new Size(640, 480), new Size(320, 240)};
        // From 4000 × 3000, 640 × 480 and 320 × 240, the expected result is the smallest, 320 ×
        // 240.
        assertEquals(new Size(320, 240), MainActivity.choosePhoto(none));
        Size[] photos = {new Size(4000, 3000), new Size(1280, 960), new Size(2048, 1536), new Size(2592, 1944)};
        // All four sizes are 4:3. The expected pick is 2048 × 1536, not the smaller 1280 × 960 and
        // not the larger 2592 × 1944 or 4000 × 3000.
        assertEquals(new Size(2048, 1536), MainActivity.choosePhoto(photos));
        Size photo = new Size(2048, 1536);
        // The preview is expected to match the photo's 4:3 shape at 1440 × 1080. It wins over the
        // 16:9 1280 × 720 and over the larger 4:3 1920 × 1440.
        assertEquals(new Size(1440, 1080), MainActivity.choosePreview(new Size[]{
                new Size(1280, 720), new Size(1440, 1080), new Size(1920, 1440)}, photo));
        Size[] large = {new Size(3840, 2160), new Size(2560, 1920)};
        // With only 3840 × 2160 and 2560 × 1920 to choose from, the first entry is expected, even
        // though 2560 × 1920 shares the photo's 4:3 shape.
        assertEquals(large[0], MainActivity.choosePreview(large, photo));
    }

    @Test
    public void stepTabsSetTheInstructionForTheRoute() throws Exception {
        App app = App.open(null);
        // Tabs are numbered from 1 on screen, but instruction takes a step counted from 0, so tab
        // 2 maps to step 1 of route "local".
        app.tap("2 补上沿");
        assertTrue(app.screen().contains(GuidancePolicy.instruction("local", 1)));
        app.tap("1 拍整体");
        app.startCapture(true);
        assertTrue(app.screen().contains("沿房间周边走，镜头朝向室内"));
        app.tap("2 补上沿");
        assertTrue(app.screen().contains("↑ 抬高手拍墙顶交界，画面里保留墙面"));
    }

    @Test
    public void darkPreviewAsksForLightAndTexturedDoesNot() throws Exception {
        App dark = App.open(Scene.flat(folder.newFolder(), 8));
        // Advances 600 ms of clock in 50 ms steps, which moves BackCamera's frame index up to 2
        // (600 / 250, rounded down), so several preview frames are judged.
        BackCamera.run(600);
        assertTrue(dark.screen().contains("画面偏暗，请改善照明"));
        // The first activity is paused, stopped and destroyed before the second App.open, so only
        // one activity is running while the textured scene is judged.
        dark.controller.pause().stop().destroy();
        App textured = App.open(Scene.jpegs(folder.newFolder(), 1, 0));
        BackCamera.run(600);
        assertFalse(textured.screen().contains("画面偏暗，请改善照明"));
        assertFalse(textured.screen().contains("请先改善画面"));
    }

    @Test
    public void voiceSpeaksTheStepInstruction() throws Exception {
        // Registers a China-locale voice whose network flag is false, so an offline Chinese voice
        // can be found; voiceWithoutOfflineChineseTurnsItselfOff leaves it out.
        ShadowTextToSpeech.addVoice(new Voice("zh-CN-local", Locale.CHINA, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        App app = App.open(null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reports SUCCESS through the listener the app gave. run(0) then still idles the loopers
        // once, because its do-while always runs one step.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        BackCamera.run(0);
        app.tap("语音 ");
        app.tap("3 补下方");
        // Tab 3 is step 2. getLastSpokenText holds only the latest utterance, so this checks that
        // the step tap's speech came last.
        assertEquals(GuidancePolicy.instruction("local", 2), shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void voiceWithoutOfflineChineseTurnsItselfOff() throws Exception {
        App app = App.open(null);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        BackCamera.run(0);
        app.tap("语音 ");
        // No voice was added to the shadow in this test, so the switch is expected to be back off
        // after the tap.
        assertFalse(app.find(android.widget.Switch.class).isChecked());
        assertEquals("未找到可用的离线中文语音，屏幕指引仍可使用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sceneNameGoesIntoTheNextManifest() throws Exception {
        App app = App.open(null);
        app.tap("···");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Clicks the item with id 1 through the listener the app set; the dialog that opens is
        // expected to have an EditText as its view.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        ((EditText) shadowOf(App.dialog()).getView()).setText("办公室桌椅角落");
        app.tap("保存");
        app.startCapture(false);
        // The name saved before capture is expected in the scene_name field of the first capture's
        // manifest.
        assertEquals("办公室桌椅角落", App.json(new java.io.File(app.captures()[0], "manifest.json")).getString("scene_name"));
    }
}
