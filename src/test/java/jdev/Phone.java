package jdev;

import org.microemu.app.Headless;

/**
 * Starts CatMID in MicroEmulator's headless host inside the test JVM and presses its keys.
 */
class Phone {
   static CatMID midlet;
   static GameCanvas canvas;

   static synchronized GameCanvas start() throws Exception {
      if (canvas == null) {
         Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320", "jdev.CatMID"});
         waitFor(new Condition() { public boolean holds() { return CatMID.instance != null && CatMID.instance.canvas != null; } }, 10000);
         midlet = CatMID.instance;
         canvas = midlet.canvas;
      }
      return canvas;
   }

   interface Condition {
      boolean holds() throws Exception;
   }

   static boolean waitFor(Condition condition, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (System.currentTimeMillis() < end) {
         if (condition.holds()) return true;
         Thread.sleep(20);
      }
      return condition.holds();
   }

   /** A press held for about two frames, then released. */
   static void key(int code) throws Exception {
      canvas.keyPressed(code);
      Thread.sleep(110);
      canvas.keyReleased(code);
      Thread.sleep(60);
   }

   static void tap(int x, int y) throws Exception {
      canvas.pointerPressed(x, y);
      Thread.sleep(110);
      canvas.pointerReleased(x, y);
      Thread.sleep(60);
   }
}
