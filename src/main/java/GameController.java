/*
 * Drives the screens of a racing game from one thread: run loads resources, then loops in frames
 * padded to 50 ms, calling updateState and repainting the canvas until state becomes 16, when it
 * saves and exits the MIDlet. Key presses, key releases and soft-key commands arrive on the UI
 * thread through onKeyPressed, onKeyReleased and commandAction. Those methods only store the event
 * and wake the loop; handleInput consumes it at the start of the next updateState. A screen change
 * sets nextState and calls resetState, which parks the machine in state 0 with stateEntered false;
 * the next update copies nextState into state, and that state's case runs its entry code once
 * before its per-frame work. paint picks what to draw from state and from the bits of redrawFlags,
 * so most frames redraw only what changed, and a finished race comes back through onLevelFinished,
 * which ranks the cars, records the round in SaveData and leads to the result screens.
 */
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * run is the body of the frame loop, and commandAction receives the soft-key commands of the
 * canvas built in the constructor, so the input fields below are written on the UI thread and read
 * on the loop thread.
 */
public class GameController implements Runnable, CommandListener {
   
   private final sMIDlet midlet;
   /**
    * Created in step 5 of advanceLoading and null until then; many later screens, the pause menu
    * and the result flow call into it.
    */
   private RaceScene race;
   public final GameCanvas canvas;
   public ResourceManager resources;
   public SoundManager sound;
   public BitmapFont font;
   /**
    * Extra pixels added to the 16-pixel row step of drawScrollingList; resetState and the main
    * menu's entry set it back to 0.
    */
   public int rowExtraSpacing = 0;
   /**
    * Loaded lazily by loadIcons or ensureImages. In the drawing code icons[0] and icons[1] are the
    * left and right soft-key hints, icons[2] is the selection cursor, and icons[3], when present,
    * is a picture on the race intro screen.
    */
   public Image[] icons = null;
   /**
    * Loaded lazily by ensureImages and dropped by clearCaches. buttons[0] serves as a screen
    * background, buttons[1] as the scrollbar thumb, buttons[2] and buttons[3] as the off and on
    * marks of a setting, buttons[4] as the letter-cell strip, buttons[5] and buttons[6] as the
    * images beside the letter row, and buttons[7] as the row separator.
    */
   public Image[] buttons = null;
   /**
    * Loaded lazily by ensureImages; only drawSlotGrid draws them, with digits[0] and digits[1] as
    * the selected and unselected slot frames.
    */
   public Image[] digits = null;
   /**
    * Background of the race intro screens, taken from buttons[0] when state 34 is entered;
    * drawIntro fills a plain rectangle when it is null.
    */
   public Image backdrop = null;
   /**
    * Loading step of state 34, from -1 on entry up to 13; drawIntro scales its progress bar from
    * it and skips the bar while it is negative.
    */
   public int introStep = 0;
   public Random random;
   /**
    * rightCommandShown and leftCommandShown are set by updateCommands when it adds a command on
    * that side, and they tell drawCommandHints and drawIntro which soft-key hint images to draw.
    */
   public boolean rightCommandShown;
   public boolean leftCommandShown;
   /**
    * blinkState alternates between 0 and -1 every third frame of state 4 and is added to the y of
    * the blinking icon, so the icon moves up one pixel and back; blinkCounter counts those frames.
    */
   private int blinkState;
   private int blinkCounter;
   /**
    * Set on the first pass of run so the resource loading and the two-second splash happen once;
    * paint uses it to fill the screen before anything is loaded.
    */
   private boolean loaded;
   /**
    * Bit set of what paint must redraw. Value 1 repaints the background and title, value 4 the
    * list or text area, value 2 the animated part of the progress and letter screens, and value 8
    * the blinking icon of state 4. resetState sets it to 1, input handlers OR in 4 or 6, and most
    * paint branches zero it after drawing, so an idle frame draws almost nothing.
    */
   private int redrawFlags;
   /**
    * Result of sendSms, stored in state 40: 0 when the message was sent and 1 otherwise; state 41
    * picks its text and title from it.
    */
   public int demoCode = 0;
   /**
    * scrollDirection is -1, 0 or 1. Each redraw of a scrolled list adds it times one line or row
    * height to scrollPosition, the pixel offset of the list, which the drawing helpers then clamp
    * and write back.
    */
   private byte scrollDirection;
   private int scrollPosition;
   /**
    * Lines of the current text panel, possibly padded by padItems for looping scroll; resetState
    * drops them.
    */
   private String[] detailLines;
   /**
    * Left x of the progress slice drawn in state 2; it runs from 41 to 125.
    */
   private int progressX;
   private String title;
   /**
    * selectedIndex is the highlighted row. In the main menu pendingIndex holds a move until state
    * 6 applies it, and lastIndex keeps the menu row so that returning to state 5 selects it again.
    * itemCount bounds the wrap of up and down.
    */
   private int selectedIndex;
   private int pendingIndex;
   private int lastIndex;
   private int itemCount;
   /**
    * Number of visible lines in the scrolling yes/no text panels; those states set it to 6 before
    * calling padItems and prepareScroll, which both depend on it.
    */
   private int pageSize = 0;
   private String[] items;
   private String[][] rows;
   private Image[] frames;
   /**
    * pendingKey and releasedKey hold the last key code from the UI thread, with 0 meaning none; a
    * second press before the next frame replaces one not yet handled. handleInput zeroes each
    * after use.
    */
   private int pendingKey;
   private int releasedKey;
   /**
    * Command to run in the next handleInput, set by commandAction or by a FIRE key through
    * currentCommand, and set back to null once handled.
    */
   public Command pendingCommand;
   /**
    * Wraps between 0 and 1 on left and right in the score table; qualifies sets it to 1.
    */
   private int sideCursor;
   /**
    * frameTime is the start of the current frame in milliseconds and frameDelta the time since the
    * previous frame start, which is passed to race.update; lastTickTime paces the state 2
    * animation to one step per 50 ms.
    */
   public long frameTime;
   private int frameDelta;
   private long lastTickTime;
   /**
    * Monitor for the frame wait in run; the three input callbacks notify it so that input is
    * handled without waiting out the rest of the frame.
    */
   private Object lock = new Object();
   /**
    * Image behind the current screen. drawImageRegion repaints a rectangle by clipping to it and
    * drawing this image at the origin, or fills the rectangle with a flat colour when it is null.
    */
   private Image currentImage = null;
   /**
    * Divisor of the loading bar in state 3: the width is introProgress*78/16, so 16 calls of
    * advanceLoading fill the 78-pixel bar.
    */
   private final int barDivisor;
   /**
    * Number of advanceLoading calls made so far in state 3.
    */
   private int introProgress;
   /**
    * Current screen number. 0 is the transit state set by resetState, 16 ends the loop in run, 6
    * is a one-frame step of the main menu, and each other value names one screen handled in
    * updateState, handleInput and paint.
    */
   public byte state;
   /**
    * Seven charset indices of the name entered in state 14; letterCursor is the position being
    * edited.
    */
   private int[] letterIndices = new int[7];
   private int letterCursor;
   private int candidateScore;
   private int candidateTable;
   /**
    * Screen to enter after the transit state 0. stateEntered stays false until that screen's entry
    * code has run once, and paint draws only a splash or a fill while it is false.
    */
   private byte nextState;
   private boolean stateEntered;
   /**
    * paint shows drawSplash for an unentered state only while this is true; the constructor sets
    * it to false.
    */
   private boolean splashVisible;
   /**
    * Soft-key commands built by createCommands once the string table is loaded; handleInput
    * compares pendingCommand with them by identity.
    */
   private Command menuCommand;
   private Command saveCommand;
   private Command skipCommand;
   private Command exitCommand;
   private Command continueCommand;
   private Command cancelCommand;
   private Command closeCommand;
   private Command selectCommand;
   private Command deleteCommand;
   private Command toggleCommand;
   private Command startCommand;
   private Command saveNameCommand;
   private Command nextCommand;
   private Command helpCommand;
   public final int levelCount = 13;
   /**
    * Row last chosen on the continue-or-new screen (state 26), restored when that screen is shown
    * again.
    */
   private int savedSelection = 0;
   /**
    * Looping scroll of the yes/no text panels: animCountdown counts frames to the next step,
    * animOffset is the pixel offset, animMax is its upper end, and animReverse requests the jump
    * back to the loop start.
    */
   private int animCountdown = 3;
   private int animOffset = 0;
   private int animMax = 0;
   private boolean animReverse = false;
   /**
    * Names for car indices 0 to 3, built lazily in states 22 and 28 and dropped by clearCaches.
    */
   private String[] riderNames = null;
   /**
    * Per-car race times in milliseconds, filled by race.copyFinishTimes. Index 0 is the car whose
    * position decides the round result.
    */
   private int[] finishTimes = new int[ 4 ];
   /**
    * After computeRanking, rankings[i] holds the car index and the finish time in milliseconds of
    * place i, fastest first.
    */
   private int[][] rankings = new int[ 4 ][ 2 ];
   /**
    * True when the summed points of a finished run made the rank table in checkQualification;
    * state 29 then leads to the record prompt.
    */
   private boolean newRecord = false;
   /**
    * Car 0's place from 0 to 3, its time, the time bonus and the round score, all set by
    * computeRanking and stored by recordScore.
    */
   private int playerPosition = 0;
   private boolean finishedLast = false;
   private int playerTime = 0;
   private int timeBonus = 0;
   private int totalScore = 0;
   /**
    * String arrays cached on first use and dropped by clearCaches.
    */
   public String[] yesNoItems = null;
   private String[] settingsItems;
   private String[][] scoreRows;
   private String[] gameInfo;
   
   /**
    * Builds the canvas with this object as its input and command target and makes it the current
    * display. Resources are not loaded here; run does that on its first call.
    */
   public GameController( sMIDlet midlet ) {
      this.midlet = midlet;
      this.canvas = new GameCanvas( this );
      this.canvas.setCommandListener( this );
      this.barDivisor = 16;
      this.state = 0;
      this.splashVisible = false;
      sMIDlet.display.setCurrent( this.canvas );
   }
   
   /**
    * Labels come from the string table, so this runs only after loading has produced it, in step 4
    * of advanceLoading. Action commands have type OK and priority 1; the rest are BACK or EXIT.
    * closeCommand gets a single-space label and is told apart only by identity.
    */
   private void createCommands() {
      this.selectCommand = new Command( this.resources.stringTable[ 43 ], Command.OK, 1 );
      this.deleteCommand = new Command( this.resources.stringTable[ 44 ], Command.OK, 1 );
      this.toggleCommand = new Command( this.resources.stringTable[ 45 ], Command.OK, 1 );
      this.startCommand = new Command( this.resources.stringTable[ 46 ], Command.OK, 1 );
      this.saveNameCommand = new Command( this.resources.stringTable[ 47 ], Command.OK, 1 );
      this.nextCommand = new Command( this.resources.stringTable[ 48 ], Command.OK, 1 );
      this.helpCommand = new Command( this.resources.stringTable[ 55 ], Command.OK, 1 );
      this.menuCommand = new Command( this.resources.stringTable[ 49 ], Command.BACK, 2 );
      this.saveCommand = new Command( this.resources.stringTable[ 50 ], Command.BACK, 1 );
      this.skipCommand = new Command( this.resources.stringTable[ 51 ], Command.BACK, 2 );
      this.cancelCommand = new Command( this.resources.stringTable[ 52 ], Command.BACK, 2 );
      this.continueCommand = new Command( this.resources.stringTable[ 53 ], Command.BACK, 2 );
      this.exitCommand = new Command( this.resources.stringTable[ 54 ], Command.EXIT, 2 );
      this.closeCommand = new Command( " ", Command.EXIT, 2 );
   }
   
   /**
    * On the first call it shows the splash image for two seconds, then enters state 2 and runs the
    * frame loop. Each frame computes frameDelta, then runs updateState and repaints only while the
    * canvas is shown, so a hidden canvas halts the screen logic while the loop keeps waiting out
    * its frames.
    */
   public void run() {
      long lastTime = System.currentTimeMillis();
      if ( !this.loaded ) {
         this.resources = new ResourceManager();
         this.loaded = true;
         // stateEntered true with state 1 makes paint take the backdrop branch for state 1, which
         // shows currentImage or plain white.
         this.stateEntered = true;
         this.state = 1;
         this.redrawFlags = 1;
         
         try {
            this.currentImage = null;
            // currentImage is cleared first, so if loadImage throws, paint falls back to the white
            // fill instead of an older image.
            this.currentImage = this.resources.loadImage( "dsp" );
            this.canvas.repaint();
            // serviceRepaints forces the splash onto the screen before the thread sleeps.
            this.canvas.serviceRepaints();
            Thread.sleep( 2000L );
         } catch ( Exception ignored ) {
         }
         
         // After the splash, resetState parks in state 0, and the first frame of the loop moves to
         // state 2.
         this.nextState = 2;
         this.resetState();
      }
      
      while ( this.state != 16 ) {
         this.frameTime = System.currentTimeMillis();
         this.frameDelta = ( int )( this.frameTime - lastTime );
         lastTime = this.frameTime;
         if ( this.canvas.isShown() ) {
            try {
               // An exception from one frame is printed and dropped, so the loop keeps running.
               this.updateState();
            } catch ( Exception e ) {
               e.printStackTrace();
            }
            
            System.currentTimeMillis();
            this.canvas.repaint();
            this.canvas.serviceRepaints();
         }
         
         synchronized ( this.lock ) {
            try {
               // The wait fills this frame up to 50 ms from its start; a frame of 50 ms or more
               // does not wait. Input callbacks end the wait early through notifyAll.
               int waitTime = 50 - ( int )( System.currentTimeMillis() - this.frameTime );
               if ( waitTime > 0 )
               lock.wait( waitTime );
            } catch ( Exception ignored ) {
            }
         }
         
         // Yields after each frame so other threads, such as the one delivering input and paints,
         // get a turn.
         Thread.currentThread();
         Thread.yield();
      }
      
      // Reached from every path that sets state 16, including stop and the exit command.
      this.saveRecords();
      this.midlet.exitApp();
   }
   
   /**
    * Called once per frame in state 3 and returns true when loading is complete. Every call counts
    * in introProgress, which also sets the width of the loading bar drawn by paint.
    */
   private boolean advanceLoading() {
      boolean done = false;
      if ( !this.resources.loadNextStep() ) {
         ++this.introProgress;
      } else {
         // introProgress is incremented before the switch, so setup case k runs only on call 10+k,
         // and only if loadNextStep reports true on exactly that call. A false in between still
         // increments and skips a case. A true before the 11th call lands in default and finishes
         // loading without creating the font, sound, commands or race scene.
         switch ( ++this.introProgress - 10 ) {
            // The font comes first, because later steps and every screen draw text with it.
            case 1:
               this.font = new BitmapFont( this.resources );
               this.font.setPage( ( byte )0 );
               break;
            case 2:
               // SaveData needs the default name before loadGame fills in the saved values.
               SaveData.defaultName = this.resources.stringTable[ 112 ];
               SaveData.loadGame();
               break;
            case 3:
               this.sound = new SoundManager( this.resources );
               break;
            case 4:
               // Input stays off until the splash screen of state 4 turns it on.
               this.canvas.setInputEnabled( false );
               this.createCommands();
               this.random = new Random();
               break;
            case 5:
               this.race = new RaceScene( this );
               break;
            case 6:
               break;
            default:
               done = true;
               this.resources.unload();
               break;
         }
      }
      
      return done;
   }
   
