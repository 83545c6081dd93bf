package com.soldezo.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-link capacity probing. Opens several parallel streaming connections PER
 * LINK (bound to that link) and measures the combined throughput of each link.
 */
public final class Speed {

    /** Large files for sustained throughput probing. */
    public static final String[] URLS = {
            "https://speed.cloudflare.com/__down?bytes=200000000",     // 200 MB, streams for sustained rate
            "https://dl.google.com/android/repository/commandlinetools-win-11076708_latest.zip"
    };

    private Speed() {
    }

    /**
     * Measure all links simultaneously for totalMs; warm up the first sampleMs.
     * Sets link.measured, and link.capacity when the result is at least 0.2 Mbps.
     */
    public static void measureAll(final Env env, final List<Link> links, final int totalMs, final int sampleMs,
                                  final String[] urls) {
        // Copies the list so each index stays paired with its counter and start snapshot even if
        // the caller's list changes during the run.
        final List<Link> ls = new ArrayList<Link>(links);
        final int nLinks = ls.size();
        final AtomicLong[] counters = new AtomicLong[nLinks];
        // Byte totals taken at the end of the warm-up. The measured rate uses only bytes received
        // after this point.
        final long[] startCount = new long[nLinks];
        // Shared by every worker thread across all links. Setting it once ends all downloads.
        final AtomicBoolean stop = new AtomicBoolean(false);

        for (int i = 0; i < nLinks; i++) {
            counters[i] = new AtomicLong(0);
            final Link link = ls.get(i);
            final AtomicLong ctr = counters[i];
            final int WORKERS = 4; // parallel streams per link
            for (int w = 0; w < WORKERS; w++) {
                // Staggers the starting URL per worker. With two URLs, workers 0 and 2 begin on
                // the first and workers 1 and 3 on the second.
                final int startIdx = w;
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        byte[] buf = new byte[65536];
                        int idx = startIdx;
                        int fails = 0;
                        // fails is never reset, so a worker retires after its third error overall,
                        // not three in a row.
                        while (!stop.get() && fails < 3) {
                            InputStream in = null;
                            try {
                                in = env.openUrl(link, urls[idx % urls.length]);
                                while (!stop.get()) {
                                    int n = in.read(buf);
                                    // End of stream counts as a finished file.
                                    if (n <= 0) {
                                        break;
                                    }
                                    ctr.addAndGet(n);
                                    // ctr counts only this measurement, while rx is the link's
                                    // running total and includes warm-up bytes.
                                    link.rx.addAndGet(n);
                                }
                                // Only move to the next URL when the file ended on its own, not
                                // when the stop flag cut it short.
                                if (!stop.get()) {
                                    idx++; // finished a file, fetch the next one
                                }
                            } catch (IOException e) {
                                fails++;
                                idx++;
                            } catch (RuntimeException e) {
                                fails++;
                                idx++;
                            } finally {
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                            }
                        }
                    }
                }, "nc-speed");
                // Daemon threads cannot keep the JVM alive if a worker is still blocked in read
                // after stop is set.
                t.setDaemon(true);
                t.start();
            }
        }

        try {
            Thread.sleep(sampleMs); // warmup: discard ramp-up
            for (int i = 0; i < nLinks; i++) {
                startCount[i] = counters[i].get();
            }
            Thread.sleep(totalMs - sampleMs);
        } catch (InterruptedException e) {
            // An interrupt stops all workers and returns without changing measured or capacity;
            // the interrupt is set again so the caller sees it.
            stop.set(true);
            Thread.currentThread().interrupt();
            return;
        }

        int sampleLeft = totalMs - sampleMs;
        for (int i = 0; i < nLinks; i++) {
            Link link = ls.get(i);
            long delta = counters[i].get() - startCount[i];
            // Example: totalMs 10000 and sampleMs 2000 give an 8 s window, and a delta of
            // 10,000,000 bytes is 80,000,000 bits over 8 s, which is 10.0 Mbps.
            double mbps = (delta * 8.0) / (sampleLeft / 1000.0) / 1e6;
            link.measured = mbps;
            // Capacity is only updated from a usable measurement.
            if (mbps >= 0.2) {
                // A result below 0.2 Mbps leaves the previous capacity in place.
                link.capacity = mbps;
            }
            env.log("speed check " + link.name + ": " + String.format(Locale.US, "%.1f", mbps) + " Mbps");
        }
        // Workers see the flag at their next read-loop check, so they may add a few more bytes to
        // rx after the results are computed.
        stop.set(true);
    }
}
