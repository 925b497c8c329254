/*
 * Drives the bauble shooter through the headless MIDlet, then checks its rules on boards built by
 * hand. The tests run in name order and share one running MIDlet through Phone, so each leaves the
 * canvas where the next expects it: a opens the game that e and f keep playing, and g opens a new
 * one. Private fields and methods are reached by reflection through Phone.get, set and call. The
 * boards from emptyBoard and the h test are not the canvas's board, so placeBall and update run on
 * them directly, with no game loop in between.
 */
package Main;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The bauble shooter (BubbleShooter in PuzzleCanvas), played through the headless MIDlet, then its rules.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BaublesTest
{
	/**
	 * canvas.state values: BAUBLES after Play, down and fire; PAUSE_MENU after the left soft key
	 * in a game; OPTIONS after left soft and fire from the pause menu.
	 */
	private static final int BAUBLES = 11, PAUSE_MENU = 1, OPTIONS = 15;

	/**
	 * the board's own array comes back by reflection, so the tests' writes into it change the
	 * board at once
	 */
	private static int[][] grid(BubbleShooter board) throws Exception
	{
		return (int[][]) Phone.get(board, "grid");
	}

	private static int balls(BubbleShooter board) throws Exception
	{
		// only cells above zero are baubles: zero is empty and -1 marks a shifted row's first
		// cell, so neither counts
		int count = 0;
		int[][] grid = grid(board);
		for (int row = 0; row < grid.length; row++)
		{
			for (int col = 0; col < grid[row].length; col++)
			{
				count += grid[row][col] > 0 ? 1 : 0;
			}
		}
		return count;
	}

	/** a board of its own, empty but for the marks of the shifted rows */
	private static BubbleShooter emptyBoard() throws Exception
	{
		// start returns at once when the MIDlet already runs, so any test may call it
		Phone.start();
		BubbleShooter board = new BubbleShooter();
		int[][] grid = grid(board);
		for (int row = 0; row < grid.length; row++)
		{
			for (int col = 0; col < grid[row].length; col++)
			{
				// odd rows keep -1 in column 0 and every other cell is cleared: rows 1 and 3 begin
				// with -1, rows 0 and 2 with 0
				grid[row][col] = col == 0 && row % 2 == 1 ? -1 : 0;
			}
		}
		return board;
	}

	private static void place(BubbleShooter board, int row, int col, int colour) throws Exception
	{
		// placeBall runs the matching, popping and falling that follow a shot; the boxed values
		// match the three int parameters
		Phone.call(board, "placeBall", new Class[] {int.class, int.class, int.class},
				Integer.valueOf(row), Integer.valueOf(col), Integer.valueOf(colour));
	}

	private static void openBaubles() throws Exception
	{
		Phone.atMainMenu();
		Phone.openMenuItem(1);
		// Play opens the game choice, where down and fire pick the baubles
		Phone.press(Phone.DOWN, Phone.FIRE);
		Phone.waitFor("the baubles", () -> Phone.canvas.state == BAUBLES);
	}

	/** fires and returns the lowest and highest sideways step seen in the flight */
	private static int[] shoot() throws Exception
	{
		BubbleShooter board = Phone.canvas.bubbleShooter;
		// begins as an empty range, so the first sampled step sets both ends
		int[] steps = {Integer.MAX_VALUE, Integer.MIN_VALUE};
		Phone.press(Phone.FIRE);
		long end = System.currentTimeMillis() + 5000;
		// pullSpeed stays nonzero while the bauble flies; steps of opposite sign seen in one
		// flight prove a bounce. After 5 seconds the loop stops and the assert fails if the bauble
		// still moves.
		while (board.pullSpeed != 0 && System.currentTimeMillis() < end)
		{
			int step = board.moveStep;
			steps[0] = Math.min(steps[0], step);
			steps[1] = Math.max(steps[1], step);
			Thread.sleep(1);
		}
		assertEquals("the bauble stuck", 0, board.pullSpeed);
		return steps;
	}

	/** rows drop until one reaches the bottom */
	private static void dropRowsUntilGameOver(BubbleShooter board) throws Exception
	{
		while (!board.gameOver)
		{
			// a drop time of 0 is always past, so the game loop drops a row on its next update;
			// the sleep lets it run between resets
			Phone.set(board, "nextDropTime", Long.valueOf(0));
			Thread.sleep(15);
		}
	}

	@Test
	public void a_boardAimsBetween20And160AndShotsBounceAndStick() throws Exception
	{
		openBaubles();
		BubbleShooter board = Phone.canvas.bubbleShooter;
		// the aim starts straight up and is held within 20 and 160; down leaves it alone
		assertEquals(90, board.aimAngle);
		Phone.hold(Phone.LEFT, 3000);
		assertEquals(20, board.aimAngle);
		Phone.hold(Phone.RIGHT, 5000);
		assertEquals(160, board.aimAngle);
		Phone.hold(Phone.DOWN, 300);
		assertEquals(160, board.aimAngle);
		Phone.hold(Phone.UP, 3000);
		assertEquals(90, board.aimAngle);

		int before = balls(board), score = board.score;
		int[] steps = shoot();
		assertEquals("straight up", 0, steps[0]);
		// a straight shot has no sideways step; it adds one bauble, or pops a group and raises the
		// score instead
		assertTrue("stuck or popped", balls(board) == before + 1 || board.score > score);

		Phone.hold(Phone.LEFT, 2500);
		steps = shoot();
		assertTrue("off the left wall and back: " + steps[0] + " " + steps[1], steps[0] < 0 && steps[1] > 0);
	}

	@Test
	public void b_threeOfAColourPopForTenEachAndWhatHungFromThemFalls() throws Exception
	{
		// row 0, columns 5 to 7 become three of colour 1 and pop for 30; (1,6) hangs only from
		// them and (2,5) only from (1,6), so both fall, and only (0,0), of colour 2, stays.
		// bubbleCount counts the 3 popped in flight, dropping the falling ones.
		BubbleShooter board = emptyBoard();
		int[][] grid = grid(board);
		grid[0][0] = 2;
		grid[0][5] = 1;
		grid[0][6] = 1;
		grid[1][6] = 3; //hangs from the two
		grid[2][5] = 4; //hangs from it
		place(board, 0, 7, 1);
		assertEquals(30, board.score);
		assertEquals("only what is still held stays", 1, balls(board));
		assertEquals(2, grid[0][0]);
		assertEquals("the popped fly off", 3, board.bubbleCount);
		assertTrue("the hanging fall", ((Integer) Phone.get(board, "dropping")).intValue() > 0);
	}

	@Test
	public void c_staggeredRowsTouchOnlyTheTwoBaublesAboveThem() throws Exception
	{
		BubbleShooter board = emptyBoard();
		int[][] grid = grid(board);
		//row 1 is shifted half a bauble left: (1,3) touches (0,2) and (0,3), not (0,4); the two left stay unmarked
		grid[0][4] = 1;
		grid[0][5] = 1;
		place(board, 1, 3, 1);
		// only two of colour 1 meet, so nothing pops
		assertEquals(0, board.score);
		assertEquals(1, grid[1][3]);
		assertEquals(1, grid[0][4]);

		//row 2 is not: (2,6) touches (1,6) and (1,7); (1,7) touches (0,6) and (0,7)
		grid[1][7] = 2;
		grid[0][7] = 2;
		place(board, 2, 6, 2);
		// (2,6), (1,7) and (0,7) make three of colour 2 through (1,7), popping for 30
		assertEquals(30, board.score);
		assertEquals(0, grid[1][7]);
		assertEquals(0, grid[0][7]);
	}

	@Test
	public void d_rowsDropOnTimeAfterShakingAnEmptyTopRowScoresAndTheLevelRisesWithTheScore() throws Exception
	{
		Phone.start();
		BubbleShooter board = new BubbleShooter();
		int[][] grid = grid(board);
		// 3 seconds ahead is inside the last 4, so one update starts the shaking
		Phone.set(board, "nextDropTime", Long.valueOf(System.currentTimeMillis() + 3000));
		board.update();
		assertTrue("shakes in the last 4 seconds", ((Boolean) Phone.get(board, "shaking")).booleanValue());

		// a copy, as the drop moves the row object's contents down into grid[1]
		int[] top = (int[]) grid[0].clone();
		Phone.set(board, "nextDropTime", Long.valueOf(System.currentTimeMillis() - 1));
		board.update();
		assertArrayEquals("the rows move down", top, grid[1]);
		assertEquals("the new row is shifted", -1, grid[0][0]);
		assertTrue(grid[0][1] > 0);
		assertFalse(((Boolean) Phone.get(board, "shaking")).booleanValue());
		long next = ((Long) Phone.get(board, "nextDropTime")).longValue() - System.currentTimeMillis();
		// the next drop comes 20 s after this one; the 1 s margin covers the time the update took
		assertTrue("next in 20 s: " + next, next > 19000 && next <= 20000);

		// clears the top row but its -1 mark; the next update scores the 1000 bonus and adds a
		// new, unshifted row
		for (int col = 1; col < grid[0].length; col++)
		{
			grid[0][col] = 0;
		}
		board.update();
		assertEquals(1000, board.score);
		assertTrue("a new row", grid[0][0] > 0 && grid[0][1] > 0);
		assertEquals("the bonus does not raise the level", 1, board.level);

		// 1500 points give level 2 with 4 colours and an 18000 ms drop delay
		board.score = 1500;
		board.update();
		assertEquals(2, board.level);
		assertEquals(4, ((Integer) Phone.get(board, "colorCount")).intValue());
		assertEquals(18000, ((Integer) Phone.get(board, "dropDelay")).intValue());
	}

	@Test
	public void e_pauseKeepsTheClockAndOptionsStartANewGameAtLevelOneToSeven() throws Exception
	{
		BubbleShooter board = Phone.canvas.bubbleShooter;
		// the board opened in test a is still playing
		Phone.waitFor("two seconds played", () -> board.elapsedSeconds >= 2);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(PAUSE_MENU, Phone.canvas.state);
		int seconds = board.elapsedSeconds;
		Thread.sleep(2500);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(BAUBLES, Phone.canvas.state);
		Thread.sleep(300);
		// 2.5 s in the pause menu may add at most one second to the clock
		assertTrue("the paused time is left out", board.elapsedSeconds <= seconds + 1);

		Phone.press(Phone.LEFT_SOFT, Phone.FIRE);
		assertEquals(OPTIONS, Phone.canvas.state);
		Phone.press(Phone.LEFT);
		assertEquals(1, ((Integer) Phone.get(Phone.canvas, "level")).intValue());
		// eight presses of key 6 stop at 7, the highest level
		for (int i = 0; i < 8; i++)
		{
			Phone.press(Canvas.KEY_NUM6);
		}
		assertEquals(7, ((Integer) Phone.get(Phone.canvas, "level")).intValue());
		Phone.press(Phone.LEFT, Phone.FIRE);
		assertEquals(BAUBLES, Phone.canvas.state);
		// the board captured before the restart is reset in place, at level 6 with score and clock
		// at zero
		assertEquals(6, board.level);
		assertEquals(0, board.score);
		assertEquals(0, board.elapsedSeconds);
	}

	@Test
	public void f_gameOverInTheTopFiveTakesANameThenSavesAndShowsTheTable() throws Exception
	{
		BubbleShooter board = Phone.canvas.bubbleShooter;
		board.score = 700;
		dropRowsUntilGameOver(board);
		// 700 goes between 800 and 600, at index 2, which highlightRank marks
		assertEquals(2, board.highlightRank);
		assertArrayEquals(new int[] {1000, 800, 700, 600, 0}, XmasGameScreen.highScores);
		Phone.press(Phone.FIRE);
		assertEquals("an empty name is refused", BAUBLES, Phone.canvas.state);

		// 'a' types an upper-case A, 'N' and 'n' both N, and keypad 7 the digit; key code 8 then
		// removes the 7
		Phone.press('a', 'N', 'n', Canvas.KEY_NUM7);
		assertEquals("ANN7", NameInput.getName());
		Phone.press(8);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the hi-scores", () -> XmasGameScreen.state == 3);
		assertArrayEquals(new String[] {"Sam", "Ken", "ANN", "Jim", ""}, XmasGameScreen.highScoreNames);
		// ids start at 1 and each rank takes a name then a score record, so rank r is at 2r + 1
		// and 2r + 2: rank 2 at 5 and 6, rank 3 at 7 and 8
		PrefStore store = new PrefStore("xmasScore");
		assertEquals("ANN", store.getString(5));
		assertEquals(700, store.getInt(6));
		assertEquals("Jim", store.getString(7));
		assertEquals(600, store.getInt(8));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.atMainMenu();
	}

	@Test
	public void g_aLowerScoreShowsTheLoseAndRightSoftKeyQuits() throws Exception
	{
		openBaubles();
		BubbleShooter board = Phone.canvas.bubbleShooter;
		dropRowsUntilGameOver(board);
		// a new game's score misses the table, so nothing is marked and the scores stay as f left
		// them
		assertEquals(-1, board.highlightRank);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.atMainMenu();
		assertNull(Phone.canvas.bubbleShooter);
		assertArrayEquals(new int[] {1000, 800, 700, 600, 0}, XmasGameScreen.highScores);
	}

	@Test
	public void h_rankingShiftsTheTableDownFromTheNewScore() throws Exception
	{
		Phone.start();
		int[] scores = (int[]) XmasGameScreen.highScores.clone();
		String[] names = (String[]) XmasGameScreen.highScoreNames.clone();
		try
		{
			// the shared table is copied first and restored in finally, so later tests see it
			// unchanged
			System.arraycopy(new int[] {1000, 800, 600, 400, 200}, 0, XmasGameScreen.highScores, 0, 5);
			System.arraycopy(new String[] {"A", "B", "C", "D", "E"}, 0, XmasGameScreen.highScoreNames, 0, 5);
			int[] ranks = new int[3];
			int[] newScores = {300, 5000, 800};
			for (int i = 0; i < 3; i++)
			{
				BubbleShooter board = new BubbleShooter();
				board.score = newScores[i];
				int[][] grid = grid(board);
				// a bauble in the bottom row ends the game on the first update, which ranks the
				// score
				grid[board.rowCount - 1][3] = 1;
				board.update();
				assertTrue(board.gameOver);
				ranks[i] = board.highlightRank;
			}
			// 300 goes below 400 at index 4, 5000 first, and 800 below the equal 800 at index 3.
			// The new rank keeps the name already there, so the names only shift down: A B C D E,
			// then A A B C D, then A A B C C.
			assertArrayEquals("last place, first, then below an equal score", new int[] {4, 0, 3}, ranks);
			assertArrayEquals(new int[] {5000, 1000, 800, 800, 600}, XmasGameScreen.highScores);
			assertArrayEquals(new String[] {"A", "A", "B", "C", "C"}, XmasGameScreen.highScoreNames);
		}
		finally
		{
			System.arraycopy(scores, 0, XmasGameScreen.highScores, 0, 5);
			System.arraycopy(names, 0, XmasGameScreen.highScoreNames, 0, 5);
		}
	}

	@Test
	public void i_nameEditingStopsAtTheLastPlaceWhenFull() throws Exception
	{
		while (NameInput.getName().length() > 0)
		{
			NameInput.deleteChar();
		}
		// deleting from an empty name leaves it empty, with the cursor at 1
		NameInput.deleteChar();
		assertEquals("", NameInput.getName());
		assertEquals(1, NameInput.cursor);
		long typed = System.currentTimeMillis();
		for (int i = 0; i < 9; i++)
		{
			NameInput.addChar(i);
		}
		assertEquals("the ninth takes the last place", "ABCDEFGI", NameInput.getName());
		assertEquals("no room: no blinking cursor", 8, NameInput.cursor);
		assertTrue(NameInput.blinkStart >= typed);
		// the delete leaves seven characters with the cursor at 8, where the 3 goes; a delete from
		// a full name also leaves it at 8
		NameInput.deleteChar();
		NameInput.typeDigit(Canvas.KEY_NUM3);
		assertEquals("ABCDEFG3", NameInput.getName());
		NameInput.deleteChar();
		assertEquals(8, NameInput.cursor);
	}
}
