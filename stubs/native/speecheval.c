/*
 * speecheval.c - stand-in for the vendor's offline speech-evaluation engine
 * (com.selrarel.speech_eval_sdk.JNI: measures the fed PCM and scores it against the text)
 * and its licence check (SpeechEvalAuth.doCheck, which always refuses; getAndroidId),
 * plus the com.selrarel.libopus.Opus JNI wrapper, handed on to Debian's libopus.
 */
#define _POSIX_C_SOURCE 200809L /* strdup */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <opus/opus.h>

#define OPUS_RATE 16000
#define OPUS_MAX_PACKET 4000
#define DEFAULT_RATE 16000

/* ---------------------------------------------------------------- libopus wrapper */

static OpusEncoder *g_encoder;
static pthread_mutex_t g_opus_lock = PTHREAD_MUTEX_INITIALIZER;

/* Caller holds g_opus_lock. */
static void ensure_encoder(void)
{
    if (g_encoder == NULL) /* returns NULL on failure */
        g_encoder = opus_encoder_create(OPUS_RATE, 1, OPUS_APPLICATION_VOIP, NULL);
}

JNIEXPORT void JNICALL Java_com_selrarel_libopus_Opus_init(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&g_opus_lock);
    ensure_encoder();
    pthread_mutex_unlock(&g_opus_lock);
}

JNIEXPORT jbyteArray JNICALL Java_com_selrarel_libopus_Opus_nativeEncode(JNIEnv *env, jclass cls,
                                                                         jshortArray pcm)
{
    unsigned char packet[OPUS_MAX_PACKET];
    opus_int32 len = -1;
    (void)cls;
    jsize n = pcm ? (*env)->GetArrayLength(env, pcm) : 0;
    jshort *samples = n > 0 ? (*env)->GetShortArrayElements(env, pcm, NULL) : NULL;
    if (samples != NULL) {
        pthread_mutex_lock(&g_opus_lock);
        ensure_encoder();
        if (g_encoder != NULL)
            len = opus_encode(g_encoder, samples, n, packet, sizeof packet);
        pthread_mutex_unlock(&g_opus_lock);
        (*env)->ReleaseShortArrayElements(env, pcm, samples, JNI_ABORT);
    }
    if (len < 0)
        len = 0; /* encoder error or bad frame size: empty packet */
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL && len > 0)
        (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *)packet);
    return out;
}

JNIEXPORT void JNICALL Java_com_selrarel_libopus_Opus_release(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&g_opus_lock);
    if (g_encoder != NULL)
        opus_encoder_destroy(g_encoder);
    g_encoder = NULL;
    pthread_mutex_unlock(&g_opus_lock);
}

/* ---------------------------------------------------------------- helpers */

/* Java's modified UTF-8 equals standard UTF-8 for BMP text; only U+0000 and
 * supplementary characters differ, which is acceptable for this stand-in. */
