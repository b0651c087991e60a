/*
 * Wraps one shared OkHttpClient for the SDK's asynchronous HTTP calls and adds two Android
 * connectivity checks. The static initializer builds the client with 15-second connect, read and
 * write timeouts and a TLS socket factory backed by the platform's default trust managers, then
 * prepares the media types. Each request method builds a multipart or JSON body and enqueues it,
 * so results arrive only through the given Callback. Only uploadAudioFile records its call in
 * currentCall, which cancelCurrentCall cancels and clears.
 */
package com.selrarel.speech_eval_sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.File;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class HttpUtils {

    /**
     * Set only by uploadAudioFile, and each new upload replaces the previous reference, so only
     * the most recent audio upload can be cancelled through cancelCurrentCall.
     */
    static Call currentCall;
    private static final OkHttpClient client;
    private static final MediaType jsonMediaType,octetMediaType;
    public static final MediaType textMediaType;

    static {
        // 创建OkHttpClient并设置超时时间
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .sslSocketFactory(createSslSocketFactory(), (X509TrustManager) createTrustManagers()[0]);
        // Built once at class load and reused by every request method, so all calls share the same
        // timeouts, TLS settings and connection pool.
        client = builder.build();
        jsonMediaType = MediaType.get("application/json; charset=utf-8");
        textMediaType = MediaType.get("text/plain");
        octetMediaType = MediaType.get("application/octet-stream");
    }

    /**
     * Cancelling makes OkHttp report onFailure to the upload's Callback unless the call has
     * already finished; clearing the field means a second call here does nothing.
     */
    static void cancelCurrentCall() {
        if (currentCall != null) {
            currentCall.cancel();
            currentCall = null;
        }
    }

    /**
     * Any failure is rethrown as RuntimeException; because the static initializer calls this, such
     * a failure surfaces as ExceptionInInitializerError and HttpUtils cannot be loaded.
     */
    static SSLSocketFactory createSslSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, HttpUtils.createTrustManagers(), new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // 使用系统默认的证书校验
    private static TrustManager[] createTrustManagers() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks whether the app's manifest requests INTERNET, not whether it is granted at run time;
     * returns false when no permissions are declared or the package lookup fails.
     */
    public static boolean hasInternetPermission(Context context) {
        try {
            PackageInfo info = context.getPackageManager().
                    getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = info.requestedPermissions;
            if (permissions == null) {
                return false;
            }
            for (String permission : permissions) {
                if ("android.permission.INTERNET".equals(permission)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // All three checks are needed: with no active network the info is null, and an existing
        // network may still be unavailable or not yet connected.
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    }

    /**
     * Sends params as form fields and the file as part "audioFile" with the given mediaType.
     * Unlike postJson, headers goes to Headers.of without a null check. The call is enqueued, so
     * this returns before the upload finishes.
     */
    static void uploadAudioFile(String url, Map<String, String> params, Map<String, String> headers, File audioFile, MediaType mediaType, Callback callback) {
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            Set<String> keys = params.keySet();
            for (String key : keys) {
                // Null values are skipped.
                String value = params.get(key);
                if (value != null) {
                    multipartBodyBuilder.addFormDataPart(key, value);
                }
            }
        }
        RequestBody fileBody = RequestBody.create(mediaType, audioFile);
        multipartBodyBuilder.addFormDataPart("audioFile", audioFile.getName(), fileBody);
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .headers(Headers.of(headers))
                .post(multipartBodyBuilder.build());
        Call call = client.newCall(requestBuilder.build());
        // Recorded before enqueue so cancelCurrentCall can reach the call right away.
        currentCall = call;
        call.enqueue(callback);
    }

    /**
     * Works like uploadAudioFile, but names the file part "file", sends no custom headers and is
     * not tracked in currentCall, so cancelCurrentCall cannot cancel it.
     */
    static void uploadFile(String url, Map<String, String> params, File file, MediaType mediaType, Callback callback) {
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            Set<String> keys = params.keySet();
            for (String key : keys) {
                String value = params.get(key);
                if (value != null) {
                    multipartBodyBuilder.addFormDataPart(key, value);
                }
            }
        }
        RequestBody fileBody = RequestBody.create(mediaType, file);
        multipartBodyBuilder.addFormDataPart("file", file.getName(), fileBody);
        Request.Builder requestBuilder = new Request.Builder().url(url).post(multipartBodyBuilder.build());
        Call call = client.newCall(requestBuilder.build());
        call.enqueue(callback);
    }

    /**
     * Multipart form with text fields only; null values are dropped, as in the upload methods.
     */
    static void postForm(String url, Map<String, String> params, Callback callback) {
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null) {
            Set<String> keys = params.keySet();
            for (String key : keys) {
                String value = params.get(key);
                if (value != null) {
                    multipartBodyBuilder.addFormDataPart(key, value);
                }
            }
        }
        Request.Builder requestBuilder = new Request.Builder().url(url).post(multipartBodyBuilder.build());
        Call call = client.newCall(requestBuilder.build());
        call.enqueue(callback);
    }

    /**
     * Sends json as the raw body with type application/json; charset=utf-8, and headers are
     * optional here.
     */
    public static void postJson(String url, String json, HashMap<String, String> headers, Callback callback) {
        RequestBody body = RequestBody.create(jsonMediaType, json);
        Request.Builder requestBuilder = new Request.Builder().url(url).post(body);
        if (headers != null) {
            requestBuilder.headers(Headers.of(headers));
        }
        Request request = requestBuilder.build();
        Call call = client.newCall(request);
        call.enqueue(callback);
    }
}
