/*
 * Opens one OkHttp WebSocket to the evaluation service as soon as it is constructed. The request
 * carries a bearer token stored in Prefs under the app id, plus SDK and device headers. Text
 * frames are parsed as JSON and routed by header.name to SocketClient.Listener callbacks. The
 * open, started and state fields follow those events, and the closing flag makes the callbacks
 * close the socket instead of reporting. On a transport failure, control passes to the retry
 * handler's startFallback.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.OkHttpClient;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

import storage.Prefs;

public class EvalWebSocket {
    private String url;
    private Context context;

    private final SocketClient.Listener listener;
    private SpeechEval speechEval;
    /**
     * True between an EvaluationStarted frame and the following EvaluationCompleted or
     * EvaluationError.
     */
    private boolean started = false;
    /**
     * Set only by onOpen through setOpen; no callback here clears it.
     */
    private boolean open = false;
    OkHttpClient httpClient;
    private ConnectionState state = ConnectionState.NOT_YET_CONNECTED;
    WebSocket webSocket;
    private boolean closing;
    /**
     * Static, so the id from the latest EvaluationStarted is shared by all instances.
     */
    private static   String taskId;

    private SocketClient retryHandler;
    /**
     * Returns false when there is no ConnectivityManager or no active network.
     */
    public static boolean isNetworkAvailable(Context con) {
        ConnectivityManager connectivityManager = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * Does nothing before a socket exists. Once closing is set, the open, started, result,
     * realtime and error callbacks stop reaching the listener and close their socket instead.
     */
    public void close() {
        if (webSocket == null)
            return;
        // 1000 is the normal-closure status code.
        webSocket.close(1000, "close ...");
        EvalLogger.logEvent("ws-send-close", "手动关闭链接"+webSocket);
        // Set after the close request. Callbacks that arrive later read it and close rather than
        // notify.
        closing = true;
    }

    public ConnectionState getState() {
        return state;
    }



    public boolean isOpen() {
        return open;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Returns false when no socket has been created or the socket no longer takes messages (closing,
     * closed or failed), so the message is dropped.
     */
    public boolean sendMessage(String message){
        if(webSocket == null)
            return false;
        EvalLogger.logEvent("ws-send-message", message+"-"+webSocket);
        try {
            return webSocket.send(message);
        }catch (NullPointerException e){
            System.out.println("发生了7 NullPointerException："+ e.getMessage());
            return false;
        }
    }

    /**
     * The boolean from send is ignored, so a frame refused by a closing socket is lost without
     * notice.
     */
    public void sendAudio(byte[] data){
        if(webSocket == null) {
            EvalLogger.logEvent("ws-send-byte",  "WebSocket == null");
            return;
        }

        EvalLogger.logEvent("ws-send-音频byte", data.length+"-"+webSocket);
        try {
            // Audio goes out as a binary frame; JSON commands go through sendMessage as text.
            webSocket.send(  okio.ByteString.of(data));
        }catch (NullPointerException e){
            System.out.println("发生了6 NullPointerException："+ e.getMessage());
        }
    }



    public void setOpen(boolean open) {
        this.open = open;
    }

    /**
     * The platform's default trust store is used with 15-second connect, read and write timeouts.
     * Redirects are not followed. Checked TLS setup errors are rethrown unchecked.
     */
    public EvalWebSocket(Context context, String url, SpeechEval speechEval, SocketClient.Listener listener, SocketClient retryHandler) {
        this.context = context;
        this.url = url;
        this.speechEval = speechEval;
        this.retryHandler = retryHandler;
        try {
            // 使用系统默认的证书校验
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            final SSLContext sslContext = SSLContext.getInstance("TLs");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .build();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (KeyManagementException e) {
            throw new RuntimeException(e);
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
        this.listener = listener;
        // The token is read per app id, so each appId has its own stored token.
        String key = "soe-token-" + speechEval.getAppId();
        String token = Prefs.getString(context, key);
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("sdk", "android")
                .addHeader("version", "1.5.4.2")
                .addHeader("os", "Android " + Build.VERSION.RELEASE)
                .addHeader("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                .build();

        // 关闭之前的连接
        if (webSocket != null) {
            webSocket.close(1000, "Closing previous connection");
            webSocket = null;
        }

        // 建立新的连接
        webSocket = httpClient.newWebSocket(request, new WebSocketListener() {
            // If close was requested before the handshake finished, the new socket is closed at
            // once and open stays false.
            public void onOpen(WebSocket webSocket, Response response) {
                EvalLogger.logEvent("ws-握手时间", closing+"");
                if(closing){
                    webSocket.close(1000, "close ...");
                }else {
                    EvalWebSocket.this.setOpen(true);
                    EvalWebSocket.this.state = ConnectionState.OPEN;
                }
            }

            // Frames without a header, with an unknown name, or with bad JSON are dropped; JSON
            // errors are only printed.
            public void onMessage(WebSocket webSocket, String text) {
                try {
                    JSONObject jsonObject = new JSONObject(text);
                    if (jsonObject.has("header")) {
                        JSONObject header = jsonObject.getJSONObject("header");
                        String name = header.getString("name");
                        switch (name) {
                            case "EvaluationStarted":
                                if(closing){
                                    webSocket.close(1000, "close ...");
                                    return;
                                }
                                EvalWebSocket.this.started = true;
                                // The id is saved before listener.onTaskId gets it.
                                taskId = header.getString("taskId");
                                listener.onTaskId(header.getString("taskId"));
                                EvalLogger.logEvent("ws-EvaluationStarted", jsonObject.toString()+"-"+EvalWebSocket.this.webSocket);

                                break;
                            case "EvaluationCompleted":
                                // Not gated by closing, so completion is reported even after
                                // close.
                                listener.onFinished();
                                EvalWebSocket.this.started = false;
                                break;
                            case "EvaluationResult":
                                EvalLogger.logEvent("ws-Result", "Result :"+jsonObject.toString()+"-"+EvalWebSocket.this.webSocket);
                                if(closing){
                                    webSocket.close(1000, "close ...");
                                    return;
                                }
                                listener.onResult(jsonObject.toString());
                                break;
                            case "EvaluationRealtimeResult":
                                if(closing){
                                    webSocket.close(1000, "close ...");
                                    return;
                                }
                                listener.onRealtimeResult(jsonObject.toString());
                                break;
                            case "EvaluationError": {
                                // Both fields are read before the closing check, so a frame
                                // missing either one is dropped by the JSONException handler.
                                String status = header.getString("status");
                                String statusText = header.getString("statusText");
                                if(closing){
                                    webSocket.close(1000, "close ...");
                                    return;
                                }
                                listener.onError(status, statusText);
                                EvalLogger.logEvent("ws-EvaluationError", jsonObject.toString()+"-"+EvalWebSocket.this.webSocket);
                                EvalLogger.logEvent("ws-Error", "Error :"+status+statusText+"-"+EvalWebSocket.this.webSocket);
                                EvalLogger.logEvent("ws-EvaluationError-isNetworkAvailable", ""+isNetworkAvailable(context));
                                EvalWebSocket.this.started = false;
                                break;
                            }
                            case "EvaluationWarning": {
                                String status = header.getString("status");
                                String statusText = header.getString("statusText");
                                // Warnings reach the listener even while closing.
                                listener.onWarning(status, statusText);
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public void onClosed(WebSocket webSocket, int code, String reason) {
                EvalLogger.logEvent("ws-onClose", "code = " + code + ", reason = " + reason+"-"+EvalWebSocket.this.webSocket);
                // CLOSED marks a completed close handshake, unlike WS_CLOSED, which onFailure
                // sets.
                EvalWebSocket.this.state = ConnectionState.CLOSED;
                EvalLogger.logEvent("ws-onClosed-isNetworkAvailable", ""+isNetworkAvailable(context));
            }

            // Passes the peer's code and reason to close on the socket this instance holds, which
            // need not be the callback's argument. A close without a code (1005, which may not be
            // sent) is answered with 1000.
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                System.out.println("onClosing = " + code + ", reason = " + "close ...");
                EvalWebSocket.this.state = ConnectionState.CLOSING;
                if (EvalWebSocket.this.webSocket != null) {
                    EvalWebSocket.this.webSocket.close(code == 1005 ? 1000 : code, reason);
                }

            }

            // Setting closing first means close() below and any late callbacks do not notify the
            // listener. The retry handler receives the same context, SpeechEval and itself.
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                EvalWebSocket.this.state = ConnectionState.WS_CLOSED;

                t.printStackTrace();
                closing = true;
                retryHandler.startFallback(context,speechEval,retryHandler);
                EvalWebSocket.this.close();
            }



        });
        // Each new connection starts with closing cleared.
        closing = false;

    }




    /**
     * NOT_YET_CONNECTED until onOpen, CLOSING when the peer starts closing, CLOSED after a clean
     * close, WS_CLOSED after a failure.
     */
    public enum ConnectionState {
        NOT_YET_CONNECTED, OPEN, CLOSING, CLOSED, WS_CLOSED,
    }


}
