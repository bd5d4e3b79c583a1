package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage category 4: the view drifts up; the cat must keep up and reach the goal.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TowerTest {
   static GameScreen model;

   @Test
   public void a_fallingBelowTheScreenOrOutOfTimeLoses() throws Exception {
      model = Phone.play(2);
      int view = model.viewState[7];
      assertTrue(Phone.waitFor(Phone::dialogOpen, 8000));
      // the box holds the text, the button row and a line for each of the two choices
      int line = Phone.canvas.lineHeight;
      int height = Math.max(((String[]) Phone.field("wrappedMenuText")).length, 2) * line + line + 8 + 2 * line;
      assertTrue(Phone.waitFor(() -> ((Short) Phone.field("menuHeight")).intValue() == height, 1000));
      assertTrue(model.viewState[7] > view + 100);
      assertEquals(Sprite.STATE_FLEE, model.player.state[10]);
      Phone.answer(-6);
      assertTrue(Phone.waitFor(() -> model.player != null && model.player.state[10] == Sprite.STATE_HIT && !Phone.dialogOpen(), 5000));
      model.player.timeCode = 1;
      assertTrue(Phone.waitFor(Phone::dialogOpen, 5000));
      assertEquals(0, model.player.timeCode);
      Phone.answer(-6);
      assertTrue(Phone.waitFor(() -> model.player != null && model.player.timeCode == 8 && !model.canAct(), 5000));
   }

   @Test
   public void b_steeringUpToTheGoalClearsTheLevel() throws Exception {
      Phone.holdLoop();
      TimerPanel cat = model.player;
      Phone.frames(model, 2, 0);
      int x = cat.position[0];
      // a key sets the direction after the frame's step; the release stops after one more
      Phone.frames(model, 4, -4);
      Phone.frames(model, 1, 0);
      assertEquals(x + 32, cat.position[0]);
      Phone.frames(model, 4, -3);
      Phone.frames(model, 1, 0);
      assertEquals(x, cat.position[0]);
      Phone.frames(model, 60, -1);
      assertEquals(3, model.currentLevel[1]);
      assertEquals(3, model.progress[0]);
   }
}
