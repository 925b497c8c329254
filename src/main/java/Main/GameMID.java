package Main;

import javax.microedition.midlet.MIDlet;

/**
 * the MIDlet that the phone (or the emulator) starts
 */
public final class GameMID extends MIDlet
{
	/**
	 * the running MIDlet, kept where the tests and other classes can reach it
	 */
	static GameMID midlet;

	private PuzzleCanvas canvas;

	public GameMID()
	{
		// set in the constructor, so it is there before startApp makes the canvas
		midlet = this;
	}

	protected void startApp()
	{
		//the canvas starts the game thread, so it is made once
		if (canvas == null)
		{
			canvas = new PuzzleCanvas(true);
		}
		javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
