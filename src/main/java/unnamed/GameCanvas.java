/*
 * GameCanvas runs the game loop on its own thread and renders every screen into a 240x320
 * off-screen buffer, which paint copies to the display. About every 100 ms the loop ticks either
 * the GameScreen built in the constructor or, while gameState is 60, the MIDlet's carousel
 * overlay, then repaints and waits for the paint to finish. The public draw methods take the
 * game's data arrays as parameters and read the shared counter array set through setState for
 * phases and animation steps. During play the map is kept in a separate 240x200 scroll image that
 * is shifted through a shadow copy and patched tile by tile; drawStageIntro creates those buffers
 * and the enter hooks drop them. Key events are converted first and then sent to the carousel or
 * the game screen by the same gameState test.
 */
package unnamed;

import game.level.ActorList;
import game.level.Actor;
import game.level.GameScene;
import game.level.GameScreen;
import game.level.SequenceTracker;

import app.data.Resources;
import data.ScreenHost;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameCanvas is both the host the game screen draws through (ScreenHost, GameScene) and the
 * Runnable whose thread drives it; every draw method targets bufferImage, and only the carousel
 * overlay in paint draws straight onto the screen Graphics.
 */
public class GameCanvas extends FullCanvas
    implements ScreenHost, GameScene, Runnable
{

    /**
     * Created in the constructor with this canvas. Its gameState decides each frame whether the
     * carousel or the game is ticked and where keys go, and drawHelpPanel, drawWorldMap and
     * drawPurchaseDialog read its cursor, currentCell and cellFlags3 directly.
     */
    GameScreen game;
    /**
     * Owning MIDlet. Its carousel field is read on every frame, paint and key event, and
     * destroyApp is called on it once the loop in run ends.
     */
    GameMIDlet midlet;
    /**
     * Set only by stopGame. run tests it before each frame, and paint draws nothing once it is
     * true.
     */
    private boolean stopped;
    long lastFrameTime;
    long frameStartTime;
    /**
     * Small plain system font, applied to bufferGraphics on every paint. drawPagedText measures
     * coloured runs with this same object, so the measured and drawn widths only agree while both
     * use it.
     */
    Font font;
    /**
     * Counter array handed over by setState and read by most draw methods. What each index means
     * depends on the screen being drawn: state[0] is a phase step on the map and a progress count
     * on loading screens. It is null until setState runs, so those draws need setState first.
     */
    int state[];
    /**
     * The frame that all draw methods paint into. bufferDirect wraps the same surface for the
     * flipped or rotated drawing done through Nokia DirectGraphics.
     */
    Graphics bufferGraphics;
    DirectGraphics bufferDirect;
    Image bufferImage;
    /**
     * Holds the rendered map between frames, so only newly exposed or changed tiles need drawing.
     * It is copied into the frame at y 48, just below the 48-pixel top panel, and is null until
     * drawStageIntro and again after releaseBuffers.
     */
    Image scrollImage;
    Graphics scrollGraphics;
    DirectGraphics scrollDirect;
    /**
     * Scratch copy of the same size used by shiftScrollImage to move the map picture, because MIDP
     * does not allow an image to be drawn onto its own Graphics.
     */
    Image shadowImage;
    Graphics shadowGraphics;
    int scrollOffset;

    /**
     * The frame buffer and GameScreen are created before startThread, so the loop's first update
     * and paint find game and the buffer already assigned. Because the thread starts here, run may
     * begin before the caller has shown the canvas.
     */
    public GameCanvas(GameMIDlet parentMidlet)
    {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        scrollOffset = -36;
        midlet = parentMidlet;
        game = new GameScreen(this);
        bufferImage = Image.createImage(240, 320);
        bufferGraphics = bufferImage.getGraphics();
        bufferDirect = DirectUtils.getDirectGraphics(bufferGraphics);
        startThread();
    }

    /**
     * Fixed-rate loop of about ten frames per second: tick, paint synchronously, then sleep for
     * the rest of 100 ms. A frame that took 30 ms sleeps 70 ms, and one that took 120 ms does not
     * sleep. An exception escaping a tick or paint ends the loop just as stopGame does, and in
     * both cases the MIDlet is then destroyed.
     */
    public void run()
    {
        try
        {
            while(!stopped) 
            {
                long startTime = currentTime();
                // While gameState is 60, midlet.carousel owns the frame: it is ticked here, painted
                // over the buffer in paint, and receives all key events, while game.update is
                // skipped. The carousel is read once, as a key may drop it between the test and the
                // call.
                GameCarousel carousel = midlet.carousel;
                if(game.gameState == 60 && carousel != null)
                    carousel.tick();
                else
                    game.update();
                repaint();
                // serviceRepaints blocks until paint has copied the buffer, so the next tick does
                // not start on the following frame while this one is still being shown.
                serviceRepaints();
                long endTime = currentTime();
                // The end time is taken after painting, so the cost of drawing counts against the
                // 100 ms budget.
                if(endTime - startTime < 100L)
                    Thread.sleep(100L - (endTime - startTime));
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // Reached after stopGame or after an exception. destroyApp(true) shuts the MIDlet down
        // without letting it refuse.
        midlet.destroyApp(true);
    }

    /**
     * Shows the last completed frame by copying the whole buffer at the origin; the carousel is
     * drawn on top only while gameState is 60.
     */
    public void paint(Graphics graphics)
    {
        // Once stopped, paint draws nothing, so a late repaint does not show the overlay carousel
        // after it was cleared.
        if(!stopped)
        {
            // The font is set on the buffer rather than on the screen Graphics, because all text
            // goes into the buffer through drawText and drawString.
            bufferGraphics.setFont(font);
            graphics.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            GameCarousel carousel = midlet.carousel;
            if(game.gameState == 60 && carousel != null)
                carousel.paint(graphics);
        }
    }

    /**
     * Key codes pass through GameMIDlet.minisoyoKeyConvert first, so the carousel, the dismiss
     * test and the game all compare converted codes.
     */
    public void keyPressed(int keyCode)
    {
        keyCode = GameMIDlet.minisoyoKeyConvert(keyCode);
        if(game.gameState == 60)
        {
            // The key is queued before the dismiss test, so the carousel also receives the key
            // that closes it.
            midlet.carousel.queueKey(keyCode);
            // A key of -5 (OK) or KEY_NUM5 while the carousel reports spare 0 dismisses it: gameState becomes
            // 7 and the carousel is dropped, so later keys go back to game.pressKey.
            if(midlet.carousel.spare == 0 && (keyCode == -5 || keyCode == KEY_NUM5))
            {
                game.gameState = 7;
                // Both links are cut. On their next read of midlet.carousel, run and paint see
                // null and return to the game path.
                midlet.carousel.gameMidlet = null;
                midlet.carousel = null;
            }
        } else
        {
            game.pressKey(keyCode);
        }
    }

    /**
     * Uses the same gameState 60 test as keyPressed. A press and its release reach the same
     * receiver, unless the press dismissed the carousel; that release then goes to
     * game.releaseKey.
     */
    public void keyReleased(int keyCode)
    {
        keyCode = GameMIDlet.minisoyoKeyConvert(keyCode);
        if(game.gameState == 60)
            midlet.carousel.clearPendingKey(keyCode);
        else
            game.releaseKey(keyCode);
    }

    /**
     * Keeps the caller's array itself, not a copy, so later changes the caller makes to it appear
     * in the next draw without another call.
     */
    public void setState(int counters[])
    {
        state = counters;
    }

    /**
     * The fill is still limited by the current clip of the given Graphics, which is why the draw
     * methods reset the clip to 240x320 after narrowing it.
     */
    public void fillScreen(int color, Graphics graphics)
    {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Every call starts another thread that runs run on this canvas; in the code shown, the
     * constructor makes the only call.
     */
    public void startThread()
    {
        (new Thread(this)).start();
    }

    /**
     * Only raises the flag: the current frame finishes, then run leaves its loop and destroys the
     * MIDlet.
     */
    public void stopGame()
    {
        stopped = true;
    }

    /**
     * Protected so the frame clock can be replaced. run uses only the difference between two
     * readings, so any steady millisecond source works.
     */
    protected long currentTime()
    {
        return System.currentTimeMillis();
    }

    /**
     * Returns early if the buffer does not exist yet. The lines are 18 pixels apart and centred as
     * a block: with three lines the first top is (320 - 54) >> 1 = 133, then 151 and 169, all
     * centred on x 120.
     */
    public void drawNotice()
    {
        if(null == bufferGraphics)
            return;
        fillScreen(0, bufferGraphics);
        String lines[] = {
            "\u6B64\u6E38\u620F\u4FDD\u8BC1\u4E0D\u4F1A\u5BF9", "\u60A8\u7684\u624B\u673A\u6027\u80FD\uFF0C\u4E2A", "\u4EBA\u8D44\u6599\u4EA7\u751F\u5F71\u54CD\u3002"
        };
        bufferGraphics.setColor(0xffffff);
        for(int i = 0; i < lines.length; i++)
            bufferGraphics.drawString(lines[i], 120, 0 + (320 - lines.length * 18 >> 1) + i * 18, Graphics.TOP | Graphics.HCENTER);

    }

    /**
     * state[0] is the logo step. Up to 10, the lower logo is revealed left to right through a clip
     * that grows 10 pixels per step. From 11 to 19 both logos show stacked with a 10-pixel gap,
     * and from 20 logos[2] alone is centred on the screen.
     */
    public void drawLogos(Image logos[])
    {
        if(null == bufferGraphics)
            return;
        fillScreen(0xffffff, bufferGraphics);
        if(state[0] < 20)
        {
            if(state[0] <= 10)
            {
                // Worked position: with logos 40 and 30 pixels high, the pair starts at (320 - 40
                // - 30 - 10) >> 1 = 120 and the lower logo's top is 120 + 40 + 10 = 170. At step 5
                // the clip is 50 pixels wide, starting at the left edge of logos[0]'s width.
                bufferGraphics.setClip(120 - (logos[0].getWidth() >> 1), 0 + (320 - logos[0].getHeight() - logos[1].getHeight() - 10 >> 1) + logos[0].getHeight() + 10, state[0] * 10, logos[0].getHeight());
                bufferGraphics.drawImage(logos[1], 120, 0 + (320 - logos[0].getHeight() - logos[1].getHeight() - 10 >> 1) + logos[0].getHeight() + 10, Graphics.TOP | Graphics.HCENTER);
            } else
            {
                bufferGraphics.drawImage(logos[0], 120, 0 + (320 - logos[0].getHeight() - logos[1].getHeight() - 10 >> 1), Graphics.TOP | Graphics.HCENTER);
                bufferGraphics.drawImage(logos[1], 120, 0 + (320 - logos[0].getHeight() - logos[1].getHeight() - 10 >> 1) + logos[0].getHeight() + 10, Graphics.TOP | Graphics.HCENTER);
            }
        } else
        {
            bufferGraphics.drawImage(logos[2], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }
        // The clip is widened back because later drawing on the buffer assumes the whole screen
        // can be written.
        bufferGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Uses the image bar, mode 0 of drawLoadingBar. state must already be set, since the bar
     * position divides by state[10].
     */
    public void drawCarouselLoading(Image barImages[])
    {
        if(null == bufferGraphics)
        {
            return;
        } else
        {
            drawLoadingBar(barImages, 0);
            return;
        }
    }

    /**
     * soundTexts is indexed by the language in settings[4] and holds one language, so settings[4]
     * must be 0 here. The question sits just above the centre line, and the two answers sit in the
     * lower-left and lower-right corners.
     */
    public void drawSoundPrompt(byte settings[])
    {
        String soundTexts[][] = {
            {
                "\u5F00\u542F\u97F3\u4E50\uFF1F", "\u5F00", "\u5173"
            }
        };
        fillScreen(0, bufferGraphics);
        bufferGraphics.setColor(0xff0000);
        bufferGraphics.drawString(soundTexts[settings[4]][0], 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
        drawText(soundTexts[settings[4]][1], 5, 315, Graphics.BOTTOM | Graphics.LEFT);
        drawText(soundTexts[settings[4]][2], 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Main-menu entry point: it passes menu set 0, while drawScene passes 1 for the in-game pause
     * menu. The about text, high scores, alphabet and promo image are passed on for the other
     * main-menu pages.
     */
    public void drawMainMenu(Image screenImages[], byte menuPage[], byte menuCursor[], byte settings[], Image uiImages[], String helpText[][], String aboutText[], 
            byte highScores[][], Image digitImages[][], String alphabet, Image promoImage, Image itemImages[], byte animationFrame[], byte itemFrames[][])
    {
        drawMenu(screenImages, menuPage, menuCursor, settings, uiImages, (byte)0, helpText, aboutText, highScores, digitImages, alphabet, promoImage, itemImages, animationFrame, itemFrames);
    }

    /**
     * Image loading and game-image loading both use the text-and-line screen, mode 1 of
     * drawLoadingBar.
     */
    public void drawImageLoading(Image barImages[])
    {
        drawLoadingBar(barImages, 1);
    }

    public void drawGameImageLoading(Image barImages[])
    {
        drawLoadingBar(barImages, 1);
    }

    /**
     * Draws two save slots over the tiled background. Each slot shows its name or an empty label,
     * progress, card count, an animated icon and an indicator grid; then come the bouncing arrows,
     * the optional action popup and the soft keys. state[4] animates the icon, state[5] is the
     * selected slot, and state[6..8] give the action, frame and direction of the player sprite
     * beside it.
     */
    public void drawSlotMenu(byte settings[], Image uiImages[], byte slotInfo[][], Image itemImages[], byte itemFrames[][], Image playerImages[], byte playerFrames[][][], short viewports[][], 
            byte slotIndicators[][][])
    {
        String slotNames[][] = {
            {
                "\u5B58\u6863\u4E00", "\u5B58\u6863\u4E8C"
            }
        };
        String emptyLabels[] = {
            "\u7A7A\u5B58\u6863", ""
        };
        drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)0, uiImages);
        // The loop bound comes from the language row of slot names, so two slots are drawn, and
        // slotInfo and slotIndicators need at least that many rows.
        for(int slot = 0; slot < slotNames[settings[4]].length; slot++)
        {
            int x = 125;
            // Slot y is the bottom of the name panel. With a 40-pixel panel image, slot 0 ends at
            // 75 and slot 1 at 195.
            int y = uiImages[3].getHeight() + 35 + slot * 120;
            bufferGraphics.drawImage(uiImages[3], 0 + x, 0 + y, Graphics.BOTTOM | Graphics.HCENTER);
            drawColoredText(slotInfo[slot][0] != 0 ? slotNames[settings[4]][slot] : emptyLabels[settings[4]], x, y - 11, 0, 0xfcff00, Graphics.HCENTER | Graphics.BOTTOM);
            // Progress is slotInfo[slot][0] out of 40, as a whole percent with integer division:
            // 10 gives 25% and 7 gives 17%.
            drawColoredText((slotInfo[slot][0] * 100) / 40 + "%", x - 10, y + 5, 0, 0xfcff00, Graphics.RIGHT | Graphics.TOP);
            drawColoredText(slotInfo[slot][1] + "/10", x + 20, y + 5, 0, 0xfcff00, Graphics.LEFT | Graphics.TOP);
            // The last row of itemFrames is an animation strip indexed by state[4].
            bufferGraphics.drawImage(itemImages[itemFrames[itemFrames.length - 1][state[4]]], 0 + x + 10, 0 + y, Graphics.TOP | Graphics.HCENTER);
            // The player sprite is drawn only beside the selected slot, 10 pixels left of the
            // panel's left edge.
            if(slot == state[5])
                drawPlayerSprite(x - (uiImages[3].getWidth() >> 1) - 10, y, Graphics.BOTTOM | Graphics.HCENTER, state[8], state[6], state[7], playerImages, playerFrames, viewports, (byte)0);
            // The grid starts at x 75 and 28 pixels below the panel bottom, with one 18-pixel row
            // per indicator row.
            int gridOrigin[] = {
                75, 0 + y + 10 + 18
            };
            // iconRows gives, for each row, the itemFrames rows used for the main icons and for
            // the extra icons. Only three rows exist, so slotIndicators[slot] may hold at most
            // three rows.
            int iconRows[][] = {
                {
                    0, 6
                }, {
                    1, 7
                }, {
                    2, 4
                }
            };
            // Each row draws boxes 0..entry 2, filled up to entry 1, then entry 5 extra boxes, of
            // which the first entry 4 are filled.
            for(int row = 0; row < slotIndicators[slot].length; row++)
            {
                for(int box = 0; box <= slotIndicators[slot][row][2]; box++)
                {
                    bufferGraphics.setColor(0xffffff);
                    bufferGraphics.drawRect(gridOrigin[0] + box * 18, gridOrigin[1] + row * 18, 16, 16);
                    if(box <= slotIndicators[slot][row][1])
                        bufferGraphics.drawImage(itemImages[itemFrames[iconRows[row][0]][slotIndicators[slot][row][0]]], gridOrigin[0] + box * 18 + 1, gridOrigin[1] + row * 18 + 1, Graphics.TOP | Graphics.LEFT);
                }

                for(int extraBox = 0; extraBox < slotIndicators[slot][row][5]; extraBox++)
                {
                    bufferGraphics.setColor(0xffffff);
                    bufferGraphics.drawRect(gridOrigin[0] + (extraBox + slotIndicators[slot][row][2] + 1) * 18, gridOrigin[1] + row * 18, 16, 16);
                    if(extraBox < slotIndicators[slot][row][4])
                        bufferGraphics.drawImage(itemImages[itemFrames[iconRows[row][1]][slotIndicators[slot][row][3]]], gridOrigin[0] + (extraBox + slotIndicators[slot][row][2] + 1) * 18 + 1, gridOrigin[1] + row * 18 + 1, Graphics.TOP | Graphics.LEFT);
                }

            }

        }

        // Up and down arrows on the right edge. As state[11] - state[1] grows, the upper image
        // moves down and the lower one moves up by the same amount, so the pair bounces toward
        // each other.
        drawImagePair(240 - (uiImages[8].getWidth() >> 1), 10 + uiImages[8].getHeight() + state[11] - state[1], 320 - uiImages[9].getHeight() - uiImages[8].getHeight() - state[11] + state[1], uiImages[8]);
        // state[2] == 1 opens the action popup. Rows are 12 * (state[0] + 1) pixels apart, so they
        // spread out as state[0] grows (state[0] = 2 gives 36). The row at state[3] uses the
        // highlighted image 3 instead of 2.
        if(state[2] == 1)
        {
            String slotOptions[][] = {
                {
                    "\u7EE7\u7EED\u6E38\u620F", "\u6E05\u9664\u5B58\u6863", "\u53D6  \u6D88"
                }
            };
            for(int option = 0; option < slotOptions[settings[4]].length; option++)
            {
                bufferGraphics.drawImage(uiImages[2 + (state[3] != option ? 0 : 1)], 0, 0 + option * 12 * (state[0] + 1) + uiImages[2 + (state[3] != option ? 0 : 1)].getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                drawColoredText(slotOptions[settings[4]][option], uiImages[2].getWidth() / 2, option * 12 * (state[0] + 1) + uiImages[2 + (state[3] != option ? 0 : 1)].getHeight() - 11, 0, 0xfcff00, Graphics.HCENTER | Graphics.BOTTOM);
            }

        }
        drawSoftKeys(0, settings, uiImages);
    }

    /**
     * state[0] runs a two-part sequence. Steps 0 to 7 show the scenery strip at y 95, with story
     * text at step 4; steps 8 to 16 show the level map, with a choice label at step 12. byte0
     * indexes both slotInfo and game.cellFlags3, and state[8] animates the card icon.
     */
    public void drawWorldMap(Image uiImages[], int wrapWidth, short sceneryScroll[][], short sceneryLayout[][], Image sceneryImages[], String storyText[], Image levelIcons[], byte worldMap[][], byte mapPosition[][], 
            short viewports[][], Image playerImages[], byte playerFrames[][][], Image itemImages[], byte itemFrames[][], byte abyte1[], byte settings[], 
            byte byte0, byte slotInfo[][])
    {
        fillScreen(0, bufferGraphics);
        int top = 95;
        // Step 8 falls in neither range, so at that step only the curtain bars are drawn over the
        // black background.
        if(state[0] > 0 && state[0] < 8)
        {
            drawScenery(wrapWidth, sceneryScroll, sceneryLayout, sceneryImages, playerImages, playerFrames, viewports, (byte)0);
        }
        else
        if(state[0] > 8 && state[0] < 16)
        {
            // Only cells in the visible range viewports[0][4..7] are drawn. Each cell is 16 pixels
            // square, offset by the viewport origin and moved 95 pixels down.
            for(int col = viewports[0][4]; col < viewports[0][6]; col++)
            {
                for(int row = viewports[0][5]; row < viewports[0][7]; row++)
                {
                    byte byte1 = worldMap[row][col];
                    // Value 0 is a path cell. A 4-pixel white bar links it to the cell below when
                    // that cell is not -128, and otherwise to the cell on the right; -128 cells
                    // are empty and skipped.
                    if(byte1 == 0)
                    {
                        bufferGraphics.setColor(0xffffff);
                        if(worldMap[row + 1][col] != -128)
                        {
                            bufferGraphics.fillRect(0 + viewports[0][2] + col * 16 + 6, top + 0 + viewports[0][3] + row * 16 - 2, 4, 20);
                        } else
                        if(worldMap[row][col + 1] != -128)
                            bufferGraphics.fillRect(0 + viewports[0][2] + col * 16 - 2, top + 0 + viewports[0][3] + row * 16 + 6, 20, 4);
                    } else
                    if(byte1 != -128)
                    {
                        // Other values are level nodes. The level returned by Resources.absByte
                        // picks the icon band: 1 to 40 gives icon 3 for positive cells and 4
                        // otherwise, 41 to 80 gives 0 or 1, 81 to 120 gives 2, and anything else
                        // keeps 0. A positive cell with level 50 draws icon 0.
                        byte level = Resources.absByte(byte1);
                        int icon = 0;
                        if(level > 0 && level <= 40)
                            icon = byte1 <= 0 ? 4 : 3;
                        else
                        if(level > 40 && level <= 80)
                            icon = byte1 <= 0 ? 1 : 0;
                        else
                        if(level > 80 && level <= 120)
                            icon = 2;
                        bufferGraphics.drawImage(levelIcons[icon], 0 + viewports[0][2] + col * 16 + 8, top + 0 + viewports[0][3] + row * 16 + 8, Graphics.VCENTER | Graphics.HCENTER);
                        // The flashing marker appears only on levels listed in the card list when the
                        // current cell's flag is 1.
                        if(Resources.indexOfByte(abyte1, game.toMappedLevel(byte1)) < abyte1.length && game.cellFlags3[byte0] == 1)
                            bufferGraphics.drawImage(itemImages[itemFrames[itemFrames.length - 1][state[8]]], 0 + viewports[0][2] + col * 16 + 8, top + 0 + viewports[0][3] + row * 16 + 8, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }

            }

            // The sprite is bottom-centred on the map cell in mapPosition[1]. Cell (3, 2) gives x
            // 56 and y 95 + 48 = 143, before drawPlayerSprite adds the viewport offset.
            drawPlayerSprite(0 + (mapPosition[1][0] * 16 + 8), top + 0 + (mapPosition[1][1] * 16 + 16), Graphics.BOTTOM | Graphics.HCENTER, state[1], state[6], state[7], playerImages, playerFrames, viewports, (byte)0);
            // One 14-pixel box per card, centred as a row: 10 cards start at x (240 - 140) >> 1 =
            // 50.
            for(int card = 0; card < abyte1.length; card++)
            {
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.drawRect(0 + (240 - 14 * abyte1.length >> 1) + card * 14, top + 0 + 80 - 20 + uiImages[3].getHeight() - 1, 13, 17);
                // A negative entry marks a found card and is drawn with the animated icon.
                if(abyte1[card] < 0)
                    bufferGraphics.drawImage(itemImages[itemFrames[itemFrames.length - 1][state[8]]], 0 + (240 - 14 * abyte1.length >> 1) + card * 14 + 1 + 6, top + 0 + 80 - 20 + uiImages[3].getHeight(), Graphics.TOP | Graphics.HCENTER);
            }

            int textX = 120;
            int textY = 60 + uiImages[3].getHeight();
            // Same percentage and count formulas as on the slot menu, taken from slotInfo row
            // byte0.
            drawColoredText((slotInfo[byte0][0] * 100) / 40 + "%", textX - 10, top + textY, 0, 0xfcff00, Graphics.RIGHT | Graphics.BOTTOM);
            drawColoredText(slotInfo[byte0][1] + "/10", textX + 20, top + textY, 0, 0xfcff00, Graphics.LEFT | Graphics.BOTTOM);
        }
        // Values 0-3 and 5-7 open and close the bars around the 80-pixel strip, and 8-11 and 13-16
        // do the same around the 120-pixel map. Steps 4 and 12 leave the screen open for text.
        if(state[0] >= 0 && state[0] < 4)
            drawCurtainBars(0, top, 80, 4, state[0], 1, 0);
        else
        if(state[0] > 4 && state[0] < 8)
            drawCurtainBars(0, top, 80, 4, state[0] - 4, 0, 0);
        else
        if(state[0] >= 8 && state[0] < 12)
            drawCurtainBars(0, top - 20, 120, 4, state[0] - 8, 1, 0);
        else
        if(state[0] > 12 && state[0] <= 16)
            drawCurtainBars(0, top - 20, 120, 4, state[0] - 12, 0, 0);
        if(state[0] == 4)
            drawStoryText(storyText, settings);
        // choices is indexed by state[2] - 1 first and by language second, so state[2] of 1 or 2
        // selects one of the two labels.
        if(state[0] == 12 && state[2] > 0)
        {
            int boxY = top + 80 - 16;
            String choices[][] = {
                {
                    "\u8FDB\u5165\u6218\u6597"
                }, {
                    "\u8FD4\u56DE\u83DC\u5355"
                }
            };
            bufferGraphics.drawImage(uiImages[3], 120, 0 + boxY + uiImages[3].getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
            drawColoredText(choices[state[2] - 1][settings[4]], 120, boxY + uiImages[3].getHeight() - 11, 0, 0xfcff00, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // Soft keys show only while the map itself is up, not during the scenery part.
        if(state[0] > 8 && state[0] < 16)
            drawSoftKeys(0, settings, uiImages);
    }

    /**
     * Mode 0 repeats each sprite rightward from its row's scroll position, and mode 1 repeats it
     * leftward. drawWorldMap passes 0 and drawResults passes 1. sceneryScroll[row][1] is the row's
     * current x.
     */
    private void drawScenery(int wrapWidth, short sceneryScroll[][], short sceneryLayout[][], Image sceneryImages[], Image playerImages[], byte playerFrames[][][], short viewports[][], byte mode)
    {
        int top = 95;
        // Scenery sprites are clipped to the 80-pixel band starting at y 95. The clip is reset to the
        // full screen at the end.
        bufferGraphics.setClip(0, 0 + top, 240, 80);
        for(int row = 0; row < sceneryLayout.length; row++)
        {
            // Each row of sceneryLayout holds three equal-sized groups followed by one extra value. The
            // groups are image indices, visibility flags (1 = draw) and x offsets, and the last
            // value is the y offset. A row of length 7 holds 2 sprites.
            for(int sprite = 0; sprite < (sceneryLayout[row].length - 1) / 3; sprite++)
            {
                if(1 != sceneryLayout[row][(sceneryLayout[row].length - 1) / 3 * 1 + sprite])
                    continue;
                // Drawing the player while walking row length - 5 places it in front of all
                // earlier rows and behind that row and every row after it.
                if(row == sceneryLayout.length - 5 && state[0] == 4)
                    drawPlayerSprite(120, top + 48, Graphics.BOTTOM | Graphics.HCENTER, state[1], state[6], state[7], playerImages, playerFrames, viewports, (byte)0);
                if(mode == 0)
                {
                    // Sprites repeat every wrapWidth pixels until they pass the 240-pixel width. In the
                    // last five rows the y position rises by half the x position, giving a slanted
                    // strip.
                    for(int rightX = sceneryScroll[row][1]; rightX + sceneryLayout[row][(sceneryLayout[row].length - 1) / 3 * 2 + sprite] <= 240; rightX += wrapWidth)
                        bufferGraphics.drawImage(sceneryImages[sceneryLayout[row][sprite]], 0 + rightX + sceneryLayout[row][(sceneryLayout[row].length - 1) / 3 * 2 + sprite], 0 + top + sceneryLayout[row][sceneryLayout[row].length - 1] - (row < sceneryLayout.length - 5 ? 0 : rightX / 2), Graphics.BOTTOM | Graphics.LEFT);

                } else
                if(mode == 1)
                {
                    // Mode 1 steps left instead. With scroll 100 and wrapWidth 80, copies start at
                    // 100, 20 and -60, and the last one reaches into view from the left edge.
                    for(int leftX = sceneryScroll[row][1]; leftX >= -wrapWidth; leftX -= wrapWidth)
                        bufferGraphics.drawImage(sceneryImages[sceneryLayout[row][sprite]], 0 + leftX + sceneryLayout[row][(sceneryLayout[row].length - 1) / 3 * 2 + sprite], 0 + top + sceneryLayout[row][sceneryLayout[row].length - 1] - (row < sceneryLayout.length - 5 ? 0 : leftX / 2), Graphics.BOTTOM | Graphics.LEFT);

                }
            }

        }

        bufferGraphics.setClip(0, 0, 240, 320);
    }

    private void drawStoryText(String storyText[], byte settings[])
    {
        int y = 185;
        drawBombKeyLabel(0 + y, settings);
        if(storyText != null)
            drawPagedText(16, y, storyText, state[4] * Resources.storyPageLines[settings[4]][0], Resources.min((state[4] + 1) * Resources.storyPageLines[settings[4]][0], storyText.length));
    }

    public void drawLevelLoading(Image barImages[])
    {
        drawLoadingBar(barImages, 1);
    }

    /**
     * At step 0, draws the level title panel and the stage info page chosen by getStageInfoPage.
     * Unlike the story and help pages, its end index is not clamped, so stageInfo must hold at
     * least (page + 1) * lines entries.
     */
    public void drawStageIntro(int levelRules[], String stageInfo[], Image uiImages[], byte settings[], int levelNumber)
    {
        if(state[0] == 0)
        {
            drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)0, uiImages);
            int titleHeight = 10 + uiImages[3].getHeight();
            int panelY = 96;
            bufferGraphics.drawImage(uiImages[3], 120, panelY + 0 + titleHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
            drawColoredText("\u7B2C" + levelNumber + "\u5173", 120, panelY + titleHeight - 10 - 11, 0, 0xfcff00, Graphics.BOTTOM | Graphics.HCENTER);
            if(stageInfo != null)
                drawPagedText(81, panelY + 10 + titleHeight, stageInfo, getStageInfoPage(levelRules) * Resources.stageInfoLines[settings[4]][0], (getStageInfoPage(levelRules) + 1) * Resources.stageInfoLines[settings[4]][0]);
            drawSoftKeys(3, settings, uiImages);
        }
        // The scroll and shadow buffers are created lazily, 240x200, on the first drawStageIntro after
        // they were released. drawMapLayer with overlay 0 dereferences them, so drawStageIntro must run
        // first.
        if(scrollImage == null)
        {
            scrollImage = Image.createImage(240, 200);
            scrollGraphics = scrollImage.getGraphics();
            scrollDirect = DirectUtils.getDirectGraphics(scrollGraphics);
            // The new map image starts as a solid 0x55382a fill, so any area without tiles shows
            // that colour.
            fillScreen(0x55382a, scrollGraphics);
            shadowImage = Image.createImage(240, 200);
            shadowGraphics = shadowImage.getGraphics();
        }
    }

    /**
     * Builds one frame of play from back to front: each later call draws over the earlier ones.
     * The order is the map, then bombs, carts, fire, items, the ordered actors, effects, the
     * cut-in panels, the status frame, the wipe bars, and finally the menu or help overlay.
     * overlay 0 is plain play, 1 the pause menu and 2 the help panel.
     */
    public void drawScene(byte mapHeader[][], byte tileAttributes[][], byte cellTypes[][], short viewports[][], Image tileImages[][], Image screenImages[], byte menuPage[], byte menuCursor[], byte settings[], Image uiImages[], byte overlay, String helpText[][], byte playerState[], Image playerImages[], byte playerFrames[][][], ActorList bombs,
            Image bombImages[], byte bombFrames[][], Image digitImages[][], ActorList monsters, Image monsterImages[][], Image bossImages[], byte monsterFrames[][][], byte fireGrid[][][], byte fireFrames[][], Image fireImages[], ActorList items,
            byte itemFrames[][], Image itemImages[], int carts[][], int missiles[][], Image hazardImages[], byte missileFrames[], Actor projectiles, byte projectileFrames[][][], Actor bossBurst, byte burstFrames[][][], Actor burstMarks, byte burstMarkFrames[], int levelRules[], String bossText[], int bossPortraits[], int windParticles[][], int drawOrder[][], SequenceTracker tutorial, byte tutorialAnim[],
            ActorList redrawCells, byte indicators[][], String stageInfo[], byte animationFrame[], int levelNumber)
    {
        drawMapLayer(mapHeader, tileAttributes, cellTypes, viewports, tileImages, redrawCells, overlay);
        drawBombs(bombs, bombImages, bombFrames, viewports, mapHeader);
        drawCarts(carts, hazardImages, viewports, mapHeader);
        drawFire(fireGrid, fireFrames, fireImages, viewports, mapHeader);
        drawItems(items, itemFrames, itemImages, viewports, mapHeader);
        drawObjectList(drawOrder, playerState, playerImages, playerFrames, missiles, hazardImages, missileFrames, monsters, projectiles, monsterImages, bossImages, monsterFrames, projectileFrames, mapHeader, viewports);
        drawBossBurst(bossBurst, burstFrames, monsterImages, bossImages, viewports);
        drawWindParticles(windParticles, viewports, hazardImages);
        drawBurstMarks(bossImages, burstMarks, burstMarkFrames, viewports);
        drawBossDefeat(bossImages, monsters, playerImages, bossText, uiImages, levelRules, bossPortraits, settings);
        drawTextBox(levelRules, tutorial, viewports, itemImages, itemFrames, tutorialAnim, uiImages, settings);
        // The status panel is drawn after the actors, so its border covers anything that crosses
        // the edge of the 200-pixel play area. The top and bottom panels are filled solid over it.
        drawStatusPanel(playerState, uiImages, digitImages, levelRules, indicators, itemFrames, itemImages);
        drawWipeBars();
        // The pause menu uses menu set 1 and passes null for the data that only the main-menu
        // pages use.
        if(overlay == 1)
            drawMenu(screenImages, menuPage, menuCursor, settings, uiImages, (byte)1, helpText, null, null, digitImages, null, null, itemImages, animationFrame, itemFrames);
        else
        if(overlay == 2)
            drawHelpPanel(levelRules, indicators, stageInfo, uiImages, settings, itemFrames, itemImages, levelNumber);
    }

    /**
     * The scroll image is updated only when overlay is 0; with an overlay open, the last map
     * picture is shown unchanged. The update shifts the old picture by the viewport change,
     * redraws the tile ranges viewports[layer][10..13] of every layer, then redraws each queued
     * cell.
     */
    private void drawMapLayer(byte mapHeader[][], byte tileAttributes[][], byte cellTypes[][], short viewports[][], Image tileImages[][], ActorList redrawCells, byte overlay)
    {
        if(overlay == 0)
        {
            // The shift is viewports[0][2..3] minus viewports[0][8..9]. For example, [2] of -40
            // and [8] of -32 move the picture 8 pixels left.
            shiftScrollImage(0, 0, scrollImage.getWidth(), scrollImage.getHeight(), viewports[0][2] - viewports[0][8], viewports[0][3] - viewports[0][9], Graphics.TOP | Graphics.LEFT);
            for(int layer = 0; layer < cellTypes.length; layer++)
            {
                for(int col = viewports[layer][10]; col < viewports[layer][12]; col++)
                {
                    for(int row = viewports[layer][11]; row < viewports[layer][13]; row++)
                        drawMapTile(layer, col, row, cellTypes, mapHeader, tileAttributes, viewports, tileImages, scrollGraphics, scrollDirect, 0, 0);

                }

            }

            // Each queued entry holds col, row and layer. Cells outside that layer's visible range
            // viewports[layer][4..7] are skipped because they are not part of the picture.
            if(redrawCells != null && redrawCells.size() > 0)
            {
                for(int index = 0; index < redrawCells.size(); index++)
                {
                    byte cell[] = redrawCells.get(index);
                    byte cellLayer = cell[2];
                    byte cellCol = cell[0];
                    byte cellRow = cell[1];
                    if(cellCol >= viewports[cellLayer][4] && cellCol < viewports[cellLayer][6] && cellRow >= viewports[cellLayer][5] && cellRow < viewports[cellLayer][7])
                        drawMapTile(cellLayer, cellCol, cellRow, cellTypes, mapHeader, tileAttributes, viewports, tileImages, scrollGraphics, scrollDirect, 0, 0);
                }

            }
        }
        // The picture is drawn at y 48, below the top panel. The null test lets a frame with an
        // overlay be drawn before the images exist.
        if(scrollImage != null)
            bufferGraphics.drawImage(scrollImage, 0, 48, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * cellTypes[layer] is a row-major grid that starts at map cell (mapHeader[layer][0], [1]) and
     * has mapHeader[layer][2] columns. Origin (2, 1), width 20, col 5 and row 3 give index 2 * 20
     * + 3 = 43. Negative tiles are empty, and layers other than 0 and 1 are never drawn.
     */
    private void drawMapTile(int layer, int col, int row, byte cellTypes[][], byte mapHeader[][], byte tileAttributes[][], short viewports[][], Image tileImages[][], Graphics graphics, DirectGraphics directGraphics, 
            int offsetX, int offsetY)
    {
        byte tile = cellTypes[layer][(row - mapHeader[layer][1]) * mapHeader[layer][2] + (col - mapHeader[layer][0])];
        // Layer 0 is only drawn where layer 1 has no tile.
        if(tile >= 0 && ((layer == 1 ? 1 : 0) | (layer == 0 && cellTypes[1][(row - mapHeader[1][1]) * mapHeader[1][2] + (col - mapHeader[1][0])] == -1 ? 1 : 0)) != 0)
        {
            // Entry 3 of a tile's 4-byte record selects a transform. Zero draws plainly; any other
            // value draws through DirectGraphics with the transform taken from
            // Resources.transforms.
            if(tileAttributes[layer][tile * 4 + 3] == 0)
                graphics.drawImage(tileImages[tileAttributes[layer][tile * 4 + 1]][tileAttributes[layer][tile * 4 + 2]], viewports[layer][2] + offsetX + col * mapHeader[layer][4] + (mapHeader[layer][4] >> 1), viewports[layer][3] + offsetY + row * mapHeader[layer][5] + mapHeader[layer][5], Graphics.BOTTOM | Graphics.HCENTER);
            else
                directGraphics.drawImage(tileImages[tileAttributes[layer][tile * 4 + 1]][tileAttributes[layer][tile * 4 + 2]], viewports[layer][2] + offsetX + col * mapHeader[layer][4] + (mapHeader[layer][4] >> 1), viewports[layer][3] + offsetY + row * mapHeader[layer][5] + mapHeader[layer][5], Graphics.BOTTOM | Graphics.HCENTER, Resources.transforms[tileAttributes[layer][tile * 4 + 3]]);
        }
    }

    /**
     * Frames the screen in three bands: a filled 48-pixel top panel, an unfilled border around the
     * 200-pixel play area, and a filled 72-pixel bottom panel. It then draws the lives,
     * playerState[9] - 1 icons, the score, the timer and the indicator grid.
     */
    private void drawStatusPanel(byte playerState[], Image uiImages[], Image digitImages[][], int levelRules[], byte indicators[][], byte itemFrames[][], Image itemImages[])
    {
        drawPatternFrame(uiImages, 0, 0, 240, 48, 0, 3);
        drawPatternFrame(uiImages, 0, 48, 240, 200, 1, 2);
        drawPatternFrame(uiImages, 0, 248, 240, 72, 0, 2);
        bufferGraphics.drawImage(uiImages[5], 8, 13, Graphics.TOP | Graphics.LEFT);
        // Lives are shown as playerState[10] - 1 in two digits. The digits are computed before the
        // test but drawn only when playerState[10] is positive.
        byte livesDigits[] = toDigitBytes(playerState[10] - 1, 2);
        if(playerState[10] > 0)
        {
            for(int livesDigit = 0; livesDigit < livesDigits.length; livesDigit++)
                bufferGraphics.drawImage(digitImages[0][livesDigits[livesDigit]], 38 + livesDigit * 10, 21, Graphics.TOP | Graphics.LEFT);

        }
        for(int icon = 0; icon < playerState[9] - 1; icon++)
            bufferGraphics.drawImage(uiImages[4], 65 + 12 * icon, 21, Graphics.TOP | Graphics.LEFT);

        // The score is the sum of the values Resources.readInt returns for offsets 21 and 25 of
        // playerState. It is shown as six digits, right-aligned to end 5 pixels from the right
        // edge.
        byte scoreDigits[] = toDigitBytes(Resources.readInt(playerState, 21) + Resources.readInt(playerState, 25), 6);
        for(int scoreDigit = 0; scoreDigit < scoreDigits.length; scoreDigit++)
            bufferGraphics.drawImage(digitImages[0][scoreDigits[scoreDigit]], 240 - digitImages[0][scoreDigits[scoreDigit]].getWidth() * scoreDigits.length - 5 + scoreDigit * digitImages[0][scoreDigits[scoreDigit]].getWidth(), 21, Graphics.TOP | Graphics.LEFT);

        // The timer shows only on levels with levelRules[0] == 1. Once levelRules[1] is 300 or
        // less, it is drawn only on even values, so it blinks. The value splits as minutes v / 600
        // and seconds (v % 600) / 10, so 1234 shows 02 and 03.
        if(levelRules[0] == 1 && ((levelRules[1] > 300 ? 1 : 0) | (levelRules[1] <= 300 && levelRules[1] % 2 == 0 ? 1 : 0)) != 0)
        {
            // Digit set 1 replaces set 0 once 600 or less remain.
            int digitSet = levelRules[1] > 600 ? 0 : 1;
            byte minuteDigits[] = toDigitBytes(levelRules[1] / 600, 2);
            for(int minuteDigit = 0; minuteDigit < minuteDigits.length; minuteDigit++)
                bufferGraphics.drawImage(digitImages[digitSet][minuteDigits[minuteDigit]], 240 - digitImages[digitSet][0].getWidth() * 5 + minuteDigit * digitImages[digitSet][0].getWidth() - 5, 237, Graphics.BOTTOM | Graphics.LEFT);

            // digitImages[set][10] is the separator. It is centred in the third digit column,
            // between the minutes and the seconds.
            bufferGraphics.drawImage(digitImages[digitSet][10], 240 - digitImages[digitSet][0].getWidth() * 5 + 2 * digitImages[digitSet][0].getWidth() + (digitImages[digitSet][0].getWidth() - digitImages[digitSet][10].getWidth() >> 1) - 5, 248 - (digitImages[digitSet][0].getHeight() - digitImages[digitSet][10].getHeight() >> 1) - 10, Graphics.BOTTOM | Graphics.LEFT);
            byte secondDigits[] = toDigitBytes((levelRules[1] % 600) / 10, 2);
            for(int secondDigit = 0; secondDigit < secondDigits.length; secondDigit++)
                bufferGraphics.drawImage(digitImages[digitSet][secondDigits[secondDigit]], 240 - digitImages[digitSet][0].getWidth() * 5 + (3 + secondDigit) * digitImages[digitSet][0].getWidth() - 5, 237, Graphics.BOTTOM | Graphics.LEFT);

        }
        // The grid is anchored so that its rows end near y 310: with three rows it starts at 256.
        int gridOrigin[] = {
            75, 310 - 18 * indicators.length
        };
        int iconRows[][] = {
            {
                0, 6
            }, {
                1, 7
            }, {
                2, 4
            }
        };
        // Per row, entries 0 and 3 pick the frames of the main and extra icons. Boxes 0 through
        // entry 2 are drawn with the first entry 1 + 1 filled, then entry 5 extra boxes follow
        // with the first entry 4 filled. Entries 1 = 1, 2 = 3, 4 = 1 and 5 = 2 give four boxes
        // with two filled, then two extras with one filled.
        for(int row = 0; row < indicators.length; row++)
        {
            for(int box = 0; box <= indicators[row][2]; box++)
            {
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.drawRect(gridOrigin[0] + box * 18, gridOrigin[1] + row * 18, 16, 16);
                if(box <= indicators[row][1])
                    bufferGraphics.drawImage(itemImages[itemFrames[iconRows[row][0]][indicators[row][0]]], gridOrigin[0] + box * 18 + 1, gridOrigin[1] + row * 18 + 1, Graphics.TOP | Graphics.LEFT);
            }

            for(int extraBox = 0; extraBox < indicators[row][5]; extraBox++)
            {
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.drawRect(gridOrigin[0] + (extraBox + indicators[row][2] + 1) * 18, gridOrigin[1] + row * 18, 16, 16);
                if(extraBox < indicators[row][4])
                    bufferGraphics.drawImage(itemImages[itemFrames[iconRows[row][1]][indicators[row][3]]], gridOrigin[0] + (extraBox + indicators[row][2] + 1) * 18 + 1, gridOrigin[1] + row * 18 + 1, Graphics.TOP | Graphics.LEFT);
            }

        }

    }

    /**
     * The number is written right-aligned into digitCount digit bytes with leading zeros, so 42 with
     * 6 digits gives 0,0,0,0,4,2. The number must have no more than digitCount digits.
     */
    private byte[] toDigitBytes(int value, int digitCount)
    {
        byte digits[] = new byte[digitCount];
        // Conversion goes through the decimal string, so each character minus '0' is the digit
        // value. Unused leading bytes stay 0 from array creation.
        char chars[] = ("" + value).toCharArray();
        for(int pos = 0; pos < chars.length; pos++)
            digits[(digits.length - chars.length) + pos] = (byte)(chars[pos] - '0');

        return digits;
    }

    /**
     * Carts with entry 5 == 1 are drawn centred in map cell (entry 3, entry 4), using layer 1's
     * cell size. The image index is entry 2 / 2, so values 0 and 1 share image 0 and values 2 and
     * 3 share image 1. Like all play-area objects, they are moved 48 pixels down for the top
     * panel.
     */
    private void drawCarts(int carts[][], Image hazardImages[], short viewports[][], byte mapHeader[][])
    {
        if(carts == null)
            return;
        for(int i = 0; i < carts.length; i++)
            if(carts[i][5] == 1)
                bufferGraphics.drawImage(hazardImages[carts[i][2] / 2], 0 + viewports[0][2] + carts[i][3] * mapHeader[1][4] + (mapHeader[1][4] >> 1), 48 + viewports[0][3] + carts[i][4] * mapHeader[1][5] + (mapHeader[1][5] >> 1), Graphics.HCENTER | Graphics.VCENTER);

    }

    /**
     * drawOrder rows are (kind, index) pairs drawn in array order, so a later row appears in
     * front. Kind 0 is the player, 1 a missile, 2 a monster and 3 a projectile; other kinds are
     * skipped. The array's order is the only depth sorting done here.
     */
    private void drawObjectList(int drawOrder[][], byte playerState[], Image playerImages[], byte playerFrames[][][], int missiles[][], Image hazardImages[], byte missileFrames[], ActorList monsters, Actor projectiles, Image monsterImages[][], 
            Image bossImages[], byte monsterFrames[][][], byte projectileFrames[][][], byte mapHeader[][], short viewports[][])
    {
        if(drawOrder == null)
        {
            return;
        } else
        {
            for(int i = 0; i < drawOrder.length; i++)
                switch(drawOrder[i][0])
                {
                case 0: // '\0'
                    // The player position leaves out the viewport offset because drawPlayerSprite
                    // adds viewports[0][2..3] itself. playerState[11] controls the invincibility
                    // blink there.
                    drawPlayerSprite(0 + (playerState[0] * mapHeader[1][4] + playerState[2]), 48 + (playerState[1] * mapHeader[1][5] + playerState[3]), Graphics.BOTTOM | Graphics.HCENTER, playerState[4], playerState[5], playerState[6], playerImages, playerFrames, viewports, playerState[11]);
                    break;

                case 1: // '\001'
                    drawMissile(missiles[drawOrder[i][1]], hazardImages, viewports, mapHeader, missileFrames);
                    break;

                case 2: // '\002'
                    drawMonster(monsters.get(drawOrder[i][1]), monsterImages, bossImages, monsterFrames, viewports, mapHeader, playerImages);
                    break;

                case 3: // '\003'
                    drawProjectile(projectiles.get(drawOrder[i][1]), projectileFrames, monsterImages, bossImages, viewports, mapHeader);
                    break;
                }
            return;
        }
    }

    /**
     * missile[3] is the stage, and 0 or less draws nothing. Stages 3 and 4 draw hazardImages[5]
     * centred on row missile[5]. Stages 1 and 2 draw hazardImages[2] bottom-anchored at row
     * missile[2]; stage 4 draws it flipped vertically (DirectGraphics 0x4000), and stage 2 adds
     * the image from missileFrames[missile[4]] hanging below it.
     */
    private void drawMissile(int missile[], Image hazardImages[], short viewports[][], byte mapHeader[][], byte missileFrames[])
    {
        if(missile[3] > 0)
        {
            if(((missile[3] == 3 ? 1 : 0) | (missile[3] != 4 ? 0 : 1)) != 0)
                bufferGraphics.drawImage(hazardImages[5], 0 + viewports[0][2] + missile[1] * mapHeader[1][4] + (mapHeader[1][4] >> 1), 48 + viewports[0][3] + missile[5] * mapHeader[1][5] + (mapHeader[1][5] >> 1), Graphics.HCENTER | Graphics.VCENTER);
            if(((missile[3] == 1 ? 1 : 0) | (missile[3] != 2 ? 0 : 1)) != 0)
                bufferGraphics.drawImage(hazardImages[2], 0 + viewports[0][2] + missile[1] * mapHeader[1][4] + (mapHeader[1][4] >> 1), 48 + viewports[0][3] + missile[2] * mapHeader[1][5] + mapHeader[1][5], Graphics.BOTTOM | Graphics.HCENTER);
            else
            if(missile[3] == 4)
                bufferDirect.drawImage(hazardImages[2], 0 + viewports[0][2] + missile[1] * mapHeader[1][4] + (mapHeader[1][4] >> 1), 48 + viewports[0][3] + missile[2] * mapHeader[1][5] + mapHeader[1][5], Graphics.BOTTOM | Graphics.HCENTER, 0x4000);
            if(missile[3] == 2)
                bufferGraphics.drawImage(hazardImages[missileFrames[missile[4]]], 0 + viewports[0][2] + missile[1] * mapHeader[1][4] + (mapHeader[1][4] >> 1), 48 + viewports[0][3] + missile[2] * mapHeader[1][5] + mapHeader[1][5], Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Only bombs with byte 20 == 1 are drawn, and bytes 6 and 9 pick the animation and frame. When
     * byte 5 is 4, the bomb is shifted 4 pixels up, down, left or right according to byte 7. An
     * odd byte 6 adds the last bombImages image 3 pixels higher.
     */
    private void drawBombs(ActorList bombs, Image bombImages[], byte bombFrames[][], short viewports[][], byte mapHeader[][])
    {
        for(int i = 0; i < bombs.size(); i++)
        {
            byte bomb[] = bombs.get(i);
            if(bomb[20] != 1)
                continue;
            if(bomb[5] != 4)
            {
                bufferGraphics.drawImage(bombImages[bombFrames[bomb[6]][bomb[9]]], 0 + viewports[0][2] + bomb[1] * 16 + bomb[3], 48 + viewports[0][3] + bomb[2] * 16 + bomb[4], Graphics.BOTTOM | Graphics.HCENTER);
            } else
            {
                byte shakeOffsets[][] = {
                    {
                        0, -4
                    }, {
                        0, 4
                    }, {
                        -4, 0
                    }, {
                        4, 0
                    }
                };
                bufferGraphics.drawImage(bombImages[bombFrames[bomb[6]][bomb[9]]], 0 + viewports[0][2] + bomb[1] * mapHeader[1][4] + bomb[3] + shakeOffsets[bomb[7]][0], 48 + viewports[0][3] + bomb[2] * mapHeader[1][5] + bomb[4] + shakeOffsets[bomb[7]][1], Graphics.BOTTOM | Graphics.HCENTER);
            }
            if(bomb[6] % 2 == 1)
                bufferGraphics.drawImage(bombImages[bombImages.length - 1], 0 + viewports[0][2] + bomb[1] * mapHeader[1][4] + bomb[3], 48 + viewports[0][3] + bomb[2] * mapHeader[1][5] + bomb[4] - 3, Graphics.BOTTOM | Graphics.HCENTER);
        }

    }

    /**
     * Items with byte 5 == 1 are drawn centred in cell (byte 1, byte 2); byte 0 selects the
     * itemFrames row and byte 4 the frame.
     */
    private void drawItems(ActorList items, byte itemFrames[][], Image itemImages[], short viewports[][], byte mapHeader[][])
    {
        for(int i = 0; i < items.size(); i++)
        {
            byte item[] = items.get(i);
            if(item[5] != 1)
                continue;
            bufferGraphics.drawImage(itemImages[itemFrames[item[0]][item[4]]], 0 + viewports[0][2] + item[1] * mapHeader[1][4] + (mapHeader[1][4] >> 1), 48 + viewports[0][3] + item[2] * mapHeader[1][5] + (mapHeader[1][5] >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    /**
     * Walks the visible cells of layer 1, viewports[1][4..7]. fireGrid[row][col] holds an
     * animation and a frame, where an animation of -1 means no fire, and each flame is centred in
     * its cell.
     */
    private void drawFire(byte fireGrid[][][], byte fireFrames[][], Image fireImages[], short viewports[][], byte mapHeader[][])
    {
        for(int col = viewports[1][4]; col < viewports[1][6]; col++)
        {
            for(int row = viewports[1][5]; row < viewports[1][7]; row++)
            {
                byte anim = fireGrid[row][col][0];
                if(anim == -1)
                    continue;
                bufferGraphics.drawImage(fireImages[fireFrames[anim][fireGrid[row][col][1]]], 0 + viewports[1][2] + col * mapHeader[1][4] + (mapHeader[1][4] >> 1), 48 + viewports[1][3] + row * mapHeader[1][5] + (mapHeader[1][5] >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }

        }

    }

    /**
     * Kinds 0 to 5 use monsterImages[kind] and are hidden while monster[5] is negative; kinds
     * above 5 use bossImages. The position is cell (1, 2) times layer 1's cell size plus the pixel
     * offsets (3, 4), bottom-centred, and monster[6] and monster[7] pick the action and frame.
     */
    private void drawMonster(byte monster[], Image monsterImages[][], Image bossImages[], byte monsterFrames[][][], short viewports[][], byte mapHeader[][], Image playerImages[])
    {
        if(monster[0] <= 5 && monster[5] >= 0)
        {
            if(((monster[0] == 3 ? 1 : 0) | (monster[0] != 4 ? 0 : 1)) != 0)
            {
                // For kinds 3 and 4, monster[5] picks a Resources.transforms entry from the kind's
                // row: kind 3 facing 3 uses entry 4, and kind 4 facing 1 uses entry 2.
                int kindTransforms[][] = {
                    {
                        0, 0, 0, 4
                    }, {
                        0, 2, 1, 3
                    }
                };
                bufferDirect.drawImage(monsterImages[monster[0]][monsterFrames[monster[0]][monster[6]][monster[7]]], 0 + viewports[0][2] + (monster[1] * mapHeader[1][4] + monster[3]), 48 + viewports[0][3] + (monster[2] * mapHeader[1][5] + monster[4]), Graphics.BOTTOM | Graphics.HCENTER, Resources.transforms[kindTransforms[monster[0] - 3][monster[5]]]);
            } else
            if(monster[0] == 5 && monster[6] == 2)
            {
                // Kind 5 in action 2 uses the next image for directions 0 and 1 and is moved by
                // dirOffsets: 18 pixels down for direction 0 and 9 pixels right for direction 2.
                int dirTransforms[] = {
                    0, 2, 0, 2
                };
                int dirOffsets[][] = {
                    {
                        0, 18
                    }, {
                        0, 0
                    }, {
                        9, 0
                    }, {
                        -9, 0
                    }
                };
                bufferDirect.drawImage(monsterImages[monster[0]][monsterFrames[monster[0]][monster[6]][monster[7]] + (monster[5] >= 2 ? 0 : 1)], 0 + viewports[0][2] + (monster[1] * mapHeader[1][4] + monster[3]) + dirOffsets[monster[5]][0], 48 + viewports[0][3] + (monster[2] * mapHeader[1][5] + monster[4]) + dirOffsets[monster[5]][1], Graphics.BOTTOM | Graphics.HCENTER, Resources.transforms[dirTransforms[monster[5]]]);
            } else
            {
                bufferGraphics.drawImage(monsterImages[monster[0]][monsterFrames[monster[0]][monster[6]][monster[7]]], 0 + viewports[0][2] + (monster[1] * mapHeader[1][4] + monster[3]), 48 + viewports[0][3] + (monster[2] * mapHeader[1][5] + monster[4]), Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else
        if(monster[0] > 5)
            if(monster[0] >= 12 && monster[0] <= 14 && monster[6] == 2)
            {
                // Bosses 12 to 14 in action 2 jitter sideways by the frame number: frames 0, 2 and
                // 4 sit at -2, 2 and -2, so monster[7] must stay below 6.
                int frameShifts[] = {
                    -2, 0, 2, 0, -2, 0
                };
                bufferGraphics.drawImage(bossImages[monsterFrames[monster[0]][monster[6]][monster[7]]], 0 + viewports[0][2] + (monster[1] * mapHeader[1][4] + monster[3]) + frameShifts[monster[7]], 48 + viewports[0][3] + (monster[2] * mapHeader[1][5] + monster[4]), Graphics.BOTTOM | Graphics.HCENTER);
            } else
            {
                bufferGraphics.drawImage(bossImages[monsterFrames[monster[0]][monster[6]][monster[7]]], 0 + viewports[0][2] + (monster[1] * mapHeader[1][4] + monster[3]), 48 + viewports[0][3] + (monster[2] * mapHeader[1][5] + monster[4]), Graphics.BOTTOM | Graphics.HCENTER);
                // Boss kind 13 in action 3 also shows playerImages[33] 40 pixels above it.
                if(monster[0] == 13 && monster[6] == 3)
                    bufferGraphics.drawImage(playerImages[33], 0 + viewports[0][2] + (monster[1] * mapHeader[1][4] + monster[3]), 48 + viewports[0][3] + (monster[2] * mapHeader[1][5] + monster[4]) - 40, Graphics.BOTTOM | Graphics.HCENTER);
            }
    }

    /**
     * projectile[0] is the kind, [1] and [2] the animation and frame, and [3] and [4] a pixel
     * position from the viewport origin, not a cell. Kind 0 uses monsterImages[4] rotated by
     * direction [5]. Kinds 1 and 2 use boss images, centred or bottom-anchored, and kind 3 uses
     * monsterImages[0].
     */
    private void drawProjectile(int projectile[], byte projectileFrames[][][], Image monsterImages[][], Image bossImages[], short viewports[][], byte mapHeader[][])
    {
        switch(projectile[0])
        {
        case 0: // '\0'
            {
                int dirTransforms[] = {
                    0, 2, 1, 3
                };
                bufferDirect.drawImage(monsterImages[4][projectileFrames[projectile[0]][projectile[1]][projectile[2]]], viewports[0][2] + 0 + 0 + projectile[3], viewports[0][3] + 0 + 48 + projectile[4], Graphics.HCENTER | Graphics.VCENTER, Resources.transforms[dirTransforms[projectile[5]]]);
                break;
            }

        case 1: // '\001'
            bufferGraphics.drawImage(bossImages[projectileFrames[projectile[0]][projectile[1]][projectile[2]]], viewports[0][2] + 0 + 0 + projectile[3], viewports[0][3] + 0 + 48 + projectile[4], Graphics.HCENTER | Graphics.VCENTER);
            break;

        case 2: // '\002'
            bufferGraphics.drawImage(bossImages[projectileFrames[projectile[0]][projectile[1]][projectile[2]]], viewports[0][2] + 0 + 0 + projectile[3], viewports[0][3] + 0 + 48 + projectile[4], Graphics.BOTTOM | Graphics.HCENTER);
            break;

        case 3: // '\003'
            bufferGraphics.drawImage(monsterImages[0][projectileFrames[projectile[0]][projectile[1]][projectile[2]]], viewports[0][2] + 0 + 0 + projectile[3], viewports[0][3] + 0 + 48 + projectile[4], Graphics.BOTTOM | Graphics.HCENTER);
            break;
        }
    }

    /**
     * Each piece gives a kind from 0 to 5, an animation, a frame and a pixel x and y, and at index
     * 6 the Resources.transforms entry used by kinds 3 to 5. Pieces with a negative animation or
     * an empty frame list are skipped, and kinds 0 to 2 draw monsterImages[kind] without a
     * transform.
     */
    private void drawBossBurst(Actor bossBurst, byte burstFrames[][][], Image monsterImages[][], Image bossImages[], short viewports[][])
    {
        if(bossBurst == null)
        {
            return;
        } else
        {
            for(int i = 0; i < bossBurst.size(); i++)
            {
                int piece[] = bossBurst.get(i);
                if(piece[1] < 0 || burstFrames[piece[0]][piece[1]].length <= 0)
                    continue;
                switch(piece[0])
                {
                default:
                    break;

                case 0: // '\0'
                case 1: // '\001'
                case 2: // '\002'
                    bufferGraphics.drawImage(monsterImages[piece[0]][burstFrames[piece[0]][piece[1]][piece[2]]], 0 + viewports[0][2] + piece[3], 48 + viewports[0][3] + piece[4], Graphics.BOTTOM | Graphics.HCENTER);
                    break;

                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                    bufferDirect.drawImage(bossImages[burstFrames[piece[0]][piece[1]][piece[2]]], 0 + viewports[0][2] + piece[3], 48 + viewports[0][3] + piece[4], Graphics.HCENTER | Graphics.VCENTER, Resources.transforms[piece[6]]);
                    break;
                }
            }

            return;
        }
    }

    /**
     * Each mark is an index into burstMarkFrames plus a pixel x and y, drawn centred from the
     * viewport origin.
     */
    private void drawBurstMarks(Image bossImages[], Actor burstMarks, byte burstMarkFrames[], short viewports[][])
    {
        if(burstMarks == null)
        {
            return;
        } else
        {
            for(int i = 0; i < burstMarks.size(); i++)
            {
                int mark[] = burstMarks.get(i);
                bufferGraphics.drawImage(bossImages[burstMarkFrames[mark[0]]], 0 + viewports[0][2] + mark[1], 48 + viewports[0][3] + mark[2], Graphics.HCENTER | Graphics.VCENTER);
            }

            return;
        }
    }

    /**
     * Active particles (entry 4 == 1) draw hazardImages[6] centred at pixel (entry 5, entry 6)
     * with Resources.transforms[entry 3].
     */
    private void drawWindParticles(int windParticles[][], short viewports[][], Image hazardImages[])
    {
        if(windParticles == null)
        {
            return;
        } else
        {
            for(int i = 0; i < windParticles.length; i++)
                if(windParticles[i][4] == 1)
                    bufferDirect.drawImage(hazardImages[6], 0 + viewports[0][2] + windParticles[i][5], 48 + viewports[0][3] + windParticles[i][6], Graphics.HCENTER | Graphics.VCENTER, Resources.transforms[windParticles[i][3]]);

            return;
        }
    }

    /**
     * Runs while state[14] is non-zero and state[3] is 1. state[4] is the step and state[14] the
     * step at which the text ends. Steps 1 to 4 cover the play area with bars. From step 5 the
     * upper and lower strips become tiled bands, with the player portrait below and the boss
     * portrait above, and from step 8 one line of boss text is shown per step.
     */
    private void drawBossDefeat(Image bossImages[], ActorList monsters, Image playerImages[], String bossText[], Image uiImages[], int levelRules[], int bossPortraits[], byte settings[])
    {
        int bottomLines[][] = {
            {
                1, 1
            }
        };
        if(state[14] != 0 && state[3] == 1)
            if(state[4] > 0 && state[4] <= 4)
                drawCurtainBars(0, 48, 200, 4, state[4], 0, 0);
            else
            if(state[4] > 4)
            {
                drawTiledBackground(0, 48, 240, 40, 32, 32, (byte)0, uiImages);
                drawTiledBackground(0, 208, 240, 40, 32, 32, (byte)0, uiImages);
                bufferGraphics.drawImage(playerImages[17], 0 + uiImages[9].getWidth(), 208, Graphics.TOP | Graphics.LEFT);
                bufferGraphics.drawImage(bossImages[bossPortraits[levelRules[4]]], 235, 88, Graphics.BOTTOM | Graphics.RIGHT);
                if(state[4] >= 8 && state[4] < 8 + bottomLines[settings[4]][levelRules[4]])
                {
                    if(bossText != null)
                        drawPagedText(50, 217, bossText, state[4] - 8, (state[4] - 8) + 1);
                } else
                if(state[4] >= 8 + bottomLines[settings[4]][levelRules[4]] && state[4] < state[14] && bossText != null)
                    drawPagedText(15, 65, bossText, state[4] - 8, (state[4] - 8) + 1);
                // Steps 5 to 7 draw mode 1 bars at step state[4] - 4. From step 8, the bomb key
                // label is drawn at y 217 instead.
                if(state[4] < 8)
                    drawCurtainBars(0, 48, 200, 4, state[4] - 4, 1, 0);
                else
                    drawBombKeyLabel(217, settings);
            }
    }

    private void drawTextBox(int levelRules[], SequenceTracker tutorial, short viewports[][], Image itemImages[], byte itemFrames[][], byte tutorialAnim[], Image uiImages[], byte settings[])
    {
        int boxOffset = 141;
        if(levelRules[0] == 2 && !tutorial.isDone())
        {
            if(tutorial.getStrings() != null)
            {
                drawTiledBackground(0, 48 + boxOffset, 240, 200 - boxOffset, 32, 32, (byte)0, uiImages);
                drawPagedText(18, 48 + boxOffset + 9, tutorial.getStrings(), tutorial.getFirstLine(), tutorial.getFirstLine() + tutorial.getLineCount());
            }
            // The item icon is shown for tutorial steps 14 to 21. The bomb key label shows at
            // step 0 and from step 12 up.
            if(tutorial.getIndex() >= 14 && tutorial.getIndex() < 22)
                bufferGraphics.drawImage(itemImages[itemFrames[tutorialAnim[0]][tutorialAnim[1]]], 32, 48 + boxOffset + 9 - 2, Graphics.BOTTOM | Graphics.HCENTER);
            if(((tutorial.getIndex() == 0 ? 1 : 0) | (tutorial.getIndex() < 12 ? 0 : 1)) != 0)
                drawBombKeyLabel(48 + boxOffset + 9 - 1, settings);
        }
    }

    /**
     * state[2] is the wipe step over the play area. Steps 0 to 3 draw mode 1 bars, steps 5 to 8
     * draw mode 0 bars at step - 4, and 4 or any other value draws none. With 50-pixel steps, the
     * area is fully covered at mode 1 steps 0 to 2 and at mode 0 step 2 and up.
     */
    private void drawWipeBars()
    {
        if(state[2] >= 0 && state[2] < 4)
            drawCurtainBars(0, 48, 200, 4, state[2], 1, 0);
        else
        if(state[2] > 4 && state[2] <= 8)
            drawCurtainBars(0, 48, 200, 4, state[2] - 4, 0, 0);
    }

    public void drawLoadingBar(Image barImages[], int mode)
    {
        fillScreen(0, bufferGraphics);
        if(mode == 0)
        {
            bufferGraphics.setClip(0, 0, 240, 320);
            int width = barImages[0].getWidth();
            int height = barImages[0].getHeight();
            int x = 0 + (240 - width >> 1);
            int y = 0 + (320 - height >> 1);
            // The clip keeps the fills and images inside the bar's rectangle. It is reset to the
            // full screen before returning.
            bufferGraphics.setClip(x, y, width, height);
            bufferGraphics.setColor(mode == 0 ? 0xfc0c11 : 0x990000);
            bufferGraphics.fillRect(x, y, width, height);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(x, y + (state[0] * height) / state[10], width, (0 + (320 - height >> 1) + height) - (y + (state[0] * height) / state[10]));
            bufferGraphics.drawImage(barImages[1], x, y + (state[0] * height) / state[10], Graphics.LEFT | Graphics.TOP);
            bufferGraphics.drawImage(barImages[0], x, y, Graphics.LEFT | Graphics.TOP);
        } else
        {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            bufferGraphics.setClip(0, 0, 240, 320);
            bufferGraphics.setColor(0xff0000);
            // For example, 3 of 10 prints 30% and ends the line at x 230 * 3 / 10 = 69.
            drawText("\u52A0\u8F7D\u6570\u636E: " + (state[0] * 100) / state[10] + "%", 120, 288, Graphics.HCENTER | Graphics.TOP);
            bufferGraphics.drawLine(5, 280, (230 * state[0]) / state[10], 280);
        }
        bufferGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * menuPage[0] selects the page: 0 the main or pause list, 1 help, 2 settings, 3 high scores, 4
     * the promo page and 5 about. menuSet 0 is the main menu and 1 the pause menu, and
     * Resources.menuTargets[menuSet][page] entries of -1 hide items. The text tables are indexed
     * by the language in settings[4].
     */
    private void drawMenu(Image screenImages[], byte menuPage[], byte menuCursor[], byte settings[], Image uiImages[], byte menuSet, String helpText[][], String aboutText[], byte highScores[][], 
            Image digitImages[][], String alphabet, Image promoImage, Image itemImages[], byte animationFrame[], byte itemFrames[][])
    {
        switch(menuPage[0])
        {
        case 0: // '\0'
            if(menuSet == 0)
            {
                // On the main menu, state[5] is the phase: 0 the title slide-in, 1 a flash, 2 the
                // menu itself.
                switch(state[5])
                {
                case 2: // '\002'
                    // The main menu shows one label at a time, the one at menuCursor[0], on a
                    // panel between the bouncing arrows at x 120.
                    String mainLabels[][] = {
                        {
                            "\u4E0B\u8F7D\u4E13\u533A", "\u5F00\u59CB\u6E38\u620F", "\u7EE7\u7EED\u6E38\u620F", "\u5E2E\u52A9", "\u8BBE\u7F6E", 
                            "\u9AD8\u5206\u699C", "\u7CBE\u5F69\u63A8\u8350", "\u5173\u4E8E", "\u9000\u51FA\u6E38\u620F"
                        }
                    };
                    fillScreen(0, bufferGraphics);
                    drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)0, uiImages);
                    bufferGraphics.drawImage(screenImages[0], 120, 0, Graphics.TOP | Graphics.HCENTER);
                    bufferGraphics.drawImage(screenImages[4 + state[3]], 60, 68, Graphics.BOTTOM | Graphics.LEFT);
                    bufferGraphics.drawImage(uiImages[3], 120, 270, Graphics.BOTTOM | Graphics.HCENTER);
                    bufferGraphics.drawImage(screenImages[1], 0, 0 + screenImages[1].getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    drawImagePair(120, 235 - state[1], 265 + state[1], uiImages[8]);
                    drawColoredText(mainLabels[settings[4]][menuCursor[0]], 120, 259, 0, 0xfcff00, Graphics.BOTTOM | Graphics.HCENTER);
                    drawSoftKeys(3, settings, uiImages);
                    break;

                case 1: // '\001'
                    int flashColors[] = {
                        0xffffff, 0, 0xffffff, 0, 0xffffff, 0, 0xffffff, 0xffffff
                    };
                    // The flash phase switches between white and black by state[4], which must
                    // stay within 0 to 7.
                    fillScreen(flashColors[state[4]], bufferGraphics);
                    break;

                case 0: // '\0'
                    fillScreen(0, bufferGraphics);
                    // screenImages[2 + state[2]] slides down by state[0]: 22, 43, 78 and 109, then
                    // it rests at 126 from step 4 to step 14. The second image appears from step
                    // 6.
                    int slideY[] = {
                        22, 43, 78, 109, 126, 126, 126, 126, 126, 126, 
                        126, 126, 126, 126, 126
                    };
                    bufferGraphics.drawImage(screenImages[2 + state[2]], 48, 0 + slideY[state[0]], Graphics.BOTTOM | Graphics.LEFT);
                    if(state[0] >= 6)
                        bufferGraphics.drawImage(screenImages[4 + state[3]], 106, 60, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                }
            } else
            {
                String pauseLabels[][] = {
                    {
                        "\u7EE7\u7EED\u6E38\u620F", "\u91CD\u73A9\u672C\u5173", "\u5E2E\u52A9", "\u8BBE\u7F6E", "\u8FD4\u56DE\u83DC\u5355"
                    }
                };
                int row = 0;
                // Hidden items take no row, so the visible items stay packed together. Rows are 8
                // * (state[0] + 1) pixels apart and spread out as state[0] grows.
                for(int item = 0; item < Resources.menuTargets[menuSet][menuPage[0]].length; item++)
                {
                    if(Resources.menuTargets[menuSet][menuPage[0]][item] == -1)
                        continue;
                    bufferGraphics.drawImage(uiImages[2 + (menuCursor[0] != item ? 0 : 1)], 0, 0 + row * 8 * (state[0] + 1) + uiImages[2 + (menuCursor[0] != item ? 0 : 1)].getHeight(), Graphics.BOTTOM | Graphics.LEFT);
                    drawColoredText(pauseLabels[settings[4]][item], 0 + uiImages[2].getWidth() / 2, row * 8 * (state[0] + 1) + uiImages[2 + (menuCursor[0] != item ? 0 : 1)].getHeight() - 11, 0, 0xfcff00, Graphics.HCENTER | Graphics.BOTTOM);
                    row++;
                }

                drawSoftKeys(5, settings, uiImages);
            }
            break;

        case 1: // '\001'
            fillScreen(0, bufferGraphics);
            drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)0, uiImages);
            // When Resources.helpPageLines for the language has more than one entry, help uses a
            // topic list with one text per topic. With a single entry, helpText[0] is shown as
            // pages with item icons.
            if(Resources.helpPageLines[settings[4]].length != 1)
            {
                // menuPage[1] of 0 shows the topic list. Any other value is the topic number plus
                // one, shown at page menuCursor[2].
                if(menuPage[1] == 0)
                {
                    String topicLabels[][] = {
                        {
                            "\u6E38\u620F\u4ECB\u7ECD", "\u57FA\u672C\u64CD\u4F5C", "\u7279\u6B8A\u64CD\u4F5C"
                        }
                    };
                    String helpListTitle[] = {
                        "\u5E2E  \u52A9"
                    };
                    bufferGraphics.drawImage(uiImages[3], 120, 40, Graphics.BOTTOM | Graphics.HCENTER);
                    drawColoredText(helpListTitle[settings[4]], 120, 29, 0, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
                    int topicRow = 0;
                    for(int topic = 0; topic < Resources.menuTargets[menuSet][menuPage[0]].length; topic++)
                    {
                        if(Resources.menuTargets[menuSet][menuPage[0]][topic] == -1)
                            continue;
                        drawColoredText(topicLabels[settings[4]][topic], 120, 60 + 26 * topicRow, 0, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
                        if(topic == menuCursor[1])
                            bufferDirect.drawImage(uiImages[6], 10, 60 + 26 * topicRow, Graphics.BOTTOM | Graphics.LEFT, 0x2000);
                        topicRow++;
                    }

                    drawImagePair(240 - (uiImages[8].getWidth() >> 1), 40 + uiImages[8].getHeight() + state[11] - state[1], 320 - uiImages[9].getHeight() - uiImages[8].getHeight() - state[11] + state[1], uiImages[8]);
                    drawSoftKeys(0, settings, uiImages);
                } else
                {
                    if(helpText[menuPage[1] - 1] != null)
                        drawPagedText(10, 10, helpText[menuPage[1] - 1], menuCursor[2] * Resources.helpPageLines[settings[4]][menuPage[1] - 1], Resources.min((menuCursor[2] + 1) * Resources.helpPageLines[settings[4]][menuPage[1] - 1], helpText[menuPage[1] - 1].length));
                    drawImagePair(240 - (uiImages[8].getWidth() >> 1), uiImages[8].getHeight() + state[11] - state[1], 320 - uiImages[9].getHeight() - uiImages[8].getHeight() - state[11] + state[1], uiImages[8]);
                    drawSoftKeys(1, settings, uiImages);
                }
                break;
            }
            String helpTitle[] = {
                "\u5E2E  \u52A9"
            };
            bufferGraphics.drawImage(uiImages[3], 120, 70, Graphics.BOTTOM | Graphics.HCENTER);
            drawColoredText(helpTitle[settings[4]], 120, 59, 0, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
            if(helpText[0] != null)
                drawPagedText(25, 70, helpText[0], menuCursor[1] * Resources.helpPageLines[settings[4]][0], Resources.min((menuCursor[1] + 1) * Resources.helpPageLines[settings[4]][0], helpText[0].length));
            // segmentCounts[0] is the first page with icons, and each following pair of entries
            // gives the first and end itemFrames rows for one page. With {2, 0, 3, 5}, page 2
            // shows rows 0 to 2 and page 3 rows 3 and 4, each icon 40 pixels below the last and
            // animated by animationFrame for its row.
            if(menuCursor[1] >= Resources.segmentCounts[0] && menuCursor[1] < Resources.segmentCounts[0] + Resources.segmentCounts.length - 2)
            {
                for(int icon = 0; icon < Resources.segmentCounts[(menuCursor[1] - Resources.segmentCounts[0]) + 2] - Resources.segmentCounts[(menuCursor[1] - Resources.segmentCounts[0]) + 1]; icon++)
                    bufferGraphics.drawImage(itemImages[itemFrames[icon + Resources.segmentCounts[(menuCursor[1] - Resources.segmentCounts[0]) + 1]][animationFrame[icon + Resources.segmentCounts[(menuCursor[1] - Resources.segmentCounts[0]) + 1]]]], 25, 118 + 40 * icon, Graphics.VCENTER | Graphics.RIGHT);

            }
            drawImagePair(240 - (uiImages[8].getWidth() >> 1), uiImages[8].getHeight() + state[11] - state[1], 320 - uiImages[9].getHeight() - uiImages[8].getHeight() - state[11] + state[1], uiImages[8]);
            drawSoftKeys(1, settings, uiImages);
            break;

        case 2: // '\002'
            fillScreen(0, bufferGraphics);
            drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)0, uiImages);
            String optionLabels[][] = {
                {
                    "\u97F3\u91CF", "\u96BE\u5EA6", "\u9707\u52A8", "\u901F\u5EA6", "\u8BED\u8A00", 
                    "\u6309\u952E"
                }
            };
            String settingsTitle[] = {
                "\u8BBE  \u7F6E"
            };
            if(menuPage[1] == 0)
            {
                bufferGraphics.drawImage(uiImages[3], 120, 70, Graphics.BOTTOM | Graphics.HCENTER);
                drawColoredText(settingsTitle[settings[4]], 120, 59, 0, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
                int optionRow = 0;
                for(int option = 0; option < Resources.menuTargets[menuSet][menuPage[0]].length; option++)
                {
                    if(Resources.menuTargets[menuSet][menuPage[0]][option] == -1)
                        continue;
                    // Each visible option gets its label at x 90. Options 1 to 5 also get a value
                    // at x 140, taken from valueLabels[language][option][settings[option]].
                    drawColoredText(optionLabels[settings[4]][option], 90, 110 + 23 * optionRow, 0, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
                    if(option == menuCursor[1])
                        bufferDirect.drawImage(uiImages[6], 10, 110 + 23 * optionRow, Graphics.BOTTOM | Graphics.LEFT, 0x2000);
                    String valueLabels[][][] = {
                        {
                            new String[0], {
                                "\u7B80\u5355", "\u56F0\u96BE"
                            }, {
                                "\u5F00", "\u5173"
                            }, {
                                "\u6162", "\u4E2D", "\u5FEB"
                            }, {
                                "\u4E2D\u6587", "English"
                            }, {
                                "\u64CD\u4F5C1", "\u64CD\u4F5C2"
                            }
                        }, new String[0][]
                    };
                    switch(option)
                    {
                    default:
                        break;

                    case 1: // '\001'
                    case 2: // '\002'
                    case 3: // '\003'
                    case 4: // '\004'
                    case 5: // '\005'
                        drawColoredText(valueLabels[settings[4]][option][settings[option]], 140, 110 + 23 * optionRow, 0, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
                        break;

                    case 0: // '\0'
                        bufferGraphics.setColor(0xffffff);
                        // The volume is drawn as Resources.menuLimits boxes, of which the first settings[0]
                        // are filled.
                        for(int box = 0; box < Resources.menuLimits[menuSet][menuPage[0]][option]; box++)
                            bufferGraphics.drawRect(120 + 9 * box, 110 + 23 * optionRow - 13, 6, 12);

                        for(int filledBox = 0; filledBox < settings[option]; filledBox++)
                            bufferGraphics.drawImage(uiImages[7], 120 + 9 * filledBox + 1, 110 + 23 * optionRow - 12, Graphics.TOP | Graphics.LEFT);

                        break;
                    }
                    optionRow++;
                }

                // Option 5 shows the key layout for the selected scheme, settings[5].
                if(menuCursor[1] == 5)
                {
                    String keyLayouts[][][] = {
                        {
                            {
                                "2,4,6,8\u65B9\u5411", "5\u952E\u653E\u96F7", "7/9\u9065\u63A7\u96F7", "1/3\u6D47\u6C34"
                            }, {
                                "1,4,5,7\u65B9\u5411", "6\u952E\u653E\u96F7", "8/9\u9065\u63A7\u96F7", "2/3\u6D47\u6C34"
                            }
                        }
                    };
                    for(int line = 0; line < keyLayouts[settings[4]][settings[5]].length; line++)
                        drawColoredText(keyLayouts[settings[4]][settings[5]][line], 120, 220 + 20 * line, 0, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);

                }
                drawImagePair(240 - (uiImages[8].getWidth() >> 1), 20 + uiImages[8].getHeight() + state[11] - state[1], 320 - uiImages[9].getHeight() - uiImages[8].getHeight() - state[11] + state[1], uiImages[8]);
                drawSoftKeys(1, settings, uiImages);
            }
            break;

        case 3: // '\003'
            // Plain high-score list: selectedRow -1 matches no row, so nothing blinks.
            drawRankings(uiImages, highScores, -1, 0, digitImages, alphabet, settings);
            break;

        case 4: // '\004'
            // The promoImage plus a 28-pixel header is centred vertically, or placed at the top when
            // taller than 320 pixels.
            int top = 28 + promoImage.getHeight() > 320 ? 0 : 320 - (28 + promoImage.getHeight()) >> 1;
            fillScreen(0, bufferGraphics);
            if(promoImage != null)
                bufferGraphics.drawImage(promoImage, 120, 0 + top + 18 + 10, Graphics.TOP | Graphics.HCENTER);
            String gameTitles[] = {
                "\u6076\u9B54\u57CE", "\u5FEB\u6253\u65CB\u98CE", "\u8857\u5934\u9738\u738B", "\u5192\u9669\u5C9B3", "\u8857\u5934\u8DB3\u7403"
            };
            drawColoredText(gameTitles[menuCursor[1]], 120, top + 18 + 5, 0, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
            drawSoftKeys(1, settings, uiImages);
            bufferGraphics.setColor(0xff0000);
            bufferGraphics.drawString("\u4E0B\u8F7D", 5, 315, Graphics.BOTTOM | Graphics.LEFT);
            // The left and right pointers frame the promo image and move in opposite directions as
            // state[11] - state[1] changes; the right one is flipped.
            bufferGraphics.drawImage(uiImages[6], (0 + (120 - (promoImage.getWidth() >> 1)) - state[11]) + state[1], top + 0 + 18 + 10 + (promoImage.getHeight() >> 1), Graphics.RIGHT | Graphics.VCENTER);
            bufferDirect.drawImage(uiImages[6], (0 + (120 + (promoImage.getWidth() >> 1)) + state[11]) - state[1], top + 0 + 18 + 10 + (promoImage.getHeight() >> 1), Graphics.LEFT | Graphics.VCENTER, 0x2000);
            break;

        case 5: // '\005'
            fillScreen(0, bufferGraphics);
            drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)0, uiImages);
            bufferGraphics.drawImage(uiImages[3], 120, 70, Graphics.BOTTOM | Graphics.HCENTER);
            String aboutTitle[] = {
                "\u5173  \u4E8E"
            };
            drawColoredText(aboutTitle[settings[4]], 120, 59, 0, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
            if(aboutText != null)
                drawPagedText(30, 70, aboutText, menuCursor[1] * Resources.aboutPageLines[settings[4]][0], Resources.min((menuCursor[1] + 1) * Resources.aboutPageLines[settings[4]][0], aboutText.length));
            // Scroll arrows appear only when the about text is longer than one page.
            if(aboutText.length > Resources.aboutPageLines[settings[4]][0])
                drawImagePair(240 - (uiImages[8].getWidth() >> 1), 40 + uiImages[8].getHeight() + state[11] - state[1], 320 - uiImages[9].getHeight() - uiImages[8].getHeight() - state[11] + state[1], uiImages[8]);
            drawSoftKeys(1, settings, uiImages);
            break;
        }
    }

    /**
     * In-game panel over the play area. It shows the level title, the stage info page, a single
     * box drawn from itemFrames row 9, and the indicator grid at x 66, whose extra boxes are
     * outlined in red. game.cursor selects the single box (0) or the grid (1), and with 1 the
     * upgrade text of rows that can still grow is shown.
     */
    private void drawHelpPanel(int levelRules[], byte abyte0[][], String stageInfo[], Image uiImages[], byte settings[], byte abyte2[][], Image aimage1[], int levelNumber)
    {
        drawTiledBackground(0, 48, 240, 200, 32, 32, (byte)0, uiImages);
        drawPatternFrame(uiImages, 0, 48, 240, 200, 1, 2);
        bufferGraphics.drawImage(uiImages[3], 120, 58 + uiImages[3].getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        String title[] = {
            "\u7B2C" + levelNumber + "\u5173"
        };
        drawColoredText(title[settings[4]], 120, 47 + uiImages[3].getHeight(), 0, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
        if(stageInfo != null)
            drawPagedText(76, 64 + uiImages[3].getHeight(), stageInfo, getStageInfoPage(levelRules) * Resources.stageInfoLines[settings[4]][0], (getStageInfoPage(levelRules) + 1) * Resources.stageInfoLines[settings[4]][0]);
        // The grid ends at y 200: with three rows it starts at 146, and the single box sits 23
        // pixels above it.
        int ai1[] = {
            66, 200 - 18 * abyte0.length
        };
        int rowAnims[][] = {
            {
                0, 6
            }, {
                1, 7
            }, {
                2, 4
            }
        };
        bufferGraphics.setColor(0xffffff);
        bufferGraphics.drawRect(ai1[0], ai1[1] - 23, 14, 18);
        // The box icon uses frame state[21] of row 9 only once game.cellFlags3[game.currentCell]
        // is non-zero; otherwise it uses frame 0.
        bufferGraphics.drawImage(aimage1[abyte2[9][game.cellFlags3[game.currentCell] != 0 ? state[21] : 0]], ai1[0] + 1, ai1[1] - 23 + 1, 16 | 4);
        for(int row = 0; row < abyte0.length; row++)
        {
            for(int slot = 0; slot <= abyte0[row][2]; slot++)
            {
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.drawRect(ai1[0] + slot * 18, ai1[1] + row * 18, 16, 16);
                if(slot <= abyte0[row][1])
                    bufferGraphics.drawImage(aimage1[abyte2[rowAnims[row][0]][abyte0[row][0]]], ai1[0] + slot * 18 + 1, ai1[1] + row * 18 + 1, Graphics.TOP | Graphics.LEFT);
            }

            for(int extraSlot = 0; extraSlot < abyte0[row][5]; extraSlot++)
            {
                bufferGraphics.setColor(0xff0000);
                bufferGraphics.drawRect(ai1[0] + (extraSlot + abyte0[row][2] + 1) * 18, ai1[1] + row * 18, 16, 16);
                if(extraSlot < abyte0[row][4])
                    bufferGraphics.drawImage(aimage1[abyte2[rowAnims[row][1]][abyte0[row][3]]], ai1[0] + (extraSlot + abyte0[row][2] + 1) * 18 + 1, ai1[1] + row * 18 + 1, Graphics.TOP | Graphics.LEFT);
            }

            if(game.cursor == 1)
            {
                // Row 0 with unfilled main boxes gets the first text. A row whose main boxes are
                // all filled but whose extras are not gets its own text from rowUpgradeText. Both
                // are printed at the same y below the grid.
                if(abyte0[0][1] < abyte0[0][2])
                {
                    bufferGraphics.setColor(0xfff04f);
                    String upgradeText[][] = {
                        {
                            "\u6C38\u4E45\u6027\u901F\u5EA6+1,\u5A01\u529B+1,\u8FDE", "\u96F7+1,\u5E76\u8D60\u90011\u6B21\u539F\u5730\u590D\u6D3B\u3002"
                        }
                    };
                    for(int line = 0; line < upgradeText[0].length; line++)
                        bufferGraphics.drawString(upgradeText[0][line], 120, ai1[1] + abyte0.length * 18 + 6 + line * 18, Graphics.TOP | Graphics.HCENTER);

                }
                if(abyte0[row][4] < abyte0[row][5] && abyte0[row][1] == abyte0[row][2])
                {
                    bufferGraphics.setColor(0xfff04f);
                    String rowUpgradeText[][] = {
                        {
                            "\u6C38\u4E45\u6027\u83B7\u5F97\u7A7F\u5899,\u5A01\u529B+1,\u8FDE", "\u96F7+1\uFF0C\u5E76\u8D60\u90011\u6B21\u539F\u5730\u590D\u6D3B\u3002"
                        }, {
                            "\u6C38\u4E45\u6027\u83B7\u5F97\u8E22\u96F7,\u83B7\u5F97\u9065", "\u63A7,\u5E76\u8D60\u90011\u6B21\u539F\u5730\u590D\u6D3B\u3002"
                        }, {
                            ""
                        }
                    };
                    for(int rowLine = 0; rowLine < rowUpgradeText[row].length; rowLine++)
                        bufferGraphics.drawString(rowUpgradeText[row][rowLine], 120, ai1[1] + abyte0.length * 18 + 6 + rowLine * 18, Graphics.TOP | Graphics.HCENTER);

                }
            }
            // The prompt above the single box shows while the cursor rests on it and the current
            // cell's flag is still 0.
            if(game.cursor == 0 && game.cellFlags3[game.currentCell] == 0)
            {
                bufferGraphics.setColor(0xfff04f);
                bufferGraphics.drawString("\u8D2D\u4E70\u63A2\u5B9D\u5668", 135, ai1[1] - 22, Graphics.TOP | Graphics.HCENTER);
            }
            for(int i1 = 1; i1 < 4; i1++)
                bufferDirect.drawImage(uiImages[6], ai1[0] - 5, ai1[1] + game.cursor * i1 * 18 + 1 - 20, Graphics.TOP | Graphics.RIGHT, 0x2000);

        }

        drawSoftKeys(4, settings, uiImages);
        // && binds tighter than ||, so the left label shows in two cases: the cursor is on a
        // single box whose cell flag is 0, or it is on the grid while row 1 still has unfilled
        // extra boxes.
        if(game.cellFlags3[game.currentCell] == 0 && game.cursor == 0 || game.cursor == 1 && abyte0[1][4] < abyte0[1][5])
        {
            bufferGraphics.setColor(0xff0000);
            bufferGraphics.drawString("\u8D2D\u4E70", 10, 310, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Draws a one-pixel drop shadow down and to the right in shadowColor, then the text itself in
     * color. Every caller passes 0 for the shadow.
     */
    private void drawColoredText(String text, int x, int y, int shadowColor, int color, int anchor)
    {
        bufferGraphics.setColor(shadowColor);
        drawText(text, 0 + x + 1, 0 + y + 1, anchor);
        bufferGraphics.setColor(color);
        drawText(text, 0 + x, 0 + y, anchor);
    }

    /**
     * Fills the rectangle with the style's colour, then tiles uiImages[style] outward from the
     * rectangle's centre in four mirrored quadrants, so the pattern is symmetric about the centre.
     * Counts round up: width 240 with 32-pixel tiles gives 8 columns each way, reaching 256 pixels
     * from the centre, and the clip trims the excess.
     */
    private void drawTiledBackground(int x, int y, int width, int height, int tileWidth, int tileHeight, byte style, Image uiImages[])
    {
        int fillColors[] = {
            0x6d176b, 0x19176d
        };
        // The clip keeps tiles inside the rectangle. At the end it is reset to the whole screen,
        // not restored to the previous clip.
        bufferGraphics.setClip(0 + x, 0 + y, width, height);
        bufferGraphics.setColor(fillColors[style]);
        bufferGraphics.fillRect(0 + x, 0 + y, width, height);
        for(int col = 0; col < width / tileWidth + (width % tileWidth != 0 ? 1 : 0); col++)
        {
            for(int row = 0; row < height / tileHeight + (height % tileHeight != 0 ? 1 : 0); row++)
            {
                int mirrors[][] = {
                    {
                        1, 1
                    }, {
                        -1, 1
                    }, {
                        -1, -1
                    }, {
                        1, -1
                    }
                };
                for(int mirror = 0; mirror < mirrors.length; mirror++)
                    bufferGraphics.drawImage(uiImages[0 + style], 0 + x + (width >> 1) + (col * tileWidth + (tileWidth >> 1)) * mirrors[mirror][0], 0 + y + (height >> 1) + (row * tileHeight + (tileHeight >> 1)) * mirrors[mirror][1], Graphics.HCENTER | Graphics.VCENTER);

            }

        }

        bufferGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * layoutTable has one language row with six layouts, so layout must be 0 to 5 and settings[4]
     * must be 0. For example, layout 1 is {-1, 1}: no left image, and uiImages[10] in the
     * lower-right corner.
     */
    private void drawSoftKeys(int layout, byte settings[], Image uiImages[])
    {
        byte layoutTable[][][] = {
            {
                {
                    0, 1
                }, {
                    -1, 1
                }, {
                    0, 1
                }, {
                    0, -1
                }, {
                    -1, 1
                }, {
                    0, 1
                }
            }
        };
        // The soft key table is indexed by language (byte 4), then by layout. A -1 hides that
        // corner, and other values select image 9 plus the value.
        if(-1 != layoutTable[settings[4]][layout][0])
            bufferGraphics.drawImage(uiImages[9 + layoutTable[settings[4]][layout][0]], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        if(-1 != layoutTable[settings[4]][layout][1])
            bufferGraphics.drawImage(uiImages[9 + layoutTable[settings[4]][layout][1]], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws lines[from] up to lines[to - 1] at 20-pixel spacing, starting at (x, y). A line
     * containing %% markers is drawn as coloured runs, each run advancing x by its font width.
     */
    public void drawPagedText(int x, int y, String lines[], int from, int to)
    {
        String segment = "";
        int marker = 0;
        // Y positions count from the first line of the page, so every page starts at the given y.
        for(int line = from; line < to; line++)
        {
            int segmentX = x;
            // Coloured segments start with a %% marker; the hex colour sits at offset 4, the text at offset 10.
            if(countOccurrences(lines[line], "%%") != 0)
            {
                marker = lines[line].indexOf("%%", marker);
                // For a marker at index 0, the colour is taken from characters 4 to 9, and the
                // text runs from character 10 up to the next %%, or to the end for the last run.
                // Any text before the first marker is not drawn.
                for(; marker != -1; marker = lines[line].indexOf("%%", marker + 1))
                {
                    bufferGraphics.setColor(parseHexColor(lines[line].substring(marker + 4, marker + 4 + 6)));
                    if(lines[line].indexOf("%%", marker + 1) != -1)
                    {
                        segment = lines[line].substring(marker + 10, lines[line].indexOf("%%", marker + 1));
                        drawText(segment, 0 + segmentX, 0 + y + (line - from) * 20, Graphics.TOP | Graphics.LEFT);
                        segmentX += font.stringWidth(segment);
                    } else
                    {
                        segment = lines[line].substring(marker + 10);
                        drawText(segment, 0 + segmentX, 0 + y + (line - from) * 20, Graphics.TOP | Graphics.LEFT);
                    }
                }

                // Reset so the search on the next line starts at its beginning, because marker is
                // used as the start index above.
                marker = 0;
            } else
            {
                drawText(lines[line], 0 + x, 0 + y + (line - from) * 20, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    /**
     * Reads up to six hex digits, most significant first, shifting digit k left by 20 - 4k bits:
     * "ff8000" gives 0xff8000. Upper-case digits work because of toLowerCase.
     */
    private int parseHexColor(String hex)
    {
        int color = 0;
        int digit = 0;
        hex = hex.toLowerCase();
        String digitText = "";
        for(int k = 0; k < hex.length(); k++)
        {
            if(k == hex.length() - 1)
                digitText = hex.substring(k);
            else
                digitText = hex.substring(k, k + 1);
            char c = digitText.charAt(0);
            if(c >= '0' && c <= '9')
                digit = c - 48;
            else
            if(c >= 'a' && c <= 'f')
                digit = c - 87;
            color += digit << 20 - 4 * k;
        }

        return color;
    }

    /**
     * Each search restarts one character after the last match, so overlapping matches count: "%%%"
     * holds two "%%". drawPagedText uses it only to test for at least one marker.
     */
    public int countOccurrences(String text, String pattern)
    {
        int count = 0;
        for(int index = text.indexOf(pattern, 0); index != -1; index = text.indexOf(pattern, index + 1))
            count++;

        return count;
    }

    /**
     * Draws the image with its bottom at upperY and a copy rotated 180 degrees with its top at
     * lowerY, giving matching pointers above and below a point.
     */
    private void drawImagePair(int x, int upperY, int lowerY, Image image)
    {
        bufferGraphics.drawImage(image, 0 + x, 0 + upperY, Graphics.BOTTOM | Graphics.HCENTER);
        bufferDirect.drawImage(image, 0 + x, 0 + lowerY, Graphics.TOP | Graphics.HCENTER, 180);
    }

    /**
     * The band of the given height is split into steps of height/steps pixels each, using integer
     * division. In mode 1, two bars close from the top and bottom edges, each (steps - step) steps
     * tall. Mode 0 draws step steps instead. For example, height 80 and 4 steps give 20-pixel
     * steps, and step 1 in mode 1 gives two 60-pixel bars.
     */
    private void drawCurtainBars(int x, int y, int height, int steps, int step, int mode, int color)
    {
        bufferGraphics.setColor(color);
        if(mode == 1)
        {
            // Two bars of that size are drawn, so the band is fully covered once each bar reaches
            // half its height. With height 200 and 4 steps, mode 1 covers it at step 2 or less and
            // mode 0 at step 2 or more.
            bufferGraphics.fillRect(0 + x, 0 + y, 240, (steps - step) * (height / steps));
            bufferGraphics.fillRect(0 + x, (0 + y + height) - (steps - step) * (height / steps), 240, (steps - step) * (height / steps));
        } else
        if(mode == 0)
        {
            bufferGraphics.fillRect(0 + x, 0 + y, 240, step * (height / steps));
            bufferGraphics.fillRect(0 + x, (0 + y + height) - step * (height / steps), 240, step * (height / steps));
        }
    }

    /**
     * Coordinates are relative to the viewport origin, which is added here. direction and action
     * index playerFrames and frame picks the image. Direction 3 is drawn flipped horizontally, and
     * direction 1 in action 2 is drawn 10 pixels lower.
     */
    private void drawPlayerSprite(int x, int y, int anchor, int direction, int action, int frame, Image playerImages[], byte playerFrames[][][], short viewports[][], byte invincibleTicks)
    {
        // Nothing is drawn when the action is negative or invincibleTicks is not a multiple of 3,
        // so the sprite shows one tick in three while the player is invincible.
        if(action < 0 || invincibleTicks % 3 != 0)
            return;
        if(action != 6)
        {
            if(direction == 3)
            {
                bufferDirect.drawImage(playerImages[playerFrames[direction][action][frame]], 0 + x + viewports[0][2], 0 + y + viewports[0][3], anchor, 0x2000);
            } else
            {
                int yShift = 0;
                if(direction == 1 && action == 2)
                    yShift = 10;
                bufferGraphics.drawImage(playerImages[playerFrames[direction][action][frame]], 0 + x + viewports[0][2], 0 + y + viewports[0][3] + yShift, anchor);
            }
            // Action 3 adds an effect image beside the player: image 34 for the first half of the
            // action's frames and 35 for the rest, so with 8 frames, frames 0 to 3 use 34 and 4 to
            // 7 use 35. Its offset, anchor and transform follow the direction. Action 4 instead
            // shows playerImages[33] 30 pixels above the player.
            if(action == 3)
            {
                int effectTransforms[] = {
                    3, 1, 0, 2
                };
                int effectOffsets[][] = {
                    {
                        -10, -16, Graphics.BOTTOM | Graphics.LEFT
                    }, {
                        10, 0, Graphics.TOP | Graphics.RIGHT
                    }, {
                        -8, 0, Graphics.BOTTOM | Graphics.RIGHT
                    }, {
                        8, 0, Graphics.BOTTOM | Graphics.LEFT
                    }
                };
                bufferDirect.drawImage(playerImages[34 + (frame < playerFrames[direction][action].length / 2 ? 0 : 1)], 0 + x + viewports[0][2] + effectOffsets[direction][0], 0 + y + viewports[0][3] + effectOffsets[direction][1], effectOffsets[direction][2], Resources.transforms[effectTransforms[direction]]);
            } else
            if(action == 4)
                bufferGraphics.drawImage(playerImages[33], 0 + x + viewports[0][2], 0 + y + viewports[0][3] - 30, Graphics.BOTTOM | Graphics.HCENTER);
        } else
        {
            // Action 6 draws the action's first frame along a short arc. Frames 0 to 3 follow
            // arcOffsets; from frame 4 the sprite stays at the arc's last x and drops 8 pixels per
            // frame, so frame 6 is 16 pixels below y.
            int arcOffsets[][][] = {
                {
                    {
                        0, 0
                    }, {
                        8, -8
                    }, {
                        16, -16
                    }, {
                        24, -8
                    }
                }, {
                    {
                        0, 0
                    }, {
                        -8, -8
                    }, {
                        -16, -16
                    }, {
                        -24, -8
                    }
                }
            };
            // The arc bends right when x - viewports[0][1] is 120 or less, and left otherwise.
            int arcSide = (x - viewports[0][1]) > 120 ? 1 : 0;
            if(frame < 4)
            {
                bufferGraphics.drawImage(playerImages[playerFrames[direction][action][0]], 0 + x + viewports[0][2] + arcOffsets[arcSide][frame][0], 0 + y + viewports[0][3] + arcOffsets[arcSide][frame][1], anchor);
                return;
            }
            bufferGraphics.drawImage(playerImages[playerFrames[direction][action][0]], 0 + x + viewports[0][2] + arcOffsets[arcSide][arcOffsets[arcSide].length - 1][0], 0 + y + viewports[0][3] + (frame - 4) * 8, anchor);
        }
    }

    /**
     * Same as stopGame: the loop ends after the current frame and the MIDlet is destroyed.
     */
    public void quit()
    {
        stopGame();
    }

    /**
     * state[9] picks the results phase: 0 the score table with lives, 1 name entry, 2 the rankings
     * with row state[2] blinking by state[3], and 3 a closing scenery strip scrolled in mode 1,
     * with story text at step 4.
     */
    public void drawResults(int scoreTally[], Image uiImages[], byte settings[], Image screenImages[], byte highScores[][], Image digitImages[][], Image playerImages[], byte playerFrames[][][], String alphabet, int wrapWidth, 
            short sceneryScroll[][], short sceneryLayout[][], Image sceneryImages[], String storyText[], short viewports[][])
    {
        switch(state[9])
        {
        case 1: // '\001'
            drawNameEntry(uiImages, digitImages, scoreTally, alphabet, settings, state[3]);
            break;

        case 2: // '\002'
            drawRankings(uiImages, highScores, state[2], state[3], digitImages, alphabet, settings);
            break;

        case 0: // '\0'
            drawScoreTable(uiImages, digitImages, scoreTally, playerImages, settings, true);
            break;

        case 3: // '\003'
            fillScreen(0, bufferGraphics);
            if(state[0] > 0 && state[0] < 8)
                drawScenery(wrapWidth, sceneryScroll, sceneryLayout, sceneryImages, playerImages, playerFrames, viewports, (byte)1);
            bufferGraphics.setClip(0, 0, 240, 320);
            if(state[0] >= 0 && state[0] < 4)
                drawCurtainBars(0, 95, 80, 4, state[0], 1, 0);
            else
            if(state[0] > 4 && state[0] < 8)
                drawCurtainBars(0, 95, 80, 4, state[0] - 4, 0, 0);
            if(state[0] == 4)
                drawStoryText(storyText, settings);
            break;
        }
    }

    /**
     * Uses the same phases as drawResults but without the scenery. Phase -1 is the game over
     * screen, and the score table leaves out the lives.
     */
    public void drawGameOver(int scoreTally[], Image uiImages[], byte settings[], Image screenImages[], byte highScores[][], Image digitImages[][], Image playerImages[], String alphabet, Image gameOverImages[], byte gameOverPath[][])
    {
        switch(state[9])
        {
        case 0: // '\0'
            drawScoreTable(uiImages, digitImages, scoreTally, playerImages, settings, false);
            break;

        case 1: // '\001'
            drawNameEntry(uiImages, digitImages, scoreTally, alphabet, settings, state[3]);
            break;

        case 2: // '\002'
            drawRankings(uiImages, highScores, state[2], state[3], digitImages, alphabet, settings);
            break;

        case -1: 
            drawGameOverScreen(gameOverImages, uiImages, settings, gameOverPath);
            break;
        }
    }

    /**
     * The title panel drops in by dropOffsets[state[5]] and settles between 58 and 59 pixels down
     * in a small bounce. Four markers three path points apart move along gameOverPath from
     * state[7], and full-screen bars with 64-pixel steps run in mode 1 - state[6].
     */
    private void drawGameOverScreen(Image gameOverImages[], Image uiImages[], byte settings[], byte gameOverPath[][])
    {
        int dropOffsets[] = {
            12, 25, 43, 59, 58, 59, 58
        };
        String titleText[] = {
            "\u6E38\u620F\u7ED3\u675F"
        };
        int top = 96;
        fillScreen(0, bufferGraphics);
        drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)1, uiImages);
        bufferGraphics.drawImage(uiImages[3], 120, top + 0 + dropOffsets[state[5]], Graphics.BOTTOM | Graphics.HCENTER);
        drawColoredText(titleText[settings[4]], 120, top - 11 + dropOffsets[state[5]], 0, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
        bufferGraphics.drawImage(gameOverImages[0], 120, top + 0 + 95, Graphics.BOTTOM | Graphics.HCENTER);
        for(int marker = 0; marker < 4; marker++)
        {
            // Indexes past state[17] wrap back, starting at 2. With state[17]=10, state[7]=5 and marker 2, 11
            // becomes 2.
            int point = state[7] + 3 * marker <= state[17] ? state[7] + 3 * marker : (state[7] + 3 * marker - state[17]) + 1;
            int variant = 0;
            // Points 0 and 1 and the last point, state[17], use the second marker image.
            if(((point == 0 ? 1 : 0) | (point == 1 ? 1 : 0) | (point == state[17] ? 1 : 0)) != 0)
                variant = 1;
            bufferGraphics.drawImage(gameOverImages[1 + variant], 120 + gameOverPath[point][0], top + 0 + 70 + gameOverPath[point][1], Graphics.BOTTOM | Graphics.HCENTER);
        }

        drawCurtainBars(0, 0, 320, 5, state[0], 1 - state[6], 0);
        // Soft keys appear only once the bars have reached state[10] and the drop has reached
        // state[15].
        if(state[0] == state[10] && state[5] == state[15])
            drawSoftKeys(3, settings, uiImages);
    }

    /**
     * Each entry of scoreTally except the last is a six-digit score line, 20 pixels apart and
     * right-aligned 15 pixels from the edge; labels holds five lines, so scoreTally may have at
     * most six entries. The last entry is the lives count, drawn only when showLives is set, after
     * a player icon and an x made of two crossing lines.
     */
    private void drawScoreTable(Image uiImages[], Image digitImages[][], int scoreTally[], Image playerImages[], byte settings[], boolean showLives)
    {
        String labels[][] = {
            {
                "\u654C\u4EBA\u5F97\u5206", "\u9053\u5177\u5F97\u5206", "\u65F6\u95F4\u5F97\u5206", "\u547D\u6570\u51CF\u5206", "\u603B\u5F97\u5206"
            }
        };
        fillScreen(0, bufferGraphics);
        drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)0, uiImages);
        int top = 96;
        for(int line = 0; line < scoreTally.length - 1; line++)
        {
            drawColoredText(labels[settings[4]][line], 15, top + 5 + 20 * line, 0, 0xfcff00, Graphics.TOP | Graphics.LEFT);
            byte scoreDigits[] = toDigitBytes(scoreTally[line], 6);
            for(int digit = 0; digit < scoreDigits.length; digit++)
                bufferGraphics.drawImage(digitImages[0][scoreDigits[digit]], 240 - (15 + scoreDigits.length * digitImages[0][scoreDigits[digit]].getWidth()) + digitImages[0][scoreDigits[digit]].getWidth() * digit, top + 0 + 5 + 20 * line, Graphics.TOP | Graphics.LEFT);

        }

        if(showLives)
        {
            bufferGraphics.drawImage(playerImages[17], 100, 300, Graphics.BOTTOM | Graphics.RIGHT);
            byte livesDigits[] = toDigitBytes(scoreTally[scoreTally.length - 1], 2);
            for(int livesDigit = 0; livesDigit < livesDigits.length; livesDigit++)
                bufferGraphics.drawImage(digitImages[1][livesDigits[livesDigit]], 140 + livesDigit * digitImages[1][livesDigits[livesDigit]].getWidth(), 300, Graphics.BOTTOM | Graphics.LEFT);

            drawColorLine(115, 290, 125, 300, 0xfcff00);
            drawColorLine(125, 290, 115, 300, 0xfcff00);
        }
        if(state[4] == 1)
            drawSoftKeys(3, settings, uiImages);
    }

    /**
     * Rows are 20 pixels apart from y 141. Each row shows the rank number, three letters and a
     * six-digit score ending 35 pixels from the right; the score is read at offset 3 of the row,
     * after the three letter indices.
     */
    private void drawRankings(Image uiImages[], byte highScores[][], int selectedRow, int blinkPhase, Image digitImages[][], String alphabet, byte settings[])
    {
        String titleText[] = {
            "\u9AD8\u5206\u699C"
        };
        fillScreen(0, bufferGraphics);
        drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)0, uiImages);
        int top = 96;
        bufferGraphics.drawImage(uiImages[3], 120, top + 0 + 20, Graphics.BOTTOM | Graphics.HCENTER);
        drawColoredText(titleText[settings[4]], 120, top + 20 - 11, 0, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
        for(int rank = 0; rank < highScores.length; rank++)
        {
            // The selected row is drawn only when blinkPhase is 0, so toggling blinkPhase makes the selected
            // entry's name blink. Scores are always drawn.
            if(((rank == selectedRow && blinkPhase == 0 ? 1 : 0) | (rank != selectedRow ? 1 : 0)) != 0)
            {
                drawColoredText("" + (rank + 1), 35, top + 45 + 20 * rank, 0, 0xfcff00, Graphics.TOP | Graphics.LEFT);
                // Each name is three indices into alphabet.
                for(int letter = 0; letter <= 2; letter++)
                    drawColoredText("" + alphabet.charAt(highScores[rank][letter]), 55 + letter * 10, top + 45 + 20 * rank, 0, 0xfcff00, Graphics.TOP | Graphics.LEFT);

            }
            byte scoreDigits[] = toDigitBytes(Resources.readInt(highScores[rank], 3), 6);
            for(int digit = 0; digit < scoreDigits.length; digit++)
                bufferGraphics.drawImage(digitImages[0][scoreDigits[digit]], 240 - (35 + scoreDigits.length * digitImages[0][scoreDigits[digit]].getWidth()) + digitImages[0][scoreDigits[digit]].getWidth() * digit, top + 0 + 45 + 20 * rank, Graphics.TOP | Graphics.LEFT);

        }

        drawSoftKeys(1, settings, uiImages);
        bufferGraphics.setColor(0xff0000);
        bufferGraphics.drawString("\u53D1\u9001", 5, 315, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * The three letters from alphabet at state[5..7] sit 20 pixels apart from x 100. state[0]
     * moves the up and down pointers to the letter being edited, and state[3] makes all the
     * pointers bounce.
     */
    private void drawNameEntry(Image uiImages[], Image digitImages[][], int scoreTally[], String alphabet, byte settings[], int arrowOffset)
    {
        String titleText[] = {
            "\u8F93\u5165\u540D\u5B57"
        };
        fillScreen(0, bufferGraphics);
        drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)0, uiImages);
        int top = 96;
        bufferGraphics.drawImage(uiImages[3], 120, top + 0 + 40, Graphics.BOTTOM | Graphics.HCENTER);
        drawColoredText(titleText[settings[4]], 120, top + 40 - 11, 0, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
        for(int letter = 0; letter <= 2; letter++)
            drawColoredText("" + alphabet.charAt(state[5 + letter]), 100 + letter * 20, top + 75, 0, 0xfcff00, Graphics.BOTTOM | Graphics.HCENTER);

        drawImagePair(100 + state[0] * 20, (top + 75) - 18 - state[3], top + 75 + state[3], uiImages[8]);
        bufferGraphics.drawImage(uiImages[6], 90 - state[3], top + 0 + 75 - 9, Graphics.RIGHT | Graphics.VCENTER);
        bufferDirect.drawImage(uiImages[6], 150 + state[3], top + 0 + 75 - 9, Graphics.LEFT | Graphics.VCENTER, 0x2000);
        drawSoftKeys(3, settings, uiImages);
    }

    public void drawNewScreen(Image promoImage, byte settings[], Image uiImages[], Image barImages[])
    {
        drawPromoImage(promoImage, settings, uiImages, (byte)1, barImages);
    }

    /**
     * With withLoadingBar 1, the loading bar shows until state[0] reaches state[10], then the
     * image appears. + binds tighter than >>, so an image 200 pixels wide is placed at x (240 -
     * 200) >> 1 = 20.
     */
    public void drawPromoImage(Image promoImage, byte settings[], Image uiImages[], byte withLoadingBar, Image barImages[])
    {
        if(state[0] < state[10] && withLoadingBar == 1)
        {
            drawLoadingBar(barImages, 0);
        } else
        {
            fillScreen(0, bufferGraphics);
            if(promoImage != null)
                bufferGraphics.drawImage(promoImage, 0 + (240 - promoImage.getWidth()) >> 1, 0 + (320 - promoImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            drawSoftKeys(1, settings, uiImages);
        }
    }

    private void drawColorLine(int x1, int y1, int x2, int y2, int color)
    {
        bufferGraphics.setColor(color);
        bufferGraphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * The platform calls this when the canvas leaves the screen. The game is told to pause, but
     * the loop in run keeps running.
     */
    public void hideNotify()
    {
        game.onPause();
    }

    public void showNotify()
    {
        game.onResume();
    }

    public void enterMenu()
    {
        releaseBuffers();
    }

    public void enterWorldMap()
    {
        releaseBuffers();
    }

    public void enterSaving()
    {
        releaseBuffers();
    }

    public void enterGameOver()
    {
        releaseBuffers();
    }

    /**
     * Every lifecycle hook funnels here. Dropping the buffers forces drawStageIntro to recreate them and
     * refill the background colour, so a resumed map starts from a blank scroll image.
     */
    private void releaseBuffers()
    {
        scrollImage = null;
        scrollGraphics = null;
        scrollDirect = null;
        shadowImage = null;
        shadowGraphics = null;
    }

    /**
     * Type 0 levels use page 0, type 1 uses page 1 + levelRules[2] (levelRules[2] of 2 gives page
     * 3), and type 2 uses page 4. Any other type returns -1.
     */
    private int getStageInfoPage(int levelRules[])
    {
        int page = -1;
        switch(levelRules[0])
        {
        case 0: // '\0'
            page = 0;
            break;

        case 1: // '\001'
            page = 1 + levelRules[2];
            break;

        case 2: // '\002'
            page = 4;
            break;
        }
        return page;
    }

    /**
     * Clears an 18x20 black box centred on x 120 whose bottom is at y, then writes the keyLabels
     * entry for the key scheme in settings[5], "5" or "6", in white.
     */
    public void drawBombKeyLabel(int y, byte settings[])
    {
        String keyLabels[] = {
            "5", "6"
        };
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(111, y - 18 - 2, 18, 20);
        bufferGraphics.setColor(0xffffff);
        drawText(keyLabels[settings[5]], 120, y - 18 - 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * fillMode 0 tiles uiImages[14] every 16 pixels inside the rectangle, and any other value
     * leaves the inside untouched. Side pieces from uiImages[17] run down both edges, the right
     * one rotated 180 degrees. edges is a bit mask: 1 adds the top edge and its corners, 2 the
     * bottom edge and its corners, so 3 draws both.
     */
    private void drawPatternFrame(Image uiImages[], int x, int y, int width, int height, int fillMode, int edges)
    {
        if(fillMode == 0)
        {
            bufferGraphics.setClip(0 + x, 0 + y, width, height);
            for(int tileX = 0; tileX < width; tileX += 16)
            {
                for(int tileY = 0; tileY < height; tileY += 16)
                    bufferGraphics.drawImage(uiImages[14], 0 + x + tileX, 0 + y + tileY, Graphics.TOP | Graphics.LEFT);

            }

            bufferGraphics.setClip(0, 0, 240, 320);
        }
        for(int sideY = 0; sideY < height; sideY += 16)
        {
            bufferGraphics.drawImage(uiImages[17], 0, 0 + y + sideY, Graphics.TOP | Graphics.LEFT);
            bufferDirect.drawImage(uiImages[17], 0 + width, 0 + y + sideY, Graphics.TOP | Graphics.RIGHT, 180);
        }

        for(int edgeX = 0; edgeX < width; edgeX += 16)
        {
            if((edges & 1) != 0)
                bufferDirect.drawImage(uiImages[15], 0 + x + edgeX, 0 + y, Graphics.TOP | Graphics.LEFT, 180);
            if((edges & 2) != 0)
                bufferGraphics.drawImage(uiImages[15], 0 + x + edgeX, 0 + y + height, Graphics.BOTTOM | Graphics.LEFT);
        }

        if((edges & 1) != 0)
        {
            bufferDirect.drawImage(uiImages[16], 0 + x, 0 + y, Graphics.TOP | Graphics.LEFT, 270);
            bufferDirect.drawImage(uiImages[16], 0 + x + width, 0 + y, Graphics.TOP | Graphics.RIGHT, 180);
        }
        if((edges & 2) != 0)
        {
            bufferGraphics.drawImage(uiImages[16], 0 + x, 0 + y + height, Graphics.BOTTOM | Graphics.LEFT);
            bufferDirect.drawImage(uiImages[16], 0 + x + width, 0 + y + height, Graphics.BOTTOM | Graphics.RIGHT, 90);
        }
    }

    /**
     * The map is scrolled by copying the current scroll image into shadowImage and drawing it back
     * shifted by the scroll delta. Only tiles uncovered by the shift then need redrawing. Both
     * images must exist, and they are created in drawStageIntro.
     */
    private void shiftScrollImage(int x, int y, int width, int height, int dx, int dy, int anchor)
    {
        shadowGraphics.drawImage(scrollImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Pixels uncovered by the shift still hold the old picture, so drawMapLayer must redraw
        // the exposed tile ranges afterwards.
        scrollGraphics.drawImage(shadowImage, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    private void drawText(String text, int x, int y, int anchor)
    {
        bufferGraphics.drawString(text, x, y, anchor);
    }

    /**
     * kind picks one of four titles and message sets. step is the purchase stage: 0 the offer with
     * price lines and two soft labels, 1 waiting, 2 failure and 3 success, where 2 and 3 have only
     * the right label.
     */
    public void drawPurchaseDialog(int kind, byte step, Image uiImages[], byte indicators[][])
    {
        String titles[] = {
            "\u5173\u5361\u8D2D\u4E70", "\u53D1\u9001\u9AD8\u5206", "\u8D2D\u4E70\u9053\u5177", "\u8D2D\u4E70\u751F\u547D"
        };
        fillScreen(0, bufferGraphics);
        drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)0, uiImages);
        bufferGraphics.drawImage(uiImages[3], 120, 60, Graphics.BOTTOM | Graphics.HCENTER);
        drawColoredText(titles[kind], 120, 49, 0, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
        switch(step)
        {
        case 1: // '\001'
            bufferGraphics.setColor(0xffffff);
            String pendingText[] = {
                "\u8D2D\u4E70\u5173\u5361\u4E2D", "\u53D1\u9001\u6700\u9AD8\u5206\u4E2D", "\u8D2D\u4E70\u5347\u7EA7\u9053\u5177\u4E2D", "\u8D2D\u4E70\u751F\u547D\u4E2D"
            };
            bufferGraphics.drawString(pendingText[kind], 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
            break;

        case 3: // '\003'
            bufferGraphics.setColor(0xffffff);
            String successText[] = {
                "\u8D2D\u4E70\u5173\u5361\u6210\u529F", "\u53D1\u9001\u6700\u9AD8\u5206\u6210\u529F", "\u8D2D\u4E70\u5347\u7EA7\u9053\u5177\u6210\u529F", "\u8D2D\u4E70\u751F\u547D\u6210\u529F"
            };
            bufferGraphics.drawString(successText[kind], 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
            bufferGraphics.setColor(0xff0000);
            bufferGraphics.drawString("\u8FD4\u56DE", 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
            break;

        case 2: // '\002'
            bufferGraphics.setColor(0xffffff);
            String failedText[] = {
                "\u8D2D\u4E70\u5173\u5361\u5931\u8D25", "\u53D1\u9001\u6700\u9AD8\u5206\u5931\u8D25", "\u8D2D\u4E70\u5347\u7EA7\u9053\u5177\u5931\u8D25", "\u8D2D\u4E70\u751F\u547D\u5931\u8D25"
            };
            bufferGraphics.drawString(failedText[kind], 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
            bufferGraphics.setColor(0xff0000);
            bufferGraphics.drawString("\u8FD4\u56DE", 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
            break;

        case 0: // '\0'
            bufferGraphics.setColor(0xffffff);
            String offerText[][] = {
                {
                    "\u60A8\u5DF2\u5B8C\u6210\u524D7\u5173,\u6E38\u620F\u5171\u670940", "\u5173\u3002\u672C\u6B21\u6536\u8D39\u5C06\u5F00\u542F\u5269\u4F59\u7684", "32\u5173\u5E76\u8D60\u90011\u6B21\u539F\u5730\u590D\u6D3B\u3002", "\u9690\u85CF\u5173\u9700\u8981\u6536\u96C6\u5168\u90E8", "10\u5F20\u5361\u7247\u624D\u80FD\u5F00\u542F\u3002"
                }, {
                    "\u53D1\u9001\u9AD8\u5206,\u83B7\u53D6\u6392\u540D"
                }, {
                    ""
                }, {
                    "\u8D2D\u4E703\u6B21\u539F\u5730\u590D\u6D3B\u3002\u8D60\u9001\u901F\u5EA6", "\u5168\u6EE1\u3001\u5A01\u529B\u5168\u6EE1\u3001\u8FDE\u96F7\u6570\u91CF", "\u6700\u5927\u3001\u5E76\u62E5\u6709\u8E22\u96F7\u3001\u7A7F\u5899\u3001", "\u9065\u63A7\u7684\u80FD\u529B\u3002\u4EC5\u9650\u672C\u5173\u3002"
                }
            };
            String cardOfferText[] = {
                "\u672C\u6B21\u6536\u8D39\u5C06\u6C38\u4E45\u663E\u793A\u672A\u83B7\u5F97", "\u5361\u7247\u6240\u5728\u7684\u5173\u5361,\u8BE5\u5173\u5361\u5C06\u4EE5", "\u95EA\u70C1\u7684\u65B9\u5F0F\u63D0\u793A\u3002\u6536\u96C610\u5F20", "\u5361\u7247\u80FD\u591F\u5F00\u542F\u9690\u85CF\u5173,\u5E76\u83B7\u5F97", " \u672C\u6E38\u620F\u6700\u5F3A\u80FD\u529B:\u65E0\u9650\u5927\u7EA2\u96F7\u3002"
            };
            if(kind != 2)
            {
                for(int line = 0; line < offerText[kind].length; line++)
                    bufferGraphics.drawString(offerText[kind][line], 120, 110 + 18 * line, Graphics.BOTTOM | Graphics.HCENTER);

            }
            // Kind 2 shows a different offer depending on game.cursor: the card text at 0,
            // otherwise the upgrade text of indicator rows that can still grow, printed from y
            // 120.
            if(kind == 2)
                if(game.cursor == 0)
                {
                    for(int cardLine = 0; cardLine < cardOfferText.length; cardLine++)
                        bufferGraphics.drawString(cardOfferText[cardLine], 120, 110 + 18 * cardLine, Graphics.BOTTOM | Graphics.HCENTER);

                } else
                {
                    for(int bar = 0; bar < indicators.length; bar++)
                    {
                        if(indicators[0][1] < indicators[0][2])
                        {
                            String upgradeText[][] = {
                                {
                                    "\u6C38\u4E45\u6027\u901F\u5EA6+1,\u5A01\u529B+1,\u8FDE\u96F7", "+1,\u5E76\u8D60\u90011\u6B21\u539F\u5730\u590D\u6D3B\u3002"
                                }
                            };
                            for(int upgradeLine = 0; upgradeLine < upgradeText[0].length; upgradeLine++)
                                bufferGraphics.drawString(upgradeText[0][upgradeLine], 120, 120 + upgradeLine * 18, Graphics.TOP | Graphics.HCENTER);

                        }
                        if(indicators[bar][4] < indicators[bar][5] && indicators[bar][1] == indicators[bar][2])
                        {
                            String abilityText[][] = {
                                {
                                    "\u6C38\u4E45\u6027\u83B7\u5F97\u7A7F\u5899,\u5A01\u529B+1,", "\u8FDE\u96F7+1,\u5E76\u8D60\u90011\u6B21\u539F\u5730\u590D\u6D3B\u3002"
                                }, {
                                    "\u6C38\u4E45\u6027\u83B7\u5F97\u8E22\u96F7,\u83B7\u5F97\u9065\u63A7,", "\u5E76\u8D60\u90011\u6B21\u539F\u5730\u590D\u6D3B\u3002"
                                }, {
                                    ""
                                }
                            };
                            for(int abilityLine = 0; abilityLine < abilityText[bar].length; abilityLine++)
                                bufferGraphics.drawString(abilityText[bar][abilityLine], 120, 120 + abilityLine * 18, Graphics.TOP | Graphics.HCENTER);

                        }
                    }

                }
            // The two price lines and both soft labels are shared by every offer kind; only the
            // left label's text differs for kind 0.
            bufferGraphics.drawString("\u8D44\u8D39\uff1a2\u5143", 120, 208, Graphics.BOTTOM | Graphics.HCENTER);
            bufferGraphics.drawString("\u4E0D\u542B\u901A\u4FE1\u8D39", 120, 236, Graphics.BOTTOM | Graphics.HCENTER);
            bufferGraphics.setColor(0xff0000);
            bufferGraphics.drawString(kind != 0 ? "\u53D1\u9001" : "\u8D2D\u4E70", 5, 315, Graphics.BOTTOM | Graphics.LEFT);
            bufferGraphics.drawString("\u8FD4\u56DE", 235, 315, Graphics.BOTTOM | Graphics.RIGHT);
            break;
        }
    }

    /**
     * Asks the platform to open a web page. When platformRequest returns true, which under MIDP
     * means the MIDlet must exit before the request is served, the game is stopped. Any exception
     * is ignored, and play continues.
     */
    public void openGamePortal()
    {
        try
        {
            if(midlet.platformRequest("http://portal.example/game/w/page.php?page=14&cooperid=14&from=60525"))
                stopGame();
        }
        catch(Exception ignored)
        {
        }
    }

    /**
     * Same flow as openGamePortal, with a different page request.
     */
    public void openGameList()
    {
        try
        {
            if(midlet.platformRequest("http://portal.example/game/w/page.php?page=116&"))
                stopGame();
        }
        catch(Exception ignored)
        {
        }
    }

}
