// Stand-in for the ad SDK's ad listener (the SDK is not served here). The stand-in never calls it.
package com.google.android.gms.ads;

/**
 * This is an interface here, while the SDK's AdListener is an abstract class.
 */
public interface AdListener {

    void onAdLoaded();

    void onAdFailedToLoad(int errorCode);
}