   /**
    * Handles input first, so a command can change state before this frame's state work. Each case
    * with an entry branch runs it while stateEntered is false and then sets stateEntered, directly
    * or through showItemPage, showRowPage or showYesNo.
    */
   private final void updateState() {
      this.handleInput();
      switch ( this.state ) {
         case 0:
            // Transit state: the screen chosen before resetState starts here, with all per-screen
            // fields freshly reset. When handleInput called resetState, this case runs in the same
            // updateState, so the new screen's entry code runs on the next frame.
            this.state = this.nextState;
            break;
         case 1:
         default:
            break;
         case 2:
            if ( !this.stateEntered ) {
               this.frames = this.resources.loadProgressImages();
               this.currentImage = this.frames[ 0 ];
               this.redrawFlags |= 2;
               // Trace of progressX: 41, 49, 57, 65, 77, 85, 93, 101, 109, 117, 125. The step
               // after 65 is 12 and the others are 8, matching the 12- and 8-pixel clip widths in
               // drawProgress, and 125 ends the animation after ten steps.
               this.progressX = 41;
               this.stateEntered = true;
            } else if ( this.frameTime - this.lastTickTime >= 50L ) {
               this.lastTickTime = this.frameTime;
               this.progressX += this.progressX == 65 ? 12 : 8;
               if ( this.progressX >= 125 ) {
                  this.nextState = 3;
                  // frames is dropped before leaving so the progress images can be collected.
                  this.frames = null;
                  this.resetState();
               }
            }
            break;
         case 3:
            if ( !this.stateEntered ) {
               this.stateEntered = true;
               this.redrawFlags = 1;
            } else if ( this.advanceLoading() ) {
               this.currentImage = this.resources.loadImage( "sp" );
               this.redrawFlags = 1;
               this.nextState = 4;
               this.resetState();
            }
            break;
         case 4:
            if ( !this.stateEntered ) {
               this.loadIcons();
               this.canvas.setInputEnabled( true );
               this.updateCommands();
               this.stateEntered = true;
            } else if ( ++this.blinkCounter >= 3 ) {
               this.blinkCounter = 0;
               if ( this.blinkState == 0 ) {
                  this.blinkState = -1;
               } else {
                  this.blinkState = 0;
               }
               
               this.redrawFlags |= 8;
            }
            break;
         case 5:
            if ( !this.stateEntered ) {
               this.title = this.resources.stringTable[ 113 ];
               this.items = new String[]{
                  this.resources.stringTable[ 9 ],
                  this.resources.stringTable[ 8 ],
                  this.resources.stringTable[ 3 ],
                  this.resources.stringTable[ 4 ],
                  this.resources.stringTable[ 5 ],
                  this.resources.stringTable[ 6 ],
                  this.resources.stringTable[ 7 ]
               };
               // Returning to the menu puts the cursor back on the last chosen row; showItemPage
               // resets it to 0 if it is out of range.
               this.selectedIndex = this.lastIndex;
               this.showItemPage();
               this.rowExtraSpacing = 0;
               // Music starts on each entry to the menu when enabled; the entry of the race state
               // 11 stops it.
               if ( SaveData.musicEnabled ) {
                  this.sound.playMusic();
               }
            }
            break;
         case 6:
            // One-frame step after a menu move: selectItem parked the new row in pendingIndex and
            // switched here. Applying it and going back to state 5 keeps stateEntered true, so the
            // menu's entry code does not run again.
            this.state = 5;
            this.selectedIndex = this.pendingIndex;
            this.redrawFlags |= 4;
            break;
         case 7:
            if ( !this.stateEntered ) {
               // States 7 and 8 share the wide scrolling text panel; only the lines and the title
               // differ.
               ensureImages();
               this.detailLines = this.resources.getHelpText();
               this.title = this.resources.stringTable[ 80 ];
               canvas.setInputEnabled( true );
               updateCommands();
               stateEntered = true;
            }
            break;
         case 8:
            if ( !this.stateEntered ) {
               ensureImages();
               this.detailLines = this.resources.getAboutText();
               this.title = this.resources.stringTable[ 57 ];
               canvas.setInputEnabled( true );
               updateCommands();
               stateEntered = true;
            }
            break;
         case 9:
            if ( !this.stateEntered ) {
               this.ensureImages();
               this.title = this.resources.stringTable[ 11 ];
               // The settings labels are built once; drawItemLabel and the toggle handler find
               // rows by comparing these labels with the string table.
               if ( this.settingsItems == null ) {
                  this.settingsItems = new String[]{
                     this.resources.stringTable[ 14 ],
                     this.resources.stringTable[ 13 ],
                     this.resources.stringTable[ 12 ]
                  };
               }
               
               this.items = this.settingsItems;
               this.itemCount = this.items.length;
               this.selectedIndex = 0;
               this.canvas.setInputEnabled( true );
               this.updateCommands();
               this.stateEntered = true;
            }
            break;
         case 10:
            if ( !this.stateEntered ) {
               this.ensureImages();
               // Rebuilds the ten score rows from SaveData on every entry; a score of 0 shows
               // string 114 instead of a number.
               if ( this.scoreRows == null ) {
                  this.scoreRows = new String[ 10 ][ 2 ];
               }
               
               this.title = this.resources.stringTable[ 59 ];
               this.rows = this.scoreRows;
               
               for ( int i = 0; i < 10; ++i ) {
                  this.rows[ i ][ 0 ] = SaveData.highNames[ i ];
                  if ( SaveData.highScores[ i ] == 0 ) {
                     this.rows[ i ][ 1 ] = this.resources.stringTable[ 114 ];
                  } else {
                     this.rows[ i ][ 1 ] = "" + SaveData.highScores[ i ];
                  }
               }
               
               this.itemCount = this.rows.length;
               this.selectedIndex = 0;
               this.canvas.setInputEnabled( true );
               this.updateCommands();
               this.stateEntered = true;
            }
            break;
         case 11:
            // Racing: each frame passes frameDelta to the race. The entry branch drops the
            // backdrop, calls race.onResume through releaseResources and stops the music.
            if ( this.stateEntered ) {
               this.race.update( this.frameDelta );
            } else {
               this.releaseResources();
               this.sound.stopMusic();
               this.canvas.setInputEnabled( true );
               this.updateCommands();
               this.stateEntered = true;
            }
            break;
         case 12:
            if ( !this.stateEntered ) {
               // Pause menu drawn over the race; in handleInput its three rows lead to state 13,
               // state 37 and state 36.
               this.items = new String[]{
                  this.resources.stringTable[ 18 ],
                  this.resources.stringTable[ 20 ],
                  this.resources.stringTable[ 21 ]
               };
               this.title = this.resources.stringTable[ 17 ];
               this.blinkCounter = 0;
               this.blinkState = 0;
               this.itemCount = this.items.length;
               this.selectedIndex = 0;
               this.canvas.setInputEnabled( true );
               this.updateCommands();
               this.stateEntered = true;
            }
            break;
         case 13:
            if ( !this.stateEntered ) {
               // Resume goes straight to state 11 with stateEntered already true, skipping state
               // 11's entry code, so releaseResources and stopMusic do not run again.
               this.race.resume();
               this.state = 11;
               this.canvas.setInputEnabled( true );
               this.updateCommands();
               this.stateEntered = true;
            }
            break;
         case 14:
            if ( !this.stateEntered ) {
               this.ensureImages();
               // initLetters preloads the last entered name so it can be accepted unchanged.
               this.initLetters();
               this.title = this.resources.stringTable[ 76 ];
               this.canvas.setInputEnabled( true );
               this.updateCommands();
               this.stateEntered = true;
            }
            break;
         case 15:
            // After a new high score is saved, the score table is reopened through the transit
            // state so its rows are rebuilt from SaveData.
            this.nextState = 10;
            this.resetState();
            break;
         case 21:
            if ( !this.stateEntered ) {
               this.ensureImages();
               this.title = this.resources.stringTable[ 62 ];
               // The bike screen starts on the saved bike; handleInput moves the choice around a
               // 2x2 grid.
               this.selectedIndex = SaveData.bike;
               this.canvas.setInputEnabled( true );
               this.updateCommands();
               this.stateEntered = true;
            }
            break;
         case 22:
            if ( !this.stateEntered ) {
               // The title joins strings 122 to 124 with playCount, already counted for this round
               // by onLevelFinished, and the fixed round count 3.
               this.title = this.resources.stringTable[ 122 ] + " " + SaveData.playCount + " " + this.resources.stringTable[ 123 ] + " " + 3 + " " + this.resources.stringTable[ 124 ];
               this.rows = new String[ 6 ][ 2 ];
               if ( this.riderNames == null ) {
                  this.riderNames = new String[]{
                     this.resources.stringTable[ 115 ],
                     this.resources.stringTable[ 116 ],
                     this.resources.stringTable[ 117 ],
                     this.resources.stringTable[ 118 ]
                  };
               }
               
               // riderNames is indexed by car index 0 to 3, so the rows list the cars in
               // finishing order with their times.
               this.rows[ 0 ][ 0 ] = this.riderNames[ this.rankings[ 0 ][ 0 ] ];
               this.rows[ 1 ][ 0 ] = this.riderNames[ this.rankings[ 1 ][ 0 ] ];
               this.rows[ 2 ][ 0 ] = this.riderNames[ this.rankings[ 2 ][ 0 ] ];
               this.rows[ 3 ][ 0 ] = this.riderNames[ this.rankings[ 3 ][ 0 ] ];
               this.rows[ 0 ][ 1 ] = formatTime( this.rankings[ 0 ][ 1 ] );
               this.rows[ 1 ][ 1 ] = formatTime( this.rankings[ 1 ][ 1 ] );
               this.rows[ 2 ][ 1 ] = formatTime( this.rankings[ 2 ][ 1 ] );
               this.rows[ 3 ][ 1 ] = formatTime( this.rankings[ 3 ][ 1 ] );
               // Rows 4 and 5 show the time bonus and the round score from computeRanking.
               this.rows[ 4 ][ 0 ] = this.resources.stringTable[ 125 ];
               this.rows[ 5 ][ 0 ] = this.resources.stringTable[ 126 ];
               this.rows[ 4 ][ 1 ] = "" + this.timeBonus;
               this.rows[ 5 ][ 1 ] = "" + this.totalScore;
               this.showRowPage();
            }
            break;
         case 24:
            if ( !this.stateEntered ) {
               this.title = this.resources.stringTable[ 65 ];
               this.items = new String[]{
                  this.resources.stringTable[ 135 ],
                  this.resources.stringTable[ 136 ],
                  this.resources.stringTable[ 137 ]
               };
               // Preselects the level set earlier in the race; showItemPage falls back to row 0 if
               // the value is out of range.
               this.selectedIndex = this.race.getLevelIndexValue();
               this.showItemPage();
            }
            break;
         case 25:
            if ( !this.stateEntered ) {
               this.title = this.resources.stringTable[ 66 ];
               this.rows = new String[ 1 ][ 2 ];
               this.rows[ 0 ][ 0 ] = this.resources.stringTable[ 115 ];
               this.rows[ 0 ][ 1 ] = formatTime( this.finishTimes[ 0 ] );
               this.showRowPage();
            }
            break;
         case 26:
            if ( !this.stateEntered ) {
               // When the previous run is over there is nothing to continue, so the choice is
               // skipped and a new game starts; the break inside leaves the switch early.
               if ( SaveData.championshipOver != 1 ) {
                  this.title = this.resources.stringTable[ 67 ];
                  this.items = new String[]{
                     this.resources.stringTable[ 1 ],
                     this.resources.stringTable[ 2 ]
                  };
                  this.selectedIndex = this.savedSelection;
                  this.showItemPage();
                  break;
               }

               this.startNewGame();
            }
            break;
         case 27:
            if ( !this.stateEntered ) {
               // The yes/no text screens share one pattern: set pageSize before padItems, pad the
               // lines for looping, size the scroll from the unpadded count, then show the Yes and
               // No rows. Each later frame advances the scroll animation.
               this.pageSize = 6;
               this.ensureImages();
               this.title = this.resources.stringTable[ 68 ];
               // getStrings is called again for the unpadded length, because detailLines now holds
               // the padded copy.
               this.detailLines = this.padItems( this.resources.getStrings( 1 ) );
               this.prepareScroll( this.resources.getStrings( 1 ).length );
               this.showYesNo();
               this.currentImage = this.buttons[ 0 ];
            } else {
               this.advanceAnimation();
            }
            break;
         case 28:
            if ( !this.stateEntered ) {
               this.title = this.resources.stringTable[ 64 ];
               // Result after finishing last: two header rows above the ranking. Their values are
               // a single space rather than empty, so drawTwoColumnRows gives them full-width
               // separators.
               this.rows = new String[ 6 ][ 2 ];
               if ( this.riderNames == null ) {
                  this.riderNames = new String[]{
                     this.resources.stringTable[ 115 ],
                     this.resources.stringTable[ 116 ],
                     this.resources.stringTable[ 117 ],
                     this.resources.stringTable[ 118 ]
                  };
               }
               
               this.rows[ 2 ][ 0 ] = this.riderNames[ this.rankings[ 0 ][ 0 ] ];
               this.rows[ 3 ][ 0 ] = this.riderNames[ this.rankings[ 1 ][ 0 ] ];
               this.rows[ 4 ][ 0 ] = this.riderNames[ this.rankings[ 2 ][ 0 ] ];
               this.rows[ 5 ][ 0 ] = this.riderNames[ this.rankings[ 3 ][ 0 ] ];
               this.rows[ 2 ][ 1 ] = formatTime( this.rankings[ 0 ][ 1 ] );
               this.rows[ 3 ][ 1 ] = formatTime( this.rankings[ 1 ][ 1 ] );
               this.rows[ 4 ][ 1 ] = formatTime( this.rankings[ 2 ][ 1 ] );
               this.rows[ 5 ][ 1 ] = formatTime( this.rankings[ 3 ][ 1 ] );
               this.rows[ 0 ][ 0 ] = this.resources.stringTable[ 145 ];
               this.rows[ 1 ][ 0 ] = this.resources.stringTable[ 146 ];
               this.rows[ 0 ][ 1 ] = " ";
               this.rows[ 1 ][ 1 ] = " ";
               this.showRowPage();
            }
            break;
         case 29:
            if ( !this.stateEntered ) {
               this.title = this.resources.stringTable[ 69 ];
               // Run summary of 14 rows: row 0 is a heading, row 1 the total points, then for each
               // of three rounds a heading followed by its time, place and points. Example: round
               // index 1 fills rows 6 to 9.
               this.rows = new String[ 14 ][ 2 ];
               this.rows[ 0 ][ 0 ] = this.resources.stringTable[ 127 ];
               this.rows[ 0 ][ 1 ] = "";
               this.rows[ 1 ][ 0 ] = this.resources.stringTable[ 128 ];
               
               int round;
               for ( round = 0; round < 3; ++round ) {
                  // Headings keep an empty value, so drawTwoColumnRows draws their separator only
                  // as wide as the label.
                  this.rows[ 2 + round * 4 ][ 0 ] = this.resources.stringTable[ 129 ] + ( round + 1 );
                  this.rows[ 2 + round * 4 ][ 1 ] = "";
                  this.rows[ 3 + round * 4 ][ 0 ] = this.resources.stringTable[ 130 ];
                  this.rows[ 4 + round * 4 ][ 0 ] = this.resources.stringTable[ 131 ];
                  this.rows[ 5 + round * 4 ][ 0 ] = this.resources.stringTable[ 132 ];
               }
               
               int sum = 0;
               
               for ( int i = 0; i < 3; ++i ) {
                  sum += SaveData.points[ i ];
               }
               
               this.rows[ 1 ][ 1 ] = "" + sum;
               
               for ( int i = 0; i < 3; ++i ) {
                  this.rows[ 3 + i * 4 ][ 1 ] = "" + formatTime( SaveData.raceTimes[ i ] );
                  // Places are stored 1-based by recordScore, so they show as 1 to 4.
                  this.rows[ 4 + i * 4 ][ 1 ] = "" + SaveData.positions[ i ];
                  this.rows[ 5 + i * 4 ][ 1 ] = "" + SaveData.points[ i ];
               }
               
               this.showRowPage();
            }
            break;
         case 30:
            if ( !this.stateEntered ) {
               this.pageSize = 6;
               this.ensureImages();
               this.title = this.resources.stringTable[ 70 ];
               this.detailLines = this.padItems( this.resources.getStrings( 2 ) );
               this.prepareScroll( this.resources.getStrings( 2 ).length );
               this.showYesNo();
               this.currentImage = this.buttons[ 0 ];
            } else {
               this.advanceAnimation();
            }
            break;
         case 31:
            if ( !this.stateEntered ) {
               this.pageSize = 6;
               this.ensureImages();
               this.currentImage = this.buttons[ 0 ];
               this.title = this.resources.stringTable[ 72 ];
               this.detailLines = this.padItems( this.resources.getStrings( 4 ) );
               this.prepareScroll( this.resources.getStrings( 4 ).length );
               this.showYesNo();
               this.currentImage = this.buttons[ 0 ];
            } else {
               this.advanceAnimation();
            }
            break;
         case 32:
            if ( !this.stateEntered ) {
               this.pageSize = 6;
               this.ensureImages();
               this.title = this.resources.stringTable[ 75 ];
               this.detailLines = this.padItems( this.resources.getStrings( 7 ) );
               this.prepareScroll( this.resources.getStrings( 7 ).length );
               this.showYesNo();
               this.currentImage = this.buttons[ 0 ];
            } else {
               this.advanceAnimation();
            }
            break;
         case 33:
            if ( !this.stateEntered ) {
               this.pageSize = 6;
               this.ensureImages();
               this.title = this.resources.stringTable[ 71 ];
               this.detailLines = this.padItems( this.resources.getStrings( 3 ) );
               this.prepareScroll( this.resources.getStrings( 3 ).length );
               this.showYesNo();
               this.currentImage = this.buttons[ 0 ];
            } else {
               this.advanceAnimation();
            }
            break;
         case 34:
            if ( this.stateEntered ) {
               // One loading step per frame, so loading spreads over about fifteen frames and the
               // bar grows between them.
               this.runIntroStep();
            } else {
               // Entry reads buttons[0], so the screen before this one must have loaded buttons.
               // introStep -1 makes the first runIntroStep call do nothing and keeps the bar
               // hidden for a frame.
               this.introStep = -1;
               this.backdrop = this.buttons[ 0 ];
               this.canvas.setInputEnabled( true );
               this.updateCommands();
               this.stateEntered = true;
            }
            break;
         case 35:
            if ( !this.stateEntered ) {
               // Waits for a key; handleInput turns the game actions and the digit, star and pound
               // keys into startCommand.
               this.canvas.setInputEnabled( true );
               this.updateCommands();
               this.stateEntered = true;
            }
            break;
         case 36:
            if ( !this.stateEntered ) {
               this.pageSize = 6;
               // The confirmations of states 36 and 37 are drawn over the race scene by
               // drawMainMenu, so currentImage is null and no background is loaded.
               this.title = this.resources.stringTable[ 73 ];
               this.detailLines = this.padItems( this.resources.getStrings( 5 ) );
               this.prepareScroll( this.resources.getStrings( 5 ).length );
               this.showYesNo();
               this.currentImage = null;
            } else {
               this.advanceAnimation();
            }
            break;
         case 37:
            if ( !this.stateEntered ) {
               this.pageSize = 6;
               this.title = this.resources.stringTable[ 74 ];
               this.detailLines = this.padItems( this.resources.getStrings( 6 ) );
               this.prepareScroll( this.resources.getStrings( 6 ).length );
               this.showYesNo();
               this.currentImage = null;
            } else {
               this.advanceAnimation();
            }
            break;
         case 38:
            if ( !this.stateEntered ) {
               this.ensureImages();
               // The info lines are built once from help data and application properties, then
               // reused.
               this.loadGameInfo();
               this.canvas.setInputEnabled( true );
               this.updateCommands();
               this.stateEntered = true;
            }
            break;
         case 39:
            if ( !this.stateEntered ) {
               this.pageSize = 6;
               this.title = this.resources.stringTable[ 84 ];
               this.detailLines = this.padItems( this.resources.getStrings( 8 ) );
               this.prepareScroll( this.resources.getStrings( 8 ).length );
               this.showYesNo();
               this.currentImage = this.buttons[ 0 ];
            } else {
               this.advanceAnimation();
            }
            break;
         case 40:
            if ( !this.stateEntered ) {
               this.ensureImages();
               // Entry only shows the waiting text; the next frame sends the message, so the text
               // is already painted while sendSms holds the loop thread.
               this.detailLines = this.resources.getStrings( 9 );
               this.title = this.resources.stringTable[ 99 ];
               this.canvas.setInputEnabled( true );
               this.updateCommands();
               this.stateEntered = true;
            } else {
               // The message body is the Demo-code application property.
               this.demoCode = this.sendSms( this.midlet.getAppProperty( "Demo-code" ) );
               this.nextState = 41;
               this.resetState();
            }
            break;
         case 41:
            if ( !this.stateEntered ) {
               this.ensureImages();
               // The success and failure screens differ only in their lines and title.
               if ( this.demoCode == 0 ) {
                  this.detailLines = this.resources.getStrings( 10 );
                  this.title = this.resources.stringTable[ 102 ];
               } else {
                  this.detailLines = this.resources.getStrings( 11 );
                  this.title = this.resources.stringTable[ 105 ];
               }
               
               this.canvas.setInputEnabled( true );
               this.updateCommands();
               this.stateEntered = true;
            }
      }
   }
   
