/**
 * Calls ScreenContext.tick roughly once a second for as long as ScreenContext.ticking stays true.
 */
final class GameTicker implements Runnable {
   public final void run() {
      while(ScreenContext.ticking) {
         ScreenContext.tick();

         try {
            Thread.sleep(1000L);
         } catch (Exception e) {
         }
      }

   }
}
