/*
 * Connects a Flutter method channel named "smart_speech_sdk" to the SpeechEvalManager singleton in
 * both directions. Dart calls arrive at onMethodCall, which picks a handler by method name. Most
 * handlers take values from a positional argument list, cast them, and pass them to one manager
 * method; the dispatcher then completes the Dart future. In the other direction, this instance is
 * registered as the manager's listener: each callback is posted to the main looper, where a notify
 * method packs the values into a map and invokes a Dart method on the same channel.
 * onAttachedToEngine must run first, because it creates the channel and sets the context that
 * every getInstance call uses.
 */
package app.speech.channel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

/**
 * One instance is both the handler for incoming Dart calls and the engine's listener. The channel
 * and context it depends on exist only from attach onward.
 */
public class SpeechPlugin implements FlutterPlugin, MethodCallHandler, SpeechEvalListener {
  /**
   * Created in onAttachedToEngine and used both to receive Dart calls and to send every notify
   * event back to Dart.
   */
  private MethodChannel channel;
  /**
   * Application context taken from the binding and passed to every SpeechEvalManager.getInstance
   * call; it stays null until attach.
   */
  private Context context;

  /**
   * Tied to the main looper so that channel.invokeMethod always runs on the main thread, whatever
   * thread a listener callback arrives on. Runnables posted from one thread run in the order they
   * were posted.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper());

  private void create(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    // With no arguments the manager is never touched, so the call has no effect on the engine.
    if (args == null) {
      return;
    }
    // Expects nine strings in this order: model path, secret, mode, three oral modes, UI language,
    // user id, app id. A shorter list throws IndexOutOfBoundsException and a non-string element
    // throws ClassCastException, so startEvaluation is never reached.
    String modelPath = (String) args.get(0);
    String appSecret = (String) args.get(1);
    String mode = (String) args.get(2);
    String firstOralMode = (String) args.get(3);
    String secondOralMode = (String) args.get(4);
    String thirdOralMode = (String) args.get(5);
    String uiLanguage = (String) args.get(6);
    String userId = (String) args.get(7);
    String appId = (String) args.get(8);
    // The Dart future for this call completes with null as soon as startEvaluation returns; it
    // carries no engine outcome.
    SpeechEvalManager.getInstance(context).startEvaluation(modelPath, appSecret,
            mode, firstOralMode, secondOralMode, thirdOralMode, uiLanguage, userId, appId);
  }

  private void destroy(@NonNull MethodCall call, @NonNull Result result) {
    SpeechEvalManager.getInstance(context).release();
  }

  private void feed(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    // The standard codec turns a Dart Uint8List into byte[]. Any other list type makes this cast
    // fail.
    byte[] data = (byte[]) args.get(0);
    SpeechEvalManager.getInstance(context).writeAudio(data);
  }

  /**
   * This setter and the ones after it read only element 0, so extra elements are ignored and an
   * empty list throws IndexOutOfBoundsException.
   */
  private void setAudioSavePath(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    // The path is passed on as a plain string; nothing here checks that it exists or can be
    // written.
    String path = (String) args.get(0);
    SpeechEvalManager.getInstance(context).setOutputPath(path);
  }

  private void setAudioUrl(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    // A null element throws NullPointerException when the Boolean is unboxed, before the manager
    // is called.
    boolean audioUrl = (boolean) args.get(0);
    SpeechEvalManager.getInstance(context).setCompressEnabled(audioUrl);
  }

  private void setClientData(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    String clientData = (String) args.get(0);
    SpeechEvalManager.getInstance(context).setUserToken(clientData);
  }

  private void setConnectTimeout(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    // Dart ints that fit in 32 bits arrive as Integer, so 3000 casts fine. 5000000000 arrives as
    // Long, and the cast throws ClassCastException.
    int timeout = (int) args.get(0);
    SpeechEvalManager.getInstance(context).setMaxDuration(timeout);
  }

  private void setConnti(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    // Uses the same Integer cast, so the same 32-bit limit on the Dart value applies.
    int connti = (int) args.get(0);
    SpeechEvalManager.getInstance(context).setMinDuration(connti);
  }

  private void setEnableWs(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    boolean enableWs = (boolean) args.get(0);
    SpeechEvalManager.getInstance(context).setSaveAudio(enableWs);
  }

  private void setLangType(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    String lang = (String) args.get(0);
    SpeechEvalManager.getInstance(context).setLanguage(lang);
  }

  private void setLooseness(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    int looseness = (int) args.get(0);
    SpeechEvalManager.getInstance(context).setTimeout(looseness);
  }

