import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// one game from the main menu: each test begins where the one before it ended
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest
{
    static GameMID game;
    static RaceCanvas race;

    @BeforeClass
    public static void start() throws Exception
    {
        game = GameDriver.startToMenu('*');
        race = game.gameCanvas;
        // every roll 0: all horses run alike, so the ranking keeps the lane order and horse 1 wins
        GameDriver.set(race, "rng", new Random()
        {
            public int nextInt()
            {
                return 0;
            }
        });
    }

    // from the betting table: a stake of 10 on the selected horse, the race, then New Game from its menu, chosen with the given key
    static void newGameFromTheRace(char choose) throws Exception
    {
        GameDriver.tap("525#");
        GameDriver.waitForRaceStart();
        // Down from Continue to New Game, chosen with '*' or '5'.
        GameDriver.tap("*8" + choose);
        GameDriver.waitForState(20);
    }

    @Test
    public void a_balanceOfTenOrLessAfterARaceEndsTheGame() throws Exception
    {
        // With this record the start leaves the coins at 9. The trial record in the next test adds
        // one per start.
        game.profile.parseRecord("0@0/0*0%9&1#0");
        GameDriver.tap("55");
        GameDriver.waitForBettingTable();
        assertEquals(9, game.profile.coins);
        // Up from horse 0 wraps to horse 5, then '5' enters bet mode.
        GameDriver.tap("25");
        // Fifty taps move the whole 500 onto horse 5. The 51st finds nothing left.
        for (int i = 0; i < 51; i++)
            GameDriver.tap('2');
        assertEquals(0, race.balance);
        assertEquals(500, ((int[]) GameDriver.get(race, "stakes"))[5]);
        GameDriver.tap("5#");
        GameDriver.waitForRaceStart();
        // Main Menu, then Continue back to the race, before it is lost
        GameDriver.tap("*225");
        GameDriver.waitForState(2);
        GameDriver.tap('5');
        GameDriver.waitForRaceShowing();
        GameDriver.waitFor("the photo finish", 120, () -> GameDriver.getInt(race, "raceStep") == 2);
        // Horse 0 wins, so the whole stake is lost and the balance is 0.
        assertEquals(0, ((int[]) GameDriver.get(race, "ranking"))[0]);
        // A balance of 10 or less ends the game: a new one begins at the race instructions, later
        // with 500.
        GameDriver.tap("555");
        GameDriver.waitForState(20);
        Object lines = GameDriver.get(game.gameMenu, "messageLines");
        // The instructions are ready once messageLines is replaced.
        GameDriver.waitFor("the race instructions", 10, () -> GameDriver.get(game.gameMenu, "messageLines") != lines);
        assertTrue(GameDriver.showing(game.gameMenu));
        assertEquals("Start Game", game.gameMenu.menuItems[0]);
        GameDriver.tap('5');
        GameDriver.waitForBettingTable();
        assertEquals(500, race.balance);
    }

    @Test
    public void b_trialProfileCountsEachStartAndLocksAtSevenCoins() throws Exception
    {
        newGameFromTheRace('*');
        // Six coins: this start makes seven and is still allowed.
        game.profile.parseRecord("0@0/0*0%6&0#0");
        GameDriver.tap('5');
        GameDriver.waitForBettingTable();
        assertEquals(7, game.profile.coins);
        assertEquals(500, race.balance);
        assertEquals(0, GameDriver.getInt(race, "totalStake"));
        assertTrue(GameDriver.record("Enranpture").endsWith("%7&0#0"));
        newGameFromTheRace('5');
        GameDriver.tap('5');
        // At seven coins the next start goes to state 7777 on the menu screen, and the count stays
        // 7.
        assertEquals(7777, GameMID.gameState);
        assertTrue(GameDriver.showing(game.gameMenu));
        assertEquals(7, game.profile.coins);
    }
}
