import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class SpriteTest
{
    /** Colour k of the test palettes: its red channel tells k. */
    static int colour(int k)
    {
        // Red is k * 0x20 + 0x10, from 0x10 for colour 0 to 0xf0 for colour 7. Green is 0, blue
        // 0x40, alpha full.
        return 0xff000000 | (k * 0x20 + 0x10) << 16 | 0x40;
    }

    /** A palette in ARGB 8888 of one layer, colours 0 to n - 1. */
    static Host.Bytes palette(int n)
    {
        // After the format short come 1 layer and n colours.
        Host.Bytes b = new Host.Bytes().s(-30584).b(1, n);
        for (int k = 0; k < n; k++)
        {
            b.i(colour(k));
        }
        return b;
    }

    /**
     * A sprite of 4x2 bitmap tiles; frame t holds tile t at 0,0; animations 0 to 4 show frame 0
     * for 2, then frame 0 at 10,0 for 1. flags2, when not 0, and tail (remaps) follow the format.
     */
    static TileMap sprite(int flags2, Host.Bytes palette, int packing, Host.Bytes tail, byte[]... tiles)
    {
        // The 0x400000 bit marks that a second flags int, flags2, follows.
        Host.Bytes b = new Host.Bytes().s(0).i(0x1000000 | 0x1000 | (flags2 != 0 ? 0x400000 : 0));
        if (flags2 != 0)
        {
            b.i(flags2);
        }
        b.s(tiles.length);
        for (int t = 0; t < tiles.length; t++)
        {
            // Each tile is a byte 0, then width 4 and height 2.
            b.b(0, 4, 2);
        }
        b.s(tiles.length);
        for (int t = 0; t < tiles.length; t++)
        {
            // Element t places tile t at 0,0.
            b.b(t, 0, 0, 0);
        }
        b.s(tiles.length);
        for (int t = 0; t < tiles.length; t++)
        {
            // Frame t has one element, starting at element t.
            b.b(1).s(t);
        }
        // Each step is frame, duration, x, y, then a byte 0.
        b.s(2).b(0, 2, 0, 0, 0).b(0, 1, 10, 0, 0);
        b.s(5);
        for (int a = 0; a < 5; a++)
        {
            // Each animation has two steps, starting at step 0.
            b.b(2).s(0);
        }
        // One palette and one packing code serve every tile; each tile's data follows with its
        // length.
        b.a(palette.bytes()).s(packing);
        for (byte[] tile : tiles)
        {
            b.s(tile.length).a(tile);
        }
        if (tail != null)
        {
            b.a(tail.bytes());
        }
        TileMap map = new TileMap();
        map.load(b.bytes(), 0);
        return map;
    }

    /** One 4x2 tile whose pixel k has colour k, 8 bits an index. */
    static TileMap sprite()
    {
        return sprite(0, palette(8), 22018, null, new byte[] {0, 1, 2, 3, 4, 5, 6, 7});
    }

    /** The red channels of the screen around game x, y, row by row. */
    static String picture(int x, int y)
    {
        StringBuilder s = new StringBuilder();
        // The window spans x - 4 to x + 3 and y - 4 to y + 3. It holds a 4x2 tile even when
        // flipped or turned to the left of, or above, x, y.
        for (int r = -4; r < 4; r++)
        {
            for (int c = -4; c < 4; c++)
            {
                // The red channel alone tells the test colours apart.
                s.append(Integer.toHexString(Host.gamePixel(x + c, y + r) >> 16)).append(' ');
            }
            s.append('\n');
        }
        return s.toString();
    }

    @Test
    public void drawsFramesFlippedTurnedAndAnimated() throws Exception
    {
        Graphics g = Host.clearScreen();
        TileMap map = sprite();
        // Transform 1 flips across, 2 flips down and 4 turns a quarter clockwise.
        map.drawFrame(g, 0, 100, 50, 0);
        map.drawFrame(g, 0, 200, 50, 1);
        map.drawFrame(g, 0, 300, 50, 2);
        map.drawFrame(g, 0, 400, 50, 4);
        // Animation 0, step 1.
        map.drawAnimFrame(g, 0, 1, 100, 150, 0);
        for (int r = 0; r < 2; r++)
        {
            for (int c = 0; c < 4; c++)
            {
                int k = r * 4 + c;
                assertEquals(colour(k) & 0xffffff, Host.gamePixel(100 + c, 50 + r));
                // A flipped element lies at -x - width, mirrored.
                assertEquals(colour(k) & 0xffffff, Host.gamePixel(196 + 3 - c, 50 + r));
                // Flipped down, the tile lies at y 48 to 49.
                assertEquals(colour(k) & 0xffffff, Host.gamePixel(300 + c, 48 + 1 - r));
                // Turned a quarter clockwise, at -height.
                assertEquals(colour(k) & 0xffffff, Host.gamePixel(398 + 1 - r, 50 + c));
                // Step 1 moves the frame by 10.
                assertEquals(colour(k) & 0xffffff, Host.gamePixel(110 + c, 150 + r));
            }
        }
        // The tile is 4x2, covering only columns 100 to 103 and rows 50 to 51.
        assertEquals(0, Host.gamePixel(104, 50));
        assertEquals(0, Host.gamePixel(100, 52));
    }

    /** Cache banks, pixel arrays and prerendered tiles draw what a plain draw does, every time. */
    @Test
    public void cachedTilesDrawTheSamePicture() throws Exception
    {
        // Modes: 1 cache bank, 2 pixel arrays, 3 both, 4 prerendered, 5 prerendered with pixel
        // arrays, 6 prepared animation.
        for (int mode = 1; mode < 7; mode++)
        {
            // Transforms 0 to 7 cover every mix of flip across, flip down and the turn.
            for (int t = 0; t < 8; t++)
            {
                Graphics g = Host.clearScreen();
                // The reference picture comes from a fresh sprite with no caching.
                sprite().drawFrame(g, 0, 100, 100, t);
                String plain = picture(100, 100);
                // A fresh map on each pass, so no cache from an earlier pass is reused.
                TileMap map = sprite();
                if (mode == 2 || mode == 3 || mode == 5)
                {
                    map.usePixelArrays(true);
                }
                if (mode == 1 || mode == 3)
                {
                    TileMap.allocBanks(1);
                    TileMap.allocBank(0, 4);
                    map.setCacheBank(0);
                }
                if (mode == 4 || mode == 5)
                {
                    map.prerenderLayer(0, 0, -1, 0);
                    // Prerendered tiles no longer need the source data.
                    map.releaseSource(false);
                }
                if (mode == 6)
                {
                    map.prepareAnimation(0, 0, 0);
                }
                // Drawn twice: the first draw may fill a cache, and the second draws from it.
                for (int draw = 0; draw < 2; draw++)
                {
                    g = Host.clearScreen();
                    map.drawFrame(g, 0, 100, 100, t);
                    assertEquals("mode " + mode + " transform " + t + " draw " + draw, plain, picture(100, 100));
                }
                if (mode == 1 || mode == 3)
                {
                    // Bank 0 is freed before the next pass allocates the banks again.
                    TileMap.freeBank(0);
                }
            }
        }
    }

    /** Every colour format reads red, green, blue and white. */
    @Test
    public void readsEveryColourFormat() throws Exception
    {
        int[] expected = {0xff0000, 0xff00, 0xff, 0xffffff};
        // Each mask keeps the channel bits its format holds. For example, a 5-bit channel at full
        // reads as 0xf8.
        Object[][] formats = {
            {0xffffff, new Host.Bytes().s(-30584).b(1, 4).i(0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff)},
            {0xffffff, new Host.Bytes().s(17476).b(1, 4).s(0xff00, 0xf0f0, 0xf00f, 0xffff)},
            {0xf8f8f8, new Host.Bytes().s(21781).b(1, 4).s(0xfc00, 0x83e0, 0x801f, 0xffff)},
            {0xf8fcf8, new Host.Bytes().s(25861).b(1, 4).s(0xf800, 0x07e0, 0x001f, 0xffff)},
            {0xe0e0c0, new Host.Bytes().s(12803).b(1, 4).b(0xe0, 0x1c, 0x03, 0xff)},
            {0xffffff, new Host.Bytes().s(-30712).b(1, 4).b(0, 0, 0xff, 0, 0xff, 0, 0xff, 0, 0, 0xff, 0xff, 0xff)},
        };
        for (Object[] format : formats)
        {
            Graphics g = Host.clearScreen();
            // Pixels 0 1 2 3 / 3 2 1 0 show red, green, blue and white, then the same reversed.
            sprite(0, (Host.Bytes)format[1], 22018, null, new byte[] {0, 1, 2, 3, 3, 2, 1, 0}).drawFrame(g, 0, 100, 100, 0);
            int mask = (Integer)format[0];
            for (int i = 0; i < 8; i++)
            {
                int k = i < 4 ? i : 7 - i;
                assertEquals("format " + ((Host.Bytes)format[1]).bytes()[0] + " pixel " + i, expected[k] & mask, Host.gamePixel(100 + i % 4, 100 + i / 4));
            }
        }
    }

    /** Every packing mode unpacks the same eight pixels: 0 0 0 1 / 2 3 3 3. */
    @Test
    public void unpacksEveryPackingMode() throws Exception
    {
        int[] indices = {0, 0, 0, 1, 2, 3, 3, 3};
        // Alpha streams: 254, run 7, alpha 255, then one pixel of alpha 255.
        byte[] alpha = {(byte)254, 7, (byte)255, (byte)255};
        // Every entry encodes indices 0 0 0 1 / 2 3 3 3. The last three add the alpha stream after
        // the same bytes as the first three.
        Object[][] modes = {
            {25840, new byte[] {2 << 2 | 0, 1, 2, 2 << 2 | 3}},
            {10225, new byte[] {(byte)131, 0, 1, 2, (byte)131, 3}},
            {22258, new byte[] {3, 0, (byte)0x82, 1, 2, 3, 3}},
            {5632, new byte[] {0x00, 0x01, 0x23, 0x33}},
            {22018, new byte[] {0, 0, 0, 1, 2, 3, 3, 3}},
            {-23198, new byte[] {-1, 0, -1, 0, -1, 0, -1, 1, -1, 2, -1, 3, -1, 3, -1, 3}},
            {-22976, concat(new byte[] {2 << 2 | 0, 1, 2, 2 << 2 | 3}, alpha)},
            {-24281, concat(new byte[] {(byte)131, 0, 1, 2, (byte)131, 3}, alpha)},
            {-23978, concat(new byte[] {3, 0, (byte)0x82, 1, 2, 3, 3}, alpha)},
        };
        for (Object[] mode : modes)
        {
            Graphics g = Host.clearScreen();
            sprite(0, palette(4), (Integer)mode[0], null, (byte[])mode[1]).drawFrame(g, 0, 100, 100, 0);
            for (int i = 0; i < 8; i++)
            {
                assertEquals("packing " + mode[0] + " pixel " + i, colour(indices[i]) & 0xffffff, Host.gamePixel(100 + i % 4, 100 + i / 4));
            }
        }
        // Two and one bits a pixel: 0 1 2 3 / 3 2 1 0 and 0 1 0 1 / 1 0 1 0.
        Graphics g = Host.clearScreen();
        // The most significant bits come first: 0x1b is 00 01 10 11, 0xe4 is 11 10 01 00, and 0x5a
        // is 0101 1010.
        sprite(0, palette(4), 1024, null, new byte[] {0x1b, (byte)0xe4}).drawFrame(g, 0, 100, 100, 0);
        sprite(0, palette(2), 512, null, new byte[] {0x5a}).drawFrame(g, 0, 200, 100, 0);
        for (int i = 0; i < 8; i++)
        {
            assertEquals(colour(i < 4 ? i : 7 - i) & 0xffffff, Host.gamePixel(100 + i % 4, 100 + i / 4));
            // (i + i / 4) % 2 inverts the second row, giving 0 1 0 1 / 1 0 1 0.
            assertEquals(colour((i + i / 4) % 2) & 0xffffff, Host.gamePixel(200 + i % 4, 100 + i / 4));
        }
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        return new Host.Bytes().a(a).a(b).bytes();
    }

    /** Palette alpha and the alpha layer blend; a remap draws another tile in a tile's place. */
    @Test
    public void palettesAndRemapsChangeWhatIsDrawn() throws Exception
    {
        Graphics g = Host.clearScreen();
        TileMap map = sprite();
        // Alpha 128 on colour 0, whose red is 0x10, over black leaves about 0x08.
        map.setPaletteAlpha(0, 128);
        map.drawFrame(g, 0, 100, 100, 0);
        assertEquals(0x08, Host.gamePixel(100, 100) >> 16, 1);

        // Two layers: the alpha of layer 0's colours comes from the red of the last layer.
        Host.Bytes layers = new Host.Bytes().s(-30584).b(2, 2).i(colour(0), colour(1), 0xff800000, 0xff000000);
        map = sprite(0, layers, 22018, null, new byte[] {0, 1, 0, 1, 0, 1, 0, 1});
        map.mergeAlphaLayer(0);
        g = Host.clearScreen();
        map.drawFrame(g, 0, 100, 100, 0);
        assertEquals(0x08, Host.gamePixel(100, 100) >> 16, 1);
        assertEquals(0, Host.gamePixel(101, 100));

        // Remap group 0 draws tile 1 for tile 0.
        Host.Bytes remap = new Host.Bytes().s(1).s(1).s(0, 1);
        map = sprite(0x20000, palette(2), 22018, remap, new byte[8], new byte[] {1, 1, 1, 1, 1, 1, 1, 1});
        g = Host.clearScreen();
        map.drawFrame(g, 0, 100, 100, 0);
        // With no remap active, tile 0 draws its own index 0.
        assertEquals(colour(0) & 0xffffff, Host.gamePixel(100, 100));
        map.setActiveRemap(0);
        // Tile 1 covers all 8 pixels, so colour 1 replaces what was there.
        map.drawFrame(g, 0, 100, 100, 0);
        assertEquals(colour(1) & 0xffffff, Host.gamePixel(100, 100));
    }
}
