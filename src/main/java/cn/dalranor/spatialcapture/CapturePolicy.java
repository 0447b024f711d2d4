package cn.dalranor.spatialcapture;

/** Computes simple preview metrics used for guidance, not for measuring truth. */
public final class CapturePolicy {
    /** Rotation threshold at or above which a preview frame is considered unstable. */
    public static final float MAX_ROTATION = 0.85F;

    /** Immutable luminance, sharpness and motion statistics for one preview frame. */
    public static final class Quality {
        public final double mean, darkFraction, brightFraction, sharpness, difference;
        public Quality(double mean, double darkFraction, double brightFraction, double sharpness, double difference) { this.mean = mean; this.darkFraction = darkFraction; this.brightFraction = brightFraction; this.sharpness = sharpness; this.difference = difference; }
        /** Requires low rotation and neither very dark nor blown-out average exposure. */
        public boolean acceptable(float rotation) { return rotation < MAX_ROTATION && mean > 24 && mean < 237 && darkFraction < .78 && brightFraction < .68; }
        /** Produces a concise correction instruction without guessing actual height. */
        public String hint(float rotation, boolean moving, String heightMode) { if (moving && rotation >= MAX_ROTATION) return "慢一点，保持手机稳定"; if (mean < 24 || darkFraction >= .78) return "画面偏暗，请改善照明"; if (mean > 237 || brightFraction >= .68) return "画面过亮，请避开强光"; if (sharpness < 20) return "画面细节较少，请对准家具边缘并保持稳定"; if (difference < 2) return "向侧面走一步，保留刚才的家具在画面里"; if ("高处补拍".equals(heightMode)) return "稍微抬高手机，保持前后画面重叠"; if ("低处补拍".equals(heightMode)) return "稍微放低手机，补拍家具下方与遮挡处"; return "沿空间缓慢移动，保持相邻画面重叠"; }
    }
    /** Analyzes ARGB pixels and estimates differences from the previous frame. */
    public static Quality analyze(int[] pixels, int width, int height, int[] previous) {
        // At least 3 by 3 guarantees one interior pixel, so samples below is never zero.
        int count = width * height; if (width < 3 || height < 3 || pixels.length < count) throw new IllegalArgumentException("Invalid preview");
        int[] luma = new int[count]; double sum = 0, dark = 0, bright = 0, difference = 0;
        // previous is compared only when it has the same pixel count.
        for (int i = 0; i < count; i++) { int pixel = pixels[i], value = ((pixel>>16&255)*77+(pixel>>8&255)*150+(pixel&255)*29) >> 8; luma[i] = value; sum += value; if (value < 16) dark++; if (value > 245) bright++; if (previous != null && previous.length == count) { int old = previous[i]; difference += Math.abs(value - (((old>>16&255)*77 + (old>>8&255)*150 + (old&255)*29) >> 8)); } }
        double laplacian = 0, laplacianSquared = 0; int samples = 0;
        // The 4-neighbour Laplacian is taken over interior pixels only. Its variance is the
        // sharpness value.
        for (int y = 1; y < height - 1; y++) for (int x = 1; x < width - 1; x++) { int index = y * width + x; double edge = luma[index] * 4 - luma[index - 1] - luma[index + 1] - luma[index - width] - luma[index + width]; laplacian += edge; laplacianSquared += edge * edge; samples++; }
        // Rounding can leave the variance slightly negative, so it is clamped at 0.
        double variance = laplacianSquared / samples - Math.pow(laplacian / samples, 2);
        return new Quality(sum / count, dark / count, bright / count, Math.max(0, variance), previous == null || previous.length != count ? 255 : difference / count);
    }
    private CapturePolicy() {}
}
