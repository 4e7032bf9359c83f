/*
 * Runs a MIDP game as a state machine paced by frames. The thread in run() first shows a boot
 * image and then a loading sequence. After that it calls update() and repaints about every 50 ms
 * until state becomes ST_QUIT. Each screen is a byte state. setState() parks the machine in
 * ST_PENDING and clears per-screen data. The next update() copies nextState into state, and that
 * state's entry branch (guarded by stateEntered) builds its title, list or table and installs the
 * soft-key commands. Key and command callbacks only store the latest event and wake the frame
 * wait; handleInput() consumes them on the loop thread. paint() redraws only what the redrawFlags
 * bits request, while play itself is handed to the Level held in menu through tick, handleKey and
 * draw.
 */
import com.samsung.util.SM;
import com.samsung.util.SMS;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run() supplies the frame loop. As the CommandListener, commandAction only stores the pressed
 * command in pendingCommand, so soft keys are handled in the same place and order as key events.
 */
public class GameLoop implements Runnable, CommandListener {

    /**
     * Host MIDlet, used for descriptor properties (the Demo-* attributes) and for exitApp once the
     * loop ends.
     */
    private final sMIDlet midlet;
    /**
     * Level that runs play and several overlay screens; it is null until init step 5, so no state
     * before ST_MENU may call it.
     */
    private Level menu;
    public final GameCanvas canvas;

    /**
     * Created on the first pass of run(); every screen reads its labels from resources.strings by
     * fixed index.
     */
    public ResourceLoader resources;
    public SoundPlayer sound;
    public BitmapFont font;
    /**
     * Added to the 13-px row pitch in drawScrollList; the main menu sets -2 on each entry because
     * setState resets it to 0.
     */
    public int extraRowSpacing = 0;
    /**
     * Cursor images: [0] left soft-key and blinking icon, [1] right soft-key, [2] selection
     * marker, [3] an optional panel image; releaseAssets does not clear them.
     */
    public Image[] icons = null;
    /**
     * Button images: [0] list backdrop, [1] scroll thumb, [2]/[3] toggle off/on, [4] name-cell
     * strip, [5]/[6] name field caps, [7] row divider; released by releaseAssets and reloaded by
     * loadAssets when null.
     */
    public Image[] sprites = null;
    public Image[] decorImages = null;
    /**
     * Panel image shown by drawTitleMenu; ST_RELEASE points it at sprites[0] before releaseAssets
     * nulls it again.
     */
    public Image background = null;
    /**
     * Progress of advanceLoad: -1 hides the bar, 0..13 fills 87*loadStep/13 pixels.
     */
    public int loadStep = 0;
    public Random random;
    /**
     * Both flags are rewritten by updateCommands and decide whether drawSoftKeys and drawTitleMenu
     * paint the soft-key icons.
     */
    public boolean hasRightCommand;
    public boolean hasLeftCommand;
    /**
     * Vertical offset of the ST_MENU icon, toggled between 0 and -1 so the icon bobs by one pixel.
     */
    private int blinkPhase;
    private int blinkCounter;
    /**
     * False until run() first executes; paint uses it to fill the screen before any resource
     * exists.
     */
    private boolean started;
    /**
     * Repaint request bits: 1 redraws the whole screen and title (set by setState, cleared after
     * each paint), 4 redraws the content area, 2 is used by the name field and splash segment, 8
     * by the ST_MENU blink.
     */
    private int redrawFlags;
    /**
     * 0 when sendSms returned after a normal send call, 1 for a missing code or any exception;
     * ST_TOPIC_DONE picks its text from it.
     */
    public int demoCode = 0;
    /**
     * -1, 0 or 1 rows to move on the next content repaint; key press sets it, key release in the
     * scrolling states resets it to 0.
     */
    private byte scrollDir;
    /**
     * Pixel offset of the first visible text or table row; the draw helpers clamp it and hand the
     * clamped value back.
     */
    private int scrollOffset;
    private String[] lines;
    /**
     * Left edge of the lit window of the splash strip, stepping from 17 to 101.
     */
    private int animX;
    private String title;
    private int selectedItem;
    /**
     * Selection waiting to be applied by ST_MAIN_MOVE on the next frame.
     */
    private int pendingItem;
    /**
     * Main-menu cursor kept across visits, restored when ST_MAIN_MENU is entered.
     */
    private int savedItem;
    /**
     * Number of selectable entries or rows; wrap-around in the key handlers takes it as the
     * modulus.
     */
    private int itemCount;
    /**
     * Text rows shown on help screens; wrapLines, layoutPage and updateScroll all depend on it, so
     * it is set before those calls.
     */
    private int visibleRows = 0;
    private String[] items;
    private String[][] rows;
    /**
     * Splash images: [0] becomes the backdrop, [1] is revealed one segment at a time by
     * drawProgress.
     */
    private Image[] animFrames;
    /**
     * Last pressed and released key codes from the canvas callbacks; 0 means none pending. A
     * second press before the next update overwrites the first.
     */
    private int pendingKey;
    private int pendingReleaseKey;
    public Command pendingCommand;
    /**
     * Ranking tab, wrapped between 0 and 1 by LEFT/RIGHT; tryQualify sets it to 1.
     */
    private int tabIndex;
    /**
     * Start time of the current frame, read by the splash throttle.
     */
    public long now;
    /**
     * Milliseconds since the previous frame started; passed to menu.tick during play.
     */
    private int frameDelta;
    /**
     * Time of the last splash step, reset to 0 by setState so the first step fires at once.
     */
    private long lastTick;
    /**
     * Monitor for the frame wait; the input callbacks notify it so events are handled before the
     * 50 ms elapse.
     */
    private Object lock = new Object();
    /**
     * Image that drawBackground copies from to erase a rectangle; setState does not clear it, so a
     * screen that sets nothing keeps the previous screen's image.
     */
    private Image currentImage = null;
    /**
     * Number of init steps the ST_INIT bar spreads over its 78-px width.
     */
    private final int loadSteps;
    /**
     * Init steps counted so far, also the bar length numerator.
     */
    private int loadProgress;
    public byte state;
    /**
     * Seven indices into font.charset, one per name cell; buildName turns them back into
     * characters.
     */
    private int[] nameChars = new int[7];
    /**
     * Name cell being edited, 0..6, wrapped by LEFT/RIGHT.
     */
    private int nameCursor;
    /**
     * Score and slot passed to SaveData.insertHighScore on confirm; tryQualify sets both.
     */
    private int selectedScore;
    private int selectedSlot;
    /**
     * State that ST_PENDING switches to on the next update; callers set it before setState().
     */
    private byte nextState;
    /**
     * False after a transition until the state's entry branch has run; paint draws nothing but the
     * pre-start fill while it is false.
     */
    private boolean stateEntered;
    /**
     * Gates drawLoading in paint; the shown code only sets it to false.
     */
    private boolean splashShown;

    /**
     * Built by initCommands from resource strings. handleInput tells them apart by identity, so
     * each must stay a distinct object even if two labels match.
     */
    private Command cmdBack;
    private Command cmdSkip;
    private Command cmdExit;
    private Command cmdQuit;
    private Command cmdClose;
    private Command cmdReturn;
    /**
     * Labelled with a single space; on ST_MENU it is the right soft key and opens the main menu.
     */
    private Command cmdHidden;
    private Command cmdOk;
    private Command cmdNext;
    private Command cmdToggle;
    private Command cmdSave;
    private Command cmdConfirm;
    private Command cmdAction;
    private Command cmdDetails;

    public final int levelCount;
    /**
     * Target frame length in milliseconds for the wait in run().
     */
    private final static int frameInterval = 50;
    /**
     * Visible text rows on the help screens with a two-button choice.
     */
    private final static int helpRows = 4;
    /**
     * Cursor of the ST_TITLE_PROMPT list, stored on OK and restored on re-entry.
     */
    private int lastSelection = 0;
    /**
     * Frames left until updateScroll moves the help text again; the step fires when the countdown
     * drops below zero.
     */
    private int pageTimer = 3;
    /**
     * Pixel offset the help screens draw from; drawOptions and drawIntro copy it into
     * scrollOffset.
     */
    private int scrollTarget = 0;
    /**
     * Largest scrollTarget for the wrapped help text; 0 means the text fits and stays still.
     */
    private int scrollRange = 0;
    /**
     * Set when the scroll has reached scrollRange, so the next step jumps back to the first real
     * line.
     */
    private boolean scrollReverse = false;
    /**
     * Labels for ranking entries 0..3, indexed by rankings[i][0]; rebuilt lazily after
     * releaseAssets.
     */
    private String[] stageNames = null;
    /**
     * Four values filled by menu.loadScores; entry 0 is the one whose place is computed.
     */
    private int[] scores = new int[4];
    /**
     * Pairs {entry index, value} sorted ascending by value in computeRanking.
     */
    private int[][] rankings = new int[4][2];
    /**
     * Result of evaluateQualify; ST_ABOUT's action goes to name entry only when it is set.
     */
    private boolean qualified = false;
    /**
     * Place 0..3 of entry 0 after sorting.
     */
    private int rank = 0;
    /**
     * Set only when entry 0 sorts last (rank 3); afterRound then shows ST_FREE_SCORE.
     */
    private boolean isTopThree = false;
    /**
     * bestTime is entry 0's value, bonusTime the doubled time bonus, totalBonus the place bonus
     * plus bonusTime; recordResult stores all three.
     */
    private int bestTime = 0;
    private int bonusTime = 0;
    private int totalBonus = 0;

    /**
     * Two-button labels for the help screens, built once by openHelpList.
     */
    public String[] helpItems = null;
    /**
     * Cached labels for the options list, the ranking rows and the demo text; releaseAssets drops
     * them and their users rebuild them.
     */
    private String[] menuLabels;
    private String[][] scoreRows;
    private String[] demoItems;

    /**
     * Creates the canvas and makes it current at once but loads nothing. Resources, font, sound
     * and commands come later from run() and initStep(). A paint before run() only fills the
     * screen, because stateEntered and started are both false.
     */
    public GameLoop(sMIDlet host) {
        // levelCount and loadSteps are final fields, so they are assigned exactly once here.
        levelCount = 13;
        midlet = host;
        canvas = new GameCanvas(this);
        canvas.setCommandListener(this);
        loadSteps = 6;
        state = ST_PENDING;
        splashShown = false;
        // The canvas is shown before the loop thread exists; the game thread must be started
        // separately for anything beyond the first fill.
        sMIDlet.display.setCurrent(canvas);
    }

    /**
     * Needs resources.strings to be loaded, which is why init step 4 calls it rather than the
     * constructor. OK-type commands carry priority 1; BACK and EXIT ones mostly priority 2.
     */
    private void initCommands() {
        cmdOk = new Command(resources.strings[43],
                Command.OK, 1);
        cmdNext = new Command(resources.strings[44],
                Command.OK, 1);
        cmdToggle = new Command(resources.strings[45],
                Command.OK,
                1);
        cmdSave = new Command(resources.strings[46],
                Command.OK, 1);
        cmdConfirm = new Command(resources.strings[47],
                Command.OK, 1);
        cmdAction = new Command(resources.strings[48],
                Command.OK, 1);
        cmdDetails = new Command(resources.strings[55],
                Command.OK, 1);

        cmdBack = new Command(resources.strings[49], Command.BACK, 2);
        cmdSkip = new Command(resources.strings[50], Command.BACK, 1);
        cmdExit = new Command(resources.strings[51], Command.BACK, 2);
        cmdReturn = new Command(resources.strings[52], Command.BACK, 2);
        cmdClose = new Command(resources.strings[53], Command.BACK, 2);
        cmdQuit = new Command(resources.strings[54], Command.EXIT, 2);
        cmdHidden = new Command(" ", Command.EXIT, 2);
    }

