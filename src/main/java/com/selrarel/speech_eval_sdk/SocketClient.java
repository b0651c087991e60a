/*
 * Runs one speech-evaluation session against a remote service over a WebSocket, and falls back to
 * an HTTP upload or an on-device engine when the socket cannot be used. startEvaluation resets
 * state, gets a token and opens the socket, and a separate polling thread sends the start JSON
 * once the socket opens. feedAudio queues PCM in a ring buffer and sends it as Opus frames once
 * the socket reports started; stop flushes the queue, sends the stop JSON and arms a timeout.
 * After startFallback, audio either goes to the offline engine through a second ring buffer or, at
 * stop, the recorded WAV file is uploaded with retries. All timeouts run on one main-looper
 * Handler and are cancelled together by removeCallbacksAndMessages(null), and the flags aborted,
 * ended, cancelled and messageReceived decide which late socket or HTTP callbacks still reach the
 * listener.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.selrarel.libopus.Opus;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import storage.Prefs;

import app.token.SpeechTokenManager;

class SocketClient {
    private Context context;
    /**
     * Another SocketClient whose wrapped listener receives the HTTP fallback results and errors;
     * it is set by startWebSocket and the fallback methods.
     */
    private SocketClient parent;
    private final Listener wsListener;
    private boolean enabled;
    /**
     * Every timeout task of a session is posted here, and removeCallbacksAndMessages(null) cancels
     * all of them at once.
     */
    private final Handler handler;
    /**
     * Set by failConnection and the timeout handlers. While it is true, wrapped listener callbacks
     * and HTTP replies are dropped. Only startEvaluation resets it.
     */
    private boolean aborted;
    private boolean stopping;
    private boolean cancelled;
    private boolean messageReceived;
    /**
     * Set when a socket error is forwarded or the HTTP upload settles; each timeout task returns
     * early once it is true.
     */
    private boolean ended;
    /**
     * Volatile because the waitAndSend thread reads it; cancel, startFallback, startWebSocket and
     * the poller itself clear it.
     */
    private volatile boolean running;
    private boolean stopRequested;
    /**
     * True after a fallback. While it is set, feedAudio stops queuing for the socket and stop
     * takes the offline or upload path; the upload callbacks clear it when they settle.
     */
    private boolean httpMode = false;
    private boolean openSent;
    /**
     * Chosen per session by startEvaluation from the language, the mode and whether a model file
     * exists.
     */
    private boolean offline;
    /**
     * Volatile since the poller thread compares it with its own socket; it is null when no socket
     * is in use.
     */
    private volatile EvalWebSocket client;
    private SpeechEval.ResultCallback callback;
    private SpeechEval eval;

    // 音频队列
    private final ByteRingBuffer sendBuffer = new ByteRingBuffer(2 * 1024 * 1024);
    /**
     * Holds PCM for the offline engine. A write that does not fit in the 2 MiB capacity is refused
     * whole, so audio beyond that much unread data is not queued.
     */
    private final ByteRingBuffer recvBuffer = new ByteRingBuffer(2 * 1024 * 1024);


    /**
     * Runs on its own thread, polling every 10 ms until the socket leaves NOT_YET_CONNECTED. The
     * start message is sent at most once, then the loop ends. client is this poller's own socket:
     * the loop also ends once a fallback, cancel or new session has cleared or replaced the field.
     * Success is reported only when the start message went out.
     */
    private void waitAndSend(EvalWebSocket client, SpeechEval.EvalParams params, SpeechEval.ResultCallback callback, SpeechEval eval)
    {
        while (running && this.client == client) {
            EvalWebSocket.ConnectionState state = client.getState();

            switch (state) {
                case OPEN:
                    // 在连接打开后，只执行一次的操作
                    if (!openSent) {
                        EvalLogger.logEvent("ws-send-open", "open-" + client);
                        // Now send the message since the connection is open
                        if (client != null) {
                            String msg = buildStartJson(params);
                            EvalLogger.logEvent("ws-send-open", "发数据时client状态" + client);
                            boolean sent = false;
                            try {
                                // The result of sendMessage decides whether SUCCESS is reported; a
                                // NullPointerException inside it is printed and leaves sent false.
                                sent = client.sendMessage(msg);
                            } catch (NullPointerException e) {
                                // 处理NullPointerException异常
                                System.out.println("发生了 NullPointerException：" + e.getMessage());

                            }
                            // Set even when the send failed or threw, so this poller never retries
                            // a failed start message.
                            openSent = true;

                            if (callback != null && sent) {
                                callback.onStatus(EvalStatus.SUCCESS);
                            }
                        } else {
                            return;
                        }
                    }
                    running = false;
                    break;
                case NOT_YET_CONNECTED:
                    // 连接尚未建立，继续等待
                    try {
                        // An interrupt is only printed. The loop keeps polling, since only
                        // running, the client field or a state change can end it.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        // 处理中断异常
                        e.printStackTrace();
                    }
                    break;
                // A socket that closes before opening is reported as CONNECTION_TIMEOUT_ALT to
                // both the callback and eval. This happens only when a callback exists and
                // eval.hasError() is false; either way the loop ends.
                case CLOSED:
                case CLOSING:
                    // 连接关闭或正在关闭，退出循环
                    if(callback != null) {
                        if(!eval.hasError()) {
                            callback.onStatus(EvalStatus.CONNECTION_TIMEOUT_ALT);
                            eval.reportError(EvalStatus.CONNECTION_TIMEOUT_ALT);
                            EvalLogger.logEvent("ws-errWsConnFail1", EvalStatus.CONNECTION_TIMEOUT_ALT +"-"+ client);
                        }
                    }
                    running = false;
                    break;
                // WS_CLOSED gets an explicit close() before the loop ends, unlike CLOSED and
                // CLOSING, and it reports no status.
                case WS_CLOSED:
                    client.close();
                    running = false;
                    break;

                // Any other state goes straight back into the loop without the 10 ms sleep.
                default:
                    break;
            }
        }
    }


    /**
     * Wraps SpeechEvalAuth.fetchAuthCode. A full failure goes to l.onError, and a partial failure
     * is reported to speechEval as an auth error without calling l. The auth code goes to
     * l.onSuccess.
     */
    void authorize(Context context, SpeechEval speechEval, String appKey, String appSecret, String cacheKey, AuthListener l) {
        SpeechEvalAuth.fetchAuthCode(context, speechEval, appKey, appSecret, cacheKey, new SpeechEvalAuth.EvalListener() {
            @Override
            public void onFailure(String status, String statusText) {
                l.onError(status, statusText);
            }

            @Override
            public void onPartialFailure(String status, String statusText) {
                speechEval.reportAuthError(EvalStatus.of(status, statusText));
            }

            @Override
            public void onAuthCode(String authCode) {
                l.onSuccess(authCode);
            }
        });

    }

    /**
     * Posted by stop when the socket was not open at stop time, to run (responseTimeout + 2) s
     * later. It drops the socket and falls back to uploading the WAV file over HTTP with 5
     * retries. Unlike failConnection and onStopTimeout, it sets neither aborted nor an error, so
     * the HTTP reply can still be delivered.
     */
    private void stopSession(SpeechEval eval, boolean saveAudio) {
        // Each timeout task starts with this check, so a session already settled by a forwarded
        // socket error or by the HTTP upload is left alone.
        if (ended) return;
        handler.removeCallbacksAndMessages(null);
        if (client != null) {
            client.close();
            client = null;
        }
        uploadFileOverHttp(eval, saveAudio, 5);
        sendBuffer.clear();
    }

    /**
     * Posted by stop when the socket is open but not started, to run (responseTimeout + 5) s
     * later; for example, a responseTimeout of 10 fires after 15000 ms. It reports
     * CONNECTION_TIMEOUT, closes the socket and sets aborted so later listener callbacks are
     * dropped.
     */
    private void failConnection(SpeechEval eval) {
        if (ended) return;
        handler.removeCallbacksAndMessages(null);
        eval.reportError(EvalStatus.CONNECTION_TIMEOUT);
        EvalLogger.logEvent("ws-errWsConnFail3", EvalStatus.CONNECTION_TIMEOUT +"-"+ client);

        if (client != null) {
            client.close();
            client = null;
        }

        aborted = true;
        sendBuffer.clear();
    }

    /**
     * Armed by stop after the stop message is sent. It is cancelled when a result or realtime
     * result clears the handler; onTaskId leaves it in place because stopRequested is set.
     */
    private void onStopTimeout(SpeechEval eval) {
        if (ended) return;
        handler.removeCallbacksAndMessages(null);
        eval.reportError(EvalStatus.RESULT_TIMEOUT);

        if (client != null) {
            client.close();
            client = null;
        }

        aborted = true;
        sendBuffer.clear();
    }

    /**
     * The overall HTTP deadline posted by uploadFileOverHttp. It sets aborted, so a late
     * onResponse returns at once and onFailure returns on its aborted check; it does not set
     * ended.
     */
    private void onFinalTimeout(SpeechEval eval, boolean saveAudio, File file) {
        if (ended) return;
        handler.removeCallbacksAndMessages(null);
        eval.reportError(EvalStatus.RESULT_TIMEOUT_23117);

        aborted = true;
        sendBuffer.clear();

        if (!saveAudio) file.delete();
        HttpUtils.cancelCurrentCall();
    }

    /**
     * Uploads the WAV file as a form request to the URL chosen by language and mode. A failure
     * retries recursively from inside the failure callback after a 400 ms pause, passing
     * retryTimes - 1, so the 5 passed by callers allows up to 6 attempts.
     */
    private void sendHttpRequest(Context context, SpeechEval.EvalParams params, int retryTimes, File file, boolean saveAudio) {

            // 构建请求参数和请求头
            Map<String, String> requestBody = SocketClient.buildHttpParams(eval);
            Map<String, String> headers = SocketClient.buildHttpHeaders(context, eval, file);

            HttpUtils.uploadAudioFile(ServiceUrls.getSoeApiUrl(params.getLangType(), params.getMode()), requestBody, headers, file, HttpUtils.textMediaType, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Failures are dropped after an abort, after a cancel, after any socket result
                    // (messageReceived is set by wsListener.onResult) or once the session has
                    // ended.
                    if (aborted) return;
                    if (cancelled) return;
                    if (messageReceived) return;
                    if (ended) return;
                    EvalLogger.logEvent("ws-http-IOException", e.toString());
                    String message = e.toString();
                    // 检查是否包含 "Canceled"，如果包含则不执行方法
                    if (message.contains("Canceled")) return;
                    // With no network the upload is abandoned at once, and NO_NETWORK goes to the
                    // parent's wrapped listener instead of a retry.
                    if (!EvalWebSocket.isNetworkAvailable(context)) {
                        httpMode = false;
                        if (!saveAudio) file.delete();
                        try {
                            parent.wsListener.onError(EvalStatus.NO_NETWORK.getCode(), EvalStatus.NO_NETWORK.getMessage());
                        } catch (NullPointerException ignore) {
                        }
                        EvalLogger.logEvent("ws-http-onError", "13011,无网络连接1");
                        return;
                    }
                    try {
                        // The pause blocks the thread running this callback before the next
                        // attempt starts.
                        Thread.sleep(400);
                        System.out.println("retryTimes = " + retryTimes);
                        EvalLogger.logEvent("ws-http-retryTimes", retryTimes + "");
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    // 递归调用，重试请求
                    if (retryTimes > 0) {
                        // Example: a first call with retryTimes 5 fails and recurses with 4, and
                        // so on down to 0. The call made with 0 is the last one and leads to the
                        // else branch below.
                        sendHttpRequest(context, params, retryTimes - 1, file, saveAudio);
                    } else {
                        if (!EvalWebSocket.isNetworkAvailable(context)) {
                            httpMode = false;
                            e.printStackTrace();
                            //重试次数用完时没网络，走断网
                            if (!saveAudio) file.delete();
                            try {
                                parent.wsListener.onError(EvalStatus.NO_NETWORK.getCode(), EvalStatus.NO_NETWORK.getMessage());
                            } catch (NullPointerException ignore) {
                            }
                        } else {
                            // The network is up but every attempt failed: pending timeouts,
                            // including the final deadline, are cancelled and the session ends
                            // with RESULT_TIMEOUT_23118.
                            handler.removeCallbacksAndMessages(null);
                            if (!saveAudio) file.delete();
                            httpMode = false;
                            ended = true;
                            eval.reportError(EvalStatus.RESULT_TIMEOUT_23118);
                        }
                    }

            }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A response after onFinalTimeout is ignored. Any other response ends the
                    // session, so later timeout tasks return early.
                    if (aborted) return;
                    ended = true;

                    String responseBody = response.body().string();
                    httpMode = false;
                    if (!saveAudio) file.delete();
                    try {
                        // Only a JSON body with a header entry is dispatched; the header is read
                        // with getString and parsed again as its own object. Malformed JSON or a
                        // missing name, status or statusText is printed, and nothing is forwarded.
                        JSONObject jsonObject = new JSONObject(responseBody);
                        if (jsonObject.has("header")) {
                            String headerString = jsonObject.getString("header");
                            JSONObject header = new JSONObject(headerString);

                            String name = header.getString("name");
                            int messageType;
                            // The header name is mapped to a code first and then dispatched on; a
                            // name not listed maps to -1 and is ignored.
                            switch (name) {
                                case "EvaluationStarted":
                                    messageType = 0;
                                    break;
                                case "EvaluationResult":
                                    messageType = 1;
                                    break;
                                case "EvaluationRealtimeResult":
                                    messageType = 2;
                                    break;
                                case "EvaluationCompleted":
                                    messageType = 3;
                                    break;
                                case "EvaluationWarning":
                                    messageType = 4;
                                    break;
                                case "EvaluationError":
                                    messageType = 5;
                                    break;
                                default:
                                    messageType = -1;
                                    break;
                            }


                            switch (messageType) {
                                case 1:
                                    EvalLogger.logEvent("ws-http-Result", ("Result :" + client + "===" + jsonObject.toString()));
                                    // The full response text is passed on, and the Listener built
                                    // in this class's constructor extracts its payload before
                                    // forwarding it.
                                    parent.wsListener.onResult(jsonObject.toString());
                                    break;
                                case 2:
                                    parent.wsListener.onRealtimeResult(jsonObject.toString());
                                    break;
                                case 3:
                                    parent.wsListener.onFinished();
                                    break;
                                case 4:
                                    String statusCode = header.getString("status");
                                    String statusText = header.getString("statusText");
                                    parent.wsListener.onWarning(statusCode, statusText);
                                    break;
                                case 5:
                                    String errorCode = header.getString("status");
                                    String errorMsg = header.getString("statusText");
                                    try {
                                        parent.wsListener.onError(errorCode, errorMsg);
                                    } catch (NullPointerException ignore) {
                                    }

                                    EvalLogger.logEvent("ws-http-Error", errorCode + errorMsg);
                                    break;
                                case 0: // EvaluationStarted
                                    String taskId = header.getString("taskId");
                                    parent.wsListener.onTaskId(taskId);
                                    EvalLogger.logEvent("ws-http-EvaluationStarted", ("taskId :" + taskId));
                                    break;
                                default:
                                    break;
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


            });
    }

    /**
     * Sends queued PCM as Opus in fixed 1920-byte chunks. A tail shorter than 1920 bytes stays
     * queued for the next call or for stop's readAll. A chunk whose encoding is null or empty is
     * dropped, and the loop moves on.
     */
    private void sendEncodedAudio(SpeechEval eval) {
        while (true) {
            byte[] chunk = sendBuffer.read(1920);
            if (chunk == null) break;

            byte[] opusFrame = Opus.encode(chunk);
            if (opusFrame == null || opusFrame.length == 0) {
                continue;
            }
            // 连接不可用时停止发送，剩余数据留在队列中
            if (client == null || !client.isOpen()) {
                break;
            }
            client.sendAudio(opusFrame);
        }
    }

    /**
     * Feeds queued PCM to the offline engine in the same 1920-byte steps; the shorter tail waits
     * for stop, which hands it over with readAll.
     */
    private void drainRecvBuffer(SpeechEval eval) {
        while (true) {
            byte[] chunk = recvBuffer.read(1920);
            if (chunk == null) break;
            eval.feedOfflineAudio(chunk);
        }
    }


    /**
     * Starts a new session. The flags and both buffers are reset first so nothing from the
     * previous session carries over; then offline is decided and the token request runs.
     * offlineEnUS and offlineOther are unboxed, so the one picked must not be null.
     */
    void startEvaluation(SpeechEval speechEval, Context context, String appKey, String appSecret, String cacheKey, SpeechEval.ResultCallback callback, SocketClient parent, Boolean offlineEnUS, Boolean offlineOther) {

        aborted = false;
        ended = false;
        messageReceived = false;
        cancelled = false;
        sendBuffer.clear();
        recvBuffer.clear();
        SpeechEval.EvalParams params = speechEval.params;

        // Example: langType en-US in SENTENCE mode with offlineEnUS true keeps offline true only
        // if the model config file below exists. QA mode or a missing file always ends with false.
        offline = params.getLangType().getCode().equals("en-US")
                ? offlineEnUS
                : offlineOther;
        // 句子/段落/单词/音素 启用离线功能
        if (!(params.getMode() == SpeechEval.EvalMode.WORD
                || params.getMode() == SpeechEval.EvalMode.SENTENCE
                || params.getMode() == SpeechEval.EvalMode.CHAPTER
                || params.getMode() == SpeechEval.EvalMode.PHONEME)) {
            offline = false;
        }

        //检查文件
        String modelPath = speechEval.getResourcePath()+"/model/soe/"+ params.getLangType().getCode()+ "/config";
        File model = new File(modelPath);
        if (!model.exists()){
            offline = false;
        }

        // 本次评测前，先把上一次评测的状态清空
        handler.removeCallbacksAndMessages(null);
        // Pending timeouts, any in-flight upload and the old socket are all dropped before the
        // token request starts.
        HttpUtils.cancelCurrentCall();
        if (client != null)
        {
            try {
                client.close();
            } catch (NullPointerException e) {
                System.out.println("发生了 NullPointerException7：" + e.getMessage());
            }
        }
        client = null;
        running = false;
        // The socket is opened only when onToken reports cacheHit true; with false this callback
        // starts nothing. Opus.init runs before the socket opens so feedAudio can encode, and stop
        // calls Opus.release on its completing paths.
        SpeechTokenManager.getToken(context, speechEval, appKey, appSecret, cacheKey, false, new SpeechTokenManager.TokenResultListener() {
            @Override
            public void onToken(String token, boolean cacheHit) {
                if (!cacheHit) return;
                Opus.init();
                speechEval.prepareSession();
                startWebSocket(context, speechEval, callback, parent);
            }

            @Override
            public void onError(String status, String statusText) {
                // A token error is reported to speechEval and, if one was given, to the callback;
                // no socket is opened.
                EvalStatus.Status errorInfo = EvalStatus.of(status, statusText);
                speechEval.reportError(errorInfo);

                if (callback == null) return;
                callback.onStatus(errorInfo);
            }
        });
    }


    /**
     * Resets the per-session flags that stop and the fallback read, and binds this session's eval,
     * context and parent. It then creates the socket and hands it to a new waitAndSend thread.
     */
    private void startWebSocket(Context context, SpeechEval speechEval, SpeechEval.ResultCallback callback, SocketClient parent) {

        SpeechEval.EvalParams params = speechEval.params;
        this.callback = callback;
        stopping = false;
        stopRequested = false;
        openSent = false;
        format = "opus_raw";
        httpMode = false;
        enabled = false;

        eval = speechEval;
        this.context = context;
        this.parent = parent;

        Map<String, String> headers = new HashMap<>();
        String soeTokenKey = "soe-token-" + speechEval.getAppKey();
        String soeToken = Prefs.getString(context, soeTokenKey);
        headers.put("Authorization", "Bearer " + soeToken);
        headers.put("sdk", "android");
        headers.put("version", "1.5.4.2");
        headers.put("os", "Android " + Build.VERSION.RELEASE);
        headers.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        String wsUrl = ServiceUrls.getSoeWsUrl(params.getLangType(), params.getMode());
        running = false;
        client = new EvalWebSocket(context, wsUrl,  speechEval, wsListener, parent);
        running = true;
        EvalWebSocket socket = client;
        new Thread(() -> waitAndSend(socket, params, callback, speechEval)).start();
    }


    /**
     * Called for each captured PCM block. Example outside fallback: 3000 bytes arrive while the
     * socket is open and started, so one 1920-byte Opus frame is sent and 1080 bytes wait. While
     * the socket is not ready, all audio accumulates in sendBuffer.
     */
    public void feedAudio(SpeechEval eval, byte[] audio, boolean saveAudio) {
        if (audio.length == 0) return;

        if (saveAudio) eval.saveAudio(audio);

        // In offline mode audio also goes into recvBuffer before any fallback, so audio from
        // before the fallback is still there to be drained once startFallback sets httpMode.
        if(offline) {
            recvBuffer.write(audio);
            if (httpMode) {
                drainRecvBuffer(eval);
                return; // 阻止继续 client/sendBuffer
            }
        }

        // In HTTP mode without offline, nothing is queued here.
        if (!httpMode) {

            sendBuffer.write(audio);

            if (client != null && client.isOpen() && client.isStarted()) {
                if (client.getState() != EvalWebSocket.ConnectionState.NOT_YET_CONNECTED) {
                    sendEncodedAudio(eval);
                }
            }
        }
    }

    /**
     * Ends recording, then uploads the WAV at eval.getWavPath() under one deadline. Example: a
     * responseTimeout of 30 or 150 becomes 60, while 90 stays 90 and gives a 90000 ms deadline.
     * stopping is cleared so a later startFallback is not refused.
     */
    private void uploadFileOverHttp(SpeechEval eval, boolean saveAudio, int retryTimes) {

        stopping = false;
        eval.finishRecording();
        EvalLogger.logEvent("ws-stop", "http停止");
        EvalLogger.logEvent("ws-isNetworkAvailable", "http :" + EvalWebSocket.isNetworkAvailable(context));
        HttpUtils.cancelCurrentCall();
        //启动超时
        File file = new File(eval.getWavPath());
        if (file.exists()) {
            SpeechEval.EvalParams params = eval.params;
            int timeout = params.getResponseTimeout();
            // 超时时间限制在 60~120 秒，否则取 60 秒
            if (timeout < 60 || timeout > 120) {
                timeout = 60;
            }
            // The deadline is posted before the first attempt, so it covers every retry. When it
            // fires, it cancels the in-flight call and deletes the file unless saveAudio.
            Runnable stopTask = () -> onFinalTimeout(eval, saveAudio, file);
            // 在指定的超时时间后执行任务
            handler.postDelayed(stopTask, timeout * 1000L);
            sendHttpRequest(context, params, retryTimes, file, saveAudio);

        } else {
            // With no WAV file, this method sends no request and posts no deadline.
            sendBuffer.clear();
            System.out.println("File does not exist.");
            EvalLogger.logEvent("ws-getWavPath", "文件不存在");
        }

    }


    /**
     * Null when there is no socket: before the first start, after a fallback, and after
     * stopSession, failConnection or onStopTimeout have dropped it.
     */
    public EvalWebSocket.ConnectionState getClientState() {
        if (client != null) {
            return client.getState();
        }
        return null;
    }


    /**
     * Ends audio capture, choosing the path by httpMode, offline and the socket state. cb and
     * Opus.release run at once on the HTTP paths, when there is no socket or after cancel, and
     * after a normal stop. When the socket is not open or not started, they are skipped and only a
     * timeout task is posted.
     */
    void stop(SpeechEval eval, boolean saveAudio, DoneCallback cb) {
        if (httpMode) {
            if (offline) {
                // Full 1920-byte chunks go first; then readAll hands over the shorter tail before
                // finishOfflineAudio is called.
                drainRecvBuffer(eval);
                byte[] rest = recvBuffer.readAll();
                if (rest != null) eval.feedOfflineAudio(rest);
                eval.finishOfflineAudio();
                recvBuffer.clear();
                File file = new File(eval.getWavPath());
                if (!saveAudio){
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } else {
                uploadFileOverHttp(eval, saveAudio, 5);
            }
        } else {
            // WebSocket 停止
            stopping = true;

            // 1. 连接未建立或被取消
            if (client == null || cancelled) {
                // Nothing is sent after a cancel or without a socket, and queued audio is
                // discarded.
                sendBuffer.clear();
                Opus.release();
                if (cb != null) {
                    cb.onDone();
                }
                return;
            }

            // 2. 连接未打开
            if (!client.isOpen()) {

                EvalLogger.logEvent("ws-stop", "!client.isOpen()-" + client);
                try {
                    if(client != null) {
                        // CONNECTION_LOST is reported only if the socket had started and
                        // eval.hasError() is false; a socket that never started reports nothing
                        // here.
                        if (client.isStarted()) {
                            if (!eval.hasError()) {
                                sendBuffer.clear();
                                eval.reportError(EvalStatus.CONNECTION_LOST);
                                EvalLogger.logEvent("ws-errWsConnFail2", EvalStatus.CONNECTION_LOST +"-"+ client);
                            }
                        }
                    }
                } catch (NullPointerException e) {
                    // 处理NullPointerException异常
                    e.printStackTrace();
                    System.out.println("发生了 NullPointerException5：" + e.getMessage());
                }

                //设置等待
                int timeout = eval.params.getResponseTimeout();
                // Example: a responseTimeout of 10 posts stopSession for 12000 ms, which then
                // tries the HTTP upload. The handler is not cleared first, so earlier tasks stay
                // pending too.
                Runnable failTask = () -> stopSession(eval, saveAudio);
                handler.postDelayed(failTask, (timeout + 2) * 1000L);
                return;
            } else {

                // 3. 已连接
                if (!client.isStarted()) {
                    EvalLogger.logEvent("ws-stop", "!client.isStarted()-" + client);
                    int timeout = eval.params.getResponseTimeout();
                    Runnable failTask = () -> failConnection(eval);
                    handler.postDelayed(failTask, ((timeout + 5) * 1000L));
                    return;
                } else {


                    // Full frames are sent first. readAll then takes what is left (under 1920
                    // bytes if every full frame went out), and it is sent as one final frame if
                    // the socket is still open.
                    sendEncodedAudio(eval);

                    byte[] lastChunk = sendBuffer.readAll();
                    if (lastChunk != null) {
                        byte[] opusFrame = Opus.encode(lastChunk);
                        if (opusFrame != null && opusFrame.length > 0) {
                            if (client != null && client.isOpen()) {
                                client.sendAudio(opusFrame);
                            }
                        }
                    }
                    sendBuffer.clear();

                    // finishRecording runs before the WAV file is checked. Without saveAudio the
                    // file is deleted, since this socket path does not upload it.
                    eval.finishRecording();

                    File file = new File(eval.getWavPath());
                    if (!saveAudio){
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    // 正常停止发送 stop 消息
                    EvalLogger.logEvent("ws-stop", "正常停止-" + client);
                    String stopMsg = buildStopJson();

                    try {
                        if(client != null)
                            client.sendMessage(stopMsg);
                    } catch (NullPointerException e) {
                        // 处理NullPointerException异常
                        e.printStackTrace();
                    }

                    // Clears every earlier timeout. stopRequested then keeps onTaskId from
                    // cancelling the stop timeout posted next.
                    handler.removeCallbacksAndMessages(null);
                    // 设置超时等待
                    stopRequested = true;
                    int timeout = eval.params.getResponseTimeout();
                    Runnable timeoutTask = () -> onStopTimeout(eval);
                    // Example: a responseTimeout of 10 gives 15000 ms for a result before
                    // RESULT_TIMEOUT is reported.
                    handler.postDelayed(timeoutTask, ((timeout + 5) * 1000L));
                }
            }
        }
        // 回调立即通知停止完成
        if (cb != null) {
            cb.onDone();
        }
        Opus.release();
    }

    /**
     * Without a socket, only the HTTP call is cancelled and cancelled stays false. With one,
     * cancelled makes stop take its early path and makes HTTP failures be ignored, and clearing
     * running ends the poller.
     */
    public void cancel() {
        if (client == null) {
            HttpUtils.cancelCurrentCall();
            return;
        }
        cancelled = true;
        client.close();
        running = false;
        HttpUtils.cancelCurrentCall();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Audio format sent in the start JSON. startWebSocket resets it to opus_raw for each session,
     * while the HTTP form always says wav.
     */
    String format = "opus_raw";

    /**
     * Leaves an earlier session's stop behind, as startWebSocket does (startFallback keeps its own
     * guard). Queued socket audio is discarded here; the WAV upload itself starts later from stop.
     */
    public void startHttpMode(Context context, SpeechEval eval, SocketClient parent) {
        stopping = false;
        HttpUtils.cancelCurrentCall();
        EvalLogger.logEvent("ws-onError", "ws断开 启用Http");
        httpMode = true;
        sendBuffer.clear();
        this.eval = eval;
        this.context = context;
        this.parent = parent;

        // With client null, getClientState returns null; stop still takes its HTTP branch because
        // httpMode is true.
        client = null;

        HttpUtils.cancelCurrentCall();
        EvalLogger.logEvent("ws-isNetworkAvailable", EvalWebSocket.isNetworkAvailable(context) + "");

    }

    /**
     * Entry point when the socket cannot be used, refused once a WebSocket stop has begun.
     * httpMode is set before either branch, so feedAudio and stop take their fallback paths.
     * Offline mode starts the local engine with the session callback; otherwise startHttpMode
     * prepares for the upload at stop.
     */
    public void startFallback(Context context, SpeechEval eval, SocketClient parent) {
        if (stopping) {
            EvalLogger.logEvent("ws-startHttp", "已停止");
            return;
        }

        this.context = context;
        this.eval = eval;
        this.httpMode = true;

        client = null;
        running = false;
        if(offline) {
            EvalLogger.logEvent("ws-onError", "ws断开 启用离线");
            eval.startOffline(callback);
        }
        else {
            startHttpMode(context, eval, parent);
        }
    }

    // 音频队列
    static class ByteRingBuffer {
        /**
         * Fixed-size FIFO of bytes: size counts the unread bytes, and both indexes wrap modulo the
         * capacity. Every method synchronizes on the buffer, so the indexes and size change
         * together.
         */
        private final byte[] data;
        private int readIndex = 0, writeIndex = 0, size = 0;

        public ByteRingBuffer(int capacity) {
            data = new byte[capacity];
        }

        /**
         * All-or-nothing: a write that does not fit in the free space is refused and returns
         * false, leaving the buffer unchanged. Example: with a capacity of 2097152 and 2097100
         * bytes unread, a 100-byte write is refused.
         */
        public synchronized boolean write(byte[] input) {
            if (input.length > data.length - size) return false; // 无法写入
            for (byte b : input) {
                data[writeIndex] = b;
                writeIndex = (writeIndex + 1) % data.length;
            }
            size += input.length;
            return true;
        }

        /**
         * Returns exactly length bytes or null, never a partial read. Example: with 3000 bytes
         * unread, read(1920) returns 1920 bytes and leaves 1080, and a second read(1920) returns
         * null.
         */
        public synchronized byte[] read(int length) {
            if (size < length) return null;
            byte[] out = new byte[length];
            for (int i = 0; i < length; i++) {
                out[i] = data[readIndex];
                readIndex = (readIndex + 1) % data.length;
            }
            size -= length;
            return out;
        }

        /**
         * Takes every unread byte at once, and returns null rather than an empty array when
         * nothing is queued.
         */
        public synchronized byte[] readAll() {
            if (size == 0) return null;
            byte[] out = new byte[size];
            for (int i = 0; i < size; i++) {
                out[i] = data[readIndex];
                readIndex = (readIndex + 1) % data.length;
            }
            size = 0;
            return out;
        }

        public synchronized void clear() {
            // Only resets the indexes; old bytes stay in the array but are overwritten before they
            // can be read again.
            readIndex = writeIndex = size = 0;
        }
    }

    /**
     * Form fields for the HTTP fallback upload. They mirror the start JSON, except that format is
     * fixed to wav, ratio comes from getRatioText, and the silence, pause, phoneme and
     * realtime_full fields are not sent.
     */
    private static Map<String, String> buildHttpParams(SpeechEval eval) {
        SpeechEval.EvalParams p = eval.params;

        Map<String, String> formParams = new HashMap<>();
        formParams.put("langType", p.getLangType().getCode());
        formParams.put("format", "wav");
        formParams.put("sampleRate", p.getSampleRate() + "");
        formParams.put("realtime", p.getRealtime() + "");
        formParams.put("connti", p.getConnti() + "");
        formParams.put("clientData", p.getClientData());
        formParams.put("mini", p.getMini() + "");
        formParams.put("precision", p.getPrecision() + "");

        formParams.put("connectTimeout", p.getConnectTimeout() + "");
        formParams.put("responseTimeout", p.getResponseTimeout() + "");
        formParams.put("looseness", p.getLooseness() + "");
        formParams.put("scale", p.getScale() + "");
        formParams.put("audioUrl", p.getAudioUrl() + "");
        formParams.put("ratio", p.getRatioText());
        formParams.put("userId", p.getUserId());
        formParams.put("params", p.getParams().toString());
        return formParams;
    }

    /**
     * Reads the token stored under soe-token-<appKey>, the same key startWebSocket reads, and adds
     * the same client headers.
     */
    private static Map<String, String> buildHttpHeaders(Context context, SpeechEval eval, File file) {
        String token = Prefs.getString(context, "soe-token-" + eval.getAppKey());

        Map<String, String> headerParams = new HashMap<>();
        headerParams.put("Authorization", "Bearer " + token);
        headerParams.put("sdk", "android");
        headerParams.put("version", "1.5.4.2");
        headerParams.put("os", "Android " + Build.VERSION.RELEASE);
        headerParams.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        return headerParams;
    }

    /**
     * Builds the StartEvaluation message. If a put throws JSONException, the exception is printed
     * and whatever was built so far is still serialized and returned.
     */
    String buildStartJson(SpeechEval.EvalParams params) {
        JSONObject startJson = new JSONObject();
        try {
            JSONObject header = new JSONObject();
            header.put("namespace", "SpeechEvaluator");
            header.put("name", "StartEvaluation");

            JSONObject payload = new JSONObject();
            payload.put("langType", params.getLangType().getCode());
            payload.put("format", format);
            payload.put("sampleRate", params.getSampleRate());
            payload.put("realtime", params.getRealtime());
            payload.put("connti", params.getConnti());
            payload.put("clientData", params.getClientData());
            payload.put("mini", params.getMini());
            payload.put("precision", params.getPrecision());
            payload.put("connectTimeout", params.getConnectTimeout());
            payload.put("responseTimeout", params.getResponseTimeout());
            payload.put("looseness", params.getLooseness());
            payload.put("scale", params.getScale());
            payload.put("maxPrefixSilence", params.getMaxPrefixSilence());
            payload.put("maxSuffixSilence", params.getMaxSuffixSilence());
            payload.put("maxPrefixSilenceMs", params.getMaxPrefixSilenceMs());
            payload.put("maxSuffixSilenceMs", params.getMaxSuffixSilenceMs());
            payload.put("pauseInterval", params.getPauseInterval());
            payload.put("audioUrl", params.getAudioUrl());
            // An empty-string placeholder, so that after toString the ratio can be swapped for an
            // unquoted number with at most three decimals instead of a double as JSONObject would
            // print it.
            payload.put("ratio", "");
            payload.put("userId", params.getUserId());

            // realtime_full is added only for zh-Hans in SENTENCE, CHAPTER, POEM or RECITE mode,
            // and for en-US in SENTENCE or CHAPTER mode.
            if (params.getLangType().getCode().equals(SpeechEval.Language.zhHans.getCode())
                    && (params.getMode() == SpeechEval.EvalMode.SENTENCE
                    || params.getMode() == SpeechEval.EvalMode.CHAPTER
                    || params.getMode() == SpeechEval.EvalMode.POEM
                    || params.getMode() == SpeechEval.EvalMode.RECITE)) {
                payload.put("realtime_full", params.getRealtimeFull());
            }

            if (params.getLangType().getCode().equals(SpeechEval.Language.enUS.getCode())
                    && (params.getMode() == SpeechEval.EvalMode.SENTENCE
                    || params.getMode() == SpeechEval.EvalMode.CHAPTER)) {
                payload.put("realtime_full", params.getRealtimeFull());
            }

            // For QA, RETELL and TOPIC, the symbol key is removed from the object getParams()
            // returns before that object is put into the payload.
            if ( params.getMode() == SpeechEval.EvalMode.QA || params.getMode() == SpeechEval.EvalMode.RETELL || params.getMode() == SpeechEval.EvalMode.TOPIC){
                params.getParams().remove("symbol");
            }
            payload.put("phonemes", params.getPhonemes());
            payload.put("enable_fluency_dict", params.getEnableFluencyDict());
            payload.put("params", params.getParams());
            startJson.put("header", header);
            startJson.put("payload", payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DecimalFormat f = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
        // ratio is nudged by 0.0001 and formatted to at most three decimals with a point in every
        // locale: 1.0 becomes "1", and 0.85 becomes "0.85".
        String formatString = f.format(params.getRatio() + 0.0001);

        // 将空的 ratio 占位替换为格式化后的数值
        String jsonString = startJson.toString();
        jsonString = jsonString.replaceAll("\"ratio\":\"\"", "\"ratio\":" + formatString);
        return jsonString;
    }

    // 构建 stop JSON
    String buildStopJson() {
        // Carries only a header, with no payload.
        JSONObject stopJson = new JSONObject();
        try {
            JSONObject header = new JSONObject();
            header.put("namespace", "SpeechEvaluator");
            header.put("name", "StopEvaluation");
            stopJson.put("header", header);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stopJson.toString();
    }

    /**
     * Signals that stop has finished its immediate work; stop skips it on the paths that only post
     * a timeout.
     */
    interface DoneCallback {
        void onDone();
    }

    interface AuthListener {
        void onSuccess(String authCode);
        void onError(String status, String statusText);
    }

    /**
     * Outward events of a session. The constructor's wsListener implements it in front of the
     * caller's listener and filters events by the session flags.
     */
    interface Listener {
        void onError(String code, String msg);

        void onResult(String result);

        void onRealtimeResult(String result);

        void onFinished();

        void onWarning(String code, String msg);

        void onTaskId(String taskId);
    }

    SocketClient(SpeechEval eval, Listener listener) {
        // 初始化Listener
        wsListener = new Listener() {
            @Override
            public void onError(String status, String statusText) {
                // Socket errors are dropped after an abort or in HTTP mode. During a stop they are
                // only logged: ended stays false and timeouts stay armed, so the stop timeout can
                // still fire.
                if (aborted) return;
                if (httpMode) return;
                String action,msg;
                if (stopping) {
                    action = "ws-stopEnd-msg";
                    msg = "listener.onError" + client;
                } else {
                    // Outside a stop, the error ends the session and cancels every pending timeout
                    // before the caller hears of it.
                    ended = true;
                    action = "ws-onError";
                    //手动取消计时
                    EvalLogger.logEvent("ws-handler", "取消计时" + client);
                    handler.removeCallbacksAndMessages(null);
                    try {
                        listener.onError(status, statusText);
                    } catch (NullPointerException ignore) {
                    }
                    msg = "listener.onError(code, msg);-" + client;
                }
                EvalLogger.logEvent(action, msg);
            }

            @Override
            public void onResult(String message) {
                // Set even when aborted, so HTTP failures after any socket result are ignored.
                messageReceived = true;
                if (aborted) return;
                try {
                    // Timeouts are cleared only after the message parses, and only the payload
                    // text is forwarded. A malformed message leaves timeouts armed; a missing
                    // payload clears them but forwards nothing.
                    JSONObject object = new JSONObject(message);
                    handler.removeCallbacksAndMessages(null);
                    String payload = object.getString("payload");
                    listener.onResult(payload);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRealtimeResult(String message) {
                // Same handling as onResult, except that messageReceived is left unchanged.
                if (aborted) return;
                try {
                    JSONObject object = new JSONObject(message);
                    handler.removeCallbacksAndMessages(null);
                    // payload{文本，子结果}
                    String payload = object.getString("payload");
                    listener.onRealtimeResult(payload);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinished() {

                if (aborted) return;
                listener.onFinished();
            }

            @Override
            public void onWarning(String status, String statusText) {
                if (aborted) return;
                listener.onWarning(status, statusText);
            }

            @Override
            public void onTaskId(String taskId) {
                if (aborted) return;
                listener.onTaskId(taskId);
                // eval is the constructor argument, not the per-session field. During a stop the
                // task id triggers notifyStopped. Once the stop message was sent the stop timeout
                // stays armed; otherwise every pending timeout is cleared.
                if (stopping) {
                    eval.notifyStopped();
                }
                if (stopRequested) {
                    return;
                }
                handler.removeCallbacksAndMessages(null);
            }
        };
        EvalLogger.logEvent("ws-handler", "取消计时" + client);
        // Bound to the main looper, so every timeout task runs on the main thread.
        handler = new Handler(Looper.getMainLooper());
    }


}
