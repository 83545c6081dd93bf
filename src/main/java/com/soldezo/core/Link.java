/*
 * Holds one link's settings and live statistics, shared between threads. A name and host handle
 * are fixed at construction. The rest are volatile fields and atomic counters that other code
 * updates without locking. Link does not override equals or hashCode, so maps keyed by Link, such
 * as the relay's pool table, treat each instance separately by identity.
 */
package com.soldezo.core;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** One network link the engine can send traffic over. */
public class Link {
    public final String name;
    /** The host's network object. */
    public final Object handle;
    /**
     * Starts empty rather than null, so readers never need a null check.
     */
    public volatile String netId = "";

    public volatile double capacity;
    public volatile double measured = -1;

    public final AtomicInteger active = new AtomicInteger();
    public final AtomicInteger busy = new AtomicInteger();

    public final AtomicLong rx = new AtomicLong();
    public final AtomicLong tx = new AtomicLong();

    public final AtomicLong conns = new AtomicLong();
    public final AtomicLong connOk = new AtomicLong();
    public final AtomicLong connFail = new AtomicLong();
    public final AtomicLong connMsTotal = new AtomicLong();

    public volatile long downUntil = 0L;
    public volatile long lastOk = 0L;
    public volatile int fails = 0;
    public volatile double rateDown = 0.0;
    public volatile boolean dead = false;
    public volatile boolean capped = false;

    volatile InetSocketAddress lastGood;
    volatile int probeFails;
    volatile long rxAtFail;
    volatile boolean probing;
    volatile long lastProbeAt;
    volatile long lastStuckProbe;
    volatile long lastRxAt;

    /**
     * ring, busyTmp, recentRx and lastRx are neither volatile nor atomic, so they have no
     * cross-thread visibility guarantee and belong to whichever single thread maintains them.
     */
    final int[] ring = new int[4];
    int busyTmp;
    long recentRx;
    long lastRx;
    volatile double burst;

    public Link(String name, Object handle, double capacity) {
        this.name = name;
        this.handle = handle;
        this.capacity = capacity;
    }
}
