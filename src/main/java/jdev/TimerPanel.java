/*
 * Runs a countdown clock, a counter with a target, a retry count and credits, turns key and touch
 * input into direction and motion states for this sprite, and draws these values on screen. The
 * world sets the clock, target, retries and credits through numbered commands sent to check.
 * updateTimer then lowers the clock once every 20 world ticks and, at zero, forces a state chosen
 * by stage category. onStep, clearFacing, updateTimer and drawCounters all read that category from
 * world.bitField(2, 0, false). clearFacing either marks state[7] with -1 and plays the done cue,
 * or spends a retry and restores the clock saved by command 1.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TimerPanel extends Sprite {
 /**
  * Set to 5 when a category-3 direction is taken and cleared to 0 when no key is held.
  */
 byte pauseTicks;
 // remaining time as MMSS (minutes * 100 + seconds)
 short timeCode;           
 /**
  * Clock as last set by command 1; clearFacing copies it back into timeCode when a retry is spent.
  */
 short savedTimeCode;      
 static final byte STATE_DONE = 14;  
 /**
  * Loaded into state[4] when up starts a turn in category 2.
  */
 static final byte JUMP_TICKS = 14;  
 static final byte STATE_WAIT2 = 14; 
 /**
  * Raised by command 0 and drawn beside an icon at the bottom right.
  */
 int count;               
 /**
  * Target for count; reaching it triggers notifyPieces and music 2.
  */
 byte limit = 5;     
 /**
  * Retries for category 3, lowered in clearFacing unless the cheat flag is set.
  */
 byte remaining = 10;             
 /**
  * Starts at 3 in the constructor and again after each retry.
  */
 byte credit;
 static final byte MAX_STEP = 5;
 /**
  * Same object as w.core, used for the touch hit tests and image drawing.
  */
 private GameCanvas renderer;

 public TimerPanel(GameScreen w) {
  super(w, 0, 0);
  this.count = 0;
  this.credit = 3;
  this.timeCode = 0;
  this.savedTimeCode = 0;
  this.pauseTicks = 0;
  this.renderer = w.core;
 }


 void layout(int px, int py) {
 }

 void handleSignal(int value) {
 }

 /**
  * Treats frame as a command code and severity as its argument; full is not read. Only command 4
  * can return false, when the adjusted credit is zero or less; all other codes, unknown ones
  * included, return true.
  */
 boolean check(int frame, int severity, boolean full) {
  switch (frame) {
   case 0:  
    this.count += severity;
    // Equality, not reaching or passing: with limit 5 and count 4, a severity of 1 gives 5 and the
    // done notice, while 2 gives 6 and only music 0.
    if (this.count == this.limit) {
     world.notifyPieces(TimerPanel.STATE_DONE, 0, 0);
     world.loadMusic(2, false);
    } else {
     world.loadMusic(0, false);
    }
    break;

   case 1:  
    this.timeCode = (short) severity;
    // Both copies are set so a later retry restarts the clock from this value.
    this.savedTimeCode = (short) severity;
    break;

   case 2:  
    this.limit = (byte) severity;
    // A new target restarts the count from zero.
    this.count = 0;
    break;

   case 3:  
    this.remaining = (byte) severity;
    break;

   case 4:  
    this.credit += severity;
    return this.credit > 0;

   case 5:  
    this.credit = (byte) severity;
    break;
  }

  return true;
 }


 void clearFacing() {
  // Categories 2 and 4 end at once; category 3 spends a retry first.
  switch (this.world.stageCategory(this.world.bitField(2, 0, false))) {
   case 2:  
   case 4:  
    this.state[7] = -1;
    this.world.playCue(TimerPanel.STATE_DONE, false);
    break;

   case 3:  
   {
    if (!world.core.cheatUnlocked) {
     this.remaining--;
    }
    // With the cheat flag set, remaining never drops, so each call takes the retry branch while it
    // is above zero.
    if (this.remaining <= 0) {
     this.state[7] = -1;
     this.world.playCue(TimerPanel.STATE_DONE, false);
    } else {
     this.world.playCue(13, true);
     this.timeCode = this.savedTimeCode;
     this.setState(0, STATE_IDLE);
     this.credit = 3;
    }
   }
    break;
  }
 }


 void onLayout(int origX, int origY) {
 }


 void onStep(int key, boolean firstFrame, boolean horizontal, boolean vertical, int fingerPos) {
  // fingerPos packs x in the upper 16 bits and y in the lower 16; zero or below means no touch,
  // and key stays as passed.
  if (fingerPos > 0) {
   // map a touch position to an arrow key code: -3 left, -4 right, -1 up, -2 down
   int fx = fingerPos >> 16, fy = fingerPos & 0xFFFF;
   // Half-width and half-height are packed into bits 16-23 and 24-31 of flags.
   int halfW = (this.flags >> 16) & 0xFF, halfH = (this.flags >> 24) & 0xFF;
   // Sprite center in screen coordinates, adding the view offsets.
   int cx = this.position[0] + world.viewState[6], cy = this.position[1] + world.viewState[7];

   // Left and right strips span the full height beside the sprite; top and bottom cover only the
   // sprite's column above and below its center.
   int[] rleft = {0, 0, cx - halfW, GameCanvas.screenHeight};
   int[] rright = {cx + halfW, 0, GameCanvas.screenWidth, GameCanvas.screenHeight};
   int[] rtop = {cx - halfW, 0, cx + halfW, cy};
   int[] rbottom = {cx - halfW, cy, cx + halfW, GameCanvas.screenHeight};

   // Regions are tested in this order, so the first match wins; a touch in none keeps the passed
   // key.
   if (renderer.isInsideRect(rleft, fx, fy)) {
    key = GameCanvas.KEY_LEFT;
   } else if (renderer.isInsideRect(rright, fx, fy)) {
    key = GameCanvas.KEY_RIGHT;
   } else if (renderer.isInsideRect(rtop, fx, fy)) {
    key = GameCanvas.KEY_UP;
   } else if (renderer.isInsideRect(rbottom, fx, fy)) {
    key = GameCanvas.KEY_DOWN;
   }
  }

  int stageType = this.world.stageCategory(world.bitField(2, 0, false));

  // Category 2 ignores input while altFrames is set.
  if (stageType == 2 && this.altFrames != null) {
   return;
  }

  // No key: each category handles release differently.
  if (key == 0) {
   switch (stageType) {
    case 2:
     switch (this.state[10]) {
      case STATE_STEP:
       // The parity of state[7] picks the walk direction: even gives 1, odd gives 3.
       this.setState((this.state[7] % 2 == 0) ? 1 : 3, STATE_WALK);
       break;
      case STATE_HALT:
       this.state[9] = 0;
       break;
      case STATE_WAIT:
       if (firstFrame) {
        this.state[4] = 1;
       }
       break;
     }
     break;

    case 3:
     // A positive state[9] marks a held direction; negating it lets the same key be taken again on
     // the next press.
     if (this.state[9] > 0) {
      this.setState(-this.state[9], this.state[10]);
     }
     this.pauseTicks = 0;
     break;

    case 4:
     // Only on the first released frame, and only once, since state[9] then becomes -1.
     if (firstFrame && this.state[10] == STATE_HIT && this.state[9] > -1) {
      this.setState(-1, this.state[10]);
     }
     break;
   }
   return;
  }

  switch (stageType) {
   case 2:
    switch (this.state[10]) {
     // Right or 6 gives direction 1, left or 4 gives 3, up or 2 starts a turn; down does nothing
     // here.
     case STATE_WALK:
      switch (key) {
       case GameCanvas.KEY_RIGHT:
       case Canvas.KEY_NUM6:
        this.setState(1, STATE_STEP);
        break;

       case GameCanvas.KEY_LEFT:
       case Canvas.KEY_NUM4:
        this.setState(3, STATE_STEP);
        break;

       case GameCanvas.KEY_UP:
       case Canvas.KEY_NUM2:
        this.setState(this.state[9], STATE_TURN);
        this.state[9] = 0;
        this.state[4] = TimerPanel.JUMP_TICKS;
        break;
      }
      break;

     case STATE_STEP:
      switch (key) {
       case GameCanvas.KEY_RIGHT:
       case Canvas.KEY_NUM6:
        // If state[9] already equals the requested direction, the state is re-set only when
        // horizontal is true; a change of direction applies at once. The branches below follow the
        // same rule.
        if (this.state[9] == 1) {
         if (horizontal) {
          this.setState(1, STATE_STEP);
         }
        } else {
         this.setState(1, STATE_STEP);
        }
        break;

       case GameCanvas.KEY_LEFT:
       case Canvas.KEY_NUM4:
        if (this.state[9] == 3) {
         if (horizontal) {
          this.setState(3, STATE_STEP);
         }
        } else {
         this.setState(3, STATE_STEP);
        }
        break;

       case GameCanvas.KEY_UP:
       case Canvas.KEY_NUM2:
        this.setState(this.state[9], STATE_TURN);
        this.state[4] = TimerPanel.JUMP_TICKS;
        break;
      }
      break;

     case STATE_TURN:
      switch (key) {
       case GameCanvas.KEY_RIGHT:
       case Canvas.KEY_NUM6:
        if (this.state[9] == 1) {
         if (horizontal) {
          // state[4] is saved and written back so the turn's tick count is what it was before
          // setState.
          byte ticks = this.state[4];
          this.setState(1, STATE_TURN);
          this.state[4] = ticks;
         }
        } else {
         byte ticks = this.state[4];
         this.setState(1, STATE_TURN);
         this.state[4] = ticks;
        }
        break;

       case GameCanvas.KEY_LEFT:
       case Canvas.KEY_NUM4:
        if (this.state[9] == 3) {
         if (horizontal) {
          byte ticks = this.state[4];
          this.setState(3, STATE_TURN);
          this.state[4] = ticks;
         }
        } else {
         byte ticks = this.state[4];
         this.setState(3, STATE_TURN);
         this.state[4] = ticks;
        }
        break;
      }
      break;

     case STATE_HALT:
      // No direction change while state[4] is still above zero.
      if (this.state[4] > 0) {
       return;
      }
      switch (key) {
       case GameCanvas.KEY_RIGHT:
       case Canvas.KEY_NUM6:
        if (this.state[9] == 1) {
         if (horizontal) {
          this.setState(1, STATE_HALT);
         }
        } else {
         this.setState(1, STATE_HALT);
        }
        break;

       case GameCanvas.KEY_LEFT:
       case Canvas.KEY_NUM4:
        if (this.state[9] == 3) {
         if (horizontal) {
          this.setState(3, STATE_HALT);
         }
        } else {
         this.setState(3, STATE_HALT);
        }
        break;
      }
      break;

     case STATE_WAIT:
      switch (key) {
       case GameCanvas.KEY_RIGHT:
       case Canvas.KEY_NUM6:
        if (this.state[9] == 1) {
         if (horizontal) {
          this.setState(1, STATE_WAIT);
          // Only the right branch clears state[4]; left leaves it.
          this.state[4] = 0;
         }
        } else {
         this.setState(1, STATE_WAIT);
         this.state[4] = 0;
        }
        break;

       case GameCanvas.KEY_LEFT:
       case Canvas.KEY_NUM4:
        if (this.state[9] == 3) {
         if (horizontal) {
          this.setState(3, STATE_WAIT);
         }
        } else {
         this.setState(3, STATE_WAIT);
        }
        break;

       case GameCanvas.KEY_UP:
       case Canvas.KEY_NUM2:
        // Up from wait always turns with direction 1, whatever state[9] holds.
        this.setState(1, STATE_TURN);
        this.state[4] = TimerPanel.JUMP_TICKS;
        break;
      }
      break;
    }
    break;

   case 3:
    // Category 3 ignores keys while state[4] is positive or while stunned.
    if (this.state[4] > 0) {
     return;
    }
    if (this.state[10] == STATE_STUN) {
     return;
    }

    // Stays -1 without a direction key; otherwise 0 down, 1 right, 2 up, 3 left.
    int dir = -1;

    switch (key) {
     case GameCanvas.KEY_LEFT:
     case Canvas.KEY_NUM4:
      dir = 3;
      break;
     case GameCanvas.KEY_RIGHT:
     case Canvas.KEY_NUM6:
      dir = 1;
      break;
     case GameCanvas.KEY_UP:
     case Canvas.KEY_NUM2:
      dir = 2;
      break;
     case GameCanvas.KEY_DOWN:
     case Canvas.KEY_NUM8:
      dir = 0;
      break;
    }

    if (dir <= -1) {
     return;
    }
    // state[9] holds dir+1 so down (0) stays positive while held. Holding right: dir 1 stores 2,
    // next frame 2-1 equals 1 and returns; after release state[9] is -2 and the next right press
    // is taken.
    if (this.state[9] >= 0 && this.state[9] - 1 == dir) {
     return;
    }

    this.setState(dir + 1, this.state[10]);
    this.pauseTicks = 5;
    break;

   case 4:
    // Category 4 steers only in STATE_HIT, storing the direction without the offset.
    if (this.state[10] != STATE_HIT) {
     return;
    }

    int dir2 = -1;

    switch (key) {
     case GameCanvas.KEY_LEFT:
     case Canvas.KEY_NUM4:
      dir2 = 3;
      break;
     case GameCanvas.KEY_RIGHT:
     case Canvas.KEY_NUM6:
      dir2 = 1;
      break;
     case GameCanvas.KEY_UP:
     case Canvas.KEY_NUM2:
      dir2 = 2;
      break;
     case GameCanvas.KEY_DOWN:
     case Canvas.KEY_NUM8:
      dir2 = 0;
      break;
    }

    if (dir2 > -1) {
     if (this.state[9] != dir2) {
      this.setState(dir2, STATE_HIT);
     }
    } else {
     // A key with no direction clears input through core.
     world.core.resetInput();
    }
    break;
  }
 }


 private void drawTime(Graphics g, int ox, int oy, int counterX, int counterY) {
  String timeStr = "";
  int code = this.timeCode;
  int div = 1000;
  String dash = "-";

  // Builds MM-SS from four digits: timeCode 305 gives 0, 3, dash, 0, 5, that is "03-05".
  for (int i = 0; i < 4; i++) {
   timeStr += (code / div) % 10;
   if (i == 1) {
    timeStr += dash;
   }
   div /= 10;
  }

  world.core.drawNumberText(g, ox, oy, timeStr, false, null, -1);

  int iconW = world.core.font.stringWidth(this.count + "");
  // The icon sits 2 pixels plus the count text's width left of counterX.
  world.core.drawVectorFrame(g, world.core.iconSprites, counterX - iconW - 2, counterY, 18, 1, null);
  world.core.drawNumberText(g, counterX, counterY, this.count + "", true, null, -1);
 }


 void drawScreen(Graphics g) {
  // Nothing is drawn until frames is loaded.
  if (this.frames == null) {
   return;
  }

  int lineH = 10;
  // Clock at the bottom left and count at the bottom right, 10 pixels above the bottom edge.
  this.drawTime(g, 2, GameCanvas.screenHeight - lineH, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - lineH);
  this.drawCounters(g, 16, 10, GameCanvas.screenWidth - 2, 10);
 }


 private void drawCounters(Graphics g, int creditX, int creditY, int remX, int remY) {
  int stageType = this.world.stageCategory(this.world.bitField(2, 0, false));
  // Credits and retries are shown only in category 3.
  if (stageType != 3) {
   return;
  }

  // Credit digits are drawn 5 right and 2 down inside tile 16.
  this.renderer.drawImageFromTable(g, this.world.tileImages[16], creditX, creditY, null, 0);
  world.core.drawNumberText(g, creditX + 5, creditY + 2, this.credit + "", false, null, -1);

  String remainingText = this.remaining + "";
  // Tile 18 sits tileStepSize[10] left of the remaining digits.
  this.renderer.drawImageFromTable(g, this.world.tileImages[18], remX - this.world.tileStepSize[10], remY, null, 0);
  world.core.drawNumberText(g, remX, remY, remainingText, true, null, -1);
 }


 void onHide() {
 }


 protected void updateTimer() {
  // At zero each category forces its end state, keeping state[9]; the inequality test stops
  // setState being called again every tick.
  if (this.timeCode == 0) {
   switch (this.world.stageCategory(this.world.bitField(2, 0, false))) {
    case 2:
     if (this.state[10] != STATE_CHASE) {
      this.setState(this.state[9], STATE_CHASE);
     }
     break;

    case 3:
     if (this.state[10] != STATE_STUN) {
      this.setState(this.state[9], STATE_STUN);
     }
     break;

    case 4:
     if (this.state[10] != STATE_FLEE) {
      this.setState(this.state[9], STATE_FLEE);
     }
     break;
   }
   return;
  }

  // Splits MMSS: 305 gives min 3, sec 5.
  int min = (this.timeCode / 100) % 100;
  int sec = this.timeCode % 100;

  // count down one second every 20 ticks
  if (this.world.counters[0] % 20 != 0) {
   return;
  }


  // Borrows a minute: 100 (1:00) becomes 0:59, stored as 59. At 1 the step stores 0, and the next
  // call takes the zero branch above.
  if (--sec < 0) {
   if (min > 0) {
    sec = 59;
    min--;
   } else {
    this.timeCode = 0;
    return;
   }
  }


  this.timeCode = (short) (min * 100 + sec);

  // During the last ten seconds, music 1 is loaded again on every one-second step.
  if (min == 0 && sec <= 10) {
   this.world.loadMusic(1, false);
  }
 }
}
