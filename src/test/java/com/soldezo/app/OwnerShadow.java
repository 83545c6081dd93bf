package com.soldezo.app;

import android.net.ConnectivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/** Test-only: the app that owns a flow, by the flow's source port, as Android would report it. */
@Implements(ConnectivityManager.class)
public class OwnerShadow extends ShadowConnectivityManager {
    static final Map<Integer, Integer> uidByPort = new HashMap<Integer, Integer>();

    @Implementation
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        Integer uid = uidByPort.get(local.getPort());
        return uid == null ? -1 : uid;
    }
}
