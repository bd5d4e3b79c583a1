/*
 * These tests run in name order and share one phone session through the static Phone helper, so
 * each test begins where the one before it stopped. The first test starts the phone and the last
 * ends the game thread, so that test must stay last. The splash countdown, the sound prompt, the
 * title carousel, the screens behind entry 4 and progress storage are checked in between. Wherever
 * a test changes progress values, it sets them back to 0 so that locked carousel entries stay
 * locked for the tests after it.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Boot, the sound prompt, the title menu and its screens, and the exit, as CatMID starts them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest {
   /**
    * Reads the private frameTick counter by reflection; the cast fails if the field is not an
    * Integer.
    */
   static int tick() throws Exception {
      return ((Integer) Phone.field("frameTick")).intValue();
   }

   @Test
   public void a_splashCountsDownUntilATouchCutsItShort() throws Exception {
      Phone.start();
      // Waiting until the countdown is at 8 or below leaves it room to fall during the 600 ms
      // sleep before the tap cuts it short.
      assertTrue(Phone.waitFor(() -> Phone.state() == 0 && tick() <= 8, 5000));
      int before = tick();
      Thread.sleep(600);
      assertTrue(tick() < before);
      assertEquals("请稍候 7", Phone.canvas.formatString(Phone.canvas.getLine(Phone.canvas.messages[4], 0), new String[]{"7"}));
      Phone.tap(100, 100);
      assertTrue(Phone.waitState(102, 1500));
   }

   @Test
   public void b_rightSoftKeyStartsWithSoundOff() throws Exception {
      Phone.key(-7);
      assertTrue(Phone.waitState(100, 2000));
      assertFalse(Phone.canvas.soundOn);
      assertFalse(Phone.canvas.cheatUnlocked);
   }

   @Test
   public void c_titleCarouselSkipsLockedEntries() throws Exception {
      GameCanvas canvas = Phone.canvas;
      Phone.awaitTitle();
      assertEquals(0, canvas.selectedIndex);
      Phone.key(-4);
      // One press from index 0 ends at index 3, so the carousel passes over the locked entries
      // between them.
      assertTrue(Phone.waitFor(() -> canvas.selectedIndex == 3, 2500));
      // keys pressed while the carousel skips a locked entry are dropped
      Thread.sleep(550);
      // the arrows beside the entry move it too; beside the sound entry they stand further out
      int width = canvas.measureLines(canvas.splitLines(canvas.messages[0]), null) + 16;
      // Takes the bottom row's top (screen height less one line and 10 pixels, plus 1) and adds
      // half a line height to reach the row's middle.
      int rowY = GameCanvas.screenHeight - canvas.lineHeight - 10 + 1 + canvas.lineHeight / 2;
      // At index 3 the left arrow sits a further half of the width of "[开]" out; tapping it moves
      // to index 0 and leaves the sound off.
      Phone.tap(GameCanvas.screenWidth / 2 - 7 - width / 2 - canvas.font.stringWidth("[开]") / 2, rowY);
      assertTrue(Phone.waitFor(() -> canvas.selectedIndex == 0, 2500));
      assertFalse(canvas.soundOn);
      Thread.sleep(550);
      // At index 0 the arrows sit 7 pixels beyond half the entry width; the left one wraps from 0
      // round to 5.
      Phone.tap(GameCanvas.screenWidth / 2 - 7 - width / 2, rowY);
      assertTrue(Phone.waitFor(() -> canvas.selectedIndex == 5, 1000));
      Phone.tap(GameCanvas.screenWidth / 2 + 7 + width / 2, rowY);
      assertTrue(Phone.waitFor(() -> canvas.selectedIndex == 0, 1000));
      Phone.model().progress[0] = 44;
      Phone.key(-4);
      assertTrue(Phone.waitFor(() -> canvas.selectedIndex == 1, 1000));
      // After the wait the index is still 1, which shows the press moved the carousel by one entry
      // only.
      Thread.sleep(700);
      assertEquals(1, canvas.selectedIndex);
      Phone.key(-3);
      Phone.model().progress[0] = 0;
   }

   @Test
   public void d_entryThreeTurnsTheSoundOnAndOff() throws Exception {
      // Each choice of entry 3 flips soundOn, and the state stays 100.
      Phone.choose(3);
      assertTrue(Phone.waitFor(() -> Phone.canvas.soundOn, 1000));
      Phone.choose(3);
      assertTrue(Phone.waitFor(() -> !Phone.canvas.soundOn, 1000));
      assertEquals(100, Phone.state());
   }

   @Test
   public void e_entryFourOpensHelpAboutAndCredits() throws Exception {
      GameCanvas canvas = Phone.canvas;
      Phone.choose(4);
      assertTrue(Phone.waitState(4, 2000));
      Phone.key(-6);
      assertTrue(Phone.waitState(103, 1000));
      // State 103 fills tipList with two items, and leaving it for state 4 empties the list.
      assertEquals(2, canvas.tipList.size());
      Phone.key(-7);
      assertTrue(Phone.waitState(4, 1000));
      assertEquals(0, canvas.tipList.size());
      Phone.key(-2);
      Phone.key(-6);
      assertTrue(Phone.waitState(104, 1000));
      Phone.tap(8, GameCanvas.screenHeight - 8);
      assertTrue(Phone.waitState(4, 1000));
      // a tap selects the third entry, a second tap opens it
      int spacing = (GameCanvas.screenHeight - 31 - 57 - 14) / 4;
      int third = spacing + 15 + 15 + spacing + 9 + 2 * (spacing + 9);
      Phone.tap(GameCanvas.screenWidth / 2, third);
      assertTrue(Phone.waitFor(() -> canvas.selectedIndex == 2, 1000));
      Phone.tap(GameCanvas.screenWidth / 2, third);
      assertTrue(Phone.waitState(105, 1000));
      // No line that splitLines makes from messages[2] may still hold a newline.
      for (String line : canvas.splitLines(canvas.messages[2])) assertEquals(-1, line.indexOf('\n'));
      Phone.key(-7);
      assertTrue(Phone.waitState(4, 1000));
      Phone.key(-7);
      assertTrue(Phone.waitState(100, 1000));
   }

   @Test
   public void f_progressIsReadBackAtTheNextStart() throws Exception {
      GameScreen model = Phone.model();
      model.progress[0] = 7;
      model.progress[2] = 9;
      // A later GameScreen built with 106 reads these values back through loadProgress(true); slot
      // 1 was never set, so it reads back as 0.
      model.loadProgress(false);
      GameScreen next = new GameScreen(Phone.canvas, 106);
      next.loadProgress(true);
      assertEquals(7, next.progress[0]);
      assertEquals(0, next.progress[1]);
      assertEquals(9, next.progress[2]);
      model.progress[0] = model.progress[2] = 0;
   }

   @Test
   public void g_exitEntryShowsTheEndScreenAndEndsTheMidlet() throws Exception {
      Phone.choose(5);
      assertTrue(Phone.waitState(127, 1000));
      // Two screen frames must be present before the thread is checked.
      assertTrue(Phone.waitFor(() -> Phone.canvas.screenFrames.size() == 2, 1000));
      Thread thread = (Thread) Phone.field("gameThread");
      assertTrue(thread.isAlive());
      // The game thread must end within 6 s of the exit and leave exitRequested set.
      thread.join(6000);
      assertFalse(thread.isAlive());
      assertTrue(((Boolean) Phone.field("exitRequested")).booleanValue());
   }
}
