package game.level;

import unnamed.GameMIDlet;

/**
 * Purchase dialog shown over any screen. Steps: 0 prompt, 1 sending, 2 failed, 3 succeeded.
 * While a dialog is open (isBusy) GameScreen hands it the input, the step and the paint.
 */
public class GameCanvas {
    GameScreen screen;
    /**
     * -1 means no dialog is open; select sets kind 0 to 3.
     */
    int kind = -1;
    int value;
    byte step;
    boolean requested;
    int waitTicks;
    /**
     * frame counts dialog changes; GameScreen copies it to shownFrame once it has painted.
     */
    int frame;
    int shownFrame;

    public GameCanvas(GameScreen screen) {
        this.screen = screen;
    }

    public boolean isBusy() {
        return kind >= 0;
    }

    /**
     * Opens the dialog: kind 0 level purchase, 1 send high score, 2 item purchase, 3 lives.
     */
    public void select(int kind, int value) {
        this.kind = kind;
        this.value = value;
        step = 0;
        requested = false;
        waitTicks = 0;
        frame++;
    }

    public void handleInput(int[] in) {
        if (step == 0 && (in[0] & GameInput.keyMasks[6]) != 0) {
            step = 1;
            // The new frame value holds the request back until the sending step has been painted.
            frame++;
        } else if (step != 1 && (in[0] & GameInput.keyMasks[7]) != 0) {
            kind = -1;
        }
    }

    public void tick() {
        if (step != 1) {
            return;
        }
        // The request goes out only once the sending screen has been painted.
        if (!requested) {
            if (shownFrame == frame) {
                GameMIDlet.instance.requestCharge(kind, value);
                requested = true;
            }
            return;
        }
        int state = GameMIDlet.instance.chargeState;
        // State 3 is paid: the purchase takes effect before the success step is shown, and kind 1
        // changes nothing here.
        if (state == 3) {
            switch (kind) {
                case 0:
                    screen.consumePurchase();
                    break;
                case 2:
                    screen.applyPurchase();
                    break;
                case 3:
                    screen.saveStats(1);
                    break;
            }
            step = 3;
            frame++;
        } else if (state == 2 || ++waitTicks >= 300) {
            // The fetch thread does not answer when its connection fails: give up after 30 s.
            step = 2;
            frame++;
        }
    }

    public void render() {
        screen.renderer.drawPurchaseDialog(kind, step, screen.uiImages, screen.indicators);
    }
}
