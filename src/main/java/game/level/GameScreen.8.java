package game.level;

import game.level.GameData.GameConstants;
import game.level.GameData.Resources;
import javax.microedition.lcdui.Image;

public class GameScreen implements GameConstants {

    private Image[] frameImages;
    private int[] counters = new int[30];
    public int endState = 5;

    byte[] animationFrame;

    // 光标
    Image cursorImage;
    byte[] menuCursor;
    byte[] levelIndex;
    Image[] iconImages;
    String[][] helpText; // 帮助信息
    String[] aboutText; // 关于信息
    Image[] tileImages2;
    Image[][] charImages;
    Image[] backImages;
    Image[] bulletImages;
    Image[] effectImages;
    private byte[] cellFlags2;
    ActorList actors;
    ActorList enemies;
    ActorList effectList;
    public GameScene renderer;

    Image[] hintImages;
    Actor actorA;

    GameCanvas canvas;
    SequenceTracker effects;
    ActorList background;
    MusicPlayer sound;

    GameInput input;
    byte[] keyCode;

    String[] beginText;
    private byte[][] flagData;

    Image[] spriteImages;
    int[] encounter;

    byte[] bonusData;
    byte[] buttonState;

    private byte[][] actionTable;

    byte[][] animTable;
    byte[][][] animFrames3;
    byte[][] ground;
    byte[][][] animFrames4;
    int[] defaultDirection = {2, 0};
    byte[] playerState;
    Image[][] digitImages2;
    byte[][][] animations;
    Actor actorB;
    Actor actorC;
    byte[][][] pathData;
    byte[] eventFlags;

    int[][] doors;
    int[][] bonuses;
    int[][] colliders;
    byte[] events;
    byte[] animFrames;
    String[] bossText;
    byte[][] columnData;
    String[] hints;
    byte[][][] collisionMap;
    byte[][] mapData;
    byte[][] tileAttributes;
    byte[][] mapHeader;
    int[][] cellFlags;
    byte[][] actionLimits;
    byte[][] cellTypes;
    byte[][] recordSlots;
    short[][] cellTimers;
    Image[][] spriteSheets;
    byte[] stageFlags;

    private void drawScene() {
        this.renderer.loadWorld(this.mapHeader, this.cellTypes, this.tileAttributes, this.cellTimers,
                this.spriteSheets, null, this.buttonState, this.menuCursor, this.levelIndex,
                this.tileImages2, this.eventFlags[0], this.helpText, this.playerState,
                this.spriteImages, this.animFrames3, this.actors, this.iconImages, this.columnData,
                this.digitImages2, this.background, this.charImages, this.bulletImages,
                this.animFrames4, this.collisionMap, this.ground, this.backImages, this.enemies,
                this.animTable, this.effectImages, this.doors, this.bonuses, this.hintImages,
                this.animFrames, this.actorA, this.animations, this.actorB, this.pathData,
                this.actorC, this.bonusData, this.encounter, this.bossText, this.defaultDirection,
                this.colliders, this.cellFlags, this.effects, this.stageFlags, this.effectList, this.mapData,
                this.hints, this.animationFrame, toMappedLevel(this.actionTable[1][2]));
    }

    private Image loadImage(String address) {
        try {
            return Image.createImage("/" + address);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(address + "  装载错误！");
            return null;
        }
    }

    /**
     * 清零计数器
     */
    private void clearCounters() {
        for (int i = 0; i < this.counters.length; i++) {
            this.counters[i] = 0;
        }
    }

    // 停止使用输入
    private void stopInput() {
        this.input.release();
        this.input.flush();
    }

