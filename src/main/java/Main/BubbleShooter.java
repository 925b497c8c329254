/*
 * Runs one bubble-shooter board: a hexagonally packed grid of coloured balls, a shot that flies up
 * from the shooter and sticks, popping of same-colour clusters, the fall of balls left hanging,
 * and a side panel with score, time and level. update advances one tick and paint draws the
 * current state from the same fields. Values that move smoothly (the shot, popped bubbles, the
 * fall offset) are kept in thousandths of a pixel and divided by 1000 when used. A shot ends when
 * resolveShot calls placeBall, which runs countMatches, popConnected and markConnected over grid
 * and visited and then reloads the shooter. startLevel must build grid and visited before update
 * or paint run; the constructor calls it.
 */
package Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BubbleShooter {

	Image ballImage, lineImage, bubbleFrame, bubbleStrImage, inputFrame, scoreboardImage, levelFrame, numberImage,
			arrowFrame, arrowHighlight, arrowMirror, arrowOutline, background, softSide;
	int boardLeft = 0;
	private int boardTop = 0;
	int boardWidth = 162, boardHeight = 248, cellWidth, cellHeight;
	private int rowHeight;
	int rowCount = 10, columnCount = 6;
	/**
	 * Cell codes: 0 is empty and 1 to 5 are ball colours. -1 in column 0 marks a row drawn half a
	 * cell to the left, and its neighbours are looked up differently. Values 6 to 10 exist only
	 * while countMatches has marked a cluster.
	 */
	private int[][] grid;
	/**
	 * loadedBall is the colour on the shooter and nextBallColor the preview. pendingBall is the
	 * colour waiting at the home spot during a flight, -1 when there is none.
	 */
	private int colorCount = 3, shooterX, shooterY, loadedBall, pendingBall = -1, shooterLeft, shooterTop;
	/**
	 * pullSpeed above 0 means a shot is in flight. moveStep and pullSpeed are per-tick moves in
	 * thousandths of a pixel, and resolveShot may negate moveStep at a wall.
	 */
	int moveStep = 0, pullSpeed = 0;
	private int arrowWidth, arrowHeight;
	int aimAngle = 90;
	private int aimOffset;
	int aimY, level = 0, score = 0;
	private int scoreThreshold = 500;
	int elapsedSeconds = 0, highlightRank = -1;
	/**
	 * Scaled to screenHeight against a 240-pixel base so motion keeps its look on other screens;
	 * at height 320, gravity = 1300*320/240 = 1733 thousandths of a pixel added to vertical speed
	 * each tick.
	 */
	final int minStep = 18 * GameConfig.screenHeight / 240, gravity = 1300 * GameConfig.screenHeight / 240;
	private int nextLeft, nextTop, nextBallColor, bubbleScale = 230 * GameConfig.screenHeight / 240;
	private long nextDropTime = 0;
	private int dropDelay = 20000;
	long startTime = -1;
	boolean gameOver = false;
	private int sumX = 0, sumY = 0;
	private boolean shaking = false;
	/**
	 * dropping is the fall offset, in thousandths of a pixel, of balls cut loose by a pop, and 0
	 * when nothing falls. placeBall starts it at 1 so update's dropping > 0 test begins the fall.
	 */
	private int fallVelocity = 0, dropping = 0;
	/**
	 * After a pop this holds only the balls that lost contact with row 0; paint draws them from
	 * here while they fall.
	 */
	private int[][] visited;
	/**
	 * Doubly linked list of popped bubbles with bubbleCount as its length; update unlinks a node
	 * once it leaves the screen.
	 */
	Node bubbleHead, bubbleTail;
	int bubbleCount = 0;

	/**
	 * The ball sheet holds five colours across and two rows (normal and game over), so a cell is a
	 * fifth of its width and half its height. rowHeight = cellHeight*sqrt(3)/2 lets rows
	 * interlock; cellHeight 20 gives 17. rowCount counts rows that fit above the aim line, and the
	 * grid gets one extra row so checks at index rowCount stay inside the array.
	 */
	BubbleShooter() {

		if (ballImage == null) {
			loadImages();
		}

		cellWidth = ballImage.getWidth() / 5;
		cellHeight = ballImage.getHeight() / 2;
		rowHeight = (int) (cellHeight * Math.sqrt(3) / 2);
		columnCount = bubbleFrame.getWidth() / cellHeight;
		arrowWidth = arrowHighlight.getWidth() / 24;
		arrowHeight = arrowHighlight.getHeight();
		boardWidth = columnCount * cellWidth;
		boardLeft = (GameConfig.screenWidth - boardWidth) / 2;
		boardTop = (bubbleFrame.getWidth() - boardWidth) / 2;
		boardHeight = bubbleFrame.getHeight();
		shooterLeft = boardLeft + (boardWidth - arrowOutline.getWidth()) / 2;
		shooterTop = boardTop + boardHeight - (arrowOutline.getHeight() + cellHeight) / 2;
		nextLeft = (GameConfig.screenWidth + boardLeft + boardWidth - levelFrame.getWidth()) / 2;
		nextTop = shooterTop - cellHeight;
		aimOffset = arrowFrame.getHeight() / 5;
		aimY = shooterTop - aimOffset;
		// For example aimY 200, boardTop 4 and rowHeight 17 give 196/17 + 1 = 12 rows.
		rowCount = (aimY - boardTop) / rowHeight + 1;

		startLevel(rowCount + 1, columnCount, 3);
	}

	/**
	 * One game tick: moves a flying shot, adds rows on a timer, counts seconds, animates falling
	 * and popped balls, levels up, and ends the game when a ball reaches the last row. It does
	 * nothing once gameOver is set, so the game-over and high-score step runs once.
	 */
	final void update() {
		if (gameOver) {
			return;
		}

		if (pullSpeed > 0) {

			shooterX += moveStep;

			// shooterX is the ball's left edge; crossing a wall mirrors it back. With boardLeft 20
			// and shooterX 19500, the new value is 40000 - 19500 = 20500 and the horizontal step
			// flips sign.
			if (shooterX / 1000 < boardLeft) {
				shooterX = boardLeft * 2000 - shooterX;
				moveStep = -moveStep;
			} else if (shooterX / 1000 > boardLeft + boardWidth - cellWidth) {
				shooterX = (boardLeft + boardWidth - cellWidth) * 2000 - shooterX;
				moveStep = -moveStep;
			}

			shooterY -= pullSpeed;

			if (shooterY < boardTop) {
				shooterY = boardTop;
			}

			// When the shot crosses the aim line, the preview colour moves to the home spot and a
			// new preview is rolled. The pendingBall == -1 test makes this happen once per shot.
			if ((shooterY / 1000 < aimY) && (pendingBall == -1)) {
				pendingBall = nextBallColor;
				nextBallColor = Util.randomInt(1, colorCount);
			}

			resolveShot(shooterX / 1000, shooterY / 1000);
		}

		// With no shot in flight, the board may drop a row: as a bonus when row 0 has no balls,
		// and when the drop timer runs out.
		if (pullSpeed <= 0) {

			boolean check = true;

			for (int j = 0; j < columnCount; ++j) {
				if (grid[0][j] > 0) {
					check = false;
					break;
				}
			}

			if (check) {
				addRow();
				score += 1000;
				scoreThreshold += 1000;
			}

			// During the last 4000 ms before a timed drop, paint shakes the grid; addRow clears
			// the flag.
			if (nextDropTime < System.currentTimeMillis()) {
				addRow();
			} else if (nextDropTime - 4000 < System.currentTimeMillis()) {
				shaking = true;
			}
		}

		// startTime moves forward by exactly one second per tick, so the clock catches up after a
		// long pause instead of skipping seconds.
		if (System.currentTimeMillis() - startTime > 1000) {
			startTime += 1000;
			elapsedSeconds++;
		}

		if (dropping > 0) {

			// Speed grows by gravity each tick; once the offset passes the screen bottom the fall
			// is over and both reset.
			dropping += fallVelocity;
			fallVelocity += gravity;

			if ((dropping / 1000) > GameConfig.screenHeight) {

				dropping = 0;
				fallVelocity = 0;
			}
		}

		// next is read before the node may be unlinked, because unlinking clears its links.
		for (Node current = bubbleHead, next; current != null; current = next) {
			next = current.next;
			if (!current.unlinked) {
				if (((current.x / 1000) + current.owner.cellWidth >= 0)
						&& ((current.x / 1000) <= GameConfig.screenWidth)
						&& (current.y / 1000) <= GameConfig.screenHeight) {
					current.x += current.speedX;
					current.y += current.speedY;
					current.speedY += current.owner.gravity;
				} else {
					// Unlinking covers the only node, the head, the tail and a middle node;
					// unlinked stops a node from being removed twice.
					if (current.owner.bubbleCount == 1) {
						current.owner.bubbleHead = null;
						current.owner.bubbleTail = null;
					} else if (current == current.owner.bubbleHead) {
						current.owner.bubbleHead = current.next;
						current.next = null;
						current.owner.bubbleHead.prev = null;
					} else if (current == current.owner.bubbleTail) {
						current.owner.bubbleTail = current.prev;
						current.prev = null;
						current.owner.bubbleTail.next = null;
					} else {
						current.prev.next = current.next;
						current.next.prev = current.prev;
					}

					current.owner.bubbleCount--;
					current.unlinked = true;
				}
			}
		}

		if (score >= scoreThreshold) {
			nextLevel();
		}

		// Any ball in the last grid row ends the game.
		boolean bottomRow = false;

		for (int j = 0; j < columnCount; ++j) {
			if (grid[rowCount - 1][j] > 0) {
				bottomRow = true;
				break;
			}
		}

		if (bottomRow) {

			gameOver = true;

			int rank = -1;

			// The score enters the table from the bottom up, and each entry it beats moves one
			// place down. With scores {900, 500, 300} and 600: index 2 becomes 600, then 500 moves
			// to index 2 and 600 to index 1, and the loop stops at 900, leaving rank 1. rank stays
			// -1 if no entry is beaten.
			for (int n = XmasGameScreen.highScores.length - 1; n >= 0; --n) {
				if (score > XmasGameScreen.highScores[n]) {

					if (n < XmasGameScreen.highScores.length - 1) {
						XmasGameScreen.highScores[n + 1] = XmasGameScreen.highScores[n];
						XmasGameScreen.highScoreNames[n + 1] = XmasGameScreen.highScoreNames[n];
					}

					XmasGameScreen.highScores[n] = score;
					rank = n;
				} else {
					break;
				}
			}

			highlightRank = rank;
		}
	}

	/**
	 * Below level 5 each level adds a colour (up to 5), sets dropDelay to 22000 - level*2000 and
	 * raises the threshold by 300*(level+1). From level 1 that gives level 2, 18000 ms and
	 * threshold 500 + 900 = 1400. Later levels keep 5 colours and raise the threshold by
	 * 400*(level+1).
	 */
	final void nextLevel() {

		if (level < 5) {

			if (colorCount < 5) {
				colorCount += 1;
			}

			level += 1;
			dropDelay = 22000 - level * 2000;
			scoreThreshold += 300 * (level + 1);
		} else {

			colorCount = 5;
			level += 1;

			// Shortening stops once the delay is 8000 or less: 12000 goes to 10000 at level 6,
			// then 9000 and 8000, then stays.
			if (dropDelay > 8000) {
				dropDelay = 16000 - level * 1000;
			}

			scoreThreshold += 400 * (level + 1);
		}

		nextDropTime = System.currentTimeMillis() + dropDelay;
	}

	/**
	 * Shifts rows 0 to rowCount-2 down one and fills row 0 with random colours. The extra row at
	 * index rowCount is left as it is.
	 */
	private void addRow() {

		for (int n = rowCount - 1; n > 0; --n) {
			for (int j = 0; j < columnCount; ++j) {
				grid[n][j] = grid[n - 1][j];
			}
		}

		for (int j = 0; j < columnCount; ++j) {
			grid[0][j] = Util.randomInt(1, colorCount);
		}

		// The new top row takes the opposite offset to the row now below it, so offset and plain
		// rows keep alternating and the hex layout holds.
		if (grid[1][0] != -1) {
			grid[0][0] = -1;
		}

		nextDropTime = System.currentTimeMillis() + dropDelay;

		shaking = false;
	}

	/**
	 * Maps the shot's top-left pixel to a grid cell and attaches the ball there if a neighbouring
	 * ball is within one cell width, or if the shot reaches the top in row 0. If there is no
	 * contact it returns and the flight goes on next tick.
	 */
	private void resolveShot(int shotX, int shotY) {

		for (;;) {

			// Row from the ball's centre, shifted by a quarter of the gap between cellHeight and
			// rowHeight. With boardTop 0, cellHeight 20, rowHeight 17 and shotY 30: (30 + 10 - 0 -
			// 0)/17 = 2.
			int row = (shotY + cellHeight / 2 - boardTop - (cellHeight - rowHeight) / 4) / rowHeight;

			if (row > rowCount - 1) {
				return;
			}

			int col;

			// In an offset row column 0 holds the marker, so ball columns sit half a cell left;
			// plain rows round the left edge to the nearest column.
			if (grid[row][0] == -1) {
				col = (shotX - boardLeft) / cellWidth + 1;
			} else {
				col = (shotX - boardLeft + cellWidth / 2) / cellWidth;
			}

			if (col >= columnCount) {
				col = columnCount - 1;
			}

			// Cell already taken: step the shot back along its path and retry
			if ((grid[row][col] != 0) && (pullSpeed > 0)) {

				// A third of a step back, with the same wall mirroring as in update, until the
				// shot lies over a free cell.
				shooterX -= moveStep / 3;

				if (shooterX / 1000 < boardLeft) {
					shooterX = boardLeft * 2000 - shooterX;
					moveStep = -moveStep;
				} else if (shooterX / 1000 > boardLeft + boardWidth - cellWidth) {
					shooterX = (boardLeft + boardWidth - cellWidth) * 2000 - shooterX;
					moveStep = -moveStep;
				}

				shooterY += pullSpeed / 3;
				shotX = shooterX / 1000;
				shotY = shooterY / 1000;
				continue;
			}

			// Neighbours above depend on the row's offset: (row-1, col-1) and (row-1, col) for an
			// offset row, (row-1, col) and (row-1, col+1) for a plain one, plus left and right in
			// the same row.
			if (row > 0) {
				if (grid[row][0] == -1) {
					if (hasNearbyBall(row - 1, col - 1, shotX + cellWidth / 2, shotY + cellHeight / 2)
							|| hasNearbyBall(row - 1, col, shotX + cellWidth / 2, shotY + cellHeight / 2)
							|| hasNearbyBall(row, col - 1, shotX + cellWidth / 2, shotY + cellHeight / 2)
							|| hasNearbyBall(row, col + 1, shotX + cellWidth / 2, shotY + cellHeight / 2)) {
						placeBall(row, col, loadedBall);
						return;
					}
				} else {
					if (hasNearbyBall(row - 1, col, shotX + cellWidth / 2, shotY + cellHeight / 2)
							|| hasNearbyBall(row - 1, col + 1, shotX + cellWidth / 2, shotY + cellHeight / 2)
							|| hasNearbyBall(row, col - 1, shotX + cellWidth / 2, shotY + cellHeight / 2)
							|| hasNearbyBall(row, col + 1, shotX + cellWidth / 2, shotY + cellHeight / 2)) {
						placeBall(row, col, loadedBall);
						return;
					}
				}
			} else if (hasNearbyBall(row, col - 1, shotX + cellWidth / 2, shotY + cellHeight / 2)
					|| hasNearbyBall(row, col + 1, shotX + cellWidth / 2, shotY + cellHeight / 2)) {
				placeBall(row, col, loadedBall);
				return;
			} else if (shotY <= 0) {
				placeBall(row, col, loadedBall);
				return;
			}

			return;
		}
	}

	/**
	 * True when the cell holds a ball whose centre lies closer than cellWidth to the shot's
	 * centre. Row rowCount is allowed because the grid has that extra row.
	 */
	private boolean hasNearbyBall(int row, int col, int shotCenterX, int shotCenterY) {

		if ((row < 0) || (row > rowCount) || (col < 0) || (col > columnCount - 1)) {
			return false;
		}

		boolean result = false;

		if (grid[row][col] > 0) {

			int[] cellCenter = getCellCenter(col, row);
			double distance = Math.sqrt((shotCenterX - cellCenter[0]) * (shotCenterX - cellCenter[0])
					+ (shotCenterY - cellCenter[1]) * (shotCenterY - cellCenter[1]));

			if (distance < cellWidth) {
				result = true;
			}
		}

		return result;
	}

	// Pixel centre of a grid cell as {x, y}, or {-1, -1} outside the grid
	private int[] getCellCenter(int col, int row) {

		int[] center = new int[2];

		if ((row >= 0) && (row <= rowCount) && (col >= 0) && (col <= columnCount - 1)) {

			center[1] = boardTop + row * rowHeight + cellHeight / 2;

			if (grid[row][0] == -1) {
				center[0] = boardLeft + col * cellWidth;
			} else {
				center[0] = boardLeft + col * cellWidth + cellWidth / 2;
			}
		} else {
			center[1] = -1;
			center[0] = -1;
		}

		return center;
	}

	/**
	 * Stores the ball, and if it joins a cluster of at least three same-colour balls, pops the
	 * cluster and drops what hangs free. In every case it then returns the shooter to its home
	 * spot and loads the pending colour.
	 */
	private void placeBall(int row, int col, int ballType) {

		grid[row][col] = ballType;
		sumX = 0;
		sumY = 0;

		int matchCount;

		// The first countMatches call leaves every cell of the cluster marked (+5) and adds each
		// centre to sumX and sumY; dividing by the count gives the cluster centre used to fling
		// popped bubbles outward.
		if ((matchCount = countMatches(row, col, ballType)) > 2) {

			score += matchCount * 10;
			sumX /= matchCount;
			sumY /= matchCount;
			// Passing the marked value makes popConnected follow only the cells just marked.
			popConnected(row, col, grid[row][col]);

			// Balls that markConnected reaches from row 0 are zeroed in visited; anything still
			// positive hangs free, is removed from grid and keeps its colour in visited for the
			// fall animation.
			for (int n = 0; n < rowCount; ++n) {
				for (int j = 0; j < columnCount; ++j) {
					visited[n][j] = grid[n][j];
				}
			}

			for (int j = 0; j < columnCount; ++j) {
				markConnected(0, j, 0);
			}

			boolean found = false;

			for (int n = 0; n < rowCount; ++n) {
				for (int j = 0; j < columnCount; ++j) {

					if (visited[n][j] > 0) {
						grid[n][j] = 0;
						found = true;
					}
				}
			}

			if (found) {
				dropping = 1;
			} else {
				dropping = 0;
			}
		} else {
			// A second pass with the marked value restores each cluster cell to its colour, so
			// fewer than three matches leave the grid as before.
			matchCount = countMatches(row, col, grid[row][col]);
		}

		shooterX = shooterLeft + (arrowOutline.getWidth() - cellWidth) / 2;
		shooterX *= 1000;
		shooterY = shooterTop + (arrowOutline.getHeight() - cellHeight) / 2;
		shooterY *= 1000;
		loadedBall = pendingBall;
		pendingBall = -1;
		pullSpeed = 0;
		moveStep = 0;
	}

	/**
	 * Builds a fresh grid and visited of the given size and resets score, level, timers and the
	 * shooter. Odd rows get the offset marker in column 0, and rows 0 to 2 get random colours.
	 */
	final void startLevel(int rows, int cols, int initialRows) {

		grid = new int[rows][cols];
		visited = new int[rows][cols];

		for (int n = 0; n < rows; ++n) {
			for (int j = 0; j < cols; ++j) {

				if ((j == 0) && (n % 2 == 1)) {
					grid[n][j] = -1;
				} else if (n < 3) {
					grid[n][j] = Util.randomInt(1, colorCount);
				} else {
					grid[n][j] = 0;
				}
			}
		}

		gameOver = false;
		score = 0;
		scoreThreshold = 500;
		level = 1;
		dropDelay = 20000;
		shaking = false;
		startTime = System.currentTimeMillis();
		nextDropTime = System.currentTimeMillis() + dropDelay;
		shooterX = 1000 * (shooterLeft + (arrowOutline.getWidth() - cellWidth) / 2);
		shooterY = 1000 * (shooterTop + (arrowOutline.getHeight() - cellHeight) / 2);
		loadedBall = Util.randomInt(1, colorCount);
		nextBallColor = Util.randomInt(1, colorCount);
		dropping = 0;
	}

	/**
	 * Each sprite is drawn by clipping to one cell and drawing the whole sheet shifted, so the
	 * wanted frame falls inside the clip. For example a colour-3 ball is drawn two cell widths to
	 * the left of its place.
	 */
	final void paint(Graphics g) {

		int boardImgWidth = bubbleFrame.getWidth(), boardImgHeight = bubbleFrame.getHeight();
		int clipX = (GameConfig.screenWidth - boardImgWidth) / 2;

		g.setClip(clipX, 0, boardImgWidth, boardImgHeight);
		g.drawImage(bubbleFrame, clipX, 0, Graphics.TOP | Graphics.LEFT);
		int aimLineWidth = lineImage.getWidth(), aimLineHeight = lineImage.getHeight();
		clipX = boardLeft + (boardWidth - aimLineWidth) / 2;
		int clipY = aimY - aimLineHeight / 2;
		g.setClip(clipX, clipY, aimLineWidth, aimLineHeight);
		g.drawImage(lineImage, clipX, clipY, Graphics.TOP | Graphics.LEFT);
		int arrowFrameWidth = arrowFrame.getWidth(), arrowSpriteHeight = arrowFrame.getHeight() / 3;
		clipX = shooterLeft + (arrowOutline.getWidth() - arrowFrame.getWidth()) / 2;
		clipY = aimY + lineImage.getHeight();
		g.setClip(clipX, clipY, arrowFrameWidth, arrowSpriteHeight);

		// arrowFrame holds three frames stacked vertically: the first near straight up (80 to 100
		// degrees), the second above 100 and the third below 80.
		if (aimAngle > 100) {
			g.drawImage(arrowFrame, clipX, clipY - arrowSpriteHeight, Graphics.TOP | Graphics.LEFT);
		} else if (aimAngle < 80) {
			g.drawImage(arrowFrame, clipX, clipY - arrowSpriteHeight * 2, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(arrowFrame, clipX, clipY, Graphics.TOP | Graphics.LEFT);
		}

		// On levels 1 and 2 a red guide line shows the path, bouncing between the side walls until
		// it passes boardTop.
		if (level <= 2) {

			int predX1 = 0, predY1 = 0, predX2 = 0, predY2 = 0;
			predX2 = predX1 = shooterLeft + arrowOutline.getWidth() / 2;
			predY2 = shooterTop + arrowOutline.getHeight() / 2;

			if (aimAngle > 90) {
				predX1 += boardWidth / 2 - cellWidth / 2;
			} else if (aimAngle < 90) {
				predX1 -= boardWidth / 2 - cellWidth / 2;
			}

			if (aimAngle == 90) {
				predY1 = boardTop - 2;
			} else {
				// The first segment runs half a board (less half a ball) sideways, and its rise is
				// that run times the tangent of aimAngle.
				predY1 = (int) (predY2 + (predX1 - predX2)
						* (Math.sin(Math.PI * aimAngle / 180.0) / Math.cos(Math.PI * aimAngle / 180.0)));
			}

			g.setColor(0xff0000);
			g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
			g.drawLine(predX2, predY2, predX1, predY1);

			// The second segment crosses the whole board, twice the first run, so it rises twice
			// as far; each later segment then repeats that full crossing.
			if (predY1 > boardTop) {
				int prevX = predX2;
				predX2 = predX1;
				predX1 += (prevX - predX2) << 1;
				int prevY = predY1;
				predY1 -= (predY2 - predY1) << 1;
				predY2 = prevY;
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.drawLine(predX2, predY2, predX1, predY1);
			}

			for (; predY1 > boardTop;) {
				//Swap values
				int prevX = predX2;
				predX2 = predX1;
				predX1 = prevX;
				int prevY = predY1;
				predY1 -= predY2 - predY1;
				predY2 = prevY;
				g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
				g.drawLine(predX2, predY2, predX1, predY1);
			}

			g.setStrokeStyle(Graphics.SOLID);
		}

		int drawX = 0, drawY = 0;
		int shakeDirX = 0, shakeDirY = 0;
		int drawWidth, drawHeight;

		// Every 100 ms the grid steps through four one-pixel diagonal offsets while a row drop is
		// near.
		if (shaking) {
			switch ((int) ((System.currentTimeMillis() / 100) % 4)) {
			case 0:
				shakeDirX = 1;
				shakeDirY = 1;
				break;
			case 1:
				shakeDirX = -1;
				shakeDirY = -1;
				break;
			case 2:
				shakeDirX = 1;
				shakeDirY = -1;
				break;
			case 3:
				shakeDirX = -1;
				shakeDirY = 1;
				break;
			}
		}

		drawX = boardLeft - shakeDirX;
		drawY = boardTop - shakeDirY;
		drawWidth = cellWidth;
		drawHeight = cellHeight;

		for (int row = 0; row < rowCount; ++row) {
			if (grid[row][0] == -1) {
				drawX -= cellWidth / 2;
			}

			for (int col = 0; col < columnCount; ++col) {
				if (grid[row][col] > 0) {

					g.setClip(drawX, drawY, drawWidth, drawHeight);

					// When the game is over each ball is drawn from the sheet's second row.
					if (gameOver) {
						g.drawImage(ballImage, drawX - (grid[row][col] - 1) * drawWidth, drawY - drawHeight,
								Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(ballImage, drawX - (grid[row][col] - 1) * drawWidth, drawY,
								Graphics.TOP | Graphics.LEFT);
					}
				}

				drawX += cellWidth;
			}

			drawX = boardLeft - shakeDirX;
			drawY += rowHeight;
		}

		// Balls cut loose are drawn from visited, moved down by the fall offset.
		if (dropping > 0) {

			int draw2Y = boardTop + dropping / 1000, draw2X = boardLeft;

			for (int row = 0; row < rowCount; ++row) {
				if (visited[row][0] == -1) {
					draw2X -= cellWidth / 2;
				}

				for (int col = 0; col < columnCount; ++col) {
					if (visited[row][col] > 0) {

						g.setClip(draw2X, draw2Y, drawWidth, drawHeight);
						g.drawImage(ballImage, draw2X - (visited[row][col] - 1) * drawWidth, draw2Y, Graphics.TOP | Graphics.LEFT);
					}

					draw2X += cellWidth;
				}

				draw2X = boardLeft;
				draw2Y += rowHeight;
			}
		}

		drawWidth = arrowOutline.getWidth();
		drawHeight = arrowOutline.getHeight();
		clipX = shooterLeft;
		clipY = shooterTop;
		g.setClip(clipX, clipY, drawWidth, drawHeight);
		g.drawImage(arrowOutline, clipX, clipY, Graphics.TOP | Graphics.LEFT);
		drawWidth = arrowWidth;
		drawHeight = arrowHeight;
		int arrowX = shooterLeft + arrowOutline.getWidth() / 2;
		int arrowY = shooterTop + arrowOutline.getHeight() / 2 - drawHeight * 3 / 4;
		int arrowSpriteIndex;

		// The mirrored strip lists its 24 frames in reverse order, so (159 - aimAngle)/3 counts
		// from the other end. Angle 93 picks mirrored frame 22, the flip of frame 1, while angle
		// 87 picks frame (90 - 87)/3 = 1 of the unmirrored strip.
		if (aimAngle > 90) {

			arrowSpriteIndex = (159 - aimAngle) / 3;
			arrowX -= drawWidth / 4;
			g.setClip(arrowX, arrowY, drawWidth, drawHeight);
			g.drawImage(arrowMirror, arrowX - arrowSpriteIndex * drawWidth, arrowY, Graphics.LEFT | Graphics.TOP);
		} else {

			arrowSpriteIndex = (90 - aimAngle) / 3;
			arrowX -= drawWidth * 3 / 4;
			g.setClip(arrowX, arrowY, drawWidth, drawHeight);
			g.drawImage(arrowHighlight, arrowX - arrowSpriteIndex * drawWidth, arrowY, Graphics.LEFT | Graphics.TOP);
		}

		drawX = shooterX / 1000;
		drawY = shooterY / 1000;
		drawWidth = cellWidth;
		drawHeight = cellHeight;
		g.setClip(drawX, drawY, drawWidth, drawHeight);
		g.drawImage(ballImage, drawX - (loadedBall - 1) * drawWidth, drawY, Graphics.TOP | Graphics.LEFT);

		// While a shot flies, the next colour already waits at the home spot.
		if (pendingBall > 0) {

			drawX = shooterLeft + (arrowOutline.getWidth() - cellWidth) / 2;
			drawY = shooterTop + (arrowOutline.getHeight() - cellHeight) / 2;
			drawWidth = cellWidth;
			drawHeight = cellHeight;
			g.setClip(drawX, drawY, drawWidth, drawHeight);
			g.drawImage(ballImage, drawX - (pendingBall - 1) * drawWidth, drawY, Graphics.TOP | Graphics.LEFT);
		}

		int levelImgWidth = levelFrame.getWidth(), levelImgHeight = levelFrame.getHeight();

		drawX = nextLeft;
		drawY = nextTop;
		g.setClip(drawX, drawY, levelImgWidth, levelImgHeight);
		g.drawImage(levelFrame, drawX, drawY, Graphics.TOP | Graphics.LEFT);
		drawWidth = cellWidth;
		drawHeight = cellHeight;
		drawX += (levelImgWidth - drawWidth) / 2;
		drawY += (levelImgHeight - drawHeight) / 2;
		g.setClip(drawX, drawY, drawWidth, drawHeight);
		g.drawImage(ballImage, drawX - (nextBallColor - 1) * drawWidth, drawY, Graphics.TOP | Graphics.LEFT);
		// The side panel has three boxes spaced (aimY - boardTop)/4 apart. bubbleStrImage stacks
		// three labels and digitImage holds eleven glyphs, 0 to 9 and one more.
		int scoreImgWidth = numberImage.getWidth(), scoreImgHeight = numberImage.getHeight();
		int scoreClipX = GameConfig.screenWidth - scoreImgWidth, scoreClipY = boardTop + (aimY - boardTop) / 4;
		g.setClip(scoreClipX, scoreClipY - scoreImgHeight / 2, scoreImgWidth, scoreImgHeight);
		g.drawImage(numberImage, scoreClipX, scoreClipY - scoreImgHeight / 2, Graphics.TOP | Graphics.LEFT);
		scoreImgWidth = bubbleStrImage.getWidth();
		scoreImgHeight = bubbleStrImage.getHeight() / 3;
		scoreClipX += (numberImage.getWidth() - scoreImgWidth) / 2 + numberImage.getWidth() / 20;
		g.setClip(scoreClipX, scoreClipY - scoreImgHeight, scoreImgWidth, scoreImgHeight);
		g.drawImage(bubbleStrImage, scoreClipX, scoreClipY - scoreImgHeight, Graphics.TOP | Graphics.LEFT);
		scoreImgWidth = PuzzleCanvas.digitImage.getWidth() / 11;
		scoreImgHeight = PuzzleCanvas.digitImage.getHeight();
		int scoreDigitX = scoreClipX + (bubbleStrImage.getWidth() - scoreImgWidth * 4) / 2;

		// Four score digits always show, plus a fifth on the left from 10000 up.
		if (score >= 10000) {
			g.setClip(scoreDigitX - scoreImgWidth, scoreClipY, scoreImgWidth, scoreImgHeight);
			g.drawImage(PuzzleCanvas.digitImage, scoreDigitX - scoreImgWidth - score / 10000 * scoreImgWidth, scoreClipY,
					Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(scoreDigitX, scoreClipY, scoreImgWidth, scoreImgHeight);
		g.drawImage(PuzzleCanvas.digitImage, scoreDigitX - (score % 10000) / 1000 * scoreImgWidth, scoreClipY,
				Graphics.TOP | Graphics.LEFT);
		scoreDigitX += scoreImgWidth;
		g.setClip(scoreDigitX, scoreClipY, scoreImgWidth, scoreImgHeight);
		g.drawImage(PuzzleCanvas.digitImage, scoreDigitX - (score % 1000) / 100 * scoreImgWidth, scoreClipY,
				Graphics.TOP | Graphics.LEFT);
		scoreDigitX += scoreImgWidth;
		g.setClip(scoreDigitX, scoreClipY, scoreImgWidth, scoreImgHeight);
		g.drawImage(PuzzleCanvas.digitImage, scoreDigitX - (score % 100) / 10 * scoreImgWidth, scoreClipY,
				Graphics.TOP | Graphics.LEFT);
		scoreDigitX += scoreImgWidth;
		g.setClip(scoreDigitX, scoreClipY, scoreImgWidth, scoreImgHeight);
		g.drawImage(PuzzleCanvas.digitImage, scoreDigitX - score % 10 * scoreImgWidth, scoreClipY, Graphics.TOP | Graphics.LEFT);

		// The time reads minutes and seconds; 754 seconds gives digits 1 and 2, the eleventh
		// glyph, then 3 and 4.
		scoreImgWidth = numberImage.getWidth();
		scoreImgHeight = numberImage.getHeight();
		scoreClipX = GameConfig.screenWidth - scoreImgWidth;
		scoreClipY = scoreClipY + (aimY - boardTop) / 4;
		g.setClip(scoreClipX, scoreClipY - scoreImgHeight / 2, scoreImgWidth, scoreImgHeight);
		g.drawImage(numberImage, scoreClipX, scoreClipY - scoreImgHeight / 2, Graphics.TOP | Graphics.LEFT);
		scoreImgWidth = bubbleStrImage.getWidth();
		scoreImgHeight = bubbleStrImage.getHeight() / 3;
		scoreClipX += (numberImage.getWidth() - scoreImgWidth) / 2 + numberImage.getWidth() / 20;
		g.setClip(scoreClipX, scoreClipY - scoreImgHeight, scoreImgWidth, scoreImgHeight);
		g.drawImage(bubbleStrImage, scoreClipX, scoreClipY - scoreImgHeight * 2, Graphics.TOP | Graphics.LEFT);
		scoreImgWidth = PuzzleCanvas.digitImage.getWidth() / 11;
		scoreImgHeight = PuzzleCanvas.digitImage.getHeight();
		scoreClipX += (bubbleStrImage.getWidth() - scoreImgWidth * 5) / 2;
		g.setClip(scoreClipX, scoreClipY, scoreImgWidth, scoreImgHeight);
		g.drawImage(PuzzleCanvas.digitImage, scoreClipX - (elapsedSeconds % 6000 / 600) * scoreImgWidth, scoreClipY,
				Graphics.TOP | Graphics.LEFT);
		scoreClipX += scoreImgWidth;
		g.setClip(scoreClipX, scoreClipY, scoreImgWidth, scoreImgHeight);
		g.drawImage(PuzzleCanvas.digitImage, scoreClipX - (elapsedSeconds % 600 / 60) * scoreImgWidth, scoreClipY,
				Graphics.TOP | Graphics.LEFT);
		scoreClipX += scoreImgWidth;
		g.setClip(scoreClipX, scoreClipY, scoreImgWidth, scoreImgHeight);
		g.drawImage(PuzzleCanvas.digitImage, scoreClipX - scoreImgWidth * 10, scoreClipY, Graphics.TOP | Graphics.LEFT);
		scoreClipX += scoreImgWidth;
		g.setClip(scoreClipX, scoreClipY, scoreImgWidth, scoreImgHeight);
		g.drawImage(PuzzleCanvas.digitImage, scoreClipX - (elapsedSeconds % 60 / 10) * scoreImgWidth, scoreClipY,
				Graphics.TOP | Graphics.LEFT);
		scoreClipX += scoreImgWidth;
		g.setClip(scoreClipX, scoreClipY, scoreImgWidth, scoreImgHeight);
		g.drawImage(PuzzleCanvas.digitImage, scoreClipX - elapsedSeconds % 10 * scoreImgWidth, scoreClipY,
				Graphics.TOP | Graphics.LEFT);

		scoreImgWidth = numberImage.getWidth();
		scoreImgHeight = numberImage.getHeight();
		scoreClipX = GameConfig.screenWidth - scoreImgWidth;
		scoreClipY = scoreClipY + (aimY - boardTop) / 4;
		g.setClip(scoreClipX, scoreClipY - scoreImgHeight / 2, scoreImgWidth, scoreImgHeight);
		g.drawImage(numberImage, scoreClipX, scoreClipY - scoreImgHeight / 2, Graphics.TOP | Graphics.LEFT);
		scoreImgWidth = bubbleStrImage.getWidth();
		scoreImgHeight = bubbleStrImage.getHeight() / 3;
		scoreClipX += (numberImage.getWidth() - scoreImgWidth) / 2 + numberImage.getWidth() / 20;
		g.setClip(scoreClipX, scoreClipY - scoreImgHeight, scoreImgWidth, scoreImgHeight);
		g.drawImage(bubbleStrImage, scoreClipX, scoreClipY - scoreImgHeight * 3, Graphics.TOP | Graphics.LEFT);
		scoreImgWidth = PuzzleCanvas.digitImage.getWidth() / 11;
		scoreImgHeight = PuzzleCanvas.digitImage.getHeight();
		scoreClipX += (bubbleStrImage.getWidth() - scoreImgWidth) / 2;

		// The level gets a tens digit from 10 up.
		if (this.level >= 10) {
			g.setClip(scoreClipX - scoreImgWidth, scoreClipY, scoreImgWidth, scoreImgHeight);
			g.drawImage(PuzzleCanvas.digitImage, scoreClipX - scoreImgWidth - this.level / 10 * scoreImgWidth, scoreClipY,
					Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(scoreClipX, scoreClipY, scoreImgWidth, scoreImgHeight);
		g.drawImage(PuzzleCanvas.digitImage, scoreClipX - this.level % 10 * scoreImgWidth, scoreClipY, Graphics.TOP | Graphics.LEFT);

		// Popped bubbles are drawn last so they appear over the board and the panel.
		for (Node current = bubbleHead; current != null; current = current.next) {

			g.setClip(current.x / 1000, current.y / 1000, current.owner.cellWidth, current.owner.cellHeight);
			g.drawImage(current.owner.ballImage, current.x / 1000 - (current.color - 1) * current.owner.cellWidth,
					current.y / 1000, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Turns every connected cell holding ballType into a flying bubble and clears it. For a plain
	 * row the loop's ++col, ++row step visits the lower-right neighbour (row+1, col+1) as a
	 * further pass instead of a recursive call; offset rows return after their two lower calls.
	 */
	private void popConnected(int row, int col, int ballType) {

		for (; (row >= 0) && (row < rowCount) && (col >= 0) && (col < columnCount); ++col, ++row) {

			if (ballType != grid[row][col]) {
				return;
			}

			int centerY = boardTop + row * rowHeight, centerX;

			if (grid[row][0] == -1) {
				centerX = boardLeft + col * cellWidth;
			} else {
				centerX = boardLeft + col * cellWidth + cellWidth / 2;
			}

			// Velocity points away from the cluster centre, so a ball 20 pixels right of it gets
			// vx = 20*230 = 4600, 4.6 pixels per tick at height 240.
			int vx = (centerX - sumX) * bubbleScale, vy = (centerY - sumY) * bubbleScale;

			// The marked value 6 to 10 maps back to colours 1 to 5 for the sprite.
			int spriteIndex = (grid[row][col] - 1) % 5 + 1;
			new Node(this, (centerX - cellWidth / 2) * 1000, (centerY - cellHeight / 2) * 1000, vx, vy, spriteIndex);

			grid[row][col] = 0;

			if (row > 0) {
				if (grid[row][0] == -1) {
					popConnected(row - 1, col - 1, ballType);
					popConnected(row - 1, col, ballType);
				} else {
					popConnected(row - 1, col, ballType);
					popConnected(row - 1, col + 1, ballType);
				}
			}

			if (col > 0) {
				popConnected(row, col - 1, ballType);
			}

			if (col < columnCount - 1) {
				popConnected(row, col + 1, ballType);
			}

			if (row >= rowCount - 1) {
				return;
			}

			if (grid[row][0] == -1) {
				popConnected(row + 1, col - 1, ballType);
				popConnected(row + 1, col, ballType);
				return;
			} else {
				popConnected(row + 1, col, ballType);
			}
		}
	}

	/**
	 * Counts the connected cells equal to requiredType, including this one, toggling each counted
	 * cell's mark so it is not counted twice within one pass. Cell centres are summed only on the
	 * marking pass.
	 */
	private int countMatches(int row, int col, int requiredType) {

		if ((row < 0) || (row >= rowCount) || (col < 0) || (col >= columnCount)) {
			return 0;
		}

		if (requiredType != grid[row][col]) {
			return 0;
		}

		int count = 1;

		// Values above 5 mark cells already counted; a second pass clears the mark
		if (grid[row][col] > 5) {
			grid[row][col] = (grid[row][col] - 1) % 5 + 1;
		} else {

			grid[row][col] = grid[row][col] + 5;
			sumY += boardTop + row * rowHeight + cellHeight / 2;

			if (grid[row][0] == -1) {
				sumX += boardLeft + col * cellWidth;
			} else {
				sumX += boardLeft + col * cellWidth + cellWidth / 2;
			}
		}

		if (row > 0) {
			if (grid[row][0] == -1) {
				count += countMatches(row - 1, col - 1, requiredType);
				count += countMatches(row - 1, col, requiredType);
			} else {
				count += countMatches(row - 1, col, requiredType);
				count += countMatches(row - 1, col + 1, requiredType);
			}
		}

		if (col > 0) {
			count += countMatches(row, col - 1, requiredType);
		}

		if (col < columnCount - 1) {
			count += countMatches(row, col + 1, requiredType);
		}

		if (row < rowCount - 1) {
			if (grid[row][0] == -1) {
				count += countMatches(row + 1, col - 1, requiredType);
				count += countMatches(row + 1, col, requiredType);
			} else {
				count += countMatches(row + 1, col, requiredType);
				count += countMatches(row + 1, col + 1, requiredType);
			}
		}

		return count;
	}

	/**
	 * Flood-fills from a top-row cell through visited, setting each reached ball to markValue. The
	 * same loop step as in popConnected handles the lower-right neighbour of plain rows.
	 */
	private void markConnected(int row, int col, int markValue) {

		for (; (row >= 0) && (row < rowCount) && (col >= 0) && (col < columnCount); ++col, ++row) {

			// Empty cells, offset markers and cells already set to 0 stop the fill.
			if (visited[row][col] <= 0) {
				return;
			}

			visited[row][col] = markValue;

			if (row > 0) {
				if (visited[row][0] == -1) {
					markConnected(row - 1, col - 1, markValue);
					markConnected(row - 1, col, markValue);
				} else {
					markConnected(row - 1, col, markValue);
					markConnected(row - 1, col + 1, markValue);
				}
			}

			if (col > 0) {
				markConnected(row, col - 1, markValue);
			}

			if (col < columnCount - 1) {
				markConnected(row, col + 1, markValue);
			}

			if (row >= rowCount - 1) {
				return;
			}

			if (visited[row][0] == -1) {
				markConnected(row + 1, col - 1, markValue);
				markConnected(row + 1, col, markValue);
				return;
			} else {
				markConnected(row + 1, col, markValue);
			}
		}
	}

	/**
	 * arrowMirror is a horizontally mirrored copy of arrowHighlight (transform 2 is a mirror),
	 * used for angles above 90.
	 */
	final void loadImages() {
		ballImage = Util.loadImage("/balls.png");
		lineImage = Util.loadImage("/bline.png");
		bubbleFrame = Util.loadImage("/bubbleF.png");
		bubbleStrImage = Util.loadImage("/bubbleStr.png");
		inputFrame = Util.loadImage("/inputF.png");
		levelFrame = Util.loadImage("/levelF.png");
		scoreboardImage = Util.loadImage("/scoreboard.png");
		numberImage = Util.loadImage("/numF.png");
		arrowFrame = Util.loadImage("/arrowF.png");
		arrowHighlight = Util.loadImage("/arrowH.png");
		arrowMirror = Image.createImage(arrowHighlight, 0, 0, arrowHighlight.getWidth(), arrowHighlight.getHeight(), 2);
		arrowOutline = Util.loadImage("/arrowO.png");
	}
}
