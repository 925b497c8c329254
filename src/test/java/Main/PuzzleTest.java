/*
 * Plays the photo puzzle through the headless MIDlet, then checks its rules on PuzzleGame objects
 * made apart from the canvas. Tests a to e share one game in name order: a chooses photo 2 and
 * starts it, b and d pause it, c solves it and moves to another photo, e lets the clock run out
 * and quits; f opens a new game. Private state is read and written by reflection through Phone,
 * and each test leaves the canvas where the next one expects it.
 */
package Main;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The photo puzzle (PuzzleGame in PuzzleCanvas), played through the headless MIDlet, then its rules.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest
{
	/**
	 * canvas.state values for the puzzle, the pause menu and the photo chooser
	 */
	private static final int GAME = 10, PAUSE_MENU = 1, PHOTOS = 14;

	private static PuzzleGame game()
	{
		return Phone.canvas.puzzleGame;
	}

	private static boolean started(PuzzleGame game) throws Exception
	{
		return ((Boolean) Phone.get(game, "started")).booleanValue();
	}

	private static int[] tiles(PuzzleGame game) throws Exception
	{
		return (int[]) Phone.get(game, "tiles");
	}

	private static int blank(PuzzleGame game) throws Exception
	{
		return ((Integer) Phone.get(game, "blankIndex")).intValue();
	}

	/** Play, Puzzle: the loading then the photos */
	private static void openPhotos() throws Exception
	{
		Phone.atMainMenu();
		Phone.openMenuItem(1);
		// from Play, fire alone picks the puzzle, where the baubles need down first
		Phone.press(Phone.FIRE);
		Phone.waitFor("the photos", () -> Phone.canvas.state == PHOTOS);
	}

	@Test
	public void a_photosBrowseAndWrapThenTheChosenPhotoIsShuffledAndPlayedAgainstTheClock() throws Exception
	{
		openPhotos();
		PuzzleCanvas canvas = Phone.canvas;
		// photo indices run 1 to 5 and wrap; photos[i - 1] holds photo i once it is shown
		assertEquals(1, canvas.photoIndex);
		Phone.press(Phone.LEFT);
		assertEquals("left of the first is the fifth", 5, canvas.photoIndex);
		assertNotNull(canvas.photos[4]);
		// key 6 and right both step forward, from 5 to 1 to 2; the right soft key leaves the
		// chooser open
		Phone.press(Canvas.KEY_NUM6, Phone.RIGHT, Phone.RIGHT_SOFT);
		assertEquals(2, canvas.photoIndex);
		assertNotNull("the photo shown", canvas.photos[1]);
		assertEquals(PHOTOS, canvas.state);

		Phone.press(Canvas.KEY_NUM5);
		Phone.waitFor("the puzzle", () -> canvas.state == GAME);
		PuzzleGame game = game();
		assertEquals(2, game.imageIndex);
		assertEquals(180, game.image.getWidth());
		// key 5 chooses the photo. The tiles stay in order until the last second before
		// shuffleEndTime, play starts at it with the blank holding tile 8, and the clock starts at
		// 300 seconds.
		assertEquals("in place before the shuffle", "[0, 1, 2, 3, 4, 5, 6, 7, 8]", java.util.Arrays.toString(tiles(game)));
		Phone.waitFor("the shuffle", () -> !"[0, 1, 2, 3, 4, 5, 6, 7, 8]".equals(java.util.Arrays.toString(tiles(game))));
		assertTrue("shuffled in the last second", System.currentTimeMillis() >= game.shuffleEndTime - 1000);
		Phone.waitFor("the start", () -> started(game));
		assertTrue("started no sooner than 6 seconds", System.currentTimeMillis() >= game.shuffleEndTime);
		assertEquals(8, tiles(game)[blank(game)]);
		Phone.waitFor("a second of the clock", () -> game.secondsLeft == 299);

		//the tile below the blank slides up into it, or the one above slides down
		int blank = blank(game);
		// a blank above the bottom row (index below 6) has a tile below it that UP slides up, so
		// blank 4 takes the tile from 7 and moves to 7; in the bottom row key 8 slides the tile
		// above down
		int tile = blank < 6 ? tiles(game)[blank + 3] : tiles(game)[blank - 3];
		Phone.press(blank < 6 ? Phone.UP : Canvas.KEY_NUM8);
		assertEquals(tile, tiles(game)[blank]);
		assertEquals(blank < 6 ? blank + 3 : blank - 3, blank(game));
	}

	@Test
	public void b_pauseAndHideKeepTheClockWhereItStood() throws Exception
	{
		PuzzleGame game = game();
		// pausing or hiding stops the clock, so 2.5 s away may cost at most one second
		Phone.waitFor("three seconds played", () -> game.secondsLeft <= 297);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(PAUSE_MENU, Phone.canvas.state);
		int seconds = game.secondsLeft;
		Thread.sleep(2500);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(GAME, Phone.canvas.state);
		Thread.sleep(300);
		assertTrue("the paused time is left out: " + seconds + " then " + game.secondsLeft, game.secondsLeft >= seconds - 1);
		Phone.waitFor("the clock to go on", () -> game.secondsLeft < seconds);

		// hiding pauses the game and showing resumes it, but a pause made by the user outlasts a
		// hide and a show
		Phone.canvas.hideNotify();
		assertEquals(PAUSE_MENU, Phone.canvas.state);
		int hidden = game.secondsLeft;
		Thread.sleep(2500);
		Phone.canvas.showNotify();
		assertEquals(GAME, Phone.canvas.state);
		Thread.sleep(300);
		assertTrue(game.secondsLeft >= hidden - 1);

		//paused by the user, the game stays paused across a hide and a show
		Phone.press(Phone.LEFT_SOFT);
		Phone.canvas.hideNotify();
		Phone.canvas.showNotify();
		assertEquals(PAUSE_MENU, Phone.canvas.state);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(GAME, Phone.canvas.state);
	}

	@Test
	public void c_solvedShowsTheWinForFourSecondsThenRightSoftKeyGoesToTheNextPhoto() throws Exception
	{
		PuzzleGame game = game();
		//one slide from solved: the blank left of its place
		int[] tiles = tiles(game);
		// in order but for the swap of 7 and 8: the blank at index 7 and tile 7 at 8, so LEFT
		// slides tile 7 left and solves
		for (int i = 0; i < tiles.length; i++)
		{
			tiles[i] = i;
		}
		tiles[7] = 8;
		tiles[8] = 7;
		Phone.set(game, "blankIndex", Integer.valueOf(7));
		Phone.press(Phone.LEFT);
		assertTrue(game.solved);
		// during the 4-second win the soft keys do nothing; after it right soft loads another
		// photo, unstarted, with the clock back at 300
		Phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
		assertEquals("the win stays on for 4 seconds", 2, game.imageIndex);
		assertEquals(GAME, Phone.canvas.state);
		Phone.waitFor("the win to end", () -> System.currentTimeMillis() > game.solvedUntil + 50);
		Phone.press(Phone.RIGHT_SOFT);
		assertNotEquals("another photo", 2, game.imageIndex);
		assertFalse(game.solved);
		assertFalse(started(game));
		assertEquals(300, game.secondsLeft);
	}

	@Test
	public void d_pauseDuringTheShuffleMovesTheStartByThePausedTime() throws Exception
	{
		PuzzleGame game = game();
		long start = game.shuffleEndTime;
		Phone.press(Phone.LEFT_SOFT);
		Thread.sleep(1500);
		Phone.press(Phone.RIGHT_SOFT);
		long moved = game.shuffleEndTime - start;
		// a 1.5 s pause moves the start by the paused time, with 500 ms left for the key presses,
		// and lastTickTime follows it
		assertTrue("moved by " + moved, moved >= 1500 && moved < 2000);
		assertEquals(game.shuffleEndTime, game.lastTickTime);
	}

	@Test
	public void e_timeOutShowsTheLoseThenRightSoftKeyQuitsAndReleasesTheImages() throws Exception
	{
		PuzzleGame game = game();
		Phone.waitFor("the start", () -> started(game));
		// with one second left the clock reaches 0 and sets timedOut; keys then slide nothing into
		// a solve
		game.secondsLeft = 1;
		Phone.waitFor("the time out", () -> game.timedOut);
		assertEquals(0, game.secondsLeft);
		Phone.press(Phone.UP, Phone.DOWN);
		assertFalse(game.solved);
		Phone.press(Phone.RIGHT_SOFT);
		// quitting frees the game, digitImage, puzzleFrame and every photo
		Phone.atMainMenu();
		assertNull(Phone.canvas.puzzleGame);
		assertNull(PuzzleCanvas.digitImage);
		assertNull(Phone.get(Phone.canvas, "puzzleFrame"));
		for (int i = 0; i < 5; i++)
		{
			assertNull(Phone.canvas.photos[i]);
		}
	}

	@Test
	public void f_pauseMenuOffersPhotosVolumeRestartAndQuit() throws Exception
	{
		openPhotos();
		// the left soft key in the photo chooser starts the puzzle
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the puzzle", () -> Phone.canvas.state == GAME);
		PuzzleGame game = game();
		// in the pause menu fire on the first item returns to the photos; right soft, down and
		// fire open Volume, where left lowers it by one and left soft goes back to the pause menu
		Phone.press(Phone.LEFT_SOFT, Phone.FIRE);
		assertEquals("photos", PHOTOS, Phone.canvas.state);
		Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
		assertEquals("volume", 2, XmasGameScreen.state);
		int volume = Phone.viewOf(Phone.canvas).volume;
		Phone.press(Phone.LEFT, Phone.LEFT_SOFT);
		assertEquals(volume - 1, Phone.viewOf(Phone.canvas).volume);
		assertEquals(PAUSE_MENU, Phone.canvas.state);

		game.secondsLeft = 100;
		// the next item restarts the same game, clock at 300 and unstarted; up then fire quits
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals("restart", GAME, Phone.canvas.state);
		assertEquals(300, game.secondsLeft);
		assertFalse(started(game));

		Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
		Phone.waitFor("the quit", () -> Phone.canvas.state == 0);
		Phone.atMainMenu();
		assertNull(Phone.canvas.puzzleGame);
		assertNull(PuzzleCanvas.digitImage);
	}

	@Test
	public void g_movesSlideOnlyTilesBesideTheBlankAndTheLastOneInPlaceSolves() throws Exception
	{
		Phone.start();
		PuzzleGame game = new PuzzleGame();
		// a game made apart from the canvas starts on the first update past shuffleEndTime
		game.shuffleEndTime = System.currentTimeMillis() - 1;
		game.update();
		assertTrue(started(game));
		//the blank goes 8 7 6 3 0 1 2 5 from the solved puzzle; the moves below take it back
		int[] path = {8, 7, 6, 3, 0, 1, 2, 5};
		int[] tiles = tiles(game);
		for (int i = 0; i < tiles.length; i++)
		{
			tiles[i] = i;
		}
		for (int i = 1; i < path.length; i++)
		{
			tiles[path[i - 1]] = tiles[path[i]];
			tiles[path[i]] = 8;
		}
		Phone.set(game, "blankIndex", Integer.valueOf(5));
		String before;

		// directions go by the blank: 0 down, 1 right, 2 up, 3 left, and a move off an edge
		// changes nothing; here the blank goes 5, 2, 1, 0, 3, 6, 7, 8, the path in reverse
		game.move(2); //the blank up: 5 to 2
		before = java.util.Arrays.toString(tiles);
		game.move(1); //the blank is on the right edge
		assertEquals(before, java.util.Arrays.toString(tiles));
		game.move(3);
		game.move(3);
		game.move(2); //top edge
		game.move(3); //left edge
		assertEquals(0, blank(game));
		game.move(0);
		game.move(0);
		before = java.util.Arrays.toString(tiles);
		game.move(0); //bottom edge
		assertEquals(before, java.util.Arrays.toString(tiles));
		game.move(1);
		assertFalse(game.solved);
		// solvedUntil stays -1 until the puzzle is solved, then is set some 4 seconds ahead
		assertEquals(-1L, game.solvedUntil);
		game.move(1);
		assertTrue(game.solved);
		assertTrue(game.solvedUntil > System.currentTimeMillis() + 3000);
		// once solved, moves are ignored
		game.move(3);
		assertEquals("no move once solved", 8, blank(game));
	}

	@Test
	public void h_thePuzzlesGoOnWithAnotherPhotoAndFourByFourFromTheThird() throws Exception
	{
		Phone.start();
		PuzzleGame game = new PuzzleGame();
		assertEquals(9, tiles(game).length);
		int photo = game.imageIndex;
		// each chooseLevel loads the next puzzle with another photo: the second is 3 x 3 again,
		// the third 4 x 4 with 16 tiles and a fresh 300-second clock
		game.chooseLevel();
		assertEquals(9, tiles(game).length);
		assertNotEquals(photo, game.imageIndex);
		photo = game.imageIndex;
		game.chooseLevel();
		assertEquals(16, tiles(game).length);
		assertNotEquals(photo, game.imageIndex);
		assertEquals(300, game.secondsLeft);
	}

	@Test
	public void i_everyShuffleCanBeSolvedBySliding() throws Exception
	{
		Phone.start();
		PuzzleGame game = new PuzzleGame();
		for (int side = 3; side <= 4; side++)
		{
			// 30 shuffles of each size. The solved order has no inversions and the blank in the
			// corner, so the sum must stay even: 3 x 3 with only tiles 6 and 7 swapped and the
			// blank in place has one inversion and distance 0, odd, so it can't be solved.
			for (int shuffle = 0; shuffle < 30; shuffle++)
			{
				//in the last second before the start the tiles are shuffled on each update
				game.shuffleEndTime = System.currentTimeMillis() + 500;
				game.update();
				//a slide keeps the parity of the inversions plus the blank's distance from its place, even when solved
				int[] tiles = tiles(game);
				int parity = 0;
				for (int i = 0; i < tiles.length; i++)
				{
					for (int j = i + 1; j < tiles.length; j++)
					{
						parity += tiles[j] < tiles[i] ? 1 : 0;
					}
					if (tiles[i] == tiles.length - 1)
					{
						// the blank is the highest number; index i sits at row i / side and column
						// i % side
						parity += (side - 1 - i / side) + (side - 1 - i % side);
					}
				}
				assertEquals("unsolvable: " + java.util.Arrays.toString(tiles), 0, parity % 2);
			}
			//on to the third puzzle, 4 x 4
			game.chooseLevel();
			// the first call loads the second puzzle, still 3 x 3, this one the 4 x 4
			game.chooseLevel();
		}
	}
}
