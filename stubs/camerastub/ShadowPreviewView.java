/* Stand-in for the camera preview under Robolectric: TextureView shows and getBitmap gives BackCamera's current frame. */
package camerastub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;

@Implements(TextureView.class)
public class ShadowPreviewView extends ShadowTextureView {
    @RealObject private TextureView view;

    /** Draws the current frame scaled to the bitmap, as the camera's latest buffer would be. */
    @Implementation
    protected Bitmap getBitmap(Bitmap bitmap) {
        if (bitmap != null && view.isAvailable()) new Canvas(bitmap).drawBitmap(BackCamera.bitmap(), null,
                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        return bitmap;
    }

    /** Shows the current frame over the whole view, as the hardware layer would. */
    @Implementation
    protected void draw(Canvas canvas) {
        if (view.isAvailable()) canvas.drawBitmap(BackCamera.bitmap(), null,
                new Rect(0, 0, view.getWidth(), view.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
    }
}
