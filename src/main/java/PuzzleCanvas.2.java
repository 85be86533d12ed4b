import javax.microedition.lcdui.Image;

/**
 * Turn logic for the puzzle board. Computer turns are recorded as byte records in boardState:
 * 14,0,0,unit,row,col moves a unit; 7,unit,target attacks; 25, 28 and 36 are single bytes.
 * handleCommand then consumes them, with frameCount as the read position.
 */
public final class PuzzleCanvas extends BaseCanvas implements Runnable {

    private static byte[][] tiles = null;
    private static byte[][] cellFlags = null;
    private static byte[][] cellOwners = null;
    private static byte[][] cellFlags2 = null;
    private static short[] cellCosts = null;
    private static boolean[] visited = null;
    private static short[] cellCounters = null;
    private static byte phase = 1;
    private static int frameCount = 0;
    private static byte mapRows = 0;
    private static byte mapCols = 0;
    private static byte currentPhase = 0;
    private static byte stage = 1;
    private static byte aiLevel = 1;
    private static short lightCount;
    private static short heavyCount;
    private static short bonusCount;
    private static short bonusLimit;
    private static byte baseY;
    private static byte anchorX;
    private Board boardState;
    private boolean paused2;
    private Tile[] units;
    private boolean ended;
    private static byte charWidth;
    private byte selectedIndex;
    private static boolean gameOver;
    private static boolean soundOn;
    private static boolean hintsOn;
    private Board actionQueue;
    private Board actionList;
    public static int offsetX;
    public static int offsetY;
    private static byte nextState;
    private static byte cellCol;
    private static byte cellRow;
    private static int pixelX;
    private static int pixelY;
    private static byte rightCell;
    private static String message;
    private static byte menuState;
    private static boolean animFlag;
    private static boolean animDone;
    private static String messageText;
    private static byte menuCursor;
    private Image blowImage;
    public static Board pathPoints;
    private static boolean bonusShown;
    private static int countB;

    /**
     * Returns the non-enemy piece with the lowest hp inside the diamond, or -1 if there is none.
     * Ties keep the first piece in scan order. A piece with hp of 127 or more is never chosen.
     */
    private byte findCheapestUnitNear(byte centerRow, byte centerCol, byte radius) {
        byte bestUnit = -1;
        byte bestCost = 127; // some high value
        int centerIndex = 0;
        int rowOffset = 0;
        // Scans a diamond of the given radius around the center cell
        for (byte col = (byte) (centerCol - radius); col <= (byte) (centerCol + radius); col++, rowOffset += (centerIndex) != 0 ? -1 : 1) {
            for (byte row = (byte) (centerRow - rowOffset); row <= (byte) (centerRow + rowOffset); row++) {
                if (row < mapRows && row >= 0 && col < mapCols && col >= 0) {
                    if (col == centerCol) {
                        centerIndex = 1;
                    }
                    if (hasPiece(cellOwners[row][col])) {
                        // Uses hp as the cost, so the weakest non-enemy unit is picked.
                        if (!getUnit(cellOwners[row][col]).enemy && getUnit(cellOwners[row][col]).hp < bestCost) {
                            bestUnit = cellOwners[row][col];
                            bestCost = getUnit(cellOwners[row][col]).hp;
                        }
                    }
                }
            }
        }
        return bestUnit;
    }

    /**
     * Enqueues a 6-byte move toward the found target and, when possible, a 3-byte attack on the
     * weakest non-enemy unit within range of the destination cell. If no target is found, the unit
     * is dropped from actionList so it is not tried again.
     */
    private void moveAndAttack(byte unitId) {
        byte targetId;
        if ((targetId = findTargetNear(unitId, false)) != -1) {
            byte[] path;
            // computePath signals no route with -1 in either slot; path[0] is the row and path[1]
            // the column.
            if (((path = computePath(unitId, targetId)))[0] != -1 && path[1] != -1) {
                boardState.add((byte) 14);
                boardState.add((byte) 0);
                boardState.add((byte) 0);
                boardState.add(unitId);
                boardState.add(path[0]);
                boardState.add(path[1]);
                byte bestUnitId;
                // The attack target is chosen around the destination, not the current cell,
                // because the move record runs first.
                if ((bestUnitId = findCheapestUnitNear(path[0], path[1], getUnit(unitId).range)) != -1) {
                    boardState.add((byte) 7);
                    boardState.add(unitId);
                    boardState.add(bestUnitId);
                }
            }
        } else {
            actionList.removeValue(unitId);
        }
    }

