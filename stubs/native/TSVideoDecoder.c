/*
 * Stand-in for the maker's native library TSVideoDecoder, which can't be had: the JNI side of
 * com.melraro.va.libs.H264Decoder, handing on to libavcodec (H.264) and libswscale (RGB565).
 * open returns a handle (1..MAX_DECODERS, 0 on failure); decode takes the param array in
 * H264Decoder's order (offset, length, out_offset, out_length, width, height), fills imgRGB and
 * writes the picture's width and height back; it returns 0 with a picture, 1 when the decoder
 * wants more data, -1 on error; close frees the handle.
 */
#include <jni.h>
#include <pthread.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

#define MAX_DECODERS 64

typedef struct {
    AVCodecContext *ctx;
    AVFrame *frame;
    AVPacket *packet;
    struct SwsContext *sws;
} Decoder;

static Decoder *decoders[MAX_DECODERS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static Decoder *lookup(jint handle) {
    return handle >= 1 && handle <= MAX_DECODERS ? decoders[handle - 1] : NULL;
}

static void release(Decoder *d) {
    sws_freeContext(d->sws);
    av_packet_free(&d->packet);
    av_frame_free(&d->frame);
    avcodec_free_context(&d->ctx);
    av_free(d);
}

JNIEXPORT jint JNICALL Java_com_melraro_va_libs_H264Decoder_open(JNIEnv *env, jobject self, jint maxWidth, jint maxHeight) {
    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
    int slot;
    Decoder *d;
    if (codec == NULL) {
        return 0;
    }
    d = av_mallocz(sizeof(Decoder));
    d->ctx = avcodec_alloc_context3(codec);
    d->ctx->thread_count = 1;
    d->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
    d->frame = av_frame_alloc();
    d->packet = av_packet_alloc();
    if (avcodec_open2(d->ctx, codec, NULL) < 0) {
        release(d);
        return 0;
    }
    pthread_mutex_lock(&lock);
    for (slot = 0; slot < MAX_DECODERS && decoders[slot] != NULL; slot++) {
    }
    if (slot < MAX_DECODERS) {
        decoders[slot] = d;
    }
    pthread_mutex_unlock(&lock);
    if (slot == MAX_DECODERS) {
        release(d);
        return 0;
    }
    return slot + 1;
}

JNIEXPORT jint JNICALL Java_com_melraro_va_libs_H264Decoder_decode(JNIEnv *env, jobject self, jint handle,
        jbyteArray buffer, jbyteArray imgRGB, jintArray param) {
    Decoder *d = lookup(handle);
    jint p[6];
    int result = -1;
    if (d == NULL) {
        return -1;
    }
    (*env)->GetIntArrayRegion(env, param, 0, 6, p);
    if (p[0] < 0 || p[1] <= 0 || p[0] + p[1] > (*env)->GetArrayLength(env, buffer)) {
        return -1;
    }
    if (av_new_packet(d->packet, p[1]) < 0) {
        return -1;
    }
    (*env)->GetByteArrayRegion(env, buffer, p[0], p[1], (jbyte *) d->packet->data);
    if (avcodec_send_packet(d->ctx, d->packet) >= 0) {
        int got = avcodec_receive_frame(d->ctx, d->frame);
        if (got == AVERROR(EAGAIN)) {
            result = 1;
        } else if (got == 0) {
            int w = d->frame->width, h = d->frame->height;
            if (p[2] >= 0 && w * h * 2 <= p[3] && p[2] + w * h * 2 <= (*env)->GetArrayLength(env, imgRGB)) {
                uint8_t *out = av_malloc(w * h * 2);
                uint8_t *planes[1] = { out };
                int strides[1] = { w * 2 };
                d->sws = sws_getCachedContext(d->sws, w, h, d->frame->format, w, h, AV_PIX_FMT_RGB565LE,
                        SWS_BILINEAR, NULL, NULL, NULL);
                sws_scale(d->sws, (const uint8_t * const *) d->frame->data, d->frame->linesize, 0, h, planes, strides);
                (*env)->SetByteArrayRegion(env, imgRGB, p[2], w * h * 2, (jbyte *) out);
                av_free(out);
                p[4] = w;
                p[5] = h;
                (*env)->SetIntArrayRegion(env, param, 0, 6, p);
                result = 0;
            }
            av_frame_unref(d->frame);
        }
    }
    av_packet_unref(d->packet);
    return result;
}

JNIEXPORT void JNICALL Java_com_melraro_va_libs_H264Decoder_close(JNIEnv *env, jobject self, jint handle) {
    Decoder *d;
    pthread_mutex_lock(&lock);
    d = lookup(handle);
    if (d != NULL) {
        decoders[handle - 1] = NULL;
    }
    pthread_mutex_unlock(&lock);
    if (d != NULL) {
        release(d);
    }
}
