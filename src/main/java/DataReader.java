/*
 * Reads game resources from packed files. loadResource reads the index table once into static
 * fields, and must run first: with totalSize 0 no entry is found and nothing is read. Each
 * constructor call scans the table for a type and id, works out the entry's offset inside its
 * "/Res<pack>.pak" file and copies its bytes into data. The read methods then consume data from
 * pos: single bytes, little-endian ints, CR-terminated byte lines and UTF-16LE lines.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class DataReader {
    public byte[] data;
    public int size;
    public int pos;

    public static int totalSize;
    /**
     * Six bytes per entry: byte 1 the pack number, byte 2 the type, byte 3 the id and bytes 4–5
     * the size, low byte first.
     */
    public static byte[] resourceData;

    public DataReader() {
    }

    // Загружает метаданные из ресурсов
    public static void loadResource() {
        try {
            InputStream reader = new DataReader().getClass().getResourceAsStream("/Res.ifo");
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[128];
            int bytesRead;
            // Copies the whole table in 128-byte chunks until the stream ends.
            while ((bytesRead = reader.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
            }
            bos.close();
            reader.close();
            resourceData = bos.toByteArray();
            totalSize = resourceData.length;
            reader = null;
            System.gc();
        } catch(IOException e) {
        }
    }

    // Конструктор с типом и ID ресурса
    public DataReader(int id, int type) {
        int offset = 0;
        int pack = 0;
        int entryType = -1;
        int entryId = 0;
        int previousPack = 0;

        // Ищем запись ресурса в таблице и его смещение внутри пак-файла
        if (totalSize > 0) {
            for (int i = 0; i < totalSize / 6; i++) {
                pack = resourceData[i * 6 + 1] & 0xFF;
                entryType = resourceData[i * 6 + 2] & 0xFF;
                entryId = resourceData[i * 6 + 3] & 0xFF;
                // Example: size bytes 0x10 and 0x02 give 16 + 512 = 528.
                int entrySize = (resourceData[i * 6 + 4] & 0xFF) + ((resourceData[i * 6 + 5] & 0xFF) << 8);

                // Offsets restart at 0 for each pack, so one pack's entries must sit together in
                // the table.
                if (previousPack != pack) {
                    previousPack = pack;
                    offset = 0;
                }

                if (entryType == type && entryId == id) {
                    size = entrySize;
                    break;
                } else {
                    // Each entry is followed by one extra byte in the pack, so the next entry
                    // starts size + 1 bytes later.
                    offset += entrySize;
                    offset++;
                }
            }

            if (size > 0) {
                data = new byte[size];
            }
        }

        try {
            // For example, pack 3 opens "/Res3.pak".
            String fileName = "/Res" + pack + ".pak";
            InputStream reader = this.getClass().getResourceAsStream(fileName);
            // skip may skip fewer bytes than asked, so it is repeated until the offset is reached
            // or nothing more can be skipped.
            long skipped;
            while (offset > 0 && (skipped = reader.skip(offset)) > 0) {
                offset -= skipped;
            }
            for (int i = 0; i < size; i++) {
                data[i] = (byte) reader.read();
            }
            reader.close();
            System.gc();
        } catch(IOException ex) {
        }

        pos = 0;
    }

    public final void clear() {
        pos = 0;
        data = null;
        size = 0;
    }

    public final void rewind() {
        pos = 0;
    }

    public final Image toImage() {
        return Image.createImage(data, 0, size);
    }

    public final int getSize() {
        return size;
    }

    public final byte readByte() {
        byte b = data[pos];
        pos++;
        return b;
    }

    // 4-byte little-endian int
    public final int readInt() {
        int v = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8) + ((data[pos + 2] & 0xFF) << 16)
                + ((data[pos + 3] & 0xFF) << 24);
        pos += 4;
        return v;
    }

    public final int readUnsignedByte() {
        int b = data[pos] & 0xFF;
        pos++;
        return b;
    }

    public final byte[] readBytes(int length) {
        byte[] result = new byte[length];
        for (int i = pos; i < pos + length; i++) {
            result[i - pos] = data[i];
        }
        pos += length;
        return result;
    }

    /**
     * Stops at byte 13 (CR) or the end of the data and steps past the line plus one terminator
     * byte.
     */
    public final byte[] readLine() {
        int lineLength = 0;
        for (int i = pos; i < size; i++) {
            if (data[i] == 13) {
                break;
            }
            lineLength++;
        }

        byte[] line = new byte[lineLength];
        for (int i = 0; i < lineLength; i++) {
            line[i] = data[pos + i];
        }

        pos += lineLength + 1;
        return line;
    }

    /**
     * Same as readLine but steps over a two-byte terminator such as CR LF.
     */
    public final byte[] readLineSkip2() {
        int lineLength = 0;
        for (int i = pos; i < size; i++) {
            if (data[i] == 13) {
                break;
            }
            lineLength++;
        }

        byte[] line = new byte[lineLength];
        for (int i = 0; i < lineLength; i++) {
            line[i] = data[pos + i];
        }

        pos += lineLength + 2;
        return line;
    }

    // Строка UTF-16LE до пары байт 13, 0
    public final char[] readString() {
        int lineLength = 0;
        // Length counts bytes up to the pair 13, 0, the UTF-16LE carriage return.
        for (int i = pos; i < size && (data[i] != 13 || data[i + 1] != 0); i++) {
            lineLength++;
        }

        char[] line = new char[lineLength >> 1];
        for (int i = 0; i < line.length << 1; i += 2) {
            line[i >> 1] = (char) ((data[pos + i] & 0xFF) + ((data[pos + i + 1] & 0xFF) << 8));
        }

        // Skips the line and four terminator bytes; bytes 41 00 42 00 0D 00 0A 00 give "AB" and
        // move pos by 8.
        pos += lineLength + 4;
        return line;
    }
}
