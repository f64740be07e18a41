/*
 * Reads a whole text file into one string, and appends a string to a file after creating any
 * missing parent directories. Both methods catch and print every exception instead of throwing it.
 * A caller therefore sees failure only as a null result from readFile or a false result from
 * save2File.
 */
package com.avoscloud.leanchatlib.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileHelper {

    /**
     * 读取文件内容返回字符串
     */
    public static String readFile(final File aFile) {
        // A null or missing file returns null without opening anything. The same null comes back
        // if reading throws, because result is only assigned after the loop finishes.
        if (null == aFile || !aFile.exists()) {
            return null;
        }
        String result = null;
        FileReader fReader = null;
        BufferedReader bReader = null;
        try {
            fReader = new FileReader(aFile);
            bReader = new BufferedReader(fReader);
            StringBuilder sBuilder = new StringBuilder();
            String tempText = null;

            // readLine strips line terminators and nothing adds them back, so a file holding
            // "a\nb" yields "ab". FileReader decodes with the platform default charset.
            while (null != (tempText = bReader.readLine())) {
                sBuilder.append(tempText);
            }

            result = sBuilder.toString();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing the BufferedReader also closes the FileReader it wraps, so only the
                // outer reader is closed here.
                if (null != bReader) {
                    bReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Appends content to the file at mFilePath. Null or empty content or path returns false
     * without touching the disk.
     */
    public static boolean save2File(String content, String mFilePath) {
        if (null == content || content.length() == 0 || null == mFilePath
                || mFilePath.length() == 0) {
            return false;
        }

        RandomAccessFile out = null;
        boolean written = false;

        try {

            File file = new File(mFilePath);
            File parentFile = file.getParentFile();
            boolean canWrite = true;
            // mkdirs is only tried when the parent is missing. If it fails, nothing is opened and
            // the method returns false.
            if (parentFile != null && !parentFile.exists()) {
                canWrite = parentFile.mkdirs();
            }
            if (canWrite) {

                // Mode "rw" creates the file when it is absent and keeps any existing bytes, which
                // the seek below relies on.
                out = new RandomAccessFile(mFilePath, "rw");

                // append to the end of the file
                out.seek(out.length());

                // Encodes with the platform default charset, the same charset readFile uses to
                // decode on that device.
                out.write(content.getBytes());
                written = true;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // True means the content was written. It stays false when the parent directories could not
        // be created or opening, seeking or writing threw.
        if (written) {
            return true;
        } else {
            return false;
        }

    }

}
