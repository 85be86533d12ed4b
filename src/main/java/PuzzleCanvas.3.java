import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends BaseCanvas implements Runnable {
    private static byte[][] tiles = null;
    private static byte[][] cellFlags = null;
    private static byte[][] cellOwners = null;
    private static byte[][] cellFlags2 = null;
    private static boolean[] flagTable = null;
    private static byte stage = 1;
    private static int scriptPos = 0;
    private static byte mapRows = 0;
    private static byte mapCols = 0;
    private static byte aiLevel = 0;
    private static byte difficulty = 1;
    private static byte gameSpeed = 1;
    private static int score;
    private static short lightCount;
    private static short heavyCount;
    private static short bonusLimit;
    private static boolean paused;
    private static byte currentSide;
    private static byte anchorX;
    private Board boardState;
    private boolean paused2;
    private Tile[] units;
    private boolean ended;
    private static byte charWidth;
    private byte selectedIndex;
    private boolean gameOver;
    private static boolean soundOn;
    private static boolean musicOn;
    private static boolean hintsOn;
    private static boolean bonusActive;
    private static byte boardSize;
    private Board actionQueue;
    private Board actionList;
    public static int offsetX;
    public static int offsetY;
    private static byte prevCursorX;
    private static byte prevCursorY;
    private static byte cursorX;
    private static byte cursorY;
    private static int pixelX;
    private static int pixelY;
    private static int cellWidth;
    private static int boardBottom;
    private static int boardBottomStart;
    private static int attackerType;
    private static int targetType;
    private static byte leftCell;
    private static byte rightCell;
    private static String message;
    private static byte scriptedUnit;
    private static byte lastMove;
    private static byte lastY;
    private static byte menuState;
    private static short highScore;
    private static short lastSlide;
    private static boolean animFlag;
    private static boolean animActive;
    private static boolean animating2;
    private Image blowImage;
    private static int countP;
    private static int countC;

    // Mode 0 runs the command at scriptPos and removes it from the script once done;
    // modes 1 and 2 only step over its operands.
    private void executeOpcode(byte value, byte arg) {
        switch (boardState.readByte(scriptPos)) {
            case 0:            
                switch (value) {
                    case 0:
                        byte found = boardState.readByte(++scriptPos);
                        byte x = boardState.readByte(++scriptPos);
                        byte y = boardState.readByte(++scriptPos);
                        scriptPos++;
                        if (hasPiece(found) && !isAtCell(found, x, y) && !getUnit(found).dead) {
                            setTarget(getUnit(found).row, getUnit(found).col);
                            // Until the view has scrolled onto the unit (32 px per cell, so
                            // cursorX 3 needs pixelX + offsetX == 96), jumping scriptPos to the
                            // end stops runScript's loop and leaves this command in the script to
                            // retry on a later run.
                            if (pixelX + offsetX != cursorX * 32 || pixelY + offsetY != cursorY * 32) {
                                scriptPos = boardState.length;
                                return;
                            }
                            scriptedUnit = found;
                            movePiece(found, x, y, true);
                            super.nextState = 31;
                            // Only one scripted move starts per run. The rest of the script waits
                            // until state 31 comes back here.
                            scriptPos = boardState.length;
                        } else if (hasPiece(found) && isAtCell(found, x, y)) {
                            // arg counts the bytes of the condition header in front of this
                            // command and 4 is this command's own length. With arg 2 from opcode
                            // 14, 6 bytes go, and scriptPos moves back so the byte after them is
                            // read next.
                            boardState.remove(scriptPos - (arg + 4), arg + 4);
                            scriptPos -= arg + 4;
                        }
                        if (!hasPiece(found)) {
                            boardState.remove(scriptPos - (arg + 4), arg + 4);
                            scriptPos -= arg + 4;
                        }
                        break;
                    case 1:
                        // Opcode byte plus its three operands, the same distance mode 0 advances.
                        scriptPos += 4;
                        break;
                    case 2:
                        scriptPos += 4;
                        break;
                }
                break;
            case 10:
                switch (value) {
                    case 0:
                        // Looks back at the header byte in front of this command. Only a command
                        // wrapped by opcode 14 opens menu 36, and the command is never removed.
                        switch (boardState.readByte(scriptPos - arg)) {
                            case 14:
                                animating2 = false;
                                openMenu(36);
                                break;
                        }
                        return;
                    case 1:
                        scriptPos += 1;
                        break;
                    case 2:
                        scriptPos += 1;
                        break;
                }
                break;
            case 19:
                switch (value) {
                    case 0:
                        byte found = boardState.readByte(++scriptPos);
                        scriptPos++;
                        // The operand is already consumed, so returning keeps the command in the
                        // script for a later run while the commands after it still run.
                        if (!animFlag) return;
                        if (hasPiece(found)) {
                            setTarget(getUnit(found).row, getUnit(found).col);
                            if (pixelX + offsetX != cursorX * 32 || pixelY + offsetY != cursorY * 32) {
                                scriptPos = boardState.length;
                                return;
                            }
                            boardState.remove(scriptPos - (arg + 2), arg + 2);
                            scriptPos -= arg + 2;
                        } else {
                            boardState.remove(scriptPos - (arg + 2), arg + 2);
                            scriptPos -= arg + 2;
                        }
                        break;
                    case 1:
                        scriptPos += 2;
                        break;
                    case 2:
                        scriptPos += 2;
                        break;
                }
                break;
            case 35:
                switch (value) {
                    case 0:
                        byte found = boardState.readByte(++scriptPos);
                        scriptPos++;
                        // The reverse of opcode 19: this command only runs while animFlag is
                        // false.
                        if (animFlag) return;
                        actionList.writeByte(found);
                        boardState.remove(scriptPos - (arg + 2), arg + 2);
                        scriptPos -= arg + 2;
                        break;
                    case 1:
                        scriptPos += 2;
                        break;
                    case 2:
                        scriptPos += 2;
                        break;
                }
                break;
            case 37:
                switch (value) {
                    case 0:
                        byte flag = boardState.readByte(++scriptPos);
                        byte size = boardState.readByte(++scriptPos);
                        scriptPos++;
                        boardState.remove(scriptPos - (arg + 3), arg + 3);
                        scriptPos -= arg + 3;
                        // Any nonzero flag turns the bonus on.
                        bonusActive = flag != 0;
                        boardSize = size;
                        break;
                    case 1:
                        scriptPos += 3;
                        break;
                    case 2:
                        scriptPos += 3;
                        break;
                }
                break;
        }
    }

    /**
     * Steps over the command after a failed condition. The counts include the opcode byte and must
     * match the modes 1 and 2 steps in executeOpcode.
     */
    private void skipOpcode() {
        switch (boardState.readByte(scriptPos)) {
            case 10:
                scriptPos += 1;
                break;
            case 19:
                scriptPos += 2;
                break;
            case 35:
                scriptPos += 2;
                break;
            case 37:
                scriptPos += 3;
                break;
        }
    }

    private void runScript(byte value) {
        scriptPos = 0;
        try {
            if (paused2 && menuState <= 1) {
                if (!hasMovableUnit()) openMenu(29);
                if (!hasActiveUnit()) {
                    animating2 = true;
                    openMenu(32);
                }
            } else if (paused2) {
                if (!hasMovableUnit()) openMenu(29);
                if (!hasActiveUnit()) {
                    animating2 = true;
                    openMenu(32);
                }
            }
            while (scriptPos < boardState.length && !ended) {
                switch (boardState.readByte(scriptPos)) {
                    case 6: {
                        byte found = boardState.readByte(++scriptPos);
                        scriptPos++;
                        handleCommand(value, (byte) 6, found, (byte) 0);
                        break;
                    }
                    case 7: {
                        byte found = boardState.readByte(++scriptPos);
                        byte x = boardState.readByte(++scriptPos);
                        scriptPos++;
                        handleCommand(value, (byte) 7, found, x);
                        break;
                    }
                    case 14: {
                        byte found = boardState.readByte(++scriptPos);
                        scriptPos++;
                        // Runs the next command only when anchorX has reached the threshold. 2 is
                        // the size of this header, so a finished command can remove the header
                        // along with itself.
                        if (anchorX >= found) executeOpcode(value, (byte) 2);
                        else skipOpcode();
                        break;
                    }
                    case 25:
                        scriptPos++;
                        handleCommand(value, (byte) 25, (byte) 0, (byte) 0);
                        break;
                    case 28:
                        scriptPos++;
                        handleCommand(value, (byte) 28, (byte) 0, (byte) 0);
                        break;
                    case 35: {
                        byte found = boardState.readByte(++scriptPos);
                        scriptPos++;
                        handleCommand(value, (byte) 35, found, (byte) 0);
                        break;
                    }
                    case 36:
                        scriptPos++;
                        handleCommand(value, (byte) 36, (byte) 0, (byte) 0);
                        break;
                }
            }
            // Only mode 1 ends the turn, and only once anchorX is past 1.
            if (anchorX > 1 && value == 1) endTurn();
            // Mode 2 arms the movable and active unit checks at the top of the next run.
            if (value == 2) paused2 = true;
            if (canAutoEndTurn()) {
                // The current state is saved in history[27] before switching, so it can be
                // returned to after state 27.
                BaseCanvas.history[27] = super.nextState;
                super.nextState = 27;
            }
        } catch (Exception ex) {
            // a malformed script just stops processing
        }
    }

    private boolean isFirstSide(byte found) {
        // Kinds 1..16 are the first side, 18..29 the second and 30..36 neutral. Kind 17 belongs to
        // none.
        return inRange(getUnit(found).kind, 1, 16);
    }

    private boolean isSecondSide(byte found) {
        return inRange(getUnit(found).kind, 18, 29);
    }

    private boolean isNeutralPiece(byte found) {
        return inRange(getUnit(found).kind, 30, 36);
    }

    private String getPieceName(byte value) {
        switch (value) {
            case 1:
            case 2:
            case 13:
                return super.strings[106];
            case 3:
            case 4:
            case 14:
                return super.strings[107];
            case 5:
            case 6:
            case 15:
                return super.strings[108];
            case 7:
            case 8:
            case 9:
                return super.strings[109];
            case 10:
            case 11:
            case 12:
                return super.strings[110];
            case 16:
                return super.strings[17];
            case 17:
                return super.strings[16];
            case 18:
            case 19:
            case 20:
                return super.strings[111];
            case 21:
            case 22:
            case 23:
                return super.strings[112];
            case 24:
            case 25:
            case 26:
                return super.strings[113];
            case 27:
            case 28:
            case 29:
                return super.strings[114];
            case 30:
            case 31:
            case 32:
                return super.strings[115];
            // Kinds outside 1..32 have no name and give null.
            default:
                return null;
        }
    }

    private void tryAttack(byte value, byte value2) {
        if (!hasPiece(value) || !hasPiece(value2)) return;
        byte attackerRow = getUnit(value).row;
        byte attackerCol = getUnit(value).col;
        byte targetRow = getUnit(value2).row;
        byte targetCol = getUnit(value2).col;
        int left = 0;
        byte attackRange = getUnit(value).radius;
        int right = 0;
        byte c = (byte) (attackerCol - attackRange);
        // scans a diamond-shaped area around the attacker
        while (c <= (byte) (attackerCol + attackRange)) {
            for (byte r = (byte) (attackerRow - right); r <= (byte) (attackerRow + right); r++) {
                // r and c can be negative or past the map edge, so the bounds are checked before
                // indexing.
                if (r < mapRows && r >= 0 && c < mapCols && c >= 0 && hasPiece(cellOwners[r][c])) {
                    // The attacker's own cell is always in the scan at its column, so this is
                    // where the diamond turns.
                    if (c == attackerCol) left = 1;
                    // Kind 16 never attacks, and a unit that has acted cannot attack again.
                    if (targetRow == r && targetCol == c && getUnit(value).kind != 16 && !getUnit(value).acted) {
                        updateDirection(value, getUnit(value2).row, getUnit(value2).col);
                        attackerType = getUnit(value).kind;
                        leftCell = value;
                        targetType = getUnit(value2).kind;
                        rightCell = value2;
                        // Tiles 48 and 49 block all damage to a non-neutral target. The empty
                        // message still lets the attack animation run.
                        if (tiles[targetRow][targetCol] != 48 && tiles[targetRow][targetCol] != 49 || isNeutralPiece(value2)) {
                            // Targets of kind 1..16 take attackPower. All other kinds take
                            // counterPower.
                            if (inRange(targetType, 1, 16)) {
                                getUnit(value2).takeDamage(getUnit(value).attackPower);
                                message = "-" + Integer.toString(getUnit(value).attackPower);
                            } else {
                                getUnit(value2).takeDamage(getUnit(value).counterPower);
                                message = "-" + Integer.toString(getUnit(value).counterPower);
                            }
                        } else {
                            message = "";
                        }
                        // 32 px per cell. The animation starts at 104 and state 7 plays it.
                        cellWidth = targetRow * 32;
                        boardBottom = 104;
                        boardBottomStart = boardBottom;
                        animActive = true;
                        resetCounters();
                        getUnit(value).setActed(true);
                        countC = super.tickCount;
                        super.nextState = 7;

                        // Only the first target found in scan order is hit per call.
                        return;
                    }
                }
            }
            // right is the half-height of the current column. It grows by one per column until the
            // attacker's own column is reached, then shrinks, so radius 2 scans columns -2..2 with
            // half-heights 0,1,2,1,0, every cell with |dr|+|dc| <= 2.
            if (left == 0) right++;
            else right--;
            c++;
        }
    }

    private void removePiece(byte value) {
        if (!hasPiece(value)) return;
        byte kind = getUnit(value).kind;
        switch (menuState) {
            case -4:
            case -3:
            case -2:
            case -1:
            case 0:
            case 1:
                // A nonzero charWidth suppresses the score for this one removal. It is cleared on
                // the next line either way.
                if (getUnit(value).ready && charWidth == 0) {
                    score += Tile.scoreTable[kind][1];
                    message = "+" + Tile.scoreTable[kind][1] + super.strings[105];
                }
                charWidth = 0;
                if (menuState == -4) {
                    // Only menuState -4 keeps the light and heavy counts in step with removals.
                    if (isFlyingUnitType(kind)) lightCount--;
                    else heavyCount--;
                }
                break;
            case 2:
                if (getUnit(value).ready) {
                    // In menuState 2 the points go to highScore or lastSlide depending on
                    // animFlag, never to score.
                    if (animFlag) highScore += Tile.scoreTable[kind][1];
                    else lastSlide += Tile.scoreTable[kind][1];
                    message = "+" + Tile.scoreTable[kind][1] + super.strings[105];
                }
                break;
        }
        if (kind == 17) convertTile(getUnit(value).row, getUnit(value).col);
        for (int i = 0; i < actionQueue.length; i++) {
            if (actionQueue.readByte(i) == value) actionQueue.remove(i, 1);
        }
        // Row and column must be read through getUnit before the slot is nulled below, because
        // getUnit looks the unit up by id.
        cellFlags[getUnit(value).row][getUnit(value).col] = 127;
        // 127 marks a cell as empty in both grids.
        cellOwners[getUnit(value).row][getUnit(value).col] = 127;
        units[indexOfUnit(value)] = null;
        if (hintsOn) SoundPlayer.play(500);
    }

    private boolean hasPiece(byte value) {
        // The index is a byte, so units may hold at most 127 slots. Null slots and a null array
        // are treated as having no piece.
        for (byte i = 0; units != null && i < units.length; i++) {
            if (units[i] == null) continue;
            if (units[i].id == value) return true;
        }
        return false;
    }

    private void updateDirection(byte value, byte value2, byte value3) {
        byte r = getUnit(value).row;
        byte c = getUnit(value).col;
        // The column decides first: a target in a higher column faces 2 and a lower column faces 0
        // for any row. Only in the same column does the row pick 1 (higher row) or 3. The same
        // cell leaves facing unchanged.
        if ((r == value2 && c < value3) || (r < value2 && c < value3)) getUnit(value).facing = 2;
        if (r < value2 && c == value3) getUnit(value).facing = 1;
        if (r < value2 && c > value3) getUnit(value).facing = 0;
        if (r == value2 && c > value3) getUnit(value).facing = 0;
        if (r > value2 && c > value3) getUnit(value).facing = 0;
        if (r > value2 && c == value3) getUnit(value).facing = 3;
        if (r > value2 && c > value3) getUnit(value).facing = 0;
        if (r > value2 && c < value3) getUnit(value).facing = 2;
    }

    private void tryCapture(byte value, byte value2) {
        if (hasPiece(value) && hasPiece(value2)) {
            if (getUnit(value).acted) return;
            if (getUnit(value2).kind < 1 || getUnit(value2).kind > 16) return;
            if (!getUnit(value2).canBeAttacked()) return;
            byte kind = getUnit(value2).kind;
            updateDirection(value, getUnit(value2).row, getUnit(value2).col);
            // Kind 13 is only healed when down to one hit or less. The actor is still marked acted
            // and state 42 still runs when the heal is skipped.
            if (getUnit(value2).kind != 13 || getUnit(value2).hits <= 1) {
                // Half the cost-table value, rounded down by integer division: 7 heals 3.
                getUnit(value2).heal((byte) (Tile.costTable[kind][3] / 2));
                message = "+" + Integer.toString((byte) (Tile.costTable[kind][3] / 2));
            }
            getUnit(value).setActed(true);

            boardBottom = 104;
            leftCell = value;
            attackerType = getUnit(value).kind;
            rightCell = value2;
            targetType = getUnit(value2).kind;
            countP = super.tickCount;
            super.nextState = 42;
        }
    }

    private void tryRangedCapture(byte value, byte value2) {
        if (hasPiece(value) && hasPiece(value2)) {
            if (getUnit(value).acted) return;
            if (!getUnit(value2).canBeAttacked()) return;
            if (getUnit(value2).kind < 18 || getUnit(value2).kind > 36) return;
            if (!haveSameFlag(value, value2)) return;
            byte kind = getUnit(value2).kind;
            updateDirection(value, getUnit(value2).row, getUnit(value2).col);
            // Kinds 20 and 29 are only healed at one hit or less. Otherwise it works like
            // tryCapture, but limited to kinds 18..36 sharing the actor's flag.
            if ((getUnit(value2).kind != 20 && getUnit(value2).kind != 29) || getUnit(value2).hits <= 1) {
                getUnit(value2).heal((byte) (Tile.costTable[kind][3] / 2));
                message = "+" + Integer.toString((byte) (Tile.costTable[kind][3] / 2));
            }
            getUnit(value).setActed(true);

            boardBottom = 104;
            leftCell = value;
            attackerType = getUnit(value).kind;
            rightCell = value2;
            targetType = getUnit(value2).kind;
            countP = super.tickCount;
            super.nextState = 42;
        }
    }

    private void encodeMoves() {
        for (int i = 0; i < units.length; i++) {
            if (units[i] == null) continue;
            if (units[i].ready) {
                // Each ready unit adds the two-byte command "6, id" that runScript reads back, in
                // units array order.
                boardState.writeByte((byte) 6);
                boardState.writeByte(units[i].id);
            }
        }
    }

    private void encodeAttacks() {
        for (int i = 0; i < units.length; i++) {
            if (units[i] == null) continue;
            if (units[i].ready) {
                // Same layout as encodeMoves, with opcode 35.
                boardState.writeByte((byte) 35);
                boardState.writeByte(units[i].id);
            }
        }
    }

    private boolean isTargeted(byte value) {
        for (int i = 0; i < actionQueue.length; i++) {
            if (actionQueue.readByte(i) == value) return true;
        }
        return false;
    }

    private byte[] findFreeCell(byte value, byte x, byte y) {
        // Kinds 1..16 use the vehicle test, 18..28 infantry and 30..32 air. Any other kind gets
        // its requested cell back.
        if (inRange(value, 1, 16)) {
            if (!isFreeForVehicle(x, y)) {
                // If the requested cell is taken, the eight neighbours are tried in order
                // (x-1,y-1), (x,y-1), (x+1,y-1), (x-1,y), (x+1,y), (x-1,y+1), (x,y+1), (x+1,y+1).
                // If none is free, the original cell is returned unchanged.
                if (isFreeForVehicle((byte) (x - 1), (byte) (y - 1))) {
                    x--;
                    y--;
                } else if (isFreeForVehicle(x, (byte) (y - 1))) y--;
                else if (isFreeForVehicle((byte) (x + 1), (byte) (y - 1))) {
                    x++;
                    y--;
                } else if (isFreeForVehicle((byte) (x - 1), y)) x--;
                else if (isFreeForVehicle((byte) (x + 1), y)) x++;
                else if (isFreeForVehicle((byte) (x - 1), (byte) (y + 1))) {
                    x--;
                    y++;
                } else if (isFreeForVehicle(x, (byte) (y + 1))) y++;
                else if (isFreeForVehicle((byte) (x + 1), (byte) (y + 1))) {
                    x++;
                    y++;
                }
            }
        } else {
            if (inRange(value, 18, 28)) {
                if (!isFreeForInfantry(x, y)) {
                    if (isFreeForInfantry((byte) (x - 1), (byte) (y - 1))) {
                        x--;
                        y--;
                    } else if (isFreeForInfantry(x, (byte) (y - 1))) y--;
                    else if (isFreeForInfantry((byte) (x + 1), (byte) (y - 1))) {
                        x++;
                        y--;
                    } else if (isFreeForInfantry((byte) (x - 1), y)) x--;
                    else if (isFreeForInfantry((byte) (x + 1), y)) x++;
                    else if (isFreeForInfantry((byte) (x - 1), (byte) (y + 1))) {
                        x--;
                        y++;
                    } else if (isFreeForInfantry(x, (byte) (y + 1))) y++;
                    else if (isFreeForInfantry((byte) (x + 1), (byte) (y + 1))) {
                        x++;
                        y++;
                    }
                }
            } else {
                if (inRange(value, 30, 32)) {
                    if (!isFreeForAir(x, y)) {
                        if (isFreeForAir((byte) (x - 1), (byte) (y - 1))) {
                            x--;
                            y--;
                        } else if (isFreeForAir(x, (byte) (y - 1))) y--;
                        else if (isFreeForAir((byte) (x + 1), (byte) (y - 1))) {
                            x++;
                            y--;
                        } else if (isFreeForAir((byte) (x - 1), y)) x--;
                        else if (isFreeForAir((byte) (x + 1), y)) x++;
                        else if (isFreeForAir((byte) (x - 1), (byte) (y + 1))) {
                            x--;
                            y++;
                        } else if (isFreeForAir(x, (byte) (y + 1))) y++;
                        else if (isFreeForAir((byte) (x + 1), (byte) (y + 1))) {
                            x++;
                            y++;
                        }
                    }
                }
            }
        }
        return new byte[] {x, y};
    }

    private void movePiece(byte value, byte x, byte y, boolean value6) {
        if (!value6 && hasPiece(value)) {
            findPath(value, x, y);
        } else if (value6 && hasPiece(value)) {
            byte[] pos = findFreeCell(getUnit(value).kind, x, y);
            findPath(value, pos[0], pos[1]);
            // Scripted moves grant moveBonus when the unit stands on a tile valued 24..39 after
            // findPath, except for kinds 30 and 31.
            if (inRange(tiles[getUnit(value).row][getUnit(value).col], 24, 39)
                    && getUnit(value).kind != 31 && getUnit(value).kind != 30) {
                getUnit(value).moveBonus = 1;
            }
        } else {
            return;
        }
        // Only reached when the piece exists. lastMove and lastY hold its row and column.
        lastMove = getUnit(value).row;
        lastY = getUnit(value).col;
    }

    private static short distanceSquared(short value, short value2) {
        // A cell is packed as one number, col * mapRows + row. With mapRows 10, cells 23 (row 3,
        // col 2) and 5 (row 5, col 0) give 4 + 4 = 8. mapRows must be nonzero.
        short v = (short) ((value % mapRows) - (value2 % mapRows));
        short v2 = (short) ((value / mapRows) - (value2 / mapRows));
        return (short) (v * v + v2 * v2);
    }
}
