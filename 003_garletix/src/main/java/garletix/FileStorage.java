/*
 * Keeps one byte array per name in MIDP record stores. load opens an existing store and returns
 * record 1, or null on any failure. save creates the store if needed, then either adds the first
 * record or overwrites record 1. Both close the store in finally, and close ignores its own
 * errors.
 */
package garletix;

import javax.microedition.rms.RecordStore;

/**
 * Byte arrays kept in the record store under a name: one record store per name, data in record 1.
 */
public final class FileStorage {

    public static byte[] load(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    public static boolean save(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
