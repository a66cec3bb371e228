// Stand-in for the ad SDK's entry point (the SDK is not served here): there is nothing to set up.
package unnamed;

import android.content.Context;

public class AdsSdk {

    public static void initialize(Context context, String appId) {
    }
}