static char *dup_jstring(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return strdup("");
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf ? utf : "");
    if (utf != NULL)
        (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

/* JSON-escape src into a new buffer: quotes, backslashes and control characters are
 * escaped, bytes >= 0x80 (UTF-8) pass through unchanged. */
static char *json_escape(const char *src)
{
    char *out = malloc(strlen(src) * 6 + 1), *p = out;
    if (out == NULL)
        return NULL;
    for (const unsigned char *s = (const unsigned char *)src; *s; s++) {
        switch (*s) {
        case '"':  *p++ = '\\'; *p++ = '"'; break;
        case '\\': *p++ = '\\'; *p++ = '\\'; break;
        case '\n': *p++ = '\\'; *p++ = 'n'; break;
        case '\r': *p++ = '\\'; *p++ = 'r'; break;
        case '\t': *p++ = '\\'; *p++ = 't'; break;
        default:
            if (*s < 0x20)
                p += sprintf(p, "\\u%04x", *s);
            else
                *p++ = (char)*s;
        }
    }
    *p = '\0';
    return out;
}

static jstring status_json(JNIEnv *env, int code, const char *message)
{
    char buf[256];
    snprintf(buf, sizeof buf, "{\"error_code\":%d,\"message\":\"%s\"}", code, message);
    return (*env)->NewStringUTF(env, buf);
}

/* ---------------------------------------------------------------- evaluation engine */

static struct {
    char *language;        /* language loaded by initSession */
    int sample_rate;
    char *text;            /* reference text of the current session */
    long long bytes;       /* bytes fed to setData */
    long long samples;     /* 16-bit little-endian samples decoded */
    double sum_squares;    /* sum of sample^2 */
    int has_odd;           /* a trailing byte waiting for its partner */
    unsigned char odd;
} g_sess = { NULL, DEFAULT_RATE, NULL, 0, 0, 0.0, 0, 0 };
static pthread_mutex_t g_sess_lock = PTHREAD_MUTEX_INITIALIZER;

static void replace_str(char **slot, char *value) { free(*slot); *slot = value; }

/* Caller holds g_sess_lock. */
static void clear_audio(void)
{
    g_sess.bytes = g_sess.samples = 0;
    g_sess.sum_squares = 0.0;
    g_sess.has_odd = 0;
}

/* Expected reading time of the text: 80 ms per ASCII letter/digit, 250 ms per
 * non-ASCII character (counted once per UTF-8 lead byte, e.g. a CJK syllable). */
static double expected_ms(const char *text)
{
    double ms = 0.0;
    for (const unsigned char *s = (const unsigned char *)text; *s; s++) {
        if ((*s >= '0' && *s <= '9') || ((*s | 0x20) >= 'a' && (*s | 0x20) <= 'z'))
            ms += 80.0;
        else if (*s >= 0xC0)
            ms += 250.0;
    }
    return ms;
}

/* Builds the result JSON from the session so far; caller holds g_sess_lock.
 * Score: overall = round(100 * timing * loudness), where
 *   timing   = min(d/e, e/d) for duration d and expected reading time e (0 if either is 0),
 *   loudness = clamp((volume_dB - 30) / 30, 0, 1) with volume_dB = 20*log10(rms of int16). */
static jstring session_json(JNIEnv *env, int with_score)
{
    int rate = g_sess.sample_rate > 0 ? g_sess.sample_rate : DEFAULT_RATE;
    long long duration = g_sess.samples * 1000 / rate;
    double rms = g_sess.samples > 0 ? sqrt(g_sess.sum_squares / (double)g_sess.samples) : 0.0;
    double volume = rms > 0.0 ? 20.0 * log10(rms) : 0.0;
    double expect = expected_ms(g_sess.text ? g_sess.text : "");
    double timing = 0.0, loud = (volume - 30.0) / 30.0;
    if (duration > 0 && expect > 0.0)
        timing = duration < expect ? duration / expect : expect / duration;
    loud = loud < 0.0 ? 0.0 : loud > 1.0 ? 1.0 : loud;
    int overall = (int)(100.0 * timing * loud + 0.5);

    /* volume in hundredths, printed with integers so the locale cannot change the '.' */
    long long centi = (long long)(volume * 100.0 + (volume < 0.0 ? -0.5 : 0.5));
    char *text = json_escape(g_sess.text ? g_sess.text : "");
    if (text == NULL)
        return status_json(env, -1, "out of memory");
    size_t size = strlen(text) + 256;
    char *buf = malloc(size);
    jstring out = NULL;
    if (buf != NULL) {
        int n = snprintf(buf, size, "{\"error_code\":0,\"result\":{\"text\":\"%s\",\"bytes\":%lld,"
                         "\"duration\":%lld,\"volume\":%s%lld.%02lld", text, g_sess.bytes, duration,
                         centi < 0 ? "-" : "", llabs(centi) / 100, llabs(centi) % 100);
        if (with_score)
            n += snprintf(buf + n, size - n, ",\"overall\":%d", overall);
        snprintf(buf + n, size - n, "}}");
        out = (*env)->NewStringUTF(env, buf);
        free(buf);
    }
    free(text);
    return out ? out : status_json(env, -1, "out of memory");
}

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_initModel(
    JNIEnv *env, jclass cls, jobject soe, jobject context, jstring configPath,
    jstring checkUrl, jstring language, jint sampleRate)
{
    (void)cls; (void)soe; (void)context; (void)checkUrl; (void)language;
    char *path = dup_jstring(env, configPath);
    FILE *f = path ? fopen(path, "r") : NULL;
    free(path);
    if (f == NULL)
        return status_json(env, -1, "config file could not be opened");
    fclose(f);
    pthread_mutex_lock(&g_sess_lock);
    if (sampleRate > 0)
        g_sess.sample_rate = sampleRate;
    pthread_mutex_unlock(&g_sess_lock);
    return status_json(env, 0, "success");
}

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_initSession(
    JNIEnv *env, jclass cls, jobject soe, jstring language, jint sampleRate)
{
    (void)cls; (void)soe;
    char *lang = dup_jstring(env, language);
    pthread_mutex_lock(&g_sess_lock);
    replace_str(&g_sess.language, lang);
    if (sampleRate > 0)
        g_sess.sample_rate = sampleRate;
    pthread_mutex_unlock(&g_sess_lock);
    return status_json(env, 0, "success");
}

/* EvalSession.startSession passes the text to evaluate in i18n and the sample rate in
 * evaluationMode; the other slots are ignored. */
JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_resetSession(
    JNIEnv *env, jclass cls, jobject soe, jobject context, jstring appId, jstring appKey,
    jint evaluationMode, jint evaluationCategory, jint scoreType, jstring refText, jstring i18n,
    jstring libPath, jstring modelPath, jboolean isPrivacy, jint timeout, jint paramsLevel,
    jint soeServer, jint extraFlags, jint extraOptions, jstring soeParams, jint format)
{
    (void)cls; (void)soe; (void)context; (void)appId; (void)appKey; (void)evaluationCategory;
    (void)scoreType; (void)refText; (void)libPath; (void)modelPath; (void)isPrivacy;
    (void)timeout; (void)paramsLevel; (void)soeServer; (void)extraFlags; (void)extraOptions;
    (void)soeParams; (void)format;
    char *text = dup_jstring(env, i18n);
    pthread_mutex_lock(&g_sess_lock);
    replace_str(&g_sess.text, text);
    if (evaluationMode > 0)
        g_sess.sample_rate = evaluationMode;
    clear_audio();
    pthread_mutex_unlock(&g_sess_lock);
    return status_json(env, 0, "success");
}

/* The caller passes the language as sessionId and the end flag as format. */
JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_setData(
    JNIEnv *env, jclass cls, jobject soe, jstring sessionId, jint format, jbyteArray audio)
{
    (void)cls; (void)soe; (void)sessionId; (void)format;
    jsize n = audio ? (*env)->GetArrayLength(env, audio) : 0;
    jbyte *data = n > 0 ? (*env)->GetByteArrayElements(env, audio, NULL) : NULL;
    pthread_mutex_lock(&g_sess_lock);
    if (data != NULL) {
        const unsigned char *b = (const unsigned char *)data;
        g_sess.bytes += n;
        for (jsize i = 0; i < n; i++) {
            if (!g_sess.has_odd) { /* low byte: wait for the high byte */
                g_sess.odd = b[i];
                g_sess.has_odd = 1;
                continue;
            }
            double v = (double)(short)(g_sess.odd | (b[i] << 8));
            g_sess.sum_squares += v * v;
            g_sess.samples++;
            g_sess.has_odd = 0;
        }
    }
    jstring out = session_json(env, 0);
    pthread_mutex_unlock(&g_sess_lock);
    if (data != NULL)
        (*env)->ReleaseByteArrayElements(env, audio, data, JNI_ABORT);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_getResult(
    JNIEnv *env, jclass cls, jobject soe, jstring sessionId, jint signalType)
{
    (void)cls; (void)soe; (void)sessionId; (void)signalType;
    pthread_mutex_lock(&g_sess_lock);
    jstring out = session_json(env, 1);
    pthread_mutex_unlock(&g_sess_lock);
    return out;
}

JNIEXPORT void JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_releaseModelAll(JNIEnv *env,
                                                                               jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&g_sess_lock);
    replace_str(&g_sess.language, NULL);
    replace_str(&g_sess.text, NULL);
    g_sess.sample_rate = DEFAULT_RATE;
    clear_audio();
    pthread_mutex_unlock(&g_sess_lock);
}

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_JNI_soeGetVersion(JNIEnv *env,
                                                                               jclass cls)
{
    (void)cls;
    return (*env)->NewStringUTF(env, "{\"version\":\"stub-1.0\"}");
}

/* ---------------------------------------------------------------- licence check */

JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_SpeechEvalAuth_doCheck(
    JNIEnv *env, jclass cls, jobject context, jstring params)
{
    (void)cls; (void)context; (void)params;
    return status_json(env, -40002, "licence check refused");
}

/* Settings.Secure.getString(context.getContentResolver(), "android_id"), with the class
 * loaded through the class loader of SpeechEvalAuth. Returns null on any failure. */
JNIEXPORT jstring JNICALL Java_com_selrarel_speech_1eval_1sdk_SpeechEvalAuth_getAndroidId(
    JNIEnv *env, jclass cls, jobject context)
{
    jobject id = NULL, resolver = NULL, loader = NULL;
    jclass secure = NULL;
    jmethodID m;
    if (context == NULL)
        return NULL;
    m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, context), "getContentResolver",
                            "()Landroid/content/ContentResolver;");
    if (m != NULL)
        resolver = (*env)->CallObjectMethod(env, context, m);
    if (!(*env)->ExceptionCheck(env)) {
        m = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Class"), "getClassLoader",
                                "()Ljava/lang/ClassLoader;");
        loader = m ? (*env)->CallObjectMethod(env, cls, m) : NULL;
    }
    if (loader != NULL && !(*env)->ExceptionCheck(env)) {
        m = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/ClassLoader"), "loadClass",
                                "(Ljava/lang/String;)Ljava/lang/Class;");
        if (m != NULL)
            secure = (*env)->CallObjectMethod(env, loader, m,
                (*env)->NewStringUTF(env, "android.provider.Settings$Secure"));
    } else if (!(*env)->ExceptionCheck(env)) {
        secure = (*env)->FindClass(env, "android/provider/Settings$Secure");
    }
    if (secure != NULL && !(*env)->ExceptionCheck(env)) {
        m = (*env)->GetStaticMethodID(env, secure, "getString",
            "(Landroid/content/ContentResolver;Ljava/lang/String;)Ljava/lang/String;");
        if (m != NULL)
            id = (*env)->CallStaticObjectMethod(env, secure, m, resolver,
                                                (*env)->NewStringUTF(env, "android_id"));
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        id = NULL;
    }
    return (jstring)id;
}