   /**
    * Shared entry finish for the table screens: background from buttons[0], count and cursor
    * reset, commands added and stateEntered set.
    */
   private void showRowPage() {
      this.ensureImages();
      this.currentImage = this.buttons[ 0 ];
      this.itemCount = this.rows.length;
      this.selectedIndex = 0;
      this.canvas.setInputEnabled( true );
      this.updateCommands();
      this.stateEntered = true;
   }
   
   /**
    * The Yes and No labels come from strings 93 and 94 and are cached; handleInput compares the
    * chosen label with those same strings.
    */
   private void showYesNo() {
      if ( this.yesNoItems == null ) {
         this.yesNoItems = new String[]{this.resources.stringTable[ 93 ], this.resources.stringTable[ 94 ]};
      }
      
      this.items = this.yesNoItems;
      this.itemCount = this.items.length;
      this.selectedIndex = 0;
      this.canvas.setInputEnabled( true );
      this.updateCommands();
      this.stateEntered = true;
   }
   
   /**
    * Shared entry finish for the item lists; it keeps a preset selectedIndex when it is in range
    * and resets it to 0 otherwise.
    */
   private void showItemPage() {
      this.ensureImages();
      this.currentImage = this.buttons[ 0 ];
      this.itemCount = this.items.length;
      if ( this.selectedIndex >= this.itemCount ) {
         this.selectedIndex = 0;
      }
      
      this.canvas.setInputEnabled( true );
      this.updateCommands();
      this.stateEntered = true;
   }
   
   /**
    * Called on entering a race: drops the intro backdrop and requests a collection before
    * race.onResume runs.
    */
   private void releaseResources() {
      this.backdrop = null;
      System.gc();
      this.race.onResume();
   }
   
   /**
    * Step 0 clears the menu caches, step 1 restarts the race and steps 2 to 13 load race resources
    * 0 to 11. After step 13, introStep is held at 13 so the bar stays full, and state 35 follows.
    */
   private void runIntroStep() {
      switch ( this.introStep ) {
         case 0:
            this.clearCaches();
            break;
         case 1:
            this.race.restart();
            break;
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
            this.race.loadResource( this.introStep - 2 );
      }
      
      if ( ++this.introStep > 13 ) {
         --this.introStep;
         this.nextState = 35;
         this.resetState();
      }
      
      return;
   }
   
   /**
    * Drops every menu-side image and string cache except icons, which drawIntro and
    * drawCommandHints still use; ensureImages and the state entries rebuild the rest when needed.
    */
   private void clearCaches() {
      this.backdrop = null;
      this.buttons = null;
      this.digits = null;
      this.detailLines = null;
      this.items = null;
      this.rows = ( String[][] )null;
      this.frames = null;
      this.riderNames = null;
      this.yesNoItems = null;
      this.settingsItems = null;
      this.scoreRows = ( String[][] )null;
      this.frames = null;
      this.currentImage = null;
      this.title = null;
      this.settingsItems = null;
      this.scoreRows = ( String[][] )null;
      this.yesNoItems = null;
      this.gameInfo = null;
      this.buttons = null;
      this.digits = null;
      System.gc();
   }
   
   /**
    * Called each frame of a yes/no text screen. While text overflows, the offset grows one pixel
    * every fourth frame, as the countdown runs 3, 2, 1, 0 and then below zero. Past animMax it
    * steps back and sets the countdown to -1, so the next frame jumps at once to
    * (font.height+1)*(pageSize-1)+1, where the padded copy shows the same lines, and the loop
    * looks seamless. Text that fits gets a fixed offset and a 50000-frame wait.
    */
   private void advanceAnimation() {
      if ( --this.animCountdown < 0 ) {
         if ( this.animMax > 0 ) {
            if ( this.animReverse ) {
               this.animOffset = ( this.font.height + 1 ) * ( this.pageSize - 1 );
               this.animCountdown = 2;
               ++this.animOffset;
               this.animReverse = false;
            } else {
               this.animCountdown = 3;
               ++this.animOffset;
               if ( this.animOffset > this.animMax ) {
                  --this.animOffset;
                  this.animCountdown = -1;
                  this.animReverse = true;
               }
            }
         } else {
            this.animCountdown = 50000;
            this.animOffset = ( this.font.height + 1 ) * ( this.pageSize - 1 );
         }
         
         this.redrawFlags |= 4;
      }
   }
   
   private String[] padItems( String[] lines ) {
      if ( lines.length <= this.pageSize ) {
         return lines;
      } else {
         String[] padded = new String[lines.length + 2 * this.pageSize - 1];
         
         int source;
         for ( source = 0; source < this.pageSize - 1; ++source ) {
            padded[ source ] = "";
         }
         
         source = 0;
         int target = this.pageSize - 1;
         
         while ( target < lines.length + this.pageSize - 1 ) {
            padded[ target++ ] = lines[ source++ ];
         }
         
         source = 0;
         target = lines.length + this.pageSize - 1;
         
         while ( target < lines.length + 2 * this.pageSize - 1 ) {
            padded[ target++ ] = lines[ source++ ];
         }
         
         return padded;
      }
   }
   
   /**
    * Must follow padItems, since animMax comes from the padded detailLines. lineCount is the
    * unpadded count, and only text longer than pageSize lines scrolls, starting at offset 0 in the
    * blank lead-in. Example: font.height 10, pageSize 6 and 8 lines give lineHeight 11, a 66-pixel
    * window, 88 pixels of content and animMax 19*11-66 = 143.
    */
   private void prepareScroll( int lineCount ) {
      int lines = this.pageSize;
      int lineHeight = this.font.height + 1;
      int visibleHeight = lines * lineHeight;
      int contentHeight = lineCount * lineHeight;
      this.scrollPosition += this.scrollDirection * lineHeight;
      this.animMax = this.detailLines.length * lineHeight - visibleHeight;
      if ( visibleHeight < contentHeight && this.animMax >= 0 ) {
         this.animOffset = 0;
         this.animReverse = false;
         this.animCountdown = 3;
      } else {
         // For text that fits, drawTextList resets any offset to 0 because the content is no
         // taller than the window.
         this.animMax = 0;
         this.animOffset = ( this.font.height + 1 ) * ( this.pageSize - 1 );
      }
   }
   
   public static String formatTime( int millis ) {
      int minutes = millis / '\uea60';
      int seconds = ( millis - minutes * '\uea60' ) / 1000;
      int tenths = ( millis - minutes * '\uea60' - seconds * 1000 ) / 100;
      return ( "" + ( minutes < 10 ? "0" + minutes : "" + minutes ) + ":" + ( seconds < 10 ? "0" + seconds : "" + seconds ) + "." + tenths );
   }
   
