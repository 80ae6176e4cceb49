package game.level;

import javax.microedition.rms.RecordStore;

/**
 * One named record store. The store is opened on construction and again on the first call after
 * close, so callers may keep using the object after closing it. Store errors are caught here.
 */
public class RecordFile {
    String storeName;
    RecordStore store;

    public RecordFile(String storeName) {
        this.storeName = storeName;
        open();
    }

    private RecordStore open() {
        if (store == null) {
            try {
                // true creates the store when it does not exist yet.
                store = RecordStore.openRecordStore(storeName, true);
            }
            catch (Exception e) {
                // store stays null and the next call tries again; that call's own use of the null
                // store fails and is caught.
                e.printStackTrace();
            }
        }
        return store;
    }

    public int getRecordCount() {
        try {
            return open().getNumRecords();
        }
        catch (Exception e) {
            // Also 0 when the store cannot be opened.
            return 0;
        }
    }

    /**
     * Returns the new record id (1, 2, ... in order), or -1 on failure.
     */
    public int addRecord(byte[] b, int off, int len) {
        try {
            return open().addRecord(b, off, len);
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void setRecord(int id, byte[] b, int off, int len) {
        try {
            open().setRecord(id, b, off, len);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bytes of record id, or null on failure.
     */
    public byte[] subReader(int id) {
        try {
            return open().getRecord(id);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void close() {
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception e) {
            }
            // Cleared even when closing failed, so the next call reopens the store.
            store = null;
        }
    }
}
