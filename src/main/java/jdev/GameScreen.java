package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game model: progress, the level in play (a tile map with its pieces, a Stage or a
 * PuzzleScreen), its geometry, events, cues and music. GameCanvas drives it once a frame through
 * handleInput and paints it through paint and paintFrame.
 */
public class GameScreen {
   /**
    * Directions 0 +y, 1 +x, 2 -y, 3 -x, 4 +x+y, 5 +x-y, 6 -x-y, 7 -x+y as {dx, dy}.
    */
   static int[][] directions = new int[][]{{0, 1}, {1, 0}, {0, -1}, {-1, 0}, {1, 1}, {1, -1}, {-1, -1}, {-1, 1}};
   /**
    * Modes 0, 1 and 2 hold 44, 12 and 50 levels, from these entries of the level table on.
    */
   final static short[] MODE_FIRST = new short[]{0, 44, 56};
   final static short[] MODE_LEVELS = new short[]{44, 12, 50};
   final static byte KIND_RUNNER = 5;
   final static byte KIND_PUZZLE = 6;
   /**
    * Stage categories 2 to 4 start type 0 pieces falling, idle and rising.
    */
   final static byte[] FIRST_STATE = new byte[]{Sprite.STATE_HALT, Sprite.STATE_IDLE, Sprite.STATE_ATTACK};
   GameCanvas core;
   TimerPanel player;
   Stage stage;
   PuzzleScreen puzzle;
   int redrawFlags;
   short[] viewBounds;
   int[] progress;
   int[] counters;
   int[] currentLevel;
   short[] levelCounts;
   boolean menuPending;
   boolean busy;
   /**
    * Frame ids of the first part of each icon entry, for the HUD icons.
    */
   int[] tileImages;
   // Filled by GameCanvas.loadGameData and cleared by resetModel.
   Vector objectList;
   Vector effectList;
   short[] imageIds;
   byte[] levelCache;
   int[][][] tileCache;
   String levelName;
   /**
    * [0] level kind (low nibble the stage category, high nibble unused), [1] runner difficulty or
    * first puzzle row, [2] shift of the tile field in a grid cell, [6..9] grid steps, [10] and
    * [11] tile width and height.
    */
   byte[] tileStepSize;
   /**
    * [0] time MMSS, [1] mask of the tile field, [2] items to pick up, [3] lives, [4] credit.
    */
   int[] levelValues;
   /**
    * The player's start cell.
    */
   short[] pointData;
   String[][] textTables;
   int[][] valueTables;
   /**
    * Per cell: the tile value from bit tileStepSize[2] on, a piece in bits 0-7 (1 + its index in
    * tileTypes[1]) and its event table in bits 8-11.
    */
   int[][] mapGrid;
   /**
    * [0][tile - 1] animation of a tile value, [1][k] animations of the level's special pieces.
    */
   byte[][] tileTypes;
   /**
    * [2..5] first and last visible column and row, [6..7] scroll offset added to world positions,
    * [8..11] map width, height, columns and rows.
    */
   short[] viewState;
   private Vector fields;
   private Random random;
   Player music;
   private int cue;
   private int covered;

   public GameScreen(GameCanvas core, int levelCount) {
      this.core = core;
      this.levelCounts = new short[levelCount];
      this.viewBounds = new short[]{0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight};
      this.progress = new int[3];
      this.counters = new int[1];
      this.currentLevel = new int[2];
      this.objectList = new Vector();
      this.effectList = new Vector();
      this.tileTypes = new byte[2][];
      this.viewState = new short[12];
      this.fields = new Vector();
      this.random = new Random();
      this.covered = -1;
      this.redrawFlags = 127;
      int[] icons = (int[])core.iconSprites.elementAt(1);
      this.tileImages = new int[icons.length];

      for(int i = 0; i < icons.length; ++i) {
         int part = icons[i] >> 31 != 0 ? core.frameTable[icons[i] & Integer.MAX_VALUE][0] : icons[i];
         this.tileImages[i] = part >> 20 & 2047;
      }

      core.loadFrames(9, core.animFrames, true);
   }

