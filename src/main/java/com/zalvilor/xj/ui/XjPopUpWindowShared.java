/*
 * Shows a bottom share panel that offers three share targets. The constructor inflates
 * layout_shared, wires each of its three buttons to the matching method on the supplied
 * XjShareCallback, and then closes the window. It also sets the window to full width, content
 * height and focusable, with the up/down animation, and a touch on the panel above its top offset
 * closes it without sharing.
 */
package com.zalvilor.xj.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.zalvilor.xj.R;
import com.zalvilor.xj.mw.XjShareCallback;

/*
 * Popwindow 分享的布局
 */
public class XjPopUpWindowShared  extends PopupWindow 
{
	private Context mCtx = null;
	/**
	 * The inflated layout_shared root; the touch listener reads its top offset.
	 */
	private View mPopView;
    /**
     * Called from each button handler; it must not be null, because no handler checks it before
     * calling.
     */
    private XjShareCallback mShareCallback;
	
	public XjPopUpWindowShared(Context mCtx,XjShareCallback shareCallback) 
	{
		super(mCtx);
		this.mCtx 			= mCtx;
		this.mShareCallback = shareCallback;
		
		LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPopView = inflater.inflate(R.layout.layout_shared, null);
		
		//s1  share_wx_session button
		Button  btnShareWxSession  = (Button)mPopView.findViewById(R.id.btn_share_wx_session);
		// The callback runs before dismiss(), so the share action starts while the window is still
		// showing.
		btnShareWxSession.setOnClickListener(new View.OnClickListener() { @Override	
			public void onClick(View v) {
				               mShareCallback.ShareToWxSession();
				               dismiss();
	             }
		});
		
		//s2  share_wx_timeline button
		Button  btnShareWxTimeline  = (Button)mPopView.findViewById(R.id.btn_share_wx_timeline);
		btnShareWxTimeline.setOnClickListener(new View.OnClickListener() { @Override	
			public void onClick(View v) {
				               mShareCallback.ShareToWxTimeline();
				               dismiss();
	             }
		});
		
		//s3  share_qq button
		Button  btnShareQQ  = (Button)mPopView.findViewById(R.id.btn_share_qq);
		btnShareQQ.setOnClickListener(new View.OnClickListener() { @Override	
			                 public void onClick(View v) {
				               mShareCallback.ShareToQQ();
				               dismiss();
	             }
		});
		
		// The content is set only after all three listeners are attached, so the panel is fully
		// wired once it is shown.
		this.setContentView(mPopView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);	// 设置弹出窗体的宽
	    this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);	// 设置弹出窗体的高
		this.setFocusable(true);// 设置弹出窗体可点击
		this.setAnimationStyle(R.style.animPopWindowUpDown);	// 设置弹出窗体动画效果
		
		this.setBackgroundDrawable(null);
		
		// mPopView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mPopView.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// The touch y is compared with this view's own top offset: an ACTION_UP above that
				// offset counts as a tap outside the panel.
				int height = mPopView.getTop();
				int y=(int) event.getY();
				if(event.getAction()==MotionEvent.ACTION_UP)
				{ 
					if(y<height)
					{ 
						dismiss();
                     }
				}				
				// Returning true consumes every touch on the panel, whether or not it closed the
				// window.
				return true;
			}
		});
		
	}
}
