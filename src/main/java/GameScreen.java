/*
 * Draws and drives the menu side of a touch-screen betting race game on a MIDP canvas: a loading
 * bar, a sound question, the intro, the main menu, the paged text and top-score screens, score
 * saving, and the hand-off to the race canvas. paint first draws an on-screen keypad and then
 * renders whatever GameMID.gameState names, a static value shared with the other screens; several
 * cases also move to a new state, reload images or switch the display. pointerPressed turns
 * touches on the keypad into key codes and uses them for navigation, and handleSelect performs the
 * confirm transitions. loadImages and releaseImages swap image memory between the race canvas and
 * these menus. loadSaveData and loadTopScores parse delimited strings into the name and score
 * arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds no game logic of its own beyond navigation; what the next repaint shows is decided
 * entirely by GameMID.gameState, so any state value set here or elsewhere takes effect on the next
 * paint call.
 */
public final class GameScreen extends Canvas
{

    /**
     * The owning MIDlet, which supplies screen size, fonts, display, sound players, profile and
     * the other screens; nearly every method reads through it.
     */
    private GameMID midlet;
    /**
     * Set to the race balance when a score is saved in state 13, or parsed from the bracketed part
     * of the top-score string.
     */
    int score;
    /**
     * Recomputed on every drawPagedText call as the number of lines divided by lines per page,
     * rounded up.
     */
    private int pageCount;
    /**
     * Volume in steps from 0 to 5, starting at 5; each step is 5 pixels of the drawn bar and 20
     * units of player level, so 5 gives level 100.
     */
    private int volume = 5;
    private Image loadingImage;
    private Image introImage;
    private Image menuBackground;
    private Image soundImage;
    private Image volumeOnImage;
    private Image volumeOffImage;
    private Image buttonImage;
    private Image selectedButtonImage;
    private Image arrowUpImage;
    private Image arrowDownImage;
    /**
     * One-based page of the paged text screens; key presses may push it below 1 or past pageCount,
     * and drawPagedText clamps it back on the next paint, so the 0 set by handleSelect shows page
     * 1.
     */
    private int page;    
    /**
     * Width in pixels of the red loading bar; it is a byte, but the bar resets once it reaches
     * 120, which still fits.
     */
    private byte loadProgress;
    /**
     * Set true when the points form is opened from state 11 and cleared when the score is saved in
     * state 13.
     */
    boolean submitting;
    /**
     * True after state 15 returns from a running race; state 20 then skips the instructions and
     * goes straight back to the race canvas. States 17 and the Play Again choice set it false
     * again.
     */
    boolean gameInProgress;

    /**
     * Six name slots filled by loadSaveData in the order they appear in the saved string; they
     * keep the placeholder letters until a parse succeeds.
     */
    private String[] savedNames = 
    {
        "A", "B", "C", "D", "E", "F"
    };
    /**
     * Parallel to savedNames; its length minus one also fixes the number of rows on the top-score
     * screen.
     */
    private int[] savedScores = new int[6];
    /**
     * Parallel to topScores; slot 5 can receive the name of the player whose score is being saved.
     */
    String[] topNames = 
    {
        "A", "B", "C", "D", "E", "F"
    };
    /**
     * Slots 0 to 4 are the rows shown on the top-score screen; slot 5 is overwritten with the race
     * balance when a score is saved.
     */
    int[] topScores = new int[6];
    /**
     * Main menu labels. Slot 0 is rewritten to Start Game, Continue or Play Again, and
     * handleSelect chooses its action by comparing that text; slot 2 flips between Sound On and
     * Sound Off, and the volume control appears only while it reads exactly Sound On.
     */
    String [] menuItems = 
    {
        "Start Game", "Instructions", "Sound On", "Top Score", "About", "Exit"
    };
    /**
     * Only the length of this array is used here, to wrap pauseSelection in state 100.
     */
    private String [] pauseMenuItems =
    {
        "Continue", "New Game", "Main Menu", "Exit"
    };
    /**
     * Rebuilt on each paint of a text screen and handed to drawPagedText.
     */
    private String[]messageLines;
    /**
     * Index into menuItems that wraps at both ends; handleSelect adds 20 to it, so items 1, 3, 4
     * and 5 open states 21, 23, 24 and 25.
     */
    private int menuSelection;        
    private int pauseSelection;
    /**
     * Set to 0 when control returns to this menu and to 2 when the race canvas is shown.
     */
    int nextState;
    /**
     * Cycled between 0 and 25 by left and right in state 99999; moving left from 0 wraps to 25.
     */
    private int counter;
    /**
     * Cycled between 0 and 2 by down and up in state 7777.
     */
    private int timerCounter;
    private int offset;
    /**
     * Index of the keypad key drawn with its pressed image while keyPressed is true.
     */
    int selectedKey;
    /**
     * Character code of the last touched key; the switch in pointerPressed compares it with the
     * MIDP KEY_NUM, KEY_STAR and KEY_POUND constants, which have the same character values.
     */
    int keyCode;
    /**
     * Left edges of the 17 keypad keys: indexes 0 to 2 are the top row sending *, 5 and #; 3 to 6
     * send 4, 2, 8 and 6 as direction keys; 7 to 11 are digits 0 to 4; 12 to 16 are digits 5 to 9.
     */
    int [] keyX = 
    {
        0, 90, 270, 0, 90, 180, 270, 0, 72, 144, 216, 288, 0, 72, 144, 216, 288
    
    };
    /**
     * Row tops are 70 pixels apart, matching the fixed hit height of 70 used in pointerPressed.
     */
    int [] keyY =
    {
        360, 360, 360, 430, 430, 430, 430, 500, 500, 500, 500, 500, 570, 570, 570, 570, 570
    
    };
    /**
     * Each row's widths add up to 360: 90+180+90, four keys of 90, and five keys of 72.
     */
    int [] keyWidth =
    {
        90, 180, 90, 90, 90, 90, 90, 72, 72, 72, 72, 72, 72, 72, 72, 72, 72
    
    };
    /**
     * True from a recognised touch until pointerReleased or a screen change clears it; while true,
     * further touches are ignored and the selected key shows its pressed image.
     */
    boolean keyPressed;
    /**
     * Index i holds the image loaded from keypad_(i+1)_1.png, and the released array from
     * keypad_(i+1)_0.png.
     */
    Image [] keyImagesPressed = new Image[17];
    Image [] keyImagesReleased = new Image[17];
    
