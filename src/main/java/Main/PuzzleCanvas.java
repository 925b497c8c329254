/*
 * Runs a MIDP game canvas with one endless loop on its own thread that reads held keys, updates
 * and draws the current screen, flushes the off-screen buffer and sleeps. The `state` field
 * selects both what `run()` updates and draws and how `keyPressed` reads each key. INIT hands
 * everything to `XmasGameScreen`; the other states cover a pause menu, a volume screen, a photo
 * chooser, a level chooser and two games (a `PuzzleGame` and a `BubbleShooter`). `mode`, which
 * other code sets, remembers which game the pause menu belongs to. Pausing records a start time
 * and mutes music, and resuming adds the paused span to the game clocks. `hideNotify` and
 * `showNotify` reuse `keyPressed` to pause and resume.
 */
package Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Implements Runnable so the constructor can hand this object to a new thread that runs the game
 * loop.
 */
public final class PuzzleCanvas extends GameCanvas implements Runnable {

    /**
     * Menu images are loaded by loadMenuImages, and the puzzle-only images (winImage, puzzleFrame,
     * timeFrame, timeImage) only by loadGameImages. Drawing the GAME state therefore needs
     * loadGameImages to have run first, and releaseImages clears them all.
     */
    private Image backImage2, backImage3, menuImage, winImage, loseImage, puzzleFrame, timeFrame, timeImage;
    /**
     * A strip of 11 equal-width cells, drawn one cell at a time by clipping to a cell and shifting
     * the strip left by the cell index times the cell width. Cells 0 to 9 are digits, and cell 10
     * is drawn between minutes and seconds on the puzzle timer. It is static, so clearing it in
     * releaseImages affects every user of the field.
     */
    static Image digitImage;
    /**
     * Five photo slots indexed by photoIndex - 1. The PHOTOS key handling keeps only the previous,
     * current and next photo loaded and nulls the rest.
     */
    Image photos[] = new Image[5];

    /**
     * Configured screen size, which can differ from the real canvas size returned by getWidth()
     * and getHeight(). All layout below centers against these values.
     */
    private int screenWidth = GameConfig.screenWidth, screenHeight = GameConfig.screenHeight;
    int state;
    /**
     * Values shared by state and mode. keyPressed and run() switch on them, so a new screen needs
     * a case in both.
     */
    final static int INIT = 0, PAUSE_MENU = 1, GAME = 10, VOLUME = 13, PHOTOS = 14, GAME_BAUBLES = 11, GAME_OPTIONS = 15;
    /**
     * Selected pause-menu row, kept in 0..3 by wrapping in keyPressed and reset to 0 by pause().
     */
    private int menuIndex = 0;

    /**
     * The front-end screen drives the INIT state. It also supplies the background, cursor, arrow
     * and soft-key images and the volume values used by the other states.
     */
    private XmasGameScreen view = new XmasGameScreen(this);
    /**
     * Set when the pause menu opens the photo chooser. While it is false, the right soft key is
     * neither drawn nor handled in PHOTOS.
     */
    private boolean exitPending = false;
    /**
     * pauseStart is stamped by pause(), and the resume key turns it into pausedTime. Both stay at
     * -1 until the first pause.
     */
    private long pausedTime = -1, pauseStart = -1;

    int mode = 0;
    /**
     * Must be non-null whenever state is GAME, because run() and keyPressed dereference it without
     * checks.
     */
    PuzzleGame puzzleGame;
    /**
     * Must be non-null in GAME_BAUBLES and GAME_OPTIONS. The pause menu's restart item replaces it
     * with a fresh instance.
     */
    BubbleShooter bubbleShooter;
    /**
     * One-based photo number in 1..5, wrapped by the left and right keys in PHOTOS.
     */
    int photoIndex = 1;
    /**
     * Chosen starting level for the bubble game, kept in 1..7 by the GAME_OPTIONS keys and drawn
     * as a single digit cell.
     */
    private int level = 1;

    /**
     * Remembers that hideNotify paused the game, so showNotify resumes only games it paused
     * itself.
     */
    private boolean pausedByHide = false;

    /**
     * Menu images are loaded and state is set before the thread starts, so the first loop pass
     * already sees a ready INIT screen.
     */
    protected PuzzleCanvas(boolean choosePuzzleVersion) {
        // Passing false keeps key events coming to keyPressed, while run() still polls held keys
        // through getKeyStates.
        super(false);
        setFullScreenMode(true);

        loadMenuImages();
        state = INIT;
        //the initial state for the view
        view.state = 21;
        // The loop thread is started last, after every field it reads has been set.
        Thread thread = new Thread(this);
        thread.start();
    }

