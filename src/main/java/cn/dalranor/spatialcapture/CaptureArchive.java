/*
 * Packs a capture into a ZIP archive whose entries appear in a fixed order: the manifest, one JSON
 * line per frame, each frame JPEG under images/, and a README. Every input check runs before the
 * archive is opened, so a failed check writes nothing to the destination.
 */
package cn.dalranor.spatialcapture;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes a capture archive of manifest, per-frame metadata and camera JPEGs. */
public final class CaptureArchive {
    /** Reports progress after each JPEG entry has been written. */
    public interface Progress {
        void update(int completed, int total);
    }

    /** Packs the manifest, JSON Lines, JPEGs and a README into an uncompressed ZIP. */
    public static void write(File manifest, List<File> frames, List<String> records, OutputStream destination, Progress progress) throws IOException {
        if (frames.isEmpty() || frames.size() != records.size()) throw new IOException("照片与元数据数量不一致");
        if (!manifest.isFile()) throw new IOException("采集信息不存在");
        Set<String> names = new HashSet<>();
        // Each frame must be a non-empty file named with exactly six digits plus .jpg, and no name
        // may repeat; the Set.add result catches a repeated name.
        for (File frame : frames) if (!frame.isFile() || frame.length() == 0L || !frame.getName().matches("[0-9]{6}\\.jpg") || !names.add(frame.getName())) throw new IOException("照片不存在或名称重复");
        // Closing the ZipOutputStream also closes the destination stream the caller passed in.
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(destination))) {
            // At level zero, entries keep deflate framing but the bytes are not compressed.
            zip.setLevel(Deflater.NO_COMPRESSION);
            addFile(zip, manifest, "manifest.json");
            zip.putNextEntry(new ZipEntry("frames.jsonl"));
            // Only the write is inside the loop; closeEntry runs once after the last record, and
            // each record gets a trailing newline.
            for (String record : records) zip.write((record + "\n").getBytes(StandardCharsets.UTF_8)); zip.closeEntry();
            for (int index = 0; index < frames.size(); index++) {
                File frame = frames.get(index); addFile(zip, frame, "images/" + frame.getName());
                // Progress is a one-based count, so after the third of ten frames it reports
                // update(3, 10); a null listener is skipped.
                if (progress != null) progress.update(index + 1, frames.size());
            }
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write(("acme spatial capture demo 0.5.0\nOriginal camera JPEGs: images/\nPer-frame camera metadata: frames.jsonl\nCamera/device information: manifest.json\nExperimental preview VO has arbitrary per-segment scale and drift; not a synchronized JPEG pose, not metric VIO, not verified surface coverage. Do not use as SfM ground truth.\nDecode JPEG EXIF orientation before SfM. Do not treat sensor calibration as JPEG intrinsics.\nKeep original app data until export has been verified.\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    /** Streams one file into a new ZIP entry without holding the complete file in memory. */
    private static void addFile(ZipOutputStream zip, File file, String name) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        // Copies in 64 KiB chunks until read returns -1.
        try (InputStream input = new FileInputStream(file)) { byte[] bytes = new byte[65536]; int count; while ((count = input.read(bytes)) != -1) zip.write(bytes, 0, count); }
        zip.closeEntry();
    }

    private CaptureArchive() {}
}
