import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet once in MicroEmulator's headless host, on a 480x800 device, with the system
 * class loader so that the tests see the MIDlet's classes; and builds test data.
 */
final class Host
{
    static Image screen;

    /**
     * Starts the MIDlet, waits for its first paint, then pauses it and serves the repaints still
     * pending, so that no tick or paint draws or drives the sound queue while a test does.
     */
    static synchronized void start() throws InterruptedException
    {
        // Only the first call starts the MIDlet; once the engine is set, calls return at once.
        // Being synchronized keeps a second caller from starting it again while the first waits.
        if (GloftTR2M.engine == null)
        {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "480", "800", "GloftTR2M"});
            // Waits with no time limit for the first paint, which hands its Graphics to
            // ScreenContext.
            while (!ScreenContext.running || ScreenContext.screenGraphics == null)
            {
                Thread.sleep(20);
            }
            GloftTR2M.engine.pauseApp();
            ((Canvas)Display.getDisplay(GloftTR2M.engine).getCurrent()).serviceRepaints();
        }
    }

    /** A cleared 480x800 screen image whose Graphics the drawing members use. */
    static Graphics clearScreen() throws InterruptedException
    {
        start();
        screen = Image.createImage(480, 800);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 480, 800);
        // From here on the drawing members draw into this image rather than the device.
        ScreenContext.screenGraphics = g;
        return g;
    }

    /** The screen pixel at device x, y, alpha dropped. */
    static int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The screen pixel where game x, y stands: the picture is turned a quarter clockwise. */
    static int gamePixel(int x, int y)
    {
        // Game x runs down the device and game y runs right to left: game 0,0 is device 479,0, and
        // game 10,20 is device 459,10.
        return pixel(479 - y, x);
    }

    /** Builds little-endian data: bytes, shorts and ints. */
    static final class Bytes
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes b(int... values)
        {
            for (int v : values)
            {
                // write keeps the low 8 bits, so b(-1) and b(255) both give 0xff.
                out.write(v);
            }
            return this;
        }

        Bytes s(int... values)
        {
            for (int v : values)
            {
                // Low byte first, low 16 bits only: s(0x1234) gives 34 12.
                out.write(v);
                out.write(v >> 8);
            }
            return this;
        }

        Bytes i(int... values)
        {
            for (int v : values)
            {
                // An int goes out as two shorts, low half first: i(0x12345678) gives 78 56 34 12.
                s(v, v >> 16);
            }
            return this;
        }

        Bytes a(byte[] data)
        {
            out.write(data, 0, data.length);
            return this;
        }

        byte[] bytes()
        {
            return out.toByteArray();
        }
    }
}
