// Stand-in for the ad service's request: it only carries the extras it is built with.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    /**
     * A public field here; the real class exposes extras through getNetworkExtrasBundle.
     */
    public final Bundle networkExtras;

    AdRequest(Bundle networkExtras) {
        this.networkExtras = networkExtras;
    }

    public static class Builder {
        private final Bundle networkExtras = new Bundle();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.putBundle(adapterClass.getName(), extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(networkExtras);
        }
    }
}
