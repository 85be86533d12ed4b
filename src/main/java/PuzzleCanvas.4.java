import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Canvas for a tile-and-unit board game. It runs a numbered state machine driven by updateState,
 * and it searches paths for units over a grid of mapRows by mapCols cells.
 */
public final class PuzzleCanvas extends BaseCanvas implements Runnable{
    private static int cellWidth;
    private static int boardBottom;
    private static int boardRight;
    private static int pixelY;
    private static int pixelX;
    private static byte cellRow;
    private static byte cellCol;
    private static int mapPixelHeight;
    private static int mapPixelWidth;
    private static byte direction;
    private static byte boardSize;
    private static boolean animating;
    private static boolean hintsOn;
    private static boolean soundOn;
    private static boolean bonusShown;
    private static int animStep;
    private static int countA;
    private static int countB;
    private static int countC;
    private boolean paused2;
    private static int attackerType;
    private static byte difficultyIndex;
    private static int baseY;
    private static short bonusLimit;
    private static short heavyCount;
    private static short bonusCount;
    private static short lightCount;
    private static int score;
    private static int lives;
    private static byte aiLevel = 1;
    private static byte stage = 1;
    private static byte levelNumber = 0;
    private static byte mapCols = 0;
    private static byte mapRows = 0;
    private static byte[][] tiles = null;
    /**
     * Per-cell arrays in findPath are indexed as column + row * mapRows. They need at least
     * mapRows * mapCols entries.
     */
    private static byte[][] cellFlags2 = null;
    private static short[] cellCosts = null;
    private static boolean[] visited = null;
    /**
     * Holds the predecessor cell index for each cell in findPath. Short.MIN_VALUE means the cell
     * has no predecessor.
     */
    private static short[] cellCounters = null;
    private static byte phase = 1;
    private static int frameCount = 0;
    private static int cellCount;
    private static byte leftCell;
    private static byte rightCell;
    private static int bannerTimer;
    private static byte hintCount;
    private static byte menuState;
    private static boolean animFlag;
    private static byte backgroundId;
    private static int detailOffset;
    private static byte gameMode;
    private static byte menuCursor;
    private static int bonusTime;
    private static byte nextState;
    private static SoundPlayer soundPlayer;
    private Image overlayImage;
    private Image backgroundImage;
    /**
     * After findPath this holds the route as col, row pairs, one pair per step. The start cell is
     * left out and the goal cell is included. An empty Board means no route was found.
     */
    public static Board currentLevel;
    /**
     * saveBuffer and loadBuffer hold per-step dx and dy from findPath, written from the goal back
     * to the start. Each needs room for the longest possible route.
     */
    public static byte[] saveBuffer;
    public static byte[] loadBuffer;

