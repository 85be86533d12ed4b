import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends BaseCanvas implements Runnable {
    private static byte[][] tiles = (byte[][])null;
    private static byte[][] cellFlags = (byte[][])null;  // per-cell unit code, 127 when empty
    private static byte[][] cellOwners = (byte[][])null;
    private static byte[][] cellFlags2 = (byte[][])null;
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
    private static int lives = 0;
    private static int score = 0;
    private static short lightCount = (short)45;
    private static short heavyCount = (short)45;
    private static short bonusCount = 0;
    private static short bonusLimit = 0;
    private static boolean paused = false;
    private static byte baseY = 0;
    private static byte anchorX = 0;
    private Board boardState;
    private boolean paused2;
    private Tile[] units;
    private boolean ended;
    private static byte charWidth = 0;
    private byte selectedIndex;
    private boolean dirty;
    private static boolean gameOver = false;
    private static int animStep = 0;
    private static boolean soundOn = true;
    private static boolean hintsOn = true;
    private static boolean animating = true;
    private static boolean bonusActive = false;
    private static byte boardSize = 0;
    private Board actionQueue;
    private Board actionList;
    public static int offsetX = 0;
    public static int offsetY = 0;
    private static byte direction = 0;
    private static byte nextState = 0;
    private static int mapPixelWidth = 0; // MapWidth absolute pixel
    private static int mapPixelHeight = 0; // MapHeight absolute pixel
    private static byte cellCol = 0;
    private static byte cellRow = 0;
    private static int pixelX = 0;
    private static int pixelY = 0;
    private static int boardRight = 0;
    private static int boardBottom = 0;
    private static int cellWidth = 0;
    private static int attackerType = 0;
    private static int cellCount = 0;
    private static byte leftCell = 0;
    private static byte rightCell = 0;
    private static String message = null;
    private static int bannerTimer = 0;
    private static byte hintCount = 0;
    private static byte lastMove = 0;
    private static byte lastY = 0;
    private static byte menuState = 1;
    private static short highScore = 0;
    private static short lastSlide = 0;
    private static boolean animFlag = true;
    private static byte backgroundId = 0;
    private static byte difficultyIndex = 0;
    private static int detailOffset = 500000;
    private static short[] bonusWeights = new short[]{ (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)0, (short)32, (short)64, (short)128, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800 };
    private static short[] bonusSteps = new short[]{ (short)0, (short)32, (short)64, (short)128 };
    private static short[][] offsetTable = new short[][]{ { (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)0, (short)800, (short)32, (short)800, (short)0, (short)800, (short)32, (short)800, (short)32, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800 }, { (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)0, (short)800, (short)32, (short)800, (short)32, (short)800, (short)0, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800 }, { (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)32, (short)800, (short)32, (short)800, (short)0, (short)800, (short)32, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800 }, { (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)0, (short)800, (short)0, (short)800, (short)32, (short)800, (short)0, (short)800, (short)32, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800 }, { (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)32, (short)800, (short)32, (short)800, (short)32, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800 } };
    private static short[][] offsetTable2 = new short[][]{ { (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)0, (short)800, (short)32, (short)800, (short)0, (short)800, (short)32, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800 }, { (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)0, (short)800, (short)0, (short)800, (short)0, (short)800, (short)32, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800 }, { (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)0, (short)800, (short)32, (short)800, (short)32, (short)800, (short)32, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800 }, { (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)32, (short)800, (short)32, (short)800, (short)0, (short)800, (short)0, (short)800, (short)32, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800 }, { (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800, (short)0, (short)800, (short)32, (short)800, (short)0, (short)800, (short)32, (short)800, (short)0, (short)800, (short)800, (short)800, (short)800, (short)800, (short)800 } };
    private static byte aiTimer = 0;
    private static boolean animDone = false;
    private static boolean animActive = false;
    private static boolean redraw = true;
    private static String messageText = null;
    private static String helpText = null;
    private static byte menuCursor = 0;
    private static int bonusTime = 0;
    private static boolean animating2 = false;
    private static int cursorIndex = 0;
    private static SoundPlayer soundPlayer = null;
    private static SoundPlayer failedSound = null;
    private static SoundPlayer alarmSound = null;
    private Image[] pieceImages;
    private Image crosshairImage;
    private Image arrowImage;
    private Image effectImage;
    private Image dustImage;
    private Image blowImage;
    private Image backgroundImage;
    private Image backgroundImage2;
    private Image logoImage;
    private Image buttonImage;
    private Image arrowImage2;
    private Image stripeImage;
    private Image borderImage;
    private Image fogImage;
    public static Board currentLevel = null;
    public static byte[] saveBuffer = new byte[1000];
    public static byte[] loadBuffer = new byte[1000];
    public static Board pathPoints = null;
    public static int idleTicks = 0;
    public static int comboTimer = 0;
    public static int menuIndex = 0;
    private static byte optionA = -1;
    private static byte optionB = -1;
    private static byte optionC = -1;
    private static boolean bonusShown = false;
    private static int countA = 0;
    private static int countB = 0;
    private static int countC = 0;

    static {
        byte[] zeroBytes = {0, 0, 0, 0, 0, 0, 0, 0};
        byte[][] rightLeaningOffsets = {{0, -2}, {1, -1}, {-2, 0}, {0, 0}, {1, 1}, {0, 2}};
        byte[][] leftLeaningOffsets = {{0, -2}, {-1, -1}, {0, 0}, {-1, 1}, {0, 2}, {-2, 0}};
        byte[][] bentOffsets = {{-1, -1}, {0, -1}, {-2, 0}, {0, 0}, {1, 1}, {0, 2}};
        byte[][] crossOffsets = {{0, -2}, {1, -1}, {-1, 0}, {2, 0}, {0, 1}, {0, 2}};
        byte[][] spreadOffsets = {{0, -1}, {-2, 0}, {2, 0}, {1, 0}, {-1, 1}, {1, 1}};
        byte[][] zigzagOffsets = {{-2, 1}, {-1, 0}, {0, 1}, {1, 0}, {2, 1}};
        byte[][] zagzigOffsets = {{-2, 0}, {-1, 1}, {0, 0}, {1, 1}, {2, 0}};
    }

    private void loadLevel(byte level) {
        String path = "/campaign/level" + level + ".dat";
        int skipA = 0;
        int skipB = 0;
        int bytesRead = 0;

        // Any exception ends loading silently. Arrays and sizes assigned before it keep their new
        // values, and units keeps whatever it held if the failure comes before it is rebuilt.
        try {
            InputStream in;
            // menuState picks the folder: -3 is time attack, 0, 2 and 3 are net, anything else
            // stays campaign. It must be set before this method runs.
            switch (menuState) {
                case -3:
                    path = "/timeattack/level" + level + ".dat";
                    break;
                case 0:
                case 2:
                case 3:
                    path = "/net/level" + level + ".dat";
                    break;
            }

            in = Runtime.getRuntime().getClass().getResourceAsStream(path);
            // Rows and cols are held as bytes, so a header value above 127 turns negative and the
            // array allocation below throws.
            byte rows = (byte)in.read();
            byte cols = (byte)in.read();
            // After the two header bytes the file holds three layers of rows*cols bytes each
            // (tiles, cellFlags, cellOwners) and one trailing background byte, hence
            // rows*cols*3+1. A 10x20 map needs 601 bytes.
            byte[] data = new byte[rows * cols * 3 + 1];

            int value;
            // Reads to end of stream. A file longer than data.length throws here. A shorter one
            // leaves the tail zero, so backgroundId reads 0.
            while ((value = in.read()) != -1) {
                data[bytesRead++] = (byte)value;
            }

            addTicks();
            tiles = new byte[rows][cols];
            cellFlags = new byte[rows][cols];
            cellOwners = new byte[rows][cols];
            addTicks();
            mapRows = rows;
            mapCols = cols;
            addTicks();
            cellCosts = new short[rows * cols];
            addTicks();
            cellCounters = new short[rows * cols];
            addTicks();
            visited = new boolean[rows * cols];
            addTicks();
            cellFlags2 = new byte[rows][cols];

            byte rowIdx = 0;
            byte row0;
            byte colIdx;
            byte col0;
            while (rowIdx < mapRows) {
                row0 = rowIdx;
                colIdx = 0;

                while (colIdx < mapCols) {
                    col0 = colIdx;
                    cellFlags2[row0][col0] = 0;
                    colIdx++;
                }
                rowIdx++;
            }

            // the three layers are stored column by column
            byte tileRow = 0;
            byte tileCol = 0;

            // tileRow counts up to mapRows, then the column advances and the value goes to row 0
            // with the next row set to 1. With rows=2 and cols=3, data[0..5] fill
            // (0,0),(1,0),(0,1),(1,1),(0,2),(1,2).
            for (int i = 0; i < rows * cols; i++) {
                byte nextRow;

                if (tileRow < mapRows) {
                    tiles[tileRow][tileCol] = data[i];
                    nextRow = (byte)(tileRow + 1);
                } else {
                    tileCol++;
                    tiles[0][tileCol] = data[i];
                    nextRow = 1;
                }
                tileRow = nextRow;
            }

            addTicks();
            row0 = 0;
            colIdx = 0;
            // cellFlags take indices rows*cols up to 2*rows*cols-1 and owners start here. For
            // 10x20 that is flags 200..399, owners 400..599 and the background byte at 600.
            int ownersStart = rows * cols + rows * cols;

            int index;
            byte nextFlagRow;
            for (index = rows * cols; index < ownersStart; index++) {
                if (row0 < mapRows) {
                    cellFlags[row0][colIdx] = data[index];
                    nextFlagRow = (byte)(row0 + 1);
                } else {
                    colIdx++;
                    cellFlags[0][colIdx] = data[index];
                    nextFlagRow = 1;
                }
                row0 = nextFlagRow;
            }

            addTicks();
            row0 = 0;
            colIdx = 0;

            // Stops one short of the end so the last byte is left for backgroundId.
            for (index = ownersStart; index < data.length - 1; index++) {
                byte nextOwnRow;

                if (row0 < mapRows) {
                    cellOwners[row0][colIdx] = data[index];
                    nextOwnRow = (byte)(row0 + 1);
                } else {
                    colIdx++;
                    cellOwners[0][colIdx] = data[index];
                    nextOwnRow = 1;
                }
                row0 = nextOwnRow;
            }

            backgroundId = data[data.length - 1];
            addTicks();
            in.close();
            // The array is sized by countTerrainTiles() before the loop fills it, one slot per
            // cell the loop keeps.
            this.units = new Tile[countTerrainTiles()];
            int unitIndex = 0;

            for (byte row = 0; row < mapRows; row++) {
                for (byte col = 0; col < mapCols; col++) {
                    // Cells flagged 127 get no entry. Cells flagged 17 become structures. Every
                    // other flag becomes a unit of that code.
                    if (cellFlags[row][col] == 127 || cellFlags[row][col] == 17) {
                        if (cellFlags[row][col] == 17) {
                            // Only codes 54 to 60 get their own value (54 gives 25, 55 gives 35,
                            // 56 to 59 give 30, 60 gives 45). The other listed codes and all
                            // unlisted ones take 1.
                            switch (tiles[row][col]) {
                                case 40:
                                case 41:
                                case 48:
                                case 49:
                                case 61:
                                case 62:
                                case 63:
                                default:
                                    this.units[unitIndex++] = Tile.createStructure(cellOwners[row][col], row, col, (byte)1);
                                    break;
                                case 54:
                                    this.units[unitIndex++] = Tile.createStructure(cellOwners[row][col], row, col, (byte)25);
                                    break;
                                case 55:
                                    this.units[unitIndex++] = Tile.createStructure(cellOwners[row][col], row, col, (byte)35);
                                    break;
                                case 56:
                                    this.units[unitIndex++] = Tile.createStructure(cellOwners[row][col], row, col, (byte)30);
                                    break;
                                case 57:
                                    this.units[unitIndex++] = Tile.createStructure(cellOwners[row][col], row, col, (byte)30);
                                    break;
                                case 58:
                                    this.units[unitIndex++] = Tile.createStructure(cellOwners[row][col], row, col, (byte)30);
                                    break;
                                case 59:
                                    this.units[unitIndex++] = Tile.createStructure(cellOwners[row][col], row, col, (byte)30);
                                    break;
                                case 60:
                                    this.units[unitIndex++] = Tile.createStructure(cellOwners[row][col], row, col, (byte)45);
                                    break;
                            }
                        }
                    } else {
                        this.units[unitIndex++] = Tile.createUnit(cellFlags[row][col], cellOwners[row][col], row, col);
                    }
                }
            }

            addTicks();
        } catch (Exception ignored) {
        }
    }

    private void saveState() {
        int soundValue = soundOn ? 1 : 0;
        int hintsValue = hintsOn ? 1 : 0;
        int animatingValue = animating ? 1 : 0;
        // Each value is identified only by its position in this array. Booleans are stored as 1 or
        // 0.
        this.saveRecord(new int[] { 20070213, stage, currentPhase, soundValue, hintsValue, animatingValue,
                        animStep, optionA, optionB, optionC, lives, lightCount, heavyCount, aiLevel, phase });
    }

    private void resetState() {
        frameCount = 0;
        baseY = 0;
        paused = false;
        gameOver = false;
        bonusShown = false;
        charWidth = 0;
        highScore = 0;
        lastSlide = 0;
        idleTicks = 0;
        menuCursor = 0;
        score = 0;
        // anchorX restarts at 1, not 0.
        anchorX = 1;
        boardSize = 0;
        bonusActive = false;
        ended = false;
        animating2 = false;
        cellCol = 0;
        cellRow = 0;
        pixelX = 0;
        pixelY = 0;
        offsetX = 0;
        offsetY = 0;
        selectedIndex = -1;
        dirty = false;
        paused2 = false;
        messageText = null;
        message = null;
        animDone = false;
        animActive = false;
        // Fresh boards replace those left from the previous level.
        pathPoints = new Board();
        currentLevel = new Board();
    }

    private void loadBackground() {
        try {
            // Any id outside 0 to 2 falls back to the jungle image, the same as 1. If loading
            // fails, the previous backgroundImage stays.
            switch(backgroundId) {
            case 0:
                backgroundImage = Image.createImage("/sys/n7650/desert.png");
                break;
            case 1:
                backgroundImage = Image.createImage("/sys/n7650/jungle.png");
                break;
            case 2:
                backgroundImage = Image.createImage("/sys/n7650/winter.png");
                break;
            default:
                backgroundImage = Image.createImage("/sys/n7650/jungle.png");
            }
        } catch (Exception ignored) {
        }
    }


    private void startLevel(byte level, byte menuMode) {
        try {
            // Order matters: state is reset first, then menuState is set because loadLevel reads
            // it for the folder, then loadLevel sets mapRows, mapCols and backgroundId, which the
            // following lines use.
            this.clearState();
            this.resetState();
            menuState = menuMode;
            this.loadLevel(level);
            this.loadBackground();
            (new String[1])[0] = super.texts[142];
            // Each cell is 32 pixels, so 20 rows give 640. Width comes from rows and height from
            // cols, as the field comments state.
            mapPixelWidth = mapRows * 32;
            mapPixelHeight = mapCols * 32;
            actionQueue = new Board(1);
            new Board(1);
            actionList = new Board(1);
            boardState = new Board(1);
            boardState.add((byte)28);
            boardState.add((byte)14);
            boardState.add((byte)127);
            boardState.add((byte)10);
            if (soundOn && soundPlayer != null) {
                soundPlayer.play();
            }

            // Reached only if nothing above threw, so a failed load keeps the previous state
            // value.
            super.state = 2;
        } catch (Exception ignored) {
        }

    }

    /**
     * True for the 22 listed codes. The left-band placement rejects these codes.
     */
    private static boolean isBlankTile(byte tile) {
        if (tile != 32 && tile != 9 && tile != 29 && tile != 13 && tile != 15 && tile != 14 && tile != 26 && tile != 20 && tile != 23
                && tile != 12 && tile != 2 && tile != 4 && tile != 6 && tile != 8 && tile != 11 && tile != 16 && tile != 17 && tile != 19
                && tile != 22 && tile != 25 && tile != 28 && tile != 31) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Places count units in the left column band, then copies each code plus one into the right
     * band, then rebuilds units. The do-while loops end only once every unit is placed, so each
     * band needs at least count eligible cells.
     */
    private void placeInitialTiles(int count) {
        // Seeded from the clock, so each call gives a different layout.
        super.random = new Random(System.currentTimeMillis());
        int placed = 1;
        short nextId = 1;
        short sevenCount = 0;
        short tenCount = 0;
        Board pool = new Board(count);
        int placedB;

        do {
            for(placedB = 0; placedB < mapRows; ++placedB) {
                // The left band is columns 0 to mapCols/2-3. With mapCols 20 that is columns 0 to
                // 7, the right band is 12 to 19, and columns 8 to 11 never get units.
                for(int col = 0; col < mapCols / 2 - 2; ++col) {
                    byte tileId = (byte)(this.randomInt(30) + 1);
                    // A cell is taken with a 2-in-50 chance per pass if it is empty, the code is
                    // not blank and the terrain is 0 to 39. Codes 7 and 10 are allowed only while
                    // neither has been placed, so at most one of them appears.
                    if (this.randomInt(50) < 2 && placed <= count && cellFlags[placedB][col] == 127 && !isBlankTile(tileId) && inRange((int)tiles[placedB][col], 0, 39) && (sevenCount < 1 && tenCount < 1 || tileId != 7 && tileId != 10)) {
                        if (tileId == 7) {
                            ++sevenCount;
                        }

                        if (tileId == 10) {
                            ++tenCount;
                        }

                        cellFlags[placedB][col] = tileId;
                        // Owner ids run from 1 across both bands, so each placed unit gets a
                        // distinct id until the byte cast wraps past 127.
                        cellOwners[placedB][col] = (byte)(nextId++);
                        pool.add(tileId);
                        ++placed;
                    }
                }
            }
        } while(placed <= count);

        placedB = 0;

        // mirror the same units into the lower half of the map
        do {
            for(int row = 0; row < mapRows; ++row) {
                for(int col = mapCols / 2 + 2; col < mapCols; ++col) {
                    if (cellFlags[row][col] == 127 && placedB < pool.size && inRange((int)tiles[row][col], 0, 39) && this.randomInt(50) < 2) {
                        // The copy uses the left code plus one, so a 5 on the left appears as 6 on
                        // the right. Pool order keeps copies in the left band's scan order.
                        cellFlags[row][col] = (byte)(pool.get(placedB) + 1);
                        cellOwners[row][col] = (byte)(nextId++);
                        ++placedB;
                    }
                }
            }
        } while(placedB < pool.size);

        this.units = new Tile[this.countTerrainTiles()];
        short unitIndex = 0;

        for(byte rowA = 0; rowA < mapRows; ++rowA) {
            for(byte colA = 0; colA < mapCols; ++colA) {
                // Unlike loadLevel, cells flagged 17 get no entry here.
                if (cellFlags[rowA][colA] != 127 && cellFlags[rowA][colA] != 17) {
                    Tile[] unitArray = this.units;
                    short slot = unitIndex;
                    unitIndex = (short)(unitIndex + 1);
                    unitArray[slot] = Tile.createUnit(cellFlags[rowA][colA], cellOwners[rowA][colA], rowA, colA);
                }
            }
        }

    }

    /**
     * Fills the left band with up to limit units, capped by heavyCount, and the right band with up
     * to limit units, capped by lightCount, then rebuilds units. Each band needs enough eligible
     * cells for its do-while to end.
     */
    private void placeTilesByLimit(byte limit) {
        int placed1 = 1;
        short nextId = 1;
        byte cap1 = limit;
        short sevenCount = 0;
        short tenCount = 0;
        Board pool = new Board(cap1);
        // The cap only lowers the count. limit is at most 127, so heavyCount is then below it and
        // the byte cast keeps its value. With limit 60 and heavyCount 45, 45 units go left.
        if (limit > heavyCount) {
            cap1 = (byte)heavyCount;
        }

        int row;
        do {
            for(row = 0; row < mapRows; ++row) {
                for(int col = 0; col < mapCols / 2 - 2; ++col) {
                    // Codes here run from 1 to 31, one wider than in placeInitialTiles.
                    byte tile = (byte)(this.randomInt(31) + 1);
                    if (this.randomInt(50) < 2 && placed1 <= cap1 && cellFlags[row][col] == 127 && !isBlankTile(tile) && inRange((int)tiles[row][col], 0, 39) && (sevenCount < 1 && tenCount < 1 || tile != 7 && tile != 10)) {
                        if (tile == 7) {
                            ++sevenCount;
                        }

                        if (tile == 10) {
                            ++tenCount;
                        }

                        cellFlags[row][col] = tile;
                        cellOwners[row][col] = (byte)(nextId++);
                        pool.add(tile);
                        ++placed1;
                    }
                }
            }
        } while(placed1 <= cap1);

        placed1 = 1;
        short cuCount = 0;
        short cvCount = 0;
        // The right band counts again from 1 with its own cap, while nextId keeps climbing from
        // the left band.
        cap1 = limit;
        if (limit > lightCount) {
            cap1 = (byte)lightCount;
        }

        do {
            for(row = 0; row < mapRows; ++row) {
                for(int col = mapCols / 2 + 2; col < mapCols; ++col) {
                    byte itemId = (byte)(this.randomInt(31) + 1);
                    // Right-band codes must pass isFlyingUnitType and not be 17. Codes 8 and 11
                    // share the same one-only rule as 7 and 10 on the left.
                    if (this.randomInt(50) < 2 && placed1 <= cap1 && cellFlags[row][col] == 127 && isFlyingUnitType(itemId) && itemId != 17 && inRange((int)tiles[row][col], 0, 39) && (cuCount < 1 && cvCount < 1 || itemId != 8 && itemId != 11)) {
                        if (itemId == 8) {
                            ++cuCount;
                        }

                        if (itemId == 11) {
                            ++cvCount;
                        }

                        cellFlags[row][col] = itemId;
                        cellOwners[row][col] = (byte)(nextId++);
                        pool.add(itemId);
                        ++placed1;
                    }
                }
            }
        } while(placed1 <= cap1);

        this.units = new Tile[this.countTerrainTiles()];
        short unitIndex = 0;

        for(byte rowA = 0; rowA < mapRows; ++rowA) {
            for(byte colA = 0; colA < mapCols; ++colA) {
                if (cellFlags[rowA][colA] != 127 && cellFlags[rowA][colA] != 17) {
                    Tile[] unitArray = this.units;
                    short slot = unitIndex;
                    unitIndex = (short)(unitIndex + 1);
                    unitArray[slot] = Tile.createUnit(cellFlags[rowA][colA], cellOwners[rowA][colA], rowA, colA);
                }
            }
        }

    }

}
