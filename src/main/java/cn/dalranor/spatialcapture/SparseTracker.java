/*
 * Estimates a phone camera's position from successive grayscale frames by building and following a
 * sparse map of ORB landmarks, and returns each result as a Snapshot that includes a top-down
 * projection for display. process() prepares intrinsics and features, then passes the frame to
 * bootstrap() until two views of a shared anchor give a reliable relative pose. After that it
 * passes frames to locate(), which solves each pose against the map and grows the map from the
 * anchor. The public entry points are synchronized over shared state: the landmark list, the trail
 * of camera centers, the committed world-to-camera pose and the anchor frame. reset() starts a new
 * segment, and saved() ignores snapshots from other segments, so landmark indices held by older
 * snapshots never reach a rebuilt map.
 */
package cn.dalranor.spatialcapture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point;
import org.opencv.core.Point3;
import org.opencv.core.Scalar;
import org.opencv.features2d.BFMatcher;
import org.opencv.features2d.ORB;

public final class SparseTracker {
    /**
     * Result of one frame. center is the camera center in world space; the other geometry is
     * projected onto the plane perpendicular to gravity; visible lists the map indices of
     * landmarks that supported the pose.
     */
    public static final class Snapshot {
        public final String state;
        public final String message;
        public final int segment;
        public final int inliers;
        public final boolean valid;
        public final long time;
        public final double[] center;
        /**
         * Four values: the projected view direction (two), then the projected camera center (two).
         */
        public final double[] forward;
        public final double[][] points;
        public final int landmarks;
        /**
         * Per-landmark view level from saved(): 0 never saved, 1 saved once, 2 saved from two
         * positions at least 5 degrees apart.
         */
        public final int[] views;
        public final double[][] path;
        public final int[] visible;

        Snapshot(String state, String message, int segment, int inliers, boolean valid,
                 long time, double[] center, double[] forward, double[][] points, int[] views,
                 double[][] path, int[] visible) {
            this.state = state;
            this.message = message;
            this.segment = segment;
            this.inliers = inliers;
            this.valid = valid;
            this.time = time;
            this.center = center;
            this.forward = forward;
            this.points = points;
            this.landmarks = points.length;
            this.views = views;
            this.path = path;
            this.visible = visible;
        }

        /**
         * Counts landmarks that saved() promoted to level 2.
         */
        public int supported() {
            int count = 0;
            for (int view : views) if (view >= 2) count++;
            return count;
        }

        /**
         * Turns an earlier result into a LOST one without recomputing. It keeps the last center
         * and projections; because valid is false, saved() ignores it. The map, view and path
         * arrays stay shared with the original.
         */
        public Snapshot stale() {
            return new Snapshot("LOST", "画面更新中断：稳住手机，回看原参照物", segment, 0, false,
                    time, center.clone(), forward.clone(), points, views, path, new int[0]);
        }
    }

    /**
     * A triangulated world point carrying the 32-byte ORB descriptor of the frame that created it;
     * firstCenter is the camera center recorded at its first save.
     */
    private static final class Landmark {
        Point3 p;
        byte[] descriptor;
        int views;
        double[] firstCenter;
        Landmark(Point3 p, byte[] descriptor) { this.p = p; this.descriptor = descriptor; }
    }

    /**
     * Keypoints and descriptors of one image. rotation and translation are set only when the frame
     * becomes the anchor, and then hold its world-to-camera pose.
     */
    private static final class Frame {
        long time;
        KeyPoint[] keys;
        Mat desc;
        Mat rotation;
        Mat translation;
        double[] attitude;

        void close() {
            if (desc != null) desc.release();
            if (rotation != null) rotation.release();
            if (translation != null) translation.release();
        }
    }