        // Best-first search from the unit's cell to (endX, endY); the steps found are stored in currentLevel.
        private void findPath(byte player, int endX, int endY)
        {
            // Every call resets all three arrays, so no state carries over between searches.
            for (int i = 0; i < mapRows * mapCols; i++)
            {
                cellCosts[i] = Short.MAX_VALUE;
                visited[i] = false;
                cellCounters[i] = Short.MIN_VALUE;
            }
            // The start cell has no predecessor. Its MIN_VALUE entry is what stops the
            // backtracking loop below.
            short startCell = (short)(getUnit(player).cellX + getUnit(player).cellY * mapRows);
            short endCell = (short)(endY * mapRows+endX);
            cellCosts[startCell] = distanceSquared(startCell, endCell);
            boolean pathFound = false;
            while (!pathFound)
            {
                short closestNode = -1;
                short value = Short.MAX_VALUE;
                // Picks the cheapest unvisited cell, taking the lowest index on ties. The
                // comparison is strict, so cells still at Short.MAX_VALUE have never been reached
                // and are never picked.
                for (int k = 0; k < mapRows * mapCols; k++)
                {
                    if (cellCosts[k] < value && !visited[k])
                    {
                        closestNode = (short)k;
                        value = cellCosts[k];
                    }
                }
                // No reachable unvisited cell is left, so no route exists. The goal's predecessor
                // stays MIN_VALUE, the backtrack below records zero steps, and currentLevel ends
                // up as an empty Board.
                if (closestNode == -1)
                {
                    currentLevel = new Board();
                    break;
                }
                visited[closestNode] = true;
                // The goal is marked visited before the test, so the loop can only end on the goal
                // or on exhaustion.
                if (closestNode == endCell)
                {
                    pathFound = true;
                }
                else
                {
                    // Each neighbour is checked with canUnitMoveTo before its index is computed.
                    // The order of neighbours is row below, row above, left, then right.
                    if (canUnitMoveTo(player, (byte)(closestNode % mapRows), (byte)(1 + closestNode / mapRows)))
                    {
                        // Visited cells keep their predecessor. An unvisited cell reached again is
                        // given the newer predecessor. Its cost does not change, because cost
                        // depends only on the cell.
                        if (!visited[closestNode + mapRows])
                        {
                            cellCosts[closestNode + mapRows] = distanceSquared(endCell, (short)(closestNode + mapRows));
                            cellCounters[closestNode + mapRows] = closestNode;
                        }
                    }
                    if (canUnitMoveTo(player, (byte)(closestNode % mapRows), (byte)(-1 + closestNode / mapRows)))
                    {
                        if (!visited[closestNode - mapRows])
                        {
                            cellCosts[closestNode - mapRows] = distanceSquared(endCell, (short)(closestNode - mapRows));
                            cellCounters[closestNode - mapRows] = closestNode;
                        }
                    }
                    if (canUnitMoveTo(player, (byte)(closestNode % mapRows - 1), (byte)(closestNode / mapRows)))
                    {
                        if (!visited[closestNode - 1])
                        {
                            cellCosts[closestNode - 1] = distanceSquared(endCell, (short)(closestNode - 1));
                            cellCounters[closestNode - 1] = closestNode;
                        }
                    }
                    if (canUnitMoveTo(player, (byte)(closestNode % mapRows + 1), (byte)(closestNode / mapRows)))
                    {
                        if (!visited[closestNode + 1])
                        {
                            cellCosts[closestNode + 1] = distanceSquared(endCell, (short)(closestNode + 1));
                            cellCounters[closestNode + 1] = closestNode;
                        }
                    }
                }
            }

            int n = 0;
            // Walks predecessors back from the goal. Each step's direction comes from the index
            // difference: plus or minus 1 is a column move, plus or minus mapRows is a row move.
            for (short cell = endCell; cellCounters[cell] != Short.MIN_VALUE; cell = cellCounters[cell])
            {
                byte dx = 0;
                byte dy = 0;
                if (cell - cellCounters[cell] == 1){
                    dx = 1;
                }
                if (cell - cellCounters[cell] == -1)
                {
                    dx = -1;
                }
                if (cell - cellCounters[cell] == mapRows)
                {
                    dy = 1;
                }
                if (cell - cellCounters[cell] == -mapRows)
                {
                    dy = -1;
                }
                saveBuffer[n] = dx;
                loadBuffer[n] = dy;
                n++;
            }

            // The deltas were stored goal-first, so they are replayed in reverse from the unit's
            // cell to produce absolute cells in travel order.
            currentLevel = new Board();
            byte col = getUnit(player).cellX;
            byte row = getUnit(player).cellY;
            for (int step = n - 1; step > -1; step--)
            {
                col+=saveBuffer[step];
                row+=loadBuffer[step];
                currentLevel.add(col);
                currentLevel.add(row);
            }
        }

