/*
 * Drives a player over the test sprite placed at 100,50 through animation 0 and checks the frame
 * index, the done flag and the pixels render leaves. A second start argument of 1 plays once and
 * ends, while 0 loops, so ten advances of 100 never finish it until reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnimationPlayerTest
{
    /** Animation 0 of the test sprite: frame 0 for 2, then at 10,0 for 1; each unit lasts 66. */
    @Test
    public void playsAnAnimationOnceOrInALoop() throws Exception
    {
        Host.clearScreen();
        MediaManager player = new MediaManager(SpriteTest.sprite(), 100, 50);
        player.start(0, 1);
        assertEquals(2, player.getTotal());
        assertEquals(3, player.frameCount(false));
        player.render();
        assertEquals(SpriteTest.colour(0) & 0xffffff, Host.gamePixel(100, 50));

        // Time passed shows on the next call: 150 moves past the first 132.
        player.advance(150);
        assertEquals(0, player.frameIndex);
        // This call applies the earlier 150, past 132, so frame 1 shows; its own 60 waits for the
        // next call.
        player.advance(60);
        assertEquals(1, player.frameIndex);
        assertFalse(player.isDone());
        Host.clearScreen();
        player.render();
        assertEquals(SpriteTest.colour(0) & 0xffffff, Host.gamePixel(110, 50));
        // Now the 60 counts: 210 passes the 198 of three 66-long units, so the single play ends.
        player.advance(0);
        assertTrue(player.isDone());
        Host.clearScreen();
        player.render();
        assertEquals(0, Host.gamePixel(110, 50));

        player.start(0, 0);
        for (int i = 0; i < 10; i++)
        {
            player.advance(100);
        }
        assertFalse(player.isDone());
        assertEquals(1, player.seek(3));
        player.reset();
        assertTrue(player.isDone());
    }
}
