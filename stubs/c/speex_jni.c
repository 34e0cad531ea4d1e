/*
 * Stand-in for the native library speex_sogou_v42 behind
 * com.sohu.inputmethod.voice.encode.SpeexIMEInterface. Only the natives that the Java code calls;
 * the coding is handed on to Debian's libspeex and the preprocessor to libspeexdsp.
 *
 * The byte[] passed to each call holds the native state: a pointer to a heap struct, written at
 * its start by open/dspOpen and cleared by close/dspClose.
 *
 * Coded data: whole 20 ms frames, each padded to the fixed byte size that the coder's quality
 * gives, so destSize can tell in advance exactly what encodeSpeech/encodeMultimedia write.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex.h>
#include <speex/speex_preprocess.h>

#define SPEECH 0
#define MULTIMEDIA 1

typedef struct {
    void *enc[2];
    void *dec[2];
    int frame[2];   /* samples per frame */
    int bytes[2];   /* coded bytes per frame */
    SpeexBits bits;
} Coder;

typedef struct {
    SpeexPreprocessState *st;
    int frame;
} Dsp;

static void *get_state(JNIEnv *env, jbyteArray state) {
    void *p = NULL;
    if (state != NULL && (*env)->GetArrayLength(env, state) >= (jsize) sizeof(p))
        (*env)->GetByteArrayRegion(env, state, 0, sizeof(p), (jbyte *) &p);
    return p;
}

static void set_state(JNIEnv *env, jbyteArray state, void *p) {
    (*env)->SetByteArrayRegion(env, state, 0, sizeof(p), (jbyte *) &p);
}

/* Opens one coder of the given quality and mode (0 narrowband, 1 wideband) in slot c. */
static void open_coder(Coder *s, int c, int quality, int mode) {
    const SpeexMode *m = speex_lib_get_mode(mode);
    short silence[640];
    void *probe;
    s->enc[c] = speex_encoder_init(m);
    s->dec[c] = speex_decoder_init(m);
    speex_encoder_ctl(s->enc[c], SPEEX_SET_QUALITY, &quality);
    speex_encoder_ctl(s->enc[c], SPEEX_GET_FRAME_SIZE, &s->frame[c]);
    /* the coder is constant bit rate: one frame coded by a scratch encoder gives the frame size */
    probe = speex_encoder_init(m);
    speex_encoder_ctl(probe, SPEEX_SET_QUALITY, &quality);
    memset(silence, 0, sizeof(silence));
    speex_bits_reset(&s->bits);
    speex_encode_int(probe, silence, &s->bits);
    s->bytes[c] = speex_bits_nbytes(&s->bits);
    speex_encoder_destroy(probe);
}

