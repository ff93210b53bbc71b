/*
 * Checks that a tile layer of 40-pixel tiles on a 22 by 13 cell map draws the expected pixels in
 * four cases: unscrolled, scrolled past the map's end, with per-cell flip flags, and after the
 * layer is cleared. tiles() and cells() build the tile set and cell map passed to each initLayer
 * call, and colour() gives the RGB value that gamePixel is compared against.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class TileLayerTest
{
    /**
     * 40x40 tiles: tile 0 all colour 0, tile 1 colour 1 on the left half and colour 2 on the
     * right. With frames, frame t holds tile t at 0,0.
     */
    static TileMap tiles(boolean frames)
    {
        Host.Bytes b = new Host.Bytes().s(0).i(0x1000000 | 0x1000);
        b.s(2).b(0, 40, 40).b(0, 40, 40);
        if (frames)
        {
            b.s(2).b(0, 0, 0, 0).b(1, 0, 0, 0).s(2).b(1).s(0).b(1).s(1);
        }
        else
        {
            b.s(0).s(0);
        }
        b.s(0).s(0);
        b.a(SpriteTest.palette(3).bytes()).s(10225);
        Host.Bytes plain = new Host.Bytes();
        Host.Bytes halves = new Host.Bytes();
        // The loop runs once for each of the 40 pixel rows of a tile.
        for (int row = 0; row < 40; row++)
        {
            plain.b(128 + 40, 0);
            halves.b(128 + 20, 1, 128 + 20, 2);
        }
        b.s(80).a(plain.bytes()).s(160).a(halves.bytes());
        TileMap map = new TileMap();
        map.load(b.bytes(), 0);
        return map;
    }

    /** A 22x13 map of tiles (column + row) % 2, with cell 2,0 left empty. */
    static byte[] cells()
    {
        Host.Bytes b = new Host.Bytes();
        for (int row = 0; row < 13; row++)
        {
            for (int col = 0; col < 22; col++)
            {
                // 0xffff is the value written for the one empty cell.
                b.s(col == 2 && row == 0 ? 0xffff : (col + row) % 2);
            }
        }
        return b.bytes();
    }

    static int colour(int k)
    {
        // Only the low 24 bits are kept, so the expected value has no high byte.
        return SpriteTest.colour(k) & 0xffffff;
    }

    @Test
    public void drawsScrolledLayers() throws Exception
    {
        Graphics g = Host.clearScreen();
        byte[] header = new Host.Bytes().s(22, 13).bytes();
        MediaManager.initLayer(2, header, cells(), null, tiles(false), false, 0, 0, 0);
        MediaManager.setScroll(2, 0, 0);
        MediaManager.drawLayer(g, 0, 0, -1);
        // Cell 1,0 holds tile 1, so x 40 is its left half and 79,39 its right half; cell 2,0 is
        // empty; 799,479 falls in cell 19,11, where (19+11)%2 gives tile 0.
        assertEquals(colour(0), Host.gamePixel(0, 0));
        assertEquals(colour(1), Host.gamePixel(40, 0));
        assertEquals(colour(2), Host.gamePixel(79, 39));
        assertEquals(0, Host.gamePixel(80, 0));
        assertEquals(colour(1), Host.gamePixel(0, 40));
        assertEquals(colour(0), Host.gamePixel(799, 479));

        // The scroll stops one pixel short of the map's far edges: 880 - 800 - 1 and 520 - 480 - 1.
        MediaManager.setScroll(2, 1000, 1000);
        assertEquals(39, MediaManager.getLayerY(0));
        g = Host.clearScreen();
        MediaManager.drawLayer(g, 0, 0, -1);
        // The scroll is clamped to 79,39. Screen 0,0 is map 79,39, the right half of tile 1.
        // Screen 1,1 is map 80,40 in cell 2,1, the left half of tile 1.
        assertEquals(colour(2), Host.gamePixel(0, 0));
        assertEquals(colour(1), Host.gamePixel(1, 1));
        assertEquals(colour(2), Host.gamePixel(799, 479));

        // With frames, a flipped cell is drawn in place.
        byte[] flipped = new byte[22 * 13];
        java.util.Arrays.fill(flipped, (byte)1);
        MediaManager.initLayer(2, header, cells(), flipped, tiles(true), false, 0, 0, 0);
        g = Host.clearScreen();
        MediaManager.drawLayer(g, 0, 0, -1);
        // Tile 1 is drawn with its halves swapped.
        assertEquals(colour(2), Host.gamePixel(40, 0));
        assertEquals(colour(1), Host.gamePixel(79, 39));
        assertEquals(colour(0), Host.gamePixel(0, 0));

        MediaManager.clearLayer(2);
        g = Host.clearScreen();
        MediaManager.drawLayer(g, 0, 0, -1);
        assertEquals(0, Host.gamePixel(40, 0));
    }
}