  private void setMaxPrefixSilence(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    int pause = (int) args.get(0);
    SpeechEvalManager.getInstance(context).setPauseTime(pause);
  }

  private void setMaxPrefixSilenceMs(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    int pauseMs = (int) args.get(0);
    SpeechEvalManager.getInstance(context).setLevel(pauseMs);
  }

  private void setMaxSuffixSilence(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    int tail = (int) args.get(0);
    SpeechEvalManager.getInstance(context).setMode(tail);
  }

  private void setMaxSuffixSilenceMs(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    int tailMs = (int) args.get(0);
    SpeechEvalManager.getInstance(context).setThreshold(tailMs);
  }

  private void setOnline(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    boolean online = (boolean) args.get(0);
    SpeechEvalManager.getInstance(context).setVadEnabled(online);
  }

  private void setParamsJson(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    // The string is forwarded unchanged; nothing here parses it or checks that it is valid JSON.
    String paramsJson = (String) args.get(0);
    SpeechEvalManager.getInstance(context).setParamsJson(paramsJson);
  }

  private void setPauseInterval(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    int interval = (int) args.get(0);
    SpeechEvalManager.getInstance(context).setPauseInterval(interval);
  }

  private void setPrecision(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    String precision = (String) args.get(0);
    SpeechEvalManager.getInstance(context).setRefText(precision);
  }

  private void setRatio(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    // Needs a Dart double. 1.5 arrives as Double and works, but a Dart int such as 1 arrives as
    // Integer, and this cast throws ClassCastException.
    double ratio = (double) args.get(0);
    SpeechEvalManager.getInstance(context).setScale(ratio);
  }

  private void setRealtime(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    boolean realtime = (boolean) args.get(0);
    SpeechEvalManager.getInstance(context).setRealtime(realtime);
  }

  private void setResponseTimeout(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    int timeout = (int) args.get(0);
    SpeechEvalManager.getInstance(context).setSentenceIndex(timeout);
  }

  private void setSampleRate(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    int rate = (int) args.get(0);
    // A common rate such as 16000 fits in 32 bits and arrives as Integer, so the int cast
    // succeeds.
    SpeechEvalManager.getInstance(context).setSamplingRate(rate);
  }

  private void setSaveAudio(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    boolean saveAudio = (boolean) args.get(0);
    SpeechEvalManager.getInstance(context).setAutoStop(saveAudio);
  }

  private void setScale(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    int scale = (int) args.get(0);
    SpeechEvalManager.getInstance(context).setScoreType(scale);
  }

  private void setServerApi(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    String url = (String) args.get(0);
    // The URL is passed through as given; no parsing or scheme check happens on this side.
    SpeechEvalManager.getInstance(context).setServerUrl(url);
  }

  private void setUserId(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    String userId = (String) args.get(0);
    SpeechEvalManager.getInstance(context).setUserId(userId);
  }

  private void start(@NonNull MethodCall call, @NonNull Result result) {
    // start, startRecorder and stop read no arguments, so anything Dart sends with them is
    // ignored.
    SpeechEvalManager.getInstance(context).startRecord();
  }

  private void startRecorder(@NonNull MethodCall call, @NonNull Result result) {
    SpeechEvalManager.getInstance(context).uploadAudio();
  }

  private void stop(@NonNull MethodCall call, @NonNull Result result) {
    SpeechEvalManager.getInstance(context).resetEngine();
  }

  /**
   * The getters reply with their value through result.success; it goes back to the awaiting Dart
   * future unchanged. Every other handler is answered with null once it returns.
   */
  private void getPlatformOs(@NonNull MethodCall call, @NonNull Result result) {
    String os = SpeechEvalManager.getInstance(context).getPlatform();
    result.success(os);
  }

  private void getPlatformVersion(@NonNull MethodCall call, @NonNull Result result) {
    String version = SpeechEvalManager.getInstance(context).getOsVersion();
    result.success(version);
  }

  private void getSdkVersion(@NonNull MethodCall call, @NonNull Result result) {
    String version = SpeechEvalManager.getInstance(context).getSdkVersion();
    result.success(version);
  }

  private void getDeviceId(@NonNull MethodCall call, @NonNull Result result) {
    String id = SpeechEvalManager.getInstance(context).getSessionId();
    result.success(id);
  }

  private void setMini(@NonNull MethodCall call, @NonNull Result result) {
    List<Object> args = (List<Object>) call.arguments;
    if (args == null) {
      return;
    }
    // Same Integer unboxing as the other int setters: a Long or null element throws before
    // setMiniDurationMs runs.
    int mini = (int) args.get(0);
    SpeechEvalManager.getInstance(context).setMiniDurationMs(mini);
  }

