// Stand-in for the support library's SwipeRefreshLayout (no served artifact has it), not part of the app.
// A FrameLayout around one child: a downward pull on the child while it is at its top calls onRefresh;
// while refreshing, a dot in the scheme colour is drawn at the top centre.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener mListener;
	private boolean bRefreshing = false;
	private boolean bPulling = false;
	private float mDownY;
	private final int mTouchSlop;
	private final float mTriggerDistance;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mTriggerDistance = 64 * context.getResources().getDisplayMetrics().density;
		mPaint.setColor(0xff808080);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		if (bRefreshing != refreshing) {
			bRefreshing = refreshing;
			invalidate();
		}
	}

	public boolean isRefreshing() {
		return bRefreshing;
	}

	/**
	 * Only the first colour is used in this stub; the library's spinner cycles through all given
	 * colours.
	 */
	public void setColorSchemeColors(int... colors) {
		if (colors.length > 0)
			mPaint.setColor(colors[0]);
	}

	private boolean childAtTop() {
		View child = getChildCount() > 0 ? getChildAt(0) : null;
		return child == null || !child.canScrollVertically(-1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled() || bRefreshing)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			bPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!bPulling && ev.getY() - mDownY > mTouchSlop && childAtTop())
				bPulling = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			bPulling = false;
			break;
		}
		return bPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled() || bRefreshing)
			return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Nothing below took the touch: follow it while the child is at its top.
			mDownY = ev.getY();
			bPulling = false;
			return childAtTop();
		case MotionEvent.ACTION_MOVE:
			if (!bPulling && ev.getY() - mDownY > mTouchSlop && childAtTop())
				bPulling = true;
			return true;
		case MotionEvent.ACTION_UP:
			boolean bTrigger = bPulling && ev.getY() - mDownY >= mTriggerDistance;
			bPulling = false;
			if (bTrigger) {
				setRefreshing(true);
				if (mListener != null)
					mListener.onRefresh();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			bPulling = false;
			return true;
		}
		return false;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (bRefreshing) {
			float r = mTriggerDistance / 5;
			// A still dot here, where the library animates a spinner.
			canvas.drawCircle(getWidth() / 2f, r * 2, r, mPaint);
		}
	}
}
