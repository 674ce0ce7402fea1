/*
 * Stand-in for the native library playbackengine_wrappers (the RAAT audio engine): it exports each
 * `native` method the Java code declares, plays nothing, and records every call it is told, one
 * line a call, in stubs.playbackengine.NativeCalls, which also keeps the objects handed to it.
 */
#include <jni.h>
#include <stdio.h>

static void record(JNIEnv *env, const char *line) {
    jclass calls = (*env)->FindClass(env, "stubs/playbackengine/NativeCalls");
    if (calls == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID rec = (*env)->GetStaticMethodID(env, calls, "record", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticVoidMethod(env, calls, rec, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, calls);
}

static void keep(JNIEnv *env, jobject obj) {
    jclass calls = (*env)->FindClass(env, "stubs/playbackengine/NativeCalls");
    if (calls == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID kept = (*env)->GetStaticMethodID(env, calls, "keep", "(Ljava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, calls, kept, obj);
    (*env)->DeleteLocalRef(env, calls);
}

static void record_string(JNIEnv *env, const char *name, jlong userdata, jstring value) {
    char line[512];
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    snprintf(line, sizeof line, "%s %lld %s", name, (long long) userdata, chars ? chars : "null");
    if (chars) (*env)->ReleaseStringUTFChars(env, value, chars);
    record(env, line);
}

static void record_ints(JNIEnv *env, const char *name, jlong userdata, int count, const jint *values) {
    char line[256];
    int used = snprintf(line, sizeof line, "%s %lld", name, (long long) userdata);
    for (int i = 0; i < count && used < (int) sizeof line; i++)
        used += snprintf(line + used, sizeof line - used, " %d", (int) values[i]);
    record(env, line);
}

JNIEXPORT void JNICALL Java_com_ralritra_playbackengine_PlaybackenginePlugin_destroyPlaybackEngine(JNIEnv *env, jclass cls) {
    record(env, "destroyPlaybackEngine");
}

JNIEXPORT void JNICALL Java_com_ralritra_playbackengine_RAATTransport_setClassReference(JNIEnv *env, jclass cls, jobject obj) {
    record(env, obj ? "setClassReference" : "setClassReference null");
    if (obj) keep(env, obj);
}

JNIEXPORT jstring JNICALL Java_com_ralritra_playbackengine_RAATTransport_getSystemProperty(JNIEnv *env, jclass cls, jstring key) {
    record_string(env, "getSystemProperty", 0, key);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_ralritra_playbackengine_RAATTransport_raatTransportPlatformTeardown(JNIEnv *env, jclass cls, jlong userdata) {
    record_ints(env, "raatTransportPlatformTeardown", userdata, 0, NULL);
}

JNIEXPORT void JNICALL Java_com_ralritra_playbackengine_RAATTransport_raatTransportButton(JNIEnv *env, jclass cls, jlong userdata, jstring button) {
    record_string(env, "raatTransportButton", userdata, button);
}

JNIEXPORT void JNICALL Java_com_ralritra_playbackengine_RAATTransport_raatTransportAudioFocusChange(JNIEnv *env, jclass cls, jlong userdata, jint focus) {
    record_ints(env, "raatTransportAudioFocusChange", userdata, 1, &focus);
}

JNIEXPORT void JNICALL Java_com_ralritra_playbackengine_RAATAudio_nativeInit(JNIEnv *env, jclass cls, jobject obj) {
    record(env, obj ? "nativeInit" : "nativeInit null");
    if (obj) keep(env, obj);
}

JNIEXPORT void JNICALL Java_com_ralritra_playbackengine_RAATAudio_raatOutputAudioFocusChange(JNIEnv *env, jclass cls, jlong userdata, jint focus) {
    record_ints(env, "raatOutputAudioFocusChange", userdata, 1, &focus);
}

JNIEXPORT void JNICALL Java_com_ralritra_playbackengine_RAATAudio_raatOutputDevicesChanged(JNIEnv *env, jclass cls, jlong userdata) {
    record_ints(env, "raatOutputDevicesChanged", userdata, 0, NULL);
}

JNIEXPORT void JNICALL Java_com_ralritra_playbackengine_RAATAudio_raatOutputSetDefaultValues(JNIEnv *env, jclass cls, jlong userdata, jint rate, jint burst, jint type) {
    jint values[3] = {rate, burst, type};
    record_ints(env, "raatOutputSetDefaultValues", userdata, 3, values);
}

JNIEXPORT void JNICALL Java_com_ralritra_playbackengine_RAATAudio_raatOutputSetDeviceId(JNIEnv *env, jclass cls, jlong userdata, jint id) {
    record_ints(env, "raatOutputSetDeviceId", userdata, 1, &id);
}

JNIEXPORT void JNICALL Java_com_ralritra_playbackengine_RAATAudio_volumeStateChanged(JNIEnv *env, jclass cls, jlong userdata) {
    record_ints(env, "volumeStateChanged", userdata, 0, NULL);
}
