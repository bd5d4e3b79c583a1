package jdev;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts CatMID in MicroEmulator's headless host inside the test JVM (one start per test class,
 * as surefire forks a JVM per class) and presses its keys.
 */
class Phone {
   static CatMID midlet;
   static GameCanvas canvas;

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

   static GameCanvas start() throws Exception {
      if (canvas == null) {
         Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320", "jdev.CatMID"});
         waitFor(() -> CatMID.instance != null && CatMID.instance.canvas != null, 10000);
         midlet = CatMID.instance;
         canvas = midlet.canvas;
      }
      return canvas;
   }

   /** Boots to the title: the splash is cut short by a key and the sound prompt answered. */
   static GameScreen boot(int soundKey) throws Exception {
      start();
      waitFor(() -> state() == 0 && canvas.screenFrames.size() > 0, 10000);
      key(53);
      waitState(102, 3000);
      key(soundKey);
      waitFor(() -> state() == 100 && model() != null, 3000);
      return model();
   }

   static Object field(String name) throws Exception {
      Field field = GameCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(canvas);
   }

   static byte state() throws Exception {
      return ((Byte) field("gameState")).byteValue();
   }

   static GameScreen model() throws Exception {
      return (GameScreen) field("gameModel");
   }

   static boolean waitState(int wanted, long millis) throws Exception {
      return waitFor(() -> state() == wanted, millis);
   }

   static boolean dialogOpen() throws Exception {
      return field("wrappedMenuText") != null;
   }

   /** Waits for a dialog to open and settle, then answers it with a key. */
   static void answer(int key) throws Exception {
      assertTrue(waitFor(Phone::dialogOpen, 8000));
      Thread.sleep(300);
      key(key);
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

   /** Moves the title carousel to an entry and confirms it. */
   /** Keys reach the title menu only once it runs. */
   static void awaitTitle() throws Exception {
      waitFor(() -> state() == 100 && field("menuItems") != null, 3000);
      Thread.sleep(100);
   }

   static void choose(int entry) throws Exception {
      awaitTitle();
      for (int i = 0; i < 8 && canvas.selectedIndex != entry; i++) {
         key(-4);
         waitFor(() -> model().progress[0] == 44 || canvas.selectedIndex != 1 && canvas.selectedIndex != 2, 2000);
         // keys pressed while the carousel skips a locked entry are dropped
         Thread.sleep(550);
      }
      key(-6);
   }

   /** Starts mode 0 at a level: the first unplayed one is started. */
   static GameScreen play(int level) throws Exception {
      GameScreen model = boot(-7);
      model.progress[0] = level;
      choose(0);
      assertTrue(waitFor(() -> state() == 101 && (model.player != null || model.stage != null || model.puzzle != null), 10000));
      return model;
   }

   /** Stops the game loop, so that the test runs the model's frames itself: waits until the loop idles in its paused branch. */
   static void holdLoop() throws Exception {
      canvas.hideNotify();
      Thread loop = (Thread) field("gameThread");
      assertTrue(waitFor(() -> {
         StackTraceElement[] stack = loop.getStackTrace();
         return stack.length > 2 && stack[1].getMethodName().equals("sleepFrames") && stack[2].getMethodName().equals("run");
      }, 15000));
   }

   static void frames(GameScreen model, int count, int key) throws Exception {
      for (int i = 0; i < count; i++) model.handleInput(key, 0);
   }
}
