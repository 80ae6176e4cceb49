/*
 * Declares every call the game makes to draw or to change screens. Except for drawNotice, the draw
 * methods get the data they paint as arguments on each call. The enter, open and quit methods take
 * no arguments.
 */
package game.level;

import javax.microedition.lcdui.Image;

/**
 * The renderer: draws each state of the game from the data GameScreen passes in, frees its play
 * buffers when a state asks, and opens the download pages.
 */
public interface GameScene {

    void drawSoundPrompt(byte[] settings);

    void quit();

    /**
     * drawScene also takes an indicators table of this same type.
     */
    void drawPurchaseDialog(int kind, byte step, Image[] uiImages, byte[][] indicators);

    void openGameList();

    void enterSaving();

    void openGamePortal();

    /**
     * Hands over the counters of the current state, which the drawing methods read.
     */
    void setState(int[] counters);

    void drawNotice();

    void enterGameOver();

    void drawSlotMenu(byte[] settings, Image[] uiImages, byte[][] slotInfo, Image[] itemImages,
        byte[][] itemFrames, Image[] playerImages, byte[][][] playerFrames, short[][] viewports,
        byte[][][] slotIndicators);

    /**
     * Its wrapWidth, scenery and storyText parameters are the same group, in the same order, that
     * drawResults takes.
     */
    void drawWorldMap(Image[] uiImages, int wrapWidth, short[][] sceneryScroll, short[][] sceneryLayout,
        Image[] sceneryImages, String[] storyText, Image[] levelIcons, byte[][] worldMap, byte[][] mapPosition,
        short[][] viewports, Image[] playerImages, byte[][][] playerFrames, Image[] itemImages,
        byte[][] itemFrames, byte[] cards, byte[] settings, byte currentCell, byte[][] slotInfo);

    void enterWorldMap();

    /**
     * Draws the loading bar until the counter is full, then the image.
     */
    void drawNewScreen(Image promoImage, byte[] settings, Image[] uiImages, Image[] barImages);

    void enterMenu();

    /**
     * drawScene receives the same menuPage, menuCursor and helpText parameters.
     */
    void drawMainMenu(Image[] screenImages, byte[] menuPage, byte[] menuCursor, byte[] settings,
        Image[] uiImages, String[][] helpText, String[] aboutText, byte[][] highScores, Image[][] digitImages,
        String alphabet, Image promoImage, Image[] itemImages, byte[] animationFrame, byte[][] itemFrames);

    void drawLogos(Image[] logos);

    /**
     * Like the other loading screens and drawNewScreen's last argument, this takes only the bar
     * images.
     */
    void drawImageLoading(Image[] barImages);

    void drawCarouselLoading(Image[] barImages);

    void drawLevelLoading(Image[] barImages);

    /**
     * levelRules, stageInfo and levelNumber are also passed to drawScene.
     */
    void drawStageIntro(int[] levelRules, String[] stageInfo, Image[] uiImages, byte[] settings, int levelNumber);

    /**
     * Shares its first seven parameters, in order, with drawGameOver.
     */
    void drawResults(int[] scoreTally, Image[] uiImages, byte[] settings, Image[] screenImages, byte[][] highScores,
        Image[][] digitImages, Image[] playerImages, byte[][][] playerFrames, String alphabet, int wrapWidth,
        short[][] sceneryScroll, short[][] sceneryLayout, Image[] sceneryImages, String[] storyText,
        short[][] viewports);

    /**
     * Unlike drawResults, this takes no player frames or scenery, but gets its own gameOverImages
     * and gameOverPath.
     */
    void drawGameOver(int[] scoreTally, Image[] uiImages, byte[] settings, Image[] screenImages, byte[][] highScores,
        Image[][] digitImages, Image[] playerImages, String alphabet, Image[] gameOverImages,
        byte[][] gameOverPath);

    void drawGameImageLoading(Image[] barImages);

    /**
     * Draws the play screen from the whole level state, including the SequenceTracker that drives
     * the tutorial.
     */
    void drawScene(byte[][] mapHeader, byte[][] tileAttributes, byte[][] cellTypes, short[][] viewports,
        Image[][] tileImages, Image[] screenImages, byte[] menuPage, byte[] menuCursor, byte[] settings,
        Image[] uiImages, byte overlay, String[][] helpText, byte[] playerState, Image[] playerImages,
        byte[][][] playerFrames, ActorList bombs, Image[] bombImages, byte[][] bombFrames,
        Image[][] digitImages, ActorList monsters, Image[][] monsterImages, Image[] bossImages,
        byte[][][] monsterFrames, byte[][][] fireGrid, byte[][] fireFrames, Image[] fireImages, ActorList items,
        byte[][] itemFrames, Image[] itemImages, int[][] carts, int[][] missiles, Image[] hazardImages,
        byte[] missileFrames, Actor projectiles, byte[][][] projectileFrames, Actor bossBurst,
        byte[][][] burstFrames, Actor burstMarks, byte[] burstMarkFrames, int[] levelRules, String[] bossText,
        int[] bossPortraits, int[][] windParticles, int[][] drawOrder, SequenceTracker tutorial,
        byte[] tutorialAnim, ActorList redrawCells, byte[][] indicators, String[] stageInfo,
        byte[] animationFrame, int levelNumber);
}
