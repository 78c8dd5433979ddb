/*
 * Checks, one at a time, the rules the game's jobs depend on, mostly by calling the canvas's
 * private methods by reflection. The rules are rectangle and point tests, high score ranking and
 * insertion, text wrapping, the bitmap font path, the hop and level timers, and the difficulty
 * steps. Tests that need no play share one game left at the menu for the whole class, and they
 * overwrite its score and board fields before each check. Tests that need play start their own
 * game, which stopGame ends after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on.
 */
public class RulesTest {
    private static Game menu; // one started game for the rules that need no play
    private Game game;

    @BeforeClass
    public static void startMenu() throws Exception {
        menu=new Game().toMenu();
    }

    @AfterClass
    public static void stopMenu() throws Exception {
        menu.stop();
    }

    @After
    public void stopGame() throws Exception {
        // Tests that use only the shared menu leave game null.
        if(game!=null) { game.stop(); }
    }

    private static boolean staticRule(String name, int[] args) throws Exception {
        // One int parameter type is built per argument, so the method is looked up by its name and
        // its number of int parameters, then invoked as static with a null target.
        Class[] types=new Class[args.length];
        Object[] values=new Object[args.length];
        for(int ax=0;ax<args.length;ax++) {
            types[ax]=Integer.TYPE;
            values[ax]=new Integer(args[ax]);
        }
        Method rule=Class.forName("FroggerCanvas").getDeclaredMethod(name, types);
        rule.setAccessible(true);
        return ((Boolean) rule.invoke(null, values)).booleanValue();
    }

    private void scores(int score, int[] highScores, String[] highNames) throws Exception {
        // These fields belong to the shared game, so each test sets every value its check reads.
        menu.set("score", new Integer(score));
        menu.set("highScores", highScores);
        menu.set("highNames", highNames);
    }

    @Test
    public void rectanglesThatTouchOverlapAndPointsOnTheBorderAreOutside() throws Exception {
        // Rectangles are given as x, y, width and height. (0,0,10,10) and (10,10,5,5) share the
        // corner at 10, and that counts as overlap; a gap of one pixel at x 11, or a rectangle
        // ending at y -1, does not.
        assertTrue(staticRule("rectsOverlap", new int[] {0,0,10,10, 10,10,5,5}));
        assertTrue(!staticRule("rectsOverlap", new int[] {0,0,10,10, 11,0,5,5}));
        assertTrue(!staticRule("rectsOverlap", new int[] {0,0,10,10, 0,-6,5,5}));
        // A point on the left edge (x 0) or on the bottom edge (y 10) is outside, so points are
        // tested with strict bounds.
        assertTrue(staticRule("inRect", new int[] {5,5, 0,0,10,10}));
        assertTrue(!staticRule("inRect", new int[] {0,5, 0,0,10,10}));
        assertTrue(!staticRule("inRect", new int[] {5,10, 0,0,10,10}));
    }

    @Test
    public void aNewHighScoreBeatsAnyEntryButNotAnEqualOne() throws Exception {
        // 150 beats the last entry of 100, but a score of exactly 100 does not.
        scores(150, new int[] {300,200,100}, new String[] {"A","B","C"});
        assertEquals(Boolean.TRUE, menu.call("hasNewHighScore", new Class[0], new Object[0]));
        scores(100, new int[] {300,200,100}, new String[] {"A","B","C"});
        assertEquals(Boolean.FALSE, menu.call("hasNewHighScore", new Class[0], new Object[0]));
    }

    @Test
    public void aScoreIsInsertedAtItsPlaceAndAZeroSlotCountsAsEmpty() throws Exception {
        ((TextBox) menu.get("nameBox")).setString("NEW");
        Class[] types={Boolean.TYPE};
        scores(250, new int[] {300,200,100}, new String[] {"A","B","C"});
        // 250 goes between 300 and 200, and the lowest entry, 100, with C, drops off the board.
        menu.call("saveRecords", types, new Object[] {Boolean.TRUE});
        assertArrayEquals(new int[] {300,250,200}, (int[]) menu.get("highScores"));
        assertArrayEquals(new String[] {"A","NEW","B"}, (String[]) menu.get("highNames"));
        // With {300,0,0}, a score of 0 still goes into the first zero slot, shifting B down and
        // dropping C, because a zero slot counts as empty.
        scores(0, new int[] {300,0,0}, new String[] {"A","B","C"});
        menu.call("saveRecords", types, new Object[] {Boolean.TRUE});
        assertArrayEquals(new String[] {"A","NEW","B"}, (String[]) menu.get("highNames"));
    }

