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

public class GameCanvas extends FullCanvas
    implements ScreenHost, GameScene, Runnable
{

    GameScreen game;
    GameMIDlet midlet;
    private boolean stopped;
    long lastFrameTime;
    long frameStartTime;
    Font font;
    int state[];
    Graphics bufferGraphics;
    DirectGraphics bufferDirect;
    Image bufferImage;
    Image scrollImage;
    Graphics scrollGraphics;
    DirectGraphics scrollDirect;
    Image shadowImage;
    Graphics shadowGraphics;
    int scrollOffset;

    public GameCanvas(GameMIDlet midlet1)
    {
        font = Font.getFont(0, 0, 8);
        scrollOffset = -36;
        midlet = midlet1;
        game = new GameScreen(this);
        bufferImage = Image.createImage(240, 320);
        bufferGraphics = bufferImage.getGraphics();
        bufferDirect = DirectUtils.getDirectGraphics(bufferGraphics);
        startThread();
    }

    public void run()
    {
        try
        {
            while(!stopped) 
            {
                long l = currentTime();
                // While endState is 60, midlet.scene owns the frame: it is ticked here, painted
                // over the buffer in paint, and receives all key events, while game.update is
                // skipped. The scene is read once, as a key may drop it between the test and the
                // call.
                GameCarousel scene = midlet.scene;
                if(game.endState == 60 && scene != null)
                    scene.tick();
                else
                    game.update();
                repaint();
                // serviceRepaints blocks until paint has run, so the next update cannot redraw
                // bufferImage while it is being copied to the screen.
                serviceRepaints();
                long l2 = currentTime();
                // Frames are paced to at least 100 ms each. If update and paint took 30 ms, the
                // thread sleeps the remaining 70 ms. A frame that overruns is not made up.
                if(l2 - l < 100L)
                    Thread.sleep(100L - (l2 - l));
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // The loop only ends through stopGame or an exception, and either way the MIDlet is
        // destroyed. Stopping the game therefore ends the application.
        midlet.destroyApp(true);
    }

    public void paint(Graphics graphics)
    {
        // Once stopped, paint draws nothing, so a late repaint does not show the overlay scene
        // after it was cleared.
        if(!stopped)
        {
            bufferGraphics.setFont(font);
            graphics.drawImage(bufferImage, 0, 0, 4 | 0x10);
            GameCarousel scene = midlet.scene;
            if(game.endState == 60 && scene != null)
                scene.paint(graphics);
        }
    }

    public void keyPressed(int i)
    {
        Object o = null;
        i = GameMIDlet.minisoyoKeyConvert(i);
        if(game.endState == 60)
        {
            midlet.scene.queueKey(i);
            // A key of -5 or 53 while the scene reports spare 0 dismisses it: endState becomes
            // 7 and the scene is dropped, so later keys go back to game.pressKey.
            if(midlet.scene.spare == 0 && (i == -5 || i == 53))
            {
                game.endState = 7;
                midlet.scene.gameMidlet = null;
                midlet.scene = null;
            }
        } else
        {
            game.pressKey(i);
        }
    }

    public void keyReleased(int i)
    {
        Object o = null;
        i = GameMIDlet.minisoyoKeyConvert(i);
        if(game.endState == 60)
            midlet.scene.clearPendingKey(i);
        else
            game.releaseKey(i);
    }

    public void updateInput(int ai[])
    {
        state = ai;
    }

    public void fillScreen(int i, Graphics graphics)
    {
        graphics.setColor(i);
        graphics.fillRect(0, 0, 240, 320);
    }

    public void startThread()
    {
        (new Thread(this)).start();
    }

    public void stopGame()
    {
        stopped = true;
    }

    protected long currentTime()
    {
        return System.currentTimeMillis();
    }

    public void advance()
    {
        if(null == bufferGraphics)
            return;
        fillScreen(0, bufferGraphics);
        String as[] = {
            "\u6B64\u6E38\u620F\u4FDD\u8BC1\u4E0D\u4F1A\u5BF9", "\u60A8\u7684\u624B\u673A\u6027\u80FD\uFF0C\u4E2A", "\u4EBA\u8D44\u6599\u4EA7\u751F\u5F71\u54CD\u3002"
        };
        bufferGraphics.setColor(0xffffff);
        for(int i = 0; i < as.length; i++)
            bufferGraphics.drawString(as[i], 120, 0 + (320 - as.length * 18 >> 1) + i * 18, 16 | 1);

    }

    public void setSprites(Image aimage[])
    {
        if(null == bufferGraphics)
            return;
        fillScreen(0xffffff, bufferGraphics);
        if(state[0] < 20)
        {
            if(state[0] <= 10)
            {
                // The clip widens by 10 pixels per step, uncovering the second image from the left
                // until step 10.
                bufferGraphics.setClip(120 - (aimage[0].getWidth() >> 1), 0 + (320 - aimage[0].getHeight() - aimage[1].getHeight() - 10 >> 1) + aimage[0].getHeight() + 10, state[0] * 10, aimage[0].getHeight());
                bufferGraphics.drawImage(aimage[1], 120, 0 + (320 - aimage[0].getHeight() - aimage[1].getHeight() - 10 >> 1) + aimage[0].getHeight() + 10, 16 | 1);
            } else
            {
                // From step 11, both images are shown in full, stacked with a 10-pixel gap and
                // centred together.
                bufferGraphics.drawImage(aimage[0], 120, 0 + (320 - aimage[0].getHeight() - aimage[1].getHeight() - 10 >> 1), 16 | 1);
                bufferGraphics.drawImage(aimage[1], 120, 0 + (320 - aimage[0].getHeight() - aimage[1].getHeight() - 10 >> 1) + aimage[0].getHeight() + 10, 16 | 1);
            }
        } else
        {
            bufferGraphics.drawImage(aimage[2], 120, 160, 2 | 1);
        }
        bufferGraphics.setClip(0, 0, 240, 320);
    }

    public void setPanels(Image aimage[])
    {
        if(null == bufferGraphics)
        {
            return;
        } else
        {
            drawLoadingBar(aimage, 0);
            return;
        }
    }

    public void loadBytes(byte abyte0[])
    {
        String as[][] = {
            {
                "\u5F00\u542F\u97F3\u4E50\uFF1F", "\u5F00", "\u5173"
            }
        };
        fillScreen(0, bufferGraphics);
        bufferGraphics.setColor(0xff0000);
        bufferGraphics.drawString(as[abyte0[4]][0], 120, 160, 0x20 | 1);
        drawText(as[abyte0[4]][1], 5, 315, 0x20 | 4);
        drawText(as[abyte0[4]][2], 235, 315, 0x20 | 8);
    }

    public void loadStage(Image aimage[], byte abyte0[], byte abyte1[], byte abyte2[], Image aimage1[], String as[][], String as1[], 
            byte abyte3[][], Image aimage2[][], String s, Image image, Image aimage3[], byte abyte4[], byte abyte5[][])
    {
        drawMenu(aimage, abyte0, abyte1, abyte2, aimage1, (byte)0, as, as1, abyte3, aimage2, s, image, aimage3, abyte4, abyte5);
    }

    public void setEffects(Image aimage[])
    {
        drawLoadingBar(aimage, 1);
    }

    public void setBullets(Image aimage[])
    {
        drawLoadingBar(aimage, 1);
    }

    public void loadEnemies(byte abyte0[], Image aimage[], byte abyte1[][], Image aimage1[], byte abyte2[][], Image aimage2[], byte abyte3[][][], short aword0[][], 
            byte abyte4[][][])
    {
        String as[][] = {
            {
                "\u5B58\u6863\u4E00", "\u5B58\u6863\u4E8C"
            }
        };
        String as1[] = {
            "\u7A7A\u5B58\u6863", ""
        };
        drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)0, aimage);
        for(int i = 0; i < as[abyte0[4]].length; i++)
        {
            int j = 125;
            int k = aimage[3].getHeight() + 35 + i * 120;
            bufferGraphics.drawImage(aimage[3], 0 + j, 0 + k, 32 | 1);
            drawColoredText(abyte1[i][0] != 0 ? as[abyte0[4]][i] : as1[abyte0[4]], j, k - 11, 0, 0xfcff00, 1 | 0x20);
            // Progress is stored out of 40, so 20 shows 50%.
            drawColoredText((abyte1[i][0] * 100) / 40 + "%", j - 10, k + 5, 0, 0xfcff00, 8 | 0x10);
            drawColoredText(abyte1[i][1] + "/10", j + 20, k + 5, 0, 0xfcff00, 4 | 0x10);
            // The last row of abyte2 is an animation strip indexed by state[4].
            bufferGraphics.drawImage(aimage1[abyte2[abyte2.length - 1][state[4]]], 0 + j + 10, 0 + k, 16 | 1);
            if(i == state[5])
                drawCellSprite(j - (aimage[3].getWidth() >> 1) - 10, k, 0x20 | 1, state[8], state[6], state[7], aimage2, abyte3, aword0, (byte)0);
            int as2[] = {
                75, 0 + k + 10 + 18
            };
            int ai[][] = {
                {
                    0, 6
                }, {
                    1, 7
                }, {
                    2, 4
                }
            };
            // Each row draws slots 0..entry 2, filled up to entry 1, then entry 5 extra slots, of
            // which the first entry 4 are filled.
            for(int l = 0; l < abyte4[i].length; l++)
            {
                for(int i1 = 0; i1 <= abyte4[i][l][2]; i1++)
                {
                    bufferGraphics.setColor(0xffffff);
                    bufferGraphics.drawRect(as2[0] + i1 * 18, as2[1] + l * 18, 16, 16);
                    if(i1 <= abyte4[i][l][1])
                        bufferGraphics.drawImage(aimage1[abyte2[ai[l][0]][abyte4[i][l][0]]], as2[0] + i1 * 18 + 1, as2[1] + l * 18 + 1, 16 | 4);
                }

                for(int j1 = 0; j1 < abyte4[i][l][5]; j1++)
                {
                    bufferGraphics.setColor(0xffffff);
                    bufferGraphics.drawRect(as2[0] + (j1 + abyte4[i][l][2] + 1) * 18, as2[1] + l * 18, 16, 16);
                    if(j1 < abyte4[i][l][4])
                        bufferGraphics.drawImage(aimage1[abyte2[ai[l][1]][abyte4[i][l][3]]], as2[0] + (j1 + abyte4[i][l][2] + 1) * 18 + 1, as2[1] + l * 18 + 1, 16 | 4);
                }

            }

        }

        drawDualImage(240 - (aimage[8].getWidth() >> 1), 10 + aimage[8].getHeight() + state[11] - state[1], 320 - aimage[9].getHeight() - aimage[8].getHeight() - state[11] + state[1], aimage[8]);
        if(state[2] == 1)
        {
            String as3[][] = {
                {
                    "\u7EE7\u7EED\u6E38\u620F", "\u6E05\u9664\u5B58\u6863", "\u53D6  \u6D88"
                }
            };
            for(int k1 = 0; k1 < as3[abyte0[4]].length; k1++)
            {
                bufferGraphics.drawImage(aimage[2 + (state[3] != k1 ? 0 : 1)], 0, 0 + k1 * 12 * (state[0] + 1) + aimage[2 + (state[3] != k1 ? 0 : 1)].getHeight(), 32 | 4);
                drawColoredText(as3[abyte0[4]][k1], aimage[2].getWidth() / 2, k1 * 12 * (state[0] + 1) + aimage[2 + (state[3] != k1 ? 0 : 1)].getHeight() - 11, 0, 0xfcff00, 1 | 0x20);
            }

        }
        drawNavArrows(0, abyte0, aimage);
    }

    public void loadLevel(Image aimage[], int i, short aword0[][], short aword1[][], Image aimage1[], String as[], Image aimage2[], byte aabyte0[][], byte aabyte1[][], 
            short aword2[][], Image aimage3[], byte abyte0[][][], Image aimage4[], byte aabyte2[][], byte abyte1[], byte abyte2[], 
            byte byte0, byte aabyte3[][])
    {
        fillScreen(0, bufferGraphics);
        int j = 95;
        if(state[0] > 0 && state[0] < 8)
        {
            drawUnitSprites(i, aword0, aword1, aimage1, aimage3, abyte0, aword2, (byte)0);
        }
        else
        if(state[0] > 8 && state[0] < 16)
        {
            for(int k = aword2[0][4]; k < aword2[0][6]; k++)
            {
                for(int i1 = aword2[0][5]; i1 < aword2[0][7]; i1++)
                {
                    byte byte1 = aabyte0[i1][k];
                    if(byte1 == 0)
                    {
                        bufferGraphics.setColor(0xffffff);
                        // -128 marks an empty cell. A zero cell draws a connector toward whichever
                        // neighbour below or to the right exists.
                        if(aabyte0[i1 + 1][k] != -128)
                        {
                            bufferGraphics.fillRect(0 + aword2[0][2] + k * 16 + 6, j + 0 + aword2[0][3] + i1 * 16 - 2, 4, 20);
                        } else
                        if(aabyte0[i1][k + 1] != -128)
                            bufferGraphics.fillRect(0 + aword2[0][2] + k * 16 - 2, j + 0 + aword2[0][3] + i1 * 16 + 6, 20, 4);
                    } else
                    if(byte1 != -128)
                    {
                        byte byte2 = Resources.absByte(byte1);
                        int byte3 = 0;
                        // The level number picks the icon: 1-40 and 41-80 each have two variants
                        // depending on the sign of the cell value, and 81-120 uses one icon. Any
                        // other value falls back to icon 0.
                        if(byte2 > 0 && byte2 <= 40)
                            byte3 = byte1 <= 0 ? 4 : 3;
                        else
                        if(byte2 > 40 && byte2 <= 80)
                            byte3 = byte1 <= 0 ? 1 : 0;
                        else
                        if(byte2 > 80 && byte2 <= 120)
                            byte3 = 2;
                        bufferGraphics.drawImage(aimage2[byte3], 0 + aword2[0][2] + k * 16 + 8, j + 0 + aword2[0][3] + i1 * 16 + 8, 2 | 1);
                        // The flashing marker appears only on levels listed in abyte1 when the
                        // current cell's flag is 1.
                        if(Resources.indexOfByte(abyte1, game.toMappedLevel(byte1)) < abyte1.length && game.cellFlags3[byte0] == 1)
                            bufferGraphics.drawImage(aimage4[aabyte2[aabyte2.length - 1][state[8]]], 0 + aword2[0][2] + k * 16 + 8, j + 0 + aword2[0][3] + i1 * 16 + 8, 2 | 1);
                    }
                }

            }

            drawCellSprite(0 + (aabyte1[1][0] * 16 + 8), j + 0 + (aabyte1[1][1] * 16 + 16), 0x20 | 1, state[1], state[6], state[7], aimage3, abyte0, aword2, (byte)0);
            for(int j1 = 0; j1 < abyte1.length; j1++)
            {
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.drawRect(0 + (240 - 14 * abyte1.length >> 1) + j1 * 14, j + 0 + 80 - 20 + aimage[3].getHeight() - 1, 13, 17);
                // A negative entry marks a collected slot and is drawn with the animated icon.
                if(abyte1[j1] < 0)
                    bufferGraphics.drawImage(aimage4[aabyte2[aabyte2.length - 1][state[8]]], 0 + (240 - 14 * abyte1.length >> 1) + j1 * 14 + 1 + 6, j + 0 + 80 - 20 + aimage[3].getHeight(), 16 | 1);
            }

            int k1 = 120;
            int l1 = 60 + aimage[3].getHeight();
            drawColoredText((aabyte3[byte0][0] * 100) / 40 + "%", k1 - 10, j + l1, 0, 0xfcff00, 8 | 0x20);
            drawColoredText(aabyte3[byte0][1] + "/10", k1 + 20, j + l1, 0, 0xfcff00, 4 | 0x20);
        }
        // Values 0-3 and 4-7 close and open the bars around the 80-pixel strip, and 8-15 do the
        // same around the 120-pixel map. Steps 4 and 12 leave the screen open for text.
        if(state[0] >= 0 && state[0] < 4)
            drawProgressFill(0, j, 80, 4, state[0], 1, 0);
        else
        if(state[0] > 4 && state[0] < 8)
            drawProgressFill(0, j, 80, 4, state[0] - 4, 0, 0);
        else
        if(state[0] >= 8 && state[0] < 12)
            drawProgressFill(0, j - 20, 120, 4, state[0] - 8, 1, 0);
        else
        if(state[0] > 12 && state[0] <= 16)
            drawProgressFill(0, j - 20, 120, 4, state[0] - 12, 0, 0);
        if(state[0] == 4)
            drawHelpText(as, abyte2);
        if(state[0] == 12 && state[2] > 0)
        {
            int l = j + 80 - 16;
            String as1[][] = {
                {
                    "\u8FDB\u5165\u6218\u6597"
                }, {
                    "\u8FD4\u56DE\u83DC\u5355"
                }
            };
            bufferGraphics.drawImage(aimage[3], 120, 0 + l + aimage[3].getHeight(), 32 | 1);
            drawColoredText(as1[state[2] - 1][abyte2[4]], 120, l + aimage[3].getHeight() - 11, 0, 0xfcff00, 32 | 1);
        }
        if(state[0] > 8 && state[0] < 16)
            drawNavArrows(0, abyte2, aimage);
    }

    private void drawUnitSprites(int i, short aword0[][], short aword1[][], Image aimage[], Image aimage1[], byte abyte0[][][], short aword2[][], byte byte0)
    {
        int j = 95;
        // Unit sprites are clipped to the 80-pixel band starting at y 95. The clip is reset to the
        // full screen at the end.
        bufferGraphics.setClip(0, 0 + j, 240, 80);
        for(int k = 0; k < aword1.length; k++)
        {
            // Each row of aword1 holds three equal-sized groups followed by one extra value. The
            // groups are image indices, visibility flags (1 = draw) and x offsets, and the last
            // value is the y offset. A row of length 7 holds 2 sprites.
            for(int l = 0; l < (aword1[k].length - 1) / 3; l++)
            {
                if(1 != aword1[k][(aword1[k].length - 1) / 3 * 1 + l])
                    continue;
                if(k == aword1.length - 5 && state[0] == 4)
                    drawCellSprite(120, j + 48, 0x20 | 1, state[1], state[6], state[7], aimage1, abyte0, aword2, (byte)0);
                if(byte0 == 0)
                {
                    // Sprites repeat every i pixels until they pass the 240-pixel width. In the
                    // last five rows the y position rises by half the x position, giving a slanted
                    // strip.
                    for(int i1 = aword0[k][1]; i1 + aword1[k][(aword1[k].length - 1) / 3 * 2 + l] <= 240; i1 += i)
                        bufferGraphics.drawImage(aimage[aword1[k][l]], 0 + i1 + aword1[k][(aword1[k].length - 1) / 3 * 2 + l], 0 + j + aword1[k][aword1[k].length - 1] - (k < aword1.length - 5 ? 0 : i1 / 2), 32 | 4);

                } else
                if(byte0 == 1)
                {
                    // Mode 1 walks the repeat leftward from the row's x start until one step past
                    // the left edge.
                    for(int j1 = aword0[k][1]; j1 >= -i; j1 -= i)
                        bufferGraphics.drawImage(aimage[aword1[k][l]], 0 + j1 + aword1[k][(aword1[k].length - 1) / 3 * 2 + l], 0 + j + aword1[k][aword1[k].length - 1] - (k < aword1.length - 5 ? 0 : j1 / 2), 32 | 4);

                }
            }

        }

        bufferGraphics.setClip(0, 0, 240, 320);
    }

    private void drawHelpText(String as[], byte abyte0[])
    {
        int i = 185;
        drawCountdownDigit(0 + i, abyte0);
        if(as != null)
            drawPagedText(16, i, as, state[4] * Resources.levelIds[abyte0[4]][0], Resources.min((state[4] + 1) * Resources.levelIds[abyte0[4]][0], as.length));
    }

    public void setBackdrop(Image aimage[])
    {
        drawLoadingBar(aimage, 1);
    }

    public void setHud(int ai[], String as[], Image aimage[], byte abyte0[], int i)
    {
        if(state[0] == 0)
        {
            drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)0, aimage);
            int j = 10 + aimage[3].getHeight();
            int k = 96;
            bufferGraphics.drawImage(aimage[3], 120, k + 0 + j - 10, 32 | 1);
            drawColoredText("\u7B2C" + i + "\u5173", 120, k + j - 10 - 11, 0, 0xfcff00, 32 | 1);
            if(as != null)
                drawPagedText(81, k + 10 + j, as, getSlotIndex(ai) * Resources.patterns[abyte0[4]][0], (getSlotIndex(ai) + 1) * Resources.patterns[abyte0[4]][0]);
            drawNavArrows(3, abyte0, aimage);
        }
        // The scroll and shadow buffers are created lazily, 240x200, on the first setHud after
        // they were released. drawMapLayer with mode 0 dereferences them, so setHud must run
        // first.
        if(scrollImage == null)
        {
            scrollImage = Image.createImage(240, 200);
            scrollGraphics = scrollImage.getGraphics();
            scrollDirect = DirectUtils.getDirectGraphics(scrollGraphics);
            fillScreen(0x55382a, scrollGraphics);
            shadowImage = Image.createImage(240, 200);
            shadowGraphics = shadowImage.getGraphics();
        }
    }

    public void loadWorld(byte abyte0[][], byte abyte1[][], byte abyte2[][], short aword0[][], Image aimage[][], Image aimage1[], byte abyte3[], byte abyte4[], byte abyte5[], Image aimage2[], byte byte0, String as[][], byte abyte6[], Image aimage3[], byte abyte7[][][], ActorList actorlist,
            Image aimage4[], byte abyte8[][], Image aimage5[][], ActorList actorlist1, Image aimage6[][], Image aimage7[], byte abyte9[][][], byte abyte10[][][], byte abyte11[][], Image aimage8[], ActorList actorlist2,
            byte abyte12[][], Image aimage9[], int ai[][], int ai1[][], Image aimage10[], byte abyte13[], Actor actor, byte abyte14[][][], Actor actor1, byte abyte15[][][], Actor actor2, byte abyte16[], int ai2[], String as1[], int ai3[], int ai4[][], int ai5[][], SequenceTracker sequencetracker, byte abyte17[],
            ActorList actorlist3, byte abyte18[][], String as2[], byte abyte19[], int i)
    {
        drawMapLayer(abyte0, abyte1, abyte2, aword0, aimage, actorlist3, byte0);
        drawItemList(actorlist, aimage4, abyte8, aword0, abyte0);
        drawMarkers(ai, aimage10, aword0, abyte0);
        drawTerrainLayer(abyte10, abyte11, aimage8, aword0, abyte0);
        drawFlaggedItems(actorlist2, abyte12, aimage9, aword0, abyte0);
        drawObjectList(ai5, abyte6, aimage3, abyte7, ai1, aimage10, abyte13, actorlist1, actor, aimage6, aimage7, abyte9, abyte14, abyte0, aword0);
        drawEffectList(actor1, abyte15, aimage6, aimage7, aword0);
        drawFlagSprites(ai4, aword0, aimage10);
        drawEffectFrames(aimage7, actor2, abyte16, aword0);
        drawChoiceList(aimage7, actorlist1, aimage3, as1, aimage2, ai2, ai3, abyte5);
        drawTextBox(ai2, sequencetracker, aword0, aimage9, abyte12, abyte17, aimage2, abyte5);
        drawStatusPanel(abyte6, aimage2, aimage5, ai2, abyte18, abyte12, aimage9);
        drawWipeBars();
        if(byte0 == 1)
            drawMenu(aimage1, abyte3, abyte4, abyte5, aimage2, (byte)1, as, null, null, aimage5, null, null, aimage9, abyte19, abyte12);
        else
        if(byte0 == 2)
            drawHelpPanel(ai2, abyte18, as2, aimage2, abyte5, abyte12, aimage9, i);
    }

    private void drawMapLayer(byte abyte0[][], byte abyte1[][], byte abyte2[][], short aword0[][], Image aimage[][], ActorList actorlist, byte byte0)
    {
        if(byte0 == 0)
        {
            // The shift is the current map origin minus the previous one (entries 2/3 against
            // 8/9). For example, origin 100 after 96 moves the old picture 4 pixels right.
            drawScrollBuffer(0, 0, scrollImage.getWidth(), scrollImage.getHeight(), aword0[0][2] - aword0[0][8], aword0[0][3] - aword0[0][9], 16 | 4);
            for(int i = 0; i < abyte2.length; i++)
            {
                for(int j = aword0[i][10]; j < aword0[i][12]; j++)
                {
                    for(int k = aword0[i][11]; k < aword0[i][13]; k++)
                        drawMapTile(i, j, k, abyte2, abyte0, abyte1, aword0, aimage, scrollGraphics, scrollDirect, 0, 0);

                }

            }

            if(actorlist != null && actorlist.size() > 0)
            {
                for(int l = 0; l < actorlist.size(); l++)
                {
                    byte abyte3[] = actorlist.get(l);
                    byte byte1 = abyte3[2];
                    byte byte2 = abyte3[0];
                    byte byte3 = abyte3[1];
                    if(byte2 >= aword0[byte1][4] && byte2 < aword0[byte1][6] && byte3 >= aword0[byte1][5] && byte3 < aword0[byte1][7])
                        drawMapTile(byte1, byte2, byte3, abyte2, abyte0, abyte1, aword0, aimage, scrollGraphics, scrollDirect, 0, 0);
                }

            }
        }
        // The scroll image is drawn 48 pixels down, below the status bar. Map sprites use the same
        // 48-pixel offset.
        if(scrollImage != null)
            bufferGraphics.drawImage(scrollImage, 0, 48, 16 | 4);
    }

    private void drawMapTile(int i, int j, int k, byte abyte0[][], byte abyte1[][], byte abyte2[][], short aword0[][], Image aimage[][], Graphics graphics, DirectGraphics directgraphics, 
            int l, int i1)
    {
        // Tile layers are stored row-major relative to their own origin: index = (row - originRow)
        // * width + (col - originCol). With origin (2,3), width 10 and cell (5,4), the index is
        // 13.
        byte byte0 = abyte0[i][(k - abyte1[i][1]) * abyte1[i][2] + (j - abyte1[i][0])];
        // Layer 0 is only drawn where layer 1 has no tile.
        if(byte0 >= 0 && ((i == 1 ? 1 : 0) | (i == 0 && abyte0[1][(k - abyte1[1][1]) * abyte1[1][2] + (j - abyte1[1][0])] == -1 ? 1 : 0)) != 0)
        {
            // Entry 3 of a tile's 4-byte record selects a transform. Zero draws plainly; any other
            // value draws through DirectGraphics with the transform taken from
            // GameData.levelOffsets.
            if(abyte2[i][byte0 * 4 + 3] == 0)
                graphics.drawImage(aimage[abyte2[i][byte0 * 4 + 1]][abyte2[i][byte0 * 4 + 2]], aword0[i][2] + l + j * abyte1[i][4] + (abyte1[i][4] >> 1), aword0[i][3] + i1 + k * abyte1[i][5] + abyte1[i][5], 32 | 1);
            else
                directgraphics.drawImage(aimage[abyte2[i][byte0 * 4 + 1]][abyte2[i][byte0 * 4 + 2]], aword0[i][2] + l + j * abyte1[i][4] + (abyte1[i][4] >> 1), aword0[i][3] + i1 + k * abyte1[i][5] + abyte1[i][5], 32 | 1, Resources.levelOffsets[abyte2[i][byte0 * 4 + 3]]);
        }
    }

    private void drawStatusPanel(byte abyte0[], Image aimage[], Image aimage1[][], int ai[], byte abyte1[][], byte abyte2[][], Image aimage2[])
    {
        drawPatternFrame(aimage, 0, 0, 240, 48, 0, 3);
        drawPatternFrame(aimage, 0, 48, 240, 200, 1, 2);
        drawPatternFrame(aimage, 0, 248, 240, 72, 0, 2);
        bufferGraphics.drawImage(aimage[5], 8, 13, 16 | 4);
        byte abyte3[] = toDigitBytes(abyte0[10] - 1, 2);
        if(abyte0[10] > 0)
        {
            for(int i = 0; i < abyte3.length; i++)
                bufferGraphics.drawImage(aimage1[0][abyte3[i]], 38 + i * 10, 21, 16 | 4);

        }
        // One life icon is drawn per life beyond the first.
        for(int j = 0; j < abyte0[9] - 1; j++)
            bufferGraphics.drawImage(aimage[4], 65 + 12 * j, 21, 16 | 4);

        // The score shown is the sum of two integers read from the save bytes at offsets 21 and
        // 25, padded to 6 digits.
        byte abyte4[] = toDigitBytes(Resources.readInt(abyte0, 21) + Resources.readInt(abyte0, 25), 6);
        for(int k = 0; k < abyte4.length; k++)
            bufferGraphics.drawImage(aimage1[0][abyte4[k]], 240 - aimage1[0][abyte4[k]].getWidth() * abyte4.length - 5 + k * aimage1[0][abyte4[k]].getWidth(), 21, 16 | 4);

        // The timer shows steadily above 300 ticks and blinks on even ticks at 300 or less. It
        // switches to the second digit set at 600 or less.
        if(ai[0] == 1 && ((ai[1] > 300 ? 1 : 0) | (ai[1] <= 300 && ai[1] % 2 == 0 ? 1 : 0)) != 0)
        {
            int byte1 = ai[1] > 600 ? 0 : 1;
            // Minutes are ticks / 600 and seconds are (ticks % 600) / 10, so 1234 ticks shows
            // 02:03.
            byte abyte5[] = toDigitBytes(ai[1] / 600, 2);
            for(int l = 0; l < abyte5.length; l++)
                bufferGraphics.drawImage(aimage1[byte1][abyte5[l]], 240 - aimage1[byte1][0].getWidth() * 5 + l * aimage1[byte1][0].getWidth() - 5, 237, 32 | 4);

            bufferGraphics.drawImage(aimage1[byte1][10], 240 - aimage1[byte1][0].getWidth() * 5 + 2 * aimage1[byte1][0].getWidth() + (aimage1[byte1][0].getWidth() - aimage1[byte1][10].getWidth() >> 1) - 5, 248 - (aimage1[byte1][0].getHeight() - aimage1[byte1][10].getHeight() >> 1) - 10, 32 | 4);
            byte abyte6[] = toDigitBytes((ai[1] % 600) / 10, 2);
            for(int i1 = 0; i1 < abyte6.length; i1++)
                bufferGraphics.drawImage(aimage1[byte1][abyte6[i1]], 240 - aimage1[byte1][0].getWidth() * 5 + (3 + i1) * aimage1[byte1][0].getWidth() - 5, 237, 32 | 4);

        }
        int ai1[] = {
            75, 310 - 18 * abyte1.length
        };
        int ai2[][] = {
            {
                0, 6
            }, {
                1, 7
            }, {
                2, 4
            }
        };
        for(int j1 = 0; j1 < abyte1.length; j1++)
        {
            for(int k1 = 0; k1 <= abyte1[j1][2]; k1++)
            {
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.drawRect(ai1[0] + k1 * 18, ai1[1] + j1 * 18, 16, 16);
                if(k1 <= abyte1[j1][1])
                    bufferGraphics.drawImage(aimage2[abyte2[ai2[j1][0]][abyte1[j1][0]]], ai1[0] + k1 * 18 + 1, ai1[1] + j1 * 18 + 1, 16 | 4);
            }

            for(int l1 = 0; l1 < abyte1[j1][5]; l1++)
            {
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.drawRect(ai1[0] + (l1 + abyte1[j1][2] + 1) * 18, ai1[1] + j1 * 18, 16, 16);
                if(l1 < abyte1[j1][4])
                    bufferGraphics.drawImage(aimage2[abyte2[ai2[j1][1]][abyte1[j1][3]]], ai1[0] + (l1 + abyte1[j1][2] + 1) * 18 + 1, ai1[1] + j1 * 18 + 1, 16 | 4);
            }

        }

    }

    /**
     * The number is written right-aligned into j digit bytes with leading zeros, so 42 with width
     * 6 gives 0,0,0,0,4,2. The number must have no more than j digits.
     */
    private byte[] toDigitBytes(int i, int j)
    {
        byte abyte0[] = new byte[j];
        char ac[] = ("" + i).toCharArray();
        for(int k = 0; k < ac.length; k++)
            abyte0[(abyte0.length - ac.length) + k] = (byte)(ac[k] - 48);

        return abyte0;
    }

    private void drawMarkers(int ai[][], Image aimage[], short aword0[][], byte abyte0[][])
    {
        if(ai == null)
            return;
        for(int i = 0; i < ai.length; i++)
            if(ai[i][5] == 1)
                bufferGraphics.drawImage(aimage[ai[i][2] / 2], 0 + aword0[0][2] + ai[i][3] * abyte0[1][4] + (abyte0[1][4] >> 1), 48 + aword0[0][3] + ai[i][4] * abyte0[1][5] + (abyte0[1][5] >> 1), 1 | 2);

    }

    private void drawObjectList(int ai[][], byte abyte0[], Image aimage[], byte abyte1[][][], int ai1[][], Image aimage1[], byte abyte2[], ActorList actorlist, Actor actor, Image aimage2[][], 
            Image aimage3[], byte abyte3[][][], byte abyte4[][][], byte abyte5[][], short aword0[][])
    {
        if(ai == null)
        {
            return;
        } else
        {
            for(int i = 0; i < ai.length; i++)
                switch(ai[i][0])
                {
                case 0: // '\0'
                    drawCellSprite(0 + (abyte0[0] * abyte5[1][4] + abyte0[2]), 48 + (abyte0[1] * abyte5[1][5] + abyte0[3]), 0x20 | 1, abyte0[4], abyte0[5], abyte0[6], aimage, abyte1, aword0, abyte0[11]);
                    break;

                case 1: // '\001'
                    drawAlarmCounter(ai1[ai[i][1]], aimage1, aword0, abyte5, abyte2);
                    break;

                case 2: // '\002'
                    drawUnitOnMap(actorlist.get(ai[i][1]), aimage2, aimage3, abyte3, aword0, abyte5, aimage);
                    break;

                case 3: // '\003'
                    drawAnimFrame(actor.get(ai[i][1]), abyte4, aimage2, aimage3, aword0, abyte5);
                    break;
                }
            return;
        }
    }

    private void drawAlarmCounter(int ai[], Image aimage[], short aword0[][], byte abyte0[][], byte abyte1[])
    {
        if(ai[3] > 0)
        {
            // States 3 and 4 draw the centred marker. States 1 and 2 draw the sprite plainly, and
            // state 4 draws it transformed.
            if(((ai[3] == 3 ? 1 : 0) | (ai[3] != 4 ? 0 : 1)) != 0)
                bufferGraphics.drawImage(aimage[5], 0 + aword0[0][2] + ai[1] * abyte0[1][4] + (abyte0[1][4] >> 1), 48 + aword0[0][3] + ai[5] * abyte0[1][5] + (abyte0[1][5] >> 1), 1 | 2);
            if(((ai[3] == 1 ? 1 : 0) | (ai[3] != 2 ? 0 : 1)) != 0)
                bufferGraphics.drawImage(aimage[2], 0 + aword0[0][2] + ai[1] * abyte0[1][4] + (abyte0[1][4] >> 1), 48 + aword0[0][3] + ai[2] * abyte0[1][5] + abyte0[1][5], 0x20 | 1);
            else
            if(ai[3] == 4)
                bufferDirect.drawImage(aimage[2], 0 + aword0[0][2] + ai[1] * abyte0[1][4] + (abyte0[1][4] >> 1), 48 + aword0[0][3] + ai[2] * abyte0[1][5] + abyte0[1][5], 0x20 | 1, 0x4000);
            if(ai[3] == 2)
                bufferGraphics.drawImage(aimage[abyte1[ai[4]]], 0 + aword0[0][2] + ai[1] * abyte0[1][4] + (abyte0[1][4] >> 1), 48 + aword0[0][3] + ai[2] * abyte0[1][5] + abyte0[1][5], 16 | 1);
        }
    }

    private void drawItemList(ActorList actorlist, Image aimage[], byte abyte0[][], short aword0[][], byte abyte1[][])
    {
        for(int i = 0; i < actorlist.size(); i++)
        {
            byte abyte2[] = actorlist.get(i);
            if(abyte2[20] != 1)
                continue;
            if(abyte2[5] != 4)
            {
                bufferGraphics.drawImage(aimage[abyte0[abyte2[6]][abyte2[9]]], 0 + aword0[0][2] + abyte2[1] * 16 + abyte2[3], 48 + aword0[0][3] + abyte2[2] * 16 + abyte2[4], 0x20 | 1);
            } else
            {
                // Per-direction shake offsets of 4 pixels for state 4, indexed by entry 7.
                byte abyte3[][] = {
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
                bufferGraphics.drawImage(aimage[abyte0[abyte2[6]][abyte2[9]]], 0 + aword0[0][2] + abyte2[1] * abyte1[1][4] + abyte2[3] + abyte3[abyte2[7]][0], 48 + aword0[0][3] + abyte2[2] * abyte1[1][5] + abyte2[4] + abyte3[abyte2[7]][1], 0x20 | 1);
            }
            // Odd type values get an extra overlay image 3 pixels higher.
            if(abyte2[6] % 2 == 1)
                bufferGraphics.drawImage(aimage[aimage.length - 1], 0 + aword0[0][2] + abyte2[1] * abyte1[1][4] + abyte2[3], 48 + aword0[0][3] + abyte2[2] * abyte1[1][5] + abyte2[4] - 3, 0x20 | 1);
        }

    }

    private void drawFlaggedItems(ActorList actorlist, byte abyte0[][], Image aimage[], short aword0[][], byte abyte1[][])
    {
        for(int i = 0; i < actorlist.size(); i++)
        {
            byte abyte2[] = actorlist.get(i);
            if(abyte2[5] != 1)
                continue;
            bufferGraphics.drawImage(aimage[abyte0[abyte2[0]][abyte2[4]]], 0 + aword0[0][2] + abyte2[1] * abyte1[1][4] + (abyte1[1][4] >> 1), 48 + aword0[0][3] + abyte2[2] * abyte1[1][5] + (abyte1[1][5] >> 1), 1 | 2);
        }

    }

    private void drawTerrainLayer(byte abyte0[][][], byte abyte1[][], Image aimage[], short aword0[][], byte abyte2[][])
    {
        for(int i = aword0[1][4]; i < aword0[1][6]; i++)
        {
            for(int j = aword0[1][5]; j < aword0[1][7]; j++)
            {
                byte byte0 = abyte0[j][i][0];
                if(byte0 == -1)
                    continue;
                bufferGraphics.drawImage(aimage[abyte1[byte0][abyte0[j][i][1]]], 0 + aword0[1][2] + i * abyte2[1][4] + (abyte2[1][4] >> 1), 48 + aword0[1][3] + j * abyte2[1][5] + (abyte2[1][5] >> 1), 1 | 2);
            }

        }

    }

    private void drawUnitOnMap(byte abyte0[], Image aimage[][], Image aimage1[], byte abyte1[][][], short aword0[][], byte abyte2[][], Image aimage2[])
    {
        if(abyte0[0] <= 5 && abyte0[5] >= 0)
        {
            if(((abyte0[0] == 3 ? 1 : 0) | (abyte0[0] != 4 ? 0 : 1)) != 0)
            {
                int abyte3[][] = {
                    {
                        0, 0, 0, 4
                    }, {
                        0, 2, 1, 3
                    }
                };
                bufferDirect.drawImage(aimage[abyte0[0]][abyte1[abyte0[0]][abyte0[6]][abyte0[7]]], 0 + aword0[0][2] + (abyte0[1] * abyte2[1][4] + abyte0[3]), 48 + aword0[0][3] + (abyte0[2] * abyte2[1][5] + abyte0[4]), 0x20 | 1, Resources.levelOffsets[abyte3[abyte0[0] - 3][abyte0[5]]]);
            } else
            if(abyte0[0] == 5 && abyte0[6] == 2)
            {
                int abyte4[] = {
                    0, 2, 0, 2
                };
                int abyte5[][] = {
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
                bufferDirect.drawImage(aimage[abyte0[0]][abyte1[abyte0[0]][abyte0[6]][abyte0[7]] + (abyte0[5] >= 2 ? 0 : 1)], 0 + aword0[0][2] + (abyte0[1] * abyte2[1][4] + abyte0[3]) + abyte5[abyte0[5]][0], 48 + aword0[0][3] + (abyte0[2] * abyte2[1][5] + abyte0[4]) + abyte5[abyte0[5]][1], 0x20 | 1, Resources.levelOffsets[abyte4[abyte0[5]]]);
            } else
            {
                bufferGraphics.drawImage(aimage[abyte0[0]][abyte1[abyte0[0]][abyte0[6]][abyte0[7]]], 0 + aword0[0][2] + (abyte0[1] * abyte2[1][4] + abyte0[3]), 48 + aword0[0][3] + (abyte0[2] * abyte2[1][5] + abyte0[4]), 0x20 | 1);
            }
        } else
        if(abyte0[0] > 5)
            if(abyte0[0] >= 12 && abyte0[0] <= 14 && abyte0[6] == 2)
            {
                int abyte6[] = {
                    -2, 0, 2, 0, -2, 0
                };
                bufferGraphics.drawImage(aimage1[abyte1[abyte0[0]][abyte0[6]][abyte0[7]]], 0 + aword0[0][2] + (abyte0[1] * abyte2[1][4] + abyte0[3]) + abyte6[abyte0[7]], 48 + aword0[0][3] + (abyte0[2] * abyte2[1][5] + abyte0[4]), 0x20 | 1);
            } else
            {
                bufferGraphics.drawImage(aimage1[abyte1[abyte0[0]][abyte0[6]][abyte0[7]]], 0 + aword0[0][2] + (abyte0[1] * abyte2[1][4] + abyte0[3]), 48 + aword0[0][3] + (abyte0[2] * abyte2[1][5] + abyte0[4]), 0x20 | 1);
                if(abyte0[0] == 13 && abyte0[6] == 3)
                    bufferGraphics.drawImage(aimage2[33], 0 + aword0[0][2] + (abyte0[1] * abyte2[1][4] + abyte0[3]), 48 + aword0[0][3] + (abyte0[2] * abyte2[1][5] + abyte0[4]) - 40, 0x20 | 1);
            }
    }

    private void drawAnimFrame(int ai[], byte abyte0[][][], Image aimage[][], Image aimage1[], short aword0[][], byte abyte1[][])
    {
        switch(ai[0])
        {
        case 0: // '\0'
            {
                int ai1[] = {
                    0, 2, 1, 3
                };
                bufferDirect.drawImage(aimage[4][abyte0[ai[0]][ai[1]][ai[2]]], aword0[0][2] + 0 + 0 + ai[3], aword0[0][3] + 0 + 48 + ai[4], 1 | 2, Resources.levelOffsets[ai1[ai[5]]]);
                break;
            }

        case 1: // '\001'
            bufferGraphics.drawImage(aimage1[abyte0[ai[0]][ai[1]][ai[2]]], aword0[0][2] + 0 + 0 + ai[3], aword0[0][3] + 0 + 48 + ai[4], 1 | 2);
            break;

        case 2: // '\002'
            bufferGraphics.drawImage(aimage1[abyte0[ai[0]][ai[1]][ai[2]]], aword0[0][2] + 0 + 0 + ai[3], aword0[0][3] + 0 + 48 + ai[4], 0x20 | 1);
            break;

        case 3: // '\003'
            bufferGraphics.drawImage(aimage[0][abyte0[ai[0]][ai[1]][ai[2]]], aword0[0][2] + 0 + 0 + ai[3], aword0[0][3] + 0 + 48 + ai[4], 0x20 | 1);
            break;
        }
    }

    private void drawEffectList(Actor actor, byte abyte0[][][], Image aimage[][], Image aimage1[], short aword0[][])
    {
        if(actor == null)
        {
            return;
        } else
        {
            for(int i = 0; i < actor.size(); i++)
            {
                int ai[] = actor.get(i);
                // Entries with a negative sequence or an empty frame list are skipped.
                if(ai[1] < 0 || abyte0[ai[0]][ai[1]].length <= 0)
                    continue;
                switch(ai[0])
                {
                default:
                    break;

                case 0: // '\0'
                case 1: // '\001'
                case 2: // '\002'
                    bufferGraphics.drawImage(aimage[ai[0]][abyte0[ai[0]][ai[1]][ai[2]]], 0 + aword0[0][2] + ai[3], 48 + aword0[0][3] + ai[4], 0x20 | 1);
                    break;

                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                    bufferDirect.drawImage(aimage1[abyte0[ai[0]][ai[1]][ai[2]]], 0 + aword0[0][2] + ai[3], 48 + aword0[0][3] + ai[4], 1 | 2, Resources.levelOffsets[ai[6]]);
                    break;
                }
            }

            return;
        }
    }

    private void drawEffectFrames(Image aimage[], Actor actor, byte abyte0[], short aword0[][])
    {
        if(actor == null)
        {
            return;
        } else
        {
            for(int i = 0; i < actor.size(); i++)
            {
                int ai[] = actor.get(i);
                bufferGraphics.drawImage(aimage[abyte0[ai[0]]], 0 + aword0[0][2] + ai[1], 48 + aword0[0][3] + ai[2], 1 | 2);
            }

            return;
        }
    }

    private void drawFlagSprites(int ai[][], short aword0[][], Image aimage[])
    {
        if(ai == null)
        {
            return;
        } else
        {
            for(int i = 0; i < ai.length; i++)
                if(ai[i][4] == 1)
                    bufferDirect.drawImage(aimage[6], 0 + aword0[0][2] + ai[i][5], 48 + aword0[0][3] + ai[i][6], 1 | 2, Resources.levelOffsets[ai[i][3]]);

            return;
        }
    }

    private void drawChoiceList(Image aimage[], ActorList actorlist, Image aimage1[], String as[], Image aimage2[], int ai[], int ai1[], byte abyte0[])
    {
        int ai2[][] = {
            {
                1, 1
            }
        };
        if(state[14] != 0 && state[3] == 1)
            if(state[4] > 0 && state[4] <= 4)
                drawProgressFill(0, 48, 200, 4, state[4], 0, 0);
            else
            if(state[4] > 4)
            {
                drawTiledBackground(0, 48, 240, 40, 32, 32, (byte)0, aimage2);
                drawTiledBackground(0, 208, 240, 40, 32, 32, (byte)0, aimage2);
                bufferGraphics.drawImage(aimage1[17], 0 + aimage2[9].getWidth(), 208, 16 | 4);
                bufferGraphics.drawImage(aimage[ai1[ai[4]]], 235, 88, 0x20 | 8);
                if(state[4] >= 8 && state[4] < 8 + ai2[abyte0[4]][ai[4]])
                {
                    if(as != null)
                        drawPagedText(50, 217, as, state[4] - 8, (state[4] - 8) + 1);
                } else
                if(state[4] >= 8 + ai2[abyte0[4]][ai[4]] && state[4] < state[14] && as != null)
                    drawPagedText(15, 65, as, state[4] - 8, (state[4] - 8) + 1);
                if(state[4] < 8)
                    drawProgressFill(0, 48, 200, 4, state[4] - 4, 1, 0);
                else
                    drawCountdownDigit(217, abyte0);
            }
    }

    private void drawTextBox(int ai[], SequenceTracker sequencetracker, short aword0[][], Image aimage[], byte abyte0[][], byte abyte1[], Image aimage1[], byte abyte2[])
    {
        int i = 141;
        if(ai[0] == 2 && !sequencetracker.isDone())
        {
            if(sequencetracker.getStrings() != null)
            {
                drawTiledBackground(0, 48 + i, 240, 200 - i, 32, 32, (byte)0, aimage1);
                drawPagedText(18, 48 + i + 9, sequencetracker.getStrings(), sequencetracker.getTotal(), sequencetracker.getTotal() + sequencetracker.getCurrent());
            }
            // The portrait is shown for sequence indexes 14 to 21. The countdown digit shows at
            // index 0 and from 12 up.
            if(sequencetracker.getIndex() >= 14 && sequencetracker.getIndex() < 22)
                bufferGraphics.drawImage(aimage[abyte0[abyte1[0]][abyte1[1]]], 32, 48 + i + 9 - 2, 0x20 | 1);
            if(((sequencetracker.getIndex() == 0 ? 1 : 0) | (sequencetracker.getIndex() < 12 ? 0 : 1)) != 0)
                drawCountdownDigit(48 + i + 9 - 1, abyte2);
        }
    }

    private void drawWipeBars()
    {
        if(state[2] >= 0 && state[2] < 4)
            drawProgressFill(0, 48, 200, 4, state[2], 1, 0);
        else
        if(state[2] > 4 && state[2] <= 8)
            drawProgressFill(0, 48, 200, 4, state[2] - 4, 0, 0);
    }

    public void drawLoadingBar(Image aimage[], int i)
    {
        fillScreen(0, bufferGraphics);
        if(i == 0)
        {
            bufferGraphics.setClip(0, 0, 240, 320);
            int j = aimage[0].getWidth();
            int k = aimage[0].getHeight();
            int l = 0 + (240 - j >> 1);
            int i1 = 0 + (320 - k >> 1);
            bufferGraphics.setClip(l, i1, j, k);
            bufferGraphics.setColor(i == 0 ? 0xfc0c11 : 0x990000);
            bufferGraphics.fillRect(l, i1, j, k);
            bufferGraphics.setColor(0);
            // Progress is state[0] out of state[10], so state[10] must be nonzero. With a
            // 100-pixel image at 3 of 10, the black cover starts 30 pixels down and the fill image
            // is drawn at that line.
            bufferGraphics.fillRect(l, i1 + (state[0] * k) / state[10], j, (0 + (320 - k >> 1) + k) - (i1 + (state[0] * k) / state[10]));
            bufferGraphics.drawImage(aimage[1], l, i1 + (state[0] * k) / state[10], 4 | 0x10);
            bufferGraphics.drawImage(aimage[0], l, i1, 4 | 0x10);
        } else
        {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 240, 320);
            bufferGraphics.setClip(0, 0, 240, 320);
            bufferGraphics.setColor(0xff0000);
            // The percentage uses integer division: 7 of 9 shows 77%.
            drawText("\u52A0\u8F7D\u6570\u636E: " + (state[0] * 100) / state[10] + "%", 120, 288, 1 | 0x10);
            bufferGraphics.drawLine(5, 280, (230 * state[0]) / state[10], 280);
        }
        bufferGraphics.setClip(0, 0, 240, 320);
    }

    private void drawMenu(Image aimage[], byte abyte0[], byte abyte1[], byte abyte2[], Image aimage1[], byte byte0, String as[][], String as1[], byte abyte3[][], 
            Image aimage2[][], String s, Image image, Image aimage3[], byte abyte4[], byte abyte5[][])
    {
        switch(abyte0[0])
        {
        case 0: // '\0'
            if(byte0 == 0)
            {
                switch(state[5])
                {
                case 2: // '\002'
                    String as2[][] = {
                        {
                            "\u4E0B\u8F7D\u4E13\u533A", "\u5F00\u59CB\u6E38\u620F", "\u7EE7\u7EED\u6E38\u620F", "\u5E2E\u52A9", "\u8BBE\u7F6E", 
                            "\u9AD8\u5206\u699C", "\u7CBE\u5F69\u63A8\u8350", "\u5173\u4E8E", "\u9000\u51FA\u6E38\u620F"
                        }
                    };
                    fillScreen(0, bufferGraphics);
                    drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)0, aimage1);
                    bufferGraphics.drawImage(aimage[0], 120, 0, 16 | 1);
                    bufferGraphics.drawImage(aimage[4 + state[3]], 60, 68, 0x20 | 4);
                    bufferGraphics.drawImage(aimage1[3], 120, 270, 0x20 | 1);
                    bufferGraphics.drawImage(aimage[1], 0, 0 + aimage[1].getHeight(), 0x20 | 4);
                    drawDualImage(120, 235 - state[1], 265 + state[1], aimage1[8]);
                    drawColoredText(as2[abyte2[4]][abyte1[0]], 120, 259, 0, 0xfcff00, 0x20 | 1);
                    drawNavArrows(3, abyte2, aimage1);
                    break;

                case 1: // '\001'
                    int ai[] = {
                        0xffffff, 0, 0xffffff, 0, 0xffffff, 0, 0xffffff, 0xffffff
                    };
                    fillScreen(ai[state[4]], bufferGraphics);
                    break;

                case 0: // '\0'
                    fillScreen(0, bufferGraphics);
                    int ai1[] = {
                        22, 43, 78, 109, 126, 126, 126, 126, 126, 126, 
                        126, 126, 126, 126, 126
                    };
                    bufferGraphics.drawImage(aimage[2 + state[2]], 48, 0 + ai1[state[0]], 0x20 | 4);
                    if(state[0] >= 6)
                        bufferGraphics.drawImage(aimage[4 + state[3]], 106, 60, 0x20 | 4);
                    break;
                }
            } else
            {
                String as3[][] = {
                    {
                        "\u7EE7\u7EED\u6E38\u620F", "\u91CD\u73A9\u672C\u5173", "\u5E2E\u52A9", "\u8BBE\u7F6E", "\u8FD4\u56DE\u83DC\u5355"
                    }
                };
                int i = 0;
                // Entries marked -1 are skipped, and the row counter only advances for visible
                // entries, so hidden options leave no gaps.
                for(int j = 0; j < Resources.tables[byte0][abyte0[0]].length; j++)
                {
                    if(Resources.tables[byte0][abyte0[0]][j] == -1)
                        continue;
                    // The row spacing grows with state[0], fanning the menu open as it rises.
                    bufferGraphics.drawImage(aimage1[2 + (abyte1[0] != j ? 0 : 1)], 0, 0 + i * 8 * (state[0] + 1) + aimage1[2 + (abyte1[0] != j ? 0 : 1)].getHeight(), 0x20 | 4);
                    drawColoredText(as3[abyte2[4]][j], 0 + aimage1[2].getWidth() / 2, i * 8 * (state[0] + 1) + aimage1[2 + (abyte1[0] != j ? 0 : 1)].getHeight() - 11, 0, 0xfcff00, 1 | 0x20);
                    i++;
                }

                drawNavArrows(5, abyte2, aimage1);
            }
            break;

        case 1: // '\001'
            fillScreen(0, bufferGraphics);
            drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)0, aimage1);
            if(Resources.stageIds[abyte2[4]].length != 1)
            {
                if(abyte0[1] == 0)
                {
                    String as4[][] = {
                        {
                            "\u6E38\u620F\u4ECB\u7ECD", "\u57FA\u672C\u64CD\u4F5C", "\u7279\u6B8A\u64CD\u4F5C"
                        }
                    };
                    String as7[] = {
                        "\u5E2E  \u52A9"
                    };
                    bufferGraphics.drawImage(aimage1[3], 120, 40, 0x20 | 1);
                    drawColoredText(as7[abyte2[4]], 120, 29, 0, 0xffffff, 0x20 | 1);
                    int k1 = 0;
                    for(int i2 = 0; i2 < Resources.tables[byte0][abyte0[0]].length; i2++)
                    {
                        if(Resources.tables[byte0][abyte0[0]][i2] == -1)
                            continue;
                        drawColoredText(as4[abyte2[4]][i2], 120, 60 + 26 * k1, 0, 0xffffff, 0x20 | 1);
                        if(i2 == abyte1[1])
                            bufferDirect.drawImage(aimage1[6], 10, 60 + 26 * k1, 0x20 | 4, 0x2000);
                        k1++;
                    }

                    drawDualImage(240 - (aimage1[8].getWidth() >> 1), 40 + aimage1[8].getHeight() + state[11] - state[1], 320 - aimage1[9].getHeight() - aimage1[8].getHeight() - state[11] + state[1], aimage1[8]);
                    drawNavArrows(0, abyte2, aimage1);
                } else
                {
                    if(as[abyte0[1] - 1] != null)
                        drawPagedText(10, 10, as[abyte0[1] - 1], abyte1[2] * Resources.stageIds[abyte2[4]][abyte0[1] - 1], Resources.min((abyte1[2] + 1) * Resources.stageIds[abyte2[4]][abyte0[1] - 1], as[abyte0[1] - 1].length));
                    drawDualImage(240 - (aimage1[8].getWidth() >> 1), aimage1[8].getHeight() + state[11] - state[1], 320 - aimage1[9].getHeight() - aimage1[8].getHeight() - state[11] + state[1], aimage1[8]);
                    drawNavArrows(1, abyte2, aimage1);
                }
                break;
            }
            String as5[] = {
                "\u5E2E  \u52A9"
            };
            bufferGraphics.drawImage(aimage1[3], 120, 70, 0x20 | 1);
            drawColoredText(as5[abyte2[4]], 120, 59, 0, 0xffffff, 0x20 | 1);
            if(as[0] != null)
                drawPagedText(25, 70, as[0], abyte1[1] * Resources.stageIds[abyte2[4]][0], Resources.min((abyte1[1] + 1) * Resources.stageIds[abyte2[4]][0], as[0].length));
            // The images are shown only for pages inside the range described by segmentCounts. The
            // number of images on a page is the difference between consecutive counts.
            if(abyte1[1] >= Resources.segmentCounts[0] && abyte1[1] < Resources.segmentCounts[0] + Resources.segmentCounts.length - 2)
            {
                for(int l1 = 0; l1 < Resources.segmentCounts[(abyte1[1] - Resources.segmentCounts[0]) + 2] - Resources.segmentCounts[(abyte1[1] - Resources.segmentCounts[0]) + 1]; l1++)
                    bufferGraphics.drawImage(aimage3[abyte5[l1 + Resources.segmentCounts[(abyte1[1] - Resources.segmentCounts[0]) + 1]][abyte4[l1 + Resources.segmentCounts[(abyte1[1] - Resources.segmentCounts[0]) + 1]]]], 25, 118 + 40 * l1, 2 | 8);

            }
            drawDualImage(240 - (aimage1[8].getWidth() >> 1), aimage1[8].getHeight() + state[11] - state[1], 320 - aimage1[9].getHeight() - aimage1[8].getHeight() - state[11] + state[1], aimage1[8]);
            drawNavArrows(1, abyte2, aimage1);
            break;

        case 2: // '\002'
            fillScreen(0, bufferGraphics);
            drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)0, aimage1);
            String as6[][] = {
                {
                    "\u97F3\u91CF", "\u96BE\u5EA6", "\u9707\u52A8", "\u901F\u5EA6", "\u8BED\u8A00", 
                    "\u6309\u952E"
                }
            };
            String as8[] = {
                "\u8BBE  \u7F6E"
            };
            if(abyte0[1] == 0)
            {
                bufferGraphics.drawImage(aimage1[3], 120, 70, 0x20 | 1);
                drawColoredText(as8[abyte2[4]], 120, 59, 0, 0xffffff, 0x20 | 1);
                int j1 = 0;
                for(int l2 = 0; l2 < Resources.tables[byte0][abyte0[0]].length; l2++)
                {
                    if(Resources.tables[byte0][abyte0[0]][l2] == -1)
                        continue;
                    drawColoredText(as6[abyte2[4]][l2], 90, 110 + 23 * j1, 0, 0xffffff, 0x20 | 1);
                    if(l2 == abyte1[1])
                        bufferDirect.drawImage(aimage1[6], 10, 110 + 23 * j1, 0x20 | 4, 0x2000);
                    String as9[][][] = {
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
                    switch(l2)
                    {
                    default:
                        break;

                    case 1: // '\001'
                    case 2: // '\002'
                    case 3: // '\003'
                    case 4: // '\004'
                    case 5: // '\005'
                        drawColoredText(as9[abyte2[4]][l2][abyte2[l2]], 140, 110 + 23 * j1, 0, 0xffffff, 0x20 | 1);
                        break;

                    case 0: // '\0'
                        bufferGraphics.setColor(0xffffff);
                        // The volume is drawn as bossTables boxes, of which the first abyte2[0]
                        // are filled.
                        for(int k2 = 0; k2 < Resources.bossTables[byte0][abyte0[0]][l2]; k2++)
                            bufferGraphics.drawRect(120 + 9 * k2, 110 + 23 * j1 - 13, 6, 12);

                        for(int i3 = 0; i3 < abyte2[l2]; i3++)
                            bufferGraphics.drawImage(aimage1[7], 120 + 9 * i3 + 1, 110 + 23 * j1 - 12, 16 | 4);

                        break;
                    }
                    j1++;
                }

                // Option 5 shows the key layout for the selected scheme, abyte2[5].
                if(abyte1[1] == 5)
                {
                    String as10[][][] = {
                        {
                            {
                                "2,4,6,8\u65B9\u5411", "5\u952E\u653E\u96F7", "7/9\u9065\u63A7\u96F7", "1/3\u6D47\u6C34"
                            }, {
                                "1,4,5,7\u65B9\u5411", "6\u952E\u653E\u96F7", "8/9\u9065\u63A7\u96F7", "2/3\u6D47\u6C34"
                            }
                        }
                    };
                    for(int i1 = 0; i1 < as10[abyte2[4]][abyte2[5]].length; i1++)
                        drawColoredText(as10[abyte2[4]][abyte2[5]][i1], 120, 220 + 20 * i1, 0, 0xffffff, 0x20 | 1);

                }
                drawDualImage(240 - (aimage1[8].getWidth() >> 1), 20 + aimage1[8].getHeight() + state[11] - state[1], 320 - aimage1[9].getHeight() - aimage1[8].getHeight() - state[11] + state[1], aimage1[8]);
                drawNavArrows(1, abyte2, aimage1);
            }
            break;

        case 3: // '\003'
            drawRankings(aimage1, abyte3, -1, 0, aimage2, s, abyte2);
            break;

        case 4: // '\004'
            // The image plus a 28-pixel header is centred vertically, or placed at the top when
            // taller than 320 pixels.
            int l = 28 + image.getHeight() > 320 ? 0 : 320 - (28 + image.getHeight()) >> 1;
            fillScreen(0, bufferGraphics);
            if(image != null)
                bufferGraphics.drawImage(image, 120, 0 + l + 18 + 10, 16 | 1);
            String as11[] = {
                "\u6076\u9B54\u57CE", "\u5FEB\u6253\u65CB\u98CE", "\u8857\u5934\u9738\u738B", "\u5192\u9669\u5C9B3", "\u8857\u5934\u8DB3\u7403"
            };
            drawColoredText(as11[abyte1[1]], 120, l + 18 + 5, 0, 0xffffff, 0x20 | 1);
            drawNavArrows(1, abyte2, aimage1);
            bufferGraphics.setColor(0xff0000);
            bufferGraphics.drawString("\u4E0B\u8F7D", 5, 315, 0x20 | 4);
            bufferGraphics.drawImage(aimage1[6], (0 + (120 - (image.getWidth() >> 1)) - state[11]) + state[1], l + 0 + 18 + 10 + (image.getHeight() >> 1), 8 | 2);
            bufferDirect.drawImage(aimage1[6], (0 + (120 + (image.getWidth() >> 1)) + state[11]) - state[1], l + 0 + 18 + 10 + (image.getHeight() >> 1), 4 | 2, 0x2000);
            break;

        case 5: // '\005'
            fillScreen(0, bufferGraphics);
            drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)0, aimage1);
            bufferGraphics.drawImage(aimage1[3], 120, 70, 0x20 | 1);
            String as12[] = {
                "\u5173  \u4E8E"
            };
            drawColoredText(as12[abyte2[4]], 120, 59, 0, 0xffffff, 0x20 | 1);
            if(as1 != null)
                drawPagedText(30, 70, as1, abyte1[1] * Resources.mapIds[abyte2[4]][0], Resources.min((abyte1[1] + 1) * Resources.mapIds[abyte2[4]][0], as1.length));
            if(as1.length > Resources.mapIds[abyte2[4]][0])
                drawDualImage(240 - (aimage1[8].getWidth() >> 1), 40 + aimage1[8].getHeight() + state[11] - state[1], 320 - aimage1[9].getHeight() - aimage1[8].getHeight() - state[11] + state[1], aimage1[8]);
            drawNavArrows(1, abyte2, aimage1);
            break;
        }
    }

    private void drawHelpPanel(int ai[], byte abyte0[][], String as[], Image aimage[], byte abyte1[], byte abyte2[][], Image aimage1[], int i)
    {
        drawTiledBackground(0, 48, 240, 200, 32, 32, (byte)0, aimage);
        drawPatternFrame(aimage, 0, 48, 240, 200, 1, 2);
        bufferGraphics.drawImage(aimage[3], 120, 58 + aimage[3].getHeight(), 0x20 | 1);
        String as1[] = {
            "\u7B2C" + i + "\u5173"
        };
        drawColoredText(as1[abyte1[4]], 120, 47 + aimage[3].getHeight(), 0, 0xffffff, 0x20 | 1);
        if(as != null)
            drawPagedText(76, 64 + aimage[3].getHeight(), as, getSlotIndex(ai) * Resources.patterns[abyte1[4]][0], (getSlotIndex(ai) + 1) * Resources.patterns[abyte1[4]][0]);
        int ai1[] = {
            66, 200 - 18 * abyte0.length
        };
        int ai2[][] = {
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
        // The icon animates only after the current cell's flag has been set.
        bufferGraphics.drawImage(aimage1[abyte2[9][game.cellFlags3[game.currentCell] != 0 ? state[21] : 0]], ai1[0] + 1, ai1[1] - 23 + 1, 16 | 4);
        for(int j = 0; j < abyte0.length; j++)
        {
            for(int k = 0; k <= abyte0[j][2]; k++)
            {
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.drawRect(ai1[0] + k * 18, ai1[1] + j * 18, 16, 16);
                if(k <= abyte0[j][1])
                    bufferGraphics.drawImage(aimage1[abyte2[ai2[j][0]][abyte0[j][0]]], ai1[0] + k * 18 + 1, ai1[1] + j * 18 + 1, 16 | 4);
            }

            for(int l = 0; l < abyte0[j][5]; l++)
            {
                bufferGraphics.setColor(0xff0000);
                bufferGraphics.drawRect(ai1[0] + (l + abyte0[j][2] + 1) * 18, ai1[1] + j * 18, 16, 16);
                if(l < abyte0[j][4])
                    bufferGraphics.drawImage(aimage1[abyte2[ai2[j][1]][abyte0[j][3]]], ai1[0] + (l + abyte0[j][2] + 1) * 18 + 1, ai1[1] + j * 18 + 1, 16 | 4);
            }

            if(game.cursor == 1)
            {
                if(abyte0[0][1] < abyte0[0][2])
                {
                    bufferGraphics.setColor(0xfff04f);
                    String as2[][] = {
                        {
                            "\u6C38\u4E45\u6027\u901F\u5EA6+1,\u5A01\u529B+1,\u8FDE", "\u96F7+1,\u5E76\u8D60\u90011\u6B21\u539F\u5730\u590D\u6D3B\u3002"
                        }
                    };
                    for(int j1 = 0; j1 < as2[0].length; j1++)
                        bufferGraphics.drawString(as2[0][j1], 120, ai1[1] + abyte0.length * 18 + 6 + j1 * 18, 16 | 1);

                }
                if(abyte0[j][4] < abyte0[j][5] && abyte0[j][1] == abyte0[j][2])
                {
                    bufferGraphics.setColor(0xfff04f);
                    String as3[][] = {
                        {
                            "\u6C38\u4E45\u6027\u83B7\u5F97\u7A7F\u5899,\u5A01\u529B+1,\u8FDE", "\u96F7+1\uFF0C\u5E76\u8D60\u90011\u6B21\u539F\u5730\u590D\u6D3B\u3002"
                        }, {
                            "\u6C38\u4E45\u6027\u83B7\u5F97\u8E22\u96F7,\u83B7\u5F97\u9065", "\u63A7,\u5E76\u8D60\u90011\u6B21\u539F\u5730\u590D\u6D3B\u3002"
                        }, {
                            ""
                        }
                    };
                    for(int k1 = 0; k1 < as3[j].length; k1++)
                        bufferGraphics.drawString(as3[j][k1], 120, ai1[1] + abyte0.length * 18 + 6 + k1 * 18, 16 | 1);

                }
            }
            if(game.cursor == 0 && game.cellFlags3[game.currentCell] == 0)
            {
                bufferGraphics.setColor(0xfff04f);
                bufferGraphics.drawString("\u8D2D\u4E70\u63A2\u5B9D\u5668", 135, ai1[1] - 22, 16 | 1);
            }
            // The cursor arrow is placed by game.cursor in 18-pixel rows.
            for(int i1 = 1; i1 < 4; i1++)
                bufferDirect.drawImage(aimage[6], ai1[0] - 5, ai1[1] + game.cursor * i1 * 18 + 1 - 20, 16 | 8, 0x2000);

        }

        drawNavArrows(4, abyte1, aimage);
        // The purchase label shows when the cell is unbought on row 0, or on row 1 while its
        // second counter is below its limit.
        if(game.cellFlags3[game.currentCell] == 0 && game.cursor == 0 || game.cursor == 1 && abyte0[1][4] < abyte0[1][5])
        {
            bufferGraphics.setColor(0xff0000);
            bufferGraphics.drawString("\u8D2D\u4E70", 10, 310, 0x20 | 4);
        }
    }

    private void drawColoredText(String s, int i, int j, int k, int i1, int j1)
    {
        bufferGraphics.setColor(k);
        // The shadow is drawn one pixel down and right before the main colour.
        drawText(s, 0 + i + 1, 0 + j + 1, j1);
        bufferGraphics.setColor(i1);
        drawText(s, 0 + i, 0 + j, j1);
    }

    private void drawTiledBackground(int i, int j, int k, int l, int i1, int j1, byte byte0, Image aimage[])
    {
        int ai[] = {
            0x6d176b, 0x19176d
        };
        bufferGraphics.setClip(0 + i, 0 + j, k, l);
        bufferGraphics.setColor(ai[byte0]);
        bufferGraphics.fillRect(0 + i, 0 + j, k, l);
        // Tile counts round up, so 240/32 gives 8 columns. Each cell is drawn in all four
        // quadrants mirrored about the centre of the area, and the clip trims the overhang.
        for(int k1 = 0; k1 < k / i1 + (k % i1 != 0 ? 1 : 0); k1++)
        {
            for(int l1 = 0; l1 < l / j1 + (l % j1 != 0 ? 1 : 0); l1++)
            {
                int ai1[][] = {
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
                for(int i2 = 0; i2 < ai1.length; i2++)
                    bufferGraphics.drawImage(aimage[0 + byte0], 0 + i + (k >> 1) + (k1 * i1 + (i1 >> 1)) * ai1[i2][0], 0 + j + (l >> 1) + (l1 * j1 + (j1 >> 1)) * ai1[i2][1], 1 | 2);

            }

        }

        bufferGraphics.setClip(0, 0, 240, 320);
    }

    private void drawNavArrows(int i, byte abyte0[], Image aimage[])
    {
        byte abyte1[][][] = {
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
        // The arrow table is indexed by language (byte 4), then by layout. A -1 hides that corner,
        // and other values select image 9 plus the value.
        if(-1 != abyte1[abyte0[4]][i][0])
            bufferGraphics.drawImage(aimage[9 + abyte1[abyte0[4]][i][0]], 0, 320, 0x20 | 4);
        if(-1 != abyte1[abyte0[4]][i][1])
            bufferGraphics.drawImage(aimage[9 + abyte1[abyte0[4]][i][1]], 240, 320, 0x20 | 8);
    }

    /**
     * This draws lines k up to l-1 of the array at 20-pixel spacing, starting at (i, j). A line
     * containing %% markers is drawn as coloured runs, each run advancing x by its font width.
     */
    public void drawPagedText(int i, int j, String as[], int k, int l)
    {
        String s = "";
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        int l1 = i;
        for(int i2 = k; i2 < l; i2++)
        {
            int j2 = i;
            // Coloured segments start with a %% marker; the hex colour sits at offset 4, the text at offset 10.
            if(countOccurrences(as[i2], "%%") != 0)
            {
                j1 = as[i2].indexOf("%%", j1);
                for(k1 = 0; j1 != -1; j1 = as[i2].indexOf("%%", j1 + 1))
                {
                    bufferGraphics.setColor(parseHexColor(as[i2].substring(j1 + 4, j1 + 4 + 6)));
                    if(as[i2].indexOf("%%", j1 + 1) != -1)
                    {
                        s = as[i2].substring(j1 + 10, as[i2].indexOf("%%", j1 + 1));
                        drawText(s, 0 + j2, 0 + j + (i2 - k) * 20, 20);
                        j2 += font.stringWidth(s);
                    } else
                    {
                        countOccurrences(s, "%%");
                        s = as[i2].substring(j1 + 10);
                        drawText(s, 0 + j2, 0 + j + (i2 - k) * 20, 20);
                    }
                }

                // The marker search position is reset so the next line searches from its start.
                j1 = 0;
            } else
            {
                drawText(as[i2], 0 + i, 0 + j + (i2 - k) * 20, 20);
            }
        }

    }

    /**
     * The result is built from six hex characters, with character k shifted left by 20 - 4k bits,
     * so "ff0000" yields 0xff0000. Upper case is accepted because the string is lowercased first.
     */
    private int parseHexColor(String s)
    {
        int i = 0;
        int j = 0;
        s = s.toLowerCase();
        String s1 = "";
        for(int k = 0; k < s.length(); k++)
        {
            if(k == s.length() - 1)
                s1 = s.substring(k);
            else
                s1 = s.substring(k, k + 1);
            char c = s1.charAt(0);
            if(c >= '0' && c <= '9')
                j = c - 48;
            else
            if(c >= 'a' && c <= 'f')
                j = c - 87;
            i += j << 20 - 4 * k;
        }

        return i;
    }

    /**
     * Counting resumes one character after each match, so overlapping matches count separately:
     * "%%%" contains 2 occurrences of "%%".
     */
    public int countOccurrences(String s, String s1)
    {
        int i = -1;
        int j = 0;
        for(int k = s.indexOf(s1, 0); k != -1; k = s.indexOf(s1, k + 1))
            j++;

        return j;
    }

    private void drawDualImage(int i, int j, int k, Image image)
    {
        bufferGraphics.drawImage(image, 0 + i, 0 + j, 0x20 | 1);
        // The second copy is rotated 180 degrees and anchored by its top, forming a pair pointing
        // in opposite directions.
        bufferDirect.drawImage(image, 0 + i, 0 + k, 16 | 1, 180);
    }

    /**
     * The band of height k is split into l steps of k/l pixels each, using integer division. In
     * mode 1, two bars close from the top and bottom edges, each (l - i1) steps tall. Mode 0 draws
     * i1 steps instead. For example, k=80 and l=4 give 20-pixel steps, and i1=1 in mode 1 gives
     * two 60-pixel bars.
     */
    private void drawProgressFill(int i, int j, int k, int l, int i1, int j1, int k1)
    {
        bufferGraphics.setColor(k1);
        if(j1 == 1)
        {
            bufferGraphics.fillRect(0 + i, 0 + j, 240, (l - i1) * (k / l));
            bufferGraphics.fillRect(0 + i, (0 + j + k) - (l - i1) * (k / l), 240, (l - i1) * (k / l));
        } else
        if(j1 == 0)
        {
            bufferGraphics.fillRect(0 + i, 0 + j, 240, i1 * (k / l));
            bufferGraphics.fillRect(0 + i, (0 + j + k) - i1 * (k / l), 240, i1 * (k / l));
        }
    }

    private void drawCellSprite(int i, int j, int k, int l, int i1, int j1, Image aimage[], byte abyte0[][][], short aword0[][], byte byte0)
    {
        // Nothing is drawn when the state is negative or the flag is not a multiple of 3, so a
        // flag stepping through 0,1,2 shows the sprite one tick in three.
        if(i1 < 0 || byte0 % 3 != 0)
            return;
        if(i1 != 6)
        {
            if(l == 3)
            {
                bufferDirect.drawImage(aimage[abyte0[l][i1][j1]], 0 + i + aword0[0][2], 0 + j + aword0[0][3], k, 0x2000);
            } else
            {
                int k1 = 0;
                if(l == 1 && i1 == 2)
                    k1 = 10;
                bufferGraphics.drawImage(aimage[abyte0[l][i1][j1]], 0 + i + aword0[0][2], 0 + j + aword0[0][3] + k1, k);
            }
            if(i1 == 3)
            {
                int abyte1[] = {
                    3, 1, 0, 2
                };
                int abyte2[][] = {
                    {
                        -10, -16, 0x20 | 4
                    }, {
                        10, 0, 0x10 | 8
                    }, {
                        -8, 0, 0x20 | 8
                    }, {
                        8, 0, 0x20 | 4
                    }
                };
                bufferDirect.drawImage(aimage[34 + (j1 < abyte0[l][i1].length / 2 ? 0 : 1)], 0 + i + aword0[0][2] + abyte2[l][0], 0 + j + aword0[0][3] + abyte2[l][1], abyte2[l][2], Resources.levelOffsets[abyte1[l]]);
            } else
            if(i1 == 4)
                bufferGraphics.drawImage(aimage[33], 0 + i + aword0[0][2], 0 + j + aword0[0][3] - 30, 0x20 | 1);
        } else
        {
            int abyte3[][][] = {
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
            // The animation mirrors to the left when the sprite lies more than 120 pixels from the
            // map's x origin, and to the right otherwise.
            int l1 = (i - aword0[0][1]) > 120 ? 1 : 0;
            // Frames below 4 follow the four-point arc. Later frames stay at the last arc x and
            // drop 8 pixels per frame.
            if(j1 < 4)
            {
                bufferGraphics.drawImage(aimage[abyte0[l][i1][0]], 0 + i + aword0[0][2] + abyte3[l1][j1][0], 0 + j + aword0[0][3] + abyte3[l1][j1][1], k);
                return;
            }
            bufferGraphics.drawImage(aimage[abyte0[l][i1][0]], 0 + i + aword0[0][2] + abyte3[l1][abyte3[l1].length - 1][0], 0 + j + aword0[0][3] + (j1 - 4) * 8, k);
        }
    }

    public void reset()
    {
        stopGame();
    }

    public void loadWaves(int ai[], Image aimage[], byte abyte0[], Image aimage1[], byte abyte1[][], Image aimage2[][], Image aimage3[], byte abyte2[][][], String s, int i, 
            short aword0[][], short aword1[][], Image aimage4[], String as[], short aword2[][])
    {
        switch(state[9])
        {
        case 1: // '\001'
            drawNameEntry(aimage, aimage2, ai, s, abyte0, state[3]);
            break;

        case 2: // '\002'
            drawRankings(aimage, abyte1, state[2], state[3], aimage2, s, abyte0);
            break;

        case 0: // '\0'
            drawScoreTable(aimage, aimage2, ai, aimage3, abyte0, true);
            break;

        case 3: // '\003'
            fillScreen(0, bufferGraphics);
            if(state[0] > 0 && state[0] < 8)
                drawUnitSprites(i, aword0, aword1, aimage4, aimage3, abyte2, aword2, (byte)1);
            bufferGraphics.setClip(0, 0, 240, 320);
            if(state[0] >= 0 && state[0] < 4)
                drawProgressFill(0, 95, 80, 4, state[0], 1, 0);
            else
            if(state[0] > 4 && state[0] < 8)
                drawProgressFill(0, 95, 80, 4, state[0] - 4, 0, 0);
            if(state[0] == 4)
                drawHelpText(as, abyte0);
            break;
        }
    }

    public void loadItems(int ai[], Image aimage[], byte abyte0[], Image aimage1[], byte abyte1[][], Image aimage2[][], Image aimage3[], String s, Image aimage4[], byte abyte2[][])
    {
        switch(state[9])
        {
        case 0: // '\0'
            drawScoreTable(aimage, aimage2, ai, aimage3, abyte0, false);
            break;

        case 1: // '\001'
            drawNameEntry(aimage, aimage2, ai, s, abyte0, state[3]);
            break;

        case 2: // '\002'
            drawRankings(aimage, abyte1, state[2], state[3], aimage2, s, abyte0);
            break;

        case -1: 
            drawGameOverScreen(aimage4, aimage, abyte0, abyte2);
            break;
        }
    }

    private void drawGameOverScreen(Image aimage[], Image aimage1[], byte abyte0[], byte abyte1[][])
    {
        // Vertical offsets for the title drop animation, indexed by state[5]. The last values
        // alternate, making the title bob.
        int ai[] = {
            12, 25, 43, 59, 58, 59, 58
        };
        String as[] = {
            "\u6E38\u620F\u7ED3\u675F"
        };
        int i = 96;
        fillScreen(0, bufferGraphics);
        drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)1, aimage1);
        bufferGraphics.drawImage(aimage1[3], 120, i + 0 + ai[state[5]], 0x20 | 1);
        drawColoredText(as[abyte0[4]], 120, i - 11 + ai[state[5]], 0, 0xffffff, 0x20 | 1);
        bufferGraphics.drawImage(aimage[0], 120, i + 0 + 95, 0x20 | 1);
        for(int j = 0; j < 4; j++)
        {
            // The index wraps past state[17] back to 1. With state[17]=10, state[7]=5 and j=2, 11
            // becomes 2.
            int k = state[7] + 3 * j <= state[17] ? state[7] + 3 * j : (state[7] + 3 * j - state[17]) + 1;
            int byte0 = 0;
            // Indexes 0, 1 and the last one use the alternate image.
            if(((k == 0 ? 1 : 0) | (k == 1 ? 1 : 0) | (k == state[17] ? 1 : 0)) != 0)
                byte0 = 1;
            bufferGraphics.drawImage(aimage[1 + byte0], 120 + abyte1[k][0], i + 0 + 70 + abyte1[k][1], 0x20 | 1);
        }

        // Bar direction flips with state[6]: 1 closes and 0 opens.
        drawProgressFill(0, 0, 320, 5, state[0], 1 - state[6], 0);
        if(state[0] == state[10] && state[5] == state[15])
            drawNavArrows(3, abyte0, aimage1);
    }

    private void drawScoreTable(Image aimage[], Image aimage1[][], int ai[], Image aimage2[], byte abyte0[], boolean flag)
    {
        String as[][] = {
            {
                "\u654C\u4EBA\u5F97\u5206", "\u9053\u5177\u5F97\u5206", "\u65F6\u95F4\u5F97\u5206", "\u547D\u6570\u51CF\u5206", "\u603B\u5F97\u5206"
            }
        };
        fillScreen(0, bufferGraphics);
        drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)0, aimage);
        int i = 96;
        for(int j = 0; j < ai.length - 1; j++)
        {
            drawColoredText(as[abyte0[4]][j], 15, i + 5 + 20 * j, 0, 0xfcff00, 0x10 | 4);
            byte abyte1[] = toDigitBytes(ai[j], 6);
            for(int k = 0; k < abyte1.length; k++)
                bufferGraphics.drawImage(aimage1[0][abyte1[k]], 240 - (15 + abyte1.length * aimage1[0][abyte1[k]].getWidth()) + aimage1[0][abyte1[k]].getWidth() * k, i + 0 + 5 + 20 * j, 0x10 | 4);

        }

        if(flag)
        {
            bufferGraphics.drawImage(aimage2[17], 100, 300, 0x20 | 8);
            byte abyte2[] = toDigitBytes(ai[ai.length - 1], 2);
            for(int l = 0; l < abyte2.length; l++)
                bufferGraphics.drawImage(aimage1[1][abyte2[l]], 140 + l * aimage1[1][abyte2[l]].getWidth(), 300, 0x20 | 4);

            drawColorLine(115, 290, 125, 300, 0xfcff00);
            drawColorLine(125, 290, 115, 300, 0xfcff00);
        }
        if(state[4] == 1)
            drawNavArrows(3, abyte0, aimage);
    }

    private void drawRankings(Image aimage[], byte abyte0[][], int i, int j, Image aimage1[][], String s, byte abyte1[])
    {
        String as[] = {
            "\u9AD8\u5206\u699C"
        };
        fillScreen(0, bufferGraphics);
        drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)0, aimage);
        int k = 96;
        bufferGraphics.drawImage(aimage[3], 120, k + 0 + 20, 0x20 | 1);
        drawColoredText(as[abyte1[4]], 120, k + 20 - 11, 0, 0xffffff, 0x20 | 1);
        for(int l = 0; l < abyte0.length; l++)
        {
            // The row at index i is drawn only when j is 0, so toggling j makes the selected
            // entry's name blink. Scores are always drawn.
            if(((l == i && j == 0 ? 1 : 0) | (l != i ? 1 : 0)) != 0)
            {
                drawColoredText("" + (l + 1), 35, k + 45 + 20 * l, 0, 0xfcff00, 0x10 | 4);
                // Each name is three indices into the character string s.
                for(int i1 = 0; i1 <= 2; i1++)
                    drawColoredText("" + s.charAt(abyte0[l][i1]), 55 + i1 * 10, k + 45 + 20 * l, 0, 0xfcff00, 0x10 | 4);

            }
            byte abyte2[] = toDigitBytes(Resources.readInt(abyte0[l], 3), 6);
            for(int j1 = 0; j1 < abyte2.length; j1++)
                bufferGraphics.drawImage(aimage1[0][abyte2[j1]], 240 - (35 + abyte2.length * aimage1[0][abyte2[j1]].getWidth()) + aimage1[0][abyte2[j1]].getWidth() * j1, k + 0 + 45 + 20 * l, 0x10 | 4);

        }

        drawNavArrows(1, abyte1, aimage);
        bufferGraphics.setColor(0xff0000);
        bufferGraphics.drawString("\u53D1\u9001", 5, 315, 0x20 | 4);
    }

    private void drawNameEntry(Image aimage[], Image aimage1[][], int ai[], String s, byte abyte0[], int i)
    {
        String as[] = {
            "\u8F93\u5165\u540D\u5B57"
        };
        fillScreen(0, bufferGraphics);
        drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)0, aimage);
        int j = 96;
        bufferGraphics.drawImage(aimage[3], 120, j + 0 + 40, 0x20 | 1);
        drawColoredText(as[abyte0[4]], 120, j + 40 - 11, 0, 0xffffff, 0x20 | 1);
        for(int k = 0; k <= 2; k++)
            drawColoredText("" + s.charAt(state[5 + k]), 100 + k * 20, j + 75, 0, 0xfcff00, 0x20 | 1);

        drawDualImage(100 + state[0] * 20, (j + 75) - 18 - state[3], j + 75 + state[3], aimage[8]);
        bufferGraphics.drawImage(aimage[6], 90 - state[3], j + 0 + 75 - 9, 8 | 2);
        bufferDirect.drawImage(aimage[6], 150 + state[3], j + 0 + 75 - 9, 4 | 2, 0x2000);
        drawNavArrows(3, abyte0, aimage);
    }

    public void drawFrame(Image image, byte abyte0[], Image aimage[], Image aimage1[])
    {
        drawResultImageDetail(image, abyte0, aimage, (byte)1, aimage1);
    }

    public void drawResultImageDetail(Image image, byte abyte0[], Image aimage[], byte byte0, Image aimage1[])
    {
        // The loading bar is shown until state[0] reaches state[10], and then the image is shown
        // centred.
        if(state[0] < state[10] && byte0 == 1)
        {
            drawLoadingBar(aimage1, 0);
        } else
        {
            fillScreen(0, bufferGraphics);
            if(image != null)
                bufferGraphics.drawImage(image, 0 + (240 - image.getWidth()) >> 1, 0 + (320 - image.getHeight()) >> 1, 16 | 4);
            drawNavArrows(1, abyte0, aimage);
        }
    }

    private void drawColorLine(int i, int j, int k, int l, int i1)
    {
        bufferGraphics.setColor(i1);
        bufferGraphics.drawLine(i, j, k, l);
    }

    public void hideNotify()
    {
        game.updateFrame();
    }

    public void showNotify()
    {
        game.stopScreen();
    }

    public void start2()
    {
        releaseBuffers();
    }

    public void pause()
    {
        releaseBuffers();
    }

    public void refresh()
    {
        releaseBuffers();
    }

    public void finish()
    {
        releaseBuffers();
    }

    /**
     * Every lifecycle hook funnels here. Dropping the buffers forces setHud to recreate them and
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
     * Returns -1 for any mode other than 0-2, which makes the page range start below zero.
     */
    private int getSlotIndex(int ai[])
    {
        int i = -1;
        switch(ai[0])
        {
        case 0: // '\0'
            i = 0;
            break;

        case 1: // '\001'
            i = 1 + ai[2];
            break;

        case 2: // '\002'
            i = 4;
            break;
        }
        return i;
    }

    public void drawCountdownDigit(int i, byte abyte0[])
    {
        String as[] = {
            "5", "6"
        };
        // The digit is drawn over a black 18x20 box so a previous digit is erased.
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(111, i - 18 - 2, 18, 20);
        bufferGraphics.setColor(0xffffff);
        drawText(as[abyte0[5]], 120, i - 18 - 1, 16 | 1);
    }

    private void drawPatternFrame(Image aimage[], int i, int j, int k, int l, int i1, int j1)
    {
        if(i1 == 0)
        {
            bufferGraphics.setClip(0 + i, 0 + j, k, l);
            for(int l1 = 0; l1 < k; l1 += 16)
            {
                for(int i2 = 0; i2 < l; i2 += 16)
                    bufferGraphics.drawImage(aimage[14], 0 + i + l1, 0 + j + i2, 16 | 4);

            }

            bufferGraphics.setClip(0, 0, 240, 320);
        }
        for(int k1 = 0; k1 < l; k1 += 16)
        {
            bufferGraphics.drawImage(aimage[17], 0, 0 + j + k1, 16 | 4);
            bufferDirect.drawImage(aimage[17], 0 + k, 0 + j + k1, 16 | 8, 180);
        }

        for(int j2 = 0; j2 < k; j2 += 16)
        {
            if((j1 & 1) != 0)
                bufferDirect.drawImage(aimage[15], 0 + i + j2, 0 + j, 16 | 4, 180);
            if((j1 & 2) != 0)
                bufferGraphics.drawImage(aimage[15], 0 + i + j2, 0 + j + l, 32 | 4);
        }

        if((j1 & 1) != 0)
        {
            bufferDirect.drawImage(aimage[16], 0 + i, 0 + j, 16 | 4, 270);
            bufferDirect.drawImage(aimage[16], 0 + i + k, 0 + j, 16 | 8, 180);
        }
        if((j1 & 2) != 0)
        {
            bufferGraphics.drawImage(aimage[16], 0 + i, 0 + j + l, 32 | 4);
            bufferDirect.drawImage(aimage[16], 0 + i + k, 0 + j + l, 32 | 8, 90);
        }
    }

    /**
     * The map is scrolled by copying the current scroll image into shadowImage and drawing it back
     * shifted by the scroll delta. Only tiles uncovered by the shift then need redrawing. Both
     * images must exist, and they are created in setHud.
     */
    private void drawScrollBuffer(int i, int j, int k, int l, int i1, int j1, int k1)
    {
        shadowGraphics.drawImage(scrollImage, 0, 0, 16 | 4);
        // The shift is drawn onto scrollImage itself, which is why the copy to shadowImage must
        // come first.
        scrollGraphics.drawImage(shadowImage, i1, j1, 16 | 4);
    }

    private void drawText(String s, int i, int j, int k)
    {
        bufferGraphics.drawString(s, i, j, k);
    }

    public void spawnObject(int i, byte byte0, Image aimage[], byte abyte0[][])
    {
        String as[] = {
            "\u5173\u5361\u8D2D\u4E70", "\u53D1\u9001\u9AD8\u5206", "\u8D2D\u4E70\u9053\u5177", "\u8D2D\u4E70\u751F\u547D"
        };
        fillScreen(0, bufferGraphics);
        drawTiledBackground(0, 0, 240, 320, 32, 32, (byte)0, aimage);
        bufferGraphics.drawImage(aimage[3], 120, 60, 0x20 | 1);
        drawColoredText(as[i], 120, 49, 0, 0xffffff, 0x20 | 1);
        switch(byte0)
        {
        case 1: // '\001'
            bufferGraphics.setColor(0xffffff);
            String as1[] = {
                "\u8D2D\u4E70\u5173\u5361\u4E2D", "\u53D1\u9001\u6700\u9AD8\u5206\u4E2D", "\u8D2D\u4E70\u5347\u7EA7\u9053\u5177\u4E2D", "\u8D2D\u4E70\u751F\u547D\u4E2D"
            };
            bufferGraphics.drawString(as1[i], 120, 160, 0x20 | 1);
            break;

        case 3: // '\003'
            bufferGraphics.setColor(0xffffff);
            String as3[] = {
                "\u8D2D\u4E70\u5173\u5361\u6210\u529F", "\u53D1\u9001\u6700\u9AD8\u5206\u6210\u529F", "\u8D2D\u4E70\u5347\u7EA7\u9053\u5177\u6210\u529F", "\u8D2D\u4E70\u751F\u547D\u6210\u529F"
            };
            bufferGraphics.drawString(as3[i], 120, 160, 0x20 | 1);
            bufferGraphics.setColor(0xff0000);
            bufferGraphics.drawString("\u8FD4\u56DE", 235, 315, 0x20 | 8);
            break;

        case 2: // '\002'
            bufferGraphics.setColor(0xffffff);
            String as2[] = {
                "\u8D2D\u4E70\u5173\u5361\u5931\u8D25", "\u53D1\u9001\u6700\u9AD8\u5206\u5931\u8D25", "\u8D2D\u4E70\u5347\u7EA7\u9053\u5177\u5931\u8D25", "\u8D2D\u4E70\u751F\u547D\u5931\u8D25"
            };
            bufferGraphics.drawString(as2[i], 120, 160, 0x20 | 1);
            bufferGraphics.setColor(0xff0000);
            bufferGraphics.drawString("\u8FD4\u56DE", 235, 315, 0x20 | 8);
            break;

        case 0: // '\0'
            bufferGraphics.setColor(0xffffff);
            String as4[][] = {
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
            String as6[] = {
                "\u672C\u6B21\u6536\u8D39\u5C06\u6C38\u4E45\u663E\u793A\u672A\u83B7\u5F97", "\u5361\u7247\u6240\u5728\u7684\u5173\u5361,\u8BE5\u5173\u5361\u5C06\u4EE5", "\u95EA\u70C1\u7684\u65B9\u5F0F\u63D0\u793A\u3002\u6536\u96C610\u5F20", "\u5361\u7247\u80FD\u591F\u5F00\u542F\u9690\u85CF\u5173,\u5E76\u83B7\u5F97", " \u672C\u6E38\u620F\u6700\u5F3A\u80FD\u529B:\u65E0\u9650\u5927\u7EA2\u96F7\u3002"
            };
            // Item 2 shows different text depending on game.cursor. Every other item shows its own
            // lines.
            if(i != 2)
            {
                for(int j = 0; j < as4[i].length; j++)
                    bufferGraphics.drawString(as4[i][j], 120, 110 + 18 * j, 0x20 | 1);

            }
            if(i == 2)
                if(game.cursor == 0)
                {
                    for(int k = 0; k < as6.length; k++)
                        bufferGraphics.drawString(as6[k], 120, 110 + 18 * k, 0x20 | 1);

                } else
                {
                    for(int l = 0; l < abyte0.length; l++)
                    {
                        if(abyte0[0][1] < abyte0[0][2])
                        {
                            String as7[][] = {
                                {
                                    "\u6C38\u4E45\u6027\u901F\u5EA6+1,\u5A01\u529B+1,\u8FDE\u96F7", "+1,\u5E76\u8D60\u90011\u6B21\u539F\u5730\u590D\u6D3B\u3002"
                                }
                            };
                            for(int i1 = 0; i1 < as7[0].length; i1++)
                                bufferGraphics.drawString(as7[0][i1], 120, 120 + i1 * 18, 0x10 | 1);

                        }
                        if(abyte0[l][4] < abyte0[l][5] && abyte0[l][1] == abyte0[l][2])
                        {
                            String as8[][] = {
                                {
                                    "\u6C38\u4E45\u6027\u83B7\u5F97\u7A7F\u5899,\u5A01\u529B+1,", "\u8FDE\u96F7+1,\u5E76\u8D60\u90011\u6B21\u539F\u5730\u590D\u6D3B\u3002"
                                }, {
                                    "\u6C38\u4E45\u6027\u83B7\u5F97\u8E22\u96F7,\u83B7\u5F97\u9065\u63A7,", "\u5E76\u8D60\u90011\u6B21\u539F\u5730\u590D\u6D3B\u3002"
                                }, {
                                    ""
                                }
                            };
                            for(int j1 = 0; j1 < as8[l].length; j1++)
                                bufferGraphics.drawString(as8[l][j1], 120, 120 + j1 * 18, 0x10 | 1);

                        }
                    }

                }
            bufferGraphics.drawString("\u8D44\u8D39\uff1a2\u5143", 120, 208, 0x20 | 1);
            bufferGraphics.drawString("\u4E0D\u542B\u901A\u4FE1\u8D39", 120, 236, 0x20 | 1);
            bufferGraphics.setColor(0xff0000);
            bufferGraphics.drawString(i != 0 ? "\u53D1\u9001" : "\u8D2D\u4E70", 5, 315, 0x20 | 4);
            bufferGraphics.drawString("\u8FD4\u56DE", 235, 315, 0x20 | 8);
            break;
        }
    }

    /**
     * platformRequest returns true when the MIDlet must exit before the request is handled, so the
     * game is stopped. Any failure is ignored and the game keeps running.
     */
    public void render()
    {
        try
        {
            if(midlet.platformRequest("http://portal.example/game/w/page.php?page=14&cooperid=14&from=60525"))
                stopGame();
        }
        catch(Exception exception)
        {
        }
    }

    public void clear()
    {
        try
        {
            if(midlet.platformRequest("http://portal.example/game/w/page.php?page=116&"))
                stopGame();
        }
        catch(Exception exception)
        {
        }
    }

}
