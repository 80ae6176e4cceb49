package game.level;

import app.data.GameConstants;
import app.data.Resources;
import javax.microedition.lcdui.Image;

public class GameScreen implements GameConstants {
    public byte[] cellFlags3;
    public int[][] menuIndexMap =
    { {
        0, 6
    }, {
        1, 7
    }, {
        2, 4
    }
    };
    public int cursor = 0;
    GameCanvas listener;
    MusicPlayer sound;
    byte[] animState;
    SequenceTracker eventSink;
    GameInput input;
    public GameScene renderer;
    private Image[] frameImages;
    private int[] counters = new int[30];
    byte[] buttonState;
    byte[] menuCursor;
    byte[] levelIndex;
    byte[] eventFlags;
    Image[] tileImages2;
    public byte currentCell;
    private byte[][] actionTable;
    String[] hints;
    byte[][] mapHeader;
    byte[][] tileAttributes;
    byte[][] cellTypes;
    byte[] cycleOffsets = {
        0, 2
    };
    short[][] cellTimers;
    ActorList enemies;
    byte[][] animTable;
    byte[][] actionLimits;
    ActorList actors;
    Image[] iconImages;
    byte[][] columnData;
    byte[][][] collisionMap;
    byte[][] ground;
    ActorList effectList;
    byte[] playerState;
    byte[][][] blockedGrid;
    byte[] alertState;
    byte[] events;
    int[] encounter;
    ActorList background;
    byte[][][] animFrames4;
    int[][] doors;
    int[] colCounts;
    int[][] colliders;
    int[][] bonuses;
    int[][] doorSlots;
    Actor actorA;
    byte[][][] animations;
    byte[][][] headings;
    String[] bossText;
    Actor actorB;
    int[] pathLengths;

    private void startLevel2() {
        if (counters[0] != 0) {
            frameImages = null;
            clearCounters();
            stopInput();
            loadStageInfo();
            input.setPage(levelIndex[5]);
            counters[1] = 1;
        } else if (counters[1] == 0) {
            clearCounters();
            stopInput();
            counters[1] = 0;
            counters[11] = 4;
            input.setPage((byte) (input.getItemCount() / 3 * 2 + levelIndex[5]));
            counters[2] = 0;
            counters[3] = 0;
            counters[12] = 8;
            if (bossText != null) {
                counters[4] = 0;
                counters[14] = 8 + bossText.length;
            } else {
                int[] countersRef = counters;
                counters[14] = 0;
                countersRef[4] = 0;
            }
            nextStage();
        }
    }

    private void drawStatus() {
        renderer.setHud(encounter, hints, tileImages2, levelIndex, toMappedLevel(actionTable[1][2]));
    }

