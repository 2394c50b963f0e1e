/*
 * Wraps one native sound processor, identified by the index that native construct returns, and
 * applies effect settings to it. The constructor reads the CRCs of two package entries whose names
 * come from native getDump and getDump2. It then builds the processor under the passed lock, sets
 * each effect's frequency and Q, applies the named preset, and finally sets the separately saved
 * pan gain. After that, process runs PCM through the processor and release destroys it; each
 * native call passes the stored index. A callback hears when Virtual3D is toggled and when a
 * user-chosen preset is applied.
 */
package com.priribex.commonmobile;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipFile;

import app.support.NamedLock;
import app.support.Preferences;

public class DSPManager {

  // Loads the native media library.
  static {
    System.loadLibrary("MediaNativeLibrary");
  }

  /**
   * The context is held weakly, and applyPreset does nothing once it has been cleared.
   */
  private       WeakReference contextReference;
  private       DSPCallback   callback;
  private       int           soundProcessorIndex;
  private final NamedLock     monitor;

  interface DSPCallback {

    void onVirtual3DChanged(boolean virtual3D);

    void onPresetChanged(String presetName);
  }

  DSPManager(Context context, int samplingRate, boolean surround, String presetName, NamedLock monitor, DSPCallback callback) throws Exception {
    this.contextReference = new WeakReference(context);
    this.callback = callback;
    this.monitor = monitor;
    long[] crcs = readCrcs(context);
    // Construction runs while holding the passed lock, so any other code synchronizing on the same
    // lock cannot construct at the same time.
    synchronized (monitor) {
      soundProcessorIndex = construct(samplingRate, surround, Long.toString(crcs[0]), Long.toString(crcs[1]));
    }
    app.support.AppUtils.logFormat("construct DSPManager %d  %s", soundProcessorIndex, Thread.currentThread().getName());
    // A negative index from construct means failure and aborts the constructor, so no instance
    // exists without a native processor.
    if (soundProcessorIndex < 0) {
      throw new Exception("Can't create DSPManager. because soundProcessorIndex=" + soundProcessorIndex);
    }

    EffectType[] effects = EffectType.values();
    // The enum position i is used as the native effect index, and the loop stops one short of the
    // last enum constant, so that constant gets no frequency or Q here.
    for (int i = 0; i < effects.length - 1; i++) {
      if (effects[i].frequency != null) {
        setFrequency(soundProcessorIndex, i, effects[i].frequency);
      }

      if (effects[i].q != null) {
        setQ(soundProcessorIndex, i, effects[i].q);
      }
    }

    applyPreset(presetName, false);
    // The pan is saved on its own, outside the presets.
    setEffectGain(EffectType.Pan.index, (Float) Preferences.getValue(context, CommonApplication.pan));
  }

  public static short[] toShortArray(ByteBuffer buffer, int length) {
    // Reads length / 2 shorts in native byte order from the buffer's position, and also sets that
    // order on the passed buffer; for example 1024 bytes give 512 samples, and an odd length drops
    // its last byte.
    short[] pcm = new short[length / 2];
    buffer.order(ByteOrder.nativeOrder()).asShortBuffer().get(pcm, 0, pcm.length);
    return pcm;
  }

  private long[] readCrcs(Context context) {
    // If opening the package or finding an entry fails, that CRC and any later one stay 0 and are
    // still returned to the constructor.
    long view1Crc = 0, view2Crc = 0;
    ZipFile zipFile = null;
    try {
      String packageCodePath = context.getPackageCodePath();
      zipFile = new ZipFile(packageCodePath);
      view1Crc = zipFile.getEntry(getDump()).getCrc();
      view2Crc = zipFile.getEntry(getDump2()).getCrc();
    }
    catch (Exception e) {
      AppUtils.log.logException(e);
    }
    finally {
      app.support.AppUtils.closeQuietly(zipFile);
    }
    return new long[]{view1Crc, view2Crc};
  }

  void release() {
    // Native destroy errors are logged, not thrown, and the stored index is left unchanged.
    try {
      destroy(soundProcessorIndex);
    }
    catch (Exception e) {
      AppUtils.log.logException(e);
    }
  }

  int getIndex() {
    return soundProcessorIndex;
  }

  /**
   * @param length length of pcm to use
   */
  short[] process(short[] pcm, int offset, int length, int channelCount) {
    return processData(soundProcessorIndex, pcm, offset, length, channelCount);
  }

  void setEffectGain(int effectIndex, float value) {
    setGain(soundProcessorIndex, effectIndex, value);
  }

  void setEffectEnabled(int effectIndex, boolean enabled) {
    setEnabled(soundProcessorIndex, effectIndex, enabled);
    // Only toggles of Virtual3D reach the callback; gains never do.
    if (effectIndex == EffectType.Virtual3D.index) {
      callback.onVirtual3DChanged(enabled);
    }
  }

  void applyPreset(String presetName, boolean fromUser) {
    // Without a live context the call returns before touching any effect.
    if (contextReference == null || contextReference.get() == null) {
      return;
    }
    EffectState[] effects = EffectStore.loadSoundEffects((Context) contextReference.get(), presetName);
    // Each stored state is applied at its array position as the effect index, enabled flag first,
    // then level.
    for (int i = 0; i < effects.length; i++) {
      setEffectEnabled(i, effects[i].enabled);
      setEffectGain(i, effects[i].level);
    }
    // Only user-initiated changes reach the callback; the constructor passes false.
    if (fromUser) {
      callback.onPresetChanged(presetName);
    }
  }

  /**
   * Declared synchronized on the instance, on top of the lock the constructor already holds.
   */
  synchronized private native int construct(int samplingRate, boolean surround, String crc1, String crc2);

  private native void setFrequency(int index, int effectType, float frequency);

  private native void setQ(int index, int effectType, float q);

  private native void destroy(int index);

  private native short[] processData(int index, short[] pcm, int offset, int length, int channelCount);

  private native void setEnabled(int index, int effectIndex, boolean enabled);

  private native void setGain(int index, int effectIndex, float value);

  public native String getDump();

  public native String getDump2();
}
