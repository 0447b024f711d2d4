package cn.dalranor.spatialcapture;

import java.util.ArrayList;
import java.util.Arrays;

/** Measures how a preview overlaps saved frames and which forward directions were captured. */
public final class CaptureEvidence {
    /** Result for one candidate preview frame before it is saved. */
    public static final class Observation {
        public final float[] signature; public final double correlation; public final boolean comparable, nearDuplicate; public final boolean orientationAvailable; public final float yaw, pitch; public final int orientationSegment;
        Observation(float[] signature, double correlation, boolean comparable, boolean nearDuplicate, boolean orientationAvailable, float yaw, float pitch, int orientationSegment) { this.signature = signature; this.correlation = correlation; this.comparable = comparable; this.nearDuplicate = nearDuplicate; this.orientationAvailable = orientationAvailable; this.yaw = yaw; this.pitch = pitch; this.orientationSegment = orientationSegment; }
    }

    /**
     * A 32 by 24 grid gives a 768-value signature. MEMORY caps stored signatures at 1200, and the
     * oldest are evicted first.
     */
    private static final int COLUMNS = 32, ROWS = 24, LEVELS = 3, SECTORS = 8, MEMORY = 1200;
    private final ArrayList<float[]> saved = new ArrayList<>();
    private final int[][] directions = new int[LEVELS][SECTORS];
    private Float origin; private int repeatTicks, segment;

    /** Builds a normalized low-resolution luma signature used to detect near-identical views. */
    public static float[] signature(int[] pixels, int width, int height) {
        float[] values = new float[COLUMNS * ROWS]; double mean = 0;
        for (int row = 0; row < ROWS; row++) for (int column = 0; column < COLUMNS; column++) {
            // Integer bounds tile the image without gaps or overlap. For example, width 640 gives
            // 20-pixel columns. Below 32 pixels wide some cells are empty, and the count guard
            // keeps them at zero.
            int x0 = column * width / COLUMNS, x1 = (column + 1) * width / COLUMNS, y0 = row * height / ROWS, y1 = (row + 1) * height / ROWS, count = 0;
            double luma = 0;
            // Weights 77 + 150 + 29 sum to 256, so luma stays within 0..255.
            for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) { int pixel = pixels[y * width + x]; luma += ((pixel >> 16 & 255) * 77 + (pixel >> 8 & 255) * 150 + (pixel & 255) * 29) / 256D; count++; }
            values[row * COLUMNS + column] = (float) (luma / Math.max(1, count)); mean += values[row * COLUMNS + column];
        }
        mean /= values.length; double energy = 0;
        for (int i = 0; i < values.length; i++) { values[i] -= mean; energy += values[i] * values[i]; }
        // A mean squared deviation under 50 means a flat view, and no signature is produced. After
        // dividing by sqrt(energy) the vector has unit length, so a dot product of two signatures
        // is a correlation in [-1, 1].
        if (energy / values.length < 50) return null; double scale = Math.sqrt(energy);
        for (int i = 0; i < values.length; i++) values[i] /= scale; return values;
    }

    /** Compares a preview frame with memory of recently saved signatures. */
    public Observation observe(int[] pixels, int width, int height, boolean orientationAvailable, float yaw, float pitch) {
        float[] current = signature(pixels, width, height); double correlation = -1;
        // Keeps the best match. It stays -1 when nothing is saved or the view is flat.
        if (current != null) for (float[] old : saved) { double total = 0; for (int i = 0; i < current.length; i++) total += current[i] * old[i]; correlation = Math.max(correlation, total); }
        // The clamp absorbs float rounding just past ±1.
        correlation = Math.max(-1, Math.min(1, correlation)); boolean comparable = current != null && !saved.isEmpty(), duplicate = comparable && correlation > .995;
        // nearDuplicate needs at least two consecutive duplicate views. A non-duplicate view or a
        // save resets the count.
        repeatTicks = duplicate ? repeatTicks + 1 : 0; return new Observation(current, correlation, comparable, duplicate && repeatTicks >= 2, orientationAvailable, yaw, pitch, segment);
    }

    /** Records a saved observation's signature and, within the current segment, its direction. */
    public void saved(Observation observation) {
        if (observation == null) return;
        if (observation.signature != null) { if (saved.size() >= MEMORY) saved.remove(0); saved.add(observation.signature); }
        // Observations from an earlier segment, and views steeper than 65 degrees, never touch the
        // grid.
        if (observation.orientationAvailable && observation.orientationSegment == segment && Math.abs(observation.pitch) < 65) {
            // The first counted yaw becomes the origin, so sectors are relative to it. For
            // example, origin 10 and yaw 100 give a difference of 90, which is sector 2.
            if (origin == null) origin = observation.yaw; directions[level(observation.pitch)][sector(observation.yaw - origin)]++;
        }
        repeatTicks = 0;
    }

    /** Maps a heading into one of eight horizontal sectors centered on multiples of 45 degrees. */
    public static int sector(float yaw) { return (int) ((((yaw + 22.5) % 360 + 360) % 360) / 45) % SECTORS; }
    /** Converts the rotated camera forward vector to yaw and asin-clamped pitch degrees. */
    public static float[] cameraAngles(float[] rotation) { return new float[]{(float) Math.toDegrees(Math.atan2(-rotation[2], -rotation[5])), (float) Math.toDegrees(Math.asin(Math.max(-1F, Math.min(1F, -rotation[8]))))}; }

    /** Splits vertical orientation into high, level and low bands. */
    public static int level(float pitch) { return pitch > 20 ? 0 : pitch < -20 ? 2 : 1; }
    /** Returns a defensive copy of the three-by-eight direction grid. */
    public int[][] grid() { int[][] copy = new int[LEVELS][SECTORS]; for (int i = 0; i < LEVELS; i++) copy[i] = directions[i].clone(); return copy; }
    /** Counts occupied direction cells, not actual three-dimensional surface coverage. */
    public int directionCount() { int count = 0; for (int[] level : directions) for (int value : level) if (value > 0) count++; return count; }
    /** Starts a new orientation segment and clears the direction grid. */
    public void breakOrientationSegment() { segment++; origin = null; for (int[] level : directions) Arrays.fill(level, 0); repeatTicks = 0; }
    /** Clears all saved signatures and direction memory. */
    public void reset() { saved.clear(); breakOrientationSegment(); }

    /** Detects mismatch between the expected height band and measured camera pitch. */
    public static boolean stepMismatch(String mode, int capturedLevel, boolean orientationAvailable, float pitch) {
        if (!orientationAvailable) return false;
        // Band 1 flags pitch below -20, and in "local" mode also above 50. Band 2 flags pitch
        // above 20. Band 0 is never flagged.
        return capturedLevel == 1 ? pitch < -20 || ("local".equals(mode) && pitch > 50) : capturedLevel == 2 && pitch > 20;
    }
}