   /**
    * Runs at the start of each updateState in three phases: the pressed key, then the released
    * key, then pendingCommand. A FIRE press becomes the screen's command in the first phase and is
    * carried out in the third, within the same call.
    */
   private final void handleInput() {
      if ( this.pendingKey != 0 ) {
         int gameAction = this.canvas.getGameAction( this.pendingKey );
         switch ( this.state ) {
            case 4:
               // Apart from the close command, the 5 key is the only way off this screen.
               if ( this.pendingKey == Canvas.KEY_NUM5 ) {
                  this.showMainMenu();
               }
               break;
            case 5:
               // In the menu, up and down go through selectItem, which switches to state 6;
               // updateState applies the new row after this method returns.
               int menuAction = this.canvas.gameActionFor( this.pendingKey );
               if ( menuAction == Canvas.UP ) {
                  this.selectPrevious();
                  this.lastIndex = this.selectedIndex;
               } else if ( menuAction == Canvas.DOWN ) {
                  this.selectNext();
                  this.lastIndex = this.selectedIndex;
               } else if ( menuAction == Canvas.FIRE ) {
                  this.pendingCommand = this.currentCommand();
               }
               break;
            case 6:
            case 23:
            case 34:
            default:
               // Screens with no special keys act only on FIRE, which runs the screen's command
               // just as its soft key would.
               if ( gameAction == Canvas.FIRE ) {
                  this.pendingCommand = this.currentCommand();
               }
               break;
            case 7:
            case 8:
            case 22:
            case 25:
            case 28:
            case 29:
            case 38:
            case 41:
               // A press sets a direction and the values 2 and 4; the next paint scrolls one line
               // and then zeroes redrawFlags, so each press moves one line. The release phase
               // resets the direction for the states it lists.
               if ( gameAction == Canvas.UP ) {
                  this.scrollDirection = -1;
               } else if ( gameAction == Canvas.DOWN ) {
                  this.scrollDirection = 1;
               } else if ( gameAction == Canvas.FIRE ) {
                  this.pendingCommand = this.currentCommand();
               }
               
               this.redrawFlags |= 6;
               break;
            case 9:
            case 12:
            case 24:
            case 26:
            case 27:
            case 30:
            case 31:
            case 32:
            case 33:
            case 36:
            case 37:
            case 39:
               int listAction = this.canvas.gameActionFor( this.pendingKey );
               int index = this.selectedIndex;
               if ( listAction == Canvas.UP ) {
                  this.redrawFlags |= 6;
                  // Up from row 0 wraps to the last row, and down wraps through the modulo;
                  // outside state 5, selectItem sets selectedIndex at once.
                  if ( index == 0 ) {
                     index = this.itemCount - 1;
                  } else {
                     --index;
                  }
                  
                  this.selectItem( index );
               } else if ( listAction == Canvas.DOWN ) {
                  this.redrawFlags |= 6;
                  ++index;
                  this.selectItem( index % this.itemCount );
               } else if ( listAction == Canvas.FIRE ) {
                  this.redrawFlags |= 6;
                  this.pendingCommand = this.currentCommand();
               }
               break;
            case 10:
               int scoreAction = this.canvas.gameActionFor( this.pendingKey );
               if ( scoreAction == Canvas.LEFT ) {
                  // Left and right flip sideCursor between 0 and 1 and rebuild the rows from
                  // SaveData as the state's entry does, resetting the selection to row 0.
                  --this.sideCursor;
                  if ( this.sideCursor < 0 ) {
                     this.sideCursor = 1;
                  }
                  
                  if ( this.scoreRows == null ) {
                     this.scoreRows = new String[ 10 ][ 2 ];
                  }
                  
                  this.title = this.resources.stringTable[ 59 ];
                  this.rows = this.scoreRows;
                  
                  for ( int i = 0; i < 10; ++i ) {
                     this.rows[ i ][ 0 ] = SaveData.highNames[ i ];
                     if ( SaveData.highScores[ i ] == 0 ) {
                        this.rows[ i ][ 1 ] = this.resources.stringTable[ 114 ];
                     } else {
                        this.rows[ i ][ 1 ] = "" + SaveData.highScores[ i ];
                     }
                  }
                  
                  this.itemCount = this.rows.length;
                  this.selectedIndex = 0;
                  this.redrawFlags |= 4;
               } else if ( scoreAction == Canvas.RIGHT ) {
                  ++this.sideCursor;
                  if ( this.sideCursor > 1 ) {
                     this.sideCursor = 0;
                  }
                  
                  if ( this.scoreRows == null ) {
                     this.scoreRows = new String[ 10 ][ 2 ];
                  }
                  
                  this.title = this.resources.stringTable[ 59 ];
                  this.rows = this.scoreRows;
                  
                  for ( int i = 0; i < 10; ++i ) {
                     this.rows[ i ][ 0 ] = SaveData.highNames[ i ];
                     if ( SaveData.highScores[ i ] == 0 ) {
                        this.rows[ i ][ 1 ] = this.resources.stringTable[ 114 ];
                     } else {
                        this.rows[ i ][ 1 ] = "" + SaveData.highScores[ i ];
                     }
                  }
                  
                  this.itemCount = this.rows.length;
                  this.selectedIndex = 0;
                  this.redrawFlags |= 4;
               } else if ( scoreAction == Canvas.UP ) {
                  this.scrollDirection = -1;
                  this.redrawFlags |= 4;
               } else if ( scoreAction == Canvas.DOWN ) {
                  this.redrawFlags |= 4;
                  this.scrollDirection = 1;
               }
               break;
            case 11:
               // During a race keys go to the race as game actions; releases are passed on the
               // same way below.
               this.race.handleKeyPress( gameAction );
               break;
            case 14:
               this.changeLetter( gameAction );
               break;
            case 21:
               int gridAction = this.canvas.gameActionFor( this.pendingKey );
               // The four bikes form a 2x2 grid, 0 and 1 on top and 2 and 3 below, as drawSlotGrid
               // places them. Up and down swap rows, 0 with 2 and 1 with 3; right steps 0, 1, 2, 3
               // and back to 0, and left steps the other way, crossing rows.
               if ( gridAction == Canvas.UP ) {
                  switch ( this.selectedIndex ) {
                     case 0:
                        this.selectedIndex = 2;
                        break;
                     case 1:
                        this.selectedIndex = 3;
                        break;
                     case 2:
                        this.selectedIndex = 0;
                        break;
                     default:
                        this.selectedIndex = 1;
                  }
                  
                  this.redrawFlags |= 4;
               } else if ( gridAction == Canvas.DOWN ) {
                  switch ( this.selectedIndex ) {
                     case 0:
                        this.selectedIndex = 2;
                        break;
                     case 1:
                        this.selectedIndex = 3;
                        break;
                     case 2:
                        this.selectedIndex = 0;
                        break;
                     default:
                        this.selectedIndex = 1;
                  }
                  
                  this.redrawFlags |= 4;
               } else if ( gridAction == Canvas.LEFT ) {
                  switch ( this.selectedIndex ) {
                     case 0:
                        this.selectedIndex = 3;
                        break;
                     case 1:
                        this.selectedIndex = 0;
                        break;
                     case 2:
                        this.selectedIndex = 1;
                        break;
                     default:
                        this.selectedIndex = 2;
                  }
                  
                  this.redrawFlags |= 4;
               } else if ( gridAction == Canvas.RIGHT ) {
                  switch ( this.selectedIndex ) {
                     case 0:
                        this.selectedIndex = 1;
                        break;
                     case 1:
                        this.selectedIndex = 2;
                        break;
                     case 2:
                        this.selectedIndex = 3;
                        break;
                     default:
                        this.selectedIndex = 0;
                  }
                  
                  this.redrawFlags |= 4;
               } else if ( gridAction == Canvas.FIRE ) {
                  this.pendingCommand = this.currentCommand();
               }
               break;
            case 35:
               // Any of these runs the state's command (Start): the five game actions, and the
               // digit, pound and star keys.
               if ( gameAction == Canvas.FIRE || gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT || gameAction == Canvas.UP || gameAction == Canvas.DOWN || this.pendingKey == Canvas.KEY_NUM0 || this.pendingKey == Canvas.KEY_NUM1 || this.pendingKey == Canvas.KEY_NUM2 || this.pendingKey == Canvas.KEY_NUM3 || this.pendingKey == Canvas.KEY_NUM4 || this.pendingKey == Canvas.KEY_NUM5 || this.pendingKey == Canvas.KEY_NUM6 || this.pendingKey == Canvas.KEY_NUM7 || this.pendingKey == Canvas.KEY_NUM8 || this.pendingKey == Canvas.KEY_NUM9 || this.pendingKey == Canvas.KEY_POUND || this.pendingKey == Canvas.KEY_STAR ) {
                  this.pendingCommand = this.currentCommand();
               }
         }
         
         this.pendingKey = 0;
      }
      
      if ( this.releasedKey != 0 ) {
         switch ( this.state ) {
            case 7:
            case 8:
            case 10:
            case 22:
            case 25:
            case 28:
            case 29:
               this.scrollDirection = 0;
               // Clearing values 2 and 4 stops any further scroll step once the key is released.
               this.redrawFlags &= -3;
               this.redrawFlags &= -5;
               break;
            case 11:
               this.race.handleKeyRelease( this.canvas.getGameAction( this.releasedKey ) );
         }
         
         this.releasedKey = 0;
      }
      
      if ( this.pendingCommand != null ) {
         // Close goes to the menu. Exit calls resetState before setting state 16, because
         // resetState sets state to 0 and would otherwise undo it; run then leaves its loop.
         if ( this.pendingCommand == this.closeCommand ) {
            this.showMainMenu();
         } else if ( this.pendingCommand == this.exitCommand ) {
            this.resetState();
            this.state = 16;
         } else {
            String choice;
            // Select acts on the highlighted row. On the bike screen it applies the bike and goes
            // to the race intro; on other screens the chosen label is compared with the string
            // table to pick the next screen.
            if ( this.pendingCommand == this.selectCommand ) {
               if ( this.state == 21 ) {
                  if ( !this.race.practice ) {
                     // Outside practice the bike is kept for the run, so continueGame can reuse it
                     // without asking again.
                     SaveData.championshipBike = this.selectedIndex;
                  }
                  
                  this.race.setBike( this.selectedIndex );
                  this.nextState = 34;
                  this.resetState();
               } else {
                  // items[selectedIndex] is the label, and the branches compare strings, so labels
                  // on one screen must differ from each other.
                  choice = this.items[ this.selectedIndex ];
                  switch ( this.state ) {
                     case 5:
                        this.lastIndex = this.selectedIndex;
                        // String 9 starts practice through the level choice (24), string 8 a run
                        // through the continue-or-new screen (26), and strings 3 to 7 lead to
                        // states 9, 10, 7, 8 and 16.
                        if ( choice.equals( this.resources.stringTable[ 9 ] ) ) {
                           this.race.practice = true;
                           this.nextState = 24;
                           this.resetState();
                        } else if ( choice.equals( this.resources.stringTable[ 8 ] ) ) {
                           this.race.practice = false;
                           this.nextState = 26;
                           this.resetState();
                        } else if ( choice.equals( this.resources.stringTable[ 10 ] ) ) {
                           this.nextState = 38;
                           this.resetState();
                        } else if ( choice.equals( this.resources.stringTable[ 2 ] ) ) {
                           this.nextState = 21;
                           this.resetState();
                        } else if ( choice.equals( this.resources.stringTable[ 4 ] ) ) {
                           this.nextState = 10;
                           this.resetState();
                        } else if ( choice.equals( this.resources.stringTable[ 3 ] ) ) {
                           this.nextState = 9;
                           this.resetState();
                        } else if ( choice.equals( this.resources.stringTable[ 5 ] ) ) {
                           this.nextState = 7;
                           this.resetState();
                        } else if ( choice.equals( this.resources.stringTable[ 6 ] ) ) {
                           this.nextState = 8;
                           this.resetState();
                        } else if ( choice.equals( this.resources.stringTable[ 7 ] ) ) {
                           this.nextState = 16;
                           this.resetState();
                        }
                        break;
                     case 12:
                        // Pause menu rows: string 18 resumes through state 13, strings 20 and 21
                        // open the confirmations of states 37 and 36.
                        if ( choice.equals( this.resources.stringTable[ 18 ] ) ) {
                           this.nextState = 13;
                           this.resetState();
                        } else if ( choice.equals( this.resources.stringTable[ 20 ] ) ) {
                           this.nextState = 37;
                           this.resetState();
                        } else if ( choice.equals( this.resources.stringTable[ 21 ] ) ) {
                           this.nextState = 36;
                           this.resetState();
                        }
                        break;
                     case 24:
                        if ( choice.equals( this.resources.stringTable[ 135 ] ) ) {
                           this.selectOption( 0 );
                        } else if ( choice.equals( this.resources.stringTable[ 136 ] ) ) {
                           this.selectOption( 1 );
                        } else if ( choice.equals( this.resources.stringTable[ 137 ] ) ) {
                           this.selectOption( 2 );
                        }
                        break;
                     case 26:
                        // savedSelection keeps this row for the next visit to state 26.
                        this.savedSelection = this.selectedIndex;
                        if ( choice.equals( this.resources.stringTable[ 1 ] ) ) {
                           this.continueGame();
                        } else if ( choice.equals( this.resources.stringTable[ 2 ] ) ) {
                           this.nextState = 27;
                           this.resetState();
                        }
                        break;
                     case 27:
                        // Yes confirms a new game; No goes back to the continue-or-new screen.
                        if ( choice.equals( this.resources.stringTable[ 93 ] ) ) {
                           this.startNewGame();
                        } else if ( choice.equals( this.resources.stringTable[ 94 ] ) ) {
                           this.nextState = 26;
                           this.resetState();
                        }
                        break;
                     case 30:
                        // After a round before the third, Yes continues with the next round and No
                        // goes to the menu, with progress kept in SaveData.
                        if ( choice.equals( this.resources.stringTable[ 93 ] ) ) {
                           this.continueGame();
                        } else if ( choice.equals( this.resources.stringTable[ 94 ] ) ) {
                           this.showMainMenu();
                        }
                        break;
                     case 31:
                        // Yes starts a new run; this screen follows finishing last or the run
                        // summary without a record.
                        if ( choice.equals( this.resources.stringTable[ 93 ] ) ) {
                           this.startNewGame();
                        } else if ( choice.equals( this.resources.stringTable[ 94 ] ) ) {
                           this.showMainMenu();
                        }
                        break;
                     case 32:
                        // Yes opens name entry for the new record; No goes to the menu without
                        // saving it.
                        if ( choice.equals( this.resources.stringTable[ 93 ] ) ) {
                           this.nextState = 14;
                           this.resetState();
                        } else if ( choice.equals( this.resources.stringTable[ 94 ] ) ) {
                           this.showMainMenu();
                        }
                        break;
                     case 33:
                        if ( choice.equals( this.resources.stringTable[ 93 ] ) ) {
                           // Yes races practice again; the level and bike set earlier stay on the
                           // race object.
                           this.race.practice = true;
                           this.nextState = 34;
                           this.resetState();
                        } else if ( choice.equals( this.resources.stringTable[ 94 ] ) ) {
                           this.showMainMenu();
                        }
                        break;
                     case 36:
                        if ( choice.equals( this.resources.stringTable[ 93 ] ) ) {
                           // Yes releases race caches and quits through state 16; No returns to
                           // the pause menu.
                           this.resetMenuData();
                           this.nextState = 16;
                           this.resetState();
                        } else if ( choice.equals( this.resources.stringTable[ 94 ] ) ) {
                           this.openOptions();
                        }
                        break;
                     case 37:
                        if ( choice.equals( this.resources.stringTable[ 93 ] ) ) {
                           this.resetMenuData();
                           this.showMainMenu();
                        } else if ( choice.equals( this.resources.stringTable[ 94 ] ) ) {
                           this.openOptions();
                        }
                        break;
                     case 39:
                        if ( choice.equals( this.resources.stringTable[ 93 ] ) ) {
                           this.nextState = 40;
                           this.resetState();
                        } else if ( choice.equals( this.resources.stringTable[ 94 ] ) ) {
                           this.showMainMenu();
                        }
                  }
               }
            } else if ( this.pendingCommand == this.cancelCommand ) {
               // Cancel returns to the menu, with extra work only on the bike screen and the race
               // intro.
               switch ( this.state ) {
                  case 7:
                     this.showMainMenu();
                     break;
                  case 21:
                     if ( !this.race.practice ) {
                        // Cancelling the bike choice outside practice marks the run finished. The
                        // next visit to state 26 then starts a new game instead of offering to
                        // continue.
                        SaveData.championshipOver = 1;
                        SaveData.saveGame();
                     }
                     
                     this.showMainMenu();
                     break;
                  case 34:
                  case 35:
                     // Leaving the race intro also releases the race caches loaded by
                     // runIntroStep.
                     this.resetMenuData();
                     this.showMainMenu();
                     break;
                  default:
                     this.showMainMenu();
               }
            } else if ( this.pendingCommand == this.saveCommand ) {
               // From the settings screen the default branch saves the toggled settings and
               // returns to the menu.
               switch ( this.state ) {
                  case 22:
                     this.nextState = 14;
                     this.resetState();
                     break;
                  case 28:
                     this.showMainMenu();
                     break;
                  default:
                     SaveData.saveGame();
                     this.showMainMenu();
               }
            } else if ( this.pendingCommand == this.toggleCommand ) {
               // Toggles the highlighted setting. Music starts or stops at once, sound only flips
               // the saved flag, and difficulty alternates between 0 and 1; values 2 and 4 redraw
               // the list.
               switch ( this.state ) {
                  case 9:
                     choice = this.items[ this.selectedIndex ];
                     if ( choice.equals( this.resources.stringTable[ 13 ] ) ) {
                        SaveData.musicEnabled = !SaveData.musicEnabled;
                        if ( SaveData.musicEnabled ) {
                           this.sound.playMusic();
                        } else {
                           this.sound.stopMusic();
                        }
                     } else if ( choice.equals( this.resources.stringTable[ 12 ] ) ) {
                        SaveData.soundEnabled = !SaveData.soundEnabled;
                     } else if ( choice.equals( this.resources.stringTable[ 14 ] ) ) {
                        if ( SaveData.difficulty == 0 ) {
                           SaveData.difficulty = 1;
                        } else {
                           SaveData.difficulty = 0;
                        }
                     }
                     
                     this.redrawFlags |= 6;
                     break;
                  case 11:
                     this.race.handleKeyPress( Canvas.FIRE );
               }
            } else if ( this.pendingCommand == this.helpCommand ) {
               switch ( this.state ) {
                  case 11:
                     this.race.handleKeyPress( Canvas.FIRE );
               }
            } else if ( this.pendingCommand == this.startCommand ) {
               switch ( this.state ) {
                  case 35:
                     // raceDifficulty fixes the difficulty of this race; checkQualification later
                     // reads it.
                     SaveData.raceDifficulty = SaveData.difficulty;
                     this.nextState = 11;
                     this.resetState();
                     this.race.resume();
                     break;
               }
            } else if ( this.pendingCommand == this.nextCommand ) {
               switch ( this.state ) {
                  case 22:
                     // After the third round the run summary follows through checkQualification;
                     // earlier rounds ask whether to continue (state 30).
                     if ( SaveData.playCount >= 3 ) {
                        this.checkQualification();
                     } else {
                        this.nextState = 30;
                        this.resetState();
                     }
                     break;
                  case 25:
                     this.nextState = 33;
                     this.resetState();
                     break;
                  case 28:
                     this.nextState = 31;
                     this.resetState();
                     break;
                  case 29:
                     // A qualifying total leads to the record prompt (32), any other to the
                     // new-game prompt (31).
                     if ( this.newRecord ) {
                        this.nextState = 32;
                        this.resetState();
                     } else {
                        this.nextState = 31;
                        this.resetState();
                     }
                     break;
                  case 38:
                     this.nextState = 39;
                     this.resetState();
               }
            } else if ( this.pendingCommand != this.skipCommand && this.pendingCommand != this.continueCommand ) {
               if ( this.pendingCommand == this.startCommand ) {
                  SaveData.raceDifficulty = SaveData.difficulty;
                  this.nextState = 11;
                  this.resetState();
               } else if ( this.pendingCommand == this.menuCommand ) {
                  this.openOptions();
               } else if ( this.pendingCommand == this.saveNameCommand ) {
                  // candidateScore and candidateTable were filled by qualifies. State 15 then rebuilds
                  // the score table so the new entry shows.
                  SaveData.addHighScore( this.buildWord(), this.candidateScore, this.candidateTable );
                  SaveData.saveGame();
                  this.nextState = 15;
                  this.resetState();
               }
            } else {
               this.showMainMenu();
            }
         }
         
         this.pendingCommand = null;
      }
   }
   
