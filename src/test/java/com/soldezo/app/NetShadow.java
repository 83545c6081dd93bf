package com.soldezo.app;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Test-only stand-in for the phone's network stack: Robolectric lacks Android's per-network name
 * lookup, so Network.openConnection opens a plain URL connection from this machine.
 */
@Implements(Network.class)
public class NetShadow extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
