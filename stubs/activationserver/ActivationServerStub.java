/*
 * Stand-in for the activation server, which can't be had here; JDK only, not part of the library.
 * It holds no licences, so it refuses every activation: a request to the activation path gets 404.
 * A GET of the public-key path serves server-public-key.asc beside this file, an ASCII-armored GPG
 * public key whose secret key was deleted, so no activation key can pass validation against it.
 * Run from the project root: java -cp target/test-classes activationserver.ActivationServerStub PORT
 */
package activationserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ActivationServerStub {

    static final String ACTIVATION_PATH = "/api/v1/product_license/activation";
    static final String PUBLIC_KEY_PATH = "/users/bintray/keys/gpg/public.key";
    static final Path PUBLIC_KEY = Paths.get("stubs", "activationserver", "server-public-key.asc");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(ACTIVATION_PATH,
                exchange -> respond(exchange, 404, "License not found".getBytes(StandardCharsets.UTF_8)));
        server.createContext(PUBLIC_KEY_PATH, exchange -> respond(exchange, 200, Files.readAllBytes(PUBLIC_KEY)));
        server.start();
        return server;
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Activation server stand-in on http://localhost:" + server.getAddress().getPort());
    }
}
