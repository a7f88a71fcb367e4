/*
 * Fragment whose click handler ignores every click.
 */
package com.zalvavik.liveplay.ui;

import android.view.View;

import com.zalvavik.liveplay.gtbase.GTBaseFragment;

public class AcceptsPagerFragment extends GTBaseFragment {
    @Override
    public void onClick(View view) {

    }
}
