/*
 * Draws a fixed sketch of the capture route inside a room outline, with a pin that loops along the
 * route and a line from the pin to the central target box. The room flag picks either a closed
 * loop around the target or a curved sweep below it. The pin's position comes from the uptime
 * clock, and the view redraws itself every 40 ms while shown.
 */
package cn.dalranor.spatialcapture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.SystemClock;
import android.view.View;

/** A lightweight, local path sketch of the capture route. */
public final class RouteIllustration extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Set once at construction; it selects both the route shape and the accessibility description.
     */
    private final boolean room;

    public RouteIllustration(Context context, boolean room) {
        super(context);
        this.room = room;
        setContentDescription(room
                ? "沿房间周边移动，镜头朝向室内的路线示意"
                : "对准目标，身体横向移动的路线示意");
    }

    /** The animated pin travels the drawn route without implying real tracking. */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        float cx = w / 2f;
        float cy = h * 0.48f;
        canvas.drawColor(0xFF14242C);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF59747E);
        canvas.drawRoundRect(w * 0.14f, h * 0.12f, w * 0.86f, h * 0.80f,
                16, 16, paint);

        paint.setColor(0xFF96B1BB);
        canvas.drawRoundRect(cx - 28, cy - 19, cx + 28, cy + 19, 5, 5, paint);

        Path route = new Path();
        if (room) {
            route.addRoundRect(w * 0.23f, h * 0.23f, w * 0.77f, h * 0.69f,
                    12, 12, Path.Direction.CW);
        } else {
            route.moveTo(w * 0.25f, h * 0.68f);
            route.quadTo(cx, h * 0.98f, w * 0.75f, h * 0.68f);
        }
        paint.setColor(0xFF71E1BC);
        paint.setStrokeWidth(4);
        canvas.drawPath(route, paint);

        PathMeasure measure = new PathMeasure(route, false);
        // Position along the route as a fraction of a 6.5 s cycle: at uptime 3250 ms mod 6500 the
        // pin sits at half the path length. The closed room loop wraps smoothly, while the open
        // curve jumps back to its start.
        float moving = measure.getLength()
                * ((SystemClock.uptimeMillis() % 6_500L) / 6_500f);
        float[] point = new float[2];
        measure.getPosTan(moving, point, null);
        paint.setStrokeWidth(2);
        paint.setColor(0x8871E1BC);
        // Links the pin to the centre box, so at every position the sketch shows the lens turned
        // toward the target.
        canvas.drawLine(point[0], point[1], cx, cy, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF71E1BC);
        canvas.drawCircle(point[0], point[1], 9, paint);

        paint.setColor(0xFFD5E6EB);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("路线示意 · 不是已测轨迹", cx, h * 0.96f, paint);
        // Schedules the next frame only while the view is shown, so the animation stops when it is
        // hidden.
        if (isShown()) postInvalidateDelayed(40);
    }
}
