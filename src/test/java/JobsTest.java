/*
 * Drives the game end to end through the Game helper. Each test starts the MIDlet in the headless
 * emulator and reaches a screen with toMenu, toGame or toOptions. It then sends keys, touches or
 * host calls and reads the canvas's private fields by reflection to check the result. The frog,
 * car, underCar, ride and homeAt helpers move level 1 sprites directly, so a test can force a
 * crash, a ride or a home arrival without waiting for the traffic. Each test stores its Game in
 * the game field before acting, so stopGame can end the canvas thread even after a failed
 * assertion.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each job of the game, started through Main in MicroEmulator.
 */
public class JobsTest {
    private Game game;

    @After
    public void stopGame() throws Exception {
        // Only the options test sets this property, and clearing it here keeps it from reaching
        // the tests that run after it in the same JVM.
        System.clearProperty("supports.mixing");
        // The canvas is null when start gave up waiting for it, and stop reads and writes canvas
        // fields, so stopping then would throw instead of reporting the real failure.
        if(game!=null&&game.canvas!=null) { game.stop(); }
    }

    private Sprite frog() throws Exception {
        // The frogs array is indexed by activeFrog, so this returns the frog in play; after each
        // home arrival activeFrog rises and a different sprite is returned.
        return ((Sprite[]) game.get("frogs"))[((Integer) game.get("activeFrog")).intValue()];
    }

    private Sprite car(int index) throws Exception {
        // The cars array holds the logs as well as the vehicles: index 0 is used as a log of the
        // top lane at y 36, and index 12 as a vehicle of the bottom lane at y 164.
        return ((Sprite[]) game.get("cars"))[index];
    }

    private int lives() throws Exception {
        return ((Integer) game.get("lives")).intValue();
    }

    /** Sets the frog and a vehicle of the bottom lane of level 1 on the same place. */
    private void underCar() throws Exception {
        // Both sprites are put on exactly the same place, so the next collision check sees them
        // overlap wherever the traffic was.
        car(12).setPosition(76, 164);
        frog().setPosition(76, 164);
    }

    /** Sets the frog on the first log of the top lane of level 1, between two frames. */
    private void ride(final int logX, final int frogX) throws Exception {
        final Sprite log=car(0), frog=frog();
        // Both moves run between two frames on the event thread; if a frame ran between them, it
        // could see the frog over water with no log under it and take a life.
        game.serially(new Runnable() {
            public void run() {
                log.setPosition(logX, 36);
                frog.setPosition(frogX, 36);
            }
        });
    }

    /** Sets the frog on the first log of the top lane of level 1 and hops it into home slot x. */
    private void homeAt(int slotX) throws Exception {
        // activeFrog counts the frogs already home, so the wait below can tell when one more has
        // arrived.
        int homes=((Integer) game.get("activeFrog")).intValue();
        // For slot 76 the log is put at x 52 and the frog at x 72, so the frog sits on the log 4
        // pixels left of the slot, and one hop up from the top lane lands it home.
        ride(slotX-24, slotX-4);
        game.press(Game.UP);
        // The test waits for the count to rise instead of sleeping for a fixed time, because the
        // hop, landing and respawn take a varying number of frames.
        game.waitFor("activeFrog", new Integer(homes+1), 2000);
    }

    @Test
    public void startPlaysTheIntroThenShowsTheMenuWithMusic() throws Exception {
        game=new Game().start();
        Set logoStates=new HashSet();
        long end=System.currentTimeMillis()+20000;
        // The logo state is sampled every 10 ms until the menu shows, so that both intro phases
        // are caught even though each lasts only briefly.
        while(game.state()!=Game.MAINMENU&&System.currentTimeMillis()<end) {
            logoStates.add(game.get("logoState"));
            Thread.sleep(10);
        }
        assertEquals(Game.MAINMENU, game.state());
        assertTrue(logoStates.contains(new Byte((byte) 1))&&logoStates.contains(new Byte((byte) 2)));
        assertEquals(new Integer(6), game.get("loadStage"));
        assertEquals("Help", ((String[]) game.get("stringTable"))[4]);
        assertEquals(Player.STARTED, ((Player) game.get("music")).getState());
    }

