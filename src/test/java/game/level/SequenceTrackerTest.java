/*
 * Feeds SequenceTracker hand-built input pairs and checks its step index and its window of text
 * lines. Each pair is {pressed, held} key masks: held fills only the second, pressed fills both.
 * The tracker starts with 25 as the step where advance stops and with key scheme 0. advanceTo
 * calls advance until a step is reached, so a test can begin in the middle of the tutorial.
 */
package game.level;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import emulator.InEmulator;

/** The tutorial steps: which input moves each step on, and the text lines each step shows. */
@RunWith(InEmulator.class)
public class SequenceTrackerTest {
    SequenceTracker tracker = new SequenceTracker(25, (byte) 0, (byte) 0);

    static int[] held(int action) {
        return new int[] { 0, GameInput.keyMasks[action] };
    }

    static int[] pressed(int action) {
        return new int[] { GameInput.keyMasks[action], GameInput.keyMasks[action] };
    }

    void advanceTo(int step) {
        while (tracker.getIndex() < step) {
            tracker.advance();
        }
    }

    @Test
    public void stepsTheGameAdvancesItselfIgnoreInput() {
        // Every bit is pressed and held, yet steps 0 and 12 still do not move.
        int[] all = { -1, -1 };
        tracker.handleInput(all);
        assertEquals(0, tracker.getIndex());
        advanceTo(12);
        for (int i = 0; i < 13; i++) {
            tracker.handleInput(all);
        }
        assertEquals(12, tracker.getIndex());
    }

    @Test
    public void moveStepsWaitForTheirDirectionHeldAloneThenForRelease() {
        advanceTo(1);
        for (int dir = 1; dir <= 4; dir++) {
            int step = tracker.getIndex();
            // other is the next direction, with 4 wrapping to 1.
            int other = dir % 4 + 1;
            tracker.handleInput(held(other));
            // Two directions held together, or a press without a hold, do not count.
            tracker.handleInput(new int[] { 0, GameInput.keyMasks[dir] | GameInput.keyMasks[other] });
            tracker.handleInput(new int[] { GameInput.keyMasks[dir], 0 });
            assertEquals(step, tracker.getIndex());
            tracker.handleInput(held(dir));
            assertEquals(step + 1, tracker.getIndex());
            // Holding another direction is not a release; holding only action 5 is, and it moves
            // one more step.
            tracker.handleInput(held(other));
            assertEquals(step + 1, tracker.getIndex());
            tracker.handleInput(held(5));
            assertEquals(step + 2, tracker.getIndex());
        }
        // Four moves of two steps each take the index from 1 to 9.
        assertEquals(9, tracker.getIndex());
    }

    @Test
    public void actionStepsWaitForBombWaterThenRemotePressed() {
        advanceTo(9);
        int[] actions = { 5, 15, 21 };
        for (int i = 0; i < actions.length; i++) {
            // Everything held but nothing newly pressed does not count, and neither does pressing
            // the next step's action.
            tracker.handleInput(new int[] { 0, -1 });
            tracker.handleInput(pressed(actions[(i + 1) % 3]));
            assertEquals(9 + i, tracker.getIndex());
            tracker.handleInput(pressed(actions[i]));
            assertEquals(10 + i, tracker.getIndex());
        }
    }

    @Test
    public void linesOfFinishedStepsAddUpAndPageThroughAllTextLines() {
        advanceTo(10);
        assertEquals(11, tracker.getFirstLine());
        assertEquals(2, tracker.getLineCount());
        advanceTo(24);
        assertEquals(tracker.getStrings().length, tracker.getFirstLine() + tracker.getLineCount());
        assertFalse(tracker.isDone());
        tracker.advance();
        assertTrue(tracker.isDone());
        // After the last step the window starts at 39, the lines of all steps added up.
        assertEquals(39, tracker.getFirstLine());
    }

    @Test
    public void advanceStopsAtTheLastStep() {
        advanceTo(25);
        tracker.advance();
        assertEquals(25, tracker.getIndex());
        assertEquals(39, tracker.getFirstLine());
        assertTrue(tracker.isDone());
    }

    @Test
    public void changingKeySchemeSwapsTextsAndKeepsProgress() {
        advanceTo(10);
        tracker.setKeyScheme((byte) 1);
        assertEquals(10, tracker.getIndex());
        assertEquals(11, tracker.getFirstLine());
        assertEquals(2, tracker.getLineCount());
        assertEquals("按1键向上走", tracker.getStrings()[1]);
    }
}
