// FFMPEG.java's natives: decoding with libavformat/libavcodec to 16-bit stereo PCM, and recording it: MP3 with
// libmp3lame, or AAC in MP4 for the .m4a names that FFMPEG.java gives HLS recordings.
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/audio_fifo.h>
#include <libswresample/swresample.h>
#include <lame/lame.h>

#define SLOTS 16
#define BLOCK 4096 /* interleaved shorts per buffer handed to Java */
#define F(type, name) JNIEXPORT type JNICALL Java_com_priribex_commonmobile_FFMPEG_##name

int dsp_process(int index, short *pcm, int count, int channels);

typedef struct {
  int used, running, dead, stop, buffering, stream, rate;
  int64_t seek;
  JNIEnv *env;
  jobject self;
  jmethodID data, count, onBuffer, onBuffering, onSeek;
  AVFormatContext *fmt;
  AVIOContext *io;
  AVCodecContext *dec;
  SwrContext *swr;
  unsigned char pend[1024]; // bytes of the last Java read not yet taken by the demuxer
  int plen, poff;
  lame_global_flags *lame;
  FILE *out;
  AVFormatContext *mux; // the .m4a recorder
  AVCodecContext *enc;
  AVAudioFifo *fifo;
  int64_t pts;
} Slot;

static Slot slots[SLOTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER; // slot table, queued seeks and recorders

static Slot *slot(int i) {
  return i >= 0 && i < SLOTS && slots[i].used && !slots[i].dead ? &slots[i] : NULL;
}

static int failed(JNIEnv *env) {
  if (!(*env)->ExceptionCheck(env)) return 0;
  (*env)->ExceptionDescribe(env);
  return 1;
}

// Method ids come from the calling object's own class: no FindClass, so any class loader works.
static void bind(JNIEnv *env, jobject thiz, Slot *s) {
  jclass c = (*env)->GetObjectClass(env, thiz);
  s->env = env;
  s->self = thiz;
  s->data = (*env)->GetMethodID(env, c, "getDataFromRadioChannel", "()[B");
  s->count = (*env)->GetMethodID(env, c, "getReadCountLast", "()I");
  s->onBuffer = (*env)->GetMethodID(env, c, "onBufferDecodedAndProcessed", "([SZ)Z");
  s->onBuffering = (*env)->GetMethodID(env, c, "onBufferingStatusChanged", "(Z)Z");
  s->onSeek = (*env)->GetMethodID(env, c, "onSeekCompleted", "(J)V");
  (*env)->DeleteLocalRef(env, c);
}

static int buffering(Slot *s, int on) {
  s->buffering = on;
  jboolean go = (*s->env)->CallBooleanMethod(s->env, s->self, s->onBuffering, (jboolean) on);
  if (failed(s->env) || !go) s->stop = 1;
  return !s->stop;
}

// AVIO read callback for openURL: pulls the stream that Java reads, 1024 bytes at a time.
static int readPacket(void *opaque, uint8_t *buf, int size) {
  Slot *s = opaque;
  JNIEnv *env = s->env;
  while (!s->plen) {
    if (s->stop) return AVERROR_EXIT;
    jbyteArray a = (*env)->CallObjectMethod(env, s->self, s->data);
    int n = failed(env) || !a ? 0 : (*env)->CallIntMethod(env, s->self, s->count);
    if (failed(env)) n = 0;
    if (n > 0) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) s->pend);
    (*env)->DeleteLocalRef(env, a);
    if (n < 0) return AVERROR_EOF;
    if (n > 0) {
      s->plen = n;
      s->poff = 0;
      if (s->buffering) buffering(s, 0);
    } else if (!s->running) return AVERROR(EIO); // nothing to wait on while opening
    else if (!buffering(s, 1)) return AVERROR_EXIT;
  }
  int n = FFMIN(size, s->plen);
  memcpy(buf, s->pend + s->poff, n);
  s->poff += n;
  s->plen -= n;
  return n;
}

