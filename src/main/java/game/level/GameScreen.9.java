package game.level;

import javax.microedition.lcdui.Image;

public class GameScreen implements Common.GameConstants {
    private byte[][] actionTable;
    byte[] levelIndex;

    Image[] tileImages;

    byte[][] mapHeader;
    byte[][] tileAttributes;
    byte[][] cellTypes;
    short[][] cellTimers;
    byte[][] actionLimits;
    ActorList actors;
    byte[][][] collisionMap;
    ActorList effectList;
    byte[] playerState;
    byte[][][] blockedGrid;
    byte[] alertState;
    ActorList background;
    byte[][] templates;
    int[][] bonuses;
    byte[] animFrames;
    byte[][][] animations;
    private byte[] cellFlags2;
    int[] counters2;

    // Attempts to apply an action to the player; returns true if the turn is consumed.
    private boolean applyAction(byte[] state, byte[] action) {
        // Actions are accepted only while the player state byte 5 is 0 or 1.
        if (state[5] == 0 | state[5] == 1) {
            if (isAdjacent(state, action)) {
                switch (action[0]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // Each action in 0 to 7 raises the counter whose index is held in
                        // actionLimits column 1, but only while it is below the cap in column 0;
                        // points are added even when the cap was reached.
                        if (state[actionLimits[action[0]][1]] < actionLimits[action[0]][0]) {
                            state[actionLimits[action[0]][1]]++;
                            if (action[0] == 1) {
                                state[12]++;
                            } else if (action[0] == 5) {
                                state[13] = 5;
                            }
                        }
                        break;
                    case 9:
                        int index = Common.Resources.indexOfByte(cellFlags2, toMappedLevel(actionTable[1][2]));
                        if (index <
                                cellFlags2.length) {
                            // Negating the flag toggles its sign, so repeating the action undoes
                            // it.
                            cellFlags2[index] = (byte) -cellFlags2[index];
                        }
                        break;
                }
                // Any adjacent action in a shown case or not uses up the turn and adds points.
                addPoints(action[0]);
                return true;
            }
        }
        return false;
    }

    // Returns true when the player is directly in front of the targeted cell.
    private boolean isAdjacent(byte[] state, byte[] action) {
        int index1, index2;

        // The column candidates depend on facing: 8 allows only the player's own column, lower
        // values add the column to the left, higher values the column to the right.
        int[][] dim1 = {
                {state[0]},
                {state[0], state[0] - 1},
                {state[0], state[0] + 1}
        };
        // Row candidates are the row above the player, plus the player's own row when state byte 3
        // is nonzero.
        int[][] dim2 = {
                {state[1] - 1},
                {state[1] - 1, state[1]}
        };
        int[] index = new int[2];
        if (state[2] == 8) {
            index[0] = 0;
        } else if (state[2] < 8) {
            index[0] = 1;
        } else {
            index[0] = 2;
        }
        if (state[3] == 0) {
            index[1] = 0;
        } else {
            index[1] = 1;
        }
        for (index1 = 0; index1 < dim1[index[0]].length; index1++) {
            for (index2 = 0; index2 < dim2[index[1]].length; index2++) {
                if (dim1[index[0]][index1] == action[1] &&
                        dim2[index[1]][index2] == action[2]) {
                    return true;
                }
            }
        }
        return false;
    }

    // Updates each actor flag to mark whether it falls inside the view area.
    private void updateVisibility(ActorList list, short[][] bounds) {
        byte[] actor;

        for (int i = 0; i < list.size(); i++) {
            actor = list.get(i);
            // Only actors with byte 3 at 0 can be visible; the view is a 240 by 200 pixel area and
            // each cell is 16 pixels.
            if (actor[3] == 0 &&
                    intersects(bounds[0][0], bounds[0][1], 240, 200,
                            actor[1] * 16, actor[2] * 16, 16, 16)) {
                actor[5] = 1;
            } else {
                actor[5] = 0;
            }
        }
    }

