// Stand-in for the ad SDK's ad listener (the SDK is not served here). The stand-in never calls it.
package unnamed;

public interface AdEventListener {

    void onAdLoaded();

    void onAdFailedToLoad(int errorCode);
}