    //main thread
    public final void run() {
        // Each pass clears the screen, checks orientation, polls keys, updates the active game,
        // draws, flushes and sleeps. The loop never returns.
        while (true) {
            // GameCanvas returns its off-screen buffer here. Nothing appears until flushGraphics.
            Graphics g = getGraphics();

            //fill with black before anything else
            g.setColor(0);
            // Clears the whole real canvas, which can be larger than the configured screen, so no
            // old frame shows at the edges.
            g.setClip(0, 0, getWidth(), getHeight());
            g.fillRect(0, 0, getWidth(), getHeight());

            // Clips with width and height swapped because the tip is laid out for a rotated
            // display. The tip shows when the configured screen is portrait but the real canvas
            // height is no larger than the configured width; a 240x320 configuration running on a
            // canvas 240 pixels high is one such case.
            g.setClip(0, 0, screenHeight, screenWidth);
            //landscape screens are not supported
            if (screenHeight > screenWidth && getHeight() <= screenWidth) {
                g.setFont(GameConfig.font);
                g.setColor(0xFFFFFF);
                String tip1 = "This game doesn\u2019t support horizontal screen mode,";
                String tip2 = "please change to vertical screen mode.";
                //tips are put in the middle
                int x = (screenHeight - GameConfig.font.stringWidth(tip1)) / 2;
                // Centers a block three font lines high, with the second tip line two lines below
                // the first. With a 16-pixel font and a width of 240, y is (240 - 48) / 2 = 96 and
                // the second line sits at 128.
                int y = (screenWidth -3*GameConfig.font.getHeight())/2;
                g.drawString(tip1, x, y, 0);
                g.drawString(tip2,
                        (screenHeight - GameConfig.font.stringWidth(tip2)) / 2, y + (GameConfig.font.getHeight() << 1), 0);
                flushGraphics();
                // Skips the game update while rotated, so both games stay frozen until the device
                // is upright again.
                Util.sleep(100);
                continue;
            }

            // Polled key states allow continuous aiming while a key is held. Single presses such
            // as firing are handled in keyPressed instead.
            int keys = getKeyStates();

            //update logic and repaint
            if (state == GAME_BAUBLES && !bubbleShooter.gameOver) {
                //move the arrow by left or right button depending on current pointing direction
                if ((keys & GameCanvas.LEFT_PRESSED) != 0 && bubbleShooter.aimAngle > 20) {
                    // Left and right keep aimAngle within 20..160 degrees, moving one degree per
                    // pass while held.
                    bubbleShooter.aimAngle--;
                }
                if ((keys & GameCanvas.RIGHT_PRESSED) != 0 && bubbleShooter.aimAngle < 160) {
                    bubbleShooter.aimAngle++;
                }
                // Up turns the aim one degree toward 90 from either side, and Down turns it away
                // from 90. At 120, Up gives 119; at 60, Up gives 61. At exactly 90 neither key
                // moves the aim, and the bounds stop Down at 20 and 160.
                if ((keys & GameCanvas.UP_PRESSED) != 0) {
                    if (bubbleShooter.aimAngle <= 160 && bubbleShooter.aimAngle > 90) {
                        bubbleShooter.aimAngle--;
                    }
                    if (bubbleShooter.aimAngle >= 20 && bubbleShooter.aimAngle < 90) {
                        bubbleShooter.aimAngle++;
                    }
                }
                if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
                    if (bubbleShooter.aimAngle < 160 && bubbleShooter.aimAngle > 90) {
                        bubbleShooter.aimAngle++;
                    }
                    if (bubbleShooter.aimAngle > 20 && bubbleShooter.aimAngle < 90) {
                        bubbleShooter.aimAngle--;
                    }
                }
                // Runs after aiming so the shot logic sees this pass's angle. The update stops
                // once gameOver is set.
                bubbleShooter.update();
            } else if (state == GAME) {
                puzzleGame.update();
            } else if (state == INIT) {
                // The front-end screen gets polled key states only in INIT, so it can repeat
                // actions for held keys.
                view.repeatKey(keys);
            }

            // White fill of the configured screen area. Every state then draws on top of it.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);

            //view
            if(state==INIT)
            {
                // The front-end screen draws in three passes in this fixed order: base, content,
                // then sides on top.
                view.paint(g);
                view.paintContent(g);
                view.paintSides(g);
            }
            else
            {
                // Any exception while drawing a non-INIT state, such as an image not loaded for
                // that state, is printed. The frame is still flushed below and the loop keeps
                // going.
                try
                {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // The front-end background sits under every non-INIT screen.
                    g.drawImage(view.background, 0, 0, 0);

                      switch (state) {
                        case PAUSE_MENU:
                            // Centers the pause panel on the configured screen.
                            int w = backImage2.getWidth();
                            int h = backImage2.getHeight();
                            int x = (screenWidth - w) / 2;
                            int y = (screenHeight - h) / 2;
                            g.setClip(x, y, w, h);
                            g.drawImage(backImage2, x, y, 0);

                            // menuImage is a grid of two columns and five rows. Drawing at x shows
                            // the left column, and drawing at x - w shows the right column, which
                            // is used for the selected item. Items 1 to 3 use rows 0 to 2. Item 0
                            // uses row 3 in puzzle mode and row 4 in bubble mode, because it leads
                            // to a different screen in each game.
                            w = menuImage.getWidth() / 2;
                            h = menuImage.getHeight() / 5;
                            x = (screenWidth - w) / 2;
                            // The first row starts one eighth of the way down the panel.
                            y += backImage2.getHeight() / 8;
                            //for each item, fix its position depending on chosen
                            for (int i = 0; i < 4; i++) {
                                if (i == menuIndex) {
                                    g.setClip(x, y, w, h);
                                    if (i == 0 && mode == GAME_BAUBLES) {
                                        g.drawImage(menuImage, x - w, y - h * 4, 0);
                                    } else if (i == 0 && mode == GAME) {
                                        g.drawImage(menuImage, x - w, y - h * 3, 0);
                                    } else {
                                        g.drawImage(menuImage, x - w, y - h * (i - 1), 0);
                                    }

                                    //draw the cursor image
                                    g.setClip(x - view.cursor.getWidth() * 3 / 2, y + (h - view.cursor.getHeight()) / 2,
                                            view.cursor.getWidth(), view.cursor.getHeight());
                                    // Puts the cursor one and a half cursor widths left of the
                                    // item, centered on the row's height. With a 12-pixel cursor
                                    // and item x of 80, it is drawn at x = 62.
                                    g.drawImage(view.cursor, x - view.cursor.getWidth() * 3 / 2, y + (h - view.cursor.getHeight()) / 2, 0);
                                } else {
                                    g.setClip(x, y, w, h);
                                    if (i == 0 && mode == GAME_BAUBLES) {
                                        g.drawImage(menuImage, x, y - h * 4, 0);
                                    } else if (i == 0 && mode == GAME) {
                                        g.drawImage(menuImage, x, y - h * 3, 0);
                                    } else {
                                        g.drawImage(menuImage, x, y - h * (i - 1), 0);
                                    }
                                }

                                // Row step is a quarter of the panel height minus half a row. For
                                // a 200-pixel panel with 30-pixel rows, that is 50 - 15 = 35
                                // pixels.
                                y += backImage2.getHeight() / 4 - h / 2;
                            }

                            break;

                        case GAME:
                            //frame for game
                            w = puzzleFrame.getWidth();
                            h = puzzleFrame.getHeight();
                            x = (screenWidth - w) / 2;
                            y = 0;

                            g.setClip(x, y, w, h);
                            g.drawImage(puzzleFrame, x, y, 0);

                            //picture
                            if (puzzleGame.originY < 0) {
                                // A negative originY means the origin has not been computed yet.
                                // It is set once here, centering the picture horizontally on the
                                // screen and vertically inside the frame.
                                puzzleGame.originX = (screenWidth - puzzleGame.image.getWidth()) / 2;
                                puzzleGame.originY = y + (h - puzzleGame.image.getHeight()) / 2;
                            }
                            puzzleGame.draw(g);

                            //time frame below the game frame
                            y = (screenHeight + h - timeFrame.getHeight()) / 2;

                            // The y above centers the time frame in the space below the puzzle
                            // frame. With a 320-pixel screen, a 240-pixel frame and a 40-pixel
                            // time frame, y = (320 + 240 - 40) / 2 = 260, leaving 20 pixels above
                            // and below it.
                            w = timeFrame.getWidth();
                            h = timeFrame.getHeight();
                            x = (screenWidth - w) / 2;

                            g.setClip(x, y, w, h);
                            g.drawImage(timeFrame, x, y, 0);

                            //time image
                            x += (w - timeImage.getWidth() - digitImage.getWidth() * 5 / 11) / 2;
                            // The x shift above centers the label together with five digit cells.
                            // Here the label is centered vertically inside the time frame.
                            y += (h - timeImage.getHeight()) / 2;
                            w = timeImage.getWidth();
                            h = timeImage.getHeight();

                            g.setClip(x, y, w, h);
                            g.drawImage(timeImage, x, y, 0);

                            //second, minute
                            x += w;
                            // Width of one digit cell, a eleventh of the strip.
                            w = digitImage.getWidth() / 11;
                            h = digitImage.getHeight();
                            // Centers the digit row on the height of the time label.
                            y += (timeImage.getHeight() - h) / 2;

                            // Leaves a third of a cell as a gap after the label. The first cell is
                            // always cell 0, a fixed leading zero before the minutes digit.
                            x += w / 3;
                            g.setClip(x, y, w, h);
                            g.drawImage(digitImage, x, y, 0);

                            x += w;

                            // Minutes digit, then cell 10, then tens and units of seconds. For 125
                            // seconds left, the cells drawn are 0, 2, 10, 0, 5.
                            int unit = puzzleGame.secondsLeft / 60;
                            g.setClip(x, y, w, h);
                            g.drawImage(digitImage, x - unit * w, y, 0);

                            x += w;

                            g.setClip(x, y, w, h);
                            g.drawImage(digitImage, x - 10 * w, y, 0);

                            x += w;
                            unit = (puzzleGame.secondsLeft % 60) / 10;
                            g.setClip(x, y, w, h);
                            g.drawImage(digitImage, x - unit * w, y, 0);

                            unit = puzzleGame.secondsLeft % 10;
                            x += w;
                            g.setClip(x, y, w, h);
                            g.drawImage(digitImage, x - unit * w, y, 0);

                            // Resets the clip so the result overlays can be drawn anywhere on the
                            // screen.
                            g.setClip(0, 0, screenWidth, screenHeight);
                            //to display result of game
                            if (puzzleGame.solved) {
                                // The win image shows only until solvedUntil passes. The lose
                                // image stays for as long as timedOut is set.
                                if (puzzleGame.solvedUntil > System.currentTimeMillis()) {
                                    g.drawImage(winImage, (screenWidth - winImage.getWidth()) / 2, (screenHeight - winImage.getHeight()) / 2, 0);
                                }
                            } else if (puzzleGame.timedOut) {
                                g.drawImage(loseImage, (screenWidth - loseImage.getWidth()) / 2, (screenHeight - loseImage.getHeight()) / 2, 0);
                            }

                            break;

                        case GAME_BAUBLES:
                            // The bubble game draws its own board. The overlays below appear only
                            // after it ends.
                            bubbleShooter.paint(g);

                            if (bubbleShooter.gameOver) {
                                // A rank other than -1 means the score entered the high-score
                                // table. The scoreboard, name entry and score are then shown
                                // instead of the lose image.
                                if (bubbleShooter.highlightRank != -1) {
                                    w = bubbleShooter.scoreboardImage.getWidth();
                                    h = bubbleShooter.scoreboardImage.getHeight();
                                    // Centers over the board horizontally, clamped to the left
                                    // edge when the image is wider than the space available.
                                    x = bubbleShooter.boardLeft + (bubbleShooter.boardWidth - w) / 2;
                                    if (x < 0) {
                                        x = 0;
                                    }
                                    // Centers the scoreboard and input frame together in the space
                                    // above aimY, clamped to the top edge.
                                    y = (bubbleShooter.aimY - h - bubbleShooter.inputFrame.getHeight()) / 2;
                                    if (y < 0) {
                                        y = 0;
                                    }
                                    g.setClip(x, y, w, h);
                                    g.drawImage(bubbleShooter.scoreboardImage, x, y, 0);

                                    //draw the name input
                                    y += h;
                                    w = bubbleShooter.inputFrame.getWidth();
                                    h = bubbleShooter.inputFrame.getHeight();
                                    x = bubbleShooter.boardLeft + (bubbleShooter.boardWidth - w) / 2;
                                    if (x < 0) {
                                        x = 0;
                                    }
                                    g.setClip(x, y, w, h);
                                    g.drawImage(bubbleShooter.inputFrame, x, y, 0);

                                    // The name text starts two fifths of the frame width in and a
                                    // quarter of its height down.
                                    x += (w << 1) / 5;
                                    y += h / 4;
                                    g.setColor(0);
                                    g.setFont(GameConfig.font);
                                    //the cursor blinks
                                    if ((System.currentTimeMillis() - NameInput.blinkStart) / 700 % 2 == 1 && NameInput.cursor > NameInput.getName().length()) {
                                        NameInput.drawName(g, NameInput.getName() + "_", x, y);
                                    } else {
                                        NameInput.drawName(g, NameInput.getName(), x, y);
                                    }

                                    //draw the score
                                    y += h / 3 + 5;
                                    // The score sits below the name, indented a tenth of the frame
                                    // width.
                                    x += w / 10;
                                    w = digitImage.getWidth() / 11;
                                    h = digitImage.getHeight();

                                    // At least four digits are drawn, with leading zeros, so 520
                                    // shows as 0, 5, 2, 0. From 10000 up, the quotient by 10000 is
                                    // drawn first as one extra cell.
                                    unit = (bubbleShooter.score % 10000) / 1000;
                                    if (bubbleShooter.score >= 10000) {
                                        g.setClip(x, y, w, h);
                                        g.drawImage(digitImage, x - (bubbleShooter.score / 10000) * w, y, 0);
                                        x += w;
                                    }
                                    g.setClip(x, y, w, h);
                                    g.drawImage(digitImage, x - unit * w, y, 0);

                                    x += w;
                                    unit = (bubbleShooter.score % 1000) / 100;
                                    g.setClip(x, y, w, h);
                                    g.drawImage(digitImage, x - unit * w, y, 0);

                                    x += w;
                                    unit = (bubbleShooter.score % 100) / 10;
                                    g.setClip(x, y, w, h);
                                    g.drawImage(digitImage, x - unit * w, y, 0);

                                    x += w;
                                    unit = bubbleShooter.score % 10;
                                    g.setClip(x, y, w, h);
                                    g.drawImage(digitImage, x - unit * w, y, 0);

                                } //score didn't break any of the highScores
                                else {
                                    // Without a high score, the lose image is centered over the
                                    // board horizontally and within boardHeight vertically.
                                    w = loseImage.getWidth();
                                    h = loseImage.getHeight();
                                    x = bubbleShooter.boardLeft + (bubbleShooter.boardWidth - w) / 2;
                                    if (x < 0) {
                                        x = 0;
                                    }
                                    y = (bubbleShooter.boardHeight - h) / 2;

                                    g.setClip(x, y, w, h);
                                    g.drawImage(loseImage, x, y, 0);
                                }
                            }
                            break;

                        case VOLUME:
                            // The volume screen is drawn entirely by the front-end view, whose
                            // state was set when this screen was entered.
                            view.paintContent(g);
                            break;

                        case PHOTOS:
                            // The photo panel is centered, with one arrow cell on each side.
                            w = backImage3.getWidth();
                            h = backImage3.getHeight();
                            x = (screenWidth - w) / 2;
                            y = (screenHeight - h) / 2;

                            g.setClip(x, y, w, h);
                            g.drawImage(backImage3, x, y, 0);

                            //the arrow for changing photos
                            w = view.arrow.getWidth() / 2;
                            h = view.arrow.getHeight();
                            x -= w * 2;
                            y = (screenHeight - h) / 2;

                            g.setClip(x, y, w, h);
                            g.drawImage(view.arrow, x, y, 0);

                            x += w * 3 + backImage3.getWidth();
                            g.setClip(x, y, w, h);
                            g.drawImage(view.arrow, x - w, y, 0);

                            //photo
                            w = photos[photoIndex - 1].getWidth();
                            h = photos[photoIndex - 1].getHeight();
                            x = (screenWidth - w) / 2;
                            y = (screenHeight - h) / 2;
                            g.setClip(x, y, w, h);
                            g.drawImage(photos[photoIndex - 1], x, y, 0);
                            break;

                        case GAME_OPTIONS:
                            //frame for the background
                            w = backImage3.getWidth();
                            h = backImage3.getHeight();
                            x = (screenWidth - w) / 2;
                            y = (screenHeight - h) / 2;

                            g.setClip(x, y, w, h);
                            g.drawImage(backImage3, x, y, 0);

                            //the arrow for changing difficulties
                            w = view.arrow.getWidth() / 2;
                            h = view.arrow.getHeight();
                            // The row is laid out as arrow, gap, digit, gap, arrow, each gap one
                            // arrow width, for a total of 4w plus one digit cell. This x centers
                            // that whole row.
                            x = (screenWidth - (w << 2) - digitImage.getWidth() / 11) / 2;
                            y = (screenHeight - h) / 2;

                            g.setClip(x, y, w, h);
                            // The arrows are hidden at the ends of the 1..7 range to show that the
                            // level cannot go further that way.
                            if (level != 1) {
                                g.drawImage(view.arrow, x, y, 0);
                            }

                            x += w * 3 + digitImage.getWidth() / 11;
                            g.setClip(x, y, w, h);
                            if (level != 7) {
                                g.drawImage(view.arrow, x - w, y, 0);
                            }

                            //paint the level number
                            w = digitImage.getWidth() / 11;
                            h = digitImage.getHeight();
                            x = (screenWidth - w) / 2;
                            y = (screenHeight - h) / 2;

                            g.setClip(x, y, w, h);
                            // Draws the level as the matching digit cell, cells 1 to 7.
                            g.drawImage(digitImage, x - level * w, y, 0);
                            break;
                    }

                    //soft keys
                    int w = view.softSide.getWidth();
                    int h = view.softSide.getHeight() / 6;
                    int x = 0;
                    int y = screenHeight - h;
                    g.setClip(x, y, w, h);
                    switch (state) {
                        case PAUSE_MENU:
                        case VOLUME:
                        case PHOTOS:
                        case GAME_OPTIONS:
                            // Menu-type screens use row 2 on the left, and the games use row 1. No
                            // left label is drawn after the puzzle is solved.
                            g.drawImage(view.softSide, x, y - h * 2, 0);
                            break;
                        case GAME:
                            if (!puzzleGame.solved) {
                                g.drawImage(view.softSide, x, y - h, 0);
                            }
                            break;

                        case GAME_BAUBLES:
                            if (bubbleShooter.gameOver) {
                                if (bubbleShooter.highlightRank != -1) {
                                    g.drawImage(view.softSide, x, y - h * 2, 0);
                                } else {
                                    g.drawImage(view.softSide, x, y - h, 0);
                                }
                            } else {
                                g.drawImage(view.softSide, x, y - h, 0);
                            }
                            break;
                    }

                    // The right label uses row 3 by default, row 4 during name entry, and row 5
                    // once the puzzle's win display has expired. In PHOTOS it is drawn only while
                    // exitPending is set, and VOLUME has no right label.
                    x = screenWidth - w;
                    g.setClip(x, y, w, h);
                    switch (state) {
                        case PAUSE_MENU:
                        case GAME_OPTIONS:
                            g.drawImage(view.softSide, x, y - h * 3, 0);
                            break;

                        case GAME:
                            if (puzzleGame.solved) {
                                if (puzzleGame.solvedUntil < System.currentTimeMillis()) {
                                    g.drawImage(view.softSide, x, y - h * 5, 0);
                                }
                            } else {
                                g.drawImage(view.softSide, x, y - h * 3, 0);
                            }
                            break;

                        case GAME_BAUBLES:
                            if (bubbleShooter.gameOver) {
                                if (bubbleShooter.highlightRank != -1) {
                                    g.drawImage(view.softSide, x, y - h * 4, 0);
                                } else {
                                    g.drawImage(view.softSide, x, y - h * 3, 0);
                                }
                            } else {
                                g.drawImage(view.softSide, x, y - h * 3, 0);
                            }
                            break;

                        case PHOTOS:
                            if (exitPending) {
                                g.drawImage(view.softSide, x, y - h * 3, 0);
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        // Shows everything drawn into the buffer during this pass.
        flushGraphics();

        //update speed
        if (state != GAME_BAUBLES) {
            Util.sleep(30);
        } else {
            Util.sleep(10);
        }
        }//while end
    }//run

    /**
     * Called on key events separately from the loop thread. Each state reads keys its own way, and
     * changing state here changes what the next pass draws.
     */
    protected final void keyPressed(int keyCode) {
        switch (state) {
            case INIT:
                view.handleKey(keyCode);
                break;

            case PAUSE_MENU:
                switch (keyCode) {
                    // Moves the selection up, wrapping from item 0 to item 3. The numeric keys
                    // mirror the negative codes.
                    case -1:
                    case KEY_NUM2:
                        //scroll up
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = 3;
                        }
                        break;

                    case -2:
                    case KEY_NUM8:
                        //scroll down
                        if (menuIndex < 3) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                        break;

                    case -6:
                    case -5:
                    case KEY_NUM5:
                        // Item 1 opens the volume screen, item 2 restarts the current game, item 3
                        // returns to the front end, and item 0 opens the photo chooser or the
                        // level chooser.
                        if (menuIndex == 1) {
                            view.state = 2;
                            state = VOLUME;
                        } else if (menuIndex == 2) {
                            if (mode == GAME) {
                                //rearrange the photo
                                puzzleGame.startGame();
                                state = GAME;
                            } else {
                                bubbleShooter = new BubbleShooter();
                                state = GAME_BAUBLES;
                            }
                            // Volume is rescaled to 0..100 from the view's range. A volume of 3
                            // out of 5 becomes 60.
                            GameConfig.musicPlayer.setVolume(100 * view.volume / view.maxVolume);
                        } else if (menuIndex == 3) {
                            // Leaving for the front end does not restore volume, so music stays at
                            // the 0 set by pause().
                            view.state = 20;
                            view.nextState = 0;
                            state = INIT;
                        } else if (menuIndex == 0) {
                            if (mode == GAME) {
                                state = PHOTOS;
                                //change to photos list page
                                exitPending = true;
                            } else if (mode == GAME_BAUBLES) {
                                state = GAME_OPTIONS;
                            }
                        }
                        break;

                    // Resuming adds the paused span to the game clocks. Pausing at 10,000 ms and
                    // resuming at 13,500 ms adds 3,500 ms, so the pause does not count as play
                    // time. The span runs from the original pause, including any time spent in the
                    // volume, photo or level screens.
                    case -7:
                        //resume the paused game, shifting its clocks by the paused time
                        state = mode;
                        pausedTime = System.currentTimeMillis() - pauseStart;
                        if (state == GAME_BAUBLES) {
                            bubbleShooter.startTime += pausedTime;
                        } else if (state == GAME) {
                            puzzleGame.shuffleEndTime += pausedTime;
                            puzzleGame.lastTickTime += pausedTime;
                        }
                        GameConfig.musicPlayer.setVolume(100 * view.volume / view.maxVolume);
                        break;
                }
                break;

            case GAME:
                switch (keyCode) {
                    case -1:
                    case KEY_NUM2:
                        //move up
                        puzzleGame.move(0);
                        break;

                    case -5:
                    // The select keys are accepted but do nothing in the puzzle.
                    case KEY_NUM5:
                        break;

                    case -6:
                        // Pausing is refused once the puzzle is solved.
                        if (!puzzleGame.solved) {
                            //pause
                            pause();
                        }
                        break;

                    case -2:
                    case KEY_NUM8:
                        //move down
                        puzzleGame.move(2);
                        break;

                    case -3:
                    case KEY_NUM4:
                        //move left
                        puzzleGame.move(1);
                        break;

                    case -4:
                    case KEY_NUM6:
                        //move right
                        puzzleGame.move(3);
                        break;

                    case -7:
                        // After a win, this key is ignored while the win image is still showing.
                        // Once solvedUntil passes, it moves on to level choice instead of exiting.
                        if (puzzleGame.solved) {
                            if (puzzleGame.solvedUntil < System.currentTimeMillis()) {
                                puzzleGame.chooseLevel();
                            }
                            break;
                        }
                        //turn off the music and exit the game
                        GameConfig.musicPlayer.setVolume(0);
                        view.state = 20;
                        view.nextState = 0;
                        state = INIT;
                        break;
                }
                break;

            case GAME_BAUBLES:
                // This branch is the name-entry mode, active after a high score. Keys type the
                // name instead of playing.
                if (bubbleShooter.gameOver && bubbleShooter.highlightRank != -1) {
                    switch (keyCode) {
                        case -6:
                        case -5:
                            // An empty name is refused and entry stays open. Otherwise the name is
                            // stored at the achieved rank.
                            if (!NameInput.getName().equals("")) {
                                XmasGameScreen.highScoreNames[bubbleShooter.highlightRank] = NameInput.getName();
                            } else {
                                return;
                            }
                            GameConfig.musicPlayer.setVolume(0);
                            view.state = 20;
                            view.nextState = 0;
                            state = INIT;
                            break;

                        case KEY_NUM0:
                        case KEY_NUM1:
                        case KEY_NUM2:
                        case KEY_NUM3:
                        case KEY_NUM4:
                        case KEY_NUM5:
                        case KEY_NUM6:
                        case KEY_NUM7:
                        case KEY_NUM8:
                        case KEY_NUM9:
                            // Every numeric key types, including KEY_NUM5, so only the negative
                            // codes confirm here.
                            NameInput.typeDigit(keyCode);
                            break;

                        default:
                            if (state == GAME_BAUBLES && bubbleShooter.highlightRank != -1) {
                                // ASCII letters of either case map to 0..25, so 'C' (67) and 'c'
                                // (99) both give 2.
                                if (keyCode <= 90 && keyCode >= 65) {
                                    NameInput.addChar(keyCode - 65);
                                    break;
                                }
                                if (keyCode >= 97 && keyCode <= 122) {
                                    NameInput.addChar(keyCode - 97);
                                    break;
                                }

                                //backspace
                                if (keyCode == 8) {
                                    NameInput.deleteChar();
                                }
                            }
                            break;

                        case -8:
                        case -7:
                            NameInput.deleteChar();
                            break;
                    }
                } else {
                    switch (keyCode) {
                        case -5:
                        case KEY_NUM5:
                            //push the arrow
                            if (bubbleShooter.pullSpeed == 0 && !bubbleShooter.gameOver) {
                                //stepx = g*min*sin(angle)
                                bubbleShooter.pullSpeed = (int) (Math.sin(bubbleShooter.aimAngle * Math.PI / 180.0) * bubbleShooter.minStep * 1000);

                                //stepy = g*min*cos(angle)
                                bubbleShooter.moveStep = (int) -(Math.cos(bubbleShooter.aimAngle * Math.PI / 180.0) * bubbleShooter.minStep * 1000);
                            }
                            break;

                        case -3:
                        case KEY_NUM4:
                        case -4:
                        case KEY_NUM6:
                        case -2:
                        case KEY_NUM8:
                        case -1:
                        case KEY_NUM2:
                            // Direction keys are ignored here because aiming is polled through
                            // getKeyStates in run().
                            break;

                        case -7:
                            //turn off the music and exit the game
                            GameConfig.musicPlayer.setVolume(0);
                            view.state = 20;
                            view.nextState = 0;
                            state = INIT;
                            break;

                        case -6:
                            //pause
                            pause();
                            break;
                    }
                }
                break;

            case VOLUME:
                switch (keyCode) {
                    // Returns to the pause menu. The new volume takes effect only when a game
                    // resumes or starts, since music stays muted while paused.
                    case -6:
                        state = PAUSE_MENU;
                        break;

                    case -4:
                        //volume up
                        if (view.volume < view.maxVolume) {
                            view.volume++;
                        }
                        break;

                    case -3:
                        //volume down
                        if (view.volume > 0) {
                            view.volume--;
                        }
                        break;
                }
                break;

            case PHOTOS:
                switch (keyCode) {
                    case -7:
                        // This key leaves only when the chooser was opened from the pause menu.
                        if (!exitPending) {
                            return;
                        }
                        state = PAUSE_MENU;
                        exitPending = false;
                        break;

                    case -4:
                    case KEY_NUM6:
                        // Moving right nulls the slot of the photo before the current one, then
                        // loads the photo after the new one. At photo 1, slot 4 is cleared,
                        // photoIndex becomes 2, and slot 2 is loaded from /photo3.png, leaving
                        // slots 0 to 2 held.
                        photos[(photoIndex + 3) % 5] = null;
                        if (photoIndex < 5) {
                            photoIndex++;
                        } else {
                            photoIndex = 1;
                        }
                        photos[photoIndex % 5] = Util.loadImage("/photo" + (photoIndex % 5 + 1) + ".png");
                        break;

                    case -3:
                    case KEY_NUM4:
                        // Moving left nulls the slot of the next photo, then loads the one before
                        // the new current photo. At photo 2, slot 2 is cleared, photoIndex becomes
                        // 1, and slot 4 is loaded from /photo5.png.
                        photos[photoIndex % 5] = null;
                        if (photoIndex > 1) {
                            photoIndex--;
                        } else {
                            photoIndex = 5;
                        }
                        photos[(photoIndex + 3) % 5] = Util.loadImage("/photo" + ((photoIndex + 3) % 5 + 1) + ".png");
                        break;

                    case -6:
                    case -5:
                    case KEY_NUM5:
                        //start the puzzle with current picture
                        puzzleGame.imageIndex = photoIndex;
                        puzzleGame.startGame();
                        GameConfig.musicPlayer.setVolume(100 * view.volume / view.maxVolume);
                        state = GAME;
                        break;
                }
                break;

            case GAME_OPTIONS:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        //start the baubles game
                        bubbleShooter.startLevel(bubbleShooter.rowCount, bubbleShooter.columnCount, 3);

                        //set one below the chosen level before nextLevel
                        bubbleShooter.level = level - 1;
                        // Resets the game clock so the new run starts from zero.
                        bubbleShooter.elapsedSeconds = 0;
                        bubbleShooter.nextLevel();
                        GameConfig.musicPlayer.setVolume(100 * view.volume / view.maxVolume);
                        state = GAME_BAUBLES;
                        break;

                    case -3:
                    case KEY_NUM4:
                        //level stays within 1..7
                        if (level > 1) {
                            level--;
                        }
                        break;

                    case -4:
                    case KEY_NUM6:
                        //level stays within 1..7
                        if (level < 7) {
                            level++;
                        }
                        break;

                    case -7:
                        state = PAUSE_MENU;
                        break;
                }
                break;
        }//keyCode switch
    }

    /**
     * Opens the pause menu on item 0, stamps the pause start for the resume calculation, and mutes
     * the music.
     */
    private void pause() {
        menuIndex = 0;
        pauseStart = System.currentTimeMillis();
        GameConfig.musicPlayer.setVolume(0);
        state = PAUSE_MENU;
    }

    /**
     * Loads the images shared by the pause menu, the photo and level choosers, and the lose
     * overlay, including the digit strip.
     */
    final void loadMenuImages() {
        backImage2 = Util.loadImage("/back2.png");
        backImage3 = Util.loadImage("/back3.png");
        menuImage = Util.loadImage("/gamemenu.png");
        loseImage = Util.loadImage("/lose.png");
        digitImage = Util.loadImage("/numB.png");
    }

    /**
     * Loads the menu images plus the puzzle frame, timer and win images needed to draw GAME.
     */
    final void loadGameImages() {
        loadMenuImages();
        timeFrame = Util.loadImage("/timeF.png");
        timeImage = Util.loadImage("/time.png");
        puzzleFrame = Util.loadImage("/puzzleF.png");
        winImage = Util.loadImage("/win.png");
    }

    /**
     * Drops the image references so they can be collected. The photos array is left as it is.
     * Until images are reloaded, drawing any non-INIT state throws inside the try in run().
     */
    final void releaseImages() {
        backImage2 = null;
        backImage3 = null;
        menuImage = null;
        winImage = null;
        loseImage = null;
        puzzleFrame = null;
        timeFrame = null;
        timeImage = null;
        digitImage = null;
    }

    /**
     * Runs when the canvas is hidden. If a game is in progress (bubbles not over, or puzzle not
     * solved), it sends the pause key, which calls pause() in both games.
     */
    protected final void hideNotify() {
        if (state == GAME_BAUBLES && !bubbleShooter.gameOver || state == GAME && !puzzleGame.solved) {
            keyPressed(-6);
            pausedByHide = true;
        }
    }

    /**
     * Runs when the canvas is shown again. It sends the resume key only if hideNotify paused the
     * game, so a game the user paused stays paused.
     */
    protected final void showNotify() {
        if (pausedByHide) {
            keyPressed(-7);
            pausedByHide = false;
        }
    }
}
