/*
 * Tests the pure rules without an activity: CaptureArchive with files in a temporary folder,
 * CapturePolicy and GuidancePolicy with Quality values, and CaptureEvidence with synthetic pixel
 * arrays. The quality helper fixes the constructor's argument order. The pattern helper gives
 * textured 160×120 frames in which each seed shifts every block's grey. The evidence tests build
 * state through the sequence observe, then saved, then observe. An observation only compares
 * against frames passed to saved.
 */
package cn.dalranor.spatialcapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the jobs rest on: archive, preview quality, evidence and guidance. */
public class RulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Paths are relative to the temporary root, and parent folders are created so nested names
     * such as a/000001.jpg work.
     */
    private File file(String path, String text) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void archiveRefusesBadInputBeforeWritingAnything() throws Exception {
        File manifest = file("manifest.json", "{}");
        File one = file("a/000001.jpg", "jpeg"), same = file("b/000001.jpg", "jpeg");
        // The cases refused are, in order: no frames; two files both named 000001.jpg; a name
        // without six digits; an empty file; and a file that does not exist.
        List<List<File>> refused = List.of(List.of(), List.of(one, same), List.of(file("1.jpg", "jpeg")),
                List.of(file("000002.jpg", "")), List.of(new File(folder.getRoot(), "000003.jpg")));
        for (List<File> frames : refused) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            List<String> records = new ArrayList<>();
            // Gives one record per frame, so that only the frame problem can cause the refusal.
            for (File ignored : frames) records.add("{}");
            assertThrows(IOException.class, () -> CaptureArchive.write(manifest, frames, records, out, null));
            // The stream stays empty in every case, so all checks happen before the first byte is
            // written.
            assertEquals(0, out.size());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A record count that differs from the frame count, here 1 against 0, is refused, and so
        // is a missing manifest.
        assertThrows(IOException.class, () -> CaptureArchive.write(manifest, List.of(one), List.of(), out, null));
        assertThrows(IOException.class, () -> CaptureArchive.write(new File(folder.getRoot(), "none.json"),
                List.of(one), List.of("{}"), out, null));
        assertEquals(0, out.size());
    }

    @Test
    public void archiveHoldsEntriesInOrderUncompressedWithProgress() throws Exception {
        File manifest = file("manifest.json", "{\"capture_id\":\"x\"}");
        List<File> frames = List.of(file("images/000001.jpg", "first"), file("images/000002.jpg", "second"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<String> progress = new ArrayList<>();
        CaptureArchive.write(manifest, frames, List.of("{\"frame_id\":1}", "{\"frame_id\":2}"), out,
                (done, total) -> progress.add(done + "/" + total));
        // Progress is reported once per frame, as done/total, ending at 2/2.
        assertEquals(List.of("1/2", "2/2"), progress);
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName());
                String content = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                // Records are joined with a newline after each one, including the last.
                if (entry.getName().equals("frames.jsonl")) assertEquals("{\"frame_id\":1}\n{\"frame_id\":2}\n", content);
                if (entry.getName().equals("images/000002.jpg")) assertEquals("second", content);
                // A compressed size no smaller than the entry size means no entry was shrunk.
                assertTrue(entry.getCompressedSize() >= entry.getSize());
            }
        }
        assertEquals(List.of("manifest.json", "frames.jsonl", "images/000001.jpg", "images/000002.jpg", "README.txt"), names);
    }

    /**
     * The arguments are, in order: mean, dark fraction, bright fraction, sharpness and difference.
     */
    private static CapturePolicy.Quality quality(double mean, double dark, double bright, double sharpness, double difference) {
        return new CapturePolicy.Quality(mean, dark, bright, sharpness, difference);
    }

    @Test
    public void qualityThresholdsAndHintOrder() {
        // This passes with sharpness 0 and difference 0, so acceptable ignores both. The
        // boundaries shown are: mean 25 passes and 24 fails; dark fraction .77 passes and .78
        // fails; bright fraction .67 passes and .68 fails.
        assertTrue(quality(25, .77, .67, 0, 0).acceptable(0.84f));
        assertFalse(quality(128, 0, 0, 100, 10).acceptable(CapturePolicy.MAX_ROTATION));
        assertFalse(quality(24, 0, 0, 100, 10).acceptable(0));
        assertFalse(quality(237, 0, 0, 100, 10).acceptable(0));
        assertFalse(quality(128, .78, 0, 100, 10).acceptable(0));
        assertFalse(quality(128, 0, .68, 100, 10).acceptable(0));
        CapturePolicy.Quality bad = quality(10, .9, .9, 0, 0);
        // With the flag set, the slow-down hint wins even over darkness. After that the order is:
        // dark, bright, sharpness below 20, difference 1. With difference 2, the hint depends on
        // the stage name.
        assertEquals("慢一点，保持手机稳定", bad.hint(1, true, null));
        assertEquals("画面偏暗，请改善照明", bad.hint(1, false, null));
        assertEquals("画面过亮，请避开强光", quality(240, 0, .9, 0, 0).hint(0, false, null));
        assertEquals("画面细节较少，请对准家具边缘并保持稳定", quality(128, 0, 0, 19, 0).hint(0, false, null));
        assertEquals("向侧面走一步，保留刚才的家具在画面里", quality(128, 0, 0, 20, 1).hint(0, false, null));
        assertEquals("稍微抬高手机，保持前后画面重叠", quality(128, 0, 0, 20, 2).hint(0, false, "高处补拍"));
        assertEquals("稍微放低手机，补拍家具下方与遮挡处", quality(128, 0, 0, 20, 2).hint(0, false, "低处补拍"));
        assertEquals("沿空间缓慢移动，保持相邻画面重叠", quality(128, 0, 0, 20, 2).hint(0, false, "平视环绕"));
    }

    @Test
    public void analyzeMeasuresLightDetailAndChange() {
        int[] grey = new int[16 * 12];
        Arrays.fill(grey, 0xff808080);
        // 0xff808080 has mean 128. With no previous frame the difference is 255, the highest
        // value.
        CapturePolicy.Quality flat = CapturePolicy.analyze(grey, 16, 12, null);
        assertEquals(128, flat.mean, 1);
        assertEquals(0, flat.sharpness, 1e-9);
        assertEquals(255, flat.difference, 0);
        int[] checker = grey.clone();
        // Pixels with an even column+row are set to black: 96 of the 192, so the dark fraction is
        // .5. Against the grey frame, half the pixels differ by 128, so the mean difference is 64.
        for (int i = 0; i < checker.length; i++) if ((i % 16 + i / 16) % 2 == 0) checker[i] = 0xff000000;
        CapturePolicy.Quality sharp = CapturePolicy.analyze(checker, 16, 12, grey);
        assertEquals(.5, sharp.darkFraction, 1e-9);
        assertTrue(sharp.sharpness > 1000);
        assertEquals(64, sharp.difference, 1);
        // A 2×2 frame is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CapturePolicy.analyze(new int[4], 2, 2, null));
    }

    private static int[] pattern(int seed) {
        int[] pixels = new int[160 * 120];
        // The 160×120 frame is made of 20×20 blocks, 8 across and 6 down. Block (bx, by) gets the
        // grey ((7bx + 3by + seed)·37) mod 256, copied to R, G and B. For seed 0, block (1, 0)
        // gets 259 mod 256 = 3.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | 0x010101 * (((i % 160) / 20 * 7 + (i / 160) / 20 * 3 + seed) * 37 % 256);
        return pixels;
    }

    @Test
    public void evidenceSignaturesAndNearDuplicates() {
        int[] flat = new int[160 * 120];
        Arrays.fill(flat, 0xff808080);
        // A flat frame has no signature, so it can never be compared.
        assertNull(CaptureEvidence.signature(flat, 160, 120));
        CaptureEvidence evidence = new CaptureEvidence();
        assertFalse(evidence.observe(pattern(0), 160, 120, false, 0, 0).comparable);
        evidence.saved(evidence.observe(pattern(0), 160, 120, false, 0, 0));
        CaptureEvidence.Observation once = evidence.observe(pattern(0), 160, 120, false, 0, 0);
        assertTrue(once.comparable && once.correlation > .995 && !once.nearDuplicate);
        assertTrue(evidence.observe(pattern(0), 160, 120, false, 0, 0).nearDuplicate);
        assertFalse(evidence.observe(pattern(5), 160, 120, false, 0, 0).nearDuplicate);
        // Near-duplicate needs a second repeat in a row of the saved frame. A different frame
        // (pattern(5)) in between means the next pattern(0) is not flagged.
        assertFalse(evidence.observe(pattern(0), 160, 120, false, 0, 0).nearDuplicate);
        assertFalse(evidence.observe(flat, 160, 120, false, 0, 0).comparable);
    }

    @Test
    public void evidenceDirectionsSectorsBandsAndSegments() {
        // Sectors are 45° wide and centred on 0, with the upper edge exclusive: 22.4→0, 22.5→1,
        // −22.6→7, 350→0, −180→4. Levels: above 20 is 0, within ±20 is 1, below −20 is 2.
        assertArrayEquals(new int[]{0, 0, 1, 7, 0, 4}, new int[]{CaptureEvidence.sector(0), CaptureEvidence.sector(22.4f),
                CaptureEvidence.sector(22.5f), CaptureEvidence.sector(-22.6f), CaptureEvidence.sector(350), CaptureEvidence.sector(-180)});
        assertArrayEquals(new int[]{0, 1, 1, 2}, new int[]{CaptureEvidence.level(21), CaptureEvidence.level(20),
                CaptureEvidence.level(-20), CaptureEvidence.level(-21)});
        // This matrix turns 90° about x, the upright pose also used by face in CaptureTest, and it
        // gives heading 0 and pitch 0.
        float[] angles = CaptureEvidence.cameraAngles(new float[]{1, 0, 0, 0, 0, -1, 0, 1, 0});
        assertEquals(0, angles[0], 1e-4);
        assertEquals(0, angles[1], 1e-4);
        CaptureEvidence evidence = new CaptureEvidence();
        CaptureEvidence.Observation stale = evidence.observe(pattern(1), 160, 120, true, 300, 0);
        evidence.breakOrientationSegment();
        // This observation was made before the segment break, so saving it afterwards counts no
        // direction.
        evidence.saved(stale);
        evidence.saved(evidence.observe(pattern(2), 160, 120, true, 10, 0));
        evidence.saved(evidence.observe(pattern(3), 160, 120, true, 100, 30));
        evidence.saved(evidence.observe(pattern(4), 160, 120, true, 200, 70));
        evidence.saved(evidence.observe(pattern(5), 160, 120, false, 200, 0));
        int[][] grid = evidence.grid();
        // Heading 10 at pitch 0 lands in sector 0 at level 1; heading 100 at pitch 30 lands in
        // sector 2 at level 0.
        assertEquals(1, grid[1][0]);
        assertEquals(1, grid[0][2]);
        assertEquals(2, evidence.directionCount());
        grid[1][0] = 9;
        // grid returns a copy, so writing to it does not change the evidence.
        assertEquals(1, evidence.grid()[1][0]);
        evidence.breakOrientationSegment();
        assertEquals(0, evidence.directionCount());
        // In local mode, step 1 with pitch 51 is a mismatch, but in room mode it is not. Room mode
        // step 1 rejects pitch −21 and step 2 rejects 21. With the flag false, there is never a
        // mismatch.
        assertTrue(CaptureEvidence.stepMismatch("local", 1, true, 51));
        assertFalse(CaptureEvidence.stepMismatch("room", 1, true, 51));
        assertTrue(CaptureEvidence.stepMismatch("room", 1, true, -21));
        assertTrue(CaptureEvidence.stepMismatch("room", 2, true, 21));
        assertFalse(CaptureEvidence.stepMismatch("local", 0, true, -80));
        assertFalse(CaptureEvidence.stepMismatch("local", 2, false, 80));
    }

    @Test
    public void adviceKeepsPriorityAndAssistanceNeverHidesSeverityTwo() {
        CapturePolicy.Quality dark = quality(10, .9, .9, 0, 0), good = quality(128, 0, 0, 100, 10);
        // With the rotation flag set, rotation wins over dark; after that come dark, bright,
        // detail and still. A good frame gets "stage-" plus the step, with severity 0.
        assertEquals("rotation", GuidancePolicy.advice(dark, .9f, true, "local", 0).key);
        assertEquals("dark", GuidancePolicy.advice(dark, .9f, false, "local", 0).key);
        assertEquals("bright", GuidancePolicy.advice(quality(240, 0, 0, 0, 0), 0, false, "local", 0).key);
        assertEquals("detail", GuidancePolicy.advice(quality(128, 0, 0, 10, 0), 0, false, "local", 0).key);
        assertEquals("still", GuidancePolicy.advice(quality(128, 0, 0, 30, 1), 0, false, "local", 0).key);
        GuidancePolicy.Message stage = GuidancePolicy.advice(good, 0, false, "room", 1);
        assertEquals("stage-1", stage.key);
        assertEquals(0, stage.severity);
        // Step 7 gives the same instruction as step 0.
        assertEquals(GuidancePolicy.instruction("local", 0), GuidancePolicy.instruction("local", 7));
        CaptureEvidence evidence = new CaptureEvidence();
        evidence.saved(evidence.observe(pattern(0), 160, 120, true, 0, -40));
        evidence.observe(pattern(0), 160, 120, true, 0, -40);
        // The third observation of the saved frame, at pitch −40, is the repeated one passed to
        // assisted.
        CaptureEvidence.Observation repeat = evidence.observe(pattern(0), 160, 120, true, 0, -40);
        // Dark still wins over the repeat, but in step 1 framing does, and in step 0 repeat wins
        // even over a detail problem (sharpness 10).
        assertEquals("dark", GuidancePolicy.assisted(dark, 0, false, "local", 1, repeat).key);
        assertEquals("framing", GuidancePolicy.assisted(good, 0, false, "local", 1, repeat).key);
        assertEquals("repeat", GuidancePolicy.assisted(good, 0, false, "local", 0, repeat).key);
        assertEquals("repeat", GuidancePolicy.assisted(quality(128, 0, 0, 10, 10), 0, false, "local", 0, repeat).key);
        CaptureEvidence other = new CaptureEvidence();
        other.saved(other.observe(pattern(0), 160, 120, false, 0, 0));
        // One observation after the save is comparable but not yet a near-duplicate, which gives
        // "similar". With a null observation, the plain stage message is used.
        assertEquals("similar", GuidancePolicy.assisted(good, 0, false, "local", 0,
                other.observe(pattern(0), 160, 120, false, 0, 0)).key);
        assertEquals("stage-0", GuidancePolicy.assisted(good, 0, false, "local", 0, null).key);
    }

    @Test
    public void holdShowsWorseAtOnceAndOthersAfterTheirTime() {
        GuidancePolicy.Hold hold = new GuidancePolicy.Hold();
        CapturePolicy.Quality good = quality(128, 0, 0, 100, 10);
        GuidancePolicy.Message stage = GuidancePolicy.advice(good, 0, false, "local", 0);
        GuidancePolicy.Message detail = GuidancePolicy.advice(quality(128, 0, 0, 10, 10), 0, false, "local", 0);
        GuidancePolicy.Message dark = GuidancePolicy.advice(quality(10, 1, 0, 0, 0), 0, false, "local", 0);
        GuidancePolicy.Message still = GuidancePolicy.advice(quality(128, 0, 0, 30, 1), 0, false, "local", 0);
        assertSame(stage, hold.update(stage, 0));
        // A worse message replaces the held one at once.
        assertSame(dark, hold.update(dark, 100));
        assertSame(dark, hold.update(detail, 500));
        assertSame(dark, hold.update(detail, 1800));
        assertSame(dark, hold.update(still, 2300));
        assertSame(dark, hold.update(still, 3499));
        // still, first offered at 2300, replaces dark at 3500 but not at 3499. detail, offered
        // from 500 to 1800, never replaced it.
        assertSame(still, hold.update(still, 3500));
        // An equal message built anew keeps the held instance, so the hold is not restarted.
        assertSame(still, hold.update(GuidancePolicy.advice(quality(128, 0, 0, 30, 1), 0, false, "local", 0), 3600));
        hold.reset();
        // After reset, the first update is shown at once.
        assertSame(stage, hold.update(stage, 3601));
    }

    @Test
    public void reviewFlagsAndReasons() {
        assertEquals(0, GuidancePolicy.reviewFlags(null, .84f));
        // Without a quality, only rotation counts: .84 gives 0 and .85 sets bit 4.
        assertEquals(4, GuidancePolicy.reviewFlags(null, .85f));
        assertEquals(1, GuidancePolicy.reviewFlags(quality(240, 0, 0, 20, 0), 0));
        // Dark fraction .78 sets bit 1 (light) and sharpness 19 sets bit 2 (detail), so 1 | 2 = 3.
        assertEquals(3, GuidancePolicy.reviewFlags(quality(128, .78, 0, 19, 0), 0));
        assertEquals("未发现上述预览异常", GuidancePolicy.reviewReason(0));
        // Reasons are listed in bit order and joined with spaces: 1 light, 2 detail, 4 fast
        // turning, 8 similar, 0x10 framing.
        assertEquals("光线异常 转动较快 构图可能偏离当前步骤", GuidancePolicy.reviewReason(1 | 4 | 0x10));
        assertEquals("细节较少／可能模糊 与已拍画面高度相似", GuidancePolicy.reviewReason(2 | 8));
    }
}
