/*
 * Draws a SparseTracker snapshot as a small top-down map, with reference points coloured by how
 * many views recorded them, the path as a polyline and a heading marker at the centre. update
 * stores the snapshot and requests a redraw, and onDraw reads it on every pass. Until the snapshot
 * holds points, placeholder hints are drawn instead. Every coordinate is shifted so forward[2] and
 * forward[3] land at the view centre, then scaled so most points fit.
 */
package cn.dalranor.spatialcapture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import java.util.Arrays;

/** Small local reference map; it is intentionally not a complete route map. */
public final class MiniMapView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Null until the first update; onDraw treats null the same as an empty point list.
     */
    private SparseTracker.Snapshot state;

    public MiniMapView(Context context) {
        super(context);
        setContentDescription("相对定位小地图，参照点多视角记录，非完整覆盖率");
    }

    public void update(SparseTracker.Snapshot next) { state = next; invalidate(); }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        paint.setColor(0xEE0B1013);
        canvas.drawRoundRect(0, 0, width, height, dp(10), dp(10), paint);

        paint.setTextSize(dp(10));
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        paint.setColor(0xFFE5EFE9);
        canvas.drawText("局部参照图 · 相对尺度", dp(8), dp(15), paint);
        if (state == null || state.points.length == 0) {
            paint.setColor(0xFFFFC879);
            paint.setTextSize(dp(10));
            canvas.drawText("对准桌角，慢慢侧移", dp(9), height * 0.47f, paint);
            paint.setColor(0xFF92A3AC);
            paint.setTextSize(dp(9));
            canvas.drawText("正在建立参照点…", dp(9), height * 0.65f, paint);
            return;
        }

        float left = dp(10);
        float top = dp(25);
        float bottom = height - dp(33);
        // All points and path vertices are drawn relative to these two values, so the centre dot
        // always sits at the middle of the map area.
        double cx = state.forward[2];
        double cy = state.forward[3];
        int count = state.points.length;
        double[] radii = new double[count];
        for (int i = 0; i < count; i++)
            radii[i] = Math.hypot(state.points[i][0] - cx, state.points[i][1] - cy);
        Arrays.sort(radii);
        // Scales to the 85th-percentile radius plus 10% so a few far outliers do not shrink the
        // map. For example, 21 points use sorted index 17, and a radius of 2.0 becomes 2.2. The
        // 0.5 floor stops tightly clustered points from inflating the scale.
        double radius = Math.max(0.5, radii[(int) ((count - 1) * 0.85)] * 1.10);
        float cx2 = width / 2f;
        float cy2 = (top + bottom) / 2f;
        // Fits the chosen diameter into the smaller of the usable width and height.
        double scale = Math.min(width - dp(25), bottom - top) / (radius * 2);

        canvas.save();
        canvas.clipRect(left, top, width - left, bottom);
        for (int i = 0; i < state.points.length; i++) {
            double[] point = state.points[i];
            // views is read at each point index, so it must be at least as long as points.
            paint.setColor(state.views[i] >= 2 ? 0xFFA0E9CF
                    : state.views[i] == 1 ? 0xFFFFC879 : 0xFF586771);
            float x = (float) (cx2 + (point[0] - cx) * scale);
            // Y is subtracted because canvas y grows downward while map y grows upward.
            float y = (float) (cy2 - (point[1] - cy) * scale);
            canvas.drawCircle(x, y, dp(state.views[i] > 0 ? 1.6f : 1.0f), paint);
        }

        paint.setColor(0xFF8AC8F0);
        paint.setStrokeWidth(dp(1.5f));
        for (int i = 1; i < state.path.length; i++) {
            double[] a = state.path[i - 1];
            double[] b = state.path[i];
            canvas.drawLine(
                    (float) (cx2 + (a[0] - cx) * scale),
                    (float) (cy2 - (a[1] - cy) * scale),
                    (float) (cx2 + (b[0] - cx) * scale),
                    (float) (cy2 - (b[1] - cy) * scale), paint);
        }
        paint.setColor(state.valid ? 0xFFEDF4F1 : 0xFFFFA087);
        canvas.drawCircle(cx2, cy2, dp(3), paint);
        double norm = Math.hypot(state.forward[0], state.forward[1]);
        // Below this horizontal length the heading line is skipped rather than dividing by a
        // near-zero norm.
        if (norm > 0.05) {
            canvas.drawLine(cx2, cy2,
                    cx2 + (float) (state.forward[0] / norm) * dp(13),
                    cy2 - (float) (state.forward[1] / norm) * dp(13), paint);
        }
        canvas.restore();

        paint.setTextSize(dp(9));
        paint.setColor(state.valid ? 0xFFA0E9CF : 0xFFFFA087);
        canvas.drawText(state.valid
                        ? "跟踪 " + state.inliers + " 点 · 第 " + state.segment + " 段"
                        : "跟踪断开 · 地图已冻结",
                dp(8), height - dp(19), paint);
        paint.setColor(0xFF92A3AC);
        paint.setTextSize(dp(8));
        canvas.drawText("黄 单视角 · 绿 多视角", dp(7), height - dp(6), paint);
    }
}
