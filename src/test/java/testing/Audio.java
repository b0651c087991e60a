/*
 * Builds test audio: tone gives raw little-endian 16-bit samples of a 440 Hz sine at 16 kHz, and
 * wav prefixes any PCM with a 44-byte RIFF header declaring 16 kHz mono 16-bit, with its fields
 * little-endian.
 */
package testing;

import java.io.ByteArrayOutputStream;

/** 16 kHz mono 16-bit PCM test audio. */
public final class Audio {
    private Audio() {
    }

    public static byte[] tone(int ms, int amplitude) {
        // 32 bytes per ms (16 samples of 2 bytes): 100 ms gives 3200 bytes.
        byte[] pcm = new byte[ms * 32];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    public static byte[] wav(byte[] pcm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        // Counts the 36 header bytes after this field plus the PCM.
        le(out, 36 + pcm.length);
        out.writeBytes("WAVEfmt ".getBytes());
        le(out, 16);
        le16(out, 1);
        le16(out, 1);
        le(out, 16000);
        le(out, 32000);
        le16(out, 2);
        le16(out, 16);
        out.writeBytes("data".getBytes());
        le(out, pcm.length);
        out.writeBytes(pcm);
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v) {
        le16(out, v & 0xFFFF);
        le16(out, v >>> 16);
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }
}
