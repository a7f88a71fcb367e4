package com.zalvavik.liveplay.component.callback;

public interface GTWebViewer {
    /**
     * Displays an endpoint URL, its request parameters and its response.
     */
    void displayResponse(String apiExtension, String requestParams, String response);


    /**
     * Failures arrive here instead of through displayResponse.
     */
    void handleException(Exception e);
}
