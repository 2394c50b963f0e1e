package widgets;

/**
 * Told when a seek bar's touch starts, its progress changes and the touch ends. fromUser is false
 * when the change was made in code.
 */
public interface SeekBarListener {
    void onStartTracking(AbstractSeekBar seekBar, boolean fromUser);

    void onProgressChanged(AbstractSeekBar seekBar, boolean fromUser);

    void onStopTracking(AbstractSeekBar seekBar, boolean cancelled, boolean fromUser);
}
