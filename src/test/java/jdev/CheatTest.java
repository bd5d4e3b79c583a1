/*
 * Starts the phone on its own, waits until a splash frame has been drawn, then presses 53 to reach
 * the sound prompt. There it types six key codes and confirms with -6, which turns on
 * cheatUnlocked and the sound and sets progress to 44, 12 and 50. Mode 1 is then opened at level 2
 * and left through a menu and a dialog. Mode 2 opens at level 1 with runners present.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The key sequence at the sound prompt opens every mode; modes 1 and 2 start at their first
 * unplayed level.
 */
public class CheatTest {
   @Test
   public void theCodeOpensTheRunnerAndPuzzleModes() throws Exception {
      Phone.start();
      // This wait is not asserted, so a timeout still goes on to the key press.
      Phone.waitFor(() -> Phone.state() == 0 && Phone.canvas.screenFrames.size() > 0, 10000);
      Phone.key(53);
      assertTrue(Phone.waitState(102, 3000));
      for (int code : new int[]{50, 48, 48, 54, 49, 50}) Phone.key(code);
      Phone.key(-6);
      assertTrue(Phone.waitFor(() -> Phone.state() == 100 && Phone.model() != null, 3000));
      GameScreen model = Phone.model();
      assertTrue(Phone.canvas.cheatUnlocked);
      assertTrue(Phone.canvas.soundOn);
      assertEquals(44, model.progress[0]);
      assertEquals(12, model.progress[1]);
      assertEquals(50, model.progress[2]);

      Phone.choose(1);
      // canAct() being false is the condition waited for here, together with a puzzle being
      // present.
      assertTrue(Phone.waitFor(() -> Phone.state() == 101 && model.puzzle != null && !model.canAct(), 8000));
      assertEquals(2, model.currentLevel[0]);
      assertEquals(0, model.currentLevel[1]);
      Phone.key(-9);
      // Leaves the puzzle: -9, three presses of -2 and -6, then the dialog that follows is
      // answered with -6.
      for (int i = 0; i < 3; i++) Phone.key(-2);
      Phone.key(-6);
      Phone.answer(-6);
      assertTrue(Phone.waitState(100, 2000));

      Phone.choose(2);
      assertTrue(Phone.waitFor(() -> Phone.state() == 101 && model.stage != null && !model.canAct(), 8000));
      assertEquals(1, model.currentLevel[0]);
      assertEquals(0, model.currentLevel[1]);
      assertNotNull(model.stage.runners);
   }
}
