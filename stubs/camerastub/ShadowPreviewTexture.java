/* Stand-in for the camera preview under Robolectric: SurfaceTexture.getTimestamp is BackCamera's current frame time. */
package camerastub;

import android.graphics.SurfaceTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceTexture;

@Implements(SurfaceTexture.class)
public class ShadowPreviewTexture extends ShadowSurfaceTexture {
    @Implementation
    protected long getTimestamp() { return BackCamera.timestamp(); }
}
