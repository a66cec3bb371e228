// Stand-in for the ad SDK's banner view (the SDK is not served here): a view that layouts inflate
// and that serves no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * This extends FrameLayout here, while the SDK's AdView extends ViewGroup.
 */
public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Fetches nothing: the view stays empty. */
    public void loadAd(AdRequest request) {
    }
}
