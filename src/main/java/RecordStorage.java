/*
 * Keeps byte records in a named RMS record store, opening and closing the store on every call.
 * saveRecord overwrites an existing record or appends a new one and returns its id. loadRecord
 * returns null when the store is absent or the read fails.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class RecordStorage {
    public String name;
    public RecordStore store;

    public RecordStorage(String recordName) {
        name = recordName;
    }

    public final int saveRecord(int index, byte[] data) {
        int id = index;
        try {
            store = RecordStore.openRecordStore(name, true);
            try {
                // getRecord probes for the record; when none has this id, it throws and the data
                // is appended, whose id may differ from index.
                store.getRecord(index);
                store.setRecord(index, data, 0, data.length);
            } catch(InvalidRecordIDException ex) {
                id = store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        return id;
    }

    public final byte[] loadRecord(int index) {
        byte[] data;
        try {
            // With createIfNecessary false, opening a store that doesn't exist throws, which ends
            // in null.
            store = RecordStore.openRecordStore(name, false);
            try {
                data = store.getRecord(index);
            } finally {
                store.closeRecordStore();
            }
            return data;
        } catch (Exception ex) {
            return null;
        }
    }
}
