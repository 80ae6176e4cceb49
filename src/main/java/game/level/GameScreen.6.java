package game.level;

import app.data.GameConstants;
import app.data.Resources;
import javax.microedition.lcdui.Image;

public class GameScreen implements GameConstants {

    boolean dirty = false;

    GameCanvas canvas;

    MusicPlayer musicPlayer;

    private int[] counters = new int[30];

    byte[] levelIndex;

    Image[] digitImages;

    /**
     * Map header per layer. Entries 6 and 7 of layer 0 are the number of
     * columns and rows of the map.
     */
    byte[][] mapHeader;

    // Tile attributes per layer, four bytes per tile; the first one is the
    // tile's kind
    byte[][] tileAttributes;

    // Map cell contents per layer
    byte[][] cellTypes;

    // Animation frame lists indexed by direction and state
    byte[][][] animFrames3;

    // Actors list
    ActorList actors;

    // Level collision map indexed by row and column
    byte[][][] collisionMap;

    /**
     * Player data: cell column and row at indexes 0 and 1, offset inside
     * the cell at 2 and 3; four-byte counters start at index 21.
     */
    byte[] playerState;

    byte[] alertState;

    byte[] events;

    ActorList background;

    byte[][] templates;

    int[] encounter;

    // Images of actor types 0 to 5
    Image[][] charImages;

    // Images of the other actor types
    Image[] bulletImages;

    // Score added per actor type
    short[] levelOffsets;

    // Doors; a door at column 3 and row 4 blocks the way while index 1 is 1
    int[][] doors;

    int[] colCounts;

    Actor actorA;

    private void moveActor(byte[] data, int offset, byte speed, byte direction, byte mode, byte limit) {
        byte[][] deltas = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};

        // A speed above the limit is reduced by 2 only once, so the result can still be above the
        // limit.
        if (speed > limit) {
            speed = (byte) (speed - 2);
        }

        byte oldCol = data[offset];
        byte oldRow = data[offset + 1];
        // Positions are stored as a cell plus a 0..15 offset, so the pixel coordinate is cell * 16
        // + offset; e.g. cell 3 with offset 5 gives pixel 53.
        int x = data[offset] * 16 + data[offset + 2];
        int y = data[offset + 1] * 16 + data[offset + 3];
        int newX = x + deltas[direction][0] * speed;
        int newY = y + deltas[direction][1] * speed;
        // Division and remainder by 16 split the moved pixel position back into cell and offset;
        // e.g. pixel 53 gives cell 3 and offset 5.
        data[offset] = (byte) (newX / 16);
        data[offset + 1] = (byte) (newY / 16);
        data[offset + 2] = (byte) (newX % 16);
        data[offset + 3] = (byte) (newY % 16);

        // Index 17 is set whenever the move crosses into a new cell, and mode 0 later consumes it.
        if (oldCol != data[offset] | oldRow != data[offset + 1]) {
            data[17] = 1;
        }

