/*
 * Runs the horse-race screen: a betting table where the player moves $10 stakes onto six horses
 * with randomly drawn fractional odds, then a countdown, a race whose speeds are rolled from those
 * odds, a photo finish, and ranking and result popups, with a pause bar and an in-race menu on
 * top. paint is also the state machine. The values of state and raceStep decide what each frame
 * draws and advances, and several states switch themselves after a single frame. pointerPressed
 * turns touches on the shared keypad into key codes that drive betting, race steps and the menu.
 * Balance, score and the per-horse win and second counts are shared with the game object and saved
 * through DerbyStore1 after each race.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all race, betting and overlay state in instance fields. Every six-element array is indexed
 * by horse number, except prevX and ranking once the finish has been sorted; from then on they are
 * indexed by finishing position.
 */
final class RaceCanvas extends Canvas {

    /**
     * Owner object. It supplies the screen size, fonts, the menu canvas, the display and the
     * gameCanvas whose paused flag the hide and show callbacks toggle.
     */
    private GameMID game;
    private int screenWidth;
    private int screenHeight;
    /**
     * Player's money in whole dollars. Each stake is taken from it in $10 steps as it is placed.
     * The winner's return is added back when the result popup is dismissed. Setup seeds it from
     * gameMenu.score, or with 500 when that score is 10 or less.
     */
    int balance;
    /**
     * Frame counter for the countdown and the race. It wraps to 0 after 10000 during the countdown
     * and gates the countdown steps (every 15), speed rolls (every 20) and bob-direction rolls
     * (every 15 while running).
     */
    private int tickCount;
    /**
     * Counts paint calls from 0 to 1000 and wraps; it advances only while neither the pause bar
     * nor the menu is shown.
     */
    private int animTimer;
    /**
     * Incremented by an accepted key-5 press in state 1; the same press also lowers rangeLimit by
     * 5.
     */
    int attempts;
    /**
     * Top-level screen: 0 race, 22 and 2220 loading frames, 220 new-round setup, 222 betting
     * table. The input handler also tests for 1 and can set 2210.
     */
    int state;
    /**
     * Start countdown from 0 to 3. While it is below startFrames.length, the matching start image
     * and the red signals are shown.
     */
    private int countdown;
    /**
     * Stage within state 0: -1 just reset, 0 countdown, 1 running, 2 photo finish, 3 ranking
     * popup, 4 result popup.
     */
    private int raceStep;
    private int menuSelection;
    /**
     * While set, paint draws only the PAUSED bar and advances no counters. hideNotify sets it for
     * the shared canvas, and pound toggles it during countdown and running.
     */
    boolean paused;
    /**
     * While set, paint draws only the menu list. Keys 2 and 8 then move menuSelection, and key 5
     * or star acts on it.
     */
    boolean menuOpen;
    Image background;
    Image startLogo;
    Image betBackground;
    private Image menuBackground = null;
    private Image popupImage = null;
    Image arrow;
    /**
     * Running frames per horse, as [horse][frame], six by six. Frame 0 doubles as the standing
     * pose and as the width reference for bet arrows and the finish test.
     */
    Image[][] horseFrames;
    Image panel;
    Image balanceIcon;
    Image stakeIcon;
    /**
     * Ten distance markers drawn every trackLength/5 pixels of scrolled track; the tenth also
     * stands at the photo-finish line.
     */
    private Image[] trackImages;
    /**
     * Index 0 is drawn beside each lane until the countdown ends, index 1 after it.
     */
    private Image[] signalImages;
    /**
     * Countdown images; their count is the number of countdown steps that show an image and red
     * lights.
     */
    Image[] startFrames;
    /**
     * Threshold compared with countdown when key 5 is pressed in state 1; each accepted press
     * lowers it by 5.
     */
    private int rangeLimit;
    /**
     * Track length in pixels. It scales the mini-map (x*160/2500), spaces the markers 500 px apart
     * and places the finish.
     */
    private int trackLength = 2500;
    /**
     * Cycles 0 to 4, stepping on even tickCount values while raceStep is 1 or lower.
     */
    private int blinkFrame;
    /**
     * Betting input is accepted only while this is 1. Setup sets it to 1, and a key-5 press on the
     * table sets it when it is not.
     */
    private int ready;
    /**
     * In-race menu labels. The handlers act on the index, and item 2 is switched between its two
     * sound texts and mirrored into gameMenu.menuItems.
     */
    String[] menuItems = new String[]{"Continue", "New Game", "Sound On", "Main Menu", "Exit"};
    /**
     * Second-place count per horse. It is incremented when the ranking popup is confirmed, saved
     * with the wins, read back by parseStats and shown in the info panel.
     */
    private int[] seconds = new int[6];
    /**
     * Win count per horse, kept the same way as seconds.
     */
    private int[] wins = new int[6];
    private String[] horseNames = new String[]{"Cobalt", "Galaxy", "Alpha", "Knight", "Safari", "Mystee"};
    /**
     * Starts as a copy of the names but is overwritten with "numerator/denominator" text in setup,
     * before the table first draws it.
     */
    private String[] oddsLabels = new String[]{"Cobalt", "Galaxy", "Alpha", "Knight", "Safari", "Mystee"};
    /**
     * Finish x positions. racePhase 1 fills this in horse order; sortRanking then sorts it in
     * descending order in step with ranking, so afterwards prevX[i] belongs to horse ranking[i].
     */
    private int[] prevX = new int[6];
    /**
     * Animation frame per horse, advanced modulo the frame count on every drawn running frame and
     * randomised when a race loads.
     */
    private int[] frameIndex = new int[6];
    /**
     * Horse centre x on screen. Setup resets it to 0, and moveHorses moves it.
     */
    private int[] horseX = new int[6];
    /**
     * Bottom baselines of the six lanes, 29 pixels apart.
     */
    private int[] laneY = new int[]{118, 147, 176, 205, 234, 263};
    /**
     * Vertical jitter added to each lane baseline, kept within -3..3 during the countdown and
     * -5..5 while running.
     */
    private int[] bobOffset = new int[6];
    /**
     * Per-horse jitter step: 0 holds, 1 moves down one pixel, 2 moves up one pixel.
     */
    private int[] bobDirection = new int[6];
    /**
     * Fractional odds numerator per horse. A stake s returns num*s/den + s with integer division,
     * and a speed roll counts as favourable when a value from 0..num-1 is below den.
     */
    private int[] oddsNumerator = new int[6];
    private int[] oddsDenominator = new int[6];
    /**
     * Dollars staked per horse; always a multiple of 10, because keys 2 and 8 change it in steps
     * of 10.
     */
    private int[] stakes = new int[6];
    /**
     * Return per horse as last computed when bet mode was left with that horse selected; only the
     * winner's entry is paid.
     */
    private int[] returns = new int[6];
    /**
     * Mini-map offset, horseX*160/trackLength + 1.
     */
    private int[] mapX = new int[6];
    /**
     * Pixels per frame while horses run forward. It stays in 2..5, and after the first re-roll it
     * only takes 3, 4 or 5.
     */
    private int[] speed = new int[6];
    private int[] roll = new int[6];
    private int[] coin = new int[6];
    /**
     * Speed before the latest re-roll; moveHorses uses it to get speedDelta.
     */
    private int[] prevSpeed = new int[6];
    /**
     * Absolute size of the latest speed change. Once the leader has passed mid-screen, each horse
     * drifts left by this many pixels per frame.
     */
    private int[] speedDelta = new int[6];
    /**
     * RGB per horse, used for the mini-map squares and the table's colour swatches.
     */
    private int[][] colors = new int[][]{{154, 1, 3}, {211, 187, 35}, {39, 78, 195}, {102, 50, 158}, {204, 104, 29}, {55, 193, 46}};
    /**
     * Finishing order as horse indices. Setup resets it to the identity order, which sortRanking
     * relies on, because prevX starts in horse order.
     */
    private int[] ranking = new int[]{0, 1, 2, 3, 4, 5};
    private int tickCounter;
    /**
     * Track scroll, lowered by 8 on every running frame from 0. The background and markers move at
     * twice this value.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Chooses horse 4's odds table: 0 gives x/4 from setOddsHorse4, 1 gives x/5 from
     * setOddsHorse4Alt.
     */
    private int horse4Alt;
    /**
     * Which horse's odds the sixth horse copies, 0 to 5.
     */
    private int copiedOdds;
    private int variant0;
    private int variant1;
    private int variant2;
    private int variant3;
    private int variant4;
    /**
     * Hint banner stage: 1 while rising or holding, 0 once it is leaving.
     */
    private int bannerPhase;
    /**
     * Top edge of the banner; it moves in steps of 2 between 340 and 294.
     */
    private int bannerY;
    /**
     * Frames the banner has held at the top; it counts up to 16.
     */
    private int bannerTimer;
    /**
     * Rightmost horse x this frame; it decides whether the horses run forward or only drift.
     */
    private int maxX;
    /**
     * Extra downward shift of the ground, markers and horses in the photo finish.
     */
    private int groundOffset = 28;
    private int[] inputLock = new int[6];
    /**
     * Highlighted table row, 0 to 5, and the horse shown in the info panel.
     */
    private int selected;
    /**
     * Sum of all stakes, recomputed when bet mode is left. A value above 0 lets pound start the
     * race.
     */
    private int totalStake;
    /**
     * Largest single return, shown under the table.
     */
    private int maxReturn;
    /**
     * Sub-step of raceStep 1: 0 running, 1 freeze positions, 2 sort into ranking.
     */
    private int racePhase;
    /**
     * 0 or 1. While it is set, the minimum-bet popup is drawn and keys 2, 8 and star do nothing on
     * the table.
     */
    private int minBetWarning;
    /**
     * 0 or 1. While it is set, the affirm popup is drawn and keys 2 and 8 do nothing on the table.
     */
    private int affirmWarning;
    /**
     * 0 or 1. While it is set, the selected horse's history panel is drawn and keys 2 and 8 do
     * nothing on the table.
     */
    private int infoOpen;
    /**
     * 1 while the hint banner animates; resetRace arms it and the banner clears it once it has
     * left the screen.
     */
    private int bannerActive;
    /**
     * Races completed, saved at the end of the saved text and shown in every horse's history.
     */
    private int raceCount;
    private String bannerTop = "Select and press 0";
    private String bannerBottom = "to see horse history";
    /**
     * Last text written with DerbyStore1.save.
     */
    private String saveData;
    /**
     * Lines drawn by drawInfoText; each popup replaces the array before drawing.
     */
    private String[] infoLines;
    private Random rng = new Random();
    /**
     * Result of the last finish test in the loop; any true result moves the race to racePhase 1.
     */
    private boolean hit;
    /**
     * False for row selection. When true, keys 2 and 8 move $10 between balance and the selected
     * stake, and pound shows the affirm warning.
     */
    private boolean betMode;
    /**
     * Set when the banner has finished holding, which starts its slide back down.
     */
    private boolean bannerDone;
    private int swapTemp;
    private int swapCount;
    private int swapTempIndex;
    /**
     * Records that hideNotify caused the pause, so showNotify only undoes a pause it caused.
     */
    private boolean pausedByHide = false;
    /**
     * Text rows in the current popup. It sets the box height at 18 px per row and decides whether
     * drawInfoText scrolls.
     */
    private int boxRows = 10;
    /**
     * Upward scroll of overflowing popup text in pixels; negative values start the text below its
     * box.
     */
    private int textScroll = 0;
    /**
     * Top of the warning boxes on the betting table.
     */
    private int boxY = 0;

