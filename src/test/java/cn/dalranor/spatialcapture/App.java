package cn.dalranor.spatialcapture;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import camerastub.BackCamera;

/** MainActivity as the host starts it, with the camera stand-in, and what a person sees and taps. */
final class App {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private App(File frames) throws Exception {
        BackCamera.install(RuntimeEnvironment.getApplication(), frames);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Created and resumed; no preview surface yet. */
    static App created(File frames) throws Exception { return new App(frames); }

    /** Created, resumed, preview surface available and camera permission allowed. */
    static App open(File frames) throws Exception {
        App app = new App(frames);
        BackCamera.showPreview(app.activity);
        BackCamera.answerPermission(app.activity, true);
        return app;
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    /** Texts shown on the screen, or in the latest dialog when one is showing. */
    List<String> screen() {
        AlertDialog dialog = dialog();
        List<String> texts = new ArrayList<>();
        collect(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView(), texts, null);
        return texts;
    }

    /** Taps the shown view with exactly this text, then lets the app react. */
    void tap(String text) {
        AlertDialog dialog = dialog();
        List<View> found = new ArrayList<>();
        collect(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView(), new ArrayList<>(), found);
        View view = found.stream().filter(v -> ((TextView) v).getText().toString().equals(text))
                .findFirst().orElse(null);
        assertNotNull("no " + text + " in " + screen(), view);
        assertTrue(text + " is disabled", view.isEnabled());
        view.performClick();
        BackCamera.run(0);
    }

    <T extends View> T find(Class<T> type) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), null, found);
        return found.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    private static void collect(View view, List<String> texts, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && texts != null) texts.add(((TextView) view).getText().toString());
        if (views != null && (texts == null || view instanceof TextView)) views.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            collect(((ViewGroup) view).getChildAt(i), texts, views);
    }

    /** Starts a new capture through the route card, choosing 一个房间 or 桌椅. */
    void startCapture(boolean room) {
        tap("开始采集");
        tap(room ? "一个房间" : "桌椅 / 局部空间");
        tap("开始采集");
    }

    /** Runs the clock in 100 ms steps until done, for at most 5 s. */
    static void until(BooleanSupplier done) {
        for (int step = 0; step < 50 && !done.getAsBoolean(); step++) BackCamera.run(100);
        assertTrue(done.getAsBoolean());
    }

    /** Capture folders, oldest first. */
    File[] captures() {
        File[] folders = new File(activity.getExternalFilesDir(null), "captures").listFiles(File::isDirectory);
        Arrays.sort(folders, Comparator.comparing(File::getName));
        return folders;
    }

    static JSONObject json(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
