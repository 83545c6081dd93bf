/*
 * Stand-in for the licence panel at Cfg.PANEL, which can't be had here. It answers every
 * endpoint that LicenseCore posts to (/api/cn/activate, signup, gbegin, gresult, check, ping, vpn,
 * report) over plain HTTP on this machine, and it always refuses: status 403 with an "error" text
 * that the app shows. It makes no key and signs nothing.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PanelStub implements HttpHandler {
    public static final String REFUSAL = "This licence panel is a stand-in on this machine and refuses every request.";
    final HttpServer http;
    /** The paths asked for, in order. */
    public final List<String> paths = new CopyOnWriteArrayList<String>();

    /** Port 0 picks a free one. */
    public PanelStub(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/cn/", this);
        http.start();
    }

    /** The base URL to give the app as Cfg.PANEL. */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void handle(HttpExchange x) throws IOException {
        paths.add(x.getRequestURI().getPath());
        try (InputStream in = x.getRequestBody()) { in.readAllBytes(); }
        byte[] b = ("{\"error\":\"" + REFUSAL + "\"}").getBytes("UTF-8");
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(403, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    public void close() { http.stop(0); }
}