    /**
     * Screen size is copied once here; the game's own fields are also read directly in many
     * places.
     */
    public RaceCanvas(GameMID game) {
        this.game = game;
        this.screenWidth = game.screenWidth;
        this.screenHeight = game.screenHeight;
    }

    /**
     * Loads every race image inside one try block, after releasing the menu's images to free
     * memory. If a load throws, the message is printed, and that image and any loaded after it
     * stay null. Horse row r reads files h(r*10+1) to h(r*10+6), with row 0 written as h01 to h06.
     */
    public final void loadImages() {
        this.game.gameMenu.releaseImages();

        try {
            this.horseFrames = new Image[6][6];
            this.startFrames = new Image[3];
            this.signalImages = new Image[2];
            this.trackImages = new Image[10];
            this.signalImages[0] = Image.createImage("/rd.png");
            this.signalImages[1] = Image.createImage("/go.png");

            for (int i = 0; i < this.trackImages.length; ++i) {
                this.trackImages[i] = Image.createImage("/c" + (i + 1) + ".png");
            }

            for (int i = 0; i < this.horseFrames[0].length; ++i) {
                this.horseFrames[0][i] = Image.createImage("/horses/h0" + (i + 1) + ".png");
                this.horseFrames[1][i] = Image.createImage("/horses/h" + (i + 11) + ".png");
                this.horseFrames[2][i] = Image.createImage("/horses/h" + (i + 21) + ".png");
                this.horseFrames[3][i] = Image.createImage("/horses/h" + (i + 31) + ".png");
                this.horseFrames[4][i] = Image.createImage("/horses/h" + (i + 41) + ".png");
                this.horseFrames[5][i] = Image.createImage("/horses/h" + (i + 51) + ".png");
            }

            for (int i = 0; i < this.startFrames.length; ++i) {
                this.startFrames[i] = Image.createImage("/start" + i + ".png");
            }

            this.background = Image.createImage("/bg.png");
            this.startLogo = Image.createImage("/start.png");
            this.arrow = Image.createImage("/arl.png");
            this.panel = Image.createImage("/panel2.png");
        } catch (Exception e) {
            System.out.println("Error in image loading" + e);
        }
    }

    /**
     * Drops the references to the large race and table images and requests a collection. The track
     * and signal arrays, the menu background and the popup image are kept; loadImages replaces the
     * arrays anyway.
     */
    private void releaseImages() {
        try {
            this.background = null;
            this.betBackground = null;
            this.startLogo = null;
            this.arrow = null;
            this.horseFrames = null;
            this.panel = null;
            this.startFrames = null;
            this.balanceIcon = null;
            this.stakeIcon = null;
            System.gc();
        } catch (Exception e) {
            System.out.println("Error in image loading" + e);
        }

    }

    /**
     * Lifts only a pause that hideNotify imposed, so a pause the player chose is still in place
     * when the screen comes back.
     */
    public final void showNotify() {
        if (this.pausedByHide) {
            this.game.gameCanvas.paused = false;
            this.pausedByHide = false;
        }

    }

    /**
     * Pauses game.gameCanvas when this canvas is hidden, unless it is already paused. The null
     * checks let it run before the owner's fields are set.
     */
    public final void hideNotify() {
        if (this.game != null) {
            if (this.game.gameCanvas != null) {
                if (!this.game.gameCanvas.paused) {
                    this.pausedByHide = true;
                    this.game.gameCanvas.paused = true;
                }
            }
        }
    }