    /**
     * Does nothing while the unit stands on a tile in the 48..49 range. Otherwise it heads for the
     * nearest resource, or else toward the nearest enemy.
     */
    private void advanceUnit(byte unitId) {
        if (!inRange(tiles[getUnit(unitId).row][getUnit(unitId).col], 48, 49)) {
            byte[] path;
            byte targetId;
            if (((path = findNearestResource(unitId))) != null) {
                boardState.add((byte) 14);
                boardState.add((byte) 0);
                boardState.add((byte) 0);
                boardState.add(unitId);
                boardState.add(path[0]);
                boardState.add(path[1]);
                byte bestUnitId;
                if ((bestUnitId = findCheapestUnitNear(path[0], path[1], getUnit(unitId).range)) != -1) {
                    boardState.add((byte) 7);
                    boardState.add(unitId);
                    boardState.add(bestUnitId);
                }
            } else if ((targetId = findNearestEnemy(unitId)) != -1 && (path = computePath(unitId, targetId))[0] != -1 && path[1] != -1) {
                boardState.add((byte) 14);
                boardState.add((byte) 0);
                boardState.add((byte) 0);
                boardState.add(unitId);
                boardState.add(path[0]);
                boardState.add(path[1]);
                byte bestUnitId;
                if ((bestUnitId = findCheapestUnitNear(path[0], path[1], getUnit(unitId).range)) != -1) {
                    boardState.add((byte) 7);
                    boardState.add(unitId);
                    boardState.add(bestUnitId);
                }
            }
        }
    }

    /**
     * Returns the first piece in scan order that passes haveSameFlag, is not the unit itself, is
     * not on a 0x11 cell and is below its maxHp; otherwise -1.
     */
    private byte findAllyToSupport(byte unitId) {
        byte unitRow = getUnit(unitId).row;
        byte unitCol = getUnit(unitId).col;
        int centerIndex = 0;
        byte radius = getUnit(unitId).range;
        int rowOffset = 0;
        for (byte col = (byte) (unitCol - radius); col <= (byte) (unitCol + radius); col++, rowOffset += (centerIndex) != 0 ? -1 : 1) {
            for (byte row = (byte) (unitRow - rowOffset); row <= (byte) (unitRow + rowOffset); row++) {
                if (row < mapRows && row >= 0 && col < mapCols && col >= 0) {
                    if (col == unitCol) {
                        centerIndex = 1;
                    }
                    if (hasPiece(cellOwners[row][col]) && haveSameFlag(unitId, getUnit(cellOwners[row][col]).id) && cellOwners[row][col] != unitId && cellFlags[row][col] != 0x11 && getUnit(cellOwners[row][col]).hp < getUnit(cellOwners[row][col]).maxHp()) {
                        return cellOwners[row][col];
                    }
                }
            }
        }
        return -1;
    }

    /**
     * shortRange narrows the diamond from 10 to 5. Returns the first matching piece in scan order,
     * not the nearest.
     */
    private byte findTargetNear(byte unitId, boolean shortRange) {
        byte unitRow = getUnit(unitId).row;
        byte unitCol = getUnit(unitId).col;
        int centerIndex = 0;
        int searchRadius = shortRange ? 5 : 10;
        int rowOffset = 0;
        for (byte col = (byte) (unitCol - searchRadius); col <= (byte) (unitCol + searchRadius); col++, rowOffset += (centerIndex) != 0 ? -1 : 1) {
            for (byte row = (byte) (unitRow - rowOffset); row <= (byte) (unitRow + rowOffset); row++) {
                if (row < mapRows && row >= 0 && col < mapCols && col >= 0) {
                    if (col == unitCol) {
                        centerIndex = 1;
                    }
                    if (hasPiece(cellOwners[row][col]) && cellOwners[row][col] != unitId && haveSameFlag(unitId, getUnit(cellOwners[row][col]).id)) {
                        return cellOwners[row][col];
                    }
                }
            }
        }
        return -1;
    }

