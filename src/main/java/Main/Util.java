package Main;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Util
{
	private static int seedCounter;

	public static int randomInt (int min, int max)
	{
		int total = 0;

		seedCounter += 2;

		// Use current system time in milliseconds as a random number seed.
		// The seed counter adds to the seed to avoid calling generators
		// repeatedly with the same seed.
		Random r = new Random (System.currentTimeMillis() + (seedCounter << 1));

		// Modulo arithemtic returns an integer between 0 and (max - min).
		// Take the absolute value of this number.
		if (min <= max)
		{
			// The remainder lies between -(max - min) and (max - min), so negating and adding min
			// keeps it in range; for example, min 3 and max 7 give -4..4, then 0..4, then 3..7. If
			// min > max, 0 is returned.
			total = r.nextInt() % (max + 1 - min);
			if (total < 0) total = -total;
			total += min;
		}

		seedCounter++;

		return total;
	}

	/**
	 * An interrupt ends the wait early without notice; a non-positive time returns at once.
	 */
	public static void sleep (long a_msecs)
	{
		try
		{
			long startTime = System.currentTimeMillis();

			while ((System.currentTimeMillis() - startTime) < a_msecs)
			{
				// Call Thread.sleep() with the display's sleep period.
				// (The actual timeout period will be the same or longer.)
				Thread.sleep (Display.sleepPeriod);
			}
		}
		catch (InterruptedException ex)
		{
		}
	}

	/**
	 * Returns null if the image can't be read, so callers must check.
	 */
	public static Image loadImage (String pngPath)
    {
        Image img = null;

        try
        {
           img = Image.createImage (pngPath);

        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        return img;
    }

	public static Vector wrapText (String text, Font font, int maxX, String breakChar)
	{
    	Vector wrapStr = new Vector();
    	String unprocessedStr = text;
    	String remainingStr = "";
    	int indexStr = 1;
    	// end index of the previous line, used as the starting guess for the next one
    	int prevIndexStr = 1;
    	int rtdScroll = 1;

    	try
    	{
    		while (!unprocessedStr.equals ("")) // exit loop when end of unprocessedStr reached
    		{
    			// A newline at index 0 leaves indexStr at 0, so an empty line is added and the
    			// newline is dropped below; a newline whose text is too wide is ignored here.
    			if (((indexStr = unprocessedStr.indexOf ("\n")) > 0) && (font.stringWidth (unprocessedStr.substring (0, indexStr)) > maxX))
    			{
    				indexStr = -1;
    			}

    				 if (indexStr == -1)
    				 {
    					// no usable line break: find the longest prefix that fits
    					if (prevIndexStr > unprocessedStr.length()) indexStr = unprocessedStr.length();
    					else
    					{
    						indexStr = prevIndexStr;
    						// Start from the previous line's length, then shrink when that prefix
    						// is too wide or grow when it fits.
    						rtdScroll = (font.stringWidth (unprocessedStr.substring (0, indexStr)) > maxX) ? -1 : 1; // direction to scroll - +ve <== left to right
    							if (indexStr < unprocessedStr.length())  // if indexStr == unproccessedStr.length() don't need to go further
    							{
    								do
    								{
    									if ((font.stringWidth (unprocessedStr.substring(0, indexStr))) > maxX)
    									{
    										// string too large
    										if ((font.stringWidth (unprocessedStr.substring (0, indexStr + 1))) <= maxX)
    										{
    											// string + 1 char is not too big
    											indexStr += rtdScroll;
    											continue;
    										}
    										else
    										{
    											indexStr += rtdScroll;
    											continue;
    										}
    									}
    									else
    									{
    										// string too short
    										if (indexStr + 1 > unprocessedStr.length())					    {
    											// string cannot be extended
    											break;
    										}
    										else
    										{
    											if ((font.stringWidth (unprocessedStr.substring(0, indexStr + 1))) > maxX)
    											{
    												// string + 1 char is too big
    												break;
    											}
    											else
    											{
    												// string + 1 char is not too big
    												indexStr += rtdScroll;
    												continue;
    											}
    										}
    									}
    								}
    								while (indexStr != unprocessedStr.length());
    							}
    							// a character wider than the line still takes a line of its own
    							if (indexStr == 0) indexStr = 1;
    						}
    						// Look for break characters
    						if (!breakChar.equals (""))
    						{
    								int tmpIndexStr = indexStr;
    								// Break characters are only searched when the text doesn't fit
    								// in full; the cut moves back until the character before it is
    								// a break character.
    								while (indexStr < unprocessedStr.length())
    								{
    									if (breakChar.indexOf(unprocessedStr.substring (indexStr - 1, indexStr)) != -1)
    									{
    										// break character found!
    										break;
    									}
    									indexStr--;

    									if (indexStr == 0)
    									{
    										// break char never found
    										indexStr = tmpIndexStr;
										 	// With no break character, the width-based cut is
										 	// kept, splitting mid-word.
										 	break;
    									}
    								}
    						}
    					}
				prevIndexStr = indexStr;

				// add line to vector
				wrapStr.addElement (unprocessedStr.substring (0, indexStr));

    			// finished checking a line. Remove portion of string already processed
        		if (indexStr == unprocessedStr.length())
        		{
        			// end of string
        			unprocessedStr = "";
        		}
        		else
        		{
        			remainingStr = unprocessedStr.substring (indexStr);

        			// Only one newline right after the cut is consumed.
        			if (remainingStr.substring(0,1).equals ("\n"))
        			    {
        			    	remainingStr = remainingStr.substring (1);
        			    }
        			    unprocessedStr = remainingStr;
        		}

			}
		}
		catch (Exception e)
		{
			// Errors are swallowed, and the lines collected so far are returned. Empty text gives
			// an empty vector.
			System.out.println ("getSubsection:" + e);
		}

		return wrapStr;
	}

}
