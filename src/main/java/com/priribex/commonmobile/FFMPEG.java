/*
 * Wraps one native decoder, addressed by the index its native construct returns, for local files
 * and network streams. For a URL, openURL first opens a Java input stream itself, following a
 * redirect and, for an M3U8 playlist, switching to a URL from the playlist. It then asks the
 * native side to open and copies the returned stream parameters. getDataFromRadioChannel hands out
 * the stream in chunks of up to 1024 bytes and reopens it when the active network changes or no
 * bytes arrived for 5000 ms. startDecoding starts native decode, and the buffer, buffering and
 * seek callbacks relay to the listener and return its canAdvance answer. release destroys the
 * native decoder once, with finalize as a fallback.
 */
package com.priribex.commonmobile;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Locale;

import app.support.NamedLock;

public class FFMPEG extends ContextWrapper {

  // Loads the native media library.
  static {
    System.loadLibrary("MediaNativeLibrary");
  }

  private final NamedLock                     monitorForNativeConstruction;
  private       int                           decoderIndex;
  /**
   * Weak reference to the controller that is passed to every listener callback and updated by
   * onSeekCompleted.
   */
  private       WeakReference<SeekController> decoderBaseWeakReference;
  private       InputStream                   inputStream;
  /**
   * Time of openURL or of the last read that got bytes; it drives the 5000 ms reopen.
   */
  private       long                          lastReadFromInputStreamTimeMilli;
  private       PlaybackListener              decoderDataListener;
  private       String                        urlString              = null;
  /**
   * Name of the active network when the stream was last created; a different name on the next read
   * triggers a reopen.
   */
  private       String                        networkDeviceName      = "";
  /**
   * Non-null only when the resolved URL is an M3U8 playlist; it then supplies stream URLs and
   * selects the m4a recording extension.
   */
  private       HlsPlaylist                   m3U8Parser             = null;
  private boolean isOpened        = false;
  /**
   * Shared read buffer returned by getDataFromRadioChannel; its length caps each read at 1024
   * bytes.
   */
  private byte[]  data            = new byte[1024];
  private int     readCountLast   = 0;

  /**
   * Filled from the native open result, whose elements 0 to 3 are sample rate, channel count, bit
   * rate and duration in ms.
   */
  int  sampleRate       = 0;
  int  channelCount     = 0;
  int  bitsPerSec       = 0;
  long durationMilli    = 0;

  FFMPEG(Context context, NamedLock monitor, SeekController decoderBase) throws Exception {
    super(context);
    monitorForNativeConstruction = monitor;
    decoderBaseWeakReference = new WeakReference<>(decoderBase);
    // Native construction runs while holding the shared lock passed in.
    synchronized (monitorForNativeConstruction) {
      decoderIndex = construct();
    }
    app.support.AppUtils.logFormat("construct FFMPEG %s", decoderIndex);
    // A negative index means the native decoder could not be created, and the constructor throws.
    if (decoderIndex < 0) {
      throw new Exception("Can't create FFMPEG. because decoderIndex=" + decoderIndex);
    }
    AppUtils.log.logInfo("construct decoderIndex=%d title=%s", decoderIndex, decoderBase.track.title);
  }

  private void createInputStream() throws Exception {
    try {
      // A failure to read the network name is only logged and leaves the previous name, so the
      // stream is still opened.
      networkDeviceName = app.support.AppUtils.getActiveNetworkName(this);
    }
    catch (Exception e) {
      AppUtils.log.logException(e);
    }
    StreamResponse response = StreamResponse.open(urlString);
    // When redirected, the location is opened as a fresh URL stream and response.stream is not
    // used.
    String newUrl = response.redirected ? response.location : urlString;
    // A redirect is followed by opening the stream at the redirect location rather than the
    // original URL. A reopen closes the stream it replaces.
    app.support.AppUtils.closeQuietly(inputStream);
    inputStream = response.redirected ? new URL(response.location).openStream() : response.stream;
    // The playlist check runs on the URL after the redirect, not the one passed to openURL.
    boolean isM3u8 = HlsPlaylist.isM3u8Url(newUrl);
    if (isM3u8) {
      m3U8Parser = new HlsPlaylist(newUrl);
      // Once loaded, the stream opened on the playlist URL is closed and replaced by one on the
      // URL next() returns.
      m3U8Parser.load();
      inputStream.close();
      inputStream = new URL(m3U8Parser.next()).openStream();
    }
  }

