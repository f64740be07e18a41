/*
 * An EditText that the user can drag around with a finger. onTouchEvent records the press point on
 * ACTION_DOWN and moves the view by the finger's offset on each ACTION_MOVE. On ACTION_UP it
 * reports a single click to the registered listener when the press was short and barely moved.
 * When the parent is a RelativeLayout the move is done by changing margins, otherwise by calling
 * layout() directly. Every event is still passed on to EditText, so focus and text editing keep
 * working.
 */
package com.android.dblside.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.Date;

public class DragTextView extends EditText {
	private int mAction;
	private final int STATE_MOVE=1;
	private final int STATE_STOP=0;
    private int currentX = 0, currentY = 0,previousX = 0, previousY = 0;
    private float downRawX = 0, downRawY = 0;
    private int mState = STATE_STOP;

    private Date mBeginTime = new Date();
    private static final int MAX_INTERVAL_FOR_CLICK=250;
    private static final int MAX_DISTANCE_FOR_CLICK=100;
    private OnSingleClickListener mListener = null;
	
	public DragTextView(Context context) {
		super(context,null,0);
	}

	public DragTextView(Context context,AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public DragTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mState = STATE_STOP;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mAction = event.getAction();
		currentX = (int) event.getX();
        currentY = (int) event.getY();
		switch (mAction) {
		case MotionEvent.ACTION_DOWN:
			mBeginTime = new Date();
			mState = this.STATE_MOVE;
			// The press point is kept in view-local coordinates; because the view follows the
			// finger, the grab point stays at this same local offset.
			previousX = currentX; 
			previousY = currentY;
			// Screen coordinates are kept for the click test, since local coordinates shift while
			// the view moves.
			downRawX = event.getRawX();
			downRawY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			mState = this.STATE_MOVE;
			// For example, pressed at local x 30, the finger then reads x 42, so deltaX is 12 and
			// the view shifts 12 px right, putting the grab point back under the finger.
			int deltaX =  currentX - previousX; 
			int deltaY =  currentY - previousY;
			int mTop = this.getTop();
			int mLeft = this.getLeft(); 
			if(deltaX != 0 || deltaY != 0)
			{
				if(this.getParent() instanceof RelativeLayout) {
					RelativeLayout.LayoutParams mParam = (RelativeLayout.LayoutParams) this.getLayoutParams();
					// The margins hold the absolute new position: the current left and top plus
					// the delta.
					mParam.leftMargin = deltaX + mLeft;
					mParam.topMargin = deltaY + mTop;
					// Without removing bottom alignment, the view would stay pinned to the
					// parent's bottom and topMargin would not set its vertical place.
					mParam.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					this.setLayoutParams(mParam);
				}else{
					this.layout(deltaX + mLeft, deltaY + mTop, deltaX + mLeft + this.getWidth(), deltaY + mTop + this.getHeight());
				}
			}	
			break;
		case MotionEvent.ACTION_UP:
			mState = this.STATE_STOP;
			Date time = new Date();
			long interval = time.getTime() - mBeginTime.getTime();
			// It counts as a click only if released within 250 ms and less than 100 px from the
			// press point on each axis, measured on screen since the view follows the finger.
			if(MAX_INTERVAL_FOR_CLICK > interval
				&& Math.abs(event.getRawX() - downRawX) < MAX_DISTANCE_FOR_CLICK
				&& Math.abs(event.getRawY() - downRawY) < MAX_DISTANCE_FOR_CLICK
				&& mListener != null){
				mListener.OnSingleClick();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mState = this.STATE_STOP;
			break;
		default:
			break;
		}
		// Returning super's result keeps EditText's own touch handling, such as cursor placement.
		return super.onTouchEvent(event);
	}

    public void setOnSingleClickListener(OnSingleClickListener listener) {
        this.mListener = listener;
    }

    public interface OnSingleClickListener{
        public void OnSingleClick();
    }
}
