package Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * the name typed for the high-score table
 */
final class NameInput
{
	//the longest name that fits the input frame
	private static final int MAX_LENGTH = 8;

	private static String name = "";

	//1-based position where the next character goes; stays on the last one when the name is full
	static int cursor = 1;

	//when the last key was typed, so the cursor blink starts anew
	static long blinkStart;

	static String getName()
	{
		return name;
	}

	//types the i-th letter of the alphabet
	static void addChar(int i)
	{
		typeChar((char)('A' + i));
	}

	//types the digit of a keypad key
	static void typeDigit(int keyCode)
	{
		// KEY_NUM0 to KEY_NUM9 are consecutive key codes, so KEY_NUM3 types '3'
		typeChar((char)('0' + keyCode - Canvas.KEY_NUM0));
	}

	private static void typeChar(char c)
	{
		// cuts at the cursor rather than appending, so with 8 letters and the cursor on 8 the new
		// one replaces the last
		name = name.substring(0, cursor - 1) + c;
		moveCursor();
	}

	static void deleteChar()
	{
		// on an empty name only the cursor and the blink are reset
		if (name.length() > 0)
		{
			name = name.substring(0, name.length() - 1);
		}
		moveCursor();
	}

	private static void moveCursor()
	{
		// the cursor never passes MAX_LENGTH: "ABCDEFGH" leaves it on 8, not 9
		cursor = Math.min(name.length() + 1, MAX_LENGTH);
		blinkStart = System.currentTimeMillis();
	}

	static void drawName(Graphics g, String text, int x, int y)
	{
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
