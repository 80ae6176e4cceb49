package game.level;

import app.data.Resources;

/**
 * Steps through a tutorial sequence for one stage, keeping the frames used by all finished steps
 * and the frame count of the current step.
 */
public class SequenceTracker {
    private int totalFrameCount;
    private int currentFrameCount;
    private byte stageIndex;
    private byte typeIndex;
    private int currentStep = 0;
    private String[] tutorialTexts;
    private short[][] tutorialSprites;
    private int maxSteps;

    public SequenceTracker(int stepCount, byte type, byte stage) {
        maxSteps = stepCount;
        typeIndex = type;
        stageIndex = stage;
        totalFrameCount = 0;
        // The step number is mapped to a segment of row 0 of the stage's table, and row 1 gives
        // that segment's frame count; with the one table shown, steps 0 to 8 fall in segment 0 (1
        // frame).
        currentFrameCount = Resources.segmentTables[stageIndex][1][Resources.findSegment(Resources.segmentTables[stageIndex][0], currentStep)];
        loadTutorialData();
    }

    private void loadTutorialData() {
        tutorialTexts = null;
        tutorialSprites = null;
        // Only stages whose initial byte is 0 load texts; any other value leaves both texts and
        // sprites null, so callers must handle null from getStrings and getSegments.
        if (Resources.initialBytes[stageIndex] == 0) {
            // The key has the form stage digit + "teach" + type, for example "0teach1", and must
            // match a name in Resources.stringNames after the first digit.
            tutorialTexts = Resources.loadStrings(new StringBuffer().append(stageIndex).append("teach").append(typeIndex).toString());
        } else if (Resources.initialBytes[stageIndex] == 1) {
        }
    }

    public void setKind(byte type) {
        typeIndex = type;
        loadTutorialData();
        recalculate();
    }

    public void setStage(byte stage) {
        stageIndex = stage;
        loadTutorialData();
        recalculate();
    }

    /**
     * Rebuilds the total from step 0 after a stage change, since the earlier steps may map to
     * other frame counts in the new table.
     */
    private void recalculate() {
        totalFrameCount = 0;
        for (int i = 0; i < currentStep; i++) {
            totalFrameCount += Resources.segmentTables[stageIndex][1][Resources.findSegment(Resources.segmentTables[stageIndex][0], i)];
        }
        currentFrameCount = Resources.segmentTables[stageIndex][1][Resources.findSegment(Resources.segmentTables[stageIndex][0], currentStep)];
    }

    /**
     * At maxSteps the call does nothing, so the step never passes maxSteps and isDone stays true.
     */
    public void advance() {
        if (currentStep < maxSteps) {
            currentStep++;
            // The finished step's frames are added before the current count is replaced by the
            // next step's.
            totalFrameCount += currentFrameCount;
            currentFrameCount = Resources.segmentTables[stageIndex][1][Resources.findSegment(Resources.segmentTables[stageIndex][0], currentStep)];
        }
    }

    public int getTotal() {
        return totalFrameCount;
    }

    public int getCurrent() {
        return currentFrameCount;
    }

    public int getIndex() {
        return currentStep;
    }

    public boolean isDone() {
        return currentStep == maxSteps;
    }

    public void handleInput(int[] input) {
        // Odd steps 1 to 7 require exactly one of masks 1 to 4 to be held in input[1]; the even
        // steps after them wait until all four are released, so holding a key cannot skip two
        // steps at once.
        switch (currentStep) {
            case 1:
                if ((input[1] & GameInput.keyMasks[1]) != 0 && (input[1] & GameInput.keyMasks[2]) == 0 &&
                    (input[1] & GameInput.keyMasks[3]) == 0 && (input[1] & GameInput.keyMasks[4]) == 0) {
                    advance();
                }
                break;
            case 2:
                if ((input[1] & (GameInput.keyMasks[1] | GameInput.keyMasks[2] | GameInput.keyMasks[3] | GameInput.keyMasks[4])) == 0) {
                    advance();
                }
                break;
            case 3:
                if ((input[1] & GameInput.keyMasks[2]) != 0 && (input[1] & GameInput.keyMasks[1]) == 0 &&
                    (input[1] & GameInput.keyMasks[3]) == 0 && (input[1] & GameInput.keyMasks[4]) == 0) {
                    advance();
                }
                break;
            case 4:
                if ((input[1] & (GameInput.keyMasks[1] | GameInput.keyMasks[2] | GameInput.keyMasks[3] | GameInput.keyMasks[4])) == 0) {
                    advance();
                }
                break;
            case 5:
                if ((input[1] & GameInput.keyMasks[3]) != 0 && (input[1] & GameInput.keyMasks[2]) == 0 &&
                    (input[1] & GameInput.keyMasks[1]) == 0 && (input[1] & GameInput.keyMasks[4]) == 0) {
                    advance();
                }
                break;
            case 6:
                if ((input[1] & (GameInput.keyMasks[1] | GameInput.keyMasks[2] | GameInput.keyMasks[3] | GameInput.keyMasks[4])) == 0) {
                    advance();
                }
                break;
            case 7:
                if ((input[1] & GameInput.keyMasks[4]) != 0 && (input[1] & GameInput.keyMasks[2]) == 0 &&
                    (input[1] & GameInput.keyMasks[3]) == 0 && (input[1] & GameInput.keyMasks[1]) == 0) {
                    advance();
                }
                break;
            case 8:
                if ((input[1] & (GameInput.keyMasks[1] | GameInput.keyMasks[2] | GameInput.keyMasks[3] | GameInput.keyMasks[4])) == 0) {
                    advance();
                }
                break;
            // Steps 9 to 11 test input[0] instead, each against its own mask.
            case 9:
                if ((input[0] & GameInput.keyMasks[5]) != 0) {
                    advance();
                }
                break;
            case 10:
                if ((input[0] & GameInput.keyMasks[15]) != 0) {
                    advance();
                }
                break;
            case 11:
                if ((input[0] & GameInput.keyMasks[21]) != 0) {
                    advance();
                }
                break;
        }
    }

    public String[] getStrings() {
        return tutorialTexts;
    }

    public short[][] getSegments() {
        return tutorialSprites;
    }
}
