/*
 * Stand-in for the licence server, which can't be had here: a small HTTP server on this machine
 * that refuses every licence request with 403, as a licence server's stand-in always does.
 * Run it with: java stubs/license/LicenseServer.java [port]   (the default port, 8765, is the one
 * that the manifest's LicenseServerURL names)
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LicenseServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        System.out.println("License server stand-in: refusing every request on port " + port);
    }
}
