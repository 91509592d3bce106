/*
 * Runs an HTTP server on the loopback address for one test, with two paths: a form POST whose d
 * fields are kept in memory, and a GET that returns those entries one per line. before() must run
 * before codeBase(), which reads the bound port. The test thread can flip answerOk and read
 * entries while server threads add to them.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.rules.ExternalResource;

/** A small board on the loopback address, held by a test: upload/post.php and upload/data.dat. */
final class Site extends ExternalResource {
    /**
     * Copy-on-write, since server threads add while the test reads.
     */
    final List<String> entries = new CopyOnWriteArrayList<>();
    volatile boolean answerOk = true;
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system pick a free port, which codeBase reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upload/post.php", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&")) {
                // d values are kept exactly as sent, without URL decoding; while answerOk is false
                // nothing is kept and the reply is NG.
                if (field.startsWith("d=") && answerOk) {
                    entries.add(field.substring(2));
                }
            }
            reply(exchange, answerOk ? "OK\n" : "NG\n");
        });
        // An empty list still answers with a single newline.
        server.createContext("/upload/data.dat", exchange -> reply(exchange, String.join("\n", entries) + "\n"));
        server.start();
    }

    URL codeBase() throws IOException {
        return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), server.getAddress().getPort(), "/");
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The exact length is declared first, and closing the stream ends the exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    protected void after() {
        server.stop(0);
    }
}
