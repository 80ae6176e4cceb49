package game.level;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import emulator.InEmulator;
import unnamed.GameMIDlet;
import unnamed.XConnection;

/**
 * The purchase dialog (GameCanvas) over the running game, answered by the billing stand-in:
 * "not paid" unless a test pays. Steps: 0 prompt, 1 sending, 2 failed, 3 succeeded.
 */
@RunWith(InEmulator.class)
public class PurchaseDialogTest {
    GameScreen game;
    GameCanvas dialog;

    @Before
    public void openMainMenu() throws Exception {
        toMainMenu(false);
        game = game();
        dialog = game.canvas;
        // the level and item purchases are offered on the world map, where a slot's stats are loaded
        game.playerState = new byte[38];
        game.playerState[10] = 3;
    }

    @After
    public void stopPaying() {
        XConnection.setPaid(false);
        stop();
    }

    void buyAndWaitForStep(int kind, int step) throws Exception {
        dialog.select(kind, 0);
        key(LEFT_SOFT);
        for (int t = 0; dialog.step != step; t += 20) {
            if (t > 5000 || (Boolean) get(midlet, "destroyed")) {
                fail("step " + step + " not reached, still " + dialog.step);
            }
            Thread.sleep(20);
        }
    }

    static byte[] record(String store, int id) {
        RecordFile file = new RecordFile(store);
        byte[] bytes = file.subReader(id);
        file.close();
        return bytes;
    }

    @Test
    public void notPaidAnswerFailsGrantsNothingAndBackCloses() throws Exception {
        buyAndWaitForStep(0, 2);
        assertEquals(2, GameMIDlet.instance.chargeState);
        assertArrayEquals(new byte[] { 7 }, game.buffer);
        assertArrayEquals(new byte[] { 7 }, record("pock_pock_hot_sms_buy", 1));
        assertEquals(3, game.playerState[10]);
        assertTrue(dialog.isBusy());
        key(RIGHT_SOFT);
        assertFalse(dialog.isBusy());
    }

    @Test
    public void backOnThePromptClosesWithoutAsking() throws Exception {
        dialog.select(0, 0);
        key(RIGHT_SOFT);
        Thread.sleep(300);
        assertFalse(dialog.isBusy());
        assertFalse(dialog.requested);
        assertEquals(0, GameMIDlet.instance.chargeState);
    }

    @Test
    public void paidLevelPurchaseUnlocksTheLevelAndSavesIt() throws Exception {
        XConnection.setPaid(true);
        buyAndWaitForStep(0, 3);
        assertArrayEquals(new byte[] { 0 }, game.buffer);
        assertArrayEquals(new byte[] { 0 }, record("pock_pock_hot_sms_buy", 1));
        assertEquals(4, game.playerState[10]);
        byte[] saved = record("pock_pock_hot", 7);
        assertEquals(21, saved[0]);
        assertEquals(4, saved[11]);
    }

    @Test
    public void paidItemPurchaseMarksTheSlotBought() throws Exception {
        XConnection.setPaid(true);
        game.cursor = 0;
        buyAndWaitForStep(2, 3);
        assertArrayEquals(new byte[] { 1, 0 }, game.cellFlags3);
        assertArrayEquals(new byte[] { 1, 0 }, record("pock_pock_hot_sms_buy", 2));
    }
}
