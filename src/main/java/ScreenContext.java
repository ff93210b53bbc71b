import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas and the state the engine shares: the lifecycle, drawing helpers for the
 * 800x480 game picture, which stands turned a quarter on the 480x800 device screen, the sprite
 * effects and the resource files.
 */
public final class ScreenContext extends Canvas
{
    // ===== Lifecycle =====
    static boolean running;
    static boolean ticking;
    /** Set by destroyApp; the next tick ends the ticking and tells the MIDlet it is destroyed. */
    static int exitCode;
    static int screenWidth;
    static int screenHeight;
    /** The Graphics being painted. */
    static Graphics screenGraphics;
    private static ScreenContext canvas;
    private static Thread ticker;
    private final MIDlet midlet;
    private final Display display;

    // ===== Effects =====
    /** Bit 1 << n switches effect n on. */
    static int effectMask;
    /** [n][i] is parameter i of effect n. */
    static int[][] effectParams = new int[20][9];
    static boolean effectsEnabled;
    static int effectX;
    static int effectY;
    static int effectWidth;
    static int effectHeight;
    static boolean effectAlpha;
    /** Angles are in degrees. */
    static final int fullCircle = 360;
    static final int quarterTurn = 90;
    static final int rotationPeriod = 360;
    /** sin and cos are fixed point numbers with 16 fraction bits. */
    private static final int FIXED_SHIFT = 16;
    /** The parameters, as effect and index, that change the picture applyEffects makes. */
    private static final int[][] PICTURE_PARAMS = {{9, 0}, {12, 1}, {13, 1}, {13, 6}, {14, 0}, {16, 0}, {18, 1}, {18, 6}};
    /** The effect settings met so far, written out; a setting's index is its number. */
    private static final Vector settings = new Vector();
    /** The numbers of the settings met so far; an index in it names a setting in effect caches. */
    private static int[] settingKeys = new int[0];

    // ===== Drawing =====
    private static int blendColor;
    /** The rectangle turn() gives. */
    private static int turnedX;
    private static int turnedY;
    private static int turnedWidth;
    private static int turnedHeight;

    // ===== Resources and sound =====
    /** When set, queued sounds do not start. */
    static boolean soundMuted;
    static int lastResourceType;
    private static byte[] resource;
    /** MMAPI content types by resource entry type. */
    private static final String[] CONTENT_TYPES = {"audio/midi", "audio/x-wav"};

    /**
     * The last canvas constructed is the one tick repaints and destroys.
     */
    ScreenContext(MIDlet midlet, Display display)
    {
        this.midlet = midlet;
        this.display = display;
        canvas = this;
    }

    /**
     * Sets up, once, the screen size in game coordinates, the sound channels and the tile layers.
     */
    final void init()
    {
        screenWidth = 800;
        screenHeight = 480;
        MediaManager.initAll(1);
        MediaManager.initLayers(0, 0, 0, 0);
    }

    /**
     * Shows the canvas full screen and starts the ticker unless it is ticking already.
     */
    final void resume()
    {
        setFullScreenMode(true);
        display.setCurrent(this);
        running = true;
        // Only one ticker runs: resume after resume starts no second thread.
        if (!ticking)
        {
            ticking = true;
            ticker = new Thread(new GameTicker());
            ticker.start();
        }
    }

