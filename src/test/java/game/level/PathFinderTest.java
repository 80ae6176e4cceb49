/*
 * Runs PathFinder.findPath on small text boards and checks the move codes it writes and the number
 * it returns. board turns each character into a cell {kind, 5}: '.' gives -1, '#' gives 0 and a
 * digit gives its value. path converts a cell into the anchor findPath takes for a 1 x 1 unit.
 * Here the result is the index of the last move written, -1 for no path or nothing to do, and -2
 * when the path outgrows the moves array, which then holds only the path's first moves.
 */
package game.level;

import static org.junit.Assert.*;

import org.junit.Test;

/** Breadth-first chase paths over a board of cells; '#' is kind 0 (blocked), '1' kind 1, '.' free. */
public class PathFinderTest {
    /**
     * Entry k says whether board kind k may be crossed: here kind 0 blocks and kind 1 passes, and
     * the passable test swaps them to {1, 0}.
     */
    static final byte[] KIND1_PASSABLE = { 0, 1 };
    static final String[] AROUND_WALL = { "...", "##.", "..." };

    static byte[][][] board(String... rows) {
        byte[][][] grid = new byte[rows.length][rows[0].length()][];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                char ch = rows[r].charAt(c);
                grid[r][c] = new byte[] { (byte) (ch == '.' ? -1 : ch == '#' ? 0 : ch - '0'), 5 };
            }
        }
        return grid;
    }

    /** A 1 x 1 unit in cell (x, y) is given by column x and the row below it. */
    static byte path(byte[][][] grid, int x, int y, int tx, int ty, byte[] moves, byte[] passable) {
        return PathFinder.findPath((byte) x, (byte) (y + 1), (byte) tx, (byte) ty, grid, moves, (byte) 1, (byte) 1, passable);
    }

    @Test
    public void pathGoesAroundAWallAndReturnsIndexOfLastMove() {
        byte[] moves = new byte[10];
        // The route is right, right, down, down, left, left around the wall in row 1, so six moves
        // end at index 5; the codes are 4 right, 2 down and 3 left.
        assertEquals(5, path(board(AROUND_WALL), 0, 0, 0, 2, moves, KIND1_PASSABLE));
        assertArrayEquals(new byte[] { 4, 4, 2, 2, 3, 3, 0, 0, 0, 0 }, moves);
    }

    @Test
    public void blockedOrWalledInTargetGivesNoPath() {
        byte[] moves = new byte[10];
        assertEquals(-1, path(board(AROUND_WALL), 0, 0, 0, 1, moves, KIND1_PASSABLE));
        assertEquals(-1, path(board("..#.", "..#."), 0, 0, 3, 1, moves, KIND1_PASSABLE));
        assertArrayEquals(new byte[10], moves);
    }

    @Test
    public void unitAlreadyOnTargetHasNothingToDo() {
        assertEquals(-1, path(board(AROUND_WALL), 2, 1, 2, 1, new byte[10], KIND1_PASSABLE));
    }

    @Test
    public void pathLongerThanMovesGivesMinusTwoWithItsFirstMoves() {
        assertEquals(5, path(board(AROUND_WALL), 0, 0, 0, 2, new byte[6], KIND1_PASSABLE));
        byte[] moves = new byte[3];
        assertEquals(-2, path(board(AROUND_WALL), 0, 0, 0, 2, moves, KIND1_PASSABLE));
        assertArrayEquals(new byte[] { 4, 4, 2 }, moves);
    }

    @Test
    public void passableBoardKindIsCrossedAndBlockingKindIsNot() {
        byte[] moves = new byte[4];
        assertEquals(1, path(board(".1."), 0, 0, 2, 0, moves, KIND1_PASSABLE));
        assertArrayEquals(new byte[] { 4, 4, 0, 0 }, moves);
        assertEquals(-1, path(board(".1."), 0, 0, 2, 0, new byte[4], new byte[] { 1, 0 }));
    }

    @Test
    public void wideUnitStopsOnceItCoversTargetAndNeedsRoomForItsFootprint() {
        byte[] moves = new byte[4];
        // 2 x 2 unit over cells (0..1, 0..1): anchor column 0 + 2 / 2, anchor row 2
        assertEquals(1, PathFinder.findPath((byte) 1, (byte) 2, (byte) 3, (byte) 1, board("....", "...."), moves,
            (byte) 2, (byte) 2, KIND1_PASSABLE));
        // Two moves right put the unit over columns 2 and 3, so it covers target column 3 and
        // stops there.
        assertArrayEquals(new byte[] { 4, 4, 0, 0 }, moves);
        // The wall at (2, 0) lies in the 2 x 2 footprint's way, and the two-row board leaves no
        // room to go round it.
        assertEquals(-1, PathFinder.findPath((byte) 1, (byte) 2, (byte) 3, (byte) 1, board("..#.", "...."),
            new byte[4], (byte) 2, (byte) 2, KIND1_PASSABLE));
    }
}
