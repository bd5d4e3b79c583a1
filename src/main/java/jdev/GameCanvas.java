/*
 * Runs a phone game's screen, input handling and main loop on a MIDP Canvas. The constructor reads
 * one packed resource file into memory, indexes it and starts a thread. That thread's run() shows
 * a countdown splash and a sound prompt, then loops at about 50 ms per frame through a title menu,
 * gameplay handed to GameScreen, and an end screen. Key and pointer callbacks only store a pending
 * key or a packed touch point; the modal loops (menus, scrolling pages, dialog boxes, transitions)
 * poll those fields, switch gameState and call refresh(), and paint() draws whatever gameState and
 * the overlay fields describe. Each modal loop saves gameState on entry and restores it on exit,
 * so they can nest.
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable because the same object is the body of the game thread; CommandListener so that a
 * softkey command is replayed as a KEY_OK press and release.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {
   private final byte menuGap;
   private final byte itemsPerPage;
   /**
    * paint() and run() switch on the literal values 100 to 106 and 127 of the instance fields
    * below, so changing one of those state values means changing those case labels too.
    */
   final static byte STATE_OPTIONS = 3;
   final static byte STATE_PLAY = 1;
   final static byte STATE_HELP = 2;
   final static byte STATE_INIT = 0;
   private final byte padding;
   final static byte STATE_RESULT = 5;
   final static byte STATE_MENU = 3;
   final static byte STATE_LOADING = 8;
   final static byte STATE_PAUSE = 4;
   final static byte STATE_SCORE = 6;
   final static byte FLAG_ON = 1;
   final static byte FLAG_OFF = 0;
   final static byte STATE_EXIT = 9;
   final static byte STATE_CREDITS = 7;
   final static byte STATE_ABOUT = 2;
   /**
    * Text of the runDialog page, wrapped to menuLayout[2]; paint state 106 draws it, and it is
    * null whenever runDialog is not running.
    */
   String[] wrappedLines;
   final static int CURSOR_Y_OFFSET = -8;
   /**
    * Device key codes as passed to keyPressed. The switches below also use -8 and the
    * keypad codes 50, 53 and 56 for 2, 5 and 8.
    */
   public final static int KEY_DOWN = -2;
   public final static int KEY_LEFT = -3;
   final static int KEY_BACK = -9;
   public final static int KEY_RIGHT = -4;
   public final static int KEY_OK = -6;
   public final static int KEY_CANCEL = -7;
   public final static int KEY_SELECT = -5;
   public final static int KEY_UP = -1;
   private final byte itemMarginX;
   final static byte itemMarginY = 2;
   final static byte stepSmall = 4;
   private final byte charStep;
   private final byte panelInset;
   final static byte focusWidth = 1;
   private final byte focusHeight;
   private final byte frameMargin;
   private final byte originX;
   final static byte cellSize = 8;
   /**
    * Geometry shared between a scrolling page loop and paint: [0] text x, [1] top of the visible
    * band, [2] band width, [3] band height, [4] y of the first text line. runDialog instead uses
    * [4] for the picture x and [5] for the text y. It is null while no scrolling page is open.
    */
   short[] menuLayout;
   private final byte STATE_DIALOG_HELP;
   private final byte STATE_DIALOG_LIST;
   private final byte STATE_DIALOG_MENU;
   private final byte STATE_DIALOG_OPTIONS;
   private final byte STATE_DIALOG_PAGE;
   private final byte zeroOffset;
   private final byte STATE_TITLE;
   private final byte STATE_END;
   private final byte STATE_GAME;
   private final byte defaultStep;
   private final byte menuRowCount;
   final static byte lineCountLimit = 10;
   private boolean allowCancel;
   private boolean transitionEnabled;
   private boolean paused;
   boolean soundOn;
   private boolean exitRequested;
   /**
    * Static defaults that the constructor overwrites with the size stored in the resource file, so
    * every layout calculation here uses the data's size, shared by all instances.
    */
   static short screenHeight = 128;
   static byte versionFlag = 0;
   static short screenWidth = 128;
   /**
    * Indexed by image id; after a sweep in updateImageRefs an entry is non-null exactly when its
    * reference count is positive and the load succeeded.
    */
   protected Image[] images;
   protected Font font;
   private GameScreen gameModel;
   protected Vector animFrames;
   private int[] menuBounds;
   private int[] highlightRect;
   /**
    * Pairs of bytes (device code, replacement code) read from the resource file; keyPressed
    * rewrites only the first matching device code, so only codes in the byte range -128 to 127 can
    * be remapped.
    */
   private byte[] keyMap;
   /**
    * Two ints per frame id. The first packs the image index (top 8 bits) and source x and y (12
    * bits each, biased by 2048); the second packs the transform (top 8 bits), width and height (12
    * bits each). Example: 0x03800805 is image 3, source x 0, source y 5.
    */
   protected int[] spriteTable;
   private byte transitionType;
   private short[] slidePos;
   /**
    * Composite frames: each row lists pieces packed as an 11-bit frame id, then x and y offsets of
    * 10 bits each biased by 512; an entry with its sign bit set names a row here.
    */
   protected int[][] frameTable;
   protected int[] offsets;
   /**
    * Per-image reference counts, all starting at 1, so an image is dropped only after releases
    * outnumber acquisitions, and the first sweep loads every image in the table.
    */
   protected byte[] imageRefCount;
   private short menuHeight;
   private byte subCursor;
   private byte menuFlags;
   private short menuWidth;
   private short menuY;
   /**
    * Key code, or touch-derived key, that no loop has handled yet; the UI thread writes it and the
    * game thread reads it through consumeKey, with zero meaning none.
    */
   private int pendingAction;
   protected byte lineHeight;
   /**
    * Percentage drawn by paint's loading bar while images load; a positive value shows the bar,
    * and updateImageRefs sets it to -1 when loading finishes.
    */
   private byte loadProgress;
   /**
    * Number of scroll positions of the open dialog box or credits list; drawDialogBox shows a down
    * arrow while selectedIndex + 1 is below it.
    */
   private int pageCount;
   private byte itemCount;
   private int menuX;
   private int menuTop;
   protected int[][][] animations;
   protected int[] animDurations;
   /**
    * Cursor shared by every modal loop: a menu item, a credits scroll line or a dialog scroll
    * line, depending on which loop is running, so each loop resets it on entry.
    */
   protected int selectedIndex;
   /**
    * Progress of the running transition: tenths for types 0 to 3, and the 1-based column number
    * for types 4 and 5.
    */
   private byte animStep;
   /**
    * Positive between pointerPressed and pointerReleased; while it is zero, pollInput clears the
    * stored point after returning it once.
    */
   private short touchActive;
   private short pointerX;
   private short pointerY;
   private byte tickPhase;
   private byte wakeCount;
   /**
    * The whole resource file in memory, header bytes included, so every offset in resourceIndex
    * counts from the start of the file.
    */
   private byte[] resourceData;
   /**
    * Offset tables read from the file header area. The loaders use [1] for string tables, [2] for
    * raw blocks, [3] for image offsets in the image file, [4] for frame sets and [5] for levels.
    */
   private int[][] resourceIndex;
   private byte gameState;
   private int idleTicks;
   /**
    * General tick counter. It is the startup countdown in run(), the end-screen countdown, and
    * otherwise the animation frame number advanced by the main loop and the modal loops.
    */
   private int frameTick;
   final static byte TILE_SIZE = 16;
   /**
    * Text blocks from the resource file, split into lines at '\n'; the code reads indices 0 to 5,
    * 8 and 9.
    */
   protected String[] messages;
   private String[] menuLabels;
   private String[] helpLines;
   private String imageResourcePath;
   private String[] wrappedMenuText;
   private String[] menuItems;
   private String[] subItems;
   private String resourcePath;
   boolean cheatUnlocked;
   private Thread gameThread;
   /**
    * Frame set drawn in the upper half of the help list screen; runHelpMenu loads it and releases
    * it on exit.
    */
   Vector tipList;
   protected Vector screenFrames;
   protected Vector iconSprites;
   protected Vector effectSprites;
   protected Vector textFrames;
   /**
    * Pieces of the loading bar (end caps, empty and filled tiles, moving marker), loaded once in
    * the constructor and kept for the program's life.
    */
   private Vector bottomBar;

   /**
    * Sets defaults, switches to full-screen mode, reads the resource file and starts the game
    * thread. If any read throws, the catch swallows it and the thread is never started.
    */
   public GameCanvas() {
      this.cheatUnlocked = false;
      this.resourcePath = "/res.png";
      this.imageResourcePath = "/resimg.png";
      this.transitionEnabled = true;
      this.keyMap = null;
      this.touchActive = 0;
      this.pendingAction = 0;
      this.tickPhase = 0;
      this.wakeCount = 0;
      this.idleTicks = 0;
      this.frameTick = 0;
      this.font = Font.getFont(0, 0, 0);
      // Font height plus 2 pixels of leading; every text row, scroll step and dialog height below
      // is a multiple of this value.
      this.lineHeight = (byte)(this.font.getHeight() + 2);
      this.iconSprites = new Vector();
      this.effectSprites = new Vector();
      this.screenFrames = new Vector();
      this.textFrames = new Vector();
      this.exitRequested = false;
      this.paused = false;
      this.zeroOffset = 0;
      this.defaultStep = 1;
      this.STATE_TITLE = 100;
      this.STATE_GAME = 101;
      this.STATE_DIALOG_OPTIONS = 103;
      this.STATE_DIALOG_MENU = 104;
      this.STATE_DIALOG_LIST = 105;
      this.STATE_DIALOG_PAGE = 106;
      this.STATE_END = Byte.MAX_VALUE;
      this.originX = 0;
      this.focusHeight = 1;
      this.itemMarginX = 2;
      this.charStep = 4;
      this.frameMargin = 5;
      this.panelInset = 3;
      this.allowCancel = true;
      this.menuItems = null;
      this.bottomBar = new Vector();
      this.wrappedMenuText = null;
      this.subItems = null;
      this.menuBounds = null;
      this.menuRowCount = 11;
      this.padding = 6;
      this.STATE_DIALOG_HELP = 102;
      this.soundOn = true;
      this.itemsPerPage = 4;
      this.menuGap = 5;
      this.transitionType = -1;
      this.slidePos = null;
      this.highlightRect = null;
      this.animFrames = new Vector();
      this.menuLayout = null;
      this.tipList = new Vector();
      this.wrappedLines = null;

      try {
         this.setFullScreenMode(true);
         InputStream input = this.getClass().getResourceAsStream(this.resourcePath);
         DataInputStream fileStream = new DataInputStream(input);
         // header: table count in the top byte, flag in bit 23, data length in the low 23 bits
         int header = fileStream.readInt();
         boolean headerFlag = (header >> 23 & 1) != 0;
         this.resourceIndex = new int[header >> 24][];
         int dataLength = header & 0x7FFFFF;
         this.resourceData = new byte[dataLength];
         // Reads everything after the 4 header bytes into place at offset 4, so resourceData lines
         // up byte for byte with the file and offsets need no adjustment.
         fileStream.readFully(this.resourceData, 4, dataLength - 4);
         fileStream.close();
         ByteArrayInputStream byteStream = new ByteArrayInputStream(this.resourceData);
         DataInputStream stream = new DataInputStream(byteStream);
         // Steps past the header region again, this time in the in-memory copy.
         stream.skip(4L);

         for(int i = 0; i < this.resourceIndex.length; ++i) {
            // Each offset table carries its own short count prefix, which readValue reads because
            // count is 0.
            this.resourceIndex[i] = (int[])this.readValue(stream, 0, 1);
         }

         // The number of entries in offset table 3 fixes how many images exist, so the image and
         // reference-count arrays are sized from it.
         this.images = new Image[this.resourceIndex[3].length];
         this.imageRefCount = new byte[this.images.length];

         for(int i = 0; i < this.imageRefCount.length; ++i) {
            this.imageRefCount[i] = 1;
         }

         // A leading UTF string in the data is read and discarded to reach the message table.
         stream.readUTF();
         this.messages = (String[])this.readValue(stream, 0, 0);
         this.offsets = (int[])this.readValue(stream, 0, 1);
         // The sprite count is read as a short and doubled because each frame id uses two ints;
         // readValue is then given that exact count, so no count prefix is read for this table.
         this.spriteTable = new int[stream.readShort() << 1];
         this.spriteTable = (int[])this.readValue(stream, this.spriteTable.length, 1);
         short frameCount = stream.readShort();
         this.frameTable = new int[frameCount][];

         for(int i = 0; i < frameCount; ++i) {
            this.frameTable[i] = (int[])this.readValue(stream, 0, 1);
         }

         // Each animation is stored as a duration int, a step count byte, then one prefixed int
         // array per step.
         byte animationCount = stream.readByte();
         this.animDurations = new int[animationCount];
         this.animations = new int[animationCount][][];

         for(int i = 0; i < animationCount; ++i) {
            this.animDurations[i] = stream.readInt();
            short stepCount = stream.readByte();
            this.animations[i] = new int[stepCount][];

            for(int j = 0; j < stepCount; ++j) {
               this.animations[i][j] = (int[])this.readValue(stream, 0, 1);
            }
         }

         // The trailing fields set the version flag and the layout size used by every drawing
         // routine, then an optional table of key remapping pairs.
         versionFlag = stream.readByte();
         screenWidth = stream.readShort();
         screenHeight = stream.readShort();
         byte keyPairCount = stream.readByte();
         if (keyPairCount > 0) {
            // Two bytes per pair, read with an explicit count and no prefix.
            this.keyMap = (byte[])this.readValue(stream, keyPairCount << 1, 3);
         }

         stream.close();
         // Frame set 10 only takes references; the next call, with keepImages true, runs the sweep
         // that loads the images for both sets.
         this.loadFrames(10, this.bottomBar, false);
         this.loadFrames(0, this.screenFrames, true);
         this.gameThread = new Thread(this);
         this.gameThread.start();
      } catch (Exception e) {
      }

   }

   void onStateChange(boolean enabled) {
   }

   /**
    * Shows a dialog box with no button row (flags 8) and returns after OK, select, cancel or -8
    * closes it; bit 8 makes layoutText redraw the model after closing.
    */
   void showMessage(String text, int[] icon) {
      this.layoutText(text, 8, 0, null, icon);
   }

   /**
    * Asks a confirm/cancel question: flags 11 set bits 1 and 2 (right and left button labels) plus
    * 8. Returns true only for result 1 (OK or select); cancel gives result 2.
    */
   boolean checkFlag(String text) {
      return this.layoutText(text, 11, 0, null, null) == 1;
   }

   /**
    * Forgets the pending key. Loops call this after handling a key because consumeKey does not
    * clear it.
    */
   protected void resetInput() {
      this.idleTicks = 0;
      this.pendingAction = 0;
   }

   /**
    * -1 is the sentinel that pollInput reports as "no touch".
    */
   protected void clearPointer() {
      this.pointerX = this.pointerY = -1;
      this.touchActive = 0;
   }

   /**
    * Replays a softkey command as a KEY_OK press followed by its release.
    */
   public void commandAction(Command command, Displayable displayable) {
      this.keyPressed(KEY_OK);
      this.keyReleased(KEY_OK);
   }

   /**
    * Loads the credits header (frame set 3) into textFrames, enters state 105 and lets
    * runPopupMenu scroll one line per step; the header images are released afterwards.
    */
   private void showCredits() {
      byte previousState = this.gameState;
      this.loadFrames(3, this.textFrames, true);
      // The page count equals the number of credit lines, so the cursor can scroll down to the
      // last line.
      int lineCount = this.splitLines(this.messages[2]).length;
      this.gameState = STATE_DIALOG_LIST;
      this.resetInput();
      this.runPopupMenu(lineCount, previousState);
      this.clearVector(this.textFrames);
   }

   /**
    * Modal screen with three large buttons and two corner buttons, drawn by drawOptionsScreen
    * under STATE_PAUSE. Up and down keys move the cursor with wrap-around; confirming opens the
    * help page, the text page or the credits, each of which returns here. Touch hits are turned
    * into pending keys, so the key switch below handles both kinds of input.
    */
   private void runMainMenu() {
      byte previousState = this.gameState;
      this.gameState = STATE_PAUSE;
      this.selectedIndex = 0;
      this.clearPointer();
      boolean running = true;

      while(running) {
         int pointer = this.pollInput();
         this.clearPointer();
         if (pointer > 0) {
            int touchX = pointer >> 16;
            int touchY = pointer & 0xFFFF;
            int buttonWidth = 40;
            int buttonHeight = 24;
            // Corner buttons are 40x24 and sit 5 px from the bottom corners, the same geometry
            // that drawOptionsScreen draws; left acts as cancel, right as OK.
            int buttonY = screenHeight - 5 - buttonHeight;
            int leftX = 5;
            int[] leftButton = new int[]{leftX, buttonY, leftX + buttonWidth, buttonY + buttonHeight};
            int rightX = screenWidth - 5 - buttonWidth;
            int[] rightButton = new int[]{rightX, buttonY, rightX + buttonWidth, buttonY + buttonHeight};
            if (isInsideRect(leftButton, touchX, touchY)) {
               this.pendingAction = KEY_CANCEL;
            } else if (!isInsideRect(rightButton, touchX, touchY)) {
               // Same layout arithmetic as drawOptionsScreen. Example: screenHeight 208 gives
               // spacing 26, a first button centre at y 91 and 35 px between centres; each hit box
               // is 122x30 around its centre, and when boxes overlap the first match wins.
               int spacing = (screenHeight - 31 - 57 - 14) / 4;
               int centerX = screenWidth / 2;
               int itemY = spacing + 15 + 15 + spacing + 9;

               for(int i = 0; i < 3; ++i) {
                  // The box is built as x, y, width, height and converted to right and bottom
                  // edges because isInsideRect expects left, top, right, bottom.
                  int[] itemRect = new int[]{centerX - 61, itemY - 15, 122, 30};
                  itemRect[2] += itemRect[0];
                  itemRect[3] += itemRect[1];
                  if (isInsideRect(itemRect, touchX, touchY)) {
                     // A tap on the button that is already selected activates it; a tap on another
                     // button only moves the cursor there, so activation from touch takes two
                     // taps.
                     if (i == this.selectedIndex) {
                        this.pendingAction = KEY_SELECT;
                        break;
                     }

                     this.selectedIndex = i;
                     break;
                  }

                  itemY += spacing + 9;
               }
            } else {
               this.pendingAction = KEY_OK;
            }
         }

         int key = this.consumeKey();
         if (key != 0) {
            switch(key) {
            case KEY_CANCEL:
               running = false;
               break;
            case KEY_OK:
            case KEY_SELECT:
            case 53:
               switch(this.selectedIndex) {
               case 0:
                  this.runHelpMenu();
                  break;
               case 1:
                  this.runOptionsMenu();
                  break;
               case 2:
                  this.showCredits();
                  break;
               default:
                  break;
               }
               break;
            case KEY_DOWN:
            case 56:
               this.selectedIndex++;
               if (this.selectedIndex > 2) {
                  this.selectedIndex = 0;
               }
               break;
            case KEY_UP:
            case 50:
               this.selectedIndex--;
               if (this.selectedIndex < 0) {
                  this.selectedIndex = 2;
               }
               break;
            default:
               break;
            }
         }

         // Cleared every pass, so one key press acts once even while the key is held.
         this.resetInput();
         if (running) {
            this.refresh();
            this.sleepFrames(50);
         }
      }

      this.refresh();
      // Marks the model with redrawFlags 127 before the previous state returns, as every overlay
      // exit here does.
      this.gameModel.redrawFlags = 127;
      this.gameState = previousState;
   }

   /**
    * Scrolls the wrapped messages[3] lines (menuLabels) upward through a band from y 40 +
    * lineHeight/2 to the screen bottom; paint state 104 draws them. With no key pressed the text
    * rises 2 px per 50 ms frame, and down and up keys jump half a line. The loop ends on cancel,
    * on a tap in the bottom-left 15 px square, or once the last line has scrolled above the band.
    */
   private void runOptionsMenu() {
      byte previousState = this.gameState;
      this.gameState = STATE_DIALOG_MENU;
      this.menuLayout = new short[5];
      this.menuLayout[0] = 5;
      this.menuLayout[1] = (short)(40 + this.lineHeight / 2);
      this.menuLayout[2] = (short)(screenWidth - 10);
      // The band height reaches from its top to half a line above the screen bottom.
      this.menuLayout[3] = (short)(screenHeight - this.menuLayout[1] - this.lineHeight / 2);
      // The text starts at the band's bottom edge, so it scrolls in from below.
      this.menuLayout[4] = (short)(this.menuLayout[3] + this.menuLayout[1]);
      int scrollStep = 2;
      this.clearPointer();
      boolean running = true;

      // Example: band top 47 with 10 lines of 14 px; the loop runs until menuLayout[4] drops below
      // 47 - 140 = -93, which is when the last line has passed the top.
      while(running && this.menuLayout[4] >= this.menuLayout[1] - this.menuLabels.length * this.lineHeight) {
         int pointer = this.pollInput();
         this.clearPointer();
         if (pointer > 0 && isInsideRect(new int[]{2, screenHeight - 17, 17, screenHeight - 2}, pointer >> 16, pointer & 0xFFFF)) {
            this.pendingAction = KEY_CANCEL;
         }

         // No resetInput is called in this loop, so a held direction key keeps scrolling every
         // frame until keyReleased clears it.
         int key = this.consumeKey();
         if (key == 0) {
            this.menuLayout[4] -= scrollStep;
         } else {
            switch(key) {
            case KEY_CANCEL:
               running = false;
               break;
            case KEY_DOWN:
            case 56:
               this.menuLayout[4] -= this.lineHeight / 2;
               break;
            case KEY_UP:
            case 50:
               this.menuLayout[4] += this.lineHeight / 2;
               // Caps upward scrolling so the first line never sits lower than one line above the
               // band's bottom edge.
               if (this.menuLayout[4] > this.menuLayout[1] + this.menuLayout[3] - this.lineHeight) {
                  this.menuLayout[4] = (short)(this.menuLayout[1] + this.menuLayout[3] - this.lineHeight);
               }
               break;
            default:
               break;
            }
         }

         if (running) {
            this.refresh();
            this.sleepFrames(50);
         }
      }

      this.refresh();
      this.gameState = previousState;
      this.menuLayout = null;
   }

   /**
    * Same scrolling page as runOptionsMenu, but for helpLines (messages[8]) in the lower half of
    * the screen, with the tip frame set shown in the upper half; paint state 103 draws it.
    */
   private void runHelpMenu() {
      this.menuLayout = new short[5];
      this.menuLayout[0] = 5;
      // The band starts half a line below mid-screen, leaving the upper half for the header and
      // the tip picture.
      this.menuLayout[1] = (short)(screenHeight / 2 + this.lineHeight / 2);
      this.menuLayout[2] = (short)(screenWidth - 10);
      this.menuLayout[3] = (short)(screenHeight / 2 - this.lineHeight);
      this.menuLayout[4] = (short)(this.menuLayout[3] + this.menuLayout[1]);
      int scrollStep = 2;
      byte previousState = this.gameState;
      this.gameState = STATE_DIALOG_OPTIONS;
      this.loadFrames(12, this.tipList, true);
      this.clearPointer();
      boolean running = true;

      while(running && this.menuLayout[4] >= this.menuLayout[1] - this.helpLines.length * this.lineHeight) {
         int pointer = this.pollInput();
         this.clearPointer();
         if (pointer > 0 && isInsideRect(new int[]{2, screenHeight - 17, 17, screenHeight - 2}, pointer >> 16, pointer & 0xFFFF)) {
            this.pendingAction = KEY_CANCEL;
         }

         int key = this.consumeKey();
         if (key == 0) {
            this.menuLayout[4] -= scrollStep;
         } else {
            switch(key) {
            case KEY_CANCEL:
               running = false;
               break;
            case KEY_DOWN:
            case 56:
               this.menuLayout[4] -= this.lineHeight / 2;
               break;
            case KEY_UP:
            case 50:
               this.menuLayout[4] += this.lineHeight / 2;
               if (this.menuLayout[4] > this.menuLayout[1] + this.menuLayout[3] - this.lineHeight) {
                  this.menuLayout[4] = (short)(this.menuLayout[1] + this.menuLayout[3] - this.lineHeight);
               }
               break;
            default:
               break;
            }
         }

         if (running) {
            this.refresh();
            this.sleepFrames(50);
         }
      }

      this.refresh();
      this.gameState = previousState;
      this.clearVector(this.tipList);
      this.menuLayout = null;
   }

   /**
    * Scrolls the wrapped messages[9] text under a picture from frame set 4 + mode; paint state 106
    * draws it through drawTextPanel. In mode 0 the picture starts at x 115 and, once the text has
    * risen past three quarters of the screen height, slides left 2 px per frame until x reaches
    * screenWidth - 115 (13 on a 128-wide screen).
    */
   protected void runDialog(int mode) {
      this.menuLayout = new short[6];
      this.menuLayout[0] = 5;
      this.menuLayout[1] = (short)(screenHeight / 2);
      this.menuLayout[2] = (short)(screenWidth - 10);
      this.menuLayout[3] = (short)(screenHeight / 2 - this.lineHeight);
      // menuLayout[4] holds the picture's x and menuLayout[5] the text y here, unlike the other
      // pages.
      this.menuLayout[4] = (short)(mode == 0 ? 115 : screenWidth / 2);
      this.menuLayout[5] = (short)(this.menuLayout[1] + this.menuLayout[3]);
      this.wrappedLines = this.wrapText(this.messages[9], this.menuLayout[2]);
      int scrollStep = 2;
      byte previousState = this.gameState;
      this.gameState = STATE_DIALOG_PAGE;
      this.loadFrames(4 + mode, this.textFrames, true);
      this.clearPointer();
      boolean running = true;

      while(running) {
         if (mode == 0 && this.menuLayout[5] < screenHeight * 3 / 4) {
            this.menuLayout[4] -= scrollStep;
            if (this.menuLayout[4] < screenWidth - 115) {
               this.menuLayout[4] = (short)(screenWidth - 115);
            }
         }

         // The end test runs before input is read, so the page closes on its own as soon as the
         // last line has scrolled above the band.
         if (this.menuLayout[5] < this.menuLayout[1] - this.wrappedLines.length * this.lineHeight) {
            break;
         }

         int pointer = this.pollInput();
         this.clearPointer();
         if (pointer > 0 && isInsideRect(new int[]{2, screenHeight - 17, 17, screenHeight - 2}, pointer >> 16, pointer & 0xFFFF)) {
            this.pendingAction = KEY_CANCEL;
         }

         int key = this.consumeKey();
         if (key == 0) {
            this.menuLayout[5] -= scrollStep;
         } else {
            switch(key) {
            case KEY_CANCEL:
               running = false;
               break;
            case KEY_DOWN:
            case 56:
               this.menuLayout[5] -= this.lineHeight / 2;
               break;
            case KEY_UP:
            case 50:
               this.menuLayout[5] += this.lineHeight / 2;
               if (this.menuLayout[5] > this.menuLayout[1] + this.menuLayout[3] - this.lineHeight) {
                  this.menuLayout[5] = (short)(this.menuLayout[1] + this.menuLayout[3] - this.lineHeight);
               }
               break;
            default:
               break;
            }
         }

         if (running) {
            this.refresh();
            this.sleepFrames(50);
         }
      }

      this.refresh();
      this.gameState = previousState;
      this.wrappedLines = null;
      this.menuLayout = null;
      this.clearVector(this.textFrames);
   }

   /**
    * Carries out the entry chosen in runSelectionMenu. The same index means different things: in
    * STATE_GAME it refers to the in-game list from messages[1], elsewhere to the title carousel
    * from messages[0]. A cancelled menu passes -1, which falls to default and does nothing.
    */
   private void handleMenuAction(int action) {
      switch(action) {
      case 0:
         if (this.gameState == STATE_GAME) {
            // In-game entry 0 hands the index straight to the model's onTick.
            this.gameModel.onTick(action);
            break;
         }

         this.refresh();
         this.clearVector(this.screenFrames);
         // If startLevel returns true, play begins; otherwise the title picture (frame set 1) is
         // reloaded and the title menu appears again.
         if (this.gameModel.startLevel(0)) {
            this.gameState = STATE_GAME;
            break;
         }

         this.loadFrames(1, this.screenFrames, true);
         break;
      case 1:
         if (this.gameState == STATE_GAME) {
            // In-game entry 1 toggles sound, matching the on/off marker that drawMenuList appends
            // to index 1 in the multi-row list.
            this.soundOn = !this.soundOn;
            break;
         }

         this.refresh();
         // Entries 1 and 2 start a level only when progress[0] is 44; below that the carousel also
         // greys them out and skips over them.
         if (this.gameModel.progress[0] == 44) {
            this.clearVector(this.screenFrames);
            if (this.gameModel.startLevel(2)) {
               this.gameState = STATE_GAME;
               break;
            }

            this.loadFrames(1, this.screenFrames, true);
         }
         break;
      case 2:
         if (this.gameState == STATE_GAME) {
            this.runMainMenu();
            break;
         }

         this.refresh();
         if (this.gameModel.progress[0] == 44) {
            this.clearVector(this.screenFrames);
            if (this.gameModel.startLevel(1)) {
               this.gameState = STATE_GAME;
               break;
            }

            this.loadFrames(1, this.screenFrames, true);
         }
         break;
      case 3:
         if (this.gameState == STATE_GAME) {
            // Returns to the title only when restoreState(true) reports success; otherwise play
            // continues.
            if (this.gameModel.restoreState(true)) {
               this.loadFrames(1, this.screenFrames, true);
               this.gameState = STATE_TITLE;
            }
            break;
         }

         // Title entry 3 is the sound toggle, matching the marker drawMenuList appends to index 3
         // when it shows one row.
         this.soundOn = !this.soundOn;
         break;
      case 4:
         if (this.gameState != STATE_GAME) {
            this.runMainMenu();
         }
         break;
      case 5:
         // The main loop shows the end screen, then stops and exits.
         this.gameState = STATE_END;
         break;
      default:
         break;
      }

   }

   /**
    * Draws text anchored top-left, with two shadow copies offset one pixel down-right and one
    * pixel up-left under it; a shadowColor of -1 skips the shadows.
    */
   static void drawShadowText(String text, int x, int y, Graphics graphics, int color, int shadowColor) {
      if (shadowColor != -1) {
         graphics.setColor(shadowColor);
         graphics.drawString(text, x + 1, y + 1, 16 | 4);
         graphics.drawString(text, x - 1, y - 1, 16 | 4);
      }

      graphics.setColor(color);
      graphics.drawString(text, x, y, 16 | 4);
   }

   /**
    * Draws a box with up to three nested border colours over an optional fill, where any colour of
    * -1 skips that layer. Style 0 is a closed rectangle: outer 1 px, middle 2 px, inner 1 px inset
    * by 4. Style 1 draws the sides and the top edge with short feet at the bottom; style 2 is its
    * mirror with the bottom edge.
    */
   protected void drawFrame(Graphics graphics, int x, int y, int width, int height, int style, 
		   int fillColor, int outerColor, int middleColor, int innerColor) {
      if (fillColor != -1) {
         graphics.setColor(fillColor);
         graphics.fillRect(x, y, width, height);
      }

      if (outerColor != -1) {
         graphics.setColor(outerColor);
         switch(style) {
         case 0:
            graphics.drawRect(x, y, width - 1, height - 1);
            break;
         case 1:
            graphics.fillRect(x, y, 1, height - 4);
            graphics.fillRect(x + width - 1, y, 1, height - 4);
            graphics.fillRect(x, y, width, 1);
            break;
         case 2:
            graphics.fillRect(x, y + 4, 1, height - 4);
            graphics.fillRect(x + width - 1, y + 4, 1, height - 4);
            graphics.fillRect(x, y + height - 1, width, 1);
         }
      }

      if (middleColor != -1) {
         graphics.setColor(middleColor);
         switch(style) {
         case 0:
            graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
            graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
            break;
         case 1:
            graphics.fillRect(x + 1, y + 1, 2, height - 3);
            graphics.fillRect(x + width - 3, y + 1, 2, height - 3);
            graphics.fillRect(x + 1, y + 1, width - 2, 2);
            graphics.fillRect(x, y + height - 4, 3, 2);
            graphics.fillRect(x + width - 3, y + height - 4, 3, 2);
            break;
         case 2:
            graphics.fillRect(x + 1, y + 4, 2, height - 5);
            graphics.fillRect(x + width - 3, y + 4, 2, height - 5);
            graphics.fillRect(x + 1, y + height - 3, width - 2, 2);
            graphics.fillRect(x, y + 2, 3, 2);
            graphics.fillRect(x + width - 3, y + 2, 3, 2);
         }
      }

      if (innerColor != -1) {
         graphics.setColor(innerColor);
         switch(style) {
         case 0:
            graphics.drawRect(x + 4, y + 4, width - 9, height - 9);
            break;
         case 1:
            graphics.fillRect(x + 4, y + 4, 1, height - 4);
            graphics.fillRect(x + width - 5, y + 4, 1, height - 4);
            graphics.fillRect(x + 4, y + 4, width - 8, 1);
            graphics.fillRect(x, y + height - 1, 4, 1);
            graphics.fillRect(x + width - 4, y + height - 1, 4, 1);
            break;
         case 2:
            graphics.fillRect(x + 4, y, 1, height - 4);
            graphics.fillRect(x + width - 5, y, 1, height - 4);
            graphics.fillRect(x + 4, y + height - 5, width - 8, 1);
            graphics.fillRect(x, y, 4, 1);
            graphics.fillRect(x + width - 4, y, 4, 1);
         }
      }

   }

   /**
    * Asks the model to paint its backdrop into the rectangle given as left, top, right, bottom,
    * used as the background of panels and dialog boxes.
    */
   protected void drawSpriteClipped(Graphics graphics, int x, int y, int width, int height, int color) {
      short[] area = new short[]{(short)x, (short)y, (short)(x + width), (short)(y + height)};
      this.gameModel.paintFrame(graphics, area);
   }

   /**
    * Draws one frame of an entry list. frame wraps modulo the list length, and a composite entry
    * expands to its pieces from frameTable; part picks one piece by index, or -1 draws all.
    * Example: the piece (5 << 20) | (522 << 10) | 500 draws frame id 5 at x + 10, y - 12.
    */
   void drawSpriteGroup(Graphics graphics, int[] frames, int x, int y, int frame, int part, short[] clip) {
      int frameIndex = frame % frames.length;
      int[] parts = new int[]{frames[frameIndex]};
      // a set high bit refers to a composite entry in the frame table
      if (parts[0] >> 31 != 0) {
         parts = this.frameTable[parts[0] & Integer.MAX_VALUE];
      }

      for(int i = 0; i < parts.length; ++i) {
         if (part < 0 || i == part) {
            this.drawImageFromTable(graphics, parts[i] >> 20 & 2047, x + ((parts[i] >> 10 & 1023) - 512), y + ((parts[i] & 1023) - 512), clip, 0);
         }
      }

   }

   /**
    * Draws the credits: the header from textFrames, then every line centred. The block is centred
    * vertically when it fits, otherwise it scrolls by selectedIndex lines.
    */
   private void drawCreditsScreen(Graphics graphics) {
      String[] lines = this.splitLines(this.messages[2]);
      short[] bounds = new short[]{0, 0, 0, 0};
      this.gameModel.paintFrame(graphics, this.gameModel.viewBounds);
      this.computeVectorBounds(0, 0, this.textFrames, this.frameTick, bounds);
      int totalHeight = 4 + bounds[3] - bounds[1] + lines.length * this.lineHeight;
      // Example: header 30 px tall, 8 lines of 14 px: total 4 + 30 + 112 = 146 exceeds 128, so y =
      // -selectedIndex * 14 + 2 and each step of the cursor raises the text by a line.
      int y = totalHeight > screenHeight ? -this.selectedIndex * this.lineHeight + 2 : (screenHeight - totalHeight) / 2;
      this.drawVectorFrame(graphics, this.textFrames, screenWidth / 2, y, this.frameTick, -1, null);
      y += bounds[3] - bounds[1] + 2;
      graphics.setColor(16777184);

      for(int i = 0; i < lines.length; ++i) {
         graphics.drawString(lines[i], screenWidth / 2, y, 1 | 16);
         y += this.lineHeight;
      }

      // Two corner pieces from iconSprites are drawn on top of the list in the bottom-right
      // corner.
      this.drawVectorFrame(graphics, this.iconSprites, screenWidth - 1, screenHeight - 1, 1, 2, null);
      this.drawVectorFrame(graphics, this.iconSprites, screenWidth - 2, screenHeight - 2, 4, 0, null);
   }

   /**
    * Draws the three-button screen used by runMainMenu; positions must stay equal to the hit boxes
    * computed there, or taps would land on the wrong button.
    */
   private void drawOptionsScreen(Graphics graphics, int selected) {
      this.gameModel.paintFrame(graphics, this.gameModel.viewBounds);
      int spacing = (screenHeight - 31 - 57 - 14) / 4;
      int centerX = screenWidth / 2;
      int y = spacing + 15;
      this.drawVectorFrame(graphics, this.iconSprites, centerX, y, 7, 2, null);
      y += 15 + spacing + 9;
      // One pair per button: its fill colour and its inner border colour.
      int[][] colors = new int[][]{new int[]{16443392, 15960840}, new int[]{15817196, 13259607}, new int[]{102887, 26840}};

      for(int i = 0; i < 3; ++i) {
         // The selected button gets a white outer border; the others get the dark border colour.
         this.drawFrame(graphics, centerX - 61, y - 15, 122, 30, 0, colors[i][0], i != selected ? 4787200 : 16777215, 4787200, colors[i][1]);
         this.drawVectorFrame(graphics, this.iconSprites, centerX, y, 9, i, null);
         y += spacing + 9;
      }

      int buttonWidth = 40;
      int buttonHeight = 24;
      int buttonY = screenHeight - 5 - buttonHeight;
      int leftX = 5;
      this.drawButton(leftX, buttonY, buttonWidth, buttonHeight, graphics, 3, -1);
      this.drawVectorFrame(graphics, this.iconSprites, leftX + buttonWidth / 2, buttonY + buttonHeight / 2, 17, 2, null);
      int rightX = screenWidth - 5 - buttonWidth;
      this.drawButton(rightX, buttonY, buttonWidth, buttonHeight, graphics, 3, -1);
      this.drawVectorFrame(graphics, this.iconSprites, rightX + buttonWidth / 2, buttonY + buttonHeight / 2, 17, 1, null);
   }

   /**
    * Model backdrop, header piece 0 of iconSprites frame 7, then the scrolling lines clipped to
    * the band in menuLayout.
    */
   private void drawHelpText(Graphics graphics, String[] lines, short[] clip, int x, int y) {
      this.gameModel.paintFrame(graphics, this.gameModel.viewBounds);
      this.drawVectorFrame(graphics, this.iconSprites, screenWidth / 2, 20, 7, 0, null);
      this.drawTextBlock(graphics, lines, x, y, clip, 12907775, 1595854);
   }

   /**
    * Like drawHelpText but with header piece 1 and the tip picture placed in the upper half above
    * the text band.
    */
   private void drawListScreen(Graphics graphics, String[] lines, short[] clip, int x, int y) {
      this.gameModel.paintFrame(graphics, this.gameModel.viewBounds);
      int centerX = screenWidth / 2;
      this.drawVectorFrame(graphics, this.iconSprites, centerX, 20, 7, 1, null);
      // Example: screenHeight 208 gives 40 + (104 - 110) / 2 + 35 = 72 as the tip picture's
      // centre.
      int tipY = 40 + (screenHeight / 2 - 40 - 70) / 2 + 35;
      this.drawVectorFrame(graphics, this.tipList, centerX, tipY, 0, -1, null);
      this.drawTextBlock(graphics, lines, x, y, clip, 12907775, 1595854);
   }

   /**
    * Draws a frame id centred at x, y, optionally limited to a left, top, right, bottom clip
    * rectangle. sourceShift moves the source window right by that many pixels, which
    * drawNumberText uses to pick a glyph from a strip.
    */
   void drawImageFromTable(Graphics graphics, int frameId, int x, int y, short[] clip, int sourceShift) {
      int index = frameId << 1;
      Image image = this.images[this.spriteTable[index] >> 24 & 255];
      int sourceX = (this.spriteTable[index] >> 12 & 4095) - 2048 + sourceShift;
      int sourceY = (this.spriteTable[index] & 4095) - 2048;
      int transform = this.spriteTable[index + 1] >> 24 & 255;
      int width = this.spriteTable[index + 1] >> 12 & 4095;
      int height = this.spriteTable[index + 1] & 4095;
      if (image != null) {
         int left = x - (width >> 1);
         int top = y - (height >> 1);
         int clipLeft = left;
         int clipTop = top;
         int clipRight = width + clipLeft;
         int clipBottom = height + clipTop;
         if (clip != null) {
            if (clipLeft < clip[0]) {
               clipLeft = clip[0];
            }

            if (clipTop < clip[1]) {
               clipTop = clip[1];
            }

            if (clipRight > clip[2]) {
               clipRight = clip[2];
            }

            if (clipBottom > clip[3]) {
               clipBottom = clip[3];
            }
         }

         // Returns early when the clipped area is empty or lies wholly off the screen.
         if (clipRight > clipLeft && clipBottom > clipTop) {
            if (clipLeft >= screenWidth || clipTop >= screenHeight) {
               return;
            }

            if (clipRight <= 0 || clipBottom <= 0) {
               return;
            }

            // A negative source origin shrinks the region and moves its screen position by the
            // same amount, so the visible pixels stay where they were.
            if (sourceX < 0) {
               width += sourceX;
               left -= sourceX;
               sourceX = 0;
            }

            if (sourceY < 0) {
               height += sourceY;
               top -= sourceY;
               sourceY = 0;
            }

            // Trims the region so it never reads past the image's right or bottom edge.
            if (sourceX + width > image.getWidth()) {
               width = image.getWidth() - sourceX;
            }

            if (sourceY + height > image.getHeight()) {
               height = image.getHeight() - sourceY;
            }
         } else {
            return;
         }

         // Table transforms map to MIDP Sprite transform constants: 1 to TRANS_ROT270, 2 to
         // TRANS_ROT180, 3 to TRANS_ROT90, 4 to TRANS_MIRROR, 5 to TRANS_MIRROR_ROT180. The
         // quarter turns swap width and height, so the anchor moves by (width - height) / 2 to
         // keep the centre in place.
         switch(transform) {
         case 0:
            // The untransformed case draws the whole image under a clip window offset so that only
            // the source rectangle lands on screen, then restores the full-screen clip; the clip
            // rectangle takes part only in this case.
            graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            graphics.drawImage(image, left - sourceX, top - sourceY, 16 | 4);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            break;
         case 1:
            graphics.drawRegion(image, sourceX, sourceY, width, height, 6, left + (width - height) / 2, top + (height - width) / 2, 4 | 16);
            break;
         case 2:
            graphics.drawRegion(image, sourceX, sourceY, width, height, 3, left, top, 4 | 16);
            break;
         case 3:
            graphics.drawRegion(image, sourceX, sourceY, width, height, 5, left + (width - height) / 2, top + (height - width) / 2, 4 | 16);
            break;
         case 4:
            graphics.drawRegion(image, sourceX, sourceY, width, height, 2, left, top, 4 | 16);
            break;
         case 5:
            graphics.drawRegion(image, sourceX, sourceY, width, height, 1, left, top, 4 | 16);
         }
      }

   }

   /**
    * Model backdrop, the runDialog picture at layout[4] a quarter of the way down the screen, the
    * scrolling text, and the bottom-right corner icon.
    */
   private void drawTextPanel(Graphics graphics, String[] lines, short[] layout, int x, int y) {
      this.gameModel.paintFrame(graphics, this.gameModel.viewBounds);
      this.drawVectorFrame(graphics, this.textFrames, layout[4], screenHeight / 4, 0, -1, null);
      this.drawTextBlock(graphics, lines, x, y, layout, 12907775, 1595854);
      this.drawVectorFrame(graphics, this.iconSprites, screenWidth - 2, screenHeight - 2, 4, 0, null);
   }

   /**
    * Bit 1 of state picks a white outer border instead of the dark one; the fill and the other
    * borders are fixed colours.
    */
   void drawButton(int x, int y, int width, int height, Graphics graphics, int state, int color) {
      this.drawFrame(graphics, x, y, width, height, 0, 51200, (state & 1) != 0 ? 16777215 : 4787200, 4787200, 43776);
   }

   /**
    * The label box is text width + 10 by lineHeight + 10, with its bottom edge at y; alignRight
    * makes x the right edge instead of the left.
    */
   void drawLabel(int x, int y, Graphics graphics, String text, boolean alignRight, int color) {
      int width = this.font.stringWidth(text) + 10;
      int height = this.lineHeight + 10;
      if (alignRight) {
         x -= width;
      }

      int top = y - height;
      this.drawButton(x, top, width, height, graphics, 3, color);
      drawShadowText(text, x + 5, top + 5, graphics, 4144959, 16777215);
   }

   /**
    * The clip array is read as x, y, width, height, which is menuLayout's layout. Lines wholly
    * above the band are skipped, and drawing stops once a line's y has passed the band's bottom.
    */
   private void drawTextBlock(Graphics graphics, String[] lines, int x, int y, short[] clip, int color, int shadowColor) {
      if (shadowColor != -1) {
         graphics.setColor(shadowColor);
         int shadowY = y + 1;
         int shadowX = x + 1;
         graphics.setClip(clip[0], clip[1], clip[2], clip[3]);

         for(int i = 0; i < lines.length; ++i) {
            // A line is drawn when any part of it reaches below the band top.
            if (shadowY + this.lineHeight > clip[1]) {
               graphics.drawString(lines[i], shadowX, shadowY, 4 | 16);
               graphics.drawString(lines[i], shadowX - 2, shadowY - 2, 4 | 16);
            }

            shadowY += this.lineHeight;
            if (shadowY > clip[1] + clip[3]) {
               break;
            }
         }
      }

      graphics.setColor(color);

      for(int i = 0; i < lines.length; ++i) {
         if (y + this.lineHeight > clip[1]) {
            graphics.drawString(lines[i], x, y, 4 | 16);
         }

         y += this.lineHeight;
         if (y > clip[1] + clip[3]) {
            break;
         }
      }

   }

   /**
    * Draws a menu of rows items centred on x, y when either is negative. With one row it is the
    * title carousel showing only the selected item between bobbing arrows; with more rows it is a
    * list over a backdrop panel, the selection brighter than the rest.
    */
   protected void drawMenuList(Graphics graphics, String[] items, int x, int y, int rows, int tick) {
      int[] widths = new int[items.length];
      int width = this.measureLines(items, widths) + 16;
      if (rows <= 0) {
         rows = items.length;
      }

      byte rowHeight = this.lineHeight;
      int height = rowHeight * rows;
      if (x < 0) {
         x = screenWidth - width >> 1;
      }

      if (y < 0) {
         y = screenHeight - height >> 1;
      }

      if (rows > 1) {
         this.drawSpriteClipped(graphics, x, y - this.lineHeight / 2, width, height + this.lineHeight, 15466420);
      }

      // The first visible index keeps the selection on the last visible row. Example: rows 4,
      // selectedIndex 6 gives first 3, showing items 3 to 6; when the selection is above the
      // window, first is 0.
      int first = this.selectedIndex - rows + 1;
      if (first < 0) {
         first = 0;
      }

      int itemY = y + 1;
      int centerX = x + width / 2;

      for(int row = 0; row < rows; ++row) {
         int index = (row + first) % items.length;
         if (rows == 1) {
            // In the carousel, items 1 and 2 are greyed while progress[0] is below 44, and item 3
            // gets the sound on/off marker, shifted left by half the marker's width so the whole
            // string stays centred.
            drawShadowText(items[index] + (index == 3 ? "[" + (this.soundOn ? "开" : "关") + "]" : ""), centerX - widths[index] / 2 - (index == 3 ? this.font.stringWidth("[开]") / 2 : 0), itemY, graphics, this.gameModel.progress[0] < 44 && (index == 1 || index == 2) ? 9605520 : 12907775, 1595854);
         } else {
            drawShadowText(items[index] + (index == 1 ? "[" + (this.soundOn ? "开" : "关") + "]" : ""), centerX - widths[index] / 2 - (index == 1 ? this.font.stringWidth("[开]") / 2 : 0), itemY, graphics, index == this.selectedIndex ? 12907775 : 9605520, 1595854);
         }

         if (rows == 1 && index == this.selectedIndex) {
            // tick / 2 % 3 cycles 0, 0, 1, 1, 2, 2, so the arrows move out and back by up to 2 px;
            // the offset also clears half the marker width on item 3.
            int arrowOffset = tick / 2 % 3 + 7 + width / 2 + (index == 3 ? this.font.stringWidth("[开]") / 2 : 0);
            this.drawVectorFrame(graphics, this.iconSprites, centerX - arrowOffset, itemY + rowHeight / 2, 2, 0, null);
            this.drawVectorFrame(graphics, this.iconSprites, centerX + arrowOffset, itemY + rowHeight / 2, 2, 1, null);
         }

         itemY += rowHeight;
      }

   }

   /**
    * Draws a dialog box panel with an optional icon at its top-left, the text lines from firstLine
    * onward beside it, and scroll arrows at the screen bottom. The icon's bounds are measured
    * first, so the icon starts exactly at x, y and the text begins after its width.
    */
   void drawDialogBox(Graphics graphics, int x, int y, int width, int height, String[] lines, int firstLine, int[] icon) {
      this.drawSpriteClipped(graphics, x - 5, y - 5, width + 10, height + 10, 15466420);
      int iconWidth = 0;
      if (icon != null) {
         short[] bounds = new short[]{0, 0, 0, 0};
         this.computeBounds(0, 0, icon[0], bounds, -1);
         this.drawSpriteGroup(graphics, icon, x - bounds[0], y - bounds[1], this.frameTick, -1, null);
         iconWidth += bounds[2] - bounds[0];
      }

      graphics.setClip(x, y, width, height);
      int lineY = y + 1;
      int visibleLines = height / this.lineHeight;
      // When a button row exists, one line less of text fits, because layoutText reserved that
      // space for the labels.
      if (this.wrappedMenuText != null && (this.menuFlags & 7) != 0) {
         --visibleLines;
      }

      for(int i = 0; i < visibleLines; ++i) {
         int index = i + firstLine;
         if (index >= lines.length) {
            break;
         }

         // lines starting with '#' get extra spacing around them
         if (lines[index].length() > 0 && lines[index].charAt(0) == '#') {
            ++lineY;
            drawShadowText(lines[index].substring(1), x + iconWidth + 1, lineY, graphics, 12907775, 1595854);
            ++lineY;
         } else {
            drawShadowText(lines[index], iconWidth + x + 1, lineY, graphics, 12907775, 1595854);
         }

         lineY += this.lineHeight;
      }

      graphics.setClip(0, 0, screenWidth, screenHeight);
      // An up arrow shows once the box is scrolled; a down arrow shows while more scroll positions
      // remain.
      if (this.selectedIndex > 0) {
         this.drawVectorFrame(graphics, this.iconSprites, screenWidth / 2 + 1, screenHeight - 1, 1, 0, null);
      }

      if (this.selectedIndex + 1 < this.pageCount) {
         this.drawVectorFrame(graphics, this.iconSprites, screenWidth / 2 - 1, screenHeight - 1, 1, 3, null);
      }

   }

   private void drawCurrentMenu(Graphics graphics) {
      if (this.menuItems != null) {
         if (this.allowCancel) {
         }

         this.drawMenuList(graphics, this.menuItems, this.menuX, this.menuTop, this.itemCount, this.frameTick);
      }

   }

   /**
    * Draws digits and the characters '-', '/' and '+' from one glyph strip: piece 3 of iconSprites
    * entry list 1, with glyph n taken 5n px to the right in the source and each character
    * advancing 6 px. Example: "12/3" uses glyph offsets 5, 10, 55 and 15. Other characters leave a
    * 6 px gap.
    */
   protected void drawNumberText(Graphics graphics, int x, int y, String text, boolean alignRight, short[] clip, int background) {
      if (alignRight) {
         x -= text.length() * 6;
      }

      int[] frames = (int[])this.iconSprites.elementAt(1);
      if (frames.length < 4) {
         return;
      }

      if (background != -1) {
         graphics.setColor(background);
         graphics.fillRect(x, y, text.length() * 6, 8);
      }

      // The strip piece's frame id and its x and y offsets are decoded once and reused for every
      // glyph.
      int frameId = frames[3] >> 20 & 2047;
      int offsetX = (frames[3] >> 10 & 1023) - 512;
      int offsetY = (frames[3] & 1023) - 512;

      for(int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(i);
         int digit = ch - 48;
         switch(ch) {
         case '+':
            digit = 12;
            break;
         case '-':
            digit = 10;
            break;
         case '/':
            digit = 11;
            break;
         default:
            break;
         }

         // Glyphs 0 to 12 are drawn; any other character is only advanced over.
         if (digit >= 0 && digit <= 12) {
            int sourceShift = digit * 5;
            int tableIndex = digit << 1;
            int saved = this.spriteTable[tableIndex];
            this.drawImageFromTable(graphics, frameId, offsetX + x, offsetY + y, clip, sourceShift);
            this.spriteTable[tableIndex] = saved;
            x += 6;
         } else {
            x += 6;
         }
      }

   }

   /**
    * A frame-set Vector holds the image-id array at element 0 and the entry list at element 1;
    * nothing is drawn until both exist, so an empty or partly loaded set stays invisible.
    */
   void drawVectorFrame(Graphics graphics, Vector frames, int x, int y, int frame, int part, short[] clip) {
      if (frames.size() >= 2) {
         this.drawSpriteGroup(graphics, (int[])frames.elementAt(1), x, y, frame, part, clip);
      }
   }

   /**
    * Replaces "%n" (n a digit) with args[n] and "%x" for any other character x with x itself.
    * Example: formatString("%0 left", {"7"}) gives "7 left". A missing or null argument inserts
    * nothing, and a pattern ending in '%' throws StringIndexOutOfBoundsException from charAt.
    */
   String formatString(String pattern, String[] args) {
      String result = "";

      for(int i = 0; i < pattern.length(); ++i) {
         char ch = pattern.charAt(i);
         if (ch != '%') {
            result = result + ch;
         } else {
            char next = pattern.charAt(++i);
            if (next >= '0' && next <= '9') {
               int argIndex = next - 48;
               if (argIndex < args.length && args[argIndex] != null) {
                  result = result + args[argIndex];
               }
            } else {
               result = result + next;
            }
         }
      }

      return result;
   }

   /**
    * Releases the level's images with a mode-2 sweep, then clears every level field so
    * loadGameData starts from an empty model and a partial load leaves the rest null.
    */
   void resetModel(GameScreen screen) {
      screen.objectList.removeAllElements();
      screen.effectList.removeAllElements();
      this.updateImageRefs(screen.imageIds, 2);
      screen.levelCache = null;
      screen.tileCache = null;
      screen.imageIds = null;
      screen.levelName = null;
      screen.tileStepSize = null;
      screen.levelValues = null;
      screen.pointData = null;
      screen.textTables = null;
      screen.valueTables = null;
      screen.mapGrid = null;
   }

   /**
    * Element 0 holds the set's image ids; releasing them with mode 2 decrements their counts and
    * frees images nobody references any more.
    */
   void clearVector(Vector frames) {
      if (frames.size() > 0) {
         this.updateImageRefs((short[])frames.elementAt(0), 2);
      }

      frames.removeAllElements();
   }

   /**
    * Computes the union of the bounding boxes of a frame's pieces (or of piece part only) placed
    * at x, y, written as left, top, right, bottom. The first matching piece initialises bounds; if
    * no piece matches, bounds keeps what the caller put there.
    */
   void computeBounds(int x, int y, int frame, short[] bounds, int part) {
      short[] partBounds = new short[]{0, 0, 0, 0};
      int[] parts = new int[]{frame};
      boolean started = false;
      if (frame >> 31 != 0) {
         parts = this.frameTable[frame & Integer.MAX_VALUE];
      }

      if (parts.length > 0) {
         for(int i = 0; i < parts.length; ++i) {
            if (part < 0 || i == part) {
               int frameId = parts[i] >> 20 & 2047;
               int offsetX = (parts[i] >> 10 & 1023) - 512;
               int offsetY = (parts[i] & 1023) - 512;
               if (!started) {
                  this.fillBoundsFromFrame(x + offsetX, y + offsetY, frameId, bounds);
                  started = true;
               } else {
                  this.fillBoundsFromFrame(x + offsetX, y + offsetY, frameId, partBounds);
                  if (bounds[0] > partBounds[0]) {
                     bounds[0] = partBounds[0];
                  }

                  if (bounds[1] > partBounds[1]) {
                     bounds[1] = partBounds[1];
                  }

                  if (bounds[2] < partBounds[2]) {
                     bounds[2] = partBounds[2];
                  }

                  if (bounds[3] < partBounds[3]) {
                     bounds[3] = partBounds[3];
                  }
               }
            }
         }

      }
   }

   /**
    * Centre-anchored box matching drawImageFromTable. Example: width 15 at x 100 gives left 93 and
    * right 108, because width >> 1 rounds down.
    */
   void fillBoundsFromFrame(int x, int y, int frameId, short[] bounds) {
      int index = frameId << 1;
      int width = this.spriteTable[index + 1] >> 12 & 4095;
      int height = this.spriteTable[index + 1] & 4095;
      bounds[0] = (short)(x - (width >> 1));
      bounds[1] = (short)(y - (height >> 1));
      bounds[2] = (short)(bounds[0] + width);
      bounds[3] = (short)(bounds[1] + height);
   }

   /**
    * Bounds of the current frame of a frame-set Vector, with frame wrapped by the entry count; a
    * Vector without both elements leaves bounds unchanged.
    */
   void computeVectorBounds(int x, int y, Vector frames, int frame, short[] bounds) {
      if (frames.size() >= 2) {
         int[] entries = (int[])frames.elementAt(1);
         this.computeBounds(x, y, entries[frame % entries.length], bounds, -1);
      }
   }

   /**
    * Returns the pending key without clearing it; a loop must call resetInput or wait for
    * keyReleased, or it sees the same key again on the next frame.
    */
   protected int consumeKey() {
      int key = 0;
      if (this.pendingAction != 0) {
         key = this.pendingAction;
      }

      return key;
   }

   /**
    * Returns the widest line's pixel width and, when widths is given, fills it per line. A null
    * array gives 0; an empty array throws, because lines[0] is read first.
    */
   int measureLines(String[] lines, int[] widths) {
      if (lines == null) {
         return 0;
      } else {
         int maxWidth = this.font.stringWidth(lines[0]);
         if (widths != null) {
            widths[0] = maxWidth;
         }

         for(int i = 1; i < lines.length; ++i) {
            int width = this.font.stringWidth(lines[i]);
            if (widths != null) {
               widths[i] = width;
            }

            if (maxWidth < width) {
               maxWidth = width;
            }
         }

         return maxWidth;
      }
   }

   /**
    * Modal menu loop that returns the chosen index, or -1 when cancelled and cancellable is true.
    * It stores the items in menuItems so paint draws them through drawCurrentMenu. With rows 1 it
    * acts as the left/right title carousel; otherwise it is a vertical list.
    */
   int runSelectionMenu(String[] items, int rows, int x, int y, boolean cancellable) {
      if (rows > items.length) {
         rows = items.length;
      }

      this.allowCancel = cancellable;
      this.menuItems = items;
      this.selectedIndex = 0;
      this.frameTick = 0;
      this.itemCount = (byte)rows;
      this.menuX = x;
      this.menuTop = y;
      this.gameModel.redrawFlags = 127;
      // rows of zero or less shows every item.
      if (rows <= 0) {
         this.itemCount = (byte)this.menuItems.length;
      }

      int textWidth = this.measureLines(this.menuItems, null);
      byte rowHeight = this.lineHeight;
      int width = textWidth + 16;
      int height = rowHeight * this.itemCount;
      // Centring is computed exactly as drawMenuList does it, so the touch boxes below line up
      // with the drawn rows.
      if (x < 0) {
         x = screenWidth - width >> 1;
      }

      if (y < 0) {
         y = screenHeight - height >> 1;
      }

      this.resetInput();
      this.clearPointer();
      int skipDirection = 0;
      boolean running = true;

      while(running) {
         ++this.frameTick;
         // locked entries are skipped in the direction of the last move
         if (rows == 1 && (this.gameModel.progress[0] < 44 && (this.selectedIndex == 1 || this.selectedIndex == 2))) {
            this.refresh();
            // Example: with items 1 and 2 locked, moving right from 0 lands on 1 with direction
            // +1, then 2, then 3, each skip waiting 500 ms. Index 0 is never locked, so the
            // direction is always set before a skip happens.
            this.selectedIndex += skipDirection;
            this.sleepFrames(500);
            continue;
         }

         int pointer = this.pollInput();
         this.clearPointer();
         if (pointer > 0) {
            int touchX = pointer >> 16;
            int touchY = pointer & 0xFFFF;
            if (rows != 1) {
               int itemY = y + 1;
               int centerX = x + width / 2;

               // Each row's box spans the menu width and one line height; tapping the selected row
               // confirms it, tapping another only selects it.
               for(int i = 0; i < this.menuItems.length; ++i) {
                  if (isInsideRect(new int[]{centerX - width / 2, itemY, centerX + width / 2, itemY + rowHeight}, touchX, touchY)) {
                     if (i == this.selectedIndex) {
                        this.pendingAction = KEY_SELECT;
                        break;
                     }

                     this.selectedIndex = i;
                     break;
                  }

                  itemY += rowHeight;
               }
            } else {
               int itemY = y + 1;
               int centerX = x + width / 2;
               // The arrow hit boxes extend 7 px around each arrow's drawn position, including the
               // extra shift for item 3's marker; a tap anywhere else confirms.
               int arrowOffset = 7 + width / 2 + (this.selectedIndex == 3 ? this.font.stringWidth("[开]") / 2 : 0);
               int[] leftArrow = new int[]{centerX - arrowOffset - 7, itemY + rowHeight / 2 - 7, centerX - arrowOffset + 2 + 7, itemY + rowHeight / 2 + 7};
               int[] rightArrow = new int[]{centerX + arrowOffset - 7, itemY + rowHeight / 2 - 7, centerX + arrowOffset + 2 + 7, itemY + rowHeight / 2 + 7};
               if (isInsideRect(leftArrow, touchX, touchY)) {
                  this.pendingAction = KEY_LEFT;
               } else if (isInsideRect(rightArrow, touchX, touchY)) {
                  this.pendingAction = KEY_RIGHT;
               } else {
                  this.pendingAction = KEY_OK;
               }
            }
         }

         int key = this.consumeKey();
         if (key != 0) {
            byte previous = (byte)this.selectedIndex;
            // Mode 7 accepts left/right and up/down keys and wraps at both ends.
            this.selectedIndex = moveSelection(this.selectedIndex, this.menuItems.length, key, 7);
            // The direction is taken from the index change, so wrapping from the last item to 0
            // counts as moving backwards.
            if (previous < this.selectedIndex) {
               skipDirection = 1;
            } else {
               skipDirection = -1;
            }

            switch(key) {
            case -8:
            case KEY_CANCEL:
               // A non-cancellable menu ignores cancel and keeps running.
               if (!this.allowCancel) {
                  break;
               }

               running = false;
               this.selectedIndex = -1;
               break;
            case KEY_OK:
            case KEY_SELECT:
               running = false;
               break;
            case 35:
               if (this.cheatUnlocked) {
               }
               break;
            case 42:
               if (this.cheatUnlocked) {
               }
               break;
            default:
               break;
            }

            this.resetInput();
         }

         if (running) {
            this.refresh();
            this.sleepFrames(50);
         }
      }

      this.resetInput();
      this.menuItems = null;
      this.gameModel.redrawFlags = 127;
      // The title keeps showing its picture, so an immediate redraw is only needed in other
      // states.
      if (this.gameState != STATE_TITLE) {
         this.refresh();
      }

      return this.selectedIndex;
   }

   /**
    * Returns the touch point packed as x << 16 | y, or -1 when none is stored. Example: x 30, y
    * 200 gives 1966280. Callers test for a value above 0, so a touch exactly at (0, 0) counts as
    * none.
    */
   protected int pollInput() {
      if (this.pointerX < 0) {
         return -1;
      } else {
         int position = this.pointerX << 16 | this.pointerY;
         if (this.touchActive <= 0) {
            this.clearPointer();
         }

         return position;
      }
   }

   /**
    * Returns null for an index outside the table, the whole block when line is negative, and
    * otherwise one line of it.
    */
   String getMessage(int index, int line) {
      if (index >= 0 && index < this.messages.length) {
         return line < 0 ? this.messages[index] : this.getLine(this.messages[index], line);
      } else {
         return null;
      }
   }

   /**
    * Returns the 0-based line of newline-separated text. Example: getLine("a\nb\nc", 1) gives "b";
    * a line past the end gives "".
    */
   String getLine(String text, int line) {
      while(text.length() > 0) {
         String current;
         int newline = text.indexOf('\n');
         if (newline < 0) {
            current = text;
            text = "";
         } else {
            current = text.substring(0, newline);
            text = text.substring(newline + 1);
         }

         if (line <= 0) {
            return current;
         }

         --line;
      }

      return "";
   }

   /**
    * Stops the main loop's state handling while the canvas is hidden, and drops any key that was
    * pending.
    */
   protected void hideNotify() {
      this.paused = true;
      this.resetInput();
   }

   /**
    * Edges count as inside; the array is left, top, right, bottom.
    */
   static boolean isInsideRect(int[] rect, int x, int y) {
      return x >= rect[0] && x <= rect[2] ? y >= rect[1] && y <= rect[3] : false;
   }

   /**
    * Narrows second to its overlap with first, in place, and reports whether the overlap is
    * non-empty. If the horizontal overlap is empty it returns at once, leaving second's vertical
    * edges untouched.
    */
   static boolean intersectRects(short[] first, short[] second) {
      second[0] = (short)Math.max(first[0], second[0]);
      second[2] = (short)Math.min(first[2], second[2]);
      if (second[2] <= second[0]) {
         return false;
      } else {
         second[1] = (short)Math.max(first[1], second[1]);
         second[3] = (short)Math.min(first[3], second[3]);
         return second[3] > second[1];
      }
   }

   /**
    * Stores a key for the game thread after remapping it through keyMap.
    */
   protected void keyPressed(int keyCode) {
      if (this.keyMap != null) {
         for(int i = 0; i < this.keyMap.length; i += 2) {
            if (keyCode == this.keyMap[i]) {
               keyCode = this.keyMap[i + 1];
               break;
            }
         }
      }

      // During the startup countdown a key press only shortens the countdown to one tick, so the
      // splash can be skipped without queuing that key.
      if (this.gameState == STATE_INIT && this.frameTick > 1) {
         this.frameTick = 1;
      } else {
         this.pendingAction = keyCode;
         this.idleTicks = 0;
      }

   }

   /**
    * Releasing a key cancels whatever is still pending, so a held key stays pending only until
    * release.
    */
   protected void keyReleased(int keyCode) {
      if (this.pendingAction != 0) {
         this.idleTicks = -1;
         this.pendingAction = 0;
      }

   }

   /**
    * Reads an array of type 0 (UTF strings), 1 (ints), 2 (shorts) or 3 (bytes). A count of 0 or
    * less means "read a short count prefix first". A count that is still 0 or less, or an unknown
    * type, returns null.
    */
   protected Object readValue(DataInputStream stream, int count, int type) throws Exception {
      if (count <= 0) {
         count = stream.readShort();
      }

      if (count <= 0) {
         return null;
      } else {
         switch(type) {
         case 0:
            String[] strings = new String[count];

            for(int i = 0; i < count; ++i) {
               strings[i] = stream.readUTF();
            }

            return strings;
         case 1:
            int[] ints = new int[count];

            for(int i = 0; i < count; ++i) {
               ints[i] = stream.readInt();
            }

            return ints;
         case 2:
            short[] shorts = new short[count];

            for(int i = 0; i < count; ++i) {
               shorts[i] = stream.readShort();
            }

            return shorts;
         case 3:
            byte[] bytes = new byte[count];
            stream.read(bytes);
            return bytes;
         default:
            return null;
         }
      }
   }

   /**
    * Draws the screen for gameState, then any loading bar or dialog box overlay, then any
    * transition overlay on top.
    */
   protected void paint(Graphics graphics) {
      graphics.setFont(this.font);
      switch(this.gameState) {
      case STATE_INIT:
      case STATE_PLAY:
      case 100:
         if (this.screenFrames.size() > 0) {
            graphics.setColor(16777215);
            // The splash states use a white background; the title uses black.
            if (this.gameState == STATE_TITLE) {
               graphics.setColor(0);
            }

            graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.drawVectorFrame(graphics, this.screenFrames, screenWidth / 2, screenHeight / 2, this.frameTick, -1, null);
         }

         if (this.gameState == STATE_TITLE) {
            this.drawCurrentMenu(graphics);
            break;
         }

         String status;
         if (this.gameState == STATE_INIT) {
            // During the countdown, the first status line has "%0" replaced by the remaining
            // ticks.
            status = this.formatString(this.getLine(this.messages[4], 0), new String[]{"" + this.frameTick});
         } else {
            status = this.getLine(this.messages[4], 1);
         }

         drawShadowText(status, 2, screenHeight - this.lineHeight, graphics, 3166256, -1);
         break;
      case STATE_PAUSE:
         this.drawOptionsScreen(graphics, this.selectedIndex);
         break;
      case 101:
         this.gameModel.paint(graphics);
         // The menu is drawn over play when the model cannot act or a menu is open.
         if (this.gameModel.canAct() && this.menuItems == null) {
            break;
         }

         this.drawCurrentMenu(graphics);
         break;
      case 102:
         // Sound prompt screen from run(): one prompt line in the middle and two soft-key labels
         // from messages[5] in the bottom corners.
         String prompt = this.getLine(this.messages[4], 6);
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         this.drawVectorFrame(graphics, this.screenFrames, screenWidth / 2, screenHeight / 3, 11, -1, null);
         int promptWidth = this.font.stringWidth(prompt);
         drawShadowText(prompt, screenWidth / 2 - promptWidth / 2, screenHeight / 2, graphics, 16777215, 0);
         int bottomY = screenHeight - this.lineHeight;
         drawShadowText(this.getLine(this.messages[5], 4), 2, bottomY, graphics, 16777215, 0);
         String rightLabel = this.getLine(this.messages[5], 5);
         drawShadowText(rightLabel, screenWidth - 2 - this.font.stringWidth(rightLabel), bottomY, graphics, 16777215, 0);
         break;
      case 103:
         this.drawListScreen(graphics, this.helpLines, this.menuLayout, this.menuLayout[0], this.menuLayout[4]);
         this.drawVectorFrame(graphics, this.iconSprites, screenWidth - 2, screenHeight - 2, 4, 0, null);
         break;
      case 104:
         this.drawHelpText(graphics, this.menuLabels, this.menuLayout, this.menuLayout[0], this.menuLayout[4]);
         this.drawVectorFrame(graphics, this.iconSprites, screenWidth - 2, screenHeight - 2, 4, 0, null);
         break;
      case 105:
         this.drawCreditsScreen(graphics);
         break;
      case 106:
         this.drawTextPanel(graphics, this.wrappedLines, this.menuLayout, this.menuLayout[0], this.menuLayout[5]);
         break;
      case 127:
         // End screen: a dark background, the frame set centred, a dark band across the middle,
         // and two centred text lines.
         graphics.setColor(855309);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         this.drawVectorFrame(graphics, this.screenFrames, screenWidth / 2, screenHeight / 2, this.frameTick, -1, null);
         graphics.setColor(855309);
         graphics.fillRect(0, screenHeight / 2 - 10, screenWidth, screenHeight / 2 + 10);
         graphics.setColor(14540253);
         graphics.drawString("感 谢 您 使 用", screenWidth / 2, screenHeight / 2, 16 | 1);
         graphics.drawString("星 河 软 件 产 品", screenWidth / 2, screenHeight / 2 + 20, 16 | 1);
         break;
      default:
         break;
      }

      // While images load, the loading screen replaces everything drawn above.
      if (this.loadProgress > 0 && this.transitionEnabled) {
         graphics.setColor(168, 88, 48);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         int barWidth = screenWidth / 2;
         int barX = screenWidth - barWidth >> 1;
         int barY = screenHeight - this.lineHeight - 16;
         this.drawVectorFrame(graphics, this.animFrames, screenWidth / 2, screenHeight / 2, 0, -1, null);
         this.drawVectorFrame(graphics, this.bottomBar, barX, barY, 1, 0, null);
         this.drawVectorFrame(graphics, this.bottomBar, barX + barWidth, barY, 1, 1, null);

         for(int i = 11; i < barWidth - 11; i += 11) {
            this.drawVectorFrame(graphics, this.bottomBar, i + barX, barY, 1, 2, null);
         }

         // The filled tiles run from the right end leftwards. Example: barWidth 64 at 55 percent
         // fills to 64 - 35 = 29, so tiles sit at 64, 53, 42 and 31, and the moving marker is
         // drawn at 29.
         for(int i = barWidth; i > barWidth - barWidth * this.loadProgress / 100; i -= 11) {
            this.drawVectorFrame(graphics, this.bottomBar, i + barX, barY, 1, 3, null);
         }

         this.drawVectorFrame(graphics, this.bottomBar, barWidth - barWidth * this.loadProgress / 100 + barX, barY, 0, Math.abs(this.frameTick % 3), null);
      } else if (this.wrappedMenuText != null) {
         int boxX = (screenWidth - this.menuWidth) / 2;
         short boxY = this.menuY;
         int boxBottom = boxY + this.menuHeight;
         this.drawDialogBox(graphics, boxX, boxY, this.menuWidth, this.menuHeight, this.wrappedMenuText, this.selectedIndex, this.menuBounds);
         graphics.setClip(boxX, boxY, this.menuWidth, this.menuHeight);
         if (this.subItems != null) {
            // Choice lines start just below the wrapped text, and drawing stops at the box's
            // bottom edge.
            int itemY = boxY + (this.wrappedMenuText.length * this.lineHeight + 2);
            int centerX = boxX + this.menuWidth / 2;

            for(int i = 0; i < this.subItems.length && itemY < boxBottom; ++i) {
               int halfWidth = this.font.stringWidth(this.subItems[i]) / 2;
               drawShadowText(this.subItems[i], centerX - halfWidth, itemY, graphics, i == this.subCursor ? 9568433 : 7340168, 13619151);
               if (i == this.subCursor) {
                  this.drawVectorFrame(graphics, this.iconSprites, centerX - halfWidth - 2, itemY + this.lineHeight / 2, 2, 0, null);
                  this.drawVectorFrame(graphics, this.iconSprites, centerX + halfWidth + 2, itemY + this.lineHeight / 2, 2, 1, null);
               }

               itemY += this.lineHeight;
            }
         }

         int labelY = boxBottom - 2;
         graphics.setClip(0, 0, screenWidth, screenHeight);
         String[] labels = this.splitLines(this.messages[5]);
         // With no button row, a blinking down marker is shown for two of every three phases of
         // frameTick / 3.
         if ((this.menuFlags & 7) == 0 && this.frameTick / 3 % 3 != 0) {
            this.drawVectorFrame(graphics, this.iconSprites, screenWidth - 1, boxBottom + 2, 1, 3, null);
         }

         if ((this.menuFlags & 4) == 4) {
            this.drawLabel(8, labelY, graphics, labels[3], false, 14546333);
         }

         if ((this.menuFlags & 2) == 2) {
            this.drawLabel(8, labelY, graphics, labels[1], false, 14546333);
         }

         if ((this.menuFlags & 1) == 1) {
            this.drawLabel(screenWidth - 8, labelY, graphics, labels[0], true, 14546333);
         }
      }

      short[] clip;
      // Transition overlays, driven by runTransition, cover parts of the screen with the
      // animFrames picture.
      switch(this.transitionType) {
      case 0:
         clip = new short[4];
         clip[0] = 0;
         clip[1] = 0;
         // Type 0 covers from the left edge, widening by a tenth of the screen per step.
         clip[2] = (short)(screenWidth * this.animStep / 10);
         clip[3] = screenHeight;
         this.drawVectorFrame(graphics, this.animFrames, screenWidth / 2, screenHeight / 2, 0, -1, clip);
         break;
      case 1:
         clip = new short[4];
         // Type 1 uncovers: as animStep counts down from 9 to 0, the covered part shrinks from the
         // left edge toward the right edge.
         clip[0] = (short)(screenWidth * (10 - this.animStep) / 10);
         clip[1] = 0;
         clip[2] = screenWidth;
         clip[3] = screenHeight;
         this.drawVectorFrame(graphics, this.animFrames, screenWidth / 2, screenHeight / 2, 0, -1, clip);
         break;
      case 2:
         clip = new short[4];
         clip[0] = 0;
         clip[1] = 0;
         // Type 2 closes four strips (left, top, right, bottom) toward the point slidePos as
         // animStep grows, leaving an opening around it, and draws the overlay entry at that
         // point.
         clip[2] = (short)(this.slidePos[0] * this.animStep / 10 + clip[0]);
         clip[3] = (short)(screenHeight + clip[1]);
         this.drawVectorFrame(graphics, this.animFrames, screenWidth / 2, screenHeight / 2, 0, -1, clip);
         clip[0] = 0;
         clip[1] = 0;
         clip[2] = (short)(screenWidth + clip[0]);
         clip[3] = (short)(this.slidePos[1] * this.animStep / 10 + clip[1]);
         this.drawVectorFrame(graphics, this.animFrames, screenWidth / 2, screenHeight / 2, 0, -1, clip);
         clip[1] = 0;
         clip[2] = screenWidth;
         clip[0] = (short)(screenWidth - (screenWidth - this.slidePos[0]) * this.animStep / 10);
         clip[3] = screenHeight;
         this.drawVectorFrame(graphics, this.animFrames, screenWidth / 2, screenHeight / 2, 0, -1, clip);
         clip[3] = screenHeight;
         clip[1] = (short)(screenHeight - (screenHeight - this.slidePos[1]) * this.animStep / 10);
         clip[0] = 0;
         clip[2] = screenWidth;
         this.drawVectorFrame(graphics, this.animFrames, screenWidth / 2, screenHeight / 2, 0, -1, clip);
         if (this.highlightRect != null) {
            this.drawSpriteGroup(graphics, this.highlightRect, this.slidePos[0], this.slidePos[1], this.frameTick, -1, null);
         }
         break;
      case 3:
         // animStep 0 covers the whole screen while the focus point moves; afterwards the four
         // strips open out as animStep counts down.
         if (this.animStep > 0) {
            clip = new short[4];
            clip[0] = 0;
            clip[1] = 0;
            clip[2] = (short)(this.slidePos[0] * this.animStep / 10);
            clip[3] = screenHeight;
            this.drawVectorFrame(graphics, this.animFrames, screenWidth / 2, screenHeight / 2, 0, -1, clip);
            clip[0] = 0;
            clip[1] = 0;
            clip[2] = screenWidth;
            clip[3] = (short)(this.slidePos[1] * this.animStep / 10);
            this.drawVectorFrame(graphics, this.animFrames, screenWidth / 2, screenHeight / 2, 0, -1, clip);
            clip[1] = 0;
            clip[2] = screenWidth;
            clip[0] = (short)(screenWidth - (screenWidth - this.slidePos[0]) * this.animStep / 10);
            clip[3] = screenHeight;
            this.drawVectorFrame(graphics, this.animFrames, screenWidth / 2, screenHeight / 2, 0, -1, clip);
            clip[3] = screenHeight;
            clip[1] = (short)(screenHeight - (screenHeight - this.slidePos[1]) * this.animStep / 10);
            clip[0] = 0;
            clip[2] = screenWidth;
            this.drawVectorFrame(graphics, this.animFrames, screenWidth / 2, screenHeight / 2, 0, -1, clip);
         } else {
            this.drawVectorFrame(graphics, this.animFrames, screenWidth / 2, screenHeight / 2, 0, -1, null);
         }

         if (this.highlightRect != null) {
            this.drawSpriteGroup(graphics, this.highlightRect, this.slidePos[0], this.slidePos[1], this.frameTick, -1, null);
         }
         break;
      case 4:
         clip = new short[4];
         clip[0] = 0;
         clip[1] = 0;
         // Type 4 fills five vertical columns in turn: columns before the current one are fully
         // covered, and the current one is covered down to slidePos[0] on odd steps or up from it
         // on even steps.
         clip[2] = (short)(screenWidth * (this.animStep - 1) / 5);
         clip[3] = screenHeight;
         this.drawVectorFrame(graphics, this.animFrames, screenWidth / 2, screenHeight / 2, 0, -1, clip);
         clip[0] = (short)(screenWidth * (this.animStep - 1) / 5);
         clip[2] = (short)(screenWidth * this.animStep / 5);
         if (this.animStep % 2 == 1) {
            clip[1] = 0;
            clip[3] = this.slidePos[0];
         } else {
            clip[1] = this.slidePos[0];
            clip[3] = screenHeight;
         }

         this.drawVectorFrame(graphics, this.animFrames, screenWidth / 2, screenHeight / 2, 0, -1, clip);
         if (this.highlightRect != null) {
            this.drawSpriteGroup(graphics, this.highlightRect, clip[2], this.slidePos[0], this.frameTick, -1, null);
         }
         break;
      case 5:
         clip = new short[4];
         // Type 5 mirrors type 4: the current column is partly uncovered and every column to its
         // right is still covered.
         clip[2] = (short)(screenWidth * this.animStep / 5);
         clip[0] = (short)(screenWidth * (this.animStep - 1) / 5);
         if (this.animStep % 2 == 1) {
            clip[1] = this.slidePos[0];
            clip[3] = screenHeight;
         } else {
            clip[1] = 0;
            clip[3] = this.slidePos[0];
         }

         this.drawVectorFrame(graphics, this.animFrames, screenWidth / 2, screenHeight / 2, 0, -1, clip);
         clip[0] = (short)(screenWidth * this.animStep / 5);
         clip[1] = 0;
         clip[2] = screenWidth;
         clip[3] = screenHeight;
         this.drawVectorFrame(graphics, this.animFrames, screenWidth / 2, screenHeight / 2, 0, -1, clip);
         if (this.highlightRect != null) {
            this.drawSpriteGroup(graphics, this.highlightRect, clip[0], this.slidePos[0], this.frameTick, -1, null);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Drags update the point only while the press is still active.
    */
   protected void pointerDragged(int x, int y) {
      if (this.touchActive > 0) {
         this.pointerX = (short)x;
         this.pointerY = (short)y;
      }
   }

   /**
    * As with keys, a press during the countdown only shortens it instead of storing a point.
    */
   protected void pointerPressed(int x, int y) {
      if (this.gameState == STATE_INIT && this.frameTick > 1) {
         this.frameTick = 1;
      } else {
         this.pointerX = (short)x;
         this.pointerY = (short)y;
         this.touchActive = 1;
      }

   }

   /**
    * Release ends the touch and drops any pending key, so a point already stored is returned once
    * more by pollInput and then cleared.
    */
   protected void pointerReleased(int x, int y) {
      this.touchActive = 0;
      this.resetInput();
   }

   /**
    * Fills table as: element 0 field names, element 1 field descriptors, then a string array and
    * an int array per record, so record r sits at 2 + 2r and 3 + 2r as readWriteBits expects.
    * Always returns true; a read error leaves whatever was added so far.
    */
   boolean loadStringTable(int index, Vector table) {
      table.removeAllElements();
      ByteArrayInputStream byteStream = new ByteArrayInputStream(this.resourceData);
      DataInputStream stream = new DataInputStream(byteStream);

      try {
         try {
            stream.skip((long)this.resourceIndex[1][index]);
            short fieldCount = stream.readShort();
            short recordCount = stream.readShort();
            String[] names = (String[])this.readValue(stream, fieldCount, 0);
            int[] descriptors = (int[])this.readValue(stream, fieldCount, 1);
            table.addElement(names);
            table.addElement(descriptors);
            short stringCount = stream.readShort();
            short intCount = stream.readShort();

            // Every record has the same number of strings and ints, given once for the whole
            // table.
            for(int i = 0; i < recordCount; ++i) {
               String[] strings = new String[stringCount];

               for(int j = 0; j < stringCount; ++j) {
                  strings[j] = stream.readUTF();
               }

               table.addElement(strings);
               int[] values = new int[intCount];

               for(int j = 0; j < intCount; ++j) {
                  values[j] = stream.readInt();
               }

               table.addElement(values);
            }
         } catch (Exception e) {
         }

         stream.close();
      } catch (Exception e) {
      }

      return true;
   }

   /**
    * Loads level index into screen after clearing it. Returns false only when no level table
    * exists or the index is out of range; a read error part-way still returns true, with the
    * unread fields left null.
    */
   boolean loadGameData(int index, GameScreen screen, boolean keepImages) {
      this.resetModel(screen);
      if (this.resourceIndex[5] != null && index >= 0 && index < this.resourceIndex[5].length) {
         ByteArrayInputStream byteStream = new ByteArrayInputStream(this.resourceData);
         DataInputStream stream = new DataInputStream(byteStream);

         try {
            try {
               stream.skip((long)this.resourceIndex[5][index]);
               screen.levelName = stream.readUTF();
               screen.imageIds = (short[])this.readValue(stream, 0, 2);
               String[] firstTexts = (String[])this.readValue(stream, 0, 0);
               int[] firstValues = (int[])this.readValue(stream, 0, 1);
               screen.tileStepSize = new byte[12];
               stream.read(screen.tileStepSize);
               // Exactly five ints, with no count prefix.
               screen.levelValues = (int[])this.readValue(stream, 5, 1);
               short pointCount = stream.readShort();
               if (pointCount > 0) {
                  // The point list stores two shorts per point.
                  screen.pointData = (short[])this.readValue(stream, pointCount * 2, 2);
               }

               for(int i = 0; i < 2; ++i) {
                  short length = stream.readShort();
                  screen.tileTypes[i] = new byte[length];
                  stream.read(screen.tileTypes[i]);
               }

               // The texts and values read before the step sizes become table 0, and the counted
               // tables follow from index 1.
               short tableCount = stream.readShort();
               screen.textTables = new String[tableCount + 1][];
               screen.valueTables = new int[tableCount + 1][];
               screen.textTables[0] = firstTexts;
               screen.valueTables[0] = firstValues;

               for(int i = 0; i < tableCount; ++i) {
                  screen.textTables[i + 1] = (String[])this.readValue(stream, 0, 0);
                  screen.valueTables[i + 1] = (int[])this.readValue(stream, 0, 1);
               }

               byte columns = stream.readByte();
               byte rows = stream.readByte();
               screen.mapGrid = new int[rows][];

               for(int i = 0; i < rows; ++i) {
                  screen.mapGrid[i] = (int[])this.readValue(stream, columns, 1);
               }

               // The map's extent combines both grid axes through the step sizes. Example: 10
               // columns, 8 rows, tileStepSize[6] 16 and [9] 0 give viewState[8] = 160.
               screen.viewState[8] = (short)(columns * screen.tileStepSize[6] + rows * screen.tileStepSize[9]);
               screen.viewState[9] = (short)(rows * screen.tileStepSize[8] + columns * screen.tileStepSize[7]);
               screen.viewState[10] = (short)columns;
               screen.viewState[11] = (short)rows;
            } catch (Exception e) {
            }

            stream.close();
            // Image references are taken only after parsing, so an exception before this point
            // leaves the level's images unreferenced.
            this.updateImageRefs(screen.imageIds, keepImages ? 3 : 1);
         } catch (Exception e) {
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns a raw byte block stored with a short length prefix, or null if reading fails before
    * the array is made.
    */
   byte[] loadRawBlock(int index) {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(this.resourceData);
      DataInputStream stream = new DataInputStream(byteStream);
      byte[] data = null;

      try {
         try {
            stream.skip((long)this.resourceIndex[2][index]);
            data = new byte[stream.readShort()];
            stream.read(data);
         } catch (Exception e) {
         }

         stream.close();
      } catch (Exception e) {
      }

      return data;
   }

   /**
    * Replaces the contents of frames with frame set index, releasing the images of the old set
    * first. keepImages true (mode 3) also runs the load sweep now; false (mode 1) only counts the
    * references and leaves loading to the next sweep. Always returns true.
    */
   boolean loadFrames(int index, Vector frames, boolean keepImages) {
      this.clearVector(frames);
      ByteArrayInputStream byteStream = new ByteArrayInputStream(this.resourceData);
      DataInputStream stream = new DataInputStream(byteStream);
      short[] imageIds = null;

      try {
         try {
            stream.skip((long)this.resourceIndex[4][index]);
            imageIds = (short[])this.readValue(stream, 0, 2);
            int[] entries = (int[])this.readValue(stream, 0, 1);
            frames.addElement(imageIds);
            frames.addElement(entries);
         } catch (Exception e) {
         }

         stream.close();
         this.updateImageRefs(imageIds, keepImages ? 3 : 1);
      } catch (Exception e) {
      }

      return true;
   }

   /**
    * Bit 1 of mode increments each listed image's count, otherwise each is decremented; ids
    * outside the image table are ignored.
    */
   void updateImageRefs(short[] imageIds, int mode) {
      if (imageIds != null) {
         for(int i = 0; i < imageIds.length; ++i) {
            short id = imageIds[i];
            if (id >= 0 && id < this.images.length) {
               if ((mode & 1) != 0) {
                  ++this.imageRefCount[id];
               } else {
                  --this.imageRefCount[id];
               }
            }
         }
      }

      // bit 2: drop unreferenced images and load missing referenced ones
      if ((mode & 2) != 0) {
         int missing = 0;

         for(int i = 0; i < this.imageRefCount.length; ++i) {
            if (this.imageRefCount[i] <= 0) {
               this.images[i] = null;
            } else if (this.images[i] == null) {
               ++missing;
            }
         }

         if (missing > 0) {
            // The loading bar appears only after the game thread has left the initial state, so
            // the constructor's load draws nothing.
            if (this.gameState >= 1) {
               this.loadProgress = 10;
               this.refresh();
            }

            int loaded = 0;

            try {
               InputStream input = this.getClass().getResourceAsStream(this.imageResourcePath);
               DataInputStream stream = new DataInputStream(input);
               stream.skipBytes(this.resourceIndex[3][0]);

               for(int i = 0; i < this.imageRefCount.length; ++i) {
                  if (this.imageRefCount[i] > 0 && this.images[i] == null) {
                     short size = stream.readShort();
                     byte[] data = new byte[size];
                     stream.readFully(data);
                     this.images[i] = Image.createImage(data, 0, size);
                     ++loaded;
                     if (this.gameState >= 1) {
                        // Example: four missing images give 32, 55, 77 and 100 percent as each one
                        // finishes.
                        this.loadProgress = (byte)(10 + 90 * loaded / missing);
                     }

                     ++this.frameTick;
                     this.refresh();
                  } else if (i + 1 < this.imageRefCount.length) {
                     // Absent or unneeded images are skipped by the difference between consecutive
                     // offsets in table 3.
                     stream.skipBytes(this.resourceIndex[3][i + 1] - this.resourceIndex[3][i]);
                  }
               }

               // -1 marks loading as finished, so paint stops drawing the bar.
               if (this.loadProgress >= 0) {
                  this.loadProgress = -1;
                  this.refresh();
               }

               stream.close();
            } catch (Exception e) {
            }
         }
      }

   }

   /**
    * Game thread body: startup countdown and sound prompt, then model creation, then the
    * fixed-rate main loop until exit.
    */
   public void run() {
      // Ten ticks of 500 ms each, drawn by paint's splash state with the remaining count.
      this.frameTick = 10;

      while(this.frameTick > 0) {
         --this.frameTick;
         if (this.frameTick <= 0) {
            this.loadFrames(11, this.screenFrames, true);
            this.gameState = STATE_DIALOG_HELP;
            // key sequence that unlocks all levels
            int[] cheatCode = new int[]{50, 48, 48, 54, 49, 50};
            int matched = 0;
            boolean waiting = true;

            while(waiting) {
               // Decrementing here leaves frameTick negative once the prompt closes, so the outer
               // countdown loop ends after this pass.
               --this.frameTick;
               int key = this.consumeKey();
               if (key != 0) {
                  // A key that continues the sequence advances the match; OK and cancel still
                  // close the prompt, and any other key restarts the match from the beginning.
                  if (matched < cheatCode.length && key == cheatCode[matched]) {
                     ++matched;
                  } else {
                     switch(key) {
                     case KEY_CANCEL:
                        this.soundOn = false;
                        waiting = false;
                        break;
                     case KEY_OK:
                        this.soundOn = true;
                        waiting = false;
                        break;
                     default:
                        matched = 0;
                        break;
                     }
                  }

                  this.resetInput();
               }

               if (waiting) {
                  this.sleepFrames(50);
                  this.refresh();
                  continue;
               }

               // The sequence must be complete when the prompt closes; a partial match unlocks
               // nothing.
               if (matched == cheatCode.length) {
                  this.cheatUnlocked = true;
               }
            }

            // State 1 shows the second status line while the frame sets load and the model is
            // built.
            this.gameState = STATE_PLAY;
            this.loadFrames(1, this.screenFrames, false);
            this.loadFrames(2, this.iconSprites, false);
            this.loadFrames(6, this.effectSprites, true);
         }

         this.sleepFrames(500);
         this.refresh();
      }

      // Both pages are wrapped once here, to the screen width less 10 px of margins.
      this.menuLabels = this.wrapText(this.messages[3], screenWidth - 10);
      this.helpLines = this.wrapText(this.messages[8], screenWidth - 10);
      // The raw text is dropped after wrapping, so getMessage(3) returns null from here on.
      this.messages[3] = null;
      // The model gets the number of levels, or 0 when the file has no level table.
      this.gameModel = new GameScreen(this, this.resourceIndex[5] == null ? 0 : this.resourceIndex[5].length);
      this.gameModel.loadProgress(true);
      if (this.cheatUnlocked) {
         this.gameModel.progress[0] = 44;
         this.gameModel.progress[1] = 12;
         this.gameModel.progress[2] = 50;
      }

      this.gameState = STATE_TITLE;
      this.refresh();

      try {
         long lastTime = System.currentTimeMillis();

         // One pass per frame: the title runs its modal menu, play polls input and asks the model,
         // and the end state shows its screen and exits.
         while(!this.exitRequested) {
            if (this.paused) {
               this.sleepFrames(50);
            } else {
               switch(this.gameState) {
               case 100:
                  this.handleMenuAction(this.runSelectionMenu(this.splitLines(this.messages[0]), 1, -1, screenHeight - this.lineHeight - 10, false));
                  this.resetInput();
                  break;
               case 101:
                  int key = this.consumeKey();
                  int pointer = this.pollInput();
                  if (this.gameModel.handleInput(key, pointer)) {
                     this.gameState = STATE_TITLE;
                     this.loadFrames(2, this.iconSprites, false);
                     this.loadFrames(1, this.screenFrames, true);
                     break;
                  }

                  // The in-game menu is considered only when there was input and the model cannot
                  // act itself.
                  if (pointer <= 0 && key == 0 || this.gameModel.canAct()) {
                     break;
                  }

                  // A tap in the bottom-right 15 px square is treated like the back key.
                  if (isInsideRect(new int[]{screenWidth - 17, screenHeight - 17, screenWidth - 2, screenHeight - 2}, pointer >> 16, pointer & 0xFFFF)) {
                     key = KEY_BACK;
                  }

                  switch(key) {
                  case KEY_BACK:
                  case KEY_OK:
                     // Calls the model's loadMusic with -1 before opening the in-game menu.
                     this.gameModel.loadMusic(-1, false);
                     this.handleMenuAction(this.runSelectionMenu(this.splitLines(this.messages[1]), 0, -1, -1, true));
                     this.resetInput();
                     break;
                  default:
                     break;
                  }
                  break;
               case 127:
                  this.loadFrames(14, this.screenFrames, true);
                  this.frameTick = 6;
                  this.gameModel.loadMusic(5, false);

                  while(this.frameTick > 0) {
                     // The countdown waits until the end-screen frames have loaded before counting
                     // down the six half-second ticks.
                     if (this.screenFrames.size() >= 2) {
                        --this.frameTick;
                     }

                     this.sleepFrames(500);
                     this.refresh();
                  }

                  this.exitRequested = true;
                  CatMID.exitApp();
                  break;
               default:
                  break;
               }
            }

            // Keeps passes at least 50 ms apart. Example: a pass taking 20 ms sleeps 30 ms.
            long now = System.currentTimeMillis();
            if (now - lastTime < 50L) {
               Thread.sleep(50L - (now - lastTime));
            }

            lastTime = System.currentTimeMillis();
            ++this.frameTick;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Plays transition type to completion before returning. Types 0, 2 and 4 leave transitionType
    * set, so their covering overlay stays drawn; a later call with type 1, 3 or 5 opens it again
    * and resets the overlay fields.
    */
   void runTransition(int type, short[] position, int[] overlay) {
      this.transitionType = (byte)type;
      switch(type) {
      case 0:
         this.animStep = 1;

         while(this.animStep <= 10) {
            ++this.frameTick;
            this.refresh();
            this.sleepFrames(50);
            ++this.animStep;
         }
         break;
      case 1:
         this.animStep = 9;

         while(this.animStep >= 0) {
            this.gameModel.redrawFlags = 127;
            this.refresh();
            this.sleepFrames(50);
            --this.animStep;
         }

         this.transitionType = -1;
         this.gameModel.redrawFlags = 127;
         break;
      case 2:
         // slidePos is created here and kept after return, because type 3 reads it as its starting
         // point.
         this.slidePos = new short[position.length];
         this.slidePos[0] = position[0];
         this.slidePos[1] = position[1];
         this.highlightRect = overlay;
         this.animStep = 1;

         while(this.animStep <= 10) {
            ++this.frameTick;
            this.refresh();
            this.sleepFrames(50);
            ++this.animStep;
         }

         this.highlightRect = null;
         break;
      case 3:
         this.highlightRect = overlay;
         // Type 3 needs slidePos from an earlier type 2 call; the focus point glides to position
         // before the strips open.
         if (position[0] != this.slidePos[0] || position[1] != this.slidePos[1]) {
            this.animStep = 0;
            int deltaX = this.slidePos[0] - position[0];
            int deltaY = this.slidePos[1] - position[1];

            for(int i = 0; i < 10; ++i) {
               ++this.frameTick;
               // Each step moves a tenth of the total distance, with integer truncation. Example:
               // from 100 to 40 the delta is 60, giving 94, 88 and so on down to 40.
               this.slidePos[0] = (short)((this.slidePos[0] * 10 - deltaX) / 10);
               this.slidePos[1] = (short)((this.slidePos[1] * 10 - deltaY) / 10);
               this.refresh();
               this.sleepFrames(50);
            }

            // Snaps exactly onto the target in case truncation left the point short.
            this.slidePos[0] = position[0];
            this.slidePos[1] = position[1];
            this.refresh();
            this.sleepFrames(50);
         }

         this.animStep = 9;

         while(this.animStep >= 0) {
            ++this.frameTick;
            this.gameModel.redrawFlags = 127;
            this.refresh();
            this.sleepFrames(50);
            --this.animStep;
         }

         this.transitionType = -1;
         this.highlightRect = null;
         this.gameModel.redrawFlags = 127;
         this.slidePos = null;
         break;
      case 4:
         this.highlightRect = overlay;
         this.slidePos = new short[1];
         this.animStep = 1;

         while(this.animStep <= 5) {
            this.slidePos[0] = 1;
            int step = 2;
            if (this.animStep % 2 == 0) {
               this.slidePos[0] = (short)(screenHeight - 1);
               step = -2;
            }

            // The sweep step doubles each frame. Example: on a 128-high screen, odd columns go 3,
            // 7, 15, 31, 63, 127 and stop at 255; even columns go 125, 121, 113, 97, 65, 1 and
            // stop at -63, so each column takes six frames.
            while(true) {
               this.slidePos[0] += step;
               if (this.slidePos[0] < 0 || this.slidePos[0] > screenHeight) {
                  break;
               }

               step *= 2;
               ++this.frameTick;
               this.refresh();
               this.sleepFrames(20);
            }

            ++this.animStep;
         }
         break;
      case 5:
         this.highlightRect = overlay;
         this.slidePos = new short[1];
         this.animStep = 1;

         while(this.animStep <= 5) {
            this.slidePos[0] = 1;
            int step = 2;
            if (this.animStep % 2 == 0) {
               this.slidePos[0] = (short)(screenHeight - 1);
               step = -2;
            }

            while(true) {
               this.slidePos[0] += step;
               if (this.slidePos[0] < 0 || this.slidePos[0] > screenHeight) {
                  break;
               }

               step *= 2;
               ++this.frameTick;
               this.gameModel.redrawFlags = 127;
               this.refresh();
               this.sleepFrames(10);
            }

            ++this.animStep;
         }

         this.transitionType = -1;
         this.highlightRect = null;
         this.gameModel.redrawFlags = 127;
         this.slidePos = null;
         break;
      default:
         break;
      }

   }

   // mode bits: 1 = left/right keys, 2 = up/down keys, 4 = wrap around
   static int moveSelection(int index, int count, int key, int mode) {
      // Returns the new index for a navigation key, or the same index for other keys. Example:
      // index 2 of 3 with KEY_DOWN and mode 7 wraps to 0; KEY_UP at 0 with mode 2 stays at 0.
      if (key != KEY_DOWN || (mode & 2) == 0) {
         if (key == KEY_RIGHT && (mode & 1) != 0) {
            if (index + 1 < count) {
               ++index;
            } else if ((mode & 4) != 0) {
               index = 0;
            }
         }
      } else if (index + 1 < count) {
         ++index;
      } else if ((mode & 4) != 0) {
         index = 0;
      }

      if (key != KEY_UP || (mode & 2) == 0) {
         if (key == KEY_LEFT && (mode & 1) != 0) {
            if (index > 0) {
               --index;
            } else if ((mode & 4) != 0) {
               index = count - 1;
            }
         }
      } else if (index > 0) {
         --index;
      } else if ((mode & 4) != 0) {
         index = count - 1;
      }

      return index;
   }

   /**
    * Scroll loop for the credits list: up and down keys move selectedIndex within count without
    * wrapping. Cancel, select, key -8 or a tap in the bottom-left 15 px square end it and restore
    * previousState; refresh runs only when a key arrives.
    */
   private void runPopupMenu(int count, byte previousState) {
      this.pageCount = (short)count;
      this.selectedIndex = 0;
      boolean running = true;
      this.frameTick = 0;
      this.refresh();
      this.clearPointer();

      while(running) {
         int pointer = this.pollInput();
         this.clearPointer();
         if (pointer > 0 && isInsideRect(new int[]{2, screenHeight - 17, 17, screenHeight - 2}, pointer >> 16, pointer & 0xFFFF)) {
            this.pendingAction = KEY_CANCEL;
         }

         int key = this.consumeKey();
         if (key != 0) {
            // Mode 2 reacts only to up and down keys and does not wrap.
            this.selectedIndex = moveSelection(this.selectedIndex, count, key, 2);
            switch(key) {
            case -8:
            case KEY_CANCEL:
            case KEY_SELECT:
               running = false;
               this.gameState = previousState;
               this.resetInput();
               this.gameModel.redrawFlags = 127;
               break;
            default:
               break;
            }

            this.refresh();
         }

         ++this.frameTick;
         this.sleepFrames(50);
      }

   }

   /**
    * Shows text with selectable choices and confirm/cancel buttons; returns the chosen index, or
    * -1 when the result was anything other than confirm.
    */
   int showDialogResult(String text, String[] choices) {
      int result = this.layoutText(text, 11, 0, choices, null);
      return (result & 255) != 1 ? -1 : result >> 8;
   }

   /**
    * Sets the colour with delta added to each RGB channel, clamped to 0..255. Example: 0x1020F0
    * with delta 32 gives red 48, green 64 and blue 255 (240 + 32 clamped).
    */
   void setTintColor(Graphics graphics, int color, int delta) {
      int[] channels = new int[]{0, 0, 0};

      for(int i = 0; i < 3; ++i) {
         channels[i] = color >> i * 8 & 255;
         channels[i] += delta;
         channels[i] = Math.min(255, Math.max(0, channels[i]));
      }

      graphics.setColor(channels[2], channels[1], channels[0]);
   }

   /**
    * Modal dialog box: wraps text, sizes the box, slides it up from the bottom, then waits for
    * keys or the timeout. flags bits 1, 2 and 4 choose the button labels and result codes, and bit
    * 8 redraws the model after closing. Returns 1 (confirm), 2 (cancel) or 4, with the chosen
    * choice index in bits 8 and up when choices were given.
    */
   int layoutText(String text, int flags, int timeout, String[] choices, int[] icon) {
      this.menuWidth = (short)(screenWidth - 8);
      this.menuBounds = icon;
      int textWidth = this.menuWidth - 8;
      int minHeight = this.lineHeight * 2;
      if (this.menuBounds != null) {
         short[] bounds = new short[]{0, 0, 0, 0};
         this.computeBounds(0, 0, this.menuBounds[0], bounds, -1);
         // An icon narrows the text area by its width and sets the minimum height to its own
         // height.
         textWidth -= bounds[2] - bounds[0];
         minHeight = bounds[3] - bounds[1];
      }

      this.menuFlags = (byte)flags;
      this.wrappedMenuText = this.wrapText(text, textWidth);
      // Height is the wrapped text or the minimum, whichever is taller, plus a button row of
      // lineHeight + 8 when bits 1 to 4 are set, plus one line per choice.
      this.menuHeight = (short)Math.max(this.wrappedMenuText.length * this.lineHeight, minHeight);
      if ((this.menuFlags & 7) != 0) {
         this.menuHeight += this.lineHeight + 8;
      }

      if (choices != null) {
         this.subItems = choices;
         this.menuHeight += choices.length * this.lineHeight;
      }

      // A box taller than screenHeight - 24 is clamped and scrolls. Example: 128-high screen, 14
      // px lines, 9 lines and no buttons: 126 exceeds 104, so pageCount is (126 - 128 + 24) / 14 =
      // 1 and the height becomes 104.
      if (this.menuHeight > screenHeight - 24) {
         this.pageCount = (this.menuHeight - screenHeight + 24) / this.lineHeight;
         this.menuHeight = (short)(screenHeight - 24);
         if ((this.menuFlags & 7) != 0) {
            this.pageCount += 2;
         }
      } else {
         this.pageCount = 0;
      }

      int result = 0;
      this.selectedIndex = 0;
      this.subCursor = 0;
      int slideStep = 4;
      this.menuY = screenHeight;
      int targetY = screenHeight - this.menuHeight - 4;

      // slide the box up from the bottom edge
      while(this.menuY > targetY) {
         this.menuY -= slideStep;
         if (this.menuY < targetY) {
            this.menuY = (short)targetY;
         }

         // The step grows by 4 each frame. Example: a 28 px box on a 128 px screen targets y 96,
         // passing through 124, 116 and 104 before the clamp to 96.
         slideStep += 4;
         this.refresh();
         this.sleepFrames(10);
      }

      int ticks = 0;
      this.resetInput();

      while(result == 0) {
         int key = this.consumeKey();
         if (key != 0) {
            if (choices != null) {
               // Mode 6 moves the choice cursor with up and down keys and wraps.
               this.subCursor = (byte)moveSelection(this.subCursor, choices.length, key, 6);
               if (this.pageCount > 0 && choices.length - this.subCursor > this.pageCount - this.selectedIndex) {
                  ++this.selectedIndex;
               }
            } else if (this.pageCount > 0) {
               this.selectedIndex = moveSelection(this.selectedIndex, this.pageCount, key, 2);
            }

            // Without buttons any confirm or cancel key closes with 4; with buttons, bit 2 maps
            // cancel to 2, bit 1 maps confirm to 1, and bit 4 maps both to 4.
            switch(key) {
            case -8:
            case KEY_CANCEL:
               if ((this.menuFlags & 7) == 0) {
                  result = 4;
               }

               if ((this.menuFlags & 2) == 2) {
                  result = 2;
                  break;
               }

               if ((this.menuFlags & 4) == 4) {
                  result = 4;
               }
               break;
            case KEY_OK:
            case KEY_SELECT:
               if ((this.menuFlags & 7) == 0) {
                  result = 4;
               }

               if ((this.menuFlags & 1) == 1) {
                  result = 1;
               }

               if ((this.menuFlags & 4) == 4) {
                  result = 4;
               }
               break;
            default:
               break;
            }
         }

         this.refresh();
         this.sleepFrames(50);
         ++ticks;
         ++this.frameTick;
         // The timeout closes the box with result 1 only when bit 4 is set or flags is exactly 0.
         if (timeout > 0 && (ticks > timeout && ((this.menuFlags & 4) == 4 || this.menuFlags == 0))) {
            result = 1;
         }
      }

      this.resetInput();
      this.menuBounds = null;
      if (this.subItems != null) {
         // Packs the choice index above the result code, so showDialogResult can split them with &
         // 255 and >> 8.
         result |= this.subCursor << 8;
      }

      this.wrappedMenuText = null;
      this.subItems = null;
      // Bit 8 marks the model with redrawFlags 127 and redraws at once after the box closes.
      if ((flags & 8) != 0) {
         this.gameModel.redrawFlags = 127;
         this.refresh();
      }

      return result;
   }

   protected void showNotify() {
      this.paused = false;
      if (this.gameModel != null) {
         this.gameModel.redrawFlags = 127;
      }

   }

   /**
    * Interruption ends the sleep early and is otherwise ignored.
    */
   void sleepFrames(int millis) {
      try {
         Thread.sleep((long)millis);
      } catch (Exception e) {
      }

   }

   /**
    * Wraps character by character to maxWidth in pixels, breaking before the character that would
    * overflow, and always at '\n'. Consecutive newlines give empty lines, a trailing empty
    * remainder is dropped, empty text gives an empty array, and a first character wider than
    * maxWidth adds an empty line before it.
    */
   String[] wrapText(String text, int maxWidth) {
      Vector lines = new Vector();
      int length = text.length();
      String current = "";

      for(int i = 0; i < length; ++i) {
         char ch = text.charAt(i);
         if (ch == '\n') {
            lines.addElement(current);
            current = "";
         } else {
            String candidate = current + ch;
            // Measuring every candidate string makes wrapping follow the actual font rather than a
            // character count.
            if (this.font.stringWidth(candidate) > maxWidth) {
               lines.addElement(current);
               current = "" + ch;
            } else {
               current = candidate;
            }
         }
      }

      if (current.length() > 0) {
         lines.addElement(current);
      }

      String[] result = new String[lines.size()];

      for(int i = 0; i < lines.size(); ++i) {
         result[i] = (String)lines.elementAt(i);
      }

      lines.removeAllElements();
      return result;
   }

   /**
    * Splits text at '\n' into lines. Splitting stops at a newline in first position, so "a\n\nb"
    * gives "a" and "\nb", and text starting with '\n' stays one element.
    */
   String[] splitLines(String text) {
      Vector lines = new Vector();

      int newline;
      while((newline = text.indexOf('\n')) > 0) {
         lines.addElement(text.substring(0, newline));
         text = text.substring(newline + 1);
      }

      lines.addElement(text);
      String[] result = new String[lines.size()];

      for(int i = 0; i < lines.size(); ++i) {
         result[i] = (String)lines.elementAt(i);
      }

      lines.removeAllElements();
      return result;
   }

   /**
    * Repaints synchronously: serviceRepaints blocks until paint has run, so modal loops can rely
    * on each frame being drawn before they sleep.
    */
   void refresh() {
      this.repaint();
      this.serviceRepaints();
   }

   // descriptor layout: low byte = kind (0 = string), then slot, bit shift and bit count
   int readWriteBits(Vector table, int record, int field, int value, String[] text, boolean write) {
      // Reads or writes one field of a record in a table built by loadStringTable. Reads of int
      // fields return the value; writes, string access and a record or field out of range return
      // 0.
      int dataIndex = record * 2 + 2;
      if (dataIndex + 1 >= table.size()) {
         return 0;
      } else {
         int[] descriptors = (int[])table.elementAt(1);
         if (field >= descriptors.length) {
            return 0;
         } else {
            int descriptor = descriptors[field];
            int slot = descriptor >> 8 & 255;
            int shift = descriptor >> 16 & 255;
            int bits = descriptor >> 24 & 255;
            // String fields move text[0] to or from the record's string array at slot; a null text
            // does nothing.
            if ((descriptor & 255) == 0) {
               if (text != null) {
                  if (write) {
                     ((String[])table.elementAt(dataIndex))[slot] = text[0];
                  } else {
                     text[0] = ((String[])table.elementAt(dataIndex))[slot];
                  }
               }
            } else {
               int[] values = (int[])table.elementAt(dataIndex + 1);
               if (!write) {
                  // Example: descriptor (4 << 24) | (8 << 16) | (1 << 8) | 1 means slot 1, shift
                  // 8, 4 bits; reading values[1] = 0x1234 gives 0x12 & 0xF = 2.
                  int result = values[slot] >> shift;
                  if (bits < 32) {
                     result &= (1 << bits) - 1;
                  }

                  return result;
               }

               if (bits >= 32) {
                  values[slot] = value;
               } else {
                  // Writing clears the field's bits and ORs in the masked value. Example: writing
                  // 7 into the field above turns 0x1234 into 0x1734; a value wider than the field
                  // loses its high bits.
                  int mask = (1 << bits) - 1;
                  int masked = value & mask;
                  values[slot] &= ~(mask << shift);
                  values[slot] |= masked << shift;
               }
            }

            return 0;
         }
      }
   }

   /**
    * Counterpart of readValue with count 0: every type is written with a short length prefix, and
    * null is written as length 0, which readValue returns as null.
    */
   protected void writeValue(DataOutputStream stream, Object value, int type) throws Exception {
      if (value == null) {
         stream.writeShort(0);
      } else {
         switch(type) {
         case 0:
            String[] strings = (String[])value;
            stream.writeShort(strings.length);

            for(int i = 0; i < strings.length; ++i) {
               stream.writeUTF(strings[i]);
            }
            break;
         case 1:
            int[] ints = (int[])value;
            stream.writeShort(ints.length);

            for(int i = 0; i < ints.length; ++i) {
               stream.writeInt(ints[i]);
            }
            break;
         case 2:
            short[] shorts = (short[])value;
            stream.writeShort(shorts.length);

            for(int i = 0; i < shorts.length; ++i) {
               stream.writeShort(shorts[i]);
            }
            break;
         case 3:
            byte[] bytes = (byte[])value;
            stream.writeShort(bytes.length);
            stream.write(bytes);
         }
      }

   }
}