  /**
   * Dart receives the method engineInitState with a map of string keys code and msg. No reply
   * callback is passed, so any answer from Dart is dropped.
   */
  private void notifyEngineInitState(String code, String msg) {
    HashMap<String, String> params = new HashMap<>();
    params.put("code", code);
    params.put("msg", msg);
    channel.invokeMethod("engineInitState", params);
  }

  /**
   * The listener supplies taskId, code, msg in that order, and the values are reordered here by
   * key. Dart matches on the map keys, not on positions.
   */
  private void notifyError(String code, String msg, String taskId) {
    HashMap<String, String> params = new HashMap<>();
    params.put("code", code);
    params.put("msg", msg);
    params.put("taskId", taskId);
    channel.invokeMethod("onError", params);
  }

  /**
   * The bytes go as they are; the standard codec delivers byte[] to Dart as a Uint8List.
   */
  private void notifyAudio(byte[] data) {
    HashMap<String, Object> params = new HashMap<>();
    params.put("data", data);
    channel.invokeMethod("onGetAudio", params);
  }

  /**
   * The primitive is boxed into a Double and reaches Dart as a double.
   */
  private void notifyVolume(double volume) {
    HashMap<String, Double> params = new HashMap<>();
    params.put("volume", volume);
    channel.invokeMethod("onGetVolume", params);
  }

  private void notifyRealtimeResult(String result) {
    HashMap<String, String> params = new HashMap<>();
    params.put("result", result);
    channel.invokeMethod("onRealtimeResult", params);
  }

  /**
   * The value types are mixed, so an Object map is needed; online reaches Dart as a bool beside
   * the result string.
   */
  private void notifyResult(String result, boolean online) {
    HashMap<String, Object> params = new HashMap<>();
    params.put("result", result);
    params.put("online", online);
    channel.invokeMethod("onResult", params);
  }

  private void notifySaveAudioFile(String path) {
    HashMap<String, String> params = new HashMap<>();
    params.put("path", path);
    channel.invokeMethod("onSaveAudioFile", params);
  }

  private void notifyStartRecording() {
    // An empty string is sent instead of null, so Dart handlers for this event and for
    // onStopSending receive '' as their argument.
    channel.invokeMethod("onStartRecording", "");
  }

  private void notifyStopSending() {
    channel.invokeMethod("onStopSending", "");
  }

  private void notifyWarning(String code, String msg, String taskId) {
    HashMap<String, Object> params = new HashMap<>();
    params.put("code", code);
    params.put("msg", msg);
    params.put("taskId", taskId);
    channel.invokeMethod("onWarning", params);
  }

  private void notifyWsStart(String taskId) {
    HashMap<String, String> params = new HashMap<>();
    params.put("taskId", taskId);
    channel.invokeMethod("onWsStart", params);
  }

  private void cancel(@NonNull MethodCall call, @NonNull Result result) {
    SpeechEvalManager.getInstance(context).cancel();
  }

  @Override
  public void onRealtimeResult(String result) {
    // The callback only posts and returns at once; the lambda captures the result, and
    // notifyRealtimeResult sends it later on the main thread.
    mainHandler.post(() -> {
      notifyRealtimeResult(result);
    });
  }

  @Override
  public void onStopSending() {
    mainHandler.post(() -> {
      notifyStopSending();
    });
  }

  @Override
  public void onResult(String result, boolean online) {
    mainHandler.post(() -> {
      notifyResult(result, online);
    });
  }

  @Override
  public void onWarning(String taskId, String code, String msg) {
    mainHandler.post(() -> {
      // Arguments arrive as taskId, code, msg and are passed on in notifyWarning's order of code,
      // msg, taskId.
      notifyWarning(code, msg, taskId);
    });
  }

  @Override
  public void onAudioData(byte[] bytes) {
    mainHandler.post(() -> {
      // The lambda captures the array reference, not a copy, so Dart gets whatever the array holds
      // when the post runs.
      notifyAudio(bytes);
    });
  }

  @Override
  public void onVolume(double db) {
    mainHandler.post(() -> {
      notifyVolume(db);
    });
  }

  @Override
  public void onSaveAudioFile(String path) {
    mainHandler.post(() -> {
      notifySaveAudioFile(path);
    });
  }

  @Override
  public void onInitState(String code, String msg) {
    mainHandler.post(() -> {
      notifyEngineInitState(code, msg);
    });
  }

