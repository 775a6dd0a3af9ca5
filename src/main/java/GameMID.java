/*
 * Sets up the MIDlet's screens, forms, bitmap fonts and two MIDI players in the constructor, then
 * in startApp fills them from stored records and starts a Timer that drives ScoreTimerTask. The
 * forms and the timer task reach back through this object's package fields (display, gameMenu,
 * gameCanvas, submitForm, pointsForm, profile). The static gameState is the value they read and
 * set to switch between screens. Pausing ends the application: pauseApp runs destroyApp and then
 * asks to be destroyed.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class GameMID extends MIDlet {

    //Screen objects and constants
    public static int gameState;
    public int screenWidth, screenHeight;
    
    Display display;
    GameScreen gameMenu;
    RaceCanvas gameCanvas;
    ScoreSubmitForm submitForm;
    PointsSubmitForm pointsForm;
    BitmapFont redFont, blackFont, blueFont;
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    /**
     * Created in the constructor and scheduled only in startApp; the same task object is handed to
     * the timer.
     */
    private ScoreTimerTask scoreTimerTask;   
    private Timer timer;
    
    PlayerProfile profile;
    
    //Sound objects
    public Player introPlayer;
    private Player backupIntroPlayer;
    private InputStream introStream;
    private InputStream backupIntroStream;
    
    VolumeControl introVolume;
    VolumeControl backupIntroVolume;
    
    
    //Persistence variables
    String savedData;
    /**
     * Six colons make the ScoreSubmitForm built in the constructor split it into three empty
     * parts, so the name and email fields start blank; ScoreSubmitForm.submit later rebuilds it.
     */
    String playerInfo = "::::::";
    byte soundMode =0;
    
    protected void startApp() {
        
        try {
            
            // Every start resets gameState to 0 before the menu is shown.
            gameState = 0;
            // lastSubmitted and savedData both come from DerbyStore1; the second load returns the
            // cached string without opening the store again.
            submitForm.lastSubmitted = DerbyStore1.load();
            submitForm.encodedScores = DerbyStore2.load();
            savedData = DerbyStore1.load();
            gameMenu.loadSaveData(submitForm.lastSubmitted);
            gameMenu.loadTopScores(submitForm.encodedScores);
            gameCanvas.parseStats(savedData);
            
            // The raw profile string must be loaded before parseRecord, which throws if the
            // delimiters it expects are missing.
            profile.serialized = PlayerProfile.load();
            profile.parseRecord(profile.serialized);
            // Built after the loads so the new form is prefilled from the current playerInfo; it
            // replaces the form created in the constructor.
            submitForm = new ScoreSubmitForm(this);
            timer = new Timer();

        // Runs the task at once and then every 100 ms on the timer's own thread, so screen updates
        // and the points request happen off the UI thread.
        timer.schedule(scoreTimerTask, 0, 100);
        display.setCurrent(gameMenu);
        }
        catch(Exception e) {
            // Any exception here skips the remaining steps, so a failed load can leave the timer
            // unscheduled and the menu not shown.
            e.printStackTrace();
        } 
    }
    
    protected void pauseApp() {
        // Pausing does not keep state; the app is torn down and reports itself destroyed.
        destroyApp(false);
        GameMID.this.notifyDestroyed();
    }
    
    protected void destroyApp(boolean unconditional) {
        if (gameMenu != null) {
            gameMenu = null;
        }
        
        if (gameCanvas != null) {
            gameCanvas = null;
        }        
        
        if (timer != null) {
            // Cancelling stops further ticks, which would otherwise run against the screens set to
            // null above.
            timer.cancel();
        }
        
        if (introPlayer != null) {
            introPlayer.close();
        }
        
        if (backupIntroPlayer != null) {
            backupIntroPlayer.close();
        }
    }
    
    public GameMID() {
        
        //Preload the system fonts
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
        // Width and height are fixed at 360 by 360 here, not taken from the canvas.
        screenWidth = 360;
        screenHeight = 360;
        
        //Initilize the score submit form  
        submitForm = new ScoreSubmitForm(this);
        display = Display.getDisplay(this);
        gameMenu = new GameScreen(this);
        gameCanvas = new RaceCanvas(this);
        gameCanvas.setFullScreenMode(true);
        gameMenu.setFullScreenMode(true);
        pointsForm = new PointsSubmitForm(this);
        // The task needs the screens and forms above to exist, since it reads them on every tick.
        scoreTimerTask = new ScoreTimerTask(this);
        
        //Initilize profile saved data
        profile = new PlayerProfile(this);
        // The three font loads share one catch, so a failure on one skips those after it and
        // leaves them null.
        try {
            redFont = BitmapFont.load("/18_r_Fugu.fnt", 18);
            blackFont = BitmapFont.load("/18_0_Fugu.fnt", 18);
            blueFont = BitmapFont.load("/18_b_Fugu.fnt", 18);
           
        } catch (Exception e) {
            System.out.println("Exception while loading font images...");
        }
        try {
            // Two players are built from separate streams of the same resource and prefetched so
            // playback can start without loading; a failure in the first leaves introPlayer or
            // introVolume null but still tries the second.
            introStream = getClass().getResourceAsStream("/intro.mid");
            introPlayer = Manager.createPlayer(introStream, "audio/midi");        
            introPlayer.prefetch();
            introPlayer.realize();
                        
            introVolume = (VolumeControl)introPlayer.getControl("VolumeControl");
        }
        catch (IOException ioe) {
                System.out.println(""+ioe);
        }
        catch (MediaException me) {
                me.printStackTrace();
        }
        try {
            backupIntroStream = getClass().getResourceAsStream("/intro.mid");
            backupIntroPlayer = Manager.createPlayer(backupIntroStream, "audio/midi");        
            backupIntroPlayer.prefetch();
            backupIntroPlayer.realize();
            
                        
            backupIntroVolume = (VolumeControl)backupIntroPlayer.getControl("VolumeControl");
        }
        catch (IOException ioe) {
                System.out.println(""+ioe);
        }
        catch (MediaException me) {
                me.printStackTrace();
        }
    }
 
   
}
