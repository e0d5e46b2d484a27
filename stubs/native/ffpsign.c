/*
 * Stand-in for libFFPSign, the native library of com.sollarix.utils.SecTool, which can't be had.
 * toEncode returns the FNV-1a 64-bit digest of the input's modified-UTF-8 bytes as 16 lowercase
 * hex digits; the SDK server stand-in recomputes it to check the "sec" field.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL
Java_com_sollarix_utils_SecTool_toEncode(JNIEnv *env, jobject self, jobject ctx, jstring s)
{
    (void) self;
    (void) ctx;
    uint64_t hash = 0xcbf29ce484222325ULL;
    if (s != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        if (chars == NULL) {
            return NULL; /* OutOfMemoryError pending */
        }
        for (const unsigned char *p = (const unsigned char *) chars; *p; p++) {
            hash ^= *p;
            hash *= 0x100000001b3ULL;
        }
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    char hex[17];
    snprintf(hex, sizeof hex, "%016llx", (unsigned long long) hash);
    return (*env)->NewStringUTF(env, hex);
}
