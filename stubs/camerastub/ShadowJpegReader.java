/* Stand-in for the camera's JPEG output under Robolectric: an ImageReader that hands out the stills ShadowStillSession delivers. */
package camerastub;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

@Implements(ImageReader.class)
public class ShadowJpegReader extends ShadowImageReader {
    private static final Map<Surface, ShadowJpegReader> readers = Collections.synchronizedMap(new WeakHashMap<>());
    @RealObject private ImageReader reader;
    private final ArrayDeque<Image> stills = new ArrayDeque<>();

    @Implementation
    protected Surface nativeGetSurface() {
        Surface surface = super.nativeGetSurface();
        readers.put(surface, this);
        return surface;
    }

    @Implementation
    protected Image acquireNextImage() {
        // The real ImageReader throws IllegalStateException once maxImages images are acquired and
        // not closed; this one hands out queued stills with no limit.
        synchronized (stills) { return stills.poll(); }
    }

    /** Queues a still on the reader behind target, if any, and tells the app's listener through the reader's executor. */
    static void deliver(Surface target, byte[] jpeg, long timestamp) {
        ShadowJpegReader shadow = readers.get(target);
        if (shadow == null) return;
        synchronized (shadow.stills) { shadow.stills.add(new Still(shadow.reader, jpeg, timestamp)); }
        ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(shadow.reader, "mListener");
        Executor executor = ReflectionHelpers.getField(shadow.reader, "mListenerExecutor");
        if (listener != null) executor.execute(() -> listener.onImageAvailable(shadow.reader));
    }

    private static final class Still extends Image {
        private final ImageReader reader;
        private final ByteBuffer data;
        private final long timestamp;

        Still(ImageReader reader, byte[] jpeg, long timestamp) {
            this.reader = reader; this.data = ByteBuffer.wrap(jpeg); this.timestamp = timestamp;
        }
        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getWidth() { return reader.getWidth(); }
        @Override public int getHeight() { return reader.getHeight(); }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() {
            return new Plane[]{new Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return data; }
            }};
        }
        /**
         * Closing does nothing in this stub, whereas a real Image's close frees it and returns its
         * buffer to the reader.
         */
        @Override public void close() { }
    }
}
