/*
 * Follows one fresh start of the game from the loading bar to the main menu. It paints the sound
 * question offscreen to check where its Yes and No labels fall, answers Yes, and then checks the
 * default records the three stores are created with.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
    static GameMID game;

    @BeforeClass
    public static void start() throws Exception
    {
        game = GameDriver.start();
    }

    // true when the black bar at y 342..359 has white (the letters' edge) from x up to end
    static boolean lettersIn(Image frame, int x, int end)
    {
        int[] bar = new int[(end - x) * 18];
        frame.getRGB(bar, 0, end - x, x, 342, end - x, 18);
        for (int i = 0; i < bar.length; i++)
            if ((bar[i] & 0xffffff) == 0xffffff)
                return true;
        return false;
    }

    @Test
    public void a_loadingBarThenYesPlaysTheIntroAndFiveOpensTheMenu() throws Exception
    {
        assertEquals(0, GameMID.gameState);
        GameDriver.waitForState(101);
        // the bar under the question: Yes(*) drawn from its left, No(#) up to its right, nothing between
        Image frame = Image.createImage(360, 360);
        game.gameMenu.paint(frame.getGraphics());
        // White must appear within x 5..59 and x 300..354, and none in 60..299 or 356..359.
        assertTrue(lettersIn(frame, 5, 60));
        assertFalse(lettersIn(frame, 60, 300));
        assertTrue(lettersIn(frame, 300, 355));
        assertFalse(lettersIn(frame, 356, 360));
        GameDriver.tap('*');
        assertEquals(1, GameMID.gameState);
        assertEquals(0, game.soundMode);
        GameDriver.waitFor("the intro music", 5, () -> game.introPlayer.getState() == Player.STARTED);
        GameDriver.tap('5');
        GameDriver.waitForState(2);
        assertArrayEquals(new String[] {"Start Game", "Instructions", "Sound On", "Top Score", "About", "Exit"},
                game.gameMenu.menuItems);
    }

    @Test
    public void b_storesStartFromTheirDefaultRecords() throws Exception
    {
        // Defaults of the stats, scores and profile stores. The 500 in the scores record matches
        // the menu's score.
        assertEquals("A@0/B*0~C^0(D)0!E#0%F&0$::::::lv0", GameDriver.record("kingscupDerby1"));
        assertEquals("A@0/B*0~C^0(D)0!E#0%F&0$::::::[500]", GameDriver.record("kingscupDerby2"));
        assertEquals("0@0/0*0%0&1#0", GameDriver.record("Enranpture"));
        assertEquals(500, game.gameMenu.score);
        assertEquals(1, game.profile.bonus);
    }
}