    // Activates the entries waiting at the cell and points them at a matching neighbouring connector.
    private void findNearestTarget(int[][] targets, int cell, byte[][] dims, byte[][] cellMap, byte[][] tileAttrs) {
        if (targets != null) {
            int[] neighbours;
            int index = 0;

            for (int j = 0; j < targets.length; j++) {
                if (cell == targets[j][0]) {
                    cellMap[1][cell] = (byte) targets[j][7];
                    targets[j][1] = 1;
                    // Neighbours are up, down, left and right in order, and k selects the matching
                    // pair of rows in dirs.
                    neighbours = new int[]{
                            wrapIndex(cell - dims[1][2], dims),
                            wrapIndex(cell + dims[1][2], dims),
                            wrapIndex(cell - 1, dims),
                            wrapIndex(cell + 1, dims)
                    };
                    for (int k = 0; k < neighbours.length; k++) {
                        if ((neighbours[k] >= 0 && neighbours[k] < cellMap[0].length) &&
                                cellMap[0][neighbours[k]] >= 0 &&
                                tileAttrs[0][cellMap[0][neighbours[k]] * 4] ==
                                        3) {
                            byte[][] dirs = {
                                    {1, 3, 4, 5},
                                    {0, 3, 4, 7},
                                    {1, 3, 5, 7},
                                    {1, 2, 5, 6},
                                    {0, 2, 4, 6},
                                    {0, 1, 6, 7},
                                    {0, 2, 4, 6},
                                    {2, 3, 4, 5}
                            };

                            byte neighbourType = tileAttrs[0][cellMap[0][neighbours[k]] * 4 + 2];
                            // The neighbour's connection type selects which of the two direction rows applies.
                            boolean isBidirectional = (neighbourType == 9 | neighbourType == 21);
                            // Connection types 9 and 21 use the first row of the pair, all others
                            // the second row.
                            int modeMask = dirs[k * 2 + (isBidirectional ? 0 : 1)].length;

                            index = 0;
                            while (index < modeMask &&
                                    tileAttrs[0][cellMap[0][neighbours[k]] * 4 + 3] != dirs[k * 2 + (isBidirectional ? 0 : 1)][index]) {
                                index++;
                            }
                            if (index < dirs[k * 2 + (isBidirectional ? 0 : 1)].length) {
                                targets[j][2] = k;
                                // The target is stored as map coordinates in the first grid, where
                                // dims[0][2] is its width.
                                targets[j][3] = neighbours[k] % dims[0][2] +
                                        dims[0][0];
                                targets[j][4] = neighbours[k] / dims[0][2] +
                                        dims[0][1];
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    // Switches the entries at the cell to state 2, or moves the entries onto the point and the cells around it.
    private void setPathCells(int cell, byte[][] dims, byte[][] cellMap, byte[][] tileAttrs, byte[] point) {
        if (bonuses != null) {
            if (point == null) {
                for (int j = 0; j < bonuses.length; j++) {
                    if (cell == bonuses[j][0] && bonuses[j][3] == 1) {
                        bonuses[j][3] = 2;
                    }
                }
            } else {
                if (bonuses.length == 1) {
                    // A single entry is moved onto the point itself, turned into a local index of
                    // the second grid.
                    bonuses[0][0] = (point[1] - dims[1][1]) *
                            dims[1][2] +
                            (point[0] - dims[1][0]);
                    bonuses[0][1] = point[0] - dims[1][0];
                    bonuses[0][2] = point[1] - dims[1][1];
                    bonuses[0][3] = 2;
                    bonuses[0][4] = 0;
                } else {
                    // With more than one entry the point is ringed by 12 cells, its 8 neighbours
                    // plus 2 steps out on each axis, so there must be at least 12 entries.
                    byte[][] refs = {
                            {-1, -1},
                            {0, -1},
                            {1, -1},
                            {-1, 0},
                            {1, 0},
                            {-1, 1},
                            {0, 1},
                            {1, 1},
                            {0, -2},
                            {0, 2},
                            {-2, 0},
                            {2, 0}
                    };
                    for (int j = 0; j < refs.length; j++) {
                        bonuses[j][0] = (point[1] + refs[j][1] - dims[1][1]) * dims[1][2] + (point[0] + refs[j][0] - dims[1][0]);
                        bonuses[j][1] = point[0] + refs[j][0] - dims[1][0];
                        bonuses[j][2] = point[1] + refs[j][1] - dims[1][1];
                        bonuses[j][3] = 2;
                        bonuses[j][4] = 0;
                    }
                }
            }
        }
    }

    // Switches active entries whose 2x2 block covers the cell to state 2.
    private void markAlerted(int[][] alerted, int cell, byte[][] dims, byte[][] cellMap, byte[][] tileAttrs) {
        if (alerted != null) {
            for (int j = 0; j < alerted.length; j++) {
                // The entry's cell is the top left of a 2x2 block, and the row step is the width
                // of the second grid.
                if (cell == alerted[j][0] |
                        cell == alerted[j][0] + 1 |
                        cell == alerted[j][0] + dims[1][2] |
                        cell == alerted[j][0] + dims[1][2] + 1) {
                    if (alerted[j][1] == 1) {
                        alerted[j][1] = 2;
                    }
                }
            }
        }
    }

    // Advances the timed entries; in state 2 they spawn actors at the free spots around them.
    private void tickWanderers(int[][] wanderers, byte[][] dims, byte[][] cellMap, byte[][] tileAttrs) {
        if (wanderers != null) {
            for (int i = 0; i < wanderers.length; i++) {
                switch (wanderers[i][1]) {
                    case 0:
                        // A waiting entry counts down and turns to state 1 at zero; a count that
                        // starts at zero or below never reaches zero.
                        wanderers[i][2]--;
                        if (wanderers[i][2] == 0) {
                            wanderers[i][1] = 1;
                        }
                        break;
                    case 2:
                        byte[][] dirs = {
                                {0, 0, 0},
                                {-1, 1, 2},
                                {-1, 2, 2},
                                {0, 3, 1},
                                {1, 3, 1},
                                {2, 2, 3},
                                {2, 1, 3},
                                {1, 0, 0}
                        };
                        byte[] cell = {(byte) (wanderers[i][0] % dims[1][2] + dims[1][0]), (byte) (wanderers[i][0] / dims[1][2] + dims[1][1])};
                        for (int k = 0; k < dirs.length; k++) {
                            // The free check looks at the row above the spawn cell, the same
                            // offset used when a projectile settles.
                            if (canMoveTo(new byte[]{(byte) (cell[0] + dirs[k][0]), (byte) (cell[1] + dirs[k][1] - 1)}, blockedGrid, background)) {
                                byte[] testActor = {20, (byte) (cell[0] + dirs[k][0]),
                                        (byte) (cell[1] + dirs[k][1]),
                                        8, 0, 3, 0, dirs[k][2], 0, 0,
                                        30, 5,
                                        (byte) (1 + levelIndex[1] * 2), 0,
                                        (byte) (1 + levelIndex[1] * 2), 0,
                                        (byte) (1 + levelIndex[1] * 2), 0,
                                        (byte) (1 + levelIndex[1] * 2), 0,
                                        0};
                                if (!collides(testActor, playerState, dirs[k][2], 0)) {
                                    addActor(actors, new byte[]{20, (byte) (cell[0] + dirs[k][0]),
                                            (byte) (cell[1] + dirs[k][1]),
                                            8, 0, 3, 0, dirs[k][2], 0, 0,
                                            30, 5,
                                            (byte) (1 + levelIndex[1] * 2), 0,
                                            (byte) (1 + levelIndex[1] * 2), 0,
                                            (byte) (1 + levelIndex[1] * 2), 0,
                                            (byte) (1 + levelIndex[1] * 2), 0,
                                            0, 0});
                                    // A spawn on an even slot also skips the slot after it.
                                    if (k % 2 == 0) {
                                        k++;
                                    }
                                }
                            }
                        }
                        wanderers[i][1] = 0;
                        // The wait is reset to a random value below 100; if the random value can
                        // be negative or zero the entry does not wake.
                        wanderers[i][2] = Common.Resources.randomInt() % 100;
                        break;
                }
                // Both cells of the two-cell entry are queued for redraw each tick, whatever its
                // state.
                effectList.add(indexToPoint(wanderers[i][0], dims, (byte) 1));
                effectList.add(indexToPoint(wanderers[i][0] + 1, dims, (byte) 1));
            }
        }
    }

    // Advances each entry's state machine, dropping actors when it lands.
    private void updateStates(int[][] states, byte[][] dims) {
        if (states != null) {
            for (int i = 0; i < states.length; i++) {
                switch (states[i][3]) {
                    case 0:
                        // Countdown runs only while the absolute value read from the action table
                        // is 40 or less.
                        if (Common.Resources.absByte(actionTable[1][2]) <= 40) {
                            states[i][4]--;
                            if (states[i][4] <= 0) {
                                states[i][3] = 1;
                                states[i][1] = states[i][0] % dims[1][2] + dims[1][0];
                                states[i][2] = states[i][0] / dims[1][2] + dims[1][1];
                            }
                        }
                        break;
                    case 2:
                        states[i][2]--;
                        states[i][4]++;
                        // The frame index wraps at the length of animFrames, so it stays a valid
                        // index.
                        if (states[i][4] == animFrames.length) {
                            states[i][4] = 0;
                        }
                        if (states[i][2] < 0) {
                            states[i][3] = 3;
                            states[i][4] = 20;
                            int index;
                            // Retries until it finds an empty cell more than 2 cells inside the
                            // bounds kept in cellTimers; if there is none the loop does not end.
                            do {
                                index = Common.Resources.randomInt() % cellTypes[1].length;
                            } while (cellTypes[1][index] != -1 ||
                                    index % dims[1][2] + dims[1][0] <= cellTimers[1][4] + 2 ||
                                    index % dims[1][2] + dims[1][0] >= cellTimers[1][6] - 2 ||
                                    index / dims[1][2] + dims[1][1] <= cellTimers[1][5] + 2 ||
                                    index / dims[1][2] + dims[1][1] >= cellTimers[1][7] - 2);
                            states[i][1] = index % dims[1][2] + dims[1][0];
                            states[i][5] = index / dims[1][2] + dims[1][1];
                        }
                        break;
                    case 3:
                        states[i][4]--;
                        if (states[i][4] == 0) {
                            states[i][3] = 4;
                        }
                        break;
                    case 4:
                        // Falls one row a tick until it reaches the target row, then drops three
                        // actors there, the two side ones only when inside the map width.
                        states[i][2]++;
                        if (states[i][2] >= states[i][5]) {
                            addActor(actors, new byte[]{20, (byte) states[i][1],
                                    (byte) (states[i][5] + 1), 8, 0, 5, 0, -1, 0, 0, 0,
                                    5,
                                    1, 0,
                                    1, 0,
                                    1, 0,
                                    1, 0,
                                    0, 0});
                            if (states[i][1] - 1 >= 0) {
                                addActor(actors, new byte[]{20, (byte) (states[i][1] - 1),
                                        (byte) (states[i][5] + 1), 8, 0, 5, 0, -1, 0, 0, 0,
                                        5,
                                        1, 0,
                                        1, 0,
                                        0, 0,
                                        1, 0,
                                        0, 0});
                            }
                            if (states[i][1] + 1 < dims[0][6]) {
                                addActor(actors, new byte[]{20, (byte) (states[i][1] + 1),
                                        (byte) (states[i][5] + 1), 8, 0, 5, 0, -1, 0, 0, 0,
                                        5,
                                        1, 0,
                                        1, 0,
                                        1, 0,
                                        0, 0,
                                        0, 0});

                            }
                            states[i][3] = 0;
                            // The next wait is drawn from 200 to 399 ticks, given a non-negative
                            // random value.
                            states[i][4] = Common.Resources.randomInt() % 200 + 200;
                        }
                        break;
                }
            }
        }
    }

    // Converts an index in the second grid to the matching index in the first grid.
    private int wrapIndex(int cell, byte[][] dims) {
        // Turns a second-grid index into map coordinates and then into a first-grid index; for
        // example with dims[1] at origin 2,1 and width 10, index 23 is map point 5,3.
        int[] point = {cell % dims[1][2] + dims[1][0], cell / dims[1][2] + dims[1][1]};

        point[0] -= dims[0][0];
        point[1] -= dims[0][1];
        return point[1] * dims[0][2] + point[0];
    }

    // Converts map coordinates to a local row-major index.
    private int localIndex(int[] pos, byte[] bounds) {
        return (pos[1] - bounds[1]) * bounds[2] + pos[0] - bounds[0];
    }

    // Converts map coordinates to a local row-major index.
    private int indexFromCoords(int[] pos, byte[] ref) {
        return (pos[1] - ref[1]) * ref[2] + (pos[0] - ref[0]);
    }

    private byte[] indexToPoint(int cell, byte[][] dims, byte flag) {
        return new byte[]{(byte) (cell % dims[1][2] + dims[1][0]),
                (byte) (cell / dims[1][2] + dims[1][1]), flag};
    }

    private byte[] indexToCell(int cell, byte[][] dims, byte flag) {
        return new byte[]{(byte) (cell % dims[0][2] + dims[0][0]),
                (byte) (cell / dims[0][2] + dims[0][1]), flag};
    }

    // Moves the active entries one cell along their direction, turning them at direction tiles.
    private void moveTracked(int[][] movers, byte[][] dims, byte[][] cellMap, byte[][] tileAttrs) {
        if (movers != null) {
            for (int i = 0; i < movers.length; i++) {
                if (movers[i][1] == 1) {
                    int index = localIndex(new int[]{movers[i][3], movers[i][4]}, dims[1]);
                    // An entry stops when the cell it reaches holds its stop value; it then writes
                    // its resting value there and queues the cell for redraw.
                    if (cellMap[1][index] == movers[i][7]) {
                        movers[i][1] = 0;
                        movers[i][0] = index;
                        cellMap[1][index] = (byte) movers[i][6];
                        effectList.add(indexToPoint(index, dims, (byte) 1));
                    }
                }
            }
            // The second pass runs after every stop has been handled, so entries stopped this tick
            // do not move.
            for (int i = 0; i < movers.length; i++) {
                if (movers[i][1] == 1) {
                    int index = localIndex(new int[]{movers[i][3],
                            movers[i][4]}, dims[1]);
                    if (cellMap[1][index] >= 0) {
                        addActor(actors, new byte[]{20, (byte) movers[i][3],
                                (byte) (movers[i][4] + 1), 8, 0,
                                5, 0, -1, 0, 0, 0,
                                5,
                                1, 0,
                                1, 0,
                                1, 0,
                                1, 0,
                                0, 0});
                    }
                    int cell = indexFromCoords(new int[]{movers[i][3],
                            movers[i][4]}, dims[0]);
                    if (tileAttrs[0][cellMap[0][cell] * 4] == 3 &&
                            tileAttrs[0][cellMap[0][cell] *
                                    4 + 1] == 0 &&
                            (tileAttrs[0][cellMap[0][cell] *
                                    4 + 2] == 10 |
                                    tileAttrs[0][cellMap[0][cell] *
                                            4 + 2] == 22)) {
                        byte[][] dirs = {
                                {0, 2, 2, 1, 1, 3, 3, 0},
                                {3, 1, 0, 3, 2, 0, 1, 2}
                        };
                        byte dirVal = tileAttrs[0][cellMap[0][cell] * 4 + 3];
                        // Direction values 4 to 7 mirror 3 to 0, so only four pairs of turn rules
                        // are kept.
                        dirVal = (byte) (dirVal > 3 ? 7 - dirVal : dirVal);
                        for (int k = 0; k < 2; k++) {
                            if (movers[i][2] == dirs[0][dirVal * 2 + k]) {
                                movers[i][2] = dirs[1][dirVal * 2 + k];
                                break;
                            }
                        }
                    }
                    byte[][] offsets = {
                            {0, -1},
                            {0, 1},
                            {-1, 0},
                            {1, 0}
                    };
                    // The direction indexes up, down, left and right in that order, the same order
                    // as the neighbour list.
                    movers[i][3] += offsets[movers[i][2]][0];
                    movers[i][4] += offsets[movers[i][2]][1];
                }
            }
        }
    }

    // Marks which active entries lie inside the view area.
    private void updateCollisions(int[][] entries, short[][] bounds) {
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                if (entries[i][1] == 1 &&
                        intersects(bounds[0][0], bounds[0][1], 240,
                                200, entries[i][3] * 16,
                                entries[i][4] * 16, 16, 16)) {
                    entries[i][5] = 1;
                } else {
                    entries[i][5] = 0;
                }
            }
        }
    }

    // Advances entity movement depending on type.
    private void advanceMovers(Actor actor, byte[][][] frames) {
        int[] fields;

        for (int i = 0; i < actor.size(); i++) {
            fields = actor.get(i);
            switch (fields[0]) {
                case 0:
                    if (fields[1] == 0) {
                        byte[][] movementOffsets = {
                                {0, -16},
                                {0, 16},
                                {-16, 0},
                                {16, 0}
                        };
                        fields[3] += movementOffsets[fields[5]][0];
                        fields[4] += movementOffsets[fields[5]][1];
                    }
                    break;
                case 1:
                    if (fields[1] == 0) {
                        // The diagonal steps of 11 keep the movement per tick close to 16 pixels,
                        // since 11 squared times 2 is about 16 squared.
                        byte[][] movementOffsets = {
                                {0, -16},
                                {11, -11},
                                {16, 0},
                                {11, 11},
                                {0, 16}
                        };
                        // Headings 5 to 7 mirror headings 3 to 1 with the x step negated, so the
                        // five rows cover eight directions.
                        if (fields[5] > 4) {
                            fields[3] -= movementOffsets[fields[5] > 4 ? 8 - fields[5] : fields[5]][0];
                        } else {
                            fields[3] += movementOffsets[fields[5] > 4 ? 8 - fields[5] : fields[5]][0];
                        }
                        fields[4] += movementOffsets[fields[5] > 4 ? 8 - fields[5] : fields[5]][1];
                    }
                    break;
                case 2:
                case 3:
                    if (fields[1] == 0) {
                        // Position changes only on even trajectory counts, so each trajectory row
                        // is used for two ticks.
                        if (fields[7] % 2 == 0) {
                            // Directions above 6 reuse the mirrored row 12 minus the direction
                            // with the horizontal step negated, so 13 rows cover all 24 headings.
                            if (fields[5] > 6) {
                                fields[3] -= frames[fields[5] > 6 ? 12 - fields[5] : fields[5]][fields[7] / 2][0];
                            } else {
                                fields[3] += frames[fields[5] > 6 ? 12 - fields[5] : fields[5]][fields[7] / 2][0];
                            }
                            fields[4] += frames[fields[5] > 6 ? 12 - fields[5] : fields[5]][fields[7] / 2][1];
                        }
                    }
                    break;
            }
        }
    }

    // Steps actors and processes collisions and removal.
    private void stepEntities(Actor actor, byte[][][] frames) {
        int[] fields;
        byte[] packet;
        int prevState;

        // The removal scan moves on after each removal, so an entry that slides into the freed
        // slot is only removed on a later call.
        for (int i = 0; i < actor.size(); i++) {
            if (actor.get(i)[1] == -1) {
                actor.remove(i);
            }
        }
        for (int i = 0; i < actor.size(); i++) {
            fields = actor.get(i);
            prevState = fields[1];
            switch (fields[0]) {
                case 0:
                case 1:
                    if (fields[1] == 0) {
                        // A projectile is discarded once it leaves the pixel extent of the map,
                        // which is the cell count times the cell size held in the header.
                        if (fields[3] < 0 | fields[4] < 0 | fields[3] >= mapHeader[1][6] * mapHeader[1][4] | fields[4] >= mapHeader[1][7] * mapHeader[1][5]) {
                            fields[1] = -1;
                        } else if (cellTypes[1][localIndex(new int[]{fields[3] / 16,
                                fields[4] / 16}, mapHeader[1])] >= 0) {
                            if (fields[0] == 0) {
                                // A type 0 projectile ends on any occupied cell, while type 1
                                // passes through and stops only at the map edge.
                                fields[1] = -1;
                                // Only tiles whose first attribute is 9 are destroyed by the hit;
                                // they are cleared to -1, queued as an effect and raise the alert
                                // once.
                                if (tileAttributes[1][cellTypes[1][localIndex(new int[]{fields[3] / 16, fields[4] / 16}, mapHeader[1])] * 4] == 9) {
                                    setAnimationFrame(collisionMap,
                                            new byte[]{(byte) (fields[3] / 16),
                                                    (byte) (fields[4] / 16), 0});
                                    effectList.add(new byte[]{(byte) (fields[3] / 16),
                                            (byte) (fields[4] / 16), 0});
                                    cellTypes[1][localIndex(new int[]{fields[3] / 16,
                                            fields[4] / 16}, mapHeader[1])] = -1;
                                    // The alert is set only from 0, so a higher alert level
                                    // already in place is kept.
                                    if (alertState[0] == 0) {
                                        alertState[0] = 1;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 2:
                case 3:
                    if (fields[1] == 0) {
                        // Types 2 and 3 finish their arc when the frame counter, halved, reaches
                        // the last row of the trajectory; they settle if the cell above is free
                        // and are dropped otherwise.
                        if (fields[7] / 2 == frames[fields[5] > 6 ? 12 - fields[5] : fields[5]].length - 1) {
                            if (canMoveTo(new byte[]{(byte) (fields[3] / 16), (byte) (fields[4] / 16 - 1)}, blockedGrid, background)) {
                                fields[1] = 1;
                            } else {
                                fields[1] = -1;
                            }
                        } else if (fields[3] / 16 < 0 | fields[4] / 16 < 0 | fields[3] / 16 >= mapHeader[1][6] |
                                fields[4] / 16 >= mapHeader[1][7]) {
                            fields[1] = -1;
                        }
                    } else if (fields[1] == 1) {
                        if (fields[0] == 3) {
                            // The packet holds the column and row, a copy of template 0 and 20
                            // trailing bytes set to -1.
                            packet = new byte[3 + templates[0].length + 20];
                            packet[0] = 0;
                            packet[1] = (byte) (fields[3] / 16);
                            packet[2] = (byte) (fields[4] / 16);
                            System.arraycopy(templates[packet[0]], 0, packet, 3, templates[packet[0]].length);
                            // Fills only the 20 trailing bytes with -1; the template bytes copied
                            // just before are left as they are.
                            for (int j = 0; j < packet.length - 3 - templates[0].length; j++) {
                                packet[3 + templates[0].length + j] = -1;
                            }
                            background.add(packet);
                            fields[1] = -1;
                        }
                    }
                    break;
            }
            // Runs after the state change so that advanceFrame can tell a held state from a new
            // one.
            advanceFrame(prevState, fields);
        }
    }

    // Advances animation frames based on current state.
    private void advanceFrame(int prevState, int[] fields) {
        // A held, live state steps the animation; any change resets the animation frame and the
        // trajectory counter.
        if (fields[1] == prevState && fields[1] >= 0) {
            fields[2]++;
            // The trajectory counter moves only while a type 2 or 3 entry is in flight, and
            // advanceMovers reads it at half speed.
            if (fields[1] == 0 & (fields[0] == 2 | fields[0] == 3)) {
                fields[7]++;
            }
            if (fields[2] == animations[fields[0]][fields[1]].length) {
                fields[2] = 0;
            }
        } else if (fields[1] != prevState) {
            fields[2] = 0;
            fields[7] = 0;
        }
    }

    // Flags every live entry as active.
    private void updateActive(Actor actor, short[][] bounds, byte[][][] frames) {
        for (int i = 0; i < actor.size(); i++) {
            int[] fields = actor.get(i);
            if (fields[1] >= 0) {
                fields[6] = 1;
            } else {
                fields[6] = 0;
            }
        }
    }

    // Spawns a 3x3 block of entries at the origin plus three or four more in random free slots.
    private void spawnWave(byte[] wave, Actor actor) {
        byte type = wave[0];
        for (int i = 0; i < 9; i++) {
            // The 3x3 block goes right by column and up by row from the origin, offset by half of
            // wave byte 12.
            actor.add(new int[]{(type - 6) / 2, 0, 0, wave[1] * 16 +
                    wave[3] - (wave[12] >> 1) + 16 * (i / 3) + 8, wave[2] * 16 +
                    wave[4] - i % 3 * 16, i / 3 +
                    Common.Resources.randomInt() % 8, wave[2] * 16 +
                    wave[4]});
        }
        int count = 3 + Common.Resources.randomInt() % 2;
        byte[] positions = new byte[6];
        // Picks distinct free slots out of 6 at random until 3 or 4 have been placed.
        for (int i = 0; i < count; ) {
            int index = Common.Resources.randomInt() % positions.length;
            if (positions[index] == 0) {
                actor.add(new int[]{3 + (type - 6) / 2, 0, 0, wave[1] *
                        16 + wave[3],
                        wave[2] *
                                16 + wave[4] - (wave[13] >> 1), Common.Resources.randomInt() % 4, 0, index,
                        8 +
                                Common.Resources.randomInt() % 4});
                i++;
                positions[index] = 1;
            }
        }
    }
}
