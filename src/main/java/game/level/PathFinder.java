package game.level;

/**
 * Breadth-first search over map cells for chasing monsters.
 */
public class PathFinder {

    /**
     * Plans the moves of a unit from (sx, sy) until it covers the cell (tx, ty).
     * Positions are given as the unit's anchor: column sx, and row sy just below its bottom cell,
     * so a unit of wCells x hCells covers columns sx - wCells / 2 .. and rows sy - hCells .. sy - 1;
     * the target is a plain cell. A cell blocks when it lies outside the grid, or holds a board
     * kind (grid[row][col][0] >= 0) whose passable entry is 0. The grid is not changed.
     * Each move is written as direction + 1 (1 up, 2 down, 3 left, 4 right).
     *
     * @return the index of the last move written, -2 when the path is longer than moves (the
     *         first moves.length moves are written), -1 when there is no path or nothing to do
     */
    static byte findPath(byte sx, byte sy, byte tx, byte ty, byte[][][] grid, byte[] moves,
        byte wCells, byte hCells, byte[] passable) {
        // Indexed by direction, 0 up, 1 down, 2 left, 3 right; a move is stored as index + 1.
        byte[][] steps = { { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } };
        // Sizes below 1 count as one cell.
        int w = wCells < 1 ? 1 : wCells;
        int h = hCells < 1 ? 1 : hCells;
        int rows = grid.length;
        int cols = rows > 0 ? grid[0].length : 0;
        // the search runs over the top-left cell of the unit's footprint
        int x0 = sx - w / 2;
        // A 3 x 2 unit at sx 5, sy 4 gives top-left (4, 2), covering columns 4..6 and rows 2..3.
        int y0 = sy - h;
        // A start footprint off the grid has no path; the start cells themselves are not tested
        // for passability.
        if (x0 < 0 || y0 < 0 || x0 + w > cols || y0 + h > rows) {
            return -1;
        }
        // via[c]: 0 not reached, 1..4 the move that reached c, 5 the start
        byte[] via = new byte[rows * cols];
        // via marks a cell when it is queued, so each cell enters at most once and rows * cols
        // entries suffice.
        int[] queue = new int[rows * cols];
        int head = 0;
        int tail = 0;
        via[y0 * cols + x0] = 5;
        queue[tail++] = y0 * cols + x0;
        int found = -1;
        while (head < tail) {
            int c = queue[head++];
            int x = c % cols;
            int y = c / cols;
            // The goal is reached when the footprint covers the target; a start already covering
            // it gives length 0.
            if (tx >= x && tx < x + w && ty >= y && ty < y + h) {
                found = c;
                break;
            }
            for (int d = 0; d < 4; d++) {
                int nx = x + steps[d][0];
                int ny = y + steps[d][1];
                if (nx < 0 || ny < 0 || nx + w > cols || ny + h > rows || via[ny * cols + nx] != 0) {
                    continue;
                }
                if (isFree(nx, ny, w, h, grid, passable)) {
                    via[ny * cols + nx] = (byte) (d + 1);
                    queue[tail++] = ny * cols + nx;
                }
            }
        }
        if (found < 0) {
            return -1;
        }
        int length = 0;
        for (int c = found; via[c] != 5; length++) {
            // Undoes the recorded move: a move down added cols, so it subtracts cols.
            c -= steps[via[c] - 1][1] * cols + steps[via[c] - 1][0];
        }
        if (length == 0) {
            return -1;
        }
        // walk back from the target, writing each move at its place in the path
        int c = found;
        for (int k = length - 1; k >= 0; k--) {
            // Moves beyond the buffer are dropped, keeping the first moves.length in order.
            if (k < moves.length) {
                moves[k] = via[c];
            }
            c -= steps[via[c] - 1][1] * cols + steps[via[c] - 1][0];
        }
        if (length > moves.length) {
            return -2;
        }
        return (byte) (length - 1);
    }

    private static boolean isFree(int x, int y, int w, int h, byte[][][] grid, byte[] passable) {
        for (int row = y; row < y + h; row++) {
            for (int col = x; col < x + w; col++) {
                byte kind = grid[row][col][0];
                // Negative kinds are empty cells; non-negative kinds index passable.
                if (kind >= 0 && passable[kind] == 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
