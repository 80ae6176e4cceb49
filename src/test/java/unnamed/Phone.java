package unnamed;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import emulator.InEmulator;
import game.level.GameScreen;

/**
 * The player's side of a test: starts the MIDlet in the emulator, presses the phone's keys on its
 * canvas and waits for the game to reach a state.
 */
public class Phone {
    /**
     * Negative codes, passed straight to the canvas as the emulated phone's navigation and soft
     * keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static GameMIDlet midlet;

    /** A first start: the game's record stores are deleted before the MIDlet starts. */
    public static GameMIDlet start() throws Exception {
        // The old instance must be stopped before its stores are deleted under it.
        stop();
        String[] stores = { "pock_pock_hot", "pock_pock_hot_sms_buy" };
        for (int i = 0; i < stores.length; i++) {
            try {
                // A store that does not exist yet throws, and that is already the wanted state, so
                // the exception is ignored.
                RecordStore.deleteRecordStore(stores[i]);
            } catch (Exception absent) {
            }
        }
        return restart();
    }

    /** Starts the MIDlet again, keeping what it saved. */
    public static GameMIDlet restart() throws Exception {
        midlet = (GameMIDlet) InEmulator.start(GameMIDlet.class);
        return midlet;
    }

    public static void stop() {
        // A MIDlet that already destroyed itself is skipped, so destroyApp is not called on it
        // twice.
        if (midlet != null && !midlet.destroyed) {
            midlet.destroyApp(true);
        }
    }

    /** True once the MIDlet has been destroyed. */
    public static boolean ended() {
        return midlet.destroyed;
    }

    /** The phone hides the game (a call comes in) or shows it again. */
    public static void hide(boolean hidden) {
        if (hidden) {
            midlet.canvas.hideNotify();
        } else {
            midlet.canvas.showNotify();
        }
    }

    public static GameCarousel carousel() {
        return midlet.carousel;
    }

    public static GameScreen game() {
        return midlet.canvas.game;
    }

    /** Holds a key down for a frame and a half, as a finger does, then lets the game run two frames. */
    public static void key(int code) throws Exception {
        hold(code, 150);
    }

    public static void hold(int code, int millis) throws Exception {
        midlet.canvas.keyPressed(code);
        Thread.sleep(millis);
        midlet.canvas.keyReleased(code);
        // Lets the game handle the release before the next key comes.
        Thread.sleep(200);
    }

    public static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    public static void waitState(int state) throws Exception {
        for (int t = 0; game().gameState != state; t += 20) {
            // Gives up after about 30 s of sleeping, or at once if the MIDlet ended, since its
            // state can then no longer change.
            if (t > 30000 || midlet.destroyed) {
                throw new AssertionError("state " + state + " not reached, still " + game().gameState);
            }
            Thread.sleep(20);
        }
    }

    /** Starts the game and answers its opening questions until the main menu takes keys. */
    public static void toMainMenu(boolean music) throws Exception {
        start();
        answerOpening(music);
    }

    /** Dismisses the carousel and answers the music question, then waits for the main menu. */
    public static void answerOpening(boolean music) throws Exception {
        waitState(60);
        key(FIRE);
        waitState(8);
        key(music ? LEFT_SOFT : RIGHT_SOFT);
        waitState(12);
        waitMenuReady();
    }

    public static void waitMenuReady() throws Exception {
        // Fetched once, so the loop sees changes only if the game updates this array in place.
        int[] counters = counters();
        for (int t = 0; counters[5] != 2 || counters[0] != counters[10]; t += 20) {
            if (t > 10000) {
                throw new AssertionError("menu does not take keys");
            }
            Thread.sleep(20);
        }
    }

    /** Moves the main-menu cursor to an item and opens it. */
    public static void openMenuItem(int item) throws Exception {
        for (int i = 0; ((byte[]) get(game(), "menuCursor"))[0] != item; i++) {
            // Fails after ten DOWN presses rather than looping forever on an item the cursor never
            // reaches.
            if (i > 9) {
                throw new AssertionError("menu item " + item + " not reached");
            }
            key(DOWN);
        }
        key(LEFT_SOFT);
    }

    /** Record id of the game's store "pock_pock_hot". */
    public static byte[] record(int id) throws Exception {
        // With false, the store must already exist; otherwise openRecordStore throws
        // RecordStoreNotFoundException.
        RecordStore store = RecordStore.openRecordStore("pock_pock_hot", false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    public static void setRecord(int id, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("pock_pock_hot", false);
        try {
            store.setRecord(id, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    public static int[] counters() throws Exception {
        return (int[]) get(game(), "counters");
    }

    /** Waits until the game's state counter number index holds value. */
    public static void waitCounter(int index, int value) throws Exception {
        for (int t = 0; counters()[index] != value; t += 20) {
            if (t > 30000) {
                throw new AssertionError("counter " + index + " is " + counters()[index] + ", not " + value);
            }
            Thread.sleep(20);
        }
    }

    public static Object get(Object owner, String name) throws Exception {
        // Finds only fields declared on the object's own class, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
