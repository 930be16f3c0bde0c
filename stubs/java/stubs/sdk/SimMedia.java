// Stand-in for the media the native device SDK (libLifeAPI) delivers: snapshots, live frames and
// event files of a simulated device as small JPEG pictures drawn here, event clips as a minimal
// MJPEG AVI, and camera sound as a quiet 8 kHz tone.
package stubs.sdk;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Each call builds its bytes in memory and shares no state: jpeg draws one frame, avi wraps such
 * frames in RIFF chunks, and tone takes a sample offset so that successive calls continue the sine
 * without a jump.
 */
final class SimMedia {

    static final int WIDTH = 320;
    static final int HEIGHT = 180;

    private SimMedia() {
    }

    /** A picture of the device: its colour, its name, a caption and a marker at the pan/tilt position. */
    static byte[] jpeg(SimDevice dev, String caption) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color bg = Color.decode(dev.field("color").isEmpty() ? "#555555" : dev.field("color"));
        g.setColor(bg);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(bg.brighter());
        int x = WIDTH / 2 + dev.pan * 8, y = HEIGHT / 2 + dev.tilt * 8;
        g.fillOval(x - 12, y - 12, 24, 24);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        g.drawString(dev.name(), 12, 34);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        g.drawString(dev.model() + "  " + dev.mac(), 12, 54);
        g.drawString(caption, 12, HEIGHT - 14);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * An AVI of JPEG frames, as much of one as the app's event player reads: the main header
     * (microseconds per frame at byte 32, frame count at byte 48), padding up to byte 2048, then
     * "00dc" chunks.
     */
    static byte[] avi(List<byte[]> frames, int msPerFrame) {
        ByteArrayOutputStream movi = new ByteArrayOutputStream();
        for (byte[] f : frames) {
            chunk(movi, "00dc", f);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ascii(out, "RIFF");
        int32(out, 0); // patched below
        ascii(out, "AVI ");
        ascii(out, "LIST");
        // The hdrl list holds only avih, with no strl stream headers, and no idx1 index follows
        // movi, unlike a standard AVI file, which carries both.
        int32(out, 4 + 8 + 56);
        ascii(out, "hdrl");
        ascii(out, "avih");
        int32(out, 56);
        int[] avih = {msPerFrame * 1000, 0, 0, 0x10, frames.size(), 0, 1, 0, WIDTH, HEIGHT, 0, 0, 0, 0};
        for (int v : avih) int32(out, v);
        ascii(out, "JUNK");
        int32(out, 2048 - 12 - out.size() - 4);
        while (out.size() < 2048 - 12) out.write(0);
        ascii(out, "LIST");
        int32(out, 4 + movi.size());
        ascii(out, "movi");
        out.writeBytes(movi.toByteArray());
        byte[] b = out.toByteArray();
        int riff = b.length - 8;
        for (int i = 0; i < 4; i++) b[4 + i] = (byte) (riff >> (8 * i));
        return b;
    }

    /** 16-bit little-endian mono PCM at 8 kHz: a soft 440 Hz tone continuing from sample offset start. */
    static byte[] tone(int samples, long start) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short s = (short) (800 * Math.sin(2 * Math.PI * 440 * (start + i) / 8000.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    private static void chunk(ByteArrayOutputStream out, String id, byte[] data) {
        ascii(out, id);
        int32(out, data.length);
        out.writeBytes(data);
        if (data.length % 2 == 1) out.write(0);
    }

    private static void ascii(ByteArrayOutputStream out, String s) {
        for (int i = 0; i < s.length(); i++) out.write(s.charAt(i));
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        for (int i = 0; i < 4; i++) out.write(v >> (8 * i));
    }
}
