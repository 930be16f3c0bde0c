/*
 * Hands out a fresh WifiNetworkSpecifier.Builder, a platform class available from API 29.
 */
package com.garmetra.edilife.main.page;

import android.net.wifi.WifiNetworkSpecifier;

public final class WifiSpecifierFactory {

    public static WifiNetworkSpecifier.Builder create() {
        return new WifiNetworkSpecifier.Builder();
    }
}
