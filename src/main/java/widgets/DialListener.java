package widgets;

import com.priribex.commonmobile.controls.V3d7View;

/**
 * Told about a V3d7View dial's drags: the touch state, the virtual angle as 0..1 (level), and the
 * reverb level (isLevel) or spread as 0..1 (position). fromUser is false when setValues made it.
 */
public interface DialListener {
    void onTouchStateChanged(V3d7View view, boolean fromUser);

    void onTouchEnded(V3d7View view, boolean fromUser);

    void onLevelChanged(V3d7View view, float normalized, boolean fromUser);

    void onPositionChanged(V3d7View view, boolean isLevel, float normalized, boolean fromUser);
}