    /**
     * True when some enemy in range has hp that this unit's damage would take to zero or below.
     * Example: enemy hp 5, damage 6 gives -1, so true. Types 1..0x10 use damageVsLowTypes and all
     * others use damageVsHighTypes.
     */
    private boolean isThreatened(byte unitId) {
        byte unitRow = getUnit(unitId).row;
        byte unitCol = getUnit(unitId).col;
        int centerIndex = 0;
        byte radius = getUnit(unitId).range;
        int rowOffset = 0;
        for (byte col = (byte) (unitCol - radius); col <= (byte) (unitCol + radius); col++, rowOffset += (centerIndex) != 0 ? -1 : 1) {
            for (byte row = (byte) (unitRow - rowOffset); row <= (byte) (unitRow + rowOffset); row++) {
                if (row < mapRows && row >= 0 && col < mapCols && col >= 0) {
                    if (col == unitCol) {
                        centerIndex = 1;
                    }
                    if (hasPiece(cellOwners[row][col]) && getUnit(cellOwners[row][col]).enemy) {
                        byte attackerType = getUnit(cellOwners[row][col]).type;
                        if (inRange(attackerType, 1, 0x10)) {
                            if (getUnit(cellOwners[row][col]).hp - getUnit(unitId).damageVsLowTypes <= 0) {
                                return true;
                            }
                        } else if (getUnit(cellOwners[row][col]).hp - getUnit(unitId).damageVsHighTypes <= 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Linear search by id; returns null when absent. Most callers dereference the result directly,
     * so any id passed must belong to a live unit.
     */
    private Tile getUnit(byte unitId) {
        for (byte unitIndex = 0; unitIndex < units.length; unitIndex++) {
            if (units[unitIndex] != null && units[unitIndex].id == unitId) {
                return units[unitIndex];
            }
        }
        return null;
    }

    /**
     * pathPoints holds flattened pairs (x0,y0,x1,y1,...), hence the step of 2.
     */
    private static boolean containsPair(byte x, byte y) {
        for (int idx = 0; idx < pathPoints.size; idx += 2) {
            if (pathPoints.get(idx) == x && pathPoints.get(idx + 1) == y) {
                return true;
            }
        }
        return false;
    }

    private void resetUnits() {
        for (int unitIndex = 0; unitIndex < units.length; unitIndex++) {
            if (units[unitIndex] != null) {
                units[unitIndex].resetTurn();
            }
        }
    }

    /**
     * Returns true once an attack or move branch was taken, even if moveAndAttack enqueued
     * nothing.
     */
    private boolean actUnit(Tile unit) {
        byte unitId = unit.id;
        if (!unit.attacked && findAttackTarget(unitId) != -1) {
            if (actionList.contains(unit.id)) {
                byte[] resourcePos;
                // Heading for a resource takes priority when a weak non-enemy unit is in range of
                // it.
                if (((resourcePos = findNearestResource(unitId))) != null) {
                    byte bestUnitId;
                    if ((bestUnitId = findCheapestUnitNear(resourcePos[0], resourcePos[1], getUnit(unitId).range)) != -1) {
                        advanceUnit(unitId);
                        return true;
                    }
                }

                // This reduces to: hp below a third of stats[type][3] (integer division, so 10
                // gives 3), no target within the short radius, and not threatened. Only then does
                // the unit move before attacking; otherwise it attacks in place.
                if (unit.hp < Tile.stats[unit.type][3] / 3 && (findTargetNear(unit.id, true) == -1 || unit.hp >= Tile.stats[unit.type][3] / 3)
                        && (unit.hp >= Tile.stats[unit.type][3] / 3 || !isThreatened(unit.id))) {
                    moveAndAttack(unit.id);
                    return true;
                } else {
                    boardState.add((byte) 7);
                    boardState.add(unit.id);
                    boardState.add(findAttackTarget(unit.id));
                    return true;
                }
            } else {
                byte targetId;
                if ((targetId = findAttackTarget(unitId)) != -1) {
                    boardState.add((byte) 7);
                    boardState.add(unitId);
                    boardState.add(targetId);
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean shouldStop() {
        return false;
    }

    /**
     * Runs only for units that have not moved and are still listed in actionList. It returns false
     * only when a support path cannot be found.
     */
    private boolean handleRetreat(Tile unit) {
        if ((!unit.moved && actionList.contains(unit.id))) {
            // Types 8 and 11 first try to reach a damaged ally. findAllyToSupport is
            // deterministic, so the second call returns the same id.
            if ((unit.type == 11) || unit.type == 8) {
                if (findAllyToSupport(unit.id) != -1) {
                    byte[] result;
                    byte targetId;
                    if (((result = computePath(unit.id, targetId = findAllyToSupport(unit.id))))[0] != -1 && result[1] != -1) {
                        boardState.add((byte) 14);
                        boardState.add((byte) 0);
                        boardState.add((byte) 0);
                        boardState.add(unit.id);
                        boardState.add(result[0]);
                        boardState.add(result[1]);
                        return true;
                    }
                    return false;
                } else {
                    if (unit.hp >= Tile.stats[unit.type][3] / 3) {
                        advanceUnit(unit.id);
                        return true;
                    }
                    moveAndAttack(unit.id);
                    return true;
                }
            } else if (unit.hp >= Tile.stats[unit.type][3] / 3) {
                advanceUnit(unit.id);
                return true;
            }
            moveAndAttack(unit.id);
            return true;
        }
        return false;
    }

    /**
     * With menuState 0 or 1, each enemy unit first tries actUnit and falls back to handleRetreat.
     * Then 25 (skipped once gameOver), then 36 are appended and the unit order is queued.
     * Otherwise only 28 is appended.
     */
    private void endTurn() {
        if (menuState <= 1) {
            for (int unitIndex = 0; unitIndex < units.length; unitIndex++) {
                if (((units[unitIndex] != null))) {
                    if (units[unitIndex] == null || units[unitIndex].enemy) {
                        if (!actUnit(units[unitIndex])) {
                            // shouldStop always returns false, so the fallback always runs.
                            if (!shouldStop()) {
                                handleRetreat(units[unitIndex]);
                            }
                        }
                    }
                }
            }
            if (!gameOver) {
                boardState.add((byte) 25);
            }
            boardState.add((byte) 36);
            queueUnitOrder();
        } else {
            boardState.add((byte) 28);
        }
    }

    /**
     * Membership table: only the listed ids return true; every other value, including unlisted
     * ones, returns false.
     */
    private static boolean isFlyingUnitType(byte unitType) {
        switch (unitType) {
            case 2:
            case 4:
            case 6:
            case 8:
            case 11:
            case 17:
            case 19:
            case 22:
            case 25:
            case 28:
            case 31:
            case 34:
            case 36:
                return true;
            case 3:
            case 5:
            case 7:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 18:
            case 20:
            case 21:
            case 23:
            case 24:
            case 26:
            case 27:
            case 29:
            case 30:
            case 32:
            case 33:
            case 35:
                return false;
            default:
                return false;
        }
    }

    /**
     * Type 16 and disabled units never count as movable.
     */
    private boolean hasMovableUnit() {
        for (byte unitIndex = 0; unitIndex < units.length; unitIndex++) {
            if (((units[unitIndex] != null))) {
                if (((units[unitIndex] != null) && !units[unitIndex].enemy) && !units[unitIndex].disabled && ((units[unitIndex] != null) && units[unitIndex].type != 16)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * allExhausted stays true unless some own, enabled, non-16 unit has neither moved nor
     * attacked; a unit that has only moved counts as spent.
     */
    private boolean canAutoEndTurn() {
        if (!gameOver) {
            if (units != null) {
                boolean allExhausted = true;
                for (byte unitIndex = 0; unitIndex < units.length; unitIndex++) {
                    if (((units[unitIndex] != null))) {
                        if (((units[unitIndex] != null) && !units[unitIndex].enemy) && (units[unitIndex] != null && units[unitIndex].type != 16) && (!units[unitIndex].disabled) && (!units[unitIndex].moved) && ((units[unitIndex] != null) && !units[unitIndex].attacked) && (units[unitIndex] != null && units[unitIndex].type != 16)) {
                            allExhausted = false;
                        }
                    }
                }
                // Outside menu states 2 and 3, animFlag (set by the 0x24 record) and a non-empty
                // enemy queue are also required.
                if (menuState != 2 && menuState != 3) {
                    if (allExhausted && !bonusShown && animFlag && !anyUnitNearEnemy() && !hasAttackerInRange() && hasMovableUnit() && hasActiveUnit() && !noEnemyInQueue()) {
                        return true;
                    }
                } else {
                    if (allExhausted && !bonusShown && !anyUnitNearEnemy() && !hasAttackerInRange() && hasMovableUnit() && hasActiveUnit()) {
                        return true;
                    }
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 127 marks an empty cell in cellOwners. Any other value must resolve through getUnit.
     */
    private boolean anyUnitNearEnemy() {
        for (int unitIndex = 0; unitIndex < units.length; unitIndex++) {
            if (units[unitIndex] != null && !units[unitIndex].enemy && !units[unitIndex].attacked) {
                byte unitRow = units[unitIndex].row;
                byte unitCol = units[unitIndex].col;
                int centerIndex = 0;
                byte searchRadius = units[unitIndex].range;
                int rowOffset = 0;
                for (byte col = (byte) (unitCol - searchRadius); col <= (byte) (unitCol + searchRadius); col++, rowOffset += (centerIndex) != 0 ? -1 : 1) {
                    for (byte row = (byte) (unitRow - rowOffset); row <= (byte) (unitRow + rowOffset); row++) {
                        if (row < mapRows && row >= 0 && col < mapCols && col >= 0) {
                            if (col == unitCol) {
                                centerIndex = 1;
                            }
                            if (cellOwners[row][col] != 127 && getUnit(cellOwners[row][col]).enemy) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean hasAttackerInRange() {
        for (int unitIndex = 0; unitIndex < units.length; unitIndex++) {
            if (units[unitIndex] != null) {
                // Types 7..9 reach own targetable units of type 0x10 or below; types 10..12 reach
                // type 0x12 or above. Type 0x11 matches neither.
                if ((!units[unitIndex].enemy) && !units[unitIndex].attacked && ((units[unitIndex].type == 7 || units[unitIndex].type == 8 || units[unitIndex].type == 9) || (units[unitIndex].type == 12 || units[unitIndex].type == 10 || units[unitIndex].type == 11))) {
                    byte unitId = units[unitIndex].id;
                    byte unitRow = units[unitIndex].row;
                    byte unitCol = units[unitIndex].col;
                    int centerIndex = 0;
                    byte searchRadius = units[unitIndex].range;
                    int rowOffset = 0;
                    for (byte col = (byte) (unitCol - searchRadius); col <= (byte) (unitCol + searchRadius); col++, rowOffset += (centerIndex) != 0 ? -1 : 1) {
                        for (byte row = (byte) (unitRow - rowOffset); row <= (byte) (unitRow + rowOffset); row++) {
                            if (row < mapRows && row >= 0 && col < mapCols && col >= 0) {
                                if (col == unitCol) {
                                    centerIndex = 1;
                                }
                                if (units[unitIndex].type == 7 || units[unitIndex].type == 8 || units[unitIndex].type == 9) {
                                    if (cellOwners[row][col] != 127 && getUnit(cellOwners[row][col]).type <= 0x10 && !getUnit(cellOwners[row][col]).enemy && getUnit(cellOwners[row][col]).isTargetable() && cellOwners[row][col] != unitId) {
                                        return true;
                                    }
                                } else if (units[unitIndex].type == 10 || units[unitIndex].type == 11 || units[unitIndex].type == 12) {
                                    if (cellOwners[row][col] != 127 && getUnit(cellOwners[row][col]).type >= 0x12 && !getUnit(cellOwners[row][col]).enemy && getUnit(cellOwners[row][col]).isTargetable() && cellOwners[row][col] != unitId) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean hasActiveUnit() {
        for (int unitIndex = 0; unitIndex < units.length; unitIndex++) {
            if (((units[unitIndex] != null))) {
                if (units[unitIndex] != null && units[unitIndex].enemy) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts cells whose flag is within 1..0x24 inclusive.
     */
    private static byte countTerrainTiles() {
        byte count = 0;
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                if ((!(cellFlags[row][col] < 1 || cellFlags[row][col] > 0x24))) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Also true for an empty queue.
     */
    private boolean noEnemyInQueue() {
        boolean noEnemy = true;
        for (byte queueIndex = 0; queueIndex < actionQueue.size; queueIndex++) {
            if (hasPiece(actionQueue.get(queueIndex))) {
                noEnemy = false;
            }
        }
        return noEnemy;
    }

    private byte indexOfUnit(byte unitId) {
        for (byte unitIndex = 0; unitIndex < units.length; unitIndex++) {
            if (units[unitIndex] != null && units[unitIndex].id == unitId) {
                return unitIndex;
            }
        }
        return -1;
    }

    /**
     * Enters state 28 and stamps countB with the current tick so timing starts now.
     */
    private void openMenu(int menuType) {
        menuCursor = 0;
        ended = true;
        messageText = super.texts[menuType];
        countB = super.ticks;
        super.state = 28;
        message = null;
    }

    /**
     * keyCode matches the opcode of the record at frameCount. The number of bytes removed equals
     * that record's length: 3 for 0x07, 1 for 0x19, 0x1c and 0x24.
     */
    private void handleCommand(byte evt, byte keyCode, byte param1, byte param2) {
        switch (keyCode) {
            case 0x06:
                switch (evt) {
                    case 2:
                        actionQueue.add(param1);
                        break;
                }
                break;
            case 0x07:
                switch (evt) {
                    case 0:
                        if (hasPiece(param2) && hasPiece(param1)) {
                            if (!hasPiece(param2) || getUnit(param1).attacked || animDone) {
                                // Skips the attack once the attacker has already attacked or
                                // animDone is set; frameCount jumps to the end of the stream.
                                frameCount = boardState.size;
                            } else {
                                setTarget(getUnit(param2).row, getUnit(param2).col);
                                // Cells are 32 px, so column 3 must sit at x 96. The attack only
                                // fires once the view has scrolled onto the target.
                                if (pixelX + offsetX == cellCol * 32 && pixelY + offsetY == cellRow * 32) {
                                    boardState.remove(frameCount - 3, 3);
                                    frameCount = boardState.size;
                                    tryAttack(param1, param2);
                                } else {
                                    frameCount = boardState.size;
                                }
                            }
                        } else {
                            // A missing attacker or target drops the record, and frameCount steps
                            // back by the same 3 bytes so that the stream stays aligned.
                            boardState.remove(frameCount - 3, 3);
                            frameCount -= 3;
                        }
                        break;
                }
                break;
            case 0x19:
                switch (evt) {
                    case 0:
                        if (super.state == 2) {
                            boardState.remove(frameCount - 1, 1);
                            countB = super.ticks;
                            super.state = 28;
                            frameCount = boardState.size;
                        }
                        break;
                }
                break;
            case 0x1c:
                switch (evt) {
                    case 0:
                        if (super.state == 2) {
                            boardState.remove(frameCount - 1, 1);
                            countB = super.ticks;
                            super.state = 28;
                            frameCount = boardState.size;
                        }
                        break;
                }
                break;
            case 0x24:
                switch (evt) {
                    case 0:
                        if (super.state == 2 && menuState <= 1) {
                            boardState.remove(frameCount - 1, 1);
                            frameCount = boardState.size;
                            // Lets canAutoEndTurn fire on later frames.
                            animFlag = true;
                        }
                        break;
                }
                break;
            case 0x23:
                switch (evt) {
                    case 2:
                        actionList.add(param1);
                        break;
                }
                break;
        }
    }

}