  boolean openURL(String urlString) throws Exception {
    this.urlString = urlString;
    createInputStream();
    // Starting the idle clock here keeps the first read from seeing a huge gap since time 0 and
    // reopening at once.
    lastReadFromInputStreamTimeMilli = System.currentTimeMillis();
    AppUtils.log.logInfo("openURL decoderIndex=%d  url=%s", decoderIndex, urlString);
    // The native open returns either an error String or a long array of stream parameters.
    Object result = openURL(decoderIndex);
    if (result instanceof String) {
      isOpened = false;
      AppUtils.log.logInfo("FFMPEG Error: " + result, decoderIndex, urlString);
    }
    else {
      // Any non-String result is cast to a long array and read at indices 0 to 3.
      long[] params = (long[]) result;
      sampleRate = (int) params[0];
      channelCount = (int) params[1];
      bitsPerSec = (int) params[2];
      durationMilli = params[3];
      isOpened = true;
      AppUtils.log.logInfo("FFMPEG Success...   ", decoderIndex, urlString);
    }
    return isOpened;
  }

  boolean openFile(String file) {
    // Same result contract as openURL but for a local path, with no Java stream or idle clock
    // involved.
    Object result = openFile(decoderIndex, file);
    if (result instanceof String) {
      isOpened = false;
      app.support.AppUtils.logFormat("FFMPEG Error: %s", (String) result);
      return false;
    }
    else {
      long[] params = (long[]) result;
      sampleRate = (int) params[0];
      channelCount = (int) params[1];
      bitsPerSec = (int) params[2];
      durationMilli = params[3];
      isOpened = true;
      return true;
    }
  }

  void seek(long seekMilli) {
    seek(decoderIndex, seekMilli);
  }

  void startDecoding(int dspIndex, PlaybackListener decoderDataListener) {
    // Stored before decode starts, since every callback below dereferences the listener.
    this.decoderDataListener = decoderDataListener;
    decode(decoderIndex, dspIndex);
  }

  void release() {
    isOpened = false;
    // The network stream is closed whether or not a native decoder still exists.
    app.support.AppUtils.closeQuietly(inputStream);
    if (decoderIndex >= 0) {
      AppUtils.log.logInfo("destroy decoderIndex=%d", decoderIndex);
      destroy(decoderIndex);
      // A negative sentinel makes later release() and finalize() calls skip the native destroy, so
      // it runs at most once.
      decoderIndex = -1234;
      AppUtils.log.logInfo("destroy decoderIndex=%d   DONE", decoderIndex);
    }
  }