   /**
    * Sets the level for a practice run, then goes to bike selection.
    */
   private void selectOption( int level ) {
      this.race.setLevelIndex( level );
      this.nextState = 21;
      this.resetState();
   }
   
   /**
    * Resumes a saved run. The level comes from rounds already played and the bike from the
    * earlier choice, so bike selection is skipped.
    */
   private void continueGame() {
      this.race.practice = false;
      this.race.setLevelIndex( SaveData.playCount );
      this.race.setBike( SaveData.championshipBike );
      this.nextState = 34;
      this.resetState();
   }
   
   /**
    * Clears saved progress before a bike is chosen; playCount 0 makes the first round level 0.
    */
   private void startNewGame() {
      SaveData.championshipOver = 0;
      SaveData.playCount = 0;
      this.race.practice = false;
      this.race.setLevelIndex( SaveData.playCount );
      this.nextState = 21;
      this.resetState();
   }
   
   /**
    * Checks a summed score against column 1 of the rank table. On success it stores the score in
    * candidateScore and column 1 in candidateTable for addHighScore, and points sideCursor at column 1.
    */
   private boolean qualifies( int score ) {
      boolean result = false;
      if ( SaveData.isHighScore( score, 1 ) ) {
         this.candidateScore = score;
         this.candidateTable = 1;
         this.sideCursor = 1;
         result = true;
      }
      
      return result;
   }
   
   /**
    * Wraps from the last row to row 0; selectItem decides whether the move applies now or through
    * state 6.
    */
   private void selectNext() {
      int index = this.selectedIndex;
      ++index;
      if ( index >= this.itemCount ) {
         index = 0;
      }
      
      this.selectItem( index );
   }
   
   /**
    * Wraps from row 0 to the last row, also through selectItem.
    */
   private void selectPrevious() {
      int index = this.selectedIndex;
      --index;
      if ( index < 0 ) {
         index = this.itemCount - 1;
      }
      
      this.selectItem( index );
   }
   
   /**
    * Up and down cycle the current letter through font.charset with wrap, so up from index 0 goes
    * to the last letter. Left and right move among the 7 positions with wrap.
    */
   private final void changeLetter( int gameAction ) {
      switch ( gameAction ) {
         case Canvas.UP:
            if ( this.letterIndices[ this.letterCursor ] == 0 ) {
               this.letterIndices[ this.letterCursor ] = this.font.charset.length() - 1;
            } else {
               --this.letterIndices[ this.letterCursor ];
            }
            break;
         case Canvas.LEFT:
            if ( this.letterCursor == 0 ) {
               this.letterCursor = this.letterIndices.length - 1;
            } else {
               --this.letterCursor;
            }
            break;
         case Canvas.RIGHT:
            this.letterCursor = ( this.letterCursor + 1 ) % this.letterIndices.length;
            break;
         case Canvas.DOWN:
            this.letterIndices[ this.letterCursor ] = ( this.letterIndices[ this.letterCursor ] + 1 ) % this.font.charset.length();
      }
      
      // Values 2 and 4 make drawLetterPicker redraw the letter row.
      this.redrawFlags |= 6;
   }
   
   /**
    * Before a screen's entry code has run, only the splash or, before loading, a flat fill is
    * drawn, so fields of the coming screen are not read yet. Afterwards the backdrop goes first
    * and then the state's own drawing.
    */
   public void paint( Graphics graphics ) {
      if ( !this.stateEntered ) {
         if ( this.splashVisible && this.state != 0 && this.state != 35 ) {
            this.drawSplash( graphics );
         } else if ( !this.loaded ) {
            graphics.setColor( 1131571 );
            // Full-screen fills and clips in this class use 176 by 220 pixels, the size all layout
            // numbers here are built for.
            graphics.fillRect( 0, 0, 176, 220 );
         }
      } else {
         this.drawBackdrop( graphics );
         switch ( this.state ) {
            case 1:
            default:
               break;
            case 2:
               this.drawProgress( graphics );
               break;
            case 3:
               // Loading bar of width introProgress*78/16, clipped to 78 pixels. Example: after 8
               // calls the bar is 39 pixels wide; from 16 calls on it is full.
               if ( this.introProgress > 0 ) {
                  graphics.setClip( 49, 92, 78, 2 );
                  graphics.setColor( 13421772 );
                  graphics.fillRect( 49, 92, this.introProgress * 78 / this.barDivisor, 2 );
               }
               break;
            case 4:
               if ( ( this.redrawFlags & 11 ) != 0 ) {
                  if ( this.icons != null ) {
                     // Repaints the 5x8 background patch under the icon before drawing it at the
                     // blink offset, so its previous position is erased.
                     this.drawImageRegion( 169, 208, 5, 8, graphics );
                     graphics.drawImage( this.icons[ 0 ], 169, 210 + this.blinkState, 20 );
                  }
                  
                  this.redrawFlags = 0;
               }
               break;
            case 5:
            case 6:
               this.drawEmpty( graphics );
               this.drawScrollingList( graphics );
               this.drawCommandHints( graphics );
               this.redrawFlags = 0;
               break;
            case 7:
            case 8:
            case 38:
            case 40:
            case 41:
               this.drawEmpty( graphics );
               this.drawWideList( graphics );
               this.drawCommandHints( graphics );
               this.redrawFlags = 0;
               break;
            case 9:
               this.drawEmpty( graphics );
               this.drawTallList( graphics );
               this.drawCommandHints( graphics );
               this.redrawFlags = 0;
               break;
            case 10:
               this.drawEmpty( graphics );
               this.drawGridList( graphics );
               this.drawCommandHints( graphics );
               this.redrawFlags = 0;
               break;
            case 11:
               this.race.render( graphics );
               break;
            case 12:
               this.drawPlayerList( graphics );
               this.redrawFlags = 0;
               break;
            case 14:
               this.drawEmpty( graphics );
               this.drawLetterPicker( graphics );
               this.drawCommandHints( graphics );
               this.redrawFlags = 0;
               break;
            case 21:
               this.drawEmpty( graphics );
               this.drawSlotGrid( graphics );
               this.drawCommandHints( graphics );
               this.redrawFlags = 0;
               break;
            case 22:
               this.drawEmpty( graphics );
               this.drawGridRows( graphics );
               this.drawCommandHints( graphics );
               this.redrawFlags = 0;
               break;
            case 24:
               this.drawEmpty( graphics );
               this.drawSimpleList( graphics );
               this.drawCommandHints( graphics );
               this.redrawFlags = 0;
               break;
            case 25:
               this.drawEmpty( graphics );
               this.drawGridRows( graphics );
               this.drawCommandHints( graphics );
               this.redrawFlags = 0;
               break;
            case 26:
               this.drawEmpty( graphics );
               this.drawScrollingList( graphics );
               this.drawCommandHints( graphics );
               this.redrawFlags = 0;
               break;
            case 27:
            case 30:
            case 31:
            case 32:
            case 33:
            case 39:
               this.drawEmpty( graphics );
               this.drawOptionList( graphics );
               this.drawCommandHints( graphics );
               this.redrawFlags = 0;
               break;
            case 28:
               this.drawEmpty( graphics );
               this.drawRankingList( graphics );
               this.drawCommandHints( graphics );
               this.redrawFlags = 0;
               break;
            case 29:
               this.drawEmpty( graphics );
               this.drawScrollList( graphics );
               this.drawCommandHints( graphics );
               this.redrawFlags = 0;
               break;
            case 34:
               this.drawIntro( graphics );
               this.redrawFlags = 0;
               break;
            case 35:
               this.drawIntro( graphics );
               this.drawFooter( graphics );
               this.redrawFlags = 0;
               break;
            case 36:
            case 37:
               this.drawMainMenu( graphics );
         }
         
         // Value 1 is cleared after every paint, so the full backdrop is drawn once per screen
         // entry unless set again.
         this.redrawFlags &= -2;
      }
   }
   
   /**
    * On the start screen, string 91 is drawn centred on x 82 over a filled box, on full redraws
    * only.
    */
   private void drawFooter( Graphics graphics ) {
      if ( ( this.redrawFlags & 1 ) != 0 ) {
         graphics.setClip( 0, 0, 176, 220 );
         graphics.setColor( 8917265 );
         graphics.fillRect( 93, 161, 51, 12 );
         this.font.drawText( this.resources.stringTable[ 91 ], 82 - this.font.stringWidth( this.resources.stringTable[ 91 ] ) / 2, 160, false, graphics );
      }
   }
   
   /**
    * Static parts are drawn only when bit 1 is set; the progress bar is drawn every frame. The
    * three texts are picked by race.levelIndex from strings 141, 138 and 135 onward.
    */
   private void drawIntro( Graphics graphics ) {
      if ( ( this.redrawFlags & 1 ) != 0 ) {
         graphics.setClip( 0, 0, 176, 220 );
         graphics.setColor( 8917265 );
         if ( this.backdrop != null ) {
            graphics.drawImage( this.backdrop, 0, 0, 20 );
         } else {
            graphics.fillRect( 18, 63, 128, 119 );
         }
         
         graphics.setColor( 4482679 );
         graphics.fillRect( 20, 174, 124, 1 );
         String loadingText = this.resources.stringTable[ 90 ];
         this.font.drawText( loadingText, 93, 160, true, graphics );
         if ( this.icons.length > 3 ) {
            graphics.drawImage( this.icons[ 3 ], 20, 67, 20 );
         }
         
         String leftTitle = this.resources.stringTable[ 133 ];
         this.font.drawText( leftTitle, 21, 69, false, graphics );
         String leftValue = this.resources.stringTable[ 141 + this.race.levelIndex ];
         int leftX = 49 - this.font.stringWidth( leftValue ) / 2;
         this.font.drawText( leftValue, leftX, 85, false, graphics );
         String rightTitle = this.resources.stringTable[ 134 ];
         this.font.drawText( rightTitle, 86, 69, false, graphics );
         String rightValue = this.resources.stringTable[ 138 + this.race.levelIndex ];
         int rightX = 114 - this.font.stringWidth( rightValue ) / 2;
         this.font.drawText( rightValue, rightX, 85, false, graphics );
         String levelName = this.resources.stringTable[ 135 + this.race.levelIndex ];
         this.font.drawText( levelName, 13, 36, false, graphics );
         if ( this.leftCommandShown ) {
            graphics.setClip( 0, 0, 176, 220 );
            graphics.drawImage( this.icons[ 0 ], 11, 198, 20 );
         }
         
         if ( this.rightCommandShown ) {
            graphics.setClip( 0, 0, 176, 220 );
            graphics.drawImage( this.icons[ 1 ], 159, 198, 20 );
         }
      }
      
      graphics.setClip( 0, 0, 176, 220 );
      graphics.setColor( 15597568 );
      if ( this.introStep >= 0 ) {
         graphics.fillRect( 20, 176, 124 * this.introStep / 13, 3 );
      }
   }
   
