/*
 * Plays the puzzle of level 4, reaching PuzzleScreen's private fields by reflection and feeding
 * keys and touches straight to handleInput. Test a lets the clock run out so the level restarts
 * with a new PuzzleScreen; b solves that one by moving a piece, c solves the next by turning one,
 * which clears the level. The tests share the static model and puzzle and run in name order.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tangram: pick, move, turn and drop pieces until they match the target.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest {
   static GameScreen model;
   static PuzzleScreen puzzle;

   /**
    * Reads from the current static puzzle, so puzzle must be set first.
    */
   static Object get(String name) throws Exception {
      java.lang.reflect.Field field = PuzzleScreen.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(puzzle);
   }

   static PuzzleScreen.Token piece(int index) throws Exception {
      return (PuzzleScreen.Token) ((java.util.Vector) get("pieces")).elementAt(index);
   }

   /**
    * The held piece index comes from bit field 1 of the model; -1 means none is held.
    */
   static byte held() {
      return (byte) model.bitField(1, 0, false);
   }

   static void keys(int key, int count) throws Exception {
      for (int i = 0; i < count; i++) model.handleInput(key, 0);
   }

   @Test
   public void a_theClockRunningOutLoses() throws Exception {
      model = Phone.play(4);
      puzzle = model.puzzle;
      assertNotNull(puzzle);
      assertEquals(300, puzzle.timeLeft);
      puzzle.timeLeft = 1;
      Phone.answer(-6);
      assertTrue(Phone.waitFor(() -> model.puzzle != puzzle && model.puzzle != null && !Phone.dialogOpen(), 5000));
      puzzle = model.puzzle;
      assertEquals(300, puzzle.timeLeft);
   }

   @Test
   public void b_movingTheLastPieceSolvesThePuzzle() throws Exception {
      Phone.holdLoop();
      assertEquals(-1, held());
      // Six presses of 42 reach piece 6, and 53 picks it up.
      keys(42, 6);
      PuzzleScreen.Token piece = piece(6);
      int x = piece.position[0], y = piece.position[1];
      keys(53, 1);
      assertEquals(6, held());
      // a touch left of the cursor moves it and the piece 1 px
      short[] cursor = (short[]) get("cursorPos");
      // The pointer argument packs x into the upper 16 bits and y into the lower: a touch 30 px
      // left of the cursor moves the piece from x to x - 1, one 30 px right moves it back to x.
      model.handleInput(0, cursor[0] - 30 << 16 | cursor[1]);
      assertEquals(x - 1, piece.position[0]);
      model.handleInput(0, cursor[0] + 30 << 16 | cursor[1]);
      assertEquals(x, piece.position[0]);
      keys(0, 1);
      // 1 px for five steps, then 4 px: 5 + 5 * 4 = 25 px up
      keys(-1, 10);
      assertEquals(y - 25, piece.position[1]);
      keys(53, 1);
      assertEquals(-1, held());
      // Dropping starts the animation at frame 1; one more frame leaves the piece back at y and
      // the model unable to act.
      assertEquals(1, ((PuzzleScreen.Animation) get("animation")).frame);
      keys(0, 1);
      assertFalse(model.canAct());
      assertEquals(y, piece.position[1]);
   }

   @Test
   public void c_turningAPieceSolvesTheLastPuzzleAndClearsTheLevel() throws Exception {
      keys(42, 6);
      keys(53, 1);
      assertEquals(5, held());
      PuzzleScreen.Token piece = piece(5);
      keys(51, 1);
      assertEquals(13, piece.direction);
      // a row without its pair after the last puzzle is no puzzle of its own
      PuzzleScreen.Animation animation = (PuzzleScreen.Animation) get("animation");
      // Repeating frame 0 as a fifth row adds a row without a pair; dropping the turned piece and
      // running 25 frames must still clear level 4 and store progress 5.
      animation.frames = new int[][]{animation.frames[0], animation.frames[1], animation.frames[2], animation.frames[3], animation.frames[0]};
      keys(53, 1);
      keys(0, 25);
      assertEquals(5, model.currentLevel[1]);
      assertEquals(5, model.progress[0]);
   }
}
