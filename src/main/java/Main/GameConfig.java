package Main;

import javax.microedition.lcdui.Font;

public final class GameConfig
{

	static MidiPlayer musicPlayer;

	static Font font;
	
	static int screenWidth = 320;
	static int screenHeight = 240;

	static int boardMargin;
	static int lowerBound;
	static int upperBound;
	static int centerX;
	static int rightEdge;
	static int rowHeight; 
	static int lineHeight;
	
	static boolean soundOn = false;
	static int maxLevel = 10;
	static {

		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL); 
		
		boardMargin = 6;
		lowerBound = 71;
		upperBound = 115;
		centerX = 123;
		rightEdge = 207;
		rowHeight = 19;
		lineHeight = 15;
	}
}
