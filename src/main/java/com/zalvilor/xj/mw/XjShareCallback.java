package com.zalvilor.xj.mw;

/**
 * The share targets offered by the share pop-up window.
 */
public interface XjShareCallback
{
	void ShareToWxSession();

	void ShareToWxTimeline();

	void ShareToQQ();
}
