package com.jalvilix.android.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Small filled triangle in a corner of a control, telling that a long click does more. Corner 0
 * is the top right, 1 the top left, 2 the bottom right, 3 the bottom left.
 */
class LongClickMarker {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final float size;
	private final int corner;

	LongClickMarker(Context context, int color, int corner) {
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		size = 8 * context.getResources().getDisplayMetrics().density;
		this.corner = corner;
	}

	void draw(Canvas canvas, int w, int h) {
		float x = (corner & 1) == 0 ? w : 0;
		float y = (corner & 2) == 0 ? 0 : h;
		float dx = x == 0 ? size : -size;
		float dy = y == 0 ? size : -size;

		path.rewind();
		path.moveTo(x, y);
		path.lineTo(x + dx, y);
		path.lineTo(x, y + dy);
		path.close();
		canvas.drawPath(path, paint);
	}
}
