// Stand-in for the ad SDK's native express view (the SDK is not served here): a view that layouts
// inflate and that serves no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * This extends FrameLayout here, while the SDK's view extends ViewGroup.
 */
public class NativeExpressAdView extends FrameLayout {

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Fetches nothing: the view stays empty. */
    public void loadAd(AdRequest request) {
    }
}
