package com.mellevia.bruel.igag;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/** An ImageView whose image is panned by dragging and zoomed by pinching or by scale(), through its matrix. */
public class TouchImageView extends ImageView {
	static final float ZOOM_STEP = 1.5f;

	Matrix matrix = new Matrix();
	/**
	 * Total scale so far. The matrix is only post-multiplied, so its scale is not read back from
	 * it.
	 */
	float saveScale = 1f;
	float minScale = 1f;
	float maxScale = 3f;
	PointF last = new PointF();
	ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context) {
		super(context);
		setClickable(true);
		// setImageMatrix only takes effect with ScaleType.MATRIX.
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The detector sees every event first, so isInProgress() below reflects the
				// current event.
				scaleDetector.onTouchEvent(event);
				PointF curr = new PointF(event.getX(), event.getY());
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						last.set(curr);
						break;
					case MotionEvent.ACTION_MOVE:
						// Panning is skipped during a pinch so the image is not moved twice for
						// one gesture.
						if (!scaleDetector.isInProgress()) {
							matrix.postTranslate(curr.x - last.x, curr.y - last.y);
							last.set(curr);
						}
						break;
					case MotionEvent.ACTION_POINTER_UP: // a finger of a pinch lifts: drag on from the one that stays
						// Index of a pointer that is not lifting. Resetting last to it keeps the
						// next move from jumping by the distance between the fingers.
						int stays = event.getActionIndex() == 0 ? 1 : 0;
						last.set(event.getX(stays), event.getY(stays));
						break;
				}
				setImageMatrix(matrix);
				invalidate();
				return true;
			}
		});
	}

	public void setMaxZoom(float x) {
		maxScale = x;
	}

	/** Zooms in (true) or out (false) by one step around the view's centre. */
	public void scale(boolean zoomIn) {
		zoom(zoomIn ? ZOOM_STEP : 1 / ZOOM_STEP, getWidth() / 2f, getHeight() / 2f);
	}

	void zoom(float factor, float focusX, float focusY) {
		// Clamps the total scale to [minScale, maxScale]. The factor is then recomputed so the
		// matrix moves only as far as the clamp allows. Example: saveScale 2.5, factor 1.5, max 3
		// gives newScale 3 and factor 1.2.
		float newScale = Math.max(minScale, Math.min(maxScale, saveScale * factor));
		factor = newScale / saveScale;
		saveScale = newScale;
		matrix.postScale(factor, factor, focusX, focusY);
		setImageMatrix(matrix);
		invalidate();
	}
}
