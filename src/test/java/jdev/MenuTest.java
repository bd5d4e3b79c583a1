/*
 * Drives the running game through the host's pause and resume and through the in-game menu,
 * reading canvas fields by reflection through Phone. The tests run in name order and share the
 * static model, so b and c act on the level that a starts and on the loop that a restarts with
 * startApp.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu, leaving a level and resuming it, and pausing with the host.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   static GameScreen model;

   static boolean menuOpen() throws Exception {
      return Phone.field("menuItems") != null;
   }

   /**
    * Key -9 opens the menu, each -2 steps one entry down and -6 confirms, so entry is a zero-based
    * index: 0 continues, 1 toggles sound, 3 asks to leave.
    */
   static void openMenuAndChoose(int entry) throws Exception {
      Phone.key(-9);
      assertTrue(Phone.waitFor(MenuTest::menuOpen, 2000));
      for (int i = 0; i < entry; i++) Phone.key(-2);
      Phone.key(-6);
   }

   @Test
   public void a_hidingPausesTheLoopAndShowingRedraws() throws Exception {
      model = Phone.play(1);
      Phone.midlet.pauseApp();
      Phone.holdLoop();
      // While the loop is held, counters[0] must not change over 300 ms; after startApp it has to
      // exceed this value by more than two within a second.
      int frames = model.counters[0];
      Thread.sleep(300);
      assertEquals(frames, model.counters[0]);
      Phone.midlet.startApp();
      assertTrue(Phone.waitFor(() -> model.counters[0] > frames + 2, 1000));
   }

   @Test
   public void b_menuEntriesContinueSoundAndHelp() throws Exception {
      openMenuAndChoose(0);
      assertTrue(Phone.waitFor(() -> !menuOpen(), 1000));
      assertEquals(101, Phone.state());
      boolean sound = Phone.canvas.soundOn;
      openMenuAndChoose(1);
      assertTrue(Phone.waitFor(() -> Phone.canvas.soundOn != sound, 1000));
      // the lower right corner opens the menu too
      Phone.tap(232, 312);
      assertTrue(Phone.waitFor(MenuTest::menuOpen, 2000));
      // Two steps down from the first entry pick the third, which leads to state 4; key -7 returns
      // to state 101.
      Phone.key(-2);
      Phone.key(-2);
      Phone.key(-6);
      assertTrue(Phone.waitState(4, 1000));
      Phone.key(-7);
      assertTrue(Phone.waitState(101, 1000));
   }

   @Test
   public void c_leavingAsksAndTheLevelResumesWhereItWasLeft() throws Exception {
      openMenuAndChoose(3);
      Phone.answer(-7);
      assertTrue(Phone.waitFor(() -> !Phone.dialogOpen(), 1000));
      assertEquals(101, Phone.state());
      assertNotNull(model.player);
      // The 13 frames run on this thread: 12 with key -4 leave count at 1, and the player's x is
      // kept to compare after resuming.
      Phone.holdLoop();
      Phone.frames(model, 12, -4);
      Phone.frames(model, 1, 0);
      short x = model.player.position[0];
      int count = model.player.count;
      assertEquals(1, count);
      // Restarts the loop held above, before the menu is opened again.
      Phone.canvas.showNotify();
      openMenuAndChoose(3);
      Phone.answer(-6);
      assertTrue(Phone.waitState(100, 2000));
      assertNull(model.player);
      Phone.choose(0);
      assertTrue(Phone.waitFor(() -> Phone.state() == 101 && model.player != null && !model.canAct(), 8000));
      assertEquals(1, model.currentLevel[1]);
      assertEquals(x, model.player.position[0]);
      assertEquals(count, model.player.count);
      assertEquals(-1, ((Sprite) model.objectList.elementAt(1)).state[7]);
   }
}
