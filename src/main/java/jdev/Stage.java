/*
 * Runs one timed stage in which the player rides three horizontally scrolling runner strips
 * stacked up the screen. The player must stay on a runner's hit box, avoid harmful shots and
 * collect five kind-6 shots before the safe zone at the top will let it in. handleInput is the
 * per-tick step: it moves floaters, then runners, then shots, and the player last, so the player
 * is tested against positions already updated for that tick. All inner classes share the enclosing
 * game, its tick counter counters[0] (read modulo to pace spawning, animation and movement), and
 * the Stage lists. After construction, timeLeft and combo change only through the player's
 * moveWithInput, whose true result tells the caller the stage has ended.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Stage
{
  /**
   * Expected to be 1 to 3 by setState's tables: the ±1 states use speed 2 only at difficulty 3,
   * and at any other value the ±2 and ±3 states keep the previous target velocity.
   */
  byte difficulty;
  /**
   * Three Runner strips indexed by lane; lane 2 is also read for the safe zone width and for shot
   * spawn positions.
   */
  Vector runners;
  Player2 player;
  /**
   * Count of kind-6 shots caught; at 5 or more the safe zone opens and render switches the goal
   * marker sequence.
   */
  short combo;
  /**
   * Live Shot objects; updateShots spawns while fewer than three exist and removes a shot when its
   * advance returns true.
   */
  Vector shots;
  // remaining time packed as minutes * 100 + seconds
  short timeLeft;
  /**
   * Stored as {left, top, right, bottom}, the same order as every box passed to intersectRects in
   * this class.
   */
  short[] safeZone;
  GameScreen game;
  /**
   * Background sprites that rise from below the screen; updateFloaters keeps at most four.
   */
  Vector floaters;
  
  /**
   * Runners are built before lane 2's halfWidth is read, and the player before its packed height
   * is read, because both values feed safeZone.
   */
  public Stage(final GameScreen game, final int difficulty) {
    this.floaters = new Vector();
    this.runners = new Vector();
    this.player = null;
    this.shots = new Vector();
    this.timeLeft = 0;
    this.combo = 0;
    // Starts as a full-width band 10 high; its x edges and bottom are replaced once the runners
    // and player exist.
    this.safeZone = new short[] { 0, 0, GameCanvas.screenWidth, 10 };
    this.difficulty = 0;
    this.game = game;
    for (int i = 0; i < 3; ++i) {
        final Runner runner = new Runner(i);
        this.runners.addElement(runner);
    }
    this.player = new Player2();
    final Runner runner2 = (Runner)this.runners.elementAt(2);
    // Example: with screenWidth 240 and halfWidth 40 the zone spans x 80 to 160, the same strip
    // Runner.render clips lane 2 to.
    this.safeZone[0] = (short)(GameCanvas.screenWidth / 2 - runner2.halfWidth);
    this.safeZone[2] = (short)(GameCanvas.screenWidth / 2 + runner2.halfWidth);
    // Bits 24-31 of the player's packed settings are its height, the field moveWithInput also
    // uses, so the zone reaches down from y 0 by one player height.
    this.safeZone[3] = (short)(this.player.imageId >> 24 & 0xFF);
    // Two minutes and zero seconds in the minutes * 100 + seconds form.
    this.timeLeft = 200;
    this.difficulty = (byte)difficulty;
    this.game.core.resetInput();
  }
  
  /**
   * Draws back to front: background frame, floaters, runner strips, shots, goal marker, player and
   * then the HUD, so later items cover earlier ones.
   */
  void render(final Graphics graphics) {
    this.game.core.drawVectorFrame(graphics, this.game.core.screenFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1, null);
    for (int i = 0; i < this.floaters.size(); ++i) {
        final Floater floater = (Floater)this.floaters.elementAt(i);
        floater.render(graphics);
    }
    for (int j = 0; j < this.runners.size(); ++j) {
        final Runner runner = (Runner)this.runners.elementAt(j);
        runner.render(graphics);
    }
    for (int k = 0; k < this.shots.size(); ++k) {
        final Shot shot = (Shot)this.shots.elementAt(k);
        shot.render(graphics);
    }
    // The goal marker's animation comes from tileTypes[1][7]; its sequence 0 is drawn once combo
    // reaches 5 and sequence 1 before that, with the tick counter as the frame.
    final byte goalAnim = this.game.tileTypes[1][7];
    if (this.combo >= 5) {
        this.game.core.drawSpriteGroup(graphics, this.game.core.animations[goalAnim][0], GameCanvas.screenWidth / 2, 9, this.game.counters[0], -1, null);
    }
    else {
        this.game.core.drawSpriteGroup(graphics, this.game.core.animations[goalAnim][1], GameCanvas.screenWidth / 2, 9, this.game.counters[0], -1, null);
    }
    this.player.render(graphics);
    // Clock and combo share one baseline 10 pixels above the bottom edge, the clock 2 pixels from
    // the left and the combo 2 pixels from the right.
    this.drawHud(graphics, 2, GameCanvas.screenHeight - 10, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 10);
  }
  
  /**
   * Builds the clock text digit by digit from the packed timeLeft. Example: 159 gives the digits
   * 0, 1, 5, 9 through divisors 1000, 100, 10 and 1, which become the text 01-59.
   */
  private void drawHud(final Graphics graphics, final int clockX, final int clockY, final int comboX, final int comboY) {
    String clock = "";
    int divisor = 1000;
    // four digits of the clock with a separator after the minutes
    for (int i = 0; i < 4; ++i) {
        clock = clock + this.timeLeft / divisor % 10;
        if (i == 1) {
            clock += "-";
        }
        divisor /= 10;
    }
    this.game.core.drawNumberText(graphics, clockX, clockY, clock, false, null, 9463332);
    this.game.core.drawNumberText(graphics, comboX, comboY, "" + this.combo, true, null, 9463332);
  }
  
  /**
   * The per-tick update; key and pointer go to the player unchanged. Returns true when the player
   * reports the stage over, and otherwise sets redrawFlags to 127, its low seven bits.
   */
  protected boolean handleInput(final int key, final int pointer) {
    // Floaters, runners and shots move before the player, so the carry and collision checks in
    // moveWithInput see this tick's positions.
    this.updateFloaters();
    for (int i = 0; i < this.runners.size(); ++i) {
        final Runner runner = (Runner)this.runners.elementAt(i);
        runner.update();
    }
    this.updateShots();
    if (this.player.moveWithInput(key, pointer)) {
        // A true result comes from the early return after the death animation ended (frameIndex
        // -1) or from entering the open safe zone while idle (0) or walking (1 to 4). Cue 13
        // therefore plays only for a win made while walking.
        if (this.player.frameIndex > 0) {
            this.game.playCue(13, false);
        }
        return true;
    }
    this.game.redrawFlags = 127;
    return false;
  }
  
  /**
   * Spawns at most one shot on every tenth tick while fewer than three are live, then advances
   * every shot.
   */
  private void updateShots() {
    if (this.game.counters[0] % 10 == 0 && this.shots.size() < 3) {
      Shot shot = null;
      // The kind is 6, the pickup that raises combo, unless the nested randomInt draw returns 1;
      // in that case the kind is randomInt(5) + 1, and any kind other than 6 starts the player's
      // death on contact.
      if (this.game.randomInt(3 + this.game.randomInt(2)) != 1) {
          // The spawn x is drawn within the horizontal span of lane 2's first hit box, at y 0.
          // This needs lane 2 to have at least one hit box, or elementAt(0) throws.
          final short[] box = (short[])((Runner)this.runners.elementAt(2)).hitBoxes.elementAt(0);
          shot = new Shot(6, this.game.randomInt(box[2] - box[0]) + box[0], 0);
      }
      else {
          final short[] box = (short[])((Runner)this.runners.elementAt(2)).hitBoxes.elementAt(0);
          shot = new Shot(this.game.randomInt(5) + 1, this.game.randomInt(box[2] - box[0]) + box[0], 0);
      }
      this.shots.addElement(shot);
    }
    for (int i = 0; i < this.shots.size(); ++i) {
      final Shot shot = (Shot)this.shots.elementAt(i);
      if (shot.advance()) {
          // Removing by identity and stepping i back keeps the shot that shifts into slot i from
          // being skipped.
          this.shots.removeElement(shot);
          --i;
      }
    }
  }
  
  /**
   * Spawns one floater on every fifth tick while fewer than four exist, then moves each; a floater
   * removes itself from this list once it has passed the top.
   */
  protected void updateFloaters() {
    if (this.game.counters[0] % 5 == 0 && this.floaters.size() < 4) {
        final Floater floater = new Floater();
        this.floaters.addElement(floater);
    }
    for (int i = 0; i < this.floaters.size(); ++i) {
        ((Floater)this.floaters.elementAt(i)).move();
    }
  }
  
  /**
   * Called only from the player's moveWithInput, so the clock runs only while the player is
   * active. The fields are unpacked every call, but only every twentieth tick changes anything.
   */
  private void tickClock() {
      if (this.timeLeft == 0) {
          return;
      }
      int minutes = this.timeLeft / 100 % 100;
      int seconds = this.timeLeft % 100;
      if (this.game.counters[0] % 20 != 0) {
          return;
      }
      // Borrows a minute when seconds drop below zero. Example: 200 becomes 1 minute 59, stored as
      // 159, and 100 becomes 59. Zero never gets this far, so with minutes at 0 the seconds are at
      // least 1 and never go negative.
      if (--seconds < 0 && minutes > 0) {
          seconds = 59;
          --minutes;
      }
      this.timeLeft = (short)(minutes * 100 + seconds);
      // loadMusic(1) is requested again on each decrement from 10 seconds down to 0, eleven calls
      // in all.
      if (minutes == 0 && seconds <= 10) {
        this.game.loadMusic(1, false);
      }
  }
  
  /**
   * One horizontally scrolling strip at a fixed height. Its speed swings through states -3 to 3
   * paced by stateTimer, and its hit boxes, fixed at screen centre, are what the player must stand
   * on.
   */
  class Runner
  {
    /**
     * Scroll offset of the strip's repeating sprite; update keeps it strictly within two
     * halfWidths of screen centre.
     */
    short centerX;
    /**
     * -1 while velocity is still ramping toward targetVelocity; otherwise it counts down once per
     * paced update, and the next state starts when it reaches 0.
     */
    byte stateTimer;
    /**
     * Picks which neighbouring state the timer leads to; set on leaving state 3 and cleared on
     * leaving state -3.
     */
    boolean reversed;
    /**
     * Vertical anchor for all of this lane's drawing and hit boxes.
     */
    short baseY;
    byte spriteId;
    /**
     * Pixels added to centerX per paced update; the player standing on this runner is moved by the
     * same amount.
     */
    byte velocity;
    byte halfWidth;
    /**
     * spriteId is drawn scrolling and clipped, while altSpriteId is drawn fixed at centre and
     * supplies the hit boxes.
     */
    byte altSpriteId;
    /**
     * 0 is the bottom strip and 2 the highest; the lane selects sprites, baseY and hold times.
     */
    byte lane;
    byte state;
    byte targetVelocity;
    Vector hitBoxes;
    
    /**
     * Reads entry list 1 of screenFrames. Each entry is either one packed part or, when its top
     * bit is set, an index (low 31 bits) into frameTable that gives a list of parts. A part holds
     * a sprite number in bits 20-30 and x and y offsets in bits 10-19 and 0-9.
     */
    public Runner(final int lane) {
        this.baseY = 0;
        this.centerX = 0;
        this.halfWidth = 0;
        this.velocity = 0;
        this.targetVelocity = 0;
        this.stateTimer = -1;
        this.state = 0;
        this.lane = 0;
        this.reversed = false;
        this.spriteId = 0;
        this.altSpriteId = 0;
        this.hitBoxes = new Vector();
        final int[] entries = (int[])Stage.this.game.core.screenFrames.elementAt(1);
        this.lane = (byte)lane;
        int[] parts = new int[1];
        switch (lane) {
            case 0: {
                parts = new int[] { entries[1] };
                // An int shifted right by 31 is 0 or -1, so this tests the sign bit.
                if (parts[0] >> 31 != 0) {
                    parts = Stage.this.game.core.frameTable[parts[0] & Integer.MAX_VALUE];
                }
                // Sprite numbers are doubled because spriteTable holds two ints per sprite; the
                // second packs width in bits 12-23 and height in bits 0-11. Only the first part's
                // width sets halfWidth.
                final int spriteIndex = (parts[0] >> 20 & 0x7FF) << 1;
                this.halfWidth = (byte)((Stage.this.game.core.spriteTable[spriteIndex + 1] >> 12 & 0xFFF) / 2);
                // Lane 0 sits on the bottom edge; lanes 1 and 2 sit 102 and 236 pixels higher.
                this.baseY = GameCanvas.screenHeight;
                this.centerX = (short)(GameCanvas.screenWidth / 2);
                this.spriteId = 1;
                this.altSpriteId = 2;
                break;
            }
            case 1: {
                parts = new int[] { entries[3] };
                if (parts[0] >> 31 != 0) {
                    parts = Stage.this.game.core.frameTable[parts[0] & Integer.MAX_VALUE];
                }
                final int spriteIndex = (parts[0] >> 20 & 0x7FF) << 1;
                this.halfWidth = (byte)((Stage.this.game.core.spriteTable[spriteIndex + 1] >> 12 & 0xFFF) / 2);
                this.baseY = (short)(GameCanvas.screenHeight - 102);
                this.centerX = (short)(GameCanvas.screenWidth / 2);
                this.spriteId = 3;
                this.altSpriteId = 4;
                break;
            }
            case 2: {
                parts = new int[] { entries[5] };
                if (parts[0] >> 31 != 0) {
                    parts = Stage.this.game.core.frameTable[parts[0] & Integer.MAX_VALUE];
                }
                final int spriteIndex = (parts[0] >> 20 & 0x7FF) << 1;
                this.halfWidth = (byte)((Stage.this.game.core.spriteTable[spriteIndex + 1] >> 12 & 0xFFF) / 2);
                this.baseY = (short)(GameCanvas.screenHeight - 236);
                this.centerX = (short)(GameCanvas.screenWidth / 2);
                this.spriteId = 5;
                this.altSpriteId = 6;
                break;
            }
        }
        // Hit boxes come from the parts of the fixed altSpriteId entry, skipping part 0. An entry
        // without the top bit has only one part and yields no hit boxes.
        parts = new int[] { entries[this.altSpriteId] };
        if (parts[0] >> 31 != 0) {
            parts = Stage.this.game.core.frameTable[parts[0] & Integer.MAX_VALUE];
        }
        for (int i = 1; i < parts.length; ++i) {
          final int spriteIndex = (parts[i] >> 20 & 0x7FF) << 1;
          final short[] box = new short[4];
          // Offsets are 10-bit fields biased by 512, so a field of 532 means +20 and 500 means
          // -12.
          final int offsetX = (parts[i] >> 10 & 0x3FF) - 512;
          final int offsetY = (parts[i] & 0x3FF) - 512;
          final int width = Stage.this.game.core.spriteTable[spriteIndex + 1] >> 12 & 0xFFF;
          final int height = Stage.this.game.core.spriteTable[spriteIndex + 1] & 0xFFF;
          // Each box is centred on the part's offset from (centerX, baseY). centerX is still the
          // screen centre here, so the boxes stay where altSpriteId is drawn and never scroll.
          // Example: centre 120, offset +20 and width 40 give left 120 and right 160.
          box[0] = (short)(this.centerX + offsetX - width / 2);
          box[1] = (short)(this.baseY + offsetY - height / 2);
          box[2] = (short)(box[0] + width);
          box[3] = (short)(box[1] + height);
          this.hitBoxes.addElement(box);
        }
        // Starts at rest: state 0, target 0, timer -1.
        this.setState(0);
    }
    
    /**
     * Draws the scrolling sprite clipped to centre ± halfWidth. When the scroll offset is off
     * centre, a second copy one strip width (2 * halfWidth) to the other side fills the gap, so
     * the strip appears to scroll continuously.
     */
    void render(final Graphics graphics) {
        final short[] clip = { (short)(GameCanvas.screenWidth / 2 - this.halfWidth), 0, (short)(GameCanvas.screenWidth / 2 + this.halfWidth), GameCanvas.screenHeight };
        Stage.this.game.core.drawVectorFrame(graphics, Stage.this.game.core.screenFrames, this.centerX, this.baseY, this.spriteId, -1, clip);
        if (this.centerX < GameCanvas.screenWidth / 2) {
            Stage.this.game.core.drawVectorFrame(graphics, Stage.this.game.core.screenFrames, this.centerX + this.halfWidth * 2, this.baseY, this.spriteId, -1, clip);
        }
        if (this.centerX > GameCanvas.screenWidth / 2) {
            Stage.this.game.core.drawVectorFrame(graphics, Stage.this.game.core.screenFrames, this.centerX - this.halfWidth * 2, this.baseY, this.spriteId, -1, clip);
        }
        // The altSpriteId frame is drawn unclipped at centre, where the hit boxes are.
        Stage.this.game.core.drawVectorFrame(graphics, Stage.this.game.core.screenFrames, GameCanvas.screenWidth / 2, this.baseY, this.altSpriteId, -1, null);
        // Lane 0 also draws frame 8 just outside each side of its strip, 34 pixels above baseY.
        // The left one uses sub-frame 0 while state is negative and the right one while state is
        // positive.
        if (this.lane == 0) {
            Stage.this.game.core.drawVectorFrame(graphics, Stage.this.game.core.screenFrames, GameCanvas.screenWidth / 2 - this.halfWidth - 3, this.baseY - 34, 8, (this.state < 0) ? 0 : 1, null);
            Stage.this.game.core.drawVectorFrame(graphics, Stage.this.game.core.screenFrames, GameCanvas.screenWidth / 2 + this.halfWidth + 3, this.baseY - 34, 8, (this.state > 0) ? 0 : 1, null);
        }
    }
    
    /**
     * Tests the box against each hit box in turn, using a fresh copy each time, and stops at the
     * first overlap; with no hit boxes the result is false.
     */
    protected boolean collidesWith(final short[] box) {
      for (int i = 0; i < this.hitBoxes.size(); ++i) {
        final short[] hitBox = (short[])this.hitBoxes.elementAt(i);
        final short[] overlap = new short[hitBox.length];
        for (int j = 0; j < hitBox.length; ++j) {
          overlap[j] = hitBox[j];
        }
        if (Stage.this.game.core.intersectRects(box, overlap)) {
          return true;
        }
      }
      return false;
    }
    
    /**
     * Runs only on every third tick. Each state ramps velocity one step per update toward
     * targetVelocity; once the two match and stateTimer is still -1, a hold time is set from the
     * state and lane. When the timer reaches 0, setState moves to a neighbouring state.
     */
    void update() {
      if (Stage.this.game.counters[0] % 3 != 0) {
        return;
      }
      if (this.stateTimer > 0) {
        --this.stateTimer;
      }
      // Unreversed, states climb 0, 1, 2, 3. State 3 sets reversed and falls back through 2, 1 and
      // 0 to -1, -2 and -3. State -3 clears reversed, and the states climb through -2 and -1 back
      // to 0, so the target speed swings between the ±3 states.
      switch (this.state) {
        case 0: {
          // The rest state holds for 20 updates (60 ticks) on every lane.
          if (this.stateTimer == 0) {
            if (this.reversed) {
              this.setState(-1);
            }
            else {
              this.setState(1);
            }
          }
          else {
            // Example: entering state 1 at difficulty 1 from rest, the first update makes velocity
            // 1, equal to the target, and starts a 15-update hold on lane 0.
            if (this.velocity < this.targetVelocity && ++this.velocity > this.targetVelocity) {
              this.velocity = this.targetVelocity;
            }
            if (this.velocity > this.targetVelocity && --this.velocity < this.targetVelocity) {
              this.velocity = this.targetVelocity;
            }
            if (this.stateTimer < 0 && this.velocity == this.targetVelocity) {
              switch (this.lane) {
                case 0: {
                  this.stateTimer = 20;
                  break;
                }
                case 1: {
                  this.stateTimer = 20;
                  break;
                }
                case 2: {
                  this.stateTimer = 20;
                  break;
                }
              }
            }
            break;
          }
          break;
        }
        case 1: {
          if (this.stateTimer == 0) {
            if (this.reversed) {
              this.setState(0);
            }
            else {
              this.setState(2);
            }
          }
          else {
            if (this.velocity < this.targetVelocity && ++this.velocity > this.targetVelocity) {
              this.velocity = this.targetVelocity;
            }
            if (this.velocity > this.targetVelocity && --this.velocity < this.targetVelocity) {
              this.velocity = this.targetVelocity;
            }
            if (this.stateTimer < 0 && this.velocity == this.targetVelocity) {
              // Holds shorten with speed and with lane height: ±1 holds 15, 13 or 12 updates for
              // lanes 0, 1 and 2, ±2 holds 12, 10 or 8, and ±3 holds 10, 8 or 5.
              switch (this.lane) {
                case 0: {
                  this.stateTimer = 15;
                  break;
                }
                case 1: {
                  this.stateTimer = 13;
                  break;
                }
                case 2: {
                  this.stateTimer = 12;
                  break;
                }
              }
            }
            break;
          }
          break;
        }
        case 2: {
          if (this.stateTimer == 0) {
            if (this.reversed) {
              this.setState(1);
            }
            else {
              this.setState(3);
            }
          }
          else {
            if (this.velocity < this.targetVelocity && ++this.velocity > this.targetVelocity) {
              this.velocity = this.targetVelocity;
            }
            if (this.velocity > this.targetVelocity && --this.velocity < this.targetVelocity) {
              this.velocity = this.targetVelocity;
            }
            if (this.stateTimer < 0 && this.velocity == this.targetVelocity) {
              switch (this.lane) {
                case 0: {
                  this.stateTimer = 12;
                  break;
                }
                case 1: {
                  this.stateTimer = 10;
                  break;
                }
                case 2: {
                  this.stateTimer = 8;
                  break;
                }
              }
            }
            break;
          }
          break;
        }
        case 3: {
          if (this.stateTimer == 0) {
            // The highest forward state turns back instead of going further.
            this.reversed = true;
            this.setState(2);
          }
          else {
            if (this.velocity < this.targetVelocity && ++this.velocity > this.targetVelocity) {
              this.velocity = this.targetVelocity;
            }
            if (this.velocity > this.targetVelocity && --this.velocity < this.targetVelocity) {
              this.velocity = this.targetVelocity;
            }
            if (this.stateTimer < 0 && this.velocity == this.targetVelocity) {
              switch (this.lane) {
                case 0: {
                  this.stateTimer = 10;
                  break;
                }
                case 1: {
                  this.stateTimer = 8;
                  break;
                }
                case 2: {
                  this.stateTimer = 5;
                  break;
                }
              }
            }
            break;
          }
          break;
        }
        case -1: {
          if (this.stateTimer == 0) {
            if (this.reversed) {
              this.setState(-2);
            }
            else {
              this.setState(0);
            }
          }
          else {
            if (this.velocity < this.targetVelocity && ++this.velocity > this.targetVelocity) {
              this.velocity = this.targetVelocity;
            }
            if (this.velocity > this.targetVelocity && --this.velocity < this.targetVelocity) {
              this.velocity = this.targetVelocity;
            }
            if (this.stateTimer < 0 && this.velocity == this.targetVelocity) {
              switch (this.lane) {
                case 0: {
                  this.stateTimer = 15;
                  break;
                }
                case 1: {
                  this.stateTimer = 13;
                  break;
                }
                case 2: {
                  this.stateTimer = 12;
                  break;
                }
              }
            }
            break;
          }
          break;
        }
        case -2: {
          if (this.stateTimer == 0) {
            if (this.reversed) {
              this.setState(-3);
            }
            else {
              this.setState(-1);
            }
          }
          else {
            if (this.velocity < this.targetVelocity && ++this.velocity > this.targetVelocity) {
              this.velocity = this.targetVelocity;
            }
            if (this.velocity > this.targetVelocity && --this.velocity < this.targetVelocity) {
              this.velocity = this.targetVelocity;
            }
            if (this.stateTimer < 0 && this.velocity == this.targetVelocity) {
              switch (this.lane) {
                case 0: {
                  this.stateTimer = 12;
                  break;
                }
                case 1: {
                  this.stateTimer = 10;
                  break;
                }
                case 2: {
                  this.stateTimer = 8;
                  break;
                }
              }
            }
            break;
          }
          break;
        }
        case -3: {
          if (this.stateTimer == 0) {
            // The most negative state clears reversed, so the swing heads back toward 0.
            this.reversed = false;
            this.setState(-2);
          }
          else {
            if (this.velocity < this.targetVelocity && ++this.velocity > this.targetVelocity) {
              this.velocity = this.targetVelocity;
            }
            if (this.velocity > this.targetVelocity && --this.velocity < this.targetVelocity) {
              this.velocity = this.targetVelocity;
            }
            if (this.stateTimer < 0 && this.velocity == this.targetVelocity) {
              switch (this.lane) {
                case 0: {
                  this.stateTimer = 10;
                  break;
                }
                case 1: {
                  this.stateTimer = 8;
                  break;
                }
                case 2: {
                  this.stateTimer = 5;
                  break;
                }
              }
            }
            break;
          }
          break;
        }
      }
      this.centerX += this.velocity;
      // Wraps centerX back to centre once it reaches two halfWidths from centre. The drawn pattern
      // repeats every 2 * halfWidth, so the jump does not show. Example: centre 120 and halfWidth
      // 40 allow 41 to 199, and reaching 200 resets it to 120.
      if (this.centerX <= GameCanvas.screenWidth / 2 - this.halfWidth * 2 || this.centerX >= GameCanvas.screenWidth / 2 + this.halfWidth * 2) {
        this.centerX = (short)(GameCanvas.screenWidth / 2);
      }
    }
    
    /**
     * Enters newState with stateTimer -1, so update ramps velocity before starting a hold, and
     * picks targetVelocity from the state and Stage.difficulty; all three lanes get the same
     * targets.
     */
    private void setState(final int newState) {
      this.state = (byte)newState;
      this.stateTimer = -1;
      switch (newState) {
        case 0: {
          switch (this.lane) {
            case 0: {
              this.targetVelocity = 0;
              break;
            }
            case 1: {
              this.targetVelocity = 0;
              break;
            }
            case 2: {
              this.targetVelocity = 0;
              break;
            }
          }
          break;
        }
        case 1: {
          switch (this.lane) {
            case 0: {
              // The ±1 states target 2 only at difficulty 3, and 1 otherwise.
              this.targetVelocity = (byte)((Stage.this.difficulty == 3) ? 2 : 1);
              break;
            }
            case 1: {
              this.targetVelocity = (byte)((Stage.this.difficulty == 3) ? 2 : 1);
              break;
            }
            case 2: {
              this.targetVelocity = (byte)((Stage.this.difficulty == 3) ? 2 : 1);
              break;
            }
          }
          break;
        }
        case 2: {
          switch (this.lane) {
            case 0: {
              // State 2 targets 2 at difficulty 1 and 3 at difficulty 2 or 3; state 3 targets 3
              // and 4 in the same way, and the negative states mirror both. At any other
              // difficulty these switches leave targetVelocity at its previous value.
              switch (Stage.this.difficulty) {
                case 1: {
                  this.targetVelocity = 2;
                  break;
                }
                case 2: {
                  this.targetVelocity = 3;
                  break;
                }
                case 3: {
                  this.targetVelocity = 3;
                  break;
                }
              }
              break;
            }
            case 1: {
              switch (Stage.this.difficulty) {
                case 1: {
                  this.targetVelocity = 2;
                  break;
                }
                case 2: {
                  this.targetVelocity = 3;
                  break;
                }
                case 3: {
                  this.targetVelocity = 3;
                  break;
                }
              }
              break;
            }
            case 2: {
              switch (Stage.this.difficulty) {
                case 1: {
                  this.targetVelocity = 2;
                  break;
                }
                case 2: {
                  this.targetVelocity = 3;
                  break;
                }
                case 3: {
                  this.targetVelocity = 3;
                  break;
                }
              }
              break;
            }
          }
          break;
        }
        case 3: {
          switch (this.lane) {
            case 0: {
              switch (Stage.this.difficulty) {
                case 1: {
                  this.targetVelocity = 3;
                  break;
                }
                case 2: {
                  this.targetVelocity = 4;
                  break;
                }
                case 3: {
                  this.targetVelocity = 4;
                  break;
                }
              }
              break;
            }
            case 1: {
              switch (Stage.this.difficulty) {
                case 1: {
                  this.targetVelocity = 3;
                  break;
                }
                case 2: {
                  this.targetVelocity = 4;
                  break;
                }
                case 3: {
                  this.targetVelocity = 4;
                  break;
                }
              }
              break;
            }
            case 2: {
              switch (Stage.this.difficulty) {
                case 1: {
                  this.targetVelocity = 3;
                  break;
                }
                case 2: {
                  this.targetVelocity = 4;
                  break;
                }
                case 3: {
                  this.targetVelocity = 4;
                  break;
                }
              }
              break;
            }
          }
          break;
        }
        case -1: {
          switch (this.lane) {
            case 0: {
              this.targetVelocity = (byte)((Stage.this.difficulty == 3) ? -2 : -1);
              break;
            }
            case 1: {
              this.targetVelocity = (byte)((Stage.this.difficulty == 3) ? -2 : -1);
              break;
            }
            case 2: {
              this.targetVelocity = (byte)((Stage.this.difficulty == 3) ? -2 : -1);
              break;
            }
          }
          break;
        }
        case -2: {
          switch (this.lane) {
            case 0: {
              switch (Stage.this.difficulty) {
                case 1: {
                  this.targetVelocity = -2;
                  break;
                }
                case 2: {
                  this.targetVelocity = -3;
                  break;
                }
                case 3: {
                  this.targetVelocity = -3;
                  break;
                }
              }
              break;
            }
            case 1: {
              switch (Stage.this.difficulty) {
                case 1: {
                  this.targetVelocity = -2;
                  break;
                }
                case 2: {
                  this.targetVelocity = -3;
                  break;
                }
                case 3: {
                  this.targetVelocity = -3;
                  break;
                }
              }
              break;
            }
            case 2: {
              switch (Stage.this.difficulty) {
                case 1: {
                  this.targetVelocity = -2;
                  break;
                }
                case 2: {
                  this.targetVelocity = -3;
                  break;
                }
                case 3: {
                  this.targetVelocity = -3;
                  break;
                }
              }
              break;
            }
          }
          break;
        }
        case -3: {
          switch (this.lane) {
            case 0: {
              switch (Stage.this.difficulty) {
                case 1: {
                  this.targetVelocity = -3;
                  break;
                }
                case 2: {
                  this.targetVelocity = -4;
                  break;
                }
                case 3: {
                  this.targetVelocity = -4;
                  break;
                }
              }
              break;
            }
            case 1: {
              switch (Stage.this.difficulty) {
                case 1: {
                  this.targetVelocity = -3;
                  break;
                }
                case 2: {
                  this.targetVelocity = -4;
                  break;
                }
                case 3: {
                  this.targetVelocity = -4;
                  break;
                }
              }
              break;
            }
            case 2: {
              switch (Stage.this.difficulty) {
                case 1: {
                  this.targetVelocity = -3;
                  break;
                }
                case 2: {
                  this.targetVelocity = -4;
                  break;
                }
                case 3: {
                  this.targetVelocity = -4;
                  break;
                }
              }
              break;
            }
          }
          break;
        }
      }
    }
  }
  
  /**
   * The player sprite, anchored at its bottom centre. moveState is 0 for idle, 1 for walking in
   * direction mode and 2 for dying; setMove maps these to animation sequences 0, 1 to 4, and 5.
   */
  class Player2
  {
    /**
     * Animation sequences for the player's entry, indexed by frameIndex; animTick picks the frame
     * within a row.
     */
    protected int[][] frames;
    /**
     * Packed settings from animDurations: frame delay in bits 0-3, step in bits 10-15, half width
     * in bits 16-23 and height in bits 24-31.
     */
    protected int imageId;
    /**
     * -1 once the death animation has played; render then draws nothing and moveWithInput returns
     * true.
     */
    byte frameIndex;
    byte animTick;
    /**
     * Index into GameScreen.directions, set from the key mapping below: 0 from down, 1 from right,
     * 2 from up, 3 from left.
     */
    byte mode;
    short[] pos;
    byte moveState;
    
    /**
     * Starts at the bottom centre of the screen, on lane 0's baseY, idle with mode 2.
     */
    public Player2() {
      this.pos = new short[2];
      this.moveState = 0;
      this.frameIndex = -1;
      this.animTick = 0;
      this.mode = 0;
      final byte anim = Stage.this.game.tileTypes[1][0];
      this.frames = Stage.this.game.core.animations[anim];
      this.imageId = Stage.this.game.core.animDurations[anim];
      this.pos[0] = (short)(GameCanvas.screenWidth / 2);
      this.pos[1] = GameCanvas.screenHeight;
      this.setMove(2, 0);
    }
    
    /**
     * The min guards against animTick pointing past a short sequence; moveWithInput sets it to 1
     * right after switching to a walking sequence.
     */
    protected void render(final Graphics graphics) {
        if (this.frameIndex < 0) {
            return;
        }
        Stage.this.game.core.drawSpriteGroup(graphics, this.frames[this.frameIndex], this.pos[0], this.pos[1], Math.min(this.animTick, this.frames[this.frameIndex].length - 1), -1, null);
    }
    
    /**
     * The player's per-tick step. It ticks the clock and checks for timeout, advances the
     * animation, moves for the current moveState, and then, unless dying, handles input, runner
     * support, shot pickups and the safe zone. Falling off the runners or touching a harmful shot
     * starts dying and returns false.
     */
    protected boolean moveWithInput(int key, final int pointer) {
      if (this.frameIndex < 0) {
          return true;
      }
      Stage.this.tickClock();
      // Running out of time starts dying once; the moveState check keeps the death animation from
      // restarting every tick.
      if (Stage.this.timeLeft == 0 && this.moveState != 2) {
          this.setMove(2, 2);
      }
      int looped = 0;
      int advanced = 0;
      int step;
      int halfWidth;
      if (this.frameIndex >= 0 && this.frames != null) {
        // The animation advances on every tick when the delay is 0 or 1, and otherwise on ticks
        // divisible by the delay. Example: delay 3 advances on ticks 0, 3 and 6.
        final int delay = this.imageId & 0xF;
        step = (this.imageId >> 10 & 0x3F);
        halfWidth = (this.imageId >> 16 & 0xFF);
        if (delay < 2 || Stage.this.game.counters[0] % delay == 0) {
          final int length = this.frames[this.frameIndex].length;
          if (this.animTick + 1 < length) {
            ++this.animTick;
          }
          else {
            // looped marks the wrap back to frame 0, which is how the dying state knows its
            // animation has played once through.
            this.animTick = 0;
            looped = 1;
          }
          Stage.this.game.redrawFlags |= 0x1;
          advanced = 1;
        }
      }
      else {
        step = (this.imageId >> 10 & 0x3F);
        halfWidth = (this.imageId >> 16 & 0xFF);
      }
      final int height = this.imageId >> 24 & 0xFF;
      switch (this.moveState) {
        case 1: {
          // Sideways modes 1 and 3 move one pixel per tick; modes 0 and 2 use the packed step.
          if (this.mode % 2 == 1) {
            step = 1;
          }
          final int nextX = this.pos[0] + step * GameScreen.directions[this.mode][0];
          final int nextY = this.pos[1] + step * GameScreen.directions[this.mode][1];
          final short[] stepBox = { (short)(nextX - halfWidth), (short)(nextY - height), (short)(nextX + halfWidth), (short)nextY };
          // The step is refused if the stepped box would touch the safe zone, unless the zone is
          // open because time remains and combo is at least 5.
          if (!Stage.this.game.core.intersectRects(Stage.this.safeZone, stepBox) || (Stage.this.timeLeft > 0 && Stage.this.combo >= 5)) {
            this.pos[0] = (short)nextX;
            this.pos[1] = (short)nextY;
            break;
          }
          break;
        }
        case 2: {
          // Once the death animation wraps, frameIndex -1 hides the player, and the next call
          // returns true at the top.
          if (looped != 0) {
            this.frameIndex = -1;
            Stage.this.game.playCue(14, false);
            break;
          }
          break;
        }
      }
      // Input, runner support and pickups are all skipped while dying.
      if (this.moveState < 2) {
        byte newMode = -1;
        // A pointer of 0 means no pointer input, so a press that packs to exactly 0 is ignored.
        if (pointer > 0) {
          // pointer position packed as x << 16 | y; map screen regions to directions
          final int touchX = pointer >> 16;
          final int touchY = pointer & 0xFFFF;
          final int[] leftRegion = { 0, 0, this.pos[0] - halfWidth, GameCanvas.screenHeight };
          final int[] rightRegion = { this.pos[0] + halfWidth, 0, GameCanvas.screenWidth, GameCanvas.screenHeight };
          final int[] upRegion = { this.pos[0] - halfWidth, 0, this.pos[0] + halfWidth, this.pos[1] };
          final int[] downRegion = { this.pos[0] - halfWidth, this.pos[1], this.pos[0] + halfWidth, GameCanvas.screenHeight };
          // Regions are tried in the order left, right, up, down, and left and right span the full
          // height, so a touch outside the player's column always picks a side. Example: with the
          // player at x 120, halfWidth 10 and pos[1] 300, a touch at (50, 20) gives left and one
          // at (115, 20) gives up.
          if (Stage.this.game.core.isInsideRect(leftRegion, touchX, touchY)) {
            key = GameCanvas.KEY_LEFT;
          }
          else if (Stage.this.game.core.isInsideRect(rightRegion, touchX, touchY)) {
            key = GameCanvas.KEY_RIGHT;
          }
          else if (Stage.this.game.core.isInsideRect(upRegion, touchX, touchY)) {
            key = GameCanvas.KEY_UP;
          }
          else if (Stage.this.game.core.isInsideRect(downRegion, touchX, touchY)) {
            key = GameCanvas.KEY_DOWN;
          }
        }
        // Key codes and pointer regions share one switch: 56 or below selects mode 0, 54 or right
        // mode 1, 50 or above mode 2, and 52 or left mode 3. Any other value leaves newMode at -1
        // and changes nothing.
        if (key != 0) {
          switch (key) {
            case 56:
            case GameCanvas.KEY_DOWN: {
              newMode = 0;
              break;
            }
            case 54:
            case GameCanvas.KEY_RIGHT: {
              newMode = 1;
              break;
            }
            case 50:
            case GameCanvas.KEY_UP: {
              newMode = 2;
              break;
            }
            case 52:
            case GameCanvas.KEY_LEFT: {
              newMode = 3;
              break;
            }
          }
          if (newMode >= 0) {
            // From idle, a walk starts at animTick 1, set after setMove because setMove zeroes it.
            // While already walking, only a change of direction restarts the sequence, so the same
            // key keeps the current walk playing.
            if (this.moveState == 0) {
              this.setMove(newMode, 1);
              this.animTick = 1;
            }
            else if (this.mode != newMode) {
              this.setMove(newMode, 1);
            }
          }
        }
        else if (advanced != 0) {
          // With no key, the player returns to idle with mode 2, but only on a tick when the
          // animation advanced.
          this.setMove(2, 0);
        }
        // The player box is anchored at its bottom centre, extending halfWidth to each side and
        // height upward from pos[1].
        final short[] box = { (short)(this.pos[0] - halfWidth), (short)(this.pos[1] - height), (short)(this.pos[0] + halfWidth), this.pos[1] };
        // If the player overlaps no runner's hit box, offRunner stays 1 and the run ends in the
        // dying state. Only the first runner overlapped carries the player, moving it by that runner's
        // velocity on the same every-third-tick cadence that Runner.update uses.
        int offRunner = 1;
        for (int i = 0; i < Stage.this.runners.size(); ++i) {
          final Runner runner = (Runner)Stage.this.runners.elementAt(i);
          if (runner.collidesWith(box)) {
            offRunner = 0;
            if (Stage.this.game.counters[0] % 3 == 0) {
              this.pos[0] += runner.velocity;
            }
            break;
          }
        }
        if (offRunner != 0) {
          this.setMove(2, 2);
          return false;
        }
        // Only the first shot touching the player is handled in a tick.
        for (int j = 0; j < Stage.this.shots.size(); ++j) {
          final Shot shot = (Shot)Stage.this.shots.elementAt(j);
          if (!shot.collidesWith(box)) {
            continue;
          }
          // Kind 6 adds to combo; music 2 loads when combo reaches exactly 5, and music 0 loads on
          // every other pickup, including those after 5. Any other kind starts dying.
          if (shot.kind == 6) {
            ++Stage.this.combo;
            if (Stage.this.combo == 5) {
              Stage.this.game.loadMusic(2, false);
            }
            else {
              Stage.this.game.loadMusic(0, false);
            }
          }
          else {
            this.setMove(2, 2);
          }
          // In either case frameIndex -1 stops the shot being drawn, and its next advance returns
          // true, so updateShots removes it.
          shot.frameIndex = -1;
          break;
        }
        // Entering the safe zone while it is open ends the stage with true.
        if (Stage.this.game.core.intersectRects(Stage.this.safeZone, box) && Stage.this.timeLeft > 0 && Stage.this.combo >= 5) {
          return true;
        }
        return false;
      }
      return false;
    }
    
    /**
     * Out-of-range arguments are replaced with randomInt draws rather than rejected. Resets
     * animTick and sets frameIndex to sequence 0 for idle, mode + 1 (1 to 4) for walking, or 5 for
     * dying.
     */
    private void setMove(int newMode, int newState) {
      if (newMode < 0 || newMode > 3) {
        newMode = Stage.this.game.randomInt(4);
      }
      if (newState < 0 || newState > 2) {
        newState = Stage.this.game.randomInt(2);
      }
      this.moveState = (byte)newState;
      this.mode = (byte)newMode;
      this.animTick = 0;
      switch (this.moveState) {
        case 0: {
          this.frameIndex = 0;
          break;
        }
        case 1: {
          this.frameIndex = (byte)(this.mode + 1);
          break;
        }
        case 2: {
          this.frameIndex = 5;
          break;
        }
      }
    }
  }
  
  /**
   * A hazard or pickup spawned at the top edge. Its kind selects the animation entry and the phase
   * timings in advance; kind 6 is the pickup counted by combo.
   */
  class Shot
  {
    protected int[][] frames;
    short[] pos;
    byte frameIndex;
    byte animTick;
    byte frameDelay;
    byte kind;
    /**
     * Calls to advance since the last setAnim, compared against per-kind limits.
     */
    byte age;
    byte halfWidth;
    byte halfHeight;
    /**
     * Index into GameScreen.directions: 2 for kind 5 and 0 for every other kind.
     */
    byte dir;
    /**
     * 1 is the moving phase; in phases 0 and 2 the shot stays in place.
     */
    byte phase;
    byte speed;
    
    public Shot(final int kind, final int x, final int y) {
      this.pos = new short[2];
      this.speed = 0;
      this.halfWidth = 0;
      this.halfHeight = 0;
      this.phase = 0;
      this.dir = 0;
      this.frameIndex = 0;
      this.animTick = 0;
      this.frameDelay = 0;
      this.age = 0;
      this.kind = 0;
      this.kind = (byte)kind;
      final byte anim = Stage.this.game.tileTypes[1][this.kind];
      this.frames = Stage.this.game.core.animations[anim];
      // Uses the same packed layout as the player's settings: frame delay, speed, half width and
      // half height in bits 0-3, 10-15, 16-23 and 24-31.
      final int settings = Stage.this.game.core.animDurations[anim];
      this.frameDelay = (byte)(settings & 0xF);
      this.speed = (byte)(settings >> 10 & 0x3F);
      this.halfWidth = (byte)(settings >> 16 & 0xFF);
      this.halfHeight = (byte)(settings >> 24 & 0xFF);
      this.pos[0] = (short)x;
      this.pos[1] = (short)y;
      // Every kind starts in the moving phase; only kind 5 gets direction 2.
      switch (kind) {
        case 1: {
          this.setAnim(0, 1);
          break;
        }
        case 2: {
          this.setAnim(0, 1);
          break;
        }
        case 3: {
          this.setAnim(0, 1);
          break;
        }
        case 4: {
          this.setAnim(0, 1);
          break;
        }
        case 5: {
          this.setAnim(2, 1);
          break;
        }
        case 6: {
          this.setAnim(0, 1);
          break;
        }
        default: {
          this.setAnim(0, 1);
          break;
        }
      }
    }
    
    protected void render(final Graphics graphics) {
        if (this.frameIndex < 0) {
            return;
        }
        Stage.this.game.core.drawSpriteGroup(graphics, this.frames[this.frameIndex], this.pos[0], this.pos[1], Math.min(this.animTick, this.frames[this.frameIndex].length - 1), -1, null);
    }
    
    /**
     * The shot box spans halfWidth to each side and extends halfHeight above pos[1], with nothing
     * below it.
     */
    protected boolean collidesWith(final short[] box) {
      final short[] shotBox = { (short)(this.pos[0] - this.halfWidth), (short)(this.pos[1] - this.halfHeight), (short)(this.pos[0] + this.halfWidth), this.pos[1] };
      return Stage.this.game.core.intersectRects(box, shotBox);
    }
    
    /**
     * Called once per handleInput tick. Returns true when the shot should be removed: after the
     * player has caught it (frameIndex -1), or once its top edge has passed below the screen while
     * moving.
     */
    protected boolean advance() {
        if (this.frameIndex < 0) {
            return true;
        }
        if (this.frameIndex >= 0 && this.frames != null && (this.frameDelay < 2 || Stage.this.game.counters[0] % this.frameDelay == 0)) {
          final int length = this.frames[this.frameIndex].length;
          if (this.animTick + 1 < length) {
              ++this.animTick;
          }
          else {
            this.animTick = 0;
          }
          Stage.this.game.redrawFlags |= 0x1;
        }
        ++this.age;
        int limit = 0;
        // Kinds 1 to 4 cycle from moving (phase 1) to phase 0 to phase 2 and back to moving,
        // switching when age passes a per-kind limit. Kinds 5 and 6 have no positive limit, so
        // they stay in phase 1. Example, kind 1: it moves for 11 advances (switching at age 11),
        // then stays still for 4 in phase 0 and 5 in phase 2.
        switch (this.phase) {
          case 0: {
            switch (this.kind) {
              case 0: {
                break;
              }
              case 1: {
                limit = 3;
                break;
              }
              case 2: {
                limit = 5;
                break;
              }
              case 3: {
                limit = 2;
                break;
              }
              case 4: {
                limit = 10;
                break;
              }
              case 5: {
                limit = 0;
                break;
              }
              case 6: {
                break;
              }
            }
            if (limit > 0 && this.age > limit) {
              this.setAnim(this.dir, 2);
              break;
            }
            break;
          }
          case 1: {
            this.pos[0] += this.speed * GameScreen.directions[this.dir][0];
            this.pos[1] += this.speed * GameScreen.directions[this.dir][1];
            switch (this.kind) {
              case 0: {
                break;
              }
              case 1: {
                limit = 10;
                break;
              }
              case 2: {
                limit = 15;
                break;
              }
              case 3: {
                limit = 15;
                break;
              }
              case 4: {
                limit = 5;
                break;
              }
              case 5: {
                limit = -1;
                break;
              }
              case 6: {
                break;
              }
            }
            if (limit > 0 && this.age > limit) {
              this.setAnim(this.dir, 0);
            }
            // Only the moving phase checks for leaving through the bottom edge.
            if (this.pos[1] - this.halfHeight > GameCanvas.screenHeight) {
              return true;
            }
            break;
          }
          case 2: {
            switch (this.kind) {
              case 0: {
                break;
              }
              case 1: {
                limit = 4;
                break;
              }
              case 2: {
                limit = 4;
                break;
              }
              case 3: {
                limit = 4;
                break;
              }
              case 4: {
                limit = 4;
                break;
              }
              case 5: {
                limit = 0;
                break;
              }
              case 6: {
                break;
              }
            }
            if (limit > 0 && this.age > limit) {
              this.setAnim(this.dir, 1);
              break;
            }
            break;
          }
        }
        return false;
    }
    
    /**
     * Clamps dir to 0 when outside 0-3 and phase to 1 when outside 0-2, then restarts age and the
     * animation; frameIndex is reset to 0, so every phase shows sequence 0.
     */
    private void setAnim(int dir, int phase) {
      if (dir < 0 || dir > 3) {
        dir = 0;
      }
      if (phase < 0 || phase > 2) {
        phase = 1;
      }
      this.animTick = 0;
      this.phase = (byte)phase;
      this.dir = (byte)dir;
      this.frameIndex = 0;
      this.age = 0;
    }
  }
  
  /**
   * A decorative sprite that rises from just below the bottom edge at a fixed per-tick speed and
   * removes itself after passing the top.
   */
  class Floater
  {
    short[] pos;
    byte frame;
    byte speed;
    byte[] size;
    
    /**
     * Picks a random part of screenFrames entry 7, using the same top-bit rule as Runner, and
     * stores half its sprite's width and height. It starts at a random x, half a sprite height
     * below the bottom, with speed 2 plus randomInt(10).
     */
    public Floater() {
      this.pos = new short[2];
      this.frame = 0;
      this.speed = 2;
      this.size = new byte[2];
      final int[] entries = (int[])Stage.this.game.core.screenFrames.elementAt(1);
      int[] parts = { entries[7] };
      if (parts[0] >> 31 != 0) {
        parts = Stage.this.game.core.frameTable[parts[0] & Integer.MAX_VALUE];
      }
      this.frame = (byte)Stage.this.game.randomInt(parts.length);
      this.speed += Stage.this.game.randomInt(10);
      final int spriteIndex = (parts[this.frame] >> 20 & 0x7FF) << 1;
      final int width = Stage.this.game.core.spriteTable[spriteIndex + 1] >> 12 & 0xFFF;
      final int height = Stage.this.game.core.spriteTable[spriteIndex + 1] & 0xFFF;
      this.size[0] = (byte)(width / 2);
      this.size[1] = (byte)(height / 2);
      this.pos[0] = (short)Stage.this.game.randomInt(GameCanvas.screenWidth);
      this.pos[1] = (short)(GameCanvas.screenHeight + this.size[1]);
    }
    
    void render(final Graphics graphics) {
        // Draws entry 7, using the chosen part as the sub-index.
        Stage.this.game.core.drawVectorFrame(graphics, Stage.this.game.core.screenFrames, this.pos[0], this.pos[1], 7, this.frame, null);
    }
    
    void move() {
        this.pos[1] -= this.speed;
        // Removed once it is more than its half height above the top edge. Example: with half
        // height 8 it goes at y -9 or less.
        if (this.pos[1] < 0 - this.size[1]) {
            Stage.this.floaters.removeElement(this);
        }
    }
  }
}
