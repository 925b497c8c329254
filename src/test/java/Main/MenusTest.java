/*
 * Walks the menus through the headless MIDlet in name order, from the start screens to Exit,
 * sharing one running MIDlet, so each test starts from where Phone.atMainMenu finds it. z is last
 * because it ends the MIDlet. f and g check Util.wrapText and PrefStore directly, without keys.
 */
package Main;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The menus of XmasGameScreen, run through the headless MIDlet in the order a user meets them; Exit ends it, last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest
{
	/**
	 * written in rank order, each name before its score, and expected back unchanged once the menu
	 * shows
	 */
	private static final String[] NAMES = {"Ann", "Bob", "Cat", "Dan", "Eve"};
	private static final int[] SCORES = {5000, 4000, 3000, 2000, 1000};

	@Test
	public void a_startShowsSplashTitleLoadingThenMenuAndReadsTheStoredScores() throws Exception
	{
		Phone.start();
		// the scores are stored while the splash shows, ahead of the title and loading screens
		Phone.waitFor("the splash", () -> XmasGameScreen.state == 21);
		//a table already in the phone's record store, as a past game left it
		PrefStore store = new PrefStore("xmasScore");
		for (int i = 0; i < NAMES.length; i++)
		{
			store.addString(NAMES[i]);
			store.addInt(SCORES[i]);
		}
		Phone.waitFor("the title", () -> XmasGameScreen.state == 22);
		Phone.waitFor("the loading", () -> XmasGameScreen.state == 20);
		Phone.atMainMenu();
		assertArrayEquals(NAMES, XmasGameScreen.highScoreNames);
		assertArrayEquals(SCORES, XmasGameScreen.highScores);
	}

	@Test
	public void b_mainMenuSlidesBothWaysAndWraps() throws Exception
	{
		Phone.atMainMenu();
		// the menu indices run 1 to 6 and wrap both ways
		assertEquals(1, Phone.menuIndex());
		Phone.press(Phone.LEFT);
		assertEquals("left of Play is Exit", 6, Phone.menuIndex());
		Phone.press(javax.microedition.lcdui.Canvas.KEY_NUM6);
		assertEquals(1, Phone.menuIndex());
		// keys 6 and 4 cancel out, so right, 6 and 4 leave the index at 2; key 5 then opens the
		// item as fire does
		Phone.press(Phone.RIGHT, javax.microedition.lcdui.Canvas.KEY_NUM6, javax.microedition.lcdui.Canvas.KEY_NUM4);
		assertEquals(2, Phone.menuIndex());
		Phone.press(javax.microedition.lcdui.Canvas.KEY_NUM5);
		Phone.waitFor("Volume", () -> XmasGameScreen.state == 2);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the main menu", () -> XmasGameScreen.state == 0);
	}

	@Test
	public void c_volumeStaysWithinZeroToSixAndLeftSoftKeyGoesBack() throws Exception
	{
		Phone.atMainMenu();
		Phone.openMenuItem(2);
		XmasGameScreen view = Phone.viewOf(Phone.canvas);
		// the volume stops at 6 however many rights are pressed, and seven lefts from 6 stop at 0
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		assertEquals(6, view.volume);
		for (int i = 0; i < 7; i++)
		{
			Phone.press(Phone.LEFT);
		}
		assertEquals(0, view.volume);
		// the right soft key leaves the Volume screen open; the volume set there, 2, stays after
		// going back
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT_SOFT);
		assertEquals(2, XmasGameScreen.state);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the main menu", () -> XmasGameScreen.state == 0);
		assertEquals(2, view.volume);
	}

	@Test
	public void d_hiScoresShowTheTableAndRightSoftKeyGoesBack() throws Exception
	{
		Phone.atMainMenu();
		Phone.openMenuItem(3);
		// left soft then fire leave the table showing
		Phone.press(Phone.LEFT_SOFT, Phone.FIRE);
		assertEquals(3, XmasGameScreen.state);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> XmasGameScreen.state == 0);
	}

	@Test
	public void e_textPagesScrollWhileUpOrDownIsHeld() throws Exception
	{
		Phone.atMainMenu();
		XmasGameScreen view = Phone.viewOf(Phone.canvas);
		Phone.openMenuItem(4);
		// the About page's first line is the title
		assertEquals("Xmas Puzzle & Bauble", ((Vector) Phone.get(view, "lines")).elementAt(0));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> XmasGameScreen.state == 0);

		Phone.openMenuItem(5);
		Phone.hold(Phone.DOWN, 300);
		int scrolled = ((Integer) Phone.get(view, "scrollOffset")).intValue();
		assertTrue("down scrolls the instructions", scrolled > 0);
		Phone.hold(Phone.DOWN, 3000);
		Vector lines = (Vector) Phone.get(view, "lines");
		int bottom = lines.size() * GameConfig.font.getHeight() - GameConfig.textViewHeight;
		// holding down 3 s reaches the bottom, where the offset is the lines' total height minus
		// the view's: 40 lines of 12 px in a 200 px view stop at 280
		assertEquals("stops at the last line", bottom, ((Integer) Phone.get(view, "scrollOffset")).intValue());
		Phone.hold(Phone.UP, 3000);
		assertEquals(0, ((Integer) Phone.get(view, "scrollOffset")).intValue());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> XmasGameScreen.state == 0);
	}

	@Test(timeout = 10000)
	public void f_wrapTextKeepsLinesWithinTheWidthAndBreaksAtSpacesAndNewLines() throws Exception
	{
		Phone.start();
		javax.microedition.lcdui.Font font = GameConfig.font;
		String longWord = "abcdefghijklmnopqrstuvw";
		// one pixel short of the long word, so that word must be cut
		int width = font.stringWidth(longWord) - 1;
		String text = "Baubles \u2013 collect the baubles by making sure that 3 or more get together.\nMerry\n\n" + longWord + "\nx";
		Vector lines = Util.wrapText(text, font, width, " ");
		StringBuffer joined = new StringBuffer();
		int merry = lines.indexOf("Merry");
		for (int i = 0; i < lines.size(); i++)
		{
			String line = (String) lines.elementAt(i);
			assertTrue("too wide: " + line, font.stringWidth(line.trim()) <= width);
			// up to the line before the paragraph's end, every line ends with the space it broke
			// at, so no word is cut there
			assertTrue("cut inside a word: " + line, i >= merry - 1 || line.endsWith(" "));
			joined.append(line);
		}
		// spaces stay at the ends of lines and only the new lines are dropped, so joining the
		// lines gives the text back
		assertEquals("nothing but the new lines is lost", text.replace("\n", ""), joined.toString());
		assertEquals("together.", lines.elementAt(merry - 1));
		assertEquals("an empty line between two new lines", "", lines.elementAt(merry + 1));
		assertEquals("a word wider than the page is cut", "abcdefghijklmnopqrstuv", lines.elementAt(lines.size() - 3));
		assertEquals("x", lines.lastElement());

		//a character wider than the page takes a line of its own, with or without break characters
		width = font.charWidth('W') - 1;
		// W is one pixel too wide, yet each W gets a line, and so does the space between them
		assertEquals("[W, W]", Util.wrapText("WW", font, width, "").toString());
		assertEquals("[W,  , W]", Util.wrapText("W W", font, width, " ").toString());
	}

	@Test
	public void g_prefStoreRewritesRecordsInPlace() throws Exception
	{
		Phone.start();
		PrefStore store = new PrefStore("prefTest");
		assertFalse(store.hasRecords());
		int nameId = store.addString("Zed");
		int scoreId = store.addInt(42);
		store.setString("Yan", nameId);
		store.setInt(-7, scoreId);
		assertTrue(store.hasRecords());
		assertEquals("Yan", store.getString(nameId));
		assertEquals(-7, store.getInt(scoreId));
		// set overwrites a record by its id, so the store still holds only the two records added
		assertEquals(2, store.store.getNumRecords());
	}

	@Test
	public void z_exitAsksThenLeftSoftKeyEndsTheMidlet() throws Exception
	{
		Phone.atMainMenu();
		// Exit asks first: right soft declines and returns to the menu, left soft ends the MIDlet,
		// seen when the bridge's current MIDlet changes
		Phone.openMenuItem(6);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor("the main menu", () -> XmasGameScreen.state == 0);
		Phone.openMenuItem(6);
		MIDlet game = GameMID.midlet;
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
	}
}
