import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Test helper: runs GameMID in MicroEmulator's headless emulator inside this JVM, as the
// host runs it, and taps the game's on-screen keypad through the emulator's pointer events.
final class GameDriver
{
    interface Condition
    {
        boolean holds() throws Exception;
    }

    static GameMID game;

    static GameMID start() throws Exception
    {
        // The system class loader makes this GameMID the class the emulator runs, so the cast
        // below holds and GameMID.gameState is the field the game sets.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "360", "640", "GameMID"});
        game = (GameMID) MIDletBridge.getCurrentMIDlet();
        return game;
    }

    // starts the MIDlet again in the same emulator, with the record stores it left
    static GameMID restart() throws Exception
    {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        game = (GameMID) MIDletBridge.getCurrentMIDlet();
        return game;
    }

    // from a new start to the main menu, answering the sound question with '*' or '#'
    static GameMID startToMenu(char sound) throws Exception
    {
        start();
        return toMenu(sound);
    }

    static GameMID toMenu(char sound) throws Exception
    {
        waitForState(101);
        tap(sound);
        tap('5');
        waitForState(2);
        return game;
    }

    // taps the key with this label ('5' is the large one in the top row; < ^ v > are the arrows 4 2 8 6)
    // and waits until the game has handled it
    static void tap(char key) throws Exception
    {
        // The seven labels take key indexes 0..6 and digits follow from 7, so '0' is 7 and '9' is
        // 16, while '5' maps through the label string to 1. Only those labels and digits are
        // valid.
        int i = "*5#<^v>".indexOf(key) >= 0 ? "*5#<^v>".indexOf(key) : 7 + key - '0';
        GameScreen keypad = game.gameMenu;
        int x = keypad.keyX[i] + keypad.keyWidth[i] / 2, y = keypad.keyY[i] + 35;
        DisplayAccess display = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        // callSerially runs after the events queued before it, so the countdown means press and
        // release were handled. The await result is not checked: after 5 seconds the test goes on
        // regardless.
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(game).callSerially(handled::countDown);
        handled.await(5, TimeUnit.SECONDS);
    }

    static void tap(String keys) throws Exception
    {
        for (int i = 0; i < keys.length(); i++)
            tap(keys.charAt(i));
    }

    static void waitFor(String what, int seconds, Condition condition) throws Exception
    {
        // Long arithmetic keeps a large second count from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (gameState " + GameMID.gameState + ")");
            // Polls every 20 ms on the test thread, not on the event thread.
            Thread.sleep(20);
        }
    }

    static void waitForState(int state) throws Exception
    {
        waitFor("gameState " + state, 20, () -> GameMID.gameState == state);
    }

    static void waitForBettingTable() throws Exception
    {
        waitFor("the betting table", 10, () -> showing(game.gameCanvas) && game.gameCanvas.state == 222);
    }

    // the race canvas has left its loading frame and counts down to the start
    static void waitForRaceStart() throws Exception
    {
        waitFor("the start of the race", 10, () -> game.gameCanvas.state == 0 && getInt(game.gameCanvas, "raceStep") == 0);
    }

    // the race canvas is on screen again and not paused
    static void waitForRaceShowing() throws Exception
    {
        waitFor("the race again", 10, () -> showing(game.gameCanvas) && !game.gameCanvas.paused);
    }

    static boolean showing(Object screen)
    {
        return Display.getDisplay(game).getCurrent() == screen;
    }

    static Object get(Object owner, String name) throws Exception
    {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones. setAccessible lets tests reach private state.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int getInt(Object owner, String name) throws Exception
    {
        // Through Number, a byte, short or long field reads as int too.
        return ((Number) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) throws Exception
    {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    // the string that the game's stores keep in record 1 of a record store
    static String record(String store) throws Exception
    {
        // With false, a store that does not exist yet throws instead of being created. Record 1 is
        // read as one writeUTF string.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
    }
}
