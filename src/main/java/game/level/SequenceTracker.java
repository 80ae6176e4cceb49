package game.level;

import app.data.Resources;

/**
 * Steps through the tutorial for one language and key scheme, keeping the number of text lines
 * shown by all finished steps (the first line of the current step) and the current step's line count.
 */
public class SequenceTracker {
    private int firstLine;
    private int lineCount;
    private byte language;
    private byte keyScheme;
    private int currentStep = 0;
    private String[] tutorialTexts;
    private short[][] tutorialSprites;
    private int maxSteps;

    public SequenceTracker(int stepCount, byte scheme, byte lang) {
        maxSteps = stepCount;
        keyScheme = scheme;
        language = lang;
        firstLine = 0;
        // The step number is mapped to a segment of row 0 of the language's table, and row 1 gives
        // that segment's line count; with the one table shown, steps 0 to 8 fall in segment 0 (1
        // line).
        lineCount = Resources.segmentTables[language][1][Resources.findSegment(Resources.segmentTables[language][0], currentStep)];
        loadTutorialData();
    }

    private void loadTutorialData() {
        tutorialTexts = null;
        tutorialSprites = null;
        // Only languages whose initial byte is 0 load texts; any other value leaves both texts and
        // sprites null, so callers must handle null from getStrings and getSegments.
        if (Resources.initialBytes[language] == 0) {
            // The key has the form language digit + "teach" + key scheme, for example "0teach1", and must
            // match a name in Resources.stringNames after the first digit.
            tutorialTexts = Resources.loadStrings(new StringBuffer().append(language).append("teach").append(keyScheme).toString());
        } else if (Resources.initialBytes[language] == 1) {
        }
    }

    public void setKeyScheme(byte scheme) {
        keyScheme = scheme;
        loadTutorialData();
        recalculate();
    }

    public void setLanguage(byte lang) {
        language = lang;
        loadTutorialData();
        recalculate();
    }

    /**
     * Rebuilds the first line from step 0 after a change, since the earlier steps may map to
     * other line counts in the new table.
     */
    private void recalculate() {
        firstLine = 0;
        for (int i = 0; i < currentStep; i++) {
            firstLine += Resources.segmentTables[language][1][Resources.findSegment(Resources.segmentTables[language][0], i)];
        }
        lineCount = Resources.segmentTables[language][1][Resources.findSegment(Resources.segmentTables[language][0], currentStep)];
    }

    /**
     * At maxSteps the call does nothing, so the step never passes maxSteps and isDone stays true.
     */
    public void advance() {
        if (currentStep < maxSteps) {
            currentStep++;
            // The finished step's lines are added before the line count is replaced by the
            // next step's.
            firstLine += lineCount;
            lineCount = Resources.segmentTables[language][1][Resources.findSegment(Resources.segmentTables[language][0], currentStep)];
        }
    }

    public int getFirstLine() {
        return firstLine;
    }

    public int getLineCount() {
        return lineCount;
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
