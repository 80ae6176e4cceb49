package game.level;

import app.data.GameConstants;
import app.data.Resources;
import javax.microedition.lcdui.Image;

public class GameScreen implements GameConstants {
    public byte[] stateBytes;
    int[] intTable;
    public int[][] indexPairs = {{0, 6}, {1, 7}, {2, 4}};
    public int activeIndex = 0;
    boolean busy = false;
    GameCanvas canvas;
    ResourceReader auxReader;
    byte[] buffer;
    int offset;
    byte[] menuBytes;
    Image newImage;
    SoundPlayer sound;
    byte[] tempBytes;
    Session session;
    ResourceReader reader;
    KeyInput keys;
    public GameScene scene;
    private Image[] images;
    private int[] vars = new int[30];
    public int stage = 5;
    byte[] optionBytes;
    byte[] selectBytes;
    byte[] settings;
    byte[] progress;
    // start index of each image group; a group ends where the next one starts
    short[] imageOffsets = {0, 23, 27, 63, 77, 99, 104, 114, 136, 141, 159, 165, 173, 179, 184, 187, 189, 193, 200, 209,
            217, 222, 228, 230, 233};
    /**
     * Needs one slot per group, which is one fewer than the number of offsets.
     */
    byte[][] imageGroups = new byte[imageOffsets.length - 1][];
    byte[] extraBytes;
    short[][] scoreTable = {{200, 201, 209, 210, 217}, {15, 15, 20, 20, 32}};
    Image[] miscImages;
    Image background;
    Image[] sheet;
    String[][] texts;
    String[] lines;
    public byte slot;
    byte[][] slotInfo;
    short[][] pathTable;
    short[][] shortTable;
    Image[] iconImages;
    Image[] panelImages;
    String[] names;
    private byte[][] slotMap;
    private byte[][] slotState;
    private byte[] slotBytes;
    String[] messages;
    byte[][] items;
    byte[][][] previews;
    byte[][] mapLayer;
    byte[][] objectLayer;
    byte[][] markLayer;
    byte[] modes = {0, 2};
    byte[][] pair = new byte[2][];
    Image[][] tileImages;
    short[][] scores;
    Image[] spriteImages;
    byte[][][] animations;
    ActorList actors;
    Image[] effectImages;
    byte[][] sequences;
    short[][] positions;
    byte[][] baseFrames;
    byte[] marks;
    ActorList enemies;
    Image[] smallImages;
    byte[][] stepTable;
    byte[][][] frameTable;
    byte[][] walls;
    ActorList pickups;
    Image[] hudImages;
    byte[] gameFlags;
    byte[][][] routes;
    byte[] temp;
    byte[] events;
    int[] timers;
    Image[][] digitImages;
    Image[][] frameImages;
    ActorList others;
    byte[][] doors;
    byte[][][] layers;
    Image[] cellImages;
    short[] costs;
    byte[][][] waves;
    byte[][] spawnTable;
    int[][] ranges;
    int[] bonus;
    int[][] targets;
    int[][] limits;
    byte[] order;
    int[][] points;
    Image[] storeImages;
    Layer mainLayer;
    byte[][][] cellsA;
    byte[][][] cellsB;
    int[] start = {2, 0};
    String[] labels;
    Layer topLayer;
    Layer bottomLayer;
    byte[] codes;
    byte[][][] stageData;
    int[][] grid;
    int[] values;
    byte[][] records;
    String alphabet = "abcdefghijklmnopqrstuvwxyz ";
    byte[][] keyMap;
    Image[] titleImages;

    /**
     * loadDataTables runs before the key and sound objects are built. loadRecords(-1) runs before
     * openStore.
     */
    public GameScreen(GameScene scene) {
        canvas = new GameCanvas(this);
        this.scene = scene;
        loadDataTables();
        keys = new KeyInput("game.key", 163);
        sound = new SoundPlayer();
        loadRecords(-1);
        openStore();
    }

    /**
     * The order matters: input is polled and handled before the flush, and state steps before
     * paint, so each frame draws the state that this frame's input produced.
     */
    public void update() {
        keys.poll();
        processInput();
        keys.flush();
        step();
        paint();
        // Records which canvas frame was last shown, once the frame has been painted.
        if (canvas != null && canvas.shownFrame != canvas.frame) {
            canvas.shownFrame = canvas.frame;
        }
    }

