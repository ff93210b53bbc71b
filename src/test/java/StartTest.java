/*
 * Drives the MIDlet's life cycle from the paused state Host.start leaves. startApp turns ticking
 * on, and the first paint sets screenGraphics. pauseApp stops ticking and ends the ticker thread
 * at once, and a second startApp keeps the same canvas. destroyApp sets exitCode to -1, and the
 * next tick ends ticking, running and the ticker.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class StartTest
{
    /** The host starts the MIDlet; ticking runs while it is active and ends on exit. */
    @Test
    public void ticksWhileActiveAndEndsOnExit() throws Exception
    {
        Host.start();
        assertFalse(ScreenContext.ticking);
        // The game's width and height are the 480x800 canvas turned a quarter.
        assertEquals(800, ScreenContext.screenWidth);
        assertEquals(480, ScreenContext.screenHeight);

        // Cleared so that the wait below sees a paint made after this startApp.
        ScreenContext.screenGraphics = null;
        GloftTR2M.engine.startApp();
        assertTrue(ScreenContext.ticking);
        // Waits at most 250 * 20 ms, five seconds.
        for (int i = 0; i < 250 && ScreenContext.screenGraphics == null; i++)
        {
            Thread.sleep(20);
        }
        Displayable canvas = Display.getDisplay(GloftTR2M.engine).getCurrent();
        assertTrue(canvas instanceof ScreenContext);
        assertEquals(480, canvas.getWidth());
        assertEquals(800, canvas.getHeight());
        // A tick repaints, and paint hands its Graphics to the drawing members.
        assertNotNull(ScreenContext.screenGraphics);

        GloftTR2M.engine.pauseApp();
        assertFalse(ScreenContext.ticking);
        assertFalse(tickerAlive());
        GloftTR2M.engine.startApp();
        assertTrue(ScreenContext.ticking);
        assertSame(canvas, Display.getDisplay(GloftTR2M.engine).getCurrent());

        GloftTR2M.engine.destroyApp(true);
        assertEquals(-1, ScreenContext.exitCode);
        // The next tick, within a second, ends the ticking and the ticker.
        for (int i = 0; i < 250 && tickerAlive(); i++)
        {
            Thread.sleep(20);
        }
        assertFalse(ScreenContext.ticking);
        assertFalse(ScreenContext.running);
        assertFalse(tickerAlive());
    }

    private static boolean tickerAlive()
    {
        // Ten spare cells leave room for threads started after the count, since enumerate drops
        // those that don't fit.
        Thread[] threads = new Thread[Thread.activeCount() + 10];
        int n = Thread.enumerate(threads);
        for (int i = 0; i < n; i++)
        {
            StackTraceElement[] stack = threads[i].getStackTrace();
            for (StackTraceElement e : stack)
            {
                // A thread counts as the ticker when any frame of its stack belongs to GameTicker.
                if (e.getClassName().equals("GameTicker"))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
