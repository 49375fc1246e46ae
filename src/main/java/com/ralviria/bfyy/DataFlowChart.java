/*
 * Keeps at most the last 60 values and draws a green line through them; each update appends a
 * value, drops the oldest past 60 and invalidates the view so onDraw runs again.
 */
package com.ralviria.bfyy;

import java.util.LinkedList;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 流量图：保存最近的流量值(updateDataFlow)并画成折线，1.0 为图高，更大的值时按最大值缩放
 */
public class DataFlowChart extends View {
	private static final int MAX_POINTS = 60;
	private final LinkedList<Float> values = new LinkedList<Float>();
	private final Paint paint = new Paint();

	public DataFlowChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GREEN);
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
	}

	public void updateDataFlow(float value) {
		values.add(value);
		if (values.size() > MAX_POINTS) {
			values.removeFirst();
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		if (values.size() < 2 || w == 0 || h == 0) {
			return;
		}
		// Starting at 1 keeps values up to 1.0 unscaled; e.g. when the largest value is 4, a value
		// of 2 plots at half height.
		float max = 1f;
		for (float v : values) {
			max = Math.max(max, v);
		}
		// Spacing is fixed for 60 points, so fewer values fill only the left part of the width.
		float step = (float) w / (MAX_POINTS - 1);
		Path path = new Path();
		int i = 0;
		for (float v : values) {
			float x = i * step;
			float y = h - v / max * h;
			if (i++ == 0) {
				path.moveTo(x, y);
			} else {
				path.lineTo(x, y);
			}
		}
		canvas.drawPath(path, paint);
	}
}
