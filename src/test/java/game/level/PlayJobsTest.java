/*
 * Plays the game in the emulator by key presses through slot choice, the world map, levels, pause
 * and shop panels, purchases and the tutorial, then checks game fields and save records. Slot 0
 * lives in records 3 to 7, and records 8 to 12 hold the new-game copies. Helpers such as
 * savedOnClearedNode rewrite those records before a slot is continued, so each test starts on a
 * known map spot. The helpers are chained in order: chooseSlot, waitMapPhase, map keys, then
 * waitStagePrompt, as enterLevelToTheRight does. XConnection.setPaid sets the billing answer, and
 * quit resets it after each test.
 */
package game.level;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.data.Resources;
import emulator.InEmulator;
import unnamed.XConnection;

/** From the save slots through the world map into the levels, and the music. */
@RunWith(InEmulator.class)
public class PlayJobsTest {

    /**
     * Billing goes back to unpaid, so a test that paid leaves no paid answer for the next test.
     */
    @After
    public void quit() {
        XConnection.setPaid(false);
        stop();
    }

    /** Opens "开始游戏" and chooses slot 0 with the given action (0 continue, 1 clear, 2 cancel). */
    static void chooseSlot(int action) throws Exception {
        openMenuItem(1);
        waitState(16);
        slotAction(action);
    }

    /**
     * Confirms, waits for counter 0 to reach 2, then presses Down action times before confirming
     * again, so action picks an item by its position from the top.
     */
    static void slotAction(int action) throws Exception {
        key(LEFT_SOFT);
        waitCounter(0, 2);
        keys(DOWN, action);
        key(LEFT_SOFT);
    }

    @Test
    public void clearingAnOccupiedSlotResetsTheWholeSlot() throws Exception {
        toMainMenu(false);
        // Byte 0 marks the slot in use, and bytes 1 and 2 are what slotInfo[0] shows, checked
        // below as progress and cards.
        setRecord(3, new byte[] {2, 5, 3});
        byte[] map = record(4);
        map[10] = -1;
        setRecord(4, map);
        byte[] cards = record(5);
        cards[1] = -4;
        setRecord(5, cards);
        // Read as a count of 2 and two rows of length 3, each {column, row, level code}: the
        // previous and the current position, the same pair actionTable holds.
        setRecord(6, new byte[] {2, 3, 1, 3, -1, 3, 3, 3, 2});
        byte[] player = record(7);
        // Byte 11 is the stored lives count, which the gate test checks against playerState[10].
        player[11] = 9;
        setRecord(7, player);
        openMenuItem(1);
        waitState(16);
        assertArrayEquals("progress and cards", new byte[] {5, 3}, game().slotInfo[0]);
        key(RIGHT_SOFT);
        waitState(12);
        waitMenuReady();
        chooseSlot(2);
        // Cancel leaves the slot screen open with counter 2 at 0.
        assertEquals("cancel goes back to the slot choice", 16, game().gameState);
        assertEquals(0, counters()[2]);
        // Clear takes one Down press and starts a new game from the slot screen, which is still
        // open.
        slotAction(1);
        waitState(18);
        // Each record 3 to 7 must now equal record id + 5; for example record 4 must equal record
        // 9.
        for (int id = 3; id <= 7; id++) {
            assertArrayEquals("record " + id + " is the new game's", record(id + 5), record(id));
        }
        assertEquals(0, game().slotInfo[0][0]);
    }

    /** Marks slot 0 in use with the player on the cleared tutorial node (column 1, row 3). */
    static void savedOnClearedTutorial() throws Exception {
        setRecord(3, new byte[] {2, 1, 0});
        savedOnClearedNode(1, 1);
    }

