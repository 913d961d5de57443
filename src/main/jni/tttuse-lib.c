/*
 * tttuse-lib: the region fill behind WorkActivity.fillColor. A region is the 4-connected area of
 * one colour around a point, bounded by the picture's lines (or by other colours). The pixels are
 * read and written through Bitmap's own Java methods.
 *
 *   type 1 (tap):     fills the region at (x, y) with color when it holds a pending point of
 *                     points (rows of {x, y}; {-1, -1} is a done one) and returns that row, else -1
 *   type 2 (restore): a region that has the colour border gets back its first look (white), or
 *                     color when that isn't -1
 *   type 3 (paint):   a region that still has its first look gets color
 *
 * Returns -1 when nothing was filled; types 2 and 3 return 0 when they filled. baseColor (0 from
 * every caller) is not read.
 */
#include <jni.h>
#include <stdlib.h>

#define WHITE ((jint) 0xFFFFFFFF)

static int is_line(jint argb) {
    int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
    return ((argb >> 24) & 0xFF) > 0 && r + g + b < 3 * 96;
}

/* Marks the region of the seed's colour in mask; returns 0 when out of memory. */
static int mark_region(const jint *pixels, unsigned char *mask, int w, int h, int x, int y) {
    jint seed = pixels[y * w + x];
    int *stack = malloc(sizeof(int) * (size_t) w * h);
    int top = 0;
    if (stack == NULL) {
        return 0;
    }
    stack[top++] = y * w + x;
    mask[y * w + x] = 1;
    while (top > 0) {
        int p = stack[--top], px = p % w, py = p / w;
        int next[4] = {px > 0 ? p - 1 : -1, px < w - 1 ? p + 1 : -1, py > 0 ? p - w : -1, py < h - 1 ? p + w : -1};
        for (int i = 0; i < 4; i++) {
            int q = next[i];
            if (q >= 0 && !mask[q] && pixels[q] == seed) {
                mask[q] = 1;
                stack[top++] = q;
            }
        }
    }
    free(stack);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_evvania_app_WorkActivity_fillColor(JNIEnv *env, jobject thiz, jobject bitmap,
        jint x, jint y, jint color, jint border, jint baseColor, jint type, jobjectArray points) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    jint w = (*env)->CallIntMethod(env, bitmap, getWidth);
    jint h = (*env)->CallIntMethod(env, bitmap, getHeight);
    if (x < 0 || y < 0 || x >= w || y >= h) {
        return -1;
    }
    jintArray array = (*env)->NewIntArray(env, w * h);
    if (array == NULL) {
        return -1;
    }
    (*env)->CallVoidMethod(env, bitmap, getPixels, array, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) {
        return -1;
    }
    jint *pixels = (*env)->GetIntArrayElements(env, array, NULL);
    jint seed = pixels[y * w + x];
    jint result = -1;
    jint fill = color;
    if (type == 1) {
        if (!is_line(seed) && seed != color && points != NULL) {
            unsigned char *mask = calloc((size_t) w * h, 1);
            if (mask != NULL && mark_region(pixels, mask, w, h, x, y)) {
                jsize rows = (*env)->GetArrayLength(env, points);
                for (jsize i = 0; i < rows && result < 0; i++) {
                    jintArray row = (jintArray) (*env)->GetObjectArrayElement(env, points, i);
                    jint point[2];
                    (*env)->GetIntArrayRegion(env, row, 0, 2, point);
                    (*env)->DeleteLocalRef(env, row);
                    if (point[0] >= 0 && point[1] >= 0 && point[0] < w && point[1] < h && mask[point[1] * w + point[0]]) {
                        result = i;
                    }
                }
                if (result >= 0) {
                    for (jint p = 0; p < w * h; p++) {
                        if (mask[p]) {
                            pixels[p] = fill;
                        }
                    }
                }
            }
            free(mask);
        }
    } else if ((type == 2 && seed == border) || (type == 3 && seed == WHITE)) {
        if (type == 2 && color == -1) {
            fill = WHITE;
        }
        unsigned char *mask = calloc((size_t) w * h, 1);
        if (mask != NULL && seed != fill && mark_region(pixels, mask, w, h, x, y)) {
            for (jint p = 0; p < w * h; p++) {
                if (mask[p]) {
                    pixels[p] = fill;
                }
            }
            result = 0;
        }
        free(mask);
    }
    (*env)->ReleaseIntArrayElements(env, array, pixels, 0);
    if (result >= 0) {
        (*env)->CallVoidMethod(env, bitmap, setPixels, array, 0, w, 0, 0, w, h);
    }
    (*env)->DeleteLocalRef(env, array);
    return result;
}
