/*
 * Keeps the sound flag, vibration flag and difficulty level in a record store named Settings,
 * opening it before each read or write and closing it afterwards. The public getters and setters
 * catch every exception: a failed flag read returns false, a failed level read usually gives 0,
 * and a failed write is dropped without notice.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class SettingsStore
{

    private SettingsStore() {}

    private static void openStore()
            throws RecordStoreException
    {
        if (store == null) {
            store = RecordStore.openRecordStore("Settings", true);
        }
        // An empty store gets three one-byte records in a fixed order, so ids 1, 2 and 3 hold
        // sound, vibration and level, matching the id constants.
        if (store.getNumRecords() == 0) {
            // Both flags start at BOOLEAN_VALUES[0], which readFlag reads as on, so sound and
            // vibration default to on; the level starts at 0.
            store.addRecord(BOOLEAN_VALUES, 0, 1);
            store.addRecord(BOOLEAN_VALUES, 0, 1);
            byte defaultLevel[] = {
                0
            };
            store.addRecord(defaultLevel, 0, 1);
        }
    }

    private static void closeStore()
            throws RecordStoreException
    {
        if (store != null) {
            store.closeRecordStore();
            // Clearing the field makes the next openStore reopen the store rather than reuse a
            // closed handle.
            store = null;
        }
    }

    static boolean getSound()
    {
        try {
            return readFlag(SOUND_ID);
        }
        catch (Exception e) {
            return false;
        }
    }

    static boolean getVibration()
    {
        try {
            return readFlag(VIBRATION_ID);
        }
        catch (Exception e) {
            return false;
        }
    }

    static byte getLevel()
    {
        byte result = 0;
        try {
            openStore();
            byte[] data = store.getRecord(LEVEL_ID);
            if (data != null && data.length == 1) {
                result = data[0];
            }
            closeStore();
        } catch (Exception e) {}
        return result;
    }

    static void setSound(boolean value)
    {
        try {
            writeFlag(SOUND_ID, value);
        } catch (Exception e) {}
    }

    static void setVibration(boolean value)
    {
        try {
            writeFlag(VIBRATION_ID, value);
        } catch (Exception e) {}
    }

    static void setLevel(byte difficulty)
    {
        try {
            openStore();
            byte levelRecord[] = {
                difficulty
            };
            store.setRecord(LEVEL_ID, levelRecord, 0, 1);
            closeStore();
        } catch (Exception e) {}
    }

    private static void writeFlag(int id, boolean on)
            throws RecordStoreException
    {
        openStore();
        if (id == SOUND_ID || id == VIBRATION_ID) {
            if (on) {
                // On stores byte 0 of BOOLEAN_VALUES and off stores byte 1; readFlag reports on
                // only for byte 0, so any other byte reads as off.
                store.setRecord(id, BOOLEAN_VALUES, 0, 1);
            } else {
                store.setRecord(id, BOOLEAN_VALUES, 1, 1);
            }
            closeStore();
        } else {
            throw new IllegalArgumentException("Settings.set - invalid id: " + id);
        }
    }

    private static boolean readFlag(int id)
            throws RecordStoreException
    {
        openStore();
        boolean result = false;
        if (id == SOUND_ID || id == VIBRATION_ID) {
            byte[] data = store.getRecord(id);
            if (data != null && data.length == 1) {
                result = data[0] == BOOLEAN_VALUES[0];
            }
            closeStore();
        } else {
            // The store is closed before throwing so that the failed read does not leave it open.
            closeStore();
            throw new IllegalArgumentException("Settings.get - invalid id: " + id);
        }
        return result;
    }
    private static final int SOUND_ID = 1;
    private static final int VIBRATION_ID = 2;
    private static final int LEVEL_ID = 3;
    private static final int VERSION_RECORD_ID = 0;
    private static final int FIRST_RECORD_ID = 1;
    private static final byte BOOLEAN_VALUES[] = {
        84, 70
    };
    private static RecordStore store = null;
}