    private void processInput() {
        int[] input = {keys.getPressed(), keys.getReleased()};
        keys.clearEvents();
        // While the canvas is busy it takes all input and no stage handler sees it.
        if (canvas.isBusy()) {
            canvas.handleInput(input);
            return;
        }
        if (stage == 22) {
            handleInput(input);
        } else {
            switch (stage) {
                case 2:
                    skipToEnd(input);
                    break;
                case 8:
                    toggleOption(input);
                    break;
                case 12:
                    handleSelect(input);
                    break;
                case 16:
                    handleMapInput(input);
                    break;
                case 18:
                    handleInput2(input);
                    break;
                case 21:
                    handleRelease(input);
                    break;
                case 24:
                    dispatchInput(input);
                    break;
                case 26:
                    onKeyEvent(input);
                    break;
                case 28:
                    checkGoal(input);
                    break;
                default:
                    break;
            }
        }
    }

    public void keyPressed(int keyCode) {
        keys.press(keyCode);
    }

    public void keyReleased(int keyCode) {
        // Reads the state before release() changes it.
        int keyState = keys.keyState(keyCode);
        keys.release(keyCode);
        // Releasing a key in state 1..4 flushes pending input. During play (stage 22) this happens
        // only when gameFlags[5] is set.
        if (keyState >= 1 && keyState <= 4 && (stage != 22 || gameFlags[5] != 0)) {
            keys.flush();
        }
    }

    private void step() {
        // A busy canvas suspends stage logic and also skips the counter sync below.
        if (canvas.isBusy()) {
            canvas.tick();
            return;
        }
        if (stage == 22) {
            tick();
        } else {
            switch (stage) {
                case 1:
                    beginSplash();
                    break;
                case 2:
                    tickCounter();
                    break;
                case 3:
                    loadLogos();
                    break;
                case 4:
                    countdown();
                    break;
                case 5:
                    beginMenu();
                    break;
                case 6:
                    fastCountdown();
                    break;
                case 7:
                    loadSave();
                    break;
                case 8:
                    finishWait();
                    break;
                case 9:
                    initLoading();
                    break;
                case 10:
                    loadStep();
                    break;
                case 11:
                    loadLevelAssets();
                    break;
                case 12:
                    animateTiles();
                    break;
                case 13:
                    initLevelTables();
                    break;
                case 14:
                    loadImagesChunk();
                    break;
                case 15:
                    loadLevelData();
                    break;
                case 16:
                    updateAnimation();
                    break;
                case 17:
                    startPlay();
                    break;
                case 18:
                    updateState();
                    break;
                case 19:
                    reset();
                    break;
                case 20:
                    runStage(toMappedLevel(slotState[1][2]));
                    break;
                case 21:
                    startLevel2();
                    break;
                case 23:
                    saveGame();
                    break;
                case 24:
                    updateFrame2();
                    break;
                case 25:
                    startLevel();
                    break;
                case 26:
                    stepAnimation();
                    break;
                case 27:
                    initScreen();
                    break;
                case 28:
                    advanceLoad();
                    break;
                case 29:
                    restoreAudio();
                    break;
                case 30:
                    clearFrame();
                    break;
                default:
                    break;
            }
        }
        // Runs after every stage step, so the scene sees the counters this step left behind.
        scene.syncCounters(vars);
    }

