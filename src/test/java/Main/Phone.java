package Main;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet headless in this JVM (one per JVM: its state is static) and works its keys.
 */
final class Phone
{
	/**
	 * key codes the emulator's display takes for the arrows, fire and the two soft keys
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static PuzzleCanvas canvas;

	interface Condition
	{
		boolean holds() throws Exception;
	}

	/** starts the MIDlet and returns once its canvas is current */
	static synchronized PuzzleCanvas start() throws Exception
	{
		if (canvas == null)
		{
			// loaded by the system class loader, so the static fields the tests read are the
			// MIDlet's own; a 320 by 240 screen
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "320", "240", "Main.GameMID"});
			waitFor("the canvas", () -> GameMID.midlet != null
					&& javax.microedition.lcdui.Display.getDisplay(GameMID.midlet).getCurrent() != null);
			canvas = (PuzzleCanvas) javax.microedition.lcdui.Display.getDisplay(GameMID.midlet).getCurrent();
		}
		return canvas;
	}

	/** starts the MIDlet and waits for the main menu */
	static PuzzleCanvas atMainMenu() throws Exception
	{
		start();
		// the music player is part of the wait, since it is set after the menu state is
		waitFor("the main menu", () -> canvas.state == 0 && XmasGameScreen.state == 0 && GameConfig.musicPlayer != null);
		return canvas;
	}

	static void waitFor(String what, Condition condition) throws Exception
	{
		// fails after 30 s instead of hanging the run
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void press(int... keys) throws Exception
	{
		for (int key : keys)
		{
			DisplayAccess display = display();
			display.keyPressed(key);
			display.keyReleased(key);
			// a pause after each key so the game loop handles it before the next
			Thread.sleep(40);
		}
	}

	/** holds a key down for the given time, as the game loop reads it */
	static void hold(int key, long millis) throws Exception
	{
		// stays pressed through the sleep, so the game loop reads it as held
		display().keyPressed(key);
		Thread.sleep(millis);
		display().keyReleased(key);
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** opens an item of the main menu: 1 Play, 2 Volume, 3 Hi-scores, 4 About, 5 Instructions, 6 Exit */
	static void openMenuItem(int item) throws Exception
	{
		// steps right only; the menu wraps, so every item is reached
		while (menuIndex() != item)
		{
			press(RIGHT);
		}
		press(FIRE);
		waitFor("menu item " + item, () -> XmasGameScreen.state == item);
	}

	static int menuIndex() throws Exception
	{
		return ((Integer) get(viewOf(canvas), "menuIndex")).intValue();
	}

	static XmasGameScreen viewOf(PuzzleCanvas c) throws Exception
	{
		return (XmasGameScreen) get(c, "view");
	}

	static Field field(Class type, String name) throws Exception
	{
		// only fields declared by the runtime class itself are found, not inherited ones
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(Object owner, String name) throws Exception
	{
		return field(owner.getClass(), name).get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception
	{
		field(owner.getClass(), name).set(owner, value);
	}

	static Object call(Object owner, String name, Class[] types, Object... args) throws Exception
	{
		// the parameter types must match exactly
		Method m = owner.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(owner, args);
	}
}