        if (mode == 0) {
            boolean reached = (data[offset + 2] >= 8 && (data[direction] == 2 | data[direction] == 3))
                    | (data[offset + 3] >= 0 && (data[direction] == 0 | data[direction] == 1));

            // In mode 0 the position snaps to offset (8, 0) and steps to the next path entry only
            // after a cell change has been recorded and the actor then settles inside that same
            // cell.
            if (reached && oldCol == data[offset] && oldRow == data[offset + 1] && data[17] == 1) {
                data[offset + 2] = 8;
                data[offset + 3] = 0;
                ++data[15];
                data[17] = 0;
                // The next path entry lies after three header bytes and one byte per template; a
                // negative entry or an index past the array leaves index 5 unchanged.
                byte slot = (byte) (3 + templates.length + data[15]);

                if (slot < data.length && data[slot] >= 0) {
                    data[5] = data[slot];
                }
            }
        } else if (oldCol != data[offset] | oldRow != data[offset + 1]) {
            ++data[15];
            byte slot = (byte) (3 + templates.length + data[15]);

            if (slot < data.length && data[slot] >= 0) {
                data[5] = data[slot];
            }
        }
    }

    private void updateVisibility(ActorList list, short[][] view, byte[][][] frames) {
        for (int i = 0; i < list.size(); ++i) {
            byte[] sprite = list.get(i);

            // Index 16 is cleared for a sprite with no valid animation frame, so it is never
            // drawn.
            if (sprite[6] >= 0 && frames[sprite[0]][sprite[6]].length > 0 && frames[sprite[0]][sprite[6]][sprite[7]] >= 0
                    && sprite[7] >= 0) {

                int[] size = new int[2];

                if (sprite[0] <= 5) {
                    size[0] = charImages[sprite[0]][frames[sprite[0]][sprite[6]][sprite[7]]].getWidth();
                    size[1] = charImages[sprite[0]][frames[sprite[0]][sprite[6]][sprite[7]]].getHeight();
                } else {
                    size[0] = bulletImages[frames[sprite[0]][sprite[6]][sprite[7]]].getWidth();
                    size[1] = bulletImages[frames[sprite[0]][sprite[6]][sprite[7]]].getHeight();
                }

                // The sprite is anchored at the bottom centre of its image, so the box starts half
                // its width left of and a full height above the anchor, and is tested against a
                // 240 x 200 view.
                if (intersects(view[0][0], view[0][1], 240, 200, sprite[1] * 16 + sprite[3] - (size[0] >> 1),
                        sprite[2] * 16 + sprite[4] - size[1], size[0], size[1])) {

                    sprite[16] = 1;
                } else {
                    sprite[16] = 0;
                }
            } else {
                sprite[16] = 0;
            }
        }
    }

    private boolean isBlocked(byte[] sprite) {
        // All three checks always run because the non-short-circuit | is used.
        return isCollidingTile(sprite) | isStepBlocked(sprite) | isDoorAhead(sprite);
    }

    /**
     * The sprite's width and height in pixels (indexes 12 and 13) are turned into a range of cells
     * around its column and above its row.
     */
    private boolean isCollidingTile(byte[] sprite) {
        // Column ranges covered by the sprite, by horizontal offset in the cell
        int[][] cols = {
                {sprite[1] - sprite[12] / 16 / 2, sprite[1] + sprite[12] / 16 / 2},
                {sprite[1] - sprite[12] / 16 / 2 - 1, sprite[1] + sprite[12] / 16 / 2},
                {sprite[1] - sprite[12] / 16 / 2, sprite[1] + sprite[12] / 16 / 2 + 1}};
        // Row ranges covered by the sprite, by vertical offset in the cell
        int[][] rows = {{sprite[2] - sprite[13] / 16, sprite[2] - 1}, {sprite[2] - sprite[13] / 16, sprite[2]}};
        int[] choice = new int[2];

        // Offset 8 is the cell centre, so only the middle range is used; left of centre widens the
        // range one column left, right of centre one column right.
        if (sprite[3] == 8) {
            choice[0] = 0;
        } else if (sprite[3] < 8) {
            choice[0] = 1;
        } else {
            choice[0] = 2;
        }

        // With vertical offset 0 the sprite stands on the cell boundary and does not reach into
        // its own row.
        if (sprite[4] == 0) {
            choice[1] = 0;
        } else {
            choice[1] = 1;
        }

        for (int col = cols[choice[0]][0]; col <= cols[choice[0]][1]; ++col) {
            for (int row = rows[choice[1]][0]; row <= rows[choice[1]][1]; ++row) {
                // Only the upper bounds are checked here, so a negative row or column from the
                // ranges above is not guarded.
                if (row < collisionMap.length && col < collisionMap[row].length && collisionMap[row][col][0] >= 0) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isStepBlocked(byte[] sprite) {
        if (sprite[0] <= 5) {
            return isTileBlocked(new int[]{sprite[1], sprite[2], sprite[4]});
        }
        return false;
    }

    private boolean isDoorAhead(byte[] sprite) {
        if (sprite[0] <= 5) {
            return isDoorBlocked(new int[]{sprite[1], sprite[2], sprite[4]});
        }
        return false;
    }

    private void addScore(byte[] sprite) {
        // Score is a big-endian four-byte value at playerState 21..24; each mask keeps a single
        // byte, e.g. ~0xff00ffff keeps bits 16..23.
        int total = Resources.readInt(playerState, 21) + levelOffsets[sprite[0]];
        // The arithmetic shift of the top byte may carry sign bits, but the cast to byte keeps
        // only the low eight bits.
        playerState[21] = (byte) ((total & ~0xffffff) >> 24);
        playerState[22] = (byte) ((total & ~0xff00ffff) >> 16);
        playerState[23] = (byte) ((total & ~0xffff00ff) >> 8);
        playerState[24] = (byte) (total & ~0xffffff00);
    }

    private void addTimeBonus() {
        // Each call adds 500 to the four-byte counter at playerState 29..32.
        int total = Resources.readInt(playerState, 29) + 500;
        playerState[29] = (byte) ((total & ~0xffffff) >> 24);
        playerState[30] = (byte) ((total & ~0xff00ffff) >> 16);
        playerState[31] = (byte) ((total & ~0xffff00ff) >> 8);
        playerState[32] = (byte) (total & ~0xffffff00);
    }

    private void addPoints(byte kind) {
        // Kind 8 gives 500 points and any other kind 100, stored at playerState 25..28.
        int total = Resources.readInt(playerState, 25) + (kind == 8 ? 500 : 100);
        playerState[25] = (byte) ((total & ~0xffffff) >> 24);
        playerState[26] = (byte) ((total & ~0xff00ffff) >> 16);
        playerState[27] = (byte) ((total & ~0xffff00ff) >> 8);
        playerState[28] = (byte) (total & ~0xffffff00);
    }

    private void updateAi(byte[] ai, byte[][][] map, ActorList spawned, ActorList obstacles) {
        switch (ai[8]) {
            case 0:
                // Mode 0 turns the cell and offset into the top-left corner of a 16 x 16 box whose
                // anchor is at its bottom centre, then picks the cell next to it in facing
                // direction ai[4].
                int x = ai[0] * 16 + ai[2] - 8;
                int y = ai[1] * 16 + ai[3] - 16;
                byte[][] offsets = {{8, 0}, {8, 16}, {0, 8}, {16, 8}};
                byte[] target = {(byte) ((x + offsets[ai[4]][0]) / 16), (byte) ((y + offsets[ai[4]][1]) / 16)};

                // On a cell boundary facing down, or centred facing right, the offset would land
                // one cell too far, so the target is moved back by one.
                if (ai[3] == 0 && ai[4] == 1) {
                    --target[1];
                }

                if (ai[2] == 8 && ai[4] == 3) {
                    --target[0];
                }

                // The spawned actor's anchor row is one below the target cell because anchors sit
                // at the bottom of the box.
                byte[] spawn = {target[0], (byte) (target[1] + 1)};
                // Spawning uses up one charge from ai[12] and happens only while charges remain
                // and the target cell is open.
                if (canMoveTo(target, map, obstacles) && ai[12] > 0) {
                    if (ai[18] > 0) {
                        if (ai[17] == 1) {
                            addActor(spawned, new byte[]{3, spawn[0], spawn[1], 8, 0, 0, 3, -1, 1, 0, 30, 127, 127,
                                    (byte) 0, 127, (byte) 0, 127, (byte) 0, 127, (byte) 0, 0, 0});
                        } else {
                            addActor(spawned, new byte[]{2, spawn[0], spawn[1], 8, 0, 0, 2, -1, 1, 0, 30, 127, 127,
                                    (byte) 0, 127, (byte) 0, 127, (byte) 0, 127, (byte) 0, 0, 0});
                        }

                        // When ai[18] is 1, ai[13] limits how many of these special spawns are
                        // made before the normal kinds resume.
                        if (ai[18] == 1) {
                            --ai[13];

                            if (ai[13] == 0) {
                                ai[18] = 0;
                            }
                        }
                    } else if (ai[17] == 1) {
                        addActor(spawned, new byte[]{1, spawn[0], spawn[1], 8, 0, 0, 1, -1, 1, 0, 30, 5,
                                (byte) (1 + ai[16]), (byte) 0, (byte) (1 + ai[16]), (byte) 0,
                                (byte) (1 + ai[16]), (byte) 0, (byte) (1 + ai[16]), (byte) 0, 0, 0});
                    } else {
                        // Tile kind 2 under the target gives the spawned actor 40 at index 10 in
                        // place of 30.
                        if (cellTypes[0][indexFromCoords(new int[]{target[0], target[1]},
                                mapHeader[0])] >= 0
                                && tileAttributes[0][cellTypes[0][indexFromCoords(new int[]{target[0], target[1]},
                                mapHeader[0])] * 4] == 2) {

                            addActor(spawned, new byte[]{0, spawn[0], spawn[1], 8, 0, 0, 0, -1, 1, 0, 40, 5,
                                    (byte) (1 + ai[16]), (byte) 0, (byte) (1 + ai[16]), (byte) 0,
                                    (byte) (1 + ai[16]), (byte) 0, (byte) (1 + ai[16]), (byte) 0, 0,
                                    0});
                        } else {
                            addActor(spawned, new byte[]{0, spawn[0], spawn[1], 8, 0, 0, 0, -1, 1, 0, 30, 5,
                                    (byte) (1 + ai[16]), (byte) 0, (byte) (1 + ai[16]), (byte) 0,
                                    (byte) (1 + ai[16]), (byte) 0, (byte) (1 + ai[16]), (byte) 0, 0,
                                    0});
                        }
                    }

                    --ai[12];
                }
                break;

            case 1:
                for (int i = 0; i < spawned.size(); ++i) {
                    byte[] other = spawned.get(i);
                    // Mode 1 acts on only the first matching actor of odd type that is in states 0
                    // to 4 and has not been marked through index 21.
                    if (other[0] % 2 == 1 && other[5] >= 0 && other[5] < 5 && other[21] == 0) {
                        other[10] = 0;
                        break;
                    }
                }
                break;

            case 2:
                int[][] reach = {{0, -16, 16, 16}, {0, 16, 16, 16}, {-16, 0, 16, 16}, {16, 0, 16, 16}};

                for (int i = 0; i < spawned.size(); ++i) {
                    byte[] victim = spawned.get(i);

                    if (victim[5] >= 0 && victim[5] < 5 && victim[21] == 0
                            && intersectsDir(victim[1] * 16 + victim[3] - 8, victim[2] * 16 + victim[4] - 16, 16, 16,
                            ai[0] * 16 + ai[2] - 8 + reach[ai[4]][0],
                            ai[1] * 16 + ai[3] - 16 + reach[ai[4]][1], 16, 16, ai[4])) {

                        // Index 21 marks the actor so the same one is not caught twice.
                        victim[21] = 1;
                        victim[8] = 1;

                        // Types below 20 are moved to their caught variant by adding 40, and each
                        // such catch gives the AI one charge back.
                        if (victim[0] < 20) {
                            victim[0] = (byte) (victim[0] + 40);
                            ++ai[12];
                        }
                        break;
                    }
                }

                if (actorA != null) {
                    for (int i = 0; i < actorA.size(); ++i) {
                        int[] entry = actorA.get(i);

                        if (entry[0] == 2 && entry[1] == 1
                                && intersectsDir(entry[3] - 8, entry[4] - 16, 16, 16,
                                ai[0] * 16 + ai[2] - 8 + reach[ai[4]][0],
                                ai[1] * 16 + ai[3] - 16 + reach[ai[4]][1], 16, 16, ai[4])) {

                            entry[1] = -1;
                        }
                    }
                }
                break;
        }
    }

    private boolean canMoveTo(byte[] cell, byte[][][] map, ActorList list) {
        // A cell is open when it lies inside the map size from header entries 6 and 7, has
        // collision kind -1 or 2, and holds no actor.
        if (cell[0] >= 0 && cell[1] >= 0 && cell[0] < mapHeader[0][6] && cell[1] < mapHeader[0][7]
                && (map[cell[1]][cell[0]][0] == -1 | map[cell[1]][cell[0]][0] == 2) && !isOccupied(cell, list))
            return true;
        return false;
    }

    private boolean isOccupied(byte[] cell, ActorList list) {
        for (int i = 0; i < list.size(); ++i) {
            byte[] sprite = list.get(i);
            // Types 2, 12 and 13, and actors on animation frame 0, never block; boxes shrink by
            // one pixel so actors that only touch edges do not count.
            if (sprite[0] != 2 && sprite[0] != 12 && sprite[0] != 13 && sprite[6] > 0 && intersects(
                    sprite[1] * 16 + sprite[3] - (sprite[12] >> 1), sprite[2] * 16 + sprite[4] - sprite[13], sprite[12] - 1,
                    sprite[13] - 1, cell[0] * 16, cell[1] * 16, 15, 15))
                return true;
        }
        return false;
    }

    private void addActor(ActorList list, byte[] actor) {
        list.add(actor);
        // The first added actor raises the alert flag, and it stays raised.
        if (alertState[1] == 0) {
            alertState[1] = 1;
        }
    }

    private void updateState(byte[] sprite) {
        // The state and direction from before the update are kept so the animation restarts when
        // either changes.
        byte[] previous = new byte[2];
        previous[0] = sprite[5];
        previous[1] = sprite[4];
        // In each state the first matching branch wins, so the order of the checks sets which
        // event takes priority.
        switch (sprite[5]) {
            case 0:
                if (sprite[7] != -1) {
                    if (sprite[4] != sprite[7]) {
                        sprite[4] = sprite[7];
                    }
                    sprite[5] = 1;
                } else if (isAttacked()) {
                    // Each hit costs one from index 9; hits are ignored while index 11 runs down.
                    sprite[5] = 4;
                    --sprite[9];
                } else if (sprite[8] == 2) {
                    sprite[5] = 2;
                } else if (hasWallNearby()) {
                    sprite[5] = 5;
                } else if (events[0] == 1) {
                    sprite[5] = 8;
                } else if (events[1] == 1) {
                    sprite[5] = 4;
                    // Event 1 sets index 9 to 0 directly, so the hit animation ends in state 6.
                    sprite[9] = 0;
                } else if (canStep(new int[]{sprite[0], sprite[1], sprite[3]})) {
                    sprite[5] = 4;
                    --sprite[9];
                }
                break;

            case 1:
                if (sprite[7] == -1) {
                    sprite[5] = 0;
                } else if (isAttacked()) {
                    sprite[5] = 4;
                    --sprite[9];
                } else if (sprite[8] == 2) {
                    sprite[5] = 2;
                } else if (hasWallNearby()) {
                    sprite[5] = 5;
                } else if (events[0] == 1) {
                    sprite[5] = 8;
                } else if (events[1] == 1) {
                    sprite[5] = 4;
                    sprite[9] = 0;
                } else if (canStep(new int[]{sprite[0], sprite[1], sprite[3]})) {
                    sprite[5] = 4;
                    --sprite[9];
                } else if (collideWithSprites(sprite, actors)) {
                    sprite[5] = 3;
                }
                break;

            case 2:
                if (sprite[6] == animFrames3[sprite[4]][sprite[5]].length - 1) {
                    sprite[5] = 0;
                } else if (isAttacked()) {
                    sprite[5] = 4;
                    --sprite[9];
                } else if (hasWallNearby()) {
                    sprite[5] = 5;
                } else if (events[0] == 1) {
                    sprite[5] = 8;
                } else if (events[1] == 1) {
                    sprite[5] = 4;
                    sprite[9] = 0;
                }
                break;

            case 3:
                if (sprite[6] == animFrames3[sprite[4]][sprite[5]].length - 1) {
                    sprite[5] = 0;
                } else if (isAttacked()) {
                    sprite[5] = 4;
                    --sprite[9];
                } else if (hasWallNearby()) {
                    sprite[5] = 5;
                } else if (events[0] == 1) {
                    sprite[5] = 8;
                } else if (events[1] == 1) {
                    sprite[5] = 4;
                    sprite[9] = 0;
                }
                break;

            case 4:
                // States 2 to 5, 7 and 8 end when the animation reaches its last frame.
                if (sprite[6] == animFrames3[sprite[4]][sprite[5]].length - 1) {
                    // With hits left the sprite returns to state 0 with 40 ticks of index 11;
                    // otherwise it loses one from index 10.
                    if (sprite[9] > 0) {
                        sprite[5] = 0;
                        sprite[11] = 40;
                    } else {
                        sprite[5] = 6;
                        --sprite[10];
                        addTimeBonus();
                        resetTimers(actors);
                    }
                } else if (hasWallNearby()) {
                    sprite[5] = 5;
                } else if (events[0] == 1) {
                    sprite[5] = 8;
                } else if (events[1] == 1) {
                    sprite[5] = 6;
                    --sprite[10];
                    addTimeBonus();
                    resetTimers(actors);
                }
                break;

            case 5:
                if (sprite[6] == animFrames3[sprite[4]][sprite[5]].length - 1) {
                    sprite[5] = 7;
                    --sprite[10];
                    addTimeBonus();
                    resetTimers(actors);
                } else if (events[0] == 1) {
                    sprite[5] = 8;
                }
                break;

            case 6:
                // State 6 advances its frame here as well as in updateAnimation, and its frame
                // never wraps.
                ++sprite[6];

                if (isPlacementFree()) {
                    // With index 10 at 0, the first time only sends event 3 to the canvas and sets
                    // the dirty flag; later times end the sprite by setting state -1.
                    if (sprite[10] == 0) {
                        restoreState();

                        if (!dirty) {
                            canvas.handleEvent(3, 0);
                            dirty = true;
                        } else {
                            events[2] = 1;
                            counters[3] = 1;
                            sprite[5] = -1;
                        }
                    } else if (events[1] == 1) {
                        counters[3] = 1;
                        sprite[5] = -1;
                    } else {
                        setupState((byte[]) null, 2);
                    }
                }
                break;

            case 7:
                if (sprite[6] == animFrames3[sprite[4]][sprite[5]].length - 1) {
                    if (sprite[10] == 0) {
                        restoreState();

                        if (!dirty) {
                            canvas.handleEvent(3, 0);
                            dirty = true;
                        } else {
                            events[2] = 1;
                            counters[3] = 1;
                            sprite[5] = -1;
                        }
                    } else if (events[1] == 1) {
                        counters[3] = 1;
                        sprite[5] = -1;
                    } else {
                        setupState((byte[]) null, 2);
                    }
                }
                break;

            case 8:
                if (sprite[6] == animFrames3[sprite[4]][sprite[5]].length - 1) {
                    counters[3] = 1;
                    musicPlayer.playTrack(5, levelIndex[0]);
                }
                break;
        }

        if (sprite[11] > 0) {
            --sprite[11];
        }

        updateAnimation(previous, sprite);
    }

    private void updateAnimation(byte[] previous, byte[] sprite) {
        if (sprite[5] != previous[0] || sprite[4] != previous[1]) {
            sprite[6] = 0;
        } else if (sprite[5] >= 0) {
            ++sprite[6];

            // While counters 0 is not 0, or there are no counters, the idle animation facing up or
            // down advances two frames per tick.
            if (sprite[5] == 0 && (sprite[4] == 0 | sprite[4] == 1) && (colCounts == null || colCounts[0] != 0)) {
                ++sprite[6];
            }

            if (sprite[5] != 6 && sprite[6] >= animFrames3[sprite[4]][sprite[5]].length) {
                sprite[6] = 0;
            }
        }
    }

    private boolean isAttacked() {
        if (playerState[11] == 0) {
            // The player counts as attacked only while playerState 11 is 0; all four checks always
            // run.
            return isObjectBlocked(new int[]{playerState[0], playerState[1], playerState[3]}) |
                    isDoorBlocked(new int[]{playerState[0], playerState[1], playerState[3]}) | isHitByActor(playerState, background) |
                    isHitByObject(playerState, actorA);
        }
        return false;
    }

    private boolean isHitByActor(byte[] player, ActorList list) {
        for (int i = 0; i < list.size(); ++i) {
            byte[] sprite = list.get(i);
            // Only types below 12 on frames 1 to 3 can hit, and they are tested against a 10 x 10
            // box inset 3 pixels into the player's 16 x 16 box.
            if (sprite[0] < 12 && sprite[6] >= 1 && sprite[6] < 4 && intersectsDir(sprite[1] * 16 + sprite[3] - (sprite[12] >> 1),
                    sprite[2] * 16 + sprite[4] - sprite[13], sprite[12], sprite[13], player[0] * 16 + player[2] - 8 + 3,
                    player[1] * 16 + player[3] - 16 + 3, 10, 10, player[4]))
                return true;
        }
        return false;
    }

    private boolean isHitByObject(byte[] player, Actor objects) {
        for (int i = 0; i < objects.size(); ++i) {
            int[] entry = objects.get(i);
            // Objects of kind 0 or 1 with index 1 equal to 0 hit when their 4 x 4 box around
            // (entry 3, entry 4) meets the player's inset box.
            if ((entry[0] == 0 | entry[0] == 1) && entry[1] == 0
                    && intersects(entry[3] - 2, entry[4] - 2, 4, 4, player[0] * 16 + player[2] - 8 + 3,
                    player[1] * 16 + player[3] - 16 + 3, 10, 10))
                return true;
        }
        return false;
    }

    private boolean hasWallNearby() {
        if (playerState[11] == 0 && encounter[0] != 2) {
            int[][] cols = {{playerState[0]}, {playerState[0], playerState[0] - 1}, {playerState[0], playerState[0] + 1}};
            int[][] rows = {{playerState[1] - 1}, {playerState[1] - 1, playerState[1]}, {playerState[1]}};
            int[] choice = new int[2];

            // Horizontal offsets 6 to 10 count as centred and test only the player's column;
            // further left or right also tests the neighbouring column.
            if (playerState[2] >= 6 && playerState[2] <= 10) {
                choice[0] = 0;
            } else if (playerState[2] < 6) {
                choice[0] = 1;
            } else {
                choice[0] = 2;
            }

            // Vertical offset 0 tests only the row above, 1 to 13 also the own row, and 14 or 15
            // only the own row.
            if (playerState[3] == 0) {
                choice[1] = 0;
            } else if (playerState[3] < 14) {
                choice[1] = 1;
            } else {
                choice[1] = 2;
            }

            for (int i = 0; i < cols[choice[0]].length; ++i) {
                for (int j = 0; j < rows[choice[1]].length; ++j) {
                    // Row and column are not range-checked, so a player at the map's edge indexes
                    // outside the collision map.
                    if (collisionMap[rows[choice[1]][j]][cols[choice[0]][i]][0] >= 0)
                        return true;
                }
            }
            return false;
        }
        return false;
    }

    private boolean canStep(int[] position) {
        if (playerState[11] == 0)
            return isTileBlocked(position);
        return false;
    }

    private boolean isDoorBlocked(int[] position) {
        if (doors != null) {
            // The blocking cell is the one above the anchor row, since the anchor sits at the
            // bottom of the sprite.
            int[] cell = {position[0], position[1] - 1};

            for (int i = 0; i < doors.length; ++i) {
                if (doors[i][1] == 1 && cell[0] == doors[i][3] && cell[1] == doors[i][4]) {
                    return true;
                }

                // When the vertical offset is not 0 the sprite also reaches into its anchor row,
                // so a door there also blocks.
                if (position[2] != 0 && doors[i][1] == 1 && cell[0] == doors[i][3] && cell[1] + 1 == doors[i][4]) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private boolean isObjectBlocked(int[] position) {
        if (actorA != null) {
            int[] cell = {position[0], position[1] - 1};

            for (int i = 0; i < actorA.size(); ++i) {
                int[] entry = actorA.get(i);

                if (entry[0] == 2 && entry[1] == 1) {
                    // Object positions are in pixels; dividing by 16 gives the cell, and one is
                    // taken off the row because the object is anchored at its bottom.
                    if (cell[0] == entry[3] / 16 && cell[1] == entry[4] / 16 - 1) {
                        return true;
                    }

                    if (position[2] != 0 && cell[0] == entry[3] / 16 && cell[1] + 1 == entry[4] / 16 - 1) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    private boolean isTileBlocked(int[] position) {
        int[] cell = {position[0], position[1] - 1};

        // A cell is blocked when layer 1 is empty there and the layer 0 tile has kind 4.
        if (cellTypes[1][localIndex(cell, mapHeader[1])] == -1
                && cellTypes[0][indexFromCoords(cell, mapHeader[0])] != -1
                && tileAttributes[0][cellTypes[0][indexFromCoords(cell, mapHeader[0])] * 4] == 4) {
            return true;
        }

        // The second check applies only when the sprite sits part-way into its anchor row, as with
        // doors.
        if (position[2] != 0 && cellTypes[1][localIndex(new int[]{cell[0], cell[1] + 1}, mapHeader[1])] == -1
                && cellTypes[0][indexFromCoords(new int[]{cell[0], cell[1] + 1}, mapHeader[0])] >= 0
                && tileAttributes[0][cellTypes[0][indexFromCoords(new int[]{cell[0], cell[1] + 1}, mapHeader[0])]
                * 4] == 4) {
            return true;
        }
        return false;
    }
}
