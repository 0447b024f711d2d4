/*
 * Builds the whole capture screen in code as one vertical view tree and keeps the guidance state
 * that drives it. The host pushes session flags through session(), per-frame quality and evidence
 * through update(), tracking snapshots through tracking() and saved files through saved(); each of
 * these rewrites labels, enables or disables buttons, and may speak the hint. Step, scene mode and
 * route confirmation are public fields that are also changed here by the phase buttons and the
 * route dialog, which then run the stageChanged or afterConfirm callbacks. The review and gallery
 * dialogs decode downsampled, EXIF-rotated bitmaps from the photo files, and destroy() must be
 * called to shut down the TextToSpeech engine created in the constructor.
 */
package cn.dalranor.spatialcapture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// The capture guidance screen: wording, step flow and review dialogs.
public final class GuidancePanel {
    /**
     * A saved photo with its stage label and flag bits; review() puts any photo with nonzero flags
     * on the to-check list, and the gallery caption shows the flags through
     * GuidancePolicy.reviewReason.
     */
    public static final class Photo {
        public final File file;
        public final String stage;
        public final int flags;
        public Photo(File file, String stage, int flags) { this.file = file; this.stage = stage; this.flags = flags; }
    }

    /**
     * Top-level view the host attaches; its padding is rebuilt from the system window insets once
     * they arrive.
     */
    public final LinearLayout root;
    private final Activity activity;
    private final EditText sceneTitle;
    private final TextView status;
    private final MiniMapView miniMap;
    private final DirectionRecordView directionRecord;
    private final TextView instruction;
    /**
     * Exposed to callers; update() overwrites hint and detail on every frame, so text set on them
     * from outside lasts only until the next update.
     */
    public final TextView hint, stats, detail, mode;
    private final Switch voice;
    private final Button[] phases = new Button[3];
    private final Button previous, next, route;
    /**
     * No click listeners are attached here; the overflow menu forwards to export and history with
     * performClick, so the listeners the caller sets run from both the buttons and the menu.
     */
    public final Button start, shot, finish, export, history;
    private final ImageView thumbnail;
    /**
     * Run by setStep after every step change, once the stage has already been refreshed.
     */
    private final Runnable stageChanged;
    /**
     * Set to null by destroy(); speak() and pause() check for null before using it.
     */
    private TextToSpeech tts;
    /**
     * True only once an offline voice whose locale language is "zh" has been set successfully; the
     * voice switch cannot stay on without it.
     */
    private boolean ttsReady;
    /**
     * Time and text of the last utterance, used by speak() to throttle speech that is not forced.
     */
    private long lastSpeech;
    private String lastSpoken = "";
    /**
     * Copied from session(): busy is the paused flag, readOnly the review flag, activeSession the
     * running flag.
     */
    private boolean busy, readOnly, activeSession;
    private File lastPhoto;
    /**
     * Latest tracking snapshot, null before the first tracking() call and after reset(); while
     * set, its message and state replace parts of the frame hint and the status label in update().
     */
    private SparseTracker.Snapshot tracking;
    /**
     * Phase index from 0 to 2; the previous and next buttons clamp to this range and the phase
     * buttons pass their own index.
     */
    public int step;
    public String sceneMode = "local"; // local | room, derived from the route card
    /**
     * True only after the positive button of the route dialog; choosing a different scope clears
     * it, and reset() clears it too.
     */
    public boolean routeConfirmed;
    /**
     * Answers to the self-check boxes, keyed by label in insertion order; they persist across
     * review dialogs until reset(), and labels from both scope lists can build up because entries
     * are only added.
     */
    public final Map<String, Boolean> reviewChecks = new LinkedHashMap<String, Boolean>();
    /**
     * Optional callback for the map dialog's new-segment button; nothing happens when it is null.
     */
    public Runnable restartMap;
    /**
     * Stabilises guidance messages over time; it is reset on every step change, route
     * confirmation, pause() and reset().
     */
    private final GuidancePolicy.Hold hold = new GuidancePolicy.Hold();

    /**
     * ARGB colours shared by every view built here.
     */
    private static final int BG = 0xff0b1013, SURFACE = 0xff162127, CREAM = 0xfff3f2ec,
            MUTED = 0xff92a3ac, GREEN = 0xffa0e9cf, AMBER = 0xffffc879,
            BORDER = 0xff2b3b43;

