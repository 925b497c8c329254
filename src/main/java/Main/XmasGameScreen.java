/*
 * Runs the front end of a two-game holiday program: logo splash and title fades, a timed loading
 * screen, a sliding six-item main menu, and the game-type, volume, high-score, about, instruction
 * and exit pages. The static state field picks the page, and the paint methods draw it. handleKey
 * reacts to single presses, while repeatKey is called each tick to advance the slides, fades,
 * scrolling and loading steps. The loading state (20) runs numbered steps that release, load or
 * save resources. nextState selects what those steps prepare and where loading ends: the menu (0),
 * the puzzle (21) or the baubles game (22). Resources are shared with the PuzzleCanvas passed in.
 */
package Main;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class XmasGameScreen
{
  Image background;
  private Image backPanel;
  private Image mainBackground;
  Image softSide;
  private Image menuText;
  Image arrow;
  private Image volumeBar;
  private Image logo1;
  private Image logo2;
  private Image exitImage;
  private Image loading1;
  private Image loading2;
  private Image loading3;

  private Image blink;
  private Image modeText;
  private Image tattoo;
  Image cursor;
  private Image rankText;

  /**
   * Shown on the about page; it is wrapped into lines only when that menu item is selected.
   */
  private String aboutText =
      "Xmas Puzzle & Bauble\n" +
      "by Fee the Rabbit v1.0\n" +
      "Mobile Application\nCopyright, 2010\n" +
      "Sample Games Studio\n" +
      "www.games-studio.example\n" +
      "All rights reserved.\n" +
      "For feedback:\n" +
      "feedback@games-studio.example\n";

  private String instructionsText =
      "Get into the wonderful feeling of Xmas! Feel the Rabbit is looking to give out Xmas Baubles " +
      "for his friends to decorate their Xmas trees, along with Xmas pictures of himself and his friends. " +
      "Lend him a hand in this season of giving. Help him collect those baubles, or piece those pictures together. " +
      "Merry Christmas!\n\n" +
      "Instructions \u2013 \n\n" +
      "Puzzle - use the Left(4)/Right(6)/Up(2)/Down(8) keys to move the puzzle squares to piece each picture together.\n\n" +
      "Baubles \u2013 collect the baubles by making sure that 3 or more of the same pattern get together; " +
      "use the Left(4)/Right(6) keys to position the pointer, press the Fire key to release the bauble.\n";

  /**
   * Wrapped text lines of the current about or instructions page, rebuilt from the raw text each
   * time one of those pages is chosen from the menu.
   */
  private Vector lines = new Vector();

  /**
   * Vertical scroll of the text page in pixels; it is kept between 0 and the text height minus
   * textViewHeight.
   */
  private int scrollOffset = 0;
  private int scrollStep = GameConfig.scrollStep;
  private int textWrapWidth = GameConfig.textWrapWidth;
  private int textViewHeight = GameConfig.textViewHeight;

  private int screenWidth = GameConfig.screenWidth;
  private int screenHeight = GameConfig.screenHeight;

  private static Font font = GameConfig.font;
  /**
   * Current page: 0 main menu, 1 to 6 the menu items (the menu index doubles as the state number),
   * 20 loading, 21 splash and 22 title.
   */
  static int state;

  // logo fade-in grid
  private int gridCols = GameConfig.logoGridCols;
  private int gridRows = GameConfig.logoGridRows;
  /**
   * Each cell holds a random fade threshold; a cell of the logo stays covered in white while its
   * value exceeds fadeLevel, so the logo appears in a scattered pattern.
   */
  private int[][] tiles = new int[gridRows][gridCols];
  // main menu animation
  private int menuIndex = 1;
  /**
   * Horizontal pixel shift of the menu row during a slide; it is set to plus or minus frameWidth
   * on a key press and eased back to 0 by slideSpeed each tick.
   */
  private int slideOffset = 0;
  private int slideSpeed = 8;
  private int panelY = GameConfig.menuY;
  /**
   * Size of one caption in menuText, which holds seven captions stacked vertically; both are set
   * at loading step 5 of the first run.
   */
  private int frameHeight;
  private int frameWidth;
  // volume settings
  int volume = 3;
  int maxVolume = 6;
  // game mode settings
  private int modeIndex = 0;
  /**
   * Default high-score table, used until loadScores finds stored records; an entry with an empty
   * name or zero score ends the displayed list.
   */
  static String[] highScoreNames = new String[] {
                                          "Sam", "Ken", "Jim", "", ""};
  static int[] highScores = new int[] {1000, 800, 600, 0, 0};

  private PuzzleCanvas game;
  private PrefStore scoreStore;
  /**
   * Loading progress from 0 to animSteps; specific step numbers trigger resource work in
   * repeatKey.
   */
  private int animStep = 0;
  private int animSteps = 8;
  /**
   * Target of the current loading run: 0 returns to the menu, 21 prepares the puzzle and 22 the
   * baubles game.
   */
  int nextState = -1;
  /**
   * True until the menu resources have been loaded once; it selects between full loading and
   * partial reloading.
   */
  private boolean firstRun = true;
  private boolean fadingIn = true;
  /**
   * Fade threshold, rising to 15 and falling back to 0 during the splash and title pages.
   */
  private int fadeLevel = 1;

  XmasGameScreen(PuzzleCanvas game)
  {
    this.scoreStore = new PrefStore("xmasScore");
    this.game = game;
    // Fills every fade cell with a random threshold from Util.randomInt(0, 15) before the splash
    // fade starts.
    for (int i = gridCols - 1; i >= 0; i--)
      for (int j = gridRows - 1; j >= 0; j--)
        this.tiles[j][i] = Util.randomInt(0, 15);
    this.logo1 = Util.loadImage("/logo1.png");
    this.logo2 = Util.loadImage("/logo2.png");
    state = 20;
  }

  /**
   * Draws the full-screen background of the current page. The splash and title pages draw nothing
   * here because paintContent fills the whole screen with white for them.
   */
  final void paint(Graphics g)
  {
    // Resets the clip, since the other paint methods leave it set to the last region they drew.
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
    switch (state) {
    case 0: // main menu
      g.drawImage(mainBackground, 0, 0, 0);
      break;
    case 21: // game splash screen
    case 22: // title screen
      break;
    default:
      // This background is loaded at the end of the splash fade, before the title and loading
      // pages use it.
      g.drawImage(background, 0, 0, 0);
    }
  }

  /**
   * Paints the soft_side decorative corners.
   *
   * @param g the Graphics object to paint to
   */
  final void paintSides(Graphics g)
  {
    int width, height;

    // The splash, title and loading pages have no corner decorations.
    switch (state) {
    case 20: // loading
    case 21: // game splash screen
    case 22: // title screen
       return;
    }

    width = softSide.getWidth();
    // softSide holds six equal frames stacked vertically, so height is one frame.
    height = softSide.getHeight() / 6;
    g.setClip(0, this.screenHeight - height, width, height);
    switch (state) {
    case 6:
    case 2: // volume settings
      // Places the image three frames above the screen bottom, so the bottom-left clip shows the
      // third frame (offset 2 frame heights into the image).
      g.drawImage(softSide, 0, this.screenHeight - height * (6 - 3), 0);
      break;
    default:
    }

    width = softSide.getWidth();
    height = softSide.getHeight() / 6;
    g.setClip(this.screenWidth - width, this.screenHeight - height, width, height);
    switch (state) {
    case 6: // exit
    case 1: // play
    case 3: // hi-scores
    case 4: // about
    case 5: // instructions
      // Places the image four frames above the screen bottom, so the bottom-right clip shows the
      // fourth frame.
      g.drawImage(softSide, this.screenWidth - width, this.screenHeight - height * (6 - 2), 0);
      break;
    default:
    }
  }

  /**
   * Paints the stuff for each game state.
   *
   * @param g the Graphics object to paint to
   */
  final void paintContent(Graphics g)
  {
    int width, height, offset;

    switch (state) {
    case 0: // main menu
      width = this.frameWidth;
      height = this.frameHeight;
      // paint a single row, with two partial columns to each side
      // menuX is the x of the central column
      int menuX = (this.screenWidth - width) / 2;
      int menuY = panelY; // y of the displayed items
      g.setClip(menuX, menuY, width, height);
      // The left neighbour wraps: with menuIndex 1 it shows row 5, which is item 6.
      if ((this.menuIndex - 2) >= 0)
        // paint the leftmost column
        g.drawImage(menuText, menuX - width - this.slideOffset, menuY - height * (this.menuIndex - 2), 0);
      else
        g.drawImage(menuText, menuX - width - this.slideOffset, menuY - height * (6 - 1), 0);
      // paint the central column
      g.drawImage(menuText, menuX - 0 - this.slideOffset, menuY - height * (this.menuIndex - 1), 0);
      // The right neighbour wraps: with menuIndex 6 it shows row 0, which is item 1.
      if (this.menuIndex < 6)
        g.drawImage(menuText, menuX + width - this.slideOffset, menuY - height * (this.menuIndex - 0), 0);
      else
        g.drawImage(menuText, menuX + width - this.slideOffset, menuY - height * (6 - 6), 0);
      // paint the flashing game name
      width = blink.getWidth();
      height = blink.getHeight() / 2;
      int dst_x = (this.screenWidth - width) / 2;
      int dst_y = this.screenHeight - height;
      g.setClip(dst_x, dst_y, width, height);
      // blink has two stacked frames; the time divided by 700 ms, taken modulo 2, alternates
      // between them about every 0.7 seconds.
      g.drawImage(blink, dst_x, (int)(dst_y - (height * ((System.currentTimeMillis() / 700) % 2))), 0);
      break;
    case 1: // game type selection
    case 2: // volume settings
    case 3: // hi-scores
    case 4: // about
    case 5: // instructions
    case 6: // exit confirm.
      // paint tattoo frame
      width = this.tattoo.getWidth();
      height = this.tattoo.getHeight();
      int dst_x0 = (this.screenWidth - width) / 2;
      int dst_y0 = (this.screenHeight - height) / 2;
      g.setClip(dst_x0, dst_y0, width, height);
      g.drawImage(tattoo, dst_x0, dst_y0, 0);

      // paint back
      if (state != 6)
        // not exit confirmation
      {
      width = this.backPanel.getWidth();
      height = this.backPanel.getHeight();
      dst_x = (this.screenWidth - width) / 2;
      dst_y0 = (this.screenHeight - height) / 2;
      g.setClip(dst_x, dst_y0, width, height);
      g.drawImage(backPanel, dst_x, dst_y0, 0);
      }
      // paint header/footer
      if (state == 1)
        // game type selection
      {
        // draw caption
        dst_y = dst_y0 + height / 7;
        width = this.frameWidth;
        height = this.frameHeight;
        dst_x = (this.screenWidth - width) / 2;
        g.setClip(dst_x, dst_y, width, height);
        // The game-type page uses the seventh caption row (index 6), which no menu item uses.
        g.drawImage(menuText, dst_x, dst_y -
                    height * 6, 0);
      } else
      {
        // draw caption
        dst_y = dst_y0 + height / 7;
        width = this.frameWidth;
        height = this.frameHeight;
        dst_x = (this.screenWidth - width) / 2;
        g.setClip(dst_x, dst_y, width, height);
        // Pages 2 to 6 use caption rows 1 to 5, so the volume page shows row 1 and the exit page
        // row 5.
        g.drawImage(menuText, dst_x, dst_y -
                    height * (state - 1), 0);
      }

      // paint...!
      if (state == 1)
        // game type selection
      {
        // modeText is a two-by-two grid: the rows are the two game types, and the columns hold two
        // looks for each.
        width = this.modeText.getWidth() / 2;
        height = this.modeText.getHeight() / 2;
        dst_y = (this.screenHeight - height * 2) / 2;
        dst_x = (this.screenWidth - width) / 2;
        g.setClip(dst_x, dst_y, width, height);
        // The selected option is drawn from the right-hand column of its row and the other option
        // from the left-hand column: with modeIndex 0 the top shows column 1 and the bottom column
        // 0.
        g.drawImage(modeText, dst_x - (1 - this.modeIndex) *
                    width, dst_y, 0);
        // The second option is placed two row heights below the first, leaving a one-row gap.
        g.setClip(dst_x, dst_y + height * 2,
                  width, height);
        g.drawImage(modeText, dst_x - this.modeIndex *
                    width, dst_y + height * 2 - height, 0);
        // Centres the cursor vertically on the selected row: with modeIndex 1 it starts at dst_y +
        // 2h minus half the height difference, and with modeIndex 0 at dst_y minus the same
        // amount.
        dst_y = dst_y + height * 2 - (height * (1 - this.modeIndex) * 2 +
                                      (this.cursor.getHeight() - height) / 2);
        width = this.cursor.getWidth();
        height = this.cursor.getHeight();
        dst_x = dst_x - width * 3 / 2;
        g.setClip(dst_x, dst_y, width, height);
        g.drawImage(cursor, dst_x, dst_y, 0);
      } else if (state == 3)
        // hi-scores
      {
        // The table spans nine tenths of the panel width in three columns, each three tenths wide,
        // for rank, name and score.
        offset = this.backPanel.getWidth() * 3 / 10;
        height = this.frameHeight;
        dst_y = dst_y + height * 3 / 2;
        width = this.rankText.getWidth();
        // rankText holds three stacked headings, one above each column.
        height = this.rankText.getHeight() / 3;
        dst_x = (this.screenWidth -
                 this.backPanel.getWidth() * 9 / 10) / 2 + (offset - width) / 2;
        g.setClip(dst_x, dst_y, width, height);
        g.drawImage(rankText, dst_x - 0 * offset, dst_y, 0);
        g.setClip(dst_x + offset, dst_y, width, height);
        g.drawImage(rankText, dst_x + offset, dst_y - height, 0);
        g.setClip(dst_x + offset * 2, dst_y, width, height);
        g.drawImage(rankText, dst_x + offset * 2, dst_y - height * 2, 0);
        dst_y = dst_y + height * 3 / 2;
        // Text rows start one and a half heading heights lower, and x moves back to the start of
        // the rank column.
        dst_x = (this.screenWidth -
                 this.backPanel.getWidth() * 9 / 10) / 2 - (offset - width);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // rank  name  score
        g.setFont(this.font);
        g.setColor(0xff0000);
        for (int i = 0; i < this.highScoreNames.length; i++)
        {
          // The list ends at the first unused entry; returning here skips the rest of
          // paintContent, which has no further work for this page.
          if (this.highScoreNames[i].equals("") ||
              this.highScores[i] == 0) return;
          // Rank and name are centred in their columns, and the score is right-aligned in the
          // third column.
          g.drawString(Integer.toString(i + 1),
                       dst_x + (offset -
                                this.font.stringWidth(Integer.
              toString(i + 1))) / 2, dst_y,
                       0);
          g.drawString(this.highScoreNames[i],
                       dst_x + offset +
                       (offset -
                        this.font.stringWidth(this.highScoreNames[i])) / 2,
                       dst_y, 0);
          g.drawString(Integer.toString(this.highScores[i]),
                       dst_x + offset * 2 +
                       (offset -
                        this.font.stringWidth(Integer.
                                              toString(this.highScores[i]))),
                       dst_y, 0);
          dst_x = (this.screenWidth - this.backPanel.getWidth() *
                   9 / 10) / 2 - (offset - width);
          dst_y = dst_y + this.font.getHeight();
        }
      } else if (state == 2)
        // volume settings
      {
        // arrow holds two frames side by side; the left frame is drawn at dst_x and the right
        // frame is drawn shifted left by one frame width.
        width = this.arrow.getWidth() / 2;
        height = this.arrow.getHeight();
        // Centres a layout of total width 4 arrow frames plus 3 bar widths, which is six
        // half-width bar frames plus two arrows with a gap beside each.
        dst_x = (this.screenWidth - (width * 4 + this.volumeBar.getWidth() * 3)) / 2;
        dst_y = (this.screenHeight - height) / 2;
        g.setClip(dst_x, dst_y, width, height);
        g.drawImage(arrow, dst_x, dst_y, 0);

        g.setClip(dst_x + width * 2 + width * 1 + this.volumeBar.getWidth() * 3, dst_y, width, height);
        g.drawImage(arrow, dst_x + width * 2 + width * 1 + this.volumeBar.getWidth() * 3 - width, dst_y, 0);
        // This simplifies to the left arrow position plus two arrow frames, so the bars start
        // after the arrow and its gap.
        dst_x = dst_x + width * 2 + width * 1 + this.volumeBar.getWidth() * 3 -
            (width + this.volumeBar.getWidth() * 3);
        dst_y = dst_y + (height - this.volumeBar.getHeight()) / 2;
        width = this.volumeBar.getWidth() / 2;
        height = this.volumeBar.getHeight();
        // volumeBar holds two frames side by side; filled bars use the left frame, and the rest
        // use the right frame by shifting the image left by one frame width.
        for (int i = 0; i < this.volume; i++)
        {
          g.setClip(dst_x, dst_y, width, height);
          g.drawImage(volumeBar, dst_x, dst_y, 0);
          dst_x += width;
        }
        for (int i = this.volume; i < this.maxVolume; i++)
        {
          g.setClip(dst_x, dst_y, width, height);
          g.drawImage(volumeBar, dst_x - width, dst_y, 0);
          dst_x += width;
        }
      } else if (state == 4 || state == 5)
        // text pages
      {
        int panelTop = GameConfig.textTop;
        height = font.getHeight();
        g.setFont(this.font);
        g.setColor(0x664624);
        g.setClip(0, panelTop, this.screenWidth, this.textViewHeight);
        // Lines are drawn one font height apart starting above the clip by scrollOffset, and the
        // clip hides those outside the view.
        dst_y = panelTop - this.scrollOffset;
        for (int i = 0; i < this.lines.size(); i++)
        {
          String line = (String) this.lines.elementAt(i);
          g.drawString(line,
                       (this.screenWidth -
                        this.font.stringWidth(line)) / 2,
                       dst_y,
                       0);
          dst_y += height;
        }
      } else if (state == 6)
        // exit confirmation
      {
        width = this.exitImage.getWidth();
        height = this.exitImage.getHeight();
        dst_x = (this.screenWidth - width) / 2;
        dst_y = (this.screenHeight - height) / 2;
        g.setClip(dst_x, dst_y, width, height);
        g.drawImage(exitImage, dst_x, dst_y, 0);
      }
      break;
    case 20: // loading
      width = this.loading3.getWidth();
      height = this.loading3.getHeight();
      dst_x = (this.screenWidth - width) / 2;
      dst_y = (this.screenHeight - height) / 2;
      g.setClip(dst_x, dst_y, width, height);
      g.drawImage(loading3, dst_x, dst_y, 0);
      dst_y = dst_y + height;
      width = this.loading1.getWidth();
      height = this.loading1.getHeight();
      dst_x = (this.screenWidth - width) / 2;
      dst_y = dst_y + height;
      g.setClip(dst_x, dst_y, width, height);
      g.drawImage(loading1, dst_x, dst_y, 0);
      width = this.loading2.getWidth();
      // loading2 holds eight stacked animation frames; the frame shown is animStep - 1.
      height = this.loading2.getHeight() / 8;
      dst_x = (this.screenWidth - width) / 2;
      dst_y = (this.screenHeight - height) / 2;
      g.setClip(dst_x, dst_y, width, height);
      // paint loading animation
      g.drawImage(loading2, dst_x, dst_y - height *
                  (this.animStep - 1), 0);
      break;
    case 21: // game splash screen
      // paint to clear background
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      // paint logo fade animation
      int xOffs = (this.screenWidth - logo1.getWidth()) / 2;
      int yOffs = (this.screenHeight - logo1.getHeight()) / 2;
      g.drawImage(logo1,
                  xOffs,
                  yOffs,
                  0);
      for (int i = gridCols - 1; i >= 0; i--)
        for (int j = gridRows - 1; j >= 0; j--)
          if (this.tiles[j][i] > this.fadeLevel)
            g.fillRect(xOffs + i * logo1.getWidth() / gridCols,
                       yOffs + j * logo1.getHeight() / gridRows,
                       logo1.getWidth() / gridCols + 1,
                       logo1.getHeight() / gridRows + 1);
      break;
    case 22: // title screen
      // paint to clear background
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      // paint logo fade animation
      xOffs = (this.screenWidth - logo2.getWidth()) / 2;
      yOffs = (this.screenHeight - logo2.getHeight()) / 2;
      g.drawImage(logo2, xOffs, yOffs, 0);
      for (int i = gridCols - 1; i >= 0; i--)
        for (int j = gridRows - 1; j >= 0; j--)
          if (this.tiles[j][i] > this.fadeLevel)
            g.fillRect(xOffs + i * logo2.getWidth() / gridCols,
                       yOffs + j * logo2.getHeight() / gridRows,
                       logo2.getWidth() / gridCols + 1,
                       logo2.getHeight() / gridRows + 1);
      break;
    default:
    }
  }

  /**
   * Handles key press events related to this object.
   *
   * @param keyCode the code for the key pressed
   */
  final void handleKey(int keyCode)
  {
    switch (state) {
    case 20: // loading
    case 21: // game splash screen
    case 22: // title screen
      break;
    case 0: // main menu
      switch (keyCode) {
      case Canvas.KEY_NUM4: // left
      case -3:
        menuIndex--;
        // Wraps the selection within 1 to 6; the new item slides in from the left because
        // slideOffset starts one frame width positive.
        if (menuIndex == 0)
          menuIndex = 6;
        slideOffset = this.frameWidth;
        break;
      case Canvas.KEY_NUM6: // right
      case -4:
        menuIndex++;
        if (menuIndex == 7)
          menuIndex = 1;
        slideOffset = -this.frameWidth;
        break;
      case Canvas.KEY_NUM5: // select
      case -5: // fire key (usually)
        slideOffset = 0;
        // Text is wrapped here rather than when painting, so each paint only draws the prepared
        // lines.
        if (menuIndex == 4)
        { // tokenize about text
          lines = Util.wrapText(aboutText, font,
                                          textWrapWidth, " ");
          scrollOffset = 0;
        } else if (menuIndex == 5)
        { // tokenize instruction text
          lines = Util.wrapText(instructionsText, font,
                                          textWrapWidth, " ");
          scrollOffset = 0;
        }
        // The menu item number is the state number of its page.
        state = menuIndex;
        break;
      case -7: // right soft key (usually)
        switch (state) {
        case 4:
        case 5:
        case 6:
          state = 0;
          break;
        }
        break;
      case -6: // left soft key (usually)
        if (state == 6)
          GameMID.midlet.notifyDestroyed();
        break;
      default:
      }
      break;
    case 1: // game type selection
      switch (keyCode) {
      case Canvas.KEY_NUM2: // up
      case -1:
        if (modeIndex == 1)
          modeIndex = 0;
        break;
      case Canvas.KEY_NUM8: // down
      case -2:
        if (modeIndex == 0)
          modeIndex = 1;
        break;
      case Canvas.KEY_NUM5: // select
      case -5: // fire key (usually)
      case -6: // left soft key (usually)
        // Creates the chosen game, then enters loading; nextState tells the loading steps which
        // resources to prepare and which game state to start.
        if (modeIndex == 0)
        {
          this.game.puzzleGame = new PuzzleGame();
          this.game.mode = PuzzleCanvas.GAME;
          state = 20;
          this.nextState = 21;
        } else
        {
          this.game.bubbleShooter = new BubbleShooter();
          this.game.mode = PuzzleCanvas.GAME_BAUBLES;
          state = 20;
          this.nextState = 22;
        }
        break;
      case -7: // right soft key (usually)
        state = 0;
        break;
      default:
      }
      break;
    case 2: // volume settings
      switch (keyCode) {
      case Canvas.KEY_NUM4: // left
      case -3:
        this.volume--;
        // Volume is clamped to the range 0 to maxVolume.
        if (this.volume < 0)
          this.volume = 0;
        break;
      case Canvas.KEY_NUM6: // right
      case -4:
        this.volume++;
        if (this.volume > this.maxVolume)
          this.volume = this.maxVolume;
        break;
      case -7: // right soft key (usually)
        break;
      case -6: // left soft key (usually)
        state = 0;
        break;
      default:
      }
      break;
    case 3: // hi-scores
      switch (keyCode) {
      case Canvas.KEY_NUM5: // select
      case -5: // fire key (usually)
        break;
      case -7: // right soft key (usually)
        state = 0;
        break;
      case -6: // left soft key (usually)
        break;
      }
      break;
    case 4: // about
    case 5: // instructions
      switch (keyCode) {
      case -7: // right soft key (usually)
        state = 0;
        break;
      }
      break;
    case 6: // exit confirm.
      switch (keyCode) {
      case -6: // left soft key (usually)
        GameMID.midlet.notifyDestroyed();
        break;
      case -7: // right soft key (usually)
        state = 0;
        break;
      }
      break;
    default:
    }
  }

  /**
   * Advances the animations and loading steps of the current state.
   *
   * @param keyStates bit mask of the keys currently held down
   */
  final void repeatKey(int keyStates)
  {
    int dst_y;

    switch (state) {
    case 0: // main menu
      // Moves slideOffset toward zero by slideSpeed and clamps it at zero so it never overshoots;
      // with speed 8 and a 30-pixel frame, the slide takes four ticks.
      if (slideOffset > 0)
      {
        slideOffset = slideOffset - this.slideSpeed;
        if (slideOffset < 0)
          slideOffset = 0;
      } else if (slideOffset < 0)
      {
        slideOffset = slideOffset + this.slideSpeed;
        if (slideOffset > 0)
          slideOffset = 0;
      } else return;
      break;
    case 1: // game type selection
      break;
    case 2: // volume settings
      break;
    case 3: // hi-scores
      break;
    case 4: // about
    case 5: // instructions
      if ((keyStates & GameCanvas.UP_PRESSED) != 0) // up held
      {
        scrollOffset -= scrollStep;
        if (scrollOffset < 0)
          scrollOffset = 0;
      }
      if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) // down held
      {
        scrollOffset = scrollOffset + scrollStep;
        // The largest scroll is the text height minus the view height: 20 lines of 12 pixels in a
        // 100-pixel view allow up to 140. Text shorter than the view pins the offset at 0.
        dst_y = lines.size() * font.getHeight() - textViewHeight;
        if (scrollOffset > dst_y)
        {
          if (lines.size() * font.getHeight() > textViewHeight)
            scrollOffset =
                lines.size() * font.getHeight() - textViewHeight;
          else
            scrollOffset = 0;
        }
      }
      break;
    case 6: // exit confirmation
      break;
    case 20: // loading
      // The last step ends the loading run without sleeping or advancing animStep, which is reset
      // for the next run.
      if (animStep == animSteps)
      {
        animStep = 0;
        if (this.nextState == 0)
        {
          this.menuIndex = 1;
          state = 0;
          // After a baubles game whose score placed in the table, the loading run ends on the
          // high-score page instead of the menu, and the game objects are dropped.
          if (this.game.bubbleShooter != null)
          {
            if (this.game.bubbleShooter.highlightRank != -1)
            {
              state = 3;
              this.game.bubbleShooter.highlightRank = -1;
            }
            this.game.bubbleShooter = null;
          }
          if (this.game.puzzleGame != null)
          {
            this.game.puzzleGame = null;
          }
        } else if (this.nextState == 22)
        {
          // Converts bars to a percentage: volume 3 of 6 gives 50.
          GameConfig.musicPlayer.setVolume(100 * this.volume / maxVolume);
          this.game.state = PuzzleCanvas.GAME_BAUBLES;
        } else if (this.nextState == 21)
        {
          this.game.state = PuzzleCanvas.PHOTOS;
        }
        // loading finished; no further step
        break;
      } else if (animStep == 4)
      {
        // Writes the table only when the finished baubles game set a highlight rank. Names go to
        // odd record ids and scores to even ids (entry 0 uses 1 and 2, entry 4 uses 9 and 10),
        // which matches the ids loadScores reads.
        if (this.game.bubbleShooter != null)
        {
          if (this.game.bubbleShooter.highlightRank != -1)
          {
            if (scoreStore == null)
              scoreStore = new PrefStore("xmasScore");
            if (this.scoreStore.hasRecords())
            {
              for (int i = 0; i < this.highScoreNames.length; i++)
              {
                this.scoreStore.setString(this.highScoreNames[i], i * 2 + 1);
                this.scoreStore.setInt(this.highScores[i], (i + 1) * 2);
              }
            } else
            {
              // An empty store is filled by adding each name followed by its score, in table
              // order.
              for (int i = 0; i < this.highScoreNames.length; i++)
              {
                this.scoreStore.addString(this.highScoreNames[i]);
                this.scoreStore.addInt(this.highScores[i]);
              }
            }
          }
        }
      } else if (this.animStep == 5)
      {
        if (this.nextState == 0)
        {
          // The first run loads the music and every menu image, and derives the caption size from
          // menuText's seven rows. Later runs reload only the five images that step 3 drops when a
          // game starts.
          if (this.firstRun)
          {
            // background music
            GameConfig.musicPlayer = new MidiPlayer("/xmasMusic.mid");
            this.blink = Util.loadImage("/blink.png");
            this.modeText = Util.loadImage("/modeStr.png"); // game type menu text
            this.rankText = Util.loadImage("/rankStr.png"); // hi-scores text
            this.tattoo = Util.loadImage("/tattoo.png"); // soft_tattoo
            this.cursor = Util.loadImage("/cur.png"); // game type cursor
            this.backPanel = Util.loadImage("/back1.png"); // tattoo back panel
            this.mainBackground = Util.loadImage("/mainback.png"); // main menu background
            this.softSide = Util.loadImage("/soft.png"); // soft_side
            this.menuText = Util.loadImage("/menuStr.png"); // menu text
            this.arrow = Util.loadImage("/arrow.png"); // volume arrows
            this.volumeBar = Util.loadImage("/volume.png"); // volume bar
            this.exitImage = Util.loadImage("/exit.png"); // exit image

            this.frameHeight = this.menuText.getHeight() / 7;
            this.frameWidth = this.menuText.getWidth();
            this.firstRun = false;
          } else
          {
            this.blink = Util.loadImage("/blink.png");
            this.modeText = Util.loadImage("/modeStr.png"); // game type menu text
            this.rankText = Util.loadImage("/rankStr.png"); // hi-scores text
            this.mainBackground = Util.loadImage("/mainback.png"); // main menu background
            this.exitImage = Util.loadImage("/exit.png"); // exit image
          }
        } else if (this.nextState == 22)
        {
          this.game.loadMenuImages();
          this.game.bubbleShooter.loadImages();
        } else if (this.nextState == 21)
        {
          // Loads the current photo and its two neighbours in the ring of five: with photoIndex 1
          // this fills slots 0, 4 and 1 from photo1, photo5 and photo2.
          this.game.photos[this.game.photoIndex - 1] =
              Util.loadImage("/photo" + this.game.photoIndex + ".png");
          this.game.photos[(this.game.photoIndex + 3) % 5] =
              Util.loadImage("/photo" + ((this.game.photoIndex + 3) % 5 + 1) +
                             ".png");
          this.game.photos[this.game.photoIndex % 5] =
              Util.loadImage("/photo" + (this.game.photoIndex % 5 + 1) + ".png");
          this.game.loadGameImages();
        }
      } else if (this.animStep == 3)
      {
        if (this.nextState == 0)
        {
          // Step 3 frees the finished game's images before step 5 reloads the menu. On the first
          // run there is no game yet, so stored scores are read instead.
          if (!this.firstRun)
          {
            if (this.game.mode != PuzzleCanvas.GAME_BAUBLES)
            {
              // dispose resources of the finished game
              game.releaseImages();
              for (int i = 0; i < 5; i++)
                this.game.photos[i] = null;
            } else
            {
              // release the baubles images
              this.game.bubbleShooter.background = null;
              this.game.bubbleShooter.softSide = null;
              this.game.bubbleShooter.bubbleFrame = null;
              this.game.bubbleShooter.bubbleStrImage = null;
              this.game.bubbleShooter.levelFrame = null;
              this.game.bubbleShooter.numberImage = null;
              this.game.bubbleShooter.arrowFrame = null;
              this.game.bubbleShooter.arrowHighlight = null;
              this.game.bubbleShooter.arrowMirror = null;
              this.game.bubbleShooter.arrowOutline = null;
              this.game.releaseImages();
            }
          } else
          {
            // load highscores
            loadScores();
          }
        } else if (this.nextState == 22 ||
                   this.nextState == 21)
        {
          // Drops the menu images that a game does not need; step 5 of the return to the menu
          // reloads them.
          this.blink = null;
          this.modeText = null; // game type menu text
          this.rankText = null; // hi-scores text
          this.mainBackground = null; // main menu background
          this.exitImage = null; // exit image
        }
      }
      // Each step pauses 150 ms, so a loading run lasts about 1.2 seconds plus the time spent
      // loading resources.
      Util.sleep(150L);
      animStep++;
      break;
    case 21: // game splash screen
    case 22: // title screen
      // The fade rises to 15, holds for 1.2 seconds, then falls back to 0. At 0 the direction
      // flips back up, so the title page, which starts at 0, rises from 1.
      if (fadeLevel == 15)
      {
        Util.sleep(1200L);
        fadingIn = false;
      } else if (fadeLevel == 0)
        fadingIn = true;
      if (fadingIn)
        fadeLevel++;
      else
        fadeLevel--;
      // When a fade-out ends, the splash loads the title and loading images and moves on to the
      // title page. The title page then starts the loading run that opens the main menu, and each
      // page drops its own logo.
      if (fadeLevel == 0)
      {
        switch (state) {
        case 21: // game splash screen
          this.background = Util.loadImage("/back.png");
          this.loading1 = Util.loadImage("/loading1.png");
          this.loading2 = Util.loadImage("/loading2.png");
          this.loading3 = Util.loadImage("/loading3.png");
          state = 22;
          // dispose unused resources
          logo1 = null;
          break;
        case 22: // title screen
          state = 20;
          this.nextState = 0;
          // dispose unused resources
          logo2 = null;
          break;
        }
      }
      break;
    default:
    }
  }

  /**
   * Replaces the default table with stored names and scores, reading names from odd record ids and
   * scores from even ids. With no records the defaults stay.
   */
  private void loadScores()
  {
    if (scoreStore == null)
      scoreStore = new PrefStore("xmasScore");
    if (this.scoreStore.hasRecords())
    {
      for (int i = 0; i < this.highScoreNames.length; i++)
      {
        this.highScoreNames[i] = this.scoreStore.getString(i * 2 + 1);
        this.highScores[i] = this.scoreStore.getInt((i + 1) * 2);
      }
    }
  }
}
