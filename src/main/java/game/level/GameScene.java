package game.level;

import javax.microedition.lcdui.Image;

/**
 * Contract for a playable scene: loading, input, per-frame advance and drawing.
 */
public interface GameScene {

    void loadBytes(byte[] data);

    void reset();

    void spawnObject(int id, byte param, Image[] images, byte[][] tables);

    void clear();

    void refresh();

    void render();

    /**
     * Given the same two-word input array as SequenceTracker.handleInput.
     */
    void updateInput(int[] input);

    void advance();

    void finish();

    void loadEnemies(byte[] data, Image[] images, byte[][] tables, Image[] images2,
        byte[][] tables2, Image[] images3, byte[][][] tables3, short[][] tables4, byte[][][] tables5);

    void loadLevel(Image[] images, int param1, short[][] tables1, short[][] tables2, Image[] images2, String[] strings,
        Image[] images3, byte[][] tables3, byte[][] tables4, short[][] tables5, Image[] images4, byte[][][] tables6,
        Image[] images5, byte[][] tables7, byte[] data1, byte[] data2, byte param2, byte[][] tables8);

    void pause();

    /**
     * Draws the pause overlay from the logo, pause frames and font images passed in.
     */
    void drawFrame(Image logoImg, byte[] pauseFrames, Image[] pausePager, Image[] profileFont);

    void start2();

    void loadStage(Image[] images, byte[] data1, byte[] data2, byte[] data3, Image[] images2,
        String[][] strings, String[] strings2, byte[][] tables, Image[][] images3, String text,
        Image image, Image[] images4, byte[] data4, byte[][] tables2);

    void setSprites(Image[] images);

    void setEffects(Image[] images);

    void setPanels(Image[] images);

    void setBackdrop(Image[] images);

    void setHud(int[] ints, String[] strings, Image[] images, byte[] data, int param);

    void loadWaves(int[] ints, Image[] images, byte[] data, Image[] images2, byte[][] tables,
        Image[][] images3, Image[] images4, byte[][][] tables2, String text, int param,
        short[][] tables3, short[][] tables4, Image[] images5, String[] strings2, short[][] tables5);

    void loadItems(int[] ints, Image[] images, byte[] data, Image[] images2, byte[][] tables,
        Image[][] images3, Image[] images4, String text, Image[] images5, byte[][] tables2);

    void setBullets(Image[] images);

    /**
     * Hands one scene all shared world state at once, including the SequenceTracker that drives
     * the tutorial.
     */
    void loadWorld(byte[][] tables, byte[][] tables2, byte[][] tables3, short[][] tables4, Image[][] images,
        Image[] images3, byte[] data1, byte[] data2, byte[] data3, Image[] images4, byte param2,
        String[][] strings1, byte[] data4, Image[] images5, byte[][][] tables5, ActorList actors,
        Image[] images6, byte[][] tables6, Image[][] images7, ActorList actors2, Image[][] images8,
        Image[] images9, byte[][][] tables7, byte[][][] tables8, byte[][] tables9, Image[] images10,
        ActorList actors3, byte[][] tables10, Image[] images11, int[][] ints, int[][] ints2, Image[] images12,
        byte[] data6, Actor actor1, byte[][][] tables11, Actor actor2, byte[][][] tables12, Actor actor3,
        byte[] data7, int[] ints3, String[] strings2, int[] ints4, int[][] ints5, int[][] ints6,
        SequenceTracker tracker, byte[] data8, ActorList actors4, byte[][] tables13, String[] strings3,
        byte[] data9, int param3);
}
