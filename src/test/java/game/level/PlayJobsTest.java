package game.level;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.data.Resources;
import emulator.InEmulator;
import unnamed.XConnection;

/** Jobs 8 to 15: from the save slots through the world map into the levels. */
@RunWith(InEmulator.class)
public class PlayJobsTest {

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

    static void slotAction(int action) throws Exception {
        key(LEFT_SOFT);
        while (counters()[0] != counters()[10]) {
            Thread.sleep(20);
        }
        keys(DOWN, action);
        key(LEFT_SOFT);
    }

    @Test
    public void clearingAnOccupiedSlotResetsTheWholeSlot() throws Exception {
        toMainMenu(false);
        setRecord(3, new byte[] {2, 5, 3});
        byte[] map = record(4);
        map[10] = -1;
        setRecord(4, map);
        byte[] player = record(7);
        player[11] = 9;
        setRecord(7, player);
        openMenuItem(1);
        waitState(16);
        assertArrayEquals("progress and cards", new byte[] {5, 3}, game().slotInfo[0]);
        key(RIGHT_SOFT);
        waitState(12);
        waitMenuReady();
        chooseSlot(2);
        assertEquals("cancel goes back to the slot choice", 16, game().endState);
        assertEquals(0, counters()[2]);
        slotAction(1);
        waitState(18);
        for (int id = 3; id <= 7; id++) {
            assertArrayEquals("record " + id + " is the new game's", record(id + 5), record(id));
        }
        assertEquals(0, game().slotInfo[0][0]);
    }

    /** Marks slot 0 in use with the player on the cleared tutorial node (column 1, row 3). */
    static void savedOnClearedTutorial() throws Exception {
        setRecord(3, new byte[] {2, 1, 0});
        byte[] map = record(4);
        map[1 + 3 * 18 + 1 + 1] = -1;
        setRecord(4, map);
        setRecord(6, new byte[] {2, 3, 1, 3, -1, 3, 1, 3, -1});
    }

    /** The world-map position: row 0 the previous, row 1 the current {column, row, level code}. */
    static byte[][] actionTable() throws Exception {
        return (byte[][]) get(game(), "actionTable");
    }

    static void waitMapPhase() throws Exception {
        waitState(18);
        while (counters()[0] != 12) {
            Thread.sleep(20);
        }
    }

    @Test
    public void worldMapMovesBetweenLevelsEntersOneAndGoesBack() throws Exception {
        toMainMenu(false);
        savedOnClearedTutorial();
        chooseSlot(0);
        waitMapPhase();
        key(UP);
        assertEquals("no path upwards", 1, actionTable()[1][0]);
        key(RIGHT);
        assertArrayEquals("on level 2", new byte[] {3, 3, 2}, actionTable()[1]);
        assertEquals("its prompt", 1, counters()[2]);
        key(RIGHT_SOFT);
        assertArrayEquals("cancel steps back", new byte[] {1, 3, -1}, actionTable()[1]);
        key(RIGHT_SOFT);
        key(LEFT_SOFT);
        waitState(12);
        waitMenuReady();
        chooseSlot(0);
        waitMapPhase();
        key(RIGHT);
        key(LEFT_SOFT);
        waitState(21);
        Thread.sleep(300);
        assertEquals(2, game().toMappedLevel(actionTable()[1][2]));
        assertArrayEquals(Resources.loadStrings("0stageInf"), game().hints);
    }

    /** Continues slot 0 from the cleared tutorial node into level 2, up to the moment play starts. */
    static void playLevel2() throws Exception {
        toMainMenu(true);
        savedOnClearedTutorial();
        chooseSlot(0);
        waitMapPhase();
        key(RIGHT);
        key(LEFT_SOFT);
        waitState(21);
        Thread.sleep(300);
        key(LEFT_SOFT);
        waitState(22);
    }

    @Test
    public void pauseMenuAndHidingThePhoneStopAndResumeTheGame() throws Exception {
        playLevel2();
        key(LEFT_SOFT);
        assertEquals("pause menu", 1, game().eventFlags[0]);
        key(LEFT_SOFT);
        assertEquals("continue", 0, game().eventFlags[0]);
        hide(true);
        assertNull("hidden: the music stops", MusicPlayer.player);
        assertEquals(2, game().eventFlags[0]);
        hide(false);
        assertNull("still paused", MusicPlayer.player);
        key(RIGHT_SOFT);
        assertNotNull("play resumes with its music", MusicPlayer.player);
        key(LEFT_SOFT);
        keys(DOWN, 3);
        assertEquals("the hidden replay item is skipped", 4, game().menuCursor[0]);
        key(LEFT_SOFT);
        waitState(12);
    }

    /** Confirms the open purchase dialog and waits for the billing answer: 2 failed, 3 paid. */
    static int confirmPurchase() throws Exception {
        assertTrue(game().canvas.isBusy());
        key(LEFT_SOFT);
        for (int t = 0; game().canvas.step == 1 && t < 10000; t += 50) {
            Thread.sleep(50);
        }
        return game().canvas.step;
    }

    @Test
    public void levelGateAfterLevelSevenAsksBillingAndOpensOnlyWhenPaid() throws Exception {
        toMainMenu(false);
        savedOnClearedTutorial();
        byte[] map = record(4);
        map[1 + 3 * 18 + 1 + 11] = -6;
        setRecord(4, map);
        setRecord(6, new byte[] {2, 3, 11, 3, -6, 3, 11, 3, -6});
        chooseSlot(0);
        waitMapPhase();
        key(UP);
        assertEquals("level purchase", 0, game().canvas.kind);
        assertEquals("not paid", 2, confirmPurchase());
        key(RIGHT_SOFT);
        assertFalse(game().canvas.isBusy());
        assertEquals(7, game().buffer[0]);
        assertArrayEquals(new byte[] {11, 3, -6}, actionTable()[1]);
        XConnection.setPaid(true);
        key(UP);
        assertEquals(3, confirmPurchase());
        assertEquals("the gate is open", 0, game().buffer[0]);
        key(RIGHT_SOFT);
        key(UP);
        assertArrayEquals(new byte[] {11, 1, 7}, actionTable()[1]);
    }
}
