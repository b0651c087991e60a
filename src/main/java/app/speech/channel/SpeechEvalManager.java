package app.speech.channel;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.selrarel.speech_eval_sdk.SpeechEval;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音评测管理类，单例模式，封装SpeechEval的调用接口
 */
public class SpeechEvalManager implements SpeechEval.EvalCallback {
    /**
     * Written once inside the locked block and read without the lock in getInstance, so it must
     * stay volatile. Otherwise another thread could see a partly built manager.
     */
    private static volatile SpeechEvalManager instance;
    private SpeechEval engine;
    private SpeechEvalListener listener;
    private static Context appContext;
    private SpeechEvalManager(Context context) {
        // This context is kept statically and reused by startEvaluation to rebuild the engine
        // after release(). Because the constructor runs only once, later getInstance calls never
        // replace it.
        appContext = context;
        engine = SpeechEval.getInstance(context);
    }

    /**
     * 获取单例实例
     * @param context 应用上下文
     * @return SpeechEvalManager实例
     */
    public static SpeechEvalManager getInstance(Context context) {
        // The first check skips the lock once the instance exists. The second check, under the
        // lock, stops two racing first calls from each building a manager. The context passed on
        // any later call is ignored.
        if (instance == null) {
            synchronized (SpeechEvalManager.class) {
                if (instance == null) {
                    instance = new SpeechEvalManager(context);
                }
            }
        }
        return instance;
    }

    // ================= 参数设置 =================
    /**
     * 设置语言类型，未知的值不做处理
     * @param language 语言类型，如 "enUS"/"zhHans"/"jaJP"
     */
    public void setLanguage(String language) {
        if (engine == null) return;
        // Matching is exact and case-sensitive. Null or any other string leaves the engine's
        // current language unchanged.
        if ("enUS".equals(language)) {
            engine.setLanguage(SpeechEval.Language.enUS);
        } else if ("zhHans".equals(language)) {
            engine.setLanguage(SpeechEval.Language.zhHans);
        } else if ("jaJP".equals(language)) {
            engine.setLanguage(SpeechEval.Language.jaJP);
        }
    }

