/*
 * Sets effect bits and parameters in ScreenContext's static state, draws test frames through
 * TileMap and reads the host screen back to check each effect, the effect cache and the rotation
 * and key helpers. Pictures are checked by their red byte against palette colours, with a
 * tolerance of 1 where alpha or a filter halves them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;

public class EffectsTest
{
    /**
     * The mask, parameters and flag are static, so without this a test would leave effects on for
     * the next; the settings effectKey has numbered are not reset.
     */
    @After
    public void switchEffectsOff()
    {
        ScreenContext.effectMask = 0;
        ScreenContext.effectParams = new int[20][9];
        ScreenContext.setEffectsEnabled(false);
    }

    /** Draws frame 0 of the test sprite at x, y with effect n on, its parameter i set to value. */
    private static void draw(TileMap map, int x, int y, int n, int i, int value) throws Exception
    {
        ScreenContext.enableEffect(n, false);
        ScreenContext.effectParams[n][i] = value;
        ScreenContext.setEffectsEnabled(true);
        map.drawFrame(ScreenContext.screenGraphics, 0, x, y, 0);
        ScreenContext.setEffectsEnabled(false);
        // Only the mask bit is cleared; the parameter keeps its value until the next test's fresh
        // array.
        ScreenContext.disableEffect(n, false);
    }

    private static int red(int k)
    {
        return SpriteTest.colour(k) >> 16 & 0xff;
    }

    @Test
    public void drawsEachEffect() throws Exception
    {
        Host.clearScreen();
        TileMap map = SpriteTest.sprite();
        draw(map, 100, 100, 13, 1, 200);
        draw(map, 200, 100, 12, 1, 128);
        draw(map, 300, 100, 14, 0, 0xffffff);
        draw(map, 400, 100, 16, 0, 90);
        draw(map, 500, 100, 9, 0, 0x808080);
        ScreenContext.effectParams[18][5] = 1;
        // With [18][5] set the zoom doubles the position as well, so 300,150 becomes the 600,300
        // the last assert reads.
        draw(map, 300, 150, 18, 1, 200);
        for (int r = 0; r < 2; r++)
        {
            for (int c = 0; c < 4; c++)
            {
                // The asserts take frame 0 as 4 wide and 2 high, its pixel at c,r holding palette
                // colour r * 4 + c.
                int k = r * 4 + c;
                // Scale 200%: each pixel four.
                assertEquals(red(k), Host.gamePixel(100 + 2 * c, 100 + 2 * r) >> 16);
                assertEquals(red(k), Host.gamePixel(101 + 2 * c, 101 + 2 * r) >> 16);
                // Alpha 128 over black halves the colour.
                assertEquals(red(k) / 2, Host.gamePixel(200 + c, 100 + r) >> 16, 1);
                assertEquals(0xffffff, Host.gamePixel(300 + c, 100 + r));
                // A quarter turn about the frame's origin.
                assertEquals(red(k), Host.gamePixel(398 + 1 - r, 100 + c) >> 16);
                // The filter of 0x80 per channel gives red * 128 / 255, about half.
                assertEquals(red(k) / 2, Host.gamePixel(500 + c, 100 + r) >> 16, 1);
                // Zoom 200% with [18][5] scales the position too.
                assertEquals(red(k), Host.gamePixel(600 + 2 * c, 300 + 2 * r) >> 16);
            }
        }
        // The 200% picture spans 100 to 107 across and 100 to 103 down; these pixels lie just past
        // it.
        assertEquals(0, Host.gamePixel(108, 100));
        assertEquals(0, Host.gamePixel(100, 104));
    }

    @Test
    public void drawsScaledFramesAndShapesWithEffects() throws Exception
    {
        Graphics g = Host.clearScreen();
        ScreenContext.setEffectsEnabled(true);
        // drawScaled scales animation 4 by its last argument.
        SpriteTest.sprite().drawScaled(g, 0, 0, 100, 100, 0, 300);
        assertEquals(red(0), Host.gamePixel(102, 102) >> 16);
        // At 300% pixel 0 covers 100 to 102 both ways, and pixel 7, at column 3 and row 1, covers
        // 109 to 111 and 103 to 105.
        assertEquals(red(7), Host.gamePixel(111, 105) >> 16);
        assertEquals(0, Host.gamePixel(112, 100));
        // A filled rectangle and an outline with alpha, then one colour.
        TileMap shapes = ShapesTest.shapes();
        ScreenContext.enableEffect(12, false);
        ScreenContext.effectParams[12][1] = 128;
        shapes.drawFrame(g, 1, 200, 100, 0);
        shapes.drawFrame(g, 0, 300, 100, 0);
        ScreenContext.disableEffect(12, false);
        ScreenContext.enableEffect(14, false);
        ScreenContext.effectParams[14][0] = 0xffffffff;
        shapes.drawFrame(g, 1, 400, 100, 0);
        assertEquals(0x80, Host.gamePixel(210, 110) >> 8, 1);
        assertEquals(0x80, Host.gamePixel(310, 110) >> 16, 1);
        assertEquals(0xffffff, Host.gamePixel(410, 110));
    }

    /** A cached tile is drawn again under the same setting, even without its source data. */
    @Test
    public void effectCacheRedrawsOnlyUnderTheSameSetting() throws Exception
    {
        Host.clearScreen();
        TileMap map = SpriteTest.sprite();
        map.createEffectCache();
        // Scale 200% turned 31 degrees, then 201% unturned: each draws its own picture.
        ScreenContext.effectParams[13][6] = 31;
        draw(map, 100, 100, 13, 1, 200);
        ScreenContext.effectParams[13][6] = 0;
        Host.clearScreen();
        // 201% of 4 x 2 still rounds down to 8 x 4: a picture of the same size under a different
        // setting.
        draw(map, 100, 100, 13, 1, 201);
        assertEquals(red(7), Host.gamePixel(107, 103) >> 16);
        assertEquals(0, Host.gamePixel(100, 104) + Host.gamePixel(108, 100));
        Host.clearScreen();
        draw(map, 100, 100, 13, 1, 200);
        map.releaseSource(false);
        Host.clearScreen();
        draw(map, 100, 100, 13, 1, 200);
        assertEquals(red(7), Host.gamePixel(107, 103) >> 16);
        Host.clearScreen();
        // 300% and the fade are settings never drawn before, so with the source released nothing
        // can appear.
        draw(map, 100, 100, 13, 1, 300);
        draw(map, 200, 100, 12, 1, 128);
        assertEquals(0, Host.gamePixel(100, 100) + Host.gamePixel(200, 100));
        map.clearEffectCache();
        draw(map, 100, 100, 13, 1, 200);
        assertEquals(0, Host.gamePixel(100, 100));
        map.releaseEffectCache();
    }

    @Test
    public void rotationBoundsAndPoints()
    {
        int[] out = new int[2];
        int[] turns = {0, 90, 180, 270, 45};
        int[][] bounds = {{40, 20}, {20, 40}, {40, 20}, {20, 40}, {43, 43}};
        for (int i = 0; i < turns.length; i++)
        {
            int angle = turns[i];
            // The cosine is the sine of a quarter turn less the angle; bounds round up, so at 45
            // degrees 60 * 46341 >> 16, about 42.4, becomes 43.
            ScreenContext.rotatedBounds(ScreenContext.sin(ScreenContext.quarterTurn - angle), ScreenContext.sin(angle), 40, 20, out);
            assertEquals("angle " + angle, bounds[i][0], out[0]);
            assertEquals("angle " + angle, bounds[i][1], out[1]);
        }
        // Positive angles turn clockwise on the screen, whose y runs down.
        ScreenContext.rotatePoint(ScreenContext.sin(0), ScreenContext.sin(90), 10, 0, out);
        // With cos 0 and sin 65536, x' = 10 * 0 - 0 = 0 and y' = 10 * 65536 >> 16 = 10.
        assertEquals(0, out[0]);
        assertEquals(10, out[1]);
    }

    @Test
    public void effectKeysFollowTheSetting()
    {
        ScreenContext.enableEffect(13, false);
        ScreenContext.setEffectAmount(200);
        // Keys count the settings met across the whole run, so the test compares keys and never
        // expects a given number.
        int key = ScreenContext.effectKey();
        int index = ScreenContext.indexOfRange(ScreenContext.effectKeys(key), 0, ScreenContext.effectKeys(key).length, key);
        // The pivot only moves the picture.
        ScreenContext.effectParams[16][1] = 7;
        // [16][1] is not among the picture parameters and effect 16 is off, so the written setting
        // is unchanged.
        assertEquals(key, ScreenContext.effectKey());
        ScreenContext.setEffectAmount(300);
        int other = ScreenContext.effectKey();
        assertFalse(key == other);
        // effectKeys appends an unseen key at the end, so the new key gets a later index.
        assertFalse(index == ScreenContext.indexOfRange(ScreenContext.effectKeys(other), 0, ScreenContext.effectKeys(other).length, other));
        ScreenContext.setEffectAmount(200);
        ScreenContext.enableEffect(12, false);
        // Bit 12 lies within the mask effectKey keeps, and the fade adds its parameter, so the
        // setting differs.
        assertFalse(key == ScreenContext.effectKey());
        ScreenContext.disableEffect(12, false);
        assertEquals(index, ScreenContext.indexOfRange(ScreenContext.effectKeys(key), 0, ScreenContext.effectKeys(key).length, key));
        assertTrue(index >= 0);
    }
}