    /**
     * Append-only between resets, so an index stored in a snapshot's visible array keeps pointing
     * at the same landmark.
     */
    private final ArrayList<Landmark> map = new ArrayList<>();
    /**
     * World camera centers spaced more than 0.025 units apart, capped at 400 with the oldest
     * dropped first.
     */
    private final ArrayList<double[]> trail = new ArrayList<>();
    private ORB orb;
    private BFMatcher matcher;
    private Mat intrinsics;
    private double fx;
    private double fy;
    private double cx;
    private double cy;
    /**
     * Frame of known pose that new frames are matched against, both for bootstrap and for landmark
     * growth; this class owns it and releases it when it is replaced.
     */
    private Frame anchor;
    /**
     * Committed world-to-camera pose; null until bootstrap succeeds.
     */
    private Mat rotation;
    private Mat translation;
    /**
     * Sensor attitude captured with the identity-pose anchor that defines the world frame; it
     * supplies gravity for the top-down view.
     */
    private double[] baseAttitude;
    private boolean initialized;
    private long lastGood;
    private long lastTime;
    private int failures;
    private int segment;
    private String error;

    /**
     * Any failure here, including a missing native library, is caught and stored in error, after
     * which process() only reports UNAVAILABLE.
     */
    public SparseTracker() {
        try {
            System.loadLibrary("opencv_java4");
            Core.setNumThreads(2);
            // ORB settings: 650 features, scale factor 1.2, 6 pyramid levels, Harris scoring,
            // patch size 31 and FAST threshold 12; the matcher uses Hamming distance without
            // cross-check.
            orb = ORB.create(650, 1.2f, 6, 20, 0, 2,
                    ORB.HARRIS_SCORE, 31, 12);
            matcher = BFMatcher.create(Core.NORM_HAMMING, false);
        } catch (Throwable throwable) {
            error = throwable.getClass().getSimpleName();
        }
    }

    /**
     * Releases the native pose Mats and forgets the map and pose but keeps the intrinsics;
     * incrementing segment makes saved() ignore every earlier snapshot.
     */
    public synchronized void reset() {
        if (anchor != null) anchor.close();
        anchor = null;
        if (rotation != null) rotation.release();
        if (translation != null) translation.release();
        rotation = null; translation = null;
        map.clear(); trail.clear(); baseAttitude = null;
        initialized = false; lastGood = 0; lastTime = 0; failures = 0; segment++;
    }

    /**
     * Also drops the intrinsics; process() rebuilds them on its next call because it checks for
     * null.
     */
    public synchronized void close() {
        reset();
        if (intrinsics != null) { intrinsics.release(); intrinsics = null; }
        if (orb != null) orb.clear();
        if (matcher != null) matcher.clear();
    }

    /**
     * gray must hold width*height bytes, one per pixel in row order; attitude is a 9-value matrix
     * read row-major by the helpers and may be null.
     */
    public synchronized Snapshot process(byte[] gray, int width, int height, double focalX, double focalY,
                                         double[] attitude, long time) {
        if (error != null) {
            return snapshot("UNAVAILABLE", "定位组件不可用，仍可手动拍摄", false, 0, time, new int[0]);
        }
        // The principal point is taken as the image center. A focal change above 0.1 px or a new
        // frame size resets the whole map, because every pose and landmark depends on these
        // intrinsics.
        if (intrinsics == null || Math.abs(fx - focalX) > 0.1 || Math.abs(fy - focalY) > 0.1
                || cx != width * 0.5 || cy != height * 0.5) {
            reset();
            if (intrinsics != null) intrinsics.release();
            fx = focalX; fy = focalY; cx = width * 0.5; cy = height * 0.5;
            intrinsics = Mat.eye(3, 3, CvType.CV_64F);
            intrinsics.put(0, 0, fx); intrinsics.put(1, 1, fy);
            intrinsics.put(0, 2, cx); intrinsics.put(1, 2, cy);
        }
        // A gap above 1.4 s counts as an interruption. lastTime advances even for frames rejected
        // below.
        boolean interrupted = lastTime > 0 && time - lastTime > 1400;
        lastTime = time;
        Frame frame = new Frame();
        frame.time = time;
        frame.attitude = attitude == null ? null : attitude.clone();
        frame.desc = new Mat();
        Mat image = new Mat(height, width, CvType.CV_8UC1);
        Mat noMask = new Mat();
        MatOfKeyPoint points = new MatOfKeyPoint();
        try {
            image.put(0, 0, gray);
            orb.detectAndCompute(image, noMask, points, frame.desc);
            frame.keys = points.toArray();
            // Frames with under 35 keypoints are dropped without touching the anchor or the pose.
            if (frame.keys.length < 35) {
                return snapshot(initialized ? "LOST" : "INITIALIZING",
                        "参照点不足：对准桌角、墙角或有纹理的家具", false, 0, time, new int[0]);
            }
            // Before initialization the anchor is restarted after an interruption or once it is
            // more than 7 s old, so bootstrap only pairs frames close in time. After
            // initialization only locate() moves the anchor.
            if (anchor == null || !initialized && (interrupted || time - anchor.time > 7000)) {
                setAnchor(frame, Mat.eye(3, 3, CvType.CV_64F),
                        Mat.zeros(3, 1, CvType.CV_64F));
                baseAttitude = attitude == null ? null : attitude.clone();
                return snapshot("INITIALIZING", "对准桌角，缓慢向侧面移动，保持它在画面中", false,
                        0, time, new int[0]);
            }
            if (!initialized) return bootstrap(frame, time);
            return locate(frame, time, width, height);
        } catch (RuntimeException ignored) {
            failures++;
            return snapshot("LOST", "暂时无法定位，请回看刚才的桌角或家具", false, 0, time, new int[0]);
        } finally {
            image.release(); noMask.release(); points.release();
            // The frame survives only if bootstrap or locate made it the new anchor; otherwise its
            // Mats are freed here.
            if (frame != null && frame != anchor) frame.close();
        }
    }

