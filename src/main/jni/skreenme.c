/*
 * libskreenme: the native encoder behind ScreenShareApi.
 *
 * Each encoded frame is the frame XORed with the previous one (zeros where there is none, or where
 * its size differs), deflated with zlib. A receiver that inflates each frame and XORs it onto its
 * own buffer holds the screen. encodeFrameNative XORs with zeros, so it carries the whole frame;
 * encodeFrameDifferenceNative returns an empty array when nothing changed.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <zlib.h>

struct encoder {
    jlong handle;
    unsigned char *prev;
    jint len;
    struct encoder *next;
};

/* Live encoders by handle, so that a handle that Java keeps after close finds nothing. */
static struct encoder *encoders;
static jlong lastHandle;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct encoder **find(JNIEnv *env, jobject obj)
{
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "screenshareNativeHandle", "J");
    jlong handle = (*env)->GetLongField(env, obj, field);
    struct encoder **e = &encoders;
    while (*e != NULL && (*e)->handle != handle) {
        e = &(*e)->next;
    }
    return e;
}

JNIEXPORT jlong JNICALL
Java_com_renrerel_skreen_skreenme_jni_ScreenShareApi_StarNativeScreenShare(JNIEnv *env, jobject obj, jint width, jint height)
{
    struct encoder *e;
    if (width <= 0 || height <= 0 || (e = calloc(1, sizeof(*e))) == NULL) {
        return 0;
    }
    pthread_mutex_lock(&lock);
    e->handle = ++lastHandle;
    e->next = encoders;
    encoders = e;
    pthread_mutex_unlock(&lock);
    return e->handle;
}

JNIEXPORT void JNICALL
Java_com_renrerel_skreen_skreenme_jni_ScreenShareApi_closeScreenShareNative(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    struct encoder **e = find(env, obj), *gone = *e;
    if (gone != NULL) {
        *e = gone->next;
        free(gone->prev);
        free(gone);
    }
    pthread_mutex_unlock(&lock);
}

static jbyteArray encode(JNIEnv *env, jobject obj, jbyteArray imgData, jint size, int whole)
{
    jbyteArray out = NULL;
    pthread_mutex_lock(&lock);
    struct encoder *e = *find(env, obj);
    unsigned char *frame = malloc(size), *diff = malloc(size);
    uLongf packedLen = compressBound(size);
    Bytef *packed = malloc(packedLen);
    if (e != NULL && frame != NULL && diff != NULL && packed != NULL) {
        int changed = 0;
        const unsigned char *prev = !whole && e->len == size ? e->prev : NULL;
        (*env)->GetByteArrayRegion(env, imgData, 0, size, (jbyte *) frame);
        for (jint i = 0; i < size; i++) {
            diff[i] = prev != NULL ? frame[i] ^ prev[i] : frame[i];
            changed |= diff[i];
        }
        free(e->prev);
        e->prev = frame;
        e->len = size;
        frame = NULL;
        if (!whole && !changed) {
            out = (*env)->NewByteArray(env, 0);
        } else if (compress(packed, &packedLen, diff, size) == Z_OK) {
            out = (*env)->NewByteArray(env, packedLen);
            (*env)->SetByteArrayRegion(env, out, 0, packedLen, (jbyte *) packed);
        }
    }
    pthread_mutex_unlock(&lock);
    free(frame);
    free(diff);
    free(packed);
    return out;
}

JNIEXPORT jbyteArray JNICALL
Java_com_renrerel_skreen_skreenme_jni_ScreenShareApi_encodeFrameNative(JNIEnv *env, jobject obj, jbyteArray imgData, jint size)
{
    return encode(env, obj, imgData, size, 1);
}

JNIEXPORT jbyteArray JNICALL
Java_com_renrerel_skreen_skreenme_jni_ScreenShareApi_encodeFrameDifferenceNative(JNIEnv *env, jobject obj, jbyteArray imgData, jint size)
{
    return encode(env, obj, imgData, size, 0);
}
