/*
 * Stand-in for the maker's native audio codec libfalgos-jni, whose DSP library can't be had.
 * The audio carries the message bytes as they are: encode returns a copy of the message, dataIn
 * appends what the recorder heard to a buffer, and readMessage hands the whole buffer over. The
 * tuning setters only keep their values. Only the native methods that the library calls are here.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define CODEC(name) Java_zenmeza_qpos_PosAudio_NativeInterface_Codec_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jbyte *buffer;
static jsize length, capacity;
static jint debug_level, mode, sensibility, freq[2], algo[5];
static jfloat wave[6];

JNIEXPORT void JNICALL CODEC(java_1init_1encode)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    length = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL CODEC(java_1set_1debug)(JNIEnv *env, jobject self, jint level) {
    debug_level = level;
}

JNIEXPORT void JNICALL CODEC(java_1set_1mode)(JNIEnv *env, jobject self, jint m) {
    mode = m;
}

JNIEXPORT void JNICALL CODEC(java_1set_1sensibility)(JNIEnv *env, jobject self, jint value) {
    sensibility = value;
}

JNIEXPORT void JNICALL CODEC(java_1set_1freq)(JNIEnv *env, jobject self, jint i, jint j) {
    freq[0] = i;
    freq[1] = j;
}

JNIEXPORT void JNICALL CODEC(java_1set_1wave_1para)(JNIEnv *env, jobject self, jint j, jint i,
        jfloat f, jfloat f2, jfloat f3, jfloat f4) {
    wave[0] = (jfloat) j;
    wave[1] = (jfloat) i;
    wave[2] = f;
    wave[3] = f2;
    wave[4] = f3;
    wave[5] = f4;
}

JNIEXPORT void JNICALL CODEC(java_1set_1algo_1para)(JNIEnv *env, jobject self, jint i, jint j,
        jint k, jint l, jint m) {
    algo[0] = i;
    algo[1] = j;
    algo[2] = k;
    algo[3] = l;
    algo[4] = m;
}

JNIEXPORT void JNICALL CODEC(java_1reset)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    length = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jbyteArray JNICALL CODEC(java_1encode)(JNIEnv *env, jobject self, jbyteArray msg) {
    jsize n = (*env)->GetArrayLength(env, msg);
    jbyteArray out = (*env)->NewByteArray(env, n);
    jbyte *bytes = (*env)->GetByteArrayElements(env, msg, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, n, bytes);
    (*env)->ReleaseByteArrayElements(env, msg, bytes, JNI_ABORT);
    return out;
}

JNIEXPORT void JNICALL CODEC(java_1dataIn)(JNIEnv *env, jobject self, jbyteArray data) {
    jsize n = (*env)->GetArrayLength(env, data);
    pthread_mutex_lock(&lock);
    if (length + n > capacity) {
        capacity = (length + n) * 2;
        buffer = realloc(buffer, capacity);
    }
    (*env)->GetByteArrayRegion(env, data, 0, n, buffer + length);
    length += n;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jbyteArray JNICALL CODEC(java_1readMessage)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    jbyteArray out = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, out, 0, length, buffer);
    length = 0;
    pthread_mutex_unlock(&lock);
    return out;
}
