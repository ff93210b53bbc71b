/*
 * MIDlet entry point that drives a single ScreenContext. The first startApp creates and
 * initializes it, and every startApp resumes it. pauseApp pauses it, and destroyApp sets its exit
 * code to -1 once it exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftTR2M extends MIDlet {
   public static GloftTR2M engine;
   private static ScreenContext context;

   public GloftTR2M() {
      engine = this;
      ScreenContext.running = false;
   }

   public final void destroyApp(boolean unconditional) {
      if (context != null) {
         ScreenContext.exitCode = -1;
      }

   }

   public final void pauseApp() {
      ScreenContext.pause();
   }

   public final void startApp() {
      if (context == null) {
         context = new ScreenContext(this, Display.getDisplay(this));
         context.init();
      }

      context.resume();
   }
}
