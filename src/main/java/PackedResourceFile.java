/*
 * Reads entries out of one packed resource file whose header is an int count followed by that many
 * offsets. The constructor loads the offset table; after that, openEntry and loadImage either read
 * one entry straight from the resource or, once preload has filled data, slice it from memory.
 * Entry i spans offsets[i] up to offsets[i + 1].
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Pack class to unpack set of files from a larger archive.
 */
public final class PackedResourceFile {

    private int index;
    private String fileName;
    private int[] offsets;
    private byte[] data = null;

    public PackedResourceFile(String file, int i) {
        fileName = file;
        index = i;
        loadOffsets(this);
    }

    private static void loadOffsets(PackedResourceFile resourceFile) {
        try {
            byte[] buffer = new byte[1];
            DataInputStream is = new DataInputStream(buffer.getClass().getResourceAsStream(resourceFile.fileName));
            int length = is.readInt();
            resourceFile.offsets = new int[length];
            // Stored offsets are relative to the data after the header, so they are shifted by 4
            // bytes for the count plus 4 per offset; with 3 offsets, a stored 0 becomes 16.
            int dataStart = length * 4 + 4;
            for (int i = 0; i < length; i++) {
                int offset = is.readInt();
                resourceFile.offsets[i] = offset + dataStart;
            }
            is.close();
        } catch (Exception ex) {
            System.out.println("getFileTable error: " + ex.toString());
        }
    }

    public static InputStream openEntry(PackedResourceFile resourceFile, int i) {

        if (resourceFile.data == null) {
            byte[] fileInBiggerFile = readEntryBytes(resourceFile, i);
            ByteArrayInputStream bs = new ByteArrayInputStream(fileInBiggerFile);
            return bs;
        } else
        {
            // The preloaded array holds the file from its first byte, so the absolute offsets
            // index it directly; entry i needs i + 1 to lie within the table.
            int fileLength = resourceFile.offsets[i + 1] - resourceFile.offsets[i];
            int offset = resourceFile.offsets[i];
            ByteArrayInputStream bs = new ByteArrayInputStream(resourceFile.data, offset, fileLength);
            return bs;
        }
    }

    public static void preload(PackedResourceFile resourceFile) {
        if (resourceFile.data == null) {
            byte[] buffer = new byte[1];
            try {
                DataInputStream dis = new DataInputStream(buffer.getClass().getResourceAsStream(resourceFile.fileName));
                // Only the first offsets[index] bytes are kept, so the index passed to the
                // constructor decides how much of the file is held in memory.
                resourceFile.data = new byte[resourceFile.offsets[resourceFile.index]];
                dis.readFully(resourceFile.data);
                dis.close();
            } catch (Exception e) {
                System.out.println("BFS preload_files error: " + e.toString());
            }
        }
    }

    private static byte[] readEntryBytes(PackedResourceFile resourceFile, int fileIndex) {

        byte[] fileData = null;
        try {
            // Each call opens a new stream and skips to the entry, so without preload every read
            // starts again from the beginning of the resource.
            DataInputStream dis = new DataInputStream(new byte[1].getClass().getResourceAsStream(resourceFile.fileName));
            int byteSize = resourceFile.offsets[fileIndex + 1] - resourceFile.offsets[fileIndex];
            int byteOffset = resourceFile.offsets[fileIndex];
            fileData = new byte[byteSize];
            dis.skipBytes(byteOffset);
            dis.readFully(fileData);
            dis.close();
        } catch (Exception ex) {
            System.out.println("BFS getFileInBigFile error: " + ex.toString());
        }
        return fileData;
    }

    public static Image loadImage(PackedResourceFile resourceFile, int fileIndex) {
        Image img = null;
        try {
            if (resourceFile.data == null) {
                byte[] fileBuffer = readEntryBytes(resourceFile, fileIndex);
                img = Image.createImage(fileBuffer, 0, fileBuffer.length);
            } else {
                int fileLength = resourceFile.offsets[fileIndex + 1] - resourceFile.offsets[fileIndex];
                int fileOffset = resourceFile.offsets[fileIndex];
                img = Image.createImage(resourceFile.data, fileOffset, fileLength);
            }

        } catch (Exception e) {
        }
        // Any failure, including a null entry buffer, leaves img null, and nothing is printed.
        return img;
    }
}
