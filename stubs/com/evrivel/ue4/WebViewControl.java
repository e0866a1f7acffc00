package com.evrivel.ue4;

import android.webkit.WebView;

/**
 * Stand-in for the engine's web view control, which is not part of this project: the web view and
 * the position and size that the engine gives it.
 */
public class WebViewControl {
    public WebView webView;
    public int curX;
    public int curY;
    public int curW;
    public int curH;
}