   /**
    * Record 1 holds the progress, records 2 to 4 a level left in modes 0 to 2. Reads the record
    * when data is null, else writes data there.
    */
   private byte[] record(int id, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore("catmid", true);

         while(store.getNextRecordID() <= id) {
            store.addRecord(null, 0, 0);
         }

         if (data != null) {
            store.setRecord(id, data, 0, data.length);
         } else {
            data = store.getRecord(id);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      return data;
   }

   /**
    * true reads the progress kept in the record store, false writes it.
    */
   void loadProgress(boolean load) {
      try {
         if (load) {
            byte[] data = this.record(1, null);
            if (data != null) {
               DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

               for(int i = 0; i < this.progress.length; ++i) {
                  this.progress[i] = in.readInt();
               }
            }
         } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            for(int i = 0; i < this.progress.length; ++i) {
               out.writeInt(this.progress[i]);
            }

            this.record(1, bytes.toByteArray());
         }
      } catch (Exception e) {
      }

   }

   /**
    * Plays raw block n of table 2 while sound is on; -1 only stops. A player that fails is dropped.
    */
   void loadMusic(int block, boolean loop) {
      try {
         if (this.music != null) {
            this.music.close();
            this.music = null;
         }

         if (block >= 0 && this.core.soundOn) {
            this.music = Manager.createPlayer(new ByteArrayInputStream(this.core.loadRawBlock(block)), "audio/midi");
            this.music.setLoopCount(loop ? -1 : 1);
            this.music.start();
         }
      } catch (Exception e) {
         this.music = null;
      }

   }

   /**
    * Starts the first unplayed level of a mode (0 story, 1 runner, 2 puzzle), or the level left
    * there through restoreState. A new story first shows its text.
    */
   boolean startLevel(int mode) {
      if (this.levelCounts.length < MODE_FIRST[mode] + MODE_LEVELS[mode]) {
         return false;
      }

      byte[] left = this.record(2 + mode, null);
      if (left != null && left.length > 0) {
         this.record(2 + mode, new byte[0]);
      } else {
         left = null;
      }

      if (mode == 0 && this.progress[0] == 0 && left == null) {
         this.core.runDialog(0);
      }

      return this.loadLevel(mode, left != null ? left[0] : this.progress[mode] % MODE_LEVELS[mode], left);
   }

   private boolean loadLevel(int mode, int level, byte[] left) {
      if (this.covered < 0) {
         this.applyTransition(0, null, null, null);
      }

      this.stage = null;
      this.puzzle = null;
      this.player = null;
      this.currentLevel[0] = mode;
      this.currentLevel[1] = level;
      int index = MODE_FIRST[mode] + level;
      this.core.clearVector(this.core.screenFrames);
      if (!this.core.loadGameData(index, this, true) || this.mapGrid == null) {
         this.applyTransition(this.covered + 1, null, null, null);
         return false;
      }

      this.levelCounts[index] = (short)this.levelValues[0];
      this.core.loadStringTable(0, this.fields);
      this.bitField(2, this.tileStepSize[0], true);
      this.counters[0] = 0;
      this.menuPending = false;
      this.busy = false;
      this.cue = 0;
      this.viewState[6] = this.viewState[7] = 0;
      int kind = this.stageCategory(this.bitField(2, 0, false));
      if (kind == KIND_RUNNER) {
         this.core.loadFrames(7, this.core.screenFrames, true);
         this.stage = new Stage(this, this.tileStepSize[1]);
      } else if (kind == KIND_PUZZLE) {
         this.puzzle = new PuzzleScreen(this, this.tileStepSize[1]);
      } else {
         this.buildPieces(kind);
      }

      try {
         if (left != null && this.player != null) {
            this.restore(left, true);
         }

         this.levelCache = this.snapshot();
      } catch (Exception e) {
      }

      this.redrawFlags = 127;
      this.applyTransition(this.covered + 1, null, null, null);
      return true;
   }

