package app.speech.channel;

/**
 * 语音评测事件监听器接口
 * 用于接收评测过程中的各种事件回调
 */
public interface SpeechEvalListener {

    /**
     * 实时结果回调
     * @param result 实时评测结果
     */
    void onRealtimeResult(String result);

    /**
     * 最后的音频已发出回调
     */
    void onStopSending();

    /**
     * 评测结果回调
     * @param result 评测结果
     * @param online 是否为在线评测的结果
     */
    void onResult(String result, boolean online);

    /**
     * 警告回调
     * @param taskId 任务ID
     * @param code 警告码
     * @param msg 警告信息
     */
    void onWarning(String taskId, String code, String msg);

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
     * 录音文件已保存回调
     * @param path 录音文件路径
     */
    void onSaveAudioFile(String path);

    /**
     * 引擎初始化结果回调
     * @param code 状态码
     * @param msg 状态信息
     */
    void onInitState(String code, String msg);

    /**
     * 评测错误回调
     * @param taskId 任务ID
     * @param code 错误码
     * @param msg 错误信息
     */
    void onError(String taskId, String code, String msg);

    /**
     * 评测任务开始回调
     * @param taskId 任务ID
     */
    void onWsStart(String taskId);

    /**
     * 开始接收音频回调
     */
    void onStartRecording();
}