    private void processInput(int[] keys, final int mapIndex2) {
        {
            // 动画帧数
            if (animationFrame != null) {
                for (int m = 0; m < animationFrame.length; m++) {
                    animationFrame[m]++;
                    // Wraps back to the first frame once the frame number reaches the length of
                    // that animation's table, so every frame stays a valid index into
                    // animTable[m].
                    if (animationFrame[m] == animTable[m].length) {
                        animationFrame[m] = 0;
                    }
                }
            } else {
                // The first call only allocates, with two fewer slots than animTable; frames start
                // advancing on the next call.
                animationFrame = new byte[animTable.length - 2];
            }

            // Menu keys are handled only while counters[0] equals counters[10].
            if (this.counters[0] == this.counters[10]) {
                if (this.buttonState[0] == 3 && (keys[0] & GameInput.keyMasks[6]) != 0) {
                    this.canvas.select(1, Resources.readInt(this.recordSlots[0], 3));
                } else if (this.buttonState[0] == 4) {
                    // In state 4 the left and right keys are rewritten as up and down, and up or
                    // down pressed on its own is cleared, so only the horizontal keys move the
                    // cursor there.
                    boolean keyDown = (keys[0] & GameInput.keyMasks[3]) != 0;
                    boolean keyUp = (keys[0] & GameInput.keyMasks[4]) != 0;
                    if (keyDown | keyUp) {
                        if ((keys[0] & GameInput.keyMasks[3]) != 0) {
                            keys[0] = GameInput.keyMasks[1];
                        } else {
                            keys[0] = GameInput.keyMasks[2];
                        }
                    } else {
                        if ((keys[0] & GameInput.keyMasks[1]) != 0
                                | (keys[0] & GameInput.keyMasks[2]) != 0) {
                            keys[0] = 0;
                        } else {
                            if ((keys[0] & GameInput.keyMasks[6]) != 0) {

                                this.renderer.clear();
                            }
                        }
                    }
                }
                // 各菜单项确认后的下一个状态
                byte[][] item = {{13, 13, 12, 12, 12, 12, 12, 12, 29}, {22, 21, 22, 22, 11}};
                // A held key repeats only on every fifth press count, so a held key steps the
                // cursor at one fifth of the polling rate.
                boolean downRepeat = (keys[0] & GameInput.keyMasks[1]) != 0
                        | ((keys[1] & GameInput.keyMasks[1]) != 0 && this.input.pressCount(1) % 5 == 0);
                if (downRepeat | (0 | 0 | 0) != 0) {
                    if (this.buttonState[0] == 0) {
                        // The cursor skips entries whose target in Resources.tables is -1 and
                        // wraps below zero to the last item, so the loop ends only if at least one
                        // entry of the row is not -1.
                        do {
                            this.menuCursor[0]--;
                            if (this.menuCursor[0] < 0) {
                                this.menuCursor[0] = (byte) (Resources.bossTables[mapIndex2][this.buttonState[0]].length - 1);
                            }
                        } while (Resources.tables[mapIndex2][this.buttonState[0]][this.menuCursor[0]] == -1);
                    } else if (this.buttonState[1] == 0) {
                        do {
                            this.menuCursor[1]--;
                            if (this.menuCursor[1] < 0) {
                                this.menuCursor[1] = (byte) (Resources.bossTables[mapIndex2][this.buttonState[0]].length - 1);
                            }
                        } while (Resources.tables[mapIndex2][this.buttonState[0]][this.menuCursor[1]] == -1);
                    } else {

                        // Page cursor: it wraps to the page limit stored for the current sub item
                        // rather than to a length, so that limit is the last valid page.
                        this.menuCursor[2]--;
                        if (this.menuCursor[2] < 0) {
                            this.menuCursor[2] = Resources.bossTables[mapIndex2][this.buttonState[0]][this.buttonState[1] - 1];
                        }
                    }
                    if (this.buttonState[0] == 4) {

                        // In state 4 the preview image follows the cursor; loadImage returns null
                        // when the file is missing.
                        this.cursorImage = loadImage("new" + this.menuCursor[1] + ".png");
                    }
                } else if ((keys[0] & GameInput.keyMasks[2]) != 0
                        | ((keys[1] & GameInput.keyMasks[2]) != 0 && input.pressCount(2) % 5 == 0)) {
                    if (this.buttonState[0] == 0) {
                        do {
                            this.menuCursor[0]++;
                            // The bound is cast to byte to match the byte cursor before comparing;
                            // the cursor wraps to 0 past the last item.
                            if (this.menuCursor[0] >= (byte) Resources.bossTables[mapIndex2][this.buttonState[0]].length) {
                                this.menuCursor[0] = 0;
                            }
                        } while (Resources.tables[mapIndex2][this.buttonState[0]][this.menuCursor[0]] == -1);
                    } else if (this.buttonState[1] == 0) {
                        do {
                            this.menuCursor[1]++;
                            if (this.menuCursor[1] >= (byte) Resources.bossTables[mapIndex2][this.buttonState[0]].length) {
                                this.menuCursor[1] = 0;
                            }
                        } while (Resources.tables[mapIndex2][this.buttonState[0]][this.menuCursor[1]] == -1);
                    } else {

                        this.menuCursor[2]++;
                        // Uses > rather than >= because the stored value is the highest page, not
                        // a count.
                        if (this.menuCursor[2] > Resources.bossTables[mapIndex2][this.buttonState[0]][this.buttonState[1] - 1]) {
                            this.menuCursor[2] = 0;
                        }
                    }

                    if (this.buttonState[0] == 4) {
                        this.cursorImage = loadImage("new" + this.menuCursor[1] + ".png");
                    }
                } else if (this.buttonState[0] == 2
                        && ((keys[0] & GameInput.keyMasks[3]) != 0
                                | ((keys[1] & GameInput.keyMasks[3]) != 0 && input.pressCount(3) % 5 == 0)
                                | ((keys[0] & GameInput.keyMasks[4]) != 0
                                        | ((keys[1] & GameInput.keyMasks[4]) != 0
                                                && input.pressCount(4) % 5 == 0)))) {
                    // Left lowers and right raises the option value at the cursor, wrapping
                    // between 0 and the limit from bossTables, inclusive.
                    if ((keys[0] & GameInput.keyMasks[3]) != 0
                            | ((keys[1] & GameInput.keyMasks[3]) != 0 && input.pressCount(3) % 5 == 0)) {
                        this.levelIndex[this.menuCursor[1]]--;
                        if (this.levelIndex[this.menuCursor[1]] < 0) {
                            this.levelIndex[this.menuCursor[1]] = Resources.bossTables[mapIndex2][this.buttonState[0]][this.menuCursor[1]];
                        }

                    } else {
                        this.levelIndex[this.menuCursor[1]]++;
                        if (this.levelIndex[this.menuCursor[1]] > Resources.bossTables[mapIndex2][this.buttonState[0]][this.menuCursor[1]]) {
                            this.levelIndex[this.menuCursor[1]] = 0;
                        }
                    }
                    switch (this.menuCursor[1]) {
                        case 0: {
                            sound.playCurrent(this.levelIndex[0]);
                            break;
                        }

                        case 4: {
                            // Option 4 selects the text set, so the cached help and about text are
                            // dropped and reloaded, because both loaders skip work while the text
                            // is non-null.
                            this.helpText = null;
                            this.aboutText = null;
                            this.loadHelpText();
                            if (mapIndex2 == 0) {
                                this.loadAboutText();
                            }
                            if (this.effects != null) {
                                this.effects.setKind(this.levelIndex[4]);
                            }
                            break;
                        }
                        case 5: {
                            // Option 5 takes effect at once through the input layer and the effect
                            // sequence.
                            this.input.setKeyState(levelIndex[5]);
                            if (this.effects != null) {
                                this.effects.setKind(this.levelIndex[5]);
                            }
                            break;
                        }
                    }
                } else if ((keys[0] & GameInput.keyMasks[6]) != 0) {
                    if (this.buttonState[0] == 2 | (0 | 0) != 0) {

                    }
                    if ((0 | 1) != 0) {
                        if (this.buttonState[0] == 0) {
                            // The first entry with eventFlags[0] clear renders directly instead of
                            // moving to a sub menu.
                            if (this.menuCursor[0] == 0 && this.eventFlags[0] == 0) {
                                this.renderer.render();
                            } else {
                                this.buttonState[0] = Resources.tables[mapIndex2][this.buttonState[0]][this.menuCursor[0]];
                                // endState comes from the item table for this mapIndex2, so that
                                // row needs an entry for each selectable cursor position.
                                this.endState = item[mapIndex2][this.menuCursor[0]];
                                if (mapIndex2 == 1 && this.menuCursor[0] == 0) {
                                    this.eventFlags[0] = 0;
                                    this.input
                                            .setKeyState((byte) (this.input.getKeyCount() / 3 * 2 + this.levelIndex[5]));

                                }
                            }
                        } else {
                            this.buttonState[1] = Resources.tables[mapIndex2][this.buttonState[0]][this.menuCursor[1]];
                        }
                    }
                } else if ((keys[0] & GameInput.keyMasks[7]) != 0) {
                    if (this.buttonState[0] != 0) {
                        // Leaving the options screen saves the option values, up to their prefix
                        // length, before stepping back.
                        if (this.buttonState[0] == 2) {
                            this.writeRecord(1, Resources.prefixLength(this.levelIndex));
                        }
                        // Back closes the inner level first, resetting its page cursor, and only
                        // then returns to the top menu.
                        if (this.buttonState[1] != 0) {
                            this.buttonState[1] = 0;
                            this.menuCursor[2] = 0;
                        } else {
                            this.buttonState[0] = 0;
                            this.menuCursor[1] = 0;
                        }
                    } else if (this.eventFlags[0] == 1 && 1 == mapIndex2) {
                        this.endState = 22;
                        this.eventFlags[0] = 0;
                        this.input.setKeyState((byte) (this.input.getKeyCount() / 3 * 2 + this.levelIndex[5]));
                    }
                }
            }
        }
    }

