/*
 * Runs the whole game as a state machine on gameState: each update routes the frame's keys to the
 * current state's handler, runs one step of that state's logic and paints it, and most states move
 * on by incrementing gameState. Start-up states load the settings and cache every image by id from
 * one archive; menu, save-slot, world-map, level-loading, play (state 22), results, game-over and
 * exit states follow. The counters array is shared scratch for whichever state is active. It is
 * cleared as most states begin and handed to the renderer after each step. During play, tick
 * updates bombs, fire, monsters, projectiles, carts, missiles, wind and the player against
 * blockedGrid, which refreshBoard rebuilds from the map layers and the bombs whenever boardDirty
 * is raised. Progress goes to a record store with two shared records and five per save slot, and a
 * second store keeps purchase data.
 */
package game.level;

import app.data.GameConstants;
import app.data.Resources;
import javax.microedition.lcdui.Image;

public class GameScreen implements GameConstants {
    /**
     * Bytes of record 2 of the second store, one per save slot. markBought sets the entry for
     * currentCell to 1. The pause screen's first entry and the offer after the last level are only
     * opened while this entry is still 0.
     */
    public byte[] cellFlags3;
    /**
     * Six stat values copied by saveStats(1) in statGroups order, so row i and column j of
     * statGroups sit at i * 2 + j. restoreState writes them back into playerState and sets this
     * field to null, so one snapshot is restored at most once.
     */
    int[] savedStats;
    /**
     * Each row pairs two actionLimits rows. An actionLimits row holds a cap and the playerState
     * index of a stat, so these three pairs name the six player stats that purchases raise and
     * that saveStats snapshots.
     */
    public int[][] statGroups = {{0, 6}, {1, 7}, {2, 4}};
    /**
     * Selection on the pause screen, kept between 0 and 1 by handlePlayInput. applyPurchase reads
     * it to choose between marking the slot bought (0) and raising stats (1).
     */
    public int cursor = 0;
    /**
     * Set after the first time the lives run out and overlay 3 is opened. If the lives run out
     * again while it is still set, the game-over event is raised instead. saveStats clears it, and
     * so does every level load.
     */
    boolean dirty = false;
    /**
     * Overlay screen. While canvas.isBusy() is true it receives the input, step and paint calls in
     * place of the current state, so no state handler runs.
     */
    GameCanvas canvas;
    /**
     * Second record file, opened in openStore. Its record 1 is copied into buffer and its record 2
     * into cellFlags3, and both are written back through this store.
     */
    RecordFile store;
    /**
     * Contents of record 1 of the second store. The world map looks up the code of a destination
     * cell here with Resources.indexOfByte; a hit opens overlay 0 instead of moving, and
     * consumePurchase later zeroes the matched entry.
     */
    byte[] buffer;
    /**
     * Index into buffer found by the last world-map lookup; consumePurchase clears the entry at
     * this index.
     */
    int bufferPos;
    /**
     * One frame counter per itemFrames row except the last two. The first handleMenuInput call
     * only allocates it; later calls advance each counter and wrap it at its row's length.
     */
    byte[] animationFrame;
    // new.png for the new screen, or the preview of the game chosen on the recommendations page
    Image promoImage;
    /**
     * Music player; every play call passes settings[0] along with the track number.
     */
    MusicPlayer sound;
    /**
     * Two bytes for the tutorial picture: index 0 is the itemFrames row shown and index 1 the
     * frame within it, wrapped by advanceTutorialAnim. It exists only for levels 0 and 1, where
     * loadLevel creates it.
     */
    byte[] tutorialAnim;
    /**
     * Created in loadLevel for levels below 2. handlePlayInput reads its index to decide which
     * keys count, and checkLevelEnd ends a tutorial level once it reports done.
     */
    SequenceTracker tutorial;
    /**
     * Main save store. Record 1 holds the settings, record 2 the high-score table, and save slot i
     * uses records 2 + i * 5 + 1 to 2 + i * 5 + 5 for the summary, map flags, cards, position
     * table and player record. Each read or write here is followed by close().
     */
    RecordFile saveStore;
    GameInput input;
    /**
     * Receives every draw call and, after each step, the counters array.
     */
    public GameScene renderer;
    /**
     * Images for whichever screen outside play is active. Each state that needs its own images
     * replaces the array, and many states set it to null to free the previous set.
     */
    private Image[] screenImages;
    /**
     * Per-state scratch values. Many states use index k as a value and k + 10 as its limit, for
     * example counters[0] running up to counters[10]. clearCounters zeroes all thirty as a state
     * begins.
     */
    private int[] counters = new int[30];
    /**
     * Starts at 5, carousel loading, so states 1 to 4 are not entered from the start.
     */
    public int gameState = 5;
    /**
     * Menu depth. [0] is the target of the opened top-level entry (0 while at the top) and [1] the
     * target of the opened entry inside it (0 when none). Both are replaced with fresh zeros
     * whenever a menu opens.
     */
    byte[] buttonState;
    /**
     * One cursor per menu level: [0] at the top level, [1] inside an opened entry, [2] the screen
     * shown inside a help page.
     */
    byte[] menuCursor;
    /**
     * Settings record bytes. Index 0 is the sound value passed to every play call. Index 1 feeds
     * monster bomb reach, the item chance, item eating and the one-hit rule. Index 4 selects the
     * text set of loaded strings and index 5 the key page. The options page edits settings[n] for
     * cursor n directly.
     */
    byte[] settings;
    /**
     * [0] is the overlay during play (0 playing, 1 in-game menu, 2 pause screen). [1] becomes 1
     * after the first world-map visit, which changes the key page and the starting point of the
     * map intro.
     */
    byte[] eventFlags;
    // first image id of each group in the "image" archive; a group ends where the next one starts,
    // and the last entry is the total count
    short[] imageOffsets = {0, 23, 27, 63, 77, 99, 104, 114, 136, 141, 159, 165, 173, 179, 184, 187, 189, 193, 200, 209,
            217, 222, 228, 230, 233};
    /**
     * Raw archive bytes per image group, read on first use by loadImage(int, int) and released
     * once the group's last id has been built.
     */
    byte[][] imageGroupData = new byte[imageOffsets.length - 1][];
    /**
     * Bytes of "color.date", read when a recoloured variant is built and released again right
     * after the copy.
     */
    byte[] paletteData;
    // image ids that have a recoloured variant, and the mapped level that shows the variant
    short[][] paletteImages = {{200, 201, 209, 210, 217}, {15, 15, 20, 20, 32}};
    /**
     * Cache of every image by id, sized by beginImageLoading. Ids at or past the last imageOffsets
     * entry hold the variants listed in paletteImages, in that table's order; getImage reads from
     * here.
     */
    Image[] images;
    Image sheetImage;
    /**
     * Eighteen interface images from group 9, loaded once by loadMenuAssets and kept across every
     * later state.
     */
    Image[] uiImages;
    String[][] helpText; // 帮助信息
    String[] aboutText; // 关于信息
    /**
     * Chosen save slot, 0 or 1. It selects which records saves go to, which cellFlags3 entry
     * applies and which slotInfo row is updated.
     */
    public byte currentCell;
    /**
     * Per-slot summary record. saveGame writes the number of cleared levels to byte 0 and the
     * number of cards found to byte 1; the slot menu treats a slot whose byte 0 is 0 as empty.
     */
    byte[][] slotInfo;
    /**
     * Per scenery entry, element 0 picks the image. On the world map and in the ending the last
     * five entries swap it between 11 and 12.
     */
    short[][] sceneryLayout;
    /**
     * Per scenery entry, element 0 is the speed and element 1 the scroll position, kept by the %
     * 352 steps within plus or minus 352.
     */
    short[][] sceneryScroll;
    /**
     * Fourteen scenery images from group 3.
     */
    Image[] sceneryImages;
    /**
     * Five level icons for the world map, from group 8.
     */
    Image[] levelIcons;
    /**
     * Lines of the story shown on the world map or in the ending; the loaders put its page count
     * into counters[14].
     */
    String[] storyText;
    /**
     * World-map grid from slot record +2, indexed [row][column]. A move needs the cell one step
     * away to be 0 and lands two cells away, on a cell holding a level code that saveGame negates
     * once it is cleared. flagData[1][1] and flagData[2][1] are also read as flags by setupState,
     * saveGame and isPuzzleSolved.
     */
    private byte[][] flagData;
    /**
     * Two rows of {column, row, level code}. Row 1 is the player's current map cell and its level,
     * row 0 the cell before the last move. toMappedLevel(actionTable[1][2]) selects the level data
     * throughout the class.
     */
    private byte[][] actionTable;
    /**
     * Card list from slot record +3. An entry equal to a mapped level means that level holds a
     * card. The entry is negated when the card is found, so negative entries count as found.
     */
    private byte[] cards;
    String[] stageInfo;
    /**
     * Three rows for the stat display, each {frame, value, cap, frame, value, cap} for two stats.
     * updateIndicators refreshes the frames and values every tick.
     */
    byte[][] indicators;
    /**
     * Per save slot, three rows with the indicators layout, built from the slot's stored player
     * record for the slot menu.
     */
    byte[][][] previews;
    /**
     * Map header per layer. Entries 6 and 7 of layer 0 are the number of
     * columns and rows of the map.
     */
    byte[][] mapHeader;
    // Tile attributes per layer, four bytes per tile; the first one is the
    // tile's kind
    byte[][] tileAttributes;
    // Per layer, the tileAttributes record of each cell (row by row), negative for none
    byte[][] cellTypes;
    /**
     * {counter, period} for flipTileFrames. With period 2 the counter goes 0, 1, 2 and the flip
     * happens on every third tick.
     */
    byte[] tileFlipTimer = {
        0, 2
    };
    /**
     * [0] holds "map_pdat" (map layouts) and [1] "map_edat" (monster spawns). Each is read whole
     * when needed and set to null once one level's slice has been copied out.
     */
    byte[][] mapPacks=new byte[2][];
    /**
     * [0] holds the 23 tile images of layer 0 and [1] the 4 of layer 1.
     */
    Image[][] tileImages;
    /**
     * One row of 14 shorts per layer, in the layout given at updateViewports. The slot menu and
     * world map use one row, levels use two.
     */
    short[][] viewports;
    /**
     * Thirty-six player images from group 2, indexed by the entries of playerFrames.
     */
    Image[] playerImages;
    // Animation frame lists indexed by direction and state
    byte[][][] playerFrames;
    /**
     * Items as {kind, column, row, state, frame, visible}. State 1 waits under fire, 0 lies out
     * and can be collected, and -1 is removed on the next updateItems.
     */
    ActorList items;
    Image[] itemImages;
    /**
     * Frame lists per item kind. Menus, indicators, previews and the tutorial also animate through
     * rows of this table.
     */
    byte[][] itemFrames;
    /**
     * [0] holds level boundaries for Resources.findSegment and [1] the drop count of each segment;
     * planItemDrops sizes itemDrops from it.
     */
    short[][] dropCounts;
    /**
     * Rows of {cap, playerState index}. Row k belongs to item kind k in collectItem, and
     * statGroups names rows of it.
     */
    byte[][] actionLimits;
    /**
     * [0] is the item budget that spawnRandomItem spends in mode 1; the entries after it hold the
     * share planned for each step.
     */
    byte[] itemDrops;
    // Bombs and their explosions
    ActorList bombs;
    /**
     * Five bomb images from group 5.
     */
    Image[] bombImages;
    /**
     * Frame lists indexed by bomb type modulo 20; advanceFrame wraps bomb[9] at the list's length.
     */
    byte[][] bombFrames;
    // Fire on the map by row and column: {fire animation or -1, frame}
    byte[][][] fireGrid;
    /**
     * Frame list per fire animation; advanceFire clears a fire cell once its frame count reaches
     * the list length.
     */
    byte[][] fireFrames;
    /**
     * Cells to redraw this tick as {column, row, layer}. advanceFire replaces it with an empty
     * list at the start of each play tick and the renderer receives it.
     */
    ActorList redrawCells;
    /**
     * Ten fire images from group 6.
     */
    Image[] fireImages;
    /**
     * Player data: cell column and row at indexes 0 and 1, offset inside
     * the cell at 2 and 3; four-byte counters start at index 21.
     */
    byte[] playerState;
    /**
     * Indexed [row][column][9]. Element 0 is the cell's kind: -1 free, 0 to 2 from terrain tiles,
     * 3 or 4 from bombs. Elements 1 to 8 are row bitmasks of the 2-pixel sub-cells a bomb covers.
     * refreshBoard rebuilds it, and scanEdge and canMoveTo read it.
     */
    byte[][][] blockedGrid;
    /**
     * [0] requests a rebuild of the terrain kinds of blockedGrid and [1] a rebuild of the bomb
     * kinds; refreshBoard clears each flag as it rebuilds.
     */
    byte[] boardDirty;
    /**
     * Level-end events: [0] won, [1] time ran out, [2] out of lives. updateSequence turns them
     * into states 23 (save), 19 (reload the level) and 25 (game over).
     */
    byte[] events;
    /**
     * [0] level kind (0, 1 or 2), [1] countdown in ticks for kind 1, [2] the win test and [3] the
     * tile record it uses, [4] which boss text set was loaded.
     */
    int[] levelRules;
    /**
     * Two rows of eleven digit images from group 7.
     */
    Image[][] digitImages;
    // Images of monster kinds 0 to 5
    Image[][] monsterImages;
    /**
     * Monsters as byte arrays: [0] kind, [1] column, [2] row, then the kind's template copied from
     * index 3, which supplies the offsets, facing [5], state [6], frame [7], health [8], timers
     * [9] to [11], width [12] and height [13]; twenty path slots follow the template.
     */
    ActorList monsters;
    /**
     * Initial bytes per monster kind, copied into each new monster from index 3.
     */
    byte[][] templates;
    /**
     * Frame lists by [kind][state]; a state's frame wraps at its list's length.
     */
    byte[][][] monsterFrames;
    // Images of the level's big monster or boss (kinds 6 to 13)
    Image[] bossImages;
    // Score added per monster kind
    short[] monsterScores;
    /**
     * By [kind][state - 1], the five-entry mask of blockedGrid kinds a monster ignores in scanEdge
     * and PathFinder.
     */
    byte[][][] passableKinds;
    /**
     * By [kind][state - 1], the most pixels a monster moves in one tick.
     */
    byte[][] monsterSpeeds;
    // Rail carts; a cart at column [3] and row [4] blocks the way while [1] is 1
    int[][] carts;
    /**
     * {phase, direction, timer}. Phase 0 blows in direction wind[1] while the timer runs down, and
     * phase 1 is calm. Null outside kind 1 levels, which the wind code checks.
     */
    int[] wind;
    /**
     * Ten rows of {state, delay, direction, frame, visible, x, y}. State -1 marks a free row, 0
     * waits out the delay and 1 moves.
     */
    int[][] windParticles;
    /**
     * Rows of {cell index, column, row, state, timer or frame, target row}. States run 0 waiting,
     * 1 armed, 2 rising, 3 paused and 4 falling.
     */
    int[][] missiles;
    /**
     * Frame list for rising missiles; updateMissiles wraps their frame at its length.
     */
    byte[] missileFrames;
    /**
     * Rows of {cell index, state, timer}: state 0 counts down, 1 is armed and 2 is triggered.
     */
    int[][] bombSpawners;
    /**
     * Seven hazard images from group 17.
     */
    Image[] hazardImages;
    /**
     * Entries {kind, state, frame, x, y, direction, visible, trajectory step} in pixels. State -1
     * is removed on the next stepProjectiles.
     */
    Actor projectiles;
    /**
     * Frame lists by [kind][state] for projectiles.
     */
    byte[][][] projectileFrames;
    /**
     * Per heading, a list of {dx, dy} steps for projectile kinds 2 and 3; headings above 6 reuse
     * heading 12 - h with x mirrored.
     */
    byte[][][] trajectories;
    int[] bossPortraits = {2, 0};
    String[] bossText;
    /**
     * Entries made by spawnBurst when a boss dies. A dying boss stays in state 4 until every entry
     * is gone.
     */
    Actor bossBurst;
    /**
     * Marks {index, x, y} added when burst debris of kinds 4 and 5 reaches phase 2.
     */
    Actor burstMarks;
    byte[] burstMarkFrames;
    byte[][][] burstFrames;
    /**
     * Rows of {layer, index, sort key} built every tick by buildDrawOrder: layer 0 is the player,
     * 1 missiles, 2 monsters, 3 projectiles.
     */
    int[][] drawOrder;
    /**
     * Six results values: kill score, item points, time bonus, death penalty, total score and
     * lives.
     */
    int[] scoreTally;
    /**
     * High-score rows: bytes 0 to 2 are name letters as alphabet indexes and bytes 3 to 6 a
     * big-endian score, kept highest first by insertRecord.
     */
    byte[][] recordSlots;
    /**
     * Twenty-seven characters; name letters cycle through indexes 0 to 26, where 26 is the space.
     */
    String alphabet = "abcdefghijklmnopqrstuvwxyz ";
    /**
     * Rows read by loadDataTables; drawGameOver receives them and stepGameOver cycles counters[7]
     * through their count.
     */
    byte[][] gameOverPath;
    /**
     * Three game-over images from group 23, loaded once by beginGameOver.
     */
    Image[] gameOverImages;
    byte[] events1;

    /**
     * The canvas is created first and loadDataTables runs before any state reads a frame table.
     * loadRecords(-1) only seeds an empty save store without resetting any slot, and openStore
     * loads the two purchase records.
     */
    public GameScreen(GameScene scene) {
        canvas = new GameCanvas(this);
        this.renderer = scene;
        loadDataTables();
        input = new GameInput("game.key", 163);
        sound = new MusicPlayer();
        loadRecords(-1);
        openStore();
        events1 = new byte[1];
    }

    /**
     * One frame: keys are routed first, the input is flushed, then the state steps and paints.
     */
    public void update() {
        input.poll();
        processInput();
        input.flush();
        step();
        paint();
        if (canvas != null && canvas.shownFrame != canvas.frame) {
            canvas.shownFrame = canvas.frame;
        }
    }

    /**
     * keys[0] holds the keys pressed this frame and keys[1] the keys held, as bit masks tested
     * against GameInput.keyMasks.
     */
    private void processInput() {
        int[] keys = {this.input.getPressed(), this.input.getHeld()};
        // Events are cleared once read so the same press is not handled twice.
        this.input.clearEvents();
        // While the overlay is busy it takes every key and no state handler runs.
        if (canvas.isBusy()) {
            canvas.handleInput(keys);
            return;
        }
        // Play (state 22) is tested before the switch; states without a handler ignore keys.
        if (gameState == 22) {
            handlePlayInput(keys);
        } else {
            switch (gameState) {
                case 2:
                    skipToEnd(keys);
                    break;
                case 8:
                    handleSoundChoice(keys);
                    break;
                case 12:
                    handleMainMenuInput(keys);
                    break;
                case 16:
                    handleSlotMenuInput(keys);
                    break;
                case 18:
                    handleWorldMapInput(keys);
                    break;
                case 21:
                    handleStageIntroInput(keys);
                    break;
                case 24:
                    dispatchInput(keys);
                    break;
                case 26:
                    handleGameOverInput(keys);
                    break;
                case 28:
                    handleNewScreenInput(keys);
                    break;
                default:
                    break;
            }
        }
    }

    public void pressKey(int key) {
        input.press(key);
    }

    public void releaseKey(int key) {
        int action = input.getAction(key);
        input.release(key);
        // Releasing a direction key (actions 1..4) flushes pending input. During play (state 22)
        // this happens only while the player's state, playerState[5], is not 0.
        if (action >= 1 && action <= 4 && (gameState != 22 || playerState[5] != 0)) {
            input.flush();
        }
    }

    /**
     * Runs the current state's logic once; while the overlay is busy only the overlay ticks.
     */
    private void step() {
        if (canvas.isBusy()) {
            canvas.tick();
            return;
        }
        if (gameState == 22) {
            tick();
        } else {
            switch (gameState) {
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
                    holdLogos();
                    break;
                case 5:
                    beginCarouselLoading();
                    break;
                case 6:
                    advanceCarouselLoading();
                    break;
                case 7:
                    loadSettings();
                    break;
                case 8:
                    finishSoundChoice();
                    break;
                case 9:
                    beginImageLoading();
                    break;
                case 10:
                    loadStep();
                    break;
                case 11:
                    loadMenuAssets();
                    break;
                case 12:
                    animateMainMenu();
                    break;
                case 13:
                    allocateGameImages();
                    break;
                case 14:
                    loadImagesChunk();
                    break;
                case 15:
                    loadSlotMenu();
                    break;
                case 16:
                    updateSlotMenu();
                    break;
                case 17:
                    beginWorldMap();
                    break;
                case 18:
                    updateWorldMap();
                    break;
                case 19:
                    beginLevelLoad();
                    break;
                case 20:
                    // The level loaded is the mapped form (1 to 40) of the current level code; for
                    // example code 95 loads level 15.
                    loadLevelStep(toMappedLevel(actionTable[1][2]));
                    break;
                case 21:
                    updateStageIntro();
                    break;
                case 23:
                    saveGame();
                    break;
                case 24:
                    stepResults();
                    break;
                case 25:
                    beginGameOver();
                    break;
                case 26:
                    stepGameOver();
                    break;
                case 27:
                    beginNewScreen();
                    break;
                case 28:
                    advanceNewScreen();
                    break;
                case 29:
                    stopMusic();
                    break;
                case 30:
                    waitForExit();
                    break;
                default:
                    break;
            }
        }
        // Not reached while the overlay is busy, because of the early return.
        renderer.setState(counters);
    }

