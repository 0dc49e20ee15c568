/*
 * Reads a whole text file into one string, giving empty or partial text on error.
 */
package es.cyrelin.net;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {

    private static final String tag = FileUtils.class.getSimpleName();

    public static String readFile(String filename) {
        String line = null;
        StringBuilder builder = new StringBuilder();
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(filename, "r");
            // RandomAccessFile.readLine maps each byte to one char, and the loop appends '\n'
            // after every line.
            while ( (line = file.readLine()) != null ) {
                builder.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.toString();
    }
}