    /**
     * Ratio-tested nearest-neighbour matches in which each train row is claimed once, by the first
     * query that passes. For example, best 40 and second 60 passes (40 < 43.2), but best 40 and
     * second 50 fails (40 ≥ 36).
     */
    private List<DMatch> matches(Mat query, Mat train) {
        ArrayList<DMatch> good = new ArrayList<>();
        // The ratio test needs two neighbours, so fewer than two train rows yields no matches.
        if (query.empty() || train.rows() < 2) return good;
        ArrayList<MatOfDMatch> knn = new ArrayList<>();
        matcher.knnMatch(query, train, knn, 2);
        HashSet<Integer> used = new HashSet<>();
        for (MatOfDMatch match : knn) {
            DMatch[] pair = match.toArray();
            if (pair.length == 2 && pair[0].distance < 56f
                    && pair[0].distance < pair[1].distance * 0.72
                    && used.add(pair[0].trainIdx)) good.add(pair[0]);
            match.release();
        }
        return good;
    }

    /**
     * Finds the current frame's pose relative to the anchor, which sits at the origin, from an
     * essential matrix. It then triangulates the first landmarks and fixes the scale; on success
     * the current frame becomes the anchor and later frames go to locate().
     */
    private Snapshot bootstrap(Frame current, long time) {
        List<DMatch> found = matches(anchor.desc, current.desc);
        if (found.size() < 30) {
            return snapshot("INITIALIZING", "继续对准原来的桌角，缓慢侧移，避免突然转向",
                    false, found.size(), time, new int[0]);
        }
        Point[] older = new Point[found.size()];
        Point[] newer = new Point[found.size()];
        for (int i = 0; i < found.size(); i++) {
            // queryIdx indexes anchor keypoints and trainIdx indexes current keypoints, following
            // the argument order given to matches().
            older[i] = anchor.keys[found.get(i).queryIdx].pt;
            newer[i] = current.keys[found.get(i).trainIdx].pt;
        }
        MatOfPoint2f first = new MatOfPoint2f(older);
        MatOfPoint2f second = new MatOfPoint2f(newer);
        Mat inliers = new Mat();
        Mat r = new Mat();
        Mat t = new Mat();
        Mat e = null;
        try {
            // RANSAC with 0.999 confidence, a 1 px threshold and 500 iterations; the inliers mask
            // is then narrowed by recoverPose and read by triangulate.
            e = Calib3d.findEssentialMat(first, second, intrinsics,
                    Calib3d.RANSAC, 0.999, 1.0, 500, inliers);
            if (e.empty() || e.rows() != 3) {
                return snapshot("INITIALIZING", "保持参照物，继续缓慢侧移", false, 0, time, new int[0]);
            }
            // Returns the number of inliers lying in front of both cameras; t comes back at unit
            // length, so the scale is set below.
            int score = Calib3d.recoverPose(e, first, second,
                    intrinsics, r, t, inliers);
            // The score must reach both 25 and 55% of the matches: 40 matches need 25, 80 matches
            // need 44. The visual rotation must also agree with the sensors when both attitudes
            // are present.
            if (score < 25 || score < older.length * 0.55
                    || !attitudeAgrees(anchor.attitude, current.attitude, anchor.rotation, r)) {
                return snapshot("INITIALIZING", "需要侧向移动：只转动手机还不能建立位置",
                        false, score, time, new int[0]);
            }
            List<Landmark> born = triangulate(anchor, current, found, r, t, inliers, true);
            if (born.size() < 25) {
                return snapshot("INITIALIZING", "保持桌角在画面中，再缓慢侧移一点",
                        false, born.size(), time, new int[0]);
            }
            // Fix the arbitrary monocular scale so the median landmark depth becomes 5.
            double[] depths = new double[born.size()];
            // With the anchor at the identity pose, z is depth in the anchor camera. For an even
            // count, index length/2 is the upper median. Example: a median of 0.8 gives scale
            // 6.25.
            for (int i = 0; i < depths.length; i++) depths[i] = born.get(i).p.z;
            Arrays.sort(depths);
            double scale = 5.0 / depths[depths.length / 2];
            for (Landmark point : born) {
                point.p.x *= scale; point.p.y *= scale; point.p.z *= scale;
                map.add(point);
            }
            // t gets the same factor so the camera stays consistent with the rescaled landmarks.
            Core.multiply(t, new Scalar(scale), t);
            rotation = r.clone(); translation = t.clone();
            initialized = true; lastGood = time;
            // The trail starts at the anchor center (the origin), followed by the current center.
            trail.add(new double[]{0, 0, 0});
            trail.add(center(rotation, translation));
            // The anchor receives its own clones because locate releases and replaces the rotation
            // and translation fields independently.
            setAnchor(current, rotation.clone(), translation.clone());
            return snapshot("TRACKING", "位置已建立：沿目标侧面慢走，保持画面相接",
                    true, score, time, range(map.size()));
        } finally {
            first.release(); second.release(); inliers.release(); r.release(); t.release();
            if (e != null) e.release();
        }
    }