  // Decode Data

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    // Releases the native decoder if release() was never called.
    if (decoderIndex >= 0) {
      AppUtils.log.logInfo("FFMPEG Destroy from finalize");
      release();
    }
  }

  /**
   * Returns the shared 1024-byte buffer, which the next call overwrites. Only getReadCountLast()
   * bytes are valid, and the count is 0 after a reopen failure or a read that got no bytes.
   * Returns null if the read throws.
   */
  byte[] getDataFromRadioChannel() {
    try {
      String str = app.support.AppUtils.getActiveNetworkName(this);
      // A reopen starts again from the stored original URL, so the redirect and playlist are
      // resolved anew.
      if (!networkDeviceName.equals(str)) {
        app.support.AppUtils.logFormat("NEW Network Interface %s", str);
        createInputStream();
        app.support.AppUtils.logFormat("NEW Network Interface %s Opened", str);
      }
    }
    catch (Exception e) {
      AppUtils.log.logException(e);
      app.support.AppUtils.logInfo("NEW Network Interface NOT Opened");
      // On a failed reopen the buffer comes back with a zero count, and its contents are whatever
      // the last read left there.
      readCountLast = 0;
      return data;
    }

    try {
      // Example: if the last bytes arrived 6000 ms ago, 6000 > 5000 and the stream is rebuilt
      // before this read.
      if (System.currentTimeMillis() - lastReadFromInputStreamTimeMilli > 5000) {
        app.support.AppUtils.logInfo("Waiting for long time... So creating input stream....");
        createInputStream();
      }
    }
    catch (Exception e) {
      AppUtils.log.logException(e);
      app.support.AppUtils.logInfo("createInputStream failed! ");
      readCountLast = 0;
      return data;
    }

    try {
      // read returns -1 at end of stream or the count of bytes read, up to 1024.
      readCountLast = inputStream.read(data);

      if (readCountLast <= 0) {
        // For a playlist, an empty read takes the next URL, reloads the playlist, swaps the stream
        // and retries through recursion.
        if (m3U8Parser != null) {
          String streamUrl = m3U8Parser.next();
          m3U8Parser.load();
          // A null or empty next URL falls through and reports zero bytes.
          if (streamUrl != null && streamUrl.length() > 0) {
            inputStream.close();
            inputStream = new URL(streamUrl).openStream();
            return getDataFromRadioChannel();
          }
        }
      }

      // Only a read that got bytes restarts the idle timer. An ended stream hands no bytes, so
      // the decoder waits and the stream is reopened after 5000 ms.
      if (readCountLast > 0)
        lastReadFromInputStreamTimeMilli = System.currentTimeMillis();
      else
        readCountLast = 0;
      return data;
    }
    catch (Exception e) {
      readCountLast = 0;
      e.printStackTrace();
      return null;
    }
  }

  Exception startRecording(String fileName, int sampleRate, int bitrate, int quality) {
    // The failure is returned rather than thrown, and null means the native call returned 0.
    int resultCode = startRecording(decoderIndex, fileName, sampleRate, bitrate, quality);
    if (resultCode == 0) {
      return null;
    }
    else if (resultCode == -1) {
      return new Exception("Can't start recording! (Encoder NOT created)");
    }
    else if (resultCode == -2) {
      return new Exception("Can't start recording! (Encoder parameters not set)");
    }
    else if (resultCode == -3) {
      return new Exception("Can't start recording! (File NOT created)");
    }
    else {
      return new Exception("Can't start recording!");
    }
  }

  void stopRecording() {
    stopRecording(decoderIndex);
  }

  boolean isRecording() {
    return isRecording(decoderIndex);
  }

  boolean isTerminated() {
    return isTerminated(decoderIndex);
  }

  // Callback

  void onError(String errorMessage, int code) {
    // The native message and code become one logged exception text, for example "FFMPEG Error:
    // timeout (5)"; nothing else reacts to the error here.
    String str = String.format(Locale.US, "FFMPEG Error: %s (%d)", errorMessage, code);
    Exception e = new Exception(str);
    AppUtils.log.logException(e);
  }

  void onSeekCompleted(long currentTimeMilli) {
    // The reported position is stored on the controller before the listener is notified, so the
    // listener sees the new time.
    decoderBaseWeakReference.get().savedTime = currentTimeMilli;
    decoderDataListener.onSeekCompleted(decoderBaseWeakReference.get());
  }

  boolean onBufferingStatusChanged(boolean isBufferingStarted) {
    decoderDataListener.onBufferingChanged(decoderBaseWeakReference.get(), isBufferingStarted);
    // When buffering starts, this callback blocks for 1000 ms before asking canAdvance.
    if (isBufferingStarted) {
      try {
        Thread.sleep(1000);
      }
      catch (Exception ignored) {
      }
    }
    return decoderDataListener.canAdvance(decoderBaseWeakReference.get());
  }

  boolean onBufferDecodedAndProcessed(short[] data, boolean isEnd) {
    // isEnd is not forwarded; every buffer reaches the listener with flag true and 0.
    decoderDataListener.onBuffer(decoderBaseWeakReference.get(), data, true, 0);
    return decoderDataListener.canAdvance(decoderBaseWeakReference.get());
  }

  String getFileExtensionForRecording() {
    // Playlist streams are recorded as m4a, all others as mp3.
    return m3U8Parser == null ? "mp3" : "m4a";
  }

  int getReadCountLast() {
    return readCountLast;
  }

  boolean isOpened() {
    return isOpened;
  }

  // FFMPEG

  private native int construct();

  private native Object openFile(int decoderIndex, String path);

  private native Object openURL(int decoderIndex);

  private native void seek(int decoderIndex, long seekMilli);

  private native void destroy(int decoderIndex);

  private native void decode(int decoderIndex, int dspIndex);

  private native boolean isTerminated(int decoderIndex);

  private native int startRecording(int decoderIndex, String fileName, int sampleRate, int bitrate, int quality);

  private native void stopRecording(int decoderIndex);

  private native boolean isRecording(int decoderIndex);
}
