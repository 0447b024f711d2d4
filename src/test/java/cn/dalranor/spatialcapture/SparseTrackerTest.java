/*
 * Feeds SparseTracker one Scene frame per call, each stamped 250 ms later and rendered a little
 * further along. The tests check the state, landmark count, camera centre, supported count and
 * segment of the snapshots it returns. next() and tracking() share the frame counter, so each
 * test's frames run on from wherever the previous call stopped.
 */
package cn.dalranor.spatialcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The local map on real OpenCV, fed rendered frames of a camera moving sideways past a desk corner. */
public class SparseTrackerTest {
    private final SparseTracker tracker = new SparseTracker();
    /**
     * Starts at -1 so that the first next() renders frame 0 at timestamp 1000.
     */
    private int frame = -1;

    private SparseTracker.Snapshot next() {
        frame++;
        // Frame 4, for example, is rendered at 0.24 and stamped 2000; the same focal length is
        // passed for both axes.
        return tracker.process(Scene.gray(frame * 0.06), Scene.WIDTH, Scene.HEIGHT, Scene.FOCAL, Scene.FOCAL,
                null, 1000 + frame * 250L);
    }

    /** The first snapshot with a position, within six frames. */
    private SparseTracker.Snapshot tracking() {
        SparseTracker.Snapshot snapshot = next();
        while (!snapshot.valid && frame < 6) snapshot = next();
        assertEquals("TRACKING", snapshot.state);
        return snapshot;
    }

    @Test
    public void texturedFrameStartsInitializing() {
        SparseTracker.Snapshot first = next();
        assertEquals("INITIALIZING", first.state);
        assertEquals(0, first.landmarks);
    }

    @Test
    public void bootstrapsThenTracksAndGrowsTheMap() {
        int born = tracking().landmarks;
        SparseTracker.Snapshot snapshot = null;
        for (int i = 0; i < 8; i++) snapshot = next();
        assertTrue(snapshot.valid);
        assertTrue(snapshot.landmarks > born);
        // Camera centres move sideways; the map's scale is arbitrary but the direction is kept.
        assertTrue(Math.abs(snapshot.center[0]) > Math.abs(snapshot.center[1]) + Math.abs(snapshot.center[2]) * 0.5);
    }

    @Test
    public void savedCountsASecondViewOnlyPastFiveDegrees() {
        SparseTracker.Snapshot first = tracking();
        tracker.saved(first);
        // Saving the same snapshot a second time adds no new view, so the next frame must have 0
        // supported.
        tracker.saved(first);
        assertEquals(0, next().supported());
        SparseTracker.Snapshot far = null;
        for (int i = 0; i < 10; i++) far = next();
        tracker.saved(far);
        assertTrue(next().supported() > 0);
    }

    @Test
    public void anotherFrameSizeStartsANewSegment() {
        SparseTracker.Snapshot snapshot = tracking();
        // Passes a blank buffer of Scene.WIDTH × 300 bytes, one byte per pixel. Only the changed
        // size matters here: segment goes up by one and landmarks drop back to 0.
        SparseTracker.Snapshot resized = tracker.process(new byte[Scene.WIDTH * 300], Scene.WIDTH, 300,
                Scene.FOCAL, Scene.FOCAL, null, 1000 + ++frame * 250L);
        assertEquals(snapshot.segment + 1, resized.segment);
        assertEquals(0, resized.landmarks);
    }
}
