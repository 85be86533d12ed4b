/*
 * Runs a turn-based grid battle game on a 176x208 canvas. A run loop calls frame about every 45
 * ms; frame bumps tick, runs updateState for the current state number under the inputs lock, and
 * then repaints through paintByState. Boards come either from level resources or from createMap,
 * and live in static byte grids indexed [x][y], where 127 marks an empty cell; units holds the
 * Tile pieces that those grids point at by id. Computer turns and scripted openings are byte
 * records appended to script and consumed by runScript, which paintByState calls every frame in
 * state 2. findPath's greedy best-first search serves movement, the move range display and the
 * computer's planning, and saveState with loadResources keeps the settings in one record.
 */
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas class extending BaseCanvas.
 * Canvas for a tile-and-unit board game. It runs a numbered state machine driven by updateState,
 * and it searches paths for units over a grid of mapRows by mapCols cells.
 */
public final class PuzzleCanvas extends BaseCanvas implements Runnable {
    // Board, script, resource and state fields.
    // --- Game engine vars ---
  /**
   * Board arrays are indexed [column][row]. 127 in cellUnitTypes and cellUnitIds marks an empty
   * cell.
   */
    private static byte[][] tiles = null;
    /**
     * Kind of the piece on each cell, 127 when the cell is empty and 17 for a structure.
     * loadLevel, the placement methods, animateUnitMove and removePiece keep it in step with
     * units.
     */
    private static byte[][] cellUnitTypes = null;
    /**
     * Id of the piece on each cell, 127 when empty. getUnit and unitExists resolve these ids
     * against units, so every value other than 127 is expected to name a live piece.
     */
    private static byte[][] cellUnitIds = null;
    /**
     * 1 hides a cell under fog and 0 shows it. createMap starts every cell at 1, loadLevel starts
     * every cell at 0, and clearFogAround only ever clears cells, so a cell stays visible once it
     * has been revealed.
     */
    private static byte[][] fogCells = null;
    /**
     * findPath scratch with one entry per cell at index x + y * mapRows. It holds the squared
     * distance to the goal, or Short.MAX_VALUE while no neighbour has reached the cell yet.
     */
    private static short[] cellCosts = null;
    /**
     * findPath's closed set: a cell is marked once it has been picked as the lowest-cost frontier
     * cell, and a marked cell's cost and predecessor are not overwritten again.
     */
    private static boolean[] visited = null;
    /**
     * For each cell, the flattened index of the cell findPath reached it from, or Short.MIN_VALUE
     * when no cell has. The backtrack from the goal stops at the first MIN_VALUE it meets.
     */
    private static short[] pathPredecessors = null;
    /**
     * 1 until the first-run sound question has been answered. It is saved as the record's last
     * value, and the end of the splash reads it to choose between the language or sound prompt and
     * the title.
     */
    private static byte firstRun = 1;
    /**
     * Read position in script during runScript. A handler that removes its own record moves it
     * back by the record's length, and a handler that has to wait sets it to script.size, which
     * ends the pass.
     */
    private static int scriptPos = 0;
    /**
     * Length of the first grid index (x). Every grid is allocated as [mapRows][mapCols], and
     * flattened cell indices use mapRows as the stride.
     */
    private static byte mapRows = 0;
    /**
     * Length of the second grid index (y); the cursor, the drawing loops and the range scans bound
     * their y values with it.
     */
    private static byte mapCols = 0;
    /**
     * Map number. It feeds the level resource name and the round banner, and it is saved with the
     * settings.
     */
    private static byte levelNumber = 0;
    /**
     * Only written to and restored from the settings record here.
     */
    private static byte stage = 1;
    /**
     * Only written to and restored from the settings record here.
     */
    private static byte aiLevel = 1;
    /**
     * Only written to and restored from the settings record here.
     */
    private static int lives;
    /**
     * Points from removing second-side pieces while menuState is at or below 1; the summary
     * screens show it.
     */
    private static int score;
    /**
     * War count for the second side. It caps how many right-band units placeWarUnits places, and
     * it drops by one for each second-side code removed while menuState is -4.
     */
    private static short enemyReserve;
    /**
     * War count for the first side: it caps the left band in placeWarUnits and drops by one for
     * each other removal in menuState -4.
     */
    private static short playerReserve;
    /**
     * Reserve value taken when the current war battle started. Abandoning and leaving the battle
     * summary both copy it back into enemyReserve.
     */
    private static short savedEnemyReserve;
    /**
     * Reserve value taken when the current war battle started; it is copied back into
     * playerReserve in the same places as savedEnemyReserve.
     */
    private static short savedPlayerReserve;
    /**
     * When true in modes at or below 1, paintTimerOverlay counts turnClock down and ends the
     * battle as lost at zero. resetState clears it.
     */
    private static boolean timerEnabled;
    /**
     * Picks which of texts[147] and texts[148] paintTimerOverlay labels the turn with in mode 3;
     * resetState sets it to 0.
     */
    private static byte activeSide;
    /**
     * Round counter. advanceTurn raises it when the first side hands over, and 14 records run
     * their command only once it has reached their threshold.
     */
    private static byte turnNumber;
    /**
     * Queue of byte records waiting to be played; runScript describes the record layouts.
     */
    private Board script;
    /**
     * False during the setup pass. runScript sets it after the mode-2 pass, and from then on every
     * pass first checks whether either side has run out of pieces.
     */
    private boolean checkOutcome;
    /**
     * All pieces of the current battle. removePiece nulls a removed piece's slot instead of
     * compacting the array, so every loop over it skips null entries.
     */
    private Tile[] units;
    /**
     * Set by endBattle. It stops runScript's loop and makes drawRoundResult show the final result
     * instead of the round text.
     */
    private boolean ended;
    /**
     * A nonzero value skips the score for the next removal; removePiece clears it on every call.
     */
    private static byte skipKillScore;
    /**
     * Id of the piece the player has selected, or -1 when no piece is selected.
     */
    private byte selectedUnitId;
    /**
     * True while a piece is selected and a tap on the board acts on its behalf.
     */
    private boolean unitSelected;
    /**
     * When set, the cursor is hidden, canAutoEndTurn returns false and planComputerTurn leaves out
     * the 25 end marker.
     */
    private static boolean gameOver;
    /**
     * Index into Tile.languages of the current text file; it is saved with the settings.
     */
    private static int languageIndex;
    private static boolean soundOn;
    private static boolean vibrationOn = true;
    private static boolean animationsOn = true;
    /**
     * Set from the flag byte of a 37 record; nothing in this class reads it.
     */
    private static boolean bonusActive = false;
    /**
     * Number of rain or snow marks drawWeather draws per frame. It is set by 37 records, and at
     * 100 or more theme 1 also pulses.
     */
    private static byte weatherDropCount;
    /**
     * Ids of second-side pieces, added by the mode-2 pass from encodeMoves' 6 records. removePiece
     * takes ids out; noEnemyInQueue and isTargeted read it.
     */
    private Board actionQueue;
    /**
     * Second-side ids the computer plans moves for, filled from 35 records. actUnit and
     * handleRetreat test membership, and moveAndAttack drops a unit that has no ally to regroup
     * with.
     */
    private Board actionList;
    /**
     * Camera scroll in pixels from the board's left edge; paintCursor changes it in 8 px steps.
     */
    public static int offsetX;
    /**
     * Camera scroll in pixels from the board's top edge; paintCursor changes it in 8 px steps.
     */
    public static int offsetY;
    /**
     * Cap on how many columns the draw loops paint. Seven 32 px columns span 224 px, enough for
     * the 176 px screen with partial cells at both edges.
     */
    private static byte visibleTilesX;
    /**
     * Cap on how many rows the draw loops paint. Eight 32 px rows span 256 px, enough for the 208
     * px screen when it is scrolled mid-cell.
     */
    private static byte visibleTilesY;
    /**
     * Board width in pixels, mapRows times 32; paintCursor stops scrolling right at this edge.
     */
    private static int mapPixelWidth;
    /**
     * Board height in pixels, mapCols times 32; paintCursor stops scrolling down at this edge.
     */
    private static int mapPixelHeight;
    /**
     * Cursor cell, first index.
     */
    private static byte cursorX;
    /**
     * Cursor cell, second index.
     */
    private static byte cursorY;
    /**
     * Cursor position on the screen, eased by paintCursor toward cursorX * 32 - offsetX. Most
     * input waits until cursorPixelX + offsetX equals cursorX * 32, meaning the cursor has settled
     * on its cell.
     */
    private static int cursorPixelX;
    /**
     * Vertical partner of cursorPixelX, eased toward cursorY * 32 - offsetY by paintCursor.
     */
    private static int cursorPixelY;
	// position of the text flying upward during a hit
	private static int floatingTextX;
    /**
     * Baseline of the floating label. Each paint that draws the label lowers this value by one,
     * which moves the label up, until it reaches floatingTextStopY.
     */
    private static int floatingTextY;
	/**
	 * Height at which the floating label stops: 0 in the battle close-up and 66 in the repair
	 * close-up.
	 */
	private static int floatingTextStopY;
	/**
	 * Sprite index for the acting piece in a close-up. It starts as the piece's type and is
	 * swapped for a defending frame when the piece is defending.
	 */
	private static int attackerSprite;
    /**
     * Sprite index for the target in a close-up, set the same way as attackerSprite.
     */
    private static int targetSprite;
	/**
	 * Id of the acting piece in the current close-up.
	 */
	private static byte attacker;
    /**
     * Id of the target in the current close-up; animateDestruction removes this piece when its hp
     * is at 0 or below.
     */
    private static byte targetUnitId;
    /**
     * Label rising from a hit or a heal, such as "-6" or "+3", or a kill's score; null hides it.
     */
    private static String floatingText;
    /**
     * Index of the current x byte in route during the move animation. It steps by 2 because route
     * holds x,y pairs.
     */
    private static int routeStep;
    /**
     * Id of the piece animateUnitMove is moving; reset to 0 when the move ends.
     */
    private static byte movingUnitId;
    /**
     * First index of the cell the moving piece left; animateUnitMove empties this cell when the
     * move ends.
     */
    private static byte moveStartRow = 0;
    /**
     * Second index of the cell the moving piece left.
     */
    private static byte moveStartCol = 0;
    /**
     * Game mode. At or below 1 the computer plays the second side (0 is the random vs-computer
     * game), 2 swaps the pieces between two players each turn, and -4 is the war with reserves.
     */
    private static byte menuState;
    /**
     * Kill points for the side that was moving, while menuState is 2 and playerTurn is true.
     */
    private static short player1Score = 0;
    /**
     * Kill points while menuState is 2 and playerTurn is false.
     */
    private static short player2Score;
    /**
     * True while the first side may act. advanceTurn flips it, and a 36 record sets it to hand
     * control back after a computer turn.
     */
    private static boolean playerTurn;
    /**
     * 0, 1 or 2 picks the terrain sheet, the gradient, the weather kind and the palette colours.
     * loadLevel reads it from the level file's last byte, and the random map screens take it from
     * the menu.
     */
    private static byte terrainTheme;
    /**
     * 0, 1 or 2 picks the turn clock length in resetTurnClock; it is set from the board size.
     */
    private static byte mapSizeIndex;
    /**
     * Countdown in paints. paintTimerOverlay takes one off per paint and divides by 22 to show
     * seconds.
     */
    private static int turnClock;
	// --- Animation variables ---
    private static short[] blowFrames = new short[]{ 800, 800, 800, 800, 800, 800, 0, 32, 64, 128, 800, 800, 800, 800, 800, 800 };
    /**
     * Four x offsets into hitImage. drawBattle plays them three times, once for each hitStage from
     * 0 to 2, at three positions around the target.
     */
    private static short[] hitFrames = new short[]{ 0, 32, 64, 128 };
    /**
     * Five rows of x offsets into attackImage for attacks by sprites 17 to 36; effectIndex picks
     * the row. The rows differ in length, and playback ends at the end of the row in use.
     */
    private static short[][] attackFramesHigh = new short[][]{ { 800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32, 800, 0, 800, 32, 800, 32, 800, 800, 800, 800, 800, 800 }, { 800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32, 800, 32, 800, 0, 800, 800, 800, 800, 800, 800 }, { 800, 800, 800, 800, 800, 800, 800, 800, 800, 32, 800, 32, 800, 0, 800, 32, 800, 800, 800, 800, 800, 800 }, { 800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 0, 800, 32, 800, 0, 800, 32, 800, 800, 800, 800, 800, 800 }, { 800, 800, 800, 800, 800, 800, 800, 800, 800, 32, 800, 32, 800, 32, 800, 800, 800, 800, 800, 800 } };
    /**
     * Five rows of x offsets into attackImage for attacks by sprites 1 to 16, chosen and played
     * the same way as attackFramesHigh.
     */
    private static short[][] attackFramesLow = new short[][]{ { 800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32, 800, 0, 800, 32, 800, 800, 800, 800, 800, 800 }, { 800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 0, 800, 0, 800, 32, 800, 800, 800, 800, 800, 800 }, { 800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32, 800, 32, 800, 32, 800, 800, 800, 800, 800, 800 }, { 800, 800, 800, 800, 800, 800, 800, 800, 800, 32, 800, 32, 800, 0, 800, 0, 800, 32, 800, 800, 800, 800, 800, 800 }, { 800, 800, 800, 800, 800, 800, 800, 800, 800, 0, 800, 32, 800, 0, 800, 32, 800, 0, 800, 800, 800, 800, 800, 800 } };
  /**
   * Frame index into blowFrames for the blow strip.
   */
	private static byte frameIndex;
    /**
     * Set when the attack strip has played. drawBattle then plays the hit burst,
     * animateDestruction the blow strip, and handleCommand holds further attack records back
     * meanwhile.
     */
    private static boolean animDone;
	/**
	 * True from tryAttack until drawBattle has played the last entry of the attack strip.
	 */
	private static boolean attackPhase;
    /**
     * Cleared while animations play, which hides the crosshair; paintSelection also reads it
     * before drawing the selection mark.
     */
    private static boolean cursorVisible = true;
    /**
     * Result text set by endBattle; paintMatchSummary falls back to texts[131] when it is null.
     */
    private static String messageText;
    /**
     * Body text for the scrolling text screen, state 69.
     */
    private static String helpText = null;
    /**
     * Scroll offset passed to drawText by the scrolling screens, and the round counter's text
     * pages.
     */
    private static byte textScroll;
    /**
     * Value drawText returned for the last scrolling text. A negative value lets key 1 scroll
     * forward and draws the lower marker.
     */
    private static int textOverflow;
    /**
     * Outcome flag read by the banner and the summary screens, and by drawRoundResult to choose
     * the win or lose tune.
     */
    private static boolean battleWon;
	/**
	 * Row of attackFramesLow or attackFramesHigh used by the next attack; drawBattle picks a new
	 * one with randomInt(5) after each hit.
	 */
	private static int effectIndex;
    /**
     * Looping music. It stays null when SoundPlayer.create gives no player, and every use checks
     * for that.
     */
    private static SoundPlayer soundPlayer;
	/**
	 * Tune played after a lost battle when sound is on.
	 */
	private static SoundPlayer losePlayer;
	/**
	 * Tune played after a won battle when sound is on.
	 */
	private static SoundPlayer winPlayer;

	//--- Image variables ---
    private Image[] pieceImages;
    /**
     * One sheet for the cursor, the selection mark, the range overlays and the structures; the x
     * offset a draw call uses picks the part that shows in the 32 px clip.
     */
    private Image crosshairImage;
    /**
     * Sheet for the acted marker, the status bar icons and the bar's end caps; its height is also
     * used as the icon size.
     */
    private Image arrowImage;
	private Image attackImage;
    private Image dustImage;
	private Image hitImage;
    private Image terrainImage;
    private Image backdropImage;
    private Image logoImage;
    private Image splashImage1;
    private Image splashImage2;
	private Image stripeImage;
    private Image borderImage;
    private Image fogImage;
    /**
     * Flattened x,y byte pairs of findPath's last result, from the first step to the goal. It is
     * empty when the goal is unreachable or is the start cell.
     */
    public static Board route;
    /**
     * routeStepDx and routeStepDy hold per-step dx and dy from findPath, written from the goal back
     * to the start. Each needs room for the longest possible route.
     */
    public static byte[] routeStepDx = new byte[1000];
    /**
     * Partner of routeStepDx, holding the y part of each step.
     */
    public static byte[] routeStepDy = new byte[1000];
    /**
     * x,y pairs the selected piece may move to, built by computeMoveRange. drawSelection overlays
     * them and containsPair checks taps against them.
     */
    public static Board reachableCells;
    /**
     * Reset by resetState; nothing here reads it.
     */
    public static int idleTicks = 0;
    /**
     * x of the sliding logo in the title animation; it starts at 176, the right edge, and drops 16
     * per paint.
     */
    public static int logoSlideX;
    /**
     * Left edge of the logo's lower band while paintTitleAnimation reveals it.
     */
    public static int logoRevealX = 0;
    /**
     * Saved and restored with the settings record.
     */
    private static byte optionA = -1;
    private static byte optionB = -1;
    private static byte optionC = -1;
    /**
     * Set when the end-turn prompt is answered with no, which stops canAutoEndTurn from asking
     * again. A move, attack, repair, heal or the next turn clears it.
     */
    private static boolean endTurnDeclined;
	/**
	 * Which of the three hit bursts drawBattle is playing; 3 means all three are done.
	 */
	private static int hitStage;
	/**
	 * tick at which the current timed screen began. The screens compare tick with it plus 22, 44,
	 * 66 or 88 to move from step to step.
	 */
	private static int phaseStartTick;
    /**
     * tick at which the battle close-up began, and in theme 1 the start of a lightning pulse.
     */
    private static int effectStartTick;

