/**
 * A growable list of bytes: the script records, the unit queues and the path cells.
 */
public class Board {
    /** Number of bytes stored. */
    public int size;
    private byte[] data;

    public Board() {
        this(16);
    }

    /** An empty list with room for capacity bytes before it grows. */
    public Board(int capacity) {
        // The capacity is at least 1, so doubling in add always makes room.
        data = new byte[Math.max(1, capacity)];
    }

    public void add(byte value) {
        if (size == data.length) {
            byte[] grown = new byte[data.length * 2];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        data[size++] = value;
    }

    public byte readByte(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return data[index];
    }

    /** Removes count bytes from index on and moves the rest down. */
    public void remove(int index, int count) {
        // There is no bounds check. index + count must not exceed size.
        System.arraycopy(data, index + count, data, index, size - index - count);
        size -= count;
    }

    /** Removes every byte equal to value. */
    public void removeValue(byte value) {
        // Walks from the end, so a removal never shifts a byte that is still to be checked.
        for (int i = size - 1; i >= 0; i--) {
            if (data[i] == value) {
                remove(i, 1);
            }
        }
    }

    public boolean contains(byte value) {
        for (int i = 0; i < size; i++) {
            if (data[i] == value) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        // The array is kept, and old bytes beyond size are simply ignored.
        size = 0;
    }
}
