// A stand-in for an OpenVK instance for local runs and tests, not a real server.
// This file makes the PNG images it serves: one solid colour per item, computed from the item id.
package stubs.openvk;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class Images {
    /** Square avatar sides served for users and groups (photo_50 ... photo_400_orig). */
    static final int[] AVATAR_SIDES = {50, 100, 200, 400};
    /** Widths of the smaller copies of every photo; the photo's own size is always the largest. */
    static final int[] PHOTO_WIDTHS = {130, 320};

    private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private Images() {
    }

    /** kind is 'u' (user avatar), 'g' (group avatar) or 'p' (photo). */
    static byte[] png(char kind, long id, int width, int height) {
        String key = kind + ":" + id + ":" + width + "x" + height;
        return CACHE.computeIfAbsent(key, k -> render(colour(kind, id), width, height));
    }

    static Color colour(char kind, long id) {
        double offset = kind == 'u' ? 0.0 : kind == 'g' ? 0.33 : 0.66;
        double hue = (Math.abs(id) * 0.6180339887 + offset) % 1.0;
        float saturation = 0.45f + (Math.abs(id) % 4) * 0.12f;
        float brightness = kind == 'p' ? 0.75f : 0.85f;
        return new Color(Color.HSBtoRGB((float) hue, saturation, brightness));
    }

    /** Heights of a photo's sizes keep its aspect ratio. Returns {width, height} pairs, smallest first. */
    static int[][] photoSizes(int width, int height) {
        int count = 0;
        int[][] sizes = new int[PHOTO_WIDTHS.length + 1][];
        for (int w : PHOTO_WIDTHS) {
            if (w < width) {
                sizes[count++] = new int[] {w, Math.max(1, Math.round((float) height * w / width))};
            }
        }
        sizes[count++] = new int[] {width, height};
        int[][] result = new int[count][];
        System.arraycopy(sizes, 0, result, 0, count);
        return result;
    }

    private static byte[] render(Color colour, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(colour);
            g.fillRect(0, 0, width, height);
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(image, "png", out)) {
                throw new IllegalStateException("No PNG writer in this JDK");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
