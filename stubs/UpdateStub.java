/*
 * Stand-in for the update host, which can't be had here: a plain HTTP file server on this machine
 * that serves the files under a folder, so the app's update file sits at <folder>/dl/ExampleApp.apk
 * (Updater.PATH). A missing file gets 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class UpdateStub implements HttpHandler {
    final HttpServer http;
    final File root;

    /** Port 0 picks a free one. */
    public UpdateStub(File root, int port) throws IOException {
        this.root = root;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    /** The base URL to give the app as Updater's host. */
    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void handle(HttpExchange x) throws IOException {
        File f = new File(root, x.getRequestURI().getPath()).getCanonicalFile();
        if (!f.getPath().startsWith(root.getCanonicalPath()) || !f.isFile()) {
            x.sendResponseHeaders(404, -1);
            x.close();
            return;
        }
        x.sendResponseHeaders(200, f.length());
        try (OutputStream o = x.getResponseBody()) { Files.copy(f.toPath(), o); }
    }

    public void close() { http.stop(0); }
}
