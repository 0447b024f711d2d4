/*
 * Stand-in for the camera's capture session under Robolectric: a still capture hands the current
 * frame's JPEG to each ImageReader the request targets, then reports a TotalCaptureResult whose
 * SENSOR_TIMESTAMP is that frame's timestamp, on the handler the app passed.
 */
package camerastub;

import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowTotalCaptureResult;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowStillSession extends ShadowCameraCaptureSessionImpl {
    @RealObject private CameraCaptureSessionImpl session;

    @Implementation
    protected int capture(CaptureRequest request, CaptureCallback callback, Handler handler) {
        byte[] jpeg = BackCamera.jpeg();
        long timestamp = BackCamera.timestamp();
        for (Surface target : request.getTargets()) ShadowJpegReader.deliver(target, jpeg, timestamp);
        TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
        ((ShadowCaptureResult) Shadow.extract(result)).set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        if (callback != null) handler.post(() -> callback.onCaptureCompleted(session, request, result));
        return 1;
    }
}
