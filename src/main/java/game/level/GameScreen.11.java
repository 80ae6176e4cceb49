package game.level;

import app.data.GameConstants;
import app.data.Resources;
import javax.microedition.lcdui.Image;

public class GameScreen implements GameConstants {
    public byte[] boughtFlags;
    int[] savedStats;
    public int[][] statGroups = {{0, 6}, {1, 7}, {2, 4}};
    public int cursor = 0;
    boolean unsaved = false;
    RecordFile store;
    byte[] purchaseSlots;
    int purchaseIndex;
    Image newImage;
    MusicPlayer music;
    byte[] animState;
    GameInput input;
    public GameScene renderer;
    private Image[] frameImages;
    private int[] counters = new int[30];
    public int state = 5;
    byte[] levelConfig;
    byte[] pauseFlags;
    // first image id of each group in the "image" archive; the last entry is the total count
    short[] imageGroupStarts = {0, 23, 27, 63, 77, 99, 104, 114, 136, 141, 159, 165, 173, 179, 184, 187, 189, 193,
            200, 209, 217, 222, 228, 230, 233};
    byte[][] imageGroupData = new byte[imageGroupStarts.length - 1][];
    byte[] paletteData;
    // image ids that have a recoloured variant, and the value that selects the variant
    short[][] paletteImages = {{200, 201, 209, 210, 217}, {15, 15, 20, 20, 32}};
    Image[] images;
    Image sheetImage;
    Image[] iconImages;
    public byte saveSlot;
    short[][] layerOffsets;
    short[][] tileProperties;
    private byte[][] playerData;
    byte[][] indicators;
    byte[][] mapInfo;
    short[][] viewPositions;
    byte[][][] spriteFrames;
    byte[][] animations;
    short[][] frameOffsets;
    byte[][] statLimits;
    byte[][] levelTriggers;
    byte[][] itemDefs;
    byte[] stats;
    SpriteList sprites;
    byte[][] enemyDefs;
    byte[][][] enemyFrames;
    short[] scoreTable;
    byte[][][] bossFrames;
    byte[][] doorDefs;
    int[][] projectiles;
    byte[] startValues;
    ActorList actors;
    byte[][][] effectFrames;
    byte[][][] pathFrames;
    byte[] soundMap;
    byte[][][] dialogFrames;
    int[][] drawOrder;
    byte[][] shopItems;

