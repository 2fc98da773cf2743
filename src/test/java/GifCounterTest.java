import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Test;

public class GifCounterTest {

    @Test
    public void drawsCountWithTheFontAndColours() throws Exception {
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        // the same call gifCounter.doGet makes (it passes itself; the image code never uses it)
        new counterGif(null).makeGif("1207", gif, 0xff0000, 0x0000ff, false);

        BufferedImage img = ImageIO.read(new ByteArrayInputStream(gif.toByteArray()));

        // Ink widths of the glyphs '!'..'9' as they stand in fontdb.bin. Each drawn glyph is its
        // ink plus the blank column after it, and FontDb adds 2 columns of spacing per character.
        int[] inkRows = new int[2];
        List<Integer> ink = inkWidths(inkRows);
        assertEquals('9' - '!' + 1, ink.size());
        int expected = 0;
        for (char c : "1207".toCharArray()) {
            expected += ink.get(c - '!') + 1 + 2;
        }
        assertEquals(expected, img.getWidth());
        assertEquals(inkRows[1] - inkRows[0] + 1, img.getHeight());

        Set<Integer> colours = new HashSet<Integer>();
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                colours.add(img.getRGB(x, y) & 0xffffff);
            }
        }
        assertTrue(colours.contains(0xff0000));
        assertTrue(colours.contains(0x0000ff));
        assertEquals(2, colours.size());
    }

    @Test
    public void transparentMakesTheBackgroundIndexTransparent() throws Exception {
        for (boolean transparent : new boolean[] {false, true}) {
            ByteArrayOutputStream gif = new ByteArrayOutputStream();
            new counterGif(null).makeGif("42", gif, 0xff0000, 0x0000ff, transparent);
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(gif.toByteArray()));
            // index 0 is the background colour of the header; index 1, the glyphs, stays opaque
            assertEquals(transparent ? 0 : -1, ((IndexColorModel) img.getColorModel()).getTransparentPixel());
            assertEquals(0xff, ((IndexColorModel) img.getColorModel()).getAlpha(1));
        }
    }

    /** Widths of the runs of inked columns in fontdb.bin; rows[0..1] get the first and last inked row. */
    private static List<Integer> inkWidths(int[] rows) throws Exception {
        InputStream in = GifCounterTest.class.getClassLoader().getResourceAsStream("fontdb.bin");
        byte[] hdr = new byte[8];
        DataInputStream din = new DataInputStream(in);
        din.readFully(hdr);
        int w = (hdr[0] & 0xff) | (hdr[1] & 0xff) << 8, h = hdr[4] & 0xff;
        byte[] px = new byte[w * h];
        din.readFully(px);
        din.close();
        rows[0] = h;
        rows[1] = -1;
        List<Integer> runs = new ArrayList<Integer>();
        int run = 0;
        for (int x = 0; x <= w; x++) {
            boolean inked = false;
            for (int y = 0; x < w && y < h; y++) {
                if (px[y * w + x] == 0) {
                    inked = true;
                    rows[0] = Math.min(rows[0], y);
                    rows[1] = Math.max(rows[1], y);
                }
            }
            if (inked) {
                run++;
            } else if (run > 0) {
                runs.add(run);
                run = 0;
            }
        }
        return runs;
    }
}