    /** Marks the level's node on row 3 of the map cleared and puts the player on it. */
    static void savedOnClearedNode(int column, int level) throws Exception {
        byte[] map = record(4);
        // Row r, column c of the map is byte 1 + r * 18 + 1 + c, so column 1 on row 3 is byte 57.
        // A cleared node holds the negated level.
        map[1 + 3 * 18 + 1 + column] = (byte) -level;
        setRecord(4, map);
        setRecord(6, new byte[] {2, 3, (byte) column, 3, (byte) -level, 3, (byte) column, 3, (byte) -level});
    }

    /** The world-map position: row 0 the previous, row 1 the current {column, row, level code}. */
    static byte[][] actionTable() throws Exception {
        return (byte[][]) get(game(), "actionTable");
    }

    static void waitMapPhase() throws Exception {
        // Map keys are sent only after both waits: state 18, then counter 0 at 12.
        waitState(18);
        waitCounter(0, 12);
    }

    @Test
    public void worldMapMovesBetweenLevelsEntersOneAndGoesBack() throws Exception {
        toMainMenu(false);
        savedOnClearedTutorial();
        chooseSlot(0);
        waitMapPhase();
        key(UP);
        // Column 1 has no path upwards, so the column stays 1.
        assertEquals("no path upwards", 1, actionTable()[1][0]);
        key(RIGHT);
        // Right moves two columns to level 2's node, whose code is positive because it is not
        // cleared.
        assertArrayEquals("on level 2", new byte[] {3, 3, 2}, actionTable()[1]);
        assertEquals("its prompt", 1, counters()[2]);
        key(RIGHT_SOFT);
        // Cancel returns to the previous position, the cleared tutorial node with code -1.
        assertArrayEquals("cancel steps back", new byte[] {1, 3, -1}, actionTable()[1]);
        // A second cancel and then a confirm lead back to the main menu, state 12.
        key(RIGHT_SOFT);
        key(LEFT_SOFT);
        waitState(12);
        waitMenuReady();
        chooseSlot(0);
        waitMapPhase();
        key(RIGHT);
        key(LEFT_SOFT);
        waitStagePrompt();
        // The level code taken from the map maps to level 2, and its stage info equals the
        // 0stageInf strings.
        assertEquals(2, game().toMappedLevel(actionTable()[1][2]));
        assertArrayEquals(Resources.loadStrings("0stageInf"), game().stageInfo);
    }

    /** Continues slot 0 from the cleared tutorial node into level 2, up to the moment play starts. */
    static void playLevel2() throws Exception {
        // true answers the opening question with music on; the music test finds no player after
        // false.
        toMainMenu(true);
        savedOnClearedTutorial();
        enterLevelToTheRight();
    }

    /** Continues slot 0 and plays the level right of the saved map position. */
    static void enterLevelToTheRight() throws Exception {
        chooseSlot(0);
        waitMapPhase();
        key(RIGHT);
        key(LEFT_SOFT);
        waitStagePrompt();
        key(LEFT_SOFT);
        waitState(22);
    }

    /** Waits until a level's stage prompt (state 21) is loaded and takes its key. */
    static void waitStagePrompt() throws Exception {
        waitState(21);
        waitCounter(0, 0);
        waitCounter(1, 1);
    }

    /**
     * Waits until a player other than previous plays the track, and gives the level its volume
     * control was set to.
     */
    static int playingVolume(int track, Player previous) throws Exception {
        // Polls every 20 ms, and the assert comes before each sleep, so the last check runs at t =
        // 9980. A player equal to previous is not accepted.
        for (int t = 0; ; t += 20) {
            Player player = MusicPlayer.player;
            // The player must be in the STARTED state, not just created, before its volume is
            // read.
            if (game().sound.track == track && player != null && player != previous && player.getState() == Player.STARTED) {
                return ((VolumeControl) player.getControl("VolumeControl")).getLevel();
            }
            assertTrue("track " + track + " does not play", t < 10000);
            Thread.sleep(20);
        }
    }