    /**
     * Solves the pose against every landmark with PnP RANSAC seeded by the last pose. It rejects
     * results that are weakly supported, poorly spread over the image, out of agreement with the
     * sensors or too far a jump; otherwise it commits the pose, extends the trail and may grow the
     * map.
     */
    private Snapshot locate(Frame current, long time, int width, int height) {
        // One descriptor row per landmark in map order, so a match's trainIdx is its map index.
        Mat memory = new Mat(map.size(), 32, CvType.CV_8U);
        for (int i = 0; i < map.size(); i++) memory.put(i, 0, map.get(i).descriptor);
        List<DMatch> found;
        try {
            found = matches(current.desc, memory);
        } finally {
            memory.release();
        }
        if (found.size() < 18) return lost(time, found.size());
        Point3[] world = new Point3[found.size()];
        Point[] image = new Point[found.size()];
        for (int i = 0; i < found.size(); i++) {
            world[i] = map.get(found.get(i).trainIdx).p;
            image[i] = current.keys[found.get(i).queryIdx].pt;
        }
        MatOfPoint3f objectPoints = new MatOfPoint3f(world);
        MatOfPoint2f imagePoints = new MatOfPoint2f(image);
        MatOfDouble distortion = new MatOfDouble();
        Mat r = new Mat();
        Mat t = translation.clone();
        Mat inliers = new Mat();
        Mat nextR = new Mat();
        try {
            // The extrinsic-guess flag makes RANSAC start from the committed pose; it runs 100
            // iterations at 2 px and 0.995 confidence, and inliers receives row indices into
            // found.
            Calib3d.Rodrigues(rotation, r);
            boolean ok = Calib3d.solvePnPRansac(objectPoints, imagePoints,
                    intrinsics, distortion, r, t, true, 100, 2.0f, 0.995, inliers,
                    Calib3d.SOLVEPNP_ITERATIVE);
            // Example: 50 matches need at least 25 inliers.
            if (!ok || inliers.rows() < 18 || inliers.rows() < found.size() * 0.5) {
                return lost(time, inliers.rows());
            }
            Calib3d.Rodrigues(r, nextR);
            // Compared against the anchor, whose attitude and pose were captured together.
            if (!attitudeAgrees(anchor.attitude, current.attitude, anchor.rotation, nextR)) {
                return lost(time, inliers.rows());
            }
            double[] next = center(nextR, t);
            double[] previous = center(rotation, translation);
            int[] visible = new int[inliers.rows()];
            // Inlier coverage over a 3x4 grid of image cells.
            boolean[] arcs = new boolean[12];
            ArrayList<Double> distances = new ArrayList<>();
            for (int i = 0; i < visible.length; i++) {
                int idx = (int) inliers.get(i, 0)[0];
                visible[i] = found.get(idx).trainIdx;
                Point p = image[idx];
                // Example on a 640x480 image: a point at (500, 100) maps to column 2 and row 0,
                // which is cell 2.
                int x = Math.max(0, Math.min(2, (int) (p.x * 3 / width)));
                int y = Math.max(0, Math.min(3, (int) (p.y * 4 / height)));
                arcs[y * 3 + x] = true;
                Point3 w = world[idx];
                distances.add(distance(next, new double[]{w.x, w.y, w.z}));
            }
            int covered = 0; for (boolean arc : arcs) if (arc) covered++;
            Collections.sort(distances);
            // Upper-median distance from the new center to the inlier landmarks, used as a
            // scene-sized unit for the thresholds below.
            double near = distances.get(distances.size() / 2);
            // With near = 5, at least 5 of the 12 cells must be covered and the center may move at
            // most 2.25. A rejection leaves the committed pose in place, so it seeds the next
            // attempt.
            if (covered < 5 || distance(next, previous) > near * 0.45) {
                return lost(time, inliers.rows());
            }
            rotation.release(); translation.release();
            rotation = nextR.clone(); translation = t.clone();
            lastGood = time; failures = 0;
            double[] last = trail.isEmpty() ? null : trail.get(trail.size() - 1);
            if (last == null || distance(next, last) > 0.025) {
                if (trail.size() >= 400) trail.remove(0); trail.add(next.clone());
            }
            // After enough movement away from the anchor, add new landmarks and move the anchor here.
            double advance = distance(next, center(anchor.rotation, anchor.translation));
            // Example with near = 5: the camera must be more than 0.3 from the anchor center, the
            // anchor must be over 800 ms old and the map under 1800 landmarks.
            if (advance > near * 0.06 && time - anchor.time > 800 && map.size() < 1800) {
                List<DMatch> growth = matches(anchor.desc, current.desc);
                // The anchor is the query and the current frame the train, as triangulate expects.
                // Without a mask, only triangulate's geometric filters decide which points
                // survive.
                for (Landmark point : triangulate(anchor, current, growth, rotation,
                        translation, null, false)) {
                    if (map.size() >= 1800) break;
                    boolean duplicate = false;
                    // Linear scan per candidate. At near = 5 the duplicate radius is 0.04.
                    for (Landmark existing : map) {
                        double[] a = new double[]{point.p.x, point.p.y, point.p.z};
                        double[] b = new double[]{existing.p.x, existing.p.y, existing.p.z};
                        if (distance(a, b) < near * 0.008) { duplicate = true; break; }
                    }
                    if (!duplicate) map.add(point);
                }
                // The anchor moves even if nothing was added, so the next growth needs fresh
                // movement from here.
                setAnchor(current, rotation.clone(), translation.clone());
            }
            // The visible indices were taken before growth; they stay valid because growth only
            // appends.
            int weak = 0; for (int id : visible) if (map.get(id).views < 2) weak++;
            // Example: with 20 visible landmarks, more than 9 below level 2 selects the side-view
            // message.
            String message = weak > visible.length * 0.45
                    ? "黄色参照点还缺侧面视角：保持目标，向侧面慢走"
                    : "当前区域已有多视角参照，转向相邻未拍区域";
            if (current.attitude == null) message = "方向传感器暂不可用，当前位置仅由画面估计";
            return snapshot("TRACKING", message, true, inliers.rows(), time, visible);
        } finally {
            objectPoints.release(); imagePoints.release(); distortion.release();
            r.release(); t.release(); inliers.release(); nextR.release();
        }
    }