   /**
    * The player first, then one piece per grid cell that names one; a piece whose animation index
    * is -1 has no frames. Event 5 then starts each piece for the stage category, and pieces of
    * type 0, which take no events, get the first state of the category.
    */
   private void buildPieces(int kind) {
      this.tileCache = new int[this.tileTypes[0].length][][];

      for(int i = 0; i < this.tileCache.length; ++i) {
         this.tileCache[i] = this.core.animations[this.tileTypes[0][i]];
      }

      this.player = new TimerPanel(this);
      this.objectList.addElement(this.player);

      for(int row = 0; row < this.mapGrid.length; ++row) {
         for(int col = 0; col < this.mapGrid[row].length; ++col) {
            int piece = this.mapGrid[row][col] & 255;
            if (piece > 0) {
               Sprite sprite = new Sprite(this, 0, 0);
               byte anim = this.tileTypes[1][piece - 1];
               sprite.setup(col, row, anim < 0 ? null : this.core.animations[anim], anim < 0 ? 0 : this.core.animDurations[anim], this.mapGrid[row][col] >> 8 & 15, null);
               this.objectList.addElement(sprite);
            }
         }
      }

      byte anim = this.tileTypes[1][0];
      this.player.setup(this.pointData[0], this.pointData[1], this.core.animations[anim], this.core.animDurations[anim], 0, null);
      this.player.check(1, this.levelValues[0], true);
      this.player.check(2, this.levelValues[2], true);
      this.player.check(3, this.levelValues[3], true);
      this.player.check(5, this.levelValues[4], true);
      this.notifyPieces(5, 0, 0);

      for(int i = 0; i < this.objectList.size(); ++i) {
         Sprite sprite = (Sprite)this.objectList.elementAt(i);
         if (sprite.frames != null && (sprite.flags >> 4 & 63) == 0) {
            sprite.setState(0, FIRST_STATE[kind - 2]);
         }
      }

      this.followPosition(this.player.position[0], this.player.position[1], false, false);
   }

   /**
    * The level index, every piece as Sprite.save writes it, then the player's counters.
    */
   private byte[] snapshot() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(this.currentLevel[1]);

      for(int i = 0; i < this.objectList.size(); ++i) {
         ((Sprite)this.objectList.elementAt(i)).save(out);
      }

      if (this.player != null) {
         out.writeShort(this.player.timeCode);
         out.writeInt(this.player.count);
         out.writeByte(this.player.remaining);
         out.writeByte(this.player.credit);
      }