    /**
     * Draws one frame and advances the state machine. A state set here takes effect on the next
     * paint, so each loading screen is shown for one frame before its heavy work runs.
     */
    public final void paint(Graphics graphics) {
        // The keypad is drawn before the clip is narrowed to the game area, so keys placed below
        // it stay visible. The key whose index is selectedKey uses its pressed image while
        // keyPressed is set.
        for (int i = 0; i < this.game.gameMenu.keyImagesPressed.length; ++i) {
            if (this.game.gameMenu.keyPressed && this.game.gameMenu.selectedKey == i) {
                graphics.drawImage(this.game.gameMenu.keyImagesPressed[i], this.game.gameMenu.keyX[i], this.game.gameMenu.keyY[i], Graphics.LEFT | Graphics.TOP);
            } else {
                graphics.drawImage(this.game.gameMenu.keyImagesReleased[i], this.game.gameMenu.keyX[i], this.game.gameMenu.keyY[i], Graphics.LEFT | Graphics.TOP);
            }
        }

        // From here on, drawing is confined to the game area.
        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        if (!this.paused && !this.menuOpen) {
            // animTimer runs only here, so it counts frames in which the game is neither paused
            // nor in the menu.
            if (this.animTimer < 1000) {
                ++this.animTimer;
            } else {
                this.animTimer = 0;
            }

            if (this.animTimer % 10 == 0) {
                ++this.game.profile.wins;
            }

            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
            switch (this.state) {
                case 0:
                    // Sky colour behind the scrolling background tiles.
                    graphics.setColor(102, 204, 255);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

                    // Three background tiles scroll at twice scrollX. Java's remainder of a
                    // negative scroll lies between -width and 0, so the first tile starts at or
                    // left of x 0. E.g. width 240 and scrollX -130 give -260 % 240 = -20, with
                    // tiles at -20, 220 and 460.
                    for (int i = 0; i < 3; ++i) {
                        graphics.drawImage(this.background, (this.scrollX << 1) % this.background.getWidth() + i * this.background.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
                    }

                    switch (this.raceStep) {
                        // -1 lasts one frame after a reset and then becomes the countdown; key 5
                        // can also skip it.
                        case -1:
                            this.raceStep = 0;
                            break;
                        case 0:
                            // Each lane gets a signal image above and below its standing horse:
                            // red until countdown reaches startFrames.length, green after.
                            for (int i = 0; i < this.oddsNumerator.length; ++i) {
                                if (this.countdown < this.startFrames.length) {
                                    graphics.drawImage(this.signalImages[0], 0, this.laneY[i] - 5, Graphics.LEFT | Graphics.BOTTOM);
                                } else {
                                    graphics.drawImage(this.signalImages[1], 0, this.laneY[i] - 5, Graphics.LEFT | Graphics.BOTTOM);
                                }

                                graphics.drawImage(this.horseFrames[i][0], this.horseX[i], this.laneY[i] + this.bobOffset[i], Graphics.HCENTER | Graphics.BOTTOM);
                                if (this.countdown < this.startFrames.length) {
                                    graphics.drawImage(this.signalImages[0], 0, this.laneY[i] + 5, Graphics.LEFT | Graphics.BOTTOM);
                                } else {
                                    graphics.drawImage(this.signalImages[1], 0, this.laneY[i] + 5, Graphics.LEFT | Graphics.BOTTOM);
                                }
                            }

                            // During the countdown, bob directions are re-rolled every frame, so
                            // horses fidget within three pixels of their baselines.
                            for (int i = 0; i < this.bobDirection.length; ++i) {
                                this.bobDirection[i] = Math.abs(this.rng.nextInt() % 3);
                            }

                            for (int i = 0; i < this.bobOffset.length; ++i) {
                                switch (this.bobDirection[i]) {
                                    case 1:
                                        if (this.bobOffset[i] < 3) {
                                            ++this.bobOffset[i];
                                        }
                                        break;
                                    case 2:
                                        if (this.bobOffset[i] > -3) {
                                            --this.bobOffset[i];
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // Wraps so the %15 countdown test keeps working.
                            if (this.tickCount < 10000) {
                                ++this.tickCount;
                            } else {
                                this.tickCount = 0;
                            }

                            if (this.countdown < this.startFrames.length) {
                                graphics.drawImage(this.startFrames[this.countdown], this.screenWidth, this.screenHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
                            }

                            // This is checked before the increment below, so the race starts one
                            // frame after countdown reaches 3. tickCount counts from 1 here, so
                            // countdown reaches 1, 2 and 3 at ticks 15, 30 and 45, and at tick 46
                            // the speeds are rolled, running begins and tickCount is cleared.
                            if (this.countdown >= 3) {
                                this.rollSpeeds();
                                this.raceStep = 1;
                                this.tickCount = 0;
                            }

                            if (this.tickCount % 15 == 0 && this.countdown < 3) {
                                ++this.countdown;
                            }

                            // Arrows mark the horses carrying a stake, drawn just right of the
                            // horse.
                            for (int i = 0; i < this.oddsNumerator.length; ++i) {
                                if (this.stakes[i] > 0) {
                                    graphics.drawImage(this.arrow, this.horseX[i] + this.horseFrames[0][0].getWidth() + 5, this.laneY[i] + this.bobOffset[i], Graphics.LEFT | Graphics.VCENTER);
                                }
                            }

                            --this.scrollY;
                            break;
                        case 1:
                            switch (this.racePhase) {
                                case 0:
                                    // moveHorses moves and draws all horses for this frame, before
                                    // the finish test.
                                    this.moveHorses(graphics);

                                    for (int i = 0; i < this.horseX.length; ++i) {
                                        Image horse = this.horseFrames[0][0];
                                        // Each horse's box, shifted left by half the screen and
                                        // half a horse, is tested against finishX = trackLength +
                                        // scrollX + logo width - a quarter horse width; finishX
                                        // falls by 8 a frame. E.g. a screen 240 wide, a horse 40
                                        // wide at x 200 and a logo 60 wide give horseLeft 60 and
                                        // finishX 2550 + scrollX, so the test passes once scrollX
                                        // reaches -2450, about 307 frames in. The vertical terms
                                        // fail only for a horse drawn off screen.
                                        int horseLeft = this.horseX[i] - this.screenWidth / 2 - this.horseFrames[0][0].getWidth() / 2;
                                        int horseTop = this.laneY[i] + this.bobOffset[i];
                                        int finishX = this.trackLength + this.scrollX + this.startLogo.getWidth() - this.horseFrames[0][0].getWidth() / 4;
                                        int width = horse.getWidth();
                                        int height = horse.getHeight();
                                        int viewWidth = this.game.screenWidth;
                                        int viewHeight = this.game.screenHeight;
                                        // a horse has reached the finish area
                                        this.hit = horseLeft + width >= finishX && horseLeft <= finishX + viewWidth
                                                && viewHeight >= horseTop && horseTop + height >= 0;
                                        if (this.hit) {
                                            System.out.println("bgxm=" + this.scrollX);
                                            System.out.println("px=" + this.horseX[i]);
                                            this.racePhase = 1;
                                        }
                                    }
                                    break;
                                // For one frame, every horse is drawn where it stopped and its x
                                // is recorded in prevX in horse order; then sorting begins.
                                case 1:
                                    for (int i = 0; i < this.ranking.length; ++i) {
                                        graphics.drawImage(this.horseFrames[i][this.frameIndex[i]], this.horseX[i], this.laneY[i] + this.bobOffset[i], Graphics.HCENTER | Graphics.BOTTOM);
                                        this.prevX[i] = this.horseX[i];
                                        if (i == this.ranking.length - 1) {
                                            this.racePhase = 2;
                                        }

                                        this.frameIndex[i] = (this.frameIndex[i] + 1) % this.horseFrames[i].length;
                                    }
                                    break;
                                case 2:
                                    // The horses stand still while sortRanking makes one pass per
                                    // frame; the photo finish appears once a pass makes no swap.
                                    for (int i = 0; i < this.ranking.length; ++i) {
                                        graphics.drawImage(this.horseFrames[i][0], this.horseX[i], this.laneY[i] + this.bobOffset[i], Graphics.HCENTER | Graphics.BOTTOM);
                                    }

                                    this.sortRanking();
                                    break;
                                default:
                                    break;
                            }

                            // Markers stand at trackLength*(i+1)/5, i.e. 500, 1000 up to 5000 px,
                            // shifted by twice scrollX plus a quarter screen, at y 280.
                            for (int i = 0; i < this.trackImages.length; ++i) {
                                graphics.drawImage(this.trackImages[i], this.trackLength * (i + 1) / 5 + ((this.scrollX << 1) + this.screenWidth / 4), 280, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            break;
                        case 2:
                            // The photo finish stays on screen until key 5 moves to the ranking
                            // popup.
                            this.drawPhotoFinish(graphics);
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, this.screenHeight - 14, this.screenWidth, 14);
                            this.game.blackFont.drawString(graphics, "press 5 or joystick ", this.screenWidth / 2, this.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                            break;
                        case 3:
                            // Popup images are loaded lazily. popup.png is used here only if no
                            // popup is already held; it is set to null when the result is
                            // dismissed, so each new ranking loads it again.
                            if (this.menuBackground == null) {
                                try {
                                    this.menuBackground = Image.createImage("/menubg.png");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (this.popupImage == null) {
                                try {
                                    this.popupImage = Image.createImage("/popup.png");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            graphics.drawImage(this.menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
                            graphics.drawImage(this.popupImage, this.game.screenWidth / 2, this.screenHeight - 15, Graphics.HCENTER | Graphics.BOTTOM);
                            graphics.setFont(this.game.font);
                            this.game.redFont.drawString(graphics, "RANKING", this.screenWidth / 2, this.game.screenHeight - this.popupImage.getHeight() + 3 - 15, Graphics.HCENTER | Graphics.TOP);

                            // Rows are 21 px apart in finishing order, and an arrow marks rows of
                            // horses carrying a stake.
                            for (int i = 0; i < this.ranking.length; ++i) {
                                this.game.blackFont.drawString(graphics, " " + (i + 1) + ":  " + this.horseNames[this.ranking[i]], this.game.screenWidth / 2 - this.popupImage.getWidth() / 2, this.game.screenHeight - this.popupImage.getHeight() + 25 + i * 21 + 4 - 15, Graphics.LEFT | Graphics.TOP);
                                if (this.stakes[this.ranking[i]] > 0) {
                                    graphics.drawImage(this.arrow, (this.screenWidth + this.popupImage.getWidth()) / 2 - 5, this.game.screenHeight - this.popupImage.getHeight() + 25 + i * 21 + 4 - 15, Graphics.RIGHT | Graphics.TOP);
                                }
                            }

                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, this.screenHeight - 15, this.screenWidth, 15);
                            this.game.blackFont.drawString(graphics, "press 5 or joystick ", this.screenWidth / 2, this.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                            break;
                        case 4:
                            if (this.menuBackground == null) {
                                try {
                                    this.menuBackground = Image.createImage("/menubg.png");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Fallback load; key 5 on the ranking popup already loads popup2.png
                            // before switching to this step.
                            if (this.popupImage == null) {
                                try {
                                    this.popupImage = Image.createImage("/popup2.png");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            graphics.drawImage(this.menuBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
                            graphics.drawImage(this.popupImage, this.screenWidth / 2, this.screenHeight - 15, Graphics.HCENTER | Graphics.BOTTOM);
                            graphics.setFont(this.game.font);
                            this.game.redFont.drawString(graphics, "RESULT", this.screenWidth / 2, this.game.screenHeight - this.popupImage.getHeight() + 3 - 15, Graphics.HCENTER | Graphics.TOP);
                            // The winner number is one-based. "Your Return" shows only the
                            // winner's return, which is exactly what the next key 5 adds to
                            // balance.
                            this.game.blackFont.drawString(graphics, "Winner is No" + (this.ranking[0] + 1), this.screenWidth / 2, this.game.screenHeight - this.popupImage.getHeight() + 25 + 2 - 15, Graphics.HCENTER | Graphics.TOP);
                            this.game.blackFont.drawString(graphics, "Name: " + this.horseNames[this.ranking[0]], this.screenWidth / 2, this.game.screenHeight - this.popupImage.getHeight() + 25 + 21 + 2 - 15, Graphics.HCENTER | Graphics.TOP);
                            this.game.blackFont.drawString(graphics, "Your stake: " + this.totalStake, this.screenWidth / 2, this.game.screenHeight - this.popupImage.getHeight() + 25 + 42 + 2 - 15, Graphics.HCENTER | Graphics.TOP);
                            this.game.blackFont.drawString(graphics, "Your Return: " + this.returns[this.ranking[0]], this.screenWidth / 2, this.game.screenHeight - this.popupImage.getHeight() + 25 + 63 + 2 - 15, Graphics.HCENTER | Graphics.TOP);
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, this.screenHeight - 15, this.screenWidth, 15);
                            this.game.blackFont.drawString(graphics, "press 5 or joystick ", this.screenWidth / 2, this.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                            break;
                        default:
                            break;
                    }

                    // blinkFrame only steps during countdown and running.
                    if (this.raceStep <= 1 && this.tickCount % 2 == 0) {
                        if (this.blinkFrame < 4) {
                            ++this.blinkFrame;
                        } else {
                            this.blinkFrame = 0;
                        }
                    }

                    // The panel with the mini-map and soft-key labels appears only for the reset,
                    // countdown and running steps.
                    if (this.raceStep != 2 && this.raceStep != 3 && this.raceStep != 4) {
                        graphics.drawImage(this.panel, 0, this.screenHeight - 10, Graphics.LEFT | Graphics.BOTTOM);
                        graphics.setColor(0, 0, 0);
                        // The mini-map sits 25 px above the middle of the panel.
                        int mapTop = this.screenHeight - this.panel.getHeight() / 2 - 25;

                        for (int i = 0; i < 7; ++i) {
                            graphics.drawLine(this.screenWidth / 2 - 160, mapTop + i * 30 / 6, this.screenWidth / 2 + 160, mapTop + i * 30 / 6);
                        }

                        for (int i = 0; i < 11; ++i) {
                            graphics.drawLine(this.screenWidth / 2 - 160 + i * 320 / 10, mapTop, this.screenWidth / 2 - 160 + i * 320 / 10, mapTop + 30);
                        }

                        // Square x = centre - 160 - scrollX*320/trackLength + mapX - 5, with one 5
                        // px row per horse. E.g. after 100 frames scrollX is -800, which adds 102
                        // px, and a horse at x 160 has mapX 160*160/2500 + 1 = 11.
                        for (int i = 0; i < this.colors.length; ++i) {
                            graphics.setColor(this.colors[i][0], this.colors[i][1], this.colors[i][2]);
                            graphics.fillRect(this.screenWidth / 2 - 160 - this.scrollX * 320 / this.trackLength + this.mapX[i] - 5, mapTop + i * 30 / 6, 5, 5);
                        }

                        if (!this.paused) {
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(0, this.screenHeight - 14, this.screenWidth, 14);
                            this.game.blackFont.drawString(graphics, "Menu(*)", 2, this.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                            this.game.blackFont.drawString(graphics, "Pause(#)", this.screenWidth - 2, this.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                        }
                    }

                    return;
                // Shows the loading text for one frame and hands over to setup on the next paint.
                case 22:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("LOADING...", this.game.screenWidth / 2, this.game.screenHeight - 18, Graphics.HCENTER | Graphics.TOP);
                    this.state = 220;
                    return;
                case 220:
                    // New-round setup: frees the race images, clears every per-horse race value
                    // and restores ranking to identity before any odds are drawn.
                    this.releaseImages();

                    for (int i = 0; i < this.stakes.length; ++i) {
                        this.stakes[i] = 0;
                        this.returns[i] = 0;
                        this.oddsNumerator[i] = 0;
                        this.oddsDenominator[i] = 0;
                        this.horseX[i] = 0;
                        this.bobDirection[i] = 0;
                        this.bobOffset[i] = 0;
                        this.prevX[i] = 0;
                        this.mapX[i] = 0;
                        this.speed[i] = 0;
                        this.roll[i] = 0;
                        this.coin[i] = 0;
                        this.prevSpeed[i] = 0;
                        this.ranking[i] = i;
                    }

                    // The banner restarts below its hold position so it can slide in.
                    this.bannerPhase = 1;
                    this.bannerY = 300;
                    this.bannerTimer = 0;
                    this.bannerDone = false;
                    // resetRace returns raceStep to -1 and arms the banner for the coming table.
                    this.resetRace();
                    // Horses 0 to 3 draw from fixed odds tables; horse 4 uses one of two tables
                    // picked next.
                    this.setOddsHorse0();
                    this.setOddsHorse1();
                    this.setOddsHorse2();
                    this.setOddsHorse3();
                    this.horse4Alt = Math.abs(this.rng.nextInt() % 2);
                    switch (this.horse4Alt) {
                        case 0:
                            this.oddsDenominator[4] = 4;
                            this.setOddsHorse4();
                            break;
                        case 1:
                            this.oddsDenominator[4] = 5;
                            this.setOddsHorse4Alt();
                            break;
                        default:
                            break;
                    }

                    // the sixth horse copies the odds of a randomly chosen one
                    this.copiedOdds = Math.abs(this.rng.nextInt() % 6);
                    // Each branch calls the source horse's setter again, so the source horse gets
                    // fresh odds before its numerator is copied to horse 5. Choices 4 and 5 both
                    // re-roll horse 4's numerator, through the /4 and /5 tables respectively, and
                    // leave horse 4's denominator as chosen above.
                    switch (this.copiedOdds) {
                        case 0:
                            this.setOddsHorse0();
                            this.oddsNumerator[5] = this.oddsNumerator[0];
                            this.oddsDenominator[5] = 1;
                            break;
                        case 1:
                            this.setOddsHorse1();
                            this.oddsNumerator[5] = this.oddsNumerator[1];
                            this.oddsDenominator[5] = 2;
                            break;
                        case 2:
                            this.setOddsHorse2();
                            this.oddsNumerator[5] = this.oddsNumerator[2];
                            this.oddsDenominator[5] = 1;
                            break;
                        case 3:
                            this.setOddsHorse3();
                            this.oddsNumerator[5] = this.oddsNumerator[3];
                            // Horse 1's denominator is 2 after every branch of setOddsHorse1.
                            this.oddsDenominator[5] = this.oddsDenominator[1];
                            break;
                        case 4:
                            this.setOddsHorse4();
                            this.oddsDenominator[5] = 4;
                            this.oddsNumerator[5] = this.oddsNumerator[4];
                            break;
                        case 5:
                            this.setOddsHorse4Alt();
                            this.oddsDenominator[5] = 5;
                            this.oddsNumerator[5] = this.oddsNumerator[4];
                            break;
                        default:
                            break;
                    }

                    // The labels are built from the final odds, after the copy above may have
                    // re-rolled a horse.
                    this.oddsLabels[0] = String.valueOf(this.oddsNumerator[0]) + "/" + this.oddsDenominator[0];
                    this.oddsLabels[1] = String.valueOf(this.oddsNumerator[1]) + "/" + this.oddsDenominator[1];
                    this.oddsLabels[2] = String.valueOf(this.oddsNumerator[2]) + "/" + this.oddsDenominator[2];
                    this.oddsLabels[3] = String.valueOf(this.oddsNumerator[3]) + "/" + this.oddsDenominator[3];
                    this.oddsLabels[4] = String.valueOf(this.oddsNumerator[4]) + "/" + this.oddsDenominator[4];
                    this.oddsLabels[5] = String.valueOf(this.oddsNumerator[5]) + "/" + this.oddsDenominator[5];
                    // A saved score above 10 carries over into balance; otherwise balance and
                    // score both restart at 500.
                    if (this.game.gameMenu.score > 10) {
                        if (this.balance != this.game.gameMenu.score) {
                            this.balance = this.game.gameMenu.score;
                        }
                    } else {
                        this.game.gameMenu.score = 500;
                        this.balance = 500;
                        this.ready = 0;
                    }

                    // Setup finishes by opening the betting table on the next paint.
                    this.ready = 1;
                    this.state = 222;
                    return;
                // Betting table, drawn every frame with whichever popups and banner are active on
                // top.
                case 222:
                    if (this.betBackground == null) {
                        try {
                            this.betBackground = Image.createImage("/sc_bg.png");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    graphics.drawImage(this.betBackground, 0, 0, Graphics.LEFT | Graphics.TOP);
                    this.drawTable(graphics);
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, this.screenHeight - 14, this.screenWidth, 14);
                    this.game.blackFont.drawString(graphics, "Save(*)", 2, this.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                    this.game.blackFont.drawString(graphics, "Bet(#)", this.screenWidth - 2, this.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
                    // Warning box: one sixth of the width in from the left, two thirds wide, an 18
                    // px grey title band plus boxRows*18 px of white body, with a 2 px black
                    // border. E.g. width 240 and 6 rows give x 40, width 160 and height 126.
                    if (this.minBetWarning > 0) {
                        this.boxRows = 6;
                        this.boxY = 45;
                        this.infoLines = new String[]{"Insufficient bet ", "amount. Your bet ", "must be greater", "than the minimum ", "bet amount of 10"};
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(this.screenWidth / 6 - 2, this.boxY - 2, (this.screenWidth << 1) / 3 + 4, this.boxRows * 18 + 18 + 4);
                        graphics.setColor(92, 92, 92);
                        graphics.fillRect(this.screenWidth / 6, this.boxY, (this.screenWidth << 1) / 3, this.boxRows * 18 + 18);
                        this.game.blackFont.drawString(graphics, "MINIMUM BET LIMIT", this.screenWidth / 2, this.boxY - 2, Graphics.HCENTER | Graphics.TOP);
                        graphics.setColor(253, 253, 251);
                        graphics.fillRect(this.screenWidth / 6, this.boxY + 18, (this.screenWidth << 1) / 3, this.boxRows * 18);
                        this.drawInfoText(graphics, this.boxY + 18);
                    }

                    if (this.affirmWarning > 0) {
                        this.boxRows = 6;
                        this.boxY = 45;
                        this.infoLines = new String[]{"Please affirm", "your bet first."};
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(this.screenWidth / 6 - 2, this.boxY - 2, (this.screenWidth << 1) / 3 + 4, this.boxRows * 18 + 18 + 4);
                        graphics.setColor(92, 92, 92);
                        graphics.fillRect(this.screenWidth / 6, this.boxY, (this.screenWidth << 1) / 3, this.boxRows * 18 + 18);
                        this.game.blackFont.drawString(graphics, "AFFIRM YOUR BET", this.screenWidth / 2, this.boxY - 2, Graphics.HCENTER | Graphics.TOP);
                        graphics.setColor(253, 253, 251);
                        graphics.fillRect(this.screenWidth / 6, this.boxY + 18, (this.screenWidth << 1) / 3, this.boxRows * 18);
                        this.drawInfoText(graphics, this.boxY + 18);
                    }

                    // History panel for the selected horse, with its text, wins, seconds and the
                    // overall race count. With boxRows 9, the stats block starts at y 78 + 162 =
                    // 240.
                    if (this.infoOpen > 0) {
                        this.boxRows = 9;
                        this.boxY = 45;
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(40, 13, this.screenWidth - 80, 317);
                        graphics.setColor(69, 44, 13);
                        graphics.fillRect(42, 15, this.screenWidth - 84, 315);
                        graphics.setColor(253, 253, 251);
                        graphics.fillRect(42, 39, this.screenWidth - 84, 291);
                        graphics.setColor(255, 255, 255);
                        graphics.setColor(255, 255, 255);
                        this.game.blackFont.drawString(graphics, this.horseNames[this.selected], this.screenWidth / 2, 20, Graphics.HCENTER | Graphics.TOP);
                        // The six horse texts all fit within 9 rows, so drawInfoText draws them
                        // without scrolling.
                        switch (this.selected) {
                            case 0:
                                this.infoLines = new String[]{"This 4yr old filly has ", "been a past winner ", "of the Kings Cup sired ", "by famous Karibo.", "Showing good form ", "recently."};
                                break;
                            case 1:
                                this.infoLines = new String[]{"Getting past its prime,", "Galaxy performs well ", "over longer distances. ", "However, known for ", "surprises when in form"};
                                break;
                            case 2:
                                this.infoLines = new String[]{"A young upcoming star", "from the stables of", "Ascot Breeders is ridden", "by the dependable", "Miles Hardy"};
                                break;
                            case 3:
                                this.infoLines = new String[]{"A steady performer,", "well suited to wet track", "conditions being ridden", "by the highly experienced", "Peter Whitlock"};
                                break;
                            case 4:
                                this.infoLines = new String[]{"Winner of 3 major", "races already this year,", "Safari is always", "a hot favorite", "but prone to injury"};
                                break;
                            case 5:
                                this.infoLines = new String[]{"This horse is teamed ", "with a new jockey and ", "it is hard to see sparks ", "flying here. Statistics ", "suggest that this horse ", "is going out of form."};
                                break;
                            default:
                                break;
                        }

                        this.drawInfoText(graphics, 60);
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(this.game.screenWidth / 2 - 80, 78 + this.boxRows * 18, 160, 59);
                        graphics.setColor(92, 92, 92);
                        graphics.fillRect(this.game.screenWidth / 2 - 78, 97 + this.boxRows * 18, 156, 17);
                        graphics.setColor(255, 255, 255);
                        graphics.drawLine(this.game.screenWidth / 2 - 78, 96 + this.boxRows * 18, this.game.screenWidth / 2 + 78, 96 + this.boxRows * 18);
                        graphics.drawLine(this.game.screenWidth / 2 - 78, 113 + this.boxRows * 18, this.game.screenWidth / 2 + 78, 113 + this.boxRows * 18);
                        this.game.blackFont.drawString(graphics, "No of Wins : " + this.wins[this.selected], this.game.screenWidth / 2 - 75, 78 + this.boxRows * 18, Graphics.LEFT | Graphics.TOP);
                        this.game.blackFont.drawString(graphics, "No of Seconds : " + this.seconds[this.selected], this.game.screenWidth / 2 - 75, 95 + this.boxRows * 18, Graphics.LEFT | Graphics.TOP);
                        this.game.blackFont.drawString(graphics, "No of Races : " + this.raceCount, this.game.screenWidth / 2 - 75, 113 + this.boxRows * 18, Graphics.LEFT | Graphics.TOP);
                        this.game.blueFont.drawString(graphics, "Press 0 to close", this.game.screenWidth / 2, 140 + this.boxRows * 18, Graphics.HCENTER | Graphics.TOP);
                    }

                    // The banner rises 2 px a frame from 300 to 294 (three frames), holds for 16
                    // frames, then sinks 2 px a frame to 340 and switches off. The equality test
                    // at 340 relies on bannerY staying even: it starts at 300 and always moves by
                    // 2.
                    if (this.bannerActive > 0) {
                        if (this.bannerPhase == 1) {
                            if (this.bannerY <= 294) {
                                if (this.bannerTimer <= 15) {
                                    ++this.bannerTimer;
                                }

                                if (this.bannerTimer == 16) {
                                    this.bannerPhase = 0;
                                    this.bannerDone = true;
                                }
                            } else {
                                --this.bannerY;
                                --this.bannerY;
                            }
                        }

                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, this.bannerY, this.game.screenWidth, 66);
                        graphics.setColor(255, 255, 255);
                        this.game.blackFont.drawString(graphics, this.bannerTop, this.game.screenWidth / 2, 1 + this.bannerY, Graphics.HCENTER | Graphics.TOP);
                        this.game.blackFont.drawString(graphics, this.bannerBottom, this.game.screenWidth / 2, 23 + this.bannerY, Graphics.HCENTER | Graphics.TOP);
                        // While leaving, the banner is drawn a second time at its new position in
                        // the same frame.
                        if (this.bannerPhase == 0) {
                            if (this.bannerDone) {
                                this.bannerTimer = 0;
                                if (this.bannerY < 340) {
                                    ++this.bannerY;
                                    ++this.bannerY;
                                    graphics.setColor(0, 0, 0);
                                    graphics.fillRect(0, this.bannerY, this.game.screenWidth, 60);
                                    graphics.setColor(255, 255, 255);
                                    this.game.blackFont.drawString(graphics, this.bannerTop, this.game.screenWidth / 2, 1 + this.bannerY, Graphics.HCENTER | Graphics.TOP);
                                    this.game.blackFont.drawString(graphics, this.bannerBottom, this.game.screenWidth / 2, 23 + this.bannerY, Graphics.HCENTER | Graphics.TOP);
                                }

                                if (this.bannerY == 340) {
                                    this.bannerDone = false;
                                    this.bannerActive = 0;
                                    this.bannerPhase = 1;
                                }
                            }
                        }
                    }
                    return;
                // Race loading: shows the text, frees images, gives each horse a random starting
                // frame from 0 to 5, reloads the race images and resets to the countdown, all in
                // this one paint.
                case 2220:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("LOADING...", this.game.screenWidth / 2, this.game.screenHeight - 18, Graphics.HCENTER | Graphics.TOP);
                    this.releaseImages();
                    this.frameIndex = new int[6];

                    for (int i = 0; i < this.frameIndex.length; ++i) {
                        this.frameIndex[i] = Math.abs(this.rng.nextInt() % 1000) % this.frameIndex.length;
                        System.out.println("hstart[" + i + "]=" + this.frameIndex[i]);
                    }

                    this.loadImages();
                    this.resetRace();
                    this.state = 0;
                    return;
                default:
                    break;
            }
        } else if (this.paused) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, this.screenHeight / 2 - 15, this.screenWidth, 30);
            this.game.blackFont.drawString(graphics, "PAUSED", this.screenWidth / 2, this.screenHeight / 2 - 15 + 8, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, this.screenHeight - 14, this.screenWidth, 14);
            this.game.blackFont.drawString(graphics, "Continue(#)", this.screenWidth - 2, this.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        } else if (this.menuOpen) {
            graphics.setColor(120, 120, 120);
            graphics.fillRect(0, this.screenHeight - this.menuItems.length * 18, 100, this.menuItems.length * 18);
            graphics.setColor(255, 255, 255);
            graphics.drawRect(0, this.screenHeight - this.menuItems.length * 18, 100, this.menuItems.length * 18);

            for (int i = 0; i < this.menuItems.length; ++i) {
                if (i != this.menuSelection) {
                    this.game.blackFont.drawString(graphics, this.menuItems[i], 5, this.screenHeight - this.menuItems.length * 18 + i * 18 + 2, Graphics.LEFT | Graphics.TOP);
                } else {
                    this.game.blueFont.drawString(graphics, this.menuItems[i], 5, this.screenHeight - this.menuItems.length * 18 + i * 18 + 2, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

    }

    /**
     * Draws the betting table: a balance badge, a red header, six 20 px rows from y 140 to 260
     * with swatch, name, odds, stake and return, then the totals. In bet mode, the selected row's
     * stake cell is tinted. stakeIcon shows while that stake is above 0 and balanceIcon while
     * balance is at least 10, matching when keys 8 and 2 can act.
     */
    private void drawTable(Graphics graphics) {
        graphics.setColor(100, 100, 100);
        graphics.fillRoundRect(40, 98, 200, 25, 10, 10);
        this.game.blueFont.drawString(graphics, "Balance: $" + this.balance, 54, 101, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0);
        graphics.fillRect(40, 118, this.screenWidth - 80, 142);

        for (int i = 0; i < this.colors.length; ++i) {
            graphics.setColor(this.colors[i][0], this.colors[i][1], this.colors[i][2]);
            graphics.fillRect(42, 140 + i * 20, 18, 20);
        }

        graphics.setColor(255, 4, 2);
        graphics.fillRect(60, 120, this.screenWidth - 20 - 2 - 80, 20);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(60, 140, this.screenWidth - 20 - 2 - 80, 120);
        this.game.blackFont.drawString(graphics, "Name", 65, 121, Graphics.LEFT | Graphics.TOP);
        this.game.blackFont.drawString(graphics, "Odds", 140, 121, Graphics.LEFT | Graphics.TOP);
        this.game.blackFont.drawString(graphics, "Stake", 200, 121, Graphics.LEFT | Graphics.TOP);
        this.game.blackFont.drawString(graphics, "Return", 260, 121, Graphics.LEFT | Graphics.TOP);
        if (!this.betMode) {
            for (int i = 0; i < this.horseNames.length; ++i) {
                if (i == this.selected) {
                    graphics.setColor(150, 150, 150);
                    graphics.fillRect(61, 140 + i * 20 + 1, this.screenWidth - 20 - 3 - 80, 19);
                    // The clip keeps long names inside the 75 px name column; the full clip is
                    // restored before the next cell is drawn.
                    graphics.setClip(60, 140 + i * 20, 75, 20);
                    this.game.blueFont.drawString(graphics, this.horseNames[i], 65, 141 + i * 20, Graphics.LEFT | Graphics.TOP);
                    graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
                    graphics.setColor(0, 0, 0);
                    this.game.blueFont.drawString(graphics, (new StringBuffer()).append(this.stakes[i]).toString(), 200, 140 + i * 20, Graphics.LEFT | Graphics.TOP);
                    this.game.blueFont.drawString(graphics, (new StringBuffer()).append(this.returns[i]).toString(), 260, 140 + i * 20, Graphics.LEFT | Graphics.TOP);
                    this.game.blueFont.drawString(graphics, (new StringBuffer()).append(this.oddsLabels[i]).toString(), 140, 140 + i * 20, Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.setColor(0, 0, 0);
                    graphics.setClip(60, 140 + i * 20, 75, 20);
                    this.game.blueFont.drawString(graphics, this.horseNames[i], 65, 140 + i * 20, Graphics.LEFT | Graphics.TOP);
                    graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
                    this.game.blueFont.drawString(graphics, (new StringBuffer()).append(this.stakes[i]).toString(), 200, 140 + i * 20, Graphics.LEFT | Graphics.TOP);
                    this.game.blueFont.drawString(graphics, (new StringBuffer()).append(this.returns[i]).toString(), 260, 140 + i * 20, Graphics.LEFT | Graphics.TOP);
                    this.game.blueFont.drawString(graphics, (new StringBuffer()).append(this.oddsLabels[i]).toString(), 140, 140 + i * 20, Graphics.LEFT | Graphics.TOP);
                }
            }
        } else {
            for (int i = 0; i < this.horseNames.length; ++i) {
                if (i == this.selected) {
                    graphics.setColor(150, 150, 150);
                    graphics.fillRect(61, 140 + i * 20 + 1, this.screenWidth - 20 - 3 - 40 - 40, 19);
                    graphics.setColor(223, 210, 194);
                    graphics.fillRect(195, 140 + i * 20 + 1, 60, 19);
                    if (this.stakes[i] > 0) {
                        // Icons load on first use and stay until releaseImages drops them.
                        if (this.stakeIcon == null) {
                            try {
                                this.stakeIcon = Image.createImage("/ard.png");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        graphics.drawImage(this.stakeIcon, 245, 140 + i * 20 + 12, Graphics.HCENTER | Graphics.TOP);
                    }

                    if (this.balance >= 10) {
                        if (this.balanceIcon == null) {
                            try {
                                this.balanceIcon = Image.createImage("/aru.png");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        graphics.drawImage(this.balanceIcon, 245, 140 + i * 20 + 8, Graphics.HCENTER | Graphics.BOTTOM);
                    }

                    graphics.setColor(255, 255, 255);
                    graphics.setColor(0, 0, 0);
                    graphics.setClip(60, 140 + i * 20, 75, 20);
                    this.game.blueFont.drawString(graphics, this.horseNames[i], 65, 141 + i * 20, Graphics.LEFT | Graphics.TOP);
                    graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
                    this.game.blueFont.drawString(graphics, (new StringBuffer()).append(this.stakes[i]).toString(), 200, 140 + i * 20, Graphics.LEFT | Graphics.TOP);
                    this.game.blueFont.drawString(graphics, (new StringBuffer()).append(this.returns[i]).toString(), 260, 140 + i * 20, Graphics.LEFT | Graphics.TOP);
                    this.game.blueFont.drawString(graphics, (new StringBuffer()).append(this.oddsLabels[i]).toString(), 140, 140 + i * 20, Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.setClip(60, 140 + i * 20, 75, 20);
                    this.game.blueFont.drawString(graphics, this.horseNames[i], 65, 140 + i * 20, Graphics.LEFT | Graphics.TOP);
                    graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
                    this.game.blueFont.drawString(graphics, (new StringBuffer()).append(this.stakes[i]).toString(), 200, 140 + i * 20, Graphics.LEFT | Graphics.TOP);
                    this.game.blueFont.drawString(graphics, (new StringBuffer()).append(this.returns[i]).toString(), 260, 140 + i * 20, Graphics.LEFT | Graphics.TOP);
                    this.game.blueFont.drawString(graphics, (new StringBuffer()).append(this.oddsLabels[i]).toString(), 140, 140 + i * 20, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        // Column rules at x 60, 135, 195 and 255, then a row rule and a one-based horse number for
        // every row.
        graphics.setColor(0);
        graphics.drawLine(60, 140, 60, 260);
        graphics.drawLine(135, 140, 135, 260);
        graphics.drawLine(195, 140, 195, 260);
        graphics.drawLine(255, 140, 255, 260);

        for (int i = 0; i < 6; ++i) {
            graphics.drawLine(40, 120 + 20 * (i + 1), this.screenWidth - 40, 120 + 20 * (i + 1));
            this.game.blackFont.drawString(graphics, (new StringBuffer()).append(i + 1).toString(), 44, 140 + i * 20, Graphics.LEFT | Graphics.TOP);
        }

        this.game.redFont.drawString(graphics, "Total Stake:", 43, 265, Graphics.LEFT | Graphics.TOP);
        this.game.redFont.drawString(graphics, "Max Return:", this.screenWidth / 2, 265, Graphics.LEFT | Graphics.TOP);
        this.game.blackFont.drawString(graphics, (new StringBuffer("$")).append(this.totalStake).toString(), 43, 285, Graphics.LEFT | Graphics.TOP);
        this.game.blackFont.drawString(graphics, (new StringBuffer("$")).append(this.maxReturn).toString(), this.screenWidth / 2, 285, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Turns a touch into a key code and handles it. It acts only when HitArea.contains accepts the
     * touch for the screen-sized rectangle at (0, screenHeight) and no key is already held.
     * pointerReleased clears keyPressed, so a touch acts once however long it is held.
     */
    public final void pointerPressed(int x, int y) {
        if (HitArea.contains(x, y, 0, this.screenHeight, this.screenWidth, this.screenHeight) && !this.game.gameMenu.keyPressed) {
            // Slots 7 to 16 give digits 0 to 9, slot 0 star, slot 2 pound, slots 3 to 6 give 4, 2,
            // 8 and 6, and slot 1 gives 5. Each slot is tested 70 px tall, and the first slot that
            // matches wins.
            if (HitArea.contains(x, y, this.game.gameMenu.keyX[7], this.game.gameMenu.keyY[7], this.game.gameMenu.keyWidth[7], 70)) {
                this.game.gameMenu.keyCode = KEY_NUM0;
                this.game.gameMenu.keyPressed = true;
                this.game.gameMenu.selectedKey = 7;
            } else if (HitArea.contains(x, y, this.game.gameMenu.keyX[8], this.game.gameMenu.keyY[8], this.game.gameMenu.keyWidth[8], 70)) {
                this.game.gameMenu.keyCode = KEY_NUM1;
                this.game.gameMenu.keyPressed = true;
                this.game.gameMenu.selectedKey = 8;
            } else if (HitArea.contains(x, y, this.game.gameMenu.keyX[9], this.game.gameMenu.keyY[9], this.game.gameMenu.keyWidth[9], 70)) {
                this.game.gameMenu.keyCode = KEY_NUM2;
                this.game.gameMenu.keyPressed = true;
                this.game.gameMenu.selectedKey = 9;
            } else if (HitArea.contains(x, y, this.game.gameMenu.keyX[10], this.game.gameMenu.keyY[10], this.game.gameMenu.keyWidth[10], 70)) {
                this.game.gameMenu.keyCode = KEY_NUM3;
                this.game.gameMenu.keyPressed = true;
                this.game.gameMenu.selectedKey = 10;
            } else if (HitArea.contains(x, y, this.game.gameMenu.keyX[11], this.game.gameMenu.keyY[11], this.game.gameMenu.keyWidth[11], 70)) {
                this.game.gameMenu.keyCode = KEY_NUM4;
                this.game.gameMenu.keyPressed = true;
                this.game.gameMenu.selectedKey = 11;
            } else if (HitArea.contains(x, y, this.game.gameMenu.keyX[12], this.game.gameMenu.keyY[12], this.game.gameMenu.keyWidth[12], 70)) {
                this.game.gameMenu.keyCode = KEY_NUM5;
                this.game.gameMenu.keyPressed = true;
                this.game.gameMenu.selectedKey = 12;
            } else if (HitArea.contains(x, y, this.game.gameMenu.keyX[13], this.game.gameMenu.keyY[13], this.game.gameMenu.keyWidth[13], 70)) {
                this.game.gameMenu.keyCode = KEY_NUM6;
                this.game.gameMenu.keyPressed = true;
                this.game.gameMenu.selectedKey = 13;
            } else if (HitArea.contains(x, y, this.game.gameMenu.keyX[14], this.game.gameMenu.keyY[14], this.game.gameMenu.keyWidth[14], 70)) {
                this.game.gameMenu.keyCode = KEY_NUM7;
                this.game.gameMenu.keyPressed = true;
                this.game.gameMenu.selectedKey = 14;
            } else if (HitArea.contains(x, y, this.game.gameMenu.keyX[15], this.game.gameMenu.keyY[15], this.game.gameMenu.keyWidth[15], 70)) {
                this.game.gameMenu.keyCode = KEY_NUM8;
                this.game.gameMenu.keyPressed = true;
                this.game.gameMenu.selectedKey = 15;
            } else if (HitArea.contains(x, y, this.game.gameMenu.keyX[16], this.game.gameMenu.keyY[16], this.game.gameMenu.keyWidth[16], 70)) {
                this.game.gameMenu.keyCode = KEY_NUM9;
                this.game.gameMenu.keyPressed = true;
                this.game.gameMenu.selectedKey = 16;
            } else if (HitArea.contains(x, y, this.game.gameMenu.keyX[0], this.game.gameMenu.keyY[0], this.game.gameMenu.keyWidth[0], 70)) {
                this.game.gameMenu.keyCode = KEY_STAR;
                this.game.gameMenu.keyPressed = true;
                this.game.gameMenu.selectedKey = 0;
            } else if (HitArea.contains(x, y, this.game.gameMenu.keyX[2], this.game.gameMenu.keyY[2], this.game.gameMenu.keyWidth[2], 70)) {
                this.game.gameMenu.keyCode = KEY_POUND;
                this.game.gameMenu.keyPressed = true;
                this.game.gameMenu.selectedKey = 2;
            } else if (HitArea.contains(x, y, this.game.gameMenu.keyX[3], this.game.gameMenu.keyY[3], this.game.gameMenu.keyWidth[3], 70)) {
                this.game.gameMenu.keyCode = KEY_NUM4;
                this.game.gameMenu.keyPressed = true;
                this.game.gameMenu.selectedKey = 3;
            } else if (HitArea.contains(x, y, this.game.gameMenu.keyX[4], this.game.gameMenu.keyY[4], this.game.gameMenu.keyWidth[4], 70)) {
                this.game.gameMenu.keyCode = KEY_NUM2;
                this.game.gameMenu.keyPressed = true;
                this.game.gameMenu.selectedKey = 4;
            } else if (HitArea.contains(x, y, this.game.gameMenu.keyX[5], this.game.gameMenu.keyY[5], this.game.gameMenu.keyWidth[5], 70)) {
                this.game.gameMenu.keyCode = KEY_NUM8;
                this.game.gameMenu.keyPressed = true;
                this.game.gameMenu.selectedKey = 5;
            } else if (HitArea.contains(x, y, this.game.gameMenu.keyX[6], this.game.gameMenu.keyY[6], this.game.gameMenu.keyWidth[6], 70)) {
                this.game.gameMenu.keyCode = KEY_NUM6;
                this.game.gameMenu.keyPressed = true;
                this.game.gameMenu.selectedKey = 6;
            } else if (HitArea.contains(x, y, this.game.gameMenu.keyX[1], this.game.gameMenu.keyY[1], this.game.gameMenu.keyWidth[1], 70)) {
                this.game.gameMenu.keyCode = KEY_NUM5;
                this.game.gameMenu.keyPressed = true;
                this.game.gameMenu.selectedKey = 1;
            }

            // Dispatches on the code stored in gameMenu.keyCode. Raw codes -5, -4, -3, -2 and -1
            // share cases with 5, 6, 4, 8 and 2.
            int keyCode = this.game.gameMenu.keyCode;
            switch (keyCode) {
                case -5:
                case KEY_NUM5:
                    // Key 5 outside the overlays advances race steps, handles state 1, or confirms
                    // on the betting table.
                    if (!this.paused && !this.menuOpen) {
                        switch (this.state) {
                            case 0:
                                switch (this.raceStep) {
                                    case -1:
                                        this.raceStep = 0;
                                        return;
                                    case 2:
                                        this.raceStep = 3;
                                        return;
                                    case 3:
                                        // The race count and the winner's and runner-up's stats
                                        // are recorded once, when the ranking popup is confirmed;
                                        // popup2 is loaded for the result step.
                                        ++this.raceCount;
                                        ++this.wins[this.ranking[0]];
                                        ++this.seconds[this.ranking[1]];

                                        try {
                                            this.popupImage = Image.createImage("/popup2.png");
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                        this.raceStep = 4;
                                        return;
                                    case 4:
                                        // Stakes were taken when placed, so only the winner's
                                        // return is added back. Then the score is synced, the
                                        // stats are saved and re-read, and the totals are cleared.
                                        // A balance above 10 starts a new round through loading
                                        // state 22; otherwise control passes to the menu with
                                        // gameState 17.
                                        this.balance += this.returns[this.ranking[0]];
                                        this.game.gameMenu.score = this.balance;
                                        // seconds and wins of every horse, then the race count
                                        this.saveData = (new StringBuffer(String.valueOf(this.seconds[0]))).append("@").append(this.wins[0]).append("/").append(this.seconds[1]).append("*").append(this.wins[1]).append("~").append(this.seconds[2]).append("^").append(this.wins[2]).append("(").append(this.seconds[3]).append(")").append(this.wins[3]).append("!").append(this.seconds[4]).append("#").append(this.wins[4]).append("%").append(this.seconds[5]).append("&").append(this.wins[5]).append("$").append("::::::lv").append(this.raceCount).toString();
                                        // The stored text is read straight back and parsed, so the
                                        // counts in memory match what DerbyStore1.load returns.
                                        DerbyStore1.save(this.saveData);
                                        this.game.savedData = DerbyStore1.load();
                                        this.parseStats(this.game.savedData);
                                        System.out.println(this.game.savedData);
                                        this.totalStake = 0;
                                        this.maxReturn = 0;
                                        if (this.balance > 10) {
                                            this.resetRace();
                                            this.state = 22;
                                        } else {
                                            GameMID.gameState = 17;
                                            this.game.display.setCurrent(this.game.gameMenu);
                                            this.game.gameMenu.keyPressed = false;
                                        }

                                        // Dropping the popup makes the next ranking step load
                                        // popup.png again.
                                        this.popupImage = null;
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            case 1:
                                // While countdown is at most rangeLimit, each press counts an
                                // attempt and tightens the limit by 5; otherwise control passes to
                                // the menu with gameState 16.
                                if (this.countdown <= this.rangeLimit) {
                                    ++this.attempts;
                                    this.rangeLimit -= 5;
                                    this.state = 2210;
                                    return;
                                }

                                GameMID.gameState = 16;
                                this.game.display.setCurrent(this.game.gameMenu);
                                this.game.gameMenu.keyPressed = false;
                                break;
                            case 222:
                                // With no popup open, the first press enters bet mode and the
                                // second leaves it, recomputing the total and the selected horse's
                                // return as num*stake/den + stake. E.g. $20 at 7/2 gives 140/2 +
                                // 20 = 90, and $10 at 3/2 gives 15 + 10 = 25. With a popup open,
                                // the press only clears both warning flags.
                                if (this.ready == 1) {
                                    for (int i = 0; i < this.inputLock.length; ++i) {
                                        this.inputLock[i] = 0;
                                    }

                                    if (this.minBetWarning == 0 && this.affirmWarning == 0 && this.infoOpen == 0) {
                                        if (!this.betMode) {
                                            this.betMode = true;
                                            return;
                                        }

                                        this.totalStake = this.stakes[0] + this.stakes[1] + this.stakes[2] + this.stakes[3] + this.stakes[4] + this.stakes[5];
                                        if (this.stakes[this.selected] > 0) {
                                            this.returns[this.selected] = this.oddsNumerator[this.selected] * this.stakes[this.selected] / this.oddsDenominator[this.selected] + this.stakes[this.selected];
                                        } else {
                                            this.returns[this.selected] = 0;
                                        }

                                        // The maximum covers all six returns, but the other
                                        // horses' returns are as last computed when each was
                                        // selected.
                                        this.maxReturn = this.returns[0];

                                        for (int i = 0; i < this.returns.length; ++i) {
                                            if (this.returns[i] > this.maxReturn) {
                                                this.maxReturn = this.returns[i];
                                            }
                                        }

                                        this.betMode = false;
                                        return;
                                    }

                                    this.minBetWarning = 0;
                                    this.affirmWarning = 0;
                                    return;
                                }

                                // When betting input is not yet accepted, the first key 5 enables
                                // it.
                                this.ready = 1;
                                return;
                            default:
                                break;
                        }
                        return;
                    }

                    // Key 5 in the menu: Continue closes it, New Game returns to the menu with the
                    // score zeroed, item 2 toggles sound, Main Menu switches to gameState 15, and
                    // Exit destroys the app.
                    if (this.menuOpen) {
                        switch (this.menuSelection) {
                            case 0:
                                this.menuOpen = false;
                                this.repaint();
                                return;
                            case 1:
                                // Zeroing score makes the next setup in state 220 restart the
                                // balance at 500.
                                this.game.gameMenu.gameInProgress = false;
                                GameMID.gameState = 17;
                                this.game.display.setCurrent(this.game.gameMenu);
                                this.game.gameMenu.keyPressed = false;
                                this.menuOpen = false;
                                this.game.gameMenu.score = 0;
                                this.totalStake = 0;
                                this.maxReturn = 0;
                                this.game.gameMenu.nextState = 0;
                                return;
                            case 2:
                                // The label decides the action: "Sound On" becomes "Sound Off"
                                // with soundMode 1, and the reverse sets soundMode 0; the main
                                // menu's label is updated to match.
                                if (this.menuItems[2].equals("Sound On")) {
                                    this.menuItems[2] = "Sound Off";
                                    this.game.gameMenu.menuItems[2] = "Sound Off";
                                    this.game.soundMode = 1;
                                } else if (this.menuItems[2].equals("Sound Off")) {
                                    this.menuItems[2] = "Sound On";
                                    this.game.gameMenu.menuItems[2] = "Sound On";
                                    this.game.soundMode = 0;
                                }
                                break;
                            case 3:
                                GameMID.gameState = 15;
                                this.game.display.setCurrent(this.game.gameMenu);
                                this.game.gameMenu.keyPressed = false;
                                return;
                            case 4:
                                this.game.destroyApp(false);
                                this.game.notifyDestroyed();
                                break;
                            default:
                                break;
                        }

                        return;
                    }
                    break;
                case -4:
                case KEY_NUM6:
                    // Keys 6 and 4 have no action in the race or on the table.
                    if (!this.paused && !this.menuOpen) {
                        return;
                    }
                    break;
                case -3:
                case KEY_NUM4:
                    if (!this.paused && !this.menuOpen) {
                        return;
                    }
                    break;
                case -2:
                case KEY_NUM8:
                    // On the table, key 8 moves the selection down, wrapping from row 5 to 0, or
                    // in bet mode takes $10 back from a selected stake that is above 0. In the
                    // menu it moves the selection down with wrap.
                    if (!this.paused && !this.menuOpen) {
                        switch (this.state) {
                            case 222:
                                if (this.ready == 1 && this.minBetWarning == 0 && this.affirmWarning == 0 && this.infoOpen == 0) {
                                    for (int i = 0; i < this.inputLock.length; ++i) {
                                        this.inputLock[i] = 0;
                                    }

                                    if (!this.betMode) {
                                        this.selected = this.selected >= this.horseNames.length - 1 ? 0 : this.selected + 1;
                                    } else if (this.betMode && this.stakes[this.selected] > 0) {
                                        this.balance += 10;
                                        this.stakes[this.selected] -= 10;
                                    }
                                }
                                break;
                            default:
                                break;
                        }

                        return;
                    }

                    if (this.menuOpen) {
                        this.menuSelection = this.menuSelection >= this.menuItems.length - 1 ? 0 : this.menuSelection + 1;
                        return;
                    }
                    break;
                case -1:
                case KEY_NUM2:
                    // On the table, key 2 moves the selection up, wrapping from row 0 to 5, or in
                    // bet mode moves $10 from balance onto the selected stake while balance is at
                    // least 10. totalStake is not updated until bet mode is left.
                    if (!this.paused && !this.menuOpen) {
                        switch (this.state) {
                            case 222:
                                if (this.ready == 1 && this.minBetWarning == 0 && this.affirmWarning == 0 && this.infoOpen == 0) {
                                    for (int i = 0; i < this.inputLock.length; ++i) {
                                        this.inputLock[i] = 0;
                                    }

                                    if (!this.betMode) {
                                        this.selected = this.selected <= 0 ? this.selected + (this.horseNames.length - 1) : this.selected - 1;
                                    } else if (this.betMode && this.balance >= 10) {
                                        this.balance -= 10;
                                        this.stakes[this.selected] += 10;
                                    }
                                }
                                break;
                            default:
                                break;
                        }

                        return;
                    }

                    if (this.menuOpen) {
                        this.menuSelection = this.menuSelection <= 0 ? this.menuSelection + (this.menuItems.length - 1) : this.menuSelection - 1;
                        return;
                    }
                    break;
                default:
                    // Star and the grouped codes: during reset, countdown or running they toggle
                    // the menu; on the table with no minimum-bet warning they hand over to the
                    // menu with gameState 18. With the menu open they act on the selection much as
                    // key 5 does.
                    if (keyCode == -21 || keyCode == KEY_STAR || keyCode == 21 || keyCode == -6) {
                        if (!this.paused && !this.menuOpen) {
                            switch (this.state) {
                                case 0:
                                    if (this.raceStep == 0 || this.raceStep == 1) {
                                        this.menuSelection = 0;
                                        this.menuOpen = !this.menuOpen;
                                        this.repaint();
                                    }
                                    break;
                                case 222:
                                    if (this.ready == 1 && this.minBetWarning == 0) {
                                        GameMID.gameState = 18;
                                        this.game.display.setCurrent(this.game.gameMenu);
                                        this.game.gameMenu.keyPressed = false;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (this.menuOpen) {
                            switch (this.menuSelection) {
                                case 0:
                                    this.menuOpen = false;
                                    this.repaint();
                                    break;
                                case 1:
                                    GameMID.gameState = 17;
                                    this.game.display.setCurrent(this.game.gameMenu);
                                    this.game.gameMenu.keyPressed = false;
                                    this.menuOpen = false;
                                    this.game.gameMenu.score = 0;
                                    this.totalStake = 0;
                                    this.maxReturn = 0;
                                    break;
                                case 2:
                                    if (this.menuItems[2].equals("Sound On")) {
                                        this.menuItems[2] = "Sound Off";
                                        this.game.gameMenu.menuItems[2] = "Sound Off";
                                        this.game.soundMode = 1;
                                    } else if (this.menuItems[2].equals("Sound Off")) {
                                        this.menuItems[2] = "Sound On";
                                        this.game.gameMenu.menuItems[2] = "Sound On";
                                        this.game.soundMode = 0;
                                    }
                                    break;
                                case 3:
                                    GameMID.gameState = 15;
                                    this.game.display.setCurrent(this.game.gameMenu);
                                    this.game.gameMenu.keyPressed = false;
                                    break;
                                case 4:
                                    this.game.destroyApp(false);
                                    this.game.notifyDestroyed();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // Pound is not gated by paused, so during countdown or running the same key
                    // both pauses and resumes.
                    if (keyCode == -22 || keyCode == KEY_POUND || keyCode == 22 || keyCode == -7) {
                        switch (this.state) {
                            case 0:
                                if (this.raceStep == 0 || this.raceStep == 1) {
                                    this.paused = !this.paused;
                                }

                                this.repaint();
                                break;
                            case 222:
                                if (this.ready == 1) {
                                    // Outside bet mode, a confirmed stake submits through
                                    // submitForm, syncs the score and loads the race in state
                                    // 2220. With no stake, pound toggles the minimum-bet warning;
                                    // in bet mode it toggles the affirm warning.
                                    if (!this.betMode && this.totalStake > 0) {
                                        this.game.gameMenu.score = this.game.gameCanvas.balance;
                                        this.game.submitForm.submit();
                                        this.state = 2220;
                                    } else if (!this.betMode && this.totalStake == 0) {
                                        if (this.minBetWarning == 1) {
                                            this.minBetWarning = 0;
                                        } else {
                                            this.minBetWarning = 1;
                                        }
                                    }

                                    if (this.betMode) {
                                        if (this.affirmWarning == 1) {
                                            this.affirmWarning = 0;
                                        } else {
                                            this.affirmWarning = 1;
                                        }
                                    }

                                    // Pound also closes an open history panel.
                                    if (this.infoOpen == 1) {
                                        this.infoOpen = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // Key 0 on the table toggles the history panel for the selected horse.
                    if (keyCode == KEY_NUM0) {
                        switch (this.state) {
                            case 222:
                                if (this.ready == 1) {
                                    for (int i = 0; i < this.inputLock.length; ++i) {
                                        this.inputLock[i] = 0;
                                    }

                                    // Restarts any scrolling text 48 px below its box.
                                    this.textScroll = -48;
                                    if (this.infoOpen == 0) {
                                        this.infoOpen = 1;
                                        return;
                                    }

                                    this.infoOpen = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
            }
        }

    }

    /**
     * Releasing the touch frees the keypad for the next press and returns the drawn key to its
     * released image.
     */
    public final void pointerReleased(int x, int y) {
        this.game.gameMenu.keyPressed = false;
    }

    /**
     * Draws the finish freeze-frame: a white field, background tiles at ground level plus
     * groundOffset, the last marker with a vertical line at trackLength*2 + 2*scrollX +
     * screenWidth/4, the horses at their finish x, then a white and black border with the title.
     */
    private void drawPhotoFinish(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

        // trackLength/width + 3 tiles are considered, and only those whose left edge lies between
        // -screenWidth and screenWidth are drawn.
        for (int i = 0; i < this.trackLength / this.background.getWidth() + 3; ++i) {
            if (this.scrollX + i * this.background.getWidth() > -this.screenWidth && this.scrollX + i * this.background.getWidth() < this.screenWidth) {
                graphics.drawImage(this.background, this.scrollX + i * this.background.getWidth(), this.screenHeight - 50 + this.groundOffset, Graphics.LEFT | Graphics.BOTTOM);
            }
        }

        graphics.setColor(255, 255, 255);
        graphics.drawLine(this.trackLength * 10 / 5 + ((this.scrollX << 1) + this.screenWidth / 4), 0, this.trackLength * 10 / 5 + ((this.scrollX << 1) + this.screenWidth / 4), this.screenHeight);
        graphics.drawImage(this.trackImages[9], this.trackLength * 10 / 5 + ((this.scrollX << 1) + this.screenWidth / 4), 280 + this.groundOffset, Graphics.HCENTER | Graphics.VCENTER);

        // After sorting, prevX[i] and ranking[i] refer to the same horse, so each horse appears in
        // its own lane at its finish x.
        for (int i = 0; i < this.ranking.length; ++i) {
            graphics.drawImage(this.horseFrames[this.ranking[i]][this.frameIndex[i]], this.prevX[i], this.laneY[this.ranking[i]] + this.bobOffset[this.ranking[i]] + this.groundOffset, Graphics.HCENTER | Graphics.BOTTOM);
        }

        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, this.screenWidth, 25);
        graphics.fillRect(0, this.screenHeight - 5, 176, 5);
        graphics.fillRect(0, 0, 7, this.screenHeight);
        graphics.fillRect(this.screenWidth - 7, 0, 7, this.screenHeight);
        graphics.fillRect(4, this.screenHeight - 23, this.screenWidth - 7, 26);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(4, 4, this.screenWidth - 8, 15);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, this.screenHeight - 2, this.screenWidth, 2);
        graphics.fillRect(0, 0, 2, this.screenHeight);
        graphics.fillRect(this.screenWidth - 2, 0, 2, this.screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(7, 7, this.screenWidth - 14, 23);
        graphics.fillRect(7, 7, 2, this.screenHeight - 29);
        graphics.fillRect(this.screenWidth - 14 + 7 - 2, 7, 2, this.screenHeight - 29);
        graphics.fillRect(7, this.screenHeight - 23, this.screenWidth - 14, 2);
        this.game.blackFont.drawString(graphics, "PHOTO FINISH", this.screenWidth / 2, 12, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Lines that fit are drawn 16 px apart and pushed down 10 px per unused row; e.g. 5 lines in 6
     * rows start 10 px below top. Longer text is clipped to boxRows*16 px and scrolls up 2 px per
     * call. Once it passes its last line, it restarts boxRows*16 + 16 px below top.
     */
    private void drawInfoText(Graphics graphics, int top) {
        if (this.infoLines.length <= this.boxRows) {
            for (int i = 0; i < this.infoLines.length; ++i) {
                this.game.blueFont.drawString(graphics, this.infoLines[i], this.game.screenWidth / 2, top + (this.boxRows - this.infoLines.length) * 10 + (i << 4), Graphics.HCENTER | Graphics.TOP);
            }

        } else {
            // text longer than the box scrolls upwards
            graphics.setClip(0, top, this.screenWidth, this.boxRows << 4);

            for (int i = 0; i < this.infoLines.length; ++i) {
                this.game.blueFont.drawString(graphics, this.infoLines[i], this.game.screenWidth / 2, top + (i << 4) - this.textScroll, Graphics.HCENTER | Graphics.TOP);
            }

            graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
            this.textScroll += 2;
            if (this.textScroll > this.infoLines.length << 4) {
                this.textScroll = (-this.boxRows << 4) - 16;
            }

        }
    }

    /**
     * Sets the starting speeds. roll is 0..num-1, and a roll below den gives 4; otherwise a coin
     * gives 3 or 2. The chance of 4 is den/num: 2/1 gives 1 in 2, 7/2 gives 2 in 7. Every odds
     * table yields a numerator of at least 2, so the modulus is never by zero.
     */
    private void rollSpeeds() {
        for (int i = 0; i < this.oddsNumerator.length; ++i) {
            this.roll[i] = Math.abs(this.rng.nextInt() % this.oddsNumerator[i]);
            if (this.roll[i] >= 0 && this.roll[i] <= this.oddsDenominator[i] - 1) {
                this.speed[i] = 4;
            } else {
                this.coin[i] = Math.abs(this.rng.nextInt() % 2);
                switch (this.coin[i]) {
                    case 0:
                        this.speed[i] = 3;
                        break;
                    case 1:
                        this.speed[i] = 2;
                        break;
                    default:
                        break;
                }
            }
        }

    }

    // one bubble pass per frame; the race ends once no swap happens
    private void sortRanking() {
        // Sorts in descending x order with a strict comparison, so tied horses keep their order.
        // E.g. prevX {100,140,120} with ranking {0,1,2} becomes {140,120,100} and {1,2,0} after
        // one pass with two swaps; the next frame finds none and shows the photo finish.
        if (0 < this.prevX.length) {
            this.swapCount = 0;

            for (int i = 0; i < this.prevX.length - 1; ++i) {
                if (this.prevX[i] < this.prevX[i + 1]) {
                    this.swapTemp = this.prevX[i];
                    this.swapTempIndex = this.ranking[i];
                    this.prevX[i] = this.prevX[i + 1];
                    this.ranking[i] = this.ranking[i + 1];
                    this.prevX[i + 1] = this.swapTemp;
                    this.ranking[i + 1] = this.swapTempIndex;
                    ++this.swapCount;
                }
            }

            if (this.swapCount == 0) {
                this.raceStep = 2;
            }
        }
    }

    /**
     * Draws 2/1, 3/1 or 4/1 with equal chance.
     */
    private void setOddsHorse0() {
        this.variant0 = Math.abs(this.rng.nextInt() % 3);
        switch (this.variant0) {
            case 0:
                this.oddsNumerator[0] = 2;
                this.oddsDenominator[0] = 1;
                return;
            case 1:
                this.oddsNumerator[0] = 3;
                this.oddsDenominator[0] = 1;
                return;
            case 2:
                this.oddsNumerator[0] = 4;
                this.oddsDenominator[0] = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Draws 3/2, 4/2, 5/2 or 7/2 with equal chance.
     */
    private void setOddsHorse1() {
        this.variant1 = Math.abs(this.rng.nextInt() % 4);
        switch (this.variant1) {
            case 0:
                this.oddsNumerator[1] = 3;
                this.oddsDenominator[1] = 2;
                break;
            case 1:
                this.oddsNumerator[1] = 4;
                this.oddsDenominator[1] = 2;
                break;
            case 2:
                this.oddsNumerator[1] = 5;
                this.oddsDenominator[1] = 2;
                break;
            case 3:
                this.oddsNumerator[1] = 7;
                this.oddsDenominator[1] = 2;
                break;
            default:
                break;
        }

    }

    /**
     * Variants 1 to 19 give (v+1)/1, i.e. 2/1 to 20/1; variant 0 also gives 3/1, so 3/1 is twice
     * as likely as each other value.
     */
    private void setOddsHorse2() {
        this.variant2 = Math.abs(this.rng.nextInt() % 20);
        if (this.variant2 != 0) {
            this.oddsNumerator[2] = this.variant2 + 1;
            this.oddsDenominator[2] = 1;
        } else {
            this.oddsNumerator[2] = 3;
            this.oddsDenominator[2] = 1;
        }

    }

    /**
     * Always an odd numerator over 2. Even variants 2 to 18 give v+1 (3 to 19), odd ones 3 to 17
     * give themselves, 0 gives 5 and 1 gives 9. So 5 and 9 have three variants each, 19 has one,
     * and the rest have two.
     */
    private void setOddsHorse3() {
        this.variant3 = Math.abs(this.rng.nextInt() % 19);
        if (this.variant3 > 1) {
            if (this.variant3 % 2 == 0) {
                this.oddsNumerator[3] = this.variant3 + 1;
                this.oddsDenominator[3] = 2;
            } else {
                this.oddsNumerator[3] = this.variant3;
                this.oddsDenominator[3] = 2;
            }
        } else if (this.variant3 == 0) {
            this.oddsNumerator[3] = 5;
            this.oddsDenominator[3] = 2;
        } else if (this.variant3 == 1) {
            this.oddsNumerator[3] = 9;
            this.oddsDenominator[3] = 2;
        }

    }

    /**
     * Sets only the numerator, 6, 7 or an odd value from 9 to 19; the caller sets the denominator
     * to 4.
     */
    private void setOddsHorse4() {
        this.variant4 = Math.abs(this.rng.nextInt() % 8);
        switch (this.variant4) {
            case 0:
                this.oddsNumerator[4] = 6;
                break;
            case 1:
                this.oddsNumerator[4] = 7;
                break;
            case 2:
                this.oddsNumerator[4] = 9;
                break;
            case 3:
                this.oddsNumerator[4] = 11;
                break;
            case 4:
                this.oddsNumerator[4] = 13;
                break;
            case 5:
                this.oddsNumerator[4] = 15;
                break;
            case 6:
                this.oddsNumerator[4] = 17;
                break;
            case 7:
                this.oddsNumerator[4] = 19;
                break;
            default:
                break;
        }

    }

    /**
     * Variants 6 to 18 other than 10 and 15 are used directly. The other eight map onto 11 to 14
     * and 16 to 19, so the numerator lies in 6..19. The caller sets the denominator to 5.
     */
    private void setOddsHorse4Alt() {
        this.variant4 = Math.abs(this.rng.nextInt() % 19);
        if (this.variant4 > 5 && this.variant4 != 10 && this.variant4 != 15) {
            this.oddsNumerator[4] = this.variant4;
        } else {
            switch (this.variant4) {
                case 0:
                    this.oddsNumerator[4] = 11;
                    break;
                case 1:
                    this.oddsNumerator[4] = 12;
                    break;
                case 2:
                    this.oddsNumerator[4] = 13;
                    break;
                case 3:
                    this.oddsNumerator[4] = 14;
                    break;
                case 4:
                    this.oddsNumerator[4] = 16;
                    break;
                case 5:
                    this.oddsNumerator[4] = 17;
                    break;
                case 10:
                    this.oddsNumerator[4] = 18;
                    break;
                case 15:
                    this.oddsNumerator[4] = 19;
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Advances one running frame. It scrolls the track, re-rolls speeds every 20 ticks and bob
     * directions every 15, moves and draws the horses, draws the bet arrows, updates the mini-map
     * positions and counts the tick.
     */
    private void moveHorses(Graphics graphics) {
        this.scrollX -= 8;
        this.scrollY -= 3;

        // A favourable roll raises the speed to 4, or to 5 when it is already 4 or 5. Otherwise
        // coin 0 sets 4 when the speed is 3 or 4 and 3 when it is not, and coin 1 sets 3 when the
        // speed is 2 to 4 and 4 from 5. The first roll comes on the first running frame, since
        // tickCount was cleared.
        if (this.tickCount % 20 == 0) {
            for (int i = 0; i < this.prevSpeed.length; ++i) {
                this.prevSpeed[i] = this.speed[i];
                this.roll[i] = Math.abs(this.rng.nextInt() % this.oddsNumerator[i]);
                if (this.roll[i] >= 0 && this.roll[i] <= this.oddsDenominator[i] - 1) {
                    if (this.speed[i] != 4 && this.speed[i] != 5) {
                        this.speed[i] = 4;
                    } else {
                        this.speed[i] = 5;
                    }
                } else {
                    this.coin[i] = Math.abs(this.rng.nextInt() % 2);
                    switch (this.coin[i]) {
                        case 0:
                            if (this.speed[i] != 4 && this.speed[i] != 3) {
                                this.speed[i] = 3;
                            } else {
                                this.speed[i] = 4;
                            }
                            break;
                        case 1:
                            if (this.speed[i] == 4 || this.speed[i] == 3 || this.speed[i] == 2) {
                                this.speed[i] = 3;
                                break;
                            }

                            this.speed[i] = 4;
                            break;
                        default:
                            break;
                    }
                }

                // E.g. 5 falling to 3 on coin 0 gives a delta of 2.
                this.speedDelta[i] = Math.abs(this.prevSpeed[i] - this.speed[i]);
            }
        }

        this.maxX = this.horseX[0];

        for (int i = 0; i < this.horseX.length; ++i) {
            if (this.horseX[i] > this.maxX) {
                this.maxX = this.horseX[i];
            }
        }

        // While running, bob directions change every 15 ticks and the jitter may reach five
        // pixels.
        if (this.tickCount % 15 == 0) {
            for (int i = 0; i < this.bobDirection.length; ++i) {
                this.bobDirection[i] = Math.abs(this.rng.nextInt() % 3);
            }
        }

        for (int i = 0; i < this.bobOffset.length; ++i) {
            switch (this.bobDirection[i]) {
                case 1:
                    if (this.bobOffset[i] < 5) {
                        ++this.bobOffset[i];
                    }
                    break;
                case 2:
                    if (this.bobOffset[i] > -5) {
                        --this.bobOffset[i];
                    }
                    break;
                default:
                    break;
            }
        }

        // horses run forward until the leader reaches mid-screen, then only the speed changes shift them
        if (this.maxX <= this.screenWidth / 2) {
            for (int i = 0; i < this.oddsNumerator.length; ++i) {
                this.horseX[i] += this.speed[i];
                graphics.drawImage(this.horseFrames[i][this.frameIndex[i]], this.horseX[i], this.laneY[i] + this.bobOffset[i], Graphics.HCENTER | Graphics.BOTTOM);
                this.frameIndex[i] = (this.frameIndex[i] + 1) % this.horseFrames[i].length;
            }
        } else {
            // The drift is the absolute size of the last speed change and always leftward, so a
            // horse whose speed changed by 1 drops back 1 px per frame until the next roll, and
            // one whose speed did not change holds its place. When the leader falls back to
            // mid-screen, forward running resumes.
            for (int i = 0; i < this.oddsNumerator.length; ++i) {
                this.speedDelta[i] = Math.abs(this.prevSpeed[i] - this.speed[i]);
                this.horseX[i] -= this.speedDelta[i];
                graphics.drawImage(this.horseFrames[i][this.frameIndex[i]], this.horseX[i], this.laneY[i] + this.bobOffset[i], Graphics.HCENTER | Graphics.BOTTOM);
                this.frameIndex[i] = (this.frameIndex[i] + 1) % this.horseFrames[i].length;
            }
        }

        for (int i = 0; i < this.oddsNumerator.length; ++i) {
            if (this.stakes[i] > 0) {
                // The arrow sits 25 px right of the horse's x here, further than the 5 px used
                // during the countdown.
                graphics.drawImage(this.arrow, this.horseX[i] + this.horseFrames[0][0].getWidth() + 25, this.laneY[i] + this.bobOffset[i], Graphics.LEFT | Graphics.VCENTER);
            }

            // E.g. a horse at x 160 on the 2500 px track gets 160*160/2500 + 1 = 11.
            this.mapX[i] = this.horseX[i] * 160 / this.trackLength + 1;
        }

        // The tick is counted after the %20 and %15 tests, so both re-rolls fire on the first
        // frame after tickCount is cleared.
        ++this.tickCount;
    }

    /**
     * Returns the race to its step before the countdown: raceStep -1, counters and scroll cleared,
     * the menu closed and the banner armed. Horse positions, stakes and odds are cleared by setup
     * in state 220, not here.
     */
    private void resetRace() {
        this.menuOpen = false;
        this.raceStep = -1;
        this.tickCount = 0;
        this.countdown = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.tickCounter = 0;
        this.maxX = 0;
        this.racePhase = 0;
        this.bannerActive = 1;
        this.blinkFrame = 0;
    }

    /**
     * Reads the text built before DerbyStore1.save. Each count is the digits between two separator
     * characters, found by the first indexOf of each, and raceCount is everything after the first
     * 'v'. E.g. text starting "2@1/0*3~" gives seconds[0] 2, wins[0] 1, seconds[1] 0 and wins[1]
     * 3. A failure prints the trace and leaves the remaining counts unchanged.
     */
    final void parseStats(String data) {
        try {
            this.seconds[0] = Integer.parseInt(data.substring(0, data.indexOf('@')));
            this.wins[0] = Integer.parseInt(data.substring(data.indexOf('@') + 1, data.indexOf('/')));
            this.seconds[1] = Integer.parseInt(data.substring(data.indexOf('/') + 1, data.indexOf('*')));
            this.wins[1] = Integer.parseInt(data.substring(data.indexOf('*') + 1, data.indexOf('~')));
            this.seconds[2] = Integer.parseInt(data.substring(data.indexOf('~') + 1, data.indexOf('^')));
            this.wins[2] = Integer.parseInt(data.substring(data.indexOf('^') + 1, data.indexOf('(')));
            this.seconds[3] = Integer.parseInt(data.substring(data.indexOf('(') + 1, data.indexOf(')')));
            this.wins[3] = Integer.parseInt(data.substring(data.indexOf(')') + 1, data.indexOf('!')));
            this.seconds[4] = Integer.parseInt(data.substring(data.indexOf('!') + 1, data.indexOf('#')));
            this.wins[4] = Integer.parseInt(data.substring(data.indexOf('#') + 1, data.indexOf('%')));
            this.seconds[5] = Integer.parseInt(data.substring(data.indexOf('%') + 1, data.indexOf('&')));
            this.wins[5] = Integer.parseInt(data.substring(data.indexOf('&') + 1, data.indexOf('$')));
            this.raceCount = Integer.parseInt(data.substring(data.indexOf('v') + 1, data.length()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