    private void loadFrameImages() {
        int i;
        this.frameImages = null;
        this.frameImages = new Image[2];
        for (i = 0; i < this.frameImages.length; i++) {
            this.frameImages[i] = loadImage("60/0" + i + ".png");
        }
    }

    /**
     * 装载帮助
     */
    private void loadHelpText() {
        if (this.helpText == null) {
            // One help page per entry of stageIds for the chosen text set; each entry is the
            // number of lines that fit on a screen.
            this.helpText = new String[Resources.stageIds[this.levelIndex[4]].length][];
            for (int page = 0; page < this.helpText.length; page++) {
                this.helpText[page] = Resources.loadStrings(this.levelIndex[4] + "help" + page);
                // Rounds up: 11 lines at 5 per screen gives 11/5 + 1 = 3 screens.
                int mod = this.helpText[page].length % Resources.stageIds[this.levelIndex[4]][page] == 0 ? 0
                        : 1;
                int x = this.helpText[page].length / Resources.stageIds[this.levelIndex[4]][page] + mod;
                if (Resources.stageIds[this.levelIndex[4]].length != 1) {
                    for (int i = 0; i < Resources.bossTables.length; i++) {
                        if (page == 0) {
                            // Rows of the menu tables are rebuilt only once, on page 0, and then
                            // filled for every page; the targets j+1 make each item open page j+1.
                            Resources.bossTables[i][1] = new byte[Resources.stageIds[this.levelIndex[4]].length];
                            Resources.tables[i][1] = new byte[Resources.stageIds[this.levelIndex[4]].length];
                            for (int j = 0; j < Resources.tables[i][1].length; j++) {
                                Resources.tables[i][1][j] = (byte) (j + 1);
                            }
                        }
                        // Stores the last screen index, not the count, matching the inclusive wrap
                        // checks on the page cursor.
                        Resources.bossTables[i][1][page] = (byte) (x - 1);
                    }
                } else {
                    for (int i = 0; i < Resources.bossTables.length; i++) {
                        if (page == 0) {
                            // With a single page the row size is the screen count itself.
                            Resources.bossTables[i][1] = new byte[x];
                            Resources.tables[i][1] = new byte[x];
                        }
                    }
                }
            }
        }
    }