    /**
     * Loads only the images needed before the menus: loading, sound question, intro and the 34
     * keypad images. One try covers all of them, so a failed load leaves it and every later image
     * null.
     */
    public GameScreen(final GameMID m)
    {                          
        this.midlet = m;
        try
        {
            loadingImage = Image.createImage("/loading.png");
            soundImage = Image.createImage("/sound.png");            
            introImage = Image.createImage("/intro.png");            
            // File numbers start at 1, so index 0 loads keypad_1_0.png and keypad_1_1.png.
            for (int i = 0; i < keyImagesPressed.length; i++)
            {
                    
                keyImagesPressed[i] = Image.createImage("/keypad/keypad_"+(i + 1) + "_1.png");                    
                keyImagesReleased[i] = Image.createImage("/keypad/keypad_"+(i + 1) + "_0.png");                    
                    
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }         
        
    }
    
    /**
     * Drops the menu-screen images and asks for garbage collection; the two button images and the
     * keypad images stay loaded. States 16, 17, 18 and 11112 call this before loadImages so both
     * sets are never held at once.
     */
    public final void releaseImages() 
    {        
        loadingImage = null;
        introImage = null;
        soundImage = null;        
        menuBackground = null;
        volumeOnImage = null;
        volumeOffImage = null;
        arrowUpImage = null;
        arrowDownImage = null;
        System.gc();
    }
    
     /**
      * First clears the race canvas's image fields and collects garbage so that memory is free
      * before the menu images are created, then pauses the race canvas and loads the arrows,
      * volume images, buttons and menu background. A failed load is printed and leaves it and the
      * remaining images unset.
      */
     private void loadImages() 
     {        
        RaceCanvas g = midlet.gameCanvas;
        try
        {
            g.background = null;
            g.betBackground = null;
            g.startLogo = null;
            g.arrow = null;
            g.horseFrames = null;
            g.panel = null;
            g.startFrames = null;
            g.balanceIcon = null;
            g.stakeIcon = null;
            System.gc();            
        }
        catch (Exception ex)
        {
            System.out.println("Error in image loading" + ex);
        }
        // Outside both try blocks, so the race canvas is paused even if clearing its images threw.
        g.paused = true;

        try
        {

            arrowUpImage = Image.createImage("/aru.png");
            arrowDownImage = Image.createImage("/ard.png");
            volumeOnImage = Image.createImage("/vol1.png");
            volumeOffImage = Image.createImage("/vol0.png");
            buttonImage = Image.createImage("/menu_btn0.png");
            selectedButtonImage = Image.createImage("/menu_btn1.png");
            menuBackground = Image.createImage("/menubg.png");            
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * When the canvas is hidden with sound on (soundMode 0), the intro music stops; the
     * music-screen cases in paint start it again on the next repaint.
     */
    public void hideNotify()
    {
        
        
        if (midlet.soundMode == 0)
        {

            try
            {
                midlet.introPlayer.stop();
            }
            catch (Exception e)
            {
            }
        }
        
       
        
    }
    
    /**
     * Clears the screen, draws the keypad, then renders the current state; some cases change state
     * or the current Displayable here, so a repaint can be what advances the flow.
     */
    public final void paint(Graphics g)
    {           
        g.setFont(midlet.font);
        g.setColor(0,0,0);
        // Fills 10 pixels beyond the screen size in both directions, so no edge is left uncovered.
        g.fillRect(0,0,midlet.screenWidth+10,midlet.screenHeight+10);

        // The keypad is drawn before any clip is set, so it is not limited to the screen rectangle
        // used by the state screens below.
        int c = 0;
        while( c < keyImagesPressed.length )
        {

            if(keyPressed)
            {

                // Only the key in selectedKey gets its pressed image, and only while keyPressed is
                // true.
                if( selectedKey == c )
                    g.drawImage( keyImagesPressed[c], keyX[c], keyY[c], Graphics.LEFT | Graphics.TOP);
                else
                    g.drawImage( keyImagesReleased[c], keyX[c], keyY[c], Graphics.LEFT | Graphics.TOP);
            }
            else
                g.drawImage( keyImagesReleased[c], keyX[c], keyY[c], Graphics.LEFT | Graphics.TOP);
            c++;

        }
        // Limits every state screen below to the screen size.
        g.setClip(0, 0,
                midlet.screenWidth,
                midlet.screenHeight);        
        switch (GameMID.gameState)
        {
            // Each paint in this state widens the bar by 5, so it advances only as often as paint
            // runs.
            case 0: // loading progress bar
                g.setColor(255, 255, 255);
                g.fillRect(0, 0,
                        midlet.screenWidth,
                        midlet.screenHeight);
                g.drawImage(loadingImage,
                        midlet.screenWidth / 2,
                        midlet.screenHeight / 2,
                        Graphics.HCENTER | Graphics.VCENTER);

                g.setColor(255, 255, 255);
                g.fillRect(midlet.screenWidth / 2 - 60,
                        midlet.screenHeight - 20, 120, 10);


                g.setColor(255, 0, 0);

                // Example: from 0, after 24 paints the width is 120, the full frame width, and the
                // branch below resets it and moves to the sound question.
                loadProgress += 5;
                g.fillRect(midlet.screenWidth / 2 - 60,
                        midlet.screenHeight - 20,
                        loadProgress, 10);

                g.setColor(0, 0, 0);
                g.drawRect(midlet.screenWidth / 2 - 60,
                        midlet.screenHeight - 20, 120, 10);
                if (loadProgress >= 120)
                {
                    loadProgress = 0;
                    GameMID.gameState = 101;                    
                }
                
                break;
                
            // In this state * goes through handleSelect to the intro with sound kept on, while #
            // turns sound off in pointerPressed and then goes to the intro.
            case 101: // sound on/off question
                g.setColor(255, 255, 255);
                g.fillRect(0, 0,
                        midlet.screenWidth,
                        midlet.screenHeight);
                g.drawImage(soundImage,
                        midlet.screenWidth / 2,
                        midlet.screenHeight / 2,
                        Graphics.HCENTER | Graphics.VCENTER);

                g.setColor(0, 0, 0);
                g.fillRect(0,
                        midlet.screenHeight - 18,
                        midlet.screenWidth,
                        18);


                midlet.blackFont.drawString(g, "Yes(*)",
                        5,
                        midlet.screenHeight - 18,
                        Graphics.TOP | Graphics.LEFT);
                midlet.blackFont.drawString(g, "No(#)",
                        midlet.screenWidth - 5,
                        midlet.screenHeight - 18,
                        Graphics.TOP | Graphics.RIGHT);                
                break;
                
            // Confirming here moves to state 11112, which loads the menu images.
            case 1: // intro screen
                // Runs on every repaint of this screen, so music that hideNotify stopped starts
                // again when the screen is shown.
                if (midlet.soundMode == 0)
                {

                    try
                    {
                        midlet.introPlayer.start();
                    }
                    catch (Exception e)
                    {
                    }

                }
                g.drawImage(introImage,
                        0,
                        0,
                        Graphics.LEFT | Graphics.TOP);
                midlet.blackFont.drawString(g, "press 5 or joystick ",
                        midlet.screenWidth / 2, midlet.screenHeight - 32, Graphics.HCENTER | Graphics.TOP);
                break;
            // Menu images must already be loaded, which state 11112 does before setting this
            // state.
            case 2: // main menu
                if (midlet.soundMode == 0)
                {

                    try
                    {
                        midlet.introPlayer.start();
                    }
                    catch (Exception e)
                    {
                    }

                }
                g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
                // Each button's top is at 90 + i × (button height + 2) and its text 5 pixels
                // lower; with a 40-pixel button, item 2's text sits at 95 + 2 × 42 = 179.
                for (int i = 0; i < menuItems.length; i++)
                {

                    if (i != menuSelection)
                    {

                        g.drawImage(buttonImage, 
                                        midlet.screenWidth / 2, 
                                        95 + (i * (buttonImage.getHeight() + 2)) - 5, 
                                        Graphics.HCENTER | Graphics.TOP);
                        midlet.blackFont.drawString(g, menuItems[i], 
                                        midlet.screenWidth / 2, 
                                        95 + (i * (buttonImage.getHeight() + 2)), 
                                        Graphics.HCENTER | Graphics.TOP);
				 
                    }

                    else
                    {

                        g.drawImage(selectedButtonImage, 
                                        midlet.screenWidth / 2, 
                                        95 + (i * (buttonImage.getHeight() + 2)) - 5, 
                                        Graphics.HCENTER | Graphics.TOP);
                        midlet.redFont.drawString(g, menuItems[i], 
                                        midlet.screenWidth / 2, 
                                        95 + (i * (buttonImage.getHeight() + 2)), 
                                        Graphics.HCENTER | Graphics.TOP);
				 
                    }
                }
                // The volume control appears only when the sound item is highlighted and sound is
                // on, which is also when left and right change volume in pointerPressed.
                if (menuSelection == 2 && menuItems[2].equals("Sound On"))
                {
                    // Drawn 40 pixels right of the screen centre, on the same line as the
                    // highlighted item's text.
                    g.drawImage(volumeOffImage, (midlet.screenWidth / 2 - 20) + 60, 95 + (menuSelection * (buttonImage.getHeight() + 2)),
                      Graphics.TOP | Graphics.LEFT);

                    // the filled volume bar is clipped to the current level
                    g.setClip((midlet.screenWidth / 2 - 20) + 60 + 9, 95 + (menuSelection * (buttonImage.getHeight() + 2)) + 1, 5 * volume, 15);
                    // The clip set just above trims this image to 5 × volume pixels wide, so
                    // volume 3 shows 15 pixels of the filled bar.
                    g.drawImage(volumeOnImage, (midlet.screenWidth / 2 - 20) + 60 + 9, 95 + (menuSelection * (buttonImage.getHeight() + 2)) + 1, Graphics.TOP | Graphics.LEFT);
                    // Restores the full-screen clip so later drawing is not cut to the bar.
                    g.setClip(0, 0,
                            midlet.screenWidth,
                            midlet.screenHeight);
                }

                break;
            // In this state neither 5 nor * calls handleSelect; only the soft-key paths in
            // pointerPressed can act here.
            case 10: // register question
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, midlet.screenWidth, midlet.screenHeight);
                g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
                messageLines =
                        new String[]
                {
                    "Submit your", "score to compete", "with gamers all", "round the globe.", "(This feature",
                    "will depend on", "carrier networks", "and handset", "compatibility.)"
                };
                // Nine lines at nine per page make a single page, so no scroll arrows are drawn.
                drawPagedText(g, messageLines, midlet.screenWidth / 2, 130, 9, 12);                 
                g.setColor(0, 0, 0);
                g.fillRect(0, midlet.screenHeight - 18, midlet.screenWidth, 20);
                midlet.blackFont.drawString(g, "Yes(*)", 2, midlet.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                midlet.blackFont.drawString(g, "No(#)", midlet.screenWidth - 2, midlet.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                break;
            // Pressing 5 here saves the score through handleSelect; the * path in pointerPressed
            // skips state 13.
            case 13: // save score message
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, midlet.screenWidth, midlet.screenHeight);
                g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);

                messageLines =
                        new String[]
                {
                    "Save your score ", "to complete."
                };
                drawPagedText(g, messageLines, midlet.screenWidth / 2, 130, 9, 12);                              
                g.setColor(0, 0, 0);
                g.fillRect(0, midlet.screenHeight - 18, midlet.screenWidth, 20);
                midlet.blackFont.drawString(g, "press 5 or joystick ",
                        midlet.screenWidth / 2,
                        midlet.screenHeight,
                        Graphics.HCENTER | Graphics.BOTTOM);
                break;
            // Returns to the menu with item 0 labelled Continue, so choosing it resumes the race;
            // unlike the next states it loads menu images without calling releaseImages first.
            case 15: // back to the menu from a running game
                drawLoading(g);

                loadImages();                
                menuItems[0] = "Continue";
                gameInProgress = true;
                pauseSelection = 0;
                GameMID.gameState = 2;
                nextState = 0;
                midlet.display.setCurrent(midlet.gameMenu);
                keyPressed = false;
                break;

            // After a game ends: the menu's first item becomes Play Again and state 13 shows the
            // save-score message first.
            case 16:
                drawLoading(g);
                releaseImages();
                loadImages();
                menuItems[0] = "Play Again";                                
                GameMID.gameState = 13;
                nextState = 0;
                midlet.display.setCurrent(midlet.gameMenu);
                keyPressed = false;

                break;
            // Leaves a game entirely: the first item becomes Start Game, gameInProgress is
            // cleared, and state 20 shows the race instructions.
            case 17:
                drawLoading(g);

                releaseImages();
                loadImages();
                try
                {
                    System.out.println("LLLLLLLLLLLLLLLLLl");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                drawLoading(g);
                
                menuItems[0] = "Start Game";
                gameInProgress = false;
                nextState = 0;
                GameMID.gameState = 20;
                midlet.display.setCurrent(midlet.gameMenu);
                keyPressed = false;

                break;
            // Same as state 16 except the first item reads Continue.
            case 18:

                drawLoading(g);

                releaseImages();

                loadImages();                
                menuItems[0] = "Continue";

                nextState = 0;
                GameMID.gameState = 13;
                midlet.display.setCurrent(midlet.gameMenu);
                keyPressed = false;
                break;
            // With no game in progress this shows the instructions and waits for a confirm;
            // otherwise nothing is drawn and control goes straight to the race canvas.
            case 20: // race instructions before starting
                if (midlet.soundMode == 0)
                {

                    try
                    {
                        midlet.introPlayer.start();
                    }
                    catch (Exception e)
                    {
                    }

                }
               if (!gameInProgress)
               {
                g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);

                messageLines = new String[]
                {
                    "You start with $500", "cash and can place", "bets in $10 increments.",
                    "Select and press '0'",
                    "to study the pilots and",                   "their past performance.",
                    "The odds of winning",
                    "change with each race ", 
                    "and as with any ", "competitive sport,", 
                    "winning is always a ", "mixture of skill and luck."
                };
                // Twelve lines at thirteen per page fit on one page here.
                drawPagedText(g, messageLines, midlet.screenWidth / 2, 105, 13, 15);               
                g.setColor(0, 0, 0);
                g.fillRect(0, midlet.screenHeight - 18, midlet.screenWidth, 20);
                midlet.blackFont.drawString(g, "press 5 or joystick ",
                        midlet.screenWidth / 2,
                        midlet.screenHeight,
                        Graphics.HCENTER | Graphics.BOTTOM);
                  break;
           
            }
               // Reached only while gameInProgress is true, since the break inside the block above
               // ends the other path.
               nextState = 2;
               midlet.display.setCurrent(midlet.gameCanvas);                               
           break;
            // Twelve lines at eleven per page give two pages; page 2 shows only the last line, and
            // 2 or 8 moves between them.
            case 21: // instructions
                if (midlet.soundMode == 0)
                {

                    try
                    {
                        midlet.introPlayer.start();
                    }
                    catch (Exception e)
                    {
                    }

                }
                g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
                midlet.blackFont.drawString(g, "Instructions", midlet.screenWidth / 2, 100, Graphics.HCENTER | Graphics.TOP);

                messageLines = new String[]
                {
                    "You start with $500", "cash and can place", "bets in $10 increments.",                   
                    "Select and press '0'",
                    "to study the pilots and",
                    "their past performance.",
                    "The odds of winning",
                    "change with each race ", 
                    "and as with any ", "competitive sport, ", 
                    "winning is always a ", "mixture of skill and luck."
                };
                drawPagedText(g, messageLines, midlet.screenWidth / 2, 125, 11, 15);                               
                g.setColor(0, 0, 0);
                g.fillRect(0, midlet.screenHeight - 18, midlet.screenWidth, 20);
                midlet.blackFont.drawString(g, "Back(*)", 5, midlet.screenHeight, Graphics.LEFT | Graphics.BOTTOM);                
                break;
            // Reached from menu item 3; * or 5 returns to the menu through handleSelect.
            case 23: // top scores
                if (midlet.soundMode == 0)
                {

                    try
                    {
                        midlet.introPlayer.start();
                    }
                    catch (Exception e)
                    {
                    }

                }
                g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
                int fontHeight = 20;
                int y = 160;
                midlet.blackFont.drawString(g, "Top Score", midlet.screenWidth / 2, 110, Graphics.HCENTER | Graphics.TOP);
                midlet.blackFont.drawString(g, "Top5", 90, 140, Graphics.LEFT | Graphics.TOP);
                midlet.blackFont.drawString(g, "Score", 180, 140, Graphics.LEFT | Graphics.TOP);
                // Runs five times, for slots 0 to 4, with rows at y = 160, 180, 200, 220 and 240
                // and a white rule 2 pixels above each.
                for (int i = 0; i < savedScores.length - 1; i++)
                {

                   midlet.blackFont.drawString(g, "" + (i + 1), 95, y + 2, Graphics.LEFT | Graphics.TOP);
                   midlet.blackFont.drawString(g, "" + topScores[i], 180, y + 2, Graphics.LEFT | Graphics.TOP);
                   
                    g.setColor(255, 255, 255);
                    g.drawLine(80, y - 2,
                            midlet.screenWidth - 20 - 60, y - 2);
                   
                    y += fontHeight;
                }
                g.setColor(0, 0, 0);
                g.fillRect(0, midlet.screenHeight - 18, midlet.screenWidth, 20);
                midlet.blackFont.drawString(g, "Back(*)", 5, midlet.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                break;
            // Eight lines at eleven per page fit on one page.
            case 24: // about
                if (midlet.soundMode == 0)
                {

                    try
                    {
                        midlet.introPlayer.start();
                    }
                    catch (Exception e)
                    {
                    }

                }
                g.drawImage(menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
                midlet.blackFont.drawString(g, "About", midlet.screenWidth / 2, 110, Graphics.HCENTER | Graphics.TOP);

                messageLines = new String[]
                {
                    "Did you know that Marlo is ", "a fatal delicacy? Now ",
                    "experience the same heart ", 
                    "pounding but yet deliciously ", 
                    "prepared menu of games ", 
                    "@www.marlogames.example. What ",
                    "are you waiting for? Get ", "Hooked!"


                };
                drawPagedText(g, messageLines, midlet.screenWidth / 2, 140, 11, 15);                
                g.setColor(0, 0, 0);
                g.fillRect(0, midlet.screenHeight - 18, midlet.screenWidth, 20);
                midlet.blackFont.drawString(g, "Back(*)", 5, midlet.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                break;
            // Stops the intro music if sound is on, saves the profile, then ends the MIDlet; this
            // state is reached from menu item 5.
            case 25: // exit
                if (midlet.soundMode == 0)
                {

                    try
                    {
                        midlet.introPlayer.stop();
                    }
                    catch (Exception e)
                    {
                    }

                }
                midlet.profile.serialize();
                midlet.destroyApp(false);
                midlet.notifyDestroyed();
                break;
            // Reached from the intro; frees the intro-phase images, loads the menu images and
            // opens the main menu on the next repaint.
            case 11112: // load menu images after the intro
                drawLoading(g);
                
                
                // Clears any partial bar so a later loading screen starts from zero.
                loadProgress = 0;
                releaseImages();
                loadImages();

                GameMID.gameState = 2;
                break;
             // Entered from state 20 once the profile check in handleSelect passes; it resets the
             // race canvas before showing it.
             case 7779: // start the race canvas
             if (midlet.soundMode == 0)
             {
                 try
                 {
                     midlet.introPlayer.stop();
                 }
                 catch (Exception e)
                 {
                 }

             }
             // Starts the race canvas with one attempt, zero balance and its state 22, unpaused.
             midlet.gameCanvas.attempts = 1;
             midlet.gameCanvas.balance = 0;
             midlet.gameCanvas.state = 22;
              nextState = 2;
             midlet.gameCanvas.paused = false;
             // Moves this screen to 999, which no case here draws, so repaints of this canvas
             // during the race only draw the keypad.
             GameMID.gameState = 999;
             midlet.display.setCurrent(midlet.gameCanvas);
             keyPressed = false;
             break;
            default:
                break;

        }
        g.setColor(0, 0, 0);
    }
    
    public final void refresh()
    {
        this.repaint();
    }

        /**
         * Turns a touch into a key code, then acts on that code according to the current state.
         */
        public void pointerPressed(int x, int y)
    {
       // The whole body, dispatch included, runs only for touches that pass this test while no key
       // is held, so a second touch before release is ignored.
       if( HitArea.contains( x, y, 0, midlet.screenHeight, midlet.screenWidth, midlet.screenHeight )
               && !keyPressed)
       {
        // The digit rows are tested first, then *, #, the direction row and the wide centre key;
        // each test passes the key's keyX, keyY and keyWidth with a fixed height of 70.
        if( HitArea.contains(x,y, keyX[7], keyY[7], keyWidth[7], 70) )
        {
            keyCode = '0';
            keyPressed = true;
            selectedKey = 7;
        }
        else if( HitArea.contains(x,y, keyX[8], keyY[8], keyWidth[8], 70) )
        {
             keyCode = '1';
             keyPressed = true;
             selectedKey = 8;
        }
        else if( HitArea.contains(x,y, keyX[9], keyY[9], keyWidth[9], 70) )
        {
             keyCode = '2';
             keyPressed = true;
             selectedKey = 9;
        }
        else if( HitArea.contains(x,y, keyX[10], keyY[10], keyWidth[10], 70))
        {
             keyCode = '3';
             keyPressed = true;
             selectedKey = 10;
        }
        else if( HitArea.contains(x,y, keyX[11], keyY[11], keyWidth[11], 70))
        {
             keyCode = '4';
             keyPressed = true;
             selectedKey = 11;
        }
        else if( HitArea.contains(x,y, keyX[12], keyY[12], keyWidth[12], 70) )
        {
             keyCode = '5';
             keyPressed = true;
             selectedKey = 12;
        }
        else if( HitArea.contains(x,y, keyX[13], keyY[13], keyWidth[13], 70) )
        {
             keyCode = '6';
             keyPressed = true;
             selectedKey = 13;
        }
        else if( HitArea.contains(x,y, keyX[14], keyY[14], keyWidth[14], 70) )
        {
             keyCode = '7';
             keyPressed = true;
             selectedKey = 14;
        }
        else if( HitArea.contains(x,y, keyX[15], keyY[15], keyWidth[15], 70) )
        {
             keyCode = '8';
             keyPressed = true;
             selectedKey = 15;
        }
        else if( HitArea.contains(x,y, keyX[16], keyY[16], keyWidth[16], 70) )
        {
             keyCode = '9';
             keyPressed = true;
             selectedKey = 16;
        }
        else if( HitArea.contains(x,y, keyX[0], keyY[0], keyWidth[0], 70) )
        {
             // The top-row side keys send * and #, which the default branch below treats as soft
             // keys.
             keyCode = '*';
             keyPressed = true;
             selectedKey = 0;
        }
        else if( HitArea.contains(x,y, keyX[2], keyY[2], keyWidth[2], 70) )
        {
             keyCode = '#';
             keyPressed = true;
             selectedKey = 2;
        }
        else if( HitArea.contains(x,y, keyX[3], keyY[3], keyWidth[3], 70) )
        {
             // The direction row sends 4, 2, 8 and 6, which the switch handles as left, up, down
             // and right.
             keyCode = '4';
             keyPressed = true;
             selectedKey = 3;
        }
        else if( HitArea.contains(x,y, keyX[4], keyY[4], keyWidth[4], 70) )
        {
             keyCode = '2';
             keyPressed = true;
             selectedKey = 4;
        }
        else if( HitArea.contains(x,y, keyX[5], keyY[5], keyWidth[5], 70) )
        {
             keyCode = '8';
             keyPressed = true;
             selectedKey = 5;
        }
        else if( HitArea.contains(x,y, keyX[6], keyY[6], keyWidth[6], 70) )
        {
             keyCode = '6';
             keyPressed = true;
             selectedKey = 6;
        }       
        else if( HitArea.contains(x,y, keyX[1], keyY[1], keyWidth[1], 70) )
        {
             // The wide centre key of the top row sends 5, the same as digit key 12.
             keyCode = '5';
             keyPressed = true;
             selectedKey = 1;
        }
         System.out.println("key="+getGameAction(keyCode) );            
        // Each negative code shares its branch with the digit that has the same role, so only the
        // digit codes set above are needed to reach them.
        switch (keyCode)
        {

            // hard selection button(center)
            case -5:
            // Confirm: handleSelect runs except in states 10, 7, 11 and 9; state 9 instead goes to
            // the save-score message.
            case KEY_NUM5:
                if (GameMID.gameState != 10 && GameMID.gameState != 7 &&
                        GameMID.gameState != 11 && GameMID.gameState != 9)
                {
                    handleSelect();
                }
                else if (GameMID.gameState == 9)
                {
                    GameMID.gameState = 13;
                    midlet.display.setCurrent(midlet.gameMenu);
                    keyPressed = false;
                }
                break;
            // Right: in state 99999 counter wraps from 25 to 0; on the highlighted Sound On item,
            // volume rises by one step up to 5 and both intro players follow.
            case -4:
            case KEY_NUM6:
                if (GameMID.gameState == 99999)
                {
                    counter = counter >= 25 ? 0 : counter + 1;

                }
                else if (GameMID.gameState == 2 && menuSelection == 2 && menuItems[2].equals("Sound On")
                        && volume < 5)
                {
                    volume++;
                    // Level is volume × 20, so volume 4 gives 80.
                    this.midlet.introVolume.setLevel(volume * 20);
                    this.midlet.backupIntroVolume.setLevel(volume * 20);
                }
                break;
            // Left: in state 99999 counter wraps from 0 to 25; on the highlighted Sound On item,
            // volume falls by one step down to 0.
            case -3:
            case KEY_NUM4:
                if (GameMID.gameState == 99999)
                {
                    counter = counter <= 0 ? counter + 25 : counter - 1;

                }
                else if (GameMID.gameState == 2 && menuSelection == 2 && menuItems[2].equals("Sound On")
                        && volume > 0)
                {
                    volume--;
                    this.midlet.introVolume.setLevel(volume * 20);
                    this.midlet.backupIntroVolume.setLevel(volume * 20);
                }
                break;
            // Down: moves the main or pause selection with wrap, cycles timerCounter in state
            // 7777, or turns the page forward on the paged text states.
            case -2:
            case KEY_NUM8:
                if (GameMID.gameState == 2)
                {
                    menuSelection = (menuSelection >=
                            (menuItems.length - 1)) ? 0 : (menuSelection + 1);
                }
                else if (GameMID.gameState == 100)
                {
                    pauseSelection = (pauseSelection >=
                            (pauseMenuItems.length - 1)) ? 0 : (pauseSelection + 1);
                }
                else if (GameMID.gameState == 255)
                {

                    if (offset < -5)
                    {
                        offset += 1;

                    }

                }
                else if (GameMID.gameState == 7777)
                {                    
                    if (timerCounter < 2)
                    {
                        timerCounter++;
                    }
                    else
                    {
                        timerCounter = 0;
                    }
                }
                else if (GameMID.gameState == 21 || GameMID.gameState == 20 ||
                        GameMID.gameState == 213 || GameMID.gameState == 24 || GameMID.gameState == 25)
                {
                    // May run past the last page; drawPagedText clamps it on the next paint.
                    page++;
                }

                break;
            // Up: the mirror of down; menu selection 0 wraps to the last item, and page may drop
            // below 1 until drawPagedText clamps it.
            case -1:
            case KEY_NUM2:
                if (GameMID.gameState == 2)
                {
                    menuSelection = (menuSelection <= 0) ? (menuSelection + (menuItems.length - 1)) : (menuSelection - 1);
                }

                else if (GameMID.gameState == 100)
                {
                    pauseSelection = (pauseSelection <= 0) ? (pauseSelection + (pauseMenuItems.length - 1)) : (pauseSelection - 1);
                }
                else if (GameMID.gameState == 255)
                {

                    if (offset > 0)
                    {
                        offset -= 1;

                    }

                }
                else if (GameMID.gameState == 7777)
                {
                    if (timerCounter > 0)
                    {
                        timerCounter--;
                    }
                    else
                    {
                        timerCounter = 2;
                    }
                }
                else if (GameMID.gameState == 21 || GameMID.gameState == 20 ||
                        GameMID.gameState == 213 || GameMID.gameState == 24 || GameMID.gameState == 25)
                {
                   
                    page--;
                    
                }

                break;
            // Star-like codes in state 11 open the points form; outside states 10, 7, 13 and 11
            // they confirm through handleSelect. The # codes turn sound off only on the sound
            // question.
            default:
                if (keyCode == -21 || keyCode == KEY_STAR ||
                        keyCode == 21 ||
                        keyCode == -6)    //*

                {
                    if (GameMID.gameState == 11)
                    {

                        submitting = true;
                        midlet.display.setCurrent(midlet.pointsForm);
                        keyPressed = false;

                    }

                    if (GameMID.gameState != 10 &&
                            GameMID.gameState != 7 && GameMID.gameState != 13 &&
                            GameMID.gameState != 11)
                    {
                        handleSelect();
                    }
                }
                // code for sound on/off in footer of intro page
                if ((keyCode == -22 || keyCode == KEY_POUND ||		 
                         keyCode == 22 ||
                         keyCode == -7) && GameMID.gameState == 101)
                {		
                    // Updates the label both here and on the race canvas so both menus show the
                    // same setting.
                    menuItems[2] = "Sound Off";
                    midlet.gameCanvas.menuItems[2] = "Sound Off";
                    midlet.soundMode = 1;
                    GameMID.gameState = 1;
                }
                break;
        }        
       }
    }

    /**
     * Clears only the highlight and the touch lock; keyCode keeps its last value.
     */
    public void pointerReleased(int x, int y)
    {
        keyPressed = false;
    
    }

    /**
     * Performs the confirm action for the current state, then resets paged text to its first page.
     */
    private void handleSelect()
    {
        
        // Every info screen returns to the main menu on confirm.
        if (GameMID.gameState == 25 ||
                GameMID.gameState == 21 || GameMID.gameState == 212
                || GameMID.gameState == 23 || GameMID.gameState == 24 ||
                GameMID.gameState == 255)
        {
            GameMID.gameState = 2;
        }
        
        else if (GameMID.gameState == 13)
        {

            // Saving: the race balance goes into topScores slot 5, and into the menu's slot 5 with
            // the entered name when it is at least one of the first five scores; score keeps the
            // balance and the submit form is run.
            submitting = false;
            topScores[5] = midlet.gameCanvas.balance;
            if (midlet.gameCanvas.balance >= topScores[0] ||
                    midlet.gameCanvas.balance >= topScores[1] ||
                    midlet.gameCanvas.balance >= topScores[2] ||
                    midlet.gameCanvas.balance >= topScores[3] ||
                    midlet.gameCanvas.balance >= topScores[4])
            {

                midlet.gameMenu.topScores[5] = 
                        midlet.gameCanvas.balance;
                midlet.gameMenu.topNames[5] =
                        midlet.submitForm.playerName;
      
            }
            score = midlet.gameCanvas.balance;
            
            this.midlet.submitForm.submit();
            GameMID.gameState = 2;
            midlet.display.setCurrent(midlet.gameMenu);
            keyPressed = false;

        }
        else if (GameMID.gameState == 101)
        {
            GameMID.gameState = 1;
        }
        else if (GameMID.gameState == 1)
        {
            GameMID.gameState = 11112;
        }
        else if (GameMID.gameState == 2)
        {
            // Item 0 acts on its current label, item 2 toggles sound, and the rest open state
            // menuSelection + 20.
            if (menuSelection > 0)
            {
                if (menuSelection == 2)
                {

                    // The label and soundMode change together: Sound On means soundMode 0, and the
                    // label shows the current setting.
                    if (menuItems[2].equals("Sound On"))
                    {
                        menuItems[2] = "Sound Off";
                        midlet.gameCanvas.menuItems[2] =
                                "Sound Off";
                        if (midlet.soundMode == 0){

                            try
                            {
                                midlet.introPlayer.stop();
                            }
                            catch (Exception e)
                            {
                            }

                        }
                        midlet.soundMode = 1;
                    }
                    else if (menuItems[2].equals("Sound Off"))
                    {
                        menuItems[2] = "Sound On";
                        midlet.gameCanvas.menuItems[2] =
                                "Sound On";
                        if (midlet.soundMode == 0){

                            try
                            {
                                midlet.introPlayer.start();
                            }
                            catch (Exception e)
                            {
                            }

                        }
                        midlet.soundMode = 0;
                    }                    

                }
                else
                {
                    GameMID.gameState = menuSelection + 20;

                }
            }
            else
            {
                // Three separate label checks; since slot 0 holds one label at a time, at most one
                // of them runs.
                if (menuItems[0].equals("Play Again"))
                {
                    gameInProgress = false;
                    GameMID.gameState = 20;
                    midlet.display.setCurrent(midlet.gameMenu);
                    keyPressed = false;
                }                
                if (menuItems[0].equals("Start Game"))
                {                   
                    GameMID.gameState = 20;
                    midlet.display.setCurrent(midlet.gameMenu);
                    keyPressed = false;
                }
                // Resumes the running race: closes its menu, reloads its images, which loadImages
                // here had cleared, and shows it.
                if (menuItems[0].equals("Continue"))
                {                   
                  
                    GameMID.gameState = 999;
                    midlet.gameCanvas.menuOpen = false;
                    midlet.gameCanvas.loadImages();
                    nextState = 2;
                    midlet.display.setCurrent(this.midlet.gameCanvas);
                    keyPressed = false;
                    
                }
               
            }
        }
        
        else if (GameMID.gameState == 20)
        {
           if ( this.midlet.profile. bonus == 0)
            {
                if( this.midlet.profile.coins < 7 )
                {
                    this.midlet.profile.coins++;
                    this.midlet.profile.serialize();
                    GameMID.gameState = 7779;
                }
                else
                {
                    GameMID.gameState = 7777;
                    midlet.display.setCurrent( midlet.gameMenu );
                    keyPressed = false;
                }
            }
            else
            {
            GameMID.gameState = 7779;
            midlet.display.setCurrent( midlet.gameMenu );
            keyPressed = false;

            }
            
        }
        else if ( GameMID.gameState == 910 )
        {
            GameMID.gameState = 13;
            midlet.display.setCurrent( midlet.gameMenu );
            keyPressed = false;           
        }
        // Runs after every branch, so each paged screen opens at page 1.
        offset = 0;
        page = 0;
    }    

    /**
     * A plain black screen with LOADING... near the bottom, drawn before the image swaps in the
     * loading states.
     */
    private void drawLoading(Graphics g)
    {
        
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, midlet.screenWidth,
                midlet.screenHeight);

        g.setColor(255, 255, 255);
        g.drawString("LOADING...",
                midlet.screenWidth / 2,
                midlet.screenHeight - 18, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Draws one page of count lines centred at x from y down, fontHeight apart, clamping page into
     * range, then draws scroll arrows near the bottom when there is more than one page.
     */
    private void drawPagedText(Graphics g, String []
            lines, int x, int y, int count, int
            fontHeight)
    {        
       
        // Rounds up: 12 lines at 9 per page give 12 / 9 + 1 = 2 pages, while 9 lines give exactly
        // 1.
        if( lines.length % count == 0 )
            pageCount = lines.length / count;
        else
            pageCount = lines.length / count + 1 ;
        
        if( page < 1 )
            page = 1;
        if( page > pageCount )
            page = pageCount;
        // First line of the page: with page 2 and count 11, i starts at 11.
        int i = (page) * count - count;
        

            while( i < (page) * count)
            {
                 // The offset i - (page - 1) × count restarts at 0 on each page; for i = 11 on
                 // page 2 at y 125 with height 15, the line is drawn at 125.
                 midlet.blackFont.drawString(g, lines[i],
                        x,
                        y + ( i - (page) * count + count  ) * fontHeight,
                        Graphics.HCENTER | Graphics.TOP );
                // stop after the last line
                if( i == lines.length - 1)
                {
                    // Jumping to 100 ends the loop on a short last page, because page × count
                    // stays well under 100 for the counts and line totals used here.
                    i = 100;
                }
                i++;
            }
        // The first of several pages gets a down arrow, the last an up arrow, and a middle page
        // both, sharing one anchor point.
        if( page == 1 && pageCount != 1)
        {
            g.drawImage(arrowDownImage,
                    midlet.screenWidth / 2,
                    midlet.screenHeight - 32,
                    Graphics.HCENTER | Graphics.TOP);
        }
        else if( page == pageCount && pageCount != 1 )
        {
            g.drawImage(arrowUpImage,
                    midlet.screenWidth / 2,
                    midlet.screenHeight - 32,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
        else if( pageCount > 1 )
        {
            g.drawImage(arrowDownImage,
                    midlet.screenWidth / 2,
                    midlet.screenHeight - 32,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawImage(arrowUpImage,
                    midlet.screenWidth / 2,
                    midlet.screenHeight - 32,
                    Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Expects name0@score0/name1*score1~name2^score2(name3)score3!name4#score4%name5&score5 with
     * an optional $info tail. Example: "A@10/B*20~C^30(D)40!E#50%F&60" fills names A to F and
     * scores 10 to 60.
     */
    final void loadSaveData(String s)
    {

        try
        {
            savedNames[0] =
                    s.substring(0, s.indexOf('@'));
            savedScores[0] =
                    Integer.parseInt(s.substring(
                    s.indexOf('@') +
                    1, s.indexOf('/')));
            savedNames[1] =
                    s.substring(s.indexOf('/') +
                    1, s.indexOf('*'));
            savedScores[1] =
                    Integer.parseInt(s.substring(
                    s.indexOf('*') +
                    1,
                    s.indexOf('~')));
            savedNames[2] =
                    s.substring(s.indexOf('~') +
                    1, s.indexOf('^'));
            savedScores[2] =
                    Integer.parseInt(s.substring(
                    s.indexOf('^') +
                    1,
                    s.indexOf('(')));
            savedNames[3] =
                    s.substring(s.indexOf('(') +
                    1, s.indexOf(')'));
            savedScores[3] =
                    Integer.parseInt(s.substring(
                    s.indexOf(')') +
                    1,
                    s.indexOf('!')));
            savedNames[4] =
                    s.substring(s.indexOf('!') +
                    1, s.indexOf('#'));
            savedScores[4] =
                    Integer.parseInt(s.substring(
                    s.indexOf('#') +
                    1,
                    s.indexOf('%')));
            savedNames[5] =
                    s.substring(s.indexOf('%') +
                    1, s.indexOf('&'));
            // With a $ tail, the last score ends at $ and the rest becomes midlet.playerInfo;
            // without it, the last score runs to the end of the string.
            if (s.indexOf("$") != -1)
            {
                savedScores[5] =
                        Integer.parseInt(s.substring(
                        s.indexOf('&') +
                        1,
                        s.indexOf('$')));
                midlet.playerInfo =
                        s.substring(s.indexOf('$') +
                        1, s.length());
            }
            else
            {

                savedScores[5] =
                        Integer.parseInt(s.
                        substring(s.
                        indexOf('&') +
                        1,
                        s.length()));
            }
        }
        catch (Exception e)
        {

            e.printStackTrace();
        }

    }            
    
    /**
     * Uses the same delimiter format as loadSaveData for the top-score arrays, and also reads a
     * score between [ and ].
     */
    final void loadTopScores(String s)
    {

        try
        {
            topNames[0] = s.substring(0, s.indexOf('@'));
            topScores[0] =
                    Integer.parseInt(s.substring(
                    s.indexOf('@') +
                    1, s.indexOf('/')));
            topNames[1] =
                    s.substring(s.indexOf('/') +
                    1, s.indexOf('*'));
            topScores[1] =
                    Integer.parseInt(s.substring(
                    s.indexOf('*') +
                    1,
                    s.indexOf('~')));
            topNames[2] = s.substring(s.indexOf('~') + 1, s.indexOf('^'));
            topScores[2] =
                    Integer.parseInt(s.substring(
                    s.indexOf('^') +
                    1,
                    s.indexOf('(')));
            topNames[3] = s.substring(s.indexOf('(') + 1, s.indexOf(')'));
            topScores[3] =
                    Integer.parseInt(s.substring(
                    s.indexOf(')') +
                    1,
                    s.indexOf('!')));
            topNames[4] = s.substring(s.indexOf('!') + 1, s.indexOf('#'));
            topScores[4] =
                    Integer.parseInt(s.substring(
                    s.indexOf('#') +
                    1,
                    s.indexOf('%')));
            topNames[5] = s.substring(s.indexOf('%') + 1, s.indexOf('&'));
            if (s.indexOf("$") != -1)
            {
                topScores[5] =
                        Integer.parseInt(s.substring(s.indexOf('&') +
                        1,
                        s.indexOf('$')));
                midlet.playerInfo =
                        s.substring(s.indexOf('$') +
                        1, s.length());
            }
            else
            {
                topScores[5] =
                        Integer.parseInt(s.
                        substring(s.
                        indexOf('&') +
                        1,
                        s.length()));
            }
            // Parsed last, so any earlier parse failure leaves score unchanged.
            score =
                    Integer.parseInt(s.substring(s.indexOf('[') + 1, s.indexOf(']')));

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
     
}
