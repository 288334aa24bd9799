/*
 * Serves files under root over loopback HTTP, one request per exchange on a cached thread pool.
 * Unlike a standard HTTP server it ignores any Range end and always sends from the start byte to
 * the end of the file.
 */
package com.telvinix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the game's download server: serves the files under a folder on 127.0.0.1, answering
 * HEAD with Content-Length and GET with Range. It keeps the Range headers it was sent; with a
 * gate set, a longer GET stops after its first 64 KiB until the gate opens, as a stalled link does.
 */
public final class FileServer implements HttpHandler {
    public final File root;
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    public volatile CountDownLatch gate;
    private final HttpServer server;

    public FileServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        long length = file.length();
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(200, -1);
        } else {
            long start = 0;
            if (range != null) {
                ranges.add(range);
                start = Long.parseLong(range.substring("bytes=".length(), range.indexOf('-')));
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
                exchange.sendResponseHeaders(206, length - start);
            } else {
                exchange.sendResponseHeaders(200, length);
            }
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buffer = new byte[65536];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    out.flush();
                    if (gate != null && in.getFilePointer() < length)
                        gate.await();
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        exchange.close();
    }
}