        /**
         * True only when the unit rests exactly on the cell's pixel origin at 32 pixels per cell.
         * A unit that is between cells gives false. hasPiece is checked first so getUnit is only
         * called for ids that hold a piece.
         */
        private boolean isAtCell(byte id, byte col, byte row)
        {
            if (hasPiece(id))
            {
                if (getUnit(id).posX == col * 32 && getUnit(id).posY == row * 32)
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * True when both units are flagged or both are not, which is the same as comparing the two
         * flags for equality.
         */
        private boolean haveSameFlag(byte id, byte otherId)
        {
            boolean flag = getUnit(id).flagged;
            boolean flag2 = getUnit(otherId).flagged;
            if (!flag && !flag2)
            {
                return true;
            }
            if (flag && flag2)
            {
                return true;
            }
            return false;
        }
        

        /**
         * Runs one frame of the state machine. State 0 is the splash sequence and returns before
         * any input handling. Every other state goes through the input edge handling around a
         * single handler call.
         */
        private void updateState(){
            if (super.currentState == 0)
            {
                // At stepIndex 1 and 4 a logo is loaded and stepFlag is reset to 1. stepIndex then
                // advances only when stepFlag's low five bits are all zero, for example at 32 or
                // 64.
                if (super.stepIndex == 1)
                {
                    loadLogo(1);
                    super.stepIndex++;
                    super.stepFlag = 1;
                }
                if (super.stepIndex == 4)
                {
                    loadLogo(2);
                    super.stepIndex++;
                    super.stepFlag = 1;
                }
                if ((super.stepFlag & 31) == 0)
                {
                    super.stepIndex++;
                }
                // Leaves the splash. On phase 1 it goes to language selection (77) when more than
                // one language exists, otherwise to 76. Later phases go straight to 8.
                if (super.stepIndex == 6)
                {
                    if (phase == 1)
                    {
                        if (Unit.languages.length > 1)
                        {
                            super.currentState = 77;
                        }
                        else
                        {
                            super.currentState = 76;
                        }
                    }
                    else
                    {
                        super.currentState = 8;
                    }
                }
                return;
            }
            // Copies bit 0 of each key into bit 2, giving a value of at least 4. With threshold 3,
            // the handlers react only to that one-frame event. A key held with just bit 1 set has
            // value 2 and never passes the threshold.
            for (int i = 0; i < 11; i++)
            {
                byte[] keys = super.inputs;
                int index = i;
                keys[index] = keys[index]+=((byte)(super.inputs[i] & 1) << 2);
            }
            // threshold and speed are set again every frame before dispatch. Handlers compare
            // inputs against threshold, so changing it changes which key states count as presses.
            super.threshold = 3;
            super.speed = 1;
            if (super.currentState == 23)
            {
                handleMainMenu();
            }
            else if (super.currentState == 7)
            {
                handleBoardState();
            }
            else if (super.currentState == 8)
            {
                handleGameOver();
            }
            else if (super.currentState == 1)
            {
                updateLevelSelect();
            }
            else if (super.currentState == 12)
            {
                handleOptionsMenu();
            }
            else if (super.currentState == 21)
            {
                updateStartMenu();
            }
            else if (super.currentState == 22)
            {
                updateStartLevel();
            }
            else if (super.currentState == 49)
            {
                updateNextSize();
            }
            else if (super.currentState == 48)
            {
                updateSizeSelect();
            }
            else if (super.currentState == 9)
            {
                updateOptions();
            }
            else if (super.currentState == 11)
            {
                updateLevelMenu();
            }
            else if (super.currentState == 39)
            {
                updateSoundOptions();
            }
            else if (super.currentState == 76)
            {
                handlePauseMenu();
            }
            else  if (super.currentState == 52)
            {
                updateTransition();
            }
            else if (super.currentState == 58)
            {
                updateHint();
            }
            else if (super.currentState == 41)
            {
                handleConfirmAction();
            }
            else if (super.currentState == 42)
            {
                handleCancelAction();
            }
            else if (super.currentState == 44)
            {
                updateBack();
            }
            else if (super.currentState == 27)
            {
                updateWin();
            }
            else if (super.currentState == 25)
            {
                updateHelp();
            }
            else if (super.currentState == 2)
            {
                handleGameInput();
            }
            else if (super.currentState == 3)
            {
                handleTurnState();
            }
            else if (super.currentState == 59)
            {
                updateReset();
            }
            else if (super.currentState == 69)
            {
                updateScrollReset();
            }
            else if (super.currentState == 10)
            {
                handleQuitMenu();
            }
            else if (super.currentState == 77)
            {
                handleLevelSelect();
            }
            else if (super.currentState == 75)
            {
                updateScrollRight();
            }
            else if (super.currentState == 14)
            {
                updateScrollLeft();
            }
            else if (super.currentState == 57)
            {
                updateLanguage();
            }
            else if (super.currentState == 40)
            {
                handleClearText();
            }
            else if (super.currentState == 24)
            {
                updateAnyKey();
            }
            else if (super.currentState == 26)
            {
                updateRestart();
            }
            // After dispatch, a key that produced an event keeps only bit 1. Other keys keep bits
            // 0 and 1. Example: 1 becomes 5 before dispatch and 0 after it; 3 becomes 7 and then
            // 2.
            for (int i = 0; i < 11; i++)
            {
                if (super.inputs[i] > 3)
                {
                    byte[] keys = super.inputs;
                    int index = i;
                    keys[index] = (byte)(keys[index] & 2);
                }
                else
                {
                    byte[] keys = super.inputs;
                    int index = i;
                    keys[index] = (byte)(keys[index] & 3);
                }
            }
        }
        /**
         * Moves the current state's menu cursor. Key 0 steps back and key 1 steps forward, and
         * both wrap within 0 to stateLimits - 1. stateLimits for the state must be at least 1.
         */
        private void updateCursor()
        {
            if (super.currentState == 9 && Unit.languages.length<=1)
            {
                if (super.inputs[0] > super.threshold)
                {
                    BaseCanvas.stateCounters[super.currentState]--;
                    if (BaseCanvas.stateCounters[super.currentState] < 0)
                    {
                        BaseCanvas.stateCounters[super.currentState] = BaseCanvas.stateLimits[super.currentState] - 1;
                    }
                }
                if (super.inputs[1] > super.threshold)
                {
                    BaseCanvas.stateCounters[super.currentState]++;
                    if (BaseCanvas.stateCounters[super.currentState] > BaseCanvas.stateLimits[super.currentState] - 1)
                    {
                        BaseCanvas.stateCounters[super.currentState] = 0;
                        return;
                    }
                }
                return;
            }
            if (super.inputs[0] > super.threshold)
            {
                BaseCanvas.stateCounters[super.currentState]--;
                if (BaseCanvas.stateCounters[super.currentState] < 0)
                {
                    BaseCanvas.stateCounters[super.currentState] = BaseCanvas.stateLimits[super.currentState] - 1;
                }
            }
            if (super.inputs[1] > super.threshold)
            {
                BaseCanvas.stateCounters[super.currentState]++;
                if (BaseCanvas.stateCounters[super.currentState] > BaseCanvas.stateLimits[super.currentState] - 1)
                {
                    BaseCanvas.stateCounters[super.currentState] = 0;
                }
            }

        }

        /**
         * Keys 4 and 5 both confirm and key 6 goes back. Before switching, each entry stores the
         * current state in stateTargets of the target state, so that state's back key can return
         * here.
         */
        private void updateLevelSelect()
        {
            updateCursor();
            if (super.inputs[4] > super.threshold || super.inputs[5] > super.threshold)
            {
                int choice = BaseCanvas.stateCounters[super.currentState];
                switch (choice)
                {
                    case 0:
                        animFlag = true;
                        BaseCanvas.stateTargets[58] = super.currentState;
                        super.currentState = 58;
                        break;
                    case 1:
                        BaseCanvas.selectedIndex = 0;
                        BaseCanvas.selectedSub = 0;
                        BaseCanvas.stateTargets[21] = super.currentState;
                        super.currentState = 21;
                        break;
                    case 2:
                        BaseCanvas.stateTargets[9] = super.currentState;
                        super.currentState = 9;
                        break;
                    case 3:
                        BaseCanvas.stateTargets[11] = super.currentState;
                        super.currentState = 11;
                        break;
                }
            }
            else if (super.inputs[6] > super.threshold)
            {
                super.currentState = 10;
            }
        }

        private void updateOptions()
        {
            updateCursor();
            // Back is handled before confirm. The settings are saved before returning to the state
            // stored on entry.
            if (super.inputs[6] > super.threshold)
            {
                saveState();
                super.currentState = BaseCanvas.stateTargets[9];
            }
            if (super.inputs[4] <= super.threshold && super.inputs[5] <= super.threshold)
            {
                return;
            }
            int choice = BaseCanvas.stateCounters[super.currentState];
            switch (choice)
            {
                case 0:
                    soundOn = !soundOn;
                    return;
                case 1:
                    hintsOn = !hintsOn;
                    if (hintsOn)
                    {
                        // Vibrates only when hints are switched on.
                        SoundPlayer.vibrate(500);
                        return;
                    }
                    break;
                case 2:
                    animating = !animating;
                    return;
                case 3:
                    // The language screen can be reached only when more than one language exists.
                    if (Unit.languages.length > 1)
                    {
                        BaseCanvas.stateTargets[57] = super.currentState;
                        super.currentState = 57;
                    }
                    break;
                default:
                    return;
            }
        }

        private void updateSoundOptions()
        {
            updateCursor();
            // Same back handling as updateOptions.
            if (super.inputs[6] > super.threshold)
            {
                saveState();
                super.currentState = BaseCanvas.stateTargets[39];
            }
            if (super.inputs[4] <= super.threshold && super.inputs[5] <= super.threshold)
            {
                return;
            }
            int choice = BaseCanvas.stateCounters[super.currentState];

            switch (choice)
            {
                case 0:
                    soundOn = !soundOn;
                    // Unlike updateOptions, toggling sound here also starts or stops playback
                    // immediately when a player exists.
                    if (soundPlayer != null)
                    {
                        if (soundOn)
                        {
                            soundPlayer.play();
                            return;
                        }
                        soundPlayer.stop();
                        return;
                    }
                    break;
                case 1:
                    hintsOn = !hintsOn;
                    if (hintsOn)
                    {
                        SoundPlayer.vibrate(500);
                        return;
                    }
                    break;
                case 2:
                    animating = !animating;
                    return;
                default:
                    return;
            }
        }

        private void updateHelp()
        {
            updateCursor();
            if (super.inputs[4] <= super.threshold && super.inputs[5] <= super.threshold)
            {
            }
            else
            {
                int choice = BaseCanvas.stateCounters[super.currentState];
                switch (choice)
                {
                    case 0:
                        // Entry 0 is ignored while menuState is 3 and animFlag is false.
                        if (menuState == 3 && !animFlag)
                        {
                        }
                        else
                        {
                            BaseCanvas.stateTargets[27] = super.currentState;
                            super.currentState = 27;
                        }
                        break;
                    case 1:
                        BaseCanvas.stateTargets[39] = super.currentState;
                        super.currentState = 39;
                        break;
                    case 2:
                        BaseCanvas.stateTargets[26] = super.currentState;
                        super.currentState = 26;
                        break;
                }
            }
            // Back goes straight to state 2, not to a stored return state.
            if (super.inputs[6] > super.threshold)
            {
                super.currentState = 2;
            }
        }

        private void updateScrollLeft()
        {
            if (super.inputs[0] > super.threshold && menuCursor > 0)
            {
                menuCursor--;
            }
            // The cursor can step forward only while bonusTime is negative. Stepping back stops at
            // 0.
            if (super.inputs[1] > super.threshold && bonusTime < 0)
            {
                menuCursor++;
            }
            if (super.inputs[6] > super.threshold)
            {
                super.currentState = BaseCanvas.stateTargets[14];
            }
        }

        private void updateScrollRight()
        {
            if (super.inputs[0] > super.threshold && menuCursor > 0)
            {
                menuCursor--;
            }
            if (super.inputs[1] > super.threshold && bonusTime < 0)
            {
                menuCursor++;
            }
            if (super.inputs[6] > super.threshold)
            {
                super.currentState = 8;
            }
        }

        private void updateScrollReset()
        {
            if (super.inputs[0] > super.threshold && menuCursor > 0)
            {
                menuCursor--;
            }
            if (super.inputs[1] > super.threshold && bonusTime < 0)
            {
                menuCursor++;
            }
            // The cursor is cleared on leaving, so the next entry starts at the top.
            if (super.inputs[6] > super.threshold)
            {
                menuCursor = 0;
                super.currentState = BaseCanvas.stateTargets[69];
            }
        }

        private void updateBack()
        {
            // Only key 5 leaves this screen. Music is stopped before going to state 8.
            if (super.inputs[5] > super.threshold)
            {
                if (soundPlayer != null)
                {
                    soundPlayer.stop();
                }
                super.currentState = 8;
            }
        }

        private void updateAnyKey()
        {
            if (super.inputs[10] > super.threshold)
            {
                super.currentState = BaseCanvas.stateTargets[24];
            }
        }

        /**
         * Keys 2 and 3 cycle through the languages with wrap. Key 5 loads "/text_" + the
         * language's second entry + ".txt" and records the chosen index in animStep before
         * saveState runs.
         */
        private void updateLanguage()
        {
            if (super.inputs[2] > super.threshold)
            {
                BaseCanvas.selectedIndex--;
                if (BaseCanvas.selectedIndex < 0)
                {
                    BaseCanvas.selectedIndex = Unit.languages.length - 1;
                }
            }
            if (super.inputs[3] > super.threshold)
            {
                BaseCanvas.selectedIndex++;
                if (BaseCanvas.selectedIndex >= Unit.languages.length)
                {
                    BaseCanvas.selectedIndex = 0;
                }
                
            }
            if (super.inputs[5] > super.threshold)
            {
                animStep = BaseCanvas.selectedIndex;
                super.text = JTF.loadText("/text_" + Unit.languages[animStep][1] + ".txt");
                saveState();
            }
            if (super.inputs[6] > super.threshold)
            {
                super.currentState = BaseCanvas.stateTargets[57];
            }
        }

        private void updateLevelMenu()
        {
            updateCursor();
            if (super.inputs[4] <= super.threshold && super.inputs[5] <= super.threshold)
            {

            }
            else
            {
                int choice = BaseCanvas.stateCounters[super.currentState];
                switch (choice)
                {
                    case 0:
                        menuCursor = 0;
                        BaseCanvas.stateTargets[14] = super.currentState;
                        super.currentState = 14;
                        break;
                    case 1:
                        menuCursor = 0;
                        BaseCanvas.stateTargets[12] = super.currentState;
                        super.currentState = 12;
                        break;
                }
            }
            if (super.inputs[6] > super.threshold)
            {
                super.currentState = BaseCanvas.stateTargets[11];
            }
        }

        /**
         * Entry 0 goes to 49 with selectedSub cleared first. Entry 1 goes to 48 and keeps
         * selectedSub.
         */
        private void updateStartMenu()
        {
            updateCursor();
            if (super.inputs[4] <= super.threshold && super.inputs[5] <= super.threshold)
            {
            }
            else
            {
                int choice = BaseCanvas.stateCounters[super.currentState];
                switch (choice)
                {
                    case 0:
                        animFlag = true;
                        BaseCanvas.selectedSub = 0;
                        BaseCanvas.stateTargets[49] = super.currentState;
                        super.currentState = 49;
                        break;
                    case 1:
                        animFlag = true;
                        BaseCanvas.stateTargets[48] = super.currentState;
                        super.currentState = 48;
                        break;
                }
            }
            if (super.inputs[6] > super.threshold)
            {
                super.currentState = BaseCanvas.stateTargets[21];
            }
        }

        private void updateRestart()
        {
            updateCursor();
            if (super.inputs[4] <= super.threshold && super.inputs[5] <= super.threshold)
            {
            }
            else
            {
                int choice = BaseCanvas.stateCounters[super.currentState];
                switch (choice)
                {
                    // Abandons the game and returns to state 1. The background image is dropped,
                    // and lightCount and heavyCount are restored from bonusCount and bonusLimit,
                    // the values saved when the current game began.
                    case 0:
                        if (soundPlayer != null)
                        {
                            soundPlayer.stop();
                        }
                        super.currentState = 1;
                        clearState();
                        backgroundImage = null;
                        lightCount = bonusCount;
                        heavyCount = bonusLimit;
                        if (menuState == -4)
                        {
                            saveState();
                        }
                        break;
                    case 1:
                        // Both "no" and back return to the state stored when this screen was
                        // entered.
                        super.currentState = BaseCanvas.stateTargets[super.currentState];
                        break;
                }
            }
            if (super.inputs[6] > super.threshold)
            {
                super.currentState = BaseCanvas.stateTargets[super.currentState];
            }
        }

        private void updateWin()
        {
            updateCursor();
            if (super.inputs[4] <= super.threshold && super.inputs[5] <= super.threshold)
            {
            }
            else
            {
                int choice = BaseCanvas.stateCounters[super.currentState];
                switch (choice)
                {
                    case 0:
                        advanceTurn();
                        break;
                    case 1:
                        bonusShown = true;
                        super.currentState = BaseCanvas.stateTargets[27];
                        break;
                }
            }
            if (super.inputs[6] > super.threshold)
            {
                super.currentState = BaseCanvas.stateTargets[27];
            }
        }

        /**
         * Cursor row 0 uses keys 2 and 3 to pick the board size index, 0 to 2 with wrap. Row 1
         * picks the game mode, 0 to 2 with wrap.
         */
        private void updateStartLevel()
        {
            updateCursor();
            if (super.inputs[2] > super.threshold && BaseCanvas.stateCounters[super.currentState] == 0)
            {
                BaseCanvas.selectedIndex--;
                if (BaseCanvas.selectedIndex < 0)
                {
                    BaseCanvas.selectedIndex = 2;
                }
            }
            if (super.inputs[3] > super.threshold && BaseCanvas.stateCounters[super.currentState] == 0)
            {
                BaseCanvas.selectedIndex++;
                if (BaseCanvas.selectedIndex > 2)
                {
                    BaseCanvas.selectedIndex = 0;
                }
            }
            if (super.inputs[2] > super.threshold && BaseCanvas.stateCounters[super.currentState] == 1)
            {
                BaseCanvas.selectedSub--;
                if (BaseCanvas.selectedSub < 0)
                {
                    BaseCanvas.selectedSub = 2;
                }
            }
            if (super.inputs[3] > super.threshold && BaseCanvas.stateCounters[super.currentState] == 1)
            {
                BaseCanvas.selectedSub++;
                if (BaseCanvas.selectedSub > 2)
                {
                    BaseCanvas.selectedSub = 0;
                }
            }
            if (super.inputs[5] > super.threshold)
            {
                levelNumber = 1;
                // A new time-seeded Random is created for each new game.
                super.random = new Random(System.currentTimeMillis());
                gameMode = (byte)BaseCanvas.selectedSub;
                menuState = 0;
                // Size index 0, 1 and 2 give boards of 10, 15 and 20 with 5, 10 and 15 starting
                // tiles. This matches the area bands used in updateSizeSelect.
                switch (BaseCanvas.selectedIndex)
                {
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
                encodeAttacks();
                encodeMoves();
                runScript((byte) 2);
                // levelNumber is written to 1 again after runScript, so it is 1 when play starts
                // whatever the calls in between did to it.
                levelNumber = 1;
                if (soundOn&&soundPlayer != null)
                {
                    soundPlayer.play();
                }
                super.currentState = 2;
            }
            if (super.inputs[6] > super.threshold)
            {
                super.currentState = BaseCanvas.stateTargets[22];
            }
        }

        /**
         * Row 0 picks a level from 0 to 18 with wrap, loaded as level selectedSub + 1, so 1 to 19.
         * Confirm on row 0 loads it and confirm on row 1 goes to state 23. Otherwise only the back
         * key is checked.
         */
        private void updateSizeSelect()
        {
            updateCursor();
            if (super.inputs[2] > super.threshold && BaseCanvas.stateCounters[super.currentState] == 0)
            {
                BaseCanvas.selectedSub--;
                if (BaseCanvas.selectedSub < 0)
                {
                    BaseCanvas.selectedSub = 18;
                }
            }
            if (super.inputs[3] > super.threshold && BaseCanvas.stateCounters[super.currentState] == 0)
            {
                BaseCanvas.selectedSub++;
                if (BaseCanvas.selectedSub > 18)
                {
                    BaseCanvas.selectedSub = 0;
                }
            }
            // Reaches the else branch only when confirm is pressed with the cursor on row 1.
            if (!(super.inputs[5] > super.threshold) && !(super.inputs[4] > super.threshold) || BaseCanvas.stateCounters[super.currentState] != 1)
            {
                if (!(super.inputs[5] > super.threshold) && !(super.inputs[4] > super.threshold) || BaseCanvas.stateCounters[super.currentState] != 0)
                {
                    if (super.inputs[6] > super.threshold)
                    {
                        super.currentState = BaseCanvas.stateTargets[48];
                    }
                    return;
                }
                levelNumber = (byte)(BaseCanvas.selectedSub + 1);
                loadLevel((byte)(BaseCanvas.selectedSub + 1), (byte) 2);
                int tileCount = 0;
                // Starting tiles and difficulty follow the map area. Up to 100 cells gives 5 tiles
                // and difficulty 0, up to 225 gives 10 and 1, and up to 400 gives 15 and 2.
                // Example: 12 x 12 = 144 gives 10 tiles and difficulty 1. Above 400, tileCount
                // stays 0 and difficultyIndex keeps its old value.
                if (mapRows * mapCols <= 100)
                {
                    tileCount = 5;
                    difficultyIndex = 0;
                }
                else if (mapRows * mapCols <= 225)
                {
                    tileCount = 10;
                    difficultyIndex = 1;
                }
                else if (mapRows * mapCols <= 400)
                {
                    tileCount = 15;
                    difficultyIndex = 2;
                }
                placeInitialTiles(tileCount);
                runScript((byte) 2);
                initTimerForMode();
                if (soundOn && soundPlayer != null)
                {
                    soundPlayer.play();
                }
                super.currentState = 2;
                
                return;
            }
            else
            {
                BaseCanvas.selectedSub = 0;
                BaseCanvas.selectedIndex = 0;
                BaseCanvas.stateTargets[23] = super.currentState;
                super.currentState = 23;
                return;
            }
        }

        private void updateHint()
        {
            updateCursor();
            if (super.inputs[5] <= super.threshold && super.inputs[4] <= super.threshold)
            {
            }
            else
            {
                int choice = BaseCanvas.stateCounters[super.currentState];
                switch (choice)
                {
                    case 0:
                        BaseCanvas.stateTargets[59] = super.currentState;
                        super.currentState = 59;
                        break;
                    case 1:
                        levelNumber = 0;
                        score = 0;
                        // A count of 0 is replaced by 45 before the transition. A non-zero count
                        // is kept.
                        lightCount = (lightCount == 0) ? (short)45 : lightCount;
                        heavyCount = (heavyCount == 0) ? (short)45 : heavyCount;
                        BaseCanvas.stateTargets[52] = super.currentState;
                        super.currentState = 52;
                        break;
                }
            }
            if (super.inputs[6] > super.threshold)
            {
                super.currentState = BaseCanvas.stateTargets[58];
            }
        }

        /**
         * Starts a fresh game. Both counts are set to 45 and copied into bonusLimit and
         * bonusCount, which updateRestart restores from. levelNumber goes from 0 to 1 before
         * startNewGame.
         */
        private void updateReset()
        {
            updateCursor();
            if (super.inputs[5] > super.threshold)
            {
                levelNumber = 0;
                score = 0;
                lightCount = 45;
                heavyCount = 45;
                bonusLimit = heavyCount;
                bonusCount = lightCount;
                levelNumber++;
                startNewGame();
            }
            if (super.inputs[6] > super.threshold)
            {
                super.currentState = 58;
            }
        }

        private void updateTransition()
        {
            // When the stored return state is 13, confirm starts the next level and back goes to
            // 13.
            if (BaseCanvas.stateTargets[super.currentState] == 13)
            {
                if (super.inputs[5] > super.threshold)
                {
                    super.random = new Random(System.currentTimeMillis());
                    levelNumber++;
                    // Saves the counts as they stand at the start of this level so a restart can
                    // bring them back.
                    bonusLimit = heavyCount;
                    bonusCount = lightCount;
                    startNewGame();
                }
                if (super.inputs[6] > super.threshold)
                {
                    super.currentState = 13;
                }
                return;
            }
            // The return-to-3 check must come before the plain confirm check. Otherwise confirm
            // would always go to 58.
            if (super.inputs[5] > super.threshold && BaseCanvas.stateTargets[super.currentState] == 3)
            {
                super.currentState = 3;
                return;
            }
            if (super.inputs[5] > super.threshold)
            {
                super.currentState = 58;
            }
            // In the other cases back, not confirm, starts the next level.
            if (super.inputs[6] > super.threshold)
            {
                super.random = new Random(System.currentTimeMillis());
                levelNumber++;
                bonusLimit = heavyCount;
                bonusCount = lightCount;
                startNewGame();
            }
        }

        /**
         * Same as updateSizeSelect, but the level is loaded with mode 0, paused2 is cleared and
         * attacks and moves are encoded. Confirm on row 1 goes to state 22.
         */
        private void updateNextSize()
        {
            updateCursor();
            if (super.inputs[2] > super.threshold && BaseCanvas.stateCounters[super.currentState] == 0)
            {
                BaseCanvas.selectedSub--;
                if (BaseCanvas.selectedSub < 0)
                {
                    BaseCanvas.selectedSub = 18;
                }
            }
            if (super.inputs[3] > super.threshold && BaseCanvas.stateCounters[super.currentState] == 0)
            {
                BaseCanvas.selectedSub++;
                if (BaseCanvas.selectedSub > 18)
                {
                    BaseCanvas.selectedSub = 0;
                }
            }
            if (!(super.inputs[5] > super.threshold) && !(super.inputs[4] > super.threshold) || BaseCanvas.stateCounters[super.currentState] != 1)
            {
                if (!(super.inputs[5] > super.threshold) && !(super.inputs[4] > super.threshold) || BaseCanvas.stateCounters[super.currentState] != 0)
                {
                    if (super.inputs[6] > super.threshold)
                    {
                        super.currentState = BaseCanvas.stateTargets[49];
                    }
                    return;
                }
                levelNumber = (byte)(BaseCanvas.selectedSub + 1);
                loadLevel((byte)(BaseCanvas.selectedSub + 1), (byte) 0);
                int tileCount = 0;
                // Same area bands as updateSizeSelect: up to 100, 225 and 400 cells give 5, 10 and
                // 15 tiles.
                if (mapRows * mapCols <= 100)
                {
                    tileCount = 5;
                    difficultyIndex = 0;
                }
                else if (mapRows * mapCols <= 225)
                {
                    tileCount = 10;
                    difficultyIndex = 1;
                }
                else if (mapRows * mapCols <= 400)
                {
                    tileCount = 15;
                    difficultyIndex = 2;
                }
                placeInitialTiles(tileCount);
                
                paused2 = false;
                encodeAttacks();
                encodeMoves();
                runScript((byte) 2);
                if (soundOn && soundPlayer != null)
                {
                    soundPlayer.play();
                }
                super.currentState = 2;

                return;
            }
            else
            {
                BaseCanvas.selectedSub = 0;
                BaseCanvas.selectedIndex = 0;
                BaseCanvas.stateTargets[22] = super.currentState;
                super.currentState = 22;
                return;
            }
        }
}
