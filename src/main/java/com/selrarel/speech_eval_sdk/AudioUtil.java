/*
 * Writes and reads the RIFF/WAVE framing around raw PCM audio. createWavFile opens a file with a
 * 44-byte header for 16 kHz mono 16-bit PCM whose size fields are zero, the caller appends
 * samples, and fixWavHeader then fills in the sizes and closes the file. stripWavHeader goes the
 * other way on a stream of byte chunks, returning only the bytes after the data chunk header. It
 * holds back incomplete headers in one static buffer shared by every caller.
 */
package com.selrarel.speech_eval_sdk;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class AudioUtil {

    /**
     * Deletes an existing file, or creates missing parent directories, then returns the file
     * positioned after the header so audio can be appended. RandomAccessFile writes big-endian, so
     * each numeric field is byte-reversed to get the little-endian WAV layout.
     */
    static RandomAccessFile createWavFile(String path) throws IOException {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        } else {
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
        }
        RandomAccessFile af = new RandomAccessFile(file, "rw");
        af.writeBytes("RIFF");
        af.writeInt(0);
        af.writeBytes("WAVE");
        af.writeBytes("fmt ");
        af.writeInt(Integer.reverseBytes(16));
        af.writeShort(Short.reverseBytes((short)1));
        af.writeShort(Short.reverseBytes((short)1));
        // The byte rate that follows is 16000 samples × 1 channel × 2 bytes = 32000, and the block
        // align is 2 bytes per frame.
        af.writeInt(Integer.reverseBytes(16000));
        af.writeInt(Integer.reverseBytes(32000));
        af.writeShort(Short.reverseBytes((short)2));
        af.writeShort(Short.reverseBytes((short)16));
        af.writeBytes("data");
        af.writeInt(0);
        return af;
    }

    /**
     * Both sizes come from the current length. For one second of audio the file is 32044 bytes,
     * giving 32036 at offset 4 and 32000 at offset 40. The file is closed even if a write fails.
     */
    static void fixWavHeader(RandomAccessFile af) throws IOException {
        try {
            af.seek(4);
            af.writeInt(Integer.reverseBytes((int)(af.length() - 8)));
            af.seek(40);
            af.writeInt(Integer.reverseBytes((int)(af.length() - 44)));
        } finally {
            af.close();
        }

    }

    private static byte[] pendingBytes;

    private static boolean isWavHeader(byte[] data) {
        if (data == null || data.length < 12) return false;
        if (!"RIFF".equals(readChunkId(data, 0))) return false;
        if (!"WAVE".equals(readChunkId(data, 8))) return false;
        return true;
    }

    /**
     * The 0xFF masks stop negative bytes from sign-extending. Returns 0 instead of throwing when
     * fewer than four bytes remain.
     */
    private static int readIntLE(byte[] data, int offset) {
        if (offset + 4 > data.length) return 0;
        return (data[offset + 3] & 0xFF) << 24
                | (data[offset + 2] & 0xFF) << 16
                | (data[offset + 1] & 0xFF) << 8
                | (data[offset] & 0xFF);
    }

    private static String readChunkId(byte[] data, int offset) {
        if (offset + 4 > data.length) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            sb.append((char) data[offset + i]);
        }
        return sb.toString();
    }

    public static byte[] stripWavHeader(byte[] input) {
        byte[] data = input;

        if (pendingBytes != null) {
            byte[] merged = new byte[data.length + pendingBytes.length];
            System.arraycopy(pendingBytes, 0, merged, 0, pendingBytes.length);
            System.arraycopy(data, 0, merged, pendingBytes.length, data.length);
            data = merged;
        }

        if (!isWavHeader(data)) return data;

        // For a plain 44-byte header, the fmt chunk at 12 has size 16, so the next id is read at
        // 36 and the audio starts at 44.
        int pos = 12;
        while (pos + 8 <= data.length) {
            String chunkId = readChunkId(data, pos);
            pos += 4;
            int chunkSize = readIntLE(data, pos);
            pos += 4;

            if (pos > data.length) break;

            if ("data".equals(chunkId)) {
                // 等待整个 data 块到达后再返回
                if (pos + chunkSize > data.length) break;
                int audioSize = data.length - pos;
                byte[] audioData = new byte[audioSize];
                System.arraycopy(data, pos, audioData, 0, audioSize);
                pendingBytes = null;
                return audioData;
            }

            pos += chunkSize;
            if (pos > data.length) break;
        }

        // No complete data chunk yet, so all merged bytes are kept for the next call and an empty
        // array is returned.
        pendingBytes = new byte[data.length];
        System.arraycopy(data, 0, pendingBytes, 0, data.length);
        return new byte[0];
    }

}