    @Test
    public void musicPlaysEachScreensTrackAtTheSetVolumeOnlyWhenOn() throws Exception {
        toMainMenu(false);
        assertNull("music off: none plays", MusicPlayer.player);
        toMainMenu(true);
        assertEquals("the menu's track at volume 3", 60, playingVolume(0, null));
        savedOnClearedTutorial();
        enterLevelToTheRight();
        assertEquals("level 2's track, of a level with an exit", 60, playingVolume(2, null));
    }

    @Test
    public void pauseMenuAndHidingThePhoneStopAndResumeTheGame() throws Exception {
        playLevel2();
        key(LEFT_SOFT);
        // eventFlags[0] shows the panel: 0 in play and 1 the pause menu.
        assertEquals("pause menu", 1, game().eventFlags[0]);
        key(LEFT_SOFT);
        assertEquals("continue", 0, game().eventFlags[0]);
        hide(true);
        // Hiding drops the music player and sets eventFlags[0] to 2, the value the shop test reads
        // as the shop panel.
        assertNull("hidden: the music stops", MusicPlayer.player);
        assertEquals(2, game().eventFlags[0]);
        hide(false);
        // Showing the phone again does not start the music; the right soft key does.
        assertNull("still paused", MusicPlayer.player);
        key(RIGHT_SOFT);
        playingVolume(2, null);
        key(LEFT_SOFT);
        // Three Down presses land on item 4, not 3, because the hidden replay item is skipped.
        keys(DOWN, 3);
        assertEquals("the hidden replay item is skipped", 4, game().menuCursor[0]);
        key(LEFT_SOFT);
        waitState(12);
    }

    /** Confirms the open purchase dialog and waits for the billing answer: 2 failed, 3 paid. */
    static int confirmPurchase() throws Exception {
        // A dialog must already be open; the left soft key sends the purchase.
        assertTrue(game().canvas.isBusy());
        key(LEFT_SOFT);
        // While step is 1 the answer is pending; polls every 50 ms for up to 10 seconds. There is
        // no assert on timeout, so the step is returned as it is and the caller's assertEquals
        // decides.
        for (int t = 0; game().canvas.step == 1 && t < 10000; t += 50) {
            Thread.sleep(50);
        }
        return game().canvas.step;
    }

    @Test
    public void levelGateAfterLevelSevenAsksBillingAndOpensOnlyWhenPaid() throws Exception {
        toMainMenu(false);
        savedOnClearedTutorial();
        // Replaces the position that savedOnClearedTutorial wrote with cleared level 6 at column
        // 11; the tutorial node stays cleared in the map record.
        savedOnClearedNode(11, 6);
        chooseSlot(0);
        waitMapPhase();
        // Right from level 6 opens the level purchase dialog, kind 0, and the player does not
        // move.
        key(RIGHT);
        assertEquals("level purchase", 0, game().canvas.kind);
        assertEquals("not paid", 2, confirmPurchase());
        key(RIGHT_SOFT);
        assertFalse(game().canvas.isBusy());
        // Unpaid, buffer[0] stays 7 and the player stays on level 6's node.
        assertEquals(7, game().buffer[0]);
        int lives = game().playerState[10];
        assertArrayEquals(new byte[] {11, 3, -6}, actionTable()[1]);
        XConnection.setPaid(true);
        key(RIGHT);
        assertEquals(3, confirmPurchase());
        assertEquals("the gate is open", 0, game().buffer[0]);
        // Record 1 of the purchase store holds 0 once the gate is open, which keeps it open
        // outside the game fields.
        RecordStore bought = RecordStore.openRecordStore("pock_pock_hot_sms_buy", false);
        assertArrayEquals("and stays open", new byte[] {0}, bought.getRecord(1));
        bought.closeRecordStore();
        // Paying also adds a life, both in playerState[10] and in byte 11 of record 7.
        assertEquals("with a life on top", lives + 1, game().playerState[10]);
        assertEquals(lives + 1, record(7)[11]);
        key(RIGHT_SOFT);
        key(RIGHT);
        // Right now passes the gate to level 7 at column 13.
        assertArrayEquals(new byte[] {13, 3, 7}, actionTable()[1]);
    }

