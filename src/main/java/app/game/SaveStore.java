package app.game;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// RMS store for persisting key/value settings.
public final class SaveStore {
    /**
     * Keys and values are Strings; Hashtable accepts no nulls, so get in save never returns null
     * for a listed key.
     */
    private Hashtable entries;              // loaded key/value pairs
    private String storeName;               // record store name

    public SaveStore(String storeName, boolean loadExisting) throws RecordStoreException {
        this.storeName = storeName;
        entries = new Hashtable();
        if (loadExisting) {
            load();
        }
    }

    public final String get(String key) {
        return (String) entries.get(key);
    }

    public final void put(String key, String value) {
        entries.put(key, value);
    }

    private void load() throws RecordStoreException {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                byte[] rec = re.nextRecord();
                // new String uses the platform default encoding, matching getBytes in save.
                String s = new String(rec);
                // Each record holds "key|value".
                // Here we split it into key and value using | as the separator.
                int sep = s.indexOf('|');
                put(s.substring(0, sep), s.substring(sep + 1));
            }
        } catch (Exception ex) {
            // unreadable store, delete it so it starts fresh
            if (re != null) {
                // The catch closes and nulls both handles so the finally block does not close them
                // twice; MIDP deletes only a closed store.
                re.destroy();
                re = null;
            }
            if (rs != null) {
                rs.closeRecordStore();
                rs = null;
            }
            // A failed delete propagates as RecordStoreException out of the constructor.
            RecordStore.deleteRecordStore(storeName);
        } finally {
            if (re != null) {
                re.destroy();
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
    }

    public final void save() throws RecordStoreException {
        // Rewrite the entire record store from the in memory hashtable.
        // First delete every existing record, then add each
        // entry encoded with the platform's default encoding.
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = RecordStore.openRecordStore(storeName, true);
            // This enumeration is not kept updated, so deleting records while walking it does not
            // disturb it.
            re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                rs.deleteRecord(re.nextRecordId());
            }
            Enumeration e = entries.keys();
            while (e.hasMoreElements()) {
                String k = (String) e.nextElement();
                String v = get(k);
                String s = k + "|" + v;
                byte[] rec = s.getBytes();
                rs.addRecord(rec, 0, rec.length);
            }
        } finally {
            if (re != null) {
                re.destroy();
            }
            if (rs != null) {
                rs.closeRecordStore();
            }
        }
    }
}
