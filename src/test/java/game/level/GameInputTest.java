/*
 * Drives GameInput by calling press and release as the UI thread would, and poll as the game
 * thread does each frame, using the game.key table. Each test gets a fresh GameInput on page 0,
 * the menu page, unless it sets another; the expected actions come from that table.
 */
package game.level;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import emulator.InEmulator;

/** Key pages, taps, holds and directions of the key state the game thread polls each frame. */
@RunWith(InEmulator.class)
public class GameInputTest {
    /**
     * Soft and direction codes map to slot 11 - code, so UP is slot 12, LEFT 14, RIGHT 15, FIRE
     * 16, LEFT_SOFT 17 and RIGHT_SOFT 18.
     */
    static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Page is kind * 2 + key scheme: 0 is the menu page of scheme 0 and 4 the game page of scheme
     * 0, with GAME + 1 its scheme 1 page.
     */
    static final byte MENU = 0, GAME = 4;

    GameInput in = new GameInput("game.key", 163);

    static int bit(int action) {
        return GameInput.keyMasks[action];
    }

    @Test
    public void tapWithinOneFrameIsPressedAndHeldForThatFrameOnly() {
        in.setPage(GAME);
        // Press and release before poll leave tapped set and held clear, so the action shows in
        // both masks for one frame; the next poll has neither.
        in.press(FIRE);
        in.release(FIRE);
        in.poll();
        assertEquals(bit(5), in.getPressed());
        assertEquals(bit(5), in.getHeld());
        in.poll();
        assertEquals(0, in.getPressed());
        assertEquals(0, in.getHeld());
    }

    @Test
    public void heldKeyIsPressedOnlyInItsFirstFrameAndRepeatIsNoNewPress() {
        in.press(UP);
        in.poll();
        assertEquals(bit(1), in.getPressed());
        // A second press of a held key finds held already set and marks no tap, so only the held
        // mask keeps action 1.
        in.press(UP);
        in.poll();
        assertEquals(0, in.getPressed());
        assertEquals(bit(1), in.getHeld());
    }

    @Test
    public void pageDecidesWhatAKeyMeans() {
        in.setPage(MENU);
        // On the menu page, '5', FIRE and LEFT_SOFT give 6, the action that confirms the purchase
        // dialog, and RIGHT_SOFT gives 7, the action that cancels it.
        assertEquals(6, in.getAction('5'));
        assertEquals(6, in.getAction(FIRE));
        assertEquals(6, in.getAction(LEFT_SOFT));
        assertEquals(7, in.getAction(RIGHT_SOFT));
        assertEquals(1, in.getAction('2'));
        in.setPage(GAME);
        assertEquals(5, in.getAction('5'));
        assertEquals(5, in.getAction(FIRE));
        assertEquals(15, in.getAction('1'));
        assertEquals(21, in.getAction('9'));
        // The second key scheme maps the same keys to other actions: '6' fires, '1' is up and '5'
        // is right.
        in.setPage((byte) (GAME + 1));
        assertEquals(5, in.getAction('6'));
        assertEquals(1, in.getAction('1'));
        assertEquals(4, in.getAction('5'));
    }

    @Test
    public void keyHeldAcrossAPageChangeGivesTheNewPagesAction() {
        in.setPage(GAME);
        in.press('5');
        in.poll();
        // The tap was used up by the first poll, so after the page change slot 5 shows only as
        // held, now with the menu page's action 6.
        in.setPage(MENU);
        in.poll();
        assertEquals(bit(6), in.getHeld());
        assertEquals(0, in.getPressed());
    }

    @Test
    public void pressCountCountsHeldFramesForAutoRepeatAndRestartsWhenReleased() {
        // RIGHT is action 4 on the menu page. Its count grows by one each poll while the key is
        // held and drops to 0 at the first poll without it.
        in.press(RIGHT);
        for (int frame = 1; frame <= 5; frame++) {
            in.poll();
            assertEquals(frame, in.pressCount(4));
        }
        in.release(RIGHT);
        in.poll();
        assertEquals(0, in.pressCount(4));
    }

    @Test
    public void flushZeroesOnlyCountsOfActionsNoLongerHeld() {
        in.press(UP);
        in.press(LEFT);
        in.poll();
        in.poll();
        in.release(LEFT);
        // Without a poll, flush zeroes the count of LEFT's action 3 and keeps the 2 of UP's action
        // 1, which is still held.
        in.flush();
        assertEquals(2, in.pressCount(1));
        assertEquals(0, in.pressCount(3));
    }

    @Test
    public void directionPrefersLastDirectionKeyStillHeld() {
        in.press(UP);
        in.poll();
        assertEquals(0, in.getDirection());
        // LEFT becomes the last direction slot, so it wins although UP's slot is scanned first.
        // Once LEFT is released, the first held direction, UP, is used.
        in.press(LEFT);
        in.poll();
        assertEquals(2, in.getDirection());
        in.release(LEFT);
        in.poll();
        assertEquals(0, in.getDirection());
        in.release(UP);
        in.poll();
        assertEquals(-1, in.getDirection());
    }

    @Test
    public void clearKeysForgetsHeldAndPendingKeysCountsAndDirection() {
        in.press(UP);
        in.poll();
        in.press(FIRE);
        // The pending FIRE tap and the held UP are both dropped, so the next poll reports nothing
        // although no release came.
        in.clearKeys();
        assertEquals(0, in.pressCount(1));
        assertEquals(-1, in.getDirection());
        in.poll();
        assertEquals(0, in.getPressed());
        assertEquals(0, in.getHeld());
        assertEquals(-1, in.getDirection());
    }

    @Test
    public void unknownKeyCodesAreIgnored() {
        // -15 is below the -1..-14 range, 100 and 0 are not digit key codes, and -99 has no slot,
        // so all are skipped. getAction of an unmapped code gives 0.
        in.press(-15);
        in.press(100);
        in.press(0);
        in.release(-99);
        in.poll();
        assertEquals(0, in.getPressed());
        assertEquals(0, in.getHeld());
        assertEquals(0, in.getAction(100));
    }
}
