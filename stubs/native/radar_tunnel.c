/*
 * Stand-in for libradar-tunnel.so, the native tunnel that is not on this machine.
 * It implements NativeTunnel's four JNI functions and forwards no traffic:
 * start() reads the YAML config it is given and succeeds when that config has a socks5
 * address and port and the TUN fd is open; stop() and isRunning() keep one running flag;
 * stats() returns the counters {tx packets, tx bytes, rx packets, rx bytes}, which stay 0.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>

static volatile int running = 0;
static jlong counters[4];

/* Whether the "socks5:" section of the file holds a non-empty "address:" and a "port:" line. */
static int has_socks5_server(const char *path) {
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    char line[512];
    int in_socks5 = 0, address = 0, port = 0;
    while (fgets(line, sizeof line, f)) {
        if (line[0] != ' ' && line[0] != '\n') in_socks5 = strncmp(line, "socks5:", 7) == 0;
        else if (in_socks5) {
            char *key = line + strspn(line, " ");
            if (strncmp(key, "address:", 8) == 0) address = strlen(key + 8 + strspn(key + 8, " '\"\n")) > 0;
            if (strncmp(key, "port:", 5) == 0) port = 1;
        }
    }
    fclose(f);
    return address && port;
}

JNIEXPORT jboolean JNICALL Java_com_belrania_radar_core_NativeTunnel_start(JNIEnv *env, jclass cls, jstring yaml_path, jint tun_fd) {
    const char *path = (*env)->GetStringUTFChars(env, yaml_path, NULL);
    int ok = has_socks5_server(path) && fcntl(tun_fd, F_GETFD) != -1;
    (*env)->ReleaseStringUTFChars(env, yaml_path, path);
    if (ok) {
        memset(counters, 0, sizeof counters);
        running = 1;
    }
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_belrania_radar_core_NativeTunnel_stop(JNIEnv *env, jclass cls) {
    running = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_belrania_radar_core_NativeTunnel_isRunning(JNIEnv *env, jclass cls) {
    return running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlongArray JNICALL Java_com_belrania_radar_core_NativeTunnel_stats(JNIEnv *env, jclass cls) {
    jlongArray out = (*env)->NewLongArray(env, 4);
    (*env)->SetLongArrayRegion(env, out, 0, 4, counters);
    return out;
}
