package com.selrarel.libopus;

import audio.PcmUtil;

/**
 * OPUS 编码的 native 接口：init / encode / release。
 */
public abstract class Opus {

    /**
     * 编码一帧 PCM → OPUS 数据。
     * @param pcm 原始PCM字节（任意长度），会被补齐到1920字节。
     */
    public static byte[] encode(byte[] pcm) {
        pcm = PcmUtil.padToFrame(pcm, 1920);
        short[] shorts = PcmUtil.toShortArray(pcm);
        return nativeEncode(shorts);
    }

    public static native void init();

    public static native byte[] nativeEncode(short[] pcm);

    public static native void release();

}
