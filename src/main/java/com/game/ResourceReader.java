/*
 * Reads a packed resource from a fixed classpath path into byte tables. readTables reads
 * fixed-size blocks in order and sums one 8-byte block into an offset, which it subtracts from two
 * later blocks. It then reads an entry count. readEntry runs the same read with the stream left
 * open, then walks entries made of an id byte, a 2-byte length and a payload until it finds the
 * requested id, returning null if none matches.
 */
package com.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final public class ResourceReader {
    private String resourcePath = "/com/h/AH";
    private DataInputStream stream;
    private boolean closeAfterRead = true;

    public final byte[][] readTables() throws IOException {
        final InputStream in = getClass().getResourceAsStream(resourcePath);
        if (in == null) {
            throw new NullPointerException("lib res is null !!!");
        }
        stream = new DataInputStream(in);

        // Slots 0 to 2 and 4 to 6 hold blocks in read order, and slot 3 holds the derived offset.
        byte[][] dataBuffer = new byte[7][];
        dataBuffer[0] = readBytes(4, 0);
        dataBuffer[1] = readBytes(5, 0);

        dataBuffer[2] = readBytes(8, 0);
        byte[] sizes = readBytes(8, 0);

        int totalBytes = 0;
        // Java bytes are signed, so size bytes above 127 add negatively, and the total is cut to
        // one byte when stored.
        for (int i = 0; i < sizes.length; i++) {
            totalBytes += sizes[i];
        }

        // the sum is used as the offset subtracted from the following bytes
        dataBuffer[3] = new byte[1];
        dataBuffer[3][0] = (byte) totalBytes;

        dataBuffer[4] = readBytes(22, dataBuffer[3][0]);
        dataBuffer[5] = readBytes(1, dataBuffer[3][0]);
        // number of entries
        dataBuffer[6] = readBytes(1, 0);

        if (closeAfterRead) {
            closeStream();
        }

        return dataBuffer;
    }

    public final byte[] readEntry(final int entryIndex) throws IOException {
        // Keeping the stream open lets entries be read straight after the header; the flag is
        // restored before the scan.
        closeAfterRead = false;
        final byte[][] tables = readTables();
        closeAfterRead = true;
        byte[] entry = null;

        for (int i = 0; i < tables[6][0]; i++) {
            final int id = readBytes(1, 0)[0];
            final byte[] pair = readBytes(2, 0);
            final int length = ByteDecoder.readShort(pair[0], pair[1]);

            if (id == entryIndex) {
                entry = readBytes(length, 0);
                break;
            }

            // Payloads of other ids are read and dropped to skip past them.
            readBytes(length, 0);
        }

        closeStream();
        return entry;
    }

   private void closeStream() {
        try {
            stream.close();
        } catch (IOException e) {
            stream = null;
        }
    }

    private byte[] readBytes(final int byteCount, final int offset) throws IOException {
        final byte[] result = new byte[byteCount];


        // With offset 0, the loop stops at end of stream and leaves the rest of the array zero.
        for (int i = 0, b = 0; i < byteCount && (b = stream.read() - offset) != -1; i++) {
            result[i] = (byte) b;
        }

        return result;
    }
}
