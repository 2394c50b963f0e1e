package widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.priribex.commonmobile.controls.SeekBarRectangularCenter;

/**
 * The pan control: a centre-origin bar whose progress runs from -100 (left) to 100 (right). Only
 * the user's touches reach its listener.
 */
public class PanSeekBar extends SeekBarRectangularCenter {
    public interface PanListener {
        void onTouchUp(PanSeekBar view);

        void onTouchDown(PanSeekBar view);

        void onProgressChanged(PanSeekBar view, long progress);
    }

    public PanSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(final PanListener panListener) {
        setListener(new SeekBarListener() {
            @Override
            public void onStartTracking(AbstractSeekBar seekBar, boolean fromUser) {
                if (fromUser) panListener.onTouchDown(PanSeekBar.this);
            }

            @Override
            public void onProgressChanged(AbstractSeekBar seekBar, boolean fromUser) {
                if (fromUser) panListener.onProgressChanged(PanSeekBar.this, getProgress());
            }

            @Override
            public void onStopTracking(AbstractSeekBar seekBar, boolean cancelled, boolean fromUser) {
                if (fromUser) panListener.onTouchUp(PanSeekBar.this);
            }
        });
    }

    /**
     * pan runs from -1 to 1, as the pan gain is stored.
     */
    public void setProgress(float pan) {
        setProgress(Math.round(pan * 100), true);
    }
}
