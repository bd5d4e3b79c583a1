/*
 * Plays the first level of a new game from the title: the story text, a loss on the clock, and a
 * scripted walk to the goal. The tests share the static model and run in name order, so each
 * starts where the last one left the level; c holds the loop and steps the frames itself.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game: the story, then the first level, of stage category 2 (platforms).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformTest {
   static GameScreen model;

   @Test
   public void a_newGameShowsTheStoryThenTheFirstLevel() throws Exception {
      model = Phone.boot(-6);
      Phone.choose(0);
      assertTrue(Phone.waitState(106, 3000));
      // The first four characters of message 9 must open the first wrapped line on screen.
      assertEquals(Phone.canvas.messages[9].substring(0, 4), Phone.canvas.wrappedLines[0].substring(0, 4));
      Phone.key(-7);
      assertTrue(Phone.waitFor(() -> Phone.state() == 101 && model.player != null, 8000));
      assertEquals(0, model.currentLevel[1]);
      assertEquals(2, model.stageCategory(model.bitField(2, 0, false)));
      assertEquals(130, model.player.timeCode);
      assertNotNull(model.player.frames);
   }

   @Test
   public void b_timeRunningOutLosesAndAgainRestartsTheLevel() throws Exception {
      // The loop takes the clock from 1 to 0, which opens the lost dialog; answering -6 reloads
      // level 0 with timeCode back at 130.
      model.player.timeCode = 1;
      assertTrue(Phone.waitFor(Phone::dialogOpen, 5000));
      assertEquals(0, model.player.timeCode);
      assertEquals(Sprite.STATE_CHASE, model.player.state[10]);
      Phone.answer(-6);
      assertTrue(Phone.waitFor(() -> model.player != null && model.player.timeCode == 130, 5000));
      assertEquals(0, model.currentLevel[1]);
   }

   @Test
   public void c_walkJumpPickUpTheFishAndReachTheGoal() throws Exception {
      Phone.waitFor(() -> !model.canAct() && Phone.state() == 101, 3000);
      Phone.holdLoop();
      TimerPanel cat = model.player;
      Sprite goal = (Sprite) model.objectList.lastElement();
      // Ten idle frames walk; one -1 frame turns; four more lift the cat over 30 px above its
      // floor, and after twenty more it has landed back at exactly that y.
      Phone.frames(model, 10, 0);
      assertEquals(Sprite.STATE_WALK, cat.state[10]);
      int floor = cat.position[1];
      Phone.frames(model, 1, -1);
      assertEquals(Sprite.STATE_TURN, cat.state[10]);
      Phone.frames(model, 4, 0);
      assertTrue(cat.position[1] < floor - 30);
      Phone.frames(model, 20, 0);
      assertEquals(Sprite.STATE_WALK, cat.state[10]);
      assertEquals(floor, cat.position[1]);
      // Each run of -4 frames picks up fish: count goes 1 then 3, and the goal switches to
      // STATE_FLEE before 40 more frames clear the level.
      Phone.frames(model, 8, -4);
      assertEquals(1, cat.count);
      assertNotNull(model.music);
      assertEquals(Sprite.STATE_WALK, goal.state[10]);
      Phone.frames(model, 22, -4);
      assertEquals(3, cat.count);
      assertEquals(Sprite.STATE_FLEE, goal.state[10]);
      Phone.frames(model, 40, -4);
      assertEquals(1, model.currentLevel[1]);
      assertEquals(3, model.stageCategory(model.bitField(2, 0, false)));
      // A fresh GameScreen reads the stored progress, so progress[0] of 1 shows that clearing
      // level 0 was saved.
      GameScreen next = new GameScreen(Phone.canvas, 106);
      next.loadProgress(true);
      assertEquals(1, next.progress[0]);
   }
}
