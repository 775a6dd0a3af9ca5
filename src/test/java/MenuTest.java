/*
 * Plays one emulated game from the sound question to Exit, in test-name order. The tests share a
 * single MIDlet, so each depends on the gameState, selection and sound settings the previous one
 * left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// one game from its start: each test begins where the one before it ended
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    /**
     * Set once in `start` and used by every test.
     */
    static GameMID game;

    @BeforeClass
    public static void start() throws Exception
    {
        game = GameDriver.start();
        // The tests begin at state 101, the sound question.
        GameDriver.waitForState(101);
    }

    static int selection() throws Exception
    {
        // `menuSelection` is private, so it is read by reflection.
        return GameDriver.getInt(game.gameMenu, "menuSelection");
    }

    static int volume() throws Exception
    {
        return GameDriver.getInt(game.gameMenu, "volume");
    }

    @Test
    public void a_noAtTheSoundQuestionTurnsTheSoundOffInBothMenus() throws Exception
    {
        // '#' answers No, which must set soundMode 1 and relabel the sound row in both the main
        // menu and the race menu.
        GameDriver.tap('#');
        assertEquals(1, GameMID.gameState);
        assertEquals(1, game.soundMode);
        assertEquals("Sound Off", game.gameMenu.menuItems[2]);
        assertEquals("Sound Off", game.gameCanvas.menuItems[2]);
        GameDriver.tap('5');
        GameDriver.waitForState(2);
        assertNotEquals(Player.STARTED, game.introPlayer.getState());
    }

    @Test
    public void b_eightAndTwoMoveTheSelectionAndWrapFiveAndStarSelect() throws Exception
    {
        // From row 0, '2' wraps to the last of the six rows (5) and '8' wraps back to 0. In "^v8"
        // the arrows act as 2 and 8, so the selection goes 5, 0, 1.
        GameDriver.tap('2');
        assertEquals(5, selection());
        GameDriver.tap('8');
        assertEquals(0, selection());
        GameDriver.tap("^v8");
        assertEquals(1, selection());
        // Row 1 opens state 21 with either '5' or '*', and '*' in state 21 returns to 2.
        GameDriver.tap('5');
        assertEquals(21, GameMID.gameState);
        GameDriver.tap('*');
        assertEquals(2, GameMID.gameState);
        GameDriver.tap('*');
        assertEquals(21, GameMID.gameState);
        GameDriver.tap('5');
        assertEquals(2, GameMID.gameState);
    }

    @Test
    public void c_instructionsPageAndTopScoreAndAboutReturnWithBack() throws Exception
    {
        GameDriver.tap('5');
        // Page changes are polled rather than read once.
        GameDriver.waitFor("the first page", 5, () -> GameDriver.getInt(game.gameMenu, "page") == 1);
        GameDriver.tap('8');
        GameDriver.waitFor("the second page", 5, () -> GameDriver.getInt(game.gameMenu, "page") == 2);
        GameDriver.tap('2');
        GameDriver.waitFor("the first page again", 5, () -> GameDriver.getInt(game.gameMenu, "page") == 1);
        GameDriver.tap('*');
        assertEquals(2, GameMID.gameState);
        // "885" moves from row 1 to row 3 (state 23), and "85" moves from 3 to 4 (state 24).
        GameDriver.tap("885");
        assertEquals(23, GameMID.gameState);
        GameDriver.tap('*');
        GameDriver.tap("85");
        assertEquals(24, GameMID.gameState);
        GameDriver.tap('*');
        assertEquals(2, GameMID.gameState);
    }

    @Test
    public void d_soundRowTogglesTheMusicAndFourAndSixSetItsVolume() throws Exception
    {
        // "22" moves from row 4 to the sound row 2. The test expects volume 5 after '4' while the
        // sound is still off.
        GameDriver.tap("22");
        assertEquals(2, selection());
        GameDriver.tap('4');
        assertEquals(5, volume());
        GameDriver.tap('5');
        assertEquals("Sound On", game.gameMenu.menuItems[2]);
        assertEquals("Sound On", game.gameCanvas.menuItems[2]);
        assertEquals(0, game.soundMode);
        GameDriver.waitFor("the intro music", 5, () -> game.introPlayer.getState() == Player.STARTED);
        // Volume stays within 0..5: '6' at 5 stays 5, and six taps of '4' stop at 0.
        GameDriver.tap('6');
        assertEquals(5, volume());
        GameDriver.tap("444444");
        assertEquals(0, volume());
        GameDriver.tap('6');
        assertEquals(1, volume());
        GameDriver.tap('5');
        assertEquals("Sound Off", game.gameMenu.menuItems[2]);
        assertEquals("Sound Off", game.gameCanvas.menuItems[2]);
        assertEquals(1, game.soundMode);
        // Turning the sound off leaves the intro player PREFETCHED rather than closed.
        assertEquals(Player.PREFETCHED, game.introPlayer.getState());
    }

    @Test
    public void e_exitWritesTheProfileAndEndsTheMidlet() throws Exception
    {
        RecordStore profile = RecordStore.openRecordStore("Enranpture", false);
        // Blanking record 1 first means the check below only passes if exiting writes the profile
        // again.
        profile.setRecord(1, new byte[0], 0, 0);
        profile.closeRecordStore();
        // 2, 1, 0 and then a wrap to 5, the Exit row.
        GameDriver.tap("222");
        assertEquals(5, selection());
        GameDriver.tap('5');
        GameDriver.waitFor("the end of the MIDlet", 10, () -> MIDletBridge.getCurrentMIDlet() != game);
        assertEquals(game.profile.serialized, GameDriver.record("Enranpture"));
        // Matches the default profile string that StartTest reads from a new store.
        assertEquals("0@0/0*0%0&1#0", game.profile.serialized);
    }
}
