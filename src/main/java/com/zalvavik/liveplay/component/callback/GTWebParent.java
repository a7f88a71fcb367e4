/*
 * Holds a web request's URL, POST flag and parameter map, and picks a photo-attach method whose
 * Uri result goes to a ValueCallback.
 */
package com.zalvavik.liveplay.component.callback;

import android.net.Uri;
import android.webkit.ValueCallback;

import java.util.Map;

public interface GTWebParent {
    String getUrl();
    void setUrl(String url);

    boolean isPost();
    void setPost(boolean setPost);

    Map<String, String> getParams();
    void setParams(Map<String, String> params);
    
    void selectAttachPhotoMethod(final ValueCallback<Uri> callback);
}
