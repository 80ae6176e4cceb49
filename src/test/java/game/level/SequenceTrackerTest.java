package game.level;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import emulator.InEmulator;

/** The tutorial steps: which input moves each step on, and the text lines each step shows. */
@RunWith(InEmulator.class)
public class SequenceTrackerTest {
    SequenceTracker t = new SequenceTracker(25, (byte) 0, (byte) 0);

    static int[] held(int action) {
        return new int[] { 0, GameInput.keyMasks[action] };
    }

    static int[] pressed(int action) {
        return new int[] { GameInput.keyMasks[action], GameInput.keyMasks[action] };
    }

    void advanceTo(int step) {
        while (t.getIndex() < step) {
            t.advance();
        }
    }

    @Test
    public void stepsTheGameAdvancesItselfIgnoreInput() {
        int[] all = { -1, -1 };
        t.handleInput(all);
        assertEquals(0, t.getIndex());
        advanceTo(12);
        for (int i = 0; i < 13; i++) {
            t.handleInput(all);
        }
        assertEquals(12, t.getIndex());
    }

    @Test
    public void moveStepsWaitForTheirDirectionHeldAloneThenForRelease() {
        advanceTo(1);
        for (int dir = 1; dir <= 4; dir++) {
            int step = t.getIndex();
            int other = dir % 4 + 1;
            t.handleInput(held(other));
            t.handleInput(new int[] { 0, GameInput.keyMasks[dir] | GameInput.keyMasks[other] });
            t.handleInput(new int[] { GameInput.keyMasks[dir], 0 });
            assertEquals(step, t.getIndex());
            t.handleInput(held(dir));
            assertEquals(step + 1, t.getIndex());
            t.handleInput(held(other));
            assertEquals(step + 1, t.getIndex());
            t.handleInput(held(5));
            assertEquals(step + 2, t.getIndex());
        }
        assertEquals(9, t.getIndex());
    }

    @Test
    public void actionStepsWaitForBombWaterThenRemotePressed() {
        advanceTo(9);
        int[] actions = { 5, 15, 21 };
        for (int i = 0; i < actions.length; i++) {
            t.handleInput(new int[] { 0, -1 });
            t.handleInput(pressed(actions[(i + 1) % 3]));
            assertEquals(9 + i, t.getIndex());
            t.handleInput(pressed(actions[i]));
            assertEquals(10 + i, t.getIndex());
        }
    }

    @Test
    public void framesOfFinishedStepsAddUpAndPageThroughAllTextLines() {
        advanceTo(10);
        assertEquals(11, t.getTotal());
        assertEquals(2, t.getCurrent());
        advanceTo(24);
        assertEquals(t.getStrings().length, t.getTotal() + t.getCurrent());
        assertFalse(t.isDone());
        t.advance();
        assertTrue(t.isDone());
        assertEquals(39, t.getTotal());
    }

    @Test
    public void advanceStopsAtTheLastStep() {
        advanceTo(25);
        t.advance();
        assertEquals(25, t.getIndex());
        assertEquals(39, t.getTotal());
        assertTrue(t.isDone());
    }

    @Test
    public void changingKeySchemeSwapsTextsAndKeepsProgress() {
        advanceTo(10);
        t.setKind((byte) 1);
        assertEquals(10, t.getIndex());
        assertEquals(11, t.getTotal());
        assertEquals(2, t.getCurrent());
        assertEquals("按1键向上走", t.getStrings()[1]);
    }
}
