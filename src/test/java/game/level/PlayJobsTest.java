package game.level;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.data.Resources;
import emulator.InEmulator;

/** Jobs 8 to 15: from the save slots through the world map into the levels. */
@RunWith(InEmulator.class)
public class PlayJobsTest {

    @After
    public void quit() {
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
}
