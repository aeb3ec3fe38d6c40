package net.welnebex.android.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.welnebex.android.SDCardUtils;
import net.welnebex.android.Utils;

/**
 * Canvas for a signature drawn with the finger. The strokes are kept in one Path, which can be
 * saved as a PNG image.
 */
public class SignatureCanvas extends View {
	private static final String TAG = "SignatureCanvas";

	private Path path = new Path();
	private Paint paint = new Paint();
	// True once something was drawn or a drawing was restored
	private boolean hasDrawing = false;

	public SignatureCanvas(Context context) {
		super(context);
		init();
	}

	public SignatureCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
	}

	/** Restores a drawing; null empties the canvas. */
	public void setPath(Path path) {
		this.path = path != null ? new Path(path) : new Path();
		hasDrawing = path != null;
		invalidate();
	}

	public Path getPath() {
		return new Path(path);
	}

	public void clear() {
		path.reset();
		hasDrawing = false;
		invalidate();
	}

	/**
	 * Saves the drawing as signature_<questionId>.png and returns its file URI, or null when
	 * nothing was drawn or the image could not be written.
	 */
	public String getSignatureImageUri(long questionId) {
		if (!hasDrawing || getWidth() <= 0 || getHeight() <= 0)
			return null;

		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(path, paint);

		File file = SDCardUtils.getFile(getContext(), "signatures", "signature_" + questionId + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return Uri.fromFile(file).toString();
		} catch (IOException e) {
			Utils.printLog(TAG, "Signature not saved: " + e.getMessage(), 'e');
			return null;
		} finally {
			bitmap.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Strokes must not be taken over by a scrolling parent.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			path.moveTo(x, y);
			// A dot for a plain tap
			path.lineTo(x + 0.1f, y);
			hasDrawing = true;
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getHistorySize(); i++)
				path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
			path.lineTo(x, y);
			break;
		case MotionEvent.ACTION_UP:
			path.lineTo(x, y);
			break;
		default:
			return false;
		}
		invalidate();
		return true;
	}
}
