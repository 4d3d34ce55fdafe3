/*
 * Stand-in for the game-engine plugin's native side of XplodeNativeListener (its JNI functions).
 * Each call is recorded as one line "name(args)" in memory; nativehost.NativeHost reads them.
 * promotionPresent allows every promotion.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *calls = NULL;
static size_t length = 0;

static void append(const char *name, const char *args) {
    size_t size = strlen(name) + strlen(args) + 4;
    pthread_mutex_lock(&lock);
    char *grown = realloc(calls, length + size);
    if (grown != NULL) {
        calls = grown;
        length += snprintf(calls + length, size, "%s(%s)\n", name, args);
    }
    pthread_mutex_unlock(&lock);
}

static void record(JNIEnv *env, const char *name, jstring promotion, const char *rest) {
    const char *text = promotion != NULL ? (*env)->GetStringUTFChars(env, promotion, NULL) : NULL;
    const char *shown = text != NULL ? text : "null";
    char *args = malloc(strlen(shown) + strlen(rest) + 1);
    if (args != NULL) {
        strcpy(args, shown);
        strcat(args, rest);
        append(name, args);
        free(args);
    }
    if (text != NULL) {
        (*env)->ReleaseStringUTFChars(env, promotion, text);
    }
}

JNIEXPORT jboolean JNICALL
Java_com_quaderia_sdk_XplodeNativeListener_promotionPresent(JNIEnv *env, jclass type, jstring name) {
    record(env, "promotionPresent", name, "");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_quaderia_sdk_XplodeNativeListener_promotionClosed(JNIEnv *env, jclass type, jstring name) {
    record(env, "promotionClosed", name, "");
}

JNIEXPORT void JNICALL
Java_com_quaderia_sdk_XplodeNativeListener_promotionFailed(JNIEnv *env, jclass type, jstring name) {
    record(env, "promotionFailed", name, "");
}

JNIEXPORT void JNICALL
Java_com_quaderia_sdk_XplodeNativeListener_promotionCancelled(JNIEnv *env, jclass type, jstring name) {
    record(env, "promotionCancelled", name, "");
}

JNIEXPORT void JNICALL
Java_com_quaderia_sdk_XplodeNativeListener_sdkInitialized(JNIEnv *env, jclass type, jboolean initialized) {
    append("sdkInitialized", initialized ? "true" : "false");
}

JNIEXPORT void JNICALL
Java_com_quaderia_sdk_XplodeNativeListener_promotionNativeEvent(JNIEnv *env, jclass type, jstring name, jint event) {
    char rest[16];
    snprintf(rest, sizeof rest, ", %d", (int) event);
    record(env, "promotionNativeEvent", name, rest);
}

JNIEXPORT jstring JNICALL
Java_nativehost_NativeHost_calls(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    jstring result = (*env)->NewStringUTF(env, calls != NULL ? calls : "");
    pthread_mutex_unlock(&lock);
    return result;
}
