package com.zalvavik.liveplay.component.callback;

import android.view.ViewGroup;

/**
 * Implemented by Activities whose views consume touches.
 */
public interface GTTouchInterceptorParent {
    /**
     * If an Activity has an element it wants to pass touches to the GTTouchInterceptor,
     * like a Map or WebView that doesn't pass touch events behind it, it should pass those
     * view(s) via a ViewGroup here.
     */
    ViewGroup getTouchInterceptionViewGroup();
}
