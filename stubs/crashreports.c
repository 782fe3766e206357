/*
 * Stand-in for libcrashreports, the native crash library of the device. The real library is a
 * signal handler and can't run in a JVM; this one keeps the NativeCrashSource and its crash
 * folder, and doCrash and testCircle report a crash of the calling thread back to Java at once,
 * as the real handler does after a signal.
 */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

static jobject source;
static char folder[4096];

JNIEXPORT jint JNICALL
Java_com_syrotor_lite_measurements_app_crash_NativeCrashSource_setObjectNew(JNIEnv *env, jobject self, jstring path) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(folder, sizeof folder, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    if (source != NULL) {
        (*env)->DeleteGlobalRef(env, source);
    }
    source = (*env)->NewGlobalRef(env, self);
    return 0;
}

/* Calls backTraceJava("crash [<thread name>] ...", "<metadata>") on the kept source. */
static jint report(JNIEnv *env, const char *signal) {
    jclass threadClass = (*env)->FindClass(env, "java/lang/Thread");
    jobject thread = (*env)->CallStaticObjectMethod(env, threadClass,
            (*env)->GetStaticMethodID(env, threadClass, "currentThread", "()Ljava/lang/Thread;"));
    jstring name = (*env)->CallObjectMethod(env, thread,
            (*env)->GetMethodID(env, threadClass, "getName", "()Ljava/lang/String;"));
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    char message[1024], metadata[4200];
    snprintf(message, sizeof message, "crash [%s] %s", chars, signal);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    snprintf(metadata, sizeof metadata, "signal=%s pid=%d folder=%s", signal, (int) getpid(), folder);
    jmethodID callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, source), "backTraceJava",
            "(Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, source, callback, (*env)->NewStringUTF(env, message),
            (*env)->NewStringUTF(env, metadata));
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_syrotor_lite_measurements_app_crash_NativeCrashSource_doCrash(JNIEnv *env, jobject self) {
    return report(env, "SIGSEGV");
}

JNIEXPORT void JNICALL
Java_com_syrotor_lite_measurements_app_crash_NativeCrashSource_testCircle(JNIEnv *env, jobject self) {
    report(env, "SIGABRT");
}
