import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class TextTest
{
    static final int A = 0xff0000;
    static final int B = 0xff;

    /**
     * A font: frame 0 holds the metrics (ascent 5, descent 1, line spacing 2), frames 1 and 3 the
     * 3x5 glyphs A (red) and B (blue) that advance 4, frame 2 the space that advances 3.
     */
    static TileMap font()
    {
        Host.Bytes b = new Host.Bytes().s(0).i(0x1000000 | 0x1000);
        // Tile 0, of kind 253, holds no pixels; tiles 1 and 2 are 3x5 bitmaps.
        b.s(3).b(253, 0, 0).b(0, 3, 5).b(0, 3, 5);
        // Eight elements of tile, x, y and a byte 0. Glyph tiles stand at y -5, so a TOP anchor
        // puts their top row at the given y.
        b.s(8).b(0, 0, -5, 0).b(0, 0, 1, 0).b(0, 0, 3, 0);
        b.b(0, 4, 0, 0).b(1, 0, -5, 0).b(0, 3, 0, 0).b(0, 4, 0, 0).b(2, 0, -5, 0);
        // Frames 0 to 3 as element count and first element: 3 from 0, 2 from 3, 1 from 5, 2 from
        // 6.
        b.s(4).b(3).s(0).b(2).s(3).b(1).s(5).b(2).s(6);
        b.s(0).s(0);
        // Colour 0 is red and colour 1 blue, one byte per index.
        b.s(-30584).b(1, 2).i(0xffff0000, 0xff0000ff).s(22018);
        // Pixel data: none for tile 0, 15 bytes of colour 0 for tile 1, and 15 of colour 1 for
        // tile 2.
        b.s(0).s(15).a(new byte[15]).s(15).a(new byte[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1});
        TileMap map = new TileMap();
        map.load(b.bytes(), 0);
        // Two buckets: space and A, then B beside space in bucket 0.
        map.buildGlyphMap(new short[] {2, 32, 2, 65, 1, 0, 1, 66, 3});
        return map;
    }

    @Test
    public void measuresDrawsAndWrapsText() throws Exception
    {
        Graphics g = Host.clearScreen();
        TileMap font = font();
        font.measureText("AB A", null);
        // A, B, space and A advance 4 + 4 + 3 + 4 = 15. The height is ascent 5 plus descent 1.
        assertEquals(15, TileMap.textWidth);
        assertEquals(6, TileMap.textHeight);

        // Centred: "AB" is 8 wide, so it starts at 96.
        font.drawString(g, "AB", 100, 100, Graphics.HCENTER | Graphics.TOP);
        assertEquals(A, Host.gamePixel(96, 100));
        assertEquals(A, Host.gamePixel(98, 104));
        assertEquals(B, Host.gamePixel(100, 100));
        // 99 is the gap between A at 96 to 98 and B at 100. 95 lies before A, and row 105 lies
        // below the 5 glyph rows.
        assertEquals(0, Host.gamePixel(99, 100) + Host.gamePixel(95, 100) + Host.gamePixel(96, 105));

        // Width 12 holds one two-glyph word (8) but not two with a space (19), so each word gets
        // its own line.
        short[] lines = font.wrapText("AB BA BB", 12, false);
        assertEquals(3, lines[0]);
        for (int line = 0; line < 3; line++)
        {
            // Each line ends past its space, at 3, 6 and 8; width 8 and height 6.
            assertArrayEquals(new short[] {(short)Math.min(3 + 3 * line, 8), 8, 6}, new short[] {lines[1 + 4 * line], lines[2 + 4 * line], lines[3 + 4 * line]});
        }
        font.drawWrapped(g, "AB BA BB", lines, 200, 100, 0, -1, 0, -1);
        // Lines stand 6 + 2 apart; a count of -1 shows all three.
        assertEquals(A, Host.gamePixel(200, 100));
        // Lines start at y 100, 108 and 116.
        assertEquals(B, Host.gamePixel(200, 108));
        assertEquals(B, Host.gamePixel(200, 116));
        // Reversed, the last line comes first.
        font.drawWrappedLines(g, "AB BA BB", lines, 300, 100, 0, -1, 0, -1, true);
        // Column 304 holds each line's second glyph: the B of "BB", the A of "BA" and the B of
        // "AB".
        assertEquals(B, Host.gamePixel(304, 100));
        assertEquals(A, Host.gamePixel(304, 108));
        assertEquals(B, Host.gamePixel(304, 116));
    }
}
