package cn.dalranor.spatialcapture;

/** Recognizes per-frame metadata file names. */
public final class CaptureFiles {
    private CaptureFiles() { }

    /** Returns true only for six-digit camera frame metadata. */
    public static boolean isFrameRecord(String name) { return name != null &&name.matches("[0-9]{6}\\.json"); }
}
