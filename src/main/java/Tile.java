/**
 * A unit or structure on the board, and the per-type tables for the unit codes 0..36.
 */
public class Tile {
    public static final String[][] languages = {{"English", "en"}, {"Deutsch", "de"}};

    /** Per code: move range, attack range, damage to codes 1..16, maximum hp, damage to the others. */
    public static final byte[][] stats = new byte[37][];
    /** Per code: side (1 for the second side) and points for destroying it. */
    public static final byte[][] scoreTable = new byte[37][];
    /** Per code: ticks per animation frame. */
    public static final int[] frameDelays = new int[37];

    private static int leftOffset;
    private static int rightOffset;

    public byte id;
    public byte type;
    /** First board index (x) and second board index (y). */
    public byte row;
    public byte col;
    public int px;
    public int py;
    public byte hp;
    public boolean enemy;
    public boolean attacked;
    public boolean moved;
    public boolean disabled;
    public boolean defending;
    public byte range;
    public byte moveRange;
    public byte attackPower;
    public byte counterPower;
    public byte dir;
    public byte hits;
    /** Move allowance left in this move, 0 stops it. */
    public byte allowanceLeft;
    public int frameOffset;
    private byte fullHp;
    private int walkTicks;

    static {
        // Columns are move range, attack range, damage to codes 1..16, maximum hp, damage to the
        // others, and points. stats takes the first five and scoreTable takes the last.
        byte[][] family = {
            {0, 0, 0, 1, 0, 0},    // none
            {3, 1, 4, 10, 5, 10},  // light tank 1, 2, 13
            {2, 1, 6, 14, 4, 15},  // heavy tank 3, 4, 14
            {2, 3, 5, 8, 5, 12},   // artillery 5, 6, 15
            {3, 1, 1, 8, 1, 8},    // repair truck 7, 8, 9
            {3, 1, 0, 6, 1, 8},    // medic 10, 11, 12
            {0, 0, 0, 20, 0, 30},  // command post 16
            {0, 0, 0, 1, 0, 20},   // structure 17
            {2, 1, 1, 6, 3, 5},    // rifleman 18..20
            {2, 1, 3, 6, 3, 6},    // grenadier 21..23
            {2, 2, 1, 5, 4, 7},    // sniper 24..26
            {2, 1, 4, 6, 2, 7},    // bazooka 27..29
            {4, 1, 3, 8, 3, 12}};  // helicopter 30..36
        // Maps each of the 37 codes to its row in family, so it must hold exactly 37 entries.
        byte[] familyOf = {0, 1, 1, 2, 2, 3, 3, 4, 4, 4, 5, 5, 5, 1, 2, 3, 6, 7, 8, 8, 8, 9, 9, 9, 10, 10, 10,
                11, 11, 11, 12, 12, 12, 12, 12, 12, 12};
        for (int code = 0; code < 37; code++) {
            byte[] f = family[familyOf[code]];
            stats[code] = new byte[] {f[0], f[1], f[2], f[3], f[4]};
            // The codes that belong to the second side.
            boolean second = code == 2 || code == 4 || code == 6 || code == 8 || code == 11 || code == 17
                    || code == 19 || code == 22 || code == 25 || code == 28 || code == 31 || code == 34 || code == 36;
            scoreTable[code] = new byte[] {(byte) (second ? 1 : 0), f[5]};
            // Delays cycle through 4, 5 and 6. For example, code 5 gets 4 + 2 = 6 ticks.
            frameDelays[code] = 4 + code % 3;
        }
    }

    public static Tile createUnit(byte code, byte id, byte row, byte col) {
        Tile unit = new Tile();
        unit.type = code;
        unit.id = id;
        unit.row = row;
        unit.col = col;
        // Cells are 32 pixels square, and row is the x index.
        unit.px = row * 32;
        unit.py = col * 32;
        unit.moveRange = stats[code][0];
        unit.range = stats[code][1];
        unit.attackPower = stats[code][2];
        unit.fullHp = stats[code][3];
        unit.hp = unit.fullHp;
        unit.counterPower = stats[code][4];
        unit.enemy = scoreTable[code][0] != 0;
        // A fresh unit may move.
        unit.allowanceLeft = 1;
        return unit;
    }

    public static Tile createStructure(byte id, byte row, byte col, byte hp) {
        // Uses the code 17 stats, with the hit points given here.
        Tile structure = createUnit((byte) 17, id, row, col);
        structure.fullHp = hp;
        structure.hp = hp;
        return structure;
    }

    public byte maxHp() {
        return fullHp;
    }

    public boolean needsRepair() {
        return hp < fullHp;
    }

    public void takeDamage(byte damage) {
        // There is no lower bound, so hp can drop to 0 or below.
        hp -= damage;
    }

    public void heal(byte amount) {
        // Capped at the maximum. For example, hp 5 healed by 3 with a maximum of 6 gives 6.
        hp = (byte) Math.min(hp + amount, fullHp);
    }

    public void setActed(boolean acted) {
        attacked = acted;
    }

    public void resetTurn() {
        moved = false;
        attacked = false;
        allowanceLeft = 1;
    }

    /** Puts the unit exactly on its current cell before it heads for the next one. */
    public void snapToCell() {
        px = row * 32;
        py = col * 32;
    }

    /** Moves the drawn position 4 pixels toward the unit's cell. */
    public void stepMove() {
        // Starting from a cell corner, 8 steps of 4 pixels reach the next cell exactly. An
        // unsnapped position would overshoot back and forth.
        px += px < row * 32 ? 4 : px > row * 32 ? -4 : 0;
        py += py < col * 32 ? 4 : py > col * 32 ? -4 : 0;
    }

    /** A moving unit steps through its frames every 4 ticks. */
    public void stepAnimation() {
        // Counts ticks only while the unit is off its cell.
        if ((px != row * 32 || py != col * 32) && ++walkTicks % 4 == 0) {
            nextFrameOffset();
        }
    }

    /** Moves to the other of the two 32-pixel frames of the unit's strip. */
    public int nextFrameOffset() {
        // Alternates between 0 and 32.
        frameOffset = (frameOffset + 32) % 64;
        return frameOffset;
    }

    /** The same two frames for the left and right unit of the battle and repair scenes. */
    public static int nextFrameOffset(byte sprite, boolean left) {
        if (left) {
            // The left and right units keep separate frames.
            leftOffset = (leftOffset + 32) % 64;
        } else {
            rightOffset = (rightOffset + 32) % 64;
        }
        return frameOffset(left);
    }

    public static int frameOffset(boolean left) {
        return left ? leftOffset : rightOffset;
    }
}
