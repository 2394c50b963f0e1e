/*
 * Draws a shaded dial with concentric rings, seven colored indicators with dashed spokes, and a
 * centered logo. Vertical and horizontal drags change a virtual angle, a reverb level or a spread
 * angle. setValues takes effect values, normalizes them through EffectType and maps them to
 * degrees or radial pixels. Drags change those figures in small steps and report them to the
 * DialListener as fractions of their ranges. Level positions exist only after onSizeChanged has
 * run, because they are fractions of the view height.
 */
package com.priribex.commonmobile.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import widgets.DialListener;

import app.support.AppUtils;
import app.support.Dimensions;
import app.support.SwipeGestureDetector;
import app.support.SwipeListener;

import com.priribex.commonmobile.AppLog;
import com.priribex.commonmobile.DrawableIds;
import com.priribex.commonmobile.EffectType;

/**
 * Dial with seven indicators: 0°, the virtual angle, the spread angle and a curved spread angle,
 * with the last three mirrored. controlsVirtual3D selects which effect dragging edits. True means
 * Virtual3D angle by vertical drag; false means reverb level by vertical drag and spread by
 * horizontal drag.
 */
public class V3d7View extends View {

	private Paint shaderPaint = null;
	private Paint ringPaint = null;
	private Paint tickPaint = null;

	/**
	 * Indicator angles in degrees, clockwise from the top; drags keep virtualAngle within 15 to 80
	 * and spreadAngle within 100 to 150.
	 */
	private final float minAngle = 15, maxAngle = 80;
	private final float minSpread = 100, maxSpread = 150;
	/**
	 * Fractions of the view height that bound levelPosition: at a height of 1000 the spread
	 * indicators sit 130 to 390px from the center.
	 */
	private final float minLevelRatio = 0.13f, maxLevelRatio = 0.39f;
	
	/**
	 * levelPosition is the radial distance of the four spread indicators; while it is zero, onDraw
	 * uses the dial radius instead.
	 */
	float virtualAngle, spreadAngle, levelPosition;
	/**
	 * Null until the first sizing with a positive height; setValues skips the level and the
	 * notification while they are null.
	 */
	private Float maxLevelPosition = null, minLevelPosition = null;
	
	Dimensions indicatorSize = new Dimensions(0, 0);
	
	private boolean reverbEnabled = true, virtual3DEnabled = true;
	
	private float reverbLevel = EffectType.ReverbLevel.defaultValue;
	
	private boolean controlsVirtual3D = true;
	
	/**
	 * Index of the effect that drags currently edit.
	 */
	public int getFilterIndex() {
	    return controlsVirtual3D ? EffectType.Virtual3D.index : EffectType.ReverbLevel.index;
	}
	
	public boolean isEffectEnabled() {
		return controlsVirtual3D ? virtual3DEnabled : reverbEnabled;
	}
	
	/**
	 * The view fades to 20% opacity when the effect edited in the current mode is off.
	 */
	public void setEnabledFlags(boolean virtual3DEnabled, boolean reverbEnabled) {
		this.virtual3DEnabled = virtual3DEnabled;
		this.reverbEnabled = reverbEnabled;
		
		setAlpha(isEffectEnabled() ? 1f : 0.20f);
	}
	
	public void setValues(float virtual3dValue, float reverb, float spread, boolean notifyListener) {
		// Spread endpoints are passed as 150 then 100, the reverse of the angle's order, matching
		// the inverted fraction sent to the listener, where 150 degrees reports 0.
		virtualAngle = (float) AppUtils.interpolate(minAngle, maxAngle, EffectType.Virtual3D.toNormalized(virtual3dValue), false);
		spreadAngle = (float) AppUtils.interpolate(maxSpread, minSpread, EffectType.ReverbSpread.toNormalized(spread), false);
		
		reverbLevel = reverb;

		float reverbLevelNormalized = EffectType.ReverbLevel.toNormalized(reverbLevel);
		
		if (maxLevelPosition != null && minLevelPosition != null) {
			levelPosition = (float) AppUtils.interpolate(maxLevelPosition, minLevelPosition, reverbLevelNormalized, true);
		}

		// Reports as fromUser false, bracketed by touch state and touch ended, so listeners see it
		// like a finished gesture. Only when notifyListener is true.
		if (notifyListener && listener != null) {
			if (maxLevelPosition != null && minLevelPosition != null) {
				listener.onTouchStateChanged(this, false);
				
				if (controlsVirtual3D) {
					// Fraction of the angle range: 47.5 degrees gives (47.5 - 15) / 65 = 0.5.
					listener.onLevelChanged(this, (virtualAngle - minAngle) / (maxAngle - minAngle), false);
				} else {
					// Both fractions are inverted so the inner end reports 1: with positions 130
					// to 390, 260 gives 0.5; a spread of 150 gives 0 and 100 gives 1.
					listener.onPositionChanged(this, true, 1f - (levelPosition - minLevelPosition) / (maxLevelPosition - minLevelPosition), false);
					listener.onPositionChanged(this, false, 1f - (spreadAngle - minSpread) / (maxSpread - minSpread), false);
				}

				listener.onTouchEnded(this, false);
			}			
		}
		
		// Redrawn with the new values whether or not the listener was told.
		invalidate();
	}
	
