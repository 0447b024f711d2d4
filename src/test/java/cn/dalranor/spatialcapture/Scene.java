package cn.dalranor.spatialcapture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Renders portrait frames of a textured desk corner for tests: a near panel in front of a wall,
 * seen by a camera at (x, 0, 0) looking along +z with BackCamera's focal length at 384 px tall.
 */
final class Scene {
    static final int WIDTH = 288, HEIGHT = 384;
    static final double FOCAL = 4.25 / 5.76 * HEIGHT;

    private Scene() { }

    static byte[] gray(double cameraX) {
        byte[] gray = new byte[WIDTH * HEIGHT];
        // Four samples a pixel smooth the cell edges, as a lens would.
        for (int v = 0; v < HEIGHT; v++) for (int u = 0; u < WIDTH; u++) {
            int sum = 0;
            for (int sample = 0; sample < 4; sample++)
                sum += grey(cameraX, (u + 0.25 + sample % 2 * 0.5 - WIDTH / 2.0) / FOCAL,
                        (v + 0.25 + sample / 2 * 0.5 - HEIGHT / 2.0) / FOCAL);
            gray[v * WIDTH + u] = (byte) (sum / 4);
        }
        return gray;
    }

    private static int grey(double cameraX, double dx, double dy) {
        // The panel at depth 2.5 covers x in [-1, 1.4] and y in [-1, 0.9]; the wall is at 4.
        double x = cameraX + dx * 2.5, y = dy * 2.5, cell = 0.09;
        if (x < -1 || x > 1.4 || y < -1 || y > 0.9) { x = cameraX + dx * 4; y = dy * 4; cell = 0.14; }
        // Each cell gets a random grey from a hash of its coordinates and its surface.
        long hash = ((long) Math.floor(x / cell) * 73856093L ^ (long) Math.floor(y / cell) * 19349663L
                ^ (cell < 0.1 ? 83492791L : 0)) * 0x9E3779B97F4A7C15L;
        hash ^= hash >>> 29;
        return 30 + (int) Math.floorMod(hash, 196);
    }

    /** Writes count frames as 000.jpg, 001.jpg, … with the camera moving step to the side each frame. */
    static File jpegs(File folder, int count, double step) throws IOException {
        folder.mkdirs();
        for (int i = 0; i < count; i++) {
            byte[] gray = gray(i * step);
            BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
            for (int p = 0; p < gray.length; p++) image.setRGB(p % WIDTH, p / WIDTH, (gray[p] & 255) * 0x010101);
            write(image, new File(folder, String.format("%03d.jpg", i)));
        }
        return folder;
    }

    /** Writes a camera-like JPEG of quality 95. */
    private static void write(BufferedImage image, File file) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(0.95f);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        }
        writer.dispose();
    }

    /** Adds one plain frame of the given grey level after the frames already in folder. */
    static File flat(File folder, int grey) throws IOException {
        folder.mkdirs();
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int p = 0; p < WIDTH * HEIGHT; p++) image.setRGB(p % WIDTH, p / WIDTH, grey * 0x010101);
        write(image, new File(folder, String.format("%03d.jpg", folder.list().length)));
        return folder;
    }
}
