/*
 * Places the control's web view at the rectangle held in its curX, curY, curW and curH fields,
 * ignoring the bounds passed to onLayout.
 */
package com.evrivel.ue4;

import android.content.Context;
import android.view.ViewGroup;

class WebViewLayout extends ViewGroup {
	private WebViewControl control;

	public WebViewLayout (Context ctx, WebViewControl ctl) {
		super (ctx);
		control = ctl;
	}

	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b) {
		control.webView.layout (control.curX, control.curY, control.curX + control.curW, control.curY + control.curH);
	}
}
