/*
 * Runs a portrait-only, lane-crossing frog game on a MIDP Canvas, covering the splash, menus,
 * levels, pause, scoreboard and exit screens. The constructor loads saved records, maps keys and
 * starts a thread. Its run() loop turns the key bits set by keyPressed and keyReleased into
 * one-frame flags, then requests a repaint at most every 30 ms or so. paint() calls
 * drawCurrentScreen under the canvas lock, which picks one draw method from screenState; each of
 * these both renders its screen and reacts to input, moving on through setScreenState. The screens
 * share menuSelection, lastKey, the pressed flags, the curtain fields and the single background
 * slot images[TITLE_BG], which screen changes free and reload. Scores and settings live in one
 * record written by saveRecords and read by loadRecords.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * This represents the main game screen.
 */
final public class FroggerCanvas 
    extends Canvas   // a Canvas lets us draw directly to the screen
    implements Runnable, // each canvas has its own thread (using Runnable)
               PlayerListener // frees finished sounds, see playerUpdate()
 {
    // screen states
    private static final byte PRELOAD_STATE=0, NEWGAME_STATE=1, MAINMENU_STATE=2, GAME_STATE=3,
        GAMEOVER_STATE=4, OPTIONS_STATE=5, CONFIRMQUIT_STATE=6, ABOUT_STATE=7, HELP_STATE=8,
        PAUSE_STATE=9, SCOREBOARD_STATE=10, INTERRUPTED_STATE=16, NOORIENTATION_STATE=17,
        MOREGAMES_STATE=18, BACK_STATE=19, FADEOUT_STATE=20, ENDSCREEN_STATE=21;
    // bit positions in keyBits
    private static final int KEY_UP=1, KEY_DOWN=2, KEY_LEFT=3, KEY_RIGHT=4, KEY_SELECT=5;
    // indexes into keyCodes
    private static final int LEFT_SOFTKEY=0, RIGHT_SOFTKEY=1;
    // slots in images[]
    private static final int LOGO=0, FONT_6=1, FONT_10=2, TITLE_BG=3, BUTTONSMALL=4, BUTTONSMALL_LIT=5,
        BOTTOM_LOGO=7, CHECK_BTN=8, BACK_BTN=9, PAUSE_BTN=10, FROG=13, LIFE=14, LEVEL_SPRITES=15,
        TREE=25, MOREGAMES_IMG=28, TXT_PLAY=31, TXT_OPTIONS=33, TXT_MUSIC=34, TXT_SOUND=35,
        TXT_HELP=37, TXT_ABOUT=38, TXT_ON=39, TXT_OFF=40, TXT_QUIT=41, TXT_RESUME=42,
        TXT_REALLYQUIT=43, TXT_PAUSED=44, BUTTONBIG=47, BUTTONBIG_LIT=48, EXIT_BTN=49;

    /**
     * Passed to Display.getDisplay for vibration, for showing the name box and switching back, and
     * handed to the manager built in drawEndScreen.
     */
    private Main main; // main class of our app
    
    /**
     * Created with this canvas as its Runnable and started as the constructor's last step, so
     * run() sees every field the constructor sets.
     */
    private Thread gameThread=new Thread(this); // game thread, see: run()
    /**
     * Seeded from the clock, so lane speeds and sprite picks differ from run to run; read only
     * through randomInt.
     */
    private Random random=new Random(System.currentTimeMillis()); // generator
    
    /**
     * Kept in step by the constructor, showNotify and sizeChanged; run() compares width with
     * height each frame to detect landscape.
     */
    private int screenWidth, screenHeight; // screen dimensions
    private int halfWidth,halfHeight; // screen dimensions divided by two
    private boolean debugMode; // debug toggle: shows FPS, ignores deaths, allows skipping a level
    /**
     * Counts how many steps of the debug key sequence have been matched in a row, from 0 to 8; a
     * newly pressed direction that is not the expected next step puts it back to 0.
     */
    private int comboStep=0; // to tick thru combo digits
    
    // images. these will be stored here and shown based on our drawing flow
    public Image[] images; // created in loadStageAssets()
    /**
     * Built in loadStageAssets only when checkUnicode fails, which is also the only case in which
     * fontMode is 1, so drawBitmapText reads them only in the mode in which they exist.
     */
    private Image[] blackGlyphs=null, // for custom fonts
        whiteGlyphs=null,
        blueGlyphs=null;
    
    private Font font; // proportional, plain, medium
    
    /**
     * With mixing, the slots match soundNames by index; without mixing, playSound reuses slot 0
     * for a fresh player every time.
     */
    private Player music, // background midi music
                   sounds[]=new Player[7]; // sound effects
    /**
     * playSoundIndex takes these indexes: drawLevel plays 0 on every fourth hop and 1 on the
     * others, 2 when a frog reaches a home, 3 on a death and 6 when time runs out. Each name is
     * also the file name under /sounds/.
     */
    public static final String[] soundNames={"frog","hop",
                               "hallelujah","squash","splash",
                               "extra","time"};
    
    private boolean unicodeSupported=true;
    /**
     * Set once in the constructor from checkUnicode. Mode 0 lets drawBitmapText call drawString
     * directly; mode 1 makes it draw the listed characters from the generated glyph images.
     */
    private int fontMode=0; // 0=smooth font, 1=bitmap font
    /**
     * paint() increments frameCount on every call. Once fpsTimer is a second old, it copies the
     * count into fps and starts counting again.
     */
    private int fps=0,frameCount=0; // for tracking frame updates
    private long fpsTimer; // timer
    // controls/input related
    private int pointerX, pointerY, dragDeltaX, dragDeltaY; // touchscreen
    private boolean pointerDown;
    /**
     * keyState holds only the bits that went down since the previous frame, so wasPressed is true
     * for one frame per press. prevKeyState holds all bits down at the latest frame, so isHeld
     * stays true on every frame a key is held.
     */
    private int keyState, prevKeyState, // keys newly pressed this frame / keys held
                lastKey; // most recent value in keyPressed()
    /**
     * Filled by initKeys. run() writes a soft-key entry into lastKey when a bottom corner is
     * tapped, so touch and keys take the same path through the screens.
     */
    private int[] keyCodes;
    // per-frame direction flags: pressedUp/pressedDown come from the up/down keys,
    // pressedLeft/pressedRight from the left/right keys
    private boolean pressedUp, pressedDown, pressedLeft, pressedRight,
                    pressedFire;
    /**
     * Assigned only in setScreenState, which also saves the old value in previousState.
     */
    private byte screenState; // what to show onscreen
    /**
     * In the menus this is the highlighted item and in the help page the first visible line. In
     * drawMainMenu the value 5 stands for the exit path taken by the left soft key.
     */
    private int menuSelection=0; // scope depends on current screen
    /**
     * Counts finished stages of loadStageAssets, from 0 to 6. The splash loading bar is
     * 172*loadStage/6 pixels wide, so after stage 3 it fills 86 of 172.
     */
    private int loadStage=0; // how many assets preloaded
    /**
     * Grows by one per drawGameScreen call. drawLevel advances lane sprite frames when the count
     * is a multiple of 4, and the frog's frames when it is a multiple of 2.
     */
    private long tickCount=0; // tick counter, toggles sprite animation
    /**
     * splashEndTime ends the logo wait and the fade-out screen. levelStartTime starts the
     * two-minute timeLimit, stateStartTime marks when a pause began, and deadlineTime is the
     * moment by which the next hop must happen.
     */
    private long splashEndTime, levelStartTime, stateStartTime, 
                 timeLimit, deadlineTime;
    /**
     * saveRecords writes the first three to the record store and loadRecords reads them back.
     * useAmrFormat makes loadSound and playSound open .amr files as audio/amr instead of .wav
     * files.
     */
    private boolean musicOn=true, sfxOn=true, vibrateOn=true, useAmrFormat=false;
    /**
     * Decides whether sounds are preloaded into their own slots and started by playSoundIndex, or
     * played one at a time through playSound; it also gives the options menu its music entry.
     */
    private boolean mixingSupported=false; // see constructor below
    /**
     * Set by the name box's OK command on the UI thread and cleared by run(), which then saves the
     * new score and opens the scoreboard outside paint().
     */
    private boolean scoreboardPending=false;
    private int score; // overall score
    /**
     * Three entries, kept best first by the insertion in saveRecords; highNames holds the matching
     * initials at the same index.
     */
    private int[] highScores;
    private String[] highNames; // for scores display
    private FroggerCanvas self;
    /**
     * Limited to 6 characters. Every saveRecords call reads its text, but the text is only stored
     * when a score is being inserted.
     */
    private TextBox nameBox=new TextBox("Enter your initials","",6,TextField.ANY); // asks for the initials of a new high score
    private String[] textLines=null;
    /**
     * logoPosition[0] is the horizontal centre of both logos and logoPosition[1] the top of the
     * upper logo. drawLogoIntro places the lower logo by mirroring that value, so both logos move
     * apart and back together at once.
     */
    private int logoPosition[]=new int[2], // upper left corner 
                logoVelocity[]=new int[2]; // for logo animation
    private byte logoState; // 0 is vertical dropdown, 1 is vertical dropup, 2 is logo waiting and horizontal slide
    private boolean slideActive=false; // for performing animation
    /**
     * The curtain shared by the menu and game screens: two black bars slideOffset wide close in
     * from the sides while slideActive is set, speeding up by slideAcceleration per frame up to
     * slideMaxSpeed. They open again once it is cleared. The constructor starts slideOffset at
     * halfWidth, so the first curtained screen opens from fully covered.
     */
    private int slideOffset, slideVelocity, slideAcceleration, slideMaxSpeed;

    /**
     * The item list from /text/english.txt, read when the splash ends. The menus take entries by
     * position: 7, 8 and 9 for the music, sound and vibrate labels, with 10 or 11 appended for on
     * or off.
     */
    private String[] stringTable=null;
    
    /**
     * Sequence 0 is the single standing frame and sequence 1 the four-step hop; drawLevel switches
     * back to sequence 0 once a hop's last frame has been shown.
     */
    public static final int[][] frameSequences={
        {0},{0,1,2,1},{0,1,2} 
    };
    /**
     * frameIndex 1 marks a hop in progress, during which drawLevel refuses another hop.
     */
    public int frameIndex=0; // current frame sequence of the frog, see frameSequences
    /**
     * levelIndex counts completed levels without bound, while the layouts and level rules use
     * levelIndex%4. lives starts at 3, and the game-over panel shows once it reaches 0.
     */
    public int levelIndex,lives; 
    /**
     * frogState is the facing: 3 up, 0 down, 1 left, 2 right. activeFrog is the frog in play, and
     * the value 5 means all homes are filled. laneSpacing is the pixel gap between sprites in a
     * lane, and difficulty (1 to 8) caps lane speed at 2*difficulty.
     */
    public int frogState, activeFrog,laneSpacing,difficulty;
    /**
     * frogs holds one sprite per home. cars holds the 15 lane sprites, with three parallel arrays
     * indexed by slot: carDirections (1 moves left, 2 moves right), carImages (offset from
     * LEVEL_SPRITES) and carSpeeds (pixels per frame).
     */
    public Sprite[] frogs,cars;
    public int[] carDirections,carImages,carSpeeds;
    /**
     * One flag per home slot, cleared by loadLevel and set when a frog is parked there.
     */
    public boolean[] safeSlots;
    /**
     * hopCount picks the hop sound every fourth hop. frogFloorY is the start row, 22 pixels below
     * the last lane loadLevel builds, and also the lowest y the frog may take.
     */
    public int hopCount,frogFloorY;
    /**
     * While touchMode is set, goStandby does not pause the game; showNotify sets it false.
     * hasPointerEvents is read once from the device in the constructor and chooses the touch
     * controls and prompts.
     */
    public boolean touchMode=false,hasPointerEvents=false;
    /**
     * Saved by setScreenState. drawInterrupted and the orientation check return to it, and
     * backToMenu reads it to choose between the options menu and the main menu.
     */
    public byte previousState=0;
    
    /**
     * Written by keyPressed and keyReleased on the event thread and read once per frame by run();
     * resetInput clears its bits.
     */
    private int keyBits=0;

    /** characters that get generated bitmap glyphs, see buildBitmapFont() **/
    private static final char[] hebrewGlyphs={
        '\u05b0', '\u05b1', '\u05b2', '\u05b3', '\u05b4', '\u05b5', '\u05b6', '\u05b7',
        '\u05b8', '\u05b9', '\u05bb', '\u05bc', '\u05bd', '\u05be', '\u05bf', '\u05c0', '\u05c1', '\u05c2',
        '\u05c3', '\u05d0', '\u05d1', '\u05d2', '\u05d3', '\u05d4', '\u05d5', '\u05d6', '\u05d7', '\u05d8',
        '\u05d9', '\u05da', '\u05db', '\u05dc', '\u05dd', '\u05de', '\u05df', '\u05e0', '\u05e1', '\u05e2',
        '\u05e3', '\u05e4', '\u05e5', '\u05e6', '\u05e7', '\u05e8', '\u05e9', '\u05ea', '\u05f0', '\u05f1',
        '\u05f2', '\u05f3', '\u05f4'
    };

    /**
     * Added to the y position of each entry on the more-games screen; drawMoreGames changes it in
     * 16-pixel steps.
     */
    public int scrollX=50;
    /**
     * Row n lists the sprite files in the folder named n, which loadLevel loads into LEVEL_SPRITES
     * onward in this order. carImages refers to these positions, and the first entries of each row
     * are the ones drawLevel lets the frog ride.
     */
    public static final String[][] levelSpriteNames={
        {"log","largelog","motorcycle","bluecar","bluetruck","dozer",
                           "greentruck","redcar","redtruck","yellowtruck",},
        {"brownCroc","greenCroc","turtle","elephant","fox","lion"},
        {"lizard","devil","ghost1","ghost2","green","zombie"},
        {"brownPlane","greenPlane","gray","greenAlien","redAlien"},
        {"step1","step2","step1","step3","ufo","step1"}
    };
    /**
     * Static, so they outlive this canvas. configHashTable carries settings to the manager built
     * in drawEndScreen, vservMidlet is the MIDlet handed to it, and isEndInstanceRunning stops a
     * second one from being built.
     */
    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    static boolean isEndInstanceRunning;
    
    /**
     * This function shows a message to warn user about the need to switch 
     * to portrait mode before the application would be playable
     * @param g 
     */
    private void drawUnsupportedOrientation(Graphics g) {
        // The value 0xff fills the screen pure blue. The two lines share the centre point, one
        // anchored by its bottom and one by its top, so they sit just above and below it.
        fillScreen(g,0xff);
        g.setColor(0xffffff);
        g.drawString("Unsupported Orientation", halfWidth, halfHeight, Graphics.BOTTOM|Graphics.HCENTER);
        g.drawString("Please switch to portrait mode", halfWidth, halfHeight, Graphics.TOP | Graphics.HCENTER );
    }
    
    /**
     * Shows the interruption notice and returns to the previous state on fire or touch
     * @param g 
     */
    private void drawInterrupted(Graphics g) {
        // Uses the same two-line layout as drawUnsupportedOrientation, with the prompt chosen by
        // hasPointerEvents.
        fillScreen(g,0xff);
        g.setColor(0xffffff);
        g.drawString("Interrupted", halfWidth, halfHeight, Graphics.BOTTOM|Graphics.HCENTER);
        g.drawString((hasPointerEvents?"Touch screen to continue":"Press fire to continue"), 
                halfWidth, halfHeight, Graphics.TOP | Graphics.HCENTER );
        // Leaves for previousState and clears the flags, so the press that resumes does not also
        // act on the restored screen in the same frame.
        if(pressedFire||pointerDown) {
            setScreenState(previousState);
            pressedFire=false; pointerDown=false;
        }
    }
    
    /**
     * Stops all audio and pauses a running game
     */
    private void goStandby() {
        // Called from hideNotify and from run() when the screen turns landscape.
        log("GOING STANDBY");
        stopMusic();
        // stopSound keeps each effect player so it can start again later; only the music player is
        // released here.
        for(byte sx=0;sx<sounds.length;sx++) {
            stopSound(sx);
        }
        // A running or paused game drops to the pause menu. stateStartTime is taken so
        // drawPauseMenu can add the paused time back to the level clocks on resume.
        if((screenState==GAME_STATE||screenState==PAUSE_STATE)&&!touchMode) {
            setScreenState(PAUSE_STATE);
            stateStartTime=System.currentTimeMillis();
        }
    }
    
    /**
     * Called by the media framework for each player this canvas listens to; the only
     * addPlayerListener call is in playSound for slot 0. Once that player ends or stops,
     * deallocate frees its prefetched resources and the listener is removed. The object stays in
     * its slot for stopFirstSound to close later.
     */
    public final void playerUpdate(Player player, 
                                        String event, 
                                        Object eventData) {
            // release a finished or stopped track explicitly
            for(int sx=0;sx<sounds.length;sx++) {
                if(player==sounds[sx]&&(event==PlayerListener.END_OF_MEDIA||event==PlayerListener.STOPPED)) {
                    sounds[sx].deallocate();
                    sounds[sx].removePlayerListener(this);
                }
            }
        }
    /**
     * All diagnostics go to standard output.
     */
    private static void log(String msg) {
        System.out.println(msg);
    }
    
    /**
     * Draws one 6x8 character cut out of a font strip image
     */
    private void drawChar(Graphics g, Image font, char c, int tx, int ty) {
        // The strip holds 6-pixel glyphs starting at the space character, so character c lies (c-'
        // ')*6 pixels in. Clipping to one 6x8 cell at (tx,ty) and drawing the whole strip that far
        // to the left shows just that glyph; for 'A' (code 65) the strip is drawn at tx-198.
        g.setClip(tx, ty, 6, 8);
        g.drawImage(font, tx-(c-' ')*6, ty, Graphics.TOP|Graphics.LEFT);
        // Resets to a full-screen clip, which every later drawing call in the frame assumes.
        g.setClip(0,0,screenWidth,screenHeight);
    }
    /**
     * Draws a string with the 6x8 font strip image
     */
    private void drawText(Graphics g, Image font, String text, int tx, int ty, int align) {
        // Alignment is worked out by hand because drawChar always draws from the top left. Each
        // character is 6 pixels wide, so a 5-character time such as 01:30 is 30 wide: HCENTER
        // moves it 15 pixels left and RIGHT moves it 30.
        if((align&Graphics.RIGHT)!=0) {
            tx-=(6*text.length());
        } else if((align&Graphics.HCENTER)!=0) {
            tx-=(6*text.length())>>1;
        }
        // The strip is 8 pixels high, so BOTTOM lifts the text by 8 and VCENTER by 4.
        if((align&Graphics.BOTTOM)!=0) {
            ty-=8;
        } else if((align&Graphics.VCENTER)!=0) {
            ty-=4;
        }
        for(int ux=0;ux<text.length();ux++) {
            drawChar(g,font,text.charAt(ux),tx+ux*6,ty);
        }
    }
    
    
    /**
     * nextInt can be negative, so the remainder lies between -(range-1) and range-1, and Math.abs
     * folds it into 0 to range-1; a range of 0 would throw ArithmeticException. For example,
     * randomInt(3) with nextInt returning -7 gives abs(-1)=1.
     */
    private int randomInt(int range) {
        return Math.abs(random.nextInt()%range);
    }
    /**
     * Edges count as touching: a box at x 0 with width 10 and one at x 10 overlap, because 0+10<10
     * is false. Callers pass a 1x1 box at the pointer to test taps against buttons.
     */
    private static boolean rectsOverlap(int ax, int ay, int aw, int ah,
                                 int bx, int by, int bw, int bh) {
        if(ax+aw<bx||
           ay+ah<by||
           ax>bx+bw||
           ay>by+bh) {
            return false;
        } else { return true; }
    }
    /**
     * Prefixes zeros until the text is len characters long and leaves longer numbers whole:
     * padNumber(7,2) is 07, while padNumber(345,2) stays 345.
     */
    private static String padNumber(int number,int len) {
        String ret=String.valueOf(number);
        while(ret.length()<len) {
            ret="0"+ret;
        }
        return ret;
    }
    
    /**
     * Returns line-broken string sequence
     */
    private String[] wrapText(String sourceText, int maxWidth, int maxHeight) {
        // ret stays null if the splitting pass throws, since it is only assigned after the whole
        // text has been split into lines.
        String[] ret=null;
        try {
            Vector lines=new Vector();
            String segment="", toAdd="", word="";
            int lineBreakPos, wordBreakPos;
            boolean endReached=false;
            // Each pass removes one word, with its trailing space or newline, from the front of
            // sourceText. The word is appended to the line in segment, or, when that would be
            // wider than maxWidth, segment is stored and the word starts a new line.
            while(!endReached) {
                // see where the first line break or space is, then consume the word up to it
                lineBreakPos = sourceText.indexOf("\n");
                wordBreakPos = sourceText.indexOf(" ");
                // A newline that comes before the next space ends the word instead; the position
                // is remembered so the line is closed after it.
                if(lineBreakPos>-1 && (wordBreakPos==-1 || lineBreakPos<wordBreakPos)) {
                    wordBreakPos=lineBreakPos;
                }
                // No space or newline left means the rest of the text is the last word.
                if(wordBreakPos>-1) {
                    word=sourceText.substring(0,wordBreakPos+1);
                    // shorten the word until it fits the width
                    while(font.stringWidth(word)>maxWidth) {
                        // Each step drops the last character and moves wordBreakPos back with it,
                        // so the cut-off characters stay in sourceText and start the next word.
                        word=sourceText.substring(0,wordBreakPos--);
                    }
                    // Cuts sourceText just past the consumed word: for "go home" with the space at
                    // index 2, word is "go " and sourceText becomes "home".
                    sourceText=sourceText.substring(wordBreakPos+1); // +1 to skip the space
                } else {
                    // nope, it's the end of the string
                    word=sourceText; endReached=true;
                }
                // add cumulatively until reached max width
                if(font.stringWidth(segment+word)<=maxWidth) {
                    toAdd=segment+word;
                } else {
                    // The stored line may end with a space; the trim in the second pass removes
                    // it.
                    toAdd=word;
                    lines.addElement(segment);
                }
                segment=toAdd;
                // The word ended at a newline, so the line is closed here even if more would fit.
                // A word shortened above has moved wordBreakPos off the newline and does not close
                // the line.
                if(wordBreakPos>-1&&wordBreakPos==lineBreakPos) {
                    lines.addElement(segment);
                    segment="";
                    continue;
                }
                // don't forget the remaining chars that haven't hit the max width yet
                if(endReached) {
                    lines.addElement(segment);
                }
            }
            // Second pass: copies every line without carriage returns or line feeds and trims it.
            ret=new String[lines.size()];
            Enumeration elements=lines.elements();
            StringBuffer sb;int stx=0, sx=0;
            String line;
            while(elements.hasMoreElements()) {
                sx=0; sb=new StringBuffer();
                line=(String)elements.nextElement();
                while(sx<line.length()) {
                    if(line.charAt(sx)=='\r'||line.charAt(sx)=='\n') {
                        // for debugging purposes
                        log("carriage return or line break found at "+sx);
                    } else {
                        sb.append(line.charAt(sx));
                    }
                    sx++;
                }
                ret[stx++]=sb.toString().trim(); // trim the string to remove line-break whitespaces
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    // Load individual wave sound
	private Player loadSound(String identifier) {
          // Builds a player for /sounds/<identifier> with the .wav or .amr ending and takes it
          // through realize and prefetch, so playSoundIndex can start it with little delay. On an
          // error the error is printed and whatever player was built so far, possibly null, is
          // returned.
          Player retVal=null;
          log("Loading "+identifier);
          try {
            String audioType="audio/x-wav";
            String audioExt=".wav";
            if(useAmrFormat) {
                audioType="audio/amr";
                audioExt=".amr";
            }
            InputStream sfx = this.getClass().getResourceAsStream("/sounds/"+identifier+audioExt);
            retVal= Manager.createPlayer(sfx, audioType);
            retVal.realize();
            retVal.prefetch();
          } catch (IOException ioe) { ioe.printStackTrace(); }
          catch (MediaException me) { me.printStackTrace(); }
          return retVal;
    }
    
    /**
     * Saves settings and scores without inserting the current score, then stops the music and
     * every effect. The loop closes slots 1 to 6; slot 0 is stopped there too and then closed by
     * stopFirstSound.
     */
    public final void releaseMedia() {
        saveRecords(false);
        log("Releasing media...");
        stopMusic();
        for(int sx=0;sx<sounds.length;sx++) {
            // the first slot is released by stopFirstSound() below
            stopSoundSlot(sx,sx>0);
        }
        stopFirstSound();
        log("Done.");
    }
       
    
    // Preload all sound effects, only when the device can mix them
    private void loadAllSounds() {
        // Without mixing the slots are left empty, and playSoundIndex sends every effect to
        // playSound instead.
        if(!mixingSupported) { return; }
        for(int sx=0;sx<sounds.length;sx++) {
            sounds[sx]=loadSound(soundNames[sx]);
        }
    }
    
    /**
     * The duration is in milliseconds; the vibrate option in the menus turns this off.
     */
    private void vibrate(int duration) {
        if(!vibrateOn) { return; }
        Display.getDisplay(main).vibrate(duration);
    }
    /**
     * Stop, deallocate and close release the device's player before the field is cleared, so a
     * later playMusic builds a fresh one.
     */
    private void stopMusic() {
        if(music!=null) {
            try {
                music.stop(); music.deallocate(); music.close(); music=null;
            } catch (MediaException me) { me.printStackTrace(); }
        }
    }
    /**
     * Does nothing while music is off; otherwise it replaces any current track, so at most one
     * music player is held.
     */
    private void playMusic(String identifier) {
        if(!musicOn) { return; }
        stopMusic();
        try {
            music=Manager.createPlayer(this.getClass()
                            .getResourceAsStream("/sounds/"+identifier+".mid"), "audio/midi");
            music.realize();
            music.prefetch();
            // The loop count is set before start because a started player does not accept it; -1
            // repeats the track until it is stopped.
            music.setLoopCount(-1);
            music.start();
            // Level 60 is on the 0 to 100 scale of VolumeControl.
            VolumeControl vControl=(VolumeControl)music.getControl("VolumeControl");
            // Volume is set after start; getControl returns null on devices without one.
            if(vControl!=null) { vControl.setLevel(60); }
            
        } catch(MediaException me) { me.printStackTrace(); } 
          catch(IOException ie) { ie.printStackTrace(); } 
          catch(OutOfMemoryError ome) { ome.printStackTrace(); }
    }
    /**
     * Stops without releasing, so the player stays ready for the next start.
     */
    private void stopSound(int slot) {
        stopSoundSlot(slot,false);
    }
    /**
     * With releaseAfterStopping the slot is also deallocated, closed and emptied, which
     * releaseMedia does for slots 1 to 6.
     */
    private void stopSoundSlot(int slot, boolean releaseAfterStopping) {
        if (sounds[slot]!=null) {
            try {
                sounds[slot].stop();
                if(releaseAfterStopping) {
                    sounds[slot].deallocate(); sounds[slot].close(); sounds[slot]=null;
                }
            } catch(MediaException me) { me.printStackTrace(); }
        }
    }
    
    /**
     * playSound makes a new slot 0 player for each effect, so the old one is fully closed rather
     * than kept.
     */
    private void stopFirstSound() {
        if (sounds[0]!=null) {
            try {
                sounds[0].stop();
                sounds[0].deallocate(); sounds[0].close(); sounds[0]=null;
            } catch(MediaException me) { me.printStackTrace(); }
        }
    }
    
    /**
     * Plays a sound effect from the resources in the first slot
     */
    private void playSound(String identifier) {
        // The log line runs before the sfxOn check, so muted effects are still logged.
        log("Playing "+identifier);
        if(!sfxOn) { return; }
        // all sfx are stored to one slot, so stopping the previous track is ok
        stopFirstSound();
        try {
            String audioType="audio/x-wav";
            String audioExt=".wav";
            if(useAmrFormat) {
                audioType="audio/amr";
                audioExt=".amr";
            }
            InputStream sfx=this.getClass().getResourceAsStream("/sounds/"+identifier+audioExt);
            sounds[0]=Manager.createPlayer(sfx, audioType);
            sounds[0].realize();
            sounds[0].prefetch();
            sounds[0].start();
            // The listener lets playerUpdate deallocate this player once it ends or is stopped.
            sounds[0].addPlayerListener(this);
        } catch(IOException ioe) { ioe.printStackTrace(); } 
          catch(MediaException me) { me.printStackTrace(); }
    }
    /**
     * Plays a sound effect on its own thread
     */
    private void playSoundIndex(final int index) {
        if(!sfxOn) { return; }
        // The thread reads its own index, so a second call before it runs does not change its
        // sound.
        new Thread(new Runnable() {
            public void run() {
                // With mixing, the slot's player is taken up from UNREALIZED or REALIZED to
                // PREFETCHED, rewound there and started. A player still STARTED is not rewound and
                // start returns at once, so repeating an effect that is still playing does not
                // restart it. An empty slot raises NullPointerException, which is caught.
                if(mixingSupported) {  
                    try {
                        if(sounds[index].getState()==Player.UNREALIZED) {
                            sounds[index].realize();
                        }
                        if(sounds[index].getState()==Player.REALIZED) {
                            sounds[index].prefetch();
                        }
                        if(sounds[index].getState()==Player.PREFETCHED) {
                            // rewind here...
                            sounds[index].setMediaTime(0);
                        }
                        sounds[index].start();
                    } catch (NullPointerException npe) { npe.printStackTrace(); }
                      catch (MediaException me) { me.printStackTrace(); }

                } else {
                    // Without mixing, each effect goes through slot 0 and cuts off the one before
                    // it.
                    playSound(soundNames[index]);
                }
            }
        }).start();
    }
    
    /**
     * Leaves the chosen colour set on g.
     */
    private void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Clearing lastKey and pointerDown means the key or tap that caused the switch is not read
     * again by the new screen on its first frame.
     */
    private void setScreenState(byte newState) {
        previousState=screenState;
        screenState=newState;
        lastKey=0;
        pointerDown=false;
    }
    /**
     * 
     * @param g Your graphics
     * @param lowTx upper left X-coord
     * @param lowTy upper left Y-coord
     * @param wid total progress bar displayed width
     * @param hei total progress bar displayed height
     * @param cur current item displayed
     * @param max max # of items displayed
     */
    private static void drawProgressBar(Graphics g, int lowTx, int lowTy, int wid, int hei, int cur, int max) {
            // max is forced to at least 1 to avoid dividing by zero. The thumb is (hei-4)/max high
            // and starts (hei-4)*cur/max below the inner top: with hei 180, cur 3 and max 10 it is
            // 17 pixels high and 52 pixels down.
            max=max>0?max:1;
            int prevColor=g.getColor();
            g.setColor(0xc0c0c0); g.fillRect(lowTx, lowTy, wid, hei); // padding
            g.setColor(0); g.fillRect(lowTx+1, lowTy+1, wid-2, hei-2); // dark
            g.setColor(0x808080); g.drawRect(lowTx+1, lowTy+1, wid-2, hei-2);
            g.setColor(0xfafafa); g.drawRect(lowTx, lowTy, wid, hei); // light
            g.setColor(0xc0c0c0); g.fillRect(lowTx+2, lowTy+2+((hei-4)*cur/max), wid-4, (hei-4)/max);
            g.setColor(prevColor);
    }
    /**
     * The arguments are images[] slots, and -1 leaves a corner empty. run() turns taps in the
     * 24x24 bottom corners into the matching soft key.
     */
    private void drawSoftKeys(Graphics g,int leftKey,int rightKey) {
        if(leftKey!=-1) {
            g.drawImage(images[leftKey], 0, screenHeight, Graphics.LEFT|Graphics.BOTTOM);
        }
        if(rightKey!=-1) {
            g.drawImage(images[rightKey], screenWidth, screenHeight, Graphics.RIGHT|Graphics.BOTTOM);
        }
    }
    /**
     * Logs free and total heap and the free share in percent, asks for a garbage collection, then
     * logs them again. The second reading is measured against the heap size read first.
     */
    private void logMemory(Object caller) {
        long heapMemory=Runtime.getRuntime().totalMemory();
        long freeHeap=Runtime.getRuntime().freeMemory();
        int percentUsage=(int) (100*freeHeap/heapMemory);
        log("Heap before: "+freeHeap+"/"+heapMemory);
        log("Mem usage: "+percentUsage+"%");
        // also, as a safeguard, let's try to recycle objects here
        System.gc();
        freeHeap=Runtime.getRuntime().freeMemory();
        percentUsage=(int) (100*freeHeap/heapMemory);
        log("Heap: "+freeHeap+"/"+heapMemory);
        log("Mem usage: "+percentUsage+"%");
    }
    /**
     * Takes milliseconds: 125000 gives 5 seconds here and 2 minutes in minutes(). The %60 keeps
     * only the part within the next larger unit.
     */
    private static int seconds(int totalMillis) { return (totalMillis/1000)%60; }
    private static int minutes(int totalMillis) { return (totalMillis/60000)%60; }
    // true if the current score beats any of the saved ones
    private boolean hasNewHighScore() {
        // With the default all-zero table a score of 0 beats nothing, so a game ended without
        // points never asks for initials.
        for(int sx=0;sx<highScores.length;sx++) {
            if(score>highScores[sx]) return true;
        }
        return false;
    }
    /**
     * The scores and settings are saved to the rms database as a single record.
     * The order of saving and loading must be consistent.
     */
    private void loadRecords() {
        // Record 1 holds, in order, a UTF name and an int score for each of the three entries,
        // then musicOn, sfxOn and vibrateOn. saveRecords writes the same order; changing the list
        // length or field order makes old records read wrong.
        try {
              RecordStore rs=RecordStore.openRecordStore("gamedata", true);
              // saveRecords adds a record only when the store is empty and otherwise overwrites
              // record 1, so a non-empty store has its data at id 1.
              if(rs.getNumRecords()>0) {
                byte[] input=rs.getRecord(1);
                ByteArrayInputStream bais=new ByteArrayInputStream(input);
                DataInputStream dis=new DataInputStream(bais);
                for(int list=0;list<highScores.length;list++) {
                    highNames[list]=dis.readUTF();
                    highScores[list]=dis.readInt();
                }
                musicOn=dis.readBoolean();
                sfxOn=dis.readBoolean();
                vibrateOn=dis.readBoolean();
                dis.close(); bais.close();
            } else {
                // First run: placeholder names NAME1 to NAME3 with zero scores, while the settings
                // keep their constructor defaults.
                for(int sx=0;sx<highScores.length;sx++) {
                    highNames[sx]="NAME"+(sx+1);
                    highScores[sx]=0;
                }
            }
            rs.closeRecordStore();
          } catch(RecordStoreException rse) {
              rse.printStackTrace();
          } catch(IOException ie) {
              ie.printStackTrace();
          }
    }
    private void saveRecords(boolean reshuffleList) {
        log("Saving...");
        // The typed initials are read on every save but only stored when a score is inserted.
        String typedName=nameBox.getString();
        try {
          RecordStore rs=RecordStore.openRecordStore("gamedata", true);
          ByteArrayOutputStream baos=new ByteArrayOutputStream();
          DataOutputStream dos=new DataOutputStream(baos);
          if(reshuffleList) {
            // insert the new score at the first place it beats (or an empty place),
            // shifting the lower ones down
            finder: {
                for(int list=0;list<highScores.length;list++) {
                    // The first entry the score beats, or the first zero entry, takes the score;
                    // lower entries move down one and the last falls off. With scores 500, 300, 0
                    // and a new 400, index 1 matches, 300 moves to index 2, and the list becomes
                    // 500, 400, 300.
                    if(score>highScores[list]||highScores[list]==0) {
                        for(int wx=highScores.length-1;wx>list;wx--) {
                            highScores[wx]=highScores[wx-1];
                            highNames[wx]=highNames[wx-1];
                        }                        
                        highNames[list]=typedName;
                        highScores[list]=score;
                        break finder;
                    }
                }
            }
          }
          
          // The full record is rebuilt each time in the layout loadRecords expects.
          for(int list=0;list<highScores.length;list++) {
              dos.writeUTF(highNames[list]);
              dos.writeInt(highScores[list]);
          }
          dos.writeBoolean(musicOn);
          dos.writeBoolean(sfxOn);
          dos.writeBoolean(vibrateOn);
             dos.close();
            byte[] b = baos.toByteArray();
            baos.close();
            // Overwrites record 1 once it exists, so the store keeps one record.
            if(rs.getNumRecords()>0) {
                rs.setRecord(1, b, 0, b.length);
            } else {
                rs.addRecord(b,0,b.length);
            }
           rs.closeRecordStore();
        } catch(RecordStoreException rse) {
            rse.printStackTrace();
        } catch(IOException ie) {
            ie.printStackTrace();
        }
    }
    
    /**
     * Checks whether a UTF-8 reader can be opened on a bundled text file
     */
    private boolean checkUnicode() {
        // The test is whether InputStreamReader accepts UTF-8: an unsupported encoding raises
        // UnsupportedEncodingException, which is an IOException, and support is marked off.
        boolean supported=true;
        InputStream input=null;
        InputStreamReader inputReader=null;
        try {
            input=this.getClass().getResourceAsStream("/text/hebrew.txt");
            inputReader=new InputStreamReader(input, "UTF-8");
            log("unicode supported");
        } catch (IOException ie) {
            ie.printStackTrace();
            supported=false;
            log("unicode not supported");
        }
        // Closing the reader also closes the stream under it, so the stream alone is closed only
        // when no reader was made.
        if(inputReader!=null) {
            try {
                inputReader.close();
            } catch(IOException ie) {
                ie.printStackTrace();
            }
        } else if(input!=null) {
            try { input.close(); } catch(IOException ie) { ie.printStackTrace(); }
        }
        return supported;
    }
    
    private void initKeys() {
        lastKey=0;
        // Slot order is left soft, right soft, up, down, left, right, select; the fixed values
        // below are the defaults kept when no key name matches.
        keyCodes=new int[7]; // left soft, right soft, up, down, left, right, select
        for(int kx=0;kx<keyCodes.length;kx++) { keyCodes[kx]=0; }
        
        keyCodes[LEFT_SOFTKEY]=-6;
        keyCodes[RIGHT_SOFTKEY]=-7;
        
        keyCodes[2]=1;
        keyCodes[3]=6;
        keyCodes[4]=2;
        keyCodes[5]=5;
        keyCodes[6]=8;
        
        // guess the key codes from the key names the device reports
        for (int ct = -127; ct < 127; ct++) {
            // Key names are matched as text across codes -127 to 126. A later code overwrites an
            // earlier match, and one name can fill several slots: a name holding SOFT and LEFT
            // sets both the left soft key and the left direction. Codes with no name, or that the
            // device rejects, throw and are skipped.
            try {
                String keyInfo=getKeyName(ct).toUpperCase();
            
                if (keyInfo.indexOf ("SOFT") > -1||
                    keyInfo.indexOf("SELECTION")>-1||
                    keyInfo.indexOf("ACTION")>-1) {
                    if(keyInfo.indexOf("1")>-1||keyInfo.indexOf("LEFT")>-1) {
                        keyCodes[LEFT_SOFTKEY]=ct;
                    }
                    if(keyInfo.indexOf("2")>-1||keyInfo.indexOf("RIGHT")>-1) {
                        keyCodes[RIGHT_SOFTKEY]=ct;
                    }
                }
                if (keyInfo.indexOf("UP") > -1) {
                    keyCodes[2]=ct;
                }
                if (keyInfo.indexOf("DOWN") > -1) {
                    keyCodes[3]=ct;
                }
                if (keyInfo.indexOf("LEFT") > -1) {
                    keyCodes[4]=ct;
                }
                if (keyInfo.indexOf("RIGHT") > -1) {
                    keyCodes[5]=ct;
                }
                // SELECT also matches names containing SELECTION, which the test above already
                // takes as soft keys.
                if (keyInfo.indexOf("SELECT") > -1||
                    keyInfo.indexOf("FIRE") > -1 ||
                    keyInfo.indexOf("OK") > -1) {
                    keyCodes[6]=ct;
                }
            } catch(NullPointerException ne) { }
              catch(IllegalArgumentException iae) { }
        }
    }
    /**
     * run() reads the new sizes on its next pass, which is where a landscape size switches to the
     * orientation notice.
     */
    public final void sizeChanged(int newWidth,int newHeight) {
            this.screenWidth=newWidth;
            this.screenHeight=newHeight;
            halfWidth=screenWidth>>1;halfHeight=screenHeight>>1;
            log("size changed "+newWidth+"x"+newHeight);
    }
    /**
     * The canvas is hidden, so sound stops and a running game pauses.
     */
    public final void hideNotify() { goStandby(); }
    public final void showNotify() {
        setFullScreenMode(true);
        this.screenWidth=getWidth();this.screenHeight=getHeight();
        halfWidth=screenWidth>>1;halfHeight=screenHeight>>1;
        // The input flags are cleared so a key or touch from before the canvas was hidden does not
        // act on return; keyBits itself is left as it was.
        lastKey=0; pointerDown=false; pressedFire=false; pressedRight=false; pressedLeft=false;
        pressedDown=false; pressedUp=false;
        log("shown");
        // The splash and fade-out screens start the music themselves when they end, so it is not
        // started here for them.
        if(screenState!=PRELOAD_STATE&&screenState!=FADEOUT_STATE) {
            playMusic("frogger2remix");
        }
        touchMode=false;
    }
    
    public final void paint(Graphics g){
        frameCount++;
        long currentTime;
        // Counts frames between checks and publishes the count once at least 1000 ms have passed,
        // so fps is the number of frames in the last second or slightly more.
        if((currentTime=System.currentTimeMillis())-fpsTimer>=1000) {
            fpsTimer=currentTime;
            fps=frameCount;
            frameCount=0;
        }
        g.setFont(font);
        // The lock keeps a frame from drawing a background that the game thread is swapping.
        synchronized(this) { drawCurrentScreen(g); }
        if(debugMode) {
            // Green above 25 frames per second, yellow above 15, red otherwise.
            g.setColor(fps>25?0xff00:fps>15?0xffff00:0xff0000);
            g.drawString("FPS: "+fps, 0,screenHeight, Graphics.LEFT|Graphics.BOTTOM);        	
        }
    }
    
    /**
     * Keeps both the held key bits (keyBits) and the last raw key code (lastKey)
     * @param keyCode
     */ 
    protected final void keyPressed(int keyCode) {
        // lastKey keeps the raw code for the screens' soft-key checks, while keyBits keeps the
        // held state of the five game keys.
        lastKey=keyCode;
        int gameAction=0;
        try {
            // getGameAction throws for codes with no action; gameAction then stays 0.
            gameAction=getGameAction(keyCode);
        } catch(IllegalArgumentException iae) { }
        // The number keys 2, 8, 4, 6 and 5 count as well as the game actions, so either pad moves
        // the frog. Each bit stays set until keyReleased clears it for the same key.
        if(keyCode==Canvas.KEY_NUM2||gameAction==Canvas.UP) {
            keyBits|=(1<<KEY_UP);   
        }
        if(keyCode==Canvas.KEY_NUM8||gameAction==Canvas.DOWN) {
            keyBits|=(1<<KEY_DOWN); 
        }
        if(keyCode==Canvas.KEY_NUM4||gameAction==Canvas.LEFT) {
            keyBits|=(1<<KEY_LEFT); 
        }
        if(keyCode==Canvas.KEY_NUM6||gameAction==Canvas.RIGHT) {
            keyBits|=(1<<KEY_RIGHT); 
        }
        if(keyCode==Canvas.KEY_NUM5||gameAction==Canvas.FIRE) {
            keyBits|=(1<<KEY_SELECT); 
        }
    }
    protected final void keyReleased(int keyCode) {
        // Any release clears lastKey, so a soft key is seen only by frames drawn while it is held
        // down.
        lastKey=0;
        int gameAction=0;
        try {
            gameAction=getGameAction(keyCode);
        } catch(IllegalArgumentException iae) { }
        if(keyCode==Canvas.KEY_NUM2||gameAction==Canvas.UP) {
            keyBits&=~(1<<KEY_UP);   
        }
        if(keyCode==Canvas.KEY_NUM8||gameAction==Canvas.DOWN) {
            keyBits&=~(1<<KEY_DOWN); 
        }
        if(keyCode==Canvas.KEY_NUM4||gameAction==Canvas.LEFT) {
            keyBits&=~(1<<KEY_LEFT); 
        }
        if(keyCode==Canvas.KEY_NUM6||gameAction==Canvas.RIGHT) {
            keyBits&=~(1<<KEY_RIGHT); 
        }
        if(keyCode==Canvas.KEY_NUM5||gameAction==Canvas.FIRE) {
            keyBits&=~(1<<KEY_SELECT); 
        }
    }
    
	/**
	 * Clears held keys, both frame snapshots and all flags. Only keyPressed sets a bit, so a key
	 * still physically down afterwards is ignored until it is pressed again; startGame and
	 * resetFrog use this to stop a held key from moving the new frog.
	 */
	private void resetInput() {
                keyBits&=~(1<<KEY_UP);   
                keyBits&=~(1<<KEY_DOWN); 
                keyBits&=~(1<<KEY_LEFT); 
                keyBits&=~(1<<KEY_RIGHT); 
                keyBits&=~(1<<KEY_SELECT); 
                lastKey=0;
                prevKeyState=0;
                keyState=0;
                pointerDown=false; pressedFire=false;
                pressedRight=false; pressedLeft=false;
                pressedDown=false; pressedUp=false;
        }

        /**
         * wasPressed
         * 
         * Determines if a key went down in this frame.
         *
         * @param gameAction bit position in keyBits
         * @return 
         */
        private boolean wasPressed(int gameAction) {
                // keyState has a bit only on the frame its key went down, so this is true once per
                // press.
                if ((keyState & (1 << gameAction)) != 0) return true;
                return false;
        }
 
        /**
         * isHeld
         *
         * Determines if a key is currently held down.
         *
         * @param gameAction bit position in keyBits
         *
         * @return
         */
        private boolean isHeld(int gameAction) {
                // prevKeyState holds every bit down at the latest frame, so this is true on each
                // frame the key stays down; drawTextPage and drawLevel use it to repeat actions.
                if ((prevKeyState & (1 << gameAction)) != 0) return true;
                return false;
        }
    
    
    /**
     * Main game loop: input processing and repainting
     */
    public final void run() {
            // The loop has no exit. Each pass handles orientation, turns keyBits into this frame's
            // flags, asks for a repaint, waits out the rest of 30 ms and then finishes any pending
            // scoreboard entry.
            long exitTime;
            while(true) {         
                // when screen is wider than tall, wait for the player to switch
                if(screenWidth>screenHeight) {
                    // goStandby runs first, so a running game becomes PAUSE_STATE and that becomes
                    // previousState; turning back to portrait then lands on the pause menu rather
                    // than the live game.
                    if(screenState!=NOORIENTATION_STATE && screenState!=INTERRUPTED_STATE) {
                        goStandby();
                        setScreenState(NOORIENTATION_STATE);
                        stateStartTime=System.currentTimeMillis();
                    }
                } else {
                    if(screenState==NOORIENTATION_STATE) {
                        // resume
                        setScreenState(previousState);
                        // The logo is put back at the horizontal centre, so an interrupted
                        // slide-out starts over.
                        if(screenState==PRELOAD_STATE) {
                            logoPosition[0]=halfWidth;
                        }
                        // goStandby stopped the music, so it is restarted for every screen except
                        // the splash and fade-out, which start it themselves.
                        if(screenState!=PRELOAD_STATE&&screenState!=FADEOUT_STATE) {
                            playMusic("frogger2remix");
                        }
                    }
                }
                int combined=this.keyBits;
                // Only bits that changed and are now set survive. With up held (prevKeyState 2)
                // and select newly down (keyBits 34), 34^2 is 32 and 32&34 is 32, so only select
                // counts as new.
                keyState = (combined^prevKeyState)&combined; // just find new bits
                prevKeyState=combined;
                
                // The flags last one frame; screens may still set them later in the frame, for
                // example from touch input.
                pressedFire=false; 
                pressedRight=false; pressedLeft=false; pressedDown=false; pressedUp=false;
                // the key combo up,up,down,down,left,right,left,right toggles debugMode
                if(wasPressed(KEY_LEFT)) {
                    // Left and right are tested before up and down, and only one of each pair
                    // counts per frame. Matching steps advance comboStep: after up, up, down, down
                    // it is 4, then left gives 5, right 6, left 7 and right 8. Step 8 toggles
                    // debugMode and starts over, and a frame with no new direction leaves
                    // comboStep as it is.
                    pressedLeft=true;
                    if(comboStep==4||comboStep==6) { comboStep++; } else { comboStep=0; }
                } else if(wasPressed(KEY_RIGHT)) {
                    pressedRight=true;
                    if(comboStep==5||comboStep==7) { comboStep++; } else { comboStep=0; }
                    if(comboStep==8) {
                        comboStep=0; debugMode=!debugMode;
                    }
                }
                if(wasPressed(KEY_UP)) {
                    pressedUp=true;
                    if(comboStep==0||comboStep==1) { comboStep++; } else { comboStep=0; }
                } else if(wasPressed(KEY_DOWN)) {
                    pressedDown=true;
                    if(comboStep==2||comboStep==3) { comboStep++; } else { comboStep=0; }
                }
                
                // Select is not part of the sequence and leaves comboStep alone.
                if(wasPressed(KEY_SELECT)) { pressedFire=true; }
                // taps in the bottom corners act as soft keys
                if(pointerDown) {
                    // A tap within 24 pixels of a bottom corner stands for that soft key and is
                    // written to lastKey on every frame while the finger stays down; the screens
                    // clear lastKey after acting on it.
                    if(rectsOverlap(pointerX, pointerY, 1, 1, screenWidth-24, screenHeight-24, 24, 24)) {
                        lastKey=keyCodes[RIGHT_SOFTKEY];
                    }
                    if(rectsOverlap(pointerX, pointerY, 1, 1, 0, screenHeight-24, 24, 24)) {
                        lastKey=keyCodes[LEFT_SOFTKEY];
                    }
                }
                // The busy wait with yield spaces repaint requests at least 30 ms apart, about 33
                // per second at most. repaint only queues the paint, so drawing happens on the
                // event thread.
                exitTime=System.currentTimeMillis()+30;
                repaint();
                while(System.currentTimeMillis()<exitTime) {
                    Thread.yield();
                }
                
                // Runs outside paint(): saveRecords(true) inserts the score with the typed
                // initials and writes the record, then the scoreboard background is loaded.
                if(scoreboardPending) {
                    saveRecords(true);
                    scoreboardPending=false;
                    // The old background is released and collected before the next one loads, so
                    // two full-screen images are never held at once; no frame draws in between.
                    synchronized(this) {
                        images[TITLE_BG]=null;
                        System.gc();
                        images[TITLE_BG]=loadImage("scoreboard.jpg",true);
                        setScreenState(SCOREBOARD_STATE);
                    }
                }
            }
    }
    
    
    
    /**
     * Records where the finger went down; run() and the screens read pointerDown and this position
     * in later frames.
     */
    protected final void pointerPressed(int x, int y) {
        this.pointerX=x; this.pointerY=y;
        pointerDown=true;
    }
    /**
     * The delta is measured from the last reported point. drawTextPage and drawMoreGames read its
     * sign to scroll one step and then set it to 0.
     */
    protected final void pointerDragged(int x, int y) {
        dragDeltaX=x-pointerX;
        dragDeltaY=y-pointerY;
        pointerX=x; this.pointerY=y;
        log("delta "+dragDeltaX+":"+dragDeltaY);
    }
    /**
     * Only the down flag is cleared; the last position stays for later hit tests.
     */
    protected final void pointerReleased(int x, int y) {
        pointerDown=false;
    }
    private Image loadImage(String imagename) {
        return loadImage(imagename,false);
    }
    /**
     * With largeDirPlease the file is read from /176x220/, otherwise from the resource root; a
     * missing file is logged and null is returned.
     */
    private Image loadImage(String imagename,boolean largeDirPlease) {
        Image ret=null;
        String densityName="/176x220/";
        try {
            log("Loading "+imagename);
            ret=Image.createImage((largeDirPlease?densityName:"/")+imagename);
        } catch(IOException ie) {
            log(imagename+" not found!");
        }
        return ret;
    }
    /**
     * A linear search over hebrewGlyphs; a character in the checked range that is not in the table
     * gives 0 and is drawn with the first glyph.
     */
    private static byte hebrewIndex(char unicodeChar) {
        for(byte index=0;index<hebrewGlyphs.length;index++) {
            if(unicodeChar==hebrewGlyphs[index]) { return index; }
        }
        return 0;
    }
    /**
     * Draws a single line, using the generated glyphs for the hebrew characters when in bitmap font mode
     */
    private void drawBitmapText(Graphics g,String string,int dX,int dY,int align) {
        // In mode 0 the system font handles alignment itself. In mode 1 the text is measured
        // first, with generated glyph widths for the listed range and font widths for everything
        // else, then aligned and drawn character by character. Line feeds and carriage returns are
        // skipped in both passes.
        if(fontMode==0) {
            g.drawString(string, dX, dY, align);
            return;
        }
        int totWidth=0,totHeight;
        char cur;
        for(int t=0;t<string.length();t++) {
            cur=string.charAt(t);
            if(cur!='\n'&&cur!='\r') {
                if(cur>='\u05b0'&&cur<='\u05f4') {
                    // special hebrew chars
                    int glyph=hebrewIndex(cur);
                    totWidth+=blackGlyphs[glyph].getWidth(); 
                } else {
                    totWidth+=g.getFont().charWidth(cur);
                }
            }
        }
        // single line height
        totHeight=blackGlyphs[0].getHeight();
        // The height is that of one glyph image, which buildBitmapFont makes font.getHeight()
        // tall, so VCENTER and BOTTOM treat the string as a single line.
        if((align & Graphics.HCENTER)!=0) {
                dX -= totWidth>>1;
            } else if ((align & Graphics.RIGHT) != 0) {
                dX -= totWidth;
            }
        if((align & Graphics.VCENTER)!=0) {
                dY -= totHeight>>1;
            } else if ((align & Graphics.BOTTOM) != 0) {
                dY -= totHeight;
            }
        int currentCharX=0;
        for(int t=0;t<string.length();t++) {
            cur=string.charAt(t);
            if(cur!='\n'&&cur!='\r') {
                if(cur>='\u05b0'&&cur<='\u05f4') {
                    // special hebrew chars
                    int glyph=hebrewIndex(cur);
                    // The glyph colour follows g's current colour: exactly 0 picks black, exactly
                    // 0xffffff picks white, and any other colour picks blue.
                    g.drawImage(g.getColor()==0?blackGlyphs[glyph]:g.getColor()==0xffffff?whiteGlyphs[glyph]:blueGlyphs[glyph], currentCharX+dX,dY,Graphics.LEFT|Graphics.TOP);
                    currentCharX+=blackGlyphs[glyph].getWidth();
                } else {
                    g.drawChar(cur, currentCharX+dX,dY, Graphics.LEFT|Graphics.TOP);
                    currentCharX+=(g.getFont().charWidth(cur));
                }
            }
        }
    }
    /**
     * Draws each listed character onto its own mutable image filled with magenta and reads the
     * pixels back. Magenta-looking pixels are set to 0, which is transparent black, before an
     * alpha image is built. The Graphics passed in only supplies the font.
     */
    private Image[] buildBitmapFont(Graphics forFontReference,int textColor,String colorDescription) {
        Vector glyphList=new Vector();
        log("Generating "+colorDescription+" bitmap font, please wait...");
        for(char cur=0;cur<hebrewGlyphs.length;cur++) {
            int charWidth=font.charWidth(hebrewGlyphs[cur]);
            int charHeight=font.getHeight();
            // many of these characters are zero-width
            if(charWidth<=0) { charWidth=1; }
            // A zero width is raised to 1 above because createImage rejects widths of 0 or less.
            Image newChar=Image.createImage(charWidth, charHeight);
            Graphics specimen=newChar.getGraphics();
            specimen.setColor(0xff00ff);
            specimen.fillRect(0, 0, charWidth, charHeight); // magenta background, made transparent below
            specimen.setColor(textColor);
            specimen.setFont(forFontReference.getFont());
            specimen.drawChar(hebrewGlyphs[cur], 0, 0, Graphics.LEFT|Graphics.TOP);
            int[] pixels=new int[charWidth*charHeight];
            newChar.getRGB(pixels, 0, charWidth, 0, 0, charWidth, charHeight);
            int red,green,blue;
            for(int u=0;u<charWidth*charHeight;u++) {
                red=(pixels[u]>>16)&0xff;
                green=(pixels[u]>>8)&0xff;
                blue=(pixels[u])&0xff;
                // The test is a colour range rather than an exact 0xff00ff, so pixels close to
                // magenta are cleared too.
                if(red>0x80&&green<0x80&&blue>0x80) {
                    // remove color
                    pixels[u]=0;
                }
            }
            // createRGBImage with processAlpha true uses each pixel's alpha byte, so the cleared
            // pixels are see-through.
            glyphList.addElement(Image.createRGBImage(pixels, charWidth, charHeight, true));
        }
        log("Total chars: "+glyphList.size());
        Image[] glyphs=new Image[glyphList.size()];
        int u=0;
        Enumeration elements=glyphList.elements();
        while(elements.hasMoreElements()) {
            glyphs[u++]=(Image) elements.nextElement();
        }
        return glyphs;
    }
    /**
     * Reads a whole UTF-8 text resource
     */
    private String readText(String resourceName) {
                // Reads the resource one character at a time through a UTF-8 reader. A missing
                // file or any error is printed, and whatever was read so far is returned, an empty
                // string if nothing was.
                InputStream tis=null;
                InputStreamReader reader=null;
                StringBuffer input = new StringBuffer();
		try {
                    tis=this.getClass().getResourceAsStream(resourceName);
                    if( tis == null ) {
                        throw new Exception("File Does Not Exist") ;
                    }
                    reader=new InputStreamReader(
                                                       tis,"UTF-8");
                    int ch;

                    while((ch=reader.read())>-1){
                        input.append((char) ch);
                    }
                    reader.close();
                    if(tis!=null) {tis.close();}

		} catch (Exception e) {

                    System.out.println(e);
		}

	return input.toString() ;
        
    }
    /**
     * Returns the '|'-separated items of a text resource, trimmed and without line breaks
     */
    private String[] readPipeList(String resourceName) {
        // Splits the resource on '|' characters, so the text "a|b|" gives three items, the last
        // one empty; stringTable indexes refer to these item positions. A second pass drops
        // carriage returns and line feeds and trims each item.
        Vector lines=new Vector();
                InputStream tis=null;
                InputStreamReader reader=null;
                StringBuffer input = null;
		try {
                    tis=this.getClass().getResourceAsStream(resourceName);
                    if( tis == null ) {
                        throw new Exception("File Does Not Exist") ;
                    }
                    reader=new InputStreamReader(
                                                       tis,"UTF-8");
                    int ch;
                    input = new StringBuffer();

                    while((ch=reader.read())>-1){
                        if(ch=='|') {
                            lines.addElement(input.toString());
                            input.delete(0, input.length());
                        } else {
                            input.append((char) ch);
                        }
                    }
                    // the rest for the last line item
                    lines.addElement(input.toString());
                    input.delete(0, input.length());
                    reader.close();
                    if(tis!=null) {tis.close();}

		} catch (Exception e) {

                    System.out.println(e);
		}

                // The same StringBuffer, left empty by the first pass, is reused to rebuild each
                // item.
                String[] ret=new String[lines.size()];
                Enumeration elements=lines.elements();
                int stx=0, sx=0;
                String line;
                while(elements.hasMoreElements()) {
                    sx=0;
                    line=(String)elements.nextElement();
                    while(sx<line.length()) {
                        if(line.charAt(sx)=='\r'||line.charAt(sx)=='\n') {
                            // for debugging purposes
                            log("Carriage return or line break found at "+sx+" of text no. "+stx);
                        } else {
                            input.append(line.charAt(sx));
                        }
                        sx++;
                    }
                    ret[stx++]=input.toString().trim(); // trim the string to remove line-break whitespaces
                    input.delete(0, input.length());
                }
                return ret;
    }
    
    private static void fillRgbRect(Graphics g,int dX, int dY, int wid, int hei, int color) {
        // drawRGB with processAlpha true blends the colour's alpha over what is already drawn, so
        // 0xc0000000 darkens the area to about a quarter of its brightness. The buffer is
        // allocated on each call: a 192x128 box takes 24576 ints.
        int[] rgbLayer=new int[wid*hei];
        for(int r=0;r<rgbLayer.length;r++) {
            rgbLayer[r]=color;
        }
        g.drawRGB(rgbLayer, 0, wid, dX, dY, wid, hei, true);
    }
    // START OF KEY GAME LOGIC CODE
    
    private void startGame() {
            // Runs from drawCurrentScreen during paint(), so the first level's images load inside
            // that frame, and music stops for play. loadLevel(0) comes after difficulty and
            // laneSpacing are set because lane speeds and positions depend on them.
            loadStage=0; menuSelection=0; tickCount=0; score=0; levelStartTime=System.currentTimeMillis();
            stopMusic();
            resetInput();
            hopCount=0;
            difficulty=1;
            laneSpacing=200;
            lives=3;
            levelIndex=0;
            loadLevel(levelIndex);          
    }
    private void drawConfirmQuit(Graphics g) {
        g.drawImage(images[TITLE_BG], halfWidth, 0, Graphics.TOP|Graphics.HCENTER);
        drawText(g,images[FONT_10],"Really quit?",halfWidth,halfHeight-8,Graphics.TOP|Graphics.HCENTER);
        // The left soft key goes to the main menu without reloading the background, and the right
        // soft key returns to the pause menu; lastKey is cleared every frame so a stale key is not
        // read later.
        if(lastKey==keyCodes[LEFT_SOFTKEY]) {
            setScreenState(MAINMENU_STATE);
        }
        if(lastKey==keyCodes[RIGHT_SOFTKEY]) {
            setScreenState(PAUSE_STATE);
        }
        lastKey=0;
    }
    
    private void drawEndScreen(Graphics g) {
        g.drawImage(images[TITLE_BG], halfWidth, 0, Graphics.TOP|Graphics.HCENTER);
        g.drawImage(images[TXT_REALLYQUIT], halfWidth, halfHeight, Graphics.BOTTOM|Graphics.HCENTER);
        drawSoftKeys(g, BACK_BTN, CHECK_BTN);
         // previousState becomes ENDSCREEN_STATE, so backToMenu returns to the main menu.
         if(lastKey==keyCodes[LEFT_SOFTKEY]) {
            setScreenState(BACK_STATE); lastKey=0;
         }
        if(lastKey==keyCodes[RIGHT_SOFTKEY]||pressedFire) {
            lastKey=0;
            // Media and records are released before the manager takes over. isEndInstanceRunning
            // is static, so later presses release media again but build no second manager.
            releaseMedia();
            vservMidlet=main;
            if(isEndInstanceRunning) {
                return; // prevent possible repeats
            }
            isEndInstanceRunning=true;
            configHashTable=new Hashtable();
            configHashTable.put("staticAdOnlyOnFailure", "false");
            configHashTable.put("zoneId", "YOUR_ZONE_ID");
            configHashTable.put("viewMandatory", "true");
            configHashTable.put("staticAdResource", "Your_Resource_Name.Extention"); 
            configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
            configHashTable.put("staticAdPosition", "0");
            configHashTable.put("staticAdTemplate", "staticAd_end.txt");
            configHashTable.put("showAds", "true");
            VservManager vservManager = new VservManager(vservMidlet, configHashTable);
            vservManager.showAtEnd();
        }
        
    }
    
    private void drawScores(Graphics g) {
        g.drawImage(images[TITLE_BG],halfWidth, 0, Graphics.TOP|Graphics.HCENTER);
        g.setColor(0xffffff);
        int fHei=font.getHeight();
        for(int sx=0;sx<highScores.length;sx++) {
            // Names are drawn at x 18 and six-digit, zero-padded scores at x 92, one font height
            // per row from y 105; with white just set, drawBitmapText picks the white glyphs.
            drawBitmapText(g,highNames[sx],18,105+sx*fHei,Graphics.LEFT|Graphics.TOP);
            drawBitmapText(g,padNumber(highScores[sx],6),92,105+sx*fHei,Graphics.LEFT|Graphics.TOP);
        }
        drawSoftKeys(g, BACK_BTN, -1);

        // The curtain bars are drawn over the screen each frame, the left one from x 0 and the
        // right one ending at x 2*halfWidth, each slideOffset wide.
        g.setColor(0);g.fillRect(0, 0, slideOffset, screenHeight);
        g.fillRect(halfWidth+(halfWidth-slideOffset), 0, slideOffset, screenHeight);

        // Three phases. While slideActive, the bars speed up and close, and once slideOffset
        // passes halfWidth the screen changes. While slideOffset is above 0, they open with
        // growing speed and stop at 0. Input is read only when fully open, so presses during the
        // animation are ignored. With halfWidth 88 the offsets run 1, 3, 6 … 78, 91, so the close
        // takes 13 frames and the switch comes on the next.
        if(slideActive) {
            if(slideOffset<=halfWidth) {
                if(slideVelocity<slideMaxSpeed) { slideVelocity+=slideAcceleration; }
                slideOffset+=slideVelocity;
            } else if(slideOffset>halfWidth) {
                slideActive=false; slideVelocity=0;
                menuSelection=0;// reset page
                setScreenState(BACK_STATE);
            }
        } else if(slideOffset>0) {
            if(slideVelocity>-slideMaxSpeed) { slideVelocity-=slideAcceleration; }
            slideOffset+=slideVelocity;
            if(slideOffset<=0) {
                slideOffset=0; slideVelocity=0;
            }
        } else {
            // The left soft key or fire starts the close, which leads to BACK_STATE and from there
            // to the main menu.
            if(lastKey==keyCodes[LEFT_SOFTKEY]||pressedFire) {
                slideActive=true;pointerDown=false; lastKey=0;
            }   
        }
    }
    /**
     * Shows the game-over message and returns to the main menu on the left soft key, fire or any
     * tap.
     */
    private void drawGameOverScreen(Graphics g) {
        fillScreen(g,0xffffff);
        g.drawImage(images[TITLE_BG], halfWidth, 0, Graphics.TOP|Graphics.HCENTER);
        drawText(g,images[FONT_10],"Game Over!",halfWidth,halfHeight-8,Graphics.TOP|Graphics.HCENTER);
        drawSoftKeys(g, BACK_BTN, -1);
        if(lastKey==keyCodes[LEFT_SOFTKEY]||pressedFire||pointerDown) { setScreenState(MAINMENU_STATE); }
        lastKey=0; pointerDown=false;
    }
    private void drawTextPage(Graphics g) {
        // The text box takes the middle 80% of the screen with 10% margins; on a 240x320 screen it
        // is 192x256 at (24,32).
        int tPosX=screenWidth*10/100, tPosY=screenHeight*10/100, 
            msgFullWidth=screenWidth*80/100, msgFullHeight=screenHeight*80/100;
        g.drawImage(images[TITLE_BG],halfWidth, 0, Graphics.TOP|Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawImage(images[TXT_HELP], halfWidth,0 , Graphics.TOP|Graphics.HCENTER);
        // -- draw message bg
        g.setColor(0x3d3d3d);
        g.fillRoundRect(tPosX, tPosY, msgFullWidth, msgFullHeight, 32, 32);
        g.setColor(0xffffff);
        g.drawRoundRect(tPosX, tPosY, msgFullWidth, msgFullHeight, 32, 32);
        int lineCount=textLines.length;
        // menuSelection is the first visible line; endLine is one past the last, clamped to the
        // number of lines.
        int fittedLines=msgFullHeight/font.getHeight(),endLine=menuSelection+fittedLines;
        // With a 256-pixel box and a 16-pixel font, 16 lines fit; for 40 lines menuSelection runs
        // from 0 to 24 and endLine is menuSelection+16.
        endLine=endLine>lineCount?lineCount:endLine;
        if(textLines!=null) {
            for(int line=menuSelection;line<endLine;line++) {
                drawBitmapText(g,textLines[line],tPosX+2,(line-menuSelection)*font.getHeight()+tPosY+2,Graphics.LEFT|Graphics.TOP);
            }
        }
        // The bar appears only when the text overflows. Its max is the number of scroll positions,
        // 25 in that example, so the thumb reaches the bottom at the last one.
        if(lineCount>fittedLines) {
            drawProgressBar(g,tPosX+msgFullWidth-8,tPosY,8,msgFullHeight,menuSelection,(lineCount-fittedLines)+1); 
        }
        drawSoftKeys (g, BACK_BTN, -1);
        g.setColor(0);g.fillRect(0, 0, slideOffset, screenHeight);
        g.fillRect(halfWidth+(halfWidth-slideOffset), 0, slideOffset, screenHeight);
        
        if(slideActive) {
            if(slideOffset<=halfWidth) {
                if(slideVelocity<slideMaxSpeed) { slideVelocity+=slideAcceleration; }
                slideOffset+=slideVelocity;
            } else if(slideOffset>halfWidth) {
                slideActive=false; slideVelocity=0;
                menuSelection=0;// reset page
                setScreenState(BACK_STATE);
            }
        } else if(slideOffset>0) {
            if(slideVelocity>-slideMaxSpeed) { slideVelocity-=slideAcceleration; }
            slideOffset+=slideVelocity;
            if(slideOffset<=0) {
                slideOffset=0; slideVelocity=0;
            }
        } else {
             if(pointerDown) {
                // dragging inside the text box scrolls it
                if(rectsOverlap(pointerX, pointerY, 1, 1, tPosX, tPosY, msgFullWidth, msgFullHeight)) {
                    // Dragging up (a negative delta) scrolls down and dragging down scrolls up,
                    // one line per reported move, since the delta is reset to 0 after use.
                    if(dragDeltaY<0) {
                        pressedDown=true;
                    } else if(dragDeltaY>0) {
                        pressedUp=true;
                    }
                    }
                    dragDeltaY=0;dragDeltaX=0;
                }
            // Held keys scroll one line per frame, clamped between 0 and lineCount-fittedLines.
            if(isHeld(KEY_UP)||pressedUp) {
                if(menuSelection>0) { menuSelection--; }
            } else if(isHeld(KEY_DOWN)||pressedDown) {
                if(menuSelection<lineCount-fittedLines) { menuSelection++; }
            }
            if(lastKey==keyCodes[LEFT_SOFTKEY]||pressedFire) {
                menuSelection=0;
                slideActive=true;
                lastKey=0;
            }
       }
    }
    private void drawAboutScreen(Graphics g) {
        int yOffset;
        g.drawImage(images[TITLE_BG],halfWidth, 0, Graphics.TOP|Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawImage(images[TXT_ABOUT], halfWidth, 0, Graphics.TOP|Graphics.HCENTER);
        g.drawImage(images[LOGO],halfWidth, 30, Graphics.TOP|Graphics.HCENTER);
        // The two logos are stacked from y 30 and the about lines are centred below them; the
        // menus wrap about.txt to the full screen width before opening this page.
        yOffset=30+images[LOGO].getHeight();
        g.drawImage(images[BOTTOM_LOGO],halfWidth, yOffset, Graphics.TOP|Graphics.HCENTER);
        yOffset+=images[BOTTOM_LOGO].getHeight();
        for(int sx=0;sx<textLines.length;sx++) {
            drawBitmapText(g,textLines[sx],halfWidth, yOffset+sx*font.getHeight(), Graphics.TOP|Graphics.HCENTER);
        }
        drawSoftKeys(g, BACK_BTN, -1);
        
        g.setColor(0);g.fillRect(0, 0, slideOffset, screenHeight);
        g.fillRect(halfWidth+(halfWidth-slideOffset), 0, slideOffset, screenHeight);
        
        if(slideActive) {
            if(slideOffset<=halfWidth) {
                if(slideVelocity<slideMaxSpeed) { slideVelocity+=slideAcceleration; }
                slideOffset+=slideVelocity;
            } else if(slideOffset>halfWidth) {
                slideActive=false; slideVelocity=0;
                menuSelection=0;// reset page
                setScreenState(BACK_STATE);
            }
        } else if(slideOffset>0) {
            if(slideVelocity>-slideMaxSpeed) { slideVelocity-=slideAcceleration; }
            slideOffset+=slideVelocity;
            if(slideOffset<=0) {
                slideOffset=0; slideVelocity=0;
            }
        } else {
            if(lastKey==keyCodes[LEFT_SOFTKEY]||pressedFire) {
                slideActive=true; lastKey=0; pointerDown=false;
            }
        }
    }
    private void drawMainMenu(Graphics g) {
        String[] items={"Play Classic",
                        "Scoreboard",
                        "Options"};
        g.drawImage(images[TITLE_BG],halfWidth, 0, Graphics.TOP|Graphics.HCENTER);
        g.setColor(0x4000);
        for(int sx=0;sx<items.length;sx++) {
            // Buttons are 34 pixels apart from y 96, with each label image 12 pixels into its
            // button; TXT_PLAY+sx gives play, scoreboard and options.
            g.drawImage(images[menuSelection==sx?BUTTONBIG_LIT:BUTTONBIG],halfWidth, 96+sx*34, Graphics.TOP|Graphics.HCENTER);
            g.drawImage(images[TXT_PLAY+sx],halfWidth, 96+12+sx*34, Graphics.TOP|Graphics.HCENTER);
        }
        drawSoftKeys(g, EXIT_BTN, CHECK_BTN);
        
        g.setColor(0);g.fillRect(0, 0, slideOffset, screenHeight);
        g.fillRect(halfWidth+(halfWidth-slideOffset), 0, slideOffset, screenHeight);
        
        // When the close finishes, menuSelection chooses the next screen, and the background is
        // swapped where that screen needs another. The value 5, set by the left soft key, leads to
        // the end screen.
        if(slideActive) {
            if(slideOffset<=halfWidth) {
                if(slideVelocity<slideMaxSpeed) { slideVelocity+=slideAcceleration; }
                slideOffset+=slideVelocity;
            } else {
                slideActive=false; slideVelocity=0;
                int msgFullWidth=screenWidth*80/100, msgFullHeight=screenHeight*80/100;
                switch(menuSelection) {
                    case 0:
                        setScreenState(NEWGAME_STATE); // go button
                        break;
                    case 1: // -- fill out score board menu
                        // The old background is dropped and collected before the new one loads, so
                        // two full-screen images are not held at once.
                        images[TITLE_BG]=null;
                        System.gc();
                        images[TITLE_BG]=loadImage("scoreboard.jpg",true);
                        setScreenState(SCOREBOARD_STATE);
                        break;
                    case 2: // -- options menu
                        setScreenState(OPTIONS_STATE);
                        break;
                    case 3:
                        {
                        logMemory(textLines);
                        String payload=readText("/text/help.txt");
                        textLines=wrapText(payload,msgFullWidth-8,msgFullHeight);
                        logMemory(payload);
                        images[TITLE_BG]=null;
                        System.gc();
                        images[TITLE_BG]=loadImage("bg.jpg",true);
                        setScreenState(HELP_STATE);
                        }
                        break;
                    case 4:
                        {
                        logMemory(textLines);
                        String payload=readText("/text/about.txt");
                        textLines=wrapText(payload,screenWidth,screenHeight);
                        logMemory(payload);
                        images[TITLE_BG]=null;
                        System.gc();
                        images[TITLE_BG]=loadImage("bg.jpg",true);
                        setScreenState(ABOUT_STATE);
                        }
                        break;
                    case 5: // exit
                        images[TITLE_BG]=null;
                        System.gc();
                        images[TITLE_BG]=loadImage("bg.jpg",true);
                        setScreenState(ENDSCREEN_STATE);
                        break;
                }
                menuSelection=0;// reset page
            }
        } else if(slideOffset>0) {
            if(slideVelocity>-slideMaxSpeed) { slideVelocity-=slideAcceleration; }
            slideOffset+=slideVelocity;
            if(slideOffset<=0) {
                slideOffset=0; slideVelocity=0;
            }
        } else {
            // A tap on an unselected button selects it, and a tap on the one already selected acts
            // as fire; pointerDown is cleared so a held finger does not repeat.
            if(pointerDown) {
                for(int i=0;i<items.length;i++) {
                    if(rectsOverlap(pointerX, pointerY, 1, 1, halfWidth-(images[BUTTONBIG].getWidth()>>1), 96+i*34, images[BUTTONBIG].getWidth(), images[BUTTONBIG].getHeight())) {
                        if(i!=menuSelection) {
                            menuSelection=i; // simply select
                        } else {
                            pressedFire=true;
                        }
                        pointerDown=false;
                        break;
                    }
                }
            }
            // Selection wraps: up from item 0 goes to item 2, and down from item 2 goes to item 0.
            if(pressedUp||pressedLeft) {
                menuSelection--; if(menuSelection<0) { menuSelection=items.length-1; }
            } else if(pressedDown||pressedRight) {
                menuSelection++; if(menuSelection>=items.length) { menuSelection=0; }
            }
            // The right soft key and fire close the curtain with the current choice.
            if(lastKey==keyCodes[RIGHT_SOFTKEY]||pressedFire) {
                slideActive=true; lastKey=0;
            }
            // Checked after the fire test, so the left soft key overrides the choice with 5, the
            // exit path.
            if(lastKey==keyCodes[LEFT_SOFTKEY]) {
                slideActive=true; 
                lastKey=0; menuSelection=5;
            } // left soft key exits
        }
    }
    private void drawOptionsMenu(Graphics g) {
        // With mixing the list is music, sound, vibrate, help, about. Without mixing the music
        // entry is left out and the same actions shift up by one, which the switch below follows
        // case by case.
        String[] items=
           new String[mixingSupported?5:4];
        if(mixingSupported) {
            items[0]=stringTable[7]+" "+
                (musicOn?stringTable[10]:stringTable[11]);
            items[1]=stringTable[8]+" "+
                (sfxOn?stringTable[10]:stringTable[11]);            
            items[2]=stringTable[9]+" "+
                (vibrateOn?stringTable[10]:stringTable[11]);
            items[3]=stringTable[4];
            items[4]=stringTable[5];
        } else {
            items[0]=stringTable[8]+" "+
                (sfxOn?stringTable[10]:stringTable[11]);            
            items[1]=stringTable[9]+" "+
                (vibrateOn?stringTable[10]:stringTable[11]);
            items[2]=stringTable[4];
            items[3]=stringTable[5];
        }
        g.drawImage(images[TITLE_BG],halfWidth, 0, Graphics.TOP|Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawImage(images[TXT_OPTIONS], halfWidth, 120, Graphics.TOP|Graphics.HCENTER);
        g.setColor(0x4000);
        int sliderStart=halfWidth;
        for(int sx=0;sx<items.length;sx++) {
            g.drawImage(images[menuSelection==sx?BUTTONSMALL_LIT:BUTTONSMALL],halfWidth, 96+sx*20, Graphics.TOP|Graphics.HCENTER);
            // Labels come from images, TXT_MUSIC+sx for sx 0 to 4 or TXT_SOUND+sx without mixing;
            // the toggles show on or off just right of centre.
            if(mixingSupported) {
                if(sx<3) {
                    g.drawImage(images[TXT_MUSIC+sx],sliderStart,96+sx*20+2,Graphics.RIGHT|Graphics.TOP);
                    if(sx==0) {
                        g.drawImage(musicOn?images[TXT_ON]:images[TXT_OFF],sliderStart,96+sx*20+2,Graphics.LEFT|Graphics.TOP);
                    } else if(sx==1) {
                        g.drawImage(sfxOn?images[TXT_ON]:images[TXT_OFF],sliderStart,96+sx*20+2,Graphics.LEFT|Graphics.TOP);
                    } else {
                        g.drawImage(vibrateOn?images[TXT_ON]:images[TXT_OFF],sliderStart,96+sx*20+2,Graphics.LEFT|Graphics.TOP);
                    }
                } else {
                    g.drawImage(images[TXT_MUSIC+sx],halfWidth, 96+sx*20+2,Graphics.TOP|Graphics.HCENTER);
                }
            } else {
                if(sx<2) {
                    g.drawImage(images[TXT_SOUND+sx],sliderStart,96+sx*20+2,Graphics.RIGHT|Graphics.TOP);
                    if(sx==0) {
                        g.drawImage(sfxOn?images[TXT_ON]:images[TXT_OFF],sliderStart,96+sx*20+2,Graphics.LEFT|Graphics.TOP);
                    } else {
                        g.drawImage(vibrateOn?images[TXT_ON]:images[TXT_OFF],sliderStart,96+sx*20+2,Graphics.LEFT|Graphics.TOP);
                    }
                } else {
                    g.drawImage(images[TXT_SOUND+sx],halfWidth, 96+sx*20+2,Graphics.TOP|Graphics.HCENTER);
                }
            }
        }
        drawSoftKeys(g, BACK_BTN, CHECK_BTN);
        
        g.setColor(0);g.fillRect(0, 0, slideOffset, screenHeight);
        g.fillRect(halfWidth+(halfWidth-slideOffset), 0, slideOffset, screenHeight);
        
        if(slideActive) {
            if(slideOffset<=halfWidth) {
                if(slideVelocity<slideMaxSpeed) { slideVelocity+=slideAcceleration; }
                slideOffset+=slideVelocity;
            } else if(slideOffset>halfWidth) {
                slideActive=false; slideVelocity=0;
                menuSelection=0;// reset page
                setScreenState(BACK_STATE);
            }
        } else if(slideOffset>0) {
            if(slideVelocity>-slideMaxSpeed) { slideVelocity-=slideAcceleration; }
            slideOffset+=slideVelocity;
            if(slideOffset<=0) {
                slideOffset=0; slideVelocity=0;
            }
        } else {
            // Same tap rule as the main menu, tested against the small buttons spaced 20 pixels
            // apart.
            if(pointerDown) {
                for(int i=0;i<items.length;i++) {
                    if(rectsOverlap(pointerX, pointerY, 1, 1, halfWidth-(images[BUTTONSMALL].getWidth()>>1), 96+i*20, images[BUTTONSMALL].getWidth(), images[BUTTONSMALL].getHeight())) {
                        if(i!=menuSelection) {
                            menuSelection=i; // simply select
                        } else {
                            pressedFire=true;
                        }
                        pointerDown=false;
                        break;
                    }
                }
            }
            if(pressedUp) {
                menuSelection--; if(menuSelection<0) { menuSelection=items.length-1; }
            } else if(pressedDown) {
                menuSelection++; if(menuSelection>=items.length) { menuSelection=0; }
            }
            // The left soft key closes the curtain to BACK_STATE; backToMenu then goes to the main
            // menu, since previousState is OPTIONS_STATE.
            if(lastKey==keyCodes[LEFT_SOFTKEY]) {
                slideActive=true; 
                menuSelection=0;lastKey=0;
            } // LEFT Soft
            // Toggles act at once without the curtain. Music starts or stops, and sound or vibrate
            // give a test effect after switching. Help and about read and wrap their text, swap
            // the background and switch directly; help is wrapped 8 pixels narrower to leave room
            // for the scroll bar.
            if(lastKey==keyCodes[RIGHT_SOFTKEY]||pressedFire) { // fire
                int msgFullWidth=screenWidth*80/100, msgFullHeight=screenHeight*80/100;
                switch(menuSelection) {
                    case 0:
                        if(mixingSupported) {
                            musicOn=!musicOn;
                            if(!musicOn) { stopMusic(); }
                            else { playMusic("frogger2remix"); }
                        } else {
                            sfxOn=!sfxOn; playSoundIndex(0); 
                        }
                        break;
                    case 1:
                        if(mixingSupported) {
                            sfxOn=!sfxOn; playSoundIndex(0); // test
                        } else {
                            vibrateOn=!vibrateOn; vibrate(100);
                        }
                        break;
                    case 2:
                        if(mixingSupported) {
                            vibrateOn=!vibrateOn; vibrate(100);
                        } else {
                            menuSelection=0;
                            logMemory(textLines);
                            String payload=readText("/text/help.txt");
                            textLines=wrapText(payload,msgFullWidth-8,msgFullHeight);
                            logMemory(payload);
                            images[TITLE_BG]=null;
                            System.gc();
                            images[TITLE_BG]=loadImage("bg.jpg",true);
                            setScreenState(HELP_STATE);
                        }
                        break;
                    case 3:
                        if(mixingSupported) {
                            menuSelection=0;
                            logMemory(textLines);
                            String payload=readText("/text/help.txt");
                            textLines=wrapText(payload,msgFullWidth-8,msgFullHeight);
                            logMemory(payload);
                            images[TITLE_BG]=null;
                            System.gc();
                            images[TITLE_BG]=loadImage("bg.jpg",true);
                            setScreenState(HELP_STATE);
                        } else {
                            logMemory(textLines);
                            String payload=readText("/text/about.txt");
                            textLines=wrapText(payload,screenWidth,screenHeight);
                            logMemory(payload);
                            images[TITLE_BG]=null;
                            System.gc();
                            images[TITLE_BG]=loadImage("bg.jpg",true);
                            setScreenState(ABOUT_STATE);
                        }
                        break;
                    case 4:
                        if(mixingSupported) {
                            logMemory(textLines);
                            String payload=readText("/text/about.txt");
                            textLines=wrapText(payload,screenWidth,screenHeight);
                            logMemory(payload);
                            images[TITLE_BG]=null;
                            System.gc();
                            images[TITLE_BG]=loadImage("bg.jpg",true);
                            setScreenState(ABOUT_STATE);
                        } else {
                            slideActive=true;
                        }
                        break;
                    case 5:
                        if(mixingSupported) {
                            slideActive=true;
                        }
                        break;
                }
                lastKey=0;
            }
        }
    }
    private void drawPauseMenu(Graphics g) {
        // Resume, sound, vibrate and quit, with the sound and vibrate labels built from
        // stringTable.
        String[] items={
            "Resume",
            stringTable[8]+" "+
                (sfxOn?stringTable[10]:stringTable[11]),
            stringTable[9]+" "+
                (vibrateOn?stringTable[10]:stringTable[11]),
            stringTable[17]};

        g.drawImage(images[TITLE_BG],halfWidth, 0, Graphics.TOP|Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawImage(images[TXT_PAUSED], halfWidth, 120, Graphics.TOP|Graphics.HCENTER);
        g.setColor(0x4000);
        int sliderStart=halfWidth;
        for(int sx=0;sx<items.length;sx++) {
            g.drawImage(images[menuSelection==sx?BUTTONSMALL_LIT:BUTTONSMALL],halfWidth, 96+sx*20, Graphics.TOP|Graphics.HCENTER);
            // Items 1 and 2 use the sound and vibrate label images with on or off beside them;
            // items 0 and 3 show resume and quit.
            if(sx>0&&sx<3) {
                g.drawImage(images[TXT_SOUND+sx-1],sliderStart,96+sx*20+2,Graphics.RIGHT|Graphics.TOP);
                if(sx==1) {
                    g.drawImage(sfxOn?images[TXT_ON]:images[TXT_OFF],sliderStart,96+sx*20+2,Graphics.LEFT|Graphics.TOP);
                } else {
                    g.drawImage(vibrateOn?images[TXT_ON]:images[TXT_OFF],sliderStart,96+sx*20+2,Graphics.LEFT|Graphics.TOP);
                }
            } else {
                g.drawImage(sx==0?images[TXT_RESUME]:images[TXT_QUIT],halfWidth, 96+sx*20+2,Graphics.TOP|Graphics.HCENTER);
            }
        }
        drawSoftKeys(g, BACK_BTN, CHECK_BTN);

        g.setColor(0);g.fillRect(0, 0, slideOffset, screenHeight);
        g.fillRect(halfWidth+(halfWidth-slideOffset), 0, slideOffset, screenHeight);
        
        if(slideActive) {
            if(slideOffset<=halfWidth) {
                if(slideVelocity<slideMaxSpeed) { slideVelocity+=slideAcceleration; }
                slideOffset+=slideVelocity;
            } else if(slideOffset>halfWidth) {
                slideActive=false; slideVelocity=0;
                // After the close, the last item (quit) restarts the music and goes through
                // BACK_STATE to the main menu. Any other item reloads the level background that
                // pausing replaced and returns to the game.
                if(menuSelection==items.length-1) {
                    playMusic("frogger2remix");
                    setScreenState(BACK_STATE);
                } else {
                    images[TITLE_BG]=null;
                    System.gc();
                    // The level folder is levelIndex%4, matching what loadLevel loaded.
                    images[TITLE_BG]=loadImage(""+levelIndex%4+"/bg.jpg",true);
                    setScreenState(GAME_STATE);
                }
                menuSelection=0;// reset page
                // The time spent paused is added back so the level timer and the hop deadline do
                // not count it.
                levelStartTime+=(System.currentTimeMillis()-stateStartTime);
                // After a 5000 ms pause both move 5000 ms later, so the remaining time reads as it
                // did before pausing.
                deadlineTime+=(System.currentTimeMillis()-stateStartTime);
            }
        } else if(slideOffset>0) {
            if(slideVelocity>-slideMaxSpeed) { slideVelocity-=slideAcceleration; }
            slideOffset+=slideVelocity;
            if(slideOffset<=0) {
                slideOffset=0; slideVelocity=0;
            }
        } else {
            if(pointerDown) {
                for(int i=0;i<items.length;i++) {
                    if(rectsOverlap(pointerX, pointerY, 1, 1, halfWidth-(images[BUTTONSMALL].getWidth()>>1), 96+i*20, images[BUTTONSMALL].getWidth(), images[BUTTONSMALL].getHeight())) {
                        if(i!=menuSelection) {
                            menuSelection=i; // simply select
                        } else {
                            pressedFire=true;
                        }
                        pointerDown=false;
                        break;
                    }
                }
            }
            if(pressedUp) {
                menuSelection--; if(menuSelection<0) { menuSelection=items.length-1; }
            } else if(pressedDown) {
                menuSelection++; if(menuSelection>=items.length) { menuSelection=0; }
            }
            // The left soft key resumes: menuSelection is set to 0 before the close.
            if(lastKey==keyCodes[LEFT_SOFTKEY]) {
                slideActive=true; 
                menuSelection=0;lastKey=0;
            } // LEFT Soft
            // Sound and vibrate toggle at once with a test effect; resume and quit close the
            // curtain, and the choice is applied once it has closed.
            if(lastKey==keyCodes[RIGHT_SOFTKEY]||pressedFire) { // fire
                switch(menuSelection) {
                    case 0:
                        slideActive=true;
                        break;
                    case 1:
                        sfxOn=!sfxOn; playSoundIndex(0);
                        break;
                    case 2:
                        vibrateOn=!vibrateOn; vibrate(100);
                        break;
                    case 3:
                        slideActive=true;
                        break;
                }
                lastKey=0;
            }
        }
    } // end of drawPauseMenu(g)
    private void drawGameScreen(Graphics g) {
        tickCount++;
        g.setColor(0);
        g.fillRect(0, 0, slideOffset, screenHeight);
        g.fillRect(halfWidth+(halfWidth-slideOffset), 0, slideOffset, screenHeight);
        // Same curtain as the menus, except that a finished close only stops the animation; the
        // level is drawn and updated only once the curtain is fully open.
        if(slideActive) {
            if(slideOffset<=halfWidth) {
                if(slideVelocity<slideMaxSpeed) { slideVelocity+=slideAcceleration; }
                slideOffset+=slideVelocity;
            } else if(slideOffset>halfWidth) {
                slideActive=false; slideVelocity=0;
                menuSelection=0;// reset page
            }
        } else if(slideOffset>0) {
            if(slideVelocity>-slideMaxSpeed) { slideVelocity-=slideAcceleration; }
            slideOffset+=slideVelocity;
            if(slideOffset<=0) {
                slideOffset=0; slideVelocity=0;
            }
        } else {
            // On touch devices the pressed flags come from the on-screen pad instead of keys;
            // inRect excludes the edges.
            if(hasPointerEvents) {
                pressedRight=false; pressedLeft=false; pressedDown=false; pressedUp=false;
                // Fixed pad areas: left is x 0–105 and right is x 255–360, both over y 500–640. Up
                // is x 105–255 over y 500–570, and down is the same width over y 570–640.
                if(pointerDown) {
                    // on-screen direction pad
                    if(inRect(pointerX, pointerY, 0, 500, 105, 140)) {
                        pressedLeft=true;
                    } else if(inRect(pointerX, pointerY, 255, 500, 105, 140)) {
                        pressedRight=true;
                    }
                    if(inRect(pointerX, pointerY, 105, 500, 150, 70)) {
                        pressedUp=true;
                    } else if(inRect(pointerX, pointerY, 105, 570, 150, 70)) {
                        pressedDown=true;
                    }
                }
            }
            if(lastKey==keyCodes[LEFT_SOFTKEY]) {
                // debug: skip the rest of the level
                if(debugMode) {
                    // Five frogs count as all homes filled, so drawLevel shows the level-complete
                    // panel.
                    activeFrog=5;
                }
                lastKey=0;
            }
            // Pausing swaps in the menu background and notes the start time for the clock
            // adjustment. It then returns before this frame's soft keys are drawn.
            if(lastKey==keyCodes[RIGHT_SOFTKEY]) {
                images[TITLE_BG]=null;
                System.gc();
                images[TITLE_BG]=loadImage("mainmenu.jpg",true);
                setScreenState(PAUSE_STATE);
                lastKey=0;
                stateStartTime=System.currentTimeMillis();
                return;
            }
            
            // The level background is drawn from the top left, unlike the menus, which centre
            // theirs.
            g.drawImage(images[TITLE_BG],0, 0, Graphics.LEFT|Graphics.TOP);
            drawLevel(g);
        }
        drawSoftKeys(g, -1, PAUSE_BTN);
    } // end of drawGameScreen(g)
    /**
     * - Init our graphic objects (sprites & images),
     * - Load sounds
     */
    public FroggerCanvas(Main main) {
        // Full-screen mode is set before the size is read, so screenWidth and screenHeight cover
        // the whole display.
        this.main=main;
        setFullScreenMode(true);
        
        this.screenWidth=getWidth();this.screenHeight=getHeight();
        halfWidth=screenWidth>>1;halfHeight=screenHeight>>1;
        
        log("Screen: "+screenWidth+"x"+screenHeight);
        log("Initializing variables...");
        
        // The first state is the splash; previousState keeps its default 0, which is also
        // PRELOAD_STATE.
        setScreenState(PRELOAD_STATE);
        // The logo starts centred, 100 pixels above the top and not moving, in the drop phase.
        logoPosition[0]=halfWidth; logoPosition[1]=-100;
        logoVelocity[0]=0; logoVelocity[1]=0;
        logoState=0;
        // -- touch scroll stuff
        dragDeltaY=0; dragDeltaX=0;
        pointerY=0; pointerX=0; pointerDown=false;
        // --
        musicOn=true; sfxOn=true; vibrateOn=true;
        // list of scores
        highScores=new int[3];
        // loadRecords below fills these arrays and the settings, so it has to run after the arrays
        // exist.
        highNames=new String[3];
        self=this; // shown again after the initials are entered
        nameBox.addCommand(new Command("Ok",Command.OK,1));
        // The OK command runs on the UI thread: it only flags the save and shows the canvas again,
        // and run() does the saving.
        nameBox.setCommandListener(new CommandListener() {
                        public final void commandAction (Command cmd, 
                                                         Displayable d) {
                            if(cmd.getCommandType()==Command.OK) {
                                scoreboardPending=true;
                                Display.getDisplay(FroggerCanvas.this.main).setCurrent(self);
                            }
                        }
        });
        loadRecords(); // load records now
        // fontMode depends on this result, and buildBitmapFont runs during loading only when it is
        // false.
        unicodeSupported=checkUnicode();
        fontMode=unicodeSupported?0:1; // 0 is system font, 1 is bitmap
        initKeys();
        // drawLogoIntro sets splashEndTime again when the logo settles, before anything reads it.
        splashEndTime=System.currentTimeMillis()+2000;
        pressedFire=false; pressedRight=false; pressedLeft=false; 
        pressedDown=false; pressedUp=false;
        fpsTimer=System.currentTimeMillis();
        // The medium plain font is used for all system text and for measuring in wrapText and
        // buildBitmapFont.
        font=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); 
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        
        // list the supported content types
        String[] supTypes=Manager.getSupportedContentTypes(null);
        for(int sx=0;sx<supTypes.length;sx++) {
          log(supTypes[sx]);
        }
        // -- sound mixing support test
        String hasMixing=System.getProperty("supports.mixing");
        // Mixing counts as supported when the supports.mixing property contains "true" in any
        // letter case; a missing property leaves it off.
        if(hasMixing!=null&&hasMixing.toLowerCase().indexOf("true")>-1) {
            mixingSupported=true;
        }
        
        // The curtain starts closed, so the first curtained screen after the splash opens from
        // black.
        this.slideOffset=halfWidth;
        this.slideVelocity=0;
        this.slideAcceleration=1; this.slideMaxSpeed=32;
        
        // Five frogs, one per home slot, and 15 lane slots, as many as the fullest level layout
        // spawns.
        this.frogs=new Sprite[5];
        this.cars=new Sprite[15];
        this.carDirections=new int[15];
        this.carImages=new int[15];
        this.carSpeeds=new int[15];
        this.safeSlots=new boolean[5];
        // -- always last call before thread.start();
        hasPointerEvents=hasPointerEvents();
        // run() reads screen sizes, state and flags from its first pass, so everything above must
        // be set before this.
        gameThread.start();
    } // end of constructor
    
    private void drawCurrentScreen(Graphics g) {
        // Runs inside paint() under the canvas lock; several cases load files or switch state as a
        // side effect of drawing.
        switch (screenState) {
            case PRELOAD_STATE:
                drawLogoIntro(g);
                break;
            // No drawing happens here: the game is set up and the next frame shows GAME_STATE.
            case NEWGAME_STATE:
                startGame();
                setScreenState(GAME_STATE);
                break;
            case MAINMENU_STATE:
                drawMainMenu(g);
                break;
            case GAME_STATE:
                drawGameScreen(g);
                break;
            case GAMEOVER_STATE:
                drawGameOverScreen(g);
                break;
            case OPTIONS_STATE:
                drawOptionsMenu(g);
                break;
            case CONFIRMQUIT_STATE:
                drawConfirmQuit(g);
                break;
            case ABOUT_STATE:
                drawAboutScreen(g);
                break;
            case HELP_STATE:
                drawTextPage(g);
                break;
            case PAUSE_STATE:
                drawPauseMenu(g);
                break;
            case SCOREBOARD_STATE:
                drawScores(g);
                break;
            case INTERRUPTED_STATE:
                drawInterrupted(g);
                break;
            case NOORIENTATION_STATE:
                drawUnsupportedOrientation(g);
                break;
            case MOREGAMES_STATE:
                drawMoreGames(g);
                break;
            // Likewise draws nothing and moves on to the options or main menu.
            case BACK_STATE:
                backToMenu();
                break;
            case FADEOUT_STATE:
                drawFadeOut(g);
                break;
            case ENDSCREEN_STATE:
                drawEndScreen(g);
                break;
        }
    } // end of drawCurrentScreen(g)
    /**
     * Does one loading step per call and always advances loadStage. drawLogoIntro calls it once
     * per frame, so the loading bar moves one sixth each frame it runs.
     */
    private void loadStageAssets(Graphics g) {
            switch(loadStage) {
                // Stage 0 runs on the very first frame because the splash needs the logo images to
                // draw; the later stages wait for the logo to settle.
                case 0:
                    this.images=new Image[50];
                    this.images[LOGO]=loadImage("paz_logo.png");
                    this.images[BOTTOM_LOGO]=loadImage("cellulup_logo.png");
                    this.images[FONT_6]=loadImage("arial6x8.png");
                    this.images[FONT_10]=loadImage("arial6x8.png");
                    break;
                case 1: // ui etc
                    // The splash background goes into TITLE_BG, which the fade-out screen then
                    // shows.
                    this.images[TITLE_BG]=loadImage("splash.jpg",true);
                    this.images[CHECK_BTN]=loadImage("check.png",true);
                    this.images[BACK_BTN]=loadImage("back.png",true);
                    this.images[PAUSE_BTN]=loadImage("pause.png",true);
                    this.images[EXIT_BTN]=loadImage("exit.png",true);
                    this.images[BUTTONSMALL]=loadImage("button.png",true);
                    this.images[BUTTONSMALL_LIT]=loadImage("button_lit.png",true);
                    this.images[BUTTONBIG]=loadImage("button_big.png",true);
                    this.images[BUTTONBIG_LIT]=loadImage("button_big_lit.png",true);
                    break;
                // Stages 2 and 3 both load the 14 menu label images in the order the TXT_
                // constants expect, plus the life icon.
                case 2: // texts
        	case 3:
                    String[] textPre={
                    "play","scoreboard","options","music","sound","vibrate","help","about","on","off","quit","resume","reallyquit","paused"
                    };
                    for(int tx=0;tx<textPre.length;tx++) {
                        this.images[TXT_PLAY+tx]=loadImage("menu/"+textPre[tx]+".png", true);
                    }
                    this.images[LIFE]=loadImage("life.png", true);
                    break;
                case 4:
                    // this is where we generate the glyph fonts
                    if(!unicodeSupported) {
                        // The current paint call's Graphics is used only for its font; the three
                        // colour sets match the colours drawBitmapText chooses from.
                        blackGlyphs=buildBitmapFont(g, 0, "Black");
                        whiteGlyphs=buildBitmapFont(g, 0xffffff, "White");
                        blueGlyphs=buildBitmapFont(g, 0x0000ff, "Blue");
                    }
                    break;
                case 5:
                    // -- Now we load for the actual game
                    this.images[FROG]=loadImage("frog.png",true);
                    for(int fx=0;fx<5;fx++) {
                        // Each frog sprite cuts frog.png into 24x24 frames; its collision box is
                        // the central 16x16 area, 4 pixels in from each edge.
                        this.frogs[fx]=new Sprite(images[FROG],24,24);
                        frogs[fx].defineReferencePixel(12, 12);
                        frogs[fx].defineReferencePixel(10, 12);
                        frogs[fx].defineCollisionRectangle(4, 4, 16, 16);
                    }
                    // With mixing, this is where every effect player is created and prefetched.
                    loadAllSounds();
                    break;
            }
            loadStage++;
    }
    /**
     * Run this in paint() until current state ends
     * @param g 
     */
    private void drawLogoIntro(Graphics g) {
        // Stage 0 runs at once; the other stages run only while the logo waits or slides in state
        // 2, until loadStage reaches 6.
        if(loadStage==0||(logoState==2&&loadStage<6)) {
            loadStageAssets(g);
        }
        fillScreen(g,0xffffff);
        g.drawImage(images[LOGO],logoPosition[0]-(images[LOGO].getWidth()>>1),logoPosition[1],Graphics.LEFT|Graphics.TOP);
        // The lower logo mirrors the upper one: as the upper top goes down by v, the lower bottom
        // goes up by v, starting from screenHeight-30 when the upper top is at 0.
        g.drawImage(images[BOTTOM_LOGO],logoPosition[0]-(images[BOTTOM_LOGO].getWidth()>>1),-logoPosition[1]+screenHeight-30,Graphics.LEFT|Graphics.BOTTOM);
        // State 0 drops the logo, speeding up by 1 per frame to 10, until its top reaches
        // mid-screen. State 1 pulls it back up until its bottom sits on the middle line, then
        // starts the 2-second wait.
        if(logoState==0) {
            if(logoVelocity[1]<10) { logoVelocity[1]++; }
            logoPosition[1]+=logoVelocity[1];
            if(logoPosition[1]>=screenHeight>>1) { logoState=1; }
        } else if(logoState==1) {
            if(logoVelocity[1]>-10) { logoVelocity[1]--; }
            logoPosition[1]+=logoVelocity[1];
            if(logoPosition[1]<=(screenHeight>>1)-images[LOGO].getHeight()) {
                logoPosition[1]=(screenHeight>>1)-images[LOGO].getHeight();
                logoState=2;
                splashEndTime=System.currentTimeMillis()+2000;
            }
        } else if(logoState==2) {
            // after the wait, slide the logos out; until then show the loading bar
            if(splashEndTime<System.currentTimeMillis()) {
                // After the wait both logos slide right, speeding up to 10 per frame. Past the
                // right edge they are kept off screen, and the fade-out starts only when all six
                // loading stages are done.
                if(logoVelocity[0]<10) { logoVelocity[0]++; }
                logoPosition[0]+=logoVelocity[0];
                if(logoPosition[0]>screenWidth+(images[BOTTOM_LOGO].getWidth()>>1)) {
                    logoPosition[0]=screenWidth;
                    if(loadStage>=6) {
                        setScreenState(FADEOUT_STATE);
                        splashEndTime=System.currentTimeMillis()+3000;
                        // The menu strings are read here, before any menu that uses stringTable
                        // can appear.
                        stringTable=readPipeList("/text/english.txt");
                    }
                }
            } else {
                g.setColor(0x9fd20b);
                int barLow=halfWidth-86;
                // The bar is centred on halfWidth two font heights above the bottom, with LOADING
                // above it and the notice below.
                g.fillRect(barLow,screenHeight-g.getFont().getHeight()*2,172*loadStage/6,g.getFont().getHeight());
                g.setColor(0);
                g.drawRect(barLow,screenHeight-g.getFont().getHeight()*2,172,g.getFont().getHeight());
                g.drawString("LOADING", halfWidth, screenHeight-g.getFont().getHeight()*3, Graphics.TOP|Graphics.HCENTER);
                g.drawString("\u00a9 All rights reserved", halfWidth, screenHeight-g.getFont().getHeight(), Graphics.TOP|Graphics.HCENTER);
            }
        }
    }
    private void drawMoreGames(Graphics g) {
        String[] games={
            "Balloon Pop","Animal Wonders","3-Card Monte"
        };
        // The background is centred vertically against the left edge. Each entry is an image with
        // its title 128 pixels below it, and entries are 160 pixels apart starting from y scrollX.
        g.drawImage(images[TITLE_BG],0, halfHeight, Graphics.VCENTER|Graphics.LEFT);
        g.setColor(0);
        g.drawString("More Games", halfWidth, 0, Graphics.TOP|Graphics.HCENTER);
        for(int sx=0;sx<3;sx++) {
            g.drawImage(images[MOREGAMES_IMG+sx],halfWidth,sx*160+scrollX,Graphics.TOP|Graphics.HCENTER);
            g.drawString(games[sx],halfWidth,sx*160+scrollX+128,Graphics.TOP|Graphics.HCENTER);
        }
        drawSoftKeys(g, BACK_BTN, -1);
        
        g.setColor(0);g.fillRect(0, 0, slideOffset, screenHeight);
        g.fillRect(halfWidth+(halfWidth-slideOffset), 0, slideOffset, screenHeight);

        // Unlike the other screens, a finished close goes straight to MAINMENU_STATE and keeps the
        // current background.
        if(slideActive) {
            if(slideOffset<=halfWidth) {
                if(slideVelocity<slideMaxSpeed) { slideVelocity+=slideAcceleration; }
                slideOffset+=slideVelocity;
            } else if(slideOffset>halfWidth) {
                slideActive=false; slideVelocity=0;
                menuSelection=0;// reset page
                setScreenState(MAINMENU_STATE);
            }
        } else if(slideOffset>0) {
            if(slideVelocity>-slideMaxSpeed) { slideVelocity-=slideAcceleration; }
            slideOffset+=slideVelocity;
            if(slideOffset<=0) {
                slideOffset=0; slideVelocity=0;
            }
        } else {
             if(pointerDown) {
                    if(dragDeltaY<0) {
                        pressedDown=true;
                    } else if(dragDeltaY>0) {
                        pressedUp=true;
                    }
                    dragDeltaY=0;
                }   
            if(pressedUp) {
                if(scrollX<50) { scrollX+=16; }
            } else if(pressedDown) {
                if(scrollX>530) { scrollX-=16; }
            }
            if(lastKey==keyCodes[LEFT_SOFTKEY]||pressedFire) {
                slideActive=true; lastKey=0; 
                pointerDown=false;
            }
        }
    }
    /**
     * A zero frame size makes spawnSpriteFull use the whole image as a single frame.
     */
    private int spawnSprite(int direction, int sourceImage, int startX, int startY) {
        return spawnSpriteFull(direction,sourceImage,startX,startY,0,0);
    }
    private int spawnSpriteFull(int direction, int sourceImage, int startX, int startY, int rectWidth, int rectHeight) {
        // Takes the first empty slot, so after clearSprites the spawns fill slots 0, 1, 2 … in
        // call order, which lets loadLevel set carSpeeds by slot number. Returns the slot, or -1
        // when all 15 are in use.
        for(int u=0;u<cars.length;u++) {
            if(cars[u]==null) {
                cars[u]=null;
                if(rectWidth==0||rectHeight==0) {
                    this.cars[u]=new Sprite(images[LEVEL_SPRITES+sourceImage]);
                } else {
                    this.cars[u]=new Sprite(images[LEVEL_SPRITES+sourceImage],rectWidth,rectHeight);
                }
                // define collision rect for the ridable sprites
                switch(levelIndex%4) {
                    // In layouts 0, 1 and 3 images 0 and 1, and in layout 2 image 0, get a
                    // collision box starting 12 pixels in from the left; in layout 0 it also ends
                    // 12 short of the right edge.
                    case 0:if(sourceImage<2) { cars[u].defineCollisionRectangle(12, 0, cars[u].getWidth()-24, cars[u].getHeight()); } break;
                    case 1:if(sourceImage<2) { cars[u].defineCollisionRectangle(12, 0, cars[u].getWidth()-12, cars[u].getHeight()); } break;
                    case 2:if(sourceImage==0) { cars[u].defineCollisionRectangle(12, 0, cars[u].getWidth()-12, cars[u].getHeight()); } break;
                    case 3:if(sourceImage<2) { cars[u].defineCollisionRectangle(12, 0, cars[u].getWidth()-12, cars[u].getHeight()); } break;
                }
                cars[u].setTransform(Sprite.TRANS_NONE);
                carDirections[u]=direction;
                // drawLevel tells ridable sprites from the rest by their image index.
                carImages[u]=sourceImage;
                // Direction 2 sprites are mirrored and shifted left by their own width, so startX
                // is their right edge: spawning at 0 puts the sprite just off the left side.
                if(direction==2) {
                    startX-=cars[u].getWidth();
                    cars[u].setTransform(Sprite.TRANS_MIRROR);
                }
                cars[u].setPosition(startX, startY);
                log("Spawned");
                return u;
            }
        }
        log("No more sprite available!");
        return -1;
    }
    /**
     * Empties every lane slot so the next spawns start again at slot 0.
     */
    private void clearSprites() {
        for(int sx=0;sx<cars.length;sx++) {
            cars[sx]=null;
        }
        System.gc(); // eager to recycle now
    }
    /**
     * Puts the frog facing up, standing, and centred on frogFloorY. loadLevel calls this before it
     * sets the new floor and then moves the frog down itself.
     */
    private void resetFrog() {
        frogState=3;
        frameIndex = 0;
        frogs[this.activeFrog].setTransform(Sprite.TRANS_NONE);
        frogs[this.activeFrog].setPosition((screenWidth-frogs[this.activeFrog].getWidth())>>1, frogFloorY);
        frogs[this.activeFrog].setFrameSequence(frameSequences[frameIndex]);
        resetInput();
    }
    private void backToMenu() {
        images[TITLE_BG]=null;
        System.gc();
        images[TITLE_BG]=loadImage("mainmenu.jpg",true);
        
        // previousState is the screen that set BACK_STATE: from help or about the player returns
        // to the options menu, and from anywhere else to the main menu.
        setScreenState(previousState==HELP_STATE||previousState==ABOUT_STATE?OPTIONS_STATE:MAINMENU_STATE);
    }
    private void drawFadeOut(Graphics g) {
        g.drawImage(images[TITLE_BG], 0, 0, Graphics.TOP|Graphics.LEFT);
        // Ends after 3 seconds or on the right soft key, fire or a tap, whichever comes first; the
        // music starts here, and BACK_STATE leads to the main menu.
        if(splashEndTime<System.currentTimeMillis()||lastKey==keyCodes[RIGHT_SOFTKEY]||pressedFire||pointerDown) {
            playMusic("frogger2remix");
            setScreenState(BACK_STATE);
            lastKey=0; pointerDown=false;
        }
    }
    private void loadLevel(int sp) {
        // Starts with frog 0 and all homes free; the previous level's sprite images, background
        // and tree are released before the new files load.
        this.activeFrog=0;
        for(int sx=0;sx<5;sx++) { safeSlots[sx]=false; }
        resetFrog();
        log("unloading resources...");
        for(int sx=0;sx<10;sx++) {
            this.images[LEVEL_SPRITES+sx]=null;
        }
        this.images[TITLE_BG]=null;
        this.images[TREE]=null;
        clearSprites();
        log("loading resources...");
        
        // Files come from the folder named by sp, a layout number from 0 to 3.
        this.images[TITLE_BG]=loadImage(""+sp+"/bg.jpg",true);
        for(int sx=0;sx<levelSpriteNames[sp].length;sx++) {
            this.images[LEVEL_SPRITES+sx]=loadImage(""+sp+"/"+levelSpriteNames[sp][sx]+".png",true);
        }
        
        // Each layout builds six lanes from top to bottom and leaves newFloor at the last lane's
        // y. Lanes with direction 1 start at screenWidth and beyond and move left; lanes with
        // direction 2 start at 0 and beyond and move right.
        int newFloor=36;
        // per level lanes are spawned here
        switch(sp) {
            case 0:
                newFloor=36;
                // Each lane picks one speed for all its sprites, from 1 to 2*difficulty: 1 or 2 at
                // difficulty 1, and 1 to 6 at difficulty 3.
                int randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[0]=randomSpeed; carSpeeds[1]=randomSpeed;
                spawnSprite(1, 0, screenWidth, newFloor); spawnSprite(1, 0, screenWidth+laneSpacing, newFloor);
                newFloor=58;
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[2]=randomSpeed; carSpeeds[3]=randomSpeed;
                spawnSprite(2, 1, 0, newFloor); spawnSprite(2, 1, laneSpacing, newFloor);
                newFloor=80;
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[4]=randomSpeed; carSpeeds[5]=randomSpeed;
                spawnSprite(1, 1, screenWidth, newFloor); spawnSprite(1, 1, screenWidth+laneSpacing, newFloor);
                newFloor=120;
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[6]=randomSpeed; carSpeeds[7]=randomSpeed; carSpeeds[8]=randomSpeed;
                // Three sprites per lane sit laneSpacing*3/4 apart, so with laneSpacing 200 they
                // are 150 and 300 pixels from the first. Each image is one of 2 to 9, the images
                // drawLevel does not let the frog ride in this layout.
                spawnSprite(2, randomInt(8)+2, 0, newFloor); spawnSprite(2, randomInt(8)+2, laneSpacing*3/4, newFloor); spawnSprite(2, randomInt(8)+2, (laneSpacing*3/4)<<1, newFloor);
                newFloor=142;
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[9]=randomSpeed; carSpeeds[10]=randomSpeed; carSpeeds[11]=randomSpeed;
                spawnSprite(1, randomInt(8)+2, screenWidth, newFloor); spawnSprite(1, randomInt(8)+2, screenWidth+laneSpacing*3/4, newFloor); spawnSprite(1, randomInt(8)+2, screenWidth+((laneSpacing*3/4)<<1), newFloor);
                newFloor=164;
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[12]=randomSpeed; carSpeeds[13]=randomSpeed; carSpeeds[14]=randomSpeed;
                spawnSprite(2, randomInt(8)+2, 0, newFloor); spawnSprite(2, randomInt(8)+2, laneSpacing*3/4, newFloor); spawnSprite(2, randomInt(8)+2, (laneSpacing*3/4)<<1, newFloor);
                break;
            case 1:
                // Layout 1 also loads a tree image, which drawLevel draws over the lanes.
                images[TREE] =loadImage(""+sp+"/tree.png",true); // tree
                newFloor=36;
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[0]=randomSpeed; carSpeeds[1]=randomSpeed;
                spawnSprite(1, 0, screenWidth, newFloor); spawnSprite(1, 0, screenWidth+laneSpacing, newFloor);
                newFloor+=22;
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[2]=randomSpeed; carSpeeds[3]=randomSpeed;
                spawnSprite(2, 1, 0, newFloor); spawnSprite(2, 1, laneSpacing, newFloor);
                newFloor+=29;
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[4]=randomSpeed; carSpeeds[5]=randomSpeed;
                spawnSprite(1, 2, screenWidth, newFloor); spawnSprite(1, 2, screenWidth+laneSpacing, newFloor);
                newFloor+=22;
                // Frame widths for images 3, 4 and 5, which are cut into 16-pixel-high frames;
                // randomSprite picks the image and its width together.
                int[] spriteWidth={22,18,18};
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[6]=randomSpeed; carSpeeds[7]=randomSpeed; carSpeeds[8]=randomSpeed;
                int randomSprite=randomInt(3);
                spawnSpriteFull(2, 3+randomSprite, 0, newFloor, spriteWidth[randomSprite],16);
                randomSprite=randomInt(3);
                spawnSpriteFull(2, 3+randomSprite, laneSpacing*3/4, newFloor, spriteWidth[randomSprite],16);
                randomSprite=randomInt(3);
                spawnSpriteFull(2, 3+randomSprite, (laneSpacing*3/4)<<1, newFloor, spriteWidth[randomSprite],16);
                newFloor+=22;
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[9]=randomSpeed; carSpeeds[10]=randomSpeed; carSpeeds[11]=randomSpeed;
                randomSprite=randomInt(3);
                spawnSpriteFull(1, 3+randomSprite, screenWidth, newFloor, spriteWidth[randomSprite],16);
                randomSprite=randomInt(3);
                spawnSpriteFull(1, 3+randomSprite, screenWidth+laneSpacing*3/4, newFloor, spriteWidth[randomSprite],16);
                randomSprite=randomInt(3);
                spawnSpriteFull(1, 3+randomSprite, screenWidth+((laneSpacing*3/4)<<1), newFloor, spriteWidth[randomSprite],16);
                newFloor+=22;
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[12]=randomSpeed; carSpeeds[13]=randomSpeed; carSpeeds[14]=randomSpeed;
                randomSprite=randomInt(3);
                spawnSpriteFull(2, 3+randomSprite, 0, newFloor, spriteWidth[randomSprite],16);
                randomSprite=randomInt(3);
                spawnSpriteFull(2, 3+randomSprite, laneSpacing*3/4, newFloor, spriteWidth[randomSprite],16);
                randomSprite=randomInt(3);
                spawnSpriteFull(2, 3+randomSprite, (laneSpacing*3/4)<<1, newFloor, spriteWidth[randomSprite],16);
                break;
            case 2:
                // Frame widths for images 1 to 5; a width of 0 makes spawnSpriteFull use image 1
                // whole.
                int[] logWidths={0,17,17,17,17};
                newFloor=42;
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[0]=randomSpeed; carSpeeds[1]=randomSpeed;
                spawnSpriteFull(1, 0, screenWidth, newFloor, 30, 16); spawnSpriteFull(1, 0, screenWidth+laneSpacing, newFloor, 30, 16);
                newFloor=64;
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[2]=randomSpeed; carSpeeds[3]=randomSpeed;
                randomSprite=randomInt(5);
                spawnSpriteFull(2, 1+randomSprite, 0, newFloor, logWidths[randomSprite],16); 
                randomSprite=randomInt(5);
                spawnSpriteFull(2, 1+randomSprite, laneSpacing, newFloor, logWidths[randomSprite],16);
                newFloor=97;
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[4]=randomSpeed; carSpeeds[5]=randomSpeed;
                spawnSpriteFull(1, 0, screenWidth, newFloor, 30, 16); spawnSpriteFull(1, 0, screenWidth+laneSpacing, newFloor, 30, 16);
                newFloor=119;
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[6]=randomSpeed; carSpeeds[7]=randomSpeed; carSpeeds[8]=randomSpeed;
                randomSprite=randomInt(5);
                spawnSpriteFull(2, 1+randomSprite, 0, newFloor, logWidths[randomSprite],16);
                randomSprite=randomInt(5);
                spawnSpriteFull(2, 1+randomSprite, laneSpacing*3/4, newFloor, logWidths[randomSprite],16);
                randomSprite=randomInt(5);
                spawnSpriteFull(2, 1+randomSprite, (laneSpacing*3/4)<<1, newFloor, logWidths[randomSprite],16);
                newFloor=141;
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[9]=randomSpeed; carSpeeds[10]=randomSpeed; carSpeeds[11]=randomSpeed;
                randomSprite=randomInt(5);
                spawnSpriteFull(1, 1+randomSprite, screenWidth, newFloor, logWidths[randomSprite],16);
                randomSprite=randomInt(5);
                spawnSpriteFull(1, 1+randomSprite, screenWidth+laneSpacing*3/4, newFloor, logWidths[randomSprite],16);
                randomSprite=randomInt(5);
                spawnSpriteFull(1, 1+randomSprite, screenWidth+((laneSpacing*3/4)<<1), newFloor, logWidths[randomSprite],16);
                newFloor=163;
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[12]=randomSpeed; carSpeeds[13]=randomSpeed; carSpeeds[14]=randomSpeed;
                randomSprite=randomInt(5);
                spawnSpriteFull(2, 1+randomSprite, 0, newFloor, logWidths[randomSprite],16);
                randomSprite=randomInt(5);
                spawnSpriteFull(2, 1+randomSprite, laneSpacing*3/4, newFloor, logWidths[randomSprite],16);
                randomSprite=randomInt(5);
                spawnSpriteFull(2, 1+randomSprite, (laneSpacing*3/4)<<1, newFloor, logWidths[randomSprite],16);
                break;
            case 3:
                newFloor=40;
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[0]=randomSpeed; carSpeeds[1]=randomSpeed;
                spawnSprite(1, 0, screenWidth, newFloor); spawnSprite(1, 0, screenWidth+laneSpacing, newFloor);
                newFloor=62;
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[2]=randomSpeed; carSpeeds[3]=randomSpeed;
                spawnSprite(2, 1, 0, newFloor); spawnSprite(2, 1, laneSpacing, newFloor);
                newFloor=84;
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[4]=randomSpeed; carSpeeds[5]=randomSpeed;
                spawnSprite(1, 0, screenWidth, newFloor); spawnSprite(1, 0, screenWidth+laneSpacing, newFloor);
                newFloor=106;
                // Frame widths for images 2 to 4, picked together with the image.
                int[] widths={17,17,17};
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[6]=randomSpeed; carSpeeds[7]=randomSpeed; carSpeeds[8]=randomSpeed;
                int randomImage=randomInt(widths.length);
                spawnSpriteFull(2, 2+randomImage, 0, newFloor, widths[randomImage],16);
                randomImage=randomInt(widths.length);
                spawnSpriteFull(2, 2+randomImage, laneSpacing*3/4, newFloor, widths[randomImage],16);
                randomImage=randomInt(widths.length);
                spawnSpriteFull(2, 2+randomImage, (laneSpacing*3/4)<<1, newFloor, widths[randomImage],16);
                newFloor=139;
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[9]=randomSpeed; carSpeeds[10]=randomSpeed;
                spawnSprite(1, 1, screenWidth, newFloor);  spawnSprite(1, 1, screenWidth+laneSpacing, newFloor);
                newFloor=161;
                randomSpeed=1+randomInt(difficulty*2);
                carSpeeds[11]=randomSpeed; carSpeeds[12]=randomSpeed;
                spawnSprite(2, 0, 0, newFloor);  spawnSprite(2, 0, laneSpacing, newFloor);
                break;
        }
        
        // Every hop renews this 7-second limit; the level limit is separate and counts from
        // levelStartTime.
        deadlineTime=System.currentTimeMillis()+7000; // 7 seconds to make the next hop
        // The frog starts 22 pixels below the last lane: for layout 0 that is 164+22=186.
        frogFloorY=newFloor+22;
        timeLimit=1000*60*2; // 2 min
        frogs[this.activeFrog].setPosition(frogs[this.activeFrog].getX(), frogFloorY);
        levelStartTime=System.currentTimeMillis();
    }
    private void loseLife(String deathCause) {
        // Debug mode makes the frog immune: no life is lost and there is no vibration.
        if(debugMode) { return; } // debug mode ignores deaths
        // At 0 lives nothing more is taken, and drawLevel's lives check then shows the game-over
        // panel.
        if (lives > 0) {
            lives--;
            resetFrog();
            levelStartTime=System.currentTimeMillis();
        }
        log(deathCause);
        vibrate(200);
	} // end of loseLife()
    /**
     * Uses strict comparisons, so a point on the border counts as outside.
     */
    private static boolean inRect(int px, int py, int lx, int ly, int wid, int hei) {
        if(px>lx&&py>ly&&px<lx+wid&&py<ly+hei) { return true; } else { return false; }
    }
    /**
     * Advances and draws one frame of the level. The lane sprites move and collide with the frog,
     * and the frog is checked against the river and the homes. Input hops are applied and the
     * timers run, then the HUD or an end panel is drawn.
     */
    private void drawLevel(Graphics g) {
        // Set when the frog rides a sprite or stands on a river strip this frame; without it, a
        // frog above the river line drowns.
        boolean collisionPresent=false;
        for(int u=0;u<cars.length;u++) {
            if(cars[u]!=null) {
                // Direction 1 moves left and direction 2 right. Ridable sprites wrap a full
                // laneSpacing off screen and the rest 3/4 of it, matching the gaps loadLevel
                // spawned them with. With laneSpacing 200, a left-moving ridable sprite jumps back
                // to screenWidth once its x is below -200.
                if(carDirections[u]==1) {
                    cars[u].move(-carSpeeds[u], 0);
                    // ridable sprites wrap at the lane spacing, the others at 3/4 of it
                    if((levelIndex%4==0&&carImages[u]<2)||(levelIndex%4==1&&carImages[u]<3)
                        ||(levelIndex%4==2&&carImages[u]==0)
                       ||(levelIndex%4==3&&carImages[u]<2)) {
                        if(cars[u].getX()<-laneSpacing) {
                        cars[u].setPosition(screenWidth, cars[u].getY());
                        }
                    } else { 
                        if(cars[u].getX()<-(laneSpacing*3/4)) {
                            cars[u].setPosition(screenWidth, cars[u].getY()); 
                        }
                    }
                } else {
                    cars[u].move(carSpeeds[u], 0);
                    if((levelIndex%4==0&&carImages[u]<2)||(levelIndex%4==1&&carImages[u]<3)
                      ||(levelIndex%4==2&&carImages[u]==0)
                      ||(levelIndex%4==3&&carImages[u]<2)) {
                        if(cars[u].getX()>screenWidth) {
                            cars[u].setPosition(-laneSpacing, cars[u].getY()); 
                        }
                    } else { 
                        if(cars[u].getX()>screenWidth) { 
                            cars[u].setPosition(-(laneSpacing*3/4), cars[u].getY()); 
                        }
                    }
                }
                // Sprite frames advance on every fourth game frame.
                if(tickCount%4==0) {
                    cars[u].nextFrame();
                }
                cars[u].paint(g);
                // Pixel-level collision, so transparent parts of the frog and the sprite do not
                // count.
                if(this.activeFrog<5&&frogs[this.activeFrog].collidesWith(cars[u], true)) {
                    // Riding: the frog takes the sprite's y and moves at its speed, and being
                    // carried past either screen edge costs a life. Touching any other sprite
                    // costs a life at once.
                    if(((levelIndex%4==0&&carImages[u]<2)||(levelIndex%4==1&&carImages[u]<3))
                       ||(levelIndex%4==2&&carImages[u]==0)
                       ||(levelIndex%4==3&&carImages[u]<2)) {
                        // riding along
                        frogs[this.activeFrog].setPosition(frogs[this.activeFrog].getX(), cars[u].getY());
                        if(carDirections[u]==1) {
                            frogs[this.activeFrog].move(-carSpeeds[u], 0);
                            if(frogs[this.activeFrog].getX()<0) {
                                loseLife("left side");
                                playSoundIndex(3);
                            }
                        } else {
                            frogs[this.activeFrog].move(carSpeeds[u], 0);
                            if(frogs[this.activeFrog].getX()+frogs[this.activeFrog].getWidth()>screenWidth) {
                                loseLife("right side");
                                playSoundIndex(3);
                            }
                        }
                        collisionPresent=true;
                    } else {
                        playSoundIndex(3);
                        loseLife("roadkill");
                    }
                }
            } // end of not null if
        }
        // Frogs already parked in homes are drawn, from index 0 up to the one in play.
        for(int f=0;f<this.activeFrog;f++) {
            frogs[f].paint(g);
        }
        if(this.activeFrog<5) {
            int riverFloor=102;
            switch(levelIndex%4) {
                case 0:riverFloor=102;break;
                case 1:riverFloor=110;break;
                // Layouts 2 and 3 have a strip in the river where the frog can stand without
                // riding; standing on it snaps the frog to a fixed y.
                case 2:
                    if(debugMode) { g.drawRect(0, 70, screenWidth, 12); } // debug
                    // safe strip in the middle of the river
                    if(rectsOverlap(frogs[this.activeFrog].getX(), frogs[this.activeFrog].getY(), frogs[this.activeFrog].getWidth(), frogs[this.activeFrog].getHeight(), 0, 70, screenWidth, 12)) {
                        collisionPresent=true;
                        frogs[this.activeFrog].setPosition(frogs[this.activeFrog].getX(), 70);
                        frogs[this.activeFrog].setPosition(frogs[this.activeFrog].getX(), 64);
                    }
                    riverFloor=122;
                    break;
                case 3:
                    if(debugMode) { g.drawRect(0, 116, screenWidth, 12); } // debug
                    // safe strip in the middle of the river
                    if(rectsOverlap(frogs[this.activeFrog].getX(), frogs[this.activeFrog].getY(), frogs[this.activeFrog].getWidth(), frogs[this.activeFrog].getHeight(), 0, 116, screenWidth, 12)) {
                        collisionPresent=true;
                        frogs[this.activeFrog].setPosition(frogs[this.activeFrog].getX(), 112);
                    }
                    riverFloor=186;
                    break;
            }
            // Drowning: the frog's top is above riverFloor minus its height and nothing holds it
            // up. In layout 0 with a 24-pixel frog, any y below 78 without a ride costs a life.
            if(!collisionPresent&&frogs[this.activeFrog].getY()<riverFloor-frogs[this.activeFrog].getHeight()) {
                // touched water
                loseLife("fell");
                playSoundIndex(3);
            }
        }
        // The tree is drawn after the sprites, so it covers them.
        if(levelIndex%4==1) {
            g.drawImage(images[TREE], 0, 0, Graphics.LEFT|Graphics.TOP);
            }
        // While lives remain the rest of the frame is the live game; otherwise it is the game-over
        // panel.
        if(lives>0){
            
        // Stays 0 when all five homes are filled, so the timer shows the full two minutes on the
        // level-complete panel.
        int elapsed=0;
        if(this.activeFrog<5) {

            // the first press turns the frog, the next one hops
            if(isHeld(KEY_UP)||pressedUp) {
                    // A direction press first turns the frog to face it. A press in the facing
                    // direction hops 24 pixels, renews the 7-second deadline and plays effect 0 on
                    // every fourth hop, 1 otherwise. frameIndex 1 blocks a new hop until the hop
                    // animation ends, so a held key hops again each time one finishes.
                    if(frogState!=3) {
                    frogState=3;
                    frameIndex=0;
                    frogs[this.activeFrog].setFrameSequence(frameSequences[frameIndex]);
                    frogs[this.activeFrog].setTransform(Sprite.TRANS_NONE);
                    } else if(frameIndex!=1) {
                        deadlineTime=System.currentTimeMillis()+7000;
                        hopCount++;
                        playSoundIndex(hopCount%4==0?0:1);
                        frogs[this.activeFrog].move(0, -24);
                        frameIndex=1;
                        frogs[this.activeFrog].setFrameSequence(frameSequences[frameIndex]);
                }
            } else if(isHeld(KEY_DOWN)||pressedDown) {
                if(frogState!=0) {
                    frogState=0;
                    frameIndex=0;
                    frogs[this.activeFrog].setFrameSequence(frameSequences[frameIndex]);
                    frogs[this.activeFrog].setTransform(Sprite.TRANS_ROT180);
                } else if(frameIndex!=1) {
                    deadlineTime=System.currentTimeMillis()+7000;
                    hopCount++;
                    playSoundIndex(hopCount%4==0?0:1);
                    frogs[this.activeFrog].move(0, 24);
                    frameIndex=1;
                    frogs[this.activeFrog].setFrameSequence(frameSequences[frameIndex]);
            }
            } else if(isHeld(KEY_LEFT)||pressedLeft) {
                if(frogState!=1) {
                    frogState=1;
                    frameIndex=0;
                    frogs[this.activeFrog].setFrameSequence(frameSequences[frameIndex]);
                    frogs[this.activeFrog].setTransform(Sprite.TRANS_ROT270);
                } else if(frameIndex!=1) {
                    deadlineTime=System.currentTimeMillis()+7000;
                    hopCount++;
                    playSoundIndex(hopCount%4==0?0:1);
                    frogs[this.activeFrog].move(-24, 0);
                    frameIndex=1;
                    frogs[this.activeFrog].setFrameSequence(frameSequences[frameIndex]);
            }
            } else if(isHeld(KEY_RIGHT)||pressedRight) {
                if(frogState!=2) {
                    frogState=2;
                    frameIndex=0;
                    frogs[this.activeFrog].setFrameSequence(frameSequences[frameIndex]);
                    frogs[this.activeFrog].setTransform(Sprite.TRANS_ROT90);
                } else if(frameIndex!=1) {
                    deadlineTime=System.currentTimeMillis()+7000;
                    hopCount++;
                    playSoundIndex(hopCount%4==0?0:1);
                    frogs[this.activeFrog].move(24, 0);
                    frameIndex=1;
                    frogs[this.activeFrog].setFrameSequence(frameSequences[frameIndex]);
                }
            }
            // The frog is kept on screen horizontally and between y 0 and frogFloorY.
            if(frogs[this.activeFrog].getX()<0) {
                frogs[this.activeFrog].setPosition(0, frogs[this.activeFrog].getY());
            }
            if(frogs[this.activeFrog].getX()>screenWidth-frogs[this.activeFrog].getWidth()) {
                frogs[this.activeFrog].setPosition(screenWidth-frogs[this.activeFrog].getWidth(), frogs[this.activeFrog].getY());
            }
            if(frogs[this.activeFrog].getY()<0) {
                frogs[this.activeFrog].setPosition(frogs[this.activeFrog].getX(), 0);
            }
            if(frogs[this.activeFrog].getY()>frogFloorY) {
                frogs[this.activeFrog].setPosition(frogs[this.activeFrog].getX(), frogFloorY);
            }
            // process animation frame
            if(tickCount%2==0) {
                // On every second frame: at the last frame of the hop sequence the standing
                // sequence is restored, which allows the next hop; otherwise the animation
                // advances. The four-frame hop therefore lasts about eight game frames.
                if(frameIndex!=0&&frogs[this.activeFrog].getFrame()==frogs[this.activeFrog].getFrameSequenceLength()-1) {
                    frameIndex=0;
                    frogs[this.activeFrog].setFrameSequence(frameSequences[frameIndex]);
                } else {
                    frogs[this.activeFrog].nextFrame();
                }
            }
            
            frogs[this.activeFrog].paint(g);
            // check whether the frog reached a free home slot
            int[] slots={6,42,76,112,146};
            // Five home slots at y 18, each 24x8, at the x values in slots. The frog's test box is
            // moved 4 pixels in. Touching a free slot parks the frog there, adds 100 points and
            // brings in the next frog.
            int[] slotSize={24,8};
            for(int home=0;home<slots.length;home++) {
                if(!safeSlots[home]&&
                    rectsOverlap(frogs[this.activeFrog].getX()+4, frogs[this.activeFrog].getY()+4, 24, 24, 
                                         slots[home], 18, slotSize[0], slotSize[1])) {
                    safeSlots[home]=true;
                    frogs[this.activeFrog].setPosition(slots[home], 18);
                    frogs[this.activeFrog].setTransform(Sprite.TRANS_NONE);
                    this.activeFrog++; score+=100;
                    if(this.activeFrog<5) { resetFrog(); }
                    log("Safe!");
                    playSoundIndex(2);
                    break;
                }
            }
            // The level clock passing two minutes or the hop deadline passing costs a life.
            // loseLife restarts the level clock, and the deadline is renewed here so the loss does
            // not repeat on the next frame.
            elapsed=(int) (System.currentTimeMillis()-levelStartTime);
            if(timeLimit<elapsed||deadlineTime<System.currentTimeMillis()) {
                loseLife("time over/7 seconds violation");
                deadlineTime=System.currentTimeMillis()+7000;
                playSoundIndex(6);
            }
        } else {
            // All homes filled: a dimmed box with the prompt, and fire or a tap loads the next
            // layout.
            fillRgbRect(g,screenWidth/10,screenHeight*3/10,screenWidth*8/10,screenHeight*4/10,0xc0000000);
            g.setColor(0xffffff);
            g.drawString("Level Complete!", halfWidth, halfHeight, Graphics.BOTTOM|Graphics.HCENTER);
            g.drawString((hasPointerEvents?"Touch screen to continue":"Press fire to continue"), 
                    halfWidth, halfHeight, Graphics.TOP | Graphics.HCENTER );
            if(pressedFire||pointerDown) {
                levelIndex++;
                // Every fourth level, when the layouts start over, difficulty rises by one up to
                // 8, which raises the top lane speed by 2.
                if(levelIndex%4==0&&difficulty<8) { difficulty++; }
                loadLevel(levelIndex%4);
                }
        }
        g.setColor(0xffffff);
        // At most three life icons are drawn.
        int drawnLives=lives;
        if(drawnLives>3) { drawnLives=3; }
        for(int sx=0;sx<drawnLives;sx++) {
            g.drawImage(images[LIFE],sx*16-4,screenHeight, Graphics.BOTTOM|Graphics.LEFT);
        }
        
        // Remaining time as mm:ss at (40,2), so 45000 ms left reads 00:45; the score is shown as
        // five digits at (130,2).
        int remaining=(int) (timeLimit-elapsed);
        drawText(g,images[FONT_6],padNumber(minutes(remaining), 2)+":"+padNumber(seconds(remaining), 2),40,2,Graphics.TOP|Graphics.LEFT);
        drawText(g, images[FONT_6], padNumber(score,5), 130, 2, Graphics.TOP|Graphics.LEFT);
        
        } else {
            // No lives left: the same dimmed box, with Game Over.
            fillRgbRect(g,screenWidth/10,screenHeight*3/10,screenWidth*8/10,screenHeight*4/10,0xc0000000);
            g.setColor(0xffffff);
            g.drawString("Game Over!", halfWidth, halfHeight, Graphics.BOTTOM|Graphics.HCENTER);
            g.drawString((hasPointerEvents?"Touch screen to continue":"Press fire to continue"), 
                    halfWidth, halfHeight, Graphics.TOP | Graphics.HCENTER );
            if(pressedFire||pointerDown) {
                playMusic("frogger2remix");
                // A score that beats a saved one opens the name box, and its OK command makes
                // run() store the score and open the scoreboard. Otherwise BACK_STATE leads to the
                // main menu.
                if(hasNewHighScore()) {
                    Display.getDisplay(main).setCurrent(nameBox); // ask only for high scores
                } else {
                    setScreenState(BACK_STATE);
                }
        }
    }
    }
    
}
