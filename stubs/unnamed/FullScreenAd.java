// Stand-in for the ad SDK's interstitial ad (the SDK is not served here): no ad ever loads, so
// isLoaded() answers false and show() is never reached.
package unnamed;

import android.content.Context;

public class FullScreenAd {

    public FullScreenAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequestSpec request) {
    }

    public void setAdListener(AdEventListener listener) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