  @Override
  public void onError(String taskId, String code, String msg) {
    mainHandler.post(() -> {
      // As with warnings, the listener's taskId-first order is changed to match notifyError's
      // parameters.
      notifyError(code, msg, taskId);
    });
  }

  @Override
  public void onWsStart(String taskId) {
    mainHandler.post(() -> {
      notifyWsStart(taskId);
    });
  }

  @Override
  public void onStartRecording() {
    mainHandler.post(() -> {
      notifyStartRecording();
    });
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // Dart must open a channel with exactly this name, or calls in either direction will not meet
    // this handler.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "smart_speech_sdk");
    channel.setMethodCallHandler(this);
    context = flutterPluginBinding.getApplicationContext();
    // Registering this instance as the listener is what sends engine callbacks into the notify
    // methods above.
    SpeechEvalManager.getInstance(context).setListener(this);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Clearing the handler and the listener stops Dart calls and engine callbacks from reaching
    // this instance after detach.
    channel.setMethodCallHandler(null);
    // Uses the context saved at attach, so it refers to the same singleton the plugin registered
    // with.
    SpeechEvalManager.getInstance(context).setListener(null);
  }

  /**
   * Every handler runs on the platform thread that delivers the call. Unknown names fall through
   * to notImplemented, which Dart sees as MissingPluginException. The getters reply themselves;
   * the other calls, null arguments included, complete their Dart future with null.
   */
  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    switch (call.method) {
      case "engineCreate":
        create(call, result);
        break;
      case "engineDestroy":
        destroy(call, result);
        break;
      case "engineFeed":
        feed(call, result);
        break;
      case "engineSetMini":
        setMini(call, result);
        break;
      case "engineSetAudioSavePath":
        setAudioSavePath(call, result);
        break;
      case "engineSetAudioUrl":
        setAudioUrl(call, result);
        break;
      case "engineSetClientData":
        setClientData(call, result);
        break;
      case "engineSetConnectTimeout":
        setConnectTimeout(call, result);
        break;
      case "engineSetConnti":
        setConnti(call, result);
        break;
      case "engineSetEnableWS":
        setEnableWs(call, result);
        break;
      case "engineSetLangType":
        setLangType(call, result);
        break;
      case "engineSetLooseness":
        setLooseness(call, result);
        break;
      case "engineSetMaxPrefixSilence":
        setMaxPrefixSilence(call, result);
        break;
      case "engineSetMaxPrefixSilenceMs":
        setMaxPrefixSilenceMs(call, result);
        break;
      case "engineSetMaxSuffixSilence":
        setMaxSuffixSilence(call, result);
        break;
      case "engineSetMaxSuffixSilenceMs":
        setMaxSuffixSilenceMs(call, result);
        break;
      case "engineSetOnline":
        setOnline(call, result);
        break;
      case "engineSetModePath":
        // accepted but ignored
        break;
      case "engineSetParamsJson":
        setParamsJson(call, result);
        break;
      case "engineSetPauseInterval":
        setPauseInterval(call, result);
        break;
      case "engineSetPrecision":
        setPrecision(call, result);
        break;
      case "engineSetRatio":
        setRatio(call, result);
        break;
      case "engineSetRealtime":
        setRealtime(call, result);
        break;
      case "engineSetResponseTimeout":
        setResponseTimeout(call, result);
        break;
      case "engineSetSampleRate":
        setSampleRate(call, result);
        break;
      case "engineSetSaveAudio":
        setSaveAudio(call, result);
        break;
      case "engineSetScale":
        setScale(call, result);
        break;
      case "engineSetServerAPI":
        setServerApi(call, result);
        break;
      case "engineSetUserId":
        setUserId(call, result);
        break;
      case "engineStart":
        start(call, result);
        break;
      case "engineStartRecorder":
        startRecorder(call, result);
        break;
      case "engineStop":
        stop(call, result);
        break;
      case "getPlatformOS":
        getPlatformOs(call, result);
        // Uses return instead of break because the getter has already replied; continuing to
        // success(null) would reply a second time, which the channel rejects with an
        // IllegalStateException.
        return;
      case "getPlatformVersion":
        getPlatformVersion(call, result);
        return;
      case "engineGetSdkVersion":
        getSdkVersion(call, result);
        return;
      case "engineCancel":
        cancel(call, result);
        break;
      case "engineGetDeviceId":
        getDeviceId(call, result);
        return;
      default:
        result.notImplemented();
        // Returning here keeps success(null) from being sent after notImplemented.
        return;
    }
    // Reached by every case that ends in break. An exception thrown inside a handler, such as a
    // failed cast, skips this line.
    result.success(null);
  }
}
