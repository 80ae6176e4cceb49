/*
 * Checks RecordFile on a fresh store: ids handed out from 1, reading and rewriting byte ranges,
 * reopening after close, and ids that were never added. emptyStore deletes any store left by an
 * earlier test and ignores the failure when there is none; closeStore closes the file after each
 * test.
 */
package game.level;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import emulator.InEmulator;

/** The record-store wrapper over the emulator's in-memory RecordStore. */
@RunWith(InEmulator.class)
public class RecordFileTest {
    static final String NAME = "record_file_test";
    RecordFile file;

    @Before
    public void emptyStore() {
        try {
            RecordStore.deleteRecordStore(NAME);
        } catch (Exception absent) {
        }
        file = new RecordFile(NAME);
    }

    @After
    public void closeStore() {
        file.close();
    }

    @Test
    public void addedRecordsGetIdsInOrderAndReadBack() {
        assertEquals(0, file.getRecordCount());
        // Only bytes 1 and 2 of the array are stored, giving {1, 2}, and the first record gets id
        // 1.
        assertEquals(1, file.addRecord(new byte[] { 9, 1, 2, 9 }, 1, 2));
        assertEquals(2, file.addRecord(new byte[] { 3 }, 0, 1));
        assertEquals(2, file.getRecordCount());
        assertArrayEquals(new byte[] { 1, 2 }, file.subReader(1));
        assertArrayEquals(new byte[] { 3 }, file.subReader(2));
    }

    @Test
    public void setRecordRewritesARecord() {
        file.addRecord(new byte[] { 7 }, 0, 1);
        file.setRecord(1, new byte[] { 5, 0, 6 }, 1, 2);
        assertArrayEquals(new byte[] { 0, 6 }, file.subReader(1));
    }

    @Test
    public void closedFileReopensOnNextUseAndKeepsWhatWasWritten() {
        file.addRecord(new byte[] { 4 }, 0, 1);
        file.close();
        // Writing after close reopens the store, and the next record added still gets id 2.
        file.setRecord(1, new byte[] { 8 }, 0, 1);
        file.close();
        assertEquals(2, file.addRecord(new byte[] { 2 }, 0, 1));
        file.close();
        // A new RecordFile on the same name sees both records and the rewritten byte.
        RecordFile again = new RecordFile(NAME);
        assertEquals(2, again.getRecordCount());
        assertArrayEquals(new byte[] { 8 }, again.subReader(1));
        again.close();
    }

    @Test
    public void missingRecordReadsAsNullAndItsWriteIsDropped() {
        file.addRecord(new byte[] { 1 }, 0, 1);
        assertNull(file.subReader(5));
        // Writing id 5, which was never added, neither creates a record nor changes record 1.
        file.setRecord(5, new byte[] { 2 }, 0, 1);
        assertEquals(1, file.getRecordCount());
        assertArrayEquals(new byte[] { 1 }, file.subReader(1));
    }
}
