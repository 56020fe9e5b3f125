/*
 * Exercises the library helpers against a resource written by LibraryFile: ResourceReader's header
 * and entry lookup, StringTable, ByteDecoder's string and short decoding, and
 * DeviceInfo.extractBetween. The resource is written once before all tests and removed afterwards.
 */
package com.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The library's helpers as a caller uses them: the resource reader, string tables, the byte
 * decoder and DeviceInfo.
 */
public class LibraryTest {
    private static final File ROOT = new File("target/test-classes");

    @BeforeClass
    public static void writeLibrary() throws Exception {
        LibraryFile.write(ROOT, new String[][] { { "a", "b" }, { "", "store" }, { "x", "y", "z" } });
    }

    @AfterClass
    public static void removeLibrary() {
        LibraryFile.remove(ROOT);
    }

    @Test
    public void readerFindsEachEntryAndTheHeader() throws Exception {
        byte[][] tables = new ResourceReader().readTables();
        // The seven arrays line up with LibraryFile's header blocks of 4, 5, 8, 8, 22 and 1 bytes,
        // followed by the entry-count byte. That is why tables[4] has 22 bytes and tables[6][0] is
        // 3.
        assertEquals(7, tables.length);
        assertEquals(22, tables[4].length);
        assertEquals("key 0", 0, tables[3][0]);
        assertEquals("entries", 3, tables[6][0]);
        assertArrayEquals(LibraryFile.table(new String[] { "x", "y", "z" }), new ResourceReader().readEntry(2));
        // Only ids 0 to 2 were written, so id 5 is not found.
        assertNull("no such entry", new ResourceReader().readEntry(5));
    }

    @Test
    public void stringTableReadsItsStringsAndGivesEmptyOutOfRange() throws Exception {
        StringTable table = new StringTable(LibraryFile.table(new String[] { "caf\u00e9", "one", "/" }));
        assertEquals("caf\u00e9", table.getString(0));
        // A one-character "/" at index 2 is expanded to "/Hbg.png"; the empty string at index 2 on
        // the next line stays empty.
        assertEquals("a one-char entry 2 is the background", "/Hbg.png", table.getString(2));
        assertEquals("", table.getString(3));
        assertEquals("", new StringTable(LibraryFile.table(new String[] { "a", "b", "" })).getString(2));
        // Bytes trace as count 1, length 1, then the pair 0x01 0x42 read as the single char
        // 0x0142.
        assertEquals("two-byte strings", "\u0142", String.valueOf(
                new ByteDecoder().readStrings(new byte[] { 0, 1, 0, 1, 0x01, 0x42 }, 0)[0]));
    }

    @Test
    public void shortsAreBigEndianAndUnsigned() {
        // 0x01 * 256 + 0x2C = 300; the pair 0xFF 0xFF gives 65535, not -1, because the result is
        // unsigned.
        assertEquals(300, ByteDecoder.readShort((byte) 0x01, (byte) 0x2C));
        assertEquals(65535, ByteDecoder.readShort((byte) 0xFF, (byte) 0xFF));
    }

    @Test
    public void extractBetweenTakesTheTextAfterLeft() {
        assertEquals("1", DeviceInfo.extractBetween("a=1;b", "a=", ";"));
        // With no right marker, everything after the left marker is returned; a missing left
        // marker or a null source gives "".
        assertEquals("1;b", DeviceInfo.extractBetween("a=1;b", "a=", "#"));
        assertEquals("", DeviceInfo.extractBetween("a=1;b", "c=", ";"));
        assertEquals("", DeviceInfo.extractBetween(null, "c=", ";"));
    }
}
