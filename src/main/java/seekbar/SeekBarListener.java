package seekbar;

public interface SeekBarListener {
    void onTouchStart(AbstractSeekBar seekBar, boolean fromUser);

    void onTouchMove(AbstractSeekBar seekBar, boolean fromUser);

    void onTouchEnd(AbstractSeekBar seekBar, boolean cancelled, boolean fromUser);
}