    public GuidancePanel(final Activity activity, TextureView preview, EditText sceneTitle,
                  Runnable stageChanged, final Runnable beforeRoute) {
        this.activity = activity;
        this.sceneTitle = sceneTitle;
        this.stageChanged = stageChanged;

        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG);
        root.setPadding(dp(16), dp(6), dp(16), dp(8));
        // Adds the status and navigation bar heights to the base padding, replacing the padding
        // set just above; returning the insets unchanged lets child views see them as well.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(dp(16), insets.getSystemWindowInsetTop() + dp(6), dp(16),
                    insets.getSystemWindowInsetBottom() + dp(8));
            return insets;
        });

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(activity);
        // The logo drawable is looked up by name at run time rather than through a generated
        // resource constant.
        logo.setImageResource(activity.getResources().getIdentifier(
                "dalranor_logo", "drawable", activity.getPackageName()));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("dalraNor");
        top.addView(logo, new LinearLayout.LayoutParams(dp(88), dp(30)));
        LinearLayout titleGroup = new LinearLayout(activity);
        titleGroup.setOrientation(LinearLayout.VERTICAL);
        titleGroup.setPadding(dp(12), 0, 0, 0);
        TextView t = text("空间采集", 16, CREAM);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleGroup.addView(t);
        TextView english = text("SPATIAL CAPTURE", 9, MUTED);
        english.setLetterSpacing(0.12f);
        titleGroup.addView(english);
        // Zero width with weight 1 lets the title group take all spare width, which pushes the
        // voice switch and the overflow button to the right edge.
        top.addView(titleGroup,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        voice = new Switch(activity);
        voice.setText("语音 ");
        voice.setTextSize(11);
        voice.setTextColor(MUTED);
        top.addView(voice);
        final Button more = button("···");
        more.setTextSize(23);
        more.setContentDescription("更多选项");
        top.addView(more, new LinearLayout.LayoutParams(dp(42), dp(38)));
        more.setOnClickListener(v -> showMore(more));
        root.addView(top, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));

        // The scene name field stays hidden; it is edited from the overflow menu.
        sceneTitle.setTextColor(CREAM);
        sceneTitle.setTextSize(13);
        sceneTitle.setSingleLine(true);
        sceneTitle.setHintTextColor(MUTED);
        sceneTitle.setHint("为空间命名，例如：办公室桌椅角落");
        sceneTitle.setBackground(surface(SURFACE, BORDER, 12));
        sceneTitle.setPadding(dp(14), 0, dp(14), 0);
        LinearLayout.LayoutParams titleP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
        titleP.topMargin = dp(8);
        // The field is still added to the layout so it keeps its styling; the overflow menu's name
        // dialog copies its text into it.
        root.addView(sceneTitle, titleP);
        sceneTitle.setVisibility(View.GONE);

        route = button("选择拍摄范围 · 查看拍前路线");
        route.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        LinearLayout.LayoutParams routeP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(32));
        routeP.topMargin = dp(6);
        routeP.bottomMargin = dp(8);
        root.addView(route, routeP);
        // The host callback runs first; a null afterConfirm makes the dialog's positive button
        // read as a return to shooting and run nothing further.
        route.setOnClickListener(v -> { beforeRoute.run(); showRoute(null); });

        LinearLayout steps = new LinearLayout(activity);
        steps.setBackground(surface(0xff111a1f, 0, 12));
        steps.setPadding(dp(3), dp(3), dp(3), dp(3));
        String[] labels = {"1 拍整体", "2 补上沿", "3 补下方"};
        // Each phase button captures its own index in a final local so its click can pass it to
        // setStep.
        for (int i = 0; i < 3; i++) {
            final int index = i;
            phases[i] = button(labels[i]);
            phases[i].setTextSize(11);
            phases[i].setPadding(0, 0, 0, 0);
            steps.addView(phases[i], new LinearLayout.LayoutParams(0, dp(32), 1));
            phases[i].setOnClickListener(v -> setStep(index));
        }
        root.addView(steps);

        FrameLayout stage = new FrameLayout(activity);
        stage.setBackground(surface(0xff10191e, BORDER, 18));
        stage.setClipToOutline(true);
        LinearLayout.LayoutParams stageP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        stageP.topMargin = dp(10);
        stageP.bottomMargin = dp(9);
        root.addView(stage, stageP);
        stage.addView(preview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // Corner brackets and a small centre cross drawn over the preview.
        View cameraGuide = new View(activity) {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            @Override
            protected void onDraw(Canvas c) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(dp(2));
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setColor(0xbbc1f0de);
                int w = getWidth(), h = getHeight();
                // The bracket box spans 10% to 90% of the width and 18% to 78% of the height; on a
                // 1000 by 1500 view the corners are at (100, 270) and (900, 1170).
                float l = w * .10f, r = w * .90f, tp = h * .18f, bo = h * .78f;
                int len = dp(20);
                for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) {
                    float cx = x == 0 ? l : r, cy = y == 0 ? tp : bo;
                    // The sign of each arm points it inward: left corners draw to the right, right
                    // corners to the left, top corners downward and bottom corners upward.
                    int sx = x == 0 ? len : -len, sy = y == 0 ? len : -len;
                    c.drawLine(cx, cy, cx + sx, cy, p);
                    c.drawLine(cx, cy, cx, cy + sy, p);
                }
                p.setStrokeWidth(dp(1));
                p.setColor(0x99ffffff);
                // Horizontal bar 4% of the width at 48% height, crossed by a vertical bar from 46%
                // to 50% height, so both meet at (50%, 48%).
                c.drawLine(w * .48f, h * .48f, w * .52f, h * .48f, p);
                c.drawLine(w * .5f, h * .46f, w * .5f, h * .50f, p);
            }
        };
        // Purely decorative, so screen readers skip it.
        cameraGuide.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        stage.addView(cameraGuide, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        status = text("等待相机", 11, MUTED);
        status.setPadding(dp(10), dp(6), dp(10), dp(6));
        status.setBackground(surface(0xcc0b1013, 0, 20));
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT);
        sp.setMargins(dp(10), dp(10), dp(10), 0);
        stage.addView(status, sp);

        miniMap = new MiniMapView(activity);
        miniMap.setOnClickListener(v -> showMapInfo());
        FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(dp(144), dp(132),
                Gravity.TOP | Gravity.RIGHT);
        mp.setMargins(0, dp(10), dp(10), 0);
        stage.addView(miniMap, mp);

        // The recorded camera headings sit right under the mini-map, as wide as it.
        directionRecord = new DirectionRecordView(activity);
        FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(dp(144), dp(70),
                Gravity.TOP | Gravity.RIGHT);
        // A top margin of 148dp equals the mini-map's 10dp margin plus its 132dp height plus a 6dp
        // gap.
        rp.setMargins(0, dp(148), dp(10), 0);
        stage.addView(directionRecord, rp);

        // Step instruction line; restyled below and placed inside the next-move card.
        instruction = text("", 12, CREAM);
        instruction.setGravity(Gravity.CENTER);
        instruction.setPadding(dp(10), dp(9), dp(10), dp(9));
        instruction.setBackground(surface(0xdd0b1013, 0, 10));

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(10), dp(14), dp(10));
        card.setBackground(surface(0xff142721, 0xff27443a, 16));
        TextView tip = text("下一步  /  NEXT MOVE", 9, GREEN);
        tip.setLetterSpacing(0.08f);
        card.addView(tip);
        hint = text("准备相机…", 16, CREAM);
        hint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        hint.setPadding(0, dp(4), 0, dp(3));
        hint.setMaxLines(2);
        card.addView(hint);
        instruction.setTextSize(10);
        instruction.setTextColor(MUTED);
        instruction.setPadding(0, 0, 0, 0);
        instruction.setBackground(null);
        instruction.setGravity(Gravity.LEFT);
        card.addView(instruction);
        root.addView(card);

        LinearLayout progress = new LinearLayout(activity);
        progress.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout progressText = new LinearLayout(activity);
        progressText.setOrientation(LinearLayout.VERTICAL);
        stats = text("0 张 · 未开始", 13, GREEN);
        progressText.addView(stats);
        detail = text("", 11, MUTED);
        progressText.addView(detail);
        progress.addView(progressText,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        thumbnail = new ImageView(activity);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnail.setBackground(surface(0xff20323b, BORDER, 9));
        thumbnail.setClipToOutline(true);
        thumbnail.setContentDescription("上一张照片，点击查看");
        progress.addView(thumbnail, new LinearLayout.LayoutParams(dp(44), dp(42)));
        // Opens a one-photo gallery with flags 0; before the first saved() call lastPhoto is null
        // and the click does nothing.
        thumbnail.setOnClickListener(v -> {
            if (lastPhoto != null) showGallery(Collections.singletonList(
                    new Photo(lastPhoto, "上一张照片", 0)));
        });
        progress.setPadding(dp(2), dp(10), dp(2), dp(5));
        root.addView(progress);

        LinearLayout nav = new LinearLayout(activity);
        previous = button("上一步");
        next = button("下一步：高处补拍");
        addButton(nav, previous, 1, 36, 0);
        addButton(nav, next, 2, 36, 7);
        // The clamps keep step within 0 to 2 even though refreshStage also disables these buttons
        // at the ends.
        previous.setOnClickListener(v -> setStep(Math.max(0, step - 1)));
        next.setOnClickListener(v -> setStep(Math.min(2, step + 1)));

        LinearLayout capture = new LinearLayout(activity);
        start = button("开始采集");
        // Start is the only button given the primary green style.
        styleButton(start, true);
        shot = button("手动补拍");
        finish = button("结束 / 检查");
        addButton(capture, start, 1.2f, 46, 0);
        addButton(capture, shot, 1, 46, 7);
        addButton(capture, finish, 1, 46, 7);
        LinearLayout.LayoutParams cap = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cap.topMargin = dp(8);
        root.addView(capture, cap);

        LinearLayout finishRow = new LinearLayout(activity);
        export = button("检查 / 导出 ZIP");
        history = button("历史记录");
        addButton(finishRow, export, 1.7f, 34, 0);
        addButton(finishRow, history, 1, 34, 7);

        mode = text("离线采集 · 原片保留 · 局部定位为估计", 9, MUTED);
        mode.setGravity(Gravity.CENTER);
        mode.setPadding(0, dp(5), 0, 0);
        root.addView(mode);

        // The init callback is posted to the UI thread; tts may already be null by then if
        // destroy() ran, so it is checked before use. The first offline voice with language "zh"
        // that setVoice accepts marks speech ready; if none qualifies ttsReady stays false.
        tts = new TextToSpeech(activity, status -> activity.runOnUiThread(() -> {
            if (status == TextToSpeech.SUCCESS && tts != null) {
                Set<Voice> voices = tts.getVoices();
                if (voices == null) return;
                for (Voice candidate : voices) {
                    if (!candidate.isNetworkConnectionRequired() && "zh".equals(
                            candidate.getLocale().getLanguage())
                            && tts.setVoice(candidate) == TextToSpeech.SUCCESS) {
                        ttsReady = true;
                        break;
                    }
                }
            }
        }));
        // Turning the switch on without a ready voice unchecks it at once and shows a toast; that
        // setChecked(false) fires this listener again with checked false, which stops any speech.
        voice.setOnCheckedChangeListener((buttonView, checked) -> {
            if (checked && !ttsReady) {
                voice.setChecked(false);
                Toast.makeText(activity, "未找到可用的离线中文语音，屏幕指引仍可使用",
                        Toast.LENGTH_LONG).show();
            }
            if (!checked && tts != null) tts.stop();
        });

        // Applies the initial step 0 highlight, instruction text and button states.
        refreshStage();
    }

    /**
     * Converts dp to pixels with rounding; for example 16dp at density 2.75 gives 44 + 0.5,
     * truncated to 44.
     */
    private int dp(float value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + .5f);
    }
    private TextView text(String s, int sp, int color) {
        TextView v = new TextView(activity);
        v.setText(s);
        v.setTextSize(sp);
        v.setTextColor(color);
        return v;
    }
    /**
     * A stroke colour of 0 means no border; the radius is given in dp.
     */
    private GradientDrawable surface(int color, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radius));
        if (stroke != 0) d.setStroke(dp(1), stroke);
        return d;
    }
    private void addButton(LinearLayout row, Button b, float weight, int dpHeight, int leftDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(dpHeight), weight);
        p.leftMargin = dp(leftDp);
        row.addView(b, p);
    }
    /**
     * Clearing the background tint lets the custom drawable colours show instead of the theme
     * tint.
     */
    private void styleButton(Button b, boolean primary) {
        b.setBackgroundTintList(null);
        StateListDrawable bg = new StateListDrawable();
        // StateListDrawable uses the first matching state, so the disabled look must come before
        // the empty state set, which matches everything else.
        bg.addState(new int[]{-android.R.attr.state_enabled},
                surface(0xff121c21, 0xff202d34, 11));
        bg.addState(new int[]{}, surface(primary ? GREEN : SURFACE,
                primary ? 0 : BORDER, 11));
        // With a null mask the ripple is clipped to the state background's shape.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3371e1bc), bg, null));
        // Disabled text is grey; enabled text is dark on the green primary button and cream on the
        // others.
        b.setTextColor(new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{0xff64747c, primary ? 0xff10241c : CREAM}));
        b.setElevation(0);
        // Removing the state list animator stops the theme from raising the flat buttons with a
        // shadow when pressed.
        b.setStateListAnimator(null);
    }
    private Button button(String label) {
        Button b = new Button(activity);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(12);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Both the TextView and View minimums are cleared so weighted zero-width rows can shrink
        // buttons below the theme's minimum width.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(dp(40));
        b.setMinimumHeight(dp(40));
        b.setPadding(dp(10), 0, dp(10), 0);
        styleButton(b, false);
        return b;
    }

    /**
     * Order matters: the hold is reset before refreshStage redraws, the host is told after, and
     * the instruction is spoken with force so the 7-second throttle in speak() never drops a step
     * change.
     */
    private void setStep(int value) {
        step = value;
        hold.reset();
        refreshStage();
        stageChanged.run();
        if (voice.isChecked()) speak(GuidancePolicy.instruction(sceneMode, step), true);
    }

    /**
     * Rebuilds each phase background on every call and enables previous only when step is above 0,
     * next only below 2, and both only when the panel is neither paused nor read-only.
     */
    private void refreshStage() {
        for (int i = 0; i < 3; i++) {
            phases[i].setTextColor(i == step ? 0xff17231e : MUTED);
            phases[i].setBackground(surface(i == step ? CREAM : 0xff111a1f, 0, 9));
        }
        instruction.setText(GuidancePolicy.instruction(sceneMode, step));
        previous.setEnabled(step > 0 && !busy && !readOnly);
        next.setEnabled(step < 2 && !busy && !readOnly);
        // Step 0 labels next as the high pass, step 1 as the low pass, and step 2, where next is
        // disabled, says the current step can keep taking shots.
        next.setText(step == 0 ? "下一步：高处补拍"
                : step == 1 ? "下一步：低处补拍" : "本步骤可继续补拍");
    }

    /**
     * Paused disables the phase buttons and the route button; review disables the phase buttons
     * but leaves the route button usable.
     */
    public void session(boolean running, boolean paused, boolean review) {
        activeSession = running;
        busy = paused;
        readOnly = review;
        for (Button b : phases) b.setEnabled(!paused && !review);
        route.setEnabled(!paused);
        refreshStage();
    }

    /**
     * Called per frame: GuidancePolicy plans a message from quality, rotation and evidence, and
     * the hold turns it into the message actually shown at the current time.
     */
    public void update(CapturePolicy.Quality quality, float rotation, boolean gyroAvailable,
                boolean automatic, CaptureEvidence.Observation evidence, int[][] directions) {
        GuidancePolicy.Message planned = GuidancePolicy.assisted(
                quality, rotation, gyroAvailable, sceneMode, step, evidence);
        GuidancePolicy.Message visible = hold.update(planned,
                SystemClock.elapsedRealtime());
        // Severity 2 always shows the held text; for severity 0 or 1, a tracking snapshot's
        // message takes over and the held text is not shown.
        hint.setText(planned.severity == 2 || tracking == null
                ? visible.text : tracking.message);
        status.setMaxWidth(dp(145));
        // Checked in order: severity 2, then a near-duplicate frame, then severity 1, else the
        // steady-motion text; a null evidence never counts as a duplicate.
        status.setText(planned.severity == 2 ? "请先改善画面"
                : evidence != null && evidence.nearDuplicate ? "相似画面 · 等待变化"
                : planned.severity == 1 ? "请留意构图" : "转动平稳 · 继续移动");
        status.setTextColor(planned.severity > 0 ? AMBER : GREEN);
        directionRecord.update(directions, evidence != null && evidence.orientationAvailable);
        // When a snapshot exists this replaces the status text and colour chosen above, even for
        // severity 2 frames.
        if (tracking != null) {
            status.setText(tracking.valid ? "位置跟踪中"
                    : (tracking.state.equals("INITIALIZING") ? "侧移建立位置" : "请回看原参照物"));
            status.setTextColor(tracking.valid ? GREEN : AMBER);
        }
        // For example step 1 in automatic mode with no duplicate gives "步骤 2 / 3 · 自动采集".
        detail.setText("步骤 " + (step + 1) + " / 3 · " + (automatic
                ? (evidence != null && evidence.nearDuplicate ? "等待新视角" : "自动采集")
                : "已暂停"));
        // Speech here is never forced, so the same hint or any hint within 7 seconds of the last
        // utterance is dropped.
        if (automatic && voice.isChecked()) speak(hint.getText().toString(), false);
    }

    private void showMore(View anchor) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        // The name item is disabled during an active session or in review; export and history
        // items mirror their buttons' enabled state.
        popup.getMenu().add(0, 1, 0, "空间名称").setEnabled(!activeSession && !readOnly);
        popup.getMenu().add(0, 2, 1, "检查 / 导出 ZIP").setEnabled(export.isEnabled());
        popup.getMenu().add(0, 3, 2, "历史记录").setEnabled(history.isEnabled());
        popup.getMenu().add(0, 4, 3, "小地图说明");
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1:
                    final EditText title = new EditText(activity);
                    title.setSingleLine(true);
                    title.setText(sceneTitle.getText());
                    title.setHint("例如：办公室桌椅角落");
                    // Edits a separate EditText seeded with the current name; the hidden field
                    // changes only on save, and cancelling discards the edit.
                    new AlertDialog.Builder(activity).setTitle("给空间起个名字")
                            .setView(title).setPositiveButton("保存", (dialog, which) ->
                                    sceneTitle.setText(title.getText()))
                            .setNegativeButton("取消", null).show();
                    return true;
                case 2: export.performClick(); return true;
                case 3: history.performClick(); return true;
                case 4: showMapInfo(); return true;
            }
            return true;
        });
        popup.show();
    }

    /**
     * Stores the snapshot for update() and the map dialog and passes it to the mini-map; null
     * clears both.
     */
    public void tracking(SparseTracker.Snapshot snapshot) {
        tracking = snapshot;
        miniMap.update(snapshot);
    }

    private void showMapInfo() {
        // With no snapshot the body says no position exists yet; otherwise it lists the landmark,
        // supported and inlier counts.
        String body = tracking == null ? "尚未建立位置"
                : "本段参照点：" + tracking.landmarks + "\n有多视角照片的点：" + tracking.supported()
                + "\n当前匹配点：" + tracking.inliers;
        new AlertDialog.Builder(activity).setTitle("局部小地图 · 试验功能").setMessage(
                body + "\n\n白点：手机估计位置；蓝线：相对路径。\n"
                        + "黄点：只有一个有效拍摄视角；绿点：已有分开的拍摄视角。\n"
                        + "空白处仍未知，不能据此判断整间房覆盖率。没有米制标尺；长距离移动可能漂移。\n\n"
                        + "先回看原参照物尝试恢复；无法恢复时再建立新段，新旧段不会自动拼接。")
                .setPositiveButton("知道了", null)
                .setNeutralButton("建立新定位段", (dialog, which) -> {
                    if (restartMap != null) restartMap.run();
                }).show();
    }

    /**
     * A forced call bypasses both throttles but still records its time and text; for example a
     * hint spoken at 0ms blocks a different hint at 5000ms, while one at 7200ms is spoken.
     * QUEUE_FLUSH cuts off any utterance still playing.
     */
    private void speak(String instruction, boolean force) {
        long now = SystemClock.elapsedRealtime();
        if (!ttsReady || tts == null) return;
        if (!force && (instruction.equals(lastSpoken) || now - lastSpeech < 7000)) return;
        lastSpeech = now;
        lastSpoken = instruction;
        tts.speak(instruction, TextToSpeech.QUEUE_FLUSH, null, "guidance");
    }

    /**
     * Stops current speech but keeps the engine, so speaking can resume later.
     */
    public void pause() {
        if (tts != null) tts.stop();
        hold.reset();
    }
    /**
     * After shutdown the engine is dropped; ttsReady stays true but every speech path checks tts
     * for null first.
     */
    public void destroy() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    /**
     * The scope and confirmation in force when the dialog opens are saved; radio changes write
     * sceneMode live so the diagram redraws, and both cancel paths restore the saved values while
     * the positive button keeps the new ones.
     */
    public void showRoute(final Runnable afterConfirm) {
        // One-element holder so the radio listener, built before the dialog exists, can reach its
        // positive button.
        final AlertDialog[] visible = new AlertDialog[1];
        final String shownMode = sceneMode;
        final boolean shownConfirmed = routeConfirmed;
        final Runnable keepShown = () -> { sceneMode = shownMode; routeConfirmed = shownConfirmed; };
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(18), dp(8), dp(18), dp(10));
        RadioGroup choice = new RadioGroup(activity);
        choice.setOrientation(LinearLayout.HORIZONTAL);
        RadioButton local = new RadioButton(activity);
        local.setText("桌椅 / 局部空间");
        local.setId(View.generateViewId());
        RadioButton room = new RadioButton(activity);
        room.setText("一个房间");
        room.setId(View.generateViewId());
        choice.addView(local, new RadioGroup.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        choice.addView(room, new RadioGroup.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        choice.check("room".equals(sceneMode) ? room.getId() : local.getId());
        // Scope cannot change during an active session, but the dialog can still be viewed and
        // confirmed.
        local.setEnabled(!activeSession);
        room.setEnabled(!activeSession);
        body.addView(choice);
        FrameLayout diagramHost = new FrameLayout(activity);
        body.addView(diagramHost, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(175)));
        TextView routeText = text("", 15, 0xffecf7f9);
        routeText.setPadding(0, dp(10), 0, dp(8));
        body.addView(routeText);
        // Each redraw replaces the illustration with a new view and refreshes the route text for
        // the current mode.
        Runnable redrawRoute = () -> {
            diagramHost.removeAllViews();
            diagramHost.addView(new RouteIllustration(activity, "room".equals(sceneMode)),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            routeText.setText(GuidancePolicy.route(sceneMode));
        };
        // Unless the route was already confirmed or a session is running, the preselection is
        // cleared so the user must pick a scope; the listener is attached afterwards, so this
        // clear does not change sceneMode.
        if (!routeConfirmed && !activeSession) choice.clearCheck();
        choice.setOnCheckedChangeListener((group, checked) -> {
            // Any change drops the earlier confirmation; a cleared selection (-1) maps to local
            // and disables the positive button.
            sceneMode = checked == room.getId() ? "room" : "local";
            routeConfirmed = false;
            redrawRoute.run();
            if (visible[0] != null) {
                visible[0].getButton(DialogInterface.BUTTON_POSITIVE)
                        .setEnabled(checked != -1);
            }
        });
        redrawRoute.run();
        TextView tips = text("① 对准有纹理的桌角，侧移建立小地图\n② 沿边慢走，保留刚才的家具或墙角\n"
                + "③ 上下补拍时缓慢改变角度，不要突然切换\n④ 跟踪断开时回看原参照物，地图空白处仍未知", 13, MUTED);
        body.addView(tips);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("拍前先看怎么走").setView(scroll)
                .setPositiveButton(afterConfirm == null ? "知道了，返回拍摄" : "开始采集", (d, i) -> {
                    routeConfirmed = true;
                    route.setText(("room".equals(sceneMode) ? "整间房间" : "桌椅局部") + " · 查看拍前路线");
                    hold.reset();
                    refreshStage();
                    if (afterConfirm != null) afterConfirm.run();
                }).setNegativeButton("取消", (d, i) -> keepShown.run())
                .setOnCancelListener(d -> keepShown.run()).create();
        // Stored after create() so the radio listener, which only fires on user input once the
        // dialog is up, can find the button.
        visible[0] = dialog;
        // The positive button exists only after show(), so its initial enabled state is set here:
        // off when no scope is checked.
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setEnabled(choice.getCheckedRadioButtonId() != -1));
        dialog.show();
    }

    /**
     * The thumbnail is decoded near 160px on its long side; if decoding fails the image is cleared
     * but lastPhoto is still kept.
     */
    public void saved(File file) {
        lastPhoto = file;
        Bitmap preview = decode(file, 160);
        thumbnail.setImageBitmap(preview);
    }
    /**
     * Returns every piece of guidance state to its starting values, including review answers and
     * the mini-map.
     */
    public void reset() {
        step = 0;
        sceneMode = "local";
        routeConfirmed = false;
        lastPhoto = null;
        reviewChecks.clear();
        thumbnail.setImageDrawable(null);
        tracking = null;
        miniMap.update(null);
        route.setText("选择拍摄范围 · 查看拍前路线");
        hold.reset();
        refreshStage();
    }

    public void review(List<Photo> photos, final Runnable retake, final Runnable export) {
        // Stages are counted by exact match with GuidancePolicy.STAGES; a photo whose stage
        // matches none adds to no count but still counts in the total.
        int[] covered = new int[3];
        final List<Photo> problems = new ArrayList<Photo>();
        for (Photo p : photos) {
            for (int i = 0; i < 3; i++) {
                if (GuidancePolicy.STAGES[i].equals(p.stage)) covered[i]++;
            }
            if (p.flags != 0) problems.add(p);
        }
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(18), dp(10), dp(18), dp(8));
        body.addView(text("已保存 " + photos.size() + " 张 · 待查看 "
                + problems.size() + " 张", 18, GREEN));
        for (int i = 0; i < 3; i++) {
            body.addView(text(GuidancePolicy.STAGES[i] + "：" + covered[i] + " 张"
                    + (covered[i] == 0 ? "  · 可考虑补拍" : ""), 14,
                    MUTED));
        }
        TextView note = text("待查看来自拍摄时的预览估计，并非坏照片判定。\n"
                + "绿色只表示部分参照点有多视角照片，不代表表面拍全。", 12, MUTED);
        note.setPadding(0, dp(8), 0, dp(8));
        body.addView(note);
        LinearLayout thumbs = new LinearLayout(activity);
        // Shows at most the last three photos; with 5 photos that is indices 2, 3 and 4, and each
        // opens the full gallery at its own index.
        for (int i = Math.max(0, photos.size() - 3); i < photos.size(); i++) {
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setContentDescription("查看照片 " + (i + 1));
            image.setImageBitmap(decode(photos.get(i).file, 160));
            thumbs.addView(image, new LinearLayout.LayoutParams(0, dp(80), 1));
            final int index = i;
            image.setOnClickListener(v -> showGallery(photos, index));
        }
        body.addView(thumbs);
        Button gallery = button("查看全部照片");
        body.addView(gallery);
        gallery.setOnClickListener(v -> showGallery(photos));
        Button problemGallery = button("查看待检查照片（" + problems.size() + "）");
        body.addView(problemGallery);
        problemGallery.setEnabled(!problems.isEmpty());
        problemGallery.setOnClickListener(v -> showGallery(problems));
        body.addView(text("结束前想一想：侧面、高处、桌椅下方是否拍过？", 13, MUTED));
        body.addView(text("拍摄范围自查 · 请手动确认", 14, GREEN));
        // The self-check list depends on the scope chosen in the route dialog.
        String[] checks = "room".equals(sceneMode)
                ? new String[]{"四面墙与角落", "门口与过渡区域",
                "家具正面与侧面", "墙顶交界与家具下方"}
                : new String[]{"目标整体及周边参照", "目标左右两侧",
                "目标顶部和上沿", "目标下方与遮挡处"};
        for (final String check : checks) {
            // Existing answers are kept, so reopening the review shows earlier ticks.
            reviewChecks.putIfAbsent(check, false);
            CheckBox item = new CheckBox(activity);
            item.setText(check);
            item.setTextColor(CREAM);
            item.setTextSize(12);
            item.setChecked(Boolean.TRUE.equals(reviewChecks.get(check)));
            // In review the boxes show stored answers but cannot be changed.
            item.setEnabled(!readOnly);
            item.setOnCheckedChangeListener((button, checked) ->
                    reviewChecks.put(check, checked));
            body.addView(item);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        new AlertDialog.Builder(activity).setTitle("结束前检查一下").setView(scroll)
                .setPositiveButton("导出 ZIP", (d, i) -> export.run())
                .setNegativeButton(readOnly ? "关闭" : "继续补拍",
                        (d, i) -> { if (!readOnly) retake.run(); }).show();
    }

    private void showGallery(List<Photo> photos) { showGallery(photos, 0); }
    /**
     * An empty list opens nothing; first must be a valid index, and prev/next are disabled at the
     * ends so the index stays in range.
     */
    private void showGallery(final List<Photo> photos, final int first) {
        if (photos.isEmpty()) return;
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(12), dp(8), dp(12), dp(8));
        final ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        body.addView(image, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(250)));
        final TextView caption = text("", 13, MUTED);
        body.addView(caption);
        LinearLayout buttons = new LinearLayout(activity);
        final Button prev = button("上一张"), next = button("下一张");
        buttons.addView(prev, new LinearLayout.LayoutParams(0, dp(44), 1));
        buttons.addView(next, new LinearLayout.LayoutParams(0, dp(44), 1));
        body.addView(buttons);
        final int[] index = {first};
        Runnable show = () -> {
            Photo photo = photos.get(index[0]);
            // Each step re-decodes the file near 1200px; nothing is cached between photos.
            image.setImageBitmap(decode(photo.file, 1200));
            caption.setText((index[0] + 1) + " / " + photos.size()
                    + " · " + photo.stage + "\n" + GuidancePolicy.reviewReason(photo.flags));
            prev.setEnabled(index[0] > 0);
            next.setEnabled(index[0] < photos.size() - 1);
        };
        prev.setOnClickListener(v -> { index[0]--; show.run(); });
        next.setOnClickListener(v -> { index[0]++; show.run(); });
        show.run();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        new AlertDialog.Builder(activity).setTitle("照片检查 · 原片保留")
                .setView(scroll).setPositiveButton("返回", null).show();
    }

    /**
     * A bounds-only pass reads the size, then the sample size doubles until the long side divided
     * by it is at most twice maxSide; 4000x3000 with maxSide 160 stops at 16 (250 ≤ 320), and with
     * 1200 stops at 2 (2000 ≤ 2400). If the bounds cannot be read the loop does not run and the
     * decode returns null.
     */
    private static Bitmap decode(File file, int maxSide) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide * 2) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (bitmap == null) return null;
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            // Only the three rotation tags change the matrix; any other orientation value leaves
            // it as the identity and the bitmap is returned as decoded.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                matrix.postRotate(90);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                matrix.postRotate(180);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                matrix.postRotate(270);
            // The rotated copy is filtered; an identity matrix returns the decoded bitmap itself.
            return matrix.isIdentity() ? bitmap : Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception ignored) {
            // Any failure, such as an unreadable file or EXIF error, yields null, which the image
            // views show as empty.
            return null;
        }
    }

}
