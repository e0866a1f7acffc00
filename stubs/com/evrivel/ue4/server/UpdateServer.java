/*
 * Listens only on loopback, routing every path to one handler on a cached thread pool; paths
 * resolve under the folder, non-files get 404, and any Range header other than "bytes=N-" gets the
 * whole file with 200.
 */
package com.evrivel.ue4.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stand-in for the game's update server, which is not part of this project: an HTTP server on this
 * machine that serves the files of a folder, and answers "Range: bytes=N-" with 206 and the rest
 * of the file.
 */
public class UpdateServer implements HttpHandler {
    private final File folder;

    private UpdateServer(File folder) {
        this.folder = folder;
    }

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new UpdateServer(folder));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long total = file.length();
        long offset = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        boolean ranged = range != null && range.matches("bytes=\\d+-");
        if (ranged) {
            offset = Long.parseLong(range.substring(6, range.length() - 1));
            exchange.getResponseHeaders().add("Content-Range",
                    "bytes " + offset + "-" + (total - 1) + "/" + total);
        }
        long length = total - offset;
        exchange.sendResponseHeaders(ranged ? 206 : 200, length > 0 ? length : -1);
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skip(offset);
            byte[] buffer = new byte[16 * 1024];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
    }
}
