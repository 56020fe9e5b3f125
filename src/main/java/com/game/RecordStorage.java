/*
 * Keeps a small table of 16-bit key/value entries in record 1 of a record store, named by a fixed
 * prefix followed by the config chars. saveValue reads the record, overwrites the value of a
 * matching key or appends a new 4-byte entry, writes the record back and closes the store.
 * loadValue reads the record, closes the store, then scans for the key and returns -1 when it is
 * absent. readRecord leaves the store open in a field, so each reader must close it afterwards.
 */
package com.game;

import javax.microedition.rms.RecordStore;

final public class RecordStorage {

    private RecordStore store = null;
    private String storeName;

    RecordStorage(char[] config) {
        storeName = new StringBuffer().append("H486837").append(String.valueOf(config)).toString();
    }

    // each entry is 4 bytes: key high, key low, value high, value low
    public final void saveValue(final int key, final int value) throws Exception {
        byte[] dataBuffer = null;

        try {
            dataBuffer = readRecord();
            boolean valid = true;

            for (int i = 0; i < dataBuffer.length; i += 4) {
                // Entries are scanned in 4-byte steps, and only the first matching key is updated.
                if (key == ByteDecoder.readShort(dataBuffer[i], dataBuffer[i + 1])) {
                    dataBuffer[i + 2] = (byte) (value >> 8);
                    // For a non-negative value, the two bytes are its high and low byte, e.g. 300
                    // gives 1 and 44.
                    dataBuffer[i + 3] = (byte) (value % 0x100);

                    valid = false;        //key found, value replaced
                    break;
                }
            }

            if (valid) {        //key not found, append entry
                byte[] temp = new byte[dataBuffer.length + 4];

                System.arraycopy(dataBuffer, 0, temp, 0, dataBuffer.length);

                System.arraycopy(
                        encodePair(key, value),
                        0,
                        temp,
                        dataBuffer.length,
                        4
                );

                dataBuffer = temp;
            }
        } catch (Exception e) {
            // If reading fails, e.g. record 1 does not exist yet, the record is rebuilt from this
            // entry alone.
            dataBuffer = encodePair(key, value);
        }

        try {
            // setRecord fails when record 1 does not exist, and addRecord then creates it; in a
            // new store the first added record gets id 1.
            store.setRecord(1, dataBuffer, 0, dataBuffer.length);
        } catch (Exception e) {
            store.addRecord(dataBuffer, 0, dataBuffer.length);
        }

        closeStore();
    }

    private static byte[] encodePair(int key, int value) {
        byte[] keyPair = new byte[4];

        keyPair[0] = (byte) (key >> 8);
        keyPair[1] = (byte) (key % 0x100);

        keyPair[2] = (byte) (value >> 8);
        keyPair[3] = (byte) (value % 0x100);

        return keyPair;
    }

    public final int loadValue(final int key) throws Exception {
        final byte[] data;
        try {
            data = readRecord();
        } finally {
            // The store is closed even when reading throws, and the exception still propagates.
            if (store != null) {
                closeStore();
            }
        }

        for (int i = 0; i < data.length; i += 4)
        {
            if (key == ByteDecoder.readShort(data[i], data[i + 1])) {
                return ByteDecoder.readShort(data[i + 2], data[i + 3]);
            }
        }

        //not found
        return -1;
    }

    private byte[] readRecord() throws Exception {
        try {
            // The second argument creates the store if it does not exist. An open failure is
            // rethrown as an Exception that names the store.
            store = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(new StringBuffer().append("rms:").append(storeName).toString());
        }

        return store.getRecord(1);
    }

    private void closeStore() throws Exception {
        store.closeRecordStore();
        store = null;
    }
}
