/*
 * Stand-in for the native library "ndkutil" that com.seldeto.util.{AES,Checksum,ChecksumV2} load.
 * The real library is not served anywhere; this one has key material and a checksum rule of its
 * own (nothing of the original is decoded or copied):
 *   AES key and IV: two fixed 16-character strings.
 *   Check value: every character counts 0-9 for digits, 10-35 for letters, 0 otherwise; it is
 *   multiplied by a weight (the digits of the weight string, cycled; "13579" when it has none)
 *   and the sum, modulo 36*36, is written as two characters of "0-9A-Z".
 *   Checksum (v1) keeps only the last of those two characters.
 */
#include <jni.h>
#include <string.h>

static const char DIGITS[] = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

static int value_of(int c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'Z') return c - 'A' + 10;
    if (c >= 'a' && c <= 'z') return c - 'a' + 10;
    return 0;
}

/* weights: the digits of w, or the default when w has none */
static int weights(const char *w, int *out) {
    int n = 0;
    for (; w && *w && n < 64; w++)
        if (*w >= '0' && *w <= '9') out[n++] = *w - '0';
    if (n == 0) { out[0] = 1; out[1] = 3; out[2] = 5; out[3] = 7; out[4] = 9; n = 5; }
    return n;
}

static void check_value(const int *values, int len, const char *w, char *out) {
    int wt[64], n = weights(w, wt);
    long sum = 0;
    for (int i = 0; i < len; i++) sum += (long) values[i] * wt[i % n];
    sum %= 36 * 36;
    out[0] = DIGITS[sum / 36];
    out[1] = DIGITS[sum % 36];
    out[2] = 0;
}

static void check_string(const char *s, const char *w, char *out) {
    int len = (int) strlen(s), values[len > 0 ? len : 1];
    for (int i = 0; i < len; i++) values[i] = value_of((unsigned char) s[i]);
    check_value(values, len, w, out);
}

JNIEXPORT jstring JNICALL Java_com_seldeto_util_AES_getSecretKey(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "StandInKey0x2F7Q");
}

JNIEXPORT jstring JNICALL Java_com_seldeto_util_AES_getIvParameter(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "StandInIv0x91K3Z");
}

JNIEXPORT jstring JNICALL Java_com_seldeto_util_ChecksumV2_getChecksumStrWt(JNIEnv *env, jclass cls,
                                                                          jstring params, jstring weight) {
    const char *p = (*env)->GetStringUTFChars(env, params, NULL);
    const char *w = weight ? (*env)->GetStringUTFChars(env, weight, NULL) : NULL;
    char out[3];
    check_string(p, w, out);
    (*env)->ReleaseStringUTFChars(env, params, p);
    if (w) (*env)->ReleaseStringUTFChars(env, weight, w);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_seldeto_util_ChecksumV2_getChecksumIntAryWt(JNIEnv *env, jclass cls,
                                                                             jintArray params, jstring weight) {
    jsize len = (*env)->GetArrayLength(env, params);
    jint *v = (*env)->GetIntArrayElements(env, params, NULL);
    const char *w = weight ? (*env)->GetStringUTFChars(env, weight, NULL) : NULL;
    int values[len > 0 ? len : 1];
    for (int i = 0; i < len; i++) values[i] = v[i];
    char out[3];
    check_value(values, len, w, out);
    (*env)->ReleaseIntArrayElements(env, params, v, JNI_ABORT);
    if (w) (*env)->ReleaseStringUTFChars(env, weight, w);
    return (*env)->NewStringUTF(env, out);
}

/* checksum: the data followed by its two check characters; the first argument only names it */
JNIEXPORT jboolean JNICALL Java_com_seldeto_util_ChecksumV2_isChecksum(JNIEnv *env, jclass cls,
                                                                     jstring name, jstring checksum) {
    const char *s = (*env)->GetStringUTFChars(env, checksum, NULL);
    size_t len = strlen(s);
    jboolean ok = JNI_FALSE;
    if (len > 2) {
        char data[len - 1], out[3];
        memcpy(data, s, len - 2);
        data[len - 2] = 0;
        check_string(data, NULL, out);
        ok = strcmp(out, s + len - 2) == 0;
    }
    (*env)->ReleaseStringUTFChars(env, checksum, s);
    return ok;
}

JNIEXPORT jstring JNICALL Java_com_seldeto_util_Checksum_getChecksum(JNIEnv *env, jobject self, jstring params) {
    const char *p = (*env)->GetStringUTFChars(env, params, NULL);
    char out[3];
    check_string(p, NULL, out);
    (*env)->ReleaseStringUTFChars(env, params, p);
    return (*env)->NewStringUTF(env, out + 1);
}

JNIEXPORT jboolean JNICALL Java_com_seldeto_util_Checksum_isChecksum(JNIEnv *env, jobject self,
                                                                   jstring params, jstring checksum) {
    const char *p = (*env)->GetStringUTFChars(env, params, NULL);
    const char *c = (*env)->GetStringUTFChars(env, checksum, NULL);
    char out[3];
    check_string(p, NULL, out);
    jboolean ok = strcmp(out + 1, c) == 0;
    (*env)->ReleaseStringUTFChars(env, params, p);
    (*env)->ReleaseStringUTFChars(env, checksum, c);
    return ok;
}
