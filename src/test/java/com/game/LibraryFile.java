package com.game;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a library resource /com/h/AH whose key is 0, so its header hides nothing: the header
 * tables, then entries of string tables in encoding 1. Tests write it into target/test-classes,
 * on their class path, and remove it when done.
 */
public final class LibraryFile {

    public static File write(File root, String[][] entries) throws IOException {
        File file = new File(root, "com/h/AH");
        file.getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.write(new byte[4 + 5 + 8 + 8 + 22 + 1]);
        out.writeByte(entries.length);
        for (int id = 0; id < entries.length; id++) {
            byte[] table = table(entries[id]);
            out.writeByte(id);
            out.writeShort(table.length);
            out.write(table);
        }
        out.close();
        return file;
    }

    public static byte[] table(String[] strings) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(strings.length);
        for (int i = 0; i < strings.length; i++) {
            out.writeShort(strings[i].length());
            out.write(strings[i].getBytes("ISO-8859-1"));
        }
        return bytes.toByteArray();
    }

    public static void remove(File root) {
        new File(root, "com/h/AH").delete();
        new File(root, "com/h").delete();
    }
}
