/*
 * Runs a piece-placing puzzle: pieces built from pieceSpecs are moved and rotated by key or
 * pointer input, snapped onto target cells of the current Animation stage, and checked for a
 * complete match, while an MMSS countdown runs. handleTouch is the per-tick driver: it advances
 * the animation, ticks the timer, turns pointer taps into action codes, then applies them to the
 * cursor and the held piece. The held piece index lives in game.bitField(1, ...), read with
 * bitField(1,0,false) and written with bitField(1,i,true); paint and handleTouch both treat a
 * negative value as nothing held. pieces, cursorPos and animation.frame are shared by all of these
 * methods.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class PuzzleScreen {
    /**
     * Each row is {group, starting direction, x offset from screen centre, y offset from screen
     * centre}; layoutPieces passes it to Token.setPosition, and group + 2 also picks the piece's
     * tileTypes[1] entry. Seven rows give seven pieces.
     */
    byte[][] pieceSpecs;
    /**
     * Piece the cursor jumps to when key 42 cycles through pieces; also set to the dropped piece's
     * index when a held piece is released.
     */
    private byte selectedIndex;
    /**
     * Gives cursor movement a slow start: while positive, each directional step moves 1 pixel and
     * counts it down; at zero, steps move 4 pixels. Any tick without a directional action resets
     * it to 5.
     */
    byte moveDelay;
    /**
     * Remaining time as decimal digits MMSS, e.g. 130 means 1 minute 30 seconds; set by
     * layoutPieces, counted down by tickTimer, shown by drawTimer.
     */
    short timeLeft;
    /**
     * Maps a Token direction (0 to 33, the ranges cycleFrame uses) to an 11-bit sprite type;
     * filled in the constructor and used for drawing, hit-testing and matching.
     */
    protected int[] pieceTypes;
    final static byte FRAME_HOVER    = 5;
    final static byte FRAME_IDLE   = 1;
    final static byte FRAME_SELECT = 4;
    /**
     * FRAME_CURSOR is the blinking free cursor, FRAME_FOCUS the cursor over a held piece, and
     * FRAME_SELECT the rotate button drawn at top centre.
     */
    final static byte FRAME_CURSOR = 5;
    final static byte FRAME_FOCUS  = 6;
    final static short BUTTON_X = 37;
    final static short BUTTON_Y = 28;
    final static byte STATE_ACTIVE = 1;
    final static short centerX = (short)(GameCanvas.screenWidth/2);
    final static short PANEL_Y  = 119;
    final static byte ANIM_STEP   = 8;
    final static byte STATE_NONE  = 0;
    final static byte STATE_ON  = 1;
    GameScreen game;
    /**
     * Cursor position {x, y} in screen pixels; while a piece is held it moves by the same step as
     * that piece.
     */
    private short[] cursorPos;
    final static byte CURSOR_OFFSET_X = 68;
    final static byte CURSOR_OFFSET_Y = 64;
    /**
     * Target layouts: frames[2n] holds the cells for stage n, and frames[2n + 1] is the sprite
     * group drawn and cycled at BUTTON_X/BUTTON_Y.
     */
    private Animation animation;
    final static short  HUD_X = 26;
    final static short  HUD_Y = (short)(GameCanvas.screenHeight - 20);

    /**
     * Token objects in pieceSpecs order, so the held index from bitField indexes this vector
     * directly.
     */
    private Vector pieces;

    /**
     * Stage row is used only if both frames[2*row] and frames[2*row + 1] exist, e.g. row 2 needs
     * at least 6 frame groups; otherwise the animation stays on stage 0.
     */
    public PuzzleScreen(GameScreen game, int row)
    {
        this.timeLeft = 0;
        this.pieceSpecs = new byte[][] { { 3, 24, -64, 103 }, { 2, 20, -42, 103 }, { 2, 16, -42, 106 }, { 0, 6, -9, 116 }, { 0, 2, -7, 114 }, { 1, 14, 30, 110 }, { 4, 27, 53, 110 } };
        this.pieceTypes = new int[34];
        this.pieces = new Vector();

        this.moveDelay = 0;
        this.cursorPos = new short[2];

        this.selectedIndex = 0;

        this.game = game;
        byte typeAnim = this.game.tileTypes[1][0];
        // Wrapping the single cell in an array lets the same loop handle a direct cell or a
        // frameTable list.
        int[] cells = { this.game.core.animations[typeAnim][0][0] };
        // a set high bit marks an index into the shared frame table
        if (cells[0] >> 31 != 0) {
            cells = this.game.core.frameTable[(cells[0] & Integer.MAX_VALUE)];
        }
        // Expects the resolved cell list to hold at least 34 entries, one per direction.
        for (int k = 0; k < this.pieceTypes.length; k++) {
            // Bits 20 to 30 carry the type; a cell of 0x00300000 gives type 3.
            this.pieceTypes[k] = (cells[k] >> 20 & 0x7FF);
        }
        byte puzzleAnim = this.game.tileTypes[1][1];
        // The low nibble of the duration becomes the tick period of Animation.advance.
        this.animation = new Animation(centerX, PANEL_Y, this.game.core.animations[puzzleAnim], this.game.core.animDurations[puzzleAnim] & 0xF);

        if (this.animation.frames.length > row * 2 + 1)
            this.animation.frame = row;

        this.layoutPieces(true);
        // paint draws the backdrop and timer only once screenFrames holds something, which this
        // call is used to fill.
        this.game.core.loadFrames(8, this.game.core.screenFrames, true);
    }

    /**
     * Draws back to front: backdrop and timer, target animation, every piece not held, then either
     * the blinking free cursor or the held piece with its focus cursor and rotate button, so the
     * held piece always appears above the others.
     */
    protected void paint(Graphics graphics)
    {
        byte selected = (byte)game.bitField(1,0,false);

        // The timer is drawn only while screenFrames is non-empty, together with that frame.
        if (game.core.screenFrames.size() > 0)
        {
            game.core.drawVectorFrame(graphics, game.core.screenFrames, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 0, -1, null);
            drawTimer(graphics, HUD_X, HUD_Y, 0, 0);
        }

        this.animation.paint(graphics);
        Token token;
        for (int k = 0; k < this.pieces.size(); k++)
        {
            token = (Token)this.pieces.elementAt(k);
            if (selected != k) {
                token.paint(graphics);
            }
        }

        if (selected < 0)
        {
            // Blinks the cursor: visible for 4 of every 8 values of counters[0].
            if (game.counters[0] % 8 < 4)
                game.core.drawVectorFrame(graphics, game.core.iconSprites,
                this.cursorPos[0],  cursorPos[1], FRAME_CURSOR, -1, null);
        }
        else {
            token = (Token)this.pieces.elementAt(selected);
            token.paint(graphics);
            game.core.drawVectorFrame(graphics, game.core.iconSprites, this.cursorPos[0], this.cursorPos[1], FRAME_FOCUS, -1, null);

            // This button position matches the tap area handleTouch treats as rotate.
            game.core.drawVectorFrame(graphics, game.core.iconSprites, GameCanvas.screenWidth / 2, 17, FRAME_SELECT, 2, null);
        }
    }

    /**
     * Builds "MM-SS" one decimal digit at a time, dividing by 1000, 100, 10 and 1; timeLeft 130
     * gives digits 0, 1, then the dash, then 3, 0, i.e. "01-30".
     */
    private void drawTimer(Graphics graphics, int x, int y, int width, int height)
    {
        String timeText = "";

        int digitMask = 1000;
        for (int n = 0; n < 4; n++)
        {
            timeText = timeText + (timeLeft / digitMask) % 10;

            if (n == 1) {
                timeText = timeText + "-";
            }
            digitMask /= 10;
        }
        game.core.drawNumberText(graphics, x, y, timeText, false, null, -1);
    }

    protected int getPieceType(int[] entry, int index)
    {
        // Same 11-bit type field as in the constructor, hasMatch and snapToFrame.
        return entry[index] >> 20 & 0x7FF;
    }

    /**
     * Walks entries of the current stage's target group starting at index 1 (idx always equals f
     * here, so entry 0 is never checked). An entry matches when each of its cells has exactly one
     * piece of the same type within 2 pixels on both axes; the first matching entry ends the
     * search with true. Two pieces on one cell give hits 2 and fail. An entry resolving to no
     * cells leaves matched true, and a group with a single entry returns false.
     */
    private boolean hasMatch()
    {
        boolean matched = false;
        for (int f = 1; f < this.animation.frames[this.animation.frame * 2].length; f++) {
            int idx = f % this.animation.frames[(this.animation.frame * 2)].length;
            int[] cells = { this.animation.frames[(this.animation.frame * 2)][idx] };

            if (cells[0] >> 31 != 0) {
                cells = this.game.core.frameTable[(cells[0] & Integer.MAX_VALUE)];
            }
            matched = true;

            // each cell packs a piece type and x/y offsets biased by 512
            for (int i = 0; i < cells.length; i++) {
                int pieceType = cells[i] >> 20 & 0x7FF;
                // Offsets are stored biased by 512; a field value of 520 puts the cell 8 pixels
                // right of the animation origin.
                int x = (cells[i] >> 10 & 1023) - 512 + this.animation.origin[0];
                int y = (cells[i] & 1023) - 512 + this.animation.origin[1];

                matched = false;
                int hits = 0;
                for (int k = 0; k < this.pieces.size(); k++)
                {
                    Token token = (Token)this.pieces.elementAt(k);
                    if ((pieceType == this.pieceTypes[token.direction]) &&
                            Math.abs(x - token.position[0]) < 3 && Math.abs(y - token.position[1]) < 3)
                    {
                        hits += 1;
                    }
                }
                // Any cell without exactly one piece rejects the whole entry, so the next entry is
                // tried.
                if (hits == 1) {
                    matched = true;
                }
                else {
                    break;
                }
            }
            if (matched) {
                break;
            }
        }
        return matched;
    }

    /**
     * With initial set, rebuilds every Token from pieceSpecs; otherwise resets the existing
     * tokens' group, direction and position back to their specs, which relies on pieces still
     * being in pieceSpecs order. Both paths then reset the cursor, reload the timer and drop any
     * held piece.
     */
    private void layoutPieces(boolean initial)
    {
        int midX = GameCanvas.screenWidth / 2;
        int midY = GameCanvas.screenHeight / 2;

        if (initial)
        {
            this.pieces.removeAllElements();
            for (int k = 0; k < this.pieceSpecs.length; k++)
            {
                byte category = this.game.tileTypes[1][(this.pieceSpecs[k][0] + 2)];
                Token piece = new Token();

                // Offsets are relative to the screen centre, so {3, 24, -64, 103} sits 64 pixels
                // left of and 103 pixels below centre.
                piece.setPosition(this.pieceSpecs[k][0], this.pieceSpecs[k][1], midX + this.pieceSpecs[k][2], midY + this.pieceSpecs[k][3]);

                piece.frames = this.game.core.animations[category];
                this.pieces.addElement(piece);
            }
        }
        else
        {
            for (int k = 0; k < this.pieces.size(); k++)
            {
                ((Token)this.pieces.elementAt(k)).setPosition(this.pieceSpecs[k][0], this.pieceSpecs[k][1], midX + this.pieceSpecs[k][2], midY + this.pieceSpecs[k][3]);
            }
        }

        this.cursorPos[0] = (short)(midX + CURSOR_OFFSET_X);
        this.cursorPos[1] = (short)(midY + CURSOR_OFFSET_Y);

        // Mode 0 reads levelCounts at the level number and mode 2 at 56 plus it, e.g. {2, 3} reads
        // levelCounts[59]; other modes keep the current timeLeft.
        switch (this.game.currentLevel[0])
        {
            case 0:
                timeLeft = this.game.levelCounts[this.game.currentLevel[1]];
                break;
            case 2:
                timeLeft = this.game.levelCounts[(56 + this.game.currentLevel[1])];
                break;
            default:
                break;
        }

        this.game.bitField(1,-1,true);
    }

    private void onIdle() {
    }

    /**
     * Per-tick input handler for both keys and pointer; always returns false. Ticking the timer
     * here means cue 14 plays on every tick once timeLeft has reached zero.
     */
    protected boolean handleTouch(int action, int pointer)
    {
        int dirCode = -1;
        byte selected = (byte)this.game.bitField(1,0,false);
        Token piece = null;

        if (selected >= 0) {
            piece = (Token)this.pieces.elementAt(selected);
        }
        animation.advance();

        if (tickTimer())
        {
            game.playCue(14, false);
        }
        // Only a positive packed pointer is handled, so a pointer value of 0 is treated as no tap.
        if (pointer > 0)
        {
            // pointer packs x in the high 16 bits and y in the low 16 bits
            int px = pointer >> 16;
            int py = pointer & 0xFFFF;

            // A 15 by 15 box in the bottom-right corner swallows the tap by forcing action 0.
            int[] area = { GameCanvas.screenWidth - 17, GameCanvas.screenHeight - 17, GameCanvas.screenWidth - 2, GameCanvas.screenHeight - 2 };

            if (this.game.core.isInsideRect(area, px, py)) {
                action = 0;
                this.game.core.clearPointer();
            } else if (selected < 0)
            {
                this.cursorPos[0]= (short)px;
                this.cursorPos[1]= (short)py;
                action = 53;
                this.game.core.clearPointer();
            } else {
                // With a piece held, the 24 by 16 box at top centre is the rotate button, drawn by
                // paint as FRAME_SELECT.
                area[0] = (GameCanvas.screenWidth / 2 - 12);
                area[1] = 8;
                area[2] = (GameCanvas.screenWidth / 2 + 12);
                area[3] = 24;

                // A tap within 10 pixels of the cursor drops the piece; a tap outside that box
                // becomes a step toward it. Left and right need the tap inside the box's vertical
                // band; a tap to one side but outside that band leaves action as passed in.
                int[] cursorArea = { this.cursorPos[0] - 10, this.cursorPos[1] - 10, this.cursorPos[0] + 10, this.cursorPos[1] + 10 };

                if (this.game.core.isInsideRect(area, px, py)) {
                    action = 51;
                    this.game.core.clearPointer();
                } else if (this.game.core.isInsideRect(cursorArea, px, py)) {
                    action = 53;
                    this.game.core.clearPointer();
                }
                else if (px < cursorArea[0]) {
                    if ((py > cursorArea[1]) && (py < cursorArea[3])) {
                        action = GameCanvas.KEY_LEFT;
                    }
                } else if (px > cursorArea[2]) {
                    if ((py > cursorArea[1]) && (py < cursorArea[3])) {
                        action = GameCanvas.KEY_RIGHT;
                    }
                } else if (py < cursorArea[1]) {
                    action = GameCanvas.KEY_UP;
                } else if (py > cursorArea[3]) {
                    action = GameCanvas.KEY_DOWN;
                }
            }
        }
        if (action != 0)
        {
            switch (action)
            {
            // 42 is the MIDP star key code: with nothing held, steps selectedIndex forward,
            // wrapping to 0 after the last piece, and moves the cursor to that piece's hit point.
            case 42:
                if (selected < 0)
                {
                    this.selectedIndex = (byte)(this.selectedIndex + 1);
                    if (this.selectedIndex == this.pieces.size()) this.selectedIndex = 0;
                    short[] coords = ((Token)pieces.elementAt(selectedIndex)).getHitPoint();
                    cursorPos[0] = coords[0];
                    cursorPos[1] = coords[1];
                    this.game.core.resetInput();
                }
                break;
            // 50, 56, 52 and 54 are the MIDP keypad codes for 2, 8, 4 and 6; dirCode 2, 0, 3 and 1
            // are passed to stepPosition as up, down, left and right.
            case 50:
            case GameCanvas.KEY_UP:
                dirCode = 2;
                break;
            case 56:
            case GameCanvas.KEY_DOWN:
                dirCode = 0;
                break;
            case 52:
            case GameCanvas.KEY_LEFT:
                dirCode = 3;
                break;
            case 54:
            case GameCanvas.KEY_RIGHT:
                dirCode = 1;
                break;
            // 51 is keypad 3: rotates the held piece one direction back within its group.
            case 51:
                if (selected >= 0)
                {
                    piece.cycleFrame(true);
                    this.game.core.resetInput();
                }
                break;
            case 53:
            case GameCanvas.KEY_SELECT:
                byte i;

                // Picks up the lowest-index piece whose outline contains the cursor; if none does,
                // nothing stays held.
                if (selected < 0)
                {
                    for (i = 0; i < this.pieces.size(); i = (byte)(i + 1)) {
                        if (((Token)this.pieces.elementAt(i)).contains(this.cursorPos[0], this.cursorPos[1]))
                        {
                            this.game.bitField(1,i,true);
                            break;
                        }
                    }
                }
                else
                {
                    // Dropping snaps the piece onto a target cell close by, records it in
                    // selectedIndex, clears the hold, then tests the whole stage.
                    piece.snapToFrame(this.animation);
                    this.selectedIndex = ((byte)this.game.bitField(1,0,false));
                    this.game.bitField(1,-1,true);
                    this.game.core.resetInput();
                    if (hasMatch())
                    {
                        this.game.counters[0]= 0;
                        this.game.playCue(13, false);

                        // Ends the puzzle when no further target and button pair exists: with 6
                        // frame groups, a match on stage 1 moves to stage 2 (6 > 5), and a match
                        // on stage 2 sets menuPending (6 <= 7).
                        if (this.animation.frames.length <= (this.animation.frame + 1) * 2 + 1)
                            this.game.menuPending= true;
                        else {
                            animation.frame += 1;
                            // Pieces are reset to their starting specs for the new stage rather
                            // than rebuilt.
                            this.layoutPieces(false);
                            this.game.busy= true;
                            this.game.applyTransition(2, null, null, null);
                        }
                    }
                }
                this.game.core.resetInput();
                break;
            }

            // Only the cursor's new position is checked against the screen; if it would leave, the
            // whole step is dropped, though moveDelay has already counted down.
            if (dirCode >= 0)
            {
                int speed = 1;
                short posX;
                short[] newPos;
                if (this.moveDelay > 0) {
                    moveDelay -= 1;
                }
                else
                    speed = 4;

                newPos = this.game.stepPosition(this.cursorPos[0], this.cursorPos[1], speed, dirCode);
                posX = newPos[0];
                int posY = newPos[1];
                if (posX < 0 || posY < 0 || posX > GameCanvas.screenWidth || posY > GameCanvas.screenHeight)
                {
                    return false;
                }
                if (selected >= 0)
                {
                    // The held piece steps from its own position by the same speed and direction,
                    // keeping its offset to the cursor.
                    short[] piecePos = this.game.stepPosition(piece.position[0], piece.position[1], speed, dirCode);
                    piece.position[0] = piecePos[0];
                    piece.position[1] = piecePos[1];
                }

                this.cursorPos[0] = posX;
                this.cursorPos[1] = (short)posY;
            }
            else {
                // Any non-directional action also restarts the slow start.
                this.moveDelay = 5;
            }
        } else {
            this.moveDelay = 5;
        }
        return false;
    }

    /**
     * Returns true only when timeLeft is already 0, so the tick that reaches zero still returns
     * false. Otherwise removes one second on each tick where counters[0] is a multiple of 20,
     * borrowing a minute when seconds go negative: 100 becomes 59.
     */
    protected boolean tickTimer() {
        if (this.timeLeft == 0) {
            return true;
        }
        // timeLeft holds minutes and seconds as decimal digits MMSS
        int minutes = timeLeft / 100 % 100;
        int seconds = timeLeft % 100;
        if (this.game.counters[0] % 20 == 0)
        {
            seconds -= 1;
            if ((seconds < 0) && (minutes > 0))
            {
                seconds = 59;
                minutes -= 1;
            }
            timeLeft = (short)(minutes * 100 + seconds);
            // Calls loadMusic on every decrement from 10 seconds down to 0.
            if ((minutes == 0) && (seconds <= 10))
                game.loadMusic(1,false);
        }

        return false;
    }

    /**
     * Movable puzzle piece: group fixes which direction range cycleFrame rotates through, and
     * direction both selects the sprite through pieceTypes and picks the outline used by contains.
     * Both start at -1, which paint skips, until setPosition runs.
     */
    class Token
    {
        short[] position;
        byte group;
        byte direction = -1;
        int[][] frames;

        Token()
        {
            this.group = -1;

            this.position = new short[2];
        }

        /**
         * Moves the centre toward the piece's solid part for even directions 0 to 22, by 10, 7 or
         * 5 pixels for groups 0, 1 and 2; direction 0 at (100, 50) gives (110, 60). Other
         * directions return the centre unchanged.
         */
        protected short[] getHitPoint()
        {
            short[] coords = new short[2];
            coords[0] = this.position[0];
            coords[1] = this.position[1];
            switch (this.direction)
            {
            case 0:
                coords[0] = (short)(coords[0] + 10);
                coords[1] = (short)(coords[1] + 10);
                break;
            case 2:
                coords[0] = (short)(coords[0] + 10);
                coords[1] = (short)(coords[1] - 10);
                break;
            case 4:
                coords[0] = (short)(coords[0] - 10);
                coords[1] = (short)(coords[1] - 10);
                break;
            case 6:
                coords[0] = (short)(coords[0] - 10);
                coords[1] = (short)(coords[1] + 10);
                break;
            case 8:
                coords[0] = (short)(coords[0] + 7);
                coords[1] = (short)(coords[1] + 7);
                break;
            case 10:
                coords[0] = (short)(coords[0] + 7);
                coords[1] = (short)(coords[1] - 7);
                break;
            case 12:
                coords[0] = (short)(coords[0] - 7);
                coords[1] = (short)(coords[1] - 7);
                break;
            case 14:
                coords[0] = (short)(coords[0] - 7);
                coords[1] = (short)(coords[1] + 7);
                break;
            case 16:
                coords[0] = (short)(coords[0] + 5);
                coords[1] = (short)(coords[1] + 5);
                break;
            case 18:
                coords[0] = (short)(coords[0] + 5);
                coords[1] = (short)(coords[1] - 5);
                break;
            case 20:
                coords[0] = (short)(coords[0] - 5);
                coords[1] = (short)(coords[1] - 5);
                break;
            case 22:
                coords[0] = (short)(coords[0] - 5);
                coords[1] = (short)(coords[1] + 5);
                break;
            default:
                break;
            }

            return coords;
        }

        void paint(Graphics g) {
            if ((this.group < 0) || (this.direction < 0))
            {
                return;
            }
            PuzzleScreen.this.game.core.drawImageFromTable(g, PuzzleScreen.this.pieceTypes[this.direction], this.position[0], this.position[1], PuzzleScreen.this.game.viewBounds, 0);
        }

        boolean contains(short x, short y)
        {
            // The bounding box test is strict, so points on the box edge never count.
            short[] area = getBounds(PuzzleScreen.this.pieceTypes[this.direction], this.position[0], this.position[1]);

            if ((x > area[0]) && (x < area[2]) && (y > area[1]) && (y < area[3]))
            {
                short rx = (short)(x - position[0]);
                short ry = (short)(y - this.position[1]);
                // each direction has its own piece outline within the bounding box
                switch (this.direction)
                {
                default:
                    break;
                case 24:
                    return true;
                case 4:
                case 12:
                case 20:
                    if (rx + ry < 0)
                        return true;
                    break;
                case 0:
                case 8:
                case 16:
                    if (rx + ry > 0)
                        return true;
                    break;
                case 1:
                case 9:
                case 17:
                    if (Math.abs((short)(rx - (area[2] - area[0]) / 2)) > Math.abs(ry))
                        return true;
                    break;
                case 5:
                case 13:
                case 21:
                    if ((short)(rx + (area[2] - area[0]) / 2) > Math.abs(ry))
                        return true;
                    break;
                case 29: {
                    // Splits the width into thirds: the middle third (|rx| <= width/6) always
                    // hits, and each outer third uses a diagonal shifted by two sixths of the
                    // width.
                    int segX = (area[2] - area[0]) / 6;
                    if (rx < -segX) {
                        if ((short)(rx + 2 * segX) > ry)
                            return true;
                    } else if (rx > segX) {
                        if ((short)(rx - 2 * segX) < ry)
                            return true;
                    }
                    else return true;
                    break;
                }
                case 25:
                    if (rx < 0) {
                        if ((short)(rx + (area[2] - area[0]) / 2) > Math.abs(ry))
                            return true;
                    } else if (rx > 0) {
                        if (Math.abs((short)(rx - (area[2] - area[0]) / 2)) > Math.abs(ry))
                            return true;
                    } else return true;

                    break;
                case 31:
                    if (rx < 0) {
                        // Quarter-width shifted diagonals on each side of the vertical centre
                        // line; rx of 0 always hits.
                        if ((short)(rx + (area[2] - area[0]) / 4) > ry)
                            return true;
                    } else if (rx > 0) {
                        if ((short)(rx - (area[2] - area[0]) / 4) < ry)
                            return true;
                    }
                    else return true;
                    break;
                case 30: {
                    int segX = (area[2] - area[0]) / 6;
                    if (rx < -segX) {
                        if ((short)(rx + 2 * segX) + ry > 0)
                            return true;
                    } else if (rx > segX) {
                        if ((short)(rx - 2 * segX) + ry < 0)
                            return true;
                    }
                    else return true;
                    break;
                }
                case 2:
                case 10:
                case 18:
                    if (rx > ry)
                        return true;
                    break;
                case 6:
                case 14:
                case 22:
                    if (rx < ry)
                        return true;
                    break;
                case 3:
                case 11:
                case 19:
                    if (Math.abs(rx) < (short)(ry + (area[3] - area[1]) / 2))
                        return true;
                    break;
                case 7:
                case 15:
                case 23:
                    if (Math.abs(rx) < Math.abs((short)(ry - (area[3] - area[1]) / 2)))
                        return true;
                    break;
                case 28:
                    if (rx < 0) {
                        if ((short)(rx + (area[2] - area[0]) / 4) + ry > 0)
                            return true;
                    } else if (rx > 0) {
                        if ((short)(rx - (area[2] - area[0]) / 4) + ry < 0)
                            return true;
                    }
                    else return true;
                    break;
                case 32: {
                    // Same three-band idea as case 29 but split along the height instead of the
                    // width.
                    int segY = (area[3] - area[1]) / 6;
                    if (ry < -segY) {
                        if (rx < (short)(ry + 2 * segY))
                            return true;
                    } else if (ry > segY) {
                        if (rx > (short)(ry - 2 * segY))
                            return true;
                    }
                    else return true;
                    break;
                }
                case 33:
                    if (ry < 0) {
                        if (rx + (short)(ry + (area[3] - area[1]) / 4) > 0)
                            return true;
                    } else if (ry > 0) {
                        if (rx + (short)(ry - (area[3] - area[1]) / 4) < 0)
                            return true;
                    }
                    else return true;
                    break;
                case 27: {
                    int segY = (area[3] - area[1]) / 6;
                    if (ry < -segY) {
                        if (rx + (short)(ry + 2 * segY) > 0)
                            return true;
                    } else if (ry > segY) {
                        if (rx + (short)(ry - 2 * segY) < 0)
                            return true;
                    }
                    else return true;
                    break;
                }
                case 26:
                    if (ry < 0) {
                        if (rx < (short)(ry + (area[3] - area[1]) / 4))
                            return true;
                    } else if (ry > 0) {
                        if (rx > (short)(ry - (area[3] - area[1]) / 4))
                            return true;
                    }
                    else return true;
                    break;
                }
            }
            return false;
        }

        /**
         * Finds the first cell of the current stage's target group, from entry 1 on, with the same
         * type as this piece and within 1 pixel on both axes (the ±2 box is exclusive), and moves
         * the piece exactly onto it. If none is that close, the position is left as it was. This
         * is tighter than hasMatch's 2-pixel allowance.
         */
        void snapToFrame(Animation anim)
        {
            short[] bounds = { (short)(position[0] - 2), (short)(position[1] - 2), (short)(position[0] + 2), (short)(position[1] + 2) };

            for (int f = 1; f < anim.frames[anim.frame * 2].length; f++) {
                int idx = f % anim.frames[(anim.frame * 2)].length;
                int[] cells ={ anim.frames[anim.frame * 2][idx] };

                if (cells[0] >> 31 != 0) {
                    cells = PuzzleScreen.this.game.core.frameTable[(cells[0] & Integer.MAX_VALUE)];
                }
                for (int i = 0; i < cells.length; i++) {
                    int pieceType = cells[i] >> 20 & 0x7FF;
                    int x =(cells[i] >> 10 & 1023) - 512 + anim.origin[0];
                    int y  = (cells[i] & 1023) - 512 + anim.origin[1];

                    if ((pieceType != pieceTypes[direction]) || (x >= bounds[2]) || (x <= bounds[0]) || (y >= bounds[3]) || (y <= bounds[1]))
                        continue;
                    position[0] = (short)x;
                    position[1] = (short)y;
                    return;
                }
            }
        }

        void cycleFrame(boolean clockwise)
        {
            int first = 0;
            int last = 0;
            // Groups 0, 1, 2 and 4 each span eight directions and group 3 spans only 24 and 25;
            // any other group leaves first and last at 0, so every rotation sets direction to 0.
            switch (this.group)
            {
                case 0:
                    first = 0;
                    last = 7;
                    break;
                case 1:
                    first = 8;
                    last = 15;
                    break;
                case 2:
                    first = 16;
                    last = 23;
                    break;
                case 3:
                    first = 24;
                    last = 25;
                    break;
                case 4:
                    first = 26;
                    last = 33;
            }

            // Clockwise steps down and wraps to the top of the range: direction 0 in group 0
            // becomes 7.
            if (clockwise)
            {
                this.direction -= 1;
            }
            else
                this.direction = (byte)(this.direction + 1);
            if (this.direction < first)
                this.direction = (byte)last;
            if (this.direction > last) {
                this.direction = (byte)first;
            }
        }

        /**
         * Reads the sprite's size from spriteTable[frame*2 + 1], width in bits 12 to 23 and height
         * in bits 0 to 11, and centres a {left, top, right, bottom} box on (x, y); width 20 and
         * height 10 at (100, 50) give {90, 45, 110, 55}.
         */
        short[] getBounds(int frame, int x, int y)
        {
            short[] bounds = new short[4];
            int frameOffset = frame << 1;

            int width = PuzzleScreen.this.game.core.spriteTable[frameOffset + 1] >> 12 & 0xFFF;
            int height = PuzzleScreen.this.game.core.spriteTable[frameOffset + 1] & 0xFFF;
            bounds[0] = (short)(x - (width >> 1));
            bounds[1] = (short)(y - (height >> 1));
            bounds[2] =(short)(bounds[0] + width);
            bounds[3] = (short)(bounds[1] + height);

            return bounds;
        }

        /**
         * Values are narrowed to byte and short without range checks.
         */
        void setPosition(int group, int direction, int x, int y)
        {
            this.group = (byte)group;
            this.direction = (byte)direction;
            position[0] = (short)x;
            this.position[1] = (short)y;
        }
    }

    /**
     * Holds the stage frame pairs plus two counters: frameTicks[0] is the tick period between
     * advances and frameTicks[1] the current sub-frame of the button group.
     */
    class Animation
    {
        short[] origin;
        byte[] frameTicks;
        int frame;
        int[][] frames;

        public Animation(short x, short y, int[][] table, int ticks)
        {
            this.origin = new short[2];

            this.frameTicks = new byte[2];
            this.origin[0] = x;
            this.origin[1] = y;
            this.frames = table;
            this.frame = 0;
            this.frameTicks[0] = (byte)ticks;
        }

        void paint(Graphics g) {
            // The target group is always drawn with sub-frame 0 at the origin; only the button
            // group uses the advancing sub-frame.
            game.core.drawSpriteGroup(g, this.frames[(this.frame * 2)], this.origin[0], this.origin[1], 0, -1, game.viewBounds);
            game.core.drawSpriteGroup(g, this.frames[(this.frame * 2 + 1)], PuzzleScreen.BUTTON_X, PuzzleScreen.BUTTON_Y, this.frameTicks[1], -1, game.viewBounds);
        }

        void advance()
        {
            // With a period of 2 or more, advances only when counters[0] is a multiple of it, e.g.
            // 0, 4, 8 for period 4; a period of 0 or 1 advances on every call.
            if ((this.frameTicks[0] >= 2) && (game.counters[0] % this.frameTicks[0] != 0)) return;
            int limit = this.frames[(this.frame * 2 + 1)].length;
            // Wraps the sub-frame to 0 after the last one in the current stage's button group.
            if (this.frameTicks[1] + 1 < limit)
            {
                this.frameTicks[1] += 1;
            }
            else {
                this.frameTicks[1] = 0;
            }
            // Sets bit 0 of redrawFlags after each advance.
            game.redrawFlags |= 1;
        }
    }
}