	/**
	 * The drag callbacks use this without a null check, so it must be set before the view is
	 * touched.
	 */
	private DialListener listener;

	public V3d7View(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		ringPaint = new Paint();
		ringPaint.setAntiAlias(true);
		ringPaint.setColor(Color.WHITE);
		ringPaint.setStyle(Paint.Style.STROKE);
		
		tickPaint = new Paint(ringPaint);
		tickPaint.setColor(Color.GRAY);
		tickPaint.setStrokeWidth(AppUtils.dpToPx(1));
		
		// Dash and gap of 5dp each for the spokes.
		tickPaint.setPathEffect(new DashPathEffect(new float[] { AppUtils.dpToPx(5), AppUtils.dpToPx(5) }, 0));
		
		// All touch handling goes through the detector, which calls back into dragCallback.
		gestureDetector = new SwipeGestureDetector(dragCallback);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);

		int minSize = Math.min(getWidth(), getHeight());
		// The dial diameter is 60% of the shorter side.
		float dialRadius = minSize * 0.60f / 2;

		if (levelPosition == 0) levelPosition = dialRadius;
		
		int centerX = getWidth() / 2;
		int centerY = getHeight() / 2;
		
		if (shaderPaint == null) {
			shaderPaint = new Paint();
			shaderPaint.setAntiAlias(true);
		}

		try {
			// Black out to half the radius, then fading to gray at the rim; a failure only logs
			// and keeps any earlier shader.
			Shader shader = new RadialGradient(centerX, centerY, dialRadius, new int[] { 0xFF000000, 0xFF000000, 0xFF444444 }, new float[] { 0f, 0.5f, 1f }, Shader.TileMode.MIRROR);			
			shaderPaint.setShader(shader);
		} catch (Exception e) {
			AppLog.log.error(e);
		}
		
		canvas.drawCircle(centerX, centerY, dialRadius, shaderPaint);		
		
		// Each ring shrinks by 15% of the radius and loses 20% of full alpha, so the fifth is
		// drawn at 0.4 × radius with alpha 51.
		for (int i = 0; i < 5; i++) {
			int radius = Math.round(dialRadius * (1 - 0.15f * i));
			int alpha = Math.round(255 - 255 * 0.2f * i);
			ringPaint.setAlpha(alpha);
			
			canvas.drawCircle(centerX, centerY, radius, ringPaint);
		}
		
		// Gap between the end of an indicator's line length and the indicator itself.
		int lineTop = Math.round(minSize * 0.03f);

		indicatorSize.width = Math.round(minSize * 0.05f);
		indicatorSize.height = Math.round(minSize * 0.05f);
		
		int left = (centerX - indicatorSize.width / 2);
		
		// Pushes the spread angle two thirds of the way toward 180: 120 degrees gives 120 + 60 /
		// 1.5 = 160.
		float pseudoSpreadAngle = curveAngle(spreadAngle);
		
		// The right-side angles mirror the left as 360 minus the angle. The 0 and virtual
		// indicators sit on the dial radius, while the four spread indicators use levelPosition.
		float[] angles = new float[] { 0, virtualAngle, spreadAngle, pseudoSpreadAngle, 360f - pseudoSpreadAngle, 360f - spreadAngle, 360f - virtualAngle };
		float[] lineLength = new float[] { dialRadius, dialRadius, levelPosition, levelPosition, levelPosition, levelPosition, dialRadius };
		