   /**
    * Run summary table: 16-pixel rows, seven visible (112 pixels), at (23, 65) and 120 wide, with
    * the scrollbar at x 154. Example: 14 rows give 224 pixels, so the scrollbar range is 112.
    */
   private void drawScrollList( Graphics graphics ) {
      if ( ( this.redrawFlags & 1 ) != 0 ) {
         graphics.setClip( 0, 0, 176, 220 );
         this.font.drawText( this.title, 13, 37, false, graphics );
      }
      
      if ( ( this.redrawFlags & 5 ) != 0 ) {
         int rowHeight = 16;
         int visibleHeight = 7 * rowHeight;
         this.scrollPosition += this.scrollDirection * rowHeight;
         int totalHeight = this.rows.length * rowHeight;
         int listX = 23;
         int listY = 65;
         int listWidth = 120;
         if ( ( this.redrawFlags & 4 ) != 0 ) {
            this.drawImageRegion( listX, listY, listWidth, 111, graphics );
            this.drawImageRegion( 154, 63, 11, 117, graphics );
         }
         
         this.scrollPosition = this.drawTwoColumnRows( this.rows, listX, listY, listWidth, visibleHeight, graphics, this.scrollPosition, rowHeight, totalHeight );
         this.drawScrollbar( this.scrollPosition, totalHeight - visibleHeight, 154, 63, 117, graphics );
      }
      
   }
   
   /**
    * Same table layout as drawScrollList. Six rows take 96 pixels and fit in the 112-pixel window,
    * so drawTwoColumnRows keeps the offset at 0 and drawScrollbar draws no thumb.
    */
   private void drawRankingList( Graphics graphics ) {
      if ( ( this.redrawFlags & 1 ) != 0 ) {
         graphics.setClip( 0, 0, 176, 220 );
         this.font.drawText( this.title, 13, 37, false, graphics );
      }
      
      if ( ( this.redrawFlags & 5 ) != 0 ) {
         int rowHeight = 16;
         int visibleHeight = 7 * rowHeight;
         this.scrollPosition += this.scrollDirection * rowHeight;
         int totalHeight = this.rows.length * rowHeight;
         int listX = 23;
         int listY = 65;
         int listWidth = 120;
         if ( ( this.redrawFlags & 4 ) != 0 ) {
            this.drawImageRegion( listX, listY, listWidth, 111, graphics );
            this.drawImageRegion( 154, 63, 11, 117, graphics );
         }
         
         this.scrollPosition = this.drawTwoColumnRows( this.rows, listX, listY, listWidth, visibleHeight, graphics, this.scrollPosition, rowHeight, totalHeight );
         this.drawScrollbar( this.scrollPosition, totalHeight - visibleHeight, 154, 63, 117, graphics );
      }
      
   }
   
   /**
    * The practice level list uses the main menu's list drawing.
    */
   private void drawSimpleList( Graphics graphics ) {
      this.drawScrollingList( graphics );
   }
   
   /**
    * States 36 and 37 draw over the race scene: race.render first, then a panel tiled from
    * sprites[0] in 3-pixel strips.
    */
   private void drawMainMenu( Graphics graphics ) {
      if ( ( this.redrawFlags & 1 ) != 0 ) {
         this.race.render( graphics );
         
         int y;
         for ( y = 33; y < 186; y += 3 ) {
            graphics.setClip( 11, y, 152, 3 );
            graphics.drawImage( this.race.sprites[ 0 ], 11, y, 20 );
         }
         
         graphics.setClip( 0, 0, 176, 220 );
         graphics.drawImage( this.race.sprites[ 4 ], 127, 37, 20 );
         graphics.setColor( 15636736 );
         graphics.fillRect( 14, 47, 146, 1 );
         graphics.fillRect( 14, 172, 146, 1 );
         this.font.drawText( this.title, 16, 34, false, graphics );
      }
      
      if ( ( this.redrawFlags & 5 ) != 0 ) {
         int lines = this.pageSize;
         int lineHeight = this.font.height + 1;
         int visibleHeight = lines * lineHeight;
         this.scrollPosition += this.scrollDirection * lineHeight;
         int totalHeight = this.detailLines.length * lineHeight;
         int textX = 25;
         int textY = 53;
         int textWidth = 125;
         if ( ( this.redrawFlags & 4 ) != 0 ) {
            for ( int y = 51; y < 170; y += 3 ) {
               graphics.setClip( 11, y, 152, 3 );
               graphics.drawImage( this.race.sprites[ 0 ], 11, y, 20 );
            }
         }
         
         // The offset comes from animOffset, advanced by advanceAnimation, so arrow keys do not
         // scroll this text; drawTextList may still clamp it.
         this.scrollPosition = this.animOffset;
         this.scrollPosition = this.drawTextList( this.detailLines, 25, 53, 125, visibleHeight, 1, graphics, this.scrollPosition, lineHeight, totalHeight );
         int labelCenter = 86;
         int firstRowY = 139;
         int labelY = firstRowY;
         int rowStep = 18;
         int cursorY = firstRowY;
         graphics.setClip( 0, 0, 176, 220 );
         graphics.setColor( 15636736 );
         graphics.fillRect( 24, 154, 125, 1 );
         
         // The Yes and No rows are centred on x 86 at y 139 and 157, with the cursor icon beside
         // the selected one.
         for ( int i = 0; i < this.itemCount; ++i ) {
            if ( this.selectedIndex == i ) {
               graphics.setClip( 0, 0, 176, 220 );
               graphics.drawImage( this.icons[ 2 ], 24, this.selectedIndex * rowStep + cursorY, 20 );
            }
            
            int labelX = labelCenter - this.font.stringWidth( this.items[ i ] ) / 2;
            this.font.drawText( this.items[ i ], labelX, labelY, false, graphics );
            labelY += rowStep;
         }
      }
   }
   
   /**
    * Text panel at (23, 65), pageSize lines tall and scrolled by animOffset, with the Yes and No
    * rows below it centred on x 81 at y 148 and 166. The area from y 148 is repainted each time,
    * so the cursor leaves no trace when it moves.
    */
   private void drawOptionList( Graphics graphics ) {
      if ( ( this.redrawFlags & 1 ) != 0 ) {
         graphics.setClip( 0, 0, 176, 220 );
         this.font.drawText( this.title, 13, 37, false, graphics );
      }
      
      if ( ( this.redrawFlags & 5 ) != 0 ) {
         int lines = this.pageSize;
         int lineHeight = this.font.height + 1;
         int visibleHeight = lines * lineHeight;
         this.scrollPosition += this.scrollDirection * lineHeight;
         int totalHeight = this.detailLines.length * lineHeight;
         int textX = 23;
         int textY = 65;
         int textWidth = 120;
         if ( ( this.redrawFlags & 4 ) != 0 ) {
            this.drawImageRegion( 23, 65, 120, visibleHeight, graphics );
         }
         
         this.scrollPosition = this.animOffset;
         this.scrollPosition = this.drawTextList( this.detailLines, 23, 65, 120, visibleHeight, 1, graphics, this.scrollPosition, lineHeight, totalHeight );
         int labelCenter = 81;
         int firstRowY = 148;
         int labelY = firstRowY;
         int regionX = 19;
         int regionY = firstRowY;
         int regionWidth = 128;
         int regionHeight = 119;
         int rowStep = 18;
         int cursorY = firstRowY;
         this.drawImageRegion( regionX, regionY, regionWidth, regionHeight, graphics );
         graphics.setClip( 0, 0, 176, 220 );
         graphics.setColor( 15636736 );
         graphics.fillRect( 19, 145, 125, 1 );
         graphics.fillRect( 19, 163, 125, 1 );
         
         for ( int i = 0; i < this.itemCount; ++i ) {
            if ( this.selectedIndex == i ) {
               graphics.setClip( 0, 0, 176, 220 );
               graphics.drawImage( this.icons[ 2 ], 19, this.selectedIndex * rowStep + cursorY, 20 );
            }
            
            int labelX = labelCenter - this.font.stringWidth( this.items[ i ] ) / 2;
            this.font.drawText( this.items[ i ], labelX, labelY, false, graphics );
            labelY += rowStep;
         }
      }
   }
   
   /**
    * Slots 0 to 3 sit at (22, 66), (90, 66), (22, 129) and (90, 129); the selected one gets
    * digits[0] and the others digits[1]. The remaining images and lines are fixed and are redrawn
    * with the slots.
    */
   private void drawSlotGrid( Graphics graphics ) {
      if ( ( this.redrawFlags & 1 ) != 0 ) {
         graphics.setClip( 0, 0, 176, 220 );
         this.font.drawText( this.title, 13, 37, false, graphics );
      }
      
      if ( ( this.redrawFlags & 5 ) != 0 ) {
         this.drawImageRegion( 21, 65, 120, 111, graphics );
         graphics.setClip( 0, 0, 176, 220 );
         graphics.setColor( 15636736 );
         if ( this.selectedIndex == 0 ) {
            graphics.drawImage( this.digits[ 0 ], 22, 66, 20 );
         } else {
            graphics.drawImage( this.digits[ 1 ], 22, 66, 20 );
         }
         
         if ( this.selectedIndex == 1 ) {
            graphics.drawImage( this.digits[ 0 ], 90, 66, 20 );
         } else {
            graphics.drawImage( this.digits[ 1 ], 90, 66, 20 );
         }
         
         if ( this.selectedIndex == 2 ) {
            graphics.drawImage( this.digits[ 0 ], 22, 129, 20 );
         } else {
            graphics.drawImage( this.digits[ 1 ], 22, 129, 20 );
         }
         
         if ( this.selectedIndex == 3 ) {
            graphics.drawImage( this.digits[ 0 ], 90, 129, 20 );
         } else {
            graphics.drawImage( this.digits[ 1 ], 90, 129, 20 );
         }
         
         graphics.drawImage( this.digits[ 2 ], 66, 106, 20 );
         graphics.drawImage( this.digits[ 3 ], 88, 106, 20 );
         graphics.drawImage( this.digits[ 4 ], 88, 127, 20 );
         graphics.drawImage( this.digits[ 5 ], 66, 127, 20 );
         graphics.fillRect( 22, 114, 44, 1 );
         graphics.fillRect( 22, 127, 44, 1 );
         graphics.fillRect( 97, 114, 44, 1 );
         graphics.fillRect( 97, 127, 44, 1 );
         graphics.fillRect( 74, 66, 1, 40 );
         graphics.fillRect( 88, 66, 1, 40 );
         graphics.fillRect( 74, 136, 1, 40 );
         graphics.fillRect( 88, 136, 1, 40 );
         graphics.drawImage( this.digits[ 6 ], 27, 68, 20 );
         graphics.drawImage( this.digits[ 7 ], 96, 68, 20 );
         graphics.drawImage( this.digits[ 8 ], 95, 131, 20 );
         graphics.drawImage( this.digits[ 9 ], 27, 131, 20 );
      }
      
   }
   
   /**
    * Needs the font as well as the string table, which exists only after step 1 of advanceLoading.
    */
   private void drawSplash( Graphics graphics ) {
      graphics.setColor( 1131571 );
      graphics.fillRect( 0, 0, 176, 220 );
      if ( this.resources != null && this.resources.stringTable != null ) {
         String text = this.resources.stringTable[ 90 ];
         int textY = 110 - this.font.height / 2;
         int textX = 88 - this.font.stringWidth( text ) / 2;
         this.font.drawText( text, textX, textY, false, graphics );
      }
      
   }
   
   /**
    * Help, about and info text: nine lines of font.height+1 pixels at (23, 65), one line per
    * press, with the scrollbar range equal to the text height minus the window.
    */
   private void drawWideList( Graphics graphics ) {
      if ( ( this.redrawFlags & 1 ) != 0 ) {
         graphics.setClip( 0, 0, 176, 220 );
         this.font.drawText( this.title, 13, 37, false, graphics );
      }
      
      if ( ( this.redrawFlags & 5 ) != 0 ) {
         int lineHeight = this.font.height + 1;
         int visibleHeight = 9 * lineHeight;
         this.scrollPosition += this.scrollDirection * lineHeight;
         int totalHeight = this.detailLines.length * lineHeight;
         if ( ( this.redrawFlags & 4 ) != 0 ) {
            this.drawImageRegion( 23, 65, 120, visibleHeight, graphics );
            this.drawImageRegion( 154, 63, 11, 117, graphics );
         }
         
         this.scrollPosition = this.drawTextList( this.detailLines, 23, 65, 120, visibleHeight, 1, graphics, this.scrollPosition, lineHeight, totalHeight );
         this.drawScrollbar( this.scrollPosition, totalHeight - visibleHeight, 154, 63, 117, graphics );
      }
      
   }
   
   /**
    * The state 2 paint branch never zeroes redrawFlags, so value 2 stays set and every frame
    * erases the bar area, then reveals the slice of frames[1] at progressX, 12 pixels wide at 65
    * and 8 elsewhere; one slice shows at a time and it moves along the bar.
    */
   private final void drawProgress( Graphics graphics ) {
      if ( ( this.redrawFlags & 3 ) != 0 ) {
         this.drawImageRegion( 49, 54, 76, 12, graphics );
         graphics.setClip( this.progressX, 54, this.progressX == 65 ? 12 : 8, 12 );
         graphics.drawImage( this.frames[ 1 ], 49, 54, 20 );
      }
   }
   
   /**
    * Seven 15-pixel cells with 1-pixel separators from x 26, so the row ends at 138 and the right
    * image goes at 140. buttons[4] is a strip seen through a 15-pixel clip: drawn 15 pixels left
    * it shows the highlighted cell for the cursor, and drawn 30 pixels left it gives the
    * separator. Glyphs are centred in their cell by their advance.
    */
   private final void drawLetterPicker( Graphics graphics ) {
      if ( ( this.redrawFlags & 1 ) != 0 ) {
         graphics.setClip( 0, 0, 176, 220 );
         this.font.drawText( this.title, 13, 37, false, graphics );
      }
      
      if ( ( this.redrawFlags & 7 ) != 0 ) {
         int width = 111;
         int x = 26;
         int top = 104;
         graphics.setClip( 0, 0, 176, 220 );
         this.drawImageRegion( x, top, width, 27, graphics );
         int letterY = top + ( 27 - this.font.height ) / 2;
         graphics.setClip( 0, 0, 176, 220 );
         graphics.drawImage( this.buttons[ 5 ], x - 6, 115, 20 );
         
         for ( int i = 0; i < 7; ++i ) {
            graphics.setClip( x, 104, 15, 27 );
            graphics.drawImage( this.buttons[ 4 ], x - ( i == this.letterCursor ? 15 : 0 ), 104, 20 );
            int letterWidth = this.font.getAdvance( this.letterIndices[ i ] );
            this.font.drawGlyph( this.letterIndices[ i ], x + ( 15 - letterWidth ) / 2, letterY + 0, graphics );
            x += 15;
            if ( i < 6 ) {
               graphics.setClip( x, 104, 1, 27 );
               graphics.drawImage( this.buttons[ 4 ], x - 30, 104, 20 );
            }
            
            ++x;
         }
         
         graphics.setClip( 0, 0, 176, 220 );
         graphics.drawImage( this.buttons[ 6 ], x + 2, 115, 20 );
         // Only value 2 is cleared here; the paint branch then zeroes the rest.
         this.redrawFlags &= -3;
      }
   }
   
