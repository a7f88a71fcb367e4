/*
 * Adds displayData, which DataUpdateHandler calls with a successful result map.
 */
package com.zalvavik.liveplay.component.callback;

import com.zalvavik.liveplay.component.model.MultiMap;

public interface GTDataUpdatable extends GTApiUpdatable {
    void displayData(MultiMap result);
}
