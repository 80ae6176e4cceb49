/*
 * Checks the packed-data readers of Resources against hand-built byte arrays, the packers against
 * those readers, the string blocks the game loads, and the linear lookups. Each reader takes a
 * buffer and a one-element offset array. It reads a count and then that many entries, and leaves
 * the offset just past what it consumed, so several reads can be chained over one buffer.
 */
package app.data;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import emulator.InEmulator;

/** The packed-data readers, their writers, the string file and the lookups the game relies on. */
@RunWith(InEmulator.class)
public class ResourcesTest {
    /**
     * Every reader test starts at offset 1, so the 99 at index 0 must be skipped. JUnit builds a
     * new instance for each test, so the offset is back at 1 each time.
     */
    int[] ofs = { 1 };

    @Test
    public void readBytesReadsCountPrefixedBytesAndAdvancesOffset() {
        // Count 2 at index 1 gives {5, -6} and moves the offset to 4. The count 1 found there
        // gives {7} and ends at 6, the buffer length.
        byte[] b = { 99, 2, 5, -6, 1, 7 };
        assertArrayEquals(new byte[] { 5, -6 }, Resources.readBytes(b, null, ofs));
        assertEquals(4, ofs[0]);
        assertArrayEquals(new byte[] { 7 }, Resources.readBytes(b, null, ofs));
        assertEquals(6, ofs[0]);
    }

    @Test
    public void readByteTable2ReadsRowsAndAdvancesOffset() {
        // Row count 3, then rows of length 1, 0 and 2; the trailing 42 stays unread, so the offset
        // stops at 8.
        byte[][] t = Resources.readByteTable2(new byte[] { 99, 3, 1, -5, 0, 2, 6, 7, 42 }, null, ofs);
        assertEquals(3, t.length);
        assertArrayEquals(new byte[] { -5 }, t[0]);
        assertEquals(0, t[1].length);
        assertArrayEquals(new byte[] { 6, 7 }, t[2]);
        assertEquals(8, ofs[0]);
    }

    @Test
    public void readByteTable3ReadsNestedRowsAndAdvancesOffset() {
        // Two tables: the first has rows {8} and {9, 10}, the second has zero rows, and the read
        // ends at 9 before the 42.
        byte[][][] t = Resources.readByteTable3(new byte[] { 99, 2, 2, 1, 8, 2, 9, 10, 0, 42 }, null, ofs);
        assertEquals(2, t.length);
        assertArrayEquals(new byte[] { 8 }, t[0][0]);
        assertArrayEquals(new byte[] { 9, 10 }, t[0][1]);
        assertEquals(0, t[1].length);
        assertEquals(9, ofs[0]);
    }

    @Test
    public void readShortsAreLittleEndianAndAdvanceOffset() {
        // Low byte first: 0x34, 0x12 is 0x1234, 0x80, 0 is 128, and 0xFF, 0xFF is -1. Three shorts
        // take six bytes, so the read ends at 1 + 1 + 6 = 8.
        byte[] b = { 99, 3, 0x34, 0x12, (byte) 0x80, 0, -1, -1, 42 };
        assertArrayEquals(new short[] { 0x1234, 128, -1 }, Resources.readShorts(b, null, ofs));
        assertEquals(8, ofs[0]);
    }

    @Test
    public void readShortTableReadsLittleEndianRowsAndAdvancesOffset() {
        // The low byte is not sign-extended into the high one: 0xFF, 0 reads as 255, while 1, 0x80
        // gives the negative short 0x8001.
        byte[] b = { 99, 2, 1, 1, (byte) 0x80, 2, (byte) 0xFF, 0, 0, 1, 42 };
        short[][] t = Resources.readShortTable(b, null, ofs);
        assertArrayEquals(new short[] { (short) 0x8001 }, t[0]);
        assertArrayEquals(new short[] { 255, 256 }, t[1]);
        assertEquals(10, ofs[0]);
    }

    @Test
    public void packTableRoundTripsThroughReadByteTable2() {
        // An empty row and the byte extremes must survive packing. The offset ending at
        // packed.length shows the packer writes nothing past the table.
        byte[][] table = { { 1, -2 }, {}, { 127, 0, -128 } };
        byte[] packed = Resources.packTable(table);
        int[] at = { 0 };
        byte[][] back = Resources.readByteTable2(packed, null, at);
        assertEquals(table.length, back.length);
        for (int i = 0; i < table.length; i++) {
            assertArrayEquals(table[i], back[i]);
        }
        assertEquals(packed.length, at[0]);
    }

    @Test
    public void prefixLengthRoundTripsThroughReadBytes() {
        byte[] data = { 3, -1, 0, 21 };
        byte[] packed = Resources.prefixLength(data);
        int[] at = { 0 };
        assertArrayEquals(data, Resources.readBytes(packed, null, at));
        assertEquals(packed.length, at[0]);
    }

    @Test
    public void loadStringsReadsTheNamedBlockOfTheStringFile() {
        // blocks "about" and "win" (the last one) as tools/make_resources.py writes them into 0.str
        assertArrayEquals(new String[] { "重制版本 1.0", "美术资源为占位图。", "操作说明见帮助。", "感谢游玩！" },
            Resources.loadStrings("0about"));
        assertArrayEquals(new String[] { "恭喜你打败了所有怪物！", "宝物终于夺回来了。", "小镇恢复了和平，", "谢谢游玩！" },
            Resources.loadStrings("0win"));
        // The help block has 60 lines ending in an empty one; MenuJobsTest pages it ten lines at a
        // time.
        String[] help = Resources.loadStrings("0help0");
        assertEquals(60, help.length);
        assertEquals("", help[59]);
    }

    @Test
    public void findSegmentPutsARangeStartInTheRangeItOpens() {
        // A value v belongs to range i when starts[i] <= v < starts[i + 1]: 8 is in range 0, 9
        // opens range 1, 13 lies in 12..13, and 24 in 14..24.
        short[] starts = { 0, 9, 12, 14, 25 };
        assertEquals(0, Resources.findSegment(starts, 0));
        assertEquals(0, Resources.findSegment(starts, 8));
        assertEquals(1, Resources.findSegment(starts, 9));
        assertEquals(2, Resources.findSegment(starts, 13));
        assertEquals(3, Resources.findSegment(starts, 24));
    }

    @Test
    public void findSegmentOutsideAllRangesGivesZero() {
        // The last start only closes the range before it, so 12 is in no range, nor is 4, below
        // the first start. Both give 0, the same answer as range 0.
        short[] starts = { 5, 9, 12 };
        assertEquals(0, Resources.findSegment(starts, 12));
        assertEquals(0, Resources.findSegment(starts, 4));
    }

    @Test
    public void indexOfShortGivesFirstIndexOrLengthWhenAbsent() {
        // 201 appears at 1 and 3, and the first one wins; an absent value gives the array length
        // 4, not -1.
        short[] ids = { 200, 201, 209, 201 };
        assertEquals(1, Resources.indexOfShort(ids, 201));
        assertEquals(4, Resources.indexOfShort(ids, 0));
    }

    @Test
    public void indexOfByteMatchesSignedBytesOrGivesLengthWhenAbsent() {
        // The comparison is on signed values: -128 matches, while the int 128 does not and gives
        // the length 2.
        byte[] locked = { 7, -128 };
        assertEquals(0, Resources.indexOfByte(locked, 7));
        assertEquals(1, Resources.indexOfByte(locked, -128));
        assertEquals(2, Resources.indexOfByte(locked, 0));
        assertEquals(2, Resources.indexOfByte(locked, 128));
    }
}