   /**
    * A nonempty lastName must have at least seven characters, since charAt reads indices 6 down to
    * 0; an empty one fills every cell with the index of 'a'.
    */
   private void initLetters() {
      String name = null;
      if ( SaveData.lastName.length() > 0 ) {
         name = SaveData.lastName;
      }
      
      int defaultIndex = this.font.charIndex( 'a' );
      
      for ( int i = 6; i >= 0; --i ) {
         if ( name != null ) {
            this.letterIndices[ i ] = this.font.charIndex( name.charAt( i ) );
         } else {
            this.letterIndices[ i ] = defaultIndex;
         }
      }
      
   }
   
   /**
    * Maps the seven indices back through font.charset, so the name always has seven characters.
    */
   private String buildWord() {
      StringBuffer buffer = new StringBuffer( 7 );
      
      for ( int i = 0; i < 7; ++i ) {
         buffer.append( this.font.charset.charAt( this.letterIndices[ i ] ) );
      }
      
      return buffer.toString();
   }
   
   /**
    * Round and practice results share the seven-row table layout; the six rows of state 22 and the
    * single row of state 25 fit, so neither scrolls.
    */
   private final void drawGridRows( Graphics graphics ) {
      if ( ( this.redrawFlags & 1 ) != 0 ) {
         graphics.setClip( 0, 0, 176, 220 );
         this.font.drawText( this.title, 13, 37, false, graphics );
      }
      
      if ( ( this.redrawFlags & 5 ) != 0 ) {
         int rowHeight = 16;
         int visibleHeight = 7 * rowHeight;
         this.scrollPosition += this.scrollDirection * rowHeight;
         int totalHeight = this.rows.length * rowHeight;
         int listX = 23;
         int listY = 65;
         int listWidth = 120;
         if ( ( this.redrawFlags & 4 ) != 0 ) {
            this.drawImageRegion( listX, listY, listWidth, 111, graphics );
            this.drawImageRegion( 154, 63, 11, 117, graphics );
         }
         
         this.scrollPosition = this.drawTwoColumnRows( this.rows, listX, listY, listWidth, visibleHeight, graphics, this.scrollPosition, rowHeight, totalHeight );
         this.drawScrollbar( this.scrollPosition, totalHeight - visibleHeight, 154, 63, 117, graphics );
      }
      
   }
   
   /**
    * Pause menu over the race: the same panel as drawMainMenu, with labels left-aligned at x 27
    * from y 57 every 18 pixels and the cursor beside the selected one.
    */
   private final void drawPlayerList( Graphics graphics ) {
      if ( ( this.redrawFlags & 1 ) != 0 ) {
         this.race.render( graphics );
         
         int y;
         for ( y = 33; y < 186; y += 3 ) {
            graphics.setClip( 11, y, 152, 3 );
            graphics.drawImage( this.race.sprites[ 0 ], 11, y, 20 );
         }
         
         graphics.setClip( 0, 0, 176, 220 );
         graphics.drawImage( this.race.sprites[ 4 ], 127, 37, 20 );
         graphics.setColor( 15636736 );
         graphics.fillRect( 14, 47, 146, 1 );
         graphics.fillRect( 14, 172, 146, 1 );
         this.font.drawText( this.title, 16, 34, false, graphics );
      }
      
      if ( ( this.redrawFlags & 5 ) != 0 ) {
         int labelX = 27;
         int labelY = 57;
         
         for ( int y = 51; y < 170; y += 3 ) {
            graphics.setClip( 11, y, 152, 3 );
            graphics.drawImage( this.race.sprites[ 0 ], 11, y, 20 );
         }
         
         for ( int i = 0; i < this.itemCount; ++i ) {
            if ( this.selectedIndex == i ) {
               graphics.setClip( 0, 0, 176, 220 );
               graphics.drawImage( this.icons[ 2 ], 24, this.selectedIndex * 18 + 57, 20 );
            }
            
            this.font.drawText( this.items[ i ], labelX, labelY, false, graphics );
            labelY += 18;
         }
      }
      
   }
   
   /**
    * Runs on full redraws only. State 1 shows the splash image or plain white, the race (11) and
    * its start screen (35) draw their own background, and every other state repaints all of
    * currentImage.
    */
   private final void drawBackdrop( Graphics graphics ) {
      if ( ( this.redrawFlags & 1 ) != 0 ) {
         if ( this.state == 1 ) {
            graphics.setClip( 0, 0, 176, 220 );
            if ( this.currentImage != null ) {
               this.drawImageRegion( 0, 0, 176, 220, graphics );
            } else {
               graphics.setColor( 16777215 );
               graphics.fillRect( 0, 0, 176, 220 );
            }
         } else if ( this.state != 11 && this.state != 35 ) {
            this.drawImageRegion( 0, 0, 176, 220, graphics );
         }
      }
      
   }
   
   /**
    * Leaves the clip set to the rectangle, so callers reset it before drawing elsewhere.
    */
   private void drawImageRegion( int x, int y, int width, int height, Graphics graphics ) {
      graphics.setClip( x, y, width, height );
      if ( this.currentImage != null ) {
         graphics.drawImage( this.currentImage, 0, 0, 20 );
      } else {
         graphics.setColor( 8917265 );
         graphics.fillRect( x, y, width, height );
      }
   }
   
   /**
    * Settings rows every 16 pixels from y 65. Unselected rows get a bar in the colour set before
    * drawImageRegion, which changes the colour only when it falls back to a flat fill; the
    * selected row gets the cursor image instead.
    */
   private final void drawTallList( Graphics graphics ) {
      if ( ( this.redrawFlags & 1 ) != 0 ) {
         graphics.setClip( 0, 0, 176, 220 );
         this.font.drawText( this.title, 13, 37, false, graphics );
      }
      
      if ( ( this.redrawFlags & 5 ) != 0 ) {
         int labelX = 23;
         int labelY = 65;
         int rowY = 65;
         graphics.setColor( 13395473 );
         this.drawImageRegion( 18, 57, 128, 119, graphics );
         graphics.setClip( 0, 0, 176, 220 );
         
         for ( int i = 0; i < this.itemCount; ++i ) {
            if ( this.selectedIndex == i ) {
               graphics.drawImage( this.icons[ 2 ], 19, rowY, 20 );
            } else {
               graphics.fillRect( 19, rowY, 125, 13 );
            }
            
            this.drawItemLabel( i, labelX, labelY, graphics );
            labelY += 16;
            rowY += 16;
         }
      }
      
   }
   
   /**
    * The value side depends on the label: difficulty shows string 15 or 16 right-aligned to x 143,
    * while music and sound show buttons[3] when on and buttons[2] when off over a filled box.
    */
   private void drawItemLabel( int index, int x, int y, Graphics graphics ) {
      String label = this.items[ index ];
      graphics.setClip( 0, 0, 176, 220 );
      this.font.drawText( label, x, y, true, graphics );
      String value;
      if ( label.equals( this.resources.stringTable[ 14 ] ) ) {
         if ( SaveData.difficulty == 0 ) {
            value = this.resources.stringTable[ 15 ];
         } else {
            value = this.resources.stringTable[ 16 ];
         }
         
         this.font.drawText( value, 143 - this.font.stringWidth( value ), y, true, graphics );
      } else if ( label.equals( this.resources.stringTable[ 13 ] ) ) {
         graphics.fillRect( 131, y, 13, 12 );
         graphics.drawImage( this.buttons[ SaveData.musicEnabled ? 3 : 2 ], 135, y + 3, 20 );
      } else if ( label.equals( this.resources.stringTable[ 12 ] ) ) {
         graphics.fillRect( 131, y, 13, 12 );
         graphics.drawImage( this.buttons[ SaveData.soundEnabled ? 3 : 2 ], 135, y + 3, 20 );
      }
      
   }
   
   /**
    * Draws lines scrolled by offset inside a clip and returns the offset it used, which callers
    * store back into scrollPosition. A negative offset, or text no taller than the window, gives
    * 0; an offset that leaves less than a window below steps back one line, so scrolling past the
    * end undoes itself. With align 1 each line is centred in width.
    */
   private final int drawTextList( String[] lines, int x, int y, int width, int height, int align, Graphics graphics, int offset, int lineHeight, int totalHeight ) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      if ( offset < 0 || totalHeight <= height ) {
         offset = 0;
      } else if ( totalHeight - offset < height ) {
         offset -= lineHeight;
      }
      
      int lineX = x;
      int lineY = y - offset;
      graphics.setClip( x - 1, y, width + 2, height );
      
      for ( int i = 0; i < lines.length; ++i ) {
         if ( align == 8 ) {
            lineX = width - this.font.stringWidth( lines[ i ] );
         } else if ( align == 1 ) {
            lineX = x + ( width - this.font.stringWidth( lines[ i ] ) ) / 2;
         }
         
         // Only lines whose top falls inside the window are drawn; the clip cuts off the part of
         // the last one below it.
         if ( lineY >= y && lineY <= y + height ) {
            this.font.drawText( lines[ i ], lineX, lineY, true, graphics );
         }
         
         lineY += this.font.height + 1;
      }
      
