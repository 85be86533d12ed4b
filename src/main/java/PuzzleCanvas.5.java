import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class PuzzleCanvas extends BaseCanvas implements Runnable {

    // Board, script, resource and state fields.
    private static byte[][] tiles = (byte[][]) null;
    private static byte[][] cellFlags = (byte[][]) null;
    private static byte[][] cellOwners = (byte[][]) null;
    private static byte[][] cellFlags2 = (byte[][]) null;
    private static boolean[] visited = null;
    private static byte phase = 1;
    private static byte mapRows = 0;
    private static byte mapCols = 0;
    private static byte currentPhase = 0;
    private static byte stage = 1;
    private static byte aiLevel = 1;
    private static short lightCount;
    private static short heavyCount;
    private static short bonusCount;
    private static short milestoneCount;
    private static byte turnFlag;
    private Board currentLevel;
    private boolean paused2;
    private Unit[] units;
    private boolean locked;
    private byte selectedCost;
    private boolean dirty;
    private static int textIndex;
    private static boolean soundOn;
    private static byte menuMode;
    private Board highlightCells;
    private Board targetCells;
    public static int offsetX;
    public static int offsetY;
    private static byte choiceCol;
    private static byte nextState;
    private static byte cellCol;
    private static byte cellRow;
    private static int pixelX;
    private static int pixelY;
    private static int boardBottom;
    private static byte rightCell;
    private static String message;
    private static byte choiceRow;
    private static byte menuState;
    private static short lastSlide;
    private static boolean animFlag;
    private static byte backgroundId;
    private static boolean animDone;
    private static boolean animActive;
    private static boolean redraw;
    private static byte menuCursor;
    private static int bonusTime;
    private static SoundPlayer soundPlayer;
    private Image[] pieceImages;
    private Image crosshairImage;
    private Image arrowImage;
    private Image effectImage;
    private Image buttonImage;
    private Image arrowImage2;
    private Image backgroundImage;
    private Image backgroundImage2;
    private Image logoImage;
    private Image stripeImage;
    private Image fogImage;
    private Image panelImage;
    private Image borderImage;
    private Image iconImage;
    public static Board pathResult;
    public static Board pathPoints;
    public static int comboTimer;
    private static boolean highlightOn;
    private static int countA;
    private static int countB;
    private static int countC;

    //-----------------------------------------------------------------------------
    //  Menu input
    //-----------------------------------------------------------------------------
    private void handleMainMenu() {
        updateCursor();
        // activeChoiceRow decides whether left and right edit primaryChoice or secondaryChoice.
        // Both wrap within 0 to 2.
        if ((super.keyStates[2] > super.pressThreshold) && (BaseCanvas.activeChoiceRow[super.state] == 0) && (--BaseCanvas.primaryChoice < 0)) {
            BaseCanvas.primaryChoice = 2;
        }
        if ((super.keyStates[3] > super.pressThreshold) && (BaseCanvas.activeChoiceRow[super.state] == 0) && (++BaseCanvas.primaryChoice > 2)) {
            BaseCanvas.primaryChoice = 0;
        }
        if ((super.keyStates[2] > super.pressThreshold) && (BaseCanvas.activeChoiceRow[super.state] == 1) && (--BaseCanvas.secondaryChoice < 0)) {
            BaseCanvas.secondaryChoice = 2;
        }
        if ((super.keyStates[3] > super.pressThreshold) && (BaseCanvas.activeChoiceRow[super.state] == 1) && (++BaseCanvas.secondaryChoice > 2)) {
            BaseCanvas.secondaryChoice = 0;
        }
        if (super.keyStates[5] > super.pressThreshold) {
            currentPhase = 1;
            // A fresh seed per game gives placeInitialTiles a different layout each time.
            super.random = new Random(System.currentTimeMillis());
            // secondaryChoice also picks the gradient palette in drawGradientBackground, which
            // only knows 0, 1 and 2.
            backgroundId = (byte) BaseCanvas.secondaryChoice;
            menuState = 2;
            // primaryChoice picks the board size and starting tile count: 10/5, 15/10 or 20/15.
            switch (BaseCanvas.primaryChoice) {
                case 0:
                    createMap((byte) 10, (byte) 0);
                    placeInitialTiles(5);
                    break;
                case 1:
                    createMap((byte) 15, (byte) 1);
                    placeInitialTiles(10);
                    break;
                case 2:
                    createMap((byte) 20, (byte) 2);
                    placeInitialTiles(15);
                    break;
            }
            paused2 = false;
            runScript((byte) 2);
            currentPhase = 1;
            if (soundOn && soundPlayer != null) {
                soundPlayer.play();
            }
            super.state = 2;
        }
        if (super.keyStates[6] > super.pressThreshold) {
            super.state = BaseCanvas.returnStates[23];
        }
    }

    private void handleOptionsMenu() {
        if ((super.keyStates[0] > super.pressThreshold) && (menuCursor > 0)) {
            menuCursor--;
        }
        if ((super.keyStates[1] > super.pressThreshold) && (bonusTime < 0)) {
            menuCursor++;
        }
        if (super.keyStates[6] > super.pressThreshold) {
            super.state = BaseCanvas.returnStates[12];
        }
    }

    private void handleQuitMenu() {
        if (super.keyStates[5] > super.pressThreshold) {
            // State is saved before destroyApp and notifyDestroyed, because nothing runs after
            // notifyDestroyed.
            saveState();
            JTF.instance.destroyApp(false);
            ((MIDlet) JTF.instance).notifyDestroyed();
        }
        if (super.keyStates[6] > super.pressThreshold) {
            if (soundPlayer != null) {
                soundPlayer.stop();
            }
            backgroundImage = null;
            super.state = 1;
        }
    }

    private void handlePauseMenu() {
        // Both keys save and go to state 8. They differ only in the soundOn value they store.
        if ((super.keyStates[5] > super.pressThreshold) || (super.keyStates[4] > super.pressThreshold)) {
            soundOn = true;
            phase = 0;
            saveState();
            super.state = 8;
        }
        if (super.keyStates[6] > super.pressThreshold) {
            soundOn = false;
            phase = 0;
            saveState();
            super.state = 8;
        }
    }

    private void handleLevelSelect() {
        // The choice wraps over the entries of Unit.languages. Column 1 of the chosen entry names
        // the text file that is loaded.
        if ((super.keyStates[2] > super.pressThreshold) && (--BaseCanvas.primaryChoice < 0)) {
            BaseCanvas.primaryChoice = Unit.languages.length - 1;
        }
        if ((super.keyStates[3] > super.pressThreshold) && (++BaseCanvas.primaryChoice >= Unit.languages.length)) {
            BaseCanvas.primaryChoice = 0;
        }
        if (super.keyStates[5] > super.pressThreshold) {
            textIndex = BaseCanvas.primaryChoice;
            super.texts = JTF.loadText("/text_" + Unit.languages[textIndex][1] + ".txt");
            super.state = 76;
        }
    }

    private void handleGameOver() {
        if ((super.keyStates[5] > super.pressThreshold) || (super.keyStates[6] > super.pressThreshold) || (super.keyStates[4] > super.pressThreshold)) {
            countB = super.resultValue;
            backgroundImage = null;
            super.state = 1;
        }
    }

    private void handleUnitMenu() {
        if (super.keyStates[10] > super.pressThreshold) {
            handleClearText();
            animDone = true;
            animActive = false;
            super.state = 41;
            // A 48 or 49 tile under the piece is cleared unless the piece is neutral.
            if (((tiles[getUnit(rightCell).col][getUnit(rightCell).row] == 48)
                    || (tiles[getUnit(rightCell).col][getUnit(rightCell).row] == 49))
                    && !isNeutralPiece(rightCell)) {
                tiles[getUnit(rightCell).col][getUnit(rightCell).row] = 0;
            }
        }
    }

    private void handleCancelAction() {
        if (super.keyStates[10] > super.pressThreshold) {
            handleClearText();
            redraw = true;
            super.state = 2;
        }
    }

    private void handleMessageDismiss() {
        if (super.keyStates[10] > super.pressThreshold) {
            handleClearText();
            message = null;
            redraw = true;
            super.state = 2;
        }
    }

    private void handleConfirmAction() {
        if (super.keyStates[10] > super.pressThreshold) {
            // A piece whose hitPoints have dropped to 0 or below is removed, and the canvas moves
            // to state 40 instead of returning to play.
            if (hasPiece(rightCell) && (getUnit(rightCell).hitPoints <= 0)) {
                removePiece(rightCell);
                handleClearText();
                animDone = false;
                boardBottom = 104;
                super.state = 40;
                redraw = true;
                return;
            }
            handleClearText();
            message = null;
            animDone = false;
            super.state = 2;
            redraw = true;
        }
    }

    private void handleTurnState() {
        if ((super.keyStates[0] > super.pressThreshold) && (menuCursor > 0)) {
            menuCursor--;
        }
        if ((super.keyStates[1] > super.pressThreshold) && (bonusTime < 0)) {
            menuCursor++;
        }
        switch (menuState) {
            case -4:
                if (super.keyStates[6] > super.pressThreshold) {
                    // Leaving needs both counts positive to ask first (state 52). With heavyCount
                    // at 0 or below it goes to state 75 directly, and otherwise the key does
                    // nothing.
                    if ((heavyCount > 0) && (lightCount > 0)) {
                        BaseCanvas.returnStates[52] = super.state;
                        super.state = 52;
                    } else if (heavyCount <= 0) {
                        if (soundPlayer != null) {
                            soundPlayer.stop();
                        }
                        super.state = 75;
                    }
                }
                if (super.keyStates[5] > super.pressThreshold) {
                    // The counts are reset from bonusCount and milestoneCount before saving.
                    lightCount = bonusCount;
                    heavyCount = milestoneCount;
                    if (menuState == -4) {
                        saveState();
                    }
                    if (soundPlayer != null) {
                        soundPlayer.stop();
                    }
                    super.state = 8;
                }
                break;

        }
        // This check runs for every menuState, so key 5 always ends at state 8 with sound stopped.
        if (super.keyStates[5] > super.pressThreshold) {
            if (soundPlayer != null) {
                soundPlayer.stop();
            }
            super.state = 8;
        }
    }

    //-----------------------------------------------------------------------------
    //  Puzzle input and cursor movement
    //-----------------------------------------------------------------------------
    private void handleGameInput() {
        int lightCount1;
        if (super.keyStates[6] > super.pressThreshold) {
            // The current state is stored in returnStates before entering a sub-state, so that the
            // sub-state can come back to it.
            BaseCanvas.returnStates[25] = super.state;
            super.state = 25;
        }
        if (super.keyStates[7] > super.pressThreshold) {
            lightCount1 = this.units.length - 1;
            if (selectedCost != -1) {
                lightCount1 = indexOfUnit(selectedCost);
            }
            // Steps backwards through units, wrapping at 0, and skips empty slots, enemies,
            // disabled units, type 16 and ids that hasPiece rejects. The loop only exits on a unit
            // that passes every test, so at least one such unit must exist.
            do {
                if (--lightCount1 < 0) {
                    lightCount1 = this.units.length - 1;
                    if (this.units[lightCount1] == null) {
                        continue;
                    }
                } else {
                    selectedCost = -1;
                    if (this.units[lightCount1] == null) {
                        continue;
                    }
                }
                selectedCost = this.units[lightCount1].id;
            } while (!hasPiece(selectedCost) || getUnit(selectedCost).enemy || this.units[lightCount1] == null
                    || getUnit(selectedCost).disabled || (getUnit(selectedCost).type == 16));
            if (animFlag) {
                dirty = true;
                if (getUnit(selectedCost).moved == false) {
                    showMoveRange();
                } else {
                    pathPoints.clear();
                }
            }
            cellCol = getUnit(selectedCost).col;
            cellRow = getUnit(selectedCost).row;
        }
        if (super.keyStates[8] > super.pressThreshold) {
            lightCount1 = -1;
            if (selectedCost != -1) {
                lightCount1 = indexOfUnit(selectedCost);
            }
            // Same walk as the previous key, but forward, wrapping from the end of units back to
            // 0.
            do {
                lightCount1++;
                if (lightCount1 < this.units.length) {
                    selectedCost = -1;
                    if (this.units[lightCount1] == null) {
                        continue;
                    }
                    selectedCost = this.units[lightCount1].id;
                } else {
                    lightCount1 = 0;
                    if (this.units[lightCount1] == null) {
                        continue;
                    }
                    selectedCost = this.units[lightCount1].id;
                }
            } while (!hasPiece(selectedCost) || getUnit(selectedCost).enemy || this.units[lightCount1] == null
                    || (getUnit(selectedCost).disabled) || (getUnit(selectedCost).type == 16));
            if (animFlag) {
                dirty = true;
                if (getUnit(selectedCost).moved == false) {
                    showMoveRange();
                } else {
                    pathPoints.clear();
                }
            }
            cellCol = getUnit(selectedCost).col;
            cellRow = getUnit(selectedCost).row;
        }
        // Key 9 opens state 27 while menuState is below 3. In menuState 3 it also needs animFlag.
        if (((super.keyStates[9] > super.pressThreshold)) && ((menuState < 3))
                || (((super.keyStates[9] > super.pressThreshold)) && ((menuState == 3) && animFlag))) {
            BaseCanvas.returnStates[27] = super.state;
            super.state = 27;
        }
        if (super.keyStates[5] > super.pressThreshold) {
            menuCursor = 0;
            BaseCanvas.returnStates[24] = super.state;
            super.state = 24;
        }
        // Cursor moves test repeatThreshold, while one-shot actions test pressThreshold. The two
        // kinds of input therefore follow separate timings.
        if (super.keyStates[0] > super.repeatThreshold) {
            moveCursorUp();
        }
        if (super.keyStates[1] > super.repeatThreshold) {
            moveCursorDown();
        }
        if (super.keyStates[3] > super.repeatThreshold) {
            moveCursorRight();
        }
        if (super.keyStates[2] > super.repeatThreshold) {
            moveCursorLeft();
        }
        if (super.keyStates[4] > super.pressThreshold) {
            // A tap only counts when the view is aligned on the cursor cell (pixel offset equals
            // cell index times 32). cellOwners 0x7f marks a cell with no owner.
            if (!dirty && (cellOwners[cellCol][cellRow] != 0x00007f)
                    && hasPiece(cellOwners[cellCol][cellRow])
                    && !getUnit(cellOwners[cellCol][cellRow]).enemy
                    && !getUnit(cellOwners[cellCol][cellRow]).disabled
                    && (pixelX + offsetX) == cellCol * 32
                    && (pixelY + offsetY) == cellRow * 32) {
                // In menuState 3 a tap on an own unit is ignored until animFlag is set.
                if ((menuState == 3) && !animFlag) {
                    return;
                }
                selectedCost = cellOwners[cellCol][cellRow];
                dirty = true;
                // A cell flagged 0x10 gives up the selection it just made.
                if (cellFlags[cellCol][cellRow] == 0x00000010) {
                    selectedCost = -1;
                    return;
                }
                if (!getUnit(selectedCost).moved
                        && (getUnit(cellOwners[cellCol][cellRow]).type != 16)) {
                    showMoveRange();
                    return;
                }
                pathPoints.clear();
                return;
            }
            if (!dirty && (cellOwners[cellCol][cellRow] != 0x00007f)
                    && hasPiece(cellOwners[cellCol][cellRow])
                    && getUnit(cellOwners[cellCol][cellRow]).enemy
                    && (pixelX + offsetX) == cellCol * 32
                    && (pixelY + offsetY) == cellRow * 32) {
                if (pathPoints != null) {
                    pathPoints.clear();
                    return;
                }
            } else if (dirty && hasPiece(selectedCost)
                    && (cellFlags[cellCol][cellRow] == 0x00007f)
                    && (selectedCost != -1)
                    && (getUnit(selectedCost).type != 16)) {
                if (hasPiece(selectedCost)
                        && !getUnit(selectedCost).moved
                        && containsPair(cellCol, cellRow)) {
                    highlightOn = false;
                    choiceRow = selectedCost;
                    movePiece(selectedCost, cellCol, cellRow, false);
                    pathPoints.clear();
                    super.state = 31;
                    return;
                }
            } else {
                // A friendly, enabled target that accepts support goes to tryCapture when the
                // selected unit is type 7, 8 or 9, and to tryRangedCapture when it is type 10, 11
                // or 12. Other types fall through to the checks below.
                if (dirty && hasPiece(selectedCost)
                        && hasPiece(cellOwners[cellCol][cellRow])
                        && !getUnit(cellOwners[cellCol][cellRow]).enemy
                        && !getUnit(cellOwners[cellCol][cellRow]).disabled
                        && getUnit(cellOwners[cellCol][cellRow]).acceptsSupport()
                        && hasNearbyOwner(selectedCost, cellOwners[cellCol][cellRow])
                        && (selectedCost != -1)
                        && (selectedCost != cellOwners[cellCol][cellRow])
                        && ((getUnit(selectedCost).type == 7)
                        || (getUnit(selectedCost).type == 8)
                        || (getUnit(selectedCost).type == 9))) {
                    tryCapture(selectedCost, cellOwners[cellCol][cellRow]);
                    highlightOn = false;
                    selectedCost = -1;
                    dirty = false;
                    return;
                }
                if (dirty && hasPiece(selectedCost)
                        && hasPiece(cellOwners[cellCol][cellRow])
                        && !getUnit(cellOwners[cellCol][cellRow]).enemy
                        && !getUnit(cellOwners[cellCol][cellRow]).disabled
                        && getUnit(cellOwners[cellCol][cellRow]).acceptsSupport()
                        && hasNearbyOwner(selectedCost, cellOwners[cellCol][cellRow])
                        && (selectedCost != -1)
                        && (selectedCost != cellOwners[cellCol][cellRow])
                        && ((getUnit(selectedCost).type == 10)
                        || (getUnit(selectedCost).type == 11)
                        || (getUnit(selectedCost).type == 12))) {
                    tryRangedCapture(selectedCost, cellOwners[cellCol][cellRow]);
                    highlightOn = false;
                    selectedCost = -1;
                    dirty = false;
                    return;
                }
                if (dirty && hasPiece(selectedCost)
                        && hasPiece(cellOwners[cellCol][cellRow])
                        && getUnit(cellOwners[cellCol][cellRow]).enemy
                        && (selectedCost != -1)) {
                    tryAttack(selectedCost, cellOwners[cellCol][cellRow]);
                    highlightOn = false;
                } else if (dirty && hasPiece(cellOwners[cellCol][cellRow])
                        && !getUnit(cellOwners[cellCol][cellRow]).disabled
                        && !getUnit(cellOwners[cellCol][cellRow]).enemy) {
                    // Tapping the already selected unit again clears the selection.
                    if (selectedCost == cellOwners[cellCol][cellRow]) {
                        selectedCost = -1;
                        dirty = false;
                        return;
                    }
                    selectedCost = cellOwners[cellCol][cellRow];
                    dirty = true;
                    if (cellFlags[cellCol][cellRow] == 0x00000010) {
                        selectedCost = -1;
                        return;
                    }
                    if (!getUnit(selectedCost).moved
                            && (getUnit(cellOwners[cellCol][cellRow]).type != 16)) {
                        showMoveRange();
                        return;
                    }
                    pathPoints.clear();
                    return;
                }
                // Any other tap clears the selection.
                dirty = false;
                selectedCost = -1;
            }
        }
    }

    //-----------------------------------------------------------------------------
    //  Movement range of the selected unit
    //-----------------------------------------------------------------------------
    // Collects, in a diamond around the selected unit, the cells it can reach.
    private void showMoveRange() {
        pathPoints = new Board();
        int centerReached = 0;
        int radius = 0;
        int attackRange;
        // A unit standing on a tile valued 24 to 39 reaches only one step, unless its type is 30
        // or 31, which keep their full moveRange.
        if (inRange((tiles[getUnit(selectedCost).col][getUnit(selectedCost).row]), 24, 39)
                && (getUnit(selectedCost).type != 31)
                && (getUnit(selectedCost).type != 30)) {
            attackRange = 1;
        } else {
            attackRange = getUnit(selectedCost).moveRange;
        }
        int startCol = getUnit(selectedCost).col;
        int startRow = getUnit(selectedCost).row;
        int row;
        int col;
        // Rows run from attackRange above the unit to attackRange below it, and the column span
        // grows by one per row up to the unit's row, then shrinks. With attackRange 2 the rows
        // scan 1, 3, 5, 3 and 1 cells, which is a diamond of 13 cells.
        for (row = startRow - attackRange;
             row <= (startRow + attackRange);
                row++) {
            for (col = startCol - radius; col <= (startCol + radius); col++) {
                // Columns are bounded by mapRows and rows by mapCols, the same pairing the cursor
                // moves use.
                if ((col < mapRows) && (col >= 0)
                        && (row < mapCols) && (row >= 0)) {
                    findPath(selectedCost, col, row);
                    // pathResult holds col,row byte pairs, so size / 2 is the number of steps. A
                    // cell is kept only when findPath returns a route that is no longer than
                    // attackRange; an empty route leaves the cell out.
                    if ((pathResult.size > 0)
                            && (((pathResult.size) / 2) <= attackRange)) {
                        pathPoints.add((byte) col);
                        pathPoints.add((byte) row);
                    }
                    if (row == startRow) {
                        centerReached = 1;
                    }
                }
            }
            // centerReached is set on the unit's own row, and that row is always in bounds, so
            // from then on the span narrows by one per row.
            if (centerReached == 0) {
                radius = radius + 1;
            } else {
                radius = radius - 1;
            }
        }
    }

    public final void hideNotify() {
        // Held keys are cleared so that nothing stays pressed when the canvas is shown again.
        for (int i1 = 0; i1 < 11; i1++) {
            super.keyStates[i1] = 0;
        }
    }

    public PuzzleCanvas() {
        char[] cs = {97, 97, 97, 97, 97, 97, 97};
        currentLevel = null;
        paused2 = false;
        units = null;
        locked = false;
        selectedCost = -1;
        dirty = false;
        highlightCells = null;
        targetCells = null;
        pieceImages = null;
        crosshairImage = null;
        arrowImage = null;
        effectImage = null;
        buttonImage = null;
        arrowImage2 = null;
        backgroundImage = null;
        backgroundImage2 = null;
        logoImage = null;
        stripeImage = null;
        fogImage = null;
        panelImage = null;
        borderImage = null;
        iconImage = null;
        loadResources();
        choiceCol = 7;
        nextState = 8;
        comboTimer = 176;
        // texts loads the file for the current textIndex, which is 0 unless a language was chosen
        // earlier.
        super.texts = JTF.loadText("/text_" + Unit.languages[textIndex][1] + ".txt");
        // Eleven entries, matching the key indices 0 to 10 used by the input handlers and
        // hideNotify.
        super.keyStates = new byte[11];
        for (int i1 = 0; i1 < 11; i1++) {
            super.keyStates[i1] = 0;
        }
        super.random = new Random(System.currentTimeMillis());
        super.offscreen = Image.createImage(1, 1);
        loadLogo(0);
    }

    /**
     * The cursor steps only once the view has finished sliding onto the current cell. This keeps
     * pixel position and cell index in step at 32 pixels per cell.
     */
    private static void moveCursorLeft() {
        if ((cellCol > 0)
                && ((pixelX + offsetX) == (cellCol * 32))) {
            cellCol--;
        }
    }

    private static void moveCursorRight() {
        if ((cellCol < (mapRows - 1))
                && ((pixelX + offsetX) == (cellCol * 32))) {
            cellCol++;
        }
    }

    private static void moveCursorUp() {
        if ((cellRow > 0)
                && ((pixelY + offsetY) == (cellRow * 32))) {
            cellRow--;
        }
    }

    private static void moveCursorDown() {
        if ((cellRow < (mapCols - 1))
                && ((pixelY + offsetY) == (cellRow * 32))) {
            cellRow++;
        }
    }

    public final void paint(Graphics graphics) {
        paintByState(graphics);
    }

    //*****************************************************************************
    //  Graphics data preparation and helpers
    //*****************************************************************************
    private static void drawGradientBackground(Graphics graphics, int fromY, int toY) {
        int bottomR = 0;
        int i4 = 0;
        int i5 = 0;
        int i6 = 0;
        int i7 = 0;
        int i8 = 0;
        graphics.setClip(0, 0, 176, 208);
        switch (backgroundId) {
            case 0:
                bottomR = 139;
                i8 = (i7 = 180);
                i5 = 17;
                i6 = 232;
                i4 = 85;
                i8 = 106;
                break;
            case 1:
                bottomR = 81;
                i8 = (i7 = 151);
                i5 = 42;
                i6 = 151;
                i4 = 75;
                i8 = 85;
                break;
            case 2:
                bottomR = 62;
                i8 = (i7 = 204);
                i5 = 172;
                i6 = 143;
                i4 = 100;
                i8 = 253;
                break;
        }
        int y = fromY;
        // Each colour channel steps up by one per scanline and stops at its target, so it never
        // overshoots. In case 0 red starts at 139 and reaches 232 after 93 rows, then stays there.
        // If backgroundId is outside 0-2, every row is black.
        while (y < toY) {
            graphics.setColor(bottomR, i4, i5);
            if (i6 > bottomR) {
                bottomR++;
            }
            if (i7 > i4) {
                i4++;
            }
            if (i8 > i5) {
                i5++;
            }
            graphics.fillRect(0, y++, 176, 1);
        }
    }

    private void drawTileImage(Graphics graphics, byte col, byte row, int offset) {
        // The clip holds drawing to one 32x32 cell. offset shifts crosshairImage left to pick the
        // part that shows.
        graphics.setClip(col * 32 - offsetX, row * 32 - offsetY, 32, 32);
        graphics.drawImage(crosshairImage, col * 32 - offsetX - offset, row * 32 - offsetY, 20);
    }

    private void drawSoftKeyLabels(String left, String right) {
        // Anchor 36 is BOTTOM|LEFT and anchor 40 is BOTTOM|RIGHT, placing the labels in the bottom
        // corners.
        if (left != null) {
            ((BaseCanvas) this).drawText(left, 3, 205, 176, 208, 0, false, 36);
        }
        if (right != null) {
            ((BaseCanvas) this).drawText(right, 173, 205, 176, 208, 0, false, 40);
        }
    }

    private void drawBackdrop(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        int x = 0;
        // backgroundImage2 is repeated in a grid until it covers the 176x208 screen.
        while (x < 176) {
            int y = 0;
            while (y < 208) {
                graphics.drawImage(backgroundImage2, x, y, 20);
                y += backgroundImage2.getHeight();
            }
            x += backgroundImage2.getWidth();
        }
        // The logo is drawn top-centre (anchor 17) except in the listed states.
        if ((super.state != 53)
                && (super.state != 56)
                && (super.state != 55)
                && (super.state != 54)
                && (super.state != 70)
                && (super.state != 73)
                && (super.state != 75)) {
            graphics.drawImage(logoImage, 88, 13, 17);
        }
    }

    private void drawBorderFrame(Graphics graphics, boolean atTop, int height) {
        // When atTop is false the frame is a box of the given height, centred vertically. For
        // height 100 it spans 54 to 154.
        int startY = atTop ? 0 : (208 - height) / 2;
        // The gradient starts at the box's top edge and runs 12 pixels past the bottom edge, so
        // the bottom border row is drawn over gradient too. For height 100: startY 54, gradient
        // from 54 to 166.
        drawGradientBackground(graphics, atTop ? 0 : (208 - height) / 2,
                atTop ? 208 : 208
                        - (208 - height) / 2 + 12);
        // borderImage is a strip of 12-pixel pieces, and each clip window shows one of them
        // through a negative x shift. The top row shows image columns 0-11 for the left corner,
        // 12-23 for the run and 24-35 for the right corner.
        graphics.setClip(0, startY, 12, 12);
        graphics.drawImage(borderImage, 0, startY, 20);
        for (int x = 12; x <= 164; x += 12) {
            graphics.setClip(x, startY, 12, 12);
            graphics.drawImage(borderImage, x - 12, startY, 20);
        }
        graphics.setClip(164, startY, 12, 12);
        graphics.drawImage(borderImage, 140, startY, 20);
        int y = atTop ? 208 : 208 - (208 - height) / 2;
        // Side pieces are 7 pixels wide. The left side shows image columns 79-85 and the right
        // side shows 36-42. They repeat every 12 pixels down to the bottom edge.
        for (int startY2 = atTop ? 12 : (208 - height) / 2 + 12; startY2 <= y; startY2 += 12) {
            graphics.setClip(0, startY2, 7, 12);
            graphics.drawImage(borderImage, -79, startY2, 20);
            graphics.setClip(169, startY2, 7, 12);
            graphics.drawImage(borderImage, 133, startY2, 20);
        }
        int endY = atTop ? 12 : (208 - height) / 2;
        // The bottom row shows image columns 67-78 for the left corner, 55-66 for the run and
        // 43-54 for the right corner.
        graphics.setClip(0, 208 - endY, 12, 12);
        graphics.drawImage(borderImage, -79 + 12, 208 - endY, 20);
        for (int x = 12; x <= 164; x += 12) {
            graphics.setClip(x, 208 - endY, 12, 12);
            graphics.drawImage(borderImage, x - 55, 208 - endY, 20);
        }
        graphics.setClip(164, 208 - endY, 12, 12);
        graphics.drawImage(borderImage, 121, 208 - endY, 20);
    }

}