    /**
     * The message depends on whether the last good pose is over 2 s old; lastGood is 0 before any
     * pose, which always selects the longer-outage message.
     */
    private Snapshot lost(long time, int inliers) {
        failures++;
        String message = time - lastGood > 2000
                ? "跟踪断开：慢慢回看上一个桌角，再接着走"
                : "参照物减少：慢一点，保留刚才的桌角";
        return snapshot("LOST", message, false, inliers, time, new int[0]);
    }

    /**
     * found must have older as query and newer as train. The first camera sits at the origin when
     * originFirst is set, otherwise at older's stored pose; inliers, if given, is a mask in the
     * same order as found.
     */
    private List<Landmark> triangulate(Frame older, Frame newer, List<DMatch> found, Mat r,
                                       Mat t, Mat inliers, boolean originFirst) {
        ArrayList<Landmark> born = new ArrayList<>();
        if (found.size() < 8) return born;
        Point[] a = new Point[found.size()];
        Point[] b = new Point[found.size()];
        for (int i = 0; i < found.size(); i++) {
            a[i] = older.keys[found.get(i).queryIdx].pt;
            b[i] = newer.keys[found.get(i).trainIdx].pt;
        }
        Mat firstR = originFirst ? Mat.eye(3, 3, CvType.CV_64F) : older.rotation;
        Mat firstT = originFirst ? Mat.zeros(3, 1, CvType.CV_64F) : older.translation;
        // Each projection matrix is K·[R|t]; triangulatePoints writes 4xN homogeneous coordinates
        // into hom.
        Mat p1 = projection(firstR, firstT);
        Mat p2 = projection(r, t);
        Mat hom = new Mat();
        MatOfPoint2f pa = new MatOfPoint2f(a);
        MatOfPoint2f pb = new MatOfPoint2f(b);
        try {
            Calib3d.triangulatePoints(p1, p2, pa, pb, hom);
            double[] firstCenter = center(firstR, firstT);
            double[] secondCenter = center(r, t);
            double baseline = distance(firstCenter, secondCenter);
            for (int i = 0; i < found.size(); i++) {
                if (inliers != null && inliers.get(i, 0)[0] == 0) continue;
                double w = hom.get(3, i)[0];
                if (Math.abs(w) < 1e-8) continue;
                double[] point = new double[]{hom.get(0, i)[0] / w, hom.get(1, i)[0] / w,
                        hom.get(2, i)[0] / w};
                // Filters, for example with a baseline of 0.2: a point is dropped if it is farther
                // than 12 from either center, seen at under 1.2 degrees of parallax, or reprojects
                // more than 1.7 px off in either view. Points behind a camera fail through
                // reprojection's 1e9.
                if (!Double.isFinite(point[0]) || distance(firstCenter, point) > baseline * 60
                        || distance(secondCenter, point) > baseline * 60
                        || rayAngle(firstCenter, secondCenter, point) < 1.2
                        || reprojection(firstR, firstT, point, a[i]) > 1.7
                        || reprojection(r, t, point, b[i]) > 1.7) continue;
                byte[] descriptor = new byte[32];
                // The descriptor comes from the newer frame, so later matching compares against
                // its most recent appearance.
                newer.desc.get(found.get(i).trainIdx, 0, descriptor);
                born.add(new Landmark(new Point3(point[0], point[1], point[2]), descriptor));
            }
            return born;
        } finally {
            p1.release(); p2.release(); pa.release(); pb.release(); hom.release();
            // Only the origin Mats created here are released; older's pose is borrowed.
            if (originFirst) { firstR.release(); firstT.release(); }
        }
    }