// Returns {sample rate Hz, channels, kbps, duration ms} or an error message.
static jobject openStream(JNIEnv *env, jobject thiz, jint index, const char *path) {
  Slot *s = slot(index);
  const AVCodec *codec;
  int err;
  if (!s || s->fmt) return (*env)->NewStringUTF(env, "Unknown decoder index");
  bind(env, thiz, s);
  if (!path) {
    s->fmt = avformat_alloc_context();
    s->fmt->pb = s->io = avio_alloc_context(av_malloc(4096), 4096, 0, s, readPacket, NULL, NULL);
  }
  if ((err = avformat_open_input(&s->fmt, path, NULL, NULL)) < 0 || (err = avformat_find_stream_info(s->fmt, NULL)) < 0
      || (err = s->stream = av_find_best_stream(s->fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0)) < 0)
    return (*env)->NewStringUTF(env, av_err2str(err));
  AVCodecParameters *p = s->fmt->streams[s->stream]->codecpar;
  s->dec = avcodec_alloc_context3(codec);
  if ((err = avcodec_parameters_to_context(s->dec, p)) < 0 || (err = avcodec_open2(s->dec, codec, NULL)) < 0)
    return (*env)->NewStringUTF(env, av_err2str(err));
  s->rate = s->dec->sample_rate;
  // The channel count is that of the PCM handed to Java: stereo, whatever the source's layout.
  jlong v[4] = {s->rate, 2, (p->bit_rate ? p->bit_rate : s->fmt->bit_rate) / 1000,
                s->fmt->duration > 0 ? s->fmt->duration / 1000 : 0};
  jlongArray r = (*env)->NewLongArray(env, 4);
  (*env)->SetLongArrayRegion(env, r, 0, 4, v);
  return r;
}

F(jint, construct)(JNIEnv *env, jobject thiz) {
  int i;
  pthread_mutex_lock(&lock);
  for (i = 0; i < SLOTS && slots[i].used; i++);
  if (i < SLOTS) {
    slots[i].used = 1;
    slots[i].seek = -1;
  }
  pthread_mutex_unlock(&lock);
  return i < SLOTS ? i : -1;
}

F(jobject, openURL)(JNIEnv *env, jobject thiz, jint index) {
  return openStream(env, thiz, index, NULL);
}

F(jobject, openFile)(JNIEnv *env, jobject thiz, jint index, jstring path) {
  const char *p = (*env)->GetStringUTFChars(env, path, NULL);
  jobject r = openStream(env, thiz, index, p);
  (*env)->ReleaseStringUTFChars(env, path, p);
  return r;
}

F(void, seek)(JNIEnv *env, jobject thiz, jint index, jlong ms) {
  pthread_mutex_lock(&lock);
  Slot *s = slot(index);
  if (s) s->seek = ms;
  pthread_mutex_unlock(&lock);
}

// Encodes the whole frames in the FIFO (all of it when flushing, then drains the encoder) into the .m4a.
static void aacEncode(Slot *s, int flush) {
  AVPacket *p = av_packet_alloc();
  AVFrame *f = av_frame_alloc();
  int n;
  while ((n = FFMIN(av_audio_fifo_size(s->fifo), s->enc->frame_size)) == s->enc->frame_size || (flush && n >= 0)) {
    if (n) {
      f->nb_samples = n, f->format = AV_SAMPLE_FMT_FLTP, f->sample_rate = s->enc->sample_rate, f->pts = s->pts;
      av_channel_layout_copy(&f->ch_layout, &s->enc->ch_layout);
      av_frame_get_buffer(f, 0);
      av_audio_fifo_read(s->fifo, (void **) f->data, n);
      s->pts += n;
    }
    avcodec_send_frame(s->enc, n ? f : NULL);
    av_frame_unref(f);
    while (avcodec_receive_packet(s->enc, p) == 0) {
      av_packet_rescale_ts(p, s->enc->time_base, s->mux->streams[0]->time_base);
      av_interleaved_write_frame(s->mux, p);
    }
    if (!n) break;
  }
  av_frame_free(&f);
  av_packet_free(&p);
}

static void aacWrite(Slot *s, const short *pcm, int frames) {
  float l[frames], r[frames];
  void *planes[2] = {l, r};
  for (int i = 0; i < frames; i++) l[i] = pcm[2 * i] / 32768.f, r[i] = pcm[2 * i + 1] / 32768.f;
  av_audio_fifo_write(s->fifo, planes, frames);
  aacEncode(s, 0);
}