    /**
     * Stops the sounds and the ticking; returns once the ticker thread has ended, so that a resume
     * starts only one.
     */
    static void pause()
    {
        running = false;
        ticking = false;
        MediaManager.stopAll();
        Thread thread = ticker;
        // The ticker itself calls pause from tick when exitCode is set; joining its own thread
        // would never return.
        if (thread != null && thread != Thread.currentThread())
        {
            // A sleep or wait in the ticker ends at once, so the join does not wait it out.
            thread.interrupt();
            try
            {
                thread.join();
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    static void tick()
    {
        if (exitCode != 0)
        {
            // This runs on the ticker thread, so pause skips the join.
            pause();
            canvas.midlet.notifyDestroyed();
            return;
        }
        MediaManager.processCommands();
        canvas.repaint();
    }

    protected final void paint(Graphics g)
    {
        // Valid only while paint runs.
        screenGraphics = g;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        MediaManager.drawLayer(g, 0, 0, -1);
    }

    // ===== Drawing helpers =====
    // The last argument true says the coordinates are game coordinates, turned onto the device as
    // TileMap.drawCell turns bitmap tiles: device x = referenceHeight - y - h, device y = x.

    private static void turn(int x, int y, int w, int h, boolean turned)
    {
        // With R for TileMap.referenceHeight, the game rectangle 10,20 4x2 lands at device R -
        // 22,10 and is 2x4.
        turnedX = turned ? TileMap.referenceHeight - y - h : x;
        turnedY = turned ? x : y;
        turnedWidth = turned ? h : w;
        turnedHeight = turned ? w : h;
    }

    static void drawImage(Graphics g, PixelImage image, int x, int y, int anchor, boolean turned)
    {
        // The bitmap already stands in device orientation, so its game width is its height and its
        // game height its width.
        turn(x, y, image.image.getHeight(), image.image.getWidth(), turned);
        g.drawImage(image.image, turnedX, turnedY, anchor);
    }

    static void drawRegion(Graphics g, PixelImage image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor, boolean turned)
    {
        // Sprite transforms of 4 and above swap the region's width and height.
        turn(x, y, transform < 4 ? h : w, transform < 4 ? w : h, turned);
        g.drawRegion(image.image, sx, sy, w, h, transform, turnedX, turnedY, anchor);
    }

    /**
     * Draws w x h pixels mirrored or turned by TileMap's transform bits. With turned the pixels
     * stand in game orientation too, and are turned with the screen. Every caller passes offset 0
     * and a scan of w. alpha says whether the pixels have transparency to blend; alpha2 and
     * sequence are not needed here. The host's drawRGB neither blends nor clips, so the pixels are
     * drawn as an image.
     */
    static void drawRgb(Graphics g, int[] pixels, int offset, int scan, int x, int y, int w, int h, boolean alpha, boolean alpha2, int transform, int sequence, boolean turned)
    {
        // transformPixels leaves the new size in turnedWidth and turnedHeight, so it is read
        // before turn overwrites them.
        pixels = transformPixels(pixels, w, h, transform);
        w = turnedWidth;
        h = turnedHeight;
        if (turned)
        {
            // Bit 4 swaps width and height, as in transformPixels, putting the pixels in device
            // orientation.
            pixels = transformPixels(pixels, w, h, 4);
            // w and h are still the game size here; turn swaps them to the device size, which is
            // the size of the swapped pixels.
            turn(x, y, w, h, true);
            x = turnedX;
            y = turnedY;
            w = turnedWidth;
            h = turnedHeight;
        }
        g.drawImage(Image.createRGBImage(pixels, w, h, alpha), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** TileMap.transformPixels of w x h pixels; turnedWidth and turnedHeight get the new size. */
    private static int[] transformPixels(int[] pixels, int w, int h, int transform)
    {
        turnedWidth = (transform & 4) != 0 ? h : w;
        turnedHeight = (transform & 4) != 0 ? w : h;
        // TileMap.transformPixels is given the size of the result, not of the source.
        return TileMap.transformPixels(pixels, turnedWidth, turnedHeight, transform, null);
    }

    static void getRgb(PixelImage image, int[] pixels, int offset, int scan, int x, int y, int w, int h)
    {
        image.image.getRGB(pixels, offset, scan, x, y, w, h);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2, boolean turned)
    {
        // A point is a 1x1 rectangle, so game 0,0 becomes device R - 1,0.
        turn(x1, y1, 1, 1, turned);
        int deviceX1 = turnedX;
        int deviceY1 = turnedY;
        turn(x2, y2, 1, 1, turned);
        g.drawLine(deviceX1, deviceY1, turnedX, turnedY);
    }

    /** Like MIDP's drawRect, the outline covers w + 1 by h + 1 pixels. */
    static void drawRect(Graphics g, int x, int y, int w, int h, boolean turned)
    {
        // The covered area is turned, then shrunk back by one: game 4x2 covers 5x3, turned 3x5,
        // drawn as drawRect(..., 2, 4).
        turn(x, y, w + 1, h + 1, turned);
        g.drawRect(turnedX, turnedY, turnedWidth - 1, turnedHeight - 1);
    }

    static void fillRect(Graphics g, int x, int y, int w, int h, boolean turned)
    {
        turn(x, y, w, h, turned);
        g.fillRect(turnedX, turnedY, turnedWidth, turnedHeight);
    }

    /** MIDP angles count counter-clockwise, so turning the picture clockwise takes a quarter off. */
    static void drawArc(Graphics g, int x, int y, int w, int h, int start, int arc, boolean turned)
    {
        // The same w + 1 by h + 1 area as drawRect, so the outline stays on the turned pixels.
        turn(x, y, w + 1, h + 1, turned);
        g.drawArc(turnedX, turnedY, turnedWidth - 1, turnedHeight - 1, turned ? start - 90 : start, arc);
    }

    static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc, boolean turned)
    {
        turn(x, y, w, h, turned);
        g.fillArc(turnedX, turnedY, turnedWidth, turnedHeight, turned ? start - 90 : start, arc);
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, boolean turned)
    {
        turn(x1, y1, 1, 1, turned);
        int deviceX1 = turnedX;
        int deviceY1 = turnedY;
        turn(x2, y2, 1, 1, turned);
        int deviceX2 = turnedX;
        int deviceY2 = turnedY;
        turn(x3, y3, 1, 1, turned);
        g.fillTriangle(deviceX1, deviceY1, deviceX2, deviceY2, turnedX, turnedY);
    }

    /** Fills a rectangle in game coordinates with a colour whose alpha is blended. */
    static void fillRectAlpha(Graphics g, int x, int y, int w, int h, int argb)
    {
        setBlendColor(argb);
        fillBlendRect(g, x, y, w, h);
    }

    static void setBlendColor(int argb)
    {
        blendColor = argb;
    }

    /** Fills a rectangle in game coordinates with the blend colour, its alpha blended. */
    static void fillBlendRect(Graphics g, int x, int y, int w, int h)
    {
        // Equal colours give a flat fill, so the direction does not matter.
        fillGradientAlpha(g, x, y, w, h, blendColor, blendColor, Graphics.LEFT);
    }

    static void fillGradient(Graphics g, int x, int y, int w, int h, int color1, int color2, int direction)
    {
        fillGradientAlpha(g, x, y, w, h, color1, color2, direction);
    }

    /**
     * Fills a rectangle in game coordinates with a gradient, alpha included, from color1 at the
     * side that direction names as a MIDP anchor (LEFT, RIGHT, TOP or BOTTOM) to color2 at the
     * opposite side.
     */
    static void fillGradientAlpha(Graphics g, int x, int y, int w, int h, int color1, int color2, int direction)
    {
        // Always turned: gradients take game coordinates only.
        turn(x, y, w, h, true);
        // MIDP's createRGBImage rejects a zero or negative size, so such a rectangle draws
        // nothing.
        if (turnedWidth <= 0 || turnedHeight <= 0)
        {
            return;
        }
        // Turned clockwise: the game's left side is the device's top, its top the device's right.
        boolean vertical = direction == Graphics.LEFT || direction == Graphics.RIGHT;
        boolean reversed = direction == Graphics.RIGHT || direction == Graphics.TOP;
        // The last row or column gets color2 exactly: 5 rows give 4 steps, and row 2 is halfway.
        int steps = (vertical ? turnedHeight : turnedWidth) - 1;
        int[] pixels = new int[turnedWidth * turnedHeight];
        for (int i = 0; i < pixels.length; i++)
        {
            int step = vertical ? i / turnedWidth : i % turnedWidth;
            if (reversed)
            {
                step = steps - step;
            }
            int color = 0;
            for (int shift = 0; shift < 32; shift += 8)
            {
                // Each of the four channels, alpha included, is interpolated on its own; the
                // difference may be negative and the division truncates towards zero. From 0 to
                // 255 at step 2 of 4 gives 127.
                int from = color1 >>> shift & 0xff;
                int to = color2 >>> shift & 0xff;
                // A single row or column has no steps; it takes color1 and does not divide by
                // zero.
                color |= (steps == 0 ? from : from + (to - from) * step / steps) << shift;
            }
            pixels[i] = color;
        }
        // The alpha argument is true, so the interpolated alpha blends with what is below.
        g.drawImage(Image.createRGBImage(pixels, turnedWidth, turnedHeight, true), turnedX, turnedY, Graphics.TOP | Graphics.LEFT);
    }

    static void clipRect(Graphics g, int x, int y, int w, int h, boolean turned)
    {
        turn(x, y, w, h, turned);
        g.clipRect(turnedX, turnedY, turnedWidth, turnedHeight);
    }

    static void setClip(Graphics g, int x, int y, int w, int h, boolean turned)
    {
        turn(x, y, w, h, turned);
        g.setClip(turnedX, turnedY, turnedWidth, turnedHeight);
    }

    // The clip getters give the clip in the caller's terms: setClip of what they return restores it.

    static int clipX(Graphics g, boolean turned)
    {
        // The device clip's y is the game's x, as turn sets it.
        return turned ? g.getClipY() : g.getClipX();
    }

    static int clipY(Graphics g, boolean turned)
    {
        // This undoes turn: game y = R - device x - device width.
        return turned ? TileMap.referenceHeight - g.getClipX() - g.getClipWidth() : g.getClipY();
    }

    static int clipWidth(Graphics g, boolean turned)
    {
        return turned ? g.getClipHeight() : g.getClipWidth();
    }

    static int clipHeight(Graphics g, boolean turned)
    {
        return turned ? g.getClipWidth() : g.getClipHeight();
    }

    // ===== Text =====

    static void copyChars(char[] src, int srcPos, char[] dst, int dstPos, int length)
    {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    /**
     * Readies the first length chars for drawing: with tabs each tab becomes a space, with
     * returns each carriage return becomes TileMap.hiddenChar, which is neither drawn nor
     * measured.
     */
    static void prepareText(char[] chars, int length, boolean tabs, boolean returns)
    {
        for (int i = 0; i < length; i++)
        {
            if (tabs && chars[i] == '\t')
            {
                chars[i] = ' ';
            }
            else if (returns && chars[i] == '\r')
            {
                chars[i] = TileMap.hiddenChar;
            }
        }
    }

    // ===== Effects =====

    static void enableEffect(int effect, boolean unused)
    {
        // Java uses only the low five bits of the shift; effectParams has rows for effects 0 to 19
        // only.
        effectMask |= 1 << effect;
    }

    static void disableEffect(int effect, boolean unused)
    {
        effectMask &= ~(1 << effect);
    }

    /** Sets the value of effect 13, the scale in percent. */
    static void setEffectAmount(int value)
    {
        effectParams[13][1] = value;
    }

    static void setEffectsEnabled(boolean enabled)
    {
        effectsEnabled = enabled;
    }

    /** Effect 13 scales both axes by [13][1] percent. */
    static int scaleXPercent()
    {
        return effectParams[13][1];
    }

    static int scaleYPercent()
    {
        return effectParams[13][1];
    }

    /** Effect 18 zooms both axes by [18][1] percent. */
    static int zoomXPercent()
    {
        return effectParams[18][1];
    }

    static int zoomYPercent()
    {
        return effectParams[18][1];
    }

    /** Effect 9 filters a colour through the colour [9][0], channel by channel; alpha stays. */
    static int filterColor(int argb)
    {
        int filter = effectParams[9][0];
        int color = argb & 0xff000000;
        for (int shift = 0; shift < 24; shift += 8)
        {
            // 0x80 halves a channel: 200 through 128 gives 200 * 128 / 255 = 100.
            color |= (argb >> shift & 0xff) * (filter >> shift & 0xff) / 255 << shift;
        }
        return color;
    }

    /** sin of an angle in degrees. */
    static int sin(int angle)
    {
        // Rounded to nearest: sin(90) is 65536 and sin(30) is 32768. Callers take cos as sin(90 -
        // angle).
        return (int)Math.floor(Math.sin(Math.toRadians(angle)) * (1 << FIXED_SHIFT) + 0.5);
    }

    /** out[0] and out[1] get the width and height of a w x h box turned by the angle. */
    static void rotatedBounds(int cos, int sin, int w, int h, int[] out)
    {
        // Adding 65535 before the shift rounds up: at 45 degrees, cos = sin = 46341, and 40x20
        // gives (60 * 46341 + 65535) >> 16 = 43 both ways. Sides of 32768 or more overflow the
        // products.
        int round = (1 << FIXED_SHIFT) - 1;
        out[0] = (Math.abs(w * cos) + Math.abs(h * sin) + round) >> FIXED_SHIFT;
        out[1] = (Math.abs(w * sin) + Math.abs(h * cos) + round) >> FIXED_SHIFT;
    }

    /** Turns a point about the origin; positive angles turn clockwise on the screen. */
    static void rotatePoint(int cos, int sin, int x, int y, int[] out)
    {
        // The shift applies to the whole difference and rounds towards negative infinity. At 90
        // degrees, 10,0 goes to 0,10.
        out[0] = x * cos - y * sin >> FIXED_SHIFT;
        out[1] = x * sin + y * cos >> FIXED_SHIFT;
    }

    /**
     * Returns new pixels: the w x h pixels mirrored or turned by TileMap's transform bits, then
     * scaled (13, 18), rotated about their centre (13 or 16, then 18), filtered (9), painted one
     * colour (14) and faded (12). The caller has already placed the result, so effectX and
     * effectY are x and y. Each pixel keeps its own alpha, so transparency is not needed; g
     * and drawNow, which is false where the result is kept rather than drawn at once, do not
     * change it.
     */
    static int[] applyEffects(Graphics g, int[] pixels, int x, int y, int w, int h, int transform, boolean alpha, boolean transparency, boolean drawNow)
    {
        pixels = transformPixels(pixels, w, h, transform);
        w = turnedWidth;
        h = turnedHeight;
        int percent = 100;
        int angle = 0;
        // Effect 13 wins over 16: with 13 on, 16's angle is not read.
        if ((effectMask & 1 << 13) != 0)
        {
            percent = scaleXPercent();
            angle = effectParams[13][6];
        }
        else if ((effectMask & 1 << 16) != 0)
        {
            angle = effectParams[16][0];
        }
        if ((effectMask & 1 << 18) != 0)
        {
            // Zoom multiplies the scale: 200% scale with 150% zoom makes 300%.
            percent = percent * zoomXPercent() / 100;
            angle += effectParams[18][6];
        }
        // Truncated, so 201% of 4 is 8. A zero size here leaves the bounds check skipping every
        // pixel, so the division below never meets zero.
        int scaledWidth = w * percent / 100;
        int scaledHeight = h * percent / 100;
        // cos is the sine of the complement.
        int cos = sin(quarterTurn - angle);
        int sin = sin(angle);
        int[] size = new int[2];
        rotatedBounds(cos, sin, scaledWidth, scaledHeight, size);
        int[] out = new int[size[0] * size[1]];
        for (int i = 0; i < out.length; i++)
        {
            // Each output pixel's centre, in half pixels from the middle, turned back onto the
            // scaled picture.
            int dx = 2 * (i % size[0]) + 1 - size[0];
            int dy = 2 * (i / size[0]) + 1 - size[1];
            // The dot product turns the point back by the angle; then adding the scaled size and
            // halving moves the origin to the corner. At angle 0 and width 4, dx -3 gives column 0
            // and dx 3 gives column 3.
            int sx = (dx * cos + dy * sin >> FIXED_SHIFT) + scaledWidth >> 1;
            int sy = (dy * cos - dx * sin >> FIXED_SHIFT) + scaledHeight >> 1;
            // Corners outside the turned picture stay 0, fully transparent.
            if (sx < 0 || sy < 0 || sx >= scaledWidth || sy >= scaledHeight)
            {
                continue;
            }
            // Nearest pixel: at 200% of width 4, scaled column 5 reads source column 5 * 4 / 8 =
            // 2.
            int pixel = pixels[sy * h / scaledHeight * w + sx * w / scaledWidth];
            if ((effectMask & 1 << 9) != 0)
            {
                pixel = filterColor(pixel);
            }
            // Coming after the filter, one colour replaces what the filter made; alpha stays.
            if ((effectMask & 1 << 14) != 0)
            {
                pixel = pixel & 0xff000000 | effectParams[14][0] & 0xffffff;
            }
            if ((effectMask & 1 << 12) != 0)
            {
                // Fade scales alpha alone: 255 with [12][1] of 128 gives 128.
                pixel = (pixel >>> 24) * effectParams[12][1] / 255 << 24 | pixel & 0xffffff;
            }
            out[i] = pixel;
        }
        effectX = x;
        effectY = y;
        effectWidth = size[0];
        effectHeight = size[1];
        // Angles off a quarter turn leave transparent corners, and fading leaves partial alpha, so
        // both need blending.
        effectAlpha = alpha || angle % quarterTurn != 0 || (effectMask & 1 << 12) != 0;
        return out;
    }

    /**
     * The number of the effect setting: its index among the settings met so far, each written out
     * as the effects on and the parameters that change the picture, so that only equal settings
     * share a number.
     */
    static int effectKey()
    {
        // The masked effect bits come first, then one parameter for each picture parameter whose
        // effect is on.
        StringBuffer setting = new StringBuffer().append(effectMask & 0xff7e0);
        for (int i = 0; i < PICTURE_PARAMS.length; i++)
        {
            if ((effectMask & 1 << PICTURE_PARAMS[i][0]) != 0)
            {
                // The mask fixes how many values follow, and the commas keep 1 then 23 apart from
                // 12 then 3.
                setting.append(',').append(effectParams[PICTURE_PARAMS[i][0]][PICTURE_PARAMS[i][1]]);
            }
        }
        // Settings are never removed, so a number stays the same setting for the whole run.
        int index = settings.indexOf(setting.toString());
        if (index < 0)
        {
            index = settings.size();
            settings.addElement(setting.toString());
        }
        return index;
    }

    /** The keys of the settings met so far, the given one among them. */
    static int[] effectKeys(int key)
    {
        // A new key replaces the array with a longer copy, so an array kept from an earlier call
        // does not see later keys; indexes of older keys do not change.
        if (indexOfRange(settingKeys, 0, settingKeys.length, key) < 0)
        {
            int[] keys = new int[settingKeys.length + 1];
            System.arraycopy(settingKeys, 0, keys, 0, settingKeys.length);
            keys[settingKeys.length] = key;
            settingKeys = keys;
        }
        return settingKeys;
    }

    /** The first index from from to to (exclusive) that holds value, or -1. */
    static int indexOfRange(int[] values, int from, int to, int value)
    {
        for (int i = from; i < to; i++)
        {
            if (values[i] == value)
            {
                return i;
            }
        }
        return -1;
    }

    // ===== Resources =====
    // A resource file holds entries one after another: a type byte (0 MIDI, 1 WAV), the data's
    // length as a little-endian int, then the data.

    /** Reads a resource of the MIDlet's jar; a missing one leaves nothing to load. */
    static void openResource(String name)
    {
        // Cleared first, so a missing or unreadable resource leaves nothing to load.
        resource = null;
        InputStream in = ScreenContext.class.getResourceAsStream(name);
        if (in == null)
        {
            return;
        }
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
            {
                bytes.write(buffer, 0, n);
            }
            in.close();
            resource = bytes.toByteArray();
        }
        catch (IOException e)
        {
        }
    }

    /** The bytes of entry index of the open resource, or null; sets lastResourceType. */
    static byte[] loadResource(int index)
    {
        // Each entry has a 5-byte header; index counts down per entry, so a negative or too large
        // index returns null.
        for (int pos = 0; resource != null && pos + 5 <= resource.length; index--)
        {
            // The low half is masked against sign extension: header bytes 10 00 01 00 give
            // 0x10010, 65552.
            int length = readShort(resource, pos + 1) & 0xffff | readShort(resource, pos + 3) << 16;
            if (index == 0)
            {
                // The type byte is signed; getContentType gives null for any type but 0 and 1.
                lastResourceType = resource[pos];
                byte[] data = new byte[length];
                System.arraycopy(resource, pos + 5, data, 0, length);
                return data;
            }
            pos += 5 + length;
        }
        return null;
    }

    static String getContentType(int type)
    {
        return type >= 0 && type < CONTENT_TYPES.length ? CONTENT_TYPES[type] : null;
    }

    /** A little-endian short. */
    static short readShort(byte[] data, int offset)
    {
        // Both bytes are masked, so only the cast to short gives a sign.
        return (short)(data[offset] & 0xff | (data[offset + 1] & 0xff) << 8);
    }
}
