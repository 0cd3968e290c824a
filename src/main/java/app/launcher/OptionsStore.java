/*
 * Turns each EntryOptions into a record of fixed field order in an RMS record store and back. open
 * has to succeed first: until then size gives 0, and read, add and write only print their failure
 * to MidletHost.out.
 */
package app.launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps the entries' options in a record store, one record per list
 * position (record id = position + 1).
 */
class OptionsStore {

    private int recordSize;
    private RecordStore store;

    public OptionsStore(int recordSize) {
        this.recordSize = recordSize;
    }

    public void open(String storeName) {
        try {
            // Passing true creates the store when it does not exist. On failure store stays null.
            store = RecordStore.openRecordStore(storeName, true);
        }catch(RecordStoreException e) {
            MidletHost.out.println("failed to open " + storeName + ": " + e);
        }
    }

    public int size() {
        try {
            return store == null ? 0 : store.getNumRecords();
        }catch(RecordStoreException e) {
            return 0;
        }
    }

    /**
     * Position 0 maps to record id 1. Fields come back in the order toBytes writes them. If the
     * record ends early, the fields read before the failure keep their new values and the rest
     * keep their old ones.
     */
    public void read(int storePos, EntryOptions options) {
        try {
            DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(store.getRecord(storePos + 1)));
            options.keyCode = in.readInt();
            options.delay = in.readInt();
            for (int i = 0;i < options.flags.length;i++)
                options.flags[i] = in.readBoolean();
            options.mode = in.readByte();
            options.enabled = in.readBoolean();
        }catch(Exception e) {
            MidletHost.out.println("failed to read options " + storePos + ": " + e);
        }
    }

    /**
     * addRecord takes the store's next id, so adding entries in list order keeps record id equal
     * to position + 1 for read and write.
     */
    public void add(EntryOptions options) {
        try {
            byte[] data = toBytes(options);
            store.addRecord(data, 0, data.length);
        }catch(Exception e) {
            MidletHost.out.println("failed to add options: " + e);
        }
    }

    public void write(int storePos, EntryOptions options) {
        try {
            byte[] data = toBytes(options);
            store.setRecord(storePos + 1, data, 0, data.length);
        }catch(Exception e) {
            MidletHost.out.println("failed to write options " + storePos + ": " + e);
        }
    }

    /**
     * Layout: keyCode and delay as 4-byte ints, then one byte per flag, then mode and enabled as
     * one byte each. With three flags that is 4 + 4 + 3 + 1 + 1 = 13 bytes. recordSize only sets
     * the buffer's starting capacity.
     */
    private byte[] toBytes(EntryOptions options) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(recordSize);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(options.keyCode);
        out.writeInt(options.delay);
        for (int i = 0;i < options.flags.length;i++)
            out.writeBoolean(options.flags[i]);
        out.writeByte(options.mode);
        out.writeBoolean(options.enabled);
        return bytes.toByteArray();
    }
}
