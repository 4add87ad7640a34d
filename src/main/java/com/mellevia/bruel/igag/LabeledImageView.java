/*
 * Draws its content description as black, centred 11sp text over the image after ImageView has
 * painted it, so the view needs a non-null content description.
 */
package com.mellevia.bruel.igag;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/** An image button that writes its word, its content description, over its image. */
public class LabeledImageView extends ImageView {
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LabeledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The baseline centres the text vertically: with height 40, ascent -10 and descent 3 it
		// sits at (40 + 10 - 3) / 2 = 23.5, so the glyphs span 13.5 to 26.5 around 20.
		canvas.drawText(getContentDescription().toString(), getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
	}
}
