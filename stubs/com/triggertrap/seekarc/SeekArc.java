/*
 * Stand-in for the SeekArc widget (a circular seek bar), which no registry here serves. Written from its
 * callers in this app: a ring whose sweep, clockwise from the top, shows progress out of android:max, and
 * whose progress follows the angle of a touch around the centre. Each change of progress is reported to the
 * listener, with fromUser telling a touch from a call of setProgress.
 */
package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SeekArc extends View
{
	public interface OnSeekArcChangeListener
	{
		void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

		void onStartTrackingTouch(SeekArc seekArc);

		void onStopTrackingTouch(SeekArc seekArc);
	}

	private final int max;
	private int progress;
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private OnSeekArcChangeListener listener;

	public SeekArc(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setColor(Color.parseColor("#DCDDDD"));
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setColor(Color.parseColor("#00BFA5"));
		setArcWidth(4);
		setProgressWidth(4);
	}

	public void setProgress(int progress)
	{
		setProgress(progress, false);
	}

	private void setProgress(int progress, boolean fromUser)
	{
		this.progress = Math.max(0, Math.min(max, progress));
		invalidate();
		if (listener != null)
		{
			listener.onProgressChanged(this, this.progress, fromUser);
		}
	}

	public void setArcWidth(int width)
	{
		arcPaint.setStrokeWidth(width);
		invalidate();
	}

	public void setProgressWidth(int width)
	{
		progressPaint.setStrokeWidth(width);
		invalidate();
	}

	public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float inset = Math.max(arcPaint.getStrokeWidth(), progressPaint.getStrokeWidth()) / 2;
		float side = Math.min(getWidth(), getHeight());
		rect.set(inset, inset, side - inset, side - inset);
		canvas.drawArc(rect, -90, 360, false, arcPaint);
		canvas.drawArc(rect, -90, 360f * progress / max, false, progressPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				if (listener != null)
				{
					listener.onStartTrackingTouch(this);
				}
				updateOnTouch(event);
				break;
			case MotionEvent.ACTION_MOVE:
				updateOnTouch(event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (listener != null)
				{
					listener.onStopTrackingTouch(this);
				}
				break;
		}
		return true;
	}

	private void updateOnTouch(MotionEvent event)
	{
		float side = Math.min(getWidth(), getHeight());
		// Degrees clockwise from the top of the ring, 0 to 360.
		double angle = Math.toDegrees(Math.atan2(event.getX() - side / 2, side / 2 - event.getY()));
		if (angle < 0)
		{
			angle += 360;
		}
		setProgress((int) Math.round(angle / 360 * max), true);
	}
}
