import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class GeometryTest
{
    /**
     * Frame 0 holds the 4x2 tile at -2,-1 and at 3,5, hit boxes -2,-1 4x2 and 0,0 8x6, and stored
     * bounds -2,-1 9x8; animation 0 shows it flipped at 10,20.
     */
    static TileMap sprite()
    {
        Host.Bytes b = new Host.Bytes().s(0).i(0x1000000 | 0x8000);
        b.s(1).b(0, 4, 2);
        b.s(2).b(0, -2, -1, 0).b(0, 3, 5, 0);
        b.s(2).b(-2, -1, 4, 2).b(0, 0, 8, 6);
        b.s(1).b(2).s(0).b(2).b(-2, -1, 9, 8);
        b.s(1).b(0, 3, 10, 20, 1);
        b.s(1).b(1).s(0);
        b.a(SpriteTest.palette(1).bytes()).s(22018).s(8).a(new byte[8]);
        TileMap map = new TileMap();
        map.load(b.bytes(), 0);
        return map;
    }

    @Test
    public void boundsAndHitBoxes() throws Exception
    {
        Host.start();
        TileMap map = sprite();
        int[] out = new int[4];
        map.getFrameBounds(out, 0, 100, 50, 0);
        // The stored bounds -2,-1 9x8 at 100,50 give left 98, top 49, right 107, bottom 57.
        assertArrayEquals(new int[] {98, 49, 107, 57}, out);
        // Measured: flipped, the tiles lie at 10 + 2 - 4 and 10 - 3 - 4.
        map.getAnimBounds(out, 0, 0, 0, 0, 0);
        assertArrayEquals(new int[] {3, 19, 12, 27}, out);
        map.getHitBox(0, 1, out, 0);
        assertArrayEquals(new int[] {0, 0, 8, 6}, out);
        map.getHitBox(0, 1, out, 3);
        // Transform 3 mirrors the box on both axes: 0,0 8x6 becomes -8,-6.
        assertArrayEquals(new int[] {-8, -6, 8, 6}, out);
        map.getAnimHitBox(0, 0, 1, out, 0, false);
        // The animation's flip mirrors x only.
        assertArrayEquals(new int[] {-8, 0, 8, 6}, out);
        map.getHitBox(0, 2, out, 0);
        // A frame with no third hit box gives zeros.
        assertArrayEquals(new int[4], out);
        // Without stored bounds, load measures the frames.
        SpriteTest.sprite().getFrameBounds(out, 0, 100, 50, 0);
        // The measured 4x2 tile at 100,50 ends at 104,52.
        assertArrayEquals(new int[] {100, 50, 104, 52}, out);
    }
}