      return bytes.toByteArray();
   }

   private void restore(byte[] data, boolean withCounters) throws Exception {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 1, data.length - 1));

      for(int i = 0; i < this.objectList.size(); ++i) {
         ((Sprite)this.objectList.elementAt(i)).load(in);
      }

      if (withCounters) {
         this.player.timeCode = in.readShort();
         this.player.count = in.readInt();
         this.player.remaining = in.readByte();
         this.player.credit = in.readByte();
      }

      this.redrawFlags = 127;
   }

   /**
    * One frame of play; true when play goes back to the title.
    */
   boolean handleInput(int key, int pointer) {
      if (this.busy) {
         this.applyTransition(3, null, null, null);
         this.busy = false;
      }

      ++this.counters[0];
      if (this.cue == 0) {
         if (this.stage != null) {
            this.stage.handleInput(key, pointer);
         } else if (this.puzzle != null) {
            this.puzzle.handleTouch(key, pointer);
         } else if (this.player != null) {
            this.player.updateTimer();

            for(int i = 0; i < this.objectList.size(); ++i) {
               Sprite sprite = (Sprite)this.objectList.elementAt(i);
               if (sprite == this.player) {
                  sprite.update(-1, key, pointer);
               } else {
                  sprite.update(-1, 0, 0);
               }
            }

            // Type 0 pieces follow themselves as they move; the view stays on the player, except in
            // stage category 4, where it drifts on its own.
            if (this.stageCategory(this.bitField(2, 0, false)) != 4) {
               this.followPosition(this.player.position[0], this.player.position[1], false, false);
            }

            for(int i = 0; i < this.objectList.size(); ++i) {
               ((Sprite)this.objectList.elementAt(i)).updateVisible(this.viewBounds);
            }
         } else {
            return true;
         }

         // A solved puzzle with another one behind its transition goes on.
         if (this.busy) {
            this.cue = 0;
         }

         // The piece's own STATE_CHASE ends the level; in stage category 2 it is also the end of
         // the time.
         if (this.menuPending && this.cue == 0) {
            this.cue = this.player != null && this.player.timeCode == 0 ? 14 : 13;
         }
      }

      for(int i = this.effectList.size() - 1; i >= 0; --i) {
         int[] effect = (int[])this.effectList.elementAt(i);
         if (++effect[1] > 20) {
            this.effectList.removeElementAt(i);
         }

         this.redrawFlags |= 4;
      }

      if (this.cue != 0 && this.effectList.isEmpty()) {
         return this.endLevel(this.cue == 13);
      }

      if (this.redrawFlags != 0) {
         this.core.refresh();
         this.redrawFlags = 0;
      }

      return false;
   }

   /**
    * Cleared: the progress of the mode rises and is kept, and the next level starts. Lost: again
    * or the title. True when play goes back to the title.
    */
   private boolean endLevel(boolean cleared) {
      this.loadMusic(-1, false);
      int mode = this.currentLevel[0];
      int level = this.currentLevel[1];
      if (cleared) {
         if (this.progress[mode] <= level) {
            this.progress[mode] = level + 1;
            this.loadProgress(false);
         }

         if (level + 1 < MODE_LEVELS[mode]) {
            this.applyTransition(2, null, null, this.player);
            return !this.loadLevel(mode, level + 1, null);
         }
      } else if (this.core.showDialogResult(this.levelName + "\n" + this.core.getMessage(6, 1), new String[]{this.core.getMessage(6, 2), this.core.getMessage(6, 3)}) == 0) {
         return !this.loadLevel(mode, level, null);
      }

      this.leaveLevel();
      return true;
   }

   private void leaveLevel() {
      this.core.resetModel(this);
      this.stage = null;
      this.puzzle = null;
      this.player = null;
      this.cue = 0;
   }

   /**
    * Types 0 to 5 of GameCanvas.runTransition. Types 2 and 3 close on and open from position, or
    * the screen position of focus, or the screen centre.
    */
   void applyTransition(int type, short[] position, int[] overlay, Sprite focus) {
      if (position == null) {
         position = new short[]{(short)(GameCanvas.screenWidth / 2), (short)(GameCanvas.screenHeight / 2)};
         if (focus != null) {
            position[0] = (short)(focus.position[0] + this.viewState[6]);
            position[1] = (short)(focus.position[1] + this.viewState[7]);
         }
      }

      this.core.runTransition(type, position, overlay);
      this.covered = type % 2 == 0 ? type : -1;
   }

   /**
    * True while a transition between two puzzles is pending; the in-game menu waits for it.
    */
   boolean canAct() {
      return this.busy;
   }

   /**
    * In-game menu entry 0: play goes on with a full redraw.
    */
   void onTick(int entry) {
      this.core.resetInput();
      this.redrawFlags = 127;
   }

   /**
    * In-game menu entry 3, confirmed: keep (when asked) the level for the next start of its mode,
    * and leave it.
    */
   boolean restoreState(boolean keep) {
      if (!this.core.checkFlag(this.core.getMessage(6, 4))) {
         return false;
      }

      try {
         if (keep) {
            this.record(2 + this.currentLevel[0], this.snapshot());
         }
      } catch (Exception e) {
      }

      this.loadMusic(-1, false);
      this.leaveLevel();
      return true;
   }

   void paint(Graphics g) {
      this.paintFrame(g, this.viewBounds);
      if (this.player != null) {
         this.player.drawScreen(g);
      }

      for(int i = 0; i < this.effectList.size(); ++i) {
         int[] effect = (int[])this.effectList.elementAt(i);
         this.core.drawSpriteGroup(g, this.hintLines(effect[0]), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, effect[1], -1, null);
      }

      this.core.drawVectorFrame(g, this.core.iconSprites, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2, 4, 0, null);
   }

   /**
    * The game view inside area (left, top, right, bottom); with no level, the backdrop in
    * screenFrames.
    */
   void paintFrame(Graphics g, short[] area) {
      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      g.setColor(0);
      g.fillRect(area[0], area[1], area[2] - area[0], area[3] - area[1]);
      if (this.stage != null) {
         this.stage.render(g);
      } else if (this.puzzle != null) {
         this.puzzle.paint(g);
      } else if (this.player != null) {
         for(int row = Math.max(0, this.viewState[3]); row <= this.viewState[5] && row < this.mapGrid.length; ++row) {
            for(int col = Math.max(0, this.viewState[2]); col <= this.viewState[4] && col < this.mapGrid[row].length; ++col) {
               int tile = this.tileAt(col, row);
               if (tile > 0) {
                  short[] centre = this.viewRect(col, row, null);
                  this.core.drawSpriteGroup(g, this.tileCache[tile - 1][0], centre[0] + this.viewState[6], centre[1] + this.viewState[7], this.counters[0], -1, area);
               }
            }
         }

         Sprite[] sorted = new Sprite[this.objectList.size()];
         this.objectList.copyInto(sorted);

         for(int i = 1; i < sorted.length; ++i) {
            for(int j = i; j > 0 && sorted[j - 1].getDepth(0) > sorted[j].getDepth(0); --j) {
               Sprite swap = sorted[j];
               sorted[j] = sorted[j - 1];
               sorted[j - 1] = swap;
            }
         }

         for(int i = 0; i < sorted.length; ++i) {
            sorted[i].paint(g, area);
            sorted[i].paintOverlay(g, area);
         }
      } else {
         this.core.drawVectorFrame(g, this.core.screenFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1, area);
      }

   }

   /**
    * Ends the level (13 cleared, 14 lost) once its effect has shown; with goesOn, a life is lost
    * and the level restarts from its start.
    */
   void playCue(int id, boolean goesOn) {
      if (!goesOn && this.cue == id) {
         return;
      }

      this.effectList.addElement(new int[]{id, 0});
      if (!goesOn) {
         this.cue = id;
      } else {
         try {
            this.restore(this.levelCache, false);
         } catch (Exception e) {
         }

         this.player.check(2, this.levelValues[2], true);
      }

      this.redrawFlags = 127;
   }

   /**
    * The frames of an effect of frame set 6; a composite entry's parts play one after another.
    */
   int[] hintLines(int type) {
      int[] entries = (int[])this.core.effectSprites.elementAt(1);
      int entry = entries[type % entries.length];
      return entry >> 31 != 0 ? this.core.frameTable[entry & Integer.MAX_VALUE] : new int[]{entry};
   }

   int randomInt(int n) {
      return n <= 0 ? 0 : this.random.nextInt(n);
   }

   int stageCategory(int kind) {
      return kind & 15;
   }

   /**
    * Field slot of record 0 of the bit-field table: 1 the held puzzle piece, 2 the level kind.
    */
   int bitField(int slot, int value, boolean write) {
      return this.queryValue(0, slot, value, write);
   }

   /**
    * A field of a record of the bit-field table (table 1, entry 0); record -1 is the level's own
    * record, whose field k is the value of event table k.
    */
   int queryValue(int record, int field, int value, boolean write) {
      return this.core.readWriteBits(this.fields, record < 0 ? 1 : record, field, value, null, write);
   }

   /**
    * Entry layout: bits 28-31 action (1 handleEvent, 2 playCue ending the level, 3 setState), 24-27
    * its argument (the event type, the cue, the direction), 20-23 the event, 16-19 the global value
    * and 12-15 the value it needs (0 any), 0-11 the target of handleEvent or the new state. True
    * when an action ended the level.
    */
   boolean triggerEvent(int[] table, int event, int value, int global, String[] targets, Sprite sprite) {
      boolean ended = false;

      for(int i = 0; table != null && i < table.length; ++i) {
         int entry = table[i];
         int need = entry >> 12 & 15;
         int needGlobal = entry >> 16 & 15;
         if ((entry >> 20 & 15) == event && (need == 0 || need == value) && (needGlobal == 0 || needGlobal == global)) {
            switch(entry >>> 28) {
            case 1:
               sprite.handleEvent(entry >> 24 & 15, entry & 4095, 0);
               break;
            case 2:
               this.playCue(entry >> 24 & 15, false);
               ended = true;
               break;
            case 3:
               sprite.setState(entry >> 24 & 15, entry & 4095);
               break;
            default:
               break;
            }
         }
      }

      return ended;
   }

   void notifyPieces(int event, int act, int alarm) {
      for(int i = 0; i < this.objectList.size(); ++i) {
         ((Sprite)this.objectList.elementAt(i)).update(event, act, alarm);
      }

   }

   short[] stepPosition(int x, int y, int step, int dir) {
      if (dir < 0 || dir >= directions.length) {
         return new short[]{(short)x, (short)y};
      }

      return new short[]{(short)(x + step * directions[dir][0]), (short)(y + step * directions[dir][1])};
   }

   private static int floorDiv(int a, int b) {
      return a >= 0 ? a / b : (a - b + 1) / b;
   }

   /**
    * Pixel to cell with toCell, else pixel to the centre of its cell.
    */
   short[] computeRect(int x, int y, short[] out, boolean toCell) {
      if (out == null) {
         out = new short[2];
      }

      int det = this.tileStepSize[6] * this.tileStepSize[8] - this.tileStepSize[7] * this.tileStepSize[9];
      int col = floorDiv(x * this.tileStepSize[8] - y * this.tileStepSize[9], det);
      int row = floorDiv(y * this.tileStepSize[6] - x * this.tileStepSize[7], det);
      if (!toCell) {
         return this.viewRect(col, row, out);
      }

      out[0] = (short)col;
      out[1] = (short)row;
      return out;
   }

   /**
    * The tile value of a cell: its field from bit tileStepSize[2] on, under the mask levelValues[1].
    */
   private int tileAt(int col, int row) {
      return this.mapGrid[row][col] >> this.tileStepSize[2] & this.levelValues[1];
   }

   /**
    * Cell to the pixel at its centre, into out when given.
    */
   short[] viewRect(int col, int row, short[] out) {
      if (out == null) {
         out = new short[2];
      }

      out[0] = (short)(col * this.tileStepSize[6] + row * this.tileStepSize[9] + this.tileStepSize[10] / 2);
      out[1] = (short)(row * this.tileStepSize[8] + col * this.tileStepSize[7] + this.tileStepSize[11] / 2);
      return out;
   }

   /**
    * The first other piece whose checkHit holds for the box, else self where the map blocks it,
    * else null. Outside the map blocks; a tile blocks with the half size of its animation flags.
    */
   Sprite findSprite(int x, int y, int halfW, int halfH, Sprite self, boolean withMap) {
      short[] box = new short[]{(short)(x - halfW), (short)(y - halfH), (short)(x + halfW), (short)(y + halfH)};

      for(int i = 0; i < this.objectList.size(); ++i) {
         Sprite sprite = (Sprite)this.objectList.elementAt(i);
         if (sprite != self && sprite.checkHit(box, x, y)) {
            return sprite;
         }
      }

      if (withMap) {
         short[] first = this.computeRect(box[0], box[1], null, true);
         short[] last = this.computeRect(box[2] - 1, box[3] - 1, null, true);

         for(int row = first[1]; row <= last[1]; ++row) {
            for(int col = first[0]; col <= last[0]; ++col) {
               if (row < 0 || col < 0 || row >= this.mapGrid.length || col >= this.mapGrid[row].length) {
                  return self;
               }

               int tile = this.tileAt(col, row);
               if (tile > 0) {
                  int flags = this.core.animDurations[this.tileTypes[0][tile - 1]];
                  short[] centre = this.viewRect(col, row, null);
                  int tileW = flags >> 16 & 255;
                  int tileH = flags >> 24 & 255;
                  if (tileW > 0 && box[0] < centre[0] + tileW && centre[0] - tileW < box[2] && box[1] < centre[1] + tileH && centre[1] - tileH < box[3]) {
                     return self;
                  }
               }
            }
         }
      }

      return null;
   }

   /**
    * Keeps the point in view, a sixth of the screen below the centre.
    */
   void followPosition(int x, int y, boolean clampX, boolean clampY) {
      this.scrollView(x, y - GameCanvas.screenHeight / 6, clampX, clampY, false);
   }

   /**
    * Puts the world point at the screen centre, kept inside the map on the clamped axes; redraw asks
    * for a full redraw.
    */
   void scrollView(int x, int y, boolean clampX, boolean clampY, boolean redraw) {
      int offsetX = GameCanvas.screenWidth / 2 - x;
      int offsetY = GameCanvas.screenHeight / 2 - y;
      if (clampX) {
         offsetX = Math.max(Math.min(offsetX, 0), GameCanvas.screenWidth - this.viewState[8]);
      }

      if (clampY) {
         offsetY = Math.max(Math.min(offsetY, 0), GameCanvas.screenHeight - this.viewState[9]);
      }

      this.viewState[6] = (short)offsetX;
      this.viewState[7] = (short)offsetY;
      short[] first = this.computeRect(-offsetX, -offsetY, null, true);
      short[] last = this.computeRect(GameCanvas.screenWidth - 1 - offsetX, GameCanvas.screenHeight - 1 - offsetY, null, true);
      this.viewState[2] = first[0];
      this.viewState[3] = first[1];
      this.viewState[4] = last[0];
      this.viewState[5] = last[1];
      this.redrawFlags |= redraw ? 127 : 2;
   }
}
