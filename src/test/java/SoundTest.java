/*
 * Checks the sound manager against a resource of two long MIDI entries loaded once into slots 0
 * and 1: play, stop and mute on channel 0, priority, loading and unloading, and the command ring.
 * Each command is queued and then drained by hand with processCommands; Host.start leaves the
 * MIDlet paused, so no tick drains the queue between the two. The tests share the slots, so a test
 * that empties one loads it again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest
{
    /** A MIDI file that holds one note for the given number of quarter notes. */
    static byte[] midi(int note, int quarters)
    {
        // 96 ticks a quarter, as in the header's division; 100 quarters give 9600 ticks.
        int ticks = quarters * 96;
        // The note-on delta is zero; the note-off delta is a two-byte variable-length number: 9600
        // gives 0xcb then 0x00. Two bytes reach 16383 ticks, about 170 quarters.
        byte[] track = new Host.Bytes().b(0, 0x90, note, 0x40, 0x80 | ticks >> 7, ticks & 0x7f, 0x80, note, 0x40, 0, 0xff, 0x2f, 0).bytes();
        // MIDI numbers are big-endian, so this uses single bytes; the track length fills only the
        // last length byte, which holds while the track stays under 256 bytes.
        return new Host.Bytes().b('M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, track.length).a(track).bytes();
    }

    /** Puts a resource file of two long MIDI entries on the class path as /sounds.bin. */
    @BeforeClass
    public static void writeSounds() throws Exception
    {
        Host.start();
        Host.Bytes sounds = new Host.Bytes();
        for (int n = 0; n < 2; n++)
        {
            byte[] data = midi(60 + n, 100);
            // Each entry is a type byte, 0, reported later as audio/midi, then a little-endian
            // length and the data.
            sounds.b(0).i(data.length).a(data);
        }
        // Written into the class path root, which must be a directory, so
        // getResource("/sounds.bin") finds it.
        FileOutputStream out = new FileOutputStream(new File(new File(SoundTest.class.getResource("/").toURI()), "sounds.bin"));
        out.write(sounds.bytes());
        out.close();
        MediaManager.loadSound("/sounds.bin", 0, true, 0);
        MediaManager.loadSound("/sounds.bin", 1, true, 0);
    }

    private static void play(int sound, int priority)
    {
        // Draining at once makes the result visible to the checks that follow.
        MediaManager.playSound(0, sound, 0, 0, priority);
        MediaManager.processCommands();
    }

    @Test
    public void playsStopsAndPrioritisesSounds()
    {
        assertTrue(MediaManager.hasSound(0) && MediaManager.hasSound(1));
        play(0, 5);
        assertTrue(MediaManager.isPlaying(0));
        assertEquals(0, MediaManager.currentSound(0));
        // Smaller numbers win.
        play(1, 9);
        assertEquals(0, MediaManager.currentSound(0));
        play(1, 2);
        assertTrue(MediaManager.isPlaying(0));
        assertEquals(1, MediaManager.currentSound(0));
        MediaManager.stopChannel(0, true);
        MediaManager.processCommands();
        assertFalse(MediaManager.isPlaying(0));
        assertEquals(-1, MediaManager.currentSound(0));

        ScreenContext.soundMuted = true;
        play(0, 5);
        assertFalse(MediaManager.isPlaying(0));
        ScreenContext.soundMuted = false;

        play(0, 5);
        // No drain is needed: stopAll takes effect at once.
        MediaManager.stopAll();
        assertFalse(MediaManager.isPlaying(0));
    }

    @Test
    public void loadsAndUnloadsEntries()
    {
        // A missing entry or resource keeps what the slot holds.
        MediaManager.loadSound("/sounds.bin", 2, true, 0);
        MediaManager.loadSound("/missing.bin", 1, true, 0);
        assertFalse(MediaManager.hasSound(2));
        assertTrue(MediaManager.hasSound(1));
        ScreenContext.openResource("/sounds.bin");
        assertEquals(midi(61, 100).length, ScreenContext.loadResource(1).length);
        assertEquals("audio/midi", ScreenContext.getContentType(ScreenContext.lastResourceType));
        // Unloading empties the slot, so the play below does nothing; reloading keeps slot 1 full
        // for the other tests.
        MediaManager.unloadSound(1);
        assertFalse(MediaManager.hasSound(1));
        play(1, 5);
        assertFalse(MediaManager.isPlaying(0));
        MediaManager.loadSound("/sounds.bin", 1, true, 0);
        assertTrue(MediaManager.hasSound(1));
    }

    private static int[] field(String name) throws Exception
    {
        Field field = MediaManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return (int[])field.get(null);
    }

    @Test
    public void aRepeatedCommandBlanksTheEarlierOne() throws Exception
    {
        MediaManager.processCommands();
        // Draining first leaves the ring empty, so the five commands below take the cells from
        // head onwards.
        int head = field("queueHeads")[0];
        MediaManager.stopChannel(0, true);
        MediaManager.playSound(0, 0, 0, 0, 5);
        MediaManager.stopChannel(0, true);
        MediaManager.playSound(0, 1, 0, 0, 9);
        MediaManager.playSound(0, 1, 0, 0, 5);
        int[] types = new int[5];
        for (int i = 0; i < 5; i++)
        {
            // Five ints a command and twelve commands a ring; the type is the first int: head 11
            // and i 2 give cell 1, index 5.
            types[i] = field("commandQueue")[(head + i) % 12 * 5];
        }
        // A stop blanks the stop before it; a play blanks the plays whose priority number is not
        // smaller than its own.
        assertArrayEquals(new int[] {0, 0, 4, 0, 3}, types);
        MediaManager.processCommands();
        assertEquals(1, MediaManager.currentSound(0));
    }

    @Test
    public void theRingOfTwelveWraps()
    {
        // Thirty commands pass through the ring, each drained before the next.
        for (int i = 0; i < 30; i++)
        {
            // Sounds 0 and 1 alternate, with priority numbers 5 and 4; each pass queues two
            // commands, so sixty commands wrap the twelve cells five times.
            play(i % 2, 5 - i % 2);
            assertEquals(i % 2, MediaManager.currentSound(0));
            MediaManager.stopChannel(0, true);
            MediaManager.processCommands();
        }
        assertEquals(0, MediaManager.queueSizes[0]);
    }
}
