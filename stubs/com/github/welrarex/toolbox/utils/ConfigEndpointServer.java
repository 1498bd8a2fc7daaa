package com.github.welrarex.toolbox.utils;

import com.github.welrarex.toolbox.crypt.MiscCryptor;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the maker's config endpoint, a server of the maker's that can't be had here. On loopback, it
 * answers a GET with requestKey=DelayTaskRedisConfig and the header "ak" equal to its ak with the lines of a
 * settings file, joined by CRLF and encrypted with that ak (MiscCryptor); another ak gets 403, another
 * request key 404. Start it with: java -cp target/classes com.github.welrarex.toolbox.utils.ConfigEndpointServer PORT FILE AK
 */
public final class ConfigEndpointServer {

    private ConfigEndpointServer() {
    }

    public static HttpServer start(int port, Path settingsFile, String ak) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            byte[] body = new byte[0];
            int status = 200;
            if (!ak.equals(exchange.getRequestHeaders().getFirst("ak"))) {
                status = 403;
            } else if (!query.contains("requestKey=DelayTaskRedisConfig")) {
                status = 404;
            } else {
                String lines = String.join("\r\n", Files.readAllLines(settingsFile, StandardCharsets.UTF_8));
                body = MiscCryptor.encrypt(lines, ak).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), args[2]);
        System.out.println("Config endpoint stand-in on http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/");
    }
}
