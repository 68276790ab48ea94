/*
 * Runs one level of a card-picking game. Two cursors sweep across a framed grid: the first FIRE
 * press locks the horizontal sweep and the second locks the vertical one, and the byte at their
 * crossing in SpriteSheet.pixelBuffer decides which number was hit. Control runs through an
 * integer state that handleKey advances on key presses and paint advances once per frame, while
 * paintBoard does the sweep, the hit test and the scoring. A hit clears a number from onBoard and
 * hides its cards, a miss costs a life, and taking all twenty numbers ends the level. setUp must
 * run before painting, since it loads the sprites and sizes the grid, and getStatus reports
 * nextMode to the caller.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class CardGame {

	// Screen dimensions (full device screen).
	public static final int canvasWidth = Game.canvas.getWidth(), canvasHeight = Game.canvas.getHeight();
	// Frame delay used while the cursor moves, one entry per level.
	public static final int[] sweepDelays = { 50, 47, 44, 41, 38, 35, 32, 29, 26, 23, 20 };
	public static final int screenWidth = canvasWidth;
	public static final int screenHeight = canvasHeight;
	// Value of each card; the low six bits hold the number the card belongs to.
	private static final int[] cardValues = { 0x14, 0x94, 0x14, 0x54, 0x01, 0x81, 0x01, 0x41, 0x12, 0x92, 0x12, 0x52, 0x04,
			0x84, 0x04, 0x44, 0x0D, 0x8D, 0x0D, 0x4D, 0x06, 0x86, 0x06, 0x46, 0x15, 0x16, 0x14, 0x94, 0x14, 0x54, 0x05,
			0x85, 0x05, 0x45, 0x0C, 0x8C, 0x0C, 0x4C, 0x09, 0x89, 0x09, 0x49, 0x0E, 0x8E, 0x0E, 0x4E, 0x0B, 0x8B, 0x0B,
			0x4B, 0x15, 0x16, 0x03, 0x83, 0x03, 0x43, 0x11, 0x91, 0x11, 0x51, 0x02, 0x82, 0x02, 0x42, 0x0F, 0x8F, 0x0F,
			0x4F, 0x0A, 0x8A, 0x0A, 0x4A, 0x06, 0x86, 0x06, 0x46, 0x15, 0x16, 0x03, 0x83, 0x03, 0x43, 0x13, 0x93, 0x13,
			0x53, 0x07, 0x87, 0x07, 0x47, 0x10, 0x90, 0x10, 0x50, 0x08, 0x88, 0x08, 0x48, 0x0B, 0x8B, 0x0B, 0x4B, 0x15,
			0x16 };
	/**
	 * Level being played; setUp refuses levels above 10 and picks the background from it.
	 */
	public int level;
	/**
	 * Screen state: 0 level intro, 1 sweep start, 2 sweeping, 3 paused, 4 and 5 level complete, 7
	 * title then 6 which loads the level, 8 game over, 9 restart, 10 and 11 result messages.
	 */
	public int state;
	/**
	 * Flipped on each message frame, so the continue prompt and pause labels show on alternate
	 * frames.
	 */
	public boolean blink;
	/**
	 * Frame delay and state captured on pause and restored by resume.
	 */
	public int savedFrameDelay;
	public int previousState;
	/**
	 * When set, paintBoard repaints the whole board; otherwise only the cursors are drawn over the
	 * previous frame.
	 */
	public boolean redraw = true;
	public int lives;
	public int score;
	/**
	 * Counts numbers 1..20 not yet taken; 21 and 22 never decrement it themselves, and reaching 0
	 * ends the level.
	 */
	public int numbersLeft;
	public boolean[] cardVisible;
	public int[] cardX;
	public int[] cardY;
	/**
	 * Indexed by number minus one for numbers 1..22; false once that number has been taken.
	 */
	public boolean[] onBoard;
	/**
	 * Cursor positions relative to gridStartX and gridStartY, stepped one cell per frame by
	 * oscillate.
	 */
	public int cursorOffsetX;
	public int cursorOffsetY;
	/**
	 * Sweep direction per axis: true moves toward lower positions.
	 */
	public boolean flipX;
	public boolean flipY;
	/**
	 * Selection progress: 1 while X moves, 2 while Y moves, 3 when both are locked and paintBoard
	 * must test the hit, 0 once tested until sweeping resumes.
	 */
	public int selectState;
	/**
	 * Screen size minus one corner image on each side, the space inside the frame.
	 */
	public int areaWidth;
	public int areaHeight;
	public int gridStartX;
	public int gridStartY;
	public int gridEndX;
	public int gridEndY;
	public int cellSize;
	public String messageText;
	public String jokerText;
	public String bonusText;
	public String resumeLabel;
	public String doubleText;
	public String gameOverLabel;
	public String bestScoreLabel;
	public String levelLabel;
	public String titleText;
	public String continueText;
	public String menuLabel;
	public String scoreLabel;
	public String tripleText;
	public String levelCompleteText;
	public String missText;
	/**
	 * Nonzero values tell the caller, through getStatus, to leave this screen: 3 for the menu, 8
	 * once level passes 10.
	 */
	public int nextMode;

	public SpriteSheet background;
	/**
	 * Four sheets of 26 card frames; card i uses sheet i / 26, frame i % 26.
	 */
	public SpriteSheet[] cardImages;
	public SpriteSheet[] cornerImages;
	public SpriteSheet[] gridImages;
	public SpriteSheet[] cursorImages;
	public SpriteSheet lifeImage;
	public SpriteSheet faceSheet;

	/**
	 * Starts at Game.currentLevel and loads everything at once, so the first paint can draw.
	 */
	public CardGame() {
		nextMode = 0;
		level = Game.currentLevel;
		setUp(true);
	}

	public final void setUp(boolean shouldCheck) {
		// Past level 10 there is no sweepDelays entry, so setup stops and nextMode = 8 is
		// reported through getStatus instead.
		if (level > 10) {
			nextMode = 8;
			return;
		}
		state = 0;
		selectState = 1;
		blink = true;
		redraw = true;
		// faceSheet is loaded last, so a null one means the shared sprites and card arrays are not
		// created yet; later calls keep them.
		if (faceSheet == null) {
			cornerImages = new SpriteSheet[4];
			gridImages = new SpriteSheet[2];
			cursorImages = new SpriteSheet[2];
			cornerImages[0] = SpriteSheet.getOrLoad("/k22.hex", 0x40);
			cornerImages[1] = SpriteSheet.getOrLoad("/k22.hex", 0x60);
			cornerImages[2] = SpriteSheet.getOrLoad("/k22.hex", 0x440);
			cornerImages[3] = SpriteSheet.getOrLoad("/k22.hex", 0x460);
			gridImages[0] = SpriteSheet.getOrLoad("/k23.hex", 0x40);
			gridImages[1] = SpriteSheet.getOrLoad("/k24.hex", 0x40);
			cursorImages[0] = SpriteSheet.getOrLoad("/k25.hex", 0x40);
			cursorImages[1] = SpriteSheet.getOrLoad("/k26.hex", 0x40);
			lifeImage = SpriteSheet.getOrLoad("/k27.hex", 0);
			cardImages = new SpriteSheet[4];
			cardVisible = new boolean[0x68];
			cardX = new int[0x68];
			cardY = new int[0x68];
			onBoard = new boolean[22];
			cardImages[0] = SpriteSheet.getOrLoad("/k21.hex", 0x1000);
			cardImages[1] = SpriteSheet.getOrLoad("/k21.hex", 0x2020);
			cardImages[2] = SpriteSheet.getOrLoad("/k21.hex", 0x4400);
			cardImages[3] = SpriteSheet.getOrLoad("/k21.hex", 0x8420);
			faceSheet = SpriteSheet.getOrLoad("/k20.hex");
		}
		// The old background is dropped and collection requested before the next load, so it can
		// be reclaimed first.
		background = null;
		System.gc();
		Game.freeResources();
		// Backgrounds cycle through 1..9: level 10 gives 1 + 9 % 9 = 1.
		background = SpriteSheet.getOrLoad(1 + (level - 1) % 9, 0x40);
		// Bit 0 of the sheet index clear puts a card one width right, bit 1 set puts it one height
		// down, so sheets 1, 0, 3, 2 fill a 2x2 block row by row.
		for (int i = 0; i < cardVisible.length; i++) {
			int column = i / 26;
			cardVisible[i] = true;
			cardX[i] = (column & 1) > 0 ? 0 : cardImages[0].width;
			cardY[i] = (column & 2) > 0 ? cardImages[0].height : 0;
		}
		for (int i = 0; i < onBoard.length; i++) {
			onBoard[i] = true;
		}
		// Score, lives and numbers reset on every setUp, so each level and each restart begins
		// from zero.
		score = 0;
		lives = 3;
		numbersLeft = 20;
		areaWidth = screenWidth - (cornerImages[0].width << 1);
		areaHeight = screenHeight - (cornerImages[0].height << 1);
		cellSize = gridImages[0].width;
		// The grid covers whole cells plus one and is centred: with areaWidth 100 and cellSize 8,
		// gridEndX = 8 + 12 * 8 = 104 and gridStartX = (100 - 104) / 2 = -2.
		gridEndX = cellSize + (areaWidth / cellSize) * cellSize;
		gridEndY = cellSize + (areaHeight / cellSize) * cellSize;
		gridStartX = (areaWidth - gridEndX) / 2;
		gridStartY = (areaHeight - gridEndY) / 2;
		titleText = Game.text(9);
		bestScoreLabel = Game.text(10);
		resumeLabel = Game.text(0);
		menuLabel = Game.text(14);
		continueText = Game.text(6);
		levelLabel = Game.text(5);
		levelCompleteText = Game.text(7);
		gameOverLabel = Game.text(8);
		scoreLabel = Game.text(11);
		doubleText = Game.text(21);
		tripleText = Game.text(22);
		jokerText = Game.text(23);
		bonusText = Game.text(24);
		missText = Game.text(25);
	}

	/**
	 * Hides every card whose low six bits equal value, ignoring the flag bits, so all copies of a
	 * number vanish together.
	 */
	public final void hidePair(int value) {
		for (int i = 0; i < cardVisible.length; i++) {
			if ((cardValues[i] & 63) == value) {
				cardVisible[i] = false;
			}
		}
	}

	/**
	 * Primary and secondary keys are ignored in states 4 and 5; in pause they resume or quit,
	 * elsewhere either one pauses. FIRE advances the state machine, and the star key skips the
	 * level when cheats are enabled.
	 */
	public final void handleKey(int keyCode, int gameAction) {
		if (isPrimaryKey(keyCode)) {
			if (state == 4 || state == 5) {
				return;
			}
			if (state == 3) {
				resume();
				return;
			}
			enterPause(true);
			return;
		}
		if (isSecondaryKey(keyCode)) {
			if (state == 4 || state == 5) {
				return;
			}
			if (state == 3) {
				quitToMenu();
				return;
			}
			enterPause(false);
			return;
		}
		switch (keyCode) {
		case Canvas.KEY_STAR:
			if (Config.cheatsEnabled) {
				nextLevel();
			}
			break;
		default:
			switch (gameAction) {
			case Canvas.FIRE:
				switch (state) {
				case 0:
					state = 1;
					break;
				case 2:
					// Testing 2 before 1 makes one press advance one step; the reverse order would
					// go from 1 straight to 3.
					if (selectState == 2) {
						selectState = 3;
					}
					if (selectState == 1) {
						selectState = 2;
					}
					break;
				case 4:
					state = 5;
					break;
				case 5:
					state = 7;
					break;
				case 8:
					state = 9;
					break;
				case 10:
					// sweepDelays[level] is read at level 10 at most, since setUp stops past 10.
					GameCanvas.setFrameDelay(sweepDelays[level]);
					state = 2;
					selectState = 1;
					break;
				case 11:
					nextLevel();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		}
	}

	public final boolean isPrimaryKey(int keyCode) {
		return keyCode == GameCanvas.primaryKey;
	}

	public final boolean isSecondaryKey(int keyCode) {
		return keyCode == GameCanvas.secondaryKey;
	}

	public final void handleKeyRelease(int keyCode, int action) {
		if (!isPrimaryKey(keyCode) && isSecondaryKey(keyCode)) {
			// no-op
		}
	}

	// Moves a cursor one cell and reverses its direction at either end of the grid.
	public final int oscillate(int position, boolean horizontal) {
		// The position is returned even past the limit and only the direction flips, turning it on
		// the next call: with cellSize 8 and gridEndX 104, forward steps flip at 88 and backward
		// steps at -16, so it ranges -16..88.
		boolean direction = horizontal ? flipX : flipY;
		int newPos;
		if (direction) {
			newPos = position - cellSize;
			if (newPos < -cellSize) {
				if (horizontal) {
					flipX = !flipX;
				} else {
					flipY = !flipY;
				}
			}
		} else {
			newPos = position + cellSize;
			int boundary = horizontal ? gridEndX : gridEndY;
			if (newPos >= boundary - (cellSize << 1)) {
				if (horizontal) {
					flipX = !flipX;
				} else {
					flipY = !flipY;
				}
			}
		}
		return newPos;
	}

	/**
	 * State 7 draws only background and title and moves to 6, so setUp(false) runs on the next
	 * paint after the title is shown. Other states draw the board, or only the background in 5,
	 * then do per-state work.
	 */
	public final void paint(Graphics g) {
		if (state == 7) {
			background.drawFrame(g, 0, 0, 0);
			Game.drawText(g, titleText, 10000, (canvasHeight - Game.titleImage.height >> 1) - (Config.fontHeight >> 1));
			state = 6;
		} else {
			if (state != 6) {
				if (state == 5) {
					background.drawFrame(g, 0, 0, 0);
				} else if (nextMode != 0) {
					// With nextMode set, the board is skipped and paint returns early.
					return;
				} else {
					paintBoard(g);
				}
			}
			switch (state) {
			case 0:
				GameCanvas.setFrameDelay(200);
				paintMessage(g, new StringBuffer().append(levelLabel).append(" ").append(level).toString(),
						new StringBuffer().append(bestScoreLabel).append(" ").append(Game.highScore).toString(), false);
				blink = !blink;
				requestRedraw();
				break;
			case 1:
				// Sweep speed comes from sweepDelays; pauseRequested is cleared so an earlier
				// request does not pause at once.
				GameCanvas.setFrameDelay(sweepDelays[level]);
				Game.pauseRequested = false;
				state = 2;
				break;
			case 2:
				// An outside pause request is handled like enterPause, saving state and frame
				// delay for resume.
				if (Game.pauseRequested) {
					Game.pauseRequested = false;
					previousState = state;
					savedFrameDelay = GameCanvas.getFrameDelay();
					state = 3;
				}
				break;
			case 3:
				GameCanvas.setFrameDelay(200);
				if (blink) {
					Game.drawText(g, resumeLabel, 1, canvasHeight - Config.fontHeight - 1);
					// The return value of the null-Graphics drawText call is subtracted from the
					// width to right-align the menu label.
					Game.drawText(g, menuLabel, canvasWidth - Game.drawText(null, menuLabel, 0, 0) - 1,
							canvasHeight - Config.fontHeight - 1);
				}
				blink = !blink;
				requestRedraw();
				break;
			case 4:
				GameCanvas.setFrameDelay(200);
				paintMessage(g, levelCompleteText, new StringBuffer().append(scoreLabel).append(" ").append(score).toString(),
						false);
				blink = !blink;
				requestRedraw();
				break;
			case 5:
				paintMessage(g, "", null, true);
				blink = !blink;
				break;
			case 6:
				// setUp resets state to 0, showing the intro for the level nextLevel already
				// advanced to.
				setUp(false);
				break;
			case 8:
				GameCanvas.setFrameDelay(200);
				paintMessage(g, gameOverLabel,
						new StringBuffer().append(scoreLabel).append(" ").append(score).toString(), false);
				blink = !blink;
				requestRedraw();
				break;
			case 9:
				// endGame leaves level unchanged, so this replays the same level with fresh score
				// and lives.
				setUp(true);
				break;
			case 10:
			case 11:
				GameCanvas.setFrameDelay(200);
				paintMessage(g, messageText, null, false);
				blink = !blink;
				requestRedraw();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draws the framed board and steps the active cursor; when selectState is 3 it turns the
	 * cursor crossing into a hit or miss and picks the next state.
	 */
	public final void paintBoard(Graphics g) {
		int col0X = cornerImages[0].width;
		int col1X = cornerImages[0].width + areaWidth;
		int row0Y = cornerImages[0].height;
		int row1Y = cornerImages[0].height + areaHeight;
		// With screenHeight equal to canvasHeight, row1Y is canvasHeight minus row0Y, so this
		// offset works out to 0.
		int boardTop = canvasHeight - row0Y - row1Y >> 1;
		g.translate(0, boardTop);
		if (redraw) {
			redraw = false;
			g.setColor(0x3300);
			g.fillRect(0, 0 - boardTop, canvasWidth, canvasHeight);
			int offsetX = cardOriginX();
			int offsetY = cardOriginY();
			// The background is clipped to the card-face area, then the clip is widened again for
			// the rest of the frame.
			clipTo(g, offsetX, offsetY, faceSheet.width - 1, faceSheet.height - 1);
			background.drawFrame(g, 0, 0, 0 - boardTop);
			clipTo(g, 0, 0 - boardTop, canvasWidth, canvasHeight);
			for (int i = 0; i < faceSheet.frames.length; i++) {
				faceSheet.drawFrame(g, i, offsetX, offsetY);
			}
			for (int i = 0; i < cardVisible.length; i++) {
				if (cardVisible[i]) {
					// These +1 and +2 are undone by the -1 and -2 in the hit test, keeping both in
					// the same coordinates.
					int px = cardX[i] + 1 + offsetX;
					int py = cardY[i] + 2 + offsetY;
					cardImages[i / 26].drawFrame(g, i % 26, px, py);
				}
			}
			for (int x = gridStartX; x < gridEndX; x += cellSize) {
				gridImages[0].drawFrame(g, 0, x + col0X, 0);
				gridImages[0].drawFrame(g, 0, x + col0X, row1Y);
			}
			for (int y = gridStartY; y < gridEndY; y += cellSize) {
				gridImages[1].drawFrame(g, 0, 0, y + row0Y);
				gridImages[1].drawFrame(g, 0, col1X, y + row0Y);
			}
			cornerImages[0].drawFrame(g, 0, 0, 0);
			cornerImages[1].drawFrame(g, 0, col1X, 0);
			cornerImages[2].drawFrame(g, 0, 0, row1Y);
			cornerImages[3].drawFrame(g, 0, col1X, row1Y);
			// Lives are drawn leftward from the bottom-right corner: with col1X 200 and a 10-pixel
			// icon they land at x 186, 176, 166.
			for (int i = 0; i < lives; i++) {
				lifeImage.drawFrame(g, 0, col1X - (i + 1) * lifeImage.width - 4, row1Y - lifeImage.height - 4);
			}
		}
		// Only the unlocked cursor moves: X while selectState is 1, Y while it is 2.
		if (state == 2) {
			if (selectState == 1) {
				cursorOffsetX = oscillate(cursorOffsetX, true);
			}
			if (selectState == 2) {
				cursorOffsetY = oscillate(cursorOffsetY, false);
			}
		}
		switch (state) {
		case 2:
		case 8:
		case 10:
		case 11:
			// Horizontal cursors are clipped to the space between the side borders; vertical ones
			// appear only once X is locked.
			clipTo(g, col0X, 0, col1X - col0X, canvasHeight);
			cursorImages[0].drawFrame(g, 0, gridStartX + col0X + cursorOffsetX, 0);
			cursorImages[0].drawFrame(g, 0, gridStartX + col0X + cursorOffsetX, row1Y);
			if (selectState != 1) {
				clipTo(g, 0, row0Y, canvasWidth, row1Y - row0Y);
				cursorImages[1].drawFrame(g, 0, 0, gridStartY + row0Y + cursorOffsetY);
				cursorImages[1].drawFrame(g, 0, col1X, gridStartY + row0Y + cursorOffsetY);
			}
			clipTo(g, 0, 0, canvasWidth, canvasHeight);
			break;
		default:
			break;
		}
		g.translate(0, -boardTop);
		if (selectState == 3) {
			// The crossing is the cursor centre in card-face coordinates; only points in 0..115 on
			// both axes read the 116-wide pixelBuffer, and any other point stays 0 and counts as a
			// miss.
			int selectX = col0X + gridStartX + cursorOffsetX + (cursorImages[0].width >> 1) - cardOriginX() - 1;
			int selectY = row0Y + gridStartY + cursorOffsetY + (cursorImages[1].height >> 1) - cardOriginY() - 2;
			selectState = 0;
			messageText = "";
			int cellValue = 0;
			int cardValue = 0;
			int extraTakes = 0;
			if (selectX >= 0 && selectX < 116 && selectY >= 0 && selectY < 116) {
				cellValue = SpriteSheet.pixelBuffer[selectX + selectY * 116] & 0xFF;
				cardValue = cellValue & 0x3F;
			}
			// Values run 1..22 and index onBoard at value - 1; a value already taken, or 0, is a
			// miss and costs a life.
			if (cardValue > 0 && onBoard[cardValue - 1]) {
				onBoard[cardValue - 1] = false;
				// Bit 0x40 doubles the number and bit 0x80 triples it, each also taking one or two
				// extra random numbers; 21 and 22 score 25 or 50 and take three or four without
				// decrementing numbersLeft themselves.
				if ((cellValue & 0x40) > 0) {
					numbersLeft--;
					messageText = new StringBuffer().append(doubleText).append(" ").append(cardValue).toString();
					extraTakes = 1;
					score += 2 * cardValue;
				} else if ((cellValue & 0x80) > 0) {
					numbersLeft--;
					messageText = new StringBuffer().append(tripleText).append(" ").append(cardValue).toString();
					extraTakes = 2;
					score += 3 * cardValue;
				} else if (cardValue == 21) {
					messageText = jokerText;
					extraTakes = 3;
					score += 25;
				} else if (cardValue == 22) {
					messageText = bonusText;
					extraTakes = 4;
					score += 50;
				} else {
					numbersLeft--;
					score += cardValue;
				}
				hidePair(cardValue);
				// Bonus hits also take random numbers that are still on the board.
				while (numbersLeft > 0 && extraTakes > 0) {
					// The search starts at a random index and wraps at 20; it only terminates
					// because numbersLeft > 0 guarantees at least one of values 1..20 is still
					// unfound.
					int nextIdx = Game.random(20);
					while (!onBoard[nextIdx]) {
						if (++nextIdx == 20) {
							nextIdx = 0;
						}
					}
					score += nextIdx + 1;
					numbersLeft--;
					onBoard[nextIdx] = false;
					hidePair(nextIdx + 1);
					extraTakes--;
				}
			} else {
				messageText = missText;
				lives--;
			}
			// A plain hit has no message and returns to sweeping X; a hit with a message that
			// clears the board shows it first in state 11; any other message goes to state 10
			// unless the last life is gone.
			if (numbersLeft == 0) {
				if (messageText.length() > 0 && lives > 0) {
					state = 11;
				} else {
					nextLevel();
				}
			} else if (messageText.length() == 0) {
				selectState = 1;
			} else if (lives == 0) {
				endGame();
			} else {
				state = 10;
			}
			redraw = true;
		}
	}

	/**
	 * With fontHeight 10 and lineGap 2, one line sits 6 above startY with the prompt 6 below; two
	 * lines sit 12 above and at startY with the prompt 12 below. lowerContinue moves the prompt to
	 * the bottom edge.
	 */
	public final void paintMessage(Graphics g, String primaryLine, String secondaryLine, boolean lowerContinue) {
		int lineHeight = Config.fontHeight + Config.lineGap;
		int centerY = lineHeight / (secondaryLine == null ? 2 : 1);
		int startY = canvasHeight - Config.fontHeight >> 1;
		Game.drawText(g, primaryLine, 10000, startY - centerY);
		if (secondaryLine != null) {
			Game.drawText(g, secondaryLine, 10000, startY);
		}
		if (blink) {
			int yPos = startY + centerY;
			if (lowerContinue) {
				yPos = canvasHeight - Config.fontHeight - 1;
			}
			Game.drawText(g, continueText, 10000, yPos);
		}
	}

	/**
	 * Left edge of the card face, centred in the area inside the frame; cardOriginY does the same
	 * vertically.
	 */
	public final int cardOriginX() {
		return cornerImages[0].width + (areaWidth - faceSheet.width >> 1);
	}

	public final int cardOriginY() {
		return cornerImages[0].height + (areaHeight - faceSheet.height >> 1);
	}

	/**
	 * Returns to the state and frame delay saved on pause and forces a full repaint of the board.
	 */
	public final void resume() {
		GameCanvas.setFrameDelay(savedFrameDelay);
		state = previousState;
		requestRedraw();
	}

	public final void requestRedraw() {
		redraw = true;
	}

	/**
	 * Saves state and frame delay so resume can return to them; paint then shows the pause labels
	 * in state 3.
	 */
	public final void enterPause(boolean fromPrimary) {
		previousState = state;
		savedFrameDelay = GameCanvas.getFrameDelay();
		state = 3;
	}

	/**
	 * Unlike resume, this keeps state 3 and hands off to the menu, mode 3, through nextMode.
	 */
	public final void quitToMenu() {
		GameCanvas.setFrameDelay(savedFrameDelay);
		nextMode = 3;
	}

	public final void clipTo(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	/**
	 * 0 while this screen should stay active; otherwise the mode set by quitToMenu or setUp.
	 */
	public final int getStatus() {
		return nextMode;
	}

	/**
	 * Advances both the shared and local level and saves on every call, whereas endGame saves only
	 * on a new high score; FIRE then leads through states 5 and 7 to setUp.
	 */
	public final void nextLevel() {
		Game.currentLevel++;
		level++;
		if (score > Game.highScore) {
			Game.highScore = score;
		}
		Game.save();
		state = 4;
	}

	/**
	 * State 8 shows game over; FIRE moves to 9, whose paint restarts the level.
	 */
	public final void endGame() {
		if (score > Game.highScore) {
			Game.highScore = score;
			Game.save();
		}
		state = 8;
	}
}
