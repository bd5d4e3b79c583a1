/*
 * Plays the runner stage of level 3 with the loop held, handing each frame only the shots the test
 * places. The tests share the static model and stage in name order; after each death the loop runs
 * on to the lost dialog and is held again on the new Stage.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The runner: three moving lanes, falling shots, five gold shots, the top zone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RunnerTest {
   static GameScreen model;
   static Stage stage;

   /** One frame, with only the shots the test placed. */
   static void frame(int key, int pointer, Stage.Shot keep) throws Exception {
      // Clearing the list first makes keep the only shot this frame.
      stage.shots.removeAllElements();
      if (keep != null) stage.shots.addElement(keep);
      model.handleInput(key, pointer);
   }

   @Test
   public void a_theLanesCarryTheCatAndTheClockRuns() throws Exception {
      model = Phone.play(3);
      Phone.holdLoop();
      stage = model.stage;
      assertNotNull(stage);
      assertEquals(200, stage.timeLeft);
      int y = stage.player.pos[1];
      for (int i = 0; i < 10; i++) frame(-1, 0, null);
      assertTrue(stage.player.pos[1] < y - 20);
      // a touch above the cat walks it up too
      y = stage.player.pos[1];
      // Packs the cat's x into the upper 16 bits and y 20 into the lower, a point above the cat.
      for (int i = 0; i < 5; i++) frame(0, stage.player.pos[0] << 16 | 20, null);
      assertTrue(stage.player.pos[1] < y);
      for (int i = 0; i < 80; i++) frame(0, 0, null);
      assertTrue(stage.timeLeft < 200);
      boolean moved = false;
      // After 95 frames at least one of the first three runners must have a centerX other than
      // 120.
      for (int i = 0; i < 3; i++) moved |= ((Stage.Runner) stage.runners.elementAt(i)).centerX != 120;
      assertTrue(moved);
      assertEquals(0, stage.player.moveState);
   }

   /** The cat dies; the loop runs the rest and the lost dialog, answered with "again". */
   static void diesAndStartsAgain() throws Exception {
      // showNotify lets the loop play the death out; answering -6 builds a new Stage, which is
      // taken once the loop is held again.
      assertEquals(2, stage.player.moveState);
      Phone.canvas.showNotify();
      Phone.answer(-6);
      assertTrue(Phone.waitFor(() -> model.stage != stage && model.stage != null && !model.canAct() && !Phone.dialogOpen(), 5000));
      Phone.holdLoop();
      stage = model.stage;
   }

   @Test
   public void b_anotherShotOrNoLaneUnderTheCatLoses() throws Exception {
      // A shot with first argument 2, 4 px above the cat, kills it; later x 10 leaves no lane
      // under the cat.
      frame(0, 0, stage.new Shot(2, stage.player.pos[0], stage.player.pos[1] - 4));
      diesAndStartsAgain();
      stage.player.pos[0] = 10;
      frame(0, 0, null);
      diesAndStartsAgain();
   }

   @Test
   public void c_fiveGoldShotsOpenTheTopZone() throws Exception {
      Phone.canvas.soundOn = true;
      // Each shot with first argument 6 at the cat raises combo by one; with soundOn set music
      // starts, and up to 120 frames of -1 then clear level 3.
      for (int i = 1; i <= 5; i++) {
         frame(0, 0, stage.new Shot(6, stage.player.pos[0], stage.player.pos[1] - 4));
         assertEquals(i, stage.combo);
      }
      assertNotNull(model.music);
      for (int i = 0; i < 120 && model.currentLevel[1] == 3; i++) frame(-1, 0, null);
      assertEquals(4, model.currentLevel[1]);
      assertEquals(4, model.progress[0]);
   }
}
