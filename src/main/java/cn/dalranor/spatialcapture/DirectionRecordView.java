/*
 * Draws a three-by-eight grid of recorded camera directions on a rounded dark panel, redrawing
 * whenever update supplies a new grid.
 */
package cn.dalranor.spatialcapture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

/** Shows which camera heading and pitch bands have been recorded; it is not a coverage indicator. */
public final class DirectionRecordView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private int[][] grid = new int[3][8];
    private boolean available;
    public DirectionRecordView(Context context) { super(context); setContentDescription("镜头方向记录，非三维覆盖率"); }
    /**
     * Stores the given array reference as is, so it must have at least three rows of eight
     * columns; invalidate schedules onDraw.
     */
    public void update(int[][] next, boolean orientationAvailable) { grid = next; available = orientationAvailable; invalidate(); }
    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
    @Override protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        paint.setColor(0xDD0B1013); canvas.drawRoundRect(0, 0, width, height, dp(10), dp(10), paint);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); paint.setTextSize(dp(9)); paint.setColor(0xFFC8DBD5);
        canvas.drawText(available ? "镜头朝向记录 · 估计" : "朝向暂不可用", dp(8), dp(14), paint);
        // Cell width divides what remains after a 30dp margin by eight, so a 250dp view gives
        // cells 27.5dp wide. Row 0 is the high pitch band.
        String[] labels = {"上", "平", "下"}; float cell = (width - dp(30)) / 8f; float top = dp(21);
        // Rows sit 11dp apart and are 7dp tall. Any positive count lights a cell, and a 3dp gap
        // separates neighbouring cells.
        for (int row = 0; row < 3; row++) { paint.setColor(0xFF92A3AC); canvas.drawText(labels[row], dp(7), top + row * dp(11) + dp(7), paint); for (int col = 0; col < 8; col++) { paint.setColor(grid[row][col] > 0 ? 0xFFA0E9CF : 0xFF304049); canvas.drawRoundRect(dp(22) + col * cell, top + row * dp(11), dp(22) + col * cell + cell - dp(3), top + row * dp(11) + dp(7), dp(2), dp(2), paint); } }
        paint.setColor(0xFF92A3AC); paint.setTextSize(dp(8)); canvas.drawText("方向相同，仍需移动身体", dp(7), dp(64), paint);
    }
}