    /**
     * 装载关于
     */
    private void loadAboutText() {
        if (this.aboutText == null) {
            this.aboutText = Resources.loadStrings(this.levelIndex[4] + "about");
            // Same round-up screen count as for help, using the first mapIds entry as lines per
            // screen.
            int x = this.aboutText.length % Resources.mapIds[this.levelIndex[4]][0] == 0 ? 0
                    : 1;
            int y = this.aboutText.length / Resources.mapIds[this.levelIndex[4]][0] + x;
            Resources.bossTables[0][5] = new byte[y];
            Resources.tables[0][5] = new byte[y];
        }
    }

    /**
     * 装载开始说明
     */
    private void loadBeginText() {
        // Loading depends on aboutText being null, not beginText.
        if (this.aboutText == null) {
            this.beginText = Resources.loadStrings(this.levelIndex[4] + "begin");
            // counters[14] holds the screen count of the opening text, rounded up the same way;
            // the sequence code compares counters[4] against it to detect the end.
            this.counters[14] = this.beginText.length / Resources.levelIds[this.levelIndex[4]][0]
                    + (this.beginText.length % Resources.levelIds[this.levelIndex[4]][0] == 0 ? 0 : 1);

        }
    }

    private void loadStageInfo() {
        if (this.hints == null) {
            this.hints = Resources.loadStrings(this.levelIndex[4] + "stageInf");
        }
    }

