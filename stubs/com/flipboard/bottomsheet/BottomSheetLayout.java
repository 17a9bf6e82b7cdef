// Stand-in for Flipboard's bottomsheet library (BottomSheetLayout), which is not served:
// a FrameLayout whose first child is the content; a sheet view is laid over it at the bottom,
// showing only the peek height, without animations.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {

    public enum State { HIDDEN, PREPARING, PEEKED, EXPANDED }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private View sheetView;
    private float peekHeight;
    private OnSheetStateChangeListener listener;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnSheetStateChangeListener(OnSheetStateChangeListener l) {
        listener = l;
    }

    public void showWithSheetView(View view) {
        if (sheetView != null) {
            dismissSheet();
        }
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (view.getLayoutParams() != null) {
            height = view.getLayoutParams().height;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM);
        sheetView = view;
        addView(view, params);
        applyPeek();
        setState(State.PEEKED);
    }

    public void setPeekSheetTranslation(float peekHeightPx) {
        peekHeight = peekHeightPx;
        applyPeek();
    }

    public void dismissSheet() {
        if (sheetView != null) {
            removeView(sheetView);
            sheetView = null;
        }
        setState(State.HIDDEN);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyPeek();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A tap on the content above the sheet dismisses the sheet.
        if (sheetView != null && ev.getAction() == MotionEvent.ACTION_DOWN
                && ev.getY() < sheetView.getTop() + sheetView.getTranslationY()) {
            dismissSheet();
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void applyPeek() {
        if (sheetView == null) {
            return;
        }
        float translation = 0;
        if (peekHeight > 0) {
            // The sheet is bottom-aligned: move it down so only peekHeight of it shows.
            translation = Math.max(0, sheetView.getHeight() - peekHeight);
        }
        sheetView.setTranslationY(translation);
    }

    private void setState(State newState) {
        if (listener != null) {
            listener.onSheetStateChanged(newState);
        }
    }
}
