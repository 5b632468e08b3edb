/*
 * Static file helpers: one checks whether a path exists, and the other copies the bytes of one
 * existing file over another existing file.
 */
package com.ralvenix.cocos2dx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtilsExtensions {

    public static boolean fileExistsAtPath(String filePath) {
        File file = new File(filePath);
        return  file.exists();
    }

    public static void copyFile(String fromPath, String toPath) {
        File from = new File(fromPath);
        File to = new File(toPath);

        // Copying happens only when both files already exist; a missing destination is not
        // created, and the call then does nothing.
        if (from.exists() && to.exists()) {

            InputStream in = null;
            OutputStream out = null;

            try {
                in = new FileInputStream(from);
                // Opening the output stream truncates the existing destination, so its old
                // contents are replaced rather than appended to.
                out = new FileOutputStream(to);

                byte[] buffer = new byte[1024];
                int read;
                // Each pass reads up to 1024 bytes and writes exactly the count read; read returns
                // -1 at end of file, which ends the loop.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }

            }  catch (IOException e) {
                e.printStackTrace();

            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {}
                }

                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {}
                }
            }
        }
    }
}