    // 把编号折算到 1..40 之间，0 和 -128 原样返回，超出范围返回 -128
    public byte toMappedLevel(final byte level) {
        // 0 and -128 pass through unchanged, so -128 doubles as the out-of-range result and 0
        // stays distinct from level 1.
        if (level == 0 | level == -128) {
            return level;
        }
        // The sign is dropped first, so -45 and 45 both fold the same way: 45 falls in 41..80 and
        // yields 5.
        final byte LEVEL = Resources.absByte(level);
        if (LEVEL > 0 && LEVEL <= 40) {
            return LEVEL;
        }

        // Each band of 40 folds onto 1..40, e.g. 83 becomes 3; anything above 120 falls through to
        // -128.
        if (LEVEL > 40 && LEVEL <= 80) {
            return (byte) (LEVEL - 40);
        }
        if (LEVEL > 80 && LEVEL <= 120) {
            return (byte) (LEVEL - 80);
        }
        return -128;
    }

    private void setupState(final byte[] state, final int reason) {
        if (null == this.playerState) {
            this.playerState = new byte[38];
            // On first setup the state is copied without its leading byte into a 38-byte buffer,
            // so the source may hold at most 39 bytes.
            System.arraycopy(state, 1, this.playerState, 0, state.length - 1);
            // Slot 12 is always kept one above slot 15; every reset branch repeats this.
            this.playerState[12] = (byte) (1 + this.playerState[15]);
            // Each row pairs a player stat with its limit from actionLimits.
            this.mapData = new byte[][] {
                    {0, this.playerState[14], this.actionLimits[0][0], 0, this.playerState[19], this.actionLimits[6][0]},
                    {0, this.playerState[15], this.actionLimits[1][0], 0, this.playerState[20], this.actionLimits[7][0]},
                    {0, this.playerState[16], this.actionLimits[2][0], 0, this.playerState[17], this.actionLimits[4][0]}};
            playerState[18] = 0;
        } else {
            // Reason 0 also clears slots 21..32; reason 1 keeps them but sets slot 9 to 3 and
            // clears slot 13; reason 2 keeps position and adds an actor at the player, one row
            // lower when slot 3 is non-zero.
            if (reason == 0) {
                this.playerState[0] = 1;
                this.playerState[1] = 2;
                this.playerState[2] = 8;
                this.playerState[3] = 0;
                this.playerState[4] = 1;
                this.playerState[5] = 0;
                this.playerState[6] = 0;
                this.playerState[7] = -1;
                this.playerState[8] = -1;
                this.playerState[11] = 0;
                this.playerState[12] = (byte) (1 + this.playerState[15]);
                playerState[18] = 0;
                for (int i = 21; i < 33; i++) {
                    playerState[i] = 0;
                }

            } else if (reason == 1) {
                this.playerState[0] = 1;
                this.playerState[1] = 2;
                this.playerState[2] = 8;
                this.playerState[3] = 0;
                this.playerState[4] = 1;
                this.playerState[5] = 0;
                this.playerState[6] = 0;
                this.playerState[7] = -1;
                this.playerState[8] = -1;
                this.playerState[9] = 3;
                this.playerState[11] = 0;
                playerState[18] = 0;
                this.playerState[12] = (byte) (1 + this.playerState[15]);
                this.playerState[13] = 0;

            } else if (reason == 2) {
                this.playerState[5] = 0;
                this.playerState[6] = 0;
                this.playerState[7] = -1;
                this.playerState[8] = -1;
                this.playerState[9] = 3;
                this.playerState[11] = 40;
                playerState[18] = 0;
                this.playerState[12] = (byte) (1 + this.playerState[15]);
                this.playerState[13] = 0;
                this.addActor(actors, new byte[] {20, this.playerState[0],
                        (byte) (this.playerState[3] == 0 ? this.playerState[1] : this.playerState[1] + 1), 8, 0, 5, 0,
                        -1, 0, 0, 0, 5, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0});
            }
        }
        // -128 is excluded because it is the out-of-range marker from toMappedLevel.
        if (this.flagData[1][1] < 0 && this.flagData[1][1] != -128) {
            this.playerState[18] = 2;
        }

        // This runs after every branch, so it overrides the 3 that reasons 1 and 2 store in slot
        // 9.
        if (this.levelIndex[1] == 1) {
            this.playerState[9] = 1;
        }

    }

