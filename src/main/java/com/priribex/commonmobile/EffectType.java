package com.priribex.commonmobile;

/**
 * The audio effects, in the order of the native DSP's effect indices and of the stored presets:
 * index, value and filterIndex are all the ordinal. The EQ bands, Gain, BassBoost and TrebleBoost
 * are in dB; Virtual3D, ReverbLevel and ReverbSpread run from 0 to 1; Pan from -1 to 1 comes last.
 */
public enum EffectType {
    EqFre_32Hz(32f, 1.41f, -20, 20, 0),
    EqFre_64Hz(64f, 1.41f, -20, 20, 0),
    EqFre_125Hz(125f, 1.41f, -20, 20, 0),
    EqFre_250Hz(250f, 1.41f, -20, 20, 0),
    EqFre_500Hz(500f, 1.41f, -20, 20, 0),
    EqFre_1000Hz(1000f, 1.41f, -20, 20, 0),
    EqFre_2000Hz(2000f, 1.41f, -20, 20, 0),
    EqFre_4000Hz(4000f, 1.41f, -20, 20, 0),
    EqFre_8000Hz(8000f, 1.41f, -20, 20, 0),
    EqFre_16000Hz(16000f, 1.41f, -20, 20, 0),
    Gain(null, null, -20, 20, 0),
    BassBoost(null, null, 0, 15, 0),
    TrebleBoost(null, null, 0, 15, 0),
    Virtual3D(null, null, 0, 1, 0),
    ReverbLevel(null, null, 0, 1, 0),
    ReverbSpread(null, null, 0, 1, 0.5f),
    Pan(null, null, -1, 1, 0);

    public final int index, value, filterIndex;
    public final Float frequency, q;
    public final float minValue, maxValue, defaultValue;

    EffectType(Float frequency, Float q, float minValue, float maxValue, float defaultValue) {
        index = value = filterIndex = ordinal();
        this.frequency = frequency;
        this.q = q;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.defaultValue = defaultValue;
    }

    /**
     * Where value lies in minValue..maxValue, as 0..1.
     */
    public float toNormalized(float value) {
        return (value - minValue) / (maxValue - minValue);
    }
}
