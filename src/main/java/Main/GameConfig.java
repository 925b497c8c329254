/*
 * Holds static settings shared across the game: the music player, font, screen size, sound flag,
 * level cap and layout numbers.
 */
package Main;

import javax.microedition.lcdui.Font;

public final class GameConfig
{

	static MidiPlayer musicPlayer;

	static Font font;
	
	static int screenWidth = 320;
	static int screenHeight = 240;

	static int scrollStep;
	static int textTop;
	static int textWrapWidth;
	static int textViewHeight;
	static int menuY;
	static int logoGridCols; 
	static int logoGridRows;
	
	static boolean soundOn = false;
	static int maxLevel = 10;
	static {

		// The static block runs once, when the class first loads, so these values are set before
		// any reader sees them.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); 
		
		scrollStep = 6;
		textTop = 71;
		textWrapWidth = 115;
		textViewHeight = 123;
		menuY = 207;
		logoGridCols = 19;
		logoGridRows = 15;
	}
}