    private void updateSequence() {
        if (this.counters[3] == 1 && this.events[0] == 1 && this.counters[4] != this.counters[14]) {

            this.input.setKeyState((byte) (this.input.getKeyCount() / 3 + this.levelIndex[5]));
        }

        // Counter 2 waits at 4 until an end event is set and counters[3] is 1, then runs on to
        // counters[12], where endState is chosen; events[0] takes priority over events[2] and then
        // events[1].
        if (this.counters[2] == 4
                && ((this.counters[4] == this.counters[14] && this.events[0] == 1) | this.events[1] == 1
                        | this.events[2] == 1)
                && this.counters[3] == 1) {
            this.counters[2]++;
            this.counters[3] = 0;
        } else if (this.counters[2] < 4) {
            this.counters[2]++;
        } else if (this.counters[2] > 4 && this.counters[2] < this.counters[12]) {
            this.counters[2]++;
        } else if (this.counters[2] == this.counters[12]) {
            if (this.events[0] == 1) {
                this.endState = 23;
            } else if (this.events[2] == 1) {
                this.endState = 25;
            } else if (this.events[1] == 1) {
                this.endState = 19;
            }
        }
    }

    private void stepCounterIfReady() {
        // The first 8 screens advance on their own; later screens need key 5, and counters[4]
        // stops at counters[14].
        if (this.counters[14] != 0 && this.events[0] == 1 && this.counters[4] < 8 && this.counters[3] == 1) {
            this.counters[4]++;
        }
    }

    private void stepOnKey(final int[] keys) {
        if (this.counters[14] != 0 && this.events[0] == 1 && this.counters[4] >= 8
                && (keys[0] & GameInput.keyMasks[5]) != 0 && this.counters[4] < this.counters[14]) {
            this.counters[4]++;
        }
    }