    private void handleInput(int[] keys) {
        switch (eventFlags[0]) {
            case 0:
                if ((keys[0] & GameInput.keyMasks[6]) != 0) {
                    eventFlags[0] = 1;
                    buttonState = new byte[2];
                    menuCursor = new byte[3];
                    counters[0] = 0;
                    counters[10] = 3;
                    input.setPage(levelIndex[5]);
                    break;
                }
                if ((keys[0] & GameInput.keyMasks[7]) != 0) {
                    eventFlags[0] = 2;
                    sound.stopPlayer();
                    input.setPage(levelIndex[5]);
                    break;
                }
                if (counters[3] == 0 && events[0] == 0 && events[1] == 0 && events[2] == 0) {
                    if (encounter[0] == 2 && (eventSink.getIndex() == 0 | (eventSink.getIndex() >= 12 && eventSink.getIndex() <= 24))) {
                        if (eventSink.getIndex() == 12) {
                            playerState[7] = -1;
                        }
                        if ((keys[0] & GameInput.keyMasks[5]) != 0) {
                            if (eventSink.getIndex() >= 14 && eventSink.getIndex() < 21) {
                                animState[0]++;
                                animState[1] = 0;
                            }
                            eventSink.advance();
                        }
                        break;
                    }
                    setDirection(keys);
                    if (encounter[0] == 2) {
                        eventSink.handleInput(keys);
                    }
                    break;
                }
                stepOnKey(keys);
                break;

            case 1:
                processInput(keys, 1);
                break;

            case 2:
                if ((keys[0] & GameInput.keyMasks[7]) != 0) {
                    eventFlags[0] = 0;
                    sound.playCurrent(levelIndex[0]);
                    input.setPage((byte) (input.getItemCount() / 3 * 2 + levelIndex[5]));
                    break;
                }
                if ((keys[0] & GameInput.keyMasks[6]) != 0) {
                    switch (cursor) {
                        case 0:
                            if (cellFlags3[currentCell] == 0) {
                                listener.changeScreen(2, cursor);
                            }
                            return;
                        case 1:
                            if (playerState[actionLimits[menuIndexMap[2][0]][1]] < actionLimits[menuIndexMap[cursor][0]][0] | playerState[actionLimits[menuIndexMap[2][1]][1]] < actionLimits[menuIndexMap[cursor][1]][0]) {
                                listener.changeScreen(2, cursor);
                            }
                            return;
                        default:
                            return;
                    }
                }
                if (input.getDirection() == 0) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = 0;
                    }
                    break;
                }
                if (input.getDirection() == 1 && ++cursor > 1) {
                    cursor = 1;
                }
                break;
            default:
                break;
        }
    }

    private void setDirection(int[] keys) {
        playerState[8] = -1;
        if (playerState[5] < 0 || playerState[5] > 3) {
            return;
        }
        if ((keys[0] & GameInput.keyMasks[21]) != 0) {
            playerState[8] = 1;
        } else if ((keys[0] & GameInput.keyMasks[5]) != 0) {
            playerState[8] = 0;
        } else if ((keys[0] & GameInput.keyMasks[15]) != 0) {
            playerState[8] = 2;
        } else {
            playerState[7] = input.getDirection();
        }
    }

    private void tick() {
        if (eventFlags[0] == 0) {
            updateSequence();
            stepCounterIfReady();
            updateWaitState();
            advanceAnimations(collisionMap, ground);
            updateEntities(enemies, collisionMap);
            moveTracked(doors, mapHeader, cellTypes, tileAttributes);
            updateStates(bonuses, mapHeader);
            stepSprites(actorB);
            applySpriteMotion(actorB);
            cycleFrames(cycleOffsets, tileAttributes);
            updateBackground(background);
            stepEntities(actorA, headings);
            advanceMovers(actorA, headings);
            refreshBoard(blockedGrid, mapHeader, tileAttributes, cellTypes, 0);
            updateSprites(blockedGrid, playerState, background, actors);
            retryMove(blockedGrid, playerState, background, actors);
            refreshBoard(blockedGrid, mapHeader, tileAttributes, cellTypes, 1);
            tickWanderers(doorSlots, mapHeader, cellTypes, tileAttributes);
            updateTimer(colCounts);
            spawnSprites(colCounts, colliders);
            updateColliders(colliders);
            advanceTimers(colliders);
            updateUnits(background, animFrames4);
            updateMovement(background, blockedGrid);
            updateAi(playerState, blockedGrid, actors, background);
            updateState(playerState);
            updatePlayerMovement(playerState, blockedGrid, colCounts);
            // The camera target is the player's pixel position: cell times 16 plus the sub-cell
            // offset, e.g. cell 3 with offset 5 gives 53; the 240x200 view size here matches the
            // bounds tested in updateOnScreen.
            layoutSprites(mapHeader, (byte) 0, 240, 200, (short) (playerState[0] * 16 + playerState[2]), (short) (playerState[1] * 16 + playerState[3]), (short) 0);
            updateVisibility(background, cellTimers, animFrames4);
            updateOnScreen(actors, cellTimers, columnData);
            updateEnemyVisibility(enemies, cellTimers);
            updateCollisions(doors, cellTimers);
            updateActive(actorA, cellTimers, animations);
            resolveColliders(colliders);
            buildEventQueue();
            sortEventQueue();
            advanceAnim();
        } else if (eventFlags[0] == 1) {
            if (counters[0] < counters[10]) {
                counters[0]++;
            } else {
                counters[1] += 2;
                if (counters[1] == counters[11]) {
                    counters[1] = 0;
                }
            }
        } else if (eventFlags[0] == 2) {
            counters[21]++;
            if (counters[21] == animTable[animTable.length - 1].length) {
                counters[21] = 0;
            }
        }
        updateTimers();
    }

    // Every timer[1] ticks, tiles of type 2 flip between frames 7 and 8.
    private void cycleFrames(byte[] timer, byte[][] frames) {
        if (timer[0] >= timer[1]) {
            // Tile records are four bytes wide: byte 0 is the tile type and byte 2 its frame.
            for (int i = 0; i < frames[0].length; i += 4) {
                if (frames[0][i] == 2) {
                    // Frame 7 is first parked at -1 so that the 8-to-7 step below cannot turn it
                    // straight back to 8 within the same pass; the second loop then sets the
                    // parked ones to 8.
                    if (frames[0][i + 2] == 7) {
                        frames[0][i + 2] = -1;
                    } else if (frames[0][i + 2] == 8) {
                        frames[0][i + 2] = 7;
                    }
                }
            }
            for (int i = 0; i < frames[0].length; i += 4) {
                if (frames[0][i] == 2 && frames[0][i + 2] == -1) {
                    frames[0][i + 2] = 8;
                }
            }
            // Every cell whose tile is of type 2 gets an effect queued on each flip, so the redraw
            // covers all the tiles that changed frame.
            for (int i = 0; i < cellTypes[0].length; i++) {
                if (cellTypes[0][i] >= 0 && frames[0][cellTypes[0][i] * 4] == 2) {
                    effectList.add(cellEffectAt(i, mapHeader, (byte) 0));
                }
            }
            // The count restarts at 0 after a flip, so with timer[1] equal to 2 a flip happens on
            // every third call.
            timer[0] = 0;
        } else {
            timer[0]++;
        }
    }

    private void updateSprites(byte[][][] grid, byte[] state, ActorList others, ActorList sprites) {
        // Sprites in state -1 are taken out here, before the state pass, so later code never sees
        // a dead sprite; sprites whose type is below 20 also add to state[12].
        for (int i = 0; i < sprites.size(); i++) {
            byte[] sprite = sprites.get(i);
            if (sprite[5] == -1) {
                // Removing at i shifts the next entry into slot i, which this loop then skips; a
                // run of dead sprites can therefore need more than one tick to clear.
                sprites.remove(i);
                if (sprite[0] < 20) {
                    state[12]++;
                }
            }
        }
        for (int i = 0; i < sprites.size(); i++) {
            byte[] sprite = sprites.get(i);
            // The state from before this tick is kept so noteChange can raise alertState[1] once
            // when any sprite changes state.
            byte previous = sprite[5];
            switch (sprite[5]) {
                case 0:
                    if (isActive(new int[]{
                    sprite[1], sprite[2], sprite[4]
                    })) {
                        sprite[5] = -1;
                        break;
                    }
                    if (isStuck(sprite)) {
                        sprite[5] = 5;
                        break;
                    }
                    if (canPlace(state, sprite)) {
                        sprite[5] = 1;
                        if (sprite[21] == 0) {
                            sprite[8] = 0;
                        }
                    }
                    break;

                case 1:
                    if (isActive(new int[]{
                    sprite[1], sprite[2], sprite[4]
                    })) {
                        sprite[5] = -1;
                        break;
                    }
                    if (isStuck(sprite)) {
                        sprite[5] = 5;
                        break;
                    }
                    if (isCountZero(sprite, colCounts)) {
                        sprite[5] = 2;
                        sprite[7] = (byte) colCounts[1];
                    }
                    break;

                case 2:
                    if (isActive(new int[]{
                    sprite[1], sprite[2], sprite[4]
                    })) {
                        sprite[5] = -1;
                        break;
                    }
                    if (isStuck(sprite)) {
                        sprite[5] = 5;
                        break;
                    }
                    if (!isCountZero(sprite, colCounts)) {
                        sprite[5] = 1;
                        sprite[7] = -1;
                    }
                    break;

                case 3:
                    if (isActive(new int[]{
                    sprite[1], sprite[2], sprite[4]
                    })) {
                        sprite[5] = -1;
                        break;
                    }
                    if (isStuck(sprite)) {
                        sprite[5] = 5;
                        break;
                    }
                    // A scanEdge result with element 0 set to 1 means a wall edge lies ahead in
                    // sprite[7]'s direction, and the sprite moves to state 4.
                    if (scanEdge(sprite[7], sprite[1], sprite[2], sprite[3], sprite[4], 16, 16, grid, 0, sprite[7], new byte[]{
                    0, 0, 0, 0, 0
                    })[0] == 1) {
                        sprite[5] = 4;
                        break;
                    }
                    // Non-short-circuit | is used, so all three checks always run.
                    if (hitsObstacle(sprite, others, sprite[7], 0) | hitsOther(sprite, sprites, sprite[7], 0) | collides(sprite, state, sprite[7], 0)) {
                        sprite[5] = 1;
                        sprite[7] = -1;
                    }
                    break;

                case 4:
                    if (isStuck(sprite)) {
                        sprite[5] = 5;
                        break;
                    }
                    sprite[5] = 1;
                    sprite[7] = -1;
                    break;

                case 5:
                    // Bytes 12, 14, 16 and 18 hold the remaining reach for the four directions;
                    // the sprite dies only once all of them are spent or cut off (-1).
                    if (sprite[12] <= 0 && sprite[14] <= 0 && sprite[16] <= 0 && sprite[18] <= 0) {
                        sprite[5] = -1;
                        break;
                    }
                    moveCreature(sprite, mapHeader, tileAttributes, cellTypes, collisionMap);
                    break;

                default:
                    break;
            }
            noteChange(previous, sprite[5]);
            decrementTimer(sprite);
            advanceFrame(sprite);
        }
    }

    private void noteChange(byte previous, byte current) {
        if (alertState[1] == 0 && previous != current) {
            alertState[1] = 1;
        }
    }

    private boolean isActive(int[] pos) {
        return isTileBlocked(pos);
    }

    private void moveCreature(byte[] creature, byte[][] areas, byte[][] tileSet, byte[][] cellIndex, byte[][][] grid) {
        // Direction order is up, down, left, right, matching index dir; each direction uses byte
        // 12+dir*2 for the remaining reach and 13+dir*2 for the distance already covered.
        byte[][] dirs =
        { {
            0, -1
        }, {
            0, 1
        }, {
            -1, 0
        }, {
            1, 0
        }
        };
        for (int dir = 0; dir < 4; dir++) {
            if (creature[12 + dir * 2] > 0) {
                byte[] origin =
                {
                    creature[1], (byte) (creature[2] + (creature[4] == 0 ? -1 : 0))
                };
                int hitCount = 0;
                int i;
                // The loop is inclusive, so a reach of 2 with creature[11] at 3 visits offsets 0,
                // 1 and 2; i then ends at 3 unless a break fires.
                for (i = 0; i <= Resources.min(creature[12 + dir * 2], creature[11]); i++) {
                    byte[] cell =
                    {
                        (byte) (origin[0] + (creature[13 + dir * 2] + i) * dirs[dir][0]), (byte) (origin[1] + (creature[13 + dir * 2] + i) * dirs[dir][1])
                    };
                    setAnimationFrame(grid, new byte[]{
                    cell[0], cell[1], creature[13 + dir * 2] == 0 && i == 0 ? (byte) 1 : (byte) 0
                    });
                    // Leaving the area rectangle areas[1] (x, y, width, height) stops this
                    // direction for good by setting its reach to -1.
                    if (cell[0] < areas[1][0] | cell[0] > areas[1][0] + areas[1][2] | cell[1] < areas[1][1] | cell[1] > areas[1][1] + areas[1][3]) {
                        creature[12 + dir * 2] = -1;
                        break;
                    }
                    if (isOccupied2(cell, actors)) {
                        creature[12 + dir * 2] = -1;
                    }
                    // Row-major index inside the area, e.g. a cell at (x0+3, y0+2) in an area 10
                    // wide gives 23.
                    int index = (cell[1] - areas[1][1]) * areas[1][2] + (cell[0] - areas[1][0]);
                    if ((cell[1] - areas[1][1]) * areas[1][2] + (cell[0] - areas[1][0]) >= cellIndex[1].length) {
                        break;
                    }
                    byte tileIndex = cellIndex[1][(cell[1] - areas[1][1]) * areas[1][2] + (cell[0] - areas[1][0])];
                    if (tileIndex >= 0 && tileSet[1][tileIndex * 4] >= 6 && tileSet[1][tileIndex * 4] <= 13) {
                        // Types 0 and 1 (modulo 20) stop at any tile of type 6 to 13; types 2 and
                        // 3 carry on through types 6, 7 and 9. The tile is applied in both cases.
                        switch (creature[0] % 20) {
                            case 0:
                            case 1:
                                creature[12 + dir * 2] = -1;
                                break;
                            case 2:
                            case 3:
                                if (tileSet[1][tileIndex * 4] != 6 && tileSet[1][tileIndex * 4] != 7 && tileSet[1][tileIndex * 4] != 9) {
                                    creature[12 + dir * 2] = -1;
                                }
                                break;
                            default:
                                break;
                        }
                        applyTile(areas[1], tileSet[1], cellIndex[1], tileIndex, index);
                    }
                }
                // Reach and covered distance move by the number of cells walked, so the next call
                // picks up where this one ended.
                creature[12 + dir * 2] -= i;
                creature[13 + dir * 2] += i;
            }
        }
    }

    private void applyTile(byte[] area, byte[] tiles, byte[] cells, int tile, int index) {
        // Tile types 6, 7 and 9 clear the cell to -1; 7 and 9 also spawn an item (variant 0 or 1)
        // and raise alertState[0] once.
        switch (tiles[tile * 4]) {
            case 6:
                cells[index] = -1;
                effectList.add(indexToCell(index, mapHeader, (byte) 0));
                break;
            case 7:
                cells[index] = -1;
                spawnRandomItem(enemies, index, area, 0);
                effectList.add(indexToCell(index, mapHeader, (byte) 0));
                if (alertState[0] == 0) {
                    alertState[0] = 1;
                }
                break;

            case 9:
                cells[index] = -1;
                spawnRandomItem(enemies, index, area, 1);
                effectList.add(indexToCell(index, mapHeader, (byte) 0));
                if (alertState[0] == 0) {
                    alertState[0] = 1;
                }
                break;

            case 10:
                setPathCells(index, mapHeader, cellTypes, tileAttributes, null);
                break;

            case 11:
                findNearestTarget(doors, index, mapHeader, cellTypes, tileAttributes);
                effectList.add(indexToCell(index, mapHeader, (byte) 1));
                break;

            case 13:
                markAlerted(doorSlots, index, mapHeader, cellTypes, tileAttributes);
                break;

            default:
                break;
        }
    }

    private boolean isOccupied2(byte[] creature, ActorList list) {
        for (int i = 0; i < list.size(); i++) {
            byte[] other = list.get(i);
            if (other[5] >= 0 && other[5] < 5) {
                // The creature argument is a cell position {x, y}; it matches an actor standing
                // one row below, since actor rows are checked at y-1.
                if (creature[0] == other[1] && creature[1] == other[2] - 1) {
                    return true;
                }
            }
        }
        return false;
    }

    private void resetTimers(ActorList list) {
        for (int i = 0; i < list.size(); i++) {
            byte[] sprite = list.get(i);
            if (sprite[0] < 20) {
                sprite[10] = 0;
            }
        }
    }

    private boolean collides(byte[] sprite, byte[] state, byte dir, int distance) {
        int[] pos =
        {
            sprite[1] * 16 + sprite[3] - 8, sprite[2] * 16 + sprite[4] - 16
        };
        byte[][] dirs =
        { {
            0, -1
        }, {
            0, 1
        }, {
            -1, 0
        }, {
            1, 0
        }
        };
        // A negative dir means no direction is set, so the box stays where it is.
        if (dir >= 0 && distance > 0) {
            pos[0] += dirs[dir][0] * distance;
            pos[1] += dirs[dir][1] * distance;
        }
        // The player only counts as an obstacle in states 0 to 2.
        if (state[5] >= 0 && state[5] < 3) {
            if (intersectsDir(state[0] * 16 + state[2] - 8, state[1] * 16 + state[3] - 16, 16, 16, pos[0], pos[1], 16, 16, sprite[7])) {
                return true;
            }
        }
        return false;
    }

    private boolean hitsObstacle(byte[] sprite, ActorList list, byte dir, int distance) {
        int[] pos =
        {
            sprite[1] * 16 + sprite[3] - 8, sprite[2] * 16 + sprite[4] - 16
        };
        byte[][] dirs =
        { {
            0, -1
        }, {
            0, 1
        }, {
            -1, 0
        }, {
            1, 0
        }
        };
        if (dir >= 0 && distance > 0) {
            pos[0] += dirs[dir][0] * distance;
            pos[1] += dirs[dir][1] * distance;
        }
        for (int i = 0; i < list.size(); i++) {
            byte[] other = list.get(i);
            if (other[0] != 2 && other[0] != 5 && other[6] > 0 && other[6] < 4) {
                // Bytes 12 and 13 of an obstacle hold its box width and height, and the box is
                // centred horizontally on its foot point.
                if (intersectsDir(other[1] * 16 + other[3] - (other[12] >> 1), other[2] * 16 + other[4] - other[13], other[12], other[13], pos[0], pos[1], 16, 16, sprite[7])) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hitsOther(byte[] sprite, ActorList list, byte dir, int distance) {
        int[] pos =
        {
            sprite[1] * 16 + sprite[3] - 8, sprite[2] * 16 + sprite[4] - 16
        };
        byte[][] dirs =
        { {
            0, -1
        }, {
            0, 1
        }, {
            -1, 0
        }, {
            1, 0
        }
        };
        // Unlike the other tests, a negative distance also shifts the box here.
        if (dir >= 0 && distance != 0) {
            pos[0] += dirs[dir][0] * distance;
            pos[1] += dirs[dir][1] * distance;
        }
        for (int i = 0; i < list.size(); i++) {
            byte[] other = list.get(i);
            // The sprite is skipped against itself by reference.
            if (sprite != other && other[5] >= 0 && other[5] < 5) {
                if (intersectsDir(other[1] * 16 + other[3] - 8, other[2] * 16 + other[4] - 16, 16, 16, pos[0], pos[1], 16, 16, sprite[7])) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean canPlace(byte[] player, byte[] sprite) {
        // The player box is shrunk by one pixel on each side, to 14x14, so touching edges do not
        // block placement.
        if (intersects(player[0] * 16 + player[2] - 8 + 1, player[1] * 16 + player[3] - 16 + 1, 14, 14, sprite[1] * 16 + sprite[3] - 8, sprite[2] * 16 + sprite[4] - 16, 16, 16)) {
            return false;
        }
        return true;
    }

    private boolean isCountZero(byte[] sprite, int[] counts) {
        // The sprite argument is not read; the result depends only on the shared counts.
        return counts != null && counts[0] == 0;
    }

    private boolean isStuck(byte[] sprite) {
        // Non-short-circuit | is used, so every test runs; a run-out timer (sprite[10] equal to 0)
        // alone counts as stuck.
        return sprite[10] == 0 | hasWallAbove(sprite, collisionMap) | isDoorBlocked(new int[]{
        sprite[1], sprite[2], sprite[4]
        }) | isObjectBlocked(new int[]{
        sprite[1], sprite[2], sprite[4]
        }) | touchesHazard(actorA, sprite);
    }

    private boolean touchesHazard(Actor actor, byte[] sprite) {
        if (actor != null) {
            for (int i = 0; i < actor.size(); i++) {
                int[] entry = actor.get(i);
                if (entry[0] == 1 && entry[1] == 0) {
                    if (intersects(entry[3] - 2, entry[4] - 2, 4, 4, sprite[1] * 16 + sprite[3] - 8, sprite[2] * 16 + sprite[4] - 16, 16, 16)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean hasWallAbove(byte[] sprite, byte[][][] grid) {
        byte[] pos =
        {
            sprite[1], (byte) (sprite[2] - 1)
        };
        // The grid is indexed [row][column]. A sprite on row 0 reads row -1 and throws.
        return grid[pos[1]][pos[0]][0] >= 0;
    }

    private void decrementTimer(byte[] sprite) {
        // Only sprites of even type in live states 0 to 4 with sprite[21] clear lose time, and
        // never below zero.
        if (sprite[0] % 2 != 1 && sprite[5] >= 0 && sprite[5] < 5 && sprite[10] > 0 && sprite[21] == 0) {
            sprite[10]--;
        }
    }

    private void advanceFrame(byte[] sprite) {
        if (sprite[8] == 0 && sprite[5] >= 0 && sprite[5] < 5) {
            sprite[9]++;
            // The frame wraps at the length of this type's frame list in columnData.
            if (sprite[9] == columnData[sprite[0] % 20].length) {
                sprite[9] = 0;
            }
        }
    }

    // Marks each live sprite whose current frame overlaps the 240x200 view.
    private void updateOnScreen(ActorList list, short[][] screen, byte[][] frames) {
        for (int i = 0; i < list.size(); i++) {
            byte[] sprite = list.get(i);
            if (sprite[5] >= 0 && sprite[5] < 5) {
                sprite[6] = (byte) (sprite[0] % 20);
                int[] size =
                {
                    iconImages[frames[sprite[6]][sprite[9]]].getWidth(), iconImages[frames[sprite[6]][sprite[9]]].getHeight()
                };
                // The sprite's box is taken from its current icon, so views of different sizes are
                // handled correctly.
                if (intersects(screen[0][0], screen[0][1], 240, 200, sprite[1] * 16 + sprite[3] - (size[0] >> 1), sprite[2] * 16 + sprite[4] - size[1], size[0], size[1])) {
                    sprite[20] = 1;
                    continue;
                }
                sprite[20] = 0;
            } else {
                sprite[20] = 0;
            }
        }
    }

    private void retryMove(byte[][][] grid, byte[] state, ActorList others, ActorList sprites) {
        for (int i = 0; i < sprites.size(); i++) {
            byte[] sprite = sprites.get(i);
            // Only moving sprites (states 2 and 3) are advanced.
            if ((sprite[5] == 2 | sprite[5] == 3)) {
                if (!(scanEdge(sprite[7], sprite[1], sprite[2], sprite[3], sprite[4], 16, 16, grid, 0, sprite[7], new byte[]{
                    0, 0, 0, 1, 1
                })[0] == 1 | hitsObstacle(sprite, others, sprite[7], 0) | hitsOther(sprite, sprites, sprite[7], 0) | collides(sprite, state, sprite[7], 0))) {
                    int spare = 0;
                    // State 2 may move at most 2 pixels per tick and state 3 at most 16.
                    int maxSteps = sprite[5] == 2 ? 2 : 16;
                    byte step = 0;
                    // The step grows until the first blocked offset, so step ends as the first
                    // distance that collides, or maxSteps+1 if none does. A wall puts the sprite
                    // in state 4; any other hit stops it with no direction.
                    while (step <= maxSteps) {
                        int[] result = scanEdge(sprite[7], sprite[1], sprite[2], sprite[3], sprite[4], 16, 16, grid, step, sprite[7], new byte[]{
                            0, 0, 0, 1, 1
                        });
                        if (!(result[0] == 1 | hitsObstacle(sprite, others, sprite[7], step) | hitsOther(sprite, sprites, sprite[7], step) | collides(sprite, state, sprite[7], step))) {
                            step++;
                        } else {
                            if (result[0] == 1) {
                                sprite[5] = 4;
                            } else {
                                sprite[5] = 1;
                                sprite[7] = -1;
                            }
                            break;
                        }
                    }
                    stepActor(sprite, 1, step, sprite[7], (byte) maxSteps);
                    if (alertState[1] == 0) {
                        alertState[1] = 1;
                    }
                }
            }
        }
    }

}