// 0, or -1 (no encoder), -2 (encoder or container not set up), -3 (file not written), as FFMPEG.java reads them.
static int aacStart(Slot *s, const char *name, int rate, int kbps) {
  const AVCodec *c = avcodec_find_encoder(AV_CODEC_ID_AAC);
  if (!c || !(s->enc = avcodec_alloc_context3(c))) return -1;
  s->enc->sample_fmt = AV_SAMPLE_FMT_FLTP;
  s->enc->sample_rate = rate;
  s->enc->time_base = (AVRational) {1, rate};
  s->enc->bit_rate = kbps * 1000;
  s->enc->ch_layout = (AVChannelLayout) AV_CHANNEL_LAYOUT_STEREO;
  s->enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
  AVStream *st;
  if (avformat_alloc_output_context2(&s->mux, NULL, NULL, name) < 0 || avcodec_open2(s->enc, c, NULL) < 0
      || !(st = avformat_new_stream(s->mux, NULL)) || avcodec_parameters_from_context(st->codecpar, s->enc) < 0)
    return -2;
  st->time_base = s->enc->time_base;
  if (avio_open(&s->mux->pb, name, AVIO_FLAG_WRITE) < 0 || avformat_write_header(s->mux, NULL) < 0) return -3;
  s->fifo = av_audio_fifo_alloc(AV_SAMPLE_FMT_FLTP, 2, s->enc->frame_size);
  s->pts = 0;
  return 0;
}

static void aacClose(Slot *s) {
  if (s->fifo) aacEncode(s, 1), av_write_trailer(s->mux);
  if (s->mux) avio_closep(&s->mux->pb);
  avformat_free_context(s->mux);
  avcodec_free_context(&s->enc);
  av_audio_fifo_free(s->fifo);
  s->mux = NULL;
  s->fifo = NULL;
}

static void stopRecording(Slot *s) {
  unsigned char mp3[7200];
  aacClose(s);
  if (!s->lame) return;
  int n = lame_encode_flush(s->lame, mp3, sizeof mp3);
  if (n > 0) fwrite(mp3, 1, n, s->out);
  lame_mp3_tags_fid(s->lame, s->out);
  lame_close(s->lame);
  fclose(s->out);
  s->lame = NULL;
  s->out = NULL;
}

static void release(Slot *s) {
  stopRecording(s);
  avcodec_free_context(&s->dec);
  avformat_close_input(&s->fmt);
  if (s->io) av_freep(&s->io->buffer);
  avio_context_free(&s->io);
  swr_free(&s->swr);
  memset(s, 0, sizeof *s);
}

F(void, destroy)(JNIEnv *env, jobject thiz, jint index) {
  pthread_mutex_lock(&lock);
  Slot *s = slot(index);
  if (s && s->running) s->stop = s->dead = 1; // the decode loop releases it on its way out
  else if (s) release(s);
  pthread_mutex_unlock(&lock);
}

// Records the pre-DSP PCM, runs the DSP slot, and hands the buffer to Java; false when Java says stop.
static int emit(Slot *s, int dsp, short *pcm, int n, int end) {
  JNIEnv *env = s->env;
  unsigned char mp3[BLOCK * 5 / 8 + 7200];
  pthread_mutex_lock(&lock);
  int m = s->lame ? lame_encode_buffer_interleaved(s->lame, pcm, n / 2, mp3, sizeof mp3) : 0;
  if (m > 0) fwrite(mp3, 1, m, s->out);
  if (s->mux) aacWrite(s, pcm, n / 2);
  pthread_mutex_unlock(&lock);
  if (dsp >= 0) dsp_process(dsp, pcm, n, 2);
  jshortArray a = (*env)->NewShortArray(env, n);
  (*env)->SetShortArrayRegion(env, a, 0, n, pcm);
  jboolean go = (*env)->CallBooleanMethod(env, s->self, s->onBuffer, a, (jboolean) end);
  (*env)->DeleteLocalRef(env, a);
  return !failed(env) && go;
}