    /** Layer-1 record type at a cell of the level, -1 where the cell is empty. */
    static int typeAt(int x, int y) {
        // Row-major index with mapHeader[1][2] as the row width; the type is the first of the
        // record's 4 bytes in tileAttributes[1]. With a width of 15, cell (2, 1) is entry 17.
        int record = game().cellTypes[1][y * game().mapHeader[1][2] + x];
        return record < 0 ? -1 : game().tileAttributes[1][record * 4];
    }

    /** Puts the player into a cell, as if walked there. */
    static void placePlayer(int x, int y) {
        byte[] p = game().playerState;
        // The same anchor as in PathFinderTest: the column, and the row below the cell, so cell
        // (13, 11) is stored as 13, 12.
        p[0] = (byte) x;
        p[1] = (byte) (y + 1);
        p[2] = 8;
        p[3] = 0;
    }

    static void waitFor(ActorList list, int size) throws Exception {
        // Polls every 50 ms and fails after 10 seconds.
        for (int t = 0; list.size() != size; t += 50) {
            assertTrue("list size " + size + " not reached", t < 10000);
            Thread.sleep(50);
        }
    }

    @Test
    public void levelPlaysMovesBombsBreakBlocksFireCostsLifeAndExitWins() throws Exception {
        playLevel2();
        int time = game().levelRules[1];
        // Cloned because the loop below reads monsters.get(0) again and again and relies on the
        // game changing that array in place; bytes 1 to 4 are compared with this copy for up to 3
        // seconds.
        byte[] monster = game().monsters.get(0).clone();
        hold(RIGHT, 700);
        assertTrue("the player walked right", game().playerState[0] > 1);
        assertTrue("the timer runs", game().levelRules[1] < time);
        byte[] moved = game().monsters.get(0);
        for (int t = 0; moved[1] == monster[1] && moved[2] == monster[2] && moved[3] == monster[3] && moved[4] == monster[4]; t += 50) {
            assertTrue("monsters walk", t < 3000);
            Thread.sleep(50);
        }
        int sx = 0, sy = 0;
        // Finds the first soft block, type 9, that has an empty cell to its left, over rows 1 to
        // 11 and columns 2 to 13. sx == 0 ends both loops, since a hit never has x = 0.
        for (int y = 1; y < 12 && sx == 0; y++) {
            for (int x = 2; x < 14 && sx == 0; x++) {
                if (typeAt(x, y) == 9 && typeAt(x - 1, y) == -1) {
                    sx = x;
                    sy = y;
                }
            }
        }
        // Standing beside the block puts the player in the bomb's fire as well, which costs the
        // life checked below.
        placePlayer(sx - 1, sy);
        int lives = game().playerState[10];
        key('5');
        assertEquals("a bomb lies", 1, game().bombs.size());
        waitFor(game().bombs, 0);
        for (int t = 0; typeAt(sx, sy) != -1; t += 50) {
            assertTrue("the fire breaks the soft block", t < 5000);
            Thread.sleep(50);
        }
        // There is no assert inside this loop; the lives count is checked once afterwards, at most
        // 5 seconds later.
        for (int t = 0; game().playerState[10] == lives && t < 5000; t += 50) {
            Thread.sleep(50);
        }
        assertEquals("the fire cost a life", lives - 1, game().playerState[10]);
        // Waits up to 10 seconds for playerState[5] to drop back to 0, which the test takes as the
        // player coming back.
        for (int t = 0; game().playerState[5] != 0; t += 50) {
            assertTrue("the player comes back", t < 10000);
            Thread.sleep(50);
        }
        // Cell (13, 11) is the exit; states 23 and then 24 follow.
        placePlayer(13, 11);
        waitState(23);
        waitState(24);
        // Row 3, column 3 is byte 1 + 54 + 1 + 3 = 59, which now holds -2.
        assertEquals("level 2 is cleared on the map", -2, record(4)[1 + 3 * 18 + 1 + 3]);
        assertEquals("one more level cleared", 2, record(3)[1]);
    }

