/*
 * Passes every touch on the grid to a GestureDetector before GridView's own handling. When the
 * detector reports a long press at a point that maps to no item, it calls the listener given to
 * setOnBlankAreaLongClickListener with this view.
 */
package com.gartalin.filebrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * The file grid: a GridView that also reports a long press where no item lies under the finger.
 */
public class FileGridView extends GridView {
	private OnLongClickListener mBlankAreaLongClickListener;
	private final GestureDetector mGestureDetector;

	public FileGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public void onLongPress(MotionEvent e) {
						if (mBlankAreaLongClickListener != null
								&& pointToPosition((int) e.getX(), (int) e.getY()) == INVALID_POSITION)
							mBlankAreaLongClickListener.onLongClick(FileGridView.this);
					}
				});
	}

	public void setOnBlankAreaLongClickListener(OnLongClickListener listener) {
		mBlankAreaLongClickListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The detector only watches and its result is ignored, so taps, scrolls and item long
		// presses still reach GridView unchanged.
		mGestureDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
}
