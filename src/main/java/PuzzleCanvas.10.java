import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends BaseCanvas implements Runnable {
	private static byte[][] tiles = null;
	private static byte[][] cellFlags = null;
	private static byte[][] cellOwners = null;
	private static byte[][] cellFlags2 = null;
	private static boolean[] visited = null;
	private static byte mapRows = 0;
	private static byte mapCols = 0;
	private static byte currentPhase = 0;
	private static byte stage = 1;
	private static byte aiLevel = 1;
	private static int score;
	private static byte baseY;
	private static byte anchorX;
	private Tile[] units;
	private boolean ended;
	private static byte charWidth;
	private byte selectedIndex;
	private boolean dirty;
	private static boolean gameOver;
	private static boolean animating;
	private static byte boardSize;
	private Board actionQueue;
	public static int offsetX;
	public static int offsetY;
	private static byte direction;
	private static byte nextState;
	private static byte cellRow;
	private static byte rightCell;
	private static byte menuState;
	private static byte backgroundId;
	private static String messageText;
	private static byte menuCursor;
	private static int bonusTime;
	private static boolean animating2;
	private static int cursorIndex;
	private Image[] pieceImages;
	private Image crosshairImage;
	private Image backgroundImage;
	private Image backgroundImage2;
	private Image logoImage;
	private Image fogImage;
	public static Board pathPoints;
	public static int comboTimer;
	public static int menuIndex;
	private static int countA;
	private static int countB;
	private static int countC;

	private void drawStatusScreen(Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		drawBorderFrame(graphics, true, 0);
		graphics.setClip(0, 0, 176, 208);
		selectFont(menuFont, false);
		graphics.setColor(9770509);
		if (animating2) {
			drawText(texts[27].toUpperCase(), 88, 7, 176, 208, 0, true, 17);
		} else {
			drawText(texts[22].toUpperCase(), 88, 7, 176, 208, 0, true, 17);
		}
		graphics.setColor(16777215);
		if (menuState == 1) {
			if (animating2) {
				drawText(texts[23], 169, 201, 176, 208, 0, true, 40);
			} else {
				drawText(texts[25], 169, 201, 176, 208, 0, true, 40);
			}
		}
		if (menuState == -2) {
			drawText(texts[23], 169, 201, 176, 208, 0, true, 40);
		}
		if (menuState == -4) {
			drawText(texts[23], 169, 201, 176, 208, 0, true, 40);
		}
		if (menuState == -1 && animating2) {
			drawText(texts[23], 169, 201, 176, 208, 0, true, 40);
		}
		drawText(texts[24], 7, 201, 176, 208, 0, true, 36);
		String text = texts[26] + " : " + score + "\n" + texts[21] + " : " + anchorX + "\n" + texts[124] + " "
				+ countActiveUnits() + "\n" + texts[125] + " " + countInactiveUnits();
		int textTop;
		// drawText's result and menuCursor decide which corner markers are drawn below the text.
		bonusTime = drawText(text, 88, textTop = 7 + lineHeight, 176 - lineHeight, 208 - textTop - 2 * lineHeight,
				menuCursor, false, 17);
		if (bonusTime < 0) {
			drawRoundedCorner(graphics, 88 - cornerSize, 208 - lineHeight, cornerSize, cornerSize, 1);
		}
		if (menuCursor > 0) {
			drawRoundedCorner(graphics, 88, 208 - lineHeight, cornerSize, cornerSize, 0);
		}
	}

	private void drawMessageScreen(Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		drawBorderFrame(graphics, true, 0);
		graphics.setClip(0, 0, 176, 208);
		selectFont(menuFont, false);
		graphics.setColor(9770509);
		if (animating2) {
			drawText(texts[27], 88, 7, 176, 208, 0, true, 17);
		} else {
			drawText(texts[22], 88, 7, 176, 208, 0, true, 17);
		}
		graphics.setColor(16777215);
		drawText(texts[58], 12, 201, 176, 208, 0, true, 36);
		// A null message falls back to text 131.
		String text = messageText == null ? texts[131] : messageText;
		text = text + "\n\n" + texts[26] + " : " + score + "\n" + texts[21] + " : " + anchorX + "\n" + texts[124] + " "
				+ countActiveUnits() + "\n" + texts[125] + " " + countInactiveUnits();
		bonusTime = drawText(text, 88, 7 + lineHeight, 152, 208 - 3 * lineHeight, menuCursor, false, 17);
		if (bonusTime < 0) {
			drawRoundedCorner(graphics, 88 - cornerSize, 208 - lineHeight, cornerSize, cornerSize, 1);
		}
		if (menuCursor > 0) {
			drawRoundedCorner(graphics, 88, 208 - lineHeight, cornerSize, cornerSize, 0);
		}
	}

	// Slides the logo in from the right, then reveals its lower part from the left
	private void drawIntroScreen(Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setClip(0, 0, 176, 208);
		for (int x = 0; x < 176; x += backgroundImage2.getWidth()) {
			for (int y = 0; y < 208; y += backgroundImage2.getHeight()) {
				graphics.drawImage(backgroundImage2, x, y, 20);
			}
		}
		// The logo slides in 16 pixels a frame, clipped to its upper 30-pixel band. Once it is
		// centred, a second pass reveals the 15-pixel band below.
		if (comboTimer <= 88 - logoImage.getWidth() / 2) {
			graphics.setClip(0, 13, 176, 30);
			graphics.drawImage(logoImage, 88, 13, 17);
			if (menuIndex < 88 - logoImage.getWidth() / 2) {
				graphics.setClip(menuIndex, 43, 176, 15);
				graphics.drawImage(logoImage, menuIndex, 13, 20);
				menuIndex += 16;
			} else {
				graphics.setClip(0, 13, 176, 45);
				graphics.drawImage(logoImage, 88, 13, 17);
				comboTimer = 176;
				menuIndex = 0 - logoImage.getWidth();
				// Marks the frame the menu appears; drawMenuScreen shows its items 3, 6, 9 and 12
				// frames later, then the soft keys at 18.
				countB = frameCount;
				backgroundImage = null;
				screenMode = 1;
			}
		} else {
			graphics.setClip(comboTimer, 13, logoImage.getWidth(), 30);
			graphics.drawImage(logoImage, comboTimer, 13, 20);
			comboTimer -= 16;
			// Held at minus the logo width while sliding, so the reveal starts fully off-screen.
			menuIndex = 0 - logoImage.getWidth();
		}
	}

	private void drawMenuScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setClip(0, 0, 176, 208);
		drawBackdrop(graphics);
		scrollLine = 0;
		graphics.setColor(16777215);
		selectFont(menuFont, false);
		if (countB + 3 <= frameCount) {
			drawText(texts[47], 88, menuTop, 176, 208, 0, true, 17);
		}
		if (countB + 6 <= frameCount) {
			drawText(texts[48], 88, menuTop + lineHeight, 176, 208, 0, true, 17);
		}
		if (countB + 9 <= frameCount) {
			drawText(texts[49], 88, menuTop + 2 * lineHeight, 176, 208, 0, true, 17);
		}
		if (countB + 12 <= frameCount) {
			drawText(texts[50], 88, menuTop + 3 * lineHeight, 176, 208, 0, true, 17);
		}
		if (countB + 18 <= frameCount) {
			drawSoftKeyLabels(texts[0], texts[1]);
		}
		scrollLine = 0;
		switch (modeItems[screenMode]) {
		case 0:
			// Box width assumes every letter is letterWidth wide.
			drawBorderedBox(graphics, menuTop, texts[47].length() * letterWidth, boxHeight, 0);
			break;
		case 1:
			drawBorderedBox(graphics, menuTop + lineHeight, texts[48].length() * letterWidth, boxHeight, 0);
			break;
		case 2:
			drawBorderedBox(graphics, menuTop + 2 * lineHeight, texts[49].length() * letterWidth, boxHeight, 0);
			break;
		case 3:
			drawBorderedBox(graphics, menuTop + 3 * lineHeight, texts[50].length() * letterWidth, boxHeight, 0);
			break;
		}
	}

	/**
	 * Order matters: fog is drawn last so it covers units, and drawUnits clears fog before drawFog
	 * reads it.
	 */
	private void drawWorld(Graphics graphics) {
		drawTerrain(graphics);
		drawUnits(graphics);
		drawEffects(graphics);
		drawFog(graphics);
	}

	// Rain streaks or snow flakes scattered over the screen
	private void drawEffects(Graphics graphics) {
		// Drops are redrawn only every other frame. boardSize sets how many drops appear.
		if (frameCount % 2 == 0 && animating) {
			for (int i = 0; i < boardSize; i++) {
				int dropX = randomInt(176);
				int dropY = randomInt(208);
				graphics.setClip(0, 0, 176, 208);
				switch (backgroundId) {
				case 1:
					graphics.setColor(7580415);
					if (countC + 22 >= frameCount && boardSize >= 100) {
						applyThemeColor(graphics);
					}
					graphics.drawLine(dropX, dropY, dropX
							- 4, dropY - 4);
					break;
				case 2:
					graphics.setColor(16777215);
					graphics.fillRect(dropX, dropY, 3, 3);
					break;
				}
			}
		}
		// The timer is set after this frame's drops, so the 22-frame recolouring of the rain
		// starts on the next frame. It only happens in heavy rain, with at least 100 drops.
		if (animating && backgroundId == 1
				&& randomInt(1000) <= 10 && boardSize >= 100)
			countC = frameCount;

	}

	private void drawTerrain(Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 176, 208);
		byte shownRows;
		byte shownCols = shownRows = 0;
		// Columns come from offsetX and are bounded by mapRows; tiles is indexed [x][y]. direction
		// and nextState cap how many columns and rows are drawn.
		for (int col = offsetX / 32; col < mapRows && shownCols++ < direction; col++) {
			for (int row = offsetY / 32; row < mapCols && shownRows++ < nextState; row++) {
				int cellX = col * 32 - offsetX;
				int cellY = row * 32 - offsetY;
				graphics.setClip(cellX, cellY, 32, 32);
				if (tiles[col][row] >= 0)
					graphics.drawImage(backgroundImage, cellX
							- getRowOffset(tiles[col][row]), cellY
							- tileToPixel(tiles[col][row]), 20);
			}
			// The row counter must restart for every column, or only the first column would get
			// rows.
			shownRows = 0;
		}
	}

	private void drawUnits(Graphics graphics) {
		byte shownCols = 0;
		byte shownRows = 0;
		for (int i = offsetX / 32; i < mapRows && shownCols++ < direction; i++) {
			for (int j = offsetY / 32; j < mapCols && shownRows++ < nextState; j++) {
				if (cellOwners[i][j] != 127) {
					// Drawing also advances each unit's move and animation, so only units inside
					// the visible window step forward, once per frame each.
					getUnit(cellOwners[i][j]).stepMove();
					getUnit(cellOwners[i][j]).stepAnimation();
					graphics.setClip(getUnit(cellOwners[i][j]).pixelX - offsetX,
							getUnit(cellOwners[i][j]).pixelY - offsetY, 32, 32);
					if (getUnit(cellOwners[i][j]).altSprite) {
						int spriteIndex = 0;
						// Flags not listed here fall back to sprite 0.
						switch (cellFlags[i][j]) {
						case 9:
							spriteIndex = 7;
							break;
						case 12:
							spriteIndex = 10;
							break;
						case 15:
							spriteIndex = 5;
							break;
						case 14:
							spriteIndex = 3;
							break;
						case 13:
							spriteIndex = 1;
							break;
						case 20:
							spriteIndex = 18;
							break;
						case 23:
							spriteIndex = 21;
							break;
						case 26:
							spriteIndex = 24;
							break;
						case 29:
							spriteIndex = 27;
							break;
						case 32:
							spriteIndex = 30;
							break;
						}
						// The frame advances only on frames divisible by this tile's delay;
						// otherwise the stored offset is reused. The 32x32 clip then cuts one
						// frame out of the strip.
						int x = frameCount
								% Tile.frameDelay[cellFlags[i][j]] == 0 ? getUnit(
								cellOwners[i][j]).nextFrameOffset() : getUnit(cellOwners[i][j]).frameOffset;
						graphics.drawImage(pieceImages[spriteIndex],
								getUnit(cellOwners[i][j]).pixelX - offsetX - x,
								getUnit(cellOwners[i][j]).pixelY - offsetY, 20);
					} else if (getUnit(cellOwners[i][j]).type == 17) {
						graphics.drawImage(
								crosshairImage,
								getUnit(cellOwners[i][j]).pixelX - offsetX - 256 - frameCount % 20 / 10 * 32,
								getUnit(cellOwners[i][j]).pixelY - offsetY, 20);
					} else {
						int x = frameCount
								% Tile.frameDelay[cellFlags[i][j]] == 0 ? getUnit(
								cellOwners[i][j]).nextFrameOffset() : getUnit(cellOwners[i][j]).frameOffset;
						graphics.drawImage(pieceImages[cellFlags[i][j]],
								getUnit(cellOwners[i][j]).pixelX - offsetX - x,
								getUnit(cellOwners[i][j]).pixelY - offsetY, 20);
					}
					drawCornerMarker(graphics, getUnit(cellOwners[i][j]).pixelX
							- offsetX, getUnit(cellOwners[i][j]).pixelY - offsetY,
							cellOwners[i][j]);
					drawProgressBar(graphics, getUnit(cellOwners[i][j]).pixelX
							- offsetX, getUnit(cellOwners[i][j]).pixelY - offsetY,
							cellOwners[i][j]);
					// Recomputes the visibility of every own unit on each visible unit, so drawFog
					// later in the same frame sees the cleared cells.
					clearFogAround(cellOwners[i][j]);
				}
			}
			shownRows = 0;
		}
	}

	private void drawFog(Graphics graphics) {
		byte shownCols = 0;
		byte shownRows = 0;
		for (int i = offsetX / 32; i < mapRows && shownCols++ < direction; i++) {
			for (int j = offsetY / 32; j < mapCols && shownRows++ < nextState; j++) {
				if (cellFlags2[i][j] != 0) {
					int cellX = i * 32 - offsetX;
					int cellY = j * 32 - offsetY;
					// The fog image may be larger than a cell and is centred on it, so the clip is
					// the whole screen. A 48-pixel image starts 8 pixels left of the cell.
					graphics.setClip(0, 0, 176, 208);
					graphics.drawImage(fogImage, cellX
							- (fogImage.getWidth() - 32) / 2, cellY
							- (fogImage.getHeight() - 32) / 2, 20);
				}
			}
			shownRows = 0;
		}
	}

	/**
	 * Every result lies outside all source values, so calling this again leaves the tile
	 * unchanged.
	 */
	private void convertTile(byte x, byte y) {
		if (inRange(tiles[x][y], 55, 60))
			tiles[x][y] = 51;
		else if (tiles[x][y] == 54)
			tiles[x][y] = 50;
		else if (tiles[x][y] == 41)
			tiles[x][y] = 42;
		else if (tiles[x][y] == 40)
			tiles[x][y] = 44;
	}

	private void clearFogAround(byte unitId) {
		byte x = (byte) (getUnit(unitId).pixelX / 32);
		byte y = (byte) (getUnit(unitId).pixelY / 32);
		byte type = getUnit(unitId).type;
		// Units of type 18 to 29 turn the tile under them into tile 50 or 51.
		if ((type >= 18 && type <= 29) && inRange(tiles[x][y], 61, 63))
			tiles[x][y] = 50;
		else if ((type >= 18 && type <= 29) && inRange(tiles[x][y], 54, 55)
				|| (type >= 18 && type <= 29) && inRange(tiles[x][y], 56, 60)
				|| (type >= 18 && type <= 29) && inRange(tiles[x][y], 48, 49)
				|| (type >= 18 && type <= 29) && inRange(tiles[x][y], 11, 12))
			tiles[x][y] = 51;
		// reveal the diamond of cells within each own unit's range
		for (int i = 0; i < units.length; i++) {
			// Enemy units never lift fog.
			if (units[i] == null || units[i].enemy)
				continue;
			byte unitX = units[i].gridX;
			byte unitY = units[i].gridY;
			boolean pastCenter = false;
			byte halfWidth = 0;
			byte range = units[i].range;
			// The row span grows by one on each side until the unit's own row, then shrinks. With
			// range 2 the rows are 1, 3, 5, 3 and 1 cells wide, which covers every cell within two
			// steps.
			for (byte row = (byte) (unitY - range); row <= (byte) (unitY + range); row++) {
				for (byte col = (byte) (unitX - halfWidth); col <= (byte) (unitX + halfWidth); col++) {
					if (col < mapRows && col >= 0 && row < mapCols && row >= 0) {
						if (row == unitY)
							pastCenter = true;
						cellFlags2[col][row] = 0;
					}
				}
				if (!pastCenter) {
					halfWidth++;
					continue;
				}
				halfWidth--;
			}
		}
	}

	private void drawSelection(Graphics graphics) {
		boolean moveUsed = false;
		boolean canAttack = false;
		boolean canSupportFirst = false;
		boolean canSupportSecond = false;
		if (hasPiece(selectedIndex)) {
			moveUsed = getUnit(selectedIndex).canMove ? false : true;
			canAttack = getUnit(selectedIndex).attacked ? false : true;
			canSupportFirst = !getUnit(selectedIndex).attacked
					&& (getUnit(selectedIndex).type == 7
							|| getUnit(selectedIndex).type == 8 || getUnit(
							selectedIndex).type == 9) ? true : false;
			canSupportSecond = !getUnit(selectedIndex).attacked
					&& (getUnit(selectedIndex).type == 10
							|| getUnit(selectedIndex).type == 11 || getUnit(
							selectedIndex).type == 12) ? true : false;
		}
		graphics.setClip(0, 0, 176, 208);
		if (dirty && !ended && hasPiece(selectedIndex)) {
			boolean pastCenter = false;
			byte range = getUnit(selectedIndex).range;
			byte unitX = getUnit(selectedIndex).gridX;
			byte unitY = getUnit(selectedIndex).gridY;
			byte halfWidth = 0;
			for (int i = 0; i < pathPoints.size; i += 2)
				drawPathPoint(graphics, pathPoints.get(i),
						pathPoints.get(i + 1), 160);
			// movement range: a diamond around the selected unit
			if (!moveUsed) {
				graphics.setColor(16646657);
				graphics.setClip(0, 0, 176, 208);
				for (byte j = (byte) (unitY - range); j <= (byte) (unitY + range); j++) {
					for (byte k = (byte) (unitX - halfWidth); k <= (byte) (unitX + halfWidth); k++) {
						if (k < mapRows && k >= 0 && j < mapCols
								&& j >= 0
								&& cellOwners[k][j] != selectedIndex
								&& (cellFlags[k][j] == 127 || !getUnit(
										cellOwners[k][j]).enemy)) {
							// Cells of the selected unit and of enemies are skipped.
							drawTileImage(graphics, k, j, 128);
							if (j == unitY)
								pastCenter = true;
						}
					}
					if (!pastCenter)
						halfWidth++;
					else
						halfWidth--;
				}
			}
			// targets within range: enemies to attack, own units to support
			boolean targetPastCenter = false;
			byte targetHalfWidth = 0;
			for (byte i1 = (byte) (unitY - range); i1 <= (byte) (unitY + range); i1++) {
				for (byte j = (byte) (unitX - targetHalfWidth); j <= (byte) (unitX
						+ targetHalfWidth); j++)
					if (j < mapRows && j >= 0 && i1 < mapCols
							&& i1 >= 0) {
						// Targets blink, shown for 20 of every 30 frames.
						if (canAttack && hasPiece(cellOwners[j][i1])
								&& getUnit(cellOwners[j][i1]).enemy
								&& frameCount % 30 < 20) {
							drawTileImage(graphics, j, i1, 128);
						}
						if (hasPiece(cellOwners[j][i1])
								&& !getUnit(cellOwners[j][i1]).enemy
								&& cellOwners[j][i1] != selectedIndex) {
							// Types 7 to 9 are checked first. Types 10 to 12 also reach neutral
							// pieces.
							if (canSupportFirst
									&& isFirstSide(cellOwners[j][i1])
									&& getUnit(cellOwners[j][i1])
											.needsRepair()) {
								if (frameCount % 30 < 20)
									drawTileImage(graphics, j, i1, 192);
							} else if (canSupportSecond
									&& (isSecondSide(cellOwners[j][i1]) || isNeutralPiece(cellOwners[j][i1]))
									&& getUnit(cellOwners[j][i1])
											.needsRepair()
									&& frameCount % 30 < 20) {
								drawTileImage(graphics, j, i1, 224);
							}
						}
						if (i1 == unitY)
							targetPastCenter = true;
					}
				if (!targetPastCenter)
					targetHalfWidth++;
				else
					targetHalfWidth--;
			}
		}
	}
}
