// Stand-in for the ad SDK's ad request (the SDK is not served here): nothing is ever requested.
package unnamed;

public class AdRequestSpec {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequestSpec build() {
            return new AdRequestSpec();
        }
    }
}
