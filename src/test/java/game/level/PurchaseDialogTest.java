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
    public void backOnThePromptClosesWithoutAsking() throws Exception {
        dialog.select(0, 0);
        key(RIGHT_SOFT);
        Thread.sleep(300);
        assertFalse(dialog.isBusy());
        assertFalse(dialog.requested);
        assertEquals(0, GameMIDlet.instance.chargeState);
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