JNIEXPORT jlong JNICALL Java_com_sohu_inputmethod_voice_encode_SpeexIMEInterface_open(
        JNIEnv *env, jobject self, jint speechQuality, jint speechMode,
        jint multimediaQuality, jint multimediaMode, jbyteArray state) {
    Coder *s;
    if (state == NULL || (*env)->GetArrayLength(env, state) < (jsize) sizeof(s))
        return 0;
    s = calloc(1, sizeof(Coder));
    speex_bits_init(&s->bits);
    open_coder(s, SPEECH, speechQuality, speechMode);
    open_coder(s, MULTIMEDIA, multimediaQuality, multimediaMode);
    set_state(env, state, s);
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_sohu_inputmethod_voice_encode_SpeexIMEInterface_close(
        JNIEnv *env, jobject self, jbyteArray state) {
    Coder *s = get_state(env, state);
    int c;
    if (s == NULL)
        return;
    for (c = 0; c < 2; c++) {
        speex_encoder_destroy(s->enc[c]);
        speex_decoder_destroy(s->dec[c]);
    }
    speex_bits_destroy(&s->bits);
    free(s);
    set_state(env, state, NULL);
}

/* isSpeech is what getDestSize passes: 1 for the speech coder, 0 for the multimedia coder. */
JNIEXPORT jint JNICALL Java_com_sohu_inputmethod_voice_encode_SpeexIMEInterface_destSize(
        JNIEnv *env, jobject self, jint isSpeech, jint samples, jbyteArray state) {
    Coder *s = get_state(env, state);
    int c = isSpeech == 1 ? SPEECH : MULTIMEDIA;
    if (s == NULL || samples <= 0)
        return 0;
    return (samples + s->frame[c] - 1) / s->frame[c] * s->bytes[c];
}

/* Codes samples frame by frame (a short last frame is padded with silence); returns the bytes written. */
static jint encode(JNIEnv *env, int c, jshortArray data, jbyteArray encoded, jint samples, jbyteArray state) {
    Coder *s = get_state(env, state);
    jshort *in;
    jbyte *out;
    short frame[640];
    int frames, i, n, total = (*env)->GetArrayLength(env, data);
    if (s == NULL || samples <= 0)
        return 0;
    if (samples > total)
        samples = total;
    frames = (samples + s->frame[c] - 1) / s->frame[c];
    if ((*env)->GetArrayLength(env, encoded) < frames * s->bytes[c])
        return 0;
    in = (*env)->GetShortArrayElements(env, data, NULL);
    out = (*env)->GetByteArrayElements(env, encoded, NULL);
    for (i = 0; i < frames; i++) {
        n = samples - i * s->frame[c];
        if (n > s->frame[c])
            n = s->frame[c];
        memset(frame, 0, sizeof(frame));
        memcpy(frame, in + i * s->frame[c], n * sizeof(short));
        speex_bits_reset(&s->bits);
        speex_encode_int(s->enc[c], frame, &s->bits);
        memset(out + i * s->bytes[c], 0, s->bytes[c]);
        speex_bits_write(&s->bits, (char *) out + i * s->bytes[c], s->bytes[c]);
    }
    (*env)->ReleaseShortArrayElements(env, data, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, encoded, out, 0);
    return frames * s->bytes[c];
}

/* Decodes the whole frames in the first length bytes; returns the samples written. */
static jint decode(JNIEnv *env, int c, jbyteArray encoded, jshortArray data, jint length, jbyteArray state) {
    Coder *s = get_state(env, state);
    jbyte *in;
    jshort *out;
    int frames, i;
    if (s == NULL || length <= 0)
        return 0;
    if (length > (*env)->GetArrayLength(env, encoded))
        length = (*env)->GetArrayLength(env, encoded);
    frames = length / s->bytes[c];
    if (frames > (*env)->GetArrayLength(env, data) / s->frame[c])
        frames = (*env)->GetArrayLength(env, data) / s->frame[c];
    in = (*env)->GetByteArrayElements(env, encoded, NULL);
    out = (*env)->GetShortArrayElements(env, data, NULL);
    for (i = 0; i < frames; i++) {
        speex_bits_read_from(&s->bits, (char *) in + i * s->bytes[c], s->bytes[c]);
        speex_decode_int(s->dec[c], &s->bits, out + i * s->frame[c]);
    }
    (*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, data, out, 0);
    return frames * s->frame[c];
}

/* The quality argument is not used: each coder keeps the quality it was opened with. */
JNIEXPORT jint JNICALL Java_com_sohu_inputmethod_voice_encode_SpeexIMEInterface_encodeSpeech(
        JNIEnv *env, jobject self, jshortArray data, jint quality, jbyteArray encoded, jint samples, jbyteArray state) {
    return encode(env, SPEECH, data, encoded, samples, state);
}

JNIEXPORT jint JNICALL Java_com_sohu_inputmethod_voice_encode_SpeexIMEInterface_encodeMultimedia(
        JNIEnv *env, jobject self, jshortArray data, jint quality, jbyteArray encoded, jint samples, jbyteArray state) {
    return encode(env, MULTIMEDIA, data, encoded, samples, state);
}

JNIEXPORT jint JNICALL Java_com_sohu_inputmethod_voice_encode_SpeexIMEInterface_decodeSpeech(
        JNIEnv *env, jobject self, jbyteArray encoded, jshortArray data, jint length, jbyteArray state) {
    return decode(env, SPEECH, encoded, data, length, state);
}

JNIEXPORT jint JNICALL Java_com_sohu_inputmethod_voice_encode_SpeexIMEInterface_decodeMultimedia(
        JNIEnv *env, jobject self, jbyteArray encoded, jshortArray data, jint length, jbyteArray state) {
    return decode(env, MULTIMEDIA, encoded, data, length, state);
}

/* mode 0 is 8000 Hz, 1 is 16000 Hz; the preprocessor works on 20 ms frames. */
JNIEXPORT jlong JNICALL Java_com_sohu_inputmethod_voice_encode_SpeexIMEInterface_dspOpen(
        JNIEnv *env, jobject self, jint mode, jbyteArray state) {
    Dsp *d;
    int rate = mode == 0 ? 8000 : 16000;
    if (state == NULL || (*env)->GetArrayLength(env, state) < (jsize) sizeof(d))
        return 0;
    d = calloc(1, sizeof(Dsp));
    d->frame = rate / 50;
    d->st = speex_preprocess_state_init(d->frame, rate);
    set_state(env, state, d);
    return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL Java_com_sohu_inputmethod_voice_encode_SpeexIMEInterface_dspClose(
        JNIEnv *env, jobject self, jbyteArray state) {
    Dsp *d = get_state(env, state);
    if (d == NULL)
        return;
    speex_preprocess_state_destroy(d->st);
    free(d);
    set_state(env, state, NULL);
}

/* The samples that dspPreprocess gives for dataSize samples in: the whole frames. */
JNIEXPORT jint JNICALL Java_com_sohu_inputmethod_voice_encode_SpeexIMEInterface_dspDestSize(
        JNIEnv *env, jobject self, jint dataSize, jbyteArray state) {
    Dsp *d = get_state(env, state);
    return d == NULL || dataSize <= 0 ? 0 : dataSize / d->frame * d->frame;
}

/* Runs the preprocessor over each whole frame of in, writing to out; returns the samples written. */
JNIEXPORT jint JNICALL Java_com_sohu_inputmethod_voice_encode_SpeexIMEInterface_dspPreprocess(
        JNIEnv *env, jobject self, jshortArray in, jshortArray out, jbyteArray state) {
    Dsp *d = get_state(env, state);
    jshort *buf;
    int i, n = (*env)->GetArrayLength(env, in);
    if (d == NULL)
        return 0;
    if (n > (*env)->GetArrayLength(env, out))
        n = (*env)->GetArrayLength(env, out);
    n = n / d->frame * d->frame;
    buf = (*env)->GetShortArrayElements(env, out, NULL);
    (*env)->GetShortArrayRegion(env, in, 0, n, buf);
    for (i = 0; i < n; i += d->frame)
        speex_preprocess_run(d->st, buf + i);
    (*env)->ReleaseShortArrayElements(env, out, buf, 0);
    return n;
}
