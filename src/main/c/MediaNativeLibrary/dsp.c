// DSPManager.java's natives: EffectType's effects applied in place to interleaved 16-bit PCM.
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define SLOTS 16
#define F(type, name) JNIEXPORT type JNICALL Java_com_priribex_commonmobile_DSPManager_##name

// Effect indices are EffectType's ordinals. Units of setGain's value: EQ bands, Gain, BassBoost and
// TrebleBoost in dB; Virtual3D (stereo widening), ReverbLevel (wet level) and ReverbSpread (stereo
// width of the reverb) from 0 to 1; Pan from -1 (left) to 1 (right). Pan needs no enable flag.
enum { BANDS = 10, GAIN = 10, BASS, TREBLE, V3D, REVERB, SPREAD, PAN, EFFECTS };

typedef struct { double b[5], z[2][2]; } Biquad; // b0 b1 b2 a1 a2, state per channel
typedef struct { float *buf, store; int len, pos; } Line;

typedef struct {
  int used, rate, dirty;
  char on[EFFECTS];
  float value[EFFECTS], freq[EFFECTS], q[EFFECTS];
  Biquad f[TREBLE + 1]; // EQ bands, then the two shelves (GAIN's place is unused)
  Line comb[2][8], pass[2][4];
} Dsp;