    @Test
    public void noLivesLeftOffersLivesThenGameOverResultsNameEntryAndRanking() throws Exception {
        toMainMenu(false);
        savedOnClearedTutorial();
        byte[] player = record(7);
        // One life in the saved player record. The game is restarted after this write, and the
        // opening answered with music off, before the slot is continued.
        player[11] = 1;
        setRecord(7, player);
        restart();
        answerOpening(false);
        enterLevelToTheRight();
        // The bomb dropped at the start is left to go off; with one life, its fire brings up the
        // lives offer.
        key('5');
        for (int t = 0; !game().canvas.isBusy(); t += 50) {
            assertTrue("no offer of lives", t < 10000);
            Thread.sleep(50);
        }
        assertEquals("lives offer", 3, game().canvas.kind);
        assertEquals("not paid", 2, confirmPurchase());
        key(RIGHT_SOFT);
        // Unpaid, no life is added, so lives stay 0 and play goes on to game over, state 26.
        assertEquals("no life granted", 0, game().playerState[10]);
        waitState(26);
        waitCounter(0, 4);
        waitCounter(5, 6);
        key(LEFT_SOFT);
        waitCounter(9, 0);
        waitCounter(4, 1);
        key(LEFT_SOFT);
        assertEquals("name entry", 1, counters()[9]);
        key(DOWN);
        key(RIGHT);
        keys(UP, 2);
        key(LEFT_SOFT);
        waitCounter(9, 2);
        // Record 2 is read as a table of ranking rows of 7 bytes: three entered bytes, then the
        // score as an int at offset 3.
        byte[][] saved = Resources.readByteTable2(record(2), null, new int[] {0});
        assertArrayEquals(new byte[] {1, 25, 0}, new byte[] {saved[0][0], saved[0][1], saved[0][2]});
        assertTrue("the first game's score enters", Resources.readInt(saved[0], 3) > 0);
        // Rows 1 to 4 stay all zero because this is the first score saved.
        for (int i = 1; i < 5; i++) {
            assertArrayEquals("the first save's empty entries", new byte[7], saved[i]);
        }
        key(RIGHT_SOFT);
        waitState(12);
    }

    @Test
    public void shopPanelOffersFinderAndUpgradesGrantedOnlyWhenPaid() throws Exception {
        playLevel2();
        key(RIGHT_SOFT);
        assertEquals("shop panel", 2, game().eventFlags[0]);
        assertNull("its music stops", MusicPlayer.player);
        // Cloned so bytes 14 to 20 can be compared after the unpaid purchase and again after the
        // paid one.
        byte[] stats = game().playerState.clone();
        key(LEFT_SOFT);
        assertEquals("treasure finder", 2, game().canvas.kind);
        // canvas.value is the item offered: 0 the finder, 1 the upgrades.
        assertEquals(0, game().canvas.value);
        assertEquals(2, confirmPurchase());
        key(RIGHT_SOFT);
        // cellFlags3 at the current cell records the finder as bought there.
        assertEquals("not bought", 0, game().cellFlags3[game().currentCell]);
        key(DOWN);
        key(LEFT_SOFT);
        assertEquals("upgrades", 1, game().canvas.value);
        assertEquals(2, confirmPurchase());
        key(RIGHT_SOFT);
        for (int i = 14; i <= 20; i++) {
            assertEquals("stat " + i, stats[i], game().playerState[i]);
        }
        XConnection.setPaid(true);
        // The cursor is still on the upgrades, so with billing now paid this buys them.
        key(LEFT_SOFT);
        assertEquals(3, confirmPurchase());
        key(RIGHT_SOFT);
        for (int i = 14; i <= 16; i++) {
            // Stats 14, 15 and 16 each go up by one; 17 to 20 are not checked after paying.
            assertEquals("speed, bombs and fire raised: stat " + i, stats[i] + 1, game().playerState[i]);
        }
        key(UP);
        key(LEFT_SOFT);
        assertEquals(3, confirmPurchase());
        key(RIGHT_SOFT);
        assertEquals("the finder is bought", 1, game().cellFlags3[game().currentCell]);
        RecordStore bought = RecordStore.openRecordStore("pock_pock_hot_sms_buy", false);
        // Record 2 of the purchase store holds the finder purchase as {1, 0}.
        assertArrayEquals(new byte[] {1, 0}, bought.getRecord(2));
        bought.closeRecordStore();
        key(LEFT_SOFT);
        assertFalse("and no longer offered", game().canvas.isBusy());
        // Fire at 3 and remote at 1 count as full, yet the upgrades are still offered because
        // bombs can grow.
        game().playerState[16] = 3;
        game().playerState[17] = 1;
        key(DOWN);
        key(LEFT_SOFT);
        assertTrue("fire and remote full, bombs still grow: upgrades offered", game().canvas.isBusy());
        key(RIGHT_SOFT);
        // The second cancel closes the panel, so play resumes with eventFlags[0] at 0 and track 2
        // playing again.
        key(RIGHT_SOFT);
        assertEquals(0, game().eventFlags[0]);
        playingVolume(2, null);
    }