    @Test
    public void menuMovesWrapsAndOpensByTouch() throws Exception {
        // Worked trace with three items: DOWN takes 0 to 1, UP goes back to 0, a second UP wraps
        // to 2, and RIGHT from 2 wraps forward to 0.
        game=new Game().toMenu();
        game.press(Game.DOWN);
        assertEquals(new Integer(1), game.get("menuSelection"));
        game.press(Game.UP);
        game.press(Game.UP);
        assertEquals(new Integer(2), game.get("menuSelection"));
        game.press(Game.RIGHT);
        assertEquals(new Integer(0), game.get("menuSelection"));
        // The first touch on a row only selects it, and a second touch on the row already selected
        // opens it; item 1 opens the scoreboard.
        game.touch(88, 96+34+10);
        assertEquals(new Integer(1), game.get("menuSelection"));
        game.touch(88, 96+34+10);
        game.waitState(Game.SCOREBOARD, 3000);
    }

    @Test
    public void frogTurnsHopsDiesRidesAndGoesHome() throws Exception {
        game=new Game().toGame();
        int y=frog().getY();
        game.press(Game.UP);
        // One hop up moves the frog 24 pixels.
        assertEquals(y-24, frog().getY());
        game.press(Game.RIGHT);
        // A first RIGHT from facing up only turns the frog, which shows in frogState.
        assertEquals(new Integer(2), game.get("frogState"));
        frog().setPosition(-10, y); // the screen edge holds the frog
        game.waitFrames(2);
        assertEquals(0, frog().getX());
        // a vehicle costs a life and puts the frog back at the start
        underCar();
        // Lives drop from 3 to 2, and the frog respawns on its starting row.
        game.waitFor("lives", new Integer(2), 1000);
        assertEquals(y, frog().getY());
        // the water costs a life: the logs of the lanes at 58 and 80 are moved away first
        car(2).setPosition(-199, 58); car(3).setPosition(-199, 58);
        car(4).setPosition(-150, 80); car(5).setPosition(-150, 80);
        frog().setPosition(60, 66);
        game.waitFor("lives", new Integer(1), 1000);
        // a log carries the frog
        ride(60, 80);
        Thread.sleep(300);
        assertTrue(frog().getX()<80);
        assertEquals(36, frog().getY());
        assertEquals(1, lives());
        // The slot at x 76 is the third of five, so it sets safeSlots[2] and adds 100 points.
        homeAt(76);
        assertEquals(new Integer(100), game.get("score"));
        assertTrue(((boolean[]) game.get("safeSlots"))[2]);
    }

    @Test
    public void fiveFrogsHomeCompleteTheLevelAndFireLoadsTheNext() throws Exception {
        game=new Game().toGame();
        int[] slots={6,42,76,112,146};
        for(int sx=0;sx<slots.length;sx++) {
            // With all five slots filled the level is complete, and it waits for fire; the score
            // then stands at 5 × 100 = 500.
            homeAt(slots[sx]);
        }
        game.press(Game.FIRE);
        // Fire loads level index 1, resets activeFrog to 0 and loads image 25.
        game.waitFor("levelIndex", new Integer(1), 2000);
        assertEquals(new Integer(0), game.get("activeFrog"));
        assertNotNull(((Image[]) game.get("images"))[25]); // the tree overlay
        assertEquals(new Integer(500), game.get("score"));
    }

    @Test
    public void gameOverWithANewHighScoreSavesTheInitials() throws Exception {
        game=new Game().toGame();
        // The score of 100 from one home beats the empty board, so game over leads to the name
        // box.
        homeAt(76);
        for(int death=0;death<3;death++) {
            underCar();
            // Each crash costs one life, taking lives from 3 to 2, then 1, then 0.
            game.waitFor("lives", new Integer(2-death), 1000);
        }
        game.press(Game.FIRE);
        TextBox nameBox=(TextBox) game.get("nameBox");
        long end=System.currentTimeMillis()+2000;
        // The TextBox becomes the current display on the host's own thread, so the test polls for
        // up to 2 seconds.
        while(Display.getDisplay(game.midlet).getCurrent()!=nameBox&&System.currentTimeMillis()<end) {
            Thread.sleep(20);
        }
        assertTrue(nameBox.isShown());
        nameBox.setString("ACE");
        // The display passes this OK command to the box's listener in the same way as a press of
        // the box's Ok.
        game.display().commandAction(new Command("Ok", Command.OK, 1), nameBox);
        game.waitState(Game.SCOREBOARD, 3000);
        assertEquals("ACE", ((String[]) game.get("highNames"))[0]);
        RecordStore rs=RecordStore.openRecordStore("gamedata", false);
        // Record 1 holds the board as a UTF name followed by an int score for each entry; ACE with
        // 100 is first, and the default NAME1 has moved down to second.
        DataInputStream saved=new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertEquals("ACE", saved.readUTF());
        assertEquals(100, saved.readInt());
        assertEquals("NAME1", saved.readUTF());
    }

