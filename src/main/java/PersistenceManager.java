/*
 * Stores ints at byte offsets inside a single 4096-byte record of an MIDP record store named
 * storeName. readInt and writeInt open the store when needed and go through readBytes or
 * writeBytes, which reload record 1 into the shared buffer and close the store again in finally.
 * Ints are written big-endian by intToBytes and read back by bytesToInt.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * PersistenceManager that keeps a byte buffer in one {@link RecordStore} record
 * and reads/writes ints at given offsets of it.
 */
public final class PersistenceManager {

    private static RecordStore store;
    public static String storeName;
    /**
     * Mirror of record 1. writeBytes reloads it, then stores the whole 4096 bytes.
     */
    public static byte[] buffer = new byte[4096];

    /**
     * Creates the store if absent; the result is true only when it already holds a record, and
     * false after an exception.
     */
    private static boolean openStore() {
        try {
            if (store == null) {
                store = RecordStore.openRecordStore(storeName, true);
            }
            return store.getNumRecords() > 0;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    private static boolean closeStore() {
        try {
            store.closeRecordStore();
            store = null;
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        store = null;
        return false;
    }

    /**
     * Takes the name only when no store is open and leaves the opened store in place; true means a
     * record already exists.
     */
    public static boolean selectStore(String s) {
        if (store == null) {
            storeName = s;
            if (openStore()) {
                return true;
            }
        }
        return false;
    }

    public static int readInt(int i) {
        try {
            if (store == null) {
                openStore();
            }
            // A failed read gives null, which makes bytesToInt throw, so any failure ends as -1,
            // the same value a stored -1 returns.
            return bytesToInt(readBytes(i, 4), 0);
        } catch (Exception exception) {
            exception.printStackTrace();
            return -1;
        }
    }

    public static boolean writeInt(int i, int v) {
        try {
            if (store == null) {
                openStore();
            }
            return writeBytes(i, intToBytes(v));
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
    }

    private static byte[] readBytes(int i, int j) {
        byte[] data = new byte[j];
        try {
            if (store == null) {
                openStore();
            }
            store.getRecord(1, buffer, 0);
            // If the range runs past the buffer, a message is printed and the array of zeros is
            // returned.
            if (buffer.length >= (i + j)) {
                System.arraycopy(buffer, i, data, 0, j);
            } else {
                System.err.println("[QbiPersistenceManager] RMS record too short !");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeStore();
        }
        return data;
    }

    private static boolean writeBytes(int i, byte[] record) {
        try {
            if (store == null) {
                openStore();
            }
            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bais);
            os.write(record);
            os.close();
            // Record 1 is read first, so the offsets this write does not change keep their
            // stored values even when nothing has been read yet.
            if (store.getNumRecords() > 0) {
                store.getRecord(1, buffer, 0);
            }
            // For example writeInt(8, 258) puts 00 00 01 02 into buffer[8..11]; addRecord is used
            // only when the store has no records yet.
            System.arraycopy(bais.toByteArray(), 0, buffer, i, bais.size());
            if (store.getNumRecords() > 0) {
                store.setRecord(1, buffer, 0, buffer.length);
            } else {
                store.addRecord(buffer, 0, buffer.length);
            }
        } catch (Exception _ex) {
            _ex.printStackTrace();
            return false;
        } finally {
            closeStore();
        }
        return true;
    }

    private static int bytesToInt(byte[] aByte, int pos) {
        // Each byte is masked with 0xff so a negative byte such as 0xFF adds 255 instead of
        // sign-extending; 00 00 01 02 gives 258.
        return (0xff & aByte[pos]) << 24
                | (0xff & aByte[pos + 1]) << 16
                | (0xff & aByte[pos + 2]) << 8
                | (0xff & aByte[pos + 3]);
    }

    private static byte[] intToBytes(int intValue) {
        byte[] aByte = new byte[4];
        aByte[0] = (byte) ((intValue >>> 24) & 0xff);
        aByte[1] = (byte) ((intValue >>> 16) & 0xff);
        aByte[2] = (byte) ((intValue >>> 8) & 0xff);
        aByte[3] = (byte) (intValue & 0xff);
        return aByte;
    }
}
