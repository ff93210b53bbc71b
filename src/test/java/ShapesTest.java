import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class ShapesTest
{
    static final int RED = 0xff0000;
    static final int GREEN = 0xff00;
    static final int BLUE = 0xff;

    /** Shape tiles of kinds 1 to 9, 40x20 where they have a size; frame t holds tile t. */
    static TileMap shapes()
    {
        Host.Bytes b = new Host.Bytes().s(0).i(0x1000);
        b.s(9);
        // Each shape is a kind byte, an ARGB colour, then its size in bytes. Triangles give two
        // corners as shorts instead, and arcs add start and extent angles.
        b.b(255).i(0xffff0000).b(40, 20);                    // 0 rectangle
        b.b(254).i(0xff00ff00).b(40, 20);                    // 1 filled rectangle
        b.b(254).i(0x80ff0000).b(40, 20);                    // 2 filled rectangle, half alpha
        b.b(252).i(0xff0000ff).b(40, 20).s(0, 90);           // 3 arc, 0 to 90 degrees
        b.b(251).i(0xff0000ff).b(40, 20).s(0, 90);           // 4 filled arc
        b.b(250).i(0xff00ff00).s(40, 0, 0, 20);              // 5 triangle
        b.b(249).i(0xff00ff00).s(40, 0, 0, 20);              // 6 filled triangle
        b.b(248).i(0xffff0000).b(40, 20);                    // 7 line
        // A gradient holds two colours, then a byte (0 here), then its size.
        b.b(247).i(0xffff0000).i(0xff0000ff).b(0).b(40, 20); // 8 gradient, red at the left
        b.s(9);
        for (int t = 0; t < 9; t++)
        {
            // Element t places tile t at 0,0.
            b.b(t, 0, 0, 0);
        }
        b.s(9);
        for (int t = 0; t < 9; t++)
        {
            // Frame t has one element, starting at element t.
            b.b(1).s(t);
        }
        // Two empty counts close the data. No palette or pixel data follows, as no tile is a
        // bitmap.
        b.s(0).s(0);
        TileMap map = new TileMap();
        map.load(b.bytes(), 0);
        return map;
    }

    /** How many pixels of the colour stand in the game rectangle. */
    static int count(int colour, int x, int y, int w, int h)
    {
        int n = 0;
        for (int i = x; i < x + w; i++)
        {
            for (int j = y; j < y + h; j++)
            {
                n += Host.gamePixel(i, j) == colour ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void drawsEveryShapeKind() throws Exception
    {
        Graphics g = Host.clearScreen();
        TileMap map = shapes();
        for (int t = 0; t < 9; t++)
        {
            // Frames 0 to 4 stand 100 apart along y 0, and frames 5 to 8 along y 100.
            map.drawFrame(g, t, 100 * (t % 5), 100 * (t / 5), 0);
        }
        // The outline covers 40x20 pixels, its inside stays empty.
        assertEquals(RED, Host.gamePixel(0, 0));
        assertEquals(RED, Host.gamePixel(39, 19));
        assertEquals(0, Host.gamePixel(20, 10));
        assertEquals(0, Host.gamePixel(40, 20));
        // Exactly 800 green pixels in a 41x21 area means the fill reaches no further than 40x20.
        assertEquals(40 * 20, count(GREEN, 100, 0, 41, 21));
        // Half-alpha red over black gives a red channel near 0x80. The delta of 1 allows for
        // rounding.
        assertEquals(0x80, Host.gamePixel(200, 0) >> 16, 1);
        assertEquals(0x80, Host.gamePixel(239, 19) >> 16, 1);
        // The arcs keep to the quarter from 3 o'clock to 12.
        assertTrue(count(BLUE, 320, 0, 21, 10) > 10);
        assertEquals(0, count(BLUE, 300, 0, 20, 21) + count(BLUE, 320, 11, 21, 10));
        // The filled arc at 400 is centred on 420,10. Point 430,5 lies in the quarter; 410,5 and
        // 430,15 lie in the quarters beside it.
        assertEquals(BLUE, Host.gamePixel(430, 5));
        assertEquals(0, Host.gamePixel(410, 5) + Host.gamePixel(430, 15));
        // Triangle: 0,0 to 40,0 to 0,20.
        assertEquals(GREEN, Host.gamePixel(20, 100));
        assertEquals(GREEN, Host.gamePixel(0, 110));
        // 5,105 lies inside the outline triangle, whose inside stays empty.
        assertEquals(0, Host.gamePixel(5, 105));
        assertEquals(GREEN, Host.gamePixel(105, 105));
        // 135,115 lies past the slanted side, which runs from 140,100 to 100,120.
        assertEquals(0, Host.gamePixel(135, 115));
        // The line runs from the top left to the bottom right corner.
        assertEquals(RED, Host.gamePixel(200, 100));
        assertEquals(RED, Host.gamePixel(220, 110));
        assertEquals(0, Host.gamePixel(220, 100));
        // The gradient at 300 runs from red at x 300 to blue at 339, its last column. 340 is past
        // its width of 40.
        assertEquals(RED, Host.gamePixel(300, 110));
        assertEquals(BLUE, Host.gamePixel(339, 110));
        assertEquals(0, Host.gamePixel(340, 110));
    }

    /** A filled rectangle and a bitmap tile at the same game position cover the same pixels. */
    @Test
    public void shapesAndBitmapsShareTheTurn() throws Exception
    {
        Graphics g = Host.clearScreen();
        shapes().drawFrame(g, 1, 100, 100, 0);
        for (int x = 100; x < 140; x += 4)
        {
            for (int y = 100; y < 120; y += 2)
            {
                // 4x2 tiles stepped 4 across and 2 down cover the 40x20 fill exactly. Any green
                // left over means the fill and the bitmaps are placed differently.
                SpriteTest.sprite().drawFrame(g, 0, x, y, 0);
            }
        }
        // The counted area reaches 4 pixels past each side, to catch green beside the tiles.
        assertEquals(0, count(GREEN, 96, 96, 48, 28));
    }

    /** Flips and the quarter turn move a shape's colours and angles with it. */
    @Test
    public void transformsTurnArcsAndGradients() throws Exception
    {
        Graphics g = Host.clearScreen();
        TileMap map = shapes();
        // Transform 1 flips across, 2 flips down and 4 turns a quarter, as in SpriteTest.
        map.drawFrame(g, 4, 100, 100, 1);
        map.drawFrame(g, 4, 200, 100, 2);
        map.drawFrame(g, 8, 300, 100, 1);
        map.drawFrame(g, 8, 400, 100, 4);
        // Flipped across, the quarter is 12 to 9 o'clock at -40; flipped down, 3 to 6 o'clock.
        assertEquals(BLUE, Host.gamePixel(70, 105));
        assertEquals(0, Host.gamePixel(90, 105));
        assertEquals(BLUE, Host.gamePixel(230, 95));
        assertEquals(0, Host.gamePixel(230, 85));
        // Flipped across, the gradient starts blue; turned, red at the top.
        assertEquals(BLUE, Host.gamePixel(260, 110));
        assertEquals(RED, Host.gamePixel(299, 110));
        // Turned, the 40x20 gradient is 20 wide and 40 high, at x 380 to 400 and y 100 to 140.
        assertEquals(RED, Host.gamePixel(390, 100));
        assertEquals(BLUE, Host.gamePixel(390, 139));
    }

    /** The clip set in game terms is the turned device clip, and reads back as it was set. */
    @Test
    public void clipsInGameTerms() throws Exception
    {
        Graphics g = Host.clearScreen();
        // Game 100,50 at 40x20 becomes device x 480 - 50 - 20 = 410 and y 100, 20 wide and 40
        // high.
        ScreenContext.setClip(g, 100, 50, 40, 20, true);
        assertEquals(410, g.getClipX());
        assertEquals(100, g.getClipY());
        assertEquals(20, g.getClipWidth());
        assertEquals(40, g.getClipHeight());
        int x = ScreenContext.clipX(g, true);
        int y = ScreenContext.clipY(g, true);
        int w = ScreenContext.clipWidth(g, true);
        int h = ScreenContext.clipHeight(g, true);
        assertEquals(100, x);
        assertEquals(50, y);
        assertEquals(40, w);
        assertEquals(20, h);
        // Intersecting with the clip leaves x 100 to 120, y 50 to 60, so the 40x20 fill at 90,40
        // shows 20x10.
        ScreenContext.clipRect(g, 0, 0, 120, 60, true);
        shapes().drawFrame(g, 1, 90, 40, 0);
        assertEquals(20 * 10, count(GREEN, 80, 30, 80, 50));
        // Restoring the read-back clip widens it again. The fill now shows x 100 to 130, y 50 to
        // 60: 30x10 in all, with the earlier 20x10 inside it.
        ScreenContext.setClip(g, x, y, w, h, true);
        shapes().drawFrame(g, 1, 90, 40, 0);
        assertEquals(30 * 10, count(GREEN, 80, 30, 80, 50));
    }
}