    @Test
    public void pauseTogglesResumesWithoutThePausedTimeAndQuits() throws Exception {
        game=new Game().toGame();
        long started=((Long) game.get("levelStartTime")).longValue();
        // The right soft key opens the pause menu during play.
        game.press(game.rightSoft);
        game.waitScreen(Game.PAUSE);
        game.press(Game.DOWN);
        // From the first pause item, DOWN then FIRE toggles sound effects, and a further DOWN then
        // FIRE toggles vibration.
        game.press(Game.FIRE);
        assertEquals(Boolean.FALSE, game.get("sfxOn"));
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        assertEquals(Boolean.FALSE, game.get("vibrateOn"));
        // nine seconds pass in the pause: the game's clocks are moved back by that much
        String[] clocks={"levelStartTime", "deadlineTime", "stateStartTime"};
        for(int cx=0;cx<clocks.length;cx++) {
            game.set(clocks[cx], new Long(((Long) game.get(clocks[cx])).longValue()-9000));
        }
        game.press(Game.UP);
        game.press(Game.UP);
        // Two UPs go back to the first pause item, which resumes play.
        game.press(Game.FIRE);
        game.waitScreen(Game.GAME);
        game.waitFrames(2);
        // Lives are still 3, and levelStartTime is not earlier than before the pause, so resuming
        // moved the clocks forward by the time spent in pause.
        assertEquals(3, lives());
        assertTrue(((Long) game.get("levelStartTime")).longValue()>=started);
        game.press(game.rightSoft);
        game.waitScreen(Game.PAUSE);
        // From the first item, UP wraps to the last pause item, which quits to the menu, where the
        // music plays again.
        game.press(Game.UP);
        game.press(Game.FIRE);
        game.waitState(Game.MAINMENU, 3000);
        assertEquals(Player.STARTED, ((Player) game.get("music")).getState());
    }

    @Test
    public void scoreboardShowsTheRecordsAndGoesBack() throws Exception {
        game=new Game().toMenu();
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.waitScreen(Game.SCOREBOARD);
        // Before any game is saved the board holds the defaults, so the third entry is NAME3 with
        // 0 points.
        assertEquals("NAME3", ((String[]) game.get("highNames"))[2]);
        assertEquals(0, ((int[]) game.get("highScores"))[2]);
        game.press(game.leftSoft);
        game.waitState(Game.MAINMENU, 3000);
    }

    @Test
    public void optionsToggleMusicAndAreReadBackOnTheNextStart() throws Exception {
        // The property is set before the MIDlet starts, so it is already there when the canvas
        // first runs.
        System.setProperty("supports.mixing", "true");
        game=new Game().toOptions();
        game.press(Game.FIRE);
        // The first FIRE on the music option turns it off and drops the player; the second creates
        // a player and starts it.
        assertNull(game.get("music"));
        game.press(Game.FIRE);
        assertEquals(Player.STARTED, ((Player) game.get("music")).getState());
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        // The left soft key leaves the options, and on the menu it asks to exit; the right soft
        // key confirms the exit.
        game.press(game.leftSoft);
        game.waitScreen(Game.MAINMENU);
        game.press(game.leftSoft);
        game.waitState(Game.ENDSCREEN, 3000);
        game.press(game.rightSoft);
        game.stop();
        // The same host is started again, so the values read back here must have been saved to the
        // record store when the game exited.
        game.toMenu();
        assertEquals(Boolean.TRUE, game.get("musicOn"));
        assertEquals(Boolean.FALSE, game.get("sfxOn"));
        assertEquals(Boolean.FALSE, game.get("vibrateOn"));
    }

