/*
 * Stand-in for libNative (a Paddle Lite build with the OCR det/rec/cls models, structure analysis
 * and the page model), which can't be had here. Each JNI function of OCRPredictorNative and
 * PGPredictorNative forwards to the stand-in work in stubs/nativestub/NativeEngines.java.
 */
#include <jni.h>

static jclass engines(JNIEnv *env) {
    return (*env)->FindClass(env, "nativestub/NativeEngines");
}

static jmethodID method(JNIEnv *env, jclass c, const char *name, const char *sig) {
    return c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, name, sig);
}

JNIEXPORT jlong JNICALL Java_com_drasanix_liteocr_OCRPredictorNative_init(
        JNIEnv *env, jobject self, jstring det, jstring rec, jstring dict, jint threads, jint maxSideLen, jfloat thresh) {
    jclass c = engines(env);
    jmethodID m = method(env, c, "ocrInit", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIF)J");
    if (m == NULL) return 0;
    jvalue a[6];
    a[0].l = det; a[1].l = rec; a[2].l = dict; a[3].i = threads; a[4].i = maxSideLen; a[5].f = thresh;
    return (*env)->CallStaticLongMethodA(env, c, m, a);
}

JNIEXPORT jfloatArray JNICALL Java_com_drasanix_liteocr_OCRPredictorNative_forward(
        JNIEnv *env, jobject self, jlong handle, jobject bitmap, jint destWidth, jint destHeight, jint orientation) {
    jclass c = engines(env);
    jmethodID m = method(env, c, "ocrForward", "(JLandroid/graphics/Bitmap;III)[F");
    if (m == NULL) return NULL;
    jvalue a[5];
    a[0].j = handle; a[1].l = bitmap; a[2].i = destWidth; a[3].i = destHeight; a[4].i = orientation;
    return (jfloatArray) (*env)->CallStaticObjectMethodA(env, c, m, a);
}

JNIEXPORT jintArray JNICALL Java_com_drasanix_liteocr_OCRPredictorNative_analyzeStructInner(
        JNIEnv *env, jobject self, jobject bitmap) {
    jclass c = engines(env);
    jmethodID m = method(env, c, "analyzeStruct", "(Landroid/graphics/Bitmap;)[I");
    if (m == NULL) return NULL;
    jvalue a[1];
    a[0].l = bitmap;
    return (jintArray) (*env)->CallStaticObjectMethodA(env, c, m, a);
}

static void release(JNIEnv *env, jlong handle) {
    jclass c = engines(env);
    jmethodID m = method(env, c, "release", "(J)V");
    if (m == NULL) return;
    jvalue a[1];
    a[0].j = handle;
    (*env)->CallStaticVoidMethodA(env, c, m, a);
}

JNIEXPORT void JNICALL Java_com_drasanix_liteocr_OCRPredictorNative_release(JNIEnv *env, jobject self, jlong handle) {
    release(env, handle);
}

JNIEXPORT jlong JNICALL Java_com_drasanix_liteocr_pgdt_PGPredictorNative_init(
        JNIEnv *env, jobject self, jstring modelPath, jintArray inputShape, jint batch, jint threads, jint device) {
    jclass c = engines(env);
    jmethodID m = method(env, c, "pgInit", "(Ljava/lang/String;[IIII)J");
    if (m == NULL) return 0;
    jvalue a[5];
    a[0].l = modelPath; a[1].l = inputShape; a[2].i = batch; a[3].i = threads; a[4].i = device;
    return (*env)->CallStaticLongMethodA(env, c, m, a);
}

JNIEXPORT jfloatArray JNICALL Java_com_drasanix_liteocr_pgdt_PGPredictorNative_run(
        JNIEnv *env, jobject self, jlong handle, jobject bitmap, jfloat scaleWidth, jfloat scaleHeight,
        jfloat scoreThreshold, jint shortSide, jfloat paddingFactor) {
    jclass c = engines(env);
    jmethodID m = method(env, c, "pgRun", "(JLandroid/graphics/Bitmap;FFFIF)[F");
    if (m == NULL) return NULL;
    jvalue a[7];
    a[0].j = handle; a[1].l = bitmap; a[2].f = scaleWidth; a[3].f = scaleHeight;
    a[4].f = scoreThreshold; a[5].i = shortSide; a[6].f = paddingFactor;
    return (jfloatArray) (*env)->CallStaticObjectMethodA(env, c, m, a);
}

JNIEXPORT void JNICALL Java_com_drasanix_liteocr_pgdt_PGPredictorNative_release(JNIEnv *env, jobject self, jlong handle) {
    release(env, handle);
}
