package net.welnebex.android.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView whose rows are reordered by drag and drop: a long press lifts the row, which then
 * follows the finger; releasing it reports drop(from, to). A row released after being dragged
 * sideways by more than half the list's width is reported to remove(which) instead. The
 * listeners change the adapter; this view does not.
 */
public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener dropListener;
	private RemoveListener removeListener;

	private int dragFrom = INVALID_POSITION;
	private int dropTo = INVALID_POSITION;
	private Bitmap dragBitmap;
	private float lastX, lastY;
	// Finger position at the start of the drag, relative to the row's top and the list's left
	private float grabOffsetY, grabX;
	private float dragX, dragY;
	private final Paint dragPaint = new Paint();
	private final Paint markPaint = new Paint();

	public TouchListView(Context context) {
		super(context);
		init();
	}

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		dragPaint.setAlpha(180);
		markPaint.setColor(Color.GRAY);
		markPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
				return startDrag(row, position);
			}
		});
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	private boolean startDrag(View row, int position) {
		if (row.getWidth() <= 0 || row.getHeight() <= 0)
			return false;
		dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(dragBitmap));
		dragFrom = position;
		dropTo = position;
		grabOffsetY = lastY - row.getTop();
		grabX = lastX;
		dragX = 0;
		dragY = lastY;
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		// The list's own press and scroll handling ends here.
		MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, lastX, lastY, 0);
		super.onTouchEvent(cancel);
		cancel.recycle();
		invalidate();
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			lastX = ev.getX();
			lastY = ev.getY();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return dragFrom != INVALID_POSITION || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION)
			return super.onTouchEvent(ev);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragX = ev.getX() - grabX;
			dragY = ev.getY();
			dropTo = positionAt((int) (dragY - grabOffsetY + dragBitmap.getHeight() / 2));
			autoScroll();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			endDrag(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag(false);
			break;
		}
		return true;
	}

	/** Adapter position of the row at y; above or below the rows gives the first or last one. */
	private int positionAt(int y) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			if (y < getChildAt(i).getBottom())
				return getFirstVisiblePosition() + i;
		}
		return count > 0 ? getLastVisiblePosition() : dragFrom;
	}

	private void autoScroll() {
		int step = (int) (16 * getResources().getDisplayMetrics().density);
		if (dragY < getHeight() / 6)
			smoothScrollBy(-step, 30);
		else if (dragY > getHeight() * 5 / 6)
			smoothScrollBy(step, 30);
	}

	private void endDrag(boolean drop) {
		int from = dragFrom;
		int to = dropTo;
		boolean remove = Math.abs(dragX) > getWidth() / 2;

		dragFrom = INVALID_POSITION;
		dropTo = INVALID_POSITION;
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
		invalidate();

		if (!drop)
			return;
		if (remove) {
			if (removeListener != null)
				removeListener.remove(from);
		} else if (dropListener != null && to != INVALID_POSITION && to != from) {
			dropListener.drop(from, to);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragFrom == INVALID_POSITION || dragBitmap == null)
			return;

		// A line marks where the row will land: above the target when moving up, below it when
		// moving down.
		View target = getChildAt(dropTo - getFirstVisiblePosition());
		if (target != null && dropTo != dragFrom) {
			float y = dropTo < dragFrom ? target.getTop() : target.getBottom();
			canvas.drawLine(0, y, getWidth(), y, markPaint);
		}
		canvas.drawBitmap(dragBitmap, dragX, dragY - grabOffsetY, dragPaint);
	}
}
