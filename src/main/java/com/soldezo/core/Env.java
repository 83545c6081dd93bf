/*
 * Host services the engine calls: unconnected TCP and UDP sockets bound to a link, URL streams
 * fetched over a link, reads and writes of the tun device, and logging.
 */
package com.soldezo.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.Socket;

/**
 * Everything the engine needs from the host.
 */
public interface Env {

    /** A socket for this link, not yet connected. */
    Socket tcp(Link link) throws IOException;

    /** A UDP socket for this link. */
    DatagramSocket udp(Link link) throws IOException;

    /** A stream for the given URL, fetched over this link. */
    InputStream openUrl(Link link, String url) throws IOException;

    /** Reads from the tun device. */
    int tunRead(byte[] buf) throws IOException;

    /**
     * Writes the first len bytes of buf to the tun device.
     */
    void tunWrite(byte[] buf, int len) throws IOException;

    void log(String msg);
}
