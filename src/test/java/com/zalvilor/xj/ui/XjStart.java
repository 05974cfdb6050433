/*
 * Runs the app's launch path once and captures whatever screen it settles on. A local server is
 * started only when no `xj.server` property is already set. `XjActivityMain` is built, and its
 * requested child intent is used to build `XjActivityInit`. The test then polls until that
 * activity has chosen a layout or is finishing, and finally walks and draws its decor view.
 */
package com.zalvilor.xj.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import xjserver.XjServer;

/*
 * The app's start (README: mvn -B test -Dtest=XjStart): the launcher under Robolectric against the
 * server stand-in (or the server named by -Dxj.server); prints the first screen's texts and saves
 * it as target/xj-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XjStart {
	@Test
	public void start() throws Exception {
		XjServer server = null;
		// Only a server started here is stopped at the end. When `xj.server` is already set,
		// `server` stays null and that host is used.
		if (System.getProperty("xj.server") == null) {
			// Port 0 takes any free port, and null announces the default version.
			server = XjServer.start(0, null);
			System.setProperty("xj.server", server.getBase());
		}
		XjActivityMain main = Robolectric.buildActivity(XjActivityMain.class).setup().get();
		// Running the queued main-thread work lets `XjActivityMain` issue its start-for-result
		// before the next line reads it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		XjActivityInit init = Robolectric.buildActivity(XjActivityInit.class, intent).setup().get();
		// `waitFor` idles the main looper every 10 ms for up to 15 seconds. Accepting
		// `isFinishing` still captures a launch that ends at once.
		XjTestBase.waitFor(() -> init.mCurrentLayout != XjActivityInit.MSG_SWITCH_TO_LAYOUT_NONE || init.isFinishing());

		View screen = init.getWindow().getDecorView();
		printTexts(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/xj-start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved: target/xj-start.png");
		if (server != null)
			server.stop();
	}

	static void printTexts(View view) {
		// Views with no visible area on screen are skipped together with their whole subtree.
		if (!view.getGlobalVisibleRect(new Rect()))
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field shows its hint in brackets, so a hint "Phone" prints "[Phone]" and a
			// null hint prints "[null]".
			System.out.println(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
