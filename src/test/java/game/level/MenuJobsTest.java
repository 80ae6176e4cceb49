/*
 * Plays the main menu through the emulator: keys are sent to the running game and its fields are
 * read back, using the helpers of Phone. Each test reaches the main menu first and opens one item
 * by its index. It then checks the screen state, the cursor, the text or images loaded, and what
 * is saved or requested.
 */
package game.level;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import app.data.Resources;
import emulator.InEmulator;

/** The main menu and the screens it opens. */
@RunWith(InEmulator.class)
public class MenuJobsTest {

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void quit() {
        stop();
    }

    /**
     * Index 0 is the main menu item; index 1 is the position inside the open screen, such as the
     * help page or the settings option.
     */
    static byte[] cursor() {
        return game().menuCursor;
    }

    @Test
    public void mainMenuSkipsHiddenItemAndExitEndsMidlet() throws Exception {
        toMainMenu(false);
        assertEquals(0, cursor()[0]);
        // Item 2 is skipped going down, so two presses move from 0 to 3. Going up from 3, the
        // moves are 1, 0 and then a wrap to 8.
        key(DOWN);
        key(DOWN);
        assertEquals("item 2 is hidden", 3, cursor()[0]);
        keys(UP, 3);
        assertEquals("wraps to the last item", 8, cursor()[0]);
        key(LEFT_SOFT);
        // Waits up to five seconds, 50 ms at a time, for the MIDlet to end.
        for (int t = 0; !ended() && t < 5000; t += 50) {
            Thread.sleep(50);
        }
        assertTrue(ended());
        assertEquals(30, game().gameState);
        ((Thread) get(midlet, "fetcher")).join(1000);
        // destroyApp sets the fetch thread's stopped flag without waking it, so chargeState must
        // still be 0 once that thread has been given a second to end.
        assertEquals("quitting sends no billing request", 0, midlet.chargeState);
    }

    @Test
    public void helpPagesTheStringFileAndBackReturns() throws Exception {
        toMainMenu(false);
        openMenuItem(3);
        assertEquals(1, game().buttonState[0]);
        assertArrayEquals(Resources.loadStrings("0help0"), game().helpText[0]);
        // Ten lines a page: the 60-line help block gives (60 + 9) / 10 = 6 pages, so five presses
        // reach page 5 and a sixth wraps to 0.
        int pages = (game().helpText[0].length + 9) / 10;
        keys(DOWN, pages - 1);
        assertEquals(pages - 1, cursor()[1]);
        key(DOWN);
        assertEquals(0, cursor()[1]);
        // RIGHT_SOFT leaves help for the main menu, which shows as buttonState 0 and gameState 12.
        key(RIGHT_SOFT);
        assertEquals(0, game().buttonState[0]);
        assertEquals(12, game().gameState);
    }

    @Test
    public void settingsChangeSaveAndSurviveRestart() throws Exception {
        toMainMenu(true);
        PlayJobsTest.playingVolume(0, null);
        // Kept so the check below can tell that the volume change started a new player.
        Player before = MusicPlayer.player;
        openMenuItem(4);
        assertEquals(2, game().buttonState[0]);
        key(RIGHT);
        assertEquals(4, game().settings[0]);
        assertEquals("the track restarts at the new volume", 80, PlayJobsTest.playingVolume(0, before));
        key(DOWN);
        key(RIGHT);
        key(DOWN);
        // From option 1, DOWN jumps to 5, since options 2 to 4 are hidden.
        assertEquals("options 2 to 4 are not shown", 5, cursor()[1]);
        key(RIGHT);
        key(RIGHT_SOFT);
        // Record 1 holds the six settings after their count 6, the count-prefixed layout that
        // readBytes reads.
        byte[] saved = RecordStore.openRecordStore("pock_pock_hot", false).getRecord(1);
        assertArrayEquals(new byte[] {6, 4, 1, 0, 1, 0, 1}, saved);
        // The settings and the key scheme must come back from the record after the restart.
        restart();
        answerOpening(true);
        assertArrayEquals(new byte[] {4, 1, 0, 1, 0, 1}, game().settings);
        assertEquals("key scheme 2 is in force", 1, game().input.getAction('7') == 2 ? 1 : 0);
    }

    @Test
    public void highScoresShowRecordAndLeftSoftSendsBest() throws Exception {
        toMainMenu(false);
        byte[][] scores = new byte[5][7];
        // Row 0 is the best entry. The table is packed in the layout readByteTable2 reads and
        // stored as record 2, so the restart loads it.
        scores[0] = new byte[] {1, 2, 3, 0, 0, 1, 0};
        setRecord(2, Resources.packTable(scores));
        restart();
        answerOpening(false);
        openMenuItem(5);
        assertEquals(3, game().buttonState[0]);
        assertEquals(5, game().recordSlots.length);
        // LEFT_SOFT opens the dialog as kind 1, sending a high score, with the best score as its
        // value.
        key(LEFT_SOFT);
        assertTrue(game().canvas.isBusy());
        assertEquals(1, game().canvas.kind);
        assertEquals("the best score", 256, game().canvas.value);
        // In step 0, cancel closes the dialog and no request is sent, so chargeState stays 0.
        key(RIGHT_SOFT);
        assertFalse("back on the prompt", game().canvas.isBusy());
        assertEquals("asks nothing", 0, midlet.chargeState);
        key(LEFT_SOFT);
        // Reopened and confirmed, the request ends in state 2.
        assertEquals("not paid", 2, PlayJobsTest.confirmPurchase());
    }

    @Test
    public void recommendationsBrowseTitlesAndAskPhoneToOpenLinks() throws Exception {
        toMainMenu(false);
        InEmulator.requests.clear();
        key(LEFT_SOFT);
        openMenuItem(6);
        assertEquals(4, game().buttonState[0]);
        key(RIGHT);
        assertEquals(1, cursor()[1]);
        assertEquals(180, game().promoImage.getWidth());
        key(LEFT_SOFT);
        // Polls every 20 ms for the two requests captured by the listener in InEmulator, and fails
        // after five seconds.
        for (int t = 0; InEmulator.requests.size() < 2; t += 20) {
            assertTrue("the phone is asked to open the links", t < 5000);
            Thread.sleep(20);
        }
        assertEquals(2, InEmulator.requests.size());
        assertTrue(InEmulator.requests.get(0).startsWith("http://portal.example/game/w/page.php?page=14"));
        assertTrue(InEmulator.requests.get(1).startsWith("http://portal.example/game/w/page.php?page=116"));
        assertEquals(12, game().gameState);
    }

    @Test
    public void aboutShowsAboutPages() throws Exception {
        toMainMenu(false);
        openMenuItem(7);
        assertEquals(5, game().buttonState[0]);
        assertArrayEquals(Resources.loadStrings("0about"), game().aboutText);
        // aboutText is the four-line about block, so menuTargets[0][5] must hold (4 + 9) / 10 = 1
        // page.
        assertEquals((game().aboutText.length + 9) / 10, Resources.menuTargets[0][5].length);
    }
}
