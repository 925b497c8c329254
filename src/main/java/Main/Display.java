package Main;

/**
 * display timing shared by the game loop
 */
final class Display
{
	//the step (ms) in which Util.sleep waits
	static int sleepPeriod = 10;
}
