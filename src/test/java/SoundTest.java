import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class SoundTest
{
    /** A MIDI file that holds one note for about the given number of quarter notes. */
    static byte[] midi(int note, int quarters)
    {
        int ticks = quarters * 96;
        Host.Bytes track = new Host.Bytes().b(0, 0x90, note, 0x40).b(0x80 | ticks >> 7 & 0x7f, ticks & 0x7f).b(0x80, note, 0x40).b(0, 0xff, 0x2f, 0);
        byte[] t = track.bytes();
        Host.Bytes b = new Host.Bytes().b('M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96);
        b.b('M', 'T', 'r', 'k', 0, 0, 0, t.length);
        b.out.write(t, 0, t.length);
        return b.bytes();
    }

    @Test
    public void explore() throws Exception
    {
        Host.start();
        Host.Bytes res = new Host.Bytes();
        for (int n = 0; n < 2; n++)
        {
            byte[] m = midi(60 + n, 40);
            res.b(0).i(m.length);
            res.out.write(m, 0, m.length);
        }
        File f = new File(new File(Host.class.getResource("/").toURI()), "sounds.bin");
        FileOutputStream o = new FileOutputStream(f);
        o.write(res.bytes());
        o.close();
        MediaManager.loadSound("/sounds.bin", 0, true, 0);
        MediaManager.loadSound("/sounds.bin", 1, true, 0);
        System.out.println("has " + MediaManager.hasSound(0) + MediaManager.hasSound(1) + MediaManager.hasSound(2));
        MediaManager.playSound(0, 0, 0, 0, 5);
        MediaManager.processCommands();
        System.out.println("playing " + MediaManager.isPlaying(0) + " current " + MediaManager.currentSound(0));
        MediaManager.playSound(0, 1, 0, 0, 9);
        MediaManager.processCommands();
        System.out.println("playing " + MediaManager.isPlaying(0) + " current " + MediaManager.currentSound(0));
        MediaManager.playSound(0, 1, 0, 0, 2);
        MediaManager.processCommands();
        System.out.println("playing " + MediaManager.isPlaying(0) + " current " + MediaManager.currentSound(0));
        MediaManager.stopChannel(0, true);
        MediaManager.processCommands();
        System.out.println("playing " + MediaManager.isPlaying(0) + " current " + MediaManager.currentSound(0));
    }
}
