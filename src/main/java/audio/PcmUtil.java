/*
 * Converts 16-bit little-endian PCM bytes into zero-padded frames and into signed samples.
 */
package audio;

/**
 * 16位小端PCM数据的转换工具。
 */
public abstract class PcmUtil {

    /** 不足一帧时末尾补0到帧长，够长时原样返回 */
    public static byte[] padToFrame(byte[] pcm, int frameSize) {
        if (pcm.length >= frameSize) return pcm;
        byte[] frame = new byte[frameSize];
        System.arraycopy(pcm, 0, frame, 0, pcm.length);
        return frame;
    }

    /** 每两个字节（小端）转为一个采样 */
    public static short[] toShortArray(byte[] pcm) {
        short[] samples = new short[pcm.length / 2];
        for (int i = 0; i < samples.length; i++) {
            // The low byte is masked so its sign is not spread: 0x34,0x12 gives 0x1234 and
            // 0xFF,0xFF gives -1; an odd trailing byte is dropped.
            samples[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
        }
        return samples;
    }
}
