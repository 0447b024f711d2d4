package cn.dalranor.spatialcapture;

/** Maps capture quality, live motion and evidence into one user-facing hint. */
public final class GuidancePolicy {
    public static final String[] STAGES = {"平视环绕", "高处补拍", "低处补拍"};

    public static final class Message {
        public final String key;
        public final String text;
        public final int severity;
        Message(String key, String text, int severity) {
            this.key = key;
            this.text = text;
            this.severity = severity;
        }
    }

    /**
     * Local quality flags for a frame: 1 lighting, 2 low detail, 4 fast rotation.
     */
    public static int reviewFlags(CapturePolicy.Quality quality, float rotation) {
        // Bit 4 uses the same MAX_ROTATION threshold as the rotation hint in advice, but does not
        // require gyroAvailable to be true.
        int flags = rotation >= CapturePolicy.MAX_ROTATION ? 4 : 0;
        if (quality == null) return flags;
        // These lighting thresholds mirror the dark and bright checks in advice; change both
        // together or the flags and the hint will disagree.
        if (quality.mean < 24 || quality.mean > 237
                || quality.darkFraction >= 0.78 || quality.brightFraction >= 0.68)
            flags |= 1;
        if (quality.sharpness < 20) flags |= 2;
        return flags;
    }

    /** Human explanation of the review flags. */
    public static String reviewReason(int flags) {
        if (flags == 0) return "未发现上述预览异常";
        StringBuilder builder = new StringBuilder();
        if ((flags & 1) != 0) builder.append("光线异常 ");
        if ((flags & 2) != 0) builder.append("细节较少／可能模糊 ");
        if ((flags & 4) != 0) builder.append("转动较快 ");
        // reviewFlags only ever sets bits 1, 2 and 4; bits 8 and 0x10 are also recognised here.
        if ((flags & 8) != 0) builder.append("与已拍画面高度相似 ");
        if ((flags & 0x10) != 0) builder.append("构图可能偏离当前步骤 ");
        // Each label ends with a space, so trim removes only the final separator.
        return builder.toString().trim();
    }

    /**
     * Basic advice. Stage instructions appear only after image quality and
     * rotation are acceptable.
     */
    public static Message advice(CapturePolicy.Quality q, float rotation,
                                 boolean gyroAvailable, String targetKind, int stage) {
        // Check order sets priority and the first match wins. Severity 2 blocks, 1 advises, and 0
        // is a stage instruction.
        if (gyroAvailable && rotation >= CapturePolicy.MAX_ROTATION)
            return new Message("rotation", "慢一点，保持手机稳定", 2);
        if (q != null) {
            if (q.mean < 24 || q.darkFraction >= 0.78)
                return new Message("dark", "画面偏暗，请改善照明", 2);
            if (q.mean > 237 || q.brightFraction >= 0.68)
                return new Message("bright", "画面过亮，请避开强光", 2);
            if (q.sharpness < 20)
                return new Message("detail", "对准家具边缘，停稳一下再继续", 1);
            if (q.difference < 2.0)
                return new Message("still", "向侧面走一步，保留刚才的家具", 1);
        }
        // The key includes the stage, so Hold treats a stage change as a different hint.
        return new Message("stage-" + stage, instruction(targetKind, stage), 0);
    }

    /** Target-aware hint for one of the three stages of the active route. */
    public static String instruction(String targetKind, int stage) {
        if (stage == 1) return "room".equals(targetKind)
                ? "↑ 抬高手拍墙顶交界，画面里保留墙面"
                : "↑ 抬高手拍目标上沿，桌椅仍要留在画面里";
        // The stage 2 text is the same for every targetKind. Any stage other than 1 or 2 falls
        // through to the stage 0 text.
        if (stage == 2) return "↓ 放低手机拍桌椅下方，保留家具边缘作参照";
        return "room".equals(targetKind)
                ? "沿房间周边走，镜头朝向室内"
                : "← 向侧面缓慢移动，保留目标与周围家具";
    }

    /** One clear line stating the active route in user-facing language. */
    public static String route(String targetKind) {
        return "room".equals(targetKind)
                ? "本次拍整间房：四面墙、门口、家具与地面都在范围内。沿房间外围移动，先拍整体，再补墙顶交界和家具下方。"
                : "本次只拍选定的桌椅区域。围绕目标从不同位置拍，画面保留桌椅和周边参照；高低补拍时也要保持目标在画面里。";
    }

    /** Refines non-critical advice with framing and similarity evidence. */
    public static Message assisted(CapturePolicy.Quality q, float rotation,
                                   boolean gyroAvailable, String targetKind, int stage,
                                   CaptureEvidence.Observation evidence) {
        Message base = advice(q, rotation, gyroAvailable, targetKind, stage);
        // Evidence never replaces a severity 2 problem. It does replace severity 1 quality hints
        // such as "detail" and "still".
        if (base.severity == 2 || evidence == null) return base;
        if (CaptureEvidence.stepMismatch(
                targetKind, stage, evidence.orientationAvailable, evidence.pitch))
            return new Message("framing", "高处补上沿、低处补下方，保留家具或墙角作参照", 1);
        if (evidence.nearDuplicate)
            return new Message("repeat", "画面高度相似，自动采集等待；向侧面走一步", 1);
        if (evidence.comparable && evidence.correlation > 0.94)
            return new Message("similar", "构图与已拍照片接近，继续从侧面观察", 1);
        return base;
    }

    private GuidancePolicy() {}

    /** Keeps one actionable hint visible long enough to be read. */
    public static final class Hold {
        private Message visible;
        private long shownAt;
        private Message candidate;
        private long candidateSince;

        /**
         * next must be non-null. A higher severity shows at once. An equal or lower one must stay
         * the same candidate for 1_200 and may only replace a hint shown for at least 2_200 (in
         * now's units). Example: shown at 0, candidate from 500, switch no earlier than 2200.
         */
        public Message update(Message next, long now) {
            // Do not let a low-severity hint hide a higher-priority problem.
            if (visible == null || next.severity > visible.severity) {
                visible = next;
                shownAt = now;
                candidate = null;
                return visible;
            }
            if (next.key.equals(visible.key)) {
                candidate = null;
                return visible;
            }
            // A different candidate key restarts the waiting time.
            if (candidate == null || !candidate.key.equals(next.key)) {
                candidate = next;
                candidateSince = now;
            }
            if (now - candidateSince >= 1_200
                    && now - shownAt >= 2_200) {
                visible = next;
                shownAt = now;
                candidate = null;
            }
            return visible;
        }

        /**
         * shownAt and candidateSince are left as they are, because the next update always
         * overwrites them once visible is null.
         */
        public void reset() { visible = null; candidate = null; }
    }
}