    private void updateWaitState() {
        if (this.events[0] == 0 && this.events[1] == 0 && this.events[2] == 0
                && !(this.playerState[5] == 6 | this.playerState[5] == 7)) {
            if (this.encounter[0] == 1) {
                if (this.encounter[1] > 0) {
                    this.encounter[1]--;
                    // encounter[2] selects the win test: 0 means background empty, 1 means a type
                    // 5 tile near the player, 2 means no tile of type encounter[3] is left.
                    if (this.encounter[2] == 0) {
                        if (this.background.size() == 0) {
                            this.events[0] = 1;
                        }
                    } else if (this.encounter[2] == 1) {
                        if (this.isNearTileType5(new int[] {this.playerState[0], this.playerState[1],
                                this.playerState[3]})) {
                            this.events[0] = 1;
                        }
                    } else if (this.encounter[2] == 2) {
                        int i = 0;

                        while ((i < this.tileAttributes[1].length)
                                && this.tileAttributes[1][i] != this.encounter[3]) {
                            i++;
                        }
                        if (i == this.tileAttributes[1].length) {
                            this.events[0] = 1;
                        }
                        // Returns early in mode 2 so no further checks run in this call.
                        return;
                    }
                } else {
                    // Once the countdown in encounter[1] is used up, events[1] is set instead.
                    this.events[1] = 1;
                }
            } else if (this.encounter[0] == 0) {
                if (this.background.size() == 0 | (this.background.size() > 0 && this.background.first()[0] < 6)) {
                    this.events[0] = 1;
                }
            } else if (this.encounter[0] == 2 && this.effects.isDone()) {
                this.events[0] = 1;

            }
        }
    }

    private boolean intersects(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2,
            final int w2, final int h2) {
        // Edges that only touch count as overlap here, e.g. a box at x 0 width 10 meets one at x
        // 10.
        if ((x1 + w1 >= x2 && x1 <= x2 || x1 <= x2 + w2 && x1 >= x2)
                && (y1 + h1 >= y2 && y1 <= y2 || y1 <= y2 + h2 && y1 >= y2)) {
            return true;
        }
        return false;
    }

    // 方向 0/1 与 2/3 分别对横向、纵向的贴边情况做严格判断，其它方向按普通相交判断
    private boolean intersectsDir(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2,
            final int w2, final int h2, final byte dir) {
        if (0 == dir | 1 == dir) {
            // On the axis of motion touching is not overlap, unless both boxes span exactly the
            // same range; the other axis is looser.
            if ((x1 + w1 > x2 && x1 < x2 || x1 < x2 + w2 && x1 > x2 || x1 == x2 && x1 + w1 == x2 + w2)
                    && (y1 + h1 > y2 && y1 <= y2 || y1 < y2 + h2 && y1 >= y2)) {
                return true;
            }
            return false;
        } else if (2 == dir | 3 == dir) {
            if ((x1 + w1 > x2 && x1 <= x2 || x1 < x2 + w2 && x1 >= x2)
                    && (y1 + h1 > y2 && y1 < y2 || y1 < y2 + h2 && y1 > y2 || (y1 == y2 && y1 + h1 == y2 + h2))) {
                return true;
            }
            return false;
        }
        return this.intersects(x1, y1, w1, h1, x2, y2, w2, h2);
    }

    // 按单个方向允许一侧贴边的相交判断
    private boolean intersectsDirectional(final int x1, final int y1, final int w1, final int h1, final int x2,
            final int y2, final int w2, final int h2, final byte dir) {
        if (dir == 0) {
            if ((x1 + w1 > x2 && x1 < x2 || x1 < x2 + w2 && x1 > x2 || x1 == x2 && x1 + w1 == x2 + w2)
                    && (y1 + h1 >= y2 && y1 <= y2 || y1 < y2 + h2 && y1 > y2)) {
                return true;
            }
            return false;
        } else if (dir == 1) {
            if ((x1 + w1 > x2 && x1 < x2 || x1 < x2 + w2 && x1 > x2 || x1 == x2 && x1 + w1 == x2 + w2)
                    && (y1 + h1 > y2 && y1 < y2 || y1 <= y2 + h2 && y1 >= y2)) {
                return true;
            }
            return false;
        } else if (dir == 2) {
            if ((x1 + w1 >= x2 && x1 <= x2 || x1 < x2 + w2 && x1 > x2)
                    && (y1 + h1 > y2 && y1 < y2 || y1 < y2 + h2 && y1 > y2 || y1 == y2 && y1 + h1 == y2 + h2)) {
                return true;
            }
            return false;
        } else if (dir == 3) {
            if ((x1 + w1 > x2 && x1 < x2 || x1 <= x2 + w2 && x1 >= x2)
                    && (y1 + h1 > y2 && y1 < y2 || y1 < y2 + h2 && y1 > y2 || y1 == y2 && y1 + h1 == y2 + h2)) {
                return true;
            }
            return false;
        }

        return this.intersects(x1, y1, w1, h1, x2, y2, w2, h2);
    }