    @Test
    public void tutorialTextsStepOnAsThePlayerDoesEachAskedMove() throws Exception {
        toMainMenu(false);
        // A new game: one confirm on the slot screen with no Down presses, unlike chooseSlot.
        openMenuItem(1);
        waitState(16);
        key(LEFT_SOFT);
        waitState(18);
        // Pages through the story with the 5 key and fails after 30 presses.
        for (int i = 0; game().gameState == 18; i++) {
            assertTrue("the story ends", i < 30);
            key('5');
        }
        waitStagePrompt();
        key(LEFT_SOFT);
        waitState(22);
        SequenceTracker tutorial = game().tutorial;
        assertArrayEquals(Resources.loadStrings("0teach0"), tutorial.getStrings());
        // Step 0 moves on with 5; holding Down for 300 ms does not count as the Up move asked for.
        key('5');
        assertEquals(1, tutorial.getIndex());
        hold(DOWN, 300);
        assertEquals("the asked move is up", 1, tutorial.getIndex());
        // Each move takes two steps, the hold and then the release, so the index goes 3, 5, 7, 9.
        int[] moves = {UP, DOWN, LEFT, RIGHT};
        for (int i = 0; i < moves.length; i++) {
            hold(moves[i], 300);
            assertEquals(3 + 2 * i, tutorial.getIndex());
        }
        key('5');
        // Keys 5, 1 and 7 teach bomb, water and remote in that order, steps 9 to 12.
        key('1');
        key('7');
        assertEquals("bomb, water and remote taught", 12, tutorial.getIndex());
        // Pages the rest with 5 until play ends, failing after 40 presses; once done the game goes
        // to state 17.
        for (int i = 0; game().gameState == 22; i++) {
            assertTrue("the tutorial ends", i < 40);
            key('5');
        }
        assertTrue(tutorial.isDone());
        waitState(17);
    }

    /** Drops a bomb beside the cell (x, y) from a free neighbour, then waits until its fire is out. */
    static void bombNextTo(int x, int y) throws Exception {
        int[][] sides = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        int i = 0;
        // Tries left, right, up and down in that order and uses the first empty neighbour.
        while (typeAt(x + sides[i][0], y + sides[i][1]) != -1) {
            i++;
        }
        placePlayer(x + sides[i][0], y + sides[i][1]);
        key('5');
        waitFor(game().bombs, 0);
        // Returns only once the block's cell is empty and no fire burns anywhere, waiting up to 10
        // seconds.
        for (int t = 0; typeAt(x, y) != -1 || burning(); t += 50) {
            assertTrue("the fire breaks the block and burns out", t < 10000);
            Thread.sleep(50);
        }
    }

