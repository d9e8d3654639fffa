// Stand-in for the library's remote settings server, which cannot be reached here: it answers
// GET /<managerId> with the mediation settings JSON stored for that id (the file <managerId>.json
// in the folder it is given) and 404 for an unknown id. The library finds it through the
// manager's mediation extra "settingsUrl" (for example http://127.0.0.1:8080).
package com.cleversolutions.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class SettingsServer {
    private final File folder;
    private HttpServer server;

    public SettingsServer(File folder) {
        this.folder = folder;
    }

    /** Port 0 picks a free port; see getPort(). */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring(1);
            File file = new File(folder, id + ".json");
            boolean found = "GET".equals(exchange.getRequestMethod()) && !id.isEmpty()
                    && id.indexOf('/') < 0 && file.isFile();
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: the folder of <managerId>.json files, and the port (default 8080). */
    public static void main(String[] args) throws IOException {
        SettingsServer server = new SettingsServer(new File(args[0]));
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Settings server at http://127.0.0.1:" + server.getPort() + "/ serving " + args[0]);
    }
}
