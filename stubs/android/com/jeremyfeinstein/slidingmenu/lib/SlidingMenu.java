// Stand-in for the SlidingMenu library (not served by any registry here): a FrameLayout
// holding the activity's content plus a left ("behind") menu and a right (secondary) menu,
// shown and hidden without animation or dragging.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public interface OnOpenListener {
		void onOpen();
	}

	private int mBehindOffset = 0;
	private View mContent;
	private View mMenu;
	private View mSecondaryMenu;
	private OnOpenListener mSecondaryOnOpenListener;

	public SlidingMenu(Context context) {
		super(context);
	}

	// Nothing to do: the menus are always laid out left (behind) and right (secondary).
	public void setMode(int mode) {
	}

	// Nothing to do: there is no dragging.
	public void setTouchModeAbove(int touchMode) {
	}

	public void setBehindOffsetRes(int dimenRes) {
		mBehindOffset = getResources().getDimensionPixelSize(dimenRes);
		requestLayout();
	}

	// Puts the content view below the menus; keeps its layout params if it has some.
	public void setContent(View view) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = view;
		if (view.getLayoutParams() == null) {
			addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else {
			addView(view, 0);
		}
	}

	public void setMenu(View view) {
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = view;
		addMenu(view, Gravity.LEFT);
	}

	public void setSecondaryMenu(int layoutResId) {
		View view = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
		if (mSecondaryMenu != null) {
			removeView(mSecondaryMenu);
		}
		mSecondaryMenu = view;
		addMenu(view, Gravity.RIGHT);
	}

	public void setSecondaryOnOpenListner(OnOpenListener listener) {
		mSecondaryOnOpenListener = listener;
	}

	public void toggle() {
		if (mMenu == null) {
			return;
		}
		if (mMenu.getVisibility() == View.VISIBLE) {
			mMenu.setVisibility(View.GONE);
		} else {
			if (mSecondaryMenu != null) {
				mSecondaryMenu.setVisibility(View.GONE);
			}
			mMenu.setVisibility(View.VISIBLE);
		}
	}

	public void showSecondaryMenu() {
		if (mSecondaryMenu == null) {
			return;
		}
		if (mMenu != null) {
			mMenu.setVisibility(View.GONE);
		}
		mSecondaryMenu.setVisibility(View.VISIBLE);
		if (mSecondaryOnOpenListener != null) {
			mSecondaryOnOpenListener.onOpen();
		}
	}

	// Menus go after the content, so they are drawn above it; hidden until opened.
	// Clickable, so that touches on a menu's empty parts do not fall through to the content.
	private void addMenu(View view, int gravity) {
		view.setVisibility(View.GONE);
		view.setClickable(true);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, gravity));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int menuWidth = LayoutParams.MATCH_PARENT;
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			menuWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight() - mBehindOffset);
		}
		setMenuWidth(mMenu, menuWidth);
		setMenuWidth(mSecondaryMenu, menuWidth);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void setMenuWidth(View menu, int width) {
		if (menu != null) {
			ViewGroup.LayoutParams lp = menu.getLayoutParams();
			lp.width = width;
		}
	}

	// A tap beside an open menu closes it and goes no further.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			View open = openMenu();
			if (open != null && !isInside(open, ev)) {
				open.setVisibility(View.GONE);
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	private View openMenu() {
		if (mMenu != null && mMenu.getVisibility() == View.VISIBLE) {
			return mMenu;
		}
		if (mSecondaryMenu != null && mSecondaryMenu.getVisibility() == View.VISIBLE) {
			return mSecondaryMenu;
		}
		return null;
	}

	private static boolean isInside(View view, MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		return x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
	}
}
