/*
 * Stand-in for the native library "architect", the engine that renders, tracks and runs the
 * world's JavaScript API. The engine is not rebuilt: this only lets the Java side run. It has one
 * JNI function for each native method of the Java code, keeps its peers as small structs, gives
 * stored values back, and prints one line to the Java side's System.err for every call. It accepts
 * no licence key.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct Peer {
    const char *kind;
    struct Peer *architect; /* the engine peer that this one is connected to */
    float cullingDistance;
    char *lastBatch;        /* the last async batch that PlatformBridge sent */
} Peer;

#define MAX_TEXTURES 64
static struct { jlong id; jlong bytes; } textures[MAX_TEXTURES];
static jlong peerBytes;

static void say(JNIEnv *env, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int size = vsnprintf(NULL, 0, fmt, ap) + 1;
    va_end(ap);
    char *line = malloc(size);
    va_start(ap, fmt);
    vsnprintf(line, size, fmt, ap);
    va_end(ap);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject err = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;"));
    jclass stream = (*env)->GetObjectClass(env, err);
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, err, (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V"), text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, stream);
    (*env)->DeleteLocalRef(env, err);
    (*env)->DeleteLocalRef(env, system);
    free(line);
}

/* a malloc'd copy of a Java string, "null" for null */
static char *utf(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return strdup("null");
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static jlong newPeer(JNIEnv *env, const char *kind) {
    Peer *peer = calloc(1, sizeof(Peer));
    peer->kind = kind;
    peerBytes += sizeof(Peer);
    say(env, "architect: %s created (peer %p)", kind, (void *) peer);
    return (jlong) (intptr_t) peer;
}

static void freePeer(JNIEnv *env, jlong ptr) {
    Peer *peer = (Peer *) (intptr_t) ptr;
    say(env, "architect: %s destroyed (peer %p)", peer->kind, (void *) peer);
    free(peer->lastBatch);
    free(peer);
    peerBytes -= sizeof(Peer);
}

static void connect(JNIEnv *env, jlong ptr, jlong architect) {
    Peer *peer = (Peer *) (intptr_t) ptr;
    peer->architect = (Peer *) (intptr_t) architect;
    say(env, "architect: %s connected to engine %p", peer->kind, (void *) peer->architect);
}

/* ArchitectView */

JNIEXPORT jlong JNICALL Java_com_evvivo_architect_ArchitectView_createNative(JNIEnv *env, jobject self,
        jstring key, jstring origin, jint features) {
    char *k = utf(env, key), *o = utf(env, origin);
    jlong ptr = newPeer(env, "engine");
    say(env, "architect: engine create key=\"%s\" origin=%s features=%d: licence key refused, this stand-in accepts none",
            k, o, features);
    free(k);
    free(o);
    return ptr;
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_ArchitectView_destroyNative(JNIEnv *env, jobject self, jlong ptr) {
    freePeer(env, ptr);
}

/* CallbackHandler */

JNIEXPORT jlong JNICALL Java_com_evvivo_architect_CallbackHandler_createNative(JNIEnv *env, jobject self) {
    return newPeer(env, "callbacks");
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_destroyNative(JNIEnv *env, jobject self, jlong ptr) {
    freePeer(env, ptr);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_nativeSetNativeArchitectView(JNIEnv *env, jobject self,
        jlong ptr, jlong architect) {
    connect(env, ptr, architect);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_nativeOnSoundFinishedLoading(JNIEnv *env, jobject self,
        jlong ptr, jstring uri) {
    char *u = utf(env, uri);
    say(env, "architect: sound loaded %s", u);
    free(u);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_nativeOnSoundFinishedPlaying(JNIEnv *env, jobject self,
        jlong ptr, jstring uri, jint id) {
    char *u = utf(env, uri);
    say(env, "architect: sound finished playing %s id=%d", u, id);
    free(u);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_nativeOnSoundError(JNIEnv *env, jobject self,
        jlong ptr, jstring uri, jint id, jstring error) {
    char *u = utf(env, uri), *e = utf(env, error);
    say(env, "architect: sound error %s id=%d: %s", u, id, e);
    free(u);
    free(e);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_nativeVideoError(JNIEnv *env, jobject self,
        jlong ptr, jlong id, jstring error) {
    char *e = utf(env, error);
    say(env, "architect: video error id=%lld: %s", (long long) id, e);
    free(e);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_nativeVideoLoaded(JNIEnv *env, jobject self,
        jlong ptr, jlong id) {
    say(env, "architect: video loaded id=%lld", (long long) id);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_nativeVideoFinishedPlaying(JNIEnv *env, jobject self,
        jlong ptr, jlong id) {
    say(env, "architect: video finished playing id=%lld", (long long) id);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_nativeVideoPlaybackStarted(JNIEnv *env, jobject self,
        jlong ptr, jlong id) {
    say(env, "architect: video playback started id=%lld", (long long) id);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_nativeUpdateVideoTextureId(JNIEnv *env, jobject self,
        jlong ptr, jlong id, jint textureId, jfloat aspect, jfloatArray matrix) {
    say(env, "architect: video texture id=%lld texture=%d aspect=%.3f matrix=%s", (long long) id, textureId, aspect,
            matrix == NULL ? "none" : "given");
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_nativeCheckForCalibration(JNIEnv *env, jobject self,
        jlong ptr, jstring path) {
    char *p = utf(env, path);
    say(env, "architect: calibration file %s", p);
    free(p);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_nativeIsSupportedCallback(JNIEnv *env, jobject self,
        jlong ptr, jint supported) {
    say(env, "architect: video supported=%d", supported);
}

/* GameplayInterface */

JNIEXPORT jlong JNICALL Java_com_evvivo_architect_GameplayInterface_nativeCreate(JNIEnv *env, jobject self) {
    return newPeer(env, "gameplay");
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_GameplayInterface_nativeDestroy(JNIEnv *env, jobject self, jlong ptr) {
    freePeer(env, ptr);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_GameplayInterface_nativeSetNativeArchitectSDK(JNIEnv *env, jobject self,
        jlong ptr, jlong architect) {
    connect(env, ptr, architect);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_GameplayInterface_nativeSetCullingDistance(JNIEnv *env, jobject self,
        jlong ptr, jfloat distance) {
    ((Peer *) (intptr_t) ptr)->cullingDistance = distance;
    say(env, "architect: culling distance set to %g", distance);
}

JNIEXPORT jfloat JNICALL Java_com_evvivo_architect_GameplayInterface_nativeGetCullingDistance(JNIEnv *env, jobject self,
        jlong ptr) {
    float distance = ((Peer *) (intptr_t) ptr)->cullingDistance;
    say(env, "architect: culling distance is %g", distance);
    return distance;
}

/* HtmlDrawableInterface */

JNIEXPORT jlong JNICALL Java_com_evvivo_architect_HtmlDrawableInterface_createNative(JNIEnv *env, jobject self) {
    return newPeer(env, "htmlDrawable");
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_HtmlDrawableInterface_destroyNative(JNIEnv *env, jobject self, jlong ptr) {
    freePeer(env, ptr);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_HtmlDrawableInterface_setNativeArchitectView(JNIEnv *env, jobject self,
        jlong ptr, jlong architect) {
    connect(env, ptr, architect);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_HtmlDrawableInterface_updateHtmlDrawableTextureInternal(JNIEnv *env,
        jobject self, jlong ptr, jlong id, jobject bitmap, jint offsetY) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    (*env)->DeleteLocalRef(env, bitmapClass);
    int slot = 0;
    while (slot < MAX_TEXTURES - 1 && textures[slot].bytes != 0 && textures[slot].id != id) {
        slot++;
    }
    textures[slot].id = id;
    textures[slot].bytes = (jlong) width * height * 4;
    say(env, "architect: html drawable %lld texture %dx%d offsetY=%d", (long long) id, width, height, offsetY);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_HtmlDrawableInterface_finishedLoadingInternal(JNIEnv *env, jobject self,
        jlong ptr, jlong id) {
    say(env, "architect: html drawable %lld finished loading", (long long) id);
}

JNIEXPORT jboolean JNICALL Java_com_evvivo_architect_HtmlDrawableInterface_onDocumentLocationChangeInternal(JNIEnv *env,
        jobject self, jlong ptr, jlong id, jstring location) {
    char *l = utf(env, location);
    say(env, "architect: html drawable %lld goes to %s: allowed", (long long) id, l);
    free(l);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_HtmlDrawableInterface_errorLoadingInternal(JNIEnv *env, jobject self,
        jlong ptr, jlong id, jstring message) {
    char *m = utf(env, message);
    say(env, "architect: html drawable %lld error: %s", (long long) id, m);
    free(m);
}

/* PlatformBridge */

JNIEXPORT jlong JNICALL Java_com_evvivo_architect_PlatformBridge_createNative(JNIEnv *env, jobject self) {
    return newPeer(env, "platformBridge");
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_PlatformBridge_destroyNative(JNIEnv *env, jobject self, jlong ptr) {
    freePeer(env, ptr);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_PlatformBridge_setNativeArchitectView(JNIEnv *env, jobject self,
        jlong ptr, jlong architect) {
    connect(env, ptr, architect);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_PlatformBridge_callAsyncImplInternal(JNIEnv *env, jobject self,
        jlong ptr, jstring json) {
    Peer *peer = (Peer *) (intptr_t) ptr;
    free(peer->lastBatch);
    peer->lastBatch = utf(env, json);
    say(env, "architect: async %s", peer->lastBatch);
}

/* answers with the last async batch it received */
JNIEXPORT jstring JNICALL Java_com_evvivo_architect_PlatformBridge_callSyncImplInternal(JNIEnv *env, jobject self,
        jlong ptr, jstring json) {
    Peer *peer = (Peer *) (intptr_t) ptr;
    char *j = utf(env, json);
    say(env, "architect: sync %s", j);
    free(j);
    return (*env)->NewStringUTF(env, peer->lastBatch == NULL ? "" : peer->lastBatch);
}

/* BenchmarkInterface */

JNIEXPORT void JNICALL Java_com_evvivo_architect_BenchmarkInterface_startFpsMeasure(JNIEnv *env, jobject self) {
    say(env, "architect: fps measure started");
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_BenchmarkInterface_stopFpsMeasure(JNIEnv *env, jobject self,
        jstring filename) {
    char *f = utf(env, filename);
    say(env, "architect: fps measure stopped, file %s", f);
    free(f);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_BenchmarkInterface_setOrientationAngles(JNIEnv *env, jobject self,
        jfloat alpha, jfloat beta, jfloat gamma) {
    say(env, "architect: orientation angles %g %g %g", alpha, beta, gamma);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_BenchmarkInterface_setOrientationHeading(JNIEnv *env, jobject self,
        jint event) {
    say(env, "architect: orientation heading %d", event);
}

/* the bytes of the peers it holds */
JNIEXPORT jlong JNICALL Java_com_evvivo_architect_BenchmarkInterface_getUsedMainMemory(JNIEnv *env, jobject self) {
    say(env, "architect: used main memory %lld", (long long) peerBytes);
    return peerBytes;
}

/* the bytes of the last texture of each html drawable */
JNIEXPORT jlong JNICALL Java_com_evvivo_architect_BenchmarkInterface_getUsedTextureMemory(JNIEnv *env, jobject self) {
    jlong bytes = 0;
    for (int slot = 0; slot < MAX_TEXTURES; slot++) {
        bytes += textures[slot].bytes;
    }
    say(env, "architect: used texture memory %lld", (long long) bytes);
    return bytes;
}

/* DebugInterface */

JNIEXPORT void JNICALL Java_com_evvivo_architect_DebugInterface_printObject(JNIEnv *env, jobject self, jlong ptr) {
    say(env, "architect: object %p", (void *) (intptr_t) ptr);
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_DebugInterface_printSnapshot(JNIEnv *env, jobject self) {
    say(env, "architect: snapshot");
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_DebugInterface_printInterface(JNIEnv *env, jobject self, jstring text) {
    char *t = utf(env, text);
    say(env, "architect: %s", t);
    free(t);
}