// Blocks for the whole stream; the second argument is the DSP slot, or -1 for none.
F(void, decode)(JNIEnv *env, jobject thiz, jint index, jint dsp) {
  pthread_mutex_lock(&lock);
  Slot *s = slot(index);
  if (s && (!s->dec || s->running)) s = NULL;
  if (s) s->running = 1, s->stop = 0;
  pthread_mutex_unlock(&lock);
  if (!s) return;
  bind(env, thiz, s);
  if (!s->swr) s->swr = swr_alloc();
  AVPacket *pkt = av_packet_alloc();
  AVFrame *in = av_frame_alloc(), *out = av_frame_alloc();
  short buf[BLOCK];
  int len = 0, eof = 0;
  while (!s->stop && !eof) {
    pthread_mutex_lock(&lock);
    int64_t ms = s->seek;
    s->seek = -1;
    pthread_mutex_unlock(&lock);
    if (ms >= 0 && av_seek_frame(s->fmt, -1, ms * 1000, AVSEEK_FLAG_BACKWARD) >= 0) {
      avcodec_flush_buffers(s->dec);
      len = 0;
      (*env)->CallVoidMethod(env, thiz, s->onSeek, (jlong) ms);
      failed(env);
    }
    eof = av_read_frame(s->fmt, pkt) < 0;
    if (!eof && pkt->stream_index != s->stream) {
      av_packet_unref(pkt);
      continue;
    }
    avcodec_send_packet(s->dec, eof ? NULL : pkt);
    av_packet_unref(pkt);
    while (!s->stop && avcodec_receive_frame(s->dec, in) == 0) {
      av_frame_unref(out);
      out->format = AV_SAMPLE_FMT_S16;
      out->sample_rate = s->rate;
      out->ch_layout = (AVChannelLayout) AV_CHANNEL_LAYOUT_STEREO;
      if (in->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC) av_channel_layout_default(&in->ch_layout, in->ch_layout.nb_channels);
      int r = swr_is_initialized(s->swr) ? swr_convert_frame(s->swr, out, in) : AVERROR_INPUT_CHANGED;
      if (r == AVERROR_INPUT_CHANGED) {
        swr_config_frame(s->swr, out, in);
        if (in->ch_layout.nb_channels == 1) swr_set_matrix(s->swr, (const double[]) {1, 1}, 1); // mono to both sides at full level
        r = swr_init(s->swr) < 0 ? -1 : swr_convert_frame(s->swr, out, in);
      }
      short *p = (short *) out->data[0];
      for (int n = r < 0 ? 0 : out->nb_samples * 2; n > 0 && !s->stop;) {
        if (len == BLOCK) {
          s->stop |= !emit(s, dsp, buf, len, 0);
          len = 0;
        }
        int k = FFMIN(n, BLOCK - len);
        memcpy(buf + len, p, k * sizeof *p);
        len += k;
        p += k;
        n -= k;
      }
    }
  }
  if (eof && !s->stop && len) emit(s, dsp, buf, len, 1);
  av_packet_free(&pkt);
  av_frame_free(&in);
  av_frame_free(&out);
  pthread_mutex_lock(&lock);
  s->running = 0;
  if (s->dead) release(s);
  pthread_mutex_unlock(&lock);
}

F(jboolean, isTerminated)(JNIEnv *env, jobject thiz, jint index) {
  pthread_mutex_lock(&lock);
  Slot *s = slot(index);
  int r = !s || !s->running;
  pthread_mutex_unlock(&lock);
  return r;
}

// Arguments as InternetRadioDecoder passes them: path, sample rate Hz, bitrate kbps, LAME quality (MP3 only).
F(jint, startRecording)(JNIEnv *env, jobject thiz, jint index, jstring path, jint rate, jint kbps, jint quality) {
  char name[4096];
  int r = 0;
  const char *p = (*env)->GetStringUTFChars(env, path, NULL);
  snprintf(name, sizeof name, "%s", p);
  (*env)->ReleaseStringUTFChars(env, path, p);
  pthread_mutex_lock(&lock);
  Slot *s = slot(index);
  size_t len = strlen(name);
  for (char *c = name + 1; *c; c++) // creates the missing parent folders
    if (*c == '/') *c = 0, mkdir(name, 0777), *c = '/';
  if (!s || s->lame || s->mux) r = -4;
  else if (len > 4 && !strcmp(name + len - 4, ".m4a")) {
    if ((r = aacStart(s, name, rate, kbps))) aacClose(s);
  }
  else if (!(s->lame = lame_init())) r = -1;
  else {
    lame_set_in_samplerate(s->lame, s->rate);
    lame_set_out_samplerate(s->lame, rate);
    lame_set_num_channels(s->lame, 2);
    lame_set_brate(s->lame, kbps);
    lame_set_quality(s->lame, quality);
    if (lame_init_params(s->lame) < 0) r = -2;
    else if (!(s->out = fopen(name, "w+b"))) r = -3;
    if (r) lame_close(s->lame), s->lame = NULL;
  }
  pthread_mutex_unlock(&lock);
  return r;
}

F(void, stopRecording)(JNIEnv *env, jobject thiz, jint index) {
  pthread_mutex_lock(&lock);
  Slot *s = slot(index);
  if (s) stopRecording(s);
  pthread_mutex_unlock(&lock);
}

F(jboolean, isRecording)(JNIEnv *env, jobject thiz, jint index) {
  pthread_mutex_lock(&lock);
  Slot *s = slot(index);
  int r = s && (s->lame || s->mux);
  pthread_mutex_unlock(&lock);
  return r;
}
