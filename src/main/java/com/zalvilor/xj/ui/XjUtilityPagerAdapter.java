package com.zalvilor.xj.ui;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

/*
 * Pages the user guide: the guide pages, then the in-depth register page, whose views are wired
 * by XjActivityInit once that page is in the window.
 */
public class XjUtilityPagerAdapter extends PagerAdapter {
	List<View> mListViews = null;
	Activity mActivity = null;
	boolean mLastPageInited = false;

	public XjUtilityPagerAdapter(List<View> views, Activity activity) {
		mListViews = views;
		mActivity = activity;
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mListViews.get(position);
		container.addView(view);

		if (position == mListViews.size() - 1 && !mLastPageInited) {
			mLastPageInited = true;
			((XjActivityInit) mActivity).callbackInitLayoutIndepthRegister((RelativeLayout) view);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