    private void advanceAnimations(final byte[][][] actors, final byte[][] table) {
        this.effectList = new ActorList(10);
        for (int i = 0; i < actors.length; i++) {
            for (int j = 0; j < actors[i].length; j++) {
                if (actors[i][j][0] >= 0) {
                    actors[i][j][1]++;
                    // An animation that reaches its last frame is marked -1, which later means no
                    // hit in updateEntities.
                    if (actors[i][j][1] == table[actors[i][j][0]].length) {
                        actors[i][j][0] = -1;
                    }
                }
            }
        }
    }

    private void setAnimationFrame(final byte[][][] actors, final byte[] others) {
        if (others[1] >= 0 && others[1] < actors.length && others[0] >= 0 && others[0] < actors[0].length
                && others[2] >= actors[others[1]][others[0]][0]) {
            actors[others[1]][others[0]][0] = others[2];
            actors[others[1]][others[0]][1] = 0;
        }
    }

    private void spawnRandomItem(final ActorList actors, final int index, final byte[] info, final int mode) {
        // The index is laid out in rows info[2] wide from origin (info[0], info[1]); e.g. index 7
        // with width 3 gives an offset of (1, 2).
        final byte[] suggestion = {(byte) (info[0] + index % info[2]), (byte) (info[1] + index / info[2])};
        if (mode == 0) {
            if (Resources.indexOfByte(this.cellFlags2, this.toMappedLevel(this.actionTable[1][2])) < this.cellFlags2.length) {
                actors.add(new byte[] {(byte) (this.animTable.length - 1), suggestion[0], suggestion[1], 1, 0, 1});
            }
        } else if (this.keyCode[0] > 0 && Resources.randomInt() % ((this.levelIndex[1] + 1) * 3) == 0) {
            int roll = Resources.randomInt() % 20;
            // Out of 20 rolls, 16 give kind 8, 2 give kind 3 and 2 give kind 5.
            if (roll < 16) {
                actors.add(new byte[] {(byte) 8, suggestion[0], suggestion[1], 1, 0, 1});
            } else if (roll < 18) {

                actors.add(new byte[] {(byte) 3, suggestion[0], suggestion[1], 1, 0, 1});
            } else if (roll < 20) {

                actors.add(new byte[] {(byte) 5, suggestion[0], suggestion[1], 1, 0, 1});
            }
            keyCode[0]--;
        }
    }

    private void updateEntities(final ActorList actors, final byte[][][] hits) {
        // Removing while counting up skips the entry after each removed one, so two -1 entries in
        // a row leave one for the next pass.
        for (int i = 0; i < actors.size(); i++) {
            if (actors.get(i)[3] == -1) {
                actors.remove(i);
            }
        }
        for (int i = 0; i < actors.size(); i++) {
            final byte[] actor = actors.get(i);
            switch (actor[3]) {
                case 0: {
                    // An item whose cell has a running hit animation is destroyed; one that is
                    // collected is marked -1 and skips the frame step.
                    if (hits[actor[2]][actor[1]][0] >= 0) {
                        actor[3] = -1;
                    } else {
                        if (this.applyAction(this.playerState, actor)) {
                            actor[3] = -1;
                            continue;
                        }
                        actor[4]++;
                        if (actor[4] == this.animTable[actor[0]].length) {
                            actor[4] = 0;
                        }
                    }
                    break;
                }
                case 1: {
                    // State 1 items stay hidden until the hit animation in their cell ends.
                    if (hits[actor[2]][actor[1]][0] == -1) {
                        actor[3] = 0;
                    }
                    break;
                }
            }
        }
    }

}
