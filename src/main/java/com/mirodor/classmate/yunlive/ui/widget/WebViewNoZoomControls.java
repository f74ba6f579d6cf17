package com.mirodor.classmate.yunlive.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that can still be zoomed but shows no on-screen zoom buttons.
 */
public class WebViewNoZoomControls extends WebView {

    public WebViewNoZoomControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setDisplayZoomControls(false);
    }
}
