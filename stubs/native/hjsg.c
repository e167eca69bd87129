/*
 * Stand-in for the game's native library (C++ on the Cocos2d-x engine), which can't be had here.
 * It implements only the native methods that the Java side declares:
 *   Java_Call_cPlusPlus.getApkVersion  the version of the APK put in the obb folder, from the
 *                                      environment variable HJSG_APK_VERSION
 *   Java_Call_cPlusPlus.photoPath      prints the path and keeps it in the system property
 *                                      hjsg.photoPath, for the host to read
 *   Java_Call_cPlusPlus.getSoName      the library's own name
 *   ZCJniHelper.nativeApplayPatch      hands on to bspatch: 1 when the new file was written,
 *                                      -2 when the patch can't be read, -1 otherwise
 */
#include <jni.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

JNIEXPORT jstring JNICALL
Java_com_quamevo_android_jni_Java_1Call_1cPlusPlus_getApkVersion(JNIEnv *env, jclass cls) {
    const char *version = getenv("HJSG_APK_VERSION");
    return (*env)->NewStringUTF(env, version ? version : "");
}

JNIEXPORT void JNICALL
Java_com_quamevo_android_jni_Java_1Call_1cPlusPlus_photoPath(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    printf("photoPath: %s\n", p);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, path, p);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID set = (*env)->GetStaticMethodID(env, system, "setProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, system, set, (*env)->NewStringUTF(env, "hjsg.photoPath"), path);
}

JNIEXPORT jstring JNICALL
Java_com_quamevo_android_jni_Java_1Call_1cPlusPlus_getSoName(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "hjsg");
}

JNIEXPORT jint JNICALL
Java_com_quamevo_android_jni_ZCJniHelper_nativeApplayPatch(JNIEnv *env, jclass cls,
        jstring oldFile, jstring newFile, jstring patchFile) {
    const char *oldPath = (*env)->GetStringUTFChars(env, oldFile, NULL);
    const char *newPath = (*env)->GetStringUTFChars(env, newFile, NULL);
    const char *patchPath = (*env)->GetStringUTFChars(env, patchFile, NULL);
    int ret = -1;
    if (access(patchPath, R_OK) != 0) {
        ret = -2;
    } else {
        char *argv[] = {"bspatch", (char *) oldPath, (char *) newPath, (char *) patchPath, NULL};
        pid_t pid;
        int status;
        if (posix_spawnp(&pid, "bspatch", NULL, NULL, argv, environ) == 0
                && waitpid(pid, &status, 0) == pid
                && WIFEXITED(status) && WEXITSTATUS(status) == 0
                && access(newPath, F_OK) == 0) {
            ret = 1;
        }
    }
    (*env)->ReleaseStringUTFChars(env, oldFile, oldPath);
    (*env)->ReleaseStringUTFChars(env, newFile, newPath);
    (*env)->ReleaseStringUTFChars(env, patchFile, patchPath);
    return ret;
}