    private void tickStates(int[][] movers) {
        if (movers != null) {
            for (int m = 0; m < movers.length; m++) {
                switch (movers[m][0]) {
                    case 0:
                        // Movers in state 0 count their delay down to zero and start moving on the
                        // following tick.
                        if (movers[m][1] == 0) {
                            movers[m][0] = 1;
                            break;
                        }
                        movers[m][1]--;
                        break;
                    case 1:
                        // leaving the map removes the mover
                        if (movers[m][5] < 0 | movers[m][5] > mapInfo[0][6] * mapInfo[0][4]
                                | movers[m][6] < 0 | movers[m][6] > mapInfo[0][7] * mapInfo[0][5]) {
                            // A state of -1 is skipped by the stepping, trigger and tick loops
                            // from then on.
                            movers[m][0] = -1;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void stepMovers(int[][] movers) {
        if (movers != null) {
            // Each step is 16 pixels. The direction index in field 2 must be 0 to 3, in the order
            // up, down, left, right.
            byte[][] mov = {{0, -16}, {0, 16}, {-16, 0}, {16, 0}};
            for (int n = 0; n < movers.length; n++) {
                if (movers[n][0] == 1) {
                    movers[n][5] += mov[movers[n][2]][0];
                    movers[n][6] += mov[movers[n][2]][1];
                    // Field 3 cycles from 0 to 3, one step per move.
                    if (movers[n][3] == 3) {
                        movers[n][3] = 0;
                    } else {
                        movers[n][3]++;
                    }
                }
            }
        }
    }

    private void checkTriggers(int[][] movers) {
        if (movers != null) {
            for (int i = 0; i < movers.length; i++) {
                if (movers[i][0] == 1) {
                    // A moving mover triggers when its 4 by 4 box around its position overlaps the
                    // 240 by 200 view. The flag is only set here and cleared when the mover is not
                    // in state 1.
                    if (intersects(viewPositions[0][0], viewPositions[0][1], 240, 200, movers[i][5] - 2, movers[i][6] - 2, 4, 4)) {
                        movers[i][4] = 1;
                    }
                } else {
                    movers[i][4] = 0;
                }
            }
        }
    }

    // collects the player, active projectiles, sprites and actors with their sort key
    private void buildDrawOrder() {
        drawOrder = null;
        // The count starts at 1 for the player entry. The second pass must select exactly the same
        // entries as this count, or the array is overrun or left short.
        int count = 1;
        if (projectiles != null) {
            for (int i = 0; i < projectiles.length; i++) {
                if (projectiles[i][3] > 0) {
                    count++;
                }
            }
        }
        for (int i = 0; i < this.sprites.size(); i++) {
            if (this.sprites.get(i)[16] == 1) {
                count++;
            }
        }
        for (int i = 0; i < actors.size(); i++) {
            if (actors.get(i)[6] == 1) {
                count++;
            }
        }
        drawOrder = new int[count][3];
        int n = 0;
        drawOrder[n][0] = 0;
        drawOrder[n][1] = 0;
        if (stats[5] == 6) {
            // This value is large enough to sort after every other entry, so the player is drawn
            // on top in that case.
            drawOrder[n][2] = 268435455;
        } else {
            // The key is row times row height plus the offset within the row, so entries lower on
            // the map sort later and are drawn over those above them.
            drawOrder[n][2] = stats[1] * mapInfo[1][5] + stats[3];
        }
        n++;
        if (projectiles != null) {
            for (int i = 0; i < projectiles.length; i++) {
                if (projectiles[i][3] > 0) {
                    drawOrder[n][0] = 1;
                    drawOrder[n][1] = i;
                    // Projectiles sort as if they sat at the bottom of their row, one row height
                    // past the row start.
                    drawOrder[n][2] = projectiles[i][2] * mapInfo[1][5] + mapInfo[1][5];
                    n++;
                }
            }
        }
        for (int i = 0; i < this.sprites.size(); i++) {
            byte[] sprite = this.sprites.get(i);
            if (sprite[16] == 1) {
                drawOrder[n][0] = 2;
                drawOrder[n][1] = i;
                drawOrder[n][2] = sprite[2] * mapInfo[1][5] + sprite[4];
                n++;
            }
        }
        for (int i = 0; i < actors.size(); i++) {
            int[] actor = actors.get(i);
            if (actor[6] == 1) {
                drawOrder[n][0] = 3;
                drawOrder[n][1] = i;
                drawOrder[n][2] = actor[4];
                n++;
            }
        }
    }

    private void sortDrawOrder() {
        int[] entry = new int[3];
        // This bubble sort is stable, so entries with equal keys keep their build order: player,
        // projectiles, sprites, actors.
        for (int i = 0; i < drawOrder.length; i++) {
            for (int j = 0; j < drawOrder.length - i - 1; j++) {
                if (drawOrder[j][2] > drawOrder[j + 1][2]) {
                    int[] tmp = drawOrder[j];
                    drawOrder[j] = drawOrder[j + 1];
                    drawOrder[j + 1] = tmp;
                }
            }
        }
    }

    private void loadInitData() {
        // The buffer size is fixed to the size of data_init.data. The reads below must follow the
        // file's order exactly, because each one advances the shared position.
        byte[] data = new byte[1991];
        Resources.readFile(data, "data_init.data", 0);
        int[] pos = {0};
        layerOffsets = Resources.read(data, layerOffsets, pos);
        tileProperties = Resources.read(data, tileProperties, pos);
        spriteFrames = Resources.read(data, spriteFrames, pos);
        animations = Resources.read(data, animations, pos);
        frameOffsets = Resources.read(data, frameOffsets, pos);
        statLimits = Resources.read(data, statLimits, pos);
        levelTriggers = Resources.read(data, levelTriggers, pos);
        itemDefs = Resources.read(data, itemDefs, pos);
        enemyDefs = Resources.read(data, enemyDefs, pos);
        enemyFrames = Resources.read(data, enemyFrames, pos);
        scoreTable = Resources.read(data, scoreTable, pos);
        bossFrames = Resources.read(data, bossFrames, pos);
        doorDefs = Resources.read(data, doorDefs, pos);
        startValues = Resources.read(data, startValues, pos);
        effectFrames = Resources.read(data, effectFrames, pos);
        pathFrames = Resources.read(data, pathFrames, pos);
        soundMap = Resources.read(data, soundMap, pos);
        dialogFrames = Resources.read(data, dialogFrames, pos);
        shopItems = Resources.read(data, shopItems, pos);
    }

    private void advanceAnimation() {
        if (animState != null) {
            animState[1]++;
            if (animState[1] == animations[animState[0]].length) {
                animState[1] = 0;
            }
        }
    }

    private void advanceIndicators() {
        if (indicators != null) {
            // Each row gives, for one indicator, the stat and animation for its first counter and
            // the stat and animation for its second counter.
            int[][] links = {{14, 0, 19, 6}, {15, 1, 20, 7}, {16, 2, 17, 4}};
            for (int i = 0; i < indicators.length; i++) {
                indicators[i][0]++;
                indicators[i][3]++;
                if (indicators[i][0] == animations[links[i][1]].length) {
                    indicators[i][0] = 0;
                }
                indicators[i][1] = stats[links[i][0]];
                if (indicators[i][3] == animations[links[i][3]].length) {
                    indicators[i][3] = 0;
                }
                indicators[i][4] = stats[links[i][2]];
            }
        }
    }

    public void onPause() {
        // Music is stopped and the mode switched only on the first pause in state 22. Setting the
        // flag to 2 also stops onResume from restarting the music.
        if (state == 22 && pauseFlags[0] == 0) {
            pauseFlags[0] = 2;
            music.stop();
            stats[7] = -1;
            input.setMode(levelConfig[5]);
        }
        input.clearKeys();
        input.flush();
    }

    public void onResume() {
        if (state == 22) {
            stats[7] = -1;
        }
        if ((state != 22 || pauseFlags[0] != 2) && levelConfig != null) {
            music.play(levelConfig[0]);
        }
    }

    private void initNewScreen() {
        frameImages = null;
        releaseMenu();
        releaseCache();
        newImage = loadPng("new.png");
        counters[10] = 48;
        input.setMode(levelConfig[5]);
        nextState();
    }

    private void handleNewScreenKeys(int[] keys) {
        // The key is taken only after the fade counter reaches its end value of 48, which
        // advanceNewScreen moves up in steps of 2.
        if ((keys[0] & GameInput.keyMasks[7]) != 0 && counters[0] == counters[10]) {
            state = 11;
        }
    }

    private void advanceNewScreen() {
        if (counters[0] < counters[10]) {
            counters[0] += 2;
        }
    }

    private void paintNewScreen() {
        renderer.drawNewScreen(newImage, levelConfig, iconImages, frameImages);
    }

    // loads up to 20 images per call; counters[0] is the next image to load
    private void loadImageBatch() {
        // The loop runs from counters[0] and advances that same counter, so the next call resumes
        // at the first image not yet loaded.
        for (int i = counters[0]; i < counters[10]; i++) {
            if (i < imageGroupStarts[imageGroupStarts.length - 1]) {
                // The group counter stays at 0 here, so this only works while the regular images
                // are loaded in plain id order from 0.
                images[i] = loadImage(imageGroupStarts[counters[1]] + counters[0], 0);
            } else {
                // The slots after the regular images hold the recoloured variants, in the order of
                // the first row of paletteImages.
                images[i] = loadImage(paletteImages[0][i - imageGroupStarts[imageGroupStarts.length - 1]], 1);
            }
            counters[0]++;
            // Stopping at every multiple of 20 spreads loading over several frames.
            // continueLoading keeps calling until all counters[10] images are in.
            if (counters[0] % 20 == 0) {
                break;
            }
        }
    }

    private Image loadImage(int id, int variant) {
        try {
            int group = Resources.findGroup(imageGroupStarts, id);
            // The position inside the group also indexes that group's offset table and, four
            // values per frame, its rectangle table.
            int indexInGroup = id - imageGroupStarts[group];
            // byte offsets of each image inside its group's block of the archive
            short[][] groupOffsets = {{0, 233, 487, 696, 956, 1167, 1402, 1710, 1923, 2136, 2327, 2540, 2717, 2938, 3268, 3540,
                    3794, 4058, 4273, 4484, 4739, 4993, 5184, 5397}, {0, 322, 665, 978, 1266},
                    {0, 511, 1013, 1532, 2066, 2620, 3173, 3701, 4255, 4878, 5553, 6262, 6963, 7733, 8500, 9186, 9886,
                    10553, 11104, 11656, 12233, 12807, 13412, 14017, 14580, 15080, 15604, 16193, 16713, 16959, 17165,
                    17347, 17509, 17642, 17847, 18065, 18203},
                    {0, 159, 355, 783, 1048, 1271, 1494, 1656, 2089, 2396, 3102, 3576, 3818, 4065, 4258},
                    {0, 237, 472, 669, 866, 1055, 1249, 1482, 1718, 1951, 2195, 2432, 2677, 2980, 3294, 3599, 3889,
                    4157, 4403, 4669, 4937, 5126, 5223}, {0, 291, 577, 969, 1350, 1552},
                    {0, 277, 653, 1065, 1392, 1927, 2263, 2587, 2851, 3264, 3540},
                    {0, 169, 330, 508, 680, 851, 1027, 1201, 1374, 1546, 1723, 1835, 2016, 2193, 2383, 2577, 2765, 2956,
                    3145, 3333, 3516, 3708, 3841}, {0, 222, 444, 671, 920, 1169},
                    {0, 411, 822, 1393, 1959, 2178, 2562, 2800, 2981, 3221, 3529, 3839, 3984, 4168, 4366, 4560, 4713,
                    4925, 5079}, {0, 7518, 8031, 12547, 17060, 17384, 17683},
                    {0, 226, 477, 732, 990, 1196, 1388, 1553, 1676}, {0, 364, 732, 952, 1127, 1275, 1414},
                    {0, 476, 954, 1245, 1489, 1654}, {0, 286, 608, 891}, {0, 314, 476}, {0, 385, 738, 1062, 1514},
                    {0, 216, 430, 858, 1023, 1219, 1353, 1530},
                    {0, 552, 1094, 1550, 2172, 2641, 2811, 3001, 3272, 3496},
                    {0, 1608, 3224, 4489, 4731, 5019, 5268, 5466, 5681}, {0, 1136, 2146, 2400, 2718, 2967},
                    {0, 427, 874, 1258, 1675, 2118, 2255}, {0, 524, 1167}, {0, 447, 568, 695}};
            if (imageGroupData[group] == null) {
                int offset = 0;
                for (int g = 0; g < group; g++) {
                    // Each group's block in the "image" archive is one byte longer than its last
                    // offset, so a group starts after the blocks before it plus one byte each.
                    // With lengths 5397 and 1266, group 2 starts at 5398 + 1267 = 6665, before the
                    // extra 2 the read adds.
                    offset += groupOffsets[g][groupOffsets[g].length - 1] + 1;
                }
                // Only the group being loaded is buffered. Its bytes are kept until the group's
                // last image is built and then released, so peak memory is one group's block.
                imageGroupData[group] = new byte[groupOffsets[group][groupOffsets[group].length - 1]];
                Resources.readFile(imageGroupData[group], "image", offset + 2);
            }
            if (group >= 0) {
                // Each image is read from its own offset up to the next one's, so a group's table
                // needs one more entry than the group has images.
                Image image = createImage(imageGroupData[group], groupOffsets[group][indexInGroup],
                        groupOffsets[group][indexInGroup + 1] - groupOffsets[group][indexInGroup], id, variant);
                // The buffer is dropped only when the highest id of the group is built. Loading a
                // group's images out of order, or skipping its last one, leaves the block in
                // memory.
                if (id == imageGroupStarts[group + 1] - 1) {
                    imageGroupData[group] = null;
                }
                return image;
            }
            if (sheetImage == null) {
                sheetImage = createImage(imageGroupData[group], 0, imageGroupData[group].length, id, variant);
                imageGroupData[group] = null;
            }
            // x, y, width, height of each frame on a group's sheet
            short[][] frameRects = {{0, 0, 16, 16, 16, 0, 16, 16, 32, 0, 16, 16, 48, 0, 16, 16, 64, 0, 16, 16, 80, 0, 16, 16,
                    96, 0, 16, 16, 112, 0, 16, 16, 128, 0, 16, 16, 144, 0, 16, 16, 160, 0, 16, 16, 176, 0, 16, 16, 192,
                    0, 16, 16, 208, 0, 16, 16, 224, 0, 16, 16, 240, 0, 16, 16, 256, 0, 16, 16, 272, 0, 16, 16, 288, 0,
                    16, 16, 304, 0, 16, 16, 320, 0, 16, 16, 336, 0, 16, 16, 352, 0, 16, 16},
                    {0, 0, 16, 23, 16, 0, 16, 23, 0, 23, 16, 16, 16, 23, 16, 16},
                    {0, 0, 23, 27, 23, 0, 23, 27, 46, 0, 23, 29, 69, 0, 23, 29, 92, 0, 23, 38, 115, 0, 23, 37, 138, 0,
                    23, 29, 161, 0, 23, 30, 184, 0, 27, 32, 211, 0, 25, 31, 236, 0, 25, 30, 0, 27, 25, 30, 25, 29, 46,
                    30, 71, 38, 45, 30, 116, 37, 25, 30, 141, 30, 29, 30, 170, 32, 29, 34, 199, 32, 23, 27, 222, 31, 23,
                    27, 245, 30, 23, 29, 0, 57, 23, 29, 23, 59, 22, 40, 45, 59, 22, 39, 67, 68, 23, 29, 90, 68, 23, 34,
                    113, 68, 27, 31, 141, 60, 23, 35, 164, 66, 27, 32, 191, 66, 30, 29, 222, 58, 21, 27, 243, 59, 22,
                    22, 221, 85, 19, 14, 243, 81, 17, 5, 261, 0, 25, 21, 268, 21, 22, 24, 268, 45, 19, 30},
                    {0, 0, 17, 17, 0, 17, 24, 14, 0, 31, 48, 32, 25, 0, 35, 18, 0, 63, 36, 19, 36, 63, 36, 19, 24, 18,
                    20, 10, 1, 82, 32, 32, 48, 41, 23, 22, 0, 114, 64, 48, 33, 82, 32, 32, 0, 162, 24, 16, 0, 178, 24,
                    19, 24, 162, 32, 48},
                    {0, 0, 16, 16, 16, 0, 16, 16, 32, 0, 16, 16, 48, 0, 16, 16, 64, 0, 16, 16, 80, 0, 16, 16, 96, 0, 16,
                    16, 112, 0, 16, 16, 128, 0, 16, 16, 144, 0, 16, 16, 160, 0, 16, 16, 176, 0, 16, 16, 192, 0, 16, 16,
                    208, 0, 16, 16, 224, 0, 16, 16, 240, 0, 16, 16, 256, 0, 16, 16, 272, 0, 16, 16, 288, 0, 16, 16, 304,
                    0, 16, 16, 320, 0, 12, 16, 332, 0, 1, 16},
                    {0, 0, 20, 24, 20, 0, 20, 24, 0, 24, 27, 30, 27, 24, 27, 30, 40, 11, 14, 13},
                    {0, 0, 19, 19, 19, 0, 21, 21, 40, 0, 28, 25, 68, 0, 23, 21, 91, 0, 25, 25, 116, 0, 16, 25, 132, 0,
                    21, 19, 153, 0, 18, 16, 171, 0, 19, 18, 190, 0, 13, 19},
                    {0, 0, 9, 13, 9, 0, 9, 13, 18, 0, 9, 13, 27, 0, 9, 13, 36, 0, 9, 13, 45, 0, 9, 13, 54, 0, 9, 13, 63,
                    0, 9, 13, 72, 0, 9, 13, 81, 0, 9, 13, 90, 0, 3, 8, 0, 13, 11, 19, 11, 13, 11, 19, 22, 13, 11, 19,
                    33, 13, 11, 19, 44, 13, 11, 19, 55, 13, 11, 19, 66, 13, 11, 19, 77, 13, 11, 19, 88, 13, 11, 19, 99,
                    13, 11, 19, 110, 13, 3, 8},
                    {0, 0, 16, 16, 16, 0, 16, 16, 32, 0, 16, 16, 48, 0, 16, 16, 64, 0, 16, 16},
                    {32, 1, 26, 28, 58, 1, 26, 28, 84, 0, 103, 40, 74, 40, 103, 40, 23, 54, 10, 8, 33, 29, 22, 21, 55,
                    29, 12, 15, 67, 33, 5, 11, 57, 44, 15, 12, 54, 56, 20, 23, 34, 50, 20, 23, 0, 36, 16, 16, 16, 3, 16,
                    16, 16, 19, 16, 23, 0, 3, 16, 32, 17, 44, 16, 6, 1, 54, 8, 9, 0, 64, 6, 16},
                    {0, 0, 226, 212, 103, 302, 80, 28, 84, 212, 81, 90, 0, 212, 84, 93, 0, 305, 49, 50, 50, 305, 53, 54},
                    {0, 0, 18, 13, 0, 13, 16, 21, 0, 34, 16, 23, 0, 57, 16, 21, 0, 78, 18, 11, 0, 89, 22, 7, 0, 96, 14,
                    7, 0, 103, 6, 5},
                    {0, 0, 25, 24, 25, 0, 25, 26, 50, 0, 25, 26, 75, 0, 17, 17, 92, 0, 14, 13, 106, 0, 16, 5},
                    {0, 0, 31, 32, 31, 0, 35, 32, 66, 0, 14, 23, 80, 0, 26, 22, 106, 0, 25, 18},
                    {0, 0, 19, 22, 19, 0, 20, 25, 39, 0, 14, 24}, {0, 0, 18, 19, 18, 0, 5, 11},
                    {0, 0, 24, 34, 24, 0, 23, 37, 47, 0, 42, 23, 89, 0, 23, 41},
                    {0, 20, 23, 22, 0, 0, 23, 20, 3, 42, 16, 42, 3, 84, 14, 15, 3, 99, 20, 26, 3, 125, 16, 16, 3, 141,
                    16, 13}};
            // Each frame takes four shorts in the group's rectangle table, so frame k starts at k
            // * 4. Frame 2 of the first table is at 32, 0, size 16 by 16.
            Image image = Resources.cropImage(sheetImage, frameRects[group], indexInGroup * 4);
            // The shared sheet is kept across a group's frames and released after the group's last
            // id, in the same way as the byte buffer.
            if (id == imageGroupStarts[group + 1] - 1) {
                sheetImage = null;
            }
            return image;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(id);
            return null;
        }
    }

    // variant 1 of a recolourable image patches its palette from "color.date"
    private Image createImage(byte[] data, int offset, int length, int id, int variant) {
        int paletteIndex = Resources.indexOf(paletteImages[0], id);
        // When the id is absent, indexOf is expected to return an index at or past the array
        // length. This check relies on that.
        if (paletteIndex < paletteImages[0].length && variant == 1) {
            short[] paletteOffsets = {0, 71, 142, 264, 386, 526};
            // The bytes are copied first so the patch never changes the shared group buffer that
            // other images are read from.
            byte[] copy = new byte[length];
            System.arraycopy(data, offset, copy, 0, length);
            if (paletteData == null) {
                paletteData = new byte[paletteOffsets[paletteOffsets.length - 1]];
                Resources.readFile(paletteData, "color.date", 1);
            }
            // The palette bytes are copied from 4 bytes into each entry to offset 41 of the image
            // copy. The entry size is the difference of adjacent offsets minus 4, for example 71 -
            // 0 - 4 = 67 bytes for entry 0.
            System.arraycopy(paletteData, paletteOffsets[paletteIndex] + 4, copy, 41,
                    paletteOffsets[paletteIndex + 1] - paletteOffsets[paletteIndex] - 4);
            // The palette file is read again for every recoloured image and is not kept between
            // calls.
            paletteData = null;
            return Image.createImage(copy, 0, copy.length);
        }
        return Image.createImage(data, offset, length);
    }

    private Image getImage(int id) {
        int paletteIndex = Resources.indexOf(paletteImages[0], id);
        // The variant is used only when the player's decoded value matches this image's entry in
        // the second row. Otherwise the plain image is returned.
        if (paletteIndex < paletteImages[0].length && paletteImages[1][paletteIndex] == decodeByte(playerData[1][2])) {
            return this.images[imageGroupStarts[imageGroupStarts.length - 1] + paletteIndex];
        }
        return this.images[id];
    }

    private void startLoading() {
        releaseCache();
        releaseLevel();
        counters[1] = 0;
        counters[0] = 0;
        // The total counts every regular image plus one extra slot for each recolourable id. With
        // 233 regular images and 5 variants that is 238 slots.
        counters[10] = imageGroupStarts[imageGroupStarts.length - 1] + paletteImages[0].length;
        images = new Image[counters[10]];
        nextState();
    }

    private void continueLoading() {
        loadImageBatch();
        if (counters[0] == counters[10]) {
            nextState();
        }
    }

    private void paintLoading() {
        renderer.drawLoading(frameImages);
    }

    private void nextState() {
        state++;
    }

    private void loadPurchases() {
        store = new RecordFile("pock_pock_hot_sms_buy");
        // A new store gets record 1, the purchase slots, and then record 2, the bought flags. The
        // getRecord numbers below depend on that order.
        if (store.getRecordCount() == 0) {
            byte[] slots = {7};
            store.addRecord(slots, 0, slots.length);
            byte[] bought = {0, 0};
            store.addRecord(bought, 0, bought.length);
        }
        purchaseSlots = store.getRecord(1);
        boughtFlags = store.getRecord(2);
        store.close();
    }

    public void consumePurchase() {
        purchaseSlots[purchaseIndex] = 0;
        store.setRecord(1, purchaseSlots, 0, purchaseSlots.length);
        store.close();
        saveStats(0);
    }

    public void markBought() {
        boughtFlags[saveSlot] = 1;
        store.setRecord(2, boughtFlags, 0, boughtFlags.length);
        store.close();
    }

    public void restoreStats() {
        if (savedStats != null) {
            for (int i = 0; i < statGroups.length; i++) {
                for (int j = 0; j < statGroups[i].length; j++) {
                    // savedStats is filled row by row, two values per group, in the same order
                    // saveStats(1) wrote them.
                    stats[statLimits[statGroups[i][j]][1]] = (byte) savedStats[i * statGroups[i].length + j];
                }
            }
            savedStats = null;
        }
    }

    public void applyPurchase() {
        if (cursor == 0) {
            markBought();
        } else if (cursor == 1) {
            // raise the first stat of each group that is still below its limit
            for (int i = 0; i < statGroups.length; i++) {
                int j = 0;
                while (j < statGroups[i].length) {
                    // Field 1 of a limit row is the stat index and field 0 is its maximum. A group
                    // whose stats are all at the maximum is left unchanged.
                    if (stats[statLimits[statGroups[i][j]][1]] >= statLimits[statGroups[i][j]][0]) {
                        j++;
                        continue;
                    }
                    System.out.println(new StringBuffer().append("t").append(statLimits[statGroups[i][j]][1]).toString());
                    stats[statLimits[statGroups[i][j]][1]]++;
                    if (statGroups[i][j] == 1) {
                        stats[12]++;
                    }
                    break;
                }
            }
            saveStats(0);
            byte[] saved = new byte[21];
            System.arraycopy(stats, 0, saved, 0, saved.length);
            // Each save slot uses a block of five records. The stats record sits at 7 + 5 * slot,
            // for example record 12 for slot 1. Only the first 21 stats are written.
            writeRecord(2 + saveSlot * 5 + 5, Resources.encode(saved));
        }
    }

    public void saveStats(int mode) {
        if (mode == 1) {
            // Mode 1 stores the current values of the grouped stats so restoreStats can put them
            // back, then sets them to their limits in memory only.
            stats[10] += 3;
            savedStats = new int[6];
            int n = 0;
            for (int i = 0; i < statGroups.length; i++) {
                for (int j = 0; j < statGroups[i].length; j++) {
                    savedStats[n++] = stats[statLimits[statGroups[i][j]][1]];
                }
            }
            unsaved = false;
            byte[] saved = new byte[21];
            System.arraycopy(stats, 0, saved, 0, saved.length);
            writeRecord(2 + saveSlot * 5 + 5, Resources.encode(saved));
            // the saved record keeps the old values; in memory the stats go to their limits
            for (int i = 0; i < statGroups.length; i++) {
                for (int j = 0; j < statGroups[i].length; j++) {
                    stats[statLimits[statGroups[i][j]][1]] = statLimits[statGroups[i][j]][0];
                }
            }
            return;
        }
        if (mode == 0) {
            stats[10]++;
            unsaved = false;
            byte[] saved = new byte[21];
            System.arraycopy(stats, 0, saved, 0, saved.length);
            writeRecord(2 + saveSlot * 5 + 5, Resources.encode(saved));
        }
    }
}