    /**
     * Draws the current state. Some states use their paint slot for a one-time renderer call
     * (enterMenu, enterWorldMap, enterSaving, enterGameOver) instead of drawing.
     */
    public void paint() {
        if (canvas.isBusy()) {
            canvas.render();
            return;
        }
        if (gameState == 22) {
            drawScene();
        } else {
            switch (gameState) {
                case 2:
                    drawNotice();
                    break;
                case 4:
                    drawLogos();
                    break;
                case 6:
                    drawCarouselLoading();
                    break;
                case 8:
                    drawSoundPrompt();
                    break;
                case 10:
                    drawImageLoading();
                    break;
                case 11:
                    enterMenu();
                    break;
                case 12:
                    drawMainMenu();
                    break;
                case 14:
                    drawGameImageLoading();
                    break;
                case 16:
                    drawSlotMenu();
                    break;
                case 17:
                    enterWorldMap();
                    break;
                case 18:
                    drawWorldMap();
                    break;
                case 20:
                    drawLevelLoading();
                    break;
                case 21:
                    drawStageIntro();
                    break;
                case 23:
                    enterSaving();
                    break;
                case 24:
                    drawResults();
                    break;
                case 25:
                    enterGameOver();
                    break;
                case 26:
                    drawGameOver();
                    break;
                case 28:
                    drawNewScreen();
                    break;
                case 30:
                    // Exiting happens here once stopMusic has moved the game to state 30.
                    exitGame();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * counters[0] counts up to the limit in counters[10]. Thirty ticks pass before the next stage.
     */
    private void beginSplash() {
        clearCounters();
        stopInput();
        counters[0] = 0;
        counters[10] = 30;
        nextStage();
    }

    /**
     * Any key pressed this frame sets the counter to its limit, so the next tickCounter call
     * advances the stage.
     */
    private void skipToEnd(int[] keys) {
        if (keys[0] != 0) {
            counters[0] = counters[10];
        }
    }

    /**
     * Counts once per tick; the call after the limit is reached advances, so a limit of 30
     * advances on the 31st call.
     */
    private void tickCounter() {
        if (counters[0] < counters[10]) {
            counters[0]++;
        } else {
            nextStage();
        }
    }

    private void drawNotice() {
        renderer.drawNotice();
    }

    /**
     * Loads logo0.png to logo2.png and sets a 25-tick hold for holdLogos.
     */
    private void loadLogos() {
        screenImages = null;
        screenImages = new Image[3];
        for (int i = 0; i < screenImages.length; i++) {
            screenImages[i] = loadImage(new StringBuffer().append("logo").append(i).append(".png").toString());
        }
        clearCounters();
        stopInput();
        counters[0] = 0;
        counters[10] = 25;
        nextStage();
    }

    /**
     * Same count-then-advance pattern as tickCounter, without a key to skip it.
     */
    private void holdLogos() {
        if (counters[0] < counters[10]) {
            counters[0]++;
        } else {
            nextStage();
        }
    }

    private void drawLogos() {
        renderer.drawLogos(screenImages);
    }

    /**
     * Loads the two carousel frames and starts a 24-tick run through advanceCarouselLoading.
     */
    private void beginCarouselLoading() {
        loadFrameImages();
        clearCounters();
        stopInput();
        counters[0] = 0;
        // 48 is even, so the step of 2 in advanceCarouselLoading lands on the limit exactly after 24 ticks.
        counters[10] = 48;
        nextStage();
    }

    private void advanceCarouselLoading() {
        if (counters[0] < counters[10]) {
            counters[0] += 2;
        } else {
            gameState = 60;
        }
    }

    private void drawCarouselLoading() {
        renderer.drawCarouselLoading(screenImages);
    }

    /**
     * Reads the settings record and picks the key page used by the sound prompt.
     */
    private void loadSettings() {
        clearCounters();
        stopInput();
        // Record 1 of the save store holds the settings. settings[5] selects the key page below, and
        // settings[0] holds the sound choice.
        settings = Resources.readBytes(saveStore.subReader(1), settings, new int[]{0});
        // The store is closed after every read, as everywhere else in the class.
        saveStore.close();
        // The key page becomes the number of key pages divided by 3, plus settings[5].
        input.setPage((byte) (input.getPageCount() / 3 + settings[5]));
        nextStage();
    }

    private void handleSoundChoice(int[] keys) {
        // keyMasks[6] turns sound on (value 3) and keyMasks[7] turns it off (value 0). The record is
        // rewritten only when the value actually changes.
        if ((keys[0] & GameInput.keyMasks[6]) != 0) {
            if (settings[0] == 0) {
                settings[0] = 3;
                writeRecord(1, Resources.prefixLength(settings));
            }
            // Tells finishSoundChoice to advance on the next step.
            counters[0] = 1;
        } else if ((keys[0] & GameInput.keyMasks[7]) != 0) {
            if (settings[0] != 0) {
                settings[0] = 0;
                writeRecord(1, Resources.prefixLength(settings));
            }
            counters[0] = 1;
        }
    }

    private void finishSoundChoice() {
        // The stage waits until handleSoundChoice records a choice.
        if (counters[0] == 1) {
            nextStage();
        }
    }

    private void drawSoundPrompt() {
        renderer.drawSoundPrompt(settings);
    }

    /**
     * Builds the main menu: drops play-time assets, reloads the score table and texts, loads the
     * interface, digit and item images only when missing, then sets the intro limits for
     * animateMainMenu and starts track 0.
     */
    private void loadMenuAssets() {
        actionTable = null;
        gameOverImages = null;
        promoImage = null;
        tileImages = null;
        playerImages = null;
        itemImages = null;
        bombImages = null;
        fireImages = null;
        digitImages = null;
        screenImages = null;
        helpText = null;
        buttonState = new byte[2];
        menuCursor = new byte[3];
        // The score table is save record 2; readByteTable2 gets a fresh position cursor {0}.
        recordSlots = Resources.readByteTable2(saveStore.subReader(2), recordSlots, new int[]{0});
        saveStore.close();
        loadHelpText();
        loadAboutText();
        eventFlags = new byte[2];
        // uiImages survive across menus, so this load happens once per run.
        if (null == uiImages) {
            counters[0] = 0;
            counters[10] = 18;
            uiImages = new Image[counters[10]];
            counters[1] = 9;
            int i = counters[0];
            while (i < counters[10]) {
                // imageOffsets[9] is the first id of group 9, so the loop fetches ids
                // imageOffsets[9] to imageOffsets[9] + 17.
                uiImages[i] = getImage(imageOffsets[counters[1]] + counters[0]);
                i++;
                counters[0]++;
            }
        }
        if (digitImages == null) {
            digitImages = new Image[2][];
            digitImages[0] = new Image[11];
            digitImages[1] = new Image[11];
            counters[0] = 0;
            counters[1] = 7;
            // The count is the size of group 7: imageOffsets[8] - imageOffsets[7] = 136 - 114 =
            // 22.
            counters[10] = imageOffsets[counters[1] + 1] - imageOffsets[counters[1]];
            int i = counters[0];
            while (i < counters[10]) {
                // The first eleven images go to row 0 and the rest to row 1; for example image 13
                // lands in digitImages[1][2].
                digitImages[counters[0] >= digitImages[0].length ? 1 : 0][counters[0] >= digitImages[0].length
                        ? counters[0] - digitImages[0].length : counters[0]] = getImage(imageOffsets[counters[1]] + counters[0]);
                i++;
                counters[0]++;
            }
        }
        if (itemImages == null) {
            counters[0] = 0;
            counters[1] = 4;
            // Group 4 spans ids 77 to 98, so 22 item images.
            counters[10] = imageOffsets[counters[1] + 1] - imageOffsets[counters[1]];
            itemImages = new Image[counters[10]];
            int i = counters[0];
            while (i < counters[10]) {
                itemImages[counters[0]] = getImage(imageOffsets[counters[1]] + counters[0]);
                i++;
                counters[0]++;
            }
        }
        counters[0] = 0;
        counters[10] = 6;
        counters[1] = 10;
        // Six screen images from group 10, ids 159 to 164.
        screenImages = new Image[counters[10]];
        int i = counters[0];
        while (i < counters[10]) {
            screenImages[i] = getImage(imageOffsets[counters[1]] + counters[0]);
            i++;
            counters[0]++;
        }
        // Starts with new0.png; moving the cursor on menu page 4 loads new<n>.png for cursor n.
        promoImage = loadImage("new0.png");
        clearCounters();
        stopInput();
        // These are the limits for animateMainMenu. Phase 0 runs counters[0] up to 14, phase 1 runs
        // counters[4] up to 7, counters[1] cycles by 2 below 4, and counters[2] and counters[3] toggle with a
        // period of 2.
        counters[0] = 0;
        counters[10] = 14;
        counters[1] = 0;
        counters[11] = 4;
        counters[2] = 0;
        counters[12] = 2;
        counters[3] = 0;
        counters[13] = 2;
        counters[4] = 0;
        counters[14] = 7;
        counters[5] = 0;
        // The menu uses settings[5] itself as the key page.
        input.setPage(settings[5]);
        // Track 0 plays with the stored sound value.
        sound.playTrack(0, settings[0]);
        nextStage();
    }

    private void enterMenu() {
        renderer.enterMenu();
    }

    private void enterWorldMap() {
        renderer.enterWorldMap();
    }

    private void enterSaving() {
        renderer.enterSaving();
    }

    private void enterGameOver() {
        renderer.enterGameOver();
    }

    /**
     * Keys are ignored until the intro reaches phase 2.
     */
    private void handleMainMenuInput(int[] keys) {
        if (counters[5] == 2) {
            handleMenuInput(keys, 0);
        }
    }

    /**
     * Runs the menu intro. The two blink counters, counters[2] and counters[3], only start once
     * counters[0] reaches 6.
     */
    private void animateMainMenu() {
        if (counters[0] >= 6) {
            counters[2]++;
            if (counters[2] == counters[12]) {
                counters[2] = 0;
            }
            counters[3]++;
            if (counters[3] == counters[13]) {
                counters[3] = 0;
            }
        }
        // counters[5] is the intro phase. Phase 0 counts to counters[10], phase 1 counts to counters[14], and
        // phase 2 loops indefinitely.
        switch (counters[5]) {
            case 0:
                counters[0]++;
                if (counters[0] == counters[10]) {
                    counters[5] = 1;
                }
                break;
            case 1:
                counters[4]++;
                if (counters[4] == counters[14]) {
                    counters[5] = 2;
                }
                break;
            case 2:
                counters[1] += 2;
                if (counters[1] == counters[11]) {
                    counters[1] = 0;
                }
                break;
            default:
                break;
        }
    }

    private void drawMainMenu() {
        renderer.drawMainMenu(screenImages, buttonState, menuCursor, settings, uiImages, helpText, aboutText, recordSlots, digitImages,
                alphabet, promoImage, itemImages, animationFrame, itemFrames);
    }

    /**
     * Prepares the level image arrays and a 136-image run. In the order loadImagesChunk fills
     * them, the arrays match groups 0 to 7 exactly: 23 and 4 tiles, 36 player, 14 scenery, 22
     * item, 5 bomb, 10 fire and 22 digit images.
     */
    private void allocateGameImages() {
        aboutText = null;
        screenImages = null;
        promoImage = null;
        clearCounters();
        stopInput();
        // The sizes must sum to 136, the limit in counters[10], for loadImagesChunk to fill
        // everything.
        tileImages = new Image[2][];
        tileImages[0] = new Image[23];
        tileImages[1] = new Image[4];
        sceneryImages = new Image[14];
        playerImages = new Image[36];
        itemImages = new Image[22];
        bombImages = new Image[5];
        fireImages = new Image[10];
        // The menu's digit arrays are replaced so this run refills them from group 7.
        digitImages = null;
        digitImages = new Image[2][];
        digitImages[0] = new Image[11];
        digitImages[1] = new Image[11];
        counters[0] = 0;
        counters[10] = 136;
        counters[1] = 0;
        nextStage();
    }

    // Loads the level images twenty per call, filling each array in turn.
    private void loadImagesChunk() {
        // counters[1] is 0, so every id is imageOffsets[0] + counters[0], that is ids 0 to 135 in
        // order; counters[0] and i advance together.
        if (counters[0] < counters[10]) {
            for (int i = counters[0]; i < counters[10]; i++) {
                // Each branch subtracts the sizes of the arrays before it. For example counters[0]
                // = 30 fails the first test (30 >= 23) and the second (7 >= 4), and lands in
                // playerImages[3].
                if (counters[0] < tileImages[0].length) {
                    tileImages[0][counters[0]] = getImage(imageOffsets[counters[1]] + counters[0]);
                } else if (counters[0] - tileImages[0].length < tileImages[1].length) {
                    tileImages[1][counters[0] - tileImages[0].length] = getImage(imageOffsets[counters[1]] + counters[0]);
                } else if (counters[0] - tileImages[0].length - tileImages[1].length < playerImages.length) {
                    playerImages[counters[0] - tileImages[0].length - tileImages[1].length] = getImage(imageOffsets[counters[1]]
                            + counters[0]);
                } else if (counters[0] - tileImages[0].length - tileImages[1].length - playerImages.length
                        < sceneryImages.length) {
                    sceneryImages[counters[0] - tileImages[0].length - tileImages[1].length - playerImages.length] = getImage(
                            imageOffsets[counters[1]] + counters[0]);
                } else if (counters[0] - tileImages[0].length - tileImages[1].length - playerImages.length
                        - sceneryImages.length < itemImages.length) {
                    itemImages[counters[0] - tileImages[0].length - tileImages[1].length - playerImages.length
                            - sceneryImages.length] = getImage(imageOffsets[counters[1]] + counters[0]);
                } else if (counters[0] - tileImages[0].length - tileImages[1].length - playerImages.length
                        - sceneryImages.length - itemImages.length < bombImages.length) {
                    bombImages[counters[0] - tileImages[0].length - tileImages[1].length - playerImages.length
                            - sceneryImages.length - itemImages.length] = getImage(imageOffsets[counters[1]] + counters[0]);
                } else if (counters[0] - tileImages[0].length - tileImages[1].length - playerImages.length
                        - sceneryImages.length - itemImages.length - bombImages.length < fireImages.length) {
                    fireImages[counters[0] - tileImages[0].length - tileImages[1].length - playerImages.length
                            - sceneryImages.length - itemImages.length - bombImages.length] = getImage(
                            imageOffsets[counters[1]] + counters[0]);
                } else if (counters[0] - tileImages[0].length - tileImages[1].length - playerImages.length
                        - sceneryImages.length - itemImages.length - bombImages.length - fireImages.length
                        < digitImages[0].length) {
                    digitImages[0][counters[0] - tileImages[0].length - tileImages[1].length - playerImages.length
                            - sceneryImages.length - itemImages.length - bombImages.length
                            - fireImages.length] = getImage(imageOffsets[counters[1]] + counters[0]);
                } else if (counters[0] - tileImages[0].length - tileImages[1].length - playerImages.length
                        - sceneryImages.length - itemImages.length - bombImages.length - fireImages.length
                        - digitImages[0].length < digitImages[1].length) {
                    digitImages[1][counters[0] - tileImages[0].length - tileImages[1].length - playerImages.length
                            - sceneryImages.length - itemImages.length - bombImages.length - fireImages.length
                            - digitImages[0].length] = getImage(imageOffsets[counters[1]] + counters[0]);
                }
                counters[0]++;
                // Pauses after each multiple of twenty. For 136 images, six calls stop at 20, 40 …
                // 120, the seventh loads 120..135, and only the eighth call, with counters[0] ==
                // counters[10], reaches nextStage.
                if (counters[0] % 20 == 0) {
                    return;
                }
            }
            return;
        }
        nextStage();
    }

    private void drawGameImageLoading() {
        renderer.drawGameImageLoading(screenImages);
    }

    /**
     * Reads both slots' summaries and stored player records for the slot menu and resets the
     * per-run state, so the chosen slot is loaded fresh.
     */
    private void loadSlotMenu() {
        clearCounters();
        stopInput();
        slotInfo = new byte[2][];
        currentCell = 0;
        for (int i = 0; i < slotInfo.length; i++) {
            // Slot i has its entries at save store records 2 + i * 5 + 1 through 2 + i * 5 + 5. Its
            // info is at +1.
            slotInfo[i] = Resources.readBytes(saveStore.subReader(2 + i * 5 + 1), slotInfo[i], new int[]{0});
        }
        saveStore.close();
        counters[0] = 0;
        counters[10] = 2;
        counters[1] = 0;
        counters[11] = 4;
        counters[2] = 0;
        counters[12] = 2;
        counters[3] = 0;
        counters[13] = 2;
        counters[4] = 0;
        counters[5] = 0;
        // counters[15] is the highest slot index. Selection wraps between 0 and this value.
        counters[15] = 1;
        // The slot menu uses a single viewport row.
        viewports = new short[1][14];
        // counters[8] and counters[6] pick the playerFrames row and state of the walking figure,
        // and counters[7] is its frame.
        counters[8] = 1;
        counters[6] = 1;
        counters[7] = 0;
        indicators = null;
        // playerState is null here, so the next setupState call copies the chosen slot's record
        // instead of resetting fields.
        playerState = null;
        // events[0] = 1 makes the next beginLevelLoad reset position and scores through setupState
        // reason 0.
        events = new byte[]{1, 0, 0};
        byte[][] slotData = new byte[2][];
        for (int i = 0; i < slotData.length; i++) {
            // Record +5 of each slot is the stored player record; the previews read stat bytes 14
            // to 20 from it.
            slotData[i] = Resources.readBytes(saveStore.subReader(2 + i * 5 + 5), slotInfo[i], new int[]{0});
        }
        saveStore.close();
        previews = new byte[2][][];
        for (int i = 0; i < previews.length; i++) {
            // Each row is {frame, value, base frame} for two figures. Column 0 is advanced and
            // wrapped in updateSlotMenu.
            previews[i] = new byte[][]{{0, slotData[i][14], actionLimits[0][0], 0, slotData[i][19], actionLimits[6][0]},
                    {0, slotData[i][15], actionLimits[1][0], 0, slotData[i][20], actionLimits[7][0]},
                    {0, slotData[i][16], actionLimits[2][0], 0, slotData[i][17], actionLimits[4][0]}};
        }
        input.setPage(settings[5]);
        nextStage();
    }

    private void handleSlotMenuInput(int[] keys) {
        // counters[2] is the menu step. Step 0 picks a slot and step 1 picks an action, using counters[3].
        switch (counters[2]) {
            case 0:
                // keyMasks[6] moves on to the action step and keyMasks[7] returns to the main menu
                // (state 11).
                if ((keys[0] & GameInput.keyMasks[6]) != 0) {
                    counters[2]++;
                    break;
                }
                if ((keys[0] & GameInput.keyMasks[7]) != 0) {
                    gameState = 11;
                    break;
                }
                // keyMasks[1] (up) and keyMasks[2] (down) move the slot cursor, wrapping at both ends.
                if ((keys[0] & GameInput.keyMasks[1]) != 0) {
                    counters[5]--;
                    if (counters[5] < 0) {
                        counters[5] = counters[15];
                    }
                    break;
                }
                if ((keys[0] & GameInput.keyMasks[2]) != 0) {
                    counters[5]++;
                    if (counters[5] > counters[15]) {
                        counters[5] = 0;
                    }
                }
                break;
            case 1:
                // Actions are accepted only after the slide counter in updateSlotMenu reaches its
                // limit.
                if (counters[0] == counters[10]) {
                    if ((keys[0] & GameInput.keyMasks[6]) != 0) {
                        counters[2]++;
                        break;
                    }
                    if ((keys[0] & GameInput.keyMasks[7]) != 0) {
                        counters[2]--;
                        counters[0] = 0;
                        counters[3] = 0;
                        break;
                    }
                    if ((keys[0] & GameInput.keyMasks[1]) != 0) {
                        counters[3]--;
                        if (counters[3] < 0) {
                            // The action cursor wraps at counters[13] = 2, so it runs 0 to 2.
                            counters[3] = counters[13];
                        }
                        break;
                    }
                    if ((keys[0] & GameInput.keyMasks[2]) != 0) {
                        counters[3]++;
                        if (counters[3] > counters[13]) {
                            counters[3] = 0;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Steps the slot menu by counters[2]: step 0 animates the figures, step 1 slides the panel in,
     * step 2 applies the chosen action. The previews animate in every step.
     */
    private void updateSlotMenu() {
        switch (counters[2]) {
            case 0:
                counters[1] += 2;
                if (counters[1] == counters[11]) {
                    counters[1] = 0;
                }
                counters[4]++;
                // The item animation wraps at the length of the last itemFrames row.
                if (counters[4] == itemFrames[itemFrames.length - 1].length) {
                    counters[4] = 0;
                }
                counters[7]++;
                if (counters[7] == playerFrames[counters[8]][counters[6]].length) {
                    counters[7] = 0;
                }
                break;
            case 1:
                // An occupied slot (first info byte nonzero) first runs the slide to counters[10]. An
                // empty slot skips straight to loading.
                if (slotInfo[counters[5]][0] != 0) {
                    if (counters[0] < counters[10]) {
                        counters[0]++;
                    }
                    break;
                }
                // An empty slot goes straight to step 2, where it loads without an action.
                counters[2]++;
                break;
            case 2:
                if (slotInfo[counters[5]][0] != 0) {
                    // counters[3] 0 marks progress and continues, 1 calls loadRecords for the slot,
                    // and 2 returns to slot choice with the counters reset.
                    switch (counters[3]) {
                        case 0:
                            eventFlags[1] = 1;
                            break;
                        case 1:
                            loadRecords(counters[5]);
                            break;
                        case 2:
                            counters[2] = 0;
                            counters[0] = 0;
                            counters[3] = 0;
                            break;
                        default:
                            break;
                    }
                }
                // counters[2] is cleared only by the return-to-choice branch, so every other path
                // loads the chosen slot's five entries and moves on.
                if (counters[2] != 0) {
                    // Records +1 to +4 fill the summary, map, cards and position table; setupState
                    // then copies record +5 into a fresh playerState.
                    slotInfo[counters[5]] = Resources.readBytes(saveStore.subReader(2 + counters[5] * 5 + 1), slotInfo[counters[5]],
                            new int[]{0});
                    flagData = Resources.readByteTable2(saveStore.subReader(2 + counters[5] * 5 + 2), flagData, new int[]{0});
                    cards = Resources.readBytes(saveStore.subReader(2 + counters[5] * 5 + 3), cards, new int[]{0});
                    actionTable = Resources.readByteTable2(saveStore.subReader(2 + counters[5] * 5 + 4), actionTable, new int[]{0});
                    setupState(saveStore.subReader(2 + counters[5] * 5 + 5), -1);
                    saveStore.close();
                    // The chosen slot becomes currentCell for every later save.
                    currentCell = (byte) counters[5];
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
                    if (previews[i][j][0] == itemFrames[j].length) {
                        previews[i][j][0] = 0;
                    }
                }
            }
            return;
        }
    }

    private void drawSlotMenu() {
        renderer.drawSlotMenu(settings, uiImages, slotInfo, itemImages, itemFrames, playerImages, playerFrames, viewports,
                previews);
    }

    /**
     * Starts the world map: loads the five icons, starts the 16-step counter (at 8 on a return
     * visit), reads the story pages and starts track 0.
     */
    private void beginWorldMap() {
        previews = null;
        screenImages = null;
        clearCounters();
        stopInput();
        levelIcons = new Image[5];
        viewports = new short[1][14];
        counters[0] = 0;
        counters[10] = 5;
        counters[1] = 8;
        int i = counters[0];
        while (i < counters[10]) {
            levelIcons[i] = getImage(imageOffsets[counters[1]] + counters[0]);
            i++;
            counters[0]++;
        }
        // The counters are cleared again because the icon loop used them.
        clearCounters();
        // Precedence makes this (0 + eventFlags[1]) == 1 ? 8 : 0. A return visit, with eventFlags[1]
        // already 1, starts the counter halfway at 8 of 16.
        counters[0] = 0 + eventFlags[1] == 1 ? 8 : 0;
        counters[10] = 16;
        loadBeginText();
        // On the first pass, with eventFlags[1] at 0, this uses the same derived page as loadSettings.
        // For example, 9 key pages with settings[5] of 2 give 9 / 3 + 2 = 5. Later passes use
        // settings[5] directly.
        input.setPage(eventFlags[1] == 0 ? (byte) (input.getPageCount() / 3 + settings[5]) : settings[5]);
        // Set after the key page is chosen, so only the first call takes the derived branch.
        eventFlags[1] = 1;
        sound.playTrack(0, settings[0]);
        nextStage();
    }

	/**
	 * Keys on the world map. In phase 4 keyMasks[5] pages through the story. In phase 12
	 * counters[2] selects walking (0), the level prompt (1) or the exit prompt (2).
	 */
	private void handleWorldMapInput(int[] input) {
		if(counters[0] == 4) {
			// Reaching the last page sets counters[5], which updateWorldMap turns into the next
			// phase.
			if((input[0] & GameInput.keyMasks[5]) != 0) {
				++counters[4];
				if(counters[4] == counters[14]) {
					counters[5] = 1;
					this.input.setPage(settings[5]);
				}
			}
		} else {
			if(counters[0] == 12) {
				switch(counters[2]) {
					case 0:
						if((input[0] & GameInput.keyMasks[6]) != 0) {
							// On keyMasks[6] only a cleared cell (negative code) opens the level
							// prompt; uncleared cells open it on arrival in updateWorldMap.
							if(actionTable[1][2]<0)
								counters[2] = 1;
							return;
						}
						if((input[0] & GameInput.keyMasks[7]) != 0) {
							// keyMasks[7] opens the exit prompt.
							counters[2] = 2;
							return;
						}
						byte moveDirection = this.input.getDirection();
						// Each row is {dy1, dx1, dy2, dx2} for one direction: indexes 0 and 2 change
						// y, and indexes 1 and 3 change x.
						byte[][] moveTables = new byte[][]{{-1, 0, -2, 0}, {1, 0, 2, 0}, {0, -1, 0, -2}, {0, 1, 0, 2}};
						if(moveDirection >= 0) {
							// A move needs a fresh press of the direction or a press count that is
							// a multiple of 5, and the cell one step away must be 0; the player
							// then jumps two cells, onto the next node. The non-short-circuit |
							// evaluates both sides.
							if(((this.input.pressCount(1 + moveDirection) % 5 == 0) | (input[0] & GameInput.keyMasks[1 + moveDirection]) != 0) && flagData[actionTable[1][1] + moveTables[moveDirection][0]][actionTable[1][0] + moveTables[moveDirection][1]] == 0) {
								// The destination's code is looked up in buffer; a match opens
								// overlay 0 with its index and the move does not happen.
								bufferPos = Resources.indexOfByte(buffer, flagData[actionTable[1][1] + moveTables[moveDirection][2]][actionTable[1][0] + moveTables[moveDirection][3]]);
								if(bufferPos < buffer.length) {
									canvas.select(0, bufferPos);
									return;
								}
								// Row 0 keeps the position before the move, so backing out of the
								// prompt can send the player back.
								System.arraycopy(actionTable[1], 0, actionTable[0], 0, actionTable[0].length);
								actionTable[1][0] += moveTables[moveDirection][3];
								actionTable[1][1] += moveTables[moveDirection][2];
								// The new cell's code becomes the current level code.
								actionTable[1][2] = flagData[actionTable[1][1]][actionTable[1][0]];
							}
						}
						return;
					case 1:
						if((input[0] & GameInput.keyMasks[6]) != 0) {
							// Accepting sets counters[5], taking the map from phase 12 into the
							// exit run that ends in loading the level.
							counters[5] = 1;
							return;
						}
						if((input[0] & GameInput.keyMasks[7]) != 0) {
							counters[2] = 0;
							// Backing out of an uncleared level returns the player to the previous
							// cell, so the arrival check in updateWorldMap does not reopen the
							// prompt at once.
							if(actionTable[1][2] > 0) {
								System.arraycopy(actionTable[0], 0, actionTable[1], 0, actionTable[1].length);
							}
						}
						return;
					case 2:
						if((input[0] & GameInput.keyMasks[6]) != 0) {
							// The exit prompt accepts the same way; because counters[2] stays 2,
							// the exit run ends in the main menu.
							counters[5] = 1;
							return;
						}
						if((input[0] & GameInput.keyMasks[7]) != 0) {
							counters[2] = 0;
						}
				}
			}
		}
	}
	/**
	 * Steps the world map through counters[0]: 0 to 3 intro, 4 story pages, 5 to 11 scroll, 12
	 * walking on the map, and 13 up to counters[10] (16) the exit run. counters[5] requests one
	 * step out of a waiting phase.
	 */
	private void updateWorldMap() {
		if(((counters[0] == 4 ? 1 : 0) | (counters[0] == 12 ? 1 : 0)) != 0) {
			++counters[7];
			// counters[1] is the playerFrames direction row, counters[6] its state and counters[7]
			// the frame.
			if(counters[7] == playerFrames[counters[1]][counters[6]].length) {
				counters[7] = 0;
			}
			if(counters[0] == 12) {
				++counters[8];
				// counters[8] drives the last itemFrames row on the map.
				if(counters[8] == itemFrames[itemFrames.length - 1].length) {
					counters[8] = 0;
				}
			}
		}
		int i;
		if(counters[0] == 4) {
			for(i = sceneryScroll.length - 5; i < sceneryScroll.length; ++i) {
				// Every 44 pixels of scroll the last five entries swap between images 11 and 12.
				if(sceneryScroll[i][1] % 44 == 0) {
					sceneryLayout[i][0] = (short)(sceneryLayout[i][0] == 11 ? 12 : 11);
				}
			}
		}
		if(counters[0] >= 0 && counters[0] < 8) {
			for(i = 0; i < sceneryScroll.length; ++i) {
				sceneryScroll[i][1] -= sceneryScroll[i][0];
				// Positions wrap modulo 352, the same width that is passed to renderer.drawWorldMap.
				// A Java remainder keeps the sign, so a position moving left can become negative.
				sceneryScroll[i][1] %= 352;
			}
		}
		if(counters[0] > 8 && counters[0] < counters[10]) {
			// Between phases 9 and 15 the camera follows the map cell's centre, (column * 16 + 8,
			// row * 16 + 16), with a 240 x 80 view over the map as one layer of 16-pixel cells.
			updateViewports(new byte[][]{{0, 0, (byte)flagData[0].length, (byte)flagData.length, 16, 16, (byte)flagData[0].length, (byte)flagData.length}}, (byte)0, 240, 80, (short)(actionTable[1][0] * 16 + 8), (short)(actionTable[1][1] * 16 + 16), (short)0);
		}
		if(counters[5] == 1) {
			// A pending request moves one phase on and is consumed.
			++counters[0];
			counters[5] = 0;
		} else {
			if(counters[0] >= 0 && counters[0] < 4) {
				++counters[0];
				if(counters[0] == 4) {
					// Entering the story phase shows the figure with direction row 3 and state 1.
					counters[1] = 3;
					counters[6] = 1;
					counters[7] = 0;
				}
			} else {
				if(counters[0] > 4 && counters[0] < 12) {
					++counters[0];
					if(counters[0] == 12) {
						// Entering the map phase switches the figure to direction row 1.
						counters[1] = 1;
						counters[6] = 1;
						counters[7] = 0;
					}
				} else {
					if(counters[0] == 12) {
						// After a move onto a cell with a positive (uncleared) code the level
						// prompt opens. Code 1, which setupLevelRules treats as the tutorial,
						// skips the prompt and starts the exit run directly.
						if(((actionTable[0][0] != actionTable[1][0] ? 1 : 0) | (actionTable[0][1] != actionTable[1][1] ? 1 : 0)) != 0 && flagData[actionTable[1][1]][actionTable[1][0]] > 0) {
							counters[2] = 1;
							if(flagData[actionTable[1][1]][actionTable[1][0]] == 1) {
								counters[2] = 0;
								counters[5] = 1;
							}
						}
					} else {
						if(counters[0] > 12 && counters[0] < counters[10]) {
							++counters[0];
						} else if(counters[0] == counters[10]) {
							// The exit run ends at counters[10]: the exit prompt leads to the main
							// menu and everything else to level loading (state 19).
							if(counters[2] == 2) {
								gameState = 11;
							} else {
								nextStage();
							}
						}
					}
				}
			}
		}
	}
	private void drawWorldMap() {
		renderer.drawWorldMap(uiImages, 352, sceneryScroll, sceneryLayout, sceneryImages, storyText, levelIcons, flagData, actionTable, viewports, playerImages, playerFrames, itemImages, itemFrames, cards, settings, currentCell, slotInfo);
	}
	/**
	 * Frees the previous level's data and copies the current map cell into row 0 of actionTable. A
	 * won level or a restart resets the player through setupState before loading begins.
	 */
	private void beginLevelLoad() {
		screenImages = null;
		clearCounters();
		stopInput();
		monsterImages = null;
		bossImages = null;
		hazardImages = null;
		levelIcons = null;
		sceneryImages = null;
		storyText = null;
		mapHeader = null;
		tileAttributes = null;
		cellTypes = null;
		blockedGrid = null;
		boardDirty = null;
		bombs = null;
		monsters = null;
		fireGrid = null;
		projectiles = null;
		items = null;
		carts = null;
		wind = null;
		windParticles = null;
		missiles = null;
		bombSpawners = null;
		bossBurst = null;
		burstMarks = null;
		levelRules = null;
		tutorial = null;
		tutorialAnim = null;
		bossText = null;
		stageInfo = null;
		drawOrder = null;
		// Five loading steps follow in loadLevelStep.
		counters[0] = 0;
		counters[10] = 5;
		events1[0] = 0;
		actionTable[0][0] = actionTable[1][0];
		actionTable[0][1] = actionTable[1][1];
		actionTable[0][2] = actionTable[1][2];
		// events[0] (set by loadSlotMenu or by winning) resets position and scores; events[1]
		// (time out) resets position and hits but keeps scores.
		if(events[0] == 1) {
			setupState(null, 0);
		} else {
			if(events[1] == 1) {
				setupState(null, 1);
			}
		}
		// The events are cleared so the new level starts with no end event.
		events = new byte[]{0, 0, 0};
		nextStage();
	}
	/**
	 * Loads one part of the level per tick, counters[0] from 0 to 4, then picks the music and
	 * advances to the stage intro.
	 */
	private void loadLevelStep(byte level) {
		if(counters[0] < counters[10]) {
			if(counters[0] == 0) {
				// Two layers, each with an eight-byte header filled by loadMapData.
				mapHeader = new byte[2][8];
				tileAttributes = new byte[2][];
				cellTypes = new byte[2][];
				bombs = new ActorList(10);
				// Levels use two viewport rows, one per map layer.
				viewports = new short[2][14];

				for(int i = 0; i < viewports.length; ++i) {
					for(int j = 8; j < viewports[i].length; ++j) {
						// Slots 8 to 13 of each viewport row start at -1 (previous position, redraw
						// range), slots 0 to 7 at 0.
						viewports[i][j] = -1;
					}
				}

				monsters = new ActorList(10);
				projectiles = new Actor(10);
				items = new ActorList(10);
				// Cleared per level, so the offer after running out of lives can appear again.
				dirty = false;
			} else if(counters[0] == 1) {
				loadMapData(level);
			} else if(counters[0] == 2) {
				// One cell per map cell, sized from layer 0's row count [7] and column count [6];
				// the kind byte starts at -1 (free).
				blockedGrid = new byte[mapHeader[0][7]][mapHeader[0][6]][9];

				for(int i = 0; i < blockedGrid.length; ++i) {
					for(int j = 0; j < blockedGrid[i].length; ++j) {
						blockedGrid[i][j][0] = -1;
					}
				}

				// Both dirty flags start raised, so the first tick builds the terrain and bomb
				// kinds of blockedGrid.
				boardDirty = new byte[2];

				for(int i = 0; i < boardDirty.length; ++i) {
					boardDirty[i] = 1;
				}

				// Fire cells start at -1, no fire.
				fireGrid = new byte[mapHeader[0][7]][mapHeader[0][6]][2];

				for(int i = 0; i < fireGrid.length; ++i) {
					for(int j = 0; j < fireGrid[i].length; ++j) {
						fireGrid[i][j][0] = -1;
					}
				}
			} else if(counters[0] == 3) {
				// levelRules must be set up here, before loadLevel (step 4, whose setupBoss writes
				// levelRules[4]) and the music choice below read it.
				setupLevelRules(mapHeader[1], cellTypes[1], tileAttributes[1]);
				// Carts, missiles and spawners are read from layer 1's tiles and cells.
				buildCarts(mapHeader[1], cellTypes[1], tileAttributes[1]);
				buildMissiles(mapHeader[1], cellTypes[1], tileAttributes[1]);
				buildBombSpawners(mapHeader[1], cellTypes[1], tileAttributes[1]);
				loadHazardImages();
			} else if(counters[0] == 4) {
				// loadLevel reads "map_edat" for levels above 1 and creates the tutorial
				// otherwise; planItemDrops then sizes the drops for the mapped level.
				loadLevel(level);
				planItemDrops();
			}

			++counters[0];
		} else {
			// Once loading is finished, the level kind levelRules[0] picks the music track. For kind 1
			// the track is shifted by the subtype levelRules[2] (0 to 2).
			if(levelRules[0] == 2) {
				sound.playTrack(0, settings[0]);
			} else if(levelRules[0] == 1) {
				sound.playTrack(1 + levelRules[2], settings[0]);
			} else if(levelRules[0] == 0) {
				sound.playTrack(4, settings[0]);
			}

			nextStage();
		}
	}
	private void planItemDrops() {
		// itemDrops length is one more than the dropCounts[1] count for the segment that matches the
		// mapped level.
		itemDrops = new byte[dropCounts[1][Resources.findSegment(dropCounts[0], toMappedLevel(actionTable[1][2]))] + 1];
		// itemDrops[0] is a total in the range 2*len to 2*len+5, or lower if randomInt can be
		// negative. The following entries each take about total/count plus 0 to 2. When what
		// remains would drop to zero or below, that entry takes the remainder and the loop stops,
		// so later entries can stay 0.
		itemDrops[0] = (byte)(Resources.randomInt() % 6 + 2 * itemDrops.length);
		byte remaining = itemDrops[0];

		for(int i = 1; i < itemDrops.length; ++i) {
			// Each share is itemDrops[0] divided by the segment's count plus randomInt() % 3; for
			// example a total of 12 over a count of 5 gives 2 plus that remainder.
			itemDrops[i] = (byte)(Resources.randomInt() % 3 + itemDrops[0] / dropCounts[1][Resources.findSegment(dropCounts[0], toMappedLevel(actionTable[1][2]))]);
			if(remaining - itemDrops[i] <= 0) {
				itemDrops[i] = remaining;
				break;
			}

			remaining = (byte)(remaining - itemDrops[i]);
		}

	}
	/**
	 * Decides the level kind from the current level code and, for kind 1, which win test
	 * checkLevelEnd applies.
	 */
	private void setupLevelRules(byte[] header, byte[] cells, byte[] tiles) {
		levelRules = new int[5];
		// abs(level code) 1 gives level kind 2 (tutorial), 2 to 40 kind 1, above 40 kind 0. Only
		// kind 1 looks for a subtype row, type 5 or type 9 with attribute 16, and it takes
		// the first match.
		if(Resources.absByte(actionTable[1][2]) == 1) {
			levelRules[0] = 2;
			// The tutorial starts the player at column 7, row 6.
			playerState[0] = 7;
			playerState[1] = 6;
		} else if(Resources.absByte(actionTable[1][2]) <= 40) {
			levelRules[0] = 1;
			// Kind 1 levels get 3000 ticks; checkLevelEnd counts them down once per tick and
			// tallyResults turns what is left into a bonus.
			levelRules[1] = 3000;
			// The wind starts calm (phase 1), with direction -1 and 300 plus randomInt() % 100
			// ticks before it first blows.
			wind = new int[]{1, -1, 300 + Resources.randomInt() % 100};
			windParticles = new int[10][7];

			for(int i = 0; i < windParticles.length; ++i) {
				// Every particle row starts free.
				windParticles[i][0] = -1;
			}
		} else {
			levelRules[0] = 0;
		}

		if(levelRules[0] == 1) {
			// Tile records are four bytes; the first byte is the tile type.
			for(int i = 0; i < tiles.length / 4; ++i) {
				if(tiles[i * 4] == 5) {
					levelRules[2] = 1;
					levelRules[3] = i;
					return;
				}

				if(tiles[i * 4] == 9 && tiles[i * 4 + 2] == 16) {
					levelRules[2] = 2;
					levelRules[3] = i;
					return;
				}
			}

			levelRules[2] = 0;
		}

	}
	/**
	 * Group 17 holds the hazard images, 200 - 193 = 7 of them.
	 */
	private void loadHazardImages() {
		hazardImages = new Image[imageOffsets[18] - imageOffsets[17]];

		for(int i = 0; i < hazardImages.length; ++i) {
			hazardImages[i] = getImage(imageOffsets[17] + i);
		}

	}
	/**
	 * Makes one cart row per layer-1 cell holding the first tile record of type 11. Each row
	 * stores the cell index in [0], that record in [6] and the first type-12 record in [7], or -1
	 * if there is none.
	 */
	private void buildCarts(byte[] header, byte[] cells, byte[] tiles) {
		int[] markers = new int[]{-1, -1};
		int count = 0;

		int i;
		for(i = 0; i < tiles.length / 4; ++i) {
			if(tiles[i * 4] == 11) {
				markers[0] = i;
				break;
			}
		}

		for(i = 0; i < tiles.length / 4; ++i) {
			if(tiles[i * 4] == 12) {
				markers[1] = i;
				break;
			}
		}

		if(markers[0] >= 0) {
			int cell;
			// Matching cells are counted first so the array is sized exactly.
			for(cell = 0; cell < cells.length; ++cell) {
				if(cells[cell] == markers[0]) {
					++count;
				}
			}

			if(count > 0) {
				carts = new int[count][8];
				int slot = 0;

				for(cell = 0; cell < cells.length; ++cell) {
					if(cells[cell] == markers[0]) {
						carts[slot][0] = cell;
						carts[slot][6] = markers[0];
						carts[slot][7] = markers[1];
						++slot;
					}
				}

			}
		}
	}
	/**
	 * For absolute codes up to 40, one row per cell holding the first type-10 tile record, armed
	 * (state 1) at that cell's map position. Code 120 gets a pool of twelve rows and other codes
	 * one row; launchMissiles places those later around a point.
	 */
	private void buildMissiles(byte[] header, byte[] cells, byte[] tiles) {
		if(Resources.absByte(actionTable[1][2]) <= 40) {
			int tile = -1;
			int count = 0;

			int i;
			for(i = 0; i < tiles.length / 4; ++i) {
				if(tiles[i * 4] == 10) {
					tile = i;
					break;
				}
			}

			// A tile index of 0 is treated as not found here, unlike buildBombSpawners, which accepts 0.
			if(tile > 0) {
				for(i = 0; i < cells.length; ++i) {
					if(cells[i] == tile) {
						++count;
					}
				}

				if(count > 0) {
					missiles = new int[count][6];
					int slot = 0;

					for(i = 0; i < cells.length; ++i) {
						if(cells[i] == tile) {
							missiles[slot][0] = i;
							// Column is index % layer width plus the origin column; for example
							// width 10, origin 2 and index 23 give column 5, and the row is the
							// origin row plus 2.
							missiles[slot][1] = i % mapHeader[1][2] + mapHeader[1][0];
							missiles[slot][2] = i / mapHeader[1][2] + mapHeader[1][1];
							missiles[slot][3] = 1;
							missiles[slot][4] = 0;
							++slot;
						}
					}

				}
			}
		} else if(Resources.absByte(actionTable[1][2]) == 120) {
			missiles = new int[12][6];
		} else {
			missiles = new int[1][6];
		}

	}
	/**
	 * One spawner row per layer-1 cell holding the first tile record of type 13 with attributes 1
	 * and 0, each starting armed (state 1).
	 */
	private void buildBombSpawners(byte[] header, byte[] cells, byte[] tiles) {
		int tile = -1;
		int count = 0;

		int i;
		for(i = 0; i < tiles.length / 4; ++i) {
			if(tiles[i * 4] == 13 && tiles[i * 4 + 1] == 1 && tiles[i * 4 + 2] == 0) {
				tile = i;
				break;
			}
		}

		if(tile >= 0) {
			for(i = 0; i < cells.length; ++i) {
				if(cells[i] == tile) {
					++count;
				}
			}

			if(count > 0) {
				bombSpawners = new int[count][3];
				int slot = 0;

				for(i = 0; i < cells.length; ++i) {
					if(cells[i] == tile) {
						bombSpawners[slot][0] = i;
						bombSpawners[slot][1] = 1;
						bombSpawners[slot][2] = 0;
						++slot;
					}
				}

			}
		}
	}
	/**
	 * Copies one level's slice from "map_pdat" and splits it into two layers. The slice starts
	 * with the map's column and row counts; each layer then has six header bytes, a tile count,
	 * four bytes per tile stored column by column, and one tile-record index per cell.
	 */
	private void loadMapData(int mapIndex) {
		// Level n's slice runs from offsets[n - 1] to offsets[n]; for example level 1 is bytes 0
		// to 496.
		short[] offsets = new short[]{0, 497, 927, 1361, 1843, 2281, 2723, 3133, 3575, 4173, 4631, 5189, 5651, 6081, 6699, 7285, 7727, 8153, 8999, 9437, 10283, 10761, 11191, 11633, 12095, 12777, 13263, 13729, 14351, 14781, 15291, 15721, 16407, 16905, 17391, 17889, 18347, 18789, 19227, 19665, 20143};
		// The pack is read only when absent and is released at the end of this method.
		if(mapPacks[0] == null) {
			mapPacks[0] = new byte[offsets[offsets.length - 1]];
			Resources.readResource(mapPacks[0], "map_pdat", 1);
		}

		byte[] data = new byte[offsets[mapIndex] - offsets[mapIndex - 1]];
		System.arraycopy(mapPacks[0], offsets[mapIndex - 1], data, 0, data.length);
		int pos = 0;
		// Both headers get the map size at [6] and [7]; updateViewports reads these as tile counts
		// and [4], [5] as tile sizes in pixels.
		mapHeader[0][6] = mapHeader[1][6] = data[pos++];
		mapHeader[0][7] = mapHeader[1][7] = data[pos++];

		for(int j = 0; j < 2; ++j) {
			for(int i = 0; i < 6; ++i) {
				mapHeader[j][i] = data[pos++];
			}

			tileAttributes[j] = new byte[data[pos++] * 4];
			// One cell per position of the layer's area, width [2] times height [3].
			cellTypes[j] = new byte[mapHeader[j][2] * mapHeader[j][3]];

			// stored column by column, kept as rows of four
			for(int i = 0; i < tileAttributes[j].length; ++i) {
				// For example, with 3 tiles (12 bytes), input byte 4 goes to tile 1, field 1,
				// index 5, because 4 % 3 = 1 and 4 / 3 = 1.
				tileAttributes[j][i % (tileAttributes[j].length / 4) * 4 + i / (tileAttributes[j].length / 4)] = data[pos++];
			}

			for(int i = 0; i < cellTypes[j].length; ++i) {
				cellTypes[j][i] = data[pos++];
			}
		}

		mapPacks[0] = null;
	}
	/**
	 * Levels above 1 read their monster data from "map_edat": a six-byte origin, tile records and
	 * spawn triples; levels 0 and 1 get the tutorial instead.
	 */
	private void loadLevel(int level) {
		if(level > 1) {
			short[] offsets = new short[]{0, 30, 60, 78, 108, 145, 186, 224, 261, 298, 316, 350, 394, 435, 453, 487, 524, 571, 601, 619, 656, 693, 723, 764, 782, 823, 867, 908, 952, 986, 1027, 1045, 1089, 1126, 1171, 1212, 1249, 1286, 1304, 1322};
			if(mapPacks[1] == null) {
				mapPacks[1] = new byte[offsets[offsets.length - 1]];
				Resources.readResource(mapPacks[1], "map_edat", 1);
			}

			// Level n reads offsets[n-2] to offsets[n-1]. Example: level 2 covers bytes 0 to 30.
			// Levels 0 and 1 never get here because of the level > 1 guard.
			byte[] data = new byte[offsets[level - 1] - offsets[level - 2]];
			System.arraycopy(mapPacks[1], offsets[level - 2], data, 0, data.length);
			int pos = 0;
			// origin[0] and origin[1] are added to the spawn offsets in addMonsters.
			byte[] origin = new byte[6];

			int i;
			for(i = 0; i < 6; ++i) {
				origin[i] = data[pos++];
			}

			byte[] tiles = new byte[data[pos++] * 4];

			// stored column by column, kept as rows of four
			for(i = 0; i < tiles.length; ++i) {
				// Same layout as the tile attributes in loadMapData.
				tiles[i % (tiles.length / 4) * 4 + i / (tiles.length / 4)] = data[pos++];
			}

			// big-endian spawn count, three bytes per spawn
			byte[] spawns = new byte[((data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff) * 3];

			for(i = 0; i < spawns.length; ++i) {
				spawns[i] = data[pos++];
			}

			// The pack is dropped once this level's slice is copied, so each later level reads the
			// resource again.
			mapPacks[1] = null;
			// Monsters are added, then their images loaded, then setupBoss runs; setupBoss writes
			// levelRules[4], so setupLevelRules must already have run.
			addMonsters(origin, tiles, spawns);
			loadMonsterImages(tiles);
			setupBoss(tiles);
		} else {
			// The tracker gets the key page settings[5] and the text set settings[4].
			tutorial = new SequenceTracker(25, settings[5], settings[4]);
			tutorialAnim = new byte[2];
		}

	}
	private void setupBoss(byte[] tiles) {
		for(int i = 0; i < tiles.length; i += 4) {
			// Monster kinds are tile types minus 14. Kinds 12 and 13 load boss text only for
			// positive (uncleared) level codes.
			int kind = tiles[i] - 14;
			// Once bossBurst exists, later rows of kind 6 to 11 skip this branch entirely. burstMarks is
			// only made in the same pass that creates bossBurst.
			if(bossBurst == null && kind >= 6 && kind <= 11) {
				bossBurst = new Actor(13);
				if(burstMarks == null && kind >= 8 && kind <= 11) {
					burstMarks = new Actor(4);
				}
			} else if(kind == 12) {
				if(actionTable[1][2] > 0) {
					loadBossText(kind - 12);
					levelRules[4] = 0;
				}
			} else if(kind == 13 && actionTable[1][2] > 0) {
				loadBossText(kind - 12);
				levelRules[4] = 1;
			}
		}

	}
	private void loadBossText(int index) {
		// The text is loaded only once. A second boss row keeps the text of the first and only
		// updates levelRules[4].
		if(bossText == null) {
			bossText = Resources.loadStrings(new StringBuffer().append(settings[4]).append("bossdie").append(index).toString());
		}

	}
	/**
	 * Builds each monster from a spawn triple {tile record, column offset, row offset}: kind from
	 * the record's type minus 14, position from origin plus offsets, the kind's template from
	 * index 3, and -1 in every path slot.
	 */
	private void addMonsters(byte[] origin, byte[] tiles, byte[] spawns) {
		for(int i = 0; i < spawns.length; i += 3) {
			byte[] sprite = new byte[3 + templates[0].length + 20];
			sprite[0] = (byte)(tiles[spawns[i] * 4] - 14);
			sprite[1] = (byte)(origin[0] + spawns[i + 1]);
			// The row is one more than the offset, since monsters are anchored at the bottom of
			// their cell.
			sprite[2] = (byte)(origin[1] + spawns[i + 2] + 1);
			System.arraycopy(templates[sprite[0]], 0, sprite, 3, templates[sprite[0]].length);

			for(int j = 0; j < sprite.length - 3 - templates[0].length; ++j) {
				sprite[3 + templates[0].length + j] = -1;
			}

			monsters.add(sprite);
		}

	}
	/**
	 * Loads images for each kind found in tiles. Kinds 0 to 5 use groups 11 to 16, once each. Boss
	 * kinds load their own group and also kind 0, 1 or 4 images, the monsters their bursts or
	 * spawns bring in.
	 */
	private void loadMonsterImages(byte[] tiles) {
		for(int i = 0; i < tiles.length; i += 4) {
			int kind = tiles[i] - 14;
			switch(kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				if(monsterImages == null) {
					monsterImages = new Image[6][];
				}

				if(monsterImages[kind] == null) {
					// For example kind 2 uses group 13, imageOffsets[13] - imageOffsets[12] = 179
					// - 173 = 6 images.
					monsterImages[kind] = new Image[imageOffsets[12 + kind] - imageOffsets[11 + kind]];

					for(int j = 0; j < monsterImages[kind].length; ++j) {
						monsterImages[kind][j] = getImage(imageOffsets[11 + kind] + j);
					}
				}
				break;
			case 6:
			case 7:
				// Each kind group replaces bossImages. The last matching row in tiles decides
				// which set is kept.
				bossImages = new Image[imageOffsets[19] - imageOffsets[18]];

				for(int j = 0; j < bossImages.length; ++j) {
					bossImages[j] = getImage(imageOffsets[18] + j);
				}

				if(monsterImages == null) {
					monsterImages = new Image[6][];
				}

				if(monsterImages[0] == null) {
					monsterImages[0] = new Image[imageOffsets[12] - imageOffsets[11]];

					for(int j = 0; j < monsterImages[0].length; ++j) {
						monsterImages[0][j] = getImage(imageOffsets[11] + j);
					}
				}
				break;
			case 8:
			case 9:
				bossImages = new Image[imageOffsets[20] - imageOffsets[19]];

				for(int j = 0; j < bossImages.length; ++j) {
					bossImages[j] = getImage(imageOffsets[19] + j);
				}

				if(monsterImages == null) {
					monsterImages = new Image[6][];
				}

				if(monsterImages[1] == null) {
					monsterImages[1] = new Image[imageOffsets[13] - imageOffsets[12]];

					for(int j = 0; j < monsterImages[1].length; ++j) {
						monsterImages[1][j] = getImage(imageOffsets[12] + j);
					}
				}
				break;
			case 10:
			case 11:
				bossImages = new Image[imageOffsets[21] - imageOffsets[20]];

				for(int j = 0; j < bossImages.length; ++j) {
					bossImages[j] = getImage(imageOffsets[20] + j);
				}

				if(monsterImages == null) {
					monsterImages = new Image[6][];
				}

				if(monsterImages[4] == null) {
					monsterImages[4] = new Image[imageOffsets[16] - imageOffsets[15]];

					for(int j = 0; j < monsterImages[4].length; ++j) {
						monsterImages[4][j] = getImage(imageOffsets[15] + j);
					}
				}
				break;
			case 12:
				bossImages = new Image[imageOffsets[22] - imageOffsets[21]];

				for(int j = 0; j < bossImages.length; ++j) {
					bossImages[j] = getImage(imageOffsets[21] + j);
				}
				break;
			case 13:
				bossImages = new Image[imageOffsets[23] - imageOffsets[22]];

				for(int j = 0; j < bossImages.length; ++j) {
					bossImages[j] = getImage(imageOffsets[22] + j);
				}
			}
		}

	}
	private void drawLevelLoading() {
		renderer.drawLevelLoading(screenImages);
	}
	/**
	 * Waits for keyMasks[6] while the stage information is shown (counters[1] == 1).
	 */
	private void handleStageIntroInput(int[] keys) {
		if(counters[1] == 1 && (keys[0] & GameInput.keyMasks[6]) != 0) {
			counters[1] = 0;
		}

	}

    /**
     * Two-phase entry. The first call, with counters[0] left at 5 by loading, shows the stage
     * information. After keyMasks[6] clears counters[1], the second branch sets the play counters
     * and enters state 22.
     */
    private void updateStageIntro() {
        if (counters[0] != 0) {
            screenImages = null;
            clearCounters();
            stopInput();
            loadStageInfo();
            input.setPage(settings[5]);
            counters[1] = 1;
        } else if (counters[1] == 0) {
            clearCounters();
            stopInput();
            counters[1] = 0;
            counters[11] = 4;
            // During play the key page is two thirds of the page count plus settings[5]; for
            // example 9 pages and settings[5] of 1 give 7.
            input.setPage((byte) (input.getPageCount() / 3 * 2 + settings[5]));
            counters[2] = 0;
            counters[3] = 0;
            // counters[2] runs to 4 at the start and from 5 to counters[12] (8) at the end in
            // updateSequence.
            counters[12] = 8;
            if (bossText != null) {
                counters[4] = 0;
                // counters[14] is the number of ending steps: eight automatic ones plus one per
                // boss text line, stepped by stepCounterIfReady and stepOnKey.
                counters[14] = 8 + bossText.length;
            } else {
                counters[14] = 0;
                counters[4] = 0;
            }
            nextStage();
        }
    }

    private void drawStageIntro() {
        renderer.drawStageIntro(levelRules, stageInfo, uiImages, settings, toMappedLevel(actionTable[1][2]));
    }

    /**
     * Routes play keys by the overlay in eventFlags[0]: 0 plays, 1 runs the in-game menu, 2 is the
     * pause screen with a two-entry purchase cursor.
     */
    private void handlePlayInput(int[] keys) {
        switch (eventFlags[0]) {
            case 0:
                if ((keys[0] & GameInput.keyMasks[6]) != 0) {
                    // keyMasks[6] opens the in-game menu with fresh menu state and a 3-tick
                    // opening.
                    eventFlags[0] = 1;
                    buttonState = new byte[2];
                    menuCursor = new byte[3];
                    counters[0] = 0;
                    counters[10] = 3;
                    input.setPage(settings[5]);
                    break;
                }
                if ((keys[0] & GameInput.keyMasks[7]) != 0) {
                    // keyMasks[7] opens the pause screen and stops the music.
                    eventFlags[0] = 2;
                    sound.stopPlayer();
                    input.setPage(settings[5]);
                    break;
                }
                // Player control applies only while no ending runs (counters[3] is 0) and no
                // level-end event is set; otherwise stepOnKey steps the ending text.
                if (counters[3] == 0 && events[0] == 0 && events[1] == 0 && events[2] == 0) {
                    if (levelRules[0] == 2 && (tutorial.getIndex() == 0 | (tutorial.getIndex() >= 12 && tutorial.getIndex() <= 24))) {
                        if (tutorial.getIndex() == 12) {
                            // At tutorial step 12 the wanted direction is cleared so the player
                            // stops.
                            playerState[7] = -1;
                        }
                        if ((keys[0] & GameInput.keyMasks[5]) != 0) {
                            // Steps 14 to 20 also move the tutorial picture to its next itemFrames
                            // row.
                            if (tutorial.getIndex() >= 14 && tutorial.getIndex() < 21) {
                                tutorialAnim[0]++;
                                tutorialAnim[1] = 0;
                            }
                            tutorial.advance();
                        }
                        break;
                    }
                    setDirection(keys);
                    if (levelRules[0] == 2) {
                        tutorial.handleInput(keys);
                    }
                    break;
                }
                stepOnKey(keys);
                break;

            case 1:
                handleMenuInput(keys, 1);
                break;

            case 2:
                // keyMasks[7] leaves the pause screen, resumes the music and restores the play key
                // page.
                if ((keys[0] & GameInput.keyMasks[7]) != 0) {
                    eventFlags[0] = 0;
                    sound.playCurrent(settings[0]);
                    input.setPage((byte) (input.getPageCount() / 3 * 2 + settings[5]));
                    break;
                }
                if ((keys[0] & GameInput.keyMasks[6]) != 0) {
                    switch (cursor) {
                        case 0:
                            // Entry 0 is offered only if this slot has not bought it yet.
                            if (cellFlags3[currentCell] == 0) {
                                canvas.select(2, cursor);
                            }
                            return;
                        case 1:
                            // Entry 1 is offered while either stat of statGroups[1] is below its
                            // cap.
                            if (playerState[actionLimits[statGroups[cursor][0]][1]] < actionLimits[statGroups[cursor][0]][0] | playerState[actionLimits[statGroups[cursor][1]][1]] < actionLimits[statGroups[cursor][1]][0]) {
                                canvas.select(2, cursor);
                            }
                            return;
                        default:
                            return;
                    }
                }
                // Direction 0 moves the cursor up and 1 down, clamped to 0 and 1 rather than
                // wrapped.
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

    /**
     * Turns keys into the player's requests. playerState[8] becomes the action: 1 for
     * keyMasks[21], 0 for keyMasks[5], 2 for keyMasks[15], -1 for none. Without an action key
     * playerState[7] takes the held direction. Only player states 0 to 3 accept input.
     */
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

    /**
     * One play tick, in an order that matters: fire ages and resets redrawCells before anything
     * queues a cell, blockedGrid's terrain kinds are rebuilt before bombs update and its bomb
     * kinds after they move, monsters and the player move against that grid, and the camera and
     * visibility flags follow the final positions before the draw order is built.
     */
    private void tick() {
        if (eventFlags[0] == 0) {
            updateSequence();
            stepCounterIfReady();
            checkLevelEnd();
            advanceFire(fireGrid, fireFrames);
            updateItems(items, fireGrid);
            moveCarts(carts, mapHeader, cellTypes, tileAttributes);
            updateMissiles(missiles, mapHeader);
            stepBossBurst(bossBurst);
            moveBossBurst(bossBurst);
            flipTileFrames(tileFlipTimer, tileAttributes);
            applyMonsterActions(monsters);
            stepProjectiles(projectiles, trajectories);
            moveProjectiles(projectiles, trajectories);
            refreshBoard(blockedGrid, mapHeader, tileAttributes, cellTypes, 0);
            updateBombs(blockedGrid, playerState, monsters, bombs);
            slideBombs(blockedGrid, playerState, monsters, bombs);
            refreshBoard(blockedGrid, mapHeader, tileAttributes, cellTypes, 1);
            tickBombSpawners(bombSpawners, mapHeader, cellTypes, tileAttributes);
            updateWind(wind);
            spawnWindParticles(wind, windParticles);
            updateWindParticles(windParticles);
            moveWindParticles(windParticles);
            updateMonsterStates(monsters, monsterFrames);
            updateMovement(monsters, blockedGrid);
            applyPlayerAction(playerState, blockedGrid, bombs, monsters);
            updatePlayerState(playerState);
            updatePlayerMovement(playerState, blockedGrid, wind);
            // The camera target is the player's pixel position: cell times 16 plus the sub-cell
            // offset, e.g. cell 3 with offset 5 gives 53; the 240x200 view size here matches the
            // bounds tested in updateBombVisibility.
            updateViewports(mapHeader, (byte) 0, 240, 200, (short) (playerState[0] * 16 + playerState[2]), (short) (playerState[1] * 16 + playerState[3]), (short) 0);
            updateMonsterVisibility(monsters, viewports, monsterFrames);
            updateBombVisibility(bombs, viewports, bombFrames);
            updateItemVisibility(items, viewports);
            updateCartVisibility(carts, viewports);
            markLiveProjectiles(projectiles, viewports, projectileFrames);
            markVisibleWindParticles(windParticles);
            buildDrawOrder();
            sortDrawOrder();
            advanceTutorialAnim();
        } else if (eventFlags[0] == 1) {
            // In-game menu: the opening counts up, then a blink counter cycles.
            if (counters[0] < counters[10]) {
                counters[0]++;
            } else {
                counters[1] += 2;
                if (counters[1] == counters[11]) {
                    counters[1] = 0;
                }
            }
        } else if (eventFlags[0] == 2) {
            // Pause screen animation on the last itemFrames row.
            counters[21]++;
            if (counters[21] == itemFrames[itemFrames.length - 1].length) {
                counters[21] = 0;
            }
        }
        // Runs in every overlay mode.
        updateIndicators();
    }

    // Every timer[1] ticks, tiles of type 2 flip between frames 7 and 8.
    private void flipTileFrames(byte[] timer, byte[][] frames) {
        if (timer[0] >= timer[1]) {
            // Tiles at 7 are marked -1 and tiles at 8 become 7; the second pass then turns the -1
            // marks into 8, swapping the two frames.
            for (int i = 0; i < frames[0].length; i += 4) {
                if (frames[0][i] == 2) {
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
            // Every layer-0 cell whose tile is type 2 is queued for redraw.
            for (int i = 0; i < cellTypes[0].length; i++) {
                if (cellTypes[0][i] >= 0 && frames[0][cellTypes[0][i] * 4] == 2) {
                    redrawCells.add(cellEffectAt(i, mapHeader, (byte) 0));
                }
            }
            timer[0] = 0;
        } else {
            timer[0]++;
        }
    }

    /**
     * Bomb layout: [0] type, [1] column, [2] row, [3] and [4] offset, [5] state, [6] frame row,
     * [7] slide direction, [8] animation paused, [9] frame, [10] fuse, [11] reach cap, [12] to
     * [19] remaining reach and progress for up, down, left and right, [20] visible, [21] held.
     * States: 0 placed, 1 resting, 2 blown, 3 kicked, 4 stopped, 5 exploding, -1 removed.
     */
    private void updateBombs(byte[][][] grid, byte[] player, ActorList monsterList, ActorList bombList) {
        // Sprites in state -1 are taken out here, before the state pass, so later code never sees
        // a dead sprite; sprites whose type is below 20 also add to player[12].
        for (int i = 0; i < bombList.size(); i++) {
            byte[] bomb = bombList.get(i);
            if (bomb[5] == -1) {
                bombList.remove(i);
                if (bomb[0] < 20) {
                    player[12]++;
                }
            }
        }
        for (int i = 0; i < bombList.size(); i++) {
            byte[] bomb = bombList.get(i);
            // The state from before this tick is kept so noteChange can raise boardDirty[1] once
            // when any sprite changes state.
            byte previous = bomb[5];
            switch (bomb[5]) {
                case 0:
                    // A bomb on a blocked tile is dropped without exploding.
                    if (isBombOnBlockedTile(new int[]{
                    bomb[1], bomb[2], bomb[4]
                    })) {
                        bomb[5] = -1;
                        break;
                    }
                    if (shouldExplode(bomb)) {
                        bomb[5] = 5;
                        break;
                    }
                    // A new bomb stays in state 0 until the player no longer overlaps it, then
                    // becomes a resting bomb.
                    if (isClearOfPlayer(player, bomb)) {
                        bomb[5] = 1;
                        if (bomb[21] == 0) {
                            bomb[8] = 0;
                        }
                    }
                    break;

                case 1:
                    if (isBombOnBlockedTile(new int[]{
                    bomb[1], bomb[2], bomb[4]
                    })) {
                        bomb[5] = -1;
                        break;
                    }
                    if (shouldExplode(bomb)) {
                        bomb[5] = 5;
                        break;
                    }
                    if (isWindBlowing(bomb, wind)) {
                        bomb[5] = 2;
                        // A blown bomb takes the wind's direction as its slide direction.
                        bomb[7] = (byte) wind[1];
                    }
                    break;

                case 2:
                    if (isBombOnBlockedTile(new int[]{
                    bomb[1], bomb[2], bomb[4]
                    })) {
                        bomb[5] = -1;
                        break;
                    }
                    if (shouldExplode(bomb)) {
                        bomb[5] = 5;
                        break;
                    }
                    if (!isWindBlowing(bomb, wind)) {
                        bomb[5] = 1;
                        // When the wind stops the bomb rests again with no slide direction.
                        bomb[7] = -1;
                    }
                    break;

                case 3:
                    if (isBombOnBlockedTile(new int[]{
                    bomb[1], bomb[2], bomb[4]
                    })) {
                        bomb[5] = -1;
                        break;
                    }
                    if (shouldExplode(bomb)) {
                        bomb[5] = 5;
                        break;
                    }
                    // A scanEdge result with element 0 set to 1 means a wall edge lies ahead in
                    // bomb[7]'s direction, and the bomb moves to state 4.
                    if (scanEdge(bomb[7], bomb[1], bomb[2], bomb[3], bomb[4], 16, 16, grid, 0, bomb[7], new byte[]{
                    0, 0, 0, 0, 0
                    })[0] == 1) {
                        bomb[5] = 4;
                        break;
                    }
                    if (hitsObstacle(bomb, monsterList, bomb[7], 0) | hitsOther(bomb, bombList, bomb[7], 0) | hitsPlayer(bomb, player, bomb[7], 0)) {
                        bomb[5] = 1;
                        bomb[7] = -1;
                    }
                    break;

                case 4:
                    if (shouldExplode(bomb)) {
                        bomb[5] = 5;
                        break;
                    }
                    // State 4 lasts one tick before the bomb rests again.
                    bomb[5] = 1;
                    bomb[7] = -1;
                    break;

                case 5:
                    // The explosion ends once all four arms have no reach left.
                    if (bomb[12] <= 0 && bomb[14] <= 0 && bomb[16] <= 0 && bomb[18] <= 0) {
                        bomb[5] = -1;
                        break;
                    }
                    spreadExplosion(bomb, mapHeader, tileAttributes, cellTypes, fireGrid);
                    break;

                default:
                    break;
            }
            // The state change is noted before the fuse and frame advance.
            noteChange(previous, bomb[5]);
            decrementTimer(bomb);
            advanceFrame(bomb);
        }
    }

    private void noteChange(byte previous, byte current) {
        if (boardDirty[1] == 0 && previous != current) {
            boardDirty[1] = 1;
        }
    }

    private boolean isBombOnBlockedTile(int[] pos) {
        return isTileBlocked(pos);
    }

    /**
     * Grows each of the four arms (up, down, left, right) of an exploding bomb by up to
     * min(remaining reach, reach cap) + 1 cells from where it stopped, setting fire on each. An
     * arm stops at the edge of layer 1, at another bomb, or at a tile that blocks this bomb type.
     */
    private void spreadExplosion(byte[] bomb, byte[][] areas, byte[][] tileSet, byte[][] cellIndex, byte[][][] grid) {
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
            if (bomb[12 + dir * 2] > 0) {
                // The arm origin is one row above the anchor row when the offset bomb[4] is 0.
                byte[] origin =
                {
                    bomb[1], (byte) (bomb[2] + (bomb[4] == 0 ? -1 : 0))
                };
                int i;
                // The loop is inclusive, so a reach of 2 with bomb[11] at 3 visits offsets 0,
                // 1 and 2; i then ends at 3 unless a break fires.
                for (i = 0; i <= Resources.min(bomb[12 + dir * 2], bomb[11]); i++) {
                    byte[] cell =
                    {
                        (byte) (origin[0] + (bomb[13 + dir * 2] + i) * dirs[dir][0]), (byte) (origin[1] + (bomb[13 + dir * 2] + i) * dirs[dir][1])
                    };
                    // The centre cell on the first step gets fire animation 1 and the others 0;
                    // setFire keeps the higher animation of the two.
                    setFire(grid, new byte[]{
                    cell[0], cell[1], bomb[13 + dir * 2] == 0 && i == 0 ? (byte) 1 : (byte) 0
                    });
                    // An arm leaving layer 1's area is ended.
                    if (cell[0] < areas[1][0] | cell[0] > areas[1][0] + areas[1][2] | cell[1] < areas[1][1] | cell[1] > areas[1][1] + areas[1][3]) {
                        bomb[12 + dir * 2] = -1;
                        break;
                    }
                    // An arm meeting a live bomb ends after this cell; the -1 reach makes the loop
                    // bound min(-1, cap) end the loop.
                    if (isBombAt(cell, bombs)) {
                        bomb[12 + dir * 2] = -1;
                    }
                    int index = (cell[1] - areas[1][1]) * areas[1][2] + (cell[0] - areas[1][0]);
                    // A position past the end of layer 1's cells stops this arm's step.
                    if ((cell[1] - areas[1][1]) * areas[1][2] + (cell[0] - areas[1][0]) >= cellIndex[1].length) {
                        break;
                    }
                    byte tileIndex = cellIndex[1][(cell[1] - areas[1][1]) * areas[1][2] + (cell[0] - areas[1][0])];
                    if (tileIndex >= 0 && tileSet[1][tileIndex * 4] >= 6 && tileSet[1][tileIndex * 4] <= 13) {
                        // Types 0 and 1 (modulo 20) stop at any tile of types 6 to 13; types 2 and
                        // 3 pass through types 6, 7 and 9. Every reached tile of types 6 to 13
                        // still goes through applyTile.
                        switch (bomb[0] % 20) {
                            case 0:
                            case 1:
                                bomb[12 + dir * 2] = -1;
                                break;
                            case 2:
                            case 3:
                                if (tileSet[1][tileIndex * 4] != 6 && tileSet[1][tileIndex * 4] != 7 && tileSet[1][tileIndex * 4] != 9) {
                                    bomb[12 + dir * 2] = -1;
                                }
                                break;
                            default:
                                break;
                        }
                        applyTile(areas[1], tileSet[1], cellIndex[1], tileIndex, index);
                    }
                }
                // For example reach 3 and cap 5 visit offsets 0 to 3, leave i at 4 and the reach
                // at -1, and move the progress on by 4.
                bomb[12 + dir * 2] -= i;
                bomb[13 + dir * 2] += i;
            }
        }
    }

    private void applyTile(byte[] area, byte[] tiles, byte[] cells, int tile, int index) {
        // Tile types 6, 7 and 9 clear the cell to -1; 7 and 9 also spawn an item (variant 0 or 1)
        // and raise boardDirty[0] once.
        switch (tiles[tile * 4]) {
            case 6:
                cells[index] = -1;
                redrawCells.add(indexToCell(index, mapHeader, (byte) 0));
                break;
            case 7:
                cells[index] = -1;
                spawnRandomItem(items, index, area, 0);
                redrawCells.add(indexToCell(index, mapHeader, (byte) 0));
                if (boardDirty[0] == 0) {
                    boardDirty[0] = 1;
                }
                break;

            case 9:
                cells[index] = -1;
                spawnRandomItem(items, index, area, 1);
                redrawCells.add(indexToCell(index, mapHeader, (byte) 0));
                if (boardDirty[0] == 0) {
                    boardDirty[0] = 1;
                }
                break;

            case 10:
                launchMissiles(index, mapHeader, cellTypes, tileAttributes, null);
                break;

            case 11:
                startCart(carts, index, mapHeader, cellTypes, tileAttributes);
                redrawCells.add(indexToCell(index, mapHeader, (byte) 1));
                break;

            case 13:
                armBombSpawner(bombSpawners, index, mapHeader, cellTypes, tileAttributes);
                break;

            default:
                break;
        }
    }

    private boolean isBombAt(byte[] cell, ActorList list) {
        for (int i = 0; i < list.size(); i++) {
            byte[] other = list.get(i);
            if (other[5] >= 0 && other[5] < 5) {
                // cell is a position {x, y}; it matches a live bomb standing one row below, since
                // bomb rows are checked at y-1.
                if (cell[0] == other[1] && cell[1] == other[2] - 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Player bombs (types below 20) get a zero fuse, so shouldExplode sets them off on the next
     * updateBombs.
     */
    private void resetTimers(ActorList list) {
        for (int i = 0; i < list.size(); i++) {
            byte[] sprite = list.get(i);
            if (sprite[0] < 20) {
                sprite[10] = 0;
            }
        }
    }

    /**
     * True if the sprite's 16 x 16 box, shifted distance pixels along dir when distance is
     * positive, overlaps the player in state 0, 1 or 2; the overlap test uses the sprite's slide
     * direction [7].
     */
    private boolean hitsPlayer(byte[] sprite, byte[] player, byte dir, int distance) {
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
        if (player[5] >= 0 && player[5] < 3) {
            if (intersectsDir(player[0] * 16 + player[2] - 8, player[1] * 16 + player[3] - 16, 16, 16, pos[0], pos[1], 16, 16, sprite[7])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test against monsters other than kinds 2 and 5 in states 1 to 3, each with its own
     * width [12] and height [13].
     */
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
                if (intersectsDir(other[1] * 16 + other[3] - (other[12] >> 1), other[2] * 16 + other[4] - other[13], other[12], other[13], pos[0], pos[1], 16, 16, sprite[7])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same test against other live bombs (states 0 to 4); here any nonzero distance shifts the
     * box.
     */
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
        if (dir >= 0 && distance != 0) {
            pos[0] += dirs[dir][0] * distance;
            pos[1] += dirs[dir][1] * distance;
        }
        for (int i = 0; i < list.size(); i++) {
            byte[] other = list.get(i);
            if (sprite != other && other[5] >= 0 && other[5] < 5) {
                if (intersectsDir(other[1] * 16 + other[3] - 8, other[2] * 16 + other[4] - 16, 16, 16, pos[0], pos[1], 16, 16, sprite[7])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The player's box is inset by one pixel (14 x 14), so a bomb only touching the player's edge
     * counts as clear.
     */
    private boolean isClearOfPlayer(byte[] player, byte[] sprite) {
        if (intersects(player[0] * 16 + player[2] - 8 + 1, player[1] * 16 + player[3] - 16 + 1, 14, 14, sprite[1] * 16 + sprite[3] - 8, sprite[2] * 16 + sprite[4] - 16, 16, 16)) {
            return false;
        }
        return true;
    }

    private boolean isWindBlowing(byte[] sprite, int[] windState) {
        // The sprite argument is not read; only the wind state matters (phase 0 = blowing).
        return windState != null && windState[0] == 0;
    }

    private boolean shouldExplode(byte[] bomb) {
        // Non-short-circuit | is used, so every test runs; a run-out timer (bomb[10] equal to 0)
        // alone makes the bomb explode.
        return bomb[10] == 0 | isBombInFire(bomb, fireGrid) | isCartAt(new int[]{
        bomb[1], bomb[2], bomb[4]
        }) | isProjectileAt(new int[]{
        bomb[1], bomb[2], bomb[4]
        }) | touchesHazard(projectiles, bomb);
    }

    /**
     * Only projectiles of kind 1 in flight (state 0) count, as a 4 x 4 box around their point.
     */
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

    /**
     * The fire test looks at the bomb's cell, one row above its anchor row.
     */
    private boolean isBombInFire(byte[] sprite, byte[][][] grid) {
        byte[] pos =
        {
            sprite[1], (byte) (sprite[2] - 1)
        };
        return grid[pos[1]][pos[0]][0] >= 0;
    }

    /**
     * Fuses count down only for even types (odd types wait for a remote trigger), live states and
     * bombs not held.
     */
    private void decrementTimer(byte[] sprite) {
        if (sprite[0] % 2 != 1 && sprite[5] >= 0 && sprite[5] < 5 && sprite[10] > 0 && sprite[21] == 0) {
            sprite[10]--;
        }
    }

    /**
     * bomb[8] set to 1 holds the animation on its frame.
     */
    private void advanceFrame(byte[] sprite) {
        if (sprite[8] == 0 && sprite[5] >= 0 && sprite[5] < 5) {
            sprite[9]++;
            // The frame wraps at the length of this type's frame list in bombFrames.
            if (sprite[9] == bombFrames[sprite[0] % 20].length) {
                sprite[9] = 0;
            }
        }
    }

    // Marks each live sprite whose current frame overlaps the 240x200 view.
    private void updateBombVisibility(ActorList list, short[][] screen, byte[][] frames) {
        for (int i = 0; i < list.size(); i++) {
            byte[] sprite = list.get(i);
            if (sprite[5] >= 0 && sprite[5] < 5) {
                sprite[6] = (byte) (sprite[0] % 20);
                int[] size =
                {
                    bombImages[frames[sprite[6]][sprite[9]]].getWidth(), bombImages[frames[sprite[6]][sprite[9]]].getHeight()
                };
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

    /**
     * Moves sliding bombs: blown ones (state 2) up to 2 pixels and kicked ones (state 3) up to 16
     * pixels per tick, probing one pixel at a time.
     */
    private void slideBombs(byte[][][] grid, byte[] player, ActorList monsterList, ActorList bombList) {
        for (int i = 0; i < bombList.size(); i++) {
            byte[] bomb = bombList.get(i);
            if ((bomb[5] == 2 | bomb[5] == 3)) {
                // The mask {0, 0, 0, 1, 1} ignores the bomb kinds 3 and 4 in blockedGrid, so a
                // bomb is not stopped by bomb marks.
                if (!(scanEdge(bomb[7], bomb[1], bomb[2], bomb[3], bomb[4], 16, 16, grid, 0, bomb[7], new byte[]{
                    0, 0, 0, 1, 1
                })[0] == 1 | hitsObstacle(bomb, monsterList, bomb[7], 0) | hitsOther(bomb, bombList, bomb[7], 0) | hitsPlayer(bomb, player, bomb[7], 0))) {
                    int maxSteps = bomb[5] == 2 ? 2 : 16;
                    byte step = 0;
                    while (step <= maxSteps) {
                        int[] result = scanEdge(bomb[7], bomb[1], bomb[2], bomb[3], bomb[4], 16, 16, grid, step, bomb[7], new byte[]{
                            0, 0, 0, 1, 1
                        });
                        // The first blocked distance ends the probe: a wall sends the bomb to
                        // state 4, a monster, bomb or player to rest.
                        if (!(result[0] == 1 | hitsObstacle(bomb, monsterList, bomb[7], step) | hitsOther(bomb, bombList, bomb[7], step) | hitsPlayer(bomb, player, bomb[7], step))) {
                            step++;
                        } else {
                            if (result[0] == 1) {
                                bomb[5] = 4;
                            } else {
                                bomb[5] = 1;
                                bomb[7] = -1;
                            }
                            break;
                        }
                    }
                    // stepPosition clamps the distance to maxSteps, so a probe that ran out at
                    // maxSteps + 1 moves exactly maxSteps; a kicked bomb with nothing ahead moves
                    // 16.
                    stepPosition(bomb, 1, step, bomb[7], (byte) maxSteps);
                    if (boardDirty[1] == 0) {
                        boardDirty[1] = 1;
                    }
                }
            }
        }
    }

	/**
	 * Rebuilds one part of blockedGrid when its flag is raised: pass 0 the terrain kinds from both
	 * map layers, pass 1 the bomb kinds with their sub-cell masks.
	 */
	private void refreshBoard(byte[][][] board, byte[][] headers, byte[][] tiles, byte[][] cells, int pass)
	{
		switch(pass)
		{
		case 0:
			if(boardDirty[0] == 1)
			{
				boardDirty[0] = 0;
				//clear old background state
				for(int j = 0; j < board.length; ++j)
					for(int i = 0; i < board[j].length; ++i)
						if(board[j][i][0] == 0 | board[j][i][0] == 1 | board[j][i][0] == 2)
							board[j][i][0] = -1;
				//apply new state
				int x;
				int y;
				byte id;
				for(int j = 0; j < cells.length; ++j)
					for(int i = 0; i < cells[j].length; ++i)
						if(cells[j][i] >= 0)
						{
							id = tiles[j][cells[j][i] * 4];
							// A linear index i is turned into a position using row width
							// headers[j][2] and origin headers[j][0..1]. With width 5 and i=7, x
							// is origin+2 and y is origin+1.
							x = i % headers[j][2] + headers[j][0];
							y = i / headers[j][2] + headers[j][1];
							// Tile type 3 gives kind 2, which canMoveTo still accepts; types 7 and
							// 9 give kind 1; types 8 and 10 to 13 give kind 0; other types leave
							// the cell free.
							switch(id)
							{
							case 3:
								board[y][x][0] = 2;
								break;
							case 7:
							case 9:
								board[y][x][0] = 1;
								break;
							case 8:
							case 10:
							case 11:
							case 12:
							case 13:
								board[y][x][0] = 0;
								break;
							}
						}
			}
			break;
		case 1:
			if(boardDirty[1] == 1)
			{
				boardDirty[1] = 0;
				//clear old bomb state
				for(int j = 0; j < board.length; ++j)
					for(int i = 0; i < board[j].length; ++i)
						if(board[j][i][0] == 3 | board[j][i][0] == 4)
							board[j][i][0] = -1;
				//apply new state
				int[] coord = new int[2];
				int[] node = new int[2];
				int[] sub = new int[2];
				byte[] bomb;
				for(int j = 0; j < bombs.size(); ++j)
				{
					bomb = bombs.get(j);
					if(bomb[5] >= 0 && bomb[5] < 5)
					{
						// Top-left of the bomb's 16x16 box in board pixels: tile times 16 plus the
						// in-tile offset, shifted left 8 and up 16. With bomb[1]=2 and bomb[3]=8, x =
						// 32+8-8 = 32.
						coord[0] = bomb[1] * 16 + bomb[3] - 8;
						coord[1] = bomb[2] * 16 + bomb[4] - 16;
						// The 16 x 16 box is sampled every 2 pixels, 64 samples, each setting one
						// bit in one row mask of the cell it falls in.
						for(int k = 0; k < 16; k += 2)
							for(int i = 0; i < 16; i += 2)
							{
								//cell on the board and 2x2 sub-cell inside it
								node[0] = (coord[0] + k) / 16;
								node[1] = (coord[1] + i) / 16;
								sub[0] = (coord[0] + k) % 16 / 2;
								sub[1] = (coord[1] + i) % 16 / 2;
								// A cell marked -1 still holds old sub-cell bits, so they are
								// zeroed before the first bomb writes into it. A cell already
								// marked 3 or 4 keeps its bits, so overlapping bombs add to them.
								if(board[node[1]][node[0]][0] == -1)
									for(int l = 1; l < board[node[1]][node[0]].length; ++l)
										board[node[1]][node[0]][l] = 0;
								// Bomb state 0 marks the cell as 4, states 1 to 4 as 3.
								board[node[1]][node[0]][0] = bomb[5] == 0 ? (byte)4 : (byte)3;
								board[node[1]][node[0]][1 + sub[1]] |= (0xFF & (1 << sub[0]));
							}
					}
				}
			}
			break;
		}
		
	}
	
	/**
	 * Removes finished monsters with their score, then runs each kind's state machine. States 3
	 * (hit), 4 and 5 (dying) and -1 (finished) are shared; the other numbers mean different things
	 * per kind.
	 */
	private void updateMonsterStates(ActorList units, byte[][][] states)
	{
		//remove finished units
		if(units.size() > 0)
		{
			byte[] first = units.first();
			// When the first monster is a boss (kinds 6 to 13) and finished, every monster is
			// removed and scored with it.
			if(first[0] >= 6 && first[0] <= 13)
			{
				//first unit finished: release units without checking their state
				if(first[6] == -1)
					for(int j = 0; j < units.size(); ++j)
					{						
						// Removing and then decreasing j keeps the next monster from being
						// skipped.
						addKillScore(units.get(j));
						units.remove(j--);
					}
				else
					for(int j = 0; j < units.size(); ++j)
					{
						byte[] unit = units.get(j);
						if(unit[6] == -1)
						{
							addKillScore(unit);
							units.remove(j--);
						}
					}
			}
			else
				for(int j = 0; j < units.size(); ++j)
				{
					byte[] unit = units.get(j);
					if(unit[6] == -1)
					{
						addKillScore(unit);
						units.remove(j--);
					}
				}
		}
		//update units
		byte[] unit;
		for(int j = 0; j < units.size(); ++j)
		{
			unit = units.get(j);
			// The state values are saved before any transition so that advanceAnimation can see
			// whether unit[5] or unit[6] changed.
			byte[] oldVals = new byte[2];
			oldVals[0] = unit[5];
			oldVals[1] = unit[6];
			switch(unit[0])
			{
			case 0:
			case 1:
			case 2:
				switch(unit[6])
				{
				case 1:
					// Kinds 0 to 2: walking (1) turns into hit (3) on fire, a pit or a cart; at
					// the end of the hit animation they go to state 5 for a pit or cart and 4
					// otherwise.
					if(checkHit(unit))
						unit[6] = 3;
					break;
				case 3:
					if(unit[7] == states[unit[0]][unit[6]].length - 1)
					{
						if(checkAltDeath(unit))
							unit[6] = 5;
						else
							unit[6] = 4;
					}
					break;
				case 4:
				case 5:
					if(unit[7] == states[unit[0]][unit[6]].length - 1)
						unit[6] = -1;
					break;
				}
				break;
			case 3:
				switch(unit[6])
				{
				case 0:
					// Kind 3 cycles through states 1, 0 and 2: walking into a live bomb gives 0
					// (applyMonsterActions then removes the bomb), and 0 and 2 move on at their
					// animation ends. A hit gives 4 in fire and 5 otherwise.
					if(checkHit(unit))
						if(checkNormalDeath(unit))
							unit[6] = 4;
						else
							unit[6] = 5;
					else if(unit[7] == states[unit[0]][unit[6]].length - 1)
						unit[6] = 2;
					break;
				case 1:
					if(checkHit(unit))
						if(checkNormalDeath(unit))
							unit[6] = 4;
						else
							unit[6] = 5;
					else
					{
						byte[] other;
						for(int i = 0; i < bombs.size(); ++i)
						{
							other = bombs.get(i);
							if(other[5] >= 0 && other[5] <= 4)
								if(intersectsDir(other[1] * 16 + other[3] - 8 + 1, other[2] * 16 + other[4] - 16 + 1, 14, 14, unit[1] * 16 + unit[3] - (unit[12] >> 1), unit[2] * 16 + unit[4] - unit[13], unit[12], unit[13], unit[5]))
								{
									unit[6] = 0;
									break;
								}
						}
					}
					break;
				case 2:
					if(checkHit(unit))
						if(checkNormalDeath(unit))
							unit[6] = 4;
						else
							unit[6] = 5;
					else if(unit[7] == states[unit[0]][unit[6]].length - 1)
						unit[6] = 1;
					break;
				case 4:
				case 5:
					if(unit[7] == states[unit[0]][unit[6]].length - 1)
						unit[6] = -1;
					break;
				}
				break;
			case 4:
				switch(unit[6])
				{
				// Kind 4 enters state 2 with unit[9] at 0 when the player is in its facing strip,
				// so applyMonsterActions fires at once and restarts the timer.
				case 1:
					if(checkHit(unit))
						if(checkNormalDeath(unit))
							unit[6] = 4;
						else
							unit[6] = 5;
					else
					{
						if(checkAttackRange(unit, playerState))
						{
							unit[6] = 2;
							unit[9] = 0;
						}
					}
					break;
				case 2:
					if(checkHit(unit))
						if(checkNormalDeath(unit))
							unit[6] = 4;
						else
							unit[6] = 5;
					else if(unit[7] == states[unit[0]][unit[6]].length - 1)
						unit[6] = 1;
					// The unit[9] counter keeps counting down whichever branch above ran.
					if(unit[9] > 0)
						--unit[9];
					break;
				case 4:
				case 5:
					if(unit[7] == states[unit[0]][unit[6]].length - 1)
						unit[6] = -1;
					break;
				}
				break;
			case 5:
				switch(unit[6])
				{
				// Kind 5 switches between states 1 and 2 whenever its path runs out (unit[15] is
				// -1); in state 2 only fire ends it.
				case 1:
					if(checkHit(unit))
						if(checkNormalDeath(unit))
							unit[6] = 4;
						else
							unit[6] = 5;
					else if(unit[15] == -1)
						unit[6] = 2;
					break;
				case 2:
					if(checkNormalDeath(unit))
						unit[6] = 4;
					else if(unit[15] == -1)
						unit[6] = 1;
					break;
				case 4:
				case 5:
					if(unit[7] == states[unit[0]][unit[6]].length - 1)
						unit[6] = -1;
					break;
				}
				break;
			case 6:
			case 7:
				switch(unit[6])
				{
				// Kinds 6 and 7 lose one health point (unit[8]) per hit. After the hit animation
				// they rest in state 2 (60 ticks for kind 6, 30 for kind 7) or, at 0 health, start
				// the burst and wait in state 4.
				case 1:
					if(checkHit(unit))
					{
						unit[6] = 3;
						--unit[8];
					}
					break;
				case 2:
					if(unit[9] == 0)
						unit[6] = 1;
					else
						--unit[9];
					break;
				case 3:
					if(unit[7] == states[unit[0]][unit[6]].length - 1)
						if(unit[8] > 0)
						{
							unit[6] = 2;
							if(unit[0] == 6)
								unit[9] = 60;
							else
								unit[9] = 30;
						}
						else
						{
							unit[6] = 4;
							spawnBurst(unit, bossBurst);
						}
					break;
				case 4:
					// The unit stays in state 4 until every actor in bossBurst is gone.
					if(bossBurst.size() == 0)
						unit[6] = -1;
					break;
				}
				break;
			case 8:
			case 9:
				switch(unit[6])
				{
				// Kinds 8 and 9 follow the same pattern without the rest.
				case 1:
					if(checkHit(unit))
					{
						unit[6] = 3;
						--unit[8];
					}
					break;
				case 3:
					if(unit[7] == states[unit[0]][unit[6]].length - 1)
						if(unit[8] > 0)
							unit[6] = 1;
						else
						{
							unit[6] = 4;
							spawnBurst(unit, bossBurst);
						}
					break;
				case 4:
					if(bossBurst.size() == 0)
						unit[6] = -1;
					break;
				}
				break;
			case 10:
			case 11:
				switch(unit[6])
				{
				case 1:
					if(checkHit(unit))
					{
						unit[6] = 3;
						--unit[8];
					}
					else if(checkAttackRange(unit, playerState))
						unit[9] = 0;
					// Kinds 10 and 11 attack (state 2) when any of the timers unit[9], unit[10] or
					// unit[11] reaches 0; having the player in range zeroes unit[9].
					if(unit[9] == 0 | unit[10] == 0 | unit[11] == 0)
						unit[6] = 2;
					if(unit[10] > 0)
						--unit[10];
					if(unit[11] > 0)
						--unit[11];
					break;
				case 2:
					if(checkHit(unit))
					{
						unit[6] = 3;
						--unit[8];
					}
					else if(unit[7] == states[unit[0]][unit[6]].length - 1)
						unit[6] = 1;
					if(unit[9] > 0)
						--unit[9];
					break;
				case 3:
					if(unit[7] == states[unit[0]][unit[6]].length - 1)
						if(unit[8] > 0)
							unit[6] = 1;
						else
						{
							unit[6] = 4;
							spawnBurst(unit, bossBurst);
						}
					break;
				case 4:
					if(bossBurst.size() == 0)
						unit[6] = -1;
					break;
				}
				break;
			case 12:
			case 13:
			case 14:
				switch(unit[6])
				{
				case 0:
					// Kinds 12 to 14 wait in state 0 for unit[10], then appear in state 1 for 60
					// plus randomInt() % 40 ticks; unit[10] = -2 lets updateMovement and
					// applyMonsterActions each count it back toward 0.
					if(unit[10] == 0)
					{
						unit[6] = 1;
						unit[9] = (byte)(60 + (Resources.randomInt() % (60 - 20)));
						unit[10] = -2;
					}
					else
						--unit[10];
					break;
				case 1:
					if(checkHit(unit))
					{
						unit[6] = 3;
						--unit[8];
					}
					else if(unit[9] == 0)
						unit[6] = 2;
					else
						--unit[9];
					break;
				case 2:
					if(checkHit(unit))
					{
						unit[6] = 3;
						--unit[8];
					}
					else if(unit[7] == states[unit[0]][unit[6]].length - 1)
					{
						unit[6] = 0;
						// The next wait in state 0 is 10 plus randomInt() % 20 ticks.
						unit[10] = (byte)(10 + (Resources.randomInt() % (30 - 10)));
					}
					break;
				case 3:
					if(unit[7] == states[unit[0]][unit[6]].length - 1)
					{
						if(unit[8] > 0)
						{
							// A hit with health left leads to state 6 with unit[10] at -1 for
							// updateMovement to start its timer; at 0 health kind 14 ends in state
							// 5 and the others in 4.
							unit[6] = 6;
							unit[10] = -1;
						}
						else if(unit[0] == 14)
							unit[6] = 5;
						else
							unit[6] = 4;
					}
					break;
				case 4:
				case 5:
					if(unit[7] == states[unit[0]][unit[6]].length - 1)
						unit[6] = -1;
					break;
				case 6:
					// State 6 ends on a hit or when unit[11] runs out, with a new wait of 10 (kind
					// 12) or 30 ticks plus randomInt() % 30.
					if(checkHit(unit))
					{
						unit[6] = 0;
						unit[10] = (byte)((unit[0] == 12 ? 10 : 30) + (Resources.randomInt() % 30));
					}
					else if(unit[11] == 0)
					{
						unit[6] = 0;
						unit[10] = (byte)((unit[0] == 12 ? 10 : 30) + (Resources.randomInt() % 30));
					}
					else
						--unit[11];
					break;
				}
				break;
			}
			advanceAnimation(oldVals, unit);
		}
	}

  /**
   * Lets monsters act on the world by kind, mostly once per animation cycle through state and
   * frame-0 tests: eating bombs and items, firing projectiles, laying bombs, launching missiles or
   * spawning monsters.
   */
  private void applyMonsterActions(ActorList monsterList) {
    for (int i = 0; i < monsterList.size(); i++) {
      switch ((monsterList.get(i))[0]) {
        case 3:
          // Kind 3 at the first frame of state 2 removes the first live bomb it overlaps.
          if ((monsterList.get(i))[6] == 2 && (monsterList.get(i))[7] == 0) {
            for (int j = 0; j < this.bombs.size(); j++) {
              if ((this.bombs.get(j))[5] >= 0 && (this.bombs.get(j))[5] <= 4 &&
                  intersectsDir(
                  (this.bombs.get(j))[1] * 16 + (this.bombs.get(j))[3] - 8 + 2,
                  (this.bombs.get(j))[2] * 16 + (this.bombs.get(j))[4] - 16 + 2, 12, 12,
                  (monsterList.get(i))[1] * 16 + (monsterList.get(i))[3] -
                  ((monsterList.get(i))[12] >> 1),
                  (monsterList.get(i))[2] * 16 + (monsterList.get(i))[4] -
                  (monsterList.get(i))[13], (monsterList.get(i))[12],
                  (monsterList.get(i))[13], (monsterList.get(i))[5])) {
                (this.bombs.get(j))[5] = -1;
                // Marks the bomb layer of the board dirty (boardDirty[1]) unless it already is.
                if (this.boardDirty[1] == 0)
                  this.boardDirty[1] = 1;
                break;
              }
            }
            // Items are destroyed only when settings[1] is 1.
            if (this.settings[1] == 1)
              for (int j = 0; j < this.items.size(); j++) {
                // Items still waiting in state 1, other than kind 8, that it overlaps are removed.
                if ((this.items.get(j))[3] == 1 &&
                    (this.items.get(j))[0] != 8 &&
                    intersectsDir((this.items.get(j))[1] * 16,
                    (this.items.get(j))[2] * 16, 16, 16,
                    (monsterList.get(i))[1] * 16 + (monsterList.get(i))[3] -
                    ((monsterList.get(i))[12] >> 1),
                    (monsterList.get(i))[2] * 16 + (monsterList.get(i))[4] -
                    (monsterList.get(i))[13], (monsterList.get(i))[12],
                    (monsterList.get(i))[13], (monsterList.get(i))[5]))
                  (this.items.get(j))[3] = -1;
              }
          }
          break;
        case 4:
          // Kind 4 in state 2 with its timer at 0 fires one kind-0 projectile 8 pixels from its
          // centre in its facing, then waits 40 ticks.
          if ((monsterList.get(i))[6] == 2 && (monsterList.get(i))[9] == 0) {
            int[] center = {
                (monsterList.get(i))[1] * 16 + (monsterList.get(i))[3],
                (monsterList.get(i))[2] * 16 + (monsterList.get(i))[4] -
                ((monsterList.get(i))[13] >> 1) };
            int[][] spawnOffsets = { { 0, -8 }, { 0, 8 }, { -8, 0 }, { 8, 0 } };
            this.projectiles.add(new int[] { 0, 0, 0, center[0] +
                              spawnOffsets[(monsterList.get(i))[5]][0], center[1] +
                              spawnOffsets[(monsterList.get(i))[5]][1],
                              (monsterList.get(i))[5], 0, 0 });
            (monsterList.get(i))[9] = 40;
          }
          break;
        case 7:
          // Kind 7 at the first frame of its hit state throws up to four kind-3 projectiles on
          // random distinct headings among 12, while fewer than 7 projectiles exist. A draw of a
          // used heading is skipped, so fewer than four may appear.
          if ((monsterList.get(i))[6] == 3 && (monsterList.get(i))[7] == 0 &&
              this.projectiles.size() < 7) {
            byte[] used = new byte[12];
            for (int j = 0; j < 4; j++) {
              int heading = Resources.randomInt() % used.length;
              if (used[heading] == 0) {
                // Kind-3 projectiles turn into kind-0 monsters where they land, in
                // stepProjectiles.
                this.projectiles.add(new int[] { 3, 0, 0,
                                  (monsterList.get(i))[1] * 16 + 8,
                                  ((monsterList.get(i))[2] - 1) * 16, heading, 0, 0 });
                used[heading] = 1;
              }
            }
          }
          break;
        case 8:
          // Like case 7, this case caps the size of projectiles.
          if ((monsterList.get(i))[6] == 3 && (monsterList.get(i))[7] == 0 &&
              this.projectiles.size() < 7) {
            byte[] used = new byte[12];
            for (int j = 0; j < 4; j++) {
              int heading = Resources.randomInt() % used.length;
              if (used[heading] == 0) {
                // Kind 8 throws kind-2 projectiles, which stay on the ground as hazards after
                // landing.
                this.projectiles.add(new int[] { 2, 0, 0,
                                  (monsterList.get(i))[1] * 16 + 8,
                                  ((monsterList.get(i))[2] - 1) * 16, heading, 0, 0 });
                used[heading] = 1;
              }
            }
          }
          break;
        case 9:
          // Kind 9 at the first frame of its hit state drops sliding bombs at six spots two rows
          // above and below it (one row when its offset [4] is 0), in columns -1, 0 and 1.
          if ((monsterList.get(i))[6] == 3 && (monsterList.get(i))[7] == 0) {
            int reach = 2;
            if ((monsterList.get(i))[4] == 0)
              reach = 1;
            byte[][] spawnOffsets = {
                { -1, (byte) -reach, 0 }, { -1, (byte) reach, 1 }, { 0, (byte) reach, 1 },
                { 0, (byte) -reach, 0 }, { 1, (byte) -reach, 0 }, { 1, (byte) reach, 1 } };
            for (int j = 0; j < spawnOffsets.length; j++) {
              if (canMoveTo(new byte[] { (byte) ((monsterList.get(i))[1] + spawnOffsets[j][0]),
                             (byte) (((monsterList.get(i))[2] + spawnOffsets[j][1]) - 1) },
                  this.blockedGrid, monsterList) &&
                  !hitsPlayer(new byte[] { 20,
                            (byte) ((monsterList.get(i))[1] + spawnOffsets[j][0]),
                            (byte) ((monsterList.get(i))[2] + spawnOffsets[j][1]), 8, 0, 3, 0,
                            spawnOffsets[j][2], 0, 0, 30, 5,
                            (byte) (1 + this.settings[1] * 2), 0,
                            (byte) (1 + this.settings[1] * 2), 0,
                            (byte) (1 + this.settings[1] * 2), 0,
                            (byte) (1 + this.settings[1] * 2), 0,
                            0 }, this.playerState, spawnOffsets[j][2], 0)) {
                // These bombs start kicked (state 3) moving up (0) or down (1), with reach 1 +
                // settings[1] * 2 in every arm.
                addBomb(this.bombs,
                         new byte[] { 20, (byte) ((monsterList.get(i))[1] + spawnOffsets[j][0]),
                         (byte) ((monsterList.get(i))[2] + spawnOffsets[j][1]), 8, 0, 3, 0,
                         spawnOffsets[j][2], 0, 0, 30, 5,
                         (byte) (1 + this.settings[1] * 2), 0,
                         (byte) (1 + this.settings[1] * 2), 0,
                         (byte) (1 + this.settings[1] * 2), 0,
                         (byte) (1 + this.settings[1] * 2), 0, 0, 0 });
                // skip the paired offset after a successful spawn
                if (j % 2 == 0)
                  j++;
              }
            }
          }
          break;
        case 10:
        case 11:
          if ((monsterList.get(i))[6] == 2) {
            if ((monsterList.get(i))[9] == 0) {
              int[] center = {
                  (monsterList.get(i))[1] * 16 + (monsterList.get(i))[3],
                  (monsterList.get(i))[2] * 16 + (monsterList.get(i))[4] -
                  ((monsterList.get(i))[13] >> 1) };
              // Eight spawn points, two per side of the box; for example the first pair sits 2
              // pixels left and right of centre on the top edge.
              int[][] spawnOffsets = {
                  { -2, -((monsterList.get(i))[13] >> 1) },
                  { 2, -((monsterList.get(i))[13] >> 1) },
                  { -2, (monsterList.get(i))[13] >> 1 },
                  { 2, (monsterList.get(i))[13] >> 1 },
                  { -((monsterList.get(i))[12] >> 1), -2 },
                  { -((monsterList.get(i))[12] >> 1), 2 },
                  { (monsterList.get(i))[12] >> 1, -2 },
                  { (monsterList.get(i))[12] >> 1, 2 } };
              // Eight projectiles, two per side; j / 2 gives directions 0,0,1,1,2,2,3,3 matching
              // the pairs in spawnOffsets.
              for (int j = 0; j < spawnOffsets.length; j++)
                this.projectiles.add(new int[] { 0, 0, 0, center[0] + spawnOffsets[j][0],
                                  center[1] + spawnOffsets[j][1], j / 2, 0, 0 });
              (monsterList.get(i))[9] = 30;
            }
            if ((monsterList.get(i))[10] == 0) {
              // A missile barrage around the monster's cell, then a new wait of 80 plus
              // randomInt() % 40 ticks.
              launchMissiles(-1, this.mapHeader, this.cellTypes, this.tileAttributes,
              new byte[] { (monsterList.get(i))[1],
              (byte) ((monsterList.get(i))[2] - 1) });
              (monsterList.get(i))[10] = (byte) (80 +
                  Resources.randomInt() % 40);
            }
            if ((monsterList.get(i))[11] == 0) {
              (monsterList.get(i))[11] = (byte) (60 +
                  Resources.randomInt() % 60);
              // Kind-4 minions appear at up to four spots around it, while fewer than four
              // monsters exist.
              if (monsterList.size() < 4) {
                byte[][] spawnOffsets = {
                    { 0, -3, 0 },
                    { 0,
                    (((monsterList.get(i))[4] == 0) ? ((byte) -1)
                     : ((byte) -2)), 1 },
                    { (((monsterList.get(i))[3] >= 8) ? ((byte) -2)
                     : ((byte) -3)), -1, 2 },
                    { (((monsterList.get(i))[3] >= 8) ? ((byte) 3)
                     : ((byte) 2)), -1, 3 } };
                for (int j = 0; j < spawnOffsets.length; j++) {
                  if (canMoveTo(
                    new byte[] { (byte) ((monsterList.get(i))[1] + spawnOffsets[j][0]),
                    (byte) (((monsterList.get(i))[2] + spawnOffsets[j][1]) - 1) }, this.blockedGrid,
                    monsterList)) {
                    // Same 3 + template + 20 layout; the 20 trailing slots are all filled with
                    // this offset's direction code spawnOffsets[j][2].
                    byte[] spawned = new byte[3 + (this.templates[0]).length + 20];
                    spawned[0] = 4;
                    spawned[1] = (byte) ((monsterList.get(i))[1] + spawnOffsets[j][0]);
                    spawned[2] = (byte) ((monsterList.get(i))[2] + spawnOffsets[j][1]);
                    System.arraycopy(this.templates[spawned[0]], 0, spawned, 3,
                                     (this.templates[spawned[0]]).length);
                    for (int k = 0; k < spawned.length -
                                 3 - (this.templates[0]).length; k++)
                      spawned[3 + (this.templates[0]).length + k] = spawnOffsets[j][2];
                    monsterList.add(spawned);
                  }
                }
              }
            }
          }
          break;
        case 12:
        case 14:
          if ((monsterList.get(i))[6] == 1 &&
              (monsterList.get(i))[10] < 0) {
            (monsterList.get(i))[10] = (byte) ((monsterList.get(i))[10] + 1);
            // Rolls one of three actions: bombs in four directions, a kind-14 copy when it is the
            // only monster, or nothing.
            switch (Resources.randomInt() % 3) {
              case 0:
                byte[][] spawnOffsets = { { 0, -2, 0 }, { 0, 2, 1 }, { -2, 0, 2 },
                    { 2, 0, 3 } };
                for (int j = 0; j < spawnOffsets.length; j++) {
                  byte[] target = { (byte) ((monsterList.get(i))[1] + spawnOffsets[j][0]),
                      (byte) (((monsterList.get(i))[2] + spawnOffsets[j][1]) - 1) };
                  // The first offset outside the map ends the bomb loop.
                  if ((target[0] < 0) | (target[0] >= this.mapHeader[0][6]) |
                      (target[1] < 0) | (target[1] >= this.mapHeader[0][7]))
                    break;
                  if (canMoveTo(
                    new byte[] { (byte) ((monsterList.get(i))[1] + spawnOffsets[j][0]),
                    (byte) (((monsterList.get(i))[2] + spawnOffsets[j][1]) - 1) }, this.blockedGrid,
                    monsterList) &&
                      !hitsPlayer(new byte[] { 20,
                                (byte) ((monsterList.get(i))[1] + spawnOffsets[j][0]),
                                (byte) ((monsterList.get(i))[2] + spawnOffsets[j][1]), 8, 0, 3, 0,
                                spawnOffsets[j][2], 0, 0, 30, 5,
                                (byte) (1 + this.settings[1] * 2), 0,
                                (byte) (1 + this.settings[1] * 2), 0,
                                (byte) (1 + this.settings[1] * 2), 0,
                                (byte) (1 + this.settings[1] * 2), 0,
                                0 }, this.playerState, spawnOffsets[j][2], 0))
                    addBomb(this.bombs, new byte[] { 20,
                             (byte) ((monsterList.get(i))[1] + spawnOffsets[j][0]),
                             (byte) ((monsterList.get(i))[2] + spawnOffsets[j][1]), 8, 0, 3, 0,
                             spawnOffsets[j][2], 0, 0, 30, 5,
                             (byte) (1 + this.settings[1] * 2), 0,
                             (byte) (1 + this.settings[1] * 2), 0,
                             (byte) (1 + this.settings[1] * 2), 0,
                             (byte) (1 + this.settings[1] * 2), 0, 0,
                             0 });
                }
                break;
              case 1:
                if (monsterList.size() == 1) {
                  int cell = 0;
                  // Picks random cells until canMoveTo accepts one; the loop only ends once a free
                  // cell exists.
                  do {
                    cell = Resources.randomInt() %
                        (this.cellTypes[0]).length;
                  } while (!canMoveTo(
                    new byte[] { (byte) (cell % this.mapHeader[0][2] +
                    this.mapHeader[0][0]),
                    (byte) (cell / this.mapHeader[0][2] + this.mapHeader[0][1] -
                    1) },
                    this.blockedGrid, monsterList));
                  byte[] spawned = new byte[3 + (this.templates[0]).length + 20];
                  spawned[0] = 14;
                  spawned[1] = (byte) (cell % this.mapHeader[0][2] +
                                  this.mapHeader[0][0]);
                  spawned[2] = (byte) (cell / this.mapHeader[0][2] +
                                  this.mapHeader[0][1]);
                  System.arraycopy(this.templates[spawned[0]], 0, spawned, 3,
                                   (this.templates[spawned[0]]).length);
                  for (int j = 0; j < spawned.length -
                      3 - (this.templates[0]).length; j++)
                    spawned[3 + (this.templates[0]).length + j] = -1;
                  monsterList.add(spawned);
                }
                break;
            }
          } else if ((monsterList.get(i))[6] == 3 &&
                     (monsterList.get(i))[7] == 0) {
            // At the first frame of the hit state it drops an item (mode 1) at its cell and throws
            // eight kind-1 projectiles, one per heading 0 to 7.
            spawnRandomItem(this.items,
                            localIndex(new int[] { (monsterList.get(i))[1],
                                       (monsterList.get(i))[2] - 1 },
                                       this.mapHeader[1]), this.mapHeader[1], 1);
            int[] center = {
                (monsterList.get(i))[1] * 16 + (monsterList.get(i))[3],
                (monsterList.get(i))[2] * 16 + (monsterList.get(i))[4] -
                ((monsterList.get(i))[13] >> 1) };
            for (int j = 0; j < 8; j++)
              this.projectiles.add(new int[] { 1, 0, 0, center[0], center[1], j, 0, 0 });
          } else if ((monsterList.get(i))[6] == 6 &&
                     canMoveTo(new byte[] { (monsterList.get(i))[1],
                               (byte) ((monsterList.get(i))[2] - 1) },
                               this.blockedGrid, monsterList)) {
            byte kind = 0;
            // Health above 11 gives a normal bomb, 7 to 11 a normal or type-22 bomb at random, and
            // 6 or less the type-22 bomb.
            if ((monsterList.get(i))[8] > 11) {
              kind = 20;
            } else if ((monsterList.get(i))[8] > 6) {
              kind = (byte) (20 + Resources.randomInt() % 2 * 2);
            } else if ((monsterList.get(i))[8] > 0) {
              kind = 22;
            }
            if (kind == 20) {
              addBomb(this.bombs, new byte[] { 20, (monsterList.get(i))[1],
                       (monsterList.get(i))[2], 8, 0, 1, 0, -1, 0, 0, 30, 5,
                       (byte) (1 + this.settings[1] * 2), 0,
                       (byte) (1 + this.settings[1] * 2), 0,
                       (byte) (1 + this.settings[1] * 2), 0,
                       (byte) (1 + this.settings[1] * 2), 0, 0, 0 });
            } else {
              // Type-22 bombs start resting with reach 127 in every arm and cap 127, so only map
              // edges and tiles end their arms; their type modulo 20 is 2, so they pass through
              // tile types 6, 7 and 9.
              addBomb(this.bombs, new byte[] { 22, (monsterList.get(i))[1],
                       (monsterList.get(i))[2], 8, 0, 1, 2, -1, 1, 0, 30, 127,
                       127, 0, 127, 0, 127, 0, 127, 0,
                       0, 0 });
            }
          }
          break;
        case 13:
          // Kind 13 drops a type-22 bomb in state 6 and starts a barrage at the first frame of
          // state 0.
          if ((monsterList.get(i))[6] == 6) {
            if (canMoveTo(new byte[] { (monsterList.get(i))[1],
                          (byte) ((monsterList.get(i))[2] - 1) },
                          this.blockedGrid, monsterList)) {
              addBomb(this.bombs, new byte[] { 22, (monsterList.get(i))[1],
                       (monsterList.get(i))[2], 8, 0, 1, 2, -1, 1, 0, 30, 127,
                       127, 0, 127, 0, 127, 0, 127, 0,
                       0, 0 });
            }
          } else if ((monsterList.get(i))[6] == 0 &&
                     (monsterList.get(i))[7] == 0) {
            launchMissiles(-1, this.mapHeader, this.cellTypes, this.tileAttributes,
            new byte[] { (monsterList.get(i))[1],
            (byte) ((monsterList.get(i))[2] - 1) });
          }
          break;
      }
    }
  }

  /**
   * Advances frame unit[7] while the direction and state in unit[5],[6] still match previous; any change
   * restarts at frame 0. The frame wraps at the monsterFrames sequence length.
   */
  private void advanceAnimation(byte[] previous, byte[] unit) {
    if (unit[5] == previous[0] && unit[6] == previous[1]) {
      if (unit[6] >= 0) {
        unit[7] = (byte) (unit[7] + 1);
        if (unit[7] == (this.monsterFrames[unit[0]][unit[6]]).length)
          unit[7] = 0;
      }
    } else {
      unit[7] = 0;
    }
  }

  /**
   * Sets enemy[14] to 1 when the player's cell is within Manhattan distance 6 (kind 4) or 12
   * (other kinds); kinds 10 and 11 measure from one row above their anchor. For example 3 columns
   * and 4 rows apart give 7, near for kind 10 but not for kind 4.
   */
  private void updateNearFlag(byte[] enemy, byte[] player) {
    int[] cell = new int[2];
    cell[0] = enemy[1];
    cell[1] = enemy[2];
    if ((enemy[0] == 10) | (enemy[0] == 11))
      cell[1] = cell[1] - 1;
    if (enemy[0] == 4) {
      if (Resources.absInt(player[0] - cell[0]) +
          Resources.absInt(player[1] - cell[1]) <= 6) {
        enemy[14] = 1;
      } else {
        enemy[14] = 0;
      }
    } else if (Resources.absInt(player[0] - cell[0]) +
               Resources.absInt(player[1] - cell[1]) <= 12) {
      enemy[14] = 1;
    } else {
      enemy[14] = 0;
    }
  }

  /**
   * The range is 4 cells for kind 4 and 6 for the others.
   */
  private boolean checkAttackRange(byte[] enemy, byte[] player) {
    if (enemy[0] == 4) {
      return collidesInDirection(enemy, player, 4);
    }
    return collidesInDirection(enemy, player, 6);
  }

  /**
   * Builds four strips `range` tiles long on each side of the enemy box (up, down, left, right).
   * Kind 4 only tests the strip matching its facing [5]; others test all four. Example: range 4
   * makes each strip 64 pixels deep.
   */
  private boolean collidesInDirection(byte[] enemy, byte[] player, int range) {
    int[] box = {
        enemy[1] * 16 + enemy[3] - (enemy[12] >> 1),
        enemy[2] * 16 + enemy[4] - enemy[13] };
    int[][] strips = {{box[0], box[1] - range * 16, enemy[12], range * 16},
        {box[0], box[1] + enemy[13], enemy[12], range * 16},
        {box[0] - range * 16, box[1], range * 16, enemy[13]},
        {box[0] + enemy[12], box[1], range * 16, enemy[13]}};
    for (int i = 0; i < strips.length; i++) {
      // The player's box uses only its cell, not its offset inside the cell.
      if (((enemy[0] != 4) |
           ((enemy[0] == 4) && enemy[5] == i)) &&
          intersects(strips[i][0], strips[i][1], strips[i][2], strips[i][3],
                     player[0] * 16 - 8, player[1] * 16 - 16, 16, 16)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Moves kinds 0 to 11 along a path of directions held in twenty slots after the template,
   * planning a new path when unit[15] is -1; kinds 12 to 14 jump to random cells or step at random
   * instead.
   */
  private void updateMovement(ActorList monsterList, byte[][][] blockData) {
    for (int i = 0; i < monsterList.size(); i++) {
      switch ((monsterList.get(i))[0]) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
          // Only states 1 and 2 move.
          if (((monsterList.get(i))[6] == 1) | ((monsterList.get(i))[6] == 2)) {
            if ((monsterList.get(i))[15] == -1) {
              if ((((monsterList.get(i))[0] == 4) | ((monsterList.get(i))[0] == 10)) |
                  ((monsterList.get(i))[0] == 11))
                updateNearFlag(monsterList.get(i), this.playerState);
              if ((monsterList.get(i))[14] != 0) {
                // first free direction, then a path towards the player
                byte dir = 0;
                // dir ends at the first direction that is not blocked; 4 means every direction is
                // blocked and no path is planned.
                for (dir = 0; dir < 4 &&
                     (
                     (scanEdge(dir, (monsterList.get(i))[1], (monsterList.get(i))[2],
                               (monsterList.get(i))[3], (monsterList.get(i))[4],
                               (monsterList.get(i))[12], (monsterList.get(i))[13],
                               blockData, 0, dir,
                               this.passableKinds[(monsterList.get(i))[0]][(monsterList.get(i))[6] -
                               1])[0]) == 1 | checkBlocked(monsterList.get(i), monsterList,
                                                           dir, 0)); dir++)
                  ;
                if (dir >= 0 && dir <= 3) {
                  byte[][] deltas = { { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } };
                  byte[] start = {
                      (byte) ((monsterList.get(i))[1] + deltas[dir][0] -
                              this.mapHeader[1][0]),
                      (byte) ((monsterList.get(i))[2] + deltas[dir][1] -
                              this.mapHeader[1][1]) };
                  // The start is the neighbour cell in dir and the goal the player's cell, both
                  // relative to layer 1's origin; the goal row is one above the player's anchor
                  // row.
                  byte[] goal = { (byte) (this.playerState[0] -
                                        this.mapHeader[1][0]),
                      (byte) (this.playerState[1] - this.mapHeader[1][1] - 1) };
                  byte[] moves = new byte[19];
                  byte lastMove = PathFinder.findPath(start[0], start[1], goal[0], goal[1],
                      blockData, moves, (byte) ((monsterList.get(i))[12] / 16),
                      (byte) ((monsterList.get(i))[13] / 16),
                      this.passableKinds[(monsterList.get(i))[0]][(monsterList.get(i))[6] -
                      1]);
                  // A lastMove of 0 or more fills slot 0 with the first step, then lastMove+1 path
                  // moves (stored minus 1), then -1. lastMove == -2 copies moves without clearing
                  // the tail.
                  if (lastMove >= 0) {
                    for (int k = 3 + this.templates.length; k < (monsterList.get(i)).length; k++) {
                      int pathIndex = k - (3 + this.templates.length);
                      if (pathIndex == 0) {
                        (monsterList.get(i))[k] = dir;
                      } else if (pathIndex - 1 <= lastMove) {
                        (monsterList.get(i))[k] = (byte) (moves[pathIndex - 1] - 1);
                      } else {
                        (monsterList.get(i))[k] = -1;
                      }
                    }
                  } else if (lastMove == -2) {
                    for (int k = 3 + this.templates.length; k < (monsterList.get(i)).length; k++) {
                      int pathIndex = k - (3 + this.templates.length);
                      if (pathIndex == 0) {
                        (monsterList.get(i))[k] = dir;
                      } else if (pathIndex - 1 <= moves.length) {
                        (monsterList.get(i))[k] = (byte) (moves[pathIndex - 1] - 1);
                      }
                    }
                  }
                }
              } else {
                // A monster away from the player wanders: on a coin flip, or with no facing, it
                // fills up to 20 slots with one random direction and -1 after them.
                if (Resources.randomInt() % 2 == 0 |
                    (monsterList.get(i))[5] == -1) {
                  byte dir = (byte) (Resources.randomInt() % 4);
                  byte steps = (byte) (Resources.randomInt() % 20);
                  for (int k = 3 + this.templates.length; k < (monsterList.get(i)).length; k++) {
                    if (k - (3 + this.templates.length) <= steps) {
                      (monsterList.get(i))[k] = dir;
                    } else {
                      (monsterList.get(i))[k] = -1;
                    }
                  }
                }
              }
              (monsterList.get(i))[15] = 0;
              (monsterList.get(i))[17] = 0;
              // The path restarts at slot 0 with the cell-changed flag cleared, and the facing
              // takes slot 0 unless it is -1.
              byte slot = (byte) (3 + this.templates.length + (monsterList.get(i))[15]);
              if ((monsterList.get(i))[slot] != -1) {
                (monsterList.get(i))[5] = (monsterList.get(i))[slot];
              }
            } else {
              // A blocked way, or a blocked neighbour monster, marks the path for replanning.
              byte slot = (byte) (3 + this.templates.length + (monsterList.get(i))[15]);
              if (scanEdge((monsterList.get(i))[5], (monsterList.get(i))[1],
                           (monsterList.get(i))[2], (monsterList.get(i))[3],
                           (monsterList.get(i))[4], (monsterList.get(i))[12],
                           (monsterList.get(i))[13], blockData, 0, (monsterList.get(i))[5],
                           this.passableKinds[(monsterList.get(i))[0]][(monsterList.get(i))[6] -
                           1])[0] == 1 |
                  ((monsterList.get(i))[2] == 8 &&
                   (monsterList.get(i))[3] == 0 &&
                   (slot == (monsterList.get(i)).length || (monsterList.get(i))[slot] == -1)) |
                  checkBlocked(monsterList.get(i), monsterList, (monsterList.get(i))[5], 0)) {
                (monsterList.get(i))[15] = -1;
              } else {
                byte maxLen = this.monsterSpeeds[(monsterList.get(i))[0]][(monsterList.get(i))[6] - 1];
                // On the last slot, or before a change of direction, the monster moves in mode 0
                // so it stops at the cell centre before turning; otherwise mode 1 moves freely.
                if ((slot + 1 == (monsterList.get(i)).length) |
                    (slot + 1 < (monsterList.get(i)).length &&
                     (monsterList.get(i))[slot + 1] != (monsterList.get(i))[slot])) {
                  byte distance = 0;
                  // Probes ahead in 2-pixel increments up to the monsterSpeeds limit; distance ends at the
                  // first blocked distance, or just past the limit.
                  for (distance = 0; distance <= maxLen &&
                        !(
                  (scanEdge((monsterList.get(i))[5], (monsterList.get(i))[1],
                            (monsterList.get(i))[2], (monsterList.get(i))[3],
                            (monsterList.get(i))[4], (monsterList.get(i))[12],
                            (monsterList.get(i))[13], blockData, distance, (monsterList.get(i))[5],
                            this.passableKinds[(monsterList.get(i))[0]][(monsterList.get(i))[6] -
                            1])[0]) == 1 | checkBlocked(monsterList.get(i), monsterList,
                      (monsterList.get(i))[5], distance));
                      distance += 2) {
                    ;
                  }
                  moveActor(monsterList.get(i), 1, distance, (monsterList.get(i))[5], (byte) 0,
                      this.monsterSpeeds[(monsterList.get(i))[0]][(monsterList.get(i))[6] - 1]);
                } else {
                  byte distance = 0;
                  for (distance = 0; distance <= maxLen &&
                        !(
                  (scanEdge((monsterList.get(i))[5], (monsterList.get(i))[1],
                            (monsterList.get(i))[2], (monsterList.get(i))[3],
                            (monsterList.get(i))[4], (monsterList.get(i))[12],
                            (monsterList.get(i))[13], blockData, distance, (monsterList.get(i))[5],
                            this.passableKinds[(monsterList.get(i))[0]][(monsterList.get(i))[6] -
                            1])[0]) == 1 | checkBlocked(monsterList.get(i), monsterList,
                      (monsterList.get(i))[5], distance));
                      distance += 2) {
                    ;
                  }
                  moveActor(monsterList.get(i), 1, distance, (monsterList.get(i))[5], (byte) 1,
                      this.monsterSpeeds[(monsterList.get(i))[0]][(monsterList.get(i))[6] - 1]);
                }
              }

            }
          }
          break;
        case 12:
        case 13:
        case 14:
          if ((monsterList.get(i))[6] == 1 && (monsterList.get(i))[10] < 0) {
            int cell = 0;
            // Rejection sampling over the area's cells; if canMoveTo accepts no cell this loop
            // never ends. Example: with width mapHeader[0][2]=5 and origin (2,3), cell 7 gives tile
            // (2+7%5, 3+7/5) = (4,4).
            do {
              cell = Resources.randomInt() % (this.cellTypes[0]).length;
            } while (!canMoveTo(
              new byte[] { (byte) (cell % this.mapHeader[0][2] +
              this.mapHeader[0][0]),
              (byte) (cell / this.mapHeader[0][2] + this.mapHeader[0][1] - 1) },
              blockData, monsterList));
            (monsterList.get(i))[1] =
                (byte) (cell % this.mapHeader[0][2] + this.mapHeader[0][0]);
            (monsterList.get(i))[2] =
                (byte) (cell / this.mapHeader[0][2] + this.mapHeader[0][1]);
            (monsterList.get(i))[10] = (byte) ((monsterList.get(i))[10] + 1);
          } else if ((monsterList.get(i))[6] == 6) {
            if ((monsterList.get(i))[10] < 0) {
              (monsterList.get(i))[11] = (byte) (12 + Resources.randomInt() % 8);
              (monsterList.get(i))[10] = 0;
            } else {
              // The random step tries up to 20 directions that keep the monster inside layer 0's
              // area.
              byte[][] deltas = { { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } };
              int tries = 0;
              byte direction;
              // try random steps until one stays inside the area, giving up after 20
              do {
                direction = (byte) (Resources.randomInt() % deltas.length);
                if (++tries > 20) {
                  // The return ends the whole pass, so monsters after this one are not moved this
                  // tick.
                  return;
                }
              } while ((monsterList.get(i))[1] + deltas[direction][0] < this.mapHeader[0][0] ||
                       (monsterList.get(i))[2] + deltas[direction][1] < this.mapHeader[0][1] + 1 ||
                       (monsterList.get(i))[1] + deltas[direction][0] > this.mapHeader[0][0] +
                       this.mapHeader[0][2] - 1 || (monsterList.get(i))[2] + deltas[direction][1] > this.mapHeader[0][1] +
                       this.mapHeader[0][3]);
              (monsterList.get(i))[1] = (byte) ((monsterList.get(i))[1] + deltas[direction][0]);
              (monsterList.get(i))[2] = (byte) ((monsterList.get(i))[2] + deltas[direction][1]);
            }
          }
          break;
      }
    }
  }

  /**
   * Returns false for every call, so the callers' monster-against-monster tests never block.
   */
  private boolean checkBlocked(byte[] enemy, ActorList others, byte dir,
                                int distance) {
    return false;
  }

    /**
     * Moves the position at data[offset] to data[offset + 3] (column, row, offsets) by speed
     * pixels in direction, and advances the path step data[15] when a move completes a cell.
     */
    private void moveActor(byte[] data, int offset, byte speed, byte direction, byte mode, byte limit) {
        byte[][] deltas = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};

        // The probe loops step by 2 and can end 2 past the limit; for example limit 4 with a probe
        // ending at 6 moves 4.
        if (speed > limit) {
            speed = (byte) (speed - 2);
        }

        byte oldCol = data[offset];
        byte oldRow = data[offset + 1];
        int x = data[offset] * 16 + data[offset + 2];
        int y = data[offset + 1] * 16 + data[offset + 3];
        int newX = x + deltas[direction][0] * speed;
        int newY = y + deltas[direction][1] * speed;
        // The position is renormalised; for example x = 40 gives column 2, offset 8.
        data[offset] = (byte) (newX / 16);
        data[offset + 1] = (byte) (newY / 16);
        data[offset + 2] = (byte) (newX % 16);
        data[offset + 3] = (byte) (newY % 16);

        if (oldCol != data[offset] | oldRow != data[offset + 1]) {
            // data[17] remembers that the cell changed until mode 0 snaps.
            data[17] = 1;
        }

        if (mode == 0) {
            boolean reached = (data[offset + 2] >= 8 && (direction == 2 | direction == 3))
                    | (data[offset + 3] >= 0 && (direction == 0 | direction == 1));

            // In mode 0 the snap happens on a later tick within the new cell, placing the actor at
            // offset (8, 0) and taking the next path slot.
            if (reached && oldCol == data[offset] && oldRow == data[offset + 1] && data[17] == 1) {
                data[offset + 2] = 8;
                data[offset + 3] = 0;
                ++data[15];
                data[17] = 0;
                byte slot = (byte) (3 + templates.length + data[15]);

                if (slot < data.length && data[slot] >= 0) {
                    data[5] = data[slot];
                }
            }
        } else if (oldCol != data[offset] | oldRow != data[offset + 1]) {
            // Mode 1 advances the path as soon as the cell changes.
            ++data[15];
            byte slot = (byte) (3 + templates.length + data[15]);

            if (slot < data.length && data[slot] >= 0) {
                data[5] = data[slot];
            }
        }
    }

    /**
     * Sets sprite[16] when the current frame's image, drawn centred on the anchor and above it,
     * overlaps the 240 x 200 view; kinds 0 to 5 use monsterImages and the rest bossImages.
     */
    private void updateMonsterVisibility(ActorList list, short[][] view, byte[][][] frames) {
        for (int i = 0; i < list.size(); ++i) {
            byte[] sprite = list.get(i);

            if (sprite[6] >= 0 && frames[sprite[0]][sprite[6]].length > 0 && sprite[7] >= 0
                    && frames[sprite[0]][sprite[6]][sprite[7]] >= 0) {

                int[] size = new int[2];

                if (sprite[0] <= 5) {
                    size[0] = monsterImages[sprite[0]][frames[sprite[0]][sprite[6]][sprite[7]]].getWidth();
                    size[1] = monsterImages[sprite[0]][frames[sprite[0]][sprite[6]][sprite[7]]].getHeight();
                } else {
                    size[0] = bossImages[frames[sprite[0]][sprite[6]][sprite[7]]].getWidth();
                    size[1] = bossImages[frames[sprite[0]][sprite[6]][sprite[7]]].getHeight();
                }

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

    /**
     * A hit is fire over the sprite, a pit under it or a moving cart on it; the last two only
     * affect kinds 0 to 5.
     */
    private boolean checkHit(byte[] sprite) {
        return isMonsterInFire(sprite) | isStepBlocked(sprite) | isHitByCart(sprite);
    }

    /**
     * Scans the fire grid over the cells the sprite covers.
     */
    private boolean isMonsterInFire(byte[] sprite) {
        // Column ranges covered by the sprite, by horizontal offset in the cell
        int[][] cols = {
                {sprite[1] - sprite[12] / 16 / 2, sprite[1] + sprite[12] / 16 / 2},
                {sprite[1] - sprite[12] / 16 / 2 - 1, sprite[1] + sprite[12] / 16 / 2},
                {sprite[1] - sprite[12] / 16 / 2, sprite[1] + sprite[12] / 16 / 2 + 1}};
        // Row ranges covered by the sprite, by vertical offset in the cell
        int[][] rows = {{sprite[2] - sprite[13] / 16, sprite[2] - 1}, {sprite[2] - sprite[13] / 16, sprite[2]}};
        int[] choice = new int[2];

        // Offset 8 is centred and covers only the columns of the sprite's width; less or more adds
        // the column on that side.
        if (sprite[3] == 8) {
            choice[0] = 0;
        } else if (sprite[3] < 8) {
            choice[0] = 1;
        } else {
            choice[0] = 2;
        }

        if (sprite[4] == 0) {
            choice[1] = 0;
        } else {
            choice[1] = 1;
        }

        // For example width 32 at offset 8 scans columns c - 1 to c + 1, and height 16 with offset
        // 0 scans only row r - 1.
        for (int col = cols[choice[0]][0]; col <= cols[choice[0]][1]; ++col) {
            for (int row = rows[choice[1]][0]; row <= rows[choice[1]][1]; ++row) {
                if (row < fireGrid.length && col < fireGrid[row].length && fireGrid[row][col][0] >= 0) {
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

    private boolean isHitByCart(byte[] sprite) {
        if (sprite[0] <= 5) {
            return isCartAt(new int[]{sprite[1], sprite[2], sprite[4]});
        }
        return false;
    }

    // Fire over the unit: death state 4 (burnt) rather than 5.
    private boolean checkNormalDeath(byte[] sprite) {
        return isMonsterInFire(sprite);
    }

    // A pit or a moving cart over the unit: death state 5 rather than 4 (burnt).
    private boolean checkAltDeath(byte[] sprite) {
        return isStepBlocked(sprite) | isHitByCart(sprite);
    }

    /**
     * Adds the kind's score to the big-endian total at playerState[21..24]. Each ~mask keeps one
     * byte, for example ~0xff00ffff is 0x00ff0000, so a total of 300 is stored as 0, 0, 1, 44.
     */
    private void addKillScore(byte[] monster) {
        int total = Resources.readInt(playerState, 21) + monsterScores[monster[0]];
        playerState[21] = (byte) ((total & ~0xffffff) >> 24);
        playerState[22] = (byte) ((total & ~0xff00ffff) >> 16);
        playerState[23] = (byte) ((total & ~0xffff00ff) >> 8);
        playerState[24] = (byte) (total & ~0xffffff00);
    }

    /**
     * The death penalty, 500 per death, is stored the same way at 29 to 32; tallyResults subtracts
     * it from the bonus.
     */
    private void addDeathPenalty() {
        int total = Resources.readInt(playerState, 29) + 500;
        playerState[29] = (byte) ((total & ~0xffffff) >> 24);
        playerState[30] = (byte) ((total & ~0xff00ffff) >> 16);
        playerState[31] = (byte) ((total & ~0xffff00ff) >> 8);
        playerState[32] = (byte) (total & ~0xffffff00);
    }

    /**
     * Item points are 500 for kind 8 and 100 for every other kind, stored at 25 to 28.
     */
    private void addPoints(byte kind) {
        int total = Resources.readInt(playerState, 25) + (kind == 8 ? 500 : 100);
        playerState[25] = (byte) ((total & ~0xffffff) >> 24);
        playerState[26] = (byte) ((total & ~0xff00ffff) >> 16);
        playerState[27] = (byte) ((total & ~0xffff00ff) >> 8);
        playerState[28] = (byte) (total & ~0xffffff00);
    }

    /**
     * Carries out the action request playerState[8]: 0 places a bomb, 1 triggers the first remote
     * bomb, 2 grabs a bomb or a landed hazard in front.
     */
    private void applyPlayerAction(byte[] player, byte[][][] map, ActorList bombList, ActorList monsterList) {
        switch (player[8]) {
            case 0:
                // Mode 0 turns the cell and offset into the top-left corner of a 16 x 16 box whose
                // anchor is at its bottom centre, then picks the cell next to it in facing
                // direction player[4].
                int x = player[0] * 16 + player[2] - 8;
                int y = player[1] * 16 + player[3] - 16;
                byte[][] offsets = {{8, 0}, {8, 16}, {0, 8}, {16, 8}};
                byte[] target = {(byte) ((x + offsets[player[4]][0]) / 16), (byte) ((y + offsets[player[4]][1]) / 16)};

                // Together with the side offsets, these two corrections make a player at offset
                // (8, 0) place the bomb in its own cell for every facing; facing down, for
                // example, y + 16 reaches the next row and is pulled back.
                if (player[3] == 0 && player[4] == 1) {
                    --target[1];
                }

                if (player[2] == 8 && player[4] == 3) {
                    --target[0];
                }

                // Bomb rows are anchor rows, one below the cell they occupy.
                byte[] spawn = {target[0], (byte) (target[1] + 1)};
                // Spawning uses up one charge from player[12] and happens only while charges remain
                // and the target cell is open.
                if (canMoveTo(target, map, monsterList) && player[12] > 0) {
                    // Special mode (playerState[18] above 0) places type 3 when the remote flag
                    // [17] is set and type 2 otherwise, both with reach 127.
                    if (player[18] > 0) {
                        if (player[17] == 1) {
                            addBomb(bombList, new byte[]{3, spawn[0], spawn[1], 8, 0, 0, 3, -1, 1, 0, 30, 127, 127,
                                    0, 127, 0, 127, 0, 127, 0, 0, 0});
                        } else {
                            addBomb(bombList, new byte[]{2, spawn[0], spawn[1], 8, 0, 0, 2, -1, 1, 0, 30, 127, 127,
                                    0, 127, 0, 127, 0, 127, 0, 0, 0});
                        }

                        // When player[18] is 1, player[13] limits how many of these special spawns are
                        // made before the normal kinds resume.
                        if (player[18] == 1) {
                            --player[13];

                            if (player[13] == 0) {
                                player[18] = 0;
                            }
                        }
                    } else if (player[17] == 1) {
                        // The remote flag gives type 1 bombs, which skip the fuse countdown.
                        addBomb(bombList, new byte[]{1, spawn[0], spawn[1], 8, 0, 0, 1, -1, 1, 0, 30, 5,
                                (byte) (1 + player[16]), 0, (byte) (1 + player[16]), 0,
                                (byte) (1 + player[16]), 0, (byte) (1 + player[16]), 0, 0, 0});
                    } else {
                        // A bomb placed on a type-2 tile of layer 0 gets a 40-tick fuse instead of
                        // 30.
                        if (cellTypes[0][indexFromCoords(new int[]{target[0], target[1]},
                                mapHeader[0])] >= 0
                                && tileAttributes[0][cellTypes[0][indexFromCoords(new int[]{target[0], target[1]},
                                mapHeader[0])] * 4] == 2) {

                            addBomb(bombList, new byte[]{0, spawn[0], spawn[1], 8, 0, 0, 0, -1, 1, 0, 40, 5,
                                    (byte) (1 + player[16]), 0, (byte) (1 + player[16]), 0,
                                    (byte) (1 + player[16]), 0, (byte) (1 + player[16]), 0, 0,
                                    0});
                        } else {
                            addBomb(bombList, new byte[]{0, spawn[0], spawn[1], 8, 0, 0, 0, -1, 1, 0, 30, 5,
                                    (byte) (1 + player[16]), 0, (byte) (1 + player[16]), 0,
                                    (byte) (1 + player[16]), 0, (byte) (1 + player[16]), 0, 0,
                                    0});
                        }
                    }

                    --player[12];
                }
                break;

            case 1:
                // Only odd types (remote bombs) that are live and not held can be triggered; the
                // first one found goes off.
                for (int i = 0; i < bombList.size(); ++i) {
                    byte[] other = bombList.get(i);
                    if (other[0] % 2 == 1 && other[5] >= 0 && other[5] < 5 && other[21] == 0) {
                        other[10] = 0;
                        break;
                    }
                }
                break;

            case 2:
                int[][] reach = {{0, -16, 16, 16}, {0, 16, 16, 16}, {-16, 0, 16, 16}, {16, 0, 16, 16}};

                for (int i = 0; i < bombList.size(); ++i) {
                    byte[] victim = bombList.get(i);

                    if (victim[5] >= 0 && victim[5] < 5 && victim[21] == 0
                            && intersectsDir(victim[1] * 16 + victim[3] - 8, victim[2] * 16 + victim[4] - 16, 16, 16,
                            player[0] * 16 + player[2] - 8 + reach[player[4]][0],
                            player[1] * 16 + player[3] - 16 + reach[player[4]][1], 16, 16, player[4])) {

                        // A grabbed bomb is held, which stops its fuse and its animation.
                        victim[21] = 1;
                        victim[8] = 1;

                        // Types below 20 are moved to their caught variant by adding 40, and each
                        // such catch gives the player one charge back (player[12]).
                        if (victim[0] < 20) {
                            victim[0] = (byte) (victim[0] + 40);
                            ++player[12];
                        }
                        break;
                    }
                }

                if (projectiles != null) {
                    for (int i = 0; i < projectiles.size(); ++i) {
                        int[] entry = projectiles.get(i);

                        // Landed kind-2 projectiles in reach are removed.
                        if (entry[0] == 2 && entry[1] == 1
                                && intersectsDir(entry[3] - 8, entry[4] - 16, 16, 16,
                                player[0] * 16 + player[2] - 8 + reach[player[4]][0],
                                player[1] * 16 + player[3] - 16 + reach[player[4]][1], 16, 16, player[4])) {

                            entry[1] = -1;
                        }
                    }
                }
                break;
        }
    }

    /**
     * A cell is open when it lies inside the map, is free or kind 2 in blockedGrid, and is not
     * covered by a blocking monster.
     */
    private boolean canMoveTo(byte[] cell, byte[][][] map, ActorList list) {
        if (cell[0] >= 0 && cell[1] >= 0 && cell[0] < mapHeader[0][6] && cell[1] < mapHeader[0][7]
                && (map[cell[1]][cell[0]][0] == -1 | map[cell[1]][cell[0]][0] == 2) && !isOccupied(cell, list))
            return true;
        return false;
    }

    private boolean isOccupied(byte[] cell, ActorList list) {
        for (int i = 0; i < list.size(); ++i) {
            byte[] sprite = list.get(i);
            // Types 2, 12 and 13, and monsters in state 0 or below (sprite[6]), never block; boxes
            // shrink by one pixel so actors that only touch edges do not count.
            if (sprite[0] != 2 && sprite[0] != 12 && sprite[0] != 13 && sprite[6] > 0 && intersects(
                    sprite[1] * 16 + sprite[3] - (sprite[12] >> 1), sprite[2] * 16 + sprite[4] - sprite[13], sprite[12] - 1,
                    sprite[13] - 1, cell[0] * 16, cell[1] * 16, 15, 15))
                return true;
        }
        return false;
    }

    private void addBomb(ActorList list, byte[] actor) {
        list.add(actor);
        // Adding a bomb marks the board's bomb layer dirty (boardDirty[1]); refreshBoard clears it.
        if (boardDirty[1] == 0) {
            boardDirty[1] = 1;
        }
    }

    /**
     * Runs the player's state machine: 0 idle, 1 walking, 2 grabbing, 3 kicking, 4 hurt, 5
     * burning, 6 leaving after a death, 7 after burning, 8 won. Each state tests its exits in
     * priority order, so an attack outranks fire, for example.
     */
    private void updatePlayerState(byte[] sprite) {
        byte[] previous = new byte[2];
        previous[0] = sprite[5];
        previous[1] = sprite[4];
        switch (sprite[5]) {
            case 0:
                // A wanted direction starts walking and turns the player to it.
                if (sprite[7] != -1) {
                    if (sprite[4] != sprite[7]) {
                        sprite[4] = sprite[7];
                    }
                    sprite[5] = 1;
                } else if (isAttacked()) {
                    sprite[5] = 4;
                    --sprite[9];
                } else if (sprite[8] == 2) {
                    sprite[5] = 2;
                } else if (isPlayerInFire()) {
                    sprite[5] = 5;
                } else if (events[0] == 1) {
                    sprite[5] = 8;
                } else if (events[1] == 1) {
                    // Time running out (events[1]) forces the hurt state with no hits left.
                    sprite[5] = 4;
                    sprite[9] = 0;
                } else if (isPlayerOnBlockedTile(new int[]{sprite[0], sprite[1], sprite[3]})) {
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
                } else if (isPlayerInFire()) {
                    sprite[5] = 5;
                } else if (events[0] == 1) {
                    sprite[5] = 8;
                } else if (events[1] == 1) {
                    sprite[5] = 4;
                    sprite[9] = 0;
                } else if (isPlayerOnBlockedTile(new int[]{sprite[0], sprite[1], sprite[3]})) {
                    sprite[5] = 4;
                    --sprite[9];
                } else if (kickBomb(sprite, bombs)) {
                    sprite[5] = 3;
                }
                break;

            case 2:
                // Grab and kick return to idle at their last animation frame.
                if (sprite[6] == playerFrames[sprite[4]][sprite[5]].length - 1) {
                    sprite[5] = 0;
                } else if (isAttacked()) {
                    sprite[5] = 4;
                    --sprite[9];
                } else if (isPlayerInFire()) {
                    sprite[5] = 5;
                } else if (events[0] == 1) {
                    sprite[5] = 8;
                } else if (events[1] == 1) {
                    sprite[5] = 4;
                    sprite[9] = 0;
                }
                break;

            case 3:
                if (sprite[6] == playerFrames[sprite[4]][sprite[5]].length - 1) {
                    sprite[5] = 0;
                } else if (isAttacked()) {
                    sprite[5] = 4;
                    --sprite[9];
                } else if (isPlayerInFire()) {
                    sprite[5] = 5;
                } else if (events[0] == 1) {
                    sprite[5] = 8;
                } else if (events[1] == 1) {
                    sprite[5] = 4;
                    sprite[9] = 0;
                }
                break;

            case 4:
                if (sprite[6] == playerFrames[sprite[4]][sprite[5]].length - 1) {
                    // With hits left the player recovers with 40 ticks of protection in [11];
                    // otherwise a life ([10]) is lost, the penalty is added and the player's bombs
                    // are set to go off.
                    if (sprite[9] > 0) {
                        sprite[5] = 0;
                        sprite[11] = 40;
                    } else {
                        sprite[5] = 6;
                        --sprite[10];
                        addDeathPenalty();
                        resetTimers(bombs);
                    }
                } else if (isPlayerInFire()) {
                    sprite[5] = 5;
                } else if (events[0] == 1) {
                    sprite[5] = 8;
                } else if (events[1] == 1) {
                    sprite[5] = 6;
                    --sprite[10];
                    addDeathPenalty();
                    resetTimers(bombs);
                }
                break;

            case 5:
                if (sprite[6] == playerFrames[sprite[4]][sprite[5]].length - 1) {
                    sprite[5] = 7;
                    --sprite[10];
                    addDeathPenalty();
                    resetTimers(bombs);
                } else if (events[0] == 1) {
                    sprite[5] = 8;
                }
                break;

            case 6:
                // The frame counter keeps rising; isPlacementFree shifts the sprite 8 pixels per
                // frame until it leaves the view.
                ++sprite[6];

                if (isPlacementFree()) {
                    // Out of lives: stats from a purchase snapshot are restored, then the first
                    // time overlay 3 opens; saveStats can add a life and clear dirty, and
                    // otherwise the next tick sets the game-over event.
                    if (sprite[10] == 0) {
                        restoreState();

                        if (!dirty) {
                            canvas.select(3, 0);
                            dirty = true;
                        } else {
                            events[2] = 1;
                            counters[3] = 1;
                            sprite[5] = -1;
                        }
                    } else if (events[1] == 1) {
                        // With time out the level restarts through events[1].
                        counters[3] = 1;
                        sprite[5] = -1;
                    } else {
                        // Otherwise the player respawns in place.
                        setupState((byte[]) null, 2);
                    }
                }
                break;

            case 7:
                if (sprite[6] == playerFrames[sprite[4]][sprite[5]].length - 1) {
                    if (sprite[10] == 0) {
                        restoreState();

                        if (!dirty) {
                            canvas.select(3, 0);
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
                if (sprite[6] == playerFrames[sprite[4]][sprite[5]].length - 1) {
                    // At the end of the win animation the ending starts (counters[3]) and track 5
                    // plays.
                    counters[3] = 1;
                    sound.playTrack(5, settings[0]);
                }
                break;
        }

        // Protection counts down every tick.
        if (sprite[11] > 0) {
            --sprite[11];
        }

        updateAnimation(previous, sprite);
    }

    /**
     * Restarts the frame on any change of state or facing. State 6 frames are not wrapped, as they
     * measure how far the player has moved away.
     */
    private void updateAnimation(byte[] previous, byte[] player) {
        if (player[5] != previous[0] || player[4] != previous[1]) {
            player[6] = 0;
        } else if (player[5] >= 0) {
            ++player[6];

            // While idle (state 0) facing up or down and the wind is not blowing (wind null or
            // wind[0] != 0), the animation advances two frames per tick.
            if (player[5] == 0 && (player[4] == 0 | player[4] == 1) && (wind == null || wind[0] != 0)) {
                ++player[6];
            }

            if (player[5] != 6 && player[6] >= playerFrames[player[4]][player[5]].length) {
                player[6] = 0;
            }
        }
    }

    /**
     * Never while protected.
     */
    private boolean isAttacked() {
        if (playerState[11] == 0) {
            return isProjectileAt(new int[]{playerState[0], playerState[1], playerState[3]}) |
                    isCartAt(new int[]{playerState[0], playerState[1], playerState[3]}) | isHitByActor(playerState, monsters) |
                    isHitByObject(playerState, projectiles);
        }
        return false;
    }

    private boolean isHitByActor(byte[] player, ActorList list) {
        for (int i = 0; i < list.size(); ++i) {
            byte[] sprite = list.get(i);
            // Only kinds below 12 in states 1 to 3 (sprite[6]) can hit, and they are tested
            // against a 10 x 10 box inset 3 pixels into the player's 16 x 16 box.
            if (sprite[0] < 12 && sprite[6] >= 1 && sprite[6] < 4 && intersectsDir(sprite[1] * 16 + sprite[3] - (sprite[12] >> 1),
                    sprite[2] * 16 + sprite[4] - sprite[13], sprite[12], sprite[13], player[0] * 16 + player[2] - 8 + 3,
                    player[1] * 16 + player[3] - 16 + 3, 10, 10, player[4]))
                return true;
        }
        return false;
    }

    /**
     * Projectiles of kinds 0 and 1 in flight hit when their 4 x 4 box meets the player's 10 x 10
     * inset box.
     */
    private boolean isHitByObject(byte[] player, Actor objects) {
        for (int i = 0; i < objects.size(); ++i) {
            int[] entry = objects.get(i);
            if ((entry[0] == 0 | entry[0] == 1) && entry[1] == 0
                    && intersects(entry[3] - 2, entry[4] - 2, 4, 4, player[0] * 16 + player[2] - 8 + 3,
                    player[1] * 16 + player[3] - 16 + 3, 10, 10))
                return true;
        }
        return false;
    }

    /**
     * Tutorial levels (kind 2) have no fire damage.
     */
    private boolean isPlayerInFire() {
        if (playerState[11] == 0 && levelRules[0] != 2) {
            int[][] cols = {{playerState[0]}, {playerState[0], playerState[0] - 1}, {playerState[0], playerState[0] + 1}};
            int[][] rows = {{playerState[1] - 1}, {playerState[1] - 1, playerState[1]}, {playerState[1]}};
            int[] choice = new int[2];

            // Horizontal offsets 6 to 10 cover only the player's column, below 6 also the left
            // column and above 10 the right. A vertical offset of 0 covers the row above the
            // anchor, 1 to 13 that row and the anchor row, 14 and more only the anchor row.
            if (playerState[2] >= 6 && playerState[2] <= 10) {
                choice[0] = 0;
            } else if (playerState[2] < 6) {
                choice[0] = 1;
            } else {
                choice[0] = 2;
            }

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
                    // outside the fire grid.
                    if (fireGrid[rows[choice[1]][j]][cols[choice[0]][i]][0] >= 0)
                        return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Only while the player is not protected.
     */
    private boolean isPlayerOnBlockedTile(int[] position) {
        if (playerState[11] == 0)
            return isTileBlocked(position);
        return false;
    }

    private boolean isCartAt(int[] position) {
        if (carts != null) {
            int[] cell = {position[0], position[1] - 1};

            for (int i = 0; i < carts.length; ++i) {
                if (carts[i][1] == 1 && cell[0] == carts[i][3] && cell[1] == carts[i][4]) {
                    return true;
                }

                // When the vertical offset is not 0 the sprite also reaches into its anchor row,
                // so a cart there also blocks.
                if (position[2] != 0 && carts[i][1] == 1 && cell[0] == carts[i][3] && cell[1] + 1 == carts[i][4]) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Landed kind-2 projectiles count as hazards in their cell; entry y / 16 - 1 is the cell above
     * their anchor, matching position[1] - 1.
     */
    private boolean isProjectileAt(int[] position) {
        if (projectiles != null) {
            int[] cell = {position[0], position[1] - 1};

            for (int i = 0; i < projectiles.size(); ++i) {
                int[] entry = projectiles.get(i);

                if (entry[0] == 2 && entry[1] == 1) {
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

    /**
     * A cell blocks when layer 1 has nothing there and layer 0's tile is type 4.
     */
    private boolean isTileBlocked(int[] position) {
        int[] cell = {position[0], position[1] - 1};

        // localIndex and indexFromCoords compute the same row-major index from a layer header's
        // origin and width.
        if (cellTypes[1][localIndex(cell, mapHeader[1])] == -1
                && cellTypes[0][indexFromCoords(cell, mapHeader[0])] != -1
                && tileAttributes[0][cellTypes[0][indexFromCoords(cell, mapHeader[0])] * 4] == 4) {
            return true;
        }

        // The second check applies only when the sprite sits part-way into its anchor row, as with
        // carts.
        if (position[2] != 0 && cellTypes[1][localIndex(new int[]{cell[0], cell[1] + 1}, mapHeader[1])] == -1
                && cellTypes[0][indexFromCoords(new int[]{cell[0], cell[1] + 1}, mapHeader[0])] >= 0
                && tileAttributes[0][cellTypes[0][indexFromCoords(new int[]{cell[0], cell[1] + 1}, mapHeader[0])]
                * 4] == 4) {
            return true;
        }
        return false;
    }

   // checks the cell above the position, and also the position's own cell when it has a sub-tile offset
   private boolean isNearTileType5(int[] pos) {
      int[] above = new int[]{pos[0], pos[1] - 1};
      if (this.cellTypes[1][localIndex(above, this.mapHeader[1])] >= 0 && this.tileAttributes[1][this.cellTypes[1][localIndex(above, this.mapHeader[1])] * 4] == 5) {
         return true;
      } else if (pos[2] != 0
         && this.cellTypes[1][localIndex(new int[]{above[0], above[1] + 1}, this.mapHeader[1])] >= 0
         && this.tileAttributes[1][this.cellTypes[1][localIndex(new int[]{above[0], above[1] + 1}, this.mapHeader[1])] * 4] == 5) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Type 1 tiles of layer 0 speed the player up; the cell above the anchor is checked and, with a
    * vertical offset, the anchor cell too.
    */
   private boolean isOnSpeedUpTile(int[] pos) {
      int[] above = new int[]{pos[0], pos[1] - 1};
      if (this.cellTypes[0][this.indexFromCoords(above, this.mapHeader[0])] >= 0 && this.tileAttributes[0][this.cellTypes[0][this.indexFromCoords(above, this.mapHeader[0])] * 4] == 1) {
         return true;
      } else if (pos[2] != 0
         && this.cellTypes[0][this.indexFromCoords(new int[]{above[0], above[1] + 1}, this.mapHeader[0])] >= 0
         && this.tileAttributes[0][this.cellTypes[0][this.indexFromCoords(new int[]{above[0], above[1] + 1}, this.mapHeader[0])] * 4] == 1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Type 2 tiles of layer 0 slow the player, tested the same way.
    */
   private boolean isOnSlowDownTile(int[] pos) {
      int[] above = new int[]{pos[0], pos[1] - 1};
      if (this.cellTypes[0][this.indexFromCoords(above, this.mapHeader[0])] >= 0 && this.tileAttributes[0][this.cellTypes[0][this.indexFromCoords(above, this.mapHeader[0])] * 4] == 2) {
         return true;
      } else if (pos[2] != 0
         && this.cellTypes[0][this.indexFromCoords(new int[]{above[0], above[1] + 1}, this.mapHeader[0])] >= 0
         && this.tileAttributes[0][this.cellTypes[0][this.indexFromCoords(new int[]{above[0], above[1] + 1}, this.mapHeader[0])] * 4] == 2) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Kicks the first bomb in states 0 to 2 that overlaps the walking player with kick ability, can
    * move in the player's facing and lies ahead of the player.
    */
   private boolean kickBomb(byte[] player, ActorList bombList) {
      if (player[5] == 1 && player[20] == 1) {
         int index = 0;

         while (true) {
            if (index < bombList.size()) {
               byte[] bomb = bombList.get(index);
               if (bomb[5] < 0 || bomb[5] >= 3) {
                  ++index;
                  continue;
               }

               // Only a walking player (state 1) with player[20] == 1 kicks; the bomb must overlap
               // the player and be able to move in the player's facing.
               if (intersects(
                  player[0] * 16 + player[2] - 8,
                  player[1] * 16 + player[3] - 16,
                  16,
                  16,
                  bomb[1] * 16 + bomb[3] - 8,
                  bomb[2] * 16 + bomb[4] - 16,
                  16,
                  16
               )
                  && !(scanEdge(player[4], bomb[1], bomb[2], bomb[3], bomb[4], 16, 16, this.blockedGrid, 0, player[4], new byte[]{0, 0, 0, 0, 0})[0] == 1 | hitsObstacle(bomb, this.monsters, player[4], 0))) {
                  int dx = player[0] * 16 + player[2] - (bomb[1] * 16 + bomb[3]);
                  int dy = player[1] * 16 + player[3] - (bomb[2] * 16 + bomb[4]);
                  // For example facing up (0) needs the player's anchor at least 16 pixels below
                  // the bomb's and less than 16 pixels to either side.
                  if (((player[4] == 0 && Resources.absInt(dx) < 16 && dy >= 16 ? 1 : 0)
                        | (player[4] == 1 && Resources.absInt(dx) < 16 && dy <= -16 ? 1 : 0)
                        | (player[4] == 2 && Resources.absInt(dy) < 16 && dx >= 16 ? 1 : 0)
                        | (player[4] == 3 && Resources.absInt(dy) < 16 && dx <= -16 ? 1 : 0))
                     != 0) {
                     // The bomb takes the kicking direction and state 3; bomb[8] is cleared only
                     // when bomb[21] is 0.
                     bomb[7] = player[4];
                     bomb[5] = 3;
                     if (bomb[21] == 0) {
                        bomb[8] = 0;
                     }
                     return true;
                  }
               }

               ++index;
               continue;
            }

            return false;
         }
      }

      return false;
   }

   /**
    * True once the player's sprite, shifted down by (frame - 4) * 8 pixels, no longer overlaps the
    * 240 x 200 view; the death states wait for this before the lives are checked.
    */
   private boolean isPlacementFree() {
      if (intersects(
         this.viewports[0][0],
         this.viewports[0][1],
         240,
         200,
         this.playerState[0] * 16
            + this.playerState[2]
            - (this.playerImages[this.playerFrames[this.playerState[4]][this.playerState[5]][0]].getWidth() >> 1),
         this.playerState[1] * 16
            + this.playerState[3]
            - this.playerImages[this.playerFrames[this.playerState[4]][this.playerState[5]][0]].getHeight()
            + (this.playerState[6] - 4) * 8,
         this.playerImages[this.playerFrames[this.playerState[4]][this.playerState[5]][0]].getWidth(),
         this.playerImages[this.playerFrames[this.playerState[4]][this.playerState[5]][0]].getHeight()
      )) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Turns and moves the walking player, or lets the wind push an idle one. A turn takes the whole
    * tick.
    */
   private void updatePlayerMovement(byte[] player, byte[][][] map, int[] windState) {
      if (player[5] == 1) {
         byte oldDirection = player[4];
         // When the facing already matches the wanted direction and the way is blocked, a corner
         // result from scanEdge can turn the player sideways around the corner.
         if (player[4] == player[7]) {
            // The mask {0, player[19], 1, 0, 1} ignores kind 2 and the just-placed bomb kind 4,
            // and ignores kind 1 tiles when player[19] is set.
            int[] blocked = scanEdge(player[7], player[0], player[1], player[2], player[3], 16, 16, map, 0, player[4], new byte[]{0, player[19], 1, 0, 1});
            if (blocked[0] == 1 && blocked.length > 1) {
               int sideStep = -1;
               if (((player[4] == 0 ? 1 : 0) | (player[4] == 1 ? 1 : 0)) != 0) {
                  int centerX = player[0] * 16 + player[2];
                  // With one open corner it steps toward it; with two it steps only when outside
                  // both, so the player between them stays put.
                  if (blocked.length == 2) {
                     // For example moving up with blocked[1] = 56 and the player's centre at x 50
                     // gives sideStep 2 (left).
                     if (centerX < blocked[1]) {
                        sideStep = 2;
                     } else if (centerX > blocked[1]) {
                        sideStep = 3;
                     }
                  } else if (blocked.length == 3) {
                     if (centerX < blocked[1]) {
                        sideStep = 2;
                     } else if (centerX > blocked[2]) {
                        sideStep = 3;
                     }
                  }
               } else if (((player[4] == 2 ? 1 : 0) | (player[4] == 3 ? 1 : 0)) != 0) {
                  int centerY = player[1] * 16 + player[3];
                  if (blocked.length == 2) {
                     if (centerY < blocked[1]) {
                        sideStep = 0;
                     } else if (centerY > blocked[1]) {
                        sideStep = 1;
                     }
                  } else if (blocked.length == 3) {
                     if (centerY < blocked[1]) {
                        sideStep = 0;
                     } else if (centerY > blocked[2]) {
                        sideStep = 1;
                     }
                  }
               }

               if (sideStep != -1) {
                  int[] sideBlocked = scanEdge(sideStep, player[0], player[1], player[2], player[3], 16, 16, map, 0, sideStep, new byte[]{0, player[19], 1, 0, 1});
                  // The turn is taken only if the sideways path is open; player[6] is reset on any
                  // turn.
                  if (sideBlocked[0] == 0) {
                     player[4] = (byte)sideStep;
                     player[6] = 0;
                  }
               }
            }
         } else {
            // Wanting a different direction turns the player when that way is open, or when the
            // current way is blocked anyway.
            int[] wantedBlocked = scanEdge(player[7], player[0], player[1], player[2], player[3], 16, 16, map, 0, player[7], new byte[]{0, player[19], 1, 0, 1});
            if (wantedBlocked[0] == 0) {
               player[4] = player[7];
               player[6] = 0;
            } else {
               int[] currentBlocked = scanEdge(player[4], player[0], player[1], player[2], player[3], 16, 16, map, 0, player[4], new byte[]{0, player[19], 1, 0, 1});
               if (currentBlocked[0] == 1) {
                  player[4] = player[7];
                  player[6] = 0;
               }
            }
         }

         if (oldDirection != player[4]) {
            return;
         }
      }

      int maxStep = 0;
      if (player[5] == 1) {
         // step[0] is the forward speed and step[1] a sideways wind push.
         byte[] step = this.computeStep(player, windState);
         int[] ahead = scanEdge(player[4], player[0], player[1], player[2], player[3], 16, 16, map, 0, player[4], new byte[]{0, player[19], 1, 0, 1});
         if (ahead[0] == 0) {
            byte distance = 0;

            while(true) {
               // Probes one pixel at a time until the step is used up, the way ahead closes, or
               // the wanted way opens so the player can turn there.
               if (distance > step[0]) {
                  this.stepPosition(player, 0, distance, player[4], step[0]);
                  break;
               }

               int[] forward = scanEdge(player[4], player[0], player[1], player[2], player[3], 16, 16, map, distance, player[4], new byte[]{0, player[19], 1, 0, 1});
               int[] wanted = scanEdge(player[7], player[0], player[1], player[2], player[3], 16, 16, map, distance, player[4], new byte[]{0, player[19], 1, 0, 1});
               // The probe also stops where the wanted direction opens, so a held turn happens on
               // the next tick at that spot.
               if (((forward[0] == 1 ? 1 : 0) | (player[4] == player[7] || wanted[0] != 0 ? 0 : 1)) != 0) {
                  this.stepPosition(player, 0, distance, player[4], step[0]);
                  break;
               }

               ++distance;
            }
         }

         if (step[1] > 0) {
            // The side push moves along the wind direction after the forward move.
            int[] pushed = scanEdge(windState[1], player[0], player[1], player[2], player[3], 16, 16, map, 0, windState[1], new byte[]{0, player[19], 1, 0, 1});
            if (pushed[0] == 0) {
               byte distance = 0;

               while(true) {
                  if (distance > step[1] || scanEdge(windState[1], player[0], player[1], player[2], player[3], 16, 16, map, distance, windState[1], new byte[]{0, player[19], 1, 0, 1})[0] == 1) {
                     this.stepPosition(player, 0, distance, windState[1], step[1]);
                     break;
                  }

                  ++distance;
               }

               return;
            }
         }
      } else {
         if (player[5] == 0) {
            // A player in state 0 with windState[0] == 0 is pushed, by at most 2 pixels.
            if (windState != null && windState[0] == 0) {
               maxStep = 2;
               int[] pushed = scanEdge(windState[1], player[0], player[1], player[2], player[3], 16, 16, map, 0, windState[1], new byte[]{0, player[19], 1, 0, 1});
               if (pushed[0] == 0) {
                  byte distance = 0;

                  while(distance <= maxStep && scanEdge(windState[1], player[0], player[1], player[2], player[3], 16, 16, map, distance, windState[1], new byte[]{0, player[19], 1, 0, 1})[0] != 1) {
                     ++distance;
                  }

                  this.stepPosition(player, 0, distance, windState[1], (byte)maxStep);
               }
            }
         }
      }
   }

   /**
    * Returns whether a box moving in direction is blocked at distance pixels along moveDirection:
    * {0} open, {1} blocked, or {1, centres...} when blocked terrain sits at the box's corners. The
    * anchor is at the bottom centre, so the box's top-left is (x - width / 2, y - height).
    */
   private int[] scanEdge(int direction, byte tileX, byte tileY, byte subX, byte subY, int width, int height, byte[][][] map, int distance, int moveDirection, byte[] ignoredKinds) {
      byte[][] steps = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
      if (direction >= 0 && direction <= 3) {
         int[] edge = new int[]{
            tileX * 16 + subX - (width >> 1) + steps[moveDirection][0] * distance, tileY * 16 + subY - height + steps[moveDirection][1] * distance
         };
         if (((direction == 0 ? 1 : 0) | (direction == 1 ? 1 : 0)) != 0) {
            // Blocking is only tested at even edge coordinates; an edge at y 33 reports open.
            if (edge[1] % 2 == 1) {
               return new int[]{0};
            } else {
               return findOpenSpans(direction, edge, width, height, map, ignoredKinds);
            }
         } else if (edge[0] % 2 == 1) {
            return new int[]{0};
         } else {
            return findOpenSpans(direction, edge, width, height, map, ignoredKinds);
         }
      } else {
         return new int[]{1};
      }
   }

   /**
    * Scans each pixel along the leading edge; if none blocks, the way is open. A misaligned edge
    * just reports blocked. A cell-aligned edge also reports the centres of terrain cells (codes 0
    * and 1) found at its two ends, as (cell << 4) + 8; cell 3, for example, gives 56.
    */
   private int[] findOpenSpans(int direction, int[] edge, int width, int height, byte[][][] map, byte[] ignoredKinds) {
      if (((direction == 0 ? 1 : 0) | (direction == 1 ? 1 : 0)) != 0) {
         int offset;
         for(offset = 0; offset < width && tileCodeAt(edge[0] + offset, edge[1], map, direction, width, height, ignoredKinds) < 0; ++offset) {
         }

         if (offset == width) {
            return new int[]{0};
         } else if (edge[1] % 16 != 0) {
            return new int[]{1};
         } else {
            int count = 0;
            int code = tileCodeAt(edge[0], edge[1], map, direction, width, height, ignoredKinds);
            if (code >= 0 && code <= 1) {
               ++count;
            }

            code = tileCodeAt(edge[0] + width, edge[1], map, direction, width, height, ignoredKinds);
            if (code >= 0 && code <= 1) {
               ++count;
            }

            int[] result = new int[1 + count];
            result[0] = 1;
            count = 0;
            code = tileCodeAt(edge[0], edge[1], map, direction, width, height, ignoredKinds);
            if (code >= 0 && code <= 1) {
               result[1 + count] = (edge[0] / 16 << 4) + 8;
               ++count;
            }

            code = tileCodeAt(edge[0] + width, edge[1], map, direction, width, height, ignoredKinds);
            if (code >= 0 && code <= 1) {
               result[1 + count] = ((edge[0] + width) / 16 << 4) + 8;
               ++count;
            }

            return result;
         }
      } else {
         int offset;
         for(offset = 0; offset < height && tileCodeAt(edge[0], edge[1] + offset, map, direction, width, height, ignoredKinds) < 0; ++offset) {
         }

         if (offset == height) {
            return new int[]{0};
         } else if (edge[0] % 16 != 0) {
            return new int[]{1};
         } else {
            int count = 0;
            int code = tileCodeAt(edge[0], edge[1], map, direction, width, height, ignoredKinds);
            if (code >= 0 && code <= 1) {
               ++count;
            }

            code = tileCodeAt(edge[0], edge[1] + height, map, direction, width, height, ignoredKinds);
            if (code >= 0 && code <= 1) {
               ++count;
            }

            int[] result = new int[1 + count];
            result[0] = 1;
            count = 0;
            code = tileCodeAt(edge[0], edge[1], map, direction, width, height, ignoredKinds);
            if (code >= 0 && code <= 1) {
               result[1 + count] = (edge[1] / 16 << 4) + 8;
               ++count;
            }

            code = tileCodeAt(edge[0], edge[1] + height, map, direction, width, height, ignoredKinds);
            if (code >= 0 && code <= 1) {
               result[1 + count] = ((edge[1] + height) / 16 << 4) + 8;
               ++count;
            }

            return result;
         }
      }
   }

   /**
    * Moves the point one pixel beyond the box edge in direction and returns the blockedGrid kind
    * there, or -1 when free or ignored. For example x 37 is column 2 and bit 2 of the row mask.
    */
   private int tileCodeAt(int x, int y, byte[][][] map, int direction, int width, int height, byte[] ignoredKinds) {
      if (direction == 0) {
         --y;
      } else if (direction == 1) {
         y += height;
      } else if (direction == 2) {
         --x;
      } else if (direction == 3) {
         x += width;
      }

      int col = x / 16;
      int row = y / 16;
      int bitIndex = x % 16 / 2;
      int maskRow = y % 16 / 2;
      // kinds 3 and 4 block only where the bit for this 2-pixel cell is set in their row mask
      if (map[row][col][0] >= 0
         && ((map[row][col][0] != 3 && map[row][col][0] != 4 ? 1 : 0)
               | (testBit(map[row][col][1 + maskRow], bitIndex) != 0 && ((map[row][col][0] == 3 ? 1 : 0) | (map[row][col][0] == 4 ? 1 : 0)) != 0 ? 1 : 0))
            != 0
         && ignoredKinds[map[row][col][0]] == 0) {
         return map[row][col][0];
      } else {
         return -1;
      }
   }

   private int testBit(byte value, int bit) {
      return value & (1 << bit);
   }

   /**
    * Moves by at most maxDistance pixels and renormalises; column 2 at offset 8 moved 12 pixels
    * right becomes column 3 at offset 4.
    */
   private void stepPosition(byte[] actor, int base, byte distance, int direction, byte maxDistance) {
      byte[][] steps = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
      int x = actor[base] * 16 + actor[base + 2];
      int y = actor[base + 1] * 16 + actor[base + 3];
      if (distance > maxDistance) {
         distance = maxDistance;
      }

      if (direction >= 0 && distance > 0) {
         x += steps[direction][0] * distance;
         y += steps[direction][1] * distance;
      }

      actor[base] = (byte)(x / 16);
      actor[base + 1] = (byte)(y / 16);
      actor[base + 2] = (byte)(x % 16);
      actor[base + 3] = (byte)(y % 16);
   }

   private byte[] computeStep(byte[] player, int[] windState) {
      // The tile bonus is added to every speed below.
      byte bonus = this.tileSpeedBonus(player, this.mapHeader, this.tileAttributes, this.cellTypes);
      if (windState != null && windState[0] == 0) {
         if (((player[4] == 0 ? 1 : 0) | (player[4] == 1 ? 1 : 0)) != 0 && ((windState[1] == 0 ? 1 : 0) | (windState[1] == 1 ? 1 : 0)) != 0
            || ((player[4] == 2 ? 1 : 0) | (player[4] == 3 ? 1 : 0)) != 0 && ((windState[1] == 2 ? 1 : 0) | (windState[1] == 3 ? 1 : 0)) != 0) {
            // Moving on the same axis: twice the base speed when the wind blows the way the player
            // faces, half when against it. Base 4 + player[14] * 2, e.g. 6 gives 12 or 3.
            return player[4] == windState[1]
               ? new byte[]{(byte)((4 + player[14] * 2 << 1) + bonus), 0}
               : new byte[]{(byte)((4 + player[14] * 2 >> 1) + bonus), 0};
         } else {
            // Wind on the other axis keeps base speed and adds a side push of 2 pixels.
            return new byte[]{(byte)(4 + player[14] * 2 + bonus), 2};
         }
      } else {
         return new byte[]{(byte)(4 + player[14] * 2 + bonus), 0};
      }
   }

   /**
    * A quarter of the base speed, positive on speed-up tiles and negative on slow-down tiles; a
    * base of 6 gives plus or minus 1.
    */
   private byte tileSpeedBonus(byte[] player, byte[][] dims, byte[][] objects, byte[][] cells) {
      if (this.isOnSpeedUpTile(new int[]{player[0], player[1], player[3]})) {
         return (byte)(4 + player[14] * 2 >> 2);
      } else {
         return this.isOnSlowDownTile(new int[]{player[0], player[1], player[3]}) ? (byte)(-(4 + player[14] * 2 >> 2)) : 0;
      }
   }

   // each viewport row: 0-1 position, 2-3 negated position, 4-7 visible tile range,
   // 8-9 previous negated position, 10-13 range of tiles to redraw
   private void updateViewports(byte[][] layerInfo, byte mode, int viewWidth, int viewHeight, short centerX, short centerY, short extra) {
      // For example a layer 320 pixels wide (20 tiles of 16) with a 240-pixel view and centre x
      // 300: the start 180 would pass 320 - 240, so the view starts at 80.
      for(int layer = 0; layer < this.viewports.length; ++layer) {
         this.viewports[layer][8] = this.viewports[layer][2];
         this.viewports[layer][9] = this.viewports[layer][3];
         if (mode == 0) {
            this.viewports[layer][0] = (short)(centerX - (viewWidth >> 1) >= 0 ? centerX - (viewWidth >> 1) : 0);
            this.viewports[layer][1] = (short)(centerY - (viewHeight >> 1) >= 0 ? centerY - (viewHeight >> 1) : 0);
            this.viewports[layer][0] = (short)(this.viewports[layer][0] + viewWidth <= layerInfo[layer][6] * layerInfo[layer][4] ? this.viewports[layer][0] : layerInfo[layer][6] * layerInfo[layer][4] - viewWidth);
            this.viewports[layer][1] = (short)(this.viewports[layer][1] + viewHeight <= layerInfo[layer][7] * layerInfo[layer][5] ? this.viewports[layer][1] : layerInfo[layer][7] * layerInfo[layer][5] - viewHeight);
         }

         this.viewports[layer][2] = (short)(-this.viewports[layer][0]);
         this.viewports[layer][3] = (short)(-this.viewports[layer][1]);
         this.viewports[layer][4] = (short)(this.viewports[layer][0] / layerInfo[layer][4] < layerInfo[layer][0] ? layerInfo[layer][0] : this.viewports[layer][0] / layerInfo[layer][4]);
         this.viewports[layer][5] = (short)(this.viewports[layer][1] / layerInfo[layer][5] < layerInfo[layer][1] ? layerInfo[layer][1] : this.viewports[layer][1] / layerInfo[layer][5]);
         // [6] is one past the last tile touched; x 8 with 16-pixel tiles and width 240 gives 0 +
         // 1 + 14 + 1 = 16, since (240 - 8) / 16 is 14 with 8 left over.
         this.viewports[layer][6] = (short)(
            this.viewports[layer][0] / layerInfo[layer][4]
               + ((this.viewports[layer][0] % layerInfo[layer][4] == 0) ? 0 : 1)
               + (viewWidth - ((this.viewports[layer][0] % layerInfo[layer][4] == 0) ? 0 : layerInfo[layer][4] - this.viewports[layer][0] % layerInfo[layer][4])) / layerInfo[layer][4]
               + (((viewWidth - ((this.viewports[layer][0] % layerInfo[layer][4] == 0) ? 0 : layerInfo[layer][4] - this.viewports[layer][0] % layerInfo[layer][4])) % layerInfo[layer][4]) == 0 ? 0 : 1)
         );
         this.viewports[layer][6] = (this.viewports[layer][6] > layerInfo[layer][0] + layerInfo[layer][2]) ? (short)(layerInfo[layer][0] + layerInfo[layer][2]) : this.viewports[layer][6];
         this.viewports[layer][7] = (short)(
            this.viewports[layer][1] / layerInfo[layer][5]
               + ((this.viewports[layer][1] % layerInfo[layer][5] == 0) ? 0 : 1)
               + (viewHeight - ((this.viewports[layer][1] % layerInfo[layer][5] == 0) ? 0 : layerInfo[layer][5] - this.viewports[layer][1] % layerInfo[layer][5])) / layerInfo[layer][5]
               + (((viewHeight - ((this.viewports[layer][1] % layerInfo[layer][5] == 0) ? 0 : layerInfo[layer][5] - this.viewports[layer][1] % layerInfo[layer][5])) % layerInfo[layer][5]) == 0 ? 0 : 1)
         );
         this.viewports[layer][7] = (this.viewports[layer][7] > layerInfo[layer][1] + layerInfo[layer][3]) ? (short)(layerInfo[layer][1] + layerInfo[layer][3]) : this.viewports[layer][7];
         // Redraw range: the whole view when unset or when both axes moved, only the newly exposed
         // strip when one axis moved, all zeros when nothing moved.
         if ((
               (this.viewports[layer][10] == -1 && this.viewports[layer][11] == -1 && this.viewports[layer][12] == -1 && this.viewports[layer][13] == -1 ? 1 : 0)
                  | (this.viewports[layer][2] != this.viewports[layer][8] && this.viewports[layer][3] != this.viewports[layer][9] ? 1 : 0)
            )
            != 0) {
            this.viewports[layer][10] = this.viewports[layer][4];
            this.viewports[layer][11] = this.viewports[layer][5];
            this.viewports[layer][12] = this.viewports[layer][6];
            this.viewports[layer][13] = this.viewports[layer][7];
         } else if (((this.viewports[layer][2] != this.viewports[layer][8] ? 1 : 0) | (this.viewports[layer][3] != this.viewports[layer][9] ? 1 : 0)) != 0) {
            if (this.viewports[layer][2] != this.viewports[layer][8]) {
               // [2] above [8] means the view moved left, so the strip runs from the new first
               // tile to the old one; otherwise it runs from the old right edge to the new last
               // tile.
               if (this.viewports[layer][2] > this.viewports[layer][8]) {
                  this.viewports[layer][10] = this.viewports[layer][4];
                  this.viewports[layer][12] = (short)Resources.min(-this.viewports[layer][8] % 16 == 0 ? -this.viewports[layer][8] / 16 : -this.viewports[layer][8] / 16 + 1, this.viewports[layer][6]);
               } else {
                  this.viewports[layer][10] = (short)Resources.max((-this.viewports[layer][8] + viewWidth) / 16, this.viewports[layer][4]);
                  this.viewports[layer][12] = this.viewports[layer][6];
               }

               this.viewports[layer][11] = this.viewports[layer][5];
               this.viewports[layer][13] = this.viewports[layer][7];
            } else if (this.viewports[layer][3] != this.viewports[layer][9]) {
               if (this.viewports[layer][3] > this.viewports[layer][9]) {
                  this.viewports[layer][11] = this.viewports[layer][5];
                  this.viewports[layer][13] = (short)Resources.min(-this.viewports[layer][9] % 16 == 0 ? -this.viewports[layer][9] / 16 : -this.viewports[layer][9] / 16 + 1, this.viewports[layer][7]);
               } else {
                  this.viewports[layer][11] = (short)Resources.max((-this.viewports[layer][9] + viewHeight) / 16, this.viewports[layer][5]);
                  this.viewports[layer][13] = this.viewports[layer][7];
               }

               this.viewports[layer][10] = this.viewports[layer][4];
               this.viewports[layer][12] = this.viewports[layer][6];
            }
         } else {
            this.viewports[layer][13] = 0;
            this.viewports[layer][12] = 0;
            this.viewports[layer][11] = 0;
            this.viewports[layer][10] = 0;
         }
      }
   }

    private void drawScene() {
        this.renderer.drawScene(this.mapHeader, this.tileAttributes, this.cellTypes, this.viewports,
                this.tileImages, null, this.buttonState, this.menuCursor, this.settings,
                this.uiImages, this.eventFlags[0], this.helpText, this.playerState,
                this.playerImages, this.playerFrames, this.bombs, this.bombImages, this.bombFrames,
                this.digitImages, this.monsters, this.monsterImages, this.bossImages,
                this.monsterFrames, this.fireGrid, this.fireFrames, this.fireImages, this.items,
                this.itemFrames, this.itemImages, this.carts, this.missiles, this.hazardImages,
                this.missileFrames, this.projectiles, this.projectileFrames, this.bossBurst, this.burstFrames,
                this.burstMarks, this.burstMarkFrames, this.levelRules, this.bossText, this.bossPortraits,
                this.windParticles, this.drawOrder, this.tutorial, this.tutorialAnim, this.redrawCells, this.indicators,
                this.stageInfo, this.animationFrame, toMappedLevel(this.actionTable[1][2]));
    }

    /**
     * Returns null after logging when the image cannot be created.
     */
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
        this.input.clearKeys();
        this.input.flush();
    }

    /**
     * Drives both menus (menuIndex 0 main, 1 in-game) at three levels: top entries, entries inside
     * an opened page, and screens of a help page. Resources.menuTargets gives each entry's target
     * and Resources.menuLimits the sizes.
     */
    private void handleMenuInput(int[] keys, final int menuIndex) {
        {
            // 动画帧数
            if (animationFrame != null) {
                for (int m = 0; m < animationFrame.length; m++) {
                    animationFrame[m]++;
                    // Wraps back to the first frame once the frame number reaches the length of
                    // that animation's table, so every frame stays a valid index into
                    // itemFrames[m].
                    if (animationFrame[m] == itemFrames[m].length) {
                        animationFrame[m] = 0;
                    }
                }
            } else {
                // The first call only allocates, with two fewer slots than itemFrames; frames start
                // advancing on the next call.
                animationFrame = new byte[itemFrames.length - 2];
            }

            // Keys are ignored until the opening counter reaches its limit.
            if (this.counters[0] == this.counters[10]) {
                // Page 3 opens overlay 1 with the top score on keyMasks[6].
                if (this.buttonState[0] == 3 && (keys[0] & GameInput.keyMasks[6]) != 0) {
                    this.canvas.select(1, Resources.readInt(this.recordSlots[0], 3));
                } else if (this.buttonState[0] == 4) {
                    // On page 4, left and right are turned into up and down, up and down
                    // themselves are dropped, and keyMasks[6] opens the game list.
                    boolean leftPressed = (keys[0] & GameInput.keyMasks[3]) != 0;
                    boolean rightPressed = (keys[0] & GameInput.keyMasks[4]) != 0;
                    if (leftPressed | rightPressed) {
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

                                this.renderer.openGameList();
                            }
                        }
                    }
                }
                // 各菜单项确认后的下一个状态
                byte[][] nextStates = {{13, 13, 12, 12, 12, 12, 12, 12, 29}, {22, 21, 22, 22, 11}};
                // A held key repeats whenever GameInput.pressCount reaches a multiple of 5.
                boolean upPressed = (keys[0] & GameInput.keyMasks[1]) != 0
                        | ((keys[1] & GameInput.keyMasks[1]) != 0 && this.input.pressCount(1) % 5 == 0);
                if (upPressed | (0 | 0 | 0) != 0) {
                    if (this.buttonState[0] == 0) {
                        // The cursor skips entries whose target in Resources.menuTargets is -1 and
                        // wraps below zero to the last item, so the loop ends only if at least one
                        // entry of the row is not -1.
                        do {
                            this.menuCursor[0]--;
                            if (this.menuCursor[0] < 0) {
                                this.menuCursor[0] = (byte) (Resources.menuLimits[menuIndex][this.buttonState[0]].length - 1);
                            }
                        } while (Resources.menuTargets[menuIndex][this.buttonState[0]][this.menuCursor[0]] == -1);
                    } else if (this.buttonState[1] == 0) {
                        do {
                            this.menuCursor[1]--;
                            if (this.menuCursor[1] < 0) {
                                this.menuCursor[1] = (byte) (Resources.menuLimits[menuIndex][this.buttonState[0]].length - 1);
                            }
                        } while (Resources.menuTargets[menuIndex][this.buttonState[0]][this.menuCursor[1]] == -1);
                    } else {

                        this.menuCursor[2]--;
                        if (this.menuCursor[2] < 0) {
                            // The screen cursor wraps to the last screen index, the open help
                            // page's limit.
                            this.menuCursor[2] = Resources.menuLimits[menuIndex][this.buttonState[0]][this.buttonState[1] - 1];
                        }
                    }
                    // Page 4 shows new<cursor>.png for the selected entry.
                    if (this.buttonState[0] == 4) {

                        this.promoImage = loadImage("new" + this.menuCursor[1] + ".png");
                    }
                } else if ((keys[0] & GameInput.keyMasks[2]) != 0
                        | ((keys[1] & GameInput.keyMasks[2]) != 0 && input.pressCount(2) % 5 == 0)) {
                    if (this.buttonState[0] == 0) {
                        do {
                            this.menuCursor[0]++;
                            if (this.menuCursor[0] >= (byte) Resources.menuLimits[menuIndex][this.buttonState[0]].length) {
                                this.menuCursor[0] = 0;
                            }
                        } while (Resources.menuTargets[menuIndex][this.buttonState[0]][this.menuCursor[0]] == -1);
                    } else if (this.buttonState[1] == 0) {
                        do {
                            this.menuCursor[1]++;
                            if (this.menuCursor[1] >= (byte) Resources.menuLimits[menuIndex][this.buttonState[0]].length) {
                                this.menuCursor[1] = 0;
                            }
                        } while (Resources.menuTargets[menuIndex][this.buttonState[0]][this.menuCursor[1]] == -1);
                    } else {

                        this.menuCursor[2]++;
                        if (this.menuCursor[2] > Resources.menuLimits[menuIndex][this.buttonState[0]][this.buttonState[1] - 1]) {
                            this.menuCursor[2] = 0;
                        }
                    }

                    if (this.buttonState[0] == 4) {
                        this.promoImage = loadImage("new" + this.menuCursor[1] + ".png");
                    }
                } else if (this.buttonState[0] == 2
                        && ((keys[0] & GameInput.keyMasks[3]) != 0
                                | ((keys[1] & GameInput.keyMasks[3]) != 0 && input.pressCount(3) % 5 == 0)
                                | ((keys[0] & GameInput.keyMasks[4]) != 0
                                        | ((keys[1] & GameInput.keyMasks[4]) != 0
                                                && input.pressCount(4) % 5 == 0)))) {
                    // Left lowers and right raises the option value at the cursor, wrapping
                    // between 0 and the limit from Resources.menuLimits, inclusive.
                    if ((keys[0] & GameInput.keyMasks[3]) != 0
                            | ((keys[1] & GameInput.keyMasks[3]) != 0 && input.pressCount(3) % 5 == 0)) {
                        this.settings[this.menuCursor[1]]--;
                        if (this.settings[this.menuCursor[1]] < 0) {
                            this.settings[this.menuCursor[1]] = Resources.menuLimits[menuIndex][this.buttonState[0]][this.menuCursor[1]];
                        }

                    } else {
                        this.settings[this.menuCursor[1]]++;
                        if (this.settings[this.menuCursor[1]] > Resources.menuLimits[menuIndex][this.buttonState[0]][this.menuCursor[1]]) {
                            this.settings[this.menuCursor[1]] = 0;
                        }
                    }
                    switch (this.menuCursor[1]) {
                        case 0: {
                            // A sound change is heard at once.
                            sound.playCurrent(this.settings[0]);
                            break;
                        }

                        case 4: {
                            // Setting 4 swaps the text set, so help, and in the main menu about,
                            // reload in the new set.
                            this.helpText = null;
                            this.aboutText = null;
                            this.loadHelpText();
                            if (menuIndex == 0) {
                                this.loadAboutText();
                            }
                            if (this.tutorial != null) {
                                this.tutorial.setKeyScheme(this.settings[4]);
                            }
                            break;
                        }
                        case 5: {
                            // Option 5 takes effect at once through the input layer (key page) and
                            // the tutorial.
                            this.input.setPage(settings[5]);
                            if (this.tutorial != null) {
                                this.tutorial.setKeyScheme(this.settings[5]);
                            }
                            break;
                        }
                    }
                } else if ((keys[0] & GameInput.keyMasks[6]) != 0) {
                    if (this.buttonState[0] == 2 | (0 | 0) != 0) {

                    }
                    if ((0 | 1) != 0) {
                        if (this.buttonState[0] == 0) {
                            // The first entry with eventFlags[0] clear opens the game portal
                            // (renderer.openGamePortal) instead of moving to a sub menu.
                            if (this.menuCursor[0] == 0 && this.eventFlags[0] == 0) {
                                this.renderer.openGamePortal();
                            } else {
                                // A top-level confirm opens the entry's page and sets gameState
                                // from nextStates; for example entry 0 of the main menu gives 13
                                // and entry 8 gives 29.
                                this.buttonState[0] = Resources.menuTargets[menuIndex][this.buttonState[0]][this.menuCursor[0]];
                                // gameState comes from nextStates[menuIndex], so that
                                // row needs an entry for each selectable cursor position.
                                this.gameState = nextStates[menuIndex][this.menuCursor[0]];
                                // Entry 0 of the in-game menu resumes play.
                                if (menuIndex == 1 && this.menuCursor[0] == 0) {
                                    this.eventFlags[0] = 0;
                                    this.input
                                            .setPage((byte) (this.input.getPageCount() / 3 * 2 + this.settings[5]));

                                }
                            }
                        } else {
                            // Inside a page, confirm opens the entry's target; buttonState[1] - 1
                            // then indexes menuLimits for the screen count.
                            this.buttonState[1] = Resources.menuTargets[menuIndex][this.buttonState[0]][this.menuCursor[1]];
                        }
                    }
                } else if ((keys[0] & GameInput.keyMasks[7]) != 0) {
                    // keyMasks[7] steps back one level, saving the settings when leaving page 2.
                    if (this.buttonState[0] != 0) {
                        if (this.buttonState[0] == 2) {
                            this.writeRecord(1, Resources.prefixLength(this.settings));
                        }
                        if (this.buttonState[1] != 0) {
                            this.buttonState[1] = 0;
                            this.menuCursor[2] = 0;
                        } else {
                            this.buttonState[0] = 0;
                            this.menuCursor[1] = 0;
                        }
                    } else if (this.eventFlags[0] == 1 && 1 == menuIndex) {
                        // Backing out at the top of the in-game menu returns to play.
                        this.gameState = 22;
                        this.eventFlags[0] = 0;
                        this.input.setPage((byte) (this.input.getPageCount() / 3 * 2 + this.settings[5]));
                    }
                }
            }
        }
    }

    /**
     * Loads 60/00.png and 60/01.png.
     */
    private void loadFrameImages() {
        int i;
        this.screenImages = null;
        this.screenImages = new Image[2];
        for (i = 0; i < this.screenImages.length; i++) {
            this.screenImages[i] = loadImage("60/0" + i + ".png");
        }
    }

    /**
     * 装载帮助
     */
    private void loadHelpText() {
        if (this.helpText == null) {
            // One help page per entry of Resources.helpPageLines for the chosen text set; each entry is the
            // number of lines that fit on a screen.
            this.helpText = new String[Resources.helpPageLines[this.settings[4]].length][];
            for (int page = 0; page < this.helpText.length; page++) {
                this.helpText[page] = Resources.loadStrings(this.settings[4] + "help" + page);
                int partialScreen = this.helpText[page].length % Resources.helpPageLines[this.settings[4]][page] == 0 ? 0
                        : 1;
                int screenCount = this.helpText[page].length / Resources.helpPageLines[this.settings[4]][page] + partialScreen;
                // With several pages each entry targets its page (1 to n) and its limit is the
                // screen count minus one; for example 23 lines at 10 per screen is 3 screens,
                // limit 2.
                if (Resources.helpPageLines[this.settings[4]].length != 1) {
                    for (int i = 0; i < Resources.menuLimits.length; i++) {
                        if (page == 0) {
                            Resources.menuLimits[i][1] = new byte[Resources.helpPageLines[this.settings[4]].length];
                            Resources.menuTargets[i][1] = new byte[Resources.helpPageLines[this.settings[4]].length];
                            for (int j = 0; j < Resources.menuTargets[i][1].length; j++) {
                                Resources.menuTargets[i][1][j] = (byte) (j + 1);
                            }
                        }
                        Resources.menuLimits[i][1][page] = (byte) (screenCount - 1);
                    }
                } else {
                    for (int i = 0; i < Resources.menuLimits.length; i++) {
                        if (page == 0) {
                            Resources.menuLimits[i][1] = new byte[screenCount];
                            Resources.menuTargets[i][1] = new byte[screenCount];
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
            this.aboutText = Resources.loadStrings(this.settings[4] + "about");
            // Same round-up screen count as for help, using the first Resources.aboutPageLines entry as lines per
            // screen.
            int partialScreen = this.aboutText.length % Resources.aboutPageLines[this.settings[4]][0] == 0 ? 0
                    : 1;
            int screenCount = this.aboutText.length / Resources.aboutPageLines[this.settings[4]][0] + partialScreen;
            Resources.menuLimits[0][5] = new byte[screenCount];
            Resources.menuTargets[0][5] = new byte[screenCount];
        }
    }

    /**
     * 装载开始说明
     */
    private void loadBeginText() {
        // Loading depends on aboutText being null, not storyText.
        if (this.aboutText == null) {
            this.storyText = Resources.loadStrings(this.settings[4] + "begin");
            this.counters[14] = this.storyText.length / Resources.storyPageLines[this.settings[4]][0]
                    + (this.storyText.length % Resources.storyPageLines[this.settings[4]][0] == 0 ? 0 : 1);

        }
    }

    private void loadStageInfo() {
        if (this.stageInfo == null) {
            this.stageInfo = Resources.loadStrings(this.settings[4] + "stageInf");
        }
    }

    // 把编号折算到 1..40 之间，0 和 -128 原样返回，超出范围返回 -128
    public byte toMappedLevel(final byte level) {
        if (level == 0 | level == -128) {
            return level;
        }
        final byte absLevel = Resources.absByte(level);
        if (absLevel > 0 && absLevel <= 40) {
            return absLevel;
        }

        // For example 95 maps to 15 and -45 to 5.
        if (absLevel > 40 && absLevel <= 80) {
            return (byte) (absLevel - 40);
        }
        if (absLevel > 80 && absLevel <= 120) {
            return (byte) (absLevel - 80);
        }
        return -128;
    }

    /**
     * playerState: [0] column, [1] row, [2] and [3] offset, [4] facing, [5] state, [6] frame, [7]
     * wanted direction, [8] action, [9] hits left, [10] lives, [11] protection ticks, [12] bomb
     * charges, [13] special count, [14] speed, [15] extra charges, [16] reach bonus, [17] remote
     * flag, [18] special mode, [19] pass flag, [20] kick flag, scores from 21, total at 33 to 36.
     * Reason 0 is a new level, 1 a restart, 2 a respawn.
     */
    private void setupState(final byte[] record, final int reason) {
        if (null == this.playerState) {
            this.playerState = new byte[38];
            // On first setup the record is copied without its leading byte into a 38-byte buffer,
            // so the source may hold at most 39 bytes.
            System.arraycopy(record, 1, this.playerState, 0, record.length - 1);
            // Charges start at one plus the extra-charge stat.
            this.playerState[12] = (byte) (1 + this.playerState[15]);
            this.indicators = new byte[][] {
                    {0, this.playerState[14], this.actionLimits[0][0], 0, this.playerState[19], this.actionLimits[6][0]},
                    {0, this.playerState[15], this.actionLimits[1][0], 0, this.playerState[20], this.actionLimits[7][0]},
                    {0, this.playerState[16], this.actionLimits[2][0], 0, this.playerState[17], this.actionLimits[4][0]}};
            playerState[18] = 0;
        } else {
            if (reason == 0) {
                // A new level starts at column 1, row 2, centred, facing down, with every score
                // counter cleared.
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
                // A restart keeps the scores but restores three hits.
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
                // A respawn sets off an immediate explosion (state 5) at the player's cell and
                // gives 40 ticks of protection.
                this.addBomb(bombs, new byte[] {20, this.playerState[0],
                        (byte) (this.playerState[3] == 0 ? this.playerState[1] : this.playerState[1] + 1), 8, 0, 5, 0,
                        -1, 0, 0, 0, 5, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0});
            }
        }
        // A negative flagData[1][1] other than -128 turns on special mode 2.
        if (this.flagData[1][1] < 0 && this.flagData[1][1] != -128) {
            this.playerState[18] = 2;
        }

        // settings[1] at 1 leaves one hit per life.
        if (this.settings[1] == 1) {
            this.playerState[9] = 1;
        }

    }

    private void updateSequence() {
        if (this.counters[3] == 1 && this.events[0] == 1 && this.counters[4] != this.counters[14]) {

            this.input.setPage((byte) (this.input.getPageCount() / 3 + this.settings[5]));
        }

        // Counter 2 waits at 4 until an end event is set and counters[3] is 1, then runs on to
        // counters[12], where gameState is chosen; events[0] takes priority over events[2] and then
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
                this.gameState = 23;
            } else if (this.events[2] == 1) {
                this.gameState = 25;
            } else if (this.events[1] == 1) {
                this.gameState = 19;
            }
        }
    }

    /**
     * The first eight ending steps run by themselves.
     */
    private void stepCounterIfReady() {
        if (this.counters[14] != 0 && this.events[0] == 1 && this.counters[4] < 8 && this.counters[3] == 1) {
            this.counters[4]++;
        }
    }

    /**
     * Later ending steps wait for keyMasks[5].
     */
    private void stepOnKey(final int[] keys) {
        if (this.counters[14] != 0 && this.events[0] == 1 && this.counters[4] >= 8
                && (keys[0] & GameInput.keyMasks[5]) != 0 && this.counters[4] < this.counters[14]) {
            this.counters[4]++;
        }
    }

    private void checkLevelEnd() {
        if (this.events[0] == 0 && this.events[1] == 0 && this.events[2] == 0
                && !(this.playerState[5] == 6 | this.playerState[5] == 7)) {
            if (this.levelRules[0] == 1) {
                if (this.levelRules[1] > 0) {
                    this.levelRules[1]--;
                    // levelRules[2] selects the win test: 0 means no monsters left, 1 means a type
                    // 5 tile near the player, 2 means no tile of type levelRules[3] is left.
                    if (this.levelRules[2] == 0) {
                        if (this.monsters.size() == 0) {
                            this.events[0] = 1;
                        }
                    } else if (this.levelRules[2] == 1) {
                        if (this.isNearTileType5(new int[] {this.playerState[0], this.playerState[1],
                                this.playerState[3]})) {
                            this.events[0] = 1;
                        }
                    } else if (this.levelRules[2] == 2) {
                        int i = 0;

                        while ((i < this.cellTypes[1].length)
                                && this.cellTypes[1][i] != this.levelRules[3]) {
                            i++;
                        }
                        if (i == this.cellTypes[1].length) {
                            this.events[0] = 1;
                        }
                        return;
                    }
                } else {
                    // Once the countdown in levelRules[1] is used up, events[1] is set instead.
                    this.events[1] = 1;
                }
            } else if (this.levelRules[0] == 0) {
                // Kind 0 levels are won when no boss is left at the head of the monster list.
                if (this.monsters.size() == 0 | (this.monsters.size() > 0 && this.monsters.first()[0] < 6)) {
                    this.events[0] = 1;
                }
            } else if (this.levelRules[0] == 2 && this.tutorial.isDone()) {
                this.events[0] = 1;

            }
        }
    }

    /**
     * Touching edges count as overlap; boxes at x 0 and x 16, both 16 wide, overlap.
     */
    private boolean intersects(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2,
            final int w2, final int h2) {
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
        // Like intersectsDir, but each dir allows touching on one side only; dir 0, for example,
        // counts the first box's bottom edge touching the second box's top.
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

    /**
     * Ages every fire cell by one frame and clears it at its animation's end. It also starts this
     * tick's redrawCells, so it must run before anything in tick queues a cell.
     */
    private void advanceFire(final byte[][][] grid, final byte[][] table) {
        this.redrawCells = new ActorList(10);
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                if (grid[i][j][0] >= 0) {
                    grid[i][j][1]++;
                    // An animation that reaches its last frame is marked -1, which later means no
                    // hit in updateItems.
                    if (grid[i][j][1] == table[grid[i][j][0]].length) {
                        grid[i][j][0] = -1;
                    }
                }
            }
        }
    }

    private void setFire(final byte[][][] grid, final byte[] fire) {
        if (fire[1] >= 0 && fire[1] < grid.length && fire[0] >= 0 && fire[0] < grid[0].length
                && fire[2] >= grid[fire[1]][fire[0]][0]) {
            grid[fire[1]][fire[0]][0] = fire[2];
            grid[fire[1]][fire[0]][1] = 0;
        }
    }

    private void spawnRandomItem(final ActorList itemList, final int index, final byte[] area, final int mode) {
        // The index is laid out in rows area[2] wide from origin (area[0], area[1]); e.g. index 7
        // with width 3 gives an offset of (1, 2).
        final byte[] cell = {(byte) (area[0] + index % area[2]), (byte) (area[1] + index / area[2])};
        if (mode == 0) {
            if (Resources.indexOfByte(this.cards, this.toMappedLevel(this.actionTable[1][2])) < this.cards.length) {
                itemList.add(new byte[] {(byte) (this.itemFrames.length - 1), cell[0], cell[1], 1, 0, 1});
            }
        } else if (this.itemDrops[0] > 0 && Resources.randomInt() % ((this.settings[1] + 1) * 3) == 0) {
            int roll = Resources.randomInt() % 20;
            if (roll < 16) {
                itemList.add(new byte[] {8, cell[0], cell[1], 1, 0, 1});
            } else if (roll < 18) {

                itemList.add(new byte[] {3, cell[0], cell[1], 1, 0, 1});
            } else if (roll < 20) {

                itemList.add(new byte[] {5, cell[0], cell[1], 1, 0, 1});
            }
            itemDrops[0]--;
        }
    }

    private void updateItems(final ActorList itemList, final byte[][][] grid) {
        for (int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i)[3] == -1) {
                itemList.remove(i);
            }
        }
        for (int i = 0; i < itemList.size(); i++) {
            final byte[] item = itemList.get(i);
            switch (item[3]) {
                case 0: {
                    if (grid[item[2]][item[1]][0] >= 0) {
                        item[3] = -1;
                    } else {
                        if (this.collectItem(this.playerState, item)) {
                            item[3] = -1;
                            continue;
                        }
                        item[4]++;
                        if (item[4] == this.itemFrames[item[0]].length) {
                            item[4] = 0;
                        }
                    }
                    break;
                }
                case 1: {
                    if (grid[item[2]][item[1]][0] == -1) {
                        item[3] = 0;
                    }
                    break;
                }
            }
        }
    }

    // Collects the item when it lies in a cell the player covers; returns true when collected.
    private boolean collectItem(byte[] player, byte[] item) {
        // Items are collected only while the player state byte 5 is 0 or 1.
        if (player[5] == 0 | player[5] == 1) {
            if (coversItem(player, item)) {
                switch (item[0]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // Each item kind 0 to 7 raises the player counter whose index is held in
                        // actionLimits column 1, but only while it is below the cap in column 0;
                        // points are added even when the cap was reached.
                        if (player[actionLimits[item[0]][1]] < actionLimits[item[0]][0]) {
                            player[actionLimits[item[0]][1]]++;
                            if (item[0] == 1) {
                                player[12]++;
                            } else if (item[0] == 5) {
                                player[13] = 5;
                            }
                        }
                        break;
                    case 9:
                        int index = Resources.indexOfByte(cards, toMappedLevel(actionTable[1][2]));
                        if (index <
                                cards.length) {
                            // Negating the card entry marks this level's card as found (a second
                            // pickup would undo it).
                            cards[index] = (byte) -cards[index];
                        }
                        break;
                }
                // Any item the player reaches, of any kind, is collected and adds points.
                addPoints(item[0]);
                return true;
            }
        }
        return false;
    }

    // Returns true when the item's cell is one of the cells the player covers.
    private boolean coversItem(byte[] player, byte[] item) {
        int colIndex, rowIndex;

        // Column candidates depend on the horizontal offset player[2]: 8 allows only the player's
        // own column, lower values add the column to the left, higher values the one to the right.
        int[][] cols = {
                {player[0]},
                {player[0], player[0] - 1},
                {player[0], player[0] + 1}
        };
        // Row candidates are the row above the player, plus the player's own row when the
        // vertical offset player[3] is nonzero.
        int[][] rows = {
                {player[1] - 1},
                {player[1] - 1, player[1]}
        };
        int[] choice = new int[2];
        if (player[2] == 8) {
            choice[0] = 0;
        } else if (player[2] < 8) {
            choice[0] = 1;
        } else {
            choice[0] = 2;
        }
        if (player[3] == 0) {
            choice[1] = 0;
        } else {
            choice[1] = 1;
        }
        for (colIndex = 0; colIndex < cols[choice[0]].length; colIndex++) {
            for (rowIndex = 0; rowIndex < rows[choice[1]].length; rowIndex++) {
                if (cols[choice[0]][colIndex] == item[1] &&
                        rows[choice[1]][rowIndex] == item[2]) {
                    return true;
                }
            }
        }
        return false;
    }

    // Updates each actor flag to mark whether it falls inside the view area.
    private void updateItemVisibility(ActorList list, short[][] bounds) {
        byte[] item;

        for (int i = 0; i < list.size(); i++) {
            item = list.get(i);
            // Only items with byte 3 at 0 can be visible; the view is a 240 by 200 pixel area and
            // each cell is 16 pixels.
            if (item[3] == 0 &&
                    intersects(bounds[0][0], bounds[0][1], 240, 200,
                            item[1] * 16, item[2] * 16, 16, 16)) {
                item[5] = 1;
            } else {
                item[5] = 0;
            }
        }
    }

    // Activates the entries waiting at the cell and points them at a matching neighbouring connector.
    private void startCart(int[][] cartList, int cell, byte[][] dims, byte[][] cellMap, byte[][] tileAttrs) {
        if (cartList != null) {
            int[] neighbours;
            int index = 0;

            for (int j = 0; j < cartList.length; j++) {
                if (cell == cartList[j][0]) {
                    cellMap[1][cell] = (byte) cartList[j][7];
                    cartList[j][1] = 1;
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
                            int modeMask = dirs[k * 2 + (isBidirectional ? 0 : 1)].length;

                            index = 0;
                            while (index < modeMask &&
                                    tileAttrs[0][cellMap[0][neighbours[k]] * 4 + 3] != dirs[k * 2 + (isBidirectional ? 0 : 1)][index]) {
                                index++;
                            }
                            if (index < dirs[k * 2 + (isBidirectional ? 0 : 1)].length) {
                                cartList[j][2] = k;
                                cartList[j][3] = neighbours[k] % dims[0][2] +
                                        dims[0][0];
                                cartList[j][4] = neighbours[k] / dims[0][2] +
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
    private void launchMissiles(int cell, byte[][] dims, byte[][] cellMap, byte[][] tileAttrs, byte[] point) {
        if (missiles != null) {
            if (point == null) {
                for (int j = 0; j < missiles.length; j++) {
                    if (cell == missiles[j][0] && missiles[j][3] == 1) {
                        missiles[j][3] = 2;
                    }
                }
            } else {
                if (missiles.length == 1) {
                    missiles[0][0] = (point[1] - dims[1][1]) *
                            dims[1][2] +
                            (point[0] - dims[1][0]);
                    missiles[0][1] = point[0] - dims[1][0];
                    missiles[0][2] = point[1] - dims[1][1];
                    missiles[0][3] = 2;
                    missiles[0][4] = 0;
                } else {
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
                        missiles[j][0] = (point[1] + refs[j][1] - dims[1][1]) * dims[1][2] + (point[0] + refs[j][0] - dims[1][0]);
                        missiles[j][1] = point[0] + refs[j][0] - dims[1][0];
                        missiles[j][2] = point[1] + refs[j][1] - dims[1][1];
                        missiles[j][3] = 2;
                        missiles[j][4] = 0;
                    }
                }
            }
        }
    }

    // Switches active entries whose 2x2 block covers the cell to state 2.
    private void armBombSpawner(int[][] spawnerList, int cell, byte[][] dims, byte[][] cellMap, byte[][] tileAttrs) {
        if (spawnerList != null) {
            for (int j = 0; j < spawnerList.length; j++) {
                if (cell == spawnerList[j][0] |
                        cell == spawnerList[j][0] + 1 |
                        cell == spawnerList[j][0] + dims[1][2] |
                        cell == spawnerList[j][0] + dims[1][2] + 1) {
                    if (spawnerList[j][1] == 1) {
                        spawnerList[j][1] = 2;
                    }
                }
            }
        }
    }

    // Advances the timed entries; in state 2 they spawn bombs at the free spots around them.
    private void tickBombSpawners(int[][] spawnerList, byte[][] dims, byte[][] cellMap, byte[][] tileAttrs) {
        if (spawnerList != null) {
            for (int i = 0; i < spawnerList.length; i++) {
                switch (spawnerList[i][1]) {
                    case 0:
                        spawnerList[i][2]--;
                        if (spawnerList[i][2] == 0) {
                            spawnerList[i][1] = 1;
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
                        byte[] cell = {(byte) (spawnerList[i][0] % dims[1][2] + dims[1][0]), (byte) (spawnerList[i][0] / dims[1][2] + dims[1][1])};
                        for (int k = 0; k < dirs.length; k++) {
                            if (canMoveTo(new byte[]{(byte) (cell[0] + dirs[k][0]), (byte) (cell[1] + dirs[k][1] - 1)}, blockedGrid, monsters)) {
                                byte[] testActor = {20, (byte) (cell[0] + dirs[k][0]),
                                        (byte) (cell[1] + dirs[k][1]),
                                        8, 0, 3, 0, dirs[k][2], 0, 0,
                                        30, 5,
                                        (byte) (1 + settings[1] * 2), 0,
                                        (byte) (1 + settings[1] * 2), 0,
                                        (byte) (1 + settings[1] * 2), 0,
                                        (byte) (1 + settings[1] * 2), 0,
                                        0};
                                if (!hitsPlayer(testActor, playerState, dirs[k][2], 0)) {
                                    addBomb(bombs, new byte[]{20, (byte) (cell[0] + dirs[k][0]),
                                            (byte) (cell[1] + dirs[k][1]),
                                            8, 0, 3, 0, dirs[k][2], 0, 0,
                                            30, 5,
                                            (byte) (1 + settings[1] * 2), 0,
                                            (byte) (1 + settings[1] * 2), 0,
                                            (byte) (1 + settings[1] * 2), 0,
                                            (byte) (1 + settings[1] * 2), 0,
                                            0, 0});
                                    // A spawn on an even slot also skips the slot after it.
                                    if (k % 2 == 0) {
                                        k++;
                                    }
                                }
                            }
                        }
                        spawnerList[i][1] = 0;
                        spawnerList[i][2] = Resources.randomInt() % 100;
                        break;
                }
                redrawCells.add(indexToCell(spawnerList[i][0], dims, (byte) 1));
                redrawCells.add(indexToCell(spawnerList[i][0] + 1, dims, (byte) 1));
            }
        }
    }

    // Advances each entry's state machine, dropping explosions when it lands.
    private void updateMissiles(int[][] missileList, byte[][] dims) {
        if (missileList != null) {
            for (int i = 0; i < missileList.length; i++) {
                switch (missileList[i][3]) {
                    case 0:
                        if (Resources.absByte(actionTable[1][2]) <= 40) {
                            missileList[i][4]--;
                            if (missileList[i][4] <= 0) {
                                missileList[i][3] = 1;
                                missileList[i][1] = missileList[i][0] % dims[1][2] + dims[1][0];
                                missileList[i][2] = missileList[i][0] / dims[1][2] + dims[1][1];
                            }
                        }
                        break;
                    case 2:
                        missileList[i][2]--;
                        missileList[i][4]++;
                        // The frame index wraps at the length of missileFrames, so it stays a valid
                        // index.
                        if (missileList[i][4] == missileFrames.length) {
                            missileList[i][4] = 0;
                        }
                        if (missileList[i][2] < 0) {
                            missileList[i][3] = 3;
                            missileList[i][4] = 20;
                            int index;
                            // Retries until it finds an empty cell more than 2 cells inside the
                            // view kept in viewports[1]; if there is none the loop does not end.
                            do {
                                index = Resources.randomInt() % cellTypes[1].length;
                            } while (cellTypes[1][index] != -1 ||
                                    index % dims[1][2] + dims[1][0] <= viewports[1][4] + 2 ||
                                    index % dims[1][2] + dims[1][0] >= viewports[1][6] - 2 ||
                                    index / dims[1][2] + dims[1][1] <= viewports[1][5] + 2 ||
                                    index / dims[1][2] + dims[1][1] >= viewports[1][7] - 2);
                            missileList[i][1] = index % dims[1][2] + dims[1][0];
                            missileList[i][5] = index / dims[1][2] + dims[1][1];
                        }
                        break;
                    case 3:
                        missileList[i][4]--;
                        if (missileList[i][4] == 0) {
                            missileList[i][3] = 4;
                        }
                        break;
                    case 4:
                        // Falls one row a tick until it reaches the target row, then drops three
                        // explosions there, the two side ones only when inside the map width.
                        missileList[i][2]++;
                        if (missileList[i][2] >= missileList[i][5]) {
                            addBomb(bombs, new byte[]{20, (byte) missileList[i][1],
                                    (byte) (missileList[i][5] + 1), 8, 0, 5, 0, -1, 0, 0, 0,
                                    5,
                                    1, 0,
                                    1, 0,
                                    1, 0,
                                    1, 0,
                                    0, 0});
                            if (missileList[i][1] - 1 >= 0) {
                                addBomb(bombs, new byte[]{20, (byte) (missileList[i][1] - 1),
                                        (byte) (missileList[i][5] + 1), 8, 0, 5, 0, -1, 0, 0, 0,
                                        5,
                                        1, 0,
                                        1, 0,
                                        0, 0,
                                        1, 0,
                                        0, 0});
                            }
                            if (missileList[i][1] + 1 < dims[0][6]) {
                                addBomb(bombs, new byte[]{20, (byte) (missileList[i][1] + 1),
                                        (byte) (missileList[i][5] + 1), 8, 0, 5, 0, -1, 0, 0, 0,
                                        5,
                                        1, 0,
                                        1, 0,
                                        1, 0,
                                        0, 0,
                                        0, 0});

                            }
                            missileList[i][3] = 0;
                            missileList[i][4] = Resources.randomInt() % 200 + 200;
                        }
                        break;
                }
            }
        }
    }

    // Converts an index in the second grid to the matching index in the first grid.
    private int wrapIndex(int cell, byte[][] dims) {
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

    private byte[] indexToCell(int cell, byte[][] dims, byte flag) {
        return new byte[]{(byte) (cell % dims[1][2] + dims[1][0]),
                (byte) (cell / dims[1][2] + dims[1][1]), flag};
    }

    private byte[] cellEffectAt(int cell, byte[][] dims, byte flag) {
        return new byte[]{(byte) (cell % dims[0][2] + dims[0][0]),
                (byte) (cell / dims[0][2] + dims[0][1]), flag};
    }

    // Moves the active entries one cell along their direction, turning them at direction tiles.
    private void moveCarts(int[][] cartList, byte[][] dims, byte[][] cellMap, byte[][] tileAttrs) {
        if (cartList != null) {
            for (int i = 0; i < cartList.length; i++) {
                if (cartList[i][1] == 1) {
                    int index = localIndex(new int[]{cartList[i][3], cartList[i][4]}, dims[1]);
                    if (cellMap[1][index] == cartList[i][7]) {
                        cartList[i][1] = 0;
                        cartList[i][0] = index;
                        cellMap[1][index] = (byte) cartList[i][6];
                        redrawCells.add(indexToCell(index, dims, (byte) 1));
                    }
                }
            }
            for (int i = 0; i < cartList.length; i++) {
                if (cartList[i][1] == 1) {
                    int index = localIndex(new int[]{cartList[i][3],
                            cartList[i][4]}, dims[1]);
                    if (cellMap[1][index] >= 0) {
                        addBomb(bombs, new byte[]{20, (byte) cartList[i][3],
                                (byte) (cartList[i][4] + 1), 8, 0,
                                5, 0, -1, 0, 0, 0,
                                5,
                                1, 0,
                                1, 0,
                                1, 0,
                                1, 0,
                                0, 0});
                    }
                    int cell = indexFromCoords(new int[]{cartList[i][3],
                            cartList[i][4]}, dims[0]);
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
                        dirVal = (byte) (dirVal > 3 ? 7 - dirVal : dirVal);
                        for (int k = 0; k < 2; k++) {
                            if (cartList[i][2] == dirs[0][dirVal * 2 + k]) {
                                cartList[i][2] = dirs[1][dirVal * 2 + k];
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
                    cartList[i][3] += offsets[cartList[i][2]][0];
                    cartList[i][4] += offsets[cartList[i][2]][1];
                }
            }
        }
    }

    // Marks which active entries lie inside the view area.
    private void updateCartVisibility(int[][] entries, short[][] bounds) {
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
    private void moveProjectiles(Actor actor, byte[][][] frames) {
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
                        byte[][] movementOffsets = {
                                {0, -16},
                                {11, -11},
                                {16, 0},
                                {11, 11},
                                {0, 16}
                        };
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
                        if (fields[7] % 2 == 0) {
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
    private void stepProjectiles(Actor actor, byte[][][] frames) {
        int[] fields;
        byte[] monster;
        int prevState;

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
                        if (fields[3] < 0 | fields[4] < 0 | fields[3] >= mapHeader[1][6] * mapHeader[1][4] | fields[4] >= mapHeader[1][7] * mapHeader[1][5]) {
                            fields[1] = -1;
                        } else if (cellTypes[1][localIndex(new int[]{fields[3] / 16,
                                fields[4] / 16}, mapHeader[1])] >= 0) {
                            if (fields[0] == 0) {
                                fields[1] = -1;
                                // Only tiles whose first attribute is 9 are destroyed by the hit;
                                // they are set on fire, cleared to -1, queued for redraw, and mark
                                // the terrain layer dirty (boardDirty[0]) unless it already is.
                                if (tileAttributes[1][cellTypes[1][localIndex(new int[]{fields[3] / 16, fields[4] / 16}, mapHeader[1])] * 4] == 9) {
                                    setFire(fireGrid,
                                            new byte[]{(byte) (fields[3] / 16),
                                                    (byte) (fields[4] / 16), 0});
                                    redrawCells.add(new byte[]{(byte) (fields[3] / 16),
                                            (byte) (fields[4] / 16), 0});
                                    cellTypes[1][localIndex(new int[]{fields[3] / 16,
                                            fields[4] / 16}, mapHeader[1])] = -1;
                                    // Marks the terrain layer dirty (boardDirty[0]) unless it
                                    // already is.
                                    if (boardDirty[0] == 0) {
                                        boardDirty[0] = 1;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 2:
                case 3:
                    if (fields[1] == 0) {
                        if (fields[7] / 2 == frames[fields[5] > 6 ? 12 - fields[5] : fields[5]].length - 1) {
                            if (canMoveTo(new byte[]{(byte) (fields[3] / 16), (byte) (fields[4] / 16 - 1)}, blockedGrid, monsters)) {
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
                            // The new monster holds the column and row, a copy of template 0 and 20
                            // trailing bytes set to -1.
                            monster = new byte[3 + templates[0].length + 20];
                            monster[0] = 0;
                            monster[1] = (byte) (fields[3] / 16);
                            monster[2] = (byte) (fields[4] / 16);
                            System.arraycopy(templates[monster[0]], 0, monster, 3, templates[monster[0]].length);
                            for (int j = 0; j < monster.length - 3 - templates[0].length; j++) {
                                monster[3 + templates[0].length + j] = -1;
                            }
                            monsters.add(monster);
                            fields[1] = -1;
                        }
                    }
                    break;
            }
            advanceFrame(prevState, fields);
        }
    }

    // Advances animation frames based on current state.
    private void advanceFrame(int prevState, int[] fields) {
        if (fields[1] == prevState && fields[1] >= 0) {
            fields[2]++;
            // The trajectory counter moves only while a type 2 or 3 entry is in flight, and
            // moveProjectiles reads it at half speed.
            if (fields[1] == 0 & (fields[0] == 2 | fields[0] == 3)) {
                fields[7]++;
            }
            if (fields[2] == projectileFrames[fields[0]][fields[1]].length) {
                fields[2] = 0;
            }
        } else if (fields[1] != prevState) {
            fields[2] = 0;
            fields[7] = 0;
        }
    }

    // Flags every live entry as active.
    private void markLiveProjectiles(Actor actor, short[][] bounds, byte[][][] frames) {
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
    private void spawnBurst(byte[] boss, Actor burst) {
        byte type = boss[0];
        for (int i = 0; i < 9; i++) {
            // The 3x3 block goes right by column and up by row from the origin, offset by half of
            // boss byte 12.
            burst.add(new int[]{(type - 6) / 2, 0, 0, boss[1] * 16 +
                    boss[3] - (boss[12] >> 1) + 16 * (i / 3) + 8, boss[2] * 16 +
                    boss[4] - i % 3 * 16, i / 3 +
                    Resources.randomInt() % 8, boss[2] * 16 +
                    boss[4]});
        }
        int count = 3 + Resources.randomInt() % 2;
        byte[] positions = new byte[6];
        for (int i = 0; i < count; ) {
            int index = Resources.randomInt() % positions.length;
            if (positions[index] == 0) {
                burst.add(new int[]{3 + (type - 6) / 2, 0, 0, boss[1] *
                        16 + boss[3],
                        boss[2] *
                                16 + boss[4] - (boss[13] >> 1), Resources.randomInt() % 4, 0, index,
                        8 +
                                Resources.randomInt() % 4});
                i++;
                positions[index] = 1;
            }
        }
    }

  private void stepBossBurst(Actor sprites)
  {
    if (sprites != null)
    {
      // drop sprites marked as finished
      for (int i = 0; i < sprites.size(); i++)
      {
        if (sprites.get(i)[1] == -1)
          sprites.remove(i);
      }
      for (int i = 0; i < sprites.size(); i++)
      {
        int[] entry = sprites.get(i);
        // entry[0] is the sprite kind and entry[1] its phase; phase -1 marks it for removal on the next
        // call.
        switch (entry[0])
        {
        case 0:
        case 1:
        case 2:
          switch (entry[1])
          {
          case 0:
            // Phase 0 is a countdown in entry[5]; at zero the sprite moves to phase 1 with entry[2] reset.
            if (entry[5] == 0)
            {
              entry[1] = 1;
              entry[2] = 0;
            }
            else {
              entry[5] -= 1;
            }
            break;
          case 1:
            if (entry[0] == 2)
            {
              addBomb(bombs, new byte[] { 20, (byte)(entry[3] / 16), (byte)(entry[4] / 16), 8, 0, 5, 0, -1, 0, 0, 0, 5, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0 });

              entry[1] = -1;
            }
            else if (entry[4] >= entry[6])
            {
              byte[] spawn = new byte[3 + templates[0].length + 20];
              spawn[0] = (byte)entry[0];
              spawn[1] = (byte)(entry[3] / 16);
              spawn[2] = (byte)(entry[4] / 16);
              System.arraycopy(templates[spawn[0]], 0, spawn, 3, templates[spawn[0]].length);
              for (int j = 0; j < spawn.length - 3 - templates[0].length; j++)
                spawn[(3 + templates[0].length + j)] = -1;
              // This overwrites the template's byte at offset 3, so the template value at that
              // position never reaches the monsters list.
              spawn[6] = 4;
              monsters.add(spawn);
              entry[1] = -1;
            }
            break;
          }
          break;
        case 3:
        case 4:
        case 5:
          switch (entry[1])
          {
          case 0:
            if (entry[5] == 0)
            {
              entry[1] = 1;
              entry[2] = 0;
            }
            else {
              entry[5] -= 1;
            }
            break;
          case 1:
            // Phase 1 counts entry[5] up to the limit in entry[8]. entry[6] carries a frame value: 0 for kind
            // 3, and for the other kinds it cycles 0, 1, 2 with the count.
            if (entry[5] == entry[8]) {
              entry[1] = 2;
              entry[2] = 0;
              // entry[2] was set to 0 just above, so only the kind test matters here. Kinds 4 and 5
              // add an entry to burstMarks with index 0 or 1 and the current position.
              if ((entry[2] == 0) && ((entry[0] == 4) | (entry[0] == 5)))
                burstMarks.add(new int[] { entry[0] - 4, entry[3], entry[4] });
            } else {
              if (entry[0] == 3)
                entry[6] = 0;
              else
                entry[6] = (entry[5] % 3);
              entry[5] += 1;
            }if ((entry[5] >= 4) && (entry[2] == 0))
              entry[2] = 1; break;
          case 2:
            // Phase 2 walks entry[2] through burstFrames[kind][2], then switches to phase 3.
            if (entry[2] < burstFrames[entry[0]][entry[1]].length - 1)
              entry[2] += 1;
            else {
              entry[1] = 3;
              entry[2] = 0;
            }break;
          case 3:
            // left the map area
            if ((entry[3] < 0) | (entry[4] < 0) | 
              (entry[3] > mapHeader[1][6] * mapHeader[1][4]) | 
              (entry[4] > mapHeader[1][7] * mapHeader[1][5]))
              entry[1] = -1;
            break;
          }
          break;
        }
      }
    }
  }

  private void moveBossBurst(Actor sprites)
  {
    if (sprites != null)
    {
      for (int i = 0; i < sprites.size(); i++)
      {
        int[] entry = sprites.get(i);

        switch (entry[0])
        {
        case 0:
        case 1:
          if (entry[1] != 1)
            break;
          entry[4] += 2; break;
        case 3:
        case 4:
        case 5:
          if (entry[1] == 1)
          {
            // entry[7] is the direction; each case adds a small random spread, for example 6 to 8
            // pixels upward for direction 0. This only holds if Resources.randomInt() returns
            // non-negative values, because a negative value gives a negative remainder.
            switch (entry[7])
            {
            case 0:
              entry[4] -= (6 + Resources.randomInt() % 3);
              break;
            case 1:
              entry[3] += (5 + Resources.randomInt() % 3);
              entry[4] -= (5 + Resources.randomInt() % 3);
              break;
            case 2:
              entry[3] += (3 + Resources.randomInt() % 4);
              break;
            case 3:
              entry[4] += (3 + Resources.randomInt() % 6);
              break;
            case 4:
              entry[3] -= (5 + Resources.randomInt() % 4);
              break;
            case 5:
              entry[3] -= (3 + Resources.randomInt() % 3);
              entry[4] -= (4 + Resources.randomInt() % 3);
            }
          }
          else if (entry[1] == 3) {
            // Phase 3 drops the sprite 16 pixels per tick until stepBossBurst sees it leave the map.
            entry[4] += 16;
          }
          break;
        }
      }
    }
  }

  private void saveGame()
  {
    // tallyResults frees the level assets and folds the level bonus into the total stored at
    // playerState[33..36]; the saves below depend on that total already being updated.
    tallyResults();
    if (toMappedLevel(actionTable[1][2]) == 39)
    {
      sceneryImages = new Image[14];
      for (int i = 0; i < sceneryImages.length; i++)
        sceneryImages[i] = getImage(imageOffsets[3] + i);
      // After the last level (39) the scenery images and scroll are set up again for the ending.
      viewports = new short[1][14];
      for (int i = 0; i < sceneryScroll.length; i++)
        sceneryScroll[i][1] = 0;
    }
    counters[9] = 0;
    counters[0] = 0;
    counters[10] = 10;
    if (toMappedLevel(actionTable[1][2]) == 39)
    {
      int index = Resources.indexOfByte(cards, toMappedLevel(actionTable[1][2]));
      if (index < cards.length)
        cards[index] = (byte)-cards[index];
      if ((!isPuzzleSolved()) && (cellFlags3[currentCell] == 0))
      {
        cursor = 0;
        canvas.select(2, cursor);
      }
    }
    writeRecord(2 + currentCell * 5 + 3, Resources.prefixLength(cards));
    if (actionTable[1][2] > 0)
    {
      flagData[actionTable[1][1]][actionTable[1][0]] = (byte)(-actionTable[1][2]);
      actionTable[1][2] = (byte)-actionTable[1][2];
    }
    if (isPuzzleSolved())
    {
      flagData[2][1] = 0;
      flagData[1][1] = 120;
    }
    writeRecord(2 + currentCell * 5 + 2, Resources.packTable(flagData));
    writeRecord(2 + currentCell * 5 + 4, Resources.packTable(actionTable));
    restoreState();
    byte[] playerCopy = new byte[21];
    System.arraycopy(this.playerState, 0, playerCopy, 0, playerCopy.length);
    writeRecord(2 + currentCell * 5 + 5, Resources.prefixLength(playerCopy));
    int clearedLevels = 0;
    for (int j = 0; j < flagData.length; j++)
    {
      for (int k = 0; k < flagData[j].length; k++)
      {
        // Counts the cleared levels: map cells that are negative and not -128. -128 cannot be negated in a byte,
        // so it is excluded.
        if ((flagData[j][k] >= 0) || (flagData[j][k] == -128))
          continue;
        clearedLevels++;
      }
    }
    // The slot summary keeps the cleared levels in byte 0 and the cards found in byte 1; both
    // are truncated to a byte.
    slotInfo[currentCell][0] = (byte)clearedLevels;
    int cardCount = 0;
    int k = 0;
    while (k < cards.length)
    {
      if (cards[k] < 0)
        cardCount++;
      k++;
    }
    slotInfo[currentCell][1] = (byte)cardCount;
    writeRecord(2 + currentCell * 5 + 1, Resources.prefixLength(slotInfo[currentCell]));
    input.setPage(settings[5]);
    if (levelRules[0] == 2)
      gameState = 17;
    else
      nextStage();
  }

  private boolean isPuzzleSolved()
  {
    if (flagData[2][1] < 0)
    {
      int j;
      // Solved means flagData[2][1] is negative and every card entry is <= 0. An empty
      // card list counts as solved.
      for (j = 0; (j < cards.length) && (cards[j] <= 0); j++);
      if (j == cards.length)
      {
        return true;
      }
    }
    return false;
  }

  private void tallyResults()
  {
    clearCounters();
    stopInput();
    monsterImages = null;
    bossImages = null;
    hazardImages = null;
    levelIcons = null;
    sceneryImages = null;
    storyText = null;
    mapHeader = null;
    tileAttributes = null;
    cellTypes = null;
    blockedGrid = null;
    bombs = null;
    monsters = null;
    fireGrid = null;
    projectiles = null;
    items = null;
    carts = null;
    wind = null;
    missiles = null;
    bombSpawners = null;
    bossBurst = null;
    burstMarks = null;
    drawOrder = null;
    scoreTally = new int[6];
    this.scoreTally[0] = Resources.readInt(playerState, 21);
    this.scoreTally[1] = Resources.readInt(playerState, 25);
    // Integer division rounds the time left down to a multiple of 10 before halving it. For
    // example, 47 becomes 40 / 10 * 5 = 20.
    this.scoreTally[2] = (levelRules[1] / 10 * 5);
    this.scoreTally[3] = Resources.readInt(playerState, 29);
    this.scoreTally[4] = Resources.readInt(playerState, 33);
    this.scoreTally[5] = playerState[10];
    // Bonus is scoreTally 0 + 1 + 2 minus scoreTally 3, the death penalty. For example, 100 + 50 + 20 - 30 = 140 is added
    // to the total, and a bonus of zero or less leaves the total unchanged.
    int bonus = this.scoreTally[0] + this.scoreTally[1] + this.scoreTally[2] - this.scoreTally[3];
    int score = this.scoreTally[4];
    if (bonus > 0)
    {
      // store the new total big-endian at bytes 33..36
      score += bonus;
      this.playerState[33] = (byte)((score & 0xFF000000) >> 24);
      this.playerState[34] = (byte)((score & 0xFF0000) >> 16);
      this.playerState[35] = (byte)((score & 0xFF00) >> 8);
      this.playerState[36] = (byte)(score & 0xFF);
    }
    if ((((toMappedLevel(actionTable[1][2]) == 39) && (this.events[0] == 1)) | (this.events[2] == 1)))
    {
      counters[2] = insertRecord(score);
      if (counters[2] < this.recordSlots.length)
      {
        counters[1] = 0;
        counters[11] = 1;
        counters[3] = 0;
        counters[13] = 2;
        counters[4] = 0;
      }
    }
  }

  // Inserts the score into the sorted table; returns its row, or the table length if it did not place.
  private int insertRecord(int value)
  {
    int j = this.recordSlots.length - 1;
    while ((j >= 0) && (value > Resources.readInt(this.recordSlots[j], 3)))
    {
      j--;
    }
    if (j < this.recordSlots.length - 1)
    {
      for (int k = this.recordSlots.length - 1; k > j + 1; k--) {
        System.arraycopy(this.recordSlots[(k - 1)], 0, this.recordSlots[k], 0, this.recordSlots[k].length);
      }
      this.recordSlots[(j + 1)][3] = (byte)((value & 0xFF000000) >> 24);
      this.recordSlots[(j + 1)][4] = (byte)((value & 0xFF0000) >> 16);
      this.recordSlots[(j + 1)][5] = (byte)((value & 0xFF00) >> 8);
      this.recordSlots[(j + 1)][6] = (byte)(value & 0xFF);
      return j + 1;
    }
    return this.recordSlots.length;
  }

  private void handleResultsInput(int[] keys)
  {
    switch (counters[9])
    {
    case 0:
      if (counters[4] == 1)
      {
        if ((keys[0] & GameInput.keyMasks[6]) != 0)
        {
          if (counters[11] == 0)
          {
            if (events[0] == 1)
            {
              if (toMappedLevel(actionTable[1][2]) == 39)
              {
                counters[9] = 3;
                counters[0] = 0;
                counters[10] = 8;
                counters[5] = 0;
                counters[4] = 0;
                loadWinText();
                input.setPage((byte)(settings[5] + input.getPageCount() / 3));
              }
              else
              {
                gameState = 17;
              }
            }
            else {
              gameState = 11;
            }
          } else {
            counters[9] = 1;
            counters[0] = 0;
            counters[10] = 2;
            counters[3] = 0;
            counters[13] = 4;
            counters[5] = 0;
            counters[15] = (alphabet.length() - 1);
            counters[6] = 0;
            counters[16] = (alphabet.length() - 1);
            counters[7] = 0;
            counters[17] = (alphabet.length() - 1);
            counters[8] = 0;
          }
        }
      }
      break;
    case 1:
      if ((keys[0] & GameInput.keyMasks[6]) != 0)
      {
        counters[8] = 1;
        recordSlots[counters[2]][0] = (byte)counters[5];
        recordSlots[counters[2]][1] = (byte)counters[6];
        recordSlots[counters[2]][2] = (byte)counters[7];
        writeRecord(2, Resources.packTable(recordSlots));
      }
      else if (((keys[0] & GameInput.keyMasks[1]) != 0) | (((keys[1] & GameInput.keyMasks[1]) != 0) && (input.pressCount(1) % 5 == 0)))
      {
        if (counters[(5 + counters[0])] > 0)
          counters[(5 + counters[0])] -= 1;
        else
          counters[(5 + counters[0])] = counters[(15 + counters[0])];
      }
      else if (((keys[0] & GameInput.keyMasks[2]) != 0) | (((keys[1] & GameInput.keyMasks[2]) != 0) && (input.pressCount(2) % 5 == 0)))
      {
        if (counters[(5 + counters[0])] < counters[(15 + counters[0])])
          counters[(5 + counters[0])] += 1;
        else
          counters[(5 + counters[0])] = 0;
      }
      else if (((keys[0] & GameInput.keyMasks[3]) != 0) | (((keys[1] & GameInput.keyMasks[3]) != 0) && (input.pressCount(3) % 5 == 0)))
      {
        if (counters[0] > 0)
          counters[0] -= 1;
        else
          counters[0] = counters[10];
      }
      else if (((keys[0] & GameInput.keyMasks[4]) != 0) | (((keys[1] & GameInput.keyMasks[4]) != 0) && (input.pressCount(4) % 5 == 0)))
      {
        if (counters[0] < counters[10])
          counters[0] += 1;
        else
          counters[0] = 0;
      }
      break;
    case 2:
      if ((keys[0] & GameInput.keyMasks[7]) != 0)
      {
        counters[9] = 0;
        counters[1] = counters[11];
        if (events[0] == 1)
        {
          if (toMappedLevel(actionTable[1][2]) == 39)
          {
            counters[9] = 3;
            counters[0] = 0;
            counters[10] = 8;
            counters[5] = 0;
            counters[4] = 0;
            loadWinText();
            input.setPage((byte)(settings[5] + input.getPageCount() / 3));
          }
          else
          {
            gameState = 17;
          }
        }
        else {
          gameState = 11;
        }
      } else {
        if ((keys[0] & GameInput.keyMasks[6]) == 0)
          break;
        canvas.select(1, Resources.readInt(this.recordSlots[0], 3));
      }
      break;
    case 3:
      if ((counters[0] != 4) || 
        ((keys[0] & GameInput.keyMasks[5]) == 0)) break;
      counters[4] += 1;
      if (counters[4] == counters[14])
        counters[5] = 1;
      break;
    }
  }

  private void loadWinText()
  {
    if (aboutText == null)
    {
      storyText = Resources.loadStrings("" + settings[4] + "win");
      counters[14] = (storyText.length / Resources.storyPageLines[settings[4]][0] + (storyText.length % Resources.storyPageLines[settings[4]][0] == 0 ? 0 : 1));
    }
  }

  private void animateResults()
  {
    switch (counters[9])
    {
    case 0:
      if (counters[0] < counters[10])
      {
        counters[0] += 1;
      }
      else if (counters[4] == 0)
      {
        this.scoreTally[0] = 0;
        this.scoreTally[1] = 0;
        this.scoreTally[2] = 0;
        this.scoreTally[3] = 0;
        this.scoreTally[4] = (~0 & (this.playerState[33] & 0xFF) << 24 | (this.playerState[34] & 0xFF) << 16 | (this.playerState[35] & 0xFF) << 8 | this.playerState[36] & 0xFF);
        this.scoreTally[5] = this.playerState[10];
        counters[4] = 1;
      }

      break;
    case 1:
      if (counters[8] == 1)
      {
        counters[9] = 2;
        counters[3] = 0;
        counters[13] = 4;
      }
      else if (counters[3] < counters[13])
      {
        counters[3] += 2;
      } else {
        counters[3] = 0;
      }
      break;
    case 2:
      if (counters[3] < counters[13])
        counters[3] += 1;
      else
        counters[3] = 0;
      break;
    case 3:
      if (counters[0] == 4)
      {
        counters[7] += 1;
        if (counters[7] == this.playerFrames[counters[1]][counters[6]].length)
          counters[7] = 0;
      }
      if (counters[0] == 4)
      {
        for (int i = this.sceneryScroll.length - 5; i < this.sceneryScroll.length; i++)
        {
          if (this.sceneryScroll[i][1] % 44 != 0)
            continue;
          this.sceneryLayout[i][0] = ((short)(this.sceneryLayout[i][0] == 11 ? 12 : 11));
        }
      }

      if ((counters[0] >= 0) && (counters[0] < 8))
      {
        for (int i = 0; i < this.sceneryScroll.length; i++)
        {
          if (i < this.sceneryScroll.length - 5)
            this.sceneryScroll[i][1] += this.sceneryScroll[i][0];
          else
            this.sceneryScroll[i][1] -= this.sceneryScroll[i][0];
          this.sceneryScroll[i][1] %= 352;
        }
      }
      if (counters[5] == 1)
      {
        counters[0] += 1;
        counters[5] = 0;
      }
      else if ((counters[0] >= 0) && (counters[0] < 4))
      {
        counters[0] += 1;
        if (counters[0] == 4)
        {
          counters[1] = 2;
          counters[6] = 1;
          counters[7] = 0;
        }
      }
      else if ((counters[0] < counters[10]) && (counters[0] > 4))
        counters[0] += 1;
      else if (counters[0] == counters[10])
        gameState = 11;
      break;
    }
  }

  private void dispatchInput(int[] keys)
  {
    handleResultsInput(keys);
  }

  private void stepResults()
  {
    animateResults();
  }

  private void drawResults()
  {
    renderer.drawResults(scoreTally, uiImages, settings, screenImages, recordSlots, digitImages, playerImages, playerFrames, alphabet, 352, this.sceneryScroll, this.sceneryLayout, this.sceneryImages, storyText, this.viewports);
  }

  private void beginGameOver()
  {
    tallyResults();
    restoreState();
    playerState[10] = 1;
    playerState[9] = 1;
    byte[] playerCopy = new byte[21];
    System.arraycopy(playerState, 0, playerCopy, 0, playerCopy.length);
    writeRecord(2 + currentCell * 5 + 5, Resources.prefixLength(playerCopy));
    if (gameOverImages == null)
    {
      counters[0] = 0;
      counters[1] = 23;
      counters[10] = (this.imageOffsets[(counters[1] + 1)] - this.imageOffsets[counters[1]]);
      gameOverImages = new Image[counters[10]];
      for (int i = counters[0]; i < counters[10]; counters[0] += 1)
      {
        gameOverImages[counters[0]] = getImage(this.imageOffsets[counters[1]] + counters[0]);
        i++;
      }

    }

    // A negative counters[9] means the intro is running; stepGameOver and handleGameOverInput handle it
    // before the results modes.
    counters[9] = -1;
    counters[0] = 0;
    counters[10] = 4;
    counters[5] = 0;
    counters[15] = 6;
    counters[6] = 0;
    counters[7] = 0;
    counters[17] = (gameOverPath.length - 1);
    input.setPage(settings[5]);
    sound.playTrack(6, settings[0]);
    nextStage();
  }

  private void handleGameOverInput(int[] keys)
  {
    if (counters[9] >= 0)
      handleResultsInput(keys);
    else if (counters[0] == counters[10])
    {
      if (((keys[0] & GameInput.keyMasks[6]) != 0) && (counters[5] == counters[15]))
        counters[6] = 1;
    }
  }

  private void stepGameOver()
  {
    if (counters[9] >= 0)
    {
      animateResults();
    }
    else
    {
      if (counters[6] == 0)
      {
        if (counters[0] < counters[10])
        {
          counters[0] += 1;
        }
        else if (counters[5] < counters[15])
          counters[5] += 1;
      } else {
        if (counters[0] > 0)
        {
          counters[0] -= 1;
        }
        else {
          counters[9] = 0;
          counters[0] = 0;
          counters[10] = 10;
        }
      }
      if (counters[7] < counters[17])
        counters[7] += 1;
      else
        counters[7] = 0;
    }
  }

  private void drawGameOver()
  {
    renderer.drawGameOver(scoreTally, uiImages, settings, screenImages, recordSlots, digitImages, playerImages, alphabet, gameOverImages, gameOverPath);
  }

  private void stopMusic()
  {
    sound.stopPlayer();
    nextStage();
  }

  private void waitForExit()
  {
  }

  private void exitGame()
  {
    this.renderer.quit();
  }

  private void loadRecords(int slot)
  {
    short[] offsets = { 0, 7, 48, 51, 286, 297, 306, 328 };

    byte[][] chunks = new byte[12][];
    byte[] blob = new byte[offsets[(offsets.length - 1)]];
    Resources.readResource(blob, "rms_init.data", 1);

    saveStore = new RecordFile("pock_pock_hot");
    if (saveStore.getRecordCount() == 0)
    {
      for (int k = 0; k < chunks.length; k++)
      {
        // chunks 7..11 reuse the layout of chunks 2..6
        int off = k >= 7 ? 2 + k - 7 : k;

        chunks[k] = new byte[offsets[(off + 1)] - offsets[off]];
        System.arraycopy(blob, offsets[off], chunks[k], 0, chunks[k].length);
        saveStore.addRecord(chunks[k], 0, chunks[k].length);
      }
    }
    else if (slot >= 0)
    {
      // On reset every record of the slot is rewritten from its new-game chunk. Byte 10 of chunk
      // layout 6 is set after the copy, so the copy does not overwrite it.
      for (int k = 2 + slot * 5; k < 2 + slot * 5 + 5; k++)
      {
        int off = k >= 7 ? 2 + k - 7 : k;

        chunks[k] = new byte[offsets[(off + 1)] - offsets[off]];
        System.arraycopy(blob, offsets[off], chunks[k], 0, chunks[k].length);
        if (off == 6)
        {
          chunks[k][10] = 1;
        }
        writeRecord(k + 1, chunks[k]);
      }
    }

    saveStore.close();
  }

  private void writeRecord(int index, byte[] bytes)
  {
    saveStore.setRecord(index, bytes, 0, bytes.length);
    saveStore.close();
  }

  private void updateWind(int[] timer)
  {
    if (timer != null)
    {
      switch (timer[0])
      {
      case 0:
        if (timer[2] == 0)
        {
          timer[0] = 1;
          timer[2] = (1200 + Resources.randomInt() % 500);
        }
        else
        {
          timer[2] -= 1;
        }break;
      case 1:
        if (timer[2] == 0)
        {
          timer[0] = 0;
          timer[1] = (Resources.randomInt() % 4);
          timer[2] = (100 + Resources.randomInt() % 50);
        }
        else
        {
          timer[2] -= 1;
        }break;
      }
    }
  }

  private void spawnWindParticles(int[] windState, int[][] particles)
  {
    if ((windState != null) && (windState[0] == 0))
    {
      for (int i = 0; i < particles.length; i++)
      {
        if (particles[i][0] == -1)
        {
          // windState[1] picks the map edge the sprite enters from
          switch (windState[1])
          {
          case 0:
            particles[i] = new int[] { 0, Resources.randomInt() % 30, windState[1], 0, 0, Resources.randomInt() % (mapHeader[0][6] * mapHeader[0][4]), mapHeader[0][7] * mapHeader[0][5] };
            break;
          case 1:
            particles[i] = new int[] { 0, Resources.randomInt() % 30, windState[1], 0, 0, Resources.randomInt() % (mapHeader[0][6] * mapHeader[0][4]), 0 };
            break;
          case 2:
            particles[i] = new int[] { 0, Resources.randomInt() % 30, windState[1], 0, 0, mapHeader[0][6] * mapHeader[0][4], Resources.randomInt() % (mapHeader[0][7] * mapHeader[0][5]) };
            break;
          case 3:
            particles[i] = new int[] { 0, Resources.randomInt() % 30, windState[1], 0, 0, 0, Resources.randomInt() % (mapHeader[0][7] * mapHeader[0][5]) };
          }

        }
        else
        {
          particles[i][2] = windState[1];
        }
      }
    }
  }

    private void updateWindParticles(int[][] particles) {
        if (particles != null) {
            for (int m = 0; m < particles.length; m++) {
                switch (particles[m][0]) {
                    case 0:
                        if (particles[m][1] == 0) {
                            particles[m][0] = 1;
                            break;
                        }
                        particles[m][1]--;
                        break;
                    case 1:
                        // leaving the map removes the mover
                        if (particles[m][5] < 0 | particles[m][5] > mapHeader[0][6] * mapHeader[0][4]
                                | particles[m][6] < 0 | particles[m][6] > mapHeader[0][7] * mapHeader[0][5]) {
                            particles[m][0] = -1;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void moveWindParticles(int[][] particles) {
        if (particles != null) {
            byte[][] steps = {{0, -16}, {0, 16}, {-16, 0}, {16, 0}};
            for (int n = 0; n < particles.length; n++) {
                if (particles[n][0] == 1) {
                    particles[n][5] += steps[particles[n][2]][0];
                    particles[n][6] += steps[particles[n][2]][1];
                    if (particles[n][3] == 3) {
                        particles[n][3] = 0;
                    } else {
                        particles[n][3]++;
                    }
                }
            }
        }
    }

    private void markVisibleWindParticles(int[][] particles) {
        if (particles != null) {
            for (int i = 0; i < particles.length; i++) {
                if (particles[i][0] == 1) {
                    if (intersects(viewports[0][0], viewports[0][1], 240, 200, particles[i][5] - 2, particles[i][6] - 2, 4, 4)) {
                        particles[i][4] = 1;
                    }
                } else {
                    particles[i][4] = 0;
                }
            }
        }
    }

    // collects the player, rising or falling missiles, visible monsters and visible projectiles with their sort key
    private void buildDrawOrder() {
        drawOrder = null;
        int count = 1;
        if (missiles != null) {
            for (int i = 0; i < missiles.length; i++) {
                if (missiles[i][3] > 0) {
                    count++;
                }
            }
        }
        for (int i = 0; i < this.monsters.size(); i++) {
            if (this.monsters.get(i)[16] == 1) {
                count++;
            }
        }
        for (int i = 0; i < projectiles.size(); i++) {
            if (projectiles.get(i)[6] == 1) {
                count++;
            }
        }
        drawOrder = new int[count][3];
        int n = 0;
        drawOrder[n][0] = 0;
        drawOrder[n][1] = 0;
        if (playerState[5] == 6) {
            drawOrder[n][2] = 268435455;
        } else {
            drawOrder[n][2] = playerState[1] * mapHeader[1][5] + playerState[3];
        }
        n++;
        if (missiles != null) {
            for (int i = 0; i < missiles.length; i++) {
                if (missiles[i][3] > 0) {
                    drawOrder[n][0] = 1;
                    drawOrder[n][1] = i;
                    // Missiles sort as if they sat at the bottom of their row, one row height
                    // past the row start.
                    drawOrder[n][2] = missiles[i][2] * mapHeader[1][5] + mapHeader[1][5];
                    n++;
                }
            }
        }
        for (int i = 0; i < this.monsters.size(); i++) {
            byte[] sprite = this.monsters.get(i);
            if (sprite[16] == 1) {
                drawOrder[n][0] = 2;
                drawOrder[n][1] = i;
                drawOrder[n][2] = sprite[2] * mapHeader[1][5] + sprite[4];
                n++;
            }
        }
        for (int i = 0; i < projectiles.size(); i++) {
            int[] actor = projectiles.get(i);
            if (actor[6] == 1) {
                drawOrder[n][0] = 3;
                drawOrder[n][1] = i;
                drawOrder[n][2] = actor[4];
                n++;
            }
        }
    }

    private void sortDrawOrder() {
        // This bubble sort is stable, so entries with equal keys keep their build order: player,
        // missiles, monsters, projectiles.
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

    private void loadDataTables() {
        byte[] data = new byte[1991];
        Resources.readResource(data, "data_init.data", 0);
        int[] pos = {0};
        sceneryLayout = Resources.readShortTable(data, sceneryLayout, pos);
        sceneryScroll = Resources.readShortTable(data, sceneryScroll, pos);
        playerFrames = Resources.readByteTable3(data, playerFrames, pos);
        itemFrames = Resources.readByteTable2(data, itemFrames, pos);
        dropCounts = Resources.readShortTable(data, dropCounts, pos);
        actionLimits = Resources.readByteTable2(data, actionLimits, pos);
        bombFrames = Resources.readByteTable2(data, bombFrames, pos);
        fireFrames = Resources.readByteTable2(data, fireFrames, pos);
        templates = Resources.readByteTable2(data, templates, pos);
        monsterFrames = Resources.readByteTable3(data, monsterFrames, pos);
        monsterScores = Resources.readShorts(data, monsterScores, pos);
        passableKinds = Resources.readByteTable3(data, passableKinds, pos);
        monsterSpeeds = Resources.readByteTable2(data, monsterSpeeds, pos);
        missileFrames = Resources.readBytes(data, missileFrames, pos);
        projectileFrames = Resources.readByteTable3(data, projectileFrames, pos);
        trajectories = Resources.readByteTable3(data, trajectories, pos);
        burstMarkFrames = Resources.readBytes(data, burstMarkFrames, pos);
        burstFrames = Resources.readByteTable3(data, burstFrames, pos);
        gameOverPath = Resources.readByteTable2(data, gameOverPath, pos);
    }

    private void advanceTutorialAnim() {
        if (tutorialAnim != null) {
            tutorialAnim[1]++;
            if (tutorialAnim[1] == itemFrames[tutorialAnim[0]].length) {
                tutorialAnim[1] = 0;
            }
        }
    }

    private void updateIndicators() {
        if (indicators != null) {
            int[][] links = {{14, 0, 19, 6}, {15, 1, 20, 7}, {16, 2, 17, 4}};
            for (int i = 0; i < indicators.length; i++) {
                indicators[i][0]++;
                indicators[i][3]++;
                if (indicators[i][0] == itemFrames[links[i][1]].length) {
                    indicators[i][0] = 0;
                }
                indicators[i][1] = playerState[links[i][0]];
                if (indicators[i][3] == itemFrames[links[i][3]].length) {
                    indicators[i][3] = 0;
                }
                indicators[i][4] = playerState[links[i][2]];
            }
        }
    }

    public void onPause() {
        if (gameState == 22 && eventFlags[0] == 0) {
            eventFlags[0] = 2;
            sound.stopPlayer();
            playerState[7] = -1;
            input.setPage(settings[5]);
        }
        input.clearKeys();
        input.flush();
    }

    public void onResume() {
        if (gameState == 22) {
            playerState[7] = -1;
        }
        if ((gameState != 22 || eventFlags[0] != 2) && settings != null) {
            sound.playCurrent(settings[0]);
        }
    }

    private void beginNewScreen() {
        screenImages = null;
        releaseMenu();
        releaseCache();
        promoImage = loadImage("new.png");
        counters[10] = 48;
        input.setPage(settings[5]);
        nextStage();
    }

    private void handleNewScreenInput(int[] keys) {
        if ((keys[0] & GameInput.keyMasks[7]) != 0 && counters[0] == counters[10]) {
            gameState = 11;
        }
    }

    private void advanceNewScreen() {
        if (counters[0] < counters[10]) {
            counters[0] += 2;
        }
    }

    private void drawNewScreen() {
        renderer.drawNewScreen(promoImage, settings, uiImages, screenImages);
    }

    // loads up to 20 images per call; counters[0] is the next image to load
    private void loadImageBatch() {
        for (int i = counters[0]; i < counters[10]; i++) {
            if (i < imageOffsets[imageOffsets.length - 1]) {
                images[i] = loadImage(imageOffsets[counters[1]] + counters[0], 0);
            } else {
                images[i] = loadImage(paletteImages[0][i - imageOffsets[imageOffsets.length - 1]], 1);
            }
            counters[0]++;
            // Stopping at every multiple of 20 spreads loading over several frames.
            // loadStep keeps calling until all counters[10] images are in.
            if (counters[0] % 20 == 0) {
                break;
            }
        }
    }

    private Image loadImage(int id, int variant) {
        try {
            int group = Resources.findSegment(imageOffsets, id);
            int indexInGroup = id - imageOffsets[group];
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
                    offset += groupOffsets[g][groupOffsets[g].length - 1] + 1;
                }
                imageGroupData[group] = new byte[groupOffsets[group][groupOffsets[group].length - 1]];
                Resources.readResource(imageGroupData[group], "image", offset + 2);
            }
            if (group >= 0) {
                Image image = createImage(imageGroupData[group], groupOffsets[group][indexInGroup],
                        groupOffsets[group][indexInGroup + 1] - groupOffsets[group][indexInGroup], id, variant);
                if (id == imageOffsets[group + 1] - 1) {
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
            Image image = Resources.cropImage(sheetImage, frameRects[group], indexInGroup * 4);
            if (id == imageOffsets[group + 1] - 1) {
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
        int paletteIndex = Resources.indexOfShort(paletteImages[0], id);
        // When the id is absent, indexOfShort is expected to return an index at or past the array
        // length. This check relies on that.
        if (paletteIndex < paletteImages[0].length && variant == 1) {
            short[] paletteOffsets = {0, 71, 142, 264, 386, 526};
            byte[] copy = new byte[length];
            System.arraycopy(data, offset, copy, 0, length);
            if (paletteData == null) {
                paletteData = new byte[paletteOffsets[paletteOffsets.length - 1]];
                Resources.readResource(paletteData, "color.date", 1);
            }
            System.arraycopy(paletteData, paletteOffsets[paletteIndex] + 4, copy, 41,
                    paletteOffsets[paletteIndex + 1] - paletteOffsets[paletteIndex] - 4);
            paletteData = null;
            return Image.createImage(copy, 0, copy.length);
        }
        return Image.createImage(data, offset, length);
    }

    private Image getImage(int id) {
        int paletteIndex = Resources.indexOfShort(paletteImages[0], id);
        // The variant is used only when the current mapped level matches this image's entry in
        // the second row. Otherwise the plain image is returned.
        if (paletteIndex < paletteImages[0].length && paletteImages[1][paletteIndex] == toMappedLevel(actionTable[1][2])) {
            return this.images[imageOffsets[imageOffsets.length - 1] + paletteIndex];
        }
        return this.images[id];
    }

    private void beginImageLoading() {
        releaseCache();
        releaseLevel();
        counters[1] = 0;
        counters[0] = 0;
        counters[10] = imageOffsets[imageOffsets.length - 1] + paletteImages[0].length;
        images = new Image[counters[10]];
        nextStage();
    }

    // Drops main-menu assets that loadMenuAssets (state 11) builds again.
    private void releaseMenu() {
        helpText = null;
        aboutText = null;
        recordSlots = null;
        digitImages = null;
        itemImages = null;
    }

    // Drops the archive and palette buffers and the map packs; the image cache stays.
    private void releaseCache() {
        for (int g = 0; g < imageGroupData.length; g++) {
            imageGroupData[g] = null;
        }
        paletteData = null;
        sheetImage = null;
        mapPacks[0] = null;
        mapPacks[1] = null;
    }

    // Drops the level data, as beginLevelLoad() does, without touching the counters, the events, the
    // position record, the state or the keys.
    private void releaseLevel() {
        monsterImages = null;
        bossImages = null;
        hazardImages = null;
        levelIcons = null;
        sceneryImages = null;
        storyText = null;
        mapHeader = null;
        tileAttributes = null;
        cellTypes = null;
        blockedGrid = null;
        boardDirty = null;
        bombs = null;
        monsters = null;
        fireGrid = null;
        projectiles = null;
        items = null;
        carts = null;
        wind = null;
        windParticles = null;
        missiles = null;
        bombSpawners = null;
        bossBurst = null;
        burstMarks = null;
        levelRules = null;
        tutorial = null;
        tutorialAnim = null;
        bossText = null;
        stageInfo = null;
        drawOrder = null;
    }

    private void loadStep() {
        loadImageBatch();
        if (counters[0] == counters[10]) {
            nextStage();
        }
    }

    private void drawImageLoading() {
        renderer.drawImageLoading(screenImages);
    }

    private void nextStage() {
        gameState++;
    }

    private void openStore() {
        store = new RecordFile("pock_pock_hot_sms_buy");
        if (store.getRecordCount() == 0) {
            byte[] slots = {7};
            store.addRecord(slots, 0, slots.length);
            byte[] bought = {0, 0};
            store.addRecord(bought, 0, bought.length);
        }
        buffer = store.subReader(1);
        cellFlags3 = store.subReader(2);
        store.close();
    }

    public void consumePurchase() {
        buffer[bufferPos] = 0;
        store.setRecord(1, buffer, 0, buffer.length);
        store.close();
        saveStats(0);
    }

    public void markBought() {
        cellFlags3[currentCell] = 1;
        store.setRecord(2, cellFlags3, 0, cellFlags3.length);
        store.close();
    }

    public void restoreState() {
        if (savedStats != null) {
            for (int i = 0; i < statGroups.length; i++) {
                for (int j = 0; j < statGroups[i].length; j++) {
                    playerState[actionLimits[statGroups[i][j]][1]] = (byte) savedStats[i * statGroups[i].length + j];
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
                    if (playerState[actionLimits[statGroups[i][j]][1]] >= actionLimits[statGroups[i][j]][0]) {
                        j++;
                        continue;
                    }
                    System.out.println(new StringBuffer().append("t").append(actionLimits[statGroups[i][j]][1]).toString());
                    playerState[actionLimits[statGroups[i][j]][1]]++;
                    if (statGroups[i][j] == 1) {
                        playerState[12]++;
                    }
                    break;
                }
            }
            saveStats(0);
            byte[] saved = new byte[21];
            System.arraycopy(playerState, 0, saved, 0, saved.length);
            writeRecord(2 + currentCell * 5 + 5, Resources.prefixLength(saved));
        }
    }

    public void saveStats(int mode) {
        if (mode == 1) {
            playerState[10] += 3;
            savedStats = new int[6];
            int n = 0;
            for (int i = 0; i < statGroups.length; i++) {
                for (int j = 0; j < statGroups[i].length; j++) {
                    savedStats[n++] = playerState[actionLimits[statGroups[i][j]][1]];
                }
            }
            dirty = false;
            byte[] saved = new byte[21];
            System.arraycopy(playerState, 0, saved, 0, saved.length);
            writeRecord(2 + currentCell * 5 + 5, Resources.prefixLength(saved));
            // the saved record keeps the old values; in memory the stats go to their limits
            for (int i = 0; i < statGroups.length; i++) {
                for (int j = 0; j < statGroups[i].length; j++) {
                    playerState[actionLimits[statGroups[i][j]][1]] = actionLimits[statGroups[i][j]][0];
                }
            }
            return;
        }
        if (mode == 0) {
            playerState[10]++;
            dirty = false;
            byte[] saved = new byte[21];
            System.arraycopy(playerState, 0, saved, 0, saved.length);
            writeRecord(2 + currentCell * 5 + 5, Resources.prefixLength(saved));
        }
    }
}
