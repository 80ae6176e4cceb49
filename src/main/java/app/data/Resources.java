/*
 * Holds static helpers and fixed tables: small math and linear-search utilities, readers that
 * decode count-prefixed byte and short tables from one byte array, packers that write the same
 * count-prefixed layout, and a string loader. The loader reads a whole .str resource into cache
 * once and decodes one named block per call. The readers share a cursor in ofs[0], and each leaves
 * it just past what it read, so a run of them must be called in the order the data was written.
 */
package app.data;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class Resources {

    public static String suffix;
    public static String baseName;
    /**
     * Position here picks the block in loadStrings: "teach1" is index 5, and its block starts at
     * byte 5393 of the file.
     */
    static final String[] stringNames = new String[] {
        "help0", "about", "begin", "stageInf", "teach0", "teach1", "bossdie0", "bossdie1", "win" };
    public static final short[] segmentCounts = new short[] {
        3, 0, 4, 8 };
    public static final int[] transforms = new int[] {
        0, 90, 180, 270, 8192, 8282, 8372, 8462 };
    public static final int NULL_VALUE = 0;
    /**
     * Row 0 holds range bounds for findSegment and row 1 holds one value per range. Step 10 lies
     * in [9, 12), which is range 1 and gives 2. Step 30 lies in no range, falls back to range 0
     * and gives 1.
     */
    public static final short[][][] segmentTables = new short[][][] {
        new short[][] {
            {
                0, 9, 12, 14, 25 },
            {
                1, 2, 1, 2 } } };
    /**
     * Has the same shape as menuLimits, row for row.
     */
    public static byte[][][] menuTargets = {
        { new byte[] {
            0, 0, -1, 1, 2, 3, 4, 5, 0 }, { 1, 2, 3 }, { 0, 0, -1, -1, -1, 0 }, { 1, 2, 3 },
            { 0, 0, 0, 0, 0 }, { 0, 0 } }, { new byte[] { 0, -1, 1, 2, 0 }, { 1, 2, 3 }, { 0, -1, -1, -1, -1, 0 } } };
    public static byte[][][] menuLimits = {
        { new byte[] {
            -1, -1, -1, -1, -1, -1, -1, -1, -1 }, { 2, 3, 4 }, { 5, 1, 1, 2, 1, 1 }, { 1, 1, 1 }, {
            -1, -1, -1, -1, -1 }, { -1, -1 } }, {
            new byte[] { -1, -1, -1, -1, -1 }, { 2, 3, 4 }, { 5, 1, 1, 2, 1, 1 } } };
    public static byte[][] helpPageLines = { { 10 } };
    public static byte[][] aboutPageLines = { { 10 } };
    public static byte[][] storyPageLines = { { 2 } };
    public static byte[][] stageInfoLines = { { 1 } };
    /**
     * Its length sizes cache, so with one entry only file digit 0 can be loaded.
     */
    public static byte[] initialBytes = { 0 };
    /**
     * One decoded string file per file digit, filled on first use by loadStrings.
     */
    static final byte[][] cache = new byte[Resources.initialBytes.length][];
    static Random random = new Random();

    public static int min(int a, int b) {
        return a > b ? b : a;
    }// min

    public static int max(int a, int b) {
        return a < b ? b : a;
    }// max

    /**
     * Negating -128 wraps back to -128 in the byte cast, so that input stays negative.
     */
    public static byte absByte(byte a) {
        if (a >= 0)
            return a;
        return (byte) (-a);
    }// abs

    public static int absInt(int a)
    {
        if (a >= 0)
            return a;
        // Integer.MIN_VALUE negates to itself, so it comes back negative.
        return -a;
    }

    // index of the range [table[i], table[i + 1]) that holds x, or 0 if none does
    public static int findSegment(short[] table, int x) {
        int ret = 0;
        for (int i = 0; i < table.length - 1; ++i) {
            if ((x < table[i]) ||
                    (x >= table[i + 1])) {

            } else {
                ret = i;
                // Forcing i to the loop end stops at the first match. With table {0, 9, 12, 14,
                // 25}, x = 13 gives 2. x = 25 matches nothing and gives 0, the same result as a
                // match in the first range.
                i = table.length - 1;
            }
        }
        return ret;
    }

    /**
     * Gives values.length when the value is absent, so a caller must check the result before using it
     * as an index.
     */
    public static int indexOfByte(byte[] values, int value) {
        int i = 0;
        for (i = 0; (i < values.length) && (values[i] != value); ++i) {

        }
        return i;
    }

    public static int indexOfShort(short[] values, int value) {
        int ret = 0;
        for (ret = 0; (ret < values.length) && (values[ret] != value); ++ret) {

        }
        return ret;
    }

    /**
     * Gives values.length when value is absent; a null entry throws.
     */
    public static int indexOfString(String[] values, String value) {
        int ret = 0;
        for (ret = 0; ret < values.length; ++ret) {
            if (values[ret].compareTo(value) == 0) {
                break;
            }
        }
        return ret;
    }

    /**
     * Big-endian, and needs four bytes from ofs on: bytes 0, 0, 1, 2 give 258.
     */
    public static int readInt(byte[] b, int ofs) {
        return ((b[ofs] & 0xFF) << 24) | ((b[ofs + 1] & 0xFF) << 16) | ((b[ofs + 2] & 0xFF) << 8) | (b[ofs + 3]
                &0xFF);
    }// readInt

    /**
     * def is not read. The layout is a row-count byte, then for each row a length byte and that
     * many shorts, low byte first; bytes 0x34, 0x12 give 0x1234. Counts are signed bytes, so a
     * count above 127 reads as negative and the array creation throws.
     */
    public static short[][] readShortTable
        (byte[] b, short[][] def, int[] ofs) {
        short[][] ret = new short[b[ofs[0]++]][];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = new short[b[ofs[0]++]];
            for (int j = 0; j < ret[i].length; ++j) {
                ret[i][j] = (short) ((b[ofs[0]++] & 0xFF) |
                        (b[ofs[0]++] << 8));
            }
        }
        return ret;
    }

    /**
     * The single-row form of readShortTable: one count byte, then that many low-byte-first shorts.
     */
    public static short[] readShorts(byte[] b, short[] def, int[] ofs) {
        short[] ret = new short[b[ofs[0]++]];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (short) ((b[ofs[0]++] & 0xFF) |
                    (b[ofs[0]++] << 8));
        }
        return ret;
    }

    public static byte[][][] readByteTable3(byte[] b, byte[][][] def, int[] ofs) {
        byte[][][] ret = new byte[b[ofs[0]++]][][];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = new byte[b[ofs[0]++]][];
            for (int j = 0; j < ret[i].length; ++j) {
                ret[i][j] = new byte[b[ofs[0]++]];
                for (int k = 0; k < ret[i][j].length; ++k) {
                    ret[i][j][k] = b[ofs[0]++];
                }
            }
        }
        return ret;
    }

    public static byte[][] readByteTable2(byte[] b, byte[][] def, int[] ofs) {
        byte[][] ret = new byte[b[ofs[0]++]][];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = new byte[b[ofs[0]++]];
            for (int j = 0; j < ret[i].length; ++j) {
                ret[i][j] = b[ofs[0]++];
            }
        }
        return ret;
    }

    public static byte[] readBytes(byte[] b, byte[] def, int[] ofs) {
        byte[] ret = new byte[b[ofs[0]++]];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = b[ofs[0]++];
        }
        return ret;
    }

    /**
     * Writes the layout that readByteTable2 reads. {{1, 2}, {3}} packs to 2, 2, 1, 2, 1, 3: six
     * bytes, from 1 + 2 rows + 3 entries. Lengths are cast to byte, so a row longer than 127 would
     * read back negative.
     */
    public static byte[] packTable(byte[][] table) {
        int size = table.length + 1;
        for (int i = 0; i < table.length; ++i) {
            size += table[i].length;
        }
        byte[] packed = new byte[size];
        int pos = 0;
        packed[pos++] = (byte) table.length;
        for (int i = 0; i < table.length; ++i) {
            packed[pos++] = (byte) table[i].length;
            for (int j = 0; j < table[i].length; ++j) {
                packed[pos++] = table[i][j];
            }
        }
        return packed;
    }

    /**
     * Writes the layout that readBytes reads: {7, 8} becomes 2, 7, 8.
     */
    public static byte[] prefixLength(byte[] data) {
        byte[] prefixed = new byte[(data.length+1)];
        prefixed[0] = (byte) data.length;
        for (int i = 1; i < prefixed.length; ++i) {
            prefixed[i] = data[i - 1];
        }
        return prefixed;
    }

    // key is the file digit followed by a name from stringNames; each string is stored
    // as a big-endian char count followed by big-endian 16-bit chars
    public static String[] loadStrings(String key) {
        short[][] blockOffsets = new short[][]
            { new short[] {
                0, 2581, 2976, 3159, 3558, 5393, 7228, 7717, 7884, 8069 } };
        // Only one character is taken as the file digit, and it indexes both cache and
        // blockOffsets.
        int file = Integer.parseInt(key.substring(0, 1));
        // A name missing from stringNames yields 9. Its offset, 8069, equals the cached file size,
        // so reading the count then throws ArrayIndexOutOfBoundsException.
        int j = indexOfString(stringNames,
            key.substring(1, key.length()));
        String strings[] = null;
        StringBuffer buffer = new StringBuffer();
        // The whole file is read on the first request and kept; the read starts one byte into the
        // resource.
        if (cache[file] == null) {
            cache[file] = new byte[blockOffsets[file][blockOffsets[file].length - 1]];
            readResource(cache[file], file + ".str", 1);
        }
        int pos = blockOffsets[file][j];
        strings = new String[cache[file][pos++]];
        for (j = 0; j < strings.length; j++) {
            // The count is big-endian: bytes 0, 3 mean three chars, which take six bytes.
            int charCount = cache[file][pos++] << 8 | cache[file][pos++] & 0xFF;
            for (int n = 0; n < charCount * 2; n += 2) {
                buffer.append((char) (cache[file][pos++] << 8 | cache[file][pos++] & 0xFF));
            }
            // trim drops leading and trailing spaces and control characters. The fresh buffer that
            // follows keeps strings from running together.
            strings[j] = buffer.toString().trim();
            buffer = new StringBuffer();
        }
        return strings;
    }

    public static void readResource(byte[] buffer, String name, int offset) {
        try {
            // The leading slash makes the name absolute, so it is not resolved against Object's
            // package.
            InputStream in = new Object().getClass().getResourceAsStream(new StringBuffer().append
                ("/").append(name).toString());
            DataInputStream stream = new DataInputStream(in);
            // Reading errors are swallowed and the buffer keeps zeros for any bytes not read.
            stream.skip(offset);
            stream.readFully(buffer, 0, buffer.length);
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Non-negative except in the one absInt case.
     */
    public static int randomInt() {
        return absInt(random.nextInt());
    }

    /**
     * rects holds groups of four values, read from index on as x, y, width and height; transform 0
     * copies the region unrotated.
     */
    public static Image cropImage(Image image, short[] rects, int index) {
        return Image.createImage(image, rects[index], rects[(index + 1)],
            rects[(index + 2)], rects[(index + 3)], 0);
    }

}
