/*
 * The four tests share one maze level through the static model and run in name order, so each one
 * continues the play state that the one before it left. Phone.frames steps the model a given
 * number of frames with one key held. The tests walk the cat into a trap, use up its credit to
 * lose a life, lose the last life, then replay the level and collect every fish.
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
 * Stage category 3: a maze with traps, credit and lives.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MazeTest {
   /**
    * Set by the first test and reused by all the later ones.
    */
   static GameScreen model;

   @Test
   public void a_aTrapBouncesTheCatAndCostsCredit() throws Exception {
      model = Phone.play(1);
      Phone.holdLoop();
      TimerPanel cat = model.player;
      assertEquals(3, model.stageCategory(model.bitField(2, 0, false)));
      // At most 30 frames are stepped with -2 held, so a missed trap makes the test fail instead
      // of hang.
      for (int i = 0; i < 30 && cat.credit == 3; i++) Phone.frames(model, 1, -2);
      assertEquals(2, cat.credit);
      assertNotNull(cat.altFrames);
      assertEquals(4, cat.state[9]);
   }

   @Test
   public void b_noCreditLeftCostsALifeAndRestartsTheLevel() throws Exception {
      TimerPanel cat = model.player;
      Sprite fish = (Sprite) model.objectList.elementAt(1);
      // Both values are set away from 0 so that the level restart can be seen resetting them.
      fish.state[7] = -1;
      cat.count = 1;
      for (int i = 0; i < 120 && cat.credit > 0; i++) Phone.frames(model, 1, -2);
      // the last credit stuns the cat, and the stun plays from its first frame
      assertEquals(Sprite.STATE_STUN, cat.state[10]);
      Phone.frames(model, 1, 0);
      assertEquals(Sprite.STATE_STUN, cat.state[10]);
      // Keeps stepping until a life is lost; the restart puts credit back to 3, count and the
      // fish's state[7] back to 0, and the cat back at the y of viewRect(4, 1, null).
      for (int i = 0; i < 120 && cat.remaining == 3; i++) Phone.frames(model, 1, -2);
      assertEquals(2, cat.remaining);
      assertEquals(3, cat.credit);
      assertEquals(0, cat.count);
      assertEquals(0, fish.state[7]);
      assertEquals(model.viewRect(4, 1, null)[1], cat.position[1]);
   }

   @Test
   public void c_losingTheLastLifeLosesTheLevel() throws Exception {
      model.player.remaining = 1;
      model.player.credit = 1;
      // This time the canvas gets the key itself instead of stepped frames, and the key stays held
      // until the dialog opens.
      Phone.canvas.showNotify();
      Phone.canvas.keyPressed(-2);
      assertTrue(Phone.waitFor(Phone::dialogOpen, 5000));
      Phone.canvas.keyReleased(-2);
      // Answering -7 returns to state 100 and clears the player.
      Phone.answer(-7);
      assertTrue(Phone.waitState(100, 3000));
      assertNull(model.player);
   }

   @Test
   public void d_takingEveryFishClearsTheLevel() throws Exception {
      Phone.choose(0);
      assertTrue(Phone.waitFor(() -> Phone.state() == 101 && model.player != null && !model.canAct(), 8000));
      Phone.holdLoop();
      // Sixty frames with -4 held collect two fish; the ninety frames with -2 after them finish
      // the level, so level and progress both reach 2.
      Phone.frames(model, 60, -4);
      assertEquals(2, model.player.count);
      Phone.frames(model, 90, -2);
      assertEquals(2, model.currentLevel[1]);
      assertEquals(2, model.progress[0]);
   }
}
