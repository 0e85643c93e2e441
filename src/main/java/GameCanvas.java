/*
 * Drives a full-screen MIDP game canvas. run() loops about every 50 ms, acts on the last mapped
 * key for the current state, then calls repaint() and serviceRepaints(). paint() draws that state
 * and, in state 2, also steps the match animation. Every state switch goes through changeState(),
 * which releases what the old state loaded and sets up the new one: logo 999, splash 10, menu 1,
 * game 2, help 3, options 4, about 6, launcher 30 and exit 7. run() plays the sounds the animation
 * queues in static fields on its next tick. The option and language are read from and saved to the
 * FINGERPRINT record store.
 */
import com.nokia.mid.ui.DeviceControl;

import font.BitmapFont;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * run() and paint() read and write the fields below from their own call paths with no locking;
 * state, phase and frame are the main values they share.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Kept static for the queue helpers and used for Display, resource loading, the platform
     * dialogs and notifyDestroyed() when the loop ends.
     */
    private static MainMidlet midlet = null;
    /**
     * Static and shared with drawBorder; paint lowers it by 16 while drawing game phases 0 and 1
     * and restores it afterwards.
     */
    public static int screenHeight = 0;
    public static int screenWidth = 0;
    private static Random random = new Random();
    /**
     * Only changeState assigns this; paint and run both switch on it.
     */
    private int state = 0;
    /**
     * Recorded by changeState so that the help and about lists can return to the screen they were
     * opened from.
     */
    private int previousState = 0;
    private BitmapFont smallFont = new BitmapFont(14);
    private BitmapFont mediumFont = new BitmapFont(18);
    private BitmapFont largeFont = new BitmapFont(24);
    /**
     * Same object as largeFont, so both names draw with the 24-size font.
     */
    private BitmapFont highlightFont = largeFont;
    private BitmapFont counterFont = new BitmapFont(96);
    private BitmapFont numberFont = new BitmapFont(56);
    private BitmapFont baseFont = smallFont;
    private String[] textLines = null;
    /**
     * Set in game phase 1 to a value from -10 to 99, or to a fixed value for options 2 and 3, and
     * then shown in phases 4 to 7.
     */
    private int matchPercent = 0;
    private String[] menuItems = null;
    private String helpText = null;
    private String aboutText = null;
    private int[] menuActions = null;
    /**
     * Derived from matchPercent, 0 for the highest band and 4 for the lowest; phase 8 shows string
     * 38 + resultTier.
     */
    private int resultTier = -1;
    /**
     * Action of a press not yet handled, or -1; run clears it after every tick, so each press acts
     * once.
     */
    private int pressedKey;
    private int releasedKey;
    /**
     * Action of a key still held down, or -1 once the same action is released; the list screens
     * use it for auto-repeat.
     */
    private int heldKey;
    /**
     * Maps a soft-key label index to a StringTable id; leftLabel and rightLabel index into this
     * array.
     */
    private static int[] stringIds = null;
    private int leftLabel;
    private int rightLabel;
    /**
     * When true, mapKey folds digits 2, 4, 5, 6 and 8 into directions; the game state turns it off
     * so digits reach inputAction unchanged.
     */
    private boolean gameActionMode = true;
    /**
     * Cleared only by the exit state 7; the loop then ends, settings are saved and the MIDlet is
     * destroyed.
     */
    private boolean running = true;
    private BitmapFont currentFont;
    private int selectedIndex;
    private static int panelWidth = 45;
    private static int panelHeight = 90;
    private static String pendingText = null;
    /**
     * Step of the match animation, 0 to 9; frame counts paints within the current phase and is
     * reset on each phase change.
     */
    private int phase = 0;
    private int fillWidth = 32;
    private int fillHeight = 24;
    private int frame = 0;
    /**
     * Divisor of frame in phases 2, 3 and 5; at 1 each paint advances one sprite cell.
     */
    private int frameScale = 1;
    /**
     * Length in paints of the progress bar in phase 6 and of the fade text in phase 8.
     */
    private int progressMax = 100;
    /**
     * Base period for phase 1: the wait point is 18 * (5 >> 1) = 36, the reveal point is 18 * 3 =
     * 54 and the phase ends at 18 * 5 = 90.
     */
    private int stepFrames = 18;
    /**
     * Half period of the scanner swing in phase 4; the scan runs to 5 * 18 = 90 and the phase ends
     * at 18 << 3 = 144.
     */
    private int spinStep = 18;
    private int pulseCount = 5;
    private int repeatCount = 3;
    private Image leftSprite = null;
    private Image rightSprite = null;
    private Image blueSprite = null;
    private Image cardSprite = null;
    private Image blueMessage = null;
    private Image redMessage = null;
    private Image scanSprite = null;
    private Image scanUpSprite = null;
    private Image scanDownSprite = null;
    private Image roundSprite = null;
    private Image scanMessage = null;
    private int borderThickness = 2;
    private int percentValue;
    /**
     * The tile sizes, tileGap and orbitRadius start at small defaults and are set from the blue
     * sprite in loadImages before the game can run.
     */
    private int tileHeight = 1;
    private int tileWidth = 1;
    private int markThickness = 1;
    private int tileGap = 1;
    /**
     * Number of cells in the card and left sprite strips; drawStateFrame uses 7 / 2 = 3 as the
     * middle cell.
     */
    private int segmentCount = 7;
    /**
     * The two tables share an index from 0 to 11 and are scaled by 1000: a point at radius r is
     * offset by r * table / 1000. With r = 20 and index 3, that is 20 * 800 / 1000 = 16.
     */
    private int[] cosTable = { 600, 921, 993, 800, 391, -122, -600, -921, -993, -800, -391, 122 };
    private int[] sinTable = { 800, 391, -122, -600, -921, -993, -800, -391, 122, 600, 921, 993 };
    /**
     * Three (table index, radius) pairs, one for each marked point in phases 4 and 5.
     */
    private int[] orbitPairs = { 3, 20, 9, 40, 6, 35 };
    private int orbitRadius = 0;
    /**
     * Last action pressed in game phases 0 to 2, or -1; phase 1 waits for it before choosing the
     * result.
     */
    private int inputAction;
    /**
     * Counts paints during the holds in phases 1, 3 and 4, while frame stays put; phase 1 also
     * derives its background pulse from it.
     */
    private int stepCounter = 0;
    /**
     * Row of the options screen with focus: 0 for the option choice, 1 for the language.
     */
    private int focusedRow = 0;
    private boolean dataLoaded = false;
    private int[] optionIds = null;
    private String confirmText = null;
    private String resultText = null;
    private int selectedOption = 0;
    private String infoText = null;
    private int language = 0;
    private static String[] modeNames = { "Mode", "Mode", "Mode", "Modo", "Modalità" };
    private static String[] languageNames = { "English", "Deutsch", "Français", "Español", "Italiano" };
    private static String[] moreGamesNames = { "More Games", "Weitere Spiele", "Plus de Jeux", "Más Juegos", "Altri Giochi" };
    private static long logoDelay = 1500L;
    private long splashStartTime = 0L;
    private boolean imagesLoaded = false;
    private boolean splashReady = false;
    /**
     * Cycles 0, 1, 2 each tick so that a held key scrolls a list only on every third tick.
     */
    private int inputTick = 0;
    /**
     * Pixel offset of the auto-scrolling about text; it starts negative so the text enters from
     * the bottom of the box.
     */
    private int scrollOffset = 0;
    private long scrollStartTime = 0L;
    private String[] currentLines = null;
    /**
     * One view per marked point in phase 4, created the first time the point is shown and kept
     * until the game restarts.
     */
    private LineSweepView[] bubbles = null;
    /**
     * Index of the top list line; the manual list keeps it in the range 0 to lines - visibleCount.
     */
    private int firstVisible = 0;
    private int listHeight = 0;
    private int visibleCount = 0;
    private Image splashImage = null;
    private Image backgroundImage = null;
    /**
     * Horizontal pixel offset of an option name too wide for the screen.
     */
    private int textScrollX = 0;
    private boolean scrolling = false;
    /**
     * Pixels added to scrollOffset every 100 ms on the about screen.
     */
    private int scrollStep;
    private long logoStartTime = 0L;
    private Image[] logoFrames = null;
    private int logoIndex = 0;
    /**
     * Written by the drawing code and read by run in state 2; only the last command queued before
     * a tick is played.
     */
    private static int pendingAction = 0;
    private static int pendingSound = 0;
    private static int pendingLoopCount = 0;
    /**
     * One player slot per sound number from 0 to 7, created lazily by playSound.
     */
    private Player[] players = new Player[8];
    private boolean soundEnabled = true;

    static {
        String[] languageTitles = { "Language", "Sprache", "Langue", "Idioma", "Lingua" };
    }

    /**
     * Each argument is an index into stringIds, or -1 to hide that soft-key label.
     */
    private void setLabels(int left, int right) {
        this.leftLabel = left;
        this.rightLabel = right;
    }

    /**
     * An unmapped key (action 0) does not overwrite a mapped press that run has not consumed yet.
     * In game phases 0 to 2, any press, unmapped ones included, is stored in inputAction.
     */
    protected final void keyPressed(int keyCode) {
        try {
            int action = mapKey(keyCode);
            if (this.pressedKey == -1 || action != 0) {
                this.pressedKey = action;
                this.heldKey = action;
            }
            if (this.state == 2 && this.phase < 3) {
                this.inputAction = action;
            }
        } catch (RuntimeException e) {
            logError(e);
        }
    }

    private void logError(Exception e) {
        e.printStackTrace();
    }

    /**
     * Clears heldKey only when the released key maps to the held action, so releasing a different
     * key does not stop an auto-repeat.
     */
    protected final void keyReleased(int keyCode) {
        try {
            int action = mapKey(keyCode);
            if (this.releasedKey == -1 || action != 0) {
                this.releasedKey = action;
                if (this.heldKey == action) {
                    this.heldKey = -1;
                }
            }
        } catch (RuntimeException e) {
            logError(e);
        }
    }

    /**
     * Maps a key code to an action: 1 and 2 for the left and right soft keys, 20 for code -8, 3
     * up, 4 down, 5 left, 6 right, 7 fire, 8 for '*', 9 for '#' and 10 to 19 for the digits.
     * Anything else gives 0.
     */
    private int mapKey(int keyCode) {
        if (keyCode == -6 || keyCode == 6) {
            return 1;
        }
        if (keyCode == -8) {
            return 20;
        }
        if (keyCode == -7 || keyCode == 7) {
            return 2;
        }
        int action = 0;
        // Uses the MIDP game-action codes UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8.
        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case 1:
                action = 3;
                break;
            case 2:
                action = 5;
                break;
            case 5:
                action = 6;
                break;
            case 6:
                action = 4;
                break;
            case 8:
                action = 7;
                break;
        }
        // Digits are only consulted when the device gave no game action for the key, for example
        // '2' gives 12, which becomes 3 (up).
        if (action == 0) {
            if (keyCode >= 48 && keyCode <= 57) {
                action = 10 + (keyCode - 48);
                // digit keys 2, 4, 5, 6, 8 double as directions
                switch (action) {
                    case 12:
                        action = 3;
                        break;
                    case 14:
                        action = 5;
                        break;
                    case 15:
                        action = 7;
                        break;
                    case 16:
                        action = 6;
                        break;
                    case 18:
                        action = 4;
                        break;
                }
            } else if (keyCode == 42) {
                action = 8;
            } else if (keyCode == 35) {
                action = 9;
            }
        }
        // rawAction keeps the plain digit, '*' or '#' code without direction folding, so in game
        // mode digit 5 gives 15 instead of 7.
        int rawAction = action;
        if (keyCode >= 48 && keyCode <= 57) {
            rawAction = 10 + (keyCode - 48);
        } else if (keyCode == 42) {
            rawAction = 8;
        } else if (keyCode == 35) {
            rawAction = 9;
        }
        if (this.gameActionMode) {
            return action;
        } else {
            return rawAction;
        }
    }

    /**
     * Full-screen mode is set before the size is read, so screenWidth and screenHeight cover the
     * whole display.
     */
    public GameCanvas(MainMidlet midlet) {
        GameCanvas.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        BitmapFont.enabled = true;
        // The font viewport leaves 16 pixels at the bottom, the strip where the soft-key labels
        // are drawn.
        BitmapFont.setViewport(screenWidth, screenHeight - 16);
    }

    /**
     * Clears the screen to black (white for the logo), draws the current state, then overlays the
     * soft-key labels. In the game state, drawing also advances the animation, so each repaint is
     * one animation step.
     */
    protected final void paint(Graphics graphics) {
        graphics.setColor(0);
        if (state == 999) {
            graphics.setColor(16777215);
        }
        // The clip is reset to the whole screen because states and drawBorder leave narrower clips
        // behind.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        BitmapFont.setGraphics(graphics);
        switch (this.state) {
            case 1: {
                graphics.setColor(16777215);
                if (this.backgroundImage != null) {
                    // Anchor 17 is HCENTER | TOP, so the background is centred horizontally at the
                    // top edge.
                    graphics.drawImage(this.backgroundImage, screenWidth >> 1, 0, 17);
                }

                // Menu items start at 40/128 of the height, for example y = 100 on a 320-pixel
                // screen, and each item moves y down by its font height.
                int y = (40 * screenHeight) / 128;

                this.currentFont = this.highlightFont;
                int savedIndex = this.selectedIndex;

                for (int i = 0; i < this.menuItems.length; i++) {
                    graphics.setColor(2734335);

                    this.currentFont = this.mediumFont;

                    // The selected item uses the larger highlight font with a pink face and white
                    // outline, so it also takes more vertical space than the others.
                    if (i == this.selectedIndex) {
                        this.currentFont = this.highlightFont;
                        drawShadowText(graphics, this.currentFont, this.menuItems[i], screenWidth >> 1, y, 17, 16742116, 16777215);
                    } else {
                        this.currentFont.drawString(this.menuItems[i], screenWidth >> 1, y, 17);
                    }

                    y += this.currentFont.getHeight();
                }

                this.selectedIndex = savedIndex;
                break;
            }
            case 2: {
                boolean shrunk = false;
                // Phases 0 and 1 are laid out on a screen 16 pixels shorter; phase 1 fills
                // screenHeight + 16 to still clear the whole display.
                if (this.phase < 2) {
                    screenHeight -= 16;
                    shrunk = true;
                }

                drawStateFrame(graphics);
                if (shrunk) {
                    screenHeight += 16;
                }
                break;
            }
            case 3:
                drawScrollList(graphics, StringTable.getString(2));
                break;
            case 4: {
                int savedRow = this.focusedRow;
                this.currentFont = this.highlightFont;
                graphics.setColor(16742116);
                this.currentFont.drawString(StringTable.getString(3), screenWidth >> 1, 10, 17);
                this.currentFont = this.mediumFont;
                graphics.setColor(2734335);
                String label = StringTable.getString(11);
                this.currentFont.drawString(label, 3, 50, 20);
                int y = 50 + (this.currentFont.getHeight() + 4);
                graphics.setColor(16742116);
                // The chosen option's text comes from optionIds; on row 0 it is wrapped in arrows,
                // and the arrow at either end of the range is replaced by a blank.
                String optionText = StringTable.getString(this.optionIds[this.selectedOption]);
                String displayText = optionText;
                String leftArrow = "<";
                String rightArrow = ">";
                if (this.focusedRow == 0) {
                    this.currentFont = this.highlightFont;
                    switch (this.selectedOption) {
                        case 0:
                            leftArrow = " ";
                            break;
                        case 3:
                            rightArrow = " ";
                            break;
                    }

                    displayText = leftArrow + optionText + rightArrow;
                }

                // too wide text scrolls horizontally between fixed arrows
                if (this.currentFont.stringWidth(optionText) > screenWidth - 30) {
                    // Text that is too wide is drawn left-aligned with the arrows pinned to the
                    // screen edges, clipped to x from 10 to screenWidth - 10 and shifted by
                    // textScrollX.
                    if (this.focusedRow == 0) {
                        drawShadowText(graphics, this.currentFont, leftArrow, 1, y, 20, 16742116, 16777215);
                        drawShadowText(graphics, this.currentFont, rightArrow, screenWidth, y, 24, 16742116, 16777215);
                    }

                    graphics.setClip(10, 0, screenWidth - 20, screenHeight);
                    if (this.focusedRow == 0) {
                        drawShadowText(graphics, this.currentFont, optionText, 15 - this.textScrollX, y, 20, 16742116, 16777215);
                    } else {
                        this.currentFont.drawString(optionText, 15 - this.textScrollX, y, 20);
                    }

                    // Advances one pixel per paint and restarts at 5 once the text end has passed.
                    // With a 300-pixel text on a 240-pixel screen the limit is 300 - 240 + 40 =
                    // 100.
                    ++this.textScrollX;
                    if (this.textScrollX > this.currentFont.stringWidth(optionText) - screenWidth + 40) {
                        this.textScrollX = 5;
                    }
                } else if (this.focusedRow == 1) {
                    this.currentFont.drawString(displayText, screenWidth >> 1, y, 17);
                } else {
                    drawShadowText(graphics, this.currentFont, displayText, screenWidth >> 1, y, 17, 16742116, 16777215);
                }

                this.focusedRow = savedRow;
                break;
            }
            case 6:
                drawScrollList(graphics, StringTable.getString(5));
                break;
            case 10:
                // Centred when the screen is taller than the splash, top-aligned otherwise.
                // Setting splashReady after the first draw lets loadImages load the sprites only
                // once the splash is visible.
                if (this.splashImage != null) {
                    if (screenHeight > this.splashImage.getHeight()) {
                        graphics.drawImage(this.splashImage, screenWidth >> 1, screenHeight >> 1, 3);
                    } else {
                        graphics.drawImage(this.splashImage, screenWidth >> 1, 0, 17);
                    }

                    this.splashReady = true;
                }
                break;
            case 999:
                graphics.drawImage(this.logoFrames[this.logoIndex], screenWidth >> 1, screenHeight >> 1, 3);
                // The logo timer starts at the first paint rather than at the state change, so the
                // full delay is visible on screen.
                if (this.logoStartTime == 0L) {
                    this.logoStartTime = System.currentTimeMillis();
                }
                break;
        }
        // soft key labels
        if (stringIds != null) {
            BitmapFont.setGraphics(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            this.currentFont = this.smallFont;
            // Anchors 36 and 40 place the labels at the bottom-left and bottom-right corners, 2
            // pixels in from the edges.
            if (this.leftLabel != -1) {
                this.currentFont.drawString(StringTable.getString(stringIds[this.leftLabel]), 2, screenHeight - 2, 36);
            }

            if (this.rightLabel != -1) {
                this.currentFont.drawString(StringTable.getString(stringIds[this.rightLabel]), screenWidth - 2, screenHeight - 2, 40);
            }
        }
    }

    /**
     * Draws one frame of the current game phase and advances frame and phase itself, queuing
     * sounds at fixed frames. Phases 0 to 8 each end by resetting frame, preparing the next
     * phase's text or sizes and returning; phase 9 repeats until the user leaves. Shifts bind
     * looser than minus here, so (screenWidth - tileWidth >> 1) is the centring offset, e.g. (240
     * - 120) / 2 = 60.
     */
    private void drawStateFrame(Graphics graphics) {
        // Height of the two stacked tiles plus a 2-pixel gap.
        int rowHeight = (this.tileHeight << 1) + 2;
        int halfSegments = this.segmentCount / 2;
        switch (this.phase) {
            case 0:
                // Both corner boxes grow by a tenth of the tile per paint until clamped. With a
                // 120 x 60 tile they grow by 12 x 6 and reach full size after 10 paints.
                this.fillWidth += this.tileWidth / 10;
                this.fillHeight += this.tileHeight / 10;
                if (this.fillHeight > this.tileHeight) {
                    this.fillHeight = this.tileHeight;
                }

                if (this.fillWidth > this.tileWidth) {
                    this.fillWidth = this.tileWidth;
                }

                // Each colour channel scales with fillWidth / tileWidth, so the pink box brightens
                // from black as it grows.
                graphics.setColor((255 * this.fillWidth) / this.tileWidth, (118 * this.fillWidth) / this.tileWidth, (228 * this.fillWidth) / this.tileWidth);
                drawBorder(graphics, screenWidth - this.tileWidth >> 1, screenHeight - rowHeight >> 1, this.fillWidth, this.fillHeight, this.borderThickness);
                graphics.setColor((41 * this.fillWidth) / this.tileWidth, (184 * this.fillWidth) / this.tileWidth, (255 * this.fillWidth) / this.tileWidth);
                // The blue box is anchored at the bottom-right corner of the row, so it grows
                // toward the pink one from the opposite corner.
                drawBorder(graphics, (screenWidth - this.tileWidth >> 1) + this.tileWidth - this.fillWidth, (screenHeight - rowHeight >> 1) + rowHeight - this.fillHeight,
                        this.fillWidth, this.fillHeight, this.borderThickness);
                if (this.fillWidth == this.tileWidth) {
                    this.frame = 0;
                    this.phase++;
                    this.currentFont = this.highlightFont;
                    // The wrap width is tileHeight - 4 because phase 1 draws these lines rotated
                    // across the tile.
                    this.currentLines = this.currentFont.wrapText(this.infoText, this.tileHeight - 4);
                    return;
                }
                break;
            case 1: {
                int pulse;
                // stepCounter is 0 outside the 72-paint hold, so pulse is 0 and the background
                // stays black; during the hold, sound 1 is queued at stepCounter 1 and 37.
                if ((pulse = this.stepCounter % (this.stepFrames << 1)) == 1) {
                    queueSimpleCommand(1, 1);
                }

                // At frame 36 the result is chosen if any key was pressed since the game started;
                // otherwise frame goes back to 0 and the first stretch repeats until a key
                // arrives.
                if (this.frame == this.stepFrames * (this.pulseCount >> 1)) {
                    if (this.inputAction != -1) {
                        // nextInt() % 110 lies in -109..109, the sign flip gives 0..109 and the
                        // subtraction gives -10..99.
                        this.matchPercent = random.nextInt() % 110;
                        if (this.matchPercent < 0) {
                            this.matchPercent = -this.matchPercent;
                        }
                        this.matchPercent -= 10;
                        // For options 2 and 3, digits 2, 5, 6, 8 and 9 (actions 12 to 19) force
                        // values that hit each result band exactly: 23, 50, 69, -8 and 99.
                        switch (this.selectedOption) {
                            case 2:
                            case 3:
                                switch (this.inputAction) {
                                    case 12:
                                        this.matchPercent = 23;
                                        break;
                                    case 15:
                                        this.matchPercent = 50;
                                        break;
                                    case 16:
                                        this.matchPercent = 69;
                                        break;
                                    case 18:
                                        this.matchPercent = -8;
                                        break;
                                    case 19:
                                        this.matchPercent = 99;
                                        break;
                                }
                                break;
                        }

                        // Bands: below 23 gives tier 4, 23 to 49 tier 3, 50 to 68 tier 2, 69 to 79
                        // tier 1 and 80 or more tier 0. For example 50 gives tier 2.
                        if (this.matchPercent < 23) {
                            this.resultTier = 4;
                        } else if (this.matchPercent < 50) {
                            this.resultTier = 3;
                        } else if (this.matchPercent < 69) {
                            this.resultTier = 2;
                        } else if (this.matchPercent < 80) {
                            this.resultTier = 1;
                        } else {
                            this.resultTier = 0;
                        }

                        // Jumping to frame 37 starts the hold at the end of this method, where
                        // frame stays for 4 * 18 = 72 paints.
                        this.frame = this.stepFrames * (this.pulseCount >> 1) + 1;
                    } else {
                        this.frame = 0;
                    }
                }

                // Sound 0 is queued when the tiles switch from text to sprites at frame 54.
                if (this.frame == this.repeatCount * this.stepFrames) {
                    queueSimpleCommand(1, 0);
                }

                int backgroundColor = 16742116;
                // Picks blue for the first 36 hold paints and pink for the next 36, matching the
                // two sound starts.
                if (this.stepCounter / (this.stepFrames << 1) % 2 == 0) {
                    backgroundColor = 2734335;
                }

                // Folds pulse into a triangle, 0 up to 18 and back, so the background fades in and
                // out.
                if (pulse >= this.stepFrames) {
                    pulse = (this.stepFrames << 1) - pulse;
                }

                graphics.setColor((backgroundColor >> 16) * pulse / this.stepFrames, ((backgroundColor >> 8) & 255) * pulse / this.stepFrames,
                        (backgroundColor & 255) * pulse / this.stepFrames);
                graphics.fillRect(0, 0, screenWidth, screenHeight + 16);
                // Triangle wave over 32 paints peaking at 16, used to pulse the tile fill colours.
                int glow = this.frame % ((this.stepFrames << 1) - 4);
                int leftColor = 16742116;
                if (glow >= this.stepFrames - 2) {
                    glow = (this.stepFrames << 1) - 4 - glow;
                }

                int leftX = screenWidth - this.tileWidth >> 1;
                int leftY = screenHeight - rowHeight >> 1;
                graphics.setColor(glow * 255 / this.stepFrames, glow * 118 / this.stepFrames, glow * 228 / this.stepFrames);
                graphics.fillRect(leftX, leftY, this.fillWidth, this.fillHeight);
                // After the reveal frame, both borders blink: frame % 4 folds to 0, 1, 2, 1, so
                // the channels run at 0, half and full strength.
                if (this.frame > this.stepFrames * this.repeatCount) {
                    int blink;
                    if ((blink = this.frame % 4) > 1) {
                        blink = 4 - blink;
                    }

                    leftColor = (blink * 255 / 2 << 16) + (blink * 118 / 2 << 8) + blink * 228 / 2;
                }

                graphics.setColor(leftColor);
                drawBorder(graphics, leftX, leftY, this.fillWidth, this.fillHeight, this.borderThickness);
                if (this.frame > this.stepFrames * this.repeatCount) {
                    graphics.drawImage(this.blueSprite, leftX, leftY, 20);
                } else {
                    this.currentFont = this.highlightFont;
                    // text drawn rotated
                    BitmapFont.rotation = 1;
                    int lineStep = this.currentFont.getHeight() + 2;
                    // While rotated, the drawString coordinates are swapped: the first one comes
                    // from the vertical tile position and the second from the screen width.
                    int textX = leftY + (this.tileHeight >> 1);
                    int textY = (screenWidth >> 1) + lineStep;

                    for (int i = 0; i < this.currentLines.length; i++) {
                        this.currentFont.drawString(this.currentLines[i], textX, textY - i * lineStep, 3);
                    }

                    // Reset after each rotated block so the rotation flag does not carry over to
                    // later text.
                    BitmapFont.rotation = 0;
                }

                // Same corner anchoring as in phase 0: the blue box sits at the bottom-right of
                // the row.
                int rightX = (screenWidth - this.tileWidth >> 1) + this.tileWidth - this.fillWidth;
                int rightY = (screenHeight - rowHeight >> 1) + rowHeight - this.fillHeight;
                graphics.setColor(glow * 41 / this.stepFrames, glow * 184 / this.stepFrames, glow * 255 / this.stepFrames);
                graphics.fillRect(rightX, rightY, this.fillWidth, this.fillHeight);
                int rightColor = 2734335;
                if (this.frame > this.stepFrames * this.repeatCount) {
                    int blink;
                    if ((blink = this.frame % 4) > 1) {
                        blink = 4 - blink;
                    }

                    rightColor = (blink * 41 / 2 << 16) + (blink * 184 / 2 << 8) + blink * 255 / 2;
                }

                graphics.setColor(rightColor);
                drawBorder(graphics, rightX, rightY, this.fillWidth, this.fillHeight, this.borderThickness);
                if (this.frame > this.stepFrames * this.repeatCount) {
                    graphics.drawImage(this.rightSprite, rightX, rightY, 20);
                } else {
                    this.currentFont = this.highlightFont;
                    // The blue tile's text uses rotation 3, the pink tile's rotation 1, so the two
                    // blocks face opposite ways.
                    BitmapFont.rotation = 3;
                    int lineStep = this.currentFont.getHeight() + 2;
                    int textX = (screenHeight - rowHeight >> 1) + (this.tileHeight >> 1);
                    int textY = (screenWidth >> 1) + lineStep;

                    for (int i = 0; i < this.currentLines.length; i++) {
                        this.currentFont.drawString(this.currentLines[i], textX, textY - i * lineStep, 3);
                    }

                    BitmapFont.rotation = 0;
                }

                // During the hold this returns before frame advances, so the reveal frame is drawn
                // again until stepCounter reaches 72.
                if (this.frame == this.stepFrames * (this.pulseCount >> 1) + 1) {
                    ++this.stepCounter;
                    if (this.stepCounter < 4 * this.stepFrames) {
                        return;
                    }
                }

                this.stepCounter = 0;
                frame++;
                // Phase 1 ends at frame 90 and queues sound 3.
                if (this.frame == this.stepFrames * this.pulseCount) {
                    this.phase++;
                    this.frame = 0;
                    queueSimpleCommand(1, 3);
                    return;
                }
                break;
            }
            case 2: {
                // The left sprite is a horizontal strip of tileWidth-wide cells; drawing it
                // shifted by tileWidth * (step + 1) inside a tile-sized clip shows cell step + 1.
                int step = this.frame / this.frameScale;
                int spacing = 10 + this.tileHeight / 2;
                int topX = screenWidth - this.tileWidth >> 1;
                // The two sprites move apart vertically by spacing * (step + 1) / 7 per step, with
                // spacing = 10 + tileHeight / 2.
                int topY = screenHeight / 2 + 10 - spacing * (step + 1) / this.segmentCount - this.tileGap / 2;
                graphics.setClip(topX, topY, this.tileWidth, this.tileWidth);
                graphics.drawImage(this.leftSprite, topX - this.tileWidth * (step + 1), topY, 20);
                int bottomX = screenWidth - this.tileWidth >> 1;
                int bottomY = (screenHeight - rowHeight >> 1) + spacing * (step + 1) / this.segmentCount;
                graphics.setClip(bottomX, bottomY, this.tileWidth, this.tileWidth);
                graphics.drawImage(this.blueSprite, bottomX, bottomY, 20);
                this.frame = this.frame + 1;
                // After 7 paints the phase ends, and the fill size doubles so that phase 3 can
                // shrink a frame down onto the card.
                if (this.frame >= this.segmentCount * this.frameScale) {
                    this.frame = 0;
                    this.phase++;
                    this.fillHeight = this.tileHeight << 1;
                    this.fillWidth = this.tileWidth << 1;
                    return;
                }
                break;
            }
            case 3: {
                // The card strip is shown from cell 6 downward; phases 4 and 5 continue from cell
                // 3 to cell 0.
                int endStep = this.segmentCount - 1 - this.frame / this.frameScale;
                int cx = screenWidth - this.tileWidth >> 1;
                int cy = screenHeight - this.tileHeight - this.tileGap >> 1;

                graphics.setClip(cx, cy, this.tileWidth, this.tileWidth);
                graphics.drawImage(this.cardSprite, cx - this.tileWidth * endStep, cy, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);

                // While the frame is larger than the tile it shrinks by a tenth per paint and
                // returns before frame advances, so cell 6 stays up. The colour factor (2w - fill)
                // / w rises from 0 to 1 as it shrinks.
                if (this.fillWidth > this.tileWidth) {
                    this.fillWidth -= this.tileWidth / 10;
                    this.fillHeight -= this.tileHeight / 10;
                    if (this.fillHeight < this.tileHeight) {
                        this.fillHeight = this.tileHeight;
                    }

                    if (this.fillWidth < this.tileWidth) {
                        this.fillWidth = this.tileWidth;
                    }

                    graphics.setColor(158 * ((this.tileWidth << 1) - this.fillWidth) / this.tileWidth, 133 * ((this.tileWidth << 1) - this.fillWidth) / this.tileWidth,
                            185 * ((this.tileWidth << 1) - this.fillWidth) / this.tileWidth);
                    drawBorder(graphics, screenWidth - this.fillWidth >> 1, screenHeight - this.fillHeight >> 1, this.fillWidth, this.fillHeight, this.borderThickness);
                    return;
                }

                graphics.setColor(158, 133, 185);
                int centerX = screenWidth >> 1;
                int centerY = screenHeight >> 1;
                // Opposite points on a circle of orbitRadius around the centre. For radius 75 at
                // frame 0: dy1 = 75 * 600 / 1000 = 45 and dx1 = 75 * 800 / 1000 = 60.
                int dy1 = this.orbitRadius * this.cosTable[this.frame] / 1000;
                int dx1 = this.orbitRadius * this.sinTable[this.frame] / 1000;
                int x1 = centerX + dx1;
                int y1 = centerY - dy1;
                int x2 = centerX - dx1;
                int y2 = centerY + dy1;
                // The second pair uses the mirrored index 6 - frame with sin negated; the four
                // points are joined by lines doubled one pixel to the right.
                int mirror = this.segmentCount - 1 - this.frame;
                int dy2 = this.orbitRadius * this.cosTable[mirror] / 1000;
                int dx2 = -this.orbitRadius * this.sinTable[mirror] / 1000;
                int x3 = centerX + dx2;
                int y3 = centerY - dy2;
                int x4 = centerX - dx2;
                int y4 = centerY + dy2;
                graphics.drawLine(x1, y1, x3, y3);
                graphics.drawLine(x1 + 1, y1, x3 + 1, y3);
                graphics.drawLine(x2, y2, x3, y3);
                graphics.drawLine(x2 + 1, y2, x3 + 1, y3);
                graphics.drawLine(x1, y1, x3, y3);
                graphics.drawLine(x2, y2, x4, y4);
                graphics.drawLine(x2 + 1, y2, x4 + 1, y4);
                graphics.drawLine(x1, y1, x4, y4);
                graphics.drawLine(x1 + 1, y1, x4 + 1, y4);
                // On frame 0, sound 0 is queued once to play three times, and the picture holds
                // for 10 paints before frames 1 and 2 follow.
                if (this.frame == 0) {
                    if (this.stepCounter == 0) {
                        queueCommand(3, 0, 3);
                    }

                    ++this.stepCounter;
                    if (this.stepCounter < 10) {
                        return;
                    }
                }

                this.frame = this.frame + 1;
                // Ends after 3 frames (cells 6, 5 and 4) and clears stepCounter for phase 4.
                if (this.frame >= halfSegments * this.frameScale) {
                    this.frame = 0;
                    this.stepCounter = 0;
                    this.phase++;
                    return;
                }
                break;
            }
            case 4: {
                int swing;
                // swing runs 0 to 18 and back over 36 frames, moving the scanner down and up the
                // card.
                if ((swing = this.frame % (this.spinStep << 1)) >= this.spinStep) {
                    swing = (this.spinStep << 1) - swing;
                }

                // At each end of a swing the scan pauses: stepCounter counts 4 paints while frame
                // stays still, then the 5th paint flips the scanner image and queues sound 2 (top)
                // or 4 (bottom).
                if (this.frame < 5 * this.spinStep && swing % this.spinStep == 0) {
                    if (this.stepCounter < 4) {
                        int stepIndex;
                        // Sound 0 marks the pauses at frames 18, 36 and 54 when they start.
                        if (this.stepCounter == 0 && (stepIndex = this.frame / this.spinStep) > 0 && stepIndex < 4) {
                            queueSimpleCommand(1, 0);
                        }

                        ++this.stepCounter;
                    } else {
                        this.stepCounter = 0;
                        if (swing == 0) {
                            this.scanSprite = this.scanDownSprite;
                            queueSimpleCommand(1, 2);
                        }

                        if (swing == this.spinStep) {
                            this.scanSprite = this.scanUpSprite;
                            queueSimpleCommand(1, 4);
                        }
                    }
                }

                // Scanner offset from the card top, e.g. (120 - 60 / 2) * 9 / 18 = 45 when
                // tileWidth is 120, tileGap is 60 and swing is 9.
                int scanOffset = (this.tileWidth - this.tileGap / 2) * swing / this.spinStep;
                int cardX = screenWidth - this.tileWidth >> 1;
                int cardY = screenHeight - this.tileWidth >> 1;
                graphics.setClip(cardX, cardY, this.tileWidth, this.tileWidth);
                graphics.drawImage(this.cardSprite, cardX - this.tileWidth * halfSegments, cardY, 20);
                // Swaps the fill to a tileHeight-wide, tileWidth-tall box, the centred region
                // where the scanner and border are drawn.
                this.fillWidth = this.tileHeight;
                this.fillHeight = this.tileWidth;
                graphics.setClip(screenWidth - this.fillWidth >> 1, cardY, this.fillWidth, this.tileWidth);
                if (this.frame < 5 * this.spinStep) {
                    graphics.drawImage(this.scanSprite, screenWidth - this.fillWidth >> 1, cardY + this.borderThickness + scanOffset, 20);
                    // When the scanner image is narrower than the box, a second copy is drawn
                    // beside it in its own clip.
                    if (this.scanSprite.getWidth() < this.fillWidth) {
                        graphics.setClip(cardX + this.tileGap / 2 + this.scanSprite.getWidth(), cardY, this.fillWidth - this.scanSprite.getWidth(), this.tileWidth);
                        graphics.drawImage(this.scanSprite, cardX + this.tileGap / 2 + this.scanSprite.getWidth(), cardY + this.borderThickness + scanOffset, 20);
                    }
                }

                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(158, 133, 185);
                drawBorder(graphics, screenWidth - this.fillWidth >> 1, screenHeight - this.fillHeight >> 1, this.fillWidth, this.fillHeight, this.borderThickness);
                int centerX = cardX + (this.tileWidth >> 1);
                int centerY = cardY + (this.tileWidth >> 1);
                int pointX = 0;
                int pointY = 0;
                if (this.frame > this.spinStep) {
                    if (this.frame < 5 * this.spinStep) {
                        int shown;
                        // One more point appears every 18 frames, counting (frame - 2) / 18: frame
                        // 20 shows 1, frame 38 shows 2 and frame 56 shows all 3.
                        if ((shown = (this.frame - 2) / this.spinStep) > 3) {
                            shown = 3;
                        }

                        for (int i = 0; i < shown; i++) {
                            // Point offset from the card centre. For pair 0 (index 3, radius 20):
                            // dy = 20 * 800 / 1000 = 16 and dx = 20 * -600 / 1000 = -12.
                            int dy = this.orbitPairs[(i << 1) + 1] * this.cosTable[this.orbitPairs[i << 1]] / 1000;
                            int dx = this.orbitPairs[(i << 1) + 1] * this.sinTable[this.orbitPairs[i << 1]] / 1000;
                            if (i != 3) {
                                pointX = centerX - dx;
                                pointY = centerY - dy;
                            }

                            // The view for a point is built only once, when it first becomes the
                            // newest point, so its random percentage stays fixed afterwards.
                            if (i == shown - 1 && this.bubbles[i] == null) {
                                int shownPercent;
                                // random.nextInt() % 10 adds -9..9 around matchPercent, and the
                                // result is clamped to -10..100.
                                if ((shownPercent = this.matchPercent + random.nextInt() % 10) < -10) {
                                    shownPercent = -10;
                                }

                                if (shownPercent > 100) {
                                    shownPercent = 100;
                                }

                                this.bubbles[i] = new LineSweepView(pointX, pointY, 30, 12, i % 2 != 0, String.valueOf(shownPercent) + "%");
                            }

                            if (this.bubbles[i] != null) {
                                this.bubbles[i].draw(graphics);
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                            }

                            // Each round marker is drawn on alternate frames, offset by its index,
                            // so the markers blink out of step.
                            if ((this.frame + i) % 2 == 0) {
                                graphics.drawImage(this.roundSprite, pointX, pointY, 3);
                            }
                        }
                    } else if (this.frame < this.spinStep << 3) {
                        int linked = this.frame / this.spinStep - 4;
                        int progress = this.frame % this.spinStep;

                        for (int i = 0; i < 3; i++) {
                            int pair = i;
                            int dy = this.orbitPairs[(pair << 1) + 1] * this.cosTable[this.orbitPairs[pair << 1]] / 1000;
                            int fromX = centerX - this.orbitPairs[(pair << 1) + 1] * this.sinTable[this.orbitPairs[pair << 1]] / 1000;
                            int fromY = centerY - dy;
                            if (i != 3 && i < linked) {
                                if (i == 2) {
                                    pair = 0;
                                } else {
                                    pair++;
                                }

                                int nextDy = this.orbitPairs[(pair << 1) + 1] * this.cosTable[this.orbitPairs[pair << 1]] / 1000;
                                int toX = centerX - this.orbitPairs[(pair << 1) + 1] * this.sinTable[this.orbitPairs[pair << 1]] / 1000;
                                int toY = centerY - nextDy;
                                // The newest link grows toward its end point, e.g. at frame 99
                                // linked is 1 and progress 9, so the line reaches halfway from
                                // point 0 to point 1.
                                if (i == linked - 1 && i != 3) {
                                    toX = fromX + (toX - fromX) * progress / this.spinStep;
                                    toY = fromY + (toY - fromY) * progress / this.spinStep;
                                }

                                // Five offset lines in a plus pattern give a 3-pixel-wide green
                                // stroke.
                                graphics.setColor(1376020);
                                graphics.drawLine(fromX - 1, fromY, toX - 1, toY);
                                graphics.drawLine(fromX, fromY - 1, toX, toY - 1);
                                graphics.drawLine(fromX, fromY, toX, toY);
                                graphics.drawLine(fromX, fromY + 1, toX, toY + 1);
                                graphics.drawLine(fromX + 1, fromY, toX + 1, toY);
                            }

                            if ((this.frame + i) % 2 == 0) {
                                graphics.drawImage(this.roundSprite, fromX, fromY, 3);
                            }
                        }

                        // At frames 90, 108 and 126, frame holds for 3 paints, with sound 1 queued
                        // on the first paint and sound 3 on the third; the third also advances
                        // frame itself.
                        if (this.frame % this.spinStep == 0) {
                            if (this.stepCounter == 0) {
                                queueSimpleCommand(1, 1);
                            }

                            ++this.stepCounter;
                            if (this.stepCounter < 3) {
                                return;
                            }

                            queueSimpleCommand(1, 3);
                            this.stepCounter = 0;
                            ++this.frame;
                            return;
                        }
                    }
                }

                // During a scanner pause stepCounter is non-zero, which keeps frame in place.
                if (this.stepCounter == 0) {
                    ++this.frame;
                }

                if (this.frame == this.spinStep << 3) {
                    this.frame = 0;
                    this.phase++;
                    // At frame 144 the panel text is wrapped to fit a panel and sound 1 starts
                    // looping for phase 5.
                    this.currentLines = this.baseFont.wrapText(StringTable.getString(29), panelWidth - 4);
                    queueSimpleCommand(2, 1);
                    return;
                }
                break;
            }
            case 5: {
                // The card steps from cell 3 to cell 0; once frame passes 3 the step stays at 0
                // and isFinal turns on.
                int currentStep = halfSegments - this.frame / this.frameScale;
                boolean isFinal = false;
                if (currentStep < 0) {
                    isFinal = true;
                    currentStep = 0;
                }

                int cardX = screenWidth - this.tileWidth >> 1;
                // The card rises toward the top. With a 320-pixel screen and 120-pixel tile, y
                // goes 100 * 3 / 6 = 50, then 33, 16 and finally 0.
                int cardY = (screenHeight - this.tileWidth >> 1) * currentStep / 6;
                graphics.setClip(cardX, cardY, this.tileWidth, this.tileWidth);
                graphics.drawImage(this.cardSprite, cardX - this.tileWidth * currentStep, cardY, 20);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int centerX = cardX + (this.tileWidth >> 1);
                int centerY = cardY + (this.tileWidth >> 1);
                graphics.setColor(158, 133, 185);
                int frameY;
                if (isFinal) {
                    frameY = cardY + (this.tileGap >> 1);
                    drawBorder(graphics, cardX, frameY, this.tileWidth, this.tileHeight, this.borderThickness);
                } else {
                    frameY = centerY;
                    int mirror = this.segmentCount - 1 - currentStep;
                    int dy1 = this.orbitRadius * this.cosTable[mirror] / 1000;
                    int dx1 = this.orbitRadius * this.sinTable[mirror] / 1000;
                    int x1 = centerX + dx1;
                    int y1 = frameY - dy1;
                    int x2 = centerX - dx1;
                    int y2 = frameY + dy1;
                    // back equals currentStep, so the two point pairs come from indices
                    // currentStep and 6 - currentStep.
                    int back = this.segmentCount - 1 - mirror;
                    int dy2 = this.orbitRadius * this.cosTable[back] / 1000;
                    int dx2 = -this.orbitRadius * this.sinTable[back] / 1000;
                    int x3 = centerX + dx2;
                    int y3 = frameY - dy2;
                    int x4 = centerX - dx2;
                    int y4 = frameY + dy2;
                    graphics.drawLine(x1, y1, x3, y3);
                    graphics.drawLine(x1 + 1, y1, x3 + 1, y3);
                    graphics.drawLine(x2, y2, x3, y3);
                    graphics.drawLine(x2 + 1, y2, x3 + 1, y3);
                    graphics.drawLine(x1, y1, x3, y3);
                    graphics.drawLine(x2, y2, x4, y4);
                    graphics.drawLine(x2 + 1, y2, x4 + 1, y4);
                    graphics.drawLine(x1, y1, x4, y4);
                    graphics.drawLine(x1 + 1, y1, x4 + 1, y4);
                }

                int orbitX = centerX - (this.markThickness >> 1);

                for (int i = 0; i < 3; i++) {
                    int turn = halfSegments - currentStep;
                    int pair = i;
                    // The points turn by one table index per step; adding the table length keeps
                    // the index non-negative, e.g. (3 - 3 + 12) % 12 = 0.
                    int angleIdx = (this.orbitPairs[pair << 1] - turn + this.cosTable.length) % this.cosTable.length;
                    int dy = this.orbitPairs[(pair << 1) + 1] * this.cosTable[angleIdx] / 1000;
                    int dx = this.orbitPairs[(pair << 1) + 1] * this.sinTable[angleIdx] / 1000;
                    if (i != 3) {
                        int fromX = orbitX - dx;
                        int fromY = centerY - dy;
                        if (i == 2) {
                            pair = 0;
                        } else {
                            pair++;
                        }

                        int nextIdx = (this.orbitPairs[pair << 1] - turn + this.cosTable.length) % this.cosTable.length;
                        int nextDy = this.orbitPairs[(pair << 1) + 1] * this.cosTable[nextIdx] / 1000;
                        int toX = orbitX - this.orbitPairs[(pair << 1) + 1] * this.sinTable[nextIdx] / 1000;
                        int toY = centerY - nextDy;
                        graphics.setColor(1376020);
                        graphics.drawLine(fromX - 1, fromY, toX - 1, toY);
                        graphics.drawLine(fromX, fromY - 1, toX, toY - 1);
                        graphics.drawLine(fromX, fromY, toX, toY);
                        graphics.drawLine(fromX, fromY + 1, toX, toY + 1);
                        graphics.drawLine(fromX + 1, fromY, toX + 1, toY);
                        if ((this.frame + i) % 2 == 0) {
                            graphics.drawImage(this.roundSprite, fromX, fromY, 3);
                        }
                    }
                }

                // frame is advanced here, before the final panels test its new value.
                ++this.frame;
                if (isFinal) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(2734335);
                    // Two panels of panelWidth x 90 sit side by side under the card, 5 pixels
                    // either side of the centre: blue on the left, pink on the right.
                    int panelX = (screenWidth >> 1) - panelWidth - 5;
                    int panelY = frameY + this.tileHeight + 6;
                    graphics.setClip(panelX, panelY, panelWidth, panelHeight);
                    // Until frame 30 the wrapped text blinks on even frames; after that, the
                    // message image scrolls up 16 pixels per paint.
                    if (this.frame > 30 * this.frameScale) {
                        // The scroll wraps every 160 pixels, and Java's % keeps the sign. At frame
                        // 35, (35 - 40) << 4 = -80, so the image sits 80 pixels below the panel
                        // top and rises. Past 60, a second copy 160 pixels lower fills the gap.
                        int scroll = ((this.frame - 30 * this.frameScale - 10) << 4) % 160;
                        graphics.drawImage(this.blueMessage, panelX, panelY - scroll, 20);
                        if (scroll > 60) {
                            graphics.drawImage(this.blueMessage, panelX, panelY + (160 - scroll), 20);
                        }
                    } else if (this.frame % 2 == 0) {
                        int lineY = panelY + (panelHeight - this.currentLines.length * this.baseFont.getHeight()) / 2;

                        for (int i = 0; i < this.currentLines.length; i++) {
                            this.baseFont.drawString(this.currentLines[i], panelX + 4, lineY, 20);
                            lineY += this.baseFont.getHeight();
                        }
                    }

                    drawBorder(graphics, panelX, panelY, panelWidth, panelHeight, 2);
                    graphics.setColor(16742116);
                    panelX = (screenWidth >> 1) + 5;
                    // The clip is set again because drawBorder resets it to the whole screen.
                    graphics.setClip(panelX, panelY, panelWidth, panelHeight);
                    // Sound 5 is queued once, when the panels switch from text to images.
                    if (this.frame == 30 * this.frameScale) {
                        queueSimpleCommand(1, 5);
                    }

                    if (this.frame > 30 * this.frameScale) {
                        int scroll = ((this.frame - 30 * this.frameScale - 10) << 4) % 160;
                        graphics.drawImage(this.redMessage, panelX, panelY - scroll, 20);
                        if (scroll > 60) {
                            graphics.drawImage(this.redMessage, panelX, panelY + (160 - scroll), 20);
                        }
                    } else if (this.frame % 2 == 0) {
                        int lineY = panelY + (panelHeight - this.currentLines.length * this.baseFont.getHeight()) / 2;

                        for (int i = 0; i < this.currentLines.length; i++) {
                            this.baseFont.drawString(this.currentLines[i], panelX + 4, lineY, 20);
                            lineY += this.baseFont.getHeight();
                        }
                    }

                    drawBorder(graphics, panelX, panelY, panelWidth, panelHeight, 2);
                }

                // After 100 paints the confirm text is wrapped, sound 6 starts looping and the
                // progress phase begins.
                if (this.frame > 100 * this.frameScale) {
                    this.currentFont = this.highlightFont;
                    this.textLines = this.currentFont.wrapText(this.confirmText, screenWidth - 10);
                    queueSimpleCommand(2, 6);
                    this.frame = 0;
                    this.phase++;
                    return;
                }
                break;
            }
            case 6: {
                graphics.setColor(1376020);
                int lineY = 5;
                this.currentFont = this.highlightFont;

                for (int i = 0; i < this.textLines.length; i++) {
                    this.currentFont.drawString(this.textLines[i], screenWidth >> 1, lineY, 17);
                    lineY += this.currentFont.getHeight() + 4;
                }

                // The bar is screenWidth - 10 wide, 20 high, and ends 30 pixels above the bottom;
                // it fills in green in proportion to frame / progressMax.
                int barWidth = screenWidth - 10;
                int barY = screenHeight - 20 - 20 - 10;
                drawBorder(graphics, 5, barY, barWidth, 20, 2);
                graphics.fillRect(5, barY, barWidth * this.frame / this.progressMax, 20);
                graphics.setColor(16711680);
                // The number is re-rolled every paint for frames 0 to 14, every 2nd for 15 to 29,
                // and so on, so it settles as the bar fills.
                if (this.frame % (this.frame / 15 + 1) == 0) {
                    // The random spread narrows as frame grows: at frame 0 it is % 110 (up to
                    // ±109), at frame 99 it is % 11 (up to ±10). It is then added to matchPercent
                    // and clamped to -10..99.
                    this.percentValue = random.nextInt() % (10 + 100 / (this.frame + 1));
                    this.percentValue = this.matchPercent + this.percentValue;
                    if (this.percentValue < -10) {
                        this.percentValue = -10;
                    }

                    if (this.percentValue > 99) {
                        this.percentValue = 99;
                    }
                }

                this.currentFont = this.numberFont;
                this.currentFont.drawString(String.valueOf(this.percentValue) + "%", screenWidth >> 1, (screenHeight >> 1) + 6, 33);
                this.frame = this.frame + 1;
                if (this.frame > this.progressMax) {
                    this.frame = 0;
                    this.currentFont = this.highlightFont;
                    this.textLines = this.currentFont.wrapText(this.resultText, screenWidth - 10);
                    // After 101 paints the result text is shown and sound 7 is queued to play 12
                    // times.
                    queueCommand(3, 7, 12);
                    this.phase++;
                    return;
                }
                break;
            }
            case 7: {
                graphics.setColor(16711680);
                int lineY = 5;
                this.currentFont = this.highlightFont;

                for (int i = 0; i < this.textLines.length; i++) {
                    this.currentFont.drawString(this.textLines[i], screenWidth >> 1, lineY, 17);
                    lineY += this.currentFont.getHeight() + 4;
                }

                this.currentFont = this.counterFont;
                // The final matchPercent is drawn large in red, vertically centred.
                this.currentFont.drawString(String.valueOf(this.matchPercent) + "%", screenWidth >> 1, (screenHeight - this.currentFont.getHeight()) >> 1, 17);
                ++this.frame;
                if (this.frame > 60) {
                    this.frame = 0;
                    // Every 61 paints, options 0 and 2 move on to the closing text with sound 6
                    // looping; options 1 and 3 keep repeating this phase.
                    if (this.selectedOption % 2 == 0) {
                        this.currentFont = this.largeFont;
                        this.currentLines = this.currentFont.wrapText(StringTable.getString(37), screenWidth - 10);
                        this.phase++;
                        queueSimpleCommand(2, 6);
                        return;
                    }
                }
                break;
            }
            case 8: {
                int color = 1376020;
                this.currentFont = this.largeFont;
                // With progressMax 100 the text fades in over frames 0 to 19 and out over 81 to
                // 100.
                int fadeIn = this.progressMax / 5;
                int fadeOut = this.progressMax - fadeIn;
                int lineHeight = this.currentFont.getHeight() + 4;
                int y = screenHeight - this.currentLines.length * lineHeight >> 1;
                if (this.frame < fadeIn) {
                    // The red channel is just frame (fadeIn * frame / fadeIn), so at frame 10 the
                    // colour is (10, 127, 12), rising toward the green 1376020. At the same time y
                    // slides from 0 to the centred position.
                    color = (fadeIn * this.frame / fadeIn << 16) + (255 * this.frame / fadeIn << 8) + 25 * this.frame / fadeIn;
                    y = y * this.frame / fadeIn;
                }

                if (this.frame > fadeOut) {
                    color = (fadeIn * (this.progressMax - this.frame) / fadeIn << 16) + (255 * (this.progressMax - this.frame) / fadeIn << 8)
                            + 25 * (this.progressMax - this.frame) / fadeIn;
                    // While fading out, y moves the rest of the way toward the bottom edge, e.g.
                    // halfway by frame 90.
                    y += (screenHeight - y) * (this.frame - fadeOut) / fadeIn;
                }

                graphics.setColor(color);

                for (int i = 0; i < this.currentLines.length; i++) {
                    this.currentFont.drawString(this.currentLines[i], screenWidth >> 1, y, 17);
                    y += lineHeight;
                }

                this.frame = this.frame + 1;
                if (this.frame > this.progressMax) {
                    this.currentFont = this.largeFont;
                    // Phase 9 shows the verdict string 38 + resultTier, so tiers 0 to 4 use
                    // strings 38 to 42.
                    this.currentLines = this.currentFont.wrapText(StringTable.getString(38 + this.resultTier), screenWidth - 10);
                    this.frame = 0;
                    this.phase++;
                    queueCommand(3, 7, 12);
                    return;
                }
                break;
            }
            case 9: {
                graphics.setColor(16711680);
                // The verdict is red and flashes white every 4th paint; this phase has no end, and
                // only the exit key in run leaves it.
                if (this.frame % 4 == 0) {
                    graphics.setColor(16777215);
                }

                this.currentFont = this.largeFont;
                int lineHeight = this.currentFont.getHeight() + 4;
                int y = screenHeight - this.currentLines.length * lineHeight >> 1;

                for (int i = 0; i < this.currentLines.length; i++) {
                    this.currentFont.drawString(this.currentLines[i], screenWidth >> 1, y, 17);
                    y += lineHeight;
                }

                this.frame = this.frame + 1;
                break;
            }
        }
    }

    /**
     * The first argument is ignored. This always queues action 3, which run() plays as sample
     * sound, loopCount times.
     */
    private static void queueCommand(int unused, int sound, int loopCount) {
        pendingAction = 3;
        pendingSound = sound;
        pendingLoopCount = loopCount;
    }

    /**
     * In run's game state, action -1 stops all sounds, 1 plays the sound once, 2 loops it until
     * stopped and 3 plays it pendingLoopCount times; pendingLoopCount is left unchanged here.
     */
    private static void queueSimpleCommand(int action, int sound) {
        pendingAction = action;
        pendingSound = sound;
    }

    /**
     * Draws a titled, bordered list box from currentLines. In manual mode, lines from firstVisible
     * are drawn left-aligned with a scrollbar. In scrolling mode, lines are centred and positioned
     * by scrollOffset.
     */
    private void drawScrollList(Graphics graphics, String title) {
        this.currentFont = this.highlightFont;
        graphics.setColor(16742116);
        this.currentFont.drawString(title, screenWidth >> 1, 2, 17);
        graphics.setColor(16742116);
        int boxHeight = this.listHeight + 10;
        drawBorder(graphics, 0, 25, screenWidth, boxHeight, 4);
        // The scrollbar appears only when the lines do not fit and the list is not auto-scrolling.
        if (this.visibleCount < this.currentLines.length && !this.scrolling) {
            graphics.setColor(16777215);
            int barX = screenWidth - 4 - 6;
            int barHeight = boxHeight - 8 - 3;
            graphics.drawRect(barX, 30, 4, barHeight);
            barHeight -= 4;
            // Thumb size is proportional but at least 5 pixels. On a 320-pixel screen with a
            // 14-pixel font: listHeight 260, track 255, 16 visible of 40 lines, so the thumb is
            // 255 * 16 / 40 = 102.
            int barThumbHeight = barHeight * this.visibleCount / this.currentLines.length;
            if (barThumbHeight < 5) {
                barThumbHeight = 5;
            }

            // The thumb travels over the track minus its own height; continuing the example,
            // firstVisible 24 gives 24 * 153 / 24 = 153, the bottom. The divisor is positive
            // because this branch requires more lines than visibleCount.
            int offset = this.firstVisible * (barHeight - barThumbHeight) / (this.currentLines.length - this.visibleCount);
            graphics.drawLine(barX + 2, offset + 32, barX + 2, offset + 32 + barThumbHeight);
        }

        graphics.setColor(2734335);
        int y = 32;
        this.currentFont = this.smallFont;
        // The clip keeps the lines inside the box while partial rows scroll in.
        graphics.setClip(5, 30, screenWidth - 9, this.listHeight);
        this.currentFont.setHighlightColor(16742116);
        int extraLines = 0;
        int scrollPixelOffset = 0;
        int anchor = 20;
        int textX = 8;
        int startIndex = 0;
        if (this.scrolling) {
            // Integer division truncates toward zero, so a negative offset gives a negative first
            // row. For example, -260 with a 14-pixel font gives row -18 and a remainder of -8,
            // which pushes the text 8 pixels lower.
            this.firstVisible = this.scrollOffset / this.currentFont.getHeight();
            scrollPixelOffset = this.scrollOffset % this.currentFont.getHeight();
            extraLines = 2;
            anchor = 17;
            textX = screenWidth >> 1;
            // Negative indices are iterated only to advance y, leaving empty rows above the first
            // line as it enters from the bottom.
            if (this.firstVisible < 0) {
                startIndex = this.firstVisible;
            }
        }

        // Scrolling mode draws 2 extra rows so lines partly below the box still show while moving.
        for (int i = startIndex; i < this.currentLines.length && i < this.firstVisible + this.visibleCount + extraLines; i++) {
            if (i >= 0) {
                // Lines above the first visible one go to skipLine instead of being drawn and do
                // not advance y.
                if (i < this.firstVisible) {
                    this.currentFont.skipLine();
                    continue;
                }
                this.currentFont.drawString(this.currentLines[i], textX, y - scrollPixelOffset, anchor);
            }

            y += this.currentFont.getHeight() + 2;
        }

        this.currentFont.resetStyle();
    }

    /**
     * The clip is reset to the whole screen first, so a caller that drew under a narrower clip
     * must set it again afterwards. Each ring is inset by one pixel.
     */
    private static void drawBorder(Graphics graphics, int x, int y, int width, int height, int thickness) {
        graphics.setClip(0, 0, screenWidth, screenHeight);

        for (int i = 0; i < thickness; i++) {
            graphics.drawRect(x + i, y + i, width - 1 - (i << 1), height - 1 - (i << 1));
        }
    }

    /**
     * Draws shadowColor at four one-pixel offsets and then the face in textColor on top, giving a
     * one-pixel outline. The face has to be drawn last.
     */
    private static void drawShadowText(Graphics graphics, BitmapFont font, String text, int x, int y, int anchor, int textColor, int shadowColor) {
        graphics.setColor(shadowColor);
        font.drawString(text, x + 1, y, anchor);
        font.drawString(text, x - 1, y, anchor);
        font.drawString(text, x, y + 1, anchor);
        font.drawString(text, x, y - 1, anchor);
        graphics.setColor(textColor);
        font.drawString(text, x, y, anchor);
    }

    /**
     * Restores the settings, shows the logo, then runs the main loop until running is cleared. The
     * loop handles input for the current state, repaints synchronously and sleeps to fill about 50
     * ms per frame. Settings are saved once the loop ends.
     */
    public final void run() {
        Display.getDisplay(midlet);
        RecordStore store = null;
        try {
            // A missing store or record throws and leaves the defaults. Byte 0 holds the option
            // and byte 1 the language.
            store = RecordStore.openRecordStore("FINGERPRINT", false);
            byte[] data = store.getRecord(1);
            this.selectedOption = data[0];
            this.language = data[1];
            this.dataLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // An opened store is closed again, whether or not its record could be read.
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        // Texts are built before any state is entered, because the language read above selects
        // them and the menu and labels use them.
        loadTexts();
        changeState(999);

        try {
            // Any exception from the backlight call is swallowed so start-up goes on.
            DeviceControl.setLights(0, 1000);
        } catch (Exception e) {
        }

        while (this.running) {
            long frameStart = System.currentTimeMillis();
            try {
                switch (this.state) {
                    // In the menu, the left soft key or fire runs the selected item's mapped
                    // state, the right soft key exits, and up and down move the selection, clamped
                    // to the list ends.
                    case 1:
                        switch (this.pressedKey) {
                            case 1:
                            case 7:
                                changeState(this.menuActions[this.selectedIndex]);
                                break;
                            case 2:
                                changeState(7);
                                break;
                            case 3:
                                --this.selectedIndex;
                                if (this.selectedIndex < 0) {
                                    this.selectedIndex = 0;
                                }
                                break;
                            case 4:
                                ++this.selectedIndex;
                                if (this.selectedIndex >= this.menuItems.length) {
                                    this.selectedIndex = this.menuItems.length - 1;
                                }
                                break;
                        }
                        break;
                    case 2:
                        // Sounds are started from this thread rather than from paint; the command
                        // is cleared after handling so each one plays once.
                        switch (pendingAction) {
                            case -1:
                                stopAllSounds();
                                break;
                            case 1:
                                playSound(pendingSound, 1);
                                break;
                            case 2:
                                playSound(pendingSound, -1);
                                break;
                            case 3:
                                playSound(pendingSound, pendingLoopCount);
                        }
                        pendingAction = 0;

                        // In the game, only the right soft key does anything here, returning to
                        // the menu; other keys reach the animation through inputAction.
                        switch (this.pressedKey) {
                            case 2:
                                changeState(1);
                        }
                        break;
                    case 3:
                    case 5:
                    case 6:
                        // While auto-scrolling, only the right soft key is handled, returning to
                        // the menu.
                        if (this.scrolling) {
                            if (this.pressedKey == 2) {
                                changeState(1);
                            }

                            // Advances scrollStep pixels per 100 ms. Moving the start time forward
                            // by only 100 ms keeps leftover time, so a 130 ms gap counts 30 ms
                            // toward the next step. After the last line it restarts from below the
                            // box.
                            if (this.scrollOffset < this.currentLines.length * this.smallFont.getHeight()) {
                                if (this.scrollStartTime == 0L) {
                                    this.scrollStartTime = System.currentTimeMillis();
                                } else {
                                    long currentTime = System.currentTimeMillis();
                                    long elapsed = currentTime - this.scrollStartTime;
                                    if (elapsed > 100L) {
                                        this.scrollOffset = this.scrollOffset + this.scrollStep;
                                        this.scrollStartTime = currentTime - (elapsed - 100L);
                                    }
                                }
                            } else {
                                this.scrollOffset = -this.listHeight;
                            }
                            break;
                        }

                        // A fresh press acts at once; when no press is pending, a held key repeats
                        // on every third tick, about every 150 ms.
                        if (this.pressedKey != -1) {
                            switch (this.pressedKey) {
                                case 2:
                                    changeState(this.previousState);
                                    break;
                                case 3:
                                    --this.firstVisible;
                                    break;
                                case 4:
                                    ++this.firstVisible;
                            }
                        } else if (this.inputTick == 0) {
                            switch (this.heldKey) {
                                case 2:
                                    changeState(this.previousState);
                                    break;
                                case 3:
                                    --this.firstVisible;
                                    break;
                                case 4:
                                    ++this.firstVisible;
                            }
                        }

                        // Clamps firstVisible into 0..lines - visibleCount; when all lines fit,
                        // the upper clamp goes negative and the last check brings it back to 0.
                        if (this.currentLines.length < this.visibleCount) {
                            this.firstVisible = 0;
                        }

                        if (this.firstVisible >= this.currentLines.length - this.visibleCount) {
                            this.firstVisible = this.currentLines.length - this.visibleCount;
                        }

                        if (this.firstVisible < 0) {
                            this.firstVisible = 0;
                        }

                        ++this.inputTick;
                        this.inputTick %= 3;
                        break;
                    case 4:
                        int previousLanguage = this.language;
                        switch (this.pressedKey) {
                            case 2:
                                changeState(1);
                                break;
                            case 3:
                            case 4:
                                // Up and down both put focus on row 0.
                                this.focusedRow = 0;
                                break;
                            // Left and right change the focused row's value, clamped to the ends
                            // of its range; changing the option also restarts the wide-text
                            // scroll.
                            case 5:
                                switch (this.focusedRow) {
                                    case 0:
                                        --this.selectedOption;
                                        if (this.selectedOption < 0) {
                                            this.selectedOption = 0;
                                        }

                                        this.textScrollX = 0;
                                        break;
                                    case 1:
                                        if (this.language > 0) {
                                            --this.language;
                                        }
                                }
                                break;
                            case 6:
                                switch (this.focusedRow) {
                                    case 0:
                                        ++this.selectedOption;
                                        if (this.selectedOption >= this.optionIds.length) {
                                            this.selectedOption = this.optionIds.length - 1;
                                        }

                                        this.textScrollX = 0;
                                        break;
                                    case 1:
                                        if (this.language < languageNames.length - 1) {
                                            ++this.language;
                                        }
                                }
                        }

                        // Texts are rebuilt only when the language actually changed.
                        if (previousLanguage != this.language) {
                            loadTexts();
                        }
                        break;
                    case 10:
                        loadImages();
                        break;
                    case 999:
                        if (this.logoStartTime != 0L) {
                            long currentTime = System.currentTimeMillis();
                            long elapsed = currentTime - this.logoStartTime;
                            // Each logo frame stays up for logoDelay ms after it was first
                            // painted. After the last frame the splash state follows.
                            if (elapsed > logoDelay) {
                                if (this.logoIndex == this.logoFrames.length - 1) {
                                    changeState(10);
                                } else {
                                    ++this.logoIndex;
                                    this.logoStartTime = currentTime;
                                }
                            }
                        }
                }

                // Clearing the press here means each press is handled in at most one tick, even
                // when the state ignores it.
                this.pressedKey = -1;
                repaint();
                serviceRepaints();
                long frameTime = System.currentTimeMillis() - frameStart;
                // The sleep is skipped when a frame took 50 ms or more, so slow frames lower the
                // rate instead of piling up.
                if (frameTime < 50L) {
                    Thread.sleep(50L - frameTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // Runs once the loop ends and creates the store if needed. Record IDs start at 1, so
            // on an empty store the added record becomes record 1, which is the one run() reads at
            // start-up. Both values are stored as single bytes, and the store is closed once written.
            store = RecordStore.openRecordStore("FINGERPRINT", true);
            byte[] data = new byte[2];
            data[0] = (byte) this.selectedOption;
            data[1] = (byte) this.language;
            // An empty store gets its first record added; otherwise record 1 is overwritten.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }

        // Runs after the settings save, whether or not the save succeeded.
        midlet.notifyDestroyed();
    }

    /**
     * Rebuilds every string the screens use from StringTable; run calls it at start and whenever
     * the language changes.
     */
    private void loadTexts() {
        // The six menu entries are matched by position with menuActions, the states they open.
        this.menuItems = new String[6];
        this.menuItems[0] = StringTable.getString(1);
        this.menuItems[1] = StringTable.getString(2);
        this.menuItems[2] = StringTable.getString(3);
        // Entry 3 is a fixed literal, not a table string; its action 30 calls the launcher and
        // returns to the menu.
        this.menuItems[3] = "游戏社区";
        this.menuItems[4] = StringTable.getString(5);
        this.menuItems[5] = StringTable.getString(6);
        this.menuActions = new int[6];
        this.menuActions[0] = 2;
        this.menuActions[1] = 3;
        this.menuActions[2] = 4;
        this.menuActions[3] = 30;
        this.menuActions[4] = 6;
        this.menuActions[5] = 7;
        // The help and about texts embed '^' and '<b>'/'<b/>' markers and are passed to wrapText
        // when their screens open.
        this.helpText = "<b>1." + StringTable.getString(7) + "<b/>" + "^" + "^" + StringTable.getString(8) + "^" + "^" + "<b>2."
                + StringTable.getString(9) + "<b/>" + "^" + "^" + StringTable.getString(10);
        this.aboutText = "<b>" + StringTable.getString(23) + "<b/>^^" + StringTable.getString(24) + "^^<b>" + StringTable.getString(25) + "<b/>^"
                + StringTable.getString(26);
        this.infoText = StringTable.getString(27);
        // Soft-key label indices 0 to 6 map to string ids 43 to 49; the menu uses 0 and 5, the
        // other screens 6.
        stringIds = new int[7];
        stringIds[0] = 43;
        stringIds[1] = 44;
        stringIds[2] = 45;
        stringIds[3] = 46;
        stringIds[4] = 47;
        stringIds[5] = 48;
        stringIds[6] = 49;
        // The four selectable options show string ids 12, 14, 16 and 18; selectedOption indexes
        // this array.
        this.optionIds = new int[4];
        int[] optionValues = new int[4];
        this.optionIds[0] = 12;
        optionValues[0] = 13;
        this.optionIds[1] = 14;
        optionValues[1] = 15;
        this.optionIds[2] = 16;
        optionValues[2] = 17;
        this.optionIds[3] = 18;
        optionValues[3] = 19;
        this.confirmText = StringTable.getString(30);
        this.resultText = StringTable.getString(31);
    }

    /**
     * Called every tick in the splash state. After 2 s it moves to the menu; before that, once the
     * splash has been painted, it loads all game images once.
     */
    private void loadImages() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - this.splashStartTime > 2000L) {
            this.dataLoaded = true;
            if (this.dataLoaded) {
                changeState(1);
            } else {
                changeState(20);
            }

        } else if (this.splashReady) {
            if (this.imagesLoaded) {
                return;
            } else {
                try {
                    this.blueSprite = Image.createImage("/gf.png");
                    this.rightSprite = Image.createImage("/bf.png");
                    this.cardSprite = Image.createImage("/af.png");
                    this.leftSprite = Image.createImage("/ba.png");
                    this.scanUpSprite = Image.createImage("/Scaner_up.png");
                    this.scanDownSprite = Image.createImage("/Scaner_down.png");
                    this.scanSprite = this.scanDownSprite;
                    this.roundSprite = Image.createImage("/Round.png");
                    this.scanMessage = Image.createImage("/ScanMes.png");
                    this.blueMessage = Image.createImage("/mes_blue.png");
                    this.redMessage = Image.createImage("/mes_red.png");
                    // The blue sprite's size defines the tile. With a 120 x 60 sprite: panelWidth
                    // (120 - 10) / 2 = 55, orbitRadius 5 * 120 / 8 = 75 and tileGap 120 - 60 = 60.
                    this.tileWidth = this.blueSprite.getWidth();
                    this.tileHeight = this.blueSprite.getHeight();
                    panelWidth = this.tileWidth - 10 >> 1;
                    this.orbitRadius = 5 * this.tileWidth / 8;
                    this.tileGap = this.tileWidth - this.tileHeight;
                    // The point views get their font and background image here, before the game
                    // can create any.
                    LineSweepView.setFont(this.smallFont);
                    LineSweepView.setBackground(this.scanMessage);
                    this.imagesLoaded = true;
                } catch (IOException e) {
                    logError(e);
                }

            }
        }
    }

    /**
     * Cleans up the state being left (background, sound players, auto-scroll, splash, logo
     * frames), then switches and prepares the new state. Finally it clears the pressed and held
     * keys so the triggering key does not act again.
     */
    private void changeState(int newState) {
        this.previousState = this.state;
        this.scrollOffset = 0;
        switch (this.state) {
            case 1:
                this.backgroundImage = null;
                break;
            case 2:
                for (int i = 0; i < 8; i++) {
                    closePlayer(i);
                }
                break;
            case 6:
                this.scrolling = false;
                break;
            case 10:
                this.splashImage = null;
                break;
            case 999:
                if (this.logoFrames != null) {
                    for (int i = 0; i < this.logoFrames.length; i++) {
                        this.logoFrames[i] = null;
                    }

                    this.logoFrames = null;
                }

                this.logoIndex = 0;
                break;
        }

        // The garbage collector is requested after references to the old state's images and
        // players are dropped.
        System.gc();
        setLabels(-1, -1);
        this.textScrollX = 0;
        this.state = newState;
        // Reset on every switch so the game only reacts to keys pressed after it started.
        this.inputAction = -1;
        switch (this.state) {
            case 1:
                try {
                    this.backgroundImage = Image.createImage("/Background.png");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                this.gameActionMode = true;
                setLabels(0, 5);
                break;
            case 2:
                // The game starts only if the platform confirm call returns true; otherwise the
                // nested changeState(1) goes back to the menu, leaving previousState at 2.
                boolean confirmed = platform.ActivationDialog.confirm(midlet, this, "ACMEPLAY\u6fc0\u6d3b\uff0c\u514d\u8d39\u4f7f\u7528\u3002", "APP_ID", "1", "0", 400);
                if (!confirmed) {
                    changeState(1);
                } else {
                    // Digits are passed through raw in the game, so inputAction gets 12 to 19 for
                    // the digit keys that can force a result.
                    this.gameActionMode = false;
                    setLabels(-1, 6);
                    // The corner boxes start at zero size so phase 0 grows them from nothing.
                    this.fillWidth = this.fillHeight = 0;
                    this.stepCounter = 0;

                    try {
                        this.bubbles = new LineSweepView[3];
                    } catch (Exception e) {
                        logError(e);
                    }

                    this.phase = 0;
                    this.frame = 0;
                }
                break;
            case 3:
                // Help and about share the layout: the list box is screenHeight - 60 pixels high
                // and holds listHeight / (font height + 2) lines, e.g. 260 / 16 = 16.
                this.currentLines = this.smallFont.wrapText(this.helpText, screenWidth - 20);
                this.listHeight = screenHeight - 35 - 25;
                this.visibleCount = this.listHeight / (this.smallFont.getHeight() + 2);
                this.firstVisible = 0;
                setLabels(-1, 6);
                break;
            case 4:
                this.focusedRow = 0;
                setLabels(-1, 6);
                break;
            case 6:
                this.scrolling = true;
                this.scrollStartTime = 0L;
                this.currentLines = this.smallFont.wrapText(this.aboutText, screenWidth - 20);
                this.listHeight = screenHeight - 35 - 25;
                this.visibleCount = this.listHeight / (this.smallFont.getHeight() + 2);
                this.firstVisible = 0;
                // Sized so the whole text scrolls by in about 100 steps of 100 ms, e.g. 40 lines *
                // 16 / 100 = 6 pixels per step.
                this.scrollStep = this.currentLines.length * (this.smallFont.getHeight() + 2) / 100;
                setLabels(-1, 6);
                // Starting one box height below zero makes the text begin just under the visible
                // area.
                this.scrollOffset = -this.listHeight;
                break;
            case 7:
                setLabels(-1, -1);
                // Calls the launcher in mode 1 and then stops the main loop, which ends the
                // application after saving.
                platform.AdLauncher.mode = 1;
                platform.AdLauncher.launch(midlet, this, "APP_ID", "指纹情侣速配", "10", screenWidth, screenHeight, -6, -7);
                this.running = false;
                break;
            case 10:
                try {
                    setLabels(-1, -1);
                    this.splashImage = Image.createImage("/splash.png");
                    this.splashStartTime = System.currentTimeMillis();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                break;
            case 30:
                // Calls the launcher in mode 0 and returns straight to the menu.
                platform.AdLauncher.mode = 0;
                platform.AdLauncher.launch(midlet, this, "APP_ID", "指纹情侣速配", "10", screenWidth, screenHeight, -6, -7);
                changeState(1);
                break;
            case 999:
                // The logo has a single frame, so run switches to the splash after one logoDelay.
                this.logoFrames = new Image[1];

                for (int i = 0; i < this.logoFrames.length; i++) {
                    try {
                        this.logoFrames[i] = Image.createImage("/logo" + i + ".png");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                this.logoIndex = 0;
        }

        this.heldKey = this.pressedKey = -1;
    }

    /**
     * Closes and clears one player slot; a close failure is logged and the slot is still cleared.
     */
    private void closePlayer(int index) {
        if (this.players != null && this.players[index] != null) {
            try {
                this.players[index].close();
            } catch (Exception e) {
                logError(e);
            }

            this.players[index] = null;
        }
    }

    /**
     * Plays one sound at a time: all players are closed first, so each call creates a fresh player
     * from the resource "<index>.mp3". A loop count of -1 repeats until stopped, per MMAPI.
     */
    private void playSound(int index, int loopCount) {
        stopAllSounds();
        if (!this.soundEnabled) {
            return;
        }
        // If creation failed the slot stays null and the start below is skipped.
        if (this.players[index] == null) {
            try {
                this.players[index] = Manager.createPlayer(midlet.getClass().getResourceAsStream(index + ".mp3"), "audio/mpeg");
            } catch (MediaException e) {
                logError(e);
            } catch (IOException e) {
                logError(e);
            }
        }

        try {
            if (this.players[index] != null) {
                this.players[index].setLoopCount(loopCount);
                this.players[index].start();
            }
        } catch (MediaException e) {
            logError(e);
        }
    }

    /**
     * Stops every sound by closing and clearing each non-null slot.
     */
    private void stopAllSounds() {
        if (this.players == null) {
            return;
        }
        try {
            for (int i = 0; i < 8; i++) {
                if (this.players[i] != null) {
                    closePlayer(i);
                }
            }
        } catch (Exception e) {
            logError(e);
        }
    }
}
