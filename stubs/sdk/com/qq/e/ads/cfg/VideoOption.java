package com.qq.e.ads.cfg;

/**
 * Stand-in for the GDT (Tencent) ad SDK class of this name, which is not served: only the members
 * the adapters call.
 */
public class VideoOption {
    public static class Builder {
        /**
         * Policy and muting are dropped here, so the built option carries no settings, unlike the
         * GDT SDK, where they govern autoplay and muting of video ads.
         */
        public Builder setAutoPlayPolicy(int policy) {
            return this;
        }

        public Builder setAutoPlayMuted(boolean muted) {
            return this;
        }

        public VideoOption build() {
            return new VideoOption();
        }
    }
}
