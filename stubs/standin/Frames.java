// Stand-in for the video servers and the cloud service, which can't be had here: draws its frames, images, export files and sound.
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.function.Consumer;
import javax.imageio.ImageIO;

/** JPEG frames drawn with the camera's name and time (headless java.awt; a fisheye camera's black outside a centred circle), PNG images, MJPEG AVI files and L16 sound. */
final class Frames {
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS 'UTC'").withZone(ZoneOffset.UTC);

    private Frames() {
    }

    /** Where the moving object of a camera's scene is at time t: left, top, right, bottom as fractions of the frame. */
    static double[] box(Data.Cam c, long t) {
        double x = 0.06 + 0.76 * (((t / 1000.0 + c.n * 3) % 20) / 20), y = 0.35 + 0.25 * Math.sin(t / 3000.0 + c.n);
        return new double[]{x, y, x + 0.12, y + 0.18};
    }

    /** Frame size for a requested width: the stream's own when 0 or larger, height keeping the aspect. */
    static int[] size(Data.Stream s, int w) {
        if (w <= 0 || w > s.w) w = s.w;
        return new int[]{Math.max(16, w), Math.max(16, w * s.h / s.w)};
    }

    static byte[] jpeg(Data.Cam c, int stream, long t, int width, String mode, Data.Ptz ptz) {
        int[] wh = size(c.streams.get(Math.min(stream, c.streams.size() - 1)), width);
        int w = wh[0], h = wh[1];
        boolean signal = !"live".equals(mode) || c.online();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(signal ? Color.getHSBColor((c.n * 0.17f) % 1f, 0.45f, 0.55f) : Color.DARK_GRAY);
        g.fillRect(0, 0, w, h);
        if (signal) {
            double pan = 0, tilt = 0, zoom = 0;
            if (ptz != null) {
                ptz.update();
                pan = ptz.pan;
                tilt = ptz.tilt;
                zoom = ptz.zoom;
            }
            double pxPerDeg = w / (60 / (1 + zoom * 4));
            g.setColor(new Color(255, 255, 255, 60));
            g.setStroke(new BasicStroke(Math.max(1, w / 320f)));
            for (int deg = -180; deg <= 180; deg += 20) {
                int x = (int) (w / 2 + (deg - pan) * pxPerDeg);
                if (x >= 0 && x < w) g.drawLine(x, 0, x, h);
            }
            int horizon = (int) (h / 2 + tilt * pxPerDeg);
            g.drawLine(0, horizon, w, horizon);
            double[] b = box(c, t);
            g.setColor(new Color(255, 170, 40));
            g.fillOval((int) (b[0] * w), (int) (b[1] * h), (int) ((b[2] - b[0]) * w), (int) ((b[3] - b[1]) * h));
        }
        try {
            int fs = Math.max(9, h / 16);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, fs));
            String[] lines = {c.name, CLOCK.format(Instant.ofEpochMilli(t)), signal ? mode : "NO SIGNAL", ptz != null ? ptz.label() : ""};
            for (int i = 0; i < lines.length; i++) {
                int y = i < 2 ? fs * (i + 1) + 4 * i + 2 : h - fs * (3 - i) - 4 * (3 - i) - 4;
                g.setColor(Color.BLACK);
                g.drawString(lines[i], fs / 2 + 1, y + 1);
                g.setColor(Color.WHITE);
                g.drawString(lines[i], fs / 2, y);
            }
        } catch (Throwable noFonts) {
            // a machine without fonts still gets the picture
        }
        if (c.fisheye) { // a fisheye lens lights only a centred circle of the sensor
            java.awt.geom.Area dark = new java.awt.geom.Area(new java.awt.Rectangle(w, h));
            dark.subtract(new java.awt.geom.Area(new java.awt.geom.Ellipse2D.Double((w - h) / 2.0, 0, h, h)));
            g.setColor(Color.BLACK);
            g.fill(dark);
        }
        g.dispose();
        return encode(img, "jpg");
    }

    static byte[] png(int w, int h, Consumer<Graphics2D> draw) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        try {
            draw.accept(g);
        } catch (Error noFonts) {
            // shapes drawn before the text stay
        }
        g.dispose();
        return encode(img, "png");
    }

    static void label(Graphics2D g, String s, int x, int y, int size) {
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
        g.drawString(s, x, y);
    }

    private static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, format, b);
            return b.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An AVI file (RIFF, one MJPG video stream, with an index) holding the given JPEG frames. */
    static byte[] avi(List<byte[]> frames, int w, int h, int fps) {
        int movi = 4;
        for (byte[] f : frames) movi += 8 + f.length + (f.length & 1);
        int hdrl = 4 + (8 + 56) + (8 + 4 + (8 + 56) + (8 + 40));
        ByteBuffer b = ByteBuffer.allocate(12 + 8 + hdrl + 8 + movi + 8 + 16 * frames.size()).order(ByteOrder.LITTLE_ENDIAN);
        fourcc(b, "RIFF").putInt(b.capacity() - 8);
        fourcc(b, "AVI ");
        fourcc(b, "LIST").putInt(hdrl);
        fourcc(b, "hdrl");
        fourcc(b, "avih").putInt(56).putInt(1_000_000 / fps).putInt(0).putInt(0).putInt(0x10).putInt(frames.size())
                .putInt(0).putInt(1).putInt(0).putInt(w).putInt(h).putInt(0).putInt(0).putInt(0).putInt(0);
        fourcc(b, "LIST").putInt(4 + 8 + 56 + 8 + 40);
        fourcc(b, "strl");
        fourcc(b, "strh").putInt(56);
        fourcc(b, "vids");
        fourcc(b, "MJPG").putInt(0).putInt(0).putInt(0).putInt(1).putInt(fps).putInt(0).putInt(frames.size())
                .putInt(0).putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0).putShort((short) w).putShort((short) h);
        fourcc(b, "strf").putInt(40).putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24);
        fourcc(b, "MJPG").putInt(w * h * 3).putInt(0).putInt(0).putInt(0).putInt(0);
        fourcc(b, "LIST").putInt(movi);
        fourcc(b, "movi");
        int[] offsets = new int[frames.size()];
        for (int i = 0; i < frames.size(); i++) {
            byte[] f = frames.get(i);
            offsets[i] = b.position() - (12 + 8 + hdrl + 8);
            fourcc(b, "00dc").putInt(f.length).put(f);
            if ((f.length & 1) == 1) b.put((byte) 0);
        }
        fourcc(b, "idx1").putInt(16 * frames.size());
        for (int i = 0; i < frames.size(); i++) fourcc(b, "00dc").putInt(0x10).putInt(offsets[i]).putInt(frames.get(i).length);
        return b.array();
    }

    private static ByteBuffer fourcc(ByteBuffer b, String s) {
        return b.put(s.getBytes(StandardCharsets.US_ASCII));
    }

    /** L16 sound (8000 Hz, mono, big-endian) from time t on: a tone that rises and falls every two seconds. */
    static byte[] tone(long t, int samples, double hz) {
        ByteBuffer b = ByteBuffer.allocate(samples * 2);
        for (int i = 0; i < samples; i++) {
            double s = (t / 1000.0) + i / 8000.0, f = hz * (1 + 0.25 * Math.sin(Math.PI * s));
            b.putShort((short) (6000 * Math.sin(2 * Math.PI * f * s)));
        }
        return b.array();
    }
}
