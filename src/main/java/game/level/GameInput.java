package game.level;

import app.data.Resources;

import javax.microedition.lcdui.Canvas;

/**
 * Key state read once per frame by the game thread. A key code is mapped to a key slot, and the
 * slot to an action index on the current page of the key table; action i is reported as bit
 * keyMasks[i]. Keys are pressed and released on the UI thread, so every member is synchronized.
 */
public class GameInput {
    /**
     * Bit i stands for action i; 22 actions fit in an int, and counts keeps one entry per action.
     */
    public static int[] keyMasks = {
        1 << 0, 1 << 1, 1 << 2, 1 << 3, 1 << 4, 1 << 5, 1 << 6, 1 << 7, 1 << 8, 1 << 9, 1 << 10,
        1 << 11, 1 << 12, 1 << 13, 1 << 14, 1 << 15, 1 << 16, 1 << 17, 1 << 18, 1 << 19, 1 << 20,
        1 << 21
    };
    /**
     * One row per page (kind * 2 + key scheme), one action per key slot.
     */
    byte[][] pages;
    byte page = 0;
    /**
     * 26 slots: digits 0..9, star, pound, then the 14 negative key codes.
     */
    boolean[] held = new boolean[26];
    boolean[] tapped = new boolean[26];
    int pressed;
    int down;
    int[] counts = new int[keyMasks.length];
    int lastDirectionSlot = -1;
    byte direction = -1;

    public GameInput(String name, int size) {
        byte[] data = new byte[size];
        Resources.readResource(data, name, 1);
        // The key table is read from offset 0 of the resource.
        pages = Resources.readByteTable2(data, null, new int[]{0});
    }

    // '0'..'9' are slots 0..9, '*' 10, '#' 11, and codes -1..-14 slots 12..25
    private int slotOf(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return keyCode - Canvas.KEY_NUM0;
        }
        if (keyCode == Canvas.KEY_STAR) {
            return 10;
        }
        if (keyCode == Canvas.KEY_POUND) {
            return 11;
        }
        if (keyCode <= -1 && keyCode >= -14) {
            // Code -1 gives slot 12 and -14 gives slot 25.
            return 11 - keyCode;
        }
        return -1;
    }

    private int actionOf(int slot) {
        // Slots past the end of the page's row give action 0, which poll ignores.
        if (slot < 0 || slot >= pages[page].length) {
            return 0;
        }
        return pages[page][slot];
    }

    private boolean isDirection(int action) {
        return action >= 1 && action <= 4;
    }

    public synchronized void press(int keyCode) {
        int slot = slotOf(keyCode);
        if (slot < 0) {
            return;
        }
        // A repeated press of a key already held is not a new press.
        if (!held[slot]) {
            tapped[slot] = true;
        }
        held[slot] = true;
        if (isDirection(actionOf(slot))) {
            lastDirectionSlot = slot;
        }
    }

    public synchronized void release(int keyCode) {
        int slot = slotOf(keyCode);
        if (slot >= 0) {
            held[slot] = false;
        }
    }

    public synchronized int getAction(int keyCode) {
        return actionOf(slotOf(keyCode));
    }

    /**
     * Takes the snapshot of this frame: the actions pressed since the last poll, and the actions
     * held, where a key pressed and released inside one frame counts as held for that frame.
     */
    public synchronized void poll() {
        pressed = 0;
        down = 0;
        direction = -1;
        for (int slot = 0; slot < held.length; slot++) {
            int action = actionOf(slot);
            if (action > 0) {
                if (tapped[slot]) {
                    pressed |= keyMasks[action];
                }
                if (held[slot] || tapped[slot]) {
                    down |= keyMasks[action];
                    // The first held direction is taken, unless the most recently pressed
                    // direction key is still held; that one then wins.
                    if (isDirection(action) && (direction < 0 || slot == lastDirectionSlot)) {
                        direction = (byte) (action - 1);
                    }
                }
            }
            // A tap lasts one poll, so a press and release between two polls is still seen exactly
            // once.
            tapped[slot] = false;
        }
        for (int i = 0; i < counts.length; i++) {
            // A count rises by one each frame the action is held and drops to 0 on the first frame
            // it is not.
            counts[i] = (down & keyMasks[i]) != 0 ? counts[i] + 1 : 0;
        }
    }

    public synchronized int getPressed() {
        return pressed;
    }

    /**
     * The actions held in this frame's snapshot.
     */
    public synchronized int getHeld() {
        return down;
    }

    /**
     * Clears the snapshot only; keys still held stay held.
     */
    public synchronized void clearEvents() {
        pressed = 0;
        down = 0;
    }

    /**
     * Zeroes the hold count of every action no held key gives on the current page.
     */
    public synchronized void flush() {
        int heldActions = 0;
        for (int slot = 0; slot < held.length; slot++) {
            if (held[slot]) {
                heldActions |= keyMasks[actionOf(slot)];
            }
        }
        for (int i = 0; i < counts.length; i++) {
            if ((heldActions & keyMasks[i]) == 0) {
                counts[i] = 0;
            }
        }
    }

    /**
     * Forgets every key: held and pending keys, hold counts and the direction.
     */
    public synchronized void clearKeys() {
        for (int slot = 0; slot < held.length; slot++) {
            held[slot] = false;
            tapped[slot] = false;
        }
        for (int i = 0; i < counts.length; i++) {
            counts[i] = 0;
        }
        pressed = 0;
        down = 0;
        lastDirectionSlot = -1;
        direction = -1;
    }

    /**
     * Number of key pages: menu, text and game pages for each of the two key schemes.
     */
    public synchronized int getPageCount() {
        return pages.length;
    }

    public synchronized void setPage(byte page) {
        // Takes effect at the next poll: held keys then report the new page's actions, without
        // counting as new presses. page must be below getPageCount or lookups throw.
        this.page = page;
    }

    /**
     * Frames the action has been held, counted by poll.
     */
    public synchronized int pressCount(int action) {
        // action must be below keyMasks.length.
        return counts[action];
    }

    /**
     * 0 up, 1 down, 2 left, 3 right, -1 none.
     */
    public synchronized byte getDirection() {
        return direction;
    }
}
