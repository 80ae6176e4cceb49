package game.level;

import app.data.Resources;

/**
 * Key state read once per frame by the game thread. A key code is mapped to a key slot, and the
 * slot to an action index on the current page of the key table; action i is reported as bit
 * keyMasks[i]. Keys are pressed and released on the UI thread, so every member is synchronized.
 */
public class GameInput {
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
    boolean[] held = new boolean[26];
    boolean[] tapped = new boolean[26];
    int pressed;
    int down;
    int[] counts = new int[keyMasks.length];
    int lastDirectionSlot = -1;
    byte direction = -1;

    public GameInput(String name, int size) {
        byte[] b = new byte[size];
        Resources.readResource(b, name, 1);
        pages = Resources.readByteTable2(b, null, new int[]{0});
    }

    // '0'..'9' are slots 0..9, '*' 10, '#' 11, and codes -1..-14 slots 12..25
    private int slotOf(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode - 48;
        }
        if (keyCode == 42) {
            return 10;
        }
        if (keyCode == 35) {
            return 11;
        }
        if (keyCode <= -1 && keyCode >= -14) {
            return 11 - keyCode;
        }
        return -1;
    }

    private int actionOf(int slot) {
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

    public synchronized int keyState(int keyCode) {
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
        for (int s = 0; s < held.length; s++) {
            int a = actionOf(s);
            if (a > 0) {
                if (tapped[s]) {
                    pressed |= keyMasks[a];
                }
                if (held[s] || tapped[s]) {
                    down |= keyMasks[a];
                    if (isDirection(a) && (direction < 0 || s == lastDirectionSlot)) {
                        direction = (byte) (a - 1);
                    }
                }
            }
            tapped[s] = false;
        }
        for (int i = 0; i < counts.length; i++) {
            counts[i] = (down & keyMasks[i]) != 0 ? counts[i] + 1 : 0;
        }
    }

    public synchronized int getPressed() {
        return pressed;
    }

    /**
     * The actions held in this frame's snapshot.
     */
    public synchronized int getReleased() {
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
        int now = 0;
        for (int s = 0; s < held.length; s++) {
            if (held[s]) {
                now |= keyMasks[actionOf(s)];
            }
        }
        for (int i = 0; i < counts.length; i++) {
            if ((now & keyMasks[i]) == 0) {
                counts[i] = 0;
            }
        }
    }

    /**
     * Forgets every key: held and pending keys, hold counts and the direction.
     */
    public synchronized void clearKeys() {
        for (int s = 0; s < held.length; s++) {
            held[s] = false;
            tapped[s] = false;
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
    public synchronized int getItemCount() {
        return pages.length;
    }

    public synchronized void setPage(byte page) {
        this.page = page;
    }

    /**
     * Frames the action has been held, counted by poll.
     */
    public synchronized int pressCount(int action) {
        return counts[action];
    }

    /**
     * 0 up, 1 down, 2 left, 3 right, -1 none.
     */
    public synchronized byte getDirection() {
        return direction;
    }
}