      // The caller's clip is restored before returning.
      graphics.setClip( clipX, clipY, clipWidth, clipHeight );
      return offset;
   }
   
   /**
    * Each row draws its label at the left and its value right-aligned, then a separator, advancing
    * font.height+1, then 1 for the separator, then extraSpacing, so each row takes rowHeight
    * pixels; with font.height 10 and rowHeight 16, extraSpacing is 4. Offsets clamp as in
    * drawTextList but in whole rows. Example: ten 16-pixel rows in a 112-pixel window can scroll
    * to 48 at most, and 64 is pulled back to 48.
    */
   private final int drawTwoColumnRows( String[][] rows, int x, int y, int width, int height, Graphics graphics, int offset, int rowHeight, int totalHeight ) {
      int extraSpacing = 0;
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      if ( rowHeight != this.font.height + 1 + 1 ) {
         extraSpacing = rowHeight - ( this.font.height + 1 + 1 );
      }
      
      if ( offset < 0 || totalHeight <= height ) {
         offset = 0;
      } else if ( totalHeight - offset < height ) {
         offset -= rowHeight;
      }
      
      int rowX = x;
      int rowY = y - offset;
      graphics.setClip( x, y, width, height );
      
      for ( int i = 0; i < rows.length; ++i ) {
         if ( rowY >= y && rowY <= y + height ) {
            this.font.drawText( rows[ i ][ 0 ], rowX, rowY, true, graphics );
            this.font.drawText( rows[ i ][ 1 ], rowX + width - this.font.stringWidth( rows[ i ][ 1 ] ), rowY, true, graphics );
         }
         
         rowY += this.font.height + 1;
         // rows without a value get a separator only as wide as their label
         if ( "".equals( rows[ i ][ 1 ] ) ) {
            graphics.setClip( x - 1, y, this.font.stringWidth( rows[ i ][ 0 ] ), height );
            graphics.drawImage( this.buttons[ 7 ], x, rowY, 20 );
            graphics.setClip( x - 1, y, width, height );
         } else {
            graphics.drawImage( this.buttons[ 7 ], x, rowY, 20 );
         }
         
         ++rowY;
         rowY += extraSpacing;
      }
      
      graphics.setClip( clipX, clipY, clipWidth, clipHeight );
      return offset;
   }
   
   /**
    * Draws the 8-pixel thumb only when range, the scrollable pixels, is positive, placing it in
    * proportion within height-8. Example: height 117 and range 48 leave 109 pixels; position 24
    * puts the thumb at y+54, and position 48 at y+109, where it ends at the track bottom.
    */
   private final void drawScrollbar( int position, int range, int x, int y, int height, Graphics graphics ) {
      int bottom = y + height;
      if ( range > 0 ) {
         height -= 8;
         int thumbY = height * position * 1000 / range / 1000 + y;
         if ( thumbY + 8 >= bottom ) {
            thumbY = bottom - 8;
         }
         
         graphics.setClip( 0, 0, 176, 220 );
         graphics.drawImage( this.buttons[ 1 ], x, thumbY, 20 );
      }
      
   }
   
   /**
    * Returns to the main menu through the transit state, so the menu's entry code runs again.
    */
   public final void showMainMenu() {
      this.nextState = 5;
      this.resetState();
   }
   
   /**
    * Releases race-side caches and requests a collection; used when leaving the race flow and at
    * the end of each race.
    */
   private final void resetMenuData() {
      this.race.clearCaches();
      System.gc();
   }
   
   /**
    * Loads only the cursor and hint images, which are enough for the splash screen of state 4;
    * ensureImages loads the rest later.
    */
   public void loadIcons() {
      if ( this.icons == null ) {
         this.icons = this.resources.getCursorImages();
      }
      
   }
   
   private void drawEmpty( Graphics graphics ) {
   }
   
   /**
    * Draws the soft-key hint icons at the bottom corners whenever anything was redrawn.
    */
   private void drawCommandHints( Graphics graphics ) {
      if ( this.redrawFlags != 0 ) {
         if ( this.leftCommandShown ) {
            graphics.setClip( 0, 0, 176, 220 );
            graphics.drawImage( this.icons[ 0 ], 11, 198, 20 );
         }
         
         if ( this.rightCommandShown ) {
            graphics.setClip( 0, 0, 176, 220 );
            graphics.drawImage( this.icons[ 1 ], 159, 198, 20 );
         }
         
      }
   }
   
   /**
    * Shows seven rows at most, scrolled so the selected row stays visible. Example: selectedIndex
    * 9 gives firstVisible 3, so rows 3 to 9 are drawn and the cursor sits at (9-3)*16+65 = 161.
    */
   private void drawScrollingList( Graphics graphics ) {
      if ( ( this.redrawFlags & 1 ) != 0 ) {
         graphics.setClip( 0, 0, 176, 220 );
         this.font.drawText( this.title, 13, 37, false, graphics );
      }
      
      if ( ( this.redrawFlags & 5 ) != 0 ) {
         int labelX = 23;
         int labelY = 65;
         this.drawImageRegion( 18, 57, 128, 119, graphics );
         int firstVisible = 0;
         if ( this.selectedIndex >= 7 ) {
            firstVisible = this.selectedIndex - 7 + 1;
         }
         
         int start = 0 + firstVisible;
         int end = 7 + firstVisible > this.itemCount ? this.itemCount : 7 + firstVisible;
         
         for ( int i = start; i < end; ++i ) {
            if ( this.selectedIndex == i ) {
               graphics.setClip( 0, 0, 176, 220 );
               graphics.drawImage( this.icons[ 2 ], 19, ( this.selectedIndex - firstVisible ) * ( 16 + this.rowExtraSpacing ) + 65, 20 );
            }
            
            this.font.drawText( this.items[ i ], labelX, labelY, false, graphics );
            labelY += 16 + this.rowExtraSpacing;
         }
      }
      
   }
   
   /**
    * Score table: ten 16-pixel rows in a seven-row window, so the offset can reach 48 pixels,
    * three rows.
    */
   private final void drawGridList( Graphics graphics ) {
      if ( ( this.redrawFlags & 1 ) != 0 ) {
         graphics.setClip( 0, 0, 176, 220 );
         this.font.drawText( this.title, 13, 37, false, graphics );
      }
      
      if ( ( this.redrawFlags & 5 ) != 0 ) {
         int rowHeight = 16;
         int visibleHeight = 7 * rowHeight;
         this.scrollPosition += this.scrollDirection * rowHeight;
         int totalHeight = this.rows.length * rowHeight;
         int listX = 23;
         int listY = 65;
         int listWidth = 120;
         if ( ( this.redrawFlags & 4 ) != 0 ) {
            this.drawImageRegion( listX, listY, listWidth, 111, graphics );
            this.drawImageRegion( 154, 63, 11, 117, graphics );
         }
         
         this.scrollPosition = this.drawTwoColumnRows( this.rows, listX, listY, listWidth, visibleHeight, graphics, this.scrollPosition, rowHeight, totalHeight );
         this.drawScrollbar( this.scrollPosition, totalHeight - visibleHeight, 154, 63, 117, graphics );
      }
      
   }
   
   /**
    * Called when a race ends. It releases race caches and, outside practice, counts the round;
    * the third round marks the run finished and saves.
    */
   public void onLevelFinished() {
      this.resetMenuData();
      if ( !this.race.practice ) {
         if ( ++SaveData.playCount >= 3 ) {
            SaveData.championshipOver = 1;
            SaveData.saveGame();
            this.finishRound();
         } else {
            this.finishRound();
         }
      } else {
         this.finishRound();
      }
      
   }
   
   /**
    * Only runs raced with raceDifficulty 1 compete for the rank table; their three round scores
    * are summed and offered to qualifies. Either way the run summary (state 29) follows.
    */
   private void checkQualification() {
      if ( SaveData.raceDifficulty == 1 ) {
         int sum = 0;
         
         for ( int i = 0; i < 3; ++i ) {
            sum += SaveData.points[ i ];
         }
         
         if ( this.qualifies( sum ) ) {
            this.newRecord = true;
         } else {
            this.newRecord = false;
         }
      } else {
         this.newRecord = false;
      }
      
      this.nextState = 29;
      this.resetState();
   }
   
   /**
    * Outside practice the result is ranked and recorded, then state 28 (finishedLast) or 22
    * follows. Practice shows the single-time result (25), and nothing is recorded.
    */
   private final void finishRound() {
      // Times are copied first, because computeRanking reads finishTimes and recordScore reads its
      // results.
      this.race.copyFinishTimes( this.finishTimes );
      if ( !this.race.practice ) {
         this.newRecord = false;
         this.computeRanking();
         this.recordScore();
         if ( !this.finishedLast ) {
            this.nextState = 22;
            this.resetState();
         } else {
            this.nextState = 28;
            this.resetState();
         }
      } else {
         this.newRecord = false;
         this.nextState = 25;
         this.resetState();
      }
   }
   
   /**
    * Fills rankings from finishTimes, sorts by time, finds car 0's position and scores the round.
    */
   private void computeRanking() {
      // Example: car times 52000, 50000, 51000 and 53000 sort to cars 1, 2, 0 and 3, so car 0 is
      // in place 2.
      int i;
      for(i = 0; i < 4; ++i )
      {
         this.rankings[ i ][ 0 ] = i;
         this.rankings[ i ][ 1 ] = this.finishTimes[ i ];
      }
      
      // selection sort by time, fastest first
      int j;
      for(i = 0; i < 4 - 1; ++i )
      {
         int minTime = this.rankings[i][1];
         int minIndex = i;
         
         for ( j = i + 1; j < 4; ++j )
         {
            if ( minTime > this.rankings[j][1] )
            {
               minTime = this.rankings[j][1];
               minIndex = j;
            }
         }
         
         int swap = this.rankings[i][1];
         this.rankings[i][1] = this.rankings[minIndex][1];
         this.rankings[minIndex][1] = swap;
         swap = this.rankings[i][0];
         this.rankings[i][0] = this.rankings[minIndex][0];
         this.rankings[minIndex][0] = swap;
      }
      
      this.playerPosition = 0;
      
      // Car indices 0 to 3 are all present after sorting, so this loop always finds car 0 and
      // playerPosition is its finishing position, 0 to 3.
      for ( i = 0; i < 4; ++i )
      {
         if ( this.rankings[i][0] == 0 )
         {
            this.playerPosition = i;
            break;
         }
      }
      
      // finishedLast is set only when car 0 ends at sorted position 3, the slowest of the four. It
      // also marks the run finished and saves.
      if ( this.playerPosition >= 3)
      {
         this.finishedLast = true;
         SaveData.championshipOver = 1;
         SaveData.saveGame();
      }
      else
      {
         this.finishedLast = false;
      }
      
      // timeLimit is read as minutes and seconds packed as MMSS. Example: 230 gives (2*60 +
      // 30)*1000 = 150000 ms.
      int timeLimit = ( this.race.timeLimit / 100 * 60 + this.race.timeLimit % 100 ) * 1000;
      this.playerTime = this.rankings[this.playerPosition][1];
      // Every 100 ms under the limit is worth 2 points, and time over the limit earns none.
      // Example: a limit of 150000 ms and a time of 120000 ms give 300, doubled to 600; in place 0
      // the round scores 5000+600 = 5600, and place 3 scores only the bonus.
      this.timeBonus = (timeLimit - this.playerTime) / 100;
      if ( this.timeBonus <= 0 ) {
         this.timeBonus = 0;
      }
      
      this.timeBonus <<= 1;
      this.totalScore = 0;
      switch ( this.playerPosition ) {
         case 0:
            this.totalScore = 5000;
            break;
         case 1:
            this.totalScore = 3000;
            break;
         case 2:
            this.totalScore = 1000;
      }
      
      this.totalScore += this.timeBonus;
   }
   
   /**
    * Moves to transit state 0 and clears the per-screen fields, turns input off and removes the
    * canvas commands. It leaves currentImage, rows and the cached arrays alone; the next screen's
    * entry code sets what it needs.
    */
   private void resetState() {
      this.state = 0;
      this.detailLines = null;
      this.items = null;
      this.title = null;
      this.scrollPosition = 0;
      this.scrollDirection = 0;
      this.selectedIndex = 0;
      this.pendingIndex = 0;
      this.letterCursor = 0;
      this.lastTickTime = 0L;
      this.rowExtraSpacing = 0;
      // Value 1 makes the first paint of the next screen draw its background and title.
      this.redrawFlags = 1;
      this.canvas.setInputEnabled( false );
      this.stateEntered = false;
      this.canvas.clearCommands();
   }
   
   /**
    * Runs on the UI thread: it only records the command and wakes the loop, and the next
    * handleInput acts on it.
    */
   public final void commandAction( Command command, Displayable displayable ) {
      this.pendingCommand = command;
      
      synchronized ( this.lock ) {
         this.lock.notifyAll();
      }
   }
   
   /**
    * Same hand-off for a key press, read by the next handleInput.
    */
   public final void onKeyPressed( int keyCode ) {
      this.pendingKey = keyCode;
      
      synchronized ( this.lock ) {
         this.lock.notifyAll();
      }
   }
   
   /**
    * Same hand-off for a key release.
    */
   public final void onKeyReleased( int keyCode ) {
      this.releasedKey = keyCode;
      
      synchronized ( this.lock ) {
         this.lock.notifyAll();
      }
   }
   
   /**
    * During a race it opens the pause menu. Any other screen is re-entered, because nextState
    * takes the current state, so its entry code runs again and redraws it in full. State 0 is left
    * alone since a transition is already pending.
    */
   public void pause() {
      if ( this.state == 11 ) {
         this.openOptions();
      } else if ( this.state != 0 ) {
         this.nextState = this.state;
         this.resetState();
      }
      
   }
   
   /**
    * Pauses the race before switching to the pause menu (state 12); reached through the menu
    * command, a pause during a race and the No answer of states 36 and 37.
    */
   private final void openOptions() {
      this.nextState = 12;
      this.race.pause();
      this.resetState();
   }
   
   /**
    * Releases the sound and sets state 16 directly, so the loop ends after its current frame.
    */
   public final void stop() {
      if ( this.sound != null ) {
         this.sound.release();
      }
      
      this.state = 16;
   }
   
   /**
    * The left command is the state's currentCommand and the right one is chosen per state below;
    * the two flags tell the drawing code which hints to show.
    */
   private final void updateCommands() {
      this.leftCommandShown = false;
      this.rightCommandShown = false;
      Command command = this.currentCommand();
      if ( command != null ) {
         this.canvas.addCommand( command );
         this.leftCommandShown = true;
      }
      
      switch ( this.state ) {
         case 4:
            this.canvas.addCommand( this.closeCommand );
            this.rightCommandShown = true;
            break;
         case 5:
            this.canvas.addCommand( this.exitCommand );
            this.rightCommandShown = true;
            break;
         case 7:
         case 8:
         case 10:
         case 21:
         case 24:
         case 26:
         case 28:
         case 29:
         case 34:
         case 35:
         case 41:
            this.canvas.addCommand( this.cancelCommand );
            this.rightCommandShown = true;
            break;
         case 9:
            this.canvas.addCommand( this.saveCommand );
            this.rightCommandShown = true;
            break;
         case 11:
            this.canvas.addCommand( this.menuCommand );
            this.rightCommandShown = true;
            break;
         case 22:
            this.canvas.addCommand( this.cancelCommand );
            this.rightCommandShown = true;
            break;
         case 25:
            this.canvas.addCommand( this.cancelCommand );
            this.rightCommandShown = true;
            break;
         case 38:
            if ( !this.leftCommandShown ) {
               this.canvas.addCommand( this.cancelCommand );
               this.rightCommandShown = true;
            }
            break;
         default:
            break;
      }
      
   }
   
   /**
    * Maps each state to its action command, or null when it has none. FIRE and the any-key start
    * of state 35 also go through it, so the key and the soft key do the same thing.
    */
   private final Command currentCommand() {
      Command command = null;
      switch ( this.state ) {
         case 5:
         case 12:
         case 21:
         case 24:
         case 26:
         case 27:
         case 30:
         case 31:
         case 32:
         case 33:
         case 36:
         case 37:
         case 39:
            command = this.selectCommand;
            break;
         case 9:
            command = this.toggleCommand;
            break;
         case 14:
            command = this.saveNameCommand;
            break;
         case 22:
         case 25:
         case 28:
         case 29:
            command = this.nextCommand;
            break;
         case 35:
            command = this.startCommand;
            break;
         case 38:
            command = this.nextCommand;
            break;
         default:
            break;
      }
      
      return command;
   }
   
   /**
    * Saves only when the race scene has started.
    */
   public void saveRecords() {
      if ( this.race.started ) {
         this.race.saveScore();
         SaveData.saveGame();
      }
      
   }
   
   /**
    * playCount was already incremented by onLevelFinished, so the round index is playCount-1 and
    * the first round writes slot 0. Places are stored 1-based.
    */
   public void recordScore() {
      int round = SaveData.playCount - 1;
      SaveData.positions[ round ] = this.playerPosition + 1;
      SaveData.raceTimes[ round ] = this.playerTime;
      SaveData.timeBonuses[ round ] = this.timeBonus;
      SaveData.points[ round ] = this.totalScore;
      SaveData.saveGame();
   }
   
   /**
    * In the main menu the move is deferred to state 6; elsewhere it applies at once. Either way
    * value 4 redraws the list.
    */
   private final void selectItem( int index ) {
      if ( this.state == 5 ) {
         this.pendingIndex = index;
         this.state = 6;
         this.redrawFlags |= 4;
      } else {
         this.selectedIndex = index;
         this.redrawFlags |= 4;
      }
      
   }
   
   /**
    * Loads each image set only when missing, so screens can call it on every entry; after
    * clearCaches the sets come back on the next call.
    */
   private void ensureImages() {
      if ( this.icons == null ) {
         this.icons = this.resources.getCursorImages();
      }
      
      if ( this.buttons == null ) {
         this.buttons = this.resources.getMenuImages();
      }
      
      if ( this.digits == null ) {
         this.digits = this.resources.getTitleImages();
      }
      
   }
   
   /**
    * Builds the info lines once: help data parts 2 to 5 interleaved with the Demo-code,
    * Demo-number and Demo-price application properties, three extra lines in all. Example: parts
    * of 2, 1, 1 and 3 lines give 10 entries, with the code at index 2, the number at 4 and the
    * price at 6.
    */
   private void loadGameInfo() {
      if ( this.gameInfo == null ) {
         Object[] helpData = this.resources.getHelpData();
         String[] intro = ( String[] )( ( String[] )helpData[ 2 ] );
         String[] beforeNumber = ( String[] )( ( String[] )helpData[ 3 ] );
         String[] beforePrice = ( String[] )( ( String[] )helpData[ 4 ] );
         String[] outro = ( String[] )( ( String[] )helpData[ 5 ] );
         this.gameInfo = new String[intro.length + beforeNumber.length + beforePrice.length + outro.length + 3];
         int target = 0;
         int length = intro.length;
         
         int i;
         for ( i = 0; i < length; ++i ) {
            this.gameInfo[ target++ ] = intro[ i ];
         }
         
         this.gameInfo[ target++ ] = this.midlet.getAppProperty( "Demo-code" );
         length = beforeNumber.length;
         
         for ( i = 0; i < length; ++i ) {
            this.gameInfo[ target++ ] = beforeNumber[ i ];
         }
         
         this.gameInfo[ target++ ] = this.midlet.getAppProperty( "Demo-number" );
         length = beforePrice.length;
         
         for ( i = 0; i < length; ++i ) {
            this.gameInfo[ target++ ] = beforePrice[ i ];
         }
         
         this.gameInfo[ target++ ] = this.midlet.getAppProperty( "Demo-price" );
         length = outro.length;
         
         for ( i = 0; i < length; ++i ) {
            this.gameInfo[ target++ ] = outro[ i ];
         }
      }
      
      this.detailLines = this.gameInfo;
      this.title = this.resources.stringTable[ 84 ];
   }
   
   /**
    * Sends text as an SMS to the Demo-number property through the Wireless Messaging API and
    * returns 0 on success, or 1 for null or empty text or any exception while opening or sending.
    * It runs on the loop thread, so no frame is processed until it returns.
    */
   private int sendSms( String text ) {
      if ( text != null && !text.equals( "" ) ) {
         try {
            String number = this.midlet.getAppProperty( "Demo-number" );
            MessageConnection connection = ( MessageConnection )Connector.open( "sms://" + number );
            TextMessage message = ( TextMessage )connection.newMessage( "text" );
            message.setPayloadText( text );
            connection.send( message );
            return 0;
         } catch ( Exception e ) {
            return 1;
         }
      } else {
         return 1;
      }
   }
}