    /** True while fire burns in a cell of the level. */
    static boolean burning() {
        byte[][][] fire = game().fireGrid;
        for (int y = 0; y < fire.length; y++) {
            for (int x = 0; x < fire[y].length; x++) {
                // Byte 0 of a fire cell is negative where nothing burns.
                if (fire[y][x][0] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void tenthCardOpensTheHiddenLevelWhoseBossShowsItsTextWhenItFalls() throws Exception {
        toMainMenu(false);
        savedOnClearedTutorial();
        savedOnClearedNode(9, 5);
        // Card record with a count of 10; byte 1 holds -4 here, and the game's cards[1] turns -6
        // when this level's card is found below.
        setRecord(5, new byte[] {10, -4, 6, -10, -14, -16, -20, -24, -28, -32, -36});
        enterLevelToTheRight();
        // Monster 1 is the chaser, type 4; its byte 18 stays -1 until it has a path to the player.
        byte[] chaser = game().monsters.get(1);
        assertEquals(4, chaser[0]);
        placePlayer(1, 7);
        for (int t = 0; chaser[18] == -1; t += 20) {
            assertTrue("the chaser plans a path to the player", t < 10000);
            Thread.sleep(20);
        }
        // Breaking the block at (7, 6) uncovers the card, which is taken by standing on that cell.
        bombNextTo(7, 6);
        placePlayer(7, 6);
        for (int t = 0; ((byte[]) get(game(), "cards"))[1] != -6; t += 20) {
            assertTrue("the card is found", t < 5000);
            Thread.sleep(20);
        }
        placePlayer(13, 11);
        waitState(24);
        assertEquals("ten cards", 10, record(3)[2]);
        // Map row 1, column 1 is byte 1 + 18 + 1 + 1 = 21, expected to hold 120 once the hidden
        // level is open.
        assertEquals("the hidden level is open", 120, record(4)[1 + 18 + 1 + 1]);
        waitCounter(4, 1);
        key(LEFT_SOFT);
        waitMapPhase();
        key(RIGHT_SOFT);
        key(LEFT_SOFT);
        waitState(12);
        waitMenuReady();
        // Back on the tutorial node at column 1, row 3, from which Up now has a path, the hidden
        // level.
        setRecord(6, new byte[] {2, 3, 1, 3, -1, 3, 1, 3, -1});
        chooseSlot(0);
        waitMapPhase();
        key(UP);
        key(LEFT_SOFT);
        waitStagePrompt();
        assertArrayEquals(Resources.loadStrings("0bossdie0"), game().bossText);
        key(LEFT_SOFT);
        waitState(22);
        assertEquals("the boss", 12, game().monsters.get(0)[0]);
        // Waits up to 30 seconds for events[0] to reach 1; on each pass with no bomb down, it
        // drops one at (3, 1) and moves the player to (1, 3).
        for (int t = 0; game().events[0] != 1; t += 20) {
            assertTrue("the boss falls", t < 30000);
            if (game().bombs.size() == 0) {
                placePlayer(3, 1);
                key('5');
                placePlayer(1, 3);
            }
            // While the first monster's byte 6 is not -1, its bytes 1 to 4 are set to 4, 2, 8, 0,
            // the values placePlayer writes for cell (4, 1), next to the bomb at (3, 1).
            if (game().monsters.size() > 0 && game().monsters.first()[6] != -1) {
                byte[] unit = game().monsters.first();
                unit[1] = 4;
                unit[2] = 2;
                unit[3] = 8;
                unit[4] = 0;
            }
            Thread.sleep(20);
        }
        waitCounter(4, 8);
        // One 5 press per boss text line pages through the text, raising counter 4 from 8 by the
        // number of lines.
        keys('5', game().bossText.length);
        assertEquals("its text is paged through", 8 + game().bossText.length, counters()[4]);
        waitState(23);
    }
}
