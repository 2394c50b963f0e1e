// AudioVisual.java's natives: the magnitude spectrum that the visualizer draws.
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>

#define F(type, name) JNIEXPORT type JNICALL Java_com_priribex_audiovisual_AudioVisual_##name

static float *last; // the previous spectrum, smoothed against
static int lastN;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

// In-place radix-2 FFT; n is a power of two.
static void fft(double *re, double *im, int n) {
  for (int i = 1, j = 0; i < n; i++) {
    int b = n >> 1;
    for (; j & b; b >>= 1) j ^= b;
    j |= b;
    if (i < j) {
      double t = re[i]; re[i] = re[j]; re[j] = t;
      t = im[i]; im[i] = im[j]; im[j] = t;
    }
  }
  for (int len = 2; len <= n; len <<= 1)
    for (int i = 0; i < n; i += len)
      for (int k = 0; k < len / 2; k++) {
        double c = cos(2 * M_PI * k / len), s = -sin(2 * M_PI * k / len);
        int p = i + k, q = p + len / 2;
        double tr = re[q] * c - im[q] * s, ti = re[q] * s + im[q] * c;
        re[q] = re[p] - tr, im[q] = im[p] - ti, re[p] += tr, im[p] += ti;
      }
}

// Returns the N magnitudes of the Hann-windowed samples (the upper half mirrors the lower, as for
// any real signal), so a caller gets as many values as it asked samples for; a full-scale sine
// reads 10 at its bin. Each value is decay * new + (1 - decay) * previous.
F(jfloatArray, GetFFT)(JNIEnv *env, jclass cls, jshortArray audio, jint N, jfloat decay) {
  int len = (*env)->GetArrayLength(env, audio);
  double *re = calloc(N, sizeof *re), *im = calloc(N, sizeof *im);
  short *a = (*env)->GetShortArrayElements(env, audio, NULL);
  for (int i = 0; i < N && i < len; i++) re[i] = a[i] / 32768.0 * (0.5 - 0.5 * cos(2 * M_PI * i / N));
  (*env)->ReleaseShortArrayElements(env, audio, a, JNI_ABORT);
  fft(re, im, N);
  pthread_mutex_lock(&lock);
  if (lastN != N) free(last), last = calloc(N, sizeof *last), lastN = N;
  for (int k = 0; k < N; k++) last[k] = decay * hypot(re[k], im[k]) * 40 / N + (1 - decay) * last[k];
  jfloatArray r = (*env)->NewFloatArray(env, N);
  (*env)->SetFloatArrayRegion(env, r, 0, N, last);
  pthread_mutex_unlock(&lock);
  free(re);
  free(im);
  return r;
}

F(void, ReleaseFFT)(JNIEnv *env, jclass cls) {
  pthread_mutex_lock(&lock);
  free(last);
  last = NULL;
  lastN = 0;
  pthread_mutex_unlock(&lock);
}