    @Test
    public void wrapTextCutsAWordWiderThanTheLineAndBreaksAtANewline() throws Exception {
        Class[] types={String.class, Integer.TYPE, Integer.TYPE};
        Font font=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        String word="abcdefghijklmnopqrstuvwxyz";
        String[] lines=(String[]) menu.call("wrapText", types, new Object[] {word+" end", new Integer(40), new Integer(100)});
        StringBuffer joined=new StringBuffer();
        for(int lx=0;lx<lines.length;lx++) {
            // Every line fits the 40 pixel width, and with the spaces removed the lines rejoin to
            // the input, so the long word was cut across lines with no letter lost.
            assertTrue(font.stringWidth(lines[lx])<=40);
            joined.append(lines[lx]+" ");
        }
        assertTrue(lines.length>2);
        assertEquals(word+"end", joined.toString().replace(" ", "")); // no letter lost
        // With room to spare, the line still breaks at the newline.
        lines=(String[]) menu.call("wrapText", types, new Object[] {"one two\nthree", new Integer(200), new Integer(100)});
        assertArrayEquals(new String[] {"one two", "three"}, lines);
    }

    @Test
    public void withoutAUtf8ReaderTheIntroBuildsTheGlyphsThatTheBitmapFontDraws() throws Exception {
        game=new Game().start();
        // as the constructor sets them on a phone that cannot open a UTF-8 reader, before stage 4 loads
        assertTrue(((Integer) game.get("loadStage")).intValue()<4);
        game.set("unicodeSupported", Boolean.FALSE);
        game.set("fontMode", new Integer(1));
        game.waitState(Game.FADEOUT, 20000);
        Class[] types={Graphics.class, String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE};
        Graphics g=Image.createImage(176, 220).getGraphics();
        // The test passes when drawing this string with the bitmap font returns without an
        // exception.
        game.call("drawBitmapText", types, new Object[] {g, "NAME1 \u05d0", new Integer(18), new Integer(105),
            new Integer(Graphics.LEFT|Graphics.TOP)});
    }

    @Test
    public void aHopWithinSevenSecondsAndTwoMinutesKeepsTheLife() throws Exception {
        game=new Game().toGame();
        long started=System.currentTimeMillis();
        Thread.sleep(4000);
        game.press(Game.RIGHT);
        // The hop falls 4 seconds into the level; lives are still 3 at 8 seconds, so the 7 second
        // limit counts from the last hop, and it then runs out with no further hop.
        game.press(Game.RIGHT); // the first press may only turn the frog
        Thread.sleep(Math.max(0, started+8000-System.currentTimeMillis()));
        assertEquals(new Integer(3), game.get("lives"));
        game.waitFor("lives", new Integer(2), 5000);
        // the level clock is put two minutes back
        game.set("levelStartTime", new Long(System.currentTimeMillis()-120001));
        game.waitFor("lives", new Integer(1), 1000);
        assertTrue(System.currentTimeMillis()-((Long) game.get("levelStartTime")).longValue()<1000);
    }

    @Test
    public void difficultyRisesAfterEachRoundOfFourLevelsUpToEight() throws Exception {
        game=new Game().toGame();
        game.debugCombo();
        for(int level=1;level<=8;level++) {
            // In debug mode the left soft key completes the level, and FIRE then loads the next
            // one.
            game.press(game.leftSoft);
            game.press(Game.FIRE);
            game.waitFor("levelIndex", new Integer(level), 2000);
            if(level==4) {
                assertEquals(new Integer(2), game.get("difficulty"));
                // Difficulty is 2 after the first round of four levels; it is set to 8 here and is
                // still 8 after four more levels, so 8 is the top.
                game.set("difficulty", new Integer(8));
            }
        }
        assertEquals(new Integer(8), game.get("difficulty"));
    }
}