		int[] colors;
		
		// Indicators of the effect being edited are green; the others are white, or dark gray when
		// their effect is off.
		if (controlsVirtual3D) {
			colors = new int[] { Color.WHITE, Color.GREEN, reverbEnabled ? Color.WHITE : Color.DKGRAY, reverbEnabled ? Color.WHITE : Color.DKGRAY, reverbEnabled ? Color.WHITE : Color.DKGRAY, reverbEnabled ? Color.WHITE : Color.DKGRAY, Color.GREEN };
		} else {
			colors = new int[] { Color.WHITE, virtual3DEnabled ? Color.WHITE : Color.DKGRAY, Color.GREEN, Color.GREEN, Color.GREEN, Color.GREEN, virtual3DEnabled ? Color.WHITE : Color.DKGRAY };
		}
		
		for (int i = 0; i < angles.length; i++) {
			// Each indicator is placed straight above the center and the canvas is rotated, so one
			// set of bounds serves every angle.
			int top = (centerY - (Math.round(lineLength[i]) + indicatorSize.height + lineTop));

			canvas.save();		
			canvas.rotate(angles[i], centerX, centerY);
			
			Drawable drawable = getResources().getDrawable(DrawableIds.indicator);
			// mutate keeps the color filter from reaching other users of the same drawable
			// resource.
			drawable.mutate();
			drawable.setColorFilter(new PorterDuffColorFilter(colors[i], PorterDuff.Mode.SRC_ATOP));
			drawable.setBounds(left, top, left + indicatorSize.width, top + indicatorSize.height);
			drawable.draw(canvas);

			canvas.restore();
		}
		
		for (int i = 0; i < angles.length; i++) {
			// Subtracting 90 moves 0 degrees from the right to the top. Because y grows downward,
			// positive angles turn clockwise like canvas.rotate, so the spokes line up with the
			// indicators. Every spoke ends at the dial radius.
			double angle = ((angles[i] - 90) * Math.PI) / 180;
			int x = centerX + (int) Math.round(dialRadius * Math.cos(angle));
			int y = centerY + (int) Math.round(dialRadius * Math.sin(angle));
			
			Path p = new Path();
			p.moveTo(centerX, centerY);
			p.lineTo(x, y);

			canvas.drawPath(p, tickPaint);
		}
		
		Drawable drawable = getResources().getDrawable(DrawableIds.logo);
		float aspectRatio = ((float)drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight());

		int logoWidth = Math.round(minSize * 0.20f);
		// The height follows the drawable's intrinsic aspect ratio, so the logo, 20% of the
		// shorter side wide, is not distorted.
		int logoHeight = Math.round(logoWidth / aspectRatio);
		
		int logoLeft = centerX - logoWidth / 2, logoTop = centerY - logoHeight / 2;
		
		drawable.setBounds(logoLeft, logoTop, logoLeft + logoWidth, logoTop + logoHeight);
		