    /**
     * Returns a new 3x4 K·[R|t] that the caller must release.
     */
    private Mat projection(Mat r, Mat t) {
        Mat rt = new Mat(3, 4, CvType.CV_64F);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) rt.put(row, col, r.get(row, col)[0]);
            rt.put(row, 3, t.get(row, 0)[0]);
        }
        Mat value = new Mat();
        Mat zero = new Mat();
        // An empty third operand with beta 0 makes gemm compute intrinsics times rt alone.
        Core.gemm(intrinsics, rt, 1, zero, 0, value);
        rt.release(); zero.release();
        return value;
    }

    /**
     * Pixel distance between a world point projected through pose (r, t) with the pinhole
     * intrinsics and no distortion, and the observed image point.
     */
    private double reprojection(Mat r, Mat t, double[] p, Point image) {
        double[] c = new double[3];
        for (int row = 0; row < 3; row++) {
            c[row] = r.get(row, 0)[0] * p[0] + r.get(row, 1)[0] * p[1]
                    + r.get(row, 2)[0] * p[2] + t.get(row, 0)[0];
        }
        // Points on or behind the camera plane get a huge error so every threshold rejects them.
        if (c[2] <= 0) return 1e9;
        double u = fx * c[0] / c[2] + cx;
        double v = fy * c[1] / c[2] + cy;
        return Math.hypot(u - image.x, v - image.y);
    }

    /**
     * Takes ownership of r and t; they are released with the frame when the anchor is replaced or
     * reset.
     */
    private void setAnchor(Frame frame, Mat r, Mat t) {
        if (anchor != null && anchor != frame) anchor.close();
        frame.rotation = r; frame.translation = t; anchor = frame;
    }

    /**
     * Records the landmarks seen in a valid snapshot of the current segment. The first save sets
     * level 1 and remembers the camera center; a later save promotes to level 2 once the parallax
     * from that first center reaches 5 degrees.
     */
    public synchronized void saved(Snapshot snapshot) {
        if (snapshot == null || !snapshot.valid || snapshot.segment != segment) return;
        for (int id : snapshot.visible) {
            // Indices outside the map are skipped.
            if (id < 0 || id >= map.size()) continue;
            Landmark point = map.get(id);
            if (point.views == 0) {
                point.views = 1;
                point.firstCenter = snapshot.center.clone();
            } else if (point.views == 1) {
                double angle = rayAngle(point.firstCenter, snapshot.center,
                        new double[]{point.p.x, point.p.y, point.p.z});
                // Example: a landmark 5 units away, seen from centers 0.5 apart sideways, gives
                // about 5.7 degrees and is promoted.
                if (angle >= 5.0) point.views = 2;
            }
        }
    }

    /**
     * Copies positions and view levels, so later map changes do not alter a returned snapshot.
     */
    private Snapshot snapshot(String state, String message, boolean valid, int inliers,
                              long time, int[] visible) {
        double[][] world = new double[map.size()][3];
        int[] views = new int[map.size()];
        for (int i = 0; i < map.size(); i++) {
            Point3 p = map.get(i).p;
            world[i] = new double[]{p.x, p.y, p.z};
            views[i] = map.get(i).views;
        }
        double[] current = rotation == null ? new double[]{0, 0, 0} : center(rotation, translation);
        // The third row of a world-to-camera rotation is the camera's optical axis in world
        // coordinates.
        double[] viewRay = rotation == null ? new double[]{0, 0, 1} : new double[]{
                rotation.get(2, 0)[0], rotation.get(2, 1)[0], rotation.get(2, 2)[0]};
        // Gravity in the world frame: the third row of the origin attitude with its second and
        // third components negated; it defaults to -y.
        double[] gravity = baseAttitude == null ? new double[]{0, -1, 0}
                : new double[]{baseAttitude[6], -baseAttitude[7], -baseAttitude[8]};
        // Horizontal plane axes perpendicular to gravity for the top-down view.
        double[] x = new double[]{1 - gravity[0] * gravity[0], -gravity[0] * gravity[1],
                -gravity[0] * gravity[2]};
        double norm = norm(x);
        // x is the world x axis minus its component along gravity, normalized, with a fallback
        // when gravity lies almost along x. With the default gravity, x = (1,0,0) and z = gravity
        // × x = (0,0,1), so the top-down view uses world X and Z.
        if (norm < 0.1) x = new double[]{0, 0, 1}; else for (int i = 0; i < 3; i++) x[i] /= norm;
        double[] z = new double[]{gravity[1] * x[2] - gravity[2] * x[1], gravity[2] * x[0]
                - gravity[0] * x[2], gravity[0] * x[1] - gravity[1] * x[0]};
        double[][] trailProjection = new double[trail.size()][];
        for (int i = 0; i < trail.size(); i++) trailProjection[i] = project(trail.get(i), x, z);
        double[] projectedRay = project(viewRay, x, z);
        double[][] projectedPoints = new double[world.length][];
        for (int i = 0; i < world.length; i++) projectedPoints[i] = project(world[i], x, z);
        return new Snapshot(state, message, segment, inliers, valid, time, current,
                new double[]{projectedRay[0], projectedRay[1], project(current, x, z)[0],
                        project(current, x, z)[1]}, projectedPoints, views, trailProjection, visible.clone());
    }

    private static double[] project(double[] p, double[] x, double[] z) {
        return new double[]{dot(p, x), dot(p, z)};
    }

    /**
     * Camera center C = -Rᵀt; for example, R = identity and t = (0,0,-5) give (0,0,5).
     */
    public static double[] center(Mat r, Mat t) {
        double[] value = new double[3];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) value[row] -= r.get(col, row)[0] * t.get(col, 0)[0];
        }
        return value;
    }

    private static double distance(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < 3; i++) sum += (a[i] - b[i]) * (a[i] - b[i]);
        return Math.sqrt(sum);
    }

    private static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
    private static double norm(double[] a) { return Math.sqrt(dot(a, a)); }
    /**
     * Angle in degrees at p between the directions to a and b. The cosine is clamped before acos,
     * and a zero-length vector hits the 1e-10 floor, which gives 90 degrees.
     */
    private static double rayAngle(double[] a, double[] b, double[] p) {
        double[] av = new double[]{p[0] - a[0], p[1] - a[1], p[2] - a[2]};
        double[] bv = new double[]{p[0] - b[0], p[1] - b[1], p[2] - b[2]};
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot(av, bv)
                / Math.max(1e-10, norm(av) * norm(bv))))));
    }
    private static int[] range(int length) { int[] value = new int[length]; for (int i = 0; i < length; i++) value[i] = i; return value; }

    // True when the rotation between the sensor attitudes and the visual rotation differ by under 12 degrees.
    private static boolean attitudeAgrees(double[] oldSensor, double[] newSensor,
                                          Mat oldRotation, Mat newRotation) {
        // Without both sensor readings the check passes.
        if (oldSensor == null || newSensor == null) return true;
        double[] flip = new double[]{1, -1, -1};
        // sensor forms the relative sensor rotation with the y and z axes flipped, and camera
        // forms newRotation·oldRotationᵀ. parts, the sum of their elementwise products, equals
        // trace(sensorᵀ·camera), and acos((trace−1)/2) is the angle of that residual rotation:
        // identical rotations give trace 3 and angle 0.
        double parts = 0;
        for (int oldCamera = 0; oldCamera < 3; oldCamera++) {
            for (int newCamera = 0; newCamera < 3; newCamera++) {
                double sensor = 0, camera = 0;
                for (int component = 0; component < 3; component++) {
                    sensor += newSensor[component * 3 + oldCamera]
                            * oldSensor[component * 3 + newCamera]
                            * flip[oldCamera] * flip[newCamera];
                    camera += newRotation.get(oldCamera, component)[0]
                            * oldRotation.get(newCamera, component)[0];
                }
                parts += sensor * camera;
            }
        }
        double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, (parts - 1) / 2))));
        return angle < 12;
    }
}
