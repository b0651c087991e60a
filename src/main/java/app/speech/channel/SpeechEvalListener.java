package app.speech.channel;

/**
 * 语音评测事件监听器接口
 * 用于接收评测过程中的各种事件回调
 */
public interface SpeechEvalListener {

    /**
     * 评测错误回调
     * @param errorMsg 错误信息
     */
    void onError(String errorMsg);

    /**
     * 评测开始回调
     */
    void onRecordStart();

    /**
     * 评测结果回调
     * @param result 评测结果
     * @param isFinal 是否为最终结果
     */
    void onResult(String result, boolean isFinal);

    /**
     * 评分回调
     * @param score 总分
     * @param detail 评分详情
     * @param extra 额外信息
     */
    void onScore(String score, String detail, String extra);

    /**
     * 音频数据回调
     * @param audioData 音频数据
     */
    void onAudioData(byte[] audioData);

    /**
     * 音量回调
     * @param volume 音量
     */
    void onVolume(double volume);

    /**
     * 评测进度回调
     * @param progress 评测进度
     */
    void onProgress(String progress);

    /**
     * 句子评测结果回调
     * @param sentenceId 句子ID
     * @param result 评测结果
     */
    void onSentenceResult(String sentenceId, String result);

    /**
     * 单词评测结果回调
     * @param sentenceId 句子ID
     * @param wordId 单词ID
     * @param result 评测结果
     */
    void onWordResult(String sentenceId, String wordId, String result);

    /**
     * 评测完成回调
     * @param result 评测结果
     */
    void onFinish(String result);

    /**
     * 评测停止回调
     */
    void onStop();
}
