/*
 * Stands in for the native whisper engine (libwhisper.so behind
 * com.syvefen.readers.speech.whisper.WhisperLib): the real one is whisper.cpp with a model of
 * hundreds of megabytes. This one hears plainly from the samples it is given, in 10 ms frames:
 * a frame at or above -40 dBFS (RMS 0.01) is sound. Runs of sound, with gaps under half a second
 * closed and padded by the VAD padding when a VAD model is given, become segments whose text
 * says what was heard: when, how loud and at what pitch (from the zero crossings). Audio
 * without sound gives one "[BLANK_AUDIO]" segment, as whisper does. It hears one language,
 * English. initContext and speechShare take only files that start with the ggml magic.
 * Built by the pom with gcc into target/native/libwhisper.so.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define RATE 16000
#define FRAME 160          /* 10 ms, whisper's time unit */
#define LOUD 0.01f         /* -40 dBFS */
#define GAP 50             /* frames: shorter silences do not split a segment */
#define SHORTEST 5         /* frames: shorter sounds are clicks, not heard */

typedef struct { jlong t0, t1; char text[200]; } segment;

typedef struct {
    segment *segs;
    int count;
    char lang[16];
} context;

static volatile int cancelled = 0;
static volatile int percent = 0;

/* Whether the file at path starts with the ggml magic 0x67676d6c (little-endian "lmgg"). */
static int is_ggml(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return 0;
    unsigned char m[4];
    int ok = fread(m, 1, 4, f) == 4 && m[0] == 'l' && m[1] == 'm' && m[2] == 'g' && m[3] == 'g';
    fclose(f);
    return ok;
}

static float frame_rms(const float *a, int n, int i) {
    double e = 0;
    int end = (i + 1) * FRAME < n ? (i + 1) * FRAME : n;
    for (int k = i * FRAME; k < end; k++) e += (double)a[k] * a[k];
    return end > i * FRAME ? (float)sqrt(e / (end - i * FRAME)) : 0.0f;
}

JNIEXPORT void JNICALL Java_com_syvefen_readers_speech_whisper_WhisperLib_cancel(JNIEnv *env, jclass c) {
    cancelled = 1;
}

JNIEXPORT jlong JNICALL Java_com_syvefen_readers_speech_whisper_WhisperLib_initContext(JNIEnv *env, jclass c, jstring model) {
    const char *path = (*env)->GetStringUTFChars(env, model, NULL);
    int ok = is_ggml(path);
    (*env)->ReleaseStringUTFChars(env, model, path);
    if (!ok) return 0;
    return (jlong)(intptr_t)calloc(1, sizeof(context));
}

JNIEXPORT void JNICALL Java_com_syvefen_readers_speech_whisper_WhisperLib_freeContext(JNIEnv *env, jclass c, jlong ptr) {
    context *ctx = (context *)(intptr_t)ptr;
    if (!ctx) return;
    free(ctx->segs);
    free(ctx);
}

