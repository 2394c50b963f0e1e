// Lame.java's natives: MP3 encoders over libmp3lame, keyed by the id that Java chooses.
#include <jni.h>
#include <stdlib.h>
#include <lame/lame.h>

#define MAX 16
#define F(type, name) JNIEXPORT type JNICALL Java_com_priribex_lame_Lame_##name

static struct { jlong id; lame_t gf; } encoders[MAX];

static int find(jlong id) {
  for (int i = 0; i < MAX; i++)
    if (encoders[i].gf && encoders[i].id == id) return i;
  return -1;
}

static jbyteArray bytes(JNIEnv *env, unsigned char *mp3, int n) {
  jbyteArray a = (*env)->NewByteArray(env, n > 0 ? n : 0);
  if (n > 0) (*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *) mp3);
  return a;
}

// brate is in kbps (constant bitrate); quality is LAME's 0 (best) to 9.
F(void, initEncoder)(JNIEnv *env, jclass cls, jlong id, jint channels, jint rate, jint brate, jint quality) {
  int i;
  for (i = 0; i < MAX && encoders[i].gf; i++);
  lame_t gf = i < MAX ? lame_init() : NULL;
  if (!gf) return;
  lame_set_num_channels(gf, channels);
  lame_set_in_samplerate(gf, rate);
  lame_set_brate(gf, brate);
  lame_set_quality(gf, quality);
  lame_set_bWriteVbrTag(gf, 0); // the bytes go to a stream, so no header frame to fill in later
  if (lame_init_params(gf) < 0) lame_close(gf);
  else encoders[i].id = id, encoders[i].gf = gf;
}

// sample_count counts interleaved shorts.
F(jbyteArray, encodeStream)(JNIEnv *env, jclass cls, jlong id, jshortArray buffer, jint count) {
  int i = find(id);
  if (i < 0) return NULL;
  lame_t gf = encoders[i].gf;
  int frames = count / lame_get_num_channels(gf), size = frames * 5 / 4 + 7200;
  unsigned char *mp3 = malloc(size);
  short *pcm = (*env)->GetShortArrayElements(env, buffer, NULL);
  int n = lame_get_num_channels(gf) == 2 ? lame_encode_buffer_interleaved(gf, pcm, frames, mp3, size)
                                         : lame_encode_buffer(gf, pcm, pcm, frames, mp3, size);
  (*env)->ReleaseShortArrayElements(env, buffer, pcm, JNI_ABORT);
  jbyteArray a = bytes(env, mp3, n);
  free(mp3);
  return a;
}

F(jbyteArray, flushStream)(JNIEnv *env, jclass cls, jlong id) {
  unsigned char mp3[7200];
  int i = find(id);
  return i < 0 ? NULL : bytes(env, mp3, lame_encode_flush(encoders[i].gf, mp3, sizeof mp3));
}

F(void, destroyEncoder)(JNIEnv *env, jclass cls, jlong id) {
  int i = find(id);
  if (i >= 0) lame_close(encoders[i].gf), encoders[i].gf = NULL;
}
