/*
 * Opens, reads and closes text files by path, printing each IOException and returning null instead
 * of throwing.
 */
package com.selrarel.speech_eval_sdk;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

abstract class ReaderUtils {
    static void closeReader(BufferedReader bufferedReader) {
        if (bufferedReader == null) {
            return;
        }
        try {
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file cannot be opened; the caller owns the reader and releases it with
     * closeReader, which accepts null.
     */
    static BufferedReader openReader(String path) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return br;
    }

    /**
     * Returns null both on an I/O error and for an empty file, and try-with-resources closes the
     * reader; bytes are decoded with the platform default charset.
     */
    static String readFirstLine(String path) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path)))) {
            return br.readLine();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
