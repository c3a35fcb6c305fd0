/*
 * Saves and loads one binary record in the app's private file storage. A write session fills a
 * fresh buffer after four reserved header bytes with big-endian ints, bytes and booleans. close
 * then stamps a CRC of the payload into the header, scrambles the buffer with a device-dependent
 * keystream and writes position bytes. A read session loads the file, unscrambles it and checks
 * the stored CRC, after which fields must be read back in the order they were written. open must
 * come before any read or write.
 */
package velnerel.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.provider.Settings;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

public final class RecordStore {
    String fileName;
    private FileInputStream inStream;
    private FileOutputStream outStream;
    /**
     * Set by open to the payload room: capacity minus the header when writing, file length minus
     * the header when reading. The read and write methods never update it.
     */
    public int remaining;
    private int crcKey = 0xffffffff;
    private int seed = 20110420;
    /**
     * Fixed size of the write buffer. Callers must keep their total writes within capacity - 4
     * bytes, because the write methods do no bounds check.
     */
    public int capacity = 4096;
    private int position = 0;
    private boolean writing = false;
    // the first 4 bytes hold the CRC of the rest of the record
    byte[] buffer = null;
    /**
     * Refilled from the fixed seed on every encrypt and decrypt, so both directions see the same
     * 256 bytes.
     */
    byte keyStream[] = new byte[256];

    /**
     * The bytes of this ID choose which keystream byte scrambles each buffer position, so a file
     * is unscrambled correctly only with the same ID.
     */
    private byte deviceId[];

    private int crcTable[] = null;

    /**
     * Shared by all instances. At 0 the CRC register starts at all ones, and below 2 no scrambling
     * is done.
     */
    public static int version = 2;

    static Random random = new Random();