JNIEXPORT jint JNICALL Java_com_syvefen_readers_speech_whisper_WhisperLib_fullTranscribe(
        JNIEnv *env, jclass c, jlong ptr, jint threads, jstring language, jstring prompt,
        jstring vadModel, jint vadPadMs, jfloatArray audio) {
    context *ctx = (context *)(intptr_t)ptr;
    cancelled = 0;
    percent = 0;
    free(ctx->segs);
    ctx->segs = NULL;
    ctx->count = 0;

    strcpy(ctx->lang, "en");
    if (language) {
        const char *l = (*env)->GetStringUTFChars(env, language, NULL);
        if (*l && strcmp(l, "auto") != 0) snprintf(ctx->lang, sizeof ctx->lang, "%s", l);
        (*env)->ReleaseStringUTFChars(env, language, l);
    }
    int pad = vadModel ? vadPadMs / 10 : 0;

    jsize n = (*env)->GetArrayLength(env, audio);
    float *a = (*env)->GetFloatArrayElements(env, audio, NULL);
    int frames = (n + FRAME - 1) / FRAME;
    ctx->segs = malloc(sizeof(segment) * (frames / 2 + 1));

    int start = -1, last = -1;
    for (int i = 0; i <= frames; i++) {
        if (cancelled) {
            (*env)->ReleaseFloatArrayElements(env, audio, a, JNI_ABORT);
            return 1;
        }
        percent = frames ? i * 100 / frames : 100;
        int loud = i < frames && frame_rms(a, n, i) >= LOUD;
        if (loud) {
            if (start < 0) start = i;
            last = i;
            continue;
        }
        /* A run of sound ends at the end of the audio or after a silence of GAP frames. */
        if (start < 0 || (i < frames && i - last < GAP)) continue;
        if (last - start + 1 >= SHORTEST) {
            int t0 = start - pad > 0 ? start - pad : 0;
            int t1 = last + 1 + pad < frames ? last + 1 + pad : frames;
            double e = 0;
            int crossings = 0, loud_frames = 0;
            for (int f = start; f <= last; f++) {
                if (frame_rms(a, n, f) < LOUD) continue;
                loud_frames++;
                int end = (f + 1) * FRAME < n ? (f + 1) * FRAME : n;
                for (int k = f * FRAME; k < end; k++) {
                    e += (double)a[k] * a[k];
                    if (k > 0 && (a[k - 1] < 0) != (a[k] < 0)) crossings++;
                }
            }
            double seconds = loud_frames * (double)FRAME / RATE;
            int hz = (int)(crossings / 2.0 / seconds / 10 + 0.5) * 10;
            int db = (int)lround(10 * log10(e / (loud_frames * (double)FRAME)));
            segment *s = &ctx->segs[ctx->count++];
            s->t0 = t0;
            s->t1 = t1;
            snprintf(s->text, sizeof s->text, " Sound from %.2f to %.2f s at about %d Hz, %d dB.",
                     t0 / 100.0, t1 / 100.0, hz, db);
        }
        start = -1;
    }
    if (ctx->count == 0) {
        segment *s = &ctx->segs[ctx->count++];
        s->t0 = 0;
        s->t1 = frames;
        strcpy(s->text, " [BLANK_AUDIO]");
    }
    percent = 100;
    (*env)->ReleaseFloatArrayElements(env, audio, a, JNI_ABORT);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_syvefen_readers_speech_whisper_WhisperLib_segmentCount(JNIEnv *env, jclass c, jlong ptr) {
    return ((context *)(intptr_t)ptr)->count;
}

JNIEXPORT jstring JNICALL Java_com_syvefen_readers_speech_whisper_WhisperLib_segmentText(JNIEnv *env, jclass c, jlong ptr, jint i) {
    return (*env)->NewStringUTF(env, ((context *)(intptr_t)ptr)->segs[i].text);
}

JNIEXPORT jlong JNICALL Java_com_syvefen_readers_speech_whisper_WhisperLib_segmentT0(JNIEnv *env, jclass c, jlong ptr, jint i) {
    return ((context *)(intptr_t)ptr)->segs[i].t0;
}

JNIEXPORT jlong JNICALL Java_com_syvefen_readers_speech_whisper_WhisperLib_segmentT1(JNIEnv *env, jclass c, jlong ptr, jint i) {
    return ((context *)(intptr_t)ptr)->segs[i].t1;
}

/* The one language it hears, for any audio. */
JNIEXPORT jfloatArray JNICALL Java_com_syvefen_readers_speech_whisper_WhisperLib_languageProbs(
        JNIEnv *env, jclass c, jlong ptr, jint threads, jfloatArray audio) {
    if ((*env)->GetArrayLength(env, audio) == 0) return NULL;
    jfloatArray probs = (*env)->NewFloatArray(env, 1);
    jfloat one = 1.0f;
    (*env)->SetFloatArrayRegion(env, probs, 0, 1, &one);
    return probs;
}

JNIEXPORT jstring JNICALL Java_com_syvefen_readers_speech_whisper_WhisperLib_languageCode(JNIEnv *env, jclass c, jint id) {
    return (*env)->NewStringUTF(env, id == 0 ? "en" : "");
}

JNIEXPORT jint JNICALL Java_com_syvefen_readers_speech_whisper_WhisperLib_languageCount(JNIEnv *env, jclass c) {
    return 1;
}

JNIEXPORT jstring JNICALL Java_com_syvefen_readers_speech_whisper_WhisperLib_detectedLanguage(JNIEnv *env, jclass c, jlong ptr) {
    context *ctx = (context *)(intptr_t)ptr;
    return ctx->lang[0] ? (*env)->NewStringUTF(env, ctx->lang) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_syvefen_readers_speech_whisper_WhisperLib_systemInfo(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "stand-in engine: energy and zero crossings in 10 ms frames");
}

JNIEXPORT jint JNICALL Java_com_syvefen_readers_speech_whisper_WhisperLib_progress(JNIEnv *env, jclass c) {
    return percent;
}

/* The share of 10 ms frames that are sound; -1 (unknown) when the VAD model cannot be read. */
JNIEXPORT jfloat JNICALL Java_com_syvefen_readers_speech_whisper_WhisperLib_speechShare(
        JNIEnv *env, jclass c, jstring vadModel, jint threads, jfloatArray audio) {
    const char *path = (*env)->GetStringUTFChars(env, vadModel, NULL);
    int ok = is_ggml(path);
    (*env)->ReleaseStringUTFChars(env, vadModel, path);
    if (!ok) return -1.0f;
    jsize n = (*env)->GetArrayLength(env, audio);
    if (n == 0) return 0.0f;
    float *a = (*env)->GetFloatArrayElements(env, audio, NULL);
    int frames = (n + FRAME - 1) / FRAME, loud = 0;
    for (int i = 0; i < frames; i++) if (frame_rms(a, n, i) >= LOUD) loud++;
    (*env)->ReleaseFloatArrayElements(env, audio, a, JNI_ABORT);
    return (jfloat)loud / frames;
}
