// Stand-in for the licence server that com.pelreria.paylink.service.util.LicenseServiceUtil posts its forms to
// (RegURL in paylink.properties names it: Activate, UpdateCustInfo, ValidateRegistration, GetVersionInfo, and the
// account calls AddUser, UpdateUser, RemoveUser). It always refuses: each call gets the licence reply the code reads
// with ResultCode REJECTED, the call refused in ResultMsg, and ProductID -1 (no product is licensed). It activates
// no licence, makes no key and sends no gateway address. It prints each call with its form fields.
// Usage: sim.LicenceServer [PORT]   (default 21180, the port of RegURL)
package sim;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LicenceServer {

    private final PrintStream log;
    private HttpServer server;

    public LicenceServer(PrintStream log) {
        this.log = log;
    }

    public static void main(String[] args) throws IOException {
        int port = new LicenceServer(System.out).start(args.length > 0 ? Integer.parseInt(args[0]) : 21180);
        System.out.println("licence server at http://localhost:" + port + "/ (refuses every call)");
    }

    /** Serves on the local port (0: a free one) and returns it. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::refuse);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void refuse(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1);
        String form = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                StandardCharsets.UTF_8);
        log.println(call + ": " + form.replace("&", ", ") + " -> REJECTED");
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><LicenceResponse><ResultCode>REJECTED</ResultCode>"
                + "<ResultMsg>" + call + " refused: this licence server activates no licence</ResultMsg>"
                + "<ProductID>-1</ProductID></LicenceResponse>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
