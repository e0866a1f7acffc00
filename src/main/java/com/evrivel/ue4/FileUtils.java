/*
 * Reads a whole file's text and parses it as an integer, falling back to a default on failure, and
 * copies one stream into another. Both methods fill a fixed-size buffer in a loop until read
 * returns no more bytes.
 */
package com.evrivel.ue4;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /**
     * The charset name is checked by ByteArrayOutputStream.toString; an unknown name throws an
     * IOException, which is caught, so the default is returned.
     */
    public static int readFileInt(File file, int bufferSize, String charsetName, int defaultVal) {
        // Falls back to defaultVal when the file can't be read or parsed.
        int result = defaultVal;
        FileInputStream fin = null;
        ByteArrayOutputStream bos = null;
        try {
            fin = new FileInputStream(file);
            bos = new ByteArrayOutputStream(bufferSize);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = fin.read(buffer);
            // read returns -1 at end of file, which ends the loop; the same happens with a
            // zero-length buffer.
            while (bytesRead > 0) {
                bos.write(buffer, 0, bytesRead);
                bytesRead = fin.read(buffer);
            }
            String s = bos.toString(charsetName);
            // The text must be the digits alone: "42" gives 42, but "42\n" or an empty file throws
            // and the default is returned.
            result = Integer.valueOf(s);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            Log.e("Utils", "File " + file.getName() + " was modified to invalid state");
        } finally {
            // Close failures are ignored so they cannot replace a result already computed.
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Closes both streams after a successful copy, so callers must not use them afterwards; the
     * output is flushed before it is closed.
     */
    public static void copyStream(InputStream fin, OutputStream fout) throws IOException {
        byte[] buffer = new byte[16384];
        int size = fin.read(buffer);
        while (size > 0) {
            fout.write(buffer, 0, size);
            size = fin.read(buffer);
        }
        fout.flush();
        fout.close();
        fin.close();
    }
}
