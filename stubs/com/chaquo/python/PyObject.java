/*
 * Stand-in for Chaquopy's com.chaquo.python.PyObject, as the module android_host. Its run serves
 * the static folder (the fifth argument) over HTTP on 127.0.0.1 at the given port with the JDK's
 * HTTP server, and blocks as the engine does until the thread is interrupted. Any other attribute
 * throws.
 */
package com.chaquo.python;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

public class PyObject {
    public PyObject callAttr(String key, Object... args) {
        if (!"run".equals(key)) {
            throw new IllegalArgumentException("AttributeError: module 'android_host' has no attribute '" + key + "'");
        }
        HttpServer server;
        try {
            File root = new File((String) args[4]).getCanonicalFile();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", (Integer) args[5]), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                File file = new File(root, path.endsWith("/") ? path + "index.html" : path).getCanonicalFile();
                boolean found = file.isFile() && file.getPath().startsWith(root.getPath() + File.separator);
                byte[] body = found ? Files.readAllBytes(file.toPath()) : "Not found".getBytes();
                String type = found ? URLConnection.guessContentTypeFromName(file.getName()) : null;
                exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException("OSError: " + e.getMessage(), e);
        }
        server.start();
        try {
            new CountDownLatch(1).await();
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        } finally {
            server.stop(0);
        }
        return this;
    }
}