    /**
     * The first call does the boot screen. Each loop pass measures the frame, updates and repaints
     * while the canvas is shown, then waits out the rest of the 50 ms. When state reaches ST_QUIT
     * it saves and asks the MIDlet to exit.
     */
    public void run() {
        // Start of the previous frame, used only to compute frameDelta.
        long frameStart = System.currentTimeMillis();
        if (!started) {
            resources = new ResourceLoader();
            started = true;
            // ST_BOOT with stateEntered true lets paint reach drawBackdrop, which shows the "dsp"
            // image or white if it failed to load.
            stateEntered = true;
            state = ST_BOOT;
            redrawFlags = 1;
            try {
                currentImage = null;
                // currentImage is nulled first, so a failed load leaves it null and the white fill
                // is used.
                currentImage = resources.loadPng("dsp");
                // serviceRepaints forces the boot image on screen before the two-second sleep
                // blocks this thread.
                canvas.repaint();
                canvas.serviceRepaints();
                // Any exception from loading or sleeping is ignored and boot continues to the
                // splash.
                Thread.sleep(2000);
            } catch (Exception e) {
            }
            // Leaves ST_BOOT through setState, which resets redrawFlags and stateEntered for the
            // splash.
            nextState = ST_SPLASH;
            setState();
        }
        // ST_QUIT can come from handleInput (quit command or menu item) or from stop() on another
        // thread.
        while (state != ST_QUIT) {
            now = System.currentTimeMillis();
            // For example, frames starting at 950 and 1000 give frameDelta 50.
            frameDelta = (int) (now - frameStart);
            frameStart = now;
            // While another Displayable is current, neither update nor paint runs, so pending
            // input and the splash and menu timers stay frozen.
            if (canvas.isShown()) {
                try {
                    // An exception in one frame is printed and the loop continues with the next
                    // frame.
                    update();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.currentTimeMillis();
                canvas.repaint();
                canvas.serviceRepaints();
            }

            // The wait is bounded so the loop keeps its pace, and notifyAll from the callbacks
            // ends it early.
            synchronized (lock) {
                try {
                    // Example: if update and paint took 20 ms the thread waits 30 ms; at 50 ms or
                    // more it does not wait.
                    int sleep = frameInterval - (int) (System.currentTimeMillis() - now);
                    if (sleep > 0) {
                        lock.wait(sleep);
                    }
                } catch (Exception e) {
                }
            }
            Thread.currentThread();
            Thread.yield();
        }
        // Runs on the loop thread after the last frame, so saving happens whether quit came from a
        // command or from stop().
        saveProgress();
        midlet.exitApp();
    }

    /**
     * Performs one loading step per call and returns true after the last. ST_INIT calls it once
     * per frame, so the bar in paint advances one step per frame.
     */
    private boolean initStep() {
        boolean done = false;
        // initResources is asked every call; while it reports false the counter still grows but no
        // case below runs.
        if (!resources.initResources()) {
            loadProgress++;
            return done;
        }
        // Pre-increment means the first successful call runs case 1. The seventh reaches default,
        // and only then is done true.
        switch (++loadProgress) {
            case 1:
                font = new BitmapFont(resources);
                font.setPage((byte) 0);
                break;
            case 2:
                // The default name must be set before loadData so loaded data can fall back to it.
                SaveData.defaultName = resources.strings[112];
                SaveData.loadData();
                break;
            case 3:
                sound = new SoundPlayer(resources);
                break;
            case 4:
                // initCommands reads resources.strings, which are available only in this loading
                // phase before unloadResources.
                canvas.deactivate();
                initCommands();
                random = new Random();
                break;
            case 5:
                // The Level is built last because it takes this GameLoop and may use font, sound
                // and random from it.
                menu = new Level(this);
                break;
            // Empty step that still counts: the bar reaches full width here, 6*78/6 = 78 px.
            case 6:
                break;
            // Frees the loading-phase resources after all steps have run.
            default:
                done = true;
                resources.unloadResources();
                break;
        }
        return done;
    }

    /**
     * handleInput runs first so a transition it starts takes effect in the same frame. Each state
     * then either runs its entry branch (stateEntered false) or its per-frame work.
     */
    private final void update() {
        handleInput();
        switch (state) {
            default:
                break;
            // Transit state: entering any screen takes one frame here and one for the entry
            // branch. paint shows nothing new during the first.
            case ST_PENDING:
                state = nextState;
                break;
            // Splash: the entry frame loads the strip images; later frames move the lit window.
            case ST_SPLASH:
                if (stateEntered) {
                    // Steps at most once per 50 ms of wall time, independent of the frame rate.
                    if (now - lastTick >= 50) {
                        lastTick = now;
                        // From 17 the window moves 8 px to 25, 33 and 41, then 12 px to 53, then 8
                        // px at a time to 101: ten steps, about half a second.
                        animX += (animX == 41 ? 12 : 8);
                        if (animX >= 101) {
                            nextState = ST_INIT;
                            // The strip images are dropped, but currentImage still holds frame 0,
                            // which ST_INIT paints behind its bar.
                            animFrames = null;
                            setState();
                        }
                    }
                } else {
                    // redrawFlags bit 2 is never cleared in this state, so drawProgress repaints
                    // the window every frame.
                    animFrames = resources.loadProgressImages();
                    currentImage = animFrames[0];
                    redrawFlags |= 2;
                    animX = 17;
                    stateEntered = true;
                }
                break;
            // Loading phase: one initStep per frame. When it finishes, the "sp" image becomes the
            // backdrop for ST_MENU.
            case ST_INIT:
                if (stateEntered) {
                    if (initStep()) {
                        currentImage = resources.loadPng("sp");
                        redrawFlags = 1;
                        nextState = ST_MENU;
                        setState();
                    }
                    // Keeps a full repaint each frame so the backdrop and the longer bar are both
                    // drawn.
                    redrawFlags = 1;
                } else {
                    stateEntered = true;
                    redrawFlags = 1;
                }
                break;
            // Attract screen: only number key 5 or the hidden right command leave it, both to the
            // main menu.
            case ST_MENU:
                if (!stateEntered) {
                    loadIcons();
                    canvas.setActive(true);
                    updateCommands();
                    stateEntered = true;
                } else {
                    // Every third frame, about 150 ms, the icon moves between its two positions
                    // and bit 8 asks paint to redraw it.
                    if (++blinkCounter >= 3) {
                        blinkCounter = 0;
                        if (blinkPhase == 0) {
                            blinkPhase = -1;
                        } else {
                            blinkPhase = 0;
                        }
                        redrawFlags |= 8;
                    }
                }
                break;
            // Entry only; the list is redrawn by ST_MAIN_MOVE or on re-entry.
            case ST_MAIN_MENU:
                if (!stateEntered) {
                    title = resources.strings[113];
                    items = new String[]{
                        resources.strings[9],
                        resources.strings[8],
                        resources.strings[3],
                        resources.strings[4],
                        resources.strings[5],
                        resources.strings[6],
                        resources.strings[7],};
                    // refreshList resets the cursor to 0 if savedItem is past the end of the list.
                    selectedItem = savedItem;
                    refreshList();
                    // Set after refreshList because setState zeroed it; rows become 11 px so seven
                    // entries fit.
                    extraRowSpacing = -2;
                    if (SaveData.musicEnabled) {
                        sound.playBackground();
                    }
                }
                break;
            // One-frame step used by setSelection: state is changed directly, not through
            // setState, so the list, title and commands survive. Input arriving in this frame goes
            // to handleInput's default branch, where getCurrentCommand returns null.
            case ST_MAIN_MOVE:
                state = ST_MAIN_MENU;
                selectedItem = pendingItem;
                redrawFlags |= 4;
                break;
            // Scrollable text screen using drawWideList; UP/DOWN move it by a row per press.
            case ST_CREDITS:
                if (!stateEntered) {
                    loadAssets();
                    lines = resources.loadHelpTexts();
                    title = resources.strings[80];
                    canvas.setActive(true);
                    updateCommands();
                    stateEntered = true;
                }
                break;
            case ST_INSTRUCTIONS:
                if (!stateEntered) {
                    loadAssets();
                    lines = resources.loadHelpTitles();
                    title = resources.strings[57];
                    canvas.setActive(true);
                    updateCommands();
                    stateEntered = true;
                }
                break;
            // Toggle list; the left command cmdToggle flips the highlighted setting and
            // drawMenuItem shows the value.
            case ST_OPTIONS:
                if (!stateEntered) {
                    loadAssets();
                    title = resources.strings[11];
                    // Built once and kept until releaseAssets clears the cache.
                    if (menuLabels == null) {
                        menuLabels = new String[]{
                            resources.strings[14],
                            resources.strings[13],
                            resources.strings[12],};
                    }
                    items = menuLabels;
                    itemCount = items.length;
                    selectedItem = 0;
                    canvas.setActive(true);
                    updateCommands();
                    stateEntered = true;
                }
                break;
            // Ten-row table of stored names and scores, built again the same way on LEFT/RIGHT.
            case ST_RANKINGS:
                if (!stateEntered) {
                    loadAssets();
                    if (scoreRows == null) {
                        scoreRows = new String[10][2];
                    }
                    title = resources.strings[59];
                    rows = scoreRows;
                    for (int a = 0; a < 10; a++) {
                        rows[a][0] = SaveData.highScoreNames[a];
                        // A zero score shows the placeholder string 114 instead of 0.
                        if (SaveData.highScores[a] == 0) {
                            rows[a][1] = resources.strings[114];
                        } else {
                            rows[a][1] = new StringBuffer().append("").append(SaveData.highScores[a]).toString();
                        }
                    }
                    itemCount = rows.length;
                    selectedItem = 0;
                    canvas.setActive(true);
                    updateCommands();
                    stateEntered = true;
                }
                break;
            // Play state: the Level draws and updates itself; this class only forwards keys,
            // commands and elapsed time.
            case ST_TITLE:
                if (stateEntered) {
                    // frameDelta is the real time between frames, so the Level's timing follows
                    // the clock rather than the frame count.
                    menu.tick(frameDelta);
                } else {
                    // Frees the backdrop and the Level's menu images and stops the music before
                    // play begins.
                    clearBackground();
                    sound.stopBackground();
                    canvas.setActive(true);
                    updateCommands();
                    stateEntered = true;
                }
                break;
            // Three-entry list drawn over the Level's frame, reached from play through cmdBack or
            // pause().
            case ST_MENU_GAMES:
                if (!stateEntered) {
                    items = new String[]{
                        resources.strings[18],
                        resources.strings[20],
                        resources.strings[21],};
                    title = resources.strings[17];
                    // Resetting the blink fields keeps a half-finished blink from carrying over.
                    blinkCounter = 0;
                    blinkPhase = 0;
                    itemCount = items.length;
                    selectedItem = 0;
                    canvas.setActive(true);
                    updateCommands();
                    stateEntered = true;
                }
                break;
            // Starts the Level and moves straight to ST_TITLE without setState. The ST_TITLE entry
            // branch does not run, so the backdrop is kept and the music is not stopped here.
            case ST_NEW_GAME:
                if (!stateEntered) {
                    menu.start();
                    // state is changed before updateCommands so ST_TITLE's back command is the one
                    // installed.
                    state = ST_TITLE;
                    canvas.setActive(true);
                    updateCommands();
                    stateEntered = true;
                }
                break;
            // Seven-cell name editor; the left command cmdConfirm saves the score under the built
            // name.
            case ST_NAME_ENTRY:
                if (!stateEntered) {
                    loadAssets();
                    loadNameChars();
                    title = resources.strings[76];
                    canvas.setActive(true);
                    updateCommands();
                    stateEntered = true;
                }
                break;
            // Pass-through: one frame after confirming a name, the rankings are shown.
            case ST_CONGRATS:
                nextState = ST_RANKINGS;
                setState();
                break;
            // 2x2 choice grid. The cursor starts at SaveData.difficulty and OK starts the Level
            // with the chosen cell.
            case ST_GRID_LEVEL:
                if (!stateEntered) {
                    loadAssets();
                    title = resources.strings[62];
                    selectedItem = SaveData.difficulty;
                    canvas.setActive(true);
                    updateCommands();
                    stateEntered = true;
                }
                break;
            // Result table after a round: four ranked entries with formatted values, then
            // bonusTime and totalBonus.
            case ST_SCORE_TABLE:
                if (!stateEntered) {
                    // Title is string 122, the slot number, string 123, the literal 3 from
                    // formatDigits, then string 124.
                    title = resources.strings[122]
                            + " " + SaveData.lastSlot + " "
                            + resources.strings[123] + " ";
                    int formatDigits = 3;
                    title = title + formatDigits + " "
                            + resources.strings[124];

                    rows = new String[6][2];
                    if (stageNames == null) {
                        stageNames = new String[]{
                            resources.strings[115],
                            resources.strings[116],
                            resources.strings[117],
                            resources.strings[118],
                        };
                    }
                    // Each label is looked up through the sorted entry index, so row 0 names the
                    // entry with the smallest value.
                    rows[0][0] = stageNames[rankings[0][0]];
                    rows[1][0] = stageNames[rankings[1][0]];
                    rows[2][0] = stageNames[rankings[2][0]];
                    rows[3][0] = stageNames[rankings[3][0]];
                    rows[0][1] = formatTime(rankings[0][1]);
                    rows[1][1] = formatTime(rankings[1][1]);
                    rows[2][1] = formatTime(rankings[2][1]);
                    rows[3][1] = formatTime(rankings[3][1]);

                    // The last two rows carry the numbers computed in computeRanking, shown
                    // unformatted.
                    rows[4][0] = resources.strings[125];
                    rows[5][0] = resources.strings[126];
                    rows[4][1] = new StringBuffer().append("")
                            .append(bonusTime).toString();
                    rows[5][1] = new StringBuffer().append("")
                            .append(totalBonus).toString();

                    openRowList();
                }
                break;
            // Three-way choice; OK passes 0, 1 or 2 to menu.setLevel through selectOption.
            case ST_LEVEL_CHOICE:
                if (!stateEntered) {
                    title = resources.strings[65];
                    items = new String[]{
                        resources.strings[135],
                        resources.strings[136],
                        resources.strings[137],};
                    // The cursor starts on the Level's current index; refreshList sets it to 0 if
                    // that index is 3 or more.
                    selectedItem = menu.getLevelIndex();
                    refreshList();
                }
                break;
            // Single-row table for the continue-game path, showing entry 0's value as a time.
            case ST_STAGE_PERFORM:
                if (!stateEntered) {
                    title = resources.strings[66];
                    rows = new String[1][2];
                    rows[0][0] = resources.strings[115];
                    rows[0][1] = formatTime(scores[0]);
                    openRowList();
                }
                break;
            // Two-way prompt before a fresh game. When SaveData.language is 1 the prompt is
            // skipped and resetProgress starts over at slot 0.
            case ST_TITLE_PROMPT:
                if (!stateEntered) {
                    if (SaveData.language == 1) {
                        resetProgress();
                    } else {
                        title = resources.strings[67];
                        items = new String[]{
                            resources.strings[1],
                            resources.strings[2],};
                        // Restores the last choice; refreshList resets it to 0 if out of range.
                        selectedItem = lastSelection;
                        refreshList();
                    }
                }
                break;
            // Help-text screens with a two-button choice (also ST_OPTION_TAB, ST_DIALOG,
            // ST_CONTINUE, ST_PLAY_BUTTON, ST_DIALOG_BONUS) share this shape. The entry sets
            // visibleRows, wraps the text, lays out the scroll and opens the button list; later
            // frames auto-scroll.
            case ST_HELP_BRIEF:
                if (!stateEntered) {
                    // Must come before wrapLines and layoutPage, which both read visibleRows.
                    visibleRows = helpRows;
                    loadAssets();
                    title = resources.strings[68];
                    // The text is wrapped first because layoutPage reads lines.length; layoutPage
                    // still gets the unwrapped count to decide whether scrolling is needed.
                    lines = wrapLines(resources.getResourceStrings(1));
                    layoutPage(resources.getResourceStrings(1).length);
                    currentImage = sprites[0];
                    openHelpList();
                } else {
                    // Scrolling advances once per frame countdown in updateScroll, not per key.
                    updateScroll();
                }
                break;
            // Result table shown when entry 0 placed last: two heading rows followed by the four
            // ranked entries.
            case ST_FREE_SCORE:
                if (!stateEntered) {
                    title = resources.strings[64];
                    rows = new String[6][2];
                    if (stageNames == null) {
                        stageNames = new String[]{
                            resources.strings[115],
                            resources.strings[116],
                            resources.strings[117],
                            resources.strings[118],
                        };
                    }
                    rows[2][0] = stageNames[rankings[0][0]];
                    rows[3][0] = stageNames[rankings[1][0]];
                    rows[4][0] = stageNames[rankings[2][0]];
                    rows[5][0] = stageNames[rankings[3][0]];
                    rows[2][1] = formatTime(rankings[0][1]);
                    rows[3][1] = formatTime(rankings[1][1]);
                    rows[4][1] = formatTime(rankings[2][1]);
                    rows[5][1] = formatTime(rankings[3][1]);
                    rows[0][0] = resources.strings[145];
                    rows[1][0] = resources.strings[146];
                    // A single space rather than "" keeps drawTable from treating these rows as
                    // headings with a shortened divider.
                    rows[0][1] = " ";
                    rows[1][1] = " ";
                    openRowList();
                }
                break;
            // Fourteen-row summary: a heading and the summed stage scores, then for each of the
            // three stages a numbered heading and three value rows.
            case ST_ABOUT:
                if (!stateEntered) {
                    title = resources.strings[69];
                    rows = new String[14][2];
                    rows[0][0] = resources.strings[127];
                    rows[0][1] = "";
                    rows[1][0] = resources.strings[128];
                    // Rows 2+4a, 3+4a, 4+4a and 5+4a belong to stage a, so a = 2 fills rows 10 to
                    // 13.
                    for (int a = 0; a < 3; a++) {
                        rows[2 + a * 4][0] = new StringBuffer().append(resources.strings[129]).append(a + 1).toString();
                        // An empty value marks the row as a heading, and drawTable shortens its
                        // divider to the label width.
                        rows[2 + a * 4][1] = "";
                        rows[3 + a * 4][0] = resources.strings[130];
                        rows[4 + a * 4][0] = resources.strings[131];
                        rows[5 + a * 4][0] = resources.strings[132];
                    }
                    // Sum of the three stored stage scores, shown in row 1.
                    int total = 0;
                    for (int b = 0; b < 3; b++) {
                        total += SaveData.stageScores[b];
                    }
                    rows[1][1] = new StringBuffer().append("").append(total).toString();
                    for (int b = 0; b < 3; b++) {
                        rows[3 + b * 4][1] = new StringBuffer().append("").append(formatTime(SaveData.stageStars[b])).toString();
                        rows[4 + b * 4][1] = new StringBuffer().append("").append(SaveData.stageUnlocks[b]).toString();
                        rows[5 + b * 4][1] = new StringBuffer().append("").append(SaveData.stageScores[b]).toString();
                    }
                    openRowList();
                }
                break;
            // Same help-text pattern as ST_HELP_BRIEF, using text set 2 and title string 70.
            case ST_OPTION_TAB:
                if (!stateEntered) {
                    visibleRows = helpRows;
                    loadAssets();
                    title = resources.strings[70];
                    lines = wrapLines(resources.getResourceStrings(2));
                    layoutPage(resources.getResourceStrings(2).length);
                    currentImage = sprites[0];
                    openHelpList();
                } else {
                    updateScroll();
                }
                break;
            // Same help-text pattern with text set 4; both of its buttons lead away through
            // resetProgress or the main menu.
            case ST_DIALOG:
                if (!stateEntered) {
                    visibleRows = helpRows;
                    loadAssets();
                    currentImage = sprites[0];
                    title = resources.strings[72];
                    lines = wrapLines(resources.getResourceStrings(4));
                    layoutPage(resources.getResourceStrings(4).length);
                    currentImage = sprites[0];
                    openHelpList();
                } else {
                    updateScroll();
                }
                break;
            // Same help-text pattern with text set 7; its first button opens name entry.
            case ST_CONTINUE:
                if (!stateEntered) {
                    visibleRows = helpRows;
                    loadAssets();
                    title = resources.strings[75];
                    lines = wrapLines(resources.getResourceStrings(7));
                    layoutPage(resources.getResourceStrings(7).length);
                    currentImage = sprites[0];
                    openHelpList();
                } else {
                    updateScroll();
                }
                break;
            // Same help-text pattern with text set 3; its first button resumes through ST_RELEASE
            // with continueGame set.
            case ST_PLAY_BUTTON:
                if (!stateEntered) {
                    visibleRows = helpRows;
                    loadAssets();
                    title = resources.strings[71];
                    lines = wrapLines(resources.getResourceStrings(3));
                    layoutPage(resources.getResourceStrings(3).length);
                    currentImage = sprites[0];
                    openHelpList();
                } else {
                    updateScroll();
                }
                break;
            // Loading panel before play: the entry frame paints the panel, then advanceLoad does
            // one step per frame.
            case ST_RELEASE:
                if (stateEntered) {
                    advanceLoad();
                } else {
                    // -1 matches no advanceLoad step, so the first call only moves to 0. The panel
                    // painted on the entry frame is already on screen before step 0 releases
                    // background.
                    loadStep = -1;
                    // Held in background so drawTitleMenu can show it after sprites is nulled.
                    background = sprites[0];
                    canvas.setActive(true);
                    updateCommands();
                    stateEntered = true;
                }
                break;
            // Waits for a key after loading. Almost every key maps to cmdSave, which starts play.
            case ST_RELEASE_DONE:
                if (!stateEntered) {
                    canvas.setActive(true);
                    updateCommands();
                    stateEntered = true;
                }
                break;
            // Help-text screen drawn by drawIntro over the Level's frame. It skips loadAssets and
            // sets currentImage to null, so drawBackground fills with red.
            case ST_GRID_DIFF:
                if (!stateEntered) {
                    visibleRows = helpRows;
                    title = resources.strings[73];
                    lines = wrapLines(resources.getResourceStrings(5));
                    layoutPage(resources.getResourceStrings(5).length);
                    openHelpList();
                    currentImage = null;
                } else {
                    updateScroll();
                }
                break;
            // Same as ST_GRID_DIFF with text set 6 and title string 74.
            case ST_ITEM_TAB:
                if (!stateEntered) {
                    visibleRows = helpRows;
                    title = resources.strings[74];
                    lines = wrapLines(resources.getResourceStrings(6));
                    layoutPage(resources.getResourceStrings(6).length);
                    openHelpList();
                    currentImage = null;
                } else {
                    updateScroll();
                }
                break;
            // Scrollable text built by buildDemoItems from loaded text blocks and descriptor
            // properties.
            case ST_PRESENT:
                if (!stateEntered) {
                    loadAssets();
                    buildDemoItems();
                    canvas.setActive(true);
                    updateCommands();
                    stateEntered = true;
                }
                break;
            // Help-text pattern with text set 8; its first button goes to ST_TOPIC_PLAY.
            case ST_DIALOG_BONUS:
                if (!stateEntered) {
                    visibleRows = helpRows;
                    title = resources.strings[84];
                    lines = wrapLines(resources.getResourceStrings(8));
                    layoutPage(resources.getResourceStrings(8).length);
                    openHelpList();
                    currentImage = sprites[0];
                } else {
                    updateScroll();
                }
                break;
            // The entry frame shows text set 9 and is painted before the next update. Only then is
            // sendSms called, and it blocks this thread while that text stays on screen.
            case ST_TOPIC_PLAY:
                if (!stateEntered) {
                    loadAssets();
                    lines = resources.getResourceStrings(9);
                    title = resources.strings[99];
                    canvas.setActive(true);
                    updateCommands();
                    stateEntered = true;
                } else {
                    // Runs on the first frame after entry, so it happens once per visit before
                    // moving on.
                    demoCode = sendSms(midlet.getAppProperty("Demo-code"));
                    nextState = ST_TOPIC_DONE;
                    setState();
                }
                break;
            // Shows text set 10 when demoCode is 0 and text set 11 otherwise.
            case ST_TOPIC_DONE:
                if (!stateEntered) {
                    loadAssets();

                    if (demoCode == 0) {
                        lines = resources.getResourceStrings(10);
                        title = resources.strings[102];
                    } else {
                        lines = resources.getResourceStrings(11);
                        title = resources.strings[105];
                    }
                    canvas.setActive(true);
                    updateCommands();
                    stateEntered = true;
                }
                break;
        }
    }

    /**
     * Shared tail for table screens: loads images, uses sprites[0] as backdrop, puts the cursor on
     * row 0 and installs commands. It must follow the filling of rows, since itemCount is taken
     * from rows.length.
     */
    private void openRowList() {
        loadAssets();
        currentImage = sprites[0];
        itemCount = rows.length;
        selectedItem = 0;
        canvas.setActive(true);
        updateCommands();
        stateEntered = true;
    }

    /**
     * Shared tail for help screens: the two button labels become items, with the cursor on the
     * first one.
     */
    private void openHelpList() {
        if (helpItems == null) {
            helpItems = new String[]{
                resources.strings[93],
                resources.strings[94],};
        }
        items = helpItems;
        itemCount = items.length;
        selectedItem = 0;
        canvas.setActive(true);
        updateCommands();
        stateEntered = true;
    }

    /**
     * Shared tail for list screens. It keeps a preset selectedItem when valid and falls back to 0
     * when it is past the end, e.g. savedItem 6 on a two-item list.
     */
    private void refreshList() {
        loadAssets();
        currentImage = sprites[0];
        itemCount = items.length;
        if (selectedItem >= itemCount) {
            selectedItem = 0;
        }
        canvas.setActive(true);
        updateCommands();
        stateEntered = true;
    }

    /**
     * Drops the panel image and the Level's images before play; System.gc only requests
     * collection.
     */
    private void clearBackground() {
        background = null;
        System.gc();
        menu.releaseImages();
    }

    /**
     * One loading step per frame. Step 0 frees the menu assets, step 1 stops the menu, and steps
     * 2..13 call selectLevel(0..11). After step 13, loadStep is held at lastLoadStep (13) so the
     * bar in drawTitleMenu() stays full, and the screen moves to ST_RELEASE_DONE.
     */
    private void advanceLoad() {
        // loadStep -1 from the ST_RELEASE entry falls through every case, so the first call just
        // steps to 0.
        switch (loadStep) {
            case 0:
                releaseAssets();
                break;
            case 1:
                menu.stop();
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
                // Twelve calls with indices 0 to 11, one per frame.
                menu.selectLevel(loadStep - 2);
                break;
        }
        // Example bar widths: loadStep 6 draws 87*6/13 = 40 px, and loadStep 13 draws all 87 px.
        if (++loadStep > lastLoadStep) {
            loadStep--;
            nextState = ST_RELEASE_DONE;
            setState();
        }
    }

    /**
     * Nulls every per-screen array and image cache but keeps icons, font, sound, resources and
     * menu. loadAssets and the lazy builders reload what a later screen needs. Several fields are
     * cleared twice; clearing is idempotent.
     */
    private void releaseAssets() {
        background = null;
        sprites = null;
        decorImages = null;
        lines = null;
        items = null;
        rows = null;
        animFrames = null;
        stageNames = null;
        helpItems = null;
        menuLabels = null;
        scoreRows = null;
        animFrames = null;
        currentImage = null;
        title = null;
        menuLabels = null;
        scoreRows = null;
        helpItems = null;
        demoItems = null;
        sprites = null;
        decorImages = null;
        System.gc();
    }

    /**
     * Last advanceLoad step; the bar divides by it.
     */
    private final static int lastLoadStep = 13;

    /**
     * Runs once per frame on the help screens. Each time the countdown passes zero it moves the
     * text 1 px, so a new step of 3 gives one pixel every four frames (about 200 ms).
     */
    private void updateScroll() {
        if (--pageTimer < 0) {
            // With wrapped text the offset climbs from 0 to scrollRange. Past it, it is held one
            // frame (pageTimer -1 fires again at once), then jumps to (visibleRows-1) rows plus 1
            // px and keeps climbing.
            if (scrollRange > 0) {
                if (scrollReverse) {
                    // At (visibleRows-1)*(lineHeight+1) the first real line is at the top, the
                    // same picture shown at scrollRange, so the jump does not show.
                    scrollTarget = (font.lineHeight + 1) * (visibleRows - 1);
                    pageTimer = 2;
                    scrollTarget++;
                    scrollReverse = false;
                } else {
                    pageTimer = 3;
                    scrollTarget++;
                    if (scrollTarget > scrollRange) {
                        scrollTarget--;
                        pageTimer = -1;
                        scrollReverse = true;
                    }
                }
            } else {
                // Short text never moves: the countdown is set to 50000 frames and the offset
                // fixed on the first real line.
                pageTimer = 50000;
                scrollTarget = (font.lineHeight + 1) * (visibleRows - 1);
            }
            redrawFlags |= 4;
        }
    }

    /**
     * Returns short text unchanged. Longer text gets visibleRows-1 blank lines in front and its
     * first visibleRows lines repeated at the end, so the scroll can wrap. Example with
     * visibleRows 4 and lines a..f: three blanks, a..f, then a..d, 13 entries in all.
     */
    private String[] wrapLines(String[] src) {
        if (src.length <= visibleRows) {
            return src;
        }
        // Length is src.length + 2*visibleRows - 1, e.g. 6 + 8 - 1 = 13.
        String[] lines = new String[src.length + 2 * visibleRows - 1];
        for (int a = 0; a < visibleRows - 1; a++) {
            lines[a] = "";
        }
        int b = 0;
        for (int a = visibleRows - 1; a < src.length + visibleRows - 1; a++) {
            lines[a] = src[b++];
        }
        b = 0;
        // Needs src.length > visibleRows, which the early return guarantees, so
        // src[0..visibleRows-1] all exist.
        for (int a = src.length + visibleRows - 1; a < src.length + 2 * visibleRows - 1; a++) {
            lines[a] = src[b++];
        }
        return lines;
    }

    /**
     * Sets the auto-scroll range from the wrapped lines. Example: 13 wrapped lines and 4 visible
     * rows give scrollRange 13f - 4f = 9f, where f is lineHeight+1.
     */
    private void layoutPage(int itemCount) {
        int v = visibleRows;
        int f = font.lineHeight + 1;
        int h = v * f;
        int t = itemCount * f;
        // scrollDir is 0 right after setState, so this normally leaves the offset unchanged.
        scrollOffset += scrollDir * f;
        scrollRange = lines.length * f - h;
        // Scrolling starts at offset 0, where the blank lead-in makes the text rise from below the
        // window.
        if (h < t && scrollRange >= 0) {
            scrollTarget = 0;
            scrollReverse = false;
            pageTimer = 3;
        } else {
            // Text that fits gets range 0, which updateScroll treats as no scrolling.
            scrollRange = 0;
            scrollTarget = (font.lineHeight + 1) * (visibleRows - 1);
        }
    }

    /**
     * Formats milliseconds as two-digit minutes, two-digit seconds and the tenths digit (frames).
     * Example: 75300 gives 1 min, 15 s, tenths 3, "01:15.3". A minute count of 100 or more prints
     * in full.
     */
    public static String formatTime(int timeMs) {
        int minutes = timeMs / 60000;
        int seconds = (timeMs - minutes * 60000) / 1000;
        int frames = (timeMs - minutes * 60000 - seconds * 1000) / 100;
        return new StringBuffer()
                .append(minutes < 10 ? new StringBuffer().append("0").append(minutes).toString() : new StringBuffer().append("").append(minutes).toString())
                .append(":")
                .append(seconds < 10 ? new StringBuffer().append("0").append(seconds).toString() : new StringBuffer().append("").append(seconds).toString())
                .append(".").append(frames).toString();
    }

    // ------------------------------------------------------------------------
    private final void handleInput() {
        // Consumes at most one pressed key, one released key and one command per frame, in that
        // order. The meaning of each depends on state. Keys that select an action set
        // pendingCommand, so the command block below handles soft keys and FIRE alike.
        if (pendingKey != 0) {
            // Standard MIDP game-action mapping; some states use canvas.gameActionFor instead.
            int gameAction = canvas.getGameAction(pendingKey);
            switch (state) {
                // Only number key 5 opens the main menu; other keys are ignored.
                case ST_MENU:
                    if (pendingKey == Canvas.KEY_NUM5) {
                        openMainMenu();
                    }
                    break;
                // UP/DOWN wrap around the seven entries through selectPrevious/selectNext; FIRE
                // runs the left command.
                case ST_MAIN_MENU: {
                    int a = canvas.gameActionFor(pendingKey);
                    if (a == Canvas.UP) {
                        selectPrevious();
                        savedItem = selectedItem;
                    } else if (a == Canvas.DOWN) {
                        selectNext();
                        savedItem = selectedItem;
                    } else if (a == Canvas.FIRE) {
                        pendingCommand = getCurrentCommand();
                    }
                }
                break;
                // Scrolling text and table screens: UP/DOWN set the scroll direction for the next
                // repaint, and FIRE runs the screen's left command.
                case ST_CREDITS:
                case ST_INSTRUCTIONS:
                case ST_SCORE_TABLE:
                case ST_STAGE_PERFORM:
                case ST_FREE_SCORE:
                case ST_ABOUT:
                case ST_PRESENT:
                case ST_TOPIC_DONE:
                    if (gameAction == Canvas.UP) {
                        scrollDir = -1;
                    } else if (gameAction == Canvas.DOWN) {
                        scrollDir = 1;
                    } else if (gameAction == Canvas.FIRE) {
                        pendingCommand = getCurrentCommand();
                    }
                    // Bits 2 and 4 ask for a content repaint, where the scroll offset moves by
                    // scrollDir rows. After a paint clears the flags, holding the key moves it no
                    // further.
                    redrawFlags |= 6;
                    break;
                // Vertical button lists and the two-button help screens share cursor movement with
                // wrap-around at both ends.
                case ST_OPTIONS:
                case ST_MENU_GAMES:
                case ST_LEVEL_CHOICE:
                case ST_TITLE_PROMPT:
                case ST_HELP_BRIEF:
                case ST_OPTION_TAB:
                case ST_DIALOG:
                case ST_CONTINUE:
                case ST_PLAY_BUTTON:
                case ST_GRID_DIFF:
                case ST_ITEM_TAB:
                case ST_DIALOG_BONUS: {
                    int a = canvas.gameActionFor(pendingKey);
                    int j = selectedItem;
                    if (a == Canvas.UP) {
                        redrawFlags |= 6;
                        // UP on the first entry wraps to the last, e.g. 0 to 1 on a two-button
                        // screen.
                        if (j == 0) {
                            j = itemCount - 1;
                        } else {
                            j--;
                        }
                        setSelection(j);
                    } else if (a == Canvas.DOWN) {
                        redrawFlags |= 6;
                        j++;
                        // DOWN wraps with a modulus: on two entries, 1 + 1 = 2 and 2 % 2 = 0.
                        setSelection(j % itemCount);
                    } else if (a == Canvas.FIRE) {
                        redrawFlags |= 6;
                        pendingCommand = getCurrentCommand();
                    }
                    break;
                }
                // LEFT/RIGHT switch tabIndex between 0 and 1 and refill the same ten rows; UP/DOWN
                // scroll like the other tables.
                case ST_RANKINGS: {
                    int a = canvas.gameActionFor(pendingKey);
                    if (a == Canvas.LEFT) {
                        if (--tabIndex < 0) {
                            tabIndex = 1;
                        }
                        if (scoreRows == null) {
                            scoreRows = new String[10][2];
                        }
                        title = resources.strings[59];
                        rows = scoreRows;
                        for (int b = 0; b < 10; b++) {
                            rows[b][0] = SaveData.highScoreNames[b];
                            if (SaveData.highScores[b] == 0) {
                                rows[b][1] = resources.strings[114];
                            } else {
                                rows[b][1] = new StringBuffer().append("").append(SaveData.highScores[b]).toString();
                            }
                        }
                        itemCount = rows.length;
                        selectedItem = 0;
                        redrawFlags |= 4;
                    } else if (a == Canvas.RIGHT) {
                        if (++tabIndex > 1) {
                            tabIndex = 0;
                        }
                        if (scoreRows == null) {
                            scoreRows = new String[10][2];
                        }
                        title = resources.strings[59];
                        rows = scoreRows;
                        for (int b = 0; b < 10; b++) {
                            rows[b][0] = SaveData.highScoreNames[b];
                            if (SaveData.highScores[b] == 0) {
                                rows[b][1] = resources.strings[114];
                            } else {
                                rows[b][1] = new StringBuffer().append("").append(SaveData.highScores[b]).toString();
                            }
                        }
                        itemCount = rows.length;
                        selectedItem = 0;
                        redrawFlags |= 4;
                    } else if (a == Canvas.UP) {
                        scrollDir = -1;
                        redrawFlags |= 4;
                    } else if (a == Canvas.DOWN) {
                        redrawFlags |= 4;
                        scrollDir = 1;
                    }
                    break;
                }
                // During play every game action goes to the Level, including FIRE, so play has no
                // left command.
                case ST_TITLE: {
                    menu.handleKey(gameAction);
                }
                break;
                // Name entry handles UP/DOWN/LEFT/RIGHT itself; FIRE does nothing here, and
                // confirming uses the soft key.
                case ST_NAME_ENTRY: {
                    moveNameCursor(gameAction);
                    break;
                }
                // Cells are 0 1 on top and 2 3 below. UP and DOWN both swap rows (0<->2, 1<->3);
                // LEFT/RIGHT walk the ring 0-1-2-3, e.g. RIGHT from 3 gives 0.
                case ST_GRID_LEVEL: {
                    int a = canvas.gameActionFor(pendingKey);
                    if (a == Canvas.UP) {
                        switch (selectedItem) {
                            case 0:
                                selectedItem = 2;
                                break;
                            case 1:
                                selectedItem = 3;
                                break;
                            case 2:
                                selectedItem = 0;
                                break;
                            default:
                                selectedItem = 1;
                                break;
                        }
                        redrawFlags |= 4;
                    } else if (a == Canvas.DOWN) {
                        switch (selectedItem) {
                            case 0:
                                selectedItem = 2;
                                break;
                            case 1:
                                selectedItem = 3;
                                break;
                            case 2:
                                selectedItem = 0;
                                break;
                            default:
                                selectedItem = 1;
                                break;
                        }
                        redrawFlags |= 4;
                    } else if (a == Canvas.LEFT) {
                        switch (selectedItem) {
                            case 0:
                                selectedItem = 3;
                                break;
                            case 1:
                                selectedItem = 0;
                                break;
                            case 2:
                                selectedItem = 1;
                                break;
                            default:
                                selectedItem = 2;
                                break;
                        }
                        redrawFlags |= 4;
                    } else if (a == Canvas.RIGHT) {
                        switch (selectedItem) {
                            case 0:
                                selectedItem = 1;
                                break;
                            case 1:
                                selectedItem = 2;
                                break;
                            case 2:
                                selectedItem = 3;
                                break;
                            default:
                                selectedItem = 0;
                                break;
                        }
                        redrawFlags |= 4;
                    } else if (a == Canvas.FIRE) {
                        pendingCommand = getCurrentCommand();
                    }
                    break;
                }
                case ST_RELEASE_DONE: {
                    // On the "ready" screen, almost any key acts as the left command: the five
                    // game actions, and the digit, pound and star keys by their key codes.
                    if (gameAction == Canvas.FIRE || gameAction == Canvas.LEFT || gameAction == Canvas.DOWN
                            || gameAction == Canvas.UP || gameAction == Canvas.RIGHT
                            || pendingKey == Canvas.KEY_NUM1 || pendingKey == Canvas.KEY_NUM3
                            || pendingKey == Canvas.KEY_NUM2
                            || pendingKey == Canvas.KEY_NUM0 || pendingKey == Canvas.KEY_POUND
                            || pendingKey == Canvas.KEY_STAR
                            || pendingKey == Canvas.KEY_NUM8 || pendingKey == Canvas.KEY_NUM9
                            || pendingKey == Canvas.KEY_NUM7 || pendingKey == Canvas.KEY_NUM6
                            || pendingKey == Canvas.KEY_NUM4 || pendingKey == Canvas.KEY_NUM5) {
                        pendingCommand = getCurrentCommand();
                    }
                    break;
                }
                // Other states give only FIRE a meaning; where getCurrentCommand returns null,
                // FIRE does nothing.
                default:
                    if (gameAction == Canvas.FIRE) {
                        pendingCommand = getCurrentCommand();
                    }
                    break;
            }
            // Cleared after handling, so each press is acted on once.
            pendingKey = 0;
        }
        // Releases end scrolling on the table and text screens and are passed to the Level during
        // play.
        if (pendingReleaseKey != 0) {
            switch (state) {
                case ST_CREDITS:
                case ST_INSTRUCTIONS:
                case ST_RANKINGS:
                case ST_SCORE_TABLE:
                case ST_STAGE_PERFORM:
                case ST_FREE_SCORE:
                case ST_ABOUT: {
                    scrollDir = 0;
                    // Clearing bits 2 and 4 means a press and release handled in the same frame
                    // produce no scroll.
                    redrawFlags &= ~2;
                    redrawFlags &= ~4;
                    break;
                }
                case ST_TITLE: {
                    menu.handleKeyRelease(canvas.getGameAction(pendingReleaseKey));
                }
                break;
            }
            pendingReleaseKey = 0;
        }
        // Commands are compared by identity with the objects from initCommands. Most branches
        // change screens through setState, which clears per-screen data before the next screen's
        // entry branch rebuilds it.
        if (pendingCommand != null) {
            if (pendingCommand == cmdHidden) {
                openMainMenu();
            } else if (pendingCommand == cmdQuit) {
                setState();
                state = ST_QUIT;
            } else if (pendingCommand == cmdOk) {
                // The grid has no items array, so it is handled before the label lookup below.
                if (state == ST_GRID_LEVEL) {
                    if (!menu.continueGame) {
                        // Outside continue-game mode the chosen cell is stored in
                        // SaveData.bestTime; openGame later passes that field to menu.startLevel.
                        SaveData.bestTime = selectedItem;
                    }
                    menu.startLevel(selectedItem);
                    nextState = ST_RELEASE;
                    setState();
                } else {
                    // The action is chosen by comparing the selected label with resource strings,
                    // so items must hold those same string objects' contents for any branch to
                    // match.
                    String selLabel = items[selectedItem];
                    switch (state) {
                        // The selection is saved so the cursor is on the same entry when the main
                        // menu is shown again.
                        case ST_MAIN_MENU:
                            savedItem = selectedItem;
                            if (selLabel.equals(resources.strings[9])) {
                                menu.continueGame = true;
                                nextState = ST_LEVEL_CHOICE;
                                setState();
                            } else if (selLabel.equals(resources.strings[8])) {
                                menu.continueGame = false;
                                nextState = ST_TITLE_PROMPT;
                                setState();
                            } else if (selLabel.equals(resources.strings[10])) {
                                nextState = ST_PRESENT;
                                setState();
                            } else if (selLabel.equals(resources.strings[2])) {
                                nextState = ST_GRID_LEVEL;
                                setState();
                            } else if (selLabel.equals(resources.strings[4])) {
                                nextState = ST_RANKINGS;
                                setState();
                            } else if (selLabel.equals(resources.strings[3])) {
                                nextState = ST_OPTIONS;
                                setState();
                            } else if (selLabel.equals(resources.strings[5])) {
                                nextState = ST_CREDITS;
                                setState();
                            } else if (selLabel.equals(resources.strings[6])) {
                                nextState = ST_INSTRUCTIONS;
                                setState();
                            } else if (selLabel.equals(resources.strings[7])) {
                                nextState = ST_QUIT;
                                setState();
                            }
                            break;
                        case ST_MENU_GAMES: {
                            if (selLabel.equals(resources.strings[18])) {
                                nextState = ST_NEW_GAME;
                                setState();
                            } else if (selLabel.equals(resources.strings[20])) {
                                nextState = ST_ITEM_TAB;
                                setState();
                            } else if (selLabel.equals(resources.strings[21])) {
                                nextState = ST_GRID_DIFF;
                                setState();
                            }
                        }
                        break;
                        // The three labels map to Level indices 0, 1 and 2.
                        case ST_LEVEL_CHOICE:
                            if (selLabel.equals(resources.strings[135])) {
                                selectOption(0);
                            } else if (selLabel.equals(resources.strings[136])) {
                                selectOption(1);
                            } else if (selLabel.equals(resources.strings[137])) {
                                selectOption(2);
                            }
                            break;
                        // The choice is remembered for the next visit before the screen changes.
                        case ST_TITLE_PROMPT:
                            lastSelection = selectedItem;
                            if (selLabel.equals(resources.strings[1])) {
                                openGame();
                            } else if (selLabel.equals(resources.strings[2])) {
                                nextState = ST_HELP_BRIEF;
                                setState();
                            }
                            break;
                        // Strings 93 and 94 are the two help-screen buttons, so each help state
                        // gives them its own pair of targets.
                        case ST_HELP_BRIEF:
                            if (selLabel.equals(resources.strings[93])) {
                                resetProgress();
                            } else if (selLabel.equals(resources.strings[94])) {
                                nextState = ST_TITLE_PROMPT;
                                setState();
                            }
                            break;
                        case ST_OPTION_TAB:
                            if (selLabel.equals(resources.strings[93])) {
                                openGame();
                            } else if (selLabel.equals(resources.strings[94])) {
                                openMainMenu();
                            }
                            break;
                        case ST_DIALOG:
                            if (selLabel.equals(resources.strings[93])) {
                                resetProgress();
                            } else if (selLabel.equals(resources.strings[94])) {
                                openMainMenu();
                            }
                            break;
                        case ST_CONTINUE:
                            if (selLabel.equals(resources.strings[93])) {
                                nextState = ST_NAME_ENTRY;
                                setState();
                            } else if (selLabel.equals(resources.strings[94])) {
                                openMainMenu();
                            }
                            break;
                        case ST_PLAY_BUTTON:
                            if (selLabel.equals(resources.strings[93])) {
                                menu.continueGame = true;
                                nextState = ST_RELEASE;
                                setState();
                            } else if (selLabel.equals(resources.strings[94])) {
                                openMainMenu();
                            }
                            break;
                        // The first button clears the Level's progress and quits the application.
                        case ST_GRID_DIFF:
                            if (selLabel.equals(resources.strings[93])) {
                                releaseResources();
                                nextState = ST_QUIT;
                                setState();
                            } else if (selLabel.equals(resources.strings[94])) {
                                returnToMenu();
                            }
                            break;
                        case ST_ITEM_TAB:
                            if (selLabel.equals(resources.strings[93])) {
                                releaseResources();
                                openMainMenu();
                            } else if (selLabel.equals(resources.strings[94])) {
                                returnToMenu();
                            }
                            break;
                        case ST_DIALOG_BONUS:
                            if (selLabel.equals(resources.strings[93])) {
                                nextState = ST_TOPIC_PLAY;
                                setState();
                            } else if (selLabel.equals(resources.strings[94])) {
                                openMainMenu();
                            }
                            break;
                    }
                }
            } else if (pendingCommand == cmdReturn) {
                switch (state) {
                    case ST_CREDITS:
                        openMainMenu();
                        break;
                    case ST_GRID_LEVEL:
                        // Leaving the grid on a fresh game sets SaveData.language to 1 and saves.
                        // The next ST_TITLE_PROMPT then skips its list and calls resetProgress.
                        if (!menu.continueGame) {
                            SaveData.language = 1;
                            SaveData.saveData();
                        }
                        openMainMenu();
                        break;
                    // Leaving during or after loading also clears the Level's progress.
                    case ST_RELEASE:
                    case ST_RELEASE_DONE:
                        releaseResources();
                        openMainMenu();
                        break;
                    default:
                        openMainMenu();
                        break;
                }
            } else if (pendingCommand == cmdSkip) {
                switch (state) {
                    case ST_SCORE_TABLE:
                        nextState = ST_NAME_ENTRY;
                        setState();
                        break;
                    case ST_FREE_SCORE:
                        openMainMenu();
                        break;
                    default:
                        SaveData.saveData();
                        openMainMenu();
                        break;
                }
            } else if (pendingCommand == cmdToggle) {
                switch (state) {
                    case ST_OPTIONS: {
                        String opt = items[selectedItem];
                        if (opt.equals(resources.strings[13])) {
                            SaveData.musicEnabled = !SaveData.musicEnabled;
                            if (SaveData.musicEnabled) {
                                // Music starts or stops at once so the change is heard.
                                sound.playBackground();
                            } else {
                                sound.stopBackground();
                            }
                        } else if (opt.equals(resources.strings[12])) {
                            SaveData.sfxEnabled = !SaveData.sfxEnabled;
                        } else if (opt.equals(resources.strings[14])) {
                            // The setting flips between 0 and 1; drawMenuItem shows string 15 or
                            // 16 for it.
                            if (SaveData.level == 0) {
                                SaveData.level = 1;
                            } else {
                                SaveData.level = 0;
                            }
                        }
                    }
                    redrawFlags |= 6;
                    break;
                    // During play the toggle and details commands act like pressing FIRE.
                    case ST_TITLE: {
                        menu.handleKey(Canvas.FIRE);
                    }
                    break;
                }
            } else if (pendingCommand == cmdDetails) {
                switch (state) {
                    case ST_TITLE: {
                        menu.handleKey(Canvas.FIRE);
                    }
                    break;
                }
            } else if (pendingCommand == cmdSave) {
                switch (state) {
                    case ST_RELEASE_DONE: {
                        SaveData.stage = SaveData.level;
                        nextState = ST_TITLE;
                        setState();
                        menu.start();
                    }
                    break;
                }
            } else if (pendingCommand == cmdAction) {
                switch (state) {
                    case ST_SCORE_TABLE:
                        // From slot 3 on, the summed scores are checked for a high-score place;
                        // earlier slots go on to ST_OPTION_TAB.
                        if (SaveData.lastSlot >= 3) {
                            evaluateQualify();
                        } else {
                            nextState = ST_OPTION_TAB;
                            setState();
                        }
                        break;
                    case ST_STAGE_PERFORM:
                        nextState = ST_PLAY_BUTTON;
                        setState();
                        break;
                    case ST_FREE_SCORE:
                        nextState = ST_DIALOG;
                        setState();
                        break;
                    case ST_ABOUT:
                        // Only a qualifying sum, found by evaluateQualify, leads on to name entry
                        // through ST_CONTINUE.
                        if (qualified) {
                            nextState = ST_CONTINUE;
                            setState();
                        } else {
                            nextState = ST_DIALOG;
                            setState();
                        }
                        break;
                    case ST_PRESENT:
                        nextState = ST_DIALOG_BONUS;
                        setState();
                        break;
                }
            } else if (pendingCommand == cmdExit || pendingCommand == cmdClose) {
                openMainMenu();
            } else if (pendingCommand == cmdSave) {
                SaveData.stage = SaveData.level;
                nextState = ST_TITLE;
                setState();
            } else if (pendingCommand == cmdBack) {
                returnToMenu();
            } else if (pendingCommand == cmdConfirm) {
                // The score and slot come from tryQualify; the save happens before moving on so
                // the new entry is stored even if the application exits.
                String playerName = buildName();
                SaveData.insertHighScore(playerName, selectedScore, selectedSlot);
                SaveData.saveData();
                nextState = ST_CONGRATS;
                setState();
            }
            // Cleared at the end, so a command is handled exactly once.
            pendingCommand = null;
        }
    }

    /**
     * Selects a Level index and moves on to the grid screen for the second choice.
     */
    private void selectOption(int level) {
        menu.setLevel(level);
        nextState = ST_GRID_LEVEL;
        setState();
    }

    /**
     * Starts a fresh game at the stored slot with the stored grid cell and goes to the loading
     * panel.
     */
    private void openGame() {
        menu.continueGame = false;
        menu.setLevel(SaveData.lastSlot);
        menu.startLevel(SaveData.bestTime);
        nextState = ST_RELEASE;
        setState();
    }

    /**
     * Clears the flag and the slot counter, so play restarts at slot 0, and reopens the grid.
     */
    private void resetProgress() {
        SaveData.language = 0;
        SaveData.lastSlot = 0;
        menu.continueGame = false;
        menu.setLevel(SaveData.lastSlot);
        nextState = ST_GRID_LEVEL;
        setState();
    }

    /**
     * Checks the score against table 1. On success it remembers score and slot for name entry and
     * switches the ranking tab to 1.
     */
    private boolean tryQualify(int score) {
        boolean qualifies = false;
        if (SaveData.qualifiesForHighScore(score, 1)) {
            selectedScore = score;
            selectedSlot = 1;
            tabIndex = 1;
            qualifies = true;
        }

        return qualifies;
    }

    /**
     * Wraps past the last entry to 0; setSelection decides whether the change waits for
     * ST_MAIN_MOVE.
     */
    private void selectNext() {
        int j = selectedItem;
        j++;
        if (j >= itemCount) {
            j = 0;
        }
        setSelection(j);
    }

    /**
     * Wraps below 0 to itemCount-1, e.g. from 0 to 6 on the seven-entry main menu.
     */
    private void selectPrevious() {
        int j = selectedItem;
        if (--j < 0) {
            j = itemCount - 1;
        }
        setSelection(j);
    }

    /**
     * UP and DOWN step through font.charset with wrap-around, and LEFT/RIGHT move between the
     * seven cells. For example, with a 27-character charset DOWN takes index 26 to 0 and UP takes
     * 0 to 26.
     */
    private final void moveNameCursor(int gameAction) {
        switch (gameAction) {
            case Canvas.UP:
                if (nameChars[nameCursor] == 0) {
                    nameChars[nameCursor] = font.charset.length() - 1;
                } else {
                    nameChars[nameCursor]--;
                }
                break;
            case Canvas.LEFT:
                if (nameCursor == 0) {
                    nameCursor = nameChars.length - 1;
                } else {
                    nameCursor--;
                }
                break;
            case Canvas.RIGHT:
                nameCursor = (nameCursor + 1) % nameChars.length;
                break;
            case Canvas.DOWN:
                nameChars[nameCursor] = (nameChars[nameCursor] + 1) % font.charset.length();
                break;
        }
        // Every call asks for a repaint of the name field, even for keys that changed nothing.
        redrawFlags |= 6;
    }

    // ------------------------------------------------------------------------		
    public void paint(Graphics g) {
        // Until the entry branch has run, only the pre-start fill (or drawLoading when
        // splashShown) is drawn and the previous frame stays up. After that the backdrop is
        // restored on full redraws and the state's drawer paints the content.
        if (!stateEntered) {
            // The ST_PENDING and ST_RELEASE_DONE exclusions keep the loading message off those
            // screens.
            if (splashShown && state != ST_PENDING && state != ST_RELEASE_DONE) {
                drawLoading(g);
            } else if (!started) {
                g.setColor(0x114433);
                g.fillRect(0, 0, 128, 128);
            }
        } else {
            // drawBackdrop acts only on bit 1, so partial repaints keep the existing backdrop.
            drawBackdrop(g);
            switch (state) {
                case ST_SPLASH:
                    drawProgress(g);
                    break;
                case ST_INIT:
                    // The bar grows 13 px per step: loadProgress 3 gives 3*78/6 = 39 px; the clip
                    // cuts longer values.
                    if (loadProgress > 0) {
                        g.setClip(25, 72, 78, 2);
                        g.setColor(0xcccccc);
                        g.fillRect(25, 72, loadProgress * 78 / loadSteps, 2);
                    }
                    break;
                case ST_MENU:
                    // Restores the icon's small area from the backdrop and redraws the icon one
                    // pixel higher or lower.
                    if ((redrawFlags & (1 | 2 | 8)) != 0) {
                        if (icons != null) {
                            drawBackground(118, 116, 5, 8, g);
                            g.drawImage(icons[0], 118, 118 + blinkPhase, Graphics.TOP | Graphics.LEFT);
                        }
                        // Zeroing the flags stops the icon being redrawn until the next blink.
                        redrawFlags = 0;
                    }
                    break;
                case ST_MAIN_MENU:
                case ST_MAIN_MOVE:
                    drawNone(g);
                    drawScrollList(g);
                    drawSoftKeys(g);
                    redrawFlags = 0;
                    break;
                case ST_CREDITS:
                case ST_INSTRUCTIONS:
                case ST_PRESENT:
                case ST_TOPIC_PLAY:
                case ST_TOPIC_DONE:
                    drawNone(g);
                    drawWideList(g);
                    drawSoftKeys(g);
                    redrawFlags = 0;
                    break;
                case ST_OPTIONS:
                    drawNone(g);
                    drawOptionButtons(g);
                    drawSoftKeys(g);
                    redrawFlags = 0;
                    break;
                case ST_RANKINGS: {
                    drawNone(g);
                    drawRankTable(g);
                    drawSoftKeys(g);
                    redrawFlags = 0;
                }
                break;
                case ST_TITLE:
                    menu.draw(g);
                    break;
                case ST_MENU_GAMES:
                    drawLongList(g);
                    redrawFlags = 0;
                    break;
                case ST_NAME_ENTRY:
                    drawNone(g);
                    drawNameEntry(g);
                    drawSoftKeys(g);
                    redrawFlags = 0;
                    break;
                case ST_GRID_LEVEL: {
                    drawNone(g);
                    drawSelectionGrid(g);
                    drawSoftKeys(g);
                    redrawFlags = 0;
                }
                break;
                case ST_SCORE_TABLE: {
                    drawNone(g);
                    drawScoreTable(g);
                    drawSoftKeys(g);
                    redrawFlags = 0;
                }
                break;
                case ST_LEVEL_CHOICE:
                    drawNone(g);
                    drawPlainList(g);
                    drawSoftKeys(g);
                    redrawFlags = 0;
                    break;
                case ST_STAGE_PERFORM: {
                    drawNone(g);
                    drawScoreTable(g);
                    drawSoftKeys(g);
                    redrawFlags = 0;
                }
                break;
                case ST_TITLE_PROMPT:
                    drawNone(g);
                    drawScrollList(g);
                    drawSoftKeys(g);
                    redrawFlags = 0;
                    break;
                case ST_HELP_BRIEF:
                case ST_OPTION_TAB:
                case ST_DIALOG:
                case ST_CONTINUE:
                case ST_PLAY_BUTTON:
                case ST_DIALOG_BONUS:
                    drawNone(g);
                    drawOptions(g);
                    drawSoftKeys(g);
                    redrawFlags = 0;
                    break;
                case ST_FREE_SCORE: {
                    drawNone(g);
                    drawHelpScreen(g);
                    drawSoftKeys(g);
                    redrawFlags = 0;
                }
                break;
                case ST_ABOUT: {
                    drawNone(g);
                    drawStatsScreen(g);
                    drawSoftKeys(g);
                    redrawFlags = 0;
                }
                break;
                case ST_RELEASE:
                    drawTitleMenu(g);
                    redrawFlags = 0;
                    break;
                case ST_RELEASE_DONE: {
                    drawTitleMenu(g);
                    drawHint(g);
                    redrawFlags = 0;
                }
                break;
                case ST_GRID_DIFF:
                case ST_ITEM_TAB:
                    drawIntro(g);
                    break;
            }
            // Bit 1 is cleared after every paint so the full redraw happens once per transition;
            // states that skip the zeroing above keep their other bits.
            redrawFlags &= ~1;
        }
    }

    /**
     * Red box at the bottom of the ready panel with string 91 centred near x = 58; drawn only on
     * full redraws.
     */
    private void drawHint(Graphics g) {
        if ((redrawFlags & 1) != 0) {
            g.setClip(0, 0, 128, 128);
            g.setColor(0x881111);
            g.fillRect(15, 86, 87, 13);
            String text = resources.strings[91];
            font.drawString(text, 58 - font.stringWidth(text) / 2,
                    88, false, g);
        }
    }

    /**
     * Loading panel. On a full redraw it paints the background image or a red panel, labels chosen
     * by menu.variant, and soft-key icons. The red bar under the panel is redrawn every frame so
     * it follows loadStep.
     */
    private void drawTitleMenu(Graphics g) {
        if ((redrawFlags & 1) != 0) {
            g.setClip(0, 0, 128, 128);
            g.setColor(0x881111);
            if (background != null) {
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                g.fillRect(15, 28, 88, 77);
            }
            g.setColor(0x446677);
            g.fillRect(15, 99, 87, 1);
            String buildTag = resources.strings[90];
            font.drawString(buildTag, 38, 88, true, g);

            if (icons.length > 3) {
                g.drawImage(icons[3], 20, 60, Graphics.TOP | Graphics.LEFT);
            }
            String sectionLabelLeft = resources.strings[133];
            font.drawString(sectionLabelLeft, 20, 32, false, g);
            // Strings 141, 138 and 135 are offset by menu.variant, so variant selects one of
            // consecutive entries in each group.
            String levelText = resources.strings[141 + menu.variant];
            int levelTextX = 36 - font.stringWidth(levelText) / 2;
            font.drawString(levelText, levelTextX, 45, false, g);
            String sectionLabelRight = resources.strings[134];
            font.drawString(sectionLabelRight, 70, 32, false, g);
            String numbersText = resources.strings[138 + menu.variant];
            int numbersTextX = 82 - font.stringWidth(numbersText) / 2;
            font.drawString(numbersText, numbersTextX, 45, false, g);
            String featuresText = resources.strings[135 + menu.variant];
            font.drawString(featuresText, 9, 7, false, g);
            if (hasLeftCommand) {
                g.setClip(0, 0, 128, 128);
                g.drawImage(icons[0], 11, 116, Graphics.TOP | Graphics.LEFT);
            }
            if (hasRightCommand) {
                g.setClip(0, 0, 128, 128);
                g.drawImage(icons[1], 115, 116, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The bar is drawn outside the bit-1 check so it grows while the rest of the panel stays
        // as painted.
        g.setClip(0, 0, 128, 128);
        g.setColor(0xee0000);
        if (loadStep >= 0) {
            // Example: loadStep 13 fills 87*13/13 = 87 px; -1 draws nothing.
            g.fillRect(15, 101, (87 * loadStep / lastLoadStep), 2);
        }
    }

    /**
     * Summary table: 13-px rows, six visible (78 px), scrollbar track at x 111. Example: 14 rows
     * make 182 px, and drawTable stops the offset at 104, leaving rows 8 to 13 in view.
     */
    private void drawStatsScreen(Graphics g) {
        if ((redrawFlags & 1) != 0) {
            g.setClip(0, 0, 128, 128);
            font.drawString(title, 13, 7, false, g);
        }
        if ((redrawFlags & (1 | 4)) != 0) {
            int f = 13;
            int h = 6 * f;
            // Moves by one row per repaint while a scroll key is pending; drawTable clamps the
            // result.
            scrollOffset += (scrollDir * f);
            int t = rows.length * f;
            int x = 19;
            int y = 28;
            int w = 80;
            if ((redrawFlags & 4) != 0) {
                drawBackground(x, y, w, 77, g);
                drawBackground(111, 29, 9, 72, g);
            }
            scrollOffset = drawTable(rows, x, y, w, h, g, scrollOffset, f, t);
            drawScrollBar(scrollOffset, t - h,
                    111, 29, 72, g);
        }
    }

    /**
     * Same table layout as drawStatsScreen, used for the four-place result screen.
     */
    private void drawHelpScreen(Graphics g) {
        if ((redrawFlags & 1) != 0) {
            g.setClip(0, 0, 128, 128);
            font.drawString(title, 13, 7, false, g);
        }
        if ((redrawFlags & (1 | 4)) != 0) {
            int f = 13;
            int h = 6 * f;
            scrollOffset += (scrollDir * f);
            int t = rows.length * f;
            int x = 19;
            int y = 28;
            int w = 80;
            if ((redrawFlags & 4) != 0) {
                drawBackground(x, y, w, 77, g);
                drawBackground(111, 29, 9, 72, g);
            }
            scrollOffset = drawTable(rows, x, y, w,
                    h, g, scrollOffset, f, t);
            drawScrollBar(scrollOffset, t - h,
                    111, 29, 72, g);
        }
    }

    /**
     * The level choice reuses the scrolling list drawer.
     */
    private void drawPlainList(Graphics g) {
        drawScrollList(g);
    }

    /**
     * Help text drawn over the Level's frame. On a full redraw it adds a tiled panel, rules and
     * title. The text window and the two centred buttons are redrawn when bit 1 or 4 is set.
     */
    private void drawIntro(Graphics g) {
        if ((redrawFlags & 1) != 0) {
            menu.draw(g);
            // The tile is drawn through 3-px high clips, repeating its top rows down the panel
            // from y 23 to 113.
            for (int y = 23; y < 114; y += 3) {
                g.setClip(15, y, 99, 3);
                g.drawImage(menu.tiles[0], 15, y, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, 128, 128);
            g.drawImage(menu.tiles[4], 78, 25, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xee9900);
            g.fillRect(17, 34, 94, 1);
            g.fillRect(17, 107, 94, 1);
            font.drawString(title, 18, 23, false, g);
        }
        if ((redrawFlags & (1 | 4)) != 0) {
            int v = visibleRows;
            int f = font.lineHeight + 1;
            int h = v * f;
            int t;
            scrollOffset += (scrollDir * f);
            t = lines.length * f;
            if ((redrawFlags & 4) != 0) {
                for (int j = 35; j < 107; j += 3) {
                    g.setClip(21, j, 86, 3);
                    g.drawImage(menu.tiles[0], 21, j, Graphics.TOP | Graphics.LEFT);
                }
            }
            // The offset comes from updateScroll, not from key scrolling, so it replaces the value
            // computed above.
            scrollOffset = scrollTarget;
            scrollOffset = drawTextList(lines, 19, 36, 90, h, 1, g, scrollOffset, f, t);
            int centerX = 64;
            int listStartY = 81;
            int currentY = listStartY;
            int optionHeight = 14;
            int baseY0 = listStartY;
            g.setClip(0, 0, 128, 128);
            g.setColor(0xee9900);
            g.fillRect(22, 93, 85, 1);
            // Buttons are 14 px apart starting at y 81, each centred on x = 64; the marker goes at
            // the selected row.
            for (int i = 0; i < itemCount; i++) {
                if (selectedItem == i) {
                    g.setClip(0, 0, 128, 128);
                    g.drawImage(icons[2], 22, selectedItem * optionHeight + baseY0, Graphics.TOP | Graphics.LEFT);
                }
                int optionTextX = centerX - font.stringWidth(items[i]) / 2;
                font.drawString(items[i],
                        optionTextX, currentY, false, g);
                currentY += optionHeight;
            }

        }
    }

    /**
     * Grid of four cells at (18,34), (65,34), (18,70) and (65,70). The selected cell uses
     * decorImages[0], the others [1]; fixed pieces and connecting lines join them in the middle.
     */
    private void drawSelectionGrid(Graphics g) {
        if ((redrawFlags & 1) != 0) {
            g.setClip(0, 0, 128, 128);
            font.drawString(title, 13, 7, false, g);
        }
        if ((redrawFlags & (1 | 4)) != 0) {
            drawBackground(17, 33, 65, 84, g);

            g.setClip(0, 0, 128, 128);
            g.setColor(0xee9900);
            if (selectedItem == 0) {
                g.drawImage(decorImages[0], 18, 34, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(decorImages[1], 18, 34, Graphics.TOP | Graphics.LEFT);
            }
            if (selectedItem == 1) {
                g.drawImage(decorImages[0], 65, 34, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(decorImages[1], 65, 34, Graphics.TOP | Graphics.LEFT);
            }
            if (selectedItem == 2) {
                g.drawImage(decorImages[0], 18, 70, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(decorImages[1], 18, 70, Graphics.TOP | Graphics.LEFT);
            }
            if (selectedItem == 3) {
                g.drawImage(decorImages[0], 65, 70, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(decorImages[1], 65, 70, Graphics.TOP | Graphics.LEFT);
            }

            // These four pieces and the rules below do not depend on the selection and are redrawn
            // with the cells because the clearing rectangle covers them.
            g.drawImage(decorImages[2], 47, 55, Graphics.TOP | Graphics.LEFT);
            g.drawImage(decorImages[3], 63, 55, Graphics.TOP | Graphics.LEFT);
            g.drawImage(decorImages[4], 63, 68, Graphics.TOP | Graphics.LEFT);
            g.drawImage(decorImages[5], 47, 68, Graphics.TOP | Graphics.LEFT);
            g.fillRect(18, 62, 29, 1);
            g.fillRect(18, 68, 29, 1);
            g.fillRect(71, 62, 29, 1);
            g.fillRect(71, 68, 29, 1);
            g.fillRect(54, 34, 1, 21);
            g.fillRect(63, 34, 1, 21);
            g.fillRect(54, 76, 1, 21);
            g.fillRect(63, 76, 1, 21);

            g.drawImage(decorImages[6], 23, 35, Graphics.TOP | Graphics.LEFT);
            g.drawImage(decorImages[7], 71, 35, Graphics.TOP | Graphics.LEFT);
            g.drawImage(decorImages[8], 71, 71, Graphics.TOP | Graphics.LEFT);
            g.drawImage(decorImages[9], 23, 71, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Full-screen message with string 90 centred; the resources and strings checks avoid a failure
     * before loading has finished.
     */
    private void drawLoading(Graphics g) {
        g.setColor(0x114433);
        g.fillRect(0, 0, 128, 128);
        if (resources != null && resources.strings != null) {
            String msg = resources.strings[90];
            int y = 64 - font.lineHeight / 2;
            int x = 64 - font.stringWidth(msg) / 2;
            font.drawString(msg, x, y, false, g);
        }
    }

    /**
     * Seven-row centred text list at (19,28) with a scrollbar. lines must be set by the state's
     * entry branch before the first paint.
     */
    private void drawWideList(Graphics g) {
        if ((redrawFlags & 1) != 0) {
            g.setClip(0, 0, 128, 128);
            font.drawString(title, 13, 7, false, g);
        }
        if ((redrawFlags & (1 | 4)) != 0) {
            int f = font.lineHeight + 1;
            int v = 7;
            int h = v * f;
            scrollOffset += (scrollDir * f);
            int t = lines.length * f;
            int x = 19;
            int y = 28;
            int w = 80;

            if ((redrawFlags & 4) != 0) {
                drawBackground(x, y, w, h, g);
                drawBackground(111, 29, 9, 72, g);
            }
            scrollOffset = drawTextList(lines, x, y, w, h, 1, g, scrollOffset, f, t);
            drawScrollBar(scrollOffset, t - h,
                    111, 29, 72, g);
        }
    }

    /**
     * Restores the strip area from frame 0, then shows frame 1 only inside the current window, so
     * one segment appears lit at a time.
     */
    private final void drawProgress(Graphics g) {
        if ((redrawFlags & (2 | 1)) != 0) {
            drawBackground(25, 34, 76, 12, g);
            // Window width matches the next step, 12 px at x 41 and 8 px elsewhere, so
            // neighbouring windows meet without gaps.
            int j = animX == 41 ? 12 : 8;
            g.setClip(animX, 34, j, 12);
            g.drawImage(animFrames[1], 25, 34, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Seven 10-px cells with 1-px separators between caps. x runs from 20 to 97, so the right cap
     * lands at 99.
     */
    private final void drawNameEntry(Graphics g) {
        if ((redrawFlags & 1) != 0) {
            g.setClip(0, 0, 128, 128);
            font.drawString(title, 13, 7, false, g);
        }
        if ((redrawFlags & (2 | 4 | 1)) != 0) {
            int w = 76, x = 20, y = 54;
            g.setClip(0, 0, 128, 128);
            drawBackground(x, y, w, 20, g);
            int textY = y + (20 - font.lineHeight) / 2;
            int textYUnderLine = y + 9;
            g.setClip(0, 0, 128, 128);
            // Left cap placed 6 px before the field on the under-line row.
            g.drawImage(sprites[5], x - 6, textYUnderLine, Graphics.TOP | Graphics.LEFT);

            for (int j = 0; j < nameChars.length; j++) {
                g.setClip(x, y, 10, 20);
                // The cell strip holds several 10-px variants; shifting it 10 px left under the
                // 10x20 clip shows the highlighted one for the cursor cell.
                g.drawImage(sprites[4], x - (j == nameCursor ? 10 : 0), y, Graphics.TOP | Graphics.LEFT);
                int width = font.getAdvance(nameChars[j]);
                int cx = x + (10 - width) / 2;
                font.drawGlyph(nameChars[j], cx, textY + 1, g);
                x += 10;
                if (j < nameChars.length - 1) {
                    // The separator is the strip's 20-px slice, seen through a 1-px clip.
                    g.setClip(x, y, 1, 20);
                    g.drawImage(sprites[4], x - 20, y, Graphics.TOP | Graphics.LEFT);
                }
                x += 1;
            }
            g.setClip(0, 0, 128, 128);
            g.drawImage(sprites[6], x + 2, textYUnderLine, Graphics.TOP | Graphics.LEFT);
            // Bit 2 is cleared here so only the content bits remain for paint to reset.
            redrawFlags &= ~2;
        }
    }

    /**
     * Fills the seven cells from the stored player name, or with 'a' when it is empty. A non-empty
     * name must have at least seven characters, since charAt is read for every index from 6 down
     * to 0.
     */
    private void loadNameChars() {
        String name = null;
        if (SaveData.playerName.length() > 0) {
            name = SaveData.playerName;
        }
        // charIndex gives the position in font.charset, the same index space that moveNameCursor
        // and buildName use.
        int defaultChar = font.charIndex('a');
        for (int j = nameChars.length - 1; j >= 0; j--) {
            if (name != null) {
                nameChars[j] = font.charIndex(name.charAt(j));
            } else {
                nameChars[j] = defaultChar;
            }
        }
    }

    /**
     * Maps each cell index back through font.charset, so the result always has exactly seven
     * characters.
     */
    private String buildName() {
        StringBuffer sb = new StringBuffer(nameChars.length);
        for (int j = 0; j < nameChars.length; j++) {
            sb.append(font.charset.charAt(nameChars[j]));
        }
        return sb.toString();
    }

    /**
     * Three-entry list over the Level's frame. The panel strips are redrawn with every content
     * repaint, and entries are 13 px apart from y 38.
     */
    private final void drawLongList(Graphics g) {
        if ((redrawFlags & 1) != 0) {
            menu.draw(g);
            for (int y = 23; y < 114; y += 3) {
                g.setClip(15, y, 99, 3);
                g.drawImage(menu.tiles[0], 15, y, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, 128, 128);
            g.drawImage(menu.tiles[4], 78, 25, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xee9900);
            g.fillRect(17, 34, 94, 1);
            g.fillRect(17, 107, 94, 1);
            font.drawString(title, 18, 23, false, g);
        }
        if ((redrawFlags & (1 | 4)) != 0) {
            int x = 25, y = 38;
            for (int j = 35; j < 107; j += 3) {
                g.setClip(21, j, 86, 3);
                g.drawImage(menu.tiles[0], 21, j, Graphics.TOP | Graphics.LEFT);
            }
            for (int i = 0; i < itemCount; i++) {
                if (selectedItem == i) {
                    g.setClip(0, 0, 128, 128);
                    g.drawImage(icons[2], 22, selectedItem * 13 + 38, Graphics.TOP | Graphics.LEFT);
                }
                font.drawString(items[i], x, y, false, g);
                y += 13;
            }
        }
    }

    /**
     * Full-screen backdrop, only on full redraws. Play and the ready screen skip it because the
     * Level or drawTitleMenu paints those themselves.
     */
    private final void drawBackdrop(Graphics g) {
        if ((redrawFlags & 1) != 0) {
            if (state == ST_BOOT) {
                g.setClip(0, 0, 128, 128);
                if (currentImage != null) {
                    drawBackground(0, 0, 128, 128, g);
                } else {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 128, 128);
                }
            } else if (state != ST_TITLE && state != ST_RELEASE_DONE) {
                drawBackground(0, 0, 128, 128, g);
            }
        }
    }

    /**
     * Erases a rectangle by redrawing currentImage at the origin through a clip, so only that area
     * changes; without an image it fills red. The clip is left set for the caller.
     */
    private void drawBackground(int x0, int y0, int w, int h, Graphics g) {
        g.setClip(x0, y0, w, h);
        if (currentImage != null) {
            g.drawImage(currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(0x881111);
            g.fillRect(x0, y0, w, h);
        }
    }

    /**
     * Option rows 13 px apart from y 28. The selected row gets the marker image, others an orange
     * bar, then drawMenuItem adds label and value.
     */
    private final void drawOptionButtons(Graphics gfx) {
        if ((redrawFlags & 1) != 0) {
            gfx.setClip(0, 0, 128, 128);
            font.drawString(title, 13, 7, false, gfx);
        }
        if ((redrawFlags & (1 | 4)) != 0) {
            int optionX = 19;
            int currentY = 28;
            int rowY = 28;
            gfx.setColor(0xcc6611);
            drawBackground(16, 28, 125, 91, gfx);
            gfx.setClip(0, 0, 128, 128);
            for (int i = 0; i < itemCount; i++) {
                if (selectedItem == i) {
                    gfx.drawImage(icons[2], 16, rowY, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Orange comes from the setColor call before the loop; drawBackground does not
                    // change the colour when it has an image.
                    gfx.fillRect(16, rowY, 85, 11);
                }
                drawMenuItem(i, optionX, currentY, gfx);
                currentY += 13;
                rowY += 13;
            }
        }
    }

    /**
     * Draws a label and, for the three known options, its value. The level option shows string 15
     * or 16 right-aligned at x 99; the two sound options show sprites[3] when on and sprites[2]
     * when off.
     */
    private void drawMenuItem(int i, int optionX, int currentY, Graphics gfx) {
        String menuItem = items[i];
        gfx.setClip(0, 0, 128, 128);
        font.drawString(menuItem, optionX, currentY, true, gfx);
        if (menuItem.equals(resources.strings[14])) {
            String levelValue = null;
            if (SaveData.level == 0) {
                levelValue = resources.strings[15];
            } else {
                levelValue = resources.strings[16];
            }
            font.drawString(levelValue, 99 - font.stringWidth(levelValue), currentY, true, gfx);
        } else if (menuItem.equals(resources.strings[13])) {
            gfx.fillRect(90, currentY, 11, 11);
            gfx.drawImage(sprites[SaveData.musicEnabled ? 3 : 2], 93, currentY + 3, Graphics.TOP | Graphics.LEFT);
        } else if (menuItem.equals(resources.strings[12])) {
            gfx.fillRect(90, currentY, 11, 11);
            gfx.drawImage(sprites[SaveData.sfxEnabled ? 3 : 2], 93, currentY + 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws lines one font row apart inside a clipped window and returns the offset actually used.
     * The caller's clip is saved and restored. Callers pass align 1, which equals
     * Graphics.HCENTER, so lines are centred in w.
     */
    private final int drawTextList(String[] items,
            int x, int y, int w, int h,
            int align,
            Graphics g, int offset, int fontH, int totalH) {
        int cx = g.getClipX(), gcy = g.getClipY(), cwidth = g.getClipWidth(), cheight = g.getClipHeight();
        // Negative offsets and text that fits reset to 0. If fewer than h pixels remain below the
        // offset it backs off one row per call. Example: 10 rows of 10 px in a 40-px window,
        // offset 70 becomes 60.
        if (offset < 0 || totalH <= h) {
            offset = 0;
        } else if ((totalH - offset) < h) {
            offset -= fontH;
        }
        int textX = x;
        int i;
        int cy = y - offset;
        g.setClip(x - 1, y, w + 2, h);
        for (i = 0; i < items.length; i++) {
            if (align == Graphics.RIGHT) {
                textX = w - font.stringWidth(items[i]);
            } else if (align == Graphics.HCENTER) {
                textX = x + (w - font.stringWidth(items[i])) / 2;
            }
            // Only lines whose top lies inside the window are drawn; the clip hides any overflow
            // at the bottom.
            if (cy >= y && cy <= y + h) {
                font.drawString(items[i], textX, cy, true, g);
            }
            cy += font.lineHeight + 1;
        }
        g.setClip(cx, gcy, cwidth, cheight);
        return (offset);
    }

    /**
     * Draws label/value rows with a divider under each and returns the clamped offset, using the
     * same rules as drawTextList. Rows advance by exactly fontH: lineHeight+1 to the divider, 1
     * more, plus extra.
     */
    private final int drawTable(String[][] items,
            int x, int y, int w, int h,
            Graphics g, int offset, int fontH, int totalH) {
        int extra = 0;
        int cx = g.getClipX(), gcy = g.getClipY(), cwidth = g.getClipWidth(), cheight = g.getClipHeight();
        // extra is the difference between the requested pitch and lineHeight+2. Example: fontH 13
        // with lineHeight 9 gives extra 2.
        if (fontH != font.lineHeight + 1 + 1) {
            extra = fontH - (font.lineHeight + 1 + 1);
        }
        if (offset < 0 || totalH <= h) {
            offset = 0;
        } else if ((totalH - offset) < h) {
            offset -= fontH;
        }
        int i;
        int cy = y - offset;
        g.setClip(x, y, w, h);
        for (i = 0; i < items.length; i++) {
            if (cy >= y && cy <= y + h) {
                font.drawString(items[i][0], x, cy, true, g);
                font.drawString(items[i][1], x + w - font.stringWidth(items[i][1]), cy, true, g);
            }
            int baseY0 = cy + (font.lineHeight + 1);
            // An empty value marks a heading; its divider is clipped to the label width before the
            // window clip is set again.
            if ("".equals(items[i][1])) {
                g.setClip(x - 1, y, font.stringWidth(items[i][0]), h);
                g.drawImage(sprites[7], x, baseY0, Graphics.TOP | Graphics.LEFT);
                g.setClip(x - 1, y, w, h);
            } else {
                g.drawImage(sprites[7], x, baseY0, Graphics.TOP | Graphics.LEFT);
            }
            // The divider is drawn even for rows outside the window; the clip keeps it off screen.
            cy = baseY0 + 1 + extra;
        }
        g.setClip(cx, gcy, cwidth, cheight);
        return (offset);
    }

    /**
     * Thumb of 8 px placed in proportion to offset/total along the track; nothing is drawn when
     * total is 0 or less, i.e. content fits.
     */
    private final void drawScrollBar(int offset, int total, int x, int y, int h, Graphics g) {
        int ey = y + h;
        if (total > 0) {
            h -= 8;
            // Example: track 72 leaves 64 px; offset 13 of total 52 gives 13*64/52 = 16, so y = 29
            // + 16 = 45. The *1000/1000 does not change the integer result.
            y = offset * h * 1000 / total / 1000 + y;
            // Keeps the thumb bottom within the track; at offset == total, y = 29 + 64 = 93 and 93
            // + 8 = 101, so it is set to 93.
            if (y + 8 >= ey) {
                y = ey - 8;
            }
            g.setClip(0, 0, 128, 128);
            g.drawImage(sprites[1], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Public so the Level can send the game back to the main menu through the normal transition.
     */
    public final void openMainMenu() {
        nextState = ST_MAIN_MENU;
        setState();
    }

    /**
     * Shows at most seven entries. Once the cursor passes row 6 the window slides so the selection
     * is the last visible row. Example: selectedItem 8 gives pos 2, showing entries 2 to 8 with
     * the marker on the seventh row.
     */
    private final void drawScrollList(Graphics g) {
        if ((redrawFlags & 1) != 0) {
            g.setClip(0, 0, 128, 128);
            font.drawString(title, 13, 7, false, g);
        }

        if ((redrawFlags & (1 | 4)) != 0) {
            int optionX = 19, currentY = 28;
            drawBackground(16, 28, 125, 91, g);
            int pos = 0;
            // pos stays 0 for selections 0 to 6, so short lists never slide.
            if (selectedItem >= 7) {
                pos = selectedItem - 7 + 1;
            }
            int rows = 7 + pos > itemCount ? itemCount : 7 + pos;
            for (int i = 0 + pos; i < rows; i++) {
                if (selectedItem == i) {
                    g.setClip(0, 0, 128, 128);
                    g.drawImage(icons[2], 16, (selectedItem - pos) * (13 + extraRowSpacing) + 28, Graphics.TOP | Graphics.LEFT);
                }
                font.drawString(items[i],
                        optionX, currentY, false, g);
                currentY += 13 + extraRowSpacing;
            }
        }
    }

    /**
     * Ten-row ranking table using the shared 13-px layout. Example: 130 px of rows in a 78-px
     * window lets the offset reach 52.
     */
    private final void drawRankTable(Graphics g) {
        if ((redrawFlags & 1) != 0) {
            g.setClip(0, 0, 128, 128);
            font.drawString(title, 13, 7, false, g);
        }

        if ((redrawFlags & (1 | 4)) != 0) {
            int f = 13;
            int h = 6 * f;
            scrollOffset += (scrollDir * f);
            int t = rows.length * f;
            int x = 19;
            int y = 28;

            int w = 80;
            if ((redrawFlags & 4) != 0) {
                drawBackground(x, y, w, 77, g);
                drawBackground(111, 29, 9, 72, g);
            }
            scrollOffset = drawTable(rows, x, y, w, h, g, scrollOffset, f, t);
            drawScrollBar(scrollOffset, t - h,
                    111, 29, 72, g);
        }
    }

    /**
     * Help-text window at (19,28) using the auto-scroll offset, with two centred buttons below.
     * The buttons are 14 px apart from y 79, centred on x = 58, between rules at y 77 and 91.
     */
    private void drawOptions(Graphics gfx) {
        if ((redrawFlags & 1) != 0) {
            gfx.setClip(0, 0, 128, 128);
            font.drawString(title, 13, 7, false, gfx);
        }
        if ((redrawFlags & (1 | 4)) != 0) {
            int v = visibleRows;
            int f = font.lineHeight + 1;
            int h = v * f;
            int t;
            scrollOffset += (scrollDir * f);
            t = lines.length * f;
            int x = 19, y = 28, w = 80;

            if ((redrawFlags & 4) != 0) {
                drawBackground(x, y, w, h, gfx);
            }

            // Key scrolling is overridden here; updateScroll alone sets the offset on these
            // screens.
            scrollOffset = scrollTarget;
            scrollOffset = drawTextList(lines, x, y, w, h, 1, gfx, scrollOffset, f, t);
            int centerX = 58;
            int listStartY = 79;
            int currentY = listStartY;
            int optionHeight = 14;
            int x0 = 16;
            int baseY0 = listStartY;
            drawBackground(x0, listStartY, 125, 91, gfx);
            gfx.setClip(0, 0, 128, 128);
            gfx.setColor(0xee9900);
            gfx.fillRect(16, 77, 85, 1);
            gfx.fillRect(16, 91, 85, 1);
            for (int i = 0; i < itemCount; i++) {
                if (selectedItem == i) {
                    gfx.setClip(0, 0, 128, 128);
                    gfx.drawImage(icons[2], x0, selectedItem * optionHeight + baseY0, Graphics.TOP | Graphics.LEFT);
                }
                int optionTextX = centerX - font.stringWidth(items[i]) / 2;
                font.drawString(items[i],
                        optionTextX, currentY, false, gfx);
                currentY += optionHeight;
            }
        }
    }

    /**
     * Empty placeholder called before each screen's drawer.
     */
    private void drawNone(Graphics g) {
    }

    // soft keys
    private void drawSoftKeys(Graphics g) {
        // After a paint that zeroed the flags nothing is redrawn, so the icons are drawn only
        // along with a screen repaint.
        if (redrawFlags == 0) {
            return;
        }
        if (hasLeftCommand) {
            g.setClip(0, 0, 128, 128);
            g.drawImage(icons[0], 11, 116, Graphics.TOP | Graphics.LEFT);
        }
        if (hasRightCommand) {
            g.setClip(0, 0, 128, 128);
            g.drawImage(icons[1], 115, 116, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Called from outside the loop. During play it opens the ST_MENU_GAMES list. Elsewhere it
     * re-enters the current state so the screen and commands are rebuilt. ST_PENDING is skipped
     * because nextState = ST_PENDING would keep the machine in transit forever.
     */
    public void pause() {
        if (state == ST_TITLE) {
            returnToMenu();
        } else if (state != ST_PENDING) {
            nextState = state;
            setState();
        }
    }

    /**
     * menu.reset runs before setState so the Level is reset whether or not the list is later
     * shown.
     */
    private void returnToMenu() {
        nextState = ST_MENU_GAMES;
        menu.reset();
        setState();
    }

    /**
     * Stops sound and sets ST_QUIT, so run() leaves its loop, saves and calls exitApp from the
     * loop thread.
     */
    public final void stop() {
        if (sound != null) {
            sound.stopAll();
        }
        state = ST_QUIT;
    }

    // ------------------------------------------------------------------------
    // app interface
    // ------------------------------------------------------------------------
    public final void onKeyPressed(int keyCode) {
        // Stores the key for handleInput and wakes the frame wait, so the key is acted on within
        // the current frame.
        pendingKey = keyCode;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public final void onKeyReleased(int keyCode) {
        // Same as onKeyPressed for releases; a release overwrites an unhandled earlier release.
        pendingReleaseKey = keyCode;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // Soft-key commands take the same path as FIRE: stored, then handled by handleInput on the
        // loop thread.
        pendingCommand = c;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Installs the left command from getCurrentCommand plus one state-specific right command and
     * records which exist for the icons. setState has already cleared the canvas commands, so a
     * screen shows only its own.
     */
    private final void updateCommands() {
        hasLeftCommand = false;
        hasRightCommand = false;
        Command command = getCurrentCommand();
        if (command != null) {
            canvas.addCommand(command);
            hasLeftCommand = true;
        }
        // States not listed, such as the help screens and name entry, get no right command.
        switch (state) {
            case ST_MENU:
                canvas.addCommand(cmdHidden);
                hasRightCommand = true;
                break;
            case ST_MAIN_MENU:
                canvas.addCommand(cmdQuit);
                hasRightCommand = true;
                break;
            case ST_CREDITS:
            case ST_INSTRUCTIONS:
            case ST_RANKINGS:
            case ST_GRID_LEVEL:
            case ST_LEVEL_CHOICE:
            case ST_TITLE_PROMPT:
            case ST_FREE_SCORE:
            case ST_ABOUT:
            case ST_RELEASE:
            case ST_RELEASE_DONE:
            case ST_TOPIC_DONE:
                canvas.addCommand(cmdReturn);
                hasRightCommand = true;
                break;
            case ST_OPTIONS:
                canvas.addCommand(cmdSkip);
                hasRightCommand = true;
                break;
            case ST_TITLE:
                canvas.addCommand(cmdBack);
                hasRightCommand = true;
                break;
            case ST_SCORE_TABLE:
                canvas.addCommand(cmdReturn);
                hasRightCommand = true;
                break;
            case ST_STAGE_PERFORM:
                canvas.addCommand(cmdReturn);
                hasRightCommand = true;
                break;
            // The right Return command is added only when the screen has no left command.
            case ST_PRESENT:
                if (!hasLeftCommand) {
                    canvas.addCommand(cmdReturn);
                    hasRightCommand = true;
                }
                break;
        }
    }

    /**
     * The command that FIRE and the left soft key trigger in each state; other states return null
     * and FIRE there does nothing.
     */
    private final Command getCurrentCommand() {
        Command command = null;
        switch (state) {
            case ST_MAIN_MENU:
            case ST_MENU_GAMES:
            case ST_GRID_LEVEL:
            case ST_LEVEL_CHOICE:
            case ST_TITLE_PROMPT:
            case ST_HELP_BRIEF:
            case ST_OPTION_TAB:
            case ST_DIALOG:
            case ST_CONTINUE:
            case ST_PLAY_BUTTON:
            case ST_GRID_DIFF:
            case ST_ITEM_TAB:
            case ST_DIALOG_BONUS:
                command = cmdOk;
                break;
            case ST_OPTIONS:
                command = cmdToggle;
                break;
            case ST_NAME_ENTRY:
                command = cmdConfirm;
                break;
            case ST_SCORE_TABLE:
            case ST_STAGE_PERFORM:
            case ST_FREE_SCORE:
            case ST_ABOUT:
                command = cmdAction;
                break;
            case ST_RELEASE_DONE:
                command = cmdSave;
                break;
            case ST_PRESENT:
                command = cmdAction;
                break;
        }
        return command;
    }

    /**
     * Saves only when the Level reports changes; called by run() after the loop ends.
     */
    public void saveProgress() {
        if (menu.dirty) {
            menu.saveState();
            SaveData.saveData();
        }
    }

    /**
     * Stores the round's result in stage slot lastSlot-1. lastSlot must be at least 1, which
     * onRoundEnd ensures by incrementing it before afterRound calls this.
     */
    public void recordResult() {
        int j = SaveData.lastSlot - 1;
        SaveData.stageUnlocks[j] = rank + 1;
        SaveData.stageStars[j] = bestTime;
        SaveData.stageTimes[j] = bonusTime;
        SaveData.stageScores[j] = totalBonus;
        SaveData.saveData();
    }

    /**
     * Clears the Level's progress and requests collection; images are left to releaseAssets.
     */
    private final void releaseResources() {
        menu.clearProgress();
        System.gc();
    }

    /**
     * Public so the Level can ensure the cursor images exist; loads only when icons is null.
     */
    public void loadIcons() {
        if (icons == null) {
            icons = resources.loadCursorImages();
        }
    }

    /**
     * Loads each image group only when null, so a call after releaseAssets reloads sprites and
     * decorImages while icons is kept.
     */
    private void loadAssets() {
        if (icons == null) {
            icons = resources.loadCursorImages();
        }
        if (sprites == null) {
            sprites = resources.loadButtonImages();
        }
        if (decorImages == null) {
            decorImages = resources.loadTitleImages();
        }
    }

    /**
     * Same 13-px table layout as the other result screens, used for the score table and the
     * single-row stage result.
     */
    private void drawScoreTable(Graphics g) {
        if ((redrawFlags & 1) != 0) {
            g.setClip(0, 0, 128, 128);
            font.drawString(title, 13, 7, false, g);
        }
        if ((redrawFlags & (1 | 4)) != 0) {
            int f = 13;
            int h = 6 * f;
            scrollOffset += (scrollDir * f);
            int t = rows.length * f;
            int x = 19;
            int y = 28;
            int w = 80;
            if ((redrawFlags & 4) != 0) {
                drawBackground(x, y, w, 77, g);
                drawBackground(111, 29, 9, 72, g);
            }
            scrollOffset = drawTable(rows, x, y, w, h, g, scrollOffset, f, t);
            drawScrollBar(scrollOffset, t - h,
                    111, 29, 72, g);
        }
    }

    // ------------------------------------------------------------------------
    // level support
    // ------------------------------------------------------------------------

    public void onRoundEnd() {
        // Called when a round ends. Outside continue-game mode the slot counter advances, and from
        // slot 3 on the flag in SaveData.language is set and saved. Every path ends in afterRound.
        releaseResources();
        if (!menu.continueGame) {
            SaveData.lastSlot++;
            if (SaveData.lastSlot >= 3) {
                SaveData.language = 1;
                SaveData.saveData();
                afterRound();
            } else {
                afterRound();
            }
        } else {
            afterRound();
        }
    }

    /**
     * Only when SaveData.stage is 1 are the three stored stage scores summed and checked with
     * tryQualify; otherwise qualified is false. Both paths open ST_ABOUT.
     */
    private void evaluateQualify() {
        if (SaveData.stage == 1) {
            int s = 0;
            for (int j = 0; j < 3; j++) {
                s = s + SaveData.stageScores[j];
            }

            if (tryQualify(s)) {
                qualified = true;
            } else {
                qualified = false;
            }
        } else {
            qualified = false;
        }
        nextState = ST_ABOUT;
        setState();
    }

    /**
     * Pulls the four values from the Level. A fresh game is ranked and recorded, then shows
     * ST_SCORE_TABLE or, when entry 0 placed last, ST_FREE_SCORE. Continue mode shows only
     * ST_STAGE_PERFORM.
     */
    private final void afterRound() {
        menu.loadScores(scores);
        if (!menu.continueGame) {
            qualified = false;
            computeRanking();
            recordResult();
            if (!isTopThree) {
                nextState = ST_SCORE_TABLE;
                setState();
            } else {
                nextState = ST_FREE_SCORE;
                setState();
            }
        } else {
            qualified = false;
            nextState = ST_STAGE_PERFORM;
            setState();
        }
    }

    /**
     * Sorts the four values ascending while carrying their entry index, finds entry 0's place and
     * computes the time and place bonuses.
     */
    private void computeRanking() {
        int j = 0;
        while (j < 4) {
            rankings[j][0] = j;
            rankings[j][1] = scores[j];
            j++;
        }
        j = 0;
        // Selection sort: each pass finds the smallest remaining value with a strict comparison
        // and swaps both columns.
        while (j < 4 - 1) {
            int least = rankings[j][1];
            int leastIdx = j;
            int k = j + 1;
            while (k < 4) {
                if (least > rankings[k][1]) {
                    least = rankings[k][1];
                    leastIdx = k;
                }
                k++;
            }
            int tmp = rankings[j][1];
            rankings[j][1] = rankings[leastIdx][1];
            rankings[leastIdx][1] = tmp;
            int idx = rankings[j][0];
            rankings[j][0] = rankings[leastIdx][0];
            rankings[leastIdx][0] = idx;
            j++;
        }
        // rank is the sorted position of entry 0, e.g. values {80, 70, 90, 60} put entry 0 at rank
        // 2.
        rank = 0;
        j = 0;
        while (j < 4) {
            if (rankings[j][0] == 0) {
                rank = j;
                break;
            }
            j++;
        }
        // Only rank 3, the last of four, sets isTopThree and the saved flag.
        if (rank >= 3) {
            isTopThree = true;
            SaveData.language = 1;
            SaveData.saveData();
        } else {
            isTopThree = false;
        }
        // Reads elapsed as minutes above the last two decimal digits and seconds in them. For
        // example, 130 gives 1*60 + 30 = 90 s, then 90000 ms.
        int t = menu.elapsed / 100 * 60 + menu.elapsed % 100;
        t *= 1000;
        bestTime = rankings[rank][1];
        // Example: t 90000 and bestTime 75000 give (15000)/100 = 150, doubled to 300; a negative
        // difference becomes 0.
        bonusTime = (t - bestTime) / 100;
        if (bonusTime <= 0) {
            bonusTime = 0;
        }
        bonusTime <<= 1;
        totalBonus = 0;
        // Place bonus 5000, 3000 or 1000 for ranks 0 to 2 and none for rank 3, so rank 0 with the
        // example above totals 5300.
        switch (rank) {
            case 0:
                totalBonus = 5000;
                break;
            case 1:
                totalBonus = 3000;
                break;
            case 2:
                totalBonus = 1000;
                break;
            default:
                break;
        }
        totalBonus += bonusTime;
    }

    /**
     * In the main menu the move goes through ST_MAIN_MOVE to apply on the next frame; elsewhere it
     * applies at once. Both paths request a content repaint.
     */
    private void setSelection(int position) {
        if (state == ST_MAIN_MENU) {
            pendingItem = position;
            state = ST_MAIN_MOVE;
            redrawFlags |= (4);
        } else {
            selectedItem = position;
            redrawFlags |= (4);
        }
    }

    /**
     * Starts a transition to nextState. It parks the machine in ST_PENDING, clears per-screen
     * text, cursors and scroll state, requests a full redraw and removes all commands.
     * currentImage, scrollTarget and visibleRows are kept.
     */
    private final void setState() {
        state = ST_PENDING;
        lines = null;
        items = null;
        title = null;
        scrollOffset = 0;
        scrollDir = 0;
        selectedItem = 0;
        pendingItem = 0;
        nameCursor = 0;
        lastTick = 0;
        extraRowSpacing = 0;
        redrawFlags = 1;
        canvas.setActive(false);
        stateEntered = false;
        canvas.clearCommands();
    }

    /**
     * Returns 1 without any call when Demo-code is missing or empty. Otherwise it fills an SM with
     * the Demo-number property as destination and the code as data and passes it to SMS.send. It
     * returns 0 if that completes and 1 on any exception.
     */
    private int sendSms(String demoCode) {
        if (demoCode == null || demoCode.equals("")) {
            return 1;
        }
        try {
            String phone = midlet.getAppProperty("Demo-number");
            SM sms = new SM();
            sms.setDestAddress(phone);
            sms.setData(demoCode);
            SMS.send(sms);
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    // joins the demo text blocks with the demo code, number and price
    private void buildDemoItems() {
        // Built once and cached until releaseAssets. The array holds four text blocks plus the
        // three descriptor values, which is the +3 in its length.
        if (demoItems == null) {
            Object[] data = resources.loadDemoTexts();
            String[] beforeCode = (String[]) data[2];
            String[] beforeNumber = (String[]) data[3];
            String[] beforePrice = (String[]) data[4];
            String[] trailer = (String[]) data[5];
            demoItems = new String[beforeCode.length + beforeNumber.length + beforePrice.length + trailer.length + 3];
            int pos = 0;
            for (int j = 0; j < beforeCode.length; j++) {
                demoItems[pos++] = beforeCode[j];
            }
            // getAppProperty returns null for a missing attribute, and that null is stored as the
            // line.
            demoItems[pos++] = midlet.getAppProperty("Demo-code");
            for (int j = 0; j < beforeNumber.length; j++) {
                demoItems[pos++] = beforeNumber[j];
            }
            demoItems[pos++] = midlet.getAppProperty("Demo-number");
            for (int j = 0; j < beforePrice.length; j++) {
                demoItems[pos++] = beforePrice[j];
            }
            demoItems[pos++] = midlet.getAppProperty("Demo-price");
            for (int j = 0; j < trailer.length; j++) {
                demoItems[pos++] = trailer[j];
            }
        }
        lines = demoItems;
        title = resources.strings[84];
    }

    /**
     * Byte codes for the screen states; only distinctness matters. ST_PENDING is the transit state
     * setState parks in, and update copies nextState into state from it.
     */
    private final static byte ST_PENDING = 0;
    private final static byte ST_BOOT = 1;
    private final static byte ST_SPLASH = 2;
    private final static byte ST_INIT = 3;
    private final static byte ST_MENU = 4;
    private final static byte ST_MAIN_MENU = 5;
    private final static byte ST_MAIN_MOVE = 6;
    private final static byte ST_CREDITS = 7;
    private final static byte ST_INSTRUCTIONS = 8;
    private final static byte ST_OPTIONS = 9;
    private final static byte ST_RANKINGS = 10;
    private final static byte ST_TITLE = 11;
    private final static byte ST_MENU_GAMES = 12;
    private final static byte ST_NEW_GAME = 13;
    private final static byte ST_NAME_ENTRY = 14;
    private final static byte ST_CONGRATS = 15;
    /**
     * The run loop checks for this value and exits, then saves and calls exitApp.
     */
    private final static byte ST_QUIT = 16;
    private final static byte ST_GRID_LEVEL = 21;
    private final static byte ST_SCORE_TABLE = 22;
    private final static byte ST_LEVEL_CHOICE = 24;
    private final static byte ST_STAGE_PERFORM = 25;
    private final static byte ST_TITLE_PROMPT = 26;
    private final static byte ST_HELP_BRIEF = 27;
    private final static byte ST_FREE_SCORE = 28;
    private final static byte ST_ABOUT = 29;
    private final static byte ST_OPTION_TAB = 30;
    private final static byte ST_DIALOG = 31;
    private final static byte ST_CONTINUE = 32;
    private final static byte ST_PLAY_BUTTON = 33;
    private final static byte ST_RELEASE = 34;
    private final static byte ST_RELEASE_DONE = 35;
    private final static byte ST_GRID_DIFF = 36;
    private final static byte ST_ITEM_TAB = 37;
    private final static byte ST_PRESENT = 38;
    private final static byte ST_DIALOG_BONUS = 39;
    private final static byte ST_TOPIC_PLAY = 40;
    private final static byte ST_TOPIC_DONE = 41;
}
