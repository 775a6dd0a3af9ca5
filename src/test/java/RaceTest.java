/*
 * Plays one emulated game with the sound on, in test-name order. It covers the race instructions,
 * the betting table, stakes and warnings, the race menu and pause, the payout after the photo
 * finish, horse history and saving the balance to the top scores. It also submits the score to a
 * local HTTP server and checks that the stores survive a restart. The shared fields carry state
 * between tests: `winner` from e is used by f and h.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

// one game from the main menu: each test begins where the one before it ended
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest
{
    /**
     * `game` and `race` are replaced in h after the restart.
     */
    static GameMID game;
    static RaceCanvas race;
    /**
     * Set in e from the ranking.
     */
    static int winner;

    @BeforeClass
    public static void start() throws Exception
    {
        game = GameDriver.startToMenu('*');
        race = game.gameCanvas;
    }

    /**
     * These helpers read the race canvas's private fields by reflection.
     */
    static int field(String name) throws Exception
    {
        return GameDriver.getInt(race, name);
    }

    static int[] array(String name) throws Exception
    {
        return (int[]) GameDriver.get(race, name);
    }

    static boolean flag(String name) throws Exception
    {
        return ((Boolean) GameDriver.get(race, name)).booleanValue();
    }

    @Test
    public void a_startGameShowsTheRaceInstructionsThenTheBettingTable() throws Exception
    {
        // Start Game opens the race instructions (state 20), and '5' opens the betting table
        // (state 222).
        GameDriver.tap('5');
        assertEquals(20, GameMID.gameState);
        GameDriver.tap('5');
        GameDriver.waitForBettingTable();
        assertEquals(500, race.balance);
        // Each of the six horses must have positive odds whose label reads
        // "numerator/denominator".
        String[] odds = (String[]) GameDriver.get(race, "oddsLabels");
        for (int i = 0; i < 6; i++)
        {
            assertTrue(array("oddsNumerator")[i] > 0 && array("oddsDenominator")[i] > 0);
            assertEquals(array("oddsNumerator")[i] + "/" + array("oddsDenominator")[i], odds[i]);
        }
    }

    @Test
    public void b_betWithoutStakeAndBetModeWarnAndFiveClosesEither() throws Exception
    {
        // '#' with no stake raises minBetWarning, and '5' closes it. The next '5' enters bet mode.
        GameDriver.tap('#');
        assertEquals(1, field("minBetWarning"));
        GameDriver.tap('5');
        assertEquals(0, field("minBetWarning"));
        GameDriver.tap('5');
        assertTrue(flag("betMode"));
        GameDriver.tap('#');
        assertEquals(1, field("affirmWarning"));
        // While the affirm warning shows, '2' moves no money.
        GameDriver.tap('2');
        assertEquals(500, race.balance);
        GameDriver.tap('5');
        assertEquals(0, field("affirmWarning"));
        assertTrue(flag("betMode"));
        GameDriver.tap('5');
        assertFalse(flag("betMode"));
    }

    @Test
    public void c_betModeMovesTenBetweenBalanceAndStakeAndFiveAffirms() throws Exception
    {
        // Selection moves like the menu: 0 to 1, then "22" goes 1, 0 and wraps to 5.
        GameDriver.tap('8');
        assertEquals(1, field("selected"));
        GameDriver.tap("22");
        assertEquals(5, field("selected"));
        // '<' with nothing staked leaves the balance at 500. Each '^' moves 10 from the balance to
        // stakes[5].
        GameDriver.tap("5<");
        assertEquals(500, race.balance);
        GameDriver.tap('^');
        assertEquals(490, race.balance);
        assertEquals(10, array("stakes")[5]);
        // The first '8' returns the 10, and the second does nothing at stake 0.
        GameDriver.tap("88");
        assertEquals(500, race.balance);
        assertEquals(0, array("stakes")[5]);
        GameDriver.tap("222");
        assertEquals(470, race.balance);
        GameDriver.tap('5');
        // Integer return: stake * numerator / denominator + stake. With odds 5/2, 30 * 5 / 2 + 30
        // = 105.
        int expected = 30 * array("oddsNumerator")[5] / array("oddsDenominator")[5] + 30;
        assertEquals(expected, array("returns")[5]);
        assertEquals(30, field("totalStake"));
        assertEquals(expected, field("maxReturn"));
    }

    @Test
    public void d_inTheRaceStarOpensTheMenuHashPausesAndMainMenuContinues() throws Exception
    {
        // '#' affirms the bet and starts the race.
        GameDriver.tap('#');
        GameDriver.waitForRaceStart();
        GameDriver.tap('*');
        assertTrue(race.menuOpen);
        assertArrayEquals(new String[] {"Continue", "New Game", "Sound On", "Main Menu", "Exit"}, race.menuItems);
        GameDriver.tap('5');
        assertFalse(race.menuOpen);
        GameDriver.tap('#');
        assertTrue(race.paused);
        GameDriver.tap('#');
        assertFalse(race.paused);
        // The race menu opens at row 0, and '2' wraps to row 4 (Exit). "25" then picks Main Menu,
        // after which the main menu offers Continue.
        GameDriver.tap("*2");
        assertEquals(4, field("menuSelection"));
        GameDriver.tap("25");
        GameDriver.waitForState(2);
        assertEquals("Continue", game.gameMenu.menuItems[0]);
        GameDriver.tap('5');
        GameDriver.waitForRaceShowing();
        int step = field("countdown");
        // After Continue, the race must advance: either it starts, or the countdown moves on.
        GameDriver.waitFor("the race to go on", 10, () -> field("raceStep") == 1 || field("countdown") > step);
    }

    @Test
    public void e_raceRunsToThePhotoFinishAndPaysTheWinnerAndStoresTheStats() throws Exception
    {
        // The race runs in real time, so up to 120 seconds are allowed.
        GameDriver.waitFor("the photo finish", 120, () -> field("raceStep") == 2);
        // Cloned so that the later steps cannot change the copy being checked.
        int[] ranking = array("ranking").clone();
        winner = ranking[0];
        int balance = race.balance, winnings = array("returns")[ranking[0]];
        // Each '5' advances the finish screens, steps 3 and 4, and the third returns to the
        // betting table.
        GameDriver.tap('5');
        assertEquals(3, field("raceStep"));
        GameDriver.tap('5');
        assertEquals(4, field("raceStep"));
        GameDriver.tap('5');
        GameDriver.waitForBettingTable();
        assertEquals(balance + winnings, race.balance);
        String stats = GameDriver.record("kingscupDerby1");
        assertEquals(game.savedData, stats);
        // After one race the stats record ends with "lv1", where the new store held "lv0".
        assertTrue(stats, stats.endsWith("$::::::lv1"));
        assertEquals(1, array("wins")[ranking[0]]);
        assertEquals(1, array("seconds")[ranking[1]]);
        assertEquals(1, field("raceCount"));
        // Stakes are cleared for the next race.
        assertEquals(0, array("stakes")[5]);
    }

    @Test
    public void f_zeroOpensAndClosesTheHistoryOfTheSelectedHorse() throws Exception
    {
        // At most six taps, enough to reach any of the six horses.
        for (int i = 0; i < 6 && field("selected") != winner; i++)
            GameDriver.tap('8');
        GameDriver.tap('0');
        assertEquals(1, field("infoOpen"));
        // With the history open, '8' must not move the selection.
        GameDriver.tap('8');
        assertEquals(winner, field("selected"));
        GameDriver.tap('0');
        assertEquals(0, field("infoOpen"));
    }

    @Test
    public void g_saveKeepsTheBalanceInTheTopScoresAndContinueReturns() throws Exception
    {
        int balance = race.balance;
        // '*' leads to state 13, and '5' saves there.
        GameDriver.tap('*');
        GameDriver.waitForState(13);
        GameDriver.tap('5');
        assertEquals(2, GameMID.gameState);
        assertEquals("Continue", game.gameMenu.menuItems[0]);
        int[] top = game.gameMenu.topScores;
        assertEquals(balance, top[0]);
        // The top scores stay in descending order.
        for (int i = 0; i < 5; i++)
            assertTrue(top[i] >= top[i + 1]);
        String scores = GameDriver.record("kingscupDerby2");
        assertEquals(game.submitForm.encodedScores, scores);
        assertTrue(scores, scores.endsWith("[" + balance + "]"));
        // Continue returns to the same balance.
        GameDriver.tap('5');
        GameDriver.waitForBettingTable();
        assertEquals(balance, race.balance);
    }

    /**
     * Runs after g_saveKeeps, since name order compares "sa" before "su".
     */
    @Test
    public void g_submittingTheScoreSendsTheNameAndTheSavedBalance() throws Exception
    {
        // the score server's side, on this machine: the proxy setting sends the game's request here
        String[] sent = new String[1];
        // Port 0 picks a free port. The handler records the request URI and answers 200 with no
        // body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            sent[0] = exchange.getRequestURI().toString();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try
        {
            int balance = race.balance;
            GameDriver.tap('*');
            GameDriver.waitForState(13);
            // Setting the name and state 11 directly lets '*' open the points form, whose OK
            // command is then invoked without the keypad.
            game.submitForm.playerName = "Ann Lee";
            GameMID.gameState = 11;
            GameDriver.tap('*');
            GameDriver.waitFor("the points form", 5, () -> GameDriver.showing(game.pointsForm));
            game.pointsForm.commandAction(game.pointsForm.okCommand, game.pointsForm);
            GameDriver.waitForState(2);
            // The space in the name is expected to be sent as '_'.
            assertTrue(sent[0], sent[0].contains("/scoresubmission.asp?game=AcesRaces&name=Ann_Lee&score=" + balance + "&"));
            assertTrue(GameDriver.showing(game.gameMenu));
            GameDriver.tap('5');
            GameDriver.waitForBettingTable();
        }
        finally
        {
            // Stops the server even if an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void h_afterARestartTheTopScoreBalanceAndHorseStatsAreBack() throws Exception
    {
        int balance = race.balance;
        GameDriver.tap('*');
        GameDriver.waitForState(13);
        // '5' saves and returns to the menu at row 0, '2' wraps to Exit, and '5' ends the MIDlet.
        GameDriver.tap("525");
        GameDriver.waitFor("the end of the MIDlet", 10, () -> MIDletBridge.getCurrentMIDlet() != game);
        GameDriver.restart();
        game = GameDriver.toMenu('*');
        race = game.gameCanvas;
        // After a restart the menu offers Start Game, not Continue.
        assertEquals("Start Game", game.gameMenu.menuItems[0]);
        // "8885" reaches Top Score (row 3). Then "*2225" goes back up to row 0 and starts the
        // game.
        GameDriver.tap("8885");
        assertEquals(23, GameMID.gameState);
        assertEquals(balance, game.gameMenu.topScores[0]);
        GameDriver.tap("*2225");
        assertEquals(20, GameMID.gameState);
        GameDriver.tap('5');
        GameDriver.waitForBettingTable();
        assertEquals(balance, race.balance);
        assertEquals(1, array("wins")[winner]);
        assertEquals(1, field("raceCount"));
    }
}
