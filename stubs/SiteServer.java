// Stand-in for KRCR's web site, which cannot be had here. It serves the JNLP page that starts the
// applet, target/krcr.jar, and the board that KRCR reaches relative to its code base:
// POST upload/post.php (form body p=...&d=...) adds d as a new line of the entries and answers OK;
// GET upload/data.dat returns the entries, one a line. p is taken as it comes and neither checked
// nor stored. Entries live in the file upload/data.dat under the working directory.
// Run from the project root: java stubs/SiteServer.java [port]   (port 8080 by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class SiteServer {
    static final Path JAR = Path.of("target", "krcr.jar");
    static final Path ENTRIES = Path.of("upload", "data.dat");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, port);
            }
        });
        server.start();
        System.out.println("KRCR site stand-in on http://localhost:" + port + "/krcr.jnlp");
    }

    static void handle(HttpExchange exchange, int port) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/krcr.jnlp")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String codebase = "http://" + (host != null ? host : "localhost:" + port) + "/";
            send(exchange, 200, "application/x-java-jnlp-file", jnlp(codebase).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/krcr.jar") && Files.exists(JAR)) {
            send(exchange, 200, "application/java-archive", Files.readAllBytes(JAR));
        } else if (path.equals("/upload/post.php") && method.equals("POST")) {
            String data = null;
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                if (field.startsWith("d=")) {
                    data = URLDecoder.decode(field.substring(2), StandardCharsets.UTF_8).trim();
                }
            }
            if (data == null || data.isEmpty()) {
                send(exchange, 200, "text/plain", "NG\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            synchronized (SiteServer.class) {
                Files.createDirectories(ENTRIES.getParent());
                Files.writeString(ENTRIES, data + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            send(exchange, 200, "text/plain", "OK\n".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/upload/data.dat")) {
            byte[] entries;
            synchronized (SiteServer.class) {
                entries = Files.exists(ENTRIES) ? Files.readAllBytes(ENTRIES) : new byte[0];
            }
            send(exchange, 200, "text/plain", entries);
        } else {
            send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    static String jnlp(String codebase) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<jnlp spec=\"1.0+\" codebase=\"" + codebase + "\" href=\"krcr.jnlp\">\n"
            + "  <information>\n    <title>KRCR</title>\n    <vendor>KRCR</vendor>\n  </information>\n"
            + "  <resources>\n    <j2se version=\"1.7+\"/>\n    <jar href=\"krcr.jar\" main=\"true\"/>\n  </resources>\n"
            + "  <applet-desc name=\"KRCR\" main-class=\"KRCR\" width=\"540\" height=\"420\"/>\n"
            + "</jnlp>\n";
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