    public RecordStore() {
        
        if (RecordStore.version > 0) {
            crcKey = 0x6B637566;
        } else {
            crcKey = 0xffffffff;
        }

        seed = 20110420;

        String androidId = Settings.System.getString(GameCanvas.appContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        deviceId = androidId.getBytes();
    }

    public final static void deleteRecord(String fileName) {
        ContextWrapper cw = new ContextWrapper(GameCanvas.appContext);
        try {
            cw.deleteFile(fileName);
        } catch (Exception e) {
        }
    }

    /**
     * Stores i big-endian, so 0x01020304 becomes bytes 01 02 03 04 at pos..pos+3.
     */
    private static void putInt(byte buf[], int pos, int i) {
        buf[pos + 3] = (byte) (i & 0xff);
        buf[pos + 2] = (byte) (i >> 8 & 0xff);
        buf[pos + 1] = (byte) (i >> 16 & 0xff);
        buf[pos + 0] = (byte) (i >> 24 & 0xff);
    }

    /**
     * This is a table-driven reflected CRC-32 over size bytes starting at buf[4], which skips the
     * header. crc is the starting register, and the result is inverted. With a start value of
     * 0xffffffff it matches the standard CRC-32 of the payload.
     */
    private int crc32(byte buf[], int size, int crc) {
        int i, j;
        int v;

        if (crcTable == null) {
            crcTable = new int[256];

            for (i = 0; i < 256; i++) {
                v = i;

                for (j = 0; j < 8; j++) {
                    if ((v & 0x1) == 1) {
                        v = v >>> 0x1 ^ 0xEDB88320;
                    } else {
                        v = v >>> 0x1;
                    }
                }

                crcTable[i] = v;
            }
        }

        int c = crc;

        for (i = 0; i < size; i++) {
            // The & 0xFF masks the sign-extended byte so the table index stays between 0 and 255.
            c = crcTable[(c ^ buf[i + 4]) & 0xFF] ^ c >>> 8;
        }
        return ~c;
    }

    private void decrypt() {
        int i;

        if (RecordStore.version < 2) {
            return;
        }

        // Re-seeding the shared Random makes keyStream the same no matter what else has drawn from
        // it.
        random.setSeed(seed);
        random.nextBytes(keyStream);

        int num = deviceId.length;
        int val = 0;

        // val is a running sum of the signed ID bytes, masked to pick a keystream byte.
        // Subtracting that byte here undoes encrypt's addition, since byte arithmetic wraps modulo
        // 256.
        for (i = 0; i < buffer.length; i++) {

            val += deviceId[i % num];
            buffer[i] -= keyStream[val & 0xff];
        }
    }

    private void encrypt() {
        int i;

        if (RecordStore.version < 2) {
            return;
        }

        random.setSeed(seed);
        random.nextBytes(keyStream);

        int num = deviceId.length;
        int val = 0;

        // The whole buffer is scrambled, including the header and any unused tail, but close
        // writes only position bytes.
        for (i = 0; i < buffer.length; i++) {

            val += deviceId[i % num];
            buffer[i] += keyStream[val & 0xff];
        }
    }

    /**
     * Ends either session. The CRC is computed before scrambling, which is why open unscrambles
     * before checking it. Exceptions are logged and not rethrown.
     */
    public final void close() {
        try {
            if (writing) {
                ContextWrapper cw = new ContextWrapper(GameCanvas.appContext);
                outStream = cw.openFileOutput(fileName, Context.MODE_PRIVATE);
                putInt(buffer, 0, crc32(buffer, position - 4, crcKey));
                encrypt();
                outStream.write(buffer, 0, position);
                outStream.close();
                outStream = null;
                buffer = null;
            }

            if (inStream != null) {
                inStream.close();
                inStream = null;
                buffer = null;
            }
        } catch (Exception e) {
            Log.d("RMS", "RMS.close():" + e.toString());
        }
    }

    public final void writeByte(byte b) {
        buffer[position++] = b;
    }

    public final void writeInt(int i) {
        putInt(buffer, position, i);
        position += 4;
    }

    /**
     * Booleans take four bytes, stored as the int 1 or 0.
     */
    public final void writeBoolean(boolean b) {
        writeInt(b ? 1 : 0);
    }

    public final boolean open(String openFileName, boolean isWrite) {
        position = 0;
        boolean result = true;

        writing = isWrite;
        inStream = null;
        outStream = null;
        fileName = openFileName;

        ContextWrapper cw = new ContextWrapper(GameCanvas.appContext);

        // A write session only allocates memory, and no file is touched until close.
        if (isWrite) {
            try {
                buffer = new byte[capacity];
                position = 4;
                remaining = capacity - position;
                return result;
            } catch (Exception e) {
                Log.d("RMS", "RMS.open():" + e.toString());
                result = false;
                return result;
            }
        } else {
            try {
                inStream = cw.openFileInput(openFileName);
                // The file size is taken from available() and filled by one read call.
                buffer = new byte[inStream.available()];
                inStream.read(buffer);
            } catch (Exception e) {
                return false;
            }

            try {
                remaining = buffer.length - 4;
                decrypt();
                // readInt at position 0 reads the stored CRC and leaves position at 4, the first
                // payload byte. A mismatch, or any exception such as a file shorter than four
                // bytes, closes the session and returns false.
                if (readInt() != crc32(buffer, buffer.length - 4, crcKey)) {
                    close();
                    result = false;
                }

                return result;
            } catch (Exception e) {
                Log.d("RMS", "RMS.open():" + e.toString());
                close();
                result = false;
                return result;
            }
        }
    }

    public final boolean readBoolean() {
        // Only the stored int 1 reads as true.
        return readInt() == 1;
    }

    public final byte readByte() {
        return buffer[position++];
    }

    public final int readInt() {
        int r = ((buffer[position] & 0xFF) << 24)
                + ((buffer[position + 1] & 0xFF) << 16)
                + ((buffer[position + 2] & 0xFF) << 8)
                + (buffer[position + 3] & 0xFF);

        position += 4;

        return r;
    }
}
