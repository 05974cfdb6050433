// Stand-in for the QQ (Tencent) share SDK (not served by any registry here): told how a
// share handed to QQ went.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