		drawable.draw(canvas);
	}
	
	private static float curveAngle(float angle) {
		angle += (180 - angle) / 1.5f;
		return angle;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// A zero height leaves the level bounds null.
		if (getHeight() <= 0) return;
		
		// Ring stroke width is 0.5% of the view width, rounded.
		ringPaint.setStrokeWidth(Math.round(getWidth() * 0.005));
		
		maxLevelPosition = getHeight() * maxLevelRatio;
		minLevelPosition = getHeight() * minLevelRatio;
		
		// Recomputed from the stored reverb level so the spread indicators keep their relative
		// place under a new height.
		levelPosition = (float) AppUtils.interpolate(maxLevelPosition, minLevelPosition, EffectType.ReverbLevel.toNormalized(reverbLevel), true);
	}
	
	/**
	 * Stays -1 until the first touch sets it to 1dp; a drag step needs more movement than this
	 * since the last accepted point.
	 */
	private int dragThreshold = -1;
	private Point lastTouchPoint = new Point(-1, -1);

	private SwipeGestureDetector gestureDetector;
	
	int mode = 0;
	SwipeListener dragCallback = new SwipeListener() {
		@Override
		public void onTouchDown(SwipeGestureDetector gesture, Point touchPoint) {
			if (dragThreshold == -1)
			{
				dragThreshold = AppUtils.dpToPx(1);
			}
			
			// lastTouchPoint moves only when a step is taken, so slow movement adds up until it
			// passes the threshold.
			lastTouchPoint = touchPoint;
			
			listener.onTouchStateChanged(V3d7View.this, true);
		}

		@Override
		public void onSwipeEnd(SwipeGestureDetector gesture, Point touchPoint,
		        SwipeGestureDetector.Direction direction) {
			listener.onTouchEnded(V3d7View.this, true);
		}

		@Override
		public boolean onSwipeDown(SwipeGestureDetector gesture, Point start,
		        Point end) {
			// A downward drag widens the virtual angle by one degree, or moves the spread
			// indicators outward by half a dp, which lowers the reported level.
			if (end.y - lastTouchPoint.y > dragThreshold) {
				if (controlsVirtual3D) {
					virtualAngle += 1;
					if (virtualAngle >= maxAngle) virtualAngle = maxAngle;
					
					listener.onLevelChanged(V3d7View.this, (virtualAngle - minAngle) / (maxAngle - minAngle), true);
				} else {
					levelPosition += AppUtils.dpToPx(1) / 2f;
					
					if (levelPosition >= maxLevelPosition) levelPosition = maxLevelPosition;
					listener.onPositionChanged(V3d7View.this, true, 1f - (levelPosition - minLevelPosition) / (maxLevelPosition - minLevelPosition), true);
				}
				
				invalidate();
				lastTouchPoint = end;
			}
			
			return true;
		}

		@Override
		public boolean onSwipeLeft(SwipeGestureDetector gesture, Point start,
		        Point end) {			
			// Horizontal drags change only the spread, in half-degree steps; in Virtual3D mode the
			// point still advances, but nothing changes or redraws.
			if (lastTouchPoint.x - end.x > dragThreshold)
			{
				if (!controlsVirtual3D) {					
					spreadAngle += 0.5f;
					if (spreadAngle >= maxSpread) spreadAngle = maxSpread;
					
					listener.onPositionChanged(V3d7View.this, false, 1f - (spreadAngle - minSpread) / (maxSpread - minSpread), true);
					
					invalidate();
				}

				lastTouchPoint = end;
			}
			
			return true;
		}

		@Override
		public boolean onSwipeUp(SwipeGestureDetector gesture, Point start,
		        Point end) {
			if (lastTouchPoint.y - end.y > dragThreshold)
			{
				if (controlsVirtual3D) {
					virtualAngle -= 1;
					if (virtualAngle <= minAngle) virtualAngle = (minAngle);

					listener.onLevelChanged(V3d7View.this, (virtualAngle - minAngle) / (maxAngle - minAngle), true);
				} else {
					// An upward drag moves the spread indicators inward, raising the reported
					// level toward 1.
					levelPosition -= AppUtils.dpToPx(1) / 2f;
					
					if (levelPosition <= minLevelPosition) levelPosition = minLevelPosition;
					listener.onPositionChanged(V3d7View.this, true, 1f - (levelPosition - minLevelPosition) / (maxLevelPosition - minLevelPosition), true);
				}
				
				invalidate();
				lastTouchPoint = end;
			}
			
			return true;
		}

		@Override
        public boolean onSwipeRight(SwipeGestureDetector gesture, Point start,
                Point end) {
			if (end.x - lastTouchPoint.x > dragThreshold)
			{
				if (!controlsVirtual3D) {
					spreadAngle -= 0.5f;
					if (spreadAngle <= minSpread) spreadAngle = minSpread;
										
					listener.onPositionChanged(V3d7View.this, false, 1f - (spreadAngle - minSpread) / (maxSpread - minSpread), true);
										
					invalidate();
				}

				lastTouchPoint = end;
			}
			
			return true;
        }
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the edited effect is off, the event is refused, so the detector sees no part of
		// the gesture.
		if (!isEffectEnabled()) return false;

		return gestureDetector.onTouchEvent(event);
	}
	
	/**
	 * No redraw is requested here, so callers that need the new indicator colors shown must
	 * invalidate the view.
	 */
	public void setControlsVirtual3D(boolean controlsVirtual3D) {
		this.controlsVirtual3D = controlsVirtual3D;
		
	}

	public void setListener(DialListener listener) {
		this.listener = listener;		
	}
}