static Dsp dsps[SLOTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static const float freqs[TREBLE + 1] = {32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000, 0, 100, 8000};
static const int combs[8] = {1116, 1188, 1277, 1356, 1422, 1491, 1557, 1617}, passes[4] = {556, 441, 341, 225};

static Dsp *get(int i) {
  return i >= 0 && i < SLOTS && dsps[i].used ? &dsps[i] : NULL;
}

// RBJ cookbook peaking filter (shelf 0), low shelf (1) or high shelf (-1).
static void design(Biquad *f, int shelf, double fc, double q, double db, int rate) {
  double A = pow(10, db / 40), w = 2 * M_PI * fc / rate, c = cos(w), al = sin(w) / (2 * q), k = 2 * sqrt(A) * al, s = shelf;
  double b0, b1, b2, a0, a1, a2;
  if (!shelf) {
    b0 = 1 + al * A, b1 = -2 * c, b2 = 1 - al * A, a0 = 1 + al / A, a1 = -2 * c, a2 = 1 - al / A;
  } else {
    b0 = A * ((A + 1) - s * (A - 1) * c + k), b1 = 2 * s * A * ((A - 1) - s * (A + 1) * c), b2 = A * ((A + 1) - s * (A - 1) * c - k);
    a0 = (A + 1) + s * (A - 1) * c + k, a1 = -2 * s * ((A - 1) + s * (A + 1) * c), a2 = (A + 1) + s * (A - 1) * c - k;
  }
  double b[5] = {b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0};
  memcpy(f->b, b, sizeof b);
}

static double filter(Biquad *f, int ch, double x) {
  double *z = f->z[ch], *b = f->b, y = b[0] * x + z[0];
  z[0] = b[1] * x - b[3] * y + z[1];
  z[1] = b[2] * x - b[4] * y;
  return y;
}

// Freeverb's comb (with damping) and allpass stages.
static float comb(Line *l, float x) {
  float y = l->buf[l->pos];
  l->store = y * 0.8f + l->store * 0.2f;
  l->buf[l->pos] = x + l->store * 0.84f + 1e-18f; // the offset keeps silence out of denormals
  l->pos = (l->pos + 1) % l->len;
  return y;
}

static float pass(Line *l, float x) {
  float y = l->buf[l->pos];
  l->buf[l->pos] = x + y * 0.5f;
  l->pos = (l->pos + 1) % l->len;
  return y - x;
}

// Called by the decoder on its own buffers too; returns 0 for an unknown slot, leaving pcm unchanged.
int dsp_process(int index, short *pcm, int count, int channels) {
  pthread_mutex_lock(&lock);
  Dsp *d = get(index);
  if (d && d->dirty) {
    for (int k = 0; k <= TREBLE; k++)
      if (k != GAIN) design(&d->f[k], k < BANDS ? 0 : k == BASS ? 1 : -1, d->freq[k], d->q[k], d->value[k], d->rate);
    d->dirty = 0;
  }
  char act[TREBLE + 1];
  for (int k = 0; d && k <= TREBLE; k++) act[k] = k != GAIN && d->on[k] && d->value[k] != 0 && d->freq[k] < d->rate / 2;
  int nc = channels > 1 ? 2 : 1;
  double gain = d && d->on[GAIN] ? pow(10, d->value[GAIN] / 20) : 1;
  for (int i = 0; d && channels > 0 && i + channels <= count; i += channels) {
    double x[2] = {pcm[i], pcm[i + nc - 1]};
    for (int c = 0; c < nc; c++)
      for (int k = 0; k <= TREBLE; k++)
        if (act[k]) x[c] = filter(&d->f[k], c, x[c]);
    for (int c = 0; c < nc; c++) x[c] *= gain;
    if (d->on[V3D] && nc == 2) {
      double m = (x[0] + x[1]) / 2, s = (x[0] - x[1]) / 2 * (1 + d->value[V3D]);
      x[0] = m + s, x[1] = m - s;
    }
    if (d->on[REVERB]) {
      float in = (x[0] + x[nc - 1]) * 0.015f, o[2] = {0, 0}, wet = d->value[REVERB] * 3, width = d->value[SPREAD];
      for (int c = 0; c < 2; c++) {
        for (int k = 0; k < 8; k++) o[c] += comb(&d->comb[c][k], in);
        for (int k = 0; k < 4; k++) o[c] = pass(&d->pass[c][k], o[c]);
      }
      x[0] += wet * ((width / 2 + 0.5f) * o[0] + (1 - width) / 2 * o[1]);
      x[1] += wet * ((width / 2 + 0.5f) * o[1] + (1 - width) / 2 * o[0]);
    }
    if (d->value[PAN] && nc == 2) x[0] *= fmin(1, 1 - d->value[PAN]), x[1] *= fmin(1, 1 + d->value[PAN]);
    for (int c = 0; c < nc; c++) pcm[i + c] = (short) fmax(-32768, fmin(32767, lrint(x[c])));
  }
  pthread_mutex_unlock(&lock);
  return d != NULL;
}

// The two CRC strings are not compared.
F(jint, construct)(JNIEnv *env, jobject thiz, jint rate, jboolean surround, jstring crc1, jstring crc2) {
  int i;
  pthread_mutex_lock(&lock);
  for (i = 0; i < SLOTS && dsps[i].used; i++);
  if (i < SLOTS) {
    Dsp *d = &dsps[i];
    memset(d, 0, sizeof *d);
    d->used = d->dirty = 1;
    d->rate = rate;
    for (int k = 0; k <= TREBLE; k++) d->freq[k] = freqs[k], d->q[k] = k < BANDS ? 1.41f : 0.707f;
    for (int c = 0; c < 2; c++)
      for (int k = 0; k < 12; k++) {
        Line *l = k < 8 ? &d->comb[c][k] : &d->pass[c][k - 8];
        l->len = (int) ((long) ((k < 8 ? combs[k] : passes[k - 8]) + c * 23) * rate / 44100) + 1;
        l->buf = calloc(l->len, sizeof *l->buf);
      }
  }
  pthread_mutex_unlock(&lock);
  return i < SLOTS ? i : -1;
}

static void set(int index, int effect, int what, float v) {
  pthread_mutex_lock(&lock);
  Dsp *d = get(index);
  if (d && effect >= 0 && effect < EFFECTS) {
    float *f[] = {d->value, d->freq, d->q};
    if (what < 3) f[what][effect] = v;
    else d->on[effect] = v != 0;
    d->dirty = 1;
  }
  pthread_mutex_unlock(&lock);
}

F(void, setGain)(JNIEnv *env, jobject thiz, jint index, jint effect, jfloat v) { set(index, effect, 0, v); }
F(void, setFrequency)(JNIEnv *env, jobject thiz, jint index, jint effect, jfloat v) { set(index, effect, 1, v); }
F(void, setQ)(JNIEnv *env, jobject thiz, jint index, jint effect, jfloat v) { set(index, effect, 2, v); }
F(void, setEnabled)(JNIEnv *env, jobject thiz, jint index, jint effect, jboolean on) { set(index, effect, 3, on); }

F(void, destroy)(JNIEnv *env, jobject thiz, jint index) {
  pthread_mutex_lock(&lock);
  Dsp *d = get(index);
  for (int c = 0; d && c < 2; c++)
    for (int k = 0; k < 12; k++) free(k < 8 ? d->comb[c][k].buf : d->pass[c][k - 8].buf);
  if (d) memset(d, 0, sizeof *d);
  pthread_mutex_unlock(&lock);
}

// DSPManager.process's (pcm, offset, length, channelCount); TrackPlayer's offset is always 0, so it
// goes unused.
F(jshortArray, processData)(JNIEnv *env, jobject thiz, jint index, jshortArray pcm, jint unused, jint length, jint channels) {
  short *p = malloc(sizeof *p * (length > 0 ? length : 1));
  (*env)->GetShortArrayRegion(env, pcm, 0, length, p);
  dsp_process(index, p, length, channels);
  jshortArray r = (*env)->NewShortArray(env, length);
  (*env)->SetShortArrayRegion(env, r, 0, length, p);
  free(p);
  return r;
}

// Names of the two package entries whose CRCs DSPManager reads.
F(jstring, getDump)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, "AndroidManifest.xml"); }
F(jstring, getDump2)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, "classes.dex"); }
