package Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleGame
{	
	private int rows, cols;			//number of rows and columns of the puzzle

	//Params for display 
	Image image;
	int imageIndex=0;
	int secondsLeft=300;
	int originX=-1, originY=-1;		//origin of the puzzle
	/**
	 * Static so the next puzzle avoids repeating this image.
	 */
	private static int lastImageIndex = -1;


	/**
	 * tiles[pos] is the image piece drawn at pos; piece rows*cols-1 is the blank, and the puzzle
	 * is solved when tiles[i] == i everywhere.
	 */
	private int[] tiles;
	long solvedUntil=-1L;
	private int level=0;
	long shuffleEndTime = 0L;  //the puzzle is shuffled before the start of game
	long lastTickTime = -1L;	    //the last timer tick time
	private boolean started=false;				//has the game started
	private int blankIndex=-1;						//the index of the blank tile
	boolean solved=false;					//is the puzzle solved
	boolean timedOut = false;

	/**
	 * initializes the puzzle game and starts the first puzzle
	 */
	PuzzleGame()
	{
		level = 0;
		chooseLevel(); //start the first puzzle
	}

	/**
	 * called to start the game
	 */
	final int[] startGame()
	{
		lastImageIndex = imageIndex;

		//load the image
		image = Util.loadImage("/puzzle" + imageIndex + ".png");

		//initialize tiles
		tiles = new int[rows*cols];
		for(int i=0; i < tiles.length; i++)
		{ tiles[i] = i;  }

		// 6 seconds before the game starts, the puzzle is scattered during the last one
		lastTickTime = shuffleEndTime = System.currentTimeMillis() + 6000L;
		
		secondsLeft = 5*60;
		
		solved=false;
		timedOut = false;
		started = false;

		return tiles;
	}

	/**
	 * goes to the next puzzle
	 */
	final void chooseLevel()
	{	
		level++;
		if (level < 3)
		{
			rows = 3; 
			cols = 3;
		}
		else
		{ // level3
			rows = 4;
			cols = 4;
		}
		
		solvedUntil=-1L;

		//select image, never the same as the previous one
		imageIndex = Util.randomInt(1, 5);
		if (imageIndex == lastImageIndex)
		{
			imageIndex++;
			if (imageIndex>5)
				imageIndex=1;
		}

		//start the game		
		startGame();
	}

	final void draw(Graphics g)
	{
		//calculate size of a tile in the image
		int tiledWidth = image.getWidth()/cols;
		int tiledHeight = image.getHeight()/rows;

		//the top-left corner where the image is drawn
		int x = originX;
		int y = originY;
		for (int row = 0; row < rows; row++)
		{
			for (int col = 0; col < cols; col++)
			{
				if (started && row*cols+col == blankIndex && !solved)
				{
					//skip
					x += tiledWidth;
				}
				else
				{
					// The last column and row absorb leftover pixels: a 100 pixel wide image in 3
					// columns gives 33, 33 and 34.
					if (col == cols-1 && row == rows-1 && (image.getWidth()%cols != 0 || image.getHeight()%rows !=0))
					{
						//draw a bit larger for the last column in case the image cannot be exactly divided into courlumns & rows
						g.setClip(x, y, tiledWidth + image.getWidth()%cols, tiledHeight + image.getHeight()%rows);
					}
					else if (col == cols-1 && image.getWidth()%cols != 0)
					{
						g.setClip(x, y, tiledWidth + image.getWidth()%cols, tiledHeight);		
					}
					else if (row == rows-1 && image.getHeight()%rows != 0)
					{
						g.setClip(x, y, tiledWidth, tiledHeight + image.getHeight()%rows);
					}
					else
					{
						g.setClip(x, y, tiledWidth, tiledHeight);
					}

					// The whole image is offset so piece p, at column p%cols and row p/cols of the
					// image, lands in the clip.
					g.drawImage(image, 
							x - (tiles[col + row*cols] % cols)*tiledWidth,
							y - (tiles[col + row*cols] / cols)*tiledHeight,
							0);
					x += tiledWidth; //next column
				}
			}

			// Later rows start at the centred x, not originX, so originX must equal this value.
			x = (GameConfig.screenWidth-image.getWidth())/2; 
			y += tiledHeight;
		}
	}

	private void shuffle()
	{
		for (int i = 0; i < tiles.length; i++)
		{
			tiles[i]=0;		//use 0 not initialized
		}

		int n = rows*cols - 1; //one position is blank(15) in 4x4
		for (int i = 0; i < n; i++)
		{
			int lim = rows*cols;
			// Places i+1 in the randomNum-th free slot counted from the end; the one slot left 0
			// holds piece 0.
			int randomNum = Util.randomInt(1, lim - i);

			while (randomNum> 0)
			{
				--lim;
				if (tiles[lim] == 0) //not initialized
				{
					--randomNum;
				}
				if (randomNum == 0)
				{
					tiles[lim] = i+1;   //store a unique tile number
					break;
				}
			}
		}

		//don't set the last one and leave the position for the blank  

		//sliding keeps the parity of the inversions plus the blank's distance from its place:
		//when it is odd, swap two tiles that aren't the blank so the puzzle can be solved
		int parity = 0, blank = 0;
		for (int i = 0; i < tiles.length; i++)
		{
			if (tiles[i] == n)
				blank = i;
			for (int j = i+1; j < tiles.length; j++)
				if (tiles[j] < tiles[i])
					parity++;
		}
		parity += (rows-1 - blank/cols) + (cols-1 - blank%cols);
		if (parity % 2 != 0)
		{
			// The swapped pair never includes the blank: with the blank at 0 or 1, slots 2 and 3
			// are used.
			int first = (blank < 2) ? 2 : 0;
			int v = tiles[first];
			tiles[first] = tiles[first+1];
			tiles[first+1] = v;
		}
	}

	final void update()
	{ 
		//shuffle the puzzle before the game starts
		if (System.currentTimeMillis()  >=  (shuffleEndTime-1000L)) //after awhile
		{
			if (System.currentTimeMillis()  <  shuffleEndTime) //shuffle before the game starts
			{
				// keep shuffling during the last second before the start
				shuffle();
			}
			else if (!started)
			{
				shuffle();

				//find the blank tile
				for (int i = 0; i < tiles.length; i++)
				{

					if (tiles[i] == rows*cols-1)
					{
						blankIndex = i;
					}
				}

				//now the game has started
				started = true;
			}
		}

		if (started && !solved && !timedOut)
		{
			//update the timer
			if (System.currentTimeMillis()-lastTickTime > 1000)
			{
				secondsLeft--;//one second left
				lastTickTime += 1000;
			}
			
			if (secondsLeft==0)
			{
				timedOut=true;
			}
			
		}
	}

	final void move(int dir)
	{
		if (!started || solved || timedOut)
			return;

		int oldBlankIndex = blankIndex;
		// Directions name the tile that slides: up moves the blank down a row. A blocked move
		// leaves blankIndex unchanged, so the swap does nothing.
		switch(dir)
		{
		case 0: //up
			if (blankIndex/cols < rows-1)
				blankIndex += cols;
			break;

		case 1: //right
			if (blankIndex%cols != cols-1)
				blankIndex++;
			break;

		case 2: //down
			if (blankIndex >= cols)
				blankIndex -= cols;
			break;

		case 3: //left
			if (blankIndex%cols != 0)
				blankIndex--;
			break;
		}

		// Swap blank tile
		int v = tiles[blankIndex];
		tiles[blankIndex] = tiles[oldBlankIndex];
		tiles[oldBlankIndex] = v;

		//check is solved
		if (!solved && !timedOut)
		{
			solved = true;
			for (int i = 0; i < rows*cols; i++)
			{
				if (tiles[i] != i)
				{
					solved = false;
					break;
				}
			}
			
			if (solved)
				solvedUntil = System.currentTimeMillis()+4000;
		}
	}
}
