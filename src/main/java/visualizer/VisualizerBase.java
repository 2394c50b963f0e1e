package visualizer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view redrawn in a loop: each tick (message 0 on handler) takes new data through updateData and
 * invalidates. Once stopped, subclasses stop taking data and end the loop themselves, or stop(true)
 * ends it at once.
 */
public abstract class VisualizerBase extends View {
    private static final int FRAME_MILLIS = 40;

    protected FftProvider fftProvider;
    protected boolean stopped = true;
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            updateData();
            invalidate();
            sendEmptyMessageDelayed(0, FRAME_MILLIS);
        }
    };

    public VisualizerBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected abstract void updateData();

    public VisualizerBase setFftProvider(FftProvider fftProvider) {
        this.fftProvider = fftProvider;
        return this;
    }

    public void start() {
        stopped = false;
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
    }

    public void stop(boolean immediately) {
        stopped = true;
        if (immediately) handler.removeMessages(0);
    }
}