    /**
     * 设置评测事件监听器
     * @param newListener 事件监听器实例
     */
    public void setListener(SpeechEvalListener newListener) {
        this.listener = newListener;
    }
    /**
     * 设置识别超时时长
     * @param sec 超时时长
     */
    public void setTimeout(int sec) { if (engine != null) engine.setTimeout(sec); }
    /**
     * 设置暂停时长
     * @param sec 暂停时长
     */
    public void setPauseTime(int sec) { if (engine != null) engine.setPauseTime(sec); }
    /**
     * 设置评测等级
     * @param level 评测等级
     */
    public void setLevel(int level) { if (engine != null) engine.setLevel(level); }
    /**
     * 设置采样率
     * @param samplingRate 采样率
     */
    public void setSamplingRate(int samplingRate) { if (engine != null) engine.setSamplingRate(samplingRate); }
    /**
     * 设置评分类型
     * @param scoreType 评分类型
     */
    public void setScoreType(int scoreType) { if (engine != null) engine.setScoreType(scoreType); }
    /**
     * 设置单词模式
     * @param wordMode 单词模式
     */
    public void setWordMode(int wordMode) { if (engine != null) engine.setWordMode(wordMode); }
    /**
     * 设置详细输出
     * @param verbose 是否详细输出
     */
    public void setVerbose(boolean verbose) { if (engine != null) engine.setVerbose(verbose); }
    /**
     * 设置扩展参数（传JSON字符串），解析失败时传入null
     * @param paramsJson JSON格式的参数字符串
     */
    public void setParamsJson(String paramsJson) {
        if (engine != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(paramsJson);
                engine.setParams(json);
            } catch (JSONException e) {
                Log.i("aaaaa","setParamsJson====e:"+e.toString());
            }
            // This runs on both paths. After a parse failure it passes null. After a successful
            // parse it passes the same object a second time.
            engine.setParams(json);
        }
    }
    /**
     * 设置停顿间隔
     * @param interval 停顿间隔
     */
    public void setPauseInterval(int interval) { if (engine != null) engine.setPauseInterval(interval); }
    /**
     * 设置是否返回实时结果
     * @param realtime 是否实时
     */
    public void setRealtime(boolean realtime) { if (engine != null) engine.setRealtime(realtime); }
    /**
     * 设置最短音频时长
     * @param mini 最短时长（毫秒）
     */
    public void setMiniDurationMs(int mini) { if (engine != null) engine.setMiniDurationMs(mini); }
    /**
     * 设置评测阈值
     * @param threshold 阈值
     */
    public void setThreshold(int threshold) { if (engine != null) engine.setThreshold(threshold); }
    /**
     * 设置参考文本
     * @param refText 参考文本，空时传"0"
     */
    public void setRefText(String refText) {
        // Null and "" are both replaced by "0" before reaching the engine.
        if (refText == null || "".equals(refText)) refText = "0";
        if (engine != null) engine.setRefText(refText);
    }
    /**
     * 设置缩放比例
     * @param scale 缩放比例
     */
    public void setScale(double scale) { if (engine != null) engine.setScale((float) scale); }
    /**
     * 设置是否开启VAD
     * @param enabled 是否开启VAD
     */
    public void setVadEnabled(boolean enabled) { if (engine != null) engine.setVadEnabled(enabled); }
    /**
     * 设置句子索引
     * @param index 句子索引
     */
    public void setSentenceIndex(int index) { if (engine != null) engine.setSentenceIndex(index); }
    /**
     * 设置评测模式
     * @param mode 评测模式
     */
    public void setMode(int mode) { if (engine != null) engine.setMode(mode); }
    /**
     * 设置是否自动停止
     * @param autoStop 是否自动停止
     */
    public void setAutoStop(boolean autoStop) { if (engine != null) engine.setAutoStop(autoStop); }
    /**
     * 设置最大等待时间
     * @param maxWaitTime 最大等待时间
     */
    public void setMaxWaitTime(int maxWaitTime) { if (engine != null) engine.setMaxWaitTime(maxWaitTime); }
    /**
     * 设置用户ID
     * @param userId 用户ID
     */
    public void setUserId(String userId) { if (engine != null) engine.setUserId(userId); }
    /**
     * 设置输出路径
     * @param outputPath 输出路径
     */
    public void setOutputPath(String outputPath) { if (engine != null) engine.setOutputPath(outputPath); }
    /**
     * 启动录音
     */
    public void startRecord() { if (engine != null) engine.startRecord(); }
    /**
     * 上传录音音频
     */
    public void uploadAudio() {
        if (engine != null) {
            // The engine's own recorder is handed back to its upload call.
            engine.upload(engine.getRecorder());
        }
    }
    /**
     * 重置评测引擎
     */
    public void resetEngine() { if (engine != null) engine.resetEngine(); }
    /**
     * 取消评测
     */
    public void cancel() { if (engine != null) engine.cancel(); }

    // ================= EvalCallback 回调转发给监听器 =================
    /**
     * 实时结果回调（转发给监听器）
     * @param result 实时评测结果
     */
    @Override
    public void onRealtimeResult(String result) {
        // All callbacks below are dropped when no listener is set. A listener replaced through
        // setListener gets only the events that arrive after the swap.
        if (listener != null) {
            listener.onRealtimeResult(result);
        }
    }

    /**
     * 最后的音频已发出回调（转发给监听器）
     */
    @Override
    public void onStopSending() {
        if (listener != null) {
            listener.onStopSending();
        }
    }

    /**
     * 评测结果回调（转发给监听器）
     * @param result 评测结果
     * @param online 是否为在线评测的结果
     */
    @Override
    public void onResult(String result, boolean online) {
        if (listener != null) {
            listener.onResult(result, online);
        }
    }

    /**
     * 警告回调（转发给监听器）
     * @param taskId 任务ID
     * @param code 警告码
     * @param msg 警告信息
     */
    @Override
    public void onWarning(String taskId, String code, String msg) {
        if (listener != null) {
            listener.onWarning(taskId, code, msg);
        }
    }

    /**
     * 音频数据回调（转发给监听器）
     * @param data 音频数据
     */
    @Override
    public void onAudioData(byte[] data) {
        if (listener != null) {
            listener.onAudioData(data);
        }
    }

    /**
     * 音量回调（转发给监听器）
     * @param volume 音量
     */
    @Override
    public void onVolume(double volume) {
        if (listener != null) {
            listener.onVolume(volume);
        }
    }

    /**
     * 录音文件已保存回调（转发给监听器）
     * @param path 录音文件路径
     */
    @Override
    public void onSaveAudioFile(String path) {
        if (listener != null) {
            listener.onSaveAudioFile(path);
        }
    }

    /**
     * 引擎初始化结果回调（转发给监听器）
     * @param code 状态码
     * @param msg 状态信息
     */
    @Override
    public void onInitState(String code, String msg) {
        if (listener != null) {
            listener.onInitState(code, msg);
        }
    }

    /**
     * 评测错误回调（转发给监听器）
     * @param taskId 任务ID
     * @param code 错误码
     * @param msg 错误信息
     */
    @Override
    public void onError(String taskId, String code, String msg) {
        if (listener != null) {
            listener.onError(taskId, code, msg);
        }
    }

    /**
     * 评测任务开始回调（转发给监听器）
     * @param taskId 任务ID
     */
    @Override
    public void onWsStart(String taskId) {
        if (listener != null) {
            listener.onWsStart(taskId);
        }
    }

    /**
     * 开始接收音频回调（转发给监听器）
     */
    @Override
    public void onStartRecording() {
        if (listener != null) {
            listener.onStartRecording();
        }
    }

    // ================= 生命周期与信息 =================
    /**
     * 释放资源
     */
    public void release() {
        // After release, engine is null, so every setter and action here does nothing. That lasts
        // until startEvaluation builds a new engine from the stored context.
        if (engine != null) {
            engine.release();
            engine = null;
        }
    }
    /**
     * 获取当前会话ID
     * @return 会话ID，引擎不存在时返回空字符串
     */
    public String getSessionId() { return engine != null ? engine.getSessionId() : ""; }
    /**
     * 获取平台信息
     * @return 平台信息
     */
    public String getPlatform() { return "Android"; }
    /**
     * 获取系统版本信息
     * @return 系统版本信息
     */
    public String getOsVersion() { return "Android " + Build.VERSION.RELEASE; }
    /**
     * 获取SDK版本信息
     * @return SDK版本信息
     */
    public String getSdkVersion() { return "1.5.4.2"; }

    // ================= 评测业务方法 =================
    /**
     * 启动语音评测流程
     * @param modelPath 离线模型资源路径
     * @param appSecret 应用密钥
     * @param mode 评测模式（整数字符串）
     * @param firstOralMode 第一个口语模式
     * @param secondOralMode 第二个口语模式
     * @param thirdOralMode 第三个口语模式
     * @param uiLanguage 界面语言，"EN"为英文，其余为中文
     * @param userId 用户ID，为空时不设置
     * @param appId 应用ID
     */
    public void startEvaluation(
            String modelPath, String appSecret, String mode,
            String firstOralMode, String secondOralMode, String thirdOralMode, String uiLanguage, String userId, String appId) {
        // This is the only place that recreates the engine after release(). Settings made on the
        // released engine are not carried over.
        if (engine == null) { engine = SpeechEval.getInstance(appContext); }
        if (engine == null) return;
        engine.setUiLanguage("EN".equals(uiLanguage) ? SpeechEval.UiLanguage.EN : SpeechEval.UiLanguage.ZH);
        // Each of the three oral modes maps "OralTypeMixed", "OralOnLine" or "OralOffLine" to its
        // constant. Null or anything else maps to None.
        if("OralTypeMixed".equals(firstOralMode)){
            engine.setOralModeFirst(SpeechEval.OralMode.OralTypeMixed);
        }else if("OralOnLine".equals(firstOralMode)){
            engine.setOralModeFirst(SpeechEval.OralMode.OralOnLine);
        }else if("OralOffLine".equals(firstOralMode)){
            engine.setOralModeFirst(SpeechEval.OralMode.OraloffLine);
        }else{
            engine.setOralModeFirst(SpeechEval.OralMode.None);
        }
        if("OralTypeMixed".equals(secondOralMode)){
            engine.setOralModeSecond(SpeechEval.OralMode.OralTypeMixed);
        }else if("OralOnLine".equals(secondOralMode)){
            engine.setOralModeSecond(SpeechEval.OralMode.OralOnLine);
        }else if("OralOffLine".equals(secondOralMode)){
            engine.setOralModeSecond(SpeechEval.OralMode.OraloffLine);
        }else{
            engine.setOralModeSecond(SpeechEval.OralMode.None);
        }
        if("OralTypeMixed".equals(thirdOralMode)){
            engine.setOralModeThird(SpeechEval.OralMode.OralTypeMixed);
        }else if("OralOnLine".equals(thirdOralMode)){
            engine.setOralModeThird(SpeechEval.OralMode.OralOnLine);
        }else if("OralOffLine".equals(thirdOralMode)){
            engine.setOralModeThird(SpeechEval.OralMode.OraloffLine);
        }else{
            engine.setOralModeThird(SpeechEval.OralMode.None);
        }
        // A null or non-integer mode throws NumberFormatException here. By then the UI language
        // and oral modes have already been applied, and evaluation does not start.
        engine.setMode(Integer.parseInt(mode));
        // A null or empty userId leaves any previously set user ID in place rather than clearing
        // it.
        if (userId != null && !"".equals(userId)) engine.setUserId(userId);
        // The callback must be registered before startEvaluation so that early events such as
        // onInitState reach this manager and its listener.
        engine.setEvalCallback(this);
        engine.startEvaluation(modelPath, appSecret, appId);
    }

    /**
     * 设置语音评测服务地址
     * @param serverUrl 服务地址
     */
    public void setServerUrl(String serverUrl) {
        if (engine != null) {
            engine.setServerUrl(serverUrl);
        }
    }

    /**
     * 设置是否开启压缩
     * @param compress 是否压缩
     */
    public void setCompressEnabled(boolean compress) {
        if (engine != null) {
            engine.setCompressEnabled(compress);
        }
    }

    /**
     * 设置用户token，为空时不做处理
     * @param token token
     */
    public void setUserToken(String token) {
        // A null or empty token returns early, so a previously set token stays on the engine.
        if (token == null || "".equals(token)) return;
        if (engine != null) {
            engine.setUserToken(token);
        }
    }

    /**
     * 设置最大时长
     * @param duration 时长
     */
    public void setMaxDuration(int duration) {
        if (engine != null) {
            engine.setMaxDuration(duration);
        }
    }

    /**
     * 设置最小时长
     * @param duration 时长
     */
    public void setMinDuration(int duration) {
        if (engine != null) {
            engine.setMinDuration(duration);
        }
    }

    /**
     * 设置是否保存音频
     * @param save 是否保存
     */
    public void setSaveAudio(boolean save) {
        if (engine != null) {
            engine.setSaveAudio(save);
        }
    }

    /**
     * 写入音频数据
     * @param data 音频数据
     */
    public void writeAudio(byte[] data) {
        if (engine != null) {
            engine.writeAudio(data);
        }
    }
}