    @Test
    public void helpScrollsByKeyAndDragAndGoesBackToTheOptions() throws Exception {
        game=new Game().toOptions();
        game.press(Game.DOWN);
        game.press(Game.DOWN);
        // The help entry is the third item of the options.
        game.press(Game.FIRE);
        game.waitScreen(Game.HELP);
        // On the help screen, menuSelection holds the first text line shown.
        assertEquals(new Integer(0), game.get("menuSelection")); // from the first line
        Font font=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // The text has more lines than fit in 176 pixels, so it can scroll.
        assertTrue(((String[]) game.get("textLines")).length>176/font.getHeight()); // longer than the box
        game.press(Game.DOWN);
        int first=((Integer) game.get("menuSelection")).intValue();
        assertTrue(first>0);
        game.display().pointerPressed(88, 150);
        // Dragging the pointer 10 pixels upward moves the first shown line on by one.
        game.display().pointerDragged(88, 140);
        game.waitFor("menuSelection", new Integer(first+1), 1000);
        game.display().pointerReleased(88, 140);
        game.press(game.leftSoft);
        game.waitState(Game.OPTIONS, 3000);
    }

    @Test
    public void aboutShowsTheAboutTextAndGoesBackToTheOptions() throws Exception {
        game=new Game().toOptions();
        // From the first options item, UP wraps to the last, which is About.
        game.press(Game.UP);
        game.press(Game.FIRE);
        game.waitScreen(Game.ABOUT);
        assertEquals("Frog Crossing", ((String[]) game.get("textLines"))[0]);
        game.press(game.leftSoft);
        game.waitState(Game.OPTIONS, 3000);
    }

    @Test
    public void exitAsksAgainAndConfirmEndsTheMidlet() throws Exception {
        game=new Game().toMenu();
        game.press(game.leftSoft);
        game.waitState(Game.ENDSCREEN, 3000);
        // The left soft key on the exit question goes back to the menu; the right soft key
        // confirms and ends the MIDlet, so the host no longer has it as current.
        game.press(game.leftSoft);
        game.waitScreen(Game.MAINMENU);
        game.press(game.leftSoft);
        game.waitState(Game.ENDSCREEN, 3000);
        game.press(game.rightSoft);
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void standbyStopsTheMusicAndPausesTheGame() throws Exception {
        game=new Game().toGame();
        // hideNotify is called directly, as the host does on standby: play pauses and the music
        // player is released; showNotify starts music again.
        game.call("hideNotify", new Class[0], new Object[0]);
        assertEquals(Game.PAUSE, game.state());
        assertNull(game.get("music"));
        game.call("showNotify", new Class[0], new Object[0]);
        assertEquals(Player.STARTED, ((Player) game.get("music")).getState());
    }

    @Test
    public void landscapeShowsTheNoticeAndPortraitReturns() throws Exception {
        game=new Game().toMenu();
        Class[] sizes={Integer.TYPE, Integer.TYPE};
        // A width larger than the height shows the orientation notice, and portrait size returns
        // to the screen that was open before.
        game.call("sizeChanged", sizes, new Object[] {new Integer(220), new Integer(176)});
        game.waitState(Game.NOORIENTATION, 1000);
        game.call("sizeChanged", sizes, new Object[] {new Integer(176), new Integer(220)});
        game.waitState(Game.MAINMENU, 1000);
    }

    @Test
    public void debugComboShowsFpsIgnoresDeathsAndSkipsTheLevel() throws Exception {
        game=new Game().toGame();
        game.debugCombo();
        assertEquals(Boolean.TRUE, game.get("debugMode"));
        int lives=lives();
        // In debug mode a crash costs no life, and the left soft key fills all five homes at once.
        underCar();
        Thread.sleep(300);
        assertEquals(lives, lives());
        game.press(game.leftSoft);
        game.waitFor("activeFrog", new Integer(5), 1000);
    }

    @Test
    public void aGameStartsWithoutMusicAndAHopPlaysItsEffectToTheEnd() throws Exception {
        game=new Game().toGame();
        // No music plays during a level, but the first hop creates sounds[0].
        assertNull(game.get("music"));
        game.press(Game.UP);
        Player[] sounds=(Player[]) game.get("sounds");
        Thread.sleep(300);
        assertNotNull(sounds[0]);
        // at its end the player called playerUpdate, which took the canvas off its listeners
        Vector listeners=(Vector) Game.field(sounds[0], "vListeners");
        long end=System.currentTimeMillis()+3000;
        while(listeners.contains(game.canvas)&&System.currentTimeMillis()<end) {
            Thread.sleep(20);
        }
        assertTrue(listeners.isEmpty());
    }
}