    public void paint() {
        if (canvas.isBusy()) {
            canvas.render();
            return;
        }
        if (stage == 22) {
            drawScene();
        } else {
            switch (stage) {
                case 2:
                    flushCanvas();
                    break;
                case 4:
                    drawLogos();
                    break;
                case 6:
                    drawMenuImages();
                    break;
                case 8:
                    drawSave();
                    break;
                case 10:
                    showPanels();
                    break;
                case 11:
                    drawHud();
                    break;
                case 12:
                    drawGame2();
                    break;
                case 14:
                    drawButtons();
                    break;
                case 16:
                    drawMap();
                    break;
                case 17:
                    drawStart();
                    break;
                case 18:
                    render();
                    break;
                case 20:
                    renderTitle();
                    break;
                case 21:
                    drawStatus();
                    break;
                case 23:
                    drawOverlay();
                    break;
                case 24:
                    drawGame();
                    break;
                case 25:
                    drawBackground();
                    break;
                case 26:
                    drawMenu();
                    break;
                case 28:
                    drawScreen();
                    break;
                case 30:
                    drawOptions();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * vars[0] counts up to the limit in vars[10]. Thirty ticks pass before the next stage.
     */
    private void beginSplash() {
        clearCounters();
        stopInput();
        vars[0] = 0;
        vars[10] = 30;
        nextStage();
    }

    private void skipToEnd(int[] input) {
        // Any pressed key jumps the counter to its limit, so the next tickCounter advances the
        // stage.
        if (input[0] != 0) {
            vars[0] = vars[10];
        }
    }

    private void tickCounter() {
        if (vars[0] < vars[10]) {
            vars[0]++;
        } else {
            nextStage();
        }
    }

    private void flushCanvas() {
        scene.drawSplash();
    }

    private void loadLogos() {
        // Releases the previous array before the three logo images are loaded.
        images = null;
        images = new Image[3];
        for (int i = 0; i < images.length; i++) {
            images[i] = loadImage(new StringBuffer().append("logo").append(i).append(".png").toString());
        }
        clearCounters();
        stopInput();
        vars[0] = 0;
        // Holds the logos for 25 ticks.
        vars[10] = 25;
        nextStage();
    }

    private void countdown() {
        if (vars[0] < vars[10]) {
            vars[0]++;
        } else {
            nextStage();
        }
    }

    private void drawLogos() {
        scene.drawLogos(images);
    }

    private void beginMenu() {
        loadFrameImages();
        clearCounters();
        stopInput();
        vars[0] = 0;
        // 48 is even, so the step of 2 in fastCountdown lands on the limit exactly after 24 ticks.
        vars[10] = 48;
        nextStage();
    }

    private void fastCountdown() {
        if (vars[0] < vars[10]) {
            vars[0] += 2;
        } else {
            // Jumps straight to stage 60 instead of the next stage number.
            stage = 60;
        }
    }

    private void drawMenuImages() {
        scene.drawFade(images);
    }

    private void loadSave() {
        clearCounters();
        stopInput();
        // Entry 1 of the reader holds the settings. settings[5] feeds the key code below, and
        // settings[0] holds the sound choice.
        settings = Resources.readBytes(reader.subReader(1), settings, new int[]{0});
        reader.close();
        // The key code becomes the current code divided by 3, plus settings[5].
        keys.setCode((byte) (keys.getCode() / 3 + settings[5]));
        nextStage();
    }

    private void toggleOption(int[] input) {
        // masks[6] turns sound on (value 3) and masks[7] turns it off (value 0). The record is
        // rewritten only when the value actually changes.
        if ((input[0] & KeyInput.masks[6]) != 0) {
            if (settings[0] == 0) {
                settings[0] = 3;
                writeRecord(1, Resources.encode(settings));
            }
            // Tells finishWait to advance on the next step.
            vars[0] = 1;
        } else if ((input[0] & KeyInput.masks[7]) != 0) {
            if (settings[0] != 0) {
                settings[0] = 0;
                writeRecord(1, Resources.encode(settings));
            }
            vars[0] = 1;
        }
    }

    private void finishWait() {
        // The stage waits until toggleOption records a choice.
        if (vars[0] == 1) {
            nextStage();
        }
    }

    private void drawSave() {
        scene.drawSoundOption(settings);
    }

    private void loadLevelAssets() {
        // Drops references from earlier screens before the menu assets are loaded.
        slotState = null;
        titleImages = null;
        newImage = null;
        tileImages = null;
        spriteImages = null;
        effectImages = null;
        smallImages = null;
        hudImages = null;
        digitImages = null;
        images = null;
        texts = null;
        optionBytes = new byte[2];
        selectBytes = new byte[3];
        records = Resources.readTable(reader.subReader(2), records, new int[]{0});
        reader.close();
        loadHelpText();
        loadAboutText();
        progress = new byte[2];
        // The sheet loads only once and is kept across visits. It holds the 18 images of group 9,
        // which are images 141..158.
        if (null == sheet) {
            vars[0] = 0;
            vars[10] = 18;
            sheet = new Image[vars[10]];
            vars[1] = 9;
            int i = vars[0];
            while (i < vars[10]) {
                sheet[i] = getImage(imageOffsets[vars[1]] + vars[0]);
                i++;
                vars[0]++;
            }
        }
        // Indexes 0..10 fill row 0 and 11..21 fill row 1. For example, index 13 goes to
        // digitImages[1][2].
        if (digitImages == null) {
            digitImages = new Image[2][];
            digitImages[0] = new Image[11];
            digitImages[1] = new Image[11];
            vars[0] = 0;
            vars[1] = 7;
            vars[10] = imageOffsets[vars[1] + 1] - imageOffsets[vars[1]];
            int i = vars[0];
            while (i < vars[10]) {
                digitImages[vars[0] >= digitImages[0].length ? 1 : 0][vars[0] >= digitImages[0].length
                        ? vars[0] - digitImages[0].length : vars[0]] = getImage(imageOffsets[vars[1]] + vars[0]);
                i++;
                vars[0]++;
            }
        }
        if (effectImages == null) {
            vars[0] = 0;
            vars[1] = 4;
            vars[10] = imageOffsets[vars[1] + 1] - imageOffsets[vars[1]];
            effectImages = new Image[vars[10]];
            int i = vars[0];
            while (i < vars[10]) {
                effectImages[vars[0]] = getImage(imageOffsets[vars[1]] + vars[0]);
                i++;
                vars[0]++;
            }
        }
        vars[0] = 0;
        // These are the six images of group 10, starting at image 159.
        vars[10] = 6;
        vars[1] = 10;
        images = new Image[vars[10]];
        int i = vars[0];
        while (i < vars[10]) {
            images[i] = getImage(imageOffsets[vars[1]] + vars[0]);
            i++;
            vars[0]++;
        }
        newImage = loadImage("new0.png");
        clearCounters();
        stopInput();
        // These are the limits for animateTiles. Phase 0 runs vars[0] up to 14, phase 1 runs
        // vars[4] up to 7, vars[1] cycles by 2 below 4, and vars[2] and vars[3] toggle with a
        // period of 2.
        vars[0] = 0;
        vars[10] = 14;
        vars[1] = 0;
        vars[11] = 4;
        vars[2] = 0;
        vars[12] = 2;
        vars[3] = 0;
        vars[13] = 2;
        vars[4] = 0;
        vars[14] = 7;
        vars[5] = 0;
        // The menu uses settings[5] itself as the key code.
        keys.setCode(settings[5]);
        sound.playTrack(0, settings[0]);
        nextStage();
    }

    private void drawHud() {
        scene.drawIntro();
    }

    private void drawStart() {
        scene.drawStart();
    }

    private void drawOverlay() {
        scene.drawSaving();
    }

    private void drawBackground() {
        scene.drawLevelStart();
    }

    private void handleSelect(int[] input) {
        // Input is accepted only once the intro phases reach phase 2.
        if (vars[5] == 2) {
            processInput(input, 0);
        }
    }

    private void animateTiles() {
        // The blink counters start only after six intro ticks.
        if (vars[0] >= 6) {
            vars[2]++;
            if (vars[2] == vars[12]) {
                vars[2] = 0;
            }
            vars[3]++;
            if (vars[3] == vars[13]) {
                vars[3] = 0;
            }
        }
        // vars[5] is the intro phase. Phase 0 counts to vars[10], phase 1 counts to vars[14], and
        // phase 2 loops indefinitely.
        switch (vars[5]) {
            case 0:
                vars[0]++;
                if (vars[0] == vars[10]) {
                    vars[5] = 1;
                }
                break;
            case 1:
                vars[4]++;
                if (vars[4] == vars[14]) {
                    vars[5] = 2;
                }
                break;
            case 2:
                // The step is 2 and the limit is 4, so this takes the values 0 and 2. An odd limit
                // would never match and the value would grow without bound.
                vars[1] += 2;
                if (vars[1] == vars[11]) {
                    vars[1] = 0;
                }
                break;
            default:
                break;
        }
    }

    private void drawGame2() {
        scene.drawMainMenu(images, optionBytes, selectBytes, settings, sheet, texts, lines, records, digitImages,
                alphabet, newImage, effectImages, menuBytes, sequences);
    }

    private void initLevelTables() {
        lines = null;
        images = null;
        newImage = null;
        clearCounters();
        stopInput();
        // The sizes must sum to 136, the limit in vars[10], for loadImagesChunk to fill
        // everything.
        tileImages = new Image[2][];
        tileImages[0] = new Image[23];
        tileImages[1] = new Image[4];
        iconImages = new Image[14];
        spriteImages = new Image[36];
        effectImages = new Image[22];
        smallImages = new Image[5];
        hudImages = new Image[10];
        // Replaced with fresh rows, because the menu digits came from a different group.
        digitImages = null;
        digitImages = new Image[2][];
        digitImages[0] = new Image[11];
        digitImages[1] = new Image[11];
        vars[0] = 0;
        vars[10] = 136;
        vars[1] = 0;
        nextStage();
    }

    // Loads the level images twenty per call, filling each array in turn.
    private void loadImagesChunk() {
        if (vars[0] < vars[10]) {
            for (int i = vars[0]; i < vars[10]; i++) {
                if (vars[0] < tileImages[0].length) {
                    tileImages[0][vars[0]] = getImage(imageOffsets[vars[1]] + vars[0]);
                } else if (vars[0] - tileImages[0].length < tileImages[1].length) {
                    tileImages[1][vars[0] - tileImages[0].length] = getImage(imageOffsets[vars[1]] + vars[0]);
                } else if (vars[0] - tileImages[0].length - tileImages[1].length < spriteImages.length) {
                    spriteImages[vars[0] - tileImages[0].length - tileImages[1].length] = getImage(imageOffsets[vars[1]]
                            + vars[0]);
                } else if (vars[0] - tileImages[0].length - tileImages[1].length - spriteImages.length
                        < iconImages.length) {
                    iconImages[vars[0] - tileImages[0].length - tileImages[1].length - spriteImages.length] = getImage(
                            imageOffsets[vars[1]] + vars[0]);
                } else if (vars[0] - tileImages[0].length - tileImages[1].length - spriteImages.length
                        - iconImages.length < effectImages.length) {
                    effectImages[vars[0] - tileImages[0].length - tileImages[1].length - spriteImages.length
                            - iconImages.length] = getImage(imageOffsets[vars[1]] + vars[0]);
                } else if (vars[0] - tileImages[0].length - tileImages[1].length - spriteImages.length
                        - iconImages.length - effectImages.length < smallImages.length) {
                    smallImages[vars[0] - tileImages[0].length - tileImages[1].length - spriteImages.length
                            - iconImages.length - effectImages.length] = getImage(imageOffsets[vars[1]] + vars[0]);
                } else if (vars[0] - tileImages[0].length - tileImages[1].length - spriteImages.length
                        - iconImages.length - effectImages.length - smallImages.length < hudImages.length) {
                    hudImages[vars[0] - tileImages[0].length - tileImages[1].length - spriteImages.length
                            - iconImages.length - effectImages.length - smallImages.length] = getImage(
                            imageOffsets[vars[1]] + vars[0]);
                } else if (vars[0] - tileImages[0].length - tileImages[1].length - spriteImages.length
                        - iconImages.length - effectImages.length - smallImages.length - hudImages.length
                        < digitImages[0].length) {
                    digitImages[0][vars[0] - tileImages[0].length - tileImages[1].length - spriteImages.length
                            - iconImages.length - effectImages.length - smallImages.length
                            - hudImages.length] = getImage(imageOffsets[vars[1]] + vars[0]);
                } else if (vars[0] - tileImages[0].length - tileImages[1].length - spriteImages.length
                        - iconImages.length - effectImages.length - smallImages.length - hudImages.length
                        - digitImages[0].length < digitImages[1].length) {
                    digitImages[1][vars[0] - tileImages[0].length - tileImages[1].length - spriteImages.length
                            - iconImages.length - effectImages.length - smallImages.length - hudImages.length
                            - digitImages[0].length] = getImage(imageOffsets[vars[1]] + vars[0]);
                }
                vars[0]++;
                // Pauses after each multiple of twenty. For 136 images, six calls stop at 20, 40 …
                // 120, the seventh loads 120..135, and only the eighth call, with vars[0] ==
                // vars[10], reaches nextStage.
                if (vars[0] % 20 == 0) {
                    return;
                }
            }
            return;
        }
        nextStage();
    }

    private void drawButtons() {
        scene.drawLoadProgress(images);
    }

    private void loadLevelData() {
        clearCounters();
        stopInput();
        slotInfo = new byte[2][];
        slot = 0;
        for (int i = 0; i < slotInfo.length; i++) {
            // Slot i has its entries at reader indexes 2 + i * 5 + 1 through 2 + i * 5 + 5. Its
            // info is at +1.
            slotInfo[i] = Resources.readBytes(reader.subReader(2 + i * 5 + 1), slotInfo[i], new int[]{0});
        }
        reader.close();
        vars[0] = 0;
        vars[10] = 2;
        vars[1] = 0;
        vars[11] = 4;
        vars[2] = 0;
        vars[12] = 2;
        vars[3] = 0;
        vars[13] = 2;
        vars[4] = 0;
        vars[5] = 0;
        // vars[15] is the highest slot index. Selection wraps between 0 and this value.
        vars[15] = 1;
        scores = new short[1][14];
        vars[8] = 1;
        vars[6] = 1;
        vars[7] = 0;
        items = null;
        gameFlags = null;
        // Starts with only the first event flag set.
        events = new byte[]{1, 0, 0};
        byte[][] slotData = new byte[2][];
        for (int i = 0; i < slotData.length; i++) {
            // Reads each slot's +5 entry, passing slotInfo[i] as the buffer.
            slotData[i] = Resources.readBytes(reader.subReader(2 + i * 5 + 5), slotInfo[i], new int[]{0});
        }
        reader.close();
        previews = new byte[2][][];
        for (int i = 0; i < previews.length; i++) {
            // Each row is {frame, value, base frame} for two figures. Column 0 is advanced and
            // wrapped in updateAnimation.
            previews[i] = new byte[][]{{0, slotData[i][14], baseFrames[0][0], 0, slotData[i][19], baseFrames[6][0]},
                    {0, slotData[i][15], baseFrames[1][0], 0, slotData[i][20], baseFrames[7][0]},
                    {0, slotData[i][16], baseFrames[2][0], 0, slotData[i][17], baseFrames[4][0]}};
        }
        keys.setCode(settings[5]);
        nextStage();
    }

    private void handleMapInput(int[] input) {
        // vars[2] is the menu step. Step 0 picks a slot and step 1 picks an action, using vars[3].
        switch (vars[2]) {
            case 0:
                if ((input[0] & KeyInput.masks[6]) != 0) {
                    vars[2]++;
                    break;
                }
                if ((input[0] & KeyInput.masks[7]) != 0) {
                    // Backing out of slot choice returns to stage 11, which reloads the main menu.
                    stage = 11;
                    break;
                }
                // masks[1] and masks[2] move the slot cursor down and up, wrapping at both ends.
                if ((input[0] & KeyInput.masks[1]) != 0) {
                    vars[5]--;
                    if (vars[5] < 0) {
                        vars[5] = vars[15];
                    }
                    break;
                }
                if ((input[0] & KeyInput.masks[2]) != 0) {
                    vars[5]++;
                    if (vars[5] > vars[15]) {
                        vars[5] = 0;
                    }
                }
                break;
            case 1:
                // Actions are accepted only after the slide counter in updateAnimation reaches its
                // limit.
                if (vars[0] == vars[10]) {
                    if ((input[0] & KeyInput.masks[6]) != 0) {
                        vars[2]++;
                        break;
                    }
                    if ((input[0] & KeyInput.masks[7]) != 0) {
                        // Going back also resets the slide counter and the action cursor.
                        vars[2]--;
                        vars[0] = 0;
                        vars[3] = 0;
                        break;
                    }
                    if ((input[0] & KeyInput.masks[1]) != 0) {
                        vars[3]--;
                        if (vars[3] < 0) {
                            vars[3] = vars[13];
                        }
                        break;
                    }
                    if ((input[0] & KeyInput.masks[2]) != 0) {
                        vars[3]++;
                        if (vars[3] > vars[13]) {
                            vars[3] = 0;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void updateAnimation() {
        switch (vars[2]) {
            case 0:
                vars[1] += 2;
                if (vars[1] == vars[11]) {
                    vars[1] = 0;
                }
                vars[4]++;
                // The cursor frame wraps on the length of the last sequence.
                if (vars[4] == sequences[sequences.length - 1].length) {
                    vars[4] = 0;
                }
                vars[7]++;
                if (vars[7] == animations[vars[8]][vars[6]].length) {
                    vars[7] = 0;
                }
                break;
            case 1:
                // An occupied slot (first info byte nonzero) first runs the slide to vars[10]. An
                // empty slot skips straight to loading.
                if (slotInfo[vars[5]][0] != 0) {
                    if (vars[0] < vars[10]) {
                        vars[0]++;
                    }
                    break;
                }
                vars[2]++;
                break;
            case 2:
                if (slotInfo[vars[5]][0] != 0) {
                    // vars[3] 0 marks progress and continues, 1 calls loadRecords for the slot,
                    // and 2 returns to slot choice with the counters reset.
                    switch (vars[3]) {
                        case 0:
                            progress[1] = 1;
                            break;
                        case 1:
                            loadRecords(vars[5]);
                            break;
                        case 2:
                            vars[2] = 0;
                            vars[0] = 0;
                            vars[3] = 0;
                            break;
                        default:
                            break;
                    }
                }
                // vars[2] is cleared only by the return-to-choice branch, so every other path
                // loads the chosen slot's five entries and moves on.
                if (vars[2] != 0) {
                    slotInfo[vars[5]] = Resources.readBytes(reader.subReader(2 + vars[5] * 5 + 1), slotInfo[vars[5]],
                            new int[]{0});
                    slotMap = Resources.readTable(reader.subReader(2 + vars[5] * 5 + 2), slotMap, new int[]{0});
                    slotBytes = Resources.readBytes(reader.subReader(2 + vars[5] * 5 + 3), slotBytes, new int[]{0});
                    slotState = Resources.readTable(reader.subReader(2 + vars[5] * 5 + 4), slotState, new int[]{0});
                    setupState(reader.subReader(2 + vars[5] * 5 + 5), -1);
                    reader.close();
                    // Stored only after the whole slot has been read.
                    slot = (byte) vars[5];
                    nextStage();
                }
                break;
            default:
                break;
        }
        if (previews != null) {
            for (int i = 0; i < previews.length; i++) {
                for (int j = 0; j < previews[i].length; j++) {
                    previews[i][j][0]++;
                    // Each preview row j wraps on the length of sequence j.
                    if (previews[i][j][0] == sequences[j].length) {
                        previews[i][j][0] = 0;
                    }
                }
            }
            return;
        }
    }

    private void drawMap() {
        scene.drawSlotMenu(settings, sheet, slotInfo, effectImages, sequences, spriteImages, animations, scores,
                previews);
    }

    private void startPlay() {
        previews = null;
        images = null;
        clearCounters();
        stopInput();
        panelImages = new Image[5];
        scores = new short[1][14];
        vars[0] = 0;
        vars[10] = 5;
        // These are the five images of group 8, starting at image 136.
        vars[1] = 8;
        int i = vars[0];
        while (i < vars[10]) {
            panelImages[i] = getImage(imageOffsets[vars[1]] + vars[0]);
            i++;
            vars[0]++;
        }
        clearCounters();
        // Precedence makes this (0 + progress[1]) == 1 ? 8 : 0. A return visit, with progress[1]
        // already 1, starts the counter halfway at 8 of 16.
        vars[0] = 0 + progress[1] == 1 ? 8 : 0;
        vars[10] = 16;
        loadBeginText();
        // On the first pass, with progress[1] at 0, this uses the same derived code as loadSave.
        // For example, code 9 with settings[5] of 2 gives 9 / 3 + 2 = 5. Later passes use
        // settings[5] directly.
        keys.setCode(progress[1] == 0 ? (byte) (keys.getCode() / 3 + settings[5]) : settings[5]);
        // Set after the key code is chosen, so only the first call takes the derived branch.
        progress[1] = 1;
        sound.playTrack(0, settings[0]);
        nextStage();
    }
}