    /**
     * Reads level resource `level` into the grids and builds units from it. menuState picks the
     * folder: -3 takes timeattack, 0, 2 and 3 take net, and any other value keeps campaign. Any
     * exception, including a missing resource, is caught and ignored, and whatever had been set up
     * to that point stays in place.
     */
    private void loadLevel(byte level) {
        // Default folder; the switch below replaces it for the modes that use another one.
        String path = "/campaign/level" + level + ".dat";
        int bytesRead = 0;

        try {
            InputStream in;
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
            // Header: the first byte becomes mapRows and the second mapCols. Each is cast to byte,
            // so a value above 127 would come out negative.
            byte rows = (byte)in.read();
            byte cols = (byte)in.read();
            // After the two header bytes the file holds three layers of rows*cols bytes each
            // (tiles, cellUnitTypes, cellUnitIds) and one trailing background byte, hence
            // rows*cols*3+1. A 10x20 map needs 601 bytes.
            byte[] data = new byte[rows * cols * 3 + 1];

            // value stays an int so that the -1 end marker can be told apart from a data byte of
            // 255.
            int value;
            // Reads to end of stream. A file longer than data.length throws here. A shorter one
            // leaves the tail zero, so terrainTheme reads 0.
            while ((value = in.read()) != -1) {
                data[bytesRead++] = (byte)value;
            }

            addTicks();
            tiles = new byte[rows][cols];
            cellUnitTypes = new byte[rows][cols];
            cellUnitIds = new byte[rows][cols];
            addTicks();
            mapRows = rows;
            mapCols = cols;
            addTicks();
            cellCosts = new short[rows * cols];
            addTicks();
            pathPredecessors = new short[rows * cols];
            addTicks();
            visited = new boolean[rows * cols];
            addTicks();
            fogCells = new byte[rows][cols];

            // Every cell of a loaded level starts visible.
            byte rowIdx = 0;
            byte layerRow;
            byte colIdx;
            while (rowIdx < mapRows) {
                colIdx = 0;

                while (colIdx < mapCols) {
                    fogCells[rowIdx][colIdx] = 0;
                    colIdx++;
                }
                rowIdx++;
            }

            // the three layers are stored column by column
            byte tileRow = 0;
            byte tileCol = 0;

            // Byte i lands at tiles[i % rows][i / rows]: the first index runs fastest, and when it
            // reaches rows it wraps to 0 while the second index moves on. With rows 10, byte 13
            // goes to [3][1].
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
            layerRow = 0;
            colIdx = 0;
            // cellUnitTypes take indices rows*cols up to 2*rows*cols-1 and owners start here. For
            // 10x20 that is flags 200..399, owners 400..599 and the background byte at 600.
            int ownersStart = rows * cols + rows * cols;

            int index;
            byte nextFlagRow;
            // Same walk as the tile layer, with index offset by rows*cols, so data[rows*cols + i]
            // goes to cellUnitTypes[i % rows][i / rows].
            for (index = rows * cols; index < ownersStart; index++) {
                if (layerRow < mapRows) {
                    cellUnitTypes[layerRow][colIdx] = data[index];
                    nextFlagRow = (byte)(layerRow + 1);
                } else {
                    colIdx++;
                    cellUnitTypes[0][colIdx] = data[index];
                    nextFlagRow = 1;
                }
                layerRow = nextFlagRow;
            }

            addTicks();
            layerRow = 0;
            colIdx = 0;

            // Stops one short of the end so the last byte is left for terrainTheme.
            for (index = ownersStart; index < data.length - 1; index++) {
                byte nextOwnRow;

                if (layerRow < mapRows) {
                    cellUnitIds[layerRow][colIdx] = data[index];
                    nextOwnRow = (byte)(layerRow + 1);
                } else {
                    colIdx++;
                    cellUnitIds[0][colIdx] = data[index];
                    nextOwnRow = 1;
                }
                layerRow = nextOwnRow;
            }

            // The single byte after the three layers selects the theme for loadBackground and the
            // palettes.
            terrainTheme = data[data.length - 1];
            addTicks();
            in.close();
            // The array is sized by countUnitCells() before the loop fills it, one slot per
            // cell the loop keeps.
            this.units = new Tile[countUnitCells()];
            int unitIndex = 0;

            // Cells whose type is 127 stay empty. Type 17 becomes a structure whose last argument
            // depends on the tile under it, and any other type becomes a unit with the cell's id.
            for (byte row = 0; row < mapRows; row++) {
                for (byte col = 0; col < mapCols; col++) {
                    if (cellUnitTypes[row][col] == 127 || cellUnitTypes[row][col] == 17) {
                        if (cellUnitTypes[row][col] == 17) {
                            // The tile code picks the structure's last argument: 25 for 54, 35 for
                            // 55, 30 for 56 to 59, 45 for 60, and 1 for every other code, the
                            // listed 40, 41, 48, 49 and 61 to 63 included. drawHealthBar divides
                            // by the same values per tile.
                            switch (tiles[row][col]) {
                                case 40:
                                case 41:
                                case 48:
                                case 49:
                                case 61:
                                case 62:
                                case 63:
                                default:
                                    this.units[unitIndex++] = Tile.createStructure(cellUnitIds[row][col], row, col, (byte)1);
                                    break;
                                case 54:
                                    this.units[unitIndex++] = Tile.createStructure(cellUnitIds[row][col], row, col, (byte)25);
                                    break;
                                case 55:
                                    this.units[unitIndex++] = Tile.createStructure(cellUnitIds[row][col], row, col, (byte)35);
                                    break;
                                case 56:
                                    this.units[unitIndex++] = Tile.createStructure(cellUnitIds[row][col], row, col, (byte)30);
                                    break;
                                case 57:
                                    this.units[unitIndex++] = Tile.createStructure(cellUnitIds[row][col], row, col, (byte)30);
                                    break;
                                case 58:
                                    this.units[unitIndex++] = Tile.createStructure(cellUnitIds[row][col], row, col, (byte)30);
                                    break;
                                case 59:
                                    this.units[unitIndex++] = Tile.createStructure(cellUnitIds[row][col], row, col, (byte)30);
                                    break;
                                case 60:
                                    this.units[unitIndex++] = Tile.createStructure(cellUnitIds[row][col], row, col, (byte)45);
                                    break;
                            }
                        }
                    } else {
                        // Tile.createUnit is passed the type, the id and the cell, with the first
                        // index as row.
                        this.units[unitIndex++] = Tile.createUnit(cellUnitTypes[row][col], cellUnitIds[row][col], row, col);
                    }
                }
            }

            addTicks();
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes settings and war state as 15 ints through saveRecord. The order is fixed:
     * loadResources reads the values back by position and ignores a record whose first value
     * differs or that holds fewer than 15 values. Booleans are stored as 1 and 0.
     */
    private void saveState() {
        int soundValue = soundOn ? 1 : 0;
        int vibrationValue = vibrationOn ? 1 : 0;
        int animationsValue = animationsOn ? 1 : 0;
        // The first value is the fixed marker loadResources compares against; the values after it
        // follow the fields' order.
        this.saveRecord(new int[] { 20070213, stage, levelNumber, soundValue, vibrationValue, animationsValue,
                        languageIndex, optionA, optionB, optionC, lives, enemyReserve, playerReserve, aiLevel, firstRun });
    }

    /**
     * Puts the per-battle counters, the camera and the selection back to their starting values. It
     * leaves the grids, units and script alone; clearState and the level builders handle those.
     */
    private void resetState() {
        scriptPos = 0;
        activeSide = 0;
        timerEnabled = false;
        gameOver = false;
        endTurnDeclined = false;
        skipKillScore = 0;
        player1Score = 0;
        player2Score = 0;
        idleTicks = 0;
        textScroll = 0;
        score = 0;
        // turnNumber restarts at 1, not 0.
        turnNumber = 1;
        weatherDropCount = 0;
        bonusActive = false;
        ended = false;
        battleWon = false;
        cursorX = 0;
        cursorY = 0;
        cursorPixelX = 0;
        cursorPixelY = 0;
        offsetX = 0;
        offsetY = 0;
        selectedUnitId = -1;
        unitSelected = false;
        checkOutcome = false;
        messageText = null;
        floatingText = null;
        animDone = false;
        attackPhase = false;
        // New Board objects rather than clear, so any earlier move range or route is dropped.
        reachableCells = new Board();
        route = new Board();
    }

    /**
     * Loads terrainImage, the sheet that drawTerrain, the overview map and the close-ups cut 32 px
     * tiles out of.
     */
    private void loadBackground() {
        try {
            // Any id outside 0 to 2 falls back to the jungle image, the same as 1. If loading
            // fails, the previous terrainImage stays.
            switch(terrainTheme) {
            case 0:
                terrainImage = Image.createImage("/sys/n7650/desert.png");
                break;
            case 1:
                terrainImage = Image.createImage("/sys/n7650/jungle.png");
                break;
            case 2:
                terrainImage = Image.createImage("/sys/n7650/winter.png");
                break;
            default:
                terrainImage = Image.createImage("/sys/n7650/jungle.png");
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Prepares a battle on a stored map. It clears leftovers, sets the mode, loads the level,
     * sizes the map in pixels, creates fresh queues and seeds script with the opening records,
     * then enters play. Any exception is swallowed; if one is thrown before the last line,
     * currentState keeps its old value.
     */
    private void startLevel(byte level, byte menuMode) {
        try {
            // Order matters: state is reset first, then menuState is set because loadLevel reads
            // it for the folder, then loadLevel sets mapRows, mapCols and terrainTheme, which the
            // following lines use.
            this.clearState();
            // resetState follows clearState, so the new Board objects it creates for
            // reachableCells and route stand.
            this.resetState();
            menuState = menuMode;
            this.loadLevel(level);
            this.loadBackground();
            (new String[1])[0] = super.texts[142];
            mapPixelWidth = mapRows * 32;
            mapPixelHeight = mapCols * 32;
            actionQueue = new Board(1);
            new Board(1);
            actionList = new Board(1);
            script = new Board(1);
            // Opening records. 28 alone makes handleCommand show the round banner (state 28) once
            // play starts. The 14,127 header guards command 10, which ends the battle as lost with
            // texts[36] once turnNumber reaches 127.
            script.add((byte)28);
            script.add((byte)14);
            script.add((byte)127);
            script.add((byte)10);
            if (soundOn && soundPlayer != null) {
                soundPlayer.play();
            }

            // State 2 is play: paintByState runs runScript every frame and handleGameInput reads
            // the keys.
            super.currentState = 2;
        } catch (Exception ignored) {
        }

    }

    /**
     * True for the 22 listed codes, which neither placement method puts in the left band. The list
     * holds every code isSecondSideCode accepts except 34 and 36, plus 9, 12 to 16, 20, 23, 26, 29
     * and 32. Of the codes 1 to 31, only 1, 3, 5, 7, 10, 18, 21, 24, 27 and 30 pass.
     */
    private static boolean isBarredFromPlayerBand(byte code) {
        if (code != 32 && code != 9 && code != 29 && code != 13 && code != 15 && code != 14 && code != 26 && code != 20 && code != 23
                && code != 12 && code != 2 && code != 4 && code != 6 && code != 8 && code != 11 && code != 16 && code != 17 && code != 19
                && code != 22 && code != 25 && code != 28 && code != 31) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Scatters count pieces over the left band and count more over the right band, then rebuilds
     * units from the grids. The left band is second index 0 to mapCols / 2 - 3 and the right band
     * runs from mapCols / 2 + 2 to the end, so for size 10 the bands are 0..2 and 7..9 with four
     * empty columns between them. Sweeps repeat until each band's quota is met, so each band needs
     * enough empty cells on tiles 0 to 39.
     */
    private void placeRandomUnits(int count) {
        // Reseeding from the clock gives a different layout each call.
        super.random = new Random(System.currentTimeMillis());
        // placed starts at 1 and the loop runs while placed <= count, so exactly count pieces go
        // into the left band.
        int placed = 1;
        short nextId = 1;
        short sevenCount = 0;
        short tenCount = 0;
        Board pool = new Board(count);

        do {
            for(int row = 0; row < mapRows; ++row) {
                for(int col = 0; col < mapCols / 2 - 2; ++col) {
                    byte code = (byte)(this.randomInt(30) + 1);
                    // A code is taken when the 2-in-50 roll passes, the quota is still open, the
                    // cell is empty, the code is allowed on the left and the tile is 0 to 39.
                    // Codes 7 and 10 share one slot: once either has been placed, neither can be
                    // placed again.
                    if (this.randomInt(50) < 2 && placed <= count && cellUnitTypes[row][col] == 127 && !isBarredFromPlayerBand(code) && inRange(tiles[row][col], 0, 39) && (sevenCount < 1 && tenCount < 1 || code != 7 && code != 10)) {
                        if (code == 7) {
                            ++sevenCount;
                        }

                        if (code == 10) {
                            ++tenCount;
                        }

                        // Ids count up from 1 across both bands, so every placed piece gets its
                        // own id.
                        cellUnitTypes[row][col] = code;
                        cellUnitIds[row][col] = (byte)(nextId++);
                        // pool keeps the left band's codes in order; the right band copies them.
                        pool.add(code);
                        ++placed;
                    }
                }
            }
        } while(placed <= count);

        // The right band gets the same number of pieces. Each one is the matching left code plus
        // one, so 7 becomes 8 and 30 becomes 31, and every allowed left code plus one is a code
        // that isSecondSideCode accepts.
        int placedRight = 0;

        // mirror the same units into the lower half of the map
        do {
            for(int row = 0; row < mapRows; ++row) {
                for(int col = mapCols / 2 + 2; col < mapCols; ++col) {
                    // No code roll here: only the cell is tested, with the same 2-in-50 chance per
                    // sweep.
                    if (cellUnitTypes[row][col] == 127 && placedRight < pool.size && inRange(tiles[row][col], 0, 39) && this.randomInt(50) < 2) {
                        cellUnitTypes[row][col] = (byte)(pool.readByte(placedRight) + 1);
                        cellUnitIds[row][col] = (byte)(nextId++);
                        ++placedRight;
                    }
                }
            }
        } while(placedRight < pool.size);

        // The rebuild creates a Tile for every cell whose type is neither 127 nor 17, level pieces
        // included, so a structure cell gets no Tile from this method.
        this.units = new Tile[countUnitCells()];
        short unitIndex = 0;

        for(byte rowA = 0; rowA < mapRows; ++rowA) {
            for(byte colA = 0; colA < mapCols; ++colA) {
                if (cellUnitTypes[rowA][colA] != 127 && cellUnitTypes[rowA][colA] != 17) {
                    this.units[unitIndex++] = Tile.createUnit(cellUnitTypes[rowA][colA], cellUnitIds[rowA][colA], rowA, colA);
                }
            }
        }

    }

    /**
     * Fills the left band with up to limit units, capped by playerReserve, and the right band with
     * up to limit units, capped by enemyReserve, then rebuilds units. Each band needs enough
     * eligible cells for its do-while to end.
     */
    private void placeWarUnits(byte limit) {
        // placed starts at 1, so the left loop runs until cap pieces have gone in.
        int placed = 1;
        short nextId = 1;
        byte cap = limit;
        short sevenCount = 0;
        short tenCount = 0;
        Board pool = new Board(cap);
        // The cap only lowers the count. limit is at most 127, so playerReserve is then below it and
        // the byte cast keeps its value. With limit 60 and playerReserve 45, 45 units go left.
        if (limit > playerReserve) {
            cap = (byte)playerReserve;
        }

        int row;
        do {
            for(row = 0; row < mapRows; ++row) {
                for(int col = 0; col < mapCols / 2 - 2; ++col) {
                    // Codes here run from 1 to 31, one wider than in placeRandomUnits.
                    byte code = (byte)(this.randomInt(31) + 1);
                    // Same acceptance test as the left band of placeRandomUnits, with codes now
                    // drawn one wider.
                    if (this.randomInt(50) < 2 && placed <= cap && cellUnitTypes[row][col] == 127 && !isBarredFromPlayerBand(code) && inRange(tiles[row][col], 0, 39) && (sevenCount < 1 && tenCount < 1 || code != 7 && code != 10)) {
                        if (code == 7) {
                            ++sevenCount;
                        }

                        if (code == 10) {
                            ++tenCount;
                        }

                        cellUnitTypes[row][col] = code;
                        cellUnitIds[row][col] = (byte)(nextId++);
                        pool.add(code);
                        ++placed;
                    }
                }
            }
        } while(placed <= cap);

        // The right band draws its own codes instead of copying pool, capped by enemyReserve the
        // same way the left band is capped by playerReserve.
        placed = 1;
        short eightCount = 0;
        short elevenCount = 0;
        cap = limit;
        if (limit > enemyReserve) {
            cap = (byte)enemyReserve;
        }

        do {
            for(row = 0; row < mapRows; ++row) {
                for(int col = mapCols / 2 + 2; col < mapCols; ++col) {
                    byte code = (byte)(this.randomInt(31) + 1);
                    // Right-band codes must pass isSecondSideCode and not be 17. Codes 8 and 11
                    // share the same one-only rule as 7 and 10 on the left.
                    if (this.randomInt(50) < 2 && placed <= cap && cellUnitTypes[row][col] == 127 && isSecondSideCode(code) && code != 17 && inRange(tiles[row][col], 0, 39) && (eightCount < 1 && elevenCount < 1 || code != 8 && code != 11)) {
                        if (code == 8) {
                            ++eightCount;
                        }

                        if (code == 11) {
                            ++elevenCount;
                        }

                        cellUnitTypes[row][col] = code;
                        cellUnitIds[row][col] = (byte)(nextId++);
                        pool.add(code);
                        ++placed;
                    }
                }
            }
        } while(placed <= cap);

        // units is rebuilt from every non-empty cell except structures, as in placeRandomUnits.
        this.units = new Tile[countUnitCells()];
        short unitIndex = 0;

        for(byte rowA = 0; rowA < mapRows; ++rowA) {
            for(byte colA = 0; colA < mapCols; ++colA) {
                if (cellUnitTypes[rowA][colA] != 127 && cellUnitTypes[rowA][colA] != 17) {
                    this.units[unitIndex++] = Tile.createUnit(cellUnitTypes[rowA][colA], cellUnitIds[rowA][colA], rowA, colA);
                }
            }
        }

    }

    /**
     * Turn logic for the board. Computer turns are recorded as byte records in script:
     * 14,0,0,unit,row,col moves a unit; 7,unit,target attacks; 25, 28 and 36 are single bytes.
     * handleCommand then consumes them, with scriptPos as the read position.
     */
    private byte findWeakestPlayerUnitNear(byte centerRow, byte centerCol, byte radius) {
        // -1 means no first-side piece was found in the diamond.
        byte bestUnit = -1;
        byte bestCost = 127; // some high value
        int centerIndex = 0;
        int rowOffset = 0;
        // Scans a diamond of the given radius around the center cell
        for (byte col = (byte) (centerCol - radius); col <= (byte) (centerCol + radius); col++, rowOffset += (centerIndex) != 0 ? -1 : 1) {
            // Columns run from centerCol - radius to centerCol + radius, and each scans rows
            // within ±rowOffset. rowOffset grows by one per column until the centre column has
            // been scanned, then shrinks, which traces a diamond: with radius 2 the spans are 0,
            // 1, 2, 1, 0 around centerRow. The other diamond scans in this class follow the same
            // pattern.
            for (byte row = (byte) (centerRow - rowOffset); row <= (byte) (centerRow + rowOffset); row++) {
                if (row < mapRows && row >= 0 && col < mapCols && col >= 0) {
                    if (col == centerCol) {
                        centerIndex = 1;
                    }
                    if (unitExists(cellUnitIds[row][col])) {
                        // Only pieces whose enemy flag is false count, and the strict < keeps the
                        // first piece found when two have equal hp.
                        if (!getUnit(cellUnitIds[row][col]).enemy && getUnit(cellUnitIds[row][col]).hp < bestCost) {
                            bestUnit = cellUnitIds[row][col];
                            bestCost = getUnit(cellUnitIds[row][col]).hp;
                        }
                    }
                }
            }
        }
        return bestUnit;
    }

    /**
     * Plans a regroup for a computer unit: it moves toward the first same-side piece found within
     * 10 steps, then attacks the weakest first-side piece in range of the move's end. With no such
     * piece nearby, the unit is taken off actionList, so later passes do not treat it as listed.
     */
    private void moveAndAttack(byte unitId) {
        byte targetId;
        if ((targetId = findAllyNear(unitId, false)) != -1) {
            byte[] path;
            // computePath returns {-1, -1} when no closer open cell can be reached; then nothing
            // is recorded.
            if (((path = computePath(unitId, targetId)))[0] != -1 && path[1] != -1) {
                // Move record: a 14 header with threshold 0, which is due at once, followed by
                // command 0 with the unit, x and y. That makes six bytes; advanceTurn and
                // isOpenDestination recognise queued moves by this 14, 0, 0 prefix.
                script.add((byte) 14);
                script.add((byte) 0);
                script.add((byte) 0);
                script.add(unitId);
                script.add(path[0]);
                script.add(path[1]);
                byte bestUnitId;
                // The target is chosen around the destination, so it is what will be in range
                // after the move; tryAttack checks the range again when the record runs.
                if ((bestUnitId = findWeakestPlayerUnitNear(path[0], path[1], getUnit(unitId).range)) != -1) {
                    script.add((byte) 7);
                    script.add(unitId);
                    script.add(bestUnitId);
                }
            }
        } else {
            // Without an ally there is nothing to regroup toward.
            actionList.removeValue(unitId);
        }
    }

    /**
     * Plans an advance for a unit that is not already on tile 48 or 49. It goes to the nearest
     * such tile it can reach this turn, otherwise toward the nearest opposing piece; either move
     * is followed by an attack record when a first-side piece will be in range of the destination.
     */
    private void advanceUnit(byte unitId) {
        if (!inRange(tiles[getUnit(unitId).row][getUnit(unitId).col], 48, 49)) {
            byte[] path;
            byte targetId;
            // findNearestResource already returns the cell where the move ends, so computePath is
            // not needed here.
            if (((path = findNearestResource(unitId))) != null) {
                script.add((byte) 14);
                script.add((byte) 0);
                script.add((byte) 0);
                script.add(unitId);
                script.add(path[0]);
                script.add(path[1]);
                byte bestUnitId;
                if ((bestUnitId = findWeakestPlayerUnitNear(path[0], path[1], getUnit(unitId).range)) != -1) {
                    script.add((byte) 7);
                    script.add(unitId);
                    script.add(bestUnitId);
                }
            } else if ((targetId = findNearestEnemy(unitId)) != -1 && (path = computePath(unitId, targetId))[0] != -1 && path[1] != -1) {
                script.add((byte) 14);
                script.add((byte) 0);
                script.add((byte) 0);
                script.add(unitId);
                script.add(path[0]);
                script.add(path[1]);
                byte bestUnitId;
                if ((bestUnitId = findWeakestPlayerUnitNear(path[0], path[1], getUnit(unitId).range)) != -1) {
                    script.add((byte) 7);
                    script.add(unitId);
                    script.add(bestUnitId);
                }
            }
        }
    }

    /**
     * Returns the first piece in scan order that passes isSameSide, is not the unit itself, is
     * not on a 0x11 cell and is below its maxHp; otherwise -1.
     */
    private byte findAllyToSupport(byte unitId) {
        // The search diamond uses the unit's own range as its radius, the same scan as
        // findWeakestPlayerUnitNear.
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
                    // 0x11 is 17, the structure type, so structures never count as pieces to
                    // support.
                    if (unitExists(cellUnitIds[row][col]) && isSameSide(unitId, getUnit(cellUnitIds[row][col]).id) && cellUnitIds[row][col] != unitId && cellUnitTypes[row][col] != 0x11 && getUnit(cellUnitIds[row][col]).hp < getUnit(cellUnitIds[row][col]).maxHp()) {
                        return cellUnitIds[row][col];
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first same-side piece other than unitId within 5 steps when shortRange is set,
     * or 10 otherwise, or -1 if there is none. The result follows scan order, lowest second index
     * first, and not distance.
     */
    private byte findAllyNear(byte unitId, boolean shortRange) {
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
                    if (unitExists(cellUnitIds[row][col]) && cellUnitIds[row][col] != unitId && isSameSide(unitId, getUnit(cellUnitIds[row][col]).id)) {
                        return cellUnitIds[row][col];
                    }
                }
            }
        }
        return -1;
    }

    /**
     * True when some enemy in range has hp that this unit's damage would take to zero or below.
     * Example: enemy hp 5, damage 6 gives -1, so true. Types 1..0x10 use attackPower and all
     * others use counterPower.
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
                    if (unitExists(cellUnitIds[row][col]) && getUnit(cellUnitIds[row][col]).enemy) {
                        byte attackerType = getUnit(cellUnitIds[row][col]).type;
                        if (inRange(attackerType, 1, 0x10)) {
                            if (getUnit(cellUnitIds[row][col]).hp - getUnit(unitId).attackPower <= 0) {
                                return true;
                            }
                        } else if (getUnit(cellUnitIds[row][col]).hp - getUnit(unitId).counterPower <= 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Linear search of units by id. It returns null when no live piece has the id, which covers
     * 127, -1 and removed ids, so callers that skip unitExists must already know the id is live.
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
     * reachableCells holds flattened pairs (x0,y0,x1,y1,...), hence the step of 2.
     */
    private static boolean containsPair(byte x, byte y) {
        for (int idx = 0; idx < reachableCells.size; idx += 2) {
            if (reachableCells.readByte(idx) == x && reachableCells.readByte(idx + 1) == y) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls resetTurn on every live piece of both sides; advanceTurn runs it at each change of
     * turn.
     */
    private void resetUnits() {
        for (int unitIndex = 0; unitIndex < units.length; unitIndex++) {
            if (units[unitIndex] != null) {
                units[unitIndex].resetTurn();
            }
        }
    }

    /**
     * One computer unit's attack step for planComputerTurn; it returns true once something has
     * been recorded. Only a unit that has not attacked and already has a target in range acts
     * here.
     */
    private boolean actUnit(Tile unit) {
        byte unitId = unit.id;
        if (!unit.attacked && findAttackTarget(unitId) != -1) {
            if (actionList.contains(unit.id)) {
                byte[] resourcePos;
                // A listed unit that can reach tile 48 or 49 this turn and would have a target
                // from there hands over to advanceUnit.
                if (((resourcePos = findNearestResource(unitId))) != null) {
                    byte bestUnitId;
                    if ((bestUnitId = findWeakestPlayerUnitNear(resourcePos[0], resourcePos[1], getUnit(unitId).range)) != -1) {
                        advanceUnit(unitId);
                        return true;
                    }
                }

                // Since the first test needs hp below a third of stat 3, the whole condition
                // reduces to: below a third, no ally within 5 steps, and not threatened. With stat
                // 30 the third is 10, so hp 9 with no ally nearby and no threat regroups through
                // moveAndAttack.
                if (unit.hp < Tile.stats[unit.type][3] / 3 && (findAllyNear(unit.id, true) == -1 || unit.hp >= Tile.stats[unit.type][3] / 3)
                        && (unit.hp >= Tile.stats[unit.type][3] / 3 || !isThreatened(unit.id))) {
                    moveAndAttack(unit.id);
                    return true;
                } else {
                    // Otherwise the unit attacks its current target from where it stands.
                    script.add((byte) 7);
                    script.add(unit.id);
                    script.add(findAttackTarget(unit.id));
                    return true;
                }
            } else {
                byte targetId;
                // A unit that is not listed never moves in this step and just attacks.
                if ((targetId = findAttackTarget(unitId)) != -1) {
                    script.add((byte) 7);
                    script.add(unitId);
                    script.add(targetId);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Always false, so planComputerTurn calls handleRetreat for every unit that actUnit did not
     * plan.
     */
    private static boolean shouldStop() {
        return false;
    }

    /**
     * Movement step for a listed computer unit that has not moved. Types 8 and 11 first look for a
     * damaged same-side piece in range and move toward it. Without one, like every other type, a
     * unit at or above a third of stat 3 advances, and a weaker one regroups with moveAndAttack.
     */
    private boolean handleRetreat(Tile unit) {
        if ((!unit.moved && actionList.contains(unit.id))) {
            if ((unit.type == 11) || unit.type == 8) {
                if (findAllyToSupport(unit.id) != -1) {
                    byte[] result;
                    byte targetId;
                    // When a piece to support exists but computePath finds no closer cell, nothing
                    // is recorded and false comes back, with no fallback to advancing.
                    if (((result = computePath(unit.id, targetId = findAllyToSupport(unit.id))))[0] != -1 && result[1] != -1) {
                        script.add((byte) 14);
                        script.add((byte) 0);
                        script.add((byte) 0);
                        script.add(unit.id);
                        script.add(result[0]);
                        script.add(result[1]);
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
     * Builds the computer's whole turn as records when menuState is at or below 1. Each
     * second-side unit tries actUnit and otherwise handleRetreat; then come a 25 end marker
     * (unless gameOver), a 36 that hands the turn back, and a camera record for the player's first
     * unit. In other modes it only appends a 28 round banner.
     */
    private void planComputerTurn() {
        if (menuState <= 1) {
            for (int unitIndex = 0; unitIndex < units.length; unitIndex++) {
                if (((units[unitIndex] != null))) {
                    // Only second-side pieces are planned.
                    if (units[unitIndex] == null || units[unitIndex].enemy) {
                        if (!actUnit(units[unitIndex])) {
                            if (!shouldStop()) {
                                handleRetreat(units[unitIndex]);
                            }
                        }
                    }
                }
            }
            if (!gameOver) {
                // Each move or attack record ends the pass when it starts, so 25 is reached only
                // after every earlier record has been consumed. It then shows the round banner.
                script.add((byte) 25);
            }
            // 36 sets playerTurn when handled in state 2 with menuState at or below 1, which gives
            // control back to the first side.
            script.add((byte) 36);
            queueUnitOrder();
        } else {
            // In two-player mode the change of turn only shows the round banner.
            script.add((byte) 28);
        }
    }

    /**
     * True for the 13 listed codes: the right band takes only these, and in war mode their removal
     * lowers enemyReserve. Every other value gives false, whether it is listed or not.
     */
    private static boolean isSecondSideCode(byte unitType) {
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
     * True when some first-side piece is not disabled and not type 16. Once checkOutcome is set,
     * runScript ends the battle as lost with texts[29] when none is left.
     */
    private boolean hasUsablePlayerUnit() {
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
     * Decides whether runScript opens the end-turn prompt (state 27) without being asked. Every
     * usable first-side piece must have moved or attacked, the player must not have declined, no
     * piece that can still attack may see an enemy, no supporter may have a damaged target, and
     * both sides must still have pieces.
     */
    private boolean canAutoEndTurn() {
        if (!gameOver) {
            if (units != null) {
                boolean allExhausted = true;
                for (byte unitIndex = 0; unitIndex < units.length; unitIndex++) {
                    if (((units[unitIndex] != null))) {
                        // allExhausted turns false as soon as one usable first-side piece has
                        // neither moved nor attacked; a piece that has done either one counts as
                        // done.
                        if (((units[unitIndex] != null) && !units[unitIndex].enemy) && (units[unitIndex] != null && units[unitIndex].type != 16) && (!units[unitIndex].disabled) && (!units[unitIndex].moved) && ((units[unitIndex] != null) && !units[unitIndex].attacked) && (units[unitIndex] != null && units[unitIndex].type != 16)) {
                            allExhausted = false;
                        }
                    }
                }
                // Outside menu states 2 and 3, playerTurn (set by the 0x24 record) and a non-empty
                // enemy queue are also required.
                if (menuState != 2 && menuState != 3) {
                    if (allExhausted && !endTurnDeclined && playerTurn && !anyUnitNearEnemy() && !hasAttackerInRange() && hasUsablePlayerUnit() && hasEnemyUnit() && !noEnemyInQueue()) {
                        return true;
                    }
                } else {
                    if (allExhausted && !endTurnDeclined && !anyUnitNearEnemy() && !hasAttackerInRange() && hasUsablePlayerUnit() && hasEnemyUnit()) {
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
     * 127 marks an empty cell in cellUnitIds. Any other value must resolve through getUnit.
     */
    private boolean anyUnitNearEnemy() {
        for (int unitIndex = 0; unitIndex < units.length; unitIndex++) {
            // Only first-side pieces that have not attacked count, so one that already attacked
            // does not hold back the automatic end of turn.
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
                            if (cellUnitIds[row][col] != 127 && getUnit(cellUnitIds[row][col]).enemy) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when a first-side supporter that has not acted has a damaged same-side target in its
     * range. Types 7 to 9 look at types up to 16, and types 10 to 12 at types from 18 up.
     */
    private boolean hasAttackerInRange() {
        for (int unitIndex = 0; unitIndex < units.length; unitIndex++) {
            if (units[unitIndex] != null) {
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
                                // A supporter never counts itself, thanks to the id check at the
                                // end.
                                if (units[unitIndex].type == 7 || units[unitIndex].type == 8 || units[unitIndex].type == 9) {
                                    if (cellUnitIds[row][col] != 127 && getUnit(cellUnitIds[row][col]).type <= 0x10 && !getUnit(cellUnitIds[row][col]).enemy && getUnit(cellUnitIds[row][col]).needsRepair() && cellUnitIds[row][col] != unitId) {
                                        return true;
                                    }
                                } else if (units[unitIndex].type == 10 || units[unitIndex].type == 11 || units[unitIndex].type == 12) {
                                    if (cellUnitIds[row][col] != 127 && getUnit(cellUnitIds[row][col]).type >= 0x12 && !getUnit(cellUnitIds[row][col]).enemy && getUnit(cellUnitIds[row][col]).needsRepair() && cellUnitIds[row][col] != unitId) {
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

    /**
     * True while any second-side piece is alive. Once checkOutcome is set, runScript ends the
     * battle as won with texts[32] when none is left.
     */
    private boolean hasEnemyUnit() {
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
     * Counts cells whose type lies in 1 to 36 (0x24), structures of type 17 included, and sizes
     * units before it is filled. Empty cells hold 127 and are not counted.
     */
    private static byte countUnitCells() {
        byte count = 0;
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                if ((!(cellUnitTypes[row][col] < 1 || cellUnitTypes[row][col] > 0x24))) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * True when no id in actionQueue belongs to a live piece, and also when the queue is empty.
     * removePiece drops ids as pieces die.
     */
    private boolean noEnemyInQueue() {
        boolean noEnemy = true;
        for (byte queueIndex = 0; queueIndex < actionQueue.size; queueIndex++) {
            if (unitExists(actionQueue.readByte(queueIndex))) {
                noEnemy = false;
            }
        }
        return noEnemy;
    }

    /**
     * Slot of the id in units, or -1; removePiece nulls that slot.
     */
    private byte indexOfUnit(byte unitId) {
        for (byte unitIndex = 0; unitIndex < units.length; unitIndex++) {
            if (units[unitIndex] != null && units[unitIndex].id == unitId) {
                return unitIndex;
            }
        }
        return -1;
    }

    /**
     * Enters state 28 and stamps phaseStartTick with the current tick so timing starts now.
     */
    private void endBattle(int resultText) {
        textScroll = 0;
        ended = true;
        // resultText is an index into texts; paintMatchSummary shows the message it selects.
        messageText = super.texts[resultText];
        phaseStartTick = super.tick;
        super.currentState = 28;
        floatingText = null;
    }

    /**
     * opcode matches the opcode of the record at scriptPos. The number of bytes removed equals
     * that record's length: 3 for 0x07, 1 for 0x19, 0x1c and 0x24.
     */
    private void handleCommand(byte mode, byte opcode, byte unitId, byte targetId) {
        // mode 2 is the setup pass right after a board is built, 0 the per-frame pass from
        // paintByState, and 1 the pass advanceTurn runs. A combination with no branch does nothing
        // and leaves its record in script, so records 6 and 35 act only in the setup pass and are
        // stepped over afterwards.
        switch (opcode) {
            case 0x06:
                switch (mode) {
                    case 2:
                        // Queues the second-side id; the record itself stays in script.
                        actionQueue.add(unitId);
                        break;
                }
                break;
            case 0x07:
                switch (mode) {
                    case 0:
                        if (unitExists(targetId) && unitExists(unitId)) {
                            if (!unitExists(targetId) || getUnit(unitId).attacked || animDone) {
                                // Skips the attack once the attacker has already attacked or
                                // animDone is set; scriptPos jumps to the end of the stream.
                                scriptPos = script.size;
                            } else {
                                moveCursorTo(getUnit(targetId).row, getUnit(targetId).col);
                                // The attack starts only once the cursor has scrolled onto the
                                // target. Until then scriptPos jumps to the end and the record is
                                // tried again on the next frame.
                                if (cursorPixelX + offsetX == cursorX * 32 && cursorPixelY + offsetY == cursorY * 32) {
                                    // scriptPos has already moved past the record's 3 bytes, so
                                    // scriptPos - 3 is where the record starts.
                                    script.remove(scriptPos - 3, 3);
                                    scriptPos = script.size;
                                    tryAttack(unitId, targetId);
                                } else {
                                    scriptPos = script.size;
                                }
                            }
                        } else {
                            // A missing attacker or target drops the record, and scriptPos steps
                            // back by the same 3 bytes so that the stream stays aligned.
                            script.remove(scriptPos - 3, 3);
                            scriptPos -= 3;
                        }
                        break;
                }
                break;
            case 0x19:
                switch (mode) {
                    case 0:
                        // In any state other than play the record waits, for example while a move
                        // animation runs.
                        if (super.currentState == 2) {
                            script.remove(scriptPos - 1, 1);
                            phaseStartTick = super.tick;
                            super.currentState = 28;
                            scriptPos = script.size;
                        }
                        break;
                }
                break;
            case 0x1c:
                switch (mode) {
                    case 0:
                        if (super.currentState == 2) {
                            script.remove(scriptPos - 1, 1);
                            phaseStartTick = super.tick;
                            super.currentState = 28;
                            scriptPos = script.size;
                        }
                        break;
                }
                break;
            case 0x24:
                switch (mode) {
                    case 0:
                        // Control is handed back only while the computer plays the second side,
                        // menuState at or below 1.
                        if (super.currentState == 2 && menuState <= 1) {
                            script.remove(scriptPos - 1, 1);
                            scriptPos = script.size;
                            playerTurn = true;
                        }
                        break;
                }
                break;
            case 0x23:
                switch (mode) {
                    case 2:
                        // Lists the id for computer planning; the record stays in script.
                        actionList.add(unitId);
                        break;
                }
                break;
        }
    }


    // Mode 0 runs the command at scriptPos and removes it from the script once done;
    // modes 1 and 2 only step over its operands.
    private void executeOpcode(byte mode, byte headerLength) {
        // On entry scriptPos points at the command byte that follows a 14 header; headerLength is
        // that header's size.
        switch (script.readByte(scriptPos)) {
            case 0:            
                switch (mode) {
                    case 0:
                        // Command 0 is four bytes: 0, unit id, x, y. The pre-increments read them,
                        // and the following line leaves scriptPos just past the command.
                        byte unitId = script.readByte(++scriptPos);
                        byte x = script.readByte(++scriptPos);
                        byte y = script.readByte(++scriptPos);
                        scriptPos++;
                        // A unit that has moved but not arrived matches neither branch and keeps
                        // its record; advanceTurn strips such queued moves at the next turn.
                        if (unitExists(unitId) && !isAtCell(unitId, x, y) && !getUnit(unitId).moved) {
                            moveCursorTo(getUnit(unitId).row, getUnit(unitId).col);
                            // Until the view has scrolled onto the unit (32 px per cell, so cursorX
                            // 3 needs cursorPixelX + offsetX == 96), jumping scriptPos to the end
                            // stops runScript's loop and leaves this command in the script to retry
                            // on a later run.
                            if (cursorPixelX + offsetX != cursorX * 32 || cursorPixelY + offsetY != cursorY * 32) {
                                scriptPos = script.size;
                                return;
                            }
                            // movingUnitId and state 31 hand the move over to animateUnitMove.
                            movingUnitId = unitId;
                            movePiece(unitId, x, y, true);
                            super.currentState = 31;
                            scriptPos = script.size;
                        } else if (unitExists(unitId) && isAtCell(unitId, x, y)) {
                            // headerLength counts the bytes of the condition header in front of
                            // this command and 4 is this command's own length. With headerLength 2
                            // from opcode 14, 6 bytes go, and scriptPos moves back so the byte
                            // after them is read next.
                            script.remove(scriptPos - (headerLength + 4), headerLength + 4);
                            scriptPos -= headerLength + 4;
                        }
                        // A record for a dead unit is dropped together with its header.
                        if (!unitExists(unitId)) {
                            script.remove(scriptPos - (headerLength + 4), headerLength + 4);
                            scriptPos -= headerLength + 4;
                        }
                        break;
                    case 1:
                        scriptPos += 4;
                        break;
                    case 2:
                        scriptPos += 4;
                        break;
                }
                break;
            // Command 10 is one byte and has no operands.
            case 10:
                switch (mode) {
                    case 0:
                        // The byte headerLength before the command is the header's opcode; only a
                        // 14 header triggers the loss with texts[36]. The record stays, since the
                        // battle ends anyway.
                        switch (script.readByte(scriptPos - headerLength)) {
                            case 14:
                                battleWon = false;
                                endBattle(36);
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
                switch (mode) {
                    case 0:
                        // Command 19 is 19 followed by a unit id. In mode 0 it waits for
                        // playerTurn, moves the cursor onto the unit, and removes itself with its
                        // header once the view has settled there.
                        byte unitId = script.readByte(++scriptPos);
                        scriptPos++;
                        // scriptPos has already been advanced, so returning here leaves the record
                        // in place and the loop reads the next record.
                        if (!playerTurn) return;
                        if (unitExists(unitId)) {
                            moveCursorTo(getUnit(unitId).row, getUnit(unitId).col);
                            if (cursorPixelX + offsetX != cursorX * 32 || cursorPixelY + offsetY != cursorY * 32) {
                                scriptPos = script.size;
                                return;
                            }
                            // The record and its header come out, and scriptPos steps back so the
                            // byte that followed them is read next.
                            script.remove(scriptPos - (headerLength + 2), headerLength + 2);
                            scriptPos -= headerLength + 2;
                        } else {
                            script.remove(scriptPos - (headerLength + 2), headerLength + 2);
                            scriptPos -= headerLength + 2;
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
                switch (mode) {
                    case 0:
                        byte unitId = script.readByte(++scriptPos);
                        scriptPos++;
                        // The reverse of opcode 19: this command only runs while playerTurn is
                        // false.
                        if (playerTurn) return;
                        // Lists the unit for computer planning, then removes itself with its
                        // header.
                        actionList.add(unitId);
                        script.remove(scriptPos - (headerLength + 2), headerLength + 2);
                        scriptPos -= headerLength + 2;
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
                switch (mode) {
                    case 0:
                        // Command 37 is 37, flag, count: it sets bonusActive and weatherDropCount
                        // and then removes itself with its header.
                        byte flag = script.readByte(++scriptPos);
                        byte size = script.readByte(++scriptPos);
                        scriptPos++;
                        script.remove(scriptPos - (headerLength + 3), headerLength + 3);
                        scriptPos -= headerLength + 3;
                        bonusActive = flag != 0;
                        weatherDropCount = size;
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
     * Steps over the command after a 14 header whose turn has not come, using the same lengths
     * executeOpcode uses: 4 for 0, 1 for 10, 2 for 19 and 35, and 3 for 37. Any other byte leaves
     * scriptPos where it is, and runScript then reads that byte as a record of its own.
     */
    private void skipOpcode() {
        switch (script.readByte(scriptPos)) {
            case 0:
                scriptPos += 4;
                break;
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

    /**
     * Walks script from the start and handles each record by its first byte: 6 and 35 take one
     * operand, 7 takes two, 14 is a turn-guard header in front of another command, and 25, 28 and
     * 36 stand alone. Finished records remove themselves; a handler that has to wait sets
     * scriptPos to the end, and the next call starts again from byte 0.
     */
    private void runScript(byte mode) {
        scriptPos = 0;
        try {
            // Both branches run the same checks. If both sides are empty at once, the second
            // endBattle call wins, so the battle counts as won.
            if (checkOutcome && menuState <= 1) {
                if (!hasUsablePlayerUnit()) endBattle(29);
                if (!hasEnemyUnit()) {
                    battleWon = true;
                    endBattle(32);
                }
            } else if (checkOutcome) {
                if (!hasUsablePlayerUnit()) endBattle(29);
                if (!hasEnemyUnit()) {
                    battleWon = true;
                    endBattle(32);
                }
            }
            // ended stops the loop as soon as endBattle has run, which leaves the remaining
            // records unplayed.
            while (scriptPos < script.size && !ended) {
                switch (script.readByte(scriptPos)) {
                    case 6: {
                        byte unitId = script.readByte(++scriptPos);
                        scriptPos++;
                        handleCommand(mode, (byte) 6, unitId, (byte) 0);
                        break;
                    }
                    case 7: {
                        byte unitId = script.readByte(++scriptPos);
                        byte x = script.readByte(++scriptPos);
                        scriptPos++;
                        handleCommand(mode, (byte) 7, unitId, x);
                        break;
                    }
                    // A 14 record is 14, threshold, then the guarded command; with threshold 0 the
                    // command is due at once.
                    case 14: {
                        byte turn = script.readByte(++scriptPos);
                        scriptPos++;
                        // Runs the next command only when turnNumber has reached the threshold. 2 is
                        // the size of this header, so a finished command can remove the header
                        // along with itself.
                        if (turnNumber >= turn) executeOpcode(mode, (byte) 2);
                        else skipOpcode();
                        break;
                    }
                    case 25:
                        scriptPos++;
                        handleCommand(mode, (byte) 25, (byte) 0, (byte) 0);
                        break;
                    case 28:
                        scriptPos++;
                        handleCommand(mode, (byte) 28, (byte) 0, (byte) 0);
                        break;
                    case 35: {
                        byte unitId = script.readByte(++scriptPos);
                        scriptPos++;
                        handleCommand(mode, (byte) 35, unitId, (byte) 0);
                        break;
                    }
                    case 36:
                        scriptPos++;
                        handleCommand(mode, (byte) 36, (byte) 0, (byte) 0);
                        break;
                }
            }
            // Only mode 1 ends the turn, and only once turnNumber is past 1.
            if (turnNumber > 1 && mode == 1) planComputerTurn();
            // After the setup pass, every later pass first checks for a lost or won battle.
            if (mode == 2) checkOutcome = true;
            // returnStates[27] holds the state the prompt goes back to when it is declined.
            if (canAutoEndTurn()) {
                BaseCanvas.returnStates[27] = super.currentState;
                super.currentState = 27;
            }
        } catch (Exception ex) {
            // a malformed script just stops processing
        }
    }

    /**
     * Vehicle band: types 1 to 16.
     */
    private boolean isVehicle(byte unitId) {
        return inRange(getUnit(unitId).type, 1, 16);
    }

    /**
     * Infantry band: types 18 to 29.
     */
    private boolean isInfantry(byte unitId) {
        return inRange(getUnit(unitId).type, 18, 29);
    }

    /**
     * Aircraft band: types 30 to 36.
     */
    private boolean isAircraft(byte unitId) {
        return inRange(getUnit(unitId).type, 30, 36);
    }

    /**
     * Label for a piece type, mostly shared by groups of three types. Types 33 to 36 and values
     * outside 1 to 32 give null.
     */
    private String unitTypeName(byte type) {
        switch (type) {
            case 1:
            case 2:
            case 13:
                return super.texts[106];
            case 3:
            case 4:
            case 14:
                return super.texts[107];
            case 5:
            case 6:
            case 15:
                return super.texts[108];
            case 7:
            case 8:
            case 9:
                return super.texts[109];
            case 10:
            case 11:
            case 12:
                return super.texts[110];
            case 16:
                return super.texts[17];
            case 17:
                return super.texts[16];
            case 18:
            case 19:
            case 20:
                return super.texts[111];
            case 21:
            case 22:
            case 23:
                return super.texts[112];
            case 24:
            case 25:
            case 26:
                return super.texts[113];
            case 27:
            case 28:
            case 29:
                return super.texts[114];
            case 30:
            case 31:
            case 32:
                return super.texts[115];
            default:
                return null;
        }
    }

    /**
     * Starts an attack when the target stands inside the attacker's range diamond and the attacker
     * is neither type 16 nor done attacking. Damage is applied at once, attackPower against types
     * 1 to 16 and counterPower against others. State 7 then plays the close-up.
     */
    private void tryAttack(byte attackerId, byte targetId) {
        if (!unitExists(attackerId) || !unitExists(targetId)) return;
        byte attackerRow = getUnit(attackerId).row;
        byte attackerCol = getUnit(attackerId).col;
        byte targetRow = getUnit(targetId).row;
        byte targetCol = getUnit(targetId).col;
        int left = 0;
        byte attackRange = getUnit(attackerId).range;
        int right = 0;
        // Same diamond scan as findWeakestPlayerUnitNear; left and right play the roles of
        // centreIndex and rowOffset.
        byte c = (byte) (attackerCol - attackRange);
        // scans a diamond-shaped area around the attacker
        while (c <= (byte) (attackerCol + attackRange)) {
            for (byte r = (byte) (attackerRow - right); r <= (byte) (attackerRow + right); r++) {
                if (r < mapRows && r >= 0 && c < mapCols && c >= 0 && unitExists(cellUnitIds[r][c])) {
                    if (c == attackerCol) left = 1;
                    // A target outside the diamond is never matched, so nothing happens and the
                    // state stays as it was.
                    if (targetRow == r && targetCol == c && getUnit(attackerId).type != 16 && !getUnit(attackerId).attacked) {
                        faceToward(attackerId, getUnit(targetId).row, getUnit(targetId).col);
                        attackerSprite = getUnit(attackerId).type;
                        attacker = attackerId;
                        targetSprite = getUnit(targetId).type;
                        targetUnitId = targetId;
                        // Tile 48 or 49 shields a ground target: no damage is applied and the
                        // label stays empty. Aircraft get no such cover.
                        if (tiles[targetRow][targetCol] != 48 && tiles[targetRow][targetCol] != 49 || isAircraft(targetId)) {
                            if (inRange(targetSprite, 1, 16)) {
                                getUnit(targetId).takeDamage(getUnit(attackerId).attackPower);
                                // attackPower 6 shows as "-6".
                                floatingText = "-" + Integer.toString(getUnit(attackerId).attackPower);
                            } else {
                                getUnit(targetId).takeDamage(getUnit(attackerId).counterPower);
                                floatingText = "-" + Integer.toString(getUnit(attackerId).counterPower);
                            }
                        } else {
                            floatingText = "";
                        }
                        // drawBattle sets floatingTextX itself before drawing, so this value is
                        // replaced.
                        floatingTextX = targetRow * 32;
                        // 104 is half the 208 px screen height; the label climbs from the middle.
                        floatingTextY = 104;
                        floatingTextStopY = floatingTextY;
                        attackPhase = true;
                        resetCounters();
                        // setActed is called on the attacker, which marks it as having acted this
                        // turn.
                        getUnit(attackerId).setActed(true);
                        effectStartTick = super.tick;
                        // State 7 is the battle close-up drawn by drawBattle.
                        super.currentState = 7;

                        return;
                    }
                }
            }
            if (left == 0) right++;
            else right--;
            c++;
        }
    }

    /**
     * Removes a dead piece: it scores it, updates the war reserves, converts a structure's tile,
     * drops the id from actionQueue, clears its grid cells and nulls its slot in units. The slot
     * is nulled last because getUnit is needed for the row and col until then.
     */
    private void removePiece(byte unitId) {
        if (!unitExists(unitId)) return;
        byte kind = getUnit(unitId).type;
        switch (menuState) {
            case -4:
            case -3:
            case -2:
            case -1:
            case 0:
            case 1:
                // A nonzero skipKillScore suppresses the score for this one removal. It is cleared
                // on the next line either way.
                if (getUnit(unitId).enemy && skipKillScore == 0) {
                    // scoreTable[kind][1] is added to score; a value of 50 shows "+50" followed by
                    // texts[105].
                    score += Tile.scoreTable[kind][1];
                    floatingText = "+" + Tile.scoreTable[kind][1] + super.texts[105];
                }
                skipKillScore = 0;
                if (menuState == -4) {
                    // In war mode each removal costs one reserve: second-side codes lower
                    // enemyReserve and all others playerReserve.
                    if (isSecondSideCode(kind)) enemyReserve--;
                    else playerReserve--;
                }
                break;
            case 2:
                if (getUnit(unitId).enemy) {
                    // In menuState 2 the points go to player1Score or player2Score depending on
                    // playerTurn, never to score.
                    if (playerTurn) player1Score += Tile.scoreTable[kind][1];
                    else player2Score += Tile.scoreTable[kind][1];
                    floatingText = "+" + Tile.scoreTable[kind][1] + super.texts[105];
                }
                break;
        }
        // A removed structure changes the tile under it through convertTile.
        if (kind == 17) convertTile(getUnit(unitId).row, getUnit(unitId).col);
        for (int i = 0; i < actionQueue.size; i++) {
            if (actionQueue.readByte(i) == unitId) actionQueue.remove(i, 1);
        }
        // Both grids go back to 127 so the cell reads as empty.
        cellUnitTypes[getUnit(unitId).row][getUnit(unitId).col] = 127;
        cellUnitIds[getUnit(unitId).row][getUnit(unitId).col] = 127;
        // Nulls the piece's slot; indexOfUnit finds it because unitExists was checked at the top.
        units[indexOfUnit(unitId)] = null;
        if (vibrationOn) SoundPlayer.vibrate(500);
    }

    /**
     * True when a live piece has this id. units being null gives false, so it can be called before
     * any battle exists.
     */
    private boolean unitExists(byte unitId) {
        for (byte i = 0; units != null && i < units.length; i++) {
            if (units[i] == null) continue;
            if (units[i].id == unitId) return true;
        }
        return false;
    }

    /**
     * Sets dir from where the target lies. A higher second index gives 2 and a lower one 0
     * whatever the first index; in the same second index, a higher first index gives 1 and a lower
     * one 3. The same cell leaves dir unchanged. The conditions never overlap.
     */
    private void faceToward(byte unitId, byte targetRow, byte targetCol) {
        byte r = getUnit(unitId).row;
        byte c = getUnit(unitId).col;
        if ((r == targetRow && c < targetCol) || (r < targetRow && c < targetCol)) getUnit(unitId).dir = 2;
        if (r < targetRow && c == targetCol) getUnit(unitId).dir = 1;
        if (r < targetRow && c > targetCol) getUnit(unitId).dir = 0;
        if (r == targetRow && c > targetCol) getUnit(unitId).dir = 0;
        if (r > targetRow && c > targetCol) getUnit(unitId).dir = 0;
        if (r > targetRow && c == targetCol) getUnit(unitId).dir = 3;
        if (r > targetRow && c > targetCol) getUnit(unitId).dir = 0;
        if (r > targetRow && c < targetCol) getUnit(unitId).dir = 2;
    }

    /**
     * Repair by a type 7 to 9 piece: it heals a damaged target of type 1 to 16 by half its stat 3,
     * rounded down, marks the actor as acted and opens the close-up in state 42. Unlike healUnit
     * it does not compare sides; handleGameInput only offers friendly targets.
     */
    private void repairUnit(byte unitId, byte targetId) {
        if (unitExists(unitId) && unitExists(targetId)) {
            if (getUnit(unitId).attacked) return;
            if (getUnit(targetId).type < 1 || getUnit(targetId).type > 16) return;
            if (!getUnit(targetId).needsRepair()) return;
            byte kind = getUnit(targetId).type;
            faceToward(unitId, getUnit(targetId).row, getUnit(targetId).col);
            // A type 13 target with more than one hit gets no healing, but the actor still counts
            // as having acted.
            if (getUnit(targetId).type != 13 || getUnit(targetId).hits <= 1) {
                // Half the cost-table unitId, rounded down by integer division: 7 heals 3.
                getUnit(targetId).heal((byte) (Tile.stats[kind][3] / 2));
                floatingText = "+" + Integer.toString((byte) (Tile.stats[kind][3] / 2));
            }
            // Marks the actor through setActed, so it cannot support or attack again this turn.
            getUnit(unitId).setActed(true);

            floatingTextY = 104;
            attacker = unitId;
            attackerSprite = getUnit(unitId).type;
            targetUnitId = targetId;
            targetSprite = getUnit(targetId).type;
            phaseStartTick = super.tick;
            // State 42 is paintRepairScene.
            super.currentState = 42;
        }
    }

    /**
     * Heal by a type 10 to 12 piece, the counterpart of repairUnit for types 18 to 36 on the same
     * side.
     */
    private void healUnit(byte unitId, byte targetId) {
        if (unitExists(unitId) && unitExists(targetId)) {
            if (getUnit(unitId).attacked) return;
            if (!getUnit(targetId).needsRepair()) return;
            if (getUnit(targetId).type < 18 || getUnit(targetId).type > 36) return;
            if (!isSameSide(unitId, targetId)) return;
            byte kind = getUnit(targetId).type;
            faceToward(unitId, getUnit(targetId).row, getUnit(targetId).col);
            // Kinds 20 and 29 are only healed at one hit or less. Otherwise it works like
            // repairUnit, but limited to kinds 18..36 sharing the actor's flag.
            if ((getUnit(targetId).type != 20 && getUnit(targetId).type != 29) || getUnit(targetId).hits <= 1) {
                getUnit(targetId).heal((byte) (Tile.stats[kind][3] / 2));
                floatingText = "+" + Integer.toString((byte) (Tile.stats[kind][3] / 2));
            }
            getUnit(unitId).setActed(true);

            floatingTextY = 104;
            attacker = unitId;
            attackerSprite = getUnit(unitId).type;
            targetUnitId = targetId;
            targetSprite = getUnit(targetId).type;
            phaseStartTick = super.tick;
            super.currentState = 42;
        }
    }

    /**
     * Appends a two-byte 6 record for every second-side piece; the mode-2 pass turns them into
     * actionQueue entries.
     */
    private void encodeMoves() {
        for (int i = 0; i < units.length; i++) {
            if (units[i] == null) continue;
            if (units[i].enemy) {
                script.add((byte) 6);
                script.add(units[i].id);
            }
        }
    }

    /**
     * Appends a two-byte 35 record for every second-side piece; the mode-2 pass turns them into
     * actionList entries, so every computer unit starts out listed.
     */
    private void encodeAttacks() {
        for (int i = 0; i < units.length; i++) {
            if (units[i] == null) continue;
            if (units[i].enemy) {
                script.add((byte) 35);
                script.add(units[i].id);
            }
        }
    }

    /**
     * True when the id is in actionQueue; in menuState 1 the overview map highlights such pieces.
     */
    private boolean isTargeted(byte unitId) {
        for (int i = 0; i < actionQueue.size; i++) {
            if (actionQueue.readByte(i) == unitId) return true;
        }
        return false;
    }

    /**
     * When (x, y) is not free for this type, it moves to the first free neighbour in this order:
     * (x-1,y-1), (x,y-1), (x+1,y-1), (x-1,y), (x+1,y), (x-1,y+1), (x,y+1), (x+1,y+1). When no
     * neighbour is free, or the type is 17, 29 or above 32, the cell comes back unchanged.
     */
    private byte[] findFreeCell(byte type, byte x, byte y) {
        if (inRange(type, 1, 16)) {
            if (!isFreeForVehicle(x, y)) {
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
            // The infantry band here stops at 28 and the air band below at 32.
            if (inRange(type, 18, 28)) {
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
                if (inRange(type, 30, 32)) {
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

    /**
     * Computes a route for a move. A player's move goes straight to (x, y); a scripted one first
     * shifts the target to a free neighbour and clamps the route to the unit's allowance. Either
     * way the start cell is recorded for animateUnitMove.
     */
    private void movePiece(byte unitId, byte x, byte y, boolean scripted) {
        if (!scripted && unitExists(unitId)) {
            findPath(unitId, x, y);
        } else if (scripted && unitExists(unitId)) {
            // A computer move can aim at a cell another piece has taken since it was planned;
            // findFreeCell looks for the nearest free alternative.
            byte[] pos = findFreeCell(getUnit(unitId).type, x, y);
            findPath(unitId, pos[0], pos[1]);
            // The route is searched again when the record runs and can be a long detour by then;
            // as in a player's move, the unit goes no further along it than its allowance.
            route.size = Math.min(route.size, 2 * moveAllowance(getUnit(unitId)));
            // Scripted moves get a fresh allowance (allowanceLeft 1) when the unit stands on a tile
            // valued 24..39 after findPath, except for kinds 30 and 31.
            if (inRange(tiles[getUnit(unitId).row][getUnit(unitId).col], 24, 39)
                    && getUnit(unitId).type != 31 && getUnit(unitId).type != 30) {
                getUnit(unitId).allowanceLeft = 1;
            }
        } else {
            return;
        }
        // Only reached when the piece exists. moveStartRow and moveStartCol hold its row and column.
        moveStartRow = getUnit(unitId).row;
        moveStartCol = getUnit(unitId).col;
    }

    /**
     * Squared straight-line distance between two flattened cells (index x + y * mapRows). With
     * mapRows 10, cells 23 and 5 give dx 3 - 5 = -2 and dy 2 - 0 = 2, so 8.
     */
    private static short distanceSquared(short cell, short otherCell) {
        short dx = (short) ((cell % mapRows) - (otherCell % mapRows));
        short dy = (short) ((cell / mapRows) - (otherCell / mapRows));
        return (short) (dx * dx + dy * dy);
    }


        // Best-first search from the unit's cell to (endX, endY); the steps found are stored in
        // route.
        private void findPath(byte player, int endX, int endY)
        {
            // Each search resets all three scratch arrays, so they must already be sized mapRows *
            // mapCols; loadLevel and createMap do that.
            for (int i = 0; i < mapRows * mapCols; i++)
            {
                cellCosts[i] = Short.MAX_VALUE;
                visited[i] = false;
                pathPredecessors[i] = Short.MIN_VALUE;
            }
            // Flattened index x + y * mapRows, with Tile.row as x and Tile.col as y.
            short startCell = (short)(getUnit(player).row + getUnit(player).col * mapRows);
            short endCell = (short)(endY * mapRows+endX);
            // Only the start has a cost to begin with; every other cell stays at MAX_VALUE until a
            // neighbour reaches it.
            cellCosts[startCell] = distanceSquared(startCell, endCell);
            boolean pathFound = false;
            while (!pathFound)
            {
                // Picks the unvisited cell with the lowest cost, which is the one closest to the
                // goal in a straight line. That makes this a greedy best-first search: the route
                // follows the goal's direction but can be longer than the shortest one.
                short closestNode = -1;
                short value = Short.MAX_VALUE;
                for (int k = 0; k < mapRows * mapCols; k++)
                {
                    if (cellCosts[k] < value && !visited[k])
                    {
                        closestNode = (short)k;
                        value = cellCosts[k];
                    }
                }
                // No reachable unvisited cell is left, so no route exists. The goal's predecessor
                // stays MIN_VALUE, the backtrack below records zero steps, and route ends
                // up as an empty Board.
                if (closestNode == -1)
                {
                    route = new Board();
                    break;
                }
                visited[closestNode] = true;
                // The goal is accepted when it is picked, even if the unit could not stand on it,
                // because canUnitMoveTo is only asked about neighbours.
                if (closestNode == endCell)
                {
                    pathFound = true;
                }
                else
                {
                    // A neighbour opens only when canUnitMoveTo allows it, and that test checks
                    // the board bounds, so a cell on the edge never opens one past it. A neighbour
                    // reached again before it is visited gets its cost and predecessor overwritten
                    // by the latest cell.
                    if (canUnitMoveTo(player, (byte)(closestNode % mapRows), (byte)(1 + closestNode / mapRows)))
                    {
                        if (!visited[closestNode + mapRows])
                        {
                            cellCosts[closestNode + mapRows] = distanceSquared(endCell, (short)(closestNode + mapRows));
                            pathPredecessors[closestNode + mapRows] = closestNode;
                        }
                    }
                    if (canUnitMoveTo(player, (byte)(closestNode % mapRows), (byte)(-1 + closestNode / mapRows)))
                    {
                        if (!visited[closestNode - mapRows])
                        {
                            cellCosts[closestNode - mapRows] = distanceSquared(endCell, (short)(closestNode - mapRows));
                            pathPredecessors[closestNode - mapRows] = closestNode;
                        }
                    }
                    if (canUnitMoveTo(player, (byte)(closestNode % mapRows - 1), (byte)(closestNode / mapRows)))
                    {
                        if (!visited[closestNode - 1])
                        {
                            cellCosts[closestNode - 1] = distanceSquared(endCell, (short)(closestNode - 1));
                            pathPredecessors[closestNode - 1] = closestNode;
                        }
                    }
                    if (canUnitMoveTo(player, (byte)(closestNode % mapRows + 1), (byte)(closestNode / mapRows)))
                    {
                        if (!visited[closestNode + 1])
                        {
                            cellCosts[closestNode + 1] = distanceSquared(endCell, (short)(closestNode + 1));
                            pathPredecessors[closestNode + 1] = closestNode;
                        }
                    }
                }
            }

            // n counts the steps found; it stays 0 when the goal has no predecessor, giving an
            // empty route.
            int n = 0;
            // Walks the predecessors back from the goal and turns each link into a unit step: a
            // difference of 1 is dx 1 and a difference of mapRows is dy 1. The steps come out goal
            // first, so the next loop replays them in reverse.
            for (short cell = endCell; pathPredecessors[cell] != Short.MIN_VALUE; cell = pathPredecessors[cell])
            {
                byte dx = 0;
                byte dy = 0;
                if (cell - pathPredecessors[cell] == 1){
                    dx = 1;
                }
                if (cell - pathPredecessors[cell] == -1)
                {
                    dx = -1;
                }
                if (cell - pathPredecessors[cell] == mapRows)
                {
                    dy = 1;
                }
                if (cell - pathPredecessors[cell] == -mapRows)
                {
                    dy = -1;
                }
                routeStepDx[n] = dx;
                routeStepDy[n] = dy;
                n++;
            }

            // route is rebuilt from the unit's cell by adding the steps in reverse, with the first
            // byte of each pair as x. A unit at (2,3) whose steps are +x then +y gets the pairs
            // (3,3) and (3,4).
            route = new Board();
            byte col = getUnit(player).row;
            byte row = getUnit(player).col;
            for (int step = n - 1; step > -1; step--)
            {
                col+=routeStepDx[step];
                row+=routeStepDy[step];
                route.add(col);
                route.add(row);
            }
        }

        /**
         * True only when the unit rests exactly on the cell's pixel origin at 32 pixels per cell.
         * A unit that is between cells gives false. unitExists is checked first so getUnit is only
         * called for ids that hold a piece.
         */
        private boolean isAtCell(byte id, byte col, byte row)
        {
            if (unitExists(id))
            {
                if (getUnit(id).px == col * 32 && getUnit(id).py == row * 32)
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * The same enemy flag means the same side. Both ids must be live, because getUnit's result
         * is used without a null test.
         */
        private boolean isSameSide(byte id, byte otherId)
        {
            boolean enemy = getUnit(id).enemy;
            boolean otherEnemy = getUnit(otherId).enemy;
            if (!enemy && !otherEnemy)
            {
                return true;
            }
            if (enemy && otherEnemy)
            {
                return true;
            }
            return false;
        }
        

        /**
         * Per-frame logic, called by frame under the inputs lock. State 0 runs the splash sequence
         * on its own; every other state marks fresh key presses, calls the handler for the current
         * state and then ages the key flags.
         */
        private void updateState(){
            if (super.currentState == 0)
            {
                // At splashStep 1 and 4 a logo is loaded and stepFlag is reset to 1. splashStep then
                // advances only when stepFlag's low five bits are all zero, for example at 32 or
                // 64.
                if (super.splashStep == 1)
                {
                    loadLogo(1);
                    super.splashStep++;
                    super.stepFlag = 1;
                }
                // Each splash stays on screen for the 31 frames stepFlag needs to climb from 1 to
                // 32, about 1.4 s at one frame per 45 ms.
                if (super.splashStep == 4)
                {
                    loadLogo(2);
                    super.splashStep++;
                    super.stepFlag = 1;
                }
                if ((super.stepFlag & 31) == 0)
                {
                    super.splashStep++;
                }
                // Leaves the splash. On firstRun 1 it goes to language selection (77) when more than
                // one language exists, otherwise to 76. Later phases go straight to 8.
                if (super.splashStep == 6)
                {
                    if (firstRun == 1)
                    {
                        if (Tile.languages.length > 1)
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
            // Copies bit 0 of each key into bit 2, giving a value of at least 4. With
            // pressThreshold 3, the handlers react only to that one-frame event. A key held with
            // just bit 1 set has value 2 and never passes pressThreshold.
            for (int i = 0; i < 11; i++)
            {
                super.inputs[i] += (super.inputs[i] & 1) << 2;
            }
            // pressThreshold and repeatThreshold are set again every frame before dispatch.
            // Handlers compare inputs against them, so changing them changes which key states count
            // as presses.
            super.pressThreshold = 3;
            super.repeatThreshold = 1;
            // States with no branch here get no input handling and wait for their painter to move
            // on, as states 28, 31, 33 and 40 do when it is not their handler's turn.
            if (super.currentState == 23)
            {
                updateRandomMapTwoPlayers();
            }
            else if (super.currentState == 7)
            {
                updateBattleScene();
            }
            else if (super.currentState == 8)
            {
                updateTitleScreen();
            }
            else if (super.currentState == 1)
            {
                updateMainMenu();
            }
            else if (super.currentState == 12)
            {
                updateHelpText();
            }
            else if (super.currentState == 21)
            {
                updateOpponentMenu();
            }
            else if (super.currentState == 22)
            {
                updateRandomMapVsComputer();
            }
            else if (super.currentState == 49)
            {
                updateMapChoiceVsComputer();
            }
            else if (super.currentState == 48)
            {
                updateMapChoiceTwoPlayers();
            }
            else if (super.currentState == 9)
            {
                updateOptions();
            }
            else if (super.currentState == 11)
            {
                updateInfoMenu();
            }
            else if (super.currentState == 39)
            {
                updateIngameOptions();
            }
            else if (super.currentState == 76)
            {
                updateSoundPrompt();
            }
            else  if (super.currentState == 52)
            {
                updateWarReserves();
            }
            else if (super.currentState == 58)
            {
                updateCampaignMenu();
            }
            else if (super.currentState == 41)
            {
                updateDestructionScene();
            }
            else if (super.currentState == 42)
            {
                updateRepairScene();
            }
            else if (super.currentState == 44)
            {
                updateMatchSummary();
            }
            else if (super.currentState == 27)
            {
                updateEndTurnPrompt();
            }
            else if (super.currentState == 25)
            {
                updateIngameMenu();
            }
            else if (super.currentState == 2)
            {
                handleGameInput();
            }
            else if (super.currentState == 3)
            {
                updateBattleSummary();
            }
            else if (super.currentState == 59)
            {
                updateNewWarPrompt();
            }
            else if (super.currentState == 69)
            {
                updateTextScreen();
            }
            else if (super.currentState == 10)
            {
                updateExitPrompt();
            }
            else if (super.currentState == 77)
            {
                updateFirstRunLanguage();
            }
            else if (super.currentState == 75)
            {
                updateWarEndScreen();
            }
            else if (super.currentState == 14)
            {
                updateAboutScreen();
            }
            else if (super.currentState == 57)
            {
                updateLanguage();
            }
            else if (super.currentState == 40)
            {
                handleMessageDismiss();
            }
            else if (super.currentState == 24)
            {
                updateOverviewMap();
            }
            else if (super.currentState == 26)
            {
                updateAbandonPrompt();
            }
            // Ages the key flags. A value above 3 was fresh this frame and keeps only bit 1;
            // smaller values keep bits 0 and 1. Bit 1 alone leaves 2, which still passes
            // repeatThreshold 1, and that is how a held direction key keeps moving the cursor.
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
         * both wrap within 0 to rowCounts - 1. rowCounts for the state must be at least 1.
         */
        private void updateCursor()
        {
            // Both branches wrap the same way; the first one serves the options screen when only
            // one language exists.
            if (super.currentState == 9 && Tile.languages.length<=1)
            {
                if (super.inputs[0] > super.pressThreshold)
                {
                    BaseCanvas.cursorRows[super.currentState]--;
                    if (BaseCanvas.cursorRows[super.currentState] < 0)
                    {
                        BaseCanvas.cursorRows[super.currentState] = BaseCanvas.rowCounts[super.currentState] - 1;
                    }
                }
                if (super.inputs[1] > super.pressThreshold)
                {
                    BaseCanvas.cursorRows[super.currentState]++;
                    if (BaseCanvas.cursorRows[super.currentState] > BaseCanvas.rowCounts[super.currentState] - 1)
                    {
                        BaseCanvas.cursorRows[super.currentState] = 0;
                        return;
                    }
                }
                return;
            }
            if (super.inputs[0] > super.pressThreshold)
            {
                BaseCanvas.cursorRows[super.currentState]--;
                if (BaseCanvas.cursorRows[super.currentState] < 0)
                {
                    BaseCanvas.cursorRows[super.currentState] = BaseCanvas.rowCounts[super.currentState] - 1;
                }
            }
            if (super.inputs[1] > super.pressThreshold)
            {
                BaseCanvas.cursorRows[super.currentState]++;
                if (BaseCanvas.cursorRows[super.currentState] > BaseCanvas.rowCounts[super.currentState] - 1)
                {
                    BaseCanvas.cursorRows[super.currentState] = 0;
                }
            }

        }

        /**
         * Keys 4 and 5 both confirm and key 6 goes back. Before switching, each entry stores the
         * current state in returnStates of the target state, so that state's back key can return
         * here.
         */
        private void updateMainMenu()
        {
            updateCursor();
            if (super.inputs[4] > super.pressThreshold || super.inputs[5] > super.pressThreshold)
            {
                int choice = BaseCanvas.cursorRows[super.currentState];
                switch (choice)
                {
                    case 0:
                        // playerTurn is set before any game starts, so the first side moves first.
                        playerTurn = true;
                        BaseCanvas.returnStates[58] = super.currentState;
                        super.currentState = 58;
                        break;
                    case 1:
                        BaseCanvas.selectedIndex = 0;
                        BaseCanvas.selectedSub = 0;
                        BaseCanvas.returnStates[21] = super.currentState;
                        super.currentState = 21;
                        break;
                    case 2:
                        BaseCanvas.returnStates[9] = super.currentState;
                        super.currentState = 9;
                        break;
                    case 3:
                        BaseCanvas.returnStates[11] = super.currentState;
                        super.currentState = 11;
                        break;
                }
            }
            else if (super.inputs[6] > super.pressThreshold)
            {
                // Back from the main menu leads to the exit prompt.
                super.currentState = 10;
            }
        }

        /**
         * Settings screen (state 9). Back saves and returns, and confirm toggles the setting on
         * the cursor row or opens the language screen. Sound only flips the flag here;
         * updateIngameOptions also starts or stops the music.
         */
        private void updateOptions()
        {
            updateCursor();
            if (super.inputs[6] > super.pressThreshold)
            {
                // Settings are written each time the screen is left, so a toggle survives a
                // restart.
                saveState();
                super.currentState = BaseCanvas.returnStates[9];
            }
            if (super.inputs[4] <= super.pressThreshold && super.inputs[5] <= super.pressThreshold)
            {
                return;
            }
            int choice = BaseCanvas.cursorRows[super.currentState];
            switch (choice)
            {
                case 0:
                    soundOn = !soundOn;
                    return;
                case 1:
                    vibrationOn = !vibrationOn;
                    if (vibrationOn)
                    {
                        // A short vibration confirms that vibration was switched on.
                        SoundPlayer.vibrate(500);
                        return;
                    }
                    break;
                case 2:
                    animationsOn = !animationsOn;
                    return;
                case 3:
                    // The language row does nothing when only one language exists.
                    if (Tile.languages.length > 1)
                    {
                        BaseCanvas.returnStates[57] = super.currentState;
                        super.currentState = 57;
                    }
                    break;
                default:
                    return;
            }
        }

        /**
         * In-game settings (state 39), like updateOptions without the language row. Flipping sound
         * also plays or stops the music at once.
         */
        private void updateIngameOptions()
        {
            updateCursor();
            if (super.inputs[6] > super.pressThreshold)
            {
                saveState();
                super.currentState = BaseCanvas.returnStates[39];
            }
            if (super.inputs[4] <= super.pressThreshold && super.inputs[5] <= super.pressThreshold)
            {
                return;
            }
            int choice = BaseCanvas.cursorRows[super.currentState];

            switch (choice)
            {
                case 0:
                    soundOn = !soundOn;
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
                    vibrationOn = !vibrationOn;
                    if (vibrationOn)
                    {
                        SoundPlayer.vibrate(500);
                        return;
                    }
                    break;
                case 2:
                    animationsOn = !animationsOn;
                    return;
                default:
                    return;
            }
        }

        /**
         * In-game menu (state 25): row 0 opens the end-turn prompt, row 1 the settings and row 2
         * the abandon prompt. Back returns to play.
         */
        private void updateIngameMenu()
        {
            updateCursor();
            if (super.inputs[4] <= super.pressThreshold && super.inputs[5] <= super.pressThreshold)
            {
            }
            else
            {
                int choice = BaseCanvas.cursorRows[super.currentState];
                switch (choice)
                {
                    case 0:
                        // Entry 0 is ignored while menuState is 3 and playerTurn is false.
                        if (menuState == 3 && !playerTurn)
                        {
                        }
                        else
                        {
                            BaseCanvas.returnStates[27] = super.currentState;
                            super.currentState = 27;
                        }
                        break;
                    case 1:
                        BaseCanvas.returnStates[39] = super.currentState;
                        super.currentState = 39;
                        break;
                    case 2:
                        BaseCanvas.returnStates[26] = super.currentState;
                        super.currentState = 26;
                        break;
                }
            }
            // Back always goes to state 2, whatever state opened the menu.
            if (super.inputs[6] > super.pressThreshold)
            {
                super.currentState = 2;
            }
        }

        /**
         * Scrolls the about text: key 0 steps back while textScroll is above 0, key 1 forward
         * while textOverflow shows more text below. Back returns to the stored state.
         */
        private void updateAboutScreen()
        {
            if (super.inputs[0] > super.pressThreshold && textScroll > 0)
            {
                textScroll--;
            }
            // The cursor can step forward only while textOverflow is negative. Stepping back stops
            // at 0.
            if (super.inputs[1] > super.pressThreshold && textOverflow < 0)
            {
                textScroll++;
            }
            if (super.inputs[6] > super.pressThreshold)
            {
                super.currentState = BaseCanvas.returnStates[14];
            }
        }

        /**
         * Same scrolling as the about text; back always goes to the title, state 8.
         */
        private void updateWarEndScreen()
        {
            if (super.inputs[0] > super.pressThreshold && textScroll > 0)
            {
                textScroll--;
            }
            if (super.inputs[1] > super.pressThreshold && textOverflow < 0)
            {
                textScroll++;
            }
            if (super.inputs[6] > super.pressThreshold)
            {
                super.currentState = 8;
            }
        }

        /**
         * Same scrolling; textScroll is reset on leaving so the next text starts at the top.
         */
        private void updateTextScreen()
        {
            if (super.inputs[0] > super.pressThreshold && textScroll > 0)
            {
                textScroll--;
            }
            if (super.inputs[1] > super.pressThreshold && textOverflow < 0)
            {
                textScroll++;
            }
            if (super.inputs[6] > super.pressThreshold)
            {
                textScroll = 0;
                super.currentState = BaseCanvas.returnStates[69];
            }
        }

        /**
         * Only key 5 leaves this screen: it stops the music and goes to the title.
         */
        private void updateMatchSummary()
        {
            if (super.inputs[5] > super.pressThreshold)
            {
                if (soundPlayer != null)
                {
                    soundPlayer.stop();
                }
                super.currentState = 8;
            }
        }

        /**
         * Only key 10 closes the overview map and returns to the state that opened it.
         */
        private void updateOverviewMap()
        {
            if (super.inputs[10] > super.pressThreshold)
            {
                super.currentState = BaseCanvas.returnStates[24];
            }
        }

        /**
         * Keys 2 and 3 cycle through the languages with wrap. Key 5 loads "/text_" + the
         * language's second entry + ".txt" and records the chosen index in languageIndex before
         * saveState runs.
         */
        private void updateLanguage()
        {
            if (super.inputs[2] > super.pressThreshold)
            {
                BaseCanvas.selectedIndex--;
                if (BaseCanvas.selectedIndex < 0)
                {
                    BaseCanvas.selectedIndex = Tile.languages.length - 1;
                }
            }
            if (super.inputs[3] > super.pressThreshold)
            {
                BaseCanvas.selectedIndex++;
                if (BaseCanvas.selectedIndex >= Tile.languages.length)
                {
                    BaseCanvas.selectedIndex = 0;
                }
                
            }
            if (super.inputs[5] > super.pressThreshold)
            {
                // languageIndex is saved by saveState right after the texts load.
                languageIndex = BaseCanvas.selectedIndex;
                super.texts = JTF.loadText("/text_" + Tile.languages[languageIndex][1] + ".txt");
                saveState();
            }
            if (super.inputs[6] > super.pressThreshold)
            {
                super.currentState = BaseCanvas.returnStates[57];
            }
        }

        /**
         * Row 0 opens the about text (state 14) and row 1 the help text (state 12), both from the
         * top.
         */
        private void updateInfoMenu()
        {
            updateCursor();
            if (super.inputs[4] <= super.pressThreshold && super.inputs[5] <= super.pressThreshold)
            {

            }
            else
            {
                int choice = BaseCanvas.cursorRows[super.currentState];
                switch (choice)
                {
                    case 0:
                        textScroll = 0;
                        BaseCanvas.returnStates[14] = super.currentState;
                        super.currentState = 14;
                        break;
                    case 1:
                        textScroll = 0;
                        BaseCanvas.returnStates[12] = super.currentState;
                        super.currentState = 12;
                        break;
                }
            }
            if (super.inputs[6] > super.pressThreshold)
            {
                super.currentState = BaseCanvas.returnStates[11];
            }
        }

        /**
         * Row 0 leads to the map choice against the computer (49) and row 1 to the map choice for
         * two players (48).
         */
        private void updateOpponentMenu()
        {
            updateCursor();
            if (super.inputs[4] <= super.pressThreshold && super.inputs[5] <= super.pressThreshold)
            {
            }
            else
            {
                int choice = BaseCanvas.cursorRows[super.currentState];
                switch (choice)
                {
                    case 0:
                        playerTurn = true;
                        BaseCanvas.selectedSub = 0;
                        BaseCanvas.returnStates[49] = super.currentState;
                        super.currentState = 49;
                        break;
                    case 1:
                        playerTurn = true;
                        BaseCanvas.returnStates[48] = super.currentState;
                        super.currentState = 48;
                        break;
                }
            }
            if (super.inputs[6] > super.pressThreshold)
            {
                super.currentState = BaseCanvas.returnStates[21];
            }
        }

        /**
         * Confirmation before leaving a battle: row 0 abandons it, row 1 and back return to the
         * battle screen.
         */
        private void updateAbandonPrompt()
        {
            updateCursor();
            if (super.inputs[4] <= super.pressThreshold && super.inputs[5] <= super.pressThreshold)
            {
            }
            else
            {
                int choice = BaseCanvas.cursorRows[super.currentState];
                switch (choice)
                {
                    // Abandons the game and returns to state 1. The background image is dropped,
                    // and enemyReserve and playerReserve are restored from savedEnemyReserve and
                    // savedPlayerReserve, the values saved when the current game began.
                    case 0:
                        if (soundPlayer != null)
                        {
                            soundPlayer.stop();
                        }
                        super.currentState = 1;
                        clearState();
                        terrainImage = null;
                        enemyReserve = savedEnemyReserve;
                        playerReserve = savedPlayerReserve;
                        // Only war mode saves here, which writes the restored reserves to the
                        // record.
                        if (menuState == -4)
                        {
                            saveState();
                        }
                        break;
                    case 1:
                        // returnStates holds the state that opened this prompt.
                        super.currentState = BaseCanvas.returnStates[super.currentState];
                        break;
                }
            }
            if (super.inputs[6] > super.pressThreshold)
            {
                super.currentState = BaseCanvas.returnStates[super.currentState];
            }
        }

        /**
         * Row 0 ends the turn through advanceTurn. Row 1 and back both return, but only row 1 sets
         * endTurnDeclined, which stops canAutoEndTurn from raising the prompt again.
         */
        private void updateEndTurnPrompt()
        {
            updateCursor();
            if (super.inputs[4] <= super.pressThreshold && super.inputs[5] <= super.pressThreshold)
            {
            }
            else
            {
                int choice = BaseCanvas.cursorRows[super.currentState];
                switch (choice)
                {
                    case 0:
                        advanceTurn();
                        break;
                    case 1:
                        // Set here and cleared by the next move, attack, repair, heal or change of
                        // turn.
                        endTurnDeclined = true;
                        super.currentState = BaseCanvas.returnStates[27];
                        break;
                }
            }
            if (super.inputs[6] > super.pressThreshold)
            {
                super.currentState = BaseCanvas.returnStates[27];
            }
        }

        /**
         * Random map against the computer (state 22): row 0 picks the size (0 to 2) and row 1 the
         * theme (0 to 2). Confirm builds the map, places the pieces, runs the setup pass and
         * starts play in mode 0.
         */
        private void updateRandomMapVsComputer()
        {
            updateCursor();
            if (super.inputs[2] > super.pressThreshold && BaseCanvas.cursorRows[super.currentState] == 0)
            {
                BaseCanvas.selectedIndex--;
                if (BaseCanvas.selectedIndex < 0)
                {
                    BaseCanvas.selectedIndex = 2;
                }
            }
            if (super.inputs[3] > super.pressThreshold && BaseCanvas.cursorRows[super.currentState] == 0)
            {
                BaseCanvas.selectedIndex++;
                if (BaseCanvas.selectedIndex > 2)
                {
                    BaseCanvas.selectedIndex = 0;
                }
            }
            if (super.inputs[2] > super.pressThreshold && BaseCanvas.cursorRows[super.currentState] == 1)
            {
                BaseCanvas.selectedSub--;
                if (BaseCanvas.selectedSub < 0)
                {
                    BaseCanvas.selectedSub = 2;
                }
            }
            if (super.inputs[3] > super.pressThreshold && BaseCanvas.cursorRows[super.currentState] == 1)
            {
                BaseCanvas.selectedSub++;
                if (BaseCanvas.selectedSub > 2)
                {
                    BaseCanvas.selectedSub = 0;
                }
            }
            // Key 5 confirms on either row; key 4 is not checked here.
            if (super.inputs[5] > super.pressThreshold)
            {
                levelNumber = 1;
                // A fresh seed for createMap's and placeRandomUnits' rolls.
                super.random = new Random(System.currentTimeMillis());
                terrainTheme = (byte)BaseCanvas.selectedSub;
                menuState = 0;
                // Size index 0, 1 and 2 give boards of 10, 15 and 20 with 5, 10 and 15 starting
                // tiles. This matches the area bands used in updateMapChoiceTwoPlayers.
                switch (BaseCanvas.selectedIndex)
                {
                    case 0:
                        createMap((byte) 10, (byte) 0);
                        placeRandomUnits(5);
                        break;
                    case 1:
                        createMap((byte) 15, (byte) 1);
                        placeRandomUnits(10);
                        break;
                    case 2:
                        createMap((byte) 20, (byte) 2);
                        placeRandomUnits(15);
                        break;
                }

                // runScript's mode-2 pass below turns checkOutcome on, so outcome checks start
                // from the next pass.
                checkOutcome = false;
                // 35 and 6 records for each second-side piece; the setup pass turns them into
                // actionList and actionQueue entries.
                encodeAttacks();
                encodeMoves();
                // The mode-2 pass loads the queues and leaves the 28 banner and the round-127
                // guard waiting for play.
                runScript((byte) 2);
                levelNumber = 1;
                if (soundOn&&soundPlayer != null)
                {
                    soundPlayer.play();
                }
                super.currentState = 2;
            }
            if (super.inputs[6] > super.pressThreshold)
            {
                super.currentState = BaseCanvas.returnStates[22];
            }
        }

        /**
         * Map choice for two players (state 48). Row 0 cycles map numbers 1 to 19 (selectedSub 0
         * to 18) and confirming it loads that map; confirm on row 1 opens the random map screen
         * (state 23).
         */
        private void updateMapChoiceTwoPlayers()
        {
            updateCursor();
            if (super.inputs[2] > super.pressThreshold && BaseCanvas.cursorRows[super.currentState] == 0)
            {
                BaseCanvas.selectedSub--;
                if (BaseCanvas.selectedSub < 0)
                {
                    BaseCanvas.selectedSub = 18;
                }
            }
            if (super.inputs[3] > super.pressThreshold && BaseCanvas.cursorRows[super.currentState] == 0)
            {
                BaseCanvas.selectedSub++;
                if (BaseCanvas.selectedSub > 18)
                {
                    BaseCanvas.selectedSub = 0;
                }
            }
            // The nested tests read as: confirm on row 1 goes to the final else, confirm on row 0
            // loads the map, and anything else only checks back.
            if (!(super.inputs[5] > super.pressThreshold) && !(super.inputs[4] > super.pressThreshold) || BaseCanvas.cursorRows[super.currentState] != 1)
            {
                if (!(super.inputs[5] > super.pressThreshold) && !(super.inputs[4] > super.pressThreshold) || BaseCanvas.cursorRows[super.currentState] != 0)
                {
                    if (super.inputs[6] > super.pressThreshold)
                    {
                        super.currentState = BaseCanvas.returnStates[48];
                    }
                    return;
                }
                // The shown number is selectedSub + 1, and the same value names the level
                // resource.
                levelNumber = (byte)(BaseCanvas.selectedSub + 1);
                startLevel((byte)(BaseCanvas.selectedSub + 1), (byte) 2);
                int tileCount = 0;
                // Starting tiles and difficulty follow the map area. Up to 100 cells gives 5 tiles
                // and difficulty 0, up to 225 gives 10 and 1, and up to 400 gives 15 and 2.
                // Example: 12 x 12 = 144 gives 10 tiles and difficulty 1. Above 400, tileCount
                // stays 0 and mapSizeIndex keeps its old value.
                if (mapRows * mapCols <= 100)
                {
                    tileCount = 5;
                    mapSizeIndex = 0;
                }
                else if (mapRows * mapCols <= 225)
                {
                    tileCount = 10;
                    mapSizeIndex = 1;
                }
                else if (mapRows * mapCols <= 400)
                {
                    tileCount = 15;
                    mapSizeIndex = 2;
                }
                // The pieces are added to what the level file placed. units is then rebuilt from
                // the whole grid, level pieces included and structures left out.
                placeRandomUnits(tileCount);
                // No encodeAttacks or encodeMoves here: in mode 2, planComputerTurn only appends
                // the 28 banner.
                runScript((byte) 2);
                // Mode 2 counts the turn clock down in paintTimerOverlay, so it starts full.
                resetTurnClock();
                if (soundOn && soundPlayer != null)
                {
                    soundPlayer.play();
                }
                super.currentState = 2;
                
                return;
            }
            else
            {
                // Both choices restart at 0 on the random map screen.
                BaseCanvas.selectedSub = 0;
                BaseCanvas.selectedIndex = 0;
                BaseCanvas.returnStates[23] = super.currentState;
                super.currentState = 23;
                return;
            }
        }

        /**
         * Row 0 asks about a new war (state 59). Row 1 resets levelNumber and score, refills a
         * reserve left at 0 to 45 and opens the reserve screen (state 52).
         */
        private void updateCampaignMenu()
        {
            updateCursor();
            if (super.inputs[5] <= super.pressThreshold && super.inputs[4] <= super.pressThreshold)
            {
            }
            else
            {
                int choice = BaseCanvas.cursorRows[super.currentState];
                switch (choice)
                {
                    case 0:
                        BaseCanvas.returnStates[59] = super.currentState;
                        super.currentState = 59;
                        break;
                    case 1:
                        levelNumber = 0;
                        score = 0;
                        // A reserve that is still above 0 carries on from its saved value.
                        enemyReserve = (enemyReserve == 0) ? 45 : enemyReserve;
                        playerReserve = (playerReserve == 0) ? 45 : playerReserve;
                        BaseCanvas.returnStates[52] = super.currentState;
                        super.currentState = 52;
                        break;
                }
            }
            if (super.inputs[6] > super.pressThreshold)
            {
                super.currentState = BaseCanvas.returnStates[58];
            }
        }

        /**
         * Starts a fresh game. Both counts are set to 45 and copied into savedPlayerReserve and
         * savedEnemyReserve, which updateAbandonPrompt restores from. levelNumber goes from 0 to 1
         * before startWarBattle.
         */
        private void updateNewWarPrompt()
        {
            updateCursor();
            if (super.inputs[5] > super.pressThreshold)
            {
                // levelNumber goes from 0 to 1 a few lines down, so a new war always begins on map
                // 1.
                levelNumber = 0;
                score = 0;
                enemyReserve = 45;
                playerReserve = 45;
                savedPlayerReserve = playerReserve;
                savedEnemyReserve = enemyReserve;
                levelNumber++;
                startWarBattle();
            }
            if (super.inputs[6] > super.pressThreshold)
            {
                super.currentState = 58;
            }
        }

        /**
         * Reserve screen (state 52); its keys depend on where it was opened from. From 13, confirm
         * starts the next battle and back returns to 13; from 3, confirm returns to the summary;
         * from anywhere else, confirm goes to the campaign menu and back starts the next battle.
         */
        private void updateWarReserves()
        {
            // Each start raises levelNumber and snapshots both reserves so that abandoning can
            // restore them.
            if (BaseCanvas.returnStates[super.currentState] == 13)
            {
                if (super.inputs[5] > super.pressThreshold)
                {
                    super.random = new Random(System.currentTimeMillis());
                    levelNumber++;
                    savedPlayerReserve = playerReserve;
                    savedEnemyReserve = enemyReserve;
                    startWarBattle();
                }
                if (super.inputs[6] > super.pressThreshold)
                {
                    super.currentState = 13;
                }
                return;
            }
            // From the battle summary, confirm only returns there.
            if (super.inputs[5] > super.pressThreshold && BaseCanvas.returnStates[super.currentState] == 3)
            {
                super.currentState = 3;
                return;
            }
            if (super.inputs[5] > super.pressThreshold)
            {
                super.currentState = 58;
            }
            // From the campaign menu, back is the key that starts the next battle, matching the
            // swapped soft-key labels of paintWarReserves.
            if (super.inputs[6] > super.pressThreshold)
            {
                super.random = new Random(System.currentTimeMillis());
                levelNumber++;
                savedPlayerReserve = playerReserve;
                savedEnemyReserve = enemyReserve;
                startWarBattle();
            }
        }

        /**
         * Same as updateMapChoiceTwoPlayers, but the level is loaded with mode 0, checkOutcome is
         * cleared and attacks and moves are encoded. Confirm on row 1 goes to state 22.
         */
        private void updateMapChoiceVsComputer()
        {
            updateCursor();
            if (super.inputs[2] > super.pressThreshold && BaseCanvas.cursorRows[super.currentState] == 0)
            {
                BaseCanvas.selectedSub--;
                if (BaseCanvas.selectedSub < 0)
                {
                    BaseCanvas.selectedSub = 18;
                }
            }
            if (super.inputs[3] > super.pressThreshold && BaseCanvas.cursorRows[super.currentState] == 0)
            {
                BaseCanvas.selectedSub++;
                if (BaseCanvas.selectedSub > 18)
                {
                    BaseCanvas.selectedSub = 0;
                }
            }
            if (!(super.inputs[5] > super.pressThreshold) && !(super.inputs[4] > super.pressThreshold) || BaseCanvas.cursorRows[super.currentState] != 1)
            {
                if (!(super.inputs[5] > super.pressThreshold) && !(super.inputs[4] > super.pressThreshold) || BaseCanvas.cursorRows[super.currentState] != 0)
                {
                    if (super.inputs[6] > super.pressThreshold)
                    {
                        super.currentState = BaseCanvas.returnStates[49];
                    }
                    return;
                }
                levelNumber = (byte)(BaseCanvas.selectedSub + 1);
                // Mode 0 means the computer plays the second side.
                startLevel((byte)(BaseCanvas.selectedSub + 1), (byte) 0);
                int tileCount = 0;
                // Same area bands as updateMapChoiceTwoPlayers: up to 100, 225 and 400 cells give
                // 5, 10 and 15 tiles.
                if (mapRows * mapCols <= 100)
                {
                    tileCount = 5;
                    mapSizeIndex = 0;
                }
                else if (mapRows * mapCols <= 225)
                {
                    tileCount = 10;
                    mapSizeIndex = 1;
                }
                else if (mapRows * mapCols <= 400)
                {
                    tileCount = 15;
                    mapSizeIndex = 2;
                }
                // Adds pieces to both bands on top of the level's own pieces, then rebuilds units.
                placeRandomUnits(tileCount);
                
                checkOutcome = false;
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
                // Both choices restart at 0 on the random map screen.
                BaseCanvas.selectedSub = 0;
                BaseCanvas.selectedIndex = 0;
                BaseCanvas.returnStates[22] = super.currentState;
                super.currentState = 22;
                return;
            }
        }

    //-----------------------------------------------------------------------------
    //  Menu input
    //-----------------------------------------------------------------------------
    private void updateRandomMapTwoPlayers() {
        // Random map for two players (state 23), the mode-2 twin of updateRandomMapVsComputer.
        updateCursor();
        // The cursor row decides whether left and right edit selectedIndex or selectedSub.
        // Both wrap within 0 to 2.
        if ((super.inputs[2] > super.pressThreshold) && (BaseCanvas.cursorRows[super.currentState] == 0) && (--BaseCanvas.selectedIndex < 0)) {
            BaseCanvas.selectedIndex = 2;
        }
        if ((super.inputs[3] > super.pressThreshold) && (BaseCanvas.cursorRows[super.currentState] == 0) && (++BaseCanvas.selectedIndex > 2)) {
            BaseCanvas.selectedIndex = 0;
        }
        if ((super.inputs[2] > super.pressThreshold) && (BaseCanvas.cursorRows[super.currentState] == 1) && (--BaseCanvas.selectedSub < 0)) {
            BaseCanvas.selectedSub = 2;
        }
        if ((super.inputs[3] > super.pressThreshold) && (BaseCanvas.cursorRows[super.currentState] == 1) && (++BaseCanvas.selectedSub > 2)) {
            BaseCanvas.selectedSub = 0;
        }
        // Confirm builds the board; only key 5 counts, as on the other random map screen.
        if (super.inputs[5] > super.pressThreshold) {
            levelNumber = 1;
            // A fresh seed per game gives placeRandomUnits a different layout each time.
            super.random = new Random(System.currentTimeMillis());
            // selectedSub also picks the gradient palette in drawGradientBackground, which
            // only knows 0, 1 and 2.
            terrainTheme = (byte) BaseCanvas.selectedSub;
            menuState = 2;
            // selectedIndex picks the board size and starting tile count: 10/5, 15/10 or 20/15.
            switch (BaseCanvas.selectedIndex) {
                case 0:
                    createMap((byte) 10, (byte) 0);
                    placeRandomUnits(5);
                    break;
                case 1:
                    createMap((byte) 15, (byte) 1);
                    placeRandomUnits(10);
                    break;
                case 2:
                    createMap((byte) 20, (byte) 2);
                    placeRandomUnits(15);
                    break;
            }
            // No encode calls: mode 2 has no computer plan to seed, so the setup pass only meets
            // the opening records.
            checkOutcome = false;
            runScript((byte) 2);
            levelNumber = 1;
            if (soundOn && soundPlayer != null) {
                soundPlayer.play();
            }
            super.currentState = 2;
        }
        if (super.inputs[6] > super.pressThreshold) {
            super.currentState = BaseCanvas.returnStates[23];
        }
    }

    /**
     * Scrolls the help text the same way as the about text; back returns to the stored state.
     */
    private void updateHelpText() {
        if ((super.inputs[0] > super.pressThreshold) && (textScroll > 0)) {
            textScroll--;
        }
        if ((super.inputs[1] > super.pressThreshold) && (textOverflow < 0)) {
            textScroll++;
        }
        if (super.inputs[6] > super.pressThreshold) {
            super.currentState = BaseCanvas.returnStates[12];
        }
    }

    /**
     * Confirm saves the settings and ends the MIDlet; back stops the music and returns to the main
     * menu.
     */
    private void updateExitPrompt() {
        if (super.inputs[5] > super.pressThreshold) {
            saveState();
            // destroyApp(false) lets the MIDlet clean up, then notifyDestroyed tells the platform
            // it has ended.
            JTF.instance.destroyApp(false);
            ((MIDlet) JTF.instance).notifyDestroyed();
        }
        if (super.inputs[6] > super.pressThreshold) {
            if (soundPlayer != null) {
                soundPlayer.stop();
            }
            terrainImage = null;
            super.currentState = 1;
        }
    }

    /**
     * First-run sound question: confirm turns sound on and back turns it off. Both clear firstRun
     * and save, so the first-run screens are skipped from then on.
     */
    private void updateSoundPrompt() {
        if ((super.inputs[5] > super.pressThreshold) || (super.inputs[4] > super.pressThreshold)) {
            soundOn = true;
            firstRun = 0;
            saveState();
            super.currentState = 8;
        }
        if (super.inputs[6] > super.pressThreshold) {
            soundOn = false;
            firstRun = 0;
            saveState();
            super.currentState = 8;
        }
    }

    /**
     * Left and right cycle through Tile.languages with wrap-around. Confirm loads that language's
     * texts and moves on to the sound prompt, whose save stores the choice.
     */
    private void updateFirstRunLanguage() {
        if ((super.inputs[2] > super.pressThreshold) && (--BaseCanvas.selectedIndex < 0)) {
            BaseCanvas.selectedIndex = Tile.languages.length - 1;
        }
        if ((super.inputs[3] > super.pressThreshold) && (++BaseCanvas.selectedIndex >= Tile.languages.length)) {
            BaseCanvas.selectedIndex = 0;
        }
        // No back key: a language has to be chosen on first run.
        if (super.inputs[5] > super.pressThreshold) {
            languageIndex = BaseCanvas.selectedIndex;
            super.texts = JTF.loadText("/text_" + Tile.languages[languageIndex][1] + ".txt");
            super.currentState = 76;
        }
    }

    /**
     * Keys 4, 5 or 6 leave the title for the main menu; phaseStartTick restarts drawMenuScreen's
     * staggered entry reveal.
     */
    private void updateTitleScreen() {
        if ((super.inputs[5] > super.pressThreshold) || (super.inputs[6] > super.pressThreshold) || (super.inputs[4] > super.pressThreshold)) {
            phaseStartTick = super.tick;
            terrainImage = null;
            super.currentState = 1;
        }
    }

    /**
     * Key 10 skips the close-up: the attack strip counts as done, and state 41 resolves the hit.
     */
    private void updateBattleScene() {
        if (super.inputs[10] > super.pressThreshold) {
            resetCounters();
            animDone = true;
            attackPhase = false;
            super.currentState = 41;
            // Ground cover on tile 48 or 49 under a ground target is cleared to 0, as when the
            // scene plays out.
            if (((tiles[getUnit(targetUnitId).row][getUnit(targetUnitId).col] == 48)
                    || (tiles[getUnit(targetUnitId).row][getUnit(targetUnitId).col] == 49))
                    && !isAircraft(targetUnitId)) {
                tiles[getUnit(targetUnitId).row][getUnit(targetUnitId).col] = 0;
            }
        }
    }

    /**
     * Key 10 skips the repair close-up and returns to play.
     */
    private void updateRepairScene() {
        if (super.inputs[10] > super.pressThreshold) {
            resetCounters();
            cursorVisible = true;
            super.currentState = 2;
        }
    }

    /**
     * Key 10 skips the rising text and returns to play.
     */
    private void handleMessageDismiss() {
        if (super.inputs[10] > super.pressThreshold) {
            resetCounters();
            floatingText = null;
            cursorVisible = true;
            super.currentState = 2;
        }
    }

    /**
     * Key 10 skips the destruction animation, but removePiece still runs for a target that has
     * died.
     */
    private void updateDestructionScene() {
        if (super.inputs[10] > super.pressThreshold) {
            // A piece whose hp has dropped to 0 or below is removed, and the canvas moves
            // to state 40 instead of returning to play.
            if (unitExists(targetUnitId) && (getUnit(targetUnitId).hp <= 0)) {
                removePiece(targetUnitId);
                resetCounters();
                animDone = false;
                floatingTextY = 104;
                super.currentState = 40;
                cursorVisible = true;
                return;
            }
            resetCounters();
            floatingText = null;
            animDone = false;
            super.currentState = 2;
            cursorVisible = true;
        }
    }

    /**
     * Battle summary (state 3), scrollable. In war mode back either offers the next battle or ends
     * the war. Confirm in war mode restores the battle's starting reserves and saves, and in every
     * mode it stops the music and goes to the title.
     */
    private void updateBattleSummary() {
        if ((super.inputs[0] > super.pressThreshold) && (textScroll > 0)) {
            textScroll--;
        }
        if ((super.inputs[1] > super.pressThreshold) && (textOverflow < 0)) {
            textScroll++;
        }
        // Only war mode has its own keys; the common confirm below also runs for it.
        switch (menuState) {
            case -4:
                if (super.inputs[6] > super.pressThreshold) {
                    // Leaving needs both counts positive to ask first (state 52). With either count
                    // at 0 or below the war is over and it goes to state 75 directly.
                    if ((playerReserve > 0) && (enemyReserve > 0)) {
                        BaseCanvas.returnStates[52] = super.currentState;
                        super.currentState = 52;
                    } else {
                        if (soundPlayer != null) {
                            soundPlayer.stop();
                        }
                        super.currentState = 75;
                    }
                }
                if (super.inputs[5] > super.pressThreshold) {
                    // The counts are reset from savedEnemyReserve and savedPlayerReserve before
                    // saving.
                    enemyReserve = savedEnemyReserve;
                    playerReserve = savedPlayerReserve;
                    if (menuState == -4) {
                        saveState();
                    }
                    if (soundPlayer != null) {
                        soundPlayer.stop();
                    }
                    super.currentState = 8;
                }
                break;

        }
        // Shared confirm for every mode; in war mode it repeats what the case above already did.
        if (super.inputs[5] > super.pressThreshold) {
            if (soundPlayer != null) {
                soundPlayer.stop();
            }
            super.currentState = 8;
        }
    }

    //-----------------------------------------------------------------------------
    //  Game input and cursor movement
    //-----------------------------------------------------------------------------
    private void handleGameInput() {
        // Play-state input (state 2): the menu, cycling through own units, ending the turn, the
        // overview map, cursor moves and the action key. The action key selects an own unit, moves
        // the selection to a reachable empty cell, repairs, heals or attacks, or clears the
        // selection, depending on what lies under the cursor.
        int unitIndex;
        // Key 6 opens the in-game menu; the handlers below still run in this same frame.
        if (super.inputs[6] > super.pressThreshold) {
            BaseCanvas.returnStates[25] = super.currentState;
            super.currentState = 25;
        }
        // Key 7 cycles backwards through usable own units; during the first side's turn the picked
        // unit's move range is shown.
        if (super.inputs[7] > super.pressThreshold) {
            unitIndex = this.units.length - 1;
            if (selectedUnitId != -1) {
                unitIndex = indexOfUnit(selectedUnitId);
            }
            // Steps backwards through units, wrapping at 0, and skips empty slots, enemies,
            // disabled units, type 16 and ids that unitExists rejects. The loop only exits on a unit
            // that passes every test, so at least one such unit must exist.
            do {
                if (--unitIndex < 0) {
                    unitIndex = this.units.length - 1;
                    if (this.units[unitIndex] == null) {
                        continue;
                    }
                } else {
                    selectedUnitId = -1;
                    if (this.units[unitIndex] == null) {
                        continue;
                    }
                }
                selectedUnitId = this.units[unitIndex].id;
            } while (!unitExists(selectedUnitId) || getUnit(selectedUnitId).enemy || this.units[unitIndex] == null
                    || getUnit(selectedUnitId).disabled || (getUnit(selectedUnitId).type == 16));
            // Outside the first side's turn the cursor still jumps, but nothing is selected.
            if (playerTurn) {
                unitSelected = true;
                if (!getUnit(selectedUnitId).moved) {
                    computeMoveRange();
                } else {
                    reachableCells.clear();
                }
            }
            // The cursor jumps to the unit, and paintCursor then scrolls the view there.
            cursorX = getUnit(selectedUnitId).row;
            cursorY = getUnit(selectedUnitId).col;
        }
        // Key 8 cycles forwards by the same rules, wrapping to slot 0.
        if (super.inputs[8] > super.pressThreshold) {
            unitIndex = -1;
            if (selectedUnitId != -1) {
                unitIndex = indexOfUnit(selectedUnitId);
            }
            do {
                unitIndex++;
                if (unitIndex < this.units.length) {
                    selectedUnitId = -1;
                    if (this.units[unitIndex] == null) {
                        continue;
                    }
                    selectedUnitId = this.units[unitIndex].id;
                } else {
                    unitIndex = 0;
                    if (this.units[unitIndex] == null) {
                        continue;
                    }
                    selectedUnitId = this.units[unitIndex].id;
                }
            } while (!unitExists(selectedUnitId) || getUnit(selectedUnitId).enemy || this.units[unitIndex] == null
                    || (getUnit(selectedUnitId).disabled) || (getUnit(selectedUnitId).type == 16));
            if (playerTurn) {
                unitSelected = true;
                if (!getUnit(selectedUnitId).moved) {
                    computeMoveRange();
                } else {
                    reachableCells.clear();
                }
            }
            cursorX = getUnit(selectedUnitId).row;
            cursorY = getUnit(selectedUnitId).col;
        }
        // Key 9 opens state 27 while menuState is below 3. In menuState 3 it also needs playerTurn.
        if (((super.inputs[9] > super.pressThreshold)) && ((menuState < 3))
                || (((super.inputs[9] > super.pressThreshold)) && ((menuState == 3) && playerTurn))) {
            BaseCanvas.returnStates[27] = super.currentState;
            super.currentState = 27;
        }
        // Key 5 opens the overview map, starting its text at the top.
        if (super.inputs[5] > super.pressThreshold) {
            textScroll = 0;
            BaseCanvas.returnStates[24] = super.currentState;
            super.currentState = 24;
        }
        // Direction keys compare against repeatThreshold, so a held key keeps moving; the move
        // helpers only step while the cursor rests exactly on its cell.
        if (super.inputs[0] > super.repeatThreshold) {
            moveCursorUp();
        }
        if (super.inputs[1] > super.repeatThreshold) {
            moveCursorDown();
        }
        if (super.inputs[3] > super.repeatThreshold) {
            moveCursorRight();
        }
        if (super.inputs[2] > super.repeatThreshold) {
            moveCursorLeft();
        }
        // The action key. The first branch selects an own, enabled unit when nothing is selected
        // and the view has settled on the cursor cell.
        if (super.inputs[4] > super.pressThreshold) {
            // A tap only counts when the view is aligned on the cursor cell (pixel offset equals
            // cell index times 32). cellUnitIds 0x7f marks a cell with no owner.
            if (!unitSelected && (cellUnitIds[cursorX][cursorY] != 127)
                    && unitExists(cellUnitIds[cursorX][cursorY])
                    && !getUnit(cellUnitIds[cursorX][cursorY]).enemy
                    && !getUnit(cellUnitIds[cursorX][cursorY]).disabled
                    && (cursorPixelX + offsetX) == cursorX * 32
                    && (cursorPixelY + offsetY) == cursorY * 32) {
                // In menuState 3 a tap on an own unit is ignored until playerTurn is set.
                if ((menuState == 3) && !playerTurn) {
                    return;
                }
                // A type 16 piece can be tapped but is dropped from the selection straight away.
                selectedUnitId = cellUnitIds[cursorX][cursorY];
                unitSelected = true;
                // cellUnitTypes is checked rather than the Tile's type; the grid holds the same
                // kind.
                if (cellUnitTypes[cursorX][cursorY] == 16) {
                    selectedUnitId = -1;
                    return;
                }
                if (!getUnit(selectedUnitId).moved
                        && (getUnit(cellUnitIds[cursorX][cursorY]).type != 16)) {
                    computeMoveRange();
                    return;
                }
                reachableCells.clear();
                return;
            }
            // Tapping an enemy with nothing selected clears any shown move range.
            if (!unitSelected && (cellUnitIds[cursorX][cursorY] != 127)
                    && unitExists(cellUnitIds[cursorX][cursorY])
                    && getUnit(cellUnitIds[cursorX][cursorY]).enemy
                    && (cursorPixelX + offsetX) == cursorX * 32
                    && (cursorPixelY + offsetY) == cursorY * 32) {
                if (reachableCells != null) {
                    reachableCells.clear();
                    return;
                }
            } else if (unitSelected && unitExists(selectedUnitId)
                    && (cellUnitTypes[cursorX][cursorY] == 127)
                    && (selectedUnitId != -1)
                    && (getUnit(selectedUnitId).type != 16)) {
                // With a unit selected and an empty cell tapped, the move goes ahead only when the
                // unit has not moved and the cell is in reachableCells. The unit then animates in
                // state 31.
                if (unitExists(selectedUnitId)
                        && !getUnit(selectedUnitId).moved
                        && containsPair(cursorX, cursorY)) {
                    endTurnDeclined = false;
                    movingUnitId = selectedUnitId;
                    movePiece(selectedUnitId, cursorX, cursorY, false);
                    reachableCells.clear();
                    super.currentState = 31;
                    return;
                }
            } else {
                // A friendly, enabled target that accepts support goes to repairUnit when the
                // selected unit is type 7, 8 or 9, and to healUnit when it is type 10, 11
                // or 12. Other types fall through to the checks below.
                if (unitSelected && unitExists(selectedUnitId)
                        && unitExists(cellUnitIds[cursorX][cursorY])
                        && !getUnit(cellUnitIds[cursorX][cursorY]).enemy
                        && !getUnit(cellUnitIds[cursorX][cursorY]).disabled
                        && getUnit(cellUnitIds[cursorX][cursorY]).needsRepair()
                        && isWithinRange(selectedUnitId, cellUnitIds[cursorX][cursorY])
                        && (selectedUnitId != -1)
                        && (selectedUnitId != cellUnitIds[cursorX][cursorY])
                        && ((getUnit(selectedUnitId).type == 7)
                        || (getUnit(selectedUnitId).type == 8)
                        || (getUnit(selectedUnitId).type == 9))) {
                    repairUnit(selectedUnitId, cellUnitIds[cursorX][cursorY]);
                    endTurnDeclined = false;
                    selectedUnitId = -1;
                    unitSelected = false;
                    return;
                }
                if (unitSelected && unitExists(selectedUnitId)
                        && unitExists(cellUnitIds[cursorX][cursorY])
                        && !getUnit(cellUnitIds[cursorX][cursorY]).enemy
                        && !getUnit(cellUnitIds[cursorX][cursorY]).disabled
                        && getUnit(cellUnitIds[cursorX][cursorY]).needsRepair()
                        && isWithinRange(selectedUnitId, cellUnitIds[cursorX][cursorY])
                        && (selectedUnitId != -1)
                        && (selectedUnitId != cellUnitIds[cursorX][cursorY])
                        && ((getUnit(selectedUnitId).type == 10)
                        || (getUnit(selectedUnitId).type == 11)
                        || (getUnit(selectedUnitId).type == 12))) {
                    healUnit(selectedUnitId, cellUnitIds[cursorX][cursorY]);
                    endTurnDeclined = false;
                    selectedUnitId = -1;
                    unitSelected = false;
                    return;
                }
                // Tapping an enemy with a unit selected starts tryAttack, which does nothing if
                // the target is out of range. The selection stays either way.
                if (unitSelected && unitExists(selectedUnitId)
                        && unitExists(cellUnitIds[cursorX][cursorY])
                        && getUnit(cellUnitIds[cursorX][cursorY]).enemy
                        && (selectedUnitId != -1)) {
                    tryAttack(selectedUnitId, cellUnitIds[cursorX][cursorY]);
                    endTurnDeclined = false;
                } else if (unitSelected && unitExists(cellUnitIds[cursorX][cursorY])
                        && !getUnit(cellUnitIds[cursorX][cursorY]).disabled
                        && !getUnit(cellUnitIds[cursorX][cursorY]).enemy) {
                    if (selectedUnitId == cellUnitIds[cursorX][cursorY]) {
                        selectedUnitId = -1;
                        unitSelected = false;
                        return;
                    }
                    selectedUnitId = cellUnitIds[cursorX][cursorY];
                    unitSelected = true;
                    if (cellUnitTypes[cursorX][cursorY] == 16) {
                        selectedUnitId = -1;
                        return;
                    }
                    if (!getUnit(selectedUnitId).moved
                            && (getUnit(cellUnitIds[cursorX][cursorY]).type != 16)) {
                        computeMoveRange();
                        return;
                    }
                    reachableCells.clear();
                    return;
                }
                // Anything else, such as an empty cell out of reach, clears the selection.
                unitSelected = false;
                selectedUnitId = -1;
            }
        }
    }

    //-----------------------------------------------------------------------------
    //  Movement range of the selected unit
    //-----------------------------------------------------------------------------
    // Collects, in a diamond around the selected unit, the cells it can reach.
    private void computeMoveRange() {
        // A new Board each time, so the previous selection's cells are dropped.
        reachableCells = new Board();
        int centerReached = 0;
        int radius = 0;
        int attackRange;
        // On tiles 24 to 39 a piece other than types 30 and 31 may go one step, the same rule
        // moveAllowance applies.
        if (inRange((tiles[getUnit(selectedUnitId).row][getUnit(selectedUnitId).col]), 24, 39)
                && (getUnit(selectedUnitId).type != 31)
                && (getUnit(selectedUnitId).type != 30)) {
            attackRange = 1;
        } else {
            attackRange = getUnit(selectedUnitId).moveRange;
        }
        // startCol holds the first index and startRow the second; the diamond spans rows startRow
        // ± allowance with a width that grows and then shrinks in the first index.
        int startCol = getUnit(selectedUnitId).row;
        int startRow = getUnit(selectedUnitId).col;
        int row;
        int col;
        // Every cell in the diamond costs a full findPath search, so an allowance of 3 runs 25
        // searches.
        for (row = startRow - attackRange;
             row <= (startRow + attackRange);
                row++) {
            for (col = startCol - radius; col <= (startCol + radius); col++) {
                if ((col < mapRows) && (col >= 0)
                        && (row < mapCols) && (row >= 0)) {
                    // findPath replaces route, so route is left holding the last cell's search
                    // after this loop.
                    findPath(selectedUnitId, col, row);
                    // route holds col,row byte pairs, so size / 2 is the number of steps. A
                    // cell is kept only when findPath returns a route that is no longer than
                    // attackRange; an empty route leaves the cell out.
                    if ((route.size > 0)
                            && (((route.size) / 2) <= attackRange)) {
                        reachableCells.add((byte) col);
                        reachableCells.add((byte) row);
                    }
                    if (row == startRow) {
                        centerReached = 1;
                    }
                }
            }
            if (centerReached == 0) {
                radius = radius + 1;
            } else {
                radius = radius - 1;
            }
        }
    }

    /**
     * Called by the platform when the canvas is hidden. Every key flag is cleared, so no key
     * counts as held when the canvas comes back.
     */
    public final void hideNotify() {
        for (int i = 0; i < 11; i++) {
            super.inputs[i] = 0;
        }
    }

    /**
     * Nulls the fields, then calls loadResources, which has to run before the texts load because
     * it restores languageIndex. After that it sets the visible area, the key flags, a
     * clock-seeded random, a 1x1 offscreen image and the first splash.
     */
    public PuzzleCanvas() {
        script = null;
        checkOutcome = false;
        units = null;
        ended = false;
        selectedUnitId = -1;
        unitSelected = false;
        actionQueue = null;
        actionList = null;
        pieceImages = null;
        crosshairImage = null;
        arrowImage = null;
        attackImage = null;
        splashImage1 = null;
        splashImage2 = null;
        terrainImage = null;
        backdropImage = null;
        logoImage = null;
        stripeImage = null;
        fogImage = null;
        dustImage = null;
        borderImage = null;
        hitImage = null;
        // Restores settings and loads sprites and sounds before anything is drawn.
        loadResources();
        visibleTilesX = 7;
        visibleTilesY = 8;
        // The logo starts just past the right edge of the 176 px screen.
        logoSlideX = 176;
        // texts loads the file for the current languageIndex, which is 0 unless a language was
        // chosen earlier.
        super.texts = JTF.loadText("/text_" + Tile.languages[languageIndex][1] + ".txt");
        super.inputs = new byte[11];
        for (int i = 0; i < 11; i++) {
            super.inputs[i] = 0;
        }
        super.random = new Random(System.currentTimeMillis());
        // loadLogo(0) loads the first splash image, which paintSplashImages shows in state 0.
        super.offscreen = Image.createImage(1, 1);
        loadLogo(0);
    }

    /**
     * Steps one cell left, only while the cursor is settled on its cell, so a step cannot start
     * mid-slide.
     */
    private static void moveCursorLeft() {
        if ((cursorX > 0)
                && ((cursorPixelX + offsetX) == (cursorX * 32))) {
            cursorX--;
        }
    }

    /**
     * cursorX is bounded by mapRows because it is the first grid index.
     */
    private static void moveCursorRight() {
        if ((cursorX < (mapRows - 1))
                && ((cursorPixelX + offsetX) == (cursorX * 32))) {
            cursorX++;
        }
    }

    /**
     * Steps one cell up under the same settled-cursor rule.
     */
    private static void moveCursorUp() {
        if ((cursorY > 0)
                && ((cursorPixelY + offsetY) == (cursorY * 32))) {
            cursorY--;
        }
    }

    /**
     * cursorY is bounded by mapCols, the second grid index.
     */
    private static void moveCursorDown() {
        if ((cursorY < (mapCols - 1))
                && ((cursorPixelY + offsetY) == (cursorY * 32))) {
            cursorY++;
        }
    }

    /**
     * Called by the platform after repaint; all drawing happens per state in paintByState.
     */
    public final void paint(Graphics graphics) {
        paintByState(graphics);
    }

    //*****************************************************************************
    //  Graphics data preparation and helpers
    //*****************************************************************************
    private static void drawGradientBackground(Graphics graphics, int fromY, int toY) {
        // Start and end values per channel for the chosen theme; each channel climbs toward its
        // end one step per row.
        int red = 0;
        int green = 0;
        int blue = 0;
        int redEnd = 0;
        int greenEnd = 0;
        int blueEnd = 0;
        // The clip is reset first because the earlier drawing leaves smaller clips behind.
        graphics.setClip(0, 0, 176, 208);
        switch (terrainTheme) {
            case 0:
                red = 139;
                greenEnd = 180;
                blue = 17;
                redEnd = 232;
                green = 85;
                blueEnd = 106;
                break;
            case 1:
                red = 81;
                greenEnd = 151;
                blue = 42;
                redEnd = 151;
                green = 75;
                blueEnd = 85;
                break;
            case 2:
                red = 62;
                greenEnd = 204;
                blue = 172;
                redEnd = 143;
                green = 100;
                blueEnd = 253;
                break;
        }
        int y = fromY;
        // Each colour channel steps up by one per scanline and stops at its target, so it never
        // overshoots. In case 0 red starts at 139 and reaches 232 after 93 rows, then stays there.
        // If terrainTheme is outside 0-2, every row is black.
        while (y < toY) {
            graphics.setColor(red, green, blue);
            if (redEnd > red) {
                red++;
            }
            if (greenEnd > green) {
                green++;
            }
            if (blueEnd > blue) {
                blue++;
            }
            graphics.fillRect(0, y++, 176, 1);
        }
    }

    /**
     * Draws one 32x32 part of crosshairImage over cell (col, row) in screen space. offset picks
     * the part by its x in the sheet; the values 128, 160, 192 and 224 are in use.
     */
    private void drawCellOverlay(Graphics graphics, byte col, byte row, int offset) {
        graphics.setClip(col * 32 - offsetX, row * 32 - offsetY, 32, 32);
        graphics.drawImage(crosshairImage, col * 32 - offsetX - offset, row * 32 - offsetY, 20);
    }

    /**
     * Draws soft-key labels 3 px in from each bottom corner; a null label is skipped.
     */
    private void drawSoftKeyLabels(String left, String right) {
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
        // backdropImage is repeated in a grid until it covers the 176x208 screen.
        while (x < 176) {
            int y = 0;
            while (y < 208) {
                graphics.drawImage(backdropImage, x, y, 20);
                y += backdropImage.getHeight();
            }
            x += backdropImage.getWidth();
        }
        // The logo is left out in the listed states.
        if ((super.currentState != 53)
                && (super.currentState != 56)
                && (super.currentState != 55)
                && (super.currentState != 54)
                && (super.currentState != 70)
                && (super.currentState != 73)
                && (super.currentState != 75)) {
            // Anchor 17 is TOP|HCENTER, so the logo is centred on x 88.
            graphics.drawImage(logoImage, 88, 13, 17);
        }
    }

    /**
     * Draws a framed panel, either the whole screen (atTop) or a band of the given height centred
     * vertically. The gradient fills it, then 12 px pieces of borderImage, picked by their x
     * offsets in the sheet, form the top edge, the sides and the bottom edge. Height 110 gives
     * startY (208 - 110) / 2 = 49.
     */
    private void drawBorderFrame(Graphics graphics, boolean atTop, int height) {
        int startY = atTop ? 0 : (208 - height) / 2;
        drawGradientBackground(graphics, atTop ? 0 : (208 - height) / 2,
                atTop ? 208 : 208
                        - (208 - height) / 2 + 12);
        // Top-left corner piece.
        graphics.setClip(0, startY, 12, 12);
        graphics.drawImage(borderImage, 0, startY, 20);
        for (int x = 12; x <= 164; x += 12) {
            graphics.setClip(x, startY, 12, 12);
            graphics.drawImage(borderImage, x - 12, startY, 20);
        }
        graphics.setClip(164, startY, 12, 12);
        graphics.drawImage(borderImage, 140, startY, 20);
        int y = atTop ? 208 : 208 - (208 - height) / 2;
        // Side pieces every 12 px down both edges, 7 px wide.
        for (int startY2 = atTop ? 12 : (208 - height) / 2 + 12; startY2 <= y; startY2 += 12) {
            graphics.setClip(0, startY2, 7, 12);
            graphics.drawImage(borderImage, -79, startY2, 20);
            graphics.setClip(169, startY2, 7, 12);
            graphics.drawImage(borderImage, 133, startY2, 20);
        }
        // Bottom edge, mirrored from the top: endY is how far above the screen bottom it sits.
        int endY = atTop ? 12 : (208 - height) / 2;
        graphics.setClip(0, 208 - endY, 12, 12);
        graphics.drawImage(borderImage, -79 + 12, 208 - endY, 20);
        for (int x = 12; x <= 164; x += 12) {
            graphics.setClip(x, 208 - endY, 12, 12);
            graphics.drawImage(borderImage, x - 55, 208 - endY, 20);
        }
        graphics.setClip(164, 208 - endY, 12, 12);
        graphics.drawImage(borderImage, 121, 208 - endY, 20);
    }

   /**
    * 2 px health bar across the top of a piece's cell, drawn in one colour for the second side and
    * another for the first; the overview map uses the same two colours.
    */
   private void drawHealthBar(Graphics g, int x, int y, byte unitId) {
      g.setClip(x, y, 32, 2);
      if (this.getUnit(unitId).enemy) {
         g.setColor(16646657);
      } else {
         g.setColor(6078729);
      }

      // The bar starts as hp pixels wide and is scaled below when the piece has one hit or fewer.
      int width = this.getUnit(unitId).hp;
      // A non-structure with at most one hit gets 32 * (hp * 100 / stat 3) / 100: hp 15 of 30
      // gives 32 * 50 / 100 = 16 px.
      if (this.getUnit(unitId).type != 17 && this.getUnit(unitId).hits <= 1) {
         width = 32 * (width * 100 / Tile.stats[this.getUnit(unitId).type][3]) / 100;
      } else if (this.getUnit(unitId).type == 13 && this.getUnit(unitId).type == 29 && this.getUnit(unitId).type == 20 || this.getUnit(unitId).hits <= 1) {
         switch (tiles[this.getUnit(unitId).row][this.getUnit(unitId).col]) {
            case 40:
               width = 32 * (width * 100 / 1) / 100;
               break;
            case 41:
               width = 32 * (width * 100 / 1) / 100;
               break;
            case 48:
               width = 32 * (width * 100 / 1) / 100;
               break;
            case 49:
               width = 32 * (width * 100 / 1) / 100;
               break;
            case 54:
               width = 32 * (width * 100 / 25) / 100;
               break;
            case 55:
               width = 32 * (width * 100 / 35) / 100;
               break;
            case 56:
               width = 32 * (width * 100 / 30) / 100;
               break;
            case 57:
               width = 32 * (width * 100 / 30) / 100;
               break;
            case 58:
               width = 32 * (width * 100 / 30) / 100;
               break;
            case 59:
               width = 32 * (width * 100 / 30) / 100;
               break;
            case 60:
               width = 32 * (width * 100 / 45) / 100;
               break;
            case 61:
               width = 32 * (width * 100 / 1) / 100;
               break;
            case 62:
               width = 32 * (width * 100 / 1) / 100;
               break;
            case 63:
               width = 32 * (width * 100 / 1) / 100;
               break;
            default:
               width = 32 * (width * 100 / 1) / 100;
         }
      }

      g.fillRect(x, y, width, 2);
   }

   /**
    * Outlines the actor and the target with pulsing double rectangles; the target also gets four
    * short ticks, one on each side, like a crosshair.
    */
   private void drawPairSelection(Graphics g, byte firstId, byte secondId) {
      int firstX = this.getUnit(firstId).px - 2 - offsetX;
      int firstY = this.getUnit(firstId).py - 2 - offsetY;
      g.setClip(0, 0, 176, 208);
      this.setPulsingColor(g);
      g.drawRect(firstX, firstY, 34, 34);
      g.drawRect(firstX - 1, firstY - 1, 36, 36);
      int secondX = this.getUnit(secondId).px - 2 - offsetX;
      int secondY = this.getUnit(secondId).py - 2 - offsetY;
      g.setClip(0, 0, 176, 208);
      this.setPulsingColor(g);
      g.drawRect(secondX, secondY, 34, 34);
      g.drawRect(secondX - 1, secondY - 1, 36, 36);
      // The ticks are two pixels thick and reach 6 px out from the box on each side.
      g.drawLine(secondX - 6, secondY + 18, secondX + 2, secondY + 18);
      g.drawLine(secondX - 6, secondY + 18 + 1, secondX + 2, secondY + 18 + 1);
      g.drawLine(secondX + 32 + 2 + 6, secondY + 18, secondX + 32, secondY + 18);
      g.drawLine(secondX + 32 + 2 + 6, secondY + 18 + 1, secondX + 32, secondY + 18 + 1);
      g.drawLine(secondX + 18, secondY - 6, secondX + 18, secondY + 2);
      g.drawLine(secondX + 18 - 1, secondY - 6, secondX + 18 - 1, secondY + 2);
      g.drawLine(secondX + 18, secondY + 32, secondX + 18, secondY + 36 + 6);
      g.drawLine(secondX + 18 - 1, secondY + 32, secondX + 18 - 1, secondY + 36 + 6);
   }

   /**
    * Row highlight: a width by height box centred at x 88 and 2 px above y, with lines from margin
    * out to its sides at mid-height. Width 80 puts the box from x 48 to x 128.
    */
   private void drawBorderedBox(Graphics g, int y, int width, int height, int margin) {
      this.setPulsingColor(g);
      // The box is centred horizontally. Lines run from x margin to its left side
      // and from its right side to 176 - margin, at its vertical middle.
      g.drawLine(margin, y - 2 + height / 2, (176 - width) / 2, y - 2 + height / 2);
      g.drawRect((176 - width) / 2, y - 2, width, height);
      g.drawLine((176 - width) / 2 + width, y - 2 + height / 2, 176 - margin, y - 2 + height / 2);
   }

   /**
    * Grey level from tick: |(tick & 15) - 8| runs 8, 7 ... 0 ... 7 over 16 ticks, and multiplying
    * by 0x1F1F1F raises red, green and blue equally, so 8 gives 0xF8F8F8 and 0 gives black.
    */
   private void setPulsingColor(Graphics g) {
      g.setColor(Math.abs((super.tick & 15) - 8) * 2039583);
   }

   /**
    * Refills the turn clock for the current board size.
    */
   private static void resetTurnClock() {
      switch (mapSizeIndex) {
         case 0:
            // turnClock counts paints. The overlay divides it by 22 to get seconds, so 2640, 6600
            // and 10560 show as 2:00, 5:00 and 8:00. Any other mapSizeIndex leaves turnClock
            // unchanged.
            turnClock = 2640;
            break;
         case 1:
            turnClock = 6600;
            break;
         case 2:
            turnClock = 10560;
      }
   }

   /**
    * A first-side piece that has moved or attacked gets a 12x12 part of arrowImage in the
    * lower-left corner of its cell.
    */
   private void drawActedMarker(Graphics g, int x, int y, byte unitId) {
      if (!this.getUnit(unitId).enemy && (this.getUnit(unitId).attacked || this.getUnit(unitId).moved)) {
         g.setClip(x, y + 32 - 12, 12, 12);
         g.drawImage(this.arrowImage, x - 99, y + 32 - 12, 20);
      }
   }

   private void drawSideArrows(Graphics g, int y, int row) {
      // The arrows appear only on the row that cursorRows holds for the current state.
      if (cursorRows[super.currentState] == row) {
         this.setPulsingColor(g);
         drawRoundedCorner(g, BaseCanvas.sideArrowInset, y, BaseCanvas.sideArrowSize, BaseCanvas.sideArrowSize, 2);
         drawRoundedCorner(g, 176 - BaseCanvas.sideArrowInset - BaseCanvas.sideArrowSize, y, BaseCanvas.sideArrowSize, BaseCanvas.sideArrowSize, 3);
      }
   }

   /**
    * Fills a 90° wedge inside the box whose tip sits at the top middle (corner 0), the bottom
    * middle (1), the left middle (2) or the right middle (3), widening away from the tip. A black
    * copy goes down first and the current colour is drawn 1 px up and left, which leaves a shadow.
    */
   private static void drawRoundedCorner(Graphics g, int x, int y, int width, int height, int corner) {
      int colour = g.getColor();
      g.setColor(0);
      g.setClip(x, y, width, height);
      int centreX = x;
      int centreY = y;
      // Start angles: 225 for corner 0, 45 for 1, 315 for 2 and 135 for 3; each covers 90°.
      int startAngle = 225 - (corner & 1) * 180;
      if (corner < 2) {
         centreX += width >> 1;
         if (corner == 1) {
            centreY += height - 1;
         }

         height <<= 1;
      } else {
         startAngle += 90;
         centreY += height >> 1;
         if (corner == 3) {
            centreX += width - 1;
         }

         width <<= 1;
      }

      // The ellipse is twice the box in the wedge's direction, so the quarter that lies inside the
      // box fills it.
      g.fillArc(centreX - width, centreY - height, width << 1, height << 1, startAngle, 90);
      g.setColor(colour);
      // The shadowless copy is clipped to the same box moved 1 px up and left.
      g.setClip(x - 1, y - 1, g.getClipWidth(), g.getClipHeight());
      g.fillArc(centreX - width - 1, centreY - height - 1, width << 1, height << 1, startAngle, 90);
      g.setClip(0, 0, 176, 208);
   }

   /**
    * Per-frame paint dispatch on currentState. State 2 also runs the per-frame script pass before
    * drawing, so computer and scripted records move forward at the paint rate. States without a
    * case paint nothing.
    */
   private void paintByState(Graphics g) {
      // Keeps this paint's Graphics in the shared field, which paintTimerOverlay later reads as
      // super.graphics.
      if (this.graphics != g) {
         this.graphics = g;
      }

      switch (super.currentState) {
         case 0:
            this.paintSplashImages(this.graphics);
            break;
         case 1:
            this.drawMenuScreen(this.graphics);
            break;
         case 2:
            // Records play before drawing, so a move or attack they start shows up in this very
            // frame.
            this.runScript((byte)0);
            this.drawWorld(this.graphics);
            this.drawSelection(this.graphics);
            this.paintCursor(this.graphics);
            this.paintStatusBar(this.graphics);
            this.paintTimerOverlay(this.graphics);
            break;
         case 3:
            this.paintBattleSummary(this.graphics);
            break;
         case 7:
            this.drawBattle(this.graphics);
            break;
         case 8:
            this.paintTitleAnimation(this.graphics);
            break;
         case 9:
            this.drawOptionsMenu(this.graphics);
            break;
         case 10:
            this.paintExitPrompt(this.graphics);
            break;
         case 11:
            this.paintInfoMenu(this.graphics);
            break;
         case 12:
            this.paintHelpText(this.graphics);
            break;
         case 14:
            this.paintAbout(this.graphics);
            break;
         case 21:
            this.paintOpponentMenu(this.graphics);
            break;
         case 22:
            this.paintRandomMapVsComputer(this.graphics);
            break;
         case 23:
            this.paintRandomMapTwoPlayers(this.graphics);
            break;
         case 24:
            this.paintOverviewMap(this.graphics);
            break;
         case 25:
            this.paintIngameMenu(this.graphics);
            break;
         case 26:
            this.paintAbandonPrompt(this.graphics);
            break;
         case 27:
            this.paintEndTurnPrompt(this.graphics);
            break;
         case 28:
            this.drawRoundResult(this.graphics);
            break;
         case 31:
            this.animateUnitMove(this.graphics);
            break;
         case 32:
            this.drawRoundStart(this.graphics);
            break;
         case 33:
            this.panScreen(this.graphics);
            break;
         case 39:
            this.paintIngameOptions(this.graphics);
            break;
         case 40:
            this.drawAnimatedText(this.graphics);
            break;
         case 41:
            this.animateDestruction(this.graphics);
            break;
         case 42:
            this.paintRepairScene(this.graphics);
            break;
         case 44:
            this.paintMatchSummary(this.graphics);
            break;
         case 48:
            this.paintMapChoiceTwoPlayers(this.graphics);
            break;
         case 49:
            this.paintMapChoiceVsComputer(this.graphics);
            break;
         case 52:
            this.paintWarReserves(this.graphics);
            break;
         case 57:
            this.paintLanguageMenu(this.graphics);
            break;
         case 58:
            this.paintCampaignMenu(this.graphics);
            break;
         case 59:
            this.paintNewWarPrompt(this.graphics);
            break;
         case 69:
            this.paintTextScreen(this.graphics);
            break;
         case 75:
            this.paintWarEnd(this.graphics);
            break;
         case 76:
            this.paintSoundPrompt(this.graphics);
            break;
         case 77:
            this.paintFirstRunLanguage(this.graphics);
      }
   }

   /**
    * Draws the turn clock and whose turn it is, taking one off turnClock per paint in mode 2, in
    * mode 3 during playerTurn, and in modes at or below 1 when timerEnabled. At zero, modes 2 and
    * 3 refill the clock and end the turn, while modes at or below 1 end the battle.
    */
   private void paintTimerOverlay(Graphics g) {
      String sideText;
      if (menuState == 3) {
         if (playerTurn) {
            super.selectFont(super.font, false);
            --turnClock;
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            // Below 21 seconds left (turnClock / 22 at most 20, that is 461 paints or fewer) the
            // time pulses.
            if (turnClock / 22 <= 20) {
               this.setPulsingColor(super.graphics);
            }

            super.outlineColor = 16777215;
            // With the cursor on the top row, the clock moves to just above the status bar so that
            // it does not cover the cursor.
            if (cursorY == 0 && super.currentState == 2) {
               // Seconds are formatted as m:ss by printing the tens and units of the seconds
               // separately. Example: turnClock 2640 gives 120 s, printed as "2:00".
               this.drawText("" + turnClock / 22 / 60 + ":" + turnClock / 22 % 60 / 10 + turnClock / 22 % 60 % 10, 173, 188, 176, 208, 0, true, 40);
               if (activeSide == 0) {
                  this.drawText(super.texts[147], 3, 188, 176, 208, 0, true, 36);
               } else {
                  this.drawText(super.texts[148], 3, 188, 176, 208, 0, true, 36);
               }
            } else {
               this.drawText("" + turnClock / 22 / 60 + ":" + turnClock / 22 % 60 / 10 + turnClock / 22 % 60 % 10, 173, 0, 176, 208, 0, true, 24);
               if (activeSide == 0) {
                  this.drawText(super.texts[147], 3, 0, 176, 208, 0, true, 20);
               } else {
                  this.drawText(super.texts[148], 3, 0, 176, 208, 0, true, 20);
               }
            }

            // Integer division makes this true from turnClock 21 down, so the turn ends while
            // "0:00" shows.
            if (turnClock / 22 <= 0) {
               resetTurnClock();
               this.advanceTurn();
            }

            super.outlineColor = 0;
         } else {
            // Mode 3 outside playerTurn shows texts[221] where the clock would be, and the clock
            // does not run.
            super.selectFont(super.font, false);
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            super.outlineColor = 16777215;
            if (cursorY == 0 && super.currentState == 2) {
               this.drawText(super.texts[221], 173, 188, 176, 208, 0, true, 40);
               if (activeSide == 0) {
                  this.drawText(super.texts[147], 3, 188, 176, 208, 0, true, 36);
               } else {
                  this.drawText(super.texts[148], 3, 188, 176, 208, 0, true, 36);
               }
            } else {
               this.drawText(super.texts[221], 173, 0, 176, 208, 0, true, 24);
               // In mode 2 the side label follows playerTurn rather than activeSide.
               if (menuState == 2) {
                  if (playerTurn) {
                     sideText = super.texts[147];
                  } else {
                     sideText = super.texts[148];
                  }
               } else if (activeSide == 0) {
                  sideText = super.texts[147];
               } else {
                  sideText = super.texts[148];
               }

               this.drawText(sideText, 3, 0, 176, 208, 0, true, 20);
            }

            super.outlineColor = 0;
         }
      } else if (menuState == 2) {
         // Mode 2 runs the clock on both players' turns.
         super.selectFont(super.font, false);
         --turnClock;
         g.setClip(0, 0, 176, 208);
         g.setColor(0);
         if (turnClock / 22 <= 20) {
            this.setPulsingColor(super.graphics);
         }

         super.outlineColor = 16777215;
         if (cursorY == 0 && super.currentState == 2) {
            this.drawText("" + turnClock / 22 / 60 + ":" + turnClock / 22 % 60 / 10 + turnClock / 22 % 60 % 10, 173, 188, 176, 208, 0, true, 40);
            if (playerTurn) {
               this.drawText(super.texts[147], 3, 188, 176, 208, 0, true, 36);
            } else {
               this.drawText(super.texts[148], 3, 188, 176, 208, 0, true, 36);
            }
         } else {
            this.drawText("" + turnClock / 22 / 60 + ":" + turnClock / 22 % 60 / 10 + turnClock / 22 % 60 % 10, 173, 0, 176, 208, 0, true, 24);
            if (playerTurn) {
               this.drawText(super.texts[147], 3, 0, 176, 208, 0, true, 20);
            } else {
               this.drawText(super.texts[148], 3, 0, 176, 208, 0, true, 20);
            }
         }

         if (turnClock / 22 <= 0) {
            resetTurnClock();
            this.advanceTurn();
         }

         super.outlineColor = 0;
      } else if (menuState <= 1) {
         // Modes at or below 1 show the clock only when timerEnabled is set.
         if (timerEnabled) {
            super.selectFont(super.font, false);
            --turnClock;
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            if (turnClock / 22 <= 20) {
               this.setPulsingColor(super.graphics);
            }

            super.outlineColor = 16777215;
            if (cursorY == 0 && super.currentState == 2) {
               this.drawText("" + turnClock / 22 / 60 + ":" + turnClock / 22 % 60 / 10 + turnClock / 22 % 60 % 10, 173, 188, 176, 208, 0, true, 40);
            } else {
               this.drawText("" + turnClock / 22 / 60 + ":" + turnClock / 22 % 60 / 10 + turnClock / 22 % 60 % 10, 173, 0, 176, 208, 0, true, 24);
            }

            // In this mode turnClock is not refilled here. battleWon is cleared before menu 36
            // opens.
            if (turnClock / 22 <= 0) {
               battleWon = false;
               this.endBattle(36);
            }

            super.outlineColor = 0;
         }
      }
   }

   /**
    * Draws each splash once and advances splashStep so updateState's timer takes over: step 0
    * draws splash 1 on white and becomes 1, step 3 draws splash 2 on black and becomes 4.
    */
   private void paintSplashImages(Graphics g) {
      if (super.splashStep == 0) {
         g.setColor(16777215);
         g.fillRect(0, 0, 176, 208);
         // Anchor 3 is HCENTER|VCENTER, centring the image on the screen at (88, 104).
         g.drawImage(this.splashImage1, 88, 104, 3);
         super.splashStep = 1;
      }

      if (super.splashStep == 3) {
         g.setColor(0);
         g.fillRect(0, 0, 176, 208);
         g.drawImage(this.splashImage2, 88, 104, 3);
         super.splashStep = 4;
      }
   }

   /**
    * Close-up for repair and heal (state 42): the actor on the left, the target on the right under
    * a crosshair, and the healed amount rising from y 104 to 66. Play resumes when the text has
    * risen, or 88 ticks after phaseStartTick at the latest; with animations off it resumes at
    * once.
    */
   private void paintRepairScene(Graphics g) {
      if (animationsOn) {
         cursorVisible = false;
         this.drawWorld(g);
         this.paintStatusBar(g);
         if (this.getUnit(targetUnitId).enemy) {
            this.drawPairSelection(g, attacker, targetUnitId);
            this.paintStatusBar(g);
            // For a player's target, only the world and the pair highlight are shown for the first
            // 44 ticks after phaseStartTick.
            if (phaseStartTick + 44 > super.tick) {
               return;
            }
         }

         g.setClip(0, 0, 176, 208);
         // Base height for the actor's sprite; 16 or 19 is added below.
         byte attackerY = 72;

         // stripeImage is drawn every 76 px from x -25 and shifted 38 px on odd ticks, giving a
         // flickering band at y 72. The other close-ups draw the same band.
         for(int x = -25; x <= 252; x += 76) {
            g.drawImage(this.stripeImage, x - super.tick % 2 * 38, 72, 20);
         }

         // Only the listed types are mapped to a sprite index. An inactive unit or an unlisted
         // type keeps the index from the previous reveal, since attackerSprite and targetSprite are
         // static.
         if (this.getUnit(attacker).defending) {
            switch (this.getUnit(attacker).type) {
               case 9:
                  attackerSprite = 7;
                  break;
               case 12:
                  attackerSprite = 10;
                  break;
               case 13:
                  attackerSprite = 1;
                  break;
               case 14:
                  attackerSprite = 3;
                  break;
               case 15:
                  attackerSprite = 5;
                  break;
               case 20:
                  attackerSprite = 18;
                  break;
               case 23:
                  attackerSprite = 21;
                  break;
               case 26:
                  attackerSprite = 24;
                  break;
               case 29:
                  attackerSprite = 27;
                  break;
               case 32:
                  attackerSprite = 30;
            }
         }

         if (this.getUnit(targetUnitId).defending) {
            switch (this.getUnit(targetUnitId).type) {
               case 9:
                  targetSprite = 7;
                  break;
               case 12:
                  targetSprite = 10;
                  break;
               case 13:
                  targetSprite = 1;
                  break;
               case 14:
                  targetSprite = 3;
                  break;
               case 15:
                  targetSprite = 5;
                  break;
               case 20:
                  targetSprite = 18;
                  break;
               case 23:
                  targetSprite = 21;
                  break;
               case 26:
                  targetSprite = 24;
                  break;
               case 29:
                  targetSprite = 27;
                  break;
               case 32:
                  targetSprite = 30;
            }
         }

         // Sprites 7 to 9 sit 19 px below the band's top and all others 16 px.
         if (attackerSprite != 9 && attackerSprite != 7 && attackerSprite != 8) {
            attackerY += 16;
         } else {
            attackerY += 19;
         }

         g.setClip(53, attackerY, 32, 32);
         // The offset frame from Tile.nextFrameOffset appears only on ticks divisible by the type's
         // frame count. Other ticks use the default frame.
         if (super.tick % Tile.frameDelays[attackerSprite] == 0) {
            g.drawImage(this.pieceImages[attackerSprite], 53 - Tile.nextFrameOffset((byte)attackerSprite, true), attackerY, 20);
         } else {
            g.drawImage(this.pieceImages[attackerSprite], 53 - Tile.frameOffset(true), attackerY, 20);
         }

         // The target is drawn at x 91, next to the actor at 53.
         g.setClip(91, 88, 32, 32);
         if (super.tick % Tile.frameDelays[targetSprite] == 0) {
            g.drawImage(this.pieceImages[targetSprite], 91 - Tile.nextFrameOffset((byte)targetSprite, false), 88, 20);
         } else {
            g.drawImage(this.pieceImages[targetSprite], 91 - Tile.frameOffset(false), 88, 20);
         }

         g.setClip(91, 88, 32, 32);
         // crosshairOffset picks the crosshair's part of the sheet: 99 for supporters 7 to 9 and
         // 131 otherwise. tick % 20 / 10 * 128 switches to a part 128 px further on for 10 ticks
         // out of every 20.
         int crosshairOffset = 131;
         if (attackerSprite == 7 || attackerSprite == 8 || attackerSprite == 9) {
            crosshairOffset = 99;
         }

         g.drawImage(this.crosshairImage, 91 - crosshairOffset - super.tick % 20 / 10 * 128, 88, 20);
         // The healed amount stops at 66, above the band.
         floatingTextStopY = 66;
         if (floatingText != null && floatingTextY > floatingTextStopY) {
            g.setClip(0, 0, 176, 208);
            g.setFont(super.font);
            if (super.tick % 2 == 0) {
               g.setColor(12357140);
            } else {
               g.setColor(7932171);
            }

            // Post-decrement: the message is drawn at the current height, then moves up one pixel
            // per paint until floatingTextY reaches 66.
            this.drawText(floatingText, 129, floatingTextY--, 176, 208, 0, true, 20);
         } else {
            cursorVisible = true;
            super.currentState = 2;
         }

         // Hard limit: the panel closes 88 ticks after phaseStartTick even if the message is still
         // scrolling.
         if (phaseStartTick + 88 < super.tick) {
            cursorVisible = true;
            super.currentState = 2;
         }
      } else {
         // With animations off the heal still took effect in repairUnit or healUnit; only the
         // scene is skipped.
         super.currentState = 2;
         cursorVisible = true;
      }

   }


	/**
	 * Paint the battle between attacker and defender
	 */
	private void drawBattle(Graphics g)
	{
		// animation needed?
		if(animationsOn)
		{
			// The board cursor is hidden while the close-up runs.
			cursorVisible = false;

			// paint game field
			drawWorld(g);
			paintStatusBar(g);

			// For a defender that is not flipped, the move highlight is shown for 44 ticks from
			// effectStartTick before the battle scene is drawn. A flipped defender goes
			// straight to the battle.
			if(!getUnit(targetUnitId).enemy)
			{
				drawPairSelection(g, attacker, targetUnitId);

				// update status bar
				paintStatusBar(g);

				// keep showing the highlight for a while before the battle starts
				if(effectStartTick + 44 > super.tick)
					return;
			}

			// light band behind the battle
			for(int x = -25; x <= 252; x += 76)
				g.drawImage(stripeImage, x - super.tick % 2 * 38, 72, 20);

			// A stop height of 0 lets the damage label rise to the top of the screen.
			floatingTextStopY = 0;

			byte leftFrame;
			byte rightFrame;
			byte leftUnit;
			byte rightUnit;

			// The first-side piece always stands on the left: when the attacker is on the second
			// side, the two swap places.
			if(!getUnit(attacker).enemy)
			{
				leftFrame = (byte)attackerSprite;
				rightFrame = (byte)targetSprite;
				leftUnit = attacker;
				rightUnit = targetUnitId;
			} else
			{
				leftFrame = (byte)targetSprite;
				rightFrame = (byte)attackerSprite;
				leftUnit = targetUnitId;
				rightUnit = attacker;
			}

			// defending units use their defence frame
			if(getUnit(attacker).defending)
			{
				switch(getUnit(attacker).type)
				{
					case 9:
						leftFrame = 7;
						attackerSprite = 7;
						break;

					case 12:
						leftFrame = 10;
						attackerSprite = 10;
						break;

					case 13:
						leftFrame = 1;
						attackerSprite = 1;
						break;

					case 14:
						leftFrame = 3;
						attackerSprite = 3;
						break;

					case 15:
						leftFrame = 5;
						attackerSprite = 5;
						break;

					case 20:
						leftFrame = 18;
						attackerSprite = 18;
						break;

					case 23:
						leftFrame = 21;
						attackerSprite = 21;
						break;

					case 26:
						leftFrame = 24;
						attackerSprite = 24;
						break;

					case 29:
						leftFrame = 27;
						attackerSprite = 27;
						break;

					case 32:
						leftFrame = 30;
						attackerSprite = 30;
						break;

					default:
						break;
				}

			} else
			if(getUnit(targetUnitId).defending)
			{
				switch(getUnit(targetUnitId).type)
				{
					case 9:
						leftFrame = 7;
						targetSprite = 7;
						break;

					case 12:
						leftFrame = 10;
						targetSprite = 10;
						break;

					case 13:
						leftFrame = 1;
						targetSprite = 1;
						break;

					case 14:
						leftFrame = 3;
						targetSprite = 3;
						break;

					case 15:
						leftFrame = 5;
						targetSprite = 5;
						break;

					case 20:
						leftFrame = 18;
						targetSprite = 18;
						break;

					case 23:
						leftFrame = 21;
						targetSprite = 21;
						break;

					case 26:
						leftFrame = 24;
						targetSprite = 24;
						break;

					case 29:
						leftFrame = 27;
						targetSprite = 27;
						break;

					case 32:
						leftFrame = 30;
						targetSprite = 30;
						break;

					default:
						break;
				}
			}

			// grass under the left unit (terrain codes 48 and 49)
			if((tiles[getUnit(leftUnit).row][getUnit(leftUnit).col] == 48 || tiles[getUnit(leftUnit).row][getUnit(leftUnit).col] == 49) && !isAircraft(leftUnit))
			{
				g.setClip(15, 88, 32, 32);
				// The two offsets pick this terrain code's tile out of terrainImage inside the 32x32
				// clip.
				g.drawImage(terrainImage, 15 - getRowOffset(tiles[getUnit(leftUnit).row][getUnit(leftUnit).col]), 88 - tileToPixel(tiles[getUnit(leftUnit).row][getUnit(leftUnit).col]), 20);
			}

			// left unit sprite
			if(!getUnit(attacker).defending && !getUnit(targetUnitId).defending)
			{
				g.setClip(15, 88, 32, 32);
				if(super.tick % Tile.frameDelays[leftFrame] == 0)
					g.drawImage(pieceImages[leftFrame], 15 - Tile.nextFrameOffset(leftFrame, true), 88, 20);
				else
					g.drawImage(pieceImages[leftFrame], 15 - Tile.frameOffset(true), 88, 20);

			} else
			{
				g.setClip(15, 88, 32, 32);
				if(super.tick % Tile.frameDelays[leftFrame] == 0)
					g.drawImage(pieceImages[leftFrame], 15 - Tile.nextFrameOffset(leftFrame, true), 88, 20);
				else
					g.drawImage(pieceImages[leftFrame], 15 - Tile.frameOffset(true), 88, 20);
			}

			// grass under the right unit
			g.setClip(129, 88, 32, 32);
			// Ground cover on tile 48 or 49 is drawn behind the right piece too, unless that piece
			// flies.
			if((tiles[getUnit(rightUnit).row][getUnit(rightUnit).col] == 48 || tiles[getUnit(rightUnit).row][getUnit(rightUnit).col] == 49) && !isAircraft(rightUnit))
				g.drawImage(terrainImage, 129 - getRowOffset(tiles[getUnit(rightUnit).row][getUnit(rightUnit).col]), 88 - tileToPixel(tiles[getUnit(rightUnit).row][getUnit(rightUnit).col]), 20);

			// right unit sprite (frame 17 has no sprite, the defender's terrain is drawn instead)
			g.setClip(129, 88, 32, 32);
			// A structure (frame 17) has no sprite of its own here; the tile under the target
			// stands in for it.
			if(rightFrame == 17)
				g.drawImage(terrainImage, 129 - getRowOffset(tiles[getUnit(targetUnitId).row][getUnit(targetUnitId).col]), 88 - tileToPixel(tiles[getUnit(targetUnitId).row][getUnit(targetUnitId).col]), 20);
			else
			{
				if(super.tick % Tile.frameDelays[rightFrame] == 0)
					g.drawImage(pieceImages[rightFrame], 129 - Tile.nextFrameOffset(rightFrame, false), 88, 20);
				else
					g.drawImage(pieceImages[rightFrame], 129 - Tile.frameOffset(false), 88, 20);
			}

			// --------------------------------------------------------
			// attack effect, launched from the side of the attacker
			if(leftFrame == attackerSprite && attackPhase)
			{
				// The attack strip plays from the attacker's side, at x 53 on the left and 91 on
				// the right, one entry per paint. attackFramesLow rows serve sprites 1 to 16 and
				// attackFramesHigh rows 17 to 36; when a row runs out, attackPhase ends and
				// animDone starts the hit burst.
				if(inRange(attackerSprite, 1, 16) && frameIndex < attackFramesLow[effectIndex].length)
				{
					g.setClip(53, 88, 32, 32);
					g.drawImage(attackImage, 53 - attackFramesLow[effectIndex][frameIndex++], 88, 20);
					if(frameIndex >= attackFramesLow[effectIndex].length)
					{
						attackPhase = false;
						frameIndex = 0;
						animDone = true;
					}
				} else
				if(inRange(attackerSprite, 17, 36) && frameIndex < attackFramesHigh[effectIndex].length)
				{
					g.setClip(53, 88, 32, 32);
					g.drawImage(attackImage, 53 - attackFramesHigh[effectIndex][frameIndex++] - 128, 88, 20);
					if(frameIndex >= attackFramesHigh[effectIndex].length)
					{
						attackPhase = false;
						frameIndex = 0;
						animDone = true;
					}
				}
			}
			else
			if(rightFrame == attackerSprite && attackPhase)
			{
				// Same playback when the attacker stands on the right, with the sheet shifted 64
				// px.
				if(inRange(attackerSprite, 1, 16) && frameIndex < attackFramesLow[effectIndex].length)
				{
					g.setClip(91, 88, 32, 32);
					g.drawImage(attackImage, 91 - attackFramesLow[effectIndex][frameIndex++] - 64, 88, 20);
					if(frameIndex >= attackFramesLow[effectIndex].length)
					{
						attackPhase = false;
						frameIndex = 0;
						animDone = true;
					}
				} else
				if(inRange(attackerSprite, 17, 36) && frameIndex < attackFramesHigh[effectIndex].length)
				{
					g.setClip(91, 88, 32, 32);
					g.drawImage(attackImage, 91 - attackFramesHigh[effectIndex][frameIndex++] - 64, 88, 20);
					if(frameIndex >= attackFramesHigh[effectIndex].length)
					{
						attackPhase = false;
						frameIndex = 0;
						animDone = true;
					}
				}
			}

			// --------------------------------------------------------
			// hit effect on the right cell
			if(leftFrame == attackerSprite && animDone)
			{
				// The label rises above the defender, which stands on the right, from x 91.
				floatingTextX = 91;

				// Three bursts in turn: stage 0 on the defender at 129, stage 1 at 113 and stage 2
				// at 145; stage 3 means all three are done.
				if(hitFrames.length > frameIndex && hitStage == 0)
				{
					g.setClip(129, 88, 32, 32);
					g.drawImage(hitImage, 129 - hitFrames[frameIndex++], 88, 20);
				} else
				if(hitFrames.length > frameIndex && hitStage == 1)
				{
					g.setClip(113, 88, 32, 32);
					g.drawImage(hitImage, 113 - hitFrames[frameIndex++], 88, 20);
				} else
				if(hitFrames.length > frameIndex && hitStage == 2)
				{
					g.setClip(145, 88, 32, 32);
					g.drawImage(hitImage, 145 - hitFrames[frameIndex++], 88, 20);
					phaseStartTick = super.tick;
				}

				// draw text flying upward
				if(floatingText != null && floatingTextY > floatingTextStopY)
				{
					g.setClip(0, 0, 176, 208);
					g.setFont(super.font);
					if(super.tick % 2 == 0)
						g.setColor(12357140);
					else
						g.setColor(7932171);
					// The post-decrement lifts the text 1 px per frame until it reaches floatingTextStopY
					// (0). The colour swaps every tick, which makes it flicker.
					drawText(floatingText, floatingTextX, floatingTextY--, 176, 208, 0, true, 20);
				}

				// animation finished?
				if(hitFrames.length <= frameIndex)
				{
					frameIndex = 0;
					hitStage++;
				}

				// The 22-tick hold below is measured from the last frame of the third burst, which
				// stamped phaseStartTick.
				if(hitStage != 3)
					return;

				// A new effect row is drawn on every frame of the hold; the last one is used for
				// the next attack.
				effectIndex = randomInt(5);

				// keep the result on screen for a while
				if(super.tick <= phaseStartTick + 22)
					return;

				// State 41 resolves the hit in animateDestruction.
				hitStage = 0;
				frameIndex = 0;
				super.currentState = 41;

				// grass under the defender is cleared
				if(tiles[getUnit(targetUnitId).row][getUnit(targetUnitId).col] == 48 || tiles[getUnit(targetUnitId).row][getUnit(targetUnitId).col] == 49)
					tiles[getUnit(targetUnitId).row][getUnit(targetUnitId).col] = 0;
			} else
			// hit effect on the left cell
			if(rightFrame == attackerSprite && animDone)
			{
				// The defender stands on the left here, so the label rises from x 53 and the
				// bursts land at 15, -1 and 31.
				floatingTextX = 53;

				if(hitFrames.length > frameIndex && hitStage == 0)
				{
					g.setClip(15, 88, 32, 32);
					g.drawImage(hitImage, 15 - hitFrames[frameIndex++], 88, 20);
				} else
				if(hitFrames.length > frameIndex && hitStage == 1)
				{
					g.setClip(-1, 88, 32, 32);
					g.drawImage(hitImage, -1 - hitFrames[frameIndex++], 88, 20);
				} else
				if(hitFrames.length > frameIndex && hitStage == 2)
				{
					g.setClip(31, 88, 32, 32);
					g.drawImage(hitImage, 31 - hitFrames[frameIndex++], 88, 20);
					phaseStartTick = super.tick;
				}

				// draw text flying upward
				if(floatingText != null && floatingTextY > floatingTextStopY)
				{
					g.setClip(0, 0, 176, 208);
					g.setFont(super.font);
					if(super.tick % 2 == 0)
						g.setColor(12357140);
					else
						g.setColor(7932171);
					drawText(floatingText, floatingTextX, floatingTextY--, 176, 208, 0, true, 20);
				}

				// animation finished?
				if(hitFrames.length <= frameIndex)
				{
					frameIndex = 0;
					hitStage++;
				}

				if(hitStage != 3)
					return;

				effectIndex = randomInt(5);

				// keep the result on screen for a while
				if(super.tick <= phaseStartTick + 22)
					return;

				resetCounters();
				super.currentState = 41;

				// grass under the defender is cleared
				if((tiles[getUnit(targetUnitId).row][getUnit(targetUnitId).col] == 48 || tiles[getUnit(targetUnitId).row][getUnit(targetUnitId).col] == 49) && !isAircraft(targetUnitId))
					tiles[getUnit(targetUnitId).row][getUnit(targetUnitId).col] = 0;
			}

		} else
		{
			// grass under the defender is cleared
			if((tiles[getUnit(targetUnitId).row][getUnit(targetUnitId).col] == 48 || tiles[getUnit(targetUnitId).row][getUnit(targetUnitId).col] == 49) && !isAircraft(targetUnitId))
				tiles[getUnit(targetUnitId).row][getUnit(targetUnitId).col] = 0;

			// With animations off the damage is already applied; state 41 removes a dead target at
			// once.
			cursorVisible = false;

			// set in game mode back again
			resetCounters();
			super.currentState = 41;
		}
	}


	/*
	 * Paint round score board
	 */
	private void drawRoundResult(Graphics g)
	{
		// Banner over the board (state 28). On turn 1 it shows the heading, the round and the
		// result in three 22-tick steps; on later turns the round and then the result. After 66
		// ticks it returns to play, or, once the battle has ended, plays the win or lose tune and
		// goes to a summary (3 or 44) or to state 74.
		drawWorld(g);
		paintStatusBar(g);

		g.setClip(0, 0, 176, 208);
		// paint mid lightning effect
		for(int x = -25; x <= 252; x += 76)
			g.drawImage(stripeImage, x - super.tick % 2 * 38, 72, 20);

		String heading = null;
		String roundText = null;
		String resultText = null;

		// Modes at or below 1 show the round number with texts[99].
		if(menuState <= 1)
		{
			heading = super.texts[44];
			roundText = super.texts[21] + " " + turnNumber;
			resultText = super.texts[99];
		} else
		if(menuState == 2)
		{
			// In mode 2 the shown round lags by one on the second player's turn, because
			// advanceTurn raises turnNumber when the first side hands over.
			int shownRound = playerTurn ? turnNumber : turnNumber - 1;
			heading = super.texts[44];
			roundText = super.texts[21] + " " + shownRound;
			if(playerTurn)
				resultText = super.texts[143];
			else
				resultText = super.texts[144];
			resultText = resultText + " " + super.texts[145];
		} else
		if(menuState == 3)
		{
			heading = super.texts[44];
			roundText = super.texts[21] + " " + turnNumber;

			// In mode 3 the label also depends on activeSide; for side 1 it is reversed.
			if(playerTurn && activeSide == 0)
				resultText = super.texts[143];
			else
			if(!playerTurn && activeSide == 0)
				resultText = super.texts[144];
			else
			if(playerTurn && activeSide == 1)
				resultText = super.texts[144];
			else
			if(!playerTurn && activeSide == 1)
				resultText = super.texts[143];
			resultText = resultText + " " + super.texts[145];
		}

		// An ended battle replaces both texts with the map number and the outcome.
		if(ended)
		{
			roundText = super.texts[44] + " " + levelNumber;
			if(battleWon)
				resultText = super.texts[27];
			else
				resultText = super.texts[141];
		}

		g.setColor(0x000000);

		// The first round adds a leading step showing the heading and, in modes at or below 1, the
		// map number.
		if(turnNumber == 1)
		{
			if(super.tick < phaseStartTick + 22)
			{
				String stageText;
				if(menuState <= 1)
					stageText = Integer.toString(levelNumber);
				else
				{
					heading = super.texts[146];
					stageText = "";
				}
				selectFont(super.font, false);
				g.setClip(0, 0, 176, 208);
				drawText(heading.toUpperCase() + " " + stageText.toUpperCase(), 88, 91, 176, 208, 0, false, 17);
			}

			// Strict comparisons leave the frames at exactly +22 and +44 blank.
			if(super.tick > phaseStartTick + 22 && super.tick < phaseStartTick + 44)
			{
				selectFont(super.font, false);
				g.setClip(0, 0, 176, 208);
				drawText(roundText.toUpperCase(), 88, 91, 176, 208, 0, false, 17);
			}

			if(super.tick > phaseStartTick + 44 && super.tick < phaseStartTick + 66)
			{
				selectFont(super.font, false);
				g.setClip(0, 0, 176, 208);
				drawText(resultText.toUpperCase(), 88, 91, 176, 208, 0, false, 17);
			}

			// Until 66 ticks have passed, the banner stays and nothing else changes.
			if(super.tick <= phaseStartTick + 66)
				return;

			if(menuState <= 1)
			{
				if(ended)
				{
					// In modes -2 and 1, a won battle with records left to read goes to state 74;
					// any other end goes through clearState to the summary in state 3.
					if(scriptPos > 0 && (menuState == -2 || menuState == 1) && battleWon)
						super.currentState = 74;
					else
					{
						clearState();
						super.currentState = 3;
					}

					// play sound
					if(soundOn)
					{
						if(soundPlayer != null)
							soundPlayer.stop();

						if(battleWon)
						{
							if(winPlayer != null)
								winPlayer.play();
						} else
						{
							if(losePlayer != null)
								losePlayer.play();
						}
					}
				} else
				{
					super.currentState = 2;
				}
			} else
			{
				// Modes above 1 refill the turn clock for the turn that is starting.
				resetTurnClock();
				if(ended)
				{
					super.currentState = 44;
					clearState();
				} else
				{
					super.currentState = 2;
				}
			}

		} else
		{
			// From round 2 the banner has two steps: the round for 22 ticks, then the result until
			// tick 66.
			if(super.tick < phaseStartTick + 22)
			{
				selectFont(super.font, false);
				g.setClip(0, 0, 176, 208);
				drawText(roundText.toUpperCase(), 88, 91, 176, 208, 0, false, 17);
			}

			if(super.tick > phaseStartTick + 22)
			{
				selectFont(super.font, false);
				g.setClip(0, 0, 176, 208);
				drawText(resultText.toUpperCase(), 88, 91, 176, 208, 0, false, 17);
			}

			if(super.tick <= phaseStartTick + 66)
				return;

			if(menuState <= 1)
			{
				if(ended)
				{
					// On this path a lost battle can reach state 74 as well, since battleWon is
					// not tested.
					if(scriptPos > 0 && (menuState == -2 || menuState == 1))
					{
						super.currentState = 74;
					} else
					{
						clearState();
						super.currentState = 3;
					}

					// play sound
					if(soundOn)
					{
						if(soundPlayer != null)
							soundPlayer.stop();

						if(battleWon)
						{
							if(winPlayer != null)
								winPlayer.play();
						} else
						{
							if(losePlayer != null)
								losePlayer.play();
						}
					}
				} else
				{
					super.currentState = 2;
				}
			} else
			{
				resetTurnClock();
				if(ended)
				{
					super.currentState = 44;
					clearState();
				} else
				{
					super.currentState = 2;
				}
			}
		}
	}

	/**
	 * Paint round start banner
	 */
	private void drawRoundStart(Graphics g)
	{
		// Shows texts[98] over the board for 22 ticks after phaseStartTick, then returns to play.
		drawWorld(g);
		paintStatusBar(g);

		g.setClip(0, 0, 176, 208);
		// paint mid lightning effect
		for(int x = -25; x <= 252; x += 76)
			g.drawImage(stripeImage, x - super.tick % 2 * 38, 72, 20);

		g.setColor(0x000000);

		if(super.tick < phaseStartTick + 22)
		{
			selectFont(super.font, false);
			g.setClip(0, 0, 176, 208);
			drawText(super.texts[98].toUpperCase(), 88, 91, 176, 208, 0, false, 17);
		}

		if(super.tick > phaseStartTick + 22)
			super.currentState = 2;
	}


    /**
     * Full-board minimap (state 24). Each cell becomes a rectangle 162 / mapRows wide and (208 - 3
     * * lineHeight) / mapCols tall, coloured by what stands there: visible structures and targeted
     * pieces highlighted, own pieces and visible enemies in their side colours, and the rest in
     * terrain colour or black under fog.
     */
    private void paintOverviewMap(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        // The background repeats terrain tile 0 in 32 px cells.
        for (int x = 0; x < 176; x += 32) {
            for (int y = 0; y < 208; y += 32) {
                g.setClip(x, y, 32, 32);
                g.drawImage(terrainImage, x - getRowOffset(0), y - tileToPixel(0), Graphics.LEFT|Graphics.TOP);
            }
        }

        this.drawBorderFrame(g, true, 0);

        // The map is centred in x: with mapRows 10, each cell is 16 px wide and x starts at (176 -
        // 160) / 2 = 8.
        int x = (176 - 162/mapRows * mapRows) / 2;
        int y = 7;

        g.setClip(0, 0, 176, 208);

        // tx walks the first index across the screen and ty the second down it.
        for (int tx = 0; tx < mapRows; ++tx) {
            for (int ty = 0; ty < mapCols; ++ty) {
                // A highlighted cell is occupied and either has flag 17 or, while menuState is 1,
                // belongs to a targeted unit. A cell with fogCells set never gets the highlight.
                if ((cellUnitIds[tx][ty] != 127 && cellUnitTypes[tx][ty] == 17 || cellUnitIds[tx][ty] != 127 && this.isTargeted(cellUnitIds[tx][ty]) && menuState == 1)
                        && fogCells[tx][ty] == 0) {
                    g.setColor(433305);
                    // The highlight is one pixel smaller than a plain cell and carries a double
                    // pulsing outline.
                    g.fillRect(x, y, 162/mapRows - 1, (208 - 3 * lineHeight) / mapCols - 1);

                    setPulsingColor(g);
                    g.drawRect(x, y, 162/mapRows - 2, (208 - 3 * lineHeight) / mapCols - 2);
                    g.drawRect(x + 1, y + 1, 162/mapRows - 4, (208 - 3 * lineHeight) / mapCols - 4);
             }
                else if (cellUnitIds[tx][ty] != 127 && !this.getUnit(cellUnitIds[tx][ty]).enemy) {
                    g.setColor(6078729);
                    g.fillRect(x, y, 162 / mapRows, (208 - 3 * lineHeight) / mapCols);
                    g.setColor(0);
                    g.drawRect(x - 1, y - 1, 162 / mapRows, (208 - 3 * lineHeight) / mapCols);
                }
                else if (cellUnitIds[tx][ty] != 127 && this.getUnit(cellUnitIds[tx][ty]).enemy && fogCells[tx][ty] == 0) {
                    g.setColor(16646657);
                    g.fillRect(x, y, 162 / mapRows, (208 - 3 * lineHeight) / mapCols);
                    g.setColor(0);
                    g.drawRect(x - 1, y - 1, 162 / mapRows, (208 - 3 * lineHeight) / mapCols);
                }
                else {
                    // fogCells == 1 paints black. A terrainTheme outside 0..2 keeps whatever
                    // colour was set last.
                    if (fogCells[tx][ty] == 1) {
                        g.setColor(0);
                    }
                    else {
                        switch (terrainTheme) {
                            case 0: {
                                g.setColor(16034898);
                                break;
                            }
                            case 1: {
                                g.setColor(7760182);
                                break;
                            }
                            case 2: {
                                g.setColor(14408666);
                                break;
                            }
                         }
                    }
                    g.fillRect(x, y, 162/mapRows, (208 - 3 * lineHeight) / mapCols);
                }
                // Each cell moves down by its own height; the next column starts again at y 7.
                y += (208 - 3 * lineHeight) / mapCols;
            }
            y = 7;
            x += 162/mapRows;
        }

        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        // The legend sits below the map, two line heights from the bottom.
        g.drawLine(12, 208 - 2 * lineHeight - 2, 164, 208 - 2 * lineHeight - 2);

        this.selectFont(super.menuFont, false);
        g.setColor(16646657);
        ((BaseCanvas)this).drawText(((BaseCanvas)this).texts[83], 12, 208 - 2 * lineHeight, 176, 208, 0, true, 20);
        g.setColor(6078729);
        ((BaseCanvas)this).drawText(((BaseCanvas)this).texts[84], 164, 208 - 2 * lineHeight, 176, 208, 0, true, 24);
        g.setColor(433305);
        ((BaseCanvas)this).drawText(((BaseCanvas)this).texts[16], 88, 198, 176, 208, 0, true, 33);
        this.paintTimerOverlay(g);
   }

    /**
     * In-game settings over the board: sound, vibration and animations rows, each label showing
     * the current state.
     */
    private void paintIngameOptions(Graphics g) {
        // Draw background
        this.drawWorld(g);
        this.paintStatusBar(g);

        // Draw border frame
        this.drawBorderFrame(g, false, 150);

        g.setClip(0, 0, 176, 208);
        this.selectFont(super.menuFont, false);

        g.setColor(9770509);
        this.drawText(super.texts[49], 88, 36, 176, 208, 0, true, 17);

        g.setColor(16777215);
        if (!soundOn) {
            this.drawText(super.texts[118], 88, 29 + 2 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        } else {
             this.drawText(super.texts[55], 88, 29 + 2 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        }

        g.setColor(16777215);
        if (!vibrationOn) {
            this.drawText(super.texts[119], 88, 29 + 3 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        } else {
             this.drawText(super.texts[56], 88, 29 + 3 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        }

        g.setColor(16777215);
        if (!animationsOn) {
             this.drawText(super.texts[120], 88, 29 + 4 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        } else {
             this.drawText(super.texts[57], 88, 29 + 4 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        }

        g.setColor(16777215);
        this.drawText(super.texts[40], 4 + 3, 179, 176, 208, 0, true, 36);
        this.drawText(super.texts[58], 172 - 3, 179, 176, 208, 0, true, 40);

        // cursorRows[currentState] picks the highlighted row, and the box width comes from the label
        // drawn for the current setting. Each branch must use the same label as the text above.
        // Values other than 0..2 draw no highlight.
        switch (BaseCanvas.cursorRows[super.currentState]) {
            case 0: {
                if (!soundOn) {
                    this.drawBorderedBox(g, 29 + 2 * BaseCanvas.lineHeight, super.texts[118].length() * BaseCanvas.glyphWidth, BaseCanvas.glyphHeight, 7);
                    break;
                }
                this.drawBorderedBox(g, 29 + 2 * BaseCanvas.lineHeight, super.texts[55].length() * BaseCanvas.glyphWidth, BaseCanvas.glyphHeight, 7);
                break;
            }
            case 1: {
                if (!vibrationOn) {
                    this.drawBorderedBox(g, 29 + 3 * BaseCanvas.lineHeight, super.texts[119].length() * BaseCanvas.glyphWidth, BaseCanvas.glyphHeight, 7);
                    break;
                }
                this.drawBorderedBox(g, 29 + 3 * BaseCanvas.lineHeight, super.texts[56].length() * BaseCanvas.glyphWidth, BaseCanvas.glyphHeight, 7);
                break;
            }
            case 2: {
                if (!animationsOn) {
                    this.drawBorderedBox(g, 29 + 4 * BaseCanvas.lineHeight, super.texts[120].length() * BaseCanvas.glyphWidth, BaseCanvas.glyphHeight, 7);
                    break;
                }
                this.drawBorderedBox(g, 29 + 4 * BaseCanvas.lineHeight, super.texts[57].length() * BaseCanvas.glyphWidth, BaseCanvas.glyphHeight, 7);
                break;
            }
        }

        this.paintTimerOverlay(g);
    }

    /**
     * Settings screen: each label shows the current state, and the language row is drawn in a
     * second colour when only one language exists.
     */
    private void drawOptionsMenu(Graphics g) {
        g.setClip(0, 0, 176, 208);
        this.drawBackdrop(g);
        this.selectFont(super.menuFont, false);

        g.setColor(16777215);
        super.outlineColor = 0;
        g.setClip(0, 0, 176, 208);
        g.setColor(16777215);

        if (soundOn) {
            this.drawText(super.texts[55], 88, BaseCanvas.topMargin, 176, 208, 0, true, 17);
        } else {
             this.drawText(super.texts[118], 88, BaseCanvas.topMargin, 176, 208, 0, true, 17);
        }

        g.setColor(16777215);
        if (vibrationOn) {
             this.drawText(super.texts[56], 88, BaseCanvas.topMargin + BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        } else {
             this.drawText(super.texts[119], 88, BaseCanvas.topMargin + BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        }

        g.setColor(16777215);
        if (animationsOn) {
             this.drawText(super.texts[57], 88, BaseCanvas.topMargin + 2 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        } else {
             this.drawText(super.texts[120], 88, BaseCanvas.topMargin + 2 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        }

        // The language row stays in the list even when it does nothing, so cursorRows keeps four
        // rows here.
        if (Tile.languages.length > 1) {
            g.setColor(16777215);
        } else {
            g.setColor(9608092);
        }

        this.drawText(super.texts[117], 88, BaseCanvas.topMargin + 3 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        g.setColor(16777215);
        this.drawSoftKeyLabels(super.texts[40], super.texts[58]);

        super.outlineColor = 0;
        // Rows here start at topMargin, and the box's last argument is 0 rather than 7 as in the
        // in-game menu.
        switch (BaseCanvas.cursorRows[super.currentState]) {
            case 0: {
                if (!soundOn) {
                    this.drawBorderedBox(g, BaseCanvas.topMargin, super.texts[118].length() * BaseCanvas.glyphWidth, BaseCanvas.glyphHeight, 0);
                    break;
                }
                this.drawBorderedBox(g, BaseCanvas.topMargin, super.texts[55].length() * BaseCanvas.glyphWidth, BaseCanvas.glyphHeight, 0);
                break;
            }
            case 1: {
                if (!vibrationOn) {
                    this.drawBorderedBox(g, BaseCanvas.topMargin + BaseCanvas.lineHeight, super.texts[119].length() * BaseCanvas.glyphWidth, BaseCanvas.glyphHeight, 0);
                    break;
                }
                this.drawBorderedBox(g, BaseCanvas.topMargin + BaseCanvas.lineHeight, super.texts[56].length() * BaseCanvas.glyphWidth, BaseCanvas.glyphHeight, 0);
                break;
            }
            case 2: {
                if (!animationsOn) {
                    this.drawBorderedBox(g, BaseCanvas.topMargin + 2 * BaseCanvas.lineHeight, super.texts[120].length() * BaseCanvas.glyphWidth, BaseCanvas.glyphHeight, 0);
                    break;
                }
                this.drawBorderedBox(g, BaseCanvas.topMargin + 2 * BaseCanvas.lineHeight, super.texts[57].length() * BaseCanvas.glyphWidth, BaseCanvas.glyphHeight, 0);
                break;
            }
            case 3: {
                this.drawBorderedBox(g, BaseCanvas.topMargin + 3 * BaseCanvas.lineHeight, super.texts[117].length() * BaseCanvas.glyphWidth, BaseCanvas.glyphHeight, 0);
                break;
            }
        }
   }

    /**
     * In-game menu over the board: three rows, with only a right soft-key label.
     */
    private void paintIngameMenu(Graphics g) {
        this.drawWorld(g);
        this.paintStatusBar(g);

        // A 110 px panel starts at y 49; the rows begin at 49 + glyphHeight, inside it.
        this.drawBorderFrame(g, false, 110);
        g.setClip(0, 0, 176, 208);
        this.selectFont(super.menuFont, false);

        // turnNumber shifts both the text rows and the highlight box, so they move together.
        int startY = 49 + BaseCanvas.glyphHeight;

        g.setColor(16777215);
        this.drawText(super.texts[90], 88, startY, 176, 208, 0, true, 17);
        this.drawText(super.texts[49], 88, startY + 1 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        this.drawText(super.texts[24], 88, startY + 2 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        this.drawText(super.texts[58], 169, 159, 176, 208, 0, true, 40);

        int hoverY = 0;
        switch (BaseCanvas.cursorRows[super.currentState]) {
            case 0: {
                hoverY = startY;
                this.drawBorderedBox(g, hoverY, super.texts[90].length() * BaseCanvas.glyphWidth, BaseCanvas.glyphHeight, 7);
                break;
            }
            case 1: {
                hoverY = startY + 1 * BaseCanvas.lineHeight;
                this.drawBorderedBox(g, hoverY, super.texts[49].length() * BaseCanvas.glyphWidth, BaseCanvas.glyphHeight, 7);
                break;
            }
            case 2: {
                hoverY = startY + 2 * BaseCanvas.lineHeight;
                this.drawBorderedBox(g, hoverY, super.texts[24].length() * BaseCanvas.glyphWidth, BaseCanvas.glyphHeight, 7);
                break;
            }
        }
        this.paintTimerOverlay(g);
    }

    /**
     * Abandon prompt over the board: two lines of question and yes/no rows, with the highlight
     * following cursorRows.
     */
    private void paintAbandonPrompt(Graphics g) {
        this.drawWorld(g);
        this.paintStatusBar(g);
        this.drawBorderFrame(g, false, 110);

        g.setClip(0, 0, 176, 208);
        this.selectFont(super.menuFont, false);

        int startY = 54;

        g.setColor(9770509);
        this.drawText(super.texts[92], 88, startY, 176, 208, 0, true, 17);
        this.drawText(super.texts[93], 88, startY + BaseCanvas.lineHeight, 176, 208, 0, true, 17);

        g.setColor(16777215);
        this.drawText(super.texts[53], 88, startY + 3 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        this.drawText(super.texts[54], 88, startY + 4 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);

        int hoverY = 0;
        switch (BaseCanvas.cursorRows[super.currentState]) {
            case 0: {
                hoverY = startY + 3 * BaseCanvas.lineHeight;
                this.drawBorderedBox(g, hoverY, super.texts[53].length() * BaseCanvas.glyphWidth, BaseCanvas.glyphHeight, 7);
                break;
            }
            case 1: {
                hoverY = startY + 4 * BaseCanvas.lineHeight;
                this.drawBorderedBox(g, hoverY, super.texts[54].length() * BaseCanvas.glyphWidth, BaseCanvas.glyphHeight, 7);
                break;
            }
        }
        this.paintTimerOverlay(g);
    }

    /**
     * Moves the unit movingUnitId one frame along route's path and draws dust behind it. When
     * the move ends, it writes the unit into its final cell and returns to state 2.
     */
    private void animateUnitMove(Graphics g) {
        // reached stays true when no step runs this frame, which ends the move.
        boolean reached = true;
        cursorVisible = false;

        this.drawWorld(g);
        this.paintStatusBar(g);
        this.paintCursor(g);

        // routeStep indexes the path as column,row pairs. Keeping it at most route.size - 2
        // keeps route.readByte(routeStep + 1) inside the path. Only a unit with allowanceLeft 1
        // or more is moved.
        if (this.getUnit(movingUnitId) != null && routeStep <= route.size - 2 && this.getUnit(movingUnitId).allowanceLeft >= 1) {
            reached = false;
            // prevCol and prevRow keep the cell the unit stood on before this frame's step.
            byte prevCol = this.getUnit(movingUnitId).row;
            byte prevRow = this.getUnit(movingUnitId).col;

            // Determine direction by comparing old position with target tile position
            if (route.readByte(routeStep) * 32 != this.getUnit(movingUnitId).px) {
                this.getUnit(movingUnitId).row = route.readByte(routeStep);
            }
            if (route.readByte(routeStep + 1) * 32 != this.getUnit(movingUnitId).py) {
                this.getUnit(movingUnitId).col = route.readByte(routeStep + 1);
            }

            // Facing follows the step just taken, with the same mapping as faceToward.
            if (prevCol == this.getUnit(movingUnitId).row && prevRow < this.getUnit(movingUnitId).col
                || prevCol < this.getUnit(movingUnitId).row && prevRow < this.getUnit(movingUnitId).col) {
                this.getUnit(movingUnitId).dir = 2; // came from above
            } else if (prevCol < this.getUnit(movingUnitId).row && prevRow == this.getUnit(movingUnitId).col) {
                this.getUnit(movingUnitId).dir = 1; // came from left
            } else if (prevCol < this.getUnit(movingUnitId).row && prevRow > this.getUnit(movingUnitId).col) {
                this.getUnit(movingUnitId).dir = 0; // came from below
            } else if (prevCol == this.getUnit(movingUnitId).row && prevRow > this.getUnit(movingUnitId).col) {
                this.getUnit(movingUnitId).dir = 0; // came from below
            } else if (prevCol > this.getUnit(movingUnitId).row && prevRow > this.getUnit(movingUnitId).col) {
                this.getUnit(movingUnitId).dir = 0; // came from below
            } else if (prevCol > this.getUnit(movingUnitId).row && prevRow == this.getUnit(movingUnitId).col) {
                this.getUnit(movingUnitId).dir = 3; // came from right
            } else if (prevCol > this.getUnit(movingUnitId).row && prevRow < this.getUnit(movingUnitId).col) {
                this.getUnit(movingUnitId).dir = 2; // came from above
            }

            // Stop the mover on tiles 24..39 unless its kind is 30 or 31
            if (this.inRange(tiles[prevCol][prevRow], 24, 39)
                && this.getUnit(movingUnitId).type != 31
                && this.getUnit(movingUnitId).type != 30) {
                this.getUnit(movingUnitId).allowanceLeft = 0;
            }

            // Advance tile if at target position
            if (route.readByte(routeStep) * 32 == this.getUnit(movingUnitId).px
                && route.readByte(routeStep + 1) * 32 == this.getUnit(movingUnitId).py) {

                // The step's cell is reached: routeStep moves to the next pair and the piece snaps
                // onto its cell.
                routeStep += 2;
                this.getUnit(movingUnitId).snapToCell();

                // Update direction based on new tile
                prevCol = this.getUnit(movingUnitId).row;
                prevRow = this.getUnit(movingUnitId).col;
                this.getUnit(movingUnitId).row = route.readByte(routeStep);
                this.getUnit(movingUnitId).col = route.readByte(routeStep + 1);

                // The cell just left is emptied in the grids. Cells passed through are never
                // marked as taken; only the final cell is written when the move ends.
                cellUnitTypes[prevCol][prevRow] = 127;
                cellUnitIds[prevCol][prevRow] = 127;

                if (prevCol == this.getUnit(movingUnitId).row && prevRow < this.getUnit(movingUnitId).col
                    || prevCol < this.getUnit(movingUnitId).row && prevRow < this.getUnit(movingUnitId).col) {
                    this.getUnit(movingUnitId).dir = 2;
                } else if (prevCol < this.getUnit(movingUnitId).row && prevRow == this.getUnit(movingUnitId).col) {
                    this.getUnit(movingUnitId).dir = 1;
                } else if (prevCol < this.getUnit(movingUnitId).row && prevRow > this.getUnit(movingUnitId).col) {
                    this.getUnit(movingUnitId).dir = 0;
                } else if (prevCol == this.getUnit(movingUnitId).row && prevRow > this.getUnit(movingUnitId).col) {
                    this.getUnit(movingUnitId).dir = 0;
                } else if (prevCol > this.getUnit(movingUnitId).row && prevRow > this.getUnit(movingUnitId).col) {
                    this.getUnit(movingUnitId).dir = 0;
                } else if (prevCol > this.getUnit(movingUnitId).row && prevRow == this.getUnit(movingUnitId).col) {
                    this.getUnit(movingUnitId).dir = 3;
                } else if (prevCol > this.getUnit(movingUnitId).row && prevRow < this.getUnit(movingUnitId).col) {
                    this.getUnit(movingUnitId).dir = 2;
                }
            }

            // Render movement particle effect
            byte moveDir = this.getUnit(movingUnitId).dir;
            int particleX = 0;
            int particleY = 0;

            // Dust is drawn on the cell behind the piece, opposite to the way it faces.
            switch (moveDir) {
            case 0: {
                particleX = this.getUnit(movingUnitId).px;
                particleY = this.getUnit(movingUnitId).py + 32;
                break;
            }
            case 1: {
                particleX = this.getUnit(movingUnitId).px - 32;
                particleY = this.getUnit(movingUnitId).py;
                break;
            }
            case 2: {
                particleX = this.getUnit(movingUnitId).px;
                particleY = this.getUnit(movingUnitId).py - 32;
                break;
            }
            case 3: {
                particleX = this.getUnit(movingUnitId).px + 32;
                particleY = this.getUnit(movingUnitId).py;
                break;
            }
            }

            g.setClip(particleX - offsetX, particleY - offsetY, 32, 32);
            // The dust strip has three 32-pixel frames, each held for 4 ticks. tick 9
            // gives 9 % 12 / 4 = 2, an image offset of 64.
            g.drawImage(this.dustImage, particleX - offsetX - 0 - super.tick % 12 / 4 * 32, particleY - offsetY, Graphics.LEFT|Graphics.TOP);

            cursorX = this.getUnit(movingUnitId).row;
            cursorY = this.getUnit(movingUnitId).col;
        }

        // The move ends when no step ran this frame, the allowance is used up, or the last pair
        // has been reached. An empty route ends it at once, with the piece marked moved where it
        // stands.
        if (reached || this.getUnit(movingUnitId).allowanceLeft <= 0 || routeStep >= route.size - 2) {
            // Movement complete - update board state
            cellUnitTypes[moveStartRow][moveStartCol] = 127;
            cellUnitIds[moveStartRow][moveStartCol] = 127;

            // The piece's final cell is written last, after its start cell has been cleared, so a
            // move of zero steps keeps the piece in its cell.
            cellUnitTypes[this.getUnit(movingUnitId).row][this.getUnit(movingUnitId).col] = this.getUnit(movingUnitId).type;
            cellUnitIds[this.getUnit(movingUnitId).row][this.getUnit(movingUnitId).col] = this.getUnit(movingUnitId).id;

            this.getUnit(movingUnitId).moved = true;
            routeStep = 0;
            // movingUnitId goes back to 0 rather than -1.
            movingUnitId = 0;
            super.currentState = 2;
            cursorVisible = true;
       }
   }

    /**
     * State 33 waits for the camera: paintCursor scrolls the view, and play resumes once the
     * cursor cell's screen position matches cursorPixelX and cursorPixelY.
     */
    private void panScreen(Graphics g) {
        cursorVisible = false;

        this.drawWorld(g);
        this.paintStatusBar(g);
        this.paintCursor(g);

        // This only compares and changes no position. It finishes once the pan tile's screen
        // position (tile * 32 minus offset) equals cursorPixelX and cursorPixelY.
        if (cursorX * 32 - offsetX == cursorPixelX && cursorY * 32 - offsetY == cursorPixelY) {
            super.currentState = 2;
            cursorVisible = true;
        }
   }

    /**
     * Removes the unit in targetUnitId once its health is 0 or less. With animation on, the blow
     * strip plays first: each frame draws one offset from blowFrames and returns. The unit is
     * removed only after frameIndex passes the last entry.
     */
    private void animateDestruction(Graphics g) {
        // With animations on, the blow strip plays one frame per paint while animDone is set and
        // the target is dead.
        if (animationsOn) {
            this.drawWorld(g);
            this.paintStatusBar(g);
            this.paintCursor(g);
            // animDone comes from drawBattle's attack strip; without it a dead target skips the
            // strip and is removed straight away.
            if (animDone && frameIndex < blowFrames.length && this.unitExists(targetUnitId) && this.getUnit(targetUnitId).hp <= 0) {
                g.setClip(this.getUnit(targetUnitId).px - offsetX, this.getUnit(targetUnitId).py - offsetY, 32, 32);
                g.drawImage(this.hitImage, this.getUnit(targetUnitId).px - offsetX - blowFrames[frameIndex++], this.getUnit(targetUnitId).py - offsetY, Graphics.LEFT|Graphics.TOP);
                return;
            }
            if (this.unitExists(targetUnitId) && this.getUnit(targetUnitId).hp <= 0) {
                // The label is dropped for a first-side loss, so only a second-side kill shows its
                // score text in state 40.
                if (!this.getUnit(targetUnitId).enemy) {
                    floatingText = null;
                }
                this.removePiece((byte)targetUnitId);
                this.resetCounters();
                animDone = false;
                floatingTextY = 104;
                super.currentState = 40;
                cursorVisible = true;
                return;
            }
            // A surviving target just returns to play.
            this.resetCounters();
        } else {
            // With animations off a dead target is removed and play resumes straight away,
            // skipping the text in state 40.
            if (this.unitExists(targetUnitId) && this.getUnit(targetUnitId).hp <= 0) {
                if (!this.getUnit(targetUnitId).enemy) {
                    floatingText = null;
                }
                this.removePiece((byte)targetUnitId);
                this.resetCounters();
                animDone = false;
                floatingTextY = 104;
                super.currentState = 2;
                cursorVisible = true;
                return;
            }
            this.resetCounters();
        }
        // Every path that does not return above ends here, back in play with the label cleared.
        floatingText = null;
        animDone = false;
        super.currentState = 2;
        cursorVisible = true;
   }

    /**
     * State 40 shows floatingText, a kill's score, rising from y 104 to the top by one pixel per
     * paint, then returns to play. With animations off it returns at once.
     */
    private void drawAnimatedText(Graphics g) {
        if (animationsOn) {
            this.drawWorld(g);
            this.paintStatusBar(g);
            this.paintCursor(g);
            // A null message, or floatingTextY reaching 0, ends the text.
            if (floatingText != null && floatingTextY > 0) {
                g.setClip(0, 0, 176, 208);
                g.setFont(super.font);
                setPulsingColor(g);
                this.drawText(floatingText, 88, floatingTextY--, 176, 208, 0, true, 17);
                return;
            }
            cursorVisible = true;
            floatingText = null;
            this.resetCounters();
        } else {
            cursorVisible = true;
            this.resetCounters();
            floatingText = null;
        }
        super.currentState = 2;
   }

/**
 * Full-screen painters for a 176x208 display. Each method repaints the whole screen, draws its own
 * soft-key labels and sets outlineColor back to 0 before returning.
 */
  private void paintEndTurnPrompt(Graphics g)
  {
    // End-turn prompt over the board, with the same layout as the abandon prompt: two lines of
    // question, then yes and no rows.
    drawWorld(g);
    paintStatusBar(g);
    drawBorderFrame(g, false, 110);
    g.setClip(0, 0, 176, 208);
    selectFont(this.menuFont, false);
    g.setColor(9770509);
    drawText(this.texts[94], 88, 54, 176, 208, 0, true, 17);

    drawText(this.texts[93], 88, 54 + lineHeight, 176, 208, 0, true, 17);
    g.setColor(16777215);
    drawText(this.texts[53], 88, 54 + 3 * lineHeight, 176, 208, 0, true, 17);

    drawText(this.texts[54], 88, 54 + 4 * lineHeight, 176, 208, 0, true, 17);

    // The highlight follows cursorRows[27]; any value other than 0 or 1 draws none.
    switch (cursorRows[this.currentState]) {
    case 0:
      drawBorderedBox(g, 54 + 3 * lineHeight, this.texts[53].length() * glyphWidth, glyphHeight, 7);
      break;
    case 1:
      drawBorderedBox(g, 54 + 4 * lineHeight, this.texts[54].length() * glyphWidth, glyphHeight, 7);
    }

    paintTimerOverlay(g);
  }

  /**
   * paintInfoMenu, paintOpponentMenu and paintCampaignMenu share one two-row layout and differ only
   * in the text indices they draw.
   */
  private void paintInfoMenu(Graphics g) {
    // Info menu: about and help rows, select and back labels.
    g.setClip(0, 0, 176, 208);
    drawBackdrop(g);
    selectFont(this.menuFont, false);
    g.setColor(16777215);
    this.outlineColor = 0;
    drawText(this.texts[63], 88, topMargin, 176, 208, 0, true, 17);

    drawText(this.texts[62], 88, topMargin + 1 * lineHeight, 176, 208, 0, true, 17);
    drawSoftKeyLabels(this.texts[0], this.texts[58]);
    this.outlineColor = 0;

    switch (cursorRows[this.currentState]) {
    case 0:
      drawBorderedBox(g, topMargin, this.texts[63].length() * glyphWidth, glyphHeight, 0);
      break;
    case 1:
      drawBorderedBox(g, topMargin + 1 * lineHeight, this.texts[62].length() * glyphWidth, glyphHeight, 0);
    }
  }

  /**
   * Opponent menu: against the computer and two players.
   */
  private void paintOpponentMenu(Graphics g) {
    g.setClip(0, 0, 176, 208);
    drawBackdrop(g);
    selectFont(this.menuFont, false);
    g.setColor(16777215);
    this.outlineColor = 0;
    drawText(this.texts[73], 88, topMargin, 176, 208, 0, true, 17);

    drawText(this.texts[74], 88, topMargin + lineHeight, 176, 208, 0, true, 17);
    drawSoftKeyLabels(this.texts[0], this.texts[58]);
    this.outlineColor = 0;

    switch (cursorRows[this.currentState]) {
    case 0:
      drawBorderedBox(g, topMargin, this.texts[73].length() * glyphWidth, glyphHeight, 0);
      break;
    case 1:
      drawBorderedBox(g, topMargin + lineHeight, this.texts[74].length() * glyphWidth, glyphHeight, 0);
    }
  }

  /**
   * Reserve screen: the second side's reserve on one row and the first side's on the next.
   */
  private void paintWarReserves(Graphics g) {
    g.setClip(0, 0, 176, 208);
    drawBackdrop(g);
    selectFont(this.menuFont, false);
    g.setColor(16777215);
    this.outlineColor = 0;
    drawText(this.texts[47], 88, topMargin, 176, 208, 0, false, 17);
    drawText(this.texts[168] + ": " + enemyReserve, 88, topMargin + 2 * lineHeight, 176, 208, 0, false, 17);

    drawText(this.texts[169] + ": " + playerReserve, 88, topMargin + 3 * lineHeight, 176, 208, 0, false, 17);

    g.setClip(0, 0, 176, 208);
    // The soft-key labels swap corners when the screen was opened from state 13 or 19;
    // updateWarReserves likewise gives confirm and back a caller-dependent meaning.
    if ((returnStates[this.currentState] != 13) && (returnStates[this.currentState] != 19)) {
      drawText(this.texts[58], 0, 208, 176, 208, 0, false, 36);
      drawText(this.texts[157], 176, 208, 176, 208, 0, false, 40);
    } else {
      drawText(this.texts[157], 0, 208, 176, 208, 0, false, 36);
      drawText(this.texts[58], 176, 208, 176, 208, 0, false, 40);
    }
    this.outlineColor = 0;
  }

  /**
   * Campaign menu: new war and continue rows.
   */
  private void paintCampaignMenu(Graphics g) {
    g.setClip(0, 0, 176, 208);
    drawBackdrop(g);
    selectFont(this.menuFont, false);
    g.setColor(16777215);
    this.outlineColor = 0;
    drawText(this.texts[70], 88, topMargin, 176, 208, 0, true, 17);

    drawText(this.texts[71], 88, topMargin + lineHeight, 176, 208, 0, true, 17);
    drawSoftKeyLabels(this.texts[0], this.texts[58]);
    this.outlineColor = 0;

    switch (cursorRows[this.currentState]) {
    case 0:
      drawBorderedBox(g, topMargin, this.texts[70].length() * glyphWidth, glyphHeight, 0);
      break;
    case 1:
      drawBorderedBox(g, topMargin + lineHeight, this.texts[71].length() * glyphWidth, glyphHeight, 0);
    }
  }

  /**
   * Question about starting a new war, centred at mid-screen, with yes/no labels.
   */
  private void paintNewWarPrompt(Graphics g) {
    g.setClip(0, 0, 176, 208);
    drawBackdrop(g);
    selectFont(this.messageFont, false);
    g.setColor(16777215);
    this.outlineColor = 0;
    drawText(this.texts[72], 88, 104, 176, 208, 0, false, 17);

    selectFont(this.menuFont, false);
    drawSoftKeyLabels(this.texts[53], this.texts[54]);
    this.outlineColor = 0;
  }

  /**
   * About text: a scrolling body with markers for more text below and for text scrolled past.
   */
  private void paintAbout(Graphics g) {
    g.setClip(0, 0, 176, 208);
    drawBackdrop(g);
    selectFont(this.menuFont, false);
    g.setColor(16777215);
    this.outlineColor = 0;

    // getAppProperty returns null when the descriptor has no MIDlet-Version, and the concatenation
    // then shows the word "null". The box is 152 wide, leaving 12 px on each side of the centre at
    // 88. Its height stops one lineHeight short of the bottom so the markers and soft key get a
    // free row: topMargin 20 and lineHeight 16 give 172. The return value goes into textOverflow for
    // the marker checks below.
    textOverflow = drawText("Joint Task Force Strategy " + 
      ((MIDlet)JTF.instance).getAppProperty("MIDlet-Version") + "\n" + "-" + "\n" + 
      this.texts[68], 88, topMargin, 152, 208 - topMargin - lineHeight, textScroll, false, 17);

    // The rule separates the text from the marker row.
    drawScrollFrame(g);
    // scroll indicators: more text below / text scrolled above
    if (textOverflow < 0) {
      drawRoundedCorner(g, 88 - arrowSize, 208 - lineHeight, arrowSize, arrowSize, 1);
    }

    if (textScroll > 0) {
      drawRoundedCorner(g, 88, 208 - lineHeight, arrowSize, arrowSize, 0);
    }

    g.setClip(0, 0, 176, 208);
    g.setColor(16777215);
    drawText(this.texts[58], 176, 208, 176, 208, 0, false, 40);
    this.outlineColor = 0;
  }

  /**
   * Result text after a war: a coloured title line and a scrolling body.
   */
  private void paintWarEnd(Graphics g)
  {
    g.setClip(0, 0, 176, 208);
    drawBackdrop(g);
    selectFont(this.menuFont, false);
    this.outlineColor = 0;
    // Mode 1 always shows texts[192] and texts[206].
    if (menuState == 1) {
      g.setColor(16646657);
      drawText(this.texts[192], 88, 7, 176, 208, 0, false, 17);
      g.setColor(16777215);

      textOverflow = drawText(this.texts[206], 88, topMargin + lineHeight, 152, 208 - topMargin - lineHeight, 
        textScroll, false, 17);
    }
    // When enemyReserve is zero or below, state -4 shows the same title and body as state 1. Only a
    // positive enemyReserve switches to texts[141] and texts[38].
    if (menuState == -4) {
      if (enemyReserve <= 0) {
        g.setColor(16646657);
        drawText(this.texts[192], 88, 7, 176, 208, 0, false, 17);
        g.setColor(16777215);

        textOverflow = drawText(this.texts[206], 88, topMargin + lineHeight, 152, 208 - topMargin - lineHeight, 
          textScroll, false, 17);
      } else {
        g.setColor(16646657);
        drawText(this.texts[141], 88, 7, 176, 208, 0, false, 17);
        g.setColor(16777215);

        textOverflow = drawText(this.texts[38], 88, topMargin + lineHeight, 152, 208 - topMargin - lineHeight, 
          textScroll, false, 17);
      }

    }

    drawScrollFrame(g);
    if (textOverflow < 0) {
      drawRoundedCorner(g, 88 - arrowSize, 208 - lineHeight, arrowSize, arrowSize, 1);
    }

    if (textScroll > 0) {
      drawRoundedCorner(g, 88, 208 - lineHeight, arrowSize, arrowSize, 0);
    }

    g.setClip(0, 0, 176, 208);
    g.setColor(16777215);
    drawText(this.texts[58], 176, 208, 176, 208, 0, false, 40);
    this.outlineColor = 0;
  }

  /**
   * Scrollable helpText with the same markers as the about text.
   */
  private void paintTextScreen(Graphics g) {
    g.setClip(0, 0, 176, 208);
    drawBackdrop(g);
    selectFont(this.menuFont, false);
    g.setColor(16777215);
    this.outlineColor = 0;

    // A null helpText is passed to drawText as it is.
    textOverflow = drawText(helpText, 88, topMargin, 152, 208 - topMargin - lineHeight, textScroll, false, 17);

    drawScrollFrame(g);
    if (textOverflow < 0) {
      drawRoundedCorner(g, 88 - arrowSize, 208 - lineHeight, arrowSize, arrowSize, 1);
    }

    if (textScroll > 0) {
      drawRoundedCorner(g, 88, 208 - lineHeight, arrowSize, arrowSize, 0);
    }

    g.setClip(0, 0, 176, 208);
    g.setColor(16777215);
    drawText(this.texts[58], 176, 208, 176, 208, 0, false, 40);
    this.outlineColor = 0;
  }

  /**
   * First-run sound question on black, with yes/no labels.
   */
  private void paintSoundPrompt(Graphics g) {
    g.setClip(0, 0, 176, 208);
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    selectFont(this.menuFont, false);
    g.setColor(16777215);
    this.outlineColor = 0;
    drawText(this.texts[222], 88, topMargin, 176, 208, 0, true, 17);
    drawSoftKeyLabels(this.texts[53], this.texts[54]);
  }

  /**
   * First-run language pick: the language's display name with side arrows, and only a left soft
   * key, since back does nothing on this screen.
   */
  private void paintFirstRunLanguage(Graphics g) {
    g.setClip(0, 0, 176, 208);
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    selectFont(this.menuFont, false);
    g.setColor(16777215);
    this.outlineColor = 0;

    // Entry 0 of each language is its display name; entry 1 names its text file.
    drawText(Tile.languages[selectedIndex][0], 88, topMargin + 1 * lineHeight, 176, 208, 0, true, 17);
    drawSideArrows(g, topMargin + 1 * lineHeight, 0);

    g.setColor(16777215);
    drawSoftKeyLabels(this.texts[0].toUpperCase(), null);
    this.outlineColor = 0;
  }

  /**
   * Language screen from the settings: the title row, then the language's name with side arrows.
   */
  private void paintLanguageMenu(Graphics g) {
    g.setClip(0, 0, 176, 208);
    drawBackdrop(g);
    selectFont(this.menuFont, false);
    g.setColor(16777215);
    this.outlineColor = 0;
    drawText(this.texts[117], 88, topMargin, 176, 208, 0, true, 17);

    drawText(Tile.languages[selectedIndex][0], 88, topMargin + 1 * lineHeight, 176, 208, 0, true, 17);
    drawSideArrows(g, topMargin + 1 * lineHeight, 0);
    g.setClip(0, 0, 176, 208);
    g.setColor(16777215);
    drawSoftKeyLabels(this.texts[40], this.texts[58]);

    this.outlineColor = 0;
    // Only row 0 gets a highlight box; the arrows mark the value row.
    switch (cursorRows[this.currentState]) {
    case 0:
      drawBorderedBox(g, topMargin, this.texts[117].length() * glyphWidth, glyphHeight, 0);
    }
  }

  /**
   * Same body as paintRandomMapTwoPlayers line for line, so a layout change made to one has to be
   * made to the other to keep the screens alike.
   */
  private void paintRandomMapVsComputer(Graphics g) {
    g.setClip(0, 0, 176, 208);
    drawBackdrop(g);
    selectFont(this.menuFont, false);
    g.setColor(16777215);
    this.outlineColor = 0;
    drawText(this.texts[79], 88, topMargin, 176, 208, 0, true, 17);

    String str = null;

    // A selectedIndex outside 0..2 leaves str null when it reaches drawText.
    switch (selectedIndex) {
    case 0:
      str = this.texts[75];
      break;
    case 1:
      str = this.texts[76];
      break;
    case 2:
      str = this.texts[77];
    }

    drawText(str, 88, topMargin + 1 * lineHeight, 176, 208, 0, true, 17);
    drawSideArrows(g, topMargin + 1 * lineHeight, 0);
    g.setColor(16777215);
    drawText(this.texts[78], 88, topMargin + 2 * lineHeight, 176, 208, 0, true, 17);

    // Index 1 shows texts[82] and index 2 shows texts[81], not in text order. A selectedSub outside
    // 0..2 leaves str holding the side label from the switch above, so that label is drawn again
    // on this row.
    switch (selectedSub) {
    case 0:
      str = this.texts[80];
      break;
    case 1:
      str = this.texts[82];
      break;
    case 2:
      str = this.texts[81];
    }

    drawText(str, 88, topMargin + 3 * lineHeight, 176, 208, 0, true, 17);
    drawSideArrows(g, topMargin + 3 * lineHeight, 1);
    g.setColor(16777215);
    // texts[157] on the left and texts[58] on the right, the same as the reserve screen's default
    // arrangement.
    drawText(this.texts[157], 0, 208, 176, 208, 0, false, 36);
    drawText(this.texts[58], 176, 208, 176, 208, 0, false, 40);
    this.outlineColor = 0;

    switch (cursorRows[this.currentState]) {
    case 0:
      drawBorderedBox(g, topMargin, this.texts[79].length() * glyphWidth, glyphHeight, 0);
      break;
    case 1:
      drawBorderedBox(g, topMargin + 2 * lineHeight, this.texts[78].length() * glyphWidth, glyphHeight, 0);
    }
  }

  /**
   * Random map screen for two players; see paintRandomMapVsComputer.
   */
  private void paintRandomMapTwoPlayers(Graphics g) {
    g.setClip(0, 0, 176, 208);
    drawBackdrop(g);
    selectFont(this.menuFont, false);
    g.setColor(16777215);
    this.outlineColor = 0;
    drawText(this.texts[79], 88, topMargin, 176, 208, 0, true, 17);

    String str = null;

    switch (selectedIndex) {
    case 0:
      str = this.texts[75];
      break;
    case 1:
      str = this.texts[76];
      break;
    case 2:
      str = this.texts[77];
    }

    drawText(str, 88, topMargin + 1 * lineHeight, 176, 208, 0, true, 17);
    drawSideArrows(g, topMargin + 1 * lineHeight, 0);
    g.setColor(16777215);
    drawText(this.texts[78], 88, topMargin + 2 * lineHeight, 176, 208, 0, true, 17);

    switch (selectedSub) {
    case 0:
      str = this.texts[80];
      break;
    case 1:
      str = this.texts[82];
      break;
    case 2:
      str = this.texts[81];
    }

    drawText(str, 88, topMargin + 3 * lineHeight, 176, 208, 0, true, 17);
    drawSideArrows(g, topMargin + 3 * lineHeight, 1);
    g.setColor(16777215);
    drawText(this.texts[157], 0, 208, 176, 208, 0, false, 36);
    drawText(this.texts[58], 176, 208, 176, 208, 0, false, 40);
    this.outlineColor = 0;

    switch (cursorRows[this.currentState]) {
    case 0:
      drawBorderedBox(g, topMargin, this.texts[79].length() * glyphWidth, glyphHeight, 0);
      break;
    case 1:
      drawBorderedBox(g, topMargin + 2 * lineHeight, this.texts[78].length() * glyphWidth, glyphHeight, 0);
    }
  }

  /**
   * Same layout as paintMapChoiceVsComputer, so keep the two in step.
   */
  private void paintMapChoiceTwoPlayers(Graphics g)
  {
    // Map choice for two players: a title row, the map number with arrows, and a random map row.
    g.setClip(0, 0, 176, 208);
    drawBackdrop(g);
    selectFont(this.menuFont, false);
    g.setColor(16777215);
    this.outlineColor = 0;
    drawText(this.texts[156], 88, topMargin, 176, 208, 0, true, 17);

    // The shown number is selectedSub + 1, so index 0 reads as 1.
    drawText(this.texts[69] + " " + 
      (selectedSub + 1), 88, topMargin + 1 * lineHeight, 176, 208, 0, true, 17);
    drawSideArrows(g, topMargin + 1 * lineHeight, 0);
    g.setColor(16777215);
    drawText(this.texts[155], 88, topMargin + 2 * lineHeight, 176, 208, 0, true, 17);

    g.setColor(16777215);
    drawSoftKeyLabels(this.texts[0], this.texts[58]);

    this.outlineColor = 0;
    switch (cursorRows[this.currentState]) {
    case 0:
      drawBorderedBox(g, topMargin, this.texts[156].length() * glyphWidth, glyphHeight, 0);
      break;
    case 1:
      drawBorderedBox(g, topMargin + 2 * lineHeight, this.texts[155].length() * glyphWidth, glyphHeight, 0);
    }
  }

  /**
   * Map choice against the computer, with the same rows and highlight as the two-player screen.
   */
  private void paintMapChoiceVsComputer(Graphics g)
  {
    g.setClip(0, 0, 176, 208);
    drawBackdrop(g);
    selectFont(this.menuFont, false);
    g.setColor(16777215);
    this.outlineColor = 0;
    drawText(this.texts[156], 88, topMargin, 176, 208, 0, true, 17);

    drawText(this.texts[69] + " " + 
      (selectedSub + 1), 88, topMargin + 1 * lineHeight, 176, 208, 0, true, 17);
    drawSideArrows(g, topMargin + 1 * lineHeight, 0);
    g.setColor(16777215);
    drawText(this.texts[155], 88, topMargin + 2 * lineHeight, 176, 208, 0, true, 17);

    g.setColor(16777215);
    drawSoftKeyLabels(this.texts[0], this.texts[58]);

    this.outlineColor = 0;
    switch (cursorRows[this.currentState]) {
    case 0:
      drawBorderedBox(g, topMargin, this.texts[156].length() * glyphWidth, glyphHeight, 0);
      break;
    case 1:
      drawBorderedBox(g, topMargin + 2 * lineHeight, this.texts[155].length() * glyphWidth, glyphHeight, 0);
    }
  }

  /**
   * Help text, texts[218], with the same scrolling and markers as the about text.
   */
  private void paintHelpText(Graphics g) {
    g.setClip(0, 0, 176, 208);
    drawBackdrop(g);
    selectFont(this.menuFont, false);
    g.setColor(16777215);
    this.outlineColor = 0;

    textOverflow = drawText(this.texts[218], 88, topMargin, 152, 208 - topMargin - lineHeight, 
      textScroll, false, 17);

    drawScrollFrame(g);
    if (textOverflow < 0) {
      drawRoundedCorner(g, 88 - arrowSize, 208 - lineHeight, arrowSize, arrowSize, 1);
    }

    if (textScroll > 0) {
      drawRoundedCorner(g, 88, 208 - lineHeight, arrowSize, arrowSize, 0);
    }

    g.setClip(0, 0, 176, 208);
    g.setColor(16777215);
    drawText(this.texts[58], 176, 208, 176, 208, 0, false, 40);
    this.outlineColor = 0;
  }

  /**
   * Exit question at mid-screen with yes/no labels.
   */
  private void paintExitPrompt(Graphics g) {
    g.setClip(0, 0, 176, 208);
    drawBackdrop(g);
    selectFont(this.messageFont, false);
    g.setColor(16777215);
    this.outlineColor = 0;
    drawText(this.texts[52], 88, 104, 176, 208, 0, false, 17);
    selectFont(this.menuFont, false);
    drawSoftKeyLabels(this.texts[53], this.texts[54]);
    this.outlineColor = 0;
  }

	/**
	 * Battle summary (state 3): the outcome as its heading, soft-key labels that depend on the
	 * mode, and a scrollable body with score, round and each side's live pieces.
	 */
	private void paintBattleSummary(Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		drawBorderFrame(graphics, true, 0);
		graphics.setClip(0, 0, 176, 208);
		selectFont(menuFont, false);
		graphics.setColor(9770509);
		if (battleWon) {
			drawText(texts[27].toUpperCase(), 88, 7, 176, 208, 0, true, 17);
		} else {
			drawText(texts[22].toUpperCase(), 88, 7, 176, 208, 0, true, 17);
		}
		graphics.setColor(16777215);
		// The right label is texts[23] after a win or in modes -2 and -4, and texts[25] after a
		// loss in mode 1; mode 0 draws none.
		if (menuState == 1) {
			if (battleWon) {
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
		if (menuState == -1 && battleWon) {
			drawText(texts[23], 169, 201, 176, 208, 0, true, 40);
		}
		// The left label, texts[24], is drawn in every mode.
		drawText(texts[24], 7, 201, 176, 208, 0, true, 36);
		// Counts are read live from units, so they match the board as it ended.
		String text = texts[26] + " : " + score + "\n" + texts[21] + " : " + turnNumber + "\n" + texts[124] + " "
				+ countEnemyUnits() + "\n" + texts[125] + " " + countPlayerUnits();
		int textTop;
		// drawText's result and textScroll decide which corner markers are drawn below the text.
		textOverflow = drawText(text, 88, textTop = 7 + lineHeight, 176 - lineHeight, 208 - textTop - 2 * lineHeight,
				textScroll, false, 17);
		if (textOverflow < 0) {
			drawRoundedCorner(graphics, 88 - arrowSize, 208 - lineHeight, arrowSize, arrowSize, 1);
		}
		if (textScroll > 0) {
			drawRoundedCorner(graphics, 88, 208 - lineHeight, arrowSize, arrowSize, 0);
		}
	}

	/**
	 * End screen for modes above 1 (state 44): the outcome, then messageText and the same
	 * statistics as the battle summary.
	 */
	private void paintMatchSummary(Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		drawBorderFrame(graphics, true, 0);
		graphics.setClip(0, 0, 176, 208);
		selectFont(menuFont, false);
		graphics.setColor(9770509);
		if (battleWon) {
			drawText(texts[27], 88, 7, 176, 208, 0, true, 17);
		} else {
			drawText(texts[22], 88, 7, 176, 208, 0, true, 17);
		}
		graphics.setColor(16777215);
		drawText(texts[58], 12, 201, 176, 208, 0, true, 36);
		// messageText is set by endBattle; a battle that ended without it shows texts[131].
		String text = messageText == null ? texts[131] : messageText;
		text = text + "\n\n" + texts[26] + " : " + score + "\n" + texts[21] + " : " + turnNumber + "\n" + texts[124] + " "
				+ countEnemyUnits() + "\n" + texts[125] + " " + countPlayerUnits();
		// The body is 152 px wide and stops three line heights from the bottom, above the markers.
		textOverflow = drawText(text, 88, 7 + lineHeight, 152, 208 - 3 * lineHeight, textScroll, false, 17);
		if (textOverflow < 0) {
			drawRoundedCorner(graphics, 88 - arrowSize, 208 - lineHeight, arrowSize, arrowSize, 1);
		}
		if (textScroll > 0) {
			drawRoundedCorner(graphics, 88, 208 - lineHeight, arrowSize, arrowSize, 0);
		}
	}

	// Slides the logo in from the right, then reveals its lower part from the left
	private void paintTitleAnimation(Graphics graphics) {
		// The screen is cleared to black before the backdrop is tiled over it.
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setClip(0, 0, 176, 208);
		// Backdrop tiles repeat across the whole screen; the steps come from the image's own size.
		for (int x = 0; x < 176; x += backdropImage.getWidth()) {
			for (int y = 0; y < 208; y += backdropImage.getHeight()) {
				graphics.drawImage(backdropImage, x, y, 20);
			}
		}
		// Phase 1 slides the logo's top 30 px in from x 176 in 16 px steps until its left edge
		// reaches 88 - width / 2. Phase 2 reveals the 15 px band below it from the left, 16 px per
		// frame, and then the menu starts.
		if (logoSlideX <= 88 - logoImage.getWidth() / 2) {
			graphics.setClip(0, 13, 176, 30);
			graphics.drawImage(logoImage, 88, 13, 17);
			// The reveal stops once logoRevealX reaches the logo's left edge.
			if (logoRevealX < 88 - logoImage.getWidth() / 2) {
				graphics.setClip(logoRevealX, 43, 176, 15);
				graphics.drawImage(logoImage, logoRevealX, 13, 20);
				logoRevealX += 16;
			} else {
				graphics.setClip(0, 13, 176, 45);
				graphics.drawImage(logoImage, 88, 13, 17);
				// Both positions are reset, so the animation replays the next time state 8 opens.
				logoSlideX = 176;
				logoRevealX = 0 - logoImage.getWidth();
				phaseStartTick = tick;
				terrainImage = null;
				currentState = 1;
			}
		} else {
			graphics.setClip(logoSlideX, 13, logoImage.getWidth(), 30);
			graphics.drawImage(logoImage, logoSlideX, 13, 20);
			// Keeps the reveal start one logo width off screen until the slide finishes.
			logoSlideX -= 16;
			logoRevealX = 0 - logoImage.getWidth();
		}
	}

	/**
	 * Main menu (state 1): the four entries appear one by one at 3, 6, 9 and 12 ticks after
	 * phaseStartTick, and the soft keys at 18.
	 */
	private void drawMenuScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		graphics.setClip(0, 0, 176, 208);
		drawBackdrop(graphics);
		outlineColor = 0;
		graphics.setColor(16777215);
		selectFont(menuFont, false);
		// Before the entries appear, the highlight box is still drawn for the cursor row.
		if (phaseStartTick + 3 <= tick) {
			drawText(texts[47], 88, topMargin, 176, 208, 0, true, 17);
		}
		if (phaseStartTick + 6 <= tick) {
			drawText(texts[48], 88, topMargin + lineHeight, 176, 208, 0, true, 17);
		}
		if (phaseStartTick + 9 <= tick) {
			drawText(texts[49], 88, topMargin + 2 * lineHeight, 176, 208, 0, true, 17);
		}
		if (phaseStartTick + 12 <= tick) {
			drawText(texts[50], 88, topMargin + 3 * lineHeight, 176, 208, 0, true, 17);
		}
		if (phaseStartTick + 18 <= tick) {
			drawSoftKeyLabels(texts[0], texts[1]);
		}
		outlineColor = 0;
		switch (cursorRows[currentState]) {
		case 0:
			// Box width assumes every letter is glyphWidth wide.
			drawBorderedBox(graphics, topMargin, texts[47].length() * glyphWidth, glyphHeight, 0);
			break;
		case 1:
			drawBorderedBox(graphics, topMargin + lineHeight, texts[48].length() * glyphWidth, glyphHeight, 0);
			break;
		case 2:
			drawBorderedBox(graphics, topMargin + 2 * lineHeight, texts[49].length() * glyphWidth, glyphHeight, 0);
			break;
		case 3:
			drawBorderedBox(graphics, topMargin + 3 * lineHeight, texts[50].length() * glyphWidth, glyphHeight, 0);
			break;
		}
	}

	/**
	 * Board layers in order: terrain, pieces (which also clear fog), weather, then fog on top.
	 */
	private void drawWorld(Graphics graphics) {
		drawTerrain(graphics);
		drawUnits(graphics);
		drawWeather(graphics);
		drawFog(graphics);
	}

	// Rain streaks or snow flakes scattered over the screen
	private void drawWeather(Graphics graphics) {
		// Drops are redrawn only every other frame. weatherDropCount sets how many drops appear.
		if (tick % 2 == 0 && animationsOn) {
			// Each drop lands at a fresh random spot, so the field flickers instead of falling.
			for (int i = 0; i < weatherDropCount; i++) {
				int dropX = randomInt(176);
				int dropY = randomInt(208);
				graphics.setClip(0, 0, 176, 208);
				switch (terrainTheme) {
				case 1:
					graphics.setColor(7580415);
					// Only during the 22 ticks after effectStartTick, and only with 100 or more
					// drops, does the rain pulse.
					if (effectStartTick + 22 >= tick && weatherDropCount >= 100) {
						setPulsingColor(graphics);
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
		// In theme 1 with 100 or more drops, a randomInt(1000) roll of 10 or less restarts the
		// pulse.
		if (animationsOn && terrainTheme == 1
				&& randomInt(1000) <= 10 && weatherDropCount >= 100)
			effectStartTick = tick;

	}

	/**
	 * Draws the visible window of the terrain grid, one 32 px tile per cell, over black.
	 */
	private void drawTerrain(Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 176, 208);
		byte shownRows;
		byte shownCols = shownRows = 0;
		// Columns come from offsetX and are bounded by mapRows; tiles is indexed [x][y]. visibleTilesX
		// and visibleTilesY cap how many columns and rows are drawn.
		for (int col = offsetX / 32; col < mapRows && shownCols++ < visibleTilesX; col++) {
			for (int row = offsetY / 32; row < mapCols && shownRows++ < visibleTilesY; row++) {
				int cellX = col * 32 - offsetX;
				int cellY = row * 32 - offsetY;
				graphics.setClip(cellX, cellY, 32, 32);
				// A negative tile code leaves its cell black.
				if (tiles[col][row] >= 0)
					graphics.drawImage(terrainImage, cellX
							- getRowOffset(tiles[col][row]), cellY
							- tileToPixel(tiles[col][row]), 20);
			}
			shownRows = 0;
		}
	}

	/**
	 * Draws the pieces in the visible window, calling stepMove and stepAnimation on each first. A
	 * defending piece of type 9, 12 to 15, 20, 23, 26, 29 or 32 uses another sprite index, and a
	 * structure (17) draws a crosshair part. Each piece then gets its acted marker and health bar,
	 * and clearFogAround runs.
	 */
	private void drawUnits(Graphics graphics) {
		byte shownCols = 0;
		byte shownRows = 0;
		for (int i = offsetX / 32; i < mapRows && shownCols++ < visibleTilesX; i++) {
			for (int j = offsetY / 32; j < mapCols && shownRows++ < visibleTilesY; j++) {
				if (cellUnitIds[i][j] != 127) {
					// Movement and animation step once per call to drawUnits.
					getUnit(cellUnitIds[i][j]).stepMove();
					getUnit(cellUnitIds[i][j]).stepAnimation();
					graphics.setClip(getUnit(cellUnitIds[i][j]).px - offsetX,
							getUnit(cellUnitIds[i][j]).py - offsetY, 32, 32);
					// A defending piece of an unlisted type keeps spriteIndex 0.
					if (getUnit(cellUnitIds[i][j]).defending) {
						int spriteIndex = 0;
						switch (cellUnitTypes[i][j]) {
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
						// On ticks that are a multiple of the type's frame delay the offset comes
						// from nextFrameOffset, otherwise from frameOffset.
						int x = tick
								% Tile.frameDelays[cellUnitTypes[i][j]] == 0 ? getUnit(
								cellUnitIds[i][j]).nextFrameOffset() : getUnit(cellUnitIds[i][j]).frameOffset;
						graphics.drawImage(pieceImages[spriteIndex],
								getUnit(cellUnitIds[i][j]).px - offsetX - x,
								getUnit(cellUnitIds[i][j]).py - offsetY, 20);
					} else if (getUnit(cellUnitIds[i][j]).type == 17) {
						// The structure's part sits 256 px into crosshairImage, alternating with
						// the part 32 px further on every 10 ticks.
						graphics.drawImage(
								crosshairImage,
								getUnit(cellUnitIds[i][j]).px - offsetX - 256 - tick % 20 / 10 * 32,
								getUnit(cellUnitIds[i][j]).py - offsetY, 20);
					} else {
						int x = tick
								% Tile.frameDelays[cellUnitTypes[i][j]] == 0 ? getUnit(
								cellUnitIds[i][j]).nextFrameOffset() : getUnit(cellUnitIds[i][j]).frameOffset;
						graphics.drawImage(pieceImages[cellUnitTypes[i][j]],
								getUnit(cellUnitIds[i][j]).px - offsetX - x,
								getUnit(cellUnitIds[i][j]).py - offsetY, 20);
					}
					// The acted marker and health bar are drawn after the sprite so they sit on
					// top of it.
					drawActedMarker(graphics, getUnit(cellUnitIds[i][j]).px
							- offsetX, getUnit(cellUnitIds[i][j]).py - offsetY,
							cellUnitIds[i][j]);
					drawHealthBar(graphics, getUnit(cellUnitIds[i][j]).px
							- offsetX, getUnit(cellUnitIds[i][j]).py - offsetY,
							cellUnitIds[i][j]);
					// Fog is cleared while drawing, so a piece reveals its surroundings in the
					// same frame it is drawn.
					clearFogAround(cellUnitIds[i][j]);
				}
			}
			shownRows = 0;
		}
	}

	/**
	 * Draws fogImage centred on each fogged visible cell.
	 */
	private void drawFog(Graphics graphics) {
		byte shownCols = 0;
		byte shownRows = 0;
		for (int i = offsetX / 32; i < mapRows && shownCols++ < visibleTilesX; i++) {
			for (int j = offsetY / 32; j < mapCols && shownRows++ < visibleTilesY; j++) {
				if (fogCells[i][j] != 0) {
					int cellX = i * 32 - offsetX;
					int cellY = j * 32 - offsetY;
					graphics.setClip(0, 0, 176, 208);
					// The image is centred on the cell by half its excess size, and the
					// full-screen clip lets it spill into the neighbouring cells.
					graphics.drawImage(fogImage, cellX
							- (fogImage.getWidth() - 32) / 2, cellY
							- (fogImage.getHeight() - 32) / 2, 20);
				}
			}
			shownRows = 0;
		}
	}

	/**
	 * Swaps a destroyed structure's tile: 55 to 60 become 51, 54 becomes 50, 41 becomes 42 and 40
	 * becomes 44; other codes stay.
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

	/**
	 * Two jobs: an infantry piece (types 18 to 29) changes some tiles it stands on, and every
	 * first-side piece clears the fog in its range diamond. The fog part does not use unitId.
	 */
	private void clearFogAround(byte unitId) {
		// The cell is taken from px and py in pixels, not from row and col, so during a move it is
		// the cell the piece is drawn over.
		byte x = (byte) (getUnit(unitId).px / 32);
		byte y = (byte) (getUnit(unitId).py / 32);
		byte type = getUnit(unitId).type;
		// Infantry turns 61 to 63 into 50, and 54 to 60, 48 to 49 and 11 to 12 into 51.
		if ((type >= 18 && type <= 29) && inRange(tiles[x][y], 61, 63))
			tiles[x][y] = 50;
		else if ((type >= 18 && type <= 29) && inRange(tiles[x][y], 54, 55)
				|| (type >= 18 && type <= 29) && inRange(tiles[x][y], 56, 60)
				|| (type >= 18 && type <= 29) && inRange(tiles[x][y], 48, 49)
				|| (type >= 18 && type <= 29) && inRange(tiles[x][y], 11, 12))
			tiles[x][y] = 51;
		// reveal the diamond of cells within each own unit's range
		for (int i = 0; i < units.length; i++) {
			// Only first-side pieces reveal fog; second-side pieces never clear it.
			if (units[i] == null || units[i].enemy)
				continue;
			byte unitX = units[i].row;
			byte unitY = units[i].col;
			boolean pastCenter = false;
			byte halfWidth = 0;
			byte range = units[i].range;
			// The diamond runs along the second index with a width that grows and then shrinks in
			// the first index.
			for (byte row = (byte) (unitY - range); row <= (byte) (unitY + range); row++) {
				for (byte col = (byte) (unitX - halfWidth); col <= (byte) (unitX + halfWidth); col++) {
					if (col < mapRows && col >= 0 && row < mapCols && row >= 0) {
						if (row == unitY)
							pastCenter = true;
						fogCells[col][row] = 0;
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

	/**
	 * Overlays for the selected piece: its reachable cells, its range once it has moved, and
	 * blinking marks on targets in range. Enemies blink while it can attack, damaged vehicles for
	 * types 7 to 9, and damaged infantry or aircraft for types 10 to 12. Marks show for 20 of
	 * every 30 ticks.
	 */
	private void drawSelection(Graphics graphics) {
		boolean canMove = false;
		boolean canAttack = false;
		boolean canSupportFirst = false;
		boolean canSupportSecond = false;
		// Nothing is drawn when the selected id has no live piece; the flags stay false.
		if (unitExists(selectedUnitId)) {
			canMove = !getUnit(selectedUnitId).moved;
			canAttack = !getUnit(selectedUnitId).attacked;
			canSupportFirst = !getUnit(selectedUnitId).attacked
					&& (getUnit(selectedUnitId).type == 7
							|| getUnit(selectedUnitId).type == 8 || getUnit(
							selectedUnitId).type == 9);
			canSupportSecond = !getUnit(selectedUnitId).attacked
					&& (getUnit(selectedUnitId).type == 10
							|| getUnit(selectedUnitId).type == 11 || getUnit(
							selectedUnitId).type == 12);
		}
		graphics.setClip(0, 0, 176, 208);
		if (unitSelected && !ended && unitExists(selectedUnitId)) {
			boolean pastCenter = false;
			byte range = getUnit(selectedUnitId).range;
			byte unitX = getUnit(selectedUnitId).row;
			byte unitY = getUnit(selectedUnitId).col;
			byte halfWidth = 0;
			// Reachable cells use the part at 160.
			for (int i = 0; i < reachableCells.size; i += 2)
				drawCellOverlay(graphics, reachableCells.readByte(i),
						reachableCells.readByte(i + 1), 160);
			// once the unit has moved: its range, a diamond around it
			if (!canMove) {
				graphics.setColor(16646657);
				graphics.setClip(0, 0, 176, 208);
				for (byte j = (byte) (unitY - range); j <= (byte) (unitY + range); j++) {
					for (byte k = (byte) (unitX - halfWidth); k <= (byte) (unitX + halfWidth); k++) {
						if (k < mapRows && k >= 0 && j < mapCols
								&& j >= 0
								&& cellUnitIds[k][j] != selectedUnitId
								&& (cellUnitTypes[k][j] == 127 || !getUnit(
										cellUnitIds[k][j]).enemy)) {
							drawCellOverlay(graphics, k, j, 128);
						}
						if (j == unitY)
							pastCenter = true;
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
			// The target scan covers the same diamond as the range overlay.
			for (byte y = (byte) (unitY - range); y <= (byte) (unitY + range); y++) {
				for (byte x = (byte) (unitX - targetHalfWidth); x <= (byte) (unitX
						+ targetHalfWidth); x++)
					if (x < mapRows && x >= 0 && y < mapCols
							&& y >= 0) {
						// Attack marks use the part at 128.
						if (canAttack && unitExists(cellUnitIds[x][y])
								&& getUnit(cellUnitIds[x][y]).enemy
								&& tick % 30 < 20) {
							drawCellOverlay(graphics, x, y, 128);
						}
						// Own pieces other than the selected one can take a repair mark (part 192)
						// or a heal mark (part 224).
						if (unitExists(cellUnitIds[x][y])
								&& !getUnit(cellUnitIds[x][y]).enemy
								&& cellUnitIds[x][y] != selectedUnitId) {
							if (canSupportFirst
									&& isVehicle(cellUnitIds[x][y])
									&& getUnit(cellUnitIds[x][y])
											.needsRepair()) {
								if (tick % 30 < 20)
									drawCellOverlay(graphics, x, y, 192);
							} else if (canSupportSecond
									&& (isInfantry(cellUnitIds[x][y]) || isAircraft(cellUnitIds[x][y]))
									&& getUnit(cellUnitIds[x][y])
											.needsRepair()
									&& tick % 30 < 20) {
								drawCellOverlay(graphics, x, y, 224);
							}
						}
						if (y == unitY)
							targetPastCenter = true;
					}
				if (!targetPastCenter)
					targetHalfWidth++;
				else
					targetHalfWidth--;
			}
		}
	}

    private void paintCursor(Graphics g) {
        // cursorPixelX eases toward the cursor cell's screen position (cursorX * 32 - offsetX) by
        // 8px a frame. Because 8 divides 32, it always lands exactly on a cell boundary.
        if (cursorX * 32 - offsetX < cursorPixelX) {
            cursorPixelX -= 8;
        } else if (cursorX * 32 - offsetX > cursorPixelX && cursorPixelX < offsetX + 176 - 64) {
            cursorPixelX += 8;
        }

        paintSelection(g, 0, 0);

        // Scrolling moves the camera 8px a frame and shifts cursorPixelX back by the same amount,
        // so the cursor keeps its screen position while the map slides under it. The selection is
        // drawn again with the opposite shift, which puts it where it sat before this step.
        if (offsetX + 176 - 64 <= cursorX * 32 && offsetX + 176 + 8 <= mapPixelWidth
                && offsetX - cursorX * 32 < 32) {
            offsetX += 8;
            cursorPixelX -= 8;
            paintSelection(g, -8, 0);
        } else if (cursorX * 32 <= offsetX + 32 && offsetX - 8 >= 0) {
            offsetX -= 8;
            cursorPixelX += 8;
            paintSelection(g, 8, 0);
        }

        if (cursorY * 32 - offsetY < cursorPixelY) {
            cursorPixelY -= 8;
            paintSelection(g, 0, 0);
        } else if (cursorY * 32 - offsetY > cursorPixelY) {
            cursorPixelY += 8;
            paintSelection(g, 0, 0);
        }

        // Vertical scrolling keeps 20px of margin at the bottom for the status bar. For example,
        // offsetY 0 starts scrolling once cursorY * 32 reaches 132.
        if (offsetY + 208 - 96 + 20 <= cursorY * 32 && offsetY + 208 + 8 - 20 <= mapPixelHeight) {
            offsetY += 8;
            cursorPixelY -= 8;
            paintSelection(g, 0, -8);
        } else if (cursorY * 32 <= offsetY + 32 && offsetY - 8 >= 0) {
            offsetY -= 8;
            cursorPixelY += 8;
            paintSelection(g, 0, 8);
        }

        // States 60, 61 and 62 draw area shapes around the cursor and return before the crosshair.
        if (currentState == 60) {
            // Diamond-shaped area around the cursor: widens until the cursor row, then narrows
            int k = 0;
            int l = 0;

            // Rows cursorY-2..cursorY+2 get widths 1, 3, 5, 3, 1. l grows after each row until the
            // cursor row sets k, then shrinks.
            for (byte y = (byte) (cursorY - 2); y <= (byte) (cursorY + 2); y++) {
                for (byte x = (byte) (cursorX - l); x <= (byte) (cursorX + l); x++) {
                    if (x < mapRows && x >= 0 && y < mapCols && y >= 0) {
                        drawCellOverlay(g, x, y, 128);

                        if (y == cursorY) {
                            k = 1;
                        }
                    }
                }

                if (k == 0) {
                    l++;
                } else {
                    l--;
                }
            }

            return;
        }

        // State 61 marks just the cursor cell.
        if (currentState == 61) {
            drawCellOverlay(g, cursorX, cursorY, 128);
            return;
        }

        // State 62 covers a 5 by 2 block: x - 2 to x + 2 on rows y and y + 1.
        if (currentState == 62) {
            for (int x = -2; x <= 2; x++) {
                drawCellOverlay(g, (byte) (cursorX + x), cursorY, 128);
                drawCellOverlay(g, (byte) (cursorX + x), (byte) (cursorY + 1), 128);
            }

            return;
        }

        // The crosshair is hidden during animations and after gameOver.
        if (cursorVisible && !gameOver) {
            g.setClip(cursorPixelX, cursorPixelY, 32, 32);
            // tick % 20 / 10 * 32 alternates 0 and 32 every 10 frames, so the 32x32 clip
            // shows one of two crosshair frames. Anchor 20 is TOP|LEFT.
            g.drawImage(crosshairImage, cursorPixelX - tick % 20 / 10 * 32, cursorPixelY, 20);
        }
    }

    /**
     * Draws the selection mark, the crosshair part 64 px in, alternating every 10 ticks, over the
     * selected piece's cell. The parameters offsetX and offsetY shadow the camera fields, which
     * are read through PuzzleCanvas by name.
     */
    private void paintSelection(Graphics g, int offsetX, int offsetY) {
        // cursorVisible also hides the selection mark during animations.
        if (selectedUnitId != -1 && unitExists(selectedUnitId) && cursorVisible) {
            g.setClip(getUnit(selectedUnitId).row * 32 - PuzzleCanvas.offsetX - offsetX,
                    getUnit(selectedUnitId).col * 32 - PuzzleCanvas.offsetY - offsetY, 32, 32);
            g.drawImage(crosshairImage,
                    getUnit(selectedUnitId).row * 32 - 64 - tick % 20 / 10 * 32
                            - PuzzleCanvas.offsetX - offsetX,
                    getUnit(selectedUnitId).col * 32 - PuzzleCanvas.offsetY - offsetY, 20);
        }
    }

    /**
     * A small colour box and the type's name in lower case: at the top, or near the bottom when
     * the cursor is within 32 px of the top. highlighted picks the second-side colour.
     */
    private void paintUnitName(Graphics g, byte pieceId, boolean highlighted) {
        outlineColor = 16777215;
        g.setClip(0, 0, 176, 208);

        // unitTypeName returns null for types 33 to 36 and outside 1 to 32.
        String name = unitTypeName(pieceId);

        if (highlighted) {
            g.setColor(16646657);
        } else {
            g.setColor(6078729);
        }

        // Label at the top unless the cursor is near the top edge
        if (cursorPixelY > 32) {
            g.fillRect(2, BaseCanvas.lineHeight + 2, BaseCanvas.boxSize, BaseCanvas.boxSize);
            g.setColor(0);
            g.drawRect(2, BaseCanvas.lineHeight + 2, BaseCanvas.boxSize, BaseCanvas.boxSize);
            g.setClip(0, 0, 176, 208);
            drawText(name.toLowerCase(), 2 + BaseCanvas.boxSize + 4, BaseCanvas.lineHeight, 176, 208, 0, false, 20);
        } else {
            g.fillRect(2, 188 - BaseCanvas.lineHeight - 13, BaseCanvas.boxSize, BaseCanvas.boxSize);
            g.setColor(0);
            g.drawRect(2, 188 - BaseCanvas.lineHeight - 13, BaseCanvas.boxSize, BaseCanvas.boxSize);
            g.setClip(0, 0, 176, 208);
            drawText(name.toLowerCase(), 2 + BaseCanvas.boxSize + 4, 188 - BaseCanvas.lineHeight, 176, 208, 0, false, 36);
        }

        outlineColor = 0;
    }

    /**
     * Status bar from y 188: terrain tiles as background and theme-coloured end caps with icons.
     * In states 2 and 64 it shows the cursor cell: hp, attackPower and counterPower for a piece,
     * hp for a structure, the terrain name for an empty cell, or texts[150] under fog. States 7
     * and 41 show texts[20].
     */
    private void paintStatusBar(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        // The black band starts a pixel above the bar's tiles.
        g.fillRect(0, 187, 176, 191);

        // Five 32 px tiles fill x 16 to 176, and the caps then cover both ends.
        for (int x = 16; x < 160; x += 32) {
            g.setClip(x, 188, 32, 32);

            if ((menuState <= 1 && (levelNumber >= 11)) || (menuState > 1 && terrainTheme == 2)) {
                // The slice used depends on menuState/levelNumber, or on terrainTheme once
                // menuState is above 1.
                g.drawImage(terrainImage, x - getRowOffset(8), 188 - tileToPixel(8), 20);
            } else {
                g.drawImage(terrainImage, x - getRowOffset(39), 188 - tileToPixel(39), 20);
            }
        }

        // For a terrainTheme outside 0..2 no colour is set, and the box is filled with the
        // previous colour, black.
        switch (terrainTheme) {
            case 0:
                g.setColor(16034898);
                break;
            case 1:
                g.setColor(7760182);
                break;
            case 2:
                g.setColor(14408666);
                break;
        }

        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 188, 16, 20);

        // States 64, 65 and 66 draw two small squares in the left cap instead of the icon.
        if (currentState == 66 || currentState == 64 || currentState == 65) {
            g.setClip(0, 188, 16, 32);
            g.setColor(9505552);
            g.drawRect(2, 190, 8, 8);
            g.setColor(0);
            g.drawRect(5, 196, 8, 8);
        } else {
            g.setClip(0, 188, 16, 32);
            g.drawImage(arrowImage, -61, 188, 20);
        }

        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(16, 188, 1, 20);

        switch (terrainTheme) {
            case 0:
                g.setColor(16034898);
                break;
            case 1:
                g.setColor(7760182);
                break;
            case 2:
                g.setColor(14408666);
                break;
        }

        g.setClip(0, 0, 176, 208);
        g.fillRect(160, 188, 16, 20);
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(160, 188, 1, 20);
        // Right cap icon, a 10 px wide clip from the arrow sheet.
        g.setClip(164, 188, 10, 32);
        g.drawImage(arrowImage, 87, 188, 20);
        g.setFont(font);
        g.setColor(16777215);

        // Theme 2 uses black text with a white outline; the other themes use white with black.
        if (terrainTheme == 2) {
            g.setColor(0);
            outlineColor = 16777215;
        } else {
            g.setColor(16777215);
            outlineColor = 0;
        }

        // During the close-up and destruction states only texts[20] is shown.
        if (currentState != 7 && currentState != 41) {
            if (currentState == 2 || currentState == 64) {
                // 127 in cellUnitIds marks a cell with no owner. Cells flagged 1 in fogCells show
                // texts[150] instead of unit or terrain info.
                if (cellUnitIds[cursorX][cursorY] != 127 && unitExists(cellUnitIds[cursorX][cursorY])
                        && fogCells[cursorX][cursorY] != 1) {
                    if (cellUnitTypes[cursorX][cursorY] != 17 && cellUnitTypes[cursorX][cursorY] != 16) {
                        paintUnitName(g, cellUnitTypes[cursorX][cursorY], getUnit(cellUnitIds[cursorX][cursorY]).enemy);
                        g.setColor(16777215);

                        // paintUnitName reset outlineColor to 0, so the bar's text colours are
                        // restored before drawing values.
                        if (terrainTheme == 2) {
                            g.setColor(0);
                            outlineColor = 16777215;
                        } else {
                            g.setColor(16777215);
                            outlineColor = 0;
                        }

                        // Three icon/value pairs centred in the bar
                        int xOffset = (176 - arrowImage.getHeight() * 6) / 2;

                        g.setClip(xOffset, 188, arrowImage.getHeight(), arrowImage.getHeight());
                        g.drawImage(arrowImage, xOffset, 188, 20);
                        g.setClip(0, 0, 176, 208);
                        xOffset += arrowImage.getHeight();
                        // Negative hp is shown as 0.
                        drawText(Integer.toString(getUnit(cellUnitIds[cursorX][cursorY]).hp < 0 ? 0
                                : getUnit(cellUnitIds[cursorX][cursorY]).hp), xOffset, 190, 176, 208,
                                0, true, 20);
                        xOffset += arrowImage.getHeight();
                        g.setClip(xOffset, 188, arrowImage.getHeight(), arrowImage.getHeight());
                        g.drawImage(arrowImage, xOffset - arrowImage.getHeight(), 188, 20);
                        g.setClip(0, 0, 176, 208);
                        xOffset += arrowImage.getHeight();
                        // The second pair shows attackPower, the third counterPower.
                        drawText(Integer.toString(getUnit(cellUnitIds[cursorX][cursorY]).attackPower), xOffset, 190,
                                176, 208, 0, true, 20);
                        xOffset += arrowImage.getHeight();
                        g.setClip(xOffset, 188, arrowImage.getHeight(), arrowImage.getHeight());
                        g.drawImage(arrowImage, xOffset - arrowImage.getHeight() * 2, 188, 20);
                        xOffset += arrowImage.getHeight();
                        g.setClip(0, 0, 176, 208);
                        drawText(Integer.toString(getUnit(cellUnitIds[cursorX][cursorY]).counterPower), xOffset, 190,
                                176, 208, 0, true, 20);
                    } else if (cellUnitTypes[cursorX][cursorY] == 17 && fogCells[cursorX][cursorY] != 1) {
                        // A structure shows its hp and texts[16] and no power values.
                        paintUnitName(g, cellUnitTypes[cursorX][cursorY], getUnit(cellUnitIds[cursorX][cursorY]).enemy);
                        g.setColor(16777215);

                        if (terrainTheme == 2) {
                            g.setColor(0);
                            outlineColor = 16777215;
                        } else {
                            g.setColor(16777215);
                            outlineColor = 0;
                        }

                        int xOffset = (176 - arrowImage.getHeight() * 6) / 2;

                        g.setClip(xOffset, 188, arrowImage.getHeight(), arrowImage.getHeight());
                        g.drawImage(arrowImage, xOffset, 188, 20);
                        g.setClip(0, 0, 176, 208);
                        xOffset += arrowImage.getHeight();
                        drawText(Integer.toString(getUnit(cellUnitIds[cursorX][cursorY]).hp), xOffset, 190,
                                176, 208, 0, true, 20);
                        g.setClip(0, 0, 176, 208);
                        xOffset += arrowImage.getHeight() + 2;
                        drawText(texts[16], xOffset, 190, 176, 208, 0, true, 20);
                    }
                } else if (fogCells[cursorX][cursorY] != 1) {
                    // An empty, visible cell shows its terrain name.
                    paintTerrainName(g);
                } else {
                    g.setClip(0, 0, 176, 208);
                    drawText(texts[150], 88, 190, 176, 208, 0, true, 17);
                }
            }

            outlineColor = 0;
            return;
        }

        // Reached only in states 7 and 41.
        g.setClip(0, 0, 176, 208);
        drawText(texts[20], 88, 190, 176, 208, 0, false, 17);
    }

    /**
     * Names the terrain under the cursor; some codes have a name per theme.
     */
    private void paintTerrainName(Graphics g) {
        g.setClip(0, 0, 176, 208);

        // The tile ranges are disjoint and together cover 0..63, so test order doesn't change the
        // result. A tile id outside them, or a terrainTheme outside 0..2 in a switch, draws no
        // name.
        if (inRange(tiles[cursorX][cursorY], 61, 63)) {
            drawText(texts[2], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cursorX][cursorY], 56, 59)) {
            drawText(texts[3], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cursorX][cursorY], 60, 60)) {
            switch (terrainTheme) {
                case 0:
                    drawText(texts[15], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 1:
                    drawText(texts[138], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 2:
                    drawText(texts[17], 88, 190, 176, 208, 0, true, 17);
                    break;
            }
        } else if (inRange(tiles[cursorX][cursorY], 48, 49)) {
            drawText(texts[4], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cursorX][cursorY], 42, 47)) {
            drawText(texts[5], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cursorX][cursorY], 53, 53)) {
            drawText(texts[6], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cursorX][cursorY], 50, 51)) {
            drawText(texts[7], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cursorX][cursorY], 13, 23)) {
            drawText(texts[8], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cursorX][cursorY], 0, 0)) {
            drawText(texts[11], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cursorX][cursorY], 1, 1)) {
            drawText(texts[46], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cursorX][cursorY], 2, 3)) {
            switch (terrainTheme) {
                case 0:
                    drawText(texts[11], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 1:
                    drawText(texts[61], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 2:
                    drawText(texts[18], 88, 190, 176, 208, 0, true, 17);
                    break;
            }
        } else if (inRange(tiles[cursorX][cursorY], 6, 6)) {
            switch (terrainTheme) {
                case 0:
                    drawText(texts[11], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 1:
                    drawText(texts[140], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 2:
                    drawText(texts[140], 88, 190, 176, 208, 0, true, 17);
                    break;
            }
        } else if (inRange(tiles[cursorX][cursorY], 11, 11)) {
            switch (terrainTheme) {
                case 0:
                    drawText(texts[11], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 1:
                    drawText(texts[139], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 2:
                    drawText(texts[172], 88, 190, 176, 208, 0, true, 17);
                    break;
            }
        } else if (inRange(tiles[cursorX][cursorY], 4, 5)) {
            drawText(texts[11], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cursorX][cursorY], 7, 10)) {
            drawText(texts[11], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cursorX][cursorY], 12, 12)) {
            drawText(texts[11], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cursorX][cursorY], 40, 41)) {
            drawText(texts[9], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cursorX][cursorY], 24, 39)) {
            drawText(texts[10], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cursorX][cursorY], 52, 52)) {
            drawText(texts[12], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cursorX][cursorY], 54, 54)) {
            switch (terrainTheme) {
                case 0:
                    drawText(texts[14], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 1:
                    drawText(texts[103], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 2:
                    drawText(texts[30], 88, 190, 176, 208, 0, true, 17);
                    break;
            }
        } else if (inRange(tiles[cursorX][cursorY], 55, 55)) {
            switch (terrainTheme) {
                case 0:
                    drawText(texts[13], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 1:
                    drawText(texts[137], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 2:
                    drawText(texts[30], 88, 190, 176, 208, 0, true, 17);
                    break;
            }
        }
    }

    /** The game loop: about 22 frames a second until the MIDlet ends, then the music stops. */
    public void run() {
        // running is BaseCanvas's loop flag; the loop ends when it turns false or the thread is
        // interrupted.
        while (running) {
            long start = System.currentTimeMillis();
            frame();
            // Each frame sleeps whatever is left of 45 ms, at least 1 ms, so a slow frame is
            // followed at once by the next one.
            long wait = 45 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Music is stopped once the loop has exited.
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
    }

    /** One tick: the state update, with keys read under the lock the key handlers take, and one paint. */
    void frame() {
        // tick drives every animation and timed screen; stepFlag times the splash.
        super.tick++;
        super.stepFlag++;
        // The lock on inputs is the one the key handlers take, so keys do not change halfway
        // through an update.
        synchronized (super.inputs) {
            updateState();
        }
        // serviceRepaints waits until the requested paint has run, so updateState and paintByState
        // never overlap.
        repaint();
        serviceRepaints();
    }

    /**
     * Restores the settings saveState wrote, when there is such a record, then creates the sound
     * players and loads the game's images.
     */
    private void loadResources() {
        int[] saved = this.loadRecord();
        // A short record, or one whose first value is not the marker, is ignored and the defaults
        // stay.
        if (saved != null && saved.length >= 15 && saved[0] == 20070213) {
            stage = (byte) saved[1];
            levelNumber = (byte) saved[2];
            soundOn = saved[3] != 0;
            vibrationOn = saved[4] != 0;
            animationsOn = saved[5] != 0;
            // A language index outside the list falls back to 0, so the texts load in the
            // constructor finds a file name.
            languageIndex = inRange(saved[6], 0, Tile.languages.length - 1) ? saved[6] : 0;
            optionA = (byte) saved[7];
            optionB = (byte) saved[8];
            optionC = (byte) saved[9];
            lives = saved[10];
            enemyReserve = (short) saved[11];
            playerReserve = (short) saved[12];
            aiLevel = (byte) saved[13];
            firstRun = (byte) saved[14];
        }
        soundPlayer = SoundPlayer.create("/sys/n7650/music.mid", -1);
        losePlayer = SoundPlayer.create("/sys/n7650/lose.mid", 1);
        winPlayer = SoundPlayer.create("/sys/n7650/win.mid", 1);
        try {
            // 37 sprites, unit0.png to unit36.png, indexed by type.
            pieceImages = new Image[37];
            for (int i = 0; i < 37; i++) {
                pieceImages[i] = Image.createImage("/sys/n7650/unit" + i + ".png");
            }
            crosshairImage = Image.createImage("/sys/n7650/crosshair.png");
            arrowImage = Image.createImage("/sys/n7650/arrow.png");
            attackImage = Image.createImage("/sys/n7650/effect.png");
            dustImage = Image.createImage("/sys/n7650/dust.png");
            hitImage = Image.createImage("/sys/n7650/blow.png");
            stripeImage = Image.createImage("/sys/n7650/stripe.png");
            borderImage = Image.createImage("/sys/n7650/border.png");
            fogImage = Image.createImage("/sys/n7650/fog.png");
        } catch (Exception ignored) {
        }
    }

    /** 0: the first splash; 1: the second splash; 2: the menu backdrop and logo. */
    private void loadLogo(int step) {
        // Each step frees the previous image before loading the next.
        try {
            switch (step) {
            case 0:
                splashImage1 = Image.createImage("/sys/n7650/splash1.png");
                break;
            case 1:
                splashImage1 = null;
                splashImage2 = Image.createImage("/sys/n7650/splash2.png");
                break;
            default:
                splashImage2 = null;
                backdropImage = Image.createImage("/sys/n7650/backdrop.png");
                logoImage = Image.createImage("/sys/n7650/logo.png");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Drops what a game leaves behind: its records, queues, selection and battle phases. Units,
     * score and turn stay for the end screens.
     */
    private void clearState() {
        // New Board objects drop every pending record and queued id.
        script = new Board();
        actionQueue = new Board();
        actionList = new Board();
        // reachableCells is cleared rather than replaced, and a null one is left alone.
        if (reachableCells != null) {
            reachableCells.clear();
        }
        selectedUnitId = -1;
        unitSelected = false;
        animDone = false;
        attackPhase = false;
        resetCounters();
    }

    /**
     * Rewinds the hit burst and strip frame counters shared by drawBattle and animateDestruction.
     */
    private void resetCounters() {
        hitStage = 0;
        frameIndex = 0;
    }

    /**
     * A generated size x size map of the current terrainTheme's theme, covered in fog, with no
     * units yet: open ground with patches of forest, a road across and some trenches in between.
     */
    private void createMap(byte size, byte sizeIndex) {
        // Leftovers are cleared first, so the new grids and script start empty.
        clearState();
        resetState();
        // A generated board is always square.
        mapRows = size;
        mapCols = size;
        tiles = new byte[size][size];
        cellUnitTypes = new byte[size][size];
        cellUnitIds = new byte[size][size];
        fogCells = new byte[size][size];
        cellCosts = new short[size * size];
        pathPredecessors = new short[size * size];
        visited = new boolean[size * size];
        // The road runs down one first-index line near the middle: size / 2 - 1 plus randomInt(3);
        // for size 10 that is 4 plus the roll.
        int road = size / 2 - 1 + randomInt(3);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                cellUnitTypes[x][y] = 127;
                cellUnitIds[x][y] = 127;
                fogCells[x][y] = 1;
                // Each cell rolls once. The road line gets codes from 13, a roll under 22 gives
                // codes from 24, which moveAllowance limits to one step, a roll from 22 to 25 in
                // the middle band of y gives 48 or 49, and everything else low codes from 0.
                int roll = randomInt(100);
                // The road test comes first, so every cell on the road line is road whatever its
                // roll.
                if (x == road) {
                    tiles[x][y] = (byte) (13 + randomInt(11));
                } else if (roll < 22) {
                    tiles[x][y] = (byte) (24 + randomInt(16));
                } else if (roll < 26 && inRange(y, size / 2 - 3, size / 2 + 2)) {
                    tiles[x][y] = (byte) (48 + randomInt(2));
                } else {
                    tiles[x][y] = (byte) randomInt(13);
                }
            }
        }
        // Pixel sizes for paintCursor's scroll limits.
        mapPixelWidth = size * 32;
        mapPixelHeight = size * 32;
        this.loadBackground();
        actionQueue = new Board(1);
        actionList = new Board(1);
        script = new Board(1);
        // Same opening records as startLevel: the round banner, then the round-127 loss guard.
        script.add((byte)28);
        script.add((byte)14);
        script.add((byte)127);
        script.add((byte)10);
        // Sets the clock length; resetTurnClock on the next line uses it.
        mapSizeIndex = sizeIndex;
        resetTurnClock();
        // An empty units array until placeRandomUnits fills the board.
        this.units = new Tile[0];
    }

    /**
     * Starts campaign map levelNumber as a war battle: each side gets up to 5, 10 or 15 units by
     * map area, no more than its reserve.
     */
    private void startWarBattle() {
        // Mode -4 loads from the campaign folder and makes removals lower the reserves.
        startLevel(levelNumber, (byte) -4);
        int cells = mapRows * mapCols;
        // Board area picks the clock size: up to 100 cells 0, up to 225 cells 1, above that 2.
        mapSizeIndex = (byte) (cells <= 100 ? 0 : cells <= 225 ? 1 : 2);
        placeWarUnits((byte) (cells <= 100 ? 5 : cells <= 225 ? 10 : 15));
        checkOutcome = false;
        // Every battle of a war starts on the player's turn, as the other game starts do.
        playerTurn = true;
        // 35 and 6 records for each second-side piece, turned into actionList and actionQueue by
        // the setup pass.
        encodeAttacks();
        encodeMoves();
        runScript((byte) 2);
    }

    /**
     * Ends the current side's turn. Against the computer it is planned and queued by
     * planComputerTurn and played from script; with two players the units change hands.
     */
    private void advanceTurn() {
        // currentState goes back to 2 before the check, so the prompt closes in either case.
        super.currentState = 2;
        if (menuState <= 1 && !playerTurn) {
            // The computer's records are still playing.
            return;
        }
        // A new turn clears the decline, so the prompt can be offered again.
        endTurnDeclined = false;
        selectedUnitId = -1;
        unitSelected = false;
        reachableCells.clear();
        if (playerTurn) {
            // turnNumber counts full rounds and rises when the first side hands over.
            turnNumber++;
        }
        playerTurn = !playerTurn;
        // Both sides' pieces get resetTurn at every change of turn.
        resetUnits();
        if (menuState == 2) {
            for (int i = 0; i < units.length; i++) {
                if (units[i] != null) {
                    units[i].enemy = !units[i].enemy;
                }
            }
        } else {
            // A move the computer could not finish last turn is planned again from where the unit
            // stands; left in place it would hold the unit for good.
            for (int i = 0; i + 5 < script.size; i++) {
                while (i + 5 < script.size && script.readByte(i) == 14 && script.readByte(i + 1) == 0
                        && script.readByte(i + 2) == 0) {
                    script.remove(i, 6);
                }
            }
        }
        // Mode 1 pass: it runs the records that are due and, after round 1, plans the computer's
        // turn; in mode 2 planComputerTurn only appends the 28 banner.
        runScript((byte) 1);
    }

    /**
     * Sets the cursor cell only; paintCursor scrolls toward it over the next frames.
     */
    private void moveCursorTo(byte x, byte y) {
        cursorX = x;
        cursorY = y;
    }

    /** True when otherId stands within unitId's range, counted in steps. */
    private boolean isWithinRange(byte unitId, byte otherId) {
        // A dead id on either side gives false.
        if (!unitExists(unitId) || !unitExists(otherId)) {
            return false;
        }
        Tile unit = getUnit(unitId);
        Tile other = getUnit(otherId);
        // Distance counted in steps: (2,3) to (4,4) is 2 + 1 = 3, within range 3.
        return Math.abs(unit.row - other.row) + Math.abs(unit.col - other.col) <= unit.range;
    }

    /** Kinds 1..16 move as vehicles, 18..29 as infantry and 30..36 as aircraft; 17 never moves. */
    private boolean canUnitMoveTo(byte unitId, byte x, byte y) {
        // getUnit's result is used without a null test, so the id must be live.
        byte type = getUnit(unitId).type;
        if (inRange(type, 30, 36)) {
            return isFreeForAir(x, y);
        }
        if (inRange(type, 18, 29)) {
            return isFreeForInfantry(x, y);
        }
        return inRange(type, 1, 16) && isFreeForVehicle(x, y);
    }

    /** Vehicles stay out of bunkers (40, 41), the lake (52), buildings and walls (54..63). */
    private boolean isFreeForVehicle(byte x, byte y) {
        // isFreeForAir runs first, so tiles is only read for a cell on the board.
        return isFreeForAir(x, y) && tiles[x][y] != 40 && tiles[x][y] != 41 && tiles[x][y] != 52 && tiles[x][y] < 54;
    }

    /** Infantry goes everywhere but the lake. */
    private boolean isFreeForInfantry(byte x, byte y) {
        return isFreeForAir(x, y) && tiles[x][y] != 52;
    }

    /** An empty cell on the map. */
    private boolean isFreeForAir(byte x, byte y) {
        // Bounds are checked before the grids are read, so findPath and findFreeCell can probe
        // cells past the edges.
        return x >= 0 && x < mapRows && y >= 0 && y < mapCols && cellUnitTypes[x][y] == 127 && cellUnitIds[x][y] == 127;
    }

    /** Steps the unit may take this turn: one from slow ground (24..39) unless it flies as 30 or 31. */
    private int moveAllowance(Tile unit) {
        // moveRange 4 on tile 30 gives 1, and on tile 5 gives 4.
        if (inRange(tiles[unit.row][unit.col], 24, 39) && unit.type != 31 && unit.type != 30) {
            return 1;
        }
        return unit.moveRange;
    }

    /** Free for the unit and not already the end of a move queued in script. */
    private boolean isOpenDestination(byte unitId, int x, int y) {
        // A cell the unit cannot enter is never an open destination.
        if (!canUnitMoveTo(unitId, (byte) x, (byte) y)) {
            return false;
        }
        // A queued move reads 14, 0, 0, unit, x, y, so i + 4 and i + 5 hold its destination.
        for (int i = 0; i + 5 < script.size; i++) {
            if (script.readByte(i) == 14 && script.readByte(i + 1) == 0 && script.readByte(i + 2) == 0
                    && script.readByte(i + 4) == x && script.readByte(i + 5) == y) {
                return false;
            }
        }
        return true;
    }

    /**
     * Where the unit gets this turn on its route toward (x, y): the last open cell within its
     * allowance, or null when there is no route.
     */
    private byte[] routeEnd(byte unitId, int x, int y) {
        // findPath leaves the result in route, which the rest of this method reads.
        findPath(unitId, x, y);
        // Steps are capped by the allowance: a 5-step route with allowance 3 is cut to 3.
        int steps = Math.min(route.size / 2, moveAllowance(getUnit(unitId)));
        // Backs off from the farthest allowed step while that cell is taken or claimed by another
        // queued move; with 3 steps it tries step 3, then 2, then 1.
        while (steps > 0 && !isOpenDestination(unitId, route.readByte(2 * steps - 2), route.readByte(2 * steps - 1))) {
            steps--;
        }
        if (steps == 0) {
            return null;
        }
        return new byte[] {route.readByte(2 * steps - 2), route.readByte(2 * steps - 1)};
    }

    /**
     * The cell this turn's move toward targetId ends on: along the route to the open cell nearest
     * the target, taking only cells that bring the unit closer. {-1, -1} when there is none.
     */
    private byte[] computePath(byte unitId, byte targetId) {
        // Both ids must be live; getUnit's results are used without a null test.
        Tile unit = getUnit(unitId);
        Tile target = getUnit(targetId);
        // current is the step distance now; any candidate must end closer than this.
        int current = Math.abs(unit.row - target.row) + Math.abs(unit.col - target.col);
        // tried keeps a failed candidate from being chosen again in a later attempt.
        boolean[] tried = new boolean[mapRows * mapCols];
        for (int attempt = 0; attempt < 8; attempt++) {
            int best = -1;
            int bestScore = Integer.MAX_VALUE;
            for (int x = 0; x < mapRows; x++) {
                for (int y = 0; y < mapCols; y++) {
                    int toTarget = Math.abs(x - target.row) + Math.abs(y - target.col);
                    // toTarget * 1000 makes the distance to the target decide first, with the
                    // distance from the unit only breaking ties: a cell 2 from the target beats
                    // one 3 from it however far either is from the unit.
                    int score = toTarget * 1000 + Math.abs(x - unit.row) + Math.abs(y - unit.col);
                    if (toTarget < current && score < bestScore && !tried[x + y * mapRows] && isOpenDestination(unitId, x, y)) {
                        best = x + y * mapRows;
                        bestScore = score;
                    }
                }
            }
            if (best == -1) {
                break;
            }
            tried[best] = true;
            byte[] end = routeEnd(unitId, best % mapRows, best / mapRows);
            // A candidate is kept only when the end reachable this turn is closer to the target
            // than the unit is now.
            if (end != null && Math.abs(end[0] - target.row) + Math.abs(end[1] - target.col) < current) {
                return end;
            }
        }
        return new byte[] {-1, -1};
    }

    /** The weakest opposing piece within the unit's range of its cell, or -1; kind 16 never attacks. */
    private byte findAttackTarget(byte unitId) {
        // getUnit's result is used without a null test, so the id must be live.
        Tile unit = getUnit(unitId);
        if (unit.type == 16) {
            return -1;
        }
        return findWeakestPlayerUnitNear(unit.row, unit.col, unit.range);
    }

    /** The closest opposing piece by steps, first in units order on a tie, or -1. */
    private byte findNearestEnemy(byte unitId) {
        // getUnit's result is used without a null test, so the id must be live.
        Tile unit = getUnit(unitId);
        byte nearest = -1;
        int nearestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && units[i].enemy != unit.enemy) {
                int distance = Math.abs(units[i].row - unit.row) + Math.abs(units[i].col - unit.col);
                if (distance < nearestDistance) {
                    nearest = units[i].id;
                    nearestDistance = distance;
                }
            }
        }
        return nearest;
    }

    /**
     * The nearest open trench (tiles 48, 49) the unit reaches this turn, or null. Aircraft find
     * none: trenches do not cover them.
     */
    private byte[] findNearestResource(byte unitId) {
        // getUnit's result is used without a null test, so the id must be live.
        Tile unit = getUnit(unitId);
        if (inRange(unit.type, 30, 36)) {
            return null;
        }
        // The search radius is the unit's allowance, so the ring distances match what it can walk
        // this turn.
        int allowance = moveAllowance(unit);
        for (int distance = 1; distance <= allowance; distance++) {
            for (int x = unit.row - distance; x <= unit.row + distance; x++) {
                int dy = distance - Math.abs(x - unit.row);
                // Walks the ring at exactly `distance` steps: dy is what is left after the x
                // offset, and y takes only col - dy and col + dy, or just col when dy is 0. With
                // distance 2 and an x offset of 1, dy is 1 and y is col - 1 and col + 1.
                for (int y = unit.col - dy; y <= unit.col + dy; y += dy == 0 ? 1 : 2 * dy) {
                    if (inRange(x, 0, mapRows - 1) && inRange(y, 0, mapCols - 1) && inRange(tiles[x][y], 48, 49)
                            && isOpenDestination(unitId, x, y)) {
                        byte[] end = routeEnd(unitId, x, y);
                        // The cell counts only when the route can end exactly on it this turn.
                        if (end != null && end[0] == x && end[1] == y) {
                            return end;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** After the computer's turn the camera goes back to the player's first unit. */
    private void queueUnitOrder() {
        // Only the first own piece in units order gets a camera record.
        for (int i = 0; i < units.length; i++) {
            if (units[i] != null && !units[i].enemy) {
                // Record 14, 0, 19, id is due at once; opcode 19 waits for playerTurn, scrolls the
                // cursor to the piece and then removes itself.
                script.add((byte) 14);
                script.add((byte) 0);
                script.add((byte) 19);
                script.add(units[i].id);
                return;
            }
        }
    }

    /** Live pieces of the second side. */
    private int countEnemyUnits() {
        // A null units array counts as none.
        int count = 0;
        for (int i = 0; units != null && i < units.length; i++) {
            if (units[i] != null && units[i].enemy) {
                count++;
            }
        }
        return count;
    }

    /** Live pieces of the first side. */
    private int countPlayerUnits() {
        int count = 0;
        for (int i = 0; units != null && i < units.length; i++) {
            if (units[i] != null && !units[i].enemy) {
                count++;
            }
        }
        return count;
    }

    /** x of a tile in the 8-tiles-wide terrain sheet. */
    private int getRowOffset(int tile) {
        // The sheet is 8 tiles wide: tile 13 sits at x 5 * 32 = 160.
        return tile % 8 * 32;
    }

    /** y of a tile in the terrain sheet. */
    private int tileToPixel(int tile) {
        // Tile 13 sits at y 1 * 32 = 32, the second row of the sheet.
        return tile / 8 * 32;
    }

    /** A rule between a scrolling text and the marker row below it. */
    private void drawScrollFrame(Graphics g) {
        // The rule runs from x 12 to 164, 2 px above the marker row.
        g.setClip(0, 0, 176, 208);
        g.setColor(9770509);
        g.drawLine(12, 208 - lineHeight - 2, 164, 208 - lineHeight - 2);
    }
}
